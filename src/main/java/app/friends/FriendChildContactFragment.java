/*
 * Shows the user's private contact list in a list view whose header holds rows for the user's own
 * phone number, importing contacts, adding a contact and a master-password guide, and routes taps
 * to dialing, messaging, inviting and detail screens. onActivityCreated wires the session,
 * client-instance callback and list view. The first onResume builds the adapter and registers
 * friendReceiver, and later onStart calls reload the list through onConnectionReset. Child screens
 * report back through onActivityResult by request code. The add and import flows collect phone
 * numbers in invitePhones, ask whether to send invite SMS, and start a ContactLoader when the user
 * picks button 1.
 */
package app.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.fenmenix.text.CallingPlans;
import app.circle.FriendDbList;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.SettingDao;
import app.dialog2.BaseFragment;
import app.dialog2.MessageDialog;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import app.profile.UserProfile;
import app.resources.AnimRes;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.solrarex.PhoneNumberUtil;
import adapters.FriendListAdapter2;
import phone.number.PhoneNumberFormatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.TranslucentCircleMessageActivity;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ImportContactsActivity;
import ws.cysano.im.ui.contacts.PopNeedSendInviteSMSActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.others.InviteKexinActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * Header rows are handled by onClick, list rows by onItemClick, and buttons inside rows (plus the
 * master-password guide) by itemClickListener.
 */
public class FriendChildContactFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public final String logTag = "FriendChildContactFragment";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must
     * stay distinct, and distinct from 0, which startInviteActivity uses for the invite screen.
     */
    public final int requestCodeRemote = 100;
    public final int requestCodeInvite = 102;
    public final int requestCodeDetail = 103;
    public final int requestCodeSearch = 104;
    public final int requestCodeCreate = 105;
    public final int requestCodeAddContact = 106;
    public final int requestCodeImport = 107;
    public final int requestCodeSendSmsBatch = 109;
    public final int requestCodeSendSms = 110;

    /**
     * The AppSession singleton, set in initCore; it supplies the user's profile and the contact
     * list, and reloads that list in onConnectionReset.
     */
    public AppSession contactManager;
    public IClientInstance clientInstance;
    public Jucore jucore;
    public MyClientInstCallback instCallback;
    public RelativeLayout phoneNumberLayout;
    public RelativeLayout importContactsLayout;
    public RelativeLayout addContactLayout;
    public ContactList contactList;
    public FriendDbList friendList;
    public UserProfile contactSettings;
    public StretchListView contactListView;
    public FriendListAdapter2 contactAdapter;
    public Intent pendingIntent;
    public View headerView;
    /**
     * Stays true until the first onResume has built the adapter; onStart reads it to skip the
     * reload on the first start, when no adapter exists yet.
     */
    public boolean firstResume = true;
    /**
     * Flat copy of the session contact list used to turn list positions into contacts; every user
     * clears it before calling addAllContacts, so entries never pile up across refreshes.
     */
    public LinkedList<Contact> selectedContacts = new LinkedList<Contact>();
    public LoadingDialog contactHelper;
    /**
     * Phone numbers from add and import results that wait for the user's answer in the invite-SMS
     * prompt; both prompt result cases clear it after handling, whatever the answer.
     */
    public ArrayList<String> invitePhones = new ArrayList<String>();

    /**
     * Registered both with the client-instance callback and with the list view; it checks that the
     * fragment is attached and not being removed before reading the message code.
     */
    public Handler contactHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isRemoving() && getActivity() != null) {
                int what = msg.what;
            }
        }
    };

    /**
     * Builds the fragment with no arguments bundle; all state is set up in the lifecycle
     * callbacks.
     */
    public static Fragment newInstance() {
        return new FriendChildContactFragment();
    }

    private void initContactHelper() {
        contactHelper = new LoadingDialog(getActivity());
    }

    private void setupEmpty() {
    }

    /**
     * The single friendReceiver is registered once per action, under four filters, so its
     * onReceive tells them apart by action. Only initAdapter calls this, so broadcasts reach the
     * fragment only after the adapter exists.
     */
    private void registerReceivers2() {
        IntentFilter filter = new IntentFilter(
                BroadcastActions.updateFriendsData);
        IntentFilter filter2 = new IntentFilter(
                BroadcastActions.updatePrivateContactInfo);

        IntentFilter filterInvitateFriendBroadcast = new IntentFilter(
                BroadcastActions.updateInvitatefriendData);

        IntentFilter filter_update_circle_new = new IntentFilter(
                BroadcastActions.updateCircleNewData);

        PhoneUtils.registerNotExportedReceiver(getActivity(), friendReceiver, filter_update_circle_new);
        PhoneUtils.registerNotExportedReceiver(getActivity(), friendReceiver, filterInvitateFriendBroadcast);
        PhoneUtils.registerNotExportedReceiver(getActivity(), friendReceiver, filter2);
        PhoneUtils.registerNotExportedReceiver(getActivity(), friendReceiver, filter);
    }

    /**
     * initCore looks up the list view through getView(), which is set by the time
     * onActivityCreated runs because onCreateView has returned. The adapter is not built here but
     * on the first onResume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initContactHelper();
        initCore();
        setupEmpty();
    }

    /**
     * Dispatches results of the screens this fragment started, keyed by the request code each
     * launch used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String invitePhone = null;
        switch (requestCode) {
            // result of the invite screen opened by startInviteActivity
            case 0:
                // On OK the invite screen returns a phoneNumber extra, and an SMS is composed to
                // it with the invite text formatted with the user's own publicUserId from the
                // session profile.
                if (resultCode == Activity.RESULT_OK) {
                    String phoneNumber = data.getStringExtra("phoneNumber");
                    if (PhoneSmsUtil.isShowSim) {
                        PhoneSmsUtil.sendSmsIntent(
                                phoneNumber,
                                getResources().getString(
                                        ResourceIds3.inviteSmsText,
                                        String.valueOf(contactManager.getMyProfile().publicUserId)),
                                getActivity());
                    } else {
                        PhoneSmsUtil.sendSmsIntent(
                                phoneNumber,
                                getResources().getString(
                                        ResourceIds3.inviteSmsText,
                                        String.valueOf(contactManager.getMyProfile().publicUserId)),
                                getActivity());
                    }
                }
                break;

            // After the detail screen reports a change, the list is reloaded from the session and
            // selectedContacts is rebuilt so that item positions match the new data.
            case requestCodeDetail: {
                if (resultCode == Activity.RESULT_OK) {
                    contactList = AppSession.getInstance().getContactList();
                    selectedContacts.clear();
                    addAllContacts(contactList);
                    contactAdapter.setRecentItems(false, selectedContacts);
                    contactAdapter.notifyDataSetChanged();
                }
                break;
            }

            // The type extra picks the follow-up: 3 opens the add-contact screen and 1 opens
            // import, while -1 (no extra) and other values do nothing. This case runs whatever the
            // result code is.
            case requestCodeCreate:
                if (data != null) {
                    int i = data.getIntExtra("type", -1);
                    if (i == 3) {
                        Intent intent1 = new Intent(getActivity(), AddContactsActivity.class);
                        intent1.putExtra("Contacts", false);
                        startActivityForResult(intent1, requestCodeAddContact);
                    } else if (i == 1) {
                        openImportContacts();
                    }
                }
                break;
            // The adapter is refreshed from the contactList field as it stands, and the broadcast
            // then makes friendReceiver reload and sort the list from the session.
            case requestCodeAddContact:
                if (resultCode == Activity.RESULT_OK) {
                    contactAdapter.setRecentItems(false, contactList);
                    contactAdapter.notifyDataSetChanged();

                    BroadcastActions.sendBroadcast(
                            BroadcastActions.updatePrivateContactInfo,
                            getActivity());

                    // offer to send an invite SMS to the newly created contact
                    invitePhone = data
                            .getStringExtra("InvitePhone");
                    // A non-empty InvitePhone is queued and the invite prompt opened; its answer
                    // arrives under requestCodeSendSmsBatch.
                    if (!StringHelper.isEmpty(invitePhone)) {
                        invitePhones.add(invitePhone);

                        Intent intent1 = new Intent(
                                getActivity(),
                                PopNeedSendInviteSMSActivity.class);
                        startActivityForResult(intent1,
                                requestCodeSendSmsBatch);
                    }
                }
                break;
            // After an import the list is refreshed, and any returned InvitePhones are queued for
            // a single invite prompt answered under requestCodeSendSms.
            case requestCodeImport:
                // import contacts from system
                if (resultCode == Activity.RESULT_OK) {
                    BroadcastActions.sendBroadcast(
                            BroadcastActions.updatePrivateContactInfo,
                            getActivity());
                    selectedContacts.clear();
                    addAllContacts(contactList);
                    contactAdapter.setRecentItems(false, selectedContacts);
                    contactAdapter.notifyDataSetChanged();

                    // offer to send invite SMS to the imported contacts
                    if (data != null) {
                        // This local list shadows the invitePhones field; addAll copies its
                        // elements into the field, so clearing the local list afterwards leaves
                        // the queued numbers intact.
                        ArrayList<String> invitePhones = data.getStringArrayListExtra("InvitePhones");

                        if (invitePhones != null && !invitePhones.isEmpty()) {
                            this.invitePhones.addAll(invitePhones);
                            invitePhones.clear();

                            Intent intent1 = new Intent(
                                    getActivity(),
                                    PopNeedSendInviteSMSActivity.class);
                            startActivityForResult(intent1,
                                    requestCodeSendSms);
                        }
                    }
                }
                break;
            // WhichBtn 1 starts a ContactLoader built with the queued numbers; a missing extra
            // reads as 0 and sends nothing. For example, an import returning two numbers and the
            // answer 1 builds the loader with those two, and the queue is then emptied.
            case requestCodeSendSms:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int whichBtn = data.getIntExtra("WhichBtn", 0);
                    if (whichBtn == 1) {
                        ContactLoader loader = new ContactLoader(
                                getActivity(), invitePhones);
                        loader.start();
                    }
                }
                invitePhones.clear();
                break;
            // Handled the same way as requestCodeSendSms, for the single number queued by the
            // add-contact flow.
            case requestCodeSendSmsBatch:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int whichBtn = data.getIntExtra("WhichBtn", 0);
                    if (whichBtn == 1) {
                        ContactLoader loader = new ContactLoader(
                                getActivity(), invitePhones);
                        loader.start();
                    }
                }
                invitePhones.clear();
                break;
        }
    }

    /**
     * A null list adds nothing; callers clear selectedContacts first, because this only appends.
     */
    private void addAllContacts(ContactList tempList) {
        if (tempList != null) {
            selectedContacts.addAll(tempList);
        }
    }

    /**
     * Reloads the list from the session, sorts it in place by Contact's natural order, and hands
     * it to the adapter. It needs contactAdapter to be set, which holds for friendReceiver because
     * it is registered only after the adapter is built.
     */
    private void refreshContacts() {
        contactList = AppSession.getInstance().getContactList();
        if (contactList != null)
            Collections.sort(contactList);
        contactAdapter.setRecentItems(false, contactList);
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Only the handler is bound to the callback here; the callback itself is registered with
     * jucore in onResume and removed in onPause.
     */
    private void initCore() {
        contactManager = AppSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        instCallback = new MyClientInstCallback(getActivity());
        instCallback.registHandler(contactHandler);
        contactSettings = contactManager.getMyProfile();
        setupViews();
    }

    /**
     * The adapter gets the sorted session list, which may be null. Receivers are registered only
     * after setAdapter so that no broadcast handler can run before contactAdapter exists.
     */
    private void initAdapter() {
        contactList = AppSession.getInstance().getContactList();
        if (contactList != null)
            Collections.sort(contactList);
        contactAdapter = new FriendListAdapter2(getActivity(), contactList,
                itemClickListener);
        contactListView.setAdapter(contactAdapter);

        registerReceivers2();
    }

    private void setupViews() {
        initListView();
    }

    /**
     * The header is added here, before initAdapter sets the adapter in onResume; on older platform
     * versions ListView throws if addHeaderView is called after setAdapter. The header takes list
     * position 0, which onItemClick allows for.
     */
    private void initListView() {
        contactListView = (StretchListView) getView().findViewById(ResourceIds2.contactListView);
        contactListView.setContactHandler(contactHandler);
        contactListView.setSelected(true);
        contactListView.setOnItemClickListener(this);

        // add header
        headerView = getActivity().getLayoutInflater().inflate(
                LayoutIds.contactListHeader, null);
        contactListView.addHeaderView(headerView);

        phoneNumberLayout = (RelativeLayout) headerView
                .findViewById(ResourceIds2.myPhoneNumberLayout);
        phoneNumberLayout.setOnClickListener(this);
        importContactsLayout = (RelativeLayout) headerView
                .findViewById(ResourceIds2.importContactsLayout);
        importContactsLayout.setOnClickListener(this);
        addContactLayout = (RelativeLayout) headerView
                .findViewById(ResourceIds2.addContactLayout);
        addContactLayout.setOnClickListener(this);
        // The guide uses itemClickListener rather than onClick, so it gets the 1000 ms click guard
        // and the analytics event there.
        headerView.findViewById(ResourceIds2.masterPasswordGuide).setOnClickListener(itemClickListener);
    }

    /**
     * Serves the buttons inside adapter rows and the header guide, dropping any click within 1000
     * ms of the previous one. Row buttons carry an Integer under itemTypeTag and a Long id as
     * their plain tag. Only type 2 is acted on, and each branch reloads the session list and looks
     * the contact up by id, returning silently when the list is empty or the id is gone.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClickWithin(1000L)) {
                return;
            }
            int id = v.getId();
            // Call-style buttons go to dialContact.
            if (id == ResourceIds2.callButton || id == ResourceIds2.callIcon || id == ResourceIds2.friendItemCall) {
                int enterpriseType = (Integer) v.getTag(ResourceIds2.itemTypeTag);
                if (enterpriseType == 2) {
                    long contactId = (Long) v.getTag();
                    contactList = AppSession.getInstance().getContactList();
                    if (contactList == null || contactList.isEmpty()) {
                        return;
                    }
                    Contact contact = contactList.getById(contactId);
                    if (contact == null) {
                        return;
                    }
                    dialContact(contact);
                }
            } else if (id == ResourceIds2.messageButton || id == ResourceIds2.messageIcon || id == ResourceIds2.friendItemChat) {
                int enterpriseType = (Integer) v.getTag(ResourceIds2.itemTypeTag);
                if (enterpriseType == 2) {
                    long contactId = (Long) v.getTag();
                    contactList = AppSession.getInstance().getContactList();
                    if (contactList == null || contactList.isEmpty()) {
                        return;
                    }

                    Contact contact = contactList.getById(contactId);
                    if (contact == null) {
                        return;
                    }
                    callContact(contact);
                }
            } else if (id == ResourceIds2.inviteButton || id == ResourceIds2.friendItemAdd) {
                int techInvite = (Integer) v.getTag(ResourceIds2.itemTypeTag);
                if (techInvite == 2) {
                    long contactId = (Long) v.getTag();
                    contactList = AppSession.getInstance().getContactList();
                    if (contactList == null || contactList.isEmpty()) {
                        return;
                    }
                    Contact contact = contactList.getById(contactId);
                    if (contact == null) {
                        return;
                    }
                    inviteContact(contact);
                }
            } else if (id == ResourceIds2.circleMessageButton) { // Circle message
                // Here the plain tag holds the circle id, not a contact id.
                long circleId = (Long) v.getTag();
                Intent intent = new Intent(getActivity(), TranslucentCircleMessageActivity.class);
                intent.putExtra("circleId", circleId);
                startActivity(intent);
                // overridePendingTransition has to follow startActivity directly for the circle
                // animations to apply to that launch.
                new Object() {
                    public void overrideTransition(Activity activity, int enter_anim, int exit_anim) {
                        if (activity != null) {
                            activity.overridePendingTransition(enter_anim, exit_anim);
                        } else {
                            getActivity().overridePendingTransition(enter_anim, exit_anim);
                        }
                    }
                }.overrideTransition(getActivity(), AnimRes.circleEnter, AnimRes.circleExit);
            } else if (id == ResourceIds2.masterPasswordGuide) { // Set master pwd.
                // showCloseBtn asks the master-password screen to offer a close button; the
                // analytics event is sent after the launch.
                Intent intent = new Intent(getActivity(), SetSuperPasswordAlertActivity.class);
                intent.putExtra("showCloseBtn", true);
                startActivity(intent);
                Analytics2.trackEvent(getActivity(), "master password", "click red text guide from friendActivity", null, 0L);
            }
        }
    };

    /**
     * A contact with no numbers (null or empty) gets error dialog 1 instead of the invite screen.
     */
    public final void inviteContact(Contact contact) {
        if ((contact.numbers != null) && (contact.numbers.size() > 0)) {
            startInviteActivity(contact);
        } else {
            showErrorDialog(1);
        }
    }

    /**
     * Uses request code 0, handled by the first case of onActivityResult. The toast branch covers
     * direct calls made without inviteContact's check.
     */
    public final void startInviteActivity(Contact contact) {
        if (contact.numbers != null && !contact.numbers.isEmpty()) {
            Intent intent = new Intent(getActivity(),
                    InviteKexinActivity.class);
            intent.putExtra("contactId", contact.contactId);
            intent.putExtra("isHidden", contact.local);
            startActivityForResult(intent, 0);
        } else {
            Toast.makeText(getActivity(), ResourceIds3.inviteNoNumberToast,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Codes 1 (no number to invite) and 5 (no number to call) show a dialog with a dismiss button
     * that has no listener; other codes show nothing.
     */
    public void showErrorDialog(int errorCode) {
        switch (errorCode) {
            case 1:
                MessageDialog mDialog = new MessageDialog(getActivity());
                mDialog.setTitle(ResourceIds3.contactErrorTitle);
                mDialog.showMessage(ResourceIds3.inviteNoNumberMessage);
                mDialog.setExtraButton(ResourceIds3.errorDismiss, null);
                mDialog.show();
                break;
            case 5:
                MessageDialog mDialog5 = new MessageDialog(getActivity());
                mDialog5.setTitle(ResourceIds3.contactErrorTitle);
                mDialog5.showMessage(ResourceIds3.callNoNumberMessage);
                mDialog5.setExtraButton(ResourceIds3.errorDismiss, null);
                mDialog5.show();
                break;
            default:
                break;
        }
    }

    /**
     * With several numbers the detail screen opens so the user can choose. With one, numbers that
     * are neither China/US nor valid get an SMS-only dialog unless billing is enabled. Otherwise
     * the user's own private number is chosen through selectPhoneByQuery, and when that returns
     * null this method does nothing further.
     */
    public final void callContact(final Contact contact) {
        if (contact.numbers != null && contact.numbers.size() > 0) {

            if (contact.numbers.size() > 1) {
                openContactDetail(contact);
            } else {

                final String number = ((PhoneEntry) contact.numbers.get(0)).number;
                // All three tests must fail for the dialog: a number that passes isValidNumber, or
                // any number while billing is enabled, goes on to the phone selection.
                if (!PhoneNumberUtil.isChinaOrUsNumber(number) && !PhoneNumberUtil.isValidNumber(number) && !CallingPlans.isBillingEnabled()) {
                    MessageDialog mDialog = new MessageDialog(getActivity());
                    mDialog.setTitle(ResourceIds3.smsOnlyTitle);
                    mDialog.showMessage(ResourceIds3.smsOnlyMessage);
                    // The cancel-position button opens SMS compose to the number; the
                    // confirm-position button only closes the dialog.
                    mDialog.setCancelButton(ResourceIds3.sendSmsButton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhoneSmsUtil.openSmsComposeWithNumber(getActivity(), number);
                        }
                    });
                    mDialog.setConfirmButton(ResourceIds3.smsOnlyCancel, null);
                    mDialog.show();
                    return;
                }

                PrivatePhoneItemOfMine myPhoneBean = PhoneUtils.selectPhoneByQuery(getActivity(), "query_text", 3, number, "FriendChildContactFragment");
                if (myPhoneBean != null) {
                    // Blocks the chat only when the chosen phone's country code is not valid, is
                    // special, and differs from the country code of the target number.
                    if ((!PhoneNumberFormatUtil
                            .isCountryCodeValid(myPhoneBean.countryCode))
                            && PhoneNumberUtil.isSpecialCountryCode(myPhoneBean.countryCode)
                            && myPhoneBean.countryCode != Integer.valueOf(PhoneNumberUtil.getCountryCodeOf(number))) {
                        ToastUtil.showToast(
                                getActivity(),
                                getResources()
                                        .getString(ResourceIds3.countryCodeMismatch));
                        return;
                    }

                    String phoneNumber = myPhoneBean.phoneNumber;
                    // A chosen phone without a number falls back to the system SMS composer.
                    if (StringHelper.isEmpty(phoneNumber)) {
                        PhoneSmsUtil.openSmsComposeWithNumber(
                                getActivity(), number);
                        return;
                    }

                    // A valid country code picks openMcNumberChat, any other picks
                    // openBriveToChat; both receive the target number and the chosen own number.
                    if (PhoneNumberFormatUtil.isCountryCodeValid(myPhoneBean.countryCode)) {
                        PhoneSmsUtil.openMcNumberChat(getActivity(), number, phoneNumber, number);
                    } else {
                        PhoneSmsUtil.openBriveToChat(getActivity(), number, phoneNumber, number);
                    }
                }
                return;
            }

        } else {

            showErrorDialog(5);

        }
    }

    /**
     * Passes the contact id and its local flag; the requestCodeDetail result reloads the list when
     * the screen returns OK.
     */
    public final void openContactDetail(Contact contact) {
        Intent intent = new Intent(getActivity(), PrivateContactDetailActivity.class);
        intent.putExtra("contacts_id", contact.contactId);
        intent.putExtra("contacts_from", contact.local);
        startActivityForResult(intent, requestCodeDetail);
    }

    /**
     * Handles the three header rows behind ClickGuard's default fast-click window.
     */
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == ResourceIds2.myPhoneNumberLayout) {
            Analytics.logEvent("phone_number", "select_country_contacts_private_view");
            Analytics.logEvent("phone_number", "private_myphonenumber_click");
            Intent intent = new Intent(getActivity(),
                    PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
        } else if (id == ResourceIds2.importContactsLayout) {
            // Importing needs two steps: the explanatory permission dialog (kind 2) and then the
            // runtime contacts permission in requestContactsPermission. The analytics event below
            // is logged as soon as the check starts, whatever the outcome.
            DialogUtils.checkPermissionWithMessage(getActivity(), new PermissionCallback() {
                @Override
                public void onGranted() {
                    requestContactsPermission();
                }

                @Override
                public void onDenied() {
                }
            }, 2);
            Analytics.logEvent("Contact", "contact_private_select_import");
        } else if (id == ResourceIds2.addContactLayout) {
            Intent intent1 = new Intent(getActivity(), AddContactsActivity.class);
            intent1.putExtra("Contacts", false);
            startActivityForResult(intent1, requestCodeAddContact);
            Analytics.logEvent("Contact", "contact_private_select_create");
        }
    }

    public final void openImportContacts() {
        // Keeps the import intent in pendingIntent; the result comes back under requestCodeImport.
        pendingIntent = new Intent(getActivity(), ImportContactsActivity.class);
        startActivityForResult(pendingIntent, requestCodeImport);
    }

    /**
     * Loaders are paused before the receiver is unregistered and released last. The static
     * AppSession.isInitialized flag is cleared on every destroy of this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (contactAdapter != null) {
            contactAdapter.pauseLoaders();
        }
        // Unregistering removes every filter registered for friendReceiver on the activity; the
        // IllegalArgumentException thrown when it was never registered, as when onResume never
        // ran, is swallowed.
        try {
            getActivity().unregisterReceiver(friendReceiver);
        } catch (IllegalArgumentException e) {
        }
        AppSession.isInitialized = false;

        if (contactAdapter != null) {
            contactAdapter.releaseLoaders();
        }
    }

    /**
     * Maps a tapped row to a contact and opens its detail screen. Position 0 is the header, so
     * position p reads selectedContacts index p - 1: with five contacts, position 3 gives index 2
     * and position 5 gives index 4.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == ResourceIds2.contactListView) {
            pendingIntent = new Intent(getActivity(), FriendDetailsActivity.class);
            // This first range check uses the contactList field before it is reloaded below; a
            // null field lets the click through.
            if (position >= 0 && (contactList == null || position <= contactList.size())) {
                Analytics.logEvent("Contact", "contact_private_select_list_contact");
                Intent intent = new Intent(getActivity(), PrivateContactDetailActivity.class);
                contactList = AppSession.getInstance().getContactList();
                if (contactList != null && !contactList.isEmpty()) {
                    // selectedContacts is rebuilt from the freshly loaded list on each click so
                    // that indexes follow the current session data.
                    selectedContacts.clear();
                    addAllContacts(contactList);
                    if (position <= selectedContacts.size()) {
                        Contact contact = null;
                        // A tap on the header (position 0) asks for index -1; the exception is
                        // swallowed and contact stays null, so nothing opens.
                        try {
                            // position 0 is the list header
                            contact = selectedContacts.get(position - 1);
                        } catch (Exception e) {
                        }
                        // Re-checking the id against the list guards against a contact that the
                        // copy holds but the list no longer finds.
                        if (contact != null && contactList.getById(contact.contactId) != null) {
                            intent.putExtra("contacts_id", contact.contactId);
                            intent.putExtra("contacts_from", contact.local);
                            CMTracer.debug(logTag,
                                    "start ContactsDetailsShowActivity1 from friendactivity.contact search , hidden");
                            startActivityForResult(intent, requestCodeDetail);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the client-instance callback registered in onResume and pauses the adapter's loaders
     * while the fragment is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
        if (null != contactAdapter) {
            contactAdapter.pauseLoaders();
        }
    }

    /**
     * The handler is re-bound before the callback is registered again. initAdapter runs only on
     * the first resume; it needs the list view that onActivityCreated set up.
     */
    @Override
    public void onResume() {
        super.onResume();

        instCallback.registHandler(contactHandler);
        jucore.registInstCallback(instCallback);
        if (firstResume) {
            initAdapter();
            firstResume = false;
        }

        if (null != contactAdapter) {
            contactAdapter.resumeLoaders();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // firstResume becomes false only after a resume, so the reload runs on later starts, such
        // as returning to the screen, and not on the first one.
        if (!firstResume) {
            onConnectionReset();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConnectionReset() {
        CMTracer.info(logTag, "onRestart()");
        // The session rebuilds its contact list first; the adapter is updated only if one already
        // exists.
        contactManager.initContactList();
        contactList = contactManager.getContactList();
        if (contactAdapter != null) {
            contactAdapter.setRecentItems(false, contactList);
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceSate) {
        // The layout is inflated without being attached; initListView later relies on it
        // containing contactListView.
        return inflater.inflate(LayoutIds.friendChildContact, container, false);
    }

    // Broadcast Receiver
    public BroadcastReceiver friendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each of the four actions ends in refreshContacts, which reloads and sorts the
            // session list. Friend-data updates first bind contacts to friends when a list exists;
            // the other three also store true under the InNOFriend setting.
            String action = intent.getAction();
            if (BroadcastActions.updateFriendsData.equals(action)) {
                if (AppSession.getInstance().getContactList() != null) {
                    AppSession.getInstance().bindContactsToFriends(AppSession.getInstance().getContactList());
                }
                refreshContacts();
            } else if (BroadcastActions.updateInvitatefriendData.equals(intent.getAction())) {
                SettingDao.saveBooleanSetting
                        ("InNOFriend", true, getActivity());
                // The invite branch also loads the sorted friend list into friendList before the
                // refresh, and notifies the adapter once more afterwards.
                friendList = contactManager.getSortedFriendList();
                refreshContacts();
                contactAdapter.notifyDataSetChanged();
            } else if (BroadcastActions.updatePrivateContactInfo.equals(action)) {
                SettingDao.saveBooleanSetting
                        ("InNOFriend", true, getActivity());
                refreshContacts();
            } else if (BroadcastActions.updateCircleNewData.equals(action)) {
                SettingDao.saveBooleanSetting
                        ("InNOFriend", true, getActivity());
                refreshContacts();
            }

        }

    };

    /**
     * When checkAndRequestPermission returns false, this method stops. If the user then grants,
     * onGranted calls it again, so the check repeats and, when it returns true, the import screen
     * opens. A denial does nothing.
     */
    private void requestContactsPermission() {
        if (!checkAndRequestPermission("ChooseChatContactsActivity", "contact", true, new String[]{"android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS"}, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                requestContactsPermission();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean isNeverAsk) {
            }

        })) {
            return;
        }
        openImportContacts();
    }

    /**
     * With several numbers the detail screen opens. With one, dialable characters are kept; a
     * possible or valid result is dialed through the chosen own private phone, and anything else
     * goes to the system dialer when isShowSim is set, or to a toast when it is not.
     */
    public final void dialContact(Contact contact) {
        if ((contact.numbers != null) && (contact.numbers.size() > 0)) {
            if (contact.numbers.size() > 1) {
                openContactDetail(contact);
            } else {
                String target = PhoneNumberUtil.filterDialableChars(
                        ((PhoneEntry) contact.numbers.get(0)).number);
                if (PhoneNumberUtil.isPossibleNumber(target)
                        || PhoneNumberUtil.isValidNumber(target)) {
                    PhoneBean myPhoneBean = PhoneUtils.selectPhoneByQuery(getActivity(),
                            "query_min", 2, target, "FriendChildContactFragment");
                    // When selectPhoneByQuery returns null, nothing is dialed. The country-code
                    // mismatch check runs on the target before the leading-zero rewrite below.
                    if (myPhoneBean != null) {
                        if (PhoneNumberUtil.isSpecialCountryCode(myPhoneBean.countryCode)
                                && myPhoneBean.countryCode != Integer.valueOf(PhoneNumberUtil.getCountryCodeOf(target))) {
                            ToastUtil.showToast(
                                    getActivity(),
                                    getResources().getString(
                                            ResourceIds3.countryCodeMismatch));
                            return;
                        }
                        // local numbers with a leading 0 get the 86 country code
                        if (target.startsWith("0")
                                && (!target.startsWith("001"))) {
                            target = "86"
                                    + target.substring(1, target.length());
                        }
                        PhoneSmsUtil.dialTelviVex(myPhoneBean, getActivity(), target);
                    }
                } else {
                    // The same leading-zero rewrite applies before handing the number to the
                    // system dialer.
                    if (target.startsWith("0")
                            && (!target.startsWith("001"))) {
                        target = "86"
                                        + target.substring(1, target.length());
                    }
                    if (PhoneSmsUtil.isShowSim) {
                        PhoneSmsUtil.callNumber(getActivity(), target);
                    } else {
                        Toast.makeText(this.getActivity(), ResourceIds3.callNotSupported, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        } else {
            showErrorDialog(5);
        }

    }
}
