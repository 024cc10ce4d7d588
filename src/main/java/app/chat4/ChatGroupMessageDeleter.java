/*
 * Deletes a chat group message locally and notifies the server, choosing the sender-side or
 * receiver-side path by the message's isSelf flag. Both paths remove the row and its photo. For
 * unlocked attachment messages they also delete other rows that share the same file object, when
 * requestSaveFlag matches the value that path checks. deleteMessage looks up the joined message
 * and group, while the two remove methods can be called directly with a row already loaded.
 */
package app.chat4;

import android.content.Context;

import app.chat.groupmessage.GroupMessageUtils;
import app.chat3.SendMsgUtil;
import app.db2.ChatGroupMessageTable;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class ChatGroupMessageDeleter {

    public static void deleteMessage(long messageId, Context context) {
        ChatGroupChatGroupMessage chatGroupChatGroupMessage = ChatGroupMessageTable.getJoinedMessageByMsgId(messageId);
        // An unknown id is ignored, with no server call.
        if (chatGroupChatGroupMessage == null) {
            return;
        }
        int isSentMessage = chatGroupChatGroupMessage.cgm.isSelf;
        if (1 == isSentMessage) {
            removeSentMessage(messageId, chatGroupChatGroupMessage, context);
        } else {
            removeReceivedMessage(messageId, chatGroupChatGroupMessage, context);
        }
    }

    public static void removeReceivedMessage(long messageId,
                                             ChatGroupChatGroupMessage chatGroupChatGroupMessage, Context activity) {
        if (chatGroupChatGroupMessage == null) {
            return;
        }
        ChatGroupMessage chatGroupMessage = chatGroupChatGroupMessage.cgm;
        ChatGroupMessageTable.deleteMessageAndPhoto(chatGroupMessage, activity);

        // kexinId must hold numeric text, since Long.parseLong throws NumberFormatException
        // otherwise. The server delete uses the core's message id, not the local messageId.
        long sender = Long.parseLong(chatGroupMessage.kexinId);
        long msgID = chatGroupMessage.jucoreMsgId;
        SendMsgUtil.sendDeleteMsg(sender, msgID);
        if (GroupMessageUtils.isAttachmentType(chatGroupMessage)) {
            int lockLevel = chatGroupMessage.lockLevel;
            int requestSaveFlag = chatGroupMessage.requestSaveFlag;
            // The shared-file cleanup needs both lockLevel 0 and requestSaveFlag 10; a locked
            // attachment keeps its other rows.
            if (lockLevel == 0) {
                if (10 == requestSaveFlag) {
                    long fileObjectId = chatGroupMessage.fileObjectId;
                    ChatGroupMessageTable.deleteMessageByFileObjectId(fileObjectId);
                }
            }
        }
    }

    public static void removeSentMessage(long messageId,
                                         ChatGroupChatGroupMessage chatGroupChatGroupMessage, Context activity) {
        if (chatGroupChatGroupMessage == null) {
            return;
        }
        ChatGroupMessage cgm = chatGroupChatGroupMessage.cgm;
        ChatGroup cg = chatGroupChatGroupMessage.cg;
        // The sender-side delete takes a list of ids, which here holds only messageId.
        List<Long> mids = new ArrayList<Long>();
        String kexinId = cg.groupId;
        int groupType = cg.groupType;
        mids.add(messageId);
        // Without a group id nothing is deleted, locally or on the server. The local delete runs
        // after the server call.
        if (kexinId != null) {
            long sender = Long.parseLong(kexinId);
            SendMsgUtil.sendSenderDeleteMsg(sender, mids, groupType);

            ChatGroupMessageTable.deleteMessageAndPhoto(cgm, activity);
            if (GroupMessageUtils.isAttachmentType(cgm)) {
                int lockLevel = cgm.lockLevel;
                int requestSaveFlag = cgm.requestSaveFlag;
                if (lockLevel == 0) {
                    // Unlike the received path, the sent path clears shared-file rows when
                    // requestSaveFlag is 0.
                    if (0 == requestSaveFlag) {
                        long fileObjectId = cgm.fileObjectId;
                        ChatGroupMessageTable.deleteMessageByFileObjectId(fileObjectId);
                    }
                }
            }


        }

    }
}
