package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.crypto2.LocalCrypto;
import app.db2.PhotoDao;

// Loads friend photos on a background thread and keeps them as soft references in a cache.

public class FriendPhotoLoader2 implements Handler.Callback {
    public static final String[] EMPTY_ARGS = new String[] {};
    public final Context context;

    /**
     * Cached friend photos, keyed by friend id.
     */
    public final ConcurrentHashMap photoCache = new ConcurrentHashMap();

    /**
     * Pending requests for photos. We enqueue image views here before they have
     * been loaded.
     */
    public final ConcurrentHashMap pendingViews = 
        new ConcurrentHashMap();

    /**
     * Handler for messages sent to the UI thread.
     */
    public final Handler handler = new Handler(this);

    /**
     * Thread responsible for loading photo from the database. Created upon
     * the first request.
     */
    public LoaderThread loaderThread;

    public boolean loadScheduled;

    public boolean paused;

    public final int defaultResId;

    /**
     * A soft reference to a bitmap and the loading state of the entry.
     */
    public static class CacheEntry {
        public SoftReference bitmapRef;       
        public int state;
    }

    public class LoaderThread extends HandlerThread implements Handler.Callback {
        public Handler handler;

        public final StringBuilder queryBuilder = new StringBuilder();
        public final ArrayList pendingIds = new ArrayList();
        public final ArrayList pendingArgs = 
            new ArrayList();
        public LocalCrypto decoder;
        
        public LoaderThread(ContentResolver resolver) {
            super("FriendPhotoLoader");
            decoder = new LocalCrypto();
            
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
        public void sendQuery() {
            if (handler == null) {
                handler = new Handler(getLooper(), this);
            }

            handler.sendEmptyMessage(0);
        }

        public boolean handleMessage(Message msg) {
            queryPendingPhotos();
            FriendPhotoLoader2.this.handler.sendEmptyMessage(2);
            return true;
        }

        /**
         * Load requested photos into cache.
         */
        public final void queryPendingPhotos() {
            // Collect the requested ids; their entries are marked as loading
            // so that these photos don't get scheduled again.
        	
            collectPending(pendingIds, pendingArgs);

            int idCount = pendingIds.size();
            if (idCount == 0) {
                return;
            }

            // Load the photo data from the database
            queryBuilder.setLength(0);
            queryBuilder.append("id IN(");
            for (int i = 0; i < idCount; i++) {
                if (i != 0) {//the 0 can't add any character
                    queryBuilder.append(',');
                }
                queryBuilder.append('?');
            }
            queryBuilder.append(')');

            Cursor cursor = null;
            byte[] photoBytes;
            long friendID;
            
            Long friendIdObj;
            
            try {
                cursor = PhotoDao.queryPhotos(new String[] {
                        "id", "data",
                        "authorityId"
                    
                }, queryBuilder.toString(), 
                        (String[]) pendingArgs.toArray(EMPTY_ARGS), context);

                if (cursor != null) {
                    int colFriendId = cursor.getColumnIndex("id");
                    int colPhotoBytes = cursor.getColumnIndex("data");
                    int colAuthortyId = cursor.getColumnIndex("authorityId");
                    
                    while (cursor.moveToNext()) {
                        // get encry photo data 
                    	friendID = cursor.getLong(colFriendId);
                    	friendIdObj = Long.valueOf(friendID);
                        
                        photoBytes = cursor.getBlob(colPhotoBytes);
                        int authrityId = cursor.getInt(colAuthortyId);
                        //decry
                        photoBytes = decoder.decryptBytesWithIndex(photoBytes, authrityId);

                        storePhotoBytes(friendID, photoBytes);

                        // Remove id from pending queue
                        pendingIds.remove(friendIdObj);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Ids not found in the database are cached without a photo
            int startMissing = pendingIds.size();

            for (int i = 0, n = startMissing; i < n; i++) {
                storePhotoBytes((Long) pendingIds.get(i), null);
            }
        }
    }

    public FriendPhotoLoader2(Context context, int defaultResId) {
        this.defaultResId = defaultResId;
        this.context = context;

    }

    public final void storePhotoBytes(long photoId, byte[] photoBytes) {
    	CacheEntry cacheEntry;
        if (paused) {
            return;
        }

        cacheEntry = new CacheEntry();
        cacheEntry.state = 2;
        
        if (photoBytes != null) {
            try {
                Bitmap decoded = BitmapFactory.decodeByteArray(
                            photoBytes, 0, photoBytes.length, null);
                if (decoded != null) {
                    cacheEntry.bitmapRef = new SoftReference(decoded);
                }
            } catch (OutOfMemoryError e) {
                // Not enough memory to decode; the entry keeps no bitmap.
            }
        }
        
        photoCache.put(photoId, cacheEntry);
    }

    /**
     * Sets a photo for the given view.
     * 
     */
    public final boolean bindPhoto(ImageView view, long photoId) {
        // Look up the photo in cache
    	CacheEntry cacheEntry = 
    		(CacheEntry) photoCache.get(photoId);
        
        if (cacheEntry == null) { // first enter the client
            // If unavailable, schedule loading and return the placeholder
            cacheEntry = new CacheEntry();
            photoCache.put(photoId, cacheEntry);
        } else if (cacheEntry.state == 2) {
            if (cacheEntry.bitmapRef == null) {
                // This is bad. The photo cannot be loaded.
                view.setImageResource(defaultResId);
                return true;
            } else {
                Bitmap cachedBitmap = (Bitmap) cacheEntry.bitmapRef.get();
                if (cachedBitmap == null) {
                    // bitmaps have been evicted and need to be reloaded
                    cacheEntry.bitmapRef = null;
                } else {// found out bitmap
                	/*
                	 * The same view may be reused for another friend, so the bitmap is
                	 * only bound when the view's tag still matches this photo id.
                	 */
                	
                	if (view.getTag() == null) {
                		return true;
                	}
                	
                	long tag = (Long)view.getTag();
                	
                	if (tag == photoId) {
                		view.setImageBitmap(BitmapUtil2.toRoundedBitmap(cachedBitmap, 2000));
                	}
                    return true;
                }
            }
        }
        
        // use default picture, after download will change
        view.setImageResource(defaultResId);

        cacheEntry.state = 0;
       
        return false;
    }

    public void requestPhoto(ImageView view, long photoId) {
    	
    	if (photoId == 0) {
    		view.setImageDrawable(context.getResources().getDrawable(defaultResId));
    		pendingViews.remove(view);
    		return;
    	}
    	
        // if bindphoto not need reload , remove from waiting list.
        // if not find  image ,put into waiting list.
        if (bindPhoto(view, photoId)) {
            pendingViews.remove(view);
        } else {
            pendingViews.put(view, Long.valueOf(photoId));  //lazy load 
            if (!paused) {
                // Send a request to start loading photos
                scheduleLoad();
            }
        }
    }

    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                loadScheduled = false;
                if (!paused) {
                    if (loaderThread == null) {
                        loaderThread = new LoaderThread(context.getContentResolver());
                        loaderThread.start();
                    }

                    loaderThread.sendQuery();
                }
                
                return true;

            case 2:
                if (!paused) {
                    // Process the loaded photos
                    processPending();
                }

                return true;
        }
        return false;
    }

    public final void collectPending(ArrayList scratchIds, ArrayList scratchArgs) {
    	scratchIds.clear();
    	scratchArgs.clear();

    	for (Iterator i = pendingViews.values().iterator(); i.hasNext();) {
    		long photoId = ((Long)i.next()).longValue();
    		CacheEntry cacheEntry = (CacheEntry) photoCache.get(photoId);

    		if (cacheEntry != null) {
    			if (cacheEntry.state == 0) {
    				// Mark the photo as loading before placing it
    				// in the queue so that we don't schedule
    				// loading for the same photo again if it is
    				// requested before the queue is cleared.
    				cacheEntry.state = 1;

    				scratchIds.add(Long.valueOf(photoId));
    				scratchArgs.add(String.valueOf(photoId));
    			}
    		}
    	}
    }

    /**
     * Temporarily stops loading requested bitmaps.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Resumes loading of requested bitmaps.
     */
    public void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    public void release() {
    	pause();
    	
    	if (loaderThread != null) {
            loaderThread.quit();
            loaderThread = null;
    	}
    	
        pendingViews.clear();
        photoCache.clear();
    }

    public final void processPending() {
        // Some of the images may be loaded now and the corresponding views
        // need to be refreshed
        for (Iterator i = pendingViews.keySet().iterator(); i.hasNext();) {
            ImageView view = (ImageView) i.next();
            long photoId = ((Long)pendingViews.get(view)).longValue();

            if (bindPhoto(view, photoId)) { //have got from cache.
                i.remove();
            }
        }

        // There are still some pending views; send another request
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    public final void scheduleLoad() {
        if (!loadScheduled) {
            loadScheduled = true;
            handler.sendEmptyMessage(1);
        }
    }
}
