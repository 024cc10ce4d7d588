/*
 * Shows a calling package for a private phone number, either as a new purchase or as a renewal
 * (the is_renew extra), and runs the payment flow for it. onCreate reads the intent extras in
 * initViews, fills the minutes, texts and validity views, registers a broadcast receiver and asks
 * the billing library for the subscription price, and skuObserver redraws the price labels when
 * that price arrives. The pay button goes through checkLoginAndPay and startPayment to
 * AndroidPayMainActivity. The result comes back through onActivityResult and through broadcasts
 * handled by receiver, which write the phone and call plan to CallPlanDao, refresh the balance and
 * leave the screen. Mutable fields such as isSubs, orderStatus, priceLoaded and the order fields
 * are shared state among all these callbacks.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics2;
import analytics.PageTracker;
import analytics.PurchaseFunnel;
import app.analytics.PurchaseNumberHelper;
import app.billing.BillingViewModel;
import app.callbacks.UpdateCallback;
import app.fenmenix.text.CallingPlans;
import app.alerts.ConfigManager;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import app.telvivex.gift.GiftTrialManager;
import phone.number.PhoneNumberFormatUtil;
import phone.number.TelviVexUtils;
import pay.PayJump;
import app.billing3.PurchaseHelper;
import ws.cysano.im.R;
import app.core2.AppSession;
import product.ProductDetails;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateFTConfirmBackDetentionActivity;
import ws.cysano.im.ui.subs.SubsExpirationSwitchActivity;

public class PrivateMCPackageDetailsActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * onActivityResult checks this request code for the payment result: an AndroidPayAlert flag
     * restarts payment, and otherwise the balance is refreshed.
     */
    public static int payRequestCode = 101;
    /**
     * Request code used to launch SubsExpirationSwitchActivity; its OK result sets isSubs from the
     * isAutoRenew extra.
     */
    public static int switchRequestCode = 102;
    /**
     * An OK result for this code only stores the returned orderStatus, with no further step.
     */
    public static int orderRequestCode = 103;

    public MyClientInstCallback jucoreCallback;
    public String planId;
    public boolean isPrimaryFlag;
    public boolean isRenew;
    public String price;
    public String coupon;
    public String productId; //商品id
    public String paymentId;
    /**
     * Set to 5 in startPayment and then copied into every PhoneBean saved after an order result.
     */
    public int payWay;
    public int callPlanId;
    public long orderNo;
    /**
     * Comes from the required code_bean extra; initViews overwrites its display name with the
     * stored default before anything else reads it.
     */
    public CodeBean codeBean;
    public ImageView packageIconView;
    public boolean isRefillThreeDays;
    public String phoneNumberFormat;
    public TextView priceHintView;
    public boolean isSubsRenewAddMore;
    public boolean isSubsUpgrade;
    public boolean payClicked;
    public PhoneBean phoneBean;
    public BillingViewModel subsViewModel;
    public BillingClientLifecycle billingLifecycle;
    public String currentPlanId;
    /**
     * Starts at 1 and is overwritten by order results. 2 is forced for coupon orders. 5 makes the
     * receiver finish at once, and finishPurchase then skips inserting the phone. 0 and 1 pick the
     * renewal record handling.
     */
    public int orderStatus = 1;
    public boolean isBraintree = false; // 是否braintree支付
    /**
     * One-shot guard, so jumpAfterPurchase navigates at most once even if several result
     * broadcasts reach it.
     */
    public boolean needJump = true;
    /**
     * Chooses between subscription and one-time payment. applySubsFlags, the switch screen's
     * result and resetSubsFlags change it, and the labels and startPayment read it.
     */
    public boolean isSubs = true;
    /**
     * Loaded only on the renewal path, so for new purchases it stays null and getProductIdSuffix
     * returns an empty suffix.
     */
    public Callplan callplan = null;
    /**
     * When true, trackBack reopens PrivateMCSelectPackageActivity before the screen finishes.
     */
    public boolean backToSelect = false;
    public boolean payStarted = false;

    /**
     * Handles the results of requests started here: order results, the setting result, the
     * balance-driven package-details action, the return from an external payment and a locale
     * change.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped while the session is not idle or the base class reports
            // dialogs as disabled, so results that arrive in that state are lost.
            if (!AppSession.getInstance().isIdle || !isDialogEnabled()) return;
            String action = intent.getAction();
            // A waiting notice from an external payment only hides the loading dialog.
            if ("ws.cysano.im.model.constant.WAIT_ALIPAY".equals(action)) {
                dismissDialog();
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                Tracer.info("PrivateMCPackage", "ACTION_LOCALE_CHANGED");
                finish();
            } else if (intent.getIntExtra("command_tag", 0) == 3) {
                if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                    // Renewals return to the select screen here. New purchases go on to send the
                    // number setting, and a later SET_PRIVATE_NUMBER_PARAM with errCode 0
                    // completes the purchase.
                    if (isRenew) {
                        finishWithSelectResult();
                    } else {
                        applyTelviVexSetting();
                    }
                } else if ("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL".equals(action)) {
                    // This screen's own phone_number extra must be present here because equals is
                    // called on it. Only a return for the same number opens the interim screen.
                    if (getIntent().getStringExtra("phone_number").equals(intent.getStringExtra("phone_number"))) {
                        openInterimActivity();
                    }
                } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                    if (intent.getIntExtra("errCode", -1) == 0) {
                        // param_staus is passed on as success, and on success finishPurchase marks
                        // the number primary only if no primary number existed when the screen
                        // opened.
                        finishPurchase(intent.getBooleanExtra("param_staus", false));
                    }
                } else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {
                    // The order fields copied here are the ones saveNewPhone, finishPurchase and
                    // updatePhoneRecord later write to the database.
                    coupon = intent.getStringExtra("coupon");
                    productId = intent.getStringExtra("productId");
                    paymentId = intent.getStringExtra("paymentId");
                    callPlanId = intent.getIntExtra("callPlanId", 0);
                    orderNo = intent.getLongExtra("orderNO", -1L);
                    Tracer.info("PrivateMCPackage", "EXTRA_PHONE_NUMBER : " + getIntent().getStringExtra("phone_number") + ", coupon : " + coupon);
                    // A coupon order is stored at once with status 2, together with its call plan,
                    // and then continues on the interim screen with that coupon.
                    if (!StringHelper.isEmpty(coupon)) {
                        orderStatus = 2;
                        saveCallPlan();
                        saveNewPhone();
                        openInterimWithCoupon(String.valueOf(coupon));
                    } else {
                        orderStatus = intent.getIntExtra("orderStatus", -1);
                        // Status 5 closes the flow right away. The code does not return, so the
                        // result check below still runs afterwards.
                        if (orderStatus == 5) {
                            if (isRenew) {
                                finishWithSelectResult();
                            } else {
                                finishPurchase(false);
                            }
                        }
                        Tracer.info("PrivateMCPackage", "test_errorCode : " + intent.getBooleanExtra("result", false) + " = isRenew:" + isRenew);
                        // On a successful result new numbers are stored locally. Status 1 then
                        // updates a renewed record and asks for a phone list refresh, and a
                        // renewal with status 0 resets the stored record.
                        if (intent.getBooleanExtra("result", false)) {
                            if (!isRenew) {
                                saveNewPhone();
                            }
                            if (orderStatus == 1) {
                                if (isRenew) {
                                    updatePhoneRecord();
                                }
                                Intent intent2 = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                                // setPackage limits the refresh broadcast to receivers inside this
                                // app.
                                intent2.setPackage(getPackageName());
                                sendBroadcast(intent2);
                            } else if (isRenew && orderStatus == 0) {
                                clearPhoneRecord();
                                if (!StringHelper.isEmpty(planId)) {
                                    planId.equals("CM_TRIAL_FENMENIX");
                                }
                            }
                            // The balance request shows the loading dialog, which stays up until a
                            // later broadcast or finish removes it.
                            queryBalance();
                        } else {
                            dismissDialog();
                        }
                    }
                }
            }
        }
    };

    /**
     * Set together with loadedPrice by skuObserver once the store returns the product. Until then
     * the labels show the price extra.
     */
    public boolean priceLoaded = false;
    public String loadedPrice = "";
    /**
     * Because querySubsPrice post-increments before comparing, counts 1, 2 and 3 pass and the
     * fourth call returns. onCreate's call plus at most two retries from skuObserver gives three
     * queries in all.
     */
    public int retryCount = 1;

    // 订阅价格查询结果
    public Observer<Boolean> skuObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean loaded) {
            // The product is looked up by the lowercase plan id. A hit stores the price, stops
            // observing and redraws the labels. A miss or a failed load asks again, within the
            // retryCount limit.
            if (loaded) {
                ProductDetails skuInfo = subsViewModel.findProductDetails(currentPlanId.toLowerCase());
                if (skuInfo != null) {
                    priceLoaded = true;
                    loadedPrice = skuInfo.getPrice();
                    Tracer.info("PrivateMCPackage", "price:" + loadedPrice + " " + skuInfo.getPriceCurrencyCode());
                    // Removing the observers stops later emissions from running this lookup and
                    // the redraw again after the price is known.
                    billingLifecycle.productQueryResults.removeObservers(PrivateMCPackageDetailsActivity.this);
                    updateButtonsAndPrices(callplan);
                    updatePriceLabel();
                    return;
                }
                querySubsPrice();
                return;
            }
            querySubsPrice();
        }
    };

    private void startPaymentFirstTime() {
        // true is passed on as showSubsBuyAgainDialog, so the payment screen may offer the
        // buy-again prompt. The confirm path of that prompt calls startPayment(false).
        startPayment(true);
    }

    private void showSubsNotice() {
        // Makes the subscription agreement block visible and fills its terms text.
        // updateButtonsAndPrices hides it again in one-time mode.
        View agreementLayout = (LinearLayout) findViewById(R.id.subs_agreement_layout);
        agreementLayout.setVisibility(View.VISIBLE);
        PhoneUtils.setTermsText((TextView) agreementLayout.findViewById(R.id.subs_agreement_tv), this);
    }

    private void queryBalance() {
        // If sending the request throws, the error is logged and the dialog is dismissed. Only a
        // request that was sent shows the loading dialog.
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 3);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error("PrivateMCPackage", e.getMessage());
            dismissDialog();
            return;
        }
        showDialog();
    }

    private void goBack() {
        // Registered as the back callback in onCreate. trackBack may start the select screen
        // first, and then this screen finishes.
        trackBack();
        finish();
    }

    private void initLoadingDialog() {
        (dialog = new LoadingDialog(this)).setIndeterminate(true);
        dialog.setCancelable(false);
    }

    /**
     * Builds a local PhoneBean from codeBean and the current order fields, with payType 1,
     * provision 15 and syncStatus 0, and inserts it for the current user. Unlike finishPurchase it
     * also stores the coupon and never skips the insert.
     */
    private void saveNewPhone() {
        PhoneBean bean = new PhoneBean();
        CodeBean codeBean = this.codeBean;
        bean.countryCode = codeBean.countryCode;
        bean.areaCode = codeBean.areaCode;
        bean.phoneNumber = codeBean.phoneNumber;
        bean.payType = 1;
        bean.primaryFlag = codeBean.isPrimary;
        bean.displayName = codeBean.userDisplayName;
        bean.orderStatus = orderStatus;
        bean.orderNo = orderNo;
        bean.coupon = coupon;
        bean.productId = productId;
        bean.paymentId = paymentId;
        bean.payWay = payWay;
        bean.provision = 15;
        bean.callPlanId = callPlanId;
        bean.isPrettyNumber = codeBean.isPrettyNumber;
        bean.createTime = System.currentTimeMillis();
        bean.syncStatus = 0;
        // CodeBean can be assigned to PrivatePhoneInfoCanApply, which is where providerId and
        // isoCountryName are read from.
        PrivatePhoneInfoCanApply phoneInfo = this.codeBean;
        bean.providerId = phoneInfo.providerId;
        String isoCountryName = phoneInfo.isoCountryName;
        // Only numbers whose country is "CA" get a package service id. A null or any other country
        // stores an empty string.
        if (isoCountryName != null && isoCountryName.equals("CA")) {
            bean.packageServiceId = "CM00001";
        } else {
            bean.packageServiceId = "";
        }
        CallPlanDao.insertPhone(String.valueOf(AppSession.getInstance().getCurrentUserId()), bean);
        Tracer.info("insertPhone", "packetDetail:" + bean.phoneNumber + "primaryFlag:" + this.codeBean.isPrimary + ", success:" + orderStatus + ", tradeNo:" + orderNo + ",productId:" + productId + ", paymentId:" + paymentId);
    }

    /**
     * Reads every extra this screen depends on and fills the package views for either the renewal
     * or the new-purchase case. It then draws the price and hint views.
     */
    private void initViews() {
        isRenew = getIntent().getBooleanExtra("is_renew", false);
        jucoreCallback = new MyClientInstCallback(this);
        planId = getIntent().getStringExtra("planId");
        isRefillThreeDays = getIntent().getBooleanExtra("extra_private_number_refill_one_year_package_refill_3_days", false);
        isSubsRenewAddMore = getIntent().getBooleanExtra("subsRenewAddMore", false);
        isSubsUpgrade = getIntent().getBooleanExtra("subsUpgradeCurrentPlan", false);
        // Runs before the views are filled, because it sets isSubs and the title that the later
        // label updates and startPayment depend on.
        applySubsFlags();
        (codeBean = (CodeBean) getIntent().getParcelableExtra("code_bean")).userDisplayName = CallPlanDao.getDefaultDisplayName();
        // A number bought while the user has no primary number is flagged to become the primary
        // one.
        isPrimaryFlag = !CallPlanDao.hasPrimaryNumber();
        phoneNumberFormat = getIntent().getStringExtra("phone_number_format");
        backToSelect = getIntent().getBooleanExtra("packageDetailBack", false);
        ((TextView) findViewById(R.id.phone_number_tv)).setText(phoneNumberFormat);
        // The multi-country lists give the title as a string id, the single-country one as text.
        Object title = getIntent().getExtras().get("title");
        ((TextView) findViewById(R.id.package_title_tv)).setText(title instanceof String ? (String) title : getString(getIntent().getIntExtra("title", -1)));
        ((TextView) findViewById(R.id.package_name_tv)).getPaint().setFakeBoldText(true);
        // The old-value views are hidden on both paths below.
        View oldValidView = (TextView) findViewById(R.id.old_valid_tv);
        View oldSmsView = (TextView) findViewById(R.id.old_sms_tv);
        View oldMinutesView = (TextView) findViewById(R.id.old_minutes_tv);
        TextView validView = (TextView) findViewById(R.id.valid_tv);
        validView.setOnClickListener(this);
        TextView smsView = (TextView) findViewById(R.id.sms_tv);
        TextView minutesView = (TextView) findViewById(R.id.minutes_tv);
        packageIconView = (ImageView) findViewById(R.id.package_icon_iv);
        // An empty price closes the screen. onCreate still goes on to register listeners and query
        // prices after this return.
        if (StringHelper.isEmpty(price = getIntent().getStringExtra("price"))) {
            finish();
            return;
        }
        // A renewal needs the stored phone record, a non-empty number and its call plan. If any of
        // them is missing the screen finishes.
        if (isRenew) {
            String phoneNumber = getIntent().getStringExtra("phone_number");
            PhoneBean bean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNumber);
            phoneBean = bean;
            if (bean == null) {
                finish();
                return;
            }
            if (StringHelper.isEmpty(bean.phoneNumber)) {
                finish();
                return;
            }
            if ((this.callplan = CallPlanDao.getCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber)) == null) {
                finish();
                return;
            }
            // A plan that CallingPlans does not know (the single-country list's) comes with its
            // minutes, texts and days in the extras, as on the new-purchase path. Entries 1, 2 and
            // 3 are parsed below as minutes, texts and days, so they must hold decimal strings.
            String[] planInfo = { price, getIntent().getStringExtra("tel_time"), getIntent().getStringExtra("sms_count"), getIntent().getStringExtra("valid") };
            // For a plan id that CallingPlans knows, its own package values replace the ones taken
            // from the extras.
            if (CallingPlans.isAnyPlanOrGroup(planId)) {
                planInfo = CallingPlans.getPackagesForPlan(planId, planInfo, "");
            }
            // Plan minutes and texts are passed through the CallingPlans helpers before display,
            // and days are used as parsed.
            int planMinutes = CallingPlans.getHundreds(Integer.parseInt(planInfo[1]));
            int planTexts = CallingPlans.getHundredsGroup(Integer.parseInt(planInfo[2]));
            int planDays = Integer.parseInt(planInfo[3]);
            Callplan plan = this.callplan;
            // What is left equals the maximum minus usage in both directions. For example, max 500
            // with 120 used in and 80 used out leaves 300.
            int remainMinutes = plan.maxTotalMinutes - plan.usedMinutesIn - plan.usedMinutesOut;
            int remainTexts = plan.maxTotalTexts - plan.usedTextsIn - plan.usedTextsOut;
            // expireTime is in milliseconds, so the difference to now gives the days left. A past
            // expiry gives a negative count.
            int remainDays = DateUtil.msToDays((long) phoneBean.expireTime - System.currentTimeMillis());
            Tracer.info("PrivateMCPackage", phoneBean.phoneNumber + ", remainMins:" + remainMinutes + ", remainSmss, " + remainTexts + ", remainDays:" + remainDays);
            // Overused or expired values are clamped to 0. For example, 500 - 300 - 250 = -50
            // shows as 0 and is not subtracted from the new plan.
            if (remainDays < 0) {
                remainDays = 0;
            }
            if (remainMinutes < 0) {
                remainMinutes = 0;
            }
            if (remainTexts < 0) {
                remainTexts = 0;
            }
            // Validity is the larger value, not the sum. A 30-day plan with 12 days left shows 30,
            // and one with 45 days left shows 45.
            int validDays = Math.max(planDays, remainDays);
            oldMinutesView.setVisibility(View.GONE);
            oldSmsView.setVisibility(View.GONE);
            oldValidView.setVisibility(View.GONE);
            // An expired number shows only the new plan's amounts. The in-memory plan's maxima are
            // also set to 0, so nothing later counts the old allowance.
            if (remainDays <= 0) {
                minutesView.setText(String.valueOf(planMinutes));
                smsView.setText(String.valueOf(planTexts));
                Callplan expiredPlan = this.callplan;
                expiredPlan.maxTotalMinutes = 0;
                expiredPlan.maxTotalTexts = 0;
            } else {
                // A number that has not expired shows the new plan plus the remaining allowance,
                // both passed through the same CallingPlans helpers.
                minutesView.setText(String.valueOf(planMinutes + CallingPlans.getHundreds(remainMinutes <= 0 ? 0 : remainMinutes)));
                smsView.setText(String.valueOf(planTexts + CallingPlans.getHundredsGroup(remainTexts <= 0 ? 0 : remainTexts)));
            }
            validView.setText(getString(R.string.valid_days, "" + validDays));
            ((TextView) findViewById(R.id.package_desc_tv)).setText(R.string.renew_package_desc);
            validView.setTextColor(getResources().getColor(R.color.package_detail_text));
            smsView.setTextColor(getResources().getColor(R.color.package_detail_text));
            minutesView.setTextColor(getResources().getColor(R.color.package_detail_text));
        } else {
            // A new purchase has no old values, so the old columns and their labels are hidden and
            // the amounts come straight from the extras.
            oldValidView.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.old_valid_label)).setVisibility(View.GONE);
            oldSmsView.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.old_sms_label)).setVisibility(View.GONE);
            oldMinutesView.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.old_minutes_label)).setVisibility(View.GONE);
            validView.setTextColor(getResources().getColor(R.color.package_detail_text));
            smsView.setTextColor(getResources().getColor(R.color.package_detail_text));
            minutesView.setTextColor(getResources().getColor(R.color.package_detail_text));
            validView.setText(getString(R.string.valid_days, getIntent().getStringExtra("valid")));
            minutesView.setText(CallingPlans.parseHundreds(getIntent().getStringExtra("tel_time")));
            // The two FENMENIX_11 plan ids show the unlimited-texts label instead of a count.
            if (!"CM_AND_IAP_FENMENIX_11".equals(planId) && !"CM_AND_IAP_FENMENIX_11_00".equals(planId)) {
                smsView.setText(CallingPlans.parseHundredsGroup(getIntent().getStringExtra("sms_count")));
            } else {
                smsView.setText(R.string.unlimited_sms);
            }
            // The calling-rates entry is shown only for new purchases. Its click opens the rates
            // screen.
            findViewById(R.id.calling_rates_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.calling_rates_bg_layout).setBackgroundResource(R.drawable.calling_rates_bg);
        }
        // callplan is null on the new-purchase path, so the add-more validity view gets no plan
        // there.
        updateButtonsAndPrices(this.callplan);
        updatePriceLabel();
        updateHintViews();
    }

    private void jumpAfterPurchase() {
        // Reads the shared PayJump.jumpTarget to choose the next screen. Any unknown or empty
        // value opens the renewed number's details.
        if (needJump) {
            needJump = false;
            Tracer.info("PrivateMCPackage", "payway = " + payWay + " jumpToActivity ");
            if (PayJump.JUMP_PHONE.equals(PayJump.jumpTarget)) {
                startMainWithPhoneAction();
            } else if (PayJump.JUMP_HOME.equals(PayJump.jumpTarget)) {
                startMainWithHomeAction();
            } else if (PayJump.JUMP_CONFIRM_MAIN.equals(PayJump.jumpTarget)) {
                jumpToPayWay(this, 0);
            } else if (PayJump.JUMP_CONFIRM_PENDING.equals(PayJump.jumpTarget)) {
                jumpToPayWay(this, 1);
            } else if (PayJump.JUMP_CONFIRM_DETAILS.equals(PayJump.jumpTarget)) {
                jumpToPayWay(this, 2);
            } else {
                startMainWithRenewPhone();
            }
            // Clearing the target means a later purchase falls back to the default screen unless
            // something sets a new target.
            PayJump.jumpTarget = "";
        }
    }

    private void registerListeners() {
        // The pay button listener is set here, not in onCreate, so it is only attached after
        // initViews has run.
        findViewById(R.id.pay_btn).setOnClickListener(this);
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        filter.addAction("ws.cysano.im.model.constant.WAIT_ALIPAY");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Each action here is dispatched in receiver. Registration goes through the base class
        // helper, and onDestroy undoes it with the matching unregister helper.
        safeRegisterReceiver(receiver, filter);
    }

    private void startMainWithPendingAction() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(PayJump.EXTRA_MAIN_ACTION, PayJump.ACTION_PENDING);
        // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it.
        // Each of these helpers then finishes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startMainWithMainAction() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(PayJump.EXTRA_MAIN_ACTION, PayJump.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startMainWithHomeAction() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(PayJump.EXTRA_MAIN_ACTION, PayJump.ACTION_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startMainWithPhoneAction() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(PayJump.EXTRA_MAIN_ACTION, PayJump.ACTION_PHONE);
        // The phone action also carries the purchased number, so MainActivity can open that
        // number.
        intent.putExtra(PayJump.EXTRA_MAIN_PHONE, codeBean.phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startMainWithRenewPhone() {
        // Despite its name, this opens PrivatePhoneNumberDetailsActivity for this screen's
        // phone_number with go_to 1, and then finishes.
        Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Writes the purchased number locally and ensures its call plan exists. It may make the number
     * primary, then navigates and records the funnel result.
     */
    private void finishPurchase(boolean success) {
        if (success) {
            this.codeBean.isPrimary = isPrimaryFlag;
        }
        PhoneBean bean = new PhoneBean();
        CodeBean codeBean = this.codeBean;
        bean.countryCode = codeBean.countryCode;
        bean.areaCode = codeBean.areaCode;
        bean.phoneNumber = codeBean.phoneNumber;
        bean.payType = 1;
        bean.primaryFlag = codeBean.isPrimary;
        bean.displayName = codeBean.userDisplayName;
        bean.orderStatus = orderStatus;
        bean.orderNo = orderNo;
        bean.productId = productId;
        bean.paymentId = paymentId;
        bean.payWay = payWay;
        bean.provision = 15;
        bean.isPrettyNumber = codeBean.isPrettyNumber;
        bean.createTime = System.currentTimeMillis();
        bean.callPlanId = callPlanId;
        bean.syncStatus = 0;
        PrivatePhoneInfoCanApply phoneInfo = this.codeBean;
        bean.providerId = phoneInfo.providerId;
        String isoCountryName = phoneInfo.isoCountryName;
        if (isoCountryName != null && isoCountryName.equals("CA")) {
            bean.packageServiceId = "CM00001";
        } else {
            bean.packageServiceId = "";
        }
        // Status 5 skips the phone insert, but the call plan is still saved below.
        if (orderStatus != 5) {
            CallPlanDao.insertPhone(String.valueOf(AppSession.getInstance().getCurrentUserId()), bean);
        }
        Tracer.info("PrivateMCPackage", String.valueOf(AppSession.getInstance().getCurrentUserId()) + "====11status:" + orderStatus + ", phone:" + bean.phoneNumber);
        saveCallPlan();
        Tracer.info("PrivateMCPackage", "phoneNumber:" + bean.phoneNumber + ", primaryFlag:" + bean.primaryFlag);
        // The session's primary phone changes only when the number is flagged primary and the
        // order status is 0.
        if (bean.primaryFlag && orderStatus == 0) {
            AppSession.getInstance().setPrimaryPhone(bean.phoneNumber, bean.provision);
        }
        Intent intent = new Intent(this, PrivateIntroductionActivity.class);
        if (orderStatus == 0) {
            intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
            intent.putExtra("go_to", 1);
        }
        // jumpAfterPurchase usually starts another screen and finishes this one. The tracking and
        // dismissDialog after it still run.
        jumpAfterPurchase();
        trackGetNumberResult(success);
        dismissDialog();
    }

    /**
     * Each call registers skuObserver again through PurchaseHelper. currentPlanId is set to planId
     * here, and skuObserver reads it to find the product.
     */
    private void querySubsPrice() {
        if (retryCount++ > 3) {
            return;
        }
        subsViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        // billingLifecycle must be set before skuObserver fires, because the observer removes
        // itself from this object.
        BillingClientLifecycle lifecycle = billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        PurchaseHelper.observePurchase(this, currentPlanId = planId, skuObserver, subsViewModel, lifecycle);
    }

    private void applyTelviVexSetting() {
        // Sends the number's display name and primary flag, as 1 or 0, for this screen's
        // phone_number. It shows the loading dialog only if sending did not throw.
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = getIntent().getStringExtra("phone_number");
        param.displayName = codeBean.userDisplayName;
        param.primaryFlag = isPrimaryFlag ? 1 : 0;
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0L, 3, param);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error("PrivateMCPackage", e.getMessage());
            dismissDialog();
            return;
        }
        showDialog();
    }

    /**
     * The upgrade flag replaces the subscription title. startPayment later reads this title view's
     * text as packageName.
     */
    public final void updateTitle() {
        TextView titleView = (TextView) findViewById(R.id.rl_title_tv);
        titleView.setText(R.string.subs_package_title);
        if (isSubsUpgrade) {
            titleView.setText(R.string.subs_upgrade);
        }
    }

    /**
     * Offered when the payment screen reports showSubsBuyAgainDialog. Confirming restarts payment
     * without asking the payment screen to prompt again.
     */
    public final void showBuyAgainDialog() {
        Analytics2.trackEvent(this, "Subs", "subs_show_buy_alert_again_dialog", planId, 0L);
        PurchaseNumberHelper.recordPurchaseNumberText("subs_show_buy_alert_again_dialog", planId);
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.purchase_again_title);
        messageDialog.showMessage(R.string.purchase_again);
        messageDialog.setConfirmButton(R.string.sure, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics2.trackEvent(PrivateMCPackageDetailsActivity.this, "Subs", "subs_show_buy_alert_again_ok", planId, 0L);
                PurchaseNumberHelper.recordPurchaseNumberText("subs_show_buy_alert_again_ok", planId);
                startPayment(false);
            }
        });
        messageDialog.setCancelButton(R.string.dialog_cancel_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics2.trackEvent(PrivateMCPackageDetailsActivity.this, "Subs", "subs_show_buy_alert_again_cancel", planId, 0L);
                PurchaseNumberHelper.recordPurchaseNumberText("subs_show_buy_alert_again_cancel", planId);
                // When a trial is allowed and the new flow is on, cancel opens the retention
                // screen with request code 1, and its OK result restarts payment. Otherwise the
                // screen switches to one-time payment.
                if (GiftTrialManager.getInstance().trialAllowed && ConfigManager.getInstance().newFlow) {
                    Intent intent = new Intent(PrivateMCPackageDetailsActivity.this, PrivateFTConfirmBackDetentionActivity.class);
                    intent.putExtra("code_bean", codeBean);
                    intent.putExtra("isMc", true);
                    startActivityForResult(intent, 1);
                    return;
                }
                resetSubsFlags();
            }
        });
        messageDialog.show();
    }

    public final void updateHintViews() {
        final TextView noticeHintView = (TextView) findViewById(R.id.subs_notice_tv);
        noticeHintView.setText(R.string.subs_tip_text);
        ((TextView) findViewById(R.id.extra_tip_tv)).setText(R.string.subs_extra_tip);
    }

    /**
     * Does nothing if the activity is gone or finishing. Otherwise the pay-complete dialog's
     * callbacks choose the target: start goes home, failure opens the number, and complete uses
     * payway.
     */
    public void jumpToPayWay(Activity activity, int payway) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogUtils.showPayCompleteDialog(activity, phoneNumberFormat, new UpdateCallback() {
            @Override
            public void onStart() {
                startMainWithHomeAction();
            }

            @Override
            public void onComplete() {
                // payway 0 opens main, 1 opens pending and 2 opens the number details. Any other
                // value leaves the screen as it is.
                if (0 == payway) {
                    startMainWithMainAction();
                } else if (1 == payway) {
                    startMainWithPendingAction();
                } else if (2 == payway) {
                    startMainWithRenewPhone();
                }
            }

            @Override
            public void onFailure() {
                startMainWithPhoneAction();
            }
        });
    }

    /**
     * Add-more forces one-time payment and upgrade forces subscription. Upgrade is checked second,
     * so it wins when both flags are set.
     */
    public final void applySubsFlags() {
        if (isSubsRenewAddMore) {
            isSubs = false;
        }
        if (isSubsUpgrade) {
            isSubs = true;
        }

        updateTitle();
        Tracer.info("PrivateMCPackage", "isSubsPay :" + isSubs);
    }

    public final void resetSubsFlags() {
        // Switches to one-time payment and redraws. Passing a null plan means the add-more path
        // only relabels the validity row.
        isSubs = false;
        updatePriceLabel();
        updateButtonsAndPrices(null);
    }

    public final void clearPhoneRecord() {
        CallPlanDao.resetPhoneRecord(
            String.valueOf(AppSession.getInstance().getCurrentUserId()),
            getIntent().getStringExtra("phone_number")
        );
    }

    public final void startPayment(boolean showSubsBuyAgainDialog) { // 支付逻辑
        // In subscription mode the plan id is mapped through CallingPlans. An empty mapping means
        // there is no subscription for this plan, so a notice is shown and payment stops.
        String subsPlanId = getSubsPlanId(planId);
        if (StringHelper.isEmpty(subsPlanId) && isSubs) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.subs_region_title);
            messageDialog.showMessage(R.string.subs_plan_unavailable);
            messageDialog.setExtraButton(R.string.sure, null);
            messageDialog.show();
            return;
        }
        // Subscriptions are refused for numbers whose country code PhoneNumberFormatUtil reports
        // as special. OK on that dialog switches the screen to one-time payment.
        boolean forbidSubs = PhoneNumberFormatUtil.isSpecialRegion(codeBean.countryCode);
        if (isSubs && forbidSubs) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.subs_region_title);
            messageDialog.showMessage(R.string.subs_region_conflicts);
            messageDialog.setExtraButton(R.string.sure, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetSubsFlags();
                }
            });
            messageDialog.show();
            return;
        }
        // The loading dialog is shown before the payment screen opens. onActivityResult dismisses
        // it unless an OK result carries the is_paypal flag.
        showDialog();
        String subsProductId = getSubsProductId(planId);
        payWay = 5;
        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        intent.putExtra("planId", subsPlanId);
        intent.putExtra("price", price);
        // packageName is whatever title updateTitle put on the title view.
        intent.putExtra("packageName", ((TextView) findViewById(R.id.rl_title_tv)).getText().toString());
        intent.putExtra("orderAction", PhoneUtils.buildCodeRequestJson(codeBean, isRenew));
        intent.putExtra("tag", 3);
        intent.putExtra("is_renew", isRenew);
        intent.putExtra("code_bean", codeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", isSubs);
        intent.putExtra("subsPId", subsProductId);
        // On a subscription renewal the current plan's id, product id and name are sent along.
        // callplan is non-null here because initViews finishes renewals that have no plan.
        if (isRenew && isSubs) {
            intent.putExtra("originalCallplanId", callplan.planId);
            intent.putExtra("originalPMId", callplan.productId);
            intent.putExtra("originalPlanName", callplan.planName);
        }
        if (isSubs) {
            intent.putExtra("showSubsBuyAgainDialog", showSubsBuyAgainDialog);
        }
        intent.putExtra("subsUpgradeCurrentPlan", isSubsUpgrade);
        // Request code 4 is the one onActivityResult checks for the buy-again flag.
        startActivityForResult(intent, 4);
        // Only analytics follow: one event chosen by renewal, subscription and pretty-number
        // state.
        if (isRenew) {
            if (isSubs) {
                Analytics2.trackEvent(this, "Subs", "subs_package_detail_view_renew_click_buy", subsPlanId, 0L);
                return;
            }
            if (codeBean.isPrettyNumber) {
                Analytics2.trackEvent(this, "private_number_refill", "\u79c1\u5bc6\u53f7\u7801\u2014\u8fdb\u5165android pay\u7eed\u8d39\u5957\u9910(\u9753\u53f7)", null, 0L);
                return;
            }
            Analytics2.trackEvent(this, "private_number_refill", "\u79c1\u5bc6\u53f7\u7801\u2014\u8fdb\u5165android pay\u7eed\u8d39\u5957\u9910", null, 0L);
            return;
        }
        if (isSubs) {
            PurchaseFunnel.trackWithLabel("purchase_number", "mc_pay_subs_purchase", subsPlanId);
            Analytics2.trackEvent(this, "Subs", "subs_package_detail_view_click_buy", subsPlanId, 0L);
            return;
        }
        if (codeBean.isPrettyNumber) {
            Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014android pay\u8d2d\u4e70\u5957\u9910(\u9753\u53f7)", null, 0L);
            return;
        }
        Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014android pay\u8d2d\u4e70\u5957\u9910", null, 0L);
    }

    public final void checkLoginAndPay() {
        // A session that is not idle gets the not-connected dialog and no payment. payClicked is
        // only set when payment starts.
        if (AppSession.getInstance().isIdle) {
            payClicked = true;
            startPaymentFirstTime();
            return;
        }
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.not_connected_title);
        messageDialog.showMessage(R.string.not_connected_message);
        messageDialog.setExtraButton(R.string.sure, null);
        messageDialog.show();
    }

    /**
     * Records the back step in the funnel. With backToSelect it also starts the select screen with
     * the number's format, digits and code bean, and the caller then finishes this screen.
     */
    public final void trackBack() {
        PurchaseFunnel.track("purchase_number", "mc_pay_back");
        if (backToSelect) {
            Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014\u8d2d\u4e70\u754c\u9762\u56de\u9000\u663e\u793a\u5957\u9910\u754c\u9762", null, 0L);
            Intent intent = new Intent(this, PrivateMCSelectPackageActivity.class);
            intent.putExtra("phone_number_format", codeBean.formatNationalNumber());
            intent.putExtra("phone_number", codeBean.phoneNumber);
            intent.putExtra("code_bean", codeBean);
            startActivity(intent);
            return;
        }
        Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014\u8d2d\u4e70\u754c\u9762\u56de\u9000", null, 0L);
    }

    /**
     * Success logs two funnel steps and failure logs one, all under purchase_number.
     */
    public final void trackGetNumberResult(boolean success) {
        if (success) {
            PurchaseFunnel.track("purchase_number", "mc_pay_get_number_ok");
            PurchaseFunnel.track("purchase_number", "mc_pay_total_ok");
            return;
        }
        PurchaseFunnel.track("purchase_number", "mc_pay_get_number_fail");
    }

    public final String getSubsProductId(String planId) {
        // In one-time mode the plan id is returned unchanged. In subscription mode it is mapped
        // using the upgrade flag and the current product id suffix.
        return isSubs ? CallingPlans.getPlanGroup(planId, isSubsUpgrade, getProductIdSuffix()) : planId;
    }

    public final String getSubsPlanId(String planId) {
        return isSubs ? CallingPlans.getAltPlanGroup(planId, isSubsUpgrade, getProductIdSuffix()) : planId;
    }

    // 当前套餐商品id的后三位
    public final String getProductIdSuffix() {
        Callplan callplan = this.callplan;
        // With no current plan or an empty product id the suffix is empty.
        if (callplan != null && !StringHelper.isEmpty(callplan.productId)) {
            int length = this.callplan.productId.length();
            // The product id needs at least three characters, or substring throws. For example,
            // "XYZ001" gives "001".
            String suffix = this.callplan.productId.substring(length - 3, length);
            Tracer.info("PrivateMCPackage", "last3Alpha :" + suffix);
            return suffix;
        }
        return "";
    }

    /**
     * Returns early if the user already has this plan for the number. Otherwise it builds the plan
     * from CallingPlans, or from the default_plan_info resource for an unknown id, and saves it.
     */
    public final void saveCallPlan() {
        if (CallPlanDao.hasCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), getIntent().getStringExtra("phone_number"), planId)) {
            return;
        }
        Callplan callplan = new Callplan();
        callplan.phoneNum = getIntent().getStringExtra("phone_number");
        String[] planInfo;
        if (CallingPlans.isOneMonthPlan(planId)) {
            planInfo = CallingPlans.getPlan01Packages();
            callplan.planName = getString(R.string.plan_one_month);
        } else if (CallingPlans.isSixMonthPlan(planId)) {
            planInfo = CallingPlans.getPlan06Packages();
            callplan.planName = getString(R.string.plan_six_months);
        } else if (CallingPlans.isOneYearPlan(planId)) {
            planInfo = CallingPlans.getPlan11Packages();
            callplan.planName = getString(R.string.plan_one_year);
        } else {
            planInfo = CallingPlans.getPackagesForPlan(planId, null, null);
            if (StringHelper.isEmpty(callplan.planName = CallingPlans.getPlanDescription(this, planId, null))) {
                // The fallback resource must be comma-separated, with minutes, texts and days in
                // entries 1, 2 and 3, because those are parsed below.
                planInfo = getString(R.string.default_plan_info).split(",");
                callplan.planName = getString(R.string.plan_one_month);
            }
        }
        callplan.productId = planId;
        callplan.maxTotalMinutes = Integer.parseInt(planInfo[1]);
        callplan.maxTotalTexts = Integer.parseInt(planInfo[2]);
        callplan.expiration = Integer.parseInt(planInfo[3]);
        // endTime is in seconds: now/1000 + days × 86400. For example, a 30-day plan ends
        // 2,592,000 s from now. The product uses int arithmetic, so it stays exact only up to
        // 24855 days.
        callplan.endTime = System.currentTimeMillis() / 1000L + Integer.parseInt(planInfo[3]) * 86400;
        CallPlanDao.saveCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), callplan);
    }

    public final void updatePhoneRecord() {
        // Only the number and order fields are filled in. The rest of the stored renewal record is
        // written through CallPlanDao.savePhoneNumber.
        PhoneBean bean = new PhoneBean();
        bean.phoneNumber = getIntent().getStringExtra("phone_number");
        bean.orderNo = orderNo;
        bean.productId = productId;
        bean.paymentId = paymentId;
        CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), bean);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tracer.info("PrivateMCPackage", new StringBuilder().append("onActivityResult, resultCode:").append(resultCode).append("data == null:").append(data == null).toString());
        // The loading dialog is hidden for any result except an OK result with data that carries
        // the is_paypal flag.
        if (resultCode != RESULT_OK || data == null || !data.getBooleanExtra("is_paypal", false)) {
            dismissDialog();
        }
        if (payRequestCode == requestCode && resultCode == RESULT_OK && data != null) {
            // AndroidPayAlert restarts payment with the buy-again flag. Otherwise the dialog stays
            // up, a phone list refresh is sent, the status is recorded and the balance is queried.
            if (data.getBooleanExtra("AndroidPayAlert", false)) {
                Analytics2.trackEvent(this, "Purchase", "purchase_brainTree_fail_pop_AndroidPay", null, 0L);
                startPayment(true);
                return;
            }
            showDialog();
            if (!StringHelper.isEmpty(planId)) {
                planId.equals("CM_TRIAL_FENMENIX");
            }
            Intent refreshIntent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
            refreshIntent.setPackage(getPackageName());
            sendBroadcast(refreshIntent);
            orderStatus = data.getIntExtra("orderStatus", 0);
            isBraintree = data.getBooleanExtra("is_braintree", false);
            queryBalance();
            return;
        }
        if (switchRequestCode == requestCode && resultCode == RESULT_OK && data != null) {
            // The switch screen's isAutoRenew replaces isSubs. The event label records which mode
            // was chosen, and the labels are redrawn with a null plan.
            Analytics2.trackEvent(this, "Subs", "subs_switch_one_or_subs", (isSubs = data.getBooleanExtra("isAutoRenew", false)) ? "subs" : "oneTime", 0L);
            updatePriceLabel();
            updateButtonsAndPrices(null);
            return;
        }
        // Only payment results that carry the flag get here. In one-time mode nothing else
        // happens. In subscription mode it either asks to buy again or falls back to one-time.
        if (4 == requestCode && resultCode == RESULT_OK && data != null && data.hasExtra("showSubsBuyAgainDialog")) {
            boolean showBuyAgain = data.getBooleanExtra("showSubsBuyAgainDialog", false);
            if (isSubs) {
                payStarted = true;
                if (showBuyAgain) {
                    showBuyAgainDialog();
                    return;
                }
                Analytics2.trackEvent(this, "Subs", "subs_show_buy_alert_again_cancel_twice", planId, 0L);
                resetSubsFlags();
                return;
            }
        } else {
            // Request-4 results without the flag also arrive in this branch, but they match
            // neither code below and are ignored.
            if (orderRequestCode == requestCode && resultCode == RESULT_OK && data != null) {
                orderStatus = data.getIntExtra("orderStatus", -1);
                return;
            }
            if (1 == requestCode && resultCode == RESULT_OK) {
                startPayment(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            trackBack();
            finish();
            return;
        }
        int payButtonId = R.id.pay_btn;
        if (id == payButtonId) {
            // ClickGuard ignores a second pay tap within 3000 ms for this button id. onPause
            // resets the guard.
            if (!ClickGuard.isFastClick(3000L, payButtonId)) {
                if (isRenew) {
                    Analytics2.trackEvent(this, "private_number_refill", "\u79c1\u5bc6\u53f7\u7801\u2014\u70b9\u51fb\u6700\u7ec8\u7eed\u8d39\u5957\u9910", null, 0L);
                } else {
                    Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014\u70b9\u51fb\u6700\u7ec8\u8d2d\u4e70\u5957\u9910", null, 0L);
                }
                Tracer.info("PrivatePackageDetailsActivity", "pay btn clicked!");
                checkLoginAndPay();
                return;
            }
        } else {
            if (id == R.id.valid_tv) {
                // The validity row opens the subscription/one-time switcher, except during
                // add-more or upgrade, where the mode is fixed.
                if (!isSubsRenewAddMore && !isSubsUpgrade) {
                    PurchaseFunnel.track("purchase_number", "mc_pay_switch_package_btn");
                    Intent intent = new Intent(this, SubsExpirationSwitchActivity.class);
                    intent.putExtra("isAutoRenew", isSubs);
                    startActivityForResult(intent, switchRequestCode);
                    return;
                }
                Tracer.info("PrivateMCPackage", "subs renew add more / upgrade ,not allow click");
                return;
            }
            if (id == R.id.calling_rates_layout) {
                Intent intent = new Intent();
                intent.setClass(this, PrivateMultiCountryCallingRatesActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back goes through goBack so the back step is tracked the same way as the back button.
        addBackCallback(() -> goBack());
        setContentView(R.layout.activity_private_mc_package_details);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.calling_rates_layout).setOnClickListener(this);
        // The dialog is created before initViews and the requests that can show it.
        // registerListeners runs after initViews so the handlers see the fields it read, and the
        // price query comes last.
        initLoadingDialog();
        initViews();
        registerListeners();
        querySubsPrice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both session page flags and unregisters the receiver when the screen is
        // destroyed.
        AppSession.getInstance().payPageShowing = false;
        AppSession.getInstance().renewPageShowing = false;
        safeUnregisterReceiver(receiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting here means a pay tap after returning to the screen is not blocked by a tap
        // made before leaving it.
        ClickGuard.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Page analytics run on every start. The pretty-number event is chosen only when codeBean
        // is set.
        super.onStart();
        CodeBean codeBean = this.codeBean;
        if (codeBean != null) {
            if (codeBean.isPrettyNumber) {
                Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801-\u9753\u53f7\u5957\u9910\u8be6\u60c5\u754c\u9762", null, 0L);
            } else {
                Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801-\u53f7\u7801\u5957\u9910\u8be6\u60c5\u754c\u9762", null, 0L);
            }
        }
        PageTracker.trackPage("Private Number", "PrivatePackageDetailsActivity", null, 0L);
    }

    public final void finishWithSelectResult() {
        // Unless the status is 0, a stored record for this number whose status is 4 is deleted
        // before returning to the select screen.
        if (orderStatus != 0) {
            PhoneBean bean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), getIntent().getStringExtra("phone_number"));
            if (bean != null && bean.orderStatus == 4) {
                CallPlanDao.deletePhone(String.valueOf(AppSession.getInstance().getCurrentUserId()), getIntent().getStringExtra("phone_number"));
            }
        }
        dismissDialog();
        Intent intent = new Intent(this, PrivateMCSelectPackageActivity.class);
        // The caller gets RESULT_OK with go_to 1 through setResult, and the screen closes.
        intent.putExtra("go_to", 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void openInterimWithCoupon(String coupon) {
        Intent intent = new Intent(this, PrivateInterimActivity.class);
        intent.putExtra("coupon", coupon);
        intent.putExtra("callPlanId", callPlanId);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        // The interim screen is told the number is pretty for a pretty number or for any of the
        // listed plan ids.
        intent.putExtra("is_pretty_number", codeBean.isPrettyNumber || "CM_AND_IAP_FENMENIX_06".equals(planId) || "CM_AND_IAP_NEW_FENMENIX_06".equals(planId) || "CM_AND_IAP_FENMENIX_11".equals(planId) || "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(planId));
        startActivity(intent);
        finish();
        dismissDialog();
    }

    public final void openInterimActivity() {
        startActivity(new Intent(this, PrivateInterimActivity.class));
        finish();
        dismissDialog();
    }

    /**
     * Shows the validity length of the current plan by its product id. Ids outside the 1, 3, 6 and
     * 12 month checks keep their old text. A null plan only changes the label.
     */
    public final void showAddMoreValidity(TextView labelView, Callplan callplan, TextView validView) {
        labelView.setText(R.string.subs_renew_label);
        if (callplan != null) {
            if (!CallingPlans.isOneMonthPlan(callplan.productId) && !CallingPlans.isOneMonthSubsPlan(callplan.productId)) {
                if (CallingPlans.isSixMonthPlan(callplan.productId)) {
                    validView.setText(getString(R.string.subs_months, "6"));
                } else if (CallingPlans.isOneYearPlan(callplan.productId)) {
                    validView.setText(R.string.subs_one_year);
                } else if (CallingPlans.isThreeMonthPlan(callplan.productId) || CallingPlans.isThreeMonthSubsPlan(callplan.productId)) {
                    validView.setText(getString(R.string.subs_months, "3"));
                }
            } else {
                validView.setText(getString(R.string.subs_month, "1"));
            }
            // The row's compound drawables are cleared whenever a plan is given.
            validView.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Redraws the description, validity label and validity/price row. The plan argument is used
     * only on the one-time add-more path.
     */
    public final void updateButtonsAndPrices(Callplan callplan) {
        TextView validLabelView = (TextView) findViewById(R.id.valid_label_tv);
        TextView validView = (TextView) findViewById(R.id.valid_tv);
        View agreementLayout = (LinearLayout) findViewById(R.id.subs_agreement_layout);
        // Subscription mode picks the period by plan id, testing one month, then six months, then
        // one year, then three months. An id matching none of them returns after only showing the
        // notice.
        if (isSubs) {
            TextView descView = (TextView) findViewById(R.id.package_desc_tv);
            showSubsNotice();
            if (!CallingPlans.isOneMonthPlan(planId) && !CallingPlans.isOneMonthSubsPlan(planId)) {
                if (CallingPlans.isSixMonthPlan(planId)) {
                    if (isRenew) {
                        if (isSubsUpgrade) {
                            descView.setText(getString(R.string.subs_six_months_name) + "according");
                        } else {
                            descView.setText(getString(R.string.subs_six_months_name));
                        }
                    } else {
                        descView.setText(getString(R.string.subs_name_format, getString(R.string.subs_six_months_name)));
                    }
                    // Upgrades show the period under the renew label. Other cases show the period
                    // label with the store price once priceLoaded is set, or else the price extra.
                    if (isSubsUpgrade) {
                        validLabelView.setText(R.string.subs_renew_label);
                        validView.setText(getString(R.string.subs_months, "6"));
                        return;
                    }
                    validLabelView.setText(R.string.subs_six_months_label);
                    if (priceLoaded) {
                        validView.setText(getString(R.string.subs_price_loaded, loadedPrice));
                        return;
                    }
                    validView.setText(getString(R.string.subs_price, price));
                    return;
                }
                if (CallingPlans.isOneYearPlan(planId)) {
                    if (isRenew) {
                        if (isSubsUpgrade) {
                            descView.setText(getString(R.string.subs_one_year_name) + "according");
                        } else {
                            descView.setText(getString(R.string.subs_one_year_name));
                        }
                    } else {
                        descView.setText(getString(R.string.subs_name_format, getString(R.string.subs_one_year_name)));
                    }
                    if (isSubsUpgrade) {
                        validLabelView.setText(R.string.subs_renew_label);
                        validView.setText(R.string.subs_one_year);
                        return;
                    }
                    validLabelView.setText(R.string.subs_one_year_label);
                    if (priceLoaded) {
                        validView.setText(getString(R.string.subs_price_loaded, loadedPrice));
                        return;
                    }
                    validView.setText(getString(R.string.subs_price, price));
                    return;
                }
                if (!CallingPlans.isThreeMonthPlan(planId) && !CallingPlans.isThreeMonthSubsPlan(planId)) {
                    return;
                }
                if (isRenew) {
                    if (isSubsUpgrade) {
                        descView.setText(getString(R.string.subs_three_months_name) + "according");
                    } else {
                        descView.setText(getString(R.string.subs_three_months_name));
                    }
                } else {
                    descView.setText(getString(R.string.subs_name_format, getString(R.string.subs_three_months_name)));
                }
                if (isSubsUpgrade) {
                    validLabelView.setText(R.string.subs_renew_label);
                    validView.setText(getString(R.string.subs_months, "3"));
                    return;
                }
                validLabelView.setText(R.string.subs_three_months_label);
                if (priceLoaded) {
                    validView.setText(getString(R.string.subs_price_loaded, loadedPrice));
                    return;
                }
                validView.setText(getString(R.string.subs_price, price));
                return;
            }
            if (isRenew) {
                if (isSubsUpgrade) {
                    descView.setText(getString(R.string.subs_one_month_name) + "according");
                } else {
                    descView.setText(getString(R.string.subs_one_month_name));
                }
            } else {
                descView.setText(getString(R.string.subs_name_format, getString(R.string.subs_one_month_name)));
            }
            if (isSubsUpgrade) {
                validLabelView.setText(R.string.subs_renew_label);
                validView.setText(R.string.subs_one_month);
                return;
            }
            validLabelView.setText(R.string.subs_one_month_label);
            if (priceLoaded) {
                validView.setText(getString(R.string.subs_price_loaded, loadedPrice));
                return;
            }
            validView.setText(getString(R.string.subs_price, price));
            return;
        }
        // One-time mode hides the agreement and picks the description by renewal state.
        agreementLayout.setVisibility(View.GONE);
        if (isRenew) {
            ((TextView) findViewById(R.id.package_desc_tv)).setText(R.string.renew_package_desc);
        } else {
            ((TextView) findViewById(R.id.package_desc_tv)).setText(R.string.one_time_package_desc);
        }
        if (isSubsRenewAddMore) {
            // Add-more on a one-time number shows the day count from the extras without the row
            // icon. Other add-more numbers show the current plan's length.
            if (TelviVexUtils.isOneTimePlan(phoneBean)) {
                validLabelView.setText(R.string.valid_label);
                validView.setText(getString(R.string.valid_days, getIntent().getStringExtra("valid")));
                validView.setCompoundDrawables(null, null, null, null);
                validView.setCompoundDrawablePadding(0);
                return;
            }
            showAddMoreValidity(validLabelView, callplan, validView);
            return;
        }
        validLabelView.setText(R.string.valid_label);
        validView.setText(getString(R.string.valid_days, getIntent().getStringExtra("valid")));
    }

    /**
     * The price hint is hidden in subscription mode. Otherwise it shows the store price once
     * loaded, or else the price extra. The view is also kept in priceHintView.
     */
    public final void updatePriceLabel() {
        TextView hintView = (TextView) findViewById(R.id.price_hint_tv);
        priceHintView = hintView;
        if (isSubs) {
            hintView.setVisibility(View.GONE);
            return;
        }
        if (priceLoaded) {
            hintView.setVisibility(View.VISIBLE);
            priceHintView.setText(getString(R.string.price_hint_loaded, loadedPrice));
            return;
        }
        hintView.setVisibility(View.VISIBLE);
        priceHintView.setText(getString(R.string.price_hint, price));
    }
}
