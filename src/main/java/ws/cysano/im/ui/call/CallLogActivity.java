/*
 * Shows the call history for one contact in two tabs: calls matching that contact and all calls
 * from both record sources. Each onResume reads the contact from the launching intent, builds the
 * two record sources and starts two worker threads that report back through messageHandler with
 * messages 1 and 2. Once both have reported, reloadCallData filters and merges the records on the
 * main thread and posts message 3, which binds the adapters and hides the loading dialog.
 * Long-press and the clear button open confirmation dialogs that delete records and then rerun the
 * same reload.
 */
package ws.cysano.im.ui.call;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dialog2.MessageDialog;

import app.util.ClickGuard;
import app.util.CMTracer;
import util.ContactImageLoader;
import app.util.ContactPhotoLoader2;
import app.util.LoadingDialog;
import app.util.TelviVexUtil;

import app.calls.CallRecord;
import app.calls.CallRecordList;
import app.calls.ContactCallList;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.SystemContactsAccess;

import app.core2.AppSession;

import app.db2.CallLogDao;

import adapters.FriendListAdapter;

import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

public class CallLogActivity extends BaseActivity implements OnClickListener {
    public Button firstTabButton;
    public Button secondTabButton;
    public Button backButton;
    public TextView emptyView;
    public ListView firstListView;
    public ListView secondListView;
    public View headerView;
    public ImageView photoView;
    public TextView nameView;
    public TextView statusView;
    public ImageView avatarView;

    /**
     * Raw lists of CallRecord; loadIntentData clears them in place on every resume, and the
     * adapters are pointed back at them in the handler's refresh step.
     */
    public List recentCalls;
    public List allCalls;

    public FriendListAdapter recentAdapter;
    public FriendListAdapter allAdapter;

    public ContactPhotoLoader2 photoLoader;
    public ContactImageLoader contactPhotoLoader;

    public long contactId;
    public long photoId;
    public String contactName;

    public boolean hidden;
    public RelativeLayout hintLayout;
    /**
     * These three flags coordinate the two loader threads: each loader sets its own flag, and
     * refreshPending makes sure only one reload starts per resume; onPause resets all three.
     */
    public boolean recentLoaded = false;
    public boolean allLoaded = false;
    public boolean refreshPending = false;
    /**
     * True while the all-calls tab is visible; it decides which list a long-pressed position
     * indexes and which delete dialog the clear button opens.
     */
    public boolean showingAll = false;

    public LoadingDialog loadingDialog;
    public ContactCallList callRecords = null;
    public CallRecordList callStore = null;
    /**
     * Raw position from the long-pressed ListView, so on the recent tab it counts the header row;
     * -1 until the first long press.
     */
    public int selectedPosition = -1;

    public long kexinId;
    public String nickName;
    public Friend friend;

    public AppSession dataManager;
    public ContactList contactManager;

    /**
     * Built during construction on the main thread, so handleMessage runs there and may touch
     * views and the shared lists even though messages 1 and 2 come from worker threads.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Whichever of messages 1 and 2 arrives second sees the other flag set and starts the
            // reload; the first one only records that its source is ready.
            case 1: // data loaded end, send refresh message
                recentLoaded = true;
                if (allLoaded && !refreshPending) {
                    refreshPending = true;
                    reloadCallData();
                }
                break;
            case 2:
                allLoaded = true;
                if (recentLoaded && !refreshPending) {
                    refreshPending = true;
                    reloadCallData();
                }
                break;
            // Adapters are created on the first refresh and later only given the current list and
            // notified, so scroll state and the recent list's header stay attached.
            case 3: // reflash the list view
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (allAdapter == null) {
                    allAdapter = new FriendListAdapter(allCalls, true, photoLoader, CallLogActivity.this);
                    secondListView.setAdapter(allAdapter);
                } else {
                    allAdapter.friends = allCalls;
                    allAdapter.notifyDataSetChanged();
                }

                if (recentAdapter == null) {
                    recentAdapter = new FriendListAdapter(recentCalls, false, photoLoader, CallLogActivity.this);
                    firstListView.setAdapter(recentAdapter);
                } else {
                    recentAdapter.friends = recentCalls;
                    recentAdapter.notifyDataSetChanged();
                }

                // emptyView is the clear button: it is hidden when the list on the visible tab is
                // empty. For example, with showingAll false and no recent calls it becomes
                // INVISIBLE.
                if (showingAll && allCalls.isEmpty()) {
                    emptyView.setVisibility(View.INVISIBLE);

                } else {
                    if (!showingAll && recentCalls.isEmpty()) {
                        emptyView.setVisibility(View.INVISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                break;

            default:
                return;
            }
        }
    };

    /**
     * Shared by both lists; it only records the position, and the delete dialog later maps it to a
     * record according to showingAll.
     */
    public OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
            showActionDialog(ACTION_DELETEMORE);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.callLogActivity);
        bindViews();
    }

    /**
     * Must run before loadIntentData, since that method writes into nameView, statusView,
     * photoView and avatarView and shows loadingDialog.
     */
    public final void bindViews() {
        firstTabButton = (Button) findViewById(ResourceIds2.contactCallsTab);
        firstTabButton.setOnClickListener(this);
        secondTabButton = (Button) findViewById(ResourceIds2.allCallsTab);
        secondTabButton.setOnClickListener(this);
        backButton = (Button) findViewById(ResourceIds2.backButton);
        backButton.setOnClickListener(this);
        emptyView = (TextView) findViewById(ResourceIds2.clearButton);
        emptyView.setOnClickListener(this);

        firstListView = (ListView) findViewById(ResourceIds2.contactCallList);
        firstListView.setOnItemLongClickListener(itemLongClickListener);
        secondListView = (ListView) findViewById(ResourceIds2.allCallList);
        secondListView.setOnItemLongClickListener(itemLongClickListener);

        hintLayout = (RelativeLayout) findViewById(ResourceIds2.hintLayout);
        hintLayout.setVisibility(View.GONE);

        // The header holds the contact's photo, name and status and is added before any adapter is
        // set (adapters are only set in the refresh step), which older ListView versions require.
        headerView = getLayoutInflater().inflate(LayoutIds.callLogHeader, null);
        photoView = (ImageView) headerView.findViewById(ResourceIds2.headerPhoto);
        nameView = (TextView) headerView.findViewById(ResourceIds2.headerName);
        statusView = (TextView) headerView.findViewById(ResourceIds2.headerStatus);
        firstListView.addHeaderView(headerView);

        avatarView = (ImageView) findViewById(ResourceIds2.hiddenIcon);
        firstListView.setVisibility(View.VISIBLE);
        secondListView.setVisibility(View.GONE);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(ResourceIds3.loading));
        // Not cancelable, so the user waits until message 3 dismisses it after both sources have
        // loaded.
        loadingDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a still-showing dialog here keeps its window from outliving the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadIntentData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flags means the loads started by the next onResume must both report again
        // before a reload runs.
        refreshPending = false;
        recentLoaded = false;
        allLoaded = false;
    }

    /**
     * Runs on the main thread; it resets the lists, shows the loading dialog and then starts the
     * asynchronous loads.
     */
    private void loadIntentData() {
        dataManager = AppSession.getOrCreateInstance(this);
        contactManager = dataManager.getFavoriteContacts();
        Intent intent = getIntent();
        if (intent != null) {
            photoLoader = new ContactPhotoLoader2(this, ResourceIds.defaultContactPhoto);
            // the friend id passed in is ignored, so the contact branch is always taken
            intent.getLongExtra("kexinId", 0);
            kexinId = 0;
            if (kexinId == 0) { // call recent of contact
                contactId = intent.getLongExtra("contactId", 0);
                contactName = intent.getStringExtra("contactName");
                nameView.setText(contactName);

                hidden = intent.getBooleanExtra("isHidden", false);
                photoId = intent.getLongExtra("photoId", 0);
                // For a hidden contact the photo comes from ContactImageLoader keyed by contactId;
                // otherwise photoLoader is used with photoId.
                if (hidden) {
                    avatarView.setVisibility(View.VISIBLE);
                    contactPhotoLoader = new ContactImageLoader(this, ResourceIds.defaultContactPhoto);
                    contactPhotoLoader.loadImage(photoView, contactId);
                    statusView.setText(ResourceIds3.statusLabel);

                    // The favorite contact's local data is cleared, and the contact is removed
                    // from the favorites when both status and type are 0.
                    if (contactManager != null) {
                        Contact contact = contactManager.getById(contactId);
                        if (contact != null) {
                            contact.clearLocalData(this);
                            if (contact.status == 0 && contact.type == 0) {
                                contactManager.removeById(contactId);
                            }
                        }
                    }
                    // RESULT_OK tells the caller that contact or friend data changed while this
                    // screen was open.
                    setResult(RESULT_OK);
                } else {
                    avatarView.setVisibility(View.GONE);
                    photoLoader.loadImage(photoView, photoId);
                }
            } else { // call recent of friend
                nickName = intent.getStringExtra("nickName");
                if (nickName != null && !nickName.equals("")) {
                    nameView.setText(nickName);
                    statusView.setText(ResourceIds3.statusLabel);
                }
                friend = dataManager.getOwnedFriends().getFriend(kexinId);
                // Unread calls for this friend are marked read in the database and the in-memory
                // counter is zeroed to match.
                if (friend.unConCall > 0) {
                    CallLogDao.markReadByKId(this, friend.kID);
                    friend.unConCall = 0;
                    setResult(RESULT_OK);
                }
                loadFriendPhoto(friend);
            }
        }

        // Clearing instead of recreating keeps the same list objects that the adapters already
        // reference.
        if (allCalls == null) {
            allCalls = new ArrayList<CallRecord>();
        } else {
            allCalls.clear();
        }

        if (recentCalls == null) {
            recentCalls = new ArrayList<CallRecord>();
        } else {
            recentCalls.clear();
        }

        // callStore is assigned before startFriendPhotoThread because that thread reads the field
        // as soon as it runs; callRecords is built here on the main thread before its thread
        // starts.
        loadingDialog.show();
        callRecords = new ContactCallList(this);
        startCallLoadThread();
        callStore = new CallRecordList();
        startFriendPhotoThread();
    }

    /**
     * Loads callStore's records off the main thread, then posts message 2 so the handler can tell
     * this source is ready.
     */
    private void startFriendPhotoThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callStore.loadFilteredRecords(CallLogActivity.this, true);
                messageHandler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Decoding happens on the caller's thread and only the setImageBitmap call is posted to the
     * view; nothing changes when the friend has no photo bytes.
     */
    private void loadFriendPhoto(Friend friend) {
        byte[] photoByte = friend.getPhoto(this);
        if (photoByte != null) {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);
            photoView.post(new Runnable() {
                @Override
                public void run() {
                    photoView.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * callRecords is already built when this runs, so the thread only posts message 1 to mark that
     * source as ready.
     */
    public final void startCallLoadThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Merges callRecords and callStore into allCalls, replacing the raw status values "Declined",
     * "Unanswered" and "missed" with localized strings; for example a record with status "missed"
     * gets the callMissed text. Records are changed in place, so once a status is localized it no
     * longer matches on later reloads.
     */
    public final void loadAllCalls() {
        try {
            allCalls.clear();

            for (CallRecord log : callRecords) {
                if (log.callStatus.equals("Declined")) {
                    log.callStatus = getString(ResourceIds3.callDeclined);
                } else {
                    if (log.callStatus.equals("Unanswered")) {
                        log.callStatus = getString(ResourceIds3.callUnanswered);
                    } else if (log.callStatus.equals("missed")) {
                        log.callStatus = getString(ResourceIds3.callMissed);
                    }
                }
                allCalls.add(log);
            }

            for (CallRecord log : callStore) {
                if (log.callStatus.equals("Declined")) {
                    log.callStatus = getString(ResourceIds3.callDeclined);
                } else {
                    if (log.callStatus.equals("Unanswered")) {
                        log.callStatus = getString(ResourceIds3.callUnanswered);
                    } else if (log.callStatus.equals("missed")) {
                        log.callStatus = getString(ResourceIds3.callMissed);
                    }
                }
                allCalls.add(log);
            }

            // Uses CallRecord's natural ordering; any exception in the merge or sort is only
            // logged, leaving allCalls as filled so far.
            Collections.sort(allCalls);
        } catch (Exception e) {
            CMTracer.info("CallLogActivity", "getAll(all)-exception:" + e.toString());
        }
    }

    private final static int ACTION_DELETE = 1;
    private final static int ACTION_DELETEMORE = 2;
    private final static int ACTION_DELETEALL = 3;

    /**
     * Each confirm button changes the stored records and then calls reloadCallData, which
     * refilters, remerges and posts message 3 to refresh both lists.
     */
    private void showActionDialog(final int type) {
        MessageDialog mDialog = null;

        switch (type) {
        case ACTION_DELETE:
            mDialog = new MessageDialog(this);
            mDialog.setTitle(ResourceIds3.deleteDialogTitle);
            mDialog.showMessage(ResourceIds3.clearAllCallsMessage);
            mDialog.setConfirmButton(ResourceIds3.confirm, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reached from the clear button on the all-calls tab; only callStore's
                    // deleteMissedCalls is called, and then the lists are rebuilt.
                    callStore.deleteMissedCalls(CallLogActivity.this);
                    reloadCallData();
                }
            });
            mDialog.setCancelButton(ResourceIds3.cancel, null);
            mDialog.show();
            break;
        case ACTION_DELETEMORE:
            mDialog = new MessageDialog(this);
            mDialog.setTitle(ResourceIds3.deleteDialogTitle);
            mDialog.showMessage(ResourceIds3.deleteCallMessage);
            mDialog.setConfirmButton(ResourceIds3.confirm, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallRecord record = null;
                    if (showingAll) {
                        if (selectedPosition < 0 || selectedPosition >= allCalls.size()) {
                            return;
                        }
                        record = (CallRecord) allCalls.get(selectedPosition);
                    } else {
                        // The recent list carries a header row at position 0, so the record index
                        // is position minus 1; for example a long press at position 3 selects
                        // recentCalls.get(2), and a press on the header gives -1 and returns
                        // without deleting.
                        if ((selectedPosition - 1) < 0 || (selectedPosition - 1) >= recentCalls.size()) {
                            return;
                        }
                        record = (CallRecord) recentCalls.get(selectedPosition - 1);
                    }
                    // Which delete path runs depends on the record's isRead and count fields;
                    // records that fail this test are removed from callStore by recordId.
                    if (record.isRead != 1 && record.count == 0) {
                        onRecordDeleted(record.recordId);
                    } else {
                        callStore.removeById(record.recordId, CallLogActivity.this);
                    }
                    reloadCallData();
                }
            });
            mDialog.setCancelButton(ResourceIds3.cancel, null);
            mDialog.show();
            break;
        case ACTION_DELETEALL:
            mDialog = new MessageDialog(this);
            mDialog.setTitle(ResourceIds3.deleteDialogTitle);
            mDialog.showMessage(ResourceIds3.clearContactCallsMessage);
            mDialog.setConfirmButton(ResourceIds3.confirm, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A friend's calls are removed by friend id and a hidden contact's by msgId;
                    // for a plain system contact nothing is removed, but the lists are still
                    // reloaded.
                    if (kexinId > 0) {
                        callStore.removeByFriend(kexinId, CallLogActivity.this);
                    } else if (hidden) {
                        callStore.removeByMsgId(contactId, CallLogActivity.this);
                    }
                    reloadCallData();
                }
            });
            mDialog.setCancelButton(ResourceIds3.cancel, null);
            mDialog.show();
            break;
        default:
            break;
        }
    }

    public final void onRecordDeleted(long recordId) {

    }

    /**
     * Order matters: recentCalls is rebuilt first, then allCalls, and only after that is the
     * refresh message posted so the adapters see both finished lists.
     */
    private void reloadCallData() {
        filterCalls();
        loadAllCalls();
        messageHandler.sendEmptyMessage(3);
    }

    /**
     * Picks the source and matching rule by contact kind: friend records come from callStore by
     * friendId, read flag and current user; hidden-contact records come from callStore by msgId or
     * name; other contacts match callRecords by msgId, name or phone number.
     */
    private void filterCalls() {
        recentCalls.clear();
        if (kexinId > 0) {
            for (CallRecord record : callStore) {
                if (record.friendId == kexinId && record.isRead == 1
                        && record.state == dataManager.getCurrentUserId()) {
                    recentCalls.add(record);
                }
            }
        } else {
            if (hidden) {
                for (CallRecord log2 : callStore) {
                    if ((log2.msgId == contactId) || contactName.equals(log2.contactName)) {
                        recentCalls.add(log2);
                    }
                }

            } else {
                // System numbers are normalized once before the loop instead of once per record;
                // plainNumbers stays null when the contact has no numbers, so only the msgId and
                // name tests can match.
                String[] plainNumbers = null;
                ArrayList<String> numbers = SystemContactsAccess.getPhoneNumbersByContactId(this, contactId);
                if (numbers != null && !numbers.isEmpty()) {
                    int count = numbers.size();
                    plainNumbers = new String[count];
                    for (int i = 0; i < count; i++) {
                        plainNumbers[i] = TelviVexUtil.extractDigits(numbers.get(i));
                    }
                }
                for (CallRecord record : callRecords) {
                    if ((record.msgId == contactId) || contactName.equals(record.contactName)
                            || isNumberInList(plainNumbers, record.phoneNumber)) {
                        recentCalls.add(record);
                    }
                }
            }
        }
        // Sorted by CallRecord's natural ordering, the same ordering used for allCalls.
        Collections.sort(recentCalls);
    }

    /**
     * Both numbers go through the same TelviVexUtil.extractDigits call, so stored and system
     * numbers are compared in the same form. Returns false when either argument is null.
     */
    public final boolean isNumberInList(String[] plainNumbers, String orgirinNumber) {
        boolean effect = false;
        if (plainNumbers != null && orgirinNumber != null) {
            String srcNumber = TelviVexUtil.extractDigits(orgirinNumber);
            // The loop stops at the first equal entry.
            for (int i = 0; i < plainNumbers.length; i++) {
                if (srcNumber.equals(plainNumbers[i])) {
                    effect = true;
                    break;
                }
            }
        }
        return effect;
    }

    @Override
    public void onClick(View v) {
        // ClickGuard drops clicks that come too soon after the previous one, so a double tap
        // cannot open two dialogs or call finish twice.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        // Switching tabs only swaps list visibility and showingAll; the data is not reloaded, and
        // the clear button is shown only when the newly visible list has entries.
        if (id == ResourceIds2.contactCallsTab) {
            updateTabs(false);
            firstListView.setVisibility(View.VISIBLE);
            secondListView.setVisibility(View.GONE);
            showingAll = false;
            if (recentCalls.isEmpty()) {
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

        } else if (id == ResourceIds2.allCallsTab) {
            updateTabs(true);
            firstListView.setVisibility(View.GONE);
            secondListView.setVisibility(View.VISIBLE);
            showingAll = true;
            if (allCalls.isEmpty()) {
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

        } else if (id == ResourceIds2.backButton) {
            finish();
        } else if (id == ResourceIds2.clearButton) {
            // On the contact tab the clear button removes this contact's or friend's calls; on the
            // all-calls tab it runs the missed-call delete.
            if (!showingAll) {
                showActionDialog(ACTION_DELETEALL);
            } else {
                showActionDialog(ACTION_DELETE);
            }
        }
    }

    /**
     * The selected tab gets the selected background and text color and the other tab the normal
     * ones; the argument is true when the all-calls tab is selected.
     */
    public final void updateTabs(boolean all) {
        int selectedColor = getResources().getColor(ColorRes.tabTextSelected);
        int normalColor = getResources().getColor(ColorRes.tabTextNormal);
        if (all) {
            firstTabButton.setBackgroundResource(ResourceIds.leftTabNormal);
            firstTabButton.setTextColor(normalColor);
            secondTabButton.setBackgroundResource(ResourceIds.rightTabSelected);
            secondTabButton.setTextColor(selectedColor);
        } else {
            firstTabButton.setBackgroundResource(ResourceIds.leftTabSelected);
            firstTabButton.setTextColor(selectedColor);
            secondTabButton.setBackgroundResource(ResourceIds.rightTabNormal);
            secondTabButton.setTextColor(normalColor);
        }
    }

}
