/*
 * Shows a friend-request guide with the user's public id, a list of recorded contact numbers and a
 * footer with add-friend and TelviVex buttons. onResume rebuilds the list each time the screen
 * returns to the front. A receiver registered in onCreate listens for an agree broadcast and shows
 * a dialog naming the friend. Confirming that dialog sends a follow-up broadcast and closes the
 * screen. The receiver is unregistered in onDestroy.
 */
package ws.cysano.im.ui.guide_page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.CallPlanDao;

import app.guide2.GuideKeys;
import app.guide2.GuideManager;

import app.analytics.Analytics2;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.dialog2.MessageDialog;
import app.list.ItemListAdapter;
import app.profile.UserProfile;
import app.util.PhoneUtils;

import java.util.ArrayList;

import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class GuidePageFriendRequestActivity extends BaseActivity implements View.OnClickListener{

    public RelativeLayout backLayout;
    public AppSession accountManager;
    public UserProfile account;

    public TextView accountIdText;
    public ArrayList friendRequests = null;
    public ListView listView;
    public View footerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips both layout setup and receiver registration, which is why onDestroy
        // tolerates an unregister failure.
        if(!super.isAppInitialized())return;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.guidePageFriendRequest);


        setTitleText(getString(StringIds.friendRequestTitle));

        initViews();
        registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        accountManager = AppSession.getInstance();
        // With no session the screen closes at once and nothing is bound.
        if(accountManager == null) {
            finish();
            return;
        }

        // The back button is hidden in initViews and shown only when the caller passes
        // showBackBtn.
        if(getIntent().getBooleanExtra("showBackBtn", false)){
            backLayout.setVisibility(View.VISIBLE);
        }

        account = accountManager.getMyProfile();

        // Reloaded on every resume, so changes made on screens opened from here show up on return.
        friendRequests = GuideManager.loadRecordedContactNumbers();
        if(account != null) {
            accountIdText.setText(getString(StringIds.accountIdPrefix) + account.publicUserId);
        }

        ItemListAdapter adp = new ItemListAdapter(friendRequests, GuidePageFriendRequestActivity.this);
        listView.setAdapter(adp);
        listView.setDivider(null);

        // The footer is inflated and added only the first time; without this check each resume
        // would add another footer.
        if (listView.getFooterViewsCount() == 0) {
            LayoutInflater inflater = getLayoutInflater();
            footerView = inflater.inflate(LayoutIds.guidePageFriendRequestFooter, null);
            View addFriendButton = footerView.findViewById(ViewIds.friendRequestAddFriendBtn);
            addFriendButton.setOnClickListener(this);
            View startTelviVexButton = footerView.findViewById(ViewIds.friendRequestTelviVexBtn);
            startTelviVexButton.setOnClickListener(this);

            listView.addFooterView(footerView);
        }
    }

    private void initViews() {
        accountIdText = (TextView) findViewById(ViewIds.friendRequestAccountIdText);

        listView = (ListView) findViewById(ViewIds.friendRequestListView);
        backLayout = (RelativeLayout) findViewById(ViewIds.backButton);
        backLayout.setOnClickListener(this);
        backLayout.setVisibility(View.GONE);

        View copyIdButton = findViewById(ViewIds.friendRequestCopyIdBtn);
        // The copy button is treated as optional in the layout, so its listener is attached only
        // when the view exists.
        if(copyIdButton != null){
            copyIdButton.setOnClickListener(this);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("action_guide_page_receive_friend_agree_request");
        // Registered as a non-exported receiver and matched on the same action string checked in
        // onReceive.
        PhoneUtils.registerNotExportedReceiver(this, agreeReceiver, filter);
    }

    public BroadcastReceiver agreeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("action_guide_page_receive_friend_agree_request".equals(intent.getAction())) {
                // The action is checked again so that only the agree broadcast opens the dialog.
                Analytics2.trackEvent(GuidePageFriendRequestActivity.this, "Friends", "好友邀请等待—完成", null, 0);

                Bundle bundle = intent.getExtras();
                // The name extra becomes the single format argument of the agreed message.
                String userName = bundle.getString("name");
                Object[] params = { userName };
                MessageDialog dialog = new MessageDialog(GuidePageFriendRequestActivity.this);
                // The dialog can't be cancelled, so the only way out is the confirm button.
                dialog.setCancelable(false);
                dialog.setTitle(StringIds.friendAgreedTitle);
                String message = GuidePageFriendRequestActivity.this.getString(StringIds.friendAgreedMessage, params);
                dialog.showMessageText(message);
                dialog.setExtraButton(StringIds.dialogConfirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming tells the main screen to switch its tab
                        // (GuideKeys.friendAgreedBroadcastAction) before closing.
                        BroadcastActions.sendBroadcast(GuideKeys.friendAgreedBroadcastAction, GuidePageFriendRequestActivity.this);
                        finish();
                    }
                });
                dialog.show();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering throws IllegalArgumentException when the receiver was never
            // registered, as after the early return in onCreate; that case is ignored.
            unregisterReceiver(agreeReceiver);
        }catch(IllegalArgumentException e) {

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case ViewIds.backButton:
                finish();
                break;

            case ViewIds.friendRequestCopyIdBtn:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(StringIds.copyIdTitle);
                dialog.showMessage(StringIds.copyIdMessage);
                dialog.setExtraButton(StringIds.dialogConfirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(account != null){
                            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Appending "" turns the public id into text for the clipboard;
                            // nothing is copied when the profile is null.
                            clip.setText(account.publicUserId + "");
                        }
                    }
                });
                dialog.show();
                break;

            case ViewIds.friendRequestAddFriendBtn:
                Intent intent = new Intent();
                intent.setClass(this, GuidePageAddCysaNoFriendActivity.class);
                startActivity(intent);
                break;

            case ViewIds.friendRequestTelviVexBtn:
                // While the every-login TelviVex guide is due, the user goes to the number-claim
                // screen instead of the number manager.
                if(GuideManager.shouldShowTelviVexEveryLoginGuide()) {
                    intent = new Intent();
                    intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
                    intent.putExtra("jumpClearTop", true);
                    startActivity(intent);
                    break;
                }

                // A user who is not on a call plan gets no response while a phone call is in
                // progress; call-plan users pass through.
                if (!CallPlanDao.isCallPlanUser(String.valueOf(AppSession.getInstance().getCurrentUserId())) &&
                        PhoneUtils.isInCall(this)) {
                    break;
                }

                Intent toPrivateIntent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                startActivity(toPrivateIntent);
                break;
        }

    }
}
