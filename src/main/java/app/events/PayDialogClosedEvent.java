package app.events;

/**
 * Tells that the payment dialog was closed.
 */
public class PayDialogClosedEvent {
}
