/*
 * Static Base64 helpers over android.util.Base64 with DEFAULT flags, so encoded output is
 * line-wrapped and newline-terminated.
 */
package app.billing3;

import android.util.Base64;

public abstract class Base64Codec {

    public static byte[] decode(String base64Str) {
        return Base64.decode(base64Str, Base64.DEFAULT);
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
