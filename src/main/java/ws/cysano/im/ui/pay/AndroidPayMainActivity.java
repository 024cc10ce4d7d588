/*
 * Drives one Google Play purchase or restore from start to finish. onCreate reads the launching
 * intent into fields and sets up the shared billing lifecycle for the single product in planId. It
 * then observes that lifecycle's LiveData streams. The purchase query result goes to
 * dispatchPurchase, which picks a handler by payType. With no held purchase, the handler asks the
 * server to create an order, and a successful create-order broadcast opens the Play billing flow.
 * A held purchase is matched against the local purchase table, and the record's checkState chooses
 * between verifying, consuming then delivering, or re-delivering. Work shared across these async
 * steps lives in fields such as pendingPurchase and pendingDeveloperPayload, in the local purchase
 * table and in AppSession fields.
 */
package ws.cysano.im.ui.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.billing.BillingViewModel;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import app.db2.CallPlanDao;
import app.db2.PurchaseTable;
import app.db2.SettingDao;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import analytics.AdAnalytics;
import app.db2.DatabaseManager;
import app.analytics.BriveToNotifier;

import app.core2.AppSession;

import app.product.PaySubsHelper;
import app.product.PremiumPlanUtil;

import app.billing3.SkuMapper;

import app.billing4.AndroidPayUrls;

import app.fenmenix.text.CallingPlans;

import app.locale.PackageConfig;

import app.alerts.ConfigManager;

import app.dialog2.MessageDialog;

import resources.Layouts;
import app.resources.ResourceIds3;

import app.util.CMTracer;
import app.util.SubscriptionRestoreRequest;
import app.util.StringHelper;
import app.util.PhoneUtils;

import app.purchase.PurchaseRecord;

import product.ProductDetails;
import billingutil.PurchaseFinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateRestoreActivity;

/**
 * The flow is event driven: server results arrive as broadcasts to orderResultReceiver and billing
 * events as LiveData values observed from onCreate. Callers get their outcome through setResult
 * before finish(), either from a flow step or from the OK button of the error dialog.
 */
public class AndroidPayMainActivity extends BasePrivateActivity {
    /**
     * Product ids are stored lowercased because notifyPurchaseSuccess compares them with
     * planId.toLowerCase(), which makes the match case-insensitive. For example, a planId of
     * "CM_AND_IAP_BASIC_VAULT" and one of "cm_and_iap_basic_vault" both match BASIC_VAULT_ID.
     */
    public static final String PREMIUM_FEATURES_EXT_ID = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT".toLowerCase();
    public static final String FENMENIX_01_ID = "CM_AND_IAP_NEW_FENMENIX_01".toLowerCase();
    public static final String FENMENIX_06_ID = "CM_AND_IAP_FENMENIX_06".toLowerCase();
    public static final String NEW_FENMENIX_06_ID = "CM_AND_IAP_NEW_FENMENIX_06".toLowerCase();
    public static final String FENMENIX_11_ID = "CM_AND_IAP_FENMENIX_11".toLowerCase();
    public static final String NEW_FENMENIX_01_UPGRADE_ID = "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".toLowerCase();
    public static final String NEW_FENMENIX_06_UPGRADE_ID = "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".toLowerCase();
    public static final String NEW_FENMENIX_01_UPGRADE_00_ID = "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00".toLowerCase();
    public static final String FENMENIX_06_00_ID = "CM_AND_IAP_FENMENIX_06_00".toLowerCase();
    public static final String NEW_FENMENIX_06_UPGRADE_00_ID = "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00".toLowerCase();
    public static final String FENMENIX_11_00_ID = "CM_AND_IAP_FENMENIX_11_00".toLowerCase();
    public static final String NEW_FENMENIX_04_ID = "CM_AND_NEWCALLINGPLAN_04".toLowerCase();
    public static final String NEW_FENMENIX_03_ID = "CM_AND_NEWCALLINGPLAN_03".toLowerCase();
    public static final String NEW_FENMENIX_02_ID = "CM_AND_NEWCALLINGPLAN_02".toLowerCase();
    public static final String NEW_FENMENIX_01_ID = "CM_AND_NEWCALLINGPLAN_01".toLowerCase();
    public static final String BASIC_VAULT_ID = "CM_AND_IAP_BASIC_VAULT".toLowerCase();
    public static final String PREMIUM_VAULT_ID = "CM_AND_IAP_PREMIUM_VAULT".toLowerCase();
    public static final String SUPER_VAULT_ID = "CM_AND_IAP_SUPER_VAULT".toLowerCase();

    public static final String GROUP_NEW_FENMENIX_01_UPGRADE_01_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_01".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_01_UPGRADE_02_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_02".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_01_UPGRADE_03_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_03".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_01_UPGRADE_04_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_04".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_01_UPGRADE_05_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_05".toLowerCase();
    public static final String GROUP_FENMENIX_06_01_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_06_01".toLowerCase();
    public static final String GROUP_FENMENIX_06_02_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_06_02".toLowerCase();
    public static final String GROUP_FENMENIX_06_03_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_06_03".toLowerCase();
    public static final String GROUP_FENMENIX_06_04_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_06_04".toLowerCase();
    public static final String GROUP_FENMENIX_06_05_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_06_05".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_06_UPGRADE_01_ID = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_01".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_06_UPGRADE_02_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_02".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_06_UPGRADE_03_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_03".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_06_UPGRADE_04_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_04".toLowerCase();
    public static final String GROUP_NEW_FENMENIX_06_UPGRADE_05_ID = "AR_GROUP_CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_05".toLowerCase();

    public static final String GROUP_FENMENIX_11_01_ID = "ar_group_cm_and_iap_fenmenix_11_01".toLowerCase();
    public static final String GROUP_FENMENIX_11_02_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_11_02".toLowerCase();
    public static final String GROUP_FENMENIX_11_03_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_11_03".toLowerCase();
    public static final String GROUP_FENMENIX_11_04_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_11_04".toLowerCase();
    public static final String GROUP_FENMENIX_11_05_ID = "AR_GROUP_CM_AND_IAP_FENMENIX_11_05".toLowerCase();

    /**
     * Public and static, so it reflects whichever instance exists. It is set true in onCreate and
     * cleared as the last step of onDestroy.
     */
    public static boolean isActivityAlive = false;
    /**
     * Read from the "tag" extra with 0 as default. It decides which extras initFields reads and
     * which handler, consumption step and order URL apply. Values 2, 3, 5 and those accepted by
     * isPackageType share the phone-number path, while 16, 21 and 25 each have their own branches.
     */
    int payType;
    private String receiverUserId = "";
    private String planId;
    private String orderAction;
    private String price;

    /**
     * Subscription mode. It selects purchaseNew over purchase, the /dtpay create and verify calls
     * over the /billing/gpiab ones, and the lowercase form of planId in the session. It is read
     * only for payType 16 and the phone-number types, so it stays false for the others.
     */
    private boolean isSubs = false;
    /**
     * When true, the normal phone-number flow (no held purchase, no state-11 record) creates no
     * order.
     */
    private boolean subsUpgradeCurrentPlan = false;
    private boolean showSubsBuyAgainDialog = false;
    private String subsProductId;
    private String packageName;
    private boolean isRenew;
    /**
     * Assigned only when the "code_bean" extra is present. It goes into both the one-time and the
     * subscription order requests, and a non-null value is required for savePhoneAfterPurchase in
     * notifyPurchaseSuccess.
     */
    private CodeBean codeBean;
    /**
     * Filled only for a renewing subscription (isRenew and isSubs both true). These values are
     * sent with the subscription order request.
     */
    private String originalCallplanId;
    private String originalPlanName;
    private String originalPaymentId;

    private Jucore jucore = null;
    private IClientInstance clientInstance = null;
    /**
     * publicUserId, turned into a string with "" + accountId, is the account sent in the order,
     * verify, deliver and failure URLs. secondaryAccountId (userId) appears only in the
     * trial-upgrade success label for payType 37.
     */
    private long accountId = 0;
    private long secondaryAccountId = 0;

    /**
     * Developer payload of the created order, stored by onPhoneNumberInput. reportPurchaseFailed
     * sends nothing while it is empty, so a failure before any order exists is not reported to the
     * server.
     */
    private String pendingPhoneNumber = "";
    /**
     * Payload of the purchase being consumed, set in prepareDelivery. onConsumeResult and
     * onDestroy use it together with planId to find the matching local record.
     */
    private String pendingDeveloperPayload = "";

    /**
     * True once the purchase query found no held purchase for planId, meaning this instance
     * started a fresh buy. It decides whether success returns the "is_paypal" result and whether
     * onDestroy may re-deliver.
     */
    private boolean isNormalBuy = false;
    private BillingViewModel billingViewModel;
    private BillingClientLifecycle billingLifecycle;
    private boolean isMainProductForGA = false;

    private int cookie = 0;


    /**
     * Source and target products passed to upgradeSubscription for payType 37 when isSubs holds.
     */
    private String oldPackage = "";
    private String newPackage = "";

    /**
     * Opens the billing sheet at most once per instance. A second purchaseFlowEvent value,
     * including the latest value that LiveData replays to a new observer, does not launch another
     * flow.
     */
    private boolean hasShownGooglePlayBuy = false;

    // results of the create order, verify and deliver requests
    private BroadcastReceiver orderResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Create-order result. errCode defaults to -1, so a broadcast without it counts as a
            // failure. On success, the returned developer payload is stored as the payId of the
            // local record inserted just before the Play purchase opens.
            if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    DatabaseManager.saveLog("a_pay_create_order_response_ss", planId);
                    // start buy
                    String developerPayload = intent.getStringExtra("extra_android_pay_create_order_developerload");
                    onPhoneNumberInput(developerPayload);
                } else {
                    // A failure logs the reason with the plan, shows the purchase error dialog
                    // (code 100) and closes the progress dialog.
                    String reason = intent.getStringExtra("extra_reson");
                    CMTracer.info("AndroidPayMainActivity", "create order fail " + reason);
                    DatabaseManager.saveLog("a_pay_create_order_response_fail", reason + " : " + planId);
                    showPurchaseError("Fail to create order, please try again.", 100);
                    dismissDialog();
                }

            } else if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // For payType 16, delivery starts right away with an empty payload, so
                    // deliverPurchase falls back to the payId of the state-10 record for planId.
                    // The other types first consume the purchase through prepareDelivery and
                    // deliver from onConsumeResult.
                    if (16 == payType) {
                        deliverPurchase("");
                        finish();
                    } else {
                        String developerPayload = intent.getStringExtra("extra_android_pay_create_order_developerload");
                        prepareDelivery(developerPayload);
                    }
                } else {
                    CMTracer.info("AndroidPayMainActivity", "verify data fail");
                    showPurchaseError("Data Error! Please try again.", 100);
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_DELIVER".equals(intent.getAction())) {
                // The activity finishes whatever the delivery result. Only a non-zero errCode
                // shows the error dialog first.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode != 0) {
                    CMTracer.info("AndroidPayMainActivity", "deliver fail");
                    showPurchaseError("Error with your purchase, and we will process as soon as possible.", 100);
                    dismissDialog();
                }

                finish();
            }

        }
    };

    // Error Dialog
    private MessageDialog errorDialog = null;

    /**
     * Copies the launching intent into fields, and which extras are read depends on payType.
     * Fields not read for a type keep their initial values. receiverUserId, planId, price and
     * orderAction are read for every type and become null when their extra is missing, despite the
     * "" initializer on receiverUserId.
     */
    private void initFields() {
        clientInstance = (jucore = Jucore.getInstance()).getClientInstance();

        accountId = AppSession.getInstance().getMyProfile().publicUserId;
        secondaryAccountId = AppSession.getInstance().getMyProfile().userId;

        Intent intent = getIntent();
        payType = intent.getIntExtra("tag", 0);
        AppSession.getInstance().unreadCount = payType;
        planId = intent.getStringExtra("planId");
        receiverUserId = intent.getStringExtra("receiver_user_id");
        price = intent.getStringExtra("price");
        orderAction = intent.getStringExtra("orderAction");
        // payType 16 reads only subscription mode, the subscription product id and the analytics
        // label.
        if (16 == payType) {
            isSubs = intent.getBooleanExtra("isSubs", false);
            subsProductId = intent.getStringExtra("subsPId");
            gaTag = intent.getStringExtra("tagGA");
        } else if (3 == payType || 5 == payType
                || 2 == payType || isPackageType(payType)) {
            packageName = intent.getStringExtra("packageName");
            isRenew = intent.getBooleanExtra("is_renew", false);
            isSubs = intent.getBooleanExtra("isSubs", false);
            if (intent.getParcelableExtra("code_bean") != null) {
                codeBean = intent.getParcelableExtra("code_bean");
            }
            subsProductId = intent.getStringExtra("subsPId");
            // originalCallplanId comes from an int extra that defaults to 0, so it becomes the
            // string "0" when the extra is missing.
            if (isRenew && isSubs) {
                originalCallplanId = String.valueOf(intent.getIntExtra("originalCallplanId", 0));
                originalPlanName = intent.getStringExtra("originalPlanName");
                originalPaymentId = intent.getStringExtra("originalPMId");
            }
            subsUpgradeCurrentPlan = intent.getBooleanExtra("subsUpgradeCurrentPlan", false);

            showSubsBuyAgainDialog = intent.getBooleanExtra("showSubsBuyAgainDialog", false);
            isMainProductForGA = intent.getBooleanExtra("isMainProductForGA", false);

            // upgrade
            oldPackage = intent.getStringExtra("oldPackage");
            newPackage = intent.getStringExtra("newPackage");

            gaTag = intent.getStringExtra("tagGA");

        } else if (21 == payType) {
            packageName = intent.getStringExtra("packageName");
        } else if (25 == payType) {
            cookie = intent.getIntExtra("extra_cookie", 0);
        }
    }

    /**
     * Listens for the create-order and verify-result actions through a non-exported registration.
     * The receiver is released in onDestroy.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
        PhoneUtils.registerNotExportedReceiver(this, orderResultReceiver, intentFilter);
    }


    /**
     * Only billing codes 7 and 6 count as a cancelled buy here. They are reported as a
     * subscription cancel (when isSubs) and as a failed calling-plan purchase. handleBillingError
     * still passes every code on to the error dialog.
     */
    private void handleBuyCancel(Integer it) {
        if (7 == it || 6 == it) {
            reportBuyCancel(it);
            reportPurchaseResult(false);
        }
    }

    /**
     * Reports the purchase to the notifier as a renewal (payType 5 or isRenew) or as a new buy,
     * and tracks gaTag at most once. The label is cleared after use, so for a renewing payType 3
     * buy the first block tracks it and the second block then finds it empty.
     */
    private void reportPurchaseNumber() {
        if (5 == payType || isRenew) {
            BriveToNotifier.onRenewPurchase();
            if (!StringHelper.isEmpty(gaTag)) {
                Analytics.trackEvent("purchase_number", gaTag, planId);
                gaTag = null;
            }
        } else {
            BriveToNotifier.onNewPurchase();
        }
        if (3 == payType) {
            if (!StringHelper.isEmpty(gaTag)) {
                Analytics.trackEvent("purchase_number", gaTag, planId);
                gaTag = null;
            }
        }
    }


    /**
     * Builds and shows the error dialog once per activity; while errorDialog exists, later calls
     * only dismiss the progress dialog. The err code picks the text: -3 billing, 100 purchase, 6
     * unavailable, 1 cancelled, 7 already owned, and 101 repeat buy with outside taps disabled.
     * Any other code sets no message.
     */
    public void showErrorDialog(String errorContent, int err) {
        if (errorDialog == null) {
            errorDialog = new MessageDialog(this);
            errorDialog.setPayActivity(this);
            errorDialog.setTitle(ResourceIds3.errorTitle);
            if (25 == payType) {
                errorDialog.disableOutsideCancel();
            }
            if (-3 == err) {
                errorDialog.showMessage(ResourceIds3.billingErrorText);
            } else if (100 == err) {
                errorDialog.showMessage(ResourceIds3.purchaseErrorText);
            } else if (6 == err) {
                errorDialog.showMessage(ResourceIds3.unavailableErrorText);
            } else if (1 == err) {
                errorDialog.showMessage(ResourceIds3.canceledErrorText);
            } else if (7 == err) {
                errorDialog.setTitle(ResourceIds3.alreadyOwnedTitle);
                errorDialog.showMessage(ResourceIds3.alreadyOwnedText);
            } else if (101 == err) {
                errorDialog.disableOutsideCancel();
                errorDialog.setTitle(ResourceIds3.repeatBuyTitle);
                errorDialog.showMessage(ResourceIds3.repeatBuyText);
            }

            // For code 7, the OK button returns RESULT_OK with "resubscribeSwitchOneTimeDialog"
            // set. For other codes it sets RESULT_OK only for payType 25 or 16, also opens the
            // restore screen for code 101, and then finishes.
            if (7 == err) {
                errorDialog.setExtraButton(ResourceIds3.okText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("resubscribeSwitchOneTimeDialog", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } else {
                errorDialog.setExtraButton(ResourceIds3.okText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (25 == payType || 16 == payType) {
                            setResult(RESULT_OK);
                            if (101 == err) {
                                startRestoreActivity();
                            }
                        }
                        finish();
                    }
                });
            }


            // Skips showing the dialog once the activity is finishing, so no dialog is attached to
            // a closing window.
            if (null != errorDialog && !isFinishing()) {
                errorDialog.show();
            }

        }
        dismissDialog();
    }


    /**
     * Inserts the local record in state 13, with the order payload as payId, before launching Play
     * billing. verifyPurchase later finds this record by product once the purchase arrives. The
     * product id is lowercased to match the id registered in setupBillingQuery.
     */
    private void startPhoneNumberBuy(String phoneNumber) {
        CMTracer.info("AndroidPayMainActivity", "start buy phone number in google pay");
        PurchaseTable.insertAndroidPayPurchase(phoneNumber, "", "", 13, planId, receiverUserId, "", this);
        if (isSubs) {
            Analytics2.sendEvent(this, "Subs", "subs_launch_google_buy", planId, 0L);
            // Subscriptions go through purchaseNew and one-time products through purchase. Both
            // end up as a purchaseFlowEvent that handleGooglePlayFlow turns into the Play sheet.
            billingViewModel.purchaseNew(planId.toLowerCase());
        } else {
            billingViewModel.purchase(planId.toLowerCase());
        }
    }

    /**
     * Handles payTypes 2, 3, 5 and the isPackageType values. A null purchase means Play holds
     * nothing for planId: a record left in state 11 is re-delivered, and otherwise an order is
     * created. A held purchase is matched against the local record for planId, and its checkState
     * picks the next step.
     */
    private void handlePhoneNumberPurchase(Purchase purchase, String data) {
        if (purchase == null) {
            CMTracer.info("AndroidPayMainActivity", "Normal flow.PhoneNumber");
            isNormalBuy = true;
            PurchaseRecord record = PurchaseTable.findAndroidPayByProductAndState(AndroidPayMainActivity.this,
                    planId, 11);

            // onConsumeResult sets state 11 just before delivering, so a record left there was
            // consumed but its delivery did not complete. redeliverOrder resends it from the
            // stored receipt.
            if (record != null) {
                // a purchase that was bought but not delivered last time
                redeliverOrder(record);
            } else {
                if (!subsUpgradeCurrentPlan) {
                    requestCreateOrder();
                }

            }
        } else {
            // An owned group product that no longer auto-renews is reported with code 7, whose
            // dialog returns the resubscribe result to the caller.
            if (purchase != null && PaySubsHelper.isArGroupPrefix(data.toLowerCase()) && !purchase.isAutoRenewing()) {
                Analytics.trackEvent("purchase_number", "buy_canceled_product", planId);
                showPurchaseError("User buy repeate id:" + data, 7);
                return;
            }

            // Looked up by product only, so whichever local record exists for planId decides the
            // branch below.
            PurchaseRecord record = PurchaseTable.findAndroidPayByProduct(AndroidPayMainActivity.this, planId);
            if (isSubs) {
                Analytics2.sendEvent(this, "Subs", "subs_check_purchase_history",
                        planId + " :: " + ((record == null) ? "no receipt" : "have receipt"), 0L);
            }
            if (record == null) {
                CMTracer.info("AndroidPayMainActivity", "purchase table no records and  VERIFY productId = " + data);
                // With no local record, an auto-renewing group product gets code 101, whose dialog
                // opens the restore screen. Any other purchase is verified and recorded locally.
                if (StringHelper.isEmpty("")) {
                    CMTracer.info("AndroidPayMainActivity", "purchase table no records .noNumber.PhoneNumber");
                    if (purchase != null && PaySubsHelper.isArGroupPrefix(data.toLowerCase()) && purchase.isAutoRenewing()) {
                        showPurchaseError("User buy repeate id:" + data, 101);
                        return;
                    }

                    verifyPurchase(purchase, false, true);
                }
            } else {
                // status of the local purchase record
                int status = record.checkState;
                // The states seen here are written by this class: startPhoneNumberBuy inserts 13,
                // notifyPurchaseSuccess inserts 96125487, and onConsumeResult moves 10 to 11.
                CMTracer.info("AndroidPayMainActivity", "purchase table has records and  productId = " + data + " , status = " + status);
                // In state 0, a group product stops with error 100. Any other product with a
                // stored payload is consumed and then delivered.
                if (status == 0) {
                    if (PaySubsHelper.isArGroupPrefix(record.productId)) {
                        showPurchaseError("buy same productId, please try again.", 100);
                        return;
                    }
                    String lastPhoneNumber = record.payId;
                    pendingPurchase = purchase;
                    if (!StringHelper.isEmpty(lastPhoneNumber)) {
                        prepareDelivery(record.payId);
                    }
                } else if (status == 4 || status == 10 || status == 12) {
                    if (!PaySubsHelper.isArGroupPrefix(record.productId)) {
                        pendingPurchase = purchase;
                        String lastPhoneNumber = record.payId;
                        if (!StringHelper.isEmpty(lastPhoneNumber)) {
                            prepareDelivery(record.payId);
                        }
                    }
                } else if (status == 11) {
                    if (!PaySubsHelper.isArGroupPrefix(record.productId)) {
                        pendingPurchase = purchase;
                        deliverPurchase(record.payId);
                        finish();
                    }

                } else if (status == 96125487) {
                    if (StringHelper.isEmpty(CallPlanDao.queryPlanNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                            -1L, planId, record.payId, 5))) {
                        verifyPurchase(purchase, false, false);
                    } else {
                        verifyPurchase(purchase, false, false);
                    }
                } else if (status == 13) {
                    // State 13 passes true twice, so notifyPurchaseSuccess inserts the record and
                    // may save the phone (see verifyPurchase for how the flags map).
                    verifyPurchase(purchase, true, true);
                }
            }
        }
    }

    /**
     * Handles payType 21. The normal flow mirrors the phone-number one: a state-11 record is
     * re-delivered, and otherwise an order is created.
     */
    private void handleCloudPackagePurchase(Purchase purchase, String data) {
        if (purchase == null) {
            CMTracer.info("AndroidPayMainActivity", "normal flow.cloud package");
            isNormalBuy = true;
            PurchaseRecord record = PurchaseTable.findAndroidPayByProductAndState(AndroidPayMainActivity.this,
                    planId, 11);
            if (record == null) {
                requestCreateOrder();
            } else {
                redeliverOrder(record);
            }
        } else {
            PurchaseRecord record = PurchaseTable.findAndroidPayByProduct(AndroidPayMainActivity.this, planId);
            if (record == null) {
                CMTracer.info("AndroidPayMainActivity", "unNormal flow.cloud package .receipt null");
                // A held purchase with an empty developer payload goes straight to consumption,
                // and prepareDelivery then takes the payload from a state-10 record if one exists.
                // A purchase carrying a payload is verified and recorded.
                if (StringHelper.isEmpty(purchase.getDeveloperPayload())) {
                    CMTracer.info("AndroidPayMainActivity", "CloudPackage payload null");
                    pendingPurchase = purchase;
                    prepareDelivery(purchase.getDeveloperPayload());
                } else {
                    verifyPurchase(purchase, false, true);
                }

            } else {
                int status = record.checkState;
                CMTracer.info("AndroidPayMainActivity", "CloudPackage:: purchase table has records and  productId = " + data + " , status = " + status);

                // States 0, 4, 10 and 12 share one branch here. In the phone-number handler, by
                // contrast, state 0 rejects group products with an error.
                if (status == 0 || status == 4 || status == 10 || status == 12) {
                    if (!PaySubsHelper.isArGroupPrefix(record.productId)) {
                        pendingPurchase = purchase;
                        if (!StringHelper.isEmpty(record.payId)) {
                            prepareDelivery(record.payId);
                        }
                    }
                } else if (status == 96125487) {
                    verifyPurchase(purchase, false, false);
                } else if (status == 13) {
                    verifyPurchase(purchase, true, true);
                }
            }
        }
    }

    /**
     * Handles payType 16. Unlike the other handlers, the normal flow always creates an order and
     * never checks for a state-11 record first.
     */
    private void handlePremiumFeaturePurchase(Purchase purchase, String data) {
        if (purchase == null) {
            CMTracer.info("AndroidPayMainActivity", "Normal flow.PremiumFeature");
            isNormalBuy = true;
            requestCreateOrder();
        } else {
            if (purchase != null && PaySubsHelper.isArGroupPrefix(data.toLowerCase()) && !purchase.isAutoRenewing()) {
                showPurchaseError("User buy repeate id:" + data, 7);
                return;
            }
            PurchaseRecord record = PurchaseTable.findAndroidPayByProduct(AndroidPayMainActivity.this,
                    planId);
            if (record == null) {
                CMTracer.info("AndroidPayMainActivity", "unNormal flow.PremiumFeature");
                if (StringHelper.isEmpty(purchase.getDeveloperPayload())) {
                    CMTracer.info("AndroidPayMainActivity", "Premium Feature payload null");
                    pendingPurchase = purchase;
                    prepareDelivery(purchase.getDeveloperPayload());
                } else {
                    // Same repeat-buy rule as the phone-number handler: an auto-renewing group
                    // product with a payload but no local record gets code 101 instead of
                    // verification.
                    if (PaySubsHelper.isArGroupPrefix(data.toLowerCase()) && purchase.isAutoRenewing()) {
                        showPurchaseError("User buy repeate id:" + data, 101);
                        return;
                    }

                    verifyPurchase(purchase, false, true);

                }

            } else {
                int status = record.checkState;
                CMTracer.info("AndroidPayMainActivity", "Premium Features:: purchase table has records and  productId = " + data + " , status = " + status);
                if (status == 4) {
                    if (!PaySubsHelper.isArGroupPrefix(record.productId)) {
                        pendingPurchase = purchase;
                        String lastPhoneNumber = record.payId;
                        if (!StringHelper.isEmpty(lastPhoneNumber)) {
                            prepareDelivery(record.payId);
                        }
                    }

                } else if (status == 10) {
                    pendingPurchase = purchase;
                    deliverPurchase(record.payId);
                    finish();
                } else if (status == 96125487) {
                    verifyPurchase(purchase, false, false);
                } else if (status == 12) {
                    if (!PaySubsHelper.isArGroupPrefix(record.productId)) {
                        pendingPurchase = purchase;
                        if (!StringHelper.isEmpty(record.payId)) {
                            prepareDelivery(record.payId);
                        }
                    }
                } else if (status == 13) {
                    verifyPurchase(purchase, true, true);
                }
            }
        }
    }

    /**
     * Restores subscriptions for payType 25 by sending the product id and purchase token of each
     * group purchase to the server with request code 47. Non-group purchases are skipped. A comma
     * is written before every entry but the first: two group purchases A and B with tokens t1 and
     * t2 give "A,B" and "t1,t2". With nothing collected, or a null list, the result carries
     * success=false. The activity finishes in every case.
     */
    private void restorePurchases(List<Purchase> purchases) {
        if (null != purchases) {
            StringBuffer productIdsString = new StringBuffer();
            StringBuffer purchaseTokenString = new StringBuffer();

            if (null != purchases) {
                try {
                    boolean first = true;
                    for (Purchase purchase : purchases) {
                        // Only the first product of each purchase is checked and sent. An
                        // exception anywhere in the loop ends it, keeping whatever was appended so
                        // far.
                        String productIdPurchase = purchase.getProducts().get(0);
                        if (PaySubsHelper.isArGroupPrefix(productIdPurchase)) {
                            if (first) {
                                first = false;
                            } else {
                                productIdsString.append(",");
                                purchaseTokenString.append(",");
                            }
                            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                            productIdsString.append(jsonObject.optString("productId"));
                            purchaseTokenString.append(jsonObject.optString("purchaseToken"));
                        }
                    }
                } catch (Exception e) {

                }
            }
            // Both lists must be non-empty. buildRestorePurchaseJson can still return null, in
            // which case nothing is sent and no result is set before finishing.
            if (!StringHelper.isEmpty(productIdsString.toString()) && !StringHelper.isEmpty(purchaseTokenString.toString())) {
                JSONObject data = PaySubsHelper.buildRestorePurchaseJson(productIdsString.toString(), purchaseTokenString.toString(), clientInstance);
                if (null != data) {
                    SubscriptionRestoreRequest subscriptionRestoreRequest = new SubscriptionRestoreRequest();
                    subscriptionRestoreRequest.send(0L, 47, data, this);
                }
            } else {
                Intent intent = new Intent(AndroidPayMainActivity.this, PrivateRestoreActivity.class);
                intent.putExtra("success", false);
                setResult(RESULT_OK, intent);
                Analytics.trackAction("phone_number", "restore_subs_no_product");
            }

        } else {
            Intent intent = new Intent(AndroidPayMainActivity.this, PrivateRestoreActivity.class);
            intent.putExtra("success", false);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Logs the error, shows the dialog for err, and tracks "sub_buy_fail" labelled with the code
     * and plan. For example, an already-owned product gives "7_" followed by planId.
     */
    public void showPurchaseError(String errorContent, int err) {
        CMTracer.info("AndroidPayMainActivity", "**** TrivialDrive Error: " + errorContent + " " + err);
        showErrorDialog("Error: " + errorContent, err);
        Analytics.trackEvent("purchase_number", "sub_buy_fail", err + "_" + planId);
        dismissDialog();
    }

    // Called when consumption is complete
    public void onConsumeResult(Integer result) {
        // Consumption result from consumeResults; 0 means success. On success the premium
        // provisioning check runs and the progress dialog closes. If pendingDeveloperPayload is
        // set, its record is then delivered when still in state 10. Any other result shows the
        // billing error (-3).
        if (result.intValue() == 0) {
            Log.d("AndroidPayMainActivity", "Consumption successful. Provisioning.");
            onProvisioned();
            finishOrRetry(false);

            Log.d("AndroidPayMainActivity", "End consumption flow.");
            if (!StringHelper.isEmpty(pendingDeveloperPayload)) {

                PurchaseRecord record = PurchaseTable.findAndroidPayByPayIdAndProduct(AndroidPayMainActivity.this,
                        planId, pendingDeveloperPayload);

                // Only a record still in state 10 is delivered. For types other than 16 it moves
                // to 11 first, so if delivery never completes, the next normal flow finds a
                // state-11 record and redeliverOrder sends it again.
                if (record != null && 10 == record.checkState) {
                    if (16 != payType) {
                        if (!StringHelper.isEmpty(pendingDeveloperPayload)) {
                            PurchaseTable.updateCheckStateByPayId(pendingDeveloperPayload, 11, AndroidPayMainActivity.this);
                        }
                    }
                    deliverPurchase(record.payId);
                    if (isNormalBuy) {
                        // For cloud packages, the app handler receives a message with what 21000
                        // and arg1 103 instead of an activity result. Other normal buys return
                        // "is_paypal" with RESULT_OK.
                        if (21 == payType) {
                            Handler handler = ((KexinApp) AndroidPayMainActivity.this.getApplication()).getHandler();
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 21000;
                                msg.arg1 = 103;
                                handler.sendMessage(msg);
                            }
                        } else {
                            Intent intentPayPal = new Intent();
                            intentPayPal.putExtra("is_paypal", true);
                            setResult(RESULT_OK, intentPayPal);
                        }
                    } else {
                        CMTracer.info("AndroidPayMainActivity", "unNormal buy");
                    }
                } else if (record != null) {
                    CMTracer.info("AndroidPayMainActivity", "cosume success . status = " + record.checkState);
                }
            }
            finish();
        } else {
            showPurchaseError("Error while consuming: " + result, -3);
        }
    }

    /**
     * Consumes by planId rather than by the given payload, and only while pendingPurchase is set.
     * The outcome arrives through consumeResults into onConsumeResult.
     */
    private void consumePurchase(String data) {
        if (pendingPurchase != null) {
            billingLifecycle.consumePurchase(planId);
        }
    }

    /**
     * Needs product details with a non-empty product token from the billing query; without them
     * the billing error (-3) is shown. Subscriptions post to /dtpay create with code 37 and
     * return. One-time types build the order URL (payTypes 16 and 21 without codeBean) and post to
     * /billing/gpiab/createOrder with code 21.
     */
    private void requestCreateOrder() {
        ProductDetails productDetails = billingViewModel.findProductDetails(planId.toLowerCase());
        String url = "";
        if (null != productDetails && !StringHelper.isEmpty(productDetails.getProductToken())) {
            if (isSubs) {
                url = PaySubsHelper.buildPurchaseParams("" + accountId, planId, codeBean, isRenew, clientInstance, AndroidPayMainActivity.this, price, originalCallplanId, originalPaymentId, originalPlanName, subsProductId);
                // An empty subscription request is logged as an error and not sent.
                if (StringHelper.isEmpty(url)) {
                    Analytics2.sendEvent(this, "Subs", "subs_create_order_error", planId + " :: url null", 0L);
                    CMTracer.info("AndroidPayMainActivity", "createOrder() subs url null");
                    return;
                }
                DatabaseManager.saveLog("a_pay_create_order_request", planId);
                clientInstance.CommonRestCall(0L, 37, url, "/dtpay/api/v1/trade/create", 0L);
                return;
            } else if (3 == payType || 5 == payType || 2 == payType || isPackageType(payType)) {
                String productToken = productDetails.getProductToken();
                url = AndroidPayUrls.createOrderUrl("" + accountId, planId, productToken, codeBean, isRenew, clientInstance);
                DatabaseManager.saveLog("a_pay_create_order_request_onetime", planId);

            } else if (16 == payType || 21 == payType) {
                String productToken = productDetails.getProductToken();
                url = AndroidPayUrls.createOrderUrl("" + accountId, planId, productToken, null, isRenew, clientInstance);
            }

            clientInstance.CommonRestCall(0L, 21, url, "/billing/gpiab/createOrder", 0L);
        } else {
            CMTracer.info("AndroidPayMainActivity", "createOrder() billing product null :" + planId);
            Analytics2.sendEvent(this, "Subs", "subs_create_order_error", planId + " :: get inventroy", 0L);
            showPurchaseError("", -3);
            return;
        }

    }

    /**
     * Routes the queried purchase to the handler for payType; the purchase is null when Play holds
     * none for planId. payType 25 only logs here.
     */
    private void dispatchPurchase(Purchase purchase) {
        if (3 == payType || 5 == payType || 2 == payType
                || isPackageType(payType)) {
            handlePhoneNumberPurchase(purchase, planId);
        } else if (16 == payType) {
            handlePremiumFeaturePurchase(purchase, planId);
        } else if (21 == payType) {
            handleCloudPackagePurchase(purchase, planId);
        } else if (25 == payType) {
            CMTracer.info("AndroidPayMainActivity", "restore phone number");
        }
    }

    /**
     * Rebuilds the Play purchase from the stored original JSON (bizExtra1) and signature
     * (bizExtra2) and sends it to /billing/gpiab/deliver with code 26. A record missing either
     * field is skipped, and JSON that cannot be parsed is logged without sending a request.
     */
    private void redeliverOrder(PurchaseRecord record) {
        if (null == record || StringHelper.isEmpty(record.bizExtra1) || StringHelper.isEmpty(record.bizExtra2)) {
            CMTracer.info("AndroidPayMainActivity", "deliver params null from last time");
            return;
        }
        Purchase purchase = null;
        try {
            // The session fields and isLocalOnly are set before the call. isLocalOnly being true
            // also stops onDestroy from re-delivering the same record.
            AppSession.getInstance().address = record.payId;
            AppSession.getInstance().zipCode = planId;
            purchase = new Purchase(record.bizExtra1, record.bizExtra2);

            AppSession.getInstance().isLocalOnly = true;
            String url = AndroidPayUrls.deliverUrl("" + accountId, purchase, clientInstance, record.payId);
            clientInstance.CommonRestCall(new SkuMapper().getSkuCode(planId), 26, url, "/billing/gpiab/deliver", 0L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends pendingPurchase to deliver with code 23. An empty payload is replaced by the payId of
     * the state-10 record for planId, if one exists. Nothing is sent without a pending purchase.
     */
    private void deliverPurchase(String developerPayload) {
        if (pendingPurchase != null) {
            String developerPayloadString = developerPayload;
            if (StringHelper.isEmpty(developerPayload)) {
                PurchaseRecord record = PurchaseTable.findAndroidPayByProductAndState(AndroidPayMainActivity.this,
                        planId, 10);
                if (record != null) {
                    developerPayloadString = record.payId;
                }
            }

            // Marks the session so that onDestroy does not re-deliver this purchase.
            AppSession.getInstance().isLocalOnly = true;
            String url = AndroidPayUrls.deliverUrl("" + accountId, pendingPurchase, clientInstance, developerPayloadString);
            clientInstance.CommonRestCall(new SkuMapper().getSkuCode(planId), 23, url, "/billing/gpiab/deliver", 0L);
        } else {
            CMTracer.info("AndroidPayMainActivity", "deliver() verifyPurchase null");
        }
    }

    /**
     * Analytics only, run after a purchase arrives through purchaseUpdates. Phone-number types log
     * renewal or new-buy, subscription or one-time labels, ad-flow events for payTypes 34 and 35,
     * and trial-upgrade events for 37. payType 16 logs the premium success event.
     */
    private void recordPurchaseSuccess(Purchase purchase) {
        if (3 == payType || 5 == payType || 2 == payType
                || isPackageType(payType)) {
            if (null != purchase) {
                purchase.getOrderId();
            }
            reportPurchaseNumber();

            if (isSubs) {
                if (5 == payType) {
                    Analytics.trackEvent("phone_number", "Renewal_package_expire_buy", originalCallplanId + ":" + planId);
                } else {
                    Analytics.trackAdEvent("phone_number", "choose_package_moreoption_subscribe_buy", planId, "Ad_choose_package_moreoption_subs_buy");
                    if (KexinApp.getInstance().reducedFeatures) {
                        Analytics.trackEvent("phone_number", "Ad_otherpage_bug", planId);
                    }
                }
                if (PaySubsHelper.isTrialUpgradePlan(planId)) {
                    Analytics.trackEvent("phone_number", PackageConfig.getInstance().appendGroupCount("package_combin_freetrail_su_"), planId);
                } else {
                    Analytics.trackEvent("phone_number", PackageConfig.getInstance().appendGroupCount("package_combin_list_su_"), planId);
                }
            } else {
                if (5 == payType) {
                    Analytics.trackEvent("phone_number", "Renewal_package_expire_buy", originalCallplanId + ":" + planId);
                } else {
                    Analytics.trackAdEvent("phone_number", "choose_package_moreoption_one_buy", planId, "Ad_choose_package_moreoption_one_buy");
                    if (KexinApp.getInstance().reducedFeatures) {
                        Analytics.trackEvent("phone_number", "Ad_otherpage_bug", planId);
                    }
                }
                Analytics.trackEvent("phone_number", PackageConfig.getInstance().appendGroupCount("package_combin_list_su_"), planId);
            }
            // Ad-flow buys also save a setting marking a purchase for this install and send
            // conversion events. The trial event is sent only for plans accepted by the two trial
            // checks.
            if (34 == payType || 35 == payType) {
                SettingDao.saveBooleanSetting("ad_flow_user_buy_package_this_install_app", true, this);
                if (isSubs) {
                    AdAnalytics.trackSubscribe(planId, price, planId);
                    if (PaySubsHelper.isCallplan19Or20(planId) || PaySubsHelper.isTrialUpgradePlan(planId)) {
                        AdAnalytics.trackTrialSubscribe(planId, price, planId);
                    }
                } else {
                    AdAnalytics.trackPurchase(price, planId);
                }

                String adr = ConfigManager.getInstance().getAdrInfo();
                if (isMainProductForGA) {
                    if (34 == payType) {
                        Analytics.trackEvent("register", "Ad_landing_page_main_buy", planId + ":" + adr);
                    } else {
                        Analytics.trackEvent("register", "ad_random_2_main_product_buy_suc", planId);
                    }
                } else {
                    if (34 == payType) {
                        Analytics.trackEvent("register", "Ad_landing_page_secondary_buy", planId + ":" + adr);
                    } else {
                        Analytics.trackEvent("register", "ad_random_2_vice_product_buy_suc", planId);
                    }
                }

            }
            if (33 == payType) {
                Analytics.trackEvent("purchase_number", "mc_buy_pay_ok", planId);
            }
            if (37 == payType) {
                Analytics.trackEvent("purchase_number", "code_trial_upgrade_success", planId + ":" + String.valueOf(secondaryAccountId));
                if (!StringHelper.isEmpty(gaTag)) {
                    Analytics.trackEvent("purchase_number", gaTag, planId);
                }
            }
        } else if (16 == payType) {
            Analytics.trackEvent("new_premium", "premium_click_buy_success", planId);
            if (!StringHelper.isEmpty(gaTag)) {
                Analytics.trackEvent("new_premium", gaTag, planId);
            }
        }
    }

    /**
     * Logs only for ids accepted by CallingPlans.isAnyPlanOrGroup. A success also sends the
     * total-count action.
     */
    private void reportPurchaseResult(boolean isSuccess) {
        if (CallingPlans.isAnyPlanOrGroup(planId)) {
            if (isSuccess) {
                Analytics.trackEvent("purchase_number", "mc_pay_purchase_ok", planId);
                Analytics.trackAction("purchase_number", "mc_pay_total_ok");
            } else {
                Analytics.trackEvent("purchase_number", "mc_pay_purchase_fail", planId);
            }
        }
    }

    /**
     * Only subscription buys are logged, with the error code appended to the plan, for example
     * planId + " :: 7".
     */
    private void reportBuyCancel(Integer it) {
        if (isSubs) {
            if (isRenew) {
                Analytics.trackValueEvent("Subs", "subs_buy_renew_cancel", planId + " :: " + it, 0L);
            } else {
                Analytics.trackValueEvent("Subs", "subs_buy_cancel", planId + " :: " + it, 0L);
            }
        }
    }

    /**
     * Picks the product family of planId and, when needRecordLocal is set, inserts a local record
     * in state 96125487 holding the payload, receipt JSON, signature and verify URL.
     * verifyPurchase passes its isGA and isPayPal into isPayPal and needRecordLocal. So
     * verifyPurchase(p, true, true) records the purchase and may save the phone, while (p, false,
     * false) does neither. Ids outside the three families record nothing.
     */
    private void notifyPurchaseSuccess(Purchase purchase, String url, boolean isPayPal, boolean needRecordLocal, String developerPayload) {
        CMTracer.info("AndroidPayMainActivity", "purchase successful");
        String productId = planId.toLowerCase();

        // Do we have the premium upgrade?
        if (productId.equals(PREMIUM_FEATURES_EXT_ID)
                || PremiumPlanUtil.isPremiumPlan(productId) || PremiumPlanUtil.isCmOnlyPlan(productId) || PremiumPlanUtil.isCmAndCmnPlan(productId)) {
            Log.d("AndroidPayMainActivity", "Purchase is premium upgrade. Congratulating user.");
            onProvisioned();
            if (needRecordLocal) {
                PurchaseTable.insertAndroidPayPurchase(developerPayload, purchase.getOriginalJson(), purchase.getSignature(), 96125487, planId, receiverUserId, url, this);
            }
        } else if (FENMENIX_01_ID.equals(productId) || FENMENIX_06_ID.equals(productId) || NEW_FENMENIX_06_ID.equals(productId) || FENMENIX_11_ID.equals(productId) || NEW_FENMENIX_04_ID.equals(productId) || NEW_FENMENIX_03_ID.equals(productId) || NEW_FENMENIX_02_ID.equals(productId)
                || NEW_FENMENIX_01_ID.equals(productId) || NEW_FENMENIX_01_UPGRADE_ID.equals(productId) || NEW_FENMENIX_06_UPGRADE_ID.equals(productId) || NEW_FENMENIX_01_UPGRADE_00_ID.equals(productId)
                || FENMENIX_06_00_ID.equals(productId) || NEW_FENMENIX_06_UPGRADE_00_ID.equals(productId) || FENMENIX_11_00_ID.equals(productId)
                // support group
                || productId.startsWith("ar_group_cm_and_iap_new_fenmenix_01_upgrade") || productId.startsWith("ar_group_cm_and_iap_fenmenix_06") || productId.startsWith("ar_group_cm_and_iap_new_fenmenix_06_upgrade") || productId.startsWith("ar_group_cm_and_iap_fenmenix_11") || productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01") || productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00")
                // cmn
                || productId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade") || productId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_06") || productId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade") || productId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_11") || productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01") || "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00".equals(productId)
                || CallingPlans.isKnownPlanCode(productId)
                || PaySubsHelper.isCallplan19Or20(productId)
                || PaySubsHelper.isOneTimeCallplan(productId)
                || PaySubsHelper.isCallplanRange12To21(productId)
                || PaySubsHelper.isCallplan06UpgradeProduct(productId)
                || PaySubsHelper.isTrialUpgradePlan(productId)
                || CallingPlans.isBasePlan(productId.toUpperCase())) {
            // Upgrade a fenmenix by buying or renew
            if (StringHelper.isEmpty(receiverUserId) && isPayPal) {
                // The phone is saved only for a purchase with no receiverUserId and only when a
                // codeBean came with the intent.
                if (codeBean != null) {
                    PhoneUtils.savePhoneAfterPurchase(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                            codeBean, 0L, planId, developerPayload, 5,
                            null, 0, 5, isRenew);
                }
            }

            if (needRecordLocal) {
                PurchaseTable.insertAndroidPayPurchase(developerPayload, purchase.getOriginalJson(), purchase.getSignature(), 96125487, planId, receiverUserId, url, this);
            }

        } else if (BASIC_VAULT_ID.equals(productId) || PREMIUM_VAULT_ID.equals(productId) || SUPER_VAULT_ID.equals(productId)) {
            // Upgrade a Vault
            if (needRecordLocal) {
                PurchaseTable.insertAndroidPayPurchase(developerPayload, purchase.getOriginalJson(), purchase.getSignature(), 96125487, planId, receiverUserId, url, this);
            }
        }
    }


    /**
     * Package types are 29 through 35 and 37. For example, 36 returns false and so takes none of
     * the package branches.
     */
    private boolean isPackageType(int type) {
        return (29 == type
                || 30 == type
                || 31 == type
                || 32 == type
                || 33 == type
                || 34 == type
                || 35 == type
                || 37 == type
        );
    }

    private void startRestoreActivity() {
        Intent intent = new Intent(this, PrivateRestoreActivity.class);
        startActivity(intent);
    }

    // analytics label passed in with the "tagGA" extra
    private String gaTag;

    private Purchase pendingPurchase;

    /**
     * Starts the Play purchase once the order exists. payType 37 upgrades the current subscription
     * instead, and payType 25 or unlisted types start nothing.
     */
    private void onPhoneNumberInput(String phoneNumber) {
        pendingPhoneNumber = phoneNumber;
        // start buy
        if (16 == payType || 21 == payType) {
            startPhoneNumberBuy(phoneNumber);
        } else if (3 == payType || 5 == payType || 2 == payType
                || isPackageType(payType)) {
            if (37 == payType) {
                startUpgradePlan(phoneNumber);
            } else {
                startPhoneNumberBuy(phoneNumber);
            }
        }
    }

    /**
     * Stores the payload for onConsumeResult, falling back to the state-10 record's payId when the
     * given one is empty, and then consumes. Consumption starts only for payTypes 16, 21, 2, 3, 5,
     * 34 and 35.
     */
    private void prepareDelivery(String developerPayload) {
        if (StringHelper.isEmpty(developerPayload)) {
            PurchaseRecord record = PurchaseTable.findAndroidPayByProductAndState(AndroidPayMainActivity.this,
                    planId, 10);
            if (record != null) {
                pendingDeveloperPayload = record.payId;
            }
        } else {
            pendingDeveloperPayload = developerPayload;
        }
        if (16 == payType) {
            consumePurchase(developerPayload);
        } else if (3 == payType || 5 == payType || 2 == payType
                || 34 == payType || 35 == payType) {
            consumePurchase(developerPayload);
        } else if (21 == payType) {
            consumePurchase(developerPayload);
        }
    }


    /**
     * A held premium purchase that has no order record here goes to the server's delivery, as a
     * verified one does (verifyPurchase names it in the session, the delivery grants it).
     */
    public void onProvisioned() {
        if (16 == payType && pendingPurchase != null
                && PurchaseTable.findAndroidPayByProduct(AndroidPayMainActivity.this, planId) == null) {
            AppSession.getInstance().firstName = pendingPurchase.getDeveloperPayload();
            // Same case rule as verifyPurchase: the lowercase id for subscriptions and the
            // uppercase id otherwise.
            AppSession.getInstance().lastName = isSubs ? planId.toLowerCase() : planId.toUpperCase();
            deliverPurchase(pendingPurchase.getDeveloperPayload());
        }
    }


    /**
     * Inserts the record in state 14, which verifyPurchase looks up for payType 37. The upgrade
     * flow is launched only when isSubs holds.
     */
    private void startUpgradePlan(String phoneNumber) {
        CMTracer.info("AndroidPayMainActivity", "start upgrade current plan in google pay");
        PurchaseTable.insertAndroidPayPurchase(phoneNumber, "", "", 14, planId, receiverUserId, "", this);
        if (isSubs) {
            Analytics2.sendEvent(this, "Subs", "subs_launch_google_buy", planId, 0L);
            billingViewModel.upgradeSubscription(oldPackage, newPackage);
        }
    }


    /**
     * Needs a local record: payType 37 takes the latest record in state 14, and other types take
     * any record for planId; without one, error 6 is shown. The method stores the payload and plan
     * id in the session and sets isFrozen. It keeps the purchase pending and lets
     * notifyPurchaseSuccess record it before contacting the server.
     */
    private void verifyPurchase(Purchase purchase, boolean isGA, boolean isPayPal) {
        // Lowercasing then uppercasing yields the uppercase planId; for example,
        // "cm_and_iap_basic_vault" becomes "CM_AND_IAP_BASIC_VAULT".
        String planIdUpper = planId.toLowerCase().toUpperCase();
        PurchaseRecord record;
        if (37 == payType) {
            record = PurchaseTable.findLatestAndroidPayByProductAndState(AndroidPayMainActivity.this,
                    planId, 14);
        } else {
            record = PurchaseTable.findAndroidPayByProduct(AndroidPayMainActivity.this, planId);
        }
        if (record == null) {
            showPurchaseError("", 6);
            CMTracer.info("AndroidPayMainActivity", "start verify null");
            return;
        }

        AppSession.getInstance().firstName = record.payId;
        if (isSubs) {
            AppSession.getInstance().lastName = planIdUpper.toLowerCase();
        } else {
            AppSession.getInstance().lastName = planIdUpper;
        }
        AppSession.getInstance().isFrozen = true;
        pendingPurchase = purchase;
        // notifyPurchaseSuccess stores this URL in the local record. For one-time products it is
        // also the verify request sent below.
        String url = AndroidPayUrls.verifyPurchaseUrl("" + accountId, purchase, clientInstance, record.payId);
        notifyPurchaseSuccess(purchase, url, isGA, isPayPal, record.payId);

        // Subscriptions are verified through /dtpay with code 38, and the activity finishes right
        // after without waiting for a reply. One-time products go to
        // /billing/gpiab/verifyPurchaseData, keyed by the SKU code of the uppercase id.
        if (isSubs) {
            url = PaySubsHelper.buildVerifyPurchaseParams(purchase.getOriginalJson(), clientInstance, record.payId);
            if (!StringHelper.isEmpty(url)) {
                Analytics2.sendEvent(this, "Subs", "subs_verify", planId, 0L);
                DatabaseManager.saveLog("a_pay_verify_request", planId);
                clientInstance.CommonRestCall(0L, 38, url, "/dtpay/api/v1/trade/verify", 0L);
            } else {
                Analytics2.sendEvent(this, "Subs", "subs_verify_error", planId + " :: url null", 0L);
                CMTracer.info("AndroidPayMainActivity", "verifyPurchaseData() subs url null");
            }
            finishVerifySubs();
        } else {
            clientInstance.CommonRestCall(new SkuMapper().getSkuCode(planIdUpper), 22, url, "/billing/gpiab/verifyPurchaseData", 0L);
        }
    }

    /**
     * Returns "is_paypal" with RESULT_OK for a fresh buy, sets no result otherwise, and then
     * finishes.
     */
    private void finishVerifySubs() {
        if (isNormalBuy) {
            Intent intentPayPal = new Intent();
            intentPayPal.putExtra("is_paypal", true);
            setResult(RESULT_OK, intentPayPal);
        } else {
            CMTracer.info("AndroidPayMainActivity", "verifySubsFinish unNormalBuy");
        }
        finish();
    }

    /**
     * Order matters here. initFields must run before setupBillingQuery, which reads planId,
     * payType and isSubs. The billing lifecycle is configured and reset to the normal purchase
     * state before it is attached to this lifecycle and resumed. The observers then drive the
     * flow: query results lead to dispatch or restore, purchase updates to verification, flow
     * events to the Play sheet, errors to the dialog, and consume results to delivery.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(Layouts.androidPayMain);
        isActivityAlive = true;

        //Waiting for google play billing
        showDialog();

        // get bundle
        initFields();

        registerConnectivityReceiver();

        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        setupBillingQuery();
        billingLifecycle.setPurchaseState(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_NORMAL);

        this.getLifecycle().addObserver(billingLifecycle);
        billingLifecycle.onResume();
        // A completed Play purchase for planId is verified with local recording, counted for
        // analytics and reported as a successful calling-plan purchase. A list without it is only
        // logged.
        billingLifecycle.purchaseUpdates.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchaseList) {
                handleVerifyPurchases(purchaseList);
            }

            private void handleVerifyPurchases(List<Purchase> purchaseList) {
                if (null != purchaseList) {
                    Purchase purchase = PurchaseFinder.findPurchase(purchaseList, planId.toLowerCase());
                    if (purchase != null) {
                        verifyPurchase(purchase, true, true);
                        recordPurchaseSuccess(purchase);

                        reportPurchaseResult(true);

                    } else {
                        CMTracer.info("AndroidPayMainActivity", "verify to server ,purchase null");
                    }
                } else {
                    CMTracer.info("AndroidPayMainActivity", "verify to server ,purchaseList null");
                }
            }
        });

        // payType 25 restores all returned purchases. Any other type looks up planId and
        // dispatches it, where a null purchase means nothing is owned.
        billingLifecycle.purchaseQueryResults.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchaseList) {
                handleQueryPurchases(purchaseList);
            }

            private void handleQueryPurchases(List<Purchase> purchaseList) {
                Log.i("AndroidPayMainActivity", "after query ,purchaseList");
                if (25 == payType) {
                    restorePurchases(purchaseList);
                    return;
                } else {
                    Purchase purchase = PurchaseFinder.findPurchase(purchaseList, planId.toLowerCase());
                    dispatchPurchase(purchase);
                }
            }
        });

        billingViewModel.purchaseFlowEvent.observe(this, new Observer<BillingFlowParams>() {
            @Override
            public void onChanged(BillingFlowParams params) {
                handleGooglePlayFlow(params);
            }

            private void handleGooglePlayFlow(BillingFlowParams params) {
                if (params != null) {
                    if (!hasShownGooglePlayBuy) {
                        hasShownGooglePlayBuy = true;
                        billingLifecycle.launchBillingFlow(AndroidPayMainActivity.this, params);
                        return;
                    }
                }
                CMTracer.info("AndroidPayMainActivity", "already showed google play buy " + hasShownGooglePlayBuy);
            }
        });

        billingLifecycle.billingErrors.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                handleBillingError(integer);
            }

            // Non-subscription failures are first reported to the server, and cancel codes 6 and 7
            // are logged. The billing code itself becomes the dialog's err, so 7 shows the
            // already-owned dialog and 1 the cancelled text.
            private void handleBillingError(Integer integer) {
                if (!isSubs) {
                    reportPurchaseFailed(integer);
                }
                handleBuyCancel(integer);

                showPurchaseError("", integer);
            }
        });

        billingLifecycle.consumeResults.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                handleConsumeResult(integer);
            }

            private void handleConsumeResult(Integer integer) {
                onConsumeResult(integer);
            }
        });

    }

    /**
     * Registers the single lowercased planId for the query. It is marked as a subscription when
     * isSubs holds or when it passes the group-prefix check, and no query runs on resume. Without
     * a planId, only payType 25 is configured, as a subscription query that runs on resume.
     */
    private void setupBillingQuery() {
        if (!StringHelper.isEmpty(planId)) {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(planId.toLowerCase());
            billingLifecycle.setProductIds(ids);
            if (isSubs || PaySubsHelper.isArGroupPrefix(planId.toLowerCase())) {
                billingLifecycle.setSubscription(true);
            } else {
                billingLifecycle.setSubscription(false);
            }
            billingLifecycle.setQueryOnResume(false);

        } else {
            if (25 == payType) {
                billingLifecycle.setSubscription(true);
                billingLifecycle.setQueryOnResume(true);
            }
        }
    }

    /**
     * Reports a failed buy to /billing/gpiab/purchaseFailed with code 24. This happens only when
     * Play lists a purchase for planId, an order payload exists and the product is not a group
     * product.
     */
    private void reportPurchaseFailed(Integer it) {
        if (!StringHelper.isEmpty(planId)) {
            if (null != billingLifecycle && null != billingLifecycle.purchasesLiveData) {
                // Reads the lifecycle's current purchase list without observing it. A null list is
                // passed straight to PurchaseFinder.
                List<Purchase> purchaseList = (List<Purchase>) billingLifecycle.purchasesLiveData.getValue();
                Purchase purchase = PurchaseFinder.findPurchase(purchaseList, planId.toLowerCase());
                if (purchase != null && !StringHelper.isEmpty(pendingPhoneNumber)
                        && !PaySubsHelper.isArGroupPrefix(planId.toLowerCase())) {
                    String url = AndroidPayUrls.purchaseFailedUrl("" + accountId, pendingPhoneNumber, String.valueOf(it), clientInstance);
                    clientInstance.CommonRestCall(0L, 24, url, "/billing/gpiab/purchaseFailed", 0L);
                }
            }
        }
    }

    /**
     * true shows the progress dialog and false dismisses it; onConsumeResult passes false.
     */
    public void finishOrRetry(boolean isSub) {
        if (isSub) {
            showDialog();
        } else {
            dismissDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("AndroidPayMainActivity", "Destroying helper.");
        // Releases the receiver registered in onCreate.
        unregisterReceiver(orderResultReceiver);

        // 创建订单后，补发 deliver
        if (isNormalBuy && pendingPurchase != null && !AppSession.getInstance().isLocalOnly) {
            // Runs only for a fresh buy with a pending purchase, and only when no delivery call
            // has set isLocalOnly in the session. A record for the payload still in state 10 or 11
            // is then re-delivered from its stored receipt.
            PurchaseRecord record = PurchaseTable.findAndroidPayByPayIdAndProduct(AndroidPayMainActivity.this,
                    planId, pendingDeveloperPayload);

            if (record != null) {
                if (10 == record.checkState
                        || 11 == record.checkState) {
                    CMTracer.info("AndroidPayMainActivity", "deliver in onDestory");
                    redeliverOrder(record);
                }
            }
        }

        // Cleared last, after any re-delivery has been sent.
        isActivityAlive = false;
    }
}
