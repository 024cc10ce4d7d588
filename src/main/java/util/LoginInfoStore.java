package util;

import android.content.Context;

/**
 * Keeps the login info of the account last set up, in the app's settings.
 */
public abstract class LoginInfoStore {

    private static final String PREFS = "login_info";

    public static void save(Context context, String loginInfo) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("loginInfo", loginInfo).apply();
    }
}
