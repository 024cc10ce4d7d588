/*
 * Holds a balance snapshot and lists of active and expired call plans, cloud packages, premium
 * packages and subscribable products, and folds parts of them into the AccountSession singleton.
 * checkIsBuyedPackage derives whether any plan was bought. convertIosSubPlan merges active plans
 * that share a phone number, sets trial and cancel flags from each plan, and hands the plan list
 * to the DialogSubOverUpdateView singleton. setCanBuySubsProductId maps each subscribable product
 * id to fixed session slots by substring matching, then may switch the four main plan slots to
 * their zero variants. Both larger passes reset their part of the shared session first, and later
 * writes overwrite earlier ones.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import android.content.Context;

import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;

import app.dialog.DialogSubOverUpdateView;

import app.product.AccountSession;
import app.product.PaySubsHelper;

import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MyBalanceInfo {
    public static final String TAG = "MyBalanceInfo";
    public float balance;
    public float primaryBalance;// 主余额
    public float viceBalance;// 副余额
    public float giftableBalance;// 可转赠金额
    public float creditExchangeRatio;

    /**
     * Active plans. convertIosSubPlan iterates this list directly, so it must be non-null there,
     * and it swaps in the merged list when any two entries shared a phone number.
     */
    public Vector<Callplan> thePlansList;//有效
    /**
     * Read here only by checkIsBuyedPackage, where a non-empty list alone is enough to mark a plan
     * as bought.
     */
    public Vector<Callplan> expiredPlansList;//过期

    public Vector<CloudPackage> validPackageList;//云服务
    public Vector<CloudPackage> expiredPackageList;//云服务，过期

    public Vector<PremiumPackage> validPremiumPackageList;
    public Vector<PremiumPackage> expiredPremiumPackageList;//过期

    /**
     * Input to setCanBuySubsProductId; when it is null that method returns before resetting the
     * session's can-buy slots, so earlier values stay.
     */
    public Vector<SubscribleProduct> subscribleProductsList;

    /**
     * Writes hasBoughtPlan false only when both lists are null, and true when either is non-empty.
     * If a list is present but empty and the other is null or empty, nothing is written and the
     * previous session value stays; for example, an empty active list with a null expired list
     * leaves the flag untouched.
     */
    public void checkIsBuyedPackage() {
        AccountSession session = AccountSession.getInstance();
        if (thePlansList == null && expiredPlansList == null) {
            session.hasBoughtPlan = false;
        } else {
            // The expired list only matters when the active list is null or empty.
            if (thePlansList != null && !thePlansList.isEmpty()) {
                session.hasBoughtPlan = true;
            } else {
                if (expiredPlansList != null && !expiredPlansList.isEmpty()) {
                    session.hasBoughtPlan = true;
                }
            }
        }
    }

    /**
     * 同一号码的套餐合一
     * 1.expiration取较大值
     * 2.取较晚的结束时间
     * 3.mins累计
     * 4.texts累计
     */
    public void convertIosSubPlan() {
        // Read once before the loop. In cmn mode the 19/20 prefix rule below is skipped, so texts
        // are summed unless the merged entry already holds -1 or -2.
        boolean isCmn = PackageGroupManager.getInstance().isEnabled();
        boolean isCmnSub = false;
        // Holds one entry per distinct phoneNum: the first plan seen for it. Later plans with that
        // number are added into that same object, so the original Callplan is changed in place.
        Vector<Callplan> subPlanList = new Vector<Callplan>();
        // Clears the session plan flags before handleTrialPackage sets them again from each plan;
        // without it, flags from an earlier call would survive.
        AccountSession.getInstance().resetPlanState();
        // Gets every plan in input order, including those merged away. It shares objects with
        // subPlanList, so the first plan of each number reaches setCallPlans carrying the merged
        // totals.
        List<Callplan> list = new ArrayList<Callplan>();
        // The phoneNum of every entry kept in subPlanList must be non-null, because equals is
        // called on it.
        for (Callplan current : thePlansList) {
            boolean isMadeIn = false;
            if (!subPlanList.isEmpty()) {
                for (Callplan subCallplan : subPlanList) {
                    if (subCallplan.phoneNum.equals(current.phoneNum)) {
                        // Expiration takes the larger value, except that an entry whose product is
                        // a trial upgrade plan keeps its own.
                        if (subCallplan.expiration < current.expiration && !PaySubsHelper.isTrialUpgradePlan(subCallplan.productId)) {
                            subCallplan.expiration = current.expiration;
                        }
                        // Start and end time move together, so the pair comes from one plan, the
                        // one ending last. Example: ends 10 and 20 give end 20 with the second
                        // plan's start time.
                        if (subCallplan.endTime < current.endTime) {
                            subCallplan.endTime = current.endTime;
                            subCallplan.startTime = current.startTime;
                        }
                        // Minute allowances and usage add up; for example, 100 and 200 allowed
                        // minutes give 300.
                        subCallplan.maxTotalMinutes += current.maxTotalMinutes;
                        subCallplan.usedMinutesIn += current.usedMinutesIn;
                        subCallplan.usedMinutesOut += current.usedMinutesOut;
                        // A -1 or -2 on the merged entry is a marker that adding must not change;
                        // any other value is summed or replaced below.
                        if (-1 == subCallplan.maxTotalTexts || -2 == subCallplan.maxTotalTexts) {
                            //nothing to do.
                        } else {
                            // Outside cmn mode, a 19 or 20 prefixed product on either side turns
                            // the merged text allowance into -2 instead of a sum.
                            if (!isCmn && (PaySubsHelper.isCallplan20Prefix(subCallplan.productId)
                                            || PaySubsHelper.isCallplan19Prefix(subCallplan.productId)
                                            || PaySubsHelper.isCallplan20Prefix(current.productId)
                                            || PaySubsHelper.isCallplan19Prefix(current.productId))
                                    ) {
                                subCallplan.maxTotalTexts = -2;
                            } else {
                                // Example: 50 and 30 give 80. If current holds -1, this first
                                // yields 49, which the -1 check below then overwrites.
                                subCallplan.maxTotalTexts += current.maxTotalTexts;
                            }
                        }
                        subCallplan.usedTextsIn += current.usedTextsIn;
                        subCallplan.usedTextsOut += current.usedTextsOut;

                        // A -1 from the current plan wins over a sum or a -2, and it also renames
                        // the entry's product unless that product is already in the ar group.
                        if (-1 == current.maxTotalTexts) {
                            if (!PaySubsHelper.isArGroupPrefix(subCallplan.productId)) {
                                subCallplan.productId = "CM_AND_IAP_FENMENIX_11";//修改productId
                            }
                            subCallplan.maxTotalTexts = -1;
                        }
                        // isMadeIn ends the inner search at the first match; isCmnSub records that
                        // at least one merge took place.
                        isMadeIn = true;
                        isCmnSub = true;
                        // Runs after the sums and the rename, so a product, plan id and status
                        // copied from current replace the fixed id set just above.
                        dealAndroidSubs(subCallplan, current);
                    }
                    if (isMadeIn) {
                        break;
                    }
                }
            }
            // No plan with this number yet, so this plan becomes the merged entry that later plans
            // add into.
            if (!isMadeIn) {
                subPlanList.add(current);
            }
            // Trial and cancel flags are taken from this plan's own fields, before any later plan
            // merges into it.
            handleTrialPackage(current);
            list.add(current);
        }
        // When nothing merged, subPlanList holds the same plans in the same order, so the list is
        // left as it was.
        if (isCmnSub) {
            thePlansList = subPlanList;
        }
        // Receives list, not the merged list, so plans that were merged away still appear there.
        DialogSubOverUpdateView subOverView = DialogSubOverUpdateView.getInstance();
        subOverView.setCallPlans(list);
    }

    /**
     * A matching plan overwrites the session values of any earlier match, so the last matching
     * plan in input order wins. All three checks need status 1, and the two trial checks also need
     * an expiration of at most 7.
     */
    private void handleTrialPackage(Callplan current) {
        if (current != null) {
            // Set for any non-null plan, so a single plan is enough.
            AccountSession.getInstance().hasCallplan = true;
            if (1 == current.status
                    && PaySubsHelper.isTrialUpgradePlan(current.productId) && current.expiration <= 7) {
                AccountSession.getInstance().trialUpgradeProductId = current.productId;
                AccountSession.getInstance().trialUpgradePhoneNum = current.phoneNum;
            }
            if (1 == current.status && PaySubsHelper.isTrialCallplan(current.productId) && current.expiration <= 7) {
                AccountSession.getInstance().trialPhoneNumber = current.phoneNum;
            }
            if (1 == current.status && PaySubsHelper.isGroupPlanFinal(current.productId)) {
                AccountSession.getInstance().hasGroupPlanFinal = true;
            }
        }
        // Called even for a null plan; setSubCancelHandle checks for null itself.
        setSubCancelHandle(current);
    }

    /**
     * Stores the plan as currentProduct when it is an active trial upgrade plan with expiration at
     * most 7 that will not auto-renew. Nothing is cleared otherwise, so an earlier value stays.
     */
    public void setSubCancelHandle(Callplan current) {
        if (current != null && 1 == current.status
                && PaySubsHelper.isTrialUpgradePlan(current.productId)
                && current.expiration <= 7 && !current.autoRenew) {
            AccountSession.getInstance().currentProduct = current;
        }
    }

    /**
     * Decides whose product, plan id and status the merged entry shows. Only an active current
     * plan (status 1) can change them, and its productId must then be non-null, since contains is
     * called on it.
     */
    private void dealAndroidSubs(Callplan subCallplan, Callplan current) {
        if (current != null && 1 == current.status) {
            // For ar group products, only the listed families and helper-recognized groups are
            // copied over; any other ar group id leaves the merged entry unchanged and does not
            // reach the branch below.
            if (current.productId.contains("ar_group_")) {
                if (current.productId.contains("ar_group_cm_and_iap_new_fenmenix_01_upgrade") || current.productId.contains("ar_group_cm_and_iap_fenmenix_06")
                        || current.productId.contains("ar_group_cm_and_iap_new_fenmenix_06_upgrade") || current.productId.contains("ar_group_cm_and_iap_fenmenix_11")
                        || current.productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01") || current.productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00")
                        //cmn套餐
                        || current.productId.contains("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade") || current.productId.contains("ar_group_cm_and_iap_cmn_fenmenix_06")
                        || current.productId.contains("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade") || current.productId.contains("ar_group_cm_and_iap_cmn_fenmenix_11")
                        || current.productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01") || current.productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00")
                        || CallingPlans.containsPlanGroup(current.productId)
                        || CallingPlans.isCmnPlanGroup(current.productId)
                        || PaySubsHelper.isTrial3DayPlan(current.productId)
                        || current.productId.contains("ar_group_cm_and_iap_new_fenmenix_02")
                        || current.productId.contains("ar_group_cm_and_iap_fenmenix_12")
                        || PaySubsHelper.isCallplanRange12To21(current.productId)
                        || PaySubsHelper.isTrial15Or16(current.productId))
                {
                    subCallplan.productId = current.productId;
                    subCallplan.planId = current.planId;
                    subCallplan.status = current.status;
                    CMTracer.info(TAG, "compositSubsPId:" + current.productId + " " + current.phoneNum + " " + current.status + " " + current.planId);
                }
            } else if (subCallplan != null && 1 != subCallplan.status) {
                subCallplan.productId = current.productId;
                subCallplan.planId = current.planId;
                subCallplan.status = current.status;
                CMTracer.info(TAG, "compositSubsPId one time:" + current.productId + " " + current.phoneNum + " " + current.status + " " + current.planId);
            }
        }
    }

    public void setCanBuySubsProductId(Context context) {
        if (subscribleProductsList == null) {
            return;
        }

        //得到可以购买返回的productId;
        AccountSession session = AccountSession.getInstance();
        // The reset comes before the loop because each product writes only its own slots.
        session.resetCanBuyProducts();
        String productId = null;
        // The CysaNo and cmn blocks are independent, so both run when both app checks hold. They
        // write the same session slots, so a later matching product in the list wins.
        for (SubscribleProduct productPackage : subscribleProductsList) {
            productId = productPackage.productId;
            //cysano
            if (PackageUtil.isCysaNoApp(context)) {
                // Each id family has a pair of blocks: with canUseIds present its first element is
                // stored, and with canUseIds null the slot is set to null. A non-null canUseIds
                // must hold at least one id, or firstElement throws.
                if (!StringHelper.isEmpty(productId) && productPackage.canUseIds != null
                        && (productId.contains("ar_group_cm_and_iap_new_fenmenix_01_upgrade")
                        || productId.contains("ar_group_cm_and_iap_fenmenix_06")
                        || productId.contains("ar_group_cm_and_iap_new_fenmenix_06_upgrade")
                        || productId.contains("ar_group_cm_and_iap_fenmenix_11")
                        || productId.contains("ar_group_cm_and_iap_new_fenmenix_02")
                        || PaySubsHelper.isCallplanRange12To21(productId))) {
                    // Example: an id containing new_fenmenix_01_upgrade and ending in _00, with
                    // canUseIds holding X, puts X in canUsePlan01ZeroId, which
                    // checkCanBuySubsProduct then copies into canUsePlan01Id.
                    initCysanoCanBuyProductId(productId, session, productPackage.canUseIds.firstElement(), productPackage.productId);
                }
                if (!StringHelper.isEmpty(productId) && productPackage.canUseIds == null
                        && (productId.contains("ar_group_cm_and_iap_new_fenmenix_01_upgrade")
                        || productId.contains("ar_group_cm_and_iap_fenmenix_06")
                        || productId.contains("ar_group_cm_and_iap_new_fenmenix_06_upgrade")
                        || productId.contains("ar_group_cm_and_iap_fenmenix_11")
                        || productId.contains("ar_group_cm_and_iap_new_fenmenix_02")
                        || PaySubsHelper.isCallplanRange12To21(productId))) {
                    initCysanoCanBuyProductId(productId, session, null, productPackage.productId);
                }
                // Plan group ids go to the separate MC slots; the helper decides which ids
                // qualify, and an id that matches no MC branch writes nothing.
                if (!StringHelper.isEmpty(productId) && productPackage.canUseIds != null
                        && CallingPlans.containsPlanGroup(productId)) {
                    initCysanoCanBuyMCProductId(productId, session, productPackage.canUseIds.firstElement(), productPackage.productId);
                }
                if (!StringHelper.isEmpty(productId) && productPackage.canUseIds == null
                        && CallingPlans.containsPlanGroup(productId)) {
                    initCysanoCanBuyMCProductId(productId, session, null, productPackage.productId);
                }
            }
            //cmn
            if (PackageUtil.isExCmnApp(context)) {
                // The cmn blocks have no 02 or 12 to 21 families, so those slots are written only
                // by the CysaNo blocks.
                if (!StringHelper.isEmpty(productId) && productPackage.canUseIds != null
                        && (productId.contains("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade")
                        || productId.contains("ar_group_cm_and_iap_cmn_fenmenix_06")
                        || productId.contains("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade")
                        || productId.contains("ar_group_cm_and_iap_cmn_fenmenix_11"))) {
                    initCMNCanBuyProductId(productId, session, productPackage.canUseIds.firstElement(), productPackage.productId);
                }
                if (!StringHelper.isEmpty(productId) && productPackage.canUseIds == null
                        && (productId.contains("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade")
                        || productId.contains("ar_group_cm_and_iap_cmn_fenmenix_06")
                        || productId.contains("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade")
                        || productId.contains("ar_group_cm_and_iap_cmn_fenmenix_11"))) {
                    initCMNCanBuyProductId(productId, session, null, productPackage.productId);
                }
                if (!StringHelper.isEmpty(productId) && productPackage.canUseIds != null
                        && CallingPlans.isCmnPlanGroup(productId)) {
                    initCmnCanBuyMCProductId(productId, session, productPackage.canUseIds.firstElement(), productPackage.productId);
                }
                if (!StringHelper.isEmpty(productId) && productPackage.canUseIds == null
                        && CallingPlans.isCmnPlanGroup(productId)) {
                    initCmnCanBuyMCProductId(productId, session, null, productPackage.productId);
                }
            }
        }
        // The zero-slot switch runs only when at least one app check holds; otherwise the slots
        // stay as the loop left them.
        if (PackageUtil.isCysaNoApp(context) || PackageUtil.isExCmnApp(context)) {
            checkCanBuySubsProduct(session);
        }
        // Logs the main slots after any zero switch, together with the MC 06 slot.
        CMTracer.info(TAG, "mini : " + session.canUsePlan01Id + " " + session.canUsePlan06Id + " " + session.canUsePlan06UpgradeId + " " + session.canUsePlan11Id + " mc subs:" + session.canUseMcPlan06Id);
    }

    /**
     * saveCanBuyOldPackage must run first, so the old slots hold the regular values before they
     * can be overwritten. Only a non-empty plan01 zero id turns the switch on, and then all four
     * main slots take their zero values, even those that are empty.
     */
    private void checkCanBuySubsProduct(AccountSession session) {
        if (session != null) {
            saveCanBuyOldPackage(session);
            if (!StringHelper.isEmpty(session.canUsePlan01ZeroId)) {
                // A static flag, so it is shared across session instances and reflects the most
                // recent call.
                AccountSession.useZeroProducts = true;
                session.canUsePlan01Id = session.canUsePlan01ZeroId;
                session.plan01ProductId = session.plan01ZeroProductId;

                session.canUsePlan06Id = session.canUsePlan06ZeroId;
                session.plan06ProductId = session.plan06ZeroProductId;

                session.canUsePlan06UpgradeId = session.canUsePlan06UpgradeZeroId;
                session.plan06UpgradeProductId = session.plan06UpgradeZeroProductId;

                session.canUsePlan11Id = session.canUsePlan11ZeroId;
                session.plan11ProductId = session.plan11ZeroProductId;
            } else {
                AccountSession.useZeroProducts = false;
            }
        }
    }

    /**
     * Copies only the four main id and product pairs; the zero, MC and 02 to 21 slots are not
     * saved.
     */
    private void saveCanBuyOldPackage(AccountSession session) {
        session.oldCanUsePlan01Id = session.canUsePlan01Id;
        session.oldPlan01ProductId = session.plan01ProductId;

        session.oldCanUsePlan06Id = session.canUsePlan06Id;
        session.oldPlan06ProductId = session.plan06ProductId;

        session.oldCanUsePlan06UpgradeId = session.canUsePlan06UpgradeId;
        session.oldPlan06UpgradeProductId = session.plan06UpgradeProductId;

        session.oldCanUsePlan11Id = session.canUsePlan11Id;
        session.oldPlan11ProductId = session.plan11ProductId;
    }

    /**
     * Matching is by substring, so branch order matters: the first family contained in the id
     * takes it. An id ending in _00 goes to the zero slot and any other to the regular one; for
     * example, an id containing fenmenix_06 and ending in _00 writes canUsePlan06ZeroId.
     */
    private void initCysanoCanBuyProductId(String productId, AccountSession session, String canUseProId, String pId) {
        if (productId.contains("ar_group_cm_and_iap_new_fenmenix_01_upgrade")) {
            if (productId.endsWith("_00")) {
                session.canUsePlan01ZeroId = canUseProId;
                session.plan01ZeroProductId = pId;
            } else {
                session.canUsePlan01Id = canUseProId;
                session.plan01ProductId = pId;
            }
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_06")) {
            if (productId.endsWith("_00")) {
                session.canUsePlan06ZeroId = canUseProId;
                session.plan06ZeroProductId = pId;
            } else {
                session.canUsePlan06Id = canUseProId;
                session.plan06ProductId = pId;
            }
        } else if (productId.contains("ar_group_cm_and_iap_new_fenmenix_06_upgrade")) {
            if (productId.endsWith("_00")) {
                session.canUsePlan06UpgradeZeroId = canUseProId;
                session.plan06UpgradeZeroProductId = pId;
            } else {
                session.canUsePlan06UpgradeId = canUseProId;
                session.plan06UpgradeProductId = pId;
            }
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_11")) {
            if (productId.endsWith("_00")) {
                session.canUsePlan11ZeroId = canUseProId;
                session.plan11ZeroProductId = pId;
            } else {
                session.canUsePlan11Id = canUseProId;
                session.plan11ProductId = pId;
            }
        } else if (productId.contains("ar_group_cm_and_iap_new_fenmenix_02")) {
            session.canUseNewPlan02Id = canUseProId;
            session.newPlan02ProductId = pId;
        } else if (PaySubsHelper.isCallplanRange12To21(productId)) {
            handle45NewSubsPackageProductId(productId, session, canUseProId, pId);
        }
    }

    /**
     * Each matched substring writes one fixed pair of slots. An id the range helper accepts that
     * contains none of these substrings writes nothing.
     */
    private void handle45NewSubsPackageProductId(String productId, AccountSession session, String canUseProId, String pId) {
        if (productId.contains("ar_group_cm_and_iap_fenmenix_12")) {
            session.canUsePlan12Id = canUseProId;
            session.plan12ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_13")) {
            session.canUsePlan13Id = canUseProId;
            session.plan13ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_new_fenmenix_02")) {
            session.canUseNewPlan02Id = canUseProId;
            session.newPlan02ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_14")) {
            session.canUsePlan14Id = canUseProId;
            session.plan14ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_15")) {
            session.canUsePlan15Id = canUseProId;
            session.plan15ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_16")) {
            session.canUsePlan16Id = canUseProId;
            session.plan16ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_17")) {
            session.canUsePlan17Id = canUseProId;
            session.plan17ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_18")) {
            session.canUsePlan18Id = canUseProId;
            session.plan18ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_11")) {
            session.canUseNewSubsPlan11Id = canUseProId;
            session.newSubsPlan11ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_19")) {
            session.canUsePlan19Id = canUseProId;
            session.plan19ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_20")) {
            session.canUsePlan20Id = canUseProId;
            session.plan20ProductId = pId;
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_21")) {
            session.canUsePlan21Id = canUseProId;
            session.plan21ProductId = pId;
        }
    }

    /**
     * Same layout as initCysanoCanBuyProductId but for the cmn ids. It writes the same session
     * slots, including the _00 zero slots.
     */
    private void initCMNCanBuyProductId(String productId, AccountSession session, String canUseProId, String pId) {
        if (productId.contains("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade")) {
            // A cmn _00 id fills the same zero slot as a CysaNo one, so checkCanBuySubsProduct
            // treats both alike.
            if (productId.endsWith("_00")) {
                session.canUsePlan01ZeroId = canUseProId;
                session.plan01ZeroProductId = pId;
            } else {
                session.canUsePlan01Id = canUseProId;
                session.plan01ProductId = pId;
            }
        } else if (productId.contains("ar_group_cm_and_iap_cmn_fenmenix_06")) {
            if (productId.endsWith("_00")) {
                session.canUsePlan06ZeroId = canUseProId;
                session.plan06ZeroProductId = pId;
            } else {
                session.canUsePlan06Id = canUseProId;
                session.plan06ProductId = pId;
            }
        } else if (productId.contains("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade")) {
            if (productId.endsWith("_00")) {
                session.canUsePlan06UpgradeZeroId = canUseProId;
                session.plan06UpgradeZeroProductId = pId;
            } else {
                session.canUsePlan06UpgradeId = canUseProId;
                session.plan06UpgradeProductId = pId;
            }
        } else if (productId.contains("ar_group_cm_and_iap_cmn_fenmenix_11")) {
            if (productId.endsWith("_00")) {
                session.canUsePlan11ZeroId = canUseProId;
                session.plan11ZeroProductId = pId;
            } else {
                session.canUsePlan11Id = canUseProId;
                session.plan11ProductId = pId;
            }
        }
    }

    /**
     * Branches are tested in the order 01, 06, 11, 03, 02, 04, and the first contained substring
     * wins. Ids matching none of them write nothing.
     */
    private void initCysanoCanBuyMCProductId(String productId, AccountSession session, String canUseProId, String pId) {
        if (productId.contains("ar_group_mc_cm_and_iap_fenmenix_01")) {
            session.canUseMcPlan01Id = canUseProId;
            session.mcPlan01ProductId = pId;
        } else if (productId.contains("ar_group_mc_cm_and_iap_fenmenix_06")) {
            session.canUseMcPlan06Id = canUseProId;
            session.mcPlan06ProductId = pId;
        } else if (productId.contains("ar_group_mc_cm_and_iap_fenmenix_11")) {
            session.canUseMcPlan11Id = canUseProId;
            session.mcPlan11ProductId = pId;
        } else if (productId.contains("ar_group_mc_cm_and_iap_fenmenix_03")) {
            session.canUseMcPlan03Id = canUseProId;
            session.mcPlan03ProductId = pId;
        } else if (productId.contains("ar_group_mc_cm_and_iap_fenmenix_02")) {
            session.canUseMcPlan02Id = canUseProId;
            session.mcPlan02ProductId = pId;
        } else if (productId.contains("ar_group_mc_cm_and_iap_fenmenix_04")) {
            session.canUseMcPlan04Id = canUseProId;
            session.mcPlan04ProductId = pId;
        }
    }

    /**
     * Shares the MC slots with initCysanoCanBuyMCProductId. The cmn ids here cover only 01, 06
     * and 11.
     */
    private void initCmnCanBuyMCProductId(String productId, AccountSession session, String canUseProId, String pId) {
        // A cmn id fills the same MC slot as its CysaNo counterpart, so a later product in the
        // list overwrites an earlier one of either kind.
        if (productId.contains("ar_group_mc_cm_and_iap_cmn_fenmenix_01")) {
            session.canUseMcPlan01Id = canUseProId;
            session.mcPlan01ProductId = pId;
        } else if (productId.contains("ar_group_mc_cm_and_iap_cmn_fenmenix_06")) {
            session.canUseMcPlan06Id = canUseProId;
            session.mcPlan06ProductId = pId;
        } else if (productId.contains("ar_group_mc_cm_and_iap_cmn_fenmenix_11")) {
            session.canUseMcPlan11Id = canUseProId;
            session.mcPlan11ProductId = pId;
        }
    }
}
