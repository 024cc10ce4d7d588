/*
 * Parses general message metadata from bytes that hold a JSON array, with required positions 0 to
 * 6 and optional positions 7 to 10. It also holds lockLevelFor, the table that both file metadata
 * classes use to turn a yellowTime into a lock level.
 */
package ws.cysano.im.ui.chat.meta_model;

import org.json.JSONArray;
import org.json.JSONException;

import util.Tracer;

public class MsgMeta {
	public String type;
	public int kexinId;
	public long targetId;
	public int lockLevel;
	public int splitCount;
	public int splitIndex;
	public long mainMsgID;
	public String version;
	/**
	 * Starting as an empty string keeps this field non-null when position 8 is absent.
	 */
	public String stickerFileName = "";
	public int giftType;
	public int yellowTime;
	
	public MsgMeta(byte[] msgMetaBytes) {
		try {
			JSONArray jsonArray = null;
			String metaDataString = new String(msgMetaBytes);
			jsonArray = new JSONArray(metaDataString);
			
			type = jsonArray.getString(0);
			kexinId = jsonArray.getInt(1);
			targetId = Long.parseLong(jsonArray.getString(2));
			lockLevel = jsonArray.getInt(3);
			splitCount = jsonArray.getInt(4);
			splitIndex = jsonArray.getInt(5);
			mainMsgID = Long.parseLong(jsonArray.getString(6));
			
			// Each optional position has its own try, so a missing version does not stop
			// stickerFileName, giftType or yellowTime from being read.
			try {
				version = jsonArray.getString(7);
			} catch (JSONException e) {
			}
			
			try {
				stickerFileName = jsonArray.getString(8);
			} catch (JSONException e) {
			}
			
			try {
				giftType = jsonArray.getInt(9);
			} catch (JSONException e) {
			}
			
			try {
				yellowTime = jsonArray.getInt(10);
				lockLevel = lockLevelFor(yellowTime, lockLevel);
			} catch (JSONException e) {
			}
			
			Tracer.info("MsgMeta", targetId + " " + mainMsgID + " " + giftType + " " + yellowTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a fixed level for each listed yellowTime, for example 180 gives -2 and 1440 gives 5.
	 * Any other value returns the caller's lockLevel unchanged.
	 */
	public static int lockLevelFor(int yellowTime, int lockLevel) {
		switch (yellowTime) {
		case 5:
			lockLevel = 1;
			break;
		
		case 15:
			lockLevel = 2;
			break;
		
		case 30:
			lockLevel = -1;
			break;
			
		case 60:
			lockLevel = 3;
			break;
			
		case 180:
			lockLevel = -2;
			break;
		
		case 720:
			lockLevel = 4;
			break;
			
		case 1440:
			lockLevel = 5;
			break;
		
		case 10080:
			lockLevel = 6;
			break;
		
		case 43200:
			lockLevel = 7;
			break;
			
		default:
			break;
		}
		return lockLevel;
	}

}
