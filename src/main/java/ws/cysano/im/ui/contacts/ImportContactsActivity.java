/*
 * Shows the device's contacts in a searchable list with a letter bar, lets the user tick up to
 * five of them, and converts the ticked contacts in the background. Loading and results both pass
 * through messageHandler. loadContacts posts message 1, which builds the adapter on the main
 * thread. The confirm button leads to a permission prompt, then inviteSelectedContacts,
 * validateAndInvite, showInviteConfirmDialog and convertContactsInBackground. The worker thread
 * runs convertContacts and posts message 2, or message 3 on an exception. The handler then
 * dismisses the progress dialog and finishes through returnResultToFriends. selectedContactIds is
 * filled by the item click listener, and invitePhones is filled on the worker thread and read back
 * in the handler.
 */
package ws.cysano.im.ui.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import adapter.ContactsAdapter;
import app.analytics.Analytics;
import app.core3.BroadcastActions;
import app.contact.ContactDetails;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.db2.MatchedFriendDao;
import app.dialog2.MessageDialog;
import app.permission.PermissionManager;
import permission.PermissionPromptCallback;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.search.ContactSearchUtil;
import app.core2.AppSession;
import app.util.ClickGuard;
import util.ContactPhotoLoader;
import app.util.ContactPhotoUpdater;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ImportContactsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in the constructor with the no-argument Handler, so it runs on the looper of the
     * thread that builds the activity. Codes: 1 loads or refreshes the list, 2 means conversion
     * finished (arg1 = hidden friends, arg2 = 1 when askContact was chosen), 3 means conversion
     * threw.
     */
    public Handler messageHandler;

    public ContactsAdapter contactsAdapter;
    public ImageView searchClearButton;
    public AutoCompleteTextView searchInput;
    public ListView contactsList;
    public QuickAlphabeticBar alphabeticBar;
    public View headerView;
    public LoadingDialog progressDialog = null;
    //保存联系人ID的列表
    public List selectedContactIds = new ArrayList();
    public ImageView hintIcon;
    public LinearLayout hintLayout;
    public SearchBarHolder searchBarHolder;
    /**
     * Holds the first non-empty phone number of each contact whose conversion returned a positive
     * id. It is appended on the worker thread and read in handler case 2 only after the worker's
     * final message is posted.
     */
    public ArrayList invitePhones = new ArrayList();
    public AppSession accountManager;
    public ContactPhotoLoader contactLoader;

    public ImportContactsActivity() {
        messageHandler = new Handler() {
            public void handleMessage(Message message) {
                int resultCode = message.arg1;
                switch (message.what) {
                    // 加载完成
                    case 1:
                        // The first load builds the adapter from an unfiltered cursor (null
                        // selection) and makes it the list's scroll listener too. resetContacts
                        // sets contactsAdapter back to null, so a reload after a permission grant
                        // takes this branch again and gets a fresh cursor.
                        if (contactsAdapter == null) {
                            Cursor cursor = SystemContactsAccess.getContactsCursor(ImportContactsActivity.this, null);
                            contactsAdapter = new ContactsAdapter(ImportContactsActivity.this, cursor, contactLoader, alphabeticBar);
                            contactsList.setAdapter(contactsAdapter);
                            contactsList.setOnScrollListener(contactsAdapter);
                        } else {
                            contactsAdapter.notifyDataSetChanged();
                        }
                        break;
                    // 转换完成
                    case 2:
                        dismissDialogIfShowing(progressDialog);
                        int hideNum = resultCode;
                        int askContact = message.arg2;
                        if (askContact == 1) {
                            Toast.makeText(ImportContactsActivity.this, StringIds.askContactConvertedToast, Toast.LENGTH_SHORT).show();
                        }
                        // Matched-friend data changes only when at least one friend was hidden, so
                        // no broadcast is sent when hideNum is 0.
                        if (hideNum > 0) {
                            BroadcastActions.sendBroadcast(BroadcastActions.updateMatchfriendData, ImportContactsActivity.this);
                        }

                        if (invitePhones != null && !invitePhones.isEmpty()) {
                            boolean isOutsideStoreChannel = ContactSearchUtil.isOutsideStoreChannel(ImportContactsActivity.this);
                            boolean isShowSim = PhoneSmsUtil.isShowSim;
                            // Phones go back to the caller only when both the channel check and
                            // PhoneSmsUtil.isShowSim hold. Otherwise the result intent carries no
                            // phone extra.
                            if (isOutsideStoreChannel && isShowSim) {
                                returnResultToFriends(invitePhones);
                            } else {
                                returnResultToFriends(null);
                            }
                        } else {
                            returnResultToFriends(null);
                        }
                        break;
                    // 转换失败
                    case 3:
                        // Reached only from the catch in convertContactsInBackground. The activity
                        // still finishes with a result, just without phones.
                        dismissDialogIfShowing(progressDialog);
                        Toast.makeText(ImportContactsActivity.this, "Convert failed!", Toast.LENGTH_SHORT).show();
                        returnResultToFriends(null);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Linear scan returning the first Friend whose contactsId matches, or null when none does.
     * Every element is cast to Friend.
     */
    private Friend findFriendByContactsId(ArrayList friends, long contactsId) {
        for (Object item : friends) {
            Friend fd = (Friend) item;
            if (fd.contactsId == contactsId)
                return fd;
        }
        return null;
    }

    private void loadContacts() {
        // The message is queued, not handled inline. When called on the handler's thread,
        // contactLoader below is therefore assigned before case 1 reads it to build the adapter.
        messageHandler.sendEmptyMessage(1);
        contactLoader = new ContactPhotoLoader(this, DrawableIds.defaultContactPhoto);
    }

    private void initViews() {

        // The header holds the inline search bar and scrolls with the list. Because it occupies
        // list position 0, item clicks subtract the header count.
        headerView = getLayoutInflater().inflate(LayoutIds.contactsSearchHeader, null);
        searchClearButton = (ImageView) headerView.findViewById(ViewIds.searchClearButton);
        searchClearButton.setOnClickListener(this);

        hintLayout = (LinearLayout) headerView.findViewById(ViewIds.searchHintLayout);
        hintIcon = (ImageView) headerView.findViewById(ViewIds.searchIcon);

        searchInput = (AutoCompleteTextView) findViewById(ViewIds.searchInput);
        // The top search field and the header's field share one watcher, so typing in either
        // drives the same filter.
        searchInput.addTextChangedListener(searchWatcher);

        searchBarHolder = new SearchBarHolder(headerView);
        searchBarHolder.searchEditText.addTextChangedListener(searchWatcher);
        searchBarHolder.searchEditText.setHint("");

        // Any focus change, gained or lost, sets the real hint and swaps the hint layout for the
        // icon. Nothing here switches them back.
        searchBarHolder.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //设置hint
                searchBarHolder.searchEditText.setHint(getResources().getString(StringIds.searchHint));
                hintLayout.setVisibility(View.GONE);
                hintIcon.setVisibility(View.VISIBLE);
            }
        });

        contactsList = (ListView) findViewById(ViewIds.contactsList);
        // Added before case 1 attaches the adapter, which older platform versions require for
        // header views.
        contactsList.addHeaderView(headerView);
        contactsList.setOnItemClickListener(itemClickListener);
        //去掉Item间的分割线
        contactsList.setDivider(null);

        alphabeticBar = (QuickAlphabeticBar) findViewById(ViewIds.alphabeticBar);
    }

    /**
     * Releases the current adapter's cursor and drops the adapter so the next message 1 builds a
     * new one. It also stops the old photo loader, which loadContacts then replaces.
     */
    private void resetContacts() {
        if (contactsAdapter != null) {
            contactsAdapter.changeCursor(null);
        }
        contactsAdapter = null;
        if (contactLoader != null) {
            contactLoader.shutdown();
        }
        loadContacts();
    }

    /**
     * A grant reloads the list now that contacts are readable. A denial leaves the list as first
     * loaded.
     */
    private void checkContactsPermission() {
        requestPermissions("ChooseChatContactsActivity", "contact", true,
                new String[]{
                        "android.permission.READ_CONTACTS",
                        "android.permission.WRITE_CONTACTS"
                }, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        resetContacts();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean neverAskAgain) {
                    }
                });
    }

    public final void inviteSelectedContacts(final List contactIds) {
        // A false return skips the direct call and leaves the follow-up to the callback. On grant
        // it reloads the list and goes on to validation; a denial stops the flow.
        if (!requestPermissions("ImportContactsActivityConvert", "sms_contact", true,
                new String[]{
                        "android.permission.READ_CONTACTS",
                        "android.permission.WRITE_CONTACTS",
                }, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        resetContacts();
                        validateAndInvite(contactIds);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean neverAskAgain) {
                    }
                })) {
            return;
        }
        // A true return goes straight on to validation without reloading the list.
        validateAndInvite(contactIds);
    }

    public final void dismissDialogIfShowing(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A null list is ignored silently, and an empty one only shows a notice. A null session
     * contact list aborts. A non-empty one goes straight to the confirm dialog, and an empty one
     * shows a notice whose OK button leads to the same dialog.
     */
    public final void validateAndInvite(final List contactIds) {
        if (contactIds == null) {
            return;
        }
        if (contactIds.isEmpty()) {
            MessageDialog mDialog = new MessageDialog(ImportContactsActivity.this);
            mDialog.setTitle(StringIds.emptySelectionTitle);
            mDialog.showMessage(StringIds.emptySelectionMessage);
            mDialog.setExtraButton(StringIds.okButton, null);
            mDialog.show();
            return;
        }

        AbstractCollection contactList = accountManager.getContactList();
        if (contactList == null) {
            return;
        }

        if (!contactList.isEmpty()) {
            Analytics.logEvent(ImportContactsActivity.this, "Validate");
            showInviteConfirmDialog(contactIds);
            return;
        } else {
            final MessageDialog dialog = new MessageDialog(ImportContactsActivity.this);
            dialog.setTitle(StringIds.noticeTitle);
            dialog.showMessage(StringIds.noFriendsMessage);
            dialog.alignMessageLeft();
            dialog.setExtraButton(StringIds.okButton, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showInviteConfirmDialog(contactIds);
                }
            });
            dialog.show();
        }
    }

    /**
     * The cancel-side button converts with askContact true and the confirm-side button with false.
     * That flag reaches updateContactPhotoSync and, through arg2, decides whether the handler
     * shows the ask-contact toast.
     */
    public final void showInviteConfirmDialog(final List contactIds) {
        MessageDialog messageDialog = new MessageDialog(ImportContactsActivity.this);
        messageDialog.setTitle(StringIds.convertConfirmTitle);
        messageDialog.showMessage(StringIds.convertConfirmMessage);
        messageDialog.alignMessageLeft();
        messageDialog.setCancelButton(StringIds.askContactButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                convertContactsInBackground(contactIds, true);
            }
        });

        messageDialog.setConfirmButton(StringIds.noAskContactButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                convertContactsInBackground(contactIds, false);
            }
        });
        messageDialog.show();
    }

    public final void convertContactsInBackground(final List contactIds, final boolean askContact) {
        // The dialog is non-cancelable and shown before the thread starts. Only handler case 2 or
        // 3, or onDestroy, dismisses it.
        progressDialog = new LoadingDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    convertContacts(contactIds, askContact);
                } catch (Exception e) {
                    messageHandler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    // 转换所选联系人，隐藏已匹配的好友，并收集待邀请的号码
    public final void convertContacts(List contactIds, boolean askContact) {
        // Loaded once before the loop, so every selected id is looked up in the same snapshot of
        // the current user's matched friends.
        ArrayList matchedList = MatchedFriendDao.getByAuthority(AppSession.getInstance().getCurrentUserId(), this);
        int hideNum = 0;
        // The ids come from the adapter's getItemId and are stored as boxed longs, which this cast
        // relies on.
        for (Long id : (List<Long>) contactIds) {
            Friend fd = findFriendByContactsId(matchedList, id);

            ContactDetails contactDetails = new ContactDetails(id, false, this);
            long newContactId = ContactPhotoUpdater.updateContactPhotoSync(contactDetails, getApplicationContext(), askContact);

            // A friend is hidden only when it matched and conversion returned a positive id. For
            // example, with three ids, two matched, and one of those returning 0, hideNum ends at
            // 1.
            if (fd != null && newContactId > 0) {
                MatchedFriendDao.updateHidden(fd.id, newContactId, true, this);
                hideNum++;
            }

            // Only each contact's first number is collected, and only after a successful
            // conversion. Empty numbers are skipped.
            if (newContactId > 0 && contactDetails.numbers != null && !contactDetails.numbers.isEmpty()) {
                String num = ((PhoneEntry) contactDetails.numbers.get(0)).number;
                if (!StringHelper.isEmpty(num)) {
                    invitePhones.add(num);
                }
            }
        }
        // Both counts travel in the message's int args, so the handler needs no shared field for
        // them.
        Message msg = messageHandler.obtainMessage();
        msg.what = 2;
        msg.arg1 = hideNum;
        msg.arg2 = askContact ? 1 : 0;
        messageHandler.sendMessage(msg);
    }

    /**
     * The intent is only the result data handed to setResult. The caller receives RESULT_OK on
     * every path, including failure, and the InvitePhones extra appears only for a non-empty list.
     */
    public final void returnResultToFriends(ArrayList invitePhones) {
        Intent resultIntent = new Intent(this, FriendActivity.class);
        if (invitePhones != null && !invitePhones.isEmpty()) {
            resultIntent.putStringArrayListExtra("InvitePhones", invitePhones);
        }
        this.setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving within 1000 ms of the previous one are dropped. The confirm button
        // passes the live selectedContactIds, not a copy.
        if (!ClickGuard.isFastClickWithin(1000L)) {
            int id = v.getId();
            if (id == ViewIds.titleBackButton) {
                this.finish();
            } else if (id == ViewIds.titleConfirmButton) {
                DialogUtils.checkPermissionWithMessage(this, new PermissionPromptCallback() {
                    @Override
                    public void onGranted() {
                        inviteSelectedContacts(selectedContactIds);
                    }

                    @Override
                    public void onDenied() {

                    }
                }, 2);
            } else if (id == ViewIds.searchClearButton) {
                searchInput.setText("");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // initViews must run before loadContacts because handler case 1 uses contactsList and
        // alphabeticBar. The prompt with code 2 comes last and leads to the runtime contacts
        // permission request.
        setContentView(LayoutIds.importContactsActivity);

        setTitleText(getString(StringIds.importContactsTitle));
        findViewById(ViewIds.titleConfirmButton).setVisibility(View.VISIBLE);
        findViewById(ViewIds.titleConfirmButton).setOnClickListener(this);
        findViewById(ViewIds.titleBackButton).setOnClickListener(this);

        accountManager = AppSession.getOrCreateInstance(this);

        initViews();
        loadContacts();
        DialogUtils.checkPermissionWithMessage(this, new PermissionPromptCallback() {
            @Override
            public void onGranted() {
                checkContactsPermission();
            }

            @Override
            public void onDenied() {

            }
        }, 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // contactLoader is always set by loadContacts in onCreate, so no null check is made here.
        contactLoader.shutdown();
        // The cursor is closed explicitly when it is still open, rather than left to the adapter.
        if (contactsAdapter != null) {// 提前关闭指针
            Cursor cursor = contactsAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Dismissing here keeps a running conversion's dialog from outliving the activity window.
        dismissDialogIfShowing(progressDialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the re-add in onResume, so the top field does not filter while the activity
        // is paused.
        searchInput.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        contactLoader.resume();
        // A visible clear button means search text is present, and the letter bar stays hidden
        // during filtered results.
        if (searchClearButton.getVisibility() == View.VISIBLE) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }
        alphabeticBar.init(this);
        alphabeticBar.setListView(contactsList);
        // The bar is re-initialised against the list on every resume, using its own measured
        // height.
        alphabeticBar.setHight(alphabeticBar.getHeight());

        searchInput.addTextChangedListener(searchWatcher);
    }

    /**
     * On each edit, it toggles the header clear button, installs a new query provider, and
     * filters. The Filter runs runQuery off the main thread.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            String searchKey = s.toString();

            if (StringHelper.isEmpty(searchKey)) {
                searchBarHolder.clearButton.setVisibility(View.GONE);
            } else {
                searchBarHolder.clearButton.setVisibility(View.VISIBLE);
            }

            contactsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence str) {
                    String where = null;
                    // Blank or whitespace-only text gives a null selection, which is the full
                    // list. Trimming only decides that case; the pattern keeps the raw text, with
                    // single quotes doubled, so O'Neil becomes display_name like '%O''Neil%'.
                    if (!StringHelper.isEmpty(str.toString().trim())) {
                        where = "display_name like '%" + str.toString().replace("'", "''") + "%'";
                    }
                    Cursor cursor = SystemContactsAccess.getContactsCursor(ImportContactsActivity.this, where);
                    if (contactsAdapter != null) {
                        // Hands the filtered cursor to the adapter as well as returning it, but
                        // only if an adapter exists by the time the query runs.
                        contactsAdapter.setFilterCursor(cursor);
                    }
                    return cursor;
                }
            });
            contactsAdapter.getFilter().filter(searchKey);
            // The letter bar is hidden while a search key is present and restored when the key is
            // empty. Its visibility is changed only when it differs.
            if (!StringHelper.isEmpty(searchKey)) {
                if (alphabeticBar.getVisibility() == View.VISIBLE) {
                    alphabeticBar.setVisibility(View.GONE);
                }
            } else {
                if (alphabeticBar.getVisibility() != View.VISIBLE) {
                    alphabeticBar.setVisibility(View.VISIBLE);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The header sits at position 0. Tapping the first contact gives position 1, so
            // realPosition is 0 for adapter lookups.
            int realPosition = position - contactsList.getHeaderViewsCount();
            if (parent.getId() == ViewIds.contactsList) {
                ImageView checkView = (ImageView) view.findViewById(ViewIds.itemCheckImage);
                TextView txView = (TextView) view.findViewById(ViewIds.itemNameText);
                String name = txView.getText().toString().trim();
                // The row's checked state lives in the image's Boolean tag. Unchecking removes the
                // id from both the selection list and the adapter's name map; the long id is
                // boxed, so remove treats it as an object, not an index.
                if ((Boolean) checkView.getTag()) {
                    checkView.setTag(false);
                    checkView.setBackgroundResource(DrawableIds.checkboxUnchecked);
                    selectedContactIds.remove(contactsAdapter.getItemId(realPosition));
                    contactsAdapter.selectedNames.remove(contactsAdapter.getItemId(realPosition));
                } else {
                    // At five selections, a further tap shows the limit notice and leaves the row
                    // unchecked.
                    if (selectedContactIds.size() == 5) {
                        MessageDialog dialog = new MessageDialog(ImportContactsActivity.this);
                        dialog.setTitle(StringIds.noticeTitle);
                        dialog.showMessage(StringIds.selectLimitMessage);
                        dialog.setExtraButton(StringIds.okButton, null);
                        dialog.show();
                    } else {
                        checkView.setTag(true);
                        checkView.setBackgroundResource(DrawableIds.checkboxChecked);
                        selectedContactIds.add(contactsAdapter.getItemId(realPosition));
                        contactsAdapter.selectedNames.put(contactsAdapter.getItemId(realPosition), name);
                    }

                }
            }
        }
    };

    /**
     * Binds the header's search field and clear button. Clearing sets empty text, which runs
     * searchWatcher and so hides the button and restores the full list.
     */
    public class SearchBarHolder {
        public EditText searchEditText;
        public ImageView clearButton;

        public SearchBarHolder(View view) {
            searchEditText = (EditText) view.findViewById(ViewIds.searchInput);
            clearButton = (ImageView) view.findViewById(ViewIds.searchClearButton);
            clearButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchEditText.setText("");
                }
            });
        }
    }
}
