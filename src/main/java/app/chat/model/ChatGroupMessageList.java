package app.chat.model;

import android.content.Context;

import app.db2.ChatGroupMessageTable;

import java.util.ArrayList;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * The messages a chat screen shows, oldest first, filled from the chatgroupmessage table.
 */
public class ChatGroupMessageList extends ArrayList<ChatGroupMessage> {
    private static final long serialVersionUID = 1L;

    /** The newest count messages of the chat; reset empties the list first. */
    @SuppressWarnings("unchecked")
    public boolean loadMessages(Context context, int chatGroupId, int count, int authorityId, boolean reset) {
        if (reset) {
            clear();
        }
        return ChatGroupMessageTable.initMessageList(this, chatGroupId, count, context, authorityId, false);
    }

    /** The next page of older messages, count in all. */
    @SuppressWarnings("unchecked")
    public boolean loadMoreMessages(Context context, int chatGroupId, int count, int authorityId) {
        clear();
        return ChatGroupMessageTable.loadMessagesPage(this, chatGroupId, count, context, authorityId);
    }

    /** The messages of the chat that contain the text. */
    @SuppressWarnings("unchecked")
    public void searchMessages(Context context, int chatGroupId, String text, int authorityId) {
        clear();
        addAll(ChatGroupMessageTable.searchMessagesInGroup(context, text, chatGroupId));
    }

    /** The messages from msgId on. */
    @SuppressWarnings("unchecked")
    public void loadMessage(long msgId, int authorityId) {
        clear();
        ChatGroupMessageTable.loadMessagesFromId(this, msgId, authorityId);
    }

    /** The newest message of every chat, for the chat list. */
    @SuppressWarnings("unchecked")
    public void load(Context context, long userId) {
        clear();
        addAll(ChatGroupMessageTable.getLatestMessagePerGroup(context));
    }

    /** Every shown message of the chat chatGroupId (the group groupId). */
    @SuppressWarnings("unchecked")
    public boolean load(Context context, int chatGroupId, long groupId, int authorityId) {
        clear();
        return ChatGroupMessageTable.initMessageList(this, chatGroupId, Integer.MAX_VALUE, context, authorityId, false);
    }
}
