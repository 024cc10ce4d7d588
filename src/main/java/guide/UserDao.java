package guide;

import android.content.Context;

import app.db2.KexinUserDao;

/**
 * The local accounts, as KexinUserDao keeps them.
 */
public abstract class UserDao extends KexinUserDao {

    public static int countUsers(Context context) {
        return countKexinUsers(context);
    }
}
