/*
 * Reconciles a chat group's stored messages with a sync request: parses the request array into the
 * four fields, finds the local group for the chat type, sorts its messages by sender and hands
 * them on. Messages from others go to batch processing for the owner, while the user's own
 * messages are deleted remotely using the token.
 */
package app.chat3;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.storage.DeletedMessageHandler;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;

public class GroupMessageSync {
    public long ownerId;
    public long groupId;
    public int chatType;
    public String token;

    /**
     * A null array does nothing; an unknown chat type or an absent local group also stops before
     * any message is read.
     */
    public void syncGroupMessages(JSONArray redundantMessages, long syncTime, Context context,
                                  IJucoreServiceCallback iJucoreServiceCallback, long sessionId) {
        if (null == redundantMessages) {
            return;
        }

        parseParams(redundantMessages);

        ChatGroup chatGroup = null;
        // 30: broadcast, 31: circle, 32: ad group
        if (30 == chatType) {
            // Broadcast groups are keyed by ownerId, circle and ad groups by groupId.
            chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdAndType(context, ownerId, 0);
        } else if (31 == chatType) {
            chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdAndType(context, groupId, 3);
        } else if (32 == chatType) {
            chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdAndType(context, groupId, 2);
        }
        if (null == chatGroup) {
            return;
        }

        List<ChatGroupMessage> messages = ChatGroupMessageTable.getMessagesByChatGroupId(context, chatGroup.id);
        JSONArray receivedMessages = new JSONArray();
        JSONArray sentMessages = new JSONArray();
        for (ChatGroupMessage msg : messages) {
            if (1 == msg.isSelf) {
                // Own messages already marked as deleted remotely are skipped so they are not
                // deleted twice.
                if (1 != msg.isDeleteFromRemote) {
                    sentMessages.put(msg.jucoreMsgId);
                }
            } else {
                receivedMessages.put(msg.jucoreMsgId);
            }
        }

        IncomingMessageHandler.dealBatchMessages(receivedMessages, ownerId, context, iJucoreServiceCallback, sessionId);

        DeletedMessageHandler handler = new DeletedMessageHandler();
        handler.deleteMessagesWithPath(sentMessages, token, context);
    }

    // Layout: [ownerId, groupId, chatType, token]
    public final void parseParams(JSONArray params) {
        ownerId = params.optLong(0);
        groupId = params.optLong(1);
        chatType = params.optInt(2);
        token = params.optString(3);
    }
}
