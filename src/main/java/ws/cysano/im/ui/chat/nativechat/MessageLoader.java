package ws.cysano.im.ui.chat.nativechat;

/**
 * Loads the chat screen's message pages; reset starts it again from the newest page.
 */
public interface MessageLoader {
    void reset();
}
