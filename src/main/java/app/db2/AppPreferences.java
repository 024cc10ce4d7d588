package app.db2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method uses the single SharedPreferences file "kexin" with mode 0, which is
 * Context.MODE_PRIVATE. Reading a key through a getter of a different type than the one it was
 * stored with throws ClassCastException.
 */
public abstract class AppPreferences {
    /**
     * These strings are the stored key names. Changing a value orphans whatever was saved under
     * the old name.
     */
    public static String needOnlineKey = "need_online";
    public static String silentUpdateCheckKey = "silentUpdateCheck";
    public static String isUsingFFmpegPIEKey = "isUsingFFmpegPIE";
    public static String isUsingDefenderPIEKey = "isUsingDefenderPIE";
    public static String selectedDialCountryCodeKey = "selectedDialCountryCode";
    public static String hasUpdateCallLogDeclinedToMissedKey = "hasUpdateCallLogDeclinedToMissed";
    public static String needNoticeUpdateForChineseKey = "needNoticeUpdateForChinese";
    public static String creditCardDiscount8AlertKey = "credit_card_discount_8_alert";

    public static String cmnImageLoadedKey = "cmnImageLoaded";
    public static String dataMigrateCallerKey = "dataMigrateCaller";
    public static String dataMigrateTimeKey = "dataMigrateTime";
    /** Extra and setting of the migration's outcome, and its two values. */
    public static final String DATA_MIGRATE = "dataMigrate";
    public static final String DATA_MIGRATED = "dataMigrated";
    public static final String DATA_CLEARED = "dataCleared";
    /** Set once the user has confirmed the data move. */
    public static final String MIGRATE_CONFIRMED = "migrateConfirmed";
    public static String cmnGuideShownedKey = "cmnGuideShowned";
    public static String cmnLastReadRssPosKey = "cmnLastReadRssPos";
    public static String cmnSystemRssHasInsertKey = "cmnSystemRssHasInsert";
    public static String hasGetCirclePublicIdKey = "hasGetCirclePublicId";

    public static String uploadStateKey = "UploadState";
    public static String autoRestoreStateKey = "AutoRestoreState";
    public static String autoRestoreStartTimeKey = "AutoRestoreStartTime";
    public static String restoreStateKey = "RestoreState";
    public static String restoreStartTimeKey = "RestoreStartTime";
    public static String isAutoRestoreKey = "IsAutoRestore";
    public static String msgBackupStateKey = "MsgBackupState";
    public static String backupTypeKey = "BackupType";

    public static String autoBackupCheckboxStateKey = "auto_backup_checkbox_state";
    public static String backupOn3g4gCheckboxStateKey = "backup_on_3g4g_checkbox_state";

    public static String cloudProductIdKey = "CloudProductId";
    public static String clickInAccountViewKey = "clickInAccountView";
    public static String cloudExpiredProductIdKey = "CloudExpiredProductId";
    public static String clickInCloudStorageViewKey = "clickInCloudStorageView";
    public static String cloudPackageStartTimeKey = "CloudPackageStartTime";
    public static String clickInZaltaTorViewKey = "clickInZaltaTorView";
    public static String cloudPackageEndTimeKey = "CloudPackageEndTime";
    public static String linkEmailKey = "linkEmail";
    public static String cloudPackageLeftTimeKey = "CloudPackageLeftTime";
    public static String isSettingSuperPasswordKey = "isSettingSuperPassword";
    public static String cloudPackagePremiumAutoRenewKey = "CloudPackagePremiumAutoRenew";

    public static String sendSuperPasswordSettingUnfinishedMsgKey
        = "sendSuperPasswordSettingUnfinishedMsg";
    public static String multiCountryTelviVexKey = "multi_country_private_number";
    public static String isReSettingSuperPasswordKey = "isReSettingSuperPassword";
    public static String masterPasswordClickDoNotCareTimesKey = "master_password_click_do_not_care_times";
    public static String isInRecoverCloudSuperAccountKey = "isInRecover_CloudSuperAccount";
    public static String masterPasswordGuideCountLauncherTimesKey = "master_password_guide_count_launcher_times";
    public static String passwordOnSettingSuperPasswordKey = "passwordOnSettingSuperPassword";
    public static String masterPasswordAutoGuideShowedKey = "master_password_auto_guide_showed";

    public static String cloudRecoverKey = "cloudRecover";
    public static String telviVexHelpUnreadCallKey = "private_number_help_unread_call";
    public static String queryBindedEmailKey = "queryBindedEmail";
    public static String telviVexHelpBuyTimeKey = "private_number_help_buy_time";
    public static String passwordAtMd5Key = "passwordAtMd5";
    public static String telviVexHelpAlreadyNoticeKey = "private_number_help_already_notice";
    public static String loginBindEmailAccountKey = "LoginBindEmailAccount";
    public static String hasLockScreenKey = "hasLockScreen";
    public static String skipPasswordKey = "skipPassword";
    public static String hasSettingNicknameKey = "hasSettingNickname";
    public static String bindedEmailKey = "BindedEmail";
    public static String hasSuperPasswordKey = "hasSuperPassword";
    public static String setSuperAccountAlertCountKey = "SetSuperAccountAlertCount";
    public static String totalSetSuperPasswordAlertCountKey = "TotalSetSuperPasswordAlertCount";
    public static String lockTimeKey = "lockTime";
    public static String loginPasswordTypeKey = "loginPasswordType";
    public static String VIRTUAL_PRODUCT_PREFIX = "virtual_product_";
    public static String aesEncryptSecureCookieKey = "AesEncryptSecureCookie";

    public static String photoStrKey = "PhotoStr";
    public static String emailContentKey = "EmailContent";
    public static String fileLoseTipKey = "FileLoseTip";


    /**
     * commit writes synchronously, so the file is already cleared on disk when this returns. The
     * put methods use apply instead.
     */
    public static void clearPreferences(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear().commit();
    }

    /**
     * An absent key reads as true here but as false in getBoolean2. Reading one key through both
     * methods gives different answers while the key is unset.
     */
    public static boolean getBooleanDefaultTrue(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        return pref.getBoolean(key, true);
    }

    public static boolean getBoolean2(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        return pref.getBoolean(key, false);
    }

    /**
     * An absent key reads as 0, so a stored 0 and a missing key cannot be told apart.
     */
    public static int getInt2(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        return pref.getInt(key, 0);
    }

    /**
     * An absent key reads as 0L, so a stored 0 and a missing key look the same.
     */
    public static long getLong2(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        return pref.getLong(key, 0);
    }

    /**
     * An absent key reads as the empty string, not null.
     */
    public static String getString2(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        return pref.getString(key, "");
    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background. A following
     * get sees the new value even before it is persisted.
     */
    public static void putBoolean2(String key, boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value).apply();
    }

    public static void putInt2(String key, int value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value).apply();
    }

    public static void putLong2(String key, long value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value).apply();
    }

    /**
     * Passing null as value removes the key, after which getString2 returns "".
     */
    public static void putString2(String key, String value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value).apply();
    }

    /** How many times the main screen has been opened. */
    public static String mainLaunchTimesKey = "mainLaunchTimes";
}
