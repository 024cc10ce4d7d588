/*
 * Reads and writes per-contact notification settings and decides whether a notification may be
 * shown. Friends and circles keep their switches and sounds on their own records through FriendDao
 * and CircleDao. Private contacts keep name/value Setting rows through CallPlanDao. Global
 * switches such as vibrate and do-not-disturb live in AppPreferences. getNotificationSettings
 * turns these into a NotifyRule, and needNotification applies the contact's own switch first, then
 * falls back to the manual or timed do-not-disturb settings. The type codes 2, 3, 4, 5 and 7 to 9
 * select the record kind and must match between the getters and the setters.
 */
package app.alerts;

import android.content.Context;

import app.circle.Circle;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.CircleDao;
import app.db2.FriendDao;
import app.more.GoogleReviewHelper;
import app.setting.Setting;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.StringHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class NotificationUtil {

    /**
     * Used for every store lookup. The no-argument constructor takes it from AppSession.
     */
    public Context context;

    public NotificationUtil() {
        context = AppSession.getInstance().getContext();
    }

    public NotificationUtil(Context context) {
        this.context = context;
    }

    /**
     * 时间比较：endTime 是否不早于 startTime（格式 HH:mm）
     */
    public static boolean isTimeNotBefore(String endTime, String startTime) {
        // Converts each HH:mm string to fractional hours and compares them. For example, "22:30"
        // gives 22.5 and "08:00" gives 8.0, so isTimeNotBefore("08:00", "22:30") is false. Equal
        // times return true. Unpadded values such as "9:5" still work because each part is parsed
        // as a number. A null, a missing colon or a non-numeric part throws, is logged and gives
        // false.
        try {
            String[] startTimes = startTime.split(":");
            String[] endTimes = endTime.split(":");
            double times = Double.parseDouble(endTimes[0]) + Double.parseDouble(endTimes[1]) / 60;
            double timesStart = Double.parseDouble(startTimes[0]) + Double.parseDouble(startTimes[1]) / 60;
            double offset = times - timesStart;
            if (offset >= 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            CMTracer.info("NotificationUtil", "compareTime exception : " + e.toString());
        }
        return false;
    }


    /**
     * 获取二对一通知设置
     *
     * @param contactId 好友或群组Id
     * @param type      2:一对一; 3:一对一来电; 4:圈子; 5:一对一未接电话; 6:app振动设置 ;7:private contact sms; 8 private contact call; 9 private contact ring
     * @return 不同的设置跟不同的Item有不同的返回
     */
    public NotifyRule getNotificationSettings(String contactId, int type) {
        NotifyRule rule;

        switch (type) {
            case 2:
            case 3:
            case 5:
                // contactId must be numeric, since Long.parseLong throws NumberFormatException and
                // nothing here catches it. Types 2, 3 and 5 all return the same friend-level rule,
                // with only the vibrate flag replaced by the global setting.
                Friend friend = FriendDao.getFriendById(Long.parseLong(contactId), context);
                if (friend != null) {
                    rule = friend.getNotification();
                    rule.vibrate = isVibrateEnabled();
                    return rule;
                }
                // An unknown friend or circle gives null, so callers must handle a missing rule.
                return null;
            case 4:
                Circle circle = CircleDao.findCircle(Long.parseLong(contactId), context);
                if (circle != null) {
                    rule = circle.buildNotificationData();
                    rule.vibrate = isVibrateEnabled();
                    return rule;
                }
                return null;
            case 6:
                // Type 6 carries only the global vibrate setting and needs no stored contact.
                rule = new NotifyRule();
                rule.vibrate = isVibrateEnabled();
                return rule;
            case 7://私密联系人短信设置
            case 8://私密联系人通话分享和未接来电设置
            case 9://私密联系人音频通话和视频通话设置
                // Types 7, 8 and 9 build the same rule from every Setting row of the contact, so
                // the type value does not change what is read. Rows are applied in list order, so
                // a choice of "0" clears its text only when that row comes after the text row.
                ArrayList<Setting> sets = CallPlanDao.getSettings(contactId);
                rule = new NotifyRule();
                for (Setting set : sets) {
                    if (set.name.equals("cm:private_sms_content")) {
                        rule.tickerText = set.value;
                    } else if (set.name.equals("cm:private_phone_sms_choice")) {
                        if (set.value != null) {
                            if (set.value.equals("0")) {
                                rule.tickerText = null;
                            }
                        }
                    } else if (set.name.equals("cm:private_sms_voice")) {
                        // In the foreground, the in-app one-to-one sound preference can force
                        // soundId to 0. In the background the stored value is used as is. The
                        // value must be numeric or parseInt throws.
                        if (AppStateUtil.isAppOnTop(context)) {
                            if (AppPreferences.getBooleanDefaultTrue("notification_settings_in_app_onetoone_sound", context)) {
                                if (set.value.equals("0")) {
                                    rule.soundId = Integer.parseInt("0");
                                } else {
                                    rule.soundId = Integer.parseInt(set.value);
                                }
                            } else {
                                rule.soundId = Integer.parseInt("0");
                            }
                        } else {
                            rule.soundId = Integer.parseInt(set.value);
                        }
                    } else if (set.name.equals("cm:private_phone_call")) {
                        rule.pstnInviteText = set.value;
                    } else if (set.name.equals("cm:private_phone_call_choice")) {
                        if (set.value != null) {
                            if (set.value.equals("0")) {
                                rule.pstnInviteText = null;
                            }
                        }
                    } else if (set.name.equals("private_phone_missed_call")) {
                        rule.missedCallText = set.value;
                    } else if (set.name.equals("cm:private_phone_missed_call_choice")) {
                        if (set.value != null) {
                            if (set.value.equals("0")) {
                                rule.missedCallText = null;
                            }
                        }
                    } else if (set.name.equals("cm:private_phone_ring")) {
                        rule.sound = set.value;
                    }
                }

                // The global vibrate switch replaces whatever vibrate value the rule had.
                rule.vibrate = isVibrateEnabled();
                return rule;
            // Any other type gives null.
            default:
                break;
        } // case end

        return null;
    }

    /**
     * 获取群组通知设置
     */
    public NotifyRule getGroupNotificationSettings(ChatGroupMessage message, int sessionType, String selfId, String groupId) {
        // Uses a new instance built from the session context rather than this object's context.
        NotificationUtil util = new NotificationUtil();

        // sessionType 0 looks up the chatter as a friend (type 2), and 1, 2 or 3 look up the group
        // as a circle (type 4). 10 reads the private settings stored under selfId (type 7), and
        // every other value gives null.
        if (sessionType == 0) {
            return util.getNotificationSettings(message.chatterName, 2);
        } else if (1 == sessionType || 2 == sessionType || 3 == sessionType) {
            return util.getNotificationSettings(groupId, 4);
        } else if (10 == sessionType) {
            return util.getNotificationSettings(selfId, 7);
        } else {
            return null;
        }
    }

    /**
     * 获取提醒设置
     */
    public String findSettingValue(String owner, String itemName) {
        // Returns the value of the first row whose name matches, or null when none matches.
        ArrayList<Setting> settings = CallPlanDao.getSettings(owner);

        for (Setting setting : settings) {
            if (setting.name.equals(itemName)) {
                return setting.value;
            }
        }

        return null;
    }

    /**
     * 是否开启振动
     */
    public boolean isVibrateEnabled() {
        return AppPreferences.getBooleanDefaultTrue("notification_settings_vibrate", context);
    }

    /**
     * 获取勿扰结束时间
     */
    public String getWuraoEndTime() {
        String endTime = AppPreferences.getString2("notification_settings_wurao_endtime", context);
        // An empty stored end time is replaced by "08:00" and written back, so later reads find a
        // value.
        if (StringHelper.isEmpty(endTime)) {
            endTime = "08:00";
            AppPreferences.putString2("notification_settings_wurao_endtime", "08:00", context);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        // Only checks that the string starts with something parsable as HH:mm, and the parsed
        // result is discarded. A failure also resets the stored value to "08:00".
        try {
            simpleDateFormat.parse(endTime);
        } catch (ParseException e) {
            endTime = "08:00";
            AppPreferences.putString2("notification_settings_wurao_endtime", "08:00", context);
        }
        return endTime;
    }

    /**
     * 获取勿扰开始时间
     */
    public String getWuraoStartTime() {
        String startTime = AppPreferences.getString2("notification_settings_wurao_starttime", context);
        // Same repair as the end time, with "22:00" as the default start.
        if (StringHelper.isEmpty(startTime)) {
            startTime = "22:00";
            AppPreferences.putString2("notification_settings_wurao_starttime", "22:00", context);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        try {
            simpleDateFormat.parse(startTime);
        } catch (ParseException e) {
            startTime = "22:00";
            AppPreferences.putString2("notification_settings_wurao_starttime", "22:00", context);
        }
        return startTime;
    }

    /**
     * 是否需要通知 设置信息优先 否则全局次之
     * msgOn 1：开启;0 ：默认，表示根据全局设置  其他：关闭
     *
     * @param to   聊天对象id
     * @param type 2:点对点聊天；3:点对点来电通知；5:点对点未接来电通知; 4群组聊天; 7:私密联系人短信; 8、9:私密联系人通话
     */
    public boolean needNotification(String to, int type) {
        // 0 means follow the global settings. A contact that is not found, or that has no stored
        // private switch, keeps 0.
        int msgOn = 0;

        if (type == 2) {
            Friend buddy = FriendDao.getFriendById(Long.parseLong(to), context);
            if (buddy != null) {
                msgOn = buddy.msgOn;
            }
        } else if (type == 3 || type == 5) {
            Friend buddy = FriendDao.getFriendById(Long.parseLong(to), context);
            if (buddy != null) {
                msgOn = buddy.incomeCallOn;
            }
        } else if (type == 4) {
            Circle circle = CircleDao.findCircle(Long.parseLong(to), context);
            if (circle != null) {
                msgOn = circle.notifyEnabled;
            }
        } else if (type == 7) { // private contact
            // Private switches are stored as text and must be numeric, or Integer.parseInt throws.
            Setting setting = CallPlanDao.getSetting(to, "cm:private_sms");
            if (setting != null) {
                String value = setting.value;
                msgOn = Integer.parseInt(value);
            }
        } else if (type == 8 || type == 9) {
            Setting setting = CallPlanDao.getSetting(to, "cm:private_phone");
            if (setting != null) {
                String value = setting.value;
                msgOn = Integer.parseInt(value);
            }
        }

        // Manual do-not-disturb wins over the timed window. When neither is on, the method falls
        // through to true.
        if (msgOn == 0) { //是否开启手动勿扰
            if (AppPreferences.getBoolean2("notification_settings_manualwurao_notification", context)) {
                CMTracer.info("NotificationUtil", "needNotification manual wurao is on");
                return false;
            } else if (AppPreferences.getBoolean2("notification_settings_timerwurao_notification", context)) { //是否开启定时勿扰
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // Minutes are not zero-padded, so 9:05 becomes "9:5", which isTimeNotBefore still
                // reads as about 9.083 hours.
                String currentTime = hour + ":" + minute;
                String startTime = getWuraoStartTime();
                String endTime = getWuraoEndTime();
                boolean shouldNoti = true;
                // This is a same-day window when end is not before start, with both ends
                // inclusive. With 13:00 to 15:00, 14:00 suppresses and 15:01 does not. If start
                // equals end, only that one minute is suppressed.
                if (isTimeNotBefore(endTime, startTime)) {
                    if (isTimeNotBefore(currentTime, startTime)
                            && isTimeNotBefore(endTime, currentTime)) {
                        shouldNoti = false;
                    }
                } else {
                    // 勿扰时段跨越午夜
                    if ((isTimeNotBefore(currentTime, startTime)
                            && (isTimeNotBefore("23:59", currentTime))
                    ) || (isTimeNotBefore(currentTime, "00:00"))
                            && isTimeNotBefore(endTime, currentTime)) {
                        // A window across midnight is read as (start ≤ now ≤ 23:59) or (00:00 ≤
                        // now ≤ end), since && binds tighter than ||. With 22:00 to 08:00, 23:30
                        // and 07:00 suppress while 12:00 does not.
                        shouldNoti = false;
                    }
                }

                if (!shouldNoti) {
                    CMTracer.info("NotificationUtil", "needNotification timer wurao is on");
                    return false;
                } else {
                    return true;
                }
            }
        } else if (msgOn == 1) { // 该联系人接收通知
            // An explicit 1 always notifies and ignores do-not-disturb.
            return true;
        } else {
            // Any value other than 0 or 1 turns this contact's notifications off.
            CMTracer.info("NotificationUtil", "needNotification personal notification is off");
            return false;
        }

        return true;
    }

    /**
     * 设置提醒
     *
     * @param contactId     联系人Id
     * @param settingUri    提示音资源uri id
     * @param settingChoice 提醒类型：声音、震动 or 声音+震动
     * @param itemType      传入的itemType应与needNotification中的type一致
     *                      Item类型 2: 一对一消息提醒  3:一对一语音通话提醒   5 一对一未接来电提醒 4: 群消息提醒
     */
    public void setMsgAlert(String contactId, String settingUri, int settingChoice, int itemType) {
        Friend friend;
        // The friend or circle must exist locally, since the looked-up object is written to
        // directly. Item type 5 stores the missed-call sound, and any type other than 2, 3, 4 or 5
        // does nothing.
        if (itemType == 2) {
            friend = FriendDao.getFriendById(Long.parseLong(contactId), context);
            friend.msgAlert = settingUri;
            friend.msgChoice = settingChoice;
            FriendDao.updateNotificationSettings(contactId, friend, context);
        } else if (itemType == 3) {
            friend = FriendDao.getFriendById(Long.parseLong(contactId), context);
            friend.incomeCall = settingUri;
            friend.incomeChoice = settingChoice;
            FriendDao.updateNotificationSettings(contactId, friend, context);
        } else if (itemType == 5) {
            friend = FriendDao.getFriendById(Long.parseLong(contactId), context);
            friend.missedCall = settingUri;
            friend.missedChoice = settingChoice;
            FriendDao.updateNotificationSettings(contactId, friend, context);
        } else if (itemType == 4) {
            Circle circle = CircleDao.findCircle(Long.parseLong(contactId), context);
            circle.alertSound = settingUri;
            circle.alertType = settingChoice;
            CircleDao.updateCircleExtras(contactId, context, circle);
        }
    }

    /**
     * 设置消息通知开关
     */
    public void setMsgOn(String contactId, int itemType, int msgOn) {
        Friend friend;
        // Types 2 and 3 write the message and incoming-call switches that needNotification reads,
        // and type 4 writes the circle switch. Other types, including 5, change nothing, so missed
        // calls share the incoming-call switch written with type 3.
        if (itemType == 2) {
            friend = FriendDao.getFriendById(Long.parseLong(contactId), context);
            friend.msgOn = msgOn;
            FriendDao.updateNotificationSettings(contactId, friend, context);
        } else if (itemType == 3) {
            friend = FriendDao.getFriendById(Long.parseLong(contactId), context);
            friend.incomeCallOn = msgOn;
            FriendDao.updateNotificationSettings(contactId, friend, context);
        } else if (itemType == 4) {
            Circle circle = CircleDao.findCircle(Long.parseLong(contactId), context);
            circle.notifyEnabled = msgOn;
            CircleDao.updateCircleExtras(contactId, context, circle);
        }
    }


    /**
     * 保存二对一通知设置
     *
     * @param friendId 好友Id或群组Id
     * @param item     设置Item
     * @param value    设置值
     */
    public boolean saveSetting(String friendId, String item, String value) {
        ArrayList<Setting> settings = new ArrayList<Setting>();
        Setting setting = new Setting();
        setting.name = item;
        setting.value = value;
        settings.add(setting);
        // checkNoti runs on every save, before the row is written.
        GoogleReviewHelper.getInstance().checkNoti();
        // Returns CallPlanDao's result for the single name/value row stored under this owner.
        return CallPlanDao.saveSettings(friendId, settings);
    }

    /**
     * 设置勿扰模式
     *
     * @param modeType 1为自动 0为手动
     * @param enabled  是否开启
     */
    public void setWuraoMode(int modeType, boolean enabled) {
        // Enabling one mode switches the other off, so after an enable at most one is on.
        // Disabling a mode leaves the other as it was. Other modeType values are ignored.
        if (modeType == 0) {
            AppPreferences.putBoolean2("notification_settings_manualwurao_notification", enabled, context);
            if (enabled) {
                AppPreferences.putBoolean2("notification_settings_timerwurao_notification", false, context);
            }
        } else if (modeType == 1) {
            AppPreferences.putBoolean2("notification_settings_timerwurao_notification", enabled, context);
            if (enabled) {
                AppPreferences.putBoolean2("notification_settings_manualwurao_notification", false, context);
            }
        }
    }

    /**
     * 设置发送已读提示
     *
     * @param contactId     联系人Id
     * @param itemType      Item类型 2: 一对一  4: 群组
     * @param settingChoice 是否发送已读提示
     */
    public void setSendReadAlert(String contactId, int itemType, int settingChoice) {
        Friend friend;
        if (itemType == 2) {
            // For friends this writes the read-alert choice. For circles the same choice is stored
            // in groupSoundType.
            friend = FriendDao.getFriendById(Long.parseLong(contactId), context);
            friend.sendReadAlert = settingChoice;
            FriendDao.updateNotificationSettings(contactId, friend, context);
        } else if (itemType == 4) {
            Circle circle = CircleDao.findCircle(Long.parseLong(contactId), context);
            circle.groupSoundType = settingChoice;
            CircleDao.updateCircleExtras(contactId, context, circle);
        }
    }

    /**
     * 设置勿扰开始和结束时间
     */
    public void setWuraoTimes(String startTime, String endTime) {
        // Stored without checking the format. getWuraoStartTime and getWuraoEndTime replace an
        // unparsable value on the next read.
        AppPreferences.putString2("notification_settings_wurao_starttime", startTime, context);
        AppPreferences.putString2("notification_settings_wurao_endtime", endTime, context);
    }

}
