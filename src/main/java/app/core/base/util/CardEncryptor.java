package app.core.base.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import app.core.base.config.braintree.keys.PaymentKeys;
import app.core.base.config.braintree.util.AesUtil;

/**
 * Encrypts the card fields (number, cvv, month, year) of a card purchase before they go into the
 * purchase request: AES with the order key of the payment (AesUtil, PaymentKeys.BUY_INFO_KEY),
 * then Base64 without line breaks.
 */
public class CardEncryptor {

    private static CardEncryptor instance;

    public static synchronized CardEncryptor getInstance() {
        if (instance == null) {
            instance = new CardEncryptor();
        }
        return instance;
    }

    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        byte[] encrypted = AesUtil.encrypt(value.getBytes(StandardCharsets.UTF_8), PaymentKeys.BUY_INFO_KEY);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
