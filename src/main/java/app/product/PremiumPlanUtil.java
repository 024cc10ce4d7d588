/*
 * Answers premium-plan questions from locally stored state. Prices and description strings come
 * from the cloud premium product id held by ConfigManager, while plan status comes from the
 * product id and remaining time kept in CloudVaultSettings. Product ids are matched against two
 * fixed families, cm-only and cm-and-cmn, each with year, month and week ids. isPaidPlanActive and
 * isPaidPlanExpired split those ids on remaining time, and hasOtherPlan covers any non-empty id
 * outside both families.
 */
package app.product;

import android.content.Context;

import app.alerts.ConfigManager;
import app.backup3.CloudVaultSettings;
import app.chat.support.DateUtils2;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.premium.FeatureGate;
import app.resources.ResourceIds3;
import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

public abstract class PremiumPlanUtil {
    /**
     * Price of the configured cloud premium package, empty for other packages
     */
    public static String getCurrentPackagePrice() {
        // Both families share one price per period, so year, month and week each map to a single
        // string; a null or unknown pid gives "".
        String pid = ConfigManager.getInstance().getCloudPremiumPid();
        if ("ar_group_cm_cloud_premium_year_package".equals(pid)
                || "ar_group_cm_and_cmn_cloud_premium_year_package".equals(pid)) {
            return "29.99";
        } else if ("ar_group_cm_cloud_premium_month_package".equals(pid)
                || "ar_group_cm_and_cmn_cloud_premium_month_package".equals(pid)) {
            return "3.99";
        } else if ("ar_group_cm_cloud_premium_week_package".equals(pid)
                || "ar_group_cm_and_cmn_cloud_premium_week_package".equals(pid)) {
            return "1.99";
        } else {
            return "";
        }
    }

    /**
     * Type 1 selects the trial text; any other value formats the price text. For example, a month
     * package with type 2 gives the month price text filled with "3.99". An unknown pid gives "".
     */
    public static String getPackageDescription(int type) {
        // type 1: trial text, otherwise text with the package price
        String pid = ConfigManager.getInstance().getCloudPremiumPid();
        // Strings are resolved from the application instance, so callers pass no Context.
        Context mContext = KexinApp.getInstance();
        if ("ar_group_cm_cloud_premium_year_package".equals(pid)
                || "ar_group_cm_and_cmn_cloud_premium_year_package".equals(pid)) {
            if (1 == type) {
                return mContext.getString(ResourceIds3.premium_year_trial_text);
            } else {
                // getCurrentPackagePrice reads the pid again instead of reusing the local one.
                return mContext.getString(ResourceIds3.premium_year_price_text, getCurrentPackagePrice());
            }
        } else if ("ar_group_cm_cloud_premium_month_package".equals(pid)
                || "ar_group_cm_and_cmn_cloud_premium_month_package".equals(pid)) {
            if (1 == type) {
                return mContext.getString(ResourceIds3.premium_month_trial_text);
            } else {
                return mContext.getString(ResourceIds3.premium_month_price_text, getCurrentPackagePrice());
            }
        } else if ("ar_group_cm_cloud_premium_week_package".equals(pid)
                || "ar_group_cm_and_cmn_cloud_premium_week_package".equals(pid)) {
            if (1 == type) {
                return mContext.getString(ResourceIds3.premium_week_trial_text);
            } else {
                return mContext.getString(ResourceIds3.premium_week_price_text, getCurrentPackagePrice());
            }
        } else {
            return "";
        }
    }

    /**
     * Formats the cloud package's stored end time as a date string with DateUtils2.
     */
    public static String getCurrencySymbol(Context context) {
        long time = CloudVaultSettings.getEndTime(context);
        return DateUtils2.formatUnixDate(time);
    }

    public static String getCurrencyCode(Context context) {
        // The stored product id is returned as is and may be empty.
        String productId = CloudVaultSettings.getProductId(context);
        return productId;
    }

    public static boolean isPaidPlanActive() {
        String productId = CloudVaultSettings.getProductId(AppSession.getInstance().getContext());
        long mRemainingTime = CloudVaultSettings.getLongValue(AppSession.getInstance().getContext(),
                AppPreferences.cloudPackageLeftTimeKey);
        // Example: "ar_group_cm_cloud_premium_month_package" with 100 remaining gives true here
        // and false in isPaidPlanExpired. With 0 remaining the results swap. Both are false for an
        // empty id or an id outside the six cloud ids.
        return (!StringHelper.isEmpty(productId) && (isCmOnlyPlan(productId) || isCmAndCmnPlan(productId)) && mRemainingTime > 0);
    }

    public static boolean isPaidPlanExpired() {
        String productId = CloudVaultSettings.getProductId(AppSession.getInstance().getContext());
        long mRemainingTime = CloudVaultSettings.getLongValue(AppSession.getInstance().getContext(),
                AppPreferences.cloudPackageLeftTimeKey);
        return (!StringHelper.isEmpty(productId) && (isCmOnlyPlan(productId) || isCmAndCmnPlan(productId)) && mRemainingTime <= 0);
    }

    public static boolean hasOtherPlan() {
        String productId = CloudVaultSettings.getProductId(AppSession.getInstance().getContext());
        // Any non-empty id outside the six cloud ids counts, including ids this class does not
        // otherwise know.
        return (!StringHelper.isEmpty(productId) && !isCmOnlyPlan(productId) && !isCmAndCmnPlan(productId));
    }

    public static boolean isVipUser() {
        // Premium status here depends only on FeatureGate, not on the cloud plan checks above.
        if (FeatureGate.hasPremium())
            return true;
        return false;
    }

    public static boolean isPremiumOrTrial() {
        // True for premium users and for anyone holding a non-cloud product id, whatever its
        // remaining time.
        return isVipUser() || hasOtherPlan();
    }

    public static boolean isCmAndCmnPlan(String productId) {
        return "ar_group_cm_and_cmn_cloud_premium_year_package".equals(productId)
                || "ar_group_cm_and_cmn_cloud_premium_month_package".equals(productId)
                || "ar_group_cm_and_cmn_cloud_premium_week_package".equals(productId);
    }

    public static boolean isCmOnlyPlan(String productId) {
        return "ar_group_cm_cloud_premium_year_package".equals(productId)
                || "ar_group_cm_cloud_premium_month_package".equals(productId)
                || "ar_group_cm_cloud_premium_week_package".equals(productId);
    }

    /**
     * The one-time premium feature ids, in any case. It tells what a product is; it grants nothing.
     */
    public static boolean isPremiumPlan(String productId) {
        // Matching ignores case, and a null id gives false because equalsIgnoreCase is called on
        // the literals.
        return "CM_AND_IAP_PREMIUM_FEATURES".equalsIgnoreCase(productId)
                || "CM_AND_IAP_NEW_PREMIUM_FEATURES".equalsIgnoreCase(productId)
                || "CM_AND_IAP_PREMIUM_FEATURES_PART1".equalsIgnoreCase(productId)
                || "CM_AND_IAP_PREMIUM_FEATURES_PART2".equalsIgnoreCase(productId)
                || "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1".equalsIgnoreCase(productId);
    }
}
