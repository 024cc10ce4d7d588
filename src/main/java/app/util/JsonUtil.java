/*
 * Serializes an object to JSON with Gson, returning null on failure.
 */
package app.util;

import com.google.gson.Gson;

public abstract class JsonUtil {
	public static String toJson(Object src) {
		try {
			return new Gson().toJson(src);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
