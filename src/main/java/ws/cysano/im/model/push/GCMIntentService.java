/*
 * Handles push events for the app. On registration it stores the token and, if the session is
 * logged in, passes it on through PushTokenManager. On each message it either re-registers or
 * reads the fields it needs from the extras and hands them to PushNotifier. Each field is read in
 * its own try block, so a failed read or parse leaves that field at its default while the others
 * still go through. The error and deleted-messages callbacks only log.
 */
package ws.cysano.im.model.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import app.core2.AppSession;
import app.push.GcmConfig;
import app.push.PushNotifier;
import app.push.PushTokenManager;
import app.util.StringUtil;
import app.util.CMTracer;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Registers under GcmConfig.senderId, the same id used when a RST_FULL command asks for a new
     * registration.
     */
    public GCMIntentService() {
        super(GcmConfig.senderId);
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        CMTracer.info("GCMIntentService", "Device registered: regId = " + registrationId);

        // The token is stored before the login check, so it is kept even when the session is
        // logged out and nothing is uploaded here.
        GcmConfig.gcmToken = registrationId;

        if (AppSession.getOrCreateInstance(context).loggedIn) {
            PushTokenManager.registerPushToken();
        }
    }

    @Override
    public void onUnregistered(Context context, String registrationId) {
        CMTracer.info("GCMIntentService", "Device unregistered");
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            CMTracer.info("GCMIntentService", "Received message, but bundle is null.");
            return;
        }

        CMTracer.info("GCMIntentService", "Received message : " + bundleToString(extras));

        // a CMD containing RST_FULL only triggers a new registration
        try {
            // If CMD is absent, getString gives null and contains throws. The empty catch turns
            // that into a fall-through to the normal message path below.
            String cmd = extras.getString("CMD");

            if (cmd.contains("RST_FULL")) {
                GCMRegistrar.register(context, GcmConfig.senderId);
                return;
            }
        } catch (Exception e) {
        }

        String msgType = "";
        try {
            // A missing msgType gives null, and then the whole block below is skipped without any
            // logging.
            msgType = extras.getString("msgType");
        } catch (Exception e) {
        }
        if (msgType != null) {
            try {
                extras.getString("badge");
            } catch (Exception e) {
            }
            String metaData = "";
            try {
                metaData = extras.getString("metaData");
            } catch (Exception e) {
            }
            String dijtoneId = "";
            try {
                // For type 253 the id comes from the "k2" field of the metaData JSON, and a
                // missing or malformed metaData throws and leaves dijtoneId empty. Every other
                // type reads it straight from "dingtoneId".
                if (msgType.equals("253")) {
                    dijtoneId = new JSONObject(metaData).getString("k2");
                } else {
                    dijtoneId = extras.getString("dingtoneId");
                }
            } catch (Exception e) {
            }
            String bindId = "";
            try {
                if (extras.containsKey("lk")) {
                    bindId = extras.getString("lk");
                }
            } catch (Exception e) {
            }
            String loginAlias = "";
            try {
                // Only the first element of the JSON array in "la" is used. For example, ["a","b"]
                // gives "a", while [], an empty string or a missing key all give "".
                if (extras.containsKey("la")) {
                    String tmpLoginAlias = extras.getString("la");
                    if (!StringUtil.isEmpty(tmpLoginAlias)) {
                        JSONArray jsonArray = new JSONArray(tmpLoginAlias);
                        if (jsonArray.length() > 0) {
                            loginAlias = jsonArray.getString(0);
                        } else {
                            loginAlias = "";
                        }
                    } else {
                        loginAlias = "";
                    }
                } else {
                    loginAlias = "";
                }
            } catch (Exception e) {
            }
            String incomeMsgTime = "";
            try {
                incomeMsgTime = extras.getString("content");
            } catch (Exception e) {
            }
            String msgId = "";
            try {
                msgId = extras.getString("template");
            } catch (Exception e) {
            }
            // A notification needs a non-empty id, except for types 252, 250 and 181, which are
            // shown even without one.
            if ((dijtoneId != null && dijtoneId.length() > 0) || msgType.equals("252") || msgType.equals("250") || msgType.equals("181")) {
                PushNotifier.showNotification(context, msgType, dijtoneId, metaData, bindId, incomeMsgTime, msgId, loginAlias);
            } else {
                CMTracer.error("GCMIntentService", "get kexinId failed!");
            }
        }
    }

    /**
     * Puts each key and its getString value on its own line for logging, in the order of the
     * bundle's key set.
     */
    public final String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
        }
        return sb.toString();

    }

    @Override
    public void onDeletedMessages(Context context, int total) {
        CMTracer.info("GCMIntentService", "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        CMTracer.info("GCMIntentService", "Received error: " + errorId);
    }

    @Override
    public boolean onRecoverableError(Context context, String errorId) {
        CMTracer.info("GCMIntentService", "Received recoverable error: " + errorId);
        // The parent's answer is returned unchanged, so the retry decision stays with
        // GCMBaseIntentService.
        return super.onRecoverableError(context, errorId);
    }
}
