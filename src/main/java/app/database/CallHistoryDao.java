/*
 * Reads and writes call history in four SQLite tables, each opened through DbManager with a
 * password and closed in a finally block by every method that opens one. The methods come in pairs
 * that share column layouts and value codes: saveVirtualCallHistory and loadVirtualCallHistory for
 * KBriveToCallHistoryTable, saveCallHistory and loadCallHistory for callHistoryTable,
 * insertCallLog and loadVoipCallLogs for calllog, and savePrivateHistory and loadPrivateHistory
 * for tb_private_history. Loaders that need friend data look rows up in the session's owned friend
 * list and drop rows with no match. loadFriendHistory builds on loadPrivateHistory and wraps each
 * bean in a Friend, the element type saveVirtualCallHistory expects. Exceptions are printed and
 * swallowed, so callers get partial lists, null, false or 0 instead of errors.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.calls.CallRecord;
import app.circle.FriendList;
import app.contact.Contact;
import app.core2.AppSession;
import app.db2.DatabaseManager;
import app.db2.HiddenContactDao2;
import app.util.PhoneUtils;
import app.util.StringHelper;
import call.alert.CallPlusManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;

/**
 * Holds only static methods and is abstract, so it is used without instances.
 */
public abstract class CallHistoryDao {

    /**
     * 获取虚拟号码表中保存的记录
     *
     * @param password 用于打开数据库
     * @return 通话记录, 数据库无法打开时返回 null
     */
    public static List loadVirtualCallHistory(String password) {
        // An empty password returns null before any database is opened, the same result as a
        // failed open.
        if (StringHelper.isEmpty(password)) {
            return null;
        }
        SQLiteDatabase db = DbManager.getInstance().openTempDb(password);
        if (db == null) {
            DbManager.closeQuietly(db, null);
            return null;
        }
        Cursor cursor = null;
        List list = null;
        try {
            // The list is created before the query, so an exception part way through still returns
            // the rows read so far rather than null.
            list = new ArrayList();
            cursor = db.query("KBriveToCallHistoryTable", null, null, null, null, null, null);
            if (cursor != null) {
                // Column indexes are looked up once per cursor, and the names must match those
                // written by saveVirtualCallHistory.
                int keyIndex = cursor.getColumnIndex("BriveToHistory_field2");
                int fromPhoneIndex = cursor.getColumnIndex("BriveToHistory_field5");
                int toPhoneIndex = cursor.getColumnIndex("BriveToHistory_field6");
                int missedIndex = cursor.getColumnIndex("BriveToHistory_field8");
                int missedPhoneIndex = cursor.getColumnIndex("BriveToHistory_field9");
                int missedPhoneIndex2 = cursor.getColumnIndex("BriveToHistory_field10");
                int missedPhoneIndex3 = cursor.getColumnIndex("BriveToHistory_field11");
                int result_result = cursor.getColumnIndex("CallHistory_field12");
                HistoryBean cl;
                while (cursor.moveToNext()) {
                    cl = new HistoryBean();
                    cl.authorityId = cursor.getInt(keyIndex);
                    cl.phoneNumber = cursor.getString(fromPhoneIndex);
                    cl.countryCodeText = cursor.getString(toPhoneIndex);
                    // field10 holds seconds as text, possibly fractional, and is scaled to
                    // milliseconds, e.g. "1700.5" becomes 1700500. Null or non-numeric text throws
                    // and ends the loop with the rows read so far.
                    cl.endTime = (long) (Double.valueOf(cursor.getString(missedPhoneIndex2)) * 1000);
                    // field11 holds either an outcome word or a formatted duration, and together
                    // with the field12 flag it decodes the callCount code chosen by the switch in
                    // saveVirtualCallHistory.
                    String currentValue = cursor.getString(missedPhoneIndex3);
                    // Declined with a nonzero flag must be tested before plain Declined, otherwise
                    // every declined row would decode as 4 instead of -2.
                    if (currentValue.equals("Declined") && cursor.getInt(result_result) != 0) {
                        cl.callCount = -2;
                    } else if (currentValue.equals("missed")) {
                        // Missed with flag 0 gives 0, and any other flag gives -1, matching the
                        // save side.
                        cl.callCount = cursor.getInt(result_result) == 0 ? 0 : -1;
                    } else if (currentValue.equals("Unanswered")) {
                        cl.callCount = 2;
                    } else if (currentValue.equals("Declined")) {// Declined
                        cl.callCount = 4;
                    } else {
                        // Any other text is taken as a completed call's duration. Save writes
                        // durations for codes 1 and 3, so both come back as 1.
                        cl.callCount = 1;
                        // For example, "05:30" gives 330000 ms, and this duration is stored in
                        // startTime.
                        long duration = parseDuration(currentValue);
                        cl.startTime = duration;
                    }
                    // Only the prefixes +86 and 86 give 86, and every other number defaults to 1.
                    // The same rule is applied to countryCodeText below.
                    if (cl.phoneNumber.startsWith("+86") || cl.phoneNumber.startsWith("86")) {
                        cl.secondaryAreaCode = 86;
                    } else {
                        cl.secondaryAreaCode = 1;
                    }
                    if (cl.countryCodeText.startsWith("+86") || cl.countryCodeText.startsWith("86")) {
                        cl.areaCodeValue = 86;
                    } else {
                        cl.areaCodeValue = 1;
                    }
                    list.add(cl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, cursor);
        }
        return list;
    }

    /**
     * 把 mm:ss 或 hh:mm:ss 形式的时长转换为毫秒, 无法解析时返回 0
     */
    public static long parseDuration(String result) {
        // Hours are folded into minutes first, e.g. "1:02:03" gives 62 minutes and 3 seconds, so
        // 3723 s and 3723000 ms. Any other part count, such as "45" or "", returns 0. A
        // non-numeric part throws before timeCall is assigned, so it also returns 0.
        long timeCall = 0;
        try {
            String[] numbers = result.split(":");
            int minute;
            int sec;
            if (numbers.length == 2) {
                minute = Integer.parseInt(numbers[0]);
                sec = Integer.parseInt(numbers[1]);
                // The value is in seconds here, and the scaling to milliseconds happens once at
                // the return.
                timeCall = minute * 60 + sec;
            } else if (numbers.length == 3) {
                minute = Integer.parseInt(numbers[0]) * 60 + Integer.parseInt(numbers[1]);
                sec = Integer.parseInt(numbers[2]);
                timeCall = minute * 60 + sec;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeCall * 1000;
    }

    /**
     * 保存虚拟号码数据库中的电话记录
     *
     * @param callHistory 通话记录列表 (Friend)
     * @param password    用于打开数据库
     */
    public static void saveVirtualCallHistory(List callHistory, String password) {
        // A null or empty list returns without opening the database.
        if (callHistory == null || callHistory.isEmpty()) {
            return;
        }
        SQLiteDatabase db = DbManager.getInstance().openTempDb(password);
        if (db == null) {
            DbManager.closeQuietly(db, null);
            return;
        }
        try {
            // Each row is inserted separately, with no transaction, so an exception stops the loop
            // and keeps the rows already inserted. Nothing here deletes older rows, so saving
            // again appends.
            for (int i = 0; i < callHistory.size(); ++i) {
                // Every element must be a Friend with a non-null historyBean. Otherwise the cast
                // or dereference throws and saving stops at that element.
                Friend friend = (Friend) callHistory.get(i);
                ContentValues contentValues = new ContentValues();
                // field1 stores the element's position in the list, starting at 0.
                contentValues.put("BriveToHistory_field1", i);
                contentValues.put("BriveToHistory_field2", Integer.valueOf(friend.historyBean.authorityId));
                contentValues.put("BriveToHistory_field3", Long.valueOf(friend.userId));
                contentValues.put("BriveToHistory_field4", Long.valueOf(friend.kID));
                contentValues.put("BriveToHistory_field5", friend.historyBean.phoneNumber);
                contentValues.put("BriveToHistory_field6", friend.historyBean.countryCodeText);
                contentValues.put("BriveToHistory_field7", friend.historyBean.getDisplayName());
                // field8 flags code 2 (unanswered) and field9 flags codes 0 and 4.
                // loadVirtualCallHistory does not read either back.
                if (friend.historyBean.callCount == 2) {
                    contentValues.put("BriveToHistory_field8", 1);
                } else {
                    contentValues.put("BriveToHistory_field8", 0);
                }
                if (friend.historyBean.callCount == 0 || friend.historyBean.callCount == 4) {
                    contentValues.put("BriveToHistory_field9", 1);
                } else {
                    contentValues.put("BriveToHistory_field9", 0);
                }

                // Integer division drops the milliseconds, e.g. 1700500 is stored as 1700 and read
                // back as 1700000.
                contentValues.put("BriveToHistory_field10", Long.valueOf(friend.historyBean.endTime / 1000L));
                int callType = friend.historyBean.callCount;
                int is = 0;
                String resultRs = "";
                // Maps the code to outcome text and flag: -1 and 0 give missed with flag 1 or 0,
                // -2 and 4 give Declined with flag 1 or 0, and 2 gives Unanswered. Codes 1 and 3
                // give a duration with flag 1. Unlisted codes leave "" and 0, which the loader
                // reads back as code 1 with zero duration.
                switch (callType) {
                    case 3:
                        // The formatted text has to parse with parseDuration, as mm:ss or
                        // hh:mm:ss, for the duration to survive the round trip.
                        resultRs = CallPlusManager.formatDuration(friend.historyBean.startTime / 1000L);
                        is = 1;
                        break;
                    case 1:
                        resultRs = CallPlusManager.formatDuration(friend.historyBean.startTime / 1000L);
                        is = 1;
                        break;
                    case -1:
                        resultRs = "missed";
                        is = 1;
                        break;
                    case 0:
                        resultRs = "missed";
                        is = 0;
                        break;
                    case 2:
                        resultRs = "Unanswered";
                        is = 0;
                        break;
                    case -2:
                        resultRs = "Declined";
                        is = 1;
                        break;
                    case 4:
                        resultRs = "Declined";
                        is = 0;
                        break;
                }
                contentValues.put("BriveToHistory_field11", resultRs);
                contentValues.put("CallHistory_field12", is);
                db.insert("KBriveToCallHistoryTable", null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, null);
        }
    }

    /**
     * 读取 callHistoryTable 中的通话记录, 只保留能找到好友的记录
     *
     * @param password 用于打开数据库
     * @return 通话记录
     */
    public static List loadCallHistory(String password, String userId) {
        // There is no empty-password check here, and only a failed open returns null.
        SQLiteDatabase db = DbManager.getInstance().openTempDb(password);
        if (db == null) {
            DbManager.closeQuietly(db, null);
            return null;
        }
        List list = null;
        Cursor cursor = null;
        try {
            list = new ArrayList();
            cursor = db.query("callHistoryTable", null, null, null, null, null, null);
            if (cursor != null) {
                int keyIndex = cursor.getColumnIndex("CallHistory_field2");
                int userIdIndex = cursor.getColumnIndex("CallHistory_field3");
                int ringingIndex = cursor.getColumnIndex("CallHistory_field4");
                int typeIndex = cursor.getColumnIndex("CallHistory_field5");
                int startTimeIndex = cursor.getColumnIndex("CallHistory_field6");
                int endTimeIndex = cursor.getColumnIndex("CallHistory_field7");
                int resultIndex = cursor.getColumnIndex("CallHistory_field8");
                CallRecord cl;
                Friend friend;
                while (cursor.moveToNext()) {
                    cl = new CallRecord();
                    // field3 holds the friend's user id as text. Non-numeric text throws and ends
                    // the loop with a partial list.
                    long kId = Long.parseLong(cursor.getString(userIdIndex));
                    // Rows whose user id has no friend in the session's owned friend list are
                    // dropped.
                    friend = AppSession.getInstance().getOwnedFriends().getByUserId(kId);
                    if (friend != null) {
                        cl.friendId = friend.kID;
                        cl.timeText = cursor.getString(startTimeIndex);
                        cl.callStatus = cursor.getString(endTimeIndex);
                        int callType = cursor.getInt(ringingIndex);
                        // field4 value 1 gives callType 2 and 0 gives 1, and other values keep the
                        // CallRecord default. This inverts saveCallHistory, where codes 1 and 4
                        // both store 0, so 4 reads back as 1.
                        if (callType == 1) {
                            cl.callType = 2;
                        } else if (callType == 0) {
                            cl.callType = 1;
                        }
                        cl.direction = cursor.getInt(typeIndex);
                        // The table stores neither count nor read state, so both are fixed at 1.
                        // msgId comes from the friend's contactsId rather than from the row.
                        cl.count = 1;
                        cl.msgId = friend.contactsId;
                        cl.state = cursor.getInt(keyIndex);
                        cl.isRead = 1;
                        list.add(cl);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, cursor);
        }
        return list;
    }

    /**
     * 保存通话记录到 callHistoryTable
     *
     * @param callHistory CallRecord 列表
     * @param password    用于打开数据库
     */
    public static void saveCallHistory(List callHistory, String password) {
        if (callHistory == null || callHistory.isEmpty()) {
            return;
        }
        SQLiteDatabase db = DbManager.getInstance().openTempDb(password);
        if (db == null) {
            DbManager.closeQuietly(db, null);
            return;
        }
        try {
            for (int i = 0; i < callHistory.size(); ++i) {
                CallRecord cl = (CallRecord) callHistory.get(i);
                ContentValues contentValues = new ContentValues();
                // field1 stores the list position, starting at 0.
                contentValues.put("CallHistory_field1", i);
                contentValues.put("CallHistory_field2", Integer.valueOf(cl.state));
                contentValues.put("CallHistory_field3", Long.valueOf(cl.friendUserId));
                // For a callType other than 1, 2 or 4, no field4 value is put into the row.
                if (cl.callType == 1 || cl.callType == 4) {
                    contentValues.put("CallHistory_field4", 0);
                } else if (cl.callType == 2) {
                    contentValues.put("CallHistory_field4", 1);
                }
                contentValues.put("CallHistory_field5", Integer.valueOf(cl.direction));
                contentValues.put("CallHistory_field6", cl.timeText);
                contentValues.put("CallHistory_field7", cl.callStatus);
                // field8 is written from contactName, but loadCallHistory does not read it.
                contentValues.put("CallHistory_field8", cl.contactName);
                db.insert("callHistoryTable", null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, null);
        }
    }

    /**
     * 读取 calllog 表中的 VoIP 通话记录, 只保留能找到好友的记录
     *
     * @param password 用于打开数据库
     */
    public static List loadVoipCallLogs(String password) {
        // The friend list is fetched before the database opens and is used below to filter and
        // enrich rows.
        FriendList fl = AppSession.getOrCreateInstance(AppSession.getInstance().getContext()).getOwnedFriends();
        SQLiteDatabase db = DbManager.getInstance().openFriendDb(password);
        if (db == null) {
            DbManager.closeQuietly(db, null);
            return null;
        }
        List list = null;
        Cursor cursor = null;
        try {
            list = new ArrayList();
            // The order clause is appended to the selection text, so only rows with isVoipCall = 1
            // are returned, highest id first.
            cursor = db.query("calllog", null, "isVoipCall = ?  order by id desc ",
                    new String[]{"1"}, null, null, null);
            int indexId = cursor.getColumnIndex("id");
            int indexKId = cursor.getColumnIndex("contactId");
            int indexCallDate = cursor.getColumnIndex("callDate");
            int indexCallTime = cursor.getColumnIndex("callTime");
            int indexCallType = cursor.getColumnIndex("callType");
            int indexIsMissedCall = cursor.getColumnIndex("isMissedCall");
            int indexphoneNumber = cursor.getColumnIndex("phoneNumber");
            int indexIsVoipCall = cursor.getColumnIndex("isVoipCall");
            int indexFriendKId = cursor.getColumnIndex("authorityId");
            int indexKeyid = cursor.getColumnIndex("kId");
            while (cursor.moveToNext()) {
                CallRecord cl = new CallRecord();
                // This column-to-field mapping mirrors insertCallLog, e.g. kId goes to friendId,
                // contactId to msgId, authorityId to state, isMissedCall to direction and
                // isVoipCall to count.
                cl.recordId = cursor.getInt(indexId);
                cl.friendId = cursor.getInt(indexKeyid);
                cl.timeText = cursor.getString(indexCallDate);
                cl.callStatus = cursor.getString(indexCallTime);
                cl.callType = cursor.getInt(indexCallType);
                cl.direction = cursor.getInt(indexIsMissedCall);
                cl.phoneNumber = cursor.getString(indexphoneNumber);
                cl.count = cursor.getInt(indexIsVoipCall);
                cl.msgId = cursor.getInt(indexKId);
                cl.state = cursor.getInt(indexFriendKId);
                // Rows whose kId has no friend are skipped. The friend supplies the name, its
                // phoId into duration and its userId into friendUserId.
                Friend friend = fl.getByKid(cl.friendId);
                if (friend != null) {
                    cl.contactName = friend.getName();
                    cl.duration = friend.phoId;
                    cl.friendUserId = friend.userId;
                    list.add(cl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, cursor);
        }
        return list;
    }

    /**
     * 读取 tb_private_history 中的通话记录, 号码无效的记录会被跳过
     *
     * @param password 用于打开数据库
     * @return 通话记录
     */
    public static final ArrayList<HistoryBean> loadPrivateHistory(String password) {
        ArrayList<HistoryBean> list = new ArrayList<HistoryBean>();
        SQLiteDatabase db = DbManager.getInstance().openFriendDb(password);
        // Returns null when the database cannot be opened or the cursor is null, and an empty list
        // when no row passes the filter.
        if (db == null) {
            DbManager.closeQuietly(db, null);
            return null;
        }
        Cursor cursor = null;
        try {
            // Newest call_time first.
            cursor = db.query("tb_private_history", null, null, null, null, null, "call_time desc");
            if (cursor == null) {
                return null;
            }
            int index_keyId = cursor.getColumnIndex("userId");
            int index_call_length = cursor.getColumnIndex("call_length");
            int index_call_type = cursor.getColumnIndex("call_type");
            int index_phoNo = cursor.getColumnIndex("myPhone");
            int index_friend_phone = cursor.getColumnIndex("friendPhone");
            int index_call_time = cursor.getColumnIndex("call_time");
            int index_friend_country_code = cursor.getColumnIndex("friend_country_code");
            int index_my_country_code = cursor.getColumnIndex("my_country_code");
            // The anchors make the whole number consist only of digits, p, w, #, + and *.
            Pattern p = Pattern.compile("^[0-9pw#+*]+$");
            HistoryBean bean = null;
            while (cursor.moveToNext()) {
                bean = new HistoryBean();
                bean.authorityId = cursor.getInt(index_keyId);
                // The decimal text of authorityId is the key for decryptPhone. savePrivateHistory
                // encrypts with the same text, so changing either side breaks reading existing
                // rows.
                String pakey = bean.authorityId + "";
                bean.countryCodeText = bean.decryptPhone(pakey, cursor.getString(index_friend_phone));
                // A row is kept only if the friend number decrypts to at least 5 allowed
                // characters. For example, "+86138" passes, while "1234" and "12a45" are skipped.
                if (!StringHelper.isEmpty(bean.countryCodeText) && bean.countryCodeText.length() >= 5 && p.matcher(
                        bean.countryCodeText).find()) {
                    bean.callCount = cursor.getInt(index_call_type);
                    // Codes 0 and 4 increment durationValue from its initial value. These are the
                    // same codes saveVirtualCallHistory flags in field9.
                    if (bean.callCount == 0 || bean.callCount == 4) {
                        bean.durationValue++;
                    }
                    // call_length goes to startTime and call_time to endTime, mirroring the
                    // columns savePrivateHistory fills.
                    bean.startTime = cursor.getLong(index_call_length);
                    bean.phoneNumber = bean.decryptPhone(pakey, cursor.getString(index_phoNo));
                    bean.areaCodeValue = cursor.getInt(index_friend_country_code);
                    bean.secondaryAreaCode = cursor.getInt(index_my_country_code);
                    bean.endTime = cursor.getLong(index_call_time);
                    list.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, cursor);
        }
        return list;
    }

    /**
     * 把 tb_private_history 中的通话记录转换为 Friend 列表, 并补全显示名
     *
     * @param password 用于打开数据库
     * @return Friend 列表, 没有记录时返回 null
     */
    public static final ArrayList<Friend> loadFriendHistory(String password) {
        // Null or empty history returns null, not an empty list.
        ArrayList<HistoryBean> historyBeans = loadPrivateHistory(password);
        if (historyBeans == null || historyBeans.isEmpty()) {
            return null;
        }
        int n = historyBeans.size();
        ArrayList<Friend> friendHistorys = new ArrayList<Friend>();
        Context context = AppSession.getInstance().getContext();
        for (int i = 0; i < n; ++i) {
            HistoryBean bean = historyBeans.get(i);
            Friend fd = new Friend();
            // Hidden contacts are searched first, then device contacts by the friend number. If
            // both miss, the bean keeps whatever display text it already had.
            Contact contact = HiddenContactDao2.findContactByPhone(bean.countryCodeText, context);
            if (contact == null) {
                HistoryBean pc = PhoneUtils.findContactByNumber(context, bean.countryCodeText);
                if (pc != null) {
                    // isRead is set only when the match came from PhoneUtils. In the other branch,
                    // lastUpdateTime carries the hidden contact's contactId.
                    bean.isRead = true;
                    bean.displayText = pc.getDisplayName();
                    bean.lastUpdateTime = pc.lastUpdateTime;
                }
            } else {
                bean.displayText = contact.displayName;
                bean.lastUpdateTime = contact.contactId;
            }

            fd.authorityId = bean.authorityId;
            // sortKey and nickName share the display name, which is taken after the lookups above.
            fd.sortKey = fd.nickName = bean.getDisplayName();
            // The bean travels inside the Friend as historyBean, which is where
            // saveVirtualCallHistory reads it from.
            fd.historyBean = bean;
            friendHistorys.add(fd);
        }
        return friendHistorys;
    }

    /**
     * 保存一条记录到 tb_private_history, 号码加密后写入
     *
     * @return 插入成功返回 true
     */
    public static final boolean savePrivateHistory(HistoryBean bean, String password) {
        // A null password or bean returns false without opening the database.
        if (password != null && bean != null) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(password);
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("userId", Integer.valueOf(bean.authorityId));
                // Both numbers are encrypted with the authorityId text as the key, the same key
                // loadPrivateHistory uses to decrypt.
                contentValues.put("myPhone", bean.encryptPhone("" + bean.authorityId, bean.phoneNumber));
                contentValues.put("friendPhone", bean.encryptPhone("" + bean.authorityId, bean.countryCodeText));
                contentValues.put("call_time", Long.valueOf(bean.endTime));
                contentValues.put("call_type", Integer.valueOf(bean.callCount));
                contentValues.put("call_length", Long.valueOf(bean.startTime));
                contentValues.put("friend_country_code", Integer.valueOf(bean.areaCodeValue));
                contentValues.put("my_country_code", Integer.valueOf(bean.secondaryAreaCode));
                // SQLiteDatabase.insert returns -1 on failure, so the comparison with 0 turns that
                // into false. Any exception also gives false.
                return db.insert("tb_private_history", null, contentValues) > 0L;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                DatabaseManager.closeQuietly(db, null);
            }
        }
        return false;
    }

    /**
     * 保存一条记录到 calllog 表
     *
     * @return 新记录的行号, 失败时返回 0 或 -1
     */
    public static long insertCallLog(CallRecord cl, String password) {
        // Returns 0 when cl or password is null or when an exception occurs before insert returns.
        // Otherwise it returns insert's row id, which is -1 on failure.
        long rowId = 0L;
        if (cl != null && password != null) {
            SQLiteDatabase db = DbManager.getInstance().openFriendDb(password);
            ContentValues contentValues = new ContentValues();
            try {
                // These columns are the ones loadVoipCallLogs reads, except hasRead, which it
                // ignores. recordId and phoneNumber are not written.
                contentValues.put("contactId", Long.valueOf(cl.msgId));
                contentValues.put("callDate", cl.timeText);
                contentValues.put("callTime", cl.callStatus);
                contentValues.put("kId", Long.valueOf(cl.friendId));
                contentValues.put("callType", Integer.valueOf(cl.callType));
                contentValues.put("isMissedCall", Integer.valueOf(cl.direction));
                contentValues.put("authorityId", Integer.valueOf(cl.state));
                contentValues.put("isVoipCall", Integer.valueOf(cl.count));
                contentValues.put("hasRead", Integer.valueOf(cl.isRead));
                rowId = db.insert("calllog", null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbManager.closeQuietly(db, null);
            }
            return rowId;
        }
        return 0L;
    }
}
