/*
 * Lets the user pick a contact to receive a phone number passed in the launching intent. The list
 * puts the app's own contacts (type 2) ahead of device contacts (type 3), and each block is
 * sorted. Tapping a row opens ContactsDetailsEditActivity1 with the contact id, the number and a
 * flag for the row's source, then closes this screen. A text watcher, attached only while the
 * screen is resumed, filters the list on an AsyncTask, cancels the previous search, and hides the
 * alphabet bar while a search term is present. The adapter's image loading is paused, resumed and
 * released together with the activity lifecycle.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import app.core2.AppSession;

import java.util.ArrayList;
import java.util.Collections;

import contacts2.ContactAdapter;

import app.search.model.FriendListAdapter;

import app.search2.ContactFilter;

import app.util.StringHelper;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.SystemContactsAccess;

import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIds3;

/**
 * 添加号码到联系人
 * 
 */
public class AddNumberToContact extends BaseActivity implements View.OnClickListener {
    public StretchListView listView;
    public QuickAlphabeticBar alphabeticBar;
    public ImageView clearButton;
    public AutoCompleteTextView searchInput;

    public ContactAdapter adapter;
    /**
     * count is the number of app-contact items at the head of contacts; it is passed to the
     * adapter alongside the list.
     */
    public int count = 0;
    public ArrayList contacts = new ArrayList();
    /**
     * searchTask holds the latest search so that a newer keystroke can cancel it.
     */
    private ContactSearchTask searchTask;

    public String number;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsGroupG.activity_display_contacts);
        setTitleText(getString(ResourceIds3.select_contact));
        bindViews();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.releaseImages();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pauseImages();
        // The watcher is removed here and added again in onResume, so it is registered only once
        // and only while the screen is visible.
        searchInput.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resumeImages();
        // 更新快速定位Bar
        updateAlphabeticBar();
        searchInput.addTextChangedListener(searchWatcher);
    }

    public final void updateAlphabeticBar() {
        alphabeticBar.setListView(listView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
    }

    private void initData() {
        Intent intent = getIntent();
        number = intent.getStringExtra("number");
        // With 5 app contacts and 8 device contacts, the list holds 13 items and count stays 5,
        // because the value returned by addSystemContacts is ignored.
        count = addTelviVexContacts(count, contacts);
        // count only covers the private contacts; system contacts are appended after them
        addSystemContacts(count, contacts);

        adapter = new ContactAdapter(AddNumberToContact.this, contacts, count, alphabeticBar);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AddNumberToContact.this, ContactsDetailsEditActivity1.class);
                // The row's tag holds a ContactViewHolder, and that holder's avatarView tag holds
                // the ListItem; rows without a holder do nothing.
                ContactAdapter.ContactViewHolder viewHolder = (ContactAdapter.ContactViewHolder) view.getTag();
                if (viewHolder != null) {
                    FriendListAdapter.ListItem listItem = (FriendListAdapter.ListItem) viewHolder.avatarView.getTag();
                    int type = listItem.type;
                    intent.putExtra("contacts_id", listItem.contact.contactId);
                    intent.putExtra("number", number);
                    // Type 2 sends contacts_from true and type 3 sends false; any other type sends
                    // no flag.
                    if (2 == type) {
                        intent.putExtra("contacts_from", true);
                    } else if (3 == type) {
                        intent.putExtra("contacts_from", false);
                    }
                    startActivity(intent);
                    // Closes the picker once the edit screen has been started.
                    AddNumberToContact.this.finish();
                }
            }
        });

    }

    private int addTelviVexContacts(int count, ArrayList contents) {
        ContactList list = AppSession.getInstance().getContactList();
        if (list != null && !list.isEmpty()) {
            // Sorts the session's shared list in place, by Contact's natural order.
            Collections.sort(list);
            for (Contact contact : (Iterable<Contact>) list) {
                // Null entries are skipped and are not counted.
                if (contact != null) {
                    FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                    count++;
                    item.contact = contact;
                    item.type = 2;
                    contents.add(item);
                }
            }
        }
        return count;
    }

    private int addSystemContacts(int count, ArrayList contents) {
        // Each entry is cast to Contact and tagged type 3 to mark it as a device contact.
        ArrayList list = SystemContactsAccess.getInviteContacts(getApplicationContext());
        if (list != null && !list.isEmpty()) {
            Collections.sort(list);
            for (Object object : list) {
                Contact contact = (Contact) object;
                FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                count++;
                item.contact = contact;
                item.type = 3;
                contents.add(item);
            }
        }
        return count;

    }

    private void bindViews() {
        listView = (StretchListView) findViewById(ResourceIds2.contact_list);
        alphabeticBar = (QuickAlphabeticBar) findViewById(ResourceIds2.alphabetic_bar);
        clearButton = (ImageView) findViewById(ResourceIds2.clear_btn);
        findViewById(ResourceIds2.navi_back_btn).setOnClickListener(this);
        // The clear button starts hidden; the watcher shows it once the search text is not blank.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
        searchInput = (AutoCompleteTextView) findViewById(ResourceIds2.haustorium_search);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.navi_back_btn) {
            finish();
            return;
        }
        if (id == ResourceIds2.clear_btn) {
            // Clearing the text fires the watcher, which restores the full list and the alphabet
            // bar.
            searchInput.setText("");
        }
    }

    public TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The key is trimmed, so input made only of spaces counts as empty.
            String key = s.toString().trim();
            if (StringHelper.isNullOrEmpty(key)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
            searchContacts(key);
            // The bar is shown only when there is no search term and there is at least one app
            // contact (count > 0).
            if (!StringHelper.isNullOrEmpty(key)) {
                alphabeticBar.setVisibility(View.GONE);
            } else if (count == 0) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                alphabeticBar.setVisibility(View.VISIBLE);
            }
        }
    };

    private void searchContacts(String key) {
        if (searchTask != null) {
            // cancel(false) lets a running query finish, but AsyncTask then skips onPostExecute,
            // so stale results are never shown.
            searchTask.cancel(false);
        }
        if (StringHelper.isNullOrEmpty(key)) {
            // An empty key restores the full list at once, without starting a task.
            adapter.updateData(contacts, count, alphabeticBar);
        } else {
            searchTask = new ContactSearchTask();
            searchTask.execute(new String[]{key});
        }

    }

    public class ContactSearchTask extends AsyncTask {
        /**
         * matchCount is set by queryContacts on the background thread and read by showResults on
         * the UI thread after the query completes.
         */
        public int matchCount = 0;

        @Override
        public void onPostExecute(Object result) {
            ArrayList list = (ArrayList) result;
            showResults(list);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return queryContacts((String[]) params);
        }

        public ArrayList queryContacts(String... params) {
            ArrayList list = new ArrayList();
            String key = params[0];
            if (key != null && !key.equals("")) {
                // ContactFilter fills list with the matches from contacts and returns the count
                // that the adapter uses in place of count.
                matchCount = ContactFilter.filterContacts(list, params[0], contacts);
            } else {
                // searchContacts never starts a task for an empty key, so this branch only copies
                // the full list with the app-contact count.
                list.addAll(contacts);
                matchCount = count;
            }
            return list;
        }

        public void showResults(ArrayList list) {
            adapter.updateData(list, matchCount, alphabeticBar);
        }
    }

}
