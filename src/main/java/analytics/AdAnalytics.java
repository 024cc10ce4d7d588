package analytics;

import app.analytics.Analytics;

/**
 * Purchase events for the ad network.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class AdAnalytics {

    public static void trackPurchase(Object category, Object action) {
        Analytics.post("AdAnalytics.trackPurchase", category, action);
    }

    public static void trackSubscribe(Object category, Object action, Object label) {
        Analytics.post("AdAnalytics.trackSubscribe", category, action, label);
    }

    public static void trackTrialSubscribe(Object category, Object action, Object label) {
        Analytics.post("AdAnalytics.trackTrialSubscribe", category, action, label);
    }
}
