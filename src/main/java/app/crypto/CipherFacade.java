package app.crypto;

import android.graphics.Bitmap;

import app.crypto2.LocalCrypto;

/**
 * Encryption of the user's own local data (profile fields, icons, stored keys) with the local
 * temporary key, through LocalCrypto. Text comes back Base64; an empty or undecodable input
 * gives "" as LocalCrypto does.
 */
public class CipherFacade {
    private static final String KEY = "TempKey";
    private final LocalCrypto crypto = new LocalCrypto();

    public String encrypt(String text) {
        return crypto.encryptTextNoKey(text);
    }

    public String decrypt(String text) {
        return crypto.decryptTextNoKey(text);
    }

    public String encryptText(String text) {
        return encrypt(text);
    }

    public String decryptText(String text) {
        return decrypt(text);
    }

    /** Reads back what decryptBytes stored: KeyManager and RsaKeyRestorer call the pair this way round. */
    public byte[] encryptBytes(byte[] data) {
        return crypto.decryptBytesNoKey(data);
    }

    /** Seals a key for storing, with the local temporary key. */
    public byte[] decryptBytes(byte[] data) {
        return crypto.cipher.encryptTempKey(data);
    }

    /** Writes data encrypted to the file path. */
    public boolean verifyData(byte[] data, String path) {
        return crypto.encryptThumbToFile(data, path, KEY);
    }

    /** Reads back a file written by verifyData; 0 for a size keeps the picture's own. */
    public Bitmap decryptBitmap(String path, int width, int height) {
        return crypto.decryptThumbBitmap(path, width, height, KEY);
    }
}
