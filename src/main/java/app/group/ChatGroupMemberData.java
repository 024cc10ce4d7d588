package app.group;

import android.database.Cursor;

import app.db2.GroupMemberTable;

import ws.cysano.im.model.messages.ChatGroup;

/**
 * One member of a group chat: a row of the "chatgroupmember" table (the chat's local id, the
 * member's user id and public kexin id).
 */
public class ChatGroupMemberData {
    public int id;
    public int chatGroupId;
    public long userId;
    public long kexinId;

    public ChatGroupMemberData() {
    }

    public ChatGroupMemberData(int chatGroupId, long userId, long kexinId) {
        this.chatGroupId = chatGroupId;
        this.userId = userId;
        this.kexinId = kexinId;
    }

    public ChatGroupMemberData(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("_id");
        id = idIndex < 0 ? 0 : cursor.getInt(idIndex);
        chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
        userId = cursor.getLong(cursor.getColumnIndex("userId"));
        kexinId = cursor.getLong(cursor.getColumnIndex("kexinId"));
    }

    /** Stores userId as a member of the chat unless it is one already. */
    public void addMember(ChatGroup chatGroup, long userId, long kexinId) {
        if (chatGroup == null || GroupMemberTable.getGroupMember(userId, chatGroup.id) != null) {
            return;
        }
        GroupMemberTable.insertGroupMember(new ChatGroupMemberData(chatGroup.id, userId, kexinId));
    }

    public void saveMember(ChatGroup chatGroup, long userId, long kexinId) {
        addMember(chatGroup, userId, kexinId);
    }
}
