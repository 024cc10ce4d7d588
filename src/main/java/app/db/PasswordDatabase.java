/*
 * Persists password entries across three tables: tb_password_manager for category rows,
 * tb_password_child for items, and tb_password_details for each item's fields. Every method opens
 * the named database through DbManager and closes it in a finally block. The write methods run
 * inside a transaction, so a thrown exception rolls back all their rows. updateChildValues packs a
 * list into one string and hands it to updateChildData. saveAllPasswordItems fills the shared
 * positionMap with row ids as it writes category rows.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.core2.AppSession;
import app.crypto3.SecureFileStore;
import app.database.DbManager;
import app.passwordmanager.util.PasswordItemUtils;
import app.util.PathUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public abstract class PasswordDatabase
{

	/**
	 * Joins the entries into one string, each stripped by PathUtil2.removePrefix and wrapped in
	 * "=", then stores it as data1 of child row childId. For example, ["a","b"] becomes "=a=b=" if no
	 * prefix is removed.
	 */
	public static final void updateChildValues(int childId, ArrayList arraylist, Context context, String dbName)
	{
		// A non-positive childId, a null list or an empty list writes nothing.
		if (childId > 0 && arraylist != null && arraylist.size() >= 1)
		{
			String joined = "=";
			for (int j = 0; j < arraylist.size(); j++)
			{
				StringBuilder stringbuilder = (new StringBuilder()).append(joined);
				String s2 = (String) arraylist.get(j);
				String s3 = PathUtil2.removePrefix(s2);
				String s4 = stringbuilder.append(s3).toString();
				joined = s4 + "=";
			}

			updateChildData(childId, joined, context, dbName);
		}
	}

	/**
	 * Deletes every row of the three tables in one transaction. If any delete throws, none of them
	 * take effect and the method returns false.
	 */
	public static final boolean clearAllPasswords(Context context, String dbName)
	{
		boolean flag = true;
		SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(dbName);
		sqlitedatabase.beginTransaction();
		try
		{
			sqlitedatabase.delete("tb_password_details", null, null);
			sqlitedatabase.delete("tb_password_child", null, null);
			sqlitedatabase.delete("tb_password_manager", null, null);
			sqlitedatabase.setTransactionSuccessful();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			flag = false;
		}
		finally
		{
			sqlitedatabase.endTransaction();
			DbManager.closeQuietly(sqlitedatabase, null);
		}
		return flag;
	}

	/**
	 * Replaces item passworditem.itemId in tb_password_child and rewrites all its detail rows from
	 * treemap. treemap maps a group id to a list of field items, and each field item becomes one
	 * tb_password_details row.
	 */
	public static final void savePasswordItem(TreeMap treemap, PasswordItem passworditem, Context context, String dbName)
	{
		int i = passworditem.itemId;
		long l = passworditem.createdTime;
		SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(dbName);
		ContentValues contentvalues = new ContentValues();
		contentvalues.clear();
		contentvalues.put("id", Integer.valueOf(i));
		contentvalues.put("title", passworditem.title);
		contentvalues.put("icon", passworditem.iconName);
		contentvalues.put("default_array", Integer.valueOf(passworditem.iconResId));
		long now = System.currentTimeMillis();
		long l2;
		// A createdTime of 0 marks a new item: createTime becomes now and modifyTime is left
		// unset. Otherwise the stored createTime is kept, and modifyTime and updatedTime are set
		// to now.
		if (l == 0L)
		{
			passworditem.createdTime = now;
			l2 = passworditem.createdTime;
			contentvalues.put("createTime", Long.valueOf(l2));
		} else
		{
			l2 = passworditem.createdTime;
			contentvalues.put("createTime", Long.valueOf(l2));
			contentvalues.put("modifyTime", Long.valueOf(now));
			passworditem.updatedTime = now;
		}
		contentvalues.put("time", Long.valueOf(now));
		l2 = passworditem.categoryId;
		// categoryId is cast to int for parent_id, here and again for each detail row.
		contentvalues.put("parent_id", Integer.valueOf((int) l2));
		String as[] = new String[1];
		as[0] = String.valueOf(i);
		sqlitedatabase.beginTransaction();
		String.valueOf(AppSession.getInstance().getCurrentUserId());
		try
		{
			// This delete and insert run inside the transaction, so they roll back together with
			// the detail rows.
			sqlitedatabase.delete("tb_password_child", "id=?", as);
			long rowId = sqlitedatabase.insert("tb_password_child", null, contentvalues);
			// itemId takes the new rowid. If the insert returns -1, itemId becomes -1 as well.
			passworditem.itemId = Integer.parseInt(String.valueOf(rowId));
			String as2[] = new String[1];
			as2[0] = String.valueOf(i);
			// Old detail rows are deleted by the original id i, which is also the did value of the
			// rows inserted below.
			sqlitedatabase.delete("tb_password_details", "did=?", as2);
			Iterator iterator = treemap.entrySet().iterator();
			do
			{
				if (!iterator.hasNext())
				{
					break;
				}
				java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
				Integer integer = (Integer) entry.getKey();
				ArrayList arraylist = (ArrayList) entry.getValue();
				ContentValues contentvalues1 = new ContentValues();
				Iterator iterator1 = arraylist.iterator();
				while (iterator1.hasNext())
				{
					PasswordItem passworditem2 = (PasswordItem) iterator1.next();
					// One ContentValues is reused for every field and cleared first, so no column
					// from the previous field carries over.
					contentvalues1.clear();
					String s4 = passworditem2.title;
					if (s4 != null)
					{
						passworditem2.title = s4.trim();
					}
					s4 = passworditem2.alias;
					if (s4 != null)
					{
						passworditem2.alias = s4.trim();
					}
					contentvalues1.put("did", Integer.valueOf(i));
					// applyItemType is called before the four is_* flags are read, so the stored
					// flags are the values it sets.
					PasswordItemUtils.applyItemType(passworditem2);
					Integer integer1 = Integer.valueOf(passworditem2.isPassword);
					contentvalues1.put("is_password", integer1);
					integer1 = Integer.valueOf(passworditem2.isDate);
					contentvalues1.put("is_date", integer1);
					integer1 = Integer.valueOf(passworditem2.isId);
					contentvalues1.put("is_ID", integer1);
					integer1 = Integer.valueOf(passworditem2.isWebsite);
					contentvalues1.put("is_website", integer1);
					l2 = passworditem.categoryId;
					contentvalues1.put("parent_id", Integer.valueOf((int) l2));
					contentvalues1.put("group_id", integer);
					integer1 = Integer.valueOf(passworditem2.sortIndex);
					contentvalues1.put("name_index", integer1);
					SecureFileStore securefilestore = new SecureFileStore();
					int k = passworditem.type;
					// Encryption uses the parent item's type for every field. The result is
					// written back into the field object, so after the call the caller's map holds
					// ciphertext in title and, outside group 0, in alias.
					s4 = securefilestore.encryptTextById(passworditem2.title, k);
					passworditem2.title = s4;
					// Group 0 keeps its second value unencrypted
					if (integer.intValue() != 0)
					{
						k = passworditem.type;
						s4 = securefilestore.encryptTextById(passworditem2.alias, k);
						passworditem2.alias = s4;
					}
					s4 = passworditem2.title;
					contentvalues1.put("data1", s4);
					s4 = passworditem2.alias;
					contentvalues1.put("data2", s4);
					l2 = passworditem2.order;
					contentvalues1.put("emphasis_index", Integer.valueOf((int) l2));
					sqlitedatabase.insert("tb_password_details", null, contentvalues1);
				}
			} while (true);
			sqlitedatabase.setTransactionSuccessful();
		}
		catch (Exception exception)
		{
			// The error is printed, all rows roll back and itemId is set to -1 for the caller.
			exception.printStackTrace();
			passworditem.itemId = -1;
		}
		finally
		{
			sqlitedatabase.endTransaction();
			DbManager.closeQuietly(sqlitedatabase, null);
		}
	}

	/**
	 * Rebuilds tb_password_manager rows from a list ordered by type, assigning consecutive _id
	 * values from 1. The list is walked once, and a new header row is written each time an item's
	 * type differs from the previous item's. Example: types [3,3,5] give a header with _id 1,
	 * items with _id 2 and 3, a header with _id 4 and an item with _id 5. Each header takes its
	 * name from the first item of its type.
	 */
	public static final void saveAllPasswordItems(ArrayList arraylist, Context context, String dbName)
	{
		SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(dbName);
		sqlitedatabase.beginTransaction();
		try
		{
			long now = System.currentTimeMillis();
			// Because i starts at 0, a leading item of type 0 gets no header row.
			int i = 0;
			int id = 1;
			Iterator iterator = arraylist.iterator();
			while (iterator.hasNext())
			{
				PasswordItem passworditem = (PasswordItem) iterator.next();
				ContentValues contentvalues = new ContentValues();
				int j = passworditem.type;
				// A header row is written whenever the user changes
				if (i != j)
				{
					Integer integer = Integer.valueOf(j);
					contentvalues.put("userID", integer);
					contentvalues.put("pid", Integer.valueOf(1));
					contentvalues.put("name", passworditem.title);
					contentvalues.put("_id", Integer.valueOf(id));
					contentvalues.put("createTime", Long.valueOf(now));
					sqlitedatabase.insert("tb_password_manager", null, contentvalues);
					i = passworditem.type;
					id++;
				}
				Integer integer1 = Integer.valueOf(passworditem.type);
				contentvalues.put("userID", integer1);
				// An item's pid is its spare2 value plus 2. Headers always use pid 1.
				Integer integer2 = Integer.valueOf(passworditem.spare2 + 2);
				contentvalues.put("pid", integer2);
				contentvalues.put("name", passworditem.title);
				int k = passworditem.categoryId;
				Map map = positionMap;
				int i1 = passworditem.type;
				// Example key: categoryId 7 with type 3 gives 7 + 3000 = 3007, which maps to the
				// item's _id.
				int j1 = 1000 * i1;
				int k1 = k + j1;
				map.put(Integer.valueOf(k1), Integer.valueOf(id));
				contentvalues.put("_id", Integer.valueOf(id));
				contentvalues.put("createTime", Long.valueOf(now));
				sqlitedatabase.insert("tb_password_manager", null, contentvalues);
				id++;
			}
			sqlitedatabase.setTransactionSuccessful();
		}
		catch (Exception exception)
		{
			// The error is only printed and no result is returned, so the caller cannot tell that
			// all rows rolled back. positionMap entries added before the failure stay in the map.
			exception.printStackTrace();
		}
		finally
		{
			sqlitedatabase.endTransaction();
			DbManager.closeQuietly(sqlitedatabase, null);
		}
	}

	/**
	 * Sets data1 on child row childId. Returns false only if the update throws; matching no row still
	 * returns true.
	 */
	public static final boolean updateChildData(int childId, String data, Context context, String dbName)
	{
		boolean flag = true;
		SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(dbName);
		sqlitedatabase.beginTransaction();
		try
		{
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("data1", data);
			String as[] = new String[1];
			as[0] = String.valueOf(childId);
			sqlitedatabase.update("tb_password_child", contentvalues, "id=?", as);
			sqlitedatabase.setTransactionSuccessful();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			flag = false;
		}
		finally
		{
			sqlitedatabase.endTransaction();
			DbManager.closeQuietly(sqlitedatabase, null);
		}
		return flag;
	}

	// Maps categoryId + userId * 1000 to the row id written to tb_password_manager
	public static Map positionMap;

	static
	{
		positionMap =  new HashMap<Integer, Integer>();
	}
}
