package app.core.base.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import app.util.PhoneUtils;
import ws.cysano.im.telvivex.bean.CodeBean;

/**
 * Helpers of the card payment screen: the order's JSON, the device data and the purchase action.
 */
public abstract class CommonUtil {

    /** The action of buying or renewing the number of the code bean, as the number screens send it. */
    public static String getPurchaseAction(CodeBean codeBean, boolean isRenew) {
        return PhoneUtils.buildCodeRequestJson(codeBean, isRenew);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The device data the payment service checks: the session and the merchant it belongs to. */
    public static JSONObject buildDeviceData(String sessionId, String merchantId) {
        JSONObject data = new JSONObject();
        try {
            data.put("device_session_id", sessionId);
            data.put("fraud_merchant_id", merchantId);
        } catch (JSONException ignored) {
        }
        return data;
    }

    /** The public fields of the object, and of the objects in them, as JSON. */
    public static String toJson(Object object) {
        return String.valueOf(toJsonValue(object));
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                json.put(field.getName(), toJsonValue(field.get(value)));
            } catch (IllegalAccessException | JSONException ignored) {
            }
        }
        return json;
    }
}
