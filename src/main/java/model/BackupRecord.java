package model;

import java.io.Serializable;

/**
 * One cloud backup or restore task: the row BackupTaskDao keeps in the BackupTaskList table
 * (id to message) and what a run reports about itself (times, sizes, device and vault).
 */
public class BackupRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    // the BackupTaskList row: FIELD1 vaultId, FIELD2 deviceName, FIELD3 osType, FIELD4 vaultType,
    // FIELD5 backupMode, FIELD6 dataSize, FIELD7 startTime, FIELD8 endTime, FIELD9 status, FIELD10 message
    public String message;

    // the run
    public int type;
    public int status;
    public int taskType;
    public String contentType;
    public int backupMode;
    public int vaultId;
    public String vaultType;
    public String deviceName;
    public String osType;
    public long startTime;
    public long endTime;
    public long lastBackupTime;
    public long dataSize;
    public long size;
    public long usedSize;
}
