/*
 * Puts database files opened through this context into AppPaths.rootDir. getDatabasePath creates
 * the directory and an empty file as needed, and returns null if either step fails.
 * openOrCreateDatabase opens that file and turns a null path into an exception.
 */
package app.backup.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import app.config.AppPaths;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class ExternalDatabaseContext extends ContextWrapper {

    public ExternalDatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        boolean result = FileUtils.ensureDirectory(AppPaths.rootDir);
        if(!result)
            return null;
        // rootDir is joined directly to the name, so it must end with a separator.
        String dbfile = AppPaths.rootDir + name;

        File dbfile2 = new File(dbfile);
        // A missing file is created empty here; a failed or throwing createNewFile returns null.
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
        // Unlike CustomDirDatabaseContext, a path that cannot be prepared raises
        // SQLiteCantOpenDatabaseException instead of returning null.
        if (filePath == null)
            throw new SQLiteCantOpenDatabaseException("Cannot create database file: " + name);
        // The mode, factory and error handler are ignored; only the resolved file is opened.
        return SQLiteDatabase.openOrCreateDatabase(filePath, null);
    }
}
