/*
 * Routes tagged log messages at five levels to up to three sinks: Android Logcat when debug or
 * forceLog is set, the Jucore tracer once Jucore.initDone is true and jucoreEnabled allows it, and
 * the FileLogger file while Jucore is not yet initialized. The Jucore and file branches test
 * opposite values of initDone, so a message reaches at most one of those two. Crashlytics
 * breadcrumbs take a separate path that reports its own failures back through debug.
 */
package app.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ws.cysano.im.JucoreAdp.Jucore;

public abstract class CMTracer {
    public static boolean jucoreEnabled = true;
    public static boolean debug = false;
    public static boolean forceLog = false;

    /**
     * Always allows forwarding to Jucore; callers that must keep a message out of the Jucore
     * tracer use debugLog with false.
     */
    public static void debug(String moduleName, String message) {
        debugLog(moduleName, message, true);
    }

    /**
     * sendToJucore false only suppresses the Jucore tracer; Logcat and the early file log still
     * receive the message.
     */
    public static void debugLog(String moduleName, String message, boolean sendToJucore) {
        if (debug || forceLog) {
            Log.d(moduleName, message);
        }

        if (Jucore.initDone && jucoreEnabled && sendToJucore) {
            Jucore.getInstance().getTracer().DebugLog(moduleName, message);
        }

        if (!Jucore.initDone) {
            FileLogger.log(moduleName + ", " + message);
        }
    }

    public static void error(String moduleName, String message) {
        if (debug || forceLog) {
            Log.e(moduleName, message);
        }
        if (Jucore.initDone && jucoreEnabled) {
            Jucore.getInstance().getTracer().ErrorLog(moduleName, message);
        }

        if (!Jucore.initDone) {
            FileLogger.log(moduleName + ", " + message);
        }
    }

    public static void info(String moduleName, String message) {
        infoLog(moduleName, message, true);
    }

    public static void infoLog(String moduleName, String message, boolean sendToJucore) {
        if (debug || forceLog) {
            Log.i(moduleName, message);
        }

        if (Jucore.initDone && jucoreEnabled && sendToJucore) {
            Jucore.getInstance().getTracer().KeyInfoLog(moduleName, message);
        }

        if (!Jucore.initDone) {
            FileLogger.log(moduleName + ", " + message);
        }
    }

    /**
     * Verbose messages reach Jucore at its DebugLog level, the same call debugLog makes.
     */
    public static void verbose(String moduleName, String message) {
        if (debug || forceLog) {
            Log.v(moduleName, message);
        }
        if (Jucore.initDone && jucoreEnabled) {
            Jucore.getInstance().getTracer().DebugLog(moduleName, message);
        }

        if (!Jucore.initDone) {
            FileLogger.log(moduleName + ", " + message);
        }
    }

    public static void warn(String moduleName, String message) {
        if (debug || forceLog) {
            Log.w(moduleName, message);
        }
        if (Jucore.initDone && jucoreEnabled) {
            Jucore.getInstance().getTracer().WarnLog(moduleName, message);
        }
        if (!Jucore.initDone) {
            FileLogger.log(moduleName + ", " + message);
        }
    }

    public static boolean isForceLog() {
        return forceLog;
    }

    public static void setForceLog(boolean forceLog) {
        CMTracer.forceLog = forceLog;
    }

    /**
     * Stack traces print only under debug; forceLog does not enable them.
     */
    public static void printIfDebug(Throwable e) {
        if (debug) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are caught and reported through debug, so a missing Firebase setup never propagates
     * to the caller; IllegalStateException is reported as the not-initialized case.
     */
    public static void logToCrashlytics(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (IllegalStateException e) {
            debug("CMTracer", "Firebase not initialized for Crashlytics: " + e.getMessage());
        } catch (Exception e) {
            debug("CMTracer", "Error logging to Crashlytics: " + e.getMessage());
        }
    }
}
