package ws.cysano.im.ui.purchase;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Tells where the security code (CVV) is printed on a card; opened from the card payment form.
 */
public class BrainTreeCVVExplanationActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.braintree_cvv_explanation);
        setTitleText(getString(R.string.cvv_explanation_title));
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
