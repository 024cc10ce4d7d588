/*
 * Asks the user to choose between taking the current location and searching for an address for the
 * super-password geo-fence, in either setup or reset mode. In reset mode, the "from" extra also
 * brings a GPS hint, which is shown, and a question index, and both are passed forward. Each
 * button goes through a notification check, then the location permission and then a GPS check
 * before the next screen opens for a result. The "from" value picks the target screen and the
 * request code, and an OK result finishes this screen.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import app.dialog2.MessageDialog;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * Marked deprecated.
 */
@Deprecated
public class SuperPasswordSetupGeoFenceChooseActivity extends BaseActivity implements
        OnClickListener {

    /**
     * Null, empty or "modifypwd" means setup and "resetpwd" means reset. Any other value passes
     * the checks but opens nothing.
     */
    public String from;

    public String gpsHint;

    public int questionIndex;

    public TextView titleText;

    public TextView bodyText;

    public TextView hintText;

    /**
     * The request code follows the mode, not the button: setup uses requestGeoFence and reset uses
     * requestVerify, whichever screen is opened.
     */
    public final int requestGeoFence = 2;

    public final int requestVerify = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class reports the app as not initialised, no layout or listeners are set
        // up.
        if (!super.isAppInitialized()) {
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.superPasswordSetupGeoFenceChoose);
        findViewById(ResourceIds2.searchButton).setOnClickListener(this);
        findViewById(ResourceIds2.locationButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);

        findViews();
        readIntentExtras();
    }

    /**
     * Only "resetpwd" reads the hint and index. In any other mode gpsHint stays null and
     * questionIndex stays 0.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        from = intent.getStringExtra("from");

        if ("resetpwd".equals(from)) {
            titleText.setText(ResourceIds3.resetPasswordTitle);
            gpsHint = intent.getStringExtra("gpshint");
            questionIndex = intent.getIntExtra("questionIndex", 0);

            bodyText.setText(ResourceIds3.resetBody);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(gpsHint);
        }
    }

    private void findViews() {
        titleText = (TextView) findViewById(ResourceIds2.titleText);
        titleText.setText(ResourceIds3.geoFenceTitle);

        bodyText = (TextView) findViewById(ResourceIds2.bodyText);
        hintText = (TextView) findViewById(ResourceIds2.hintText);

    }

    /**
     * If requestPermissions returns false, the call ends and onGranted calls the method again.
     * With GPS off, a message dialog is shown and nothing opens.
     */
    public final void proceedToLocation() {
        String[] locationPerms = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
        if (!PermissionManager.getInstance().requestPermissions(
                "SuperPasswordSetupGeoFenceClick", "location", true, locationPerms,
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        SuperPasswordSetupGeoFenceChooseActivity.this.proceedToLocation();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean isNeverAsk) {
                    }
                }, this)) {
            return;
        }

        if (!FileUtils.isGpsEnabled(this)) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(ResourceIds3.dialogTitle);
            messageDialog.showMessage(ResourceIds3.dialogMessage);
            messageDialog.setExtraButton(ResourceIds3.dialogOk, null);
            messageDialog.show();
            return;
        }

        // Setup opens the location screen and marks the intent "modifypwd" only when it came in
        // that way. Reset forwards the hint and the question index.
        if ("modifypwd".equals(from) || StringHelper.isEmpty(from)) {
            Intent intent = new Intent(SuperPasswordSetupGeoFenceChooseActivity.this,
                    SuperPasswordSecurityLocationActivity.class);
            if ("modifypwd".equals(from)) {
                intent.putExtra("from", "modifypwd");
            }
            startActivityForResult(intent, requestGeoFence);

        } else if ("resetpwd".equals(from)) {
            Intent intent = new Intent(SuperPasswordSetupGeoFenceChooseActivity.this,
                    ReSetSuperPasswordVeryifyLocationActivity.class);
            intent.putExtra("from", "resetpwd");
            intent.putExtra("gpshint", gpsHint);
            intent.putExtra("questionIndex", questionIndex);
            startActivityForResult(intent, requestVerify);
        }
    }

    /**
     * Same permission and GPS gates as proceedToLocation. The target is always
     * SuperPasswordSearchActivity, and only the extras depend on the mode.
     */
    public final void proceedToSearch() {
        String[] locationPerms = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
        if (!PermissionManager.getInstance().requestPermissions(
                "SuperPasswordSetupGeoFenceSearch", "location", true, locationPerms,
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        SuperPasswordSetupGeoFenceChooseActivity.this.proceedToSearch();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean isNeverAsk) {
                    }
                }, this)) {
            return;
        }

        if (!FileUtils.isGpsEnabled(this)) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(ResourceIds3.dialogTitle);
            messageDialog.showMessage(ResourceIds3.dialogMessage);
            messageDialog.setExtraButton(ResourceIds3.dialogOk, null);
            messageDialog.show();
            return;
        }

        Intent intent = new Intent(SuperPasswordSetupGeoFenceChooseActivity.this,
                SuperPasswordSearchActivity.class);
        if ("modifypwd".equals(from) || StringHelper.isEmpty(from)) {
            if ("modifypwd".equals(from)) {
                intent.putExtra("from", "modifypwd");
            }
            startActivityForResult(intent, requestGeoFence);

        } else if ("resetpwd".equals(from)) {
            intent.putExtra("from", "resetpwd");
            intent.putExtra("gpshint", gpsHint);
            intent.putExtra("questionIndex", questionIndex);
            startActivityForResult(intent, requestVerify);
        }
    }

    /**
     * A setup result passes its data back, while a reset result sends only RESULT_OK, without
     * data. Any other result keeps this screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == requestGeoFence) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (requestCode == requestVerify) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == ResourceIds2.backButton) {
            SoftKeyboardUtil.hideKeyboard(this);
            finish();

        } else if (id == ResourceIds2.locationButton) {
            // Code 1 is passed to the notification check. The location step runs only from
            // onGranted, and a denial leaves the screen unchanged.
            DialogUtils.checkNotificationPermission(this, new PermissionCallback() {
                @Override
                public void onGranted() {
                    SuperPasswordSetupGeoFenceChooseActivity.this.proceedToLocation();
                }

                @Override
                public void onDenied() {

                }
            },1);

        } else if (id == ResourceIds2.searchButton) {
            DialogUtils.checkNotificationPermission(this, new PermissionCallback() {
                @Override
                public void onGranted() {
                    SuperPasswordSetupGeoFenceChooseActivity.this.proceedToSearch();
                }

                @Override
                public void onDenied() {

                }
            },1);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

}
