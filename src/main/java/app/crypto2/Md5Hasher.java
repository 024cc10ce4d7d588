/*
 * Wraps the platform MD5 digest to hash byte arrays, salted data and whole files, returning raw
 * bytes, hex text or a decimal-digit string. Failures are printed and reported as null rather than
 * thrown.
 */
package app.crypto2;

import app.util.StringHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    /**
     * Streams the file in 1024-byte chunks into one digest and returns its hex form. Returns null
     * if the file cannot be opened or if any read or digest step throws; once opened, the stream
     * is closed on each path.
     */
    public String hashFile(String fileName) {

        MessageDigest digest;
        FileInputStream fis;
        try {
            fis = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int len;
            do {
                len = fis.read(buffer);
                // read() returns -1 at end of file
                if (len > 0) {
                    digest.update(buffer, 0, len);
                }
            } while (len != -1);
            fis.close();

            byte[] shaDigest = digest.digest();
            if (shaDigest != null) {
                return StringHelper.toHex(shaDigest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return null;
        }

        try {
            fis.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }


    public String md5ToString(byte[] data) {

        byte[] arr = md5(data);

        if (arr != null) {
            return bytesToString(arr);
        } else {
            return null;
        }
    }

    public byte[] md5(byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");

            md.update(data);
            byte[] aMD5Done = md.digest();

            return aMD5Done;

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return null;
        }
    }

    /**
     * The salt is not fed in directly: its own MD5 digest is appended after the data, so the
     * result is MD5(data followed by MD5(salt)).
     */
    public byte[] md5WithSalt(byte[] data, String salt) {
        MessageDigest md = null;
        try {
            byte[] saltBytes = md5(salt.getBytes());
            md = MessageDigest.getInstance("MD5");
            md.update(data);
            md.update(saltBytes);
            return md.digest();

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }

        return null;
    }

    public String md5Hex(byte[] data) {

        byte[] arr = md5(data);

        if (arr != null) {
            return StringHelper.toHex(arr);
        }

        return null;
    }


    /**
     * Appends each signed byte in decimal with no separator, so the output is not hex and its
     * length varies. For example, bytes {-1, 16} give "-116", the same text as {-11, 6}.
     */
    public final String bytesToString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i]);

        }
        return sb.toString();
    }

}
