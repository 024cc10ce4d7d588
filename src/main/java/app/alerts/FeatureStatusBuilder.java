/*
 * Builds and reads a JSON status payload for the current client. buildStatusJson combines several
 * parts: the hideOnlineStatus setting (status 3 when set, else 0), and the client tag placed in
 * both a blacklist and a whitelist array. It adds a fixed feature string from getFeatureHex and a
 * hex version string from getVersionCode. parseStatus reads the status field back.
 */
package app.alerts;

import app.core2.AppSession;
import app.push.AppVersionUtil;
import app.storage.ClientTag;
import app.util.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureStatusBuilder {

  public String buildStatusJson() throws JSONException {
      SecuritySettings settings = AppSession.getInstance().getNotificationHelper();
      String blackOne = ClientTag.buildClientTag();
      JSONObject jsonBody = new JSONObject();
      JSONArray blackArray = new JSONArray();
      JSONArray whiteArray = new JSONArray();
      jsonBody.put("message", "");
      if(settings.hideOnlineStatus){
          jsonBody.put("status", 3);
      }else{
          jsonBody.put("status", 0);
      }
      blackArray.put(blackOne);
      whiteArray.put(blackOne);
      jsonBody.put("blacklist", blackArray);
      jsonBody.put("whitelist", whiteArray);
      jsonBody.put("feature", getFeatureHex());
      jsonBody.put("version",getVersionCode());
    return jsonBody.toString();
  }

  /**
   * Returns 0 when the text is not JSON or lacks an integer status, the same as a real status 0.
   */
  public int parseStatus(String feature){
    try {
      JSONObject jsonObject = new JSONObject(feature);
      return jsonObject.getInt("status");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Pads the hex of 1 to eight digits, so this always returns 00000001.
   */
  public static String getFeatureHex() {
    String hexStr = Integer.toHexString(1);
    StringBuilder sb = new StringBuilder("");
    int len = 8 - hexStr.length();
    if (len > 0) {
      for (int i = 0; i < len; i++) {
        sb.append(0);
      }
    }

    sb.append(hexStr);
    return sb.toString();
  }

  /**
   * Packs client type 1 and the first three dotted parts of the version name into four bytes, so
   * 2.5.10 gives 01 02 05 0a and the string 0102050a. A part above 255 keeps only its low byte, so
   * 300 gives 2c. Fewer than three parts, or a non-numeric part such as 10-beta, throws and yields
   * an empty string.
   */
  public String getVersionCode(){
      String version = AppVersionUtil.getVersionName(AppSession.getInstance().getContext());
      if(StringHelper.isEmpty(version)) return "";
      String[] split = version.split("\\.");
      byte versionBin[] = new byte[4];
      try {
          byte clientType = 1;
          byte versionbyte1 = (byte) Integer.parseInt(split[0]);
          byte versionbyte2 = (byte) Integer.parseInt(split[1]);
          byte versionbyte3 = (byte) Integer.parseInt(split[2]);
          versionBin[0] = clientType;
          versionBin[1] = versionbyte1;
          versionBin[2] = versionbyte2;
          versionBin[3] = versionbyte3;
          return toHex(versionBin);
      }catch(Exception ex){
      }
      return "";
  }
  /**
   * 将byte转换为16进制
   *
   * @param b
   * @return
   */
  public static String toHex(byte[] b) {
      StringBuilder sb = new StringBuilder("");
      if (b == null || b.length <= 0) {
          return "";
      } else {
          for (int i = 0; i < b.length; i++) {
              // Masking turns a negative byte into 0 to 255, so -1 becomes 255 and ff; values
              // below 16 get a leading zero, so 10 becomes 0a.
              int v = b[i] & 0xFF;
              String hv = Integer.toHexString(v);
              if (hv.length() < 2) {
                  sb.append(0);
              }
              sb.append(hv);
          }
          return sb.toString();
      }
  }
}
