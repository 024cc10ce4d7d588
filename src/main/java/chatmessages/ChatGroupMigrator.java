/*
 * Rewrites stored group chat messages from default-key encryption to per-authority encryption,
 * once per install. migrate checks a saved setting, runs migrateMessages, and only then saves the
 * setting. The flag is therefore set only after the loop finishes without throwing.
 */
package chatmessages;

import app.crypto2.LocalCrypto;
import app.db2.ChatGroupMessageTable;

import java.util.List;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * 将用默认秘钥加密的消息内容解密，再用对应authority的秘钥加密
 */
public abstract class ChatGroupMigrator {
    /**
     * Each message is Base64-decoded, decrypted without a key and turned into a String with the
     * platform default charset. It is then re-encrypted under its authorityId and written back by
     * its id.
     */
    public static void migrateMessages() {
        List<ChatGroupMessage> messages = ChatGroupMessageTable.getAllMessagesWithGroup();
        LocalCrypto tempLocalCrypto = new LocalCrypto();
        // 消息内容处理
        for (ChatGroupMessage message : messages) {
            String messageContentDefaultEncrypt = new String(
                    tempLocalCrypto.decryptBytesNoKey(android.util.Base64.decode(message.message, android.util.Base64.NO_WRAP)));
            String messageContent = tempLocalCrypto.encryptTextWithIndex(messageContentDefaultEncrypt, message.authorityId);
            ChatGroupMessageTable.clearMessageContent(messageContent, message.id);
        }
    }

    /**
     * Runs the re-encryption once per install: a second pass would decrypt text that is no longer
     * under the default key.
     */
    public static void migrate() {
        android.content.Context context = app.core2.AppSession.getInstance().getContext();
        if (app.db2.SettingDao.isSettingTrue("chatGroupMessagesMigrated", context)) {
            return;
        }
        migrateMessages();
        app.db2.SettingDao.saveBooleanSetting("chatGroupMessagesMigrated", true, context);
    }
}
