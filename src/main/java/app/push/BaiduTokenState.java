/*
 * Keeps the current Baidu push token in memory and persists whether it was registered on the
 * server as the string "true" or "false" in app preferences.
 */
package app.push;

import android.content.Context;

import app.db2.AppPreferences;

public abstract class BaiduTokenState {
    public static String baiduToken = "";

    public static boolean isBaiduTokenRegistered(Context context) {
        String tokenState = AppPreferences.getString2("baiduTokenRegOnServer", context);
        // Only the exact stored text "true" counts as registered.
        if (tokenState.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    public static void setBaiduTokenRegistered(Context context,
                                               boolean success) {
        AppPreferences.putString2("baiduTokenRegOnServer", String.valueOf(success),
                context);
    }
}
