/*
 * Turns incoming read-alert messages into an Android notification and records in the chat-group
 * row that the alert was shown. handleReadAlert filters each message by type, sender and friend
 * authority. It calls showNotification only while the app or lock screen is up, then calls
 * setReadAlertShown, whose flag clearReadAlertShown resets. isMuted and showNotification both read
 * NotificationUtil's per-friend settings with type 2.
 */
package readalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.alerts.NotifyRule;
import app.alerts.NotificationUtil;
import app.alerts.SecuritySettings;
import app.chat3.ChatAuthorityState;
import app.core2.AppSession;
import app.db2.ChatGroupTableOperation;
import app.push.PushNotifier;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.ChannelNotificationContext;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;

public abstract class ReadAlertPush {
    /**
     * Muted means NotificationUtil reports no notification is needed for the id, passed as a
     * decimal string with settings type 2, the same pair showNotification uses to read the rule.
     */
    public static boolean isMuted(long fid){
        NotificationUtil notificationUtil = new NotificationUtil();
        return !notificationUtil.needNotification(fid + "", 2);
    }

    public static void handleReadAlert(Context context, final IncomingMessage message, IJucoreServiceCallback ijcb) {
        DtMessage     msg = message.msg;
        int           enumMsgType = msg.enumMsgType;
        CMTracer.info("ReadAlertPushMessageIn", "test enumMsgType-->" + enumMsgType + "msgSubType-->" + msg.msgSubType);
        // Only message type 40 is handled; every other type returns without touching notifications
        // or the chat group.
        if (40 != enumMsgType) {
            return;
        } else {
            long peerId = message.fromUser.userID;
            // A sender id of 0 leaves no friend to look up, so the message is dropped.
            if (0 == peerId) {
                return;
            }
            ChatAuthorityState authorityState = new ChatAuthorityState();
            authorityState.resolveFriendAuthority(peerId, context);
            int authorityId = authorityState.authorityId;
            // Authority ids -1 and 0 stop processing before any app-state checks, so such peers
            // are neither notified nor marked as shown.
            if (-1 == authorityId || 0 == authorityId) {
                CMTracer.info("ReadAlertPushMessageIn", "authorityId = -1,0");
                return;
            }
            boolean shouldShowNotification = false;
            // both states are queried before they are combined
            boolean appRunning = AppStateUtil.isAppRunning(context, "ReadAlertPushMessageIn");
            boolean lockScreenShown = AppStateUtil.isLockScreenShown();
            // app or lock screen is running
            if (appRunning || lockScreenShown) {
                shouldShowNotification = true;
                // other authority states don't show push.
                if (!(0 == authorityState.status || 1 == authorityState.status || -1 == authorityState.status)) {
                    shouldShowNotification = false;
                } else {
                    showNotification(context, peerId, message);
                }
            }

            // The mark is set even when showNotification returned early (no session, muted friend,
            // empty text), because shouldShowNotification was decided before that call; msgFlag 16
            // marks it even while the app is in the background.
            if (16L == message.msgFlag || shouldShowNotification) {
                setReadAlertShown(peerId, context);
            }
        }
    }

    public static void showNotification(Context context, long fid, IncomingMessage message) {
        AppSession initial = AppSession.getActiveSession();
        // Without an active session there is no friend list to resolve the id against.
        if (null == initial) {
            return;
        }
        Friend friend = initial.getOwnedFriends().getFriend(fid);
        if (null == friend || isMuted(friend.kID)) {
            return;
        }
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // chat settings
        String strKey = null;
        NotificationUtil notificationUtil = new NotificationUtil();
        NotifyRule notifyRule = notificationUtil.getNotificationSettings(friend.kID + "", 2);
        // A null rule, null ticker text or the text "default" falls back to the localized
        // readAlertNotice string formatted with the friend's name.
        if (null != notifyRule && null != notifyRule.tickerText && !"default".equals(notifyRule.tickerText)) {
            strKey = notifyRule.tickerText;
        } else {
            strKey = PushNotifier.safeStringWithKey(context, context.getResources().getString(ResourceIds3.readAlertNotice, friend.getName()), "Key_5016");
        }

        if (StringHelper.isEmpty(strKey)) {
            return;
        }
        String localizedString = PushNotifier.safeString(context, strKey);
        Notification.Builder builder = null;
        // Hide mode swaps in the hidden icon here and leaves the title empty below; the ticker and
        // content text stay the same.
        boolean isPerformanceMode = SecuritySettings.isHideModeEnabled(context);
        if(isPerformanceMode) {
            builder = new ChannelNotificationContext(context).getBuilder()
                    .setSmallIcon(ResourceIds.hiddenNotificationIcon)
                    .setTicker(localizedString)
                    .setWhen(System.currentTimeMillis());
        } else {
            builder = new ChannelNotificationContext(context).getBuilder()
                    .setSmallIcon(ResourceIds.notificationIcon)
                    .setTicker(localizedString)
                    .setWhen(System.currentTimeMillis());
        }

        Intent intent = new Intent(context, EmptyActivity.class);
        // The friend id travels as the intent's data URI, so fid 1234 becomes the URI "1234" and
        // the tap carries which friend raised the alert.
        Uri uri = Uri.parse(fid + "");
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PhoneUtils.getActivityPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(isPerformanceMode) {
            builder.setContentTitle(null)
            .setContentText(localizedString)
            .setContentIntent(contentIntent);
        } else {
            builder.setContentTitle(context.getResources().getString(ResourceIds3.notificationTitle))
            .setContentText(localizedString)
            .setContentIntent(contentIntent);
        }

        builder.setAutoCancel(true);
        // Messages with msgFlag 16 post silently; otherwise a non-zero rule soundId selects that
        // sound and anything else uses the system default.
        if (16L != message.msgFlag) {
            if(null != notifyRule && 0 != notifyRule.soundId){
                builder.setSound(PushNotifier.getSoundUriById(context, notifyRule.soundId));
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }
        // The notification id is the friend id cast to int, so a newer read alert from the same
        // friend replaces the earlier one.
        nManager.notify((int)friend.kID, builder.getNotification());
    }

    // 清除已读回执显示
    public static void clearReadAlertShown(long fid) {
        // Runs with a null context and writes "0" into column data6 only when the group's flag is
        // currently 1, so repeated calls cause no further writes.
        ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdAndType(null, fid, 0);
        if(null != chatGroup && 1 == chatGroup.isReadAlertReceivedShow){
            ChatGroupTableOperation.updateStringField(null, chatGroup.id, "0", "data6");
        }
    }

    public static void setReadAlertShown(long fid, Context context) {
        // Mirror of clearReadAlertShown: the type-0 group is found by friend id and data6 becomes
        // "1" only when the flag is 0; a missing group is left alone.
        ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdAndType(context, fid, 0);
        if(null != chatGroup && 0 == chatGroup.isReadAlertReceivedShow){
            ChatGroupTableOperation.updateStringField(context, chatGroup.id, "1", "data6");
        }
    }
}
