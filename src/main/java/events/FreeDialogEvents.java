package events;

/**
 * The events after which the chats screen offers to cancel the free number's subscription.
 */
public class FreeDialogEvents {
}
