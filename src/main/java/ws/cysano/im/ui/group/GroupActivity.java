/*
 * Shows the user's circles in a list topped by a header with three preset entries (family,
 * friends, business), each hidden when its GroupPresets flag is set. Taps open the new-group,
 * preset, detail or chat screens, all with request code 101, and any RESULT_OK return re-reads the
 * header flags and the circle list. The same refresh also runs on five broadcast actions and on
 * handler message 23 from the client callback. Opening a type-1 circle created by another user
 * clears its stored data, sets its in-memory type to 0 and broadcasts updateCircleNewData.
 */
package ws.cysano.im.ui.group;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.adapters.PhotoGridAdapter;
import app.analytics.Analytics2;
import app.core3.BroadcastActions;
import app.circle.Circle;
import app.circle.CircleList;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.CircleDao;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.ClickGuard;
import app.util.PhoneUtils;

import java.util.HashMap;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    public RelativeLayout            newGroupButton;
    public ListView                  listView;
    public MyClientInstCallback      clientCallback;
    public CircleList                groupList;
    public PhotoGridAdapter          adapter;
    public HeaderViews               headerViews;
    /**
     * Every screen opened here uses this one code, so onActivityResult cannot tell them apart and
     * refreshes after any OK result.
     */
    public final int                 requestCode   = 101;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the activity. It handles only message code 23 and ignores all others.
     */
    public Handler handler        = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 23) {
                updateHeaderVisibility();
                reloadGroupData();
            }
        }
    };
    /**
     * All five registered actions lead to the same refresh: header visibility first, then the
     * circle list and unread counts.
     */
    public BroadcastReceiver         receiver      = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.deleteCircle.equals(action) ||
                    BroadcastActions.updateBottomCount.equals(action) ||
                    BroadcastActions.circleRecommendDownload.equals(action) ||
                    BroadcastActions.downloadCircleHeadImg.equals(action)) {
                updateHeaderVisibility();
                reloadGroupData();
            } else if (BroadcastActions.circleRecommendDone.equals(action)) {
                updateHeaderVisibility();
                reloadGroupData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features requested after content is added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activityGroup);
        setTitleText(getString(ResourceIds3.groupTitle));

        // initViews must come first: initAdapter uses listView, and its updateHeaderVisibility
        // call needs the headerViews built in addHeaderViews.
        initViews();
        initAdapter();

        registerGroupReceivers();
    }

    private void initAdapter() {
        // Created here in onCreate, so it already exists when onResume registers the handler on
        // it.
        clientCallback = new MyClientInstCallback(this);
        groupList = AppSession.getInstance().getFriendRequests();
        // Unread counts are keyed by a String group identifier. They are passed to the adapter
        // together with itemClickListener, which handles the head-image taps inside each row.
        HashMap<String, Integer> awatingCountMap = ChatGroupMessageTable.getUnreadCountsByGroupNumber(this);
        adapter = new PhotoGridAdapter(this, groupList, itemClickListener, awatingCountMap);
        listView.setAdapter(adapter);
        updateHeaderVisibility();
    }

    private void initViews() {
        newGroupButton = (RelativeLayout) findViewById(ResourceIds2.newGroupLayout);
        newGroupButton.setOnClickListener(this);
        findViewById(ResourceIds2.newGroupButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        listView = (ListView) findViewById(ResourceIds2.groupListView);
        listView.setOnItemClickListener(this);
        listView.setDivider(null);
        // The header is attached here, before initAdapter sets the adapter, which older ListView
        // versions require.
        addHeaderViews();
    }

    /**
     * One receiver object is registered once per filter, so a single unregisterReceiver in
     * onDestroy removes all five registrations.
     */
    private void registerGroupReceivers(){
        IntentFilter deleteCircleFilter = new IntentFilter(BroadcastActions.deleteCircle);
        IntentFilter recommendDownloadFilter = new IntentFilter(BroadcastActions.circleRecommendDownload);
        IntentFilter downloadCircleFilter=new IntentFilter(BroadcastActions.downloadCircleHeadImg);
        IntentFilter circleRecommendDoneFilter=new IntentFilter(BroadcastActions.circleRecommendDone);
        IntentFilter awatingCountFilter = new IntentFilter(BroadcastActions.updateBottomCount);
        PhoneUtils.registerNotExportedReceiver(this,receiver,awatingCountFilter);
        PhoneUtils.registerNotExportedReceiver(this,receiver,deleteCircleFilter);
        PhoneUtils.registerNotExportedReceiver(this,receiver,recommendDownloadFilter);
        PhoneUtils.registerNotExportedReceiver(this,receiver,downloadCircleFilter);
        PhoneUtils.registerNotExportedReceiver(this,receiver,circleRecommendDoneFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parameter shadows the field, so this.requestCode is needed to compare against 101.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            updateHeaderVisibility();
            reloadGroupData();
        }
    }


    @Override
    public void onClick(View v) {
    // The whole body is skipped for rapid repeat taps. The view ids are distinct, so at most one
    // branch below runs for a given view.
    if (!ClickGuard.isFastClick()) {
        int viewId = v.getId();
        if (viewId == ResourceIds2.backButton) {
            finish();
        }
        if (viewId == ResourceIds2.newGroupButton || viewId == ResourceIds2.newGroupLayout) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, GroupNewActivity.class);
            GroupActivity.this.startActivityForResult(intent, requestCode);
            Analytics2.logEvent(this, "Friends", "新建圈子事件", null, 0);
        }
        // The preset numbers 1, 2 and 3 (family, friends, business) match those used by
        // LongClickListener and showOptionsDialog.
        if (viewId == ResourceIds2.presetFamilyLayout) {
            openGroupPreset(1);
            Analytics2.logEvent(this, "Friends", "新建圈子-点击家庭", null, 0);
        }
        if (viewId == ResourceIds2.presetFriendsLayout) {
            openGroupPreset(2);
            Analytics2.logEvent(this, "Friends", "新建圈子-点击朋友", null, 0);
        }
        if (viewId == ResourceIds2.presetBusinessLayout) {
            openGroupPreset(3);
            Analytics2.logEvent(this, "Friends", "新建圈子-点击商业", null, 0);
        }
    }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows were added without data, so their positions yield null here and the return
        // skips them. Any other item must be a Circle.
        Circle group = (Circle) parent.getItemAtPosition(position);
        if (group == null) {
            return;
        }
        Intent intent = new Intent(GroupActivity.this, GroupDetailActivity.class);
        long myUserId=AppSession.getInstance().getMyProfile().userId;
        intent.putExtra("circleId", group.circleId);
        GroupActivity.this.startActivityForResult(intent, requestCode);
        // Example: creatorId 500, my userId 42, circleType 1 clears the stored data and sets the
        // type to 0, so a second tap no longer matches. A creatorId of 0 or the user's own id is
        // skipped.
        if(group.creatorId!=0&&group.creatorId!=myUserId&&group.circleType==1) {
            CircleDao.clearCircleData2(group.circleId, this);
            groupList.findCircle(group.circleId).circleType = 0;
            sendGroupsChangedBroadcast();
        }
        Analytics2.logEvent(this, "Friends", "进入圈子详情事件", null, 0);
    }

    /**
     * Given to PhotoGridAdapter in initAdapter. Taps within 1000 ms of the last are dropped.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClickWithin(1000)) {
                return;
            }
            // 组头像圈子点击事件
            if (v.getId() == ResourceIds2.groupHeadImage || v.getId() == ResourceIds2.circleFrame) {
                // The tapped view's tag must be a non-null Long holding the circle id. The lookup
                // uses the current groupList, which reloadGroupData replaces.
                long groupId = (Long) v.getTag();
                long userId = AppSession.getInstance().getMyProfile().userId;
                Circle circle = groupList.findCircle(groupId);
                if (circle != null) {
                    final Intent intent = new Intent(GroupActivity.this, ChatListViewActivity.class);
                    intent.putExtra("from", false);
                    intent.putExtra("groupType", 3);
                    // The chat screen takes the group id as a String, and groupOwnerId is set to
                    // the current user's id, not circle.creatorId.
                    intent.putExtra("groupId", circle.circleId + "");
                    intent.putExtra("groupName", circle.name);
                    intent.putExtra("groupOwnerId", userId);
                    startActivityForResult(intent, requestCode);
                    // Same rule as onItemClick. Here the adapter is notified as well, so the row
                    // reflects the type change at once.
                    if(circle.creatorId!=0&&circle.creatorId!=AppSession.getInstance().getMyProfile().userId&&circle.circleType==1) {
                        CircleDao.clearCircleData2(circle.circleId, GroupActivity.this);
                        groupList.findCircle(circle.circleId).circleType = 0;
                        sendGroupsChangedBroadcast();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hooks the handler to the client callback each time the screen resumes, so message 23 can
        // trigger a refresh.
        clientCallback.registHandler(handler);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    public final void addHeaderViews() {
        // A true flag means that preset's header row is hidden: presetOne is family, presetTwo is
        // friends and presetThree is business.
        GroupPresets.PresetFlags flags = GroupPresets.getPresets(this);

        // One listener instance is shared by all three rows. It picks the preset from the view id.
        LongClickListener longClickListener = new LongClickListener();

        headerViews = new HeaderViews();
        LayoutInflater inflater = getLayoutInflater();

        RelativeLayout headerView = (RelativeLayout) inflater.inflate(ResourceIdsGroupG.groupListHeader, null);

        headerViews.homeView = (RelativeLayout) headerView.findViewById(ResourceIds2.presetFamilyLayout);
        if (flags.presetOne) {
            headerViews.homeView.setVisibility(View.GONE);
        }
        // A short tap goes to onClick and opens the preset screen. A long tap goes to
        // LongClickListener, which offers to hide the row.
        headerViews.homeView.setOnClickListener(this);
        headerViews.homeView.setOnLongClickListener(longClickListener);

        headerViews.friendsView = (RelativeLayout) headerView.findViewById(ResourceIds2.presetFriendsLayout);
        if (flags.presetTwo) {
            headerViews.friendsView.setVisibility(View.GONE);
        }
        headerViews.friendsView.setOnClickListener(this);
        headerViews.friendsView.setOnLongClickListener(longClickListener);

        headerViews.businessView = (RelativeLayout) headerView.findViewById(ResourceIds2.presetBusinessLayout);
        if (flags.presetThree) {
            headerViews.businessView.setVisibility(View.GONE);
        }
        headerViews.businessView.setOnClickListener(this);
        headerViews.businessView.setOnLongClickListener(longClickListener);

        listView.addHeaderView(headerView);
    }

    /**
     * setPackage confines delivery to receivers inside this app's package.
     */
    public final void sendGroupsChangedBroadcast() {
        Intent intent = new Intent(BroadcastActions.updateCircleNewData);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The dialog has one item, so which is 0 only for the hide choice. After setPreset stores it,
     * updateHeaderVisibility re-reads the flags to update the row. Cancel does nothing.
     */
    public final void showOptionsDialog(int titleResId, final int presetType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId);
        builder.setItems(new String[]{getString(ResourceIds3.hidePreset)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        GroupPresets.setPreset(GroupActivity.this, presetType);
                        updateHeaderVisibility();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(ResourceIds3.cancel, null);
        builder.show();
    }

    /**
     * The preset type travels as the "GroupPresetType" extra. Using the shared request code means
     * an OK return refreshes this list.
     */
    public final void openGroupPreset(int type) {
        Intent intent = new Intent();

        intent.setClass(this, GroupPresetActivity.class);
        intent.putExtra("GroupPresetType", type);
        startActivityForResult(intent, requestCode);
    }


    /**
     * Unlike addHeaderViews, which only hides rows, this sets each row both ways, so rows come
     * back when a flag is cleared. It requires headerViews, so it must not run before
     * addHeaderViews.
     */
    public final void updateHeaderVisibility() {
        GroupPresets.PresetFlags flags = GroupPresets.getPresets(this);
        headerViews.businessView.setVisibility(flags.presetThree ? View.GONE : View.VISIBLE);
        headerViews.homeView.setVisibility(flags.presetOne ? View.GONE : View.VISIBLE);
        headerViews.friendsView.setVisibility(flags.presetTwo ? View.GONE : View.VISIBLE);
    }

    public final void reloadGroupData() {
        // Replaces the groupList field so later findCircle calls in the click handlers see the
        // fresh list, then hands both list and counts to the adapter.
        groupList = AppSession.getInstance().getFriendRequests();
        HashMap<String, Integer> awatingCountMap =
                ChatGroupMessageTable.getUnreadCountsByGroupNumber(this);
        adapter.updateData(groupList, awatingCountMap);
    }

    /**
     * Holds the three preset rows of the inflated header so updateHeaderVisibility can toggle them
     * later.
     */
    public static class HeaderViews {
        public RelativeLayout homeView;
        public RelativeLayout friendsView;
        public RelativeLayout businessView;
    }

    /**
     * Returning true consumes the long press so no click follows it. Views other than the three
     * preset rows return false and keep default handling.
     */
    public class LongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            int viewId = v.getId();
            if (viewId == ResourceIds2.presetFamilyLayout) {  // home
                showOptionsDialog(ResourceIds3.presetFamilyTitle, 1);
                return true;
            }
            if (viewId == ResourceIds2.presetFriendsLayout) {     // friends
                showOptionsDialog(ResourceIds3.presetFriendsTitle, 2);
                return true;
            }
            if (viewId == ResourceIds2.presetBusinessLayout) {     // business
                showOptionsDialog(ResourceIds3.presetBusinessTitle, 3);
                return true;
            }
            return false;
        }
    }
}
