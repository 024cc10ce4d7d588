/*
 * Decides whether to show a guide that prompts the user to link an email, and routes the user
 * onward from it. When the screen is created it wires the clicks and runs checkBindState, which
 * reads saved settings and session state and may show the days layout, forward to
 * NewConfirmEmailActivity, or close at once. The link button opens NewSetupEmailActivity under
 * request code 5 when a passcode is enabled, and an OK result from it is passed back to this
 * screen's caller. A non-exported close broadcast finishes the screen from elsewhere, and onStart
 * reopens setup when NewConfirmEmailActivity sends the user back here after a cancel.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.core2.AppSession;

import app.util.DialogUtils;
import app.util.StringHelper;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceLayouts;

public class GuidePageLinkEmailActivity extends BaseActivity implements View.OnClickListener {

    public TextView titleText;
    public RelativeLayout daysLayout;
    public RelativeLayout linkLayout;

    /**
     * Registered in onCreate and unregistered in onDestroy, so those two calls must stay paired.
     */
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("action_new_link_email_activity_close_btn".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.guidePageLinkEmail);
        findViewById(ResourceIds2.linkEmailButton).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.linkEmailGuidePageName));
        initViews();
        // Runs after initViews because it sets visibility on daysLayout and linkLayout, which are
        // still null before that.
        checkBindState();
        // Registration happens even when checkBindState has already called finish. onDestroy still
        // runs later and unregisters, and unregisterReceiver throws IllegalArgumentException for a
        // receiver that was never registered.
        registerCloseReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }

    private void checkBindState() {
        // Only the presence of the extra matters; its value is never read.
        if(getIntent().hasExtra("3DaysOr7Days")) {
            daysLayout.setVisibility(View.VISIBLE);
            linkLayout.setVisibility(View.GONE);
        } else {
            AppSession appSession = AppSession.getInstance();
            boolean passwordOnSettingSuperPassword = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, this);
            int resolveUserType = appSession.resolveUserType(appSession.getCurrentUser(), this);
            boolean isContainerOpened = AppSession.getInstance().isPasscodeEnabled();
            String emailAddress = SettingDao.getStringSetting(AppPreferences.linkEmailKey, this);
            String bindedEamilAddress = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);

            // Forwards to the confirm screen when a super-password setup is flagged as in
            // progress, a passcode is enabled, the user type is 0, no email is bound yet and a
            // link email is saved. A bound-email query is sent before leaving.
            if(passwordOnSettingSuperPassword
                    && isContainerOpened && resolveUserType == 0 && StringHelper.isEmpty(bindedEamilAddress)&& !StringHelper.isEmpty(emailAddress)) {// 原来有设置安全邮箱，但是还没绑定绑定
                Jucore.getInstance().getClientInstance().QueryBindedEmail(0, 0);
                Intent intent = new Intent(this, NewConfirmEmailActivity.class);
                startActivity(intent);
                finish();
            }


            // Cannot hold together with the branch above, which needs the bound address to be
            // empty. Once an address is bound, the guide closes immediately.
            if (isContainerOpened && resolveUserType == 0 && !StringHelper.isEmpty(bindedEamilAddress)) {// 原来有设置安全邮箱，已绑定安全邮箱
                finish();
            }
        }
    }

    private void initViews() {
        titleText = (TextView) findViewById(ResourceIds2.titleText);
        titleText.setText(ResourceIds3.linkEmailGuideTitle);
        // The layouts are looked up by the close and back button ids, and onClick finishes the
        // screen for both of those ids.
        daysLayout = (RelativeLayout) findViewById(ResourceIds2.closeButton);
        daysLayout.setOnClickListener(this);
        linkLayout = (RelativeLayout) findViewById(ResourceIds2.backButton);
        linkLayout.setOnClickListener(this);
    }

    private void registerCloseReceiver() {
        IntentFilter finishFilter = new IntentFilter("action_new_link_email_activity_close_btn");
        PhoneUtils.registerNotExportedReceiver(this, closeReceiver, finishFilter);
    }

    /**
     * Code 5 is used by both launches of NewSetupEmailActivity. An OK result closes the guide and
     * reports OK upward; any other result leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 5 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.linkEmailButton) {
            boolean isLoginSuccessful = AppSession.getInstance().isPasscodeEnabled();
            if (isLoginSuccessful) {// passcode 登录成功
                Intent intent = new Intent(GuidePageLinkEmailActivity.this, NewSetupEmailActivity.class);
                startActivityForResult(intent, 5);
            } else {
                // Without an enabled passcode, setup is not started and the user is asked to set a
                // password instead.
                DialogUtils.showSetPasswordDialog(this);
            }
        } else if (id == ResourceIds2.backButton || id == ResourceIds2.closeButton) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The extra is removed once used, so the setup page is launched only on the first start.
        if(getIntent().hasExtra("fromConfirm")) {
            getIntent().removeExtra("fromConfirm");
            Intent intent = new Intent(GuidePageLinkEmailActivity.this, NewSetupEmailActivity.class);
            // Passes on the same value that NewConfirmEmailActivity put on the intent that brought
            // the user back here.
            intent.putExtra("fromConfirm", "fromConfirmChangeBtn");
            startActivityForResult(intent, 5);
        }
    }
}
