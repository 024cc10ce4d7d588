package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.contact.Contact;
import app.db2.HiddenContactDao;

/**
 * Shows the photos of the private (hidden) contacts, which the app keeps encrypted in its own
 * database, by contact id: the placeholder first, then the photo once read off the main thread.
 */
public class ImageLoader {

    private static final LruCache<Long, Bitmap> cache = new LruCache<Long, Bitmap>(64);
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();

    private final Context context;
    private final int placeholderResId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context, int placeholderResId) {
        this.context = context;
        this.placeholderResId = placeholderResId;
    }

    /** The photo of the private contact, null when it has none. */
    public static Bitmap loadBitmap(Context context, long contactId) {
        Bitmap cached = cache.get(contactId);
        if (cached != null) {
            return cached;
        }
        byte[] data = HiddenContactDao.getPhoto(contactId, context);
        if (data == null) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                cache.put(contactId, bitmap);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public void loadImage(final ImageView view, final long contactId) {
        if (view == null) {
            return;
        }
        view.setTag(contactId);
        Bitmap cached = cache.get(contactId);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(placeholderResId);
        if (contactId <= 0) {
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(context, contactId);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Long.valueOf(contactId).equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void showCachedImage(ImageView view, Contact contact) {
        loadImage(view, contact == null ? 0 : contact.contactId);
    }
}
