package app.util;

/**
 * The app's log under another name; it writes as CMTracer does.
 */
public abstract class Logger extends CMTracer {

    public static void d(String moduleName, String message) {
        debug(moduleName, message);
    }
}
