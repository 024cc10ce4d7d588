/*
 * Shows three calling-plan offers for a private number, with product ids ending in 04, 03 and 02,
 * and passes the chosen one to a package-details screen. On create it reads the launch extras,
 * fills each plan row from values cached in AppPreferences, starts a billing observer and requests
 * the virtual product list. The broadcast reply refreshes the rows and the cache, and fills the
 * per-product maps that a row tap forwards. Price text has two sources: the server price, written
 * only while isSubscribed is false, and the billing formatted price, which refreshPlanPrices
 * writes once the purchase observer reports true and the first plan key has product details.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.billing.BillingViewModel;

import app.db2.AppPreferences;

import app.guide2.GuideManager;

import app.analytics.PurchaseNumberHelper;

import app.core2.AppSession;

import app.billing3.PurchaseHelper;

import product.ProductDetails;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.util.PhoneUtils;
import app.util.FileUtils;

import ws.cysano.im.R;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;

public class PrivateMultiCountrySelectPackageActivity extends BasePrivateActivity implements View.OnClickListener {
    public static String logTag = "PrivateSelectPackageActivity";
    /**
     * Read from the "code_bean" extra; its countryCode picks the index into each product's scope
     * arrays and is appended to every cache key, and its codeSent flag hides the plan 04 buy area.
     */
    public CodeBean codeBean;

    public String countryCode = "";
    public String countryName = "";

    public String areaCode = "";
    public String phoneNumber = "";
    /**
     * Overwritten by every in-scope product in the reply loop, so after the loop it holds the
     * formatted price of the last matching product.
     */
    public String price = "";
    /**
     * Set by whichever of the three plan products last has a price of zero or more, then sent to
     * the details screen as "phonePackageCurrency".
     */
    public String currency;
    /**
     * Both come from launch extras and only decide which plan rows stay visible while renewing.
     */
    public boolean isRenew,isRefillOneYear;
    public String renewPlanId;

    /**
     * All four maps are keyed by product id and filled only by the product-list receiver; before a
     * reply arrives, openPackageDetails passes null values for these extras.
     */
    public HashMap<String, String> priceMap;
    public HashMap<String, String> telTimeMap; // Phone call time
    public HashMap<String, String> smsCountMap; // SMS times
    public HashMap<String, String> validMap; // Term of validity

    /**
     * Assigned by the bindPlanXXSection methods, which run inside initFields before the receiver
     * or billing callback can write to these views.
     */
    public TextView plan04Title;
    public TextView plan04Minutes;
    public TextView plan04Texts;
    public TextView plan04Price;
    public TextView plan03Title;
    public TextView plan03Minutes;
    public TextView plan03Texts;
    public TextView plan03Price;
    public TextView plan02Title;
    public TextView plan02Minutes;
    public TextView plan02Texts;
    public TextView plan02Price;
    
    /**
     * Finishes the screen on a locale change; otherwise it handles only the product-list action
     * carrying command_tag 9, updating rows, cache and maps, then closes the progress dialog.
     */
    public BroadcastReceiver productListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                finish();
                return;
            }
            // A missing command_tag reads as 0 and matches no case, so such broadcasts are
            // ignored.
            int commandTag = intent.getIntExtra("command_tag", 0);
            switch (commandTag) {
                case 9:
                    if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                        // A missing errCode reads as -1 and is treated as a failure, which shows
                        // the network toast.
                        int errorCode = intent.getIntExtra("errCode", -1);
                        if (errorCode == 0) {
                            CMTracer.info(logTag, "get virtual product list errorCode:" + errorCode);
                            ArrayList<VirtualProductBean> virtualProductList = intent.getParcelableArrayListExtra("product_list");
                            if (virtualProductList != null && virtualProductList.size() > 0) {
                                // The list is typed as VirtualProductBean but read as
                                // VirtualProduct, so each bean must be a VirtualProduct subtype.
                                for (VirtualProduct virtualProduct : virtualProductList) {
                                    // The index is shared by minutesArrays and textsArrays; for a
                                    // scope of {1, 44, 86} and country code 44, index 1 picks
                                    // minutesArrays[1] and textsArrays[1]. Products that do not
                                    // cover the country are skipped and leave the cache and maps
                                    // untouched.
                                    int index = indexOfCountry(codeBean.countryCode, virtualProduct.countryCodeScope);
                                    if (index < 0) {
                                        continue;
                                    }
                                    price = PhoneUtils.formatDecimal(virtualProduct.price);
                                    String priceStr = getString(R.string.yuan, price);
                                    String callTime = virtualProduct.minutesArrays[index] + "";
                                    String messageCount = virtualProduct.textsArrays[index] + "";
                                    // Cached as "price,minutes,texts,expiration", for example
                                    // "9.99,300,100,30"; the bind methods split on commas and read
                                    // fields 0 to 2, so the field order must stay as it is.
                                    String priceForSave = price + "," + virtualProduct.minutesArrays[index] + "," + virtualProduct.textsArrays[index] + "," + virtualProduct.expiration;
                                    // The country code is part of the key, so the same product
                                    // keeps a separate cached entry per country.
                                    AppPreferences.putString2(AppPreferences.VIRTUAL_PRODUCT_PREFIX + virtualProduct.productId + codeBean.countryCode, priceForSave, AppSession.getInstance().getContext());
                                    priceMap.put(virtualProduct.productId, price);
                                    telTimeMap.put(virtualProduct.productId, virtualProduct.minutesArrays[index] + "");
                                    smsCountMap.put(virtualProduct.productId, virtualProduct.textsArrays[index] + "");
                                    validMap.put(virtualProduct.productId, virtualProduct.expiration + "");

                                    // Only these three ids update a visible row; any other
                                    // in-scope product is still cached and added to the maps.
                                    if (virtualProduct.productId.equals("CM_AND_NEWCALLINGPLAN_04")) {
                                        // The non-negative price check guards only the row text
                                        // and currency; the cache and maps above are written for
                                        // any price.
                                        if (virtualProduct.price >= 0) {
                                            currency = virtualProduct.currency;
                                            // When subscribed, the billing price is already on
                                            // screen and the server price must not replace it.
                                            if (!isSubscribed) {
                                                plan04Price.setText(priceStr);
                                            }
                                            plan04Title.setText(getString(R.string.select_package_plan04_title));
                                            plan04Minutes.setText(callTime);
                                            plan04Texts.setText(messageCount);
                                        }
                                    } else if (virtualProduct.productId.equals("CM_AND_NEWCALLINGPLAN_03")) {
                                        if (virtualProduct.price >= 0) {
                                            currency = virtualProduct.currency;
                                            if (!isSubscribed) {
                                                plan03Price.setText(priceStr);
                                            }
                                            plan03Title.setText(getString(R.string.select_package_plan03_title));
                                            plan03Minutes.setText(callTime);
                                            plan03Texts.setText(messageCount);
                                        }
                                    } else if (virtualProduct.productId.equals("CM_AND_NEWCALLINGPLAN_02")) {
                                        if (virtualProduct.price >= 0) {
                                            currency = virtualProduct.currency;
                                            if (!isSubscribed) {
                                                plan02Price.setText(priceStr);
                                            }
                                            plan02Title.setText(getString(R.string.select_package_plan02_title));
                                            plan02Minutes.setText(callTime);
                                            plan02Texts.setText(messageCount);
                                        }
                                    }
                                }
                            }
                        } else {
                            ToastUtil.showToastRes(context, R.string.network_connection_error_please_try_later);
                        }
                        // Runs after both success and failure of the product-list action, closing
                        // the dialog opened by fetchVirtualProducts, even for an empty list.
                        dismissDialog();
                    }
                    break;
            }
        }
    };

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK keep this screen open. With go_to equal to 1, RESULT_OK is
        // passed on to this screen's caller; with no data or another go_to, it finishes without
        // setting a result here.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                int go = data.getIntExtra("go_to", -1);
                if (1 == go) {
                    setResult(RESULT_OK,new Intent(PrivateMultiCountrySelectPackageActivity.this, PrivateRenewActivity.class));
                }
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores a second tap that ClickGuard counts as too quick after the previous one.
        if (ClickGuard.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_multi_country_select_country);
        findViewById(R.id.back_button).setOnClickListener(this);
        setTitleText(getString(R.string.private_number_rp_select_package));
        // initFields must run first: it sets codeBean and binds the row views that initBilling's
        // callback and the receiver write into.
        initFields();
        initBilling();
        // Registered before the request is sent so that the reply broadcast is not missed.
        registerProductListReceiver();
        fetchVirtualProducts(codeBean);
        GuideManager.initGuideState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerProductListReceiver in onCreate.
        unregisterReceiver(productListReceiver);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    // Position of the country code in the product's scope, or -1 if it is not covered
    public final int indexOfCountry(int code, int[] arrays) {
        // Linear search that returns the first match; for code 86 and {1, 86, 86} it returns 1.
        if ((arrays == null) || (arrays.length == 0)) {
            return -1;
        }
        int index = 0;
        while ((index < arrays.length) && (arrays[index] != code)) {
            index++;
        }
        if (index == arrays.length) {
            return -1;
        }
        return index;
    }

    private void fetchVirtualProducts(CodeBean codeBean) {
        showDialog();
        // The request is sent only while the session is idle; otherwise no product-list reply
        // results from this call.
        if (AppSession.getInstance().isIdle) {
            // The region string depends only on FileUtils.isChinaRegion, not on the selected
            // codeBean country.
            String countryCode = FileUtils.isChinaRegion(this) ? "CN" : "US";
            String packageName = "com.cysano.cysanoAdhoc";
            Jucore.getInstance().getBriveToInst().GetVirtualProductList(0L, 9, 2, 2, countryCode, packageName, "");
        }
        showErrorDialog();
    }

    /**
     * Binds the plan 04 row: static labels, cached values, its buy click and its visibility while
     * renewing. Only this row looks at codeSent.
     */
    private void bindPlan04Section(boolean codeSent, boolean needRecommend) {
        LinearLayout layout04 = (LinearLayout) findViewById(R.id.select_package_plan04);
        plan04Title = (TextView) layout04.findViewById(R.id.plan_item_title_tv);
        plan04Texts = (TextView) layout04.findViewById(R.id.plan_item_texts_tv);
        plan04Minutes = (TextView) layout04.findViewById(R.id.plan_item_minutes_tv);
        plan04Price = (TextView) layout04.findViewById(R.id.plan_item_price_tv);
        TextView callTimeTag = (TextView) layout04.findViewById(R.id.plan_item_minutes_tag_tv);
        TextView smsTag = (TextView) layout04.findViewById(R.id.plan_item_texts_tag_tv);
        callTimeTag.setText(getString(R.string.select_package_callTime));
        smsTag.setText(getString(R.string.select_package_sms));
        plan04Title.getPaint().setFakeBoldText(true);
        plan04Price.getPaint().setFakeBoldText(true);
        // Cached values show the plan before the network reply arrives; an empty entry leaves the
        // row as laid out.
        String plan04Info = AppPreferences.getString2(AppPreferences.VIRTUAL_PRODUCT_PREFIX + "CM_AND_NEWCALLINGPLAN_04"+ codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!StringHelper.isEmpty(plan04Info)) {
            String[] plan04 = plan04Info.split(",");
            plan04Title.setText(getString(R.string.select_package_plan04_title));
            plan04Texts.setText(plan04[2]);
            plan04Minutes.setText(plan04[1]);
            if (!isSubscribed) {
                // Cached prices are formatted with R.string.replace, whereas the receiver uses
                // R.string.yuan.
                plan04Price.setText(getString(R.string.replace, plan04[0]));
            }
        }
        RelativeLayout buyLayout = (RelativeLayout) findViewById(R.id.select_package_plan04).findViewById(R.id.select_package_buy_layout);
        // When codeSent is true the buy area is hidden and gets no click listener, so plan 04
        // cannot be opened from this row.
        if (codeSent) {
            buyLayout.setVisibility(View.GONE);
        } else {
            buyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPackageDetails(R.string.select_package_plan04_title, "CM_AND_NEWCALLINGPLAN_04");
                }
            });
        }
        // Renewing plan 01, 02 or 03 hides plan 04; a one-year refill of plan 01 shows it again.
        // For example, renewPlanId 01 with isRefillOneYear true leaves the row visible.
        if (isRenew && !StringHelper.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")
                    || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_02")
                    || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_03")) {
                layout04.setVisibility(View.GONE);
            }
            if(isRefillOneYear && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")){
                layout04.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Same binding as plan 04, except the buy area always gets a listener. While renewing, this
     * row is hidden for plans 01 and 02.
     */
    public final void bindPlan03Section(boolean codeSent, boolean needRecommend) {
        LinearLayout layout03 = (LinearLayout) findViewById(R.id.select_package_plan03);
        plan03Title = (TextView) layout03.findViewById(R.id.plan_item_title_tv);
        plan03Texts = (TextView) layout03.findViewById(R.id.plan_item_texts_tv);
        plan03Minutes = (TextView) layout03.findViewById(R.id.plan_item_minutes_tv);
        plan03Price = (TextView) layout03.findViewById(R.id.plan_item_price_tv);
        TextView callTimeTag = (TextView) layout03.findViewById(R.id.plan_item_minutes_tag_tv);
        TextView smsTag = (TextView) layout03.findViewById(R.id.plan_item_texts_tag_tv);
        callTimeTag.setText(getString(R.string.select_package_callTime));
        smsTag.setText(getString(R.string.select_package_sms));
        plan03Title.getPaint().setFakeBoldText(true);
        plan03Price.getPaint().setFakeBoldText(true);
        String plan03Info = AppPreferences.getString2(AppPreferences.VIRTUAL_PRODUCT_PREFIX + "CM_AND_NEWCALLINGPLAN_03"+ codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!StringHelper.isEmpty(plan03Info)) {
            String[] plan03 = plan03Info.split(",");
            plan03Title.setText(getString(R.string.select_package_plan03_title));
            plan03Texts.setText(plan03[2]);
            plan03Minutes.setText(plan03[1]);
            if (!isSubscribed) {
                plan03Price.setText(getString(R.string.replace, plan03[0]));
            }
        }
        RelativeLayout buyLayout = (RelativeLayout) findViewById(R.id.select_package_plan03).findViewById(R.id.select_package_buy_layout);
        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPackageDetails(R.string.select_package_plan03_title, "CM_AND_NEWCALLINGPLAN_03");
            }
        });
        if (isRenew && !StringHelper.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")
                    || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_02")) {
                layout03.setVisibility(View.GONE);
            }
            // This check comes after the hide check, so a one-year refill of plan 01 shows this
            // row again.
            if(isRefillOneYear && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")){
                layout03.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Same binding as the other rows, plus the recommend label. While renewing, only renewPlanId
     * 01 hides it, and a one-year refill of 01 shows it again.
     */
    private void bindPlan02Section(boolean codeSent, boolean needRecommend) {
        LinearLayout layout02 = (LinearLayout) findViewById(R.id.select_package_plan02);
        plan02Title = (TextView) layout02.findViewById(R.id.plan_item_title_tv);
        plan02Texts = (TextView) layout02.findViewById(R.id.plan_item_texts_tv);
        plan02Minutes = (TextView) layout02.findViewById(R.id.plan_item_minutes_tv);
        plan02Price = (TextView) layout02.findViewById(R.id.plan_item_price_tv);
        TextView recommendTv = (TextView) layout02.findViewById(R.id.plan_item_recommend_tv);
        TextView callTimeTag = (TextView) layout02.findViewById(R.id.plan_item_minutes_tag_tv);
        TextView smsTag = (TextView) layout02.findViewById(R.id.plan_item_texts_tag_tv);
        callTimeTag.setText(getString(R.string.select_package_callTime));
        smsTag.setText(getString(R.string.select_package_sms));
        plan02Title.getPaint().setFakeBoldText(true);
        plan02Price.getPaint().setFakeBoldText(true);
        String plan02Info = AppPreferences.getString2(AppPreferences.VIRTUAL_PRODUCT_PREFIX + "CM_AND_NEWCALLINGPLAN_02"+ codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!StringHelper.isEmpty(plan02Info)) {
            String[] plan02 = plan02Info.split(",");
            plan02Title.setText(getString(R.string.select_package_plan02_title));
            plan02Texts.setText(plan02[2]);
            plan02Minutes.setText(plan02[1]);
            if (!isSubscribed) {
                plan02Price.setText(getString(R.string.replace, plan02[0]));
            }
        }
        // Among the three rows, only plan 02 uses needRecommend.
        if (needRecommend) {
            recommendTv.setVisibility(View.VISIBLE);
            recommendTv.setText(R.string.select_package_recommend);
        }
        RelativeLayout buyLayout = (RelativeLayout) findViewById(R.id.select_package_plan02).findViewById(R.id.select_package_buy_layout);
        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPackageDetails(R.string.select_package_plan02_title, "CM_AND_NEWCALLINGPLAN_02");
            }
        });
        if (isRenew && !StringHelper.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                layout02.setVisibility(View.GONE);
            }
            if(isRefillOneYear && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")){
                layout02.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Both flags go to every row, but only plan 04 reads codeSent and only plan 02 reads
     * needRecommend.
     */
    private void bindAllPlanSections(boolean codeSent, boolean needRecommend) {
        bindPlan04Section(codeSent, needRecommend);
        bindPlan03Section(codeSent, needRecommend);
        bindPlan02Section(codeSent, needRecommend);
    }

    // ===========================================================
    // Billing
    // ===========================================================
    public BillingViewModel viewModel;
    /**
     * Taken from the KexinApp application object, so it is shared beyond this activity.
     */
    public BillingClientLifecycle billingLifecycle;
    /**
     * Lowercased product ids; the first entry, plan 04, is the one handleSubscriptionResult checks
     * for details.
     */
    public ArrayList<String> planKeys = new ArrayList<>();
    public boolean isSubscribed = false;
    /**
     * Post-incremented in initBilling: calls with counts 1, 2 and 3 proceed, and the fourth sees 4
     * > 3 and returns, for three setups at most.
     */
    public int retryCount = 1;
    public Observer billingCallback = new Observer() {
        @Override
        public void onChanged(Object o) {
            // The observed value is cast to Boolean, so observePurchaseList must emit Boolean
            // values.
            handleSubscriptionResult((Boolean) o);
        }

        public void handleSubscriptionResult(Boolean hasSubscribe) {
            if (hasSubscribe) {
                // planKeys already holds lowercase ids, so the extra toLowerCase changes nothing.
                ProductDetails firstPlan = viewModel.findProductDetails(planKeys.get(0).toLowerCase());

                if (firstPlan != null) {
                    isSubscribed = true;
                    refreshPlanPrices();
                    // Once billing prices are shown, observers on productQueryResults are removed
                    // so later updates no longer reach this callback.
                    billingLifecycle.productQueryResults.removeObservers(PrivateMultiCountrySelectPackageActivity.this);
                } else {
                    // Details not loaded yet; setting up billing again retries, within the limit
                    // set by retryCount.
                    PrivateMultiCountrySelectPackageActivity.this.initBilling();
                }
            } else {
                PrivateMultiCountrySelectPackageActivity.this.initBilling();
            }
        }
    };

    private void initBilling() {
        int MAX_RETRY = 3;
        if (retryCount++ > MAX_RETRY)
            return;
        viewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();

        planKeys.add("CM_AND_NEWCALLINGPLAN_04".toLowerCase());
        planKeys.add("CM_AND_NEWCALLINGPLAN_03".toLowerCase());
        planKeys.add("CM_AND_NEWCALLINGPLAN_02".toLowerCase());

        // PurchaseHelper gets the keys, callback, view model and lifecycle; the callback's values
        // are handled by handleSubscriptionResult above.
        PurchaseHelper.observePurchaseList(this, planKeys, billingCallback, viewModel, billingLifecycle);
    }

    private void refreshPlanPrices() {
        // Without a view model there are no product details to look up, so the server or cached
        // prices stay.
        if (viewModel == null) {
            return;
        }
        ProductDetails plan04Details = viewModel.findProductDetails("CM_AND_NEWCALLINGPLAN_04".toLowerCase());
        if (plan04Details != null) {
            // Replaces the server or cached price text with the billing library's formatted price.
            plan04Price.setText(plan04Details.getFormattedPrice());
        }

        ProductDetails plan03Details = viewModel.findProductDetails("CM_AND_NEWCALLINGPLAN_03".toLowerCase());
        if (plan03Details != null) {
            plan03Price.setText(plan03Details.getFormattedPrice());
        }

        ProductDetails plan02Details = viewModel.findProductDetails("CM_AND_NEWCALLINGPLAN_02".toLowerCase());
        if (plan02Details != null) {
            plan02Price.setText(plan02Details.getFormattedPrice());
        }
    }

    // ===========================================================
    // Navigation
    // ===========================================================
    private void openPackageDetails(int titleResId, String planId) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        // Guards against use before initFields creates the maps; values for plans the reply has
        // not covered are still null.
        if (priceMap == null || smsCountMap == null || validMap == null || telTimeMap == null) {
            return;
        }
        // Records the "select_other_package" event through PurchaseNumberHelper before the details
        // screen opens.
        PurchaseNumberHelper.recordPurchaseNumber("select_other_package");
        Intent intent = new Intent(this, PrivateMCPackageDetailsActivity.class);
        intent.putExtra("price", priceMap.get(planId));
        intent.putExtra("planId", planId);
        intent.putExtra("title", titleResId);
        intent.putExtra("tel_time", telTimeMap.get(planId));
        intent.putExtra("sms_count", smsCountMap.get(planId));
        intent.putExtra("valid", validMap.get(planId));
        intent.putExtra("multi_country_number_tag", true);
        intent.putExtra("phonePackageCurrency", currency);
        // putExtras copies every launch extra after the ones set above, so a launch extra with the
        // same key, such as "price", replaces the value set here.
        intent.putExtras(getIntent());
        // Request code 0; the outcome is handled in onActivityResult.
        startActivityForResult(intent, 0);
        this.overridePendingTransition(R.anim.under_right_in, R.anim.under_hold);
    }

    // ===========================================================
    // Initialization
    // ===========================================================
    private void initFields() {
        // code_bean must be present: its codeSent field is read below with no null check.
        this.codeBean = getIntent().getParcelableExtra("code_bean");
        boolean needRecommend = getIntent().getBooleanExtra("select_package_need_recommend", false);
        isRenew = getIntent().getBooleanExtra("is_renew", false);
        renewPlanId = getIntent().getStringExtra("extra_private_number_renew_ex_planid");
        isRefillOneYear = getIntent().getBooleanExtra("extra_private_number_refill_one_year_package_refill_3_days", false);
        // Binding runs before the maps are created; this is allowed because the bind methods never
        // read the maps.
        bindAllPlanSections(codeBean.codeSent, needRecommend);
        priceMap = new HashMap<>();
        telTimeMap = new HashMap<>();
        smsCountMap = new HashMap<>();
        validMap = new HashMap<>();
    }

    private void registerProductListReceiver() {
        // The same receiver also listens for locale changes, which finish the screen.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        PhoneUtils.registerNotExportedReceiver(this, productListReceiver, filter);
    }

}
