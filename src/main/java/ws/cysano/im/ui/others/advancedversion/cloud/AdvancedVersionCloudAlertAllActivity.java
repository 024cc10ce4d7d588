/*
 * Shows a full-screen premium alert for either the call feature (alert_index 2) or the
 * notification feature (alert_index 3) and lets the user buy or, if already entitled, open that
 * feature. onCreate binds views, picks the layout from the index, and, when checkPremiumState says
 * the user still needs to pay, starts a capped price query whose observer writes the formatted
 * price into messageText. The buy button follows either the cloud premium flow, which starts
 * AndroidPayMainActivity with request code 1 after a confirm dialog, or the older flow that opens
 * AdvancedVersionActivity. After purchase results, package-detail broadcasts and handler messages
 * arrive, checkPremiumState is run again to refresh the price and unlock hint. While resumed, this
 * screen's uiHandler is installed as CommonRestCallback's shared handler and is removed on destroy
 * only if it is still the installed one.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics;
import app.alerts.ConfigManager;
import app.alerts.PremiumCloudFlow;
import app.product.PremiumPlanUtil;
import app.premium.FeatureGate;
import product.ProductDetails;
import app.billing3.PurchaseHelper;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.core2.AppSession;
import app.util.DialogUtils;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.TelviVexUtil;
import util.Tracer;
import app.billing.BillingViewModel;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class AdvancedVersionCloudAlertAllActivity extends BasePrivateActivity implements View.OnClickListener {

    public RelativeLayout callAlertLayout;
    public RelativeLayout notifAlertLayout;
    public TextView messageText;
    public LinearLayout buyButton;

    /**
     * 2 selects the call layout and 3 the notification layout; the default of 1 makes neither
     * layout visible and logs no view event.
     */
    public int alertIndex;

    public String planId;

    public BillingViewModel premiumViewModel;
    public BillingClientLifecycle billingLifecycle;
    public LinearLayout errorLayout;
    public boolean priceLoaded = false;
    /**
     * Counts price query attempts; initPremiumData post-increments it on every call, including
     * retries from priceObserver.
     */
    public int initAttempts = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses go through the same path as the close button, so both log the close event.
        addBackCallback(this::closeFromAlert);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.advanced_version_cloud_alert_all);

        bindViews();

        initFields();

        // Runs after initFields because it may read alertIndex in showUnlockHint; a true result
        // means no price is needed, so the query is skipped.
        boolean premiumState = checkPremiumState();
        if (!premiumState) {
            initPremiumData();
        }
        initExtras();
    }

    private void closeFromAlert() {
        Analytics.trackEvent("new_premium", "premium_click_close_in_alert");
        finish();
    }

    private void bindViews() {
        callAlertLayout = (RelativeLayout) findViewById(Ids.cloud_alert_call_layout);
        notifAlertLayout = (RelativeLayout) findViewById(Ids.cloud_alert_notif_layout);
        buyButton = (LinearLayout) findViewById(Ids.premium_buy_button);
        buyButton.setOnClickListener(this);
        findViewById(Ids.close_button).setOnClickListener(this);
        messageText = (TextView) findViewById(Ids.cloud_alert_price_text);
    }

    private void initPremiumData() {
        // give up after three attempts to load the price
        if (initAttempts++ > 3) {
            return;
        }

        errorLayout = (LinearLayout) findViewById(Ids.cloud_alert_error_layout);
        errorLayout.setVisibility(View.GONE);

        // The same plan id is later lowercased for the lookup in priceObserver and passed as both
        // planId and subsPId in startPurchase.
        planId = ConfigManager.getInstance().getCloudPremiumPid();

        premiumViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) this.getApplication()).getBillingLifecycle();

        PurchaseHelper.observePurchase(this, planId, priceObserver, premiumViewModel, billingLifecycle);
    }

    /**
     * Writes the store's formatted price, a slash and the package description for 1 into the price
     * format string, replacing the package-description-2 text set by checkPremiumState.
     */
    private void showPriceMessage(String price) {
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(getString(Strings.cloud_alert_price_format,
                price + "/" + PremiumPlanUtil.getPackageDescription(1)));

        TextView termsTextView = (TextView) findViewById(Ids.cloud_alert_terms_text);
        termsTextView.setText(Strings.cloud_alert_terms);
    }

    public Observer<Boolean> priceObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isLoaded) {
            onPriceLoaded(isLoaded);
        }

        // A false result or a missing product both retry through initPremiumData, which stops
        // after the attempt cap; success marks the price as loaded and hides the error layout.
        public void onPriceLoaded(Boolean isLoaded) {
            if (isLoaded) {
                ProductDetails productDetails = premiumViewModel.findProductDetails(planId.toLowerCase());
                if (productDetails == null) {
                    initPremiumData();
                    return;
                }
                priceLoaded = true;
                showPriceMessage(productDetails.getFormattedPrice());
                Tracer.info("AdvancedCloudAlert", "price=" + productDetails.getPrice() + " " + productDetails.getFormattedPrice());

                errorLayout.setVisibility(View.GONE);
                // Stops this activity's observers on the product query results, so a later update
                // does not redraw the price.
                billingLifecycle.productQueryResults.removeObservers(AdvancedVersionCloudAlertAllActivity.this);
            }else {
                initPremiumData();
            }
        }
    };

    /**
     * The view event is logged before the layout is chosen, and both depend on the same alertIndex
     * value.
     */
    private void initFields() {
        alertIndex = getIntent().getIntExtra("alert_index", 1);
        trackAlertView();

        if (2 == alertIndex) {
            callAlertLayout.setVisibility(View.VISIBLE);

            if (PackageUtil.isExCmnApp(this)) {
                ImageView callBg = (ImageView) callAlertLayout.findViewById(Ids.cloud_alert_call_image);
                callBg.setBackgroundResource(Drawables.cloud_alert_call_bg);
            }

        } else if (3 == alertIndex) {
            notifAlertLayout.setVisibility(View.VISIBLE);

            if (PackageUtil.isExCmnApp(this)) {
                ImageView notifBg = (ImageView) notifAlertLayout.findViewById(Ids.cloud_alert_notif_image);
                notifBg.setBackgroundResource(Drawables.cloud_alert_notif_bg);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the purchase screen started with request code 1 and a successful result;
        // the state is rechecked unless the result says the payment was via PayPal.
        if (1 == requestCode && RESULT_OK == resultCode) {
            if (null == data) {
                checkPremiumState();
            }
            if (null != data) {
                boolean isPaypal = data.getBooleanExtra("is_paypal", false);
                if (!isPaypal) {
                    checkPremiumState();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Ids.close_button) {
            closeFromAlert();
        } else if (id == Ids.premium_buy_button) {
            onBuyClicked();
        }
    }

    /**
     * Returns true when no payment prompt is needed: either the cloud premium flow is off, or a
     * paid plan is already active. Otherwise it shows the unlock hint and a price line built from
     * package description 2 and returns false.
     */
    public final boolean checkPremiumState() {
        if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
            if (PremiumPlanUtil.isPaidPlanActive()) {
                messageText.setVisibility(View.GONE);
                return true;
            } else {
                showUnlockHint();

                messageText.setVisibility(View.VISIBLE);
                messageText.setText(getString(Strings.cloud_alert_price_format,
                        PremiumPlanUtil.getPackageDescription(2)));

                return false;
            }
        } else {
            messageText.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * With cloud premium, an active plan opens the feature and anything else asks for confirmation
     * before startPurchase. Without it, FeatureGate decides between opening the feature and
     * replacing this screen with AdvancedVersionActivity.
     */
    public final void onBuyClicked() {
        if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
            if (PremiumPlanUtil.isPaidPlanActive()) {
                openAfterAlertScreen();
            } else {
                DialogUtils.showAdvancedCloudDialog(this, () -> startPurchase());
            }
        } else {
            if (FeatureGate.hasPremiumFeatures()) {
                openAfterAlertScreen();
            } else {
                Intent intent = new Intent(this, AdvancedVersionActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Any index other than 2 uses the notification layout, so the default index of 1 also shows
     * the hint there.
     */
    public final void showUnlockHint() {
        LinearLayout unlockHintLayout = null;
        if (2 == alertIndex) {
            unlockHintLayout = (LinearLayout) callAlertLayout.findViewById(Ids.unlock_hint_layout);
        } else {
            unlockHintLayout = (LinearLayout) notifAlertLayout.findViewById(Ids.unlock_hint_layout);
        }

        unlockHintLayout.setVisibility(View.VISIBLE);
        TextView termsTextView = (TextView) unlockHintLayout.findViewById(Ids.unlock_hint_terms_text);
        PhoneUtils.setTermsText(termsTextView, this);
    }

    /**
     * Index 2 opens the call screen and leaves this alert open; index 3 opens notification
     * settings and closes the alert; any other index does nothing.
     */
    public final void openAfterAlertScreen() {
        Intent intent = new Intent();
        if (2 == alertIndex) {
            TelviVexUtil.openTelviVexScreen(this, true);
        } else if (3 == alertIndex) {
            intent.setClass(this, NotifyPersonalizeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public final void startPurchase() {
        // Stops here when the login alert is shown, so no event is logged and no purchase screen
        // opens.
        if (PhoneUtils.showLoginRequiredAlert(this)) {
            return;
        }
        Analytics.trackEvent("new_premium", "premium_click_buy_in_alert");
        showDialog();

        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        intent.putExtra("planId", ConfigManager.getInstance().getCloudPremiumPid());
        intent.putExtra("subsPId", ConfigManager.getInstance().getCloudPremiumPid());
        intent.putExtra("isSubs", true);
        intent.putExtra("price", PremiumPlanUtil.getCurrentPackagePrice());
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("tag", 16);
        intent.putExtra("orderAction", "");

        if (2 == alertIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_alert_call");
        } else if (3 == alertIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_alert_notif");
        }
        // Request code 1 is the value onActivityResult checks before rechecking the premium state.
        startActivityForResult(intent, 1);
    }

    public final void initExtras() {
    }

    public final void trackAlertView() {
        if (2 == alertIndex) {
            Analytics.trackEvent("new_premium", "premium_call_alert_view");
        } else if (3 == alertIndex) {
            Analytics.trackEvent("new_premium", "premium_notif_alert_view");
        }
    }

    /**
     * Reacts only while the app session is idle and dialogs are enabled, and then only to the
     * package-details action, by rerunning checkPremiumState.
     */
    public BroadcastReceiver packageDetailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppSession.getInstance().isIdle && isDialogEnabled()) {
                if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                    checkPremiumState();
                }
            }
        }

    };

    /**
     * For message code 21000 it refreshes the premium state; when arg1 is also 102 it shows a
     * confirm dialog whose confirm closes this screen.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (21000 == msg.what) {
                checkPremiumState();
                if (102 == msg.arg1) {
                    DialogUtils.showConfirmDialog(AdvancedVersionCloudAlertAllActivity.this, new callback.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    });
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Installed on every resume so that, when several screens share this static handler,
        // messages reach the screen most recently resumed.
        CommonRestCallback.uiHandler = uiHandler;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check avoids clearing a handler that another screen installed after this
        // one was resumed.
        if (CommonRestCallback.uiHandler == uiHandler) {
            CommonRestCallback.uiHandler = null;
        }
    }

    public interface ConfirmCallback {
        void onConfirm();
    }
}
