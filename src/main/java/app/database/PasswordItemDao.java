/*
 * Reads and writes passwordProperty rows as PasswordItem objects in a temp database.
 * loadPasswordItems fills items from the rows whose field1 equals the given group.
 * insertPasswordItem adds one row after queryMaxPropertyId has computed max(field3) + 1 on a
 * separate handle. The value insertPasswordItem returns is that precomputed number, not the field3
 * it actually stores.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.crypto3.SecureFileStore;
import app.passwordmanager.util.PasswordItemUtils;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public abstract class PasswordItemDao {
    public static ArrayList loadPasswordItems(Context context, String name, int groupType, int secondId, int avatarId) {
        ArrayList items = new ArrayList();
        SQLiteDatabase database = DbManager.getInstance().openTempDb(name);
        Cursor cursor = database
                .rawQuery(
                        new StringBuffer()
                                .append("select * from passwordProperty")
                                .append(" where ")
                                .append("passwordProperty_field1")
                                .append(" = ? ")
                                .toString(),
                        new String[]{String.valueOf(Integer.valueOf(groupType))});
        while (cursor.moveToNext()) {
            PasswordItem item = new PasswordItem();
            item.title = cursor.getString(cursor.getColumnIndex("passwordProperty_field5"));
            item.alias = cursor.getString(cursor.getColumnIndex("passwordProperty_field6"));
            item.visible = cursor.getInt(cursor.getColumnIndex("passwordProperty_field4"));
            // categoryId comes from the avatarId argument, not from the row: avatarId 4 gives 5.
            item.categoryId = avatarId + 1;
            // field3 fills both sortIndex and spare3.
            item.sortIndex = cursor.getInt(cursor.getColumnIndex("passwordProperty_field3"));
            item.spare3 = cursor.getInt(cursor.getColumnIndex("passwordProperty_field3"));
            // order is set to 1 only when secondId is 1 and the row's field3 is 1; otherwise it
            // keeps the PasswordItem default.
            if ((secondId == 1) && (item.sortIndex == 1)) {
                item.order = 1;
            }
            items.add(item);
        }
        DbManager.closeQuietly(database, cursor);
        return items;
    }


    /**
     * Same scheme as the group id query: a max field3 of 6 gives 7, a null cursor gives 1 and an
     * exception gives -1.
     */
    public static final int queryMaxPropertyId(Context context, String name) {
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);
        int maxId = -1;
        Cursor cursor = null;
        try {
            cursor = sqlite.rawQuery("select max(passwordProperty_field3) from passwordProperty", null);
            maxId = -1;
            if (cursor == null) {
                return 1;
            }
            if (cursor.moveToNext()) {
                maxId = cursor.getInt(0) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            DbManager.closeQuietly(sqlite, cursor);
        }
        return maxId;
    }

    public static int insertPasswordItem(Context context, String name, int groupId, PasswordItem item, boolean isDefault, String pwd) {
        int oldExchangeOrder = queryMaxPropertyId(context, name);
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);
        if (sqlite == null) return -1;
        sqlite.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("passwordProperty_field1", Integer.valueOf(groupId));
            values.put("passwordProperty_field2", Integer.valueOf(1));
            // With spare4 equal to 1, sortIndex is stored as is; otherwise it is shifted by one,
            // so 4 becomes 5.
            if (item.spare4 == 1) {
                values.put("passwordProperty_field3", Integer.valueOf(item.sortIndex));
            } else {
                values.put("passwordProperty_field3", Integer.valueOf(item.sortIndex+1));
            }

            int propertyType = PasswordItemUtils.getItemType(item);
            values.put("passwordProperty_field4", Integer.valueOf(propertyType));

            SecureFileStore fileStore = new SecureFileStore();
            // Title and alias are stored as the output of decryptText with pwd, not as the item's
            // own text.
            String propertyTitle = fileStore.decryptText(item.title, pwd);
            String propertyAlias = fileStore.decryptText(item.alias, pwd);
            values.put("passwordProperty_field5", propertyTitle);
            values.put("passwordProperty_field6", propertyAlias);
            values.put("passwordProperty_field7", Integer.valueOf(0));
            int canSwitch = 0;
            // field8 is 1 only for group 1 with isDefault set; field9 below is 1 only when the
            // item type is 3.
            if ((groupId == 1) && (isDefault)) {
                canSwitch = 1;
            }
            values.put("passwordProperty_field8", Integer.valueOf(canSwitch));
            values.put("passwordProperty_field9", Integer.valueOf(propertyType != 3 ? 0 : 1));
            sqlite.insert("passwordProperty", null, values);
            sqlite.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            sqlite.endTransaction();
            DbManager.closeQuietly(sqlite, null);
        }
        return oldExchangeOrder;
    }
}
