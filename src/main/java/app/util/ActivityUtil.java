package app.util;

import android.app.Activity;

public class ActivityUtil {
    public static void clearActivities(Activity arg) { }
}
