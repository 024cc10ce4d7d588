package analytics;

import android.app.Activity;

public class Tracker {
    public static void trackEvent(Activity arg0, String arg1, String arg2, Object arg3, int arg4) { }
}
