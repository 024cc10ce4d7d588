package analytics;

import app.analytics.Analytics;

/**
 * Install and purchase attribution.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class AdjustTracker {

    public static void init(Object source) {
        Analytics.post("AdjustTracker.init", source);
    }
}
