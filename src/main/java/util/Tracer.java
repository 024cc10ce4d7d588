package util;

import app.util.CMTracer;

/**
 * The app's log, as CMTracer writes it; d and i are the short names of debug and info.
 */
public abstract class Tracer extends CMTracer {

    public static void d(String moduleName, String message) {
        debug(moduleName, message);
    }

    public static void i(String moduleName, String message) {
        info(moduleName, message);
    }
}
