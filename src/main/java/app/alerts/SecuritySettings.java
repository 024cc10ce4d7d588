/*
 * Holds the security options as fields, which loadSecuritySettings fills from strings in
 * AppPreferences. The hide-mode value is read from SettingDao first, with AppPreferences as the
 * fallback. The static hide-mode helpers read and write that same value without needing an
 * instance.
 */
package app.alerts;

import android.content.Context;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.util.StringHelper;

/**
 * 安全设置
 */
public class SecuritySettings {
    public static final String[] autoLockOptions = {" 2 minutes", " 5 minutes", "10 minutes", "20 minutes",
            "30 minutes"};
    //autolock
    public int autoLockTime;
    //autolock 切换到后台锁定
    public boolean lockInBackground;
    //intruder photo
    public boolean intruderPhoto;
    //email
    public boolean emailIntruder;
    //shake to close
    public boolean shakeToClose;
    //show photo me
    public boolean photoYou;
    //hide mode
    public boolean hideMode;
    //hide online status
    public boolean hideOnlineStatus;



    //初始化
    public void loadSecuritySettings(Context context) {

        String autoLockInt = AppPreferences.getString2("securitysettings_auto_lock", context);
        String autoLockBackground = AppPreferences.getString2("securitysettings_auto_lock_in_background", context);
        String intruder = AppPreferences.getString2("securitysettings_photo_intruder", context);
        String youPhoto = AppPreferences.getString2("securitysettings_photo_you", context);

        // SettingDao wins whenever it holds a value, so a value written by setHideMode takes
        // precedence over an older AppPreferences copy.
        String hideModeStr = SettingDao.getStringSetting("securitysettings_hide_mode", context);
        if (StringHelper.isEmpty(hideModeStr)) {//为空时从本地获取
            hideModeStr = AppPreferences.getString2("securitysettings_hide_mode", context);
        }

        String hideStatus = AppPreferences.getString2("securitysettings_hide_online_status", context);

        String email = AppPreferences.getString2("securitysettings_email_intruder", context);
        // Unlike the other options, emailIntruder and shakeToClose keep their current field values
        // when nothing is stored.
        if (!StringHelper.isEmpty(email))
            emailIntruder = Boolean.valueOf(email);

        String closePanic = AppPreferences.getString2("securitysettings_shake_to_close", context);
        if (!StringHelper.isEmpty(closePanic))
            shakeToClose = Boolean.valueOf(closePanic);


        if (!StringHelper.isEmpty(autoLockInt)) {
            // Integer.valueOf throws for non-numeric stored text. An empty value falls back to 2.
            autoLockTime = Integer.valueOf(autoLockInt);
        } else {
            autoLockTime = 2;
        }

        if (!StringHelper.isEmpty(autoLockBackground)) {
            // Boolean.valueOf is true only for "true" in any letter case, so any other stored text
            // reads as false.
            lockInBackground = Boolean.valueOf(autoLockBackground);
        } else {
            lockInBackground = false;
        }

        if (!StringHelper.isEmpty(intruder)) {
            intruderPhoto = Boolean.valueOf(intruder);
        } else {
            // Intruder photo is the one option that is on by default.
            intruderPhoto = true;
        }

        if (!StringHelper.isEmpty(youPhoto)) {
            photoYou = Boolean.valueOf(youPhoto);
        } else {
            photoYou = false;
        }

        if (!StringHelper.isEmpty(hideModeStr)) {
            hideMode = Boolean.valueOf(hideModeStr);
        } else {
            hideMode = false;
        }

        if (!StringHelper.isEmpty(hideStatus)) {
            hideOnlineStatus = Boolean.valueOf(hideStatus);
        } else {
            hideOnlineStatus = false;
        }
    }


    public static boolean isHideModeEnabled(Context context) {
        String hideModeStr = SettingDao.getStringSetting("securitysettings_hide_mode", context);
        if (StringHelper.isEmpty(hideModeStr)) {//为空时从本地获取
            hideModeStr = AppPreferences.getString2("securitysettings_hide_mode", context);
        }
        if (!StringHelper.isEmpty(hideModeStr)) {
            return Boolean.valueOf(hideModeStr);
        }
        return false;
    }

    public static boolean setHideMode(boolean isHide, Context context) {
        // Stored as "true" or "false" in SettingDao only, and returns that save's result.
        return SettingDao.saveSetting("securitysettings_hide_mode", "" + isHide, context);
    }



    /** The account is active; the guides and the advanced-version pages show fewer pages when not. */
    public boolean active;
}
