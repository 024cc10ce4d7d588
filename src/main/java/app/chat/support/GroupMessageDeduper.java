/*
 * Flags a group message as already seen by recording a key built from its id, the own user id and
 * the group type in a static map that every instance shares.
 */
package app.chat.support;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import app.db2.ChatGroupMessageTable;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;

public class GroupMessageDeduper {
    public static ConcurrentHashMap seenKeys = new ConcurrentHashMap();

    public final boolean markSeen(String key) {
        if (seenKeys.containsKey(key)) {
            return true;
        }
        seenKeys.put(key, "");
        return false;
    }

    public boolean isDuplicateGroupMessage(Context ctx, long jucoreMsgId, long selfUserId) {
        ChatGroupChatGroupMessage msg = ChatGroupMessageTable.getSelfJoinedMessageByMsgId(jucoreMsgId);
        // A message that is not found counts as a duplicate; groupType 0 returns false and records
        // nothing.
        if (msg == null) return true;

        int groupType = msg.cg.groupType;
        if (groupType != 0) {
            long jucoreId = msg.cgm.jucoreMsgId;
            // Example key: 1001_7_2.
            return markSeen(new StringBuffer().append(jucoreId).append("_").append(selfUserId).append("_").append(groupType).toString());
        }
        return false;
    }

}
