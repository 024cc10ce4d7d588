package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class BitmapUtils {
    public static Bitmap decodeRawResource(Context arg0, int arg1) { return null; }
    public static Bitmap decodeSampledFile(String arg0, int arg1, int arg2) { return null; }
    public static String getImageDir(Activity arg) { return null; }
    public static Bitmap loadScaledBitmap(String arg0, int arg1) { return null; }
    public static Bitmap loadScaledBitmapFromUri(String arg0, int arg1, int arg2, Uri arg3) { return null; }
    public static Bitmap loadThumbnail(String arg0, int arg1) { return null; }
    public static Bitmap loadThumbnailFromUri(String arg0, int arg1, int arg2, Uri arg3) { return null; }
    public static void recycleBitmap(Bitmap arg) { }
    public static Bitmap rotate(Bitmap arg0, int arg1) { return null; }
    public static Bitmap rotateBitmap(Bitmap arg0, int arg1) { return null; }
    public static boolean save(Bitmap arg0, String arg1) { return false; }
    public static boolean saveBitmapAsJpeg(Bitmap arg0, String arg1) { return false; }
    public static Bitmap scaleBitmap(Bitmap arg0, double arg1, double arg2) { return null; }
    public static byte[] toJpegBytes(Bitmap arg) { return null; }
    public static Bitmap toRoundedCorners(Bitmap arg0, int arg1) { return null; }
}
