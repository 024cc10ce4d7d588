package app.chat.store;

/**
 * A message of the cloud backup that can't be turned into a chat message or back.
 */
public class CloudMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public CloudMessageException(String message) {
        super(message);
    }
}
