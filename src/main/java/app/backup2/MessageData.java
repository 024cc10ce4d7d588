package app.backup2;

import android.database.Cursor;

/**
 * A message of the older message database: a chat message (a row of its "message" table,
 * MSG_field1 to MSG_field40) or a text message (SmsRecord converts those), with the file
 * transfer it carries (fileInfo).
 */
public class MessageData {
    // chat message
    public int chatGroupId;
    public long jucoreMsgId;
    public long createTime;
    public long userId;
    public String messageKey;
    public long kexinId;
    public long lastUpdate;
    public int sourceType;
    public int mediaType;
    public int messageType;
    public String message;
    public int isSelf;
    public int readedCount;
    public int msgStatus;
    public long time;
    public int lockLevel;
    public int status;
    public int isRead;
    public int pwdId;
    public int deleteCount;
    public int subType;
    public int isHidden;
    public int msgSubStatus;
    public int ownerType;
    public int giftType;
    public String lockBeginOrDeleteTime;
    public String senderReceivedReceiverReadTime;
    public String extraData;
    public String subMessage;
    public int isDeleted;
    public boolean isFlagged;
    public boolean isStarred;
    public int lockTime;
    public int priority;
    public int cloudBlock;
    public int sendResult;
    public ChatGroupSettings fileInfo;

    // text message
    public int category;
    public long rowId;
    public long messageId;
    public long sendTime;
    public String remoteKey;
    public String senderAddress;
    public String text;
    public String extraText;
    public double score;
    public int flags;
    public int sendState;
    public boolean locked;
    public boolean flagged;
    public String extra;
    public String label;
    public int groupKind;
    public int retryCount;

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    private static long number(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getLong(i);
    }

    /** Reads the "message" row the cursor is on, in the columns the restore writes them to. */
    public void loadFromCursor(Cursor c) {
        chatGroupId = (int) number(c, "MSG_field1");
        jucoreMsgId = number(c, "MSG_field2");
        createTime = number(c, "MSG_field3");
        userId = number(c, "MSG_field4");
        messageKey = text(c, "MSG_field5");
        kexinId = number(c, "MSG_field6");
        lastUpdate = number(c, "MSG_field7");
        sourceType = (int) number(c, "MSG_field8");
        mediaType = (int) number(c, "MSG_field9");
        messageType = (int) number(c, "MSG_field10");
        message = text(c, "MSG_field11");
        isSelf = (int) number(c, "MSG_field12");
        readedCount = (int) number(c, "MSG_field13");
        msgStatus = (int) number(c, "MSG_field14");
        time = number(c, "MSG_field15");
        lockLevel = (int) number(c, "MSG_field17");
        status = (int) number(c, "MSG_field18");
        isRead = (int) number(c, "MSG_field19");
        pwdId = (int) number(c, "MSG_field20");
        deleteCount = (int) number(c, "MSG_field21");
        subType = (int) number(c, "MSG_field22");
        isHidden = (int) number(c, "MSG_field23");
        msgSubStatus = (int) number(c, "MSG_field24");
        ownerType = (int) number(c, "MSG_field25");
        giftType = (int) number(c, "MSG_field26");
        lockBeginOrDeleteTime = text(c, "MSG_field27");
        senderReceivedReceiverReadTime = text(c, "MSG_field28");
        extraData = text(c, "MSG_field29");
        subMessage = text(c, "MSG_field30");
        isDeleted = (int) number(c, "MSG_field31");
        isFlagged = "YES".equals(text(c, "MSG_field32"));
        isStarred = "YES".equals(text(c, "MSG_field33"));
        String lock = text(c, "MSG_field35");
        try {
            lockTime = lock == null ? 0 : Integer.parseInt(lock);
        } catch (NumberFormatException e) {
            lockTime = 0;
        }
        priority = (int) number(c, "MSG_field38");
        cloudBlock = (int) number(c, "MSG_field39");
        sendResult = (int) number(c, "MSG_field40");
    }
}
