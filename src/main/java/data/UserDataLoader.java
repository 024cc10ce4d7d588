package data;

import app.core2.AppSession;

/**
 * Loads the signed-in user's lists (recent contacts, address book, friends) into the session when
 * the main screen opens.
 */
public abstract class UserDataLoader {
    public static int userId;

    public static void setUserId(int id) {
        userId = id;
    }

    public static void load() {
        // Nobody signed in: nothing to load.
        if (userId == 0) {
            return;
        }
        AppSession.getInstance().loadRecentContacts();
    }
}
