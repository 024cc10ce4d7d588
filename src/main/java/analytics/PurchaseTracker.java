package analytics;

import app.analytics.Analytics;

/**
 * Where the purchase under way was started from.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class PurchaseTracker {

    /** The screen the current purchase was started from. */
    public static String from;

    public static void setFrom(String source) {
        from = source;
        Analytics.post("PurchaseTracker.setFrom", source);
    }

    public static void clear() {
        from = null;
    }
}
