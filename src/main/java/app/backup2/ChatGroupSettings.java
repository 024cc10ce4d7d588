package app.backup2;

import android.database.Cursor;

/**
 * A file transfer of the older message database: a row of its "filetransfer" table
 * (Transfer_field1 to Transfer_field27), with the kind of file and the key it is stored under
 * when it is restored.
 */
public class ChatGroupSettings {
    public long transferId;
    public long sessionId;
    public int transferType;
    public long peerId;
    public long fileObjectId;
    public long msgId;
    public int transferState;
    public int retryCount;
    public String subMessage;
    public String remotePath;
    public long sentBytes;
    public long startTime;
    public long totalBytes;
    public int direction;
    public long fileTimeDuration;
    public int isCompleted;
    public int progress;
    public double progressRatio;
    public int extraFlag;
    public String fileDescribeInfo;
    public String remark;

    public int kind;
    public String key;
    public String phone;
    public String name;
    public String value;

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    private static long number(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getLong(i);
    }

    /** Reads the row the cursor is on, the columns the restore writes. */
    public void loadFromCursor(Cursor c) {
        transferId = number(c, "Transfer_field1");
        sessionId = number(c, "Transfer_field2");
        transferType = (int) number(c, "Transfer_field3");
        peerId = number(c, "Transfer_field4");
        fileObjectId = number(c, "Transfer_field5");
        msgId = number(c, "Transfer_field6");
        transferState = (int) number(c, "Transfer_field7");
        retryCount = (int) number(c, "Transfer_field8");
        subMessage = text(c, "Transfer_field9");
        remotePath = text(c, "Transfer_field10");
        sentBytes = number(c, "Transfer_field11");
        startTime = number(c, "Transfer_field12");
        totalBytes = number(c, "Transfer_field13");
        direction = (int) number(c, "Transfer_field14");
        fileTimeDuration = number(c, "Transfer_field15");
        isCompleted = (int) number(c, "Transfer_field16");
        progress = (int) number(c, "Transfer_field17");
        int ratio = c.getColumnIndex("Transfer_field18");
        progressRatio = ratio < 0 ? 0 : c.getDouble(ratio);
        extraFlag = (int) number(c, "Transfer_field21");
        fileDescribeInfo = text(c, "Transfer_field26");
        remark = text(c, "Transfer_field27");
    }
}
