package app.core3;

/**
 * Told by the core service that the message list changed, so the chat screen reloads it.
 */
public interface MessageListListener {

    void refresh();
}
