package app.core.common.analytics;

import app.analytics.Analytics;

/**
 * App events.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class GaTracker {

    public static void sendEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("GaTracker.sendEvent", context, category, action, label, value);
    }

    public static void trackEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("GaTracker.trackEvent", context, category, action, label, value);
    }
}
