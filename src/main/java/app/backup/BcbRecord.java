package app.backup;

import app.backup.model.BackupContent;
import app.chat.store.DownloadTask;

/**
 * One entry of a backup or restore run: a backed-up file (content, type = its backup group) or a
 * message file (msgTask, type 10), with the run's mode and vault and the entry's state.
 */
public class BcbRecord {
    public static final int TYPE_MESSAGE = 10;

    public int type;
    public int status;
    public int backupMode;
    public int vaultId;
    public BackupContent content;
    public DownloadTask msgTask;

    public BcbRecord() {
    }

    public BcbRecord(BackupContent content) {
        this.content = content;
        this.type = content.group;
    }

    public BcbRecord(DownloadTask msgTask) {
        this.msgTask = msgTask;
        this.type = TYPE_MESSAGE;
    }
}
