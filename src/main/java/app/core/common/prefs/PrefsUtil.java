package app.core.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves one setting of Prefs' file, by the type of its value.
 */
public abstract class PrefsUtil {

    public static void save(String key, Object value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
