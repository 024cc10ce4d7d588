package app.analytics;

/**
 * Reports of the premium purchase screens. There is no analytics server here: each report goes to
 * the app's local event log (Analytics.post).
 */
public abstract class Analytics3 {

    public static void logEvent(Object event) {
        Analytics.post("Analytics3.logEvent", event);
    }
}
