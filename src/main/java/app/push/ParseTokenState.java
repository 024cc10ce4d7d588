/*
 * Holds the Parse push token, which starts as null rather than empty, and persists the server
 * registration flag as "true" or "false" in app preferences under its own key.
 */
package app.push;

import android.content.Context;

import app.db2.AppPreferences;

public abstract class ParseTokenState {
    public static String parseToken;

    public static boolean isParseTokenRegistered(Context context) {
        String tokenState = AppPreferences.getString2("parseTokenRegOnServer", context);
        if (tokenState.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    public static void setParseTokenRegistered(Context context,
                                               boolean success) {
        AppPreferences.putString2("parseTokenRegOnServer", String.valueOf(success),
                context);
    }
}
