/*
 * Removes the chat groups owned by a key, together with their messages, then clears the related
 * notification and broadcasts a message update. Both delete methods take the same steps.
 * MessageRequest normalizes the pin number and returns group ids for the sessionKeyIndex and
 * authorityId, and each id has its group row and all its messages deleted.
 */
package chatmessages;

import android.content.Context;

import app.core3.BroadcastActions;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.notify.NotificationHolder;

import java.util.List;

public class MessageCleaner {

    /**
     * 删除组消息
     */
    public void deleteGroupMessages(Context context, String pinNumber, int authorityId, long sessionKeyIndex) {
        MessageRequest request = new MessageRequest();
        request.number = pinNumber;
        final List<Integer> ids = request.loadIds(context, request, authorityId, sessionKeyIndex);

        for (Integer id : ids) {
            ChatGroupTableOperation.deleteChatGroup(id, context);
            ChatGroupMessageTable.deleteAllMessagesInGroup(id, context);
        }

        // The long key is narrowed to int for the notification id, so only its low 32 bits count.
        NotificationHolder.cancelById((int) sessionKeyIndex);
        BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, context);
    }

    /**
     * 删除组聊天消息
     */
    public void deleteChatMessages(Context context, String pinNumber, int authorityId, long sessionKeyIndex) {
        MessageRequest request = new MessageRequest();
        request.number = pinNumber;
        final List<Integer> ids = request.loadIds(context, request, authorityId, sessionKeyIndex);

        for (Integer id : ids) {
            ChatGroupTableOperation.deleteChatGroup(id, context);
            ChatGroupMessageTable.deleteAllMessagesInGroup(id, context);
        }

        NotificationHolder.cancelById((int) sessionKeyIndex);
        BroadcastActions.sendBroadcast(BroadcastActions.updateMsg, context);
    }


    /**
     * Returns the last two thirds of the input.
     */
    public static String takeTail(String input) {
        // Integer division rounds the kept part down. Length 10 gives start 10 - 20/3 = 4, keeping
        // six chars; length 9 gives start 3, also keeping six. An empty string comes back
        // unchanged.
        int inputLength = input.length();
        int start = inputLength - inputLength * 2 / 3;
        if (inputLength > 0) {
            return input.substring(start);
        }
        return input;
    }
}
