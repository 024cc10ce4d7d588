package app.db2;

import android.content.Context;
import android.util.Base64;

import app.core2.AppSession;
import app.crypto2.LocalKeyChain;

/**
 * The signed-in user's keys: the local AES key of the key chain, and the main key kept encrypted
 * (Base64) in the user's row, which KexinUserDao stores.
 */
public abstract class UserInfoStore {

    public static byte[] getLocalKey(Context context) {
        return new LocalKeyChain().getAes128KeyById(AppSession.getInstance().getCurrentUserId());
    }

    public static void putEncryptedKey(Context context, byte[] encryptedKey) {
        KexinUserDao.updateEncryptMainKey(AppSession.getInstance().getCurrentUser().recordId, context,
                Base64.encodeToString(encryptedKey, Base64.NO_WRAP));
    }

    public static String getMainEncryptKeyRow(Context context) {
        return KexinUserDao.getMainEncryptKeyRow(context);
    }
}
