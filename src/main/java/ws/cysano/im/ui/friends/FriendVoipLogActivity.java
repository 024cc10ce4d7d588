/*
 * Shows one person's call history, either a friend when the intent carries a nonzero "kexinId" or
 * a plain contact otherwise, under a header with avatar, name and status. onCreate runs initViews,
 * initData and registerListeners in that order, because initData fills views that initViews looks
 * up. Records are read from storage on a worker thread and handed to the handler as a typeTwo
 * message. The handler swaps in the new store and filters it into logs, then a typeThree message
 * pushes logs into the adapter, closes the progress dialog and updates emptyView. An
 * ACTION_UPDATE_VOIP_CALL_HISTORY broadcast restarts the same cycle, and deletions remove a row
 * from storage, logs and the adapter together.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.search.model.CallLogAdapter;
import app.core3.BroadcastActions;
import app.calls.CallRecord;
import app.calls.CallRecordList;
import app.contact.Contact;
import app.contact.ContactList;
import app.core2.AppSession;
import app.db2.CallLogDao;
import app.dialog2.MessageDialog;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.util.ClickGuard;
import app.util.ContactPhotoLoader2;
import app.util.FriendPhotoLoader;
import app.util.ImageLoader;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.ContactsDetailsShowActivity1;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

public class FriendVoipLogActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener {
    /**
     * Receiving a broadcast with this action reloads the history. registerListeners registers it
     * as a non-exported receiver.
     */
    public static final String ACTION_UPDATE_VOIP_CALL_HISTORY = "ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY";

    /**
     * typeTwo and typeThree serve as handler message codes (store loaded, list ready) and as
     * showOptionsDialog kinds (delete one row, clear all).
     */
    public final int typeOne = 1;
    public final int typeTwo = 2;
    public final int typeThree = 3;
    public final int kindOne = 1;
    public final int kindTwo = 2;
    public final int kindThree = 3;

    /**
     * Zero, the default when the extra is missing, selects contact mode. initData tests it against
     * zero, while the other methods test kexinId > 0.
     */
    public long kexinId;
    public String friendName;
    public Friend friend;
    public long contactId;
    public long photoId;
    public String contactName;
    /**
     * Read from the intent in contact mode. It picks the avatar loader and the cleanup in
     * initData, and is passed to contact details as "contacts_from".
     */
    public boolean isHidden;

    /**
     * Filtered, sorted subset of callLogStore that the adapter shows. Its positions must stay
     * aligned with the adapter's, because deleteLog removes the same index from both.
     */
    public List logs;
    /**
     * Replaced as a whole by each finished load, never filled in place.
     */
    public CallRecordList callLogStore = null;
    public CallLogAdapter logAdapter;

    public ContactPhotoLoader2 avatarLoader;
    public ImageLoader contactAvatarLoader;
    public ContactList contactManager;
    public AppSession accountManager;

    public SwipeMenuListView logListView;
    public RelativeLayout emptyView;

    public RelativeLayout chatButton;
    public RelativeLayout callButton;
    public ImageView avatarView;
    public TextView nameView;
    public TextView statusView;
    public LoadingDialog progressDialog;

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_VOIP_CALL_HISTORY)) {
                reloadCallLog();
            }
        }
    };

    /**
     * A no-argument Handler binds to the Looper of the thread that builds it, here the activity's
     * main thread. All filtering and view updates therefore run there. Only the storage read in
     * reloadCallLog runs elsewhere.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case typeTwo:
                    callLogStore = (CallRecordList) msg.obj;
                    // reloadAndNotify filters on this thread and then queues typeThree, so the
                    // adapter is updated in a later message.
                    reloadAndNotify();
                    break;
                case typeThree:
                    logAdapter.setRecords(logs);
                    dismissProgress();
                    updateEmptyView(logs);
                    break;
            }
        }
    };

    /**
     * Must run after initViews, since it writes to nameView, avatarView, statusView and
     * logListView. With a null intent it skips the header setup but still starts a load.
     */
    private void initData() {
        accountManager = AppSession.getOrCreateInstance(this);
        contactManager = accountManager.getFavoriteContacts();
        logs = new ArrayList<>();
        callLogStore = new CallRecordList();
        logAdapter = new CallLogAdapter(this);
        logListView.setAdapter(logAdapter);
        logListView.setDivider(null);
        Intent intent = getIntent();
        if (intent != null) {
            avatarLoader = new ContactPhotoLoader2(this, Drawables.default_contact_header2);
            kexinId = intent.getLongExtra("kexinId", 0);
            //for contact
            if (kexinId == 0) {
                contactId = intent.getLongExtra("contactId", 0);
                contactName = intent.getStringExtra("contactName");
                nameView.setText(contactName);
                isHidden = intent.getBooleanExtra("isHidden", false);
                photoId = intent.getLongExtra("photoId", 0);
                // For a hidden contact, the avatar is loaded by contactId rather than photoId. The
                // contact's local data is cleared, and it is dropped from the favorites only when
                // its status and type are both zero.
                if (isHidden) {
                    contactAvatarLoader = new ImageLoader(this, Drawables.default_contact_header2);
                    contactAvatarLoader.loadImage(avatarView, contactId);
                    statusView.setText(Strings.dea_str_call_ok);
                    Contact contact = contactManager.getById(contactId);
                    if (contact != null) {
                        contact.clearLocalData(this);
                        if (contact.status == 0 && contact.type == 0) {
                            contactManager.removeById(contactId);
                        }
                    }
                    // Reports RESULT_OK to the caller however this screen is later closed.
                    setResult(RESULT_OK);
                } else {
                    avatarLoader.loadImage(avatarView, photoId);
                }
            }//for friend
            else {
                friend = accountManager.getOwnedFriends().findByKid(kexinId);
                // An unknown friend id finishes the screen and returns before the progress dialog
                // and the load start.
                if (friend == null) {
                    FriendVoipLogActivity.this.finish();
                    return;
                }
                friendName = friend.getName();
                // The name and status are set only for a non-empty name. Otherwise the status text
                // stays as the layout defines it.
                if (friendName != null && (!friendName.equals(""))) {
                    nameView.setText(friendName);
                    statusView.setText(Strings.dea_str_call_ok);
                }
                // Unconnected calls are marked read in the database, the in-memory counter is
                // zeroed, and an updateBottomCount broadcast is sent. The result is set so the
                // caller sees the change.
                if (friend.unConCall > 0) {
                    CallLogDao.markReadByKId(this, friend.kID);
                    friend.unConCall = 0;
                    sendUpdateBroadcast();
                    setResult(RESULT_OK);
                }
                showAvatar(friend);
            }
        }
        // The dialog shown here is closed by the typeThree message once the first load is
        // filtered.
        showProgress();
        reloadCallLog();
        initSwipeMenu();
    }

    private void initViews() {
        emptyView = (RelativeLayout) findViewById(Ids.emptyView);
        emptyView.setVisibility(View.VISIBLE);
        ((TextView) findViewById(Ids.imageview)).setText(getString(Strings.empty_history));
        logListView = (SwipeMenuListView) findViewById(Ids.log_list);
        avatarView = (ImageView) findViewById(Ids.call_contact_avatar2);
        nameView = (TextView) findViewById(Ids.call_contact_name2);
        statusView = (TextView) findViewById(Ids.call_contact_status2);
        callButton = (RelativeLayout) findViewById(Ids.callKinAddIBtn);
        chatButton = (RelativeLayout) findViewById(Ids.chatKinAddIBtn);

        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(Strings.loading));
        progressDialog.setCancelable(false);
    }

    private void registerListeners() {
        callButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        emptyView.setOnClickListener(this);
        findViewById(Ids.back).setOnClickListener(this);
        findViewById(Ids.call_contact_layout).setOnClickListener(this);

        logListView.setOnMenuItemClickListener(this);
        logListView.setOnItemClickListener(this);

        // This runs even after initData has called finish, so every onDestroy unregister has a
        // matching registration.
        IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE_VOIP_CALL_HISTORY);
        PhoneUtils.registerNotExportedReceiver(this, updateReceiver, intentFilter);
    }

    private void sendUpdateBroadcast() {
        Intent intent = new Intent(BroadcastActions.updateBottomCount);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Builds the single swipe action. Its index 0 is what onMenuItemClick treats as delete.
     */
    private void initSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(toPixels(90));
                // set title
                deleteItem.setTitle(getString(Strings.delete));
                // set title size
                deleteItem.setTitleSize(15);
                // set title bold true
                deleteItem.setBold(true);
                // set title color
                deleteItem.setTitleColor(Color.WHITE);

                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        logListView.setMenuCreator(creator);
    }

    /**
     * Friend mode keeps records for this friend that have isRead == 1 and state equal to the
     * current user id. Contact mode keeps every record with isRead == 0 and the same state check,
     * without filtering by contactId. Null entries are skipped, and the result follows
     * CallRecord's natural ordering.
     */
    public final void loadLogs() {
        logs.clear();
        if (kexinId > 0) {
            for (CallRecord record : callLogStore) {
                if (record != null && record.friendId == kexinId && record.isRead == 1 && record.state == accountManager.getCurrentUserId()) {
                    logs.add(record);
                }
            }
        }//for contact
        else {
            for (CallRecord record : callLogStore) {
                if (record != null && record.isRead == 0 && record.state == accountManager.getCurrentUserId()) {
                    logs.add(record);
                }
            }
        }
        Collections.sort(logs);
    }

    /**
     * Only loading happens off the main thread, into a new list that the typeTwo message installs
     * as callLogStore before filtering. Every call starts a new thread.
     */
    public final void reloadCallLog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The new store is filled completely before it is posted, so the main thread never
                // sees a partly loaded list.
                CallRecordList freshStore = new CallRecordList();
                freshStore.loadRecords(FriendVoipLogActivity.this);
                FriendVoipLogActivity.this.handler.obtainMessage(typeTwo, freshStore).sendToTarget();
            }
        }).start();
    }

    public final void showAvatar(Friend friend) {
        FriendPhotoLoader loader = new FriendPhotoLoader(this, Drawables.default_contact_header2);
        loader.display(avatarView, friend.phoId);
    }

    private void openContactDetails(long contactsId, boolean hidden) {
        Intent intent = new Intent(FriendVoipLogActivity.this, ContactsDetailsShowActivity1.class);
        intent.putExtra("from_friend_activity", false);
        intent.putExtra("contacts_id", contactsId);
        intent.putExtra("contacts_from", hidden);
        startActivity(intent);
    }

    /**
     * A confirmed typeTwo deletes one row. A confirmed typeThree clears everything and closes the
     * screen. Any other type shows nothing.
     */
    public final void showOptionsDialog(int type, final int position) {
        switch (type) {
            case typeTwo: {
                MessageDialog md = new MessageDialog(this);
                md.setTitle(Strings.contact_info_title);
                md.showMessage(Strings.ar_compose_delete);
                md.setConfirmButton(Strings.confirm_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteLog(position);
                    }
                });
                md.setCancelButton(Strings.cancel, null);
                md.show();
                break;
            }
            case typeThree: {
                MessageDialog md = new MessageDialog(this);
                md.setTitle(Strings.contact_info_title);
                md.showMessage(Strings.engrossing);
                md.setConfirmButton(Strings.confirm_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only friend mode deletes stored records, all of them for this friend.
                        // Contact mode clears just the on-screen lists before finishing.
                        if (kexinId > 0) {
                            callLogStore.removeByFriend(kexinId, FriendVoipLogActivity.this);
                        }
                        logs.clear();
                        logAdapter.clearRecords();
                        updateEmptyView(logs);
                        setResult(RESULT_OK);
                        FriendVoipLogActivity.this.finish();
                    }
                });
                md.setCancelButton(Strings.cancel, null);
                md.show();
                break;
            }
        }
    }

    public final void showProgress() {
        // The isFinishing check avoids showing a dialog on a window that is closing. The isShowing
        // check makes repeat calls harmless.
        if (progressDialog != null && !progressDialog.isShowing() && !FriendVoipLogActivity.this.isFinishing()) {
            progressDialog.show();
        }
    }

    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !FriendVoipLogActivity.this.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickGuard reports as too fast are dropped before any branch runs.
        if (ClickGuard.isFastClick()) {
            return;
        }
        if (v.getId() == Ids.back) {
            this.finish();
        } else if (v.getId() == Ids.emptyView) {
            // emptyView is visible only while there are rows, and tapping it offers to clear them
            // all.
            showOptionsDialog(typeThree, 0);
        } else if (v.getId() == Ids.call_contact_layout || v.getId() == Ids.call_contact_avatar2) {
            if (kexinId > 0) {
                // The friend is looked up again by id rather than read from the friend field.
                openFriendDetails(accountManager.getOwnedFriends().findByKid(kexinId));
            }//for contact
            else {
                openContactDetails(contactId, isHidden);
            }
        } else if (v.getId() == Ids.callKinAddIBtn) {
            openChat(friend);
        } else if (v.getId() == Ids.chatKinAddIBtn) {
            startVoipCall(friend);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.friends_voip_log_layout2);
        setTitleText(getString(Strings.dm_ma_prompt_call2));

        initViews();
        initData();
        registerListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
        try {
            // Dropping queued messages keeps a late load from reaching adapter and view code after
            // destroy.
            handler.removeMessages(typeTwo);
            handler.removeMessages(typeThree);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The tapped position is ignored. Every row does the same as the call button, and only in
        // friend mode.
        openChat(friend);
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index) {
            case 0:
                deleteLog(position);
                break;
        }
    }

    /**
     * Hides emptyView when the list is empty and shows it when there are rows.
     */
    public final void updateEmptyView(List list) {
        if (list.isEmpty()) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public final void reloadAndNotify() {
        loadLogs();
        handler.sendEmptyMessage(typeThree);
    }

    /**
     * Removes the record from storage by recordId, then the same position from logs and from the
     * adapter. For example, deleting position 0 of a single-row list leaves a count of 0, which
     * sets RESULT_OK and closes the screen.
     */
    public final void deleteLog(int position) {
        if (!logAdapter.isEmpty()) {
            CallRecord record = logAdapter.getItem(position);
            if (record != null) {
                callLogStore.removeById(record.recordId, FriendVoipLogActivity.this);
                logs.remove(position);
                logAdapter.removeRecord(position);
                updateEmptyView(logs);
                if (logAdapter.getCount() == 0) {
                    setResult(RESULT_OK);
                    FriendVoipLogActivity.this.finish();
                }
            }
        }
    }

    private void openFriendDetails(Friend friend) {
        Intent intentFriendDetail = new Intent(FriendVoipLogActivity.this, FriendDetailsActivity.class);
        if (friend != null) {
            intentFriendDetail.putExtra("friendUserId", friend.userId);
            startActivity(intentFriendDetail);
        }
    }

    /**
     * Acts only in friend mode with a non-null friend. friendName may be null or empty if the
     * friend has no name.
     */
    public final void openChat(Friend friend) {
        if (kexinId > 0) {
            if (friend != null) {
                PhoneSmsUtil.startVoipCall(FriendVoipLogActivity.this, friend, friendName);
            }
        }
    }

    public final void startVoipCall(Friend friend) {
        if (kexinId > 0) {
            if (friend != null) {
                PhoneSmsUtil.openGroupChat(this, friend.userId);
            }
        }
    }

    /**
     * Converts dp to pixels with the screen density, truncating. For example, 90 dp at density 2.0
     * gives 180 px.
     */
    private int toPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
