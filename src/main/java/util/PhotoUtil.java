package util;

import android.app.Activity;
import android.net.Uri;

public class PhotoUtil {
    public static String getCachePath(String arg) { return null; }
    public static String getRealPathFromUri(Activity arg0, Uri arg1) { return null; }
    public static String getZipPath() { return null; }
    public static void pickFromAlbum(Activity arg0, int arg1) { }
    public static void takePhoto(Activity arg0, String arg1, int arg2) { }
}
