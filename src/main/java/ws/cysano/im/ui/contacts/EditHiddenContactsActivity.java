/*
 * Lets the user select up to five rows of the app's contact list and then either hide them or
 * release them, doing the work on a background thread behind a loading dialog. The Add button
 * opens the picker with type 1 under request 2, which leads to the release dialogs; Confirm opens
 * it with type 2 under request 1, which leads to the hide dialog. Either thread first snapshots
 * the selected contacts, then posts each list removal to the UI thread, and finally sends a
 * message to handler. The handler clears the selection, refreshes the list, disables both buttons
 * and dismisses the dialog. selectedIds, keyed by row position, is the state shared by the click
 * listener and both threads.
 */
package ws.cysano.im.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import call.alert.NotificationCleaner;

import app.core3.BroadcastActions;

import chatmessages.MessageCleaner;

import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import adapter.ContactListAdapter;
import app.core2.AppSession;
import app.db2.MatchedFriendDao;
import app.dialog2.MessageDialog;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.ClickGuard;
import app.util.ContactPhotoUpdater;
import app.util.LoadingDialog;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * 功能: 编辑隐藏联系人
 */
public class EditHiddenContactsActivity extends BaseActivity implements View.OnClickListener {

    public final int requestHide = 1;
    public final int requestUnhide = 2;

    public StretchListView contactListView;
    public ContactList contactList;
    public ContactListAdapter listAdapter;
    public Button confirmButton;
    public Button addButton;
    public LoadingDialog progressDialog = null;

    /**
     * msgHideDone only sends a broadcast, while msgUnhideDone and msgFinish each end a run.
     */
    public final int msgHideDone = 0x333;
    public final int msgUnhideDone = 0x444;
    public final int msgFinish = 0x555;

    public final int dialogInfo = 0;
    public final int dialogConfirmHide = 0x20000001;
    public final int dialogConfirmUnhide = 0x20000002;

    /**
     * UnhideContactsThread reads this to choose which MessageCleaner method clears each number's
     * messages: true calls deleteGroupMessages, false calls deleteChatMessages.
     */
    public boolean keepHidden = true;

    /**
     * Created while the activity object is built on the main thread, so handleMessage runs there
     * and may touch views even though the worker threads send the messages.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
            case msgHideDone:
                BroadcastActions.sendBroadcast(BroadcastActions.updateMatchfriendData, EditHiddenContactsActivity.this);
                break;

            case msgUnhideDone:
                listAdapter.selectedIds.clear();

                // obj is the boxed long that the release thread stores: the old id of the last
                // contact it handled, or 0 when nothing was selected.
                long contactId = (Long) msg.obj;
                updateContactState(contactId);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                listAdapter.notifyDataSetChanged();
                break;
            // Sent at the end of every hide run; when the hide thread also sends msgHideDone, that
            // message arrives first.
            case msgFinish:
                listAdapter.selectedIds.clear();
                refreshListState();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;

            }
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The contact id comes from the holder that ContactListAdapter set on the row, but the
            // selection itself is keyed by position.
            ContactListAdapter.ViewHolder holder = (ContactListAdapter.ViewHolder) view.getTag();
            View rowView = holder.rowView;
            long contactId = holder.contactId;
            // selectedCount is taken before the change. With 5 selected, tapping a selected row
            // drops the count to 4 and refreshes the whole list; tapping an unselected row does
            // nothing.
            boolean selected = listAdapter.selectedIds.containsKey(position);
            int selectedCount = listAdapter.selectedIds.size();
            if (selected) {
                rowView.setBackgroundResource(ResourceIds.itemNormalBackground);
                listAdapter.selectedIds.remove(Integer.valueOf(position));

                if (selectedCount == 5) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                if (selectedCount != 5) {// 最多选五个好友
                    rowView.setBackgroundResource(ResourceIds.itemSelectedBackground);
                    listAdapter.selectedIds.put(position, contactId);

                    // Going from 4 to 5 also refreshes every row, so the list is redrawn whenever
                    // the count crosses the limit in either direction.
                    if (selectedCount == 4) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Both buttons are enabled exactly when at least one row is selected.
            if (listAdapter.selectedIds.size() == 0) {
                addButton.setEnabled(false);
                confirmButton.setEnabled(false);
            } else {
                addButton.setEnabled(true);
                confirmButton.setEnabled(true);
            }
        }
    };

    /**
     * Called at the end of a hide run; unlike updateContactState, it sends no broadcast.
     */
    private void refreshListState() {
        listAdapter.notifyDataSetChanged();

        addButton.setEnabled(false);
        confirmButton.setEnabled(false);
    }

    /**
     * Broadcasts a single contact id under the key contact_id, then leaves both buttons disabled
     * until the next selection.
     */
    private void updateContactState(long contactId) {
        Bundle bundle = new Bundle();
        bundle.putLong("contact_id", contactId);
        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.updateFriendsContactsCallinfo, this, bundle);

        listAdapter.notifyDataSetChanged();

        addButton.setEnabled(false);
        confirmButton.setEnabled(false);
    }

    private void showProgressAndHide() {
        // One dialog is created lazily, kept non-cancelable and reused by both runs; only the
        // handler dismisses it, when a run ends.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // Each call starts a new thread; the selection that thread reads is cleared only when the
        // handler ends the run.
        new HideContactsThread().start();
    }

    private void showProgressAndUnhide() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
        new UnhideContactsThread().start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.editHiddenContacts);

        setTitleText(getString(ResourceIds3.editHiddenContactsTitle));

        initViews();
        initAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        confirmButton = (Button) findViewById(ResourceIds2.editHiddenConfirm);
        addButton = (Button) findViewById(ResourceIds2.editHiddenAdd);
        contactListView = (StretchListView) findViewById(ResourceIds2.editHiddenList);
        contactListView.setDivider(null);
        confirmButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        findViewById(ResourceIds2.editHiddenBack).setOnClickListener(this);
        addButton.setEnabled(false);
        confirmButton.setEnabled(false);

    }

    private void initAdapter() {
        // This is the same ContactList instance that the threads edit, so the adapter and the
        // threads work on one list.
        contactList = AppSession.getInstance().getContactList();
        listAdapter = new ContactListAdapter(this, contactList);
        contactListView.setAdapter(listAdapter);
        contactListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceIds2.editHiddenBack) {
            setResult(RESULT_OK);
            finish();
        } else if (id == ResourceIds2.editHiddenAdd) {
            // Type 1 picker; its RESULT_OK comes back here as request 2.
            Intent addIntent = new Intent(this, EditHiddenContactsPopActivity.class);
            addIntent.putExtra("type", 1);
            startActivityForResult(addIntent, 2);
        } else if (id == ResourceIds2.editHiddenConfirm) {
            // Type 2 picker; its RESULT_OK comes back here as request 1.
            Intent hideIntent = new Intent(this, EditHiddenContactsPopActivity.class);
            hideIntent.putExtra("type", 2);
            startActivityForResult(hideIntent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK goes on; a cancelled picker, or its second option, returns no OK result
        // and the selection stays as it was.
        switch (requestCode) {
        case 1:// hide
            if (resultCode == RESULT_OK) {
                showResultDialog(0);
            }
            break;
        case 2:// unhide
            if (resultCode == RESULT_OK) {
                showConfirmDialog(dialogConfirmHide, EditHiddenContactsActivity.this);
            }
            break;
        }
    }

    /**
     * Two chained dialogs. The first offers release with keepHidden true or opens the second. The
     * second offers release with keepHidden true or, from its other button, with keepHidden false.
     * The activity argument is only handed on to the nested call.
     */
    public final void showConfirmDialog(int id, final EditHiddenContactsActivity activity) {
        MessageDialog dialog = null;

        switch (id) {
        case dialogConfirmHide:
            // Each unhide starts here, so an earlier pick of the second dialog's other button
            // does not carry over.
            keepHidden = true;
            dialog = new MessageDialog(this);
            dialog.setTitle(ResourceIds3.unhideDialogTitle);
            dialog.showMessage(ResourceIds3.unhideDialogMessage);
            dialog.setConfirmButton(ResourceIds3.unhideDialogConfirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressAndUnhide();
                }
            });
            dialog.setCancelButton(ResourceIds3.unhideDialogOther, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(dialogConfirmUnhide, activity);
                }
            });

            dialog.show();
            break;
        case dialogConfirmUnhide:
            dialog = new MessageDialog(this);
            dialog.setTitle(ResourceIds3.unhideDialogTitle);
            dialog.showMessage(ResourceIds3.unhideDialogSecondMessage);
            dialog.setConfirmButton(ResourceIds3.unhideDialogSecondConfirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressAndUnhide();
                }
            });
            dialog.setCancelButton(ResourceIds3.unhideDialogSecondOther, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keepHidden = false;
                    showProgressAndUnhide();
                }
            });

            dialog.show();
            break;
        }
    }

    /**
     * Only type dialogInfo (0) shows anything; any other type does nothing.
     */
    public void showResultDialog(int type) {
        switch (type) {
        case dialogInfo: {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(ResourceIds3.hideDialogTitle);
            dialog.showMessage(ResourceIds3.hideDialogMessage);
            dialog.setConfirmButton(ResourceIds3.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ClickGuard drops rapid repeat taps, and disabling the button stops a second
                    // tap from starting another hide thread.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    v.setEnabled(false);
                    showProgressAndHide();
                    dialog.dismiss();
                }
            });
            dialog.setCancelButton(ResourceIds3.cancel, null);
            dialog.show();
            break;
        }
        }
    }

    public class HideContactsThread extends Thread {
        @Override
        public void run() {
            int userId = AppSession.getInstance().getCurrentUserId();
            boolean hideStateChanged = false;
            Message m = null;
            MessageCleaner messageDeleter = new MessageCleaner();
            new NotificationCleaner();
            // Matched friends of the current user, loaded once and then searched for each contact
            // by findFriend.
            ArrayList<Friend> friendsList = MatchedFriendDao.getByAuthority(userId, EditHiddenContactsActivity.this);
            Iterator<Integer> iterator = listAdapter.selectedIds.keySet().iterator();// 得到key的值
            int position = 0;
            Contact contact = null;
            ArrayList<Contact> contactsToHideList = new ArrayList<Contact>();
            // Contacts are copied out before any removal because the removals posted below shift
            // positions in contactList. With rows 2 and 5 selected, for example, removing row 2
            // first moves the row-5 contact to position 4.
            while (iterator.hasNext()) {// 放入要隐藏的contacts到列表
                position = iterator.next();
                contact = (Contact) contactList.get(position);
                contactsToHideList.add(contact);
            }

            // This equals the snapshot size as long as the selection does not change while the
            // thread runs.
            int length = listAdapter.selectedIds.size();
            for (int i = 0; i < length; i++) {// 隐藏contacts
                contact = contactsToHideList.get(i);

                // 隐藏通讯录联系人, on the UI thread, where the list view reads the list
                final Contact hidden = contact;
                // The removal is only queued and the loop carries on, so the message deletion
                // below may run before the row leaves the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactList.removeContact(hidden, EditHiddenContactsActivity.this);
                        listAdapter.notifyDataSetChanged();
                    }
                });

                // 删除和该联系人对应的短信和彩信
                if (contact.numbers != null) {
                    for (int j = 0; j < contact.numbers.size(); j++) {
                        String number = ((PhoneEntry) contact.numbers.get(j)).number;
                        // Empty numbers are skipped; for each remaining number, chat messages are
                        // deleted for this user and contact id.
                        if (!StringHelper.isEmpty(number)) {
                            messageDeleter.deleteChatMessages(EditHiddenContactsActivity.this, number, userId, contact.contactId);
                        }
                    }
                }

                // 隐藏系统好友
                if (findFriend(friendsList, contact.contactId) != null) {
                    // Only a contact that matches a stored friend by id loses that friend record,
                    // and only then is the run marked as changed.
                    MatchedFriendDao.deleteByLocalId(contact.contactId, EditHiddenContactsActivity.this);
                    hideStateChanged = true;
                }
            }

            // The broadcast message goes out only when a friend record changed; msgFinish always
            // follows and is queued on the main looper after the removals posted above.
            if (hideStateChanged) {
                m = handler.obtainMessage();
                m.what = msgHideDone;
                handler.sendMessage(m);
            }
            m = handler.obtainMessage();
            m.what = msgFinish;
            handler.sendMessage(m);
        }
    }

    public class UnhideContactsThread extends Thread {
        @Override
        public void run() {
            int userId = AppSession.getInstance().getCurrentUserId();
            ArrayList<Friend> friendsList = MatchedFriendDao.getByAuthority(userId, EditHiddenContactsActivity.this);
            MessageCleaner messageDeleter = new MessageCleaner();
            new NotificationCleaner();
            boolean hideStateChanged = false;
            Message m = null;
            Iterator<Integer> iterator = listAdapter.selectedIds.keySet().iterator();// 得到key的值
            int position = 0;
            Contact contact = null;
            ContactDetails contactDetails = null;
            Friend friend = null;

            // Same snapshot step as in the hide thread, for the same reason.
            ArrayList<Contact> contactsToHideList = new ArrayList<Contact>();
            while (iterator.hasNext()) {// 放入选中的contacts到列表
                position = iterator.next();
                contact = (Contact) contactList.get(position);
                contactsToHideList.add(contact);
            }

            int length = listAdapter.selectedIds.size();
            long contactId = 0;
            for (int i = 0; i < length; i++) {// 释放contacts
                contact = contactsToHideList.get(i);
                // contactDetails carries the contact's old id; contactId keeps that id for the
                // favorites update, the message deletion and the final message.
                contactDetails = new ContactDetails(contact, EditHiddenContactsActivity.this, true);
                friend = findFriend(friendsList, contactDetails.contactId);
                contactId = contactDetails.contactId;
                // Returns the id the contact gets after release; only a positive value counts as
                // success for the favorites and friend updates below.
                long newContactId = ContactPhotoUpdater.updateContactPhoto(contactDetails, false, EditHiddenContactsActivity.this);
                // 从收藏夹移除原联系人
                if (newContactId > 0) {
                    if (AppSession.getInstance().getFavoriteContacts() != null) {
                        AppSession.getInstance().getFavoriteContacts().removeById(contactId);
                    }
                }
                // The friend found by the old id is repointed to the new id through updateHidden
                // with true.
                if (friend != null && newContactId > 0) {
                    MatchedFriendDao.updateHidden(friend.id, newContactId, true, EditHiddenContactsActivity.this);
                    hideStateChanged = true;
                }

                // 删除安全号码对应的聊天记录
                if (contactDetails.numbers != null) {
                    for (int j = 0; j < contactDetails.numbers.size(); j++) {
                        String number = ((PhoneEntry) contactDetails.numbers.get(j)).number;
                        if (!StringHelper.isEmpty(number)) {
                            // Message deletion runs whether or not newContactId is positive.
                            if (keepHidden) {
                                messageDeleter.deleteGroupMessages(EditHiddenContactsActivity.this, number, userId, contactId);
                            } else {
                                messageDeleter.deleteChatMessages(EditHiddenContactsActivity.this, number, userId, contactId);
                            }
                        }
                    }
                }
                // The contact takes its new id, which may be 0 or less, before it leaves the
                // hidden list on the UI thread, where the list view reads the list.
                contact.contactId = newContactId;
                final Contact released = contact;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactList.remove(released);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }

            if (hideStateChanged) {
                m = handler.obtainMessage();
                m.what = msgHideDone;
                handler.sendMessage(m);
            }
            m = handler.obtainMessage();
            m.what = msgUnhideDone;
            // After the loop, contactId holds the old id of the last contact handled, or 0 if
            // none; the handler broadcasts only that one id.
            m.obj = contactId;
            m.arg1 = 1;
            handler.sendMessage(m);
        }
    }

    /**
     * Linear scan that returns the first friend whose contactsId equals the given id, or null if
     * none matches.
     */
    private Friend findFriend(ArrayList<Friend> friendsList, long contactId) {
        for (Friend item : friendsList) {
            if (item.contactsId == contactId) {
                return item;
            }
        }
        return null;
    }
}
