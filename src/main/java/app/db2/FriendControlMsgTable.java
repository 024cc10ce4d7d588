/*
 * Reads and writes rows of the FriendControlMsg table through the DatabaseManager singleton, and
 * each static method fetches its own writable or readable database. Rows are keyed by authorityId
 * and userId, and isReceive separates received rows (1) from sent ones (0). saveFriendCtrlMsg
 * stores a message's timestamp in data1, which getPendingMsgsByAuthority later reads back as the
 * timestamp. Delete methods report true whenever they run, without checking how many rows were
 * removed.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.circle.StoredMessage;
import app.util.CMTracer;

public abstract class FriendControlMsgTable  {

	public static boolean deleteByUserAndReceive(int authorityid, long userId,int isReceive,Context context) {
		CMTracer.debug("FriendCtrlMsg", "delete(int authorityid, long userId,int isReceive,Context context)");
		String tableName = "FriendControlMsg";
		// authorityid is not part of this filter, so every row for this user and direction is
		// removed.
		String selection="userId = ? and isReceive = ? ";
		String[] selectionArgs=new String[]{""+userId,""+isReceive};
		// getInstance is called only so that the singleton exists; the static instance field read
		// next depends on it.
		DatabaseManager.getInstance(context);
		SQLiteDatabase db= DatabaseManager.instance.getWritableDatabase();
		db.delete(tableName, selection, selectionArgs);
		return true;
	}
	public static boolean deleteByAuthority(int authorityid,Context context) {
		CMTracer.debug("FriendCtrlMsg","delete....delete(int authorityid,Context context)");
		String tableName = "FriendControlMsg";
		String selection="authorityId = ? ";
		String[] selectionArgs=new String[]{""+authorityid};
		DatabaseManager.getInstance(context);
		SQLiteDatabase db= DatabaseManager.instance.getWritableDatabase();
		db.delete(tableName, selection, selectionArgs);
		return true;
	}
	public static boolean deleteAllFriendCtrlMsgs(Context context) {
		CMTracer.debug("FriendCtrlMsg","delete....delete(Context context)");
		String tableName = "FriendControlMsg";
		DatabaseManager.getInstance(context);
		SQLiteDatabase db= DatabaseManager.instance.getWritableDatabase();
		db.delete(tableName, null, null);
		return true;
	}
	public static boolean deleteFriendCtrlMsg(StoredMessage friendControlMsg,Context context) {
		CMTracer.debug("FriendCtrlMsg", "delete....delete(FriendControlMsg friendControlMsg,Context context)");
		// A null message or context returns false without touching the table; otherwise the row is
		// matched by the message id.
		if (friendControlMsg == null || context == null)
			return false;
		String tableName = "FriendControlMsg";
		String selection="id = ? ";
		String[] selectionArgs=new String[]{""+friendControlMsg.id};
		DatabaseManager.getInstance(context);
		SQLiteDatabase db= DatabaseManager.instance.getWritableDatabase();
		db.delete(tableName, selection, selectionArgs);
		return true;
	}
	/**
	 * query the received messages of type 10/65 within an authority
	 */
	public static ArrayList  getReceivedMsgsByAuthority(int authorityid,Context context){
		ArrayList<StoredMessage> msgs = new ArrayList<>();
		String[] columns = null;
		String selection = "msgType = ? and msgSubType = ? and authorityId = ? and isReceive = ? ";
		// Returns only received rows (isReceive 1) with msgType 10 and msgSubType 65 for this
		// authority, in the order SQLite yields them.
		String[] selectionArgs= new String[] {"10","65",""+ authorityid,"1"};
		DatabaseManager.getInstance(context);
		SQLiteDatabase db= DatabaseManager.instance.getReadableDatabase();
		Cursor cursor = db.query("FriendControlMsg", columns,selection,selectionArgs, null, null, null);
		while(cursor.moveToNext()){
			msgs.add(new StoredMessage(cursor));
		}
		DatabaseManager.close(db, cursor);
		return msgs;
	}	
	public static ArrayList getPendingMsgsByAuthority(int authorityid,Context context){
		String[] columns = null;
		String columnName= "userId";
		// Only unsent rows whose data1 is not null are read. Grouping by userId then keeps one
		// such row per user, with SQLite choosing which row.
		String selection = "msgType = ? and msgSubType = ? and authorityId = ? and isReceive = ?  and data1 is not null ";
		String[] selectionArgs= new String[] {"10","65",""+ authorityid,"0"};
		ArrayList<StoredMessage> msgs = new ArrayList<>();
		DatabaseManager.getInstance(context);
		SQLiteDatabase db= DatabaseManager.instance.getReadableDatabase();
		Cursor cursor = db.query("FriendControlMsg", columns,
				selection, selectionArgs, columnName, null, null);
		while (cursor.moveToNext()) {
			StoredMessage msg = new StoredMessage(cursor);
			long validationTime=cursor.getLong(cursor.getColumnIndex("data1"));
			// Rows whose data1 is 0 are dropped. Any other value overrides the timestamp the
			// StoredMessage constructor set; for example, data1 1500 gives msg.timestamp 1500.
			if(0!=validationTime){
				msg.timestamp=validationTime;
				msgs.add(msg);
			}
		}
		DatabaseManager.close(db, cursor);
		return msgs;
	}
	public static ArrayList getUserIdsByAuthority(int authorityid,Context context){
		ArrayList<Long> userIds = new ArrayList<>();
		SQLiteDatabase db=DatabaseManager.getInstance(context).getWritableDatabase();
		Cursor cursor= db.query("FriendControlMsg", null, 
				"authorityId = ? and isReceive = ? ",new String[]{""+authorityid,"0"} , null,null,null);
		while(cursor.moveToNext()){
			Long userId=cursor.getLong(cursor.getColumnIndex("userId"));
			// The contains check gives unique ids in first-seen order, but its cost grows with the
			// square of the row count.
			if(!userIds.contains(userId))
				userIds.add(userId);
		}
		DatabaseManager.close(db, cursor);
		return userIds;
	}
	public static int getAuthorityIdByUser(long userId,int isReceive,Context context){
		// Returns -1 when no row matches; with several matches, the first row the cursor yields
		// decides the result.
		int authorityId = -1;
		SQLiteDatabase db=DatabaseManager.getInstance(context).getWritableDatabase();
		Cursor cursor = db.query("FriendControlMsg", new String[] { "authorityId" }, "userId = ? and isReceive = ? ",
				new String[] { "" + userId,"" + isReceive }, null,null,null);
		if (cursor.moveToFirst()) {
			authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
		}
		DatabaseManager.close(db, cursor);
		return authorityId;
	}
	
	public static boolean hasMsgsForUser(int authorityid, long userId,int isReceive,Context context) {
		// authorityid is not used in the query. The result is true when at least one row exists
		// for this user and direction, although every matching row is built into a StoredMessage
		// to find that.
		ArrayList<StoredMessage> msgs = new ArrayList<>();
		SQLiteDatabase db=DatabaseManager.getInstance(context).getWritableDatabase();
		Cursor cursor = db.query("FriendControlMsg", null, "userId = ? and isReceive = ? ",
				new String[] { "" + userId,"" + isReceive }, null,null,null);
		while (cursor.moveToNext()) {
			msgs.add(new StoredMessage(cursor));
		}
		DatabaseManager.close(db, cursor);
		return msgs.size() > 0 ? true : false;
	}
	public static int saveFriendCtrlMsg(StoredMessage msg,Context context) {
		CMTracer.debug("FriendCtrlMsg", "save....");
		// Null input returns 0 without inserting.
		if (msg == null || context == null)
			return 0;
		ContentValues cv = new ContentValues();
		cv.put("msgType", msg.msgType);
		cv.put("msgSubType", msg.msgSubType);
		cv.put("mateData", msg.meta);
		cv.put("authorityId", msg.authorityId);
		cv.put("userId", msg.userId);
		cv.put("isReceive", msg.isReceive);
		// The timestamp goes into data1, the column that getPendingMsgsByAuthority filters on and
		// reads back.
		cv.put("data1", msg.timestamp);
		DatabaseManager.getInstance(context);
		// insert returns the new row id, or -1 on failure. The id is cast to int and stored on the
		// message before being returned, so a failed insert leaves msg.id at -1.
		msg.id = (int) DatabaseManager.instance.getWritableDatabase().insert("FriendControlMsg", null, cv);
		return msg.id;
	}
	

	/** Opens the database that holds this table, once the account is known. */
	public static void init(android.content.Context context) {
		DatabaseManager.getInstance(context);
	}
}
