/*
 * Walks the joined group-and-message rows returned for media and passes each one to a helper
 * chosen by whether the local user sent it. Both helpers parse the group and owner ids, rewrite
 * the stored message path, and save an album record through AlbumDataTable. Received messages are
 * saved with saveChatImageForUser and a lock code mapped from lockLevel. Own messages are saved
 * with saveChatVideoForUser, with a duration for messages whose type is not 2.
 */
package app.chat.media;

import android.content.Context;

import java.util.ArrayList;

import app.core2.AppSession;
import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class GroupMessageResender {

    public static void resendAllGroupMessages(String keyString) {
        Context ctx = AppSession.getInstance().getContext();

        ArrayList<ChatGroupChatGroupMessage> list = ChatGroupMessageTable.getJoinedMessagesForMedia();


        for (ChatGroupChatGroupMessage item : list) {
            ChatGroup chatgp = item.cg;
            ChatGroupMessage chatgpm = item.cgm;

            // Rows whose join is missing either the group or the message are skipped.
            if (null == chatgp || null == chatgpm) {
                continue;
            }

            // An isSelf of 1 marks a message sent by the local user; any other value goes to the
            // received path.
            if (1 == chatgpm.isSelf) {
                GroupMessageResender.sendOwnGroupMessage(chatgp, chatgpm, ctx);
                continue;
            } else {

                GroupMessageResender.sendReceivedGroupMessage(chatgp, chatgpm, ctx);
                continue;
            }
        }
    }

    public static void sendReceivedGroupMessage(ChatGroup chatgp,
                                                         ChatGroupMessage chatgpm, Context context) {

        long f3Id = 0;
        long gId = 0;
        // If either parse throws, the id stays 0 (a failed groupId parse also leaves gId
        // unparsed), so the guard below returns without saving.
        try {
            f3Id = Long.parseLong(chatgp.groupId);
            gId = Long.parseLong(chatgp.groupOwnerId);
        } catch (Exception e) {

        }

        if (0 == f3Id || 0 == gId) {
            return;
        }

        int isGroupChat = 0;

        String spath = null;

        // Type 2 turns the first "scompress" in the path into "fcompress" with category 0; for
        // example "a/scompress/x.jpg" becomes "a/fcompress/x.jpg". Every other type turns
        // "videothumb" into "videos" with category 3.
        if (2 == chatgpm.messageType) {
            isGroupChat = 0;
            spath = chatgpm.message.replaceFirst("scompress", "fcompress");
        } else {
            isGroupChat = 3;
            spath = chatgpm.message.replaceFirst("videothumb", "videos");
        }

        // lockLevel is mapped to the saved code as 3 to 3, 0 to 1, and any other value to 0.
        // kexinId is parsed outside the try, so a non-numeric value throws NumberFormatException
        // out of the method and ends the resend loop.
        if (3 == chatgpm.lockLevel) {

            AlbumDataTable.saveChatImageForUser(f3Id, chatgp.groupType, spath,
                    chatgpm.jucoreMsgId, context, gId,
                    Long.parseLong(chatgpm.kexinId), isGroupChat, 3,
                    chatgp.authorityId);
        } else if (0 == chatgpm.lockLevel) {
            AlbumDataTable.saveChatImageForUser(f3Id, chatgp.groupType, spath,
                    chatgpm.jucoreMsgId, context, gId,
                    Long.parseLong(chatgpm.kexinId), isGroupChat, 1,
                    chatgp.authorityId);

        } else {
            AlbumDataTable.saveChatImageForUser(f3Id, chatgp.groupType, spath,
                    chatgpm.jucoreMsgId, context, gId,
                    Long.parseLong(chatgpm.kexinId), isGroupChat, 0,
                    chatgp.authorityId);

        }

    }

    public static void sendOwnGroupMessage(ChatGroup chatgp,
                                                    ChatGroupMessage chatgpm, Context context) {

        long f3Id = 0;
        long gId = 0;
        try {
            f3Id = Long.parseLong(chatgp.groupId);
            gId = Long.parseLong(chatgp.groupOwnerId);
        } catch (Exception e) {

        }

        if (0 == f3Id || 0 == gId) {
            return;
        }

        int isGroupChat = 0;

        String spath = null;

        // Type 2 passes 0 for both the category and the duration.
        if (2 == chatgpm.messageType) {
            isGroupChat = 0;
            spath = chatgpm.message.replaceFirst("scompress", "fcompress");
            AlbumDataTable.saveChatVideoForUser(f3Id, chatgp.groupType, spath,
                    chatgpm.jucoreMsgId, context, gId,
                    Long.parseLong(chatgpm.kexinId), 0, 0, chatgp.authorityId);

        } else {
            // Other types pass category 3 and the file duration narrowed to int.
            isGroupChat = 3;
            spath = chatgpm.message.replaceFirst("videothumb", "videos");
            AlbumDataTable.saveChatVideoForUser(f3Id, chatgp.groupType, spath,
                    chatgpm.jucoreMsgId, context, gId,
                    Long.parseLong(chatgpm.kexinId), isGroupChat,
                    (int) chatgpm.fileTimeDuration, chatgp.authorityId);
        }
    }
}
