/*
 * Static helpers read and write the password-manager SQLite tables: tb_password_manager holds each
 * user's categories, tb_password_child holds one row per saved entry (title, icon, timestamps,
 * photo paths in data1), and tb_password_details holds that entry's fields, linked by did and
 * grouped by group_id. Every method that touches the database gets it from getDatabase and
 * releases it through DatabaseManager in a finally block. Multi-row writes run inside one
 * transaction and report failure by returning false, -1 or nothing rather than throwing. New entry
 * ids and category pids are computed as a max plus one by queryPasswordDetailsMaxId and
 * queryPasswordItemMaxId before inserting. Detail fields are stored through encryptField in
 * data1/data2, and updateAllDetails moves rows that still hold plain name/value into that form.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import app.core2.AppSession;
import app.resources.ArrayIds;
import app.util.CMTracer;
import app.util.PathUtil2;
import app.util.StringHelper;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public abstract class PasswordTableOperation {

    public static Map cache = new HashMap();

    /**
     * update password photos
     */
    public static final boolean updatePasswordPhotos(int id, String data,
                                                     Context context) {
        getDatabase(context);
        SQLiteDatabase db = getDatabase(context);

        // Only data1 of the child row with this id is rewritten, inside a transaction. The
        // returned flag is false only when update throws; an id with no matching row still returns
        // true, because the affected-row count is not checked.
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("data1", data);
            String where = "id=?";
            String[] whereValue = {String.valueOf(id)};
            db.update("tb_password_child", values, where, whereValue);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", "updatePasswordPhotos == " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.closeDatabase(context);
        }

        return true;
    }

    /**
     * save password photos as a "=" separated list of paths
     */
    public static final void savePasswordPhotos(int id, ArrayList list, Context context) {
        // A non-positive id or a null or empty list returns without writing, so this method never
        // replaces an existing photo string with an empty one.
        if (id <= 0 || list == null || list.size() < 1)
            return;

        // Each path, after PathUtil2.removePrefix, is written between '=' marks, with one leading
        // and one trailing mark. Two paths p and q become "=p=q=", which queryPasswordPhotos
        // splits on '=' and passes back through PathUtil2.addPrefix.
        StringBuilder sb = new StringBuilder();
        sb.append("=");
        for (int i = 0; i < list.size(); i++) {
            sb.append(PathUtil2.removePrefix((String) list.get(i)));
            sb.append("=");
        }

        // The child row must already exist, because only an update is issued.
        // insertPasswordDetails deletes and re-inserts that row without data1, so photos have to
        // be saved after the details, not before.
        updatePasswordPhotos(id, sb.toString(), context);
    }

    /**
     * delete password details
     */
    public static final boolean deletePasswordDetails(int did, Context context) {
        // -1 is the id of an entry that was never saved; any other value, including 0, goes on to
        // the deletes.
        if (did == -1)
            return false;

        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();

        try {
            // delete password details
            String where = "did" + "=?";
            // The same id is used for both tables because insertPasswordDetails writes the entry
            // id as did in tb_password_details and as id in tb_password_child.
            String[] whereValue = {String.valueOf(did)};
            db.delete("tb_password_details", where, whereValue);

            // delete password child
            where = "id=?";
            db.delete("tb_password_child", where, whereValue);
            // Both deletes are committed together or, on an exception, rolled back together by
            // endTransaction.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " deletePasswordDetails == " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.close(db, null);
        }

        return true;
    }

    /**
     * 删除PasswordItem
     */
    public static final boolean deletePasswordItem(PasswordItem item,
                                                   String userID, Context context) {
        // item.itemId here is the tb_password_manager _id. Child rows in both tables carry it as
        // parent_id, so the children are removed first and the category row last. A null item
        // throws inside the try and leads to a false return.
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            String where = "parent_id=?";
            String[] whereValue = {String.valueOf(item.itemId)};
            // delete children tb_password_details
            db.delete("tb_password_details", where, whereValue);
            // delete children tb_password_child
            db.delete("tb_password_child", where, whereValue);
            // delete parents
            where = "userID=? and _id=?";
            // Only the category delete is limited to userID; the two child deletes above match on
            // parent_id alone.
            String[] whereValues = {userID, String.valueOf(item.itemId)};
            db.delete("tb_password_manager", where, whereValues);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " deletePasswordItem == " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.close(db, null);
        }
        return true;
    }

    /**
     * get an available Database
     */
    public static final SQLiteDatabase getDatabase(Context context) {
        // initHelper runs on every call before helper is read, so callers need no separate setup
        // step.
        DatabaseManager.initHelper(context);
        return DatabaseManager.helper.getWritableDatabase();
    }

    /**
     * Saves the details of a password and its child record.
     */
    public static final void insertPasswordDetails(TreeMap details,
                                                   PasswordItem password, Context context) {
        // -1 marks a new entry. Its id becomes max(did)+1 from tb_password_details, and if that
        // lookup fails nothing is saved.
        int itemId = password.itemId;

        if (itemId == -1) {
            itemId = queryPasswordDetailsMaxId(context);
            if (itemId == -1) {
                return;
            }
        }

        // A createTime of 0 means no child row was found (or the lookup failed). Further down it
        // decides between stamping a creation time and stamping a modification time.
        long createTime = queryPasswordDetailsCreateTime(itemId, context);

        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();

        // The current session user id is what encryptField receives for every detail written
        // below.
        String sessionId = String.valueOf(AppSession.getInstance().getCurrentUserId());

        try {
            // delete details
            String where = "did" + "=?";
            // All existing detail rows of the entry are deleted and re-inserted, so details must
            // hold the complete field list and not only the changed fields.
            db.delete("tb_password_details", where, new String[]{String.valueOf(itemId)});

            // i counts details across all groups in TreeMap key order (ascending group_id). The
            // detail whose running position equals password.order gets emphasis_index 1, which the
            // child-list queries need (emphasis_index>0) to show the entry. Example: groups
            // {0:[a,b], 1:[c]} with order 2 marks c.
            int i = 0;
            Map.Entry entry = null;
            Integer key = null;
            ArrayList value = null;
            for (Iterator iterator = details.entrySet().iterator(); iterator.hasNext(); ) {
                entry = (Map.Entry) iterator.next();
                key = (Integer) entry.getKey();
                value = (ArrayList) entry.getValue();
                ContentValues initialValues = new ContentValues();
                // The insert sits in the loop's update clause, so it runs after each body pass,
                // once initialValues is filled. clear() at the top of the body stops one row's
                // emphasis_index from carrying over to the next.
                for (Iterator iterator1 = value.iterator(); iterator1.hasNext(); db.insert("tb_password_details", null, initialValues)) {
                    PasswordItem detail = (PasswordItem) iterator1.next();
                    initialValues.clear();

                    // Title and alias are trimmed in place, so the caller's PasswordItem objects
                    // are changed too.
                    if (detail.title != null) {
                        detail.title = detail.title.trim();
                    }

                    if (detail.alias != null) {
                        detail.alias = detail.alias.trim();
                    }

                    initialValues.put("did", Integer.valueOf(itemId));
                    initialValues.put("is_password", Integer.valueOf(detail.isPassword));
                    initialValues.put("is_date", Integer.valueOf(detail.isDate));
                    initialValues.put("is_ID", Integer.valueOf(detail.isId));
                    initialValues.put("is_website", Integer.valueOf(detail.isWebsite));
                    // parent_id of each detail stores the entry's category id, which is the key
                    // the user-scoped queries use through tb_password_manager._id.
                    initialValues.put("parent_id", Integer.valueOf(password.categoryId));
                    initialValues.put("group_id", key);
                    initialValues.put("name_index", Integer.valueOf(detail.sortIndex));
                    initialValues.put("data1", detail.encryptField(sessionId, detail.title));
                    initialValues.put("data2", detail.encryptField(sessionId, detail.alias));

                    if (i == password.order) {
                        initialValues.put("emphasis_index", Integer.valueOf(1));
                    }

                    i++;
                }

            }

            ContentValues pwChild = new ContentValues();
            pwChild.clear();
            pwChild.put("id", Integer.valueOf(itemId));
            // The child title is the alias of the first detail in group 0. A map without key 0, or
            // with an empty group 0, throws here, and the catch then returns with the whole
            // transaction rolled back.
            ArrayList arraylist = (ArrayList) details.get(Integer.valueOf(0));
            PasswordItem pwd = (PasswordItem) arraylist.get(0);
            pwChild.put("title", pwd.alias);
            pwChild.put("icon", password.iconName);
            pwChild.put("default_array", Integer.valueOf(password.iconResId));

            long currentTime = System.currentTimeMillis();

            // If no earlier creation time exists, only createTime is set. Otherwise the old
            // createTime is kept and modifyTime gets now. The matching field on password is
            // updated for the caller either way.
            if (createTime == 0L) {
                password.createdTime = currentTime;
                pwChild.put("createTime", Long.valueOf(currentTime));
            } else {
                pwChild.put("createTime", Long.valueOf(createTime));
                pwChild.put("modifyTime", Long.valueOf(currentTime));
                password.updatedTime = currentTime;
            }

            // time is refreshed on every save; the child-list queries order by it, newest first.
            pwChild.put("time", Long.valueOf(currentTime));
            // save categoryId
            pwChild.put("parent_id", Integer.valueOf(password.categoryId));
            // Delete-then-insert replaces the child row with exactly the columns set above, so any
            // data1 photo string on the old row is not carried over.
            db.delete("tb_password_child", "id=?", new String[]{String.valueOf(itemId)});
            db.insert("tb_password_child", null, pwChild);

            db.setTransactionSuccessful();

            // itemId is written back only after the transaction is marked successful, so a failed
            // first save leaves the item at -1.
            password.itemId = itemId;
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " insertPasswordDetails == " + e.getMessage());
            return;
        } finally {
            db.endTransaction();
            DatabaseManager.close(db, null);
        }
    }

    /**
     * Inserts a password item and returns its row id.
     */
    public static final int insertPasswordItem(PasswordItem password,
                                               String userID, Context context) {
        // The new category's pid is this user's highest pid plus one; -1 from the lookup aborts
        // before anything is written.
        int maxPasswordID = queryPasswordItemMaxId(userID, context);

        if (maxPasswordID == -1)
            return -1;

        // The computed pid overwrites categoryId on the caller's item.
        password.categoryId = maxPasswordID;
        SQLiteDatabase db = getDatabase(context);
        try {
            long currentTime = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("icon", password.iconName);
            values.put("userID", userID);
            values.put("name", password.title);
            values.put("pid", Integer.valueOf(password.categoryId));
            values.put("createTime", Long.valueOf(currentTime));
            values.put("modifyTime", Long.valueOf(currentTime));
            // The return value is the SQLite row id (_id) from insert, which is -1 if insert
            // fails, not the pid. A single insert needs no transaction.
            return (int) db.insert("tb_password_manager", null,
                    values);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " insertPasswordItem == " + e.getMessage());
            // On an exception the computed pid is returned, not -1.
            return maxPasswordID;
        } finally {
            DatabaseManager.close(db, null);
        }
    }

    /**
     * init default password items
     */
    public static final void initDefaultPasswordItems(String userID,
                                                      Context context) {
        // Users who already have category rows are skipped. A null userID also returns here,
        // because queryIsInitPassword reports true for it.
        if (queryIsInitPassword(userID, context))
            return;

        Resources resources = context.getResources();
        // Only the length of the resource array is used. Each default row gets categoryId i+1 (1,
        // 2, …, n) and no title.
        String defaultItems[] = resources.getStringArray(ArrayIds.passwordDefaultItems);

        int count = defaultItems.length;
        ArrayList list = new ArrayList();
        PasswordItem item = null;

        for (int i = 0; i < count; i++) {
            item = new PasswordItem();
            // pid 1 gets special handling elsewhere: queryPasswordItems uses it for the combined
            // recent bucket, and queryChildPasswords with categoryId 1 returns the ten newest
            // entries.
            item.categoryId = (i + 1);
            list.add(item);
        }
        insertPasswordItems(list, userID, context);
    }

    /**
     * Inserts the given password items in one transaction.
     */
    public static final void insertPasswordItems(ArrayList items, String userID,
                                                 Context context) {
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();

        try {
            // Every row in the batch shares one createTime. Icon and modifyTime are left unset.
            long currentTime = System.currentTimeMillis();
            PasswordItem item = null;
            for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                item = (PasswordItem) iterator.next();

                ContentValues values = new ContentValues();
                values.put("userID", userID);
                values.put("pid", Integer.valueOf(item.categoryId));
                values.put("name", item.title);
                values.put("createTime", Long.valueOf(currentTime));
                // SQLiteDatabase.insert reports errors by returning -1 instead of throwing, so a
                // failed row does not stop the transaction from committing.
                db.insert("tb_password_manager", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", "insertPasswordItems == " + e.getMessage());
            return;
        } finally {
            db.endTransaction();
            DatabaseManager.close(db, null);
        }
    }

    /**
     * 查询所有password
     */
    public static final ArrayList queryAllChildPasswords(Context context) {
        ArrayList<PasswordItem> list = new ArrayList<PasswordItem>();
        SQLiteDatabase db = getDatabase(context);

        Cursor cursor = null;
        // Each child is joined with its emphasized details (emphasis_index>0). An entry appears
        // once per emphasized detail and is missing if it has none. Details are kept when their
        // parent_id is a category of any user, and rows come newest first by pc.time.
        String sql = "select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue from tb_password_child pc, tb_password_details pd where pc.id=pd.did and pd.emphasis_index>0 and pd.parent_id in ( select _id from tb_password_manager) order by pc.time desc";
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor == null)
                return list;

            int idIndex = cursor.getColumnIndex("id");
            int aliasIndex = cursor.getColumnIndex("pname");
            int valueIndex = cursor.getColumnIndex("pvalue");
            int titleIndex = cursor.getColumnIndex("title");
            int iconIndex = cursor.getColumnIndex("icon");
            int defaultIconIndex = cursor.getColumnIndex("default_array");
            int createTimeIndex = cursor.getColumnIndex("createTime");
            int modifyTimeIndex = cursor.getColumnIndex("modifyTime");
            int parentIdIndex = cursor.getColumnIndex("parent_id");
            int orderIndex = cursor.getColumnIndex("pnindex");
            int websiteIndex = cursor.getColumnIndex("pwebsite");

            PasswordItem item = null;
            while (cursor.moveToNext()) {
                item = new PasswordItem();
                item.itemId = cursor.getInt(idIndex);
                // pname and pvalue are copied as stored in data1/data2; unlike
                // queryChildPasswords, no decryptField call is made.
                item.title = cursor.getString(aliasIndex);
                item.alias = cursor.getString(valueIndex);
                // note receives the child row's title column.
                item.note = cursor.getString(titleIndex);
                item.iconName = cursor.getString(iconIndex);
                item.categoryId = cursor.getInt(parentIdIndex);
                item.iconResId = cursor.getInt(defaultIconIndex);
                item.createdTime = cursor.getLong(createTimeIndex);
                item.updatedTime = cursor.getLong(modifyTimeIndex);
                item.sortIndex = cursor.getInt(orderIndex);
                item.isWebsite = cursor.getInt(websiteIndex);
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", sql + " queryAllChildPassword == " + e.getMessage());
            return list;
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return list;
    }

    /**
     * query encrypted details
     */
    public static final TreeMap queryEncryptedDetails(int itemId, Context context) {
        // The result maps group_id to that group's details. Groups come out in ascending key
        // order, and within a group rows follow id ascending.
        TreeMap list = new TreeMap();

        // -1 is the id of an unsaved entry, which has no detail rows, so an empty map is returned.
        if (itemId == -1)
            return list;

        SQLiteDatabase db = getDatabase(context);

        Cursor cursor = null;
        PasswordItem item = null;

        try {
            String where = "did" + "=?";
            cursor = db.query("tb_password_details", null, where,
                    new String[]{String.valueOf(itemId)}, null, null, "id asc");

            if (cursor == null)
                return list;

            int idIndex = cursor.getColumnIndex("id");
            int dateIndex = cursor.getColumnIndex("is_date");
            int passwordIndex = cursor.getColumnIndex("is_password");
            int accountIndex = cursor.getColumnIndex("is_ID");
            int websiteIndex = cursor.getColumnIndex("is_website");
            int orderIndex = cursor.getColumnIndex("name_index");
            int groupIndex = cursor.getColumnIndex("group_id");
            int emphasizeIndex = cursor.getColumnIndex("emphasis_index");
            int nameIndex = cursor.getColumnIndex("data1");
            int valueIndex = cursor.getColumnIndex("data2");
            String sessionId = String.valueOf(AppSession.getInstance().getCurrentUserId());

            while (cursor.moveToNext()) {
                item = new PasswordItem();
                item.itemId = cursor.getInt(idIndex);
                item.isDate = cursor.getInt(dateIndex);
                item.isPassword = cursor.getInt(passwordIndex);
                item.isId = cursor.getInt(accountIndex);
                item.isWebsite = cursor.getInt(websiteIndex);
                // data1 and data2 stay in stored form. order carries emphasis_index and spare4 the
                // group id, which the decrypting queryPasswordDetails does not fill.
                item.title = cursor.getString(nameIndex);
                item.sortIndex = cursor.getInt(orderIndex);
                item.alias = cursor.getString(valueIndex);
                item.order = cursor.getInt(emphasizeIndex);
                item.spare4 = cursor.getInt(groupIndex);
                int group = cursor.getInt(groupIndex);
                // Each row is appended to its group's list, creating the list the first time a
                // group_id is seen, so insertion order within a group follows the cursor order.
                if (list.containsKey(cursor.getInt(groupIndex))) {
                    ArrayList children = (ArrayList) list.get(group);
                    children.add(item);
                } else {
                    ArrayList children = new ArrayList();
                    children.add(item);
                    list.put(group, children);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", "queryPasswordDetails == " + e.getMessage());
            return list;
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return list;
    }

    /**
     * Queries all rows of the password manager table.
     */
    public static final ArrayList queryPasswordManagerItems(Context context) {
        ArrayList list = new ArrayList();
        // This first item is replaced on every row and never added, so an empty table yields an
        // empty list.
        PasswordItem item = new PasswordItem();
        SQLiteDatabase db = getDatabase(context);

        Cursor cursor = null;
        String sql = "select * from tb_password_manager";

        try {
            cursor = db.rawQuery(sql, null);

            // A null cursor gives null, while an exception gives the list built so far, so callers
            // see both outcomes.
            if (cursor == null)
                return null;

            int parentIdIndex = cursor.getColumnIndex("pid");
            int idIndex = cursor.getColumnIndex("_id");
            int userIDIndex = cursor.getColumnIndex("userID");
            int iconIndex = cursor.getColumnIndex("icon");
            int nameIndex = cursor.getColumnIndex("name");

            while (cursor.moveToNext()) {
                item = new PasswordItem();
                item.itemId = cursor.getInt(idIndex);
                item.categoryId = cursor.getInt(parentIdIndex);
                item.iconName = cursor.getString(iconIndex);
                item.title = cursor.getString(nameIndex);
                // type receives the userID column read as an int.
                item.type = cursor.getInt(userIDIndex);
                list.add(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", "select * from tb_password_manager "
                    + "queryPasswordManager Item== " + e.getMessage());
            return list;
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return list;
    }

    /**
     * 根据userID，categoryId查找PasswordItems
     */
    public static final ArrayList queryChildPasswords(String userId,
                                                      int categoryId, int count, Context context) {
        ArrayList<PasswordItem> list = new ArrayList<PasswordItem>();
        // -1 is the id of no category and returns an empty list.
        if (categoryId == -1)
            return list;

        SQLiteDatabase db = getDatabase(context);

        StringBuilder sql = new StringBuilder();
        // categoryId 1 selects the ten newest emphasized entries across all of the user's
        // categories. Any other value filters pc.parent_id by the count argument, concatenated
        // into the SQL, while categoryId only picks the branch.
        if (categoryId == 1) {
            sql.append("select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue");
            sql.append(" from tb_password_child pc, tb_password_details pd where pc.id=pd.did and pd.emphasis_index>0 and pd.parent_id in ( select _id from tb_password_manager where userID=?)");
            sql.append(" order by pc.time desc LIMIT 0,10");
        } else {
            sql.append("select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue");
            sql.append(" from tb_password_child pc, tb_password_details pd where pc.id=pd.did and pd.emphasis_index>0 and pc.parent_id="
                    + count);
            sql.append(" and pd.parent_id in ( select _id from tb_password_manager where userID=?)");
            sql.append(" order by pc.time desc");
        }

        Cursor cursor = null;
        PasswordItem item = null;

        try {
            // userId is bound to the single '?' in either branch, which limits results to the
            // user's categories.
            cursor = db.rawQuery(sql.toString(), new String[]{userId});

            if (cursor == null)
                return list;

            int idIndex = cursor.getColumnIndex("id");
            int aliasIndex = cursor.getColumnIndex("pname");
            int valueIndex = cursor.getColumnIndex("pvalue");
            int titleIndex = cursor.getColumnIndex("title");
            int iconIndex = cursor.getColumnIndex("icon");
            int defaultIconIndex = cursor.getColumnIndex("default_array");
            int createTimeIndex = cursor.getColumnIndex("createTime");
            int modifyTimeIndex = cursor.getColumnIndex("modifyTime");
            int parentIdIndex = cursor.getColumnIndex("parent_id");
            int orderIndex = cursor.getColumnIndex("pnindex");
            int websiteIndex = cursor.getColumnIndex("pwebsite");

            int it = 0;
            while (cursor.moveToNext()) {
                item = new PasswordItem();
                item.itemId = cursor.getInt(idIndex);
                // decryptField gets the userId argument, while insertPasswordDetails encrypts with
                // the session user id, so the two agree only when userId is the session user.
                item.title = item.decryptField(userId, cursor.getString(aliasIndex));
                item.alias = item.decryptField(userId, cursor.getString(valueIndex));
                item.note = cursor.getString(titleIndex);
                item.iconName = cursor.getString(iconIndex);
                item.categoryId = cursor.getInt(parentIdIndex);
                item.iconResId = cursor.getInt(defaultIconIndex);
                item.createdTime = cursor.getLong(createTimeIndex);
                item.updatedTime = cursor.getLong(modifyTimeIndex);
                item.sortIndex = cursor.getInt(orderIndex);
                item.isWebsite = cursor.getInt(websiteIndex);
                list.add(item);
                // For categoryId 1 the loop also stops after ten items, the same cap as LIMIT 0,10
                // in that branch's SQL.
                if (categoryId == 1) {
                    if (++it == 10) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", sql + " queryChildPassword == " + e.getMessage());
            return list;
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return list;
    }

    /**
     * query has not encrypted password details
     */
    public static final boolean queryHasNotEncryptDetails(Context context) {
        boolean result = false;
        Cursor cursor = null;
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) counts from ");
        sql.append("tb_password_details");
        sql.append(" where parent_id in ( select _id from tb_password_manager where userID=?)");
        // This is the same WHERE clause updateAllDetails uses to pick rows for encryption, so a
        // true result means that migration still has rows to process.
        sql.append(" and ((name not null and data1) is null or (value not null and data2 is null))");
        SQLiteDatabase db = getDatabase(context);
        try {
            cursor = db.rawQuery(sql.toString(), new String[]{userId});
            if (cursor == null)
                return false;
            else {
                if (cursor.moveToNext()) {
                    int counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    // Any positive count means true. A null cursor, an empty result or an
                    // exception all give false.
                    result = counts > 0 ? true : false;
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", "queryHasNotEncryptDetails == " + e.getMessage());
            return false;
        } finally {
            DatabaseManager.close(db, cursor);
        }
    }

    /**
     * Tells whether password items already exist for the user.
     */
    public static final boolean queryIsInitPassword(String userID,
                                                    Context context) {
        // A null userID is reported as already initialised, so no defaults get inserted for it.
        if (userID == null)
            return true;

        Cursor cursor = null;
        SQLiteDatabase db = getDatabase(context);
        try {
            String sql = "select count(*) from " + "tb_password_manager"
                    + " where " + "userID" + "=?";
            cursor = db.rawQuery(sql, new String[]{userID});

            // A null cursor also reports true, but an exception reports false, which lets
            // initDefaultPasswordItems go on and insert defaults.
            if (cursor == null)
                return true;
            else {
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    return count > 0 ? true : false;
                }

                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " queryIsInitPassword == " + e.getMessage());
            return false;
        } finally {
            DatabaseManager.close(db, cursor);
        }
    }

    /**
     * Counts the child passwords of the user.
     */
    public static final int queryPasswordCount(String sessionId, Context context) {
        // sessionId is bound as a userID value; the count covers child rows in any category owned
        // by that user.
        if (sessionId == null) {
            return 0;
        } else {
            Cursor cursor = null;
            SQLiteDatabase db = getDatabase(context);

            int count = 0;
            String sql = "select count(*) from " + "tb_password_child"
                    + " where parent_id in ( select _id from tb_password_manager where userID=?)";
            try {
                cursor = db.rawQuery(sql, new String[]{sessionId});

                if (cursor == null)
                    return 0;
                else {
                    if (cursor.moveToFirst())
                        count = cursor.getInt(0);
                    return count;
                }
            } catch (Exception e) {
                e.printStackTrace();
                CMTracer.error("PasswordTableOperation", " queryPasswordCount == " + e.getMessage());
                return 0;
            } finally {
                DatabaseManager.close(db, cursor);
            }
        }
    }

    /**
     * query password details
     */
    public static final TreeMap queryPasswordDetails(int itemId, Context context) {
        // This has the same grouping as queryEncryptedDetails, except that data1/data2 are
        // decrypted with the session user id, and order and spare4 are not filled.
        TreeMap list = new TreeMap();

        if (itemId == -1)
            return list;

        SQLiteDatabase db = getDatabase(context);

        Cursor cursor = null;
        PasswordItem item = null;

        try {
            String where = "did" + "=?";
            cursor = db.query("tb_password_details", null, where,
                    new String[]{String.valueOf(itemId)}, null, null, "id asc");
            if (cursor == null)
                return list;

            int idIndex = cursor.getColumnIndex("id");
            int dateIndex = cursor.getColumnIndex("is_date");
            int passwordIndex = cursor.getColumnIndex("is_password");
            int accountIndex = cursor.getColumnIndex("is_ID");
            int websiteIndex = cursor.getColumnIndex("is_website");
            int orderIndex = cursor.getColumnIndex("name_index");
            int groupIndex = cursor.getColumnIndex("group_id");
            int nameIndex = cursor.getColumnIndex("data1");
            int valueIndex = cursor.getColumnIndex("data2");
            String userID = String.valueOf(AppSession.getInstance().getCurrentUserId());

            while (cursor.moveToNext()) {
                item = new PasswordItem();
                item.itemId = cursor.getInt(idIndex);
                item.isDate = cursor.getInt(dateIndex);
                item.isPassword = cursor.getInt(passwordIndex);
                item.isId = cursor.getInt(accountIndex);
                item.isWebsite = cursor.getInt(websiteIndex);
                item.title = item.decryptField(userID, cursor.getString(nameIndex));
                item.sortIndex = cursor.getInt(orderIndex);
                item.alias = item.decryptField(userID, cursor.getString(valueIndex));
                int group = cursor.getInt(groupIndex);

                if (list.containsKey(cursor.getInt(groupIndex))) {
                    ArrayList children = (ArrayList) list.get(group);
                    children.add(item);
                } else {
                    ArrayList children = new ArrayList();
                    children.add(item);
                    list.put(group, children);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After an exception the map built so far is still returned, so a partial result is
            // possible.
            CMTracer.error("PasswordTableOperation", "queryPasswordDetails == " + e.getMessage());
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return list;
    }

    /**
     * query the create time of a child password
     */
    public static final long queryPasswordDetailsCreateTime(int itemId,
                                                            Context context) {
        // 0 is returned for -1, for a missing row and for any error; insertPasswordDetails reads 0
        // as a brand-new entry.
        if (itemId == -1)
            return 0L;

        SQLiteDatabase db = getDatabase(context);

        Cursor cursor = null;

        try {
            String where = "id=?";
            cursor = db.query("tb_password_child",
                    new String[]{"createTime"}, where,
                    new String[]{String.valueOf(itemId)}, null, null, null);

            if (cursor == null)
                return 0L;

            if (cursor.moveToNext())
                return cursor.getLong(0);

        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " queryPasswordDetailsCreateTime == " + e.getMessage());
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return 0L;
    }

    /**
     * Next free entry id, computed as max(did)+1 over all users' detail rows. Deleting the highest
     * entry makes its id come back on the next save. -1 means the query failed.
     */
    public static final int queryPasswordDetailsMaxId(Context context) {
        // 查询tb_password_details 的maxId
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase(context);
        String sql = "select max(did) from tb_password_details";
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor == null)
                return -1;

            if (cursor.moveToNext())
                return cursor.getInt(0) + 1;

        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " queryPasswordDetailsMaxId == " + e.getMessage());
            return -1;
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return -1;
    }

    /**
     * Next pid for this user's categories, computed as the user's max pid plus one; -1 means the
     * query failed.
     */
    public static final int queryPasswordItemMaxId(String userID,
                                                   Context context) {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase(context);
        StringBuilder sql = new StringBuilder();
        sql.append("select max(pid) from ");
        sql.append("tb_password_manager");
        sql.append(" where userID=?");
        try {
            cursor = db.rawQuery(sql.toString(), new String[]{userID});
            if (cursor == null)
                return -1;

            if (cursor.moveToNext())
                return cursor.getInt(0) + 1;

        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " queryPasswordItemMaxId == " + e.getMessage());
            return -1;
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return -1;
    }

    /**
     * query password Items
     */
    public static final ArrayList queryPasswordItems(String userId, Context context) {
        Cursor cursor = null;
        ArrayList list = new ArrayList();
        SQLiteDatabase db = getDatabase(context);
        StringBuilder sql = new StringBuilder();
        // The LEFT JOIN attaches to each of the user's categories the number of its child rows
        // (counts), and keeps categories that have no children. Rows come pid descending before
        // the later sort.
        sql.append("select * from tb_password_manager pm LEFT JOIN (");
        sql.append("select parent_id pcid, count(id) counts from tb_password_child where parent_id in");
        sql.append(" ( select _id from tb_password_manager where userID=?) ");
        sql.append(" group by parent_id) pc ON pc.pcid=pm._id");
        sql.append(" where pm.userID=? ORDER BY pm.pid DESC");
        try {
            cursor = db.rawQuery(sql.toString(), new String[]{userId, userId});
            if (cursor == null)
                return list;

            int parentIdIndex = cursor.getColumnIndex("pid");
            int idIndex = cursor.getColumnIndex("_id");
            int iconIndex = cursor.getColumnIndex("icon");
            int nameIndex = cursor.getColumnIndex("name");
            // select * puts the joined pcid and counts columns after the tb_password_manager
            // columns, so the last column index reads counts.
            int columnCount = cursor.getColumnCount() - 1;
            int countAdd = 0;

            PasswordItem item = null;
            PasswordItem oldPwd = null;
            while (cursor.moveToNext()) {
                item = new PasswordItem();
                item.itemId = cursor.getInt(idIndex);
                item.categoryId = cursor.getInt(parentIdIndex);
                item.iconName = cursor.getString(iconIndex);
                item.title = cursor.getString(nameIndex);
                item.reserved = cursor.getInt(columnCount);
                // Counts are added only while the running total is under 10. Example: categories
                // with 4, 5 and 3 children give totals 4, 9, 12, and later categories are not
                // added.
                if (countAdd < 10) {
                    countAdd += item.reserved;
                }

                // The categoryId 1 row is held back. It is appended after the loop only when the
                // summed count is positive, and its reserved is then capped at 10, matching the
                // ten-item list of queryChildPasswords for category 1.
                if (item.categoryId == 1) {
                    oldPwd = item;
                    continue;
                }
                list.add(item);
            }
            if (countAdd > 0) {
                oldPwd.reserved = (countAdd > 10) ? 10 : countAdd;
                list.add(oldPwd);
            }

            // The final order is by _id ascending, which replaces the SQL's pid ordering.
            Collections.sort(list, new Comparator<PasswordItem>() {
                @Override
                public int compare(PasswordItem object1, PasswordItem object2) {
                    return object1.itemId - object2.itemId;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", sql.toString() + " queryPasswordItems== " + e.getMessage());
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return list;
    }

    /**
     * 查询password属于的sessionId
     */
    public static final long queryPasswordOwnerId(String imagePath,
                                                  Context context) {
        if (imagePath == null)
            return -1L;

        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        // The first category owner whose child has a data1 photo string containing imagePath wins.
        // The LIKE pattern wraps the path in %, so % or _ inside the path also act as wildcards.
        String sql = "select pm.userID from tb_password_child pc, tb_password_manager pm where pc.parent_id=pm._id and pc.data1 like ?";
        try {
            cursor = db.rawQuery(sql, new String[]{"%" + imagePath + "%"});
            if (cursor == null)
                return -1L;
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " queryPasswordDetailsCreateTime == " + e.getMessage());
            return -1L;
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return -1L;
    }

    /**
     * query password photos
     */
    public static final ArrayList queryPasswordPhotos(int passwordId,
                                                      Context context) {
        // Non-positive ids and a null cursor return null. Otherwise a list is returned, which may
        // be empty.
        if (passwordId <= 0)
            return null;

        ArrayList list = new ArrayList();
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        String where = "id=?";
        String[] whereValue = {String.valueOf(passwordId)};

        try {
            cursor = db.query("tb_password_child", new String[]{"data1"},
                    where, whereValue, null, null, null);
            if (cursor == null)
                return null;

            int photoIndex = cursor.getColumnIndex("data1");

            while (cursor.moveToNext()) {
                String photo = cursor.getString(photoIndex);
                // An empty photo string ends the scan of the cursor.
                if (StringHelper.isEmpty(photo))
                    break;

                // "=p=q=" splits into "", "p" and "q". Each piece goes back through addPrefix and
                // is kept only if it names an existing regular file, so deleted photos are dropped
                // from the result.
                String[] items = photo.split("=");
                for (int i = 0; i < items.length; i++) {
                    String path = PathUtil2.addPrefix(items[i]);
                    File file = new File(path);
                    if (file.exists() && file.isFile())
                        list.add(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", "queryPasswordPhotos == " + e.getMessage());
        } finally {
            DatabaseManager.close(db, cursor);
        }

        return list;
    }

    /**
     * update all details
     */
    public static final boolean updateAllDetails(Context context) {
        // The first phase collects this user's detail rows selected by the same clause as
        // queryHasNotEncryptDetails. The second phase writes their encrypted form in one
        // transaction.
        String sessionId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
        SQLiteDatabase db = getDatabase(context);
        Cursor cursor = null;
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();
            sb.append("select * from ");
            sb.append("tb_password_details");
            sb.append(" where parent_id in ( select _id from tb_password_manager where userID=?)");
            sb.append(" and ((name not null and data1) is null or (value not null and data2 is null))");
            cursor = db.rawQuery(sb.toString(), new String[]{sessionId});
            if (cursor == null)
                return false;

            int idIndex = cursor.getColumnIndex("id");
            int nameIndex = cursor.getColumnIndex("name");
            int valueIndex = cursor.getColumnIndex("value");
            PasswordItem item = null;

            while (cursor.moveToNext()) {
                item = new PasswordItem();
                item.title = cursor.getString(nameIndex);
                // Rows with an empty title are skipped and remain unchanged, while rows whose
                // title is null are still migrated.
                if ("".equals(item.title))
                    continue;
                item.alias = cursor.getString(valueIndex);
                item.itemId = cursor.getInt(idIndex);
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", "updateAllDetails1 == " + e.getMessage());
            return false;
        } finally {
            DatabaseManager.close(db, cursor);
        }

        CMTracer.info("PasswordTableOperation", "updateAllDetails, items.size:" + items.size());

        if (items.isEmpty())
            return true;

        // The first phase released the database in its finally block, so it is fetched again
        // before the write transaction.
        db = getDatabase(context);
        db.beginTransaction();

        try {
            for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                PasswordItem item = (PasswordItem) iterator.next();
                ContentValues values = new ContentValues();
                // Plain name and value are blanked in the same update that fills data1/data2, so a
                // committed row is not selected again by the next run.
                values.put("name", "");
                values.put("value", "");
                values.put("data1", item.encryptField(sessionId, item.title));
                values.put("data2", item.encryptField(sessionId, item.alias));

                String where = "id=?";
                db.update("tb_password_details", values, where, new String[]{String.valueOf(item.itemId)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", "updateAllDetails2 == " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.close(db, cursor);
        }

        return true;
    }

    /**
     * update a child Password parentId
     */
    public static final void updateChildPasswordParentId(int id,
                                                         Context context, int parentId) {
        // The child is moved to parentId, and its time is refreshed so it sorts first in
        // newest-first lists. This is a single update without a transaction.
        if (id == -1)
            return;

        long currentTime = System.currentTimeMillis();
        SQLiteDatabase db = getDatabase(context);

        try {
            ContentValues values = new ContentValues();
            values.put("parent_id", parentId);
            values.put("time", Long.valueOf(currentTime));
            String where = "id=?";
            String whereValue[] = {String.valueOf(id)};
            int result = db.update("tb_password_child", values, where, whereValue);
            CMTracer.debug("updateChildPasswordparentId", result + "");
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " updateChildPasswordparentId == " + e.getMessage());
        } finally {
            DatabaseManager.close(db, null);
        }
    }

    /**
     * Sets the modify time of a child password to now.
     */
    public static final void updatePasswordChildTime(int id, Context context) {
        // modifyTime and time are both set to now. The updated row count is printed, and an id
        // with no row changes nothing.
        if (id == -1)
            return;

        SQLiteDatabase db = getDatabase(context);

        try {
            long currentTime = System.currentTimeMillis();

            ContentValues values = new ContentValues();
            values.put("modifyTime", Long.valueOf(currentTime));
            values.put("time", Long.valueOf(currentTime));

            String where = "id=?";
            String[] whereValue = {String.valueOf(id)};

            int i = db.update("tb_password_child", values, where, whereValue);
            System.out.println(i);

        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " updatePasswordChildTime == " + e.getMessage());
        } finally {
            DatabaseManager.close(db, null);
        }
    }

    /**
     * update password Items
     */
    public static final void updatePasswordItems(ArrayList items,
                                                 String userId, Context context) {
        // Only the name of categories with a positive id is updated, and each update is limited to
        // userId. Items with other ids are ignored.
        if (items == null || items.isEmpty())
            return;

        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();

        try {
            for (@SuppressWarnings("rawtypes")
                 Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                PasswordItem item = (PasswordItem) iterator.next();
                ContentValues values = new ContentValues();
                values.put("name", item.title);
                int id = item.itemId;
                if (id > 0) {
                    String where = "userID=? and _id=?";
                    db.update("tb_password_manager", values, where, new String[]{
                            userId, String.valueOf(id)});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PasswordTableOperation", " updatePasswordItems == " + e.getMessage());
        } finally {
            db.endTransaction();
            DatabaseManager.close(db, null);
        }

        // The caller's list is cleared after the transaction ends, whether or not the updates
        // succeeded.
        items.clear();
    }

}
