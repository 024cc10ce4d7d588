/*
 * Shows a small incoming-message dialog for the user whose id arrives in the "userId" extra.
 * onCreate sizes and positions the window, wires the two buttons, then reads the id. OK raises the
 * unread count of the matching owned friend and closes. Chat opens ChatListViewActivity as a
 * single-friend chat with that user.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.circle.FriendList;
import app.core2.AppSession;
import resources.Ids;
import resources.Layouts;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class DialogMessageIn extends BaseActivity implements View.OnClickListener {
	public TextView message;
	public Button btnOk;
	public Button btnChat;
	public FriendList mFriendList;
	public String userId;
	public AppSession appInstance;

	private void readUserId() {
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
	}

	public final void initView() {
		btnOk = (Button) findViewById(Ids.btn_dialog_message_in_ok);
		btnOk.setOnClickListener(this);

		btnChat = (Button) findViewById(Ids.btn_dialog_message_in_chat);
		btnChat.setOnClickListener(this);

		message = (TextView) findViewById(Ids.tv_dialog_message_in_message);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(Layouts.dialog_message_in);

		// The sizes come from the display: on a 1080x1920 screen the window is 864 wide and 499
		// high, since 1920 × 0.26 = 499.2 is truncated by the int cast.
		Display display = this.getWindowManager().getDefaultDisplay();

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.height = (int) (display.getHeight() * 0.26); // 高度设置为屏幕的0.26
		lp.width = (int) (display.getWidth() * 0.8); // 宽度设置为屏幕的0.8
		lp.alpha = 0.9f; // 设置本身透明度

		// set how dark the background is
		lp.dimAmount = 0.0f;
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		getWindow().setAttributes(lp);
		// setGravity runs after setAttributes and replaces the gravity set in lp, so the window
		// ends up centred.
		getWindow().setGravity(Gravity.CENTER);

		initView();
		readUserId();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == Ids.btn_dialog_message_in_ok) {
			appInstance = AppSession.getInstance();
			mFriendList = appInstance.getOwnedFriends();
			// userId must be a decimal number, because Long.parseLong throws on a missing or
			// non-numeric value. A user id with no matching friend changes nothing.
			Friend mFriend = mFriendList.getByKid(Long.parseLong(userId));
			if (mFriend != null) {
				mFriend.unReadMsg++;
			}
			finish();
			return;
		}
		if (id == Ids.btn_dialog_message_in_chat) {
			Intent intent = new Intent(this, ChatListViewActivity.class);
			intent.putExtra("from", false);
			intent.putExtra("type", "singleFriend");
			// The user id goes in "groupId", and "type" marks the conversation as a single-friend
			// chat.
			intent.putExtra("groupId", userId);
			startActivity(intent);
			finish();
		}

	}
}
