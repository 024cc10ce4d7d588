/*
 * Parses a JSON object from raw bytes, decoded with the platform default charset, into four string
 * fields. A missing key stops parsing, so that field and those after it stay null and the error is
 * only printed.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayInfo {
	public String displayName; // 昵称
	public String pnacCode;
	public String pnccCode;
	public String pnrmName;

	public DisplayInfo(byte[] bData) {
		try {

			JSONObject jsonObject = new JSONObject(new String(bData));
			displayName = jsonObject.getString("dispname");
			pnacCode = jsonObject.getString("pnac");
			pnccCode = jsonObject.getString("pncc");
			pnrmName = jsonObject.getString("pnrm");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
