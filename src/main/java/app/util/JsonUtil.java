package app.util;

import com.dt.client.android.analytics.net.gson.EGson;

public abstract class JsonUtil {
	/**
	 * Any serialization exception is printed and turned into a null result.
	 */
	public static String toJson(Object src) {
		try {
			return new EGson().toJson(src);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
