/*
 * Picks up billing work left from earlier runs and wires billing queries to an activity.
 * checkToFinishPurchase reads the pending PurchaseTable record and reports its result through the
 * Jucore client instance, choosing the notify call by payment method and a fixed list of nine
 * product ids. checkUnfinishedAndroidPay reads the latest record and, by its product-id prefix and
 * checkState, hands it to the BillingExceptionManager singleton or sends a verify REST call. Both
 * methods read and write flags on the AppSession singleton, such as paypalInProgress, isFrozen and
 * isLocalOnly. The two observe methods configure a BillingClientLifecycle, attach it and the given
 * observer to the activity, then call its onResume directly.
 */
package app.billing3;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Observer;

import app.billing.BillingViewModel;
import app.billing4.BillingExceptionManager;
import app.core2.AppSession;
import app.db2.PurchaseTable;
import app.product.PaySubsHelper;
import app.purchase.PurchaseRecord;
import app.util.Logger;
import app.util.StringHelper;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.PrivateOrderInfoActivity;

public abstract class PurchaseHelper {

    public static void checkToFinishPurchase(Context context) {
        PurchaseRecord pendingPurchase = PurchaseTable.findPendingPurchase(context);
        // A missing record or one with an empty payId ends the check with no notify call.
        if (pendingPurchase == null || StringHelper.isEmpty(pendingPurchase.payId)) {
            return;
        }
        // An empty paymentMethod is set to "paypal" on the record object only; this method does
        // not write it back. Methods other than "alipay" and "paypal" fall through with no call.
        if (StringHelper.isEmpty(pendingPurchase.paymentMethod)) {
            pendingPurchase.paymentMethod = "paypal";
        }
        // The "alipay" branch needs both productId and tradeNo; if either is empty it returns
        // without notifying.
        if (pendingPurchase.paymentMethod.equals("alipay")) {
            if (!StringHelper.isEmpty(pendingPurchase.productId) && !StringHelper.isEmpty(pendingPurchase.tradeNo)) {
                Logger.info("PurchaseHelper", "checkToFinishPurchase: NotifyAlixpayPurchaseResult. productId:" + pendingPurchase.productId + " tradeNo:" + pendingPurchase.tradeNo);
                // Both notify calls pass the SkuMapper code, payId, 9000L and tradeNo; only the
                // second argument differs. It is 0 for the nine listed ids, so
                // "CM_AND_IAP_BASIC_VAULT" gives 0, and 1 for any other id.
                if (pendingPurchase.productId.equals("CM_AND_IAP_PREMIUM_FEATURES") || pendingPurchase.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") || pendingPurchase.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") || pendingPurchase.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1") || pendingPurchase.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") || pendingPurchase.productId.equals("CM_AND_IAP_BASIC_VAULT") || pendingPurchase.productId.equals("CM_AND_IAP_STANDARD_VAULT") || pendingPurchase.productId.equals("CM_AND_IAP_PREMIUM_VAULT") || pendingPurchase.productId.equals("CM_AND_IAP_SUPER_VAULT")) {
                    Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(new SkuMapper().getSkuCode(pendingPurchase.productId), 0, pendingPurchase.payId, 9000L, pendingPurchase.tradeNo);
                    return;
                }
                Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(new SkuMapper().getSkuCode(pendingPurchase.productId), 1, pendingPurchase.payId, 9000L, pendingPurchase.tradeNo);
                return;
            }
            return;
        }
        // Skipped while AppSession.paypalInProgress is set. The record's orderId and productId are
        // copied onto the shared session before the notify call runs.
        if (pendingPurchase.paymentMethod.equals("paypal") && !AppSession.getInstance().paypalInProgress) {
            AppSession.getInstance().paypalOrderId = pendingPurchase.orderId;
            AppSession.getInstance().paypalProductId = pendingPurchase.productId;
            Logger.info("PurchaseHelper", "checkToFinishPurchase: NotifyPaypPurchaseResult. productId:" + pendingPurchase.productId);
            // Uses the same nine-id list as the alipay branch. Listed ids report 0 with an empty
            // last argument; any other id reports 3 and passes the record's token. Both calls pass
            // payId, 2 and 0.
            if (pendingPurchase.productId.equals("CM_AND_IAP_PREMIUM_FEATURES") || pendingPurchase.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") || pendingPurchase.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") || pendingPurchase.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1") || pendingPurchase.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") || pendingPurchase.productId.equals("CM_AND_IAP_BASIC_VAULT") || pendingPurchase.productId.equals("CM_AND_IAP_STANDARD_VAULT") || pendingPurchase.productId.equals("CM_AND_IAP_PREMIUM_VAULT") || pendingPurchase.productId.equals("CM_AND_IAP_SUPER_VAULT")) {
                Jucore.getInstance().getClientInstance().NotifyPaypalPurchaseResult(new SkuMapper().getSkuCode(pendingPurchase.productId), 0, pendingPurchase.payId, 2, 0, "");
            } else {
                Jucore.getInstance().getClientInstance().NotifyPaypalPurchaseResult(new SkuMapper().getSkuCode(pendingPurchase.productId), 3, pendingPurchase.payId, 2, 0, pendingPurchase.token);
            }
        }
    }

    public static void checkUnfinishedAndroidPay(Context context) {
        String parameters;
        // Nothing is checked while AndroidPayMainActivity is alive or PrivateOrderInfoActivity is
        // created; that case only logs the two flags at the end.
        if (!AndroidPayMainActivity.isActivityAlive && !PrivateOrderInfoActivity.isCreated) {
            PurchaseRecord latestPurchase = PurchaseTable.findLatestPurchase(context);
            // A missing latest record or an empty payId ends the check silently. Non-subscription
            // branches that find the manager already in progress set parameters and fall through
            // to the shared log line after the chain.
            if (latestPurchase != null && !StringHelper.isEmpty(latestPurchase.payId)) {
                int i = latestPurchase.checkState;
                Logger.info("checkUnfinishAndroidPayPurchase", "*** start ! status = " + i + " payid = " + latestPurchase.payId);
                // Ids with the subscription group prefix, the same test observePurchase uses to
                // set the subscription flag, take this branch whatever their checkState. A frozen
                // session or a busy manager ends it without logging.
                if (PaySubsHelper.isArGroupPrefix(latestPurchase.productId)) {
                    if (AppSession.getInstance().isFrozen) {
                        return;
                    }
                    BillingExceptionManager billingExceptionManager = BillingExceptionManager.getInstance();
                    if (billingExceptionManager.inProgress) {
                        return;
                    }
                    // Without both bizExtra1 and bizExtra2, only checkState 13 or 14 starts the
                    // manager, with argument 3; other states return.
                    if (StringHelper.isEmpty(latestPurchase.bizExtra2) || StringHelper.isEmpty(latestPurchase.bizExtra1)) {
                        if (13 != i && 14 != i) {
                            return;
                        }
                        billingExceptionManager.start(latestPurchase, 3);
                        return;
                    }
                    // With both extras the manager starts with argument 1, and payId and productId
                    // are copied into the session's address and zipCode fields. isFrozen is set
                    // before the params are built, so later calls return at the isFrozen check
                    // above while it stays set.
                    billingExceptionManager.start(latestPurchase, 1);
                    Logger.info("checkUnfinishAndroidPayPurchase", "subs verify " + latestPurchase.productId);
                    AppSession appSession = AppSession.getInstance();
                    appSession.address = latestPurchase.payId;
                    AppSession appSession2 = AppSession.getInstance();
                    appSession2.zipCode = latestPurchase.productId;
                    AppSession.getInstance().isFrozen = true;
                    IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
                    // The params are built from bizExtra1, the client instance and payId. An empty
                    // result only logs and sends nothing; otherwise CommonRestCall sends them with
                    // 40 as its second argument.
                    String buildVerifyPurchaseParams = PaySubsHelper.buildVerifyPurchaseParams(latestPurchase.bizExtra1, clientInstance, latestPurchase.payId);
                    if (!StringHelper.isEmpty(buildVerifyPurchaseParams)) {
                        clientInstance.CommonRestCall(0L, 40, buildVerifyPurchaseParams, "/dtpay/api/v1/trade/verify", 0L);
                        return;
                    } else {
                        Logger.info("checkUnfinishAndroidPayPurchase", "subs url null");
                        return;
                    }
                } else if (13 == i) {
                    BillingExceptionManager billingExceptionManager2 = BillingExceptionManager.getInstance();
                    if (!billingExceptionManager2.inProgress) {
                        if (billingExceptionManager2.start(latestPurchase, 2)) {
                            billingExceptionManager2.onResume();
                            return;
                        }
                        return;
                    }
                    parameters = "ex android pay in process";
                } else if (StringHelper.isEmpty(latestPurchase.bizExtra2) || StringHelper.isEmpty(latestPurchase.bizExtra1)) {
                    return;
                } else {
                    // State 96125487 starts the manager with argument 2 unless the session is
                    // frozen, which returns silently, or the manager is busy, which is logged.
                    if (96125487 == i) {
                        if (!AppSession.getInstance().isFrozen) {
                            Logger.info("checkUnfinishAndroidPayPurchase", "waiting check " + latestPurchase.bizExtra1);
                            BillingExceptionManager billingExceptionManager3 = BillingExceptionManager.getInstance();
                            if (!billingExceptionManager3.inProgress) {
                                billingExceptionManager3.start(latestPurchase, 2);
                                return;
                            }
                            parameters = "ex wait android pay in process";
                        } else {
                            return;
                        }
                    } else if (10 != i && 11 != i) {
                        return;
                    } else {
                        if (AppSession.getInstance().isLocalOnly) {
                            return;
                        }
                        Logger.info("checkUnfinishAndroidPayPurchase", "purchase status = " + i + " " + latestPurchase.bizExtra1);
                        BillingExceptionManager billingExceptionManager4 = BillingExceptionManager.getInstance();
                        if (!billingExceptionManager4.inProgress) {
                            billingExceptionManager4.start(latestPurchase, 2);
                            return;
                        }
                        parameters = "ex pur/consume android pay in process";
                    }
                }
                // Reached only when a non-subscription branch found the manager already in
                // progress; parameters holds that branch's message.
                Logger.info("checkUnfinishAndroidPayPurchase", parameters);
                return;
            }
            return;
        }
        Logger.info("checkUnfinishAndroidPayPurchase", "In android pay activity :" + AndroidPayMainActivity.isActivityAlive + " :" + PrivateOrderInfoActivity.isCreated);
    }

    public static void observePurchase(ComponentActivity componentActivity, String str, Observer observer, BillingViewModel billingViewModel, BillingClientLifecycle billingClientLifecycle) {
        // An empty product id returns before anything is attached to the activity.
        if (StringHelper.isEmpty(str)) {
            return;
        }
        // The lifecycle object joins the activity's lifecycle and receives the id, lowercased, as
        // a one-element list. It is marked as a subscription only when the lowercased id has the
        // group prefix.
        componentActivity.getLifecycle().addObserver(billingClientLifecycle);
        ArrayList arrayList = new ArrayList();
        arrayList.add(str.toLowerCase());
        billingClientLifecycle.setProductIds(arrayList);
        if (PaySubsHelper.isArGroupPrefix(str.toLowerCase())) {
            billingClientLifecycle.setSubscription(true);
        } else {
            billingClientLifecycle.setSubscription(false);
        }
        // Ids, subscription flag, query state and the observer on productQueryResults, owned by
        // the activity, are all in place before onResume is invoked directly.
        billingClientLifecycle.setPurchaseState(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_QUERY);
        billingClientLifecycle.productQueryResults.observe(componentActivity, observer);
        billingClientLifecycle.onResume();
    }

    public static void observePurchaseList(ComponentActivity componentActivity, ArrayList<String> arrayList, Observer observer, BillingViewModel billingViewModel, BillingClientLifecycle billingClientLifecycle) {
        componentActivity.getLifecycle().addObserver(billingClientLifecycle);
        billingClientLifecycle.setProductIds(arrayList);
        // The list is passed on as given, not lowercased. Only its first entry, lowercased,
        // decides the subscription flag, and an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if (PaySubsHelper.isArGroupPrefix(arrayList.get(0).toLowerCase())) {
            billingClientLifecycle.setSubscription(true);
        } else {
            billingClientLifecycle.setSubscription(false);
        }
        billingClientLifecycle.setPurchaseState(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_QUERY);
        billingClientLifecycle.productQueryResults.observe(componentActivity, observer);
        billingClientLifecycle.onResume();
    }
}
