/*
 * Deletes two leftover files: a defender file in the app's data directory, at most once per
 * install, and a defenderlog.txt under the app's root directory.
 */
package app.core2;

import android.content.Context;

import app.db2.AppPreferences;

import java.io.File;

import ws.cysano.im.ui.KexinApp;

public abstract class DefenderCleaner {
    public static String defenderPath;

    public static void deleteDefenderFile() {
        Context context = AppSession.getInstance().getContext();
        // The flag is stored before the delete, so later calls skip the block even when the file
        // was missing or could not be deleted.
        if (!AppPreferences.getBoolean2(AppPreferences.isUsingDefenderPIEKey, context)) {
            AppPreferences.putBoolean2(AppPreferences.isUsingDefenderPIEKey, true, context);
            defenderPath = "data/data/";
            defenderPath += context.getPackageName() + "/defender";
            File file = new File(defenderPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void deleteDefenderLog() {
        StringBuilder builder = new StringBuilder();
        builder.append(KexinApp.ROOT_DIR).append(File.separator).append("defenderlog.txt");
        File file = new File(builder.toString());
        if (file.exists()) {
            file.delete();
        }
    }
}
