package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.premium.FeatureGate;

import ws.cysano.im.R;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The premium features screen. Without premium it offers the purchase, which goes through the card
 * payment screen under this screen's name; with premium the buy button is hidden.
 */
public class AdvancedVersionActivity extends BaseActivity implements View.OnClickListener {
    public static final String ACTIVITY_NAME = "AdvancedVersionActivity";
    public static final String PLAN_ID = "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1";
    public static final int REQUEST_PURCHASE = 101;

    public View buyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advanced_version);
        setTitleText(getString(R.string.advanced_version_title));
        buyButton = findViewById(R.id.advanced_version_buy_button);
        buyButton.setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        buyButton.setVisibility(FeatureGate.hasPremiumFeatures() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.advanced_version_buy_button) {
            Intent intent = new Intent(this, BrainTreePurchaseActivity.class);
            intent.putExtra("planId", PLAN_ID);
            intent.putExtra("price", getString(R.string.advan_ver_new_part1_price));
            intent.putExtra("from", ACTIVITY_NAME);
            startActivityForResult(intent, REQUEST_PURCHASE);
        } else if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
