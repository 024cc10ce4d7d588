/*
 * Chooses between the cloud premium purchase screen and the older premium screen.
 * isNewPremiumConfig places a user in the new flow by comparing the last two digits of the public
 * user id with a stored rate, and caches the outcome. shouldUseCloudPremium adds the product-id
 * and current-plan checks, and the open methods start whichever screen it picks.
 */
package app.alerts;

import android.content.Context;
import android.content.Intent;

import app.core2.AppSession;
import app.db2.SettingDao;
import app.product.PremiumPlanUtil;
import app.util.CMTracer;
import app.util.StringHelper;

import app.backup3.CloudVaultSettings;
import app.profile.UserProfile;

import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;

/**
 * Function: 预付费流程
 */
public class PremiumCloudFlow {

    /**
     * Created lazily by getInstance and shared. Its context is taken from the session when the
     * instance is made.
     */
    public static PremiumCloudFlow instance;
    public Context context = AppSession.getInstance().getContext();

    public static PremiumCloudFlow getInstance() {
        if (instance == null) {
            instance = new PremiumCloudFlow();
        }
        return instance;
    }

    public final boolean isNewPremiumConfig() {

        String rate = SettingDao.getStringSetting("and_cm_premium_cloud_rate", context);

        // With no rate stored, nothing is decided or cached, and the cached decision below is not
        // consulted.
        if (StringHelper.isEmpty(rate)) {
            return false;
        }

        // Cached decision: 1 means the new flow, 2 the old flow, and any other value means
        // undecided.
        int newOrOldParam = SettingDao.getIntSetting("Premium_Cloud_New_Or_Old_Config", context);
        CMTracer.info("PremiumCloudFlowSingleton", "db newOrOld:" + newOrOldParam);

        if (1 == newOrOldParam) {
            return true;
        }

        if (2 == newOrOldParam) {
            return false;
        }

        // 根据比率判断是否是新预付费流程
        UserProfile profile = AppSession.getInstance().getMyProfile();


        if (null != profile) {
            String publicUserId = String.valueOf(profile.publicUserId);
            int length = publicUserId.length();
            // Example: id 12345 gives 45. A rate of 50 covers it and caches 1, a rate of 30 caches
            // 2, and a rate of 0 always caches 2. Ids with fewer than two digits return false
            // without caching. A non-numeric rate throws.
            if (length >= 2) {//取后2位
                String publicUserId2Number = publicUserId.substring(length - 2, length);
                int userNumber = Integer.parseInt(publicUserId2Number);
                int rateInt = Integer.parseInt(rate);
                CMTracer.info("PremiumCloudFlowSingleton", "rate:" + rateInt + " last:" + userNumber);

                if (rateInt >= userNumber && rateInt != 0) {
                    SettingDao.saveIntSetting("Premium_Cloud_New_Or_Old_Config", 1, context);
                    return true;
                } else {
                    SettingDao.saveIntSetting("Premium_Cloud_New_Or_Old_Config", 2, context);
                    return false;
                }


            }


        }


        return false;
    }


    public boolean shouldUseCloudPremium() {
        // When a product id is already stored, the rate check is skipped.
        if (StringHelper.isEmpty(CloudVaultSettings.getProductId(context))) {
            boolean preparePre = isNewPremiumConfig();
            CMTracer.info("PremiumCloudFlowSingleton", "firstCheck pre:" + preparePre);
            if (!preparePre) return false;
        }
        // Premium or trial users get the old screen even when the rate placed them in the new
        // flow.
        if (PremiumPlanUtil.isPremiumOrTrial()) {
            /*已是付费用户 走老版预付费流程*/
            CMTracer.info("PremiumCloudFlowSingleton", "old pre flow");
            return false;
        } else {

            CMTracer.info("PremiumCloudFlowSingleton", "new pre flow");
            return true;
        }

    }

    public void openPremiumScreen(Context context) {
        if (shouldUseCloudPremium()) {
            context.startActivity(new Intent(context, AdvancedVersionCloudPremiumActivity.class));
        } else {
            context.startActivity(new Intent(context, AdvancedVersionActivity.class));
        }
    }

    public void openPremiumScreenWithCloseHint(Context context) {
        if (shouldUseCloudPremium()) {
            context.startActivity(new Intent(context, AdvancedVersionCloudPremiumActivity.class));
        } else {
            Intent intent = new Intent(context, AdvancedVersionActivity.class);
            // The close-hint extra goes only to the old screen. The cloud screen opens just as in
            // openPremiumScreen.
            intent.putExtra("needCloseTextView", true);
            context.startActivity(intent);
        }
    }

}
