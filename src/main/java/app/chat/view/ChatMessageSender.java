/*
 * Holds one chat's group type, sender id, group row id, owner id, authority and context, all set
 * once in the constructor, and uses them to build and store outgoing messages.
 */
package app.chat.view;

import android.content.Context;

import app.db2.ChatGroupMessageTable;
import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatMessageSender {
  public int groupType;
  public String kexinId;
  public int chatGroupId;
  public String groupOwnerId;
  public int authorityId;
  public Context context;

  public ChatMessageSender(int chatGroup, String kexinIdStr, int chatGroupIdInt, String groupOwnerIdStr, int authorityIdInt,
                           Context context2) {
    super();
    groupType = chatGroup;
    kexinId = kexinIdStr;
    chatGroupId = chatGroupIdInt;
    groupOwnerId = groupOwnerIdStr;
    authorityId = authorityIdInt;
    context = context2;
  }

  /**
   * Save chat message
   */
  public ChatGroupMessage createMessage(String message, int messageType,
                                        String message2, String clearText, int isReadedFlag, int isCanBeSave,
                                        String userName, long timeDuration) {

    // Every group type except 9 gets a message ID from Jucore; type 9 keeps 0. Each message is
    // created with lock level 10.
    long jucoreMessageId = 0;
    if (9 != groupType) {
      jucoreMessageId = Jucore.getInstance().getMessageInstance()
          .AllocMessageID();
    }

    ChatGroupMessage chatGroupMessage = ChatGroupMessage.getInstance(message,
        messageType, 1, kexinId, 10, isCanBeSave, chatGroupId,
        groupOwnerId, message2, isReadedFlag, clearText, userName,
        jucoreMessageId);
    chatGroupMessage.fileTimeDuration = timeDuration;
    // The duration is set before the insert, so the object passed to insertMessage carries it. The
    // message is returned even when the insert yields id 0, so callers must check id themselves.
    chatGroupMessage.id = ChatGroupMessageTable.insertMessage(
        chatGroupMessage, context, authorityId);
    CMTracer.info("chatListViewActivity+++++++++++++++++ jucoreMsgId", ""
        + jucoreMessageId);

    return chatGroupMessage;
  }

}
