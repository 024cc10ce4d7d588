/*
 * Encrypts a string's UTF-8 bytes with LocalCrypto, keyed by the current user's id, writes the
 * result to a file path and reports whether the write went through.
 */
package app.notes;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Write encrypted file
 */
public abstract class EncryptedFileWriter {

    /**
     * Write string to given path with encryption
     * @param content: string
     * @param path: file path
     * @return false when the file could not be written
     */
    public static boolean writeEncrypted(String content, String path) {
        // A null content writes nothing, leaves any existing file alone, and reports success.
        if(content == null) {
            return true;
        }

        LocalCrypto crypto = new LocalCrypto();
        int userId = AppSession.getInstance().getCurrentUserId();

        byte[] data = null;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // The bytes written are the encrypted form only; the plain bytes never reach the file.
            out.write(crypto.encryptBytesWithIndex(data, userId));
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SecurityException e) {
            return false;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
