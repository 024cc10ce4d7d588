/*
 * Shows a premium-expired screen whose title and analytics events depend on an "expired_index"
 * extra (1, 2 or 3), with buy, close, terms and privacy controls. onCreate wires the views, reads
 * the index, then observes store product details for the cloud premium product id; a failed or
 * missing result re-runs the load, limited by retryCount, and a found result writes the store
 * price onto the buy button. Buying either launches AndroidPayMainActivity as a subscription with
 * request code 1, whose result dismisses the progress dialog, or opens AdvancedVersionActivity.
 * While resumed, uiHandler is installed as CommonRestCallback's static handler, and onDestroy
 * clears it only if it still points here.
 */
package ws.cysano.im.ui.others.advancedversion.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics;
import app.billing.BillingViewModel;
import callback.ConfirmCallback;
import app.product.PremiumPlanUtil;
import app.alerts.ConfigManager;
import app.alerts.PremiumCloudFlow;
import product.ProductDetails;
import app.billing3.PurchaseHelper;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.core2.AppSession;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class AdvancedVersionCloudExpiredActivity extends BasePrivateActivity implements
        View.OnClickListener {

    public LinearLayout expiredContainer;
    public TextView titleView;

    public String productId;

    public int expiredIndex;
    public BillingClientLifecycle billingLifecycle;
    public BillingViewModel billingViewModel;
    public LinearLayout cloudLayout;
    public TextView priceView;

    /**
     * Dismisses the progress dialog when the package-details action arrives, but only while the
     * session is idle and dialogs are enabled; any other action is ignored.
     */
    public BroadcastReceiver packageDetailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AppSession.getInstance().isIdle) {
                return;
            }

            if (!isDialogEnabled()) {
                return;
            }

            String action = intent.getAction();

            if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                dismissDialog();
            }
        }
    };

    private void emptyHook() {
    }

    /**
     * Receives REST results routed through CommonRestCallback: what 21000 dismisses the dialog,
     * and arg1 102 additionally shows a confirm dialog whose confirmation finishes this screen;
     * other what values do nothing.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            int requestCode = inputMessage.what;
            int errorCode = inputMessage.arg1;

            if (21000 == requestCode) {
                dismissDialog();

                if (102 == errorCode) {

                    DialogUtils.showConfirmDialog(AdvancedVersionCloudExpiredActivity.this, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            AdvancedVersionCloudExpiredActivity.this.finish();
                        }

                    });
                }
            }
        }
    };

    private void startPurchase() {
        // Stops here when the login-required alert was shown, so no dialog is opened and nothing
        // is launched.
        if (PhoneUtils.showLoginRequiredAlert(this)) {
            return;
        }

        Analytics.logEvent("new_premium", "premium_click_buy_in_expired");
        // The dialog opened here is later dismissed by onActivityResult, the broadcast receiver or
        // uiHandler.
        showDialog();

        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        // planId and subsPId both carry the cloud premium product id, matching the isSubs flag.
        intent.putExtra("planId", ConfigManager.getInstance().getCloudPremiumPid());
        intent.putExtra("subsPId", ConfigManager.getInstance().getCloudPremiumPid());
        intent.putExtra("isSubs", true);
        intent.putExtra("price", PremiumPlanUtil.getCurrentPackagePrice());
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("tag", 16);
        intent.putExtra("orderAction", "");
        // tagGA is set only for indexes 1 to 3; any other index launches without a tagGA extra.
        if (1 == expiredIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_expired_cmn"
            );
        } else if (2 == expiredIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_expired_decoy");
        } else if (3 == expiredIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_expired_cloud");
        }
        // Request code 1 is the only code onActivityResult acts on.
        startActivityForResult(intent, 1);
    }

    private void handleBuyClick() {
        // When the cloud premium flow is off, the generic premium screen opens instead; index 2
        // keeps this screen on the back stack, every other index finishes it.
        if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
            startPurchase();
            return;
        }

        this.startActivity(new Intent(this, AdvancedVersionActivity.class));
        if (2 != expiredIndex) {
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installed on every resume so REST callbacks reach whichever instance is currently in
        // front.
        CommonRestCallback.uiHandler = uiHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With RESULT_OK the dialog is dismissed when no data comes back or when is_paypal is
        // false; with is_paypal true, or with a non-OK result, it stays open here.
        if (1 == requestCode) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    dismissDialog();
                }

                if (data != null) {
                    boolean isPaypalBuy = data.getBooleanExtra("is_paypal", false);
                    if (!isPaypalBuy) {
                        dismissDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // add callback
        addBackCallback(() -> handleClose());

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.activity_advanced_version_cloud_expired);
        defaultEnabled = Boolean.FALSE;

        // Order matters: initViews must run first because readExpiredIndex writes titleView and
        // the price observer writes priceView.
        initViews();
        readExpiredIndex();
        loadPurchaseFlow();
        emptyHook();
        showExpiredContainer();
    }

    private void initViews() {
        titleView = (TextView) findViewById(Ids.expired_title);

        priceView = (TextView) findViewById(Ids.buy_button);
        priceView.setOnClickListener(this);
        findViewById(Ids.close_button).setOnClickListener(this);
        findViewById(Ids.terms_link).setOnClickListener(this);
        findViewById(Ids.privacy_link).setOnClickListener(this);

        expiredContainer = (LinearLayout) findViewById(Ids.bottom_container);

        // Shows a price from PremiumPlanUtil until store details arrive and replace it.
        setPriceText(getString(Strings.str_price, PremiumPlanUtil.getCurrentPackagePrice()));
    }

    /**
     * Counts load attempts; loadPurchaseFlow compares then increments, so calls at 1, 2 and 3
     * proceed and the fourth returns, giving the first load plus two retries.
     */
    public int retryCount = 1;

    private void loadPurchaseFlow() {
        if (retryCount++ > 3) {
            return;
        }

        // The loading layout is hidden on every attempt, including retries.
        cloudLayout = findViewById(Ids.loading_layout);
        cloudLayout.setVisibility(View.GONE);
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        KexinApp application = (KexinApp) getApplication();
        billingLifecycle = application.getBillingLifecycle();
        productId = ConfigManager.getInstance().getCloudPremiumPid();
        // Each proceeding attempt registers priceObserver again through PurchaseHelper.
        PurchaseHelper.observePurchase(this, productId, priceObserver, billingViewModel, billingLifecycle);
    }

    public boolean priceLoaded = false;

    /**
     * Raw Observer whose value is cast to Boolean; true means the product query finished.
     */
    public Observer priceObserver = new Observer() {
        @Override
        public void onChanged(Object isOk) {
            onLoadResult((Boolean) isOk);
        }

        public void onLoadResult(Boolean isOk) {
            if (isOk) {
                // Details are looked up by the lowercased product id; a miss falls through to
                // another load attempt.
                ProductDetails productDetails = billingViewModel.findProductDetails(
                        productId.toLowerCase());
                if (productDetails != null) {
                    cloudLayout.setVisibility(View.GONE);
                    priceLoaded = true;

                    String price = productDetails.getPrice();
                    setPriceText(price);
                    CMTracer.info("AdvancedCloudExpired", "price:" + price + " "
                                + "" + productDetails.getPriceCurrencyCode());
                    // Called after the price is shown so later query results stop reaching this
                    // activity.
                    refreshPrice();
                } else {
                    loadPurchaseFlow();
                }
            } else {
                loadPurchaseFlow();
            }
        }
    };

    private void showExpiredContainer() {
        LinearLayout l = (LinearLayout) findViewById(Ids.bottom_container);
        l.setVisibility(View.VISIBLE);

        TextView terms = l.findViewById(Ids.terms_text);
        PhoneUtils.setTermsText(terms, this);
    }

    /**
     * Detaches every observer this activity owns from billingLifecycle.productQueryResults.
     */
    public final void refreshPrice() {
        billingLifecycle.productQueryResults.removeObservers(this);
    }

    /**
     * Builds two lines, the recurrence text then price plus package description; for a price of
     * "4.99" the second line reads "4.99/" followed by getPackageDescription(1).
     */
    public final void setPriceText(String price) {
        StringBuffer sb = new StringBuffer(getString(Strings.str_recurrence)).append("\n");
        sb.append(price + "/" + PremiumPlanUtil.getPackageDescription(1));
        priceView.setText(sb.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if still ours, because a screen resumed after this one may have installed
        // its own handler, which an unconditional reset would drop.
        if (CommonRestCallback.uiHandler == uiHandler) {
            CommonRestCallback.uiHandler = null;
        }
    }

    private void readExpiredIndex() {
        Intent intent = getIntent();
        // A missing extra defaults to 1; values outside 1 to 3 keep the layout's title and log no
        // view event.
        expiredIndex = intent.getIntExtra("expired_index", 1);
        trackExpiredView();

        if (1 == expiredIndex) {
            titleView.setText(Strings.str_premium_expired_cmn);
        } else if (2 == expiredIndex) {
            titleView.setText(Strings.str_premium_expired_decoy);
        } else if (3 == expiredIndex) {
            titleView.setText(Strings.str_premium_expired_cloud);
        }
    }

    private void trackExpiredView() {
        if (1 == expiredIndex) {
            Analytics.logEvent("new_premium", "premium_expired_cmn_view");
        } else if (2 == expiredIndex) {
            Analytics.logEvent("new_premium", "premium_expired_decoy_view");
        } else if (3 == expiredIndex) {
            Analytics.logEvent("new_premium", "premium_expired_cloud_view");
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Ids.close_button) {
            handleClose();
            return;
        }

        if (v.getId() == Ids.buy_button) {
            handleBuyClick();
            return;
        }

        if (v.getId() == Ids.terms_link) {
            // Terms and privacy open the same WebViewActivity, told apart by type "0" and "1".
            Intent intent = new Intent();
            intent.putExtra("type", "0");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
            return;
        }

        if (v.getId() == Ids.privacy_link) {
            Intent intent = new Intent();
            intent.putExtra("type", "1");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
            return;
        }
    }

    public final void handleClose() {
        // Index 1 has no extra step; only index 2 opens LockoutActivity before the close is logged
        // and the screen finishes.
        if (1 == expiredIndex) {

        } else if (2 == expiredIndex) {
            this.startActivity(new Intent(this, LockoutActivity.class));
        }

        Analytics.logEvent("new_premium", "premium_click_close_in_expired");

        this.finish();
    }

}
