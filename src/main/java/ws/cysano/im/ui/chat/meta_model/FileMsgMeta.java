/*
 * Builds a file message's metadata from bytes that hold a JSON array, decoded with the platform
 * default charset. Positions 0 to 9 are required and are read in one block. Positions 10, 11 to 13
 * and 14 are optional groups, each read on its own, so a missing group leaves only its own fields
 * at their defaults.
 */
package ws.cysano.im.ui.chat.meta_model;

import org.json.JSONArray;
import org.json.JSONException;

import util.Tracer;

public class FileMsgMeta {
	public long targetID;
	public int publidUsrID;
	public long groupId;
	public int lockLevel;
	public long objectID;
	public int totalLength;
	public int thumbnailLength;
	public int videoDuration;
	public int chatType;
	public long mainMsgID;
	public String version;
	public int encryptType;
	public int fileNameType;
	public String fileName;
	public int yellowTime;
	
	public FileMsgMeta(byte[] msgMetaBytes) {
		JSONArray jsonArray = null;
		try {
			String metaDataString = new String(msgMetaBytes);
			jsonArray = new JSONArray(metaDataString);
			
			// IDs arrive as JSON strings and are parsed to long; a non-numeric string throws
			// NumberFormatException, which the JSONException catch below does not handle.
			targetID = Long.parseLong(jsonArray.getString(0));
			publidUsrID = jsonArray.getInt(1);
			groupId = Long.parseLong(jsonArray.getString(2));
			lockLevel = jsonArray.getInt(3);
			objectID = Long.parseLong(jsonArray.getString(4));
			totalLength = jsonArray.getInt(5);
			thumbnailLength = jsonArray.getInt(6);
			videoDuration = jsonArray.getInt(7);
			// The chat type string maps to 0, 1, 3 or 2; any other string leaves chatType at 0,
			// the same as "4_0_6".
			String chatTypeStr = jsonArray.getString(8);
			if ("4_0_6".equals(chatTypeStr)) {
				chatType = 0;
			} else if ("4_0_7".equals(chatTypeStr)) {
				chatType = 1;
			} else if ("4_0_4".equals(chatTypeStr)) {
				chatType = 3;
			} else if ("4_0_5".equals(chatTypeStr)) {
				chatType = 2;
			}
			mainMsgID = Long.parseLong(jsonArray.getString(9));
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing required position ends construction here, so later fields stay at defaults
			// and the trace line is not written.
			return;
		}
		try {
			version = jsonArray.getString(10);
		} catch (JSONException e) {
		}
		
		// The first failure in this block stops the rest; for example, a missing position 12
		// leaves encryptType set but fileNameType and fileName at their defaults.
		try {
			encryptType = jsonArray.getInt(11);
			fileNameType = jsonArray.getInt(12);
			fileName = jsonArray.getString(13);
		} catch (JSONException e) {
		}
		
		// The yellowTime value replaces the lockLevel read at index 3, but only when lockLevelFor
		// recognises it.
		try {
			yellowTime = jsonArray.getInt(14);
			lockLevel = MsgMeta.lockLevelFor(yellowTime, lockLevel);
		} catch (Exception e) {
		}

		Tracer.info("FileMsgMeta", targetID + " " + publidUsrID + " " + groupId + " " + objectID);
	}
	
}
