/*
 * Lets the user check contacts in one alphabetic list and returns the checked ones to the caller.
 * The list is built in two passes. The first takes entries from the session's contact list as type
 * 2; the second takes the system invite contacts as type 3. A contact with several numbers becomes
 * one entry per number, and ids run consecutively from 1. Typing in the search box filters the
 * list on a background task, an empty query restores the full list, and done returns the adapter's
 * checked items under "contacts". The list is rebuilt once the contacts permission is granted.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;

import app.core2.AppSession;

import app.phone.list.AlphabeticContactAdapter;

import app.permission.PermissionManager;
import app.permission.PermissionTipListener;

import app.search.model.FriendListAdapter;

import app.search2.ContactFilter;

import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

public class PrivateSelectContactsActivity extends BaseActivity implements View.OnClickListener {

    public EditText searchEditText;
    public QuickAlphabeticBar alphabeticBar;
    public AlphabeticContactAdapter contactAdapter;
    public ListView contactsListView;
    public ImageView clearButton;
    public AppSession contactManager;
    /**
     * Count of entries from the first pass. It is handed to the adapter together with the full
     * list, and a search passes the filter's own count in its place.
     */
    public int itemCount = 0;
    /**
     * Every built entry in build order. Searches read from it, and an empty query shows it again
     * unchanged.
     */
    public ArrayList contactItems = new ArrayList();
    /**
     * The pending search, kept so the next query can cancel it before starting its own.
     */
    private ContactSearchTask searchTask;

    public TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // Each edit re-filters using the whole current text, not just the changed part.
        @Override
        public void afterTextChanged(Editable s) {
            String keyStr = s.toString();
            StringHelper.isEmpty(keyStr);
            filterContacts(keyStr);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityPrivateSelectContacts);
        findViewById(ResourceIds.backButton).setOnClickListener(this);
        setTitleText(getString(StringIds.selectContactsTitle));
        initViews();
        setupAdapter();
        // Shows a message before asking for the contacts permission. Cancelling does nothing more
        // and keeps whatever loadContacts found without the permission.
        DialogUtils.checkPermissionWithMessage(this, new PermissionTipListener() {
            @Override
            public void onConfirm() {
                requestContactsPermission();
            }

            @Override
            public void onCancel() {

            }
        }, 3);
    }

    private void initViews() {
        View doneLayout = findViewById(ResourceIds.doneButton);
        doneLayout.setOnClickListener(this);
        doneLayout.setVisibility(View.VISIBLE);
        clearButton = (ImageView) findViewById(ResourceIds.searchClearButton);
        clearButton.setOnClickListener(this);
        searchEditText = (EditText) findViewById(ResourceIds.searchEditText);
        searchEditText.addTextChangedListener(searchTextWatcher);
        contactsListView = (ListView) findViewById(ResourceIds.contactsListView);
        alphabeticBar = (QuickAlphabeticBar) findViewById(ResourceIds.alphabeticBar);
    }

    /**
     * Must run after initViews, because the adapter takes alphabeticBar and is attached to
     * contactsListView, both found there. loadContacts appends to contactItems, so a second call
     * without clearing the list would duplicate every entry; reloadContacts clears it first for
     * that reason.
     */
    private void setupAdapter() {
        contactManager = AppSession.getOrCreateInstance(this);
        getIntent();
        loadContacts();
        contactAdapter = new AlphabeticContactAdapter(this, contactItems, itemCount, alphabeticBar);
        contactsListView.setAdapter(contactAdapter);
    }

    public final void loadContacts() {
        // itemCount keeps only the number of group entries; phone entries are numbered after them
        itemCount = buildGroupEntries(0, contactItems);
        buildPhoneEntries(itemCount, contactItems);
    }

    /**
     * Sorts the session's contact list in place, then adds type-2 entries. Null contacts and
     * contacts without numbers are skipped and use no id. A single-number contact is added as is.
     * A multi-number contact is copied once per number; each copy keeps the contact id, local
     * flag, name and sort key but holds only that one number. Example: starting from 0, contact A
     * with two numbers and contact B with one give ids 1 and 2 for A and 3 for B, and 3 is
     * returned.
     */
    private int buildGroupEntries(int id, ArrayList list) {
        ContactList contactsList = AppSession.getInstance().getContactList();
        if (contactsList != null && !contactsList.isEmpty()) {
            Collections.sort(contactsList);
            for (Contact contact : (Iterable<Contact>) contactsList) {
                if (contact != null && contact.numbers != null && contact.numbers.size() > 0) {
                    int size = contact.numbers.size();
                    if (size > 1) {
                        for (int i = 0; i < size; i++) {
                            Contact c = new Contact();
                            c.contactId = contact.contactId;
                            c.local = contact.local;
                            c.displayName = contact.displayName;
                            c.sortKey = contact.sortKey;
                            c.numbers.add((PhoneEntry) contact.numbers.get(i));
                            FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                            item.contact = c;
                            item.type = 2;
                            id = id + 1;
                            item.id = id;
                            list.add(item);
                        }
                    } else {
                        FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                        item.contact = contact;
                        id = id + 1;
                        item.id = id;
                        item.type = 2;
                        list.add(item);
                    }
                }
            }
        }
        return id;
    }

    /**
     * Splits contacts the same way as buildGroupEntries, but over the system invite contacts, as
     * type 3; the per-number copies here also carry photoId. Ids continue from the given start, so
     * after 3 first-pass entries the first entry here gets id 4. The returned last id is not
     * stored by loadContacts.
     */
    private int buildPhoneEntries(int id, ArrayList list) {
        ArrayList contacts = SystemContactsAccess.getInviteContacts(getApplicationContext());

        if (contacts != null && !contacts.isEmpty()) {
            Collections.sort(contacts);
            for (Object object : contacts) {
                Contact contact = (Contact) object;
                if (contact != null && contact.numbers != null && contact.numbers.size() > 0) {
                    int size = contact.numbers.size();
                    if (size > 1) {
                        for (int i = 0; i < size; i++) {
                            Contact c = new Contact();
                            c.contactId = contact.contactId;
                            c.photoId = contact.photoId;
                            c.local = contact.local;
                            c.displayName = contact.displayName;
                            c.sortKey = contact.sortKey;
                            c.numbers.add((PhoneEntry) contact.numbers.get(i));
                            FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                            item.contact = c;
                            id = id + 1;
                            item.id = id;
                            item.type = 3;
                            list.add(item);
                        }
                    } else {
                        FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                        item.contact = contact;
                        id = id + 1;
                        item.id = id;
                        item.type = 3;
                        list.add(item);
                    }
                }
            }
        }
        return id;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Image loading restarts, and the alphabet bar is re-attached to the
        // list and given its current measured height.
        contactAdapter.resumeImageLoading();
        alphabeticBar.init(this);
        alphabeticBar.setListView(contactsListView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ResourceIds.backButton) {
            finish();
        } else if (viewId == ResourceIds.doneButton) {
            // The done action runs only when ClickGuard reports no fast repeat within 1000 ms, so
            // a quick second tap is ignored. It returns the adapter's checked items under
            // "contacts" with RESULT_OK.
            if (!ClickGuard.isFastClickWithin(1000L)) {
                ArrayList list = contactAdapter.getCheckedItems();
                Intent result = new Intent();
                result.putExtra("contacts", list);
                setResult(RESULT_OK, result);
                finish();
            }
        } else if (viewId == ResourceIds.searchClearButton) {
            // Setting empty text fires afterTextChanged, which restores the full list through
            // filterContacts.
            searchEditText.setText("");
        }
    }

    /**
     * Cancels any pending search first. A cancelled AsyncTask never reaches onPostExecute, so an
     * older, slower search cannot overwrite a newer one; passing false leaves a running
     * doInBackground to finish, but its result is dropped. An empty filter resets the adapter at
     * once to contactItems and itemCount, with no task.
     */
    private void filterContacts(String filter) {
        if (searchTask != null) {
            searchTask.cancel(false);
            searchTask = null;
        }
        if (StringHelper.isEmpty(filter)) {
            contactAdapter.updateItems(contactItems, itemCount, alphabeticBar);
        } else {
            searchTask = new ContactSearchTask();
            searchTask.execute(new String[]{filter});
        }
    }

    /**
     * searchContacts runs off the main thread, and the matches reach the adapter in onPostExecute
     * on the main thread. resultCount is written in the background and read in onPostExecute,
     * carrying the count that goes along with the matches.
     */
    public class ContactSearchTask extends AsyncTask {
        public int resultCount = 0;

        public ArrayList searchContacts(String... search) {
            ArrayList matches = new ArrayList();
            String keyword = search[0];
            if (keyword != null && !keyword.equals("")) {
                // ContactFilter fills matches from contactItems and returns the count stored as
                // resultCount. The else branch copies the full list with itemCount, the same pair
                // the empty-filter path in filterContacts uses.
                resultCount = ContactFilter.filterContacts(matches, search[0], contactItems);
            } else {
                matches.addAll(contactItems);
                resultCount = itemCount;
            }
            return matches;
        }

        public void showSearchResults(ArrayList matches) {
            contactAdapter.updateItems(
                    matches, resultCount,
                    alphabeticBar);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return searchContacts((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            showSearchResults((ArrayList) result);
        }
    }

    /**
     * Clears the list first because loadContacts appends, then builds a fresh adapter over the
     * rebuilt list. It is called once the permission is granted, so contacts that need the
     * permission appear.
     */
    private void reloadContacts() {
        contactItems.clear();
        setupAdapter();
    }

    private void requestContactsPermission() {
        // Asks for READ_CONTACTS. A grant reloads the list; a denial, with or without never-ask,
        // keeps the current list.
        requestPermissions("PrivateSelectContactsActivity", "contact", true, new String[]{"android.permission.READ_CONTACTS"}, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                reloadContacts();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean neverAsk) {

            }
        });
    }
}
