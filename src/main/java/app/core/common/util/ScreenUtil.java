package app.core.common.util;

import android.app.Activity;

public class ScreenUtil {
    public static boolean isHidingDisabled(Activity arg) { return false; }
}
