/*
 * Static helpers that read and write rows of SQLite database files named by the caller. Chat group
 * messages, groups and members go through DbManager.openFriendDb. The message, sms, filetransfer,
 * block_table, chatmember and msg_bcl tables go through DbManager.openDb. Each method opens its
 * own connection and closes it with DbManager.closeQuietly, so no connection or state is shared
 * between calls and no call order is required. Every reader checks that the file exists first and
 * otherwise returns an empty list, null or an empty string. Bulk inserts run in one transaction
 * that commits only when the whole loop finishes without an exception. restoreChatGroups renumbers
 * restored groups' messages, and resetBclDownloadedFlag, getFailedBclData and updateBclData
 * together track which msg_bcl tasks are downloaded.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.backup2.ChatGroupSettings;
import app.backup2.MessageData;
import app.backup2.SmsRecord;
import app.chat.store.ChatGroupRecord;
import app.chat.store.ChatRecord;
import app.chat.store.DownloadTask;
import app.chat.store.PriorityComparator;
import app.chat.store.StatusAscComparator;
import app.crypto2.LocalCrypto;
import app.group.ChatGroupMemberData;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Declared abstract and holding only static members, so callers use it through the class name and
 * never create an instance.
 */
public abstract class ExternalMsgDbOperation {
    private final static String TAG = "ExternalMsgDbOperation";

    /**
     * Prepends prefix to the data6 column of the matching chat group messages. In SQLite, NULL
     * concatenated with anything is NULL, so a message whose data6 is NULL keeps NULL.
     */
    public static void prependChatGroupMessageData(Context ct, long jucoreMsgId, String prefix, String column, int exportEncryKey,
            long kexinId, int isSelfFlag, String dbName) {
        // A missing file or a null connection from openFriendDb makes the call do nothing; the
        // caller gets no return value either way.
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
            if (null != db) {
                // The ? before || is bound to prefix as the first argument, ahead of every
                // where-clause argument.
                String sql1 = "update " + "chatgroupmessage" + " set " + "data6"
                        + " = ?||data6" + " where ";

                // The clause always matches jucoreMsgId and isSelf. Only when isSelfFlag is 0 does
                // it also require kexinId, which is why two different argument arrays follow.
                StringBuffer where = new StringBuffer();
                where.append("jucoreMsgId").append(" = ? and ");
                if (0 == isSelfFlag) {
                    where.append("kexinId").append(" = ? and ");
                }
                where.append("isSelf").append(" = ?");
                // Arguments must follow placeholder order: prefix for the ? before ||, then
                // jucoreMsgId, then kexinId for the non-self case, then the isSelf text. Example:
                // isSelfFlag 0, jucoreMsgId 42, kexinId 9 binds prefix, "42", "9", "0", so a data6
                // of "abc" becomes prefix followed by "abc".
                if (0 == isSelfFlag) {
                    db.execSQL(sql1 + where.toString(), new Object[] {
                            prefix, jucoreMsgId + "", kexinId + "", "0"
                    });
                } else {
                    // Any non-zero isSelfFlag, not only 1, lands here and matches rows whose
                    // isSelf is 1 without looking at kexinId.
                    db.execSQL(sql1 + where.toString(), new Object[] {
                            prefix, jucoreMsgId + "", "1"
                    });
                }
                DbManager.closeQuietly(db, null);
            }
        }
    }

    /**
     * Writes msg, encrypted with the key index exportEncryKey, into the caller-named column of
     * the matching chat group messages. The row is matched the same way as in
     * prependChatGroupMessageData.
     */
    public static void updateChatGroupMessageField(Context context, long jucoreMsgId, String msg, String column, int exportEncryKey,
            long kexinId, int isSelfFlag, String dbName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
            if (null != db) {
                // The stored value is the ciphertext returned by LocalCrypto.encryptTextWithIndex
                // for the key index exportEncryKey, not msg itself.
                LocalCrypto crypto = new LocalCrypto();
                String encryptedText = crypto.encryptTextWithIndex(msg, exportEncryKey);
                ContentValues cv = new ContentValues();
                // column is taken from the caller and used as the column name exactly as given, so
                // it must name a column of chatgroupmessage.
                cv.put(column, encryptedText);
                StringBuffer where = new StringBuffer();
                where.append("jucoreMsgId").append(" = ? and ");
                if (0 == isSelfFlag) {
                    where.append("kexinId").append(" = ? and ");
                }
                where.append("isSelf").append(" = ?");
                // Same placeholder order as in prependChatGroupMessageData without the prefix:
                // jucoreMsgId, then kexinId only for non-self rows, then "0" or "1" for isSelf.
                if (0 == isSelfFlag) {
                    // The count of updated rows is discarded, so a call that matches no row looks
                    // the same to the caller as one that matches.
                    db.update("chatgroupmessage", cv, where.toString(), new String[] {
                            jucoreMsgId + "", kexinId + "", "0"
                    });
                } else {
                    db.update("chatgroupmessage", cv, where.toString(), new String[] {
                            jucoreMsgId + "", "1"
                    });
                }
                DbManager.closeQuietly(db, null);
            }
        }
    }

    /**
     * Inserts each element, cast to ChatGroupMessage, as one chatgroupmessage row in a single
     * transaction. An element of another type throws ClassCastException, which is caught and
     * logged, and the transaction rolls back so none of the rows are kept. A null list throws
     * inside the try as well and ends the same way.
     */
    public static void insertChatGroupMessages(String dbName, ArrayList chatGroupMessages) {
        SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
        if (null != db) {
            try {
                db.beginTransaction();

                for (Object obj : chatGroupMessages) {
                    ChatGroupMessage data = (ChatGroupMessage) obj;
                    ContentValues cv = new ContentValues();
                    cv.put("chatGroupId", data.chatGroupId);
                    cv.put("jucoreMsgId", data.jucoreMsgId);
                    cv.put("message", data.message);
                    cv.put("messgeType", data.messageType);
                    cv.put("kexinId", data.kexinId);
                    cv.put("isSelf", data.isSelf);
                    cv.put("chatterName", data.chatterName);
                    cv.put("time", data.time);
                    cv.put("isReadedFlag", data.isReadedFlag);
                    cv.put("lockLevel", data.lockLevel);
                    cv.put("messageHigh", data.messageHigh);
                    cv.put("subMessage", data.subPath);
                    cv.put("faceIndex", data.faceIndex);
                    cv.put("albumlevel", data.albumLevel);
                    cv.put("lockTime", data.lockTime);
                    cv.put("readedCount", data.readedCount);
                    cv.put("deleteCount", data.deleteCount);
                    cv.put("fileObjectId", data.fileObjectId);

                    // These columns get fixed starting values instead of values from the message:
                    // aeskeyDecryptFailed and data1 start at 0, as do block_modify and modify_flag
                    // further down.
                    cv.put("aeskeyDecryptFailed", 0);
                    cv.put("data1", 0);
                    cv.put("data3", data.fileTimeDuration);
                    cv.put("data5", data.requestSaveFlag);
                    cv.put("isDeleteFromRemote", data.isDeleteFromRemote);
                    cv.put("data6", data.fileDescribeInfo);
                    cv.put("data7", data.giftType);
                    // Whatever StringHelper.isEmpty accepts is stored as SQL NULL; any other
                    // lockBeginTime text is stored unchanged.
                    if (StringHelper.isEmpty(data.lockBeginTime))
                        cv.putNull("lockBeginTime");
                    else
                        cv.put("lockBeginTime", data.lockBeginTime);

                    cv.put("fileProgress", data.fileProgress);
                    cv.put("deliverConfirm", data.deliverConfirm);
                    cv.put("receiverReceivedFlag", data.receiverReceivedFlag);
                    cv.put("senderReceivedReceiverReadTime", data.senderReceivedReceiverReadTime);
                    cv.put("data4", data.talkCanPlay);
                    cv.put("data8", data.offlineMsg);
                    cv.put("block", data.block);
                    cv.put("block_modify", 0);
                    cv.put("modify_flag", 0);
                    // insert returns -1 instead of throwing when a row is rejected, for example by
                    // a constraint. Such a row is skipped and the remaining rows still commit.
                    db.insert("chatgroupmessage", null, cv);
                }
                // Reached only when every element was processed; without this call endTransaction
                // below would roll back every insert.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // The exception is logged and not rethrown, so the caller cannot tell that no row
                // was written.
                CMTracer.error(TAG, e.getLocalizedMessage());
            } finally {
                // The transaction is ended before the connection is closed, so it is either
                // committed or rolled back while the connection is still open.
                db.endTransaction();
                DbManager.closeQuietly(db, null);
            }
        }
    }

    /**
     * Removes every chatgroup row, because the null where clause matches all rows. It does nothing
     * when the file is missing or cannot be opened.
     */
    public static void deleteChatGroups(String dbName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
            if (null != db) {
                db.delete("chatgroup", null, null);
                DbManager.closeQuietly(db, null);
            }
        }
    }

    /**
     * Empties chatgroupmessage the same way deleteChatGroups empties chatgroup, outside any
     * transaction.
     */
    public static void deleteChatGroupMessages(String dbName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
            if (null != db) {
                db.delete("chatgroupmessage", null, null);

                DbManager.closeQuietly(db, null);
            }
        }
    }

    /**
     * Empties chatgroupmember. It is the counterpart of insertChatGroupMembers, which adds rows to
     * the same table.
     */
    public static void deleteChatGroupMembers(String dbName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
            if (null != db) {
                db.delete("chatgroupmember", null, null);
                DbManager.closeQuietly(db, null);
            }
        }
    }

    /**
     * Unlike insertChatGroupMessages, this returns without opening anything when the file does not
     * exist.
     */
    public static void insertChatGroupMembers(String dbName, ArrayList members) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
            if (null != db) {
                try {
                    db.beginTransaction();
                    // Each element must be a ChatGroupMemberData. Only chatGroupId, userId and
                    // kexinId are written, and other columns take their table defaults.
                    for (Object obj : members) {
                        ChatGroupMemberData data = (ChatGroupMemberData) obj;
                        ContentValues cv = new ContentValues();
                        cv.put("chatGroupId", data.chatGroupId);
                        cv.put("userId", data.userId);
                        cv.put("kexinId", data.kexinId);
                        db.insert("chatgroupmember", null, cv);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // Concatenating with an empty string keeps the log text non-null: a null
                    // exception message is logged as "null".
                    CMTracer.error(TAG, "" + e.getLocalizedMessage());
                } finally {
                    db.endTransaction();
                    DbManager.closeQuietly(db, null);
                }
            }
        }
    }

    /**
     * Clears filetransfer, message and sms with three separate deletes outside any transaction. If
     * a later delete throws, the tables already cleared stay cleared, and the exception is only
     * logged.
     */
    public static void deleteIosBlockData(String dbName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                try {
                    db.delete("filetransfer", null, null);
                    db.delete("message", null, null);
                    db.delete("sms", null, null);
                } catch (Exception e) {
                    CMTracer.error(TAG, "deleteIosBlockData  exception = " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, null);
                }
            }
        }
    }

    /**
     * Clears block_table, the table that insertBlockData, insertSimpleBlockData and
     * insertMessageBlockData fill and that getBlockData reads.
     */
    public static void deleteBlockData(String dbName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                try {
                    db.delete("block_table", null, null);
                } catch (Exception e) {
                    CMTracer.error(TAG, "deleteBlockData  exception = " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, null);
                }
            }
        }
    }

    /**
     * Builds a fresh SmsRecord and fills it through SmsRecord.readFrom. The field mapping from
     * MessageData lives there, not here.
     */
    public static SmsRecord toSmsData(MessageData data) {
        SmsRecord record = new SmsRecord();
        record.readFrom(data);
        return record;
    }

    /**
     * An empty list returns true without opening the database. A null list passes this check;
     * iterating it then throws inside the try, so the method rolls back and returns false.
     */
    public static boolean insertSmsMessages(ArrayList smsList, String dbName) {
        if ((null != smsList) && (0 == smsList.size())) {
            return true;
        }

        // false here means the database could not be opened, and nothing has been written.
        SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
        if (null == db) {
            return false;
        }

        try {
            db.beginTransaction();

            for (Object anSmsList : smsList) {
                MessageData sms = (MessageData) anSmsList;

                SmsRecord data = ExternalMsgDbOperation.toSmsData(sms);

                // locked is stored as the text "YES" when true and as an empty string when false,
                // not as 0 or 1.
                String lockedStr = "";
                if (data.locked)
                    lockedStr = "YES";

                ContentValues values = new ContentValues();
                values.put("SMS_field0", data.rowId);
                values.put("SMS_field1", data.messageId);
                values.put("SMS_field2", data.sendTime);
                // SMS_field3 is always written as an empty string, whatever the record holds.
                values.put("SMS_field3", "");
                values.put("SMS_field4", data.body);
                values.put("SMS_field5", data.score);
                values.put("SMS_field6", data.priority);
                values.put("SMS_field7", data.sendState);
                values.put("SMS_field8", data.status);
                values.put("SMS_field9", data.flags);

                values.put("SMS_field22", data.messageType);
                values.put("SMS_field10", data.address);
                values.put("SMS_field11", data.attachment);
                values.put("SMS_field12", data.thumbnail);
                values.put("SMS_field13", data.mimeType);
                values.put("SMS_field14", data.fileName);
                values.put("SMS_field15", data.filePath);
                values.put("SMS_field16", data.sourceUrl);
                values.put("SMS_field17", data.thumbPath);
                values.put("SMS_field23", data.duration);
                values.put("SMS_field18", lockedStr);
                values.put("SMS_field24", data.groupKind);
                values.put("SMS_field25", data.subType);
                values.put("SMS_field26", data.retryCount);

                // SMS_field20 is written only when the source MessageData, not the converted
                // record, has messageType 1001. For other rows the column keeps the table default.
                if (1001 == sms.messageType) {
                    values.put("SMS_field20", data.recipient);
                }

                db.insert("sms", null, values);
            }

            // Commits only when every element was converted and inserted without an exception.
            // Rows that insert rejects with -1 do not stop the commit.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMTracer.error(TAG, e.getLocalizedMessage());
            // This return still runs the finally block, so the transaction is rolled back and the
            // connection closed before false reaches the caller.
            return false;
        } finally {
            db.endTransaction();
            DbManager.closeQuietly(db, null);
        }
        return true;
    }

    /**
     * Writes each MessageData as one row of the message table in one transaction. The empty-list,
     * null-list and failure rules are the same as in insertSmsMessages: true for empty, false
     * after rollback on any exception.
     */
    public static boolean insertMessages(ArrayList msgList, String dbName) {
        // insert messages
        if ((null != msgList) && (0 == msgList.size())) {
            return true;
        }

        SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
        if (null == db) {
            return false;
        }

        try {
            db.beginTransaction();

            for (Object aMsgList : msgList) {
                MessageData msg = (MessageData) aMsgList;
                String key = msg.messageKey;

                // The two booleans become "YES" or an empty string. For example, isFlagged true
                // and isStarred false store "YES" in MSG_field32 and "" in MSG_field33.
                String isFlaggedStr = (msg.isFlagged) ? "YES" : "";
                String isStarredStr = (msg.isStarred) ? "YES" : "";

                // lockTime is stored as its decimal text, so 300 becomes "300" in MSG_field35.
                String lockTimeStr = msg.lockTime + "";

                ContentValues cv = new ContentValues();
                cv.put("MSG_field1", msg.chatGroupId);
                cv.put("MSG_field7", msg.lastUpdate);
                cv.put("MSG_field9", msg.mediaType);
                cv.put("MSG_field5", key);
                cv.put("MSG_field4", msg.userId);
                cv.put("MSG_field6", msg.kexinId);
                cv.put("MSG_field3", msg.createTime);
                cv.put("MSG_field2", msg.jucoreMsgId);
                cv.put("MSG_field10", msg.messageType);
                cv.put("MSG_field11", msg.message);
                cv.put("MSG_field12", msg.isSelf);
                cv.put("MSG_field15", msg.time);
                cv.put("MSG_field13", msg.readedCount);
                cv.put("MSG_field14", msg.msgStatus);
                cv.put("MSG_field17", msg.lockLevel);
                cv.put("MSG_field18", msg.status);
                cv.put("MSG_field8", msg.sourceType);
                cv.put("MSG_field19", msg.isRead);
                cv.put("MSG_field20", msg.pwdId);
                cv.put("MSG_field21", msg.deleteCount);
                cv.put("MSG_field22", msg.subType);
                cv.put("MSG_field27", msg.lockBeginOrDeleteTime);
                cv.put("MSG_field25", msg.ownerType);
                cv.put("MSG_field30", msg.subMessage);
                cv.put("MSG_field26", msg.giftType);
                cv.put("MSG_field32", isFlaggedStr);
                cv.put("MSG_field33", isStarredStr);
                cv.put("MSG_field35", lockTimeStr);
                cv.put("MSG_field23", msg.isHidden);
                cv.put("MSG_field24", msg.msgSubStatus);
                cv.put("MSG_field28", msg.senderReceivedReceiverReadTime);
                cv.put("MSG_field29", msg.extraData);
                cv.put("MSG_field31", msg.isDeleted);
                cv.put("MSG_field38", msg.priority);
                cv.put("MSG_field39", msg.cloudBlock);
                cv.put("MSG_field40", msg.sendResult);
                // A rejected row returns -1 and is skipped without an exception, so the loop goes
                // on.
                db.insert("message", null, cv);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMTracer.error(TAG, e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DbManager.closeQuietly(db, null);
        }
        return true;
    }

    /**
     * Stores each element, cast to ChatGroupSettings, as one filetransfer row. getFileTransferData
     * later finds rows by Transfer_field6 (msgId) and Transfer_field4 (peerId).
     */
    public static boolean insertFileTransfers(ArrayList fileTransferList, String dbName) {
        if ((null != fileTransferList) && fileTransferList.size() == 0) {
            return true;
        }

        SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
        if (null == db) {
            return false;
        }

        try {
            db.beginTransaction();

            for (Object aFileTransferList : fileTransferList) {
                ChatGroupSettings data = (ChatGroupSettings) aFileTransferList;

                ContentValues values = new ContentValues();
                values.put("Transfer_field1", data.transferId);
                values.put("Transfer_field2", data.sessionId);
                values.put("Transfer_field4", data.peerId);
                values.put("Transfer_field5", data.fileObjectId);
                // Transfer_field11 holds sentBytes and Transfer_field13 holds totalBytes.
                // getUnfinishedFileMsgIds compares these two columns to find transfers that have
                // not reached their total.
                values.put("Transfer_field11", data.sentBytes);
                values.put("Transfer_field13", data.totalBytes);
                values.put("Transfer_field14", data.direction);
                values.put("Transfer_field3", data.transferType);
                values.put("Transfer_field7", data.transferState);
                values.put("Transfer_field8", data.retryCount);
                values.put("Transfer_field9", data.subMessage);
                values.put("Transfer_field10", data.remotePath);
                values.put("Transfer_field12", data.startTime);
                values.put("Transfer_field6", data.msgId);
                values.put("Transfer_field15", data.fileTimeDuration);
                values.put("Transfer_field16", data.isCompleted);
                values.put("Transfer_field17", data.progress);
                values.put("Transfer_field18", data.progressRatio);
                values.put("Transfer_field21", data.extraFlag);
                values.put("Transfer_field26", data.fileDescribeInfo);
                values.put("Transfer_field27", data.remark);
                db.insert("filetransfer", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMTracer.error(TAG, e.getLocalizedMessage());
            // Any exception during the loop lands here; endTransaction in the finally then
            // discards every row of this call.
            return false;
        } finally {
            db.endTransaction();
            DbManager.closeQuietly(db, null);
        }
        return true;
    }

    /**
     * Copies ChatGroupRecord objects into block_table column for column. getBlockData reads the
     * same table back into ChatGroupRecord objects.
     */
    public static boolean insertBlockData(ArrayList dataList, String dbName) {
        if ((null != dataList) && (0 == dataList.size())) {
            return true;
        }

        SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
        if (null == db) {
            return false;
        }

        try {
            db.beginTransaction();

            for (Object aDataList : dataList) {
                ChatGroupRecord data = (ChatGroupRecord) aDataList;

                ContentValues values = new ContentValues();
                // The stored id comes from the record instead of being assigned by the insert.
                values.put("id", data.id);
                values.put("chatGroupId", data.chatGroupId);
                values.put("jucoreMsgId", data.jucoreMsgId);
                values.put("message", data.message);
                values.put("messageType", data.messageType);
                values.put("userId", data.userId);
                values.put("kexinId", data.kexinId);
                values.put("isSelf", data.isSelf);
                values.put("time", data.time);
                values.put("msgStatus", data.msgStatus);
                values.put("lockLevel", data.lockLevel);
                values.put("subMessage", data.subMessage);
                values.put("lockTime", data.lockTime);
                values.put("lockBeginOrDeleteTime", data.lockBeginOrDeleteTime);
                values.put("msgSubStatus", data.msgSubStatus);
                values.put("readedCount", data.readedCount);
                values.put("deleteCount", data.deleteCount);
                values.put("fileObjectId", data.fileObjectId);
                values.put("deliverConfirm", data.deliverConfirm);
                values.put("senderReceivedReceiverReadTime", data.senderReceivedReceiverReadTime);
                values.put("vcardIsHiddenContact", data.vcardIsHiddenContact);
                values.put("fileTimeDuration", data.fileTimeDuration);
                values.put("requestSaveFlag", data.requestSaveFlag);
                values.put("fileDescribeInfo", data.fileDescribeInfo);
                values.put("giftType", data.giftType);
                values.put("cloudBlock", data.cloudBlock);
                // insert reports a rejected row by returning -1, which is ignored, so the other
                // rows still commit.
                db.insert("block_table", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMTracer.error(TAG, e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DbManager.closeQuietly(db, null);
        }
        return true;
    }

    /**
     * Writes MessageData elements into block_table, with the file-related columns set to fixed
     * values instead of being taken from the message.
     */
    public static boolean insertSimpleBlockData(ArrayList dataList, String dbName) {
        if ((null != dataList) && (0 == dataList.size())) {
            return true;
        }

        SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
        if (null == db) {
            return false;
        }

        try {
            db.beginTransaction();

            for (Object aDataList : dataList) {
                MessageData data = (MessageData) aDataList;

                ContentValues values = new ContentValues();

                values.put("chatGroupId", data.chatGroupId);
                values.put("jucoreMsgId", data.jucoreMsgId);
                values.put("message", data.message);
                values.put("messageType", data.messageType);
                values.put("userId", data.userId);
                values.put("kexinId", data.kexinId);
                values.put("isSelf", data.isSelf);
                // time is stored as the text of the number, so 12345 becomes "12345".
                values.put("time", String.valueOf(data.time));
                values.put("msgStatus", data.msgStatus);
                values.put("lockLevel", data.lockLevel);
                values.put("subMessage", data.subMessage);
                values.put("lockTime", data.lockTime);
                values.put("lockBeginOrDeleteTime", data.lockBeginOrDeleteTime);
                values.put("msgSubStatus", data.msgSubStatus);
                values.put("readedCount", data.readedCount);
                values.put("deleteCount", data.deleteCount);

                // fileObjectId, vcardIsHiddenContact and fileTimeDuration are always written as 0,
                // and fileDescribeInfo as a fixed literal, whatever the message holds.
                values.put("fileObjectId", 0);

                // deliverConfirm reuses msgStatus, so both columns end up with the same value.
                values.put("deliverConfirm", data.msgStatus);

                values.put("senderReceivedReceiverReadTime", data.senderReceivedReceiverReadTime);

                values.put("vcardIsHiddenContact", 0);

                values.put("fileTimeDuration", 0);
                values.put("fileDescribeInfo", "sdfsdsf");
                values.put("giftType", data.giftType);
                values.put("cloudBlock", data.cloudBlock);
                // pwdId is written here and in insertMessageBlockData, but not by insertBlockData.
                values.put("pwdId", data.pwdId);

                db.insert("block_table", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMTracer.error(TAG, e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DbManager.closeQuietly(db, null);
        }
        return true;
    }

    /**
     * Same row layout as insertSimpleBlockData, except that the file columns come from
     * data.fileInfo when it is present. Empty-list, null-list and failure handling match the other
     * bulk inserts.
     */
    public static boolean insertMessageBlockData(ArrayList dataList, String dbName) {
        if ((null != dataList) && (0 == dataList.size())) {
            return true;
        }

        SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
        if (null == db) {
            return false;
        }

        try {
            db.beginTransaction();

            for (Object aDataList : dataList) {
                MessageData data = (MessageData) aDataList;

                ContentValues values = new ContentValues();

                values.put("chatGroupId", data.chatGroupId);
                values.put("jucoreMsgId", data.jucoreMsgId);
                values.put("message", data.message);
                values.put("messageType", data.messageType);
                values.put("userId", data.userId);
                values.put("kexinId", data.kexinId);
                values.put("isSelf", data.isSelf);
                values.put("time", String.valueOf(data.time));
                values.put("msgStatus", data.msgStatus);
                values.put("lockLevel", data.lockLevel);
                // With fileInfo present, its subMessage, fileObjectId, fileTimeDuration and
                // fileDescribeInfo are copied. Without it, the two text columns get empty strings
                // and the two numeric columns get 0.
                if (null != data.fileInfo) {
                    values.put("subMessage", data.fileInfo.subMessage);
                    values.put("fileObjectId", data.fileInfo.fileObjectId);
                    values.put("fileTimeDuration", data.fileInfo.fileTimeDuration);
                    values.put("fileDescribeInfo", data.fileInfo.fileDescribeInfo);
                } else {
                    values.put("subMessage", "");
                    values.put("fileObjectId", 0);
                    values.put("fileTimeDuration", 0);
                    values.put("fileDescribeInfo", "");
                }
                values.put("lockTime", data.lockTime);
                values.put("lockBeginOrDeleteTime", data.lockBeginOrDeleteTime);
                values.put("readedCount", data.readedCount);
                values.put("deleteCount", data.deleteCount);
                // As in insertSimpleBlockData, deliverConfirm is filled from msgStatus.
                values.put("deliverConfirm", data.msgStatus);
                values.put("msgSubStatus", data.msgSubStatus);
                values.put("senderReceivedReceiverReadTime", data.senderReceivedReceiverReadTime);
                values.put("vcardIsHiddenContact", 0);
                values.put("giftType", data.giftType);
                values.put("cloudBlock", data.cloudBlock);
                values.put("pwdId", data.pwdId);
                db.insert("block_table", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMTracer.error(TAG, "" + e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DbManager.closeQuietly(db, null);
        }
        return true;
    }

    /**
     * Queries sqlite_master, whose tbl_name column names the table each schema entry belongs to.
     * DISTINCT folds a table and its indexes into one row. A count above zero gives true. A
     * missing file, an unopenable database or a query exception gives false.
     */
    public static boolean hasTable(String dbName, String tableName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null == db) {
                return false;
            }
            String where = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(where, new String[] {
                    tableName
                });
                if ((null != cursor) && cursor.getCount() > 0) {
                    // Returning from inside try still runs the finally block, so the cursor and
                    // database are closed before true is returned.
                    return true;
                }
            } catch (Exception e) {
                return false;
            } finally {
                DbManager.closeQuietly(db, cursor);
            }
        }
        return false;
    }

    /**
     * Reads chatmember grouped by CHAT_field1, so it yields one ChatRecord per distinct
     * CHAT_field1 value. For the other columns, SQLite takes the values from one row of each
     * group.
     */
    public static ArrayList getSessionsFromMainDb(String dbName) {
        ArrayList lists = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                try {
                    cursor = db.query("chatmember", null, null, null, "CHAT_field1", null,
                            null);
                    // The loop starts at the first row and stops after the last. An exception
                    // while reading leaves the rows already added in the returned list, because
                    // the catch only logs.
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        ChatRecord data = new ChatRecord(cursor);
                        lists.add(data);
                    }
                } catch (Exception e) {
                    CMTracer.error(TAG, "getSessionFromExternalMainDb " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }
        return lists;
    }

    /**
     * Same reader as getSessionsFromMainDb but without grouping, and limited to rows whose
     * CHAT_field5 equals 4. The 4 is part of the where text, not a bound argument.
     */
    public static ArrayList getMixGroupSessions(String dbName) {
        ArrayList lists = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                StringBuffer where = new StringBuffer();
                where.append("CHAT_field5").append(" = 4");
                try {
                    cursor = db.query("chatmember", null, where.toString(), null, null, null, null);
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        ChatRecord data = new ChatRecord(cursor);
                        lists.add(data);
                    }
                } catch (Exception e) {
                    CMTracer.error(TAG, "getSessionMixGroupDataFromExternalMainDb " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }
        return lists;
    }

    /**
     * Returns every block_table row as a ChatGroupRecord in the order the query yields them. A
     * missing file gives an empty list.
     */
    public static ArrayList getBlockData(String dbName) {
        ArrayList lists = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                try {
                    cursor = db.query("block_table", null, null, null, null, null, null);
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        ChatGroupRecord data = new ChatGroupRecord(cursor);
                        lists.add(data);
                    }
                } catch (Exception e) {
                    CMTracer.error(TAG, "getBlockData exception = " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }
        return lists;
    }

    /**
     * Looks up msg_bcl rows whose BCL_T_METADATA equals uri and whose BCL_T_MODULE equals
     * transferType. It returns the DownloadTask of the last row the cursor visits, or null when
     * nothing matches, the file is missing or the query fails.
     */
    public static DownloadTask getBclData(String uri, int transferType, String dbName) {
        DownloadTask convertDownloadDataModal = null;
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                try {
                    // uri is bound as an argument, while transferType, an int, is appended to the
                    // SQL text directly; transferType 1 yields "BCL_T_MODULE = 1".
                    String where = "select * from " + "msg_bcl" + " where "
                            + "BCL_T_METADATA" + " = ? and " + "BCL_T_MODULE"
                            + " = " + transferType;
                    cursor = db.rawQuery(where, new String[] {
                        uri
                    });
                    cursor.moveToFirst();
                    // Each row replaces the previous result, so with several matches only the last
                    // one is returned.
                    while (!(cursor.isAfterLast())) {
                        DownloadTask data = new DownloadTask(cursor);
                        convertDownloadDataModal = data;
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    CMTracer.error(TAG, "getBCL external exception:" + e.getMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }

        return convertDownloadDataModal;
    }

    /**
     * Reads the msg_bcl rows whose BCL_T_MODULE is "1" and orders them with PriorityComparator
     * before returning.
     */
    public static ArrayList getBclBlockData(String dbName) {
        ArrayList downloadLists = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                StringBuffer where = new StringBuffer();
                where.append("BCL_T_MODULE").append(" = ? ");
                try {
                    cursor = db.query("msg_bcl", null, where.toString(), new String[] {
                        "1"
                    }, null, null, null);
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        DownloadTask data = new DownloadTask(cursor);
                        downloadLists.add(data);
                    }
                    // Sorting happens only after all rows are read. If reading throws, the catch
                    // skips the sort and the unsorted partial list is returned.
                    Collections.sort(downloadLists, new PriorityComparator());
                } catch (Exception e) {
                    CMTracer.error(TAG, "getBclBlockDataFromExternalDb " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }
        return downloadLists;
    }

    /**
     * Reads every msg_bcl row, whatever its module, and orders them with StatusAscComparator.
     */
    public static ArrayList getAllBclData(String dbName) {
        ArrayList downloadLists = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                try {
                    cursor = db.query("msg_bcl", null, null, null, null, null, null);
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        DownloadTask data = new DownloadTask(cursor);
                        downloadLists.add(data);

                    }
                    Collections.sort(downloadLists, new StatusAscComparator());
                } catch (Exception e) {
                    CMTracer.error(TAG, "getBclDataFromExternalDb " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }
        return downloadLists;
    }

    /**
     * Sets BCL_I_DOWNLOADED to 0 on every msg_bcl row. After that, getFailedBclData returns all of
     * them until updateBclData writes a different downloaded value for a row.
     */
    public static void resetBclDownloadedFlag(String dbName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                ContentValues values = new ContentValues();
                try {
                    values.put("BCL_I_DOWNLOADED", 0);
                    db.beginTransaction();
                    db.update("msg_bcl", values, null, null);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // Failures are only printed, so the caller cannot tell whether the reset took
                    // place.
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    DbManager.closeQuietly(db, null);
                }
            }
        }
    }

    /**
     * update all fields of the bcl row with the given id
     *
     * @param id Used for update bcl data
     * @param bclDownloadInfo source of the new field values
     * @param dbName database name
     */
    public static void updateBclData(long id, DownloadTask bclDownloadInfo, String dbName) {
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                ContentValues values = new ContentValues();
                try {
                    // Every listed column is overwritten from bclDownloadInfo, so a field the
                    // caller did not fill replaces the stored value with the object's current
                    // value.
                    values.put("BCL_T_LOCAL_PATH", bclDownloadInfo.localPath);
                    values.put("BCL_T_CLOUD_PATH", bclDownloadInfo.cloudPath);
                    values.put("BCL_L_SIZE", bclDownloadInfo.fileSize);
                    values.put("BCL_I_STATUS", bclDownloadInfo.status);
                    values.put("BCL_I_OFFSET", bclDownloadInfo.offset);
                    values.put("BCL_T_VERSION", bclDownloadInfo.version);
                    // BCL_T_MODULE takes taskState and BCL_I_DELETED takes unusedIndex. The module
                    // value decides whether getBclBlockData (module "1") and getBclData (module
                    // equal to transferType) see this row afterwards.
                    values.put("BCL_T_MODULE", bclDownloadInfo.taskState);
                    values.put("BCL_I_DELETED", bclDownloadInfo.unusedIndex);
                    values.put("BCL_I_DOWNLOADED", bclDownloadInfo.downloaded);
                    values.put("BCL_T_METADATA", bclDownloadInfo.metadata);
                    values.put("BCL_F_TIMESTAMP", bclDownloadInfo.timestamp);
                    values.put("BCL_T_UPLOADID", bclDownloadInfo.uploadId);
                    db.beginTransaction();
                    // The id is bound as text. An id with no matching row updates nothing and
                    // raises no error.
                    db.update("msg_bcl", values, "BCL_I_ID = ? ", new String[] {
                            "" + id
                    });
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    DbManager.closeQuietly(db, null);
                }
            }
        }
    }

    /**
     * Each sms row is loaded into an SmsRecord and converted with toMessage, so the list holds
     * whatever toMessage returns. It is the reading side of the table that insertSmsMessages
     * fills.
     */
    public static ArrayList getSmsForDownload(String dbName) {
        ArrayList retList = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                try {
                    cursor = db.query("sms", null, null, null, null, null, null);
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        SmsRecord sms = new SmsRecord();
                        sms.loadFromCursor(cursor);
                        retList.add(sms.toMessage());
                    }
                } catch (Exception e) {
                    // Errors are logged at info level, and the rows read before the failure are
                    // still returned.
                    CMTracer.info(TAG, "getSmsDataModalForDownloadConvert exception = " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }

        return retList;
    }

    /**
     * Inserts each ChatGroup as a new chatgroup row and moves that group's messages from its old
     * id (data.id) to the new row id. Messages left on any other id are dropped. The returned map
     * links the numeric groupId to the new row id for groups of type 2. All of this runs in one
     * transaction, so any exception rolls back every change and the map comes back empty.
     */
    public static HashMap restoreChatGroups(String dbName, ArrayList chatGroups) {
        HashMap<Long, Long> timeGroup = new HashMap<Long, Long>();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
            if (null != db) {
                long id;
                try {
                    db.beginTransaction();
                    for (Object obj : chatGroups) {
                        ChatGroup data = (ChatGroup) obj;

                        ContentValues cv = new ContentValues();
                        cv.put("groupType", data.groupType);
                        cv.put("groupId", data.groupId);
                        cv.put("groupOwnerId", data.groupOwnerId);
                        cv.put("authorityId", data.authorityId);
                        cv.put("lastLockLevel", data.lastLockLevel);
                        cv.put("lastLockTime", data.lastLockTime);

                        cv.put("data1", data.synchronizedDelete);
                        cv.put("data2", data.sendOriginalPhoto);
                        cv.put("data8", data.iosIdCloud);

                        // A row id of -1 means the insert was rejected. That group's messages are
                        // not moved, so the delete after the loop removes them.
                        id = db.insert("chatgroup", null, cv);
                        CMTracer.info(TAG, "restoreSession id = " + id + " groupId = " + data.groupId + " id = "
                                + data.id);

                        // Long.parseLong throws on a non-numeric groupId. The whole transaction is
                        // then rolled back and an empty map is returned.
                        if (2 == data.groupType && -1 != id) {
                            timeGroup.put(Long.parseLong(data.groupId), id);
                        }

                        if (-1 != id) {
                            // messages move to the new group id, kept negated until all groups are done
                            long negativeId = id * (-1);
                            // 更新聊天及聊天消息
                            ContentValues values = new ContentValues();
                            // Moved messages are parked at the negated new id, so later
                            // iterations, which match on old ids, cannot catch them. Example: a
                            // group with old id 7 inserted as row 3 sends its messages to -3. If
                            // another group's old id is 3, its update matches only chatGroupId 3
                            // and leaves the -3 rows alone.
                            values.put("chatGroupId", negativeId);
                            StringBuffer where = new StringBuffer();
                            where.append("chatGroupId").append(" = ? ");
                            db.update("chatgroupmessage", values, where.toString(), new String[] {
                                    (data.id + "")
                            });

                            // -- update self group message's chatter id
                            ContentValues lightValues = new ContentValues();
                            // The group's own messages get kexinId set to the groupId text and
                            // chatterName cleared. The match uses negativeId because the previous
                            // update has already moved these rows.
                            lightValues.put("kexinId", data.groupId);
                            lightValues.putNull("chatterName");
                            StringBuffer whereForSelfMsg = new StringBuffer();
                            whereForSelfMsg.append("chatGroupId").append(" = ? ")
                                    .append("and ").append("isSelf").append(" = ? ");
                            db.update("chatgroupmessage", lightValues, whereForSelfMsg
                                    .toString(), new String[] {
                                    (negativeId + ""), "1"
                            });
                        }
                    }
                    // Any message still at a non-negative id did not belong to a group inserted in
                    // this call, and is removed.
                    db.delete("chatgroupmessage", "chatGroupId"
                            + " >= 0 ", null);

                    StringBuffer updateSqlStr = new StringBuffer();
                    updateSqlStr.append("update ").append("chatgroupmessage").append(" set ")
                            .append("chatGroupId").append(" = ").append(
                                    "chatGroupId").append("*(-1)").append(" where ")
                            .append("chatGroupId").append(" < 0 ");
                    // Turns every parked id back to positive, so -3 becomes 3. This must come
                    // after the delete; in the other order the restored messages would be deleted
                    // too.
                    db.execSQL(updateSqlStr.toString());
                    CMTracer.info(TAG, "update negative sql = " + updateSqlStr.toString());
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    CMTracer.error(TAG, "" + "restoreSession " + e.getLocalizedMessage());
                    timeGroup.clear();
                } finally {
                    db.endTransaction();
                    DbManager.closeQuietly(db, null);
                    // Because the return sits in finally, the method hands back the map even after
                    // an exception, cleared in that case.
                    return timeGroup;
                }
            }
        }

        // Reached only when the file is missing or cannot be opened, and the map is then empty.
        return timeGroup;
    }

    /**
     * Collects Transfer_field6 of each filetransfer row whose Transfer_field25 is 0 and whose sent
     * bytes (Transfer_field11) differ from the total (Transfer_field13). Example: 500 of 800 bytes
     * is listed, while 800 of 800 is not.
     */
    public static ArrayList getUnfinishedFileMsgIds(String dbName) {
        ArrayList modelMsgIds = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                StringBuilder where = new StringBuilder();
                where
                        .append("Transfer_field25")
                        .append(" = ? and ")
                        .append("Transfer_field11")
                        .append(" != ")
                        .append("Transfer_field13");
                try {
                    cursor = db.query("filetransfer", null, where.toString(), new String[] {
                        0 + ""
                    }, null, null, null);
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        int modelMsgId = cursor.getColumnIndex("Transfer_field6");
                        long msgId = cursor.getLong(modelMsgId);
                        // The long is autoboxed, so the returned raw list holds Long objects.
                        modelMsgIds.add(msgId);
                    }
                } catch (Exception e) {
                    // Both the database name and the exception text are logged at info level, and
                    // the ids gathered so far are returned.
                    CMTracer.info(TAG, "db name = " + dbName);
                    CMTracer.info(TAG, "getUnFinishedFileDataModalMsgIdForDownloadConvert exception = "
                            + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }

        return modelMsgIds;
    }

    /**
     * Returns the msg_bcl rows whose BCL_I_DOWNLOADED is 0, ordered by StatusAscComparator. Right
     * after resetBclDownloadedFlag this is every row.
     */
    public static ArrayList getFailedBclData(String dbName) {
        ArrayList failedBclData = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                StringBuffer where = new StringBuffer();
                where.append("BCL_I_DOWNLOADED").append(" = 0");
                Cursor cursor = null;
                try {
                    cursor = db.query("msg_bcl", null, where.toString(), null, null, null, null);
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        DownloadTask data = new DownloadTask(cursor);
                        failedBclData.add(data);
                    }
                    Collections.sort(failedBclData, new StatusAscComparator());
                } catch (Exception e) {
                    CMTracer.error(TAG, "getFailedBclDataFromExternalDb " + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }
        return failedBclData;
    }

    /**
     * Finds filetransfer rows with Transfer_field6 equal to msgId and Transfer_field4 equal to
     * groupId. insertFileTransfers writes Transfer_field4 from peerId, so groupId is compared with
     * that stored value. Returns null when nothing matches, the file is missing or the query
     * fails.
     */
    public static ChatGroupSettings getFileTransferData(long msgId, long groupId, int Nid, String dbName) {
        ChatGroupSettings fileTransferDataModal = null;
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                StringBuilder where = new StringBuilder();
                where
                        .append("Transfer_field6")
                        .append(" = ? and ")
                        .append("Transfer_field4")
                        .append(" = ? ");
                Cursor cursor = null;
                try {
                    cursor = db.query("filetransfer", null, where.toString(), new String[] {
                            msgId + "", groupId + ""
                    }, null, null, null);
                    // A new object is made for each row and replaces the previous result, so only
                    // the last match is returned.
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        ChatGroupSettings fileTransferDataModalTmp = new ChatGroupSettings();
                        fileTransferDataModal = fileTransferDataModalTmp;
                        fileTransferDataModalTmp.loadFromCursor(cursor);
                    }
                } catch (Exception e) {
                    CMTracer.info(TAG, "getFileTranferDataModelWithMsgId exception = "
                            + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }

            }
        }
        return fileTransferDataModal;
    }

    /**
     * Finds the chatgroupmessage row for a DownloadTask and returns its subMessage. metaType 0
     * matches jucoreMsgId, kexinId (given by groupId) and isSelf 0. Any other metaType matches
     * jucoreMsgId with isSelf 1, the same split as isSelfFlag in prependChatGroupMessageData.
     */
    public static String getSubMessage(String dbName, DownloadTask bclData) {
        String subMessage = "";
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
            if (null != db) {
                StringBuffer where = new StringBuffer();
                where.append("jucoreMsgId").append(" = ? and ");
                if (0 == bclData.metaType) {
                    where.append("kexinId").append(" = ? and ");
                }
                where.append("isSelf").append(" = ?");
                // pull data Cursor
                Cursor cursor = null;
                try {
                    if (0 == bclData.metaType) {
                        // The query's exceptions are not caught here, so they reach the caller.
                        cursor = db.query("chatgroupmessage", null, where.toString(), new String[] {
                                bclData.messageId + "", bclData.groupId + "", "0"
                        }, null, null, null);
                    } else {
                        cursor = db.query("chatgroupmessage", null, where.toString(), new String[] {
                                bclData.messageId + "", "1"
                        }, null, null, null);
                    }

                    // get sub message
                    cursor.moveToFirst();
                    // Only the first matching row is read. No match leaves the empty string, while
                    // a NULL subMessage value makes getString return null.
                    if (!(cursor.isAfterLast())) {
                        subMessage = cursor.getString(cursor.getColumnIndex("subMessage"));
                    }
                } finally {
                    // The finally closes the cursor and the database even when the query throws.
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }

        return subMessage;
    }

    /**
     * Returns message rows as MessageData, keeping only rows whose MSG_field10 is in the listed
     * set and whose MSG_field1 is not Long.MAX_VALUE.
     */
    public static ArrayList getMessagesForDownload(String dbName) {
        ArrayList retList = new ArrayList();
        if (PhoneUtils.isFileExists(dbName)) {
            SQLiteDatabase db = DbManager.getInstance().openDb(dbName);
            if (null != db) {
                Cursor cursor = null;
                StringBuilder where = new StringBuilder();
                where.append("MSG_field1").append(" != ? and ")
                        .append("MSG_field10").append(" in ")
                        .append("(0,1,2,3,4,5,6,7,8,17,22)");
                try {
                    // Long.MAX_VALUE is bound as its decimal text, 9223372036854775807.
                    cursor = db.query("message", null, where.toString(), new String[] {
                        Long.MAX_VALUE + ""
                    }, null, null, null);
                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {
                        MessageData message = new MessageData();
                        // The field mapping from the row is done by MessageData.loadFromCursor. A
                        // query or read exception is logged, and the messages gathered so far are
                        // returned.
                        message.loadFromCursor(cursor);
                        retList.add(message);
                    }
                } catch (Exception e) {
                    CMTracer.info(TAG, "getMessageDataModalForDownloadConvert exception = "
                            + e.getLocalizedMessage());
                } finally {
                    DbManager.closeQuietly(db, cursor);
                }
            }
        }

        return retList;
    }
}
