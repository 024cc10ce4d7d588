package app.media;

import android.app.Activity;

public class MediaHelper {
    public static void onPhotoTaken(Activity arg0, String arg1) { }
}
