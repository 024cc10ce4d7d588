package app.core.base.dao;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gifts the user bought for friends: product, friend, state and time, kept in the app's
 * settings.
 */
public abstract class GiftDao {

    private static final String PREFS = "gift_records";
    private static final String KEY = "records";

    public static synchronized void saveGiftRecord(int state, String productId, String receiverUserId, Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray records = new JSONArray(prefs.getString(KEY, "[]"));
            JSONObject record = new JSONObject();
            record.put("state", state);
            record.put("productId", productId);
            record.put("receiverUserId", receiverUserId);
            record.put("time", System.currentTimeMillis());
            records.put(record);
            prefs.edit().putString(KEY, records.toString()).apply();
        } catch (JSONException e) {
            prefs.edit().remove(KEY).apply();
        }
    }
}
