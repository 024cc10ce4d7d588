/*
 * Shows contacts in one ListView that runs in two modes. By default a ContactListAdapter shows the
 * session's ContactList, copied into allContacts and narrowed by typed text through
 * ContactSearchTask. After the search button, a ContactCursorAdapter shows a system-contacts
 * cursor filtered by a display_name LIKE clause. The isSearching, isSearchResult and
 * searchResultList fields record which list is on screen, and every clicked or long-clicked
 * position is looked up in that same list. A long-click stores selectedPosition and opens a menu
 * that starts a delete, save or sync thread; each thread reads selectedPosition and the mode
 * flags, then posts handler messages that clear isLoading, dismiss the shared progressDialog and
 * refresh the list.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import adapters.ContactListAdapter;

import app.analytics.Analytics2;

import app.core3.BroadcastActions;

import app.calls.CallRecord;

import chatmessages.MessageCleaner;

import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;

import app.contacts.ContactCursorAdapter;

import app.db2.CallLogDao;
import app.db2.ChatGroupMessageTable;
import app.db2.HiddenContactDao2;
import app.db2.MatchedFriendDao;

import app.dialog2.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import call.alert.NotificationCleaner;

import app.resources.AnimRes;
import app.resources.ArrayIds;
import res.Drawables;
import resources.Ids;
import resources.ViewIds;
import resources.Layouts;
import resources.Strings;

import app.search.ContactSearchUtil;

import app.core2.AppSession;

import app.util.AppStateUtil;
import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.ContactPhotoLoader2;
import app.util.ContactPhotoUpdater;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Serves as the click listener for the header buttons, footer and clear icon, and as the item
 * click and long-click listener for the contacts list, so onClick, onItemClick and onItemLongClick
 * all tell sources apart by view id.
 */
public class ContactsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Session obtained in initAdapter; contactList is read from it again in onResume,
     * onActivityResult, onItemClick and when leaving cursor mode, so those paths see the session's
     * current list.
     */
    public AppSession contactsManager;
    public ContactList contactList;
    public ContactListAdapter contactsAdapter;
    public ListView listView;

    public Button searchButton;
    public Button cancelSearchButton;
    public Button pullInButton;
    public ImageView clearButton;
    public RelativeLayout emptyLayout;
    public RelativeLayout noContactsLayout;
    public RelativeLayout scrollTopLayout;
    public EditText searchEditText;

    /**
     * Created on the first press of the search button and null until then; code that reads it only
     * runs while isSearching is true, which that same press sets.
     */
    public ContactCursorAdapter searchAdapter;
    /**
     * Set only by onItemLongClick and read later by the menu, getSelectedName and all three
     * background threads. It indexes the cursor adapter, searchResultList or contactList,
     * whichever the current mode flags pick.
     */
    public int selectedPosition;
    public ContactPhotoLoader2 refreshHelper;
    /**
     * Taken from AppStateUtil.isEmulator in initAdapter; when true, onStart and onStop skip
     * GenericService.serviceHelper.
     */
    public boolean isServiceDisabled;

    public final int modeAll = 0;
    public final int modeFavorite = 1;
    public final int modeRecent = 3;

    /**
     * Working copy of the contact list handed to contactsAdapter through refreshItemsAndIndex and
     * setItems. copyContacts only appends, so each rebuild clears it first.
     */
    public LinkedList allContacts = new LinkedList();
    public QuickAlphabeticBar quickAlphabeticBar;

    /**
     * Message codes understood by handler; the background threads send them so that dialog and
     * list updates run on the main thread.
     */
    public final int MSG_REFRESH_DONE = 0x333;
    public final int MSG_SAVE_DONE = 0x444;
    public final int MSG_DELETE_DONE = 0x555;

    public final int itemTypeNormal = 0;
    public final int itemTypeHeader = 1;
    public final int itemTypeFooter = 2;
    public final int itemTypeCustom = 3;
    public final int itemTypeOther = 4;

    public final int actionDialNumber = 6;
    public final int actionCallLog = 2;
    public final int actionEdit = 3;
    public final int actionDelete = 4;
    public final int actionAdd = 5;

    public TextView footerTextView = null;
    /**
     * True while the cursor adapter is shown; most handlers branch on it before they read a
     * position.
     */
    public boolean isSearching = false;
    /**
     * True after ContactSearchTask has put a text-filtered list into contactsAdapter; clearing the
     * search text or resetAndRefresh sets it back to false.
     */
    public boolean isSearchResult = false;
    /**
     * The last filtered list published by ContactSearchTask; while isSearchResult is true, list
     * positions index into it.
     */
    public List searchResultList = null;
    public RelativeLayout footerLayout = null;
    /**
     * Ids for the two dialogs built in showDialog; the delete-confirm dialog is only reached from
     * the add-contact dialog's cancel button.
     */
    public final int DIALOG_ADD_CONTACT = 0x20000001;
    public final int DIALOG_DELETE_CONFIRM = 0x20000002;
    /**
     * Chooses which message cleanup ContactSaveThread runs: group messages when true, chat
     * messages when false. Only the Strings.delete button of DIALOG_DELETE_CONFIRM sets it to
     * false, and the save thread sets it back to true after use.
     */
    public boolean keepRawContact = true;
    /**
     * Set by the save thread, and by the delete thread outside cursor mode, then cleared by
     * MSG_SAVE_DONE or MSG_DELETE_DONE. While it is true, the updateBottomCount broadcast
     * recomputes badge data but does not notify the adapter.
     */
    public boolean isLoading = false;


    /**
     * Created during field initialisation on the thread that builds the activity, so the
     * no-argument Handler is tied to that thread's Looper; worker threads use it to get their
     * results back onto the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DONE:
                    // Sent when a matched-friend row was updated or deleted, so other screens can
                    // reload that data.
                    BroadcastActions.sendBroadcast(BroadcastActions.updateMatchfriendData, ContactsActivity.this);
                    break;
                case MSG_SAVE_DONE:
                    isLoading = false;
                    // The save thread sends arg1 1 with the old contact id in obj; the sync thread
                    // sends arg1 0 both on normal completion and when it could not read the
                    // contact.
                    if (msg.arg1 == 1) {
                        // obj holds a Long because the save thread assigns a long, which is boxed;
                        // this cast unboxes it.
                        long id = (Long) msg.obj;
                        openContactDetail(id);
                    } else if (msg.arg1 == 0) {
                        onEmptyAction();
                    }
                    // The loading dialog is non-cancelable, so this dismiss is the only way it
                    // closes after a save or sync.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // In cursor mode contactsAdapter is not attached to the list, so it is only
                    // notified in list mode.
                    if (!isSearching) {
                        contactsAdapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_DELETE_DONE:
                    isLoading = false;
                    // refreshList also shows the no-contacts layout if the delete emptied the
                    // list.
                    refreshList();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passed to ContactListAdapter for the per-row buttons; the two handlers it calls cast the
     * clicked view's tag to Integer, so the tag must hold the row position.
     */
    public View.OnClickListener itemButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks for which ClickGuard.isFastClick reports true are dropped, which keeps a
            // quick double tap from dialling or opening two screens.
            if (!ClickGuard.isFastClick()) {
                int id = v.getId();
                // Two id pairs lead to the same action, so rows that use either set of button ids
                // work the same way.
                if (id == Ids.call_button || id == ViewIds.leftActionIcon) {
                    onCallButtonClick(v);
                } else if (id == Ids.send_msg_button || id == ViewIds.rightActionIcon) {
                    onMessageButtonClick(v);
                }
            }
        }
    };

    /**
     * Hides the soft keyboard for editText's window, but only when the input method manager
     * reports it is active and editText is not null.
     */
    public static void hideSoftKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Used when the search text is cleared in list mode: the filtered view is dropped, allContacts
     * is rebuilt from contactList, and the adapter and alphabetic index are reloaded from it.
     */
    private void resetAndRefresh() {
        isSearchResult = false;
        clearAndLoadContacts();
        contactsAdapter.refreshItemsAndIndex(allContacts, quickAlphabeticBar, isSearching);
    }

    /**
     * Switches the header button backgrounds between the two modes and shows the footer only in
     * list mode. The footer count checks keep it from being removed when absent or added a second
     * time.
     */
    private void updateTabButtons(boolean toSearch) {
        if (toSearch) {
            cancelSearchButton.setBackgroundResource(Drawables.right_button);
            searchButton.setBackgroundResource(Drawables.search_button_focused);
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerLayout);
            }
        } else {
            cancelSearchButton.setBackgroundResource(Drawables.right_button_focused);
            searchButton.setBackgroundResource(Drawables.search_button);
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerLayout);
            }
        }

    }

    /**
     * Sets userStatus to 3, pings with the argument 12000, then acts on errorCode. With 0 it sets
     * status 1 and connects to the returned server and port. With -1 it sets 0 and shows dialog 8.
     * With -2 it calls retryConnect if FileUtils reports the network ready, or else sets 0 and
     * shows dialog 6. Any other code leaves status at 3. It runs from the OK button of dialog 3.
     */
    private void connectWithPing() {
        AppSession.getInstance().userStatus = 3;

        IClientInstance instance = Jucore.getInstance().getClientInstance();
        PingRespond ping = instance.Ping(12000);
        if (ping.errorCode == 0) {
            AppSession.getInstance().userStatus = 1;
            instance.Connect(ping.bestServerPing, ping.nPort);
        } else if (ping.errorCode == -1) {
            AppSession.getInstance().userStatus = 0;
            showContactDialog(8);
        } else if (ping.errorCode == -2) {
            if (FileUtils.isNetworkReady(this)) {
                retryConnect();
            } else {
                AppSession.getInstance().userStatus = 0;
                showContactDialog(6);
            }
        }
    }

    /**
     * Leaves allContacts equal to a copy of contactList, or empty when contactList is null.
     */
    private void clearAndLoadContacts() {
        allContacts.clear();
        copyContacts(contactList);
    }

    private void applyTransition() {
        overridePendingTransition(AnimRes.enter, AnimRes.exit);
    }

    /**
     * setText fires searchTextWatcher, which in list mode rebuilds the full list through
     * resetAndRefresh; the flag is then cleared as well.
     */
    public final void clearSearchText() {
        searchEditText.setText("");
        isSearchResult = false;
    }

    /**
     * Resolves the row's Contact from the list for the current mode. If groupCounts has the
     * contact's id as a key (an unread missed call), it opens CallLogActivity. Otherwise a single
     * number is dialled directly, and several numbers open the chooser with request 7, whose
     * result case 7 dials.
     */
    public final void onCallButtonClick(View view) {
        if (isSearching) {
            return;
        }
        int position = (Integer) view.getTag();
        Contact contact;
        if (isSearching) {
            contact = SystemContactsAccess.getSimpleContactById(this, searchAdapter.getItemId(position));
            if (contact != null) contact.loadNumbers(this);
        } else if (isSearchResult) {
            // A position past the filtered list's end, such as a footer row, is ignored: with 3
            // results, position 3 gives 3 > 2 and returns.
            if (searchResultList != null && position > searchResultList.size() - 1) {
                return;
            }
            contact = (Contact) searchResultList.get(position);
        } else {
            contact = (Contact) contactList.get(position);
        }

        if (contactsAdapter.groupCounts == null || !contactsAdapter.groupCounts.containsKey(contact.contactId)) {
            if (contact != null && null != contact.numbers && !contact.numbers.isEmpty()) {
                if (contact.numbers.size() == 1) {
                    // PhoneSmsUtil.isShowSim gates every dial and SMS here; when it is false, a
                    // toast is shown instead.
                    if (PhoneSmsUtil.isShowSim) {
                        PhoneSmsUtil.callNumber(this, ((PhoneEntry) contact.numbers.get(0)).number);
                    } else {
                        Toast.makeText(this, Strings.not_insert_sim_card, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent intent = new Intent(this, ChoosePhoneNumberToCallActivity.class);
                    intent.putExtra("contactId", contact.contactId);
                    intent.putExtra("isHidden", contact.local);
                    startActivityForResult(intent, 7);
                    applyTransition();
                }
            }
        } else {
            // Besides the id, the name, the local flag (as isHidden) and the photo id go to
            // CallLogActivity so it can show its header.
            Intent intent = new Intent();
            intent.setClass(this, CallLogActivity.class);
            intent.putExtra("contactId", contact.contactId);
            intent.putExtra("contactName", contact.displayName);
            intent.putExtra("isHidden", contact.local);
            intent.putExtra("photoId", contact.photoId);
            startActivity(intent);
        }
    }

    /**
     * Looks up the contact the same way as onCallButtonClick but never opens the call log. A
     * single number goes straight to the SMS composer, and several open the chooser with request
     * 8, whose result case 8 sends to the SMS composer.
     */
    public final void onMessageButtonClick(View view) {
        if (isSearching) {
            return;
        }
        int position = (Integer) view.getTag();
        Contact contact;
        if (isSearching) {
            contact = SystemContactsAccess.getSimpleContactById(this, searchAdapter.getItemId(position));
            if (contact != null) contact.loadNumbers(this);
        } else if (isSearchResult) {
            if (searchResultList != null && position > searchResultList.size() - 1) {
                return;
            }
            contact = (Contact) searchResultList.get(position);
        } else {
            contact = (Contact) contactList.get(position);
        }

        if (contact != null && null != contact.numbers && !contact.numbers.isEmpty()) {
            if (contact.numbers.size() == 1) {
                if (PhoneSmsUtil.isShowSim) {
                    PhoneSmsUtil.openSmsComposeWithNumber(this, ((PhoneEntry) contact.numbers.get(0)).number);
                } else {
                    Toast.makeText(this, Strings.not_insert_sim_card, Toast.LENGTH_SHORT).show();
                }

            } else {
                Intent intent = new Intent(this, ChoosePhoneNumberToCallActivity.class);
                intent.putExtra("contactId", contact.contactId);
                intent.putExtra("isHidden", contact.local);
                startActivityForResult(intent, 8);
                applyTransition();
            }
        }
    }

    /**
     * Shows the shared non-cancelable LoadingDialog, created on first use, and starts
     * ContactDeleteThread. MSG_DELETE_DONE later dismisses the dialog.
     */
    public final void deleteContactInBackground() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        ContactDeleteThread contactDeleteThread = new ContactDeleteThread();
        contactDeleteThread.start();
    }

    /**
     * Posting to handler delays the start of the navigation screen until the current main-thread
     * message, here onCreate, has finished; onCreate uses it on first launch.
     */
    public final void openNavigationDelayed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ContactsActivity.this, ContactNavigationActivity.class);
                startActivity(intent);
                applyTransition();
            }
        });
    }

    /**
     * Reads the name at selectedPosition from the cursor's display_name column in cursor mode, or
     * from searchResultList or contactList otherwise. A null name becomes an empty string, so the
     * delete prompt never prints "null".
     */
    public final String getSelectedName() {
        String name = null;
        if (isSearching) {
            Cursor c = (Cursor) searchAdapter.getItem(selectedPosition);
            int nameIndex = c.getColumnIndex("display_name");
            name = c.getString(nameIndex);
        } else if (isSearchResult) {
            name = ((Contact) searchResultList.get(selectedPosition)).displayName;
        } else {
            name = ((Contact) contactList.get(selectedPosition)).displayName;
        }
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * Linear scan that returns the first Friend whose contactsId equals contactId, or null when
     * none matches or the list is empty.
     */
    public final Friend findFriendById(ArrayList list, long contactId) {
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Friend friend = (Friend) iterator.next();
            if (friend.contactsId == contactId) {
                return friend;
            }
        }
        return null;
    }

    /**
     * Groups the current user's unread missed calls by each record's msgId. For example, records
     * with msgId 5, 5 and 9 give {5: [first, second], 9: [third]}. The result becomes
     * contactsAdapter.groupCounts, whose keys onCallButtonClick tests to choose the call log over
     * dialling.
     */
    public HashMap buildPhoneMap() {
        HashMap phoneMap = new HashMap<Long, List<CallRecord>>();
        List<CallRecord> records = CallLogDao.getUnreadMissedCalls(this, contactsManager.getCurrentUserId());
        for (CallRecord c : records) {
            if (!phoneMap.containsKey(c.msgId)) {
                List calls = new ArrayList<CallRecord>();
                calls.add(c);
                phoneMap.put(c.msgId, calls);
            } else {
                List calls = (List) phoneMap.get(c.msgId);
                calls.add(c);
            }
        }
        return phoneMap;
    }

    /**
     * For each group number that has unread group messages, looks up a private contact by that
     * number as text and stores the unread count in its type field. With {1001: 4}, the contact
     * found for "1001" gets type 4; numbers with no contact are skipped.
     */
    public List loadRecentContacts() {
        List badgeItems = new ArrayList<Contact>();
        HashMap<Long, Integer> unreadMap = ChatGroupMessageTable.getUnreadCountsByGroupNumber(this);
        for (Long groupNumber : unreadMap.keySet()) {
            Contact gc = HiddenContactDao2.findPrivateContactByPhone(groupNumber + "", this);
            if (null != gc) {
                gc.type = unreadMap.get(groupNumber);

                badgeItems.add(gc);
            }
        }

        return badgeItems;
    }

    public final void openNavigation() {
        Intent intent = new Intent(ContactsActivity.this, ContactNavigationActivity.class);
        startActivity(intent);
        applyTransition();
    }

    /**
     * Binds the views and listeners. It must run before initAdapter, which uses searchEditText,
     * listView and quickAlphabeticBar.
     */
    public void initViews() {
        Button navigationButton = (Button) findViewById(Ids.nav_button);
        navigationButton.setVisibility(View.VISIBLE);
        navigationButton.setOnClickListener(this);

        searchButton = (Button) findViewById(Ids.searchfriend_button);
        searchButton.setOnClickListener(this);

        cancelSearchButton = (Button) findViewById(Ids.cancel_serach_button);
        cancelSearchButton.setOnClickListener(this);

        pullInButton = (Button) findViewById(Ids.pullin_button);
        pullInButton.setOnClickListener(this);

        listView = (ListView) findViewById(Ids.contacts_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setDivider(null);

        quickAlphabeticBar = (QuickAlphabeticBar) findViewById(Ids.fast_scroller);

        searchEditText = (EditText) findViewById(Ids.search_edit_text);
        clearButton = (ImageView) findViewById(Ids.btn_clear_search);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
        emptyLayout = (RelativeLayout) findViewById(Ids.empty);

        noContactsLayout = (RelativeLayout) findViewById(Ids.no_contacts_layout);

        TextView warnTextView = (TextView) noContactsLayout.findViewById(Ids.contacts_warn);
        // The link inside the no-contacts warning opens the same pull-in screen as the pull-in
        // button, with request code 3, so onActivityResult case 3 handles both.
        ClickableSpan span_bar = new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                Intent intent = new Intent(ContactsActivity.this, PullInContactsActivity.class);
                intent.putExtra("isVisible", isSearching);
                startActivityForResult(intent, 3);
            }
        };
        warnTextView.setText(ContactSearchUtil.buildLinkSpannable(warnTextView.getText().toString(), Drawables.no_contacts_text, Drawables.click_pull_in_text, span_bar, this, warnTextView));
        warnTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod turns on the focus and click flags of the TextView; these three calls
        // turn them off again after the link text is set.
        warnTextView.setFocusable(false);
        warnTextView.setClickable(false);
        warnTextView.setLongClickable(false);

        // The same local variable is reused for the second hint text, which gets an inline icon
        // and no link.
        warnTextView = (TextView) noContactsLayout.findViewById(Ids.contacts_hint);
        warnTextView.setText(ContactSearchUtil.buildIconSpannable(warnTextView.getText().toString(), Drawables.add_contacts_hint, this, warnTextView));

        scrollTopLayout = (RelativeLayout) findViewById(Ids.relative_top);
        scrollTopLayout.setOnClickListener(this);

        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated with no parent because ListView.addFooterView attaches it; the same instance is
        // removed and re-added as the mode and search text change.
        footerLayout = (RelativeLayout) inflater.inflate(Layouts.contact_list_footer_layout, null);
        footerTextView = (TextView) footerLayout.findViewById(Ids.pullInContactsView);
        footerTextView.setOnClickListener(this);
        // Added here, before initAdapter calls setAdapter, so the footer is in place before the
        // list gets its adapter.
        listView.addFooterView(footerLayout);
    }

    /**
     * Same dialog pattern as the delete; ContactSaveThread reads selectedPosition and
     * keepRawContact, and MSG_SAVE_DONE dismisses the dialog.
     */
    public final void saveContactInBackground() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        ContactSaveThread contactDeleteThread = new ContactSaveThread();
        contactDeleteThread.start();
    }

    /**
     * Only reached from the long-click menu in cursor mode, which matters because
     * ContactSyncThread reads searchAdapter at selectedPosition.
     */
    public final void syncContactInBackground() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        ContactSyncThread syncThread = new ContactSyncThread();
        syncThread.start();
    }

    /**
     * Does nothing in cursor mode. In list mode it notifies the adapter, and when no filter is
     * active and contactList is empty it shows the no-contacts layout.
     */
    public final void refreshList() {
        if (!isSearching) {
            contactsAdapter.notifyDataSetChanged();
            if (!isSearchResult) {
                if (contactList.isEmpty() && noContactsLayout.getVisibility() == View.INVISIBLE) {
                    setEmptyVisible(true);
                }
            }
        }
    }

    /**
     * Broadcasts updateFriendsContactsCallinfo with the id under "contact_id", then shows the
     * no-contacts layout when contactList has become empty.
     */
    public final void openContactDetail(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("contact_id", id);
        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.updateFriendsContactsCallinfo, this, bundle);
        if (contactList.isEmpty() && noContactsLayout.getVisibility() == View.INVISIBLE) {
            setEmptyVisible(true);
        }
    }

    /**
     * Has no body; the sync thread's MSG_SAVE_DONE with arg1 0 reaches it.
     */
    public final void onEmptyAction() {
    }

    /**
     * Same steps as connectWithPing but passes 10000 to Ping, and errorCode -2 shows dialog 7
     * instead of trying again, so the chain ends after this one retry.
     */
    public final void retryConnect() {
        IClientInstance instance = Jucore.getInstance().getClientInstance();

        AppSession.getInstance().userStatus = 3;
        PingRespond ping = instance.Ping(10000);
        if (ping.errorCode == 0) {
            AppSession.getInstance().userStatus = 1;
            instance.Connect(ping.bestServerPing, ping.nPort);
        } else if (ping.errorCode == -1) {
            AppSession.getInstance().userStatus = 0;
            showContactDialog(8);
        } else if (ping.errorCode == -2) {
            AppSession.getInstance().userStatus = 0;
            showContactDialog(7);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        contactList = contactsManager.getContactList();
        switch (requestCode) {
            // Request 0 comes from AddContactsActivity. Result 3 is passed on to this activity's
            // caller. Result 4 switches mode from the returned isHidden flag, rebuilds the list,
            // and scrolls to the returned contact.
            case 0:
                if (resultCode == 3) {
                    setResult(3);
                } else if (resultCode == 4) {
                    clearSearchText();
                    long contactId = data.getExtras().getLong("contactId");
                    // The mode is the inverse of isHidden: a non-hidden contact puts the screen in
                    // cursor mode.
                    isSearching = !data.getExtras().getBoolean("isHidden");
                    updateTabButtons(isSearching);
                    updateListVisibility();
                    if (null != allContacts && allContacts.size() > 0) {
                        // Counts rows until the id matches. If nothing matches, selection ends at
                        // the list size; with 5 contacts that is 5, one past the last contact.
                        int selection = 0;
                        for (Contact c : (LinkedList<Contact>) allContacts) {
                            if (contactId == c.contactId) {
                                break;
                            }
                            selection++;
                        }

                        listView.setSelection(selection);
                    } else {
                        setEmptyVisible(true);
                    }
                }
                return;
            // Request 1 also comes from AddContactsActivity. Result 3 rebuilds the list in list
            // mode, and result 4 only switches mode as in request 0, without scrolling.
            case 1:
                if (resultCode == 3) {
                    if (!isSearching) {
                        allContacts.clear();
                        copyContacts(contactList);
                        contactsAdapter.refreshItemsAndIndex(allContacts, quickAlphabeticBar, isSearching);
                    }
                } else if (resultCode == 4) {
                    long contactId = data.getExtras().getLong("contactId");
                    isSearching = !data.getExtras().getBoolean("isHidden");
                    updateTabButtons(isSearching);
                    updateListVisibility();
                }
                return;
            case 2:
                break;
            // Request 3 comes from the pull-in screen. Its "type" extra, -1 when missing, picks
            // the next screen: 3 and 2 open AddContactsActivity with requests 0 and 1, while 1 and
            // 4 open ImportContactsActivity with requests 4 and 6. A null data intent does
            // nothing.
            case 3:
                if (null != data) {
                    int type = data.getIntExtra("type", -1);
                    if (type == 3) {
                        Intent intent = new Intent(this, AddContactsActivity.class);
                        intent.putExtra("Contacts", isSearching);
                        startActivityForResult(intent, 0);
                    } else if (type == 2) {
                        Intent intent = new Intent(ContactsActivity.this, AddContactsActivity.class);
                        intent.putExtra("Contacts", isSearching);
                        startActivityForResult(intent, 1);
                    } else if (type == 1) {
                        Intent intent = new Intent(this, ImportContactsActivity.class);
                        intent.putExtra("Contacts", isSearching);
                        startActivityForResult(intent, 4);
                    } else if (type == 4) {
                        Intent intent = new Intent(this, ImportContactsActivity.class);
                        intent.putExtra("Contacts", isSearching);
                        startActivityForResult(intent, 6);
                    } else {
                        Toast.makeText(this, "type is not find", Toast.LENGTH_LONG).show();
                    }
                }
                return;
            // Requests 4 and 6 are handled the same way. On result 3 the no-contacts layout is
            // matched to whether contactList is empty, then the list is rebuilt in list mode, or
            // the search text is cleared in cursor mode so the watcher filters the cursor again.
            case 4:
                if (resultCode == 3) {
                    if (!isSearching && contactList.isEmpty() && noContactsLayout.getVisibility() == View.INVISIBLE) {
                        setEmptyVisible(true);
                    }

                    if (!isSearching && !contactList.isEmpty() && noContactsLayout.getVisibility() == View.VISIBLE) {
                        setEmptyVisible(false);
                    }

                    if (!isSearching) {
                        clearSearchText();
                        allContacts.clear();
                        copyContacts(contactList);
                        contactsAdapter.refreshItemsAndIndex(allContacts, quickAlphabeticBar, isSearching);
                    } else {
                        searchEditText.setText("");
                    }
                }
                return;
            // Request 5 comes from the details screen opened by onItemClick; anything other than
            // RESULT_OK skips straight to the final notify.
            case 5:
                if (resultCode != RESULT_OK) {
                    break;
                }
                if (!isSearching) {
                    // With a text filter active, the filter is cleared and the watcher rebuilds
                    // the list; otherwise the session list is copied in again.
                    if (isSearchResult) {
                        updateTabButtons(isSearching);
                        clearSearchText();
                    } else {
                        contactList = contactsManager.getContactList();
                        allContacts.clear();
                        copyContacts(contactList);
                        contactsAdapter.refreshItemsAndIndex(allContacts, quickAlphabeticBar, isSearching);
                    }
                }
                // The photo cache is emptied and the adapter's avatar loader reset, so pictures
                // changed on the details screen are loaded again.
                refreshHelper.clearCache();
                contactsAdapter.resetAvatarLoader(refreshHelper);
                break;
            case 6:
                if (resultCode == 3) {
                    if (!isSearching && contactList.isEmpty() && noContactsLayout.getVisibility() == View.INVISIBLE) {
                        setEmptyVisible(true);
                    }

                    if (!isSearching && !contactList.isEmpty() && noContactsLayout.getVisibility() == View.VISIBLE) {
                        setEmptyVisible(false);
                    }

                    if (!isSearching) {
                        clearSearchText();
                        allContacts.clear();
                        copyContacts(contactList);
                        contactsAdapter.refreshItemsAndIndex(allContacts, quickAlphabeticBar, isSearching);
                    } else {
                        searchEditText.setText("");
                    }
                }
                return;
            // Requests 7 and 8 carry the number picked in the chooser as "phoneNumber"; 7 dials it
            // and 8 opens the SMS composer.
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    String number = data.getStringExtra("phoneNumber");
                    if (PhoneSmsUtil.isShowSim) {
                        PhoneSmsUtil.callNumber(this, number);
                    } else {
                        Toast.makeText(this, Strings.not_insert_sim_card, Toast.LENGTH_SHORT).show();
                    }

                }
                return;
            case 8:
                if (resultCode == Activity.RESULT_OK) {
                    String number = data.getStringExtra("phoneNumber");
                    if (PhoneSmsUtil.isShowSim) {
                        PhoneSmsUtil.openSmsComposeWithNumber(this, number);
                    } else {
                        Toast.makeText(this, Strings.not_insert_sim_card, Toast.LENGTH_SHORT).show();
                    }

                }
                return;
            default:
                return;
        }

        // Reached only after request 2, or request 5 after its own work.
        if (!isSearching) {
            contactsAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        // One ClickGuard check covers every view handled below.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == Ids.nav_button) {
            openNavigation();
        } else if (id == Ids.pullInContactsView) {
            // Opens the phone picker only when at least one contact has a non-empty number list;
            // the loop stops at the first such contact.
            if (contactList != null && !contactList.isEmpty()) {
                Iterator iterator = contactList.iterator();
                while (iterator.hasNext()) {
                    List numbers = ((Contact) iterator.next()).numbers;
                    if (numbers != null && !numbers.isEmpty()) {
                        Intent intent = new Intent(this, SelectPhoneActivity.class);
                        intent.putExtra("from", "ContactsActivity");
                        startActivity(intent);
                        break;
                    }
                }
            }
        } else if (id == Ids.searchfriend_button) {
            // Switches to cursor mode. On the first press the cursor is built directly from the
            // current text, while searchAdapter is still null, so runQuery skips
            // buildSectionIndex. The alphabetic bar is then shown or hidden by whether the cursor
            // is empty.
            if (isSearching) {
                return;
            }

            String filterEntry = searchEditText.getText().toString().trim();
            boolean needToRefill = false;
            if (searchAdapter == null) {
                Cursor cursor = queryProvider.runQuery(filterEntry);
                searchAdapter = new ContactCursorAdapter(this, cursor, refreshHelper, quickAlphabeticBar);
                if (searchAdapter.isEmpty()) {
                    quickAlphabeticBar.setVisibility(View.GONE);
                } else {
                    if (quickAlphabeticBar.getVisibility() != View.VISIBLE) {
                        quickAlphabeticBar.setVisibility(View.VISIBLE);
                    }
                }
                // Marks that the cursor was just built from the current text; the filter call
                // below runs only when an existing adapter is reused.
                needToRefill = true;
            }
            listView.setAdapter(searchAdapter);
            // The active adapter doubles as the scroll listener, so both are switched together,
            // here and when leaving cursor mode.
            listView.setOnScrollListener(searchAdapter);
            setEmptyVisible(false);
            isSearching = true;
            updateTabButtons(isSearching);
            if (!needToRefill) {
                searchAdapter.setFilterQueryProvider(queryProvider);
                searchAdapter.getFilter().filter(filterEntry);
            }
        } else if (id == Ids.cancel_serach_button) {
            if (!isSearching) {
                return;
            }
            contactList = contactsManager.getContactList();

            updateTabButtons(false);
            isSearching = false;

            String value = searchEditText.getText().toString().trim();
            if (!StringHelper.isNullOrEmpty(value)) {
                searchContacts(value);
            } else {
                allContacts.clear();
                copyContacts(contactList);
                if (allContacts.isEmpty()) {
                    hideSoftKeyboard(ContactsActivity.this, searchEditText);
                    setEmptyVisible(true);
                }
                contactsAdapter.refreshItemsAndIndex(allContacts, quickAlphabeticBar, isSearching);
            }
            listView.setAdapter(contactsAdapter);
            listView.setOnScrollListener(contactsAdapter);
        } else if (id == Ids.pullin_button) {
            Intent intent = new Intent(this, PullInContactsActivity.class);
            intent.putExtra("isVisible", isSearching);
            startActivityForResult(intent, 3);
        } else if (id == Ids.btn_clear_search) {
            // setText fires searchTextWatcher, which hides the clear icon and restores the list
            // for the current mode.
            searchEditText.setText("");
            isSearchResult = false;
        } else if (id == Ids.relative_top) {
            listView.setSelection(0);
        }
    }

    /**
     * Cursor mode always hides the no-contacts layout. List mode rebuilds allContacts from
     * contactList and shows that layout only when the copy is empty.
     */
    public final void updateListVisibility() {
        if (isSearching) {
            setEmptyVisible(false);
        } else {
            clearAndLoadContacts();
            if (allContacts.size() > 0) {
                setEmptyVisible(false);
            } else {
                setEmptyVisible(true);
            }
        }
    }

    /**
     * DIALOG_ADD_CONTACT's confirm button saves with keepRawContact unchanged, and its cancel
     * button opens DIALOG_DELETE_CONFIRM. In that dialog the Strings.cancle button saves with
     * keepRawContact still true, and the Strings.delete button sets it to false before saving, so
     * the thread deletes chat messages instead of group messages.
     */
    public final void showDialog(int id, final ContactsActivity activity) {
        switch (id) {
            case DIALOG_ADD_CONTACT: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(Strings.tipAlert);
                dialog.showMessage(Strings.importcontact_message);
                dialog.setConfirmButton(Strings.login, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveContactInBackground();
                    }
                });
                dialog.setCancelButton(Strings.keepcontact, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog(DIALOG_DELETE_CONFIRM, activity);
                    }
                });
                dialog.show();
                break;
            }
            case DIALOG_DELETE_CONFIRM: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(Strings.tipAlert);
                dialog.showMessage(Strings.deletecontact_message);
                dialog.setConfirmButton(Strings.cancle, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveContactInBackground();
                    }
                });
                dialog.setCancelButton(Strings.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        keepRawContact = false;
                        saveContactInBackground();
                    }
                });
                dialog.show();

                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds a dialog for the given id. Ids 6, 3 and 7 show network or connection messages, 8
     * shows an informational dialog, 0 handles deleting the selected contact, and 1 builds the
     * long-click menu.
     */
    public void showContactDialog(int id) {
        final MessageDialog dialog = new MessageDialog(this);
        switch (id) {
            case 6:
                dialog.setTitle(Strings.no_network);
                dialog.showMessage(Strings.networkproblem_tipmsg);
                dialog.setExtraButton(Strings.ok, null);
                dialog.show();
                break;
            case 3:
                dialog.setTitle(Strings.no_network);
                dialog.showMessage(Strings.connect_fail_msg);
                // Only this message offers a retry: its OK button runs connectWithPing again.
                dialog.setExtraButton(Strings.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectWithPing();
                    }
                });
                dialog.show();
                break;
            case 8:
                final MessageDialog demoLunchDialog = new MessageDialog(this);
                demoLunchDialog.setTitle(Strings.demo_safedialer);
                demoLunchDialog.showMessage(Strings.demo_safedialer_msg);
                demoLunchDialog.setCancelButton(Strings.ok, null);
                demoLunchDialog.setConfirmButton(Strings.use, null);
                demoLunchDialog.show();
                break;
            case 7:
                dialog.setTitle(Strings.demo_safedialer);
                dialog.showMessage(Strings.connect_fail_msg);
                dialog.setExtraButton(Strings.ok, null);
                dialog.show();
                break;
            case 0:
                // In cursor mode the delete starts straight away; in list mode it waits for
                // confirmation.
                if (isSearching) {
                    deleteContactInBackground();
                } else {
                    final MessageDialog confirmDialog = new MessageDialog(this);
                    String displayName = getSelectedName();
                    // The delete prompt fills the selected contact's name into the
                    // Strings.delete_contact_confirm format.
                    String deleteContent = String.format(getResources().getString(Strings.delete_contact_confirm), displayName);
                    confirmDialog.showMessageText(deleteContent);
                    confirmDialog.setConfirmButton(Strings.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }
                            // The OK button disables itself before starting the delete, so a
                            // second press before dismiss cannot start a second thread.
                            v.setEnabled(false);
                            deleteContactInBackground();
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.setCancelButton(Strings.cancel, null);
                    confirmDialog.show();
                }
                break;
            case 1:
                // The menu items depend on the mode. Choice 0 always leads to delete, and choice 1
                // leads to sync in cursor mode or to the save dialogs in list mode.
                int contactsDailgArray = isSearching ? ArrayIds.delete_save_context_menu_with_group_msg : ArrayIds.delete_save_context_menu_msg;

                String title = "";
                if (isSearchResult) {
                    Contact contact = ((Contact) searchResultList.get(selectedPosition));
                    title = contact.displayName;
                } else if (isSearching) {
                    Cursor c = (Cursor) searchAdapter.getItem(selectedPosition);
                    int nameIndex = c.getColumnIndex("display_name");
                    title = c.getString(nameIndex);
                } else {
                    Contact contact = ((Contact) contactList.get(selectedPosition));
                    title = contact.displayName;
                }

                // An empty or null name is replaced by the Strings.no_name text so the menu always
                // has a title.
                if (StringHelper.isNullOrEmpty(title)) {
                    title = getResources().getString(Strings.no_name);
                }

                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setItems(contactsDailgArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("index", selectedPosition);
                                        showContactDialog(0);
                                        break;
                                    case 1:
                                        if (isSearching) {
                                            Analytics2.reportEvent(ContactsActivity.this, "Validate");
                                            // When contactList is empty, an information dialog is
                                            // shown first and the sync starts only from its OK
                                            // button.
                                            if (contactList.isEmpty()) {
                                                MessageDialog dialog2 = new MessageDialog(ContactsActivity.this);
                                                dialog2.setTitle(Strings.log_info);
                                                dialog2.showMessage(Strings.tip_no_contact_list);
                                                dialog2.alignMessageLeft();
                                                dialog2.setExtraButton(Strings.ok, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        syncContactInBackground();
                                                    }
                                                });
                                                dialog2.show();
                                            } else {
                                                syncContactInBackground();
                                            }
                                        } else {
                                            showDialog(DIALOG_ADD_CONTACT, ContactsActivity.this);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(Strings.cancel, null)
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * The two layouts are set opposite each other: true shows noContactsLayout and makes
     * emptyLayout invisible, false does the reverse.
     */
    public final void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyLayout.setVisibility(View.INVISIBLE);
            noContactsLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            noContactsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends without clearing, so callers clear allContacts first; a null list adds nothing.
     */
    public final void copyContacts(ContactList item) {
        if (null != item) {
            allContacts.addAll(item);
        }
    }

    /**
     * Each call runs a new ContactSearchTask; filtering runs in doInBackground and the result is
     * published in onPostExecute on the main thread.
     */
    private void searchContacts(String filter) {
        new ContactSearchTask(listView).execute(filter);
    }

    /**
     * Builds the cursor for cursor mode from a display_name LIKE clause around the text, or a null
     * selection for blank text. For example, O'Neil becomes display_name like '%O''Neil%'. It is
     * called directly by the search button and by the adapter's Filter, and rebuilds an existing
     * adapter's section index for each new cursor.
     */
    public FilterQueryProvider queryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence filterLower) {
            String selection = null;
            String value = filterLower.toString();
            if (!StringHelper.isNullOrEmpty(value.trim())) {
                // Quotes are doubled so the typed text stays inside the SQL string literal.
                selection = "display_name like " + "'%" + filterLower.toString().replace("'", "''") + "%'";
            }
            Cursor cursor = SystemContactsAccess.getContactDisplayCursor(ContactsActivity.this, selection);
            if (null != searchAdapter) {
                searchAdapter.buildSectionIndex(cursor);
            }

            return cursor;
        }
    };

    /**
     * One LoadingDialog shared by the delete, save and sync operations; whichever starts first
     * creates it, and the handler dismisses it.
     */
    public LoadingDialog progressDialog = null;

    /**
     * Gets or creates the session and sorts its contact list in place by Contact's natural order,
     * using an empty ContactList when the session has none. The adapter starts on contactList
     * itself; later refreshes pass allContacts instead.
     */
    private void initAdapter() {
        contactsManager = AppSession.getOrCreateInstance(this);
        contactList = contactsManager.getContactList();
        if (null != contactList) {
            Collections.sort(contactList);
        } else {
            contactList = new ContactList();
        }
        // The watcher is attached only here, after the views exist, since it uses clearButton,
        // listView and quickAlphabeticBar.
        searchEditText.addTextChangedListener(searchTextWatcher);

        refreshHelper = new ContactPhotoLoader2(this, Drawables.default_contact_photo);
        contactsAdapter = new ContactListAdapter(this, contactList, quickAlphabeticBar, itemButtonListener);
        // Badge data and the missed-call map are computed before the adapter is attached; onResume
        // and the updateBottomCount broadcast compute them again.
        contactsAdapter.badgeItems = loadRecentContacts();
        contactsAdapter.groupCounts = buildPhoneMap();
        listView.setAdapter(contactsAdapter);
        listView.setOnScrollListener(contactsAdapter);

        isServiceDisabled = AppStateUtil.isEmulator();
    }

    /**
     * Runs after every edit, including setText calls made in code. The clear icon shows only for
     * non-blank text. In cursor mode the cursor is filtered again; in list mode non-blank text
     * starts ContactSearchTask and hides the footer, while blank text restores the full list and
     * footer. The alphabetic bar shows only for blank text.
     */
    public TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString().trim();
            if (StringHelper.isNullOrEmpty(value)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }

            if (isSearching) {
                searchAdapter.setFilterQueryProvider(queryProvider);
                searchAdapter.getFilter().filter(value);
                if (!StringHelper.isNullOrEmpty(value)) {
                    if (quickAlphabeticBar.getVisibility() == View.VISIBLE) {
                        quickAlphabeticBar.setVisibility(View.GONE);
                    }
                } else {
                    if (quickAlphabeticBar.getVisibility() != View.VISIBLE) {
                        quickAlphabeticBar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (!StringHelper.isNullOrEmpty(value)) {
                    searchContacts(value);
                    if (quickAlphabeticBar.getVisibility() == View.VISIBLE) {
                        quickAlphabeticBar.setVisibility(View.GONE);
                    }

                    if (listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(footerLayout);
                    }
                } else {
                    if (quickAlphabeticBar.getVisibility() != View.VISIBLE) {
                        quickAlphabeticBar.setVisibility(View.VISIBLE);
                    }

                    // Blank text means the filter is gone, so isSearchResult is cleared and the
                    // full list restored before the footer comes back.
                    resetAndRefresh();

                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerLayout);
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android does not allow window
        // features to be requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.main_contactslist);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Logs the display width, height and density through CMTracer at startup.
        CMTracer.error("", "屏幕分辨率为:" + metric.widthPixels + " * " + metric.heightPixels + " density: " + metric.density);

        initViews();
        initAdapter();
        // The same receiver is registered for two actions; onDestroy unregisters it once.
        IntentFilter filter = new IntentFilter("action_update_contactslist_from_message");
        PhoneUtils.registerNotExportedReceiver(this, contactsReceiver, filter);

        filter = new IntentFilter(BroadcastActions.updateBottomCount);
        PhoneUtils.registerNotExportedReceiver(this, contactsReceiver, filter);


        if (FileUtils.isFirstLaunch(this)) {
            openNavigationDelayed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        refreshHelper.shutdown();

        unregisterReceiver(contactsReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        int itemId = parent.getId();
        if (itemId == Ids.contacts_list) {
            Contact item = null;
            Intent intent = new Intent(this, ContactsDetailsShowActivity1.class);

            // Setting separate_line clickable and checking isPressed drops taps whose press landed
            // on that child view instead of on the row.
            if (view != null) {
                View separateLine = view.findViewById(Ids.separate_line);
                if (null != separateLine) {
                    separateLine.setClickable(true);
                    if (separateLine.isPressed()) {
                        return;
                    }
                }
            }

            if (isSearching) {
                intent.putExtra("contacts_id", searchAdapter.getItemId(position));
                intent.putExtra("contacts_from", false);
            } else if (isSearchResult) {
                if (searchResultList != null && position > searchResultList.size() - 1) {
                    return;
                }
                Contact result = (Contact) searchResultList.get(position);
                intent.putExtra("contacts_id", result.contactId);
                intent.putExtra("contacts_from", result.local);
            } else {
                // List mode copies the session list into allContacts again before indexing it.
                // With 4 contacts, a tap on the footer at position 4 gives 4 > 3 and returns.
                allContacts.clear();
                contactList = contactsManager.getContactList();
                if (contactList == null || contactList.isEmpty()) {
                    return;
                }
                copyContacts(contactList);

                if (position > allContacts.size() - 1) {
                    return;
                }

                item = (Contact) allContacts.get(position);
                intent.putExtra("contacts_id", item.contactId);
                intent.putExtra("contacts_from", item.local);
            }
            startActivityForResult(intent, 5);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        if (ClickGuard.isFastClick()) {
            return false;
        }
        int itemId = parent.getId();
        if (itemId == Ids.contacts_list) {
            selectedPosition = position;
            showContactDialog(1);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        CMTracer.error("ContactsActivity", "contacts activity onresume.");
        refreshHelper.resume();
        quickAlphabeticBar.init(this);
        quickAlphabeticBar.setListView(listView);
        quickAlphabeticBar.setHight(quickAlphabeticBar.getHeight());
        quickAlphabeticBar.setVisibility(View.VISIBLE);
        if (clearButton.getVisibility() == View.VISIBLE) {
            quickAlphabeticBar.setVisibility(View.GONE);
        } else {
            quickAlphabeticBar.setVisibility(View.VISIBLE);
        }

        contactList = contactsManager.getContactList();

        contactsAdapter.badgeItems = loadRecentContacts();
        contactsAdapter.groupCounts = buildPhoneMap();
        updateListVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service helper is started and stopped with the activity's visibility, except when
        // initAdapter set isServiceDisabled.
        if (!isServiceDisabled) {
            GenericService.serviceHelper.onStart();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (!isServiceDisabled) {
            GenericService.serviceHelper.onStop();
        }

    }

    /**
     * The message-list action only notifies the adapter. updateBottomCount also recomputes the
     * badges and missed-call map, but notifies only when no save or delete is running and the
     * screen was in list mode when the broadcast arrived.
     */
    public BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean lastSearchValue = isSearching;
            if ("action_update_contactslist_from_message".equals(intent.getAction())) {
                contactsAdapter.notifyDataSetChanged();
            } else if (BroadcastActions.updateBottomCount.equals(intent.getAction())) {
                contactsAdapter.badgeItems = loadRecentContacts();
                contactsAdapter.groupCounts = buildPhoneMap();

                if (!isLoading) {
                    if (!lastSearchValue) {
                        contactsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Filters contactList off the main thread and, on the main thread, shows the result through
     * contactsAdapter.replaceItems. It then sets isSearchResult and keeps the result in
     * searchResultList, so later positions index into the filtered list.
     */
    public class ContactSearchTask extends AsyncTask<String, Void, List> {
        public ListView listView;

        public ContactSearchTask(ListView listView) {
            this.listView = listView;
        }

        @Override
        public List doInBackground(String... param) {
            return filterContacts(param);
        }

        public List filterContacts(String... param) {
            LinkedList output = new LinkedList();
            // Null or empty text returns a copy of the whole contactList, or an empty list when
            // contactList is null.
            if (param[0] == null || param[0].equals("")) {
                if (contactList != null) {
                    output.addAll(contactList);
                }
                return output;
            }
            ContactSearchUtil.filterContactList(output, param[0], contactList);
            return output;
        }

        @Override
        public void onPostExecute(List contact) {
            publishResults(contact);
        }

        public void publishResults(List list) {
            contactsAdapter.replaceItems(list, true);
            isSearchResult = true;
            searchResultList = list;
        }
    }

    /**
     * Saves the selected contact on a worker thread. The row comes from searchResultList or
     * contactList and is passed to ContactPhotoUpdater, whose return value is used as the
     * contact's new id; values above 0 count as success. It then updates matched-friend data,
     * clears messages for each number, and posts the list change and MSG_SAVE_DONE to the main
     * thread.
     */
    public class ContactSaveThread extends Thread {

        @Override
        public void run() {
            isLoading = true;
            ArrayList hiddenData = MatchedFriendDao.getByAuthority(AppSession.getInstance().getCurrentUserId(),
                    ContactsActivity.this);
            MessageCleaner messageCleaner = new MessageCleaner();
            NotificationCleaner notificationCleaner = new NotificationCleaner();
            // rows is a private copy, so the later removal runs on the main thread through
            // handler.post and not on the shared lists from this worker thread.
            final LinkedList rows = new LinkedList();
            if (isSearchResult) {
                if (searchResultList != null) rows.addAll(searchResultList);
            } else if (null != contactList) {
                rows.addAll(contactList);
            }
            final Contact contact = (Contact) rows.get(selectedPosition);
            ContactDetails contactDetails = new ContactDetails(contact, ContactsActivity.this, true);
            Friend matchData = findFriendById(hiddenData, contactDetails.contactId);
            long oldContactId = contactDetails.contactId;
            // Passes false here, while the sync thread passes true; when the result is 0 or less,
            // the favorites and matched-friend steps below are skipped.
            long contactId = ContactPhotoUpdater.updateContactPhoto(contactDetails, false, ContactsActivity.this);
            if (contactId > 0 && AppSession.getInstance().getFavoriteContacts() != null) {
                AppSession.getInstance().getFavoriteContacts().removeById(oldContactId);
            }
            if (matchData != null && contactId > 0) {
                MatchedFriendDao.updateHidden(matchData.id, contactId, true,
                        ContactsActivity.this);
                Message msg = handler.obtainMessage();
                msg.what = MSG_REFRESH_DONE;
                handler.sendMessage(msg);
            }

            if (null != contactDetails.numbers) {
                for (int i = 0; i < contactDetails.numbers.size(); i++) {
                    String phoneNumber = ((PhoneEntry) contactDetails.numbers.get(i)).number;
                    if (!StringHelper.isNullOrEmpty(phoneNumber)) {
                        // keepRawContact picks the cleanup: group messages are removed when true,
                        // chat messages when false. Both are keyed by the number, the current user
                        // and the old contact id.
                        if (keepRawContact) {
                            messageCleaner.deleteGroupMessages(ContactsActivity.this, phoneNumber, contactsManager.getCurrentUserId(), oldContactId);
                        } else {
                            messageCleaner.deleteChatMessages(ContactsActivity.this, phoneNumber, contactsManager.getCurrentUserId(), oldContactId);
                        }
                    }
                }
            }

            // Reset right after use, so the next save goes back to group-message cleanup unless
            // the delete button sets it again.
            keepRawContact = true;
            final long newContactId = contactId;
            // Posted before MSG_SAVE_DONE is sent from the same thread, so the handler runs this
            // list update first and the notify in MSG_SAVE_DONE sees the shortened list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    contact.contactId = newContactId;
                    allContacts.clear();
                    allContacts.addAll(rows);
                    // Removes the first element equal to contact from the rebuilt copy, and from
                    // searchResultList when a filter is active.
                    allContacts.remove(contact);
                    if (isSearchResult) searchResultList.remove(contact);
                    contactsAdapter.setItems(allContacts, quickAlphabeticBar);
                }
            });

            Message msg = handler.obtainMessage();
            msg.what = MSG_SAVE_DONE;
            msg.obj = oldContactId;
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Deletes the selected entry on a worker thread. In cursor mode it deletes the system raw
     * contact for the cursor row id. Otherwise it removes the Contact from contactList and deletes
     * chat messages for each of its numbers. A matched-friend record for the id is deleted as
     * well, and MSG_DELETE_DONE always follows.
     */
    public class ContactDeleteThread extends Thread {

        @Override
        public void run() {
            // isLoading is only raised in list mode; MSG_DELETE_DONE clears it in either mode.
            if (!isSearching) {
                isLoading = true;
            }
            MessageCleaner messageCleaner = new MessageCleaner();
            NotificationCleaner notificationCleaner = new NotificationCleaner();

            ArrayList hiddenData = MatchedFriendDao.getByAuthority(AppSession.getInstance().getCurrentUserId(),
                    ContactsActivity.this);
            Contact contact = null;
            long id = 0;
            final LinkedList rows = new LinkedList();
            if (isSearching) {
                id = searchAdapter.getItemId(selectedPosition);
                SystemContactsAccess.deleteRawContacts(ContactsActivity.this, id);
            } else {
                if (isSearchResult) {
                    if (searchResultList != null) rows.addAll(searchResultList);
                } else if (null != contactList) {
                    rows.addAll(contactList);
                }

                contact = (Contact) rows.get(selectedPosition);
                contactList.removeContact(contact, ContactsActivity.this);
                if (contact.numbers != null) {
                    for (int i = 0; i < contact.numbers.size(); i++) {
                        String phoneNumber = ((PhoneEntry) contact.numbers.get(i)).number;
                        if (!StringHelper.isNullOrEmpty(phoneNumber)) {
                            messageCleaner.deleteChatMessages(ContactsActivity.this, phoneNumber, contactsManager.getCurrentUserId(),
                                    contact.contactId);
                        }
                    }
                }
            }

            Friend obj = null;

            // The matched-friend lookup uses the Contact's id in list mode and the cursor row id
            // in cursor mode, the same id that deleteByLocalId uses below.
            if (!isSearching) {
                obj = findFriendById(hiddenData, contact.contactId);
            } else {
                obj = findFriendById(hiddenData, id);
            }
            if (!isSearching) {
                final Contact removed = contact;
                // The copied rows lose the entry by index, while searchResultList loses it by object.
                // Both lists had the same order when the rows were filled above.
                rows.remove(selectedPosition);
                // The shared lists and the adapter are changed inside handler.post, on the main
                // thread, and this runnable runs before MSG_DELETE_DONE calls refreshList.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSearchResult) searchResultList.remove(removed);
                        allContacts.clear();
                        allContacts.addAll(rows);
                        contactsAdapter.setItems(allContacts, quickAlphabeticBar);
                    }
                });
            }
            if (obj != null) {
                MatchedFriendDao.deleteByLocalId(contact != null ? contact.contactId : id, ContactsActivity.this);
                Message msg = handler.obtainMessage();
                msg.what = MSG_REFRESH_DONE;
                handler.sendMessage(msg);
            }

            Message msg = handler.obtainMessage();
            msg.what = MSG_DELETE_DONE;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs only in cursor mode, since it reads the cursor row id at selectedPosition. It loads the
     * full system contact, passes it to ContactPhotoUpdater with true, and updates the
     * matched-friend row when the returned id is above 0. Both exits send MSG_SAVE_DONE with arg1
     * 0.
     */
    public class ContactSyncThread extends Thread {

        @Override
        public void run() {
            ArrayList hiddenData = MatchedFriendDao.getByAuthority(AppSession.getInstance().getCurrentUserId(),
                    ContactsActivity.this);
            MessageCleaner messageCleaner = new MessageCleaner();
            NotificationCleaner notificationCleaner = new NotificationCleaner();
            ContactDetails contactDetails = SystemContactsAccess.getFullContact(ContactsActivity.this, searchAdapter.getItemId(selectedPosition));
            // If the system contact cannot be read, the thread returns early after sending
            // MSG_SAVE_DONE.
            if (contactDetails == null) {
                // MSG_SAVE_DONE is what clears isLoading and dismisses the non-cancelable loading
                // dialog, so sending it here keeps the dialog from staying up after the early
                // return.
                handler.obtainMessage(MSG_SAVE_DONE, 0, 0).sendToTarget();
                return;
            }
            Friend matchData = findFriendById(hiddenData, contactDetails.contactId);
            long contactId = ContactPhotoUpdater.updateContactPhoto(contactDetails, true, ContactsActivity.this);
            if (matchData != null && contactId > 0) {
                MatchedFriendDao.updateHidden(matchData.id, contactId, true,
                        ContactsActivity.this);
                Message msg = handler.obtainMessage();
                msg.what = MSG_REFRESH_DONE;
                handler.sendMessage(msg);
            }

            // arg1 0 leads the handler to onEmptyAction rather than openContactDetail, and in
            // cursor mode it skips the list-adapter notify.
            Message msg = handler.obtainMessage();
            msg.what = MSG_SAVE_DONE;
            msg.arg1 = 0;
            handler.sendMessage(msg);
        }
    }

}
