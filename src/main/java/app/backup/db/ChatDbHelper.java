package app.backup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens (creating it when new) the database that restored messages are converted into, with its
 * "block_table" of message rows.
 */
public class ChatDbHelper extends SQLiteOpenHelper {

    public ChatDbHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists block_table (id integer primary key autoincrement, chatGroupId, jucoreMsgId,"
                + " message, messageType, userId, kexinId, isSelf, time, msgStatus, msgSubStatus, lockLevel, lockTime,"
                + " lockBeginOrDeleteTime, subMessage, readedCount, deleteCount, deliverConfirm, fileObjectId,"
                + " fileTimeDuration, fileDescribeInfo, giftType, requestSaveFlag, pwdId, senderReceivedReceiverReadTime,"
                + " vcardIsHiddenContact, cloudBlock)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
