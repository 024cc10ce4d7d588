/*
 * Parses key info from a JSON array of message id (as a string), key version and key flag. A
 * JSONException leaves the defaults in place.
 */
package app.storage;

import org.json.JSONArray;
import org.json.JSONException;

public class KeyInfo {
	public long msgId;
	public int keyVersion;
	public int keyFlag;

	public KeyInfo(byte[] keyMsgPlan) {
		try {
			JSONArray keyMessage = new JSONArray(new String(keyMsgPlan));
			msgId = Long.parseLong(keyMessage.getString(0));
			keyVersion = keyMessage.getInt(1);
			keyFlag = keyMessage.getInt(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
