package app.chat.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Locale;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * One row of the chat list: a chat and its newest (or matching) message, read from a query that
 * joins chatgroupmessage (cgm) with chatgroup (cg). Rows sort newest message first.
 */
public class GroupMessageHolder implements Serializable, Comparable<GroupMessageHolder> {
    private static final long serialVersionUID = 1L;

    public ChatGroup chatGroup;
    public ChatGroupMessage lastMessage;

    public GroupMessageHolder() {
    }

    public GroupMessageHolder(Cursor cursor, int authorityId) {
        lastMessage = new ChatGroupMessage(cursor, authorityId);
        chatGroup = new ChatGroup(cursor);
    }

    public GroupMessageHolder(Cursor cursor, int authorityId, boolean withGroup) {
        this(cursor, authorityId);
    }

    /** Whether the message text contains the text, ignoring case. */
    public boolean matches(String text) {
        if (text == null || lastMessage == null || lastMessage.message == null) {
            return false;
        }
        return lastMessage.message.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    private String time() {
        return lastMessage == null || lastMessage.time == null ? "" : lastMessage.time;
    }

    @Override
    public int compareTo(GroupMessageHolder other) {
        return other.time().compareTo(time());
    }
}
