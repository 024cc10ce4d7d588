package listener;

import app.events.NumberEvent;

/**
 * Posted when the call plans of the private numbers were saved anew, so the screens that show
 * them read them again: a NumberEvent, as the more tab's number row waits for.
 */
public class CallbackListener extends NumberEvent {
}
