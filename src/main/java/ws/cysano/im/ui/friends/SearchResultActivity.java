/*
 * Shows one user's details and lets the current user act on them. Which actions appear depends on
 * the "from" extra: the search page (SearchFriendActivity's simple name), "matchedFriend" or
 * "inviteFriend". onCreate binds the views, and initFromIntent then sets the layouts and button
 * labels for that entry point, registers the receiver and requests the user's profile and head
 * image; the profile broadcast later fills in the address. onClick then sends a friend request,
 * accepts through acceptFriend, replies through sendFriendInvite or deletes a matched-friend row,
 * and finishes the activity, returning a result where the search page expects one. The fields read
 * from the intent, and the friend looked up at start, are shared by every handler.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.circle.FriendDbList;
import app.circle.InviteMessageSender;

import app.analytics.Analytics;
import app.analytics.Analytics2;

import app.core2.AppSession;

import app.core3.BroadcastActions;

import app.db2.MatchedFriendDao;

import app.dialog2.MessageDialog;

import app.invite.InviteFriendResult;

import app.profile.UserProfile;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.TextUtil;

import crypto.CryptoUtil;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * One activity serves all three entry points; the from field decides which layout is visible and
 * which branch each button runs.
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener {
    public ImageView headImage;
    public Button sendButton;
    public LinearLayout buttonLayout;
    public Button rejectButton;
    public Button acceptButton;
    public RelativeLayout requestLayout;
    /**
     * Entry-point tag from the "from" extra; it selects the layout in initFromIntent, the address
     * view in receiver and the branch in onClick.
     */
    public String from;
    /**
     * Is -1 when the "kID" extra is absent; in that case initFromIntent changes no layout,
     * registers no receiver and requests nothing.
     */
    public long kId;
    public long userId;
    /**
     * Row id from the caller, returned with kID to the search page so it can identify which result
     * was handled.
     */
    public int itemId;
    public String name;
    /**
     * Looked up once at start from the session's sorted friend list and null when userId is not in
     * it; acceptFriend and sendFriendInvite do their own lookup.
     */
    public Friend friend;
    public String myName;
    public TextView idText;
    public TextView searchAddressText;
    public TextView addressText;
    public TextView additionalMsgText;
    public EditText requestMessageEdit;
    public RelativeLayout inviteLayout;

    /**
     * Registered for both downloadAddFriendHead and downloadAddFriendProfile, but it only acts on the profile
     * action. It joins the address as city/province/country and skips empty parts, e.g. city
     * "Lyon", empty province, country "France" gives "Lyon/France".
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.downloadAddFriendProfile.equals(intent.getAction())) {
                String country = intent.getStringExtra("addressCountry");
                String province = intent.getStringExtra("addressState");
                String city = intent.getStringExtra("addressCity");

                // Each non-empty part except the country gets a trailing slash, so a city "Lyon"
                // with an empty province and an empty country gives "Lyon/".
                StringBuffer s = new StringBuffer();
                if (!StringHelper.isEmpty(city)) {
                    s.append(city).append("/");
                }
                if (!StringHelper.isEmpty(province)) {
                    s.append(province).append("/");
                }
                if (!StringHelper.isEmpty(country)) {
                    s.append(country);
                }
                // The search page shows the address in searchAddressText and the other two pages
                // in addressText; an empty or unknown from leaves both views untouched.
                if (!StringHelper.isEmpty(from)) {
                    if (from.equals(SearchFriendActivity.class.getSimpleName())) {
                        searchAddressText.setText(s.toString());
                    }
                    else if (from.equals("matchedFriend") || from.equals("inviteFriend")) {
                        addressText.setText(s.toString());
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView and initFromIntent, so no views are bound and no
        // receiver is registered.
        if (!super.isAppInitialized()) {
            return;
        }
        // Android requires requestWindowFeature before setContentView and throws if it is called
        // afterwards.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.searchResultLayout);

        // bindViews must run first because initFromIntent writes visibility and text into the
        // bound fields.
        bindViews();
        initFromIntent();

        setTitleText(getString(ResourceIds3.searchResultTitle));
        Analytics.trackEvent("Contact", "contact_add_friend_info_view");
    }
    
    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens when kId is -1, from is empty or onCreate returned early.
        try {
            unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e) {
            // skip it
        }
        super.onDestroy();

        super.isAppInitialized();
    }

    @Override
    public void onResume() {
        super.onResume();

        // show soft input for the request message
        if ((!StringHelper.isEmpty(from)) && from.equals(SearchFriendActivity.class.getSimpleName())) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void initFromIntent() {
        from = getIntent().getStringExtra("from");
        // The -1 defaults mark a missing extra.
        kId = getIntent().getLongExtra("kID", -1);
        userId = getIntent().getLongExtra("userID", -1);
        name = getIntent().getStringExtra("name");
        itemId = getIntent().getIntExtra("id", -1);
        // A non-null result changes the accept paths: they call acceptFriend instead of sending a
        // tagged invite.
        friend = AppSession.getInstance().getSortedFriendList().getByUserId(userId);
        myName = AppSession.getInstance().getMyProfile().nickName;

        // Both kId and from are needed; otherwise the layout stays as inflated and no profile or
        // head image is requested.
        if (kId != -1 && !StringHelper.isEmpty(from)) {
            if (from.equals(SearchFriendActivity.class.getSimpleName())) {
                // from search friend
                sendButton.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                requestLayout.setVisibility(View.VISIBLE);
                inviteLayout.setVisibility(View.GONE);
                idText.setText("ID: " + kId);
                requestMessageEdit.setText(getResources().getString(ResourceIds3.requestGreeting) + myName);
                requestMessageEdit.setSelection(requestMessageEdit.getText().length());
            }
            else if (from.equals("matchedFriend")) {
                // from matched friend
                sendButton.setVisibility(View.GONE);
                idText.setText("ID: " + kId);
                buttonLayout.setVisibility(View.VISIBLE);
                rejectButton.setText(ResourceIds3.rejectLabel);
                acceptButton.setText(ResourceIds3.addFriendLabel);
                requestLayout.setVisibility(View.GONE);
                inviteLayout.setVisibility(View.VISIBLE);
            }
            else if (from.equals("inviteFriend")) {
                // from invite friend
                if (!StringHelper.isEmpty(name)) {
                    idText.setText(name);
                }
                else {
                    idText.setText("ID: " + kId);
                }
                searchAddressText.setText("ID: " + kId);
                setTitleText(getString(ResourceIds3.inviteTitle));
                sendButton.setVisibility(View.GONE);
                // A null or whitespace-only message clears the view; a real message gets a
                // scrolling movement method so that long text can scroll inside the TextView.
                if (friend != null && friend.additionalMsg != null && StringHelper.isEmpty(friend.additionalMsg.trim()) == false) {
                    additionalMsgText.setText(friend.additionalMsg);
                    additionalMsgText.setMovementMethod(new ScrollingMovementMethod());
                }
                else {
                    additionalMsgText.setText("");
                }
                buttonLayout.setVisibility(View.VISIBLE);
                rejectButton.setText(ResourceIds3.rejectLabel);
                acceptButton.setText(ResourceIds3.acceptLabel);
                requestLayout.setVisibility(View.GONE);
                inviteLayout.setVisibility(View.VISIBLE);
            }

            // register receiver
            IntentFilter headFilter = new IntentFilter(BroadcastActions.downloadAddFriendHead);
            IntentFilter profileFilter = new IntentFilter(BroadcastActions.downloadAddFriendProfile);
            PhoneUtils.registerNotExportedReceiver(this, receiver, headFilter);
            PhoneUtils.registerNotExportedReceiver(this, receiver, profileFilter);

            // The requests go out after the receiver is registered, so the profile broadcast they
            // lead to has a registered receiver to reach.
            downloadProfile(userId);
            downloadHeadImg(userId);
        }
    }

    private void bindViews() {
        headImage = (ImageView) findViewById(ResourceIds2.headImage);
        requestLayout = (RelativeLayout) findViewById(ResourceIds2.requestLayout);

        sendButton = (Button) findViewById(ResourceIds2.sendButton);
        // Every button routes to this activity's onClick, which tells them apart by view id.
        sendButton.setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);

        buttonLayout = (LinearLayout) findViewById(ResourceIds2.buttonLayout);
        rejectButton = (Button) findViewById(ResourceIds2.rejectButton);
        rejectButton.setOnClickListener(this);
        acceptButton = (Button) findViewById(ResourceIds2.acceptButton);
        acceptButton.setOnClickListener(this);

        idText = (TextView) findViewById(ResourceIds2.idText);
        searchAddressText = (TextView) findViewById(ResourceIds2.searchAddressText);
        addressText = (TextView) findViewById(ResourceIds2.addressText);
        additionalMsgText = (TextView) findViewById(ResourceIds2.additionalMsgText);

        requestMessageEdit = (EditText) findViewById(ResourceIds2.requestMessageEdit);

        inviteLayout = (RelativeLayout) findViewById(ResourceIds2.inviteLayout);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds2.sendButton) {
            // The typed message is trimmed and sent together with the user id and kId.
            String reason = requestMessageEdit.getText().toString().trim();
            InviteMessageSender.sendInviteWithContent(userId, this, reason, kId);

            Toast.makeText(this, getResources().getString(ResourceIds3.requestSentToast), Toast.LENGTH_LONG).show();
            // The search page gets an empty result intent here, while reject and accept on that
            // page return kID and id.
            setResult(RESULT_OK, new Intent());
            Analytics2.logEvent(this, "Friends", "通过id添加好友_点击发送申请", null, 0);

            finish();
        }
        else if (v.getId() == ResourceIds2.rejectButton) {
            // The branches follow the same three entry points as initFromIntent.
            if (from.equals(SearchFriendActivity.class.getSimpleName())) {
                // search friend page, return the result
                Intent intent = new Intent();
                // Returning kID and id lets the search page tell which result row was dismissed.
                intent.putExtra("kID", kId);
                intent.putExtra("id", itemId);
                setResult(RESULT_OK, intent);
                finish();

            }
            else if (from.equals("matchedFriend")) {
                // matched friend page, remove the matched friend
                MatchedFriendDao.deleteByFoundUserId(userId, this);
                finish();
            }
            else if (from.equals("inviteFriend")) {
                // invite friend page, reply to the invite
                if (!AppSession.getInstance().isIdle) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(ResourceIds3.cannotReplyTitle);
                    dialog.showMessage(ResourceIds3.cannotReplyMessage);
                    dialog.setExtraButton(ResourceIds3.okLabel, null);
                    dialog.show();
                    return;
                }
                // The reply is sent before finish, so the message has gone out before the screen
                // closes.
                sendFriendInvite();
                finish();
            }
        }
        else if (v.getId() == ResourceIds2.acceptButton) {
            if (from.equals(SearchFriendActivity.class.getSimpleName())) {
                // search friend page, click add friend
                if (friend != null) {
                    acceptFriend();
                }
                else {
                    InviteMessageSender.sendInviteWithTag(userId, this);
                }
                Toast.makeText(this, getResources().getString(ResourceIds3.requestSentToast), Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.putExtra("kID", kId);
                intent.putExtra("id", itemId);
                setResult(RESULT_OK, intent);
                finish();
                // finish only schedules the close, so this tracking call still runs.
                Analytics.trackEvent("Contact", "friend_agree_invite");
            }
            else if (from.equals("matchedFriend")) {
                // matched friend page, click add friend
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.addMatchedFriendTitle);
                dialog.showMessage(ResourceIds3.addMatchedFriendMessage);
                dialog.setExtraButton(ResourceIds3.okLabel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The friend captured at start decides whether acceptFriend runs or a
                        // tagged invite is sent.
                        if (friend != null) {
                            acceptFriend();
                        }
                        else {
                            InviteMessageSender.sendInviteWithTag(userId, SearchResultActivity.this);
                        }
                        MatchedFriendDao.deleteByFoundUserId(userId, SearchResultActivity.this);
                        finish();
                    }
                });
                dialog.show();
            }
            else if (from.equals("inviteFriend")) {
                // invite friend page, click accept invite
                if (!AppSession.getInstance().isIdle) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(ResourceIds3.cannotReplyTitle);
                    dialog.showMessage(ResourceIds3.cannotReplyMessage);
                    dialog.setExtraButton(ResourceIds3.okLabel, null);
                    dialog.show();
                    return;
                }
                // With no friend entry, accept does nothing on this page and the activity stays
                // open.
                if (friend != null) {
                    // A friend with neither a nickname nor a reserve name is asked for a remark
                    // name before being accepted.
                    if (StringHelper.isEmpty(friend.nickName) && StringHelper.isEmpty(friend.reserveName)) {
                        // ask for a remark name before accepting
                        final MessageDialog dialog = new MessageDialog(this);
                        final EditText inputField = dialog.showTextInput();
                        dialog.setTitle(ResourceIds3.remarkTitle);
                        dialog.setConfirmButton(ResourceIds3.okLabel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String remark = inputField.getText().toString().trim();
                                // An empty or whitespace-only remark skips acceptance and leaves
                                // the activity open.
                                if (!StringHelper.isEmpty(remark)) {
                                    friend.reserveName = remark;
                                    // The sort key is derived from the remark through
                                    // TextUtil.decodeText.
                                    friend.sortKey = TextUtil.decodeText(remark);
                                    acceptFriend();
                                    finish();
                                }
                            }
                        });
                        dialog.setCancelButton(ResourceIds3.cancelLabel, null);
                        dialog.show();
                    }
                    else {
                        acceptFriend();
                        finish();
                    }
                }
            }
        }
        else if (v.getId() == ResourceIds2.backButton) {
            finish();
        }
    }

    /**
     * Looks up the friend again by userId and does nothing if it is not in the sorted list.
     * Otherwise it removes the entry from that list, clears isInviteFriend, adds it to the group
     * cache and the owned friends, registers it with the client's friend list, sends a meta-only
     * message carrying the user's own profile as JSON, and finally deletes any matched-friend row
     * for that user.
     */
    public final void acceptFriend() {
        FriendDbList list = AppSession.getInstance().getSortedFriendList();
        Friend friend = list.getByUserId(userId);
        
        if (friend != null) {
            list.deleteFriend(friend, this);
            UserProfile myProfile = AppSession.getInstance().getMyProfile();
            friend.isInviteFriend = false;
            AppSession.getInstance().getFriendGroups().addFriendToCache(friend);
            AppSession.getInstance().getOwnedFriends().add(friend, this);
            // A one-item vector holding the display name, user id and public id of the accepted
            // friend.
            Vector<UserItem> addFriendVector = new Vector<UserItem>();
            UserItem item = new UserItem();
            item.displayName = friend.getName();
            item.userId = friend.userId;
            item.publicUserID = friend.kID;
            addFriendVector.add(item);
            Jucore.getInstance().getClientInstance().AddToFriendList(0, 0, addFriendVector);
            
            InviteFriendResult inviteResult = new InviteFriendResult();
            // This is marked processed, unlike the result built in sendFriendInvite.
            inviteResult.setProcessed(true);
            inviteResult.setInviteCode(myProfile.mobile);
            
            inviteResult.setFriendEmail(myProfile.getGender());
            
            inviteResult.setNickname(myProfile.nickName);
            inviteResult.setSendTime(myProfile.publicUserId);
            inviteResult.setExpireTime(myProfile.userId);
            inviteResult.setFriendPhone("1_3_1");
            inviteResult.setFriendAvatar("1_4_1");
            inviteResult.setFriendRemark("1_5_1");
            
            inviteResult.setStatus(0);

            // No content is sent; the whole payload travels in the meta field.
            DtMessage message = new DtMessage();
            message.enumMsgType = 0x0A;
            message.msgSubType = 0x42;
            message.msgContentLen = 0;
            message.pUTF8_Content = null;
            // The JSON gets a NUL terminator before encoding, and msgMetaLen counts its bytes
            // including the terminator, e.g. 10 ASCII characters of JSON give a length of 11.
            String profileString = inviteResult.toJson() + '\0';
            message.pUTF8_Meta = profileString.getBytes();
            message.msgMetaLen = message.pUTF8_Meta.length;
            // Each send allocates a new message id from the message instance.
            message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            Jucore.getInstance().getMessageInstance()
                .SendMsgToUser(friend.userId, message, 768, true);
            
            // The matched-friend list for the current user is searched, and the row is deleted
            // only if this user appears in it.
            Friend matchedFriend = Friend.getMatchedFriendByUserId(MatchedFriendDao.getByAuthority(AppSession
                .getInstance().getCurrentUserId(), this), friend.userId);
            if (matchedFriend != null) {
                MatchedFriendDao.deleteByFoundUserId(friend.userId, this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A request code of 0 with RESULT_OK passes OK up and closes this screen; any other
        // request code or result is only forwarded to super.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void downloadProfile(long userId) {
        // Each request takes a new cookie from getIncCmdCookie, so the profile and head image
        // requests carry different cookies.
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        Jucore.getInstance().getClientInstance()
            .DownloadProfile(cookie, 997, userId);
    }

    public final void downloadHeadImg(long userId) {
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        Jucore.getInstance().getClientInstance()
            .DownloadHeadImg(cookie, 997, userId);
    }

    /**
     * Removes any existing friend-list entry for userId, then builds a JSON reply carrying the
     * user's own profile and, in the share-url field, the user's own base64 public key from
     * CryptoUtil. It sends that reply as a meta-only message with a subtype different from
     * acceptFriend's. Unlike acceptFriend, it still sends when the user is not in the list.
     */
    public final void sendFriendInvite() {
        FriendDbList list = AppSession.getInstance().getSortedFriendList();
        Friend friend = list.getByUserId(userId);
        if (friend != null) {
            list.deleteFriend(friend, this);
        }
        UserProfile myProfile = AppSession.getInstance().getMyProfile();

        CryptoUtil cryptoUtil = new CryptoUtil();
        String myPub = cryptoUtil.getMyPubKeyBase64();
        InviteFriendResult inviteResult = new InviteFriendResult();
        inviteResult.setInviteCode(myProfile.mobile);
        inviteResult.setNickname(myProfile.nickName);
        inviteResult.setSendTime(myProfile.publicUserId);
        inviteResult.setExpireTime(myProfile.userId);
        inviteResult.setShareUrl(myPub);
        inviteResult.setFriendPhone("1_3_1");
        inviteResult.setFriendAvatar("1_4_1");
        inviteResult.setFriendRemark("1_5_2");
        inviteResult.setStatus(0);
        DtMessage message = new DtMessage();
        message.enumMsgType = 0x0A;
        message.msgSubType = 0x43;
        // The same NUL-terminated JSON encoding as in acceptFriend, with the meta length counting
        // the terminator.
        String profileString = inviteResult.toJson() + '\0';
        message.pUTF8_Meta = profileString.getBytes();
        message.msgMetaLen = message.pUTF8_Meta.length;
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

        // The update broadcast goes out before the message is handed to the message instance.
        BroadcastActions.sendBroadcast(BroadcastActions.updateInvitatefriendData, this);
        Jucore.getInstance().getMessageInstance()
            .SendMsgToUser(userId, message, 768);
    }
}
