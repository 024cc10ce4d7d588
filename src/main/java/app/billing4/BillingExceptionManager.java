/*
 * Works through one stored PurchaseRecord against the Play billing client, moving it through
 * verify, consume and deliver steps, with all state held on a shared singleton. start stores the
 * record, its sku and the mode and gets the client instance; startBilling then claims the app's
 * BillingClientLifecycle only if it is idle, marks it EXCEP and sets the product id and
 * subscription type. handlePurchases takes the store's purchase list and picks a step from the
 * record's checkState and the mode. verifyPurchase reports the purchase and sends a REST call,
 * onVerifyResult moves on to consume or deliver, and onConsumeResult marks the record 11 and
 * delivers. reset destroys the client only while it is still EXCEP and clears the pending fields.
 */
package app.billing4;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import app.billing3.SkuMapper;
import billingutil.PurchaseFinder;
import app.fenmenix.text.CallingPlans;
import app.core2.AppSession;
import app.db2.PurchaseTable;
import app.product.PaySubsHelper;
import app.product.PremiumPlanUtil;
import app.purchase.PurchaseRecord;
import app.util.CMTracer;
import app.util.StringHelper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

public class BillingExceptionManager{
    private static final String TAG = "BillingExceptionManager";


    // The helper object
    public  BillingClientLifecycle billingClient;

    /**
     * Product id copied from the pending record in start. It is lower-cased for store lookups and
     * prefix checks, but compared as stored in onVerifyResult and in deliverPurchase's SkuMapper
     * lookup.
     */
    public String sku = null;

    public PurchaseRecord pendingRecord = null;

    /**
     * With mode 1, handlePurchases only resets. Only mode 2 lets checkStates 10 and 11 go on to
     * consume or deliver.
     */
    public int mode;

    /**
     * Set when startBilling claims the idle client and cleared by reset.
     */
    public boolean inProgress = false;

    public Context context;

    //user id
    public long userId = 0l;


    /**
     * Set by initClientInstance inside start. verifyPurchase and deliverPurchase call it directly,
     * so start must run before either.
     */
    public IClientInstance clientInstance = null;

    /**
     * Holds the purchase being verified, from verifyPurchase until reset.
     */
    public Purchase pendingPurchase;

    public static BillingExceptionManager instance = null;

    /**
     * Creates the single instance on first use. Every field lives on that instance, so only one
     * pending record is held at a time.
     */
    public static BillingExceptionManager getInstance(){
        if (instance==null){
            instance = new BillingExceptionManager();
        }

        return instance;
    }

    public void onResume(){

    }

    /**
     * handlePurchases
     *
     * @param purchases
     */
    public void  handlePurchases(List<Purchase> purchases){
        // Acts only when a record is pending and mode is not 1; any other case drops to the reset
        // at the end.
        if(pendingRecord != null && 1 != this.mode){
            // Matches the record's sku, lower-cased, against the store's purchases.
            Purchase purchase = PurchaseFinder.findPurchase(purchases, sku.toLowerCase());
            if(purchase == null){//not in google.
                if(pendingRecord == null){ //no need delete
                    reset();
                    return;
                }
                // The purchase is not in the store. States 10 and 11 can still continue in mode 2,
                // because consume works by sku and deliver rebuilds the purchase from the stored
                // record. Any other state deletes the record, passing 13, and resets.
                switch (pendingRecord.checkState){
                    case 10:
                        if(2 == this.mode){//consume
                            consumePurchase("");
                            return;
                        }
                        // When mode is not 2, this case returns below without reset, so
                        // pendingRecord is kept.
                        break;
                    case 11:
                        if(2 == this.mode){//deliver
                            deliverPurchase();
                            return;
                        }
                        break;
                    default:
                        PurchaseTable.deleteAndroidPayRecord(context, sku, pendingRecord.payId, 13);
                        CMTracer.info(TAG, "delete not purchase record in google. id: " + sku + " payload:" + pendingRecord.payId);
                        reset();
                        return;
                }
            }else{
                if(pendingRecord != null){
                    // The purchase is in the store. States 13 and 14 get a first verify that
                    // stores the result. 96125487 is the state reportPurchase writes, so that case
                    // re-verifies with needCheck false and does not insert the record again.
                    switch (pendingRecord.checkState){
                        case 10:
                            if(2 == this.mode){
                                consumePurchase("");
                                return;
                            }
                            break;
                        case 11:
                            if(2 == this.mode){
                                deliverPurchase();
                                return;
                            }
                            break;
                        case 13:
                        case 14:
                            // isFrozen is set by verifyPurchase. While it stays set, this pass
                            // resets instead of starting a second verification.
                            if(AppSession.getInstance().isFrozen){
                                CMTracer.info(TAG, "isVerify ing");
                                reset();
                                return;
                            }
                            verifyPurchase(purchase, true, true);
                            return;
                        case 96125487:
                            if(AppSession.getInstance().isFrozen){
                                CMTracer.info(TAG, "isVerify ing");
                                reset();
                                return;
                            }
                            verifyPurchase(purchase, false, false);
                            return;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        reset();
    }

    /**
     * Consumes by the stored sku, not by the googleId argument; onConsumeResult handles the
     * outcome. Without a billing client it only resets.
     */
    public final void consumePurchase(String googleId) {
        if (null != billingClient) {
            billingClient.consumePurchase(sku);
            return;
        }
        reset();
    }

    // Called when consumption is complete
    public void onConsumeResult(int result) {
        // Only an OK response moves the record on; any other code just resets.
        if (result == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Consumption successful. Provisioning.");
            Log.d(TAG, "End consumption flow.");
            if (pendingRecord != null) {
                // State 10 is set by onVerifyResult before consuming. Writing 11 to the table
                // before delivering means a later mode-2 pass delivers instead of consuming again.
                if (10 == pendingRecord.checkState) {
                    if (!StringHelper.isEmpty(pendingRecord.payId)) {
                        PurchaseTable.updateCheckStateByPayId(pendingRecord.payId, 11, context);
                    }
                    deliverPurchase();
                } else {
                    CMTracer.info(TAG, "cosume success . status = " + pendingRecord.checkState);
                }
            }
        }
        // Runs after deliverPurchase, which also resets, so every result leaves the pending fields
        // cleared.
        reset();
    }


    /**
     * Starts the billing client for the pending record.
     * @return true if the billing client was idle and has been started
     */
    public final boolean startBilling(){
        AppSession session = AppSession.getInstance();
        context    = session.getContext();
        String pkgName = context.getPackageName();
        userId = session.getMyProfile().userId;

        Log.d(TAG, "Creating IAB helper.");
        billingClient = KexinApp.getInstance().getBillingLifecycle();
        BillingClientLifecycle.PurchaseState state = billingClient.getPurchaseState();
        // Only an idle client is taken. Marking it EXCEP is what lets reset destroy it later. If
        // the client is busy, this returns false and leaves pendingRecord as set by start.
        if(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_IDLE == state){
            inProgress  = true;
            billingClient.setPurchaseState(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_EXCEP);
            // Sets the product id and subscription flag before onResume, so they are in place when
            // the client resumes.
            queryProductDetails();
            billingClient.onResume();
            return true;
        }else{
            CMTracer.info(TAG, "purchase not idle");
        }

        return false;
    }
    public void initClientInstance() {
        // create instance
        clientInstance = Jucore.getInstance().getClientInstance();
    }

    /**
     * validate the purchase with the parameters
     *
     * @param purchase
     * @param isFirstVerify
     * @param needCheck : store the purchase record after reporting it.
     */
    public final void verifyPurchase(final Purchase purchase, boolean isFirstVerify, boolean needCheck) {
        // upperSkuId is the lower-case sku, used for prefix checks; googleId is its upper-case
        // form.
        String upperSkuId = sku.toLowerCase();
        String googleId = upperSkuId.toUpperCase();
        if(pendingRecord != null){
            AppSession.getInstance().dAddress = pendingRecord.payId;
            // Ids with the ar group prefix put a lower-case zipCode on the session; all others use
            // the upper-case id.
            if (PaySubsHelper.isArGroupPrefix(upperSkuId)) {
                AppSession.getInstance().zipCode = googleId.toLowerCase();
            } else {
                AppSession.getInstance().zipCode = googleId;
            }
            // Set before any REST call, so a handlePurchases pass that arrives meanwhile resets
            // instead of verifying again.
            AppSession.getInstance().isFrozen = true;
            pendingPurchase = purchase;
            String url = AndroidPayUrls.verifyPurchaseUrl(userId+"", purchase,
                    clientInstance, pendingRecord.payId);
            // Runs before the REST call, so when needCheck is true the record is stored with state
            // 96125487 whatever the call returns.
            reportPurchase(purchase, url, isFirstVerify, needCheck, pendingRecord.payId);
            // Ar group ids send params built from the original JSON to the dtpay path with code 40
            // and reset at once. Other ids send the url with code 25 and the SkuMapper code of the
            // upper-case id, and keep the pending record for onVerifyResult.
            if (PaySubsHelper.isArGroupPrefix(upperSkuId)) {
                String params = PaySubsHelper.buildVerifyPurchaseParams(purchase.getOriginalJson(), clientInstance, pendingRecord.payId);
                // If the params are empty, no call is made, but reset still runs.
                if (!StringHelper.isEmpty(params)) {
                    clientInstance.CommonRestCall(0, 40, params, "/dtpay/api/v1/trade/verify", 0);
                }
                reset();
            } else {
                long productId = new SkuMapper().getSkuCode(googleId);
                clientInstance.CommonRestCall(productId, 25, url, "/billing/gpiab/verifyPurchaseData", 0);
            }
        }else{
            reset();

        }

    }

    /**
     * deliver the purchase with the parameters
     */
    public final void deliverPurchase() {
        // isLocalOnly is set true below before the REST call. While it stays set, a second deliver
        // only logs and resets.
        if(!AppSession.getInstance().isLocalOnly && pendingRecord != null){
            // An empty bizExtra1 reloads the record from the table by sku and payId. Purchase
            // takes the stored purchase JSON and the signature from bizExtra1 and bizExtra2.
            if(StringHelper.isEmpty(pendingRecord.bizExtra1)){
                pendingRecord = PurchaseTable.findAndroidPayByPayIdAndProduct(context, sku, pendingRecord.payId);
            }
            CMTracer.info(TAG," pd :" + pendingRecord.bizExtra1);
            Purchase google = null;
            // If the JSON cannot be parsed, google stays null; nothing is sent, but reset still
            // runs.
            try {
                google = new Purchase(pendingRecord.bizExtra1, pendingRecord.bizExtra2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(google != null){
                AppSession.getInstance().dAddress = pendingRecord.payId;
                AppSession.getInstance().zipCode = pendingRecord.productId;
                AppSession.getInstance().isLocalOnly = true;
                String url = AndroidPayUrls.deliverUrl(AppSession.getInstance().getMyProfile().userId + "", google, clientInstance, pendingRecord.payId);
                SkuMapper skuMapper = new SkuMapper();
                // Uses sku as stored, unlike verifyPurchase, which maps the upper-case form.
                long productId = skuMapper.getSkuCode(sku);
                clientInstance.CommonRestCall(productId, 26, url, "/billing/gpiab/deliver", 0);
            }
        }else{
            CMTracer.info(TAG, "isDelivering = "+ AppSession.getInstance().isLocalOnly);
        }
        // Resets right after sending; the deliver call's result is not awaited here.
        reset();
    }

    /**
     * reportPurchase iapPaySuccess
     * @param purchase
     * @param url
     * @param isFirstVerify
     */
    public final void reportPurchase(Purchase purchase, String url, boolean isFirstVerify, boolean needCheck, String payId) {
        CMTracer.info(TAG, "purchase successful");
        // Lower-case sku, despite the variable name.
        String upperSkuId = sku.toLowerCase();
        // Each of the three id groups inserts the same record with state 96125487 when needCheck
        // is true; an id in no group stores nothing. Reads pendingRecord.payAccount, so
        // pendingRecord must be non-null, as verifyPurchase ensures.
        if (upperSkuId.equals(AndroidPayMainActivity.PREMIUM_FEATURES_EXT_ID) ||
                PremiumPlanUtil.isCmOnlyPlan(upperSkuId) ||
                PremiumPlanUtil.isCmAndCmnPlan(upperSkuId)) {//upgrade purchase

            Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
            if (needCheck) {
                PurchaseTable.insertAndroidPayPurchase(payId, purchase.getOriginalJson(), purchase.getSignature(), 96125487, sku, pendingRecord.payAccount, url, context);
            }
        } else if (AndroidPayMainActivity.FENMENIX_01_ID.equals(upperSkuId) || AndroidPayMainActivity.FENMENIX_06_ID.equals(upperSkuId) ||
                AndroidPayMainActivity.NEW_FENMENIX_06_ID.equals(upperSkuId) || AndroidPayMainActivity.FENMENIX_11_ID.equals(upperSkuId) ||
                AndroidPayMainActivity.NEW_FENMENIX_04_ID.equals(upperSkuId) || AndroidPayMainActivity.NEW_FENMENIX_03_ID.equals(upperSkuId) ||
                AndroidPayMainActivity.NEW_FENMENIX_02_ID.equals(upperSkuId) || AndroidPayMainActivity.NEW_FENMENIX_01_ID.equals(upperSkuId) ||
                AndroidPayMainActivity.NEW_FENMENIX_01_UPGRADE_ID.equals(upperSkuId) || AndroidPayMainActivity.NEW_FENMENIX_06_UPGRADE_ID.equals(upperSkuId)
                || AndroidPayMainActivity.NEW_FENMENIX_01_UPGRADE_00_ID.equals(upperSkuId) || AndroidPayMainActivity.FENMENIX_06_00_ID.equals(upperSkuId)
                || AndroidPayMainActivity.NEW_FENMENIX_06_UPGRADE_00_ID.equals(upperSkuId) || AndroidPayMainActivity.FENMENIX_11_00_ID.equals(upperSkuId)
                || upperSkuId.startsWith("ar_group_cm_and_iap_new_fenmenix_01_upgrade") || upperSkuId.startsWith("ar_group_cm_and_iap_fenmenix_06") || upperSkuId.startsWith(
                "ar_group_cm_and_iap_new_fenmenix_06_upgrade") || upperSkuId.startsWith("ar_group_cm_and_iap_fenmenix_11") || upperSkuId.equals(
                "ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01") || upperSkuId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00")
                || upperSkuId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade") || upperSkuId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_06") || upperSkuId.startsWith(
                "ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade") || upperSkuId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_11") || upperSkuId.equals(
                "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01") || "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00".equals(
                upperSkuId) || CallingPlans.isKnownPlanCode(upperSkuId)
                || PaySubsHelper.isTrial3DayPlan(upperSkuId) || upperSkuId.startsWith("ar_group_cm_and_iap_new_fenmenix_02") || upperSkuId.startsWith(
                "ar_group_cm_and_iap_fenmenix_12")
                || PaySubsHelper.isCallplanRange12To21(upperSkuId) || PaySubsHelper.isTrial15Or16(upperSkuId)
                || PaySubsHelper.isOneTimeCallplan(upperSkuId)) {//fenmenix purchase
            if (needCheck) {
                PurchaseTable.insertAndroidPayPurchase(payId, purchase.getOriginalJson(), purchase.getSignature(), 96125487, sku, pendingRecord.payAccount, url, context);
            }
        } else if (AndroidPayMainActivity.BASIC_VAULT_ID.equals(upperSkuId) || AndroidPayMainActivity.PREMIUM_VAULT_ID.equals(upperSkuId)
                || AndroidPayMainActivity.SUPER_VAULT_ID.equals(upperSkuId)) {
            if (needCheck) {
                PurchaseTable.insertAndroidPayPurchase(payId, purchase.getOriginalJson(), purchase.getSignature(), 96125487, sku, pendingRecord.payAccount, url, context);
            }
        }
    }

    // Releases the billing client if this manager put it in the exception state and clears the pending purchase.
    public void reset() {
        // Destroys the client only in the EXCEP state that startBilling sets; a client in any
        // other state is left alone.
        if(billingClient != null){
            if(billingClient.getPurchaseState() == BillingClientLifecycle.PurchaseState.PURCHASE_STATE_EXCEP){
                billingClient.destroy();
            }
        }
        pendingRecord = null;
        pendingPurchase = null;
        inProgress = false;
    }

    public   boolean start(PurchaseRecord record, int mode){
        // The record must be non-null, since its productId is read at once.
        pendingRecord = record;
        this.sku = pendingRecord.productId;
        this.mode = mode;
        initClientInstance();
        return startBilling();
    }

    /**
     * google price details
     */
    public final void queryProductDetails(){
        // An empty sku leaves the client's product ids and subscription flag unchanged.
        if(!StringHelper.isEmpty(sku)){
            List<String> skuList = new ArrayList<String> ();
            skuList.add(sku.toLowerCase());
            billingClient.setProductIds(skuList);
            // Ar group ids are queried as subscriptions, all others as one-time products.
            if (PaySubsHelper.isArGroupPrefix(sku.toLowerCase())) {
                billingClient.setSubscription(true);
            } else {
                billingClient.setSubscription(false);
            }
        }
    }

    /**
     * on validate result callback
     * @param isValidateSuc
     * @param googleId
     */
    public void onVerifyResult(boolean isValidateSuc, String googleId){
        // A failed check or an empty sku resets. An exact, case-sensitive match on the premium
        // extension id delivers without consuming.
        if(isValidateSuc && !StringHelper.isEmpty(sku)){
            if (sku.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
                deliverPurchase();
            } else {
                if (pendingRecord != null) {
                    // Sets state 10 in memory so onConsumeResult writes 11 and delivers. Example:
                    // a successful verify gives 10, then consume, then 11, then deliver.
                    pendingRecord.checkState = 10;
                }
                consumePurchase(googleId);
            }
        }else{
            reset();
        }
    }

}
