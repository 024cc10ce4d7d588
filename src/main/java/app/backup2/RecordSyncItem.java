package app.backup2;

import android.database.Cursor;

import app.backup.BackupEntry;

/**
 * A key of the key chain as it travels in a backup: a row of "aeskeytable" (AESKey_field1 to 5
 * hold a BackupEntry's createTime, updateTime, kind, source and encryptedData; AESKey_field7 the
 * owner, when known).
 */
public class RecordSyncItem {
    public long aesKeyField1;
    public long aesKeyField2;
    public int aesKeyField3;
    public int aesKeyField4;
    public String aesKeyField5;
    public String aesKeyField7;

    public void fromEntry(BackupEntry entry) {
        aesKeyField1 = entry.createTime;
        aesKeyField2 = entry.updateTime;
        aesKeyField3 = entry.kind;
        aesKeyField4 = entry.source;
        aesKeyField5 = entry.encryptedData;
    }

    public BackupEntry toBackupEntry() {
        BackupEntry entry = new BackupEntry();
        entry.createTime = aesKeyField1;
        entry.updateTime = aesKeyField2;
        entry.kind = aesKeyField3;
        entry.source = aesKeyField4;
        entry.encryptedData = aesKeyField5;
        return entry;
    }

    public void readFromCursor(Cursor c) {
        aesKeyField1 = c.getLong(c.getColumnIndex("AESKey_field1"));
        aesKeyField2 = c.getLong(c.getColumnIndex("AESKey_field2"));
        aesKeyField3 = c.getInt(c.getColumnIndex("AESKey_field3"));
        aesKeyField4 = c.getInt(c.getColumnIndex("AESKey_field4"));
        aesKeyField5 = c.getString(c.getColumnIndex("AESKey_field5"));
        int owner = c.getColumnIndex("AESKey_field7");
        aesKeyField7 = owner < 0 ? null : c.getString(owner);
    }
}
