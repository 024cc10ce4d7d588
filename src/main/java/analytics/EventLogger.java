package analytics;

import app.analytics.Analytics;

/**
 * App events.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class EventLogger {

    public static void logEvent(Object category, Object action) {
        Analytics.post("EventLogger.logEvent", category, action);
    }
}
