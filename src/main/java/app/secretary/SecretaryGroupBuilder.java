package app.secretary;

import app.chat.GroupMessageHolder;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Fills the holder with a newly built group and message, both with id -1, replacing whatever it
 * held. The text, time and secretaryType are copied from the item.
 */
public class SecretaryGroupBuilder {
    public void fillGroupMessage(GroupMessageHolder messageHolder, MessageItem item) {
        messageHolder.group = new ChatGroup();
        messageHolder.group.id = -1;
        messageHolder.group.groupType = 0;

        messageHolder.message = new ChatGroupMessage();

        messageHolder.message.id = -1;
        messageHolder.message.message = item.getContent();
        messageHolder.message.faceIndex = "";
        messageHolder.message.isSelf = 0;
        messageHolder.message.lockLevel = 3;

        messageHolder.message.messageType = 50;
        messageHolder.message.time = item.date;
        messageHolder.message.secretaryType = item.messageType;
    }
}
