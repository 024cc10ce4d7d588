package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp. Real Firebase needs the project's google-services values
 * and Google's servers, neither of which this build has; this one only remembers the application
 * context for the other Firebase stand-ins. As in the real one, getInstance throws
 * IllegalStateException until initializeApp has run.
 */
public final class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
