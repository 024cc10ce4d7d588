package app.core.common.model.alipay.result;

import android.util.Base64;

/**
 * Decodes the Base64 text the payment service hands back.
 */
public abstract class StringDecoder {

    public static byte[] decode(String text) {
        return text == null ? new byte[0] : Base64.decode(text, Base64.DEFAULT);
    }
}
