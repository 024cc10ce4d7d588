/*
 * Confirm handler for the permission guide: it has the setup activity request the same permissions
 * again, taken from the wrapped storage callback.
 */
package ws.cysano.im.ui.login_registe;

import app.util.PermissionDialog;

public class PermissionRetryCallback implements PermissionDialog.PermissionDialogCallback {
    public final StoragePermissionCallback permissionCallback;

    public PermissionRetryCallback(StoragePermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onConfirm() {
        permissionCallback.activity.requestPermissionsFromGuide(permissionCallback.permissions);
    }
}
