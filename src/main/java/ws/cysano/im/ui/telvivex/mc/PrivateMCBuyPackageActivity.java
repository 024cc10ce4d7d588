/*
 * Shows a purchase screen offering a monthly and a quarterly subscription for the number passed in
 * the launching intent. onCreate binds the views and reads the CodeBean from the intent, which
 * sets countryCode. It then fills placeholder plan text, asks the billing layer for store prices,
 * and registers buyReceiver for order broadcasts. When prices arrive, priceCallback writes the
 * price labels and rebuilds both PlanInfo objects and the footer. A tap on a plan card or buy
 * button reaches startPurchase, which picks one of four plan codes by period and isSpecialCountry
 * and launches AndroidPayMainActivity with request code 4, whose result lands in onActivityResult.
 */
package ws.cysano.im.ui.telvivex.mc;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.billing.BillingViewModel;

import app.fenmenix.text.FenmeNixText;
import app.fenmenix.text.CallingPlans;

import app.db2.CallPlanDao;

import app.analytics.Analytics;
import app.analytics.PurchaseNumberHelper;

import java.util.ArrayList;

import app.dialog2.MessageDialog;

import app.util.CMTracer;
import app.util.ThemeHelper;
import app.util.StringHelper;
import app.util.PhoneUtils;

import app.gdpr.GdprUtils;

import phone.number.PhoneNumberFormatUtil;

import app.billing3.PurchaseHelper;

import app.core2.AppSession;

import ws.cysano.im.R;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;
import ws.cysano.im.ui.telvivex.PrivateMultiCountryCallingRatesActivity;

import product.ProductDetails;

/**
 * Registers itself as the click listener for the header buttons, both plan cards, both buy buttons
 * and the terms and policy links, so onClick dispatches all of them by view id.
 */
public class PrivateMCBuyPackageActivity extends BasePrivateActivity implements View.OnClickListener {
    private final static String TAG = "PrivateMCBuyPackageActivity";
    public ImageView flagImage;
    public TextView countryText;
    public TextView phoneNumberText;
    public View monthlyCard;
    public View quarterlyCard;
    public TextView monthlyTitle;
    public TextView monthlyDescription;
    public TextView monthlyPrice;
    public TextView monthlyButton;
    public TextView quarterlyTitle;
    public TextView quarterlyDescription;
    public TextView quarterlyPrice;
    public TextView quarterlyButton;
    public TextView quarterlyExtra;
    public TextView footerText;

    public String phoneNumberFormat;
    public CodeBean codeBean;
    public int countryCode;
    public FenmeNixText.PlanInfo quarterlyPlanInfo;
    public FenmeNixText.PlanInfo monthlyPlanInfo;
    public TextView termsLink;
    public View termsLayout;
    public BillingViewModel viewModel;
    public BillingClientLifecycle billingLifecycle;
    /**
     * Created with this activity as soon as the activity object exists. It is registered in
     * onCreate, unregistered in onDestroy, and configured by startPurchase before each payment
     * launch.
     */
    public InitPhoneNumberDataAfterBuyReceiver buyReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);
    /**
     * Lower-cased store product ids, with the monthly id first. priceCallback checks only the
     * first entry to decide whether the price query succeeded.
     */
    public ArrayList<String> planIds = new ArrayList<>();
    public boolean pricesFetched = false;
    /**
     * Starts at 1 so that, with the post-increment test in fetchPrices, calls see 1, 2 and 3 and
     * proceed, and the fourth sees 4 and returns.
     */
    public int fetchAttempts = 1;
    public Observer priceCallback = new Observer() {

        @Override
        public void onChanged(Object result) {
            onPriceResult((Boolean) result);
        }

        // A true result counts as a success only if details for the monthly id can actually be
        // found. Any other outcome calls fetchPrices again, so retries stop once fetchAttempts is
        // exhausted.
        public void onPriceResult(Boolean result) {
            if (result) {
                ProductDetails productDetails = viewModel.findProductDetails(planIds.get(0).toLowerCase());
                if (productDetails != null) {
                    pricesFetched = true;
                    updatePrices();
                    CMTracer.info(TAG, "fetch price success");

                    // Stops observing query results once prices are shown, so later emissions do
                    // not rerun updatePrices.
                    billingLifecycle.productQueryResults.removeObservers(PrivateMCBuyPackageActivity.this);
                } else {
                    fetchPrices();
                }
            } else {
                fetchPrices();
            }
        }
    };

    /**
     * Both cards contain views with the same ids, so the title, description, price and button are
     * looked up inside each card rather than in the whole window. The two buy buttons share the id
     * mc_plan_buy and are told apart only by the tags set in bindMonthlyPlan and
     * bindQuarterlyPlan.
     */
    private void initViews() {
        flagImage = (ImageView) findViewById(R.id.mc_flag_image);
        phoneNumberText = (TextView) findViewById(R.id.mc_phone_number);
        countryText = (TextView) findViewById(R.id.mc_country_name);

        monthlyCard = findViewById(R.id.mc_plan_monthly);
        monthlyCard.setOnClickListener(this);

        quarterlyCard = findViewById(R.id.mc_plan_quarterly);
        quarterlyCard.setOnClickListener(this);

        monthlyTitle = monthlyCard.findViewById(R.id.mc_plan_title);
        monthlyDescription = monthlyCard.findViewById(R.id.mc_plan_description);
        monthlyPrice = monthlyCard.findViewById(R.id.mc_plan_price);
        monthlyButton = monthlyCard.findViewById(R.id.mc_plan_buy);
        monthlyButton.setOnClickListener(this);

        quarterlyTitle = quarterlyCard.findViewById(R.id.mc_plan_title);
        quarterlyDescription = quarterlyCard.findViewById(R.id.mc_plan_description);
        quarterlyPrice = quarterlyCard.findViewById(R.id.mc_plan_price);
        quarterlyButton = quarterlyCard.findViewById(R.id.mc_plan_buy);
        quarterlyButton.setOnClickListener(this);
        quarterlyExtra = quarterlyCard.findViewById(R.id.mc_plan_extra);

        termsLink = (TextView) findViewById(R.id.terms_link);
        termsLink.setOnClickListener(this);
        // Underlines the terms link; onClick clears this flag once the link is tapped.
        termsLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsLink.getPaint().setAntiAlias(true);
        termsLayout = findViewById(R.id.terms_layout);
        footerText = (TextView) findViewById(R.id.plan_footer_text);
    }

    // Gives up after three attempts
    private void fetchPrices() {
        if(fetchAttempts++ > 3) return;
        // viewModel and billingLifecycle are first assigned here, so priceCallback and
        // updatePrices rely on fetchPrices having run at least once.
        viewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        // Countries 61 and 43 use products _02 (monthly) and _04 (quarterly); every other country
        // uses _01 and _03. The monthly id is added first in both branches.
        if(isSpecialCountry()) {
            planIds.add("MC_CM_AND_IAP_FENMENIX_02".toLowerCase());
            planIds.add("MC_CM_AND_IAP_FENMENIX_04".toLowerCase());
        } else {
            planIds.add("MC_CM_AND_IAP_FENMENIX_01".toLowerCase());
            planIds.add("MC_CM_AND_IAP_FENMENIX_03".toLowerCase());
        }
        // Subscribes priceCallback to results for these ids, with this activity as the lifecycle
        // owner.
        PurchaseHelper.observePurchaseList(this, planIds, priceCallback, viewModel, billingLifecycle);
    }

    private void showDisconnectedDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.network_disconnected_title);
        messageDialog.showMessage(R.string.network_disconnected_message);
        messageDialog.setExtraButton(R.string.ok, null);
        messageDialog.show();
    }

    /**
     * Runs only after priceCallback has found details for the monthly id. The store's formatted
     * price strings replace the placeholders from bindMonthlyPlan and bindQuarterlyPlan and are
     * also fed into the PlanInfo builders, so the footer reflects store prices.
     */
    private void updatePrices() {
        if(isSpecialCountry()) {
            ProductDetails detailsMonth = viewModel.findProductDetails(
                    "MC_CM_AND_IAP_FENMENIX_02".toLowerCase());
            ProductDetails detailsQuarter = viewModel.findProductDetails(
                    "MC_CM_AND_IAP_FENMENIX_04".toLowerCase());
            String priceWithMonth = detailsMonth.getPrice();
            monthlyPrice.setText(priceWithMonth);
            String priceWithQuarter = detailsQuarter.getPrice();
            quarterlyPrice.setText(priceWithQuarter);
            updateMonthlyPlanInfo(priceWithMonth);
            updateQuarterlyPlanInfo(priceWithQuarter);
        } else {
            ProductDetails detailsMonth = viewModel.findProductDetails(
                    "MC_CM_AND_IAP_FENMENIX_01".toLowerCase());
            ProductDetails detailsQuarter = viewModel.findProductDetails(
                    "MC_CM_AND_IAP_FENMENIX_03".toLowerCase());
            String priceWithMonth = detailsMonth.getPrice();
            monthlyPrice.setText(priceWithMonth);
            String priceWithQuarter = detailsQuarter.getPrice();
            quarterlyPrice.setText(priceWithQuarter);
            updateMonthlyPlanInfo(priceWithMonth);
            updateQuarterlyPlanInfo(priceWithQuarter);
        }
        // Rebuilt last, because it reads the two PlanInfo objects that were just replaced.
        updateFooter();
    }

    /**
     * Order matters here: bindCountryFlag sets countryCode from the CodeBean, and resetPlans,
     * fetchPrices and startPurchase all branch on it through isSpecialCountry.
     */
    private void initFields() {
        codeBean = (CodeBean) getIntent().getParcelableExtra("code_bean");
        phoneNumberFormat = getIntent().getStringExtra("phone_number_format");
        bindCountryFlag();

        resetPlans();
    }

    /**
     * Registers buyReceiver, through the PhoneUtils helper, for the three order and package
     * actions listed.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        PhoneUtils.registerNotExportedReceiver(this, buyReceiver, intentFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is the one startPurchase passes to startActivityForResult.
        if (requestCode == 4) {
            // The progress dialog opened in startPurchase is closed here unless the result is OK
            // and carries is_paypal set to true. In that case this method leaves it open.
            if (resultCode != RESULT_OK || !data.getBooleanExtra("is_paypal", false)) {
                dismissDialog();
            }

            if (4 == requestCode &&
                    resultCode == RESULT_OK && data != null &&
                    data.hasExtra("showSubsBuyAgainDialog")) {
                data.getBooleanExtra("showSubsBuyAgainDialog", false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_button) {
            Analytics.trackEvent("purchase_number", "mc_buy_back");
            finish();
        } else if (id == R.id.mc_plan_rates) {
            Analytics.trackEvent("purchase_number", "mc_buy_rate");
            Intent intent = new Intent();
            intent.setClass(this, PrivateMultiCountryCallingRatesActivity.class);
            startActivity(intent);
        } else if (id == R.id.terms_link) {
            Analytics.trackEvent("purchase_number", "mc_buy_terms");
            // Clearing all paint flags removes the underline and also the anti-alias flag, which
            // is why anti-aliasing is set again on the next line.
            termsLink.getPaint().setFlags(0);
            termsLink.getPaint().setAntiAlias(true);
            termsLink.invalidate();
            // Reveals the terms section that is otherwise hidden.
            termsLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.mc_plan_monthly) {
            startPurchase(true);
        } else if (id == R.id.mc_plan_quarterly) {
            startPurchase(false);
        } else if (id == R.id.mc_plan_buy) {
            // The shared buy-button id is resolved by tag: "month" buys monthly, and any other
            // tag, including "quarter", buys quarterly.
            if("month".equals((String)view.getTag())) {
                startPurchase(true);
            } else {
                startPurchase(false);
            }
        } else if (id == R.id.terms_of_service) {
            Intent intent = new Intent();
            // Type "0" is sent for terms of service and "1" for the privacy policy;
            // WebViewActivity decides what each type shows.
            intent.putExtra("type", "0");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
        } else if (id == R.id.privacy_policy) {
            Intent intent = new Intent();
            intent.putExtra("type", "1");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_private_mc_buy_package);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.mc_plan_rates).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.terms_of_service).setOnClickListener(this);
        defaultEnabled = Boolean.FALSE;

        initViews();
        initFields();

        // Runs after initFields, so isSpecialCountry already sees the real countryCode when
        // product ids are chosen.
        fetchPrices();

        registerConnectivityReceiver();

        Analytics.trackEvent("purchase_number", "mc_buy_new_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerConnectivityReceiver in onCreate.
        unregisterReceiver(buyReceiver);
    }

    /**
     * Starts a subscription purchase for the monthly plan when isMonth is true, otherwise for the
     * quarterly plan. It first prepares buyReceiver, then resolves the plan and product ids and
     * launches the payment activity.
     */
    public void startPurchase(boolean isMonth) {
        // A session that is not idle is treated as disconnected: a dialog is shown and no purchase
        // starts.
        if (!AppSession.getInstance().isIdle) {
            CMTracer.info(TAG, "*********** disconnect");
            showDisconnectedDialog();
            return;
        }

        // Without a CodeBean nothing happens, and no progress dialog is shown.
        if (codeBean != null) {
            showDialog();
            // Step 33 is stored on the receiver class and is also passed to setupWithDisplayInfo
            // and sent as the intent's "tag", so all three carry the same value.
            InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep = 33;
            String planName = CallPlanDao.getCallPlanName();
            // isFree is true when CallPlanDao reports no existing call plan.
            boolean isFree = !CallPlanDao.hasCallPlan();
            buyReceiver.setShowBuyAgainDialog(false);
            buyReceiver.setupWithDisplayInfo(codeBean, codeBean.getInternationalNumber(),
                    planName, isFree, 33, false);

            String planCode = "";
            String price = "";
            if(isMonth) {
                Analytics.trackEvent("purchase_number", "mc_buy_1_month");
                if(isSpecialCountry()) {
                    planCode = "MC_CM_AND_IAP_FENMENIX_02";
                    // This price is the first entry from CallingPlans for the plan code, not the
                    // store price shown on screen.
                    price = CallingPlans.getPackagesForPlan(planCode, null, "")[0];
                } else {
                    planCode = "MC_CM_AND_IAP_FENMENIX_01";
                    price = CallingPlans.getPackagesForPlan(planCode, null, "")[0];
                    // Only three of the four branches record a purchase key: non-special monthly
                    // records the media key, both quarterly branches record the large key, and
                    // special monthly records nothing.
                    PurchaseNumberHelper.recordPurchaseNumber("mc_pack_media_buy_in_country");
                }
            } else {
                Analytics.trackEvent("purchase_number", "mc_buy_3_month");
                if(isSpecialCountry()) {
                    planCode = "MC_CM_AND_IAP_FENMENIX_04";
                    price = CallingPlans.getPackagesForPlan(planCode, null, "")[0];
                    PurchaseNumberHelper.recordPurchaseNumber("mc_pack_large_buy_in_country");
                } else {
                    planCode = "MC_CM_AND_IAP_FENMENIX_03";
                    price = CallingPlans.getPackagesForPlan(planCode, null, "")[0];
                    PurchaseNumberHelper.recordPurchaseNumber("mc_pack_large_buy_in_country");
                }
            }
            // A blank alternate plan group means the plan cannot be bought. An error dialog is
            // shown, the progress dialog is closed, and the payment activity is never started.
            String planId = getPlanCode(planCode);
            if(StringHelper.isBlank(planId)) {
                final MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.purchase_failed_title);
                messageDialog.showMessage(R.string.plan_not_available);
                messageDialog.setExtraButton(R.string.ok, null);
                messageDialog.show();
                dismissDialog();
                return;
            }
            // The store product id is sent as subsPId alongside the plan id from the alternate
            // group.
            String productId = getStoreProductId(planCode);

            Intent intent = new Intent(this, AndroidPayMainActivity.class);
            intent.putExtra("planId", planId);
            intent.putExtra("price", price);
            intent.putExtra("packageName", "");
            intent.putExtra("orderAction", PhoneUtils.buildCodeRequestJson(codeBean, false));
            intent.putExtra("tag", InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep);
            intent.putExtra("is_renew", false);
            intent.putExtra("code_bean", codeBean);
            intent.putExtra("receiver_user_id", "");
            intent.putExtra("isSubs", true);
            intent.putExtra("subsPId", productId);
            intent.putExtra("showSubsBuyAgainDialog", false);
            // The result returns to onActivityResult under request code 4.
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Maps a plan code to its store product id through CallingPlans.getPlanGroup.
     */
    private String getStoreProductId(String planCode) {
        return CallingPlans.getPlanGroup(planCode, false, "");
    }

    /**
     * Maps a plan code to the plan id sent to the payment screen through
     * CallingPlans.getAltPlanGroup.
     */
    private String getPlanCode(String planCode) {
        return CallingPlans.getAltPlanGroup(planCode, false, "");
    }

    // Australia (61) and Austria (43) use their own calling plan products
    public final boolean isSpecialCountry() {
        return 61 == countryCode || 43 == countryCode;
    }

    /**
     * Any price that StringHelper.isBlank accepts is passed as an empty string, otherwise it is
     * passed as given. For example, "$9.99" goes through unchanged and "  " becomes "". The
     * product id comes from the special or regular monthly plan code, matching fetchPrices.
     */
    public final void updateMonthlyPlanInfo(String priceWithMonth) {
        if(isSpecialCountry()) {
            if(StringHelper.isBlank(priceWithMonth))
                monthlyPlanInfo = new FenmeNixText().buildPlanInfo(
                        getStoreProductId("MC_CM_AND_IAP_FENMENIX_02"), countryCode, "");
            else monthlyPlanInfo = new FenmeNixText().buildPlanInfo(
                    getStoreProductId("MC_CM_AND_IAP_FENMENIX_02"), countryCode, priceWithMonth);
        } else {
            if(StringHelper.isBlank(priceWithMonth))
                monthlyPlanInfo = new FenmeNixText().buildPlanInfo(
                        getStoreProductId("MC_CM_AND_IAP_FENMENIX_01"), countryCode, "");
            else monthlyPlanInfo = new FenmeNixText().buildPlanInfo(
                    getStoreProductId("MC_CM_AND_IAP_FENMENIX_01"), countryCode, priceWithMonth);
        }
    }

    /**
     * Same rule as updateMonthlyPlanInfo, using plan _04 for countries 61 and 43 and plan _03
     * otherwise.
     */
    public final void updateQuarterlyPlanInfo(String priceWithQuarter) {
        if(isSpecialCountry()){
            if(StringHelper.isBlank(priceWithQuarter))
                quarterlyPlanInfo = new FenmeNixText().buildPlanInfo(
                        getStoreProductId("MC_CM_AND_IAP_FENMENIX_04"), countryCode, "");
            else quarterlyPlanInfo = new FenmeNixText().buildPlanInfo(
                    getStoreProductId("MC_CM_AND_IAP_FENMENIX_04"), countryCode, priceWithQuarter);
        } else {
            if(StringHelper.isBlank(priceWithQuarter))
                quarterlyPlanInfo = new FenmeNixText().buildPlanInfo(
                        getStoreProductId("MC_CM_AND_IAP_FENMENIX_03"), countryCode, "");
            else quarterlyPlanInfo = new FenmeNixText().buildPlanInfo(
                    getStoreProductId("MC_CM_AND_IAP_FENMENIX_03"), countryCode, priceWithQuarter);
        }
    }

    /**
     * Fills both cards with placeholder content and builds PlanInfo with empty prices before any
     * store price is known. The footer is built last because it depends on both PlanInfo objects.
     */
    public final void resetPlans() {
        bindMonthlyPlan();
        updateMonthlyPlanInfo("");
        bindQuarterlyPlan();
        updateQuarterlyPlanInfo("");
        updateFooter();
    }

    /**
     * The description is built as "1000 <calls unit>" and "500 <texts unit>" on two lines. The
     * "quarter" tag is what onClick reads for this card's buy button.
     */
    public void bindQuarterlyPlan() {
        quarterlyTitle.setText("Quarterly");

        StringBuffer phoneValue = new StringBuffer();
        phoneValue.append(1000).append(" ").append(getString(R.string.plan_unit_calls)).append("\n");
        phoneValue.append(500).append(" ").append(getString(R.string.plan_unit_texts));
        quarterlyDescription.setText(phoneValue.toString());

        quarterlyButton.setTag("quarter");

        // A placeholder price is written only when GdprUtils.isEnabled is true. Otherwise the
        // label keeps its layout value until updatePrices runs. The country test repeats the one
        // in isSpecialCountry.
        if (GdprUtils.isEnabled()) {
            if(61 == countryCode || 43 == countryCode) {
                quarterlyPrice.setText("$35.99");
            } else quarterlyPrice.setText("$20.99");
        }
    }

    /**
     * With a null CodeBean, countryCode stays 0, so isSpecialCountry is false and the _01/_03
     * products apply.
     */
    public final void bindCountryFlag() {
        PrivatePhoneInfoCanApply phoneInfo = codeBean;
        if (null != phoneInfo) {
            phoneNumberText.setText(PhoneNumberFormatUtil.formatInternational(phoneInfo.phoneNumber));
            countryCode = codeBean.countryCode;

            // The background is cleared first, so a country code with no case below shows no flag,
            // while countryText keeps its layout text.
            flagImage.setBackgroundResource(0);
            switch (countryCode) {
                case 31:
                    flagImage.setBackgroundResource(R.drawable.flag_nl);
                    countryText.setText(getString(R.string.private_number_country_format, "NL"));
                    break;
                case 32:
                    flagImage.setBackgroundResource(R.drawable.flag_be);
                    countryText.setText(getString(R.string.private_number_country_format, "BE"));
                    break;
                case 33:
                    flagImage.setBackgroundResource(R.drawable.flag_fr);
                    countryText.setText(getString(R.string.private_number_country_format, "FR"));
                    break;
                case 43:
                    flagImage.setBackgroundResource(R.drawable.flag_at);
                    countryText.setText(getString(R.string.private_number_country_format, "AT"));
                    break;
                case 44:
                    flagImage.setBackgroundResource(R.drawable.flag_uk);
                    countryText.setText(getString(R.string.private_number_country_format, "UK"));
                    break;
                case 45:
                    flagImage.setBackgroundResource(R.drawable.flag_dk);
                    countryText.setText(getString(R.string.private_number_country_format, "DK"));
                    break;
                case 46:
                    flagImage.setBackgroundResource(R.drawable.flag_se);
                    countryText.setText(getString(R.string.private_number_country_format, "SE"));
                    break;
                case 48:
                    flagImage.setBackgroundResource(R.drawable.flag_pl);
                    countryText.setText(getString(R.string.private_number_country_format, "PL"));
                    break;
                case 60:
                    flagImage.setBackgroundResource(R.drawable.flag_ma);
                    countryText.setText(getString(R.string.private_number_country_format, "MA"));
                    break;
                case 61:
                    flagImage.setBackgroundResource(R.drawable.flag_au);
                    countryText.setText(getString(R.string.private_number_country_format, "AU"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Joins the footer prefix, the monthly description, then a newline and the quarterly
     * description. Blank or missing descriptions are skipped, so with only a quarterly description
     * the result is prefix + "\n" + quarterly.
     */
    public final void updateFooter() {
        if (footerText != null) {
            StringBuffer phoneValue = new StringBuffer(getString(R.string.plan_footer_prefix));
            if(monthlyPlanInfo != null && !StringHelper.isBlank(monthlyPlanInfo.description)) {
                phoneValue.append(monthlyPlanInfo.description);
            }
            if(quarterlyPlanInfo != null && !StringHelper.isBlank(quarterlyPlanInfo.description)) {
                phoneValue.append("\n").append(quarterlyPlanInfo.description);
            }
            footerText.setText(phoneValue.toString());
        }
    }

    /**
     * The description is built as "300 <calls unit>" and "150 <texts unit>". The "month" tag makes
     * onClick route this card's buy button to the monthly purchase.
     */
    public void bindMonthlyPlan() {
        monthlyTitle.setText("Monthly");

        StringBuffer phoneValue = new StringBuffer();
        phoneValue.append(300).append(" ").append(getString(R.string.plan_unit_calls)).append("\n");
        phoneValue.append(150).append(" ").append(getString(R.string.plan_unit_texts));
        monthlyDescription.setText(phoneValue.toString());

        monthlyButton.setTag("month");

        // As in bindQuarterlyPlan, the placeholder price is only set when GdprUtils.isEnabled is
        // true.
        if (GdprUtils.isEnabled()) {
            if(61 == countryCode || 43 == countryCode) {
                monthlyPrice.setText("$19.99");
            } else monthlyPrice.setText("$9.99");
        }
    }
}
