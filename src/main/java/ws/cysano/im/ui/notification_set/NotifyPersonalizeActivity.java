/*
 * Shows three lists of targets whose reminders can be personalized and opens a per-target settings
 * screen for a tapped row. The lists are the current user's call plans, the owned friends and the
 * entries of getFriendRequests(). refreshLists rebuilds all three on every onResume, so changes
 * made on a child screen appear on return. Each list sits inside one scroll view and is stretched
 * to its full content height by fitListHeight. A section's title and list are hidden together when
 * it has no rows, and when all three are empty the scroll view gives way to an empty-state text.
 */
package ws.cysano.im.ui.notification_set;

import app.adapters.ImageGridAdapter;
import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import app.resources.ResourceIds;
import resources.ResourceLayouts;
import res.ResourceStrings;
import app.search.model.FriendPhotoAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import adapter.ContactListAdapter;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.telvivex.PrivateNotificationActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 个性化设置提醒.
 * 
 */
public class NotifyPersonalizeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public ContactListAdapter phoneAdapter;
    public ListView phoneList;
    public TextView phoneTitle;

    public ListView friendList;
    public TextView friendTitle;
    public ListView circleList;
    public TextView circleTitle;
    public ScrollView scrollView;
    public TextView emptyView;
    public FriendPhotoAdapter friendAdapter;
    public ImageGridAdapter circleAdapter;
    /**
     * Set in loadSettings on each resume; onItemClick reads the friend and circle rows from it by
     * position.
     */
    public AppSession settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.notifyPersonalize);

        setTitleText(getString(ResourceStrings.personalizeTitle));

        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate reloads every section each time the screen comes
        // back to the front.
        loadSettings();
    }

    private void loadSettings() {
        settings = AppSession.getInstance();

        refreshLists();
    }

    private void bindViews() {
        scrollView = (ScrollView) findViewById(ResourceIds.personalizeScroll);

        friendList = (ListView) findViewById(ResourceIds.personalizeFriendList);
        friendList.setOnItemClickListener(this);
        circleList = (ListView) findViewById(ResourceIds.personalizeCircleList);
        circleList.setOnItemClickListener(this);
        friendTitle = (TextView) findViewById(ResourceIds.personalizeFriendTitle);
        circleTitle = (TextView) findViewById(ResourceIds.personalizeCircleTitle);

        phoneList = (ListView) findViewById(ResourceIds.personalizePhoneList);
        phoneList.setOnItemClickListener(this);
        phoneTitle = (TextView) findViewById(ResourceIds.personalizePhoneTitle);

        emptyView = (TextView) findViewById(ResourceIds.personalizeEmptyText);
        findViewById(ResourceIds.backButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.backButton) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        int viewId = parent.getId();
        if (viewId == ResourceIds.personalizeFriendList) {
            // position indexes directly into the same session list that refreshLists gave the
            // adapter, so both must keep the same order and contents between refresh and tap.
            Friend friend = (Friend) settings.getOwnedFriends().get(position);
            intent.putExtra("KID", friend.kID);
            intent.setClass(this, FriendNotifyActivity.class);
            this.startActivity(intent);
        } else if (viewId == ResourceIds.personalizeCircleList) {
            Circle circle = (Circle) settings.getFriendRequests().get(position);
            intent.putExtra("CID", circle.circleId);
            intent.setClass(this, CircleNotifyActivity.class);
            this.startActivity(intent);
        } else if (viewId == ResourceIds.personalizePhoneList) {
            // Phone rows open their settings only while the session's isIdle flag is set.
            // Otherwise a dialog with a single OK button is shown and nothing is launched.
            if (AppSession.getInstance().isIdle) {
                PrivatePhoneItemOfMine address = (PrivatePhoneItemOfMine) phoneAdapter.getItem(position);
                intent.setClass(this, PrivateNotificationActivity.class);
                intent.putExtra("phone_number", address.phoneNumber);
                // Launched with request code 0; onResume reloads the lists on return in any case.
                this.startActivityForResult(intent, 0);
            } else {
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(ResourceStrings.telviVexDialogTitle);
                messageDialog.showMessage(ResourceStrings.telviVexDialogMessage);
                messageDialog.setExtraButton(ResourceStrings.ok, null);
                messageDialog.show();
            }
        }
    }

    public final void refreshLists() {
        // Fetched fresh for the current user id on each call. A null or empty result hides the
        // phone section and leaves the existing adapter holding its old rows.
        List calls = CallPlanDao.getPlansByUser(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        if (null == calls || calls.size() <= 0) {
            phoneList.setVisibility(View.GONE);
            phoneTitle.setVisibility(View.GONE);
        } else {

            // Each adapter is created once and then given new data, so a list keeps its adapter
            // across resumes. Height is fitted after the data is set because fitListHeight
            // measures the rows the adapter now holds.
            if (phoneAdapter != null) {
                phoneAdapter.setContacts(calls);
                fitListHeight(phoneList);
            } else {
                phoneAdapter = new ContactListAdapter(this);
                phoneAdapter.setContacts(calls);
                phoneList.setAdapter(phoneAdapter);
                fitListHeight(phoneList);
            }
            phoneList.setVisibility(View.VISIBLE);
            phoneTitle.setVisibility(View.VISIBLE);
            // Posted so that it runs after the resized lists are laid out, resetting the scroll
            // view to the top.
            phoneList.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
        }

        // Unlike the phone section, friends and the entries below are always passed to their
        // adapters and measured, even when empty; only visibility depends on their size. Both
        // lists must be non-null because size() is called on them.
        FriendList friends = settings.getOwnedFriends();

        if (friendAdapter != null) {
            friendAdapter.setFriends(friends);
            fitListHeight(friendList);
        } else {
            friendAdapter = new FriendPhotoAdapter(getApplicationContext(), friends);
            friendList.setAdapter(friendAdapter);
            fitListHeight(friendList);
        }

        if (friends.size() == 0) {
            friendList.setVisibility(View.GONE);
            friendTitle.setVisibility(View.GONE);
        } else {
            friendList.setVisibility(View.VISIBLE);
            friendTitle.setVisibility(View.VISIBLE);
            friendList.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
        }

        CircleList myRequests = settings.getFriendRequests();

        if (circleAdapter != null) {
            circleAdapter.updateData(myRequests);
            fitListHeight(circleList);
        } else {
            circleAdapter = new ImageGridAdapter(getApplicationContext(), myRequests);
            circleList.setAdapter(circleAdapter);
            fitListHeight(circleList);
        }

        if (myRequests.size() == 0) {
            circleTitle.setVisibility(View.GONE);
            circleList.setVisibility(View.GONE);
        } else {
            circleTitle.setVisibility(View.VISIBLE);
            circleList.setVisibility(View.VISIBLE);
            circleList.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
        }

        // calls is tested for null again because the phone section above allows it.
        if (myRequests.size() == 0 && friends.size() == 0 && (calls == null || calls.size() == 0)) {
            scrollView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    // Sizes the list to the full height of its items so it can sit inside the scroll view
    private void fitListHeight(ListView lv) {
        // Without an adapter there is nothing to measure, and the list keeps its current height.
        Adapter listAdapter = lv.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is inflated afresh, with no recycled view, and measured with an unspecified
            // size (a 0 spec), which gives its natural height.
            View listItem = listAdapter.getView(i, null, lv);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // Divider space is added only between rows. For example, three rows of 60 px with a 2 px
        // divider give 180 + 2*2 = 184 px.
        params.height = totalHeight + (lv.getDividerHeight() * (listAdapter.getCount() - 1));

        // The cast requires the list's layout params to be MarginLayoutParams. The 10 top and
        // bottom margins are in pixels.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) params;
        p.setMargins(0, 10, 0, 10);

        // Setting the params back makes the new height take effect on the next layout pass.
        lv.setLayoutParams(params);
    }
}
