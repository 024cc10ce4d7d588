package events;

/**
 * Asks the main screen to show its chats tab.
 */
public class ChatTabEvent {
}
