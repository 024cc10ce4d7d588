/*
 * Decides whether received activation codes are shown, and filters incoming message text and call
 * plans against JSON settings supplied by the server. updateShowCodeState resolves the show flag
 * in one of two ways. It uses a stored 1/2 choice when one exists. Otherwise it buckets the user's
 * public id against a rate setting, and for users inside the bucket it also consults the dp list
 * read by getDpState. The computed result is written back, so later calls take the stored path.
 * shouldHideCallplan runs updateShowCodeState again on every call, so it can save state as a side
 * effect.
 */
package app.locale;

import android.content.Context;

import app.db2.SettingDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.alerts.ConfigManager;
import app.product.PaySubsHelper;
import app.profile.UserProfile;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringUtil;
import app.core2.AppSession;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.ui.KexinApp;

/**
 * receive activate code configuration in settings
 */
public class ActivateCodeSettings {
    /**
     * Created lazily by getInstance. The constructor already resolves showCode, so the first call
     * reads the settings store.
     */
    public static ActivateCodeSettings instance;
    public boolean showCode = true;
    public Context context;

    public ActivateCodeSettings() {
        context = KexinApp.getInstance();
        updateShowCodeState();
    }

    public static ActivateCodeSettings getInstance() {
        if (instance == null) {
            instance = new ActivateCodeSettings();
        }
        return instance;
    }

    /**
     * An empty rate always shows. A stored choice of 1 or 2 comes next. Otherwise the last two
     * digits of publicUserId form a bucket from 0 to 99 that is compared with the rate. Example:
     * id 5012345 gives bucket 45. Rate "50" passes (50 >= 45); dp state 0 or 1 then stores 1 and
     * shows, and dp state 2 stores 2 and hides. Rate "40" stores 2 and hides, and rate "0" hides
     * everyone who reaches the bucket step. The rate must parse as an int, because
     * Integer.parseInt throws NumberFormatException otherwise.
     */
    public final boolean updateShowCodeState() {
        String rate = SettingDao.getStringSetting("and_cm_act_code_rate", context);
        if (StringUtil.isEmpty(rate)) {
            /**
             * no rate from server,default value,show the code
             */
            showCode = true;
            return true;
        }
        /**
         * 1:show 2:hidden
         */
        int db = SettingDao.getIntSetting("receive_activate_code_show_or_hidden_config",
                context);
        CMTracer.info("ActivateCodeSingleton", "db showOrHiddenCodeVaule:" + db);
        if(1== db) {
            showCode = true;
            return true;
        }else if(2 == db){
            showCode = false;
            return false;
        }
        // we do not know what the value showOrHiddenCode is. reget it.
        UserProfile user = AppSession.getInstance().getMyProfile();
        // With no profile, or an id shorter than two digits, nothing is stored and the method
        // falls through to show. The bucket is then computed again on a later call.
        if (user != null) {
            String userId = String.valueOf(user.publicUserId);
            int length = userId.length();
            if (length >= 2) {

                int last = Integer.parseInt(userId.substring(length - 2, length));
                int r = Integer.parseInt(rate);
                CMTracer.info("ActivateCodeSingleton", "rate:" + r + " last:" + last);
                if (r >=last && r != 0) {
                    int dpState = getDpState();
                    // getDpState returns only 0, 1 or 2, so the else branch is state 2, where the
                    // dp list hides the code.
                    if(0 == dpState || 1 == dpState) {
                        SettingDao.saveIntSetting("receive_activate_code_show_or_hidden_config", 1, context);
                        showCode = true;
                        return true;
                    }else{
                        SettingDao.saveIntSetting("receive_activate_code_show_or_hidden_config", 2, context);
                        showCode = false;
                        return false;
                    }

                }else{
                    SettingDao.saveIntSetting("receive_activate_code_show_or_hidden_config", 2, context);
                    showCode = false;
                    return false;
                }
            }
        }
        showCode = true;
        return  true;
    }

    /**
     * Empty or null input is returned unchanged. Any other text comes back as whatever
     * PhoneUtils.maskDigits returns for it.
     */
    public String decodeIfNeeded(String src) {
        String code = src;
        if (!StringUtil.isEmpty(src)) {
            code = PhoneUtils.maskDigits(src);
        }
        return code;
    }

    /**
     * The setting holds a JSON object keyed by lowercase source names, each mapping to an array.
     * The result is null when the source or the setting is empty, when the key is absent, or when
     * parsing fails. It is also null when the value is not an array, because getJSONArray then
     * throws a JSONException that is caught.
     */
    public JSONArray getUpgradePlanArray(String source) {
        JSONArray array = null;
        if (!StringUtil.isEmpty(source)) {
            JSONObject jsonObject;
            source = source.toLowerCase();
            String appUpgradePlan = SettingDao.getStringSetting("and_cm_act_code_app_upgrade_plan",
                    context);
            if (!StringUtil.isEmpty(appUpgradePlan)) {
                try {
                    jsonObject = new JSONObject(appUpgradePlan);
                    if (jsonObject.has(source)) {
                        array = jsonObject.getJSONArray(source);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Example: "Your verification code is 4821" contains both "code" and "verif". If hasFourDigits
     * accepts it and no app list is stored, the result is true. With an app list stored, the
     * result is true only when findMatchedAppName finds a listed name in the text.
     */
    public boolean isActivateCodeNeeded(String source) {
        boolean result = false;
        if (!StringUtil.isEmpty(source)) {
            source = source.toLowerCase();
            if ((source.contains("code") || source.contains("verif")
                    || source.contains("account") || source.contains("otp"))
                    && PhoneUtils.hasFourDigits(source)) {
                if (!hasAppActivateConfig()) {
                    result = true;
                } else {
                    String appName = findMatchedAppName(source);
                    result = !StringUtil.isEmpty(appName);
                }
            }
        }
        return result;
    }

    /**
     * dp setting: decided by the dp keys on reduced versions, by normal_user otherwise
     * @return 0:not set dp  1:show  2:hidden
     */
    public int getDpState(){
        // The setting is a JSON array of strings. Parse errors and non-string entries (the broad
        // catch also takes the ClassCastException) return 0, just as a missing setting does.
        String dpString = SettingDao.getStringSetting("and_cm_act_code_dp", context);
        if(StringUtil.isEmpty(dpString)){
            return 0;
        }
        boolean normalUser = false;//true：show     false：hidden
        boolean dp = false;//true：show     false：hidden
        ConfigManager configManager = ConfigManager.getInstance();
        String adrInfo = configManager.getAdrInfo();
        try {
            JSONArray dpArray = new JSONArray(dpString);
            final int count = dpArray.length();
            for(int i=0; i<count; i++){
                Object object = dpArray.opt(i);
                String dp_key = (String) object;
                // The loop never stops early, so both flags are gathered over the whole array. A
                // single matching entry is enough to set either one.
                if(configManager.matchesDpTag(adrInfo, dp_key)){
                    dp = true;
                }
                if("normal_user".equals(dp_key)) {
                    normalUser = true;
                }
            }
        }catch (Exception e) {
            return 0;
        }

        // Example: ["normal_user"] gives 1 on a full build. On a reduced build it gives 2 unless
        // matchesDpTag also accepts that key for adrInfo.
        boolean isReducedVersion = KexinApp.getInstance().reducedFeatures;
        int result = 0;
        if(isReducedVersion) {
            result = dp ? 1 : 2;
        }else{
            result = normalUser ? 1 : 2;
        }

        return result;
    }

    /**
     *
     * @return whether an app configuration exists
     */
    public boolean hasAppActivateConfig() {
        return !StringUtil.isEmpty(SettingDao.getStringSetting("and_cm_act_code_app", context));
    }

    /**
     * False only when the code is shown and the callplan is a trial upgrade plan
     * that expires within 7 days
     *
     * @param callplan
     * @return  shouldHiddenCallplan
     */
    public boolean shouldHideCallplan(Callplan callplan) {
        // Besides answering, the call refreshes showCode and may save the stored choice.
        return !updateShowCodeState() || callplan == null || StringUtil.isEmpty(callplan.productId)
                || !PaySubsHelper.isTrialUpgradePlan(callplan.productId.toLowerCase())
                || callplan.expiration > 7;
    }

    /**
     * Find source(sms body, email subject) matched app name
     * @param source: sms body or email subject
     * @return a short app name
     */
    public String findMatchedAppName(String source) {
        // The setting is a JSON array of app names, tried in array order. The first name found in
        // the source, ignoring case, wins and is returned in lower case. An empty source, a
        // missing setting or a JSON parse error yields "".
        String name = "";
        if (!StringUtil.isEmpty(source)) {
            String appName = SettingDao.getStringSetting(
                    "and_cm_act_code_app", context);
            if (!StringUtil.isEmpty(appName)) {
                try {
                    JSONArray array = new JSONArray(appName);
                    for (int i = 0; i < array.length(); i++) {
                        Object o = array.opt(i);
                        String key = (String) o;
                        if (source.toLowerCase().contains(key.toLowerCase())) {
                            name = key.toLowerCase();
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return name;
    }

}
