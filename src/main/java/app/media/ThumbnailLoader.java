package app.media;

import android.content.Context;
import android.widget.ImageView;

import imageloader.ImageLoader;

/**
 * The album thumbnail loader of the video and received-files screens: it reads as ImageLoader
 * does, with a cache of its own.
 */
public class ThumbnailLoader extends ImageLoader {

    private static ThumbnailLoader shared;

    public ThumbnailLoader(Context context) {
        super(context);
    }

    public static synchronized ThumbnailLoader with(Context context) {
        if (shared == null) {
            shared = new ThumbnailLoader(context);
        }
        return shared;
    }

    public static ThumbnailLoader getInstance(Context context) {
        return with(context);
    }

    public void clear() {
        clearCache();
    }

    /** A thumbnail of a plain file of the given folder ("receive", ...), at a list position. */
    public void loadThumbnail(ImageView view, String path, String type, String folder, int position) {
        displayImage(view, path, folder, 0);
    }
}
