/*
 * Presents a country choice for getting a phone number and sends each pick to the next screen,
 * with a free-trial popup on top. Clicks store the choice in countryCode, and for US and CA also
 * in selectedCountryName, then go through proceedToSelectNumber. That method checks the connection
 * and storage permission before proceedFromActivity picks the next activity from the country code
 * and the ConfigManager newFlow switch. In the new flow, a non-US, non-UK pick may first lock a
 * random number, and the answer arrives through mcRandomReceiver. The free-trial popup is built
 * lazily when the window gains focus, and its button starts a subscription payment whose result
 * comes back in onActivityResult. onCreate sets static flags and registers two receivers, which
 * onDestroy resets and unregisters.
 */
package ws.cysano.im.ui.telvivex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.product.AccountSession;
import app.analytics.Analytics;
import analytics.EventLogger;
import app.analytics.PurchaseNumberHelper;
import app.alerts.ConfigManager;
import app.dialog.FreePackageManage;
import app.telvivex.gift.GiftTrialManager;
import app.guide2.GuideKeys;
import app.permission.PermissionManager;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.Layouts;
import app.resources.ResourceIds;
import resources.Strings;
import resources.ViewIds;
import app.core2.AppSession;
import app.locale.DirectRandomPhone;
import app.locale.RandomFreeTrialNumberManager;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.dialog2.MessageDialog;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateMCRandomDirectConfirmActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateMultiCountrySelectNumberNewFlowActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

public class PrivateGetAPhoneNumberActivity extends BasePrivateActivity implements View.OnClickListener {

    public TextView getNumberText;
    /**
     * Set by each click handler just before proceedToSelectNumber, then read by
     * proceedFromActivity, trackCountrySelected and the asynchronous mcRandomReceiver, so it must
     * still hold the chosen code when that broadcast arrives.
     */
    public int countryCode;
    public final int usCountryCode = 1;
    public final int cnCountryCode = 86;
    public final int mxCountryCode = 52;
    public final int[] allCountryCodes = {usCountryCode, 44, 32, 61, 31, 33, 60, 45, 48, 43, 46};
    /**
     * Candidate country rows; addCountryItems keeps this order and filters it by
     * AppSession.selectedPositions.
     */
    public final int[] supportedCountryCodes = {32, 61, 31, 33, 45, 48, 43, 46};
    public RelativeLayout getNumberLayout;
    public LinearLayout countryContainer;
    /**
     * Registered in registerConnectivityReceiver and unregistered in onDestroy;
     * purchaseFreeTrialPlan primes it with the code bean before starting payment.
     */
    public InitPhoneNumberDataAfterBuyReceiver purchaseReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);

    /**
     * Stays null until showFreeTrialPopup or showFreeTrialTipPopup creates it, and is then reused,
     * so whichever runs first fixes its layout; hence the null checks before every dismiss.
     */
    public PopupWindow popupWindow;
    public ImageView bannerImage;
    public ImageView headerImage;
    /**
     * Read only on the US path of proceedFromActivity, and both clicks that lead there set it, to
     * "US" or "CA".
     */
    public String selectedCountryName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses go through handleBackPress, so an open new-flow popup is dismissed instead
        // of the screen closing.
        addBackCallback(() -> PrivateGetAPhoneNumberActivity.this.handleBackPress());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.get_a_phone_number);
        setTitleText(getString(Strings.get_number_title));
        findViews();
        // Depends on findViews having already set countryContainer.
        addCountryItems();
        registerConnectivityReceiver();
        initFields();
        readJumpClearTopExtra();
        RandomFreeTrialNumberManager.getInstance().preSelectTrialNumber();
        GiftTrialManager.getInstance().enteredRandomPage = true;

        PurchaseNumberHelper.recordPurchaseNumberDefault("select_country_view");
        if (KexinApp.getInstance().reducedFeatures) {
            EventLogger.logEvent("purchase_number", "Ad_select_country_view_main");
        }
        fetchVirtualProductList();

        // Held true for as long as this screen lives; onDestroy sets it back to false.
        FreePackageManage.isDisabled = true;
    }

    private void fetchVirtualProductList() {
        // Requests the product list only while the session is idle, passing "CN" when FileUtils
        // places the device in the China region and "US" otherwise; when not idle nothing is
        // requested.
        if (AppSession.getInstance().isIdle) {
            String countryCode = FileUtils.isChinaRegion(this) ? "CN" : "US";
            Jucore.getInstance().getBriveToInst().GetVirtualProductList(0L, 9, 2, 2, countryCode, "YOUR_APP_ID", "");
        }
    }

    /**
     * With a popup showing and the new flow on, only the popup is dismissed. In every other case
     * the activity finishes, including when an old-flow tip popup is showing. The tracking event
     * fires either way.
     */
    private void handleBackPress() {
        Analytics.trackEvent(this, "Private Number Trial Gift", "phone_numbers_intro_view_click_back", null, 0);

        if (popupWindow != null && popupWindow.isShowing()) {
            if (ConfigManager.getInstance().newFlow) {
                popupWindow.dismiss();
                return;
            }
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 comes from purchaseFreeTrialPlan. The progress dialog is dismissed unless
        // payment returned RESULT_OK with "is_paypal" true; because of short-circuit evaluation,
        // data is read only on RESULT_OK.
        if (requestCode == 4 && (resultCode != RESULT_OK || !data.getBooleanExtra("is_paypal", false))) {
            dismissDialog();
        }
    }

    /**
     * Writes the static GuideKeys.buyNumberCallPending only when the "jumpClearTop" extra is
     * present; an absent extra leaves the flag as it was, and onDestroy clears it.
     */
    public final void readJumpClearTopExtra() {
        Intent intent = getIntent();
        if (!intent.hasExtra("jumpClearTop")) {
            return;
        }

        GuideKeys.buyNumberCallPending = intent.getBooleanExtra("jumpClearTop", false);
    }

    private void initFields() {

    }

    /**
     * Each receiver registered here through PhoneUtils.registerNotExportedReceiver is unregistered
     * in onDestroy, so a receiver added here must also be removed there.
     */
    private void registerConnectivityReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        PhoneUtils.registerNotExportedReceiver(this, purchaseReceiver, intentFilter);

        IntentFilter mcRandomFilter = new IntentFilter("ws.cysano.im.model.constant.GET_MC_RANDOM_PHONE_NUMBER");
        PhoneUtils.registerNotExportedReceiver(this, mcRandomReceiver, mcRandomFilter);
    }

    /**
     * Every clickable view here shares this activity's onClick, which dispatches on the view id.
     */
    private void findViews() {
        headerImage = (ImageView) findViewById(ViewIds.header_image);
        getNumberText = (TextView) findViewById(ViewIds.get_number_text);
        getNumberText.setOnClickListener(this);
        getNumberLayout = (RelativeLayout) findViewById(ViewIds.get_number_layout);
        getNumberLayout.setOnClickListener(this);

        getNumberText.setText(getString(Strings.get_number_label));
        countryContainer = (LinearLayout) findViewById(ViewIds.country_container);
        findViewById(ViewIds.back_button).setOnClickListener(this);
        findViewById(ViewIds.canada_number_layout).setOnClickListener(this);
        findViewById(ViewIds.free_trial_button).setOnClickListener(this);
        findViewById(ViewIds.title_back_button).setOnClickListener(this);
        findViewById(ViewIds.uk_number_layout).setOnClickListener(this);
        findViewById(ViewIds.uk_number_text).setOnClickListener(this);
        findViewById(ViewIds.web_page_type_one).setOnClickListener(this);
        findViewById(ViewIds.web_page_type_zero).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FreePackageManage.isDisabled = false;
        GuideKeys.buyNumberCallPending = false;

        // These calls must match the two registrations in registerConnectivityReceiver;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        unregisterReceiver(purchaseReceiver);
        unregisterReceiver(mcRandomReceiver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.back_button) {
            Analytics.trackEvent(this, "Private Number Trial Gift", "phone_numbers_intro_view_click_back", null, 0);
            PurchaseNumberHelper.recordPurchaseNumber("select_country_back_btn");
            finish();
        } else if (id == ViewIds.get_number_layout || id == ViewIds.get_number_text) {
            // The US and Canada rows both use country code 1; only selectedCountryName tells them
            // apart further on.
            countryCode = usCountryCode;
            selectedCountryName = "US";
            proceedToSelectNumber();
        } else if (id == ViewIds.canada_number_layout) {
            countryCode = usCountryCode;
            selectedCountryName = "CA";
            proceedToSelectNumber();
        } else if (id == ViewIds.free_trial_button) {
            // In the new flow the trial plan is bought directly; in the old flow the confirm
            // screen opens instead.
            if (ConfigManager.getInstance().newFlow) {
                purchaseFreeTrialPlan();
            } else {
                goToConfirmPhoneNumber();
            }
        } else if (id == ViewIds.uk_number_layout || id == ViewIds.uk_number_text) {
            countryCode = 44;
            proceedToSelectNumber();
        } else if (id == ViewIds.country_item_layout) {
            // For the dynamically added country rows, the clicked view's tag is unboxed as the
            // country code.
            countryCode = (int) v.getTag();
            proceedToSelectNumber();
        } else if (id == ViewIds.web_page_type_zero) {
            Intent intent = new Intent();
            intent.putExtra("type", "0");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
        } else if (id == ViewIds.web_page_type_one) {
            Intent intent = new Intent();
            intent.putExtra("type", "1");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
        } else if (id == ViewIds.title_back_button) {
            handleBackPress();
        }
    }

    /**
     * If the session is not idle, shows the disconnect dialog and stops. Otherwise storage
     * permission may be requested first, and the callback's onGranted calls this method again so
     * every check reruns. onDenied does nothing, so a denial ends the flow.
     */
    public final void proceedToSelectNumber() {
        if (!AppSession.getInstance().isIdle) {
            CMTracer.info("PrivateGetAPhoneNumberActivity", "*********** disconnect");
            showDisconnectDialog();
            return;
        }

        final PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                proceedToSelectNumber();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean isPermanentlyDenied) {

            }
        };

        // Storage permission is requested only when PermissionManager reports it cannot show its
        // permission dialog and the device is below Android 13; otherwise the flow continues at
        // once.
        if (!PermissionManager.getInstance().canShowPermissionDialog()) {
            if (!PermissionManager.isAndroid13OrLater()) {
                // Continue only once the storage permissions are available
                boolean granted = requestPermissions("PrivateGetAPhoneNumberActivity", "storage", true, new String[]{Manifest
                        .permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
                if (!granted) {
                    return;
                }
            }
        }

        proceedFromActivity(this);
    }

    /**
     * First resets GiftTrialManager's allowed flags, then branches on country code 1, which covers
     * US and Canada. The new flow opens region selection; the old flow opens number selection with
     * the country name. Any other code is tracked, then goes either to the random-lock path or to
     * a multi-country list.
     */
    private static void proceedFromActivity(PrivateGetAPhoneNumberActivity activity) {
        GiftTrialManager.getInstance().resetAllowedFlags();
        if (activity.countryCode == activity.usCountryCode) {
            PurchaseNumberHelper.recordPurchaseBySecondary("select_country_USA", "us");
            if (KexinApp.getInstance().reducedFeatures) {
                EventLogger.logEvent("purchase_number", "Ad_select_country_USA");
            }
            Intent intent;
            if (ConfigManager.getInstance().newFlow) {
                intent = new Intent(activity, PrivateSelectRegionActivity.class);
            } else {
                intent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
                if (!TextUtils.isEmpty(activity.selectedCountryName)) {
                    intent.putExtra("selectCountryName", activity.selectedCountryName);
                }
            }
            activity.startActivity(intent);
        } else {
            Analytics.trackEvent(activity, "Private Number", "私密号码—号码介绍点击继续(多国)", "" + activity.countryCode, 0);

            activity.trackCountrySelected();

            // UK (44), and every code in the old flow, goes to the classic multi-country screen.
            // In the new flow, while isDirectBuyAlertShownOnce is false, a progress dialog opens
            // and a random number is locked, and mcRandomReceiver decides where to go next. Once
            // that flag is true, the new-flow number list opens directly.
            if (ConfigManager.getInstance().newFlow && 44 != activity.countryCode) {
                if (!RandomFreeTrialNumberManager.getInstance().isDirectBuyAlertShownOnce()) {
                    activity.showDialog();
                    CommonRestCall.randomLockPhoneNumberForDirectBuy(activity.countryCode);
                } else {
                    activity.openNewFlowCountrySelect(activity.countryCode);
                }
            } else {
                Intent intent = new Intent(activity, PrivateMultiCountrySelectNumberActivity.class);
                intent.putExtra("country_code", activity.countryCode);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Always logs the total event first, then one event per country. 44 is reported through
     * PurchaseNumberHelper with the secondary key "uk", and codes without a case log only the
     * total.
     */
    public final void trackCountrySelected() {
        EventLogger.logEvent("purchase_number", "mc_select_country_total");
        switch (countryCode) {
            case 61:
                EventLogger.logEvent("purchase_number", "select_country_australia");
                break;
            case 33:
                EventLogger.logEvent("purchase_number", "select_country_france");
                break;
            case 31:
                EventLogger.logEvent("purchase_number", "select_country_netherlands");
                break;
            case 48:
                EventLogger.logEvent("purchase_number", "select_country_poland");
                break;
            case 32:
                EventLogger.logEvent("purchase_number", "select_country_belgium");
                break;
            case 45:
                EventLogger.logEvent("purchase_number", "select_country_denmark");
                break;
            case 60:
                EventLogger.logEvent("purchase_number", "select_country_malaysia");
                break;
            case 46:
                EventLogger.logEvent("purchase_number", "select_country_sweden");
                break;
            case 43:
                EventLogger.logEvent("purchase_number", "select_country_austria");
                break;
            case 44:
                PurchaseNumberHelper.recordPurchaseBySecondary("select_country_united_kingdom", "uk");
                break;
            default:
                break;
        }
    }

    public final void openNewFlowCountrySelect(int countryCode) {
        Intent intent = new Intent(this, PrivateMultiCountrySelectNumberNewFlowActivity.class);
        intent.putExtra("country_code", countryCode);
        startActivity(intent);
    }

    /**
     * Adds one row for each supported code that also appears in AppSession.selectedPositions, in
     * supportedCountryCodes order and at most once each; a null selectedPositions shows all eight.
     * Example: {46, 32, 99} adds Belgium (32), then Sweden (46), and 99 is ignored.
     */
    public final void addCountryItems() {
        int[] existingCountries = AppSession.getInstance().selectedPositions != null
                ? AppSession.getInstance().selectedPositions
                : supportedCountryCodes;

        for (int i = 0; i < supportedCountryCodes.length; i++) {
            for (int existingOne : existingCountries) {
                if (supportedCountryCodes[i] == existingOne) {
                    addCountryItem(supportedCountryCodes[i]);
                    break;
                }
            }
        }
    }

    public final void addCountryItem(int countryCode) {
        // Each row is full width and country_item_height tall; the plain ViewGroup params are
        // wrapped as RelativeLayout params before use.
        ViewGroup.LayoutParams layoutParams_ = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(DimenRes.country_item_height));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutParams_);

        View itemView = View.inflate(this, Layouts.country_item, null);
        itemView.setLayoutParams(layoutParams);

        View rootView = itemView.findViewById(ViewIds.country_item_layout);
        rootView.setOnClickListener(this);
        ImageView imageView = itemView.findViewById(ViewIds.country_item_flag);
        setCountryItemStyle(imageView, itemView.findViewById(ViewIds.country_item_name), countryCode);
        // The country code is stored as a boxed Integer tag, which onClick reads back.
        itemView.setTag(countryCode);

        countryContainer.addView(itemView);
    }

    public final void setCountryItemStyle(ImageView imageView, TextView textView, int countryCode) {

        // The background is cleared first, so a code with no case leaves an empty flag and the
        // text unchanged.
        imageView.setBackgroundResource(0);
        switch (countryCode) {
            case 31:
                imageView.setBackgroundResource(ResourceIds.flag_netherlands);
                textView.setText(getString(Strings.country_netherlands));
                break;
            case 43:
                imageView.setBackgroundResource(ResourceIds.flag_austria);
                textView.setText(getString(Strings.country_austria));
                break;
            case 32:
                imageView.setBackgroundResource(ResourceIds.flag_belgium);
                textView.setText(getString(Strings.country_belgium));
                break;
            case 60:
                imageView.setBackgroundResource(ResourceIds.flag_malaysia);
                textView.setText(getString(Strings.country_malaysia));
                break;
            case 61:
                imageView.setBackgroundResource(ResourceIds.flag_australia);
                textView.setText(getString(Strings.country_australia));
                break;
            case 45:
                imageView.setBackgroundResource(ResourceIds.flag_denmark);
                textView.setText(getString(Strings.country_denmark));
                break;
            case 48:
                imageView.setBackgroundResource(ResourceIds.flag_poland);
                textView.setText(getString(Strings.country_poland));
                break;
            case 33:
                imageView.setBackgroundResource(ResourceIds.flag_france);
                textView.setText(getString(Strings.country_france));
                break;
            case 46:
                imageView.setBackgroundResource(ResourceIds.flag_sweden);
                textView.setText(getString(Strings.country_sweden));
                break;
            default:
                break;
        }
    }

    public void goToConfirmPhoneNumber() {
        if (!AppSession.getInstance().isIdle) {
            CMTracer.info("PrivateGetAPhoneNumberActivity", "*********** disconnect");

            // popupWindow may not exist yet; when it does, it is dismissed on both the offline
            // path and the success path.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            showDisconnectDialog();

            return;
        }

        PurchaseNumberHelper.recordPurchaseNumber("free_trial_get_now");

        Intent intent = new Intent(PrivateGetAPhoneNumberActivity.this, PrivateConfirmPhoneNumberActivity.class);
        intent.putExtra("confirmViewFromGetANumber", "fromGetAPhoneView");
        startActivity(intent);

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The popup appears only when the window gains focus, the trial manager allows it and the
        // session is idle. The new flow also needs a code bean to display; the old flow also needs
        // the showFTMask switch.
        if (hasFocus && RandomFreeTrialNumberManager.getInstance().shouldShowTrialAlert()) {
            if (AppSession.getInstance().isIdle) {
                if (ConfigManager.getInstance().newFlow) {
                    if (DirectRandomPhone.getInstance().getCodeBean() != null) {
                        showFreeTrialPopup();
                    }
                } else {
                    if (ConfigManager.getInstance().showFTMask) {
                        showFreeTrialTipPopup();
                    }
                }
            }
        }
    }

    /**
     * Handles the answer to randomLockPhoneNumberForDirectBuy and ignores it unless
     * isDialogEnabled() is true. With a code bean, it opens the direct-confirm screen for that
     * bean and the current countryCode. Without one, it falls back to the new-flow number list.
     */
    public BroadcastReceiver mcRandomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isDialogEnabled()) return;

            if ("ws.cysano.im.model.constant.GET_MC_RANDOM_PHONE_NUMBER".equals(intent.getAction())) {
                dismissDialog();
                CodeBean codeBean = intent.getParcelableExtra("code_bean");
                if (codeBean != null) {
                    Intent intent1 = new Intent(PrivateGetAPhoneNumberActivity.this, PrivateMCRandomDirectConfirmActivity.class);
                    intent1.putExtra("code_bean", codeBean);
                    intent1.putExtra("country_code", countryCode);
                    startActivity(intent1);
                } else {
                    openNewFlowCountrySelect(countryCode);
                }
            }
        }
    };

    public final void setupCodeText(ViewGroup popupView) {
        TextView codeText = popupView.findViewById(ViewIds.code_text);
        CodeBean codeBean = DirectRandomPhone.getInstance().getCodeBean();
        if (codeBean != null) {
            // With no code bean, the text keeps its value from the layout.
            codeText.setText(codeBean.formatNationalNumber());
        }
    }

    public final void setupBannerImage(ViewGroup popupView) {
        bannerImage = popupView.findViewById(ViewIds.banner_image);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The banner keeps a fixed aspect ratio: width is the screen width minus a margin on each
        // side, and height is 0.45666 of that, truncated. Example: a 1080 px screen with a 40 px
        // margin gives 1000 by 456.
        int imageWidth = screenWidth - getResources().getDimensionPixelSize(DimenRes.banner_horizontal_margin) * 2;
        int imageHeight = (int) (imageWidth * 0.45666);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        bannerImage.setLayoutParams(params);

    }

    public final void setupPromoText(ViewGroup popupView) {
        TextView promoText = popupView.findViewById(ViewIds.promo_text);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        SpannableString text1 = new SpannableString(getString(Strings.promo_text_start));
        builder.append(text1);

        // Only this middle part gets the promo_highlight color; the start and end parts stay
        // plain.
        builder.append(createForegroundText(getString(Strings.promo_text_highlight)));

        SpannableString text3 = new SpannableString(getString(Strings.promo_text_end));
        builder.append(text3);
        promoText.setText(builder);

    }

    public final void showFreeTrialPopup() {
        // The popup is inflated and configured only on the first call; later calls reuse it. Every
        // call shows it, records the show event and marks the trial alert as shown.
        if (popupWindow == null) {
            ViewGroup popupView = (ViewGroup) getLayoutInflater().inflate(Layouts.free_trial_popup,
                    null, true);
            setupBannerImage(popupView);

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);

            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(popupView);
            popupWindow.setOutsideTouchable(false);
            // The popup ends up not focusable, overriding the true passed to the constructor.
            popupWindow.setFocusable(false);

            setupPromoText(popupView);
            setupCodeText(popupView);
        }
        View parent = findViewById(ViewIds.get_number_root);

        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        PurchaseNumberHelper.recordPurchaseBySecondary("ft_in_country_view", "ft");
        RandomFreeTrialNumberManager.getInstance().markTrialAlertShown();
    }

    /**
     * If DirectRandomPhone has no code bean, only the click event is recorded. Otherwise a
     * progress dialog opens, the buy receiver is primed, and payment starts with request code 4,
     * which onActivityResult handles.
     */
    public final void purchaseFreeTrialPlan() {
        if (!AppSession.getInstance().isIdle) {
            CMTracer.info("PrivateGetAPhoneNumberActivity", "*********** disconnect");
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            showDisconnectDialog();

            return;
        }

        PurchaseNumberHelper.recordPurchaseNumber("ft_btn_click_in_country");
        CodeBean codeBean = DirectRandomPhone.getInstance().getCodeBean();
        if (codeBean != null) {
            showDialog();
            // The static purchase step, the setupFromCodeBean argument and the "tag" extra all
            // carry 30.
            InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep = 30;
            purchaseReceiver.setupFromCodeBean(codeBean, codeBean.formatNationalNumber(), 30, true);

            Intent intent = new Intent(PrivateGetAPhoneNumberActivity.this, AndroidPayMainActivity.class);
            // The product id depends on which app package is running, as reported by
            // PackageUtil.isCysaNoApp.
            String subsPId = PackageUtil.isCysaNoApp(this)
                    ? "ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00"
                    : "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00";
            intent.putExtra("planId", subsPId);
            // Takes the first comma-separated entry of free_trial_prices; for example, "a,b"
            // yields "a".
            String price = getResources().getString(Strings.free_trial_prices).split(",")[0];
            intent.putExtra("price", price);
            intent.putExtra("tag", 30);
            intent.putExtra("is_renew", false);
            intent.putExtra("code_bean", codeBean);
            intent.putExtra("receiver_user_id", "");
            intent.putExtra("isSubs", true);
            intent.putExtra("subsPId", AccountSession.getInstance().subscriptionProductId);
            startActivityForResult(intent, 4);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    }

    public final void showDisconnectDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(Strings.disconnect_title);
        dialog.showMessage(Strings.disconnect_message);
        // The single button gets a null listener.
        dialog.setExtraButton(Strings.disconnect_confirm, null);
        dialog.show();
    }

    /**
     * Old-flow counterpart of showFreeTrialPopup that shares the same popupWindow field, so if the
     * other variant was built first, this layout is never inflated.
     */
    public final void showFreeTrialTipPopup() {
        if (popupWindow == null) {
            ViewGroup popupView = (ViewGroup) getLayoutInflater().inflate(Layouts.free_trial_tip_popup,
                    null, true);
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);

            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(popupView);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);

            setupFreeTrialTip(popupView);
        }
        View parent = findViewById(ViewIds.get_number_root);

        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        PurchaseNumberHelper.recordPurchaseBySecondary("show_freetrial_tip_view", "ft");
        RandomFreeTrialNumberManager.getInstance().markTrialAlertShown();
    }

    public final void setupFreeTrialTip(ViewGroup popupView) {
        TextView tipText = popupView.findViewById(ViewIds.free_trial_tip_text);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Produces "100", the first unit, three spaces, "100" and the second unit, with the
        // numbers at tip_number_size and the units at tip_unit_size.
        builder.append(createSizedText("100", true));
        builder.append(createSizedText(getString(Strings.tip_first_unit), false));
        builder.append("   ");
        builder.append(createSizedText("100", true));
        builder.append(createSizedText(getString(Strings.tip_second_unit), false));
        tipText.setText(builder);
    }

    public final SpannableString createSizedText(String text, boolean isNumber) {
        SpannableString spannableString = new SpannableString(text);
        int textSize = isNumber ? getResources().getDimensionPixelSize(DimenRes.tip_number_size) : getResources().getDimensionPixelSize(DimenRes.tip_unit_size);
        // The span covers the whole string; the inclusive flags make text inserted at either edge
        // take the same size.
        spannableString.setSpan(new AbsoluteSizeSpan(textSize), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    public final SpannableString createForegroundText(String text) {
        SpannableString spanString = new SpannableString(text);
        int textColor = getResources().getColor(ColorRes.promo_highlight);
        // The exclusive flags keep text inserted at either edge out of the highlight color.
        spanString.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }
}
