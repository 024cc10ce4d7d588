package app.product;

import app.fenmenix.text.FenmeNixText;
import app.fenmenix.text.ConfigUsPackageGroup;
import app.util.CMTracer;
import app.util.StringHelper;

public abstract class FenmeNixGroupUtil {
    /**
     * Checks only package2 and package1, highest first. Package3 and package4 are ignored. The
     * group must be non-null.
     */
    public static String getPrimaryGroupId(ConfigUsPackageGroup group) {
        if (!StringHelper.isEmpty(group.package2)) {
            return group.package2;
        } else if (!StringHelper.isEmpty(group.package1)) {
            return group.package1;
        } else {
            return ConfigUsPackageGroup.fenmeNix16Group;
        }
    }

    /**
     * Checks package3 down to package1. If all are empty, it falls back to FenmeNix17Group
     * rather than the 16 group used above.
     */
    public static String getGroupIdWithFallback(ConfigUsPackageGroup group) {
        if (!StringHelper.isEmpty(group.package3)) {
            return group.package3;
        } else if (!StringHelper.isEmpty(group.package2)) {
            return group.package2;
        } else if (!StringHelper.isEmpty(group.package1)) {
            return group.package1;
        } else {
            return ConfigUsPackageGroup.fenmeNix17Group;
        }
    }

    /**
     * If all four are empty, it falls back to FenmeNix13Group.
     */
    public static String getGroupIdWithDeepFallback(ConfigUsPackageGroup group) {
        // 当package4不为空， 取package4， package3不为空，取package3， 以此类推
        if (!StringHelper.isEmpty(group.package4)) {
            return group.package4;
        } else if (!StringHelper.isEmpty(group.package3)) {
            return group.package3;
        } else if (!StringHelper.isEmpty(group.package2)) {
            return group.package2;
        } else if (!StringHelper.isEmpty(group.package1)) {
            return group.package1;
        } else {
            return ConfigUsPackageGroup.fenmeNix13Group;
        }
    }

    /**
     * When package4 is set, package3 is returned even if it is empty. With only package1 set, it
     * falls through to FenmeNix17Group.
     */
    public static String getShiftedGroupId(ConfigUsPackageGroup group) {
        // returns the package one level below the highest non-empty one
        if (!StringHelper.isEmpty(group.package4)) {
            return group.package3;
        } else if (!StringHelper.isEmpty(group.package3)) {
            return group.package2;
        } else if (!StringHelper.isEmpty(group.package2)) {
            return group.package1;
        } else {
            return ConfigUsPackageGroup.fenmeNix17Group;
        }
    }

    /**
     * Keeps everything up to and including the last underscore, so "a_b_c" gives "a_b_". Empty
     * input, or input without an underscore, is returned unchanged.
     */
    public static String getGroupPrefix(String group) {
        if (!StringHelper.isEmpty(group) && group.contains("_")) {
            int endIndex = group.lastIndexOf("_");
            int length = group.length();
            if (length >= endIndex + 1)
                return group.substring(0, endIndex + 1);
            else
                return group.substring(0, endIndex);
        }
        return group;
    }

    /**
     * Keeps what follows the last underscore, so "a_b_c" gives "c" and "a_" gives "".
     */
    public static String getGroupSuffix(String s) {
        if (!StringHelper.isEmpty(s) && s.contains("_")) {
            int beginIndex = s.lastIndexOf("_");
            int length = s.length();
            if (length >= beginIndex + 1)
                return s.substring(beginIndex + 1, length);
            else
                return s.substring(beginIndex, length);
        }
        return s;
    }

    /**
     * Joins the plan key's prefix with the group part's suffix. For example, prefix "x_y_" and
     * group "g_2" give "x_y_2". Returns "" if either input is empty.
     */
    public static String buildGroupKey(String groupPart, String simplifyPlan) {
        if (StringHelper.isEmpty(groupPart) || StringHelper.isEmpty(simplifyPlan))
            return "";
        String key = FenmeNixText.getPlanKey(simplifyPlan);
        String groupPrefix = getGroupPrefix(key);
        String groupSuffix = getGroupSuffix(groupPart);
        return groupPrefix + groupSuffix;
    }

    /**
     * Only these two package5 values map to a SKU. Any other value, including empty, gives "".
     */
    public static String getTrialPlanSku(ConfigUsPackageGroup group) {
        if ("ar_group_cm_and_iap_fenmenix_trial_3day_15".equals(group.package5)) {
            return "CM_AND_IAP_NEW_FENMENIX_15";
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_16".equals(group.package5)) {
            return "CM_AND_IAP_NEW_FENMENIX_16";
        }
        return "";
    }

    /**
     * The trial SKU may be "". In that case an empty package1 matches it. Package1 to package3
     * must be non-null because equals is called on them.
     */
    public static String getRenewedPlan(ConfigUsPackageGroup group) {
        String productId = FenmeNixGroupUtil.getTrialPlanSku(group);
        if (group.package1.equals(productId)) {
            if (!StringHelper.isEmpty(group.package2)) {
                return group.package2;
            } else {
                return ConfigUsPackageGroup.fenmeNix16Group;
            }
        } else if (group.package2.equals(productId)) {
            if (!StringHelper.isEmpty(group.package3)) {
                return group.package3;
            } else {
                return ConfigUsPackageGroup.fenmeNix17Group;
            }
        } else if (group.package3.equals(productId)) {
            if (!StringHelper.isEmpty(group.package4)) {
                return group.package4;
            } else {
                return ConfigUsPackageGroup.fenmeNix13Group;
            }
        } else {
            return ConfigUsPackageGroup.fenmeNix13Group;
        }
    }

    /**
     * Check whether is subscribed plan or not
     *
     * @param buyedPlan subscribed plan
     * @param fenmeNix trial plan or non-subscribed plan
     * @return true represents is the same level plan. else represents not
     */
    public static boolean isSubscribedGroup(String buyedPlan, String fenmeNix) {
        if (StringHelper.isEmpty(buyedPlan) || StringHelper.isEmpty(fenmeNix)) {
            return false;
        }
        // Only fenmeNix goes through getPlanKey. buyedPlan's prefix is taken directly, so it
        // must already be in plan-key form for the prefixes to match.
        String mComingPlan = FenmeNixText.getPlanKey(fenmeNix);
        String mFenmeNixGroup = FenmeNixGroupUtil.getGroupPrefix(mComingPlan);
        String mSubscribedGroup = FenmeNixGroupUtil.getGroupPrefix(buyedPlan);
        CMTracer.info("SubsUpOrDeManager", "subsGroupId:" + mComingPlan + " buyed:" + buyedPlan);
        if (mSubscribedGroup.equals(mFenmeNixGroup)) {
            return true;
        }

        return false;
    }

    /**
     * Check is single group plan or not: package3 and package4 are both empty
     */
    public static boolean isSingleGroup(ConfigUsPackageGroup group) {
        return StringHelper.isEmpty(group.package3) && StringHelper.isEmpty(group.package4);
    }
}
