/*
 * Handles a received group key message. The constructor parses a JSON array of version, timestamp,
 * uid and a Base64 RSA-encrypted AES key, and maps the version string to a chat type.
 * decryptAndSendKey unwraps that key with the local private key and stores it through CryptoUtil.
 * For non-zero chat types it then calls decryptPendingMessages to decrypt stored messages that
 * were waiting on it.
 */
package app.storage;

import android.content.Context;
import android.util.Base64;

import app.chat.support.EmojiCodec;
import app.chat.support.SearchHighlightUtil;
import app.circle.InviteMessageSender;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.transfer.MessageSender;
import app.util.CMTracer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import crypto.CryptoUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class GroupMessageDecryptor {
	public long timestamp;
	public long uid;
	public byte[] aesKey;
	public int chatType;
	public String version;
	public static final String TAG = "h9.c";

	public GroupMessageDecryptor(byte[] keyMsgPlan) {
		try {
			JSONArray keyMessage = new JSONArray(new String(keyMsgPlan));
			version = keyMessage.getString(0);
			timestamp = Long.parseLong(keyMessage.getString(1));
			uid = Long.parseLong(keyMessage.getString(2));
			aesKey = Base64.decode(keyMessage.getString(3), Base64.DEFAULT);
		} catch (JSONException e) {
			// Only JSONException is caught. Fields already set stay, the rest keep defaults, and a
			// null version leaves chatType 0.
			e.printStackTrace();
		}

		// chat type by key version
		if ("3_0_2".equals(version)) {
			chatType = 0;
		}
		else if ("3_0_3".equals(version)) {
			chatType = 1;
		}
		else if ("3_0_0".equals(version)) {
			chatType = 3;
		}
		else if ("3_0_1".equals(version)) {
			chatType = 2;
		}
	}

	public void decryptPendingMessages(long cId, int chatType, int keyVersion, long fromUid){
		CMTracer.info(TAG, "dealFirstAeskeyDecryptMsg");
		CryptoUtil cryptoUtil = new CryptoUtil();
		List<ChatGroupMessage> messageList = ChatGroupMessageTable.getMessagesByGroupKey(cId,fromUid,keyVersion,chatType);
		for (ChatGroupMessage groupChatMessage : messageList) {
			// Only type 0 messages are decrypted here. The sender's key is tried first, then the
			// key stored under the chat id for both ids.
			if(groupChatMessage.messageType  == 0){
				byte[] cipherPlan = Base64.decode(groupChatMessage.message, Base64.NO_WRAP);
				byte[] decryptedPlan = cryptoUtil.aesDecryptById(cipherPlan, cId, fromUid, chatType);
				if(decryptedPlan == null){
					decryptedPlan = cryptoUtil.aesDecryptById(cipherPlan, cId, cId, chatType);
				}
				if(decryptedPlan == null){
					continue;
				}
				try {
					groupChatMessage.message = EmojiCodec.toUnicodeEscapes(new String(decryptedPlan, "utf-8"));
					groupChatMessage.aeskeyDecryptFlag = 0;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Map key 1 gives subPath and key 2 gives faceIndex. The message is then written
				// back through encryptAndUpdateMessage with the same key version.
				HashMap<Integer,String> map =SearchHighlightUtil.extractEmojiCodes(groupChatMessage.message);
				groupChatMessage.subPath = map.get(1);
				groupChatMessage.faceIndex = map.get(2);
				ChatGroupMessageTable.encryptAndUpdateMessage(groupChatMessage,keyVersion);
			}
		}
		CMTracer.info(TAG, "dealFirstAeskeyDecryptMsg end");
	}

	public void decryptAndSendKey(long fromUid,Context context,int keyVersion){
		CryptoUtil cryptoUtil = new CryptoUtil();
		byte[] keyAesKey = this.aesKey;
		keyAesKey = cryptoUtil.rsaDecryptWithMyPriKey(keyAesKey);

		// When the key cannot be unwrapped, the local public key is republished and the sender
		// gets a reinstall invite. Nothing is stored.
		if (keyAesKey == null) {
			CMTracer.info(TAG, "+++++++++++++++++ RSADecryptWithMyPriKey decrypt aesKey  Null ++++++++++++++++++++");
			CryptoUtil keyHelper = new CryptoUtil();
			String myPubKey = keyHelper.getMyPubKeyBase64();
			Jucore.getInstance().getClientInstance().UpdateMyPublicKey(0L, 0, myPubKey);
			InviteMessageSender.sendReinstallInvite(fromUid, AppSession.getInstance().getContext());
			return;
		}
		String base64AesKey = new String(keyAesKey);

		CMTracer.info(TAG, "cId = " + uid + " uid = "+ fromUid + " chatType = " + chatType);
		// Chat type 0 stores the key under (0, fromUid) and decrypts nothing. Other types store it
		// under uid, which the log calls cId, and decrypt that chat's pending messages.
		if (chatType == 0) {
			cryptoUtil.addAESKeyFromBase64(0, fromUid, chatType, base64AesKey,
					keyVersion, context);
		} else {
			cryptoUtil.addAESKeyFromBase64(uid, uid, chatType, base64AesKey,
					keyVersion, context);
			decryptPendingMessages(uid,chatType,keyVersion,fromUid);
		}
		MessageSender.refreshNotes();
	}
}
