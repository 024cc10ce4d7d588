/*
 * Turns app events into delayed "secretary" notices: the scheduling methods build an
 * ACTION_SECRETARY broadcast for SecretaryReceiver, tagged with an int type plus any names, phone
 * numbers or day counts, and hand it to AlarmManager. The post methods map a type to a string
 * resource, format it, and store it with SecretaryDao.insertMessage, returning that result or -1.
 * Gate methods keep counters, timestamps and flags in AppPreferences so that several notices are
 * scheduled once only, or after a set count of days or messages. The mark methods set those flags.
 * Type 126 needs scheduleUsageAlarm to have stored starttime and endtime before the notice text is
 * built.
 */
package app.secretary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.SecretaryDao;
import app.db2.SettingDao;
import app.db2.BriveToTable;

import app.core2.AppSession;

import app.product.PaySubsHelper;
import app.superpassword.SuperPasswordUtils;
import app.core3.BroadcastActions;
import app.storage2.AppUtils;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.solrarex.PhoneNumberUtil;
import app.resources.ResourceIds3;
import briveto.SmsRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.secretary.SecretaryReceiver;

/**
 * Static helpers only; the abstract modifier just keeps the class from being instantiated and adds
 * no subclass contract.
 */
public abstract class SecretaryAlarms {

    /**
     * Returns true on exactly one call: the one where the daily counter reaches 3. The first call
     * only stores the current time. Each later call made at least 24 hours after the stored time
     * raises the counter and moves the time forward; calls inside that window change nothing.
     * Example: calls at day 0, 1, 2 and 3 give false, false, false, true, and every call after
     * that returns false because the counter is already 3.
     */
    public static boolean shouldVibrate(Context context) {
        boolean shouldVibrate = false;
        boolean vibrated = AppPreferences.getBoolean2("SecretaryVibrated", context);
        // Once markVibrated has set this flag, the counter is no longer read or advanced.
        if (vibrated) {
            return false;
        }
        int countForVibrate = AppPreferences.getInt2("SecretaryCountForVibrate", context);
        if (countForVibrate >= 3) {
            return false;
        }
        long lastTime = AppPreferences.getLong2("SecretaryLastTime4Vibrate", context);
        long now = System.currentTimeMillis();
        // A zero timestamp means no start point has been stored yet, so this call only starts the
        // 24-hour window.
        if (0 == lastTime) {
            AppPreferences.putLong2("SecretaryLastTime4Vibrate", now, context);
            return false;
        }
        long timeInterval = now - lastTime;
        // Both operands are int; 24*60*60*1000 = 86,400,000 fits in an int, so there is no
        // overflow before the comparison with the long interval.
        if (timeInterval >= 24 * 60 * 60 * 1000) {
            ++countForVibrate;
            CMTracer.error("slm", "SECRETARY_COUNT_FOR_VIBRATE count=" + countForVibrate);
            AppPreferences.putLong2("SecretaryLastTime4Vibrate", now, context);
            AppPreferences.putInt2("SecretaryCountForVibrate", countForVibrate, context);
            if (countForVibrate == 3) {
                shouldVibrate = true;
            }
        }
        return shouldVibrate;
    }

    /**
     * Always fires type 123 one second from now, with the name carried as the nameParams extra for
     * postNameMessage.
     */
    public static void scheduleNameAlarm(Context context, String name) {
        scheduleNowAlarm(context, 123, 1000L, name);
    }

    public static void scheduleVpnNotice(Context context) {
        scheduleAlarmForType(context, 124);
    }

    /**
     * Shared between scheduleUsageAlarm and the type 126 text built in postSecretaryMessage and
     * getNoticeText. The values are only as current as the last scheduleUsageAlarm call.
     */
    public static long starttime;
    public static long endtime;

    /**
     * The fields must be written before the alarm is set, because the type 126 notice reads them
     * later rather than taking them from the intent.
     */
    public static void scheduleUsageAlarm(Context context, long start, long end) {
        starttime = start;
        endtime = end;
        scheduleAlarmForType(context, 126);
    }

    public static void scheduleExtraAlarm(Context context) {
        scheduleAlarmForType(context, 129);
    }

    /**
     * Looks up the friend by id to get a display name and falls back to an empty string when there
     * is no friend or the name is empty. Gifts the user sent use type 119 and gifts received use
     * 120; either fires after 500 ms.
     */
    public static void scheduleGiftAlarm(String giftname, long friendId, boolean fromMe, Context mContext) {
        Friend friend = AppSession.getInstance().getOwnedFriends().getByKid(friendId);
        String frdName = "";
        if (friend != null && !StringHelper.isEmpty(friend.getName())) {
            frdName = friend.getName();
        }
        if (fromMe) {
            scheduleGiftNameAlarm(mContext, 119, 500L, giftname, frdName);
        } else {
            scheduleGiftNameAlarm(mContext, 120, 500L, giftname, frdName);
        }
    }

    public static void scheduleSpecialAlarm(Context context) {
        scheduleAlarmForType(context, 128);
    }

    public static void scheduleReminderAlarm(Context context) {
        scheduleAlarmForType(context, 121);
    }

    /**
     * The network notice (type 122) is skipped when the new super-password set-up process is in
     * use.
     */
    public static void scheduleNetworkNotice(Context context) {
        boolean isNewSetSuperPasswordProcess = SuperPasswordUtils.isNewSetSuperPasswordProcess();
        if (!isNewSetSuperPasswordProcess) {
            scheduleAlarmForType(context, 122);
        }
    }

    /**
     * Shared by every plain typed alarm. It carries only the type extra. Because the PendingIntent
     * is built from the type with FLAG_UPDATE_CURRENT and set through AlarmManager.set, setting
     * the same type again replaces the pending alarm instead of adding a second one.
     */
    public static void scheduleTypedAlarm(Context context, int type, long timeInterval) {
        Intent intent = new Intent(context, SecretaryReceiver.class);
        intent.setAction("ACTION_SECRETARY");
        intent.putExtra("type", type);
        intent.setPackage(context.getPackageName());
        CMTracer.error("slm", "addalarm" + " type=" + type);
        PendingIntent mAlarmSender = PhoneUtils.getBroadcastPendingIntent(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar c = Calendar.getInstance();
        // The trigger also adds type * 2 ms, so alarms of different types set together get
        // distinct times. Example: type 4 set at time T fires at T + 172,800,000 + 8 ms.
        c.setTimeInMillis(System.currentTimeMillis() + timeInterval + type * 2);
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the alarm is delivered the next time the device is awake
        // after the trigger time.
        amgr.set(AlarmManager.RTC, c.getTimeInMillis(), mAlarmSender);
    }

    /**
     * Same shape as scheduleTypedAlarm, but FLAG_ONE_SHOT makes the PendingIntent usable once. The
     * delay is used exactly, with no type offset.
     */
    public static void scheduleNowAlarm(Context context, int type, long timeInterval, String name) {
        Intent intent = new Intent(context, SecretaryReceiver.class);
        intent.setAction("ACTION_SECRETARY");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("nameParams", name);

        PendingIntent mAlarmSender = PhoneUtils.getBroadcastPendingIntent(context, type, intent, PendingIntent.FLAG_ONE_SHOT);
        long triggerAt = System.currentTimeMillis() + timeInterval;
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        amgr.set(AlarmManager.RTC, triggerAt, mAlarmSender);
    }

    /**
     * Carries the raw phone number and the day count as string extras. postPhoneMessage later
     * formats the number for display and stores it unformatted.
     */
    public static void schedulePhoneNumberAlarm(Context context, int type, long timeInterval, String phoneNumber, String days) {
        Intent intent = new Intent(context, SecretaryReceiver.class);
        intent.setAction("ACTION_SECRETARY");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("lastDays", days);
        CMTracer.error("slm", "addalarm" + " type=" + type + " phoneNumber = " + phoneNumber);
        PendingIntent mAlarmSender = PhoneUtils.getBroadcastPendingIntent(context, type, intent, PendingIntent.FLAG_ONE_SHOT);
        long triggerAt = System.currentTimeMillis() + timeInterval;
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        amgr.set(AlarmManager.RTC, triggerAt, mAlarmSender);
    }

    /**
     * The sender extra is stored as friendName and becomes the second format argument of the gift
     * string.
     */
    public static void scheduleGiftNameAlarm(Context context, int type, long timeInterval, String giftname, String sender) {
        Intent intent = new Intent(context, SecretaryReceiver.class);
        intent.setAction("ACTION_SECRETARY");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("giftName", giftname);
        intent.putExtra("friendName", sender);

        PendingIntent mAlarmSender = PhoneUtils.getBroadcastPendingIntent(context, type, intent, PendingIntent.FLAG_ONE_SHOT);
        long triggerAt = System.currentTimeMillis() + timeInterval;
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        amgr.set(AlarmManager.RTC, triggerAt, mAlarmSender);
    }

    /**
     * Setting this flag has the same effect as a previous scheduleAutoLockAlarm call: type 5 will
     * not be scheduled afterwards.
     */
    public static void markAutoLockScreen() {
        AppPreferences.putBoolean2("SecretaryAutoLockScreen", true, AppSession.getInstance().getContext());
    }

    public static void markAddDecoy(Context context) {
        if (null == context) {
            return;
        }
        AppPreferences.putBoolean2("SecretaryAddDecoy", true, context);
    }

    /**
     * Write-once: stores the current time only while the stored value is still 0, so later logins
     * keep the first timestamp. This value is kept in SettingDao, not AppPreferences.
     */
    public static void recordFirstLoginTime(Context context) {
        long firstLoginTime = SettingDao.getLongSetting("SecretaryFirstLoginTime", context);
        if (0 == firstLoginTime) {
            SettingDao.saveLongSetting("SecretaryFirstLoginTime", System.currentTimeMillis(), context);
        }
    }

    public static void markSetFriendNotify(Context context) {
        if (null == context) {
            return;
        }
        AppPreferences.putBoolean2("SecretarySetFriendNotify", true, context);
    }

    public static void markSecurityLevelChange(Context context) {
        if (null == context) {
            return;
        }
        AppPreferences.putBoolean2("SecretarySecurityLevelChange", true, context);
    }

    public static void markVibrated(Context context) {
        if (null == context) {
            return;
        }
        AppPreferences.putBoolean2("SecretaryVibrated", true, context);
    }

    /**
     * isSwitchOn reads this value and treats a missing value as on.
     */
    public static void setSecretarySwitch(Context context, boolean checked) {
        if (null == context) {
            return;
        }
        AppPreferences.putBoolean2("SecretarySwitch", checked, context);
    }

    /**
     * Inserts the text as a type 181 secretary message. Both broadcasts (a list refresh, then a
     * dialog carrying the text under sContent) are sent only if the insert returns a positive
     * value. Null context or empty text does nothing.
     */
    public static void showSecretaryDialog(Context context, String secretaryDialogText) {
        if (null == context || StringHelper.isEmpty(secretaryDialogText)) {
            return;
        }
        if (SecretaryDao.insertMessage(context, secretaryDialogText, 3, 0, 181, "") > 0) {
            BroadcastActions.sendBroadcast("action_update_secretary", context);
            BroadcastActions.sendBroadcastWithSerializable("action_show_secretary_dialog", context, "sContent", secretaryDialogText);
        }
    }

    /**
     * Central table from type to delay. Unlisted types, including 123, 119/120 and the phone
     * types, are ignored here and have their own scheduling paths. Delays: 121/122/124 one second;
     * 1, 2, 3, 6 and 102 one day; 4 and 101 two days; 5 and 103 twenty seconds; 114 two seconds;
     * 115–118 and 126–129 one second.
     */
    public static void scheduleAlarmForType(Context context, int type) {
        if (null == context) {
            return;
        }
        CMTracer.error("slm", "alarm type=" + type);
        long interval;
        switch (type) {
            case 121:
            case 122:
            case 124:
                scheduleTypedAlarm(context, type, 1000L);
                break;
            case 1:
            case 2:
            case 3:
            case 6:
                interval = AlarmManager.INTERVAL_DAY;
                scheduleTypedAlarm(context, type, interval);
                break;
            case 4:
                interval = AlarmManager.INTERVAL_DAY * 2;
                scheduleTypedAlarm(context, type, interval);
                break;
            case 5:
                scheduleTypedAlarm(context, type, 20000L);
                break;
            case 101:
                interval = AlarmManager.INTERVAL_DAY * 2;
                scheduleTypedAlarm(context, type, interval);
                break;
            case 102:
                interval = AlarmManager.INTERVAL_DAY;
                scheduleTypedAlarm(context, type, interval);
                break;
            case 103:
                scheduleTypedAlarm(context, type, 20000L);
                break;
            case 104:
                // Case 104 counts down to a fixed instant built with the deprecated Date
                // constructor (year offset from 1900, zero-based month). Hour 24 rolls over to
                // midnight of the next day.
                long now = System.currentTimeMillis();
                // schedule from now until 2014-02-28 24:00:00
                long secretaryEndTime = new Date(114, 1, 28, 24, 0, 0).getTime();
                long delay = secretaryEndTime - now;
                // Once that instant has passed, the delay is zero or negative and nothing is
                // scheduled.
                if (delay > 0) {
                    scheduleTypedAlarm(context, type, delay);
                }
                break;
            case 114:
                scheduleTypedAlarm(context, type, 2 * 1000L);
                break;
            case 115:
            case 116:
            case 117:
            case 118:
                scheduleTypedAlarm(context, type, 1 * 1000L);
                break;
            case 126:
            case 127:
            case 128:
            case 129:
                scheduleTypedAlarm(context, type, 1 * 1000L);
                break;
            default:
                break;
        }
    }

    /**
     * Only the listed phone-related types are accepted. Each fires 20 seconds later through
     * schedulePhoneNumberAlarm with the number and day string; any other type is ignored.
     */
    public static void schedulePhoneAlarm(Context context, int type, String phoneNumber, String days) {
        if (null == context) {
            return;
        }
        switch (type) {
            case 105:
            case 106:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
                schedulePhoneNumberAlarm(context, type, 20000L, phoneNumber, days);
                break;
            default:
                break;

        }
    }

    /**
     * Runs only once per install state. The flag is written before the two alarms are set, so the
     * first-day notice (type 1, in one day) and the second-day notice (type 101, in two days) are
     * each queued once.
     */
    public static void scheduleOneTimeInvoke(Context context) {
        if (null == context) {
            return;
        }
        boolean isOneTimeInvoke = AppPreferences.getBoolean2("SecretaryOneTimeInvoke", context);
        if (!isOneTimeInvoke) {
            AppPreferences.putBoolean2("SecretaryOneTimeInvoke", true, context);
            scheduleAlarmForType(context, 101);
            scheduleAlarmForType(context, 1);
        }
    }


    /**
     * Passes an empty day string, since the simple phone notices have no day count.
     */
    public static void scheduleSimpleAlarm(Context context, int type, String phoneNumber) {
        if (null == context) {
            return;
        }
        schedulePhoneAlarm(context, type, phoneNumber, "");
    }

    /**
     * Schedules the type 2 notice only on the single call where shouldShowDecoy returns true.
     */
    public static void scheduleDecoyAlarm(Context context) {
        if (null == context) {
            return;
        }
        boolean shouldShowDecoy = shouldShowDecoy(context);
        if (shouldShowDecoy) {
            scheduleAlarmForType(context, 2);
        }
    }

    /**
     * Uses the session context rather than a parameter. Each call counts one received message
     * through shouldNotifyFriend, and type 6 is queued only on the tenth call.
     */
    public static void scheduleReceiveMsgCheck() {
        AppSession appSession = AppSession.getInstance();
        Context context = appSession.getContext();
        boolean shouldNotifyFriend = shouldNotifyFriend(context);
        if (shouldNotifyFriend) {
            scheduleAlarmForType(context, 6);
        }
    }

    /**
     * The flag is set before scheduling, so type 5 is queued at most once, 20 seconds after the
     * first call.
     */
    public static void scheduleAutoLockAlarm() {
        AppSession appSession = AppSession.getInstance();
        Context context = appSession.getContext();
        boolean autoLockSceen = AppPreferences.getBoolean2("SecretaryAutoLockScreen", context);
        if (!autoLockSceen) {
            AppPreferences.putBoolean2("SecretaryAutoLockScreen", true, context);
            scheduleAlarmForType(context, 5);
        }
    }

    /**
     * The first call only records the login time. Later calls compare against the previous login
     * and always store the new time afterwards, so the gap is always measured between consecutive
     * logins.
     */
    public static void scheduleLoginAlarm(Context context) {
        if (null == context) {
            return;
        }
        long lastTime = AppPreferences.getLong2("SecretaryLastLoginTime", context);
        long now = System.currentTimeMillis();
        if (0 == lastTime) {
            AppPreferences.putLong2("SecretaryLastLoginTime", now, context);
            return;
        }
        long timeInterval = now - lastTime;
        // more than 25 days since the last login
        if (timeInterval > 2160000000L) {
            scheduleAlarmForType(context, 103);
        }
        AppPreferences.putLong2("SecretaryLastLoginTime", now, context);
    }

    /**
     * Returns the insert result, or -1 when the context is null or the type has no text. Type 8
     * has text only when PackageUtil.isExCmnApp is false. Type 124 uses fixed inline text instead
     * of a resource. Type 126 adds a newline and the formatted usage from endtime and starttime.
     * Type 122 picks one of two strings, depending on whether the super-password process is active
     * when the message is posted, not when it was scheduled.
     */
    public static long postSecretaryMessage(Context context, int type) {
        if (null == context) {
            return -1;
        }
        Resources resources = context.getResources();
        int stringId = -1;
        switch (type) {
            case 8:
                if (!PackageUtil.isExCmnApp(context)) {
                    stringId = ResourceIds3.secretary_announcement_notice;
                }
                break;
            case 121:
                stringId = ResourceIds3.secretary_reminder_notice;
                break;
            case 122:
                boolean isSuperPasswordProcessActive = SuperPasswordUtils.isSuperPasswordProcessActive();
                if (isSuperPasswordProcessActive) {
                    stringId = ResourceIds3.network_notice_for_super_password;
                } else {
                    stringId = ResourceIds3.network_notice;
                }
                break;
            case 1:
                stringId = ResourceIds3.secretary_first_day_notice;
                break;
            case 2:
                stringId = ResourceIds3.timeout_secretary_dialog_notice5;
                break;
            case 3:
                stringId = ResourceIds3.secretary_tip_notice;
                break;
            case 4:
                stringId = ResourceIds3.timeout_secretary_dialog_notice10;
                break;
            case 5:
                stringId = ResourceIds3.timeout_secretary_dialog_notice16;
                break;
            case 6:
                stringId = ResourceIds3.timeout_secretary_dialog_notice9;
                break;
            case 101:
                stringId = ResourceIds3.secretary_second_day_notice;
                break;
            case 102:
                stringId = ResourceIds3.timeout_secretary_dialog_notice2;
                break;
            case 103:
                stringId = ResourceIds3.timeout_secretary_payment_failed;
                break;
            case 114:
                stringId = ResourceIds3.secretary_callplan_received_pay_success_notice;
                break;
            case 115:
                stringId = ResourceIds3.secretary_contact_invalid_phone;
                break;
            case 116:
                stringId = ResourceIds3.secretary_contact_invalid_mail;
                break;
            case 117:
                stringId = ResourceIds3.secretary_contact_invalid_virtual_number;
                break;
            case 118:
                stringId = ResourceIds3.secretary_contact_parse_failed;
                break;
            case 126:
                stringId = ResourceIds3.flow_usage_notice;
                break;
            case 127:
                stringId = ResourceIds3.flow_limit_notice;
                break;
            case 128:
                stringId = ResourceIds3.flow_special_notice;
                break;
            case 129:
                stringId = ResourceIds3.flow_extra_notice;
                break;
            default:
                break;
        }
        // -1 is the "no resource" marker; only type 124 has content without a resource id.
        if (-1 == stringId) {
            if (124 == type) {

                String content = "尊敬的SafeTalk用户，由于SafeTalk的部分功能与中国（大陆）的法律法规有冲突，SafeTalk可能会因为网络受到限制而无法正常使用，您可以使用VPN代理解决网络问题，也可以下载并安装“安讯——中国（大陆）专版“作为代替。详情请访问www.cn-edition.example ，对此为您带来的不便，我们深表歉意。";
                return SecretaryDao.insertMessage(context, content, 3, 0, type, "");
            }
            return -1;
        }

        if (126 == type) {
            // formatTimeAndSize receives endtime first, then starttime.
            String notice = resources.getString(stringId) + "\n" + AppUtils.formatTimeAndSize(context, endtime, starttime);
            return SecretaryDao.insertMessage(context, notice, 3, 0, type, "");
        }
        return SecretaryDao.insertMessage(context, resources.getString(stringId), 3, 0, type, "");
    }


    /**
     * Each of 123, 130 and 131 formats its string with the name. Type 123 stores an empty last
     * column, while 130 and 131 store the name there as well. Other types return -1.
     */
    public static long postNameMessage(Context context, int type, String name) {
        if (null == context) {
            return -1;
        }
        Resources resources = context.getResources();
        int stringId = -1;
        switch (type) {
            case 123:
                stringId = ResourceIds3.secretary_recycle_phone_moved_detail_notice;
                break;
            case 130:
                stringId = ResourceIds3.secretary_wlan_modify_name;
                break;
            case 131:
                stringId = ResourceIds3.secretary_wlan_delete;
                break;
            default:
                break;

        }
        if (-1 == stringId) {
            return -1;
        }

        if (123 == type) {
            return SecretaryDao.insertMessage(context, resources.getString(stringId, name), 3, 0, type, "");
        } else {
            return SecretaryDao.insertMessage(context, resources.getString(stringId, name), 3, 0, type, name);
        }
    }

    /**
     * Only 105 and 106 have text, and it is formatted with the display-formatted number and the
     * day string. The number is formatted before the type check, even for types that return -1.
     */
    public static long postPhoneMessage(Context context, int type, String phoneNumber, String days) {
        if (null == context) {
            return -1;
        }
        Resources resources = context.getResources();
        int stringId = -1;
        switch (type) {
            case 105:
                stringId = ResourceIds3.secretary_virtual_number_notice_7days;
                break;
            case 106:
                stringId = ResourceIds3.secretary_virtual_number_notice_3Days;
                break;
            default:
                break;
        }
        String formattedNumber = PhoneNumberUtil.formatPhoneNumber(phoneNumber);
        if (-1 != stringId) {
            return SecretaryDao.insertMessage(context, resources.getString(stringId, formattedNumber, days), 3, 0, type, phoneNumber);
        }
        return -1;
    }

    /**
     * The gift name and sender fill the two format slots in order. Types other than 119/120 return
     * -1.
     */
    public static long postGiftMessage(Context context, int type, String giftname, String sender) {
        if (null == context) {
            return -1;
        }
        Resources resources = context.getResources();
        int stringId = -1;
        switch (type) {
            case 119:
                stringId = ResourceIds3.secretary_gift_send_notice;
                break;
            case 120:
                stringId = ResourceIds3.secretary_gift_receive_notice;
                break;
            default:
                break;
        }
        if (-1 != stringId) {
            return SecretaryDao.insertMessage(context, resources.getString(stringId, giftname, sender), 3, 0, type, "");
        }
        return -1;
    }

    /**
     * Each call counts one sent message. Type 4 is queued only on the tenth call and only while
     * markSecurityLevelChange has not been called.
     */
    public static void scheduleSendCountAlarm() {
        AppSession appSession = AppSession.getInstance();
        Context context = appSession.getContext();
        boolean shouldNofifySend = shouldNotifySendMessage(context);
        if (shouldNofifySend) {
            scheduleAlarmForType(context, 4);
        }
    }

    /**
     * Type 102 is queued only on the one call where shouldVibrate returns true.
     */
    public static void scheduleVibrateAlarm() {
        AppSession appSession = AppSession.getInstance();
        Context context = appSession.getContext();
        boolean shouldVibrate = shouldVibrate(context);
        if (shouldVibrate) {
            scheduleAlarmForType(context, 102);
        }
    }

    /**
     * Walks the unbound numbers and uses each record's sent time as the last alarm time. -1 marks
     * a number that has already had its expiry notice, and 0 means it has never been alarmed.
     */
    public static void scheduleBriveToAlarms(Context context) {
        if (null == context) {
            return;
        }
        ArrayList<SmsRecord> numbersList = BriveToTable.getUserUnboundNumbers();
        long now = System.currentTimeMillis();
        for (SmsRecord smsRecord : numbersList) {
            long preAlarmTime = smsRecord.getSentTime();
            String phoneNumber = smsRecord.getNumber();
            if (-1 == preAlarmTime) {
                continue;
            }
            // skip numbers that were already alarmed within the last 24 hours
            if (0 == preAlarmTime || now - preAlarmTime > 24 * 60 * 60 * 1000) {
                PhoneBean phoneBean = CallPlanDao.getPhoneBean(AppSession
                        .getInstance().getCurrentUserId() + "", phoneNumber);
                if (null == phoneBean) {
                    CMTracer.info("addVirtualNumberTrialLast7DaysAlarm", "not alarm . phoneNumber = " + phoneNumber + " bean is null");
                    continue;
                }
                // Plans whose code passes isArGroupPrefix never get expiry notices.
                if (PaySubsHelper.isArGroupPrefix(phoneBean.planCode)) {
                    continue;
                }

                // msToDays converts the bean's expireTime. A result of 0 matches neither branch
                // below, so no alarm is set and the stored time is left unchanged.
                int expiredDays = DateUtil.msToDays(phoneBean.expireTime);
                // For 1 to 7 days, payType 1 selects type 105 and any other value selects 106.
                // Storing now holds back the next notice for this number until 24 hours have
                // passed.
                if (expiredDays <= 7 && expiredDays > 0) {
                    schedulePhoneAlarm(context,
                            phoneBean.payType == 1 ? 105 : 106,
                            phoneNumber, expiredDays + "");
                    BriveToTable.updateColumn("briveToPreviousAlarmTime", now + "", phoneNumber);
                }

                // For a negative day count, type 113 is queued and -1 is stored, so the loop skips
                // this number on every later run.
                if (expiredDays < 0) {
                    schedulePhoneAlarm(context, 113, phoneNumber, expiredDays + "");
                    BriveToTable.updateColumn("briveToPreviousAlarmTime", "-1", phoneNumber);
                }
            }
        }

    }


    /**
     * Schedules type 114 only when the session has at least one owned friend. This method checks
     * the session for null, but not the context it passes on.
     */
    public static void scheduleContactsAlarm(Context context) {
        AppSession appSession = AppSession.getInstance();
        if (null != appSession && appSession.getOwnedFriends().size() > 0) {
            scheduleAlarmForType(context, 114);
        }
    }


    /**
     * Builds the same action, package and type extra as scheduleTypedAlarm and uses
     * FLAG_UPDATE_CURRENT, so it targets that method's alarm for this type. A null context falls
     * back to the session context.
     */
    public static void cancelAlarm(Context context, int type) {
        if (null == context) {
            context = AppSession.getInstance().getContext();
        }
        Intent intent = new Intent(context, SecretaryReceiver.class);
        intent.setAction("ACTION_SECRETARY");
        intent.putExtra("type", type);
        intent.setPackage(context.getPackageName());
        CMTracer.error("slm", "cancelalarm" + " type=" + type);
        PendingIntent mAlarmSender = PhoneUtils.getBroadcastPendingIntent(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        amgr.cancel(mAlarmSender);
    }

    /**
     * Only type 109 is acted on; every other type is ignored.
     */
    public static void scheduleMessageNotice(int type, String phoneNumber) {
        AppSession appSession = AppSession.getInstance();
        if (null != appSession) {
            Context context = appSession.getContext();
            switch (type) {
                case 109:
                    scheduleSimpleAlarm(context, 109, phoneNumber);
                    break;
                default:
                    break;


            }
        }
    }

    /**
     * Only lock types 111 and 112 are scheduled, with no day count.
     */
    public static void scheduleLockNotice(String phoneNumber, int type) {
        AppSession appSession = AppSession.getInstance();
        if (null == appSession) {
            return;
        }
        switch (type) {
            case 111:
            case 112:
                schedulePhoneAlarm(appSession.getContext(), type, phoneNumber, "");
                break;
            default:
                return;
        }

    }

    /**
     * Icon resource for a notice type, or -1 when the type has none. Types 124, 126, 129, 119,
     * 130, 101–104 and others fall through to -1.
     */
    public static int getNoticeIconRes(int type) {
        int rid = -1;
        switch (type) {
            case 123:
                rid = ResourceIds3.AppTheme_actionSend;
                break;
            case 131:
                rid = ResourceIds3.AppTheme_actionModeCopyDrawable;
                break;
            case 105:
                rid = ResourceIds3.a407;
                break;
            case 106:
                rid = ResourceIds3.a406;
                break;
            case 120:
                rid = ResourceIds3.t_secretary_gift;
                break;
            case 121:
                rid = ResourceIds3.t_secretary_reminder;
                break;
            case 127:
            case 128:
                rid = ResourceIds3.t_secretary_flow_notice;
                break;
            case 1:
                rid = ResourceIds3.t_secretary_notice;
                break;
            case 2:
            case 3:
                rid = ResourceIds3.a405;
                break;
            case 4:
            case 6:
            case 8:
                rid = ResourceIds3.a408;
                break;
            case 5:
                rid = ResourceIds3.a400;
                break;
            case 109:
            case 110:
            case 113:
                rid = ResourceIds3.a404;
                break;
            case 111:
                rid = ResourceIds3.a425;
                break;
            case 112:
                rid = ResourceIds3.a423;
                break;
            case 114:
                rid = ResourceIds3.t_secretary_pay_success;
                break;
            case 115:
            case 117:
                rid = ResourceIds3.a409;
                break;
            case 116:
            case 118:
                rid = ResourceIds3.t_secretary_contact_failed;
                break;
            default:
                break;

        }
        return rid;
    }

    /**
     * Returns the display text for a type without storing it. Most mappings match
     * postSecretaryMessage, with extra entries for 109–112. Type 8 here ignores the isExCmnApp
     * check. Returns null for a null context or an unmapped type.
     */
    public static String getNoticeText(Context context, int type) {
        String body = null;
        if (null == context) {
            return null;
        }
        int bodyId = 0;
        switch (type) {
            case 8:
                bodyId = ResourceIds3.secretary_announcement_notice;
                break;
            case 121:
                bodyId = ResourceIds3.secretary_reminder_notice;
                break;
            case 122:
                boolean isSuperPasswordProcessActive = SuperPasswordUtils.isSuperPasswordProcessActive();
                if (isSuperPasswordProcessActive) {
                    bodyId = ResourceIds3.network_notice_for_super_password;
                } else {
                    bodyId = ResourceIds3.network_notice;
                }
                break;
            case 1:
                bodyId = ResourceIds3.secretary_first_day_notice;
                break;
            case 2:
                bodyId = ResourceIds3.timeout_secretary_dialog_notice5;
                break;
            case 3:
                bodyId = ResourceIds3.secretary_tip_notice;
                break;
            case 4:
                bodyId = ResourceIds3.timeout_secretary_dialog_notice10;
                break;
            case 5:
                bodyId = ResourceIds3.timeout_secretary_dialog_notice16;
                break;
            case 6:
                bodyId = ResourceIds3.timeout_secretary_dialog_notice9;
                break;
            case 101:
                bodyId = ResourceIds3.secretary_second_day_notice;
                break;
            case 102:
                bodyId = ResourceIds3.timeout_secretary_dialog_notice2;
                break;
            case 103:
                bodyId = ResourceIds3.timeout_secretary_payment_failed;
                break;
            case 109:
                bodyId = ResourceIds3.secretary_virtual_number_message_notice;
                break;
            case 110:
                bodyId = ResourceIds3.secretary_virtual_number_trial_notice;
                break;
            case 111:
                bodyId = ResourceIds3.secretary_number_lock_notice;
                break;
            case 112:
                bodyId = ResourceIds3.secretary_number_lock_end_notice;
                break;
            case 114:
                bodyId = ResourceIds3.secretary_callplan_received_pay_success_notice;
                break;
            case 115:
                bodyId = ResourceIds3.secretary_contact_invalid_phone;
                break;
            case 116:
                bodyId = ResourceIds3.secretary_contact_invalid_mail;
                break;
            case 117:
                bodyId = ResourceIds3.secretary_contact_invalid_virtual_number;
                break;
            case 118:
                bodyId = ResourceIds3.secretary_contact_parse_failed;
                break;
            case 126:
                bodyId = ResourceIds3.flow_usage_notice;
                break;
            case 127:
                bodyId = ResourceIds3.flow_limit_notice;
                break;
            case 128:
                bodyId = ResourceIds3.flow_special_notice;
                break;
            case 129:
                bodyId = ResourceIds3.flow_extra_notice;
                break;
            default:
                break;
        }
        // 0 is the "no resource" marker here, where the post methods use -1.
        if (0 != bodyId) {
            body = context.getResources().getString(bodyId);
        }

        // The fixed type 124 text is returned whatever body was found.
        if (124 == type) {
            String content = "尊敬的SafeTalk用户，由于SafeTalk的部分功能与中国（大陆）的法律法规有冲突，SafeTalk可能会因为网络受到限制而无法正常使用，您可以使用VPN代理解决网络问题，也可以下载并安装“安讯——中国（大陆）专版“作为代替。详情请访问www.cn-edition.example ，对此为您带来的不便，我们深表歉意。";
            return content;
        }
        // Unlike postSecretaryMessage, no newline is inserted between the text and the usage
        // summary.
        if (126 == type) {
            return body + AppUtils.formatTimeAndSize(context, endtime, starttime);
        }
        return body;
    }

    public static boolean isSwitchOn(Context context) {
        if (null == context) {
            return true;
        }
        return AppPreferences.getBooleanDefaultTrue("SecretarySwitch", context);
    }

    /**
     * Same day-counting scheme as shouldVibrate, with a limit of 5 and its own keys. Example:
     * calls on days 0 to 5 return true only on day 5, and never again after that. markAddDecoy
     * stops it.
     */
    public static boolean shouldShowDecoy(Context context) {
        boolean shouldShow = false;

        boolean decoyed = AppPreferences.getBoolean2("SecretaryAddDecoy", context);
        if (decoyed) {
            return false;
        }

        int countForDecoy = AppPreferences.getInt2("SecretaryCountForDecoy", context);
        if (countForDecoy >= 5) {
            return false;
        }

        long lastTime = AppPreferences.getLong2("SecretaryLastTime4Decoy", context);
        long now = System.currentTimeMillis();
        if (0 == lastTime) {
            AppPreferences.putLong2("SecretaryLastTime4Decoy", now, context);
            return false;
        }
        long timeInterval = now - lastTime;
        if (timeInterval >= 24 * 60 * 60 * 1000) {
            ++countForDecoy;
            CMTracer.error("slm", "SECRETARY_COUNT_FOR_DECOY count=" + countForDecoy);
            AppPreferences.putLong2("SecretaryLastTime4Decoy", now, context);
            AppPreferences.putInt2("SecretaryCountForDecoy", countForDecoy, context);
            if (countForDecoy == 5) {
                shouldShow = true;
            }
        }
        return shouldShow;
    }

    /**
     * Counts calls up to 10 and returns true only on the tenth. After that the counter stays at 10
     * and the method always returns false. markSetFriendNotify makes it return false at once,
     * without counting.
     */
    public static boolean shouldNotifyFriend(Context context) {
        boolean notify = false;

        boolean setFriendNotify = AppPreferences.getBoolean2("SecretarySetFriendNotify", context);
        if (setFriendNotify) {
            return false;
        }
        int receiveMsgCnt = AppPreferences.getInt2("SecretaryReceiveMsgCnt", context);
        if (receiveMsgCnt < 10) {
            ++receiveMsgCnt;
            AppPreferences.putInt2("SecretaryReceiveMsgCnt", receiveMsgCnt, context);
            if (receiveMsgCnt == 10) {
                notify = true;
            }
        }

        return notify;
    }

    /**
     * Same scheme as shouldNotifyFriend, applied to sent messages. The count is capped at 10, and
     * markSecurityLevelChange makes it return false at once.
     */
    public static boolean shouldNotifySendMessage(Context context) {
        boolean notify = false;

        boolean securityLevelChanged = AppPreferences.getBoolean2("SecretarySecurityLevelChange", context);
        if (securityLevelChanged) {
            return false;
        }
        int sendMsgCnt = AppPreferences.getInt2("SecretarySendMessageCount", context);
        if (sendMsgCnt < 10) {
            ++sendMsgCnt;
            AppPreferences.putInt2("SecretarySendMessageCount", sendMsgCnt, context);
            if (sendMsgCnt == 10) {
                notify = true;
            }
        }

        return notify;
    }

}
