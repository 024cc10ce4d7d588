/*
 * Classifies plan strings in two ways. Upper-case plan codes are matched exactly and
 * case-sensitively by isPlanXX. Group ids are matched by prefix in isPlanXXGroup, or by substring
 * in containsPlanGroup and isCmnPlanGroup. The period predicates and the lookup methods combine
 * both checks. A match is turned into a package list, read from a preference keyed by the code
 * with a string resource as fallback, or into a description, a hint, or a group id taken from
 * PlanGroupConfig. All methods are static. The remaining helpers divide integer prices by 100 and
 * test fixed integer values.
 */
package app.fenmenix.text;

import android.content.Context;

import app.fenmenix.config.PlanGroupConfig;
import app.db2.CallPlanDao;
import app.db2.AppPreferences;

import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

import app.resources.ResourceIds3;

/**
 * Static helpers that map upper-case plan codes (MC_CM_AND_IAP_FENMENIX_xx) and lower-case
 * group ids (ar_group_... prefixes) to packages, descriptions and hints.
 */
public abstract class CallingPlans {

  /**
   * Values accepted by containsCode. Their order does not matter, because the scan stops at the
   * first equal entry.
   */
  public static final int[] codes = new int[]{32, 61, 31, 33, 60, 45, 48, 43, 46};

  /**
   * Linear scan over codes, so the result is true only for one of the nine listed values.
   */
  public static boolean containsCode(final int code) {
    for (int _code : codes) {
      if (_code == code) {
        return true;
      }
    }
    return false;
  }


  /**
   * True for a group id found anywhere in the string, or for an exact upper-case code among 01,
   * 06, 11, 03, 02 and 04. Empty input returns false before any matching is done.
   */
  public static boolean isAnyPlanOrGroup(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }

    // The cmn group ids count here only for 01, 06 and 11, because isCmnPlanGroup lists nothing
    // else and the plain group strings do not occur inside the cmn ones.
    if (containsPlanGroup(rData) || isCmnPlanGroup(rData)
        || isPlan01(rData) || isPlan06(rData) || isPlan11(rData)
        || isPlan03(rData) || isPlan02(rData) || isPlan04(rData)) {
      return true;
    }
    return false;
  }

  /**
   * Substring test, so any string that embeds a plain group id matches, for example
   * "ar_group_mc_cm_and_iap_fenmenix_06_x" or the same id with text before it.
   */
  public static boolean containsPlanGroup(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }
    if (rData.contains("ar_group_mc_cm_and_iap_fenmenix_01") || rData.contains("ar_group_mc_cm_and_iap_fenmenix_06") || rData.contains("ar_group_mc_cm_and_iap_fenmenix_11")
        || rData.contains("ar_group_mc_cm_and_iap_fenmenix_03") || rData.contains("ar_group_mc_cm_and_iap_fenmenix_02") || rData.contains("ar_group_mc_cm_and_iap_fenmenix_04")) {
      return true;
    }

    return false;
  }

  /**
   * The codes are lower-cased before comparing, so "mc_cm_and_iap_fenmenix_01" is accepted while
   * "MC_CM_AND_IAP_FENMENIX_01" fails this test and the group tests, and returns false.
   */
  public static boolean isKnownPlanCode(String rData) {
    if ("MC_CM_AND_IAP_FENMENIX_01".toLowerCase().equals(rData) || "MC_CM_AND_IAP_FENMENIX_06".toLowerCase().equals(rData) || "MC_CM_AND_IAP_FENMENIX_11".toLowerCase().equals(rData)
        || "MC_CM_AND_IAP_FENMENIX_03".toLowerCase().equals(rData) || "MC_CM_AND_IAP_FENMENIX_02".toLowerCase().equals(rData) || "MC_CM_AND_IAP_FENMENIX_04".toLowerCase().equals(rData)) {
      return true;
    }

    if (containsPlanGroup(rData) || isCmnPlanGroup(rData)) {
      return true;
    }

    return false;
  }

  /**
   * Substring test for the cmn group ids of 01, 06 and 11 only.
   */
  public static boolean isCmnPlanGroup(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }
    if (rData.contains("ar_group_mc_cm_and_iap_cmn_fenmenix_01")
        || rData.contains("ar_group_mc_cm_and_iap_cmn_fenmenix_06")
        || rData.contains("ar_group_mc_cm_and_iap_cmn_fenmenix_11")) {
      return true;
    }

    return false;
  }

  /**
   * Covers codes and prefix-matched group ids for 01, 02, 03 and 04; neither form of 06 or 11 is
   * accepted.
   */
  public static boolean isAnyPlan(String rData) {

    if (isPlan01Group(rData)
        || isPlan03Group(rData) || isPlan02Group(rData) || isPlan04Group(rData)
        || isPlan01(rData) || isPlan03(rData) || isPlan02(rData) || isPlan04(rData)) {
      return true;
    }

    return false;
  }

  /**
   * Only exact upper-case codes count here; a group id such as
   * "ar_group_mc_cm_and_iap_fenmenix_01" returns false.
   */
  public static boolean isBasePlan(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }

    if (isPlan01(rData) || isPlan06(rData) || isPlan11(rData) || isPlan03(rData) || isPlan02(rData) || isPlan04(rData)) {
      return true;
    }

    return false;
  }


  /**
   * Exact, case-sensitive match on the literal, so null or a lower-case code gives false. The
   * other isPlanXX methods follow the same pattern.
   */
  public static boolean isPlan04(String rData) {
    if ("MC_CM_AND_IAP_FENMENIX_04".equals(rData))
      return true;
    return false;
  }

  /**
   * Prefix match on either the plain or the cmn group id, so any suffix is allowed. A bare code
   * fails because it does not start with "ar_group". The other isPlanXXGroup methods do the same.
   */
  public static boolean isPlan04Group(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }

    if (rData.startsWith("ar_group_mc_cm_and_iap_fenmenix_04") ||
        rData.startsWith("ar_group_mc_cm_and_iap_cmn_fenmenix_04")) {
      return true;
    }

    return false;
  }

  public static boolean isPlan03(String rData) {
    if ("MC_CM_AND_IAP_FENMENIX_03".equals(rData))
      return true;
    return false;
  }

  public static boolean isPlan03Group(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }

    if (rData.startsWith("ar_group_mc_cm_and_iap_fenmenix_03") ||
        rData.startsWith("ar_group_mc_cm_and_iap_cmn_fenmenix_03")) {
      return true;
    }

    return false;
  }

  public static boolean isPlan01(String rData) {
    if ("MC_CM_AND_IAP_FENMENIX_01".equals(rData))
      return true;
    return false;
  }

  public static boolean isPlan11(String rData) {
    if ("MC_CM_AND_IAP_FENMENIX_11".equals(rData))
      return true;
    return false;
  }

  public static boolean isPlan11Group(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }

    if (rData.startsWith("ar_group_mc_cm_and_iap_fenmenix_11") ||
        rData.startsWith("ar_group_mc_cm_and_iap_cmn_fenmenix_11")) {
      return true;
    }

    return false;
  }

  public static boolean isPlan02(String rData) {
    if ("MC_CM_AND_IAP_FENMENIX_02".equals(rData))
      return true;
    return false;
  }

  public static boolean isPlan02Group(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }

    if (rData.startsWith("ar_group_mc_cm_and_iap_fenmenix_02") ||
        rData.startsWith("ar_group_mc_cm_and_iap_cmn_fenmenix_02")) {
      return true;
    }

    return false;
  }


  public static boolean isPlan01Group(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }

    if (rData.startsWith("ar_group_mc_cm_and_iap_fenmenix_01") ||
            rData.startsWith("ar_group_mc_cm_and_iap_cmn_fenmenix_01")) {
      return true;
    }

    return false;
  }


  public static boolean isPlan06(String rData) {
    if ("MC_CM_AND_IAP_FENMENIX_06".equals(rData)) {
      return true;
    }
    return false;

  }

  public static boolean isPlan06Group(String rData) {

    if (StringHelper.isEmpty(rData)) {
      return false;
    }

    if (rData.startsWith("ar_group_mc_cm_and_iap_fenmenix_06") ||
      rData.startsWith("ar_group_mc_cm_and_iap_cmn_fenmenix_06")) {
          return true;
    }

    return false;
  }

  public static boolean isBillingEnabled() {
    return CallPlanDao.isBillingEnabled();
  }

  /**
   * Builds the title line plus one description line, both ending in a newline. A price3 of 0 picks
   * the default description; otherwise the extra-package format is filled with price3, for example
   * 5.
   */
  public static String buildMessage(String title, int price1, int price2, int price3) {

    StringBuilder sb = new StringBuilder();
    sb.append(title);
    sb.append("\n");

    if (price3 == 0) {
      sb.append(KexinApp.getInstance().getString(ResourceIds3.defaultPackageDesc));
      sb.append("\n");
    } else {
      sb.append(KexinApp.getInstance().getString(ResourceIds3.extraPackageDescFormat, price3));
      sb.append("\n");
    }

    return sb.toString();
  }

  /**
   * With digit set, the name is treated as a group id, and an unrecognised one yields an empty
   * detail. Unlike buildMessage, the result has no trailing newline.
   */
  public static String buildMessageWithName(String title, int price1, int price2, boolean digit, String name) {
    StringBuilder sb = new StringBuilder();
    sb.append(title).append("\n");

    String desc = digit ? getPlanHintDetail(name) : KexinApp.getInstance().getString(ResourceIds3.defaultPackageDesc);
    sb.append(desc);

    return sb.toString();
  }


  /**
   * Looks up the package list in a preference keyed by multiCountryTelviVexKey plus the plan code,
   * and uses the resource default when the stored value is empty. getPlan06Packages,
   * getPlan01Packages, getPlan03Packages, getPlan04Packages and getPlan02Packages work the same
   * way.
   */
  public static String[] getPlan11Packages() {
    final Context context = KexinApp.getInstance();
    final String k = AppPreferences.multiCountryTelviVexKey + "MC_CM_AND_IAP_FENMENIX_11";
    String packages = AppPreferences.getString2(k, context);
    if (StringHelper.isEmpty(packages)) {
      packages = context.getString(ResourceIds3.plan11DefaultPackages);
    }
    // String.split drops trailing empty strings, so "a,b," gives two entries and ",a" gives two
    // entries, the first of them "".
    return packages.split(",");
  }

  public static String[] getPlan06Packages() {
    final Context context = KexinApp.getInstance();
    final String k = AppPreferences.multiCountryTelviVexKey + "MC_CM_AND_IAP_FENMENIX_06";
    String packages = AppPreferences.getString2(k, context);
    if (StringHelper.isEmpty(packages)) {
      packages = context.getString(ResourceIds3.plan06DefaultPackages);
    }
    return packages.split(",");
  }


  /**
   * Codes are matched exactly and group ids by prefix, in the order 01, 06, 11, 03, 02, 04. The
   * first three return straight away; the last three go through mPlans.
   */
  public static String[] getPackagesForPlan(String plan1, String[] plan99, String group) {

    String[] mPlans = plan99;

    Context context = KexinApp.getInstance();

    if ("MC_CM_AND_IAP_FENMENIX_01".equals(plan1) ||
        CallingPlans.isPlan01Group(plan1)) {

      final String type = context.getString(ResourceIds3.plan01Desc);
      return getPlan01Packages();
    }

    if ("MC_CM_AND_IAP_FENMENIX_06".equals(plan1) ||
        CallingPlans.isPlan06Group(plan1)) {

      final String type = context.getString(ResourceIds3.plan06Desc);
      return getPlan06Packages();
    }
    if ("MC_CM_AND_IAP_FENMENIX_11".equals(plan1) ||
        CallingPlans.isPlan11Group(plan1)) {

      final String type = context.getString(ResourceIds3.plan11Desc);
      return getPlan11Packages();
    }


    if ("MC_CM_AND_IAP_FENMENIX_03".equals(plan1) || CallingPlans.isPlan03Group(plan1)) {

      mPlans = getPlan03Packages();
    } else if ("MC_CM_AND_IAP_FENMENIX_02".equals(plan1) || CallingPlans.isPlan02Group(plan1)) {

      mPlans = getPlan02Packages();
    } else if ("MC_CM_AND_IAP_FENMENIX_04".equals(plan1) || CallingPlans.isPlan04Group(plan1)) {

      mPlans = getPlan04Packages();
    } else {

      // An unmatched plan yields four null entries, so callers must cope with nulls rather than an
      // empty array.
      mPlans = new String[4];
    }

    return mPlans;
  }

  public static String[] getPlan01Packages() {
    final Context context = KexinApp.getInstance();
    final String k = AppPreferences.multiCountryTelviVexKey + "MC_CM_AND_IAP_FENMENIX_01";
    String packages = AppPreferences.getString2(k, context);
    if (!StringHelper.isEmpty(packages)) {
      return packages.split(",");
    }
    return context.getString(ResourceIds3.plan01DefaultPackages).split(",");
  }

  public static String[] getPlan03Packages() {
    KexinApp context = KexinApp.getInstance();
    final String k = AppPreferences.multiCountryTelviVexKey + "MC_CM_AND_IAP_FENMENIX_03";
    String packages = AppPreferences.getString2(k, context);
    if (!StringHelper.isEmpty(packages)) {
      return packages.split(",");
    }
    return KexinApp.getInstance().getString(ResourceIds3.plan03DefaultPackages).split(",");
  }

  public static String[] getPlan04Packages() {
    KexinApp context = KexinApp.getInstance();
    final String k = AppPreferences.multiCountryTelviVexKey + "MC_CM_AND_IAP_FENMENIX_04";
    String packages = AppPreferences.getString2(k, context);
    if (!StringHelper.isEmpty(packages)) {
      return packages.split(",");
    }
    return KexinApp.getInstance().getString(ResourceIds3.plan04DefaultPackages).split(",");
  }

  public static String[] getPlan02Packages() {
    KexinApp context = KexinApp.getInstance();
    final String k = AppPreferences.multiCountryTelviVexKey + "MC_CM_AND_IAP_FENMENIX_02";
    String packages = AppPreferences.getString2(k, context);
    if (!StringHelper.isEmpty(packages)) {
      return packages.split(",");
    }
    return KexinApp.getInstance().getString(ResourceIds3.plan02DefaultPackages).split(",");
  }

  /**
   * Picks one description resource by plan code or group id. Input that matches none of the six
   * plans returns an empty string.
   */
  public static String getPlanDescription(Context context, String rawData, String group) {

    String plan1 = rawData;
    StringBuilder desc = new StringBuilder(64);

    if ("MC_CM_AND_IAP_FENMENIX_01".equals(plan1) || CallingPlans.isPlan01Group(plan1)) {

      desc.append(context.getString(ResourceIds3.plan01Desc));

    } else if ("MC_CM_AND_IAP_FENMENIX_06".equals(plan1) || CallingPlans.isPlan06Group(plan1)) {

      desc.append(context.getString(ResourceIds3.plan06Desc));

    } else if ("MC_CM_AND_IAP_FENMENIX_11".equals(plan1) || CallingPlans.isPlan11Group(plan1)) {

      desc.append(context.getString(ResourceIds3.plan11Desc));

    } else if ("MC_CM_AND_IAP_FENMENIX_03".equals(plan1) || CallingPlans.isPlan03Group(plan1)) {

      // Plans 03 and 04 share one description resource.
      desc.append(context.getString(ResourceIds3.plan03And04Desc));

    } else if ("MC_CM_AND_IAP_FENMENIX_02".equals(plan1) || CallingPlans.isPlan02Group(plan1)) {

      desc.append(context.getString(ResourceIds3.plan02Desc));

    } else if ("MC_CM_AND_IAP_FENMENIX_04".equals(plan1) || CallingPlans.isPlan04Group(plan1)) {

      desc.append(context.getString(ResourceIds3.plan03And04Desc));

    }

    return desc.toString();
  }

  // plan 01 always maps to the configured group; other plans map to a group id built from the suffix when useGroup is set
  public static String getAltPlanGroup(String plan, boolean useGroup, String suffix) {
    // Plan 01 ignores both useGroup and suffix. For the others with useGroup set, the suffix is
    // appended as is: ("MC_CM_AND_IAP_FENMENIX_03", true, "_a") gives
    // "ar_group_mc_cm_and_iap_fenmenix_03_a", and a null suffix appends "null".
    if (isPlan01(plan)) {
      return PlanGroupConfig.getInstance().plan01AltGroup;
    }
    if (isPlan06(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_06" + suffix;
      }
      return PlanGroupConfig.getInstance().plan06AltGroup;
    }
    if (isPlan11(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_11" + suffix;
      }
      return PlanGroupConfig.getInstance().plan11AltGroup;
    }
    if (isPlan03(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_03" + suffix;
      }
      return PlanGroupConfig.getInstance().plan03AltGroup;
    }
    if (isPlan02(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_02" + suffix;
      }
      return PlanGroupConfig.getInstance().plan02AltGroup;
    }
    if (isPlan04(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_04" + suffix;
      }
      // For 04 without useGroup, the configured alt group replaces plan and reaches the shared
      // return. Any input that is not one of the six codes, such as "foo", comes back unchanged.
      plan = PlanGroupConfig.getInstance().plan04AltGroup;
    }
    return plan;
  }

  /**
   * Same mapping as getAltPlanGroup, using the primary configured groups. Example:
   * ("MC_CM_AND_IAP_FENMENIX_06", true, "_x") gives "ar_group_mc_cm_and_iap_fenmenix_06_x",
   * which isPlan06Group accepts.
   */
  public static String getPlanGroup(String plan, boolean useGroup, String suffix) {
    // Checks run in the same order as in getAltPlanGroup. Codes match exactly, so at most one
    // branch applies.
    if (isPlan01(plan)) {
      return PlanGroupConfig.getInstance().plan01Group;
    }
    if (isPlan06(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_06" + suffix;
      }
      return PlanGroupConfig.getInstance().plan06Group;
    }
    if (isPlan11(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_11" + suffix;
      }
      return PlanGroupConfig.getInstance().plan11Group;
    }
    if (isPlan03(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_03" + suffix;
      }
      return PlanGroupConfig.getInstance().plan03Group;
    }
    if (isPlan02(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_02" + suffix;
      }
      return PlanGroupConfig.getInstance().plan02Group;
    }
    if (isPlan04(plan)) {
      if (useGroup) {
        return "ar_group_mc_cm_and_iap_fenmenix_04" + suffix;
      }
      // As in getAltPlanGroup, 04 without useGroup returns through the final line, and an unknown
      // plan is returned unchanged.
      plan = PlanGroupConfig.getInstance().plan04Group;
    }
    return plan;
  }
  
  /**
   * Only group ids are accepted, since every test is a prefix check on "ar_group". A bare code
   * such as "MC_CM_AND_IAP_FENMENIX_06" returns "". Plans 01 and 02 share a format filled with
   * "1". Plans 06, 03 and 04 share planHintFormat, filled with "6" or "3".
   */
  public static String getPlanHint(String planGroupId) {

    Context context = KexinApp.getInstance();
    if (isPlan01Group(planGroupId) || isPlan02Group(planGroupId)) {
      return context.getString(ResourceIds3.plan01And02HintFormat, "1");
    } else if (isPlan06Group(planGroupId)) {
      return context.getString(ResourceIds3.planHintFormat, "6");
    } else if (isPlan11Group(planGroupId)) {
      return context.getString(ResourceIds3.plan11HintFormat, "1");
    } else if (isPlan03Group(planGroupId) || isPlan04Group(planGroupId)) {
      return context.getString(ResourceIds3.planHintFormat, "3");
    }
    return "";
  }

  /**
   * Same branching as getPlanHint, but with the detail resources. buildMessageWithName reads it
   * when digit is set.
   */
  public static String getPlanHintDetail(String planGroupId) {

    Context context = KexinApp.getInstance();
    if (isPlan01Group(planGroupId) || isPlan02Group(planGroupId)) {
      return context.getString(ResourceIds3.plan01And02HintDetailFormat, "1");
    } else if (isPlan06Group(planGroupId)) {
      return context.getString(ResourceIds3.planHintDetailFormat, "6");
    } else if (isPlan11Group(planGroupId)) {
      return context.getString(ResourceIds3.plan11HintDetailFormat, "1");
    } else if (isPlan03Group(planGroupId) || isPlan04Group(planGroupId)) {
      return context.getString(ResourceIds3.planHintDetailFormat, "3");
    }
    return "";
  }


  /**
   * Integer division truncates toward zero: 4099 gives 40, 99 gives 0, and -150 gives -1.
   */
  public static int getHundreds(final int price) {
    int p = price/100;
    return p;
  }

  public static String toHundredsString(final int price) {
    return String.valueOf(price / 100);
  }

  /**
   * Text that does not parse, including null, "" or "40.5", falls back to 0 and gives "0". "4099"
   * gives "40".
   */
  public static String parseHundreds(final String price) {
    int _price = 0;
    try {
      _price = Integer.parseInt(price);
    } catch (Exception e) {

    }
    return toHundredsString(_price);
  }

  /**
   * Same result as getHundreds.
   */
  public static int getHundredsGroup(final int price) {
    return getHundreds(price);
  }

  public static String toHundredsGroupString(final int price) {
        /*
         price is
         0 : '0',
         4099 : '40',
         */
    return String.valueOf(price / 100);
  }

  /**
   * Same parsing and fallback as parseHundreds, returning toHundredsGroupString of the parsed
   * value.
   */
  public static String parseHundredsGroup(final String price) {
    int _price = 0;
    try {
      _price = Integer.parseInt(price);
    } catch (Exception e) {

    }
    return toHundredsGroupString(_price);
  }

  /**
   * True only for 61 and 43, both of which are also in codes.
   */
  public static boolean isEqualsSign(int cat) {
    if (61 == cat || 43 == cat) {
      return true;
    }
    return false;
  }

  /**
   * Equivalent to 29 <= category <= 34, so 28 and 35 are false.
   */
  public static boolean isFenmeNixCategory(long category) {
    return 29L == category || 30L == category || 31L == category || 32L == category || 33L == category || 34L == category;
  }

  // Period of a multi-country plan, as getPlanHint words it: 01 one month, 02 its subscription
  // form, 03 three months, 04 its subscription form, 06 six months, 11 one year. Each accepts the
  // plan code or its group id; they tell what a plan is and nothing else.
  public static boolean isOneMonthPlan(String rData) {
    return isPlan01(rData) || isPlan01Group(rData);
  }

  public static boolean isOneMonthSubsPlan(String rData) {
    return isPlan02(rData) || isPlan02Group(rData);
  }

  public static boolean isThreeMonthPlan(String rData) {
    return isPlan03(rData) || isPlan03Group(rData);
  }

  public static boolean isThreeMonthSubsPlan(String rData) {
    return isPlan04(rData) || isPlan04Group(rData);
  }

  public static boolean isSixMonthPlan(String rData) {
    return isPlan06(rData) || isPlan06Group(rData);
  }

  /**
   * Because the group check is a prefix test, "ar_group_mc_cm_and_iap_cmn_fenmenix_11_b" counts as
   * a one-year plan.
   */
  public static boolean isOneYearPlan(String rData) {
    return isPlan11(rData) || isPlan11Group(rData);
  }
}
