/*
 * Reads and writes the current user's ad-flow state as boolean settings stored through SettingDao.
 * The checks start from the stored "ad_flow_user" flag or the app's reducedFeatures field. They
 * then narrow it by a remote switch or a non-DP check, and the setters take effect on the next
 * read.
 */
package app.session;

import app.alerts.ConfigManager;
import app.analytics.RemoteConfigManager;
import app.db2.SettingDao;

import ws.cysano.im.ui.KexinApp;

public abstract class AdFlowHelper {

    /**
     * Either source suffices: with reducedFeatures set, the result is true even when the setting
     * is false or absent.
     */
    public static boolean isAdFlowUser() {
        KexinApp app = KexinApp.getInstance();
        return SettingDao.isSettingTrue("ad_flow_user", app)
                || app.reducedFeatures;
    }

    /**
     * Ad flow user for whom the remote skip phone view switch is off.
     */
    public static boolean isAdFlowPending() {
        boolean adSkipEnabled = RemoteConfigManager.getInstance().isAdSkipPhoneViewEnabled();
        return isAdFlowUser() && !adSkipEnabled;
    }

    /**
     * Ad flow user who is also a non-DP user.
     */
    public static boolean isAdFlowUserLoggedIn() {
        KexinApp app = KexinApp.getInstance();
        return (SettingDao.isSettingTrue("ad_flow_user", app)
                || app.reducedFeatures)
                && ConfigManager.getInstance().isNonDpUser();
    }

    public static boolean isDefaultPwdModifyFlow() {
        return SettingDao.isSettingTrue("ad_flow_user_modify_default_pwd",
                KexinApp.getInstance());
    }

    public static boolean isDefaultPwdSetFlow() {
        return SettingDao.isSettingTrue("ad_flow_user_set_default_pwd",
                KexinApp.getInstance());
    }

    public static void setAdFlowUser(boolean value) {
        KexinApp app = KexinApp.getInstance();
        // The first stored value wins: setAdFlowUser(true) followed by setAdFlowUser(false) leaves
        // the setting true, because the second call finds it already present.
        if (!SettingDao.hasSetting("ad_flow_user", app)) {
            SettingDao.saveBooleanSetting("ad_flow_user", value, app);
        }
    }

    /**
     * Both default-password setters only ever store true, and nothing in this class resets them to
     * false.
     */
    public static void setDefaultPwdSetFlow() {
        SettingDao.saveBooleanSetting("ad_flow_user_set_default_pwd", true,
                KexinApp.getInstance());
    }

    public static void setDefaultPwdModifyFlow() {
        SettingDao.saveBooleanSetting("ad_flow_user_modify_default_pwd", true,
                KexinApp.getInstance());
    }
}
