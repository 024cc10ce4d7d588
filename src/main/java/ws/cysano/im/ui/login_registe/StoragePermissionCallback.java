/*
 * Result callback for the setup screen's storage request: a grant does nothing, while a denial
 * shows the permission guide, whose confirm button requests the same permissions again.
 */
package ws.cysano.im.ui.login_registe;

import app.permission.PermissionManager;

public class StoragePermissionCallback implements PermissionManager.PermissionCallback {
    public final SetupPasswordActivity activity;
    public final String[] permissions;

    public StoragePermissionCallback(SetupPasswordActivity act, String[] permArray) {
        this.activity = act;
        this.permissions = permArray;
    }

    @Override
    public void onGranted(PermissionManager.PermissionResult result) {
    }

    @Override
    public void onDenied(PermissionManager.PermissionResult result, boolean shouldShow) {
        activity.showPermissionGuide(permissions, new PermissionRetryCallback(this));
    }
}
