package app.thumbnail;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;

/**
 * Makes the missing thumbnail of a vault photo off the main thread: the encrypted original is read,
 * scaled down, and written encrypted as "hidden/thumbnails/NAME_2.dat" beside it, where the photo
 * viewer looks for it.
 */
public class ThumbnailGenerator {

    private static final int SIZE = 200;
    private static final ThumbnailGenerator INSTANCE = new ThumbnailGenerator();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static ThumbnailGenerator getInstance() {
        return INSTANCE;
    }

    /** The thumbnail's path of an original, as the photo viewer builds it. */
    static String thumbnailPath(String originalPath) {
        return originalPath.replace("hidden", "hidden/thumbnails").replace(".dat", "").replace(".original", "") + "_2.dat";
    }

    public void generate(final String originalPath) {
        if (originalPath == null) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String target = thumbnailPath(originalPath);
                if (new File(target).exists()) {
                    return;
                }
                int userId = AppSession.getInstance().getCurrentUserId();
                LocalCrypto crypto = new LocalCrypto();
                Bitmap bitmap = crypto.decryptBitmapWithIndex(originalPath, SIZE, SIZE, userId);
                if (bitmap == null) {
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                File parent = new File(target).getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                crypto.encryptThumbToFileWithIndex(out.toByteArray(), target, userId);
            }
        });
    }
}
