package chatbar;

import app.chat.model.ChatGroupMessageList;

/**
 * Told by the chat screen each time its message list is reloaded.
 */
public interface ChatRefresher {
    void refresh(ChatGroupMessageList messages);
}
