package analytics;

import app.analytics.Analytics;

/**
 * Purchase funnel and screen events.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class AnalyticsTracker {

    public static void trackPurchaseStart(Object category, Object action) {
        Analytics.post("AnalyticsTracker.trackPurchaseStart", category, action);
    }

    public static void trackScreenView() {
        Analytics.post("AnalyticsTracker.trackScreenView");
    }
}
