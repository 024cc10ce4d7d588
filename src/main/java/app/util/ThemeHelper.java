package app.util;

import android.app.Activity;

public class ThemeHelper {
    public static void applyTheme(Activity arg) { }
    public static void applyTheme(Activity arg0, boolean arg1) { }
    public static Object getStatusBarHeight(Activity arg) { return null; }
    public static int getSystemBarHeight(Activity arg) { return 0; }
}
