package app.media;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

public class ThumbnailLoader {
    public static Object /*CHAIN?clearCache*/ getInstance(Activity arg) { return null; }
    public void loadThumbnail(ImageView arg0, String arg1, String arg2, String arg3, int arg4) { }
    public static Object /*CHAIN?clear,display*/ with(Context arg) { return null; }
}
