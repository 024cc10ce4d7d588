/*
 * Parses a JSON object into code (the integer at k1), info, and key (the string at k2), taking
 * either raw bytes or a string. The byte form decodes with the platform default charset. On a
 * JSONException the stack trace is printed and any field not yet read keeps its default.
 */
package app.config2;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    public String key;
    public String info;
    public int code;

    public ServerConfig(byte[] to_parse)
    {
        try {
            // Load this as a single string, no stream
            String json = new String(to_parse);
            JSONObject obj = new JSONObject(json);
            code = obj.getInt("k1");
            info = obj.getString("info");
            key  = obj.getString("k2");
        }catch (JSONException e) { e.printStackTrace(); }
    }

    public ServerConfig(String to_parse)
    {
        try {
            // Load our JSON text
            JSONObject obj = new JSONObject(to_parse);
            code = obj.getInt("k1");
            info = obj.getString("info");
            key  = obj.getString("k2");
        }catch (JSONException e) { e.printStackTrace(); }
    }
}
