/*
 * Decides whether an incoming chat message should make a sound and plays one when it should.
 * notifyGroupMessage passes the group's id and owner id into shouldNotify, which asks a newly
 * created NotificationUtil for the stored rule. Only a true result leads to playAppRingtone, which
 * plays a sound bundled in the app's own resources. playDefaultRingtone plays the system default
 * notification sound instead and is not called by the other methods here; the class keeps no
 * fields.
 */
package app.chat.support;

import android.content.ContentResolver;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import app.alerts.NotificationUtil;
import app.alerts.NotifyRule;
import app.resources.ResourceIdsGroupH;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatNotifier {

    /**
     * Decides from the stored notification rule. Type 0 is keyed by chatterName and checks
     * soundId. Types 1 to 3 are keyed by groupId and check groupSoundId. Type 10 is keyed by
     * groupOwnerId and checks soundId. A null rule, a zero sound or any other type gives false.
     */
    public boolean shouldNotify(ChatGroupMessage msg, String groupId, String groupOwnerId, int chatType) {
        NotificationUtil notificationUtil = new NotificationUtil();
        NotifyRule notifyRule;

        if (0 == chatType) {
            // needNotification is asked first, and the rule is loaded only when it agrees. A rule
            // whose sound field is zero still returns false, so both checks must pass.
            if (!notificationUtil.needNotification(msg.chatterName, 2)) {
                return false;
            }
            notifyRule = notificationUtil.getNotificationSettings(msg.chatterName, 2);
            if (null != notifyRule && 0 != notifyRule.soundId) {
                return true;
            }
            return false;
        } else if ((1 == chatType) || (2 == chatType)
                || (3 == chatType)) {
            if (!notificationUtil.needNotification(groupId, 4)) {
                return false;
            }
            notifyRule = notificationUtil.getNotificationSettings(groupId, 4);
            if (null != notifyRule && 0 != notifyRule.groupSoundId) {
                return true;
            }
            return false;
        } else if (10 == chatType) {
            if (!notificationUtil.needNotification(groupOwnerId, 7)) {
                return false;
            }
            notifyRule = notificationUtil.getNotificationSettings(groupOwnerId, 7);
            if (null != notifyRule && 0 != notifyRule.soundId) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The rule's sound id only gates playback: whichever rule matched, the sound played is the
     * fixed app resource from playAppRingtone. group must be non-null because its fields are read
     * before anything else.
     */
    public void notifyGroupMessage(Context context, ChatGroupMessage chatMessage, ChatGroup group, int chatMessageType) {
        boolean result = shouldNotify(chatMessage, group.groupId, group.groupOwnerId, chatMessageType);
        if (result) {
            try {
                playAppRingtone(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void playDefaultRingtone(Context context) {
        try {
            // Resolves the system default notification sound and plays it through the application
            // context; any failure, including getRingtone returning null, is swallowed silently.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
        }
    }

    public void playAppRingtone(Context context) {
        try {
            // Builds a resource URI from the android.resource scheme, this app's package name and
            // the numeric id of the bundled sound, so no file path is needed.
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + context.getPackageName() + "/" + ResourceIdsGroupH.notificationSound);
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            r.play();
        } catch (Exception e) {
        }
    }
}
