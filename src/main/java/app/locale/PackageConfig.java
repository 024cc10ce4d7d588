/*
 * Decides which product ids fill the package slots of a ConfigUsPackageGroup. loadPlanConfig reads
 * a JSON array stored from the server and hands it to parsePlanConfig. It falls back to
 * defaultPlanConfig when the setting is empty, unparsable or an empty array. appendGroupCount
 * builds a name suffixed with a stored group counter.
 */
package app.locale;

import android.content.Context;

import app.db2.SettingDao;

import org.json.JSONArray;

import app.util.StringHelper;

import app.product.PaySubsHelper;

import app.fenmenix.text.ConfigUsPackageGroup;

import ws.cysano.im.ui.KexinApp;

public class PackageConfig {
    public static PackageConfig instance;
    public Context context = KexinApp.getInstance();

    public PackageConfig() {
    }

    public static PackageConfig getInstance() {
        if (instance == null) {
            instance = new PackageConfig();
        }
        return instance;
    }

    /**
     * Appends 0 when no count is stored, otherwise the stored count plus one; example: "pkg" with
     * a stored 2 gives "pkg3". An empty name gives "".
     */
    public String appendGroupCount(String packageName) {
        if (!StringHelper.isEmpty(packageName)) {
            StringBuffer sb = new StringBuffer(packageName);
            if (!SettingDao.hasSetting("User_Package_Group_Count",
                    KexinApp.getInstance())) {
                return sb.append(0).toString();
            } else {
                int lastGroupCount = SettingDao.getIntSetting(
                        "User_Package_Group_Count",
                        KexinApp.getInstance());
                return sb.append(lastGroupCount + 1).toString();
            }
        }

        return "";
    }

    /**
     * Only this default sets groupId; a parsed group keeps whatever ConfigUsPackageGroup starts
     * with.
     */
    public ConfigUsPackageGroup defaultPlanConfig() {
        ConfigUsPackageGroup group = new ConfigUsPackageGroup();
        group.groupId = 2;
        group.package1 = "CM_AND_IAP_NEW_FENMENIX_16";
        group.package2 = "CM_AND_IAP_NEW_FENMENIX_17";
        group.package3 = "CM_AND_IAP_NEW_FENMENIX_13";
        group.package5 = "ar_group_cm_and_iap_fenmenix_trial_3day_16";
        return group;
    }

    public ConfigUsPackageGroup loadPlanConfig() {
        String config = SettingDao
                .getStringSetting(
                        "package_cm_config_from_server",
                        context);
        if (!StringHelper.isEmpty(config)) {
            if (!StringHelper.isEmpty(config)) {
                try {
                    JSONArray array = new JSONArray(config);
                    if (array.length() > 0) {
                        return parsePlanConfig(array);
                    }
                } catch (Exception e) {
                }
            }
        }

        return defaultPlanConfig();
    }

    /**
     * Maps ids by array position: index 0 to package1 unless it is a trial plan; indexes 1 to 3 to
     * package2 through package4, or to package5 for trial plans; index 4 to package5; later
     * entries are ignored. Non-trial ids are upper-cased and trial ids kept as given, and a later
     * trial id overwrites an earlier package5.
     */
    public ConfigUsPackageGroup parsePlanConfig(JSONArray array) {
        ConfigUsPackageGroup group = new ConfigUsPackageGroup();
        if (array != null) {
            try {
                int packageCount = array.length();
                for (int i = 0; i < packageCount; i++) {
                    String productId = array.getString(i);
                    boolean isTrial = PaySubsHelper.isTrialUpgradePlan(productId);

                    if (i == 0) {
                        if (!isTrial) {
                            group.package1 = productId.toUpperCase();
                        }
                    } else if (1 == i) {
                        if (!isTrial) {
                            group.package2 = productId.toUpperCase();
                        } else {
                            group.package5 = productId;
                        }
                    } else if (2 == i) {
                        if (!isTrial) {
                            group.package3 = productId.toUpperCase();
                        } else {
                            group.package5 = productId;
                        }
                    } else if (3 == i) {
                        if (!isTrial) {
                            group.package4 = productId.toUpperCase();
                        } else {
                            group.package5 = productId;
                        }
                    } else if (4 == i) {
                        group.package5 = productId;
                    }
                }
            } catch (Exception e) {
                // Any read error discards partial results and uses the defaults.
                group = defaultPlanConfig();
            }
        }

        // Example: if both of the first two entries are trial plans, package1 and package2 stay
        // empty and the defaults replace the parsed group.
        if (StringHelper.isEmpty(group.package1)
                && StringHelper.isEmpty(group.package2)) {
            group = defaultPlanConfig();
        }

        return group;
    }

    /**
     * Changes only package1 of the given group.
     */
    public void setNewPlan19(ConfigUsPackageGroup group) {
        group.package1 = "CM_AND_IAP_NEW_FENMENIX_19";
    }

    public void setFallbackPlan(ConfigUsPackageGroup group) {
        group.package1 = "CM_AND_IAP_FENMENIX_11";
    }
}
