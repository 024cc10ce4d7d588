package util;

import android.content.Context;

import app.util.AppLauncher;

/**
 * Whether this install was activated, as AppLauncher keeps it.
 */
public abstract class AppSwitcher extends AppLauncher {

    public static boolean hasActivated(Context context) {
        return isActivated(context);
    }
}
