/*
 * Builds one scrolling list of the user's friends, circles, address-book contacts and invite
 * contacts, and hands it to an adapter together with the size of each section. onCreate sets up
 * the header and list and fills them once from the session. After the permission prompt it asks
 * for READ_CONTACTS, and a grant clears and rebuilds the static listItems and installs a fresh
 * adapter. rebuildList always fills the list in a fixed order: friends (type 1), groups (type 4),
 * sorted contacts (type 2), then other contacts (type 3). It derives friendCount, groupCount and
 * otherCount from the running total. The search screen reads the same static list through
 * getListItems. An OK result for request code 2 opens an SMS composer or a chat for the adapter's
 * selected contact and then closes the screen.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;

import app.chat.list.ChooseContactsAdapter;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;

import app.core2.AppSession;

import app.db2.CallPlanDao;

import app.permission.PermissionCallback;
import app.permission.PermissionManager;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import app.util.DialogUtils;
import app.util.PhoneSmsUtil;

import app.solrarex.PhoneNumberUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Lists friends, circles and phone contacts to choose one from.
 */
public class ChooseAllContactsActivity extends BaseActivity implements View.OnClickListener {
    public ListView contactsListView;
    public QuickAlphabeticBar alphabeticBar;
    public RelativeLayout searchLayout;
    public View headerView;

    /**
     * Static, so the list outlives this activity instance and is the very list the search screen
     * reads; every rebuild is preceded by clear() so entries are not appended twice.
     */
    public static ArrayList listItems = new ArrayList();// 最原始的数据
    public String selectedPhoneNumber;
    public ChooseContactsAdapter adapter;
    public FriendList friendList;
    public CircleList groups;
    public AppSession contactManager;
    public int userId;
    public FriendList friends;
    /**
     * Phone count from CallPlanDao for the current user id, passed unchanged to each adapter built
     * here.
     */
    public int count;
    /**
     * Number of type 1 items; groupCount below counts type 4 items and otherCount counts type 2
     * items, while type 3 entries have no counter of their own.
     */
    public int friendCount = 0;
    public int groupCount = 0;
    public int otherCount = 0;

    public static ArrayList getListItems() {
        return listItems;
    }

    public boolean isTelviVexEnabled;

    /**
     * List item
     */
    public static class ListItem implements Serializable {
        public Friend friend;
        public Circle group;
        public Contact contact;
        public int type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.chooseAllContacts);

        setTitleText("Choose A Contact");

        initViews();
        initAdapter();

        // The list is already built from session data before this prompt; only when the user
        // accepts does the READ_CONTACTS request follow, and a denial keeps the first list.
        DialogUtils.checkPermissionWithMessage(ChooseAllContactsActivity.this, new PermissionCallback() {
            @Override
            public void onDenied() {
            }

            @Override
            public void onGranted() {
                requestContactsPermission();
            }
        }, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ----------- Choose Contact back -----------
        if (2 == requestCode && RESULT_OK == resultCode) {
            selectedPhoneNumber = data.getStringExtra("phone_number");
            Contact contact = adapter.getSelected();
            if (contact != null) {
                String name = contact.getDisplayName(this);
                // With no phone number in the result, an SMS composer opens to the contact's first
                // number; otherwise a chat opens from that first number to the returned one, and
                // only when isChinaOrUsNumber accepts the first number.
                if (selectedPhoneNumber == null || "".equals(selectedPhoneNumber)) {
                    String smsNumber = ((PhoneEntry) contact.numbers.get(0)).number;
                    PhoneSmsUtil.openSmsComposeWithNumber(this, "" + smsNumber);
                } else {
                    String smsNumber = ((PhoneEntry) contact.numbers.get(0)).number;
                    if (PhoneNumberUtil.isChinaOrUsNumber(smsNumber)) {
                        PhoneSmsUtil.openBriveToChat(this, smsNumber, selectedPhoneNumber, name);
                    }
                }
            }
            // The screen closes after any OK result for code 2, including when no contact is
            // selected.
            this.finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }// onActivityResult

    private void initViews() {
        contactsListView = (ListView) findViewById(ResourceIds2.chooseContactsList);
        alphabeticBar = (QuickAlphabeticBar) findViewById(ResourceIds2.alphabeticBar);

        headerView = this.getLayoutInflater().inflate(ResourceIdsGroupG.chooseAllContactsHeader, null);
        searchLayout = (RelativeLayout) headerView.findViewById(ResourceIds2.searchLayout);
        searchLayout.setOnClickListener(this);
        headerView.findViewById(ResourceIds2.backView).setOnClickListener(this);
        // The header is added here, before initAdapter sets the adapter, which older ListView
        // versions require; it also takes list position 0 ahead of the items.
        contactsListView.addHeaderView(headerView);
    }

    private void initAdapter() {
        contactManager = AppSession.getOrCreateInstance(this);
        userId = contactManager.getCurrentUserId();
        friendList = contactManager.getOwnedFriends();
        groups = contactManager.getFriendRequests();
        isTelviVexEnabled = PhoneSmsUtil.isChinaPhoneCode(this);
        count = CallPlanDao.getPhoneCount("" + userId);
        // friends and friendList are the same object; addFriendItems iterates friends.
        friends = friendList;
        listItems.clear();
        rebuildList();
        // Counts go in the order friend, other, group, which differs from the order the fields are
        // declared in.
        adapter = new ChooseContactsAdapter(this, listItems, friendCount, otherCount, groupCount, alphabeticBar, userId, count);
        contactsListView.setAdapter(adapter);
    }

    /**
     * Requests the contacts permission and rebuilds the list once it is granted.
     */
    private void requestContactsPermission() {
        requestPermissions("ChooseAllContactsActivity", "contact", true, new String[]{Manifest.permission.READ_CONTACTS}, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult permissionResult) {
                // Runs only after READ_CONTACTS is granted, so the contact sections can now be
                // filled.
                refreshAdapter();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult permissionResult, boolean b) {

            }
        });
    }

    /**
     * Refresh adapter after system contacts permission granted
     */
    private void refreshAdapter() {
        // Repeats the list steps of initAdapter without re-reading the session, so friends, groups
        // and count keep the values read at creation.
        listItems.clear();
        rebuildList();
        adapter = new ChooseContactsAdapter(this, listItems, friendCount, otherCount, groupCount, alphabeticBar, userId, count);
        contactsListView.setAdapter(adapter);
    }

    /**
     * Add all items from other contacts, one item per phone number.
     *
     * @return number of items so far
     */
    private int addOtherEntries(int num, ArrayList items) {
        ArrayList<Contact> contacts = SystemContactsAccess.getInviteContacts(getApplicationContext());
        // With no invite contacts the running total comes back unchanged.
        if (contacts == null || contacts.isEmpty()) {
            return num;
        }

        // Sorts in place using Contact's natural ordering.
        Collections.sort(contacts);

        for (Contact c : contacts) {
            if (c == null || c.numbers == null || c.numbers.size() <= 0) {
                continue;
            }

            int numcount = c.numbers.size();

            // A contact with several numbers is split into one copy per number. For example, 3
            // numbers give 3 items, each copy holding a single number, and num rises by 3. A
            // single-number contact is added as is.
            if (numcount > 1) {
                for (int j = 0; j < numcount; j++) {
                    Contact subc = new Contact();
                    subc.contactId = c.contactId;
                    // Unlike addSortedEntries, photoId is also copied to each split entry.
                    subc.photoId = c.photoId;
                    subc.local = c.local;
                    subc.displayName = c.displayName;
                    subc.sortKey = c.sortKey;
                    subc.numbers.add(c.numbers.get(j));

                    ListItem item = new ListItem();
                    num++;
                    item.contact = subc;
                    item.type = 3;
                    items.add(item);
                }
            } else {
                ListItem item = new ListItem();
                num++;
                item.contact = c;
                item.type = 3;
                items.add(item);
            }
        }
        return num;
    }

    /**
     * Add all items from system contacts, one item per phone number.
     *
     * @return number of items so far
     */
    private int addSortedEntries(int num, ArrayList items) {

        ContactList contacts = AppSession.getInstance().getContactList();

        if (contacts == null || contacts.isEmpty()) {
            return num;
        }
        // Collections.sort reorders the session's own ContactList in place, not a copy.
        Collections.sort(contacts);
        for (Contact c : (Iterable<Contact>) contacts) {
            if (c == null || c.numbers == null || c.numbers.size() <= 0)
                continue;

            int numcount = c.numbers.size();

            // Same per-number splitting as addOtherEntries, but items get type 2 and photoId is
            // not copied.
            if (numcount > 1) {
                for (int j = 0; j < numcount; j++) {
                    Contact subc = new Contact();
                    subc.contactId = c.contactId;
                    subc.local = c.local;
                    subc.displayName = c.displayName;
                    subc.sortKey = c.sortKey;
                    subc.numbers.add(c.numbers.get(j));

                    ListItem item = new ListItem();
                    num++;
                    item.contact = subc;
                    item.type = 2;
                    items.add(item);
                }
            } else {
                ListItem item = new ListItem();
                num++;
                item.contact = c;
                item.type = 2;
                items.add(item);
            }
        }
        return num;
    }// addSortedEntries()

    /**
     * Add all items from groups.
     *
     * @return number of items so far
     */
    public final int addGroupItems(int num, ArrayList items) {
        for (Circle g : (Iterable<Circle>) this.groups) {
            // Null circles are skipped and not counted.
            if (g == null) {
                continue;
            }
            ListItem item = new ListItem();
            num++;
            item.group = g;
            item.type = 4;
            items.add(item);

        }
        return num;
    }// addGroupItems()

    /**
     * Add all items from friends.
     *
     * @return number of items so far
     */
    public final int addFriendItems(int num, ArrayList items) {
        for (Friend f : (Iterable<Friend>) this.friends) {
            // Null friends are skipped and not counted.
            if (f == null) {
                continue;
            }
            ListItem item = new ListItem();
            num++;
            item.friend = f;
            item.type = 1;
            items.add(item);
        }
        return num;
    }// addFriendItems()

    /**
     * Does not clear listItems itself; callers clear it first. Worked example: 5 friends, 2
     * groups, 10 sorted entries and 4 others give num 5, so friendCount is 5. Then num 7 gives
     * groupCount 2, and num 17 gives otherCount 17-5-2 = 10. The final num of 21 is not stored.
     */
    public final void rebuildList() {
        int num = 0;

        num = addFriendItems(num, ChooseAllContactsActivity.listItems);
        friendCount = num;
        num = addGroupItems(num, ChooseAllContactsActivity.listItems);

        groupCount = num - friendCount;
        num = addSortedEntries(num, ChooseAllContactsActivity.listItems);
        otherCount = num - friendCount - groupCount;
        num = addOtherEntries(num, ChooseAllContactsActivity.listItems);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.backView) {
            finish();
        } else if (id == ResourceIds2.searchLayout) {
            Intent intent = new Intent(ChooseAllContactsActivity.this, ChooseAllContactsActivitySearchActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is set in onCreate, so it exists by the time onResume runs.
        adapter.resumeImageLoading();
        // The alphabet bar shows only when the list holds entries beyond the three counted
        // sections, that is, at least one type 3 entry. With counts 5+2+10 = 17, a size of 21
        // shows it and a size of 17 hides it.
        if (listItems.size() > friendCount + groupCount + otherCount) {
            alphabeticBar.init(this);
            alphabeticBar.setListView(contactsListView);
            alphabeticBar.setHight(alphabeticBar.getHeight());
            alphabeticBar.setVisibility(View.VISIBLE);
        } else {
            alphabeticBar.setVisibility(View.GONE);
        }
    }
}
