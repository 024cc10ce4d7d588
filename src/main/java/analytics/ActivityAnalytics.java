package analytics;

import app.analytics.Analytics;

/**
 * Screen events.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class ActivityAnalytics {

    public static void trackEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("ActivityAnalytics.trackEvent", context, category, action, label, value);
    }
}
