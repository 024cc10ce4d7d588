package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;
import android.widget.TextView;

import app.contact.Contact;
import app.contact.SystemContactsAccess;
import app.db2.HiddenContactDao;
import app.db2.HiddenContactDao2;
import app.resources.ResourceIds;
import app.solrarex.PhoneNumberUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads contact names and photos on a background thread, keyed by a long id that is also used as
 * the phone number. Results are cached, then applied to views on the thread that created this
 * loader.
 */
public class ContactPhotoLoader implements Handler.Callback {

	/**
	 * While set, loaded results are dropped and no new loads are started.
	 */
	public boolean paused;

	private static final int MESSAGE_SCHEDULE_LOADER = 1;
	private static final int MESSAGE_SET_PHOTO = 2;

	/**
	 * The thread that performs loading of photos from the database.
	 */
	public ContactLoaderThread loadThread;
	/**
	 * A soft cache for photos.
	 */
	public final ConcurrentHashMap photoCache = new ConcurrentHashMap();
	/**
	 * A map from view holder to the corresponding contact id.
	 */
	public final ConcurrentHashMap pendingViews = new ConcurrentHashMap();
	/** Handler for messages sent to the UI thread. */
	public final Handler handler = new Handler(this);
	/** Whether the load request has already been scheduled with the handler. */
	public boolean loadScheduled;

	public final Context context;

	public ContactPhotoLoader(Context context) {
		this.context = context;
	}

	/**
	 * A soft reference cache entry for photos.
	 */
	public static class PhotoEntry {
		/** The state identifying that the photo still needs to be loaded. */
		public static final int NEEDED = 0;
		/** The state identifying that the photo is being loaded. */
		public static final int LOADING = 1;
		/** The state identifying that the photo has already been loaded. */
		public static final int LOADED = 2;

		/**
		 * The name for the contact bound to this photo entry
		 * if there is one
		 */
		public String name;

		/**
		 * The loading state of the photo.
		 */
		public int state;
		/**
		 * The soft reference to the loaded photo.
		 */
		public SoftReference photo;
	}

	/**
	 * Destroys this ContactPhotoLoader. This method should only be called from the UI thread.
	 */
	public void shutdown() {
		// Pausing first makes cachePhoto discard anything the loader thread finishes after
		// shutdown.
		pause();

		if (loadThread != null) {
			loadThread.quit();
			loadThread = null;
		}
		pendingViews.clear();
		photoCache.clear();
	}

	public final String[] projection = new String[] {
			Data._ID,
			Photo.PHOTO
	};


	/**
	 * The holder is the map key, so rebinding a recycled holder replaces its earlier id and only
	 * the latest contact is shown.
	 */
	public void bindContact(ContactViewHolder viewHolder, long id) {
		boolean loaded = applyCachedContact(viewHolder, id);
		if (loaded) {
			pendingViews.remove(viewHolder);
		} else {
			pendingViews.put(viewHolder, id);
			if (!paused) {
				// Send a request to start a load
				scheduleLoad();
			}
		}
	}

	public void clearPending() {
		if (pendingViews != null)
			pendingViews.clear();
	}

	/**
	 * Checks whether the contact details have been cached. If so, they are
	 * applied to the views immediately. Otherwise the views are cleared and
	 * the entry is marked to be loaded.
	 */
	public final boolean applyCachedContact(ContactViewHolder viewHolder, long contactId) {
		// A new entry starts as NEEDED (state 0), which marks it for the next load round.
		PhotoEntry entry = (PhotoEntry) photoCache.get(contactId);
		if (entry == null) {
			entry = new PhotoEntry();
			photoCache.put(contactId, entry);
		} else if (PhotoEntry.LOADED == entry.state) {
			if (StringUtil.isEmpty(entry.name)) {
				//id is phone number
				viewHolder.nameView.setText(PhoneNumberUtil.formatPhoneNumber(contactId + ""));
			} else {
				viewHolder.nameView.setText(entry.name);
			}
			if (entry.photo == null) {
				viewHolder.photoView.setImageResource(ResourceIds.default_contact_photo);
				return true;
			}

			Bitmap b = (Bitmap) entry.photo.get();
			if (b != null) {
				viewHolder.photoView.setImageBitmap(BitmapUtil2.toRoundedBitmap(b, 2000));
				return true;
			}

			// reference evicted by VM
			entry.photo = null;
		}

		viewHolder.nameView.setText("");
		viewHolder.photoView.setImageResource(ResourceIds.default_contact_photo);
		// Resetting to NEEDED lets collectLoadIds queue the id again, including entries whose
		// bitmap was evicted.
		entry.state = PhotoEntry.NEEDED;
		return false;
	}

	/**
	 * Populates an array of ids that must be loaded
	 */
	public final void collectLoadIds(ArrayList loadIds) {
		// Runs on the loader thread. Moving NEEDED to LOADING ensures an id shared by several
		// pending holders is queued only once.
		loadIds.clear();
		for (Iterator i = pendingViews.values().iterator(); i.hasNext(); ) {
			Long id = (Long) i.next();
			PhotoEntry photoEntry = (PhotoEntry) photoCache.get(id);
			if (photoEntry != null && photoEntry.state == PhotoEntry.NEEDED) {
				photoEntry.state = PhotoEntry.LOADING;
				loadIds.add(id);
			}
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		if (!pendingViews.isEmpty()) {
			scheduleLoad();
		}
	}

	/**
	 * Returns the cached display name for the id, or the id itself.
	 */
	public String getDisplayName(long id) {

		// Falls back to the id as decimal text when nothing is cached or the name is empty.
		if (photoCache.containsKey(id)) {
			PhotoEntry entry = (PhotoEntry) photoCache.get(id);
			if (entry != null && entry.name != null && !StringUtil.isEmpty(entry.name)) {
				return entry.name;
			} else {
				return id + "";
			}
		} else {
			return id + "";
		}

	}

	/**
	 * Stores the supplied photo in the cache.
	 */
	public final void cachePhoto(long id, String name, byte[] photoBytes) {
		// The entry already in the cache keeps LOADING until applyCachedContact resets it on the
		// next bind.
		if (paused) {
			// results loaded while paused are discarded
			return;
		}

		// A fresh entry replaces any old one, so a LOADED entry always carries the name even when
		// the photo fails to decode.
		PhotoEntry entry = new PhotoEntry();
		entry.state = PhotoEntry.LOADED;
		entry.name = name;

		if (photoBytes != null) {
			try {
				Bitmap b = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, null);
				// Soft reference lets the VM reclaim the bitmap under memory pressure;
				// applyCachedContact then queues a reload.
				if (b != null) {
					entry.photo = new SoftReference(b);
				}

			} catch (OutOfMemoryError ex) {
				// the entry is kept without a photo
			} catch (Throwable e) {
				CMTracer.printIfDebug(e);
			}
		}

		photoCache.put(id, entry);
	}

	/**
	 * The thread that loads photos in the background.
	 */
	public class ContactLoaderThread extends HandlerThread implements Handler.Callback {
		public Handler threadHandler;
		/** An array of ids that need to be loaded by loadThread. */
		public final ArrayList pendingIds = new ArrayList();
		public final ContentResolver resolver;

		public ContactLoaderThread(ContentResolver resolver) {
			super("");
			this.resolver = resolver;
		}

		public void requestLoad() {
			// Created on first request. getLooper waits until the thread is running, so start must
			// come first.
			if (threadHandler == null) {
				threadHandler = new Handler(getLooper(), this);
			}
			// The message code is ignored; any message triggers loadPending.
			threadHandler.sendEmptyMessage(0);
		}

		/**
		 * Load the contacts listed in pendingIds.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// Load the names and photos that are waiting.
			loadPending();
			// Ask the UI thread to update the UI for loaded
			// pictures.
			handler.sendEmptyMessage(MESSAGE_SET_PHOTO);
			return true;
		}

		public final void loadPending() {
			collectLoadIds(pendingIds);
			String displayName = null;

			// Lookup order: the local hidden-contact store, then system contacts by the full
			// number, then by the number without its country code.
			for (Iterator i = pendingIds.iterator(); i.hasNext(); ) {

				Long id = (Long) i.next();
				Contact localCachedContact = null;
				displayName = "";
				Contact systemContact = null;
				// the system contact is only looked up when there is no local cached contact
				localCachedContact = HiddenContactDao2.findContactByPhone(id + "",
						context);
				if (localCachedContact == null) {
					systemContact = SystemContactsAccess.getContactByPhoneNumber(
							context, id + "");
					if (systemContact == null) {
						systemContact = SystemContactsAccess.getContactByPhoneNumber(
								context, PhoneNumberUtil.stripCountryCode(id + ""));
					}
					if (systemContact != null) {
						displayName = systemContact.displayName;
					}
				} else {
					displayName = localCachedContact.getDisplayName(context);
				}

				byte[] photoBytes = null;
				// The photo comes from the system Data row only when no local contact was found.
				// If several rows match, the last one wins.
				if (localCachedContact == null && systemContact != null) {
					Cursor cursor = null;
					try {
						cursor =
								resolver.query(Data.CONTENT_URI, projection, Data._ID
										+ " = ?", new String[] {
										systemContact.photoId + ""
								}, null);

						if (cursor != null) {
							while (cursor.moveToNext()) {
								cursor.getLong(0);
								photoBytes = cursor.getBlob(1);
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} else if (localCachedContact != null) {
					photoBytes = HiddenContactDao.getPhoto(localCachedContact.contactId, context);
				}

				// An empty name is replaced by the formatted number before caching.
				if (StringUtil.isEmpty(displayName)) {
					displayName = PhoneNumberUtil.formatPhoneNumber(id + "");
					cachePhoto(id, displayName, photoBytes);
				} else {
					cachePhoto(id, displayName, photoBytes);
				}
			}

			// Cleared so the list can be refilled on the next round.
			pendingIds.clear();
		}
	}

	public static class ContactViewHolder {
		public TextView nameView;
		public ImageView photoView;
	}

	/**
	 * Runs on the looper of the thread that constructed this loader.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MESSAGE_SCHEDULE_LOADER:
				// Reset before requesting so a later scheduleLoad can post again.
				loadScheduled = false;
				if (!paused) {
					if (loadThread == null) {
						ContentResolver cr = context.getContentResolver();
						loadThread = new ContactLoaderThread(cr);
						loadThread.start();
					}
					loadThread.requestLoad();
				}
				return true;

			case MESSAGE_SET_PHOTO:
				// Process and display loaded pictures
				if (!paused) {
					processPending();
				}
				return true;
		}
		return false;
	}

	/**
	 * Goes over pending loading requests and displays loaded photos.  If some of the
	 * photos still haven't been loaded, sends another request for image loading.
	 */
	public final void processPending() {

		// ConcurrentHashMap iterators tolerate concurrent updates, so shown holders can be removed
		// while the map is iterated.
		for (Iterator i = pendingViews.keySet().iterator(); i.hasNext(); ) {
			ContactViewHolder viewHolder = (ContactViewHolder) i.next();

			Long contactId = (Long) pendingViews.get(viewHolder);
			boolean loaded = applyCachedContact(viewHolder, contactId);
			if (loaded) {
				i.remove();
			}
		}

		// Holders still waiting start another round; their entries were reset to NEEDED by
		// applyCachedContact.
		if (!pendingViews.isEmpty()) {
			scheduleLoad();
		}
	}

	/**
	 * Schedules a thread to load photos from the database.
	 */
	public final void scheduleLoad() {
		// The flag merges repeated requests into a single pending message.
		if (loadScheduled == false) {
			loadScheduled = true;
			handler.sendEmptyMessage(MESSAGE_SCHEDULE_LOADER);
		}
	}
}
