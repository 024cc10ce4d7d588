package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

import app.chat.model.ChatGroupMessageList;
import app.chat.model.GroupMessageHolder;
import app.chat.store.BlockSegment;
import app.chat.store.DownloadTask;
import app.chat.support.DateUtils2;
import app.config.AppRuntime;
import app.core2.AppSession;
import app.core2.FileLogger;
import app.core3.BroadcastActions;
import app.crypto2.LocalCrypto;
import app.groupmsg.GroupMessageUtil;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.PathUtil2;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Holds only static methods and is used through the class name; being abstract, it cannot be
 * instantiated directly.
 */
public abstract class ChatGroupMessageTable {
    /**
     * Returns the rows of one chat group whose block column is non-zero and which also satisfy the
     * clause returned by GroupMessageUtil.uploadTypesWhere(), appended to the SQL as raw text.
     * Each row becomes a ChatGroupMessage built with the id from AppSession.getCurrentUserId(),
     * and pwdId is then set to that same id. A group with no such rows gives an empty list.
     */
    public static ArrayList loadBlockedMessages(int chatGroupId) {
        int authorityId = AppSession.getInstance().getCurrentUserId();
        ArrayList list = new ArrayList();
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        // chatGroupId is concatenated into the statement as a number; the appended clause closes
        // the statement, so it has to be a complete boolean expression on its own.
        String strSql = "select * from  chatgroupmessage  where   chatGroupId = "
                + chatGroupId + " and block != 0 and   " + GroupMessageUtil.uploadTypesWhere();
        Cursor cursor = database.rawQuery(strSql, null);

        // moveToFirst returns false when there are no rows, which skips the loop; the do-while
        // form reads the first row before moveToNext is ever called.
        if (cursor.moveToFirst()) {
            do {
                ChatGroupMessage messageLocal = new ChatGroupMessage(cursor, authorityId);
                messageLocal.pwdId = authorityId;
                list.add(messageLocal);
            } while (cursor.moveToNext());
        }

        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Resets block_modify and modify_flag to 0 for the rows whose _id is in updateIds, taking them
     * out of the flag condition getNeedUploadMessages selects on. Each element is cast to Long, so
     * a list holding Integer or String values throws ClassCastException inside the loop.
     */
    public static void clearBlockAndModifyFlags(ArrayList updateIds) {
        // The closing parenthesis is appended only after the last id, so an empty list would leave
        // the in-list unterminated; returning here also avoids opening the database at all.
        if (updateIds.size() == 0) {
            return;
        }
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("block_modify", 0);
        values.put("modify_flag", 0);
        int i=0;
        StringBuffer condition = new StringBuffer();
        condition.append("_id").append(" in ( ");
        // For ids 5 and 9 the loop builds "_id in ( 5 , 9 ) ": i counts appended ids, and the
        // element where i equals the list size closes the list instead of adding a comma.
        for(Object id:updateIds){
            condition.append((Long) id);
            i++;
            if(i == updateIds.size()){
                condition.append(" ) ");
            }else{
                condition.append(" , ");
            }
        }

        // The changed-row count from update is only logged together with the condition text; the
        // method does not return it.
        int rows = database.update("chatgroupmessage", values,condition.toString(), null);
        CMTracer.info("ChatGroupMessageTableOperation", "update rows = "+rows+" string = "+condition.toString());
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the largest _id in chatgroupmessage across all groups by sorting descending and
     * taking one row. The result is 0 for an empty table and also when the query throws, because
     * the exception is logged and id keeps its starting value.
     */
    public static long getMaxMessageId() {
        long id = 0;
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
            String strSql = "select _id from chatgroupmessage order by _id desc  limit 1" ;
            cursor = database.rawQuery(strSql, null);
            cursor.moveToFirst();
            // With limit 1 the loop body runs at most once; on an empty table moveToFirst leaves
            // the cursor after the last row and the body is skipped.
            while (!cursor.isAfterLast()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "getMaxId exception:" + e.getMessage());
        } finally {
            // The finally block releases the database and cursor on both paths; cursor is still
            // null here if rawQuery itself threw.
            DatabaseManager.closeDatabase(database, cursor);
        }
        return id;
    }

    /**
     * Sets lockBeginTime and isDeleteFromRemote, adds one to deleteCount and sets block_modify to
     * 1 on the rows with jucoreMsgId = msgId and isSelf = 1. The four bind values are listed in
     * the order of the placeholders. deleteCount is incremented inside SQL, so every call adds
     * another 1 even when the other values are unchanged: two calls on a row at 0 leave it at 2.
     */
    public static void updateLockAndDeleteStatus(Context context, long msgId, String lockBeginTime, int isDeleteFromRemote) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        StringBuffer SQL = new StringBuffer();
        SQL.append("update ").append("chatgroupmessage").append(" set ");
        SQL.append("lockBeginTime = ? , isDeleteFromRemote = ? , ");
        SQL.append("deleteCount = deleteCount+1 ,");
        SQL.append("block_modify = 1");
        SQL.append(" where jucoreMsgId = ? and isSelf = ? ");

        database.execSQL(SQL.toString(), new String[]{lockBeginTime, String.valueOf(isDeleteFromRemote),
                    String.valueOf(msgId), "1"});

        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Loads every row of one chat group with no further filter and no ordering, building each
     * ChatGroupMessage with the current user id and then setting pwdId to it. Unlike the paging
     * loaders further down, it does not exclude rows by aeskeyDecryptFailed or data1.
     */
    public static List getMessagesByChatGroupId(Context context, int groupId) {
        int authorityId = AppSession.getInstance().getCurrentUserId();

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        List list = new ArrayList();
        Cursor cursor = null;

        String selections = "chatGroupId" + "  = ?";
        // The int group id is turned into text with "" + groupId because query only accepts String
        // selection arguments.
        String selectionArgs[] = { "" + groupId };
        cursor = database.query("chatgroupmessage", null, selections, selectionArgs, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId);
            cgMessage.pwdId = authorityId;
            list.add(cgMessage);
            cursor.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Writes lockBeginTime and block_modify = 1 to every row matching both jucoreMsgId and
     * kexinId; if the pair occurs in more than one row, all of them change. Both values are bound
     * as text through "" + concatenation.
     */
    public static void updateLockTimeByMsgIdAndKexinId(Context context, long msgId, String lockBeginTime, String kexinId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lockBeginTime", lockBeginTime);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ").append("kexinId").append(" = ?");
        database.update("chatgroupmessage", values, condition.toString(), new String[]{"" + msgId, "" + kexinId});
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the first row with the given fileObjectId whose data5 and lockLevel are both 0,
     * built with the supplied authorityId, or null when none matches. Only the first cursor row is
     * read, and without an order by clause SQLite does not define which of several matches that
     * is.
     */
    public static ChatGroupMessage getUnlockedMessageByFileObjectId(Context context,long fileObjectId, int authorityId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupMessage cgMessage = null;
        Cursor cursor = null;

        String selections = "fileObjectId" + "  = ? and "
                + "data5" + " = ? and "
                + "lockLevel" + " = ? ";
        String selectionArgs[] = { "" + fileObjectId, "0" , "0" };
        cursor = database.query("chatgroupmessage", null, selections, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cgMessage = new ChatGroupMessage(cursor, authorityId);
        }

        DatabaseManager.closeDatabase(database, cursor);
        return cgMessage;
    }

    /**
     * Same update as updateLockTimeByMsgIdAndKexinId, but the rows are found by jucoreMsgId
     * together with isSelf = 1 instead of a kexinId.
     */
    public static void updateLockBeginTimeForSelf(Context context,long msgId, String lockBeginTime) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lockBeginTime", lockBeginTime);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ").append("isSelf").append(" = ?");
        database.update("chatgroupmessage", values, condition.toString(), new String[]{"" + msgId, "1"});
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Looks for a row sharing the fileObjectId but with a different jucoreMsgId, requiring
     * lockLevel 0, and returns the first match or null. Unlike getUnlockedMessageByFileObjectId it
     * puts no condition on data5.
     */
    public static ChatGroupMessage getOtherMessageByFileObjectId(Context context,long fileObjectId,long msgId, int authorityId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupMessage cgMessage = null;
        Cursor cursor = null;

        String selections = "fileObjectId" + "  = ? and "
                + "jucoreMsgId" + " != ? and " + "lockLevel" + " = ? ";
        String selectionArgs[] = { "" + fileObjectId, "" + msgId, "0" };
        cursor = database.query("chatgroupmessage", null, selections, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cgMessage = new ChatGroupMessage(cursor, authorityId);
        }

        DatabaseManager.closeDatabase(database, cursor);

        return cgMessage;
    }

    /**
     * Re-encrypts the text fields of an existing message for currentUserId and writes message,
     * subMessage, faceIndex and aeskeyDecryptFailed to the row whose _id is chatGroupMessage.id.
     * It does not set block_modify, so this write on its own does not change what
     * getNeedUploadMessages picks up through that flag.
     */
    public static void encryptAndUpdateMessage(ChatGroupMessage chatGroupMessage, int currentUserId) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        LocalCrypto localCrypto = new LocalCrypto();
        ContentValues values = new ContentValues();

        String message = localCrypto.encryptTextWithIndex(chatGroupMessage.message, currentUserId);
        String subMessage = localCrypto.encryptTextWithIndex(chatGroupMessage.subPath, currentUserId);

        // For a non-zero messageType both values computed above are replaced by encryptions of the
        // text after PathUtil2.removePrefix; type 0 keeps the encryption of the full text.
        if (chatGroupMessage.messageType != 0) {
            message = localCrypto.encryptTextWithIndex(
                    PathUtil2.removePrefix(chatGroupMessage.message),
                    currentUserId);
            subMessage = localCrypto.encryptTextWithIndex(PathUtil2.removePrefix(chatGroupMessage.subPath),
                    currentUserId);
        }

        values.put("message", message);
        values.put("subMessage", subMessage);
        values.put("faceIndex", chatGroupMessage.faceIndex);
        values.put("aeskeyDecryptFailed", chatGroupMessage.aeskeyDecryptFlag);


        StringBuffer condition = new StringBuffer();

        condition.append("_id").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + chatGroupMessage.id });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Joins the first message row with the given fileObjectId to its chatgroup row and hands the
     * cursor to the ChatGroupChatGroupMessage constructor, or returns null when none matches. Only
     * a few message columns are selected, with data5 exposed under the name requestSaveFlag,
     * followed by every chatgroup column. Because the join is a left join, a message whose
     * chatGroupId has no group row still comes back, with its cg columns null.
     */
    public static ChatGroupChatGroupMessage getJoinedMessageByFileObjectId(long fileObjectId) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupChatGroupMessage messageLocal = null;
        Cursor cursor = null;
        StringBuffer SQL = new StringBuffer();
        SQL.append("select  cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ");
        SQL.append("cgm.fileObjectId");
        SQL.append("  = ?  ");


        cursor = database.rawQuery(SQL.toString(), new String[]{"" + fileObjectId});
        if (cursor.moveToFirst()) {
            messageLocal = new ChatGroupChatGroupMessage(cursor);
        }

        DatabaseManager.closeDatabase(database, cursor);

        return messageLocal;
    }

    /**
     * Sets one caller-named column to a long value, plus block_modify = 1, on the row with _id =
     * id. col is used directly as a column name, so it must exist in chatgroupmessage or SQLite
     * rejects the update. If col is "block_modify" itself, the second put replaces the first and
     * the stored value is 1.
     */
    public static void updateColumnById(Context context,long id, long value, String col) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(col, value);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("_id").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + id });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Variant of getJoinedMessageByFileObjectId that also selects message, chatGroupId,
     * subMessage, faceIndex and fileProgress and exposes data3 as filetimeduration; the object is
     * built with authorityId. Returns null when no row has that fileObjectId.
     */
    public static ChatGroupChatGroupMessage getJoinedMessageWithFileTime(long fileObjectId, int authorityId) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupChatGroupMessage messageLocal = null;
        Cursor cursor = null;
        StringBuffer SQL = new StringBuffer();
        SQL.append("select cgm.message,cgm.chatGroupId,cgm.subMessage,cgm.faceIndex,cgm.fileProgress,cgm.data3 as filetimeduration,cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ");
        SQL.append("cgm.fileObjectId");
        SQL.append("  = ?  ");


        cursor = database.rawQuery(SQL.toString(), new String[]{"" + fileObjectId});
        if (cursor.moveToFirst()) {
            messageLocal = new ChatGroupChatGroupMessage(cursor, authorityId);
        }

        DatabaseManager.closeDatabase(database, cursor);

        return messageLocal;
    }

    /**
     * Text counterpart of updateColumnById: stores s in the named column and sets block_modify to
     * 1 on the row with _id = id. s is written exactly as passed, with no LocalCrypto step, unlike
     * updateEncryptedColumnById.
     */
    public static void updateStringColumnById(Context context,long id, String s, String col) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(col, s);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("_id").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + id });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Looks up a single row by its local primary key _id and builds it with the one-argument
     * ChatGroupMessage constructor, which receives no authority id. Returns null when the id is
     * absent.
     */
    public static ChatGroupMessage getMessageById(Context context,long id) {
        ChatGroupMessage cgMessage = null;
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        Cursor cursor = null;
        String selection = "_id" + "  = ?";
        String selectionArgs[] = { "" + id };
        cursor = database.query("chatgroupmessage", null,
                selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cgMessage = new ChatGroupMessage(cursor);
        }
        DatabaseManager.closeDatabase(database, cursor);


        return cgMessage;
    }

    /**
     * Stores a text value in a caller-named column, plus block_modify = 1, on rows with
     * jucoreMsgId = id and isSelf = 1. The parameter id is compared with jucoreMsgId here, not
     * with _id as in updateStringColumnById.
     */
    public static void updateColumnForSelfMsg(Context context,long id, String value, String col) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(col, value);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ?  and ")
                .append("isSelf").append(" = ? ");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + id, "1" });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the first joined message and group row whose jucoreMsgId matches and whose isSelf is
     * 1, or null. It selects the same columns as getJoinedMessageByFileObjectId, so the same
     * ChatGroupChatGroupMessage constructor reads the cursor.
     */
    public static ChatGroupChatGroupMessage getSelfJoinedMessageByMsgId(long msgId) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupChatGroupMessage messageLocal = null;
        Cursor cursor = null;
        StringBuffer SQL = new StringBuffer();
        SQL.append("select cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ");
        SQL.append("cgm.jucoreMsgId");
        SQL.append("  = ?  and ");
        SQL.append("cgm.isSelf");
        SQL.append("  = ?  ");

        cursor = database.rawQuery(SQL.toString(), new String[]{"" + msgId, "1"});
        if (cursor.moveToFirst()) {
            messageLocal = new ChatGroupChatGroupMessage(cursor);
        }
        DatabaseManager.closeDatabase(database, cursor);
        return messageLocal;
    }

    /**
     * Like updateColumnForSelfMsg, but the rows are chosen by jucoreMsgId and kexinId = receiver,
     * so their isSelf value does not matter.
     */
    public static void updateColumnByMsgIdAndKexin(Context context,long id, String value, String col, long receiver) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(col, value);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ")
                .append("kexinId").append(" = ?  ");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + id, "" + receiver });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Finds a joined row by jucoreMsgId alone; since neither isSelf nor kexinId is constrained,
     * only the first of several rows sharing that id is used.
     */
    public static ChatGroupChatGroupMessage getJoinedMessageByMsgId(long msgId) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupChatGroupMessage messageLocal = null;
        Cursor cursor = null;
        StringBuffer SQL = new StringBuffer();
        SQL.append("select cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ");
        SQL.append("cgm.jucoreMsgId");
        SQL.append("  = ?  ");

        cursor = database.rawQuery(SQL.toString(), new String[]{"" + msgId});
        if (cursor.moveToFirst()) {
            messageLocal = new ChatGroupChatGroupMessage(cursor);
        }

        DatabaseManager.closeDatabase(database, cursor);

        return messageLocal;
    }

    /**
     * Looks up a row with isSelf 0, messgeType 6, messageHigh 0, kexinId = receiverId and data7 =
     * giftType, writes receiverReceivedFlag into the named column with block_modify = 1, and
     * broadcasts BroadcastActions.chatUnreadMsgRedeem with that row's _id in a Bundle under "id".
     * Only the first match is updated. When nothing matches, id stays 0 and neither the update nor
     * the broadcast happens.
     */
    public static void updateColumnForReceivedNotice(Context context,int receiverReceivedFlag, String col, long receiverId, int giftType) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        long id = 0;
        // receiverId and giftType are numeric parameters concatenated into the text, and the full
        // statement is logged before it runs.
        String SQL = "select _id from chatgroupmessage where messageHigh = 0 and kexinId = " + receiverId
                + " and messgeType = 6 and isSelf = 0 and data7 = " + giftType;

        CMTracer.info("ChatGroupMessageTableOperation", "query = " + SQL);
        Cursor cursor = database.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            // The _id is read with getInt and then widened to long, so the value read is correct
            // only while the _id fits in an int.
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put(col, receiverReceivedFlag);
            values.put("block_modify", 1);
            StringBuffer condition = new StringBuffer();
            condition.append("_id").append(" = ?  ");
            database.update("chatgroupmessage", values, condition.toString(), new String[]{"" + id});
            Bundle data = new Bundle();
            data.putLong("id", id);
            // The broadcast uses the context held by AppSession rather than the context argument,
            // and it is sent before closeDatabase, while the cursor is still open.
            BroadcastActions.sendBroadcastWithBundle(BroadcastActions.chatUnreadMsgRedeem, AppSession.getInstance().getContext(), data);
        }
        DatabaseManager.closeDatabase(database, cursor);
    }

    /**
     * Returns the first joined row matching both jucoreMsgId and kexinId, or null; both values are
     * bound as text.
     */
    public static ChatGroupChatGroupMessage getJoinedMessageByMsgIdAndKexinId(long msgId, long kexinId) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupChatGroupMessage messageLocal = null;
        Cursor cursor = null;
        StringBuffer SQL = new StringBuffer();
        SQL.append("select cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ");
        SQL.append("cgm.jucoreMsgId");
        SQL.append("  = ?   and ");
        SQL.append("cgm.kexinId");
        SQL.append("  = ?  ");

        cursor = database.rawQuery(SQL.toString(), new String[]{"" + msgId, "" + kexinId});
        if (cursor.moveToFirst()) {
            messageLocal = new ChatGroupChatGroupMessage(cursor);
        }

        DatabaseManager.closeDatabase(database, cursor);
        return messageLocal;
    }

    /**
     * Encrypts value with LocalCrypto.encryptTextWithIndex keyed by currentUserId before the
     * database is opened, then stores it in the named column with block_modify = 1 on the rows
     * where jucoreMsgId = msgId and isSelf = 1. No prefix is stripped here, whatever the message
     * type.
     */
    public static void updateEncryptedColumnByMsgId(Context context,long msgId, String value, String col,int currentUserId) {
        LocalCrypto localCrypto = new LocalCrypto();
        String encryedValue = localCrypto.encryptTextWithIndex(value, currentUserId);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(col, encryedValue);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ")
                .append("isSelf").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + msgId, "1" });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the first row with that jucoreMsgId and isSelf = 1, built with the one-argument
     * constructor, or null.
     */
    public static ChatGroupMessage getSelfMessageByMsgId(Context context,long msgId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupMessage cgMessage = null;
        Cursor cursor = null;

        cursor = database.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? and " + "isSelf" + "  = ?", new String[]{"" + msgId, "1"}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cgMessage = new ChatGroupMessage(cursor);
        }
        DatabaseManager.closeDatabase(database, cursor);
        return cgMessage;
    }

    /**
     * Same as updateEncryptedColumnByMsgId, but the row is chosen by its local _id, so its isSelf
     * value does not matter.
     */
    public static void updateEncryptedColumnById(Context context,long id, String value, String col,int currentUserId) {
        LocalCrypto localCrypto = new LocalCrypto();
        String encryedValue = localCrypto.encryptTextWithIndex(value, currentUserId);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(col, encryedValue);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("_id").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + id });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Runs the same query as getSelfMessageByMsgId; the only difference is that the row is built
     * with the (cursor, authorityId) constructor.
     */
    public static ChatGroupMessage getSelfMessageByMsgIdWithSize(Context context,long msgId, int authorityId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupMessage cgMessage = null;
        Cursor cursor = null;

        cursor = database.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? and " + "isSelf" + "  = ?", new String[]{"" + msgId, "1"}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cgMessage = new ChatGroupMessage(cursor, authorityId);
        }
        DatabaseManager.closeDatabase(database, cursor);
        return cgMessage;
    }

    /**
     * Does nothing when either argument is null. Otherwise it logs a stack trace and the
     * jucoreMsgId, removes the AlbumDataTable entries for that jucoreMsgId when messageType is 2,
     * and sets isDeleteFromRemote to 11 on the message's row by _id through updateColumnById,
     * which also sets block_modify to 1. The message row itself is kept.
     */
    public static void markRecalledAndDeletePhoto(ChatGroupMessage chatGroupMessage, Context context) {
        if (null == chatGroupMessage || context == null) {
            return;
        }
        FileLogger.logStackTrace();
        CMTracer.info("updateMessageRecallStatusAndDeleteReceivedPhoto", "jucoreMsgId = "+chatGroupMessage.jucoreMsgId);
        if (chatGroupMessage.messageType == 2) {
            AlbumDataTable.deleteByMsgId(chatGroupMessage.jucoreMsgId, context);
        }
        // The value 11 written here is the one deleteRecalledDeleteMessages later deletes by, and
        // the search queries skip isSelf 0 rows holding 10 or 11.
        updateColumnById(context,chatGroupMessage.id, 11L, "isDeleteFromRemote");
    }

    /**
     * Returns the first row with the given jucoreMsgId regardless of isSelf or kexinId, built with
     * authorityId, or null.
     */
    public static ChatGroupMessage getMessageByMsgId(Context context,long msgId, int authorityId) {

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupMessage cgMessage = null;
        Cursor cursor = null;

        cursor = database.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? ", new String[]{"" + msgId}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cgMessage = new ChatGroupMessage(cursor, authorityId);
        }
        DatabaseManager.closeDatabase(database, cursor);
        return cgMessage;
    }

    /**
     * Sets isDeleteFromRemote to 11 on every row of kexinId whose jucoreMsgId is in list. Each
     * element is cast to String before it is bound, so a list of Long values throws
     * ClassCastException. A null or empty list returns first, and unlike
     * markRecalledAndDeletePhoto no block_modify is set.
     */
    public static void markRecalledByMsgIds(ArrayList list, String kexinId, Context context) {
        if (null == list || list.size() == 0) {
            return;
        }

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        StringBuffer SQL = new StringBuffer();
        ArrayList args = new ArrayList();
        SQL.append("update chatgroupmessage set isDeleteFromRemote = 11");
        SQL.append("  where ");
        SQL.append("kexinId").append(" = ?");
        args.add(kexinId);
        SQL.append(" and jucoreMsgId in ( ");
        // For two ids the statement ends "jucoreMsgId in ( ? ,? )" and args holds kexinId followed
        // by the two ids, matching the placeholders in order.
        for (int i = 0; i < list.size(); i++) {
            SQL.append("?");
            args.add((String) list.get(i));
            if (i == list.size() - 1) {
                SQL.append(" )");
            } else {
                SQL.append(" ,");
            }
        }

        CMTracer.info("updateMessageRecallStatusInMsgIdArray++++++++++++++++++++++", SQL.toString());

        // execSQL receives the statement with a variable number of placeholders and args.toArray()
        // supplies one value for each.
        database.execSQL(SQL.toString(), args.toArray());
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the rows with the given kexinId whose jucoreMsgId appears in the JSON array, built
     * with the one-argument constructor. An empty array returns a new empty list without opening
     * the database, since the in-list would otherwise never get its closing parenthesis.
     */
    public static ArrayList getMessagesByMsgIdsForReceiver(Context context,JSONArray arrays, long kexinId) {
        if (arrays.length() == 0) {
            return new ArrayList();
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        StringBuffer SQL = new StringBuffer("select * from ");
        SQL.append("chatgroupmessage");
        SQL.append(" where ");
        SQL.append("kexinId").append("  = ?  and ");
        SQL.append("jucoreMsgId").append("  in ( ");
        for (int i = 0; i < arrays.length(); i++) {
            // The ids are written into the SQL text through optLong, which yields 0 for an entry
            // that is not a number; for [7, 8] the clause reads "jucoreMsgId  in ( 7 ,8 )". Only
            // kexinId is bound as a parameter.
            SQL.append(arrays.optLong(i));
            if (i == arrays.length() - 1) {
                SQL.append(" )");
            } else {
                SQL.append(" ,");
            }
        }

        CMTracer.info("getMessageByMsgIdForReceiver list++++++++++++++++++++++", SQL.toString());
        Cursor cursor = null;
        ArrayList list = new ArrayList();
        cursor = database.rawQuery(SQL.toString(), new String[]{"" + kexinId});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatGroupMessage record = new ChatGroupMessage(cursor);
            list.add(record);
            cursor.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Sets isReadedFlag to flag and block_modify to 1 on the rows with jucoreMsgId = msgId; a null
     * message returns early. When message.isSelf is 0 the match also needs kexinId =
     * message.kexinId and isSelf 0; for any other isSelf only isSelf is added, so for isSelf 1 the
     * arguments are {msgId, "1"}.
     */
    public static void updateReadFlagByMsg(Context context,long msgId, int flag, ChatGroupMessage message) {
        if (null == message) {
            return;
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", flag);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? ");
        String[] args;
        if (message.isSelf == 0) {
            condition.append(" and ").append("kexinId").append(" = ? ");
            condition.append(" and ").append("isSelf").append(" = ? ");
            args = new String[]{"" + msgId, message.kexinId, "" + message.isSelf};
        } else {
            condition.append(" and ").append("isSelf").append(" = ? ");
            args = new String[]{"" + msgId, "" + message.isSelf};
        }

        database.update("chatgroupmessage", values,
                condition.toString(), args);
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the first row matching jucoreMsgId and a kexinId given as text, built with
     * authorityId, or null.
     */
    public static ChatGroupMessage getMessageByMsgIdAndKexin(Context context,long msgId, int authorityId, String kexinId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupMessage cgMessage = null;
        Cursor cursor = null;

        cursor = database.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? and " + "kexinId" + "  = ?  ", new String[]{"" + msgId, "" + kexinId}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cgMessage = new ChatGroupMessage(cursor, authorityId);
        }
        DatabaseManager.closeDatabase(database, cursor);
        return cgMessage;
    }

    /**
     * Sets isReadedFlag to flag, adds one to readedCount and sets block_modify to 1 on rows with
     * jucoreMsgId = msgId and isSelf = 1. The count grows on every call, so calling it twice for
     * the same message adds 2.
     */
    public static void incrementReadCount(Context context,long msgId, int flag) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        StringBuffer SQL = new StringBuffer();
        SQL.append("update ").append("chatgroupmessage").append(" set ");
        SQL.append("isReadedFlag = ? , ");
        SQL.append("readedCount = readedCount+1  ,");
        SQL.append("block_modify = 1");
        SQL.append(" where jucoreMsgId = ? and ").append("isSelf").append(" = ? ");
        database.execSQL(SQL.toString(), new String[]{String.valueOf(flag), String.valueOf(msgId), "1"});
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Same lookup as getMessageByMsgIdAndKexin with kexinId passed as a long, and the row built
     * with the one-argument constructor.
     */
    public static ChatGroupMessage getMessageByMsgIdAndKexinLong(Context context,long msgId, long kexin) {

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ChatGroupMessage cgMessage = null;
        Cursor cursor = null;

        cursor = database.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? and " + "kexinId" + "  = ? ", new String[]{"" + msgId, "" + kexin}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            cgMessage = new ChatGroupMessage(cursor);
        }
        DatabaseManager.closeDatabase(database, cursor);
        return cgMessage;
    }

    /**
     * Moves isReadedFlag from 10 to newFlag, with block_modify = 1, on the rows with that
     * jucoreMsgId whatever their isSelf. Because the stored value must currently be 10, a repeat
     * call after the first has changed the row finds nothing to update.
     */
    public static void updateReadFlagForUnread(Context context,long msgId, int newFlag) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", newFlag);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ")
                .append("isReadedFlag").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + msgId, "10" });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Searches all groups whose authorityId is the current user id. SQL narrows the rows to
     * messgeType 0, 100 or 9 with aeskeyDecryptFailed and data1 both 0, drops isSelf 0 rows whose
     * isDeleteFromRemote is 10 or 11 while keeping every isSelf 1 row, and orders by descending
     * _id. The text test happens per row in Java through GroupMessageHolder.matches after the
     * holder is built; the stored message column holds the output of encryptTextWithIndex.
     * Exceptions are logged and the holders matched so far are returned.
     */
    public static List searchMessagesForAuthority(Context context,String text) {
        AppSession appSession = AppSession.getOrCreateInstance(context);
        int authorityId = appSession.getCurrentUserId();

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String SQL = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.isself,cgm.message,cgm.chatGroupId,cgm.faceIndex,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cg.*"
                + " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id "
                + " where ( cgm.messgeType = 0 or cgm.messgeType = 100 or cgm.messgeType = 9 ) "
                + " and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 and cg.authorityId = "
                + authorityId
                + " and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 ) order by cgm._id desc";

        List list = new ArrayList();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    GroupMessageHolder holder = new GroupMessageHolder(cursor, authorityId);
                    if (holder.matches(text)) {
                        list.add(holder);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "getMessageForSearch exception:"
                    + e.getMessage());
        } finally {
            DatabaseManager.closeDatabase(database, cursor);
        }

        return list;
    }

    /**
     * Moves isReadedFlag from 10 to newFlag, with block_modify = 1, only on the isSelf 1 rows with
     * that jucoreMsgId.
     */
    public static void updateReadFlagIfSelf(Context context,long msgId, int newFlag) {

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", newFlag);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ?  and ")
                .append("isReadedFlag").append(" = ? and ")
                .append("isSelf").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + msgId, "10", "1" });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Searches one group for messgeType 0 only, with the same aeskeyDecryptFailed, data1 and
     * isDeleteFromRemote rules as searchMessagesForAuthority but without checking the group's
     * authorityId. Text matching again happens in GroupMessageHolder.matches. There is no catch
     * block here, so a query or construction exception reaches the caller.
     */
    public static List searchMessagesInGroup(Context context,String text, int chatGroupId) {
        AppSession appSession = AppSession.getOrCreateInstance(context);
        int authorityId = appSession.getCurrentUserId();

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.isself,cgm.message,cgm.chatGroupId,cgm.faceIndex,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cg.*"
                + " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id "
                + " where cgm.messgeType = 0 and cgm.chatGroupId = " + chatGroupId
                + "  and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0"
                + " and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 ) order by cgm._id desc";

        Cursor cursor = null;
        List list = new ArrayList();

        cursor = database.rawQuery(SQL.toString(), null);
        if (cursor.moveToFirst()) {
            do {
                GroupMessageHolder holder = new GroupMessageHolder(cursor, authorityId);
                if (holder.matches(text)) {
                    list.add(holder);
                }
            } while (cursor.moveToNext());
        }
        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Same as updateReadFlagIfSelf, but the row changes only while its isReadedFlag is 12.
     */
    public static void updateReadFlagForSelfStatus(Context context,long msgId, int newFlag) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", newFlag);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ")
                .append("isReadedFlag").append(" = ? and ")
                .append("isSelf").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + msgId, "12", "1" });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Searches one group for messgeType 0, 100 or 9, with the same exclusion of isSelf 0 rows at
     * isDeleteFromRemote 10 or 11, so it covers two more types than searchMessagesInGroup. It does
     * not check authorityId; an exception is logged and the partial list returned.
     */
    public static List searchMessagesInGroupWithDeletes(Context context,String text, int chatGroupId) {
        AppSession appSession = AppSession.getOrCreateInstance(context);
        int authorityId = appSession.getCurrentUserId();

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.isself,cgm.message,cgm.chatGroupId,cgm.faceIndex,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cg.*"
                + " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id "
                + " where ( cgm.messgeType = 0 or cgm.messgeType = 100 or cgm.messgeType = 9 )"
                + " and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0"
                + " and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 )"
                + " and cgm.chatGroupId = " + chatGroupId
                + " order by cgm._id desc";

        Cursor cursor = null;
        List list = new ArrayList();
        try {
            cursor = database.rawQuery(SQL.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    GroupMessageHolder holder = new GroupMessageHolder(cursor, authorityId);
                    if (holder.matches(text)) {
                        list.add(holder);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation",
                    "getMessageForSearch exception:" + e.getMessage());
        } finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
        return list;
    }

    /**
     * Changes isReadedFlag to newFlag on the isSelf 1 rows with that jucoreMsgId while the flag is
     * 12 or 0; the parentheses keep the or inside the jucoreMsgId and isSelf conditions. A row at
     * 10 is left unchanged.
     */
    public static void updateReadFlagMultiple(Context context,long msgId, int newFlag) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", newFlag);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ( ")
                .append("isReadedFlag").append(" = ? or ")
                .append("isReadedFlag").append(" = ? ) and ")
                .append("isSelf").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + msgId, "12", "0", "1" });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Builds one GroupMessageHolder per chat group of the current user, from the group's row with
     * the highest _id. The inner query picks max(_id) per chatGroupId before any filter, so if
     * that row has aeskeyDecryptFailed or data1 not 0 the whole group is left out rather than
     * falling back to a lower _id. Results are ordered by descending _id; an exception is logged
     * and the list built so far is returned.
     */
    public static List getLatestMessagePerGroup(Context context) {
        AppSession appSession = AppSession.getOrCreateInstance(context);
        List list = new ArrayList();
        // When no AppSession is available an empty list is returned before the database is opened.
        if (null == appSession) {
            CMTracer.info("getMessageFromJoinTable", "KexinData is null");
            return list;
        }
        int authorityId = appSession.getCurrentUserId();

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.faceIndex,cgm.time,cgm.message,cgm.chatGroupId,cgm.isself,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cgm.isReadedFlag,cg.*" +
                " from ( select * from chatgroupmessage where _id in (select max(_id) maxid from chatgroupmessage group by chatGroupId)  ) cgm" +
                " left join chatgroup cg on cgm.chatGroupId=cg.id" +
                " where cg.authorityId =" + authorityId +
                " and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0" +
                " order by cgm._id desc";

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                do {
                    GroupMessageHolder holder = new GroupMessageHolder(cursor, authorityId, true);
                    list.add(holder);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation",
                    "getMessageFromJoinTable e:" + e.getMessage());
        } finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
        return list;
    }

    /**
     * Stores s in subMessage exactly as passed, without encryption, and sets block_modify = 1 on
     * the row with _id = id; the database is opened with the context held by AppSession, so no
     * context parameter is needed.
     */
    public static void updateSubMessageById(long id, String s) {
        DatabaseManager.openWithContext(AppSession.getInstance().getContext());
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("subMessage", s);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("_id").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[] { "" + id });
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the rows of one group whose messgeType is 2, 102 or 5, built with the current user
     * id; the three types are bound as text after the group id. No aeskeyDecryptFailed or data1
     * filter is applied.
     */
    public static List getMediaMessagesByGroup(Context context,int chatGroupId) {
        int authorityId = AppSession.getInstance().getCurrentUserId();
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        List list = new ArrayList();
        Cursor cursor = null;

        String selections = "chatGroupId" + "  = ? and ( " +
                "messgeType" + "  = ? " + " or " +
                "messgeType" + "  = ? " + " or " +
                "messgeType" + "  = ? ) " ;
        String selectionArgs[] = { "" + chatGroupId , "2", "102" , "5" };
        cursor = database.query("chatgroupmessage", null, selections, selectionArgs, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId);
            list.add(cgMessage);
            cursor.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Writes the same string into both message and subMessage and sets data1 to 0 on the row with
     * _id = id. The string is stored as passed, not through LocalCrypto, and block_modify is left
     * as it was.
     */
    public static void clearMessageContent(String message, long id) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("subMessage", message);
        values.put("data1", 0);
        StringBuffer where = new StringBuffer();
        where.append("_id").append(" = ?");
        database.update("chatgroupmessage", values, where.toString(), new String[]{"" + id});

        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the messages of the group identified by authorityId, groupId (passed in as
     * groupNumber), groupOwnerId and groupType, limited to rows whose aeskeyDecryptFailed is -1.
     * The five values are bound as text in placeholder order, and each row is built with the
     * constructor taking true as its third argument.
     */
    public static List getMessagesByGroupKey(long groupNumber, long groupOwnerId, int authorityId, int groupType) {
        List list = new ArrayList();
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer SQL = new StringBuffer();
        SQL.append("select cgm.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ");
        SQL.append("cg.authorityId").append(" = ? and ");
        SQL.append("cg.groupId").append("  = ? and ");
        SQL.append("cg.groupOwnerId").append("  = ? and ");
        SQL.append("cg.groupType").append("  = ? and ");
        SQL.append("cgm.aeskeyDecryptFailed").append("  = ? ");

        Cursor cursor = database.rawQuery(SQL.toString(), new String[]{"" + authorityId, "" + groupNumber, "" + groupOwnerId, "" + groupType, "-1"});
        if (cursor.moveToFirst()) {
            do {
                ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId, true);
                list.add(cgMessage);
            } while (cursor.moveToNext());
        }
        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Lists the current user's chat groups with data7 = 0 that have no rows in chatgroupmessage:
     * the left join starts from chatgroup, and cgm.chatGroupId is null only when no message
     * joined. Every selected cgm column is therefore null for these rows, and grouping by cg.id
     * yields one row per group.
     */
    public static List getGroupsWithoutMessages(Context context) {
        AppSession appSession = AppSession.getOrCreateInstance(context);
        List list = new ArrayList();
        if (null == appSession) {
            CMTracer.info("getMessageNoSoftDeleteFromChatGroupTable", "KexinData is null");
            return list;
        }
        int authorityId = appSession.getCurrentUserId();

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.faceIndex,cgm.time,cgm.message,cgm.chatGroupId,cgm.isself,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cgm.isReadedFlag,cg.*" +
                " from chatgroup cg left join chatgroupmessage cgm on cgm.chatGroupId=cg.id" +
                " where cg.authorityId =" + authorityId +
                " and  cg.data7 = 0 and (cgm.chatGroupId is null) " +
                " group by cg.id ";

        Cursor cursor = database.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            do {
                GroupMessageHolder holder = new GroupMessageHolder(cursor, authorityId, true);
                list.add(holder);
            } while (cursor.moveToNext());
        }
        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Counts, per chat group of the current user, the rows with isReadedFlag = -2 whose
     * aeskeyDecryptFailed and data1 are 0, and maps chatGroupId to that count. Keys are boxed
     * Integer, so a lookup with a Long key finds nothing. Groups with no such rows are absent
     * rather than mapped to 0.
     */
    public static HashMap getUnreadCountsByGroupId(Context context) {
        HashMap map = new HashMap();
        AppSession appSession = AppSession.getOrCreateInstance(context);
        if (null == appSession) {
            return map;
        }
        int authorityId = appSession.getCurrentUserId();

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select cgm._id,count(cgm._id) as messagesum,cgm.time,cgm.message,cgm.chatGroupId,cgm.kexinId,cg.*" +
                " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id" +
                " where cg.authorityId =" + authorityId +
                " and cgm.isReadedFlag = -2 and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0" +
                " group by cgm.chatGroupId order by cgm._id desc";

        Cursor cursor = database.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            do {
                int chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
                int count = cursor.getInt(cursor.getColumnIndex("messagesum"));
                map.put(chatGroupId, count);
            } while (cursor.moveToNext());
        }
        DatabaseManager.closeDatabase(database, cursor);
        return map;
    }

    /**
     * Same grouped count as getUnreadCountsByGroupId, except that data1 is not filtered and the
     * map is keyed by the group's groupId read as a boxed Long instead of by the local
     * chatGroupId. If two of the user's groups share a groupId, the later cursor row's count
     * replaces the earlier one.
     */
    public static HashMap getUnreadCountsByGroupNumber(Context context) {
        AppSession appSession = AppSession.getOrCreateInstance(context);
        HashMap map = new HashMap();
        if (null == appSession) {
            return map;
        }
        int authorityId = appSession.getCurrentUserId();

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.message,count(cgm._id) messagesum,cgm.chatGroupId,cg.groupId,cg.groupName,cg.groupType,cg.id" +
                " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id" +
                " where cgm.isReadedFlag=?  and cgm.aeskeyDecryptFailed=? and cg.authorityId = ?" +
                " group by cgm.chatGroupId order by cgm._id desc";

        Cursor cursor = database.rawQuery(SQL, new String[]{"-2", "0", "" + authorityId});
        if (cursor.moveToFirst()) {
            do {
                long groupNumber = cursor.getLong(cursor.getColumnIndex("groupId"));
                int count = cursor.getInt(cursor.getColumnIndex("messagesum"));
                map.put(groupNumber, count);
            } while (cursor.moveToNext());
        }
        DatabaseManager.closeDatabase(database, cursor);
        return map;
    }

    /**
     * Collects the jucoreMsgId values of rows with isSelf = 1 into a set, scanning from the
     * highest _id down so the cap keeps the rows with the highest _id. i counts rows read, not
     * distinct ids, so duplicate ids can leave the set below the cap. An exception is logged and
     * the set gathered so far is returned.
     */
    public static HashSet getSenderMsgIds() {
        HashSet set = new HashSet();
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuilder SQL = new StringBuilder();
        SQL.append("isSelf").append("  = ?");
        Cursor cursor = null;
        try {
            cursor = database.query("chatgroupmessage", null, SQL.toString(), new String[]{"1"}, null, null, " _id desc");
            cursor.moveToFirst();
            int i=0;
            while (!cursor.isAfterLast()) {
                set.add(cursor.getLong(cursor.getColumnIndex("jucoreMsgId")));
                i++;
                // at most 10000 ids are cached
                if(i>=10000){
                    break;
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "addSenderMsgIdToCache exception:" + e.getMessage());
        } finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
        return set;
    }

    /**
     * For one groupId string, counts the current user's rows with isReadedFlag = -2 and
     * aeskeyDecryptFailed = 0 per local chat group and returns a map from the local id (boxed
     * Integer) to a ChatGroup carrying id, groupId, groupOwnerId, groupType and unreadMsgCount. An
     * empty map comes back when AppSession.getInstance() is null.
     */
    public static HashMap getUnreadGroupsByGroupId(String gid) {
        AppSession appSession = AppSession.getInstance();
        HashMap map = new HashMap();
        if (null == appSession) {
            return map;
        }
        int authorityId = appSession.getCurrentUserId();

        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        StringBuilder SQL = new StringBuilder();
        SQL.append("select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.message,count(cgm._id) messagesum,cgm.chatGroupId,cg.groupId,cg.groupName,cg.groupType,cg.id,cg.groupOwnerId");
        SQL.append(" from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id");
        SQL.append(" where cgm.isReadedFlag=?  and cgm.aeskeyDecryptFailed=? and cg.authorityId = ? and cg.groupId = ?");
        SQL.append(" group by cgm.chatGroupId order by cgm._id desc");

        Cursor cursor = database.rawQuery(SQL.toString(), new String[]{"-2",
                "0", "" + authorityId, gid});
        if (cursor.moveToFirst()) {
            do {
                int groupId = cursor.getInt(cursor.getColumnIndex("id"));
                String groupNumber = cursor.getString(cursor.getColumnIndex("groupId"));
                int count = cursor.getInt(cursor.getColumnIndex("messagesum"));
                String groupOwnerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
                int groupType = cursor.getInt(cursor.getColumnIndex("groupType"));
                if (count > 0) {
                    ChatGroup chatGroup = new ChatGroup();
                    chatGroup.id = groupId;
                    chatGroup.groupId = groupNumber;
                    chatGroup.groupOwnerId = groupOwnerId;
                    chatGroup.unreadMsgCount = count;
                    chatGroup.groupType = groupType;
                    map.put(groupId, chatGroup);
                }
            } while (cursor.moveToNext());
        }
        DatabaseManager.closeDatabase(database, cursor);
        return map;
    }

    /**
     * Deletes every row whose data5 is 3 and whose fileObjectId belongs to one of the
     * ChatGroupMessage objects in arrays, returning the number removed. An empty list returns 0
     * before any logging or database access. Each element is cast to ChatGroupMessage to read its
     * fileObjectId, and the database is opened with a null context.
     */
    public static int deleteByFileObjectIds(ArrayList arrays) {
        if (arrays.size() == 0) {
            return 0;
        }
        FileLogger.logStackTrace();
        CMTracer.info("batchDeleteMessageByFileObjectIdAndReceiverMiddleMsg", "list = " + arrays.size());

        DatabaseManager.openWithContext(null);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        StringBuilder condition = new StringBuilder();
        condition.append("data5").append(" = ? and ")
                .append("fileObjectId").append("  in ( ");
        // The ids go into the SQL text while data5 is bound: messages with fileObjectId 12 and 34
        // give "data5 = ? and fileObjectId  in ( 12 , 34 )" with the single argument "3".
        for (int i = 0; i < arrays.size(); i++) {
            condition.append(((ChatGroupMessage) arrays.get(i)).fileObjectId);
            if (i == arrays.size() - 1) {
                condition.append(" )");
            } else {
                condition.append(" , ");
            }
        }

        int rows = database.delete("chatgroupmessage", condition.toString(),
                new String[]{"3"});

        DatabaseManager.closeDatabase(database, null);
        return rows;
    }

    /**
     * Returns the rows stored under one block number whose aeskeyDecryptFailed and data1 are 0 and
     * whose group's groupType is not 9. Each row's authorityId comes from its joined chatgroup row
     * and is used both to build the message and as its pwdId, so rows of several authority ids can
     * come back in one list. Exceptions are logged and the partial list returned.
     */
    public static ArrayList getMessagesByBlock(int block) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        ArrayList list = new ArrayList();

        String SQL = "select cgm.*,cg.authorityId" +
                " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id" +
                " where cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 and cg.groupType != 9 and " +
                " cgm.block = " + block;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
                ChatGroupMessage message = new ChatGroupMessage(cursor, authorityId);
                message.pwdId = authorityId;
                list.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "getMsgByBlock exception:"+e.getMessage());
        }
        finally {
            DatabaseManager.closeDatabase(database, cursor);
        }

        return list;
    }

    /**
     * Returns whether the group has strictly more rows than count, as measured by
     * countVisibleMessages; with 20 counted rows, count 20 gives false and count 19 gives true. A
     * null context returns false without querying.
     */
    public static boolean hasMoreThan(int chatGroupId, int count, Context context) {
        if(null == context){
            return false;
        }
        return  countVisibleMessages(context, chatGroupId) > count;
    }

    /**
     * Returns the rows whose modify_flag is not 0 or whose block_modify is 1, with
     * aeskeyDecryptFailed and data1 both 0, a group whose groupType is not 9, and matching the
     * clause from GroupMessageUtil.allMessageTypesWhere(), ordered by descending _id. Each message
     * carries its group's authorityId as pwdId. An exception is logged and the partial list
     * returned.
     */
    public static ArrayList getNeedUploadMessages() {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        ArrayList list = new ArrayList();

        String SQL = "select cgm.*,cg.authorityId" +
                " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id" +
                " where cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 and cg.groupType != 9" +
                " and ( cgm.modify_flag != 0 or cgm.block_modify = 1 ) and cgm." +
                GroupMessageUtil.allMessageTypesWhere() +
                " order by cgm._id desc ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
                ChatGroupMessage message = new ChatGroupMessage(cursor, authorityId);
                message.pwdId = authorityId;
                list.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "getNeedUploadMsg exception:"+e.getMessage());
        }
        finally {
            DatabaseManager.closeDatabase(database, cursor);
        }

        return list;
    }

    /**
     * Divides a millisecond value by 1000 and returns Java's default text for the resulting
     * double, so 2500.0 becomes "2.5" and 2000.0 becomes "2.0".
     */
    public static String toSecondsString(double value){
        return "" + (value/1000);
    }

    /**
     * Finds the current user's rows with isSelf 0, lockLevel 1, a non-null lockBeginTime at or
     * before a cutoff, receiverReceivedFlag 0 and isDeleteFromRemote other than 10, then keeps
     * those for which DateUtils2.diffMinutesAdjusted, given the formatted begin time and the row's
     * lockTime, returns 0 or more. The result maps each kexinId, parsed to a long, to the list of
     * its jucoreMsgId values.
     */
    public static HashMap getNeededDeleteMessages(Context context) {
        int pwdId = AppSession.getInstance().getCurrentUserId();
        Date date = new Date();
        // The cutoff comes from DateUtil.addMinutes applied to the current time in milliseconds
        // with AppRuntime.errorCode, converted by toSecondsString and bound as text for the
        // lockBeginTime comparison.
        double second = DateUtil.addMinutes(date.getTime(), AppRuntime.errorCode);
        String currentTime = toSecondsString(second);
        HashMap map = new HashMap();
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuilder selections = new StringBuilder();
        selections.append("select cgm.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
                .append("cg.authorityId").append(" = ? and ")
                .append("lockLevel").append("  = ? and ")
                .append("isSelf").append("  = ? and ")
                .append("lockBeginTime").append(" is not null and ")
                .append("lockBeginTime").append(" <= ? and ")
                .append("receiverReceivedFlag").append(" = ? and ")
                .append("isDeleteFromRemote").append(" != ? ");
        String selectionArgs[] = {
                "" + pwdId,
                "" + 1,
                "0",
                currentTime,
                "0",
                "10"};

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selections.toString(), selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    String kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
                    Long msgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
                    // Long.parseLong throws for a kexinId that is not a number; the outer catch
                    // then ends the scan and the map built so far is returned.
                    long kexin = Long.parseLong(kexinId);

                    String beginTime = cursor.getString(cursor.getColumnIndex("lockBeginTime"));
                    String minutes = cursor.getString(cursor.getColumnIndex("lockTime"));
                    String ecompDate;
                    try {
                        ecompDate = DateUtils2.formatUnixTimeSeconds(beginTime);
                    } catch (Exception e) {
                        // continue inside a do-while jumps to the loop condition, so moveToNext
                        // still runs and a row whose lockBeginTime cannot be formatted is skipped
                        // without ending the loop.
                        continue;
                    }
                    int struts = DateUtils2.diffMinutesAdjusted(ecompDate, minutes);
                    if (struts >= 0) {
                        // Rows of the same kexinId share one list: the first creates it and later
                        // ones append, so two rows of kexinId 42 with jucoreMsgId 100 and 101 give
                        // {42=[100, 101]} in cursor order.
                        if (map.containsKey(kexin)) {
                            ((List) map.get(kexin)).add(msgId);
                        } else {
                            List array2 = new ArrayList();
                            array2.add(msgId);
                            map.put(kexin, array2);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ChatGroupMessageTableOperation", "getNeededDeleteMsg exception:"+e.getMessage());
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }

        return map;
    }

    /**
     * Removes every row of one chat group after logging a stack trace, with no GroupMessageUtil
     * sync call. It returns false only for a group id of 0 or a null context, and true otherwise
     * whether or not any row existed.
     */
    public static boolean deleteAllMessagesInGroup(int chatGroupId, Context context) {
        if (0 == chatGroupId || context == null) {
            return false;
        }
        FileLogger.logStackTrace();
        CMTracer.info("delete msg delAllMessage", "groupId = " + chatGroupId);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String where = "chatGroupId" + "  = ?";
        String args[] = { "" + chatGroupId };
        database.delete("chatgroupmessage", where, args);
        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * Counts the group's rows with aeskeyDecryptFailed and data1 both 0 whose _id is at least
     * msgId. When msgId is the _id of such a row, the result is that row's 1-based position
     * counted back from the highest _id, which loadMessagesForSearch relies on.
     */
    public static int countMessagesFromId(Context context,long msgId, int groupId) {
        int count = 0;
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select count(_id) as messagesum from chatgroupmessage where chatGroupId = " + groupId +
                " and aeskeyDecryptFailed = 0 and data1 = 0 and _id >= " + msgId +
                " order by _id asc";
        Cursor cursor = null;
        cursor = database.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("messagesum"));
        }
        DatabaseManager.closeDatabase(database, cursor);
        return count;
    }

    /**
     * Calls GroupMessageUtil.syncMessageByLocalId(id) first, while the row still exists, then
     * deletes the row with _id = id. It returns false only for id 0 or a null context, and true
     * otherwise even if no row was removed.
     */
    public static boolean deleteMessageById(long id, Context context) {
        if (0 == id || context == null) {
            return false;
        }
        FileLogger.logStackTrace();
        CMTracer.info("delete msg delMessage", "id = " + id);
        GroupMessageUtil.syncMessageByLocalId(id);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String where = "_id" + "  = ?";
        String args[] = { "" + id };
        database.delete("chatgroupmessage", where, args);
        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * Counts a group's rows whose aeskeyDecryptFailed and data1 are both 0, the same filter the
     * paging loaders read with; an exception is logged and yields 0. hasMoreThan, initMessageList,
     * loadMessagesForSearch and loadMessagesPage all take their totals from here.
     */
    public static int countVisibleMessages(Context context, int groupId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String SQL = "select count(_id) as messagesum from chatgroupmessage where chatGroupId = " + groupId +
                " and aeskeyDecryptFailed = 0 and data1 = 0";
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("messagesum"));
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "getShowMsg exception:"+e.getMessage());
            count = 0;
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
        return count;
    }

    /**
     * Same delete by _id as deleteMessageById, with the same false for id 0 or a null context, but
     * without the GroupMessageUtil.syncMessageByLocalId call.
     */
    public static boolean deleteMessageByIdNotForCloud(long id, Context context) {
        if (0 == id || context == null) {
            return false;
        }
        FileLogger.logStackTrace();
        CMTracer.info("delete msg delMessage delMessageNotForCloud", "id = " + id);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String where = "_id" + "  = ?";
        String args[] = { "" + id };
        database.delete("chatgroupmessage", where, args);
        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * Appends to list every row of any chat group whose _id is at least msgId and whose
     * aeskeyDecryptFailed and data1 are 0, in ascending _id order, built with authorityId. No chat
     * group filter is applied, and the database is opened with a null context.
     */
    public static void loadMessagesFromId(List list, long msgId, int authorityId) {
        DatabaseManager.openWithContext(null);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String SQL = "select * from chatgroupmessage where _id >= " + msgId +
                " and aeskeyDecryptFailed = 0 and data1 = 0 order by _id asc  ";
        Cursor cursor = database.rawQuery(SQL, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId);
            list.add(cgMessage);
            cursor.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cursor);
    }

    /**
     * Deletes the rows of one group whose isDeleteFromRemote is 11, the value
     * markRecalledAndDeletePhoto and markRecalledByMsgIds write, and logs the deleted count. A
     * group id of 0 or less is rejected with a log line before the database is opened.
     */
    public static void deleteRecalledDeleteMessages(int groupId) {
        if (groupId <= 0) {
            CMTracer.info("deleteAllRecalledDeleteMessagee", "params error!");
            return;
        }
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        StringBuilder condition = new StringBuilder();
        condition.append("chatGroupId").append("  = ? and ")
                .append("isDeleteFromRemote").append(" = ? ");

        int rows = database.delete("chatgroupmessage", condition.toString(),
                new String[]{"" + groupId, "11"});

        DatabaseManager.closeDatabase(database, null);
        CMTracer.info("deleteAllRecalledDeleteMessage", "delete rows = " + rows + " chatGroupTable  Id = " + groupId);
    }

    /**
     * Appends to list the last count rows of a group, by ascending _id, among those with
     * aeskeyDecryptFailed and data1 both 0. max is that total and min = max - count becomes the
     * offset; a limit of max always reaches the end. With 120 rows and count 20, limit 100,120
     * skips 100 rows and returns 20; with count 200, min is clamped to 0 and all 120 return.
     * volume only enables logging of the first 10 rows. Returns false for a null context or list,
     * otherwise true, even after a logged exception.
     */
    public static boolean initMessageList(List list, int groupId, int count, Context context, int authorityId, boolean volume) {
        if (null == context || null == list) {
            return false;
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        int max = ChatGroupMessageTable.countVisibleMessages(context, groupId);
        int min = max - count;
        if (min < 0) {
            min = 0;
        }
        CMTracer.info("initChatGroupMessageList",
                "max = " + max + " min = " + min +
                        " count=" + max + " dayInterval=" + count + " chatGroupId=" + groupId + " authorityId=" + authorityId);
        String SQL = "select * from chatgroupmessage where chatGroupId = " + groupId +
                " and aeskeyDecryptFailed = 0 and data1 = 0 order by _id asc limit " + min + "," + max;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId);
                list.add(cgMessage);
                if (i < 10 && volume) {
                    CMTracer.info("initChatGroupMessageList", cgMessage.toString());
                }
                i++;
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "initChatGroupMessageList exception:"+e.getMessage());
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
        return true;
    }

    /**
     * Like deleteRecalledDeleteMessages, but removes the rows of the group whose
     * isDeleteFromRemote is 10, and logs before and after the delete.
     */
    public static void deleteSoftDeletedMessages(int groupId) {
        if (groupId <= 0) {
            CMTracer.info("delete All Soft DeleteMessage", "params error!");
            return;
        }
        CMTracer.info("delete All Soft DeleteMessage", "chatGroupTable  Id = " + groupId);
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        StringBuilder condition = new StringBuilder();
        condition.append("chatGroupId").append("  = ? and ")
                .append("isDeleteFromRemote").append(" = ? ");

        int rows = database.delete("chatgroupmessage", condition.toString(),
                new String[]{"" + groupId, "10"});
        DatabaseManager.closeDatabase(database, null);
        CMTracer.info("delete All Soft DeleteMessage", "delete rows = " + rows);
    }

    /**
     * Appends to list enough of the group's highest-_id rows, in ascending _id order, to include
     * the row whose _id is msgId. msgIdPos is that row's position counted back from the highest
     * _id; it is rounded up to a multiple of 10, with at least 10, and the offset is max minus
     * that amount. Returns false for a null context or list, otherwise true.
     */
    public static boolean loadMessagesForSearch(List list, int groupId, Long msgId, Context context, int authorityId) {
        if(null == context || null == list){
            return false;
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        // 找到这条消息的位置
        int max = ChatGroupMessageTable.countVisibleMessages(context, groupId);    //所有能够显示的消息条数
        int msgIdPos = ChatGroupMessageTable.countMessagesFromId(context, msgId, groupId);
        // With max = 95: msgIdPos 7 gives div 0 and min 85, the last 10 rows; msgIdPos 20 gives
        // div 2 with no remainder and min 75; msgIdPos 23 gives div 2, raised to 3, and min 65, so
        // the 30 rows loaded still contain the 23rd from the end.
        int div = msgIdPos / 10;
        int min;
        if (0 == div) {
            min = max - 10;
        } else {
            if (0 != (msgIdPos % 10)) {
                div = div + 1;
            }
            min = max - div * 10;
        }

        if (min < 0 ){
            min = 0;
        }

        String SQL = "select * from chatgroupmessage where chatGroupId = " + groupId +
                " and aeskeyDecryptFailed = 0 and data1 = 0 order by _id asc limit " + min + "," + max;
        Cursor cursor = database.rawQuery(SQL, null);
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            ChatGroupMessage message = new ChatGroupMessage(cursor, authorityId);
            list.add(message);
            if (i < 10) {
                CMTracer.info("getFirst10MsgForSearch", message.toString());
            }
            i++;
            cursor.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cursor);
        return true;
    }

    /**
     * Calls GroupMessageUtil.syncMessage(groupMessage), then deletes rows by jucoreMsgId and
     * isSelf. When isSelf is 0 the kexinId must match too, so rows with the same jucoreMsgId under
     * another kexinId stay. Only msgId 0 returns false; otherwise the result is true whether or
     * not a row was removed.
     */
    public static boolean deleteMessageByMsgId(long msgId, String kexinId, int isSelf, Context context,
                                            ChatGroupMessage groupMessage) {
        if (0 == msgId) {
            return false;
        }
        FileLogger.logStackTrace();
        CMTracer.info("delete msg deleteMessage", "jucoreMsgId = " + msgId + " self = " + isSelf + " kexinId = " + kexinId);
        GroupMessageUtil.syncMessage(groupMessage);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        StringBuilder condition = new StringBuilder();
        condition.append("jucoreMsgId").append("  = ? and ")
                .append("isSelf").append(" = ? ");
        String selectionArgs[];
        // For isSelf 0 the arguments are {msgId, "0", kexinId}; for any other value only the first
        // two are bound, matching the placeholders built just above.
        if (isSelf == 0) {
            condition.append(" and ").append("kexinId").append(" = ? ");
            selectionArgs = new String[]{msgId + "", isSelf + "", kexinId};
        } else {
            selectionArgs = new String[]{msgId + "", isSelf + ""};
        }

        database.delete("chatgroupmessage", condition.toString(),
                selectionArgs);

        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * Appends to list every row from the groups of authorityId whose groupType is 2, with
     * aeskeyDecryptFailed and data1 both 0, in descending _id order, built with authorityId. A
     * null context or list returns without querying.
     */
    public static void loadGroupTypeTwoMessages(List list, Context context, int authorityId) {
        if (null == context || null == list) {
            return;
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String SQL = "select cgm.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id" +
                " where cg.authorityId =" + authorityId +
                " and cg.groupType = 2 and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0" +
                " order by cgm._id desc";

        Cursor cursor = database.rawQuery(SQL, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId);
            list.add(cgMessage);
            cursor.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cursor);
    }

    /**
     * Removes the AlbumDataTable entries for the message's jucoreMsgId when messageType is 2, then
     * delegates to deleteMessageByMsgId with the message's own jucoreMsgId, kexinId and isSelf and
     * returns its result. Null arguments give false before any logging.
     */
    public static boolean deleteMessageAndPhoto(ChatGroupMessage groupMessage, Context context) {
        if (null == groupMessage || context == null) {
            return false;
        }
        FileLogger.logStackTrace();
        CMTracer.info("delete msg deleteMessageAndDeleteReceivedPhoto", "jucoreMsgId = "+groupMessage.jucoreMsgId);
        if (groupMessage.messageType == 2) {
            AlbumDataTable.deleteByMsgId(groupMessage.jucoreMsgId, context);
        }

        return ChatGroupMessageTable.deleteMessageByMsgId(
                groupMessage.jucoreMsgId, groupMessage.kexinId, groupMessage.isSelf, context, groupMessage);
    }

    /**
     * Reports whether any group of the current user has a row with isReadedFlag -2 and
     * aeskeyDecryptFailed and data1 both 0. The grouped query yields one count row per such group
     * and the loop stops at the first count above 0. An exception is logged and the value found so
     * far, false unless already set, is returned.
     */
    public static boolean hasUnreadMessages() {
        AppSession appSession = AppSession.getInstance();
        boolean hasUnreadMsg = false;
        if (null == appSession) {
            return false;
        }
        try {
            int authorityId = appSession.getCurrentUserId();

            DatabaseManager.openDefault();
            SQLiteDatabase database = DatabaseManager.dbHelper
                    .getWritableDatabase();
            String SQL = "select cgm._id,count(cgm._id) as messagesum ,cgm.chatGroupId,cg.*" +
                    " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id" +
                    " where cg.authorityId =" + authorityId +
                    " and cgm.isReadedFlag = -2 and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0" +
                    " group by cgm.chatGroupId order by cgm._id desc";
            Cursor cursor = database.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                do {
                    int count = cursor.getInt(cursor.getColumnIndex("messagesum"));
                    if (count > 0) {
                        hasUnreadMsg = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            DatabaseManager.closeDatabase(database, cursor);
            return hasUnreadMsg;
        } catch (Exception e) {
            CMTracer.info("ChatGroupMessageTableOperation", "getUnreadMsg exception:" + e.toString());
            return hasUnreadMsg;
        }
    }

    /**
     * Deletes one row by its _id after removing album entries and calling
     * GroupMessageUtil.syncMessage. For messageType 2, the AlbumDataTable rows of its jucoreMsgId
     * are removed when isSelf is 1, or when isSelf is 0 with lockLevel 0 or 3; an isSelf 0 message
     * with lockLevel 1 keeps them. Returns false only for null arguments.
     */
    public static boolean deleteMessageAndPhotoById(ChatGroupMessage groupMessage, Context context) {
        if (null == groupMessage || context == null) {
            return false;
        }
        FileLogger.logStackTrace();
        CMTracer.info("delete msg deleteMessageAndDeleteReceivedPhotoById", "jucoreMsgId = " + groupMessage.jucoreMsgId);
        int lockLevel = groupMessage.lockLevel;
        if ((lockLevel == 0 ||
                3 == lockLevel) && groupMessage.isSelf == 0) {
            if (groupMessage.messageType == 2) {
                AlbumDataTable.deleteByMsgId(groupMessage.jucoreMsgId, context);
            }
        }

        if (groupMessage.isSelf == 1 && groupMessage.messageType == 2) {
            AlbumDataTable.deleteByMsgId(groupMessage.jucoreMsgId, context);
        }

        GroupMessageUtil.syncMessage(groupMessage);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String where = "_id" + "  = ?";
        String args[] = { "" + groupMessage.id };
        database.delete("chatgroupmessage", where, args);

        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * Appends to list the group's rows with aeskeyDecryptFailed and data1 both 0 whose time is at
     * or after the given value, ordered by ascending time and built with authorityId. The time is
     * the only bound argument. Exceptions are logged; the result is false only for a null context
     * or list.
     */
    public static boolean loadMessagesFromTime(List list, int groupId, String time, Context context, int authorityId) {
        if(null == context || null == list){
            return false;
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select * from chatgroupmessage where chatGroupId = " + groupId +
                " and aeskeyDecryptFailed = 0 and data1 = 0 and time >= ? order by time asc ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, new String[]{"" + time});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId);
                list.add(cgMessage);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation",
                    "loadMsgBySearchTimePointAtFirstTime exception:" + e.getMessage());
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
        return true;
    }

    /**
     * Removes every row with that fileObjectId, whatever data5 holds, and returns the deleted
     * count; GroupMessageUtil.syncMessageById runs before the delete. A fileObjectId of 0 returns
     * 0, but only after the stack trace and log line have been written, unlike the data5-specific
     * variants.
     */
    public static int deleteMessageByFileObjectId(long fileObjectId) {
        FileLogger.logStackTrace();
        CMTracer.info("delete msg deleteMessageByFileObjectId", "objectId = " + fileObjectId);
        if (0 == fileObjectId) {
            return 0;
        }
        GroupMessageUtil.syncMessageById(fileObjectId);
        DatabaseManager.openWithContext(null);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuilder condition = new StringBuilder();
        condition.append("fileObjectId").append("  = ?");
        int rows = database.delete("chatgroupmessage",
                condition.toString(), new String[]{"" + fileObjectId});

        DatabaseManager.closeDatabase(database, null);
        return rows;
    }

    /**
     * Appends the last count rows of a group, among those with aeskeyDecryptFailed and data1 both
     * 0, ordered by time. The offset max - count is computed as in initMessageList, but because
     * rows are ordered by time rather than _id, 50 rows with count 10 skip the first 40 by time.
     */
    public static boolean loadMessagesPage(List list, int groupId, int count, Context context, int authorityId) {
        if(null == context || null == list){
            return false;
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        int max = ChatGroupMessageTable.countVisibleMessages(context, groupId);    //所有能够显示的消息条数
        int min = max - count ;

        if (min < 0 ){
            min = 0;
        }

        String SQL = "select * from chatgroupmessage where chatGroupId = " + groupId +
                " and aeskeyDecryptFailed = 0 and data1 = 0 order by time asc limit " + min + "," + max;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId);
                list.add(cgMessage);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation",
                    "loadMsgBySearchTimePoint exception:"+e.getMessage());
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
        return true;
    }

    /**
     * Deletes only the rows with that fileObjectId whose data5 is 3, after
     * GroupMessageUtil.syncMessageById, and returns the deleted count; fileObjectId 0 returns 0
     * before the sync.
     */
    public static int deleteMessageByFileObjectIdAndReceiver(long fileObjectId) {
        FileLogger.logStackTrace();
        CMTracer.info("delete msg deleteMessageByFileObjectIdAndReceiverMiddleMsg", "objectId = " + fileObjectId);
        if (0 == fileObjectId) {
            return 0;
        }
        GroupMessageUtil.syncMessageById(fileObjectId);
        DatabaseManager.openWithContext(null);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuilder condition = new StringBuilder();
        condition.append("fileObjectId").append("  = ? and ")
                .append("data5").append(" = ? ");
        int rows = database.delete("chatgroupmessage",
                condition.toString(), new String[]{"" + fileObjectId, "3"});
        DatabaseManager.closeDatabase(database, null);
        return rows;
    }

    /**
     * Returns the rows with isSelf 0 in authorityId's groups of groupType 0 whose
     * receiverReceivedFlag is 1 or 2 and whose aeskeyDecryptFailed and data1 are 0, by descending
     * _id, logging each one. A null context or authorityId 0 returns an empty list.
     */
    public static List getMessagesForDeliveryConfirm(int authorityId, Context context) {
        List list = new ArrayList();
        if (null == context || 0 == authorityId) {
            CMTracer.info("queryMsgForSendDeliverConfirm", "authorityId = " + authorityId);
            return list;
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String SQL = "select cgm.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id" +
                " where cg.authorityId =" + authorityId +
                " and cg.groupType = 0 and cgm.isSelf = 0 and " +
                " cgm.receiverReceivedFlag in ( 2 , 1 ) and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0" +
                " order by cgm._id desc";

        Cursor cursor = database.rawQuery(SQL, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, authorityId);
            list.add(cgMessage);
            CMTracer.info("queryMsgForSendDeliverConfirm", cgMessage.toString());
            cursor.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Deletes the rows with that fileObjectId whose data5 is -1, 1 or 2. Together with the
     * variants for data5 3 and 0, this splits one fileObjectId's rows by data5, while
     * deleteMessageByFileObjectId removes them all at once.
     */
    public static int deleteMessageBySenderFileObjectId(long fileObjectId) {
        if (0 == fileObjectId) {
            return 0;
        }
        CMTracer.info("delete msg deleteMessageByObjectIdAndSenderMiddleMsg", "objectId = " + fileObjectId);
        GroupMessageUtil.syncMessageById(fileObjectId);
        DatabaseManager.openWithContext(null);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        StringBuilder condition = new StringBuilder();
        condition.append("fileObjectId").append("  = ? and ( ")
                .append("data5").append(" = ? or ")
                .append("data5").append(" = ? or ")
                .append("data5").append(" = ? ) ");

        int rows = database.delete("chatgroupmessage",
                condition.toString(), new String[]{"" + fileObjectId,
                        "-1",
                        "1",
                        "2"});
        DatabaseManager.closeDatabase(database, null);
        return rows;
    }

    /**
     * Encrypts message and subPath for currentUserId, stripping the prefix first for non-zero
     * types, inserts a new row and stores the new row id into message.id. SQLiteDatabase.insert
     * returns -1 when the insert fails, so message.id and the return value are then -1; a null
     * message or context returns 0 without inserting. ChatGroupTableOperation.updateIntField is
     * then called for the message's chat group with 0 and "data7", even after a failed insert.
     */
    public static long insertMessage(ChatGroupMessage message, Context context, int currentUserId) {
        if (null == message || null == context) {
            return 0;
        }

        long rtn = 0L;
        LocalCrypto localCrypto = new LocalCrypto();
        String encyptedMessage = localCrypto.encryptTextWithIndex(
                message.message,
                currentUserId);
        if (message.messageType != 0) {
            encyptedMessage = localCrypto.encryptTextWithIndex(
                    PathUtil2.removePrefix(message.message),
                    currentUserId);
        }

        ContentValues values = new ContentValues();
        values.put("chatGroupId", message.chatGroupId);
        values.put("jucoreMsgId", message.jucoreMsgId);
        values.put("message", encyptedMessage);
        values.put("messgeType", message.messageType);
        values.put("kexinId", message.kexinId);
        values.put("isSelf", message.isSelf);
        values.put("chatterName", message.chatterName);
        values.put("time", message.time);
        values.put("isReadedFlag",
                message.isReadedFlag);
        values.put("lockLevel", message.lockLevel);
        values.put("messageHigh", message.messageHigh);

        String encryptedSubMessage = localCrypto.encryptTextWithIndex(
                message.subPath,
                currentUserId);
        if (message.messageType != 0) {
            encryptedSubMessage =
                localCrypto.encryptTextWithIndex(PathUtil2.removePrefix(message.subPath), currentUserId);
        }
        values.put("subMessage", encryptedSubMessage);
        values.put("faceIndex", message.faceIndex);
        values.put("albumlevel", message.albumLevel);
        values.put("lockTime", message.lockTime);

        values.put("readedCount", message.readedCount);
        values.put("deleteCount", message.deleteCount);

        values.put("fileObjectId", message.fileObjectId);
        values.put("aeskeyDecryptFailed", message.aeskeyDecryptFlag);
        // data1 is always written as 0, the value the aeskeyDecryptFailed/data1 filters in the
        // read methods require.
        values.put("data1", 0);

        values.put("data3", message.fileTimeDuration);
        values.put("data5", message.requestSaveFlag);
        values.put("data7", message.giftType);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        rtn = database.insert("chatgroupmessage", null, values);
        message.id = rtn;
        DatabaseManager.closeDatabase(database, null);
        ChatGroupTableOperation.updateIntField(context, message.chatGroupId, 0,
                     "data7");
        return rtn;
    }

    /**
     * Deletes the rows of one chat group whose isReadedFlag is 5 after logging a stack trace;
     * returns false only for group id 0 or a null context.
     */
    public static boolean deleteCancelledMessages(int chatGroupId, Context context) {
        if (0 == chatGroupId || context == null) {
            return false;
        }
        FileLogger.logStackTrace();
        CMTracer.info("delete msg deleteMessageInCancelStatus", "chatGroupId = "+chatGroupId);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuilder condition = new StringBuilder();
        condition.append("chatGroupId").append("  = ? and ")
                .append("isReadedFlag").append("  = ? ");
        database.delete("chatgroupmessage",
                condition.toString(), new String[]{"" + chatGroupId, "5"});
        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * Inserts a message like insertMessage, with three differences: it returns 0 when message or
     * message.message is null, it also writes isDeleteFromRemote = -2 and data6 from
     * fileDescribeInfo, and for type 0 the encryption depends on forwardFlag and
     * aeskeyDecryptFlag. message.id receives the new row id or -1, and a -1 result is logged.
     */
    public static long saveMessage(ChatGroupMessage message, Context context,
                                               int pwdId, int forwardFlag) {
        String encyptedMessage;
        String encyptedSubMessage;

        if (null == message || null == message.message) {
            return 0L;
        }
        CMTracer.info("Trace Msg", "save to DB " + message.toString() + " . authorityId = " + pwdId);
        LocalCrypto localCrypto = new LocalCrypto();

        // 对消息进行加密
        if (message.messageType == 0) {
            // Type 0 with forwardFlag 0 or 9 is always encrypted. With any other forwardFlag, an
            // aeskeyDecryptFlag of -1 stores message and subPath exactly as passed, without
            // encryptTextWithIndex, and other flag values encrypt as usual. Non-zero types strip
            // the prefix and encrypt regardless of forwardFlag.
            if (0 == forwardFlag || 9 == forwardFlag) {
                encyptedMessage = localCrypto.encryptTextWithIndex(
                        message.message,
                        pwdId);
                encyptedSubMessage = localCrypto.encryptTextWithIndex(message.subPath, pwdId);
            } else {
                if (message.aeskeyDecryptFlag == -1) {
                    encyptedMessage = message.message;
                    encyptedSubMessage = message.subPath;
                } else {
                    encyptedMessage = localCrypto.encryptTextWithIndex(
                            message.message,
                            pwdId);
                    encyptedSubMessage = localCrypto.encryptTextWithIndex(message.subPath, pwdId);
                }
            }
        } else {
            encyptedMessage = localCrypto.encryptTextWithIndex(
                    PathUtil2.removePrefix(message.message),
                    pwdId);
            encyptedSubMessage =
                    localCrypto.encryptTextWithIndex(PathUtil2.removePrefix(message.subPath), pwdId);
        }

        ContentValues cv = new ContentValues();
        cv.put("chatGroupId", message.chatGroupId);
        cv.put("jucoreMsgId", message.jucoreMsgId);
        cv.put("message", encyptedMessage);
        cv.put("messgeType", message.messageType);
        cv.put("kexinId", message.kexinId);
        cv.put("isSelf", message.isSelf);
        cv.put("chatterName", message.chatterName);
        cv.put("time", message.time);
        cv.put("isReadedFlag", message.isReadedFlag);
        cv.put("lockLevel", message.lockLevel);
        cv.put("messageHigh", message.messageHigh);
        cv.put("subMessage", encyptedSubMessage);
        cv.put("faceIndex", message.faceIndex);
        cv.put("albumlevel", message.albumLevel);
        cv.put("lockTime", message.lockTime);

        cv.put("readedCount", message.readedCount);
        cv.put("deleteCount", message.deleteCount);

        cv.put("fileObjectId", message.fileObjectId);
        cv.put("aeskeyDecryptFailed", message.aeskeyDecryptFlag);
        cv.put("data1", 0);

        cv.put("data3", message.fileTimeDuration);
        cv.put("data5", message.requestSaveFlag);
        cv.put("isDeleteFromRemote", -2);
        cv.put("data6", message.fileDescribeInfo);

        cv.put("data7", message.giftType);
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        long nRtn = database.insert("chatgroupmessage", null, cv);
        message.id = nRtn;
        DatabaseManager.closeDatabase(database, null);
        ChatGroupTableOperation.updateIntField(context, message.chatGroupId, 0,
                "data7");

        if (-1L == nRtn) {
            CMTracer.info("Trace Msg", "save to DB failed jucoreMsgId = "+message.jucoreMsgId);
        }
        return nRtn;
    }

    /**
     * Deletes the rows of one kexinId whose idCol column holds any of the String ids in list.
     * kexinId and the column name are written into the SQL text, while each id is bound through
     * its own placeholder. The closing parenthesis is appended with the last id, so the list needs
     * at least one entry.
     */
    public static void deleteMessagesByIdList(ArrayList list, String idCol, long kexinId, Context context) {
        FileLogger.logStackTrace();
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer SQL = new StringBuffer();
        SQL.append("delete from chatgroupmessage where ");
        SQL.append("kexinId").append(" = " + kexinId);
        SQL.append(" and  " + idCol + " in ( ");
        ArrayList args = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            CMTracer.info("delete msg deleteMessageInIdArray", idCol+" = " + (String) list.get(i));
            SQL.append("?");
            args.add((String) list.get(i));
            if (i == list.size() - 1) {
                SQL.append(" )");
            } else {
                SQL.append(" ,");
            }
        }

        // execSQL binds args in the order the placeholders were appended, one per list element.
        database.execSQL(SQL.toString(), args.toArray());
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Takes the first element of msgList as a reference and returns the group's rows with
     * isReadedFlag -2, aeskeyDecryptFailed and data1 both 0, and an _id below that element's id.
     * An empty list comes back for a null context, a null or empty msgList, or a logged exception.
     */
    public static ArrayList loadMoreUnreadMessages(int groupId, ChatGroupMessageList msgList, Context context, int authorityId) {
        ArrayList list = new ArrayList();
        if(null == context || null == msgList || msgList.isEmpty()){
            return list;
        }

        ChatGroupMessage message = msgList.get(0);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String SQL = "select * from chatgroupmessage where chatGroupId = " + groupId +
                " and isReadedFlag = -2 and aeskeyDecryptFailed = 0 and data1 = 0 and  _id < " + message.id;

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatGroupMessage mess = new ChatGroupMessage(cursor, authorityId);
                list.add(mess);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "unreadMsgCountInLoadMore exception:"+e.getMessage());
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }

        return list;
    }

    /**
     * Deletes the rows of kexinId whose jucoreMsgId is one of the String ids in list, binding
     * kexinId and each id as parameters. A null or empty list returns before the database is
     * opened, and no GroupMessageUtil sync call is made.
     */
    public static void deleteMessagesByMsgIdList(ArrayList list, String kexinId, Context context) {
        if (null == list || list.size() == 0) {
            return;
        }

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer SQL = new StringBuffer();
        ArrayList args = new ArrayList();
        SQL.append("delete from chatgroupmessage where ");
        SQL.append("kexinId").append(" = ?");
        args.add(kexinId);
        SQL.append(" and jucoreMsgId in ( ");
        for (int i = 0; i < list.size(); i++) {
            SQL.append("?");
            args.add((String) list.get(i));
            if (i == list.size() - 1) {
                SQL.append(" )");
            } else {
                SQL.append(" ,");
            }
        }
        CMTracer.info("deleteMessageInMsgIdArray++++++++++++++++++++++", SQL.toString());
        database.execSQL(SQL.toString(), args.toArray());
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Adds every row of the group with isReadedFlag -2 and aeskeyDecryptFailed and data1 both 0 to
     * msgList, built with authorityId and in no set order. Exceptions are logged, and rows added
     * before the failure remain in msgList.
     */
    public static void loadUnreadMessages(int groupId, ChatGroupMessageList msgList, Context context, int authorityId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        String SQL = "select * from chatgroupmessage where chatGroupId = " + groupId +
                " and isReadedFlag = -2 and aeskeyDecryptFailed = 0 and data1 = 0";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatGroupMessage mess = new ChatGroupMessage(cursor, authorityId);
                msgList.add(mess);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "unreadMsgLoad exception:"+e.getMessage());
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
    }

    /**
     * Deletes every isSelf 0 row whose kexinId equals id, across all chat groups; false only for
     * id 0 or a null context.
     */
    public static boolean deleteMessagesByKexinIdNotSelf(long id, Context context) {
        if (0 == id || context == null) {
            return false;
        }
        FileLogger.logStackTrace();
        CMTracer.info("delete msg deleteMsgByKexinIdAndNoSelf", "kexinId = "+id);
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        StringBuilder condition = new StringBuilder();
        condition.append("kexinId").append("  = ? and ")
                .append("isSelf").append("  = ? ");
        database.delete("chatgroupmessage",
                condition.toString(), new String[]{"" + id, "0"});
        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * For isSelf 1 rows whose jucoreMsgId is in the JSON array, sets lockBeginTime and
     * isDeleteFromRemote, sets block_modify to 1 and adds one to deleteCount. An empty array
     * returns first. Entries go in through optLong, so a non-numeric entry becomes 0; for [3, 4]
     * the statement ends "jucoreMsgId in ( 3 ,4 )".
     */
    public static void updateLockForMsgIds(Context context,JSONArray array, String lockBeginTime, int isDeleteFromRemote) {
        if (array.length() == 0) {
            return;
        }
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer SQL = new StringBuffer("update ");
        SQL.append("chatgroupmessage");
        SQL.append(" set ");
        // isDeleteFromRemote is an int concatenated into the SET clause, leaving lockBeginTime as
        // the statement's only placeholder.
        SQL.append("lockBeginTime = ? , isDeleteFromRemote = " + isDeleteFromRemote + " , ");
        SQL.append("block_modify = 1 , ");
        SQL.append("deleteCount = deleteCount+1   where isSelf = 1  and ");
        SQL.append("jucoreMsgId in ( ");
        for (int i = 0; i < array.length(); i++) {
            SQL.append(array.optLong(i));
            if (i == array.length() - 1) {
                SQL.append(" )");
            } else {
                SQL.append(" ,");
            }
        }
        CMTracer.info("updateBatchLockBeginTimeAndIsDelete++++++++++++++++++++++", SQL.toString());
        // The single-element argument array matches that one placeholder for lockBeginTime.
        database.execSQL(SQL.toString(), new Object[]{lockBeginTime});
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns every message of messgeType 2 or 5 joined with its group, selecting the file-related
     * columns with data3 as filetimeduration and data5 as requestSaveFlag. Each object is created
     * with the no-argument constructor and filled by createChatGroupChatGroupMessage, using the
     * authorityId read from the joined group row. No aeskeyDecryptFailed or data1 filter is
     * applied.
     */
    public static ArrayList getJoinedMessagesForMedia() {
        ArrayList list = new ArrayList();
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        String SQL = "select cgm.message,cgm.chatGroupId,cgm.subMessage,cgm.faceIndex,cgm.fileProgress,cgm.data3 as filetimeduration,cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cgm.kexinId,cg.*" +
                " from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where " +
                "cgm.messgeType" +
                " in  ( ? ,?)  ";
        Cursor cursor = database.rawQuery(SQL,
                new String[]{
                        "2",
                        "5"});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            ChatGroupChatGroupMessage cgmMessage = new ChatGroupChatGroupMessage();
            cgmMessage.createChatGroupChatGroupMessage(cursor, authorityId);
            list.add(cgmMessage);
            cursor.moveToNext();
        }

        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Sets block_modify and modify_flag to 1 and block to 0 on every row, because the null where
     * clause matches the whole table. Afterwards every row that meets getNeedUploadMessages' other
     * conditions is selected again, and getBlockList returns nothing until block numbers are
     * assigned again.
     */
    public static void resetBlockAndModifyStatus() {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        CMTracer.error("ChatGroupMessageTableOperation", "updateBlockAndModify2InitStatus");
        ContentValues values = new ContentValues();
        values.put("block_modify", 1);
        values.put("modify_flag", 1);
        values.put("block", 0);
        database.update("chatgroupmessage", values, null, null);
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Groups all rows by block and builds one BlockSegment per block from the group's _id as upper
     * limit, its row count as nums and the block number; segments are sorted by that _id
     * ascending. _id is a bare column in a grouped query, so SQLite takes its value from one row
     * of the group. Exceptions are logged and the list built so far returned.
     */
    public static ArrayList getBlockSummaries() {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();

        ArrayList list = new ArrayList();
        String SQL = "select *,count(_id) as nums from (select * from chatgroupmessage order by _id desc ) group by block  order by _id asc  ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                do {
                    int upperLimit = cursor.getInt(cursor.getColumnIndex("_id"));
                    int totalNums = cursor.getInt(cursor.getColumnIndex("nums"));
                    int blockNumber = cursor.getInt(cursor.getColumnIndex("block"));
                    BlockSegment blockSegment = new BlockSegment(upperLimit, totalNums, blockNumber);
                    list.add(blockSegment);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "getlastBlockAndNums exception:" + e.getMessage());
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }

        return list;
    }

    /**
     * Assigns blockNumber to every row whose _id lies between lowerId and upperId, both ends
     * included; lowerId 101 and upperId 200 cover up to 100 rows. block_modify is not touched, and
     * the method returns true in every case.
     */
    public static boolean updateBlockRange(long lowerId,long upperId, int blockNumber) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("block", blockNumber);
        StringBuffer condition = new StringBuffer();
        condition.append("_id").append(" >= ?  and ")
                 .append("_id").append(" <= ? ");

        database.update("chatgroupmessage", values,
                    condition.toString(), new String[]{"" + lowerId, "" + upperId});

        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * Returns the largest _id among the first messagesCount rows, in ascending _id order, from
     * startId upward; with contiguous ids, startId 101 and messagesCount 100 give 200, and when
     * fewer rows remain it is the table's largest _id. Both values are bound as text. A logged
     * exception leaves 0.
     */
    public static long getBlockUpperLimit(long startId,int messagesCount) {
        long id = 0;
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();

        String SQL = "select max(_id) as maxId from (select * from chatgroupmessage where _id >= ? order by _id asc limit ? )";

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, new String[]{"" + startId, "" + messagesCount});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                id = cursor.getLong(cursor.getColumnIndex("maxId"));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CMTracer.error("ChatGroupMessageTableOperation", "getBlockSegmentUpperLimit exception:"+e.getMessage());
        }finally {
            DatabaseManager.closeDatabase(database, cursor);
        }
        return id;
    }

    /**
     * Rewrites the row whose _id is item.id with the content of message: text re-encrypted for
     * authorityId, most descriptive columns copied, data1 reset to 0, and fileProgress, data2,
     * data4, data6 and data8 set to null. GroupMessageUtil.notifyBlockStatus(message) runs first.
     * jucoreMsgId, time, isReadedFlag, readedCount and deleteCount are not written and keep their
     * stored values.
     */
    public static void updateMessageContent(ChatGroupMessage message, Context context, int authorityId, ChatGroupMessage item) {
        if (null == message || null == context) {
            return ;
        }

        GroupMessageUtil.notifyBlockStatus(message);

        LocalCrypto localCrypto = new LocalCrypto();
        String encyptedMessage = localCrypto.encryptTextWithIndex(
                message.message,
                authorityId);
        if (message.messageType != 0) {
            encyptedMessage = localCrypto.encryptTextWithIndex(
                    PathUtil2.removePrefix(message.message),
                    authorityId);
        }

        ContentValues values = new ContentValues();
        values.put("chatGroupId", message.chatGroupId);
        values.put("message", encyptedMessage);
        values.put("messgeType", message.messageType);
        values.put("kexinId", message.kexinId);
        values.put("isSelf", message.isSelf);
        values.put("chatterName", message.chatterName);
        values.put("lockLevel", message.lockLevel);
        values.put("messageHigh", message.messageHigh);
        String encyptedSubMessage = localCrypto.encryptTextWithIndex(
                message.subPath,
                authorityId);
        if (message.messageType != 0) {
            encyptedSubMessage = localCrypto.encryptTextWithIndex(
                    PathUtil2.removePrefix(message.subPath),
                    authorityId);
        }
        values.put("subMessage", encyptedSubMessage);
        values.put("faceIndex", message.faceIndex);
        values.put("albumlevel", message.albumLevel);
        values.put("lockTime", message.lockTime);
        values.put("fileObjectId", message.fileObjectId);
        values.put("aeskeyDecryptFailed", message.aeskeyDecryptFlag);
        values.put("data1", 0);
        values.put("data3", message.fileTimeDuration);
        values.put("data5", message.requestSaveFlag);
        values.put("data7", message.giftType);

        // A lockLevel other than 1 clears lockBeginTime; level 1 that differs from item.lockLevel
        // sets it to DateUtils2.nowUnixSeconds(); level 1 on both leaves the key out, so the
        // stored time stays. item has to be non-null, since its id selects the row.
        int level = message.lockLevel;
        if(1 != level){
            values.putNull("lockBeginTime");
        }else if(level !=item.lockLevel){
            values.put("lockBeginTime",DateUtils2.nowUnixSeconds());
        }
        values.putNull("fileProgress");
        values.putNull("data2");
        values.putNull("data4");
        values.putNull("data6");
        values.putNull("data8");

        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();

        database.update("chatgroupmessage", values,
            "_id" + " = ?", new String[]{"" + item.id});

        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the distinct non-zero block numbers used in one chat group, one Integer per block,
     * in the order the grouped query yields them.
     */
    public static ArrayList getBlockList(int chatGroupId) {
        ArrayList list = new ArrayList();
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
             .getWritableDatabase();

        String SQL = "select block from  chatgroupmessage  where   chatGroupId = " + chatGroupId +
                     " and block != 0 group by  block";


        Cursor cursor = database.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            do {
                int blockNumber = cursor.getInt(cursor.getColumnIndex("block"));
                list.add(blockNumber);
            } while (cursor.moveToNext());
        }
        DatabaseManager.closeDatabase(database, cursor);
        return list;
    }

    /**
     * Updates the row whose _id is message.id with the message's fields, using the same
     * forwardFlag and aeskeyDecryptFlag rules as saveMessage to decide whether message and subPath
     * are encrypted. GroupMessageUtil.notifyBlockStatus runs first. It writes jucoreMsgId,
     * readedCount, deleteCount, data6 and data7, and sets fileProgress, senderReceivedTime,
     * senderReceivedReceiverReadTime, data2 and data4 to null. A null message or message text
     * returns early.
     */
    public static void updateReceivedMessage(ChatGroupMessage message, Context context, int authorityId, int forwardFlag) {
        String encyptedMessage;
        String encyptedSubMessage;

        if (null == message || null == message.message) {
            return ;
        }

        GroupMessageUtil.notifyBlockStatus(message);

        CMTracer.info("Trace Msg", "save to DB updateChatGroupMessageForReceiver " +
                      message.toString() + " . authorityId = " + authorityId);
        LocalCrypto localCrypto = new LocalCrypto();

        if (message.messageType == 0) {
            if (0 == forwardFlag || 9 == forwardFlag) {
                encyptedMessage = localCrypto.encryptTextWithIndex(message.message, authorityId);
                encyptedSubMessage = localCrypto.encryptTextWithIndex(message.subPath, authorityId);

            } else {
                if (message.aeskeyDecryptFlag == -1) {
                    encyptedMessage = message.message;
                    encyptedSubMessage = message.subPath;
                } else {
                    encyptedMessage = localCrypto.encryptTextWithIndex(message.message, authorityId);
                    encyptedSubMessage = localCrypto.encryptTextWithIndex(message.subPath, authorityId);
                }
            }
        } else {
            encyptedMessage = localCrypto.encryptTextWithIndex(PathUtil2.removePrefix(message.message), authorityId);
            encyptedSubMessage = localCrypto.encryptTextWithIndex(PathUtil2.removePrefix(message.subPath), authorityId);
        }

        ContentValues values = new ContentValues();
        values.put("chatGroupId", message.chatGroupId);
        values.put("jucoreMsgId", message.jucoreMsgId);
        values.put("message", encyptedMessage);
        values.put("messgeType", message.messageType);
        values.put("kexinId", message.kexinId);
        values.put("isSelf", message.isSelf);
        values.put("chatterName", message.chatterName);
        values.put("lockLevel", message.lockLevel);
        values.put("messageHigh", message.messageHigh);
        values.put("subMessage", encyptedSubMessage);
        values.put("faceIndex", message.faceIndex);
        values.put("albumlevel", message.albumLevel);
        values.put("lockTime", message.lockTime);

        values.put("readedCount", message.readedCount);
        values.put("deleteCount", message.deleteCount);

        values.put("fileObjectId", message.fileObjectId);
        values.put("aeskeyDecryptFailed", message.aeskeyDecryptFlag);
        values.put("data1", 0);

        values.put("data3", message.fileTimeDuration);
        values.put("data5", message.requestSaveFlag);

        values.put("data6", message.fileDescribeInfo);
        values.put("data7", message.giftType);


        values.putNull("fileProgress");
        values.putNull("senderReceivedTime");
        values.putNull("senderReceivedReceiverReadTime");
        values.putNull("data2");
        values.putNull("data4");

        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();

        StringBuffer condition = new StringBuffer();
        condition.append("_id").append(" = ?");
        database.update("chatgroupmessage", values,
                    condition.toString(), new String[]{"" + message.id});

        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns the first row with that fileObjectId whatever its data5, isSelf or lockLevel, built
     * with the one-argument constructor, or null.
     */
    public static ChatGroupMessage getMessageByFileObjectIdOnly(long fileObjectId) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();

        ChatGroupMessage messageLocal = null;

        Cursor cursor = null;
        String selection = "fileObjectId" + "  = ?";
        String selectionArgs[] = { "" + fileObjectId };
        cursor = database.query("chatgroupmessage", null,
                    selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            messageLocal = new ChatGroupMessage(cursor);
        }

        DatabaseManager.closeDatabase(database, cursor);
        return messageLocal;
    }

    /**
     * Sets isDeleteFromRemote and block_modify = 1 on the isSelf 1 rows with that jucoreMsgId.
     */
    public static void updateDeleteFromRemote(Context context,long msgId, int deleteFromRemote) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isDeleteFromRemote", deleteFromRemote);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ")
                .append("isSelf").append(" = ?");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[]{"" + msgId, "1"});
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Finds the subMessage of the row a DownloadTask points at and decrypts it with
     * LocalCrypto.decryptTextWithIndex keyed by task.pwdId. When task.metaType is 0 the row must
     * have isSelf 0 and kexinId equal to task.groupId; otherwise it must have isSelf 1. An empty
     * string is returned when no row matches.
     */
    public static String getSubMessageForQuery(DownloadTask task) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ");
        // The condition text and the argument array are built from the same metaType test, so the
        // three-value array lines up with the extra kexinId placeholder.
        if (task.metaType == 0) {
            condition.append("kexinId").append(" = ? and ");
        }
        condition.append("isSelf").append(" = ?");
        Cursor cursor = null;
        String SQL = "";
        if (task.metaType == 0) {
            cursor = database.query("chatgroupmessage", null,
                    condition.toString(), new String[]{"" + task.messageId, "" + task.groupId, "0"},
                    null, null, null);
        } else {
            cursor = database.query("chatgroupmessage", null,
                    condition.toString(), new String[]{"" + task.messageId, "1"},
                    null, null, null);
        }

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            String encryptedSubMessage = cursor.getString(cursor.getColumnIndex("subMessage"));
            LocalCrypto localCrypto = new LocalCrypto();
            SQL = localCrypto.decryptTextWithIndex(encryptedSubMessage, task.pwdId);
        }
        DatabaseManager.closeDatabase(database, cursor);

        return SQL;
    }

    /**
     * Like updateDeleteFromRemote, but selects rows by jucoreMsgId and kexinId, so rows with any
     * isSelf value match.
     */
    public static void updateDeleteFromRemoteByKexin(Context context,long msgId, int deleteFromRemote, long kexinId) {
        DatabaseManager.openWithContext(context);
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isDeleteFromRemote", deleteFromRemote);
        values.put("block_modify", 1);
        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId").append(" = ? and ")
                .append("kexinId").append(" = ? ");
        database.update("chatgroupmessage", values,
                condition.toString(), new String[]{"" + msgId, "" + kexinId});
        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Returns every row whose data1 is -1, joined with all chatgroup columns and built with the
     * (cursor, true) constructor. These are rows that the data1 = 0 filters used by the read
     * methods above leave out.
     */
    public static List getAllMessagesWithGroup() {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();
        List list = new ArrayList();

        StringBuilder SQL = new StringBuilder();
        SQL.append("select cgm.*,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id  where ");
        SQL.append("cgm.data1").append(" = ? ");

        Cursor cursor = database.rawQuery(SQL.toString(),
                new String[]{
                        "-1"});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatGroupMessage cgMessage = new ChatGroupMessage(cursor, true);
            list.add(cgMessage);
            cursor.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cursor);

        return list;
    }

    /**
     * Sets block_modify and modify_flag to 0 on every row whose _id is at or below msgId, so those
     * rows leave getNeedUploadMessages' flag condition while rows with a higher _id keep their
     * flags; msgId is compared with the local _id.
     */
    public static void clearFlagsBelowId(long msgId) {
        DatabaseManager.openDefault();
        SQLiteDatabase database = DatabaseManager.dbHelper
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("block_modify", 0);
        values.put("modify_flag", 0);
        StringBuffer condition = new StringBuffer();
        condition.append("_id").append(" <= ? ");

        database.update("chatgroupmessage", values,
                    condition.toString(), new String[]{"" + msgId});

        DatabaseManager.closeDatabase(database, null);
    }

    /**
     * Like deleteMessageByFileObjectId, but only rows never marked for saving (data5, read as
     * requestSaveFlag, is 0) are removed. It returns the row count, or 0 when fileObjectId is 0.
     */
    public static int deleteUnsavedByFileObjectId(long fileObjectId) {
        if (0 == fileObjectId) {
            return 0;
        }
        // The sync call runs before the delete, even when no row with data5 0 exists, since the
        // deleted count is only known afterwards.
        GroupMessageUtil.syncMessageById(fileObjectId);
        DatabaseManager.openWithContext(null);
        SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
        int rows = database.delete("chatgroupmessage", "fileObjectId = ? and data5 = ?",
                new String[]{"" + fileObjectId, "0"});
        DatabaseManager.closeDatabase(database, null);
        return rows;
    }
}
