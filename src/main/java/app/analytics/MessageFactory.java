package app.analytics;

/**
 * Events of the messages.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class MessageFactory {

    public static void sendEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("MessageFactory.sendEvent", context, category, action, label, value);
    }
}
