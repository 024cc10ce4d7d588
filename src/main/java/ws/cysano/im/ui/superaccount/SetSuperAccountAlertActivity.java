/*
 * Shows a reminder asking the user to set up a super account or a super password, and counts each
 * display in stored settings. The count decides the confirm button's wording, and whether a super
 * password process is active picks the title and message. From here the user can go to the account
 * screen, or confirm skipping through a dialog that leads to the main screen; both paths close
 * this activity.
 */
package ws.cysano.im.ui.superaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.core2.AppSession;

import app.resources.ResourceIds2;
import resources.LayoutIds;
import resources.StringRes;

import app.superpassword.SuperPasswordUtils;

import app.dialog2.MessageDialog;

import app.util.ClickGuard;
import app.util.SoftKeyboardUtil;

import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SetSuperAccountAlertActivity extends BaseActivity implements
        View.OnClickListener {
    public static String fromTag = "SetSuperAccountAlertActivity";
    public Button confirmButton;
    public TextView titleView, messageView;
    /**
     * Persisted display count, loaded and incremented in refreshAlertText.
     */
    public int openCount = 0;

    private void refreshAlertText() {
        openCount = SettingDao.getIntSetting(
                AppPreferences.setSuperAccountAlertCountKey, this);
        // Each creation adds one to the count and stores it back before the comparison.
        openCount++;
        SettingDao.saveIntSetting(AppPreferences.setSuperAccountAlertCountKey,
                openCount, this);
        int totalCount = SettingDao.getIntSetting(
                AppPreferences.totalSetSuperPasswordAlertCountKey, this);
        // Only exact equality changes the button text. With a stored count of 2 and a total of 3,
        // openCount becomes 3 and the last-time label is shown; on the next display the count is 4
        // and the layout's label stays.
        if (openCount == totalCount) {
            confirmButton.setText(getString(StringRes.superAccountAlertLastButton));
        }
        // The super password texts take precedence while that process is active; otherwise the
        // super account texts are used.
        if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
            titleView.setText(getResources().getText(StringRes.superPasswordAlertTitle));
            messageView.setText(getString(StringRes.superPasswordAlertMessage));
        } else {
            titleView.setText(getResources().getText(StringRes.superAccountAlertTitle));
            messageView.setText(getString(StringRes.superAccountAlertMessage));
        }
    }

    private void initViews() {
        confirmButton = (Button) findViewById(ResourceIds2.alertConfirmButton);
        confirmButton.setOnClickListener(this);
        titleView = (TextView) findViewById(ResourceIds2.alertTitleText);
        messageView = (TextView) findViewById(ResourceIds2.alertMessageText);

        // The back button is hidden, though onClick still handles its id.
        findViewById(ResourceIds2.titleBackButton)
                .setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // A successful return from request code 1 closes this screen.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any layout is set when the app is not initialized, so no views exist and
        // initViews and refreshAlertText must not run.
        if (!super.isAppInitialized()) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.setSuperAccountAlert);
        findViewById(ResourceIds2.titleBackButton).setOnClickListener(this);
        findViewById(ResourceIds2.setSuperAccountButton).setOnClickListener(this);
        initViews();
        // refreshAlertText writes into the views found by initViews, so it has to come second.
        refreshAlertText();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceIds2.titleBackButton) {
            SoftKeyboardUtil.hideKeyboard(this);
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (id == ResourceIds2.setSuperAccountButton) {
            // Taps that ClickGuard reports as too fast are ignored.
            if (!ClickGuard.isFastClick()) {
                Intent intent = new Intent(this, MyAccountActivity.class);
                intent.putExtra("from", fromTag);
                // Sets the session's isUpdated flag before opening the account screen with request
                // code 1, which onActivityResult matches.
                AppSession.getInstance().isUpdated = true;
                startActivityForResult(intent, 1);
                finish();
            }
        } else if (id == ResourceIds2.alertConfirmButton) {
            if (!ClickGuard.isFastClick()) {
                // The skip path asks again in a dialog, and its no button opens the main screen
                // and closes this one.
                MessageDialog alertDialog = new MessageDialog(this);
                alertDialog.setTitle(StringRes.skipAlertTitle);
                alertDialog.showMessageText(getString(StringRes.skipAlertMessage));
                alertDialog.setExtraButton(StringRes.no,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        SetSuperAccountAlertActivity.this,
                                        MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                alertDialog.show();
            }
        }
    }

}
