/*
 * Pairs a ChatGroup with one ChatGroupMessage, both read from the same cursor row, which must
 * contain both the group columns and the message columns. createChatGroupChatGroupMessage and the
 * two-argument constructor decrypt message and subMessage with the authorityId argument. They add
 * the PathUtil2 prefix to both unless the type is 0, 9 or 100. The single-argument constructor
 * reads only ids, flags and the type, and leaves the message text unread. The group's own draft is
 * decrypted with the authorityId column from the row, not the argument.
 */
package ws.cysano.im.model.messages;

import android.database.Cursor;

import app.crypto2.LocalCrypto;

import app.util.PathUtil2;

/** Holds a ChatGroup together with a ChatGroupMessage. */
public class ChatGroupChatGroupMessage {
    public ChatGroup cg;
    public ChatGroupMessage cgm;

    /**
     * Leaves cg and cgm null until createChatGroupChatGroupMessage fills them.
     */
    public ChatGroupChatGroupMessage() {
        super();
    }

    /**
     * Reads a ChatGroup and its ChatGroupMessage from a cursor.
     *
     * @param cursor
     * @param authorityId
     */
    public void createChatGroupChatGroupMessage(Cursor cursor, int authorityId) {
        LocalCrypto crypto = new LocalCrypto();

        // ChatGroup reads its own columns, including authorityId, from this same row.
        cg = new ChatGroup(cursor);
        cgm = new ChatGroupMessage();
        cgm.message = crypto.decryptTextWithIndex(cursor.getString(cursor
            .getColumnIndex("message")), authorityId);
        // The type is read before the prefix checks below, since both checks depend on it.
        cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
        // Message types 0, 9 and 100 are kept without the path prefix
        if (cgm.messageType != 0
            && 9 != cgm.messageType
            && 100 != cgm.messageType) {
            // For example, a message of type 1 gets the prefix added to its decrypted text, while
            // type 9 keeps the text exactly as decrypted.
            cgm.message = PathUtil2.addPrefix(cgm.message);
        }
        cgm.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
        // subMessage is decrypted into subPath with the same key and the same type rule as
        // message.
        cgm.subPath = crypto.decryptTextWithIndex(cursor.getString(cursor
            .getColumnIndex("subMessage")), authorityId);
        if (cgm.messageType != 0
            && 9 != cgm.messageType
            && 100 != cgm.messageType) {
            cgm.subPath = PathUtil2.addPrefix(cgm.subPath);
        }
        cgm.faceIndex = cursor.getString(cursor.getColumnIndex("faceIndex"));
        cgm.fileProgress = cursor.getInt(cursor.getColumnIndex("fileProgress"));
        cgm.fileTimeDuration = cursor.getLong(cursor.getColumnIndex("filetimeduration"));
        cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
        cgm.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
        // isSelf and lockLevel are read here but not by the two-argument constructor.
        cgm.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
        cgm.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
    }

    /**
     * Reads only identifiers, flags and the type; the message text, subPath, chatGroupId and file
     * progress are not read from the row.
     */
    public ChatGroupChatGroupMessage(Cursor cursor) {
        cg = new ChatGroup(cursor);
        cgm = new ChatGroupMessage();
        cgm.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
        cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
        cgm.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
        cgm.requestSaveFlag = cursor.getInt(cursor.getColumnIndex("requestSaveFlag"));
        cgm.fileObjectId = cursor.getLong(cursor.getColumnIndex("fileObjectId"));
        cgm.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
        cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
    }

    /**
     * Same steps as createChatGroupChatGroupMessage, but it stops after jucoreMsgId, so kexinId,
     * isSelf and lockLevel are not read from the row.
     */
    public ChatGroupChatGroupMessage(Cursor cursor, int authorityId) {
        LocalCrypto crypto = new LocalCrypto();
        cg = new ChatGroup(cursor);
        cgm = new ChatGroupMessage();
        cgm.message = crypto.decryptTextWithIndex(cursor.getString(cursor
            .getColumnIndex("message")), authorityId);
        cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
        // Message types 0, 9 and 100 are kept without the path prefix
        if (cgm.messageType != 0
            && 9 != cgm.messageType
            && 100 != cgm.messageType) {
            cgm.message = PathUtil2.addPrefix(cgm.message);
        }
        cgm.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
        cgm.subPath = crypto.decryptTextWithIndex(cursor.getString(cursor
            .getColumnIndex("subMessage")), authorityId);
        if (cgm.messageType != 0
            && 9 != cgm.messageType
            && 100 != cgm.messageType) {
            cgm.subPath = PathUtil2.addPrefix(cgm.subPath);
        }
        cgm.faceIndex = cursor.getString(cursor.getColumnIndex("faceIndex"));
        cgm.fileProgress = cursor.getInt(cursor.getColumnIndex("fileProgress"));
        cgm.fileTimeDuration = cursor.getLong(cursor.getColumnIndex("filetimeduration"));
        cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
    }
}
