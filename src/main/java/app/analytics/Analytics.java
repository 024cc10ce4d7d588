package app.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Event reports of the app. There is no analytics server here: each event goes to the log and to a
 * short list of the latest events, which the debug screens and tests read.
 */
public abstract class Analytics {

    private static final String TAG = "Analytics";
    private static final int KEEP = 100;
    private static final List<String> recent = new ArrayList<String>();

    /** Writes one event, made of the parts given, to the log and to the list of the latest events. */
    public static void post(String method, Object... parts) {
        StringBuilder sb = new StringBuilder(method);
        for (Object part : parts) {
            if (part instanceof android.content.Context) {
                continue;
            }
            sb.append('|').append(part);
        }
        String line = sb.toString();
        synchronized (recent) {
            recent.add(line);
            if (recent.size() > KEEP) {
                recent.remove(0);
            }
        }
        Log.d(TAG, line);
    }

    /** The latest events, oldest first. */
    public static List<String> recentEvents() {
        synchronized (recent) {
            return new ArrayList<String>(recent);
        }
    }

    public static void init() {
        post("init");
    }

    public static void init(Object app) {
        init();
    }

    public static void logCategoryEvent(Object context, Object category, Object action, Object label, Object value) {
        post("logCategoryEvent", context, category, action, label, value);
    }

    public static void logConnectEvent(Object category, Object action) {
        post("logConnectEvent", category, action);
    }

    public static void logConnectValue(Object category, Object action, Object label) {
        post("logConnectValue", category, action, label);
    }

    public static void logCount(Object category, Object action) {
        post("logCount", category, action);
    }

    public static void logEvent(Object source) {
        post("logEvent", source);
    }

    public static void logEvent(Object category, Object action) {
        post("logEvent", category, action);
    }

    public static void logEvent(Object category, Object action, Object label) {
        post("logEvent", category, action, label);
    }

    public static void logEvent(Object category, Object action, Object label, Object value) {
        post("logEvent", category, action, label, value);
    }

    public static void logEvent(Object context, Object category, Object action, Object label, Object value) {
        post("logEvent", context, category, action, label, value);
    }

    public static void logEventPair(Object category, Object action, Object label) {
        post("logEventPair", category, action, label);
    }

    public static void logEventWithData(Object category, Object action, Object label) {
        post("logEventWithData", category, action, label);
    }

    public static void logEventWithExtra(Object category, Object action, Object label, Object value) {
        post("logEventWithExtra", category, action, label, value);
    }

    public static void logEventWithLabel(Object category, Object action, Object label) {
        post("logEventWithLabel", category, action, label);
    }

    public static void logEventWithParam(Object category, Object action) {
        post("logEventWithParam", category, action);
    }

    public static void logEventWithParams(Object context, Object category, Object action, Object label, Object value) {
        post("logEventWithParams", context, category, action, label, value);
    }

    public static void logEventWithValue(Object category, Object action, Object label) {
        post("logEventWithValue", category, action, label);
    }

    public static void logEventWithValue(Object category, Object action, Object label, Object value) {
        post("logEventWithValue", category, action, label, value);
    }

    public static void logLabeledEvent(Object category, Object action, Object label) {
        post("logLabeledEvent", category, action, label);
    }

    public static void record(Object category, Object action) {
        post("record", category, action);
    }

    public static void recordWithValue(Object category, Object action, Object label) {
        post("recordWithValue", category, action, label);
    }

    public static void sendEvent(Object context, Object category, Object action, Object label, Object value) {
        post("sendEvent", context, category, action, label, value);
    }

    public static void track(Object category, Object action) {
        post("track", category, action);
    }

    public static void trackAction(Object category, Object action) {
        post("trackAction", category, action);
    }

    public static void trackAdEvent(Object category, Object action) {
        post("trackAdEvent", category, action);
    }

    public static void trackAdEvent(Object category, Object action, Object label, Object value) {
        post("trackAdEvent", category, action, label, value);
    }

    public static void trackEvent(Object category, Object action) {
        post("trackEvent", category, action);
    }

    public static void trackEvent(Object category, Object action, Object label) {
        post("trackEvent", category, action, label);
    }

    public static void trackEvent(Object category, Object action, Object label, Object value) {
        post("trackEvent", category, action, label, value);
    }

    public static void trackEvent(Object context, Object category, Object action, Object label, Object value) {
        post("trackEvent", context, category, action, label, value);
    }

    public static void trackEventWithAd(Object category, Object action, Object label) {
        post("trackEventWithAd", category, action, label);
    }

    public static void trackEventWithLabel(Object category, Object action, Object label) {
        post("trackEventWithLabel", category, action, label);
    }

    public static void trackEventWithValue(Object category, Object action, Object label) {
        post("trackEventWithValue", category, action, label);
    }

    public static void trackLabeledEvent(Object category, Object action, Object label, Object value) {
        post("trackLabeledEvent", category, action, label, value);
    }

    public static void trackPurchaseWithAd(Object category, Object action, Object label, Object value) {
        post("trackPurchaseWithAd", category, action, label, value);
    }

    public static void trackValueEvent(Object category, Object action, Object label, Object value) {
        post("trackValueEvent", category, action, label, value);
    }

    public static void trackView(Object category, Object action) {
        post("trackView", category, action);
    }
}
