package guide;

import android.content.Context;

import app.db2.KexinUserDao;

/**
 * The data fields of a local account, as KexinUserDao keeps them. The pattern lock is field 5.
 */
public abstract class UserDataDao extends KexinUserDao {

    public static void clearUserData(int id, Context context) {
        clearKexinUserData(id, context);
    }

    public static String[] getUserDataFields(int id, Context context) {
        return getKexinUserDataFields(id, context);
    }

    public static void updateUserData1(int id, Context context, String value) {
        updateKexinUserData1(id, context, value);
    }

    public static void updateUserData2(int id, Context context, String value) {
        updateKexinUserData2(id, context, value);
    }

    public static void updateUserData5(int id, Context context, String value) {
        updateKexinUserData5(id, context, value);
    }

    /** Stores the pattern of the pattern lock, which ZaltaTorHelper reads back as field 5. */
    public static void updateZaltaTorValue(int id, Context context, String value) {
        updateKexinUserData5(id, context, value);
    }
}
