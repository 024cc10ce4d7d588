/*
 * Shows an incoming friend request as a narrow, undimmed dialog and lets the user accept it,
 * optionally changing their own nickname, or reject it. onCreate sizes the window and binds the
 * views. initData then reads the requesting Friend and the queued message id from the launching
 * intent, and pulls the shared lists and the profile from AppSession. Accepting updates the local
 * caches and the matched-friend store, sends an add-friend request and, if the nickname changed, a
 * profile update; handleRequestFriend then reports the answer, drops the queued message and invite
 * entry, and finishes. A receiver registered in onCreate and removed in onDestroy closes the
 * dialog when its invite message is deleted elsewhere.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.R;
import app.db2.MatchedFriendDao;
import ws.cysano.im.model.DialogActivityQueue;
import app.core2.AppSession;
import ws.cysano.im.model.friends.Friend;
import app.circle.FriendList;
import app.circle.FriendDbList;
import app.profile.UserProfile;
import app.core3.BroadcastActions;
import app.chat.list.FriendHandler;
import ws.cysano.im.ui.view.DialogActivity;
import ws.cysano.im.ui.view.MyDialog;
import app.util.ClickGuard;
import ws.cysano.im.ui.others.CountryListActivity;
import app.util.StringUtil;

public class DialogFriendRequestIn1 extends DialogActivity implements
OnClickListener, TextWatcher {
	private TextView msgText;
	private Friend requestFriend;
	private UserProfile myProfile;
	private Button okButton, cancelButton;
	private EditText nickNameEditText;
	private AppSession kexinData;
	private FriendList mFriendsList;
	/**
	 * The answer handed to handleRequestFriend: true after OK, false after cancel.
	 */
	private boolean isAllow;

	/**
	 * Id of the queued control message that launched this dialog; it is 0 when the intent lacks
	 * it, and deleteMessage then skips the queue removal.
	 */
	private int friendControlMsgId;
	private Jucore jucore;
	private IClientInstanceBase clientInstance;
	private IMessageInstance messageInstance;
	private FriendList requstFriendList;
	private int authorityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_request_in_dialog);
		
		// Marked active while the dialog is shown; it is reset in handleRequestFriend and in
		// onPause.
		AppSession.getInstance().isActive = true;
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		// The window is 80% of the display width, so a 1080 px display gives 864 px; the height
		// wraps the content, and a dimAmount of 0 leaves the screen behind undimmed.
		layoutParams.width = (int) (display.getWidth() * 0.8);
		layoutParams.dimAmount = 0.0f;
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

		getWindow().setAttributes(layoutParams);
		this.getWindow().setGravity(Gravity.CENTER);

		// The views must be bound before initData runs, because initData writes into msgText,
		// nickNameEditText and okButton.
		initView();
		initData();

		IntentFilter mfilter = new IntentFilter(
				BroadcastActions.deleteInvitateMsg);
		this.registerReceiver(mBcReceiver, mfilter);
	}

	private void initView() {
		okButton = (Button) findViewById(R.id.dialog_friend_ok_button);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.dialog_friend_cancel_button);
		cancelButton.setOnClickListener(this);

		nickNameEditText = (EditText) findViewById(R.id.dialog_friend_edittext);
		msgText = (TextView) findViewById(R.id.dialog_friend_text);

		nickNameEditText.addTextChangedListener(this);
	}

	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		messageInstance = jucore.getMessageInstance();

		kexinData = AppSession.getInstance();
		requstFriendList = kexinData.getRequestFriendList();
		myProfile = kexinData.getMyProfile();
		mFriendsList = kexinData.getFriendList();
		authorityId = kexinData.getCurrentUserId();

		Intent intent = this.getIntent();
		if (intent != null) {
			friendControlMsgId = intent.getIntExtra("friendControlMsgId", 0);
			Serializable extra = intent.getSerializableExtra("friend");
			if (extra != null) {
				requestFriend = (Friend) extra;

				msgText.setText(getString(R.string.friend_request_content, requestFriend.getName() + "(ID:"+ requestFriend.kID + ")"));

			}
		}

		// Pre-filling the field fires afterTextChanged, which enables OK. With no saved nickname
		// nothing fires, so OK is disabled here by hand until the user types a name.
		if (!StringUtil.isEmpty(myProfile.nickName)) {
			nickNameEditText.setText(myProfile.nickName);
			nickNameEditText.setSelection(myProfile.nickName.length());

		} else {
			okButton.setClickable(false);
			okButton.setEnabled(false);
			okButton.setBackgroundResource(R.drawable.bt_clear_noclick);
		}
	}

	@Override
	public void onClick(View view) {
		// The click is skipped when ClickGuard reports a repeat within 1000 ms, so a double tap
		// does not send the answer twice.
		if (!ClickGuard.isFastClick(1000)) {
			switch (view.getId()) {
			case R.id.dialog_friend_ok_button:
					// Any stored matched-friend record for the requester is removed first, and
					// updateFriendsData is broadcast after that removal so that friend views
					// reload with the change.
					ArrayList<Friend> matchedFriendList = MatchedFriendDao.getMatchedFriends(authorityId, DialogFriendRequestIn1.this);
					Friend friend = getMatchedFriendByUserId(matchedFriendList, requestFriend.userId);
					if (friend != null) {
						MatchedFriendDao.delete(requestFriend.userId, DialogFriendRequestIn1.this);
					}
					
					BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, this.getApplicationContext());
					
					//添加到请求好友缓存列表中去
					requstFriendList.addFriendToCache(requestFriend);
					//添加到未确认缓存列表中去
					mFriendsList.addUnConfirmFriend(requestFriend, DialogFriendRequestIn1.this);
					
					
					//发送给服务器端
					
					Vector<UserItem> reqUsers = new Vector<UserItem>();
					// The add request carries a single UserItem built from the requester's name,
					// user id and public kID.
					UserItem qUser = new UserItem();
					qUser.displayName = requestFriend.getName();
					qUser.userId = requestFriend.userId;
					qUser.publicUserID = requestFriend.kID;
					reqUsers.add(qUser);
					clientInstance.AddToFriendList(0, 0, reqUsers);
					
					isAllow = true;
					// This is the trimmed field text, and afterTextChanged keeps OK disabled while
					// it is empty. A name is written to the database, the session and the server
					// only when it differs from the stored nickname.
					String myName = nickNameEditText.getText().toString().trim();
					if (!myName.equals(myProfile.nickName)) {
						myProfile.nickName = myName;
						myProfile.updateProfileToDb(DialogFriendRequestIn1.this);
						kexinData.setMyProfile(myProfile);
						
						//更新到服务器
						updateMyProfileToServer();
					}
					
					// Runs last, so the accept message and the cleanup follow the local and server
					// updates before the activity finishes.
					handleRequestFriend(isAllow);
				break;

			case R.id.dialog_friend_cancel_button:
				isAllow = false;
				handleRequestFriend(isAllow);
				break;
			}

		}
	}

	/**
	 * Linear scan that returns the first entry whose userId equals targetUserId, or null when none
	 * matches or the list is empty.
	 */
	private Friend getMatchedFriendByUserId(ArrayList<Friend> matchedFriendList, long targetUserId) {
		for (Friend friend : matchedFriendList) {
			long userId = friend.userId;
			if (userId == targetUserId) {
				return friend;

			}
		}

		return null;
	}

	private void updateMyProfileToServer() {
		UserProfileInfo userProfileInfo = myProfile.getUserProfileInfo();

		//更新到服务器
		long cookie = CmdCookieAndTag.getIncCmdCookie();
		int cmdTag = CmdCookieAndTag.getIncCmdTag();

		// The fresh cookie and tag are stored in the session's not-notify map, keyed by cookie,
		// before the request is sent. The entry therefore already exists when a reply carrying
		// that cookie is handled.
		Map<Long, Integer> nomMap = kexinData.getNotNotifyMap();
		nomMap.put(cookie, cmdTag);
		kexinData.setNotNotifyMap(nomMap);

		clientInstance.UpdateMyProfile(cookie, cmdTag, userProfileInfo);
	}

	

	/**
	 * Shared closing path for accept and reject: it sends the answer, removes the queued message
	 * and the invite entry, clears isActive and closes the activity.
	 */
	private void handleRequestFriend(boolean isAllow3) {
		sendRequestData(isAllow3);

		deleteMessage();
		
		AppSession.getInstance().isActive = false;
		finish();
	}

	/**
	 * 给服务器发送数据
	 * 
	 * @param isAllow3
	 */
	private void sendRequestData(boolean isAllow3) {
		FriendHandler.sendFriendMessage(isAllow3, requestFriend);
	}

	private void showEditNameDialog(final boolean isFriend) {
		int title;
		if (isFriend) {
			title = R.string.kexin_friend_new_name;
		} else {
			title = R.string.kexin_friend_new_mename;
		}

		MyDialog builder = new MyDialog(DialogFriendRequestIn1.this);
		final EditText dialogNickName = builder.showEditText();
		builder.setTitle(title);
		builder.setEditHint(null);
		builder.setPositiveButton(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				String nickName = dialogNickName.getText().toString();
				CountryListActivity.hideKeyboard(
						DialogFriendRequestIn1.this, dialogNickName);
				if (!StringUtil.isEmpty(nickName)) {
					if (isFriend) {
						requestFriend.nickName = nickName;
					} else {
						myProfile.nickName = nickName;
						myProfile
								.updateProfileToDb(DialogFriendRequestIn1.this);
						kexinData.setMyProfile(myProfile);
					}

					handleRequestFriend(isAllow);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Unregisters the receiver that onCreate registered.
	 */
	protected void onDestroy() {
		this.unregisterReceiver(mBcReceiver);

		super.onDestroy();
	}

	/**
	 * Drops the queued control message only when an id was supplied, then removes the requester
	 * from the session's invite list in either case.
	 */
	private void deleteMessage() {
		if (friendControlMsgId != 0) {
			DialogActivityQueue.getInstance(this).removeFriendControlMsg(
					friendControlMsgId);
		}

		FriendDbList inviteFriendList = AppSession.getInstance().getInviteFriendList();
		inviteFriendList.deleteFriend(this.requestFriend, this);
	}

	/**
	 * Losing the foreground closes the dialog without answering the request, and the queued
	 * message and the invite entry stay in place.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		AppSession.getInstance().isActive = false;
		finish();
	}

	/**
	 * The back key does nothing here, so the dialog is left through OK, cancel, pause or the
	 * delete broadcast.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	/**
	 * Enables OK exactly when the trimmed nickname is non-empty, and swaps the button background
	 * to match.
	 */
	@Override
	public void afterTextChanged(Editable text) {

		String myName = nickNameEditText.getText().toString().trim();

		if (StringUtil.isEmpty(myName)) {
			okButton.setClickable(false);
			okButton.setEnabled(false);
			okButton.setBackgroundResource(R.drawable.bt_clear_noclick);
		} else {
			okButton.setClickable(true);
			okButton.setEnabled(true);
			okButton.setBackgroundResource(R.drawable.bt_clear);
		}

	}

	private BroadcastReceiver mBcReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 对应的邀请消息被删除时关闭对话框
			if (BroadcastActions.deleteInvitateMsg.equals(intent.getAction())) {
				// Only a deletion of this dialog's own message id closes it; other invite dialogs
				// stay open.
				int tmpFriendControlMsgId = intent.getExtras().getInt(
						"friendControlMsgId");
				if (tmpFriendControlMsgId == friendControlMsgId) {
					finish();

				}
			}

		}
	};
}
