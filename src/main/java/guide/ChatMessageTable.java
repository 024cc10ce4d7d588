package guide;

import java.util.List;

import app.db2.ChatGroupMessageTable;

/**
 * The chat messages, as ChatGroupMessageTable keeps them.
 */
public abstract class ChatMessageTable extends ChatGroupMessageTable {

    /** Every message of the signed-in user, with its group. */
    public static List queryMessages() {
        return getAllMessagesWithGroup();
    }
}
