/*
 * Shows per-id photo thumbnails in ImageViews, loading them from PhotoDao on a background thread
 * and caching decoded bitmaps by id behind soft references. display binds a cached bitmap, or
 * records the view in pendingViews and posts message 1 to the outer handler. That starts
 * LoaderThread, which collects ids in state 0, queries and decrypts their blobs, and stores
 * entries. It then posts message 2 so bindPending binds what arrived and reschedules the rest.
 * pause, resume and release gate this cycle through the paused flag.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import app.crypto2.LocalCrypto;
import app.db2.PhotoDao;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class FriendPhotoLoader implements Handler.Callback {

    /**
     * Cache slot for one id: state 0 needs loading, 1 is being loaded and 2 is loaded. A loaded
     * entry with no bitmap shows the placeholder.
     */
    private static class Entry {
        private Entry() {}

        int state;
        SoftReference<Bitmap> bitmap;
    }

    private class LoaderThread extends HandlerThread implements Handler.Callback {

        private Handler handler;
        private final StringBuilder selectionBuilder = new StringBuilder();
        private final ArrayList<Long> ids = new ArrayList<Long>();
        private final ArrayList<String> idArgs = new ArrayList<String>();

        private LocalCrypto decoder;

        /**
         * res is not kept; queries go through PhotoDao with the outer context.
         */
        public LoaderThread(ContentResolver res) {
            super("FriendPhotoLoader");
            decoder = new LocalCrypto();
        }

        private void loadPending() {
            collectPending(ids, idArgs);

            int count = ids.size();
            if (count == 0) {
                return;
            }

            // Builds one placeholder per id, bound to idArgs; for example, three ids give id
            // IN(?,?,?).
            selectionBuilder.setLength(0);
            selectionBuilder.append("id IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    selectionBuilder.append(',');
                }
                selectionBuilder.append('?');
            }
            selectionBuilder.append(')');

            Cursor cur = null;
            try {
                cur = PhotoDao.queryPhotos(new String[] {
                        "id", "data", "authorityId" }, selectionBuilder.toString(),
                        idArgs.toArray(emptyArgs), context);
                if (cur != null) {
                    final int idCol = cur.getColumnIndex("id");
                    final int thumbnailCol = cur.getColumnIndex("data");
                    final int authorityIdCol = cur.getColumnIndex("authorityId");

                    while (cur.moveToNext()) {
                        Long id = cur.getLong(idCol);

                        byte[] thumbnailData = cur.getBlob(thumbnailCol);
                        int authorityid = cur.getInt(authorityIdCol);
                        // Each blob is decrypted with its row's authorityId before decoding.
                        thumbnailData = decoder.decryptBytesWithIndex(thumbnailData, authorityid);
                        putBitmap(id, thumbnailData);

                        // id is a Long, so this removes by value rather than by index. Afterwards
                        // ids holds only the ids with no row.
                        ids.remove(id);
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            // Ids without a row get an empty loaded entry, so they show the placeholder and are
            // not queried again.
            count = ids.size();
            for (int i = 0; i < count; i++) {
                putBitmap(ids.get(i), null);
            }
        }

        /**
         * The handler is created lazily on this thread's looper, which exists only after start().
         * The outer handleMessage starts the thread before calling this.
         */
        public void requestLoad() {
            if (handler == null) {
                handler = new Handler(getLooper(), this);
            }
            handler.sendEmptyMessage(0);
        }

        @Override
        public boolean handleMessage(Message msg) {
            loadPending();
            // Tells the outer handler, on the thread that built the loader, to bind the results.
            FriendPhotoLoader.this.handler.sendEmptyMessage(2);
            return true;
        }
    }

    private static final String[] emptyArgs = new String[0];

    private final Context context;
    private final int placeholderRes;

    private final ConcurrentHashMap<Long, Entry> entries = new ConcurrentHashMap<Long, Entry>();
    private final ConcurrentHashMap<ImageView, Long> pendingViews = new ConcurrentHashMap<ImageView, Long>();

    /**
     * Created without a looper argument, so messages 1 and 2 are handled on the looper of the
     * constructing thread.
     */
    private final Handler handler = new Handler(this);
    private LoaderThread loader;
    /**
     * scheduled collapses repeated scheduleLoad calls into one pending message 1.
     */
    private boolean scheduled;
    private boolean paused;

    public FriendPhotoLoader(Context context, int placeholderRes) {
        this.placeholderRes = placeholderRes;
        this.context = context;
    }

    private void putBitmap(long id, byte[] bitmapBuffer) {
        // While paused nothing is stored, so the entry stays in state 1. tryBindCached later
        // resets it to 0 for another load.
        if (paused) {
            return;
        }

        Entry entry = new Entry();
        entry.state = 2;
        // An out-of-memory error during decode leaves an entry with no bitmap, which shows the
        // placeholder.
        try {
            if (bitmapBuffer != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBuffer, 0, bitmapBuffer.length,
                        null);
                if (bitmap != null) {
                    entry.bitmap = new SoftReference<Bitmap>(bitmap);
                }
            }
        } catch (OutOfMemoryError e) {

        }

        entries.put(id, entry);
    }

    /**
     * Returns true when the view got its final image. A missing, unloaded or collected entry shows
     * the placeholder and is set to state 0 so the next load picks it up. A live bitmap is bound
     * as a rounded copy, radius 2000, made on each call.
     */
    private boolean tryBindCached(ImageView view, long id) {
        Entry entry = entries.get(id);
        if (entry == null) {
            entry = new Entry();
            entries.put(id, entry);
        } else if (entry.state == 2) {
            if (entry.bitmap == null) {
                view.setImageResource(placeholderRes);
                return true;
            }

            Bitmap bitmap = entry.bitmap.get();
            if (bitmap != null) {
                bitmap = BitmapUtil2.toRoundedBitmap(bitmap, 2000);
                view.setImageBitmap(bitmap);
                return true;
            }

            entry.bitmap = null;
        }

        view.setImageResource(placeholderRes);
        entry.state = 0;
        return false;
    }

    public void display(ImageView view, long id) {
        // Id 0 never loads: it shows the placeholder and drops any pending request for the view.
        if (id == 0) {
            Drawable placeholderDrawable = context.getResources().getDrawable(placeholderRes);
            view.setImageDrawable(placeholderDrawable);
            pendingViews.remove(view);
            return;
        }
        if (tryBindCached(view, id)) {
            pendingViews.remove(view);
        } else {
            // Each view keeps only its latest id, so a reused view no longer receives the old
            // photo.
            pendingViews.put(view, id);
            if (!paused) {
                scheduleLoad();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                scheduled = false;
                if (!paused) {
                    if (loader == null) {
                        loader = new LoaderThread(context.getContentResolver());
                        loader.start();
                    }
                    loader.requestLoad();
                }
                return true;

            case 2:
                if (!paused) {
                    bindPending();
                }
                return true;
        }

        return false;
    }

    private void collectPending(ArrayList<Long> ids, ArrayList<String> idArgs) {
        ids.clear();
        idArgs.clear();

        // Only state-0 entries are taken and marked 1, so an id shared by several views is queried
        // once.
        for (Long id : pendingViews.values()) {
            Entry preEntry = entries.get(id);

            if (preEntry != null && preEntry.state == 0) {
                preEntry.state = 1;
                ids.add(id);
                idArgs.add(id.toString());
            }
        }
    }

    public void pause() {
        paused = true;
    }

    private void bindPending() {
        // The ConcurrentHashMap iterator allows removing bound views during iteration.
        for (Iterator<ImageView> iterator = pendingViews.keySet().iterator(); iterator.hasNext();) {
            ImageView view = iterator.next();
            if (tryBindCached(view, pendingViews.get(view))) {
                iterator.remove();
            }
        }
        // Some views didn't load
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    private void scheduleLoad() {
        if (!scheduled) {
            scheduled = true;
            handler.sendEmptyMessage(1);
        }
    }

    public void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    /**
     * Stops the thread and clears both maps. paused stays true until resume, which recreates the
     * thread when views are pending.
     */
    public void release() {
        pause();

        if (loader != null) {
            loader.quit();
            loader = null;
        }

        pendingViews.clear();
        entries.clear();
    }
}
