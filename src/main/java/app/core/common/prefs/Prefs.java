package app.core.common.prefs;

import android.app.Activity;

public class Prefs {
    public static String CALLER_PACKAGE;
    public static String MIGRATE_HOST;
    public static void saveInt(String arg0, int arg1, Activity arg2) { }
}
