/*
 * Lets the user pick contacts and send them an invitation, or shared files, through a chooser of
 * email apps. In contact mode (left tab), the list shows a cursor over system contacts, filtered
 * with a like clause on display name. In the other mode (right tab), it shows local contacts from
 * the session's contact list, with one entry per phone, filtered on an AsyncTask. Row clicks
 * toggle a checkbox and add or remove the row's number and name in selection lists kept per mode.
 * Invite counts both lists, gets a value from SelectPhoneActivity.getDeviceId on a worker thread,
 * then posts it to a main-thread Handler that formats the text and calls sendInvitation, which
 * attaches files chosen by the intent's enterType.
 */
package ws.cysano.im.ui.contacts;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapter.ContactCursorAdapter;
import adapter.ContactListAdapter;
import app.analytics.Analytics2;
import app.config.AppPaths;
import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import crypto.SyveViaCrypto;
import app.dialog2.MessageDialog;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import ws.cysano.im.R;
import app.search.ContactSearchUtil;
import app.util.ClickGuard;
import app.util.ContactPhotoLoader2;
import app.util.FileProviderUtil;
import app.util.LoadingDialog;
import util.LogTracer;
import util.PermissionChecker;
import app.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectContactActivity extends BaseActivity implements View.OnClickListener {
    private final static String SELECT_CONTACT_TRACE = "SelectContactActivity";
    /**
     * Message code that inviteRunnable sends and inviteHandler acts on; any other code is ignored.
     */
    protected static final int UPDATE_UI = 1;

    public LoadingDialog progressDialog;
    public QuickAlphabeticBar letterIndexBar;
    public ContactPhotoLoader2 imageLoader;
    public ListView contactList;
    /**
     * Raw list of ContactDetails built and sorted in initData; it is the full set that
     * filterContacts restores and that ContactSearchTask searches.
     */
    public List allContacts;
    private ContactSearchTask searchTask;
    /**
     * Phone numbers and names picked in right-tab mode; the searchSelected lists below hold picks
     * made in contact mode.
     */
    public List<String> selectedPhones;
    public List<String> selectedNames;
    public List<String> searchSelectedPhones;
    public List<String> searchSelectedNames;
    /**
     * Set in onClick just before the worker thread starts, so inviteHandler later sizes the
     * recipient array from it.
     */
    public int selectedCount;
    public ContactListAdapter contactAdapter;
    public ContactCursorAdapter searchAdapter;
    public Button leftTabButton;
    public Button rightTabButton;
    public AutoCompleteTextView searchInput;
    public Button inviteButton;
    public ImageView clearButton;
    /**
     * True while the cursor adapter on system contacts is shown; false while contactAdapter is
     * shown.
     */
    public boolean contactMode = true;
    public AppSession userManager;
    public View headerView;
    public SearchBar searchBar;

    /**
     * Maps contactId to that contact's phone entries, as read by buildContactItems.
     */
    public Map contactGroups;

    /**
     * Read from the launching extras; sendInvitation picks its attachment branch from it, and null
     * or empty means a plain invitation.
     */
    public String enterType;
    public ArrayList<AlbumData> selectedAlbums;
    public RecordData recordData;
    public ArrayList<SyveViaData> privateDocs;
    /**
     * Taken from the "share_circle" extra, 0 if absent, and passed to getDeviceId when inviting.
     */
    public long shareCircleId;
    public LinearLayout emptyLayout;
    public ImageView searchIcon;
    public RelativeLayout titleBar;

    /**
     * Turns the search text into a selection for SystemContactsAccess.getEmailInviteCursor and
     * also swaps the new cursor into searchAdapter when one exists. It is called directly with ""
     * for an unfiltered cursor, and by the adapter's Filter for typed text.
     */
    public FilterQueryProvider contactFilter = new FilterQueryProvider() {

        @Override
        public Cursor runQuery(CharSequence constraint) {
            // The trimmed copy is used only to test for emptiness, so text that is only spaces
            // gives a null selection and therefore every row.
            String constraintSting = constraint.toString().trim();
            String query;

            // quotes are doubled so the search text stays inside the SQL string literal
            if (!StringHelper.isEmpty(constraintSting))
                query = "display_name like '%" + constraint.toString().replace("'", "''") + "%'";
            else
                query = null;

            Cursor cursor = SystemContactsAccess.getEmailInviteCursor(SelectContactActivity.this,
                    query);
            // On the first call from initData, searchAdapter is still null, so the cursor is only
            // returned and handed to the adapter's constructor.
            if (searchAdapter != null)
                searchAdapter.updateCursor(cursor);

            return cursor;
        }
    };

    /**
     * Styles the two tab buttons: the chosen one gets the title background and selected colour,
     * and the other gets no background and the unselected colour.
     */
    private void setTabSelected(boolean isLeftTabSelected) {
        int selectedColor = getResources().getColor(R.color.tab_selected);
        int unSelectedColor = getResources().getColor(R.color.tab_unselected);

        if (isLeftTabSelected) {
            rightTabButton.setBackgroundResource(0);
            rightTabButton.setTextColor(unSelectedColor);

            leftTabButton.setBackgroundResource(R.drawable.title_background);
            leftTabButton.setTextColor(selectedColor);
        } else {
            rightTabButton.setBackgroundResource(R.drawable.title_background);
            rightTabButton.setTextColor(selectedColor);

            leftTabButton.setBackgroundResource(0);
            leftTabButton.setTextColor(unSelectedColor);
        }
    }

    /**
     * Reads the extras, resets the selection lists, builds the sorted contact entries and attaches
     * a fresh contact-mode cursor adapter. It runs from onCreate and again through loadContacts
     * after a permission grant, so each run clears earlier selections and replaces both adapters.
     * contactList and letterIndexBar must already be set by initViews.
     */
    @SuppressWarnings("unchecked")
    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = null;
        shareCircleId = getIntent().getLongExtra("share_circle", 0);
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                enterType = bundle.getString("enterType");
                if (enterType != null) {
                    // Codes "1", "3" and "4" read an album list from "datas", "6" reads a document
                    // list from "datas", and "7" reads one serialized RecordData from "data". Any
                    // other code leaves all three null.
                    if (enterType.equals("1") || enterType.equals("3") || enterType.equals("4")) {
                        selectedAlbums = bundle.getParcelableArrayList("datas");
                    } else if (enterType.equals("6")) {
                        privateDocs = bundle.getParcelableArrayList("datas");
                    } else if (enterType.equals("7")) {
                        recordData = (RecordData) bundle.getSerializable("data");
                    }
                }
            }
        }

        userManager = AppSession.getOrCreateInstance(this);

        allContacts = new ArrayList();
        selectedPhones = new ArrayList();
        selectedNames = new ArrayList();
        searchSelectedPhones = new ArrayList();
        searchSelectedNames = new ArrayList();

        ContactList contacts = userManager.getContactList();
        if (contacts != null) {
            // Loaded only when the session has a contact list; otherwise allContacts stays empty
            // and contactGroups keeps its old value.
            contactGroups = ContactList.loadContactMap(this);
            allContacts.addAll(buildContactItems(contacts, contactGroups));
            // Sorts by the entries' natural ordering, so the entries must be Comparable.
            java.util.Collections.sort(allContacts);
        }

        imageLoader = new ContactPhotoLoader2(this, R.drawable.default_contact_photo);
        contactAdapter = new ContactListAdapter(this, allContacts, letterIndexBar);

        // Runs with an empty constraint, which gives a null selection and so the full cursor, as
        // the initial contact-mode content.
        Cursor initCursor = contactFilter.runQuery("");
        searchAdapter = new ContactCursorAdapter(this, initCursor, imageLoader, letterIndexBar);
        // Contact mode is the default, so the cursor adapter is attached first and also serves as
        // the list's scroll listener.
        contactList.setAdapter(searchAdapter);
        contactList.setOnScrollListener(searchAdapter);
        progressDialog = new LoadingDialog(this);
    }

    /**
     * Binds the activity's widgets and builds the list header, which holds a second search field
     * and clear button wrapped by SearchBar. Both search fields share searchTextWatcher, so typing
     * in either filters the same way.
     */
    private void initViews() {
        leftTabButton = (Button) findViewById(R.id.select_contact_tab_left);
        leftTabButton.setOnClickListener(this);
        rightTabButton = (Button) findViewById(R.id.select_contact_tab_right);
        rightTabButton.setOnClickListener(this);

        searchInput = (AutoCompleteTextView) findViewById(R.id.select_contact_edit_search);
        searchInput.addTextChangedListener(searchTextWatcher);

        inviteButton = (Button) findViewById(R.id.select_contact_invite_Button);
        inviteButton.setOnClickListener(this);

        clearButton = (ImageView) findViewById(R.id.select_contact_clear_Button);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);

        headerView = getLayoutInflater().inflate(
                R.layout.select_contact_header, null);
        emptyLayout = (LinearLayout)headerView.findViewById(R.id.empty);
        searchIcon = (ImageView)headerView.findViewById(R.id.view_row_empty_search_iv);
        contactList = (ListView) findViewById(R.id.select_contact_listView);
        contactList.setOnItemClickListener(itemClickListener);
        // The header is added here before initData calls setAdapter; older Android versions reject
        // addHeaderView after an adapter is set. The header also takes list position 0, so clicked
        // positions count it.
        contactList.addHeaderView(headerView);

        contactList.setOnItemClickListener(itemClickListener);
        contactList.setDivider(null);
        searchBar = new SearchBar(headerView);
        searchBar.searchEditText.addTextChangedListener(searchTextWatcher);
        searchBar.searchEditText.setHint("");
        // Runs on both gaining and losing focus: it shows the hint, hides the empty layout and
        // shows the search icon.
        searchBar.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                searchBar.searchEditText.setHint(getResources().getString(R.string.search_hint));
                emptyLayout.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
            }
        });

        titleBar = (RelativeLayout)findViewById(R.id.base_title_layout);
        titleBar.setOnClickListener(this);
        // Looked up last, but still before initData, so the adapters it is passed to get a
        // non-null bar.
        letterIndexBar = (QuickAlphabeticBar) findViewById(R.id.base_title_fastscroller);
    }

    /**
     * Wraps the header's search field and clear button. Clearing sets empty text, which fires
     * searchTextWatcher and restores the unfiltered list.
     */
    public class SearchBar {
        public EditText searchEditText;
        public ImageView clearSearchButton;

        public SearchBar(View view) {
            searchEditText = (EditText) view.findViewById(R.id.select_contact_edit_search);
            clearSearchButton = (ImageView) view.findViewById(R.id.select_contact_clear_Button);
            clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEditText.setText("");
                }
            });
        }
    }

    /**
     * Despite its name, it copies selectedPhones and then searchSelectedPhones into an array of
     * the given size. For example, two right-tab picks and one contact-mode pick with count 3 give
     * [p1, p2, s1]. A count below the combined size overflows the array, and a larger count leaves
     * nulls at the end.
     */
    public final String[] getSelectedNamesArray(int count) {
        String[] arrays = new String[count];
        int index = 0;

        if (selectedPhones != null && !selectedPhones.isEmpty()) {
            for (String str : selectedPhones) {
                arrays[index] = str;
                index++;
            }
        }

        if (searchSelectedPhones != null && !searchSelectedPhones.isEmpty()) {
            for (String str : searchSelectedPhones) {
                arrays[index] = str;
                index++;
            }
        }

        return arrays;
    }

    /**
     * Called after READ_CONTACTS is granted; it rebuilds everything by rerunning initData.
     */
    private void loadContacts() {
        initData();
    }

    /**
     * cancel(false) does not interrupt a running search, but a cancelled AsyncTask skips
     * onPostExecute, so older results cannot overwrite newer ones. Empty text restores the full
     * list at once without a task.
     */
    private void filterContacts(String text) {
        if (searchTask != null) {
            searchTask.cancel(false);
        }
        if (StringHelper.isEmpty(text)) {
            contactAdapter.updateData(allContacts, letterIndexBar);
            contactAdapter.notifyDataSetChanged();
        } else {
            searchTask = new ContactSearchTask();
            searchTask.execute(text);
        }
    }

    /**
     * Filters allContacts off the main thread and hands the result to contactAdapter on the main
     * thread.
     */
    public class ContactSearchTask extends AsyncTask<String, Void, List> {
        public List queryContacts(final String... params) {
            List<ContactDetails> selectedContacts = new LinkedList<ContactDetails>();
            // Null or empty text copies every entry; other text lets ContactSearchUtil add the
            // matches from allContacts into selectedContacts.
            if (params[0] == null || params[0].equals("")) {
                selectedContacts.addAll(allContacts);
            } else {
                ContactSearchUtil.filterContacts(selectedContacts, params[0], allContacts);
            }
            return selectedContacts;
        }

        public void showSearchResults(final List selectedContacts) {
            contactAdapter.updateData(selectedContacts, letterIndexBar);
            contactAdapter.notifyDataSetChanged();
        }

        /**
         * Runs on AsyncTask's worker thread and only reads allContacts.
         */
        @Override
        public List doInBackground(final String... params) {
            return queryContacts(params);
        }

        /**
         * Runs on the main thread, so it may update the adapter.
         */
        @Override
        public void onPostExecute(final List result) {
            showSearchResults(result);
        }
    }

    public TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed text drives both the clear button and the search, so surrounding spaces
            // never reach a query.
            String content = s.toString().trim();
            if (StringHelper.isEmpty(content)) {
                searchBar.clearSearchButton.setVisibility(View.GONE);
            } else {
                searchBar.clearSearchButton.setVisibility(View.VISIBLE);
            }
            // In contact mode, the provider is set again each time and the adapter's Filter calls
            // contactFilter.runQuery with the text; the other mode searches the in-memory list.
            if (contactMode) {
                searchAdapter.setFilterQueryProvider(contactFilter);
                searchAdapter.getFilter().filter(content);
            } else {
                filterContacts(content);
            }
            // While text is present, the index bar is hidden. When the text is empty, it shows in
            // contact mode, and in the other mode only if there are contacts to index.
            if(!StringHelper.isEmpty(content)){
                letterIndexBar.setVisibility(View.GONE);
            }else{
                if(contactMode) {
                    letterIndexBar.setVisibility(View.VISIBLE);
                }else if(allContacts != null && !allContacts.isEmpty()){
                    letterIndexBar.setVisibility(View.VISIBLE);
                }else{
                    letterIndexBar.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Toggles the clicked row's selection using the Boolean stored in the check icon's tag, and
     * mirrors the change into the current mode's lists and its adapter's map.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // Acts only on clicks from the contact list view.
            if (parent.getId() == R.id.select_contact_listView) {

                ImageView selectedIcon = (ImageView) v.findViewById(R.id.v_layout_search_contact_selectedIcon);
                TextView nameTextView = (TextView) v.findViewById(R.id.v_layout_search_contact_name);
                TextView numberTextView = (TextView) v.findViewById(R.id.v_layout_search_contact_number);
                String name = nameTextView.getText().toString().trim();
                String number = numberTextView.getText().toString().trim();
                // The number view's tag carries the contact id as a Long;
                // searchAdapter.selectedNamesById is keyed by it.
                Long contactId = (Long) numberTextView.getTag();

                // A tag of true means the row is checked, so this click unchecks it.
                if ((Boolean) selectedIcon.getTag()) {
                    selectedIcon.setTag(false);
                    selectedIcon.setBackgroundResource(R.drawable.v3_checkbox6);
                    if (contactMode) {
                        // List.remove(Object) drops only the first equal entry, so with duplicate
                        // numbers each uncheck removes one.
                        searchSelectedPhones.remove(number);
                        searchSelectedNames.remove(name);
                        searchAdapter.selectedNamesById.remove(contactId);
                    } else {
                        selectedPhones.remove(number);
                        selectedNames.remove(name);
                        // Boxed explicitly so the map entry is removed by key; the key is the
                        // click position, which counts the header row.
                        contactAdapter.selectedNamesByPosition.remove(Integer.valueOf(pos));
                    }
                } else {
                    selectedIcon.setTag(true);
                    selectedIcon.setBackgroundResource(R.drawable.v3_checked_green6);
                    if (contactMode) {
                        searchSelectedPhones.add(number);
                        searchSelectedNames.add(name);
                        searchAdapter.selectedNamesById.put(contactId, name);
                    } else {
                        selectedPhones.add(number);
                        selectedNames.add(name);
                        // Keyed by position, matching the removal above.
                        contactAdapter.selectedNamesByPosition.put(pos, name);
                    }
                }
            }
        }
    };

    /**
     * Sums both selection lists, treating a null list as empty, for example 2 + 1 = 3.
     */
    public final int getSelectedCount() {
        int count = 0;
        if (selectedPhones != null) {
            count = selectedPhones.size();
        }

        if (searchSelectedPhones != null) {
            int i = searchSelectedPhones.size();
            count = count + i;
        }

        return count;
    }

    /**
     * Builds a send intent addressed to the given array and opens an app chooser; it always
     * returns false. When enterType is set, the caller's text is replaced with the share text and
     * a link line, and the subject is replaced for codes "1", "3", "4" and "6". For "7", the
     * caller's subject stays.
     */
    public final boolean sendInvitation(String[] selectedPhones, String subject, String content) {
        Intent inviteIntent = null;
        ArrayList attachments = new ArrayList<>();
        // Only with a non-empty enterType are attachments collected and the send action chosen by
        // their count.
        if (enterType != null && !enterType.equals("")) {
            content = getString(R.string.share_content);
            content += "\nhttp://www.messenger.example";

            if (enterType.equals("1") || enterType.equals("3")) {
                if (selectedAlbums != null && selectedAlbums.size() > 0) {
                    for (int i = 0; i < selectedAlbums.size(); i++) {
                        // Only decrypted files that exist are attached. Codes "1" and "3" log each
                        // missing file, and "4" skips it silently.
                        if (selectedAlbums.get(i).decryptedPath != null
                                && new File(selectedAlbums.get(i).decryptedPath).exists()) {
                            attachments.add(FileProviderUtil.getAppFileUri(new File(selectedAlbums
                                    .get(i).decryptedPath)));
                        } else {
                            LogTracer.error(SELECT_CONTACT_TRACE, "decrypt received video or photo fail!");
                        }
                    }

                    // Set whenever the list is non-empty, even if no file was attached.
                    subject = getString(R.string.share_media_subject);
                }
            } else if (enterType.equals("6")) {
                // ownerId is overwritten with the temp path syveViaDir/<userId>/temp/<title>.
                // Decryption only happens when that file is absent, so an existing temp file is
                // reused as is. ownerName serves as the password and remark as the Base64 key.
                for (int i = 0; i < privateDocs.size(); i++) {
                    String password = privateDocs.get(i).ownerName;
                    int ownerId = AppSession.getInstance().getCurrentUserId();
                    privateDocs.get(i).ownerId = AppPaths.syveViaDir + ownerId + "/" + "temp"
                            + "/" + privateDocs.get(i).title;

                    File filePath = new File(privateDocs.get(i).ownerId);

                    if (!filePath.exists()) {
                        byte[] keyByte = Base64.decode(privateDocs.get(i).remark, Base64.NO_WRAP);
                        SyveViaCrypto crypto = new SyveViaCrypto(keyByte);
                        crypto.decryptFile(password, privateDocs.get(i).ownerId);
                    }
                    // The URI for the temp path is added on every pass, one per document.
                    attachments.add(FileProviderUtil.getAppFileUri(new File(privateDocs.get(i).ownerId)));
                }
                subject = getString(R.string.share_doc_subject);
            } else if (enterType.equals("4")) {
                if (selectedAlbums != null && selectedAlbums.size() > 0) {
                    for (int i = 0; i < selectedAlbums.size(); i++) {
                        if (selectedAlbums.get(i).decryptedPath != null
                                && new File(selectedAlbums.get(i).decryptedPath).exists()) {
                            attachments.add(FileProviderUtil.getAppFileUri(new File(selectedAlbums
                                    .get(i).decryptedPath)));
                        }
                    }

                    subject = getString(R.string.share_album_subject);
                }
            } else if (enterType.equals("7")) {
                // The recording goes to recordDir/<userId>/temp/<fileName>, and it is decrypted
                // with recordData.password and the Base64 keyData only when that file is missing.
                int ownerId = AppSession.getInstance().getCurrentUserId();
                recordData.wavPath = AppPaths.recordDir + ownerId + "/" + "temp" + "/"
                        + recordData.fileName;

                File filePath = new File(recordData.wavPath);
                if (recordData != null && !filePath.exists()) {
                    byte[] keyByte = Base64.decode(recordData.keyData, Base64.NO_WRAP);
                    SyveViaCrypto crypto = new SyveViaCrypto(keyByte);
                    crypto.decryptFile(recordData.password, recordData.wavPath);
                }
                attachments.add(FileProviderUtil.getAppFileUri(new File(recordData.wavPath)));
            }

            // More than one attachment needs ACTION_SEND_MULTIPLE with a Uri list, and one needs
            // ACTION_SEND with a single stream. With zero attachments, the plain/text fallback below
            // replaces the intent created here.
            inviteIntent = new Intent(attachments.size() > 1 ? Intent.ACTION_SEND_MULTIPLE
                    : Intent.ACTION_SEND);
            if (attachments.size() > 1) {
                // multiple file share
                inviteIntent.setType("application/octet-stream");
                // This literal key is the value of Intent.EXTRA_STREAM.
                inviteIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", attachments);
            } else if (attachments.size() > 0) {
                // File
                inviteIntent.setType("application/octet-stream");
                // The cast is needed because attachments is a raw list.
                inviteIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) attachments.get(0));
            }
        }

        // Reached without an enterType, or with one that attached nothing.
        if (attachments.size() == 0) {
            inviteIntent = new Intent(Intent.ACTION_SEND);
            inviteIntent.setType("plain/text");
        }
        // Receives the array built by getSelectedNamesArray as the recipient list.
        inviteIntent.putExtra(Intent.EXTRA_EMAIL, selectedPhones);
        inviteIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        inviteIntent.putExtra(Intent.EXTRA_TEXT, content);
        SelectContactActivity.this.startActivity(Intent.createChooser(inviteIntent, getResources()
                .getString(R.string.choose_email_app)));

        return false;
    }

    /**
     * Runs on the thread started in onClick, so the getDeviceId lookup stays off the main thread.
     * Its result goes through inviteHandler, because dialogs and startActivity belong on the main
     * thread.
     */
    public Runnable inviteRunnable = new Runnable() {
        @Override
        public void run() {
            String shareCircle = SelectPhoneActivity
                    .getDeviceId(shareCircleId, SelectContactActivity.this);
            Message msg = inviteHandler.obtainMessage();
            msg.what = UPDATE_UI;
            Bundle bd = new Bundle();
            bd.putString("deviceID", shareCircle);
            msg.setData(bd);
            inviteHandler.sendMessage(msg);
        }
    };

    /**
     * Created during field initialization on the main thread, so the no-argument Handler is bound
     * to the main looper.
     */
    public Handler inviteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_UI:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Bundle bd = msg.getData();
                    String shareCircle = bd.getString("deviceID");
                    // The looked-up value fills the placeholder in invite_email_content through
                    // String.format.
                    Object[] args = new Object[]{
                            shareCircle
                    };
                    // Uses the count stored at click time to size the recipient array.
                    String email[] = getSelectedNamesArray(selectedCount);
                    String subject = getResources().getString(R.string.invite_email_subject);
                    String content = String
                            .format(getResources().getString(R.string.invite_email_content), args);
                    sendInvitation(email, subject, content);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles the tabs, invite, clear and title bar clicks, and drops clicks that ClickGuard
     * reports as too fast.
     */
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.select_contact_tab_left) {
            // Acts only when switching modes; clicking the tab already selected does nothing.
            if (!contactMode) {
                String constraint = searchInput.getText().toString().trim();
                contactList.setAdapter(searchAdapter);
                contactList.setOnScrollListener(searchAdapter);

                setTabSelected(true);
                contactMode = true;
                // With searchAdapter still set, this call also swaps the fresh cursor into the old
                // adapter before a new adapter is built on it. The new adapter's selectedNamesById
                // starts empty, while searchSelectedPhones and searchSelectedNames keep earlier
                // picks.
                Cursor cursor = contactFilter.runQuery("");
                searchAdapter = new ContactCursorAdapter(this, cursor, imageLoader, letterIndexBar);
                contactList.setAdapter(searchAdapter);
                searchAdapter.setFilterQueryProvider(contactFilter);
                // Reapplies the text from the top search field so the new cursor matches what is
                // typed.
                searchAdapter.getFilter().filter(constraint);

                if(StringHelper.isEmpty(constraint)){
                    letterIndexBar.setVisibility(View.VISIBLE);
                }else{
                    letterIndexBar.setVisibility(View.GONE);
                }
            }
        } else if (id == R.id.select_contact_tab_right) {
            if (contactMode) {
                setTabSelected(false);
                contactMode = false;
                String constraint = searchInput.getText().toString().trim();
                contactList.setAdapter(contactAdapter);
                // Shows the in-memory list, filtered by the current text. With text present, the
                // index bar is left as the watcher set it.
                filterContacts(constraint);

                if(StringHelper.isEmpty(constraint)){
                    if(allContacts == null || allContacts.isEmpty()){
                        letterIndexBar.setVisibility(View.GONE);
                    }else{
                        letterIndexBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (id == R.id.select_contact_invite_Button) {
            // Stored so inviteHandler can size the recipient array after the worker thread
            // returns.
            selectedCount = getSelectedCount();
            if (selectedCount == 0) {
                MessageDialog dialog = new MessageDialog(SelectContactActivity.this);
                dialog.setTitle(R.string.invite_dialog_title);
                dialog.showMessage(R.string.no_contact_selected);
                dialog.setExtraButton(R.string.ok, null);
                dialog.show();
            } else {
                Analytics2.logEvent(this, "emailInvite_ga", "Invitation",
                        "invite_via_email", null);
                // The dialog is shown before the thread starts and dismissed in inviteHandler when
                // the lookup finishes.
                progressDialog.show();
                new Thread(inviteRunnable).start();
            }
        } else if (id == R.id.select_contact_clear_Button) {
            // Clearing fires searchTextWatcher, which restores the unfiltered list.
            searchInput.setText("");
        } else if (id == R.id.base_title_layout) {
            finish();
        }

    }

    /**
     * Sets up the screen, loads data once, then asks for contacts permission. If permission is
     * granted, the data loads a second time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework refuses the
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_contact);

        // initViews must come first, since initData uses contactList and letterIndexBar.
        initViews();
        initData();

        PermissionChecker.checkPermissionWithMessage(SelectContactActivity.this, new PermissionCallback() {
            @Override
            public void onGranted() {
                requestContactsPermissionNow();
            }

            @Override
            public void onDenied() {

            }
        }, 4);
    }

    /**
     * Requests READ_CONTACTS through the base activity. A grant reloads through loadContacts,
     * while a denial keeps the data from the first initData.
     */
    private void requestContactsPermissionNow() {
        requestPermissions(SELECT_CONTACT_TRACE, "contact", true,
                new String[]{
                        Manifest.permission.READ_CONTACTS
                },
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        loadContacts();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean neverAsk) {
                    }

                }
        );
    }

    /**
     * Makes one ContactDetails per phone of each local contact that has phones in the map. A
     * contact with three phones yields three entries, each with a one-element list, and one phone
     * yields a single entry with the map's own list. Null, non-local or phoneless contacts yield
     * nothing.
     */
    public final List buildContactItems(
            final List contacts,
            final Map contactPhoneNumbers
    ) {
        List contactEntries = new ArrayList();
        if (contacts != null) {
            for (final Object contact1 : contacts) {
                Contact contact = (Contact) contact1;
                if (contact != null) {
                    // initData passes contactGroups itself, so this holds there. Any map not equal
                    // to contactGroups yields no entries.
                    if (contactPhoneNumbers.equals(contactGroups)) {
                        if (contact.local) {
                            // The phone list is looked up by contactId.
                            List phones = (List) contactPhoneNumbers.get(contact.contactId);
                            if (phones != null && phones.size() > 0) {
                                if (phones.size() > 1) {
                                    for (int i = 0, size = phones.size(); i < size; i++) {
                                        ArrayList list = new ArrayList();
                                        list.add((PhoneEntry) phones.get(i));
                                        contactEntries.add(new ContactDetails(contact, list, 1));
                                    }
                                } else
                                    contactEntries.add(new ContactDetails(contact, phones, 1));
                            }
                        }
                    }
                }
            }
        }
        return contactEntries;
    }

    /**
     * Stops the photo loader and closes the cursor held by the current cursor adapter, if it is
     * still open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.shutdown();
        if (searchAdapter != null) {
            Cursor cursor = searchAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Resumes photo loading and reattaches the index bar to the list each time the screen returns.
     * The bar is hidden while the top clear button is visible, which signals typed search text.
     */
    @Override
    public void onResume() {
        super.onResume();
        imageLoader.resume();

        letterIndexBar.init(this);
        letterIndexBar.setListView(contactList);

        if(clearButton.getVisibility() == View.VISIBLE){
            letterIndexBar.setVisibility(View.GONE);
        }else {
            letterIndexBar.setVisibility(View.VISIBLE);
        }
        // Passes the bar's current height to setHight.
        letterIndexBar.setHight(letterIndexBar.getHeight());
    }
}
