package app.core.common.analytics;

import android.app.Activity;

public class GaTracker {
    public static void sendEvent(Activity arg0, String arg1, String arg2, String arg3, Object arg4) { }
    public static void trackEvent(Activity arg0, String arg1, String arg2, String arg3, Object arg4) { }
}
