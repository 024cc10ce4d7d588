/*
 * Shows one cloud-vault plan and lets the user pay for it or see that it is already owned.
 * onCreate reads the old and target product ids from the intent and renders the matching plan from
 * comma-separated string resources. If the target is not the stored vault product, it asks the
 * billing lifecycle for the store price to put on the pay button. Tapping pay opens
 * AndroidPayMainActivity, and the outcome returns through onActivityResult or through
 * messageHandler, which receives messages through the static CommonRestCallback.uiHandler while
 * this screen is resumed. Both paths end in refreshPlanState, and the current-plan or error dialog
 * closes the screen with the target id as an OK result.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics2;
import app.billing.BillingViewModel;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.billing2.Coupon;
import app.billing2.CouponFetcher;
import app.product.PremiumPlanUtil;
import product.ProductDetails;
import app.billing3.PurchaseHelper;
import app.billing3.SkuMapper;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.backup3.CloudVaultSettings;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class CloudPackageInfoActivity extends BasePrivateActivity implements View.OnClickListener {
    public static String TAG = "CloudPackageInfoActivity";
    public String productId = ""; // 旧的产品Id
    public String upgradeProductId = ""; // 新的产品Id
    public TextView titleView;
    public ImageView iconView;
    public TextView priceView;
    public TextView nameView;
    public TextView featuresView;
    public TextView payButton;
    /**
     * Filled by discountReceiver when a discount broadcast arrives with errCode 0; it stays null
     * otherwise.
     */
    public Coupon creditCardDiscount;
    /**
     * Created near the end of initFields, so it is still null when initFields finishes early, and
     * registerConnectivityReceiver then skips registHandler.
     */
    public MyClientInstCallback clientCallback;
    public String pendingText = "";
    public String planPrice = ""; // 价格
    public final int payRequestCode = 101; // pay
    public final int upgradeRequestCode = 102; // upgrade
    /**
     * Passed to PhoneUtils.showErrorWithListener by showRefillDialog; it is 0 until payForPlan
     * sets it to 5 when a payment starts. The parameter of the same name in onActivityResult hides
     * it there.
     */
    public int resultCode = 0;
    public LinearLayout planContainer;

    public BillingViewModel viewModel;
    public BillingClientLifecycle billingLifecycle;
    /**
     * Target id of the current store query; purchaseListener reads it, lowercased, for the lookup
     * and passes it unchanged to each retry.
     */
    public String pendingProductId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::onBackClicked);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activity_cloud_package_info);
        setTitleText(getString(ResourceIds3.cloud_title));
        bindViews();
        initFields();
        // Runs even after initFields has called finish, so discountReceiver is always registered
        // by the time onDestroy unregisters it.
        registerConnectivityReceiver();

        new CouponFetcher().fetchCoupon();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppSession.getInstance().isActive = false;
        AppSession.getInstance().isConnected = false;
        unregisterReceiver(discountReceiver);
        // The handler slot is static and shared, so it is cleared only while it still holds this
        // screen's handler; a handler installed since then by another screen is left in place.
        if (CommonRestCallback.uiHandler == messageHandler) {
            CommonRestCallback.uiHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installed again on every resume so that callbacks from the REST layer reach this
        // screen's messageHandler; onDestroy removes it.
        CommonRestCallback.uiHandler = messageHandler;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // payForPlan starts AndroidPayMainActivity with upgradeRequestCode, so a payment that
        // returns RESULT_OK lands in the second case. Both cases rebuild the view and may show the
        // current-plan dialog.
        switch (requestCode) {
            case payRequestCode: // 支付提供的数据
                if (resultCode == RESULT_OK) {
                    // 数据恢复显示
                    dismissDialog();
                    refreshPlanState();
                }
                break;
            case upgradeRequestCode: // 升级提供的数据
                if (resultCode == RESULT_OK) {
                    refreshPlanState();
                }
                break;
        }
    }

    private void onBackClicked() {
        Analytics2.logEvent(this, "Cloud Storage", "click_back_btn", TAG, 0L);
        finish();
    }

    private void registerConnectivityReceiver() {
        // 注册handler
        if (clientCallback != null) {
            clientCallback.registHandler(messageHandler);
        }

        // 注册折扣返回广播
        IntentFilter vipDiscountFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        PhoneUtils.registerNotExportedReceiver(this, discountReceiver, vipDiscountFilter);
    }

    /**
     * 修改套餐在前端页面的显示
     */
    private void showBasicPlan() {
        // The resource holds "name,price": element 0 becomes the plan name and element 1 the price
        // later sent to payment. It must contain at least two comma-separated values, or the
        // indexing throws ArrayIndexOutOfBoundsException.
        String[] basicPlanArray = getResources().getString(ResourceIds3.basic_plan_info).split(",");

        iconView.setImageResource(ResourceIds.basic_plan_icon);
        titleView.setText(ResourceIds3.basic_plan_title);

        String planPrice = getString(ResourceIds3.basic_plan_description) + "\n" + getString(ResourceIds3.plan_duration_days, 365);
        priceView.setText(planPrice);
        String planName = basicPlanArray[0];
        nameView.setText(planName);
        String planFeature = getString(ResourceIds3.plan_feature_1);
        featuresView.setText(planFeature);
        String buttonText =  getString(ResourceIds3.pay_button_prefix) + " " + planName;
        // Stored in the field, not in the local of the same name, because onPayClicked passes this
        // field to payForPlan.
        this.planPrice = basicPlanArray[1];
        payButton.setText(buttonText);
    }

    private void showStandardPlan() {
        // Same name,price layout as showBasicPlan, shown with two feature lines.
        String[] standardPlanArray = getResources().getString(ResourceIds3.standard_plan_info).split(",");

        iconView.setImageResource(ResourceIds.standard_plan_icon);
        titleView.setText(ResourceIds3.standard_plan_title);
        String planPrice = getString(ResourceIds3.standard_plan_description) + "\n" + getString(ResourceIds3.plan_duration_days, 365);
        priceView.setText(planPrice);
        String planName = standardPlanArray[0];
        nameView.setText(planName);
        String planFeature = getString(ResourceIds3.plan_feature_1) + "\n" + getString(ResourceIds3.plan_feature_2);
        featuresView.setText(planFeature);
        String buttonText =  getString(ResourceIds3.pay_button_prefix) + " " + planName;
        this.planPrice = standardPlanArray[1];
        payButton.setText(buttonText);
    }

    private void showPremiumPlan() {
        // Same name,price layout, read from the premium resource and shown with three feature
        // lines.
        String[] standardPlanArray = getResources().getString(ResourceIds3.premium_plan_info).split(",");

        iconView.setImageResource(ResourceIds.premium_plan_icon);
        titleView.setText(ResourceIds3.premium_plan_title);
        String planPrice = getString(ResourceIds3.standard_plan_description) + "\n" + getString(ResourceIds3.plan_duration_days, 365);
        priceView.setText(planPrice);
        String planName = standardPlanArray[0];
        nameView.setText(planName);
        String planFeature = getString(ResourceIds3.plan_feature_1) + "\n" + getString(ResourceIds3.plan_feature_2) + "\n" + getString(ResourceIds3.plan_feature_3);
        featuresView.setText(planFeature);
        String buttonText =  getString(ResourceIds3.pay_button_prefix) + " " + planName;
        this.planPrice = standardPlanArray[1];
        payButton.setText(buttonText);
    }

    private void showSuperPlan() {
        // updatePlanView also uses this as the fallback when the target id matches no known suffix
        // but a paid plan is active.
        String[] superPlanArray = getResources().getString(ResourceIds3.super_plan_info).split(",");

        iconView.setImageResource(ResourceIds.super_plan_icon);
        titleView.setText(ResourceIds3.super_plan_title);
        String planPrice = getString(ResourceIds3.super_plan_description) + "\n" + getString(ResourceIds3.plan_duration_days, 365);
        priceView.setText(planPrice);

        String planName = superPlanArray[0];
        nameView.setText(planName);
        String planFeature = getString(ResourceIds3.plan_feature_1) + "\n" + getString(ResourceIds3.plan_feature_2) + "\n" + getString(ResourceIds3.plan_feature_3);
        featuresView.setText(planFeature);
        String buttonText =  getString(ResourceIds3.pay_button_prefix) + " " + planName;
        this.planPrice = superPlanArray[1];
        payButton.setText(buttonText);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(ResourceIds2.plan_title);
        priceView = (TextView) findViewById(ResourceIds2.plan_description);
        nameView = (TextView) findViewById(ResourceIds2.plan_name);
        featuresView = (TextView) findViewById(ResourceIds2.plan_features);
        iconView = (ImageView) findViewById(ResourceIds2.plan_icon);
        payButton = (TextView) findViewById(ResourceIds2.pay_button);
    }

    private void initFields() {
        if (getIntent().getStringExtra("productId") != null) {
            productId = getIntent().getStringExtra("productId"); // 旧的产品Id
        }
        if (getIntent().getStringExtra("cloud_upgrade_productId") != null) {
            upgradeProductId = getIntent().getStringExtra("cloud_upgrade_productId"); // 新的产品Id
        }

        // Without a target id there is nothing to show or buy, so finish is called and the rest of
        // the setup, including clientCallback, is skipped.
        if (StringHelper.isEmpty(upgradeProductId)) {
            finish();
            return;
        }

        // 更新view
        updateUpgradeVisibility(productId, upgradeProductId);
        updatePlanView(productId, upgradeProductId);

        clientCallback = new MyClientInstCallback(this);

        if (payButton.getVisibility() == View.VISIBLE) {
            queryPurchase(upgradeProductId);
        }
    }

    public final void payForPlan(String planPrice, String productId) {
        // Nothing happens when either value is empty, for example when updatePlanView matched no
        // plan and planPrice is still "".
        if (!StringHelper.isEmpty(planPrice) && !StringHelper.isEmpty(productId)) {
            resultCode = 5;

            Intent upgradeIntent = new Intent(this, AndroidPayMainActivity.class);
            upgradeIntent.putExtra("planId", productId);

            int resourceBuildType = Jucore.getInstance().getClientInstance().GetBuildType();
            // When the client reports build type 1, the price extra is fixed to "0.01"; otherwise
            // the price from the plan resource is sent.
            if (resourceBuildType == 1) {
                upgradeIntent.putExtra("price", "0.01");
            } else {
                upgradeIntent.putExtra("price", planPrice);
            }
            upgradeIntent.putExtra("packageName", new SkuMapper().getVaultName(this, productId));
            upgradeIntent.putExtra("receiver_user_id", "");
            upgradeIntent.putExtra("tag", 21);
            upgradeIntent.putExtra("orderAction","");
            startActivityForResult(upgradeIntent, upgradeRequestCode);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.back_button) {
            onBackClicked();
            return;
        }
        if (id == ResourceIds2.pay_button && !StringHelper.isEmpty(upgradeProductId)) {// 统一支付
            onPayClicked(upgradeProductId);
        }
    }

    public final void onPayClicked(String productId) {
        // ClickGuard is called with 4000 for the pay button, and a tap it reports as too fast is
        // dropped.
        if (ClickGuard.isFastClickOnButton(4000, ResourceIds2.pay_button)) {
            return;
        }

        // Payment starts only while the session reports idle; otherwise a one-button offline
        // dialog is shown and nothing else changes.
        if (AppSession.getInstance().isIdle) {
            CMTracer.info("CloudPackageInfoActivity", "pay btn clicked!");
            // Uses the field upgradeProductId and the planPrice left by the last show*Plan call,
            // not the productId argument.
            payForPlan(planPrice, upgradeProductId);
        } else {
            CMTracer.info("CloudPackageInfoActivity", "kexin is not online");
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(ResourceIds3.offline_title);
            dialog.showMessage(ResourceIds3.offline_message);
            dialog.setExtraButton(ResourceIds3.confirm, null);
            dialog.show();
        }
    }

    public final void updateUpgradeVisibility(String productId, String upgadeProductId) {
        // An empty target leaves visibility as it was. If the target matches the stored vault
        // product, the button is hidden, which also stops initFields from starting a price query.
        if (!StringHelper.isEmpty(upgadeProductId)) {
            // 如果传入的upgradeProductId是购买的VaultId，不显示升级按钮
            if (upgadeProductId.equals(CloudVaultSettings.getProductId(this))) {
                payButton.setVisibility(View.GONE);
            } else {
                payButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void showRefillDialog() {
        // Shows an error for resultCode; its button returns the target id as RESULT_OK and closes
        // the screen.
        PhoneUtils.showErrorWithListener(this, resultCode, new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("productId", upgradeProductId);
                CloudPackageInfoActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * The view is rebuilt first, then visibility, then the dialog, which appears only when the
     * target now equals the stored vault product id.
     */
    public final void refreshPlanState() {
        updatePlanView(productId, upgradeProductId);
        updateUpgradeVisibility(productId, upgradeProductId);
        refreshCurrentPlanDialog(upgradeProductId);
    }

    public final void updatePlanView(String productId, String upgradeProductId) {
        if (StringHelper.isEmpty(upgradeProductId)) {
            upgradeProductId = "";
        }

        // These are suffix matches, so a prefixed id such as "X_CM_AND_IAP_BASIC_VAULT" still
        // selects the basic plan. If no suffix matches and no paid plan is active, the views keep
        // their earlier content and planPrice is not updated.
        if (upgradeProductId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            showBasicPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            showStandardPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            showPremiumPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            showSuperPlan();
        } else if (PremiumPlanUtil.isPaidPlanActive()) {
            showSuperPlan();
        }
    }

    public BroadcastReceiver discountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(action)) {
                // A missing errCode reads as -1 and, like any non-zero code, leaves the stored
                // discount unchanged.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // 获取广播提供的折扣
                    creditCardDiscount = (Coupon) intent.getSerializableExtra("CreditCardDiscount");
                }
            }
        }
    };

    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only what 21000 is handled, and within it arg1 selects the outcome; any other
                // arg1 is ignored.
                case 21000:
                    switch (msg.arg1) {
                        case 102: {
                            // 来自云中心的回调信息
                            upgradeProductId = (String) msg.obj;
                            if (!StringHelper.isEmpty(upgradeProductId)) {
                                CloudVaultSettings.setProductId(CloudPackageInfoActivity.this, upgradeProductId);
                            }
                            dismissDialog();
                            refreshPlanState();
                            break;
                        }
                        // Cases 103 and 104 are handled the same way: the progress dialog is
                        // dismissed and the error dialog from showRefillDialog is shown.
                        case 103: {
                            dismissDialog();
                            updateUpgradeVisibility(productId, upgradeProductId);
                            showRefillDialog();
                            break;
                        }
                        case 104: {
                            dismissDialog();
                            updateUpgradeVisibility(productId, upgradeProductId);
                            showRefillDialog();
                            break;
                        }
                    }
                    break;
            }
        }
    };

    public final void queryPurchase(final String productId) {
        // 超过尝试次数仍未找到商品，结束流程
        if (queryCount++ > 3) {
            return;
        }

        planContainer = (LinearLayout) findViewById(ResourceIds2.product_layout);
        // The product list stays hidden during and after the query; only the pay button and name
        // view change.
        planContainer.setVisibility(View.GONE); // 隐藏商品条目显示

        viewModel = (BillingViewModel) ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();

        pendingProductId = productId;
        // purchaseListener is told whether the query found anything.
        PurchaseHelper.observePurchase(this, pendingProductId, purchaseListener, viewModel, billingLifecycle);
    }

    public Observer<Boolean> purchaseListener = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean found) {
            if (found) {
                // Details are looked up by the lowercased id. A hit puts the display price in
                // place of the plan name and button text, and removing the observers keeps later
                // results from overwriting it. A miss or a false result calls queryPurchase again,
                // which stays within the retry limit.
                ProductDetails productDetails = viewModel.findProductDetails(pendingProductId.toLowerCase());
                if (productDetails != null) {
                    planContainer.setVisibility(View.GONE); // 隐藏商品条目显示
                    showPlanLabel(productDetails.getDisplayPrice());
                    billingLifecycle.productQueryResults.removeObservers(CloudPackageInfoActivity.this);
                } else {
                    queryPurchase(pendingProductId);
                }
            } else {
                queryPurchase(pendingProductId);
            }
        }
    };

    /**
     * Field initializers run at construction, so this is 1 before initFields makes the first
     * query.
     */
    public int queryCount = 1;

    public final void showPlanLabel(String productDetails) {
        // The argument is the store's display price string, not a details object.
        String data = getString(ResourceIds3.pay_button_prefix) + " " + productDetails;
        if (payButton != null) {
            payButton.setText(data);
        }
        if (nameView != null) {
            nameView.setText(productDetails);
        }
    }

    public final void refreshCurrentPlanDialog(String productId) {
        showCurrentPlanDialog(productId);
    }

    public final void showCurrentPlanDialog(String productId) {
        // The dialog is shown only when the given id equals the stored vault product id, and not
        // while the activity is finishing.
        if (productId.equals(CloudVaultSettings.getProductId(this))) {
            if (isFinishing()) {
                return;
            }
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(ResourceIds3.current_plan_title);
            String vaultName = new SkuMapper().getVaultName(this, productId);
            dialog.showMessageText(getString(ResourceIds3.current_plan_message, vaultName));
            // It can be closed only by its confirm button, which returns upgradeProductId as an OK
            // result and finishes the screen.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setExtraButton(ResourceIds3.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {// 返回当前产品Id并关闭页面
                    Intent result = new Intent();
                    result.putExtra("productId", upgradeProductId);
                    CloudPackageInfoActivity.this.setResult(RESULT_OK, result);
                    finish();
                }
            });
            dialog.show();
        }
    }
}
