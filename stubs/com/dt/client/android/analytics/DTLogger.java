package com.dt.client.android.analytics;

import android.util.Log;

/**
 * Stand-in for the DT analytics SDK's logger (the SDK's other parts are not in the sources and are
 * served by no registry): writes to the device log while the SDK is in development mode.
 */
public final class DTLogger {

    private DTLogger() {
    }

    public static void logWrite(String tag, String message) {
        if (DTConstant.DEVELOP_MODE) {
            Log.d(tag, message);
        }
    }
}
