/*
 * Shows the user's current cloud vault plan next to a target plan, which is either a renewal of
 * the same plan or a different plan, and starts payment for it. onCreate runs initViews, then
 * initFields, then registers listeners. initFields reads both product ids from the launching
 * intent, sets isSameProduct, draws both panels and asks the billing library for the store price
 * of the target plan. The show*Upgrade methods store the payment price that startPayment later
 * sends to AndroidPayMainActivity. Results come back three ways, and each can redraw the screen
 * and end with a dialog that returns the upgraded product id to the caller: through uiHandler
 * messages, through onActivityResult, and through a broadcast that carries a credit card coupon.
 */
package ws.cysano.im.ui.cloud;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics2;
import app.billing.BillingViewModel;
import app.billing2.Coupon;
import app.billing2.CouponFetcher;
import app.dialog2.MessageDialog;
import product.ProductDetails;
import app.billing3.PurchaseHelper;
import app.billing3.SkuMapper;
import ws.cysano.im.R;
import app.core2.AppSession;
import app.backup3.CloudVaultSettings;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.storage2.VaultQuota;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class CloudPackageRefillUpgradeNewActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Tag passed to CMTracer and analytics calls from this screen.
     */
    public static String logTag3 = "CloudPackageRefillUpgradeNewActivity";
    public ImageView planIcon;
    public TextView titleText;
    public TextView storageText;
    public TextView validityText;
    public ImageView badgeIcon;
    public TextView planNameText;
    public TextView priceText;
    public TextView durationText;
    public TextView headerText;
    public TextView bannerText;
    public LinearLayout loadingLayout;
    /**
     * Both ids default to empty, so initFields can test them with StringHelper.isEmpty when the
     * intent lacks an extra.
     */
    public String productId = "";
    public String upgradeProductId = "";
    public String lastPrice = "";
    public String price = "";
    /**
     * Request codes that onActivityResult switches on; requestCodePay is the one used when
     * launching the payment screen.
     */
    public final int requestCodeRefill = 101;
    public final int requestCodePay = 102;
    /**
     * True when the target plan equals the current one. It picks the header text, the price
     * colour, the expiry source and the result dialog wording.
     */
    public boolean isSameProduct;
    /**
     * Set to 5 by startPayment and passed to PhoneUtils.showErrorWithListener when a payment
     * result message arrives.
     */
    public int payType = 0;
    /**
     * Expiry of the target plan. loadExpiry fills it only while it is null, so the value found
     * first is reused on every later redraw.
     */
    public VaultQuota.Expiry priceInfo = null;
    public BillingViewModel viewModel;
    public BillingClientLifecycle billingLifecycle;
    /**
     * Product id of the last price query, read by billingCallback and lowercased there before the
     * product lookup.
     */
    public String pendingProductId;
    public Coupon creditCardDiscount;
    public RelativeLayout discountLayout;
    public TextView discountText;
    public MyClientInstCallback clientCallback;
    /**
     * Listens for the credit card discount action that registerConnectivityReceiver registers for,
     * and is unregistered in onDestroy.
     */
    public BroadcastReceiver discountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {
                // A missing extra defaults to -1, so the coupon is stored only when the sender
                // reports 0 explicitly.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    creditCardDiscount = (Coupon) intent.getSerializableExtra("CreditCardDiscount");
                }
            }
        }
    };
    /**
     * Installed as the static CommonRestCallback.uiHandler in onResume, and also registered on
     * clientCallback. Only messages with what 21000 are handled; arg1 picks the action.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 21000) {
                switch (msg.arg1) {
                    case 102:
                        // A 102 message carries the new product id in obj. It replaces
                        // upgradeProductId and, when non-empty, is saved so that
                        // showUpgradeResultDialog's comparison can succeed during the redraw.
                        upgradeProductId = (String) msg.obj;
                        if (!StringHelper.isEmpty(upgradeProductId)) {
                            CloudVaultSettings.setProductId(CloudPackageRefillUpgradeNewActivity.this, upgradeProductId);
                        }
                        dismissDialog();
                        refreshViews();
                        break;
                    case 103:
                        // The two remaining cases behave the same: close the progress dialog and
                        // show the payment outcome with payType.
                        dismissDialog();
                        showPayResult();
                        break;
                    case 104:
                        dismissDialog();
                        showPayResult();
                        break;
                }
            }
        }
    };

    /**
     * Must run before initFields, which writes to headerText and to the views used by the show
     * methods.
     */
    private void initViews() {
        planIcon = (ImageView) findViewById(R.id.cloud_upgrade_plan_icon_iv);
        titleText = (TextView) findViewById(R.id.cloud_upgrade_plan_name_title_tv);
        storageText = (TextView) findViewById(R.id.cloud_upgrade_gb_memory_tv);
        validityText = (TextView) findViewById(R.id.cloud_upgrade_valid_expire_tv);
        badgeIcon = (ImageView) findViewById(R.id.cloud_upgrade_plan_icon_iv_small);
        planNameText = (TextView) findViewById(R.id.cloud_upgrade_plan_name_tv);
        priceText = (TextView) findViewById(R.id.cloud_upgrade_per_month_999_tv);

        durationText = (TextView) findViewById(R.id.cloud_upgrade_month_or_year_tv);

        headerText = (TextView) findViewById(R.id.title_text2);
        // initFields may replace this header once it knows whether the target plan matches the
        // current one.
        headerText.setText(R.string.cloud_upgrade_title);
        bannerText = (TextView) findViewById(R.id.cloud_upgrade_basic_confirm_purchase_vault_btn);

        discountLayout = (RelativeLayout) findViewById(R.id.rl_cloud_upgrade_discount);
        discountText = (TextView) findViewById(R.id.tv_cloud_upgrade_discount_tip);
    }

    /**
     * The suffix of upgradeId picks which show*Upgrade fills the badge, name, banner and price. An
     * id matching none of the four suffixes leaves those views and the price field unchanged.
     */
    public final void showUpgradePlan(String productId, String upgradeId) {
        if (upgradeId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            showBasicUpgrade();
        } else if (upgradeId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            showStandardUpgrade();
        } else if (upgradeId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            showPremiumUpgrade();
        } else if (upgradeId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            showSuperUpgrade();
        }

        VaultQuota vaultQuota = new VaultQuota();
        String upgradeText = vaultQuota.getVaultSpaceText(this, upgradeId);
        if (!isSameProduct) {
            // Coral pink when moving to a different plan, golden for a same-plan renewal.
            priceText.setTextColor(getResources().getColor(R.color.coral_pink));
        } else {
            priceText.setTextColor(getResources().getColor(R.color.golden));
        }
        // Despite the view name, this shows the storage size of the target plan, not a price.
        priceText.setText(getString(R.string.cloud_storage_gb_memory, upgradeText));

        // loadExpiry runs first so that priceInfo is set before it is read on the next line.
        loadExpiry(vaultQuota, upgradeId);
        VaultQuota.Expiry upgradeExpiry = priceInfo;
        // An expired result uses the "completely lasts" string; both variants are formatted with
        // the days count.
        if (upgradeExpiry.expired) {
            durationText.setText(getString(R.string.cloud_storage_expire_completely_lasts, upgradeExpiry.days));
        } else {
            durationText.setText(getString(R.string.cloud_storage_expire_lasts, upgradeExpiry.days));
        }

        // Placed last so the discount tip reflects the isSameProduct value set by initFields.
        showDiscountTip(productId, upgradeId);
    }

    /**
     * Fills the left panel from the current product id's suffix. The storage and expiry lines come
     * from VaultQuota's current membership, not from productId.
     */
    public final void showCurrentPlan(String productId) {
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            planIcon.setImageResource(R.drawable.private_vault_package_bronze_big);
            titleText.setText(R.string.cloud_basic_plan);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            planIcon.setImageResource(R.drawable.private_vault_package_silver_big);
            titleText.setText(R.string.cloud_gold_plan);
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            planIcon.setImageResource(R.drawable.private_vault_package_gold_big);
            titleText.setText(R.string.cloud_platinum_plan);
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            planIcon.setImageResource(R.drawable.private_vault_package_diamond_big);
            titleText.setText(R.string.cloud_diamond_plan);
        }

        VaultQuota vaultQuota = new VaultQuota();
        storageText.setText(getString(R.string.cloud_storage_gb_memory, vaultQuota.getCurrentVaultSpaceText(this)));

        VaultQuota.Expiry expiry = vaultQuota.getMembershipExpiry();
        if (expiry.expired) {
            validityText.setText(getString(R.string.cloud_storage_expire_completely_lasts, expiry.days));
        } else {
            validityText.setText(getString(R.string.cloud_storage_expire_lasts, expiry.days));
        }
    }

    /**
     * Shared by the back button click and the back callback added in onCreate, so both paths log
     * the same event before finishing.
     */
    private void onBackClicked() {
        Analytics2.trackEvent(this, "Cloud Storage", "click_back_btn", logTag3, 0L);
        finish();
    }

    // The cost resource holds "<displayed price>,<payment price>".
    public final void showBasicUpgrade() {
        // For example, a resource of "9.99,8.99" would show "Upgrade 9.99" on the banner (using
        // the cloud_index_upgrade text) and store "8.99" as the payment price. A value without a
        // comma makes costs[1] throw.
        String reduceCost = getResources().getString(R.string.reduce_cost_silver);
        String[] costs = reduceCost.split(",");

        badgeIcon.setImageResource(R.drawable.private_vault_package_bronze_big);
        planNameText.setText(R.string.cloud_basic_plan);
        String firstCost = String.valueOf(costs[0]);
        firstCost = getString(R.string.cloud_index_upgrade) + " " + firstCost;

        String secondCost = String.valueOf(costs[1]);
        price = secondCost;
        bannerText.setText(firstCost);
    }

    /**
     * Same-plan renewals use VaultQuota's free days; other plans use the remaining days computed
     * for upgradeId. Once priceInfo is non-null, later calls do nothing.
     */
    public final void loadExpiry(VaultQuota vaultQuota, String upgradeId) {
        if (priceInfo == null) {
            if (isSameProduct) {
                priceInfo = vaultQuota.getFreeDays();
            } else {
                priceInfo = vaultQuota.getUpgradeRemainingDays(upgradeId, this);
            }
        }
    }

    /**
     * Same pattern as showBasicUpgrade, reading the gold cost resource and the platinum name.
     */
    public final void showPremiumUpgrade() {
        String reduceCost = getResources().getString(R.string.reduce_cost_gold);
        String[] costs = reduceCost.split(",");

        badgeIcon.setImageResource(R.drawable.private_vault_package_gold_big);
        planNameText.setText(R.string.cloud_platinum_plan);
        String firstCost = String.valueOf(costs[0]);
        firstCost = getString(R.string.cloud_index_upgrade) + " " + firstCost;
        String secondCost = String.valueOf(costs[1]);
        price = secondCost;

        bannerText.setText(firstCost);
    }

    /**
     * Same pattern as showBasicUpgrade, reading the standard cost resource and the gold name.
     */
    public final void showStandardUpgrade() {
        String reduceCost = getResources().getString(R.string.reduce_cost_standard);
        String[] costs = reduceCost.split(",");

        badgeIcon.setImageResource(R.drawable.private_vault_package_silver_big);
        planNameText.setText(R.string.cloud_gold_plan);
        String firstCost = String.valueOf(costs[0]);
        firstCost = getString(R.string.cloud_index_upgrade) + " " + firstCost;
        String secondCost = String.valueOf(costs[1]);
        price = secondCost;
        bannerText.setText(firstCost);
    }

    /**
     * Same pattern as showBasicUpgrade, reading the super cost resource and the diamond name.
     */
    public final void showSuperUpgrade() {
        String reduceCost = getResources().getString(R.string.reduce_cost_super);
        String[] costs = reduceCost.split(",");

        badgeIcon.setImageResource(R.drawable.private_vault_package_diamond_big);
        planNameText.setText(R.string.cloud_diamond_plan);
        String firstCost = String.valueOf(costs[0]);
        firstCost = getString(R.string.cloud_index_upgrade) + " " + firstCost;
        String secondCost = String.valueOf(costs[1]);
        price = secondCost;
        bannerText.setText(firstCost);
    }

    private void onPayClicked(String upgradeProductId) {
        // A second tap on the purchase button within 4000 ms is dropped, so a double tap cannot
        // open two payment screens.
        if (ClickGuard.isFastClickOnButton(4000L, R.id.cloud_upgrade_basic_confirm_purchase_vault_btn)) {
            return;
        }
        // Payment starts only while the session reports online. Otherwise a warning dialog with a
        // plain OK button is shown, and nothing else happens.
        if (AppSession.getInstance().isOnline) {
            CMTracer.info(logTag3, "pay btn clicked!");
            startPayment(price, upgradeProductId);
        } else {
            CMTracer.info(logTag3, "kexin is not online");
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.dialog_warning_title);
            dialog.showMessage(R.string.dialog_warning_network);
            dialog.setExtraButton(R.string.dialog_ok_btn, null);
            dialog.show();
        }
    }

    private void showPayResult() {
        // The listener finishes the activity with RESULT_OK and the current upgradeProductId, so
        // the caller learns which plan was bought.
        PhoneUtils.showErrorWithListener(this, payType, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("productId", upgradeProductId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void startPayment(String price, String productId) {
        // If either value is empty, for example when the target id matched no plan suffix and
        // price stayed empty, no payment screen opens.
        if (!StringHelper.isEmpty(price) && !StringHelper.isEmpty(productId)) {
            payType = 5;

            Intent intent3 = new Intent(this, AndroidPayMainActivity.class);
            intent3.putExtra("planId", productId);

            // Test builds are charged a nominal price.
            if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
                intent3.putExtra("price", "0.01");
            } else {
                intent3.putExtra("price", price);
            }

            // The display name comes from SkuMapper; the receiver id and order action are sent
            // empty.
            intent3.putExtra("packageName", new SkuMapper().getVaultName(this, productId));
            intent3.putExtra("receiver_user_id", "");
            intent3.putExtra("tag", 21);
            intent3.putExtra("orderAction", "");
            startActivityForResult(intent3, requestCodePay);
        }
    }

    /**
     * Finishes at once if either id is missing, before any view is filled or clientCallback is
     * created.
     */
    private void initFields() {
        if (getIntent().getStringExtra("productId") != null) {
            productId = getIntent().getStringExtra("productId");
        }
        if (getIntent().getStringExtra("cloud_upgrade_productId") != null) {
            upgradeProductId = getIntent().getStringExtra("cloud_upgrade_productId");
        }

        if (StringHelper.isEmpty(upgradeProductId) || StringHelper.isEmpty(productId)) {
            finish();
            return;
        }

        // The same id shows cloud_upgrade_title and a different id shows cloud_Extend_renewal,
        // going by the string names as they stand.
        if (productId.equals(upgradeProductId)) {
            isSameProduct = true;
            headerText.setText(R.string.cloud_upgrade_title);
        } else {
            isSameProduct = false;
            headerText.setText(R.string.cloud_Extend_renewal);
        }

        showCurrentPlan(productId);
        showUpgradePlan(productId, upgradeProductId);

        // The store price is only queried while the banner is visible.
        if (bannerText.getVisibility() == View.VISIBLE) {
            queryUpgradePrice(upgradeProductId);
        }

        // Created last, so registerConnectivityReceiver in onCreate only sees it when initFields
        // did not exit early.
        clientCallback = new MyClientInstCallback(this);
    }

    /**
     * Receives billing connection updates from PurchaseHelper.observePurchase. A false value or a
     * missing product triggers another query, and retryCount limits those queries.
     */
    public Observer<Boolean> billingCallback = new Observer<Boolean>() {

        @Override
        public void onChanged(Boolean aBoolean) {
            handleResult(aBoolean);
        }

        private void handleResult(Boolean hasDeviceConnection) {
            if (hasDeviceConnection) {
                // The lookup uses the lowercased pending id, so the stored product ids are matched
                // in lower case.
                ProductDetails product = viewModel.findProductDetails(pendingProductId.toLowerCase());
                if (product != null) {
                    loadingLayout.setVisibility(View.GONE);
                    setUpgradePrice(product.getPrice());

                    // After a successful lookup, this activity stops observing product query
                    // results so later updates cannot overwrite the banner.
                    billingLifecycle.productQueryResults.removeObservers(CloudPackageRefillUpgradeNewActivity.this);
                } else {
                    queryUpgradePrice(pendingProductId);
                }

            } else {
                queryUpgradePrice(pendingProductId);
            }
        }
    };
    public int retryCount = 1;

    private void queryUpgradePrice(String upgradeProductId) {
        // Gives up after three attempts.
        if (retryCount++ > 3) {
            return;
        }
        // The loading layout is looked up here, before observing starts, because billingCallback
        // reads it.
        loadingLayout = (LinearLayout) findViewById(R.id.download_button_progress_layout);
        loadingLayout.setVisibility(View.GONE);

        viewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();

        // Stored for billingCallback, which has no other way to know which product the query was
        // for.
        pendingProductId = upgradeProductId;
        PurchaseHelper.observePurchase(this, upgradeProductId, billingCallback, viewModel, billingLifecycle);
    }

    private void setUpgradePrice(String productDescription) {
        // Replaces the resource-based banner text with the store's price string, keeping the same
        // "upgrade" prefix.
        String txt = getString(R.string.cloud_index_upgrade) + " " + productDescription;
        bannerText.setText(txt);
    }

    private void showUpgradeResultDialog(String upgradeProductId) {
        // Shows only after the saved vault product id has become this upgrade id, which happens in
        // uiHandler's 102 case. A finishing activity gets no dialog.
        if (upgradeProductId.equals(CloudVaultSettings.getProductId(CloudPackageRefillUpgradeNewActivity.this))) {
            if (this.isFinishing()) return;
            if (priceInfo == null) {
                // Fills priceInfo if nothing has loaded it yet; the dialog is skipped if it is
                // still null afterwards.
                loadExpiry(new VaultQuota(), upgradeProductId);
            }

            if (priceInfo != null) {
                String packageName = new SkuMapper().getVaultName(this, upgradeProductId);
                MessageDialog dialog = new MessageDialog(this);
                String remindStr;
                // A same-plan renewal gets the "recharged today" title; a different plan gets the
                // success title. Both messages include the package name and days.
                if (isSameProduct) {
                    dialog.setTitle(R.string.cloud_you_recharged_today);
                    remindStr = getString(R.string.cloud_Package_has_been_upgraded, packageName, priceInfo.days);
                } else {
                    dialog.setTitle(R.string.Success);
                    remindStr = getString(R.string.cloud_Package_has_been_upgraded_success, packageName, priceInfo.days);
                }
                dialog.showMessageText(remindStr);
                // The dialog cannot be dismissed by back or an outside tap, so OK is the only way
                // out, and OK returns the result.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setExtraButton(R.string.dialog_ok_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("productId", CloudPackageRefillUpgradeNewActivity.this.upgradeProductId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Redraws both panels with the current ids, then checks whether the result dialog should
     * appear. Used by uiHandler and onActivityResult.
     */
    private void refreshViews() {
        showCurrentPlan(productId);
        showUpgradePlan(productId, upgradeProductId);
        checkUpgradeResult(upgradeProductId);
    }

    /**
     * Only upgrades to a different plan get a tip. From basic, the standard target shows the 50
     * percent line, and premium or super targets add the 10 percent line under it. From standard,
     * only premium or super targets set the 10 percent line. Other standard targets make the
     * layout visible without setting any text.
     */
    public final void showDiscountTip(String productId, String upgradeId) {
        if (!isSameProduct) {
            if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
                discountLayout.setVisibility(View.VISIBLE);
                if (upgradeId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
                    discountText.setText(getString(R.string.limited_time_discount_50_to_all_gold_plan));
                } else if (upgradeId.endsWith("CM_AND_IAP_PREMIUM_VAULT") || upgradeId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
                    discountText.setText(getString(R.string.limited_time_discount_50_to_all_gold_plan) + "\n" + getString(R.string.Limited_time_discount_10) );
                }
            } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
                discountLayout.setVisibility(View.VISIBLE);
                if (upgradeId.endsWith("CM_AND_IAP_PREMIUM_VAULT") || upgradeId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
                    discountText.setText(getString(R.string.Limited_time_discount_10) );
                }
            }
        }
    }

    private void checkUpgradeResult(String upgradeProductId) {
        showUpgradeResultDialog(upgradeProductId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result other than RESULT_OK leaves the screen unchanged. Only the refill code also
        // closes the progress dialog.
        switch (requestCode) {
            case requestCodeRefill:
                if (resultCode == Activity.RESULT_OK) {
                    dismissDialog();
                    refreshViews();
                }
                break;

            case requestCodePay:
                if (resultCode == Activity.RESULT_OK) {
                    refreshViews();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back_container:
                onBackClicked();
                break;
            case R.id.cloud_upgrade_basic_confirm_purchase_vault_btn:
                // An empty target id ignores the tap, even though initFields finishes when the id
                // is empty.
                if (!StringHelper.isEmpty(upgradeProductId)) {
                    onPayClicked(upgradeProductId);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back callback is added before the content view, so back presses go through
        // onBackClicked from the start.
        addBackCallback(CloudPackageRefillUpgradeNewActivity.this::onBackClicked);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.a_cloud_upgrade_new);

        initViews();
        initFields();
        // Must follow initFields, which creates clientCallback. The broadcast receiver is
        // registered even when initFields finished early, matching the unconditional unregister in
        // onDestroy.
        registerConnectivityReceiver();

        CouponFetcher couponFetcher = new CouponFetcher();
        couponFetcher.fetchCoupon();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the static handler points at whichever instance of this screen
        // resumed last.
        CommonRestCallback.uiHandler = uiHandler;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void registerConnectivityReceiver() {
        if (clientCallback != null) {
            clientCallback.registHandler(uiHandler);
        }

        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        PhoneUtils.registerNotExportedReceiver(CloudPackageRefillUpgradeNewActivity.this, discountReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points at this instance, so a newer screen's handler is not
        // removed.
        if (CommonRestCallback.uiHandler == uiHandler) {
            CommonRestCallback.uiHandler = null;
        }
        // Both session flags are reset whenever this screen is destroyed.
        AppSession.getInstance().isActive = false;
        AppSession.getInstance().isCloudActive = false;
        unregisterReceiver(discountReceiver);
    }
}
