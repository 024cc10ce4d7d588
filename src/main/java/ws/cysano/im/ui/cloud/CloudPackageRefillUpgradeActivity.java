/*
 * Shows the user's current cloud-vault plan with the days left before it ends, and offers upgrade
 * and subscribe actions. The product id comes from the intent, and an absent or empty id closes
 * the screen at once. Both actions open another screen with request code 101, and an OK result
 * from either is passed back unchanged to this screen's caller. A package-details broadcast with
 * errCode 0 re-renders the plan from the product id stored in CloudVaultSettings, which may differ
 * from the intent's.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.backup3.CloudVaultSettings;

import ws.cysano.im.ui.view.BaseActivity;

public class CloudPackageRefillUpgradeActivity extends BaseActivity implements View.OnClickListener {
    public String productId = "";
    public TextView titleView;
    public ImageView iconView;
    public TextView daysLeftView;
    public TextView nameView;
    public TextView featuresView;
    public Button upgradeButton;
    public Button subscribeButton;
    /**
     * Shared by the upgrade and subscribe launches, so onActivityResult cannot tell which of them
     * returned.
     */
    public final int refillRequestCode = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::onBackClicked);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activity_cloud_package_refill_upgrade);
        setTitleText(getString(ResourceIds3.cloud_title));
        bindViews();

        readIntentAndSetup();
        // Registered even when readIntentAndSetup has already finished the activity.
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps such an exception from escaping onDestroy.
        try {
            unregisterReceiver(refillReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case refillRequestCode: // 支付提供的数据
                if (resultCode == RESULT_OK) {
                    // 数据原封不动返回给前一个界面
                    Intent resultIntent = new Intent();
                    // The extras of the returned intent are copied into a new one, and this screen
                    // finishes so that its caller receives them directly.
                    resultIntent.putExtras(data);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.back_button) {
            onBackClicked();
            return;
        }
        if (id == ResourceIds2.upgrade_button) {
            // The current id is passed as both the old and the target id.
            Intent intent = new Intent(this, CloudPackageRefillUpgradeNewActivity.class);
            intent.putExtra("productId", productId);
            intent.putExtra("cloud_upgrade_productId", productId);
            startActivityForResult(intent, refillRequestCode);
            return;
        }
        if (id == ResourceIds2.subscribe_button) {
            // 跳到cloudPlanSubscribeActivity界面
            Intent intent = new Intent(this, CloudPlanSubscribeActivity.class);
            intent.putExtra("productId", productId);
            startActivityForResult(intent, refillRequestCode);
        }
    }

    private void onBackClicked() {
        finish();
    }

    private void readIntentAndSetup() {
        // A missing extra and an empty one both close the screen; in the first case productId
        // keeps "".
        if (getIntent().getStringExtra("productId") == null) {
            finish();
            return;
        } else {
            productId = getIntent().getStringExtra("productId"); // 旧的产品Id
        }
        if (StringHelper.isEmpty(productId)) {
            finish();
            return;
        }

        showPlanForProduct(productId);

        showRefillButtonState(productId);
    }

    private void showRefillButtonState(String productId) {
        // An exact comparison, unlike the suffix checks in showPlanForProduct, so only the bare
        // super-vault id disables subscribing; nothing in this class enables the button again.
        if(productId.equals("CM_AND_IAP_SUPER_VAULT")) {
            subscribeButton.setBackgroundResource(ResourceIds.button_disabled_bg);
            subscribeButton.setClickable(false);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        PhoneUtils.registerNotExportedReceiver(this, refillReceiver, filter);
    }

    public BroadcastReceiver refillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int errCode;
            if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // The stored id is used here; the productId field from the intent is left
                    // unchanged.
                    String currentProductId = CloudVaultSettings.getProductId(CloudPackageRefillUpgradeActivity.this);

                    showPlanForProduct(currentProductId);
                    showRefillButtonState(currentProductId);
                }
            }
        }
    };


    private void bindViews() {
        titleView = (TextView) findViewById(ResourceIds2.plan_title);
        daysLeftView = (TextView) findViewById(ResourceIds2.plan_description);
        nameView = (TextView) findViewById(ResourceIds2.plan_name);
        featuresView = (TextView) findViewById(ResourceIds2.plan_features);
        iconView = (ImageView) findViewById(ResourceIds2.plan_icon);
        upgradeButton = (Button) findViewById(ResourceIds2.upgrade_button);
        subscribeButton = (Button) findViewById(ResourceIds2.subscribe_button);
    }

    public final void showPlanForProduct(String productId) {
        // An id that matches none of the four suffixes leaves the views as they were.
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            showBasicPlan();
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            showStandardPlan();
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            showPremiumPlan();
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            showSuperPlan();
        }
    }

    public final void showBasicPlan() {
        // Only element 0, the name, is used here; this screen keeps no price.
        String[] basicPlanArray = getResources().getString(ResourceIds3.basic_plan_info).split(",");
        iconView.setImageResource(ResourceIds.basic_plan_icon);
        titleView.setText(ResourceIds3.basic_plan_title);

        // getEndTime is compared with the current time in seconds, whole days are taken by
        // truncating division, and 1 is added. An end 36 hours ahead gives 129600/86400 = 1, shown
        // as 2. One 10 hours past gives -36000/86400 = 0, shown as 1. One two days past gives -2 +
        // 1 = -1, which is clamped to 0.
        long days = (CloudVaultSettings.getEndTime(this) - System.currentTimeMillis() / 1000) / 60 / 60 / 24 + 1;
        if (days < 0) {
            days = 0;
        }
        String planPrice = getString(ResourceIds3.basic_plan_description) + "\n" + getString(ResourceIds3.days_left) + ": " + days + getString(ResourceIds3.days_unit);
        daysLeftView.setText(planPrice);

        String planName = basicPlanArray[0];
        nameView.setText(planName);

        String planFeature = getString(ResourceIds3.plan_feature_1);
        featuresView.setText(planFeature);

        String buttonText =  getString(ResourceIds3.plan_button_text);
    }

    public final void showPremiumPlan() {
        String[] standardPlanArray = getResources().getString(ResourceIds3.premium_plan_info).split(",");
        iconView.setImageResource(ResourceIds.premium_plan_icon);
        titleView.setText(ResourceIds3.premium_plan_title);

        // Same days-left arithmetic and clamping as showBasicPlan.
        long days = (CloudVaultSettings.getEndTime(this) - System.currentTimeMillis() / 1000) / 60 / 60 / 24 + 1;
        if (days < 0) {
            days = 0;
        }
        String planPrice = getString(ResourceIds3.standard_plan_description) + "\n" + getString(ResourceIds3.days_left) + ": " + days + getString(ResourceIds3.days_unit);
        daysLeftView.setText(planPrice);

        String planName = standardPlanArray[0];
        nameView.setText(planName);

        String planFeature = getString(ResourceIds3.plan_feature_1) + "\n" + getString(ResourceIds3.plan_feature_2) + "\n" + getString(ResourceIds3.plan_feature_3);
        featuresView.setText(planFeature);

        String buttonText =  getString(ResourceIds3.plan_button_text);
    }

    public final void showStandardPlan() {
        String[] standardPlanArray = getResources().getString(ResourceIds3.standard_plan_info).split(",");
        iconView.setImageResource(ResourceIds.standard_plan_icon);
        titleView.setText(ResourceIds3.standard_plan_title);

        // Same days-left arithmetic and clamping as showBasicPlan.
        long days = (CloudVaultSettings.getEndTime(this) - System.currentTimeMillis() / 1000) / 60 / 60 / 24 + 1;
        if (days < 0) {
            days = 0;
        }
        String planPrice = getString(ResourceIds3.standard_plan_description) + "\n" + getString(ResourceIds3.days_left) + ": " + days + getString(ResourceIds3.days_unit);
        daysLeftView.setText(planPrice);

        String planName = standardPlanArray[0];
        nameView.setText(planName);

        String planFeature = getString(ResourceIds3.plan_feature_1) + "\n" + getString(ResourceIds3.plan_feature_2);
        featuresView.setText(planFeature);

        String buttonText =  getString(ResourceIds3.plan_button_text);
    }

    public final void showSuperPlan() {
        String[] superPlanArray = getResources().getString(ResourceIds3.super_plan_info).split(",");
        iconView.setImageResource(ResourceIds.super_plan_icon);
        titleView.setText(ResourceIds3.super_plan_title);

        // Same days-left arithmetic and clamping as showBasicPlan.
        long days = (CloudVaultSettings.getEndTime(this) - System.currentTimeMillis() / 1000) / 60 / 60 / 24 + 1;
        if (days < 0) {
            days = 0;
        }
        String planPrice = getString(ResourceIds3.super_plan_description) + "\n" + getString(ResourceIds3.days_left) + ": " + days + getString(ResourceIds3.days_unit);
        daysLeftView.setText(planPrice);

        String planName = superPlanArray[0];
        nameView.setText(planName);

        String planFeature = getString(ResourceIds3.plan_feature_1) + "\n" + getString(ResourceIds3.plan_feature_2) + "\n" + getString(ResourceIds3.plan_feature_3);
        featuresView.setText(planFeature);

        String buttonText =  getString(ResourceIds3.plan_button_text);
    }

}
