/*
 * Shows the answer to the user's own friend request as a narrow, undimmed dialog with a single OK
 * button. initData broadcasts friendResponse, then reads the Friend, the queued message id and the
 * isAllow flag from the launching intent to choose the accepted or the refused text. On OK, an
 * accepted friend with no name is first given one through an edit dialog and saved to the friend
 * list; otherwise OK just finishes. onPause removes the queued message and finishes, while
 * isActive is set on create and cleared on destroy.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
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

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.R;
import ws.cysano.im.model.DialogActivityQueue;
import app.core2.AppSession;
import ws.cysano.im.model.friends.Friend;
import app.circle.FriendList;
import app.profile.UserProfile;
import app.core3.BroadcastActions;
import ws.cysano.im.ui.view.DialogActivity;
import ws.cysano.im.ui.view.MyDialog;
import app.util.ClickGuard;
import ws.cysano.im.ui.others.CountryListActivity;
import app.util.StringUtil;

public class DialogFriendResponseIn extends DialogActivity implements
		OnClickListener {

	private TextView msgText;
	private Friend friend;
	private UserProfile myProfile;
	private Button okButton1;
	private AppSession kexinData;
	private FriendList mFriendsList;
	/**
	 * Whether the request was accepted. When the extra is missing it defaults to false, which
	 * gives the refusal text and a plain close on OK.
	 */
	private boolean isAllow;

	/**
	 * This is 0 when absent, and onPause then leaves the queue alone.
	 */
	private int friendControlMsgId;
	private Jucore jucore;
	private IClientInstanceBase clientInstance;
	private IMessageInstance messageInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_response_in_dialog);

		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.width = (int) (display.getWidth() * 0.8);// 宽度设置为屏幕的0.8
		layoutParams.dimAmount = 0f;
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

		getWindow().setAttributes(layoutParams);
		this.getWindow().setGravity(Gravity.CENTER);

		findWedget();
		initData();
		
		AppSession.getInstance().isActive = true;
	}

	private void findWedget() {
		okButton1 = (Button) findViewById(R.id.dialog_friend_ok1_button);
		okButton1.setOnClickListener(this);

		msgText = (TextView) findViewById(R.id.dialog_friend_text);

	}

	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		messageInstance = jucore.getMessageInstance();

		kexinData = AppSession.getInstance();
		myProfile = kexinData.getMyProfile();
		mFriendsList = kexinData.getFriendList();

		// friendResponse is broadcast as soon as the dialog is created, before the intent is read.
		BroadcastActions.sendBroadcast(BroadcastActions.friendResponse, this);

		Intent intent = this.getIntent();
		if (intent != null) {
			friendControlMsgId = intent.getIntExtra("friendControlMsgId", 0);
			Serializable extra = intent.getSerializableExtra("friend");
			if (extra != null) {
				friend = (Friend) extra;

				isAllow = intent.getBooleanExtra("isAllow", false);

				if (isAllow) {
					msgText.setText(getString(
							R.string.kexin_friend_accept_tip, friend.getName() + " (ID:" + friend.kID + ")"));
				} else {
					msgText.setText(getString(
							R.string.kexin_friend_refuse_tip, friend.getName() + "(ID:" + friend.kID + ")"));
				}

			}
		}
	}

	@Override
	public void onClick(View view) {
		if (!ClickGuard.isFastClick(1000)) {
			// The button is disabled before handling so that repeated taps do nothing.
			// showEditNameDialog re-enables it, so OK works again if the name dialog is cancelled.
			view.setClickable(false);
			view.setEnabled(false);

			switch (view.getId()) {
			case R.id.dialog_friend_ok1_button:
				if (isAllow) {
					// An accepted friend without a name needs one before the dialog closes; the
					// return keeps handleResponseFriend from running until the name dialog's OK is
					// pressed.
					if (StringUtil.isEmpty(friend.getName())) {
						showEditNameDialog(true);
						return;
					}
					handleResponseFriend();
				} else {
					finish();
				}
				break;
			default:
				break;
			}
		}
	}

	private void handleResponseFriend() {
		finish();
	}

	private void showEditNameDialog(final boolean isFriend) {
		okButton1.setClickable(true);
		okButton1.setEnabled(true);
		
		int title;
		if (isFriend) {
			title = R.string.kexin_friend_new_name;
		} else {
			title = R.string.kexin_friend_new_mename;
		}
		
		MyDialog builder = new MyDialog(DialogFriendResponseIn.this);
		final EditText dialogNickName = builder.showEditText();
		builder.setTitle(title);
		builder.setPositiveButton(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				String nickName = dialogNickName.getText().toString();
				CountryListActivity.hideKeyboard(DialogFriendResponseIn.this,
						dialogNickName);
				// Empty input saves nothing and does not close this activity.
				if (!StringUtil.isEmpty(nickName)) {
					if (isFriend) {
						friend.nickName = nickName;
						// The new name is written through the shared friend list before the dialog
						// closes.
						mFriendsList.updateFriend(friend, DialogFriendResponseIn.this);
					} else {
						myProfile.nickName = nickName;
						myProfile.updateProfileToDb(DialogFriendResponseIn.this);
						kexinData.setMyProfile(myProfile);
					}

					handleResponseFriend();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}


	/**
	 * Whenever the dialog leaves the foreground, its queued message is removed and the activity
	 * finishes, whether or not OK was pressed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (friendControlMsgId != 0) {
			DialogActivityQueue.getInstance(this).removeFriendControlMsg(
					friendControlMsgId);
		}

		finish();
	}

	/**
	 * The back key does nothing here, so the dialog closes through OK or pause.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onDestroy() {
		// Cleared here rather than in onPause, so isActive stays true until the finished activity
		// is destroyed.
		AppSession.getInstance().isActive = false;
		super.onDestroy();
	}
}
