package events;

/**
 * Tells that the free number's period is about to end.
 */
public class FreeAlertEvent {
}
