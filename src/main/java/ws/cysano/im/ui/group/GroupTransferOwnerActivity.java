/*
 * Lists the members of one circle and asks for confirmation when one is tapped. The circle id
 * comes from the intent and is matched against the session's circle list. Members are read from
 * the member table and shown only when that circle is found and has members; otherwise the adapter
 * gets an empty list. The confirm button closes the screen, and the cancel button only closes the
 * dialog.
 */
package ws.cysano.im.ui.group;

import app.adapters.ImageRowAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;

import app.core2.AppSession;

import app.db2.CircleMemberDao;

import app.dialog2.MessageDialog;

import app.circle.groupmsg.GroupChatInfo;

import java.util.ArrayList;

import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class GroupTransferOwnerActivity extends BaseActivity implements
                                                            OnClickListener, OnItemClickListener {
    public FriendList circleInfo;
    public CircleList groups;
    public Circle selectedGroup;
    /**
     * This is the list instance handed to the adapter; it gets filled only when loadData finds the
     * circle.
     */
    public ArrayList memberList;
    public StretchListView memberListView;

    public ImageRowAdapter memberAdapter;

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    public Jucore jucore;
    public IClientInstanceBase clientInstance;
    public MyClientInstCallback clientCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back navigation and the back button both call finishActivity.
        addBackCallback(this::finishActivity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(Layouts.activityGroupTransferOwner);
        setTitleText(getString(Strings.transferOwnerTitle));

        initViews();
        loadData();
        // registerReceiver also attaches the row click listener, so rows respond to taps only
        // after it has run.
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void loadData() {
        Intent intent = getIntent();
        // If the "circleId" extra is missing, 0 is used.
        long circleId = intent.getLongExtra("circleId", 0);

        // Both session lists are read through getOrCreateInstance, which takes this activity as
        // the context.
        circleInfo = AppSession.getOrCreateInstance(this).getOwnedFriends();
        groups = AppSession.getOrCreateInstance(this).getFriendRequests();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        memberList = new ArrayList();

        long groupId = getIntent().getLongExtra("circleId", 0);
        String from = getIntent().getStringExtra("from");
        if (from != null && from.equals("GroupDetailActivity")) {
        }

        selectedGroup = findGroup(groupId);

        ArrayList members = CircleMemberDao.listMembers(groupId, this);
        // If the circle is not in the session list, or the DAO returns null or nothing, memberList
        // stays empty and the list view shows no rows.
        if (selectedGroup != null && members != null && members.size() != 0) {
            memberList.addAll(members);
        }
        memberAdapter = new ImageRowAdapter(this);
        memberListView.setAdapter(memberAdapter);

        // The adapter gets memberList after it has been filled, so the rows show at once.
        memberAdapter.setItems(memberList);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("");
        PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
        memberListView.setOnItemClickListener(this);
    }

    private void initViews() {
        memberListView = (StretchListView) findViewById(ViewIds.memberList);
        findViewById(ViewIds.backButton).setOnClickListener(this);
    }

    /**
     * All circles are scanned and the last one with a matching id wins. If no circle matches, the
     * result is null; for example, id 0 from a missing extra yields null unless a circle has id 0.
     */
    private Circle findGroup(long groupId) {
        Circle group = null;
        for (int index = 0; index < groups.size(); index++) {
            if (groupId == ((Circle) groups.get(index)).circleId) {
                group = (Circle) groups.get(index);
            }
        }
        return group;
    }

    public final void finishActivity() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.backButton) {
            finishActivity();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                             int position, long id) {
        // Rows hold GroupChatInfo items, and the name shown in the dialog is resolved from the
        // row's userId.
        GroupChatInfo groupChatListInfo = (GroupChatInfo) parent.getItemAtPosition(position);
        long userId = groupChatListInfo.userId;
        String from = groupChatListInfo.getDisplayName(userId, this);

        showTransferConfirm(from, userId);
    }

    public final void showTransferConfirm(String name, long userId) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(Strings.transferOwnerDialogTitle);
        // The member's display name is formatted into the dialog message.
        dialog.showMessageText(getString(Strings.transferOwnerDialogMessage, name));
        dialog.setConfirmButton(Strings.transferOwnerConfirm, new OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dialog.setCancelButton(Strings.transferOwnerCancel,
                                 new OnClickListener() {

                                     @Override
                                     public void onClick(View view) {

                                     }
                                 });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
