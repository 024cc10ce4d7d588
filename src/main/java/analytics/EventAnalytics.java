package analytics;

import app.analytics.Analytics;

/**
 * App events.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class EventAnalytics {

    public static void logEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("EventAnalytics.logEvent", context, category, action, label, value);
    }

    public static void sendEvent(Object category, Object action, Object label) {
        Analytics.post("EventAnalytics.sendEvent", category, action, label);
    }
}
