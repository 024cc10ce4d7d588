/*
 * Packs the cache database file into a zip archive under the app root and records that archive as
 * a BackupContent entry in group 7. The entry is found by group and key, then updated; if no entry
 * exists, a new one is inserted. importLegacyCache first opens and closes the cache database
 * through an ExternalDatabaseContext, runs backupAll, and zips only when no archive exists yet.
 * importLegacyCacheAndDelete runs backupDatabases, zips on every call, and then deletes the
 * database file. Both return 0 when the appData path is missing and lastAuthorId otherwise, even
 * after a caught exception.
 */
package app.chat.media;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import app.backup.db.CacheDatabaseHelper;
import app.backup.db.DatabaseTransferManager;
import app.backup.db.ExternalDatabaseContext;
import app.backup.model.BackupContent;
import app.backup3.BackupContentStore;
import app.config.AppPaths;
import app.config.FilePaths;
import app.util.ZipUtil;

public abstract class LegacyCacheImporter {

    public static int importLegacyCache(Context context, String cachePath, String appData, int maxFolderType, int lastAuthorId) {
        File appDataFile = new File(appData);
        // A missing appData path returns 0 before any database or file work is done.
        if(!appDataFile.exists()) return 0;
        try {
        	ExternalDatabaseContext edc = new ExternalDatabaseContext(context);//Context解析数据库
            SQLiteOpenHelper dbHelper = new CacheDatabaseHelper(edc);
            // Opening a readable database makes SQLiteOpenHelper create or upgrade the cache
            // database. The helper is closed again before the backup and the zip read the file.
            dbHelper.getReadableDatabase();
            dbHelper.close();
        	DatabaseTransferManager.backupAll(context);
        	String private_root = AppPaths.appRootDir.replace(AppPaths.storageRootPrefix, "");
        	
        	String cacheName = CacheDatabaseHelper.cacheDbName;
        	String zipPath = AppPaths.appRootDir + FilePaths.dbArchiveName;
        	String dbPath = AppPaths.appRootDir + CacheDatabaseHelper.cacheDbName;
        	File zipFile = new File(zipPath);
        	File dbFile = new File(dbPath);
        	
        	// archivePath is the same path as zipPath; it supplies the stored name and filePath
        	// below.
        	final String archivePath = AppPaths.appRootDir + FilePaths.dbArchiveName;
        	// An existing archive is kept as it is, so the size recorded below is the size of that
        	// older archive.
        	if (!zipFile.exists()) {
        		ArrayList<File> dumpFiles = new ArrayList<File>();
        		dumpFiles.add(dbFile);
        		ZipUtil.zipFiles(dumpFiles, zipFile);
        	}
        	
        	// The existing record is looked up in group 7 under the key
        	// FilePaths.otherDbArchivePath.
        	BackupContent backupContent = BackupContentStore.findByGroupAndKey(context, 
        			7, FilePaths.otherDbArchivePath);

            if (null != backupContent) {
            	backupContent.owner = lastAuthorId;
            	// Removing appRootDir leaves the archive name relative to the app root; with root
            	// "/r/" and archive "db.zip", the path "/r/db.zip" is stored as "db.zip".
            	backupContent.name = archivePath.replace(AppPaths.appRootDir, "");
            	backupContent.filePath = FilePaths.otherDir + FilePaths.dbArchiveName;
            	// File.length is read after zipping, so it reflects the archive that is on disk
            	// now, and it is 0 if no archive exists.
            	backupContent.size = zipFile.length();
            	backupContent.syncState = 0;
                backupContent.remark = "";
                backupContent.modifiedTime = System.currentTimeMillis();
        		// The update is keyed by the id of the record that was found; owner, name, path,
        		// size, state and time are overwritten.
        		BackupContentStore.saveOrUpdate(context, backupContent, backupContent.id);
                
                return lastAuthorId;
            } else {
            	// A new record also sets fileFlag to 0 and group to 7, which the update branch
            	// leaves as they were.
            	BackupContent backupContentListInfo = new BackupContent();
                backupContentListInfo.owner = lastAuthorId;
                backupContentListInfo.name = archivePath.replace(AppPaths.appRootDir, "");
                backupContentListInfo.filePath = FilePaths.otherDir + FilePaths.dbArchiveName;
                backupContentListInfo.size = zipFile.length();
                backupContentListInfo.syncState = 0;
                backupContentListInfo.fileFlag = 0;
                backupContentListInfo.remark = "";
                backupContentListInfo.group = 7;
                backupContentListInfo.modifiedTime = System.currentTimeMillis();
                
                BackupContentStore.insert(context, backupContentListInfo);
                return lastAuthorId;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return lastAuthorId;
    }
    
    /**
     * Same recording flow as importLegacyCache, but it runs backupDatabases instead of opening the
     * database, always rezips, and removes the database file afterwards.
     */
    public static int importLegacyCacheAndDelete(Context context, String cachePath, String appData, int maxFolderType, int lastAuthorId) {
        File appDataFile = new File(appData);
        if(!appDataFile.exists()) return 0;
        try {
        	DatabaseTransferManager.backupDatabases(context);
        	
        	String private_root = AppPaths.appRootDir.replace(AppPaths.storageRootPrefix, "");
        	
        	String cacheName = CacheDatabaseHelper.cacheDbName;
        	String zipPath = AppPaths.appRootDir + FilePaths.dbArchiveName;
        	String dbPath = AppPaths.appRootDir + CacheDatabaseHelper.cacheDbName;
        	File zipFile = new File(zipPath);
        	File dbFile = new File(dbPath);
        	
        	final String archivePath = AppPaths.appRootDir + FilePaths.dbArchiveName;
        	ArrayList<File> dumpFiles = new ArrayList<File>();
        	dumpFiles.add(dbFile);
        	// The database is zipped on every call, whether or not an archive is already present.
        	ZipUtil.zipFiles(dumpFiles, zipFile);
        	// The file is deleted only after zipping returns; if zipping throws, control jumps to
        	// the catch and the database file stays. File.delete reports failure by returning
        	// false, not by throwing.
        	dbFile.delete();
        	
        	BackupContent backupContent = BackupContentStore.findByGroupAndKey(context, 
        			7, FilePaths.otherDbArchivePath);

            if (null != backupContent) {
            	backupContent.owner = lastAuthorId;
            	backupContent.name = archivePath.replace(AppPaths.appRootDir, "");
            	backupContent.filePath = FilePaths.otherDir + FilePaths.dbArchiveName;
            	backupContent.size = zipFile.length();
            	backupContent.syncState = 0;
                backupContent.remark = "";
                backupContent.modifiedTime = System.currentTimeMillis();
        		// Only the found record's owner, name, path, size, state, remark and time change;
        		// its group and fileFlag stay as stored.
        		BackupContentStore.saveOrUpdate(context, backupContent, backupContent.id);
                
                return lastAuthorId;
            } else {
            	BackupContent backupContentListInfo = new BackupContent();
                backupContentListInfo.owner = lastAuthorId;
                backupContentListInfo.name = archivePath.replace(AppPaths.appRootDir, "");
                backupContentListInfo.filePath = FilePaths.otherDir + FilePaths.dbArchiveName;
                backupContentListInfo.size = zipFile.length();
                backupContentListInfo.syncState = 0;
                backupContentListInfo.fileFlag = 0;
                backupContentListInfo.remark = "";
                backupContentListInfo.group = 7;
                backupContentListInfo.modifiedTime = System.currentTimeMillis();
                
                BackupContentStore.insert(context, backupContentListInfo);
                return lastAuthorId;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return lastAuthorId;
    }
    
}
