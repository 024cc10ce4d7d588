/*
 * Turns web messages from the server into secretary notices. collectPushItems parses each
 * message's JSON content and appends a PushItem to the messages list for every type-181 message
 * with a display title and an in-app link action. showAndAcknowledge parses the same content,
 * shows a dialog for schema type 1 entries and tracks the newest handled timestamp. It then passes
 * that timestamp to Jucore's DelWebOfflineMessageByTime.
 */
package push;

import android.content.Context;

import java.util.ArrayList;
import java.util.Vector;

import app.secretary.SecretaryAlarms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;

public class SecretaryMessageHandler {

    private static final String LOG_TAG = "ServerSecretaryMeta";
    /**
     * Grows across collectPushItems calls; nothing in this class clears it.
     */
    public ArrayList messages = new ArrayList();


    public SecretaryMessageHandler() {

    }


    public void collectPushItems(Vector msgs) {
        DtWebMessage msg = null;
        String jsonContent = null;
        long msgId = 0L;
        long type = 0L;
        long msgTimeStamp = 0L;

        for (Object msg2 : msgs) {
            msg = (DtWebMessage) msg2;

            jsonContent = msg.msgContent;
            CMTracer.info(LOG_TAG, "jsonContent = " + jsonContent + " msgMeta = " + msg.msgMeta
                    + " type = " + msg.msgType + " title = " + msg.msgTitle
                    + " msgTimeStamp = " + msg.msgTimeStamp);

            msgId = msg.msgId;
            type = msg.msgType;

            msgTimeStamp = msg.msgTimeStamp;

            // These are reset for each message, so values never carry over from the one before.
            String pushLocKey = "";
            String schemaAction = null;
            int schemaType = 0;
            String title = null;

            try {
                JSONObject jObj = new JSONObject(jsonContent);
                // schemaType is read before the type check, so content without it fails into the
                // catch and is then skipped for lack of a title.
                schemaType = jObj.getInt("schemaType");
                // Only message type 181 is kept; every other type is skipped.
                if (181L != type) {
                    continue;
                }

                if (2 == schemaType) {
                    // pushLocKey stays empty for other schema types.
                    pushLocKey = jObj.getString("pushLocKey");
                }
                JSONObject jObjLevel1 = jObj.getJSONObject("body");
                title = jObjLevel1.getString("display");
                schemaAction = jObjLevel1.getJSONObject("inapplink").getString("action");


            } catch (JSONException e) {
                // A parse error does not stop the loop; title or action stays null and the check
                // below skips the message.
                CMTracer.info(LOG_TAG, " exception = " + e.getLocalizedMessage());
            }

            if (StringHelper.isEmpty(title) || StringHelper.isEmpty(schemaAction))
                continue;

            PushItem item = new PushItem(title, schemaAction, msgTimeStamp,
                                         schemaType, pushLocKey, msgId);
            messages.add(item);
        }
    }

    public void showAndAcknowledge(Vector msgs, Context ctx) {
        DtWebMessage msg = null;
        String jsonContent = null;
        String body = null;
        String pushLocKey = "";

        long type = 0L;
        int schemaType = 0;
        long msgTimeStamp = 0L;
        // delTime tracks the newest timestamp handled. It starts at 0, so if it is still 0 after
        // the loop, nothing is deleted.
        long delTime = 0L;

        for (Object msg2 : msgs) {
            msg = (DtWebMessage) msg2;

            jsonContent = msg.msgContent;
            CMTracer.info(LOG_TAG, "Subs jsonContent = " + jsonContent + " msgMeta = "
                          + msg.msgMeta + " type = " + msg.msgType + " title = " + msg.msgTitle
                          + " msgTimeStamp = " + msg.msgTimeStamp);
            type = msg.msgType;
            msgTimeStamp = msg.msgTimeStamp;


            try {
                JSONObject jObj = new JSONObject(jsonContent);
                schemaType = jObj.getInt("schemaType");

                if (181L != type) {
                    continue;
                }

                // Schema type 2 shows nothing and only advances delTime, and only when the key and
                // the first pushLocArg entry are both non-empty and the timestamp is newer than
                // any handled so far. Example: timestamps 100 then 90 set delTime to 100 and skip
                // the second.
                if (2 == schemaType) {
                    String pushLocValue = "";
                    pushLocKey = jObj.getString("pushLocKey");
                    JSONArray jArgArray = jObj.getJSONArray("pushLocArg");
                    if (jArgArray.length() > 0) {
                        pushLocValue = jArgArray.getString(0);
                    }

                    if (StringHelper.isEmpty(pushLocKey) || StringHelper.isEmpty(pushLocValue)
                            || msgTimeStamp <= delTime) {
                        continue;
                    }
                    delTime = msgTimeStamp;
                } else if (1 == schemaType) {
                    body = jObj.getJSONObject("body").getString("display");
                    if (StringHelper.isEmpty(body)) {
                        continue;
                    }

                    if (msgTimeStamp > delTime) {
                        delTime = msgTimeStamp;
                    }

                    String alert;

                    // An empty message title gives an empty alert text, which is still passed to
                    // the dialog.
                    if (StringHelper.isEmpty(msg.msgTitle) || StringHelper.isEmpty(body)) {
                        alert = "";
                    } else {
                        alert = msg.msgTitle + " : " + body;
                    }


                    SecretaryAlarms.showSecretaryDialog(ctx, alert);

                }

            } catch (JSONException e) {
                CMTracer.info(LOG_TAG, " exception = " + e.getLocalizedMessage());
            }
        }

        // Deletion runs once, after the loop, with the newest handled timestamp; the other
        // arguments are fixed.
        if (0L != delTime)
            Jucore.getInstance().getMessageInstance().DelWebOfflineMessageByTime(
                    0L, 0, delTime, true);
    }

}
