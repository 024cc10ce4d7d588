/*
 * Shows one contact's details and lets the user call, message, invite, delete, or move the contact
 * between the app's hidden store and the system contacts. The contact id comes in the Intent.
 * onCreate runs initViews before initData, because initData and loadContactData write into the
 * views. bindContactViews then builds one row per phone entry, and searchUsers sends hashed-number
 * lookups whose replies arrive on eventHandler. ContactSyncThread and SaveContactThread read the
 * shared contactData off the main thread and post their results to eventHandler, which dismisses
 * the shared progressDialog and then sets the activity result, finishes, or opens the editor.
 * onPause and onResume drop and re-add the client callback, and onResume closes the screen once
 * the contact no longer exists.
 */
package ws.cysano.im.ui.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import call.alert.NotificationCleaner;
import app.analytics.Analytics;
import app.core3.BroadcastActions;
import app.fenmenix.text.CallingPlans;
import app.calls.CallRecord;
import app.calls.CallRecordList;
import chatmessages.MessageCleaner;
import app.circle.FriendList;
import app.circle.InviteMessageSender;
import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.data.BidirectionalMap;
import app.db2.MatchedFriendDao;
import app.dialog2.MessageDialog;
import phone.number.PhoneNumberFormatUtil;
import ws.cysano.im.R;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.ContactLabelMaps;
import app.util.ContactPhotoUpdater;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.TelviVexUtil;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.solrarex.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.InviteKexinActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class PrivateContactDetailActivity extends BaseActivity implements OnClickListener {

    /**
     * Session object from AppSession.getOrCreateInstance in initData. SaveContactThread reads the
     * current user id from it again when deleting messages, and onActivityResult reads the user's
     * public id from its profile for invite texts.
     */
    public AppSession userSettings;
    /**
     * Session contact list. onResume looks up hidden contacts here to decide whether to close, and
     * onBackPressed checks whether it is empty. onActivityResult replaces it after the session
     * refreshes its contacts.
     */
    public ContactList friendStore;
    /**
     * Owned-friend list from the session. getByKid on it yields linkedFriend for the call and
     * message buttons, and handleInvite uses it to tell whether a matched user is already a
     * friend.
     */
    public FriendList friendDao;

    public int currentUserId;

    public ImageView avatarView;
    public RelativeLayout titleLayout;
    public Button deleteButton;
    public Button blockButton;
    public Button inviteButton;

    /**
     * tag passed along with phone number lookups
     */
    public static String activityTag = "ContactsDetailsShowActivity";
    /**
     * Hidden together with the delete and block buttons when the screen is opened with
     * from_friend_activity.
     */
    public RelativeLayout hiddenLayout;


    /**
     * Only its checked state matters, because its listener is empty. onBackPressed compares that
     * state with isFromHidden to decide whether the contact must be moved before leaving.
     */
    public CMCheckBox hiddenCheckBox;

    /**
     * Loaded by loadContactData and replaced on each reload. Both worker threads, the click
     * handlers and the dialogs read it, so it must be loaded before any of them run.
     */
    public ContactDetails contactData;

    /**
     * Number of the phone row last tapped, reduced to dialable characters on the call path and
     * possibly rewritten with a country code. onActivityResult request 10 also uses it.
     */
    public String selectedPhone;
    /**
     * Each list runs parallel to a container view: addRow appends a row to both, and
     * onActivityResult clears both before rebuilding.
     */
    public List phoneRowList = null;
    public List emailRowList = null;
    public List noteRowList = null;
    public List urlRowList = null;
    public List socialRowList = null;
    public List otherRowList = null;

    /**
     * Maps a row type to a BidirectionalMap of localized label names. ContactRow.bindRow resolves
     * every row title through it except for type 4.
     */
    public Map labelTypes = null;
    /**
     * callFrom value carried through SaveContactThread into the -2 message. There it decides
     * whether the screen closes or the editor opens.
     */
    public final int fromManageContact = 2;
    /**
     * Shares the value 3 with selectGroupResult. The two never meet, because this one is compared
     * with fromType in eventHandler and selectGroupResult with resultCode in onActivityResult.
     */
    public final int fromContactEdit = 3;
    public final int selectGroupResult = 3;
    public final int maxRowType = 5;
    /**
     * Read from the "contacts_id" extra, which is -1 when missing. It is replaced from the
     * editor's result and is the key loadContactData loads by.
     */
    public long contactId = 0;

    public int groupId;
    /**
     * True when the contact lives in the hidden store. The "contacts_from" extra defaults to true,
     * so an Intent without it loads through ContactDetails. The flag also picks the existence
     * check in onResume and whether the call-log receiver is registered.
     */
    public boolean isFromHidden = false;
    /**
     * Copied from the editor's result and handed back to the caller in every result Intent, so the
     * caller learns the contact was edited.
     */
    public boolean contactsUpdated = false;

    /**
     * Set to contactData.allItems. bindContactViews treats each entry as a PhoneEntry and turns it
     * into one row.
     */
    public List phoneItems;

    public RelativeLayout callLayout;
    public FrameLayout callFrame;
    public RelativeLayout messageLayout;
    public FrameLayout messageFrame;
    public RelativeLayout friendLayout;
    public TextView headerText = null;
    public RelativeLayout callLogLayout;
    public CallRecord callerInfo;
    public TextView nicknameText;
    public TextView phoneText;
    public TextView emailText;
    public TextView addressText;
    public TextView idText;
    public TextView nameTitleText;
    public LinearLayout infoLayout;
    public LinearLayout extraLayout;
    public TextView titleText;
    public LinearLayout phoneContainer;
    public LinearLayout emailContainer;
    public LinearLayout noteContainer;
    public LinearLayout urlContainer;
    public LinearLayout socialContainer;
    public LinearLayout otherContainer;
    public RelativeLayout emptyLayout;
    public TextView emptyHint;
    public TextView inviteHint;
    public LinearLayout numberLayout;
    /**
     * Message code that ContactSyncThread posts last. The handler answers it by returning a result
     * and closing the screen.
     */
    public final int msgRefresh = 1365;
    /**
     * Stays null unless registerRefreshReceiver ran, and onDestroy unregisters only a non-null
     * receiver.
     */
    public BroadcastReceiver refreshReceiver = null;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity. That lets worker threads post here to change views and dialogs.
     * initData also registers it with the client callback, so search replies arrive here as well.
     */
    public Handler eventHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // a user matching one of the contact's numbers was found
                case 6:
                    // Only the first matched Friend is kept: replies for later numbers are ignored
                    // until onActivityResult resets matchedFriend to null before searching again.
                    // handleInvite and showActionDialog(0) read the kept value.
                    Bundle data = msg.getData();
                    if (data.getSerializable("friend") != null && matchedFriend == null) {
                        matchedFriend = (Friend) data.getSerializable("friend");
                    }
                    break;
                // SaveContactThread finished
                case -2:
                    // The shared dialog is nulled after dismissal, so code paths that check for
                    // null build a new one next time.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (msg.getData() != null) {
                        Bundle backData = msg.getData();
                        int fromType = backData.getInt("fromType", 0);
                        boolean hasMove = backData.getBoolean("hasMove", false);
                        // Under fromManageContact the screen always closes, but a result Intent is
                        // set only when hasMove is true. For example, if updateContactPhoto
                        // returned 42, hasMove is true and RESULT_OK carries the group id and
                        // update flag. If it returned 0, the activity finishes without setting a
                        // result here.
                        if (fromType == fromManageContact) {
                            if (hasMove) {
                                contactId = contactData.contactId;
                                Intent intent = new Intent(PrivateContactDetailActivity.this,
                                        FriendActivity.class);
                                intent.putExtra("group_id", groupId);
                                intent.putExtra("contacts_update", contactsUpdated);
                                PrivateContactDetailActivity.this.setResult(RESULT_OK,
                                        intent);
                            }
                            finish();
                        } else if (fromType == fromContactEdit) {
                            // Request code 1 routes the editor's reply to the case-1 branch of
                            // onActivityResult, which rebuilds the rows on result 99.
                            Intent intent = new Intent(
                                    PrivateContactDetailActivity.this,
                                    ContactsDetailsEditActivity1.class);
                            intent.putExtra("contacts_id",
                                    contactData.contactId);
                            intent.putExtra("contacts_from",
                                    contactData.local);
                            PrivateContactDetailActivity.this.startActivityForResult(intent, 1);
                        }
                    }
                    break;
                // matched friend records were changed
                case 819:
                    // Both worker threads post this after deleting or changing a matched-friend
                    // record. The change is re-sent as an app broadcast for any listening
                    // receivers.
                    BroadcastActions.sendBroadcast(BroadcastActions.updateMatchfriendData, PrivateContactDetailActivity.this);
                    break;
                // contact was deleted
                case msgRefresh: {
                    // Reached after ContactSyncThread has removed the contact. The caller gets
                    // RESULT_OK with the hidden flag, group id and update flag, then the screen
                    // closes.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Intent intent = new Intent(PrivateContactDetailActivity.this, FriendActivity.class);
                    intent.putExtra("isFromHidden", isFromHidden);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("contacts_update", contactsUpdated);
                    PrivateContactDetailActivity.this.setResult(RESULT_OK, intent);
                    PrivateContactDetailActivity.this.finish();
                    break;
                }
                // open the contact editor
                case -1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Opens the editor for the current contact without any save step. The editor's
                    // reply returns through request code 1, like every other editor launch here.
                    Intent intent = new Intent(PrivateContactDetailActivity.this, ContactsDetailsEditActivity1.class);
                    intent.putExtra("contacts_id", contactData.contactId);
                    intent.putExtra("contacts_from", contactData.local);
                    startActivityForResult(intent, 1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Client instance used by searchUsers to send the hashed-number lookups.
     */
    public IClientInstanceBase clientInstance;
    /**
     * Registered in initData and again in onResume, and dropped in onPause, so search replies
     * reach eventHandler only while the screen is in the foreground.
     */
    public MyClientInstCallback clientCallback;
    public Jucore jucore;
    /**
     * One loading dialog shared by every background operation. It is created in initViews, and the
     * handler dismisses and nulls it when work finishes.
     */
    public LoadingDialog progressDialog;
    /**
     * Dialog ids switched on in showDialog.
     */
    public final int dialogDelete = 536870913;
    public final int dialogHide = 536870914;
    /**
     * Owned friend found by the contact's id. The call and message buttons do nothing while it is
     * null.
     */
    public Friend linkedFriend;
    /**
     * User found by searchUsers for one of the contact's numbers, or null when none has replied
     * yet.
     */
    public Friend matchedFriend;

    /**
     * Starts true and is set false only by the cancel button of the hide dialog. SaveContactThread
     * uses it to choose deleteGroupMessages (true) or deleteChatMessages (false).
     */
    public boolean shouldSync = true;
    /**
     * Empty listener: toggling the box has no immediate effect and is acted on only in
     * onBackPressed.
     */
    public CMCheckBox.OnCheckedChangeListener checkChangeListener = new CMCheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CMCheckBox buttonView, boolean isChecked) {
        }
    };

    /**
     * Passes isChecked false, so the SaveContactThread this dialog can start runs with hideMode
     * false.
     */
    private void showDeleteDialog() {
        showDialog(dialogDelete, false, fromManageContact);
    }

    /**
     * Reuses the shared dialog when it exists. The msgRefresh branch of eventHandler dismisses it
     * after ContactSyncThread finishes.
     */
    private void startSyncThread() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        ContactSyncThread contactSyncThread = new ContactSyncThread();
        contactSyncThread.start();
    }

    /**
     * Deletes the contact outright. It removes the contact from the session list, deletes chat
     * messages for each non-empty number and the matching friend record, then posts 819 (only if a
     * record existed) followed by msgRefresh.
     */
    public class ContactSyncThread extends Thread {
        @Override
        public void run() {
            Contact contact = contactData;
            int userId = AppSession.getInstance().getCurrentUserId();
            MessageCleaner messageCleaner = new MessageCleaner();
            NotificationCleaner notificationCleaner = new NotificationCleaner();
            // Matched friends are fetched before the contact is removed, so searchFriend can still
            // find the record keyed by this contact id.
            ArrayList contactsFriends = MatchedFriendDao.getByAuthority(userId, PrivateContactDetailActivity.this);
            AppSession.getInstance().getContactList().removeContact(contact, PrivateContactDetailActivity.this);
            if (contact.numbers != null) {
                for (int i = 0; i < contact.numbers.size(); i++) {
                    String number = ((PhoneEntry) contact.numbers.get(i)).number;
                    if (!StringHelper.isEmpty(number)) {
                        // Blank or empty numbers are skipped. Each remaining number is cleared
                        // against the current user id and the contact's id.
                        messageCleaner.deleteChatMessages(PrivateContactDetailActivity.this, number, userId,
                                contact.contactId);
                    }
                }
            }
            Friend contactsFriend = searchFriend(contactsFriends, contact.contactId);
            if (contactsFriend != null) {
                MatchedFriendDao.deleteByLocalId(contact.contactId, PrivateContactDetailActivity.this);
                Message msg = eventHandler.obtainMessage();
                msg.what = 819;
                eventHandler.sendMessage(msg);
            }

            // Posted after any 819 message on the same handler, so the handler sends the broadcast
            // before it finishes the screen.
            Message msg = eventHandler.obtainMessage();
            msg.what = msgRefresh;
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Linear scan that returns the first Friend whose contactsId equals contactId, or null for an
     * empty list or no match. Every element is cast to Friend, so the list must hold only Friend
     * objects.
     */
    private Friend searchFriend(ArrayList contactsFriends, long contactId) {
        for (Object item : contactsFriends) {
            Friend aFriend = (Friend) item;
            if (aFriend.contactsId == contactId) {
                return aFriend;
            }
        }
        return null;
    }

    /**
     * dialogDelete's confirm button starts SaveContactThread, and its cancel button opens the
     * dialogHide dialog instead. Both buttons of dialogHide also start SaveContactThread with the
     * same isChecked and callFrom; the cancel button first sets shouldSync false, so the thread
     * deletes chat messages rather than group messages.
     */
    private void showDialog(int dialogStatus, boolean isChecked, final int callFrom) {
        switch (dialogStatus) {
            case dialogDelete:
                final MessageDialog alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.contacts_detail_delete);
                alertDialog.showMessage(R.string.contacts_detail_delete_info);
                alertDialog.setConfirmButton(R.string.contacts_detail_delete_delete, new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Taps within ClickGuard's short window are dropped, so a double tap
                        // cannot start two save threads.
                        if (ClickGuard.isFastClick()) {
                            return;
                        }

                        if (progressDialog == null && progressDialog == null) {
                            progressDialog = new LoadingDialog(PrivateContactDetailActivity.this);
                            progressDialog.setCancelable(false);
                        }
                        progressDialog.show();
                        // goBack is false, so closing the screen depends only on callFrom and
                        // hasMove in the -2 handler.
                        SaveContactThread saveContactThread = new SaveContactThread(isChecked, callFrom, false);
                        saveContactThread.start();
                    }
                });

                alertDialog.setCancelButton(R.string.contacts_detail_delete_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (ClickGuard.isFastClick()) {
                            return;
                        }
                        // Declining the delete offers the hide choice instead of closing the flow.
                        PrivateContactDetailActivity.this.showDialog(dialogHide, isChecked, callFrom);
                    }
                });

                alertDialog.show();
                break;
            case dialogHide:
                final MessageDialog alertDialogHide = new MessageDialog(this);
                alertDialogHide.setTitle(R.string.contacts_detail_delete);
                alertDialogHide.showMessage(R.string.contacts_detail_delete_hide);
                alertDialogHide.setConfirmButton(R.string.contacts_detail_delete_hide_do, new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (ClickGuard.isFastClick()) {
                            return;
                        }
                        progressDialog.show();
                        SaveContactThread saveContactThread = new SaveContactThread(isChecked, callFrom, false);
                        saveContactThread.start();
                    }
                });
                alertDialogHide.setCancelButton(R.string.contacts_detail_delete_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (ClickGuard.isFastClick()) {
                            return;
                        }

                        // Must be set before the thread starts, because SaveContactThread reads
                        // shouldSync inside its message loop.
                        shouldSync = false;
                        if (progressDialog == null) {
                            progressDialog = new LoadingDialog(PrivateContactDetailActivity.this);
                            progressDialog.setCancelable(false);
                        }
                        progressDialog.show();
                        SaveContactThread saveContactThread = new SaveContactThread(isChecked, callFrom, false);
                        saveContactThread.start();
                    }
                });
                alertDialogHide.show();
                break;
        }
    }

    /**
     * Moves the contact according to hideMode through ContactPhotoUpdater.updateContactPhoto,
     * where a positive return counts as success. On success it updates favorites, the
     * matched-friend record and the messages. It always ends by posting -2 with fromType and
     * hasMove.
     */
    public class SaveContactThread extends Thread {
        public boolean hideMode;
        public int fromType;
        public boolean closeAfter;

        public SaveContactThread(boolean hideContactChecked, int callFrom, boolean goBack) {
            this.hideMode = hideContactChecked;
            this.fromType = callFrom;
            this.closeAfter = goBack;
        }

        @Override
        public void run() {
            ArrayList contactsFriends = MatchedFriendDao.getByAuthority(AppSession.getInstance()
                    .getCurrentUserId(), PrivateContactDetailActivity.this);
            MessageCleaner messageCleaner = new MessageCleaner();
            Friend contactsFriend = searchFriend(contactsFriends, contactData.contactId);
            // Holds the contact's id as it was before the update, not a user id. It keys the
            // favorites entry and the message deletion.
            long userId = contactData.contactId;

            // Never changed, so hasMove below equals whether updateContactPhoto returned a
            // positive id.
            boolean haveNumber = true;
            long contactId = ContactPhotoUpdater.updateContactPhoto(contactData, hideMode,
                    PrivateContactDetailActivity.this);
            // The favorites entry under the old id is removed only when hideMode is false, the
            // update succeeded, and the session has a favorites collection.
            if (hideMode == false && contactId > 0
                    && AppSession.getInstance().getFavoriteContacts() != null) {
                AppSession.getInstance().getFavoriteContacts().remove(userId);
            }
            if (contactsFriend != null && contactId > 0) {
                // The friend record takes the id returned by the update together with the new
                // hidden flag, and 819 then broadcasts the change.
                MatchedFriendDao.updateHidden(contactsFriend.id, contactId, hideMode,
                        PrivateContactDetailActivity.this);
                Message msg = eventHandler.obtainMessage();
                msg.what = 819;
                eventHandler.sendMessage(msg);
            }

            if (contactId > 0) {
                // Messages are deleted only when hideMode is false and the update succeeded.
                // shouldSync picks which deletion call runs for each non-empty number.
                if (!hideMode) {
                    if (contactData.numbers != null) {
                        for (int i = 0; i < contactData.numbers.size(); i++) {
                            String number = ((PhoneEntry) contactData.numbers.get(i)).number;
                            if (!StringHelper.isEmpty(number)) {
                                if (shouldSync) {
                                    messageCleaner.deleteGroupMessages(PrivateContactDetailActivity.this,
                                            number, userSettings.getCurrentUserId(), userId);
                                } else {
                                    messageCleaner.deleteChatMessages(PrivateContactDetailActivity.this,
                                            number, userSettings.getCurrentUserId(), userId);
                                }
                            }
                        }
                    }
                }
            }

            Message msg = eventHandler.obtainMessage();
            msg.what = -2;
            msg.arg1 = this.closeAfter ? 1 : 0;
            Bundle data = new Bundle();
            data.putInt("fromType", fromType);
            // For example, a returned id of 17 gives hasMove true, so the handler sets RESULT_OK
            // before finishing. A returned id of 0 or -1 gives false.
            data.putBoolean("hasMove", contactId > 0 ? haveNumber : false);
            msg.setData(data);
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Needs contactData and phoneItems from loadContactData, and the row lists from initData,
     * because addRow appends to them.
     */
    private void bindContactViews() {
        loadAvatar();

        nicknameText.setText(contactData.displayName);
        // For a hidden contact the rights box starts checked, so onBackPressed sees a change only
        // when the user unticks it.
        if (isFromHidden == true) {
            hiddenCheckBox.setChecked(true);
            titleText.setText(contactData.customName.trim());
            if (StringHelper.isEmpty(contactData.customName.trim())) {
                titleLayout.setVisibility(View.GONE);
            } else {
                titleLayout.setVisibility(View.GONE);
            }
        } else {
            hiddenCheckBox.setChecked(false);
        }
        if (phoneItems != null && phoneItems.size() != 0) {
            // Unchecked cast: every element of phoneItems must be a PhoneEntry. Entries with a
            // null or blank number produce no row.
            for (PhoneEntry phoneItem : (List<PhoneEntry>) phoneItems) {
                if (phoneItem.number != null && !StringHelper.isEmpty(phoneItem.number.trim())) {
                    // The entry's index is passed as the row type, so it picks the container in
                    // addRow and the label map in bindRow.
                    ContactRow contactrow = new ContactRow(phoneItem.index, phoneItem.labelType,
                            phoneItem.number);
                    addRow(contactrow);
                    // Compared with equals against the list's last element, so its row hides the
                    // more icon. If the last entry's number is blank, no row hides the icon. An
                    // earlier entry equal to the last one hides its icon too.
                    if (phoneItem.equals(phoneItems.get(phoneItems.size() - 1))) {
                        contactrow.actionIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (phoneRowList == null || phoneRowList.isEmpty()) {
            emptyHint.setVisibility(View.GONE);
            return;
        }
        emptyHint.setVisibility(View.GONE);
    }

    /**
     * Only local contacts are looked up in the call records; callerInfo is null for all others. It
     * runs on every resume and on each callLogChanged broadcast.
     */
    private void loadHiddenInfo() {
        if (contactData.local) {
            CallRecordList callRecordList = new CallRecordList();
            callerInfo = callRecordList.findRecord(contactData.contactId, this);
        } else {
            callerInfo = null;
        }

        if (callerInfo != null) {
            callLogLayout.setVisibility(View.GONE);
        } else {
            callLogLayout.setVisibility(View.GONE);
        }
    }

    /**
     * loads the contact data
     */
    private void loadContactData() {
        // Hidden contacts are built by ContactDetails from the hidden store, and system contacts
        // come from SystemContactsAccess. Either way contactData is replaced, so callers must
        // rebuild the rows afterward.
        if (isFromHidden) {
            contactData = new ContactDetails(contactId, isFromHidden, this);
        } else {
            contactData = SystemContactsAccess.getFullContact(this, contactId);
        }

        // Looked up again on each load, so the call and message buttons follow the id after an
        // edit or move.
        linkedFriend = friendDao.getByKid(contactData.contactId);

        this.phoneItems = contactData.allItems;
        // A contact id of 0 gets the invite layout: the number, extra and info sections are hidden
        // and the invite button is shown. Any other id shows the details with the text "ID: " plus
        // the id.
        if (contactData.contactId == 0) {
            numberLayout.setVisibility(View.GONE);
            extraLayout.setVisibility(View.GONE);
            inviteButton.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            nameTitleText.setVisibility(View.GONE);
        } else {
            nicknameText.setVisibility(View.GONE);
            nameTitleText.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            numberLayout.setVisibility(View.VISIBLE);
            extraLayout.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.GONE);
            nameTitleText.setText(contactData.displayName);
            idText.setText("ID: " + String.valueOf(contactData.contactId));
        }
    }

    /**
     * initializing the data
     */
    private void initData() {
        // The callback is registered with eventHandler before searchUsers runs in onCreate, so the
        // first search replies already reach case 6.
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(PrivateContactDetailActivity.this);
        clientCallback.registHandler(eventHandler);
        jucore.registInstCallback(clientCallback);

        userSettings = AppSession.getOrCreateInstance(this);
        currentUserId = userSettings.getCurrentUserId();
        friendStore = userSettings.getContactList();
        friendDao = userSettings.getOwnedFriends();

        Intent intent = getIntent();
        // The defaults are -1 for the id, true for the hidden flag and 0 for the group.
        contactId = intent.getLongExtra("contacts_id", -1);
        isFromHidden = intent.getBooleanExtra("contacts_from", true);
        groupId = intent.getIntExtra("group_id", 0);

        // Must follow initViews, because loadContactData sets the visibility of views found there.
        loadContactData();

        // Created after loadContactData, which does not touch rows. Each list must exist before
        // bindContactViews calls addRow.
        phoneRowList = new ArrayList();
        emailRowList = new ArrayList();
        noteRowList = new ArrayList();
        urlRowList = new ArrayList();
        socialRowList = new ArrayList();
        otherRowList = new ArrayList();
        labelTypes = ContactLabelMaps.getLocalizedLabels(PrivateContactDetailActivity.this);

        boolean fromFriendActivity = intent.getBooleanExtra("from_friend_activity", false);
        // When opened from FriendActivity, the rights row, the hidden row and both bottom buttons
        // are hidden.
        if (fromFriendActivity) {
            friendLayout.setVisibility(View.GONE);
            hiddenLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
        }

        // The remark row is hidden in both branches; only the text differs, being empty when
        // customName is empty.
        if (StringHelper.isEmpty(contactData.customName)) {
            titleLayout.setVisibility(View.GONE);
            titleText.setText("");
        } else {
            titleLayout.setVisibility(View.GONE);
            titleText.setText(contactData.customName);
        }
    }

    /**
     * initializing contact details view items
     */
    private void initViews() {
        // Looks up every view and sends their clicks to this activity's onClick. It must run
        // first, because initData and every later method read these fields.
        nameTitleText = (TextView) findViewById(R.id.contact_detail_name);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_contact_detail_empty);

        idText = (TextView) findViewById(R.id.contact_detail_kexin_id);
        inviteButton = (Button) findViewById(R.id.contact_detail_invite_friends);
        inviteButton.setOnClickListener(PrivateContactDetailActivity.this);
        inviteButton.getPaint();

        infoLayout = (LinearLayout) findViewById(R.id.ll_contact_detail_info);
        deleteButton = (Button) findViewById(R.id.btn_threebuttom_one);
        deleteButton.setOnClickListener(this);
        blockButton = (Button) findViewById(R.id.btn_threebuttom_two);
        blockButton.setOnClickListener(this);

        headerText = (TextView) findViewById(R.id.common_header_center_text);
        headerText.setText(R.string.contact_edit);


        friendLayout = (RelativeLayout) findViewById(R.id.rl_detail_contact_rights);
        // Tapping this row opens the editor with the current checkbox state.
        friendLayout.setVisibility(View.VISIBLE);
        friendLayout.setOnClickListener(this);
        findViewById(R.id.common_header_left_btn).setOnClickListener(this);
        findViewById(R.id.contact_detail_invite).setOnClickListener(this);

        callLayout = (RelativeLayout) findViewById(R.id.contactdetails_rl_phone_call);
        callLayout.setOnClickListener(this);
        messageLayout = (RelativeLayout) findViewById(R.id.rl_details_message);
        messageLayout.setOnClickListener(this);

        callFrame = (FrameLayout) findViewById(R.id.contactdetails_fl_phone_call);
        callFrame.setOnClickListener(this);

        messageFrame = (FrameLayout) findViewById(R.id.fl_details_message);
        messageFrame.setOnClickListener(this);

        numberLayout = (LinearLayout) findViewById(R.id.ll_contact_detail_number);
        extraLayout = (LinearLayout) findViewById(R.id.ll_contact_detail);

        nicknameText = (TextView) findViewById(R.id.contact_detail_phone_name);
        nicknameText.getPaint();

        hiddenCheckBox = (CMCheckBox) findViewById(R.id.ck_detail_contact_rights);
        hiddenCheckBox.setOnCheckedChangeListener(checkChangeListener);

        titleLayout = (RelativeLayout) findViewById(R.id.contact_detail_remark);
        titleText = (TextView) findViewById(R.id.contact_detail_remark_edit);

        phoneContainer = (LinearLayout) findViewById(R.id.contact_detail_phone_container);
        emailContainer = (LinearLayout) findViewById(R.id.contact_detail_email_container);
        noteContainer = (LinearLayout) findViewById(R.id.contact_detail_note_container);
        urlContainer = (LinearLayout) findViewById(R.id.contact_detail_url_container);
        socialContainer = (LinearLayout) findViewById(R.id.contact_detail_social_container);
        otherContainer = (LinearLayout) findViewById(R.id.contact_detail_other_container);

        callLogLayout = (RelativeLayout) findViewById(R.id.rl_call_log);
        callLogLayout.setOnClickListener(this);

        avatarView = (ImageView) findViewById(R.id.img_contact_details_head);
        phoneText = (TextView) findViewById(R.id.tv_phone_number);
        emailText = (TextView) findViewById(R.id.tv_email);
        addressText = (TextView) findViewById(R.id.tv_address);

        hiddenLayout = (RelativeLayout) findViewById(R.id.rl_add_to_hidden);
        emptyHint = (TextView) findViewById(R.id.tv_empty_hint);
        inviteHint = (TextView) findViewById(R.id.tv_invite_hint);
        inviteHint.setOnClickListener(this);


        // The shared loading dialog is built once here. Later paths rebuild it only after the
        // handler has nulled it.
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from the invite screen in handleInvite, and 1 from every editor
        // launch in this class.
        switch (requestCode) {
            case 2:
                if (resultCode == selectGroupResult) {
                    Bundle b = data.getExtras();
                    b.getString("selectGroup");
                }
                break;
            case 0:
                // The invite text formats the user's public id into the hint string. With
                // isShowSim, local contacts use sendSmsWithBody and other contacts use
                // sendSmsIntent; without it, sendSmsIntent is always used.
                if (resultCode == RESULT_OK) {
                    String phoneNumber = data.getStringExtra("phoneNumber");
                    if (PhoneSmsUtil.isShowSim) {
                        String messageToSend = String.format(getResources().getString(
                                R.string.addfriend_send_message_hint_info), userSettings
                                .getMyProfile().publicUserId);
                        if (contactData.local == true) {
                            PhoneSmsUtil.sendSmsWithBody(this, phoneNumber, messageToSend);
                        } else {
                            PhoneSmsUtil.sendSmsIntent(phoneNumber, messageToSend, this);
                        }
                    } else {
                        String message = String.format(getResources().getString(
                                R.string.addfriend_send_message_hint_info), userSettings
                                .getMyProfile().publicUserId);
                        PhoneSmsUtil.sendSmsIntent(phoneNumber, message, this);
                    }
                }
                break;
            case 1:
                // Result 99 means the editor saved the contact. Every container and its row list
                // is emptied first, so the rebuild below does not add rows twice.
                if (resultCode == 99) {
                    phoneContainer.removeAllViews();
                    phoneRowList.clear();
                    emailContainer.removeAllViews();
                    emailRowList.clear();
                    noteContainer.removeAllViews();
                    noteRowList.clear();
                    urlContainer.removeAllViews();
                    urlRowList.clear();
                    socialContainer.removeAllViews();
                    socialRowList.clear();
                    otherContainer.removeAllViews();
                    otherRowList.clear();

                    contactId = data.getLongExtra("contacts_id", -1);
                    // The default here is false, unlike the true used in initData.
                    isFromHidden = data.getBooleanExtra("contacts_from", false);
                    contactsUpdated = data.getBooleanExtra("contacts_update", false);
                    if (isFromHidden) {
                        // the session's hidden contacts are read again, with the name just saved
                        userSettings.refreshContacts();
                        friendStore = userSettings.getContactList();
                    }

                    // The contact is reloaded before searchUsers and bindContactViews, since both
                    // read contactData. matchedFriend is reset so that the new search replies can
                    // set it again in case 6.
                    loadContactData();
                    matchedFriend = null;
                    searchUsers();
                    bindContactViews();
                    Intent intent = new Intent(PrivateContactDetailActivity.this,
                            ContactsActivity.class);
                    intent.putExtra("isFromHidden", isFromHidden);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("contacts_update", contactsUpdated);
                }
                break;
            case 10:
                if (resultCode == RESULT_OK) {
                    // With no id returned, the system SMS composer opens for selectedPhone.
                    // Otherwise a chat opens between selectedPhone and that id.
                    String id = data.getStringExtra("phone_number");
                    if (StringHelper.isEmpty(id)) {
                        PhoneSmsUtil.openSmsComposeWithNumber(this, selectedPhone);
                    } else {
                        PhoneSmsUtil.openBriveToChat(this, selectedPhone, id, selectedPhone);
                    }
                }
                break;
        }
    }

    /**
     * Invites the user
     */
    private void handleInvite() {
        // A contact without numbers cannot be invited, so a toast is shown and nothing else
        // happens.
        if (contactData.numbers == null || contactData.numbers.isEmpty()) {
            Toast.makeText(this, R.string.contacts_no_phone_to_contact, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // If the matched user is among the other friends and also among the owned friends, a
        // "friend exists" prompt is shown. If the user is among the other friends but not owned,
        // nothing is shown. If the user is not among the other friends, the invite-send dialog
        // opens.
        if (matchedFriend != null) {
            Friend otherFriend = userSettings.getOtherFriends()
                    .getByKid(matchedFriend.userId);
            if (otherFriend != null) {
                Friend friend = friendDao.getByKid(matchedFriend.userId);
                if (friend != null) {
                    MessageDialog alertDialog = new MessageDialog(this);
                    alertDialog.setTitle(R.string.common_prompt);
                    alertDialog.showMessage(R.string.contact_detail_friend_exist);
                    alertDialog.setExtraButton(R.string.common_no, null);
                    alertDialog.show();
                }
            } else {
                showActionDialog(0);
            }
        } else {
            // With no matched user yet, the invite screen opens. Its reply comes back as request
            // 0, which sends the invite SMS.
            Intent intent = new Intent(this, InviteKexinActivity.class);
            intent.putExtra("contactId", contactData.contactId);
            intent.putExtra("isHidden", contactData.local);
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.screen_right_in, R.anim.screen_left_out);
        }
    }

    @Override
    public void onClick(View v) {
        // A single ClickGuard check covers every button that reports to this listener.
        if (ClickGuard.isFastClick()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.btn_threebuttom_one) {
            showDeleteDialog();
        } else if (id == R.id.btn_threebuttom_two) {
            showActionDialog(2);
        } else if (id == R.id.common_header_left_btn) {
            onBackPressed();
        } else if (id == R.id.rl_detail_contact_rights) {
            Intent intent = new Intent(PrivateContactDetailActivity.this,
                    ContactsDetailsEditActivity1.class);
            intent.putExtra("isChecked", hiddenCheckBox.isChecked());
            intent.putExtra("contacts_id", contactData.contactId);
            intent.putExtra("contacts_from", contactData.local);
            startActivityForResult(intent, 1);
        } else if (id == R.id.contact_detail_invite || id == R.id.tv_invite_hint || id == R.id.contact_detail_invite_friends) {
            // Invite taps go to handleInvite only when the contact has numbers; otherwise an
            // information dialog opens. The analytics event is logged in both cases.
            if (contactData.numbers != null && contactData.numbers.size() > 0) {
                handleInvite();
            } else {
                showActionDialog(1);
            }
            Analytics.logEvent("Contact", "invite_friend_click");
        } else if (id == R.id.contactdetails_rl_phone_call
                || id == R.id.contactdetails_fl_phone_call) {
            // A call cannot start while the session is not idle, and a prompt is shown instead.
            if (!userSettings.isIdle) {
                MessageDialog alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.got_a_new_call);
                alertDialog.showMessage(R.string.active_call_running_prompt);
                alertDialog.setExtraButton(R.string.common_no, null);
                alertDialog.show();
                return;
            }
            if (linkedFriend != null) {
                PhoneSmsUtil.startVoipCall(this, linkedFriend, contactData.displayName);
            }
        } else if (id == R.id.rl_details_message || id == R.id.fl_details_message) {
            if (linkedFriend != null) {
                PhoneSmsUtil.openGroupChat(this, linkedFriend.userId);
            }
        } else if (id == R.id.rl_call_log) {
            Intent intent = new Intent();
            intent.setClass(PrivateContactDetailActivity.this, CallLogActivity.class);
            intent.putExtra("contactId", contactData.contactId);
            intent.putExtra("contactName", contactData.displayName);
            intent.putExtra("isHidden", contactData.local);
            intent.putExtra("photoId", contactData.photoId);
            startActivity(intent);
            // Re-enabled in onResume, so repeated taps cannot queue a second CallLogActivity while
            // the first is opening.
            callLogLayout.setClickable(false);
        }
    }

    @Override
    public void onBackPressed() {
        // If the checkbox still matches the contact's current store, nothing needs moving and the
        // screen returns RESULT_OK at once.
        if (hiddenCheckBox.isChecked() == isFromHidden) {
            Intent intent = new Intent();
            intent.putExtra("isFromHidden", isFromHidden);
            intent.putExtra("group_id", groupId);
            intent.putExtra("contacts_update", contactsUpdated);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            boolean isChecked = hiddenCheckBox.isChecked();
            // A hidden contact whose box was unticked goes through the delete dialog. The box
            // state is passed along as the hide flag for SaveContactThread.
            if (isFromHidden) {
                showDialog(dialogDelete, isChecked, fromManageContact);
            } else {
                // A system contact being hidden while the session contact list is empty first gets
                // a prompt. Its button runs SaveContactThread with hideMode true and goBack true.
                if (friendStore.isEmpty()) {
                    MessageDialog alertDialog = new MessageDialog(PrivateContactDetailActivity.this);
                    alertDialog.setTitle(R.string.common_prompt);
                    alertDialog.showMessage(R.string.contact_detail_hidden_empty);
                    alertDialog.alignMessageLeft();
                    alertDialog.setExtraButton(R.string.common_no, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }
                            if (progressDialog == null) {
                                progressDialog = new LoadingDialog(PrivateContactDetailActivity.this);
                                progressDialog.setCancelable(false);
                            }
                            progressDialog.show();
                            SaveContactThread saveContactThread = new SaveContactThread(true,
                                    fromManageContact, true);
                            saveContactThread.start();

                        }
                    });
                    alertDialog.show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = new LoadingDialog(PrivateContactDetailActivity.this);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                    // For example, a system contact (isFromHidden false) whose box is ticked runs
                    // SaveContactThread(true, fromManageContact, true). On success the -2 handler
                    // sets RESULT_OK and finishes.
                    SaveContactThread saveContactThread = new SaveContactThread(isChecked, fromManageContact, true);
                    saveContactThread.start();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KexinApp app = (KexinApp) getApplication();
        // Without a ready client, the screen closes before any view or Jucore setup. refreshReceiver
        // is still null then, so onDestroy skips unregistering the receiver.
        if (!KexinApp.clientReady) {
            CMTracer.info("MainActivity", "app not initialized, skip");
            finish();
            return;
        }
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.contact_detail);

        setTitleText(getString(R.string.contacts_detail_title));

        // initViews must run before initData, and bindContactViews before searchUsers, because
        // each step uses fields filled by the previous one.
        initViews();
        initData();

        bindContactViews();
        searchUsers();
        // The call-log receiver is registered only for hidden contacts. onDestroy unregisters it
        // whenever it was registered.
        if (isFromHidden) {
            registerRefreshReceiver();
        }
    }

    /**
     * searches for the users
     */
    private void searchUsers() {
        // Searches run only when the contact has numbers and the user's own profile has a mobile
        // number.
        if (contactData.numbers != null && contactData.numbers.size() > 0
                && userSettings.getMyProfile().mobile != null) {
            for (PhoneEntry pn : (List<PhoneEntry>) contactData.numbers) {
                if (pn != null) {
                    // Each non-null entry is expanded to a full number and MD5-hashed, and that
                    // hash is what SearchUser sends. Empty results are skipped. Replies return
                    // through clientCallback into eventHandler case 6.
                    String iname = TelviVexUtil.buildFullNumber(pn.number, jucore,
                            PrivateContactDetailActivity.this);
                    if (!StringHelper.isEmpty(iname)) {
                        String md5hash = jucore.getCrypto().MD5String(iname);
                        clientInstance.SearchUser(114L, 0, 2, md5hash);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed before super.onDestroy.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        super.onDestroy();
        if (refreshReceiver != null) {
            unregisterRefreshReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the client callback while paused; onResume registers it again.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the call-log row that onClick disabled before opening CallLogActivity.
        callLogLayout.setClickable(true);
        if (isFromHidden) {
            // The screen closes when the contact has disappeared from its store, checked in the
            // session list for hidden contacts and in the system contacts otherwise. finish does
            // not return, so the steps below still run.
            Contact contact = friendStore.getById(contactData.contactId);
            if (contact == null) {
                finish();
            }
        } else {
            boolean contactExist = SystemContactsAccess.contactExists(this,
                    contactData.contactId);
            if (!contactExist) {
                finish();
            }
        }
        loadHiddenInfo();

        jucore.registInstCallback(clientCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * loads and displays avatar
     */
    private void loadAvatar() {
        Bitmap bitmap = null;
        if (contactData.local) {
            bitmap = contactData.decodePhoto(contactData.contactId + "");
        } else {
            byte[] photoTmp = contactData.getPhotoBytes(PrivateContactDetailActivity.this);
            if (photoTmp != null && photoTmp.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(photoTmp, 0, photoTmp.length, null);
            }
        }
        if (bitmap == null) {
            avatarView.setImageResource(R.drawable.photo_default);
        } else {
            try {
                final Bitmap source = bitmap;
                // Rounding runs in a Runnable posted to the view's queue. If it throws, including
                // running out of memory, the error is logged and the avatar keeps whatever image
                // it already had.
                avatarView.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap directBitmap = null;
                        try {
                            if (source != null) {
                                directBitmap = BitmapUtil2.toRoundedBitmap(source, 2000);
                            }
                        } catch (Throwable e) {
                            CMTracer.error(PrivateContactDetailActivity.class.getSimpleName(),
                                    "BitmapUtil.toRoundCorner OOM");
                        }
                        if (directBitmap != null) {
                            avatarView.setImageBitmap(directBitmap);
                        }
                    }
                });
            } catch (Throwable e) {
                CMTracer.printIfDebug(e);
            }
        }

    }

    /**
     * adds a contact row to the view
     */
    public final void addRow(ContactRow cr) {
        switch (cr.rowType) {
            case 0:
                if (phoneContainer.getVisibility() != View.VISIBLE) {
                    phoneContainer.setVisibility(View.VISIBLE);
                }
                phoneRowList.add(cr);
                phoneContainer.addView(cr.rowView);
                phoneRowList.size();
                break;
            case 1:
                if (emailContainer.getVisibility() != View.VISIBLE) {
                    emailContainer.setVisibility(View.VISIBLE);
                }
                emailRowList.add(cr);
                emailContainer.addView(cr.rowView);
                emailRowList.size();
                break;
            case 2:
                if (urlContainer.getVisibility() != View.VISIBLE) {
                    urlContainer.setVisibility(View.VISIBLE);
                }
                urlRowList.add(cr);
                urlContainer.addView(cr.rowView);
                urlRowList.size();
                break;
            case 3:
                if (noteContainer.getVisibility() != View.VISIBLE) {
                    noteContainer.setVisibility(View.VISIBLE);
                }
                noteRowList.add(cr);
                noteContainer.addView(cr.rowView);
                noteRowList.size();
                break;
            case 4:
                if (otherContainer.getVisibility() != View.VISIBLE) {
                    otherContainer.setVisibility(View.VISIBLE);
                }
                otherRowList.add(cr);
                otherContainer.addView(cr.rowView);
                otherRowList.size();
                break;
            case 5:
                if (socialContainer.getVisibility() != View.VISIBLE) {
                    socialContainer.setVisibility(View.VISIBLE);
                }
                socialRowList.add(cr);
                socialContainer.addView(cr.rowView);
                socialRowList.size();
                break;
            default:
                break;
        }
    }

    /**
     * Case 0 needs a non-null matchedFriend, which handleInvite guarantees before calling it. Case
     * 1 only informs. Case 2 confirms before ContactSyncThread deletes the contact and its chats.
     */
    public void showActionDialog(int i) {
        switch (i) {
            case 0:
                MessageDialog alertDialog0 = new MessageDialog(this);
                alertDialog0.setTitle(R.string.common_prompt);
                alertDialog0.showMessage(R.string.easemob_subtitle);
                alertDialog0.setExtraButton(R.string.common_no, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.isFastClick()) {
                            return;
                        }

                        // Sends the invite to the matched user's id found by searchUsers.
                        InviteMessageSender.sendInviteWithTag(matchedFriend.userId,
                                PrivateContactDetailActivity.this);
                    }
                });
                alertDialog0.show();
                break;
            case 1:
                MessageDialog alertDialog1 = new MessageDialog(this);
                alertDialog1.setTitle(R.string.common_prompt);
                alertDialog1.showMessage(R.string.contacts_detail_invite);
                alertDialog1.setExtraButton(R.string.common_no, null);
                alertDialog1.show();
                break;
            case 2:
                MessageDialog alertDialog2 = new MessageDialog(this);
                alertDialog2.setTitle(R.string.app_name);
                alertDialog2.showMessage(R.string.im_delete_all_friends_chat);
                alertDialog2.setConfirmButton(R.string.common_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled before the thread starts, so a second tap cannot
                        // start another ContactSyncThread.
                        v.setEnabled(false);
                        startSyncThread();
                        alertDialog2.dismiss();
                    }
                });
                alertDialog2.setCancelButton(R.string.common_cancel, null);
                alertDialog2.show();
                break;
            default:
                break;
        }
    }

    /**
     * stores the current contact row data item
     */
    public class ContactRow {
        public TextView labelView;
        public TextView valueView;
        public ImageView iconView;
        public RelativeLayout mailLayout;
        public String rowValue;
        public int labelIndex;
        public int rowType;
        public View rowView;
        public RelativeLayout actionLayout;
        public FrameLayout callButtonFrame;
        public FrameLayout messageButtonFrame;
        public ImageView actionIcon;

        public ContactRow(int type, int label, String value) {
            rowType = type;
            labelIndex = label;
            rowValue = value;

            // Inflated without a parent, because addRow attaches the view to its container
            // afterward.
            rowView = getLayoutInflater().inflate(R.layout.contact_item, null);

            labelView = (TextView) rowView.findViewById(R.id.common_tv_contact_name);
            valueView = (TextView) rowView.findViewById(R.id.common_tv_contact_phone);
            iconView = (ImageView) rowView.findViewById(R.id.common_iv_contact_photo);
            mailLayout = (RelativeLayout) rowView.findViewById(R.id.common_rl_contact_mail);
            actionLayout = (RelativeLayout) rowView.findViewById(R.id.common_contact_rl_action);
            callButtonFrame = (FrameLayout) rowView.findViewById(R.id.contactdetails_fl_phone_call);
            messageButtonFrame = (FrameLayout) rowView.findViewById(R.id.fl_details_message);
            actionIcon = (ImageView) rowView.findViewById(R.id.detail_contact_item_more);
            bindRow();
        }

        public final void bindRow() {
            String rowTitle = null;

            // Type 4 rows always show the fixed "complex" title; every other type resolves its
            // label index through labelTypes.
            switch (rowType) {
                // complex number row
                case 4:
                    rowTitle = getResources().getString(R.string.contacts_details_complex);
                    break;
                default:
                    // labelTypes must hold an entry for every row type other than 4. An unknown
                    // label index gives null, which becomes the "unknown" title below.
                    rowTitle = ((BidirectionalMap) labelTypes.get(rowType)).getNameById(labelIndex);
            }

            // Phone rows tag the call button, message button and value text with the number, so
            // the one shared listener can read the number from whichever view was tapped.
            if (rowType == 0) {
                actionLayout.setVisibility(View.VISIBLE);
                callButtonFrame.setOnClickListener(rowClickListener);
                callButtonFrame.setTag(rowValue);
                messageButtonFrame.setTag(rowValue);
                messageButtonFrame.setOnClickListener(rowClickListener);
                valueView.setTag(rowValue);
                valueView.setOnClickListener(rowClickListener);
            } else {
                actionLayout.setVisibility(View.GONE);
            }

            // Email rows open a chooser for ACTION_SEND, with the row's address taken from the
            // view's tag.
            if (rowType == 1) {
                mailLayout.setTag(rowValue);
                mailLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.isFastClick()) {
                            return;
                        }
                        String[] emailToSend = new String[1];
                        emailToSend[0] = (String) v.getTag();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_EMAIL, emailToSend);
                        startActivity(Intent.createChooser(intent, null));
                    }
                });
            }

            if (rowTitle == null) {
                rowTitle = getResources().getString(R.string.contacts_details_unknown);
            }
            labelView.setText(rowTitle);
            valueView.setText(rowValue);

        }

        /**
         * The view id picks the action: the value text or call frame dials, and the number text or
         * message frame opens messaging. Both paths read the number from the tapped view's tag.
         */
        public View.OnClickListener rowClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }

                String contactNumber = (String) v.getTag();
                int id = v.getId();

                if (id == R.id.common_tv_contact_phone
                        || id == R.id.contactdetails_fl_phone_call) {
                    selectedPhone = contactNumber;
                    // Only dialable characters are kept before validation; the rest of this branch
                    // uses the filtered number.
                    selectedPhone = PhoneNumberUtil.filterDialableChars(selectedPhone);
                    if (PhoneNumberUtil.isPossibleNumber(selectedPhone)
                            || PhoneNumberUtil.isValidNumber(selectedPhone)) {
                        // A private line is looked up for the number. If none is found, nothing
                        // happens.
                        PhoneBean phoneBean = PhoneUtils.selectPhoneByQuery(
                                PrivateContactDetailActivity.this,
                                "query_min", 2,
                                selectedPhone, activityTag);
                        if (phoneBean != null) {
                            // A line with a special country code cannot dial a number from another
                            // country code, so an error toast is shown and the call stops.
                            if (PhoneNumberUtil.isSpecialCountryCode(phoneBean.countryCode)
                                    && phoneBean.countryCode != Integer
                                    .valueOf(PhoneNumberUtil.getCountryCodeOf(selectedPhone))) {
                                ToastUtil.showToast(PrivateContactDetailActivity.this,
                                        getResources().getString(R.string.call_countrycode_error));
                                return;
                            }
                            if (selectedPhone.startsWith("0") && !selectedPhone.startsWith("001")) {
                                // For example, "0201234567" becomes "86201234567", while "0011234"
                                // keeps its form.
                                selectedPhone = "86" + selectedPhone.substring(1, selectedPhone.length());
                            }
                            PhoneSmsUtil.dialTelviVex(phoneBean, PrivateContactDetailActivity.this,
                                    selectedPhone);
                        }
                    } else {
                        // numbers with a leading trunk zero are dialed with the 86 country code
                        if (selectedPhone.startsWith("0") && !selectedPhone.startsWith("001")) {
                            selectedPhone = "86" + selectedPhone.substring(1, selectedPhone.length());
                        }
                        // Numbers that are not possible or valid are dialed through the SIM only
                        // when isShowSim is set; otherwise a toast explains that no SIM dialing is
                        // available.
                        if (PhoneSmsUtil.isShowSim) {
                            PhoneSmsUtil.callNumber(PrivateContactDetailActivity.this, selectedPhone);
                        } else {
                            Toast.makeText(PrivateContactDetailActivity.this,
                                    R.string.virtual_dial_nosim_prompt, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (id == R.id.contactdetails_tv_number
                        || id == R.id.fl_details_message) {
                    selectedPhone = contactNumber;
                    // Messaging goes through a private line when the number is a China or US
                    // number, is valid, or billing is enabled; otherwise a dialog offers the
                    // system SMS.
                    if (PhoneNumberUtil.isChinaOrUsNumber(selectedPhone)
                            || PhoneNumberUtil.isValidNumber(selectedPhone)
                            || CallingPlans.isBillingEnabled()) {
                        PrivatePhoneItemOfMine privatePhone = PhoneUtils.selectPhoneByQuery(
                                PrivateContactDetailActivity.this,
                                "query_text",
                                3, selectedPhone,
                                activityTag);
                        if (privatePhone != null) {
                            // The country-code mismatch check runs only when PhoneNumberFormatUtil
                            // rejects the line's country code.
                            if (!PhoneNumberFormatUtil.isCountryCodeValid(privatePhone.countryCode)) {
                                if (PhoneNumberUtil.isSpecialCountryCode(privatePhone.countryCode)) {
                                    if (privatePhone.countryCode != Integer
                                            .valueOf(PhoneNumberUtil.getCountryCodeOf(selectedPhone))) {
                                        Context context = PrivateContactDetailActivity.this;
                                        ToastUtil.showToast(context,
                                                context.getResources().getString(
                                                        R.string.call_countrycode_error));
                                        return;
                                    }
                                }
                            }
                            String phone = privatePhone.phoneNumber;
                            // A line with an empty phone number falls back to the system SMS
                            // composer. Otherwise the chat opens through openMcNumberChat for a
                            // valid country code, or openBriveToChat for any other.
                            if (StringHelper.isEmpty(phone)) {
                                PhoneSmsUtil.openSmsComposeWithNumber(
                                        PrivateContactDetailActivity.this, selectedPhone);
                            } else {
                                if (PhoneNumberFormatUtil.isCountryCodeValid(privatePhone.countryCode)) {
                                    PhoneSmsUtil.openMcNumberChat(
                                            PrivateContactDetailActivity.this, selectedPhone,
                                            phone, selectedPhone);
                                } else {
                                    PhoneSmsUtil.openBriveToChat(
                                            PrivateContactDetailActivity.this, selectedPhone,
                                            phone, selectedPhone);
                                }
                            }
                        }
                    } else {
                        MessageDialog alertDialog = new MessageDialog(PrivateContactDetailActivity.this);
                        alertDialog.setTitle(R.string.contacts_detail_delete);
                        alertDialog.showMessage(R.string.text_no_private_number);
                        alertDialog.setCancelButton(R.string.send_by_system_sms, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PhoneSmsUtil.openSmsComposeWithNumber(
                                        PrivateContactDetailActivity.this, selectedPhone);
                            }
                        });
                        alertDialog.setConfirmButton(R.string.common_close, null);
                        alertDialog.show();
                    }
                }
            }

        };
    }

    private void registerRefreshReceiver() {
        // The receiver reloads the call-log info only for callLogChanged actions; other actions
        // are ignored.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BroadcastActions.callLogChanged.equals(intent.getAction())) {
                    loadHiddenInfo();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BroadcastActions.callLogChanged);
        // Each callLogChanged broadcast reloads the call-log row.
        PhoneUtils.registerNotExportedReceiver(this, refreshReceiver, filter);
    }


    private void unregisterRefreshReceiver() {
        // The null check makes a call before registration do nothing.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }
}
