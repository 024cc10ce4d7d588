package util;

import android.graphics.Bitmap;

public class BitmapEncoder {
    public static byte[] toJpegBytes(Bitmap arg) { return null; }
}
