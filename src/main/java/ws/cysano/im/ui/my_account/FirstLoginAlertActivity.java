/*
 * Shows an alert screen with a back button and a login button. Back hides the soft keyboard and
 * closes the screen. Login opens FirstLoginActivity and records an analytics event, unless
 * ClickGuard reports a too-fast repeat click, in which case nothing happens.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util.ClickGuard;
import app.util.SoftKeyboardUtil;

import ws.cysano.im.ui.view.BaseActivity;

import app.analytics.Analytics2;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIds3;

public class FirstLoginAlertActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE; window features must be requested before
        // setContentView, which is why this comes first.
        this.requestWindowFeature(1);
        setContentView(ResourceIdsGroupG.first_login_alert);
        findViewById(ResourceIds2.login_button).setOnClickListener(this);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.first_login_alert_title));
        initListeners();
        initViews();
    }

    private void initListeners() {
    }

    private void initViews() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.back_button) {
            SoftKeyboardUtil.hideKeyboard(this);
            finish();
        } else if (id == ResourceIds2.login_button) {
            // A rapid second tap returns here, so it neither opens a second login screen nor logs
            // the event twice.
            if (ClickGuard.isFastClick()) {
                return;
            }
            Intent intent = new Intent(FirstLoginAlertActivity.this, FirstLoginActivity.class);
            startActivity(intent);
            // The event is sent after the login screen starts, with no label and a value of 0.
            Analytics2.trackEvent(this, "bind email", "welcome页面点击登录进入恢复页面", null,0L);
        }
    }
}
