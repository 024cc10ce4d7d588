/*
 * Lists the friends the current session owns and offers two actions per row. The call button or
 * the container view starts a VoIP call to that friend, while a row click opens the friend's
 * details screen. The friend list is read once in onCreate from AppSession and is not reloaded on
 * resume.
 */
package ws.cysano.im.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import app.core2.AppSession;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.ui.list.FriendListAdapter;

import app.util.PhoneSmsUtil;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class ChooseVoipDialFriendActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    public StretchListView listView;
    public FriendListAdapter friendAdapter;


    /**
     * Handed to the adapter; the clicked view's tag must hold the Friend for its row, and the call
     * is placed to that friend under the friend's name.
     */
    public View.OnClickListener friendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == ResourceIds2.friend_call_btn || v.getId() == ResourceIds2.friendContainerId) {
                Friend clickFriend = (Friend)v.getTag();
                PhoneSmsUtil.startVoipCall(ChooseVoipDialFriendActivity.this, clickFriend, clickFriend.getName());
            }
        }
    };



    private void openFriendDetails(Friend friend) {
        Intent detailsIntent = new Intent(ChooseVoipDialFriendActivity.this, FriendDetailsActivity.class);
        // A null item from the list opens nothing.
        if (friend != null) {
            detailsIntent.putExtra("friendUserId", friend.userId);
            startActivity(detailsIntent);
        }
    }

    private void setupAdapter() {
        friendAdapter = new FriendListAdapter(this, friendClickListener);
        listView.setAdapter(friendAdapter);
        // A null divider removes the lines between rows.
        listView.setDivider(null);
        friendAdapter.setItems(AppSession.getInstance().getOwnedFriends());
    }

    private void setupListeners() {
        listView.setOnItemClickListener(this);
    }


    private void findViews() {
        listView = (StretchListView)findViewById(ResourceIds2.friend_listview);
        findViewById(ResourceIds2.common_back_btn).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == ResourceIds2.common_back_btn) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is removed before setContentView, as Android requires, and the title
        // text comes from setTitleText instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.choose_voip_dial_friend_layout);
        setTitleText(getString(ResourceIds3.chooseVoipDialFriendTitle));
        findViews();
        setupAdapter();
        setupListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // Uses the adapter's item at this position, so the Friend comes from whatever list
        // setItems last received.
        Friend friend = (Friend)arg0.getItemAtPosition(position);
        openFriendDetails(friend);
    }


}
