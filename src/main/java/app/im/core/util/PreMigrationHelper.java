package app.im.core.util;

import android.content.Context;

import java.io.File;

import app.core.common.data.storage.StoragePaths;
import app.util.FileUtils;

/**
 * Readies the folder the migration copies the data into (StoragePaths.migrateDir): a copy left
 * by an earlier attempt is removed and the folder is made afresh.
 */
public abstract class PreMigrationHelper {

    public static void prepare(Context context) {
        File dir = new File(StoragePaths.migrateDir);
        FileUtils.deleteRecursive(dir);
        dir.mkdirs();
    }
}
