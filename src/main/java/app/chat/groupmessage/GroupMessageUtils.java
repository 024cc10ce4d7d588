/*
 * Applies deletions, delivery acknowledgements and read receipts to chat-group messages, changing
 * rows in ChatGroupMessageTable and sending the matching notices through SendMsgUtil.
 * processMessage branches on isSelf. markMessageById loads a message for the current user and runs
 * markReceived before markRead.
 */
package app.chat.groupmessage;

import android.content.Context;

import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.chat3.SendMsgUtil;
import app.chat.support.DateUtils2;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class GroupMessageUtils {

    /**
     * isSelf values 1 and 0 are the only ones handled; any other value does nothing. Both branches
     * parse a stored id with Long.parseLong (the group's groupId or kexinId), so a non-numeric id
     * throws NumberFormatException.
     */
    public static void processMessage(ChatGroupMessage chatGroupMessage, Context context) {
        if (1 == chatGroupMessage.isSelf) {
            // A message already deleted remotely sends no notice; only its file rows may go. Here
            // file cleanup runs before the row delete, but in the isSelf 0 branch it runs after.
            if (chatGroupMessage.isDeleteFromRemote == 1) {
                deleteLocalFileIfNeeded(chatGroupMessage);
            } else {
                List<Long> msgIdList = new ArrayList<Long>(1);
                msgIdList.add(chatGroupMessage.jucoreMsgId);
                ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupById(context, chatGroupMessage.chatGroupId);

                SendMsgUtil.sendSenderDeleteMsg(Long.parseLong(chatGroup.groupId), msgIdList, chatGroup.groupType);
            }

            ChatGroupMessageTable.deleteMessageAndPhoto(chatGroupMessage, context);

            return;
        }

        if (0 == chatGroupMessage.isSelf) {
            ChatGroupMessageTable.deleteMessageAndPhoto(chatGroupMessage, context);

            SendMsgUtil.sendDeleteMsg(Long.parseLong(chatGroupMessage.kexinId),
                    chatGroupMessage.jucoreMsgId);

            deleteLocalFileIfNeeded(chatGroupMessage);
        }

    }

    public static void deleteLocalFileIfNeeded(ChatGroupMessage chatGroupMessage) {
        // File rows sharing fileObjectId are removed only when the type is an attachment type,
        // lockLevel is 0 and requestSaveFlag is 10.
        if (isAttachmentType(chatGroupMessage) && chatGroupMessage.lockLevel == 0
                && 10 == chatGroupMessage.requestSaveFlag) {
            ChatGroupMessageTable.deleteMessageByFileObjectId(chatGroupMessage.fileObjectId);
        }
    }

    public static boolean isAttachmentType(ChatGroupMessage message) {
        int messageType = message.messageType;

        // Exactly types 5, 60, 2, 61 and 18 count.
        return 5 == messageType ||
                60 == messageType ||
                2 == messageType ||
                61 == messageType ||
                18 == messageType;
    }

    public static void markReceived(ChatGroupMessage message, Context context) {

        // Only flags 1 and 2 are acknowledged.
        if (message.receiverReceivedFlag == 1 ||
                message.receiverReceivedFlag == 2){

            int messageType = message.messageType;

            // The attachment types plus 3 and 4 get a file delivery ack; all other types get the
            // plain one.
            if (2 == messageType || 5 == messageType ||
                    4 == messageType || 60 == messageType ||
                    61 == messageType || 3 == messageType ||
                    18 == messageType) {

                SendMsgUtil.sendFileDeliverAckConfirm(message.jucoreMsgId, Long.parseLong(message.kexinId));
            } else {
                SendMsgUtil.sendDeliverAckConfirm(message.jucoreMsgId, Long.parseLong(message.kexinId));
            }

            // The flag is reset to 0 in the table, so a message reloaded by markMessageById is not
            // acknowledged twice. The lock time is then set to now in Unix seconds.
            ChatGroupMessageTable.updateColumnById(context, message.id, 0L, "receiverReceivedFlag");

            ChatGroupMessageTable.updateLockTimeByMsgIdAndKexinId(context, message.jucoreMsgId, DateUtils2.nowUnixSeconds(),
                    message.kexinId);

        }

    }

    public static void markRead(ChatGroupMessage message, Context context) {

        // A null message or any flag other than -2 is ignored. -2 becomes -1 in the table, and
        // type 102 skips the read notice.
        if (null != message && (-2 == message.isReadedFlag)) {
            ChatGroupMessageTable.updateReadFlagByMsg(context, message.jucoreMsgId, -1, message);

            if (102 != message.messageType) {
                SendMsgUtil.sendReadFlag(message, Long.parseLong(message.kexinId));
            }
        }
    }

    public static void markMessageById(long msgId, Context context) {
        ChatGroupMessage message = ChatGroupMessageTable.getMessageByMsgId(context, msgId, AppSession.getInstance().getCurrentUserId());
        if(null != message) {
            // Received is applied before read.
            markReceived(message, context);
            markRead(message, context);
        }
    }

}
