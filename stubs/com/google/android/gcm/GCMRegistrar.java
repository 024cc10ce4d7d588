package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the old Google Cloud Messaging client library (gcm.jar, withdrawn and served by no
 * registry). A registration needs GCM's servers, which can't be reached here, so no
 * registration id ever comes back.
 */
public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Log.w("GCMRegistrar", "GCM can't be reached; no registration for " + senderIds.length + " sender(s)");
    }
}
