/*
 * Static helpers read, insert, update and delete rows of the chatgroup table and, when groups are
 * removed, the matching rows in chatgroupmessage and chatgroupmember. Most methods take a writable
 * database from DatabaseManager, run one query or statement, and pass the database and any cursor
 * to DatabaseManager.close before returning. Many lookups limit rows to the current user by
 * matching authorityId against AppSession's current user id. The bulk deletes first collect
 * internal row ids through getChatGroupIds or getChatGroupsByOwner on the same database handle,
 * build a literal "in ( a , b )" list, run it with execSQL, and only then delete the chatgroup
 * rows themselves.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import app.core2.AppSession;
import app.core2.FileLogger;
import app.crypto2.LocalCrypto;
import app.guide2.GuideManager;
import app.notify.NotificationHelper;
import app.util.CMTracer;
import ws.cysano.im.model.messages.ChatGroup;

public abstract class ChatGroupTableOperation {

	public static String logTag = "ChatGroupTableOperation";
	
	/**
	 * Only rows with a non-null data8 are ordered by id, newest first, and just one is kept, so
	 * the result is the data8 of the highest-id row that has one, not necessarily the largest
	 * data8. The result is -1 when no such row exists or the query throws.
	 */
	public static int getMaxId(){
		// The return value is dropped and the static dbHelper field is read directly; the same
		// pattern recurs in the methods below.
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		Cursor c = null;
		int maxId = -1;
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append("select * from ").append("chatgroup").append(" where ")
				.append("data8").append(" is not null order by ")
				.append("id").append(" desc")
				.append("  limit 1 ");
			c = database.rawQuery(buffer.toString(), null);
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop never runs and
			// maxId stays -1.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if(!c.isNull(c.getColumnIndex("data8"))){
					maxId = c.getInt(c.getColumnIndex("data8"));
				}
				c.moveToNext();
			}
		} catch (Exception e) {
			CMTracer.error(logTag, "getMaxId exception:" + e.getMessage());
		} finally {
			DatabaseManager.close(database, c);
		}

		return maxId;
	}
	
	/**
	 * Matches rows by groupOwnerId and the session's authorityId and wraps each one in a
	 * ChatGroup. An empty set means no match. The database passed in is closed here, so callers
	 * hand their handle over through DatabaseManager.close.
	 */
	public static HashSet getChatGroupsByOwner(Context context, long ownerId, SQLiteDatabase database){
		HashSet set = new HashSet();
		ChatGroup group;
		int authorityId = AppSession.getInstance().getCurrentUserId();
		StringBuffer buffer = new StringBuffer();
		buffer.append("groupOwnerId")
		.append("  = ? and ")
		.append("authorityId").append(" = ?");
		Cursor c = database.query(
				"chatgroup", null, 
				buffer.toString(), new String[] {
						ownerId+""
						,authorityId+""}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			group = new ChatGroup(c);
			set.add(group);
			c.moveToNext();
		}
		DatabaseManager.close(database, c);
		return set;
	}
	
	/**
	 * Returns the internal id column, boxed as Integer, of the current user's rows with this
	 * groupId. Like getChatGroupsByOwner, it closes the database it was given.
	 */
	public static HashSet getChatGroupIds(long groupId, SQLiteDatabase database){
		HashSet set = new HashSet();

		int authorityId = AppSession.getInstance().getCurrentUserId();
		StringBuffer buffer = new StringBuffer();
		buffer.append("groupId")
				.append("  = ? and ").append("authorityId")
				.append(" = ?");
		Cursor c = database.query("chatgroup", new String[] { "id" },
				buffer.toString(), new String[] { groupId + "", authorityId + "" }, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			set.add(c.getInt(c.getColumnIndex("id")));
			c.moveToNext();
		}
		DatabaseManager.close(database, c);
		return set;
	}
	
	/**
	 * Example with ids {3, 7}: index 0 opens "delete from chatgroupmessage where chatgroupid in (
	 * ", then appends 3; index becomes 1, which is not size 2, so " , " is added; then 7 is
	 * appended, index reaches 2 and " )" closes the list.
	 */
	public static void deleteByGroupId(long groupId){
		SQLiteDatabase database = DatabaseManager.getInstance().getWritableDatabase();
		HashSet ids = getChatGroupIds(groupId, database);
		Iterator iterator = ids.iterator();
		int index = 0;
		StringBuffer deleteMsgSQLBuffer = null;
		while(iterator.hasNext()){
			int groupChatId = (Integer)iterator.next();
			if(index == 0){
				deleteMsgSQLBuffer = new StringBuffer();
				deleteMsgSQLBuffer
				.append("delete from ")
				.append("chatgroupmessage")
				.append(" where ")
				.append("chatgroupid")
				.append(" in ( ");
			}
			deleteMsgSQLBuffer
			.append(groupChatId+"");
			index++;
			if(index == ids.size()){
				deleteMsgSQLBuffer
				.append(" )");
			}else{
				deleteMsgSQLBuffer
				.append( " , ");
			}
			
		}
		
		// With no matching ids the buffer stays null and no message delete runs, which avoids
		// executing an empty "in ( " clause.
		if(deleteMsgSQLBuffer != null){
			database.execSQL(deleteMsgSQLBuffer.toString());
		}
		
		// This delete matches only groupId, so rows with that groupId are removed for every
		// authorityId, not just the current user's rows collected above.
		database.delete("chatgroup", 
				"groupId"+" = ? "
				, new String[] { groupId+"" });
		DatabaseManager.close(database, null);
	}
	
	/**
	 * The groupId argument is matched against groupOwnerId by getChatGroupsByOwner, while the
	 * final delete matches it against the groupId column.
	 */
	public static void deleteGroupAndMembers(Context context, long groupId) {
		SQLiteDatabase database = DatabaseManager.getInstance(context).getWritableDatabase();
		NotificationHelper helper = new NotificationHelper();
		HashSet groups = getChatGroupsByOwner(context, groupId, database);
		Iterator iterator = groups.iterator();
		int index = 0;
		StringBuffer deleteMsgSQLBuffer = null;
		StringBuffer deleteMemberSQLBuffer = null;
		while(iterator.hasNext()){
			ChatGroup group = (ChatGroup)iterator.next();
			// The notification for each group is cancelled while its ChatGroup object is still at
			// hand, before any row is removed.
			helper.cancelChatGroupNotification(context, group);
			int groupChatId = group.id;
			// Both buffers are created together at index 0, so deleteMemberSQLBuffer is non-null
			// whenever deleteMsgSQLBuffer is, which the single null check below relies on.
			if(index == 0){
				deleteMsgSQLBuffer = new StringBuffer();
				deleteMsgSQLBuffer
				.append("delete from ")
				.append("chatgroupmessage")
				.append(" where ")
				.append("chatgroupid")
				.append(" in ( ");
				
				deleteMemberSQLBuffer = new StringBuffer();
				deleteMemberSQLBuffer
				.append("delete from ")
				.append("chatgroupmember")
				.append(" where ")
				.append("chatGroupId")
				.append(" in ( ");
			}
			deleteMsgSQLBuffer
			.append(groupChatId+"");
			deleteMemberSQLBuffer
			.append(groupChatId+"");
			
			index++;
			if(index == groups.size()){
				deleteMsgSQLBuffer
				.append(" )");
				deleteMemberSQLBuffer
				.append(" )");
			}else{
				deleteMsgSQLBuffer
				.append( " , ");
				deleteMemberSQLBuffer
				.append( " , ");
			}
		}
		
		if(deleteMsgSQLBuffer != null){
			database.execSQL(deleteMsgSQLBuffer.toString());
			database.execSQL(deleteMemberSQLBuffer.toString());
		}
		
		database.delete("chatgroup", 
				"groupId"+" = ? "
				, new String[] { groupId+"" });
		DatabaseManager.close(database, null);
	}
	
	
	
	/**
	 * Deletes messages only for the current user's rows with this groupId whose kexinId is in the
	 * array and whose isself is 0. Example with ids {4} and array [10, 11]: "delete from
	 * chatgroupmessage where chatgroupid in ( 4 ) and kexinId in ( 10 , 11 ) and isself = 0".
	 */
	public static void deleteMessagesByGroupIds(Context context, long groupId, JSONArray array){
		SQLiteDatabase database = DatabaseManager.getInstance(context).getWritableDatabase();
		HashSet ids = getChatGroupIds(groupId, database);
		Iterator iterator = ids.iterator();
		int index = 0;
		StringBuffer deleteMsgSQLBuffer = null;
		while(iterator.hasNext()){
			int groupChatId = (Integer)iterator.next();
			if(index == 0){
				deleteMsgSQLBuffer = new StringBuffer();
				deleteMsgSQLBuffer
				.append("delete from ")
				.append("chatgroupmessage")
				.append(" where ")
				.append("chatgroupid")
				.append(" in ( ");
			}
			deleteMsgSQLBuffer
			.append(groupChatId+"");
			index++;
			// Closing the id list also opens the kexinId list, so the statement is complete only
			// after the array loop below appends its values and the final " )".
			if(index == ids.size()){
				deleteMsgSQLBuffer
				.append(" ) and ")
				.append("kexinId")
				.append(" in ( ");
			}else{
				deleteMsgSQLBuffer
				.append( " , ");
			}
			
		}
		
		// An empty array skips the whole delete, because the statement would otherwise end in an
		// open "in ( ".
		if(deleteMsgSQLBuffer != null && array.length() > 0){
			for(int i=0; i<array.length(); i++){
				// optLong yields 0 for an entry that is not a number, so such an entry becomes
				// kexinId 0 in the list.
				long kexinId = array.optLong(i);
				deleteMsgSQLBuffer
				.append(kexinId+"");
				if(i == array.length()-1){
					deleteMsgSQLBuffer.append(" ) and isself = 0");
				}else{
					deleteMsgSQLBuffer.append( " , ");
				}
			}
			CMTracer.info(logTag + " deleteChatGroupByGroupId ", deleteMsgSQLBuffer.toString());
			database.execSQL(deleteMsgSQLBuffer.toString());
		}
		
		DatabaseManager.close(database, null);
	}
	
	/**
	 * Expects a list of Integer internal ids. An empty list does nothing. The caller keeps
	 * ownership of the database, which is not closed here. Example: [2, 5] gives "... where
	 * chatgroupid in   ( 2 , 5 )".
	 */
	public static void deleteMessagesForGroups(List groups, SQLiteDatabase database) {
		int length = groups.size();
		if(length>0){
			Iterator iterator = groups.iterator();
			
			int index = 0;
			StringBuffer deleteMsgSQLBuffer = new StringBuffer("delete from "+"chatgroupmessage"+" where "+"chatgroupid"+" in  ");
			StringBuffer idsBuffer = null;
			while(iterator.hasNext()){
				int groupChatId = (Integer)iterator.next();
				if(index == 0){
					idsBuffer = new StringBuffer();
					idsBuffer
					.append(" ( ");
				}
				idsBuffer
				.append(groupChatId+"");
				index++;
				if(index == groups.size()){
					idsBuffer
					.append(" )");
				}else{
					idsBuffer
					.append( " , ");
				}
			}
			database.execSQL(deleteMsgSQLBuffer.toString()+idsBuffer.toString());
		}
	}
	
	public static void deleteChatGroupsByAuthority(Context context, int authorityId) {
		SQLiteDatabase database = DatabaseManager.getInstance(context).getWritableDatabase();
		List ids = new ArrayList();
		// Collects the ids of all the authority's rows first, because the delete on the chatgroup
		// table below removes the rows that these ids are read from.
		Cursor c = database.rawQuery("select * from chatgroup where authorityId = " + authorityId, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ids.add(Integer.valueOf(new ChatGroup(c).id));
			c.moveToNext();
		}
		// Messages are removed before their groups, while the id list is still valid.
		deleteMessagesForGroups(ids, database);
		database.execSQL("delete from chatgroup where authorityId = " + authorityId);
		DatabaseManager.close(database, c);
	}
	
	/**
	 * Returns the new row id cast to int. The result is 0 when group or context is null or the
	 * insert throws, and -1 when SQLiteDatabase.insert reports failure.
	 */
	public static int insertChatGroup(ChatGroup group, Context context) {
		long id = 0;
		if(group != null && context != null ){
			FileLogger.logStackTrace();
			int maxId = getMaxId();
			ContentValues cv = new ContentValues();
			cv.put("serverId", group.serverId);
			cv.put("groupType", group.groupType);
			cv.put("groupName", group.groupName);
			cv.put("authorityId", group.authorityId);
			cv.put("groupId", group.groupId);
			cv.put("groupOwnerId", group.groupOwnerId);
			cv.put("lastLockLevel", group.lastLockLevel);
			cv.put("lastLockTime", group.lastLockTime);
			// data8 is written only when getMaxId found a value; for example a maxId of 41 stores
			// 42. Otherwise the column is left out of the insert.
			if(-1 != maxId){
				maxId = maxId+1;
				cv.put("data8", maxId);
			}
			// This runs before the insert is attempted, so it happens even if the insert fails.
			GuideManager.markMsgGuideShown();
			DatabaseManager.getInstance(context);
			SQLiteDatabase database = null;

			try {
				database = DatabaseManager.dbHelper.getWritableDatabase();
				id = database.insert("chatgroup", null,
						cv);
				
			} catch (Exception e) {
				CMTracer.error("MSG", e.getMessage());
			} finally {
				DatabaseManager.close(database, null);
				CMTracer.info(logTag, "id = " + id);
			}
		
		}
		
		return (int) id;
	}
	
	public static ChatGroup getChatGroupById(Context context, int id) {
		ChatGroup group = null;
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("id").append(" = ?").toString(), new String[] {
						id+""}, null, null, null);
		// If several rows match, the loop keeps overwriting group, so the last row returned by the
		// cursor wins; null means no match.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			group = new ChatGroup(c);
			c.moveToNext();
		}

		DatabaseManager.close(database, c);
		return group;
	}
	
	/**
	 * An id of 0 or a null context returns false without touching the database. Otherwise the
	 * result is true whether or not a row was deleted. Messages and members of the group are not
	 * removed here.
	 */
	public static boolean deleteChatGroup(int id, Context context) {
		if(id!=0 && context!=null){
			DatabaseManager.getInstance(context);
			SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
			database.delete("chatgroup", 
					"id" + "  = ?", new String[] { id + "" });
			DatabaseManager.close(database, null);
			return true;
		}
		return false;
	}
	/**
	 * 返回当前账户的所有组
	 */
	public static ArrayList getAllChatGroups() {
		// The authority comes from the session at call time, so the result follows whichever user
		// is current.
		int authorityId = AppSession.getInstance().getCurrentUserId();
		ArrayList groupsList = new ArrayList();
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("authorityId")
				.append("  = ? ").toString(), new String[] {
						authorityId+""}, null, null, null);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			ChatGroup chatGroup = new ChatGroup(c);
			groupsList.add(chatGroup);
			c.moveToNext();
		}
		DatabaseManager.close(database, c);
		
		return groupsList;
	}
	
	/**
	 * No authorityId filter is applied, so a row of any user can match; when several do, the last
	 * one read is returned.
	 */
	public static ChatGroup getChatGroupByGroupIdAndType(Context context, long groupId, int groupType) {
		ChatGroup group = null;
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("groupId")
				.append("  = ? and ")
				.append("groupType")
				.append(" = ? ").toString(), new String[] {
						groupId+""
						,groupType+""}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			group = new ChatGroup(c);
			c.moveToNext();
		}

		DatabaseManager.close(database, c);
		return group;
	}
	
	/**
	 * 按 id 更新 lastLockLevel 和 lastLockTime
	 * @param context
	 * @param id
	 * @param level
	 * @param time
	 */
	public static void updateLockLevelAndTime(Context context, int id, int level, int time){
		CMTracer.info(logTag, "updateChatGroupLockLevelAndTime");
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("lastLockLevel", level);
		cv.put("lastLockTime", time);
		// An id with no matching row leaves the table unchanged.
		database.update("chatgroup", cv, 
				new StringBuffer()
				.append("id").append(" = ?").toString(), new String[] { id + "" });
		DatabaseManager.close(database, null);
	}
	
	
	// 更新某个columnName的数据(int)
	public static void updateIntField(Context context, long id, int value,
			String columnName) {
		// columnName becomes a key in ContentValues and so a column in the UPDATE statement; it
		// must name an existing chatgroup column.
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(columnName, value);
		database.update("chatgroup", cv, 
				new StringBuffer()
				.append("id").append(" = ?").toString(), new String[] { id + "" });
		DatabaseManager.close(database, null);
	}
	
	
	
	// 更新某个columnName的数据（String）
	public static void updateStringField(Context context, long id, String value,
			String columnName) {
		// Same as updateIntField, but stores a String value, which may be null.
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(columnName, value);
		database.update("chatgroup", cv, 
				new StringBuffer()
				.append("id").append(" = ?").toString(), new String[] { id + "" });
		DatabaseManager.close(database, null);
	}
	
	
	/**
	 * Uses the authorityId passed in rather than the session user, so rows of another account can
	 * be looked up.
	 */
	public static ChatGroup getChatGroupByGroupIdTypeAuthority(Context context, long groupId, int groupType, int authorityId){
		ChatGroup group = null;
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("groupId")
				.append("  = ? and ")
				.append("groupType")
				.append(" = ? and ")
				.append("authorityId")
				.append(" = ?").toString(), new String[] {
						groupId+""
						,groupType+""
						,authorityId+""}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			group = new ChatGroup(c);
			c.moveToNext();
		}

		DatabaseManager.close(database, c);
		return group;
	}
	
	public static ChatGroup getChatGroupByGroupIdTypeOwner(Context context, long groupId, long groupOwnerId, int groupType){
		ChatGroup group = null;
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		// Rows whose authorityId is 0 are excluded, and rows of any other authority can match; the
		// last matching row is returned.
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("groupId")
				.append("  = ? and ")
				.append("groupType")
				.append(" = ? and ")
				.append("groupOwnerId")
				.append(" = ? and ")
				.append("authorityId")
				.append(" != ?").toString(), new String[] {
						groupId+""
						,groupType+""
						,groupOwnerId+""
						,"0"}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			group = new ChatGroup(c);
			c.moveToNext();
		}

		DatabaseManager.close(database, c);
		return group;
	}
	
	/**
	 * query group by (groupId + type + authority + ownerId)
	 * @param groupId
	 * @param groupOwnerId
	 * @param groupType
	 * @param authorityId
	 */
	public static ChatGroup getChatGroupByKeys(Context context, long groupId, long groupOwnerId, int groupType, int authorityId){
		// Requires all four keys to match, so at most the rows of one owner within one account and
		// group are considered; the last one read wins.
		ChatGroup group = null;
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("groupId")
				.append("  = ? and ")
				.append("groupType")
				.append(" = ? and ")
				.append("authorityId")
				.append(" = ? and ")
				.append("groupOwnerId")
				.append(" = ?").toString(), new String[] {
						groupId+""
						,groupType+""
						,authorityId+""
						,groupOwnerId+""}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			group = new ChatGroup(c);
			c.moveToNext();
		}
		DatabaseManager.close(database, c);
		return group;
	}
	
	/**
	 * get cloud groups
	 */
	public static ArrayList getCloudChatGroups() {
		ArrayList groupsList = new ArrayList();
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		// Selects rows where data7 is null or 0 and groupType is not 9, across all authorities,
		// and builds each group with createChatGroupForCloud instead of the cursor constructor.
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("( ").append("data7").append(" is null or ")
				.append("data7").append("  = ? ) and ")
				.append("groupType")
				.append(" != ? ").toString(), new String[] {
						0+""
						,"9"}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ChatGroup group = new ChatGroup();
			group.createChatGroupForCloud(c);
			groupsList.add(group);
			c.moveToNext();
		}
		DatabaseManager.close(database, c);
		return groupsList;
	}
	
	/**
	 * Returns boxed internal ids of the groupType 9 rows that have this owner and authority, in
	 * cursor order; the list is empty when none match.
	 */
	public static List getChatGroupIdsByOwner(long groupOwnerId, int authorityid) {
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		List idsList = new ArrayList();
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("groupOwnerId")
				.append(" = ? and ").append("authorityId")
				.append(" = ? and ")
				.append("groupType")
				.append(" = ?").toString(), new String[] {
						groupOwnerId+""
						,authorityid+""
						,"9"}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndex("id"));
			idsList.add(id);
			c.moveToNext();
		}
		DatabaseManager.close(database, c);
		return idsList;
	}
	
	public static int getChatGroupIdByName(String gpUserName, int authorityId) {
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		String condition = " LIKE ?  and ";
		
		// The name is wrapped in % wildcards, so any groupId containing it as a substring matches,
		// and % or _ inside gpUserName also act as wildcards.
		Cursor c = database.query(
				"chatgroup", null, 
				new StringBuffer()
				.append("groupId")
				.append(condition)
				.append("groupType").append(" = ? and ")
				.append("authorityId").append(" = ?").toString(), 
				new String[] {
						"%"+gpUserName+"%"
						,"9"
						,authorityId+""}, null, null, null);
		c.moveToFirst();
		// Starts at 0 so that no match returns 0; with several matches the id of the last row read
		// is returned.
		int id = 0;
		while (!c.isAfterLast()) {
			id = c.getInt(c.getColumnIndex("id"));
			c.moveToNext();
		}
		DatabaseManager.close(database, c);
		return id;
	}
	
	/**
	 * The value is encrypted with LocalCrypto keyed by authorityId before it is stored in data3,
	 * and id selects the row by its internal id.
	 */
	public static void updateData3(long id, String value, int authorityId) {
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		LocalCrypto localCrypto = new LocalCrypto();
		String newName = localCrypto.encryptTextWithIndex(value, authorityId);
		ContentValues cv = new ContentValues();
		cv.put("data3", newName);
		database.update("chatgroup", cv, 
		new StringBuffer()
				.append("id").append(" = ?").toString(), new String[] { id + "" });
		DatabaseManager.close(database, null);
	}
	
}
