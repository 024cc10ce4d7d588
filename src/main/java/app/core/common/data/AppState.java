package app.core.common.data;

import android.content.Context;

import app.core2.AppSession;

/**
 * The sign-in state that the data migration screens reset, and the flags of a migration under way.
 */
public class AppState {

    private static AppState instance;

    /** The app is online with the server. */
    public static volatile boolean online;

    public boolean autoLogin;
    public boolean connected;
    public boolean loggedIn;
    public int loginState;
    public boolean verified;
    /** The data is being moved to the new app. */
    public boolean migrating;
    /** Keeps the app from signing in again until the migration ends. */
    public boolean migrationGuard;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public static AppState obtain(Context context) {
        AppSession.getOrCreateInstance(context);
        return getInstance();
    }

    /** The signed-in user, 0 when there is none. */
    public int getUserId() {
        return AppSession.getInstance().getCurrentUserId();
    }

    public void setActive(boolean active) {
        AppSession.getInstance().setActive(active);
    }
}
