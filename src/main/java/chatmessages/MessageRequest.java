/*
 * Normalizes a request's number in place with TelviVexUtil.extractDigits, then returns group ids
 * looked up by sessionKeyIndex and authorityId.
 */
package chatmessages;

import android.content.Context;

import app.db2.ChatGroupTableOperation;
import app.util.TelviVexUtil;

import java.util.List;

public class MessageRequest {
    public String number;

    public final void decodeNumber(MessageRequest request) {
        request.number = TelviVexUtil.extractDigits(request.number);
    }

    public List loadIds(Context context, MessageRequest request, int authorityId, long sessionKeyIndex) {
        decodeNumber(request);
        return ChatGroupTableOperation.getChatGroupIdsByOwner(sessionKeyIndex, authorityId);
    }
}
