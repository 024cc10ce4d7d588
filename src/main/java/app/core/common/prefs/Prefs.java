package app.core.common.prefs;

import android.content.Context;

/**
 * The settings the data migration keeps, and the names it hands to the new app.
 */
public abstract class Prefs {

    /** The extra that names the app the data comes from. */
    public static final String CALLER_PACKAGE = "caller_package";
    /** The setting that names the app that moved its data out. */
    public static final String MIGRATE_HOST = "migrate_host";

    static final String FILE = "cmn_prefs";

    public static void saveInt(String key, int value, Context context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
