/*
 * Turns incoming push payloads into Android system notifications, plus a few related side effects
 * such as broadcasts, call log records and vibration. showNotification is the entry point. It
 * screens each push through app, session and duplicate checks, and decodes call payloads into the
 * shared AppSession.cipherHelper record. It then picks text and sound from per-contact NotifyRule
 * settings through the text and sound helpers, and posts with a tap PendingIntent from
 * createClickPendingIntent. The static notificationManager, notificationId and lastFilterTimes are
 * shared by every call, so the cancel methods act on whatever id showNotification last set. For
 * types 252 and 250, buildNotificationText reads cipherHelper, so that record must be filled
 * before the text is built.
 */
package app.push;

import records.ChainRecord;
import records.StatusRecord;
import records.WideExtendedRecord;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import app.data.SessionState;
import app.data.WallpaperSettings;

import app.db2.FriendDao;
import guide.PreferenceKeys;
import app.db2.SettingDao;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppStateUtil;
import util.AppSwitcher;
import app.util.ChannelNotificationContext;
import util.Tracer;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.VibrationUtil;

import phone.number.PhoneNumberFormatUtil;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.alerts.NotificationUtil;
import app.alerts.NotifyRule;
import app.alerts.SecuritySettings;
import app.calls.CallRecord;
import app.model.JsonInfo;
import app.premium.FeatureGate;
import resources.DrawableIds;
import resources.RawIds;
import resources.StringIds;
import briveto.GatewayInfo;
import app.solrarex.PhoneNumberUtil;
import app.solrarex.BriveToParser;
import app.config2.ServerConfig;
import app.callforward.CallMessageEncoder;
import pstn.call.PstnCallManager;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.push.PushNotiClickReceiver;
import ws.cysano.im.model.push.PushNotificationClickActivity;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

/**
 * All members are static, so the class is used through its name and never instantiated.
 */
public abstract class PushNotifier {
    /**
     * Fetched lazily by every method that posts or cancels. The cancel methods obtain it from the
     * application context; showNotification uses the context it is given.
     */
    public static NotificationManager notificationManager;
    /**
     * Id of the most recently posted notification. showNotification overwrites it from kexinId
     * before each post, and cancelNotification removes only the notification with this value.
     */
    public static int notificationId = 1;
    /**
     * Maps keys of the form "msgType:<type>_<kexinId>" to the System.currentTimeMillis() value of
     * the last push that isDuplicatePush let through; it is a raw map whose values are Long.
     */
    public static HashMap lastFilterTimes = new HashMap();

    public static String safeString(Context context, String text) {
        String str;
        if (text == null)
            str = null;
        else
            str = text;
        return str;
    }

    public static String safeStringWithKey(Context context, String text, String key) {
        String str;
        if (text == null)
            str = null;
        else
            str = text;
        return str;
    }

    /**
     * NotificationManager.cancelAll removes every notification this app has posted, not only those
     * posted through this class.
     */
    public static void cancelAllNotifications(Context context) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Cancels only the id currently held in notificationId, so after posts for several senders
     * only the latest one is removed.
     */
    public static void cancelNotification(Context context) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public static void cancelNotificationById(Context context, int id) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Chooses how a tap is delivered. On API 31+ with a non-blank msgType, the tap opens an
     * activity directly: PushNotificationClickActivity, or WelcomeActivity for types 7 and 250
     * while KexinApp.clientReady is false. Otherwise the broadcast to PushNotiClickReceiver is
     * wrapped as is. Example: SDK 33, msgType "7", client not ready → WelcomeActivity carrying
     * every extra of broadcastIntent.
     */
    public static PendingIntent createClickPendingIntent(Context context, int requestCode, Intent broadcastIntent) {
        // Read back from the extras that showNotification puts on the intent; a missing extra
        // gives null, which selects the broadcast path.
        String msgType = broadcastIntent.getStringExtra("msgType");
        int sdkInt = Build.VERSION.SDK_INT;
        if (hasMsgTypeAndNewSdk(msgType, sdkInt)) {
            // From Android 12, an app targeting that level may not start an activity from a
            // receiver launched by a notification tap, so this path wraps an activity instead of
            // the broadcast.
            Intent clickIntent = PushNotificationClickActivity.createIntent(context, broadcastIntent);
            boolean appReady = KexinApp.clientReady;
            boolean useWelcome = shouldUseWelcomeEntry(msgType, sdkInt, appReady);
            if (useWelcome) {
                // new Intent(broadcastIntent) copies the action and the msgType, kexinId, meta and
                // template extras; setClass and setPackage then redirect that copy to
                // WelcomeActivity inside this package.
                clickIntent = new Intent(broadcastIntent).setClass(context, WelcomeActivity.class)
                    .setPackage(context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                Tracer.info("PushNotification", "logPush use direct WelcomeActivity click entry, msgType=" + msgType);
            }
            return PhoneUtils.getActivityPendingIntent(context, requestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PhoneUtils.getBroadcastPendingIntent(context, requestCode, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Acts on a 181 push that arrived in the vault app. If the session has not finished loading,
     * the content goes to ServerSecretaryActivity as the pushContent extra. Once the session is
     * loaded the content itself is not used; only the session's isIdle flag decides what follows.
     */
    public static void routeNotification(String content, Context context) {
        AppSession session = AppSession.getInstance();
        // A null session or null content means nothing is started or fetched.
        if (session == null) return;
        if (content == null) return;
        if (!session.isLoaded) {
            Tracer.info("push 181", "notiStr = " + content);
            Intent intent = new Intent();
            intent.setClass(context, ServerSecretaryActivity.class);
            intent.putExtra("pushContent", content);
            intent.putExtra("from", "push");
            // NEW_TASK is required because context may be a receiver or service rather than an
            // activity; CLEAR_TOP closes activities above an existing ServerSecretaryActivity in
            // its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // isIdle false: offline mode is turned on before reconnecting. isIdle true: web
            // offline messages are fetched with (0, 0, true), the same call showNotification makes
            // for 181 when it cannot post.
            if (!session.isIdle) {
                Tracer.info("push 181", "offline");
                FileUtils.setOfflineMode(true);
                FileUtils.reconnect();
            } else {
                Tracer.info("push 181", "online");
                Jucore.getInstance().getMessageInstance().GetWebOfflineMessage(0, 0, true);
            }
        }
    }

    /**
     * Returns the value at index 2 of the meta JSON array as a decimal string. It returns "" when
     * meta is empty, the value is not positive, or parsing fails. Example: "[\"a\",5,9001]" →
     * "9001"; "[\"a\",5,0]" → ""; a two-element array throws JSONException inside and also yields
     * "". showNotification treats "" as having no group.
     */
    public static String parseGroupId(String meta) {
        String str = "";
        if (!StringHelper.isEmpty(meta))
            try {
                JSONArray array = new JSONArray(meta);
                long long1 = array.getLong(2);
                if (long1 > 0L)
                    str = String.valueOf(long1);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        return str;
    }

    /**
     * Maps a rule's sound name, compared without regard to case, to a bundled raw resource. A null
     * name, "default", an unknown name, or no premium entitlement all keep RawIds.soundDefault.
     * Example: "Taiko" with premium → the soundTaiko resource; "Taiko" without premium → the
     * default sound.
     */
    public static Uri getSoundUri(Context context, String soundName) {
        int resourceId = RawIds.soundDefault;
        if (soundName != null && !soundName.equalsIgnoreCase("default") && FeatureGate.hasPremiumFeatures()) {
            if (soundName.equalsIgnoreCase("ring")) {
                resourceId = RawIds.soundRing;
            } else if (soundName.equalsIgnoreCase("chords")) {
                resourceId = RawIds.soundChords;
            } else if (soundName.equalsIgnoreCase("brisk")) {
                resourceId = RawIds.soundBrisk;
            } else if (soundName.equalsIgnoreCase("rhythm")) {
                resourceId = RawIds.soundRhythm;
            } else if (soundName.equalsIgnoreCase("taiko")) {
                resourceId = RawIds.soundTaiko;
            } else if (soundName.equalsIgnoreCase("relax")) {
                resourceId = RawIds.soundRelax;
            } else if (soundName.equalsIgnoreCase("beach")) {
                resourceId = RawIds.soundBeach;
            } else if (soundName.equalsIgnoreCase("humor")) {
                resourceId = RawIds.soundHumor;
            } else if (soundName.equalsIgnoreCase("lady dy")) {
                resourceId = RawIds.soundLadyDy;
            } else if (soundName.equalsIgnoreCase("les premiers")) {
                resourceId = RawIds.soundLesPremiers;
            }
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
    }

    /**
     * Numeric counterpart of getSoundUri, used with a rule's soundId or groupSoundId. With premium
     * features, ids 2 to 29 map to bundled tones. Any other id (0, 1, negatives, 30 and up), or no
     * premium, gives the system default notification sound. Example: 12 with premium → tone12; 30
     * → no case matches and resourceId stays 0.
     */
    public static Uri getSoundUriById(Context context, int soundId) {
        if (soundId != 1 && soundId != 1 && FeatureGate.hasPremiumFeatures()) {
            int resourceId = 0;
            switch (soundId) {
                case 2:
                    resourceId = RawIds.tone2;
                    break;
                case 3:
                    resourceId = RawIds.tone3;
                    break;
                case 4:
                    resourceId = RawIds.tone4;
                    break;
                case 5:
                    resourceId = RawIds.tone5;
                    break;
                case 6:
                    resourceId = RawIds.tone6;
                    break;
                case 7:
                    resourceId = RawIds.tone7;
                    break;
                case 8:
                    resourceId = RawIds.tone8;
                    break;
                case 9:
                    resourceId = RawIds.tone9;
                    break;
                case 10:
                    resourceId = RawIds.tone10;
                    break;
                case 11:
                    resourceId = RawIds.tone11;
                    break;
                case 12:
                    resourceId = RawIds.tone12;
                    break;
                case 13:
                    resourceId = RawIds.tone13;
                    break;
                case 14:
                    resourceId = RawIds.tone14;
                    break;
                case 15:
                    resourceId = RawIds.tone15;
                    break;
                case 16:
                    resourceId = RawIds.tone16;
                    break;
                case 17:
                    resourceId = RawIds.tone17;
                    break;
                case 18:
                    resourceId = RawIds.tone18;
                    break;
                case 19:
                    resourceId = RawIds.tone19;
                    break;
                case 20:
                    resourceId = RawIds.tone20;
                    break;
                case 21:
                    resourceId = RawIds.tone21;
                    break;
                case 22:
                    resourceId = RawIds.tone22;
                    break;
                case 23:
                    resourceId = RawIds.tone23;
                    break;
                case 24:
                    resourceId = RawIds.tone24;
                    break;
                case 25:
                    resourceId = RawIds.tone25;
                    break;
                case 26:
                    resourceId = RawIds.tone26;
                    break;
                case 27:
                    resourceId = RawIds.tone27;
                    break;
                case 28:
                    resourceId = RawIds.tone28;
                    break;
                case 29:
                    resourceId = RawIds.tone29;
                    break;
            }
            // resourceId is still 0 only when the switch matched no case; that falls through to
            // the system default URI below.
            if (resourceId != 0)
                return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Shorthand used by every text lookup in showNotification; it passes no description bytes.
     */
    public static String getNotificationText(Context context, String msgType, String kexinId) {
        return buildNotificationText(context, msgType, kexinId, null);
    }

    /**
     * Builds the built-in notification body from msgType, mostly by formatting kexinId into a
     * localized string. Types without a case, such as "254" or "181", return null, and
     * showNotification then stops before posting. msgType must be non-null because equals is
     * called on it.
     */
    public static String buildNotificationText(Context context, String msgType, String kexinId, byte[] descBytes) {
        String result = null;

        if (msgType.equals("253")) {
            result = context.getString(StringIds.privateMessageText, kexinId);
        } else if (msgType.equals("249")) {
            result = context.getString(StringIds.privateVoicemailText, kexinId);
        } else if (msgType.equals("40")) {
            result = context.getString(StringIds.readAlertText, kexinId);
            result = safeStringWithKey(context, result, "Key_5016");
        } else if (msgType.equals("252") || msgType.equals("250")) {
            // For 252 and 250, the numbers come from AppSession.cipherHelper, which
            // showNotification fills from the decoded call payload first. The name/shortCode pair
            // forms the first number and the label/code pair the second.
            StatusRecord record = AppSession.getInstance().cipherHelper;
            String shortNumber = PhoneUtils.formatPhoneDisplay(record.name, record.shortCode);
            String fullNumber = PhoneUtils.formatPhoneDisplay(record.label, record.code);

            // 252 shows both formatted numbers; 250 shows only the name/shortCode one.
            if (msgType.equals("252")) {
                result = context.getString(StringIds.pstnIncomingCallText, shortNumber, fullNumber);
            } else if (msgType.equals("250")) {
                result = context.getString(StringIds.pstnMissedCallText, shortNumber);
            }
        } else if (msgType.equals("1") || "22".equals(msgType) || "25".equals(msgType)) {
            // 1, 22 and 25 share one string. This case and the later single-argument cases insert
            // kexinId, which for 249 and the chat types is the userId chosen by showNotification
            // rather than the raw sender id.
            result = context.getString(StringIds.messageText, kexinId);
        } else if (msgType.equals("2")) {
            result = context.getString(StringIds.msgType2Text, kexinId);
        } else if (msgType.equals("3")) {
            result = context.getString(StringIds.msgType3Text, kexinId);
        } else if (msgType.equals("4")) {
            result = context.getString(StringIds.msgType4Text, kexinId);
        } else if (msgType.equals("5")) {
            result = context.getString(StringIds.msgType5Text, kexinId);
        } else if (msgType.equals("6")) {
            result = context.getString(StringIds.invitationText, kexinId);
        } else if (msgType.equals("7")) {
            result = context.getString(StringIds.missedCallText, kexinId);
        } else if (msgType.equals("18")) {
            result = context.getString(StringIds.msgType18Text, kexinId);
        } else if (msgType.equals("10")) {
            result = context.getString(StringIds.msgType10Text, kexinId);
        } else if (msgType.equals("60")) {
            result = context.getString(StringIds.msgType60Text, kexinId);
        } else if (msgType.equals("29")) {
            // 29, 30, 20 and 21 take no format argument, so no sender id appears in their text.
            result = context.getString(StringIds.msgType29Text);
        } else if (msgType.equals("30")) {
            result = context.getString(StringIds.msgType30Text);
        } else if (msgType.equals("20")) {
            result = context.getString(StringIds.msgType20Text);
        } else if (msgType.equals("21")) {
            result = context.getString(StringIds.msgType30Text);
        } else if (msgType.equals("28")) {
            result = context.getString(StringIds.msgType28Text, kexinId);
        }

        return safeString(context, result);
    }

    /**
     * Turns a server localization key into local text. "EB1" and "Key_cloud_cancel_service" need
     * no argument. The two call-service keys need a non-empty phoneNumber, which is formatted to
     * international form first. A null or unknown key gives null, and the 181 branch of
     * showNotification then falls back to pushContent.
     */
    public static String getLocalizedKeyText(Context context, String locKey, String phoneNumber) {
        String str = null;
        if (locKey != null && locKey.equals("EB1")) {
            str = context.getString(StringIds.eb1Text);
        } else if (locKey != null && locKey.equals("Key_call_renew_fail")) {
            // An empty number returns null rather than putting a blank number into the text.
            if (!StringHelper.isEmpty(phoneNumber)) {
                phoneNumber = PhoneNumberFormatUtil.formatInternational(phoneNumber);
                Object[] formatArgs = new Object[1];
                formatArgs[0] = phoneNumber;
                str = context.getString(StringIds.callRenewFailText, formatArgs);
            }
        } else if (locKey != null && locKey.equals("Key_call_cancel_service")) {
            if (!StringHelper.isEmpty(phoneNumber)) {
                phoneNumber = PhoneNumberFormatUtil.formatInternational(phoneNumber);
                Object[] formatArgs = new Object[1];
                formatArgs[0] = phoneNumber;
                str = context.getString(StringIds.callCancelServiceText, formatArgs);
            }
        } else if (locKey != null && "Key_cloud_cancel_service".equals(locKey)) {
            str = context.getString(StringIds.cloudCancelServiceText);
        }
        return str;
    }

    /**
     * Recognizes only the two exact template strings of the new-device notice and swaps them for
     * the localized string. Any other content, including null or a variant in case or spacing,
     * gives null.
     */
    public static String getNewDeviceText(Context context, String content){
        if (content == null)
            return null;
        if (content.equals("Your CysaNo account was accessed from a new device.") || content.equals("\u60A8\u5728\u65B0\u8BBE\u5907\u4E0A\u767B\u9646\u4E86CysaNo\u3002"))
            return context.getString(StringIds.newDeviceLoginText);

        return null;
    }

    /**
     * Decides whether a chat push takes the one-to-one path (true) or the group path (false) in
     * showNotification, using version tags in the meta JSON array. Empty meta is always true. Type
     * "1" needs element 0 to equal "3_0_2", "253" is always true, and the other types need element
     * 8 to equal "4_0_6". type must be non-null.
     */
    public static boolean isVersionSupported(String type, String meta) {
        if (StringHelper.isEmpty(meta)) return true;
        if (type.equals("1")) {
            // For type 1, any parse error (bad JSON or an empty array) yields false.
            try {
                JSONArray array = new JSONArray(meta);
                if (array.getString(0).equals("3_0_2")) return true;
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            if (type.equals("253")) return true;
            // For types outside 60, 2, 4, 5, 18 and 3, bad JSON or an array shorter than nine
            // elements yields false.
            if (!type.equals("60") && !type.equals("2") && !type.equals("4")
                    && !type.equals("5") && !type.equals("18") && !type.equals("3")) {
                try {
                    JSONArray array2 = new JSONArray(meta);
                    if (array2.getString(8).equals("4_0_6")) return true;
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // For 60, 2, 4, 5, 18 and 3 the same tag check runs, but a parse failure yields true,
            // so malformed or short meta keeps these types on the one-to-one path. Example: type
            // "2" with meta "[1,2]" → getString(8) throws → true; type "22" with the same meta →
            // false.
            try {
                JSONArray array2 = new JSONArray(meta);
                if (array2.getString(8).equals("4_0_6")) return true;
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Suppresses repeats of the same type from the same sender within 20 seconds of the last
     * accepted push. A dropped repeat does not update the stored time, so the window counts from
     * the last accepted push. Example: accepted at t=0 s, dropped at 15 s (diff 15000), accepted
     * at 25 s (25000 > 20000), with the time reset to 25 s. A gap of exactly 20000 ms still counts
     * as a repeat.
     */
    public static boolean isDuplicatePush(String type, String kexinId) {
        // String concatenation turns a null kexinId into "null", so such pushes of one type are
        // filtered against each other.
        String key = "msgType:" + type + "_" + kexinId;
        Long lastTime = (Long) lastFilterTimes.get(key);
        if (lastTime == null) {
            lastFilterTimes.put(key, System.currentTimeMillis());
            return false;
        }
        long diff = System.currentTimeMillis() - lastTime;
        Tracer.debug("PushNotification", "filter = " + key + ", duration = " + diff);
        if (diff > 20000) {
            lastFilterTimes.put(key, System.currentTimeMillis());
            return false;
        }
        return true;
    }

    /**
     * 是否 Android 12+ 且消息类型非空
     * @param msgType 消息类型
     * @param sdkInt Android SDK版本
     * @return true:Android 12+ 且消息类型非空
     */
    public static boolean hasMsgTypeAndNewSdk(String msgType, int sdkInt) {
        // 31 is the value of Build.VERSION_CODES.S, which shouldUseWelcomeEntry compares against;
        // because of trim(), a whitespace-only msgType counts as empty.
        return sdkInt >= 31 && msgType != null && !msgType.trim().isEmpty();
    }

    /**
     * 判断是否需要直接启动WelcomeActivity（Android 12+、客户端未就绪、未接来电 7/250）
     * @param msgType 消息类型
     * @param sdkInt Android SDK版本
     * @param appReady 客户端是否已准备好
     * @return true:需要直接启动欢迎页，绕过点击跳转Activity
     */
    public static boolean shouldUseWelcomeEntry(String msgType, int sdkInt, boolean appReady) {
        // A null msgType gives false because the literals are the receivers of equals.
        return sdkInt >= Build.VERSION_CODES.S && !appReady && ("7".equals(msgType) || "250".equals(msgType));
    }
    /**
     * 是否android12以下
     * */
    public static boolean isLegacySdk(int sdkInt) {
        // showNotification uses this to send the type 6 click broadcast at once on devices below
        // API 31.
        return sdkInt < 31;
    }
    /**
     * 显示系统通知
     * @param context 上下文
     * @param msgType 消息类型
     * @param kexinId 用户ID
     * @param meta 元数据（JSON）
     * @param locKey 本地化键值
     * @param pushContent 推送内容
     * @param template 通知模板
     * @param la 本地化参数
     */
    public static void showNotification(Context context, String msgType, String kexinId, String meta,
                                        String locKey, String pushContent, String template, String la) {
        // msgType1 is the effective type; it differs from msgType only when a 254 call push is
        // remapped. userId is replaced by a formatted number for 249, and content may become
        // localized text in the vault path. msgType keeps the original value for the early checks.
        String msgType1 = msgType;
        String userId = kexinId;
        String content = pushContent;


        String caceId = "PushNotification";

        Tracer.info("showNotification", "logPush msgType:" + msgType + ",pushContent:" + pushContent + ",kexinId:" + kexinId +
                ",locKey:" + locKey + ",template:" + template + ",la:" + la);
        // Nothing is shown or routed until the app reports itself as activated.
        if (!AppSwitcher.hasActivated(context)) {
            Tracer.info(caceId, "logPush AppSwitcher.hasActivated is false");
            return;
        }

        // The vault app never posts a notification here. Only a 181 push is acted on, by routing
        // its content, and every other type is dropped.
        if (PackageUtil.isVaultApp(context)) {
            if (msgType != null && msgType.equals("181")) {
                String content1 = "";
                if(!StringHelper.isEmpty(locKey)){
                    // la carries the phone number argument that the call-service keys of
                    // getLocalizedKeyText format into their text.
                    content1 = getLocalizedKeyText(context, locKey, la);
                }

                // The localized text is used only when pushContent is empty. If both are empty,
                // nothing is routed.
                if (StringHelper.isEmpty(pushContent))
                    content = content1;
                if (!StringHelper.isEmpty(content))
                    routeNotification(content, context);
            }
            return;
        }

        // In the package matched by the first PackageUtil check, every push is dropped while
        // AppSession.isFirstLaunch is false.
        if (PackageUtil.isCysaNoApp(context) && !AppSession.isFirstLaunch) {
            Tracer.info(caceId, "logPush I am in dataMigrating, can not acceptPushNotification, skip receive msgType:" + msgType);
            return;
        }
        // The same package also drops every push when the other app is installed and the key tag
        // is present.
        if (PackageUtil.isCysaNoApp(context) && PackageUtil.isExCmnInstalled(context) && PackageUtil.hasKeyTag(context)) {
            Tracer.info(caceId, "logPush I am Nimbus, data has migrate to excmn,and has installed excmn app, skip receive msgType:" + msgType);
            return;
        }
        // From here on msgType must be non-null. template must also be non-null for type 1, and
        // locKey for type 181, because equals and equalsIgnoreCase are called on them.
        if (msgType.equals("18")) {
            if (isDuplicatePush(msgType, userId)) {
                return;
            }
        } else if (msgType.equals("1") && !template.equals("Your CysaNo account was accessed from a new device.") && !template.equals("\u60A8\u5728\u65B0\u8BBE\u5907\u4E0A\u767B\u9646\u4E86CysaNo\u3002")) {
            // Type 1 new-device notices bypass this filter, so each of them is shown.
            boolean isDuplicatePush = isDuplicatePush(msgType, userId);
            if (isDuplicatePush == true) {
                return;
            }
        } else if (msgType.equals("181") && locKey.equalsIgnoreCase("notifyCN")) {
            // A 181 push whose locKey is notifyCN, in any case, only stores this preference and
            // posts nothing.
            SettingDao.saveBooleanSetting(PreferenceKeys.needNoticeUpdateForChineseKey, true, context);
            return;
        }
        // Type 18 is shown only when meta is a JSON array whose first element is 0. Null meta, a
        // non-zero first element, or meta that cannot be parsed all skip it. Example: "[0,7]"
        // passes; "[42]" is skipped.
        if (msgType.equals("18")) {
            if (meta == null) {
                Tracer.debug(caceId, "skip showNotification");
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(meta);
                long userKey = jsonArray.getLong(0);
                if (userKey != 0) {
                    Tracer.debug(caceId, "skip showNotification");
                    return;
                }
            } catch (JSONException e) {
                Tracer.debug(caceId, "skip showNotification");
                return;
            }
        }

        Tracer.debug(caceId, "logPush showNotification");
        AppSession session = AppSession.getInstance();
        boolean deactive = session.getMyProfile().readHasDeactivate(context);
        // Posting requires session.isIdle false, a userStatus other than 2, no refresh in
        // progress, and a profile that is not deactivated. Otherwise only the final else branch
        // runs.
        if (!session.isIdle && 2 != session.userStatus && !session.isRefreshing && !deactive) {
            NotificationUtil mNotificationUtil = new NotificationUtil();

            // Call pushes carry a JSON object. "info" is URL-safe Base64 without line wrapping and
            // decodes to the call payload; "k1" is an int read for 254. A missing key, bad JSON or
            // bad Base64 aborts the whole notification.
            if (msgType.equals("252") || msgType.equals("250") || msgType.equals("254"))  {
                byte[] descBytes = null;
                JSONObject jsonObject;
                String descStr = "";
                int type = -1;
                try {
                    jsonObject = new JSONObject(meta);
                    descStr = jsonObject.getString("info");
                    descBytes = Base64.decode(descStr, Base64.NO_WRAP | Base64.URL_SAFE);
                    type = jsonObject.getInt("k1");
                } catch (Exception e) {
                    Tracer.info("PSTN push call", "get meta failed!");
                    e.printStackTrace();
                    return;
                }
                // For 254, k1 chooses the effective type: 8 with subtype 0 or 1 → 252, 8 with
                // subtype 6 → 250, 595 → 252, 596 → 250. Anything else leaves msgType1 as "254".
                // That type has no case in buildNotificationText, so it ends at the empty-text
                // check without posting.
                if (msgType.equals("254")) {
                    switch (type) {
                        case 8:
                            int subType = 0;
                            // A missing or non-int "st" leaves subType at 0, which is handled the
                            // same as 1.
                            try {
                                subType = jsonObject.getInt("st");
                            } catch (Exception e) {
                            }
                            Tracer.info("Push",
                                    "start convert 254 msg->container(8), subType:" + subType);
                            if (subType == 1 || subType == 0) {
                                msgType1 = "252";
                            } else if (subType == 6) {
                                msgType1 = "250";
                            } else {
                                Tracer.error("OnPSTNCallMessageIn",
                                        "Dont handle 254 msg->container(8) subType:" + subType);
                            }
                            break;
                        case 595: // incoming call invitation
                            msgType1 = "252";
                            break;
                        case 596: // missed call
                            msgType1 = "250";
                            break;
                        default:
                            Tracer.warn("OnPSTNCallMessageIn",
                                    "Dont handle 254 msg subType:" + msgType1);
                            break;
                    }
                }

                Tracer.infoLog("PushNotification", "logPush new MsgType: " + msgType1, false);
                // 252 path: cipherHelper is replaced with a fresh StatusRecord before
                // PstnCallManager receives the decoded wide payload, so no field from an earlier
                // call remains in the record.
                if (msgType1.equals("252")) {
                    if (null == descBytes) {
                        return;
                    }
                    WideExtendedRecord record = new CallMessageEncoder().decodeWide(descBytes);
                    AppSession.getInstance().cipherHelper = new StatusRecord();

                    PstnCallManager manager = new PstnCallManager();
                    manager.onInboundCall(record);

                    WallpaperSettings wallpaperSettings2 = new WallpaperSettings(msgType1, userId,
                            meta, true);
                    AppSession.getInstance().wallpaperSettings = wallpaperSettings2;
                    // While the app is on top and PackageUtil.isExCmnApp is false, the incoming
                    // call is announced by broadcast and no notification is posted.
                    if (AppStateUtil.isAppOnTop(context) && !PackageUtil.isExCmnApp(context)) {
                        Tracer.debug(caceId, "logPush app foreground, not excmn, private call in");
                        BroadcastActions.sendBroadcast(BroadcastActions.signinIncomingPushCall, context);
                        return;
                    }
                } else {
                    // Other call types (250, or an unmapped 254) decode the chain payload and
                    // rebuild cipherHelper from it. label holds the stamp value with its country
                    // code in code, and name holds the span value with its country code in
                    // shortCode.
                    ChainRecord messageIn = new CallMessageEncoder().decodeChain(descBytes);
                    AppSession.getInstance().cipherHelper = new StatusRecord();
                    AppSession.getInstance().cipherHelper.countB = 2;
                    AppSession.getInstance().cipherHelper.label = String
                            .valueOf(messageIn.stamp);

                    PhoneNumber entry = PhoneNumberFormatUtil
                            .parsePhoneNumber(AppSession.getInstance().cipherHelper.label);

                    // When label parses to a PhoneNumber with a valid country code, both codes
                    // come from PhoneNumberFormatUtil and span is stored unchanged.
                    if (entry != null && PhoneNumberFormatUtil.isCountryCodeValid(entry.getCountryCode())) {
                        AppSession.getInstance().cipherHelper.code = (short) entry
                                .getCountryCode();
                        AppSession.getInstance().cipherHelper.name = String
                                .valueOf(messageIn.span);
                        AppSession.getInstance().cipherHelper.shortCode = (short) PhoneNumberFormatUtil
                                .getCountryCode(AppSession.getInstance().cipherHelper.name);
                    } else {
                        // Otherwise Jucore's parser supplies code. After the retry below, a
                        // remaining 0 becomes 1, so code is never 0 on this path.
                        AppSession.getInstance().cipherHelper.code = Jucore
                                .getInstance().getPhoneNumberParser()
                                .GetCountryCode(AppSession.getInstance().cipherHelper.label);
                        // second lookup attempt before falling back to 1
                        if (AppSession.getInstance().cipherHelper.code == 0) {
                            AppSession.getInstance().cipherHelper.code = Jucore
                                    .getInstance().getPhoneNumberParser()
                                    .GetCountryCode(AppSession.getInstance().cipherHelper.label);
                        }
                        if (AppSession.getInstance().cipherHelper.code == 0) {
                            AppSession.getInstance().cipherHelper.code = 1;
                        }

                        // A span below 10^10 is raised by 10^10 before it is stored and looked up,
                        // so any non-negative span ends up with at least 11 digits. Example:
                        // 4155550100 → 14155550100, while 12025550100 is left as is.
                        if (messageIn.span < 10000000000l) {
                            messageIn.span += 10000000000l;
                        }
                        AppSession.getInstance().cipherHelper.name = String.valueOf(messageIn.span);
                        AppSession.getInstance().cipherHelper.shortCode = Jucore
                                .getInstance().getPhoneNumberParser()
                                .GetCountryCode(AppSession.getInstance().cipherHelper.name);

                        // shortCode gets the same single retry and the same fallback to 1 as code
                        // above.
                        if (AppSession.getInstance().cipherHelper.shortCode == 0) {
                            AppSession.getInstance().cipherHelper.shortCode = Jucore
                                    .getInstance().getPhoneNumberParser()
                                    .GetCountryCode(AppSession.getInstance().cipherHelper.name);
                        }
                        if (AppSession.getInstance().cipherHelper.shortCode == 0) {
                            AppSession.getInstance().cipherHelper.shortCode = 1;
                        }
                    }
                    // Call types other than 252 clear the stored WallpaperSettings; the 252 path
                    // stores a new one instead.
                    AppSession.getInstance().wallpaperSettings = null;
                }

            } else if (msgType.equals("6")) {
                // Type 6 keeps its push data in the session's WallpaperSettings, and type 7 clears
                // it. These tests read msgType, which equals msgType1 for every type except 254.
                WallpaperSettings wallpaperSettings2 = new WallpaperSettings(msgType, kexinId, meta, true);
                AppSession.getInstance().wallpaperSettings = wallpaperSettings2;
            } else if (msgType.equals("7")) {
                AppSession.getInstance().wallpaperSettings = null;
            }

            // Obtained from the given context here, whereas the cancel methods use its application
            // context.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            ChannelNotificationContext notificationContext = new ChannelNotificationContext(context);
            Notification.Builder builder = notificationContext.getBuilder();
            // Green light, 1000 ms on and 500 ms off. Later branches may replace the defaults with
            // DEFAULT_SOUND | DEFAULT_LIGHTS or set a specific sound.
            builder.setLights(Color.GREEN, 1000, 500);
            builder.setDefaults(Notification.DEFAULT_LIGHTS);

            // Hide mode (when isExCmnApp is false) swaps the small icon here and leaves the title
            // null further down.
            boolean hideMode = SecuritySettings.isHideModeEnabled(context);
            if (hideMode && !PackageUtil.isExCmnApp(context)) {
                builder.setSmallIcon(DrawableIds.hiddenModeIcon);
            } else {
                builder.setSmallIcon(DrawableIds.notificationIcon);
            }
            builder.setWhen(System.currentTimeMillis());

            // Deriving the id from kexinId gives each sender one notification slot, and a later
            // push from the same sender replaces it. Example: "123456" → 123456; a non-numeric or
            // null kexinId → 1001. The int cast keeps only the low 32 bits of larger ids.
            try {
                long l = Long.parseLong(kexinId);
                notificationId = (int) l;
            } catch (Exception e1) {
                notificationId = 1001;
            }

            // SessionState.isActive() chooses between the system default sound or vibration and
            // the specific ones, for the call and invitation types.
            SessionState sessionState = AppSession.getInstance().getImageCache();
            boolean isPstnCall = msgType1.equals("252");

            String text = null;
            NotifyRule notiRule = null;
            // Only the 252 branch raises this to FLAG_SHOW_LIGHTS | FLAG_INSISTENT. FLAG_INSISTENT
            // repeats the sound until the notification is cancelled or the shade is opened.
            int defaultFlags = Notification.FLAG_SHOW_LIGHTS;

            // Each typed branch below follows one pattern. If needNotification(key, category) is
            // false, it returns without posting. With no rule, the built-in text is used. A rule
            // whose text is null or "default" also gets the built-in text and sets useDefaultText,
            // which later lets isExCmnApp substitute a generic string.
            if (isPstnCall) {
                if (AppSession.getInstance().cipherHelper == null)
                    return;

                // 252 is keyed by cipherHelper.label under category 8.
                if (!mNotificationUtil.needNotification(AppSession.getInstance().cipherHelper.label, 8)) {
                    Tracer.info(caceId, "logPush ignore pstn invitation notify");
                    return;
                }
                notiRule = mNotificationUtil.getNotificationSettings(AppSession.getInstance().cipherHelper.label, 8);
                if (notiRule == null) {
                    text = getNotificationText(context, msgType1, kexinId);
                } else {
                    text = notiRule.pstnInviteText;
                    if (text != null && !text.equalsIgnoreCase("default")) {

                    } else {
                        text = getNotificationText(context, msgType1, kexinId);
                        notiRule.useDefaultText = true;
                    }
                    // A sound of "off" keeps the light-only defaults. Otherwise an active session
                    // gets the system sound, and an inactive one gets the rule's named sound set
                    // to repeat (when isExCmnApp is false).
                    if (!notiRule.sound.equals("off")) {
                        if (sessionState.isActive())
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                        else if (!PackageUtil.isExCmnApp(context)) {
                            builder.setSound(getSoundUri(context, notiRule.sound));
                            defaultFlags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT;
                        }
                    }
                }
            } else if (msgType1.equals("250")) {
                if (AppSession.getInstance().cipherHelper == null)
                    return;

                // 250 is keyed by cipherHelper.label under category 9, and its sound comes from
                // the rule's numeric soundId.
                if (!mNotificationUtil.needNotification(AppSession.getInstance().cipherHelper.label, 9)) {
                    Tracer.info(caceId, "ignore pstn missed call notify");
                    return;
                }
                notiRule = mNotificationUtil.getNotificationSettings(AppSession.getInstance().cipherHelper.label, 9);
                if (notiRule == null) {
                    text = getNotificationText(context, msgType1, kexinId);
                } else {
                    text = notiRule.missedCallText;
                    if (text != null && !text.equalsIgnoreCase("default")) {

                    } else {
                        text = getNotificationText(context, msgType1, kexinId);
                        notiRule.useDefaultText = true;
                    }
                    if (!notiRule.sound.equals("off"))
                        builder.setSound(getSoundUriById(context, notiRule.soundId));
                }
            } else if (msgType1.equals("6")) {
                // Type 6 is keyed by the sender under category 3 and reads pstnInviteText. Its
                // sound is the system default, set only while the session is active.
                if (!mNotificationUtil.needNotification(userId, 3)) {
                    Tracer.info(caceId, "ignore invitation notify");
                    return;
                }
                notiRule = mNotificationUtil.getNotificationSettings(userId, 3);
                if (notiRule == null) {
                    text = getNotificationText(context, msgType1, kexinId);
                } else {
                    text = notiRule.pstnInviteText;
                    if (text != null && !text.equalsIgnoreCase("default")) {

                    } else {
                        text = getNotificationText(context, msgType1, kexinId);
                        notiRule.useDefaultText = true;
                    }
                    if (!notiRule.sound.equals("off")) {
                        if (sessionState.isActive() == true) {
                            builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                        }
                    }
                }
            } else if (msgType1.equals("7")) {// missed call
                // Type 7 is keyed by the sender under category 5 and reads missedCallText.
                if (!mNotificationUtil.needNotification(userId, 5)) {
                    Tracer.info(caceId, "ignore missed call notify");
                    return;
                }
                notiRule = mNotificationUtil.getNotificationSettings(userId, 5);

                if (null != notiRule) {
                    text = notiRule.missedCallText;
                    if (text != null && !text.equalsIgnoreCase("default")) {
                    } else {
                        text = getNotificationText(context, msgType1, kexinId);
                        notiRule.useDefaultText = true;
                    }
                    if (!notiRule.sound.equals("off")) {
                        builder.setSound(getSoundUriById(context, notiRule.soundId));
                    }
                } else {
                    text = getNotificationText(context, msgType1, kexinId);
                }
            } else if (msgType1.equals("253")) {
                // For 253, the rule key is the remark parsed from meta's info field, not kexinId.
                // With no rule the system sound plays; with a rule, its soundId is used when
                // non-zero.
                ServerConfig mProfile = new ServerConfig(meta);
                String text1 = mProfile.info;
                BriveToParser mHandler = new BriveToParser();
                String keyId = mHandler.parseRecordWithFlag(text1, true).getRemark();

                if (!mNotificationUtil.needNotification(keyId, 7)) {
                    Tracer.info(caceId, "ignore private msg notify");
                    return;
                }

                notiRule = mNotificationUtil.getNotificationSettings(keyId, 7);
                if (notiRule == null) {
                    text = getNotificationText(context, msgType1, kexinId);
                    builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                } else {
                    text = notiRule.tickerText;
                    if (text != null && !text.equalsIgnoreCase("default")) {
                    } else {
                        text = getNotificationText(context, msgType1, kexinId);
                        notiRule.useDefaultText = true;
                    }
                    if (notiRule.soundId != 0) {
                        builder.setSound(getSoundUriById(context, notiRule.soundId));
                    }
                }
            } else if ("249".equals(msgType1)) {
                // For 249, the rule key is the parsed service name, and userId becomes the
                // formatted remark number. That number then fills the text, the kexinId click
                // extra and the log line. notificationId was already taken from the original
                // kexinId.
                JsonInfo mProfile = new JsonInfo(meta);
                BriveToParser mHandler = new BriveToParser();
                GatewayInfo api = mHandler.parseRecord(mProfile.detail);
                String keyId = api.getServiceName();
                String toPhoneNum = api.getRemark();

                if (!mNotificationUtil.needNotification(keyId, 7)) {
                    Tracer.info(caceId, "ignore private voice mail msg notify");
                    return;
                }

                notiRule = mNotificationUtil.getNotificationSettings(keyId, 7);
                userId = PhoneNumberUtil.formatPhoneNumber(toPhoneNum);
                if (notiRule == null) {
                    text = getNotificationText(context, msgType1, userId);
                    builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                } else {
                    text = notiRule.tickerText;
                    if (text != null && !text.equalsIgnoreCase("default")) {
                    } else {
                        text = getNotificationText(context, msgType1, userId);
                        notiRule.useDefaultText = true;
                    }
                    if (notiRule.soundId != 0) {
                        builder.setSound(getSoundUriById(context, notiRule.soundId));
                    }
                }
            } else if ((msgType1.equals("1")) || (msgType1.equals("22")) || (msgType1.equals("25")) || (msgType1.equals("2")) || (msgType1.equals("3")) || (msgType1.equals("4")) || (msgType1.equals("5")) || (msgType1.equals("18")) || (msgType1.equals("19")) || (msgType1.equals("60"))) {
                // A type 1 new-device notice skips the rules entirely, so notiRule stays null and
                // no vibration follows.
                if ((msgType1.equals("1")) && (template.equals("Your CysaNo account was accessed from a new device.") || (template.equals("\u60A8\u5728\u65B0\u8BBE\u5907\u4E0A\u767B\u9646\u4E86CysaNo\u3002")))) {
                    text = getNewDeviceText(context, template);
                    builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                } else if (isVersionSupported(msgType1, meta)) {
                    //单聊
                    if (mNotificationUtil.needNotification(userId, 2)) {
                        // The one-to-one path is keyed by the sender under category 2 and uses
                        // tickerText and soundId.
                        notiRule = mNotificationUtil.getNotificationSettings(userId, 2);
                        if (notiRule != null) {
                            text = notiRule.tickerText;
                            if (text != null && !text.equalsIgnoreCase("default")) {
                            } else {
                                text = getNotificationText(context, msgType1, userId);
                                notiRule.useDefaultText = true;
                            }
                            if (notiRule.soundId != 0) {
                                builder.setSound(getSoundUriById(context, notiRule.soundId));
                            }
                        } else {
                            text = getNotificationText(context, msgType1, userId);
                            builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                        }
                    } else {
                        Tracer.info(caceId, "ignore msg notify");
                        return;
                    }
                } else {//群聊
                    // Group path, under category 4, using groupTickerText and groupSoundId. An
                    // empty groupId skips both needNotification and the rule lookup, so such a
                    // push always posts with the built-in text and the system sound.
                    String groupId = parseGroupId(meta);
                    if (StringHelper.isEmpty(groupId) || mNotificationUtil.needNotification(groupId, 4)) {
                        if (StringHelper.isEmpty(groupId)) {

                        } else {
                            notiRule = mNotificationUtil.getNotificationSettings(groupId, 4);
                        }
                        if (notiRule != null) {
                            text = notiRule.groupTickerText;
                            if (text != null && !text.equalsIgnoreCase("default")) {
                            } else {
                                text = getNotificationText(context, msgType1, userId);
                                notiRule.useDefaultText = true;
                            }
                            if (notiRule.groupSoundId != 0) {
                                builder.setSound(getSoundUriById(context, notiRule.groupSoundId));
                            }
                        } else {
                            text = getNotificationText(context, msgType1, userId);
                            builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                        }
                    } else {
                        Tracer.info(caceId, "ignore group msg notify");
                        return;
                    }
                }
            } else if ((msgType1.equals("29")) || (msgType1.equals("30"))) {
                // 29 and 30 use category 2 but always get the built-in text; only the sound
                // follows the rule.
                if (mNotificationUtil.needNotification(userId, 2)) {
                    notiRule = mNotificationUtil.getNotificationSettings(userId, 2);
                    text = getNotificationText(context, msgType1, userId);
                    if (notiRule != null && notiRule.soundId != 0) {
                        builder.setSound(getSoundUriById(context, notiRule.soundId));
                    } else {
                        builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    Tracer.info(caceId, "ignore circle or friend-invite msg notify");
                    return;
                }
            } else if ((msgType1.equals("29")) || (msgType1.equals("30")) || (msgType1.equals("20")) || (msgType1.equals("21"))
                    || (msgType1.equals("10")) || (msgType1.equals("28"))) {
                // These types always get the built-in text and the system sound. The category 6
                // rule is fetched only for its vibrate flag, which is read at posting time.
                if (mNotificationUtil.needNotification(userId, 6)) {
                    notiRule = mNotificationUtil.getNotificationSettings(userId, 6);
                    text = getNotificationText(context, msgType1, userId);
                    builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                } else {
                    Tracer.info(caceId, "ignore circle or friend-invite msg notify");
                    return;
                }
            } else if (msgType1.equals("181")) {
                // 181 shows the localized key text, or the raw pushContent when that text is null
                // or empty; no rule is consulted.
                text = getLocalizedKeyText(context, locKey, la);
                if (StringHelper.isEmpty(text)) text = pushContent;
                builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
            } else if ("40".equals(msgType1)) {
                // Type 40 reuses category 2 and tickerText in the same way as one-to-one chats.
                if (mNotificationUtil.needNotification(userId, 2)) {
                    notiRule = mNotificationUtil.getNotificationSettings(userId, 2);
                    if (notiRule != null) {
                        text = notiRule.tickerText;
                        if (text != null && !text.equalsIgnoreCase("default")) {
                        } else {
                            text = getNotificationText(context, msgType1, userId);
                            notiRule.useDefaultText = true;
                        }
                        if (notiRule.soundId != 0) {
                            builder.setSound(getSoundUriById(context, notiRule.soundId));
                        }
                    } else {
                        text = getNotificationText(context, msgType1, userId);
                        builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    Tracer.info(caceId, "ignore read alert msg notify");
                    return;
                }
            } else {
                // Any other type uses its built-in text with the system sound. A type with no case
                // there gets null and stops at the check below.
                text = getNotificationText(context, msgType1, userId);
                builder.setDefaults(Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS);
            }

            // A type is shown only if a rule supplied custom text or buildNotificationText has a
            // case for it.
            if (text == null) {
                Tracer.debug(caceId, "logPush abort showNotification, tickerText empty");
                return;
            }

            Tracer.debug(caceId, "logPush tickerText " + text);

            // These flags are assigned to notification.flags below, replacing the flags the
            // builder computed. AUTO_CANCEL removes the notification when it is tapped.
            int flags = Notification.FLAG_AUTO_CANCEL | defaultFlags;

            // This broadcast intent is the tap payload. setPackage keeps it within this app, and
            // createClickPendingIntent may redirect it to an activity on API 31+.
            Intent intent = new Intent(context, PushNotiClickReceiver.class);
            intent.setAction("ws.cysano.im.push.notification.CLICK");
            intent.putExtra("msgType", msgType1);
            intent.putExtra("kexinId", userId);
            intent.putExtra("meta", meta);
            intent.putExtra("template", template);
            intent.setPackage(context.getPackageName());

            // In the isExCmnApp package, any text that is not a rule's custom text is replaced by
            // one generic string, so built-in texts carrying ids or numbers are not shown there.
            if (PackageUtil.isExCmnApp(context) && (notiRule == null || notiRule.useDefaultText)) {
                text = context.getString(StringIds.defaultNotificationText);
            } else {
                // Below API 31, a type 6 push also sends the click broadcast immediately, besides
                // attaching the same intent to the tap.
                if (msgType1.equals("6") && isLegacySdk(Build.VERSION.SDK_INT)) {
                    //电话邀请：android12以下直接广播
                    context.sendBroadcast(intent);
                }
            }

            String title = context.getString(StringIds.notificationTitle);

            Tracer.info("PushNotification", "logPush tickerText=" + text + " ,kexinId=" + userId + " ,msgType=" + msgType1);
            builder.setTicker(text);

            // Each post uses its notification id as the request code, so every shown notification
            // has its own PendingIntent. FLAG_UPDATE_CURRENT then refreshes that one's extras
            // with this push's msgType, kexinId, meta and template.
            PendingIntent pendingIntent = createClickPendingIntent(context, notificationId, intent);
            // In hide mode the title is null, so only the body text shows.
            if (hideMode && !PackageUtil.isExCmnApp(context)) {
                builder.setContentTitle(null).setContentText(text).setContentIntent(pendingIntent);
            } else {
                builder.setContentTitle(title).setContentText(text).setContentIntent(pendingIntent);
            }

            // getNotification() produces the same Notification as build(); the flags are
            // overwritten on the next line.
            Notification notification = builder.getNotification();
            notification.flags = flags;

            // Type 6 also saves a call log record stamped with local time in yyyy-MM-dd HH:mm:ss.
            // The record's account value is looked up by notificationId, and the record is saved
            // before the notification is posted.
            if (msgType1.equals("6")) {
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                String time = mSimpleDateFormat.format(date);

                int account = FriendDao.getAuthorityId(notificationId, context);
                CallRecord mRecord = new CallRecord(notificationId, 1, "missed", time, 1, account);
                mRecord.saveRecord(context);

                // Vibration follows the rule's vibrate flag, so with no rule nothing vibrates.
                // While the session is active vibrateIfAllowed is used; otherwise vibratePattern
                // runs without a context.
                if (notiRule != null && notiRule.vibrate) {
                    if (sessionState.isActive()) VibrationUtil.vibrateIfAllowed(context);
                    else VibrationUtil.vibratePattern();
                }

                notificationManager.notify(notificationId, notification);
                Tracer.info(caceId, "logPush notify " + msgType1);
            } else if (msgType1.equals("7")) {
                if (notiRule != null && notiRule.vibrate) {
                    VibrationUtil.vibrateIfAllowed(context);
                }

                notificationManager.notify(notificationId, notification);
                // After posting, type 7 broadcasts missVoipPushCall; 250 below sends
                // missPstnPushCall in the same position.
                BroadcastActions.sendBroadcast(BroadcastActions.missVoipPushCall, context);
                Tracer.info(caceId, "logPush notify " + msgType1);
            } else if (msgType1.equals("252")) {

                if (notiRule != null && notiRule.vibrate) {
                    if (sessionState.isActive()) VibrationUtil.vibrateIfAllowed(context);
                    else VibrationUtil.vibratePattern();
                }

                notificationManager.notify(notificationId, notification);
                Tracer.info(caceId, "logPush notify " + msgType1);
            } else if (msgType1.equals("250")) {

                if (notiRule != null && notiRule.vibrate) {
                    VibrationUtil.vibrateIfAllowed(context);
                }

                notificationManager.notify(notificationId, notification);
                BroadcastActions.sendBroadcast(BroadcastActions.missPstnPushCall, context);
                Tracer.info(caceId, "logPush notify " + msgType1);
            } else if (msgType1.equals("253") || msgType1.equals("249")) {
                if (notiRule != null && notiRule.vibrate) {
                    VibrationUtil.vibrateIfAllowed(context);
                }

                notificationManager.notify(notificationId, notification);
                Tracer.info(caceId, "logPush notify " + msgType1);
            } else if ((msgType1.equals("1")) || (msgType1.equals("22")) || (msgType1.equals("25")) || (msgType1.equals("2")) || (msgType1.equals("3")) || (msgType1.equals("4"))
                    || (msgType1.equals("5")) || (msgType1.equals("18")) || (msgType1.equals("19")) || (msgType1.equals("60"))) {
                if (notiRule != null && notiRule.vibrate) {
                    VibrationUtil.vibrateIfAllowed(context);
                }

                notificationManager.notify(notificationId, notification);
                Tracer.info(caceId, "logPush notify " + msgType1);
            } else if ((msgType1.equals("29")) || (msgType1.equals("30")) || (msgType1.equals("20")) || (msgType1.equals("21")) || (msgType1.equals("10")) || (msgType1.equals("28"))) {
                if (notiRule != null && notiRule.vibrate) {
                    VibrationUtil.vibrateIfAllowed(context);
                }

                notificationManager.notify(notificationId, notification);
                Tracer.info(caceId, "logPush notify " + msgType1);
            } else {
                // Types without their own posting branch ask VibrationUtil to vibrate whatever the
                // rule says, subject only to the checks inside vibrateIfAllowed.
                VibrationUtil.vibrateIfAllowed(context);
                notificationManager.notify(notificationId, notification);
                Tracer.info(caceId, "logPush notify " + msgType1);
            }

        } else {
            // Here the session is not ready to post, so nothing is shown. Only a 181 push triggers
            // a fetch of web offline messages, the same call routeNotification makes when isIdle
            // is true.
            Tracer.debug(caceId, "logPush abort showNotification : isOnline="
                    + session.isIdle + " connectStatus=" + session.userStatus
                    + " inRegisting=" + session.isRefreshing + " deactive=" + deactive);
            if ("181".equals(msgType)) {
                Tracer.debug(caceId, "get 181 offline msg");
                Jucore.getInstance().getMessageInstance().GetWebOfflineMessage(0, 0, true);
            }
        }
    }
}
