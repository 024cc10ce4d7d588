/*
 * Shows sticker bitmaps in ImageViews while loading them off the calling thread, with decoded
 * bitmaps kept in a soft-reference cache keyed by file name. display shows a cached bitmap at
 * once, or records the view as pending and posts a loading request to the loader's own handler.
 * That handler starts a LoadThread, whose handler reads, decrypts and decodes each START entry
 * named by a pending view and then posts MESSAGE_COMPLETE back, so flushPending can show the
 * results and reschedule whatever is still missing. Each entry moves from START to LOADING to
 * READY. pause blocks new requests and stores; release also quits the thread and empties both
 * maps.
 */
package sticker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.config.AppPaths;
import util.Tracer;

public class PhotoLoader implements Handler.Callback {
    private static final String           TAG          = "StickerPhotoLoader";

    private static final int              MESSAGE_REQUEST_LOADING = 1;

    public static final String[]          EMPTY_NAMES  = new String[0];

    public final String[]                 projection   = { "_id", "data15" };

    /**
     * Maps a file name to its CacheEntry; it is read and written both by the handler's thread and
     * by LoadThread.
     */
    public final ConcurrentHashMap        cache        = new ConcurrentHashMap();

    /**
     * Maps a view to the file name it should show. A view appears at most once, so binding a
     * recycled view to another file replaces its earlier request.
     */
    public final ConcurrentHashMap        pendingViews = new ConcurrentHashMap();

    public final Handler                  handler      = new Handler(this);
    /**
     * Keeps at most one loading request queued on the handler; it is cleared when that request is
     * handled.
     */
    public boolean                        flushScheduled;

    public boolean                        paused;

    public LoadThread                     loadThread;

    public final int                      placeholderRes;
    public final Context                  context;

    public PhotoLoader(Context context, int placeholderRes) {
        this.placeholderRes = placeholderRes;
        this.context = context;
    }

    /**
     * Runs on LoadThread. The entry is marked READY even when the bytes are null or decoding
     * fails, leaving its bitmap null, so showCached shows the placeholder and does not retry that
     * file while the entry stays cached. While paused nothing is stored and the entry stays
     * LOADING.
     */
    public final void storeBitmap(String filename, byte[] bytes) {
        if (paused) {
            return;
        }

        CacheEntry entry = new CacheEntry();
        entry.state = CacheEntry.STATE_READY;
        if (bytes != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                if (bitmap != null) entry.bitmap = new SoftReference(bitmap);
            } catch (OutOfMemoryError oom) {

            } catch (Throwable throwable) {
                Tracer.printIfDebug(throwable);
            }
        }

        cache.put(filename, entry);
    }

    /**
     * Returns true when the view has its final image: a live cached bitmap, or the placeholder for
     * a READY entry with no bitmap. Otherwise it shows the placeholder and sets the entry to
     * START. This includes a READY bitmap that the garbage collector has cleared, which is
     * therefore loaded again. An unknown name gets a new entry.
     */
    public final boolean showCached(ImageView view, String filename) {
        CacheEntry entry = (CacheEntry) cache.get(filename);

        if (entry == null) {
            entry = new CacheEntry();
            cache.put(filename, entry);
        } else if (entry.state == CacheEntry.STATE_READY) {
            if (entry.bitmap == null) {
                view.setImageResource(placeholderRes);
                return true;
            }
            Bitmap cacheBitmap = (Bitmap) entry.bitmap.get();
            if (cacheBitmap != null) {
                view.setImageBitmap(cacheBitmap);
                return true;
            }
            entry.bitmap = null;
        }

        view.setImageResource(placeholderRes);
        entry.state = CacheEntry.STATE_START;
        return false;
    }

    public void display(ImageView view, String filename) {
        // A null or empty name shows the placeholder and cancels any pending request for this
        // view.
        if (filename == null || "".equals(filename)) {
            view.setImageResource(placeholderRes);
            pendingViews.remove(view);
            return;
        }

        if (showCached(view, filename)) {
            pendingViews.remove(view);
        } else {
            pendingViews.put(view, filename);
            if (!paused) {
                scheduleFlush();
            }
        }
    }

    /**
     * Runs on LoadThread. Each START entry named by a pending view moves to LOADING and its name
     * is added to both lists; entries already LOADING or READY are skipped, so two views waiting
     * on one file cause a single load.
     */
    public final void collectPending(final ArrayList toLoad, final ArrayList pendingFiles) {
        toLoad.clear();
        pendingFiles.clear();
        for (Iterator it = pendingViews.values().iterator(); it.hasNext();) {
            String filename = (String) it.next();
            final CacheEntry entry = (CacheEntry) cache.get(filename);
            if (entry != null && entry.state == CacheEntry.STATE_START) {
                entry.state = CacheEntry.STATE_LOADING;
                toLoad.add(filename);
                pendingFiles.add(filename.toString());
            }
        }
    }

    public void pause() {
        paused = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Both message codes arrive on this handler, so MESSAGE_REQUEST_LOADING (1) and
        // LoadThread.MESSAGE_COMPLETE (2) must stay distinct. The load thread is created and
        // started on the first request and reused afterwards.
        switch (msg.what) {
        case MESSAGE_REQUEST_LOADING:
            flushScheduled = false;
            if (!paused) {
                if (loadThread == null) {
                    loadThread = new LoadThread(context.getContentResolver());
                    loadThread.start();
                }
                loadThread.enqueue();
            }
            return true;

        case LoadThread.MESSAGE_COMPLETE:
            if (!paused) {
                flushPending();
            }
            return true;
        }
        return false;
    }

    /**
     * Views whose image is now final are removed through the iterator. Any that remain trigger
     * another request, which loads the entries showCached has just reset to START.
     */
    public final void flushPending() {
        for (Iterator itr = pendingViews.keySet().iterator(); itr.hasNext();) {
            final ImageView view = (ImageView) itr.next();
            String filename = (String) pendingViews.get(view);
            if (showCached(view, filename)) {
                itr.remove();
            }
        }
        if (!pendingViews.isEmpty()) {
            scheduleFlush();
        }
    }

    public final void scheduleFlush() {
        if (!flushScheduled) {
            flushScheduled = true;
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Pausing first makes completion messages that arrive after the quit do nothing; nothing here
     * clears paused, so the loader stays paused afterwards.
     */
    public void release() {
        pause();
        if (loadThread != null) {
            loadThread.quit();
            loadThread = null;
        }

        pendingViews.clear();
        cache.clear();
    }

    /**
     * A new entry starts in START (0), because int fields default to 0.
     */
    public static class CacheEntry {
        private static final int STATE_START   = 0;
        private static final int STATE_LOADING = 1;
        private static final int STATE_READY   = 2;

        public int              state;
        public SoftReference    bitmap;
    }

    /**
     * HandlerThread that does the file reads and decoding. Its handler is created on the first
     * enqueue from the thread's looper; getLooper waits until the looper is ready, and the outer
     * handleMessage calls start before the first enqueue.
     */
    public class LoadThread extends HandlerThread implements Handler.Callback {
        static final int                   MESSAGE_LOAD     = 0;
        static final int                   MESSAGE_COMPLETE = 2;

        public final StringBuilder         stringBuilder    = new StringBuilder();
        public final ArrayList             toLoad           = new ArrayList();
        public final ArrayList             loaded           = new ArrayList();

        public final ContentResolver       resolver;

        public Handler                     handler;

        public LoadThread(ContentResolver resolver) {
            super(TAG);
            this.resolver = resolver;
        }

        public void enqueue() {
            if (handler == null) {
                handler = new Handler(getLooper(), this);
            }
            handler.sendEmptyMessage(MESSAGE_LOAD);
        }

        /**
         * Files are read from the AaP folder under the app base directory, named by the string
         * passed to display. An unreadable file gives null bytes, and storeBitmap then records a
         * READY entry with no bitmap.
         */
        public final void loadPending() {
            collectPending(this.toLoad, this.loaded);
            if (toLoad.size() == 0) {
                return;
            }
            String rootDir = AppPaths.baseDir + "AaP" + File.separator;

            for (Object item : toLoad) {
                String str = (String) item;
                String path = rootDir + str;
                byte[] content = StickerIndex.loadDecryptedFile(path);
                storeBitmap(str, content);
            }
            toLoad.clear();
        }

        /**
         * Every message, whatever its what value, runs one load pass and then posts
         * MESSAGE_COMPLETE to the outer handler.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadPending();

            PhotoLoader.this.handler.sendEmptyMessage(MESSAGE_COMPLETE);

            return true;
        }
    }
}
