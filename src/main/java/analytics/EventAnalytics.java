package analytics;

import android.app.Activity;

public class EventAnalytics {
    public static void logEvent(Activity arg0, String arg1, String arg2, Object arg3, long arg4) { }
    public static void sendEvent(String arg0, String arg1, String arg2) { }
}
