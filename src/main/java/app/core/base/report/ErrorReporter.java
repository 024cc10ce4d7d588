package app.core.base.report;

import android.app.Activity;

public class ErrorReporter {
    public static void report(Activity arg0, String arg1, String arg2, String arg3, int arg4) { }
    public static void wrap(Throwable arg) { }
}
