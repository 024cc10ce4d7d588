package analytics;

import app.analytics.Analytics;

/**
 * App, screen and purchase events.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class EventTracker {

    public static void log(Object source) {
        Analytics.post("EventTracker.log", source);
    }

    public static void logEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("EventTracker.logEvent", context, category, action, label, value);
    }

    public static void sendEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("EventTracker.sendEvent", context, category, action, label, value);
    }

    public static void track(Object category, Object action) {
        Analytics.post("EventTracker.track", category, action);
    }

    public static void trackEvent(Object source) {
        Analytics.post("EventTracker.trackEvent", source);
    }

    public static void trackEvent(Object category, Object action) {
        Analytics.post("EventTracker.trackEvent", category, action);
    }

    public static void trackEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("EventTracker.trackEvent", context, category, action, label, value);
    }

    public static void trackScreen(Object category, Object action) {
        Analytics.post("EventTracker.trackScreen", category, action);
    }
}
