/*
 * Matches a plain password against stored credential hashes by trying three encodings in a fixed
 * order: a SHA-1 digest written as concatenated decimal byte values, the composite hash from
 * saltedHash, and an MD5 hex string. verifyHash compares each candidate with a given string.
 * resolveToken and resolveEntry look each candidate up through KexinUserDao with the session
 * context and stop at the first hit. Order matters because the first matching encoding wins, and
 * later candidates are never computed.
 */
package app.crypto2;

import android.content.Context;

import app.core2.AppSession;
import app.db2.KexinUserDao;
import app.profile.MediaRecord;
import app.util.StringHelper;

import java.io.UnsupportedEncodingException;

public class HashChecker {

    /**
     * Returns the first candidate equal to passwordTocheck, or null when none matches or the
     * password is null. Each candidate is built only after the previous one failed, so a SHA-1
     * match never reaches the PBKDF2 step.
     */
    public String verifyHash(String password, String passwordTocheck) {
        if (password == null) {
            return null;
        }

        String result = new Sha1Hasher().sha1ToString(password.getBytes());

        if (passwordTocheck.equals(result)) {
            return result;
        }

        result = saltedHash(password);
        if (passwordTocheck.equals(result)) {
            return result;
        }

        byte[] data = new Md5Hasher().md5(password.getBytes());
        if (data == null) {
            return null;
        }

        // len = 32
        result = StringHelper.toHex(data);
        if (passwordTocheck.equals(result)) {
            return result;
        }

        return null;

    }

    /**
     * kexin user password encryption type:
     * for compatibility issue, kexin user password is encrypted in three algorithms
     * 1. sha1(password)
     * 2. salted sha1 hash
     * 3. md5(password)
     */
    public String resolveToken(String password) {
        if (password == null) {
            return null;
        }

        Context context = AppSession.getInstance().getContext();

        // first try sha1 hashed password
        String result = new Sha1Hasher().sha1ToString(password.getBytes());
        MediaRecord user = KexinUserDao.findKexinUserByPassword(result, context);
        if (user != null) {
            return result;
        }

        // then try PBKDF2 hash
        result = saltedHash(password);
        user = KexinUserDao.findKexinUserByPassword(result, context);
        if (user != null) {
            return result;
        }

        // finaly try md5
        byte[] data = new Md5Hasher().md5(password.getBytes());
        if (data == null) {
            return null;
        }
        result = StringHelper.toHex(data);
        user = KexinUserDao.findKexinUserByPassword(result, context);
        if (user != null) {
            return result;
        }

        return null;

    }

    /**
     * Runs the same three lookups as resolveToken but returns the stored record instead of the
     * hash string that found it.
     */
    public MediaRecord resolveEntry(String password) {
        if (password == null) {
            return null;
        }

        Context context = AppSession.getInstance().getContext();

        // first try sha1 hashed password
        String result = new Sha1Hasher().sha1ToString(password.getBytes());
        MediaRecord user = KexinUserDao.findKexinUserByPassword(result, context);
        if (user != null) {
            return user;
        }

        // then try PBKDF2 hash
        result = saltedHash(password);
        user = KexinUserDao.findKexinUserByPassword(result, context);
        if (user != null) {
            return user;
        }

        // finaly try md5
        byte[] data = new Md5Hasher().md5(password.getBytes());
        if (data == null) {
            return null;
        }
        result = StringHelper.toHex(data);
        user = KexinUserDao.findKexinUserByPassword(result, context);
        if (user != null) {
            return user;
        }

        return null;

    }

    /**
     * Builds the composite hash in three steps. A PBKDF2 hex value from LocalKeyChain (fixed salt,
     * 1001 iterations, length argument 128) is appended to the password and MD5-hexed. The SHA-1
     * hex of the bare password is prepended to that result, and the concatenation is SHA-1-hexed
     * again. Returns null only if UTF-8 is unsupported.
     */
    public String saltedHash(String password) {

        try {
            String salt = new LocalKeyChain().pbkdf2Hex(password, "PRIVATE_ENCRYPTION_SALT_PLACEHOLDER".getBytes("UTF-8"), 1001, 128);
            String ph = new Sha1Hasher().sha1Hex(password.getBytes());

            String saltedPassword = password + salt;
            String sph = new Md5Hasher().md5Hex(saltedPassword.getBytes());
            return new Sha1Hasher().sha1Hex((ph + sph).getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

}
