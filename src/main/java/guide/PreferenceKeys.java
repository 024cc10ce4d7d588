package guide;

import android.content.Context;

import app.db2.AppPreferences;

/**
 * The app's settings, as AppPreferences keeps them, under their short names.
 */
public abstract class PreferenceKeys extends AppPreferences {

    public static int getInt(String key, Context context) {
        return getInt2(key, context);
    }

    public static void putInt(String key, int value, Context context) {
        putInt2(key, value, context);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        putBoolean2(key, value, context);
    }
}
