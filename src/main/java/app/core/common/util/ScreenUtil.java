package app.core.common.util;

import android.content.Context;
import android.os.Build;

/**
 * What the device's screens allow.
 */
public abstract class ScreenUtil {

    /** Hiding the app's icon from the launcher: Android 10 and later always show it. */
    public static boolean isHidingDisabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
