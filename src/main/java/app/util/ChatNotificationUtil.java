/*
 * Decides whether an incoming chat message vibrates the device. The chat type maps to a category
 * code for NotificationUtil.needNotification: 0 maps to 2, types 1, 2 and 3 map to 4, and 10 maps
 * to 7. Vibration through VibrationUtil is skipped only when that check says no notification is
 * needed.
 */
package app.util;

import android.content.Context;

import app.alerts.NotificationUtil;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class ChatNotificationUtil
{
    public static void checkAndVibrate(Context context, String contactId, int chatType)
    {
        boolean checkNotify = false;
        NotificationUtil notificationUtil = new NotificationUtil();
        if (0 == chatType)
        {
            if (!notificationUtil.needNotification(contactId, 2))
            {
                checkNotify = true;
            }
        }
        else if (1 == chatType || 2 == chatType || 3 == chatType)
        {
            if (!notificationUtil.needNotification(contactId, 4))
            {
                checkNotify = true;
            }
        }
        else if (10 == chatType)
        {
            if (!notificationUtil.needNotification(contactId, 7))
            {
                checkNotify = true;
            }
        }
        // A true value here means the message is muted. Chat types not listed above, such as 5,
        // leave it false and still vibrate.
        if (checkNotify)
        {
            return;
        }
        VibrationUtil.vibrateIfAllowed(context);
    }
    
    /**
     * Chooses the id checked per type: the chatter name for 0, the group id for 1 and 3, and the
     * group owner id for 10. Type 2 and other types do nothing here.
     */
    public static void vibrateForMessage(Context context, ChatGroupMessage chatGroupMessage, ChatGroup group, int chatType)
    {
        if (0 == chatType)
        {
            checkAndVibrate(context, chatGroupMessage.chatterName, chatType);
        }
        else if (1 == chatType || 3 == chatType)
        {
            checkAndVibrate(context, group.groupId, chatType);
        }
        else if (10 == chatType)
        {
            checkAndVibrate(context, group.groupOwnerId, chatType);
        }
    }
}
