package voice;

/**
 * The voice recording in progress on the chat screen: the row id of the voice message being
 * recorded, 0 when none is.
 */
public class RecordingState {
    public final long messageId;

    public RecordingState() {
        this(0);
    }

    public RecordingState(long messageId) {
        this.messageId = messageId;
    }
}
