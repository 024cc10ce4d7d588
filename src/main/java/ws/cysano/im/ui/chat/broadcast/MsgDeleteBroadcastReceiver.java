/*
 * Closes a message screen when its message goes away. Each instance is tied to one activity and
 * one msgId, and optionally to the message itself. A deleteFile broadcast naming that id finishes
 * the activity. A friend deletion finishes it only if the message was received from that friend.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.core3.BroadcastActions;

import app.util.PhoneUtils;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class MsgDeleteBroadcastReceiver extends BroadcastReceiver {
	public Activity activity;
	/**
	 * Compared against the parsed ids in deleteFile broadcasts.
	 */
	public long msgId;
	/**
	 * Null when the two-argument constructor is used, which turns off the friend-deletion check.
	 */
	public ChatGroupMessage message;

	public MsgDeleteBroadcastReceiver(Activity activity, long msgId) {
		this.activity = activity;
		this.msgId = msgId;
	}

	public MsgDeleteBroadcastReceiver(Activity activity, long msgId, ChatGroupMessage message) {
		this.activity = activity;
		this.msgId = msgId;
		this.message = message;
	}

	public void registerFilters() {
		IntentFilter deleteFileFilter = new IntentFilter(BroadcastActions.deleteFile);
		IntentFilter updateFriendsDataFilter = new IntentFilter(BroadcastActions.updateFriendsData);

		PhoneUtils.registerNotExportedReceiver(activity, this, deleteFileFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, updateFriendsDataFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (BroadcastActions.deleteFile.equals(intent.getAction())) {
			// Ids come as strings, e.g. "42" parses to 42 and matches msgId 42; a non-numeric
			// entry makes Long.parseLong throw.
			String[] deletedFiles = (String[]) bundle.getSerializable("jucoreMsgIdStringArray");
			for (String jucoreMsgIdString : deletedFiles) {
				long jucoreMsgId = Long.parseLong(jucoreMsgIdString);
				if (jucoreMsgId == msgId) {
					// Returns after the first match, so the remaining ids are not parsed.
					activity.finish();
					return;
				}
			}
		} else if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
			if (bundle != null) {
				// Only a friend-data update marked as a deletion for this sender's
				// kexinId closes the screen.
				boolean isDelete = bundle.getBoolean("isDelete");
				long kexinId = bundle.getLong("kexinId");
				long kId = bundle.getLong("kId");

				if (null != message) {
					// only messages received from the deleted friend close the screen
					if (isDelete && message.isSelf == 0 && Long.parseLong(message.kexinId) == kexinId) {
						activity.finish();
					}
				}
			}
		}
	}
}
