package app.backup;

import android.content.Context;

import app.backup.model.BackupContent;
import app.backup3.BackupContentStore;
import app.backup3.MsgCloudDBTableOperation;
import app.chat.store.DownloadTask;
import app.config.AppPaths;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The entries of one backup or restore run, in the order they are transferred: the files of the
 * backup groups (BackupContentStore) and the message files (the msg_bcl table).
 */
public class BcbManager extends ArrayList<BcbRecord> {
    private static final long serialVersionUID = 1L;

    /** Whether the run holds message files. */
    public boolean hasMsgData;

    private void addContents(List<?> contents, boolean failedOnly, boolean forRestore) {
        if (contents == null) {
            return;
        }
        for (Object item : contents) {
            BackupContent content = (BackupContent) item;
            if (forRestore && content.downloaded != 0) {
                continue;
            }
            if (failedOnly && content.state == 0) {
                continue;
            }
            // A row read back from the store has its path, locally under the storage root and
            // in the cloud space, as its folder, its file name as its name and its meta as its
            // description.
            if (content.cloudPath == null) {
                content.cloudPath = content.folder;
                content.relativePath = content.folder;
                content.filePath = content.folder;
                content.fileName = content.name;
                content.path = content.folder;
                content.meta = content.desc;
                if (content.group == 2) {
                    // an album video goes up as the copy that VideoCloudManager encrypted for the
                    // cloud, at the same path under the hidden root
                    content.relativePath = (AppPaths.hiddenRootPrefix + content.path).replace(AppPaths.storageRoot, "");
                }
            }
            add(new BcbRecord(content));
        }
    }

    private void addMessages(List<DownloadTask> tasks, boolean failedOnly) {
        for (DownloadTask task : tasks) {
            if (failedOnly && task.status == 0) {
                continue;
            }
            add(new BcbRecord(task));
            hasMsgData = true;
        }
    }

    /** The files not yet backed up, for the backup run of vault vaultId. */
    public void loadBackupList(Context context, int vaultId) {
        clear();
        addContents(BackupContentStore.getUnsynced(context), false, false);
        for (BcbRecord record : this) {
            record.vaultId = vaultId;
        }
    }

    /** The files whose earlier upload failed. */
    public void loadFailedBackupList(Context context, int vaultId) {
        clear();
        addContents(BackupContentStore.getUnsynced(context), true, false);
        for (BcbRecord record : this) {
            record.vaultId = vaultId;
        }
    }

    /** Writes the entries' files back with their new state. */
    public void saveBackupList(Context context, int vaultId) {
        for (BcbRecord record : this) {
            if (record.content != null) {
                BackupContentStore.saveOrUpdate(context, record.content, record.content.id);
            }
        }
    }

    /** The message files still to send. */
    public void loadMsgList(Context context) {
        clear();
        hasMsgData = false;
        addMessages(MsgCloudDBTableOperation.getPendingBclList(), false);
    }

    /** Adds the message blocks not yet in the run. */
    public void mergeMsgList() {
        for (DownloadTask task : MsgCloudDBTableOperation.getBclBlockList()) {
            boolean present = false;
            for (BcbRecord record : this) {
                if (record.msgTask != null && record.msgTask.rowId == task.rowId) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                add(new BcbRecord(task));
                hasMsgData = true;
            }
        }
    }

    /**
     * The files and message files of the restored backup (its database at dbPath) not yet
     * downloaded; with failedOnly, only those whose download failed.
     */
    public void loadRestoreList(Context context, String dbPath, boolean autoRestore, boolean failedOnly) {
        clear();
        hasMsgData = false;
        addContents(BackupContentStore.getAll(context), failedOnly, true);
        ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
        for (DownloadTask task : MsgCloudDBTableOperation.getBclList()) {
            if (task.downloaded == 0) {
                tasks.add(task);
            }
        }
        addMessages(tasks, failedOnly);
    }

    /** An automatic restore brings back the messages only. */
    public void prepareAutoRestore() {
        for (Iterator<BcbRecord> it = iterator(); it.hasNext(); ) {
            if (it.next().type != BcbRecord.TYPE_MESSAGE) {
                it.remove();
            }
        }
    }

    public void prepareFailedAutoRestore() {
        prepareAutoRestore();
    }

    public BcbRecord getRecord(int index) {
        return index >= 0 && index < size() ? get(index) : null;
    }

    public void updateRecord(int index, BcbRecord record) {
        if (index >= 0 && index < size()) {
            set(index, record);
        }
    }
}
