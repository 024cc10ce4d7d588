/*
 * Shows the user's circles as a list under a header with a create-group row and three preset rows,
 * and opens the chat, detail, creation or preset screen for each tap. onActivityCreated sets up
 * services, the list view and its header, and registers one receiver for five broadcast actions.
 * The first onResume after that builds the adapter from AppSession's circle list and the unread
 * counts from ChatGroupMessageTable. After that, handler message 23 and four of the broadcast
 * actions call reloadGroups, which passes fresh data to the same adapter. groupData is replaced on
 * each reload and is the list both click paths search by circle id.
 */
package app.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.CircleDao;
import app.circle.Circle;
import app.circle.CircleList;
import app.adapters.PhotoGridAdapter;
import app.core3.BroadcastActions;
import ws.cysano.im.R;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.group.GroupDetailActivity;
import ws.cysano.im.ui.group.GroupNewActivity;
import ws.cysano.im.ui.group.GroupPresetActivity;
import ws.cysano.im.ui.view.StretchListView;

public class GroupListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public View headerView;

    public StretchListView listView;
    public AppSession accountManager;
    public MyClientInstCallback clientInstCallback;
    public Jucore jucore;

    public RelativeLayout createGroupLayout;
    public RelativeLayout presetOneLayout;
    public RelativeLayout presetTwoLayout;
    public RelativeLayout presetThreeLayout;

    public CircleList groupData;
    public PhotoGridAdapter groupAdapter;
    /**
     * True from construction and after each setupListView call, until onResume builds the adapter
     * and clears it.
     */
    public boolean loadPending = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * handleMessage runs there. reloadGroups touches the adapter, so that thread must be the UI
     * thread.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 23 is the only message handled here; any other what value is ignored.
                case 23:
                    onGroupsChanged();
                    reloadGroups();
                    break;
            }
        }
    };


    /**
     * Handles taps on the friendItemLayout and circleFrame views inside rows and opens the
     * circle's chat screen. It is handed to PhotoGridAdapter, so it runs apart from onItemClick,
     * which opens the detail screen instead.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long circleId = 0;
            long userId = 0;
            // Returns early when ClickGuard reports a fast click for the 1000 ms window, so a
            // double tap does not start two chat screens.
            if (ClickGuard.isFastClickWithin(1000L)) {
                return;
            }
            if (v.getId() == R.id.friendItemLayout || v.getId() == R.id.circleFrame) {
                // The view's tag must hold a non-null Long circle id, because the cast unboxes it.
                circleId = (Long) v.getTag();
                userId = AppSession.getInstance().getMyProfile().userId;
                // A circle id that is not in groupData opens nothing.
                Circle circle = groupData.findCircle(circleId);
                if (circle != null) {
                    Intent intent = new Intent(getActivity(), ChatListViewActivity.class);
                    intent.putExtra("from", false);
                    intent.putExtra("groupType", 3);
                    intent.putExtra("groupId", circle.circleId + "");
                    intent.putExtra("groupName", circle.name);
                    intent.putExtra("groupOwnerId", userId);
                    startActivity(intent);
                    // For a circle of type 1 created by another known user, the first open clears
                    // its stored data and sets circleType to 0, so later taps skip this branch.
                    // notifyDataSetChanged then redraws the row.
                    if (circle.creatorId != 0 && circle.creatorId != AppSession.getInstance().getMyProfile().userId && circle.circleType == 1) {
                        CircleDao.clearCircleData2(circle.circleId, getActivity());
                        // The circle is looked up again in groupData after the clear, and that
                        // instance is the one changed.
                        circle = groupData.findCircle(circle.circleId);
                        circle.circleType = 0;
                        groupAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * setupViews reads getView(), so this can only run once the fragment's view exists, as it does
     * when called from onActivityCreated.
     */
    private void initServices() {
        accountManager = AppSession.getInstance();
        jucore = Jucore.getInstance();

        clientInstCallback = new MyClientInstCallback(this.getActivity());
        clientInstCallback.registHandler(refreshHandler);

        setupViews();
    }

    /**
     * Runs on the first onResume after each list view setup. Later changes go through
     * reloadGroups, which updates this same adapter.
     */
    private void setupAdapter() {
        // A new adapter is built on each call and replaces any earlier one on the list view.
        // Unread counts are keyed by group number as a string, and the adapter gets
        // itemClickListener for taps on views inside rows.
        groupData = accountManager.getFriendRequests();
        HashMap<String, Integer> unReadMapCount = ChatGroupMessageTable.getUnreadCountsByGroupNumber(getActivity());
        groupAdapter = new PhotoGridAdapter(getActivity(), groupData, itemClickListener, unReadMapCount);
        listView.setAdapter(groupAdapter);
    }

    /**
     * Sets up the list view and its header.
     */
    private void setupListView() {
        // getView() returns the group_fragment layout inflated in onCreateView, which must contain
        // contactList.
        listView = (StretchListView) getView().findViewById(R.id.contactList);
        // Reset to true so the next onResume builds an adapter for this newly found list view.
        loadPending = true;
        listView.setContactHandler(refreshHandler);
        listView.setSelected(true);
        listView.setOnItemClickListener(this);

        // Inflated with a null parent, so the header root's layout parameters from the XML are not
        // applied. It is added here, before setupAdapter sets the adapter on the next onResume.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.ui_group_header, null);
        listView.addHeaderView(headerView);

        // Each header row routes to this fragment's onClick, which tells the rows apart by view
        // id.
        createGroupLayout = (RelativeLayout) headerView.findViewById(R.id.createGroupLayout);
        createGroupLayout.setOnClickListener(this);
        presetOneLayout = (RelativeLayout) headerView.findViewById(R.id.presetOneLayout);
        presetOneLayout.setOnClickListener(this);
        presetTwoLayout = (RelativeLayout) headerView.findViewById(R.id.presetTwoLayout);
        presetTwoLayout.setOnClickListener(this);
        presetThreeLayout = (RelativeLayout) headerView.findViewById(R.id.presetThreeLayout);
        presetThreeLayout.setOnClickListener(this);
    }


    private void onPreInit() {

    }

    private void onPostInit() {

    }

    public static Fragment newInstance() {
        return new GroupListFragment();
    }

    /**
     * register receivers
     */
    private void registerReceivers() {
        // All five filters share updateReceiver, which tells them apart by action in onReceive.
        IntentFilter deleteCircleFilter = new IntentFilter(BroadcastActions.deleteCircle);
        IntentFilter circleRecommendDownloadFilter = new IntentFilter(BroadcastActions.circleRecommendDownload);
        IntentFilter downloadCircleHeadImgFilter = new IntentFilter(BroadcastActions.downloadCircleHeadImg);
        IntentFilter circleRecommendDoneFilter = new IntentFilter(BroadcastActions.circleRecommendDone);
        IntentFilter updateBottomCountFilter = new IntentFilter(BroadcastActions.updateBottomCount);
        PhoneUtils.registerNotExportedReceiver(getActivity(), updateReceiver, updateBottomCountFilter);
        PhoneUtils.registerNotExportedReceiver(getActivity(), updateReceiver, deleteCircleFilter);
        PhoneUtils.registerNotExportedReceiver(getActivity(), updateReceiver, circleRecommendDownloadFilter);
        PhoneUtils.registerNotExportedReceiver(getActivity(), updateReceiver, downloadCircleHeadImgFilter);
        PhoneUtils.registerNotExportedReceiver(getActivity(), updateReceiver, circleRecommendDoneFilter);
    }

    private void setupViews() {
        setupListView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onPreInit();
        initServices();
        onPostInit();
        registerReceivers();
    }

    @Override
    public void onClick(View v) {
        // Drops the tap when ClickGuard reports a fast click, using its default window rather than
        // the 1000 ms given for row taps.
        if (ClickGuard.isFastClick()) {
            return;
        }

        int id = v.getId();
        // Create-group opens GroupNewActivity, and each preset row opens GroupPresetActivity with
        // type 1, 2 or 3 in header order.
        if (id == R.id.createGroupLayout) {
            Intent intent1 = new Intent();
            intent1.setClass(getActivity(), GroupNewActivity.class);
            startActivity(intent1);
        } else if (id == R.id.presetOneLayout) {
            openGroupPreset(1);
        } else if (id == R.id.presetTwoLayout) {
            openGroupPreset(2);
        } else if (id == R.id.presetThreeLayout) {
            openGroupPreset(3);
        }
    }

    /**
     * open group preset activity
     *
     * @param type preset type
     */
    private void openGroupPreset(int type) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GroupPresetActivity.class);
        intent.putExtra("GroupPresetType", type);
        startActivity(intent);
    }

    /**
     * chat info change
     */
    private void onGroupsChanged() {

    }

    private void reloadGroups() {
        // Replaces groupData with a fresh read from AppSession, so later lookups in both click
        // handlers search the new list.
        groupData = AppSession.getInstance().getFriendRequests();
        HashMap<String, Integer> unReadMapCount = ChatGroupMessageTable.getUnreadCountsByGroupNumber(getActivity());
        // The adapter is null until the first onResume. A message or broadcast that arrives
        // earlier only refreshes groupData, and setupAdapter reads fresh data anyway when it runs.
        if (groupAdapter != null) {
            groupAdapter.updateData(groupData, unReadMapCount);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.group_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Context.unregisterReceiver drops the receiver from every filter it was registered with,
        // so one call undoes all five registrations.
        if (updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include header rows, and an item that is null, as for a header added without
        // data, opens nothing.
        Circle circle = (Circle) parent.getItemAtPosition(position);
        if (circle != null) {
            Intent intent = new Intent(getActivity(), GroupDetailActivity.class);
            long userId = AppSession.getInstance().getMyProfile().userId;
            // Only the circle id is passed to GroupDetailActivity.
            intent.putExtra("circleId", circle.circleId);
            startActivity(intent);
            // This is the same one-time clearing as in itemClickListener, using the user id read
            // above.
            if (circle.creatorId != 0 && circle.creatorId != userId && circle.circleType == 1) {
                CircleDao.clearCircleData2(circle.circleId, getActivity());
                circle = groupData.findCircle(circle.circleId);
                // change circleType
                circle.circleType = 0;
                groupAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadPending makes the first resume after each list view setup build the adapter, and
        // later resumes skip it.
        if (loadPending) {
            setupAdapter();
            loadPending = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * observer listener
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Four of the five actions lead to the same reload, so adding another action only
            // needs a filter in registerReceivers and a branch here.
            String action = intent.getAction();
            if (BroadcastActions.deleteCircle.equals(action)) {
                onGroupsChanged();
                reloadGroups();
            }
            else if (BroadcastActions.updateBottomCount.equals(action)) {
                // no refresh for this action
            } else if (BroadcastActions.circleRecommendDownload.equals(action)) {
                onGroupsChanged();
                reloadGroups();
            } else if (BroadcastActions.downloadCircleHeadImg.equals(action)) {
                onGroupsChanged();
                reloadGroups();
            } else if (BroadcastActions.circleRecommendDone.equals(action)) {
                onGroupsChanged();
                reloadGroups();
            }
        }
    };
}
