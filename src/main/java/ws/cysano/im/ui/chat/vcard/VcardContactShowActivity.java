/*
 * Shows a contact card received in a chat as a read-only list and lets the user call or text its
 * phone numbers or save it as a contact. onCreate binds the views, then initData parses the vCard
 * file named by the "vcardPath" extra into vcardContact and sets up the row lists, then
 * populateView turns each non-blank entry into a ContactRow and places it in the section chosen by
 * addContactRow. The title's right button opens VcardSavePopupActivity for request 1, and its
 * answer goes to saveHiddenContact or saveVisibleContact. Those methods sort the entries with
 * classifyEntries, store the contact, attach the parsed photo and broadcast a list refresh. A
 * received message with lockLevel 2 is deleted when the screen is left, through
 * handleLockedMessage or after a save, and finishedByUser keeps that from running twice.
 */
package ws.cysano.im.ui.chat.vcard;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core3.BroadcastActions;
import app.circle.FriendList;
import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.ContactRecord;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.crypto2.Md5Hasher;
import app.data.BidirectionalMap;
import app.db2.ChatGroupMessageTable;
import app.dialog2.MessageDialog;
import app.chat3.SendMsgUtil;
import app.permission.PermissionManager;
import phone.number.PhoneNumberFormatUtil;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.core2.AppSession;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.ContactLabelMaps;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.TelviVexUtil;
import app.util.StringHelper;
import app.chat.support.VCardCodec;
import app.solrarex.PhoneNumberUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class VcardContactShowActivity extends BaseActivity implements OnClickListener {
    public static String TAG = "ContactsDetailsShowActivity";
    public TextView nameText;
    public LinearLayout phoneSection;
    public List phoneRows = null;
    public LinearLayout emailSection;
    public List emailRows = null;
    public LinearLayout addressSection;
    public List addressRows = null;
    public LinearLayout urlSection;
    public List urlRows = null;
    public LinearLayout noteSection;
    public List noteRows = null;
    public LinearLayout otherSection;
    public List otherRows = null;
    /**
     * Label maps keyed by entry type; bindRow reads a BidirectionalMap from here for every row
     * type except 4.
     */
    public Map iconMap = null;
    public ContactDetails vcardContact;
    public VCardCodec vcardParser;
    public String vcardPath;
    /**
     * Raw entries of the parsed card (allItems); populateView renders them and classifyEntries
     * sorts them into typed lists when saving.
     */
    public List entries;
    public ImageView avatarView;
    public ImageView secondaryAvatarView;
    /**
     * Set once the locked-message cleanup has run or the user has closed the screen; onStop reads
     * it to skip handleLockedMessage.
     */
    public boolean finishedByUser = false;
    public int selfUserId;
    public AppSession contactManager;
    public Friend friend;
    public FriendList friendManager;
    public ContactList contactSaver;
    /**
     * Shared between a row's click handler, which stores the tapped number here, and placeCall,
     * which dials whatever number is stored.
     */
    public String phoneNumber;
    public boolean isSelf;

    public ChatGroupMessage chatMessage;
    public long msgId;
    public MsgDeleteBroadcastReceiver deleteReceiver;
    public String fromActivity;

    /**
     * One rendered line of the card, inflated from the row layout when constructed and bound at
     * once by bindRow; it uses the outer activity's inflater, resources and iconMap.
     */
    public class ContactRow {
        public int type; // entry kind, selects the section the row goes into
        public int index;
        public String value;

        public View rowView;
        public TextView labelText;
        public TextView valueText;
        public ImageView typeIcon;

        public RelativeLayout actionRowLeft;
        public RelativeLayout actionRowRight;
        public FrameLayout leftButton;
        public FrameLayout rightButton;
        public ImageView divider;

        /**
         * populateView passes the entry's index as type and its labelType as index, so type picks
         * the section and label map while index picks the label within that map.
         */
        public ContactRow(int type, int index, String value) {
            this.type = type;
            this.index = index;
            this.value = value;

            rowView = getLayoutInflater().inflate(ResourceIdsGroupG.vcardContactRow,
                    null);
            this.labelText = (TextView) rowView
                    .findViewById(ResourceIds2.rowLabelText);
            this.valueText = (TextView) rowView
                    .findViewById(ResourceIds2.rowValueText);
            this.typeIcon = (ImageView) rowView
                    .findViewById(ResourceIds2.rowTypeIcon);
            this.actionRowLeft = (RelativeLayout) rowView
                    .findViewById(ResourceIds2.rowCallArea);
            this.actionRowRight = (RelativeLayout) rowView
                    .findViewById(ResourceIds2.rowActionRight);
            this.leftButton = (FrameLayout) rowView
                    .findViewById(ResourceIds2.rowCallButton);
            this.rightButton = (FrameLayout) rowView
                    .findViewById(ResourceIds2.rowMessageButton);
            this.divider = (ImageView) rowView
                    .findViewById(ResourceIds2.rowDivider);
            bindRow();
        }

        /**
         * Shared by both action buttons of a phone row; each button's tag holds the raw number to
         * dial or text.
         */
        public OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                String num = (String) v.getTag();
                int id = v.getId();
                if (id == ResourceIds2.rowCallArea || id == ResourceIds2.rowCallButton) {
                    VcardContactShowActivity.this.phoneNumber = num;
                    VcardContactShowActivity.this.phoneNumber = PhoneNumberUtil.filterDialableChars(VcardContactShowActivity.this.phoneNumber);
                    if (PhoneNumberUtil.isPossibleNumber(VcardContactShowActivity.this.phoneNumber)) {
                        // A leading 0 that is not the 001 prefix becomes 86: "01012345678" turns
                        // into "861012345678", while "0012025550100" is kept as is.
                        if (VcardContactShowActivity.this.phoneNumber.startsWith("0") && !VcardContactShowActivity.this.phoneNumber.startsWith("001")) {
                            VcardContactShowActivity.this.phoneNumber = "86" + VcardContactShowActivity.this.phoneNumber.substring(1, VcardContactShowActivity.this.phoneNumber.length());
                        }
                        // For a possible number the app looks up one of its own phones with query
                        // "query_min" and mode 2 and dials through it; a null result means nothing
                        // is dialed.
                        PhoneBean bean = PhoneUtils.selectPhoneByQuery(VcardContactShowActivity.this, "query_min", 2, VcardContactShowActivity.this.phoneNumber, TAG);
                        if (bean != null) {
                            PhoneSmsUtil.dialTelviVex(bean, VcardContactShowActivity.this, VcardContactShowActivity.this.phoneNumber);
                        }

                    } else {
                        // Numbers judged not possible get the same prefix rewrite, then go through
                        // the SIM dialer, or show a toast when PhoneSmsUtil.isShowSim is off.
                        if (VcardContactShowActivity.this.phoneNumber.startsWith("0") && !VcardContactShowActivity.this.phoneNumber.startsWith("001")) {
                            VcardContactShowActivity.this.phoneNumber = "86" + VcardContactShowActivity.this.phoneNumber.substring(1, VcardContactShowActivity.this.phoneNumber.length());
                        }
                        if (PhoneSmsUtil.isShowSim) {
                            PhoneSmsUtil.callNumber(VcardContactShowActivity.this, VcardContactShowActivity.this.phoneNumber);
                        } else {
                            Toast.makeText(VcardContactShowActivity.this, ResourceIds3.callNotSupported, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (id == ResourceIds2.rowMessageArea || id == ResourceIds2.rowMessageButton) {
                    // Unlike the call path, the texting path keeps the number exactly as tagged,
                    // with no digit filtering or prefix rewrite.
                    VcardContactShowActivity.this.phoneNumber = num;
                    // Numbers outside China and the US are not texted directly: the dialog asks
                    // first, its confirm button opens the SMS composer, and cancel does nothing.
                    if (!PhoneNumberUtil.isChinaOrUsNumber(VcardContactShowActivity.this.phoneNumber)) {
                        final MessageDialog dialog = new MessageDialog(VcardContactShowActivity.this);
                        dialog.setTitle(ResourceIds3.smsDialogTitle);
                        dialog.showMessage(ResourceIds3.smsUnsupportedNumberMessage);
                        dialog.setConfirmButton(ResourceIds3.smsDialogConfirm, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                PhoneSmsUtil.openSmsComposeWithNumber(VcardContactShowActivity.this, VcardContactShowActivity.this.phoneNumber);
                            }
                        });
                        dialog.setCancelButton(ResourceIds3.smsDialogCancel, null);
                        dialog.show();
                    } else {
                        // For China or US numbers the app looks up one of its own private numbers;
                        // when none is found, nothing happens.
                        PrivatePhoneItemOfMine ph = PhoneUtils.selectPhoneByQuery(VcardContactShowActivity.this, "query_text", 3, VcardContactShowActivity.this.phoneNumber,
                                TAG);
                        if (ph != null) {
                            // This local shadows the field: it holds the user's own private
                            // number, while the field still holds the contact's number.
                            String phoneNumber = ph.phoneNumber;
                            // With no private number to send from, the plain SMS composer opens
                            // instead.
                            if (StringHelper.isEmpty(phoneNumber)) {
                                PhoneSmsUtil.openSmsComposeWithNumber(VcardContactShowActivity.this, VcardContactShowActivity.this.phoneNumber);
                            } else {
                                // A valid country code on the private number picks
                                // openMcNumberChat, otherwise openBriveToChat; both receive the
                                // contact number and the private number.
                                if (PhoneNumberFormatUtil.isCountryCodeValid(ph.countryCode)) {
                                    PhoneSmsUtil.openMcNumberChat(VcardContactShowActivity.this, VcardContactShowActivity.this.phoneNumber, phoneNumber, VcardContactShowActivity.this.phoneNumber);
                                } else {
                                    PhoneSmsUtil.openBriveToChat(VcardContactShowActivity.this, VcardContactShowActivity.this.phoneNumber, phoneNumber, VcardContactShowActivity.this.phoneNumber);
                                }
                            }
                        }
                    }
                }
            }
        };

        public final void bindRow() {
            String labelResName = null;
            // Type 4 has no label map, so its label is the fixed "other" string; every other type
            // needs an entry in iconMap for the lookup to succeed.
            if (type != 4) {
                // get the resource label name
                labelResName = ((BidirectionalMap) iconMap.get(type)).getNameById(index);
            } else {
                Resources resource = getResources();
                labelResName = resource.getString(ResourceIds3.otherLabel);
            }
            labelText.setText(labelResName);

            // set up buttons

            if (type == 0) {
                // Only phone rows (type 0) get the call and message actions; no click handler is
                // attached to rows of other types.
                actionRowRight.setVisibility(View.VISIBLE);
                leftButton.setOnClickListener(clickListener);
                leftButton.setTag(value);
                rightButton.setTag(value);
                rightButton.setOnClickListener(clickListener);
            }
            valueText.setText(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.vcardContactShow);

        setTitleText(getString(ResourceIds3.vcardTitle));
        findViewById(ResourceIds2.titleRightButton).setVisibility(View.VISIBLE);
        TextView textView = (TextView) findViewById(ResourceIds2.titleRightText);
        textView.setText(getString(ResourceIds3.vcardSave));

        // Views must be bound before populateView fills them, and initData must run before the
        // receiver is built because it sets msgId and chatMessage.
        bindViews();
        initData();
        populateView();

        // The receiver is built from the message this card came from and is unregistered in
        // onDestroy.
        deleteReceiver = new MsgDeleteBroadcastReceiver(this, msgId, chatMessage);
        deleteReceiver.registerFilters();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(deleteReceiver);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // The back button already calls handleLockedMessage and sets finishedByUser before
        // finish(), and a save that deleted the message sets it too, so this skips a second run.
        // Leaving any other way still triggers the cleanup.
        if (!finishedByUser) {
            handleLockedMessage();
        }
        super.onStop();
    }

    /**
     * Deletes the message when it was received (isSelf 0) and has lockLevel 2, from the local
     * table and through SendMsgUtil.sendDeleteMsg with kexinId parsed as a long.
     */
    private void handleLockedMessage() {
        if (chatMessage != null) {
            if (chatMessage.isSelf == 0) { // received
                if (chatMessage.lockLevel == 2) {
                    ChatGroupMessageTable.deleteMessageByMsgId(chatMessage.jucoreMsgId, chatMessage.kexinId, chatMessage.isSelf, this, chatMessage); // delete
                    SendMsgUtil.sendDeleteMsg(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
                }
            }
        }
        // Result 12 is set on every call, whether or not anything was deleted.
        setResult(12);
    }

    /**
     * Reads the launch extras, parses the card and prepares the per-section row lists; a card that
     * fails to parse or yields null becomes an empty ContactDetails, so later code can read its
     * fields directly.
     */
    private void initData() {
        vcardParser = new VCardCodec();
        vcardPath = getIntent().getStringExtra("vcardPath");
        isSelf = getIntent().getBooleanExtra("self", false);
        chatMessage = (ChatGroupMessage) (getIntent().getSerializableExtra("cgm"));
        msgId = getIntent().getLongExtra("msgId", -1);
        fromActivity = getIntent().getStringExtra("fromActivity");
        try {
            vcardContact = vcardParser.importVCard(vcardPath, this);
        } catch (IOException e) {
            CMTracer.info(TAG, "parse vcard exception e = " + e.getLocalizedMessage());
            vcardContact = new ContactDetails();
        }
        if (vcardContact == null) {
            vcardContact = new ContactDetails();
        }
        entries = vcardContact.allItems;

        // Session gives the current user, the friend list and the app contact store that
        // saveHiddenContact writes to.
        contactManager = AppSession.getOrCreateInstance(this);
        selfUserId = contactManager.getUserId();
        friendManager = contactManager.getFriendList();
        friend = friendManager.getFriend(vcardContact.friendId);
        contactSaver = contactManager.getContactList();

        phoneRows = new ArrayList();
        emailRows = new ArrayList();
        addressRows = new ArrayList();
        urlRows = new ArrayList();
        noteRows = new ArrayList();
        otherRows = new ArrayList();
        iconMap = ContactLabelMaps.getDefaultLabels(this);
        // The save button is already visible from onCreate; the check below runs last, so a
        // non-empty "fromActivity" extra hides it even for a card that is not the user's own.
        if(!isSelf){
            findViewById(ResourceIds2.titleRightButton).setVisibility(View.VISIBLE);
        }
        if(!StringHelper.isEmpty(fromActivity)){
            findViewById(ResourceIds2.titleRightButton).setVisibility(View.GONE);
        }
        // The "isHiddenContact" extra overrides whatever local flag the parsed card carried.
        vcardContact.local = getIntent().getBooleanExtra("isHiddenContact", false);
    }

    private void bindViews() {
        nameText = (TextView) findViewById(ResourceIds2.vcardNameText);
        findViewById(ResourceIds2.titleBackButton).setOnClickListener(this);
        findViewById(ResourceIds2.titleRightButton).setOnClickListener(this);
        phoneSection = (LinearLayout) findViewById(ResourceIds2.vcardPhoneSection);
        emailSection = (LinearLayout) findViewById(ResourceIds2.vcardEmailSection);
        addressSection = (LinearLayout) findViewById(ResourceIds2.vcardAddressSection);
        urlSection = (LinearLayout) findViewById(ResourceIds2.vcardUrlSection);
        noteSection = (LinearLayout) findViewById(ResourceIds2.vcardNoteSection);
        otherSection = (LinearLayout) findViewById(ResourceIds2.vcardOtherSection);
        avatarView = (ImageView) findViewById(ResourceIds2.vcardAvatarImage);
        secondaryAvatarView = (ImageView) findViewById(ResourceIds2.vcardSecondaryAvatarImage);
    }

    /**
     * Appends a row to the section for its type and reveals that section on its first row; types
     * outside 0 to 5 are dropped without being shown.
     */
    public final void addContactRow(ContactRow contactRow) {
        switch(contactRow.type) {
        case 0: // phone
            {
                if (phoneSection.getVisibility() != View.VISIBLE) {
                    phoneSection.setVisibility(View.VISIBLE);
                }
                phoneRows.add(contactRow);
                phoneSection.addView(contactRow.rowView);
                phoneRows.size();
                break;
            }
        case 1: // email
            {
                if (emailSection.getVisibility() != View.VISIBLE) {
                    emailSection.setVisibility(View.VISIBLE);
                }
                emailRows.add(contactRow);
                emailSection.addView(contactRow.rowView);
                emailRows.size();
                break;
            }
        case 3: // address
            {
                if (addressSection.getVisibility() != View.VISIBLE) {
                    addressSection.setVisibility(View.VISIBLE);
                }
                addressRows.add(contactRow);
                addressSection.addView(contactRow.rowView);
                addressRows.size();
                break;
            }
        case 2: // im / url
            {
                if (urlSection.getVisibility() != View.VISIBLE) {
                    urlSection.setVisibility(View.VISIBLE);
                }
                urlRows.add(contactRow);
                urlSection.addView(contactRow.rowView);
                urlRows.size();
                break;
            }
        case 5: // event
            {
                if (noteSection.getVisibility() != View.VISIBLE) {
                    noteSection.setVisibility(View.VISIBLE);
                }
                noteRows.add(contactRow);
                noteSection.addView(contactRow.rowView);
                noteRows.size();
                break;
            }
        case 4: // other
            {
                if (otherSection.getVisibility() != View.VISIBLE) {
                    otherSection.setVisibility(View.VISIBLE);
                }
                otherRows.add(contactRow);
                otherSection.addView(contactRow.rowView);
                otherRows.size();
                break;
            }
        default:
            {
                break;
            }
        }
    }

    /**
     * Calls the stored phoneNumber through PrivateCallActivity, using the app phone in the
     * intent's "phone_item" extra. It goes on only when requestPermissions returns true; onGranted
     * calls this method again with the same intent, and a denial does nothing.
     */
    public final void placeCall(final Intent intent) {
        String [] permissionList = null;
        // Android 13 and later need only the microphone; older versions also ask for storage
        // access.
        if(PermissionManager.isAndroid13OrLater()){
            permissionList = new String[]{Manifest.permission.RECORD_AUDIO};
        }else{
            permissionList = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (requestPermissions("VcardContactShowActivityClickCall", "microphone", true, permissionList, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult permissionResult) {
                placeCall(intent);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult permissionResult, boolean isDialog) {
            }
        })) {
            final PhoneBean phoneData = intent.getParcelableExtra("phone_item");
            // A phone item whose filterString is "is_show_sim" means the SIM dialer instead of a
            // private call, and the method stops there.
            if (!StringHelper.isEmpty(phoneData.filterString) && phoneData.filterString.equals("is_show_sim")) {
                if (PhoneSmsUtil.isShowSim) {
                    PhoneSmsUtil.callNumber(this, phoneNumber);
                } else {
                    Toast.makeText(this, ResourceIds3.callNotSupported, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // The call screen opens only when showLoginRequiredAlert returns false.
            if (!PhoneUtils.showLoginRequiredAlert(this)) {
                Intent callIntent = new Intent(this, PrivateCallActivity.class);
                // With a valid country code on the app phone, the contact number is passed without
                // separators and its country code is derived from the number itself.
                if (PhoneNumberFormatUtil.isCountryCodeValid(phoneData.countryCode)) {
                    String format = PhoneNumberFormatUtil.formatNumberNoSeparator(phoneNumber);
                    callIntent.putExtra("phoneNumber", format);
                    callIntent.putExtra("targetCountryCode", String.valueOf(PhoneNumberFormatUtil.getCountryCode(phoneNumber)));
                    callIntent.putExtra("localCountryCode", String.valueOf(phoneData.countryCode));
                    callIntent.putExtra("localNumber", phoneData.phoneNumber);
                } else {
                    // normalize the number to a "86" or "1" prefix
                    String vcNumber = phoneNumber;
                    // Otherwise the number gets a "86" or "1" prefix: "8613800138000" and
                    // "+8613800138000" both become "8613800138000", and "+12025550100" becomes
                    // "12025550100".
                    String vnNumberPrefix = "86";
                    if (vcNumber.startsWith("86")) {
                        vcNumber = vcNumber.substring(2, vcNumber.length()).trim();
                    } else if (vcNumber.startsWith("+86")) {
                        vcNumber = vcNumber.substring(3, vcNumber.length()).trim();
                    } else if (vcNumber.startsWith("+1")) {
                        vnNumberPrefix = "1";
                        vcNumber = vcNumber.substring(2, vcNumber.length()).trim();
                    } else {
                        // Without a known prefix the app domain decides: outside "CN" the prefix
                        // is 1 and a leading 1 is dropped first, so "12025550100" stays the same;
                        // in "CN" the prefix is 86, so "13800138000" becomes "8613800138000".
                        if (!"CN".equals(PhoneSmsUtil.getDomainName(this))) {
                            if (vcNumber.startsWith("1")) {
                                vnNumberPrefix = "1";
                                vcNumber = vcNumber.substring(1, vcNumber.length()).trim();
                            } else {
                                vnNumberPrefix = "1";
                            }
                        }
                    }
                    vcNumber = vnNumberPrefix + vcNumber;

                    callIntent.putExtra("phoneNumber", vcNumber);
                    callIntent.putExtra("targetCountryCode", vnNumberPrefix);
                    callIntent.putExtra("localCountryCode", String.valueOf(phoneData.countryCode));
                    callIntent.putExtra("localNumber", phoneData.phoneNumber);
                }

                startActivity(callIntent);
            }
        }
    }

    /**
     * Request 1 is the save popup; for request 11 the returned intent goes to placeCall.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if ("saveHiddenContact".equals(result)) {
                    saveHiddenContact();
                } else if ("saveVisibleContact".equals(result)) {
                    saveVisibleContact();
                }
                // After a save, the same locked-message deletion as in handleLockedMessage runs,
                // and finishedByUser keeps onStop from running it again.
                if (chatMessage != null) {
                    if (chatMessage.isSelf == 0) { // received
                        if (chatMessage.lockLevel == 2) {
                            ChatGroupMessageTable.deleteMessageByMsgId(chatMessage.jucoreMsgId, chatMessage.kexinId, chatMessage.isSelf, this, chatMessage); // delete
                            SendMsgUtil.sendDeleteMsg(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
                            setResult(12);
                            finishedByUser = true;
                        }
                    }
                }

            }
            break;
        case 11:
            if (RESULT_OK == resultCode) {
                placeCall(data);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Back runs the locked-message cleanup itself and sets the flag before finishing; the right
     * title button opens the save popup for request 1.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.titleBackButton) {
            handleLockedMessage();
            finishedByUser = true;
            finish();
        } else if (id == ResourceIds2.titleRightButton) {
            Intent intent = new Intent(VcardContactShowActivity.this, VcardSavePopupActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    public final void populateView() {
        showAvatar();
        nameText.setText(vcardContact.getDisplayName(this));
        // Entries with a blank number are skipped.
        if (entries != null && entries.size() != 0) {
            Iterator etor = entries.iterator();

            while (etor.hasNext()) {
                PhoneEntry entry = (PhoneEntry) etor.next();
                if (!StringHelper.isEmpty(entry.number.trim())) {
                    ContactRow contactRow = new ContactRow(entry.index, entry.labelType, entry.number);
                    addContactRow(contactRow);
                    // The row whose entry equals the list's last element loses its divider; if
                    // that last entry is blank, no row is made for it and every divider stays
                    // visible.
                    if (entry.equals(entries.get(entries.size() - 1))) {
                        contactRow.divider.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Copies each entry with a non-blank number into the typed lists of vcardContact, which the
     * save methods read.
     */
    public final void classifyEntries() {
        if (entries == null || entries.size() == 0) {
            return ;
        }

        Iterator etor = entries.iterator();

        while (etor.hasNext()) {
            PhoneEntry entry = (PhoneEntry) etor.next();
            if (!StringHelper.isEmpty(entry.number.trim())) {
                classifyEntry(entry, vcardContact);
            }
        }
    }

    /**
     * Sorts one entry by its index: 0, 1, 2 and 5 go to the number, email, im and event lists; 4
     * overwrites the note, so the last such entry wins; 3 becomes a ContactRecord with the text as
     * label and labelType as count; other indexes are ignored.
     */
    public final void classifyEntry(PhoneEntry entry, ContactDetails contact) {

        switch(entry.index) {
        case 5:
            contact.events.add(entry);
            break;
        case 0:
            contact.numbers.add(entry);
            break;
        case 4:
            contact.note = entry.number;
            break;
        case 1:
            contact.emails.add(entry);
            break;
        case 3:
            ContactRecord record = new ContactRecord();
            record.label = entry.number;
            record.count = entry.labelType;
            contact.addresses.add(record);
            break;
        case 2:
            contact.ims.add(entry);
            break;
        default:
            break;
        }
    }

    /**
     * Saves the card to the app contact store. Each phone number gets encodedNumber set to the MD5
     * of its digits, a space, and the MD5 of those digits with the country prefix stripped;
     * numbers with no digits keep their current encodedNumber.
     */
    public final void saveHiddenContact() {
        classifyEntries();

        // encode every phone
        Md5Hasher encoder = new Md5Hasher();
        for (int i = 0; i < vcardContact.numbers.size(); i++) {
            String origNum = ((PhoneEntry)vcardContact.numbers.get(i)).number;
            String roughNum = TelviVexUtil.extractDigits(origNum);
            if (!StringHelper.isEmpty(roughNum)) {
                String firstHalf = encoder.md5ToString(roughNum.getBytes());
                String secondHalf = " " + encoder.md5ToString(TelviVexUtil.stripCountryPrefix(
                        roughNum,
                        Jucore.getInstance().getPhoneNumberParser().GetCountryCode(roughNum)
                        ).getBytes());
                ((PhoneEntry)vcardContact.numbers.get(i))
                .encodedNumber = firstHalf + secondHalf;
            }
        }

        long id = contactSaver.addContact(
                vcardContact.getDisplayName(this),
                "", "", "",
                vcardContact,
                vcardContact,
                this // Context
                );

        // A result of -1 means nothing was stored, so no photo is attached and no toast is shown;
        // the broadcast and finish happen either way.
        if (id != -1) {
            attachAvatar(id, true);
            Toast.makeText(this, ResourceIds3.contactSaved, Toast.LENGTH_SHORT).show();
        }

        sendContactsUpdateBroadcast();

        finish();
    }

    /**
     * Looks up the saved contact in the app store when isKexinContact is true, otherwise in the
     * system contacts, and gives it the photo parsed from the card; nothing happens when the
     * contact or the photo is missing.
     */
    public final void attachAvatar(long id, boolean isKexinContact) {
        Contact systemContact = null;

        if (isKexinContact) {
            systemContact = contactSaver.getById(id);
        } else {
            systemContact = SystemContactsAccess.getSimpleContactById(this, id);
        }

        if (  vcardParser.photoBytes != null ) {
            if (systemContact != null) {
                systemContact.setPhoto(vcardParser.photoBytes, this);
            }
        }
    }

    public final void saveVisibleContact() {
        classifyEntries();

        // The returned value is used as the system contact id for the photo; -1 skips the photo
        // and the toast.
        long id = SystemContactsAccess.getCountFor(this, vcardContact);
        if (id != -1) {
            attachAvatar(id, false);
            Toast.makeText(this, ResourceIds3.contactSaved, Toast.LENGTH_SHORT).show();
        }

        sendContactsUpdateBroadcast();
        finish();
    }

    /**
     * Sends two refresh signals: an intent limited to this app's package by setPackage, and the
     * app's updatePrivateContactInfo broadcast.
     */
    public final void sendContactsUpdateBroadcast(){
        CMTracer.info("BCM", "send ACTION_UPDATE_CONTACTSLIST_FROM_MESSAGE");
        Intent intent = new Intent();
        intent.setAction("action_update_contactslist_from_message");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        BroadcastActions.sendBroadcast(BroadcastActions.updatePrivateContactInfo, VcardContactShowActivity.this);
    }

    /**
     * Decodes the card photo on the calling thread and sets a rounded version through
     * avatarView.post; an empty photo or one that fails to decode leaves the avatar unchanged.
     */
    public final void showAvatar() {
        if (vcardParser.photoBytes == null || vcardParser.photoBytes.length <= 0) {
            return ;
        }

        final Bitmap bitmap = BitmapFactory.decodeByteArray(vcardParser.photoBytes, 0, vcardParser.photoBytes.length, null);
        avatarView.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {

                    avatarView.setImageBitmap(BitmapUtil2.toRoundedBitmap(bitmap, 2000));
                }
            }

        });


    }

}
