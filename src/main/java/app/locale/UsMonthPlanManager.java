/*
 * Decides once per process whether the US month plan is offered. The constructor caches the answer
 * in showUsMonthPlan, and isUsMonthPlanEnabled returns it. The answer comes from a stored 1/2
 * choice. When none exists, it comes from bucketing the public user id against a rate from the
 * server, and the result is saved for later runs.
 */
package app.locale;

import android.content.Context;

import app.db2.SettingDao;

import app.util.CMTracer;
import app.util.StringUtil;
import app.core2.AppSession;
import app.profile.UserProfile;

import ws.cysano.im.ui.KexinApp;

public class UsMonthPlanManager {
    public static UsMonthPlanManager instance;
    public Context context;
    public boolean showUsMonthPlan;

    public UsMonthPlanManager() {
        showUsMonthPlan = true;
        context = KexinApp.getInstance();
        initShowState();
    }

    public static UsMonthPlanManager getInstance() {
        if (instance == null) {
            instance = new UsMonthPlanManager();
        }
        return instance;
    }

    /*
    stored in local configuration
    tag='and_cm_us_month_plan_rate'
     */
    public final boolean initShowState() {
        //1:show 2:hidden
        String rate = SettingDao.getStringSetting("and_cm_us_month_plan_rate", context);
        if (StringUtil.isEmpty(rate)) {
            //no rate from server, default value, show the US month plan
            showUsMonthPlan = true;
            return true;
        }
        // Values other than 1 or 2 fall through to the bucket step.
        int db = SettingDao.getIntSetting("us_month_plan_local_config", context);
        CMTracer.info("UsMonthPlanSingleton", "db showOrHiddenCodeVaule:" + db);
        if(1 == db) {
            showUsMonthPlan = true;
            return true;
        }else if(2 == db) {
            showUsMonthPlan = false;
            return false;
        }

        // we do not know what the value showUsMonthPlan is. regenerate it.
        UserProfile user = AppSession.getInstance().getMyProfile();
        // Example: publicUserId 7700123 gives bucket 23. Rate "30" saves 1 and shows; rate "20" or
        // "0" saves 2 and hides. No profile, or an id under two digits, shows without saving, so
        // the next construction computes it again. A non-numeric rate makes Integer.parseInt
        // throw.
        if (user != null) {
            String userId = String.valueOf(user.publicUserId);
            int length = userId.length();
            if (length >= 2) {
                int last = Integer.parseInt(userId.substring(length - 2, length));
                int r = Integer.parseInt(rate);
                CMTracer.info("UsMonthPlanSingleton", "rate:" + r + " last:" + last);
                if (r >= last && r != 0) {
                    SettingDao.saveIntSetting("us_month_plan_local_config", 1, context);
                    showUsMonthPlan = true;
                    return true;
                }else{
                    SettingDao.saveIntSetting("us_month_plan_local_config", 2, context);
                    showUsMonthPlan = false;
                    return false;
                }
            }
        }
        showUsMonthPlan = true;//default value
        return true;
    }

    /**
     * judge if US plan is available or not
     */
    public boolean isUsMonthPlanEnabled(){
        // Reflects only what the constructor computed; later changes to the settings are not seen.
        return showUsMonthPlan;
    }
}
