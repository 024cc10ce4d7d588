/*
 * Shows a notice screen with a back button and a login button. Back hides the soft keyboard and
 * closes the screen. Login opens FirstLoginActivity unless ClickGuard reports a too-fast repeat
 * click.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util.ClickGuard;
import app.util.SoftKeyboardUtil;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIds3;

public class NeverSetSafePasswordActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE and must be requested before setContentView.
        this.requestWindowFeature(1);
        setContentView(ResourceIdsGroupG.never_set_safe_password);
        findViewById(ResourceIds2.login_button).setOnClickListener(this);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.never_set_safe_password_title));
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
            // A rapid second tap is dropped so only one login screen opens.
            if (ClickGuard.isFastClick()) {
                return;
            }
            Intent intent = new Intent(NeverSetSafePasswordActivity.this, FirstLoginActivity.class);
            startActivity(intent);
        }
    }
}
