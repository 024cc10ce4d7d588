/*
 * Same helper shape as the MD5 class but over SHA-1, giving raw bytes, hex via StringHelper, or
 * the decimal-digit form that HashChecker uses for its first password candidate.
 */
package app.crypto2;

import app.util.StringHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {

    /**
     * Produces concatenated signed decimal byte values, not hex, and returns null only if SHA-1 is
     * unavailable.
     */
    public String sha1ToString(byte[] data) {

        byte[] arr = sha1(data);

        if (arr != null) {
            return bytesToString(arr);
        } else {
            return null;
        }
    }

    public byte[] sha1(byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(data);
            byte[] done = md.digest();

            return done;

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return null;
        }

    }

    public String sha1Hex(byte[] data) {

        byte[] arr = sha1(data);

        if (arr != null) {
            return StringHelper.toHex(arr);
        }

        return null;
    }

    public final String bytesToString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i]);

        }
        return sb.toString();
    }

}
