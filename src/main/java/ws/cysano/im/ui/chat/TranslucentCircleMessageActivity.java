/*
 * Offers two chat styles for a circle whose id arrives in the "circleId" extra. onCreate wires the
 * buttons, then looks up the circle through the session. Both chat buttons open
 * ChatListViewActivity with the circle's id and name and the current user's id as owner, and they
 * differ only in groupType: 1 for normal, 3 for community. Cancel just closes the dialog.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.circle.Circle;
import app.core2.AppSession;
import resources.Ids;
import resources.Layouts;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Translucent dialog to select the chat style for a circle: normal or group
 * chat.
 */
public class TranslucentCircleMessageActivity extends BaseActivity implements
		View.OnClickListener {

	public long circleId;
	public Circle mFriendRequestInfo; // circle

	public AppSession appInstance;
	public Button btnNormal;
	public Button btnCommunity;
	public Button btnCancel;

	private void getCircleId() {
		Intent intent = getIntent();
		// The id is 0 when the extra is absent.
		circleId = intent.getLongExtra("circleId", 0);

		// Both chat buttons read mFriendRequestInfo, so this lookup runs in onCreate, before any
		// click.
		appInstance = AppSession.getOrCreateInstance(this);
		mFriendRequestInfo = appInstance.getFriendRequests().getCircleById(
				circleId);
		
	}

	private void initView() {
		btnNormal = (Button) findViewById(Ids.btn_translucent_broad_message_normal);
		btnNormal.setOnClickListener(this);

		btnCommunity = (Button) findViewById(Ids.btn_translucent_broad_message_community);
		btnCommunity.setOnClickListener(this);

		btnCancel = (Button) findViewById(Ids.btn_translucent_broad_message_cancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(Layouts.translucent_circle_message);

		initView();
		getCircleId();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == Ids.btn_translucent_broad_message_normal) {
			Intent intent = new Intent(this, ChatListViewActivity.class);
			intent.putExtra("from", false);
			intent.putExtra("groupType", 1);
			// The circle id is sent as a string, so 42 becomes "42", and it is taken from the
			// looked-up circle rather than from the extra.
			intent.putExtra("groupId", mFriendRequestInfo.circleId + "");
			intent.putExtra("groupName", mFriendRequestInfo.name);
			// groupOwnerId is the current user's own profile id, not a value read from the circle.
			intent.putExtra("groupOwnerId", appInstance.getMyProfile().userId);
			startActivity(intent);
			finish();
			return;
		}
		if (id == Ids.btn_translucent_broad_message_community) {
			Intent intent = new Intent(this, ChatListViewActivity.class);
			intent.putExtra("from", false);
			// Apart from groupType 3, this branch sends the same extras as the normal button.
			intent.putExtra("groupType", 3);
			intent.putExtra("groupId", mFriendRequestInfo.circleId + "");
			intent.putExtra("groupName", mFriendRequestInfo.name);
			intent.putExtra("groupOwnerId", appInstance.getMyProfile().userId);

			startActivity(intent);
			finish();
			return;
		}
		if (id == Ids.btn_translucent_broad_message_cancel) {
			finish();
		}
	}

}
