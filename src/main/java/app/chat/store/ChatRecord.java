/*
 * Holds one chat row, whether it is built empty or read from a cursor whose columns are numbered
 * CHAT_field1 onward.
 */
package app.chat.store;

import android.database.Cursor;

public class ChatRecord {
    public long chatId;
    public int chatKind;
    public String chatNote;
    public int chatState;
    public String chatTitle;
    public long createTime;
    public String extraInfoA;
    public String extraInfoB;
    public long lastMsgId;
    public int memberCount;
    public int muteFlag;
    public int topFlag;
    public int unreadCount;
    public long updateTime;

    public ChatRecord() {}

    /**
     * Each numbered column fills the field beside it, for example CHAT_field1 to chatKind and
     * CHAT_field2 to chatId. Columns 13 to 17 are not read. The cursor must already sit on a row
     * containing every listed column.
     */
    public ChatRecord(Cursor c) {
        this.chatKind = c.getInt(c.getColumnIndex("CHAT_field1"));
        this.chatId = c.getLong(c.getColumnIndex("CHAT_field2"));
        this.createTime = c.getLong(c.getColumnIndex("CHAT_field3"));
        this.updateTime = c.getLong(c.getColumnIndex("CHAT_field4"));
        this.chatState = c.getInt(c.getColumnIndex("CHAT_field5"));
        this.lastMsgId = c.getLong(c.getColumnIndex("CHAT_field6"));
        this.chatTitle = c.getString(c.getColumnIndex("CHAT_field7"));
        this.chatNote = c.getString(c.getColumnIndex("CHAT_field8"));
        this.memberCount = c.getInt(c.getColumnIndex("CHAT_field9"));
        this.unreadCount = c.getInt(c.getColumnIndex("CHAT_field10"));
        this.muteFlag = c.getInt(c.getColumnIndex("CHAT_field11"));
        this.topFlag = c.getInt(c.getColumnIndex("CHAT_field12"));
        this.extraInfoA = c.getString(c.getColumnIndex("CHAT_field18"));
        this.extraInfoB = c.getString(c.getColumnIndex("CHAT_field19"));
    }
}
