package com.adjust.sdk;

/**
 * Stand-in for the Adjust attribution SDK (com.adjust.sdk:adjust-android, not served by the
 * registries here). Adjust's servers can't be reached; the app's resume and pause reports are
 * counted and go nowhere.
 */
public final class Adjust {

    private static boolean resumed;

    private Adjust() {
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }
}
