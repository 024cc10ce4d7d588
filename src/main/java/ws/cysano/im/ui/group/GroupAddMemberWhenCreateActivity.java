/*
 * Lets the user pick members for a new group from a list of three sections: friends with a stored
 * public key, then session contacts that have numbers, then device phone contacts. The list can be
 * narrowed by a background search. Pressing done calls ContactSearchHelper.createGroup, and a
 * handler then records the circle locally and sends the picked friends to the server. On the reply
 * it stores the members, notifies them and sets up the chat key. Selected entries beyond those
 * friends get an SMS invite carrying a device id fetched on a worker thread. Client callbacks are
 * bound to the handler only between onResume and onPause.
 */
package ws.cysano.im.ui.group;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.adapters.SelectableContactAdapter;
import app.analytics.Analytics2;
import app.chat3.IncomingMessageHandler;
import app.circle.CircleList;
import app.circle.Circle;
import app.circle.FriendList;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.MessageSender;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.db2.CircleMemberDao;
import app.dialog2.MessageDialog;
import permission.PermissionPromptCallback;
import app.permission.PermissionManager;
import app.profile.UserProfile;
import app.resources.DimenRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;
import contacts.ContactSearchHelper;
import crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Acts as its own click and selection listener, and funnels server replies and the device-id
 * result through handler so each step runs on the main thread.
 */
public class GroupAddMemberWhenCreateActivity extends BaseActivity
        implements View.OnClickListener, SelectableContactAdapter.SelectionListener {
    public final String logTag = "GroupAddMemberWhenCreateActivity";

    // UI
    public ListView listView;
    public RelativeLayout noResultLayout;
    public SelectableContactAdapter adapter;
    public QuickAlphabeticBar alphabeticBar;
    public EditText searchEdit;
    public RelativeLayout bottomBar;
    public ImageView cancelButton;

    public ImageView clearButton;
    public View headerView;

    public LinearLayout searchHintLayout;
    public ImageView searchIcon;

    /**
     * Full unfiltered list in section order: friends as type 1, contacts with numbers as type 2,
     * phone contacts as type 3. Ids run on across sections, e.g. 3 friends and 2 contacts take ids
     * 0 to 2 and 3 to 4, and phone contacts start at 5.
     */
    public ArrayList listItems = new ArrayList();
    public FriendList friends;
    /**
     * Friends from friends for which CryptoUtil holds a public key; only these appear as type 1
     * items.
     */
    public FriendList filteredFriends;
    /**
     * User ids (Long) of the adapter's current selection, rebuilt before each member update and
     * reused in case 9 to add members locally.
     */
    public List pickedFriendIds = null;
    public CircleList circleManager;
    /**
     * Server id of the created group, set in case 12 and returned to the caller as the NewCircleID
     * extra.
     */
    public long newCircleId;
    public Circle circle;
    public final int startMode = 0;
    /**
     * Member ids read back from CircleMemberDao after members are added; each one is sent a type
     * 29 message.
     */
    public long circleMemberIds[];
    /**
     * User ids of the GroupContacts sent to the server, in the same order as selectedContacts.
     */
    public long contactUserIds[];
    /**
     * GroupContact entries built in updateGroupMembers; case 9 reads them, so they must be set
     * before that reply is handled.
     */
    public Vector selectedContacts;

    public Jucore jucore;
    public IClientInstanceBase clientInstance;
    public MyClientInstCallback instCallback = null;

    public AppSession contactManager;

    /**
     * Size of the friend section; the adapter uses it, with phoneContactCount, to tell sections
     * apart, and SearchTask returns matching counts for filtered lists.
     */
    public int friendCount;
    public int phoneContactCount;

    /**
     * Group name from the NewGroupName intent extra; the done button does nothing while it is null
     * or empty.
     */
    public String newGroupName = null;

    public LoadingDialog progressDialog;

    /**
     * Latest search, kept so the next keystroke can cancel it before its result is shown.
     */
    private SearchTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.groupAddMemberLayout);
        setTitleText(getString(ResourceIds3.addMemberTitle));
        findViewById(ResourceIds2.doneButton).setVisibility(View.VISIBLE);

        // initViews must run first, because initData sets the adapter on listView and toggles
        // views that initViews looks up.
        initViews();
        initData();

        // Shows prompt type 2 before asking for READ_CONTACTS; when granted, reloadItems rebuilds
        // the list, and cancelling keeps the list built here.
        DialogUtils.checkPermissionWithMessage(this, new PermissionPromptCallback() {
            @Override
            public void onConfirm() {
                requestContactsPermission();
            }

            @Override
            public void onCancel() {

            }
        }, 2);
    }

    @Override
    public void onDestroy() {
        // Stops the adapter's loading and closes the dialog so it does not outlive the window.
        adapter.pauseAllLoading();

        dismissProgressDialog(progressDialog);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop receiving client callbacks
        jucore.unRegistInstCallback();
        // Paired with the add in onResume, so exactly one watcher stays attached across pause
        // cycles.
        searchEdit.removeTextChangedListener(searchWatcher);
        adapter.pauseImageLoading();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar is bound to the list again on every resume.
        alphabeticBar.init(this);
        alphabeticBar.setListView(listView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        searchEdit.addTextChangedListener(searchWatcher);
        // Deliver client callbacks to the handler
        instCallback.registHandler(handler);
        jucore.registInstCallback(instCallback);

        adapter.resumeImageLoading();
    }

    private void initViews() {
        listView = (ListView) findViewById(ResourceIds2.memberList);
        noResultLayout = (RelativeLayout) findViewById(ResourceIds2.noResultLayout);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        alphabeticBar = (QuickAlphabeticBar) findViewById(ResourceIds2.alphabeticBar);

        LayoutInflater layoutInflater = getLayoutInflater();
        // The search box is a list header, inflated without a parent; it is added here before
        // initData calls setAdapter.
        headerView = layoutInflater.inflate(ResourceIdsGroupG.searchHeaderLayout, null);
        searchEdit = (EditText) headerView.findViewById(ResourceIds2.searchEdit);
        clearButton = (ImageView) headerView.findViewById(ResourceIds2.clearSearch);
        clearButton.setOnClickListener(this);
        listView.addHeaderView(headerView);

        searchHintLayout = (LinearLayout) headerView.findViewById(ResourceIds2.searchHintLayout);
        searchIcon = (ImageView) headerView.findViewById(ResourceIds2.searchIcon);
        searchEdit.setHint("");
        // Gaining focus swaps the hint layout for the EditText hint and icon; losing focus only
        // shows the hint layout again, leaving hint text and icon as they are.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchEdit.setHint(getResources().getString(ResourceIds3.searchHint));
                    searchHintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);

                } else {
                    searchHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        bottomBar = (RelativeLayout) findViewById(ResourceIds2.bottomBar);
        cancelButton = (ImageView) findViewById(ResourceIds2.cancelSelection);
        cancelButton.setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        findViewById(ResourceIds2.doneButton).setOnClickListener(this);
    }

    private void initData() {
        // Also called by reloadItems, so pickedFriendIds, instCallback and the adapter are created
        // again; listItems must be cleared beforehand or items would be appended twice.
        contactManager = AppSession.getOrCreateInstance(this);
        friends = contactManager.getOwnedFriends();
        circleManager = contactManager.getFriendRequests();
        pickedFriendIds = new ArrayList<Long>();

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        instCallback = new MyClientInstCallback(this);

        // add friends
        int index = addFriendItems(0);
        friendCount = listItems.size();

        // add contacts that have phone numbers
        index = addGroupItems(index);
        // Counts come from listItems size before and after each section, e.g. size 3 after friends
        // and 8 after contacts gives friendCount 3 and phoneContactCount 5.
        phoneContactCount = listItems.size() - friendCount;

        // add phone contacts
        addCircleItems(index);


        adapter = new SelectableContactAdapter(getApplicationContext(), listItems, friendCount, phoneContactCount,
                alphabeticBar);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        // With all three sections empty, the empty message shows and the alphabet bar hides.
        if (listItems.isEmpty()) {
            noResultLayout.setVisibility(View.VISIBLE);
            alphabeticBar.setVisibility(View.GONE);
        } else {
            noResultLayout.setVisibility(View.GONE);
            alphabeticBar.setVisibility(View.VISIBLE);
        }

        Intent intent = getIntent();
        newGroupName = intent.getStringExtra("NewGroupName");
    }

    /**
     * Rebuilds pickedFriendIds from the adapter's selection, skipping null entries and reading
     * each id through the item's friend field.
     */
    private void collectPickedFriendIds() {
        pickedFriendIds.clear();

        ArrayList selectedContacts = adapter.getSelectedContacts();
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            for (Object item : selectedContacts) {
                SelectableContactAdapter.ContactItem contactItem = (SelectableContactAdapter.ContactItem) item;
                if (contactItem == null) {
                    continue;
                }

                pickedFriendIds.add(contactItem.friend.userId);
            }
        }
    }

    /**
     * Turns each picked id into a GroupContact with name, public id and user id taken from
     * friends; ids not found in friends are dropped without notice.
     */
    public void collectSelectedContacts(Vector users, long[] userIDs) {
        if (pickedFriendIds != null && pickedFriendIds.size() > 0) {
            for (int i = 0; i < pickedFriendIds.size(); i++) {
                long userId = (Long) pickedFriendIds.get(i);
                Friend friend = friends.getByUserId(userId);

                if (friend != null) {
                    GroupContact contact = new GroupContact();
                    contact.displayName = friend.nickName;
                    contact.publicUserId = friend.kID;
                    contact.userID = friend.userId;
                    users.add(contact);
                }
            }
        }
    }

    /**
     * Runs from case 12 once the circle exists. Picked friends go to the server and the flow
     * continues in case 9. Otherwise any selection goes to SMS invites, and with nothing selected
     * the activity finishes with NewCircleID.
     */
    public final void updateGroupMembers() {
        collectPickedFriendIds();

        selectedContacts = new Vector();
        long userIDs[] = {};
        collectSelectedContacts(selectedContacts, userIDs);
        if (selectedContacts.size() > 0) {
            clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(),
                    circle.circleId, selectedContacts, userIDs, 0);
            CMTracer.debug("presetcircle", "updateGroupUser 000");
        } else if (adapter.getSelectedCount() - selectedContacts.size() > 0) {
            CMTracer.debug("presetcircle", "updateGroupUser 111");
            startPhoneLookup();
        } else {
            CMTracer.debug("presetcircle", "updateGroupUser 222");
            setResult(Activity.RESULT_OK, getIntent().putExtra("NewCircleID", newCircleId));
            finish();
        }
    }

    /**
     * Keeps friends that have a public key, deduplicated through addIfAbsent, then appends one
     * type 1 item each. With 5 friends, 3 keyed and id 0, the items get ids 0, 1 and 2, and 3 is
     * returned.
     */
    private int addFriendItems(int id) {
        filteredFriends = new FriendList();
        int theId = id;
        CryptoUtil tmp = new CryptoUtil();
        if (friends != null) {
            for (Friend friend : friends) {
                if (friend == null) {
                    continue;
                }

                if (tmp.hasFriendPubKey(friend.userId)) {
                    filteredFriends.addIfAbsent(friend);
                }
            }
        }

        for (Friend friend : filteredFriends) {
            if (friend == null) {
                continue;
            }

            SelectableContactAdapter.ContactItem contactItem = new SelectableContactAdapter.ContactItem();
            contactItem.id = theId;
            contactItem.friend = friend;
            contactItem.type = 1;
            listItems.add(contactItem);

            theId++;
        }

        return theId;
    }

    /**
     * Sorts the session contact list in place and appends a type 2 item only for contacts with at
     * least one number; contacts without numbers use no id.
     */
    private int addGroupItems(int id) {
        int theId = id;

        ContactList contactList = contactManager.getContactList();

        if (contactList != null) {
            if (!contactList.isEmpty()) {
                Collections.sort(contactList);

                for (Contact contact : (java.util.List<Contact>) contactList) {
                    if (contact == null) {
                        continue;
                    }

                    if (contact.numbers != null && !contact.numbers.isEmpty()) {
                        SelectableContactAdapter.ContactItem contactItem = new SelectableContactAdapter.ContactItem();
                        contactItem.id = theId;
                        contactItem.contact = contact;
                        contactItem.type = 2;
                        listItems.add(contactItem);

                        theId++;
                    }
                }
            }
        }

        return theId;
    }

    /**
     * Appends every grouped device contact as a type 3 item after sorting; a null or empty result
     * adds nothing and returns id unchanged.
     */
    private int addCircleItems(int id) {
        int theId = id;
        ArrayList localList = SystemContactsAccess.getPhoneContactsGrouped(this.getApplicationContext());
        if (localList == null || localList.isEmpty()) {
            return theId ;
        }

        Collections.sort(localList);

        for (Object aLocalList : localList) {
            Contact contact = (Contact) aLocalList;

            SelectableContactAdapter.ContactItem contactItem = new SelectableContactAdapter.ContactItem();
            contactItem.id = theId;
            contactItem.contact = contact;
            contactItem.type = 3;
            listItems.add(contactItem);

            theId++;
        }

        return theId;
    }

    /**
     * Runs phoneLookupTask off the main thread; its result comes back through handler as what 0.
     */
    private void startPhoneLookup() {
        new Thread(phoneLookupTask).start();
    }

    /**
     * Fetches the device id for the new circle in background and passes it to the handler
     */
    public Runnable phoneLookupTask = new Runnable() {
        @Override
        public void run() {
            CMTracer.debug("presetcircle", "enter run()");
            // newCircleId must already be set by case 12; a null or empty result makes case 0
            // finish without setting a result.
            String deviceId = SelectPhoneActivity.getDeviceId(newCircleId, GroupAddMemberWhenCreateActivity.this);

            // obtainMessage gives a Message bound to handler; the id travels in its bundle under
            // the key deviceID.
            Message msg = handler.obtainMessage();
            msg.what = 0;
            Bundle data = new Bundle();
            data.putString("deviceID", deviceId);
            msg.setData(data);
            handler.sendMessage(msg);
            CMTracer.debug("presetcircle", "leave run()");
        }
    };

    /**
     * Built on the main thread with the default constructor, so every case runs on the UI thread.
     * Case 0 receives the device id, 12 the create-group response, 9 the member update, and 16 the
     * add-member failure.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                case 0:
                    CMTracer.debug("presetcircle", "invite contact");
                    dismissProgressDialog(progressDialog);

                    bundle = msg.getData();
                    String deviceId = bundle.getString("deviceID");

                    // With an id, the selected numbers are invited by SMS and the circle id is
                    // returned; without one, the activity finishes and the caller gets the default
                    // result.
                    if (!StringHelper.isEmpty(deviceId)) {
                        sendInviteSms(deviceId);
                        setResult(Activity.RESULT_OK, getIntent().putExtra("NewCircleID", newCircleId));
                        finish();
                    } else {
                        finish();
                    }

                    break;
                case 12:
                    CMTracer.debugLog(logTag, "logCircleWHAT_OnAddGroupResponse", false);

                    bundle = msg.getData();
                    // The server's id for the new group overwrites the local circle id, so case 9
                    // replies are matched against it.
                    long userId = bundle.getLong("groupUserID");

                    Analytics2.trackFirstEvent(GroupAddMemberWhenCreateActivity.this, "firstNewCircle_ga", "Circle", "create_a_circle", null);

                    // The id from addCircle is used only to fetch the new Circle before that id is
                    // replaced.
                    long circleId = circleManager.addCircle(newGroupName);
                    circle = circleManager.getCircleById(circleId);
                    circle.circleId = userId;
                    newCircleId = userId;
                    UserProfile myProfile = AppSession.getInstance().getMyProfile();
                    circle.creatorId = myProfile.userId;
                    circle.flags = AppSession.getInstance().getCurrentUserId();
                    circleManager.saveCircle(circle);
                    IncomingMessageHandler.buildChatGroupObject(GroupAddMemberWhenCreateActivity.this, circle.circleId,
                            3, circle.flags, circle.creatorId);

                    // Presets 1 to 3 are applied; 0, which is also the value when the extra is
                    // missing, or any other value is ignored.
                    int presetType = getIntent().getIntExtra("GroupPresetType", 0);
                    if (presetType > 0 && presetType < 4) {
                        GroupPresets.setPreset(GroupAddMemberWhenCreateActivity.this, presetType);
                    }

                    updateGroupMembers();

                    break;
                case 9:
                    CMTracer.debug("presetcircle", "add group member");
                    bundle = msg.getData();
                    long updateCircleId = bundle.getLong("circleId");
                    // A reply for another circle ends the activity with RESULT_OK but no
                    // NewCircleID.
                    if (updateCircleId == circle.circleId) {
                        circleManager.addMembers(circle, pickedFriendIds);
                        // The member list is read back from the database after the local add, and
                        // it drives the member broadcast and the type 29 messages.
                        circleMemberIds = CircleMemberDao.listData1Ids(circle.circleId, GroupAddMemberWhenCreateActivity.this);
                        // Mirrors selectedContacts in order, e.g. two GroupContacts with userIDs
                        // 11 and 12 give {11, 12}.
                        contactUserIds = new long[selectedContacts.size()];
                        for (int i = 0; i < selectedContacts.size(); i++) {
                            GroupContact guc = (GroupContact) selectedContacts.get(i);
                            contactUserIds[i] = guc.userID;
                        }

                        GroupManager.sendGroupMembers(updateCircleId, circleMemberIds, null, contactUserIds);
                        for (long t29Friend : circleMemberIds)
                        {
                            MessageSender.sendMessageType29(t29Friend);
                        }

                        // send chat key message
                        ChatKeyMessenger keyMessage = new ChatKeyMessenger();
                        long currentProfileId = AppSession.getInstance().getMyProfile().userId;
                        int currentUserid = AppSession.getInstance().getCurrentUserId();
                        keyMessage.initChatKey(newCircleId, currentProfileId, 3,
                                GroupAddMemberWhenCreateActivity.this, currentUserid,
                                contactUserIds);

                        // Same test as in updateGroupMembers: selections beyond the friends sent
                        // still need SMS invites, so the dialog stays up until case 0 closes it.
                        if (adapter.getSelectedCount() - selectedContacts.size() > 0) {
                            CMTracer.debug("presetcircle", "add group member -->inviteContact");
                            startPhoneLookup();
                        } else {
                            dismissProgressDialog(progressDialog);
                            setResult(Activity.RESULT_OK, getIntent().putExtra("NewCircleID", newCircleId));
                            finish();
                        }
                    } else {
                        CMTracer.debug("presetcircle", "updateCircleId != mCircle.circleId");
                        dismissProgressDialog(progressDialog);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;
                case 16:
                    // Confirming the failure dialog still returns RESULT_OK, without NewCircleID.
                    dismissProgressDialog(progressDialog);
                    MessageDialog messageDialog = new MessageDialog(GroupAddMemberWhenCreateActivity.this);
                    messageDialog.setTitle(ResourceIds3.addMemberFailedTitle);
                    messageDialog.showMessage(ResourceIds3.addMemberFailedMessage);
                    messageDialog.setExtraButton(ResourceIds3.confirmText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                    messageDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The trimmed key drives the clear button and the filter; the alphabet bar shows only
            // for the unfiltered list, and only when that list has items.
            String key = s.toString().trim();
            if (StringHelper.isEmpty(key)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }

            filterList(key);

            if (StringHelper.isEmpty(key)) {
                if (listItems == null || listItems.isEmpty()) {
                    alphabeticBar.setVisibility(View.GONE);
                } else {
                    alphabeticBar.setVisibility(View.VISIBLE);
                }
            } else {
                alphabeticBar.setVisibility(View.GONE);
            }
        }
    };

    private void filterList(String key) {
        // cancel(false) lets a running search finish its background work, but AsyncTask then skips
        // onPostExecute, so an older result cannot replace a newer one.
        if (searchTask != null) {
            searchTask.cancel(false);
        }
        // An empty key restores the full list at once, without starting a task.
        if (StringHelper.isEmpty(key)) {
            adapter.updateData(listItems, friendCount, phoneContactCount, alphabeticBar);
        } else {
            searchTask = new SearchTask();
            searchTask.execute(new String[]{key});
        }
    }

    public class SearchTask extends AsyncTask {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        public int[] visibleRange;

        @Override
        public Object doInBackground(Object[] params) {
            String[] key = (String[]) params;
            return searchContacts(key);
        }

        public ArrayList searchContacts(String... key) {
            ArrayList foundItems = new ArrayList();

            // An empty key copies the whole list along with the original section sizes.
            if (key[0] == null || (key[0].equals(""))) {
                foundItems.addAll(listItems);
                visibleRange = new int[2];
                visibleRange[0] = friendCount;
                visibleRange[1] = phoneContactCount;
                return foundItems;
            }

            // ContactSearchHelper fills foundItems from listItems; its two ints go to the adapter
            // in the places of friendCount and phoneContactCount.
            visibleRange = ContactSearchHelper.searchContacts(foundItems, key[0], listItems);

            return foundItems;
        }

        @Override
        public void onPostExecute(Object foundItems) {
            showResults((ArrayList) foundItems);
        }

        public void showResults(ArrayList foundItems) {
            adapter.updateData(foundItems, visibleRange[0], visibleRange[1], alphabeticBar);

        }
    }

    private void reloadItems() {
        // Cleared first because initData appends to listItems.
        listItems.clear();
        initData();
    }

    /**
     * Gathers every number of every selected item's contact, so a contact with two numbers
     * contributes both. It then sends one text built from the invite template with deviceId
     * formatted in.
     */
    private void sendInviteSms(String deviceId) {
        ArrayList selectedItems = adapter.getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }

        List phoneNumbers = new ArrayList();

        for (Object item : selectedItems) {
            SelectableContactAdapter.ContactItem contactItem = (SelectableContactAdapter.ContactItem) item;
            if (contactItem == null) {
                continue;
            }

            List entries = contactItem.contact.numbers;
            if (entries == null || entries.isEmpty()) {
                continue;
            }

            for (Object entry : entries) {
                PhoneEntry phoneEntry = (PhoneEntry) entry;
                if (phoneEntry == null) {
                    continue;
                }

                phoneNumbers.add(phoneEntry.number);
            }
        }

        String smsBody = getResources().getString(ResourceIds3.inviteSmsText);
        smsBody = String.format(smsBody, deviceId);

        PhoneSmsUtil.sendSmsToManyContacts(this, phoneNumbers, smsBody);
        Analytics2.trackFirstEvent(this, "firstSendCircleInviteSMS_ga", "Circle",
                "send_first_invite_sms_in_circle", null);
        // The event value is the number of selected items, not the number of phone numbers texted.
        Analytics2.trackEvent(this, "Circle", "send_invite_sms_in_circle", null,
                selectedItems.size());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.clearSearch) {
            // Setting empty text fires afterTextChanged, which restores the full list and hides
            // the clear button.
            searchEdit.setText("");
        } else if (id == ResourceIds2.cancelSelection) {
            adapter.clearSelection();
            bottomBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            params.bottomMargin = 0;
            listView.setLayoutParams(params);
        } else if (id == ResourceIds2.backButton) {
            finish();
        } else if (id == ResourceIds2.doneButton){
            // Ignored without a group name, and while the dialog shows, so repeated taps start
            // only one creation; a handler case later closes the dialog.
            if (!StringHelper.isEmpty(newGroupName)) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    CMTracer.debugLog(logTag, "logCircle addGroupToServer " + newGroupName, false);
                    // The flow resumes in handler case 12 when the create reply arrives.
                    ContactSearchHelper.createGroup(newGroupName);
                    Analytics2.trackEvent(GroupAddMemberWhenCreateActivity.this, "Friends", "新建圈子-添加完成", null, 0L);
                }
            }
        }
    }

    @Override
    public void onFirstSelected() {
        bottomBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        params.bottomMargin = 0;
        listView.setLayoutParams(params);
    }

    @Override
    public void onAllDeselected() {
        // With nothing selected, the bar shows again and its height is reserved as the list's
        // bottom margin so the bar does not cover the last rows.
        bottomBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        params.bottomMargin = getResources().getDimensionPixelSize(DimenRes.bottomBarHeight);
        listView.setLayoutParams(params);
    }


    private void dismissProgressDialog(LoadingDialog progressDialog) {
        // The null-and-showing check lets every exit path call this, onDestroy included.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A denial changes nothing, and the list built in onCreate stays as it is.
     */
    private void requestContactsPermission() {
        requestPermissions(logTag, "contact", true, new String[]{Manifest.permission.READ_CONTACTS},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        reloadItems();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean userCheck) {
                    }
                });

    }

}
