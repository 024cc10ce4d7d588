/*
 * Deletes a stored chat message by msgId, using the message joined with its group. Each message
 * that is found ends in one deleteMessageBySenderFileObjectId call. A self-sent message in a group
 * of type 0 with synchronizedDelete 1 is first also deleted by msgId, with its album data when
 * messageType is 2. That step is skipped when areSet is false and lockLevel is 0 or 3.
 */
package app.chat.support;

import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class ChatMessageDeleter {

    public static void deleteSynchronizedMessage(long msgId, boolean areSet) {
        ChatGroupChatGroupMessage findMessage = ChatGroupMessageTable.getSelfJoinedMessageByMsgId(msgId);
        if (findMessage == null) {
            // means msg not exist.
            return;
        }
        ChatGroup chatgroup = findMessage.cg;
        ChatGroupMessage message = findMessage.cgm;

        if (0 == chatgroup.groupType) {
            if (1 == message.isSelf
                    && 1 == chatgroup.synchronizedDelete) { // synchronizeDelete enable
                if (!areSet && (0 == message.lockLevel
                        || 3 == message.lockLevel)) {
                    // Returning here keeps the file-object deletion at the end from running a
                    // second time.
                    ChatGroupMessageTable.deleteMessageBySenderFileObjectId(message.fileObjectId);
                    return;
                } else {
                    // delete message by msgId
                    ChatGroupMessageTable.deleteMessageByMsgId(
                            msgId, message.kexinId, message.isSelf, null, message);
                    // delete album data for this message
                    if (2 == message.messageType) {
                        AlbumDataTable.deleteByMsgId(msgId, null);
                    }
                }
            }
        }

        ChatGroupMessageTable.deleteMessageBySenderFileObjectId(message.fileObjectId);
    }
}
