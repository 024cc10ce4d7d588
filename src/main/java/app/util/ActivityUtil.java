package app.util;

import android.app.Activity;

import app.core2.ActivityStack;

/**
 * Closes the screens above the main screen before going back to it.
 */
public abstract class ActivityUtil {

    public static void clearActivities(Activity activity) {
        ActivityStack.getInstance().clearToMain();
    }
}
