/*
 * Stores and reads per-friend profile rows in the friendDetail table, each keyed by the friend's
 * kId. Writes encrypt the free-text fields with LocalCrypto, using the signed-in user's id from
 * AppSession as the index, while loads hand the raw cursor row to FriendDetail.loadFromCursor.
 * Every method opens its own database through DatabaseManager and passes it to closeResources
 * before returning, so the calls need no set order. The data1 column is shared: updateFriendDetail
 * writes encrypted extraData there and updateFriendPresence writes the encrypted presence message
 * there, so whichever runs last wins.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.circle.FriendDetail;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.model.friends.Friend;

public abstract class FriendDetailDao {
	
	/**
	 * Deletes every row whose kId equals id and refuses an id of 0 with false. The result is true
	 * even when no row matched, so it only reports that the delete was attempted.
	 */
	public static boolean deleteFriendDetail(long id, Context context){
		if((id == 0) || (context == null)){
			return false;
		}
		SQLiteDatabase database = DatabaseManager.getHelper(context).getWritableDatabase();
		
		StringBuffer friendQueryString = new StringBuffer();
		friendQueryString.append("kId").append("  = ? ");
		
		database.delete("friendDetail", friendQueryString.toString(),
				new String[] { String.valueOf(id) });
		
		DatabaseManager.closeResources(database, null);
		
		return true;
	}
	
	/**
	 * Returns null both for a null context and for an unknown kId; otherwise it returns a
	 * FriendDetail filled from the first matching row.
	 */
	public static FriendDetail getFriendDetail(long id, Context context){
		if(context == null){
			return null;
		}
		FriendDetail friendDetail = null;
		SQLiteDatabase database = DatabaseManager.getHelper(context).getWritableDatabase();
		
		Cursor friendDetailCursor;

		StringBuffer friendQueryString = new StringBuffer();
		friendQueryString.append("kId").append("  = ? ");
		
		friendDetailCursor = database.query("friendDetail", null,
				friendQueryString.toString(),
				new String[] { String.valueOf(id) }, null, null, null);
		
		if (friendDetailCursor.getCount() != 0) {
			friendDetail = new FriendDetail();

			if (friendDetailCursor.moveToFirst()) {
				friendDetail.loadFromCursor(friendDetailCursor);
			}
		}
		
		DatabaseManager.closeResources(database, friendDetailCursor);

		return friendDetail;
	}
	
	/**
	 * Reloads the given object in place from the row whose kId equals friendDetail.kID. If no row
	 * exists the object keeps its current values and the method still returns true.
	 */
	public static boolean refreshFriendDetail(FriendDetail friendDetail, Context context){
		if((friendDetail == null) ||(context == null)){
			return false;
		}
		
		SQLiteDatabase database = DatabaseManager.getHelper(context).getWritableDatabase();

		Cursor friendCursor;
		StringBuffer friendCursorQueryString = new StringBuffer();
		friendCursorQueryString.append("kId").append("  = ? ");
		friendCursor = database.query("friendDetail", null,
				friendCursorQueryString.toString(),
				new String[] { String.valueOf(friendDetail.kID) }, null, null,
				null);

		if (friendCursor.moveToFirst()) {
			friendDetail.loadFromCursor(friendCursor);
		}

		DatabaseManager.closeResources(database, friendCursor);

		return true;
	}
	
	/**
	 * Inserts a new row and writes the new row id back into friendDetail.id, cast to int.
	 * SQLiteDatabase.insert yields -1 when the insert fails, and that value then lands in id while
	 * the method still returns true. extraData is not written here; it reaches data1 only through
	 * updateFriendDetail.
	 */
	public static boolean insertFriendDetail(FriendDetail friendDetail, Context context){
		if((friendDetail == null) ||(context == null)){
			return false;
		}
		
		// Six text fields are encrypted with the current user's id as the index, while kId, gender
		// and the two country fields are stored unencrypted.
		int index = AppSession.getInstance().getCurrentUserId();
		LocalCrypto crypt = new LocalCrypto();
		
		String city = crypt.encryptTextWithIndex(friendDetail.city, index);
		String state = crypt.encryptTextWithIndex(friendDetail.state, index);
		String email = crypt.encryptTextWithIndex(friendDetail.email, index);
		String birthday = crypt.encryptTextWithIndex(friendDetail.birthday, index);
		String company = crypt.encryptTextWithIndex(friendDetail.company, index);
		String aboutMe = crypt.encryptTextWithIndex(friendDetail.aboutMe, index);

		ContentValues contentValues = new ContentValues();
		contentValues.put("kId", friendDetail.kID);
		contentValues.put("gender", friendDetail.gender);
		// Prefixing with "" turns the values into strings, so a null countryName is stored as the
		// text null rather than as SQL NULL.
		contentValues.put("countryId", ""+friendDetail.countryId);
		contentValues.put("countryName", ""+friendDetail.countryName);

		contentValues.put("city", city);
		contentValues.put("state", state);
		contentValues.put("email", email);
		contentValues.put("birthday", birthday);
		contentValues.put("company", company);
		contentValues.put("aboutMe", aboutMe);
		
		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper
				.getWritableDatabase();
		
		friendDetail.id = (int) database.insert("friendDetail", null, contentValues);
		
		DatabaseManager.closeResources(database, null);

		return true;
	}
	
	/**
	 * Overwrites the profile columns of the row whose kId equals friendDetail.kID. kId itself is
	 * never changed, and nothing is inserted when no row matches.
	 */
	public static boolean updateFriendDetail(FriendDetail friendDetail, Context context){
		if((friendDetail == null) ||(context == null)){
			return false;
		}
		int index = AppSession.getInstance().getCurrentUserId();
		LocalCrypto crypt = new LocalCrypto();

		String city = crypt.encryptTextWithIndex(friendDetail.city, index);
		String state = crypt.encryptTextWithIndex(friendDetail.state, index);
		String email = crypt.encryptTextWithIndex(friendDetail.email, index);
		String birthday = crypt.encryptTextWithIndex(friendDetail.birthday, index);
		String company = crypt.encryptTextWithIndex(friendDetail.company, index);
		String aboutMe = crypt.encryptTextWithIndex(friendDetail.aboutMe, index);

		String extraDataString = "";
		if (!StringHelper.isEmpty(friendDetail.extraData)) {
			extraDataString = crypt.encryptTextWithIndex(friendDetail.extraData, index);
		}
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("countryId", ""+friendDetail.countryId);
		contentValues.put("countryName", ""+friendDetail.countryName);
		contentValues.put("gender", friendDetail.gender);
		contentValues.put("city", city);
		contentValues.put("state", state);
		contentValues.put("email", email);
		contentValues.put("birthday", birthday);
		contentValues.put("company", company);
		contentValues.put("aboutMe", aboutMe);
		
		// data1 is put only when extraData is non-empty, so an empty extraData leaves the stored
		// data1 untouched, including a presence message written by updateFriendPresence.
		if (!StringHelper.isEmpty(friendDetail.extraData)) {
			contentValues.put("data1", extraDataString);
		}
		
		StringBuffer friendQueryString = new StringBuffer();
		friendQueryString.append("kId").append("  = ?");
		
		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper
				.getWritableDatabase();

		database.update("friendDetail", contentValues,
				friendQueryString.toString(),
				new String[] { String.valueOf(friendDetail.kID) });

		DatabaseManager.closeResources(database, null);

		return true;
	}
	
	/**
	 * Returns false without writing for a null indication, a null context or an empty presence
	 * message.
	 */
	public static boolean updateFriendPresence(UserPresenceChangedIndication indicatoin, Context context){
		if((indicatoin == null) ||(context == null) ||(StringHelper.isEmpty(indicatoin.pszPresenceMsg))){
			return false;
		}
		
		// The indication carries a userId, but rows are keyed by kId, so the friend is looked up
		// in the session's owned friends to get its kID. An unknown user is logged and reported as
		// false.
		Friend friend = AppSession.getInstance().getOwnedFriends().getByUserId(indicatoin.userId);
		if (null == friend) {
			CMTracer.error("updateFriendPresence",
					"friend not found:" + indicatoin.userId);
			return false;
		}
		
		// The index is the current user's id, the same as in updateFriendDetail.
		int index = AppSession.getInstance().getCurrentUserId();
		LocalCrypto crypt = new LocalCrypto();
		String presence = crypt.encryptTextWithIndex(indicatoin.pszPresenceMsg, index);
		
		ContentValues contentValues = new ContentValues();
		// The presence text goes into data1, the same column that updateFriendDetail uses for
		// extraData.
		contentValues.put("data1", presence);
		
		StringBuffer friendQueryString = new StringBuffer();
		friendQueryString.append("kId").append("  = ?");
		
		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper
				.getWritableDatabase();
		
		database.update("friendDetail", contentValues, friendQueryString.toString(), new String[]{String.valueOf(friend.kID)});
		
		DatabaseManager.closeResources(database, null);
		return true;
	}
}
