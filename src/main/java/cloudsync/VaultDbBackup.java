package cloudsync;

import android.content.Context;

import java.io.File;

import app.util.PhoneUtils;

/**
 * Database steps of a manual backup. The work copy of kexin.db (workPath) is a whole copy of the
 * live one (sourcePath), so both the main and the vault tables go up with it; these steps only
 * make sure the copy is there. mode and id are not read.
 */
public class VaultDbBackup {

    public static boolean backupMainTables(Context context, String sourcePath, String workPath, int mode, int id) {
        return ensureCopy(sourcePath, workPath);
    }

    public static boolean backupVaultTables(Context context, String sourcePath, String workPath, int mode, int id) {
        return ensureCopy(sourcePath, workPath);
    }

    private static boolean ensureCopy(String sourcePath, String workPath) {
        if (workPath == null) {
            return false;
        }
        if (new File(workPath).isFile()) {
            return true;
        }
        return sourcePath != null && PhoneUtils.copyFile(sourcePath, workPath);
    }
}
