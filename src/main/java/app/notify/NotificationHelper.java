/*
 * Cancels chat notifications. The notification id is the user's own id for type 9, the friend's
 * kID for direct messages, or the absolute value of the int-cast id for groups. Each public method
 * fetches the session and the notification manager again and stores them in the fields before
 * cancelling.
 */
package app.notify;

import android.app.NotificationManager;
import android.content.Context;

import app.core2.AppSession;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;

public class NotificationHelper {
    public AppSession accountManager;
    public NotificationManager notificationManager;

    public void cancelNotification(Context context, int initiateUserType, long contactId, long myId) {
        accountManager = AppSession.getInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (9 == initiateUserType) {
            notificationManager.cancel((int) myId);
        } else {
            if (initiateUserType == 0) {// message
                // Nothing is cancelled when the contact is not in the friend list.
                Friend friend = accountManager.getOwnedFriends().getByUserId(contactId);
                if (friend != null) {
                    notificationManager.cancel((int) friend.kID);
                }
            } else {// group

                // The cast keeps only the low 32 bits before Math.abs: contactId -5 gives 5, and
                // 4294967297 gives 1. Integer.MIN_VALUE stays negative under Math.abs.
                int groupNotificationId = Math.abs((int) contactId);
                notificationManager.cancel(groupNotificationId);
            }
        }
    }

    public void cancelFriendNotification(Context context, long contactUserId) {
        accountManager = AppSession.getInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Friend friend = accountManager.getOwnedFriends().getByUserId(contactUserId);
        if (friend != null) {
            notificationManager.cancel((int) friend.kID);
        }
    }

    public void cancelGroupNotification(Context context, long groupId) {
        accountManager = AppSession.getInstance();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int groupNotificationId = Math.abs((int) groupId);
        notificationManager.cancel(groupNotificationId);
    }

    /**
     * groupType 0 treats groupId as a friend's user id. In both branches the id must parse as a
     * long, or parseLong throws.
     */
    public void cancelChatGroupNotification(Context context, ChatGroup cg) {
        if (cg.groupType == 0) {// FRIEND CHAT
            cancelFriendNotification(context, Long.parseLong(cg.groupId));
        } else {
            long cgId = Long.parseLong(cg.groupId);
            cancelGroupNotification(context, cgId);
        }
    }

}
