/*
 * Lets the user pick recipients from friends whose public key is stored and, when the account has
 * a call plan, from phone contacts too. It then acts on the pick according to the screen that
 * started it: it opens a single or group chat, reuses or creates a circle, returns the choice to
 * the caller, or forwards a list of messages to friends, a circle or a phone number. onCreate
 * binds views in initViews before initData reads the intent extras, filters the friends, sets
 * contact mode through initContactMode and installs one of two adapters. Text typed in either
 * search field passes through searchTextWatcher to filterFriends, which runs FriendSearchTask in
 * contact mode or ContactSearchTask in friend mode and hands the result to the matching adapter on
 * the UI thread. The confirm button gathers checked ids with collectSelectedFriends and branches
 * on fromSource, while the group picker and the phone number picker report back through
 * onActivityResult with request codes 1 and 2.
 */
package ws.cysano.im.ui.friends;

import app.adapters.CheckableFriendAdapter;
import app.fenmenix.text.CallingPlans;
import app.sticker.CacheFileUtil;
import app.callforward.PhoneNumberHelper;
import app.circle.Circle;
import app.circle.CircleFactory;
import app.circle.FriendList;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import crypto.CryptoUtil;
import app.db2.AlbumDataTable;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.dialog2.MessageDialog;
import app.search2.ContactFilter;
import app.gdpr.GdprUtils;
import app.storage.MediaPathBuilder;
import app.chat3.MsgIdUtil;
import app.permission.PermissionManager;
import permission.PermissionRationaleCallback;
import phone.number.PhoneNumberFormatUtil;
import ws.cysano.im.R;
import app.search.model.ChooseFriendAdapter;
import app.search.model.FriendListAdapter;
import app.chat.timers.MessageTimeoutTask;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.DialogUtils;
import app.util.PathUtil2;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.TextUtil;
import app.solrarex.PhoneNumberUtil;
import app.solrarex.BriveToMessageSender;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.UploadTaskCreator;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.group.GroupSelectActivity;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.private_document.SyveViaShareActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseForRestActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Acts as its own click listener for the title and toolbar buttons and as the touch listener for
 * the root layout and the list; onTouch returns false, so touches still reach the normal view
 * handling.
 */
public class ChooseFriendActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Used as the log tag and also sent as the from extra when sendToPhoneNumber opens the phone
     * number picker.
     */
    private static final String TAG = "ChooseFriendActivity";

    public ImageView clearButton;
    /**
     * Adapter for friend mode (showContacts false); collectSelectedFriends reads its checked map
     * and ContactSearchTask replaces its rows.
     */
    public CheckableFriendAdapter friendAdapter;
    public ListView listView;
    public EditText searchEditText;
    /**
     * Friends of the current user whose public key CryptoUtil knows, with every id in selectedIds
     * removed; both adapters and both search tasks draw their rows from it.
     */
    public FriendList selectableFriends;
    /**
     * Rebuilt from scratch on the background thread by each ContactSearchTask run, then shown by
     * that task's onPostExecute.
     */
    public FriendList searchResults;
    public AppSession sessionManager;
    /**
     * Ids of the friends checked in this screen only; unlike selectedUserIds it never receives the
     * preselected ids, so the chat list forwarding path sends only to friends checked here.
     */
    public ArrayList selectedFriendIds;
    public View headerView;
    public RelativeLayout emptyLayout;
    public RelativeLayout groupLayout;
    /**
     * Ids taken from the intent in senderPart mode: one user id for group type 0, or the member
     * ids of the circle for group type 2; they are then copied into selectedIds.
     */
    public Set addedIds = new HashSet();
    /**
     * Ids that count as already chosen: they are removed from selectableFriends and from search
     * results so they cannot be checked again, and collectSelectedFriends appends them to
     * selectedUserIds.
     */
    public Set selectedIds = new HashSet();
    /**
     * When this equals the string fromMessageSetting, the header row is not added, contact mode is
     * forced off and updateEmptyView toggles the empty layout and the confirm button.
     */
    public String fromMessageSetting;
    public ChooseFriendAdapter contactAdapter;
    public QuickAlphabeticBar alphabeticBar;
    public FriendList friendList;
    public long groupId;
    /**
     * Name of the launching screen, read from the from extra; null means a plain start, and the
     * value selects what the confirm button and the group row do.
     */
    public String fromSource;
    /**
     * Current user id, used as the owner key for every database query and insert in this screen.
     */
    public int authorityId;
    /**
     * Parcelable list from the datas extra, passed on unchanged to the chat screen when fromSource
     * is ChatActivity.
     */
    public ArrayList datas;
    public RelativeLayout rootLayout;
    /**
     * Number of friend rows (type 1) at the front of listItems, as returned by addFriendItems.
     */
    public int headerCount = 0;
    /**
     * Number of rows that addGroupItems added from the session contact list right after the friend
     * rows; the invite contact rows that follow are not counted here.
     */
    public int contactCount = 0;
    /**
     * Full unfiltered rows for contact mode, in the order friends, session contacts, invite
     * contacts; search results are built from it without changing it.
     */
    public ArrayList listItems = new ArrayList();
    public EditText headerSearchEditText;
    public RelativeLayout searchHeaderLayout;
    /**
     * True only when initContactMode found a call plan and the launch conditions match; it selects
     * ChooseFriendAdapter over CheckableFriendAdapter and makes onResume show the alphabetic bar.
     */
    public boolean showContacts = false;
    /**
     * Own number chosen in the phone number picker (request code 2); an empty value on the path
     * for other sources opens a plain SMS compose screen.
     */
    public String phoneNumber;
    /**
     * Digits typed into the header search field, kept while the phone number picker is open so
     * that onActivityResult can address them.
     */
    public String pendingPhoneNumber;
    /**
     * Count of the numbers in phoneList; zero makes sendToPhoneNumber show the number chooser
     * dialog instead of the picker.
     */
    public int searchResultCount;
    public ArrayList phoneList;
    /**
     * Latest non-empty search text, handed to the adapters as filter text when a search task
     * finishes.
     */
    public String searchKeyword;
    /**
     * Messages to forward, read from the msgList extra only when fromSource is set;
     * forwardMessages and forwardMessagesToPhone walk it and overwrite fields of each message
     * object.
     */
    public ArrayList messageList;
    /**
     * Checked friend ids followed by the preselected ids; collectSelectedFriends refills it before
     * each confirm.
     */
    public List selectedUserIds;
    /**
     * Refreshes the chat key for single chats before messages are forwarded to them.
     */
    public ChatKeyMessenger chatForwarder = new ChatKeyMessenger();
    /**
     * Group type extra, -1 when absent; in senderPart mode the values 0 and 2 decide how the id
     * extra is read, and 10 turns on contact mode.
     */
    public int groupType;
    /**
     * When true, contact rows follow the friend rows in contact mode and the adapter is told the
     * count of own numbers.
     */
    public boolean needContacts;
    /**
     * Selects how the id extra is read: as one id string interpreted through groupType, or as a
     * serialized array of Long ids.
     */
    public boolean senderPart;

    /**
     * Appends one type 1 row to items for each non-null friend in selectableFriends and returns
     * pos plus the number of rows added; buildListItems starts at 0, so with three friends the
     * result is 3.
     */
    private int addFriendItems(int pos, ArrayList items) {
        ArrayList friends = selectableFriends;
        for (Iterator iterator = friends.iterator(); iterator.hasNext(); ) {
            Friend friend = (Friend) iterator.next();
            if (friend != null) {
                FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                pos++;
                item.friend = friend;
                item.type = 1;
                items.add(item);
            }
        }
        return pos;
    }

    /**
     * Appends type 2 rows for each contact in the session contact list that has at least one
     * number, and returns pos plus the rows added. A contact with several numbers becomes one row
     * per number: starting at pos 4, one single-number contact and one three-number contact add
     * four rows and return 8.
     */
    private int addGroupItems(int pos, ArrayList items) {
        ContactList contactList = AppSession.getInstance().getContactList();
        if (contactList != null && !contactList.isEmpty()) {
            // Sorts the returned list in place, in the order given by the contacts' own
            // comparison.
            Collections.sort(contactList);
            for (int i = 0; i < contactList.size(); i++) {
                Contact contact = (Contact) contactList.get(i);
                if (contact != null && contact.numbers != null && contact.numbers.size() > 0) {
                    int numberCount = contact.numbers.size();
                    if (numberCount > 1) {
                        for (int j = 0; j < numberCount; j++) {
                            // Each copy keeps the contact's id, flag and names but holds exactly
                            // one number, so reading the number at index 0, as onActivityResult
                            // does, yields that row's number.
                            Contact copy = new Contact();
                            copy.contactId = contact.contactId;
                            copy.local = contact.local;
                            copy.displayName = contact.displayName;
                            copy.sortKey = contact.sortKey;
                            copy.numbers.add((PhoneEntry) contact.numbers.get(j));
                            FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                            pos++;
                            item.contact = copy;
                            item.type = 2;
                            items.add(item);
                        }

                    } else {
                        // A single-number contact is added as the same object, not as a copy.
                        FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                        pos++;
                        item.contact = contact;
                        item.type = 2;
                        items.add(item);
                    }
                }
            }

        }
        return pos;
    }

    /**
     * Builds type 3 rows from the invite contacts read from the system contacts, splitting
     * multi-number contacts as addGroupItems does; copies here also keep the photo id.
     * buildListItems ignores the returned position because these rows come last.
     */
    private int addTelviVexItems(int pos, ArrayList items) {
        ArrayList contacts = SystemContactsAccess.getInviteContacts(getApplicationContext());
        if (contacts != null && !contacts.isEmpty()) {
            Collections.sort(contacts);
            for (Iterator iterator = contacts.iterator(); iterator.hasNext(); ) {
                Contact contact = (Contact) iterator.next();
                // Contacts without any number produce no row.
                if (contact == null || contact.numbers == null || contact.numbers.size() <= 0)
                    continue;
                int numberCount = contact.numbers.size();
                if (numberCount > 1) {
                    for (int k = 0; k < numberCount; k++) {
                        Contact copy = new Contact();
                        copy.contactId = contact.contactId;
                        copy.photoId = contact.photoId;
                        copy.local = contact.local;
                        copy.displayName = contact.displayName;
                        copy.sortKey = contact.sortKey;
                        copy.numbers.add((PhoneEntry) contact.numbers.get(k));
                        FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                        pos++;
                        item.contact = copy;
                        item.type = 3;
                        items.add(item);
                    }

                } else {
                    FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                    pos++;
                    item.contact = contact;
                    item.type = 3;
                    items.add(item);
                }
            }
        }
        return pos;
    }

    /**
     * When the session's isIdle flag is set, opens the private number manager unless a phone call
     * is in progress, in which case nothing happens; otherwise shows the network-unavailable
     * dialog.
     */
    private void checkTelviVex() {
        if (AppSession.getInstance().isIdle) {
            if (PhoneUtils.isInCall(this)) {
                return;
            }
            Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
        } else {
            MessageDialog d = new MessageDialog(this);
            d.setTitle(R.string.string_network_not_available_title);
            d.showMessage(R.string.string_network_not_available);
            d.setExtraButton(R.string.dialog_OK, null);
            d.show();
        }
    }

    /**
     * Forwards messageList to the circle picked in GroupSelectActivity, always as group type 3.
     */
    private void sendMessagesToChatGroup(long id) {
        forwardMessages(id, 3);
    }

    /**
     * Must run after initViews, because it adds the header to listView, sets the adapter on it and
     * attaches the group row listener. It reads the intent, fills addedIds and selectedIds, builds
     * selectableFriends, then picks contact or friend mode and installs the adapter.
     */
    private void initData() {
        sessionManager = AppSession.getOrCreateInstance(this);
        authorityId = sessionManager.getCurrentUserId();
        friendList = sessionManager.getOwnedFriends();
        Intent intent = getIntent();
        // Kept only to be passed on to the chat screen on the ChatActivity share path.
        datas = intent.getParcelableArrayListExtra("datas");
        fromSource = intent.getStringExtra("from");
        fromMessageSetting = intent.getStringExtra("fromMessageSetting");
        groupType = intent.getIntExtra("groupType", -1);
        needContacts = intent.getBooleanExtra("isNeedContactsInForwardView", false);
        senderPart = intent.getBooleanExtra("senderPart", false);
        // Without a from extra, messageList stays null; the forwarding methods are reached only on
        // paths where fromSource is ChatListViewActivity.
        if (fromSource != null)
            messageList = (ArrayList) intent.getSerializableExtra("msgList");
        if (senderPart) {
            // In senderPart mode the id extra is a string: group type 0 parses it as one user id,
            // and group type 2 loads the member ids of that circle; other types add nothing. A
            // missing or non-numeric id makes Long.parseLong throw.
            if (groupType != 0) {
                if (groupType == 2) {
                    List list = CircleMemberDao.listData1Values(Long.parseLong(intent.getStringExtra("id")), this);
                    if (list != null)
                        addedIds.addAll(list);
                }
            } else {
                groupId = Long.parseLong(intent.getStringExtra("id"));
                addedIds.add(Long.valueOf(groupId));
            }
            // Copies the ids so that the preselected people are filtered out of the list below.
            if (addedIds != null)
                selectedIds.addAll(addedIds);
        } else {
            // Otherwise the id extra is a serialized array whose elements are cast to Long; a
            // missing extra leaves selectedIds empty.
            Object[] ids = (Object[]) intent.getSerializableExtra("id");
            List idList = null;
            if (ids != null) {
                idList = new ArrayList();
                for (int i = 0; i < ids.length; i++)
                    idList.add((Long) ids[i]);

            }
            if (idList != null)
                selectedIds.addAll(idList);
        }
        // Only friends with a known public key become selectable; addIfAbsent stops a friend
        // listed twice from producing two rows.
        CryptoUtil cryptoUtil = new CryptoUtil();
        selectableFriends = new FriendList();
        if (friendList != null) {
            for (Iterator iterator = friendList.iterator(); iterator.hasNext(); ) {
                Friend friend = (Friend) iterator.next();
                if (friend != null && cryptoUtil.hasFriendPubKey(friend.userId))
                    selectableFriends.addIfAbsent(friend);
            }

        }
        // Removes preselected friends through the iterator, which avoids a
        // ConcurrentModificationException while walking the same list.
        for (Iterator iterator = selectableFriends.iterator(); iterator.hasNext(); ) {
            Friend friend = (Friend) iterator.next();
            if (selectedIds.contains(Long.valueOf(friend.userId)))
                iterator.remove();
        }

        // Has to run before the adapter is chosen, because it sets showContacts and loads
        // phoneList.
        initContactMode();
        if (fromMessageSetting == null || !"fromMessageSetting".equals(fromMessageSetting)) {
            // The header holds the group row and the header search field; it is added before
            // setAdapter, which ListView on older platform levels requires.
            listView.addHeaderView(headerView);
            updateGroupLayoutVisibility();
        }
        if (showContacts) {
            // phoneList may be null; searchResultCount then stays 0, and sendToPhoneNumber later
            // shows the chooser dialog.
            if (phoneList != null)
                searchResultCount = phoneList.size();
            buildListItems();
            contactAdapter = new ChooseFriendAdapter(this, listItems, headerCount, contactCount, selectableFriends, alphabeticBar);
            listView.setAdapter(contactAdapter);
            if (needContacts)
                contactAdapter.setCallCount(searchResultCount);
        } else {
            friendAdapter = new CheckableFriendAdapter(this, selectableFriends, new EmptyViewListener());
            listView.setAdapter(friendAdapter);
        }
        // Opens GroupSelectActivity after a one-second double-tap guard. For the listed source
        // screens it waits for a result with request code 1, which onActivityResult turns into a
        // share result or a forward; other sources just open the group screen.
        groupLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (ClickGuard.isFastClickWithin(1000L))
                    return;
                Intent intent = new Intent();
                intent.putExtra("from", fromSource);
                intent.setClass(ChooseFriendActivity.this, GroupSelectActivity.class);
                if (fromSource != null
                        && (fromSource.equals("ShareActivity")
                        || fromSource.equals("AlbumCameraActivity")
                        || fromSource.equals("ChatListViewActivity")
                        || fromSource.equals("NewNoteActivity")
                        || fromSource.equals("PasswordDetalisActivity")
                        || fromSource.equals("SyveViaShareActivity") || fromSource
                        .equals("ChatActivity"))) {
                    startActivityForResult(intent, 1);
                } else {
                    startActivity(intent);
                }
            }
        });
        // Fresh lists for the confirm step; collectSelectedFriends clears and refills them on each
        // confirm.
        selectedUserIds = new ArrayList();
        selectedFriendIds = new ArrayList();

    }

    /**
     * Binds the views and listeners; both search fields share searchTextWatcher, so typing in
     * either one filters the same list.
     */
    private void initViews() {
        emptyLayout = (RelativeLayout) findViewById(R.id.layGnone);
        clearButton = (ImageView) findViewById(R.id.clear_search_btn);
        clearButton.setOnClickListener(this);
        findViewById(R.id.ButtonBack).setOnClickListener(this);
        findViewById(R.id.add_friend_button).setOnClickListener(this);
        findViewById(R.id.private_number_button).setOnClickListener(this);
        findViewById(R.id.title_button_right).setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.searchEdit);
        searchEditText.addTextChangedListener(searchTextWatcher);
        listView = (ListView) findViewById(R.id.list);
        // Inflated without a parent, because initData hands the view to listView.addHeaderView
        // rather than attaching it here.
        headerView = getLayoutInflater().inflate(R.layout.choose_friend_header, null);
        searchHeaderLayout = (RelativeLayout) headerView.findViewById(R.id.method_header);
        headerSearchEditText = (EditText) headerView.findViewById(R.id.editText1);
        headerSearchEditText.addTextChangedListener(searchTextWatcher);
        groupLayout = (RelativeLayout) headerView.findViewById(R.id.group_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        rootLayout.setOnTouchListener(this);
        listView.setOnTouchListener(this);
        // When the user starts dragging the list, focus is taken off the focused view, such as a
        // search field.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View focused = ChooseFriendActivity.this.getCurrentFocus();
                    if (focused != null) {
                        focused.clearFocus();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
    }

    /**
     * Rebuilds listItems and a new ChooseFriendAdapter after the contacts permission is granted,
     * so contact rows read under the permission appear; in friend mode it does nothing. The list
     * is cleared first because buildListItems only appends.
     */
    private void refreshSearchAdapter() {
        if (showContacts) {
            listItems.clear();
            buildListItems();
            contactAdapter = new ChooseFriendAdapter(this, listItems, headerCount, contactCount, selectableFriends, alphabeticBar);
            listView.setAdapter(contactAdapter);
            if (needContacts) {
                contactAdapter.setCallCount(searchResultCount);
            }
        }
    }

    /**
     * Routes search text to the filter for the current mode: empty text restores the full list at
     * once, while non-empty text starts a background task. searchKeyword is set after execute, yet
     * the task's onPostExecute runs later on the UI thread and sees the new value.
     */
    private void filterFriends(String s) {
        if (showContacts) {
            if (StringHelper.isEmpty(s)) {
                // Restores the unfiltered rows together with their stored friend and contact
                // counts.
                contactAdapter.updateItems(listItems, headerCount, contactCount, alphabeticBar);
                contactAdapter.setSearchMode(false);
            } else {
                (new FriendSearchTask()).execute(new String[]{
                        s
                });
                searchKeyword = s;
            }
        } else if (StringHelper.isEmpty(s)) {
            friendAdapter.setFriends(selectableFriends);
            friendAdapter.setFilterMode(false);
            friendAdapter.notifyDataSetChanged();
        } else {
            (new ContactSearchTask()).execute(new String[]{
                    s
            });
            searchKeyword = s;
        }
    }

    /**
     * Adds a type 1 row to items for each friend in listItems that matches s and returns how many
     * were added. s is upper-cased; a friend matches when its sort key or name contains it, or
     * when its characters equal the first letters of the leading words of the sort key. For
     * example, keyword AD matches sort key ABC DEF, since A and D start the first two words.
     */
    private int filterFriendsByName(ArrayList items, String s) {
        FriendList matched = new FriendList();
        String keyword = s.toUpperCase();
        if (keyword != null && !keyword.equals("")) {
            FriendList notMatched = new FriendList();
            // Reads friend rows from listItems, not from items, so each search starts from the
            // full list.
            for (Iterator iterator = listItems.iterator(); iterator.hasNext(); ) {
                FriendListAdapter.ListItem item = (FriendListAdapter.ListItem) iterator.next();
                if (item == null || item.type != 1)
                    continue;
                Friend friend = item.friend;
                if (friend != null) {
                    // Fills a missing sort key from the name and stores it on the shared Friend
                    // object, so later searches reuse it.
                    if (StringHelper.isEmpty(friend.sortKey))
                        friend.sortKey = TextUtil.decodeText(friend.getName());
                    // The name is compared without upper-casing, so only upper-case letters in the
                    // name can match the keyword.
                    if (friend.sortKey.contains(keyword) || friend.getName().contains(keyword))
                        matched.addIfAbsent(friend);
                    else
                        notMatched.addIfAbsent(friend);
                }
            }
            // match the keyword against the initials of the sort key
            for (Iterator iterator = notMatched.iterator(); iterator.hasNext(); ) {
                Friend friend = (Friend) iterator.next();
                String[] initials = friend.sortKey.split(" ");
                // A keyword longer than the number of words cannot match by initials; each keyword
                // character is checked against the first letter of the word at the same position.
                if (initials.length >= keyword.length()) {
                    for (int i = 0; i < keyword.length(); i++) {
                        if (keyword.charAt(i) != initials[i].charAt(0))
                            break;
                        // The friend is added only once the last keyword character has matched,
                        // since any mismatch breaks out of the loop first.
                        if (i == keyword.length() - 1)
                            matched.addIfAbsent(friend);
                    }
                }
            }

        }
        // Rows are appended in the order found: substring matches first, then initials matches.
        int count = 0;
        for (Iterator iterator = matched.iterator(); iterator.hasNext(); ) {
            Friend friend = (Friend) iterator.next();
            if (friend != null) {
                FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                count++;
                item.friend = friend;
                item.type = 1;
                items.add(item);
            }
        }

        return count;
    }

    /**
     * Saves each message in messageList as a new outgoing message in the chat with id (a friend
     * for group type 0, a circle for 3) and starts sending it. The chat row is looked up once and
     * created if missing, and each message is restamped and inserted. Each message is then sent
     * directly or handed to an upload task according to its type. For group types other than 0 and
     * 3 the messages are stored, but nothing is sent or uploaded.
     */
    private void forwardMessages(long id, int groupType) {
        // Refreshes the chat key before anything is inserted; it acts only for group type 0.
        forwardToChat(groupType, id);
        String chatterName = "";
        Circle circle = null;
        ChatGroup chatGroup;
        int groupdb;
        if (groupType == 0) {
            // The id must belong to an owned friend, since the name is read from the lookup
            // result; forwardToFriends supplies ids from the same friend list.
            Friend friend = sessionManager.getOwnedFriends().getByUserId(id);
            chatterName = friend.getName();
        } else {
            // A circle that is not found leaves the name empty and circle null, which skips every
            // circle send below.
            circle = sessionManager.getFriendRequests().findCircle(id);
            if (circle != null) {
                chatterName = circle.name;
            }
        }
        chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(this, id, groupType, authorityId);
        groupdb = 0;
        for (int i = 0; i < messageList.size(); i++) {
            ChatGroupMessage msg = (ChatGroupMessage) messageList.get(i);
            // The chat row is resolved on the first message only, so all forwarded messages share
            // one groupdb id; a new row gets lock level 1 and lock time 5, the same defaults the
            // messages get when no row existed.
            if (i == 0) {
                if (chatGroup != null) {
                    groupdb = chatGroup.id;
                }
                if (groupdb == 0) {
                    ChatGroup cGroup = new ChatGroup();
                    cGroup.authorityId = authorityId;
                    cGroup.groupName = chatterName;
                    cGroup.groupType = groupType;
                    cGroup.groupId = id + "";
                    cGroup.groupOwnerId = sessionManager.getMyProfile().userId
                            + "";
                    cGroup.lastLockLevel = 1;
                    cGroup.lastLockTime = 5;
                    groupdb = ChatGroupTableOperation.insertChatGroup(cGroup, this);
                }
            }
            // Type 100 becomes 0, 102 becomes 2 and 103 becomes 3 before the message is saved and
            // dispatched.
            if (100 == msg.messageType) {
                msg.messageType = 0;
            } else if (102 == msg.messageType) {
                msg.messageType = 2;
            } else if (103 == msg.messageType) {
                msg.messageType = 3;
            }
            msg.chatGroupId = groupdb;
            msg.kexinId = id + "";
            msg.chatterName = chatterName;
            // Each message gets a new Jucore message id, the current time and the self flag, so
            // the forwarded copy is a fresh outgoing message rather than an update of the source.
            msg.isReadedFlag = 10;
            msg.time = DateUtil.nowDateTime();
            msg.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            msg.isSelf = 1;
            // Lock settings come from the existing chat row, or default to 1 and 5 when the row
            // was created here; lockTime is kept as a string and parsed back for the upload calls.
            if (chatGroup != null) {
                msg.lockLevel = chatGroup.lastLockLevel;
                msg.lockTime = chatGroup.lastLockTime + "";
            } else {
                msg.lockLevel = 1;
                msg.lockTime = 5 + "";
            }
            msg.readedCount = 0;
            msg.deleteCount = 0;
            // forwardFileMessage and forwardCompressedMessage later update this saved row by
            // jucoreMsgId, so it has to be inserted first.
            ChatGroupMessageTable.insertMessage(msg, this, authorityId);
            UploadTaskCreator uploadTaskCreator = new UploadTaskCreator();
            // Types 0 and 17 are sent directly. In a circle the sender id is the owner parsed from
            // the existing chat row, or the current user when the row was just created; an owner
            // id that is 0 or cannot be parsed leaves the message unsent.
            if (0 == msg.messageType
                    || 17 == msg.messageType
                    || 100 == msg.messageType) {
                MsgIdUtil msgIdUtil = new MsgIdUtil();
                if (groupType == 0) {
                    msgIdUtil.sendSingleMessage(msg, id, sessionManager.getMyProfile().userId, groupType);
                } else if (3 == groupType && circle != null) {
                    long circleCreatorId = 0;
                    if (chatGroup != null) {
                        try {
                            circleCreatorId = Long.parseLong(chatGroup.groupOwnerId);
                        } catch (Exception e) {
                            // an unparsable owner id leaves the message unsent
                        }
                    } else {
                        circleCreatorId = sessionManager.getMyProfile().userId;
                    }
                    if (0 != circleCreatorId) {
                        msgIdUtil.sendGroupMessage(msg, id, circleCreatorId, groupType);
                    }
                }
                // Every directly sent message except type 17 gets a timeout task keyed by its new
                // message id.
                if (17 != msg.messageType) {
                    new MessageTimeoutTask(msg.jucoreMsgId, this).schedule();
                }
            } else if (18 == msg.messageType) {
                if (groupType == 0) {
                    uploadTaskCreator.createFileTask(msg, (int) sessionManager.getMyProfile().publicUserId, id, groupType, sessionManager.getMyProfile().userId, authorityId);
                } else if (3 == groupType && circle != null) {
                    uploadTaskCreator.createFileTask(msg, (int) sessionManager.getMyProfile().publicUserId, id, groupType, circle.creatorId, authorityId);
                }
            } else if (5 == msg.messageType) {
                // Type 5 first copies its two files and records them in the database and album,
                // then gets an upload task.
                forwardFileMessage(msg, id, groupType, chatGroup);
                if (groupType == 0) {
                    uploadTaskCreator.createUploadTaskFromMessage(msg, (int) sessionManager.getMyProfile().publicUserId, id, groupType, sessionManager.getMyProfile().userId, authorityId);
                } else if (3 == groupType && circle != null) {
                    uploadTaskCreator.createUploadTaskFromMessage(msg, (int) sessionManager.getMyProfile().publicUserId, id, groupType, circle.creatorId, authorityId);
                }
            } else if (3 == msg.messageType) {
                // Type 3 passes the message path, sub path and parsed lock time to the upload
                // task.
                if (groupType == 0) {
                    uploadTaskCreator.addUploadTaskWithExtra(msg.message, (int) sessionManager.getMyProfile().publicUserId, id, msg.lockLevel, groupType, 3,
                            msg.id, sessionManager.getMyProfile().userId,
                            msg.jucoreMsgId, authorityId, msg.subPath, Integer.parseInt(msg.lockTime));
                } else if (3 == groupType && circle != null) {
                    uploadTaskCreator.addUploadTaskWithExtra(msg.message, (int) sessionManager.getMyProfile().publicUserId, id, msg.lockLevel, groupType, 3,
                            msg.id, circle.creatorId,
                            msg.jucoreMsgId, authorityId, msg.subPath, Integer.parseInt(msg.lockTime));
                }
            } else if (61 == msg.messageType) {
                // Type 61 goes to the document upload task with the same ids.
                if (groupType == 0) {
                    uploadTaskCreator.addDocumentUploadTask(msg.message, (int) sessionManager.getMyProfile().publicUserId, id, msg.lockLevel, groupType, msg.messageType,
                            msg.id, sessionManager.getMyProfile().userId,
                            msg.jucoreMsgId, authorityId, Integer.parseInt(msg.lockTime), msg.subPath);
                } else if (3 == groupType && circle != null) {
                    uploadTaskCreator.addDocumentUploadTask(msg.message, (int) sessionManager.getMyProfile().publicUserId, id, msg.lockLevel, groupType, msg.messageType,
                            msg.id, circle.creatorId,
                            msg.jucoreMsgId, authorityId, Integer.parseInt(msg.lockTime), msg.subPath);
                }
            } else {
                // Every other type, including 2 after remapping, goes to the composite upload
                // task; type 2 first has its files copied by forwardCompressedMessage.
                if (2 == msg.messageType) {
                    forwardCompressedMessage(msg, id, groupType, chatGroup);
                }
                if (groupType == 0) {
                    uploadTaskCreator.addCompositeUploadTask(msg.message, (int) sessionManager.getMyProfile().publicUserId, id, msg.lockLevel, groupType, msg.messageType,
                            msg.id, sessionManager.getMyProfile().userId,
                            msg.jucoreMsgId, authorityId, Integer.parseInt(msg.lockTime));
                } else if (3 == groupType && circle != null) {
                    uploadTaskCreator.addCompositeUploadTask(msg.message, (int) sessionManager.getMyProfile().publicUserId, id, msg.lockLevel, groupType, msg.messageType,
                            msg.id, circle.creatorId,
                            msg.jucoreMsgId, authorityId, Integer.parseInt(msg.lockTime));
                }
            }

        }
    }

    /**
     * Forwards the whole messageList to each non-null friend as a single chat. The same message
     * objects are restamped for each friend, so after the loop their fields hold the last friend's
     * values.
     */
    public final void forwardToFriends(List friends) {
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = (Friend) friends.get(i);
            if (friend != null)
                forwardMessages(friend.userId, 0);
        }

    }

    // Copies the record and sync files of the message and saves them to the album
    public final void forwardFileMessage(ChatGroupMessage msg, long id,
                                         int groupType, ChatGroup chatGroup) {
        // A fresh builder gives new record and sync destination paths for this copy.
        MediaPathBuilder builder = new MediaPathBuilder();
        builder.initRecordPaths();

        String messagePath = msg.message;
        String subMessagePath = msg.subPath;

        // Both the message file and its sub file must be present; otherwise nothing is copied or
        // saved.
        if (StringHelper.isEmpty(messagePath) || StringHelper.isEmpty(subMessagePath)) {
            return;
        }

        boolean b1 = CacheFileUtil.copyFile(messagePath, builder.recordPath);
        boolean b2 = CacheFileUtil.copyFile(subMessagePath, builder.syncPath);
        // If either copy fails, the method returns before the database is touched, so the saved
        // row keeps its original paths.
        if (!b1 || !b2) {
            return;
        }
        CMTracer.info(TAG, "copy success . id = " + msg.jucoreMsgId);

        // Points the saved row's message and subMessage columns at the new copies, passing each
        // path through PathUtil2.removePrefix.
        ChatGroupMessageTable.updateEncryptedColumnByMsgId(this,
                msg.jucoreMsgId, PathUtil2.removePrefix(builder.recordPath),
                "message", authorityId);

        ChatGroupMessageTable.updateEncryptedColumnByMsgId(this,
                msg.jucoreMsgId, PathUtil2.removePrefix(builder.syncPath),
                "subMessage", authorityId);

        // The owner id follows the same rule as in forwardMessages: parsed from the existing chat
        // row, or the current user when none existed; an id of 0 skips the album entry.
        long circleOwnerId = 0;
        if (chatGroup != null) {
            try {
                circleOwnerId = Long.parseLong(chatGroup.groupOwnerId);
            } catch (Exception e) {
                // an unparsable owner id skips saving
            }
        } else {
            circleOwnerId = sessionManager.getMyProfile().userId;
        }
        if (0 != circleOwnerId) {
            // forwardMessages set kexinId to the id string, so parsing it gives back the same id;
            // the entry stores the sync copy with the type value 3 and the message's duration.
            AlbumDataTable.saveChatVideo(id, groupType, builder.syncPath,
                    msg.jucoreMsgId, this, circleOwnerId, Long.parseLong(msg.kexinId),
                    3, (int) msg.fileTimeDuration);
        }
    }

    // Copies the original and compressed files of the message and saves them to the album
    public final void forwardCompressedMessage(ChatGroupMessage msg, long id,
                                               int groupType, ChatGroup chatGroup) {
        // Copies the three files of a compressed media message, points the saved row at the
        // original copy, then records the compressed copy in the album.
        MediaPathBuilder builder = new MediaPathBuilder();
        builder.initFilePaths();

        String messagePath = msg.message;
        if (StringHelper.isEmpty(messagePath)) {
            return;
        }
        // Both sibling paths are derived from the message path by replacing its first scompress;
        // if the path has no such part, replaceFirst returns it unchanged and all three copies
        // read the same file.
        String fileCompreesPath = messagePath.replaceFirst("scompress", "fcompress");

        String sourceFile = messagePath.replaceFirst("scompress", "original/encrypttmp");
        boolean b1 = CacheFileUtil.copyFile(sourceFile, builder.audioPath);
        boolean b2 = CacheFileUtil.copyFile(messagePath, builder.originalPath);
        boolean b3 = CacheFileUtil.copyFile(fileCompreesPath, builder.compressPath);
        // Any failed copy ends the method with the row and the album unchanged.
        if (!b1 || !b2 || !b3) {
            return;
        }

        ChatGroupMessageTable.updateEncryptedColumnByMsgId(this,
                msg.jucoreMsgId, PathUtil2.removePrefix(builder.originalPath),
                "message", authorityId);

        long circleOwnerId = 0;
        if (chatGroup != null) {
            try {
                circleOwnerId = Long.parseLong(chatGroup.groupOwnerId);
            } catch (Exception e) {
                // an unparsable owner id skips saving
            }
        } else {
            circleOwnerId = sessionManager.getMyProfile().userId;
        }
        if (0 != circleOwnerId) {
            // Stores the compressed copy with type value 0 and duration 0.
            AlbumDataTable.saveChatVideo(id, groupType, builder.compressPath,
                    msg.jucoreMsgId, this, circleOwnerId, Long.parseLong(msg.kexinId)
                    , 0, 0);
        }
    }

    /**
     * Makes the same three copies as forwardCompressedMessage and updates the row's message
     * column, but adds no album entry; forwardMessagesToPhone uses it for type 102 messages.
     */
    public final void forwardAlbumMessage(ChatGroupMessage msg) {
        MediaPathBuilder builder = new MediaPathBuilder();
        builder.initFilePaths();

        String messagePath = msg.message;
        if (StringHelper.isEmpty(messagePath)) {
            return;
        }
        String fileCompreesPath = messagePath.replaceFirst("scompress", "fcompress");

        String sourceFile = messagePath.replaceFirst("scompress", "original/encrypttmp");
        boolean b1 = CacheFileUtil.copyFile(sourceFile, builder.audioPath);
        boolean b2 = CacheFileUtil.copyFile(messagePath, builder.originalPath);
        boolean b3 = CacheFileUtil.copyFile(fileCompreesPath, builder.compressPath);
        if (!b1 || !b2 || !b3) {
            return;
        }

        ChatGroupMessageTable.updateEncryptedColumnByMsgId(this,
                msg.jucoreMsgId, PathUtil2.removePrefix(builder.originalPath),
                "message", authorityId);
    }

    /**
     * Asks for the contacts permission and rebuilds the contact mode list when it is granted; a
     * denial leaves the list as built.
     */
    private void requestContactPermission() {
        requestPermissions("ChooseFriendActivity", "contact", true,
                new String[]{Manifest.permission.READ_CONTACTS}, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        refreshSearchAdapter();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean deniedByUser) {
                    }
                });
    }

    /**
     * Returns the first circle whose members are exactly the selected friends, or null when none
     * matches or the list is null.
     */
    public final Circle findMatchingGroup(ArrayList circleList, List selectedIds) {
        if (circleList != null) {
            for (Iterator iterator = circleList.iterator(); iterator.hasNext(); ) {
                Circle circle = (Circle) iterator.next();
                if (isSameMembers(circle, selectedIds))
                    return circle;
            }
        }
        return null;
    }

    /**
     * Loads the circle's member ids and compares them with the friends' ids as sets: the sizes
     * must be equal and every friend id present. Members 5 and 7 match friends 7 and 5, while
     * members 5, 7 and 9 fail on size before any id is checked.
     */
    public final boolean isSameMembers(Circle circle, List selectedIds) {
        List members = CircleMemberDao.listData1Values(circle.circleId, this);
        if (members != null) {
            if (members.size() == selectedIds.size()) {
                for (Iterator iterator = selectedIds.iterator(); iterator.hasNext(); ) {
                    Friend friend = (Friend) iterator.next();
                    if (!members.contains(Long.valueOf(friend.userId)))
                        return false;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Maps ids to Friend objects from friendList, the full owned friend list, so preselected ids
     * that belong to friends are included; ids with no friend are dropped and the order is kept.
     */
    public final List toFriendList(List userIds) {
        List filtered = new ArrayList();
        long userId;
        Friend friend;
        for (Iterator iterator = userIds.iterator(); iterator.hasNext(); ) {
            userId = ((Long) iterator.next()).longValue();
            friend = friendList.getByUserId(userId);
            if (friend != null)
                filtered.add(friend);
        }

        return filtered;
    }

    // Collects the ids of the checked friends, plus the preselected ids
    public final void collectSelectedFriends() {
        // Both lists are cleared so that repeated confirms do not pile up ids.
        selectedUserIds.clear();
        selectedFriendIds.clear();
        // The map is keyed by user id; the long is boxed to Long for the lookup, and a missing or
        // false entry counts as unchecked.
        HashMap checkedMap = showContacts ? contactAdapter.getSelectedMap() : friendAdapter.getCheckedMap();
        for (int i = 0; i < selectableFriends.size(); i++) {
            Friend f = (Friend) selectableFriends.get(i);
            long userId = f.userId;
            Boolean isSelected = (Boolean) checkedMap.get(userId);
            if (isSelected != null && isSelected) {
                selectedUserIds.add(Long.valueOf(userId));
                selectedFriendIds.add(Long.valueOf(userId));
            }
        }
        // Preselected ids go only into selectedUserIds, after the checked ones.
        if (!selectedIds.isEmpty()) {
            selectedUserIds.addAll(selectedIds);
        }

    }

    /**
     * Acts only in message setting mode: with no selectable friends, the empty layout and the
     * confirm button are hidden, otherwise both are shown; in other modes they stay as set
     * elsewhere.
     */
    public final void updateEmptyView() {
        if ("fromMessageSetting".equals(fromMessageSetting)) {
            if (selectableFriends != null && emptyLayout != null) {
                if (selectableFriends.size() == 0) {
                    emptyLayout.setVisibility(View.GONE);
                    findViewById(R.id.title_button_right).setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.title_button_right).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Appends rows to listItems, which callers clear first when rebuilding. With 4 friends and 6
     * contact rows, headerCount is 4, addGroupItems returns 10, contactCount is 6, and the invite
     * rows start at position 10. Without needContacts only friend rows are added, and contactCount
     * keeps its previous value.
     */
    public final void buildListItems() {
        headerCount = addFriendItems(0, listItems);
        if (needContacts) {
            int index = addGroupItems(headerCount, listItems);
            contactCount = index - headerCount;
            addTelviVexItems(index, listItems);
        }
    }

    /**
     * Shown when a number cannot be formatted or fails the China or US check.
     */
    public void showInvalidNumberDialog() {
        MessageDialog d = new MessageDialog(this);
        d.setTitle(R.string.string_invalid_phone_number_title);
        d.showMessageText(this.getResources().getString(R.string.string_invalid_phone_number));
        d.setExtraButton(R.string.dialog_OK, null);
        d.show();
    }

    /**
     * Turns the confirm action toward the number typed in the header search field. Only its digits
     * are kept, and numbers outside China or the US are refused unless billing is enabled. With no
     * own numbers the chooser dialog appears; otherwise the digits are saved and the number picker
     * opens with request code 2.
     */
    public final void sendToPhoneNumber() {
        String s = headerSearchEditText.getText().toString();
        if (!StringHelper.isEmpty(s)) {
            String newTo = PhoneNumberUtil.keepDigitsOnly(s);
            boolean isChinaOrUs = PhoneNumberUtil.isChinaOrUsNumber(newTo);
            boolean enabled = CallingPlans.isBillingEnabled();
            if (!isChinaOrUs && !enabled) {
                MessageDialog mdialog = new MessageDialog(this);
                mdialog.setTitle(R.string.string_invalid_phone_number_title);
                mdialog.showMessageText(this.getResources().getString(R.string.string_phone_number_usa_or_china_only));
                mdialog.setExtraButton(R.string.dialog_OK, null);
                mdialog.show();
                return;
            }
            if (searchResultCount == 0) {
                showPhoneNumberChooser();
            } else {
                pendingPhoneNumber = newTo;
                Intent intent = new Intent(this, PrivatePhoneNumberSelectToUseForRestActivity.class);
                intent.putExtra("from", TAG);
                intent.putExtra("is_show_sim", false);
                intent.putExtra("title", "query_text");
                intent.putParcelableArrayListExtra("phone_list", CallPlanDao.getPhoneList(authorityId + "", "query_text"));
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Only single chats (group type 0) get their chat key refreshed; other types do nothing.
     */
    public final void forwardToChat(int groupType, long groupId) {
        if (groupType == 0) {
            chatForwarder.refreshChatKey(groupId, 0L, groupType, this, authorityId);
        }
    }

    /**
     * Forwards messageList as outgoing messages to the phone number id, sent from the own number
     * userId. The chat row is keyed by both numbers and created with lock level 3 and lock time 0
     * when missing. isChinese selects separator formatting for the recipient; otherwise a short
     * number, or a parsed country code and remainder, forms the recipient string.
     */
    public final void forwardMessagesToPhone(long id, int groupType, long userId, boolean isChinese) {
        int groupdb = 0;
        String chatterName = "";
        ChatGroup group = ChatGroupTableOperation.getChatGroupByKeys(this, id, userId, groupType, authorityId);
        if (group == null) {
            group = new ChatGroup();
            group.authorityId = authorityId;
            group.groupType = groupType;
            group.groupId = id + "";
            group.groupOwnerId = userId + "";
            group.lastLockLevel = 3;
            group.lastLockTime = 0;
            groupdb = ChatGroupTableOperation.insertChatGroup(group, this);
        } else {
            groupdb = group.id;
        }
        // Builds the recipient string used for sending; msg.chatterName below still gets the raw
        // id.
        if (isChinese) {
            chatterName = PhoneNumberFormatUtil.formatNumberWithSeparator(String.valueOf(id));
        } else {
            // Short numbers use 1 as the country code, giving 1|id; other numbers become code|rest
            // when the PSTN conversion succeeds and stay empty otherwise, in which case the
            // messages are stored without being sent.
            if (PhoneNumberUtil.isShortNumber(id + "")) {
                chatterName = "1" + "|" + id;
            } else {
                PhoneNumberHelper helper = new PhoneNumberHelper();
                PSTNPhoneNumber phoneNumber = helper.toPstnNumber(id + "", PhoneNumberUtil.getCountryCodeOf(id + ""));
                if (phoneNumber != null) {
                    chatterName = phoneNumber.countryCode + "|" + phoneNumber.remainNum;
                }
            }
        }
        for (int i = 0; i < messageList.size(); i++) {
            ChatGroupMessage msg = (ChatGroupMessage) messageList.get(i);
            msg.chatGroupId = groupdb;
            msg.kexinId = id + "";
            msg.chatterName = id + "";
            // Type 102 messages whose read flag is already 10 or 11 are skipped entirely and not
            // even stored; other 102 messages get flag 12, and all other types get flag 10.
            if (102 == msg.messageType) {
                if (11 == msg.isReadedFlag
                        || 10 == msg.isReadedFlag) {
                    continue;
                }
                msg.isReadedFlag = 12;
            } else {
                msg.isReadedFlag = 10;
            }
            msg.time = DateUtil.nowDateTime();
            msg.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            msg.isSelf = 1;
            ChatGroupMessageTable.insertMessage(msg, this, authorityId);
            // Type 102 messages also get their files copied before the send.
            if (102 == msg.messageType) {
                forwardAlbumMessage(msg);
            }
            if (!StringHelper.isEmpty(chatterName)) {
                BriveToMessageSender.send(chatterName, group.groupOwnerId, this, msg);
            }
        }
    }

    /**
     * Contact mode shows the header search row and hides the empty layout; friend mode does the
     * reverse.
     */
    public final void updateViewVisibility() {
        if (showContacts) {
            searchHeaderLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            searchHeaderLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the group row when at least one circle has a non-empty name and hides it otherwise; a
     * null circle list leaves it as it was.
     */
    public final void updateGroupLayoutVisibility() {
        ArrayList circleList = CircleDao.getAuthorityCircles(this);
        if (circleList != null) {
            int groupNum = 0;
            for (Iterator iterator = circleList.iterator(); iterator.hasNext(); ) {
                Circle circle = (Circle) iterator.next();
                if (circle != null && !StringHelper.isEmpty(circle.name))
                    groupNum++;
            }

            if (groupNum > 0)
                groupLayout.setVisibility(View.VISIBLE);
            else
                groupLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the user's phone numbers and decides contact mode. It needs a call plan and either
     * group type 10, no source screen, or the chat list as source; message setting mode turns it
     * off again.
     */
    public final void initContactMode() {
        phoneList = CallPlanDao.getPhoneList(authorityId + "", "query_text");
        if (CallPlanDao.hasCallPlan(authorityId + "")) {
            if (10 == groupType
                    || fromSource == null
                    || "ChatListViewActivity".equals(fromSource)) {
                showContacts = true;
            }
            if ("fromMessageSetting".equals(fromMessageSetting)) {
                showContacts = false;
            }
        }
    }

    /**
     * With a call plan, the dialog's OK button opens the number manager. Without one, the dialog
     * shows text from GdprUtils, and its cancel button, not the confirm button, opens the number
     * selection screen.
     */
    public void showPhoneNumberChooser() {
        if (CallPlanDao.hasCallPlan(authorityId + "")) {
            MessageDialog d = new MessageDialog(this);
            d.setTitle(R.string.string_invalid_number_title);
            d.showMessage(R.string.string_invalid_number_content);
            d.setExtraButton(R.string.dialog_OK, new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ChooseFriendActivity.this, PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent);
                }

            });
            d.show();
        } else {
            MessageDialog d = new MessageDialog(this);
            d.setTitle(R.string.string_invalid_number_title);
            d.showMessageText(GdprUtils.getFirstValue(this));
            d.setConfirmButton(R.string.string_invalid_number_get, null);
            d.setCancelButton(R.string.dialog_cancel, new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ChooseFriendActivity.this, PrivateSelectPhoneNumberActivity.class);
                    startActivity(intent);
                }

            });
            d.show();
        }
    }

    /**
     * Request 1 is the group picker: the to extra decides whether a share result goes back for
     * ShareActivity, NewNoteActivity or SyveViaShareActivity, or, with a chat list source,
     * messages are forwarded to the picked circle; the screen finishes either way. Request 2 is
     * the phone number picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String to = data.getStringExtra("to");
            String groupId = data.getStringExtra("groupId");
            String groupName = data.getStringExtra("groupName");
            if (to != null
                    && (to.equals("ShareActivity")
                    || to.equals("AlbumCameraActivity")
                    || to.equals("PasswordDetalisActivity") || to
                    .equals("ChatActivity"))) {
                Intent intent = new Intent(this, ShareActivity.class);
                intent.putExtra("groupType", 3);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                setResult(RESULT_OK, intent);
            } else if (to != null && to.equals("NewNoteActivity")) {
                Intent intent = new Intent(this, NewNoteActivity.class);
                intent.putExtra("groupType", 3);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                setResult(RESULT_OK, intent);
            } else if (to != null && fromSource.equals("ChatListViewActivity")) {
                // groupId must be a numeric string; parsing a null or non-numeric value throws.
                sendMessagesToChatGroup(Long.parseLong(groupId));
            } else if (to != null && to.equals("SyveViaShareActivity")) {
                Intent intent = new Intent(this, SyveViaShareActivity.class);
                intent.putExtra("groupType", 3);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else if (requestCode == 2 && RESULT_OK == resultCode) {
            // The picked own number and its country code, which is -1 when the picker sent none.
            phoneNumber = data.getStringExtra("phone_number");
            int countryCode = data.getIntExtra("country_code", -1);
            // Contact row chosen in the adapter, if any; the contact paths below use its first
            // number, which is the row's only number when the contact was split.
            Contact contact = contactAdapter.getCurrentRecord();
            if ("ChatListViewActivity".equals(fromSource)) {
                if (contact != null && !StringHelper.isEmpty(phoneNumber)) {
                    long chatterNumber;
                    String newTo;
                    // A valid country code uses separator-free formatting and marks the number as
                    // Chinese for forwardMessagesToPhone; otherwise the number must be a China or
                    // US number and is normalized. A number that does not parse as a long closes
                    // the screen without forwarding.
                    if (-1 != countryCode && PhoneNumberFormatUtil.isCountryCodeValid(countryCode)) {
                        newTo = PhoneNumberFormatUtil.formatNumberNoSeparator(((PhoneEntry) contact.numbers
                                .get(0)).number);
                        if (StringHelper.isEmpty(newTo)) {
                            showInvalidNumberDialog();
                            return;
                        }
                        try {
                            chatterNumber = Long.parseLong(newTo);
                        } catch (NumberFormatException e) {
                            finish();
                            return;
                        }
                        forwardMessagesToPhone(chatterNumber, 10,
                                Long.parseLong(phoneNumber), true);
                    } else {
                        String originalNumber = ((PhoneEntry) contact.numbers.get(0))
                                .number;
                        if (!PhoneNumberUtil.isChinaOrUsNumber(originalNumber)) {
                            showInvalidNumberDialog();
                            return;
                        }
                        newTo = PhoneNumberUtil
                                .normalizePhoneNumber(originalNumber);
                        try {
                            chatterNumber = Long.parseLong(newTo);
                        } catch (NumberFormatException e) {
                            finish();
                            return;
                        }
                        forwardMessagesToPhone(chatterNumber, 10,
                                Long.parseLong(phoneNumber), false);
                    }
                } else if (!StringHelper.isEmpty(pendingPhoneNumber) && !StringHelper.isEmpty(phoneNumber)) {
                    long to;
                    String newTo;
                    if (-1 != countryCode && PhoneNumberFormatUtil.isCountryCodeValid(countryCode)) {
                        newTo = PhoneNumberFormatUtil.formatNumberNoSeparator(pendingPhoneNumber);
                        if (StringHelper.isEmpty(newTo)) {
                            showInvalidNumberDialog();
                            return;
                        }
                        try {
                            to = Long.parseLong(newTo);
                        } catch (NumberFormatException e) {
                            finish();
                            return;
                        }
                        forwardMessagesToPhone(to, 10, Long.parseLong(phoneNumber), true);
                    } else {
                        newTo = PhoneNumberUtil.normalizePhoneNumberLoose(pendingPhoneNumber);
                        try {
                            to = Long.parseLong(newTo);
                        } catch (NumberFormatException e) {
                            finish();
                            return;
                        }
                        forwardMessagesToPhone(to, 10, Long.parseLong(phoneNumber), false);
                    }
                }
            } else if (contact != null) {
                String name = contact.getDisplayName(this);
                String newTo;
                if (phoneNumber == null || "".equals(phoneNumber)) {
                    String number = ((PhoneEntry) contact.numbers.get(0)).number;
                    PhoneSmsUtil.openSmsCompose(this, number + "");
                } else {
                    String originalNumber = ((PhoneEntry) contact.numbers.get(0)).number;
                    if (-1 != countryCode && PhoneNumberFormatUtil.isCountryCodeValid(countryCode)) {
                        newTo = PhoneNumberFormatUtil.formatNumberNoSeparator(originalNumber);
                        if (StringHelper.isEmpty(newTo)) {
                            showInvalidNumberDialog();
                            return;
                        }
                        PhoneSmsUtil.openMcNumberChat(this, newTo, phoneNumber, name);
                    } else {
                        if (!PhoneNumberUtil.isChinaOrUsNumber(originalNumber)) {
                            showInvalidNumberDialog();
                            return;
                        }
                        PhoneSmsUtil.openBriveToChat(this, originalNumber,
                                phoneNumber, name);
                    }
                }
            } else if (!StringHelper.isEmpty(pendingPhoneNumber) && !StringHelper.isEmpty(phoneNumber)) {
                if (-1 != countryCode && PhoneNumberFormatUtil.isCountryCodeValid(countryCode)) {
                    String newTo = PhoneNumberFormatUtil.formatNumberNoSeparator(pendingPhoneNumber);
                    if (StringHelper.isEmpty(newTo)) {
                        showInvalidNumberDialog();
                        return;
                    }
                    PhoneSmsUtil.openMcNumberChat(this, newTo, phoneNumber, newTo);
                } else {
                    PhoneSmsUtil.openVirtualContactChat(this, pendingPhoneNumber,
                            phoneNumber, pendingPhoneNumber);
                }
            }
            // Every request 2 path that did not return early closes the screen.
            finish();
        }
        // Passed to the superclass for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: views are bound before initData uses them, visibility is set once
     * showContacts is known, and the permission rationale runs last so that
     * requestContactPermission can rebuild an installed adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_friend_view);
        setTitleText(getString(R.string.string_group_action_title));
        findViewById(R.id.title_button_right).setVisibility(View.VISIBLE);
        initViews();
        initData();
        updateViewVisibility();
        updateEmptyView();
        // The contacts permission is requested only after the rationale is accepted; declining it
        // does nothing here.
        DialogUtils.checkPermissionWithMessage(this, new PermissionRationaleCallback() {
            @Override
            public void onGranted() {
                requestContactPermission();
            }

            @Override
            public void onDenied() {
            }
        }, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In contact mode, image loading restarts and the alphabetic bar is bound to the list each
        // time the screen resumes; friend mode hides the bar.
        if (showContacts) {
            contactAdapter.resumeImageLoading();
            alphabeticBar.init(this);
            alphabeticBar.setListView(listView);
            alphabeticBar.setHight(alphabeticBar.getHeight());
            alphabeticBar.setVisibility(View.VISIBLE);
        } else {
            alphabeticBar.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches the toolbar buttons; the confirm button branches on fromSource and on how many
     * people were chosen.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.private_number_button) {
            checkTelviVex();
        } else if (v.getId() == R.id.add_friend_button) {
            Intent intent = new Intent();
            intent.setClass(this, AddFriendActivity.class);
            startActivity(intent);
            return;
        } else if (v.getId() == R.id.ButtonBack) {
            finish();
            return;
        } else if (v.getId() == R.id.title_button_right) {
            // A second tap within one second is ignored, so one confirm cannot start two chats or
            // groups.
            if (!ClickGuard.isFastClickWithin(1000L)) {
                Intent intent = new Intent(this, ChatListViewActivity.class);
                collectSelectedFriends();
                // Uses selectedUserIds, so preselected ids that belong to friends count as chosen
                // here.
                List selectedFriends = toFriendList(selectedUserIds);
                if (fromSource == null) {
                    // Started without a source: one person opens the single chat, several people
                    // reuse a circle with exactly those members or create one, and nobody falls
                    // back to the typed number or a prompt.
                    if (selectedFriends.size() == 1) {
                        // Start conversation.
                        Friend person = (Friend) selectedFriends.get(0);
                        intent.putExtra("groupType", 0);
                        intent.putExtra("groupId", person.userId + "");
                        intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else if (selectedFriends.size() > 1) {
                        ArrayList<Circle> circleList = CircleDao.getAuthorityCirclesFull(this);
                        Circle circle = findMatchingGroup(circleList, selectedFriends);
                        if (circle != null) {
                            // A circle also found among the session's friend request circles opens
                            // as group type 3 with the current user as owner; otherwise it opens
                            // as type 2.
                            if (sessionManager.getFriendRequests() != null && sessionManager.getFriendRequests().findCircle(circle.circleId) != null) {
                                Intent intent2 = new Intent(this, ChatListViewActivity.class);
                                intent2.putExtra("from", false);
                                intent2.putExtra("groupType", 3);
                                intent2.putExtra("groupId", circle.circleId + "");
                                intent2.putExtra("groupName", circle.name);
                                intent2.putExtra("groupOwnerId", sessionManager.getMyProfile().userId);
                                intent2.addFlags(intent2.FLAG_ACTIVITY_NEW_TASK);
                                intent2.addFlags(intent2.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                            } else {
                                Intent intent2 = new Intent(this, ChatListViewActivity.class);
                                intent2.putExtra("groupType", 2);
                                intent2.putExtra("groupId", circle.circleId + "");
                                intent2.addFlags(intent2.FLAG_ACTIVITY_NEW_TASK);
                                intent2.addFlags(intent2.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                            }
                            finish();
                        } else {
                            CircleFactory circleFactory = new CircleFactory(this);
                            // A new group opens its chat once onMemberAdded reports the circle id;
                            // onComplete shows the could-not-open dialog.
                            circleFactory.createGroup(selectedFriends, new CircleFactory.CircleCallback() {

                                @Override
                                public void onMemberAdded(long circleId) {
                                    Intent intent2 = new Intent(ChooseFriendActivity.this, ChatListViewActivity.class);
                                    intent2.putExtra("groupType", 2);
                                    intent2.putExtra("groupId", circleId + "");
                                    intent2.addFlags(intent2.FLAG_ACTIVITY_NEW_TASK);
                                    intent2.addFlags(intent2.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent2);
                                    finish();
                                }

                                @Override
                                public void onNameSet(String newName) {
                                }

                                @Override
                                public void onComplete() {
                                    MessageDialog d = new MessageDialog(ChooseFriendActivity.this);
                                    d.setTitle(R.string.sorry);
                                    d.showMessage(R.string.string_can_not_open_group);
                                    d.setExtraButton(R.string.dialog_OK, null);
                                    d.show();
                                }
                            });
                        }
                    } else {
                        // With nothing selected, text in the header search field is treated as a
                        // phone number.
                        if (!StringHelper.isEmpty(headerSearchEditText.getText().toString())) {
                            sendToPhoneNumber();
                        } else {
                            MessageDialog d = new MessageDialog(this);
                            d.setTitle(R.string.string_select_at_least_one_contact_title);
                            d.showMessage(R.string.string_select_at_least_one_contact);
                            d.setExtraButton(R.string.dialog_OK, null);
                            d.show();
                            return;
                        }

                    }
                } else if ("ShareActivity".equals(fromSource)
                        || "AlbumCameraActivity".equals(fromSource)
                        || "PasswordDetalisActivity".equals(fromSource)
                        || "NewNoteActivity".equals(fromSource)
                        || "SyveViaShareActivity".equals(fromSource)
                        || "ChatActivity".equals(fromSource)) {
                    // For share sources the chosen chat is returned to the caller, except that a
                    // ChatActivity source opens the chat directly with datas attached.
                    final Intent intent2 = new Intent(this, ShareActivity.class);
                    if (selectedFriends.size() == 1) {
                        Friend person = (Friend) selectedFriends.get(0);
                        intent2.putExtra("groupType", 0);
                        intent2.putExtra("groupId", person.userId + "");
                        if ("ChatActivity".equals(fromSource)) {
                            intent2.setClass(this, ChatListViewActivity.class);
                            intent2.putExtra("albumType", "5");
                            intent2.putParcelableArrayListExtra("datas", datas);
                            startActivity(intent2);
                            finish();
                        } else {
                            setResult(RESULT_OK, intent2);
                            finish();
                        }
                    } else if (selectedFriends.size() > 1) {
                        CircleFactory circleFactory = new CircleFactory(this);
                        // The result intent is sent from onNameSet; it carries group type 2 and
                        // the circle id only if onMemberAdded ran before it.
                        circleFactory.createGroup(selectedFriends, new CircleFactory.CircleCallback() {

                            @Override
                            public void onMemberAdded(long circleId) {
                                intent2.putExtra("groupType", 2);
                                intent2.putExtra("groupId", circleId + "");
                            }

                            @Override
                            public void onNameSet(String newName) {
                                intent2.putExtra("groupName", newName);
                                if ("ChatActivity".equals(fromSource)) {
                                    intent2.setClass(ChooseFriendActivity.this, ChatListViewActivity.class);
                                    intent2.putExtra("albumType", "5");
                                    intent2.putParcelableArrayListExtra("datas", datas);
                                    startActivity(intent2);
                                    finish();
                                } else {
                                    setResult(RESULT_OK, intent2);
                                    finish();
                                }
                            }

                            @Override
                            public void onComplete() {
                                // If the screen is already finishing, for example after onNameSet,
                                // the failure dialog is not shown.
                                if (isFinishing()) {
                                    return;
                                }
                                MessageDialog d = new MessageDialog(ChooseFriendActivity.this);
                                d.setTitle(R.string.sorry);
                                d.showMessage(R.string.string_can_not_open_group);
                                d.setExtraButton(R.string.dialog_OK, null);
                                d.show();
                            }
                        });
                    } else {
                        MessageDialog d = new MessageDialog(this);
                        d.setTitle(R.string.string_select_at_least_one_contact_title);
                        d.showMessage(R.string.string_select_at_least_one_contact);
                        d.setExtraButton(R.string.dialog_OK, null);
                        d.show();
                        return;
                    }
                } else if ("ChatListViewActivity".equals(fromSource)) {
                    // Only the ids checked in this screen are forwarded; preselected ids are left
                    // out because selectedFriendIds never holds them.
                    List selectedFriends2 = toFriendList(selectedFriendIds);
                    if (selectedFriends2.size() > 0) {
                        forwardToFriends(selectedFriends2);
                        finish();
                    } else {
                        if (!StringHelper.isEmpty(headerSearchEditText.getText().toString())) {
                            sendToPhoneNumber();
                        } else {
                            MessageDialog d = new MessageDialog(this);
                            d.setTitle(R.string.string_select_at_least_one_contact_title);
                            d.showMessage(R.string.string_select_at_least_one_contact);
                            d.setExtraButton(R.string.dialog_OK, null);
                            d.show();
                            return;
                        }
                    }
                }
            }
        } else if (v.getId() == R.id.clear_search_btn) {
            // Clearing the text triggers searchTextWatcher, which restores the full list.
            searchEditText.setText("");
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so scrolling and clicks still work.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Shared by both search fields: empty text brings the group row back when named circles exist,
     * and any text hides it while results are shown.
     */
    public TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charsequence, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence charsequence, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString();
            if (StringHelper.isEmpty(s)) {
                updateGroupLayoutVisibility();
            } else {
                groupLayout.setVisibility(View.GONE);
            }
            filterFriends(s);
        }

    };

    /**
     * Contact mode search: friend matches from filterFriendsByName come first, then contact
     * matches from ContactFilter, and the two counts tell the adapter where each part ends. The
     * counts are fields set in the background and read in onPostExecute, which AsyncTask runs on
     * the UI thread after doInBackground.
     */
    public class FriendSearchTask extends AsyncTask<String, Void, ArrayList> {
        public int matchCount = 0;
        public int pinnedCount = 0;

        @SuppressWarnings("unchecked")
        @Override
        protected ArrayList doInBackground(String... params) {
            ArrayList filteredItems = new ArrayList();

            String searchText = params[0];
            // Empty text restores all rows with the stored counts.
            if (searchText == null || searchText.equals("")) {
                // restore all items
                filteredItems.addAll(listItems);
                matchCount = contactCount;
                pinnedCount = headerCount;
            } else {
                // collect pinned items
                pinnedCount = filterFriendsByName(filteredItems, searchText);

                // collect items
                matchCount = ContactFilter.filterContacts(filteredItems, searchText, listItems);
            }
            return filteredItems;
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            // Switches the adapter to search mode with the keyword and the filtered rows;
            // listItems itself stays unchanged.
            contactAdapter.setSearchMode(true);
            contactAdapter.setFilterText(searchKeyword);
            contactAdapter.updateItems(result, pinnedCount, matchCount, alphabeticBar);
        }
    }

    /**
     * Friend-mode search. It draws from selectableFriends, and only ids in selectedIds are removed
     * afterwards. Matching uses the same substring and initials rules as filterFriendsByName.
     */
    public class ContactSearchTask extends AsyncTask<String, Void, FriendList> {

        @Override
        protected FriendList doInBackground(String... params) {
            // A new list each run, filled here on the background thread.
            searchResults = new FriendList();

            // Upper-cased once, so both matching passes compare against the same text.
            String searchText = params[0].toUpperCase();
            if (searchText == null || searchText.equals("")) {
                if (searchResults == null) {
                    return null;
                }
                searchResults.addAll(selectableFriends);
            } else {
                FriendList notMatchFriendList = new FriendList();

                for (Object item : selectableFriends) {
                    Friend friend = (Friend) item;
                    if (friend != null) {
                        // Fills a missing sort key on the shared Friend object, from this
                        // background thread.
                        if (StringHelper.isEmpty(friend.sortKey)) {
                            friend.sortKey = TextUtil.decodeText(friend.getName());
                        }
                        if (friend.sortKey.contains(searchText) || friend.getName().contains(searchText)) {
                            searchResults.addIfAbsent(friend);
                        } else {
                            notMatchFriendList.addIfAbsent(friend);
                        }
                    }
                }

                // match the search text against the initials of the sort key
                for (Object item : notMatchFriendList) {
                    Friend friend = (Friend) item;
                    String sourceSortKey = friend.sortKey;
                    String[] sortKeyArray = sourceSortKey.split(" ");
                    // Example: text AD against sort key ABC DEF splits into two words; A and D
                    // match their first letters, and the friend is added at the last character.
                    if (sortKeyArray.length >= searchText.length()) {
                        for (int i = 0; i < searchText.length(); i++) {
                            if (searchText.charAt(i) != sortKeyArray[i].charAt(0)) {
                                break;
                            } else if (i == searchText.length() - 1) {
                                searchResults.addIfAbsent(friend);
                            }
                        }
                    }
                }
            }

            for (Iterator iterator = searchResults.iterator(); iterator.hasNext(); ) {
                Friend friend = (Friend) iterator.next();
                if (selectedIds.contains(Long.valueOf(friend.userId)))
                    iterator.remove();
            }

            return searchResults;
        }

        /**
         * Replaces the adapter's rows with the result and turns on filter mode; clearing the text
         * later restores selectableFriends through filterFriends.
         */
        @Override
        protected void onPostExecute(FriendList result) {
            friendAdapter.setFriends(result);
            friendAdapter.setFilterMode(true);
            friendAdapter.setFilterText(searchKeyword);
            friendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the confirm button when the adapter reports true and hides it when it reports false.
     */
    public class EmptyViewListener implements CheckableFriendAdapter.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(boolean flag) {
            if (flag)
                findViewById(R.id.title_button_right).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.title_button_right).setVisibility(View.GONE);
        }
    }

}
