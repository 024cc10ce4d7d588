package events;

/**
 * Asks the main screen to start a message with the given text.
 */
public class TextMessageEvent {

    private final String text;

    public TextMessageEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
