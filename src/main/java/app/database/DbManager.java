/*
 * Holds lazily opened SQLite handles in a process-wide singleton so repeated reads and writes
 * reuse one connection per database. openFriendDb and openTempDb cache a single handle each.
 * openDb sorts a path by name pattern into the cloud message database or one of four block kinds,
 * and each block kind caches handles per block number in its own map. Handles stay open until
 * closeDatabases or closeMapDatabases closes and forgets them, after which the next open call
 * reopens from the given path.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.storage.MediaPathBuilder;
import app.util.CMTracer;
import app.util.StringUtil;

public class DbManager {
    public static DbManager instance;

    public SQLiteDatabase contactDb = null;
    public SQLiteDatabase circleDb = null;
    public SQLiteDatabase friendDb = null;
    public SQLiteDatabase tempDb = null;
    public SQLiteDatabase msgCloudDb = null;

    /**
     * Each map goes from block number (a boxed Integer) to open handle, one map per block kind 2
     * to 5 from openDb.
     */
    public HashMap msgTempDbs = new HashMap();
    public HashMap iosUploadDbs = new HashMap();
    public HashMap msgRestoreDbs = new HashMap();
    public HashMap iosRestoreDbs = new HashMap();

    /**
     * Closes only the cursor; the database stays open and cached, so later calls get the same
     * handle.
     */
    public static void closeQuietly(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Unlike closeQuietly, this also closes the database, without clearing any cached field that
     * refers to it.
     */
    public static void closeAll(SQLiteDatabase db, Cursor cursor) {
        if (db != null)
            db.close();
        if (cursor != null)
            cursor.close();
    }

    public synchronized static DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }

        return instance;
    }

    /**
     * Opens only when nothing is cached and the file exists. Once a handle is cached, filePath is
     * ignored, so a different path still returns the first database. Returns null when nothing is
     * cached and the path is empty or the file is missing.
     */
    public SQLiteDatabase openFriendDb(String filePath) {
        if (null == friendDb && !StringUtil.isEmpty(filePath) && new File(filePath).exists()) {
            friendDb = SQLiteDatabase.openOrCreateDatabase(filePath, null);
        }
        return friendDb;
    }

    /**
     * Same caching rule as openFriendDb, for the temp database.
     */
    public SQLiteDatabase openTempDb(String filePath) {
        if (null == tempDb && !StringUtil.isEmpty(filePath) && new File(filePath).exists()) {
            tempDb = SQLiteDatabase.openOrCreateDatabase(filePath, null);
        }

        return tempDb;
    }

    public void closeDatabases() {
        if (null != contactDb) {
            contactDb.close();
            contactDb = null;
        }
        if (null != circleDb) {
            circleDb.close();
            circleDb = null;
        }
        if (null != friendDb) {
            friendDb.close();
            friendDb = null;
        }
        if (null != tempDb) {
            tempDb.close();
            tempDb = null;
        }
        // Cloud and block handles are closed last, through closeMapDatabases.
        closeMapDatabases();
    }

    public void closeMapDatabases() {
        if (null != msgCloudDb) {
            msgCloudDb.close();
            msgCloudDb = null;
        }
        closeMap(msgTempDbs);
        closeMap(iosUploadDbs);
        closeMap(msgRestoreDbs);
        closeMap(iosRestoreDbs);
    }

    public void closeMap(HashMap hashMap) {
        if (hashMap != null && !hashMap.isEmpty()) {
            for (Iterator iterator = hashMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                SQLiteDatabase database = (SQLiteDatabase) entry.getValue();
                if (database != null) {
                    database.close();
                }
            }

            // Clearing the map lets openIndexedDb open the file again on the next request.
            hashMap.clear();
        }
    }

    /**
     * blockType 2 to 5 selects the map, and any other value returns null. A cached handle for the
     * index is returned even if filePath names another file.
     */
    public SQLiteDatabase openIndexedDb(int blockType, String filePath, int index) {
        HashMap hashMap = null;
        if (2 == blockType) {
            hashMap = msgTempDbs;
        } else if (3 == blockType) {
            hashMap = iosUploadDbs;
        } else if (4 == blockType) {
            hashMap = msgRestoreDbs;
        } else if (5 == blockType) {
            hashMap = iosRestoreDbs;
        }

        if (null == hashMap) return null;

        SQLiteDatabase database = (SQLiteDatabase) hashMap.get(index);
        if (null == database && !StringUtil.isEmpty(filePath) && new File(filePath).exists()) {
            // create
            database = SQLiteDatabase.openOrCreateDatabase(filePath, null);
            hashMap.put(index, database);
        }

        return database;
    }

    public SQLiteDatabase openDb(String fullPath) {
        // 1: cloud message db; 2-5: block files cached per block index
        int blockType = 0;
        if (!StringUtil.isEmpty(fullPath)) {
            // The checks run in order and the first match wins, so a path containing MSGCloud.db
            // is type 1 even if it also contains a block folder name.
            if (fullPath.contains("MSGCloud.db")) {
                blockType = 1;
            } else if (fullPath.contains("msgTemp" + File.separator + "Block_")) {
                blockType = 2;
            } else if (fullPath.contains("iosUploadBlock" + File.separator + "Block_")) {
                blockType = 3;
            } else if (fullPath.contains("msgRestore" + File.separator + "Block_")) {
                blockType = 4;
            } else if (fullPath.contains("iosRestoreBlock" + File.separator + "Block_")) {
                blockType = 5;
            }
        }

        // Any other path is logged and gets null, so CircleDb and FriendDb loaders can read only
        // block or cloud databases.
        if (0 == blockType) {
            CMTracer.info("ExternalDBService", "fullPath = " + fullPath);
            return null;
        }

        if (1 != blockType) {
            int index = 0;
            File file = new File(fullPath);
            if (file.exists()) {
                // The block number is the part of the extension-stripped file name after the first
                // underscore; a remainder of "12" gives index 12. A missing file or an unparsable
                // remainder leaves index 0, and index 0 returns null without opening anything.
                String blockName = MediaPathBuilder.stripExtension(file.getName());
                blockName = blockName.substring(blockName.indexOf("_") + 1);
                try {
                    index = Integer.parseInt(blockName);
                } catch (Exception ignore) {
                }
            }

            SQLiteDatabase database = null;
            if (index != 0) {
                database = openIndexedDb(blockType, fullPath, index);
            }

            return database;
        } else if (msgCloudDb == null && !StringUtil.isEmpty(fullPath)
                && new File(fullPath).exists()) {
            msgCloudDb = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
        }
        return msgCloudDb;
    }
}
