/*
 * Explains why the app wants to read contacts and then gets that permission. The grant button
 * first shows a message through DialogUtils.checkPermissionWithMessage. Only when that reports
 * granted does checkContactPermission ask the system for READ_CONTACTS through the inherited
 * requestPermissions. Once the permission is held, the same method opens ImportContactsActivity
 * and closes this screen. The back button just closes it.
 */
package ws.cysano.im.ui.permission;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import app.permission.PermissionCallback;
import app.permission.PermissionManager;

import app.util.DialogUtils;

import ws.cysano.im.ui.contacts.ImportContactsActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

/**
 *  CONTACT permission.
 */
public class PermissionContactInfoActivity extends BaseActivity implements OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.permissionContactInfo);
        findViewById(ViewIds.grantPermissionButton).setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        setTitleText(getString(StringIds.contactPermissionTitle));
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        if (viewId == ViewIds.grantPermissionButton) {
            // The system request is reached only through this callback. If the message step is
            // denied, nothing happens and the screen stays open.
            DialogUtils.checkPermissionWithMessage(
                    PermissionContactInfoActivity.this,
                    new PermissionCallback() {

                        @Override
                        public void onGranted() {
                            checkContactPermission();
                        }

                        @Override
                        public void onDenied() {
                        }}, 2);
        } else if (viewId == ViewIds.backButton) {
            finish();
        }
    }

    /**
     * A grant calls this method again, so a fresh grant ends on the same else branch as a
     * permission that was already held. A denial does nothing, which leaves the user here.
     */
    public final void checkContactPermission() {
        if (PermissionManager.isPermissionMissing(this,
                Manifest.permission.READ_CONTACTS)) {
            requestPermissions(
                    "PermissionContactInfoActivity", 
                    "contact", 
                    true,
                    new String[] {Manifest.permission.READ_CONTACTS},
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted(PermissionManager.PermissionResult result) {
                            checkContactPermission();
                        }

                        @Override
                        public void onDenied(PermissionManager.PermissionResult result, boolean alwaysDenied) {
                        }
            });
        } else {
            Intent intent = new Intent(this, ImportContactsActivity.class);
            startActivity(intent);
            // Finishing here means leaving the import screen does not come back to this
            // explanation.
            finish();
        }
    }

}
