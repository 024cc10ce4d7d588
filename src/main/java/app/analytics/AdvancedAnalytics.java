package app.analytics;

/**
 * Events of the advanced (premium) screens.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class AdvancedAnalytics {

    public static void logEvent(Object category, Object action, Object label, Object value) {
        Analytics.post("AdvancedAnalytics.logEvent", category, action, label, value);
    }
}
