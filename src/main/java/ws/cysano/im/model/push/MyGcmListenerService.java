/*
 * Receives Firebase push messages, pulls a fixed set of string fields out of the message extras
 * and hands them to PushNotifier.showNotification. It also stores refreshed push tokens.
 * onMessageReceived reads each field in its own try block, so a missing or malformed field falls
 * back to an empty value instead of aborting the message. The token path writes GcmConfig.gcmToken
 * and registers it through PushTokenManager only while AppSession reports isIdle.
 */
package ws.cysano.im.model.push;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.core2.AppSession;

import app.push.GcmConfig;
import app.push.PushNotifier;
import app.push.PushTokenManager;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

public class MyGcmListenerService extends FirebaseMessagingService {
    /**
     * Builds one line per map entry, each preceded by a newline; for example, key a with value 1
     * yields a newline followed by key:a, value:1, in whatever order the key set iterates.
     */
    public final String formatData(Map<String, String> data) {
        final StringBuilder sb = new StringBuilder();
        final Set<String> keys = data.keySet();
        for(final String key : keys) {
            sb.append("\nkey:" + key + ", value:" + data.get(key));
        }
        return sb.toString();
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        String TAG = "MyGcmListenerService";

        CMTracer.info(TAG, "logPush Received message : " + formatData(remoteMessage.getData()));

        Intent intent = remoteMessage.toIntent();
        Bundle extraBundle = intent.getExtras();
        if (extraBundle == null) {
            CMTracer.info(TAG, "Received message, but bundle is null.");
            return;
        }

        String msgType = "";
        String dingtoneId = "";
        String badge = "";
        String cmd = "";
        String metaData = "";
        String friendList = "";
        String linkKey = "";
        String content = "";
        String template = "";

        // If CMD is absent, getString returns null and contains throws; the catch turns that into
        // an empty cmd, so only a CMD value containing RST_FULL stops processing here.
        try {
            cmd  = extraBundle.getString("CMD");
            if (cmd.contains("RST_FULL")) {
                return;
            }
        } catch (Exception e) {
            cmd = "";
        }

        try {
            msgType  =  extraBundle.getString("msgType");
        } catch (Exception e) {
            msgType = "";
        }

        // A null msgType skips all further parsing and shows nothing; the equals calls on msgType
        // below depend on this guard.
        if (msgType != null) {
            try {
                badge     =  extraBundle.getString("badge");
            } catch (Exception e) {
                badge = "0";
            }

            try {
                metaData   =  extraBundle.getString("metaData");
            } catch (Exception e) {
                metaData = "";
            }

            try {
                if(msgType.equals("253")) { // for this type the id is read from metaData
                    // A null or non-JSON metaData, or one without k2, throws here and leaves
                    // dingtoneId empty through the catch.
                    JSONObject jsObj = new JSONObject(metaData);
                    dingtoneId = jsObj.getString("k2");
                } else {
                    // The two-argument getString returns the empty default when the key is missing
                    // or null, which keeps dingtoneId non-null for the length check below.
                    dingtoneId = extraBundle.getString("dingtoneId", "");
                }
            } catch (Exception e) {
                dingtoneId = "";
            }

            try {
                if (extraBundle.containsKey("lk")) {
                    linkKey = extraBundle.getString("lk");
                } else {
                    linkKey = "";
                }
            } catch (Exception e) {
                linkKey = "";
            }

            try {
                if (extraBundle.containsKey("la")) {
                    friendList = extraBundle.getString("la");
                    if (!StringHelper.isEmpty(friendList)) {
                        // Only the first element of the la array is kept, so ["x","y"] gives x; an
                        // empty array or unparsable text gives an empty string.
                        JSONArray jsonArray = new JSONArray(friendList);
                        if (jsonArray.length() > 0) {
                            friendList = jsonArray.getString(0);
                        } else {
                            friendList = "";
                        }
                    } else {
                        friendList = "";
                    }
                } else {
                    friendList = "";
                }
            } catch (Exception e) {
                friendList = "";
            }

            try {
                content   =  extraBundle.getString("content");
            } catch (Exception e) {
                content = "";
            }

            try {
                template = extraBundle.getString("template");
            } catch (Exception e) {
                template = "";
            }

            // A notification is shown when an id was found, or for types 252, 250 and 181 even
            // without one; anything else is only logged.
            if (dingtoneId.length() > 0 || msgType.equals("252") ||
                msgType.equals("250") ||
                    msgType.equals("181")) {
                PushNotifier.showNotification(KexinApp.getInstance(), msgType, dingtoneId, metaData, linkKey,
                        content, template, friendList);
            } else {
                CMTracer.error(TAG, "get kexinId failed!");
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        CMTracer.info("MyGcmListenerService", "logPush onNewToken, length: " + (token == null ? 0 : token.length()));
        GcmConfig.gcmToken = token;
        // Without an idle session the token is only kept in GcmConfig.gcmToken and is not
        // registered here.
        if (AppSession.getInstance().isIdle) {
            PushTokenManager.registerPushToken();
        }
    }
}
