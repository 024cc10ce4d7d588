/*
 * Reads an integer "k1" and a string "info" from JSON given as text or bytes. On malformed JSON or
 * a missing key the error is only printed, and the fields not yet read keep their defaults, 0 and
 * null.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonInfo {
	public int code;
	public String detail;

	public JsonInfo(String jsonContainer) {

		try {
			JSONObject jsonObject = new JSONObject(jsonContainer);
			// If "k1" is missing, detail is also left null because the exception skips the next
			// line.
			code = jsonObject.getInt("k1");
			detail = jsonObject.getString("info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JsonInfo(byte[] bData) {

		try {

			// Bytes are decoded with the platform default charset before parsing.
			JSONObject jsonObject = new JSONObject(new String(bData));
			code = jsonObject.getInt("k1");
			detail = jsonObject.getString("info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
