/*
 * Lets the user confirm a chosen private phone number and either lock it for a free trial, go on
 * to paid packages, or rebind it to an existing call plan when the launching intent carries a
 * coupon. Button taps and lifecycle hooks start requests through CommonRestCall or the Jucore
 * BriveTo instance. The replies come back as broadcasts that resultReceiver dispatches by action,
 * which chains further requests, writes PhoneBean and Callplan rows through CallPlanDao, and
 * finally routes through dispatchNextScreen. State is shared across these callbacks in public
 * fields (codeBean, displayName, primary, the order fields and several one-shot flags), so the
 * order of broadcasts decides which save path runs. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.PurchaseNumberHelper;
import app.analytics.BriveToNotifier;
import app.billing.BillingViewModel;
import app.billing3.PurchaseHelper;
import app.billing3.SkuMapper;
import app.callbacks.UpdateCallback;
import app.fenmenix.text.ConfigUsPackageGroup;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.guide2.GuideKeys;
import app.locale.PackageConfig;
import app.locale.RandomFreeTrialNumberManager;
import app.more.PromptDialog;
import app.product.AccountSession;
import app.product.PaySubsHelper;
import app.profile.UserProfile;
import app.telvivex.gift.GiftTrialManager;
import product.ProductDetails;
import ws.cysano.im.R;
import app.trial.TrialChecker;
import app.util.AppContextHolder;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ThemeHelper;

import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.CountryCodeDatabase;
import app.db2.SettingDao;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

public class PrivateConfirmPhoneNumberActivity extends BasePrivateActivity
        implements View.OnClickListener {
    /**
     * The free-trial button view, looked up only when showTrialButton(true) runs.
     */
    public TextView trialBadge;
    public ImageView countryFlag;
    public LinearLayout contentLayout;
    public ScrollView scrollView;
    /**
     * Set by updateContinueButton in the coupon flow; openNumberDetails then forwards codeBean's
     * number even when the intent already supplied one.
     */
    public boolean showContinue = false;
    /**
     * The number being confirmed, taken from the "code_bean" extra or from
     * RandomFreeTrialNumberManager; most handlers dereference it without a null check.
     */
    public CodeBean codeBean;
    public String formattedNumber;
    public String displayName;
    /**
     * Non-empty when the screen was opened with "confirmViewFromGetANumber", which selects the
     * random-trial path in onCreate and the 3-second give-up check in loadRandomTrialNumber.
     */
    public String fromGetANumber;
    /**
     * True when CallPlanDao reports no primary number yet, so the number being confirmed becomes
     * primary; copied into codeBean.codeVerified and into the setting request's primaryFlag.
     */
    public boolean primary;
    /**
     * Guards dispatchNextScreen so that only the first successful result navigates away, even if
     * several broadcasts reach a save path.
     */
    public boolean resultPending = true;
    public boolean isUsPhone = false;
    /**
     * productId, paymentId, callPlanId, orderNo and orderStatus are filled from the
     * GET_ORDER_RESULT broadcast and read later by onTrialPurchased and saveTrialCallPlan.
     */
    public String productId;
    public int callPlanId;
    public long orderNo;
    public String paymentId;
    public int orderStatus;
    /**
     * Cached copy of the "notFirstEnterConfirmPhoneNumberActivity" setting, read in
     * updateContinueButton; onStop writes the setting while this is still false.
     */
    public boolean notFirstEnter;

    /**
     * Plan configuration loaded in showTrialButton; its package5 id feeds the billing lookup, the
     * trial description and the purchase intent, so those paths need showTrialButton(true) to have
     * run first.
     */
    public ConfigUsPackageGroup selectedPackage;
    public String planId;
    /**
     * Request code for PrivateFreeTrialAlertAgainActivity, matched in onActivityResult; it differs
     * from the payment screen's code 4.
     */
    public static int alertRequestCode = 5;
    /**
     * trialShown and alertPending together make onRestart show the alert screen once after the
     * user left through openMorePackages while the trial button was visible.
     */
    public boolean alertPending = true;
    public boolean trialShown = false;
    public boolean enabled = true;

    /**
     * True while startTrialFlow waits for a random trial number; cleared once
     * loadRandomTrialNumber obtains one.
     */
    public boolean trialInProgress = false;
    /**
     * Set when a GET_PRIVATE_NUMBER_PACKAGE_DETAILS reply arrives, so the following
     * SET_PRIVATE_NUMBER_PARAM reply is treated as a completed trial purchase instead of a plain
     * number save; reset after that use.
     */
    public boolean paramStatus = false;
    /**
     * Receives the server replies for every request this screen starts and turns each into the
     * next step; most branches only act when the broadcast's command_tag is 2, the tag the Jucore
     * calls below pass.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Replies that arrive while the base class reports the dialog as not enabled are
            // dropped entirely.
            if (!isDialogEnabled()) {
                return;
            }

            String action = intent.getAction();

            if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                // When the lock reply marks the number as a free-trial number, the flow goes
                // straight to the payment screen instead of the package lists.
                boolean doRebind = intent.getBooleanExtra("phoneNumberIsFreeTrial", false);

                if (intent.getBooleanExtra("lock_phone_number", false)) {
                    if (codeBean.codeSent) {
                        PurchaseNumberHelper.recordPurchaseNumber("lock_vanity_number_request_ss");
                    } else {
                        PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_success");
                    }
                    PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_ss_all");

                    // Copies the display name and primary choice into codeBean before it is handed
                    // to the package or payment screens as the "code_bean" extra.
                    codeBean.codeToken = displayName;
                    codeBean.codeVerified = primary;
                    if (doRebind) {
                        // Returns without dismissing the loading dialog; onActivityResult
                        // dismisses it when the payment screen returns.
                        startPurchase();
                        return;
                    }
                    // Country code 1 goes to PrivateSelectPackageActivity; any other country code
                    // goes to the multi-country package screen.
                    if (codeBean.countryCode == 1) {
                        openMorePackages();
                    } else {
                        openOtherPackages();
                    }
                    dismissDialog();
                } else {
                    if (codeBean.codeSent) {
                        PurchaseNumberHelper.recordPurchaseNumberValue("lock_vanity_number_request_fail", intent.getIntExtra("errCode", -1));
                    } else {
                        PurchaseNumberHelper.recordPurchaseNumberValue("lock_phone_number_request_fail", intent.getIntExtra("errCode", -1));
                    }

                    // Maps the lock error to a toast: -1 and -2 show the no-service text, 0 shows
                    // nothing, 660 shows the apply-limit text and any other code the network
                    // failure text; the failure dialog follows in every case and finishes the
                    // screen when confirmed.
                    int err = intent.getIntExtra("errCode", -1);
                    switch (err) {
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.ContactSync_StatusNoService,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        case 660:
                            Toast.makeText(context, R.string.CountryCode_ApplyLimit, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.TelviVex_FailDueToNetwork,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }

                    showFailureDialog();
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER".equals(action)) {
                boolean resultTrial = intent.getBooleanExtra("result", false);
                if (resultTrial) {
                    applyNumberSetting();
                } else {
                    Toast.makeText(context, R.string.TelviVex_FailDueToNetwork,
                            Toast.LENGTH_LONG).show();
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                // Reply to RebindPhoneNumToCallPlan: only errCode 0 with result 0 and no "coupon"
                // extra in the broadcast counts as success; every other outcome shows a toast and
                // drops the loading dialog.
                int cmdTag = intent.getIntExtra("command_tag", 0);
                if (cmdTag == 2) {
                    int err = intent.getIntExtra("errCode", -1);
                    switch (err) {
                        case 0:
                            int order = intent.getIntExtra("result", -1);
                            if (order == 0) {
                                String recepitData = intent.getStringExtra("coupon");
                                if (StringHelper.isEmpty(recepitData)) {
                                    int callPlanId = intent.getIntExtra("callPlanId", 0);

                                    CMTracer.info("PrivateConfirmPhone", "has confirm rebind phonenumber:" +
                                            codeBean.phoneNumber + ", callplanid:" + callPlanId);
                                    Callplan callPlan = CallPlanDao.getCallPlanById(callPlanId);
                                    // A gift plan (giftFlag 1, a product id and a positive
                                    // giftSender) also updates the related received-notice chat
                                    // message with the plan tier derived from its product id.
                                    if (callPlan != null && callPlan.giftFlag == 1 && !StringHelper.isEmpty(callPlan.productId) && callPlan.giftSender > 0L) {
                                        CMTracer.info("PrivateConfirmPhone", "giftCallPlan , update msg with no msgId , productId:" + callPlan.productId + ", giftSender:" + callPlan.giftSender);
                                        ChatGroupMessageTable.updateColumnForReceivedNotice(null, 1,
                                                "messageHigh", callPlan.giftSender,
                                                new SkuMapper().getPlanTier(callPlan.productId));
                                    }

                                    // Binds the plan locally for the current user, clears the
                                    // session's server URL and tells any open reselect screen to
                                    // close before the number is stored.
                                    CallPlanDao.bindCallPlan(
                                            String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                            callPlanId);
                                    AppSession.getInstance().setServerUrl(null);
                                    Intent closeIntent = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                                    closeIntent.setPackage(PrivateConfirmPhoneNumberActivity.this.getPackageName());
                                    PrivateConfirmPhoneNumberActivity.this.sendBroadcast(closeIntent);

                                    // The loading dialog stays up here: applyNumberSetting's reply
                                    // arrives as SET_PRIVATE_NUMBER_PARAM, which dismisses it and,
                                    // with paramStatus false, runs saveManagedNumber and then
                                    // dispatchNextScreen.
                                    saveNumberToDb();
                                    requestNumberList();
                                    requestBalance();
                                    applyNumberSetting();
                                } else {
                                    Toast.makeText(context, R.string.TelviVex_FailDueToNetwork, Toast.LENGTH_LONG)
                                            .show();
                                    dismissDialog();
                                }
                            } else {
                                Toast.makeText(context, R.string.TelviVex_FailDueToNetwork, Toast.LENGTH_LONG).show();
                                dismissDialog();
                            }
                            break;
                        case -2:
                            Toast.makeText(context, R.string.ContactSync_StatusNoService, Toast.LENGTH_LONG)
                                    .show();
                            dismissDialog();
                            break;
                        default:
                            Toast.makeText(context, R.string.TelviVex_FailDueToNetwork, Toast.LENGTH_LONG)
                                    .show();
                            dismissDialog();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                int cmdTag = intent.getIntExtra("command_tag", 0);
                if (cmdTag == 2) {
                    // paramStatus decides which save path this setting reply completes; it is
                    // reset so a later setting reply goes back to saveManagedNumber.
                    if (paramStatus) {
                        onTrialPurchased(intent.getBooleanExtra("param_staus", false));
                        paramStatus = false;
                    } else {
                        saveManagedNumber(intent.getBooleanExtra("param_staus", false));
                    }
                }
                // The dialog is dismissed for this action whatever the command tag is.
                dismissDialog();
            } else if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                int cmdTag = intent.getIntExtra("command_tag", 0);
                if (cmdTag == 2) {
                    // Flags the next setting reply as the end of a trial purchase, then sends the
                    // number setting that produces that reply.
                    paramStatus = true;
                    applyNumberSetting();
                }
            } else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {
                int cmdTag = intent.getIntExtra("command_tag", 0);
                if (cmdTag == 2) {
                    // Stores the order fields first, because onTrialPurchased below and any later
                    // call read them from the fields rather than from the intent.
                    productId = intent.getStringExtra("productId");
                    paymentId = intent.getStringExtra("paymentId");
                    callPlanId = intent.getIntExtra("callPlanId", 0);
                    orderNo = intent.getLongExtra("orderNO", -1L);
                    orderStatus = intent.getIntExtra("orderStatus", -1);
                    // Order status 5 runs the trial-purchase save at once; onTrialPurchased then
                    // skips the phone-number row for this status but still records the trial plan
                    // and navigates.
                    if (orderStatus == 5) {
                        onTrialPurchased(false);
                    }
                    if (intent.getBooleanExtra("result", false)) {
                        saveNumberToDb();

                        // Status 1 additionally broadcasts REFRESH_PHONE_NUMBER within this
                        // package after the number is saved.
                        if (orderStatus == 1) {
                            Intent refresh = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                            refresh.setPackage(getPackageName());
                            sendBroadcast(refresh);
                        }
                    } else {
                        dismissDialog();
                    }
                }
            } else if ("action_get_random_free_trail_phone_number".equals(action)) {
                // Another attempt triggered by a broadcast, used when the first
                // loadRandomTrialNumber call found no number yet.
                loadRandomTrialNumber();
            }
        }
    };

    /**
     * Builds the screen and picks one of two start paths: a number passed in "code_bean", or, when
     * "confirmViewFromGetANumber" is set, a random free-trial number with the trial offer shown at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::handleBackPressed);

        setContentView(R.layout.activity_confirm_phone_number);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.buyThisNumberButton).setOnClickListener(this);
        findViewById(R.id.freeTrialButton).setOnClickListener(this);
        setTitleText(getString(R.string.TelviVex_Confirm));

        initViews();
        // The receiver must be registered before either start path, since both can trigger
        // requests whose replies arrive as broadcasts.
        registerConnectivityReceiver();

        fromGetANumber = getIntent().getStringExtra("confirmViewFromGetANumber");
        if (StringHelper.isEmpty(fromGetANumber)) {
            initFields();
        } else {
            startTrialFlow();
        }

        // Runs after both paths, so in the random-trial path it may run before codeBean is set;
        // the exception that follows is caught inside updateCountryFlag.
        updateCountryFlag();
    }

    /**
     * Used for the system back action and the back button: logs which buttons were visible, then
     * leaves the screen.
     */
    private void handleBackPressed(){
        if (findViewById(R.id.freeTrialButton).getVisibility() == View.VISIBLE) {
            PurchaseNumberHelper.recordPurchaseNumber("ft_number_confirm_back_btn");
            if(findViewById(R.id.buyThisNumberButton).getVisibility() == View.VISIBLE) {
                Analytics2.sendEvent(this, "Subs", "subs_confirmview_click_back_show_two_btn", null, 0L);
            }else {
                Analytics2.sendEvent(this, "Subs", "subs_confirmview_click_back_only_show_trial_btn", null, 0L);
            }
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("no_ft_number_confirm_back_btn");
            if(findViewById(R.id.buyThisNumberButton).getVisibility() == View.VISIBLE) {
                Analytics2.sendEvent(this, "Subs", "subs_confirmview_click_back_only_show_continue_btn", null, 0L);
            }
            else {
                Analytics2.sendEvent(this, "Subs", "subs_confirmview_click_back_no_btn", null, 0L);
            }
        }


        // With a coupon extra and not launched from MyProfileEditActivity, the coupon "100000"
        // simply closes the screen, while any other coupon opens PrivateInterimActivity carrying
        // that coupon before this screen finishes.
        if(!"MyProfileEditActivity".equals(getIntent().getStringExtra("from")) && !StringHelper.isEmpty(getIntent().getStringExtra("coupon"))){
            if(getIntent().getStringExtra("coupon").equals("100000")) {
                finish();
            }else{
                Intent intent1 = new Intent(PrivateConfirmPhoneNumberActivity.this, PrivateInterimActivity.class);
                intent1.putExtra("coupon", getIntent().getStringExtra("coupon"));
                startActivity(intent1);
            }
        }

        // Runs on every path, so back always closes this screen.
        finish();

    }

    /**
     * Receives the billing product query result for planId; a found product replaces the
     * placeholder trial text with the real price and stops observing, otherwise
     * setupBillingViewModel retries until its attempt limit.
     */
    public Observer<Boolean> billingObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean b) {
            if(b){
                // planId is lower-cased before the lookup, so the configured id may use either
                // case.
                ProductDetails productDetails = packageViewModel.findProductDetails(planId.toLowerCase());
                if(productDetails != null) {
                    trialPanel.setVisibility(View.GONE);
                    setGooglePrice(productDetails.getPrice());
                    CMTracer.info("PrivateConfirmPhone", "p = " + productDetails.getProductId() + " " + productDetails.getPrice());
                    // Observers are removed only after a product is found; on a miss the retry in
                    // setupBillingViewModel registers through PurchaseHelper again.
                    billingLifecycle.productQueryResults.removeObservers(PrivateConfirmPhoneNumberActivity.this);
                    return;
                }
                setupBillingViewModel();
                return;
            }
            setupBillingViewModel();
        }
    };

    /**
     * Creates the shared loading dialog used by showDialog and dismissDialog, and schedules the
     * terms scroll 500 ms later, after the first layout has positioned the views.
     */
    private void initViews() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);

        contentLayout = findViewById(R.id.contentLayout);
        countryFlag = findViewById(R.id.countryFlag);
        scrollView = findViewById(R.id.scrollView);

        AppContextHolder.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToTrialButton();
            }
        }, 500L);
    }

    /**
     * Reads the number passed by the caller; without "code_bean" the screen logs the event and
     * finishes immediately.
     */
    private void initFields() {
        codeBean = getIntent().getParcelableExtra("code_bean");
        isUsPhone = getIntent().getBooleanExtra("isUsPhone", false);
        if (codeBean == null) {
            CMTracer.info("PrivateConfirmPhone", "codeBean is null");
            PurchaseNumberHelper.recordPurchaseNumber("private_number_codebean_null");
            this.finish();
            return;
        }

        formattedNumber = codeBean.formatNationalNumber();
        TextView numberView = findViewById(R.id.phoneNumberText);
        numberView.setText(formattedNumber);

        displayName = CallPlanDao.getDefaultDisplayName();
        // primary is true only when the user has no primary number yet; the same pair of values is
        // recomputed in loadRandomTrialNumber.
        primary = !CallPlanDao.hasPrimaryNumber();

        // The trial offer needs a positive codeType and either a US number or a sent code with
        // feature trials allowed, and it is shown only if the free trial has not been used
        // already.
        if (codeBean.codeType > 0 && (isUsPhone || (codeBean.codeSent && TrialChecker.isFeatureTrialAllowed()))) {
            UserProfile myProfile = AppSession.getInstance().getMyProfile();
            CMTracer.info("TAG", "phoneCode----" + AppPreferences.getString2("phoneCode", this));
            CMTracer.info("TAG", "mobie-----" + myProfile.mobile);
            if (!CallPlanDao.isFreeTrialUsed()) {
                showTrialButton(true);
                Analytics2.sendEvent(this, "Subs", "subs_confirmview_show_trial_btn_1", null, 0L);
            }
        }
        // Must run after showTrialButton, because its analytics branch reads the trial button's
        // visibility.
        updateContinueButton();

        if (codeBean.codeSent) {
            if (findViewById(R.id.freeTrialButton).getVisibility() == View.VISIBLE) {
                Analytics2.sendEvent(this, "Feature Number Trial", "feature_number_trial_qualified", null, 0L);
            } else {
                Analytics2.sendEvent(this, "Feature Number Trial", "feature_number_trial_qualified_no", null, 0L);
            }
        }
        logConfirmViewShown();
    }

    /**
     * Registers a non-exported receiver for the six reply actions that resultReceiver acts on;
     * onDestroy unregisters it.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        intentFilter.addAction("action_get_random_free_trail_phone_number");
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, intentFilter);
    }

    public LinearLayout trialPanel;
    /**
     * Set once a real price arrives, so later showTrialButton calls keep that price instead of the
     * plan-title placeholder.
     */
    public boolean priceLoaded = false;
    public BillingViewModel packageViewModel;
    /**
     * Trial description built from the billing price; onRestart shows the alert screen only when
     * this is non-empty.
     */
    public String googlePrice = "";
    public BillingClientLifecycle billingLifecycle;
    /**
     * Counts billing setups; setupBillingViewModel compares the old value, so starting at 1 it
     * proceeds for 1, 2 and 3 and stops at 4, at most three setups.
     */
    public int loadAttempts = 1;

    /**
     * Hides the trial panel, gets the billing view model and the app's billing lifecycle, and
     * starts observing the product for planId through billingObserver.
     */
    private void setupBillingViewModel() {
        if (loadAttempts++ > 3) {
            return;
        }
        trialPanel = findViewById(R.id.trialPanel);
        trialPanel.setVisibility(View.GONE);
        packageViewModel = (BillingViewModel) ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) this.getApplication()).getBillingLifecycle();

        // In CysaNo builds the plan id comes from selectedPackage, so this needs showTrialButton
        // to have loaded it; other builds use a fixed trial plan id.
        planId = PackageUtil.isCysaNoApp(this)
                ? selectedPackage.package5
                : "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00";

        PurchaseHelper.observePurchase(this, planId, billingObserver, packageViewModel, billingLifecycle);
    }

    /**
     * Turns the store price into the trial description for selectedPackage's plan, shows it, and
     * marks the price as loaded.
     */
    private void setGooglePrice(String value) {
        googlePrice = PaySubsHelper.getTrialDescription(selectedPackage.package5, value);
        showTrialPriceText(googlePrice);
        priceLoaded = true;
    }

    /**
     * Shows the trial offer: the button, the placeholder or real price text, the trial layout and
     * terms, and the buy button restyled; passing false changes nothing.
     */
    public final void showTrialButton(boolean show) {
        if (show) {
            trialBadge = findViewById(R.id.freeTrialButton);
            trialBadge.setVisibility(View.VISIBLE);
            selectedPackage = PackageConfig.getInstance().loadPlanConfig();

            // Until billing returns a price, the plan title stands in for it in the trial
            // description.
            if (!priceLoaded) {
                String mPlanName = PaySubsHelper.getPlanTitle(selectedPackage.package5,
                        this);
                String widtTrialDes = PaySubsHelper.getTrialDescription(selectedPackage.package5, mPlanName);
                showTrialPriceText(widtTrialDes);
            }
            // Starts the billing lookup that later calls setGooglePrice through billingObserver.
            setupBillingViewModel();

            findViewById(R.id.noTrialLayout).setVisibility(View.GONE);
            findViewById(R.id.trialLayout).setVisibility(View.VISIBLE);

            showTrialBanner();

            Button button = findViewById(R.id.buyThisNumberButton);
            button.setBackgroundResource(R.drawable.button_rounded_enabled_fill);
            button.setTextColor(getResources().getColor(R.color.text_highlight));

            updateTrialLabels();

            Analytics.trackEvent("phone_number",
                    PackageConfig.getInstance().appendGroupCount("package_combin_freetrail_"));
        }
    }

    public final void updateTrialLabels() {
    }

    /**
     * Makes the price line visible and formats the given text into the Line_Freetrail string.
     */
    public final void showTrialPriceText(String trialText) {
        TextView trialPriceText = findViewById(R.id.trialPriceText);
        trialPriceText.setVisibility(View.VISIBLE);
        trialPriceText.setText(getString(R.string.Line_Freetrail, trialText));
    }

    /**
     * Shows the terms block and lets PhoneUtils fill its text; scrollToTrialButton only scrolls
     * when this block is visible.
     */
    private void showTrialBanner() {
        LinearLayout termsLayout = findViewById(R.id.termsLayout);
        termsLayout.setVisibility(View.VISIBLE);
        TextView termsText = termsLayout.findViewById(R.id.termsText);
        PhoneUtils.setTermsText(termsText, this);
    }

    /**
     * Shown after a failed lock; its confirm button finishes the screen.
     */
    public final void showFailureDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.TelviVex_LockFailTitle);
        messageDialog.showMessage(R.string.TelviVex_LockFailMessage);
        messageDialog.setConfirmButton(R.string.TelviVex_LockFailOk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivateConfirmPhoneNumberActivity.this.finish();
            }
        });
        messageDialog.show();
    }


    /**
     * When the user returns from the package screen after the trial offer was visible and a real
     * price is known, opens the alert screen once, passing the price and whether the number is a
     * code-sent number.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if (trialShown && alertPending && !StringHelper.isEmpty(googlePrice)) {
            // Cleared before starting the alert so later restarts do not show it again;
            // openMorePackages sets it back to true.
            alertPending = false;
            if (codeBean != null && codeBean.codeSent) {
                PurchaseNumberHelper.recordPurchaseNumber("v_package_view_back_show_risk");
            } else {
                PurchaseNumberHelper.recordPurchaseNumber("package_view_back_show_risk_view");
            }
            Intent intent = new Intent(this, PrivateFreeTrailAlertAgainActivity.class);
            intent.putExtra("isPretty", (codeBean != null && codeBean.codeSent) ? true : false);
            intent.putExtra("googlePrice", googlePrice);
            startActivityForResult(intent, alertRequestCode);
        }

    }

    /**
     * Unregisters the receiver registered in onCreate; replies arriving after this no longer reach
     * the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(resultReceiver);
    }

    /**
     * For a US number with a positive codeType and no sent code, records the page and number in
     * GiftTrialManager, then logs a screen view that differs by codeSent.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isUsPhone && (codeBean != null && !codeBean.codeSent && codeBean.codeType > 0)) {
            GiftTrialManager.getInstance().enteredSelectedPage = true;
            GiftTrialManager.getInstance().pendingCode = codeBean;
        }

        if (codeBean != null && codeBean.codeSent) {
            Analytics2.sendEvent(this, "Private Number", "私密号码-靓号确认界面", null, 0L);
        } else {
            Analytics2.sendEvent(this, "Private Number", "私密号码-号码确认界面", null, 0L);
        }
        BriveToNotifier.trackScreen("Private Number",
                "PrivateConfirmPhoneNumberActivity", null, 0L);
    }

    /**
     * Saves the first-visit flag the first time the screen stops; updateContinueButton reads it on
     * the next visit for its analytics choice.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (!notFirstEnter) {
            SettingDao.saveBooleanSetting("notFirstEnterConfirmPhoneNumberActivity", true, this);
        }
    }

    /**
     * Ends the loading dialog unless an OK result says "is_paypal"; then handles the payment
     * screen (code 4) and the alert screen (alertRequestCode).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!(Activity.RESULT_OK == resultCode && data != null && data.getBooleanExtra("is_paypal", false))) {
            dismissDialog();
        }

        // The payment screen can ask for the cancel-purchase prompt through the
        // "showSubsBuyAgainDialog" extra on an OK result.
        if (4 == requestCode && Activity.RESULT_OK == resultCode) {
            if (null != data && data.hasExtra("showSubsBuyAgainDialog")) {
                showCancelPurchaseDialog();
            }
        }

        // Accepting the alert starts the purchase; cancelling it closes this screen, and other
        // result codes do nothing.
        if (alertRequestCode == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                startPurchase();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backButton) {
            handleBackPressed();
            return;
        }

        // With a coupon the buy button rebinds the number to the intent's call plan behind a
        // dialog that cannot be cancelled; without one it opens the package list.
        if (id == R.id.buyThisNumberButton) {
            if (!StringHelper.isEmpty(getIntent().getStringExtra("coupon"))) {
                dialog.setCancelable(false);
                rebindPhoneNumber(codeBean);
            } else {
                openMorePackages();
            }

        } else if (id == R.id.freeTrialButton) {
            // The free-trial button locks the number; the LOCK_PRIVATE_NUMBER reply decides
            // between the payment screen and the package lists.
            requestLockNumber(true);
        }
    }

    /**
     * Asks the server to rebind codeBean's number to the call plan id in the launching intent; the
     * outcome arrives as ORDER_PRIVATE_NUMBER and is handled in resultReceiver.
     */
    public final void rebindPhoneNumber(CodeBean codeBean) {
        if(codeBean == null){
            return;
        }

        showDialog();

        try {
            CMTracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum:" + codeBean.isoCountryName);
            // Canadian numbers use the longer call that also passes the "CM00001" service id and
            // the provider id, the same id saveNumberToDb stores for CA numbers.
            if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
                CMTracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum_CA:" + codeBean.phoneNumber);
                Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0L,
                        2, codeBean.countryCode, codeBean.areaCode, codeBean.phoneNumber,
                        codeBean.phoneType, getIntent().getIntExtra("callPlanId", 0), codeBean.codeSent, "CM00001", codeBean.providerId);
            } else {
                CMTracer.info("PrivateConfirmPhone", "RebindPhoneNum: cmdCookie--0commandTag--2"
                        + "countryCode--" + codeBean.countryCode + "areaCode--" + codeBean.areaCode
                        + "phoneNumber--" + codeBean.phoneNumber + "phoneType--" + codeBean.phoneType
                        + "rebindToCallPlanId--" + getIntent().getIntExtra("callPlanId", 0)
                        + "specialNumber--" + codeBean.codeSent);
                Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0L,
                        2, codeBean.countryCode, codeBean.areaCode, codeBean.phoneNumber,
                        codeBean.phoneType, getIntent().getIntExtra("callPlanId", 0), codeBean.codeSent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateConfirmPhone", e.getMessage());
            dismissDialog();
        }

        showErrorDialog();
    }

    /**
     * Requests the balance with command tag 2; nothing here waits for or handles the reply, and
     * failures are only logged.
     */
    private void requestBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 2);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateConfirmPhone", e.getMessage());
        }
    }

    /**
     * Requests the number list after a rebind; as with requestBalance, failures are only logged.
     */
    private void requestNumberList() {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0L, 2);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateConfirmPhone", e.getMessage());
        }
    }

    /**
     * Logs which confirm view was shown, keyed by whether the trial button is visible and whether
     * codeSent is set.
     */
    public void logConfirmViewShown() {
        if (findViewById(R.id.freeTrialButton).getVisibility() == View.VISIBLE) {
            if (codeBean != null && codeBean.codeSent) {
                PurchaseNumberHelper.recordPurchaseNumber("show_ft_v_number_confirm_view");
            } else {
                PurchaseNumberHelper.recordPurchaseNumber("show_ft_number_confirm_view");
            }
            PurchaseNumberHelper.recordPurchaseNumberDefault("free_trail_number_confirm_view");
        } else {
            if (codeBean != null && codeBean.codeSent) {
                PurchaseNumberHelper.recordPurchaseNumber("show_v_number_confirm_view");
            } else {
                PurchaseNumberHelper.recordPurchaseNumber("show_number_confirm_view");
            }
            PurchaseNumberHelper.recordPurchaseNumberDefault("no_ft_number_confirm_view");
        }

        Analytics.trackEventWithAd("phone_number", "confirm_phone_number_old_view", "Ad_confirm_phone_number_old_view");
    }

    /**
     * Opens the payment screen for the trial subscription with request code 4, whose result
     * onActivityResult handles; the loading dialog stays up until then.
     */
    public final void startPurchase() {
        if (codeBean == null) return;
        showDialog();
        if (codeBean != null && codeBean.codeSent) {
            PurchaseNumberHelper.recordPurchaseNumber("v_confirm_view_freetrial_click");
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("confirm_view_freetrial_click");
        }
        PurchaseNumberHelper.recordPurchaseNumber("confirm_view_freetrial_click_all");

        Analytics.trackEventWithAd("phone_number", "confirm_phone_number_old_trial_click", "Ad_confirm_phone_number_old_trial_click");

        Intent intent = new Intent(PrivateConfirmPhoneNumberActivity.this,
                AndroidPayMainActivity.class);
        // Builds other than CysaNo use a fixed trial plan id here and the session's subscription
        // id below. In CysaNo builds, selectedPackage must already be loaded by showTrialButton.
        intent.putExtra("planId", PackageUtil.isCysaNoApp(this)
                ? selectedPackage.package5
                : "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00");
        // The price extra is the first comma-separated part of the call plan name, and it reads
        // selectedPackage in every build, so showTrialButton(true) must have run before any call
        // here.
        intent.putExtra("price", PaySubsHelper.getCallplanName(this, selectedPackage.package5).split(",")[0]);
        intent.putExtra("tag", 2);
        intent.putExtra("is_renew", false);
        intent.putExtra("code_bean", codeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", true);
        intent.putExtra("subsPId", PackageUtil.isCysaNoApp(this)
                ? selectedPackage.package5
                : AccountSession.getInstance().subsProductId);
        startActivityForResult(intent, 4);
    }

    /**
     * Path for callers that want a random free-trial number: shows the offer, blocks with a
     * non-cancelable dialog and tries to load a number.
     */
    public final void startTrialFlow() {
        showTrialButton(true);

        dialog.setCancelable(false);
        showDialog();

        trialInProgress = true;

        loadRandomTrialNumber();
    }

    /**
     * Adopts a pre-selected random trial number if the manager already has one, treating it as a
     * US number and refreshing the number text, display name and primary choice.
     */
    public final void loadRandomTrialNumber() {
        CodeBean phone = RandomFreeTrialNumberManager.getInstance().getRandomFreePhone();
        if (phone != null) {
            PurchaseNumberHelper.recordPurchaseNumberDefault("free_trail_number_confirm_view");

            codeBean = phone;
            isUsPhone = true;
            formattedNumber = codeBean.formatNationalNumber();
            TextView numberView = findViewById(R.id.phoneNumberText);
            numberView.setText(formattedNumber);

            displayName = CallPlanDao.getDefaultDisplayName();
            primary = !CallPlanDao.hasPrimaryNumber();

            updateContinueButton();

            trialInProgress = false;
            dismissDialog();

        } else {
            // With no number yet, waits 3 seconds and then closes the screen if it is still
            // waiting, came from the get-a-number path and pre-selection has not succeeded;
            // otherwise a later broadcast can retry.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!StringHelper.isEmpty(fromGetANumber) && trialInProgress && !RandomFreeTrialNumberManager.getInstance().isPreSelectSucceeded()) {
                        if (!isFinishing()) {
                            dismissDialog();
                            finish();
                        }
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Stores a local trial call plan for the purchased number unless one already exists for this
     * user, number and trial product id.
     */
    public final void saveTrialCallPlan() {
        String productId = PaySubsHelper.getTrialPlanId(this.productId);
        String planLabel = PaySubsHelper.getPlanLabel(this.productId, this);
        if (CallPlanDao.hasCallplan(
                String.valueOf(AppSession.getInstance().getCurrentUserId()),
                codeBean.phoneNumber,
                productId))
            return;
        Callplan callPlan = new Callplan();
        callPlan.phoneNum = codeBean.phoneNumber;
        // The plan label is split on commas, with fields 1, 2 and 3 read as minutes, texts and
        // days; fewer than four fields or a non-number makes the parse throw.
        String[] planStatus = planLabel.split(",");
        callPlan.planName = "Trial " + getString(R.string.FreeTrail);
        callPlan.productId = productId;
        callPlan.maxTotalMinutes = Integer.parseInt(planStatus[1]);
        callPlan.maxTotalTexts = Integer.parseInt(planStatus[2]);
        callPlan.expiration = Integer.parseInt(planStatus[3]);
        // End time in seconds is now plus days times 86400; a label like "x,100,50,7" gives
        // maxTotalMinutes 100, maxTotalTexts 50 and an end 604800 seconds from now.
        callPlan.endTime = ((System.currentTimeMillis() / 1000) + Integer.parseInt(planStatus[3]) * 24 * 60 * 60);
        CallPlanDao.saveCallplan(
                String.valueOf(AppSession.getInstance().getCurrentUserId()),
                callPlan);
    }

    /**
     * Writes codeBean's number as the user's phone row, replacing the number passed in
     * "phone_number" if there was one.
     */
    public final void saveNumberToDb() {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.codeVerified;
        phoneBean.displayName = displayName;
        phoneBean.voicemailEnabled = codeBean.codeSent;
        phoneBean.lastCallTime = System.currentTimeMillis();
        phoneBean.routingMode = 0;
        phoneBean.state = 0;
        phoneBean.providerId = codeBean.providerId;
        // Canadian numbers always store the "CM00001" service id; others keep codeBean's id, with
        // null stored as an empty string.
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = codeBean.packageServiceId == null ? "" : codeBean.packageServiceId;
        }
        phoneBean.priority = getIntent().getIntExtra("callPlanId", 0);

        CMTracer.info("TAG", "phone2--" + getIntent().getStringExtra("phone_number"));
        CMTracer.info("TAG", "phone3--" + phoneBean.phoneNumber);
        // Call plans are first moved from the old number to the new one, then the old phone row is
        // deleted and the new row saved, so plans end up pointing at the saved number.
        CallPlanDao.replacePhoneNumber(
                String.valueOf(AppSession.getInstance()
                        .getCurrentUserId()), getIntent().getStringExtra("phone_number"), phoneBean.phoneNumber);
        CallPlanDao.deletePhone(
                String.valueOf(AppSession.getInstance()
                        .getCurrentUserId()), getIntent().getStringExtra("phone_number"));
        CallPlanDao.savePhoneNumber(
                String.valueOf(AppSession.getInstance()
                        .getCurrentUserId()), phoneBean);
    }

    /**
     * Navigates once after a successful save, choosing the destination by which GuideKeys entry
     * key matches GuideKeys.emptyValue; with no match it opens the number details.
     */
    public final void dispatchNextScreen() {
        if (resultPending) {
            resultPending = false;
            if (GuideKeys.callKeypadEnterBuyNumberKey.equals(GuideKeys.emptyValue)) {
                openMainWithPhoneNumber();
            } else if (GuideKeys.msgToOneEnterBuyNumberKey.equals(GuideKeys.emptyValue)) {
                openMainScreenThree();
            } else if (GuideKeys.msgEnterBuyNumberKey.equals(GuideKeys.emptyValue)) {
                showCarrierDialog(this, 0);
            } else if (GuideKeys.callEnterBuyNumberKey.equals(GuideKeys.emptyValue)) {
                showCarrierDialog(this, 1);
            } else if (GuideKeys.moreProfileGiftEnterBuyNumberKey.equals(GuideKeys.emptyValue)) {
                showCarrierDialog(this, 2);
            } else {
                openNumberDetails();
            }
            // Clears the shared GuideKeys.emptyValue after routing.
            GuideKeys.emptyValue = "";
        }
    }

    /**
     * openMainScreenOne, Two and Three differ only in the jump value for MainActivity; each clears
     * the activities above it and finishes this screen.
     */
    public final void openMainScreenOne() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJumpKey, GuideKeys.buyNumberJumpToCallKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void openMainScreenTwo() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJumpKey, GuideKeys.buyNumberJumpToChatKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void openMainScreenThree() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJumpKey, GuideKeys.buyNumberJumpToChatChooseFriendKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Opens MainActivity on the keypad with codeBean's number prefilled.
     */
    public final void openMainWithPhoneNumber() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJumpKey, GuideKeys.buyNumberJumpToKeypadKey);
        intent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey, codeBean.phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the details of the number from the "phone_number" extra, falling back to codeBean's
     * number; in the coupon flow codeBean's number always wins.
     */
    public final void openNumberDetails() {
        Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
        String phoneNumber = getIntent().getStringExtra("phone_number");
        if (!StringHelper.isEmpty(phoneNumber)) {
            intent.putExtra("phone_number", phoneNumber);
        } else {
            if (codeBean != null)
                intent.putExtra("phone_number", codeBean.phoneNumber);
        }

        if (showContinue) {
            if (codeBean != null) {
                intent.putExtra("phone_number", codeBean.phoneNumber);
            }
        }
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Sends a lock request for codeBean's number with the given flag; the reply comes back as
     * LOCK_PRIVATE_NUMBER.
     */
    public final void requestLockNumber(boolean locking) {
        if (codeBean == null) {
            return;
        }

        showDialog();

        if (codeBean.codeSent) {
            PurchaseNumberHelper.recordPurchaseNumber("lock_vanity_number_request");
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request");
        }
        PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_all");

        try {
            CommonRestCall.lockNumber(
                    codeBean.phoneNumber,
                    String.valueOf(codeBean.countryCode),
                    String.valueOf(codeBean.providerId),
                    locking);

        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateConfirmPhone", e.getMessage());
            dismissDialog();
        }

        showErrorDialog();
    }

    /**
     * Saves the number after a setting reply: the display name is always copied into codeBean, but
     * primary only when the setting succeeded, so a failed setting keeps the earlier codeVerified
     * value.
     */
    public final void saveManagedNumber(boolean result) {
        codeBean.codeToken = displayName;
        if (result) {
            codeBean.codeVerified = primary;
        }
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.codeVerified;
        phoneBean.displayName = codeBean.codeToken;
        phoneBean.voicemailEnabled = codeBean.codeSent;
        phoneBean.lastCallTime = System.currentTimeMillis();
        phoneBean.routingMode = 0;
        phoneBean.state = 0;
        // priority stores the intent's call plan id, as in saveNumberToDb.
        phoneBean.priority = getIntent().getIntExtra("callPlanId", 0);
        phoneBean.providerId = codeBean.providerId;
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = codeBean.packageServiceId == null ? "" : codeBean.packageServiceId;
        }

        CallPlanDao.savePhoneNumber(
                String.valueOf(AppSession.getInstance(this)
                        .getCurrentUserId()), phoneBean);

        CMTracer.info("PrivateConfirmPhone", "success，managerPhoneNumber, displayName:" + displayName
                + ", phoneNumber:" + phoneBean.phoneNumber);

        // Navigation happens here whether or not the setting succeeded.
        dispatchNextScreen();
    }

    /**
     * Completes a trial purchase from the stored order fields: saves the phone row except for
     * order status 5, stores the trial call plan, and sets the session's primary phone only for a
     * primary number with order status 0.
     */
    public final void onTrialPurchased(boolean result) {
        if (result) {
            codeBean.codeVerified = primary;
        }

        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.codeVerified;
        phoneBean.displayName = codeBean.codeToken;
        phoneBean.state = orderStatus;
        phoneBean.lastUpdateTime = orderNo;
        phoneBean.planCode = productId;
        phoneBean.bundleCode = paymentId;
        phoneBean.renewStatus = 5;
        phoneBean.provision = 15;
        phoneBean.voicemailEnabled = codeBean.codeSent;
        phoneBean.lastCallTime = System.currentTimeMillis();
        phoneBean.priority = callPlanId;
        phoneBean.routingMode = 0;
        phoneBean.providerId = codeBean.providerId;
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            // Unlike the other save paths, non-Canadian numbers store an empty service id here
            // instead of codeBean's own id.
            phoneBean.packageServiceId = "";
        }

        if (orderStatus != 5) {
            CallPlanDao.savePhoneNumber(
                    String.valueOf(AppSession.getInstance()
                            .getCurrentUserId()), phoneBean);

        }
        CMTracer.info("PrivateConfirmPhone", String.valueOf(AppSession
                .getInstance().getCurrentUserId())
                + "==status:" + orderStatus + ", phone:" + phoneBean.phoneNumber);

        // Runs for every order status, including 5, so the trial call plan is recorded even when
        // the phone row is not saved.
        saveTrialCallPlan();
        PurchaseNumberHelper.recordPurchaseNumber("confirm_view_ft_purchase_success");
        Analytics.trackPurchaseWithAd("phone_number", "confirm_phone_number_old_trial_buy", productId, "Ad_confirm_phone_number_old_trial_buy");

        CMTracer.info("PrivateConfirmPhone", "phoneNumber:" + phoneBean.phoneNumber +
                ", primaryFlag:" + phoneBean.primaryFlag);
        if (phoneBean.primaryFlag && orderStatus == 0) {
            AppSession.getInstance().setPrimaryPhone(phoneBean.phoneNumber, phoneBean.provision);
        }

        // Navigates before dismissing the dialog; dispatchNextScreen does nothing if an earlier
        // save already navigated.
        dispatchNextScreen();
        dismissDialog();
    }

    // Scrolls the page so the terms text is not hidden behind the bottom area
    public final void scrollToTrialButton() {
        // Does nothing unless the terms block is visible, which only happens after
        // showTrialBanner.
        LinearLayout termsLayout = findViewById(R.id.termsLayout);
        if (termsLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        TextView termsText = termsLayout.findViewById(R.id.termsText);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        int heightPixels = dm.heightPixels;
        if (heightPixels > 0) {
            int windowFooterHeight = ThemeHelper.getSystemBarHeight(this);
            // Usable height is the real screen height minus the system bar and the bottom bar; for
            // example 2400 minus 100 minus 200 gives 2100.
            int bottomPixels = heightPixels - windowFooterHeight - getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
            int termsHeight = termsLayout.getTop() + termsText.getTop();
            // Scrolls only when the terms text starts at or below that limit: a terms top of 2300
            // against 2100 scrolls by 200 plus the extra offset dimension.
            if (termsHeight >= bottomPixels) {
                int scroll = termsHeight - bottomPixels + getResources()
                        .getDimensionPixelSize(R.dimen.scroll_extra_offset);
                scrollView.setSmoothScrollingEnabled(true);
                scrollView.smoothScrollTo(0, scroll);
            }
        }

    }

    /**
     * Opens the multi-country package list for codeBean's number; used after a successful lock of
     * a number whose country code is not 1.
     */
    public final void openOtherPackages() {
        PurchaseNumberHelper.recordPurchaseNumber("confirm_view_other_package_click");
        Intent intent = new Intent(this, PrivateMultiCountrySelectPackageActivity.class);
        intent.putExtra("phone_number_format", codeBean.formatNationalNumber());
        intent.putExtra("phone_number", codeBean.phoneNumber);
        intent.putExtra("code_bean", codeBean);
        startActivity(intent);
    }

    /**
     * Opens the package list for codeBean's number; when the trial button is visible it also arms
     * the one-time alert that onRestart shows on return.
     */
    public final void openMorePackages() {
        if (codeBean == null) {
            return;
        }
        if (findViewById(R.id.freeTrialButton).getVisibility() == View.VISIBLE) {
            trialShown = true;
            alertPending = true;
        }
        Analytics.trackEventWithAd("phone_number", "confirm_phone_number_old_moreoption_click", "Ad_confirm_old_more_click");
        PurchaseNumberHelper.recordPurchaseNumber("v_confirm_view_o_package_click");
        Intent intent = new Intent(this, PrivateSelectPackageActivity.class);
        intent.putExtra("phone_number_format", codeBean.formatNationalNumber());
        intent.putExtra("phone_number", codeBean.phoneNumber);
        intent.putExtra("code_bean", codeBean);
        startActivity(intent);
    }

    /**
     * Shows the listed-area flag when the area code is a Canadian state in CountryCodeDatabase,
     * otherwise the default flag; any exception, including a null codeBean, leaves the flag
     * unchanged.
     */
    public void updateCountryFlag() {
        try {
            int areaCode = codeBean.areaCode;
            if (CountryCodeDatabase.getInstance().containsCanadaState(areaCode)) {
                countryFlag.setImageResource(R.drawable.flag_area_listed);
                return;
            }
            countryFlag.setImageResource(R.drawable.flag_area_default);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the number's display name and primary flag to the server; the reply arrives as
     * SET_PRIVATE_NUMBER_PARAM and paramStatus decides how it is saved.
     */
    public final void applyNumberSetting() {
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = codeBean.phoneNumber;
        param.displayName = displayName;
        // The server takes the primary choice as 1 or 0.
        param.primaryFlag = primary ? 1 : 0;
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0L, 2, param);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateConfirmPhone", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * Builds the cancel-purchase message: the base text, then the two highlighted phrases joined
     * by " and " in the normal text colour.
     */
    public final SpannableStringBuilder buildCancelMessage() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.CancelPurchase_Message) + " ");
        ssb.append(highlightAccentText(getString(R.string.CancelPurchase_FirstHighlight)));
        ssb.append(highlightText(" and "));
        ssb.append(highlightAccentText(getString(R.string.CancelPurchase_SecondHighlight)));
        return ssb;
    }

    /**
     * highlightText and highlightAccentText colour the whole string, differing only in the colour
     * resource.
     */
    public final SpannableString highlightText(String text) {
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_normal)), 0, text.length(), 18);
        return spanString;
    }

    public final SpannableString highlightAccentText(String text) {
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_highlight)), 0, text.length(), 18);
        return spanString;
    }

    /**
     * In the coupon flow relabels the buy button to continue and sets showContinue; otherwise only
     * chooses the analytics event from the trial button's visibility and the first-visit flag.
     */
    public final void updateContinueButton() {
        if (!StringHelper.isEmpty(getIntent().getStringExtra("coupon"))) {
            Button button = findViewById(R.id.buyThisNumberButton);
            button.setText(R.string.continue_lw);
            showContinue = true;
            Analytics2.sendEvent(this, "Subs", "subs_confirmview_show_continue_btn", "coupon", 0L);
        } else {
            notFirstEnter = SettingDao.isSettingTrue("notFirstEnterConfirmPhoneNumberActivity", this);
            if (findViewById(R.id.freeTrialButton).getVisibility() == View.VISIBLE && !notFirstEnter) {
                Analytics2.sendEvent(this, "Subs", "subs_confirmview_show_trial_btn", null, 0L);
            } else {
                Analytics2.sendEvent(this, "Subs", "subs_confirmview_show_continue_btn", null, 0L);
            }
        }
    }

    /**
     * Offers another try after the payment screen asks for it: the positive button restarts the
     * purchase, the negative one only logs the choice.
     */
    public void  showCancelPurchaseDialog() {
        if (codeBean != null && codeBean.codeSent) {
            PurchaseNumberHelper.recordPurchaseNumber("v_ft_cancel_purchase_alert_view");
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("ft_cancel_purchase_alert_view");
        }
        PromptDialog dialog = new PromptDialog(this);
        dialog.setTitle(R.string.CancelPurchase_Title);
        dialog.setMessage(buildCancelMessage());
        dialog.setPositiveButton(R.string.CancelPurchase_Try, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeBean != null && codeBean.codeSent) {
                    PurchaseNumberHelper.recordPurchaseNumber("v_ft_cancel_purchase_alert_try");
                } else {
                    PurchaseNumberHelper.recordPurchaseNumber("ft_cancel_purchase_alert_try");
                }
                startPurchase();
            }
        });
        dialog.setNegativeButton(R.string.CancelPurchase_GiveUp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeBean != null && codeBean.codeSent) {
                    PurchaseNumberHelper.recordPurchaseNumber("v_ft_cancel_purchase_alert_give_up");
                } else {
                    PurchaseNumberHelper.recordPurchaseNumber("ft_cancel_purchase_alert_give_up");
                }
            }
        });
        dialog.hideNeutralButton();
        dialog.show();
    }

    // option: 0 opens chat, 1 opens call, 2 opens the number details
    public void showCarrierDialog(Activity context,final int option) {
        if (context == null || context.isFinishing()) {
            return;
        }

        // DialogUtils drives navigation through the callback: onStart always opens the
        // chat-choose-friend screen, onComplete follows the option, and onFailure opens the keypad
        // with the number.
        DialogUtils.showPayCompleteDialog(context, formattedNumber, new UpdateCallback() {
            @Override
            public void onStart() {
                openMainScreenThree();
            }

            @Override
            public void onComplete() {
                if (option == 0) {
                    openMainScreenTwo();
                } else if (1 == option) {
                    openMainScreenOne();
                } else if (2 == option) {
                    openNumberDetails();
                }
            }

            @Override
            public void onFailure() {
                openMainWithPhoneNumber();
            }
        });
    }

}
