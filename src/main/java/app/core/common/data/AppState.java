package app.core.common.data;

import android.app.Activity;

public class AppState {
    public boolean autoLogin;
    public boolean connected;
    public boolean loggedIn;
    public int loginState;
    public static boolean online;
    public boolean verified;
    public static Object /*CHAIN?migrating,migrationGuard*/ getInstance() { return null; }
    public int getUserId() { return 0; }
    public static AppState obtain(Activity arg) { return null; }
    public void setActive(boolean arg) { }
}
