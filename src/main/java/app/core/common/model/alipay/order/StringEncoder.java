package app.core.common.model.alipay.order;

import android.util.Base64;

/**
 * Encodes a receipt as Base64 text for the server.
 */
public abstract class StringEncoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
