/*
 * Shows the safe-box settings menu, whose three rows each lead to another screen. onCreate
 * inflates the layout, wires the shared title-bar back button and calls initViews to register this
 * activity as the click listener for the rows. onClick picks the action from the view id: the
 * password and appearance rows always open their screens, while the security row opens
 * SecuritySettingsActivity only when AppSession reports a passcode and otherwise shows the
 * set-password dialog.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import app.core2.AppSession;

import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

import app.util.DialogUtils;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * user can set some secret things for safeBox
 */
public class SafeBoxSettingActivity extends BaseActivity implements
        View.OnClickListener {

    public RelativeLayout securityLayout;
    public RelativeLayout appearanceLayout;
    public RelativeLayout setPasswordLayout;

    /**
     * All three rows share this activity as their listener, so onClick separates them by view id;
     * this must run after setContentView.
     */
    private void initViews() {
        setPasswordLayout = findViewById(ResourceIds2.safebox_password_layout);
        securityLayout = findViewById(ResourceIds2.safebox_security_layout);
        appearanceLayout = findViewById(ResourceIds2.safebox_appearance_layout);
        setPasswordLayout.setOnClickListener(this);
        securityLayout.setOnClickListener(this);
        appearanceLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.common_title_back_btn) {
            finish();

        } else if (id == ResourceIds2.safebox_password_layout) {
            Intent intent = new Intent();
            intent.setClass(this, SetPasswordsActivity.class);
            startActivity(intent);

        } else if (id == ResourceIds2.safebox_security_layout) {
            // The security screen needs an existing passcode, so without one the user is sent to
            // the set-password dialog instead.
            if (AppSession.getInstance().isPasscodeEnabled()) {
                Intent intent2 = new Intent();
                intent2.setClass(this, SecuritySettingsActivity.class);
                startActivity(intent2);
            } else {
                DialogUtils.showSetPasswordDialog(this);
            }
        } else if (id == ResourceIds2.safebox_appearance_layout) {
            Intent intent = new Intent();
            intent.setClass(this, AppearanceActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports the app is not initialized, onCreate stops right after the
        // super call, so no layout, title or listeners are set up.
        if (!super.isAppInitialized()) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.safebox_setting);
        // The back button belongs to the shared title layout rather than this screen's rows, so it
        // is wired here instead of in initViews.
        findViewById(ResourceIds2.common_title_back_btn).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.safebox_setting_title));

        initViews();
    }
}
