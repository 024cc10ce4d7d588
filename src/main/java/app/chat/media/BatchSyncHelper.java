package app.chat.media;

import android.content.Context;

import java.util.ArrayList;

import app.backup.BackupEntry;
import app.backup.EntryBackup;
import app.backup2.RecordSyncItem;
import app.backup3.AesKeyTable;

public abstract class BatchSyncHelper {
    /**
     * Converts every BackupEntry into a RecordSyncItem and stores them all with a single
     * AesKeyTable call.
     */
    public static void loadAndStoreAll(Context context) {
        EntryBackup eb = new EntryBackup();
        ArrayList<BackupEntry> contentList = eb.loadEntries(context);
        ArrayList<RecordSyncItem> logList = new ArrayList<RecordSyncItem>();
        for (BackupEntry entry : contentList) {
            RecordSyncItem log = new RecordSyncItem();
            log.fromEntry(entry);
            logList.add(log);
        }
        AesKeyTable.insertAllAesKeys(logList);
    }

    public static void clearStore() {
        AesKeyTable.deleteAesKeyTable();
    }

    /**
     * Reverse of loadAndStoreAll: reads the items stored for ownerId and restores them as
     * BackupEntry objects.
     */
    public static void submitByKey(String ownerId, Context context) {
        ArrayList<RecordSyncItem> ret = AesKeyTable.getIosAesKeys(ownerId);
        ArrayList<BackupEntry> backupContentList = new ArrayList<BackupEntry>();
        for (RecordSyncItem log : ret) {
            BackupEntry entry = log.toBackupEntry();
            backupContentList.add(entry);
        }
        EntryBackup eb = new EntryBackup();
        eb.restoreEntries(backupContentList, context);
    }
}
