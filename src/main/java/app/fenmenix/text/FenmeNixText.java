/*
 * Maps calling-plan product ids to session-specific plan ids, plan keys and localized display
 * text. The static methods getPlanId, getPlanKey and getPlanKeyFromName resolve an id to a field
 * of the AccountSession instance, or fall back to CallingPlans or the input itself. getPlanTitle
 * picks a title from Android string resources or from PaySubsHelper and CallingPlans helpers.
 * buildPlanInfo fills a PlanInfo with title, price, summary, plan key and description according to
 * the account type, and reuses getPlanTitle, getPlanKeyFromName, getTrialPackageName and
 * buildDescription along the way. The class holds no state of its own; every lookup reads the app
 * context and session instance at the moment of the call.
 */
package app.fenmenix.text;

import android.content.Context;

import app.billing3.SkuMapper;
import app.product.AccountSession;
import app.product.PaySubsHelper;
import app.resources.ResourceIds;
import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

/**
 * 计划文本辅助类。 传入计划产品编号，获取计划的显示标题，描述。
 */
public class FenmeNixText
{
    /** 计划的显示信息。 */
    public class PlanInfo
    {
        /** The title. */
        public String title;
        /** The price. */
        public String price;
        /** The summary. */
        public String summary;
        /** The product id. */
        public String productId;
        /** The plan key. */
        public String planKey;
        /** The description. */
        public String description;
    }

    /**
     * 把产品编号转换为计划编号。
     * 
     * @param planId
     *            计划编号;
     * 
     * @return 转换后的计划编号;
     */
    public static String getPlanId(String planId) {
        // Each test puts the literal first, so a null planId fails every equals check here without
        // throwing. The chain runs top to bottom and the first matching branch decides the result,
        // so listing an id in a later branch has no effect if an earlier branch already names it.
        if ("CM_AND_IAP_FENMENIX_01".equals(planId) || "CM_AND_IAP_NEW_FENMENIX_01".equals(planId)
            || "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".equals(planId) || "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00".equals(planId))
        {
            // The four plan-01 forms (base, new, upgrade and upgrade with the _00 suffix) all
            // resolve to the one canUsePlan01Id value in the session, so the result cannot tell
            // them apart.
            return AccountSession.getInstance().canUsePlan01Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_02".equals(planId)) {
            return AccountSession.getInstance().canUseNewPlan02Id;
        }
        else if ("CM_AND_IAP_FENMENIX_06".equals(planId) || "CM_AND_IAP_FENMENIX_06_00".equals(planId)) {
            // The base id and its _00 form share canUsePlan06Id; the plan-06 upgrade ids are
            // mapped separately in the next branch.
            return AccountSession.getInstance().canUsePlan06Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(planId) || "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00".equals(planId)) {
            // Both upgrade forms of plan 06, with and without _00, resolve to
            // canUsePlan06UpgradeId.
            return AccountSession.getInstance().canUsePlan06UpgradeId;
        }
        else if ("CM_AND_IAP_FENMENIX_11".equals(planId) || "CM_AND_IAP_FENMENIX_11_00".equals(planId)) {
            // Plan 11 and its _00 form share canUsePlan11Id.
            return AccountSession.getInstance().canUsePlan11Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_12".equals(planId)) {
            return AccountSession.getInstance().canUsePlan12Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_13".equals(planId)) {
            return AccountSession.getInstance().canUsePlan13Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_02".equals(planId)) {
            return AccountSession.getInstance().canUseNewPlan02Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_14".equals(planId)) {
            return AccountSession.getInstance().canUsePlan14Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_15".equals(planId)) {
            return AccountSession.getInstance().canUsePlan15Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_17".equals(planId)) {
            return AccountSession.getInstance().canUsePlan17Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_16".equals(planId)) {
            return AccountSession.getInstance().canUsePlan16Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_18".equals(planId)) {
            return AccountSession.getInstance().canUsePlan18Id;
        }
        else if ("CM_AND_IAP_FENMENIX_11".equals(planId)) {
            return AccountSession.getInstance().canUseNewSubsPlan11Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_19".equals(planId)) {
            return AccountSession.getInstance().canUsePlan19Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_20".equals(planId)) {
            return AccountSession.getInstance().canUsePlan20Id;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_21".equals(planId)) {
            return AccountSession.getInstance().canUsePlan21Id;
        }
        else {
            // Ids not named above go to CallingPlans. When isBasePlan accepts the id, the result
            // is whatever getAltPlanGroup returns for it, called with false and an empty string as
            // the remaining arguments.
            if (CallingPlans.isBasePlan(planId)) {
                return CallingPlans.getAltPlanGroup(planId, false, "");
            }
            else {
                // Any other id comes back unchanged, so for ids this method does not know it
                // behaves as an identity mapping.
                return planId;
            }
        }
    }

    /**
     * 获取计划标题，用于界面显示。
     * 
     * @param productId
     *            计划产品编号;
     * 
     * @return 标题字符串;
     */
    public static String getPlanTitle(String productId) {
        // Starts as an empty string so that any path setting nothing returns "" rather than null.
        // One such path is an id accepted by isPlanUpgradeId that matches none of that branch's
        // inner substring checks.
        String returnPlanTitle = "";
        // Resources are read through the application instance, which is assignable to Context and
        // is used for every getString call below.
        Context contexts = KexinApp.getInstance();
        // Branches are tried in order and the first match sets the title. A prefix test placed
        // earlier, such as isUpgrade01Prefix or isCallplan06Prefix, takes precedence over any
        // later exact-id branch that the same id would also satisfy.
        if ("CM_AND_IAP_FENMENIX_01".equals(productId)) {
            returnPlanTitle = contexts.getString(ResourceIds.miniPlanTitle);
            // 其余资源只被读取，结果不参与标题
            contexts.getString(ResourceIds.miniPlanInfo).split(",");
            contexts.getString(ResourceIds.miniPlanSuffix);
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_01".equals(productId)) {
            returnPlanTitle = contexts.getString(ResourceIds.miniPlanTitle);
            contexts.getString(ResourceIds.newMiniPlanInfo).split(",");
            contexts.getString(ResourceIds.miniPlanSuffix);
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".equals(productId) || PaySubsHelper.isUpgrade01Prefix(productId)) {
            returnPlanTitle = contexts.getString(ResourceIds.miniUpgradePlanTitle);
            contexts.getString(ResourceIds.miniUpgradePlanInfo).split(",");
            contexts.getString(ResourceIds.miniUpgradePlanSuffix);
        }
        else if ("CM_AND_IAP_FENMENIX_03".equals(productId)) {
            returnPlanTitle = contexts.getString(ResourceIds.plan03Title);
            contexts.getString(ResourceIds.plan03Info).split(",");
            contexts.getString(ResourceIds.plan03Suffix);
        }
        else if ("CM_AND_IAP_FENMENIX_06".equals(productId) || PaySubsHelper.isCallplan06Prefix(productId)) {
            returnPlanTitle = contexts.getString(ResourceIds.mediumPlanTitle);
            contexts.getString(ResourceIds.mediumPlanInfo).split(",");
            contexts.getString(ResourceIds.mediumPlanSuffix);
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_06".equals(productId)) {
            returnPlanTitle = contexts.getString(ResourceIds.mediumPlanTitle);
            contexts.getString(ResourceIds.newMediumPlanInfo).split(",");
            contexts.getString(ResourceIds.largeTextPlanSuffix);
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00".equals(productId)) {
            // The title is the first comma-separated element of the text returned by
            // PaySubsHelper.getUpgradeText. For example, "A,B" gives "A", and a string with no
            // comma is used whole, since split then returns a one-element array.
            returnPlanTitle = PaySubsHelper.getUpgradeText(contexts, true, productId).split(",")[0];
            contexts.getString(ResourceIds.miniUpgradePlanSuffix);
        }
        else if ("CM_AND_IAP_FENMENIX_06_00".equals(productId)) {
            // Uses the same first-element rule as above, but takes the text from
            // getDefaultPlanTitle.
            returnPlanTitle = PaySubsHelper.getDefaultPlanTitle(contexts, true, productId).split(",")[0];
            contexts.getString(ResourceIds.mediumPlanSuffix);
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00".equals(productId)) {
            // Uses the same first-element rule, with the text taken from getDefaultPlanName.
            returnPlanTitle = PaySubsHelper.getDefaultPlanName(contexts, true, productId).split(",")[0];
            contexts.getString(ResourceIds.largeTextPlanSuffix);
        }
        else if (PaySubsHelper.isPlanUpgradeId(productId)) {
            if (productId.contains("ar_group_cm_and_iap_new_fenmenix_01_upgrade")) {
                // The title is the first comma-separated element of upgrade01GroupInfo.
                String str[] = contexts.getString(ResourceIds.upgrade01GroupInfo).split(",");
                returnPlanTitle = str[0];
            }
            else if (productId.contains("ar_group_cm_and_iap_fenmenix_06")) {
                // Plan-06 group ids take the first element of plan06GroupInfo. This pattern has no
                // "new_" segment, so it does not catch the new 06 upgrade group tested next.
                String str[] = contexts.getString(ResourceIds.plan06GroupInfo).split(",");
                returnPlanTitle = str[0];
            }
            else if (productId.contains("ar_group_cm_and_iap_new_fenmenix_06_upgrade")
                || "ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00".equals(productId)
                || "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00".equals(productId))
            {
                // Covers the new 06 upgrade group pattern plus two exact trial 06 upgrade ids; all
                // of them share the first element of upgrade06GroupInfo.
                String str[] = contexts.getString(ResourceIds.upgrade06GroupInfo).split(",");
                returnPlanTitle = str[0];
            }
            else if (productId.contains("ar_group_cm_and_iap_fenmenix_11")) {
                // Unlimited group ids reuse the plain unlimitedPlanTitle string rather than a
                // comma-separated list.
                returnPlanTitle = contexts.getString(ResourceIds.unlimitedPlanTitle);
            }
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(productId) || PaySubsHelper.isUpgrade06Prefix(productId)) {
            // The exact 06 upgrade id or any id accepted by isUpgrade06Prefix gets the large text
            // title.
            returnPlanTitle = contexts.getString(ResourceIds.largeTextPlanTitle);
            contexts.getString(ResourceIds.largeTextPlanInfo).split(",");
            contexts.getString(ResourceIds.largeTextPlanSuffix);
        }
        else if ("CM_AND_IAP_FENMENIX_11".equals(productId) || PaySubsHelper.isCallplan11Prefix(productId)
            || "CM_AND_IAP_FENMENIX_11_00".equals(productId))
        {
            // Plan 11, its _00 form and ids accepted by isCallplan11Prefix all get the unlimited
            // title.
            returnPlanTitle = contexts.getString(ResourceIds.unlimitedPlanTitle);
            contexts.getString(ResourceIds.unlimitedPlanInfo).split(",");
            contexts.getString(ResourceIds.unlimitedPlanSuffix);
        }
        else {
            // Legacy CM_AND_NEWCALLINGPLAN ids map onto existing titles: 04 to mini, 03 and 02 to
            // medium, and 01 to unlimited.
            if ("CM_AND_NEWCALLINGPLAN_04".equals(productId)) {
                returnPlanTitle = contexts.getString(ResourceIds.miniPlanTitle);
            }
            else if ("CM_AND_NEWCALLINGPLAN_03".equals(productId)) {
                returnPlanTitle = contexts.getString(ResourceIds.mediumPlanTitle);
            }
            else if ("CM_AND_IAP_FENMENIX_06".equals(productId)) {
                returnPlanTitle = contexts.getString(ResourceIds.mediumPlanTitle);
            }
            else if ("CM_AND_NEWCALLINGPLAN_02".equals(productId)) {
                returnPlanTitle = contexts.getString(ResourceIds.mediumPlanTitle);
            }
            else if ("CM_AND_NEWCALLINGPLAN_01".equals(productId)) {
                returnPlanTitle = contexts.getString(ResourceIds.unlimitedPlanTitle);
            }
            else if (CallingPlans.isAnyPlanOrGroup(productId)) {
                // For ids that CallingPlans recognises, the title is the first entry of
                // getPackagesForPlan. The returned array needs at least one element, or the index
                // below throws.
                String[] packages = CallingPlans.getPackagesForPlan(productId, null, "");
                returnPlanTitle = packages[0];
                CallingPlans.getPlanDescription(contexts, productId, "");
            }
            else if (PaySubsHelper.isTrial3DayPlan(productId)) {
                // The title for 3-day trial ids is the first comma-separated element of
                // getPlanLabel.
                String[] planName = PaySubsHelper.getPlanLabel(productId, contexts).split(",");
                returnPlanTitle = planName[0];
            }
            else if (PaySubsHelper.isCallplan02Product(productId)) {
                // Plan-02 products take the first element of plan02GroupInfo.
                String[] planName = contexts.getString(ResourceIds.plan02GroupInfo).split(",");
                returnPlanTitle = planName[0];
            }
            else if (PaySubsHelper.isCallplan12Prefix(productId)) {
                // Ids accepted by isCallplan12Prefix take the first element of plan12GroupInfo.
                // This test comes before the wider 12-to-21 range check below.
                String[] planName = contexts.getString(ResourceIds.plan12GroupInfo).split(",");
                returnPlanTitle = planName[0];
            }
            else if (PaySubsHelper.isCallplanRange12To21(productId) || PaySubsHelper.isTrial15Or16(productId) || PaySubsHelper.isOneTimeCallplan(productId)) {
                String[] planName = null;
                if (PaySubsHelper.isArGroupPrefix(productId)) {
                    planName = PaySubsHelper.getCallplanName(contexts, productId).split(",");
                }
                else {
                    planName = PaySubsHelper.getOneTimeProductName(contexts, productId).split(",");
                }
                returnPlanTitle = planName[0];
            }
            else {
                // Unrecognised ids are logged under the tag "PackageUtils" together with the id,
                // and they produce "". Callers should therefore read an empty title as an unknown
                // product.
                CMTracer.info("PackageUtils", "product id :" + productId);
                returnPlanTitle = "";
            }
        }
        return returnPlanTitle;
    }

    /**
     * 获取计划键。
     * 
     * @param productId
     *            计划产品编号;
     * 
     * @return 计划键;
     */
    public static String getPlanKey(String productId) {
        // The branches mirror getPlanId id for id and in the same order. Each one returns the
        // session's ...ProductId field instead of the canUse...Id field, and a null productId
        // falls through every equals test.
        if ("CM_AND_IAP_FENMENIX_01".equals(productId) || "CM_AND_IAP_NEW_FENMENIX_01".equals(productId)
            || "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".equals(productId)
            || "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00".equals(productId))
        {
            // All four plan-01 forms resolve to plan01ProductId here. buildPlanInfo, in contrast,
            // uses plan01ZeroProductId for _00 group ids.
            return AccountSession.getInstance().plan01ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_02".equals(productId)) {
            return AccountSession.getInstance().newPlan02ProductId;
        }
        else if ("CM_AND_IAP_FENMENIX_06".equals(productId) || "CM_AND_IAP_FENMENIX_06_00".equals(productId)) {
            return AccountSession.getInstance().plan06ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(productId)
            || "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00".equals(productId))
        {
            return AccountSession.getInstance().plan06UpgradeProductId;
        }
        else if ("CM_AND_IAP_FENMENIX_11".equals(productId) || "CM_AND_IAP_FENMENIX_11_00".equals(productId)) {
            // Plan 11 and 11_00 both resolve to plan11ProductId.
            return AccountSession.getInstance().plan11ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_12".equals(productId)) {
            return AccountSession.getInstance().plan12ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_13".equals(productId)) {
            return AccountSession.getInstance().plan13ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_02".equals(productId)) {
            return AccountSession.getInstance().newPlan02ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_14".equals(productId)) {
            return AccountSession.getInstance().plan14ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_15".equals(productId)) {
            return AccountSession.getInstance().plan15ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_17".equals(productId)) {
            return AccountSession.getInstance().plan17ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_16".equals(productId)) {
            return AccountSession.getInstance().plan16ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_18".equals(productId)) {
            return AccountSession.getInstance().plan18ProductId;
        }
        else if ("CM_AND_IAP_FENMENIX_11".equals(productId)) {
            return AccountSession.getInstance().newSubsPlan11ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_19".equals(productId)) {
            return AccountSession.getInstance().plan19ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_20".equals(productId)) {
            return AccountSession.getInstance().plan20ProductId;
        }
        else if ("CM_AND_IAP_NEW_FENMENIX_21".equals(productId)) {
            return AccountSession.getInstance().plan21ProductId;
        }
        else {
            // Unlisted base plans resolve through CallingPlans.getPlanGroup. getPlanId uses
            // getAltPlanGroup for the same case.
            if (CallingPlans.isBasePlan(productId)) {
                return CallingPlans.getPlanGroup(productId, false, "");
            }
            else {
                // Unknown ids are returned unchanged, in the same way as getPlanId.
                return productId;
            }

        }
    }

    /**
     * Resolves a group id to a session product id by substring match and returns "" when nothing
     * matches. productId must be non-null because contains is called on it. Since matching uses
     * contains, the first pattern found anywhere in the id wins: an id containing
     * "ar_group_cm_and_iap_fenmenix_12" is caught by the first test even if it also contains a
     * later pattern. buildPlanInfo calls this for ids that PaySubsHelper.isCallplanRange12To21
     * accepts.
     */
    public static String getPlanKeyFromName(String productId) {
        if (productId.contains("ar_group_cm_and_iap_fenmenix_12")) {
            return AccountSession.getInstance().plan12ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_13")) {
            return AccountSession.getInstance().plan13ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_new_fenmenix_02")) {
            // This pattern has the "new_" segment, unlike the numbered patterns around it.
            return AccountSession.getInstance().newPlan02ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_14")) {
            return AccountSession.getInstance().plan14ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_15")) {
            return AccountSession.getInstance().plan15ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_17")) {
            return AccountSession.getInstance().plan17ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_16")) {
            return AccountSession.getInstance().plan16ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_18")) {
            return AccountSession.getInstance().plan18ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_11")) {
            // The plan-11 group maps to newSubsPlan11ProductId, not to plan11ProductId as
            // getPlanKey does for the plain id.
            return AccountSession.getInstance().newSubsPlan11ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_19")) {
            return AccountSession.getInstance().plan19ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_20")) {
            return AccountSession.getInstance().plan20ProductId;
        }
        else if (productId.contains("ar_group_cm_and_iap_fenmenix_21")) {
            return AccountSession.getInstance().plan21ProductId;
        }
        else {
            // No match yields an empty string rather than null, and buildPlanInfo stores that
            // value directly as planKey.
            return "";
        }
    }

    /**
     * 组合计划 (计划名 & 数量 & 描述) 的描述字符串。
     * 
     * @param packageTitle
     *            计划包标题;
     * @param quantity
     *            此计划包的数量, 为 0 时不显示;
     * @param planDescription
     *            计划包的描述;
     * @param app
     *            应用程序当前上下文; <return>String 合并后的计划描述</return>
     */
    public final String buildDescription(String packageTitle, int quantity, String planDescription, KexinApp app) {
        // packageTitle must be non-null, because the StringBuffer(String) constructor throws on
        // null. Every caller in this class passes either a literal, a resource string or a display
        // name.
        StringBuffer description = new StringBuffer(packageTitle);

        // Only zero suppresses the quantity text, so a negative value would still be appended. For
        // example, ("Mini Package", 3, "S") gives "Mini Package", a space, the packageQuantity
        // text formatted with "3", then ": S". With a quantity of 0 the result is "Mini Package:
        // S".
        if (0 != quantity) {
            description.append(" ");
            // The quantity is converted to a string and passed as the format argument of the
            // packageQuantity resource.
            description.append(app.getString(ResourceIds.packageQuantity, String.valueOf(quantity)));
        }
        // The ": " separator is always added, even when planDescription is empty.
        description.append(": ").append(planDescription);
        return description.toString();
    }

    /**
     * 构建计划信息。
     * 
     * @param planId
     *            计划编号;
     * @param accountType
     *            账户类型 (1 或 44);
     * @param activatedDate
     *            激活时间;
     * 
     * @return 当前计划信息对象;
     */
    public PlanInfo buildPlanInfo(String planId, int accountType, String activatedDate) {
        KexinApp app = KexinApp.getInstance();
        PlanInfo planInfo = new PlanInfo();

        // An empty planId returns a PlanInfo whose six fields are all still null, because the
        // check runs before productId is set.
        if (StringHelper.isEmpty(planId)) return planInfo;

        // From here on productId always holds the input. If no branch below matches, it is the
        // only field that gets set.
        planInfo.productId = planId;
        // accountType selects one of three groups: 1 covers trial and subscription group ids, 44
        // covers the legacy CM_AND_NEWCALLINGPLAN ids, and every other value takes the final
        // branch for ar_group_mc ids.
        if (1 == accountType) {
            // The four 3-day trial ids are matched exactly. Each uses trialPlanTitle, the first
            // element of a price list, the id itself as planKey, and a description with quantity 3
            // whose name comes from getTrialPackageName.
            if ("ar_group_cm_and_iap_fenmenix_trial_3day_01".equals(planId)) {
                String[] t = app.getString(ResourceIds.miniPlanPrices).split(",");
                planInfo.title = app.getString(ResourceIds.trialPlanTitle);
                planInfo.price = t[0];
                // Without an activation date, the summary is the plain summary resource formatted
                // with the price. With a date, the active summary resource is formatted with that
                // date. For example, if the first element of miniPlanPrices is P and the date is
                // empty, the summary is miniPlanSummary filled with P.
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.miniPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.miniPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = planId;
                // Quantity 3 makes buildDescription insert the packageQuantity text, and
                // getTrialPackageName maps this id to "Mini Package".
                planInfo.description = buildDescription(getTrialPackageName(planId), 3, planInfo.summary, app);
            }
            else if ("ar_group_cm_and_iap_fenmenix_trial_3day_06".equals(planId)) {
                String[] t = app.getString(ResourceIds.mediumTrialPlanPrices).split(",");
                planInfo.title = app.getString(ResourceIds.trialPlanTitle);
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = planId;
                planInfo.description = buildDescription(getTrialPackageName(planId), 3, planInfo.summary, app);
            }
            // for New Large
            else if ("ar_group_cm_and_iap_fenmenix_trial_3day_large_06".equals(planId)) {
                // The large trial takes its price from largeTextTrialPlanPrices but formats its
                // summary with the medium summary resources.
                String[] t = app.getString(ResourceIds.largeTextTrialPlanPrices).split(",");
                planInfo.title = app.getString(ResourceIds.trialPlanTitle);
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = planId;
                planInfo.description = buildDescription(getTrialPackageName(planId), 3, planInfo.summary, app);
            }
            // for New Unlimited.
            else if ("ar_group_cm_and_iap_fenmenix_trial_3day_11".equals(planId)) {
                // The unlimited trial is the one trial id that getTrialPackageName does not name
                // explicitly; it receives "Unlimited Package" from that method's fallback.
                String[] t = app.getString(ResourceIds.unlimitedPlanPrices).split(",");
                planInfo.title = app.getString(ResourceIds.trialPlanTitle);
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.unlimitedPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.unlimitedPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = planId;
                planInfo.description = buildDescription(getTrialPackageName(planId), 3, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_cm_and_iap_new_fenmenix_01_upgrade")) {
                String[] t = null;
                // An id ending in "_00" takes miniPlanPrices and plan01ZeroProductId. Any other id
                // takes miniUpgradePlanPrices and plan01ProductId.
                if (planId.endsWith("_00")) {
                    t = app.getString(ResourceIds.miniPlanPrices).split(",");
                    planInfo.planKey = AccountSession.getInstance().plan01ZeroProductId;
                }
                else {
                    t = app.getString(ResourceIds.miniUpgradePlanPrices).split(",");
                    planInfo.planKey = AccountSession.getInstance().plan01ProductId;
                }
                // The title is packageTitle formatted with the upper-cased package name. The
                // description below uses the mixed-case name and quantity 0, so nothing but ":
                // summary" follows the name.
                planInfo.title = app.getString(ResourceIds.packageTitle, "Mini Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.miniPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.miniPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.description = buildDescription("Mini Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_cm_and_iap_fenmenix_06")) {
                String[] t = null;
                if (planId.endsWith("_00")) {
                    t = app.getString(ResourceIds.mediumTrialPlanPrices).split(",");
                    planInfo.planKey = AccountSession.getInstance().plan06ZeroProductId;
                }
                else {
                    t = app.getString(ResourceIds.mediumPlanPrices).split(",");
                    planInfo.planKey = AccountSession.getInstance().plan06ProductId;
                }
                planInfo.title = app.getString(ResourceIds.packageTitle, "Medium Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.description = buildDescription("Medium Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_cm_and_iap_new_fenmenix_06_upgrade")) {
                String[] t = null;
                if (planId.endsWith("_00")) {
                    t = app.getString(ResourceIds.largeTextTrialPlanPrices).split(",");
                    planInfo.planKey = AccountSession.getInstance().plan06UpgradeZeroProductId;
                }
                else {
                    t = app.getString(ResourceIds.largeTextPlanPrices).split(",");
                    planInfo.planKey = AccountSession.getInstance().plan06UpgradeProductId;
                }
                planInfo.title = app.getString(ResourceIds.packageTitle, "Large Text Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.description = buildDescription("Large Text Package", 0, planInfo.summary, app);
            }
            // for Unlimited
            else if (planId.contains("ar_group_cm_and_iap_fenmenix_11")) {
                String[] t = null;
                // Both forms read the same unlimitedPlanPrices list; only the session key differs,
                // with plan11ZeroProductId for "_00".
                if (planId.endsWith("_00")) {
                    t = app.getString(ResourceIds.unlimitedPlanPrices).split(",");
                    planInfo.planKey = AccountSession.getInstance().plan11ZeroProductId;
                }
                else {
                    t = app.getString(ResourceIds.unlimitedPlanPrices).split(",");
                    planInfo.planKey = AccountSession.getInstance().plan11ProductId;
                }
                planInfo.title = app.getString(ResourceIds.packageTitle, "Unlimited Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.unlimitedPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.unlimitedPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.description = buildDescription("Unlimited Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_cm_and_iap_new_fenmenix_02")) {
                // For the new 02 group, the price is the first element of plan02GroupInfo and the
                // key is newPlan02ProductId. When no date is given, the summary uses
                // miniPlanAltSummary.
                String[] t = app.getString(ResourceIds.plan02GroupInfo).split(",");
                planInfo.planKey = AccountSession.getInstance().newPlan02ProductId;
                planInfo.title = app.getString(ResourceIds.packageTitle, "Mini Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.miniPlanAltSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.miniPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.description = buildDescription("Mini Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_cm_and_iap_fenmenix_12")) {
                // This check comes before isCallplanRange12To21, so plan-12 group ids are handled
                // here. They get a fixed literal planKey rather than a session field, a title
                // built from the plan12Name resource, and the weekly summary resources.
                String[] t = app.getString(ResourceIds.plan12GroupInfo).split(",");
                planInfo.planKey = "ar_group_cm_and_iap_fenmenix_12_01";
                planInfo.title = app.getString(ResourceIds.packageTitle, app.getString(ResourceIds.plan12Name).toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.weeklyPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.weeklyPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.description = buildDescription(app.getString(ResourceIds.plan12Name), 0, planInfo.summary, app);
            }
            else if (PaySubsHelper.isCallplanRange12To21(planId)) {
                String[] name = PaySubsHelper.getCallplanName(app, planId).split(",");
                planInfo.planKey = getPlanKeyFromName(planId);
                String displayName = PaySubsHelper.getPackageDisplayName(app, planId, planId);
                planInfo.title = app.getString(ResourceIds.packageTitle, displayName.toUpperCase());
                planInfo.price = name[0];
                // Unlike the other branches, summaries here use the originalPrice resource
                // formatted with the price whenever no activation date is given.
                String original = app.getString(ResourceIds.originalPrice, planInfo.price);
                int days = 0;
                // A list with fewer than four elements throws ArrayIndexOutOfBoundsException, and
                // a non-numeric fourth element throws NumberFormatException. Both are caught, so
                // days falls back to 0. For example, "P,x,y,30" gives 30, and "P,x,y" gives 0.
                try {
                    days = Integer.parseInt(name[3]);
                }
                catch (Exception e) {
                    // 无法解析时长时按 0 处理
                    days = 0;
                }
                // The summary resource depends only on days: 7 is weekly, 30 monthly, 90
                // quarterly, 180 half-year, and any other value, including the fallback 0, is
                // yearly. The activation date only changes the format argument, which is the date
                // when present and original otherwise.
                if (7 == days) {
                    planInfo.summary = app.getString(ResourceIds.weeklyPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? original : activatedDate);
                }
                else if (30 == days) {
                    planInfo.summary = app.getString(ResourceIds.monthlyPlanSummary, StringHelper.isEmpty(activatedDate) ? original : activatedDate);
                }
                else if (90 == days) {
                    planInfo.summary = app.getString(ResourceIds.quarterlyPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? original : activatedDate);
                }
                else if (180 == days) {
                    planInfo.summary = app.getString(ResourceIds.halfYearPlanSummary, StringHelper.isEmpty(activatedDate) ? original : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.yearlyPlanSummary, StringHelper.isEmpty(activatedDate) ? original : activatedDate);
                }
                // The description uses the mixed-case display name with quantity 0.
                planInfo.description = buildDescription(displayName, 0, planInfo.summary, app);
            }
        }
        else if (44 == accountType) {
            // For type 44, price holds the title text from getPlanTitle, and title holds
            // SkuMapper's plan description upper-cased. planKey and description are never set on
            // this path and stay null.
            planInfo.price = getPlanTitle(planId);
            planInfo.title = new SkuMapper().getPlanDescription(app, planId).toUpperCase();
            // Only the four legacy ids receive a summary: 04 uses the mini resources, 03 and 02
            // the medium ones, and 01 the unlimited ones. Without a date, the Alt summary
            // resources are formatted with the price field, meaning the title text. Any other id
            // leaves summary null.
            if ("CM_AND_NEWCALLINGPLAN_04".equals(planId)) {
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.miniPlanAltSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.miniPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }

            }
            else if ("CM_AND_NEWCALLINGPLAN_03".equals(planId)) {
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanAltSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
            }
            else if ("CM_AND_NEWCALLINGPLAN_02".equals(planId)) {
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanAltSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
            }
            else if ("CM_AND_NEWCALLINGPLAN_01".equals(planId)) {
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.unlimitedPlanAltSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.unlimitedPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
            }
        }
        else {
            // Other account types match ar_group_mc ids by substring and take planKey from the
            // session's mcPlan fields. An id matching none of them leaves every field except
            // productId null.
            if (planId.contains("ar_group_mc_cm_and_iap_fenmenix_01")) {
                String[] t = app.getString(ResourceIds.miniPlanPrices).split(",");
                planInfo.title = app.getString(ResourceIds.packageTitle, "Small Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.miniPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.miniPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = AccountSession.getInstance().mcPlan01ProductId;
                planInfo.description = buildDescription("Small Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_mc_cm_and_iap_fenmenix_06")) {
                // The mc 06 group is titled Medium Package but takes its price from
                // largeTextPlanPrices.
                String[] t = app.getString(ResourceIds.largeTextPlanPrices).split(",");
                planInfo.title = app.getString(ResourceIds.packageTitle, "Medium Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.mediumPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = AccountSession.getInstance().mcPlan06ProductId;
                planInfo.description = buildDescription("Medium Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_mc_cm_and_iap_fenmenix_11")) {
                String[] t = app.getString(ResourceIds.unlimitedPlanPrices).split(",");
                // The mc 11 group is titled Large Package while drawing its price and summaries
                // from the unlimited resources.
                planInfo.title = app.getString(ResourceIds.packageTitle, "Large Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.unlimitedPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.unlimitedPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = AccountSession.getInstance().mcPlan11ProductId;
                planInfo.description = buildDescription("Large Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_mc_cm_and_iap_fenmenix_03")) {
                // The mc 03 and mc 04 groups are both titled Quarterly Package and use the
                // quarterly summaries. They differ only in price list (mcPlan03Prices or
                // mcPlan04Prices) and in session key.
                String[] t = app.getString(ResourceIds.mcPlan03Prices).split(",");
                planInfo.title = app.getString(ResourceIds.packageTitle, "Quarterly Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.quarterlyPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.quarterlyPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = AccountSession.getInstance().mcPlan03ProductId;
                planInfo.description = buildDescription("Quarterly Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_mc_cm_and_iap_fenmenix_02")) {
                // The mc 02 group is titled Monthly Package and formats its summaries with the
                // mini resources.
                String[] t = app.getString(ResourceIds.mcPlan02Prices).split(",");
                planInfo.title = app.getString(ResourceIds.packageTitle, "Monthly Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.miniPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.miniPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = AccountSession.getInstance().mcPlan02ProductId;
                planInfo.description = buildDescription("Monthly Package", 0, planInfo.summary, app);
            }
            else if (planId.contains("ar_group_mc_cm_and_iap_fenmenix_04")) {
                String[] t = app.getString(ResourceIds.mcPlan04Prices).split(",");
                planInfo.title = app.getString(ResourceIds.packageTitle, "Quarterly Package".toUpperCase());
                planInfo.price = t[0];
                if (StringHelper.isEmpty(activatedDate)) {
                    planInfo.summary = app.getString(ResourceIds.quarterlyPlanSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                else {
                    planInfo.summary = app.getString(ResourceIds.quarterlyPlanActiveSummary, StringHelper.isEmpty(activatedDate) ? planInfo.price : activatedDate);
                }
                planInfo.planKey = AccountSession.getInstance().mcPlan04ProductId;
                planInfo.description = buildDescription("Quarterly Package", 0, planInfo.summary, app);
            }
        }
        // Callers get a fresh object on every call, with only the fields of the matched branch
        // filled in.
        return planInfo;
    }

    /**
     * get trial package name.
     * 
     * @param planId
     *            package id
     * 
     * @return package name
     */
    public String getTrialPackageName(String planId) {
        KexinApp.getInstance();
        String packageName = "";

        // Only the three listed trial ids get a specific name. Any other input, including null,
        // the 3-day unlimited trial or a non-trial id, yields "Unlimited Package". The result is
        // therefore meaningful only for the trial ids that buildPlanInfo passes in.
        if ("ar_group_cm_and_iap_fenmenix_trial_3day_01".equals(planId)) {
            packageName = "Mini Package";
        }
        else if ("ar_group_cm_and_iap_fenmenix_trial_3day_06".equals(planId)) {
            packageName = "Medium Package";
        }
        // for New Large
        else if ("ar_group_cm_and_iap_fenmenix_trial_3day_large_06".equals(planId)) {
            packageName = "Large Text Package";
        }
        else {
            packageName = "Unlimited Package";
        }
        return packageName;
    }

}
