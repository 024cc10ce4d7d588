package analytics;

import app.analytics.Analytics;

/**
 * Named app events.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class AnalyticsEvents {

    public static void logEvent(Object source) {
        Analytics.post("AnalyticsEvents.logEvent", source);
    }
}
