/*
 * Lets the user pick people to add to an existing group chat, from one list that mixes three kinds
 * of entries. Friends with a known public key who are not yet members are type 1, stored contacts
 * with phone numbers are type 2, and device phone contacts are type 3; all go to a selectable
 * adapter, and a search box filters them on a background task. On confirm, the selected friends
 * are sent with UpdateGroupUsers, and the handler, which is registered with the client callback
 * while the screen is resumed, reacts to messages 9 and 16. Selections that are not friends go to
 * a worker thread that gets phone numbers and then opens an SMS invite before the screen finishes.
 */
package ws.cysano.im.ui.group;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.adapters.SelectableContactAdapter;
import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;
import app.circle.groupmsg.GroupChatInfo;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.MessageSender;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.db2.CircleMemberDao;
import app.dialog2.MessageDialog;
import permission.ConfirmCallback;
import app.permission.PermissionManager;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GroupAddMemberActivity extends BaseActivity implements OnClickListener, SelectableContactAdapter.SelectionListener {

    /**
     * Circle whose id came in the "circleId" intent extra; it is null when no circle in circleList
     * has that id.
     */
    public Circle circle;
    public CircleList circleList;
    public FriendList friendList;
    public long circleId;
    public AppSession appContext;
    public Jucore jucore;
    public LoadingDialog progressDialog;
    private final static String TAG = "gam";
    public View headerView;
    public EditText searchEdit;
    public ListView contactListView;
    public ImageView clearButton;
    public RelativeLayout emptyView;
    /**
     * Flat list of ContactItem entries in a fixed order: friends first, then stored contacts, then
     * device contacts; the adapter uses friendCount and groupCount as the section boundaries.
     */
    public ArrayList contacts = new ArrayList();
    private SearchTask searchTask;
    public SelectableContactAdapter contactAdapter;
    /**
     * Number of type 2 entries in contacts, computed as the list size after stored contacts were
     * added minus friendCount.
     */
    public int groupCount;
    public int friendCount;
    public IClientInstanceBase clientInstance;

    public final int defaultMode = 0;

    public ImageView closeSearchButton;

    public RelativeLayout bottomBar;

    public QuickAlphabeticBar quickAlphabeticBar;
    public LinearLayout headerLayout;
    public ImageView headerImage;
    public FriendList selectedFriends;
    public long memberUserIds[];
    public long selectedUserIds[];
    /**
     * Boxed Long user ids of the selected friends, refilled on each confirm; the handler passes
     * the same list to circleList.addMembers once the server replies.
     */
    public List selectedIds = null;
    /**
     * GroupContact entries sent to the server on confirm; the handler reads them again to build
     * selectedUserIds, so they must stay unchanged until message 9 arrives.
     */
    public Vector selectedContacts;

    public MyClientInstCallback clientCallback;
    /**
     * Runs on the UI thread; message 0 comes from phonePickerTask, and messages 9 and 16 are
     * handled while the handler is registered with the client callback.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0: {
                    CMTracer.debug(TAG, "invite contact");
                    dismissProgress(progressDialog);
                    String allPhoneNumbers = msg.getData().getString("deviceID");
                    // An empty number string means there is nothing to invite, so the screen only
                    // closes.
                    if (!StringHelper.isEmpty(allPhoneNumbers)) {
                        showInviteDialog(allPhoneNumbers);
                        finish();
                    } else {
                        finish();
                    }
                }
                break;
                case 9: {
                    CMTracer.debug(TAG, "add group member");
                    Bundle b = msg.getData();
                    long sendToCircleId = b.getLong("circleId");

                    // A reply for another circle is ignored apart from closing the screen, so
                    // members are only recorded for the circle this screen was opened for.
                    if (sendToCircleId == circle.circleId) {
                        // Add members to circleList and reload the circle's member ids
                        circleList.addMembers(circle, selectedIds);
                        // Reloaded after addMembers, so the id array already holds the new members
                        // and every member, old or new, receives the member list and the type 29
                        // message below.
                        memberUserIds = CircleMemberDao.listData1Ids(circle.circleId, GroupAddMemberActivity.this);
                        selectedUserIds = new long[selectedContacts.size()];
                        for (int index = 0; index < selectedContacts.size(); index++) {
                            GroupContact groupContact = (GroupContact) selectedContacts.get(index);
                            selectedUserIds[index] = groupContact.userID;
                        }

                        // Inform that the circle's members have changed
                        GroupManager.sendGroupMembers(sendToCircleId, memberUserIds, null, selectedUserIds);
                        for (long userId : memberUserIds) {
                            MessageSender.sendMessageType29(userId);
                        }
                        // Resend chatKey
                        ChatKeyMessenger chatKeyMessenger = new ChatKeyMessenger();
                        long userId = AppSession.getInstance().getMyProfile().userId;
                        int currentDbIndex = AppSession.getInstance().getCurrentUserId();
                        // An existing chat key for this circle and user is resent to the new
                        // members; otherwise a new one is set up for them.
                        if (chatKeyMessenger.isKeyAvailable(circleId, userId, 3)) {
                            chatKeyMessenger.resendChatKey(circleId, userId, 3, GroupAddMemberActivity.this,
                                    currentDbIndex, selectedUserIds);
                        } else {
                            chatKeyMessenger.initChatKey(circleId, userId, 3, GroupAddMemberActivity.this,
                                    currentDbIndex, selectedUserIds);
                        }

                        setResult(RESULT_OK);
                        // Counts selections that are not friends, because only friends became
                        // GroupContacts; for example, 5 selected with 3 friends leaves 2, so the
                        // phone thread runs and the progress dialog stays up until message 0
                        // closes it.
                        int unDataSource = contactAdapter.getSelectedCount() - selectedContacts.size();
                        if (unDataSource > 0) {
                            startPhoneSelectionThread();
                        } else {
                            dismissProgress(progressDialog);
                            finish();
                        }
                    } else {
                        dismissProgress(progressDialog);
                        finish();
                    }
                }
                break;
                // Server rejected the add; the screen stays open so the user can retry.
                case 16:
                    dismissProgress(progressDialog);
                    MessageDialog msgDialog = new MessageDialog(GroupAddMemberActivity.this);
                    msgDialog.setTitle(ResourceIds3.addMemberErrorTitle);
                    msgDialog.showMessage(ResourceIds3.addMemberErrorMessage);
                    msgDialog.setExtraButton(ResourceIds3.no, null);
                    msgDialog.show();
                    break;
                default:
                    break;
            }

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activityGroupAddMember);
        setTitleText(getString(ResourceIds3.addMemberTitle));
        // Views must exist before initData, which fills the list view, the empty view and the
        // alphabet bar.
        initViews();
        initData();

        // After the user confirms the permission notice, the contacts permission is requested; if
        // it is granted, the list is rebuilt with device contacts.
        DialogUtils.checkPermissionWithMessage(this, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                requestContactsAccess();
            }

            @Override
            public void onCancel() {
            }
        }, 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops all image loading in the adapter so loads do not continue for a destroyed screen.
        contactAdapter.pauseAllLoading();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means server replies that arrive while the screen is paused do not
        // reach the handler.
        jucore.unRegistInstCallback();
        // The watcher is added in onResume and removed here, so filtering only happens while the
        // screen is visible.
        searchEdit.removeTextChangedListener(searchWatcher);
        contactAdapter.pauseImageLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar is set up again on each resume and given its current measured height.
        quickAlphabeticBar.init(this);
        quickAlphabeticBar.setListView(contactListView);
        quickAlphabeticBar.setHight(quickAlphabeticBar.getHeight());
        searchEdit.addTextChangedListener(searchWatcher);
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
        contactAdapter.resumeImageLoading();
    }

    /**
     * Rebuilds the contact list and the adapter from scratch; it appends to contacts, so callers
     * must clear that list first, as rebuildContacts does.
     */
    private void initData() {
        appContext = AppSession.getOrCreateInstance(GroupAddMemberActivity.this);
        friendList = appContext.getOwnedFriends();
        circleList = appContext.getCircleList();
        selectedIds = new ArrayList();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        int contactIndex = 0;
        // contactIndex carries on across the three sources, so item ids are unique and follow list
        // order; with 4 friends and 6 stored contacts, friendCount is 4, groupCount is 6 and
        // device contacts start at id 10.
        contactIndex = addFriendContacts(contactIndex);
        friendCount = contacts.size();
        contactIndex = addGroupContacts(contactIndex);
        groupCount = contacts.size() - friendCount;
        contactIndex = addLocalContacts(contactIndex);
        contactAdapter = new SelectableContactAdapter(getApplicationContext(), contacts, friendCount, groupCount, quickAlphabeticBar);
        contactAdapter.setListener(this);
        contactListView.setAdapter(contactAdapter);
        // With no entries at all, the confirm button and the alphabet bar are hidden and only the
        // empty view shows.
        if (contacts.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            findViewById(ResourceIds2.confirmButton).setVisibility(View.GONE);
            quickAlphabeticBar.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            findViewById(ResourceIds2.confirmButton).setVisibility(View.VISIBLE);
            quickAlphabeticBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds friends who have a public key and are not already members of the circle as type 1
     * items, and returns the next free id.
     */
    public final int addFriendContacts(int contactIndex) {
        selectedFriends = new FriendList();
        // Defaults to 0 when the extra is missing; circle is then whatever findCircleById finds
        // for that id.
        circleId = getIntent().getLongExtra("circleId", 0);

        circle = findCircleById(circleId);
        Friend friend;
        CryptoUtil cryptoUtil = new CryptoUtil();
        if (friendList != null) {
            for (Object element : friendList) {
                friend = (Friend) element;
                if (friend != null && cryptoUtil.hasFriendPubKey(friend.userId)) {
                    // addIfAbsent keeps a friend from appearing twice in the list.
                    selectedFriends.addIfAbsent(friend);
                }
            }
        }
        ArrayList<GroupChatInfo> addMembers = CircleMemberDao.listMembers(circleId, this);
        // Deduplication
        for (GroupChatInfo gci : addMembers) {
            // Removes every friend whose userId matches this member, so current members cannot be
            // offered again.
            Iterator<Friend> it = selectedFriends.iterator();
            while (it.hasNext()) {
                Friend fri = it.next();
                if (fri.userId == gci.userId) {
                    it.remove();
                }
            }
        }
        for (Object element : selectedFriends) {
            friend = (Friend) element;
            if (friend != null) {
                SelectableContactAdapter.ContactItem item = new SelectableContactAdapter.ContactItem();
                item.id = contactIndex++;
                item.friend = friend;
                item.type = 1;
                contacts.add(item);
            }
        }
        return contactIndex;
    }

    /**
     * Adds each stored contact that has at least one number as a type 2 item, sorted first;
     * entries that are null or have no numbers are skipped, and the next free id is returned.
     */
    public final int addGroupContacts(int contactIndex) {
        ContactList list = appContext.getContactList();
        if (list == null || list.isEmpty()) {
            return contactIndex;
        }
        // Sorts the shared contact list in place, not a copy.
        Collections.sort(list);
        for (Object element : list) {
            Contact contact = (Contact) element;
            if (contact == null) {
                continue;
            }
            List ps = contact.numbers;
            if (ps == null || ps.isEmpty()) {
                continue;
            }
            SelectableContactAdapter.ContactItem item = new SelectableContactAdapter.ContactItem();
            item.id = contactIndex++;
            item.contact = contact;
            item.type = 2;
            contacts.add(item);
        }
        return contactIndex;
    }

    /**
     * Adds device phone contacts as type 3 items, sorted, and returns the next free id; an empty
     * or null result adds nothing.
     */
    private int addLocalContacts(int contactIndex) {
        ArrayList<Contact> list = SystemContactsAccess.getPhoneContactsGrouped(getApplicationContext());
        if (list == null || list.isEmpty()) {
            return contactIndex;
        }
        Collections.sort(list);
        for (Contact contact : list) {
            SelectableContactAdapter.ContactItem item = new SelectableContactAdapter.ContactItem();
            item.id = contactIndex++;
            item.contact = contact;
            item.type = 3;
            contacts.add(item);
        }
        return contactIndex;
    }

    private void initViews() {
        contactListView = (ListView) findViewById(ResourceIds2.contactList);
        emptyView = (RelativeLayout) findViewById(ResourceIds2.emptyView);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        quickAlphabeticBar = (QuickAlphabeticBar) findViewById(ResourceIds2.alphabeticBar);

        // The search box lives in a list header, so it scrolls with the contacts.
        headerView = getLayoutInflater().inflate(ResourceIdsGroupG.searchHeader, null);
        searchEdit = (EditText)headerView.findViewById(ResourceIds2.searchEdit);
        clearButton = (ImageView) headerView.findViewById(ResourceIds2.searchClearButton);
        clearButton.setOnClickListener(this);
        contactListView.addHeaderView(headerView);
        headerLayout = (LinearLayout)headerView.findViewById(ResourceIds2.searchHeaderLayout);
        headerImage = (ImageView)headerView.findViewById(ResourceIds2.searchHeaderImage);
        searchEdit.setHint("");
        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the box gains focus, the hint is shown and the header layout is swapped for
                // the header image; losing focus only brings the layout back and leaves the image
                // visible.
                if(hasFocus){
                    searchEdit.setHint(GroupAddMemberActivity.this.getResources().getString(ResourceIds3.searchHint));
                    headerLayout.setVisibility(View.GONE);
                    headerImage.setVisibility(View.VISIBLE);
                } else{
                    headerLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        bottomBar = (RelativeLayout) findViewById(ResourceIds2.bottomBar);
        closeSearchButton = (ImageView)findViewById(ResourceIds2.clearSelectionButton);
        closeSearchButton.setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        findViewById(ResourceIds2.confirmButton).setOnClickListener(this);
    }

    /**
     * Rebuilds the contact data, e.g. after the contacts permission was granted.
     */
    private void rebuildContacts() {
        // Without this clear, initData would append a second copy of every entry.
        contacts.clear();
        initData();
    }

    /**
     * An empty keyword restores the full list at once; otherwise the search runs off the UI
     * thread.
     */
    private void filterContacts(String keyword) {
        if(searchTask != null) {
            // cancel(false) does not interrupt a search that is running, but a cancelled AsyncTask
            // skips onPostExecute, so an older, slower search cannot overwrite newer results.
            searchTask.cancel(false);
        }
        if(StringHelper.isEmpty(keyword)) {
            contactAdapter.updateData(contacts, friendCount, groupCount, quickAlphabeticBar);
        } else {
            searchTask = new SearchTask();
            searchTask.execute(keyword);
        }
    }

    /**
     * Filters contacts in doInBackground and pushes the result to the adapter in onPostExecute on
     * the UI thread.
     */
    public class SearchTask extends AsyncTask<String, Integer, ArrayList> {

        /**
         * Friend count and stored-contact count of the filtered result; written during the
         * background search and read when the result is posted.
         */
        public int[] indexRange;

        public ArrayList search(String... s) {
            ArrayList contactList = new ArrayList();
            String keyStr = s[0];
            if(keyStr == null || keyStr.equals("")) {
                contactList.addAll(contacts);
                indexRange = new int[2];
                indexRange[0] = friendCount;
                indexRange[1] = groupCount;
            } else {
                // Fills contactList with the matches; the returned pair is used as the friend and
                // group counts of that filtered list.
                indexRange = ContactSearchHelper.searchContacts(contactList, s[0], contacts);
            }

            return contactList;

        }

        @Override
        public ArrayList doInBackground(String... str) {
            return search(str);
        }

        public void onSearchResult(ArrayList result) {
            contactAdapter.updateData(result, indexRange[0], indexRange[1], quickAlphabeticBar);
        }

        @Override
        public void onPostExecute(ArrayList strings) {
            onSearchResult(strings);
        }
    }

    /**
     * Only a grant changes anything, by rebuilding the list; a denial keeps the list built without
     * device contacts.
     */
    private void requestContactsAccess() {
        requestPermissions("GroupAddMemberActivity", "contact",
                true, new String[]{"android.permission.READ_CONTACTS"}, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult permissionResult) {
                        rebuildContacts();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult permissionResult,
                                         boolean isAlwaysDenied) {

                    }
                });
    }

    private void dismissProgress(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Linear scan of circleList; if several circles share the id the last one wins, and null is
     * returned when none matches.
     */
    public final Circle findCircleById(long seletedCircleId) {
        Circle tempCircle = null;
        for (int circleListIt = 0; circleListIt < circleList.size(); circleListIt++) {
            if (seletedCircleId == ((Circle) circleList.get(circleListIt)).circleId) {
                tempCircle = (Circle) circleList.get(circleListIt);
            }
        }
        return tempCircle;
    }

    /**
     * Replaces selectedIds with the user id of each selected item's friend; if nothing is selected
     * the list stays empty.
     */
    private void collectSelectedIds() {
        selectedIds.clear();
        ArrayList selectedContacts = contactAdapter.getSelectedContacts();
        if (selectedContacts == null || selectedContacts.isEmpty()) {
            return;
        }
        for (Object element : selectedContacts) {
            SelectableContactAdapter.ContactItem item = (SelectableContactAdapter.ContactItem) element;
            if (item != null) {
                selectedIds.add(item.friend.userId);
            }
        }
    }

    /**
     * Turns each selected id that is still in friendList into a GroupContact holding the nickname,
     * public id and user id; ids with no matching friend are skipped. memberUserIds is not read
     * here.
     */
    public void fillGroupContacts(Vector groupContacts, long[] memberUserIds) {
        if (selectedIds != null && selectedIds.size() > 0) {
            long id;
            for (int i = 0; i < selectedIds.size(); i++) {
                id = (Long) selectedIds.get(i);
                Friend fri = friendList.getByUserId(id);
                if (fri != null) {
                    GroupContact gc = new GroupContact();
                    gc.displayName = fri.nickName;
                    gc.publicUserId = fri.kID;
                    gc.userID = fri.userId;
                    groupContacts.add(gc);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clearing the text triggers searchWatcher, which restores the full list and hides this
        // button.
        if (id == ResourceIds2.searchClearButton) {
            searchEdit.setText("");
        } else if (id == ResourceIds2.clearSelectionButton) {
            contactAdapter.clearSelection();
            bottomBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)contactListView.getLayoutParams();
            params.bottomMargin = 0;
            contactListView.setLayoutParams(params);

        } else if (id == ResourceIds2.backButton) {
            finish();

        } else if (id == ResourceIds2.confirmButton) {
            collectSelectedIds(); // collect selected friends

            selectedContacts = new Vector();
            // An empty member array is sent with the update, so only the selected contacts make up
            // the change.
            long[] memberUserIds = new long[0];
            fillGroupContacts(selectedContacts, memberUserIds);
            // Friends go to the server first; the handler starts the phone thread afterwards if
            // non-friends were also selected. With no friends, non-friend selections go straight
            // to the phone thread, and with no selection the screen closes.
            if (selectedContacts.size() > 0) {
                progressDialog.show();
                clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(),
                        CmdCookieAndTag.getIncCmdTag(),
                        circle.circleId, selectedContacts, memberUserIds, 0);
            } else if (contactAdapter.getSelectedCount() - selectedContacts.size() > 0) {
                progressDialog.show();
                // show phone selection thread
                startPhoneSelectionThread();
            } else {
                finish();
            }
        }
    }


    /**
     * Runs on a worker thread because it fetches the phone numbers; the result is posted back to
     * the UI thread as message 0 under the "deviceID" key.
     */
    public Runnable phonePickerTask = new Runnable() {
        @Override
        public void run() {
            String phones = SelectPhoneActivity.getDeviceId(circleId, GroupAddMemberActivity.this);

            Message m = handler.obtainMessage();
            m.what = 0;
            Bundle data = new Bundle();
            data.putString("deviceID", phones);
            m.setData(data);
            handler.sendMessage(m);
        }
    };


    public final void startPhoneSelectionThread() {

        Thread thread = new Thread(phonePickerTask);
        thread.start();
    }

    /**
     * Collects every number of the selected items' contacts as SMS recipients and puts the passed
     * number string into the invite text.
     */
    public final void showInviteDialog(String allPhoneNumbers) {
        ArrayList selectedList = contactAdapter.getSelectedItems();
        if (selectedList == null || selectedList.isEmpty()) {
            return;
        }

        List phones = new ArrayList();
        for (Object element : selectedList) {
            SelectableContactAdapter.ContactItem item = (SelectableContactAdapter.ContactItem) element;
            if (item == null) {
                continue;
            }
            // Items without numbers are skipped, so they add no recipients.
            List ps = item.contact.numbers;
            if (ps == null || ps.isEmpty()) {
                continue;
            }
            for (Object phoneObject : ps) {
                PhoneEntry phone = (PhoneEntry) phoneObject;
                if (phone != null) {
                    phones.add(phone.number);
                }
            }
        }

        String joinedPhones = allPhoneNumbers;
        // The invite text resource is a format string whose placeholder is filled with the fetched
        // number string.
        String smsBody = String.format(getResources().getString(ResourceIds3.inviteSmsText), joinedPhones);
        PhoneSmsUtil.sendSmsToManyContacts(this, phones, smsBody);
    }

    /**
     * With nothing selected, the bottom bar shows and the list gets a bottom margin equal to the
     * bar height so the bar does not cover the last rows.
     */
    @Override
    public void onAllDeselected() {
        bottomBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)contactListView.getLayoutParams();
        params.bottomMargin = getResources().getDimensionPixelSize(DimenRes.bottomBarHeight);
        contactListView.setLayoutParams(params);
    }

    /**
     * On the first selection, the bottom bar is hidden and the list margin returns to 0.
     */
    @Override
    public void onFirstSelected() {
        bottomBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)contactListView.getLayoutParams();
        params.bottomMargin = 0;
        contactListView.setLayoutParams(params);
    }

    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed, so a query of only spaces counts as empty and restores the full list.
            String keyWord = s.toString().trim();

            // NOT empty, to show clearButton
            if(StringHelper.isEmpty(keyWord)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }

            //filter
            filterContacts(keyWord);

            // only show alpha bar when not searching mode
            if(!StringHelper.isEmpty(keyWord)) {
                quickAlphabeticBar.setVisibility(View.GONE);
            } else {

                if (contacts != null && !contacts.isEmpty()) {
                    quickAlphabeticBar.setVisibility(View.VISIBLE);
                } else {
                    quickAlphabeticBar.setVisibility(View.GONE);
                }
            }
        }
    };
}
