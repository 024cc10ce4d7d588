package app.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 over byte keys. A key of 16, 24 or 32 bytes is used as it is, any other key
 * through its MD5 digest. encryptAesWithIv puts a random IV before the cipher text and
 * decryptAes reads it back from there; encryptAes and decryptAesFallback use a zero IV and keep
 * none. Every method returns null when the data or key is missing or the cipher fails.
 */
public class AesCipher {
    private static final int IV_LENGTH = 16;

    public static SecretKeySpec keySpec(byte[] key) throws Exception {
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            key = MessageDigest.getInstance("MD5").digest(key);
        }
        return new SecretKeySpec(key, "AES");
    }

    private static byte[] run(int mode, byte[] data, int offset, int length, byte[] key, byte[] iv) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, keySpec(key), new IvParameterSpec(iv));
            return cipher.doFinal(data, offset, length);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encryptAesWithIv(byte[] data, byte[] key) {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] body = data == null ? null : run(Cipher.ENCRYPT_MODE, data, 0, data.length, key, iv);
        if (body == null) {
            return null;
        }
        byte[] out = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    public byte[] decryptAes(byte[] data, byte[] key) {
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);
        return run(Cipher.DECRYPT_MODE, data, IV_LENGTH, data.length - IV_LENGTH, key, iv);
    }

    public byte[] encryptAes(byte[] data, byte[] key) {
        return data == null ? null : run(Cipher.ENCRYPT_MODE, data, 0, data.length, key, new byte[IV_LENGTH]);
    }

    public byte[] decryptAesFallback(byte[] data, byte[] key) {
        return data == null ? null : run(Cipher.DECRYPT_MODE, data, 0, data.length, key, new byte[IV_LENGTH]);
    }
}
