/*
 * Shows renewal details for one stored private phone number and starts its renewal purchase.
 * onCreate builds the views, reads the refill package from the launching intent, loads the stored
 * PhoneBean and Callplan through CallPlanDao, starts a store price lookup, and registers
 * resultReceiver. The purchase button opens AndroidPayMainActivity. Results come back through
 * onActivityResult and through broadcasts tagged 5 or 11. Those results update the stored phone
 * records, refresh the balance and usually close the screen. Order data such as coupon, orderNo
 * and orderStatus is written by the receiver and then read by the save helpers, so they share
 * state through fields.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.billing.BillingViewModel;

import product.ProductDetails;

import app.billing2.Coupon;
import app.billing2.CouponFetcher;

import app.billing3.PurchaseHelper;

import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;

import app.core2.AppSession;

import app.db2.CallPlanDao;

import app.analytics.Analytics2;

import app.product.PaySubsHelper;

import app.dialog2.MessageDialog;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/**
 * Routes clicks from the back, purchase and select-package buttons, which onCreate wires to this
 * listener, into onClick.
 */
public class PrivateRenewDetailActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Read from the "code_bean" extra and must be present. Its isInternational result sets
     * multiCountry, and its countryCode picks the per-country plan index in the product list.
     */
    public CodeBean codeBean;
    public PhoneBean phoneBean;
    /**
     * Loaded in bindPhoneDetails. Its productId drives the text overrides and product matching,
     * and queryBalance rewrites its endTime before saving it.
     */
    public Callplan callPlan;
    /**
     * These order fields are filled from a tag-5 GET_ORDER_RESULT broadcast, then copied into
     * stored phone records by saveRenewPhone and savePendingPhone.
     */
    public String coupon;
    public String productId;
    public String paymentId;
    public int callPlanId;
    public long orderNo;
    /**
     * Replaced only when a discount broadcast carries errCode 0. Any other code keeps the previous
     * value.
     */
    public Coupon creditCardDiscount;
    /**
     * The plain values describe one plan and the Total values the whole package. All come from
     * intent extras and default to 0.
     */
    public int refillExpiration, refillExpirationTotal, refillText, refillTextTotal, refillMin, refillMinTotal;
    public String refillPackageName = "", refillMoney = "";
    /**
     * Set to 5 when a store purchase starts and stored as renewStatus by saveRenewPhone.
     */
    public int purchaseTag;
    public MyClientInstCallback clientCallback;
    /**
     * Store product id of the chosen refill package. It is passed to the pay and select-package
     * screens and lowercased for the price lookup.
     */
    public String planId;
    public TextView renewHintView;

    /**
     * stepOne and stepTwo double as orderStatus values. stepOne marks an order whose number is
     * saved as pending, and stepTwo is set once a coupon arrives.
     */
    public final int stepOne = 1;
    public final int stepTwo = 2;
    public final int stepThree = 3;

    private String pageTag = "PrivateRenewActivity";
    /**
     * matchedPrice keeps "" unless the product list holds this call plan's product with a positive
     * price.
     */
    public String texts, minutes, expiration, price, matchedPrice = "";
    public boolean firstLoad = true;
    /**
     * Overwritten from the order broadcast, where a missing value becomes -1. It is also saved as
     * the phone record's state, so the receiver must set it before saveRenewPhone runs.
     */
    public int orderStatus = 1;
    /**
     * Request codes that onActivityResult uses to tell apart results from the alert, PayPal, store
     * purchase and package selection screens.
     */
    public int alertRequestCode = 101;
    public int paypalRequestCode = 102;
    public int androidPayRequestCode = 103;
    public int selectPackageRequestCode = 104;
    /**
     * Set from the alert result. When true, the next package-details broadcast closes this screen
     * with RESULT_OK.
     */
    public boolean needToFinish = false;
    public boolean recommendPackage = false;
    public boolean multiCountry = false;
    public String packageName;
    public int retryCount = 0;
    public int requestCount = 0;
    public int resultCount = 0;
    /**
     * Only acts while AppSession reports isIdle, so broadcasts arriving at other times are
     * dropped. The discount and WAIT_ALIPAY actions are checked before the tag filter. All other
     * actions need a command_tag of 5 (the tag this screen sends to the pay screen) or 11 (product
     * list).
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppSession.getInstance().isIdle) {
                // Sits before the tag filter, so discount broadcasts are accepted whatever their
                // command tag.
                if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == 0) {
                        creditCardDiscount = (Coupon) intent.getSerializableExtra("CreditCardDiscount");
                    }
                }

                String action = intent.getAction();

                if ("ws.cysano.im.model.constant.WAIT_ALIPAY".equals(action)) {
                    dismissDialog();
                    return;
                }

                // A missing command_tag reads as 0 and is rejected along with every tag except 5
                // and 11.
                int tag = intent.getIntExtra("command_tag", 0);
                if (tag != 5 && tag != 11) {
                    return;
                }

                if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                    if (needToFinish) {
                        dismissDialog();
                        Intent i = new Intent();
                        PrivateRenewDetailActivity.this.setResult(RESULT_OK, i);
                        finish();
                    }

                    handlePurchaseResult(tag == 5, tag == 5 ? stepOne : stepTwo, multiCountry);

                    // A tag-5 broadcast always closes the screen with RESULT_OK. A tag-11
                    // broadcast leaves it open unless needToFinish was set.
                    if (tag == 5) {
                        dismissDialog();
                        Intent i = new Intent();
                        PrivateRenewDetailActivity.this.setResult(RESULT_OK, i);
                        finish();
                    }
                } else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {
                    // Order results are handled only for tag 5.
                    if (tag == 5) {
                        boolean result = intent.getBooleanExtra("result", false);
                        CMTracer.info(pageTag, "EXTRA_PHONE_NUMBER2 : " + getIntent().getStringExtra("phone_number") + ", coupon : " + intent.getIntExtra("coupon", -1));
                        coupon = intent.getStringExtra("coupon");
                        productId = intent.getStringExtra("productId");
                        paymentId = intent.getStringExtra("paymentId");
                        callPlanId = intent.getIntExtra("callPlanId", 0);
                        orderNo = intent.getLongExtra("orderNO", -1);

                        // A non-empty coupon means the order completed with a coupon. The record
                        // is saved with state stepTwo, and PrivateInterimActivity replaces this
                        // screen.
                        if (!StringHelper.isEmpty(coupon)) {
                            orderStatus = stepTwo;
                            saveRenewPhone();
                            openInterimActivity(String.valueOf(coupon));
                        } else {
                            CMTracer.info(pageTag, "test_errorCode2 : " + result);
                            orderStatus = intent.getIntExtra("orderStatus", -1);

                            // For status 5 the stored record is removed if its state is 4, and the
                            // dialog is closed. The result flag is then still checked below.
                            if (orderStatus == 5) {
                                clearExpiredPhone();
                                dismissDialog();
                            }

                            // Example: result true with orderStatus 1 removes any state-4 record,
                            // saves the order as pending, asks this app's receivers to refresh
                            // phone numbers and queries the balance. Status 0 updates the get time
                            // instead. On failure only the dialog closes.
                            if (result) {
                                clearExpiredPhone();
                                if (orderStatus == stepOne) {
                                    savePendingPhone();

                                    Intent tent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                                    // setPackage limits delivery of the broadcast to receivers
                                    // inside this app's own package.
                                    tent.setPackage(getPackageName());
                                    sendBroadcast(tent);
                                } else if (orderStatus == 0) {
                                    updatePhoneGetTime();
                                }
                                queryBalance();
                            } else {
                                dismissDialog();
                            }
                        }
                    }
                } else if ("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL".equals(action)) {
                    if (tag == 5) {
                        String phoneNumber = getIntent().getStringExtra("phone_number");
                        String phoneNumber2 = intent.getStringExtra("phone_number");
                        // The PayPal return is acted on only when its number equals the number
                        // this screen was opened for. Broadcasts for other numbers are ignored.
                        if (phoneNumber.equals(phoneNumber2)) {
                            handlePurchaseResult(true, stepOne, multiCountry);
                            dismissDialog();
                        }
                    }
                } else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                    // A missing errCode reads as -1 and counts as failure. The dialog is dismissed
                    // below for every tag that reaches this branch.
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (tag == 11) {
                        if (errCode == 0) {
                            CMTracer.info(pageTag, "get virtual product list errorCode:" + errCode);
                            ArrayList<VirtualProductBean> list = intent.getParcelableArrayListExtra("product_list");
                            if (list != null && list.size() > 0) {
                                for (VirtualProductBean virtualProductBean : list) {
                                    // Example: scope {86, 44} with countryCode 44 gives index 1,
                                    // so minutesArrays[1] and textsArrays[1] are used. Products
                                    // whose scope lacks the country are skipped. Each covering
                                    // product overwrites price, minutes, texts and expiration, so
                                    // after the loop they hold the matching product's values, or
                                    // the last covering product's if none matched.
                                    if (multiCountry) {
                                        int planId = indexOfPlan(codeBean.countryCode, virtualProductBean.countryCodeScope);
                                        if (planId >= 0) {
                                            price = PhoneUtils.formatDecimal(virtualProductBean.price);
                                            minutes = String.valueOf(virtualProductBean.minutesArrays[planId]);
                                            texts = String.valueOf(virtualProductBean.textsArrays[planId]);
                                            expiration = String.valueOf(virtualProductBean.expiration);
                                            if (callPlan.productId.equals(virtualProductBean.productId)) {
                                                // A zero or negative price leaves matchedPrice
                                                // unchanged. The break stops at the first product
                                                // with the same id.
                                                if (virtualProductBean.price > 0) {
                                                    matchedPrice = String.valueOf(virtualProductBean.price);
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        // Single-country numbers compare only the product id.
                                        // price, minutes, texts and expiration are not touched
                                        // here.
                                        if (callPlan.productId.equals(virtualProductBean.productId)) {
                                            if (virtualProductBean.price > 0) {
                                                matchedPrice = String.valueOf(virtualProductBean.price);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            ToastUtil.showToastRes(context, ResourceIds3.get_product_list_failed);
                        }
                    }
                    dismissDialog();
                }
            }
        }
    };

    /**
     * Starts at 1, so initBilling proceeds with values 1, 2 and 3, and the fourth call sees 4 > 3
     * and returns.
     */
    public int initAttempts = 1;
    public BillingViewModel viewModel;
    public BillingClientLifecycle billingLifecycle;
    /**
     * Becomes true once the store returns product details. updatePriceView then shows priceText
     * instead of refillMoney.
     */
    public boolean priceLoaded = false;
    public String priceText = "";
    /**
     * A copy of planId taken at each initBilling call. The observer lowercases it to look up the
     * store product.
     */
    public String pendingPlanId;
    public TextView priceView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // && binds tighter than ||, so the dialog closes on any non-OK result, or on an OK result
        // whose data lacks a true is_paypal flag. With RESULT_OK and null data it stays shown.
        if (resultCode != RESULT_OK || data != null && !data.getBooleanExtra("is_paypal", false)) {
            dismissDialog();
        }

        if (alertRequestCode == requestCode && resultCode == RESULT_OK) {
            if (data != null) {
                boolean result = data.getBooleanExtra("AndroidPayAlert", false);
                // A true AndroidPayAlert sends the user into the store purchase. Otherwise the
                // screen refreshes phone numbers, shows the dialog, records needToFinish and
                // queries the balance.
                if (result) {
                    Analytics2.logEvent(this, "Purchase", "purchase_brainTree_fail_pop_AndroidPay", null, 0);
                    startAndroidPayPurchase();
                } else {
                    Intent tent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                    tent.setPackage(getPackageName());
                    sendBroadcast(tent);
                    showDialog();
                    needToFinish = data.getBooleanExtra("needToFinish", false);
                    queryBalance();
                }
            }
        }
        // A package picked on the selection screen closes this screen too, passing RESULT_OK up to
        // its caller.
        if (requestCode == selectPackageRequestCode && resultCode == RESULT_OK) {
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
        }
        // A completed store purchase refreshes phone numbers and the balance only when result data
        // was returned.
        if (androidPayRequestCode == requestCode && resultCode == RESULT_OK) {
            if (data != null) {
                Intent tent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                tent.setPackage(getPackageName());
                sendBroadcast(tent);
                queryBalance();
            }
        }
    }

    /**
     * Returns the first index whose value equals countryCode. It returns -1 for a null or empty
     * array or when the code is absent. Example: {86, 44, 44} with 44 gives 1.
     */
    private int indexOfPlan(int countryCode, int[] array) {
        if (array == null || array.length == 0) {
            return -1;
        }
        int index = 0;
        for (; index < array.length; ++index) {
            if (array[index] == countryCode)
                break;
        }
        // The loop reaching the end without a break means no match.
        if (index == array.length)
            return -1;
        return index;
    }

    private void queryBalance() {
        // endTime is in seconds: the current epoch seconds plus expiration days times 86,400.
        // Example: expiration 30 adds 2,592,000. The plan is saved under the current user id.
        callPlan.endTime = System.currentTimeMillis() / 1000 + callPlan.expiration * 24 * 60 * 60;
        CallPlanDao.saveCallplan("" + AppSession.getInstance().getCurrentUserId(), callPlan);

        try {
            // An exception from the balance request is logged and the dialog dismissed, and
            // execution continues.
            long sessionId = 0;
            Jucore.getInstance().getBriveToInst().GetMyBalance(sessionId, 5);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error(pageTag, e.getMessage());
            dismissDialog();
        }

        showErrorDialog();
    }

    @Override
    public void onClick(View v) {
        // A click is dropped when ClickGuard.isFastClick(400) is true. This keeps a quick double
        // tap from starting two purchases or opening two screens.
        if (ClickGuard.isFastClick(400)) {
            return;
        }
        int viewId = v.getId();
        if (viewId == ResourceIds2.back_button) {
            finish();
        } else if (viewId == ResourceIds2.renew_purchase_button) {
            startPurchase();
        } else if (viewId == ResourceIds2.renew_select_package_button) {
            openPackageSelection();
        }
    }

    /**
     * Opens the multi-country or the single-country package screen depending on multiCountry. Its
     * RESULT_OK also closes this screen through onActivityResult.
     */
    private void openPackageSelection() {
        Intent intent = new Intent();
        if (multiCountry) {
            intent.setClass(this, PrivateMultiCountrySelectPackageActivity.class);
        } else {
            intent.setClass(this, PrivateSelectPackageActivity.class);
        }
        // All launching extras are copied first, so the putExtra calls after it override any
        // extras with the same keys.
        intent.putExtras(getIntent());
        intent.putExtra("phone_number_format", phoneBean.formatNationalNumber());
        intent.putExtra("phone_number", phoneBean.phoneNumber);
        intent.putExtra("is_renew", true);
        intent.putExtra("extra_private_number_renew_ex_planid", planId);
        intent.putExtra("select_package_need_recommend", recommendPackage);
        startActivityForResult(intent, selectPackageRequestCode);
    }

    private void startPurchase() {
        // Purchasing needs AppSession to be idle. A suspended-number alert, when PhoneUtils shows
        // one, stops the purchase. Otherwise a message dialog says renewal is unavailable.
        if (AppSession.getInstance().isIdle) {
            if (PhoneUtils.showSuspendedNumberAlert(this))
                return;
            startAndroidPayPurchase();
        } else {
            MessageDialog promptExitDialog = new MessageDialog(this);
            promptExitDialog.setTitle(ResourceIds3.renew_unavailable_title);
            promptExitDialog.showMessage(ResourceIds3.renew_unavailable_message);
            promptExitDialog.setExtraButton(ResourceIds3.ok, null);

            promptExitDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsGroupG.activity_private_renew_detail);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);
        findViewById(ResourceIds2.renew_purchase_button).setOnClickListener(this);
        findViewById(ResourceIds2.renew_select_package_button).setOnClickListener(this);

        setTitleText(getString(ResourceIds3.renew_title));
        initViews();
        loadIntentExtras(1);
        registerConnectivityReceiver();
        new CouponFetcher().fetchCoupon();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppSession.getInstance().renewInProgress = false;
        AppSession.getInstance().renewPaymentShown = false;
        safeUnregisterReceiver(resultReceiver);
    }

    /**
     * Loads the stored record for the intent's number and overwrites it with the order's data.
     * Only voicemail, provider and package service ids are copied from the phoneBean this screen
     * loaded; state takes the current orderStatus.
     */
    private void saveRenewPhone() {
        String userId = "" + AppSession.getInstance().getCurrentUserId();
        String phoneNumber = getIntent().getStringExtra("phone_number");
        PhoneBean bean = CallPlanDao.getPhoneBean(userId, phoneNumber);
        bean.primaryFlag = false;
        bean.state = orderStatus;
        bean.lastUpdateTime = orderNo;
        bean.activationCode = coupon;
        bean.planCode = productId;
        bean.bundleCode = paymentId;
        bean.renewStatus = purchaseTag;
        bean.provision = 15;

        bean.lastCallTime = System.currentTimeMillis();
        bean.priority = callPlanId;
        bean.routingMode = 0;
        bean.voicemailEnabled = phoneBean.voicemailEnabled;
        bean.providerId = phoneBean.providerId;
        bean.packageServiceId = phoneBean.packageServiceId;

        CallPlanDao.savePhoneNumber(userId, bean);
    }

    /**
     * Builds a new record holding only the number, order number, product id and payment id, and
     * adds it to the user's pending list.
     */
    private void savePendingPhone() {
        PhoneBean bean = new PhoneBean();
        bean.phoneNumber = getIntent().getStringExtra("phone_number");
        bean.lastUpdateTime = orderNo;
        bean.planCode = productId;
        bean.bundleCode = paymentId;

        CallPlanDao.addPendingPhone("" + AppSession.getInstance().getCurrentUserId(), bean);
    }

    /**
     * A missing record or empty number finishes the screen. finish only schedules the close, so
     * loadIntentExtras still goes on to initBilling and updatePriceView.
     */
    private void bindPhoneDetails() {
        String userId = "" + AppSession.getInstance().getCurrentUserId();
        String phoneNumber = getIntent().getStringExtra("phone_number");
        phoneBean = CallPlanDao.getPhoneBean(userId, phoneNumber);
        if (phoneBean == null || (phoneBean != null && StringHelper.isEmpty(phoneBean.phoneNumber))) {
            finish();
            return;
        }
        callPlan = CallPlanDao.getCallplan(userId, phoneBean.phoneNumber);

        TextView expirationTv = (TextView) findViewById(ResourceIds2.renew_expiration);
        TextView textsTv = (TextView) findViewById(ResourceIds2.renew_texts);
        TextView minutesTv = (TextView) findViewById(ResourceIds2.renew_minutes);
        TextView priceTv = (TextView) findViewById(ResourceIds2.renew_expiration_total);
        TextView textsTotalTv = (TextView) findViewById(ResourceIds2.renew_texts_total);
        TextView minutesTotalTv = (TextView) findViewById(ResourceIds2.renew_minutes_total);
        priceTv.setTextColor(getResources().getColor(ColorRes.renew_total_text));
        textsTotalTv.setTextColor(getResources().getColor(ColorRes.renew_total_text));
        minutesTotalTv.setTextColor(getResources().getColor(ColorRes.renew_total_text));

        // The per-plan minutes, texts and expiration are shown with their units only for
        // multi-country UK codes. Every other case hides those three views.
        if (multiCountry) {
            if (codeBean.isUk()) {
                minutesTv.setText(String.valueOf(refillMin));
                textsTv.setText(String.valueOf(refillText));
                expirationTv.setText(String.valueOf(refillExpiration));

                TextView minutesUnit = (TextView) findViewById(ResourceIds2.renew_minutes_unit);
                TextView textsUnit = (TextView) findViewById(ResourceIds2.renew_texts_unit);
                TextView expirationUnit = (TextView) findViewById(ResourceIds2.renew_expiration_unit);
                minutesUnit.setVisibility(View.VISIBLE);
                textsUnit.setVisibility(View.VISIBLE);
                expirationUnit.setVisibility(View.VISIBLE);
            } else {
                expirationTv.setVisibility(View.GONE);
                textsTv.setVisibility(View.GONE);
                minutesTv.setVisibility(View.GONE);
            }
        } else {
            expirationTv.setVisibility(View.GONE);
            textsTv.setVisibility(View.GONE);
            minutesTv.setVisibility(View.GONE);
        }

        // priceTv is the expiration-total view and shows the total days. Its compound drawables
        // are cleared.
        priceTv.setText(getString(ResourceIds3.renew_expiration_days, refillExpirationTotal + ""));
        priceTv.setCompoundDrawables(null, null, null, null);

        // Multi-country non-UK totals go through the CallingPlans hundreds formatters. Every other
        // case shows the raw totals.
        if (multiCountry && !codeBean.isUk()) {
            textsTotalTv.setText(CallingPlans.toHundredsString(refillTextTotal));
            minutesTotalTv.setText(CallingPlans.toHundredsGroupString(refillMinTotal));
        } else {
            textsTotalTv.setText(String.valueOf(refillTextTotal));
            minutesTotalTv.setText(String.valueOf(refillMinTotal));
        }

        // Runs after the totals are set, so these product ids replace both text values with
        // "unlimited" or with the default package group's texts.
        if (PaySubsHelper.isCallplan11Product(callPlan.productId) || "CM_AND_NEWCALLINGPLAN_01".equals(callPlan.productId)) {
            textsTotalTv.setText(ResourceIds3.texts_unlimited);
            textsTv.setText(ResourceIds3.texts_unlimited);
        } else if (PaySubsHelper.isCallplan19Or20(callPlan.productId) || PaySubsHelper.isProduct19(callPlan.productId)) {
            String amountString = PackageGroupManager.getInstance().getDefaultGroup().texts;
            textsTotalTv.setText(amountString);
            textsTv.setText(amountString);
        }

        renewHintView.setVisibility(CallPlanDao.hasRenewHint(userId, phoneBean.phoneNumber) ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(ResourceIds2.renew_phone_number)).setText(phoneBean.formatNationalNumber());
        ((TextView) findViewById(ResourceIds2.renew_package_name)).setText(refillPackageName);
    }

    /**
     * Each call observes the store product query again for planId. The observer calls back here
     * when a lookup fails or finds no product, until the attempt limit stops it.
     */
    private void initBilling() {
        // Gives up after three attempts to load the store price.
        if (initAttempts++ > 3) {
            return;
        }
        viewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        pendingPlanId = planId;

        PurchaseHelper.observePurchase(this, pendingPlanId, billingObserver, viewModel, billingLifecycle);
    }

    /**
     * On a true result it looks up the product details for the lowercased plan id. A hit stores
     * the store price text, refreshes the price view and stops observing. A false result or a
     * missing product retries through initBilling.
     */
    public Observer billingObserver = new Observer() {
        @Override
        public void onChanged(Object obj) {
            handlePriceResult((Boolean) obj);
        }

        public void handlePriceResult(Boolean aBoolean) {
            if (aBoolean) {
                ProductDetails pd = viewModel.findProductDetails(pendingPlanId.toLowerCase());
                if (pd != null) {
                    priceLoaded = true;
                    priceText = pd.getPriceText();
                    updatePriceView();

                    Log.i(pageTag, "price:" + priceText + " " + pd.getPriceDetail());

                    // Removing this activity's observers means later query results no longer run
                    // this handler after the price is found.
                    billingLifecycle.productQueryResults.removeObservers(PrivateRenewDetailActivity.this);
                } else {
                    initBilling();
                }
            } else {
                initBilling();
            }
        }
    };

    /**
     * Shows the dialog and marks the purchase with tag 5, which the pay screen receives and the
     * receiver filters on. The pay screen gets the plan, refill price, package name and code bean
     * from the launching intent, and its result returns under androidPayRequestCode.
     */
    private void startAndroidPayPurchase() {
        showDialog();

        purchaseTag = 5;
        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("price", refillMoney);
        intent.putExtra("packageName", packageName);
        intent.putExtra("orderAction", PhoneUtils.buildCodeRequestJson((CodeBean) getIntent().getParcelableExtra("code_bean"), true));
        intent.putExtra("tag", 5);
        intent.putExtra("is_renew", true);
        intent.putExtra("code_bean", (CodeBean) getIntent().getParcelableExtra("code_bean"));
        intent.putExtra("receiver_user_id", "");
        startActivityForResult(intent, androidPayRequestCode);
        Analytics2.logEvent(this, "private_number_refill", "私密号码—直接续费android pay购买", planId, 0);
    }

    /**
     * Creates the indeterminate loading dialog that showDialog and dismissDialog act on, and
     * caches the renew hint view.
     */
    private void initViews() {
        renewHintView = (TextView) findViewById(ResourceIds2.renew_hint);
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
    }

    /**
     * Registers resultReceiver for the six order and product result actions that onReceive
     * handles.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.WAIT_ALIPAY");
        intentFilter.addAction("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        safeRegisterReceiver(resultReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the refill package from the intent. Missing ints become 0 and missing strings null.
     * multiCountry is set before bindPhoneDetails and updatePriceView because both branch on it,
     * and updatePriceView runs last so the intent price shows until the store price loads.
     */
    private void loadIntentExtras(int brushCount) {
        codeBean = getIntent().getParcelableExtra("code_bean");
        refillText = getIntent().getIntExtra("extra_private_number_refill_text", 0);
        refillMin = getIntent().getIntExtra("extra_private_number_refill_min", 0);
        refillExpiration = getIntent().getIntExtra("extra_private_number_refill_expiration", 0);
        refillTextTotal = getIntent().getIntExtra("extra_private_number_refill_text_total", 0);
        refillMinTotal = getIntent().getIntExtra("extra_private_number_refill_min_total", 0);
        refillExpirationTotal = getIntent().getIntExtra("extra_private_number_refill_expiration_total", 0);
        refillPackageName = getIntent().getStringExtra("extra_private_number_refill_package_name");
        refillMoney = getIntent().getStringExtra("extra_private_number_refill_package_money");
        planId = getIntent().getStringExtra("extra_private_number_refill_package_planid");
        packageName = getIntent().getStringExtra("extra_private_number_refill_package_planname");
        multiCountry = codeBean.isInternational();
        clientCallback = new MyClientInstCallback(this);

        bindPhoneDetails();
        initBilling();
        updatePriceView();
    }

    /**
     * Skipped when orderStatus is 0. Otherwise the stored record for the intent's number is
     * deleted if its state is 4. Example: orderStatus 5 with a stored state 4 deletes it;
     * orderStatus 0 leaves it.
     */
    private void clearExpiredPhone() {
        if (orderStatus != 0) {
            String phoneNumber = getIntent().getStringExtra("phone_number");
            PhoneBean bean = CallPlanDao.getPhoneBean("" + AppSession.getInstance().getCurrentUserId(), phoneNumber);
            if (bean != null && bean.state == 4) {
                CallPlanDao.deletePhone("" + AppSession.getInstance().getCurrentUserId(), phoneNumber);
            }
        }
    }

    private void handlePurchaseResult(boolean isPayPal, int tag, boolean multiCountry) {
    }

    /**
     * Hands the coupon, callPlanId and number to PrivateInterimActivity and finishes this screen.
     * is_pretty_number is true when voicemail is enabled or planId is one of the four listed ids.
     */
    private void openInterimActivity(String coupon) {
        Intent intent = new Intent(this, PrivateInterimActivity.class);
        intent.putExtra("coupon", coupon);
        intent.putExtra("callPlanId", callPlanId);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("is_pretty_number", phoneBean.voicemailEnabled
                || "CM_AND_IAP_FENMENIX_06".equals(planId) || "CM_AND_IAP_NEW_FENMENIX_06".equals(planId)
                || "CM_AND_IAP_FENMENIX_11".equals(planId) || "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(planId));
        startActivity(intent);
        finish();
        dismissDialog();
    }

    /**
     * Only single-country numbers show this view. It shows the store price once the billing
     * observer has loaded it, and refillMoney from the intent before that.
     */
    private void updatePriceView() {
        if (!multiCountry) {
            priceView = (TextView) findViewById(ResourceIds2.renew_price);
            priceView.setVisibility(View.VISIBLE);
            if (priceLoaded) {
                priceView.setText(getString(ResourceIds3.renew_store_price, this.priceText));
            } else {
                priceView.setText(getString(ResourceIds3.renew_price, this.refillMoney));
            }
        }
    }

    /**
     * Updates the get time for the number from the launching intent. The log line prints the
     * number from the loaded phoneBean.
     */
    private void updatePhoneGetTime() {
        String phoneNumber = getIntent().getStringExtra("phone_number");
        CMTracer.info(pageTag, phoneBean.phoneNumber + ", updatePhoneGetTime");
        CallPlanDao.updatePhoneGetTime("" + AppSession.getInstance().getCurrentUserId(), phoneNumber);
    }

}
