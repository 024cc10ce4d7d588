/*
 * Builds a voice file message's metadata from bytes that hold a JSON array, decoded with the
 * platform default charset. Positions 0 to 9 are required and read in one block, position 10 is an
 * optional version, and positions 11 to 13 are never read.
 */
package ws.cysano.im.ui.chat.meta_model;

import org.json.JSONArray;
import org.json.JSONException;

import util.Tracer;

public class FileVoiceMsgMeta {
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
	public int yellowTime;
	
	
	public FileVoiceMsgMeta(byte[] msgMetaBytes) {
		JSONArray jsonArray = null;
		try {
			String metaDataString = new String(msgMetaBytes);
			jsonArray = new JSONArray(metaDataString);
			
			// A non-numeric ID string throws NumberFormatException, which the JSONException catch
			// does not handle, so it leaves the constructor.
			targetID = Long.parseLong(jsonArray.getString(0));
			publidUsrID = jsonArray.getInt(1);
			groupId = Long.parseLong(jsonArray.getString(2));
			lockLevel = jsonArray.getInt(3);
			objectID = Long.parseLong(jsonArray.getString(4));
			totalLength = jsonArray.getInt(5);
			thumbnailLength = jsonArray.getInt(6);
			videoDuration = jsonArray.getInt(7);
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
			// On a missing required position the constructor stops, so later fields stay at
			// defaults and no trace line is written.
			return;
		}
		try {
			version = jsonArray.getString(10);
		} catch (JSONException e) {
		}
		
		// Position 14 replaces lockLevel only when lockLevelFor knows the value: 60 gives 3, while
		// 61 keeps the level read at position 3.
		try {
			yellowTime = jsonArray.getInt(14);
			lockLevel = MsgMeta.lockLevelFor(yellowTime, lockLevel);
		} catch (Exception e) {
		}

		Tracer.info("FileVoiceMsgMeta", targetID + " " + groupId  + " " + objectID + " ");
	}

}
