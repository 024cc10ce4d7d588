/*
 * Keeps each user's call history in tb_private_history. The two phone columns are stored as
 * produced by HistoryBean.encryptPhone keyed by the user id and are read back with decryptPhone.
 * Every method opens the writable database through openDatabase and closes it in a finally block
 * with DatabaseManager.close, so no handle is shared between calls. Lookups and deletes for one
 * friend match both the encryptPhone and the encryptPhoneForServer form of the number. Call types
 * 0 and 4 count as missed; markHistoryRead turns them into -1 and -2, which getMissedHistoryList
 * still returns but no longer counts.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.core2.AppSession;
import app.guide2.GuideManager;
import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.telvivex.bean.HistoryBean;

public abstract class PrivateHistoryTable {

    /**
     * Tag passed to CMTracer for every log line written by this class.
     */
    private static final String TAG = "PrivateHistoryTableOperation";

    /**
     * Clears the rows of every user. The result is true only when at least one row was removed, so
     * an already empty table returns false. An exception also returns false: it is logged rather
     * than thrown.
     */
    public static final boolean deleteAllHistory() {
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        boolean result = false;
        try {
            int delete = db.delete("tb_private_history", null, null);
            if (delete > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error(TAG, "deleteHistory23, e:" + e.getMessage());
        } finally {
            DatabaseManager.close(db, null);
        }
        return result;
    }

    /**
     * Removes all rows of one user. The call is logged before the check, and an empty or null id
     * then returns false without opening the database.
     */
    public static final boolean deleteHistoryByUser(String userid) {
        CMTracer.info(TAG, "deleteHistory22, userId:" + userid);
        if (StringHelper.isEmpty(userid)) return false;
        boolean result = false;
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        try {
            int delete = db.delete("tb_private_history",
                    "userId" + "=?", new String[]{userid});
            if (delete > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error(TAG, "deleteHistory22, e:" + e.getMessage());
        } finally {
            DatabaseManager.close(db, null);
        }
        return result;
    }

    public static final boolean deleteHistoryByFriend(String userid, String callee) {
        CMTracer.info(TAG, "deleteHistory, userId:" + userid + ",callee：" + callee);
        if ((userid == null) || (callee == null)) return false;
        boolean result = false;
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        try {
            // The friend number is encrypted in both forms because a stored row may hold either
            // one; rows in either form for this user are deleted.
            int delete = db.delete("tb_private_history",
                    "userId" + "=? and ( " + "friendPhone" + "=? or " + "friendPhone" + "=? )",
                    new String[]{
                            userid, new HistoryBean().encryptPhone(userid, callee), new HistoryBean().encryptPhoneForServer(userid, callee),
                    });
            if (delete > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error(TAG, "deleteHistory, e:" + e.getMessage());
        } finally {
            DatabaseManager.close(db, null);
        }
        return result;
    }

    /**
     * Ids of 0 or less return false before the database is opened; otherwise a single row is
     * deleted by its _id.
     */
    public static final boolean deleteHistoryById(int historyId) {
        CMTracer.info(TAG, "deleteHistoryById, id:" + historyId);
        if (historyId <= 0) return false;
        boolean result = false;
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        try {
            int delete = db.delete("tb_private_history",
                    "_id=?", new String[]{String.valueOf(historyId)});
            if (delete > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error(TAG, "deleteHistoryById, e:" + e.getMessage());
        } finally {
            DatabaseManager.close(db, null);
        }
        return result;
    }

    /**
     * Runs DatabaseManager.initHelper with the given context on every call and then returns a
     * writable database. The caller owns that handle and releases it through
     * DatabaseManager.close.
     */
    public static final SQLiteDatabase openDatabase(final Context context) {
        DatabaseManager.initHelper(context);
        return DatabaseManager.helper.getWritableDatabase();
    }

    /**
     * Counts one user's missed-call rows. The count comes from cursor.getCount once moveToNext has
     * shown there is at least one row. No matching rows, a null cursor or any exception all return
     * 0.
     */
    public static final int getMissedCount(String userid) {
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null,
                    "userId" + "=? and " + "call_type" + " in (?, ?, ?)",
                    new String[]{
                            userid, String.valueOf(0),
                            String.valueOf(4)
                    }, null, null, null);
            if (cursor == null) return 0;
            if (cursor.moveToNext()) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return 0;
    }

    /**
     * Counts missed calls with one friend. The friend is matched only in the encryptPhone form,
     * unlike the deletes and markHistoryRead, which also try the server form.
     */
    public static final int getMissedCountByFriend(String userId, String callee) {
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null,
                    "userId" + " = ? and " + "friendPhone" + " = ? and " + "call_type" + " in (?, ?)",
                    new String[]{
                            userId,
                            new HistoryBean().encryptPhone(userId, callee),
                            String.valueOf(0),
                            String.valueOf(4)
                    }, null, null, null);
            if (cursor == null) return 0;
            if (cursor.moveToNext()) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return 0;
    }

    /**
     * Stores one call for kexinId and returns false if either argument is null.
     * GuideManager.markCallGuideShown runs before the database is opened, so it takes effect even
     * if the insert later fails.
     */
    public static final boolean insertHistory(String kexinId, HistoryBean historyBean) {
        CMTracer.info(TAG, "insertHistory, userId:" + kexinId);
        if ((kexinId == null) || (historyBean == null)) return false;

        GuideManager.markCallGuideShown();
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        try {
            ContentValues values = new ContentValues();
            values.put("userId", kexinId);
            // Maps the bean to columns: phoneNumber goes to myPhone and countryCodeText to
            // friendPhone, both encrypted with kexinId; endTime goes to call_time, callCount to
            // call_type, and startTime to call_length. The readers below reverse this same
            // mapping, so changes must be made on both sides.
            values.put("myPhone", historyBean.encryptPhone(kexinId, historyBean.phoneNumber));
            values.put("friendPhone", historyBean.encryptPhone(kexinId, historyBean.countryCodeText));
            values.put("call_time", Long.valueOf(historyBean.endTime));
            values.put("call_type", Integer.valueOf(historyBean.callCount));
            values.put("call_length", Long.valueOf(historyBean.startTime));
            values.put("friend_country_code", Integer.valueOf(historyBean.areaCodeValue));
            values.put("my_country_code", Integer.valueOf(historyBean.secondaryAreaCode));
            long rowId = db.insert("tb_private_history", null, values);
            CMTracer.info(TAG, kexinId + ", insertHistory, historyBean.myPhone:" + historyBean.phoneNumber + ",historyBean.friendPhone: " + historyBean.countryCodeText + ",count:" + rowId);
            // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
            // success.
            if (rowId > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error(TAG, "insertHistory, e:" + e.getMessage());
        } finally {
            DatabaseManager.close(db, null);
        }
        return false;
    }

    /**
     * Builds the recent-calls list: one HistoryBean per distinct friend number. Rows are read
     * newest first, and only the first row seen for each number supplies the entry's details, so
     * each entry reflects that friend's latest call. A null userid gives an empty list.
     */
    public static final List getHistoryList(String userid, int max) {
        ArrayList list = new ArrayList();
        if (userid == null) return list;

        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null,
                    "userId" + "=?", new String[]{userid}, null, null,
                    "call_time" + " desc");
            if (cursor == null) return list;

            int callLenId = cursor.getColumnIndex("call_length");
            int callTypeId = cursor.getColumnIndex("call_type");
            int myPhoneId = cursor.getColumnIndex("myPhone");
            int friendPhoneId = cursor.getColumnIndex("friendPhone");
            int callTimeId = cursor.getColumnIndex("call_time");
            int friendCountryId = cursor.getColumnIndex("friend_country_code");
            int myCountryId = cursor.getColumnIndex("my_country_code");

            // One entry per friend phone; later rows only add to the first entry's missed count
            HashMap map = new HashMap();
            // Only friend numbers of five or more characters drawn from digits, p, w, #, + and *
            // are kept. For example, "12345" passes, while "1234" and "12a45" are skipped. The
            // pattern is anchored at both ends, so find acts as a whole-string match.
            Pattern p = Pattern.compile("^[0-9pw#+*]+$");
            while (cursor.moveToNext()) {
                HistoryBean his = new HistoryBean();
                his.countryCodeText = his.decryptPhone(userid, cursor.getString(friendPhoneId));
                if (StringHelper.isEmpty(his.countryCodeText) || (his.countryCodeText.length() < 5) || (!p.matcher(his.countryCodeText).find())) {
                    continue;
                }
                his.callCount = cursor.getInt(callTypeId);
                // A row of type 0 or 4 contributes 1 to durationValue; any other type contributes
                // 0.
                if ((his.callCount == 0) || (his.callCount == 4)) {
                    his.durationValue += 1;
                }
                // For example, three rows for one number, read newest first with types 0, 1 and 4,
                // give one entry whose durationValue is 1 + 0 + 1 = 2.
                if (map.containsKey(his.countryCodeText)) {
                    ((HistoryBean) map.get(his.countryCodeText)).durationValue += his.durationValue;
                } else {
                    map.put(his.countryCodeText, his);
                    // The remaining fields are decoded only for a number's first row, because
                    // later rows are never added to the list.
                    his.startTime = cursor.getLong(callLenId);
                    his.phoneNumber = his.decryptPhone(userid, cursor.getString(myPhoneId));
                    his.areaCodeValue = cursor.getInt(friendCountryId);
                    his.secondaryAreaCode = cursor.getInt(myCountryId);
                    his.endTime = cursor.getLong(callTimeId);
                    list.add(his);
                    // A max of -1 means no limit. The check runs only after an add, so a max of 0
                    // still returns one entry. Returning from inside the try still runs the
                    // finally block, so the database and cursor are closed.
                    if ((max != -1) && (list.size() >= max)) {
                        return list;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return list;
    }

    /**
     * Lists every call with one friend, newest first, with no merging by number and no number
     * check. Stored rows may hold either encrypted form of the friend number. countryCodeText is
     * filled from the friendKexinId argument rather than by decrypting the column, so rows in both
     * forms read back the same.
     */
    public static final List getHistoryByFriend(String kexinId, String friendKexinId) {
        ArrayList list = new ArrayList();
        if ((kexinId == null) || (friendKexinId == null)) return list;
        String cNumber = new HistoryBean().encryptPhone(kexinId, friendKexinId);
        String cNumberforServer = new HistoryBean().encryptPhoneForServer(kexinId, friendKexinId);
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null,
                    "userId" + "=? and ( " + "friendPhone" + "=? or " + "friendPhone" + " =? )",
                    new String[]{kexinId, cNumber, cNumberforServer}, null, null, "call_time" + " desc");
            if (cursor == null) return list;
            int idId = cursor.getColumnIndex("_id");
            int callLenId = cursor.getColumnIndex("call_length");
            int callTypeId = cursor.getColumnIndex("call_type");
            int myPhoneId = cursor.getColumnIndex("myPhone");
            int callTimeId = cursor.getColumnIndex("call_time");
            int friendCountryId = cursor.getColumnIndex("friend_country_code");
            int myCountryId = cursor.getColumnIndex("my_country_code");

            Pattern p = Pattern.compile("^[0-9pw#+*]+$");
            while (cursor.moveToNext()) {
                HistoryBean his = new HistoryBean();
                // historyType receives the row's _id, the kind of value deleteHistoryById expects.
                his.historyType = cursor.getInt(idId);
                his.startTime = cursor.getLong(callLenId);
                his.callCount = cursor.getInt(callTypeId);
                his.phoneNumber = his.decryptPhone(kexinId, cursor.getString(myPhoneId));
                his.countryCodeText = friendKexinId;
                his.areaCodeValue = cursor.getInt(friendCountryId);
                his.secondaryAreaCode = cursor.getInt(myCountryId);
                his.endTime = cursor.getLong(callTimeId);
                list.add(his);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return list;
    }

    /**
     * Groups rows the same way as getHistoryList but keeps only call types -1, 0, 4 and -2. Calls
     * already marked read therefore still appear. Only types 0 and 4 add to durationValue, so a
     * friend whose calls are all read is listed with durationValue 0.
     */
    public static final List getMissedHistoryList(String kexinId, int number) {
        ArrayList list = new ArrayList();
        if (kexinId == null) return list;

        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null,
                    "userId" + " = ? and ( " + "call_type" + " = ? or " + "call_type" + " = ? or " + "call_type" + " = ? or " + "call_type" + " = ? ) ",
                    new String[]{
                            kexinId,
                            "-1",
                            "0",
                            "4",
                            "-2"
                    }, null, null, "call_time" + " desc");
            if (cursor == null) return list;

            int callLenId = cursor.getColumnIndex("call_length");
            int callTypeId = cursor.getColumnIndex("call_type");
            int myPhoneId = cursor.getColumnIndex("myPhone");
            int friendPhoneId = cursor.getColumnIndex("friendPhone");
            int callTimeId = cursor.getColumnIndex("call_time");
            int friendCountryId = cursor.getColumnIndex("friend_country_code");
            int myCountryId = cursor.getColumnIndex("my_country_code");

            HashMap map = new HashMap();
            Pattern p = Pattern.compile("^[0-9pw#+*]+$");
            while (cursor.moveToNext()) {
                HistoryBean his = new HistoryBean();
                his.countryCodeText = his.decryptPhone(kexinId, cursor.getString(friendPhoneId));
                if (StringHelper.isEmpty(his.countryCodeText) || (his.countryCodeText.length() < 5) || (!p.matcher(his.countryCodeText).find())) {
                    continue;
                }
                his.callCount = cursor.getInt(callTypeId);
                if ((his.callCount == 0) || (his.callCount == 4)) {
                    his.durationValue += 1;
                }
                if (map.containsKey(his.countryCodeText)) {
                    ((HistoryBean) map.get(his.countryCodeText)).durationValue += his.durationValue;
                } else {
                    map.put(his.countryCodeText, his);
                    his.startTime = cursor.getLong(callLenId);
                    his.phoneNumber = his.decryptPhone(kexinId, cursor.getString(myPhoneId));
                    his.areaCodeValue = cursor.getInt(friendCountryId);
                    his.secondaryAreaCode = cursor.getInt(myCountryId);
                    his.endTime = cursor.getLong(callTimeId);
                    list.add(his);
                    // A number of -1 means no limit. Any other value stops the scan once that many
                    // distinct friends have been collected, and 0 still yields one entry.
                    if ((number != -1) && (list.size() >= number)) {
                        return list;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return list;
    }

    // Call types 0 and 4 with this friend become -1 and -2
    public static final boolean markHistoryRead(String userid, String callee) {
        if (StringHelper.isEmpty(userid) || StringHelper.isEmpty(callee)) {
            return false;
        }
        // Both encrypted forms of the friend number are built so that rows stored in either form
        // are updated.
        String friendPhonefor10D = new HistoryBean().encryptPhoneForServer(userid, callee);
        String friendPhone = new HistoryBean().encryptPhone(userid, callee);
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        // Both updates run in one transaction. If an exception skips setTransactionSuccessful,
        // endTransaction rolls back whatever the first update changed.
        db.beginTransaction();
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("call_type", Integer.valueOf(-1));
            result = db.update("tb_private_history", values, "userId" + "=? and (" + "friendPhone" + " = ? or " + "friendPhone" + " =? ) and " + "call_type" + "=?",
                    new String[]{userid, friendPhone, friendPhonefor10D, String.valueOf(0)});
            values.clear();
            values.put("call_type", Integer.valueOf(-2));
            // The second update's row count is added to the first, so result is the total number
            // of calls re-typed from 0 or 4.
            result += db.update("tb_private_history", values, "userId" + "=? and (" + "friendPhone" + " = ? or " + "friendPhone" + " =? ) and " + "call_type" + "=?",
                    new String[]{userid, friendPhone, friendPhonefor10D, String.valueOf(4)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.close(db, null);
        }
        // True when the two updates together changed at least one row. Empty arguments, or a
        // friend with no type-0 or type-4 rows, give false.
        return result > 0;
    }

    /** Opens the database that holds the private call history. */
    public static void init() {
        openDatabase(app.core2.AppSession.getInstance().getContext());
    }
}
