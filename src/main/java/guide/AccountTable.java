package guide;

import android.content.Context;

import app.db2.KexinUserDao;
import app.profile.MediaRecord;

/**
 * The local accounts, as KexinUserDao keeps them.
 */
public abstract class AccountTable extends KexinUserDao {

    public static MediaRecord getAccount(Context context, int id) {
        return findKexinUserById(id, context);
    }

    public static int getAccountCount(Context context) {
        return countKexinUsers(context);
    }
}
