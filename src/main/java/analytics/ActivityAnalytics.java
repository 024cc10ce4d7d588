package analytics;

import android.app.Activity;

public class ActivityAnalytics {
    public static void trackEvent(Activity arg0, String arg1, String arg2, String arg3, Object arg4) { }
}
