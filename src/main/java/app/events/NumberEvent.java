package app.events;

/**
 * Tells that the user's private numbers changed.
 */
public class NumberEvent {
}
