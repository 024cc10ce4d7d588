package util;

import android.app.Activity;

import app.permission.PermissionCallback;
import app.util.DialogUtils;

/**
 * Asks for the contacts permission with the scene's message, as DialogUtils does.
 */
public abstract class PermissionChecker {

    public static void checkPermissionWithMessage(Activity activity, PermissionCallback callback, int scene) {
        DialogUtils.checkPermissionWithMessage(activity, callback, scene);
    }
}
