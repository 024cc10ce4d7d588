/*
 * Turns app-wide broadcasts into updates on one open ChatListViewActivity. registerFilters
 * subscribes this single receiver to many actions; all use non-exported registration except the
 * system headset-plug action. onReceive dispatches on the action string, mostly by posting
 * numbered messages to activity.messageHandler or by calling activity methods. It reads and
 * changes the activity's public fields (chatType, chatGroupId, groupOwnerId, currentVoice,
 * recordingState, pageSize2) and the static ChatViewState.mutedFlag. Most branches dereference
 * activity and its handler directly, so both must be set before any broadcast arrives.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import app.circle.CircleList;

import app.chat.view.ChatViewState;

import app.db2.ChatGroupMessageTable;

import app.db2.CircleMemberDao;

import app.core2.AppSession;

import app.core2.FileLogger;

import java.util.List;

import app.core3.BroadcastActions;

import app.chat.model.ChatGroupMessageList;

import app.util.CMTracer;
import app.util.PhoneUtils;

import app.chat.view2.VisibleMessageFinder;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatListViewActivityBroadcastReceiver extends BroadcastReceiver {
	public static String TAG = "ChatListViewActivityBroadcastReceiver";
	/**
	 * Every branch of onReceive acts on this activity; it is set once in the constructor.
	 */
	public ChatListViewActivity activity;

	public ChatListViewActivityBroadcastReceiver(ChatListViewActivity activity) {
		this.activity = activity;
	}

	/**
	 * The headset filter is the only one registered as exported, because HEADSET_PLUG is sent by
	 * the system rather than by this app.
	 */
	public void registerFilters() {
		IntentFilter updateMsgFilter = new IntentFilter(BroadcastActions.updateMsg);

		IntentFilter updateFriendsDataFilter = new IntentFilter(BroadcastActions.updateFriendsData);
		IntentFilter deleteCircleFilter = new IntentFilter(BroadcastActions.deleteCircle);

		IntentFilter reconnectFilter = new IntentFilter(BroadcastActions.connectState);
		IntentFilter startCallingFilter = new IntentFilter(BroadcastActions.chatStartCalling);
		IntentFilter endCallFilter = new IntentFilter(BroadcastActions.chatEndCall);
		IntentFilter isNormalSmsDlivered = new IntentFilter("NORMAL_SMS_DELIVERED");
		IntentFilter chatResetStateFilter = new IntentFilter(BroadcastActions.chatResetState);
		IntentFilter deleteFriendFilter = new IntentFilter(BroadcastActions.chatDeleteFriend);
		IntentFilter smsReceivedFilter = new IntentFilter(BroadcastActions.chatNormalSmsReceived);
		IntentFilter smsSendFilter = new IntentFilter("NORMAL_SMS_DELIVERED_ACTION");
		IntentFilter headSetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		IntentFilter talkActivityCallFilter = new IntentFilter(BroadcastActions.chatTalkActivityCallIn);
		IntentFilter deleteVoiceFileFilter = new IntentFilter(BroadcastActions.deleteFileByMsgId);

		IntentFilter updateBriveToSendStatusFilter = new IntentFilter(BroadcastActions.updateBriveToSendStatus);
		IntentFilter briveToChatStartCallingFilter = new IntentFilter(BroadcastActions.briveToChatStartCalling);
		IntentFilter briveToChatEndCallFilter = new IntentFilter(BroadcastActions.briveToChatEndCall);
		IntentFilter briveToChatResetStateFilter = new IntentFilter(BroadcastActions.briveToChatResetState);
		IntentFilter groupRefreshFilter = new IntentFilter(BroadcastActions.groupRefresh);
		IntentFilter callInFilter = new IntentFilter(BroadcastActions.chatTalkActivityCallIn);
		IntentFilter finishRecordingFilter = new IntentFilter(BroadcastActions.chatFinishRecording);
		IntentFilter circleSystemMsgFilter = new IntentFilter("action_circle_system_msg");

		PhoneUtils.registerNotExportedReceiver(activity, this, callInFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, finishRecordingFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, circleSystemMsgFilter);

		PhoneUtils.registerNotExportedReceiver(activity, this, updateMsgFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, updateFriendsDataFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, deleteCircleFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, reconnectFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, startCallingFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, endCallFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, isNormalSmsDlivered);
		PhoneUtils.registerNotExportedReceiver(activity, this, chatResetStateFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, deleteFriendFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, smsReceivedFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, smsSendFilter);
		PhoneUtils.registerExportedReceiver(activity, this, headSetFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, talkActivityCallFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, deleteVoiceFileFilter);

		PhoneUtils.registerNotExportedReceiver(activity, this, updateBriveToSendStatusFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, briveToChatStartCallingFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, briveToChatEndCallFilter);
		PhoneUtils.registerNotExportedReceiver(activity, this, briveToChatResetStateFilter);

		PhoneUtils.registerNotExportedReceiver(activity, this, groupRefreshFilter);
	}
	
	/**
	 * Picks the adapter's last item as the newest message; an empty adapter or a failed lookup
	 * leaves msg null.
	 */
	public final void refreshLastMessage() {
		ChatGroupMessageList adapter = activity.getMessageAdapter();
		ChatGroupMessage msg = null;
		if(adapter!=null && adapter.size() > 0) {
			try {
				msg = adapter.get(adapter.size() - 1);
			} catch (Exception e) {
			}
		}
		
		VisibleMessageFinder vmf = new VisibleMessageFinder();
		// Message 23 goes out only when the newest message is on screen and the handler exists.
		boolean visible = vmf.isMessageVisible(activity.listView, msg);
		
		if (activity.messageHandler != null && visible) {
			activity.messageHandler.sendEmptyMessage(23);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// The message row's isReadedFlag is set to -1 before the handler is asked for message 11.
		if (BroadcastActions.updateMsg.equals(intent.getAction())) {
			if (bundle != null) {
				long id = bundle.getLong("id");
				ChatGroupMessageTable.updateColumnById(
						context,
						id,
						-1L,
						"isReadedFlag");
				activity.messageHandler.sendEmptyMessage(11);
			}
		} else if (BroadcastActions.chatNormalSmsReceived.equals(intent.getAction())) {
			// Same update as updateMsg, but pageSize2 also grows by one for each received message.
			long id = bundle.getLong("id");
			ChatGroupMessageTable.updateColumnById(
					context,
					id,
					-1L,
					"isReadedFlag");
			activity.pageSize2++;
			activity.messageHandler.sendEmptyMessage(11);
		} else if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
			CMTracer.info(TAG + "BCMsg.ACTION_UPDATE_FRIENDS_DATA", "------------------->");
			FileLogger.writeLog("ChatListViewActivityBroadcastReceiver  recevice  deleteFriend BroadcastReceiver");

			// Deletion handling depends on chatType: 0, 2, and 1 or 3 each have their own rules,
			// and any other type is ignored.
			if (bundle != null) {
				boolean isDelete = bundle.getBoolean("isDelete");
				long kexinId = bundle.getLong("kexinId");
				long kId = bundle.getLong("kId");
				if (isDelete) {
					// For type 0, message 13 is posted only when the deleted kexinId is the chat's
					// own id.
					if (activity.chatType == 0) {
						if (activity.chatGroupId == kexinId) {
							activity.messageHandler.sendEmptyMessage(13);
						}
					} else if (2 == activity.chatType) {
						// In a type 2 chat the owner checks the stored member list: no members
						// left gives 13, otherwise 11.
						if (activity.currentUserId == activity.groupOwnerId) {
							List<?> members = CircleMemberDao.listMembers(activity.chatGroupId, activity);
							if (members.size() == 0) {
								activity.messageHandler.sendEmptyMessage(13);
							} else {
								// refresh member list
								activity.messageHandler.sendEmptyMessage(11);
							}
						} else {
							// A non-owner reacts only if the deleted id is in cachedMessages: the
							// owner's deletion or a single remaining entry gives 13, anything else
							// gives 11.
							if (ChatListViewActivity.cachedMessages.contains(kexinId)) {
								if (activity.groupOwnerId == kexinId) {
									activity.messageHandler.sendEmptyMessage(13);
								} else if (ChatListViewActivity.cachedMessages.size() == 1) {// only left me(message owner)
									activity.messageHandler.sendEmptyMessage(13);
								} else {
									// refresh member list
									activity.messageHandler.sendEmptyMessage(11);
								}
							}
						}
					} else if (1 == activity.chatType || 3 == activity.chatType) {
						// For types 1 and 3, the owner acts only if the chat's circle is found in
						// the session's friend-request list.
						if (activity.currentUserId == activity.groupOwnerId) {
							CircleList circles = AppSession.getInstance().getFriendRequests();
							if (null != circles && null != circles.findCircle(activity.chatGroupId)) {
								List<?> members = CircleMemberDao.listData1Values(activity.chatGroupId, context);
								// A null member list counts as empty, so both null and size 0 lead
								// to message 13.
								if (members != null ? members.size() == 0 : true) {
									activity.messageHandler.sendEmptyMessage(13);
								} else {
									// refresh member list
									activity.messageHandler.sendEmptyMessage(11);
								}
							}
						} else {
							if (activity.groupOwnerId == kexinId) { // owner is deleted
								activity.messageHandler.sendEmptyMessage(13);
							}
						}
					}
				}
			}
		} else if (BroadcastActions.deleteCircle.equals(intent.getAction())) {
			if (bundle != null) {
				long circleId = bundle.getLong("circleId");

				// A circle deletion affects only a type 1 or 3 chat with the same id; type 0 and 2
				// chats ignore it.
				if (activity.chatGroupId == circleId) {
					if (1 == activity.chatType || 3 == activity.chatType) {
						activity.messageHandler.sendEmptyMessage(13);
					}
				}
			}
		} else if (BroadcastActions.connectState.equals(intent.getAction())) {
			activity.showConnectingStatus();
		} else if (BroadcastActions.chatStartCalling.equals(intent.getAction())) {
			// Mutes chat audio and swaps in the broadcast intent so handleLaunchSource reads the
			// call's extras.
			ChatViewState.mutedFlag = true;
			activity.setIntent(intent);
			activity.handleLaunchSource();
		} else if (BroadcastActions.chatEndCall.equals(intent.getAction())) {
			// Ending a call clears the mute flag and closes the screen, while resetting clears it
			// and keeps the screen via onCallEnded.
			ChatViewState.mutedFlag = false;
			activity.finish();
		} else if (BroadcastActions.chatResetState.equals(intent.getAction())) {
			ChatViewState.mutedFlag = false;
			activity.onCallEnded();
		} else if (BroadcastActions.briveToChatStartCalling.equals(intent.getAction())) {
			// The brive variants mirror the call branches but leave mutedFlag unchanged.
			activity.setIntent(intent);
			activity.handleLaunchSource();
		} else if (BroadcastActions.briveToChatEndCall.equals(intent.getAction())) {
			activity.finish();
		} else if (BroadcastActions.briveToChatResetState.equals(intent.getAction())) {
			activity.refreshBriveToStatus();
		} else if ("NORMAL_SMS_DELIVERED".equals(intent.getAction())) {
			CMTracer.info("NORMAL_SMS_DELIVERED", "++++++++++++++++++++++++");
		} else if (BroadcastActions.chatDeleteFriend.equals(intent.getAction())) {
			if (activity.chatType != 0) {
				activity.messageHandler.sendEmptyMessage(11);
			}
		} else if ("NORMAL_SMS_DELIVERED_ACTION".equals(intent.getAction())) {
			if (activity != null && activity.messageHandler != null) {
				activity.messageHandler.sendEmptyMessage(11);
			}
		} else if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
			// Android reports state 0 for unplugged and 1 for plugged; the route switches only
			// when speakerOn disagrees with the new state, and other states are ignored.
			if (intent.hasExtra("state")) {
				// speakerOn is the handset mode that AudioRouteHelper.routeAudioFor and
				// initRecordState give it: set, audio goes to the headset or earpiece.
				boolean handSetFlag = activity.currentVoice.speakerOn;
				if (intent.getIntExtra("state", 0) == 0) {
					CMTracer.info(TAG, "headset not connected");
					// headset disconnected
					if (handSetFlag) {
						activity.switchAudioRoute();
					}
				} else if (intent.getIntExtra("state", 0) == 1) {
					CMTracer.info(TAG, "headset  connected");
					if (!handSetFlag) {
						activity.switchAudioRoute();
					}
				}
			}
		} else if (BroadcastActions.chatTalkActivityCallIn.equals(intent.getAction())) {
			// An incoming call mutes chat audio and stops any playback before a recording is
			// finished.
			ChatViewState.mutedFlag = true;
			activity.stopVoicePlayback();
			// Only a recording in progress (startTalking keys recordingState by its row) is finished.
			if (activity.recordingState.messageId != 0) {
				activity.finishRecording();
			}
		} else if (BroadcastActions.deleteFileByMsgId.equals(intent.getAction())) {
			// Playback stops at the first id equal to currentVoice.startTime, so that field has to
			// hold the playing message's id for a match.
			long[] msgIdArray = bundle.getLongArray("msgIdArray");
			for (long msgId : msgIdArray) {
				if (activity.currentVoice.startTime == msgId) {
					activity.stopVoicePlayback();
					break;
				}
			}
		}
		else if (BroadcastActions.updateBriveToSendStatus.equals(intent.getAction())) {
			long jucoreMsgId = bundle.getLong("jucoreMsgId");
			int fileStatus = bundle.getInt("fileStatus");
			String url = bundle.getString("url");
			Message msg = new Message();
			Bundle b = new Bundle();
			// A fileStatus of 0 is reported as result -1, and any other status passes through,
			// e.g. 2 stays 2.
			if (fileStatus == 0) {

				b.putInt("result", -1);
			} else {
				b.putInt("result", fileStatus);
			}
			b.putLong("jucoreMsgId", jucoreMsgId);
			b.putString("url", url);
			msg.setData(b);
			// The status, jucoreMsgId and url reach the handler together in a single message 36.
			msg.what = 36;
			if (null != activity) {
				if (null != activity.messageHandler) {
					activity.messageHandler.sendMessage(msg);
				}
			}
		} else if (BroadcastActions.groupRefresh.equals(intent.getAction())) {
			long groupId = bundle.getLong("groupId");
			long groupOwnerId = bundle.getLong("groupOwnerId");
			if (null != activity) {
				// The activity decides whether this group id and owner id match the open chat.
				activity.refreshIfSameChat(groupId, groupOwnerId);
			}

		} else if (BroadcastActions.chatTalkActivityCallIn.equals(intent.getAction())) {
			activity.finishRecording();
		} else if (BroadcastActions.chatFinishRecording.equals(intent.getAction())) {
			// Unlike the call-in branch, this finishes recording without checking recordingState.
			activity.finishRecording();
		} else if ("action_circle_system_msg".equals(intent.getAction())) {
			long circleId = bundle.getLong("circleId");
			// A system message for this circle posts 11, then asks for 23 as well if the newest
			// message is visible.
			if (activity != null && circleId == activity.chatGroupId) {
				activity.messageHandler.sendEmptyMessage(11);
				refreshLastMessage();
			}
		}
	}
}
