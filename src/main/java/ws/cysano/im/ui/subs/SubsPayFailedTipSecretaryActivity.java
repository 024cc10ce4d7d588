package ws.cysano.im.ui.subs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.R;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Opened from the secretary's note that a subscription payment failed: it explains that the
 * number's plan was not renewed and leads to the number list to pay again.
 */
public class SubsPayFailedTipSecretaryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subs_pay_failed_tip);
        setTitleText(getString(R.string.subs_pay_failed_title));
        findViewById(R.id.subs_pay_failed_manage_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.subs_pay_failed_manage_button) {
            startActivity(new Intent(this, PrivatePhoneNumberManagerActivity.class));
            finish();
        } else if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
