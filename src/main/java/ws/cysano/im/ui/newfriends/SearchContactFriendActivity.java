/*
 * Provides a search screen over the user's friends, call-history entries and local contacts, and
 * starts calls, chats, SMS and private-number flows from the matching rows. onCreate inflates the
 * layout, initViews wires the click listeners and the search field's TextWatcher, and initData
 * copies the friend, invite, matched and contact lists from the AppSession singleton into a
 * FriendAdapter. Each edit of the search text calls startSearchTask, which builds a tagged list of
 * friends and contacts and filters it in an AsyncTask; the result becomes the adapter's filtered
 * list and the searchList that item clicks index into. Several flows store a number, contact or
 * history row in shared fields (pendingPhone, pendingContact, selectedFriend) before opening a
 * chooser screen, and onActivityResult reads them back by request code and clears them. Two
 * Handlers turn message codes into list refreshes, dialogs, connection-bar updates and
 * auto-add-friend work on the main thread.
 */
package ws.cysano.im.ui.newfriends;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import adapters.FriendAdapter;
import app.core.common.analytics.GaTracker;
import app.circle.groupmsg.GroupManager;
import app.circle.CounterRecord;
import app.circle.FriendDbList;
import app.circle.FriendHistory;
import app.circle.FriendList;
import app.circle.InviteMessageSender;
import app.circle.TaggedValue;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.core2.AppSession;
import app.core2.FileLogger;
import guide.AccountTable;
import app.db2.CallLogDao;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.FriendDao;
import app.db2.HiddenContactDao2;
import app.db2.MatchedFriendDao;
import app.db2.PrivateHistoryTable;
import app.db2.SettingDao;
import app.dialog2.ListDialogBuilder;
import app.dialog2.MessageDialog;
import app.friends.ContactLoader;
import app.more.PromptDialog;
import app.more.RatePromptUtil;
import app.permission.PermissionManager;
import phone.number.PhoneNumberFormatUtil;
import app.profile.UserProfile;
import app.resources.AnimRes;
import app.resources.ColorRes;
import resources.DrawableRes;
import resources.IdRes;
import app.resources.ResourceIds2;
import resources.LayoutRes;
import resources.StringRes;
import app.search.FriendSearchUtil;
import tips.PrivateNumberTips;
import app.util.AppStateUtil;
import app.util.FileUtils;
import app.util.BitmapUtil;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.LoadingDialog;
import util.LocaleUtil;
import app.util.LoginSupport;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.chat.TranslucentCircleMessageActivity;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ChoosePhoneNumberToCallActivity;
import ws.cysano.im.ui.contacts.ContactNavigationActivity;
import ws.cysano.im.ui.contacts.EditHiddenContactsActivity;
import ws.cysano.im.ui.contacts.ImportContactsActivity;
import ws.cysano.im.ui.contacts.PopNeedSendInviteSMSActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.contacts.PullInContactsActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.AutoAddFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.friends.FriendVoipLogActivity;
import ws.cysano.im.ui.friends.SearchResultActivity;
import ws.cysano.im.ui.login_registe.ReActivateActivity;
import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivateDialActivity;
import ws.cysano.im.ui.telvivex.PrivateHistoryActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * The activity is its own click, item-click and long-click listener: onClick handles header and
 * toolbar buttons by view id, onItemClick opens a friend or contact from a search result, and
 * onItemLongClick offers to delete the call history behind a history row.
 */
public class SearchContactFriendActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public Button friendsTab;
    public TextView emptyView;
    public Button contactsTab;
    public Button tipButton;
    public View tipView;
    public ListView listView;
    public RelativeLayout listLayout;
    public LoadingDialog dialog;
    public Jucore jucore;
    public IClientInstance clientInstance;
    /**
     * Trimmed search text, set by searchWatcher on every edit and read again in
     * SearchFriendTask.onPostExecute to pass the highlight keyword to the adapter.
     */
    public String searchText;
    public AppSession user;
    public EditText searchEdit;
    /**
     * The user's own profile taken from the session; its nickName gates the matched-friend flow,
     * and showSearchDialog writes a new nickname back into it before sending a profile update.
     */
    public UserProfile currentContact;
    /**
     * True once a search result has been published; while set, onItemClick reads searchList and
     * the row actions read filteredContacts instead of contactList. The clear button and an empty
     * search field set it back to false.
     */
    public boolean inSearchMode;
    public int myUserId;
    public TextView inviteHint;
    public FriendList friendList;
    public Button editButton;
    /**
     * Call-history entries shown as rows; row tags of type 3 and the long-click holder carry ids
     * that are looked up here with getFriend.
     */
    public FriendHistory inviteList;
    public ScrollView emptyPage;
    /**
     * Matched friends loaded from MatchedFriendDao; refreshAdapter reloads and sorts it, and the
     * matched-friend click searches it by user id.
     */
    public ArrayList matchedList;
    public RelativeLayout listContainer;
    public FriendDbList inviteFriends;
    public RelativeLayout listHeader;
    public ContactList localContacts;
    public FriendAdapter adapter;
    public StretchListView stretchListView;
    public RelativeLayout resultLayout;
    public RelativeLayout progressLayout;
    public ContactList contactList;
    public RelativeLayout connectBar;
    public ImageView clearButton;
    public TextView connectLabel;
    public RelativeLayout connectButton;
    public TextView phoneText;
    public TextView tipText;
    public RelativeLayout searchBar;
    public RelativeLayout resultBar;
    public Friend matchedFriend;
    public Friend inviteFriend;
    /**
     * Passed to reactivateAccount as the id of the deactivated user.
     */
    public long pendingFriendId;
    public boolean refreshPending;
    /**
     * The last bean with primaryFlag found by showTelviVexTip; it is also the phone shown in the
     * profile header.
     */
    public PhoneBean primaryPhone;
    /**
     * Contact chosen in contactAction; the select-phone results use its first number whenever
     * pendingPhone is empty, then reset it to null.
     */
    public Contact pendingContact;
    /**
     * Reused for most screen launches; every branch assigns a new Intent before adding extras, so
     * nothing carries over from an earlier launch.
     */
    public Intent pendingIntent;
    /**
     * Number whose history the delete dialog removes; showCallMenu sets it before the dialog
     * appears so DeleteListener reads the value of the row that was long-pressed.
     */
    public String pendingCallee;
    public ListDialogBuilder deleteDialog;
    /**
     * History row picked from inviteList; callHistory, the neutral buttons of showUnusableDialog
     * and two onActivityResult branches read its historyBean, so it has to be set before any of
     * them runs.
     */
    public Friend selectedFriend;
    /**
     * Number picked in a chooser screen; the select-phone results prefer it over pendingContact
     * and set it back to null after use.
     */
    public String pendingPhone;
    public TextView emptyText;
    public String pendingNumber;
    public String selectedPhone;
    public TextView nameView;
    public TextView profileView;
    public ImageView avatarView;
    /**
     * Friends and contacts wrapped in TaggedValue by buildResultList; startSearchTask replaces it
     * with a new list for each search, and each SearchFriendTask keeps the list it was created
     * with.
     */
    public List searchResults;
    public TextView backButton;

    /**
     * Working copy of contactList rebuilt by reloadDisplayContacts and several result branches;
     * after a contact is added, the new contact's place in this list is the position selected in
     * stretchListView.
     */
    public LinkedList displayContacts = new LinkedList<>();
    /**
     * Contact list the row actions use in search mode; it starts null, and contactAction returns
     * without action while it is null.
     */
    public List filteredContacts = null;
    /**
     * Phone numbers returned by the import screen, held while the invite prompt is open and
     * cleared when that prompt returns.
     */
    public ArrayList<String> invitePhones = new ArrayList<>();

    /**
     * Request codes for startActivityForResult, matched in the onActivityResult switch; Java
     * rejects duplicate case labels, so a new code has to differ from every label there, including
     * the literal cases 1 and 4.
     */
    public final int REQUEST_CONTACTS = 100;
    public final int REQUEST_SELECT_PHONE = 101;
    public final int REQUEST_CHOOSE_PHONE = 102;
    public final int REQUEST_CONTACT_DETAIL = 103;
    public final int REQUEST_EDIT_HIDDEN = 104;
    public final int REQUEST_PULL_IN = 105;
    public final int REQUEST_ADD_CONTACTS = 106;
    public final int REQUEST_IMPORT_CONTACTS = 107;
    public final int REQUEST_SEND_INVITE_SMS = 109;
    public final int REQUEST_INVITE = 110;
    /**
     * Named error and call-state values; the methods below compare with the literals themselves
     * (showErrorDialog(-4, ...), getCallStatus returning 1, 2 or 3), so these values must stay
     * equal to those literals.
     */
    public final int ERROR_NO_NETWORK = -2;
    public final int ERROR_NOT_LOGGED_IN = -4;
    public final int ERROR_REQUEST_FAILED = -12;
    public final int CALL_STATE_AVAILABLE = 1;
    public final int CALL_STATE_CONNECTING = 2;
    public final int CALL_STATE_UNAVAILABLE = 3;
    public final int CALL_STATE_RELOGIN = 4;
    public final int REQUEST_EDIT_PROFILE = 2;
    public final int REQUEST_CALL_LOG = 3;
    public final int RESULT_CALL_LOG_CHANGED = 5;
    public final int REQUEST_CALL_NUMBER = 7;
    public final int REQUEST_SMS_NUMBER = 8;
    public final int REQUEST_SMS_SELECT_PHONE = 9;
    public final int REQUEST_CALL_SELECT_PHONE = 10;
    public final int REQUEST_HISTORY_SELECT_PHONE = 11;
    public final int REQUEST_SELECT_PHONE_CALL = 111;
    /**
     * Equal to the -10 and -11 cases of uiHandler, which show the result layout and refresh the
     * list.
     */
    public final int WHAT_SHOW_RESULT = -10;
    public final int WHAT_REFRESH_LIST = -11;

    /** whether to show the contacts tab */
    public boolean showAll = true;
    /**
     * Set only by uiHandler message 555819300; until then updateCallState leaves the connection
     * bar untouched.
     */
    public boolean invitePending = false;
    /**
     * Tip state per phone bean: 0 not yet tipped, 1 tip shown, 2 set by a manual showTelviVexTip
     * call. The automatic tip picks only beans at 0 or missing from the map, and refreshCallTip
     * skips a bean at 2.
     */
    public HashMap<PhoneBean, Integer> tipStateMap = new HashMap<>();
    public Set tipShownSet = new HashSet<>();
    /**
     * showTipView shows the expiry tip only while this is true; showContactTab sets it and
     * showSearchMode clears it.
     */
    public boolean isContactTab = true;
    public boolean isReSetSuperPassword = false;
    public List searchList = null;

    /**
     * Handles only message code 2, whose obj is cast to String and kept in selectedPhone; a login
     * alert is then sent with pendingNumber and that value, and a login email too when the
     * session's notification helper has emailIntruder set.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 2) {
                selectedPhone = (String) message.obj;
                LoginSupport.sendLoginAlert(false, pendingNumber, "super", SearchContactFriendActivity.this,
                        selectedPhone);
                if (user.getNotificationHelper().emailIntruder) {
                    LoginSupport.sendLoginEmail(SearchContactFriendActivity.this, pendingNumber, selectedPhone);
                }
            }
        }
    };

    /**
     * Drives the search from the text field: non-empty trimmed text shows the clear button and
     * starts a new search task on every edit, while empty text hides the clear button and the
     * no-result text and returns the adapter to its unfiltered list.
     */
    public TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            searchText = s.toString().trim();
            if (StringHelper.isEmpty(searchText)) {
                clearButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
            if (!StringHelper.isEmpty(searchText)) {
                startSearchTask(searchText);
                return;
            }
            resetSearchState();
        }
    };

    /**
     * Handles the profile row, dial button and reconnect bar; a click within 1000 ms of the
     * previous one is dropped by ClickGuard before the view id is read.
     */
    public View.OnClickListener contactClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClickWithin(1000L)) {
                return;
            }

            int id = v.getId();
            if (IdRes.profile_layout == id) {
                // The profile row also has to pass the default ClickGuard check, so it is
                // throttled twice before the profile editor opens for a result.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                pendingIntent = new Intent(SearchContactFriendActivity.this, MyProfileEditActivity.class);
                startActivityForResult(pendingIntent, REQUEST_EDIT_PROFILE);
            } else if (IdRes.dial_button == id) {
                // In edit mode the dial button opens the private dialer when at least one number
                // still has minutes (the "query_min" list is non-empty); otherwise a
                // suspended-number alert takes precedence, and failing that a dialog offers the
                // number manager.
                if (adapter.isEditMode()) {
                    ArrayList phoneListWithAvailableMin = CallPlanDao.getPhoneList(
                            String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_min");
                    CMTracer.info("FriendActivity", "phoneListWithAvailableMin:" + phoneListWithAvailableMin.size());
                    if (phoneListWithAvailableMin.size() > 0) {
                        Intent intent = new Intent(SearchContactFriendActivity.this, PrivateDialActivity.class);
                        startActivity(intent);
                        return;
                    }
                    if (PhoneUtils.showSuspendedNumberAlert(SearchContactFriendActivity.this)) return;
                    MessageDialog messageDialog = new MessageDialog(SearchContactFriendActivity.this);
                    messageDialog.setTitle(StringRes.private_dial_unavailable_title);
                    messageDialog.showMessage(StringRes.private_dial_unavailable_message);
                    messageDialog.setExtraButton(StringRes.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pendingIntent = new Intent(SearchContactFriendActivity.this,
                                    PrivatePhoneNumberManagerActivity.class);
                            startActivity(pendingIntent);
                        }
                    });
                    messageDialog.show();
                } else {
                    // Outside edit mode a non-idle session gets the not-connected dialog, and the
                    // number manager opens only when no phone call is in progress.
                    if (!AppSession.getInstance().isIdle) {
                        MessageDialog messageDialog = new MessageDialog(SearchContactFriendActivity.this);
                        messageDialog.setTitle(StringRes.not_connected_title);
                        messageDialog.showMessage(StringRes.not_connected_message);
                        messageDialog.setExtraButton(StringRes.ok, null);
                        messageDialog.show();
                        return;
                    }

                    if (!PhoneUtils.isInCall(SearchContactFriendActivity.this)) {
                        pendingIntent = new Intent(SearchContactFriendActivity.this,
                                PrivatePhoneNumberManagerActivity.class);
                        startActivity(pendingIntent);
                    }
                }
            } else if (IdRes.reconnect_layout == id) {
                // Reconnect only when userStatus is 0 (set on failed pings) and isPaused is set.
                // The label switches to "connecting" while the ping runs.
                if (user.userStatus == 0 && user.isPaused) {
                    connectServer();
                    connectLabel.setText(StringRes.connecting);
                }
            }
        }
    };

    /**
     * Handles clicks on views inside adapter rows; initData hands this listener to FriendAdapter,
     * and the views carry the tags read here. Clicks within 1000 ms of the last one are ignored.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClickWithin(1000L)) {
                return;
            }

            int id = v.getId();
            if (id == IdRes.add_private_contact) {
                pendingIntent = new Intent(SearchContactFriendActivity.this, AddPrivateContactGuideActivity.class);
                startActivity(pendingIntent);
            } else if (id == IdRes.hidden_contact_call) {
                // The hidden-contact call and message buttons carry an adapter position in their
                // tag, which telviVexAction and contactAction turn into a contact index.
                telviVexAction(v);
            } else if (id == IdRes.hidden_contact_message) {
                contactAction(v);
            } else if (id == IdRes.history_call_number) {
                Objects.requireNonNull(v.getTag());
                throw null;
            } else if (id == IdRes.invited_call_img || id == IdRes.invited_call_name || id == ResourceIds2.addButtonFrame) {
                // Call rows carry two tags. The clickTypeTag key gives the row kind: 3 for a
                // history entry, 1 for a friend, anything else for a local contact. The plain tag
                // then holds the history id, the kID or the contact id.
                int type = (Integer) v.getTag(ResourceIds2.clickTypeTag);
                // History row: a call with a positive duration opens the history screen at once;
                // otherwise, after the login check, the first stored history for that number is
                // called only when the user's plan covers its local number, and the
                // unusable-number dialog opens when it does not. Example: durationValue 0 and no
                // plan leads to showUnusableDialog(phoneNumber, true).
                if (type == 3) {
                    long historyId = (Long) v.getTag();
                    selectedFriend = inviteList.getFriend(historyId);

                    if (selectedFriend != null) {
                        if (selectedFriend.historyBean.durationValue > 0) {
                            startActivity(new Intent(SearchContactFriendActivity.this, PrivateHistoryActivity.class)
                                    .putExtra("history", selectedFriend.historyBean));
                            return;
                        }
                        if (PhoneUtils.showLoginRequiredAlert(SearchContactFriendActivity.this)) {
                            return;
                        }

                        String currentUserID = String.valueOf(AppSession.getInstance().getCurrentUserId());
                        List his = PrivateHistoryTable.getHistoryByFriend(currentUserID,
                                selectedFriend.historyBean.countryCodeText);

                        if (his != null && his.size() != 0) {
                            HistoryBean h = (HistoryBean) his.get(0);
                            boolean canBeUsed = CallPlanDao.hasPlanFor(
                                    String.valueOf(AppSession.getInstance().getCurrentUserId()), h.phoneNumber,
                                    "query_min");
                            if (canBeUsed) callHistory(h);
                            else showUnusableDialog(h.phoneNumber, true);
                        }
                    }
                } else if (type == 1) {
                    Long telviVex = (Long) v.getTag();
                    Friend friend = friendList.getByKid(telviVex);

                    if (friend != null) {
                        callFriendDirectly(friend);
                    }
                } else {
                    long localContactId = (Long) v.getTag();
                    Contact contact = localContacts.getById(localContactId);
                    showCallLogFor(contact);
                }
            } else if (id == IdRes.contact_name || id == IdRes.contact_phone || id == ResourceIds2.removeButtonFrame) {
                int type = (Integer) v.getTag(ResourceIds2.clickTypeTag);
                if (type == 3) {
                    long historyId = (Long) v.getTag();
                    selectedFriend = inviteList.getFriend(historyId);
                    if (selectedFriend != null) {
                        String currentUserID = String.valueOf(AppSession.getInstance().getCurrentUserId());
                        List his = PrivateHistoryTable.getHistoryByFriend(currentUserID,
                                selectedFriend.historyBean.countryCodeText);

                        if (his != null && his.size() != 0) {
                            HistoryBean h = (HistoryBean) his.get(0);
                            PhoneSmsUtil.openBriveToChat(SearchContactFriendActivity.this,
                                    selectedFriend.historyBean.countryCodeText, h.phoneNumber,
                                    selectedFriend.historyBean.displayText);
                        }
                    }
                } else if (type == 1) {
                    Long telviVex = (Long) v.getTag();
                    Friend friend = friendList.getByKid(telviVex);

                    if (friend != null) {
                        PhoneSmsUtil.openGroupChat(SearchContactFriendActivity.this, friend.userId);
                    }
                } else {
                    long localContactId = (Long) v.getTag();
                    Contact contact = localContacts.getById(localContactId);
                    showCallChoices(contact);
                }
            } else if (id == IdRes.matched_friend_add_photoImg || id == IdRes.matched_friend_add_name) {
                // The matched-friend row first needs the user's own nickname; without one the
                // nickname dialog opens and the click ends there.
                if (StringHelper.isEmpty(currentContact.nickName)) {
                    showSearchDialog();
                    return;
                }

                // The tag is a user id looked up in both the matched list and the invite friends;
                // when both lists hold it, two SearchResultActivity screens start, told apart by
                // their "from" extra.
                long matchedFriendId = (Long) v.getTag();
                inviteFriend = Friend.getMatchedFriendByUserId(matchedList, matchedFriendId);
                matchedFriend = inviteFriends.getByUserId(matchedFriendId);

                // The session must be idle; type -4 selects the not-connected dialog in
                // showErrorDialog.
                if (!user.isIdle) {
                    showErrorDialog(-4, null);
                    return;
                }

                if (inviteFriend != null) {
                    Intent intent = new Intent();
                    intent.putExtra("kID", inviteFriend.kID);
                    intent.putExtra("userID", inviteFriend.userId);
                    intent.putExtra("from", "matchedFriend");
                    intent.putExtra("name", inviteFriend.nickName);
                    intent.setClass(SearchContactFriendActivity.this, SearchResultActivity.class);
                    startActivity(intent);
                }

                if (matchedFriend != null) {
                    Intent intent = new Intent();
                    intent.putExtra("kID", matchedFriend.kID);
                    intent.putExtra("userID", matchedFriend.userId);
                    intent.putExtra("name", matchedFriend.nickName);
                    intent.putExtra("from", "inviteFriend");
                    intent.setClass(SearchContactFriendActivity.this, SearchResultActivity.class);
                    startActivity(intent);
                }
            } else if (id == IdRes.photo_icon_layout) {
                // The circle icon's tag is a circle id handed to the translucent message screen,
                // which opens with the right-slide transition.
                long circleId = (Long) v.getTag();

                Intent intent = new Intent(SearchContactFriendActivity.this, TranslucentCircleMessageActivity.class);
                intent.putExtra("circleId", circleId);
                startActivity(intent);
                overrideTransition();
            }
        }
    };

    /**
     * Main-thread dispatcher for message codes from this class and from elsewhere; every case
     * returns, and codes not listed are ignored.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // -11 and -10 are the values of WHAT_REFRESH_LIST and WHAT_SHOW_RESULT.
                case -11:
                    refreshAdapter();
                    return;
                case -10:
                    showResultLayout();
                    return;
                // Search-user reply: the friend is added only when its kID is not the user's own
                // public id and is in neither the server nor the other friends list, and when the
                // auto-add params hold an invite id under the kID as a decimal string. Example:
                // kID 42 reads key "42"; an empty or missing value skips the add.
                case 6: {
                    Bundle data = message.getData();
                    if (data.getBoolean("error")) {
                        CMTracer.error("AutoAddFriend", " HandlerConstans.WHAT_OnSearchUserResponse error");
                        return;
                    }
                    // The cast runs before the null check; a null payload casts to null without
                    // error and the check just below returns.
                    Serializable serializable = data.getSerializable("friend");
                    Friend friend = (Friend) serializable;
                    FriendList serverFriends = AppSession.getInstance().getServerFriends();
                    FriendList otherFriends = AppSession.getInstance().getOtherFriends();
                    if (serializable == null) {
                        CMTracer.error("AutoAddFriend", "no matched friend");
                        return;
                    }
                    long myKexinId = AppSession.getInstance().getMyProfile().publicUserId;
                    long kID = friend.kID;
                    if (myKexinId != kID && serverFriends.getByKid(kID) == null
                            && otherFriends.getByKid(friend.kID) == null) {
                        CMTracer.error("AutoAddFriend", " sendAutoInviteMessage");
                        String friendId = (String) user.getAutoAddParams().get("" + friend.kID);
                        CMTracer.error("AutoAddFriend", "friendID==" + friendId);
                        if (!StringHelper.isEmpty(friendId)) {
                            long inviteId = Long.parseLong(friendId);
                            Friend newFriend = new Friend();
                            newFriend.nickName = "";
                            newFriend.userId = friend.userId;
                            newFriend.kID = friend.kID;
                            AutoAddFriendActivity.addFriendLocally(newFriend, SearchContactFriendActivity.this);
                            CMTracer.debug("AutoAddFriend", "nickName is null------dev");
                            InviteMessageSender.send(friend.userId, inviteId, SearchContactFriendActivity.this);
                        }
                    }
                    return;
                }
                // Refreshes the list and closes the loading dialog if it is still showing.
                case 13:
                    refreshAdapter();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    return;
                // A failed request closes the loading dialog first and then shows the
                // request-failed dialog with a single OK button.
                case 16: {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MessageDialog messageDialog = new MessageDialog(SearchContactFriendActivity.this);
                    messageDialog.setTitle(StringRes.request_failed_title);
                    messageDialog.showMessage(StringRes.request_failed_message);
                    messageDialog.setExtraButton(StringRes.ok, null);
                    messageDialog.show();
                    return;
                }
                // Posted 1500 ms after showResultLayout; the no-traffic dialog is skipped once the
                // activity is finishing.
                case 18:
                    if (!isFinishing()) {
                        FileUtils.showNoTrafficDialog(SearchContactFriendActivity.this, true);
                    }
                    return;
                // Sets the profile's verified flag and logs the failed UpdateMyProfile.
                case 22:
                    currentContact.verified = true;
                    CMTracer.debug("FriendActivity", "UpdateMyProfile failed");
                    return;
                case 23:
                    checkPhoneState();
                    return;
                // Recomputes the connection bar from getCallStatus using the current showAll flag.
                case 100000:
                    updateCallState(showAll, getCallStatus());
                    message.getData();
                    return;
                // Connection error: -1 sets userStatus 0 and shows dialog type 1, -99 sets
                // userStatus 4 and shows type 2 with its retry button, and any other code changes
                // nothing. Status 0 is what lets the reconnect bar call connectServer.
                case 100002: {
                    int errorCode = message.getData().getInt("errorCode");
                    if (errorCode == -1) {
                        user.userStatus = 0;
                        showErrorDialog(1, null);
                        return;
                    }
                    if (errorCode == -99) {
                        user.userStatus = 4;
                        showErrorDialog(2, null);
                    }
                    return;
                }
                // This auto-add trigger runs only while the session is idle; the callback code
                // just below runs autoAddFriends regardless.
                case 555819298:
                    CMTracer.debug("AutoAddFriend", "WHAT_Auto_Add_Friend");
                    if (AppSession.getInstance().isIdle) {
                        autoAddFriends();
                    }
                    return;
                case 555819299:
                    CMTracer.debug("AutoAddFriend", "WHAT_Auto_Add_Friend_CB");
                    autoAddFriends();
                    return;
                // Enables updateCallState from now on and applies the current call state at once.
                case 555819300:
                    invitePending = true;
                    updateCallState(showAll, getCallStatus());
                    return;
                // Posted from dispatchTouchEvent; the rating prompt is given whether there are
                // unread missed calls and whether there are unread group messages.
                case 555819301:
                    RatePromptUtil.showCommentDialogIfNeeded(
                            CallLogDao.hasUnreadMissedCalls(SearchContactFriendActivity.this,
                                    AppSession.getInstance().getCurrentUserId()),
                            ChatGroupMessageTable.hasUnreadMessages(), SearchContactFriendActivity.this);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Skips all setup when the base class reports the app is not initialized, so views and data
     * stay unbound. The no-title feature is requested before setContentView because Android
     * rejects requestWindowFeature once content has been added, and initViews runs before initData
     * because initData sets the adapter on listView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!super.isAppInitialized()) {
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutRes.activity_search_contact_friend);

        applyStatusBar(findViewById(IdRes.s_statusbar), Color.rgb(48, 149, 252), false);
        initViews();
        initData();
    }

    /**
     * Binds the no-result text, back and clear buttons, header actions, the list and the search
     * field, with this activity as their click listener; the no-result text and clear button start
     * hidden until searchWatcher sees text.
     */
    public final void initViews() {
        emptyView = (TextView) findViewById(IdRes.no_result_text);
        emptyView.setVisibility(View.GONE);
        backButton = (TextView) findViewById(IdRes.back);
        backButton.setOnClickListener(this);
        clearButton = (ImageView) findViewById(IdRes.clear);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
        findViewById(IdRes.camera_icon).setOnClickListener(this);
        findViewById(IdRes.add_friend).setOnClickListener(this);
        findViewById(IdRes.delete_edit).setOnClickListener(this);
        findViewById(IdRes.import_contacts).setOnClickListener(this);
        findViewById(IdRes.create_contacts).setOnClickListener(this);
        findViewById(IdRes.edit_button).setOnClickListener(this);
        findViewById(IdRes.right_tab).setOnClickListener(this);
        findViewById(IdRes.add_contacts).setOnClickListener(this);
        findViewById(IdRes.search_button).setOnClickListener(this);
        findViewById(IdRes.reactivate).setOnClickListener(this);
        findViewById(IdRes.reset_super_password).setOnClickListener(this);
        findViewById(IdRes.private_number_item).setOnClickListener(this);
        findViewById(IdRes.private_number_tip).setOnClickListener(this);
        listView = (ListView) findViewById(IdRes.contact_friend_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        searchEdit = (EditText) findViewById(IdRes.search_edit);
        searchEdit.addTextChangedListener(searchWatcher);
    }

    /**
     * Copies the session's lists into fields and builds the adapter with friends, invite friends,
     * contacts and itemClickListener; setFilteredList(null, true) starts it unfiltered, the same
     * call resetSearchState uses to leave a search.
     */
    public final void initData() {
        user = AppSession.getInstance();
        myUserId = user.getCurrentUserId();
        currentContact = user.getMyProfile();
        friendList = user.getOtherFriends();
        matchedList = MatchedFriendDao.getMatchedFriends(myUserId, this);
        inviteFriends = user.getInviteFriends();
        localContacts = user.getContacts();
        inviteList = user.getInviteFriendHistory(false);
        contactList = AppSession.getInstance().getContactList();
        adapter = new FriendAdapter(this, friendList, inviteFriends, contactList, itemClickListener);
        adapter.setFilteredList(null, true);
        listView.setAdapter(adapter);
    }

    /**
     * Dispatches header and toolbar clicks by id after the default ClickGuard throttle; add_friend
     * and delete_edit both save the InNOFriend setting and open AddFriendActivity.
     */
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == IdRes.back) {
            finish();
        } else if (id == IdRes.camera_icon) {
            pendingIntent = new Intent(this, MyProfileEditActivity.class);
            startActivityForResult(pendingIntent, REQUEST_EDIT_PROFILE);
        } else if (id == IdRes.add_friend) {
            pendingIntent = new Intent();
            SettingDao.saveBooleanSetting("InNOFriend", true, this);
            pendingIntent.setClass(this, AddFriendActivity.class);
            startActivity(pendingIntent);
        } else if (id == IdRes.delete_edit) {
            pendingIntent = new Intent();
            SettingDao.saveBooleanSetting("InNOFriend", true, this);
            pendingIntent.setClass(this, AddFriendActivity.class);
            startActivity(pendingIntent);
        } else if (id == IdRes.import_contacts) {
            Intent intent = new Intent(this, PullInContactsActivity.class);
            intent.putExtra("isVisible", false);
            startActivityForResult(intent, REQUEST_PULL_IN);
        } else if (id == IdRes.create_contacts) {
            openContactNavigation();
        } else if (id == IdRes.edit_button) {
            openHiddenContacts();
        } else if (id == IdRes.right_tab) {
            // Switches back to the contact tab, turns showAll on and stops the soft keyboard from
            // opening on focus of the search field.
            showContactTab();
            showAll = true;
            SoftKeyboardUtil.disableSoftInputOnFocus(this, searchEdit);
        } else if (id == IdRes.add_contacts) {
            openContactNavigation();
        } else if (id == IdRes.search_button) {
            // Acts only while showAll is set: it switches to search mode, clears showAll, reloads
            // contactList from the session and hides the invite hint when there are no contacts.
            if (showAll) {
                showSearchMode();
                showAll = false;
                ContactList contacts = AppSession.getInstance().getContactList();
                contactList = contacts;

                if (contacts == null || contacts.isEmpty()) {
                    inviteHint.setVisibility(View.GONE);
                }

                String search = searchEdit.getText().toString().trim();
                if (!StringHelper.isEmpty(search)) {
                    startSearchTask(search);
                    stretchListView.setAdapter(null);
                    loadFriendsWithPhone();
                    throw null;
                }
                displayContacts.clear();
                addContacts(contactList);

                if (displayContacts.isEmpty()) {
                    SoftKeyboardUtil.disableSoftInputOnFocus(this, searchEdit);
                    updateListVisibility(true);
                }
                throw null;
            }
        } else if (id == IdRes.clear) {
            // Emptying the field fires searchWatcher, which resets the adapter; inSearchMode is
            // cleared here as well.
            searchEdit.setText("");
            inSearchMode = false;
        } else if (id == IdRes.reactivate) {
            reactivateAccount(pendingFriendId);
        } else if (id == IdRes.reset_super_password) {
            // The reset-password flow needs a network; both session flags are set before the
            // screen starts, and without a network only the error is shown.
            if (FileUtils.isNetworkAvailable(this)) {
                AppSession.getInstance().passwordChecked = false;
                pendingIntent = new Intent(this, ReSetSuperPasswordFirstActivity.class);
                AppSession.getInstance().resettingSuperPassword = true;
                startActivity(pendingIntent);
                return;
            }
            FileUtils.showNetworkError(this);
        } else if (id == IdRes.private_number_item) {
            if (!PhoneUtils.isInCall(this)) {
                // The row carries its PhoneBean in the tag; renewal is skipped during a phone call
                // or when the tag is null.
                PhoneBean tag = (PhoneBean) v.getTag();
                if (tag != null) {
                    PhoneUtils.routeRenewal(this, tag);
                }
            }
        } else if (id == IdRes.private_number_tip) {
            showTelviVexTip(true);
        }
    }

    /**
     * Sets userStatus 3 and pings from a new thread with 12000 as the timeout, then handles the
     * reply on the UI thread: code 0 sets status 1 and connects to the returned best server and
     * port, -1 sets status 0 and shows the failed dialog, -2 sets status 0 and shows the
     * no-network dialog only if the device reports no network. Other codes leave status 3, which
     * getCallStatus reports as connecting while the session is not idle.
     */
    private void connectServer() {
        user.userStatus = 3;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PingRespond respond = clientInstance.Ping(12000);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int errorCode = respond.errorCode;
                        if (errorCode == 0) {
                            user.userStatus = 1;
                            clientInstance.Connect(respond.bestServerPing, respond.nPort);
                            return;
                        }
                        if (errorCode == -1) {
                            user.userStatus = 0;
                            showErrorDialog(2, null);
                            return;
                        }
                        if (errorCode == -2) {
                            user.userStatus = 0;
                            if (!FileUtils.isNetworkAvailable(SearchContactFriendActivity.this)) {
                                showErrorDialog(0, null);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a fresh searchResults list before the task is created; the task copies the reference
     * in its field initializer, so the list has to be filled first.
     */
    private void startSearchTask(String search) {
        searchResults = new ArrayList<>();
        buildResultList();
        new SearchFriendTask().execute(search);
    }

    /**
     * Asks for a nickname: confirm stays disabled until the trimmed input is non-empty. On confirm
     * the name goes into the profile and the database, the header is redrawn with the default
     * phone, and an UpdateMyProfile request is sent with a new command cookie and tag.
     */
    private void showSearchDialog() {
        final MessageDialog messageDialog = new MessageDialog(this);
        final EditText input = messageDialog.showTextInput();
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String nickname = input.getText().toString().trim();
                if (StringHelper.isEmpty(nickname)) {
                    messageDialog.setConfirmEnabled(false);
                    return;
                }
                messageDialog.setConfirmEnabled(true);
            }
        });
        input.requestFocus();
        messageDialog.setConfirmEnabled(false);
        messageDialog.setTitle(StringRes.set_nickname);
        messageDialog.setHint(StringRes.set_nickname);
        messageDialog.showMessage(StringRes.set_nickname_message);
        messageDialog.setConfirmButton(StringRes.dialog_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = input.getText().toString().trim();
                if (!StringHelper.isEmpty(nickname)) {
                    currentContact.nickName = nickname;
                    currentContact.updateProfileToDb(SearchContactFriendActivity.this);
                    user.setMyProfile(currentContact);

                    showProfileInfo(CallPlanDao.getDefaultPhone(
                            String.valueOf(AppSession.getInstance().getCurrentUserId())));

                    UserProfileInfo userProfileInfo = currentContact.getUserProfileInfo();
                    long keyCookie = CmdCookieAndTag.getIncCmdCookie();
                    int tag = CmdCookieAndTag.getIncCmdTag();

                    // remember the request so that its response can be matched
                    Map map = user.getContactNameMap();
                    map.put(keyCookie, tag);
                    user.setContactNameMap(map);

                    clientInstance.UpdateMyProfile(keyCookie, tag, userProfileInfo);
                }
            }
        });
        messageDialog.setCancelButton(StringRes.cancel, null);
        messageDialog.alignMessageLeft();
        messageDialog.show();
    }

    /**
     * Fills the profile header. Without a phone, the second line is the id prefix plus the public
     * id and the name stands alone; with one, the second line is the national number and the id
     * joins the name. Example: nickname Anna and id 123 give "Anna  (ID:123)" with two spaces, and
     * an empty nickname gives the no-nickname text plus " (ID:123)".
     */
    private void showProfileInfo(PhoneBean primaryPhone) {
        System.out.println("ShowProfile:" + (primaryPhone == null));
        if (primaryPhone == null) {
            profileView.setText(getString(StringRes.id_prefix) + String.valueOf(currentContact.publicUserId));
            String profileName = currentContact.nickName;
            if (!StringHelper.isEmpty(profileName)) {
                String showName = formatName(profileName);
                nameView.setText(showName);
                return;
            }
            nameView.setText(getString(StringRes.no_nickname));
            return;
        }
        String phoneNumber = primaryPhone.formatNationalNumber();
        profileView.setText(phoneNumber);
        String profileName = currentContact.nickName;
        if (!StringHelper.isEmpty(profileName)) {
            String showName = formatName(profileName);
            nameView.setText(showName + "  (ID:" + String.valueOf(currentContact.publicUserId) + ")");
            return;
        }
        nameView.setText(getString(StringRes.no_nickname) + " (ID:" + String.valueOf(currentContact.publicUserId) + ")");
    }

    /**
     * A friend still flagged new is marked in the database and set to 0 in memory before its
     * details open; a null friend opens nothing.
     */
    private void openFriendDetails(Friend friend) {
        Intent intent = new Intent(this, FriendDetailsActivity.class);
        if (friend != null) {
            if (friend.isNew == 1) {
                FriendDao.markFriendInactive(friend.kID, this);
                friend.isNew = 0;
            }
            intent.putExtra("friendUserId", friend.userId);
            startActivity(intent);
        }
    }

    private void openContactNavigation() {
        startActivity(new Intent(this, ContactNavigationActivity.class));
        overrideTransition();
    }

    private void openHiddenContacts() {
        startActivityForResult(new Intent(this, EditHiddenContactsActivity.class), REQUEST_EDIT_HIDDEN);
    }

    /**
     * Swaps the list for the result layout, hides the progress view and schedules message 18 for
     * 1500 ms later.
     */
    private void showResultLayout() {
        listLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        uiHandler.sendEmptyMessageDelayed(18, 1500L);
    }

    /**
     * Uses the default avatar both when the profile has no photo id and when its bitmap comes back
     * null; a loaded bitmap is rounded with 2000 passed to getRoundedBitmap.
     */
    private void refreshAvatar() {
        if (!StringHelper.isEmpty(currentContact.photoId)) {
            Bitmap bitmap = currentContact.getPhotoBitmap();
            if (bitmap != null) {
                avatarView.setImageBitmap(BitmapUtil.getRoundedBitmap(bitmap, 2000));
                return;
            }
            avatarView.setImageResource(DrawableRes.default_avatar);
            return;
        }
        avatarView.setImageResource(DrawableRes.default_avatar);
    }

    /**
     * Marks the contact tab active and re-checks the expiry tip first, then swaps tab colours and
     * backgrounds and shows the search bar in place of the result bar; showSearchMode does the
     * reverse.
     */
    private void showContactTab() {
        isContactTab = true;
        refreshCallTip();

        int whiteColor = getResources().getColor(ColorRes.white);
        int darkblueColor = getResources().getColor(ColorRes.blue_dark);
        contactsTab.setTextColor(darkblueColor);
        contactsTab.setBackgroundResource(DrawableRes.contacts_tab_selected);
        friendsTab.setTextColor(whiteColor);
        friendsTab.setBackgroundResource(DrawableRes.friends_tab_normal);

        searchBar.setVisibility(View.VISIBLE);
        resultBar.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        inviteHint.setVisibility(View.GONE);
    }

    /**
     * Appends rather than replaces, so callers clear displayContacts first; a null list adds
     * nothing.
     */
    private void addContacts(ContactList contacts) {
        if (contacts != null) {
            displayContacts.addAll(contacts);
        }
    }

    private void overrideTransition() {
        overridePendingTransition(AnimRes.slide_right_in, AnimRes.slide_right_out);
    }

    /**
     * Re-reads friends, matched friends and history from the session, sorts each non-null list in
     * place, and hands the lists to the adapter; setting the adapter again and notifying redraws
     * the list. inviteFriends and localContacts are sorted but not re-read.
     */
    private void refreshAdapter() {
        friendList = user.getOtherFriends();
        matchedList = MatchedFriendDao.getMatchedFriends(myUserId, getApplicationContext());
        inviteList = user.getInviteFriendHistory(false);
        if (matchedList != null) {
            Collections.sort(matchedList);
        }
        if (friendList != null) {
            Collections.sort(friendList);
        }
        if (inviteFriends != null) {
            Collections.sort(inviteFriends);
        }
        if (localContacts != null) {
            Collections.sort(localContacts);
        }
        CMTracer.info("FriendActivity", "Friend num:" + friendList.size() + " inviteFriend num:" + inviteFriends.size());
        adapter.updateData(friendList, inviteFriends, false, contactList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void reloadDisplayContacts() {
        displayContacts.clear();
        addContacts(contactList);
    }

    /**
     * Rebuilds displayContacts and shows the empty page only when it ends up with no contacts.
     */
    private void refreshFriendsList() {
        reloadDisplayContacts();
        if (displayContacts.size() > 0) {
            updateListVisibility(false);
            return;
        }
        updateListVisibility(true);
    }

    /**
     * An empty list hides the list container and header, shows the empty page with the
     * no-hidden-contacts text and hides the invite hint; otherwise the reverse, with the hint
     * shown only when showAll is false. onActivityResult compares emptyPage with VISIBLE and
     * INVISIBLE, so these exact values matter.
     */
    private void updateListVisibility(boolean empty) {
        if (empty) {
            listContainer.setVisibility(View.INVISIBLE);
            listHeader.setVisibility(View.GONE);
            emptyPage.setVisibility(View.VISIBLE);
            emptyText.setText(StringRes.no_hidden_contacts);
            inviteHint.setVisibility(View.GONE);
            return;
        }
        listContainer.setVisibility(View.VISIBLE);
        listHeader.setVisibility(View.VISIBLE);
        emptyPage.setVisibility(View.INVISIBLE);
        if (!showAll) {
            inviteHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the expiry tip and marks the contact tab inactive, so showTipView stays silent, then
     * gives the friends tab the selected look and shows the result bar and invite hint.
     */
    public final void showSearchMode() {
        tipView.setVisibility(View.GONE);
        isContactTab = false;

        int whiteColor = getResources().getColor(ColorRes.white);
        int darkblueColor = getResources().getColor(ColorRes.blue_dark);
        contactsTab.setTextColor(whiteColor);
        contactsTab.setBackgroundResource(DrawableRes.contacts_tab_normal);
        friendsTab.setTextColor(darkblueColor);
        friendsTab.setBackgroundResource(DrawableRes.friends_tab_selected);

        searchBar.setVisibility(View.GONE);
        resultBar.setVisibility(View.VISIBLE);
        inviteHint.setVisibility(View.VISIBLE);
    }

    /**
     * Has no effect until invitePending is set. State 1 hides the connection bar, 2 shows it
     * disabled with the connecting label, 3 shows it enabled with the reconnect label, and other
     * values leave it as is; a deactivated account then hides the bar whatever the state.
     */
    public final void updateCallState(boolean all, int callState) {
        if (invitePending) {
            FileLogger.logStackTrace();
            if (callState == 1) {
                connectBar.setVisibility(View.GONE);
            } else if (callState == 2) {
                connectBar.setVisibility(View.VISIBLE);
                connectButton.setEnabled(false);
                connectLabel.setText(StringRes.connecting);
            } else if (callState == 3) {
                refreshPending = false;
                connectBar.setVisibility(View.VISIBLE);
                connectButton.setEnabled(true);
                connectLabel.setText(StringRes.reconnect);
            }
            if (AppSession.getInstance().getMyProfile().readHasDeactivate(this)) {
                connectBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns 1 only for a paused, idle session, 2 for a paused session that is not idle with
     * userStatus 1, 2 or 3, and 3 for everything else, including any session that is not paused.
     * Example: paused, not idle, userStatus 0 gives 3, which shows the reconnect bar.
     */
    private int getCallStatus() {
        AppSession session = user;

        if (session.isPaused) {
            boolean idle = session.isIdle;
            if (idle) {
                return 1;// call is available
            }
            if (!idle) {
                int status = session.userStatus;
                if (status == 1 || status == 3 || status == 2) {
                    return 2;// connecting
                }
            }
        }
        return 3;// no server available
    }

    /**
     * Without a bound email the reactivate screen opens with the user's own id and the deactivated
     * id; with one, the first-login screen opens in reactivate mode.
     */
    private void reactivateAccount(long userId) {
        if (StringHelper.isEmpty(SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this))) {
            Intent intent = new Intent(this, ReActivateActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("myUserId", currentContact.userId);
            bundle.putLong("beDeactivateUserId", userId);
            bundle.putBoolean("activate", true);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(this, FirstLoginActivity.class);
        intent.putExtra("ReActive", true);
        startActivity(intent);
    }

    /**
     * Runs one of two auto-add paths and consumes its trigger. A pending flag is cleared and the
     * invite data processed on a new thread. Otherwise, if a search key is set, a usable inviter
     * id (non-empty and not "0") has its params parsed into a CounterRecord, and any other id
     * sends the key as a SearchUser request whose reply arrives as message 6; the key is then set
     * to null so it runs once.
     */
    private void autoAddFriends() {
        CMTracer.debug("AutoAddFriend", "autoAddFriends()");
        if (AppSession.autoAddFriendsPending) {
            AppSession.autoAddFriendsPending = false;
            new Thread() {
                @Override
                public void run() {
                    AutoAddFriendActivity.processInviteData(SearchContactFriendActivity.this);
                }
            }.start();
            CMTracer.debug("AutoAddFriend", "auto add friends");
            return;
        }
        if (AppSession.autoAddSearchKey != null) {
            String inviteUserId = AppSession.autoAddUserId;
            if (!StringHelper.isEmpty(inviteUserId) && !inviteUserId.equals("0")) {
                CounterRecord info = new CounterRecord();
                HashMap map = AppSession.getInstance().getAutoAddParams();
                String userId = (String) map.get("userID");
                String kexinId = (String) map.get("kexinID");
                String inviteId = (String) map.get("inviteID");
                String circleId = (String) map.get("circleID");
                String pwId = (String) map.get("pwID");
                // Each parameter is parsed from the session map into a CounterRecord field, with 0
                // for a missing id and -1 for a missing pwID: endTime holds userID, startTime
                // kexinID, bytesSent inviteID, bytesReceived circleID and errorCount pwID, and the
                // code below reads them under those field names.
                info.endTime = userId != null ? Long.parseLong(userId) : 0L;
                info.startTime = kexinId != null ? Long.parseLong(kexinId) : 0L;
                info.bytesSent = inviteId != null ? Long.parseLong(inviteId) : 0L;
                info.bytesReceived = circleId != null ? Long.parseLong(circleId) : 0L;
                info.errorCount = pwId != null ? Integer.parseInt(pwId) : -1;
                // The local friend and the invite message are created only for a user not yet in
                // the friend table, but the profile update always goes to the inviter.
                if (FriendDao.getFriendByUserId(info.endTime, this) == null) {
                    Friend friend = new Friend();
                    friend.nickName = "";
                    friend.userId = info.endTime;
                    friend.kID = info.startTime;
                    AutoAddFriendActivity.addFriendLocally(friend, this);
                    CMTracer.debug("AutoAddFriend", "nickName is null------dev");
                    InviteMessageSender.send(info.endTime, info.bytesSent, this);
                }
                GroupManager.sendProfileUpdate(info, this);
            } else {
                jucore.getClientInstance().SearchUser(CmdCookieAndTag.getIncCmdCookie(),
                        CmdCookieAndTag.getIncCmdTag(), 3, AppSession.autoAddSearchKey);
            }
            AppSession.autoAddSearchKey = null;
            CMTracer.debug("AutoAddFriend", "auto add a friend");
        }
    }

    /**
     * Leaves search mode and gives the adapter its unfiltered list; searchWatcher calls this when
     * the field becomes empty.
     */
    private void resetSearchState() {
        inSearchMode = false;
        adapter.setFilteredList(null, true);
        adapter.notifyDataSetChanged();
    }

    private void clearPendingState() {
    }

    /**
     * Stores the callee before the dialog shows so DeleteListener deletes the right history; the
     * list dialog is built once and reused, with item 0 as delete and item 1 as cancel.
     */
    private void showCallMenu(String callee, String name) {
        this.pendingCallee = callee;
        String[] items = {getString(StringRes.delete_history_format, name), getString(StringRes.cancel)};
        if (deleteDialog == null) {
            deleteDialog = new ListDialogBuilder(this, new DeleteListener());
        }
        deleteDialog.showItems(items);
        deleteDialog.show();
    }

    /** Cuts the name so that it takes no more than 15 bytes, adding "..." when shortened. */
    private String formatName(String name) {
        // Appends one character at a time while the default-charset byte length is at most 15, so
        // it stops one character past the limit, which the check below drops. Example: a 20-letter
        // ASCII name collects 16 letters, and the result is the first 15 plus "..."; a 15-letter
        // name comes back unchanged.
        StringBuilder builder = new StringBuilder();
        for (; builder.toString().getBytes().length <= 15 && name.length() > 0; name = name.substring(1)) {
            builder.append(name.substring(0, 1));
        }
        if (builder.toString().getBytes().length > 15) {
            return builder.substring(0, builder.length() - 1) + "...";
        }
        return builder.toString();
    }

    /**
     * Requires an idle session. A friend with unconnected calls (unConCall above 0) opens the VoIP
     * log instead of calling; otherwise the session's call state is flagged as calling, an
     * analytics event is recorded and the VoIP call starts with the friend's name.
     */
    private void callFriendDirectly(Friend friend) {
        AppSession session = user;
        if (!session.isIdle) {
            showErrorDialog(-4, null);
            return;
        }
        if (friend.unConCall > 0) {
            Intent intent = new Intent(this, FriendVoipLogActivity.class);
            intent.putExtra("kexinId", friend.kID);
            intent.putExtra("nickName", friend.getName());
            startActivity(intent);
            return;
        }
        session.getCallState().isCalling = true;
        if (user.isIdle) {
            GaTracker.trackEvent(this, "phone_ga", "Friends", "make_call", null);
            PhoneSmsUtil.startVoipCall(this, friend, friend.getName());
            return;
        }
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(StringRes.not_connected_title);
        messageDialog.showMessage(StringRes.not_connected_message);
        messageDialog.setExtraButton(StringRes.ok, null);
        messageDialog.show();
    }

    /**
     * The body runs only after requestPermissions returns true; onGranted calls this method again
     * with the same number, so the call resumes after a grant. Android 13 and later ask only for
     * audio, earlier versions also for storage.
     */
    public final void callWithTelviVex(final String number) {
        if (!requestPermissions("SearchContactFriendActivitySelectPhoneToCall", "microphone", true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[]{"android.permission.RECORD_AUDIO"}
                        : new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        callWithTelviVex(number);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanently) {
                    }
                })) {
            return;
        }
        ArrayList list = CallPlanDao.getPhoneList(
                String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_min");
        // No number with minutes shows the install alert; exactly one, with the SIM option off,
        // calls straight away; otherwise a chooser opens with the SIM option and its choice
        // returns under REQUEST_CALL_SELECT_PHONE.
        if (list.size() == 0) {
            installTelviVexAlert();
            return;
        }
        if (list.size() == 1 && !PhoneSmsUtil.isShowSim) {
            pendingIntent = new Intent(this, PrivateCallActivity.class);
            PhoneBean phoneBean = (PhoneBean) list.get(0);
            // A valid country code on the local bean lets PhoneNumberFormatUtil split the target
            // number into national part and country code; otherwise fixed prefix rules decide.
            if (phoneBean != null && PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
                pendingIntent.putExtra("phoneNumber", PhoneNumberFormatUtil.getNationalNumber(number));
                pendingIntent.putExtra("targetCountryCode",
                        String.valueOf(PhoneNumberFormatUtil.getCountryCode(number)));
                pendingIntent.putExtra("localNumber", ((PhoneBean) list.get(0)).phoneNumber);
                pendingIntent.putExtra("localCountryCode", String.valueOf(((PhoneBean) list.get(0)).countryCode));
            } else {
                // Country code defaults to 86. Example: "86123" becomes "123", "+86123" also
                // "123", "+1555" becomes "555" with code 1, and with an English locale "1555"
                // becomes "555" with code 1; any other number is kept whole with code 86. The
                // phoneNumber extra is the code followed by the national digits, e.g. "1555".
                String countryCode = "86";
                String nationalNumber;
                if (number.startsWith("86")) {
                    nationalNumber = number.substring(2, number.length()).trim();
                } else if (number.startsWith("+86")) {
                    nationalNumber = number.substring(3, number.length()).trim();
                } else if (number.startsWith("+1")) {
                    nationalNumber = number.substring(2, number.length()).trim();
                    countryCode = "1";
                } else if (!"en".equals(LocaleUtil.getLanguage()) || !number.startsWith("1")) {
                    nationalNumber = number;
                } else {
                    nationalNumber = number.substring(1, number.length()).trim();
                    countryCode = "1";
                }
                pendingIntent.putExtra("phoneNumber", countryCode + nationalNumber);
                pendingIntent.putExtra("targetCountryCode", countryCode);
                pendingIntent.putExtra("localNumber", ((PhoneBean) list.get(0)).phoneNumber);
                pendingIntent.putExtra("localCountryCode", String.valueOf(((PhoneBean) list.get(0)).countryCode));
            }
            startActivity(pendingIntent);
            return;
        }
        pendingIntent = new Intent(this, PrivatePhoneNumberSelectToUseActivity.class);
        pendingIntent.putExtra("title", "query_min");
        pendingIntent.putParcelableArrayListExtra("phone_list", list);
        pendingIntent.putExtra("is_show_sim", true);
        startActivityForResult(pendingIntent, REQUEST_CALL_SELECT_PHONE);
    }

    /**
     * The expiry tip only appears while the contact tab is active.
     */
    public final void showTipView() {
        if (!isContactTab) {
            return;
        }
        tipView.setVisibility(View.VISIBLE);
    }

    public final void refreshTelviVexState() {
        if (adapter.isEditMode()) {
            throw null;
        }
        throw null;
    }

    /**
     * The type picks the dialog: -4 not connected, 0 no network, 1 connection failed with the
     * not-connected text, 2 connection failed with OK and retry buttons, both without listeners;
     * any other type shows nothing.
     */
    public void showErrorDialog(int type, Bundle bundle) {
        MessageDialog messageDialog;
        switch (type) {
            case -4:
                messageDialog = new MessageDialog(this);
                messageDialog.setTitle(StringRes.not_connected_title);
                messageDialog.showMessage(StringRes.not_connected_message);
                messageDialog.setExtraButton(StringRes.ok, null);
                messageDialog.show();
                return;
            case 0:
                messageDialog = new MessageDialog(this);
                messageDialog.setTitle(StringRes.not_connected_title);
                messageDialog.showMessage(StringRes.no_network_message);
                messageDialog.setExtraButton(StringRes.ok, null);
                messageDialog.show();
                return;
            case 1:
                messageDialog = new MessageDialog(this);
                messageDialog.setTitle(StringRes.connection_failed_title);
                messageDialog.showMessage(StringRes.not_connected_message);
                messageDialog.setExtraButton(StringRes.ok, null);
                messageDialog.show();
                return;
            case 2:
                messageDialog = new MessageDialog(this);
                messageDialog.setTitle(StringRes.connection_failed_title);
                messageDialog.showMessage(StringRes.server_connect_failed_message);
                messageDialog.setCancelButton(StringRes.ok, null);
                messageDialog.setConfirmButton(StringRes.retry, null);
                messageDialog.show();
                return;
            default:
                return;
        }
    }

    public final void checkPhoneState() {
        if (user.getPhoneState().isBusy()) {
            throw null;
        }
        throw null;
    }

    /**
     * Decides whether to show the expiry tip for a private number and refreshes the header; a
     * deactivated account returns at once. A manual call first marks the bean on the tip button as
     * 2, so the automatic path never tips it again.
     */
    public final synchronized void showTelviVexTip(boolean isManual) {
        if (user.getMyProfile().readHasDeactivate(this)) {
            return;
        }
        CMTracer.debug("FriendActivity", "showTelviVexTip isManual = " + isManual);
        if (isManual) {
            PhoneBean tag = (PhoneBean) tipButton.getTag();
            if (tag != null && tipStateMap.containsKey(tag)) {
                tipStateMap.put(tag, 2);
            }
        }
        // The adapter is told whether any private number exists before the list is filtered below.
        List list = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        adapter.setHasTelviVex(list != null && !list.isEmpty());
        refreshTelviVexState();
        // Without a plan, only beans with status 4 and a positive expireTime stay; if none stay,
        // the tip is hidden and the header falls back to the default phone. The loop runs from the
        // end so removals do not shift the indexes still to be visited.
        if (!CallPlanDao.hasPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()))) {
            for (int i = list.size() - 1; i >= 0; i--) {
                PhoneBean bean = (PhoneBean) list.get(i);
                if (bean.status != 4) {
                    list.remove(bean);
                } else if ((long) bean.expireTime <= 0L) {
                    list.remove(bean);
                }
            }
            if (list.isEmpty()) {
                tipView.setVisibility(View.GONE);
                showProfileInfo(CallPlanDao.getDefaultPhone(String.valueOf(AppSession.getInstance().getCurrentUserId())));
                return;
            }
        }
        PhoneBean expiringPhone = null;
        PhoneBean primaryBean = null;
        // Each remaining bean enters tipStateMap at 0 if it is new, and the last bean with
        // primaryFlag becomes primaryPhone and the header phone.
        if (list != null && !list.isEmpty()) {
            for (PhoneBean bean : (List<PhoneBean>) list) {
                if (bean.primaryFlag) {
                    this.primaryPhone = bean;
                    primaryBean = bean;
                }
                if (!tipStateMap.containsKey(bean)) {
                    tipStateMap.put(bean, 0);
                }
            }
        }
        showProfileInfo(primaryBean);
        // An automatic call while the tip is already showing only refreshes that tip; otherwise
        // the tip is hidden and a new candidate is sought.
        if (!isManual && tipView.getVisibility() == View.VISIBLE) {
            refreshCallTip();
            return;
        }
        tipView.setVisibility(View.GONE);
        if (tipStateMap.isEmpty()) {
            return;
        }
        // take the first number that expires within a week and has not been tipped yet
        while (list.size() > 0) {
            // A candidate has at most 7 days left by DateUtil.msToDays, an expireTime other than
            // -0.5, a status other than 7 and a tip state of 0 or none; beans in front of it are
            // dropped. Example: beans with 30 and 3 days left, both at state 0, pick the second.
            PhoneBean bean = (PhoneBean) list.get(0);
            if (DateUtil.msToDays((long) bean.expireTime) <= 7 && bean.expireTime != -0.5 && bean.status != 7
                    && (!tipStateMap.containsKey(bean) || tipStateMap.get(bean).intValue() == 0)) {
                list.remove(0);
                expiringPhone = bean;
                break;
            }
            list.remove(0);
        }
        if (expiringPhone == null) {
            return;
        }
        int days = DateUtil.msToDays((long) expiringPhone.expireTime);
        String number = expiringPhone.formatNationalNumber();
        phoneText.setText(number);
        tipButton.setText(StringRes.renew);
        tipButton.setTag(expiringPhone);
        // Zero or fewer days shows the expired colour, text and renew-now; 1 to 7 days shows the
        // day count. Since a candidate has at most 7 days, one branch always runs, marking the
        // bean 1 and showing the tip if the contact tab is active.
        if (days <= 0) {
            tipStateMap.put(expiringPhone, 1);
            tipText.setTextColor(getResources().getColor(ColorRes.tip_expired));
            tipText.setText(StringRes.number_expired);
            tipButton.setText(StringRes.renew_now);
            showTipView();
        } else if (days <= 7) {
            tipStateMap.put(expiringPhone, 1);
            tipText.setTextColor(getResources().getColor(ColorRes.tip_expiring));
            tipText.setText(getString(StringRes.number_expires_in_days, Integer.valueOf(days)));
            showTipView();
        }
    }

    /**
     * Runs its body only when requestPermissions returns true, with onGranted calling it again. It
     * needs a stored bean for the number with a display name and national number; when the
     * relevant list (minutes for calls, texts otherwise) is empty only renew and cancel are
     * offered, otherwise a neutral button uses another number.
     */
    public final void showUnusableDialog(final String phone, final boolean isCallButton) {
        if (requestPermissions("SearchContactFriendActivityShowUnuseableDlg", "microphone", true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[]{"android.permission.RECORD_AUDIO"}
                        : new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        showUnusableDialog(phone, isCallButton);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanently) {
                    }
                })) {
            PhoneBean bean = CallPlanDao.getPhoneBean(
                    String.valueOf(AppSession.getInstance().getCurrentUserId()), phone);
            if (bean != null && !StringHelper.isEmpty(bean.displayName)
                    && !StringHelper.isEmpty(bean.formatNationalNumber())) {
                String messageDesc = getString(StringRes.number_unusable_format,
                        bean.displayName + bean.formatNationalNumber());
                final ArrayList callList = CallPlanDao.getPhoneList(
                        String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_min");
                final ArrayList textList = CallPlanDao.getPhoneList(
                        String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_text");
                if ((isCallButton ? callList.size() : textList.size()) == 0) {
                    MessageDialog md = new MessageDialog(this);
                    md.setTitle(StringRes.number_unusable_title);
                    md.showMessageText(messageDesc);
                    md.setConfirmButton(StringRes.renew_plan, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pendingIntent = new Intent(SearchContactFriendActivity.this,
                                    PrivatePhoneNumberManagerActivity.class);
                            startActivity(pendingIntent);
                        }
                    });
                    md.setCancelButton(StringRes.dialog_cancel, null);
                    md.show();
                    return;
                }
                PromptDialog promptDialog = new PromptDialog(this);
                promptDialog.setTitle(StringRes.number_unusable_title);
                promptDialog.setMessageText(messageDesc);
                promptDialog.setPositiveButton(StringRes.renew_plan, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingIntent = new Intent(SearchContactFriendActivity.this,
                                PrivatePhoneNumberManagerActivity.class);
                        startActivity(pendingIntent);
                    }
                });
                if (isCallButton) {
                    promptDialog.setNeutralButton(StringRes.call_with_other_number, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One number with minutes calls selectedFriend's history number from
                            // it directly; several open the chooser, whose answer
                            // REQUEST_SELECT_PHONE_CALL handles with the same selectedFriend.
                            if (callList.size() == 1) {
                                pendingIntent = new Intent(SearchContactFriendActivity.this, PrivateCallActivity.class);
                                pendingIntent.putExtra("phoneNumber", selectedFriend.historyBean.countryCodeText);
                                pendingIntent.putExtra("targetCountryCode",
                                        String.valueOf(selectedFriend.historyBean.areaCodeValue));
                                pendingIntent.putExtra("localNumber", ((PhoneBean) callList.get(0)).phoneNumber);
                                pendingIntent.putExtra("localCountryCode",
                                        String.valueOf(((PhoneBean) callList.get(0)).countryCode));
                                startActivity(pendingIntent);
                                return;
                            }
                            pendingIntent = new Intent(SearchContactFriendActivity.this,
                                    PrivatePhoneNumberSelectToUseActivity.class);
                            pendingIntent.putExtra("title", "query_min");
                            pendingIntent.putParcelableArrayListExtra("phone_list", callList);
                            startActivityForResult(pendingIntent, REQUEST_SELECT_PHONE_CALL);
                        }
                    });
                } else {
                    promptDialog.setNeutralButton(StringRes.text_with_other_number, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One texting number opens the chat with selectedFriend's number at
                            // once; several open the chooser, which is started without a request
                            // code.
                            if (textList.size() == 1) {
                                PhoneSmsUtil.openBriveToChat(SearchContactFriendActivity.this,
                                        selectedFriend.historyBean.countryCodeText,
                                        ((PhoneBean) textList.get(0)).phoneNumber,
                                        selectedFriend.historyBean.displayText);
                                return;
                            }
                            pendingIntent = new Intent(SearchContactFriendActivity.this,
                                    PrivatePhoneNumberSelectToUseActivity.class);
                            pendingIntent.putExtra("title", "query_text");
                            pendingIntent.putExtra("phone_number", selectedFriend.historyBean.countryCodeText);
                            pendingIntent.putExtra("friendName", selectedFriend.historyBean.displayText);
                            pendingIntent.putExtra("from", "friendActivity");
                            pendingIntent.putParcelableArrayListExtra("phone_list", textList);
                            startActivity(pendingIntent);
                        }
                    });
                }
                promptDialog.setNegativeButton(StringRes.cancel, null);
                promptDialog.show();
            }
        }
    }

    /**
     * Call-plan users get a dialog whose button opens the number manager; others get the
     * private-number tips text, where the choose-number action is set through setCancelButton and
     * the cancel label through setConfirmButton.
     */
    public void installTelviVexAlert() {
        if (CallPlanDao.isCallPlanUser("" + myUserId)) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(StringRes.no_private_number_title);
            messageDialog.showMessage(StringRes.no_private_number_message);
            messageDialog.setExtraButton(StringRes.get_number, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchContactFriendActivity.this,
                            PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent);
                }
            });
            messageDialog.show();
            return;
        }
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(StringRes.no_private_number_title);
        messageDialog.showMessageText(PrivateNumberTips.getMessage(this));
        messageDialog.setConfirmButton(StringRes.cancel, null);
        messageDialog.setCancelButton(StringRes.choose_number, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchContactFriendActivity.this, PrivateSelectPhoneNumberActivity.class);
                startActivity(intent);
            }
        });
        messageDialog.show();
    }

    public final synchronized void onCallLogChanged() {
    }

    /**
     * Re-reads the bean on the tip button unless it is marked 2 and shows the tip with fresh text:
     * zero or fewer days as expired, 1 to 7 as expiring. A bean with more days left goes to
     * showTelviVexTip(true), which marks it 2 so this method leaves it alone afterwards.
     */
    public final void refreshCallTip() {
        PhoneBean tag = (PhoneBean) tipButton.getTag();
        if (tag != null && (!tipStateMap.containsKey(tag) || tipStateMap.get(tag).intValue() != 2)) {
            PhoneBean bean = CallPlanDao.getPhoneBean(
                    String.valueOf(AppSession.getInstance().getCurrentUserId()), tag.phoneNumber);
            if (bean != null) {
                int days = DateUtil.msToDays((long) bean.expireTime);
                tipButton.setTag(bean);
                tipButton.setText(StringRes.renew);
                showTipView();
                if (days <= 0) {
                    tipButton.setText(StringRes.renew_now);
                    tipText.setTextColor(getResources().getColor(ColorRes.tip_expired));
                    tipText.setText(StringRes.number_expired);
                    return;
                }
                if (days <= 7) {
                    tipText.setTextColor(getResources().getColor(ColorRes.tip_expiring));
                    tipText.setText(getString(StringRes.number_expires_in_days, Integer.valueOf(days)));
                    return;
                }
                showTelviVexTip(true);
            }
        }
    }

    /**
     * While the rating prompt is due, each touch cancels and re-posts message 555819301 with a
     * 5000 ms delay, so the prompt appears only after five seconds without a touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (RatePromptUtil.shouldShowCommentDialog()) {
            uiHandler.removeMessages(555819301);
            uiHandler.sendEmptyMessageDelayed(555819301, 5000L);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs only after requestPermissions returns true, with onGranted calling it again. The call
     * goes to selectedFriend's history number and area code from the given history's local number
     * and secondary area code, so selectedFriend must already be set, as the history-row click
     * does.
     */
    public final void callHistory(final HistoryBean history) {
        if (!requestPermissions("SearchContactFriendActivityClickCall", "microphone", true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[]{"android.permission.RECORD_AUDIO"}
                        : new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        callHistory(history);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanently) {
                    }
                })) {
            return;
        }

        Intent intent = new Intent(this, PrivateCallActivity.class);
        intent.putExtra("phoneNumber", selectedFriend.historyBean.countryCodeText);
        intent.putExtra("targetCountryCode", String.valueOf(selectedFriend.historyBean.areaCodeValue));
        intent.putExtra("localNumber", history.phoneNumber);
        intent.putExtra("localCountryCode", String.valueOf(history.secondaryAreaCode));
        startActivity(intent);
    }

    /**
     * Turns the row position in the tag into a contact index by subtracting the friend count, one
     * extra row and the invite-friend count. Example: 3 friends, 2 invite friends and position 8
     * give 8 - 3 - 1 - 2 = 2.
     */
    public final void telviVexAction(View v) {
        int index = (Integer) v.getTag();
        index = index - (friendList == null ? 0 : friendList.size()) - 1;
        index = index - (inviteFriends != null ? inviteFriends.size() : 0);

        if (inSearchMode) {
            if (filteredContacts != null && index > filteredContacts.size() - 1) {
                return;
            }
            Contact contact = (Contact) filteredContacts.get(index);
        } else {
            Contact contact = (Contact) contactList.get(index);
        }
        throw null;
    }

    /**
     * Opens messaging for a contact from its row position, with the same index arithmetic as
     * telviVexAction. Several numbers open the number chooser, answered under
     * REQUEST_CHOOSE_PHONE. A single number with unread messages, counted in the
     * hidden_contact_message tag, opens the first unread group: type 10 as a chat with the group
     * owner, type 9 as an SMS compose.
     */
    public final void contactAction(View v) {
        int index = (Integer) v.getTag();
        // Same position-to-index arithmetic as telviVexAction.
        index = index - (friendList == null ? 0 : friendList.size()) - 1;
        index = index - (inviteFriends == null ? 0 : inviteFriends.size());
        Contact contact;
        if (inSearchMode) {
            // In search mode a null filtered list or an index past its end returns without action;
            // outside it contactList is indexed directly.
            if (filteredContacts == null || index > filteredContacts.size() - 1) {
                return;
            }
            contact = (Contact) filteredContacts.get(index);
        } else {
            contact = (Contact) contactList.get(index);
        }

        if (contact == null || contact.numbers == null || contact.numbers.isEmpty()) return;
        if (contact.numbers.size() == 1) {
            Object tag = v.getTag(IdRes.hidden_contact_message);
            int unreadCount = tag != null ? (Integer) tag : 0;
            pendingContact = contact;
            if (unreadCount > 0) {
                Iterator iterator = ChatGroupMessageTable.getUnreadGroupsByGroupId(
                        "" + ((PhoneEntry) pendingContact.numbers.get(0)).number).entrySet().iterator();
                String groupOwnerId;
                int groupType;
                if (iterator.hasNext()) {
                    ChatGroup group = (ChatGroup) ((Map.Entry) iterator.next()).getValue();
                    groupOwnerId = group.groupOwnerId;
                    groupType = group.groupType;
                } else {
                    groupOwnerId = "";
                    groupType = -1;
                }

                if (pendingContact != null && !StringHelper.isEmpty(groupOwnerId) && -1 != groupType) {
                    List entries = pendingContact.numbers;
                    if (entries != null && entries.get(0) != null) {
                        if (10 == groupType) {
                            PhoneSmsUtil.openBriveToChat(this,
                                    "" + ((PhoneEntry) pendingContact.numbers.get(0)).number, groupOwnerId,
                                    pendingContact.getDisplayName(this));
                            return;
                        }
                        if (9 == groupType) {
                            PhoneSmsUtil.openSmsComposeWithNumber(this,
                                    ((PhoneEntry) pendingContact.numbers.get(0)).number);
                        }
                    }
                }
            } else {
                // With no unread messages, lastTime is read as a friend kID: 0 lets the user pick
                // one of their own numbers to text from (answered under REQUEST_SMS_SELECT_PHONE),
                // any other value opens that friend's group chat when the friend is found.
                long friendKid = contact.lastTime;
                if (friendKid == 0L) {
                    String phone = ((PhoneEntry) contact.numbers.get(0)).number;
                    PhoneSmsUtil.selectPhoneNumberToUse(myUserId, "FriendActivity_ContactsSms", REQUEST_SMS_SELECT_PHONE, phone, this);
                    return;
                }
                if (friendList != null) {
                    Friend friend = friendList.getByKid(friendKid);
                    if (friend != null) {
                        PhoneSmsUtil.openGroupChat(this, friend.userId);
                    }
                }
            }
        } else {
            Intent intent = new Intent(this, ChoosePhoneNumberToCallActivity.class);
            intent.putExtra("contactId", contact.contactId);
            intent.putExtra("isHidden", contact.local);
            startActivityForResult(intent, REQUEST_CHOOSE_PHONE);
            overrideTransition();
        }
    }

    /**
     * Routes results by request code; flows that opened a chooser continue here from the shared
     * pending fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 1 passes result 2 on to this activity's own caller.
            case 1:
                if (resultCode == 2) {
                    setResult(2);
                }
                return;
            case REQUEST_EDIT_PROFILE:
                if (resultCode == RESULT_OK) {
                    refreshAvatar();
                }
                return;
            case REQUEST_CALL_LOG:
                return;
            // Code 4 reacts only to result 5, the value of RESULT_CALL_LOG_CHANGED.
            case 4:
                if (resultCode != 5) {
                    return;
                }
                onCallLogChanged();
                return;
            case REQUEST_CALL_NUMBER:
                if (resultCode == RESULT_OK) {
                    PhoneSmsUtil.callNumber(this, data.getStringExtra("phoneNumber"));
                }
                return;
            case REQUEST_SMS_NUMBER:
                if (resultCode == RESULT_OK) {
                    String number = data.getStringExtra("phoneNumber");
                    if (PhoneSmsUtil.isShowSim) {
                        PhoneSmsUtil.openSmsComposeWithNumber(this, number);
                        return;
                    }
                    Toast.makeText(this, StringRes.sim_unavailable, Toast.LENGTH_SHORT).show();
                }
                return;
            // SMS number choice: a non-empty own number opens a chat from it to pendingPhone, or
            // to pendingContact's first number when pendingPhone is empty; no own number falls
            // back to the SMS composer. Both pending fields are then cleared so a later result
            // cannot reuse them.
            case REQUEST_SMS_SELECT_PHONE:
                if (RESULT_OK == resultCode) {
                    String localPhone = data.getStringExtra("phone_number");
                    if (localPhone != null && !"".equals(localPhone)) {
                        if (StringHelper.isEmpty(pendingPhone) && pendingContact != null
                                && pendingContact.numbers != null && pendingContact.numbers.get(0) != null) {
                            PhoneSmsUtil.openBriveToChat(this,
                                    "" + ((PhoneEntry) pendingContact.numbers.get(0)).number, localPhone,
                                    pendingContact.getDisplayName(this));
                        } else {
                            PhoneSmsUtil.openBriveToChat(this, pendingPhone, localPhone, pendingPhone);
                        }
                    } else if (StringHelper.isEmpty(pendingPhone) && pendingContact != null
                            && pendingContact.numbers != null && pendingContact.numbers.get(0) != null) {
                        PhoneSmsUtil.openSmsCompose(this, "" + ((PhoneEntry) pendingContact.numbers.get(0)).number);
                    } else {
                        PhoneSmsUtil.openSmsCompose(this, pendingPhone);
                    }
                    pendingPhone = null;
                    pendingContact = null;
                }
                return;
            // Call number choice: the SIM item calls through the phone when the SIM is shown, else
            // a toast appears; a private number needs login and builds the call like
            // callWithTelviVex, again preferring pendingPhone over pendingContact's first number.
            case REQUEST_CALL_SELECT_PHONE:
                if (RESULT_OK == resultCode) {
                    PhoneBean phoneItem = (PhoneBean) data.getParcelableExtra("phone_item");
                    String number;
                    if (StringHelper.isEmpty(pendingPhone) && pendingContact != null) {
                        number = ((PhoneEntry) pendingContact.numbers.get(0)).number;
                    } else {
                        number = pendingPhone;
                    }
                    if (!StringHelper.isEmpty(phoneItem.filterString) && phoneItem.filterString.equals("is_show_sim")) {
                        if (PhoneSmsUtil.isShowSim) {
                            PhoneSmsUtil.callNumber(this, number);
                        } else {
                            Toast.makeText(this, StringRes.sim_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (PhoneUtils.showLoginRequiredAlert(this)) {
                            return;
                        }
                        Intent intent = new Intent(this, PrivateCallActivity.class);
                        if (PhoneNumberFormatUtil.isCountryCodeValid(phoneItem.countryCode)) {
                            intent.putExtra("phoneNumber", PhoneNumberFormatUtil.getNationalNumber(number));
                            intent.putExtra("targetCountryCode",
                                    String.valueOf(PhoneNumberFormatUtil.getCountryCode(number)));
                            intent.putExtra("localCountryCode", String.valueOf(phoneItem.countryCode));
                            intent.putExtra("localNumber", phoneItem.phoneNumber);
                        } else {
                            // Same prefix rules as callWithTelviVex: a number matching no
                            // rule keeps code 86 and its digits unchanged.
                            String countryCode = "86";
                            if (number.startsWith("86")) {
                                number = number.substring(2, number.length()).trim();
                            } else if (number.startsWith("+86")) {
                                number = number.substring(3, number.length()).trim();
                            } else if (number.startsWith("+1")) {
                                number = number.substring(2, number.length()).trim();
                                countryCode = "1";
                            } else if ("en".equals(LocaleUtil.getLanguage()) && number.startsWith("1")) {
                                number = number.substring(1, number.length()).trim();
                                countryCode = "1";
                            }
                            intent.putExtra("phoneNumber", countryCode + number);
                            intent.putExtra("targetCountryCode", countryCode);
                            intent.putExtra("localCountryCode", String.valueOf(phoneItem.countryCode));
                            intent.putExtra("localNumber", phoneItem.phoneNumber);
                        }
                        startActivity(intent);
                    }
                    pendingPhone = null;
                    pendingContact = null;
                }
                return;
            case REQUEST_HISTORY_SELECT_PHONE:
                // History SMS choice needs selectedFriend with history: an own number opens a chat
                // from it, none opens the composer for the history number; selectedFriend is then
                // cleared.
                if (RESULT_OK == resultCode && selectedFriend != null && selectedFriend.historyBean != null) {
                    String localPhone = data.getStringExtra("phone_number");
                    if (localPhone != null && !"".equals(localPhone)) {
                        HistoryBean historyBean = selectedFriend.historyBean;
                        PhoneSmsUtil.openBriveToChat(this, historyBean.countryCodeText, localPhone,
                                historyBean.getDisplayName());
                    } else {
                        PhoneSmsUtil.openSmsComposeWithNumber(this, selectedFriend.historyBean.countryCodeText);
                    }
                    selectedFriend = null;
                }
                return;
            case REQUEST_CONTACTS:
                if (!showAll) {
                    throw null;
                }
                return;
            // The chosen number is kept in pendingPhone before calling, so
            // REQUEST_CALL_SELECT_PHONE can read it if the call needs a chooser.
            case REQUEST_SELECT_PHONE:
                if (resultCode == RESULT_OK) {
                    pendingPhone = data.getStringExtra("phoneNumber");
                    callWithTelviVex(pendingPhone);
                }
                return;
            // Continues contactAction's several-numbers path: the chosen number becomes
            // pendingPhone and the user then picks which own number to text from.
            case REQUEST_CHOOSE_PHONE:
                if (resultCode == RESULT_OK) {
                    pendingPhone = data.getStringExtra("phoneNumber");
                    PhoneSmsUtil.selectPhoneNumberToUse(myUserId, "FriendActivity_ContactsSms", REQUEST_SMS_SELECT_PHONE, pendingPhone, this);
                }
                return;
            // Contact detail: outside search mode, a successful result reloads contactList from
            // the session into displayContacts and the adapter.
            case REQUEST_CONTACT_DETAIL:
                if (resultCode == RESULT_OK && showAll) {
                    if (inSearchMode) {
                        clearPendingState();
                    } else {
                        contactList = AppSession.getInstance().getContactList();
                        displayContacts.clear();
                        addContacts(contactList);
                        adapter.updateData(friendList, inviteFriends, false, displayContacts);
                        adapter.notifyDataSetChanged();
                    }
                }
                if (!showAll) {
                    throw null;
                }
                return;
            case REQUEST_EDIT_HIDDEN:
                // In search mode, the empty page is switched only when its visibility disagrees
                // with whether contactList is empty.
                if (!showAll && contactList.isEmpty() && emptyPage.getVisibility() == View.INVISIBLE) {
                    updateListVisibility(true);
                }
                if (!showAll && !contactList.isEmpty() && emptyPage.getVisibility() == View.VISIBLE) {
                    updateListVisibility(false);
                }
                clearPendingState();
                displayContacts.clear();
                addContacts(contactList);
                throw null;
            // Import menu result: type 3 opens manual contact creation and type 1 the import
            // screen; another type or no data does nothing.
            case REQUEST_PULL_IN:
                if (data != null) {
                    int type = data.getIntExtra("type", -1);
                    if (type == 3) {
                        Intent localContacts = new Intent(this, AddContactsActivity.class);
                        localContacts.putExtra("Contacts", false);
                        startActivityForResult(localContacts, REQUEST_ADD_CONTACTS);
                        return;
                    }
                    if (type == 1) {
                        startActivityForResult(new Intent(this, ImportContactsActivity.class), REQUEST_IMPORT_CONTACTS);
                    }
                }
                return;
            // After a contact is added the list is rebuilt and scrolled to the new contact's place
            // in displayContacts; a contact not found leaves the position at the list size.
            case REQUEST_ADD_CONTACTS: {
                if (resultCode != RESULT_OK) return;
                clearPendingState();

                long contactId = data.getExtras().getLong("contactId");
                refreshFriendsList();
                if (displayContacts != null && displayContacts.size() > 0) {
                    int position = 0;
                    Iterator iterator = displayContacts.iterator();
                    while (iterator.hasNext() && contactId != ((Contact) iterator.next()).contactId) {
                        position++;
                    }
                    stretchListView.setSelection(position);
                } else {
                    updateListVisibility(true);
                }
                throw null;
            }
            // Imported contacts reload the list; any invite phones returned are copied into
            // invitePhones, the returned list is cleared and the invite prompt opens.
            case REQUEST_IMPORT_CONTACTS:
                if (resultCode == RESULT_OK) {
                    if (!showAll && contactList.isEmpty() && emptyPage.getVisibility() == View.INVISIBLE) {
                        updateListVisibility(true);
                    }
                    if (!showAll && !contactList.isEmpty() && emptyPage.getVisibility() == View.VISIBLE) {
                        updateListVisibility(false);
                    }

                    clearPendingState();
                    displayContacts.clear();
                    addContacts(contactList);
                    adapter.updateData(friendList, inviteFriends, false, displayContacts);
                    adapter.notifyDataSetChanged();

                    if (data != null) {
                        ArrayList<String> phones = data.getStringArrayListExtra("InvitePhones");
                        if (phones == null || phones.isEmpty()) return;
                        invitePhones.addAll(phones);
                        phones.clear();
                        startActivityForResult(new Intent(this, PopNeedSendInviteSMSActivity.class), REQUEST_INVITE);
                    }
                }
                return;
            // Choosing button 1 in the invite prompt starts ContactLoader with the held numbers;
            // invitePhones is cleared after each of these results.
            case REQUEST_SEND_INVITE_SMS:
            case REQUEST_INVITE:
                if (resultCode == RESULT_OK && data != null && data.getIntExtra("WhichBtn", 0) == 1) {
                    new ContactLoader(this, invitePhones).start();
                }
                invitePhones.clear();
                return;
            // Calls selectedFriend's history number from the own number chosen in the selector
            // opened by showUnusableDialog.
            case REQUEST_SELECT_PHONE_CALL:
                if (RESULT_OK == resultCode) {
                    PhoneBean phoneBean = (PhoneBean) data.getParcelableExtra("phone_item");
                    pendingIntent = new Intent(this, PrivateCallActivity.class);
                    pendingIntent.putExtra("phoneNumber", selectedFriend.historyBean.countryCodeText);
                    pendingIntent.putExtra("targetCountryCode", String.valueOf(selectedFriend.historyBean.areaCodeValue));
                    pendingIntent.putExtra("localNumber", phoneBean.phoneNumber);
                    pendingIntent.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
                    startActivity(pendingIntent);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Acts only on the main list in search mode with results; the row's tag in searchList picks
     * the screen: 1 opens friend details, 6 opens the private contact detail if the contact is
     * still in the session's contact list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == IdRes.contact_friend_list && inSearchMode) {
            Intent intent = new Intent(this, PrivateContactDetailActivity.class);
            contactList = AppSession.getInstance().getContactList();
            if (searchResults != null && !searchResults.isEmpty()) {
                if (searchList == null || position <= searchList.size() - 1) {
                    if (((TaggedValue) searchList.get(position)).type == 1) {
                        openFriendDetails((Friend) ((TaggedValue) searchList.get(position)).payload);
                        return;
                    }
                    if (((TaggedValue) searchList.get(position)).type == 6) {
                        Contact contact = (Contact) ((TaggedValue) searchList.get(position)).payload;
                        if (contact != null && contactList.getById(contact.contactId) != null) {
                            intent.putExtra("contacts_id", contact.contactId);
                            intent.putExtra("contacts_from", contact.local);
                            CMTracer.error("FriendActivity",
                                    "start ContactsDetailsShowActivity1 from friendactivity.contact, hidden");
                            startActivityForResult(intent, REQUEST_CONTACT_DETAIL);
                        }
                    }
                }
            }
        }
    }

    /**
     * History rows follow the friend rows and one more row, at positions friendList.size()+2
     * through friendList.size()+1+historySize. Example: 3 friends and 2 history entries accept
     * positions 5 and 6. The view holder's userId picks the history entry whose number and name go
     * to the delete menu.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int historySize = inviteList.size();
        if (parent.getId() == IdRes.contact_friend_list && position > friendList.size() + 1
                && position <= friendList.size() + 1 + historySize) {
            FriendAdapter.ViewHolder holder = (FriendAdapter.ViewHolder) view.getTag();
            Friend friend = inviteList.getFriend(holder.userId);
            if (friend == null) {
                return false;
            }
            HistoryBean historyBean = friend.historyBean;
            showCallMenu(historyBean.countryCodeText, historyBean.getDisplayName());
            return true;
        }
        return false;
    }

    /**
     * One number opens the SMS composer when the SIM is available, else a toast; several open the
     * chooser answered under REQUEST_SMS_NUMBER; a contact without numbers does nothing.
     */
    public final void showCallChoices(Contact contact) {
        List entries = contact.numbers;
        if (entries != null && !entries.isEmpty()) {
            if (contact.numbers.size() == 1) {
                if (PhoneSmsUtil.isShowSim) {
                    PhoneSmsUtil.openSmsComposeWithNumber(this, ((PhoneEntry) contact.numbers.get(0)).number);
                    return;
                }
                Toast.makeText(this, StringRes.sim_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, ChoosePhoneNumberToCallActivity.class);
            intent.putExtra("contactId", contact.contactId);
            intent.putExtra("isHidden", contact.local);
            startActivityForResult(intent, REQUEST_SMS_NUMBER);
            overrideTransition();
        }
    }

    /**
     * A contact with status above 0 opens its call log; otherwise one number is called directly
     * and several go through the chooser answered under REQUEST_CALL_NUMBER.
     */
    public final void showCallLogFor(Contact contact) {
        if (contact.status > 0) {
            Intent intent = new Intent();
            intent.setClass(this, CallLogActivity.class);
            intent.putExtra("contactId", contact.contactId);
            intent.putExtra("contactName", contact.displayName);
            intent.putExtra("isHidden", contact.local);
            intent.putExtra("photoId", contact.photoId);
            startActivityForResult(intent, REQUEST_CALL_LOG);
            return;
        }
        List entries = contact.numbers;
        if (entries != null && !entries.isEmpty()) {
            if (contact.numbers.size() == 1) {
                PhoneSmsUtil.callNumber(this, ((PhoneEntry) contact.numbers.get(0)).number);
                return;
            }
            Intent intent = new Intent(this, ChoosePhoneNumberToCallActivity.class);
            intent.putExtra("contactId", contact.contactId);
            intent.putExtra("isHidden", contact.local);
            startActivityForResult(intent, REQUEST_CALL_NUMBER);
            overrideTransition();
        }
    }

    /**
     * Appends friends tagged 1 and then contacts tagged 6 to searchResults, the tags onItemClick
     * reads back. It never clears the list, so startSearchTask gives each search a new one.
     */
    public final void buildResultList() {
        if (friendList != null && friendList.size() > 0) {
            TaggedValue header;
            for (Friend friend : (Iterable<Friend>) friendList) {
                header = new TaggedValue();
                header.type = 1;
                header.payload = friend;
                searchResults.add(header);
            }
        }
        if (contactList != null && contactList.size() > 0) {
            TaggedValue taggedContact;
            for (Contact contact : (Iterable<Contact>) contactList) {
                taggedContact = new TaggedValue();
                taggedContact.type = 6;
                taggedContact.payload = contact;
                searchResults.add(taggedContact);
            }
        }
    }

    /**
     * For each group number with unread messages, finds the private contact with that phone and
     * stores the unread count in its type field; numbers with no contact are skipped.
     */
    public List loadFriendsWithPhone() {
        List results = new ArrayList<>();
        HashMap withPhone = ChatGroupMessageTable.getUnreadCountsByGroupNumber(this);
        for (Long key : (Set<Long>) withPhone.keySet()) {
            Contact contact = HiddenContactDao2.findPrivateContactByPhone("" + key.longValue(), this);
            if (contact != null) {
                contact.type = (Integer) withPhone.get(key);
                results.add(contact);
            }
        }
        return results;
    }

    /**
     * Filters the tagged list off the main thread and publishes the result to the adapter on the
     * main thread.
     */
    public class SearchFriendTask extends AsyncTask<String, Integer, List> {

        /**
         * Taken when the task is created, so a later search that replaces searchResults leaves
         * this task's input unchanged.
         */
        private final List source = searchResults;

        @Override
        public List doInBackground(String... params) {
            LinkedList list = new LinkedList<>();
            String searchString = params[0];
            // A non-empty query fills the list through FriendSearchUtil; an empty one returns the
            // empty list.
            if (searchString != null && !searchString.equals("")) {
                FriendSearchUtil.filterFriends(list, params[0], source);
                return list;
            }
            if (friendList == null && contactList == null) return list;
            buildResultList();
            return list;
        }

        @Override
        public void onPostExecute(List result) {
            adapter.setFilteredList(result, true);
            adapter.setSearchKeyword(searchText.trim());
            adapter.notifyDataSetChanged();
            inSearchMode = true;
            searchList = result;
            if (result.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Item 0 deletes all history for pendingCallee under the current user and refreshes the list
     * only when the delete reports success; any other item does nothing here.
     */
    public class DeleteListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (which == 0) {
                CMTracer.info("FriendActivity", " DeleteListener == callee:" + pendingCallee);
                if (PrivateHistoryTable.deleteHistoryByFriend(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                        pendingCallee)) {
                    refreshAdapter();
                }
            }
        }
    }
}
