/*
 * A ContextWrapper that places database files in the directory given at construction.
 * getDatabasePath creates that directory and an empty file when needed, and returns null on
 * failure. openOrCreateDatabase opens the returned file, or yields null.
 */
package app.backup.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * save db files to custom directory
 */
public class CustomDirDatabaseContext extends ContextWrapper {

    /**
     * Joined directly to the database name, so it must end with a path separator; for example,
     * "/sdcard/db/" plus "a.db".
     */
    public String dbDirectory;

    public CustomDirDatabaseContext(Context base, String customDir) {
        super(base);
        dbDirectory = customDir;
    }

    @Override
    public File getDatabasePath(String name) {
        boolean result = FileUtils.ensureDirectory(dbDirectory);
        if(!result)
            return null;
        String dbfile = dbDirectory + name;

        File dbfile2 = new File(dbfile);
        // Creates an empty file so the returned path exists; a failed or throwing createNewFile
        // returns null.
        if (!dbfile2.exists()) {

            try {
                result = dbfile2.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
            if(!result)
                return null;
        }
        return dbfile2;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        File filePath = getDatabasePath(name);
        if(null != filePath) {
            // Only the resolved path is used; the mode, factory and error handler are not passed
            // on, and a null path gives a null result.
            return SQLiteDatabase.openOrCreateDatabase(filePath, null);
        }

        return null;
    }
}
