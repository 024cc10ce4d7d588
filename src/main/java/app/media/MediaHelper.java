package app.media;

import android.content.Context;

import app.chat.support.PhotoUtil;

/**
 * After a photo was taken for the app: the copy the camera also left in the gallery is dropped.
 */
public abstract class MediaHelper {

    public static void onPhotoTaken(Context context, String path) {
        PhotoUtil.removeDupImage(context, path);
    }
}
