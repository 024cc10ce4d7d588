package data;

import android.content.Context;

import app.circle.FriendList;
import app.core2.AppSession;
import app.db2.FriendDao;

/**
 * Fills the session's friend list of the signed-in account from the database when the main
 * screen opens. setUserId names the account (authorityId of the friend rows); load reads them
 * on a background thread. Before setUserId, load takes the session's current user.
 */
public class UserDataLoader {

    public static int userId = -1;

    public static void setUserId(int id) {
        userId = id;
    }

    public static void load() {
        final AppSession session = AppSession.getInstance();
        final Context context = session.getContext();
        if (context == null) {
            return;
        }
        final int authorityId = userId >= 0 ? userId : session.getCurrentUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                FriendList friends = session.getOwnedFriends();
                synchronized (friends) {
                    FriendDao.forEachConfirmedFriendByAuthority(friends, context, authorityId);
                }
            }
        }, "UserDataLoader").start();
    }
}
