/*
 * Holds the action strings for in-app broadcasts and static helpers that send them. Each helper
 * builds an Intent for the action, limits it to this app's package with setPackage, and sends it
 * through the given Context. The variants differ only in the extras they attach and in whether
 * they log the action. Static fields initialise in source order, so groupRefresh takes
 * vipNumberMessage's value at class load and both name one action.
 */
package app.core3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import app.util.CMTracer;

/**
 * all actions of broadcast
 */
public abstract class BroadcastActions {

	/**
	 * Every action is a public, non-final static, so code can reassign it; a receiver matches only
	 * while sender and filter read the same value, and groupRefresh keeps its first copy even if
	 * vipNumberMessage changes later.
	 */
	public static String callJoinStream = "action_call_join_stream";

	public static String closeLockouter = "action_close_lockouter";

	public static String downloadCircleMemberDetail = "action_download_circle_member_detail";

	public static String downloadCircleMemberHead = "action_download_circle_member_head";

	public static String downloadAddFriendHead = "action_download_add_friend_head";

	public static String downloadAddFriendProfile = "action_download_add_friend_profile";

	public static String downloadCircleHeadImg = "action_download_circle_head_img";
	
	public static String exitCircle = "action_exit_circle";
	
	public static String circleRecommendDownload = "action_circle_recommend_download";
	
	public static String circleRecommendDone = "action_circle_recommend_done";

	public static String callFriendDeleted = "action_call_frienddeleted";

	public static String chatStartCalling = "action_chat_start_calling";

	public static String chatEndCall = "action_chat_end_call";

	public static String briveToChatStartCalling = "action_virtual_number_chat_start_calling";

	public static String briveToChatEndCall = "action_virtual_number_chat_end_call";

	public static String briveToChatResetState = "action_virtual_number_chat_reset_state";

	public static String briveToReceiveCallHangup = "action_virtual_number_receive_call_hangup";

	public static String briveToChatUndo15MinutesLimit = "action_virtual_number_chat_undo_15_minutes_limit";

	public static String chatTalkActivityCallIn = "action_chat_talk_activity_call_in";

	public static String chatUnreadMsgRedeem = "action_chat_unread_msg_redeem";

	public static String chatResetState = "action_chat_reset_state";

	public static String chatDeleteFriend = "action_chat_delete_friend";

	public static String chatNormalSmsReceived = "action_chat_normal_sms_received";

	public static String holdMessageReceived = "action_hold_message_received";

	public static String signinIncomingPushCall = "action_signin_incoming_push_call";

	public static String signinEndCall = "action_signin_end_call";

	public static String updateFriendsData = "action_update_friends_data";

	public static String friendResponse = "action_friend_response";

	public static String callLogChanged = "action_call_log_changed";

	public static String updateCircleNewData = "action_update_circle_new_data";

	public static String deleteInvitateMsg = "action_delete_invitate_msg";

	public static String updateFriendsAvatar = "action_update_friends_avatar";

	public static String onlineMsg = "action_online_msg";

	public static String updateFriendsUnreadMsg = "action_update_friends_unread_msg";

	public static String applySaveResult = "action_apply_save_result";

	public static String updateMatchfriendData = "action_update_matchfriend_data";

	public static String privateCallSignal = "action_private_call_signal";

	public static String updateInvitatefriendData = "action_update_invitatefriend_data";

	public static String beDeactivated = "action_be_deactivated";

	public static String connectState = "action_connect_state";

	public static String connectStateNoreach = "action_connect_state_noreach";

	public static String connectStateReachable = "action_connect_state_reachable";

	public static String createSession = "action_create_session";

	public static String createStream = "action_create_stream";

	public static String missVoipPushCall = "action_miss_voip_push_call";

	public static String missPstnPushCall = "action_miss_pstn_push_call";

	public static String updateGroup = "action_update_group";
	
	public static String updateMsg = "action_update_msg";
	
	public static String deleteCircle = "action_delete_circle";

	public static String deleteFile = "action_delete_file";

	public static String deleteFileByMsgId = "action_delete_file_by_msg_id";

	public static String updateBriveToSendStatus = "action_update_virtual_number_send_status";

	public static String voicemailUploadFile = "action_voicemail_upload_file";

	public static String vipNumberMessage = "action_vip_number_message";

	public static String updateBottomCount = "action_update_bottom_count";

	public static String updatePrivateContactInfo = "action_update_private_contact_info";

	public static String updateFriendsContactsCallinfo = "action_update_friends_contacts_callinfo";

	public static String connectPushvoip = "action_connect_pushvoip";

	public static String callReceiveJoinsession = "action_call_receive_joinsession";

	/**
	 * Sends the bare action with no extras and no log line.
	 */
	public static void sendBroadcast(String action, Context context) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * The int is stored under the action string itself as the extra key, so a receiver reads it
	 * back with that same action as key.
	 */
	public static void sendBroadcastWithInt(String action, Context context,
			int intVar) {
		CMTracer.info("BCMsg", "send broadcast-----------------" + action
				+ "---------------");
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(action, intVar);
		context.sendBroadcast(intent);
	}

	/**
	 * Every entry of the bundle becomes an extra on the intent; the action is logged first.
	 */
	public static void sendBroadcastWithBundle(String action, Context context,
			Bundle bundle) {
		CMTracer.info("BCMsg", "send broadcast-----------------" + action
				+ "---------------");
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	/**
	 * Wraps the single value in a new Bundle under key, so a receiver reads it by that key from
	 * the extras.
	 */
	public static void sendBroadcastWithSerializable(String action,Context mContext,
			String key, Serializable vaule) {
		CMTracer.info("BCMsg", "send broadcast-----------------" + action
				+ "---------------");
		Intent intent = new Intent(action);
		intent.setPackage(mContext.getPackageName());
		Bundle bundle = new Bundle();
		bundle.putSerializable(key, vaule);
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
	}

	// Heard by the open chat: a number's new text (sent as vipNumberMessage), and a voice
	// recording is to be finished.
	public static String groupRefresh = vipNumberMessage;
	public static String chatFinishRecording = "action_chat_finish_recording";
}
