package analytics;

import app.analytics.Analytics;

/**
 * Page views.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class PageTracker {

    public static void trackPage(Object category, Object action, Object label, Object value) {
        Analytics.post("PageTracker.trackPage", category, action, label, value);
    }
}
