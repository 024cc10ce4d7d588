package events;

/**
 * Tells that the user wants to cancel the free number's subscription.
 */
public class FreeCancelEvent extends FreeDialogEvents {
}
