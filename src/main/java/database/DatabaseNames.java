package database;

import app.backup.db.CacheDatabaseHelper;

/**
 * File names of the databases a backup carries.
 */
public abstract class DatabaseNames {
    public static final String CACHE_DB = CacheDatabaseHelper.dbFileName;
}
