package app.core.common.prefs;

import android.app.Activity;

public class PrefsUtil {
    public static void save(String arg0, Object arg1, Activity arg2) { }
}
