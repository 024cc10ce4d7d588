/*
 * Builds an SMS invite screen from two contact sources: the app session's contact list, added as
 * type 2 rows with one row per phone number, and the device invite list, added as type 3 rows.
 * Both go into the shared contactItems list behind a FriendListAdapter with an alphabet bar.
 * Typing in the header search box filters the rows on an AsyncTask. The invite button counts the
 * adapter's selection, gets an id on a worker thread and hands it to resultHandler on the main
 * thread. The handler then opens SendSmsActivity with the chosen phones and names, and this screen
 * finishes with RESULT_OK when that activity returns OK.
 */
package ws.cysano.im.ui.friends;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.search.model.FriendListAdapter;
import app.analytics.Analytics2;
import app.contact.Contact;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import permission.PermissionDialogCallback;
import app.permission.PermissionManager;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.search2.ContactFilter;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SendSmsActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Every row lives in contactItems with sequential ids, and friendCount marks how many of the first
 * rows came from the session list. That count drives the adapter and the alphabet bar, both for
 * the full list and for each filtered result.
 */
public class SMSInviteFriendActivity extends BaseActivity implements View.OnClickListener {
    public AutoCompleteTextView searchInput;
    public ImageView clearButton;
    public ListView listView;
    public SearchBarHolder searchHolder;
    public View headerView;
    /**
     * Holds the last filter task started, so that a newer keystroke can cancel it before starting
     * its own.
     */
    private SearchTask searchTask;
    public RelativeLayout bottomLayout;
    public LinearLayout headerLayout;
    public ImageView searchIcon;

    public AppSession contactManager;
    public FriendListAdapter adapter;
    public QuickAlphabeticBar alphabeticBar;
    /**
     * Holds FriendListAdapter.ListItem objects in display order. Session rows come first, then
     * device rows.
     */
    public ArrayList contactItems = new ArrayList();
    /**
     * Counts the rows that came from the session contact list. It is reset to 0 by reloadContacts
     * before the list is rebuilt.
     */
    public int friendCount = 0;
    /**
     * Holds the trimmed text of the last search edit, which the search task reads to highlight
     * matches.
     */
    public String searchText;
    public int selectedCount;// number of selected contacts
    /**
     * Read from the launching intent's "share_circle" extra, defaulting to 0, and passed to
     * deviceId.
     */
    public long shareCircleId;
    public LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts this window feature only before content is set, so it must stay above
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.friend_contacts_new);
        initViews();
        // Fills the list straight away with whatever contacts are readable. If the user later
        // confirms the permission dialog and the permission is granted, the list is rebuilt.
        loadContacts();
        // When the user confirms the dialog, the READ_CONTACTS request starts. Cancelling leaves
        // the list as it is.
        DialogUtils.checkPermissionWithMessage(this, new PermissionDialogCallback() {

            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                // need to ask permission before read contacts
                requestContactPermission();
            }
        }, 4);

        setTitleText(getString(Strings.yxs_add_frd_tip_txt1));

    }

    /**
     * initiate views except list adapter.
     */
    private void initViews() {

        searchInput = (AutoCompleteTextView) findViewById(Ids.yxs_input_search);
        clearButton = (ImageView) findViewById(Ids.yxs_input_search_clear);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);

        // The header is inflated without a parent because the ListView adopts it as a header row.
        headerView = this.getLayoutInflater().inflate(Layouts.new_friend_list_header_bar, null);
        headerLayout = (LinearLayout) headerView.findViewById(Ids.yxs_header_bar_content);
        searchIcon = (ImageView) headerView.findViewById(Ids.yxs_newfriend_list_header_bar_icon);
        headerView.findViewById(Ids.yxs_komoji_title_back_btn).setOnClickListener(this);
        findViewById(Ids.yxs_inviteFriendBtn).setOnClickListener(this);

        listView = (ListView) findViewById(Ids.yxs_contacts_list_view);
        // The header is added here, before loadContacts calls setAdapter, so it becomes row 0 of
        // the list.
        listView.addHeaderView(headerView);
        searchHolder = new SearchBarHolder(headerView);
        // Each edit in the header search box runs searchWatcher, which filters the list and
        // toggles the clear button and alphabet bar.
        searchHolder.searchInput.addTextChangedListener(searchWatcher);
        searchHolder.searchInput.setHint("");
        searchHolder.searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchHolder.searchInput.setHint(getResources()
                            .getString(Strings.yxs_fnd_frd_tip5));
                    // when the search field gets focus, hide the header layout and show the search icon
                    headerLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        alphabeticBar = (QuickAlphabeticBar) findViewById(Ids.yxs_find_friend_contactsListView);
        bottomLayout = (RelativeLayout) headerView.findViewById(Ids.yxs_inviteFriendLayout);

    }

    /**
     * clears the list and loads the contacts again.
     */
    private void reloadContacts() {
        // The old rows and the count are cleared first; without this, loadContacts would append
        // duplicate rows and start ids from the old count.
        contactItems.clear();
        friendCount = 0;
        loadContacts();
    }

    private void loadContacts() {
        final Intent intent = getIntent();
        shareCircleId = intent.getLongExtra("share_circle", 0);
        contactManager = AppSession.getOrCreateInstance(this);
        // Session rows get ids from 0 upward. The returned next id becomes friendCount, for
        // example 3 for one contact that has three numbers.
        friendCount = addContactList(contactManager.getContactList(), friendCount);
        // get phone contacts
        addPhoneContacts(friendCount);
        // A new adapter is built over the same contactItems list, so later changes to that list
        // show up after notifyDataSetChanged.
        adapter = new FriendListAdapter(this, contactItems, friendCount, alphabeticBar);
        listView.setAdapter(adapter);
        loadingDialog = new LoadingDialog(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resumeImageLoading();
        alphabeticBar.init(this);
        alphabeticBar.setListView(listView);

        // Selecting position 1 scrolls past the header row, which puts the search bar just out of
        // view.
        int header = 1;
        listView.setAdapter(adapter);
        listView.setSelection(header);
        adapter.notifyDataSetChanged();
        // The alphabet bar stays hidden while the activity-level clear button shows, meaning a
        // search is active. updateEmptyState below can still change this.
        if (clearButton.getVisibility() == View.VISIBLE) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }
        alphabeticBar.setHight(alphabeticBar.getHeight());
        // Paired with the removal in onPause, so the watcher is attached only while the screen is
        // in the foreground.
        searchInput.addTextChangedListener(searchWatcher);
        updateEmptyState();
    }

    /**
     * adjust the visibility according to the status of the data set.
     */
    public final void updateEmptyState() {
        // If there are no rows, the invite button, the bottom layout and the alphabet bar are all
        // hidden.
        if (contactItems != null && alphabeticBar != null && bottomLayout != null) {
            if (contactItems.size() == 0) {
                bottomLayout.setVisibility(View.GONE);
                alphabeticBar.setVisibility(View.GONE);
                findViewById(Ids.yxs_inviteFriendBtn).setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
                alphabeticBar.setVisibility(View.VISIBLE);
                findViewById(Ids.yxs_inviteFriendBtn).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.stopImageLoading();
        searchInput.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Wraps the search field and clear button found inside the list header, which differ from the
     * activity-level fields of the same names. Its clear button empties the text, and
     * searchWatcher then restores the full list.
     */
    public class SearchBarHolder {
        public ImageView clearButton;
        public EditText searchInput;

        public SearchBarHolder(View v) {
            searchInput = (EditText) v.findViewById(Ids.yxs_input_search);
            clearButton = (ImageView) v.findViewById(Ids.yxs_input_search_clear);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.setText("");
                }
            });
        }
    }

    /**
     * Appends one type 2 row per phone number of each contact, skipping null contacts and contacts
     * with no numbers. It returns the next free id, or 0 if the list is null or empty. For
     * example, with initNum 0 and contacts having 1 and 2 numbers, it adds ids 0, 1 and 2 and
     * returns 3.
     */
    public final int addContactList(List list, int initNum) {
        if (list == null || list.isEmpty()) {
            return 0;
        }

        int num = initNum;

        // Sorts the caller's list in place, using Contact's natural ordering.
        Collections.sort(list);

        for (Contact contact : (List<Contact>) list) {
            if (contact == null) {
                continue;
            }
            List<PhoneEntry> selPhoneNumbers = contact.numbers;
            if (selPhoneNumbers == null) {
                continue;
            }

            if (selPhoneNumbers.size() > 0) {
                final int numberCount = contact.numbers.size();
                // A contact with several numbers is split into copies that share its name, sort
                // key and local flag but hold one number each, so each number is its own
                // selectable row.
                if (numberCount > 1) {
                    // one list item per phone number
                    for (int i = 0; i < numberCount; i++) {
                        Contact localContact = new Contact();
                        localContact.local = contact.local;
                        localContact.displayName = contact.displayName;
                        localContact.sortKey = contact.sortKey;
                        localContact.numbers.add((PhoneEntry) contact.numbers.get(i));
                        FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                        item.id = num;
                        item.contact = localContact;
                        item.type = 2;
                        contactItems.add(item);
                        num++;
                    }
                } else {
                    FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
                    item.id = num;
                    item.contact = contact;
                    item.type = 2;
                    contactItems.add(item);
                    num++;
                }
            }
        }
        return num;
    }

    /**
     * Appends every device invite contact as a type 3 row, with ids continuing from initNum. It
     * returns initNum unchanged if none are found.
     */
    public final int addPhoneContacts(int initNum) {
        ArrayList list = SystemContactsAccess.getPhoneInviteList(
                getApplicationContext());
        if (list == null || list.isEmpty()) {
            return initNum;
        }

        Collections.sort(list);
        int num = initNum;
        for (Object o : list) {
            Contact contact = (Contact) o;
            FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
            item.id = num;
            item.contact = contact;
            item.type = 3;
            contactItems.add(item);
            num++;
        }
        return num;
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickGuard reports as too fast are ignored entirely.
        if (!ClickGuard.isFastClick()) {
            int id = v.getId();
            if (id == Ids.yxs_inviteFriendBtn) {
                selectedCount = getSelectedCountFromAdapter();
                // If nothing is selected, the user sees a message dialog and no thread is started.
                if (selectedCount == 0) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(Strings.yxs_sys_tip8);
                    dialog.showMessage(Strings.yxs_acc_usersetting_txt1);
                    dialog.setExtraButton(Strings.yxs_acc_pwdRecovery_txt1, null);
                    dialog.show();
                    return;
                }

                Analytics2.trackGaEvent(this, "sMSInvite_ga",
                        "Invitation",
                        "invite_via_sms",
                        null);
                loadingDialog.show();

                // The id lookup runs off the main thread. The loading dialog shown above is
                // dismissed by resultHandler when the result arrives.
                new Thread(inviteRunnable).start();

                Analytics2.trackEvent(this, "Friends", "选择邀请联系人，点击对勾事件", null, 0l);
            } else if (id == Ids.yxs_input_search_clear) {
                searchInput.setText("");
            } else if (id == Ids.yxs_komoji_title_back_btn) {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the SendSmsActivity launch in resultHandler. A successful send
        // closes this screen and passes RESULT_OK back to its caller.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on a worker thread and posts the id back in a what 0 message under the "deviceID" key.
     */
    public Runnable inviteRunnable = new Runnable() {

        @Override
        public void run() {
            String david = deviceId(shareCircleId, SMSInviteFriendActivity.this);

            Message msg = resultHandler.obtainMessage();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("deviceID", david);
            msg.setData(bundle);
            resultHandler.sendMessage(msg);
        }
    };

    /**
     * Returns the constant "e" whatever the arguments are.
     */
    public static String deviceId(long shareCircleId, Context context) {
        return "e";
    }

    /**
     * Built with no looper argument, so it handles messages on the thread that created the
     * activity, which is where views may be touched.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                // A result that arrives after the screen has started finishing is dropped, so no
                // dialog or activity is started.
                if (SMSInviteFriendActivity.this.isFinishing()) {
                    return;
                }

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                Bundle bundle = msg.getData();
                String david = bundle.getString("deviceID");

                if (!StringHelper.isEmpty(david)) {
                    // An id longer than 16 characters is only reported to analytics; the flow
                    // still continues.
                    if (david.length() > 16) {
                        Analytics2.trackEvent(SMSInviteFriendActivity.this, "error", "auto_add_friend_id_null", null, 0l);
                    }

                    Intent intent = new Intent(SMSInviteFriendActivity.this, SendSmsActivity.class);
                    // Both arrays are sized by selectedCount, which was captured when the invite
                    // button was clicked.
                    String[] phones = collectPhones(selectedCount);
                    String[] names = collectNames(selectedCount);

                    intent.putExtra("deviceID", david);
                    intent.putExtra("phones", phones);
                    intent.putExtra("names", names);
                    startActivityForResult(intent, 0);
                } else {
                    Tracer.info("SMSInviteFriendActivity", "device id null");
                }

            }
        }
    };

    /**
     * Takes the first phone number of each selected item, in the adapter's selection order. It
     * stops once selectedCount slots are filled, and leaves null slots if fewer items come back.
     * For example, with selectedCount 2 it returns the numbers of the first two selected items.
     */
    private String[] collectPhones(int selectedCount) {
        String[] phones = new String[selectedCount];
        int i = 0;

        ArrayList<FriendListAdapter.ListItem> selectedlistItems = adapter.getSelectedItems();
        if (selectedlistItems == null || selectedlistItems.isEmpty()) {
            return phones;
        }

        for (FriendListAdapter.ListItem selectedlistItem : selectedlistItems) {
            Contact selectedContact = selectedlistItem.contact;
            List<PhoneEntry> selPhoneNumbers = selectedContact.numbers;

            // Split rows from addContactList hold exactly one number, so index 0 is the number
            // that row stands for.
            phones[i] = selPhoneNumbers.get(0).number;

            if (selectedCount == i + 1) {
                return phones;
            }
            i++;

        }

        return phones;
    }

    /**
     * Builds display names in the same selection order as collectPhones, so phones[i] and names[i]
     * belong to the same row.
     */
    private String[] collectNames(int selectedCount) {
        String[] names = new String[selectedCount];
        int i = 0;

        ArrayList<FriendListAdapter.ListItem> selectedlistItems = adapter.getSelectedItems();
        if (selectedlistItems == null || selectedlistItems.isEmpty()) {
            return names;
        }

        for (FriendListAdapter.ListItem selectedlistItem : selectedlistItems) {
            names[i] = selectedlistItem.contact.displayName;
            i++;

        }

        return names;
    }

    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The trimmed text is stored in searchText so the search task can use it for
            // highlighting after it finishes.
            searchText = s.toString().trim();

            if (StringHelper.isEmpty(searchText)) {
                searchHolder.clearButton.setVisibility(View.GONE);
            } else {
                searchHolder.clearButton.setVisibility(View.VISIBLE);

            }
            filterContacts(searchText);
            // the alphabet bar is only shown without a search term and with at least one friend
            if (StringHelper.isEmpty(searchText)) {
                if (friendCount == 0) {
                    alphabeticBar.setVisibility(View.GONE);
                } else {
                    alphabeticBar.setVisibility(View.VISIBLE);
                }
            } else {
                alphabeticBar.setVisibility(View.GONE);
            }
        }
    };

    private void filterContacts(String text) {
        if (searchTask != null) {
            // cancel(false) does not interrupt a running search, but a cancelled AsyncTask skips
            // onPostExecute, so stale results never reach the adapter.
            searchTask.cancel(false);
        }
        if (StringHelper.isEmpty(text)) {
            // An empty query restores the full list directly, without a background task.
            adapter.updateItems(contactItems, friendCount, alphabeticBar, false);
        } else {
            searchTask = new SearchTask();
            searchTask.execute(new String[]{text});
        }
    }

    public class SearchTask extends AsyncTask {
        /**
         * Written on the background thread by searchContacts and read in onPostExecute. This gives
         * the number of matching session rows among the results.
         */
        public int localFriendCount = 0;

        @Override
        public Object doInBackground(Object[] params) {
            return searchContacts((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            updateSearchResults((ArrayList) result);
        }

        public void updateSearchResults(ArrayList results) {
            adapter.setSearchKeyword(searchText);
            adapter.updateItems(results, localFriendCount, alphabeticBar, true);
        }

        /**
         * Runs on the background thread and reads contactItems. ContactFilter fills result with
         * the matches from contactItems and returns the count passed to the adapter.
         */
        public ArrayList searchContacts(String... params) {
            String searchText = params[0];
            ArrayList result = new ArrayList();
            if (searchText == null || searchText.equals("")) {
                result.addAll(contactItems);
                localFriendCount = friendCount;
            } else {
                localFriendCount = ContactFilter.filterContacts(result, params[0], contactItems);
            }
            return result;
        }
    }

    /**
     * The adapter holds the selection state; this activity only reads the count when the invite
     * button is clicked.
     */
    private int getSelectedCountFromAdapter() {
        return adapter.getSelectedCount();
    }

    /**
     * requests the contacts permission and reloads the contacts once it is granted.
     */
    private void requestContactPermission() {
        // On grant, the list is rebuilt so that contacts can be loaded now that READ_CONTACTS is
        // allowed. Denial leaves the current list unchanged.
        requestPermissions("SmsInviteFriendActivity", "contact", true,
                new String[]{Manifest.permission.READ_CONTACTS}, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        reloadContacts();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean neverAsking) {
                    }

                });

    }
}
