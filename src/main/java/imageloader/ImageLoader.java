package imageloader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.util.BitmapUtils;

/**
 * Loads the thumbnails of the album screens off the main thread and keeps the latest in memory.
 * The kind of a picture tells how it is read: "hidden" pictures are encrypted in the vault,
 * "visibleVideo" ones are videos, any other is a plain picture file or a media store row.
 */
public class ImageLoader {

    private static final int THUMB_SIZE = 200;

    private static ImageLoader instance;
    private static volatile boolean paused;
    private static volatile boolean exiting;

    private final Context context;
    private final LruCache<String, Bitmap> cache;
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected ImageLoader(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(kb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public static ImageLoader getLoader(Context context) {
        return getInstance(context);
    }

    /** While paused no new picture is read; the views keep their placeholders. */
    public static void setPaused(boolean on) {
        paused = on;
    }

    /** While the screen is closing no result is shown any more. */
    public static void setExiting(boolean on) {
        exiting = on;
    }

    public static synchronized void release(Activity activity) {
        if (instance != null) {
            instance.clearCache();
        }
    }

    public static void unregisterActivity(Activity activity) {
        release(activity);
    }

    public void release() {
        clearCache();
    }

    public void clearCache() {
        cache.evictAll();
    }

    public void clearMemoryCache() {
        cache.evictAll();
    }

    public void displayImage(ImageView view, String path, String kind, int placeholder) {
        show(view, path, kind, placeholder, 0);
    }

    public void displayImage(ImageView view, String path, String kind, int placeholder, long mediaId) {
        show(view, path, kind, placeholder, mediaId);
    }

    public void display(ImageView view, String path, String kind, int placeholder) {
        show(view, path, kind, placeholder, 0);
    }

    public void display(ImageView view, String path, String kind, int placeholder, long mediaId) {
        show(view, path, kind, placeholder, mediaId);
    }

    public void displayHidden(ImageView view, String path, String kind, int placeholder) {
        show(view, path, "hidden", placeholder, 0);
    }

    public void displayVisible(ImageView view, String path, String kind, int placeholder, long mediaId) {
        show(view, path, kind, placeholder, mediaId);
    }

    public void loadImage(ImageView view, String path, String kind, int placeholder, long mediaId) {
        show(view, path, kind, placeholder, mediaId);
    }

    public void loadHiddenThumb(ImageView view, String path, String kind, int placeholder) {
        show(view, path, "hidden", placeholder, 0);
    }

    /** A picture of a visible album, read from its file (or its thumbnail's); key is its album row. */
    public void loadVisibleThumb(ImageView view, String path, String kind, int placeholder, int key) {
        show(view, path, kind, placeholder, 0);
    }

    private void show(final ImageView view, final String path, final String kind, int placeholder, final long mediaId) {
        if (view == null) {
            return;
        }
        final String key = kind + ":" + (mediaId > 0 ? String.valueOf(mediaId) : path);
        final String tag = path != null ? path : key; // the tag that the album screens give the view: its path
        view.setTag(tag);
        Bitmap cached = cache.get(key);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        if (paused || (path == null && mediaId <= 0)) {
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, kind, mediaId);
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!exiting && tag.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Reads the thumbnail of one picture; null when it can't be read. */
    protected Bitmap decode(String path, String kind, long mediaId) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if ("hidden".equals(kind)) {
                return new LocalCrypto().decryptThumbBitmapWithIndex(path, THUMB_SIZE, THUMB_SIZE,
                        AppSession.getInstance().getCurrentUserId());
            }
            if (kind != null && kind.endsWith("Video")) {
                if (mediaId > 0) {
                    return MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId,
                            MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
                return path == null ? null : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            if (mediaId > 0) {
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            return BitmapUtils.loadThumbnail(path, THUMB_SIZE);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
