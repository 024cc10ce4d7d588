package app.crypto2;

import android.util.Base64;

public abstract class Base64Util {
    public static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The Base64 of the bytes, as ASCII bytes. */
    public static byte[] encode(byte[] bytes) {
        return Base64.encode(bytes, Base64.NO_WRAP);
    }
}
