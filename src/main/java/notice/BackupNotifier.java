package notice;

import android.app.Service;

public class BackupNotifier {
    public static void notifyBackupFinished(Service arg0, long arg1, long arg2) { }
}
