/*
 * Shows a screen of calling-plan cards for a private number and lets the user open a details
 * screen for one plan. onCreate reads the launch extras and binds either two cards (new number) or
 * three cards (existing plan), filling them first from prices cached in AppPreferences. It then
 * starts a store-price query through BillingViewModel and asks the server for the product list.
 * productReceiver fills the id-keyed maps, updates the cards and re-caches each product, while
 * purchaseCallback swaps in store prices and sets hasOwnedPackage so later server or cache prices
 * do not replace them. Card taps go through openPackageDetails, which needs a server price for
 * that plan, and an OK result from the details screen closes this one.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics;
import app.analytics.PurchaseNumberHelper;
import app.billing.BillingViewModel;
import app.fenmenix.text.CallingPlans;
import app.db2.AppPreferences;
import product.ProductDetails;
import app.billing3.PurchaseHelper;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.core2.AppSession;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;
import util.Tracer;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;

/**
 * Implements View.OnClickListener only for the back button; each plan card gets its own anonymous
 * listener in the setup methods.
 */
public class PrivateMCSelectPackageActivity extends BasePrivateActivity implements View.OnClickListener {
    public static String TAG = "PrivateMCSelectPackageActivity";

    /**
     * Product ids for the calling plans. New-number screens use 02 and 04 when countrySupported is
     * true, else 01 and 03; the other screen uses 01, 06 and 11. The ids are used as-is for server
     * matching and preference keys and lower-cased for store lookups.
     */
    private static final String PLAN01 = "MC_CM_AND_IAP_FENMENIX_01";
    private static final String PLAN02 = "MC_CM_AND_IAP_FENMENIX_02";
    private static final String PLAN03 = "MC_CM_AND_IAP_FENMENIX_03";
    private static final String PLAN04 = "MC_CM_AND_IAP_FENMENIX_04";
    private static final String PLAN06 = "MC_CM_AND_IAP_FENMENIX_06";
    private static final String PLAN11 = "MC_CM_AND_IAP_FENMENIX_11";

    /**
     * PUR_NUM is the Analytics event name for every FP_MC_* value below, while
     * PUR_NUM_SELECT_OTHER_PACKAGE goes to PurchaseNumberHelper.
     */
    private static final String PUR_NUM = "purchase_number";
    private static final String PUR_NUM_SELECT_OTHER_PACKAGE = "select_other_package";
    private static final String FP_MC_BLACK = "mc_select_package_black_list";
    private static final String FP_MC_SMALL = "mc_select_package_small";
    private static final String FP_MC_MEDIUM = "mc_select_package_medium";
    private static final String FP_MC_LARGE = "mc_select_package_large";
    private static final String FP_MC_TOTAL = "mc_select_package_total";
    private static final String FP_MC_BACK = "mc_select_package_back";

    /**
     * Holds the formatted price of the latest calling-plan product handled by productReceiver; it
     * is overwritten for each matching product, so it only has meaning inside that loop.
     */
    public String price = "";
    public String renewPlanId;
    public TextView promoTitle, singlePlanTitle, mediumTitle, largeTitle, smallPlanTitle;
    public TextView promoSms, singlePlanSms, mediumSms, largeSms, smallPlanSms;
    public TextView promoMinutes, singlePlanMinutes, mediumMinutes, largeMinutes, smallPlanMinutes;
    /**
     * Set from CallingPlans.isEqualsSign on the code bean's country code; on new-number screens it
     * picks PLAN02 and PLAN04 over PLAN01 and PLAN03 for the small and promo cards.
     */
    public boolean countrySupported;
    /**
     * Raw maps keyed by the upper-case product id, each value a String. They are filled only by
     * productReceiver, never from the preference cache, so openPackageDetails refuses a plan until
     * the server list has arrived. They are created in initFields after the cards are set up.
     */
    public HashMap prices, telTimes, smsCounts, validities;
    /**
     * Currency of the latest card-matched product with a non-negative price; one value is shared
     * by all plans and passed to the details screen.
     */
    public String currency;

    /**
     * True when no renew plan id was passed, or when CallingPlans.isAnyPlan accepts it; it selects
     * the two-card layout (small and promo) over the three-card one.
     */
    public boolean isNewNumber;
    /**
     * The renew flags drive the visibility rules at the end of each setup method, which run only
     * when isRenew is true and renewPlanId is non-empty.
     */
    public boolean isRenew;
    public boolean addMoreOnRenew;
    public boolean refillOneYearPackage;
    /**
     * Read from the launch intent in initFields and dereferenced right away, so the screen needs a
     * code_bean extra to start.
     */
    public CodeBean codeBean;
    public TextView promoPrice;
    public TextView singlePlanPrice;
    public TextView mediumPrice;
    public TextView largePrice;
    public TextView smallPlanPrice;

    /**
     * Handles replies to the product-list request sent in loadData. A locale change closes the
     * screen; any other broadcast without command_tag 9 is dropped here.
     */
    public BroadcastReceiver productReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int commandTag = intent.getIntExtra("command_tag", 0);
            // The locale check comes before the tag check, so a locale change closes the screen
            // whatever extras the broadcast carries.
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                finish();
                return;
            }
            // A missing command_tag reads as 0 and is dropped, like every value other than 9.
            if (commandTag != 9) {
                return;
            }
            if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                // A missing errCode reads as -1 and counts as a failure: a toast is shown and the
                // cards keep their cached values, but the dialog is still dismissed below.
                int errorCode = intent.getIntExtra("errCode", -1);
                if (errorCode != 0) {
                    ToastUtil.showToastRes(context, ResourceIds3.get_product_list_failed);
                } else {
                    Tracer.info(TAG, "get virtual product list errorCode:" + errorCode);
                    ArrayList<VirtualProductBean> productList = intent.getParcelableArrayListExtra("product_list");

                    // An empty or missing list only logs the FP_MC_BLACK event; the cards keep
                    // whatever the preference cache put there.
                    if (productList == null || productList.size() <= 0) {
                        Analytics.logEvent(PUR_NUM, FP_MC_BLACK);
                    } else {
                        // Each product matching one of the six ids is cached and stored in the
                        // maps, even if it has no card in the current mode or has a negative
                        // price; products with any other id are ignored.
                        for (VirtualProductBean product : productList) {

                            // calling plan products
                            if (PLAN01.equals(product.productId) || PLAN06.equals(product.productId) || PLAN11.equals(product.productId)
                                    || PLAN03.equals(product.productId) || PLAN02.equals(product.productId) || PLAN04.equals(product.productId)) {
                                // The same formatted price feeds the label, the cache string and
                                // the prices map.
                                price = PhoneUtils.formatDecimal(product.price);
                                String priceLabel = getString(ResourceIds3.product_price_format, price);
                                // cached as "price,minutes,texts,expiration"
                                String tagPrice = price + "," + product.minutes + "," + product.texts + "," + product.expiration;
                                // The key is the preference prefix plus the upper-case id, the
                                // same key the setup methods read on the next launch, where the
                                // string is split back as index 0 price, 1 minutes, 2 texts.
                                // Example: if formatDecimal returns 4.99 and the product has 300
                                // minutes, 50 texts and expiration 30, the stored string is
                                // "4.99,300,50,30".
                                AppPreferences.putString2(AppPreferences.multiCountryTelviVexKey + product.productId, tagPrice, AppSession.getInstance().getContext());

                                // The maps hold Strings only, so "" + turns the numeric fields
                                // into text and openPackageDetails casts values back to String.
                                prices.put(product.productId, price);
                                telTimes.put(product.productId, "" + product.minutes);
                                smsCounts.put(product.productId, "" + product.texts);
                                validities.put(product.productId, "" + product.expiration);

                                // Card choice matches setupPlanViews and refreshPriceTexts. New
                                // numbers fill smallPlan* and promo* from PLAN02 and PLAN04 when
                                // countrySupported is true, or from PLAN01 and PLAN03 otherwise.
                                // Other screens fill singlePlan*, medium* and large* from PLAN01,
                                // PLAN06 and PLAN11.
                                if (isNewNumber) {
                                    if (countrySupported) {
                                        if (product.productId.equals(PLAN02)) {
                                            // A negative price leaves the card untouched and does
                                            // not change currency, although the product was
                                            // already cached and mapped above.
                                            if (product.price >= 0) {
                                                currency = product.currency;
                                                // Once purchaseCallback has set hasOwnedPackage, the
                                                // store price written by refreshPriceTexts stays in
                                                // place; the title, texts and minutes still update.
                                                if (!hasOwnedPackage)
                                                    smallPlanPrice.setText(priceLabel);
                                                smallPlanTitle.setText(getString(ResourceIds3.plan_small_title_new));
                                                smallPlanSms.setText(CallingPlans.toHundredsString(product.texts));
                                                smallPlanMinutes.setText(CallingPlans.toHundredsGroupString(product.minutes));
                                            }
                                        } else if (product.productId.equals(PLAN04)) {
                                            if (product.price >= 0) {
                                                currency = product.currency;
                                                if (!hasOwnedPackage)
                                                    promoPrice.setText(priceLabel);
                                                promoTitle.setText(getString(ResourceIds3.plan_medium_title_new));
                                                promoSms.setText(CallingPlans.toHundredsString(product.texts));
                                                promoMinutes.setText(CallingPlans.toHundredsGroupString(product.minutes));
                                            }
                                        }
                                    } else {
                                        if (product.productId.equals(PLAN01)) {
                                            if (product.price >= 0) {
                                                currency = product.currency;
                                                if (!hasOwnedPackage)
                                                    smallPlanPrice.setText(priceLabel);
                                                smallPlanTitle.setText(getString(ResourceIds3.plan_small_title_new));
                                                smallPlanSms.setText(CallingPlans.toHundredsString(product.texts));
                                                smallPlanMinutes.setText(CallingPlans.toHundredsGroupString(product.minutes));
                                            }
                                        } else if (product.productId.equals(PLAN03)) {
                                            if (product.price >= 0) {
                                                currency = product.currency;
                                                if (!hasOwnedPackage)
                                                    promoPrice.setText(priceLabel);
                                                promoTitle.setText(getString(ResourceIds3.plan_medium_title_new));
                                                promoSms.setText(CallingPlans.toHundredsString(product.texts));
                                                promoMinutes.setText(CallingPlans.toHundredsGroupString(product.minutes));
                                            }
                                        }
                                    }
                                } else {
                                    // Existing-plan branch. The smallPlan* and singlePlan* fields
                                    // point at views in the same small_plan_layout, and only the
                                    // set bound by setupPlanViews for this mode is non-null.
                                    if (product.productId.equals(PLAN01)) {
                                        if (product.price >= 0) {
                                            currency = product.currency;
                                            if (!hasOwnedPackage)
                                                singlePlanPrice.setText(priceLabel);
                                            singlePlanTitle.setText(getString(ResourceIds3.plan_small_title));
                                            singlePlanSms.setText(CallingPlans.toHundredsString(product.texts));
                                            singlePlanMinutes.setText(CallingPlans.toHundredsGroupString(product.minutes));
                                        }
                                    } else if (product.productId.equals(PLAN06)) {
                                        if (product.price >= 0) {
                                            currency = product.currency;
                                            if (!hasOwnedPackage)
                                                mediumPrice.setText(priceLabel);
                                            mediumTitle.setText(getString(ResourceIds3.plan_medium_title));
                                            mediumSms.setText(CallingPlans.toHundredsString(product.texts));
                                            mediumMinutes.setText(CallingPlans.toHundredsGroupString(product.minutes));
                                        }
                                    } else if (product.productId.equals(PLAN11)) {
                                        if (product.price >= 0) {
                                            currency = product.currency;
                                            if (!hasOwnedPackage)
                                                largePrice.setText(priceLabel);
                                            largeTitle.setText(getString(ResourceIds3.plan_large_title));
                                            largeSms.setText(CallingPlans.toHundredsString(product.texts));
                                            largeMinutes.setText(CallingPlans.toHundredsGroupString(product.minutes));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs for every tagged list reply, whether it succeeded or failed, and closes the
                // dialog shown in loadData.
                dismissDialog();
            }
        }
    };

    /**
     * Lower-case store ids queried by initPurchaseData; purchaseCallback checks only the first
     * entry to decide that store details have loaded.
     */
    public ArrayList<String> planIds = new ArrayList<>();

    /**
     * Becomes true once the store returns details for the first id in planIds. From then on the
     * server and cache code stop writing price labels, so the store-formatted prices from
     * refreshPriceTexts remain.
     */
    public boolean hasOwnedPackage = false;

    /**
     * Counts calls to initPurchaseData. The post-increment check lets a call run while the count
     * is 1, 2 or 3, so the query is set up at most three times; the fourth call sees 4 > 3 and
     * returns.
     */
    public int initAttempts = 1;

    public BillingViewModel packageViewModel;
    public BillingClientLifecycle billingLifecycle;

    /**
     * Observer passed to PurchaseHelper.observePurchaseList. A false result, or one where the
     * first id has no details, starts another initPurchaseData round, and those rounds stop at the
     * attempt limit.
     */
    public Observer<Boolean> purchaseCallback = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean ready) {
            if (ready) {
                // Looks up the first entry of planIds, which is PLAN02 on new-number screens and
                // PLAN01 otherwise.
                ProductDetails detail = packageViewModel.findProductDetails(planIds.get(0).toLowerCase());
                if (detail != null) {
                    hasOwnedPackage = true;
                    refreshPriceTexts();
                    // stop observing, no more callbacks
                    billingLifecycle.productQueryResults.removeObservers(PrivateMCSelectPackageActivity.this);
                } else {
                    // retry
                    initPurchaseData();
                }
            } else {
                // retry
                initPurchaseData();
            }
        }
    };

    /**
     * Gets the BillingViewModel and the BillingClientLifecycle, appends the store ids for the
     * current mode and registers purchaseCallback. It must run after initFields because it reads
     * isNewNumber.
     */
    private void initPurchaseData() {
        if (initAttempts++ > 3) {
            return;
        }
        // The ViewModel is scoped to this activity, while the billing lifecycle is shared through
        // the application object.
        packageViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        if (isNewNumber) {
            planIds.add(PLAN02.toLowerCase());
            planIds.add(PLAN01.toLowerCase());
            planIds.add(PLAN04.toLowerCase());
            planIds.add(PLAN03.toLowerCase());
        } else {
            planIds.add(PLAN01.toLowerCase());
            planIds.add(PLAN06.toLowerCase());
            planIds.add(PLAN11.toLowerCase());
        }

        PurchaseHelper.observePurchaseList(this,
                planIds,
                purchaseCallback,
                packageViewModel,
                billingLifecycle);
    }

    /**
     * Reads the launch extras and decides the mode before any card is bound. isNewNumber and
     * countrySupported must be set before setupPlanViews reads them.
     */
    private void initFields() {
        codeBean = getIntent().getParcelableExtra("code_bean");
        // needRecommend reaches only setupMediumPlanView, where it shows the recommended ribbon.
        boolean needRecommend = getIntent().getBooleanExtra("select_package_need_recommend", false);
        isRenew = getIntent().getBooleanExtra("is_renew", false);

        renewPlanId = getIntent().getStringExtra("extra_private_number_renew_ex_planid");
        refillOneYearPackage = getIntent().getBooleanExtra("extra_private_number_refill_one_year_package_refill_3_days", false);
        addMoreOnRenew = getIntent().getBooleanExtra("subsRenewAddMore", false);
        countrySupported = CallingPlans.isEqualsSign(codeBean.countryCode);

        // Example: with no renew plan id the two-card new-number layout is used, and an id
        // accepted by CallingPlans.isAnyPlan also gives it; any other id gives the three-card
        // layout.
        if (renewPlanId == null) {
            isNewNumber = true;
        } else {
            isNewNumber = CallingPlans.isAnyPlan(renewPlanId);
        }
        // codeBean.codeSent becomes onlyDefaultPromo, which only setupSinglePlanView acts on.
        setupPlanViews(codeBean.codeSent, needRecommend);
        prices = new HashMap();
        telTimes = new HashMap();
        smsCounts = new HashMap();
        validities = new HashMap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.private_mc_select_package);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.select_package_title));
        initFields();
        initPurchaseData();
        registerConnectivityReceiver();
        loadData(codeBean);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made by registerConnectivityReceiver in onCreate.
        super.onDestroy();
        unregisterReceiver(productReceiver);
    }

    /**
     * Shows the progress dialog and sends the product-list request only when AppSession reports
     * idle. The reply arrives later in productReceiver, which fills the cards and dismisses the
     * dialog.
     */
    public final void loadData(CodeBean bean) {
        showDialog();
        if (AppSession.getInstance().isIdle) {
            Jucore.getInstance().getBriveToInst().GetVirtualProductList(0L, 9, 2, 2, "US", "com.example.app", "");
        }
        showErrorDialog();
    }

    /**
     * Registers productReceiver, not exported, for the product-list action and for locale changes.
     */
    private void registerConnectivityReceiver() {
        IntentFilter demoListFilter = new IntentFilter("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        demoListFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        PhoneUtils.registerNotExportedReceiver(this, productReceiver, demoListFilter);
    }

    /**
     * Binds the new-number small card to the smallPlan* fields and fills it from the cached PLAN02
     * or PLAN01 string, so the card shows values before the server answers.
     */
    public final void setupSmallPlanView(boolean onlyDefaultPromo, boolean hasRecommendPackage) {
        LinearLayout singleLayout = (LinearLayout) findViewById(ResourceIds2.small_plan_layout);
        smallPlanTitle = (TextView) singleLayout.findViewById(ResourceIds2.plan_title);
        smallPlanSms = (TextView) singleLayout.findViewById(ResourceIds2.plan_sms);
        smallPlanMinutes = (TextView) singleLayout.findViewById(ResourceIds2.plan_minutes);
        smallPlanPrice = (TextView) singleLayout.findViewById(ResourceIds2.plan_price);
        TextView textMinutes = (TextView) singleLayout.findViewById(ResourceIds2.plan_minutes_label);
        textMinutes.setText(getString(ResourceIds3.minutes_label));
        TextView textSms = (TextView) singleLayout.findViewById(ResourceIds2.plan_sms_label);
        textSms.setText(getString(ResourceIds3.sms_label));
        smallPlanTitle.getPaint().setFakeBoldText(true);
        smallPlanPrice.getPaint().setFakeBoldText(true);
        String priceStr;
        if (countrySupported) {
            priceStr = AppPreferences.getString2(AppPreferences.multiCountryTelviVexKey + PLAN02, this);
        } else {
            priceStr = AppPreferences.getString2(AppPreferences.multiCountryTelviVexKey + PLAN01, this);
        }
        if (!StringHelper.isEmpty(priceStr)) {
            // Cache layout: index 0 price, 1 minutes, 2 texts; the expiration at index 3 is not
            // shown here.
            String values[] = priceStr.split(",");
            smallPlanTitle.setText(getString(ResourceIds3.plan_small_title_new));
            smallPlanSms.setText(CallingPlans.parseHundreds(values[2]));
            smallPlanMinutes.setText(CallingPlans.parseHundredsGroup(values[1]));
            if (!hasOwnedPackage)
                smallPlanPrice.setText(getString(ResourceIds3.plan_price_format, values[0]));
        }

        RelativeLayout singleSelect = (RelativeLayout) findViewById(ResourceIds2.small_plan_layout).findViewById(ResourceIds2.plan_select);
        singleSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(PUR_NUM, FP_MC_SMALL);
                // A tap opens the details for the same plan id this card was filled from.
                openPackageDetails(ResourceIds3.plan_small_title_new, countrySupported ? PLAN02 : PLAN01);
            }
        });

        // The renew rules run in order and later ones win. Renewing from PLAN06 or PLAN11 hides
        // the card, a one-year refill on PLAN11 shows it again, and addMoreOnRenew always shows
        // it. Example: a PLAN11 renewal with both flags false leaves the card hidden.
        if (isRenew && !StringHelper.isEmpty(renewPlanId)) {
            if (CallingPlans.isPlan06(renewPlanId) || CallingPlans.isPlan11(renewPlanId)) {
                singleLayout.setVisibility(View.GONE);
            }
            if (refillOneYearPackage && CallingPlans.isPlan11(renewPlanId)) {
                singleLayout.setVisibility(View.VISIBLE);
            }
            if (addMoreOnRenew) {
                singleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Existing-plan counterpart of setupSmallPlanView: it binds singlePlan* to the same
     * small_plan_layout views and always uses PLAN01.
     */
    public final void setupSinglePlanView(boolean onlyDefaultPromo, boolean hasRecommendPackage) {
        LinearLayout singleLayout = (LinearLayout) findViewById(ResourceIds2.small_plan_layout);
        singlePlanTitle = (TextView) singleLayout.findViewById(ResourceIds2.plan_title);
        singlePlanSms = (TextView) singleLayout.findViewById(ResourceIds2.plan_sms);
        singlePlanMinutes = (TextView) singleLayout.findViewById(ResourceIds2.plan_minutes);
        singlePlanPrice = (TextView) singleLayout.findViewById(ResourceIds2.plan_price);
        TextView textMinutes = (TextView) singleLayout.findViewById(ResourceIds2.plan_minutes_label);
        textMinutes.setText(getString(ResourceIds3.minutes_label));
        TextView textSms = (TextView) singleLayout.findViewById(ResourceIds2.plan_sms_label);
        textSms.setText(getString(ResourceIds3.sms_label));
        singlePlanTitle.getPaint().setFakeBoldText(true);
        singlePlanPrice.getPaint().setFakeBoldText(true);
        String priceStr = AppPreferences.getString2(AppPreferences.multiCountryTelviVexKey + PLAN01, this);
        if (!StringHelper.isEmpty(priceStr)) {
            String values[] = priceStr.split(",");
            singlePlanTitle.setText(getString(ResourceIds3.plan_small_title));
            singlePlanSms.setText(CallingPlans.parseHundreds(values[2]));
            singlePlanMinutes.setText(CallingPlans.parseHundredsGroup(values[1]));
            if (!hasOwnedPackage)
                singlePlanPrice.setText(getString(ResourceIds3.plan_price_format, values[0]));
        }

        RelativeLayout singleSelect = (RelativeLayout) findViewById(ResourceIds2.small_plan_layout).findViewById(ResourceIds2.plan_select);
        // When the code bean's codeSent flag arrives as onlyDefaultPromo, the tap area is hidden,
        // so this card cannot be opened.
        if (onlyDefaultPromo) {
            singleSelect.setVisibility(View.GONE);
        } else {
            singleSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent(PUR_NUM, FP_MC_SMALL);
                    PrivateMCSelectPackageActivity.this.openPackageDetails(ResourceIds3.plan_small_title, PLAN01);
                }
            });
        }

        if (isRenew && !StringHelper.isEmpty(renewPlanId)) {
            if (CallingPlans.isPlan06(renewPlanId) || CallingPlans.isPlan11(renewPlanId)) {
                singleLayout.setVisibility(View.GONE);
            }
            if (refillOneYearPackage && CallingPlans.isPlan11(renewPlanId)) {
                singleLayout.setVisibility(View.VISIBLE);
            }
            if (addMoreOnRenew) {
                singleLayout.setVisibility(View.VISIBLE);
            }
        }

        // Checked last, so an Australian code bean hides the card even when a renew rule above
        // made it visible.
        if (codeBean != null && codeBean.isAustralia()) {
            singleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * New-number middle card in medium_plan_layout, filled from the cached PLAN04 or PLAN03 entry
     * according to countrySupported.
     */
    public final void setupPromoView(boolean onlyDefaultPromo, boolean hasRecommendPackage) {
        LinearLayout promoLayout = (LinearLayout) findViewById(ResourceIds2.medium_plan_layout);
        promoTitle = (TextView) promoLayout.findViewById(ResourceIds2.plan_title);
        promoSms = (TextView) promoLayout.findViewById(ResourceIds2.plan_sms);
        promoMinutes = (TextView) promoLayout.findViewById(ResourceIds2.plan_minutes);
        promoPrice = (TextView) promoLayout.findViewById(ResourceIds2.plan_price);
        TextView ribbonPromo = (TextView) promoLayout.findViewById(ResourceIds2.plan_ribbon);
        TextView textMinutes = (TextView) promoLayout.findViewById(ResourceIds2.plan_minutes_label);
        textMinutes.setText(getString(ResourceIds3.minutes_label));
        TextView textSms = (TextView) promoLayout.findViewById(ResourceIds2.plan_sms_label);
        textSms.setText(getString(ResourceIds3.sms_label));
        promoTitle.getPaint().setFakeBoldText(true);
        promoPrice.getPaint().setFakeBoldText(true);
        String priceStr;
        if (countrySupported) {
            priceStr = AppPreferences.getString2(AppPreferences.multiCountryTelviVexKey + PLAN04, this);
        } else {
            priceStr = AppPreferences.getString2(AppPreferences.multiCountryTelviVexKey + PLAN03, this);
        }
        if (!StringHelper.isEmpty(priceStr)) {
            String values[] = priceStr.split(",");
            promoTitle.setText(getString(ResourceIds3.plan_medium_title_new));
            promoSms.setText(CallingPlans.parseHundreds(values[2]));
            promoMinutes.setText(CallingPlans.parseHundredsGroup(values[1]));
            if (!hasOwnedPackage)
                promoPrice.setText(getString(ResourceIds3.plan_price_format, values[0]));
        }

        RelativeLayout promoRelative = (RelativeLayout) findViewById(ResourceIds2.medium_plan_layout).findViewById(ResourceIds2.plan_select);
        promoRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(PUR_NUM, FP_MC_MEDIUM);
                openPackageDetails(ResourceIds3.plan_medium_title_new, countrySupported ? PLAN04 : PLAN03);
            }
        });
        // Only a PLAN11 renewal hides this card, and a refill or add-more flag shows it again.
        if (isRenew && !StringHelper.isEmpty(renewPlanId)) {
            if (CallingPlans.isPlan11(renewPlanId)) {
                promoLayout.setVisibility(View.GONE);
            }
            if (refillOneYearPackage && CallingPlans.isPlan11(renewPlanId)) {
                promoLayout.setVisibility(View.VISIBLE);
            }
            if (addMoreOnRenew) {
                promoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces price labels with store-formatted prices from the billing ViewModel, using the same
     * plan-to-card mapping as productReceiver. It does nothing before initPurchaseData creates
     * packageViewModel, and it leaves a card unchanged when its id has no store details.
     */
    public final void refreshPriceTexts() {
        if (packageViewModel != null) {
            if (isNewNumber) {
                if (countrySupported) {
                    ProductDetails detail = packageViewModel.findProductDetails(PLAN02.toLowerCase());
                    if (detail != null) {
                        smallPlanPrice.setText(detail.getPrice());
                    }
                    detail = packageViewModel.findProductDetails(PLAN04.toLowerCase());
                    if (detail != null) {
                        promoPrice.setText(detail.getPrice());
                    }
                } else {
                    ProductDetails detail = packageViewModel.findProductDetails(PLAN01.toLowerCase());
                    if (detail != null) {
                        smallPlanPrice.setText(detail.getPrice());
                    }
                    detail = packageViewModel.findProductDetails(PLAN03.toLowerCase());
                    if (detail != null) {
                        promoPrice.setText(detail.getPrice());
                    }
                }
            } else {
                ProductDetails detail = packageViewModel.findProductDetails(PLAN01.toLowerCase());
                if (detail != null) {
                    singlePlanPrice.setText(detail.getPrice());
                }
                detail = packageViewModel.findProductDetails(PLAN06.toLowerCase());
                if (detail != null) {
                    mediumPrice.setText(detail.getPrice());
                }
                detail = packageViewModel.findProductDetails(PLAN11.toLowerCase());
                if (detail != null) {
                    largePrice.setText(detail.getPrice());
                }
            }
        }
    }

    /**
     * Existing-plan medium card. It shares the medium_plan_layout views with promo* and is filled
     * from the cached PLAN06 entry.
     */
    public final void setupMediumPlanView(boolean onlyDefaultPromo, boolean hasRecommendPackage) {
        LinearLayout promoLayout = (LinearLayout) findViewById(ResourceIds2.medium_plan_layout);
        mediumTitle = (TextView) promoLayout.findViewById(ResourceIds2.plan_title);
        mediumSms = (TextView) promoLayout.findViewById(ResourceIds2.plan_sms);
        mediumMinutes = (TextView) promoLayout.findViewById(ResourceIds2.plan_minutes);
        mediumPrice = (TextView) promoLayout.findViewById(ResourceIds2.plan_price);
        TextView ribbonPromo = (TextView) promoLayout.findViewById(ResourceIds2.plan_ribbon);
        TextView textMinutes = (TextView) promoLayout.findViewById(ResourceIds2.plan_minutes_label);
        textMinutes.setText(getString(ResourceIds3.minutes_label));
        TextView textSms = (TextView) promoLayout.findViewById(ResourceIds2.plan_sms_label);
        textSms.setText(getString(ResourceIds3.sms_label));
        mediumTitle.getPaint().setFakeBoldText(true);
        mediumPrice.getPaint().setFakeBoldText(true);
        String priceStr = AppPreferences.getString2(AppPreferences.multiCountryTelviVexKey + PLAN06, this);
        if (!StringHelper.isEmpty(priceStr)) {
            String values[] = priceStr.split(",");
            mediumTitle.setText(getString(ResourceIds3.plan_medium_title));
            mediumSms.setText(CallingPlans.parseHundreds(values[2]));
            mediumMinutes.setText(CallingPlans.parseHundredsGroup(values[1]));
            if (!hasOwnedPackage)
                mediumPrice.setText(getString(ResourceIds3.plan_price_format, values[0]));
        }

        // hasRecommendPackage comes from the select_package_need_recommend extra, and this ribbon
        // is its only use.
        if (hasRecommendPackage) {
            ribbonPromo.setVisibility(View.VISIBLE);
            ribbonPromo.setText(ResourceIds3.recommended);
        }
        RelativeLayout promoRelative = (RelativeLayout) findViewById(ResourceIds2.medium_plan_layout).findViewById(ResourceIds2.plan_select);
        promoRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(PUR_NUM, FP_MC_MEDIUM);
                PrivateMCSelectPackageActivity.this.openPackageDetails(ResourceIds3.plan_medium_title, PLAN06);
            }
        });
        if (isRenew && !StringHelper.isEmpty(renewPlanId)) {
            if (CallingPlans.isPlan11(renewPlanId)) {
                promoLayout.setVisibility(View.GONE);
            }
            if (refillOneYearPackage && CallingPlans.isPlan11(renewPlanId)) {
                promoLayout.setVisibility(View.VISIBLE);
            }
            if (addMoreOnRenew) {
                promoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Existing-plan large card, always marked with the best-value image and filled from the cached
     * PLAN11 entry.
     */
    public final void setupLargePlanView(boolean onlyDefaultPromo, boolean hasRecommendPackage) {
        LinearLayout largeLayout = (LinearLayout) findViewById(ResourceIds2.large_plan_layout);
        largeTitle = (TextView) largeLayout.findViewById(ResourceIds2.plan_title);
        largeSms = (TextView) largeLayout.findViewById(ResourceIds2.plan_sms);
        largeMinutes = (TextView) largeLayout.findViewById(ResourceIds2.plan_minutes);
        largePrice = (TextView) largeLayout.findViewById(ResourceIds2.plan_price);
        TextView textMinutes = (TextView) largeLayout.findViewById(ResourceIds2.plan_minutes_label);
        textMinutes.setText(getString(ResourceIds3.minutes_label));
        TextView textSms = (TextView) largeLayout.findViewById(ResourceIds2.plan_sms_label);
        textSms.setText(getString(ResourceIds3.sms_label));
        ImageView bestValue = (ImageView) largeLayout.findViewById(ResourceIds2.plan_best_value);
        bestValue.setVisibility(View.VISIBLE);
        largeTitle.getPaint().setFakeBoldText(true);
        largePrice.getPaint().setFakeBoldText(true);
        String priceStr = AppPreferences.getString2(AppPreferences.multiCountryTelviVexKey + PLAN11, this);
        if (!StringHelper.isEmpty(priceStr)) {
            String values[] = priceStr.split(",");
            largeTitle.setText(getString(ResourceIds3.plan_large_title));
            largeSms.setText(CallingPlans.parseHundreds(values[2]));
            largeMinutes.setText(CallingPlans.parseHundredsGroup(values[1]));
            if (!hasOwnedPackage)
                largePrice.setText(getString(ResourceIds3.plan_price_format, values[0]));
        }

        RelativeLayout promoRelative = (RelativeLayout) findViewById(ResourceIds2.large_plan_layout).findViewById(ResourceIds2.plan_select);
        promoRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(PUR_NUM, FP_MC_LARGE);
                PrivateMCSelectPackageActivity.this.openPackageDetails(ResourceIds3.plan_large_title, PLAN11);
            }
        });
        // This card has no hide rule; on a renewal it is only forced visible by addMoreOnRenew.
        if (isRenew && !StringHelper.isEmpty(renewPlanId)) {
            if (addMoreOnRenew) {
                largeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds two or three cards depending on isNewNumber. New-number screens hide
     * large_plan_layout, so PLAN11 never appears there.
     */
    public final void setupPlanViews(boolean onlyDefaultPromo, boolean hasRecommendPackage) {
        if (isNewNumber) {
            setupSmallPlanView(onlyDefaultPromo, hasRecommendPackage);
            setupPromoView(onlyDefaultPromo, hasRecommendPackage);
            View largeLayout = findViewById(ResourceIds2.large_plan_layout);
            largeLayout.setVisibility(android.view.View.GONE);
        } else {
            setupSinglePlanView(onlyDefaultPromo, hasRecommendPackage);
            setupMediumPlanView(onlyDefaultPromo, hasRecommendPackage);
            setupLargePlanView(onlyDefaultPromo, hasRecommendPackage);
        }
    }

    /**
     * Opens PrivateMCPackageDetailsActivity for planName, passing the price, minutes, texts and
     * validity from the server maps along with the shared currency.
     */
    public final void openPackageDetails(int planTitle, String planName) {
        // ClickGuard drops rapid repeat taps so that one tap opens one details screen.
        if (ClickGuard.isFastClick()) {
            return;
        }
        // A plan with no server price in the map is ignored, so taps made before productReceiver
        // fills the maps do nothing, even when cached values are showing.
        if (prices == null || smsCounts == null || validities == null || telTimes == null || StringHelper.isEmpty((String) prices.get(planName))) {
            return;
        }
        String tel_time = (String) telTimes.get(planName);
        String sms_count = (String) smsCounts.get(planName);
        String valid = (String) validities.get(planName);
        Analytics.logEvent(PUR_NUM, FP_MC_TOTAL);
        PurchaseNumberHelper.recordPurchaseNumber(PUR_NUM_SELECT_OTHER_PACKAGE);
        Intent packageDetailsIntent = new Intent(this, PrivateMCPackageDetailsActivity.class);
        packageDetailsIntent.putExtra("price", (String) prices.get(planName));
        packageDetailsIntent.putExtra("planId", planName);
        packageDetailsIntent.putExtra("title", planTitle);
        packageDetailsIntent.putExtra("tel_time", tel_time);
        packageDetailsIntent.putExtra("sms_count", sms_count);
        packageDetailsIntent.putExtra("valid", valid);
        packageDetailsIntent.putExtra("multi_country_number_tag", true);
        packageDetailsIntent.putExtra("phonePackageCurrency", currency);
        // The caller's extras are copied in last, so a key the incoming intent also carries
        // replaces the value set above.
        packageDetailsIntent.putExtras(getIntent());
        // onActivityResult does not check the request code 0.
        startActivityForResult(packageDetailsIntent, 0);
        overridePendingTransition(AnimRes.activity_enter, AnimRes.activity_exit);
    }

    /**
     * Only RESULT_OK closes this screen. When go_to is 1 it also gives the caller an OK result
     * whose intent names PrivateRenewActivity. Other result codes leave the user here to choose
     * again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null && 1 == data.getIntExtra("go_to", -1)) {
                Intent intent = new Intent(this, PrivateRenewActivity.class);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Handles only the back button registered in onCreate; the plan cards use their own listeners
     * and their own fast-click checks.
     */
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        if (v.getId() == ResourceIds2.back_button) {
            Analytics.logEvent(PUR_NUM, FP_MC_BACK);
            finish();
        }
    }
}
