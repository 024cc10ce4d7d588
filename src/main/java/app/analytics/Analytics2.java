package app.analytics;

import android.app.Activity;
import android.content.Context;

public class Analytics2 {
    public static void d(Activity arg0, String arg1, String arg2, Object arg3, int arg4) { }
    public static void endSession(Activity arg) { }
    public static int logEvent(Context arg0, String arg1, String arg2, String arg3, long arg4) { return 0; }
    public static void logEvent(String arg0, String arg1) { }
    public static void logEventWithValue(Activity arg0, String arg1, String arg2, Object arg3, int arg4) { }
    public static void logGaEvent(Activity arg0, String arg1, String arg2, String arg3, Object arg4) { }
    public static void logPage(Context arg0, String arg1) { }
    public static void logScreen(Context arg0, String arg1) { }
    public static void logScreen(Activity arg) { }
    public static void logTrack(Context arg0, String arg1, String arg2, String arg3, Object arg4) { }
    public static void reportEvent(Activity arg0, String arg1) { }
    public static void sendEvent(Context arg0, String arg1, String arg2, String arg3, Object arg4) { }
    public static void sendGaEvent(Activity arg0, String arg1, String arg2, String arg3, Object arg4) { }
    public static void startSession(Activity arg) { }
    public static void trackError(Activity arg0, String arg1, String arg2, Object arg3, long arg4) { }
    public static void trackEvent(Context arg0, String arg1) { }
    public static int trackEvent(Context arg0, String arg1, String arg2, Object arg3, long arg4) { return 0; }
    public static void trackFirstEvent(Activity arg0, String arg1, String arg2, String arg3, Object arg4) { }
    public static void trackGaEvent(Activity arg0, String arg1, String arg2, String arg3, Object arg4) { }
    public static void trackStart(Activity arg) { }
    public static void trackStop(Activity arg) { }
}
