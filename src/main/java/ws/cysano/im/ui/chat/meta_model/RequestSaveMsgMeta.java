/*
 * Reads a save request's main message ID, object ID and message type from positions 0 to 2 of a
 * JSON array in the given bytes. On a JSONException, values already read are kept and the rest
 * stay zero.
 */
package ws.cysano.im.ui.chat.meta_model;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestSaveMsgMeta {

    public long mainMsgID;
    public long objectId;
    public int msgType;
    public RequestSaveMsgMeta(byte[] msgMetaBytes){
        try {
            JSONArray dataArray;
            String metaDatSring = new String(msgMetaBytes);
            dataArray = new JSONArray(metaDatSring);
            mainMsgID = Long.parseLong(dataArray.getString(0));
            objectId = Long.parseLong(dataArray.getString(1));
            msgType = dataArray.getInt(2);
        }catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
