package app.core.base.report;

import android.util.Log;

import app.analytics.Analytics;

/**
 * Reports a failure of a screen's job. There is no crash server here: the report goes to the log
 * and the app's local event log.
 */
public abstract class ErrorReporter {

    public static void report(Object context, String category, String action, String detail, int code) {
        Log.w("ErrorReporter", category + ": " + action + ": " + detail + " (" + code + ")");
        Analytics.post("ErrorReporter.report", category, action, detail, code);
    }
}
