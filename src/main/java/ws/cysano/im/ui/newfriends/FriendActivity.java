/*
 * Runs the friends screen: a profile header, one list that joins pending invitations, friends, the
 * user's private phone numbers and private contacts, and the dialogs and screens those rows lead
 * to. onCreate binds views, builds the list header and registers mainHandler with a client
 * callback; the first onResume calls loadData, which builds the FriendAdapter and registers
 * actionReceiver, while later resumes only choose which layout to show. mainHandler is the shared
 * hub: the client callback, the list view, broadcasts and delayed tasks post message codes to it,
 * and it reloads lists or shows dialogs. The list fields are snapshots taken from AppSession and
 * pushed into the adapter again after each change. Pending purchase orders are polled by
 * phoneCheckTask, which checkPhoneValid reschedules, and are settled by order-result broadcasts.
 */
package ws.cysano.im.ui.newfriends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import adapters.FriendAdapter;
import app.analytics.Analytics2;
import analytics.EventTracker;
import app.core3.BroadcastActions;
import app.circle.Circle;
import app.circle.CounterRecord;
import app.circle.FriendDbList;
import app.circle.FriendHistory;
import app.circle.FriendList;
import app.circle.InviteMessageSender;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.CallLogDao;
import app.db2.CallPlanDao;
import guide.ChatMessageTable;
import app.db2.FriendDao;
import app.db2.MatchedFriendDao;
import app.db2.PrivateHistoryTable;
import app.db2.SettingDao;
import app.dialog2.ListDialogBuilder;
import app.dialog2.MessageDialog;
import app.circle.groupmsg.GroupManager;
import app.guide2.GuideManager;
import guide.PurchaseSource;
import app.invite.InviteFriendResult;
import inviteguide.GuideInviteAdapter;
import app.product.AccountSession;
import app.profile.UserProfile;
import app.push.PushNotifier;
import app.more.RatePromptUtil;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.superpassword.SuperPasswordUtils;
import tools.ActivityAnim;
import app.friends.ContactLoader;
import app.util.AppStateUtil;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.TranslucentCircleMessageActivity;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ContactNavigationActivity;
import ws.cysano.im.ui.contacts.EditHiddenContactsActivity;
import ws.cysano.im.ui.contacts.ImportContactsActivity;
import ws.cysano.im.ui.contacts.PopNeedSendInviteSMSActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.contacts.PullInContactsActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.AutoAddFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.friends.SearchResultActivity;
import ws.cysano.im.ui.group.GroupActivity;
import ws.cysano.im.ui.group.GroupUpdateGuide;
import ws.cysano.im.ui.guide_page.GuidePageAddCysaNoFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageTelviVexActivity;
import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.im.ui.my_account.FirstLoginAlertActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivateDialActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * 好友界面
 */
@Deprecated
public class FriendActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Created in initListView and dismissed by the handler when message 13 or 16 arrives.
     */
    public LoadingDialog loadingDialog;
    /**
     * Client core singleton, stored by initData and loadData; onResume registers clientCallback
     * with it and onPause unregisters it.
     */
    public Jucore jucore;
    public IClientInstance clientInstance;
    /**
     * Callback that forwards client events to mainHandler; loadData replaces it with a new
     * instance that is registered again on the next onResume.
     */
    public MyClientInstCallback clientCallback;
    /**
     * Session singleton; initViews assigns it first and initListView then replaces it with the
     * result of AppSession.init, so initViews must run before anything reads it.
     */
    public AppSession appState;
    public UserProfile myProfile; // my profile
    /**
     * User id saved by loadData and passed to selectPhoneNumberToUse when a contact number has
     * been chosen for an SMS.
     */
    public int accountId;
    public FriendList friendList; // cysano friends
    public FriendHistory friendHistory; // history
    /**
     * When true, onResume and contact-detail results call refreshInviteList instead of rebuilding
     * from contacts, and onItemClick reads contacts from hiddenContacts; refreshInviteList resets
     * it to false.
     */
    public boolean inviteRefresh;
    public FriendDbList inviteFriendList; // invite friends list
    public Button addButton;
    public ContactList otherContactList;
    public FriendAdapter adapter; // contacts, friends, friends list history adapter
    public RelativeLayout searchLayout;
    public ContactList contactList;
    public RelativeLayout loadingLayout;
    public TextView statusText; // network status
    public RelativeLayout phoneLayout;
    public RelativeLayout inviteLayout;
    /**
     * Invitation picked in rowClickListener; the remark dialog's confirm handler reads this field
     * later, when the user taps confirm, rather than a copy taken when the dialog opened.
     */
    public Friend selectedContact;
    /**
     * Taken from the userId extra of a beDeactivated broadcast and passed to reactivate when the
     * reactivate button is tapped.
     */
    public long selectedUserId;
    public Contact pendingContact;
    public String pendingCallee;
    public boolean destroyed;
    /**
     * Built once by showDeleteDialog and reused; its DeleteListener acts on pendingCallee.
     */
    public ListDialogBuilder deleteDialog;
    /**
     * History entry that a phone-choice screen was opened for; the history and select-phone-call
     * results read its historyBean, and the history result sets it back to null.
     */
    public Friend pendingHistoryFriend;
    /**
     * Scratch field that holds the most recent navigation intent; several handlers overwrite it,
     * so its value only matters right after it is assigned.
     */
    public Intent pendingIntent;
    /**
     * Target number picked through REQUEST_CHOOSE_PHONE; the SMS and call phone-selection results
     * use it ahead of pendingContact's first number and then clear both fields.
     */
    public String pendingPhone; // for the call or sms
    public Button actionButton;
    public RelativeLayout noFriendLayout;
    public RelativeLayout addFriendGuideLayout;
    public RelativeLayout telviVexGuideLayout;
    public RelativeLayout enterSearchLayout;
    public TextView idText;
    public TextView nameText;
    public ImageView avatarView;
    public ImageView searchIcon;
    public RelativeLayout listEmptyLayout;
    public RelativeLayout friendLayout;
    public Button inviteButton;
    public RelativeLayout matchLayout;
    public Button addFriendButton;
    public RelativeLayout emptyHintLayout;
    /**
     * Private phone beans of the current user from CallPlanDao; its size sets where the phone
     * rows, the add-number row and the contact rows begin in onItemClick.
     */
    public List myPhoneList;
    /**
     * blockTouches makes this overlay consume every touch while it is visible; checkSuperPassword
     * and restartToFriends hide it.
     */
    public View touchBlocker;
    public TextView guideTitleText;
    public StretchListView friendListView;
    public TextView guideMessageText;
    public Button searchButton;
    public View inviteFooterView;
    public RelativeLayout headerLayout;
    public ListView inviteListView;
    public View contactsHeaderView;
    public TextView inviteCountText;
    public View headerView;
    /**
     * Wraps the search row inside the list header; it is created in initListView, so
     * showSearchHeader and hideSearchHeader need that method to have run first.
     */
    public SearchHeader searchHeader;
    /**
     * Working copy of the contacts; callers clear it and refill it from contactList before handing
     * it to the adapter, and onItemClick looks up tapped contacts by position in it.
     */
    public LinkedList searchResults = new LinkedList<>();
    /**
     * Starts as null and is only read by onItemClick while inviteRefresh is true, where the list
     * index is used directly as its position.
     */
    public List hiddenContacts = null;
    /**
     * Collects numbers to invite from the add and import results; the invite prompt result hands
     * them to ContactLoader and then clears the list.
     */
    public ArrayList invitePhones = new ArrayList<>();
    /**
     * Request codes for startActivityForResult; every one is also a case label in
     * onActivityResult, so all values must stay distinct, and 1 is taken there by a literal case.
     */
    public final int REQUEST_CONTACTS = 100;
    public final int REQUEST_CHOOSE_PHONE = 102;
    public final int REQUEST_CONTACT_DETAIL = 103;
    public final int REQUEST_EDIT_HIDDEN = 104;
    public final int REQUEST_PULL_IN = 105;
    public final int REQUEST_ADD_CONTACTS = 106;
    public final int REQUEST_IMPORT_CONTACTS = 107;
    public final int REQUEST_SEND_INVITE_SMS = 109;
    public final int REQUEST_INVITE = 110;
    /**
     * Same values as the literals in errorCode and in the handler's negative cases; nothing reads
     * these fields.
     */
    public final int errorCodeMinusFour = -4;
    /**
     * Set to false by REQUEST_PULL_IN results so that the next onResume skips choosing layouts
     * again; onResume sets it back to true afterwards.
     */
    public boolean resumeRefresh = true;
    public final int typeOne = 1;
    public final int typeTwo = 2;
    public final int typeThree = 3;
    public final int typeFour = 4;
    public final int REQUEST_EDIT_PROFILE = 2;
    public final int REQUEST_CALL_LOG = 3;
    public final int typeFive = 5;
    public final int REQUEST_CALL_NUMBER = 7;
    public final int REQUEST_SMS_NUMBER = 8;
    public final int REQUEST_SMS_SELECT_PHONE = 9;
    public final int REQUEST_CALL_SELECT_PHONE = 10;
    public final int REQUEST_HISTORY_SELECT_PHONE = 11;
    public final int REQUEST_SELECT_PHONE_CALL = 111;
    public final int errorCodeMinusTen = -10;
    public final int errorCodeMinusEleven = -11;
    /**
     * Gates list reloads in actionReceiver and in contact-detail results; it starts true and
     * selectInviteTab sets it true again.
     */
    public boolean shouldRefresh = true;
    public HashMap pendingCallMap = new HashMap<>();
    public boolean isRunning = false;
    /**
     * Makes only the first onResume call loadData; every later resume takes the lighter path.
     */
    public boolean firstResume = true;
    /**
     * Delayed task posted by onResume, kept so that onPause can cancel it before it runs.
     */
    private Runnable resumeTask;
    /**
     * Trade numbers whose receipt query is in flight; phoneCheckTask skips them and an
     * order-result broadcast removes them so they can be queried again.
     */
    public Set pendingOrders = new HashSet<>();
    /**
     * elapsedRealtime at which each trade number was recorded; phoneCheckTask compares its age
     * with the 15-minute limit.
     */
    public HashMap pendingTimes = new HashMap<>();

    /**
     * Listens on the profile row, the call button and the network status bar; each branch starts a
     * screen or shows a dialog and then stops.
     */
    public View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ignore clicks repeated within a second
            if (!ClickGuard.isClickedWithin(1000L)) {
                int id = v.getId();
                // The profile row has a second guard, isDoubleClick, so both checks must pass
                // before the profile editor opens for REQUEST_EDIT_PROFILE.
                if (id == ResourceIds2.myProfileLayout) {
                    if (!ClickGuard.isDoubleClick()) {
                        EventTracker.log("ppnBuy_from_my_profile");
                        pendingIntent = new Intent(FriendActivity.this, MyProfileEditActivity.class);
                        startActivityForResult(pendingIntent, REQUEST_EDIT_PROFILE);
                        return;
                    }
                }
                // calling
                else if (id == ResourceIds2.callButton) {
                    // In edit mode a call first needs a private number with minutes left; outside
                    // edit mode it needs a login, and then the number manager opens unless a phone
                    // call is in progress.
                    if (adapter.isEditMode()) {
                        ArrayList phoneListWithAvailableMin = CallPlanDao.getPhoneList(
                                String.valueOf(AppSession.getInstance().getUserId()), "query_min");
                        CMTracer.debug("FriendActivity", "phoneListWithAvailableMin:" + phoneListWithAvailableMin.size());
                        // If any number has minutes left, the dialer opens and nothing else runs.
                        if (phoneListWithAvailableMin.size() > 0) {
                            Intent callIntent = new Intent(FriendActivity.this, PrivateDialActivity.class);
                            startActivity(callIntent);
                            return;
                        }
                        // When showSuspendedNumberAlert returns true it has handled the case and
                        // nothing more happens here; otherwise a dialog whose confirm opens the
                        // number manager is shown.
                        if (!PhoneUtils.showSuspendedNumberAlert(FriendActivity.this)) {
                            MessageDialog dialog = new MessageDialog(FriendActivity.this);
                            dialog.setTitle(ResourceIds3.callUnavailableTitle);
                            dialog.showMessage(ResourceIds3.callUnavailableMessage);
                            dialog.setExtraButton(ResourceIds3.confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pendingIntent = new Intent(FriendActivity.this, PrivatePhoneNumberManagerActivity.class);
                                    startActivity(pendingIntent);
                                }
                            });
                            dialog.show();
                            return;
                        }
                    } else {
                        // not logged in
                        if (!AppSession.getInstance().isLoggedIn) {
                            // Offline dialog shown instead of the number manager; its only button
                            // has no action.
                            MessageDialog dialog = new MessageDialog(FriendActivity.this);
                            dialog.setTitle(ResourceIds3.offlineTitle);
                            dialog.showMessage(ResourceIds3.offlineMessage);
                            dialog.setExtraButton(ResourceIds3.confirm, null);
                            dialog.show();
                            return;
                        }
                        // A phone call in progress makes the tap do nothing.
                        if (!PhoneUtils.isInCall(FriendActivity.this)) {
                            pendingIntent = new Intent(FriendActivity.this, PrivatePhoneNumberManagerActivity.class);
                            startActivity(pendingIntent);
                            return;
                        }
                    }
                }
                // no network
                else if (id == ResourceIds2.networkStatusLayout && appState.networkStatus == 0 && appState.isNetworkOn) {
                    // Reconnects only when the status is 0 and the device network is on; the text
                    // changes to connecting at once while the ping runs on a background thread.
                    reconnect();
                    statusText.setText(ResourceIds3.connecting);
                }
            }
        }
    };

    /**
     * Handles taps on views inside adapter rows, dispatching on view id; the rows' tags carry a
     * friend kID for call and message rows, a user id for invitation rows and a circle id for the
     * circle button.
     */
    public View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps repeated within one second are dropped before any branch runs.
            if (ClickGuard.isClickedWithin(1000L)) {
                return;
            }
            int id = v.getId();
            if (id == ResourceIds2.addPrivateContactGuide) {
                pendingIntent = new Intent(FriendActivity.this, AddPrivateContactGuideActivity.class);
                startActivity(pendingIntent);
                return;
            }
            if (id == ResourceIds2.headerAvatar || id == ResourceIds2.headerAvatarLayout) {
                return;
            }
            if (id == ResourceIds2.historyEntry) {
                Objects.requireNonNull(v.getTag());
                throw null;
            }
            // Call and message rows act only when the clickTypeTag value is 1; the tag's kID is
            // looked up in friendList and a missing friend ends the tap.
            if (id == ResourceIds2.friendCallButton || id == ResourceIds2.friendCallLayout || id == ResourceIds2.addButtonFrame) {
                if ((Integer) v.getTag(ResourceIds2.clickTypeTag) == 1) {
                    Long callee = (Long) v.getTag();
                    callee.longValue();
                    Friend friend = friendList.findByKid(callee);
                    if (friend != null) {
                        callFriend(friend);
                    }
                }
            } else if (id == ResourceIds2.friendMessageButton || id == ResourceIds2.friendMessageLayout || id == ResourceIds2.removeButtonFrame) {
                if ((Integer) v.getTag(ResourceIds2.clickTypeTag) == 1) {
                    Long callee = (Long) v.getTag();
                    callee.longValue();
                    Friend friend = friendList.findByKid(callee);
                    if (friend != null) {
                        // A friend still marked new is cleared in the database and in memory, and
                        // updateFriendsData is broadcast so actionReceiver and any other listeners
                        // refresh; openFriendDetails and callFriend follow the same steps.
                        if (friend.isNew == 1) {
                            FriendDao.markFriendInactive(friend.kID, FriendActivity.this);
                            friend.isNew = 0;
                            BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, FriendActivity.this);
                        }
                        // Opens a chat by the friend's userId, not by the kID used for the lookup.
                        PhoneSmsUtil.openGroupChat(FriendActivity.this, friend.userId);
                    }
                }
            } else if (id == ResourceIds2.acceptInviteButton || id == ResourceIds2.acceptInviteLayout || id == ResourceIds2.actionButton || id == ResourceIds2.actionFrame) {
                // Accepting needs three things in turn: the user's own nickname (otherwise the
                // set-name dialog), a login (otherwise the offline dialog of errorCode -4), and a
                // name for the invitation.
                if (StringHelper.isEmpty(myProfile.nickName)) {
                    showSetNameDialog();
                    return;
                }
                // The tag must hold a Long user id; it selects the entry from inviteFriendList,
                // and a null result skips the accept.
                long userId = (Long) v.getTag();
                selectedContact = inviteFriendList.findByUserId(userId);
                if (!appState.isLoggedIn) {
                    errorCode(-4, null);
                    return;
                }
                if (selectedContact != null) {
                    // An invitation with neither nickname nor reserveName first asks for a remark;
                    // a blank remark after trimming makes confirm do nothing, so the invitation
                    // stays pending.
                    if (StringHelper.isEmpty(selectedContact.nickName) && StringHelper.isEmpty(selectedContact.reserveName)) {
                        MessageDialog dialog = new MessageDialog(FriendActivity.this);
                        final EditText input = dialog.showTextInput();
                        dialog.setTitle(ResourceIds3.remarkTitle);
                        dialog.setConfirmButton(ResourceIds3.confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String remark = input.getText().toString().trim();
                                if (!StringHelper.isEmpty(remark)) {
                                    selectedContact.reserveName = remark;
                                    // The sort key is rebuilt from the remark so the entry sorts
                                    // by the name that is now shown.
                                    selectedContact.sortKey = TextUtil.encodeText(remark);
                                    acceptInviteFriend(selectedContact.userId);
                                }
                            }
                        });
                        dialog.setCancelButton(ResourceIds3.cancel, null);
                        dialog.show();
                        return;
                    }
                    acceptInviteFriend(selectedContact.userId);
                }
            } else if (id == ResourceIds2.circleMessageButton) {
                // Opens the circle message screen with the circle id from the tag and then sets
                // the overlay animation.
                long circleId = (Long) v.getTag();
                Intent intent = new Intent(FriendActivity.this, TranslucentCircleMessageActivity.class);
                intent.putExtra("circleId", circleId);
                startActivity(intent);
                // The helper receives FriendActivity.this, which is not null, so its first branch
                // always runs.
                new Object() {
                    public void apply(Activity activity, int enterAnim, int exitAnim) {
                        if (activity != null) {
                            activity.overridePendingTransition(enterAnim, exitAnim);
                            return;
                        }
                        FriendActivity.this.overridePendingTransition(enterAnim, exitAnim);
                    }
                }.apply(FriendActivity.this, AnimRes.overlayEnter, AnimRes.overlayExit);
            }
            // set the password
            else if (id == ResourceIds2.superPasswordHint) {
                // The super password prompt opens with a close button, and the tap is counted in
                // analytics.
                pendingIntent = new Intent(FriendActivity.this, SetSuperPasswordAlertActivity.class);
                pendingIntent.putExtra("showCloseBtn", true);
                startActivity(pendingIntent);
                Analytics2.trackEvent(FriendActivity.this, "master password", "click red text guide from friendActivity",
                        null, 0L);
            }
        }
    };

    /**
     * Created without a Looper, so it is bound to the thread that builds the activity; codes 18,
     * 510 and 555819301 are posted from within this class, the rest come from the client callback
     * and the list view.
     */
    public Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // -11 reloads the lists and -10 switches to the search layout, the same values as
                // errorCodeMinusEleven and errorCodeMinusTen.
                case -11:
                    refreshList();
                    return;
                case -10:
                    showSearchLayout();
                    return;
                // Reply to the SearchUser request sent by autoAddFriends; a found user who is
                // neither the user nor in the cached or current friend lists is added locally and
                // sent an invitation.
                case 6: {
                    Bundle data = msg.getData();
                    if (data.getBoolean("error")) {
                        CMTracer.error("AutoAddFriend", " HandlerConstans.WHAT_OnSearchUserResponse error");
                        return;
                    }
                    Serializable serializable = data.getSerializable("friend");
                    // Casting a null value is allowed in Java, so the null check below still
                    // catches a reply with no friend.
                    Friend found = (Friend) serializable;
                    FriendList cachedFriends = AppSession.getInstance().getCachedFriends();
                    FriendList currentFriends = AppSession.getInstance().getFriendList();
                    if (serializable == null) {
                        CMTracer.error("AutoAddFriend", "no matched friend");
                        return;
                    }
                    long selfId = AppSession.getInstance().getProfile().publicUserId;
                    long kID = found.kID;
                    // The user's own publicUserId is compared with the found kID, so the search
                    // matching oneself is dropped.
                    if (selfId == kID || cachedFriends.findByKid(kID) != null || currentFriends.findByKid(found.kID) != null) {
                        break;
                    }
                    CMTracer.error("AutoAddFriend", " sendAutoInviteMessage");
                    // The invite id is stored in the session invite info under the kID as a
                    // string; a missing or empty value means no friend is added.
                    String friendID = (String) appState.getInviteInfo().get("" + found.kID);
                    CMTracer.error("AutoAddFriend", "friendID==" + friendID);
                    if (!StringHelper.isEmpty(friendID)) {
                        // Long.parseLong throws NumberFormatException if the stored id is not a
                        // number.
                        long inviteId = Long.parseLong(friendID);
                        Friend friend = new Friend();
                        friend.nickName = "";
                        friend.userId = found.userId;
                        friend.kID = found.kID;
                        AutoAddFriendActivity.addFriendLocally(friend, FriendActivity.this);
                        CMTracer.info("AutoAddFriend", "nickName is null------xyz");
                        InviteMessageSender.send(found.userId, inviteId, FriendActivity.this);
                    }
                    break;
                }
                // After a reload, a loading dialog that is showing is closed.
                case 13:
                    refreshList();
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        return;
                    }
                    break;
                // forced offline
                case 16: {
                    // The loading dialog is closed before the forced-offline dialog so the two are
                    // not stacked.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    MessageDialog dialog = new MessageDialog(FriendActivity.this);
                    dialog.setTitle(ResourceIds3.forceOfflineTitle);
                    dialog.showMessage(ResourceIds3.forceOfflineMessage);
                    dialog.setExtraButton(ResourceIds3.confirm, null);
                    dialog.show();
                    return;
                }
                // Posted by showSearchLayout 1.5 s earlier; a finishing activity shows nothing.
                case 18:
                    if (FriendActivity.this.isFinishing()) {
                        break;
                    }
                    FileUtils.showNoTrafficDialog(FriendActivity.this, true);
                    return;
                case 22:
                    // syncProfile sends only while verified is true and clears it after sending,
                    // so setting it back here lets the next syncProfile, on the next resume, retry
                    // the update.
                    myProfile.verified = true;
                    CMTracer.info("FriendActivity", "UpdateMyProfile failed");
                    return;
                case 23:
                    // Redraws the rows; nothing happens before loadData has created the adapter.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    break;
                case 510:
                    // Posted by the guide dialog's button; loadData rebuilds the adapter and
                    // registers the receivers again.
                    loadData();
                    return;
                case 511:
                    hideSearchHeader();
                    return;
                case 767:
                    // The search header is shown only when there is at least one friend or one
                    // contact.
                    if (friendList.size() == 0 && contactList.size() == 0) {
                        break;
                    }
                    showSearchHeader();
                    return;
                case 100000:
                    msg.getData();
                    return;
                case 100002: {
                    // The error code arrives in the message bundle; -1 sets the status to 0 with
                    // dialog type 1, -99 sets it to 4 with dialog type 2, and any other code is
                    // ignored.
                    int errorCode = msg.getData().getInt("errorCode");
                    if (errorCode == -1) {
                        appState.networkStatus = 0;
                        errorCode(1, null);
                        return;
                    }
                    if (errorCode == -99) {
                        appState.networkStatus = 4;
                        errorCode(2, null);
                        return;
                    }
                    break;
                }
                case 555819298:
                    // The auto-add request runs only while logged in, whereas the callback code
                    // 555819299 below runs it without that check.
                    CMTracer.info("AutoAddFriend", "WHAT_Auto_Add_Friend");
                    if (AppSession.getInstance().isLoggedIn) {
                        autoAddFriends();
                        return;
                    }
                    break;
                case 555819299:
                    CMTracer.info("AutoAddFriend", "WHAT_Auto_Add_Friend_CB");
                    autoAddFriends();
                    return;
                case 555819301:
                    // Posted by dispatchTouchEvent five seconds after the last touch.
                    RatePromptUtil.showCommentDialog(FriendActivity.this);
                    return;
                default:
                    break;
            }
        }
    };

    /**
     * One receiver registered for several actions in registerActionReceiver; onReceive tests the
     * action against each one in turn and returns after the first match.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An avatar change only redraws the header image.
            if (BroadcastActions.updateFriendsAvatar.equals(intent.getAction())) {
                showAvatar();
                return;
            }
            if (BroadcastActions.updatePrivateContactInfo.equals(action)) {
                // Private contact changes reload the list only while shouldRefresh is true, but
                // always switch to the search layout, which also schedules message 18.
                if (shouldRefresh) {
                    if (AppSession.getInstance().getContactList() != null) {
                        AppSession.getInstance().setContactList(AppSession.getInstance().getContactList());
                    }
                    refreshList();
                }
                showSearchLayout();
                return;
            }
            if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
                // A friend change hides the empty state, saves InNOFriend as true, then reloads
                // the invitations from the session and the list when shouldRefresh is true; with
                // shouldRefresh false nothing else happens.
                noFriendLayout.setVisibility(View.GONE);
                showFriendLayout(false);
                SettingDao.saveBooleanSetting("InNOFriend", true, FriendActivity.this);
                if (shouldRefresh) {
                    inviteFriendList = appState.getInviteFriendList();
                    refreshList();
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else {
                if (BroadcastActions.beDeactivated.equals(action)) {
                    // The deactivated user id is kept for the reactivate button, then
                    // restartToFriends finishes every activity on the stack and starts
                    // MainActivity on the friends tab.
                    if (intent.getExtras() != null) {
                        selectedUserId = intent.getExtras().getLong("userId");
                    }
                    restartToFriends();
                    return;
                }
                // a contact was added
                if (BroadcastActions.updateMatchfriendData.equals(action)) {
                    // Adding a contact and deleting a friend in chat both clear the empty state,
                    // save InNOFriend and reload the list.
                    noFriendLayout.setVisibility(View.GONE);
                    showFriendLayout(false);
                    SettingDao.saveBooleanSetting("InNOFriend", true, FriendActivity.this);
                    refreshList();
                    return;
                }
                if (BroadcastActions.chatDeleteFriend.equals(action)) {
                    noFriendLayout.setVisibility(View.GONE);
                    showFriendLayout(false);
                    SettingDao.saveBooleanSetting("InNOFriend", true, FriendActivity.this);
                    refreshList();
                    return;
                }
                // Only order results get past this test; a phone-number refresh re-arms the order
                // check, and any other action ends here.
                if (!"ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {
                    if ("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER".equals(action)) {
                        checkPhoneValid();
                        return;
                    }
                    "action_guide_page_friend_view_change".equals(action);
                    return;
                }
                // Only results with command_tag 1 and a real orderNO are handled; -1 is the
                // default when the extra is missing.
                if (intent.getIntExtra("command_tag", -1) == 1) {
                    long orderId = intent.getLongExtra("orderNO", -1L);
                    if (orderId != -1L) {
                        // Removed from the in-flight set first, so the next phoneCheckTask may
                        // query the order again if it is still pending.
                        pendingOrders.remove(orderId);
                        if (intent.getBooleanExtra("result", false)) {
                            // With a result and a status, the status is saved; for example status
                            // 2 saves the record and asks only for the balance, 0 and 3 also ask
                            // for the number list, and any other status re-arms the check; a
                            // missing status does nothing.
                            int orderStatus = intent.getIntExtra("orderStatus", -1);
                            if (orderStatus != -1) {
                                CallPlanDao.updatePurchaseStatus(String.valueOf(AppSession.getInstance().getUserId()), orderId,
                                        orderStatus, intent.getIntExtra("callPlanId", 0), intent.getStringExtra("coupon"),
                                        null, null, 1);
                                if (orderStatus == 0) {
                                    requestBalance();
                                    requestTelviVexList();
                                    return;
                                }
                                if (orderStatus == 2) {
                                    requestBalance();
                                    return;
                                }
                                if (orderStatus == 3) {
                                    requestBalance();
                                    requestTelviVexList();
                                    return;
                                }
                                checkPhoneValid();
                                return;
                            }
                        } else {
                            // A failed result re-arms the order check one minute later.
                            checkPhoneValid();
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause, so it only fires while the screen is in
     * front; the dialog appears only when the friend layout is visible.
     */
    public BroadcastReceiver guideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_guide_page_receive_friend_agree_request".equals(intent.getAction())
                    && friendLayout.getVisibility() == View.VISIBLE) {
                Analytics2.trackEvent(FriendActivity.this, "Friends", "\u597d\u53cb\u9080\u8bf7\u7b49\u5f85\u2014\u5b8c\u6210",
                        null, 0L);
                // The name extra is formatted into the dialog message; the dialog cannot be
                // cancelled, so only its button closes it.
                Object[] args = {intent.getExtras().getString("name")};
                MessageDialog dialog = new MessageDialog(FriendActivity.this);
                dialog.setCancelable(false);
                dialog.setTitle(ResourceIds3.friendAgreedTitle);
                dialog.showMessageText(FriendActivity.this.getString(ResourceIds3.friendAgreedMessage, args));
                dialog.setExtraButton(ResourceIds3.gotIt, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button posts 510, which makes the handler run loadData, then shows
                        // the list layout.
                        if (mainHandler != null) {
                            mainHandler.sendEmptyMessage(510);
                        }
                        showFriendLayout(false);
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Posted on mainHandler by checkPhoneValid, so it runs on the main thread; it walks the user's
     * pending trade numbers and queries, expires or postpones each.
     */
    public Runnable phoneCheckTask = new Runnable() {
        @Override
        public void run() {
            // The same user id string keys every CallPlanDao call in this method.
            String userId = String.valueOf(AppSession.getInstance().getUserId());
            for (final Long tradeNo : (List<Long>) CallPlanDao.getPendingTradeNos(userId)) {
                // Numbers with a query in flight are left alone until an order-result broadcast
                // removes them.
                if (pendingOrders.contains(tradeNo)) {
                    continue;
                }
                // an order pending for 15 minutes is marked as failed
                if (pendingTimes.containsKey(tradeNo)
                        && SystemClock.elapsedRealtime() - (Long) pendingTimes.get(tradeNo) >= 900000L) {
                    // Example: recorded at elapsed 1,000,000 ms and checked at 1,900,000 ms gives
                    // 900,000 ms, so the order is removed, saved with status 3, and a package
                    // details broadcast with result true is sent.
                    CallPlanDao.removeOrder(tradeNo);
                    CallPlanDao.updatePurchaseStatus(userId, tradeNo, 3, -1, null, null, null, 1);
                    Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                    intent.setPackage(getPackageName());
                    intent.putExtra("result", true);
                    sendBroadcast(intent);
                    continue;
                }
                // When logged out, a thread waits 60 s, records the time for this number
                // (replacing any earlier one) and re-arms the check; the return skips every number
                // after it in this run.
                if (!AppSession.getInstance().isLoggedIn) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(60000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            pendingTimes.put(tradeNo, SystemClock.elapsedRealtime());
                            checkPhoneValid();
                        }
                    }).start();
                    return;
                }
                // The first time is kept, so the 15-minute limit counts from the first recorded
                // query.
                if (!pendingTimes.containsKey(tradeNo)) {
                    pendingTimes.put(tradeNo, SystemClock.elapsedRealtime());
                }
                // Marked in flight before the query so the next run skips it; if the query throws,
                // the number stays marked until an order result arrives.
                pendingOrders.add(tradeNo);
                try {
                    Jucore.getInstance().getClientInstance().QueryAlixpayReceipt(0L, 1, tradeNo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public FriendActivity() {
    }

    /**
     * Shows the invitation-waiting list built from the recorded contact numbers, with the user's
     * public id in the count text.
     */
    private void showInviteWaitingList(ArrayList list) {
        Analytics2.trackEvent(this, "Friends", "\u597d\u53cb\u9080\u8bf7\u7b49\u5f85\u754c\u9762", null, 0L);
        TextView countText = inviteCountText = (TextView) findViewById(ResourceIds2.inviteCountText);
        if (myProfile != null) {
            countText.setText(getString(ResourceIds3.myIdLabel) + myProfile.publicUserId);
        }
        inviteListView = (ListView) findViewById(ResourceIds2.inviteList);
        GuideInviteAdapter inviteAdapter = new GuideInviteAdapter(list, this);
        inviteListView.setAdapter(inviteAdapter);
        inviteListView.setDivider(null);
        // The footer is added only when none exists, so repeated calls do not stack footers while
        // the adapter is replaced each time.
        if (inviteListView.getFooterViewsCount() == 0) {
            View footer = inviteFooterView = getLayoutInflater().inflate(ResourceIdsGroupG.inviteFooter, null);
            inviteListView.addFooterView(footer);
        }
    }

    /**
     * Appends without clearing; every caller clears searchResults first, and a null list adds
     * nothing.
     */
    private void addContactsToSearchResults(ContactList contacts) {
        if (contacts != null) {
            searchResults.addAll(contacts);
        }
    }

    /**
     * Both branches call ActivityAnim.setTransition with the same values, so the activity argument
     * does not change the result.
     */
    private void applyTransition(int enterAnim, int exitAnim) {
        new Object() {
            public void apply(Activity activity, int enter, int exit) {
                if (activity != null) {
                    ActivityAnim.setTransition(enter, exit);
                    return;
                }
                ActivityAnim.setTransition(enter, exit);
            }
        }.apply(this, enterAnim, exitAnim);
    }

    /**
     * Returns the screen to its guide state, then finishes every activity on the stack and starts
     * MainActivity with toFriends set.
     */
    private void restartToFriends() {
        if (!AppSession.getInstance().hasSuperPassword()) {
            actionButton.setVisibility(View.INVISIBLE);
        }
        showFriendLayout(false);
        headerLayout.setVisibility(View.VISIBLE);
        updateGuideText();
        searchLayout.setVisibility(View.GONE);
        noFriendLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        touchBlocker.setVisibility(View.GONE);
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("toFriends", true);
        startActivity(intent);
    }

    /**
     * Pushes the current field snapshots into the adapter without reading AppSession again, unlike
     * refreshList.
     */
    private void refreshInviteList() {
        inviteRefresh = false;
        // The false argument is passed to updateDataWithPhones in every call in this class.
        adapter.updateDataWithPhones(friendList, inviteFriendList, false, contactList, myPhoneList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets status 3 while a ping runs on its own thread, then handles the result on the main
     * thread through mainHandler.
     */
    private void reconnect() {
        appState.networkStatus = 3;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ping blocks this thread, for up to the 12000 passed in, so it must not run on
                // the main thread.
                final PingRespond ping = clientInstance.Ping(12000);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int result = ping.errorCode;
                        // 0 sets status 1 and connects to the best server and port from the ping;
                        // -1 sets status 0 and shows dialog type 2; -2 sets status 0 and shows the
                        // no-network dialog only if the device has no network; any other code
                        // leaves status at 3.
                        if (result == 0) {
                            appState.networkStatus = 1;
                            clientInstance.Connect(ping.bestServerPing, ping.nPort);
                            return;
                        }
                        if (result == -1) {
                            appState.networkStatus = 0;
                            errorCode(2, null);
                            return;
                        }
                        if (result == -2) {
                            appState.networkStatus = 0;
                            if (!FileUtils.isNetworkAvailable(FriendActivity.this)) {
                                errorCode(0, null);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the client for the balance without waiting; an exception is printed and logged, and the
     * caller goes on.
     */
    private void requestBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("FriendActivity", e.getMessage());
        }
    }

    /**
     * Returns 1 when the network is on and the user is logged in, 2 when the network is on, the
     * user is logged out and the status is 1, 2 or 3, and 3 otherwise; for example network on,
     * logged out and status 0 gives 3.
     */
    private int getLoginState() {
        if (appState.isNetworkOn) {
            if (appState.isLoggedIn) {
                return 1;
            } else if (!appState.isLoggedIn) {
                int status = appState.networkStatus;
                if (status == 1 || status == 3 || status == 2) {
                    return 2;
                }
            }
        }
        return 3;
    }

    /**
     * Opens the contact navigation screen with the overlay animation.
     */
    private void openContactNavigation() {
        startActivity(new Intent(this, ContactNavigationActivity.class));
        applyTransition(AnimRes.overlayEnter, AnimRes.overlayExit);
    }

    /**
     * Runs after initViews in onCreate because it reads appState, which initViews sets; it
     * registers mainHandler with a new callback and then builds the list.
     */
    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        clientCallback.registHandler(mainHandler);
        myProfile = appState.getProfile();
        // initViewsOnly replaces appState through AppSession.init and reads the profile again.
        initViewsOnly();
    }

    /**
     * The listener returns true, so the overlay consumes every touch that reaches it while
     * visible.
     */
    private void blockTouches() {
        touchBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Finds the header, tab and guide views and attaches this activity or searchClickListener as
     * their click handler.
     */
    private void initViews() {
        searchIcon = (ImageView) findViewById(ResourceIds2.profileIcon);
        searchIcon.setOnClickListener(this);
        enterSearchLayout = (RelativeLayout) findViewById(ResourceIds2.myProfileLayout);
        enterSearchLayout.setOnClickListener(searchClickListener);
        nameText = (TextView) findViewById(ResourceIds2.profileNameText);
        idText = (TextView) findViewById(ResourceIds2.profileIdText);
        avatarView = (ImageView) findViewById(ResourceIds2.profileAvatar);
        inviteButton = (Button) findViewById(ResourceIds2.inviteTabButton);
        addFriendButton = (Button) findViewById(ResourceIds2.addFriendTabButton);
        inviteButton.setOnClickListener(this);
        addFriendButton.setOnClickListener(this);
        statusText = (TextView) findViewById(ResourceIds2.networkStatusText);
        phoneLayout = (RelativeLayout) findViewById(ResourceIds2.networkStatusLayout);
        phoneLayout.setOnClickListener(searchClickListener);
        inviteLayout = (RelativeLayout) findViewById(ResourceIds2.inviteTabLayout);
        touchBlocker = findViewById(ResourceIds2.touchBlocker);
        Button renewButton = (Button) findViewById(ResourceIds2.renewButton);
        renewButton.setOnClickListener(this);
        noFriendLayout = (RelativeLayout) findViewById(ResourceIds2.noFriendLayout);
        addFriendGuideLayout = (RelativeLayout) findViewById(ResourceIds2.addFriendGuide);
        telviVexGuideLayout = (RelativeLayout) findViewById(ResourceIds2.telviVexGuide);
        addFriendGuideLayout.setOnClickListener(this);
        telviVexGuideLayout.setOnClickListener(this);
        listEmptyLayout = (RelativeLayout) findViewById(ResourceIds2.listEmptyLayout);
        friendLayout = (RelativeLayout) findViewById(ResourceIds2.friendLayout);
        matchLayout = (RelativeLayout) findViewById(ResourceIds2.matchLayout);
        emptyHintLayout = (RelativeLayout) findViewById(ResourceIds2.emptyHintLayout);
        // Assigned last; initData, which runs next, needs it.
        appState = AppSession.getInstance();
    }

    /**
     * Registers actionReceiver once for each filter, seven in all; loadData unregisters it first,
     * and unregisterReceiver drops every filter of a receiver, so each action ends up registered
     * once.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastActions.updatePrivateContactInfo);
        IntentFilter accountSwitchedFilter = new IntentFilter(BroadcastActions.beDeactivated);
        IntentFilter avatarChangedFilter = new IntentFilter(BroadcastActions.updateFriendsAvatar);
        IntentFilter contactAddedFilter = new IntentFilter(BroadcastActions.updateMatchfriendData);
        IntentFilter friendChangedFilter = new IntentFilter(BroadcastActions.updateFriendsData);
        IntentFilter friendDeletedFilter = new IntentFilter(BroadcastActions.chatDeleteFriend);
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, friendDeletedFilter);
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, friendChangedFilter);
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, avatarChangedFilter);
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, contactAddedFilter);
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        filter.addAction("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, filter);
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, accountSwitchedFilter);
        // The guide view change action is received but ignored by onReceive.
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, new IntentFilter("action_guide_page_friend_view_change"));
    }

    /**
     * Called on every onResume and paired with the unregister in onPause.
     */
    private void registerGuideReceiver() {
        IntentFilter filter = new IntentFilter("action_guide_page_receive_friend_agree_request");
        PhoneUtils.registerNotExportedReceiver(this, guideReceiver, filter);
    }

    /**
     * Recorded contact numbers show the list layout with the waiting list; an empty or missing
     * record shows the empty layout.
     */
    private void showInviteGuide() {
        ArrayList list = GuideManager.loadRecordedContactNumbers();
        if (list != null && list.size() > 0) {
            showFriendLayout(true);
            showInviteWaitingList(list);
            return;
        }
        showFriendLayout(false);
    }

    /**
     * Shows the search row in the list header.
     */
    public void showSearchHeader() {
        searchHeader.root.setVisibility(View.VISIBLE);
    }

    /**
     * Type -4 shows offline, 0 no network, 1 the connection title with the offline text, and 2
     * connection trouble with retry; the buttons of type 2 have no action, and other types show
     * nothing.
     */
    public void errorCode(int type, Bundle data) {
        switch (type) {
            case -4: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.offlineTitle);
                dialog.showMessage(ResourceIds3.offlineMessage);
                dialog.setExtraButton(ResourceIds3.confirm, null);
                dialog.show();
                break;
            }
            case 0: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.offlineTitle);
                dialog.showMessage(ResourceIds3.noNetworkMessage);
                dialog.setExtraButton(ResourceIds3.confirm, null);
                dialog.show();
                break;
            }
            case 1: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.connectionTitle);
                dialog.showMessage(ResourceIds3.offlineMessage);
                dialog.setExtraButton(ResourceIds3.confirm, null);
                dialog.show();
                break;
            }
            case 2: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.connectionTitle);
                dialog.showMessage(ResourceIds3.connectionMessage);
                dialog.setCancelButton(ResourceIds3.confirm, null);
                dialog.setConfirmButton(ResourceIds3.retry, null);
                dialog.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * nameText gets the ID label, a space and the public id; idText gets the nickname, or the
     * set-name hint when it is empty.
     */
    public final void showProfileId() {
        nameText.setText(getString(ResourceIds3.idLabel) + " " + String.valueOf(myProfile.publicUserId));
        String userName = myProfile.nickName;
        if (!StringHelper.isEmpty(userName)) {
            idText.setText(userName);
            return;
        }
        idText.setText(getString(ResourceIds3.setIdHint));
    }

    /**
     * Only a null phone item changes anything; then the label and id are joined without a space
     * and the nickname is shortened by limitLength, while a non-null item leaves the header as it
     * is.
     */
    public final void showProfile(PhoneBean phoneItem) {
        System.out.println("ShowProfile:" + (phoneItem == null));
        if (phoneItem == null) {
            nameText.setText(getString(ResourceIds3.idLabel) + String.valueOf(myProfile.publicUserId));
            String userName = myProfile.nickName;
            if (!StringHelper.isEmpty(userName)) {
                String name = limitLength(userName);
                idText.setText(name);
                return;
            }
            idText.setText(getString(ResourceIds3.setIdHint));
        }
    }

    /**
     * A null friend starts nothing; otherwise the new mark is cleared as in callFriend and the
     * details open by userId.
     */
    public final void openFriendDetails(Friend friend) {
        Intent intent = new Intent(this, FriendDetailsActivity.class);
        if (friend != null) {
            if (friend.isNew == 1) {
                FriendDao.markFriendInactive(friend.kID, this);
                friend.isNew = 0;
                BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, this);
            }
            intent.putExtra("friendUserId", friend.userId);
            startActivity(intent);
            applyTransition(AnimRes.detailEnter, AnimRes.detailExit);
        }
    }

    /**
     * Colors the invite tab as selected and the add-friend tab as not, shows the invite layout and
     * hides addButton when it exists.
     */
    public final void selectInviteTab() {
        int color1 = getResources().getColor(ColorRes.tabSelectedText);
        int color2 = getResources().getColor(ColorRes.tabUnselectedText);
        addFriendButton.setTextColor(color2);
        addFriendButton.setBackgroundResource(ResourceIds.tabUnselected);
        inviteButton.setTextColor(color1);
        inviteButton.setBackgroundResource(ResourceIds.tabSelected);
        inviteLayout.setVisibility(View.VISIBLE);
        if (addButton != null) {
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the friend list, contacts and history from the session again, sorts each list in
     * place, reloads the user's phone numbers and then rebuilds the adapter.
     */
    public final void refreshList() {
        friendList = appState.getFriendList();
        contactList = AppSession.getInstance().getContactList();
        friendHistory = appState.getFriendHistory(false);
        // Each sort needs a non-null list; inviteFriendList and otherContactList are not read
        // again here, so their current values are used.
        if (friendList != null) {
            Collections.sort(friendList);
        }
        if (inviteFriendList != null) {
            Collections.sort(inviteFriendList);
        }
        if (otherContactList != null) {
            Collections.sort(otherContactList);
        }
        if (contactList != null) {
            Collections.sort(contactList);
        }
        myPhoneList = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance().getUserId()));
        // The log line reads the sizes of both friendList and inviteFriendList.
        CMTracer.debug("FriendActivity", "Friend num:" + friendList.size() + " inviteFriend num:" + inviteFriendList.size());
        adapter.updateDataWithPhones(friendList, inviteFriendList, false, contactList, myPhoneList);
        // The search header is hidden after every reload; message 767 shows it again.
        hideSearchHeader();
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the profile only when verified is true and the state is 1; afterwards verified is
     * false, so one change causes one send until handler case 22 sets it back.
     */
    public final void syncProfile() {
        if (myProfile.verified && getLoginState() == 1) {
            long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
            int cmdTag = CmdCookieAndTag.getIncCmdTag();
            Map map = appState.getCommandMap();
            // The cookie and tag pair is stored in the session command map before the request goes
            // out.
            map.put(cmdCookie, cmdTag);
            appState.setCommandMap(map);
            UserProfileInfo info = myProfile.getUserProfileInfo();
            clientInstance.UpdateMyProfile(cmdCookie, cmdTag, info);
            myProfile.verified = false;
        }
    }

    // accept an invitation: move the user from the invite list to the friend list
    public final void acceptInviteFriend(long userId) {
        // Reads the live invitation list from the session rather than the inviteFriendList field.
        FriendDbList inviteFriendList = AppSession.getInstance().getInviteFriendList();
        Friend friend = inviteFriendList.findByUserId(userId);
        if (friend != null) {
            // The invitation is removed, flagged as no longer an invitation, then added to both
            // the friend cache and the friend list.
            inviteFriendList.removeFriend(friend, this);
            UserProfile myProfile = AppSession.getInstance().getProfile();
            friend.isInviteFriend = false;
            AppSession.getInstance().getFriendCache().add(friend);
            AppSession.getInstance().getFriendList().add(friend, this);
            // The server gets a friend add with one UserItem holding the display name, user id and
            // kID.
            Vector<UserItem> usersTobeAdded = new Vector<>();
            UserItem item = new UserItem();
            item.displayName = friend.getName();
            item.userId = friend.userId;
            item.publicUserID = friend.kID;
            usersTobeAdded.add(item);
            Jucore.getInstance().getClientInstance().AddToFriendList(0L, 0, usersTobeAdded);

            // The invitation result reply is filled from the user's own profile through setters
            // whose names differ from the values passed in.
            InviteFriendResult result = new InviteFriendResult();
            result.setProcessed(true);
            result.setInviteCode(myProfile.mobile);
            result.setFriendEmail(myProfile.getGender());
            result.setNickname(myProfile.nickName);
            result.setSendTime(myProfile.publicUserId);
            result.setExpireTime(myProfile.userId);
            result.setFriendPhone("1_3_1");
            result.setFriendAvatar("1_4_1");
            result.setFriendRemark("1_5_1");
            result.setStatus(0);

            DtMessage msg = new DtMessage();
            msg.enumMsgType = 10;
            msg.msgSubType = 66;
            msg.msgContentLen = 0L;
            msg.pUTF8_Content = null;
            // The metadata is the JSON text plus one trailing NUL byte; for example 40 bytes of
            // JSON give 41 bytes.
            msg.pUTF8_Meta = (result.toJson() + "\0").getBytes();
            // The length is taken from the encoded bytes, so it includes the NUL.
            msg.msgMetaLen = msg.pUTF8_Meta.length;
            msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            // The reply is sent by user id with a new message id taken from the message instance.
            Jucore.getInstance().getMessageInstance().SendMsgToUser(friend.userId, msg, 768, true);
            // A matching matched-friend record for this user is deleted after the accept.
            if (Friend.getMatchedFriendByUserId(MatchedFriendDao.getMatchedFriends(AppSession.getInstance().getUserId(), this),
                    friend.userId) != null) {
                MatchedFriendDao.delete(friend.userId, this);
            }
        }
    }

    /**
     * Without a stored bound email the first-login alert opens; otherwise first login opens in
     * reactivate mode; the userId argument is not read.
     */
    public final void reactivate(long userId) {
        if (StringHelper.isEmpty(SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this))) {
            Intent intent = new Intent();
            intent.setClass(this, FirstLoginAlertActivity.class);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(this, FirstLoginActivity.class);
        intent.putExtra("ReActive", true);
        startActivity(intent);
    }

    /**
     * Runs at most one auto-add request per call, in this order: a pending invite-data batch on a
     * background thread, or else a stored account, either looked up in the invite info or searched
     * on the server.
     */
    public final void autoAddFriends() {
        CMTracer.info("AutoAddFriend", "autoAddFriends()");
        // The flag is cleared before the thread starts, so a second call does not start the batch
        // again.
        if (AppSession.autoAddPending) {
            AppSession.autoAddPending = false;
            new Thread() {
                @Override
                public void run() {
                    AutoAddFriendActivity.processInviteData(FriendActivity.this);
                }
            }.start();
            CMTracer.info("AutoAddFriend", "auto add friends");
            return;
        }
        if (AppSession.autoAddAccount != null) {
            String autoUserId = AppSession.autoAddUserId;
            // A set user id other than "0" means the invite info already names the friend;
            // otherwise SearchUser runs and its reply comes back as handler message 6.
            if (!StringHelper.isEmpty(autoUserId) && !autoUserId.equals("0")) {
                CounterRecord dto = new CounterRecord();
                // The invite info is a map of strings; missing ids become 0, and a missing pwID
                // becomes -1, while a non-numeric value throws NumberFormatException.
                HashMap countMap = AppSession.getInstance().getInviteInfo();
                String userID = (String) countMap.get("userID");
                String kexinID = (String) countMap.get("kexinID");
                String inviteID = (String) countMap.get("inviteID");
                String circleID = (String) countMap.get("circleID");
                String pwID = (String) countMap.get("pwID");
                dto.endTime = userID != null ? Long.parseLong(userID) : 0L;
                dto.startTime = kexinID != null ? Long.parseLong(kexinID) : 0L;
                dto.bytesSent = inviteID != null ? Long.parseLong(inviteID) : 0L;
                dto.bytesReceived = circleID != null ? Long.parseLong(circleID) : 0L;
                dto.errorCount = pwID != null ? Integer.parseInt(pwID) : -1;
                // The friend is added locally and invited only when the database has no friend
                // with that user id; the profile update below is sent either way.
                if (FriendDao.getFriendByUserId(dto.endTime, this) == null) {
                    Friend friend = new Friend();
                    friend.nickName = "";
                    friend.userId = dto.endTime;
                    friend.kID = dto.startTime;
                    AutoAddFriendActivity.addFriendLocally(friend, this);
                    CMTracer.info("AutoAddFriend", "nickName is null------xyz");
                    InviteMessageSender.send(dto.endTime, dto.bytesSent, this);
                }
                GroupManager.sendProfileUpdate(dto, this);
            } else {
                jucore.getClientInstance().SearchUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(),
                        3, AppSession.autoAddAccount);
            }
            // Cleared after either path so the same account is not handled twice.
            AppSession.autoAddAccount = null;
            CMTracer.info("AutoAddFriend", "auto add a friend");
        }
    }

    /**
     * Schedules phoneCheckTask one minute ahead when the user has pending trade numbers; an empty
     * list schedules nothing.
     */
    public final void checkPhoneValid() {
        List tradeNos = CallPlanDao.getPendingTradeNos(String.valueOf(AppSession.getInstance().getUserId()));
        if (!tradeNos.isEmpty()) {
            CMTracer.debug("FriendActivity", "checkPhoneValid:tradeNos.size:" + tradeNos.size());
            // Removing the earlier post first keeps at most one run queued, so repeated calls push
            // the check back instead of stacking runs.
            mainHandler.removeCallbacks(phoneCheckTask);
            mainHandler.postDelayed(phoneCheckTask, 60000L);
        }
    }

    /**
     * Keeps the number to delete in pendingCallee and shows two items, delete and cancel;
     * DeleteListener acts only on item 0.
     */
    public final void showDeleteDialog(String callee, String name) {
        pendingCallee = callee;
        String[] items = {getString(ResourceIds3.deleteRecord, name), getString(ResourceIds3.cancel)};
        if (deleteDialog == null) {
            deleteDialog = new ListDialogBuilder(this, new DeleteListener());
        }
        deleteDialog.showItems(items);
        deleteDialog.show();
    }

    /**
     * Shows the choose-password text while the super password process is active, and the initial
     * text otherwise.
     */
    public final void updateGuideText() {
        if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
            guideTitleText.setText(getString(ResourceIds3.superPasswordChooseTitle));
            guideMessageText.setText(getString(ResourceIds3.superPasswordChooseMessage));
            return;
        }
        guideTitleText.setText(getString(ResourceIds3.superPasswordInitTitle));
        guideMessageText.setText(getString(ResourceIds3.superPasswordInitMessage));
    }

    /**
     * limit to 15 bytes
     */
    public final String limitLength(String idString) {
        // Grows the result one character at a time while its byte length stays at 15 or less,
        // counting bytes in the platform default charset, so multibyte characters use up the limit
        // faster.
        StringBuilder builder = new StringBuilder();
        while (builder.toString().getBytes().length <= 15 && idString.length() > 0) {
            builder.append(idString.substring(0, 1));
            idString = idString.substring(1);
        }
        // Example: 17 ASCII characters stop the loop at 16 bytes, so the last one is dropped and
        // "..." added, giving 15 characters plus "..."; exactly 15 characters come back unchanged.
        if (builder.toString().getBytes().length > 15) {
            return builder.substring(0, builder.length() - 1) + "...";
        }
        return builder.toString();
    }

    /**
     * Needs a login, else the offline dialog of errorCode -4; then it marks the call as started
     * from the friends screen and starts a VoIP call.
     */
    public final void callFriend(Friend data) {
        if (!appState.isLoggedIn) {
            errorCode(-4, null);
            return;
        }
        appState.getCallState().fromFriends = true;
        if (appState.isLoggedIn) {
            Analytics2.trackGaEvent(this, "phone_ga", "Friends", "make_call", null);
            // A friend still marked new is cleared and announced as in openFriendDetails before
            // the call starts.
            if (data.isNew == 1) {
                FriendDao.markFriendInactive(data.kID, this);
                data.isNew = 0;
                BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, this);
            }
            PhoneSmsUtil.startVoipCall(this, data, data.getName());
            return;
        }
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(ResourceIds3.offlineTitle);
        dialog.showMessage(ResourceIds3.offlineMessage);
        dialog.setExtraButton(ResourceIds3.confirm, null);
        dialog.show();
    }

    /**
     * Each touch restarts the five-second timer for the rating prompt, so it appears only after
     * five seconds without a touch while shouldShowCommentDialog is true.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (RatePromptUtil.shouldShowCommentDialog()) {
            mainHandler.removeMessages(555819301);
            mainHandler.sendEmptyMessageDelayed(555819301, 5000L);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Asks the client for the private number list without waiting; errors are printed and logged.
     */
    public final void requestTelviVexList() {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0L, 0);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("FriendActivity", e.getMessage());
        }
    }

    /**
     * While the first-open flag is set and any circle still has key version 0, the update guide
     * opens instead of the circles screen.
     */
    public final void openCircles() {
        if (AppPreferences.getBoolean2("isFirstOpenCircle", this) && hasOldCircleKey()) {
            startActivity(new Intent(this, GroupUpdateGuide.class));
            applyTransition(AnimRes.overlayEnter, AnimRes.overlayExit);
            return;
        }
        startActivity(new Intent(this, GroupActivity.class));
        applyTransition(AnimRes.detailEnter, AnimRes.detailExit);
    }

    /**
     * The result returns under REQUEST_EDIT_HIDDEN, which rebuilds the contact rows.
     */
    public final void editHiddenContacts() {
        startActivityForResult(new Intent(this, EditHiddenContactsActivity.class), REQUEST_EDIT_HIDDEN);
    }

    /**
     * Hides the guide header and loading views, shows the search layout, and posts message 18 to
     * show the no-traffic dialog after 1.5 s.
     */
    public final void showSearchLayout() {
        headerLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        mainHandler.sendEmptyMessageDelayed(18, 1500L);
    }

    /**
     * Hides the search row; refreshList and loadData call this, and handler message 767 shows it
     * again.
     */
    public void hideSearchHeader() {
        searchHeader.root.setVisibility(View.GONE);
    }

    /**
     * Sets up client, lists and adapter. It needs initListView to have run, for friendListView and
     * searchHeader. Each call replaces the receiver registrations of the previous one.
     */
    public final void loadData() {
        // Redoes the client setup from initData, so each call registers a fresh callback with
        // mainHandler.
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        clientCallback.registHandler(mainHandler);
        myProfile = appState.getProfile();
        accountId = appState.getUserId();
        friendList = appState.getFriendList();
        inviteFriendList = appState.getInviteFriendList();
        contactList = AppSession.getInstance().getContactList();
        myPhoneList = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance().getUserId()));
        if (friendList != null) {
            Collections.sort(friendList);
        }
        if (inviteFriendList != null) {
            Collections.sort(inviteFriendList);
        }
        if (contactList != null) {
            Collections.sort(contactList);
        }
        // A new adapter replaces any earlier one on the list view; the views hold rowClickListener
        // for the row buttons.
        adapter = new FriendAdapter(this, friendList, inviteFriendList, contactList, rowClickListener, myPhoneList);
        friendListView.setAdapter(adapter);
        hideSearchHeader();
        SettingDao.isSettingTrue("InNOFriend", this);
        // The invitation guide appears only when neither guide is due and the invitation list
        // exists and is empty; every other case shows the empty layout.
        if (!GuideManager.shouldShowAddFriendGuide() && !GuideManager.shouldShowNewTelviVexGuide() && inviteFriendList != null
                && inviteFriendList.size() == 0) {
            noFriendLayout.setVisibility(View.GONE);
            showInviteGuide();
        } else {
            noFriendLayout.setVisibility(View.GONE);
            showFriendLayout(false);
        }
        // checkSuperPassword runs after the layout choice so that, while the process is set, its
        // guide state wins.
        checkSuperPassword();
        try {
            // Registrations from an earlier call are removed so each action is registered once.
            unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException e) {
        }
        registerActionReceiver();
        // Cleared again in onDestroy.
        AppSession.friendPageShown = true;
        PushNotifier.cancelAllNotifications(this);
    }

    /**
     * Binds the list, the super password views and the list header, and builds searchHeader; both
     * initData and loadData rely on it having run.
     */
    public final void initListView() {
        friendListView = (StretchListView) findViewById(ResourceIds2.friendListView);
        // Hands mainHandler to the list view so that it can post messages to this screen.
        friendListView.setContactHandler(mainHandler);
        friendListView.setSelected(true);
        friendListView.setOnItemClickListener(this);
        searchButton = (Button) findViewById(ResourceIds2.reactivateButton);
        searchButton.setOnClickListener(this);
        actionButton = (Button) findViewById(ResourceIds2.superPasswordButton);
        actionButton.setOnClickListener(this);
        headerLayout = (RelativeLayout) findViewById(ResourceIds2.superPasswordLayout);
        guideTitleText = (TextView) findViewById(ResourceIds2.superPasswordTitle);
        guideMessageText = (TextView) findViewById(ResourceIds2.superPasswordMessage);
        searchLayout = (RelativeLayout) findViewById(ResourceIds2.searchLayout);
        loadingLayout = (RelativeLayout) findViewById(ResourceIds2.loadingLayout);
        // Replaces the session reference taken in initViews with the one AppSession.init returns.
        appState = AppSession.init(this);
        contactsHeaderView = getLayoutInflater().inflate(ResourceIdsGroupG.contactsHeader, null);
        headerView = getLayoutInflater().inflate(ResourceIdsGroupG.friendHeader, null);
        // The header is added before loadData sets the adapter, as older Android versions require;
        // it sits at position 0, which is why onItemClick subtracts one.
        friendListView.addHeaderView(headerView);
        headerView.findViewById(ResourceIds2.pullContactsButton).setOnClickListener(this);
        headerView.findViewById(ResourceIds2.contactsButton).setOnClickListener(this);
        headerView.findViewById(ResourceIds2.editHiddenButton).setOnClickListener(this);
        headerView.findViewById(ResourceIds2.contactsEntry).setOnClickListener(this);
        headerView.findViewById(ResourceIds2.copyIdButton).setOnClickListener(this);
        headerView.findViewById(ResourceIds2.continueAddFriend).setOnClickListener(this);
        headerView.findViewById(ResourceIds2.telviVexEntry).setOnClickListener(this);
        // SearchHeader's constructor uses enterSearchLayout, so initViews must have run first.
        searchHeader = new SearchHeader(headerView);
        loadingDialog = new LoadingDialog(this);
        myProfile = appState.getProfile();
        showAvatar();
        showProfileId();
    }

    /**
     * Each request code finishes one flow started from this screen; the pending fields are read
     * here and cleared by the flows that use them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result code 2 from request 1 is passed on to this activity's own caller.
            case 1:
                if (resultCode == 2) {
                    setResult(2);
                }
                return;
            // update avatar
            case REQUEST_EDIT_PROFILE:
                // A saved profile redraws the avatar.
                if (resultCode == RESULT_OK) {
                    showAvatar();
                }
                return;
            case REQUEST_CALL_LOG:
                return;
            // dial through the system dialer
            case REQUEST_CALL_NUMBER:
                // Calls the returned number through the system phone.
                if (resultCode == RESULT_OK) {
                    PhoneSmsUtil.callNumber(this, data.getStringExtra("phoneNumber"));
                }
                return;
            // send short message
            case REQUEST_SMS_NUMBER:
                if (resultCode == RESULT_OK) {
                    String phoneNumber = data.getStringExtra("phoneNumber");
                    // The SMS composer opens only when a SIM can be shown; otherwise a toast
                    // reports no SIM card.
                    if (PhoneSmsUtil.isShowSim) {
                        PhoneSmsUtil.openSmsComposeWithNumber(this, phoneNumber);
                        return;
                    }
                    Toast.makeText(this, ResourceIds3.noSimCard, Toast.LENGTH_SHORT).show();
                }
                return;
            // Second step of the SMS flow started by REQUEST_CHOOSE_PHONE: it sends from the
            // user's chosen number, or through the system SMS app when none was chosen.
            case REQUEST_SMS_SELECT_PHONE:
                if (RESULT_OK == resultCode) {
                    // The returned value is the user's own number; the target is pendingPhone, or
                    // pendingContact's first number when pendingPhone is empty and a contact is
                    // pending.
                    String localNumber = data.getStringExtra("phone_number");
                    if (localNumber != null && !"".equals(localNumber)) {
                        if (StringHelper.isEmpty(pendingPhone)) {
                            if (pendingContact != null) {
                                List phoneList = pendingContact.numbers;
                                if (phoneList != null && phoneList.get(0) != null) {
                                    PhoneSmsUtil.openBriveToChat(this, "" + ((PhoneEntry) pendingContact.numbers.get(0)).number,
                                            localNumber, pendingContact.getDisplayName(this));
                                } else {
                                    PhoneSmsUtil.openBriveToChat(this, pendingPhone, localNumber, pendingPhone);
                                }
                            } else {
                                PhoneSmsUtil.openBriveToChat(this, pendingPhone, localNumber, pendingPhone);
                            }
                        } else {
                            PhoneSmsUtil.openBriveToChat(this, pendingPhone, localNumber, pendingPhone);
                        }
                    } else if (StringHelper.isEmpty(pendingPhone)) {
                        if (pendingContact != null) {
                            List phoneList = pendingContact.numbers;
                            if (phoneList != null && phoneList.get(0) != null) {
                                PhoneSmsUtil.openSmsComposeWithNumber(this, "" + ((PhoneEntry) pendingContact.numbers.get(0)).number);
                            } else {
                                PhoneSmsUtil.openSmsComposeWithNumber(this, pendingPhone);
                            }
                        } else {
                            PhoneSmsUtil.openSmsComposeWithNumber(this, pendingPhone);
                        }
                    } else {
                        PhoneSmsUtil.openSmsComposeWithNumber(this, pendingPhone);
                    }
                    // Both pending fields are cleared after any OK result, so the next flow starts
                    // empty.
                    pendingPhone = null;
                    pendingContact = null;
                }
                return;
            // Calls the pending target either through the SIM or through a private number,
            // depending on the returned phone item.
            case REQUEST_CALL_SELECT_PHONE:
                if (RESULT_OK == resultCode) {
                    // Every path below reads fields from the returned item, so it must be present
                    // in an OK result.
                    PrivatePhoneItemOfMine myPhone = (PhoneBean) data.getParcelableExtra("phone_item");
                    String localNumber;
                    // The target is pendingPhone unless it is empty and a contact is pending, in
                    // which case the contact's first number is used.
                    if (StringHelper.isEmpty(pendingPhone) && pendingContact != null) {
                        localNumber = ((PhoneEntry) pendingContact.numbers.get(0)).number;
                    } else {
                        localNumber = pendingPhone;
                    }
                    // The is_show_sim filter marks the device SIM entry, which is called through
                    // the system phone if a SIM can be shown.
                    if (!StringHelper.isEmpty(myPhone.filterString) && myPhone.filterString.equals("is_show_sim")) {
                        if (PhoneSmsUtil.isShowSim) {
                            PhoneSmsUtil.callNumber(this, localNumber);
                        } else {
                            Toast.makeText(this, ResourceIds3.noSimCard, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // During a phone call this returns before the pending fields are cleared.
                        if (PhoneUtils.isInCall(this)) {
                            return;
                        }
                        Intent intent = new Intent(this, PrivateCallActivity.class);
                        // Country code 86 is the default and is also put before numbers with no
                        // known prefix; for example "12345" becomes "8612345" unless the language
                        // is en.
                        String countryCode = "86";
                        // "8612345" and "+8612345" both become "12345" with code 86; "+15550100"
                        // becomes "5550100" with code 1, as does "15550100" when the language is
                        // en.
                        if (localNumber.startsWith("86")) {
                            localNumber = localNumber.substring(2, localNumber.length()).trim();
                        } else if (localNumber.startsWith("+86")) {
                            localNumber = localNumber.substring(3, localNumber.length()).trim();
                        } else if (localNumber.startsWith("+1")) {
                            localNumber = localNumber.substring(2, localNumber.length()).trim();
                            countryCode = "1";
                        } else if ("en".equals(AppStateUtil.getLanguage2()) && localNumber.startsWith("1")) {
                            localNumber = localNumber.substring(1, localNumber.length()).trim();
                            countryCode = "1";
                        }
                        // The target is sent as code plus local number, with the user's private
                        // number and its country code as the source.
                        intent.putExtra("phoneNumber", countryCode + localNumber);
                        intent.putExtra("targetCountryCode", countryCode);
                        intent.putExtra("localCountryCode", String.valueOf(myPhone.countryCode));
                        intent.putExtra("localNumber", myPhone.phoneNumber);
                        startActivity(intent);
                    }
                    pendingPhone = null;
                    pendingContact = null;
                }
                return;
            // A returned number opens a chat from it to the history entry's number; none opens the
            // system SMS app; both need pendingHistoryFriend with a historyBean, which is then
            // cleared.
            case REQUEST_HISTORY_SELECT_PHONE:
                if (RESULT_OK == resultCode) {
                    if (pendingHistoryFriend != null && pendingHistoryFriend.historyBean != null) {
                        String localNumber = data.getStringExtra("phone_number");
                        if (localNumber != null && !"".equals(localNumber)) {
                            HistoryBean historyBean = pendingHistoryFriend.historyBean;
                            PhoneSmsUtil.openBriveToChat(this, historyBean.phoneNumber, localNumber, historyBean.getDisplayName());
                        } else {
                            PhoneSmsUtil.openSmsComposeWithNumber(this, pendingHistoryFriend.historyBean.phoneNumber);
                        }
                        pendingHistoryFriend = null;
                    }
                }
                return;
            // First step of the contact SMS flow: the target is stored, then the user picks a
            // number to send from, which returns under REQUEST_SMS_SELECT_PHONE.
            case REQUEST_CHOOSE_PHONE:
                if (resultCode == RESULT_OK) {
                    pendingPhone = data.getStringExtra("phoneNumber");
                    PhoneSmsUtil.selectPhoneNumberToUse(accountId, "FriendActivity_ContactsSms", REQUEST_SMS_SELECT_PHONE, pendingPhone, this);
                }
                return;
            // Runs only for an OK result while shouldRefresh is true; with inviteRefresh the
            // invitation list is refreshed instead of the contacts.
            case REQUEST_CONTACT_DETAIL:
                if (resultCode != RESULT_OK || !shouldRefresh) {
                    return;
                }
                if (inviteRefresh) {
                    refreshInviteList();
                    return;
                }
                // Contacts are read from the session again, since the detail screen may have
                // changed them.
                contactList = AppSession.getInstance().getContactList();
                searchResults.clear();
                addContactsToSearchResults(contactList);
                adapter.updateDataWithPhones(friendList, inviteFriendList, false, searchResults, myPhoneList);
                adapter.notifyDataSetChanged();
                return;
            // contacts were edited
            case REQUEST_EDIT_HIDDEN:
                // Runs for any result code and uses the stored contactList without reading the
                // session again.
                searchResults.clear();
                addContactsToSearchResults(contactList);
                adapter.updateDataWithPhones(friendList, inviteFriendList, false, searchResults, myPhoneList);
                adapter.notifyDataSetChanged();
                return;
            // Every result, even without data, sets resumeRefresh false so the next onResume keeps
            // the current layout.
            case REQUEST_PULL_IN:
                if (data != null) {
                    resumeRefresh = false;
                    int type = data.getIntExtra("type", -1);
                    // Type 3 opens manual contact entry, type 1 opens the contacts import, and any
                    // other type does nothing.
                    if (type == 3) {
                        Intent intent = new Intent(this, AddContactsActivity.class);
                        intent.putExtra("Contacts", false);
                        startActivityForResult(intent, REQUEST_ADD_CONTACTS);
                        return;
                    }
                    if (type == 1) {
                        startActivityForResult(new Intent(this, ImportContactsActivity.class), REQUEST_IMPORT_CONTACTS);
                    }
                    return;
                }
                resumeRefresh = false;
                return;
            // An OK result redraws the list and broadcasts the contact change; a returned
            // InvitePhone is queued and the invite prompt opens.
            case REQUEST_ADD_CONTACTS: {
                if (resultCode != RESULT_OK) {
                    return;
                }
                adapter.updateDataWithPhones(friendList, inviteFriendList, false, contactList, myPhoneList);
                adapter.notifyDataSetChanged();
                BroadcastActions.sendBroadcast(BroadcastActions.updateMatchfriendData, this);
                String invitePhone = data.getStringExtra("InvitePhone");
                if (!StringHelper.isEmpty(invitePhone)) {
                    invitePhones.add(invitePhone);
                    startActivityForResult(new Intent(this, PopNeedSendInviteSMSActivity.class), REQUEST_SEND_INVITE_SMS);
                }
                return;
            }
            // An OK result rebuilds the contact rows; returned invite numbers are copied into
            // invitePhones, the returned list is cleared, and the invite prompt opens.
            case REQUEST_IMPORT_CONTACTS:
                if (resultCode == RESULT_OK) {
                    BroadcastActions.sendBroadcast(BroadcastActions.updateMatchfriendData, this);
                    searchResults.clear();
                    addContactsToSearchResults(contactList);
                    adapter.updateDataWithPhones(friendList, inviteFriendList, false, searchResults, myPhoneList);
                    adapter.notifyDataSetChanged();
                    if (data != null) {
                        ArrayList<String> phones = data.getStringArrayListExtra("InvitePhones");
                        if (phones != null && !phones.isEmpty()) {
                            invitePhones.addAll(phones);
                            phones.clear();
                            startActivityForResult(new Intent(this, PopNeedSendInviteSMSActivity.class), REQUEST_INVITE);
                        }
                    }
                }
                return;
            // Both invite prompts end here; WhichBtn 1 with an OK result starts ContactLoader with
            // the queued numbers, and the queue is cleared for any result.
            case REQUEST_SEND_INVITE_SMS:
            case REQUEST_INVITE:
                if (resultCode == RESULT_OK && data != null && data.getIntExtra("WhichBtn", 0) == 1) {
                    new ContactLoader(this, invitePhones).start();
                }
                invitePhones.clear();
                return;
            // Calls the history entry from the chosen private number; it reads
            // pendingHistoryFriend without clearing it.
            case REQUEST_SELECT_PHONE_CALL:
                if (RESULT_OK == resultCode) {
                    PrivatePhoneItemOfMine myPhone = (PhoneBean) data.getParcelableExtra("phone_item");
                    pendingIntent = new Intent(this, PrivateCallActivity.class);
                    pendingIntent.putExtra("phoneNumber", pendingHistoryFriend.historyBean.phoneNumber);
                    pendingIntent.putExtra("targetCountryCode", String.valueOf(pendingHistoryFriend.historyBean.countryCodeText));
                    pendingIntent.putExtra("localNumber", myPhone.phoneNumber);
                    pendingIntent.putExtra("localCountryCode", String.valueOf(myPhone.countryCode));
                    startActivity(pendingIntent);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles the header, tab and guide buttons; double taps are ignored by isDoubleClick, and
     * each branch starts a screen or dialog and returns.
     */
    @Override
    public void onClick(View v) {
        if (!ClickGuard.isDoubleClick()) {
            int id = v.getId();
            if (id == ResourceIds2.searchEntry) {
                startActivity(pendingIntent = new Intent(this, SearchContactFriendActivity.class));
                return;
            }
            if (id == ResourceIds2.profileIcon) {
                EventTracker.log("ppnBuy_from_my_profile");
                startActivityForResult(pendingIntent = new Intent(this, MyProfileEditActivity.class), REQUEST_EDIT_PROFILE);
                return;
            }
            // Both add-friend ids save InNOFriend as true before the add-friend screen opens.
            if (id == ResourceIds2.addFriendButton || id == ResourceIds2.addFriendTabButton) {
                pendingIntent = new Intent();
                SettingDao.saveBooleanSetting("InNOFriend", true, this);
                pendingIntent.setClass(this, AddFriendActivity.class);
                startActivity(pendingIntent);
                return;
            }
            if (id == ResourceIds2.pullContactsButton) {
                Intent intent = new Intent(this, PullInContactsActivity.class);
                intent.putExtra("isVisible", false);
                startActivityForResult(intent, REQUEST_PULL_IN);
                return;
            }
            if (id == ResourceIds2.contactsButton) {
                openContactNavigation();
                return;
            }
            if (id == ResourceIds2.editHiddenButton) {
                editHiddenContacts();
                return;
            }
            if (id == ResourceIds2.inviteTabButton) {
                // The invite tab also sets shouldRefresh to true.
                selectInviteTab();
                shouldRefresh = true;
                return;
            }
            if (id == ResourceIds2.contactsEntry) {
                openContactNavigation();
                return;
            }
            // Reactivates using the user id kept from the last beDeactivated broadcast.
            if (id == ResourceIds2.reactivateButton) {
                reactivate(selectedUserId);
                return;
            }
            // With a network the reset flow opens after the lock flag is cleared and fromReset is
            // set; without one the network settings are shown.
            if (id == ResourceIds2.superPasswordButton) {
                if (FileUtils.isNetworkAvailable(this)) {
                    AppSession.getInstance().lockFlag = false;
                    pendingIntent = new Intent(this, ReSetSuperPasswordFirstActivity.class);
                    AppSession.getInstance().fromReset = true;
                    startActivity(pendingIntent);
                    return;
                }
                FileUtils.showNetworkSettings(this);
                return;
            }
            // Renewal needs no phone call in progress and a PhoneBean tag on the button; a null
            // tag does nothing.
            if (id == ResourceIds2.renewButton) {
                if (!PhoneUtils.isInCall(this)) {
                    PhoneBean phoneItem = (PhoneBean) v.getTag();
                    if (phoneItem != null) {
                        PhoneUtils.routeRenewal(this, phoneItem);
                        Analytics2.trackEvent(this, "private_number_refill",
                                "\u79c1\u5bc6\u53f7\u7801\u2014\u597d\u53cb\u754c\u9762\u7eed\u8d39", null, 0L);
                    }
                }
            } else if (id != ResourceIds2.disabledEntry) {
                // The disabledEntry id falls through with no action; the remaining ids are tested
                // in order.
                if (id == ResourceIds2.addFriendGuide) {
                    (pendingIntent = new Intent()).setClass(this, GuidePageAddCysaNoFriendActivity.class);
                    startActivity(pendingIntent);
                    return;
                }
                if (id == ResourceIds2.telviVexGuide) {
                    EventTracker.log("ppnBuy_from_friend_gp");
                    (pendingIntent = new Intent(this, GuidePageTelviVexActivity.class)).putExtra("backBtn", true);
                    startActivity(pendingIntent);
                    return;
                }
                // The user's public id is copied to the clipboard only when the dialog's button is
                // tapped and the profile is loaded.
                if (id == ResourceIds2.copyIdButton) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(ResourceIds3.copyIdTitle);
                    dialog.showMessage(ResourceIds3.copyIdMessage);
                    dialog.setExtraButton(ResourceIds3.gotIt, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (myProfile != null) {
                                ((ClipboardManager) getSystemService("clipboard")).setText("" + myProfile.publicUserId);
                            }
                        }
                    });
                    dialog.show();
                    return;
                }
                if (id == ResourceIds2.continueAddFriend) {
                    (pendingIntent = new Intent()).setClass(this, GuidePageAddCysaNoFriendActivity.class);
                    startActivity(pendingIntent);
                    Analytics2.trackEvent(this, "Friends",
                            "\u597d\u53cb\u9080\u8bf7\u7b49\u5f85\u2014\u7ee7\u7eed\u6dfb\u52a0\u597d\u53cb", null, 0L);
                    return;
                }
                // The number manager opens if the user has a call plan, or otherwise only when no
                // phone call is in progress.
                if (id == ResourceIds2.telviVexEntry
                        && (CallPlanDao.isCallPlanUser(String.valueOf(AppSession.getInstance().getUserId()))
                        || !PhoneUtils.isInCall(this))) {
                    startActivity(pendingIntent = new Intent(this, PrivatePhoneNumberManagerActivity.class));
                }
            }
        }
    }

    /**
     * Builds the window and views; the list contents come later, from loadData on the first
     * onResume.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the app is not initialized the method returns before any view is set, and onDestroy
        // checks the same flag before cleaning up.
        if (!super.isAppInitialized()) {
            return;
        }
        // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(ResourceIdsGroupG.friendActivity);
        // initViews must precede initData, which reads appState and builds the list header.
        initViews();
        initData();
        blockTouches();
    }

    /**
     * Stops pending prompts and the adapter, and drops actionReceiver and the page flag only when
     * the app was initialized.
     */
    @Override
    public void onDestroy() {
        mainHandler.removeMessages(555819301);
        super.onDestroy();
        if (adapter != null) {
            adapter.onPause();
        }
        // Marks the activity as destroyed; nothing in this class reads the flag.
        destroyed = true;
        if (super.isAppInitialized()) {
            try {
                unregisterReceiver(actionReceiver);
            } catch (IllegalArgumentException e) {
            }
            AppSession.friendPageShown = false;
            if (adapter != null) {
                adapter.onDestroy();
            }
        }
    }

    /**
     * Maps a list position to a row kind by counting rows in adapter order: header, circles,
     * invitations, friends, add-friend, private numbers, add-number, contacts, then pull-in.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent.getId() == ResourceIds2.friendListView) {
            int index;
            // The auto-number guide adds one more row at the top, so index is position minus 2
            // instead of minus 1.
            if (!GuideManager.canShowAutoNumberGuide(this)) {
                index = position - 1;
            } else {
                index = position - 2;
            }
            pendingIntent = new Intent(this, FriendDetailsActivity.class);
            if (index >= 0) {
                // Index 0 is the circles row.
                if (index == 0) {
                    openCircles();
                    Analytics2.trackEvent(this, "Friends", "\u70b9\u51fb\u6211\u7684\u5708\u5b50\u884c\u4e8b\u4ef6", null, 0L);
                    return;
                }
                // Invitations fill indexes 1 to the invitation count; the tapped row's holder
                // gives the user id, which opens the search result screen in invitation mode.
                if (index <= inviteFriendList.size()) {
                    long itemId = ((FriendAdapter.ViewHolder) view.getTag()).userId;
                    Friend friend = inviteFriendList.findByUserId(itemId);
                    if (friend != null) {
                        Intent intent = new Intent();
                        intent.putExtra("kID", friend.kID);
                        intent.putExtra("userID", friend.userId);
                        intent.putExtra("name", friend.nickName);
                        intent.putExtra("from", "inviteFriend");
                        intent.setClass(this, SearchResultActivity.class);
                        startActivity(intent);
                        applyTransition(AnimRes.detailEnter, AnimRes.detailExit);
                    }
                } else {
                    // Example with 2 invitations and 3 friends: friends sit at indexes 3 to 5,
                    // friendIndex is index minus 3, giving 0 to 2, and index 6 is the add-friend
                    // row.
                    if (index > inviteFriendList.size() && index <= friendList.size() + inviteFriendList.size()) {
                        int friendIndex = index - 1 - inviteFriendList.size();
                        openFriendDetails((Friend) friendList.get(friendIndex));
                        Analytics2.trackEvent(this, "Friends", "\u70b9\u51fb\u597d\u53cb\u8be6\u60c5\u884c\u4e8b\u4ef6", null, 0L);
                        return;
                    }
                    if (index == friendList.size() + inviteFriendList.size() + 1) {
                        (pendingIntent = new Intent()).setClass(this, AddFriendActivity.class);
                        startActivity(pendingIntent);
                        applyTransition(AnimRes.detailEnter, AnimRes.detailExit);
                        Analytics2.trackEvent(this, "Friends", "\u70b9\u51fb\u6dfb\u52a0\u597d\u53cb\u884c\u4e8b\u4ef6", null, 0L);
                        return;
                    }
                    // Private number rows follow the add-friend row; the number comes from the
                    // PhoneBean tag on the holder's phone layout.
                    if (index > friendList.size() + inviteFriendList.size() + 1
                            && index <= friendList.size() + inviteFriendList.size() + 1 + myPhoneList.size()) {
                        PrivatePhoneItemOfMine phoneItem = (PhoneBean) ((FriendAdapter.ViewHolder) view.getTag()).phoneLayout.getTag();
                        if (phoneItem != null) {
                            (pendingIntent = new Intent(this, PrivatePhoneNumberDetailsActivity.class))
                                    .putExtra("phone_number", phoneItem.phoneNumber);
                            startActivity(pendingIntent);
                            Analytics2.trackEvent(this, "Friends",
                                    "\u70b9\u51fb\u79c1\u5bc6\u53f7\u7801\u8be6\u60c5\u884c\u4e8b\u4ef6", null, 0L);
                        }
                    } else {
                        // This is the single add-number row after the last private number. It is
                        // refused while private numbers are not enabled for the account.
                        if (index == friendList.size() + inviteFriendList.size() + 1 + myPhoneList.size() + 1) {
                            if (!AccountSession.getInstance().telviVexEnabled) {
                                CMTracer.debug("FriendActivity", "can not enter TelviVex");
                                Toast.makeText(this, getString(ResourceIds3.telviVexUnavailable), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Records that the purchase began from the friends screen before
                            // opening the number purchase screen.
                            PurchaseSource.entry = PurchaseSource.fromFriends;
                            Intent intent = new Intent();
                            intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
                            intent.putExtra("jumpClearTop", true);
                            startActivity(intent);
                            Analytics2.trackEvent(this, "Friends",
                                    "\u70b9\u51fb\u6dfb\u52a0\u79c1\u5bc6\u53f7\u7801\u884c\u4e8b\u4ef6", null, 0L);
                            return;
                        }
                        // Example with 2 invitations, 3 friends and 1 number: index 7 is the
                        // number, 8 adds a number, 4 contacts sit at 9 to 12, and 13 is the
                        // pull-in row.
                        if (index > friendList.size() + inviteFriendList.size() + 1 + myPhoneList.size() + 1
                                && index <= friendList.size() + inviteFriendList.size() + 1 + myPhoneList.size() + 1
                                + contactList.size()) {
                            Intent intent = new Intent(this, PrivateContactDetailActivity.class);
                            // Contacts are read from the session again; an empty or missing list
                            // makes the tap do nothing.
                            ContactList contacts = AppSession.getInstance().getContactList();
                            contactList = contacts;
                            if (contacts != null && !contacts.isEmpty()) {
                                if (inviteRefresh) {
                                    List list = hiddenContacts;
                                    // In this mode the raw index is the position in
                                    // hiddenContacts; an index past its end, or a contact no
                                    // longer in contactList, ends the tap.
                                    if (list != null && index > list.size() - 1) {
                                        return;
                                    }
                                    Contact contact = (Contact) hiddenContacts.get(index);
                                    if (contact == null || contactList.getById(contact.contactId) == null) {
                                        return;
                                    }
                                    intent.putExtra("contacts_id", contact.contactId);
                                    intent.putExtra("contacts_from", contact.sourceId);
                                    CMTracer.error("FriendActivity",
                                            "start ContactsDetailsShowActivity1 from friendactivity.contact, hidden");
                                } else {
                                    searchResults.clear();
                                    addContactsToSearchResults(contactList);
                                    // Subtracts the friends, invitations, the add-friend row, the
                                    // phones and the add-number row, plus the circles row; for
                                    // example index 9 in the case above gives contactIndex 0.
                                    int contactIndex = index - friendList.size() - 1 - inviteFriendList.size() - 1
                                            - myPhoneList.size() - 1;
                                    if (contactIndex > searchResults.size() - 1) {
                                        return;
                                    }
                                    Contact contact = (Contact) searchResults.get(contactIndex);
                                    if (contact == null || contactList.getById(contact.contactId) == null) {
                                        return;
                                    }
                                    intent.putExtra("contacts_id", contact.contactId);
                                    intent.putExtra("contacts_from", contact.sourceId);
                                    CMTracer.error("FriendActivity",
                                            "start ContactsDetailsShowActivity1 from friendactivity.contact search , hidden");
                                }
                                // The detail result comes back under REQUEST_CONTACT_DETAIL, which
                                // refreshes the contact rows.
                                startActivityForResult(intent, REQUEST_CONTACT_DETAIL);
                                applyTransition(AnimRes.detailEnter, AnimRes.detailExit);
                            }
                        } else if (index == friendList.size() + inviteFriendList.size() + 1 + myPhoneList.size() + 1
                                + contactList.size() + 1) {
                            // Opens the pull-in chooser, whose result comes back under
                            // REQUEST_PULL_IN.
                            Intent intent = new Intent(this, PullInContactsActivity.class);
                            intent.putExtra("isVisible", false);
                            startActivityForResult(intent, REQUEST_PULL_IN);
                            Analytics2.trackEvent(this, "Friends", "\u6dfb\u52a0\u79c1\u5bc6\u8054\u7cfb\u4eba\u4e8b\u4ef6",
                                    null, 0L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Long presses on history rows offer deletion; every other row returns false, so the long
     * press is not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        int size = friendHistory.size();
        // History rows are positions after friendList size plus 1, up to that plus the history
        // size; for example 3 friends and 2 history entries give positions 5 and 6.
        if (parent.getId() == ResourceIds2.friendListView && position > friendList.size() + 1
                && position <= friendList.size() + 1 + size) {
            FriendAdapter.ViewHolder holder = (FriendAdapter.ViewHolder) view.getTag();
            // The row's user id must be found in the history; otherwise the press is not consumed.
            Friend friend = friendHistory.getFriend(holder.userId);
            if (friend == null) {
                return false;
            }
            HistoryBean historyBean = friend.historyBean;
            showDeleteDialog(historyBean.phoneNumber, historyBean.getDisplayName());
            return true;
        }
        return false;
    }

    /**
     * Undoes what onResume set up, so nothing reaches this screen while it is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // The receiver may not be registered, and the IllegalArgumentException that
            // unregisterReceiver then throws is ignored.
            unregisterReceiver(guideReceiver);
        } catch (IllegalArgumentException e) {
        }
        // onResume registers the callback again.
        jucore.unRegistInstCallback();
        // Cancels the delayed auto-add task if onResume posted it and it has not yet run.
        if (resumeTask != null) {
            mainHandler.removeCallbacks(resumeTask);
        }
        if (RatePromptUtil.shouldShowCommentDialog()) {
            mainHandler.removeMessages(555819301);
        }
        if (adapter != null) {
            adapter.onPause();
        }
    }

    /**
     * Reloads the session and refreshes contacts and private numbers; friendList and
     * inviteFriendList keep the values they had before.
     */
    @Override
    public void onRestart() {
        CMTracer.debug("FriendActivity", "onRestart()");
        super.onRestart();
        appState.reload();
        contactList = appState.getContactList();
        List phones = myPhoneList = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance().getUserId()));
        if (adapter != null) {
            adapter.updateDataWithPhones(friendList, inviteFriendList, false, contactList, phones);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wires the callback, builds or refreshes the list, schedules the delayed auto-add, and then
     * runs the profile sync and the order check.
     */
    @Override
    public void onResume() {
        super.onResume();
        CMTracer.debug("FriendActivity", "FriendActivity onresume started");
        // Registered on every resume and removed on every pause.
        registerGuideReceiver();
        showProfileId();
        clientCallback.registHandler(mainHandler);
        jucore.registInstCallback(clientCallback);
        if (inviteRefresh) {
            refreshInviteList();
        }
        // Only the first resume builds the adapter through loadData; later ones choose a layout,
        // unless resumeRefresh was cleared by a pull-in result.
        if (firstResume) {
            loadData();
            firstResume = false;
        } else {
            if (resumeRefresh) {
                hideSearchHeader();
                resumeRefresh = true;
                CMTracer.debug("FriendActivity", "FriendActivity SettingTableOperation.getBooleanSetting started");
                SettingDao.isSettingTrue("InNOFriend", this);
                CMTracer.debug("FriendActivity", "FriendActivity SettingTableOperation.getBooleanSetting ended");
                inviteFriendList = appState.getInviteFriendList();
                // Same choice as in loadData: the invitation guide only when no guide is due and
                // the invitation list exists and is empty.
                if (!GuideManager.shouldShowAddFriendGuide() && !GuideManager.shouldShowNewTelviVexGuide()) {
                    if (inviteFriendList != null && inviteFriendList.size() == 0) {
                        noFriendLayout.setVisibility(View.GONE);
                        showInviteGuide();
                    } else {
                        noFriendLayout.setVisibility(View.GONE);
                        showFriendLayout(false);
                    }
                } else {
                    noFriendLayout.setVisibility(View.GONE);
                    showFriendLayout(false);
                }
            }
            // Runs after the layout choice so the super password state wins, and resumeRefresh is
            // set back to true for the next resume.
            checkSuperPassword();
            resumeRefresh = true;
        }
        // Two seconds later runs autoAddFriends and, if due, the rating prompt; onPause cancels it
        // if the screen leaves first.
        mainHandler.postDelayed(resumeTask = new Runnable() {
            @Override
            public void run() {
                autoAddFriends();
                if (RatePromptUtil.shouldShowCommentDialog()) {
                    RatePromptUtil.showCommentDialog(FriendActivity.this);
                }
            }
        }, 2000L);
        // Sends the profile when it is marked verified and the user is online.
        syncProfile();
        if (adapter != null) {
            adapter.onResume();
        }
        checkPhoneValid();
        // Any contacts force the list layout, whatever was chosen above.
        if (contactList != null && contactList.size() > 0) {
            noFriendLayout.setVisibility(View.GONE);
            showFriendLayout(false);
        }
        // When the guide says to, the super password prompt opens with a close button.
        if (GuideManager.shouldJumpToAutoNumber(this)) {
            Intent intent = new Intent(this, SetSuperPasswordAlertActivity.class);
            intent.putExtra("showCloseBtn", true);
            startActivity(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * While the super password process is set, the add-friend, profile icon and profile row stop
     * taking taps and the guide header is shown, with the other layouts hidden.
     */
    public final void checkSuperPassword() {
        if (SuperPasswordUtils.isSuperPasswordProcessSet()) {
            if (!AppSession.getInstance().hasSuperPassword()) {
                actionButton.setVisibility(View.INVISIBLE);
            }
            addFriendButton.setClickable(false);
            searchIcon.setClickable(false);
            enterSearchLayout.setClickable(false);
            showFriendLayout(false);
            headerLayout.setVisibility(View.VISIBLE);
            updateGuideText();
            noFriendLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            touchBlocker.setVisibility(View.GONE);
        }
    }

    /**
     * whether any circle still uses the old key
     */
    public final boolean hasOldCircleKey() {
        // Returns true at the first circle with key version 0; an empty list gives false.
        ArrayList list = appState.getCircles();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (((Circle) list.get(i)).keyVersion == 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the profile photo when a photo id is set and its bitmap loads, and the default avatar
     * otherwise.
     */
    public final void showAvatar() {
        if (!StringHelper.isEmpty(myProfile.photoId)) {
            Bitmap bitmap = myProfile.getPhotoBitmap();
            if (bitmap != null) {
                avatarView.setImageBitmap(BitmapUtil2.scale(bitmap, 2000));
                return;
            }
            avatarView.setImageDrawable(getResources().getDrawable(ResourceIds.defaultAvatar));
            return;
        }
        avatarView.setImageDrawable(getResources().getDrawable(ResourceIds.defaultAvatar));
    }

    /**
     * Asks for a nickname; the save button stays disabled until the trimmed text is non-empty, and
     * saving writes it locally and sends it to the server.
     */
    public final void showSetNameDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        final EditText input = dialog.showTextInput();
        // Runs after each edit, so clearing the text disables saving again.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (StringHelper.isEmpty(input.getText().toString().trim())) {
                    dialog.setConfirmEnabled(false);
                    return;
                }
                dialog.setConfirmEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        input.requestFocus();
        // Starts disabled because the field is empty when the dialog opens.
        dialog.setConfirmEnabled(false);
        dialog.setTitle(ResourceIds3.setNameTitle);
        dialog.setHint(ResourceIds3.setNameTitle);
        dialog.showMessage(ResourceIds3.setNameMessage);
        dialog.setConfirmButton(ResourceIds3.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed again here, so text made only of spaces is never saved.
                String name = input.getText().toString().trim();
                if (!StringHelper.isEmpty(name)) {
                    myProfile.nickName = name;
                    myProfile.updateProfileToDb(FriendActivity.this);
                    appState.saveProfile(myProfile);
                    // Refreshes the header; showProfile only changes it when the default phone is
                    // null.
                    showProfile(CallPlanDao.getDefaultPhone(String.valueOf(AppSession.getInstance().getUserId())));
                    // modify the server-side data
                    UserProfileInfo info = myProfile.getUserProfileInfo();
                    // Unlike syncProfile, this sends the update whatever the verified flag or the
                    // login state.
                    long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
                    int cmdTag = CmdCookieAndTag.getIncCmdTag();
                    Map map = appState.getCommandMap();
                    map.put(cmdCookie, cmdTag);
                    appState.setCommandMap(map);
                    clientInstance.UpdateMyProfile(cmdCookie, cmdTag, info);
                }
            }
        });
        dialog.setCancelButton(ResourceIds3.cancel, null);
        // Keeps the soft keyboard open while the dialog is shown.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Kept as a separate step so initData calls initListView through it.
     */
    public final void initViewsOnly() {
        initListView();
    }

    /**
     * true shows the list and match layouts and hides the empty ones; false shows the empty layout
     * unless the empty hint is already visible, in which case nothing changes.
     */
    public final void showFriendLayout(boolean visible) {
        if (visible) {
            listEmptyLayout.setVisibility(View.GONE);
            friendLayout.setVisibility(View.VISIBLE);
            matchLayout.setVisibility(View.VISIBLE);
            emptyHintLayout.setVisibility(View.GONE);
            return;
        }
        // With false, matchLayout keeps whatever visibility it had.
        if (emptyHintLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        listEmptyLayout.setVisibility(View.VISIBLE);
        friendLayout.setVisibility(View.GONE);
    }

    /**
     * Wraps the search row in the list header; tapping it opens the contact and friend search.
     */
    public class SearchHeader {
        public RelativeLayout root;

        public SearchHeader(View headerView) {
            this.root = (RelativeLayout) headerView.findViewById(ResourceIds2.searchEntry);
            // Attaches searchClickListener to the profile row once more, the same listener
            // initViews set.
            enterSearchLayout.setOnClickListener(searchClickListener);
            this.root.setVisibility(View.VISIBLE);
            this.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingIntent = new Intent(FriendActivity.this, SearchContactFriendActivity.class);
                    startActivity(pendingIntent);
                }
            });
        }
    }

    /**
     * Delete handler for the history dialog built in showDeleteDialog.
     */
    public class DeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only item 0, the delete item, acts; cancel does nothing.
            if (which == 0) {
                CMTracer.debug("FriendActivity", " DeleteListener == callee:" + pendingCallee);
                // Deletes the current user's history records for pendingCallee and reloads the
                // list only when the delete reports success.
                if (PrivateHistoryTable.deleteHistoryByFriend(String.valueOf(AppSession.getInstance().getUserId()), pendingCallee)) {
                    refreshList();
                }
            }
        }

        public DeleteListener() {
        }
    }
}
