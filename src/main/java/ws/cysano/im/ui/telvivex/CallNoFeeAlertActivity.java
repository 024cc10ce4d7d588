package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Warns that the minutes of a private number's plan are nearly used up ("isYearPlan" picks the
 * text). It can lead to the number list, where the plan is renewed or topped up.
 */
public class CallNoFeeAlertActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call_no_fee_alert);
        boolean yearPlan = getIntent().getBooleanExtra("isYearPlan", false);
        ((TextView) findViewById(R.id.call_no_fee_message_text)).setText(
                yearPlan ? R.string.call_no_fee_year_plan_message : R.string.call_no_fee_message);
        findViewById(R.id.call_no_fee_buy_button).setOnClickListener(this);
        findViewById(R.id.call_no_fee_close_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.call_no_fee_buy_button) {
            startActivity(new Intent(this, PrivatePhoneNumberManagerActivity.class));
            finish();
        } else if (v.getId() == R.id.call_no_fee_close_button) {
            finish();
        }
    }
}
