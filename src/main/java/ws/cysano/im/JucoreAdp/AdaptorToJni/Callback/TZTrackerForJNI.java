/*
 * Static methods in a JNI callback package that pass analytics events unchanged to
 * Analytics.trackEvent, with or without a map of custom dimensions.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import app.analytics.Analytics;

import java.util.Map;

public class TZTrackerForJNI {

    public static void event(String activity, String category, String label, int value) {
        Analytics.trackEvent(activity, category, label, value);
    }

    public static void event(String activity, String category, String label, int value,
                             Map<String, String> customDimension) {
        Analytics.trackEvent(activity, category, label, value, customDimension);
    }

}
