/*
 * Records an incoming group notice as a local group message. The sender and group ids pass through
 * keepDigitsOnly and are parsed; a failed parse returns silently with nothing stored, while a
 * non-numeric groupType throws NumberFormatException. The group is built with lock level 10
 * through IncomingMessageHandler, then a message of type 106 with the sender as its id is saved
 * under the group's authority and type.
 */
package app.chat.send;

import android.content.Context;

import app.chat3.IncomingMessageHandler;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.solrarex.PhoneNumberUtil;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class GroupNoticeSender {

  public static void sendGroupNotice(String fromKexin, String groupId,
                                     String groupType) {
    Context context = AppSession.getInstance().getContext();
    fromKexin = PhoneNumberUtil.keepDigitsOnly(fromKexin);
    groupId = PhoneNumberUtil.keepDigitsOnly(groupId);
    long fromKexinLong;

    try {
      fromKexinLong = Long.parseLong(fromKexin);
    } catch (NumberFormatException e1) {
      return;
    }

    long chatGroupIdLong;
    try {
      chatGroupIdLong = Long.parseLong(groupId);
    } catch (NumberFormatException e1) {
      return;
    }

    int typeInt = Integer.parseInt(groupType);

    int lockLevel = 10;

    ChatGroup chatGroup = IncomingMessageHandler.buildChatGroupObject(context,
        fromKexinLong, lockLevel, typeInt, chatGroupIdLong);

    // insert groupMessage
    ChatGroupMessage chatGroupMessage = ChatGroupMessage.getInstance("",
        106, 0,
        fromKexin, -2, 3, chatGroup.id, fromKexin, "", 0, "", "0", 0);

    ChatGroupMessageTable.saveMessage(chatGroupMessage, context,
        chatGroup.authorityId, chatGroup.groupType);
  }
}
