package app.core.common.util;

import app.util.CMTracer;

/**
 * The app's log under another name; it writes as CMTracer does.
 */
public abstract class LogUtil extends CMTracer {

    public static void log(String moduleName, String message) {
        info(moduleName, message);
    }
}
