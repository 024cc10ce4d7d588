package reminder;

import app.db2.AppPreferences;

import ws.cysano.im.ui.KexinApp;

/**
 * When the user last backed up by hand, from which the next backup reminder counts.
 */
public abstract class BackupReminder {
    public static final String LAST_MANUAL_BACKUP_KEY = "lastManualBackupTime";

    /** A manual backup just ended: the reminder starts counting again. */
    public static void reset() {
        AppPreferences.putLong2(LAST_MANUAL_BACKUP_KEY, System.currentTimeMillis(), KexinApp.getInstance());
    }
}
