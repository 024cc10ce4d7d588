package app.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * AesCipher keyed by a password text: the key is the password's UTF-8 bytes (hashed by AesCipher
 * when they are not a key length). The cipher text carries its IV; the Base64 forms are
 * URL-safe without wrapping. Failures give null.
 */
public class KeyedAesCipher {
    private final AesCipher aes = new AesCipher();

    public byte[] encrypt(String password, byte[] data) {
        return password == null ? null : aes.encryptAesWithIv(data, password.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] encryptBytes(String password, byte[] data) {
        return encrypt(password, data);
    }

    private byte[] decryptBytes(String password, byte[] data) {
        return password == null ? null : aes.decryptAes(data, password.getBytes(StandardCharsets.UTF_8));
    }

    public String encryptBase64Text(String password, byte[] data) {
        byte[] out = encrypt(password, data);
        return out == null ? null : Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public byte[] decryptBase64Text(String password, String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return decryptBytes(password, Base64.decode(base64, Base64.URL_SAFE | Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
