package gallery;

import android.content.Context;

import app.chat.support.PhotoUtil;

/**
 * Drops the copy of a just-taken photo that some cameras also save to the gallery, as PhotoUtil
 * does.
 */
public abstract class GalleryUtil extends PhotoUtil {

    public static void removeDcimDuplicate(Context context, String path) {
        removeDupImage(context, path);
    }
}
