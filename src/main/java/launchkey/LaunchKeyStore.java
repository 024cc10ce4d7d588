package launchkey;

import android.content.Context;

import app.db2.AppPreferences;

import ws.cysano.im.ui.KexinApp;

/**
 * Whether the app was started with a launch key still to be used; setup clears it.
 */
public abstract class LaunchKeyStore {
    private static final String KEY = "launchKey";

    public static boolean hasLaunchKey() {
        return AppPreferences.getBoolean2(KEY, KexinApp.getInstance());
    }

    public static void clearLaunchKey(Context context) {
        AppPreferences.putBoolean2(KEY, false, context);
    }
}
