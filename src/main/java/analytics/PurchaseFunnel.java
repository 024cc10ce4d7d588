package analytics;

import app.analytics.Analytics;

/**
 * Steps of the purchase screens.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class PurchaseFunnel {

    public static void track(Object category, Object action) {
        Analytics.post("PurchaseFunnel.track", category, action);
    }

    public static void trackWithLabel(Object category, Object action, Object label) {
        Analytics.post("PurchaseFunnel.trackWithLabel", category, action, label);
    }
}
