/*
 * Static helpers for the super-password state, mostly reading and writing flags through SettingDao
 * with the current AppSession's context. The helpers that use the session return false or do
 * nothing when AppSession.getInstance() is null. shouldShowLinkEmailAlert drives a staged
 * reminder: it first fires after logins on 3 distinct days, then after 7, then every 30 days. It
 * compares yyyy-MM-dd strings through formatDateOnly and daysBetween. saveEncryptedPassword and
 * protectMainPassword store the main password or key in encrypted and hashed forms for the current
 * user.
 */
package app.superpassword;

import android.app.Activity;
import android.content.Context;

import app.core2.AppSession;
import app.crypto2.HashChecker;
import app.crypto2.LocalKeyChain;
import app.crypto.KeyedAesCipher;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.db2.SuccessLoginDao;
import app.ui2.UsageStats;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;

public abstract class SuperPasswordUtils {
    /**
     * Returns true for any non-empty stored value of the flag, unlike
     * isNewSetSuperPasswordProcess, which asks SettingDao.isSettingTrue about the same key.
     */
    public static boolean isSuperPasswordProcessSet() {
        AppSession appSession = AppSession.getInstance();
        if (appSession == null) {
            return false;
        }
        String flag = SettingDao.getStringSetting("new_set_super_password_process_settingtable",
                appSession.getContext());
        if (StringHelper.isEmpty(flag)) {
            return false;
        }
        return true;
    }

    /**
     * Local date as yyyy-MM-dd; Locale.ENGLISH keeps ASCII digits, the form that daysBetween
     * parses.
     */
    public static String currentDate() {
        Date nowDate;
        nowDate = new Date();
        String formatStr = "yyyy-MM-dd";
        DateFormat format = new SimpleDateFormat(formatStr, Locale.ENGLISH);
        return format.format(nowDate);
    }

    public static boolean shouldShowLinkEmailAlert() {
        AppSession appSession = AppSession.getInstance();
        if (appSession == null) {
            return false;
        }
        String curDate;
        Context mContext = appSession.getContext();
        boolean shouldShowDays3 = SettingDao.isSettingTrue("new_link_email_alert_3_days",
                mContext);
        boolean shouldShowDays7 = SettingDao.isSettingTrue("new_link_email_alert_7_days",
                mContext);
        // Once both stages are done, the alert returns every 30 days, counted from the date stored
        // under new_link_email_alert_30_days. That date moves to today each time the alert fires.
        // A missing or unparsable date gives 0 days, so the alert does not fire.
        if (shouldShowDays3 && shouldShowDays7) {
            String beginDate = SettingDao.getStringSetting("new_link_email_alert_30_days", mContext);
            curDate = currentDate();

            // check 30days
            if (daysBetween(curDate, beginDate) >= 30) {
                SettingDao.saveSetting("new_link_email_alert_30_days", curDate, mContext);
                return true;
            }
        } else {
            // The target is 3 distinct login days until the 3-day flag is set, then 7.
            int prompt = 3;
            if (!shouldShowDays3) {
                prompt = 3;
            } else {
                prompt = 7;
            }
            ArrayList<UsageStats> sucessLoginList = SuccessLoginDao.query(mContext,
                    appSession.getCurrentUserId(), null);
            int count = 0;
            String lastDate = "";
            // count distinct days with a successful login
            for (UsageStats statics : sucessLoginList) {
                String time = formatDateOnly(statics.deviceId);
                if (StringHelper.isEmpty(time) || lastDate.equals(time)) {
                    continue;
                }
                lastDate = time;
                count++;
                // Reaching the seventh day also stores today as the start of the 30-day cycle.
                if (count == prompt) {
                    if (3 == prompt) {
                        SettingDao.saveBooleanSetting("new_link_email_alert_3_days",
                                true, mContext);
                    } else if (7 == prompt) {
                        SettingDao.saveBooleanSetting("new_link_email_alert_7_days",
                                true, mContext);
                        SettingDao.saveSetting("new_link_email_alert_30_days", currentDate(), mContext);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNewSetSuperPasswordProcess() {
        AppSession appSession = AppSession.getInstance();
        if (appSession == null) {
            return false;
        }
        Context mContext = appSession.getContext();
        return SettingDao.isSettingTrue("new_set_super_password_process_settingtable",
                mContext);
    }

    public static boolean isSuperPasswordProcessActive() {
        return isNewSetSuperPasswordProcess();
    }

    /**
     * The China-mainland edition (the excmn package), whose lock dialog has a title of its own.
     */
    public static boolean isSpecialEdition() {
        AppSession appSession = AppSession.getInstance();
        return appSession != null && PackageUtil.isExCmnApp(appSession.getContext());
    }

    public static boolean isLoginPasswordSuperPassword() {
        AppSession appSession = AppSession.getInstance();
        if (appSession == null) {
            return false;
        }
        Context mContext = appSession.getContext();
        return SettingDao.isSettingTrue("is_set_login_password_2_super_password",
                mContext);
    }

    /**
     * The flag is written only while the new-process flag is true; otherwise the call changes
     * nothing.
     */
    public static void setLoginPasswordSuperFlag(
            boolean isLoginPasswordSuperPassword) {
        AppSession appSession = AppSession.getInstance();
        if (appSession == null || appSession.getContext() == null) {
            return;
        }
        Context mContext = appSession.getContext();
        if (isNewSetSuperPasswordProcess()) {
            SettingDao.saveBooleanSetting("is_set_login_password_2_super_password",
                    isLoginPasswordSuperPassword, mContext);
        }
    }

    /**
     * Writes the flag that isNewSetSuperPasswordProcess and isSuperPasswordProcessActive read
     * back.
     */
    public static void setNewSetSuperPasswordProcess(
            boolean isNewSetSuperPasswordProcess1) {
        CMTracer.debug("logActivate", "setNewSetSuperPassword "
                + isNewSetSuperPasswordProcess1);
        AppSession appSession = AppSession.getInstance();
        if (appSession == null) {
            return;
        }
        Context mContext = appSession.getContext();
        SettingDao.saveBooleanSetting("new_set_super_password_process_settingtable",
                isNewSetSuperPasswordProcess1, mContext);
    }

    /**
     * Reduces yyyy-MM-dd HH:mm:ss to yyyy-MM-dd, or returns an empty string when parsing fails.
     */
    public static String formatDateOnly(String dateString) {
        DateFormat dataFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        DateFormat dataFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date;
        try {
            date = dataFormat1.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return dataFormat2.format(date);
    }

    /**
     * Whole days from bdate to smdate, negative when bdate is later, and 0 if either string fails
     * to parse. Math.round absorbs a one-hour clock shift: 29 days and 23 hours is about 29.96,
     * which gives 30.
     */
    public static long daysBetween(String smdate, String bdate) {
        long _day = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date endDate = sdf.parse(smdate);
            Date beginDate = sdf.parse(bdate);
            long between_days = Math.round((endDate.getTime() - beginDate.getTime())
                    / (double) (1000 * 3600 * 24));

            return between_days;
        } catch (Exception e) {

        }
        return _day;
    }

    /**
     * Stores accountKey16 encrypted with the password, plus the HashChecker.saltedHash hash of the
     * password. It then records the type as digit when PhoneUtils.isNumeric accepts the password,
     * otherwise mix, and applies the matching keyboard rule.
     */
    public static void saveEncryptedPassword(Activity activity, String password, byte[] accountKey16) {
        LocalKeyChain localKeyChain = new LocalKeyChain();
        byte[] encryptKey = localKeyChain.encryptWithPassword(accountKey16, password);
        HashChecker hasher = new HashChecker();
        String passwordHash = hasher.saltedHash(password);
        KexinUserDao.updateMainPasswordAndKey(
                activity, passwordHash, encryptKey);
        String type;
        if (PhoneUtils
                .isNumeric(password)) {
            type = "digit";
        } else {
            type = "mix";
        }
        AppPreferences.putString2(AppPreferences.loginPasswordTypeKey, type,
                activity);
        SoftKeyboardUtil.applyPasswordRule(type, activity);
    }

    /**
     * Acts only for user type 0 with the passcode enabled. It encrypts the double-MD5 of
     * mainPassword with the key getAes128KeyById returns for the current user id and saves it as
     * that user's encrypted main key. Otherwise nothing is written.
     */
    public static void protectMainPassword(String mainPassword, IClientInstance instance) {
        AppSession appSession = AppSession.getInstance();
        if (appSession != null) {
            Context mContext = appSession.getContext();
            // get currentUserType
            int currentUserType = appSession.resolveUserType(
                    appSession.getCurrentUser(), mContext);

            // get hasSuperPassword
            boolean hasSupperPassword = AppSession.getInstance()
                    .isPasscodeEnabled();
            CMTracer.debugLog("logActivate", "protectMainPwd userType"
                    + currentUserType + " AuthorityId:"
                    + AppSession.getInstance().getCurrentUserId()
                    + " hasSupperPassword:" + hasSupperPassword, false);

            if (currentUserType == 0
                    && hasSupperPassword) {

                // encrypt password with AES
                KeyedAesCipher keyedAesCipher = new KeyedAesCipher();
                LocalKeyChain localKeyChain = new LocalKeyChain();
                byte[] superkey16 = localKeyChain
                        .getAes128KeyById(AppSession
                                .getInstance().getCurrentUserId());
                String passwordMD5 = instance.MD5Digest(instance.MD5Digest(mainPassword));
                String encryptMainKey = keyedAesCipher
                        .encryptBase64Text(passwordMD5, superkey16);

                CMTracer.debugLog("logActivate", "protectMainPwd encryptMainKey"
                        + encryptMainKey, false);

                KexinUserDao.updateEncryptMainKey(AppSession
                                .getInstance().getCurrentUser().recordId, mContext,
                        encryptMainKey);
            }
        }
    }
}
