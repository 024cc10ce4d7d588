package analytics;

import android.app.Activity;

public class EventTracker {
    public static void log(String arg) { }
    public static void logEvent(Activity arg0, String arg1, String arg2, Object arg3, long arg4) { }
    public static void sendEvent(Activity arg0, String arg1, String arg2, String arg3, Object arg4) { }
    public static void track(String arg0, String arg1) { }
    public static void trackEvent(String arg) { }
    public static void trackEvent(String arg0, String arg1) { }
    public static void trackEvent(Activity arg0, String arg1, String arg2, String arg3, long arg4) { }
    public static void trackScreen(Activity arg0, String arg1) { }
}
