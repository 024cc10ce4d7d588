/*
 * Shows the members of one circle, read from the local member table, and lets the user remove one
 * at a time. Tapping a row's delete button stores that member's userId and opens a confirmation
 * screen for a result. On RESULT_OK the activity sends a group update that removes just that user
 * and shows a progress dialog. mHandler then either deletes the local row and rebuilds the list
 * (message 9), or shows a timeout dialog (message 16). The callback is registered in onResume and
 * unregistered in onPause, so server replies reach this screen only while it is in the foreground.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.R;
import ws.cysano.im.dll.CircleMemberTableOperation;
import app.db2.CircleMemberDao;
import app.core2.AppSession;
import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;
import ws.cysano.im.model.group.GroupMember;
import app.core3.BroadcastActions;
import ws.cysano.im.ui.adapter.DeleteCircleMemberAdapter;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MyDialog;
import app.util.LoadingDialog;
import app.util.ClickGuard;

public class GroupDeleteMemberActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private LoadingDialog progressDialog;
    private TextView addCircleTitle;
    private Button cancelButton, doneButton;
    private Circle circle;
    private long circleId;
    private CircleList mCircleList;
    private FriendList mFriendList;
    private AppSession gData;
    private ListView tocircleListView;
    private TextView noMemberText;
    private ArrayList<GroupMember> mGroupMemberList;// 成员列表
    private MyClientInstCallback myCallback;
    private IClientInstanceBase clientInstance;
    /**
     * Ids the member table lists for the circle, captured in the handler just before the local row
     * is deleted.
     */
    private long[] allIds;
    final int RESULT_CODE = 2;
    /**
     * Result handed back to the caller when an updateGroup broadcast arrives.
     */
    final int RESULT_DONE = 3;
    private Jucore jucore;
    private DeleteCircleMemberAdapter adapter;
    /**
     * One-element array that is sent both as the removal list and, through its length, as the
     * removal count.
     */
    private long[] userIDsToDel;
    /**
     * Member picked in the row listener; onActivityResult sends it and the handler deletes it
     * locally, so it must stay unchanged from the tap until the server reply.
     */
    private long userId;

    /**
     * Maps each id in the list to that friend's userId through the friend list, keeping the order;
     * a null or empty list returns null, not an empty array.
     */
    private long[] getFriendUserIdArray(List<Long> idList) {
        long[] ids = null;
        if (idList != null && idList.size() > 0) {
            ids = new long[idList.size()];
            for (int i = 0; i < idList.size(); i++) {
                long kexinId = idList.get(i);
                ids[i] = mFriendList.getFriend(kexinId).userId;
            }
            return ids;
        }
        return ids;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_delete_member);
        IntentFilter filter = new IntentFilter(BroadcastActions.updateGroup);
        // initView must run first because initData writes to the title, the list and the
        // empty-text view.
        initView();
        initData();
    }

    private void initView() {
        addCircleTitle = (TextView) findViewById(R.id.group_delete_member_title_textview);
        cancelButton = (Button) findViewById(R.id.group_delete_member_back_button);
        cancelButton.setOnClickListener(this);
        doneButton = (Button) findViewById(R.id.group_delete_member_add_btn);
        doneButton.setOnClickListener(this);
        tocircleListView = (ListView) findViewById(R.id.group_delete_member_listView);
        tocircleListView.setOnItemClickListener(this);
        noMemberText = (TextView) findViewById(R.id.group_delete_member_nomember);
        progressDialog = new LoadingDialog(this);
    }

    /**
     * Reads circleId from the intent (0 if the extra is absent) and rebuilds the adapter from the
     * member table; it runs again after each confirmed removal, and because mGroupMemberList is
     * recreated each time, stale rows are not carried over.
     */
    private void initData() {
        addCircleTitle.setText(R.string.edit_friend_title);
        gData = AppSession.getInstance(this);
        mFriendList = gData.getFriendList();
        mCircleList = gData.getCircleList();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        myCallback = new MyClientInstCallback(this);
        mGroupMemberList = new ArrayList<>();
        Intent intent = getIntent();
        ArrayList<GroupMember> groupMemberList;
        circleId = intent.getLongExtra("circleId", 0);
        String from = intent.getStringExtra("from");
        if (from != null) {
            if (from.equals("FriendActivity")) {
                addCircleTitle.setText(R.string.edit_friend_title);
            }
        }
        //获取查看的圈子对象
        //Get the circle objects to view
        circle = getCircle(circleId);
        //获取圈子成员列表
        //Get ring member list
        groupMemberList = CircleMemberTableOperation.getCircleMembersList(circleId, GroupDeleteMemberActivity.this);
        // A circle that cannot be found, or one with no members, switches to the empty-text view,
        // but an adapter over the empty list is still attached.
        if (circle == null || groupMemberList == null || groupMemberList.size() == 0) {
            tocircleListView.setVisibility(View.GONE);
            noMemberText.setVisibility(View.VISIBLE);
        } else {
            mGroupMemberList.addAll(groupMemberList);
        }
        adapter = new DeleteCircleMemberAdapter(GroupDeleteMemberActivity.this,
                mGroupMemberList, circle, mListener);
        tocircleListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is attached before the callback is registered, so replies that arrive right
        // after registration already have somewhere to go.
        myCallback.registHandler(mHandler);
        jucore.registInstCallback(myCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 is the only one started here, by the row delete listener.
            case 0:
                if (resultCode == RESULT_OK) {
                    // An empty add vector makes this update remove members only.
                    Vector<GroupContact> userToAdd = new Vector<>();
                    userIDsToDel = new long[1];
                    userIDsToDel[0] = userId;
                    // The dialog stays up until the handler receives message 9 or 16.
                    progressDialog.show();
                    clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(),
                            circle.circleId, userToAdd, userIDsToDel, userIDsToDel.length);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 获取圈子对象
     * Get circle object
     *
     * @param circleId
     */
    private Circle getCircle(long circleId) {
        // Scans the whole list, so if circleId appears more than once the last match wins; returns
        // null when there is no match.
        Circle mCircle = null;
        for (int i = 0; i < mCircleList.size(); i++) {
            if (circleId == ((Circle) mCircleList.get(i)).circleId) {
                mCircle = (Circle) mCircleList.get(i);
            }
        }

        return mCircle;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_delete_member_back_button:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

        /**
         * Listener for each row's delete button; the tapped view's tag must hold the member's
         * userId as a Long, and ClickGuard drops rapid repeat taps so one tap opens one
         * confirmation.
         */
        private View.OnClickListener mListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ClickGuard.isFastClick()) {
                    userId = (Long) v.getTag();

                    switch (v.getId()) {
                        case R.id.group_delete_member_item_delete:// 删除成员
                            //Delete member
                            Intent intent = new Intent();
                            // The confirmation screen's answer comes back to onActivityResult
                            // under request code 0.
                            intent.putExtra("type", 3);
                            intent.setClass(GroupDeleteMemberActivity.this,
                                    GroupDeleteAcitivity.class);
                            startActivityForResult(intent, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

    /**
     * Receives server results from MyClientInstCallback on the main thread, which allows dialogs
     * and list changes here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // group members updated
                case 9:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Bundle bundle = msg.getData();
                    long updateCircleId = bundle.getLong("circleId");
                    // Updates for other circles are ignored; for example, a reply for circle 7
                    // while circle 5 is shown changes nothing.
                    if (updateCircleId == circle.circleId) {
                        // The id snapshot is taken before the delete below, so it still contains
                        // the removed user.
                        allIds = CircleMemberDao.listData1Ids(circleId, GroupDeleteMemberActivity.this);
                        CircleMemberDao.deleteMember(circle.circleId, userId, GroupDeleteMemberActivity.this);
                        // Reloads from the table so the removed member's row disappears.
                        initData();
                    }
                    break;

                // update timed out
                case 16:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyDialog dialog = new MyDialog(GroupDeleteMemberActivity.this);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On an updateGroup broadcast, closes the progress dialog and finishes with RESULT_DONE.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //收到广播	//Receive a broadcast
            if (BroadcastActions.updateGroup.equals(intent.getAction())) {
                progressDialog.dismiss();
                Intent intent1 = new Intent(GroupDeleteMemberActivity.this,
                        FriendActivity.class);
                // The result intent targets FriendActivity for the caller to use.
                GroupDeleteMemberActivity.this.setResult(RESULT_DONE, intent1);
                finish();
            }

        }
    };
}
