/*
 * Shows a purchase-again alert whose price comes from the launching intent, and reports the user's
 * choice back to the caller as an activity result. Purchase finishes with RESULT_OK and close
 * finishes with RESULT_CANCELED. Each first logs an analytics event whose name depends on the
 * isPretty extra. The back key is swallowed, so the two buttons are the ways out shown here.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.PurchaseNumberHelper;

import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

import app.util.PhoneUtils;

import ws.cysano.im.ui.view.BaseActivity;

public class PrivateFreeTrailAlertAgainActivity extends BaseActivity implements View.OnClickListener {
    public Button actionButton;
    public TextView priceText;
    /**
     * Copied from the "isPretty" extra in bindData; onClick uses it to choose between the
     * "v_"-prefixed and the plain event names.
     */
    public boolean isPretty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.free_trail_alert_again);
        findViewById(ViewIds.alert_close_button).setOnClickListener(this);
        // findViews has to run before bindData, because bindData writes into actionButton and
        // priceText.
        findViews();
        bindData();
    }

    private void bindData() {
        // The "googlePrice" extra is inserted into the alert_price_format string; if the extra is
        // absent, null is passed as the format argument.
        String freeTrailPrice = getIntent().getStringExtra("googlePrice");
        String price = getString(Strings.alert_purchase_label);
        actionButton.setText(price);
        isPretty = getIntent().getBooleanExtra("isPretty", false);
        String rePurchasePrice = getString(Strings.alert_price_format, freeTrailPrice);
        priceText.setVisibility(View.VISIBLE);
        priceText.setText(rePurchasePrice);
    }

    private void findViews() {
        priceText = findViewById(ViewIds.alert_price_text);
        actionButton = (Button) findViewById(ViewIds.alert_purchase_button);
        actionButton.setOnClickListener(this);
        initBanner();
    }

    private void initBanner() {
        LinearLayout banner = findViewById(ViewIds.alert_banner_layout);
        banner.setVisibility(View.VISIBLE);
        TextView bannerText = banner.findViewById(ViewIds.alert_banner_text);
        PhoneUtils.setTermsText(bannerText, this);
    }

    /**
     * The caller gets the same intent target here as on close, so only the result code tells
     * purchase and close apart.
     */
    private void returnResult(){
        Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.alert_purchase_button) {
            if (isPretty) {
                PurchaseNumberHelper.recordPurchaseNumber("v_package_risk_view_purchase_ck");
            } else {
                PurchaseNumberHelper.recordPurchaseNumber("package_risk_view_purchase_click");
            }
            returnResult();
        } else if (id == ViewIds.alert_close_button) {
            if (isPretty) {
                PurchaseNumberHelper.recordPurchaseNumber("v_package_risk_view_close_click");
            } else {
                PurchaseNumberHelper.recordPurchaseNumber("package_risk_view_close_click");
            }
            Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does not close this alert
        if (4 == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
