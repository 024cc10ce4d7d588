package util;

import android.app.Activity;

public class PermissionChecker {
    public static void checkPermissionWithMessage(Activity arg0, Object arg1, int arg2) { }
}
