package events;

/**
 * Asks the main screen to open the friend picker of a new message.
 */
public class ChooseFriendEvent {
}
