/*
 * Reads circle lists, circle membership rows and temporary chat circles from a block or cloud
 * database opened through DbManager.openDb. It also writes circles and circle members into the
 * friend database. Each loader walks its whole table into an ArrayList of Circle or GroupChatInfo,
 * and each saver inserts one row per list element. Handles come from DbManager's cache and
 * closeQuietly closes only the cursor, so the databases stay open until DbManager.closeDatabases.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.circle.Circle;
import app.circle.groupmsg.GroupChatInfo;
import app.storage2.AppUtils;
import app.util.StringUtil;

public abstract class CircleDb {
    /**
     * Returns null when openDb gives no handle (a path matching none of its patterns, or a missing
     * file) or the query gives no cursor, and an empty table gives an empty list. On an exception
     * the stack trace is printed and the rows read so far are returned, or null if the failure
     * came before the list was created.
     */
    public static ArrayList loadCircles(String fullPath) {
        SQLiteDatabase db = DbManager.getInstance().openDb(fullPath);
        Cursor cursor = null;
        if (db != null) {
            ArrayList circles = null;
            try {
                cursor = db.query("circlelist", null, null, null, null, null, null);
                if (cursor == null) {
                    return null;
                }
                int colIdx_circleId = cursor.getColumnIndex("Cirlist_field1");
                int colIdx_id = cursor.getColumnIndex("Cirlist_field2");
                int colIdx_name = cursor.getColumnIndex("Cirlist_field3");
                int colIdx_authorityId = cursor.getColumnIndex("Cirlist_field5");
                int colIdx_creatorId = cursor.getColumnIndex("Cirlist_field6");
                int colIdx_did = cursor.getColumnIndex("Cirlist_field7");

                circles = new ArrayList();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long circleId = cursor.getLong(colIdx_circleId);
                    long id = cursor.getLong(colIdx_id);
                    long creatorId = cursor.getLong(colIdx_creatorId);
                    int did = cursor.getInt(colIdx_did);
                    int authorityId = cursor.getInt(colIdx_authorityId);

                    String name = cursor.getString(colIdx_name);
                    // The stored name is passed through AppUtils.decryptText with the row's
                    // authorityId, so authorityId has to be read before the name is used.
                    name = AppUtils.decryptText(name, authorityId);

                    // Every circle is built with an empty string as its fifth argument and gets
                    // ownerIndex 0, which saveCircles writes to the isHidden column.
                    Circle circle = new Circle(circleId, creatorId, name, did, "", id, authorityId);
                    circle.ownerIndex = 0;
                    circles.add(circle);
                    cursor.moveToNext();
                }
                return circles;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbManager.closeQuietly(db, cursor);
            }
            return circles;
        }
        return null;
    }

    /**
     * Follows the same return rules as loadCircles: null without a handle or cursor, and the
     * partial list after an exception. Each circledata row becomes a GroupChatInfo whose
     * contactId, userId, groupId and status come from fields 1, 3, 4 and 5.
     */
    public static ArrayList loadCircleData(String fullPath) {
        SQLiteDatabase db = DbManager.getInstance().openDb(fullPath);
        Cursor cursor = null;
        if (db != null) {
            ArrayList groupList = null;
            try {
                cursor = db.query("circledata", null, null, null, null, null, null);
                if (cursor == null) {
                    return null;
                }
                int colIdx_Cid = cursor.getColumnIndex("Cirdata_field1");
                cursor.getColumnIndex("Cirdata_field2");
                int colIdx_uId = cursor.getColumnIndex("Cirdata_field3");
                int colIdx_kId = cursor.getColumnIndex("Cirdata_field4");
                int colIdx_status = cursor.getColumnIndex("Cirdata_field5");
                cursor.getColumnIndex("Cirdata_field6");

                groupList = new ArrayList();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    GroupChatInfo temp = new GroupChatInfo();
                    long cId = cursor.getLong(colIdx_Cid);
                    long uId = cursor.getLong(colIdx_uId);
                    int kId = cursor.getInt(colIdx_kId);
                    int status = cursor.getInt(colIdx_status);

                    temp.contactId = cId;
                    temp.userId = uId;
                    temp.groupId = kId;
                    temp.status = status;
                    // displayName is the text form of the field-4 integer, so a kId of 42 gives
                    // the displayName "42". saveCircleMembers writes this value to data2.
                    temp.displayName = cursor.getInt(colIdx_kId) + "";

                    groupList.add(temp);
                    cursor.moveToNext();
                }
                return groupList;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbManager.closeQuietly(db, cursor);
            }
            return groupList;
        }
        return null;
    }

    /**
     * Returns without writing when the path is empty or the list is null or empty. A
     * non-GroupChatInfo element, or a friend database that cannot be opened, throws inside the
     * try. The catch prints it and the loop stops, so earlier rows stay inserted and later ones
     * are skipped.
     */
    public static void saveCircleMembers(ArrayList members, String filePath) {
        if (StringUtil.isEmpty(filePath)) return;
        if (null == members || members.isEmpty()) return;

        SQLiteDatabase db = DbManager.getInstance().openFriendDb(filePath);
        try {
            for (int i = 0, size = members.size(); i < size; i++) {
                GroupChatInfo temp = (GroupChatInfo) members.get(i);
                ContentValues cv = new ContentValues();
                cv.put("cId", temp.contactId);
                cv.put("data1", temp.userId);
                cv.put("kId", temp.groupId);
                cv.put("data2", temp.displayName);

                // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing.
                // That result is not checked, so one bad row does not stop the others.
                db.insert("circlemember", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, null);
        }
    }

    /**
     * Uses the same guards and failure handling as saveCircleMembers, with Circle elements written
     * to the circle table.
     */
    public static void saveCircles(ArrayList circles, String filePath) {
        if (StringUtil.isEmpty(filePath)) return;
        if (null == circles || circles.isEmpty()) return;

        SQLiteDatabase db = DbManager.getInstance().openFriendDb(filePath);

        try {
            for (int i = 0, size = circles.size(); i < size; i++) {
                Circle circle = (Circle) circles.get(i);
                ContentValues cv = new ContentValues();
                cv.put("circle_name", circle.name);
                cv.put("circleId", circle.circleId);
                cv.put("data1", circle.creatorId);
                // Column names differ from the fields: flags goes to authorityId, ownerIndex to
                // isHidden and createTime to data9, and data8 is always an empty string.
                cv.put("authorityId", circle.flags);
                cv.put("data8", "");
                cv.put("isHidden", circle.ownerIndex);
                cv.put("data9", circle.createTime);

                db.insert("circle", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, null);
        }
    }

    /**
     * Reads chattempcircle with the same null and exception rules as loadCircles.
     */
    public static ArrayList loadTempCircles(String fullPath) {
        SQLiteDatabase db = DbManager.getInstance().openDb(fullPath);
        Cursor cursor = null;
        if (db != null) {
            ArrayList groupList = null;
            try {
                cursor = db.query("chattempcircle", null, null, null, null, null, null);
                if (cursor == null) {
                    return null;
                }
                int colIdx_Cid = cursor.getColumnIndex("Tmpcir_field1");
                int colIdx_kId = cursor.getColumnIndex("Tmpcir_field2");
                int colIdx_names = cursor.getColumnIndex("Tmpcir_field5");
                int colIdx_status = cursor.getColumnIndex("Tmpcir_field7");
                int colIdx_version = cursor.getColumnIndex("Tmpcir_field3");

                groupList = new ArrayList();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long cId = cursor.getLong(colIdx_Cid);
                    long kId = cursor.getLong(colIdx_kId);
                    long version = cursor.getLong(colIdx_version);
                    int status = cursor.getInt(colIdx_status);
                    String names = cursor.getString(colIdx_names);

                    GroupChatInfo temp = new GroupChatInfo();
                    temp.contactId = cId;
                    // The version column (Tmpcir_field3) is stored in userId. status comes from
                    // field 7, and displayName holds the raw field-5 string with no decryption.
                    temp.userId = version;
                    temp.groupId = kId;
                    temp.status = status;
                    temp.displayName = names;
                    groupList.add(temp);
                    cursor.moveToNext();
                }
                return groupList;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbManager.closeQuietly(db, cursor);
            }
            return groupList;
        }
        return null;
    }
}
