/*
 * Stores the consent flag in a private SharedPreferences file, opened lazily from the application
 * instance on first use. Both accessors retry opening the file while it is still null. So before
 * the application instance exists, reads return false and writes are dropped.
 */
package app.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import ws.cysano.im.ui.KexinApp;

public abstract class ConsentPrefs {
    public static SharedPreferences prefs;

    public static void initPrefs() {
        Context context = KexinApp.getInstance();
        if (context != null) {
            prefs = context.getSharedPreferences("local_info_for_request_consent", Context.MODE_PRIVATE);
        }
    }

    public static boolean getRequestConsent() {
        boolean ret = false;
        if (prefs == null) {
            initPrefs();
        }
        if (prefs != null) {
            ret = prefs.getBoolean("isRequestConsent", false);
        }
        return ret;
    }

    public static void setRequestConsent(boolean show) {
        if (prefs == null) {
            initPrefs();
        }
        if (prefs != null) {
            // apply saves the value in memory at once and writes it to disk in the background. A
            // following getRequestConsent therefore already sees the new value.
            prefs.edit().putBoolean("isRequestConsent", show).apply();
        }
    }
}
