/*
 * Stores and reads call history rows in the SQLite table calllog, using DatabaseManager's shared
 * instance for the handles. Each method is static and stands alone: it opens a handle, runs one
 * delete, query, update or insert, then closes the handle (and any cursor) with
 * DatabaseManager.close in a finally block, so callers can use the methods in any order without
 * keeping handles. Rows map onto CallRecord fields whose names differ from the columns, and
 * insertCall writes that same mapping back. Three list readers also attach display names from
 * AppSession's contact list or owned-friend list. Exceptions are printed and swallowed, so
 * failures come back as false, 0, null or short lists rather than as thrown errors.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.calls.CallRecord;
import app.circle.FriendList;
import app.contact.Contact;
import app.contact.ContactList;
import app.core2.AppSession;
import app.guide2.GuideManager;
import ws.cysano.im.model.friends.Friend;

/**
 * Holds no fields and only static methods; being abstract keeps it from being instantiated
 * directly.
 */
public abstract class CallLogDao {

    /*
     * Deletes all call records of the given authority.
     */
    public static boolean deleteByAuthority(Context context, int authorityId) {
        boolean result = false;
        // Opens a writable handle on every call; the finally block passes it to
        // DatabaseManager.close, so no handle outlives the method.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getWritableDatabase();
        int int1 = 0;
        String[] params = new String[] { authorityId + "" };
        try {

            // delete returns how many rows it removed; if it throws, int1 stays 0.
            int1 = sqLiteDatabase.delete("calllog", "authorityId = ?", params);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(sqLiteDatabase, null);
        }
        // The result is true only when at least one row was removed, so an authority with no rows
        // and a failed delete both give false.
        if (int1 > 0)
            result = true;
        return result;
    }

    /*
     * Deletes the non-VoIP call records of the given authority.
     */
    public static boolean deleteVoipByAuthority(Context context, int authorityId) {
        boolean result = false;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getWritableDatabase();
        int int1 = 0;
        // The fixed "0" binds to isVoipCall; for authority 3 the bound arguments are {"3", "0"}.
        String[] params = new String[] { authorityId + "", "0" };
        try {

            int1 = sqLiteDatabase.delete("calllog", "authorityId = ? and isVoipCall = ? ", params);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(sqLiteDatabase, null);
        }
        // As in deleteByAuthority, the result is false both when nothing matched and when the
        // delete threw.
        if (int1 > 0)
            result = true;
        return result;
    }

    /**
     * Deletes every calllog row of every authority inside one transaction. It returns false only
     * for a null context; otherwise it returns true even if the delete threw, because the catch
     * runs before the return.
     */
    public static boolean clearAll(Context context) {
        if (context == null) {
            return false;
        }

        // getInstance is called with its result unused, and then the static
        // DatabaseManager.instance field is read on the next line; getAllRecords,
        // getCallsByContact, insertCall and updateCall use the same two steps.
        DatabaseManager.getInstance(context);
        SQLiteDatabase sqLiteDatabase = DatabaseManager.instance.getWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();

            // A null where clause with null arguments removes all rows of the table.
            sqLiteDatabase.delete("calllog", null, null);

            // If the delete throws, this line is skipped, and endTransaction in the finally block
            // then rolls the transaction back, leaving the table unchanged.
            sqLiteDatabase.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction has to run before the handle is closed, so it comes first in the
            // finally block.
            sqLiteDatabase.endTransaction();
            DatabaseManager.close(sqLiteDatabase, null);
        }

        return true;
    }

    /**
     * Deletes the rows whose id column equals id and returns how many were removed. The count is 0
     * when nothing matched or when the delete threw.
     */
    public static int deleteById(long id, Context context) {

        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getWritableDatabase();
        String[] args = new String[] { id + "" };
        int deleteCount = 0;
        try {
            deleteCount = sqLiteDatabase.delete("calllog", "id = ?", args);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(sqLiteDatabase, null);
        }

        return deleteCount;
    }

    /*
     * 删除指定通话记录
     */
    public static boolean deleteByContactAndAuthority(long contactId, int authorityId, Context context) {
        boolean result = false;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getWritableDatabase();
        int int1 = 0;
        // The three arguments fill the three placeholders in order. The trailing "0" restricts the
        // delete to non-VoIP rows, so the contact's VoIP rows in the same authority remain.
        String[] params = new String[] { contactId + "", authorityId + "", "0" };
        try {
            int1 = sqLiteDatabase.delete("calllog", "contactId = ? and authorityId = ? and isVoipCall = ? ", params);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(sqLiteDatabase, null);
        }
        if (int1 > 0)
            result = true;
        return result;
    }

    /**
     * Removes the rows of one kId within one authority, whether VoIP or not, because isVoipCall is
     * not part of the filter. Returns true when at least one row was deleted.
     */
    public static boolean deleteByKIdAndAuthority(long kId, int authorityId, Context context) {
        boolean result = false;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getWritableDatabase();
        int int1 = 0;
        String[] params = new String[] { kId + "", authorityId + "" };
        try {
            int1 = sqLiteDatabase.delete("calllog", "kId = ? and authorityId = ? ", params);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(sqLiteDatabase, null);
        }
        if (int1 > 0)
            result = true;
        return result;
    }

    /*
     * 删除指定通话记录
     */
    public static boolean deleteByContactNumberAndAuthority(long contactId, String phoneNumber,
                                                            int authorityId, Context context) {
        boolean result = false;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getWritableDatabase();
        int int1 = 0;
        // The phone number must match the stored text exactly. Unlike deleteByContactAndAuthority,
        // this filter has no isVoipCall condition.
        String[] params = new String[] { contactId + "", phoneNumber, authorityId + "" };
        try {

            int1 = sqLiteDatabase.delete("calllog", "contactId = ? and phoneNumber = ? and authorityId = ? ", params);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(sqLiteDatabase, null);
        }
        if (int1 > 0)
            result = true;
        return result;
    }

    /**
     * Reads every row of one authority, VoIP and non-VoIP, in whatever order SQLite returns them,
     * since there is no order by. Non-VoIP rows are named from the session's contact list, and
     * VoIP rows from its owned-friend list.
     */
    public static LinkedList getAllRecords(Context context, int authorityId) {
        // Both session lists are fetched once, before the query, and then reused for every row.
        AppSession appSession = AppSession.getOrCreateInstance(context);
        ContactList userContactLists = appSession.getContactList();
        FriendList ownedFriends = appSession.getOwnedFriends();
        LinkedList linkedList = new LinkedList();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {

            DatabaseManager.getInstance(context);
            db = DatabaseManager.instance.getWritableDatabase();

            // select * returns every column. The indexes below are looked up once by name before
            // the loop, so the code does not depend on the table's column order.
            cursor = db.rawQuery("select * from calllog where authorityId = ? ", new String[] { authorityId + "" });
            if (cursor != null) {

                int idIdx = cursor.getColumnIndex("id");
                int contactIdIdx = cursor.getColumnIndex("contactId");
                int callDateIdx = cursor.getColumnIndex("callDate");
                int callTimeIdx = cursor.getColumnIndex("callTime");
                int callTypeIdx = cursor.getColumnIndex("callType");
                int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
                int isMissedCallIdx = cursor.getColumnIndex("isMissedCall");
                int isVoipCall = cursor.getColumnIndex("isVoipCall");
                int kIdIndex = cursor.getColumnIndex("kId");
                int authorityCodeIdx = cursor.getColumnIndex("authorityId");

                while (cursor.moveToNext()) {
                    CallRecord record = new CallRecord();
                    // Columns land in fields with different names: contactId goes to msgId,
                    // callDate to timeText, callTime to callStatus, isMissedCall to direction,
                    // isVoipCall to count, kId to friendId, and authorityId to state.
                    record.recordId = cursor.getInt(idIdx);
                    record.msgId = cursor.getInt(contactIdIdx);
                    record.timeText = cursor.getString(callDateIdx);
                    record.callStatus = cursor.getString(callTimeIdx);
                    record.callType = cursor.getInt(callTypeIdx);
                    record.direction = cursor.getInt(isMissedCallIdx);
                    record.phoneNumber = cursor.getString(phoneNumberIdx);
                    record.count = cursor.getInt(isVoipCall);
                    record.friendId = cursor.getInt(kIdIndex);
                    record.state = cursor.getInt(authorityCodeIdx);

                    // count holds isVoipCall here. A value of 0 gets flag 1 and a name from the
                    // contact list by contactId. A value of 1 gets a name from the owned friends
                    // by kId. Any other value gets neither a flag nor a name.
                    if (record.count == 0) {
                        record.flag = 1;
                        // msgId is turned into text and parsed back as an Integer to produce the
                        // int id that getById takes.
                        Contact contact = userContactLists.getById(Integer.valueOf(record.msgId + "")
                            .intValue());
                        if (contact != null) {
                            record.contactName = contact.displayName;
                        }

                    }
                    else if (record.count == 1) {
                        // When an owned friend has this kId, duration receives that friend's
                        // phoId; otherwise contactName and duration keep their defaults.
                        Friend f = ownedFriends.getByKid(record.friendId);
                        if (f != null) {
                            record.contactName = f.getName();
                            record.duration = f.phoId;
                        }
                    }

                    linkedList.add(record);
                }
            }
        } catch (Exception e) {
            // If an exception occurs partway through the loop, the records already added stay in
            // the list, and that partial list is returned.
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return linkedList;
    }

    /**
     * Returns one VoIP row per kId for one authority, in groups ordered by id descending. Only
     * rows with callType 1 or 4 and callTime "Declined" or "missed" are included, and each record
     * is named from the owned-friend list.
     */
    public static LinkedList getVoipCallsGrouped(Context context, int authorityId) {
        LinkedList linkedList = new LinkedList();
        AppSession appSession = AppSession.getOrCreateInstance(context);
        FriendList ownedFriends = appSession.getOwnedFriends();
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            // The group by and order by are written into the selection text, so they follow the
            // WHERE conditions in the final SQL. The six arguments fill the placeholders from left
            // to right: the authority, isVoipCall 1, callType 1 and 4, then the two callTime
            // texts. When a kId has several rows, SQLite chooses which row stands for the group.
            cursor = readableDatabase
                .query("calllog", null, "authorityId = ? and isVoipCall = ? and ( callType = ? or callType = ? ) and ( callTime = ? or callTime = ? )  group by kId order by id desc ",
                    new String[] { authorityId + "", "1", "1", "4", "Declined", "missed" }, null, null, null);

            int idIdx = cursor.getColumnIndex("id");
            int kIdIndex = cursor.getColumnIndex("kId");
            int callDateIdx = cursor.getColumnIndex("callDate");
            int callTimeIdx = cursor.getColumnIndex("callTime");
            int callTypeIdx = cursor.getColumnIndex("callType");
            int isMissedCallIdx = cursor.getColumnIndex("isMissedCall");
            int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
            int isVoipCall = cursor.getColumnIndex("isVoipCall");
            int contactIdIdx = cursor.getColumnIndex("contactId");
            int authorityCodeIdx = cursor.getColumnIndex("authorityId");

            while (cursor.moveToNext()) {
                CallRecord record = new CallRecord();
                record.recordId = cursor.getInt(idIdx);
                record.friendId = cursor.getInt(kIdIndex);
                record.timeText = cursor.getString(callDateIdx);
                record.callStatus = cursor.getString(callTimeIdx);
                record.callType = cursor.getInt(callTypeIdx);
                record.direction = cursor.getInt(isMissedCallIdx);
                record.phoneNumber = cursor.getString(phoneNumberIdx);
                record.count = cursor.getInt(isVoipCall);
                // The index of hasRead is looked up again on every row. Its value goes into
                // isRead, a field that getAllRecords leaves unset.
                record.isRead = cursor.getInt(cursor.getColumnIndex("hasRead"));
                record.msgId = cursor.getInt(contactIdIdx);
                record.state = cursor.getInt(authorityCodeIdx);
                Friend friend = ownedFriends.getByKid(record.friendId);
                if (friend != null) {
                    record.contactName = friend.getName();
                    record.duration = friend.phoId;
                }

                linkedList.add(record);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.close(readableDatabase, cursor);
        }

        return linkedList;
    }

    /**
     * Uses the same row mapping and friend naming as getVoipCallsGrouped, but without the callType
     * and callTime filters: one row per kId across all VoIP rows of the authority.
     */
    public static LinkedList getVoipCalls(Context context, int authorityId) {
        LinkedList linkedList = new LinkedList();
        AppSession appSession = AppSession.getOrCreateInstance(context);
        FriendList ownedFriends = appSession.getOwnedFriends();
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {

            cursor = readableDatabase
                .query("calllog", null, "authorityId = ? and isVoipCall = ?  group by kId order by id desc ",
                    new String[] { authorityId + "", "1" }, null, null, null);

            int idIdx = cursor.getColumnIndex("id");
            int kIdIndex = cursor.getColumnIndex("kId");
            int callDateIdx = cursor.getColumnIndex("callDate");
            int callTimeIdx = cursor.getColumnIndex("callTime");
            int callTypeIdx = cursor.getColumnIndex("callType");
            int isMissedCallIdx = cursor.getColumnIndex("isMissedCall");
            int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
            int isVoipCall = cursor.getColumnIndex("isVoipCall");
            int contactIdIdx = cursor.getColumnIndex("contactId");
            int authorityCodeIdx = cursor.getColumnIndex("authorityId");

            while (cursor.moveToNext()) {
                CallRecord record = new CallRecord();
                record.recordId = cursor.getInt(idIdx);
                record.friendId = cursor.getInt(kIdIndex);
                record.timeText = cursor.getString(callDateIdx);
                record.callStatus = cursor.getString(callTimeIdx);
                record.callType = cursor.getInt(callTypeIdx);
                record.direction = cursor.getInt(isMissedCallIdx);
                record.phoneNumber = cursor.getString(phoneNumberIdx);
                record.count = cursor.getInt(isVoipCall);
                record.isRead = cursor.getInt(cursor.getColumnIndex("hasRead"));
                record.msgId = cursor.getInt(contactIdIdx);
                record.state = cursor.getInt(authorityCodeIdx);
                // A kId with no owned friend still produces a record, with contactName and
                // duration left at their defaults.
                Friend friend = ownedFriends.getByKid(record.friendId);
                if (friend != null) {
                    record.contactName = friend.getName();
                    record.duration = friend.phoId;
                }

                linkedList.add(record);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.close(readableDatabase, cursor);
        }

        return linkedList;
    }

    /**
     * get the id of the latest missed voip call record of a kId
     *
     * @return 0 if the kId has no missed call
     */
    public static long getLatestMissedId(Context context, long kId) {
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        // Holds the id column of the selected row, which is the value returned.
        long contactId = 0;

        try {
            // The arguments bind isMissedCall 1, isVoipCall 1 and the kId, and the order by id
            // desc limit 1 in the selection keeps only the highest id. authorityId is not
            // filtered, so rows from every authority take part.
            String[] selectionArgs = new String[] { 1 + "", 1 + "", kId + "" };
            cursor = readableDatabase
                .query("calllog", new String[] { "id" }, "isMissedCall = ? and isVoipCall = ? and kId = ? order by id desc limit 1 ",
                    selectionArgs, null, null, null);

            if (cursor != null) {
                // When no row matches, reading from the empty cursor throws inside the try. The
                // catch then leaves the result at its initial 0, which is the documented return
                // for a kId with no missed calls.
                cursor.moveToFirst();
                contactId = cursor.getLong(cursor.getColumnIndex("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            DatabaseManager.close(readableDatabase, cursor);
        }

        return contactId;
    }

    /*
     * Get unread missed call records which are not VoIP calls.
     */
    public static List getUnreadMissedCalls(Context context, int authorityId) {
        List calls = new ArrayList();
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        Cursor cursor = null;

        try {
            // In placeholder order the arguments bind isMissedCall 1, the authority, isVoipCall 0
            // and hasRead != 1. Any hasRead other than 1 counts as unread, but a NULL hasRead does
            // not match, because != against NULL is never true in SQL.
            String[] selectionArgs = new String[] { 1 + "", authorityId + "", 0 + "", 1 + "" };
            cursor = sqLiteDatabase
                .query("calllog", null, "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ?",
                    selectionArgs, null, null, null);

            if (cursor != null) {

                int idIdx = cursor.getColumnIndex("id");
                int contactIdIdx = cursor.getColumnIndex("contactId");
                int callDateIdx = cursor.getColumnIndex("callDate");
                int callTimeIdx = cursor.getColumnIndex("callTime");
                int callTypeIdx = cursor.getColumnIndex("callType");
                int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
                int isMissedCallIdx = cursor.getColumnIndex("isMissedCall");
                int isVoipCall = cursor.getColumnIndex("isVoipCall");
                int kIdIndex = cursor.getColumnIndex("kId");

                while (cursor.moveToNext()) {
                    CallRecord record = new CallRecord();
                    record.recordId = cursor.getInt(idIdx);
                    record.friendId = cursor.getInt(kIdIndex);
                    record.timeText = cursor.getString(callDateIdx);
                    record.callStatus = cursor.getString(callTimeIdx);
                    record.callType = cursor.getInt(callTypeIdx);
                    record.direction = cursor.getInt(isMissedCallIdx);
                    record.phoneNumber = cursor.getString(phoneNumberIdx);
                    record.count = cursor.getInt(isVoipCall);
                    // No name lookup is done here, so contactName is not filled in, and state is
                    // not filled either because authorityId is not read.
                    record.msgId = cursor.getLong(contactIdIdx);

                    calls.add(record);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(sqLiteDatabase, cursor);
        }

        return calls;
    }

    /*
     * Get unread missed VoIP call records with a non-zero kId
     */
    public static List getUnreadMissedCallsExcludingKId(Context context, int authorityId) {
        List calls = new ArrayList();
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        Cursor cursor = null;

        try {
            // The arguments bind isMissedCall 1, the authority, isVoipCall 1, hasRead != 1 and kId
            // != 0. contactId and hasRead are not copied into the records.
            String[] selectionArgs = new String[] { 1 + "", authorityId + "", 1 + "", 1 + "", 0 + "" };
            cursor = sqLiteDatabase
                .query("calllog", null, "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ? and kId != ? ",
                    selectionArgs, null, null, null);

            if (cursor != null) {

                int idIdx = cursor.getColumnIndex("id");
                int callDateIdx = cursor.getColumnIndex("callDate");
                int callTimeIdx = cursor.getColumnIndex("callTime");
                int callTypeIdx = cursor.getColumnIndex("callType");
                int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
                int isMissedCallIdx = cursor.getColumnIndex("isMissedCall");
                int isVoipCall = cursor.getColumnIndex("isVoipCall");
                int kIdIndex = cursor.getColumnIndex("kId");

                while (cursor.moveToNext()) {
                    CallRecord record = new CallRecord();
                    record.recordId = cursor.getInt(idIdx);
                    record.friendId = cursor.getInt(kIdIndex);
                    record.timeText = cursor.getString(callDateIdx);
                    record.callStatus = cursor.getString(callTimeIdx);
                    record.callType = cursor.getInt(callTypeIdx);
                    record.direction = cursor.getInt(isMissedCallIdx);
                    record.phoneNumber = cursor.getString(phoneNumberIdx);
                    record.count = cursor.getInt(isVoipCall);

                    calls.add(record);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.close(sqLiteDatabase, cursor);
        }

        return calls;
    }

    /**
     * count unread voip missed calls with a non-zero kId
     */
    public static int countUnreadMissedCalls(Context context, int authorityId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        int count = 0;
        Cursor cursor = null;

        try {
            // The filter is the same as in getUnreadMissedCallsExcludingKId, so for the same
            // authority the count equals the size of that method's list, as long as the table does
            // not change between the two calls.
            String[] selectionArgs = new String[] { 1 + "", authorityId + "", 1 + "", 1 + "", 0 + "" };
            cursor = sqLiteDatabase
                .query("calllog", null, "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ? and kId != ? ",
                    selectionArgs, null, null, null);

            if (cursor != null) {
                count = cursor.getCount();
            }

            // Returning inside the try still runs the finally, which closes the cursor after
            // getCount has been read. The return 0 at the end is reached only after an exception.
            return count;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.close(sqLiteDatabase, cursor);
        }

        return 0;
    }

    /*
     * Get all unread missed call records which are not VoIP calls
     */
    public static List getMissedCallsNotVoip(int authorityId, Context context) {
        List calls = new ArrayList();
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        Cursor cursor = null;

        try {
            // Unlike getUnreadMissedCalls, this requires hasRead to equal exactly 0, excludes kId
            // 0, and sorts by callDate descending. Rows whose hasRead is NULL or any value other
            // than 0 are skipped.
            String[] selectionArgs = new String[] { authorityId + "", 1 + "", 0 + "", 0 + "", 0 + "" };
            cursor = sqLiteDatabase
                .query("calllog", null, "authorityId = ? and isMissedCall = ? and isVoipCall = ? and hasRead = ? and kId != ? ",
                    selectionArgs, null, null, "callDate desc");

            if (cursor != null) {
                int idIdx = cursor.getColumnIndex("id");
                int contactIdIdx = cursor.getColumnIndex("contactId");
                int callDateIdx = cursor.getColumnIndex("callDate");
                int callTimeIdx = cursor.getColumnIndex("callTime");
                int callTypeIdx = cursor.getColumnIndex("callType");
                int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
                int isMissedCallIdx = cursor.getColumnIndex("isMissedCall");

                while (cursor.moveToNext()) {
                    CallRecord record = new CallRecord();
                    record.recordId = cursor.getInt(idIdx);
                    record.msgId = cursor.getInt(contactIdIdx);
                    record.timeText = cursor.getString(callDateIdx);
                    record.callStatus = cursor.getString(callTimeIdx);
                    record.callType = cursor.getInt(callTypeIdx);
                    record.direction = cursor.getInt(isMissedCallIdx);
                    record.phoneNumber = cursor.getString(phoneNumberIdx);

                    calls.add(record);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(sqLiteDatabase, cursor);
        }

        return calls;
    }

    /**
     * Returns the first row by callDate descending for one contact and authority, VoIP or not. The
     * result is null when nothing matches or when the query throws.
     */
    public static CallRecord getLastCallByContact(long contactId, int authorityId, Context context) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        CallRecord record = null;
        Cursor cursor = null;

        try {
            cursor = sqLiteDatabase.query("calllog", null, "contactId = ? and authorityId = ? ", new String[] {
                contactId + "", authorityId + "" }, null, null, "callDate desc");

            // Returning here still runs the finally, and record is still null at this point.
            if (cursor == null) {
                return record;
            } else {

                int idIdx = cursor.getColumnIndex("id");
                int contactIdIdx = cursor.getColumnIndex("contactId");
                int callDateIdx = cursor.getColumnIndex("callDate");
                int callTimeIdx = cursor.getColumnIndex("callTime");
                int callTypeIdx = cursor.getColumnIndex("callType");
                int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
                int isMissedCallIdx = cursor.getColumnIndex("isMissedCall");

                // moveToFirst returns false on an empty result, which leaves record null.
                if (cursor.moveToFirst()) {
                    record = new CallRecord();
                    record.recordId = cursor.getInt(idIdx);
                    record.msgId = cursor.getInt(contactIdIdx);
                    record.timeText = cursor.getString(callDateIdx);
                    record.callStatus = cursor.getString(callTimeIdx);
                    record.callType = cursor.getInt(callTypeIdx);
                    record.direction = cursor.getInt(isMissedCallIdx);
                    record.phoneNumber = cursor.getString(phoneNumberIdx);

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.close(sqLiteDatabase, cursor);
        }
        return record;
    }

    /**
     * Works like getLastCallByContact, but is keyed by kId and limited to VoIP rows. Only id,
     * callDate, callTime, callType and isMissedCall are copied, so phoneNumber, friendId and the
     * other fields keep their CallRecord defaults.
     */
    public static CallRecord getLastVoipCallByKId(long kId, int authorityId, Context context) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        CallRecord record = null;
        Cursor cursor = null;

        try {
            cursor = sqLiteDatabase.query("calllog", null, "kId = ? and authorityId = ? and isVoipCall = ? ",
                new String[] { kId + "", authorityId + "", 1 + "" }, null, null, "callDate desc");

            if (cursor == null) {
                return record;
            } else {

                int idIdx = cursor.getColumnIndex("id");
                int callDateIdx = cursor.getColumnIndex("callDate");
                int callTimeIdx = cursor.getColumnIndex("callTime");
                int callTypeIdx = cursor.getColumnIndex("callType");
                int isMissedCallIdx = cursor.getColumnIndex("isMissedCall");

                if (cursor.moveToFirst()) {
                    record = new CallRecord();
                    record.recordId = cursor.getInt(idIdx);
                    record.timeText = cursor.getString(callDateIdx);
                    record.callStatus = cursor.getString(callTimeIdx);
                    record.callType = cursor.getInt(callTypeIdx);
                    record.direction = cursor.getInt(isMissedCallIdx);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.close(sqLiteDatabase, cursor);
        }
        return record;
    }

    /**
     * Lists one contact's non-VoIP rows across all authorities, with no order by.
     */
    public static LinkedList getCallsByContact(long contactId, Context context) {
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        Cursor cursor = null;
        LinkedList linkedList = null;
        try {

            // The list is created as the first step in the try, so the returned list is non-null
            // even when the query throws.
            linkedList = new LinkedList();

            // The id and the literal 0 are written into the SQL text itself; contactId 12 gives
            // "... where contactId = 12 and isVoipCall = 0".
            String sql = "select * from calllog where contactId = " + contactId + " and isVoipCall = "
                + String.valueOf(0);
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                int idIdx = cursor.getColumnIndex("id");
                int contactIdIdx = cursor.getColumnIndex("contactId");
                int callDateIdx = cursor.getColumnIndex("callDate");
                int callTimeIdx = cursor.getColumnIndex("callTime");
                int callTypeIdx = cursor.getColumnIndex("callType");
                int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");

                while (cursor.moveToNext()) {
                    CallRecord record = new CallRecord();
                    record.recordId = cursor.getInt(idIdx);
                    record.msgId = cursor.getInt(contactIdIdx);
                    record.timeText = cursor.getString(callDateIdx);
                    record.callStatus = cursor.getString(callTimeIdx);
                    record.callType = cursor.getInt(callTypeIdx);
                    // Only six columns are copied; isMissedCall, kId, authorityId and hasRead
                    // leave their fields at their defaults.
                    record.phoneNumber = cursor.getString(phoneNumberIdx);
                    linkedList.add(record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return linkedList;
    }

    /*
     * Whether there are unread missed VoIP calls
     */
    public static boolean hasUnreadMissedCalls(Context context, int authorityId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        Cursor cursor = null;

        try {
            // The filter is that of countUnreadMissedCalls without the kId != 0 condition, and
            // limit 1 fetches at most one row. A missed VoIP call with kId 0 therefore counts here
            // but not in countUnreadMissedCalls.
            String[] selectionArgs = new String[] { 1 + "", authorityId + "", 1 + "", 1 + "" };
            cursor = sqLiteDatabase
                .query("calllog", null, "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ? limit 1 ",
                    selectionArgs, null, null, null);

            if (cursor == null) {
                return false;
            }
            // Returning true from inside the try still lets the finally close the cursor and the
            // handle.
            if (cursor.moveToFirst()) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.close(sqLiteDatabase, cursor);
        }

        return false;
    }

    /**
     * Sets hasRead to 1 on every missed row of one contact, VoIP or not, in any authority. Rows
     * that are already read match too, so the result is true whenever the contact has any missed
     * row.
     */
    public static boolean markReadByContact(Context context, long contactId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        boolean result = false;
        int markReadCount = 0;

        try {
            String[] selectionArgs = new String[] { 1 + "", contactId + "" };
            ContentValues values = new ContentValues();
            values.put("hasRead", 1);
            // If update throws, setTransactionSuccessful is skipped, and endTransaction in the
            // finally block rolls the change back.
            sqLiteDatabase.beginTransaction();

            markReadCount = sqLiteDatabase.update("calllog", values, "isMissedCall = ? and contactId = ? ", selectionArgs);

            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            sqLiteDatabase.endTransaction();
            DatabaseManager.close(sqLiteDatabase, null);
        }
        if (markReadCount > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Works the same way as markReadByContact, but selects rows by kId instead of contactId; read
     * rows are counted again, so a true result does not mean anything changed.
     */
    public static boolean markReadByKId(Context context, long kId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        boolean result = false;
        int markReadCount = 0;

        try {
            String[] selectionArgs = new String[] { 1 + "", kId + "" };
            ContentValues values = new ContentValues();
            values.put("hasRead", 1);
            sqLiteDatabase.beginTransaction();

            markReadCount = sqLiteDatabase.update("calllog", values, "isMissedCall = ? and kId = ? ", selectionArgs);

            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            sqLiteDatabase.endTransaction();
            DatabaseManager.close(sqLiteDatabase, null);
        }
        if (markReadCount > 0) {
            result = true;
        }
        return result;
    }

    public static long insertCall(CallRecord record, Context context) {

        // A null record or a null context returns 0 without opening the database and without
        // calling GuideManager.
        if (record == null || context == null) {
            return 0;
        }
        long newId = 0;
        // This runs before the insert and runs even when the insert then fails.
        GuideManager.markCallGuideShown();
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {

            // id is not written; the return value is the row id the database assigns. The
            // authorityId column is filled from record.state.
            values.put("contactId", record.msgId);
            values.put("callDate", record.timeText);
            values.put("callTime", record.callStatus);
            values.put("kId", record.friendId);
            values.put("callType", record.callType);
            values.put("isMissedCall", record.direction);
            values.put("phoneNumber", record.phoneNumber);
            values.put("authorityId", record.state);
            values.put("isVoipCall", record.count);
            values.put("hasRead", record.isRead);
            // insert returns -1 when SQLite refuses the row. Callers therefore see 0 for null
            // input or a thrown exception, -1 for a refused row, and the new row id otherwise.
            newId = db.insert("calllog", null, values);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, null);
        }

        return newId;
    }

    /**
     * mark declined calls as missed calls.
     */
    public static void markDeclinedAsMissed(Context context) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).getReadableDatabase();
        sqLiteDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("callTime", "missed");
            // Rows with callTime "Declined" and isMissedCall 0 get callTime "missed" and
            // isMissedCall 1, in every authority and whether VoIP or not. After this they match
            // the isMissedCall = 1 filters of the unread-missed readers.
            values.put("isMissedCall", 1);

            sqLiteDatabase.update("calllog", values, "callTime = ? and isMissedCall = ? ", new String[] { "Declined",
                0 + "" });

            sqLiteDatabase.setTransactionSuccessful();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            sqLiteDatabase.endTransaction();
            DatabaseManager.close(sqLiteDatabase, null);
        }
    }

    public static boolean updateCall(CallRecord record, Context context) {

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {

            // Only callTime, isMissedCall and authorityId are rewritten; every other column keeps
            // its stored value. The row is chosen by record.recordId alone.
            values.put("callTime", record.callStatus);
            values.put("isMissedCall", record.direction);
            values.put("authorityId", record.state);

            db.beginTransaction();

            // The id is written into the where text, so recordId 42 gives "id=42"; the arguments
            // are null because there are no placeholders.
            db.update("calllog", values, "id=" + record.recordId, null);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.close(db, null);
        }

        // Returns true even when no row matched or when the update threw.
        return true;
    }
}
