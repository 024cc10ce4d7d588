/*
 * Lists the user's circles and opens the one picked. When started from one of several known
 * screens, the choice goes back to the caller as a result; otherwise the group chat screen is
 * started. The list is rebuilt in onResume and on each circle-delete broadcast. Circles with a
 * creatorId of 0 or less are dropped into visibleGroups, which backs the adapter and is the list
 * onItemClick indexes.
 */
package ws.cysano.im.ui.group;

import app.adapters.ImageGridAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import app.core3.BroadcastActions;

import app.circle.Circle;
import app.circle.CircleList;

import app.core2.AppSession;

import java.util.Iterator;

import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

import app.util.ClickGuard;
import app.util.PhoneUtils;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupSelectActivity extends BaseActivity implements
                                                      OnItemClickListener, OnClickListener {

    /**
     * groups is the full session list, and visibleGroups is the filtered copy shown on screen.
     */
    public CircleList groups;
    public ListView groupList;
    public CircleList visibleGroups;
    public ImageGridAdapter groupAdapter;
    public TextView emptyView;
    public String fromSource;

    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.deleteCircle.equals(action)) {
                loadGroups();
            }
        }
    };

    /**
     * Taps within 1000 ms of the previous one are ignored. The view tag holds the circle id as a
     * Long, which is looked up in the full groups list before the chat screen opens.
     */
    public OnClickListener groupClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ClickGuard.isFastClickWithin(1000L)) {
                return;
            }
            int id = view.getId();
            if (id == ViewIds.groupItem) {

                long selectedGroupId = (Long) view.getTag();
                long userId = AppSession.getInstance().getMyProfile().userId;
                Circle selectedCircle = groups.findCircle(selectedGroupId);
                Intent intent = new Intent(GroupSelectActivity.this, ChatListViewActivity.class);

                intent.putExtra("from", false);
                intent.putExtra("groupType", 3);
                // The chat screen receives the circle id as a string, with groupType 3 and the
                // current user as groupOwnerId.
                intent.putExtra("groupId", "" + selectedCircle.circleId);
                intent.putExtra("groupName", selectedCircle.name);
                intent.putExtra("groupOwnerId", userId);
                startActivity(intent);
                finish();

            }

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.activityGroupSelect);
        setTitleText(getString(Strings.groupSelectTitle));

        initViews();
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(syncReceiver);
    }

    private void loadGroups() {
        // The "from" extra is read again on every load, so onItemClick always sees the value from
        // the current intent.
        fromSource = getIntent().getExtras().getString("from");
        groups = AppSession.getInstance().getFriendRequests();
        // When there are no circles, the list adapter is removed and only the empty text is
        // shown.
        if (groups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            groupList.setAdapter(null);
        } else {
            emptyView.setVisibility(View.GONE);
            // The filter works on a copy, so the session's own list is left untouched. For
            // creators 5, 0 and -1, only the first circle stays.
            visibleGroups = new CircleList(this);
            visibleGroups.clear();
            visibleGroups.addAll(groups);
            for (Iterator<Circle> it = visibleGroups.iterator(); it.hasNext(); ) {
                Circle circle = it.next();
                if (circle.creatorId <= 0)
                    it.remove();
            }
            groupAdapter = new ImageGridAdapter(this, visibleGroups);
            groupList.setAdapter(groupAdapter);
        }
    }

    private void initViews() {
        groupList = (ListView) findViewById(ViewIds.groupSelectList);
        groupList.setOnItemClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        emptyView = (TextView) findViewById(ViewIds.emptyText);
    }

    private void registerReceiver() {
        IntentFilter syncFilter = new IntentFilter(BroadcastActions.deleteCircle);
        PhoneUtils.registerNotExportedReceiver(this, syncReceiver, syncFilter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes visibleGroups, the same list the adapter was built on, so filtered rows
        // stay aligned with their circles.
        Circle selectedCircle = (Circle) visibleGroups.get(position);
        long userId = AppSession.getInstance().getMyProfile().userId;

        // For the seven listed source names, the pick is returned through setResult with "to" set
        // to the source. Any other or missing source opens the chat directly. Both paths then
        // finish.
        if (fromSource != null && (fromSource.equals("ShareActivity") || fromSource.equals("AlbumCameraActivity") ||
                fromSource.equals("ChatListViewActivity") || fromSource.equals("PasswordDetalisActivity") ||
                fromSource.equals("NewNoteActivity") || fromSource.equals("SyveViaShareActivity")
                || fromSource.equals("ChatActivity"))) {
            Intent intent = new Intent(this, MsgChooseFriendActivity.class);
            intent.putExtra("to", fromSource);
            intent.putExtra("groupId", "" + selectedCircle.circleId);
            intent.putExtra("groupName", selectedCircle.name);
            intent.putExtra("groupOwnerId", userId);
            setResult(RESULT_OK, intent);
        } else {
            Intent intent = new Intent(this, ChatListViewActivity.class);

            intent.putExtra("from", false);
            intent.putExtra("groupType", 3);
            intent.putExtra("groupId", "" + selectedCircle.circleId);
            intent.putExtra("groupName", selectedCircle.name);
            intent.putExtra("groupOwnerId", userId);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.backButton) {
            finish();
        }
    }

    @Override
    public void onResume() {
        // The list is loaded before super.onResume, so it is refreshed every time the screen comes
        // back to the front.
        loadGroups();
        super.onResume();
    }
}
