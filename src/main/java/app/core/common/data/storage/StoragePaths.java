package app.core.common.data.storage;

import app.config.AppPaths;

/**
 * Folders of the data migration.
 */
public abstract class StoragePaths {
    /** Where the migration packs the data (all.zip) for the new app. */
    public static String migrateDir = AppPaths.appRootDir + "migrate/";
}
