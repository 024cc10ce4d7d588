package events;

public class TextMessageEvent {
    public String getText() { return null; }
}
