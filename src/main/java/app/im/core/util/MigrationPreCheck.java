package app.im.core.util;

import android.content.Context;
import android.os.Environment;

import app.db2.AppPreferences;

/**
 * Before the migration starts: isRequired tells whether this app's data has not been moved yet,
 * isAvailable whether the shared storage the data goes through is mounted.
 */
public abstract class MigrationPreCheck {

    public static boolean isRequired(Context context) {
        return !AppPreferences.getBoolean2(AppPreferences.MIGRATE_CONFIRMED, context);
    }

    public static boolean isAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
