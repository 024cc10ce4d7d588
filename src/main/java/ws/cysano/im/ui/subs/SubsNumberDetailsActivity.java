/*
 * Runs a paywall screen that shows a reserved phone number, a seven-minute countdown and up to two
 * subscription products, then sends the user to payment, to a retention dialog or onward. In
 * first-level mode the number comes from the AdUserRandomPhone singleton. A lock request is
 * answered by a broadcast, which numberReceiver passes through refreshNumberAsync and
 * animateNumberIn into refreshCodeBeanUi. In second-level mode the number arrives as an intent
 * extra. refreshCodeBeanUi restarts the timer, picks a flag and calls loadPlanAndRefresh, which
 * binds plans and asks billing for prices through priceCallback. Product taps reach startPayment,
 * whose country-code branch decides how payment starts.
 */
package ws.cysano.im.ui.subs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import com.airbnb.lottie.LottieAnimationView;

import app.session.AdFlowHelper;
import app.locale.AdUserRandomPhone;
import app.analytics.Analytics;
import analytics.AnalyticsTracker;
import app.analytics.RemoteConfigManager;
import app.billing.BillingViewModel;
import product.ProductDetails;
import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;
import app.fenmenix.text.FenmeNixText;
import app.alerts.ConfigManager;
import app.dialog2.MessageDialog;
import app.gdpr.GdprUtils;
import phone.number.PhoneNumberFormatUtil;
import app.product.PaySubsHelper;
import app.billing3.PurchaseHelper;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import session.SerialExecutor;
import app.util.AppContextHolder;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.DialogUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ThemeHelper;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;
import ws.cysano.im.ui.telvivex.ad_flow.ADFlowPrivateGetAPhoneNumberActivity;
import ws.cysano.im.util.comm.AlphaLinerLayout;

/**
 * Implements OnClickListener itself, and every view in this class that gets a listener is given
 * this, so all taps route through onClick.
 */
public class SubsNumberDetailsActivity extends BasePrivateActivity implements View.OnClickListener {

    public TextView phoneNumberView;
    public TextView termsView;
    public View termsContainer;
    public TextView primaryTitle;
    public TextView secondaryTitle;
    public TextView primaryPrice;
    public TextView secondaryPrice;
    public TextView unavailableText;
    public AlphaLinerLayout primaryContainer;
    public AlphaLinerLayout secondaryContainer;
    public ImageView countryFlag;
    public TextView headerText;
    public View headerBanner;
    public TextView featureTitle1;
    public TextView featureTitle2;
    public TextView featureTitle3;
    public TextView featureTitle4;
    public ImageView loadingIcon;
    public TextView descriptionView;
    public Animation spinAnimation;
    public LinearLayout loadingContainer;
    /**
     * The number currently on screen. It is null until the singleton or the intent supplies one,
     * and startPayment returns early while it is null.
     */
    public CodeBean codeBean;
    /**
     * Built by bindPlanPrices. A non-null primaryProduct is also the gate for showPurchaseDialog,
     * and its buy action always purchases this plan.
     */
    public FenmeNixText.PlanInfo primaryProduct;
    public FenmeNixText.PlanInfo secondaryProduct;
    /**
     * Package group for countryCode from ConfigManager. Its packageId1 and packageId2 feed both
     * the store price query and bindPlanPrices.
     */
    public ConfigManager.ConfigPackageGroup selectedPlan;

    /**
     * Ad info tag read in initFields and used as the label on first-level landing-page events.
     */
    public String adSource;
    /**
     * Copied from codeBean in refreshCodeBeanUi. Codes 1 and 44 get their own branches in pricing
     * and payment, and every other code shares a default branch.
     */
    public int countryCode;
    /**
     * Cleared the first time showPurchaseDialog opens a dialog, so the retention dialog appears at
     * most once per activity instance.
     */
    public boolean firstAttempt = true;
    /**
     * Registered for purchase-related broadcasts in registerConnectivityReceiver and configured by
     * startPayment before each payment attempt. It is unregistered in onDestroy in every mode.
     */
    public InitPhoneNumberDataAfterBuyReceiver purchaseReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);
    /**
     * Set when the countdown ends while the first-level screen is paused. onResume then drops the
     * expired number and loads a new one.
     */
    public boolean pendingPurchase = false;
    /**
     * Read from the isSecondLevelView extra. It selects the source of the number, the analytics
     * event names, which receivers are registered and the payment path for code 1.
     */
    public boolean secondLevel = false;
    /**
     * True between onResume and onPause. The countdown's onFinish uses it to decide whether a
     * dialog can be shown now or must wait.
     */
    public boolean resumed;

    /**
     * Static forwarders that the anonymous timer, observer, receiver and dialog callbacks call.
     * Each one only calls the matching instance method or field on the given activity.
     */
    public static void setCountdownText(SubsNumberDetailsActivity activity, String text, boolean isHigh) {
        activity.setHeaderText(text, isHigh);
    }

    public static boolean tryShowPurchaseDialog(SubsNumberDetailsActivity activity, int backFunc) {
        return activity.showPurchaseDialog(backFunc);
    }

    public static void applyLoadingVisible(SubsNumberDetailsActivity activity, boolean visible) {
        activity.setLoadingVisible(visible);
    }

    public static void refreshPlanUi(SubsNumberDetailsActivity activity) {
        activity.refreshPlanPrices();
    }

    public static void refreshNumberUi(SubsNumberDetailsActivity activity) {
        activity.refreshCodeBeanUi();
    }

    public static boolean isSecondLevel(SubsNumberDetailsActivity activity) {
        return activity.secondLevel;
    }

    public static void setPendingPurchase(SubsNumberDetailsActivity activity, boolean pending) {
        activity.pendingPurchase = pending;
    }

    public static void finishFlow(SubsNumberDetailsActivity activity) {
        activity.finishWithResult();
    }

    public static void startPurchase(SubsNumberDetailsActivity activity, FenmeNixText.PlanInfo plan, boolean isMain) {
        activity.startPayment(plan, isMain);
    }

    public static void openNextScreen(SubsNumberDetailsActivity activity) {
        activity.openMainOrSetup();
    }

    public static void reloadPrices(SubsNumberDetailsActivity activity) {
        activity.loadPurchaseData();
    }

    public static void refreshRandomNumber(SubsNumberDetailsActivity activity) {
        activity.refreshNumberAsync();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system back action takes the same path as the on-screen back button: it logs the
        // tap, tries the retention dialog, and otherwise finishes.
        addBackCallback(this::handleBackClick);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeHelper.applyTheme(this);
        this.setContentView(ResourceIdsGroupG.resourceIdLowerO);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        findViewById(ResourceIds2.privacyPolicyLink).setOnClickListener(this);
        findViewById(ResourceIds2.skipButton).setOnClickListener(this);
        findViewById(ResourceIds2.termsOfServiceLink).setOnClickListener(this);
        // Views must be bound before initFields, which may render the number right away.
        // initFields must run before registration, because registerConnectivityReceiver reads
        // secondLevel and codeBean.
        bindViews();
        initFields();
        registerConnectivityReceiver();
        setLoadingVisible(true);
    }

    private void handleBackClick() {
        trackBackClick();
        // showPurchaseDialog returns true when it shows a dialog, and that dialog's skip then
        // finishes with backFunc 1. So this finish runs only when no dialog was shown.
        if (!showPurchaseDialog(1)) {
            finishWithResult();
        }
    }

    private void bindViews() {
        loadingIcon = findViewById(ResourceIds2.refreshIcon);
        phoneNumberView = findViewById(ResourceIds2.phoneNumberText);
        termsView = findViewById(ResourceIds2.termsText);
        termsView.setOnClickListener(this);
        termsContainer = findViewById(ResourceIds2.termsLayout);
        headerBanner = findViewById(ResourceIds2.statusBarView);
        headerText = findViewById(ResourceIds2.countdownText);
        countryFlag = findViewById(ResourceIds2.countryFlag);
        // setFlags replaces the whole paint flag set, so anti-aliasing has to be turned back on
        // after the underline flag is applied.
        termsView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsView.getPaint().setAntiAlias(true);
        primaryTitle = findViewById(ResourceIds2.primaryTitle);
        primaryPrice = findViewById(ResourceIds2.primaryPrice);
        secondaryTitle = findViewById(ResourceIds2.secondaryTitle);
        secondaryPrice = findViewById(ResourceIds2.secondaryPrice);
        unavailableText = findViewById(ResourceIds2.primaryUnavailableText);
        primaryContainer = findViewById(ResourceIds2.primaryProductLayout);
        primaryContainer.setOnClickListener(this);
        secondaryContainer = findViewById(ResourceIds2.secondaryProductLayout);
        secondaryContainer.setOnClickListener(this);
        loadingContainer = findViewById(ResourceIds2.loadingLayout);
        descriptionView = findViewById(ResourceIds2.descriptionText);
        // Sizes the header spacer view to the status bar height reported by ThemeHelper.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerBanner.getLayoutParams();
        params.height = ThemeHelper.getStatusBarHeight(this);
        headerBanner.setLayoutParams(params);
        featureTitle1 = findViewById(ResourceIds2.featureText1);
        featureTitle2 = findViewById(ResourceIds2.featureText2);
        featureTitle3 = findViewById(ResourceIds2.featureText3);
        featureTitle4 = findViewById(ResourceIds2.featureText4);
    }

    /**
     * Does nothing unless isNonDpUser is true, in which case the feature rows keep their layout
     * text. Otherwise the ad info tag picks one of six sets, dp16 through dp21 mapping to A
     * through F. Set A is also the fallback for any other tag.
     */
    public final void applyFeatureSetFromConfig() {
        ConfigManager config = ConfigManager.getInstance();
        if (config.isNonDpUser()) {
            String tag = config.getAdrInfo();
            if (config.matchesDpTag(tag, "dp16")) {
                applyFeatureSetA();
            } else if (config.matchesDpTag(tag, "dp17")) {
                applyFeatureSetB();
            } else if (config.matchesDpTag(tag, "dp18")) {
                applyFeatureSetC();
            } else if (config.matchesDpTag(tag, "dp19")) {
                applyFeatureSetD();
            } else if (config.matchesDpTag(tag, "dp20")) {
                applyFeatureSetE();
            } else if (config.matchesDpTag(tag, "dp21")) {
                applyFeatureSetF();
            } else {
                applyFeatureSetA();
            }
        }
    }

    /**
     * Each applyFeatureSet method overwrites all four feature titles and sets a left icon on some
     * rows. Rows it does not touch keep their layout icon.
     */
    public final void applyFeatureSetA() {
        featureTitle1.setText("A Real Phone Number");
        featureTitle2.setText("Unlimited Texts & Calls");
        featureTitle3.setText("Cheap International Calling");
        featureTitle4.setText("Cancel Anytime");
        Drawable icon = getResources().getDrawable(ResourceIds.featureIconInternationalCalling);
        featureTitle3.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    public final void applyFeatureSetB() {
        featureTitle1.setText("A Real Phone Number");
        featureTitle2.setText("Free Texts & Calls");
        featureTitle3.setText("Unlimited Usage");
        featureTitle4.setText("Cancel Anytime");
        Drawable icon = getResources().getDrawable(ResourceIds.featureIconUnlimitedUsage);
        featureTitle3.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    public final void applyFeatureSetC() {
        featureTitle1.setText("A Real Phone Number");
        featureTitle2.setText("Free Number for Verification");
        featureTitle3.setText("Unlimited Texts & Calls");
        featureTitle4.setText("Cancel Anytime");
        Drawable icon1 = getResources().getDrawable(ResourceIds.featureIconVerification);
        featureTitle2.setCompoundDrawablesWithIntrinsicBounds(icon1, null, null, null);
        Drawable icon2 = getResources().getDrawable(ResourceIds.featureIconUnlimitedTexts);
        featureTitle3.setCompoundDrawablesWithIntrinsicBounds(icon2, null, null, null);
    }

    public final void applyFeatureSetD() {
        featureTitle1.setText("A Real Phone Number");
        featureTitle2.setText("Free Number for Verification");
        featureTitle3.setText("Burn Numbers Anytime");
        featureTitle4.setText("Cancel Anytime");
        Drawable icon1 = getResources().getDrawable(ResourceIds.featureIconVerification);
        featureTitle2.setCompoundDrawablesWithIntrinsicBounds(icon1, null, null, null);
        Drawable icon2 = getResources().getDrawable(ResourceIds.featureIconBurnNumbers);
        featureTitle3.setCompoundDrawablesWithIntrinsicBounds(icon2, null, null, null);
    }

    public final void applyFeatureSetE() {
        featureTitle1.setText("Disposable Phone Number");
        featureTitle2.setText("End-to-End Encrypted");
        featureTitle3.setText("Blackist & Whitelist");
        featureTitle4.setText("Cancel Anytime");
        Drawable icon1 = getResources().getDrawable(ResourceIds.featureIconDisposableNumber);
        featureTitle1.setCompoundDrawablesWithIntrinsicBounds(icon1, null, null, null);
        Drawable icon2 = getResources().getDrawable(ResourceIds.featureIconVerification);
        featureTitle2.setCompoundDrawablesWithIntrinsicBounds(icon2, null, null, null);
        Drawable icon3 = getResources().getDrawable(ResourceIds.featureIconBlacklist);
        featureTitle3.setCompoundDrawablesWithIntrinsicBounds(icon3, null, null, null);
    }

    public final void applyFeatureSetF() {
        featureTitle1.setText("A Real Phone Number");
        featureTitle2.setText("Free & Unlimited Texts & Calls ");
        featureTitle3.setText("Custom Fake Notification");
        featureTitle4.setText("Cancel Anytime");
        Drawable icon = getResources().getDrawable(ResourceIds.featureIconFakeNotification);
        featureTitle3.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * Showing looks up the Lottie view again and plays it, without changing any visibility. Hiding
     * pauses the animation, removes the loading block and makes both product containers visible.
     * bindPlanPrices may hide a container again, so callers hide loading first and bind prices
     * after.
     */
    public final void setLoadingVisible(boolean visible) {
        if (visible) {
            lottieView = findViewById(ResourceIds2.loadingAnimation);
            lottieView.playAnimation();
        } else {
            if (lottieView != null) {
                lottieView.pauseAnimation();
            }
            loadingContainer.setVisibility(View.GONE);
            primaryContainer.setVisibility(View.VISIBLE);
            secondaryContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Obtained in loadPurchaseData. bindPlanPrices reads store prices from it only once
     * priceFetched is true.
     */
    public BillingViewModel viewModel;
    public LottieAnimationView lottieView;
    public BillingClientLifecycle billingLifecycle;
    /**
     * Lowercased product ids handed to the billing query. priceCallback treats index 0 as the id
     * that proves prices arrived.
     */
    public ArrayList productIds = new ArrayList();
    /**
     * Becomes true once details exist for the first queried id. It switches bindPlanPrices from
     * config-only text to store prices and stops loadPlanAndRefresh from binding again early.
     */
    public boolean priceFetched = false;

    /**
     * Created during construction on the main thread and bound to that thread's looper. It only
     * defers to the default handling, and onResume passes it to each new MyClientInstCallback.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Budget for loadPurchaseData. It is never reset, so it caps price queries for the whole life
     * of the activity.
     */
    public int retryCount = 1;

    /**
     * The post-increment test lets calls proceed while the value read is 1, 2 or 3. For example,
     * the fourth call reads 4, and 4 > 3 returns at once. Both loadPlanAndRefresh and
     * priceCallback's retries use up this budget.
     */
    private void loadPurchaseData() {
        if (this.retryCount++ > 3) {
            return;
        }
        // ViewModelProviders scopes the view model to this activity, so repeated calls return the
        // same BillingViewModel.
        this.viewModel = (BillingViewModel) ViewModelProviders.of(this).get(BillingViewModel.class);
        this.billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();

        // Ids are lowercased here and in every findProductDetails lookup, so the query and the
        // lookups compare the same form.
        if (this.selectedPlan != null && !StringHelper.isBlank(this.selectedPlan.packageId1)) {
            productIds.add(this.selectedPlan.packageId1.toLowerCase());
        }
        if (this.selectedPlan != null && !StringHelper.isBlank(this.selectedPlan.packageId2)) {
            productIds.add(this.selectedPlan.packageId2.toLowerCase());
        }
        PurchaseHelper.observePurchaseList(this, productIds, priceCallback, viewModel, billingLifecycle);
    }

    /**
     * Receives the billing query result as a Boolean. A result only counts as success if details
     * exist for the first requested id. Anything else calls reloadPrices, which retries until
     * retryCount runs out.
     */
    public Observer priceCallback = new Observer() {
        @Override
        public void onChanged(Object o) {
            onPriceLoaded((Boolean) o);
        }

        public void onPriceLoaded(Boolean loaded) {
            if (loaded) {
                ProductDetails details = viewModel.findProductDetails(((String) productIds.get(0)).toLowerCase());
                if (details != null) {
                    priceFetched = true;
                    // Loading is hidden before refreshPlanUi rebinds, so any container that
                    // bindPlanPrices hides stays hidden.
                    setLoadingVisible(false);
                    CMTracer.info("SubsNumberDetailsActivity", "fetch price success");
                    refreshPlanUi(SubsNumberDetailsActivity.this);
                    // Stops observing after success, so later query emissions do not rebind prices
                    // or spend retries.
                    billingLifecycle.productQueryResults.removeObservers(SubsNumberDetailsActivity.this);
                } else {
                    reloadPrices(SubsNumberDetailsActivity.this);
                }
            } else {
                reloadPrices(SubsNumberDetailsActivity.this);
            }
        }
    };

    /**
     * Shown by startPayment when the executor is not idle, in place of starting a payment.
     */
    private void showDisconnectedDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(ResourceIds3.networkErrorTitle);
        dialog.showMessage(ResourceIds3.networkErrorMessage);
        dialog.setConfirmButton(ResourceIds3.dialogOk, null);
        dialog.show();
    }

    /**
     * Rebinds the plans once store prices are known. Every branch binds the same way, and the 44
     * branch also hides the terms link, as loadPlanAndRefresh does.
     */
    private void refreshPlanPrices() {
        if (1 == countryCode) {
            bindPlanPrices(selectedPlan, countryCode);
        } else if (44 == countryCode) {
            bindPlanPrices(selectedPlan, countryCode);
            termsView.setVisibility(View.GONE);
        } else {
            bindPlanPrices(selectedPlan, countryCode);
        }
    }

    /**
     * numberReceiver is registered only in first-level mode, which is why onDestroy guards its
     * unregister. The lock action is added only for a second-level screen with a country code 1
     * number, the one case where startPayment calls lockNumber.
     */
    private void registerConnectivityReceiver() {
        if (!secondLevel) {
            IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_RANDOM_PHONE_NUMBER_FOR_AD_USER");
            PhoneUtils.registerNotExportedReceiver(this, numberReceiver, filter);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        if (secondLevel && codeBean != null && 1 == codeBean.countryCode) {
            filter.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        }
        PhoneUtils.registerNotExportedReceiver(this, purchaseReceiver, filter);
    }

    public final void trackBackClick() {
        if (secondLevel) {
            Analytics.trackEvent("register", "ad_random_phone_2_back_click");
        } else {
            Analytics.trackEvent("register", "ad_random_phone_1_back_click");
        }
    }

    /**
     * Second-level screens log fixed event names. First-level main, secondary and skip events log
     * landing-page names labelled with adSource.
     */
    public final void trackMainButtonClick(boolean isMain) {
        if (isMain) {
            if (secondLevel) {
                Analytics.trackEvent("register", "ad_random_2_main_product_click");
            } else {
                Analytics.trackEventWithLabel("register", "Ad_landing_page_main_button", adSource);
            }
        } else {
            if (secondLevel) {
                Analytics.trackEvent("register", "ad_random_2_vice_product_click");
            } else {
                Analytics.trackEventWithLabel("register", "Ad_landing_page_secondary_button", adSource);
            }
        }
    }

    public final void trackSkipClick() {
        if (secondLevel) {
            Analytics.trackEvent("register", "ad_random_phone_2_skip_click");
        } else {
            Analytics.trackEvent("register", "Ad_landing_page_skip");
        }
    }

    /**
     * Reports RESULT_OK to the caller whether the user paid or backed out.
     */
    public final void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Does nothing if the executor is busy or no number or plan exists. Otherwise it shows the
     * base progress dialog, logs the start, configures purchaseReceiver, and then either opens
     * AndroidPayMainActivity with request code 4 or, for a second-level code 1 number, locks the
     * number through a REST call.
     */
    public final void startPayment(FenmeNixText.PlanInfo plan, boolean isMain) {
        // A non-idle SerialExecutor is treated as a lost connection, logged as a disconnect, and
        // the payment is not attempted.
        if (!(SerialExecutor.getInstance().isIdle)) {
            CMTracer.info("SubsNumberDetailsActivity", "*********** disconnect");
            showDisconnectedDialog();
            return;
        }
        if (codeBean == null || plan == null) {
            return;
        }
        // The dialog opened here is dismissed in the lock-failure catch below or in
        // onActivityResult.
        showDialog();
        trackMainButtonClick(isMain);
        AnalyticsTracker.trackPurchaseStart(plan.price, plan.productId);
        int countryCode = codeBean.countryCode;
        // The static step is set before setupFromCodeBean and is also sent as the intent's tag
        // extra, so the receiver and the payment screen get the same value: 35 on second-level
        // screens and 34 on first-level ones.
        InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep = secondLevel ? 35 : 34;
        purchaseReceiver.setMainProductForGA(isMain);
        if (1 == countryCode) {
            if (!secondLevel) {
                // Whether the plan is a three-day trial is passed to the receiver so it can set up
                // the purchase flag.
                boolean isTrial = PaySubsHelper.isTrial3DayPlan(plan.productId);
                purchaseReceiver.setupFromCodeBean(codeBean, phoneNumberView.getText().toString(),
                        InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep, isTrial);
                Intent payIntent = new Intent(this, AndroidPayMainActivity.class);
                payIntent.putExtra("planId", plan.productId);
                payIntent.putExtra("price", plan.price);
                payIntent.putExtra("tag", InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep);
                payIntent.putExtra("is_renew", false);
                payIntent.putExtra("code_bean", codeBean);
                payIntent.putExtra("receiver_user_id", "");
                payIntent.putExtra("isSubs", true);
                payIntent.putExtra("subsPId", plan.planKey);
                payIntent.putExtra("isMainProductForGA", isMain);
                // Request code 4 is the code that onActivityResult checks for.
                startActivityForResult(payIntent, 4);
            } else {
                // No payment screen opens on this path. The plan goes to purchaseReceiver, which
                // registerConnectivityReceiver subscribed to the lock action for exactly this
                // mode.
                boolean isTrial = PaySubsHelper.isTrial3DayPlan(plan.productId);
                purchaseReceiver.setupFromCodeBean(codeBean, phoneNumberView.getText().toString(),
                        InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep, isTrial);
                purchaseReceiver.setSubsPlan(plan);
                try {
                    CommonRestCall.lockNumber(codeBean.phoneNumber, String.valueOf(codeBean.countryCode),
                            String.valueOf(codeBean.providerId), isTrial);
                } catch (Exception e) {
                    // If the lock call throws, the progress dialog is dismissed so the screen does
                    // not stay blocked.
                    e.printStackTrace();
                    CMTracer.error("SubsNumberDetailsActivity", e.getMessage());
                    dismissDialog();
                }
            }
        } else if (44 == countryCode) {
            // Unlike the other payment intents, this one has no isSubs or subsPId extras. It
            // passes the plan title as packageName and an order JSON built from codeBean.
            purchaseReceiver.setupFromCodeBean(codeBean, phoneNumberView.getText().toString(),
                    InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep, false);
            Intent payIntent = new Intent(this, AndroidPayMainActivity.class);
            payIntent.putExtra("planId", plan.productId);
            payIntent.putExtra("price", plan.price);
            payIntent.putExtra("packageName", plan.title);
            payIntent.putExtra("orderAction", PhoneUtils.buildCodeRequestJson(codeBean, false));
            payIntent.putExtra("tag", InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep);
            payIntent.putExtra("is_renew", false);
            payIntent.putExtra("code_bean", codeBean);
            payIntent.putExtra("receiver_user_id", "");
            payIntent.putExtra("isMainProductForGA", isMain);
            startActivityForResult(payIntent, 4);
        } else {
            // Region and auto-renew state come from CallPlanDao and are handed to the receiver
            // together with the displayed number.
            String region = CallPlanDao.getRegion();
            boolean autoRenewing = !CallPlanDao.isAutoRenewDisabled();
            purchaseReceiver.setupWithDisplayInfo(codeBean, phoneNumberView.getText().toString(),
                    region, autoRenewing,
                    InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep, false);
            Intent payIntent = new Intent(this, AndroidPayMainActivity.class);
            payIntent.putExtra("planId", plan.productId);
            payIntent.putExtra("price", plan.price);
            payIntent.putExtra("packageName", "");
            payIntent.putExtra("orderAction", PhoneUtils.buildCodeRequestJson(codeBean, false));
            payIntent.putExtra("tag", InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep);
            payIntent.putExtra("is_renew", false);
            payIntent.putExtra("code_bean", codeBean);
            payIntent.putExtra("receiver_user_id", "");
            payIntent.putExtra("isSubs", true);
            payIntent.putExtra("subsPId", plan.planKey);
            payIntent.putExtra("showSubsBuyAgainDialog", false);
            payIntent.putExtra("isMainProductForGA", isMain);
            startActivityForResult(payIntent, 4);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 4 other than RESULT_OK with is_paypal true dismisses the dialog
        // and offers the retention dialog with backFunc 3. A cancelled return, or OK with
        // is_paypal false, takes this path. The skip action of backFunc 3 neither finishes nor
        // navigates.
        if (requestCode == 4 && !(resultCode == RESULT_OK && data.getBooleanExtra("is_paypal", false))) {
            dismissDialog();
            showPurchaseDialog(3);
        }
    }

    public final void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Runs from onResume. It clears the cached number in the singleton so that loadSelectedNumber
     * finds null and requests a fresh one.
     */
    public final void handlePendingPurchase() {
        if (pendingPurchase) {
            pendingPurchase = false;
            AdUserRandomPhone.getInstance().setCodeBean(null);
            loadSelectedNumber();
        }
    }

    /**
     * Uses the number cached in the singleton when there is one. Otherwise refreshNumber starts a
     * lock request, and the reply comes back through numberReceiver.
     */
    public final void loadSelectedNumber() {
        codeBean = AdUserRandomPhone.getInstance().getCodeBean();
        if (codeBean == null) {
            refreshNumber();
        } else {
            refreshCodeBeanUi();
        }
    }

    public final void openMoreNumbers() {
        startActivity(new Intent(this, ADFlowPrivateGetAPhoneNumberActivity.class));
    }

    /**
     * When no passcode is set and remote config does not skip setup, this opens password setup
     * with its back button hidden. Otherwise it opens MainActivity as a new customer. This
     * activity is not finished either way.
     */
    public final void openMainOrSetup() {
        if (!(SerialExecutor.getInstance().isPasscodeEnabled())
                && !RemoteConfigManager.getInstance().isSkipSetupPassword()) {
            Intent intent = new Intent(this, SetupPasswordActivity.class);
            intent.putExtra("activity", "AdFlowUserActivity");
            intent.putExtra("hiddenBackBtn", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("newCustomer", true);
            AdFlowHelper.setDefaultPwdModifyFlow();
            startActivity(intent);
        }
    }

    /**
     * Country code 1 covers several regions, and this area-code check decides between the Canada
     * and United States flags.
     */
    public final boolean isAreaCodeSupported(int areaCode) {
        return CountryCodeDatabase.getInstance().isCanadaAreaCode(areaCode);
    }

    /**
     * Needs spinAnimation, which initFields loads only for the first-level view. The countdown is
     * cancelled so it cannot expire while a new number loads; refreshCodeBeanUi restarts it.
     */
    public final void startLoadingAnimation() {
        LinearInterpolator lin = new LinearInterpolator();
        spinAnimation.setInterpolator(lin);
        loadingIcon.startAnimation(spinAnimation);
        cancelCountdown();
    }

    /**
     * The lock is requested only while the executor is idle. Otherwise the spinner keeps turning
     * and the countdown stays cancelled until some later number arrives.
     */
    public final void refreshNumber() {
        startLoadingAnimation();
        if (SerialExecutor.getInstance().isIdle) {
            AdUserRandomPhone.getInstance().requestLock();
        }
    }

    /**
     * Handles the broadcast that a random number is ready. It reads the number from the singleton,
     * not from the intent, then animates it in.
     */
    public BroadcastReceiver numberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GET_RANDOM_PHONE_NUMBER_FOR_AD_USER".equals(action)) {
                codeBean = AdUserRandomPhone.getInstance().getCodeBean();
                refreshRandomNumber(SubsNumberDetailsActivity.this);
            }
        }
    };

    /**
     * Posts to the main thread so that stopping the spinner and the view animation run there.
     */
    public final void refreshNumberAsync() {
        AppContextHolder.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingIcon != null) {
                    loadingIcon.clearAnimation();
                }
                animateNumberIn();
            }
        });
    }

    /**
     * Cancelling before start makes the timer count down from the full 420000 ms again, rather
     * than resuming.
     */
    public final void restartCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.start();
        }
    }

    /**
     * Runs for 420000 ms, seven minutes, ticking every 1000 ms. It is restarted for each new
     * number and cancelled in onDestroy.
     */
    public CountDownTimer countdownTimer = new CountDownTimer(420000L, 1000L) {
        @Override
        public void onFinish() {
            // Passing false selects countdownWarning, the same colour used in the last two
            // minutes.
            setCountdownText(SubsNumberDetailsActivity.this, "00:00", false);
            if (resumed) {
                // Both branches make the same call, so a resumed screen offers the retention
                // dialog at expiry on both levels, with skip finishing the activity.
                if (isSecondLevel(SubsNumberDetailsActivity.this)) {
                    tryShowPurchaseDialog(SubsNumberDetailsActivity.this, 1);
                } else {
                    tryShowPurchaseDialog(SubsNumberDetailsActivity.this, 1);
                }
            } else if (!isSecondLevel(SubsNumberDetailsActivity.this)) {
                // A paused first-level screen defers the work: onResume sees pendingPurchase and
                // replaces the expired number. Paused second-level screens do nothing.
                setPendingPurchase(SubsNumberDetailsActivity.this, true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 125000 ms left gives 125 seconds, and 125 > 120 keeps the normal colour.
            // 90000 ms gives 90, which switches to the warning colour.
            int seconds = (int) (millisUntilFinished / 1000);
            String timeText = DateUtil.formatDurationMs(seconds);
            setCountdownText(SubsNumberDetailsActivity.this, timeText, seconds > 120);
        }
    };

    /**
     * Shrinks the text from the '.' up to, but not including, the '/' to 11 dp. For "9.99/month"
     * the span runs over indexes 1 to 4 and covers ".99". If either character is missing, indexOf
     * returns -1 and setSpan throws, so the catch shows the plain text.
     */
    public final void setStyledPrice(TextView target, String fullPrice) {
        try {
            SpannableString styled = new SpannableString(fullPrice);
            int start = fullPrice.indexOf(".");
            int end = fullPrice.indexOf("/");
            styled.setSpan(new AbsoluteSizeSpan(11, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            target.setText(styled);
        } catch (Exception e) {
            e.printStackTrace();
            target.setText(fullPrice);
        }
    }

    /**
     * Slides the old number up 100 px and fades it out over 400 ms. The text swaps at 300 ms,
     * before the exit ends, and a new animation on the same properties takes over, sliding in from
     * 100 px below over 300 ms.
     */
    public void animateNumberIn() {
        phoneNumberView.animate().translationY(-100).alpha(0).setDuration(400).start();
        AppContextHolder.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCodeBeanUi();
                phoneNumberView.setAlpha(0f);
                phoneNumberView.setTranslationY(100);
                phoneNumberView.animate().translationY(0).alpha(1).setDuration(300).start();
            }
        }, 300L);
    }

    /**
     * isHigh true selects countdownNormal and false selects countdownWarning. onTick passes true
     * while more than 120 seconds remain.
     */
    public final void setHeaderText(String text, boolean isHigh) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString textSpan = createColoredText(text, isHigh ? ColorRes.countdownNormal : ColorRes.countdownWarning);
        builder.append(textSpan);
        headerText.setText(builder);
    }

    /**
     * Returns false, so the caller runs its own default, if a dialog was already shown or
     * primaryProduct is still null. Otherwise it shows the trial-style dialog when either plan is
     * a three-day trial, and the details dialog when neither is.
     */
    public final boolean showPurchaseDialog(final int backFunc) {
        if (firstAttempt && primaryProduct != null) {
            firstAttempt = false;
            boolean isTrialOrHasTrial = false;
            if (primaryProduct != null && PaySubsHelper.isTrial3DayPlan(primaryProduct.productId)) {
                isTrialOrHasTrial = true;
            }
            if (secondaryProduct != null && PaySubsHelper.isTrial3DayPlan(secondaryProduct.productId)) {
                isTrialOrHasTrial = true;
            }
            if (isTrialOrHasTrial) {
                DialogUtils.showSubsNumberSpanDialog(this, new PurchaseCallback() {
                    @Override
                    public void onSkip() {
                        // backFunc 1 finishes with a result and 2 opens the next screen. Any other
                        // value, such as the 3 passed from onActivityResult, just lets the dialog
                        // go.
                        if (1 == backFunc) {
                            finishFlow(SubsNumberDetailsActivity.this);
                        } else if (2 == backFunc) {
                            openNextScreen(SubsNumberDetailsActivity.this);
                        }
                    }

                    @Override
                    public void onBuy() {
                        // Buying from either dialog purchases primaryProduct as the main product,
                        // even if the secondary plan is the trial.
                        startPurchase(SubsNumberDetailsActivity.this, primaryProduct, true);
                    }
                });
            } else {
                DialogUtils.showSubsDetailsDialog(this, new PurchaseCallback() {
                    @Override
                    public void onSkip() {
                        if (1 == backFunc) {
                            finishFlow(SubsNumberDetailsActivity.this);
                        } else if (2 == backFunc) {
                            openNextScreen(SubsNumberDetailsActivity.this);
                        }
                    }

                    @Override
                    public void onBuy() {
                        startPurchase(SubsNumberDetailsActivity.this, primaryProduct, true);
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * The skip and buy actions that the dialogs in DialogUtils call back into.
     */
    public interface PurchaseCallback {
        void onSkip();
        void onBuy();
    }

    /**
     * Both modes log a view event and end with applyFeatureSetFromConfig. First level loads or
     * requests a number from the singleton. Second level hides the refresh and more-numbers
     * buttons and renders the number passed in the intent.
     */
    public void initFields() {
        secondLevel = getIntent().getBooleanExtra("isSecondLevelView", false);
        AnalyticsTracker.trackScreenView();
        adSource = ConfigManager.getInstance().getAdrInfo();
        if (!secondLevel) {
            Analytics.trackEvent("register", "ad_random_phone_info_1_view");
            Analytics.trackEventWithLabel("register", "Ad_landing_page", adSource);
            spinAnimation = AnimationUtils.loadAnimation(this, AnimRes.rotateLoading);
            loadSelectedNumber();
        } else {
            Analytics.trackEvent("register", "ad_random_phone_info_2_view");
            View unlockBtn = findViewById(ResourceIds2.refreshButton);
            unlockBtn.setOnClickListener(this);
            unlockBtn.setVisibility(View.GONE);
            View moreNumbers = findViewById(ResourceIds2.moreNumbersButton);
            moreNumbers.setOnClickListener(this);
            moreNumbers.setVisibility(View.GONE);
            // If the extra is missing, codeBean stays null and refreshCodeBeanUi does nothing,
            // which leaves the plans unbound.
            codeBean = getIntent().getParcelableExtra("code_bean");
            refreshCodeBeanUi();
        }
        applyFeatureSetFromConfig();
    }

    /**
     * Does nothing while codeBean is null. Otherwise it restarts the countdown, shows the number,
     * hides loading, binds plans and starts the price query, and sets the flag.
     */
    public final void refreshCodeBeanUi() {
        if (codeBean != null) {
            restartCountdown();
            setPhoneNumberText();
            countryCode = codeBean.countryCode;
            setLoadingVisible(false);
            // Runs after setLoadingVisible(false), so bindPlanPrices can hide an empty product
            // container after loading has revealed both.
            loadPlanAndRefresh();

            // Clears the previous flag first, so a country code with no case below shows no flag
            // rather than the previous one.
            countryFlag.setBackgroundResource(0);
            switch (countryCode) {
                case 1:
                    if (isAreaCodeSupported(codeBean.areaCode)) {
                        countryFlag.setBackgroundResource(ResourceIds.flagCanada);
                    } else {
                        countryFlag.setBackgroundResource(ResourceIds.flagUnitedStates);
                    }
                    break;
                case 44:
                    countryFlag.setBackgroundResource(ResourceIds.flagUnitedKingdom);
                    break;
                case 61:
                    countryFlag.setBackgroundResource(ResourceIds.flagAustralia);
                    break;
                case 60:
                    countryFlag.setBackgroundResource(ResourceIds.flagMalaysia);
                    break;
                case 48:
                    countryFlag.setBackgroundResource(ResourceIds.flagPoland);
                    break;
                case 45:
                    countryFlag.setBackgroundResource(ResourceIds.flagDenmark);
                    break;
                case 32:
                    countryFlag.setBackgroundResource(ResourceIds.flagBelgium);
                    break;
                case 43:
                    countryFlag.setBackgroundResource(ResourceIds.flagAustria);
                    break;
                case 31:
                    countryFlag.setBackgroundResource(ResourceIds.flagNetherlands);
                    break;
                case 33:
                    countryFlag.setBackgroundResource(ResourceIds.flagFrance);
                    break;
                case 46:
                    countryFlag.setBackgroundResource(ResourceIds.flagSweden);
                    break;
            }
        }
    }

    /**
     * The plan group is chosen again from the current countryCode on every call. loadPurchaseData
     * is called even when prices are already known, with only retryCount limiting the queries.
     */
    public final void loadPlanAndRefresh() {
        selectedPlan = ConfigManager.getInstance().getPackageGroup(countryCode);
        // Bind the plans without store prices until the prices have been fetched
        if (!priceFetched) {
            if (1 == countryCode) {
                bindPlanPrices(selectedPlan, countryCode);
            } else if (44 == countryCode) {
                bindPlanPrices(selectedPlan, countryCode);
                termsView.setVisibility(View.GONE);
            } else {
                bindPlanPrices(selectedPlan, countryCode);
            }
        }
        loadPurchaseData();
    }

    /**
     * Code 1 numbers are shown as "+1" followed by codeBean's national format. All others pass the
     * raw number to PhoneNumberFormatUtil's international format.
     */
    public final void setPhoneNumberText() {
        if (codeBean != null) {
            if (1 == codeBean.countryCode) {
                String formatted = codeBean.formatNationalNumber();
                String countryPrefix = "+1";
                phoneNumberView.setText(countryPrefix + formatted);
            } else {
                String formatted = codeBean.phoneNumber;
                formatted = PhoneNumberFormatUtil.formatInternational(formatted);
                phoneNumberView.setText(formatted);
            }
        }
    }

    /**
     * A product container is hidden when its package id is blank or its plan info has no price.
     * priceText stays empty until store details exist, after priceFetched, and whatever price text
     * results is given to buildPlanInfo.
     */
    public final void bindPlanPrices(ConfigManager.ConfigPackageGroup plans, int countryCode) {
        String priceText = "";
        if (plans != null && !StringHelper.isBlank(plans.packageId1)) {
            if (viewModel != null && priceFetched) {
                ProductDetails details = viewModel.findProductDetails(plans.packageId1.toLowerCase());
                if (details != null) {
                    priceText = details.getFormattedPrice();
                }
            }
            primaryProduct = new FenmeNixText().buildPlanInfo(plans.packageId1, countryCode, priceText);
            if (primaryProduct == null || StringHelper.isBlank(primaryProduct.price)) {
                primaryContainer.setVisibility(View.GONE);
            } else {
                primaryTitle.setVisibility(View.VISIBLE);
                primaryPrice.setVisibility(View.VISIBLE);
                unavailableText.setVisibility(View.GONE);
                // A primary three-day trial with GDPR enabled shows the free-trial title and
                // formatted price. With GDPR disabled, the title and price are hidden and the
                // unavailable text is shown.
                if (PaySubsHelper.isTrial3DayPlan(plans.packageId1)) {
                    if (GdprUtils.isEnabled()) {
                        primaryTitle.setText(getString(ResourceIds3.freeTrialTitle));
                        setStyledPrice(primaryPrice, getString(ResourceIds3.freeTrialPriceFormat, primaryProduct.summary));
                    } else {
                        primaryTitle.setVisibility(View.GONE);
                        primaryPrice.setVisibility(View.GONE);
                        unavailableText.setVisibility(View.VISIBLE);
                    }
                } else {
                    primaryTitle.setText(primaryProduct.title);
                    setStyledPrice(primaryPrice, primaryProduct.summary);
                }
            }
        } else {
            primaryContainer.setVisibility(View.GONE);
        }
        if (plans != null && !StringHelper.isBlank(plans.packageId2)) {
            if (viewModel != null && priceFetched) {
                ProductDetails details = viewModel.findProductDetails(plans.packageId2.toLowerCase());
                if (details != null) {
                    priceText = details.getFormattedPrice();
                }
            }
            secondaryProduct = new FenmeNixText().buildPlanInfo(plans.packageId2, countryCode, priceText);
            if (secondaryProduct == null || StringHelper.isBlank(secondaryProduct.price)) {
                secondaryContainer.setVisibility(View.GONE);
            } else {
                // The secondary trial plan has no GDPR check and always shows the free-trial title
                // and price.
                if (PaySubsHelper.isTrial3DayPlan(plans.packageId2)) {
                    secondaryTitle.setText(getString(ResourceIds3.freeTrialTitle));
                    setStyledPrice(secondaryPrice, getString(ResourceIds3.freeTrialPriceFormat, secondaryProduct.summary));
                } else {
                    secondaryTitle.setText(secondaryProduct.title);
                    setStyledPrice(secondaryPrice, secondaryProduct.summary);
                }
            }
        } else {
            secondaryContainer.setVisibility(View.GONE);
        }
        updateDescription(primaryProduct, secondaryProduct);
    }

    /**
     * Starts with the subscription terms prefix, then the primary description, the secondary
     * description on a new line, and the free-trial terms on a new line if either plan is a
     * three-day trial. Blank or null parts are skipped.
     */
    public final void updateDescription(FenmeNixText.PlanInfo primary, FenmeNixText.PlanInfo secondary) {
        if (descriptionView != null) {
            StringBuffer sb = new StringBuffer(getString(ResourceIds3.subscriptionTermsPrefix));
            if (primary != null && !StringHelper.isBlank(primary.description)) {
                sb.append(primary.description);
            }
            if (secondary != null && !StringHelper.isBlank(secondary.description)) {
                sb.append("\n");
                sb.append(secondary.description);
            }
            if ((primary != null && PaySubsHelper.isTrial3DayPlan(primary.productId))
                    || (secondary != null && PaySubsHelper.isTrial3DayPlan(secondary.productId))) {
                sb.append("\n");
                sb.append(getString(ResourceIds3.freeTrialTerms));
            }
            descriptionView.setText(sb.toString());
        }
    }

    /**
     * Colours the whole string with one span, from 0 to text.length().
     */
    public final SpannableString createColoredText(String text, int colorRes) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(colorRes)), 0, text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickGuard treats as too fast are dropped, so a double tap cannot start two
        // payments or open two screens.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int clickId = v.getId();
        if (clickId == ResourceIds2.refreshButton) {
            Analytics.trackEvent("register", "ad_random_phone_1_refresh_click");
            refreshNumber();
            return;
        } else if (clickId == ResourceIds2.termsText) {
            Analytics.trackEvent("register", "ad_random_terms_click");
            // setFlags(0) removes the underline that bindViews set, so anti-aliasing is turned
            // back on before the terms container is shown.
            termsView.getPaint().setFlags(0);
            termsView.getPaint().setAntiAlias(true);
            termsView.invalidate();
            termsContainer.setVisibility(View.VISIBLE);
            return;
        } else if (clickId == ResourceIds2.backButton) {
            trackBackClick();
            // Back and skip both try the retention dialog first, with backFunc 1 and 2 so that its
            // skip does what the button would have done.
            if (!showPurchaseDialog(1)) {
                finishWithResult();
            }
            return;
        } else if (clickId == ResourceIds2.skipButton) {
            trackSkipClick();
            if (!showPurchaseDialog(2)) {
                openMainOrSetup();
            }
            return;
        } else if (clickId == ResourceIds2.moreNumbersButton) {
            Analytics.trackEvent("register", "ad_random_1_more_nums_click");
            openMoreNumbers();
            return;
        } else if (clickId == ResourceIds2.primaryProductLayout) {
            // The tapped plan may be null if bindPlanPrices never built it, and startPayment
            // returns early in that case.
            startPayment(primaryProduct, true);
            return;
        } else if (clickId == ResourceIds2.secondaryProductLayout) {
            startPayment(secondaryProduct, false);
            return;
        } else if (clickId == ResourceIds2.termsOfServiceLink) {
            Intent intent = new Intent();
            // WebViewActivity gets type "0" for the terms-of-service link and "1" for the privacy
            // policy link.
            intent.putExtra("type", "0");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
            return;
        } else if (clickId == ResourceIds2.privacyPolicyLink) {
            Intent intent = new Intent();
            intent.putExtra("type", "1");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // numberReceiver is registered only in first-level mode, so unregistering it on a
        // second-level screen throws IllegalArgumentException, which is ignored.
        if (numberReceiver != null) {
            try {
                unregisterReceiver(numberReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered in second-level mode
            }
        }
        // purchaseReceiver is registered in both modes, so no guard is needed here.
        unregisterReceiver(purchaseReceiver);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // First-level screens clear the singleton's number so the next visit requests a fresh one.
        // The second level's number came from the intent and is left alone.
        if (!secondLevel) {
            AdUserRandomPhone.getInstance().setCodeBean(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before handlePendingPurchase so a number replaced here starts while the screen
        // counts as resumed.
        resumed = true;
        handlePendingPurchase();
        // A new MyClientInstCallback carrying handler is created and registered with Jucore on
        // every resume.
        MyClientInstCallback cb = new MyClientInstCallback(this);
        cb.registHandler(handler);
        Jucore.getInstance().registInstCallback(cb);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so a countdown that ends while paused defers its dialog through pendingPurchase
        // instead of showing it.
        resumed = false;
    }
}
