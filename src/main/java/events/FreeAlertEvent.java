package events;

/**
 * The start button of the dialog that shows the free number: the main screen opens the friend
 * picker of a new message.
 */
public class FreeAlertEvent extends ChooseFriendEvent {
}
