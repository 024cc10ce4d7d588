package guide;

import app.db2.KexinUserDao;

/**
 * The local accounts and their keys, as KexinUserDao keeps them.
 */
public abstract class UserInfoStore extends KexinUserDao {
}
