package app.analytics;

/**
 * The second event reporter of the app (screens, sessions and events). There is no analytics server
 * here: each report goes to the log and to Analytics' list of the latest events.
 */
public abstract class Analytics2 {

    public static void d(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("d", context, category, action, label, value);
    }

    public static void endSession(Object source) {
        Analytics.post("endSession", source);
    }

    public static void logEvent(Object category, Object action) {
        Analytics.post("logEvent", category, action);
    }

    public static void logEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("logEvent", context, category, action, label, value);
    }

    public static void logEventWithValue(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("logEventWithValue", context, category, action, label, value);
    }

    public static void logGaEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("logGaEvent", context, category, action, label, value);
    }

    public static void logPage(Object category, Object action) {
        Analytics.post("logPage", category, action);
    }

    public static void logScreen(Object source) {
        Analytics.post("logScreen", source);
    }

    public static void logScreen(Object category, Object action) {
        Analytics.post("logScreen", category, action);
    }

    public static void logTrack(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("logTrack", context, category, action, label, value);
    }

    public static void reportEvent(Object category, Object action) {
        Analytics.post("reportEvent", category, action);
    }

    public static void sendEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("sendEvent", context, category, action, label, value);
    }

    public static void sendGaEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("sendGaEvent", context, category, action, label, value);
    }

    public static void startSession(Object source) {
        Analytics.post("startSession", source);
    }

    public static void trackError(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("trackError", context, category, action, label, value);
    }

    public static void trackEvent(Object category, Object action) {
        Analytics.post("trackEvent", category, action);
    }

    public static void trackEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("trackEvent", context, category, action, label, value);
    }

    public static void trackFirstEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("trackFirstEvent", context, category, action, label, value);
    }

    public static void trackGaEvent(Object context, Object category, Object action, Object label, Object value) {
        Analytics.post("trackGaEvent", context, category, action, label, value);
    }

    public static void trackStart(Object source) {
        Analytics.post("trackStart", source);
    }

    public static void trackStop(Object source) {
        Analytics.post("trackStop", source);
    }
}
