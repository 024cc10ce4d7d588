package app.analytics;

import android.app.Activity;
import android.app.Service;
import ws.cysano.im.ui.KexinApp;

public class Analytics {
    public static void init() { }
    public static void init(KexinApp arg) { }
    public static void logCategoryEvent(Activity arg0, String arg1, String arg2, Object arg3, long arg4) { }
    public static void logConnectEvent(String arg0, String arg1) { }
    public static void logConnectValue(String arg0, String arg1, String arg2) { }
    public static void logCount(String arg0, String arg1) { }
    public static void logEvent(String arg) { }
    public static void logEvent(Object arg0, String arg1) { }
    public static void logEvent(String arg0, String arg1, String arg2, long arg3) { }
    public static void logEvent(String arg0, String arg1, String arg2) { }
    public static void logEvent(Activity arg0, String arg1, String arg2, String arg3, long arg4) { }
    public static void logEventPair(String arg0, String arg1, String arg2) { }
    public static void logEventWithExtra(String arg0, String arg1, Object arg2, long arg3) { }
    public static void logEventWithLabel(String arg0, String arg1, String arg2) { }
    public static void logEventWithParam(String arg0, String arg1) { }
    public static void logEventWithParams(String arg0, String arg1, String arg2, long arg3, Object arg4) { }
    public static void logEventWithValue(String arg0, String arg1, Object arg2, int arg3) { }
    public static void logEventWithValue(String arg0, String arg1, String arg2) { }
    public static void logLabeledEvent(String arg0, String arg1, String arg2) { }
    public static void record(String arg0, String arg1) { }
    public static void recordWithValue(String arg0, String arg1, String arg2) { }
    public static void sendEvent(Service arg0, String arg1, String arg2, Object arg3, long arg4) { }
    public static void track(String arg0, String arg1) { }
    public static void trackAction(String arg0, String arg1) { }
    public static void trackAdEvent(String arg0, String arg1) { }
    public static void trackAdEvent(String arg0, String arg1, String arg2, String arg3) { }
    public static int trackEvent(String arg0, String arg1) { return 0; }
    public static void trackEvent(String arg0, String arg1, String arg2, long arg3) { }
    public static void trackEvent(String arg0, String arg1, String arg2) { }
    public static void trackEvent(Object arg0, String arg1, String arg2, Object arg3, Object arg4) { }
    public static void trackEventWithAd(String arg0, String arg1, String arg2) { }
    public static void trackEventWithLabel(String arg0, String arg1, String arg2) { }
    public static void trackEventWithValue(String arg0, String arg1, String arg2) { }
    public static void trackLabeledEvent(String arg0, String arg1, String arg2, int arg3) { }
    public static void trackPurchaseWithAd(String arg0, String arg1, String arg2, String arg3) { }
    public static void trackValueEvent(String arg0, String arg1, String arg2, long arg3) { }
    public static void trackView(String arg0, String arg1) { }
    public static void logEventWithData(String arg0, String arg1, String arg2) { }
}
