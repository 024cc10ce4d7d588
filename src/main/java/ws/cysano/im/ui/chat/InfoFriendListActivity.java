/*
 * Lists the owned friends whose user ids are passed as a comma-separated "ids" extra. loadFriends
 * resolves each id through the session's friend list and drops ids that match no friend. initData
 * feeds the result to a FriendBriefAdapter. Tapping a row opens FriendDetailsActivity for that
 * friend.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.circle.FriendList;
import app.core2.AppSession;
import resources.Ids;
import resources.Layouts;
import app.util.StringHelper;

import java.util.ArrayList;

import adapters.FriendBriefAdapter;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class InfoFriendListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public ListView listView;
	public ArrayList friends;
	public FriendBriefAdapter adapter;
	public FriendList friendManager;

	private void initData() {
		friendManager = AppSession.getInstance().getOwnedFriends();
		loadFriends();
		// loadFriends always assigns a list, so the adapter is set even when no ids match.
		if (friends != null) {
			adapter = new FriendBriefAdapter(friends, this);
			listView.setAdapter(adapter);
		}
	}

	private void initViews() {
		listView = (ListView) findViewById(Ids.lv_info_friend_list);
		findViewById(Ids.imgBtn_main_back).setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	// reads the comma-separated user ids passed in the intent
	public final void loadFriends() {
		Intent intent = getIntent();
		String ids = intent.getStringExtra("ids");
		friends = new ArrayList();
		if (!StringHelper.isEmpty(ids)) {
			// For "12, 34,99" the trimmed parts give 12, 34 and 99. A part that is empty or not
			// numeric makes parseLong throw.
			String[] userIds = ids.split(",");
			long userId;
			Friend friend;
			for (int i = 0; i < userIds.length; i++) {
				userId = Long.parseLong(userIds[i].trim());
				friend = friendManager.getByUserId(userId);
				if (friend != null) {
					friends.add(friend);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.activity_info_friend_list);
		setTitleText("participants(3)");
		initViews();
		initData();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == Ids.imgBtn_main_back) {
			finish();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list has no header, so position indexes friends directly. It is the same list the
		// adapter shows.
		Friend friend = (Friend) friends.get(position);
		if (friend != null) {
			Intent intent = new Intent(this, FriendDetailsActivity.class);
			intent.putExtra("friendUserId", friend.userId);
			startActivity(intent);
		}
	}
}
