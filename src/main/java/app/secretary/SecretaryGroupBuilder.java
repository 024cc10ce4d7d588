/*
 * Wraps a secretary MessageItem in a GroupMessageHolder by creating a new ChatGroup and
 * ChatGroupMessage, both with id -1, and copying the item's content, date and type into the
 * message.
 */
package app.secretary;

import app.chat.model.GroupMessageHolder;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class SecretaryGroupBuilder {
    public void fillGroupMessage(GroupMessageHolder messageHolder, MessageItem item) {
        messageHolder.chatGroup = new ChatGroup();
        messageHolder.chatGroup.id = -1;
        messageHolder.chatGroup.groupType = 0;

        messageHolder.lastMessage = new ChatGroupMessage();

        messageHolder.lastMessage.id = -1;
        messageHolder.lastMessage.message = item.getContent();
        messageHolder.lastMessage.faceIndex = "";
        messageHolder.lastMessage.isSelf = 0;
        messageHolder.lastMessage.lockLevel = 3;

        messageHolder.lastMessage.messageType = 50;
        messageHolder.lastMessage.time = item.date;
        // The item's messageType goes into secretaryType, while the message's own messageType is
        // fixed at 50.
        messageHolder.lastMessage.secretaryType = item.messageType;
    }
}
