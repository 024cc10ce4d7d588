/*
 * Recognizes the four circle system message codes and stores such a message in the local circle
 * chat group. The message body is the two ids joined by a comma, so cId 12 and aId 34 give
 * "12,34".
 */
package app.chat3;

import android.content.Context;

import app.db2.ChatGroupMessageTable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

abstract public class CircleSystemMessageHelper {
    public static boolean isCircleSystemType(int type) {
        return type == 1101 ||
                type == 1102 ||
                type == 1103 ||
                type == 1104;
    }

    public static void sendCircleSystemMessage(long userId, long cKId, int status, String sourceNumber, IncomingMessage message, Context mContext, long cId, long aId, int type) {
        // Group type 3 is the one GroupMessageSync uses for circle chats.
        ChatGroup chatGroup = IncomingMessageHandler.buildChatGroupObject(mContext, cKId, 3, status, userId);
        String msgContent = cId + "," + aId;
        ChatGroupMessage chatMessage = new ChatGroupMessage();
        chatMessage.compositeReceiveCircleSystemMsg(chatGroup, msgContent, message, type);
        // The group's own authority id and type decide where the message is saved.
        ChatGroupMessageTable.saveMessage(chatMessage, mContext, chatGroup.authorityId, chatGroup.groupType);
    }
}
