/*
 * Parses a key message the same way as GroupMessageDecryptor but keeps field 3 as a plain string.
 * sendKeyMessage stores that string as the sender's public key when none is held, then has
 * ChatKeyMessenger distribute the AES key for this chat.
 */
package app.storage;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import crypto.CryptoUtil;

import app.util.StringHelper;

import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;

public class PendingKeySender {
	public long timestamp;
	public long uid;
	public String aesKey;
	public int chatType;
	public String version;

	public PendingKeySender(byte[] keyMsgPlan) {
		try {
			JSONArray keyMessage = new JSONArray(new String(keyMsgPlan));
			version = keyMessage.getString(0);
			timestamp = Long.parseLong(keyMessage.getString(1));
			uid = Long.parseLong(keyMessage.getString(2));
			aesKey = keyMessage.getString(3);
		} catch (JSONException e) {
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

	public void sendKeyMessage(long fromUid,Context context){
		if(StringHelper.hasText(aesKey)){
			CryptoUtil cryptoUtil = new CryptoUtil();
			// An existing stored public key is never overwritten. Distribution below runs even
			// when aesKey is empty.
			if(!cryptoUtil.hasFriendPubKey(fromUid)){
				cryptoUtil.addFriendPubKey(fromUid,aesKey,context);
			}
		}
		ChatKeyMessenger keyMsgSender = new ChatKeyMessenger();
		keyMsgSender.distributeAesKey(timestamp, uid, chatType, context, fromUid);
	}
}
