package events;

public class ChatTabEvent {
}
