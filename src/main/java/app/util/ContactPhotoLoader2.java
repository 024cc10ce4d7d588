/*
 * Loads contact photos from ContactsContract.Data into ImageViews without blocking the main
 * thread. loadImage binds a cached bitmap or a placeholder and records the view in pendingViews.
 * requestLoad posts LOAD_PHOTO, which starts a PhotoFetchThread on first use. That worker gathers
 * the ids still in state 0, queries them all at once, stores decoded entries and sends SHOW_PHOTO
 * back. The main handler then rebinds pending views and asks for another round if any remain.
 * CacheEntry.state is 0 when a fetch is needed, 1 while a fetch is in flight and 2 once loaded,
 * with or without a bitmap.
 */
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

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ContactPhotoLoader2 implements Handler.Callback, ContactAvatarLoader {
	public static final int LOAD_PHOTO 				= 1;
	public static final int SHOW_PHOTO 				= 2;
	
	public static final String[] EMPTY_STRINGS = {};
	
	public final int placeholderResId;
	public final Context context;
	public final String[] projection = {
			Data._ID, 
			Photo.PHOTO
	};
	
	/**
	 * Keyed by Data._ID. The map is concurrent because the worker thread writes entries while the
	 * main thread reads them.
	 */
	public final ConcurrentHashMap<Long, CacheEntry> cache = new ConcurrentHashMap<Long, CacheEntry>();
	
	/**
	 * Maps each view to the id it last asked for. Rebinding a view to another id replaces its
	 * entry, so only the latest request is shown in that view.
	 */
	public final ConcurrentHashMap<ImageView, Long> pendingViews = new ConcurrentHashMap<ImageView, Long>();
	/**
	 * This handler uses the looper of the thread that constructs the loader, and both LOAD_PHOTO
	 * and SHOW_PHOTO are handled there.
	 */
	public final Handler handler = new Handler(this);
	public PhotoFetchThread fetchThread;
	/**
	 * Coalesces requests: only one LOAD_PHOTO message is outstanding until handleMessage clears
	 * this flag.
	 */
	public boolean loadScheduled;
	public boolean paused;
	
	public ContactPhotoLoader2(Context context, int placeholderResId) {
		this.placeholderResId 			= placeholderResId;
		this.context 					= context;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;

		if (pendingViews.size() > 0) {
			requestLoad();
		}
	}

	public void shutdown() {
		pause();

		if (fetchThread != null) {
			fetchThread.quit();
			fetchThread = null;
		}

		pendingViews.clear();
		cache.clear();
	}
	
	public void clearCache() {
		pendingViews.clear();
		cache.clear();
	}
	
	public void loadImage(ImageView target, long contactId) {
		// An id of 0 means there is no photo, so the view shows the placeholder and is dropped
		// from the pending set.
		if (contactId == 0) {
			target.setImageDrawable(context.getResources().getDrawable(placeholderResId));
			pendingViews.remove(target);
			return;
		}
		
		// A true result means the view was already finished from the cache, so nothing is left
		// pending for it.
		boolean needLoad = bindCachedImage(target, contactId);
		if (needLoad) {
            pendingViews.remove(target);
            return;
        }
		
		pendingViews.put(target, Long.valueOf(contactId));
		
		if (!paused) {
			requestLoad();
		}
	}

	public final void requestLoad() {
		if (!loadScheduled) {
			loadScheduled = true;
			handler.sendEmptyMessage(LOAD_PHOTO);
		}
	}
	
	/**
	 * Returns true when the view is final, meaning its bitmap was shown or the id is loaded with
	 * no photo and gets the placeholder. Otherwise it shows the placeholder, resets the entry to
	 * state 0 so the next batch fetches it, and returns false. An entry still in flight at state 1
	 * is also reset to 0 this way.
	 */
	public final boolean bindCachedImage(ImageView target, long contactId) {
		CacheEntry entry = cache.get(contactId);
		
		if (entry == null) {
			entry = new CacheEntry();
			cache.put(contactId, entry);
		} else {
			if (entry.state == 2) {
				SoftReference<Bitmap> bitmapRef = entry.bitmapRef;
				if (bitmapRef == null) {
					target.setImageResource(placeholderResId);
					return true;
				}
				Bitmap cachedBitmap = bitmapRef.get();
				if (cachedBitmap != null) {
					// The rounded copy is made on every bind, and the cache keeps the bitmap as it
					// was decoded.
					cachedBitmap = BitmapUtil2.toRoundedBitmap(cachedBitmap, 2000);
					target.setImageBitmap(cachedBitmap);
					return true;
				} else {
					// The soft reference was cleared by the garbage collector, so the code falls
					// through and the id is fetched again.
					entry.bitmapRef = null;
				}
			}
		}
		
		target.setImageResource(placeholderResId);
		entry.state = 0;
		
		return false;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case LOAD_PHOTO:
				// The flag is cleared first so that a requestLoad made during this round can
				// schedule another one.
				loadScheduled = false;
          
				if (!paused) {
					if (fetchThread == null) {
						// The worker is created on first load and then reused. shutdown sets it to
						// null, so a later load starts a fresh thread.
						fetchThread = new PhotoFetchThread(context.getContentResolver());
						fetchThread.start();
					}
					
					fetchThread.enqueueLoad();
				}
				
				return true;
			case SHOW_PHOTO:
				if (!paused) {
					loadPendingViews();
				}
				
		        return true;
		}
		
		return false;
	}

	public final void loadPendingViews() {
		// Iterating a ConcurrentHashMap key set allows the removals made inside the loop.
		for (ImageView imageView : pendingViews.keySet()) {
			boolean needLoad = bindCachedImage(imageView, pendingViews.get(imageView).longValue());
			if (needLoad) {
	            pendingViews.remove(imageView);
	            continue;
	        }
		}

		// Views whose entries were reset to state 0, for example because their soft reference was
		// cleared, trigger another fetch round.
		if (!pendingViews.isEmpty()) {
			requestLoad();
		}
	}
	
	/**
	 * Runs on the worker thread. Moving entries from state 0 to 1 stops the same id from being
	 * queried twice: when two views share an id, only the first one adds it. Ids with no cache
	 * entry, for example after clearCache, are skipped.
	 */
	public final void collectPending(ArrayList<Long> ids, ArrayList<String> idStrings) {
		ids.clear();
		idStrings.clear();
		
		for (Long contactId : pendingViews.values()) {
			CacheEntry entry = cache.get(contactId);
			
			if (entry != null && entry.state == 0) {
				entry.state = 1;

				ids.add(contactId);
				idStrings.add(contactId.toString());
			}
		}
	}
	
	public final void decodeAndStore(long contactId, byte[] data) {
		// Results that arrive after pause are dropped. The entry stays in state 1 until
		// bindCachedImage resets it.
		if (paused) {
			return;
		}
		
		CacheEntry entry = new CacheEntry();
		// State 2 is set even when data is null or decoding fails, including an OutOfMemoryError
		// that is silently caught. Such ids then show the placeholder and are not fetched again.
		entry.state = 2;

		if (data != null) {
			try {
				Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, null);
				if (decoded != null) {
					entry.bitmapRef = new SoftReference<Bitmap>(decoded);
				}
			} catch (OutOfMemoryError oome) {
			} catch (Throwable t) {
				CMTracer.printIfDebug(t);
			}
		} 

		cache.put(contactId, entry);
	}
	
	public static class CacheEntry {
		public int state;
		public SoftReference<Bitmap> bitmapRef;
	}
	
	public class PhotoFetchThread extends HandlerThread implements Handler.Callback {
		private static final int FETCH_PHOTO 				= 0;
		
		public Handler handler;
		public final ContentResolver resolver;
		public final StringBuilder selectionBuilder = new StringBuilder();
		public final ArrayList<Long> pendingIds = new ArrayList<Long>();
		public final ArrayList<String> pendingIdStrings = new ArrayList<String>();

		public PhotoFetchThread(ContentResolver resolver) {
			super("ContactPhotoLoader");
			this.resolver = resolver;
		}
		
		public void enqueueLoad() {
			if (handler == null) {
				// getLooper waits until the thread has started, so the worker handler is created
				// lazily on the first enqueue.
				handler = new Handler(getLooper(), this);
			}
			
			handler.sendEmptyMessage(FETCH_PHOTO);
		}

		@Override
		public boolean handleMessage(Message msg) {
			loadBatch();
			// SHOW_PHOTO is sent even when the batch was empty, so the main thread still rechecks
			// the pending views.
			ContactPhotoLoader2.this.handler.sendEmptyMessage(SHOW_PHOTO);

			return true;
		}

		public final void loadBatch() {
			collectPending(pendingIds, pendingIdStrings);

			int countOfBatch = pendingIds.size();
			if (countOfBatch == 0) {
				// no work
				return;
			}

			Cursor cursor = null;

			// The builder is reused across batches. For three ids the selection becomes "_id
			// IN(?,?,?)", with the id strings passed as its arguments.
			selectionBuilder.setLength(0);
			selectionBuilder.append(Data._ID);
			selectionBuilder.append(" IN(");
			
			for (int i = 0; i < countOfBatch; i++) {
				if (i != 0) {
					selectionBuilder.append(',');
				}
				selectionBuilder.append('?');
			}
			selectionBuilder.append(')');

			try {
				cursor =
					resolver.query(
							Data.CONTENT_URI, projection, 
							selectionBuilder.toString(), 
							pendingIdStrings.toArray(EMPTY_STRINGS), 
							null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						long contactId = cursor.getLong(0);
						// The id is boxed to a Long so that pendingIds.remove picks remove(Object)
						// and removes the id, instead of treating it as an index.
						Long key = contactId;
						
						byte[] data = cursor.getBlob(1);
						decodeAndStore(contactId, data);
						
						pendingIds.remove(key);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// IDs the query did not return get an entry without a bitmap
			for (int i = 0, size = pendingIds.size(); i < size; i++) {
				decodeAndStore(pendingIds.get(i), null);
			}
		}
	}
	
}
