/*
 * Builds a form for entering a new contact (a name, a note, a photo and any number of phone,
 * email, website, address, date and extra-note rows), then stores it in the app's own contact list
 * or, when started with the "Contacts" extra, through SystemContactsAccess. onCreate binds the
 * views and then seeds one phone row and one email row; all inputs share one TextWatcher that
 * shows the save button only while hasInput finds a non-empty field. Saving runs collectContact on
 * a worker thread and reports to the main-thread Handler with message 3 on success or 4 on
 * failure, and success ends the activity with the new contact id as its result. The photo comes
 * from a chain of activity results (a portrait chooser, then camera or album, then a crop screen)
 * whose bytes wait in photoBytes until the save writes them.
 */
package ws.cysano.im.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.Analytics2;
import app.core3.BroadcastActions;
import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.ContactRecord;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.crypto2.Md5Hasher;
import app.data.BidirectionalMap;
import app.dialog2.MessageDialog;
import gallery.GalleryUtil;
import app.permission.PermissionManager;
import app.solrarex.PhoneNumberUtil;
import app.search.ContactSearchUtil;
import app.core2.AppSession;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.ContactLabelMaps;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhotoUtil;
import app.util.TelviVexUtil;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ws.cysano.im.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AddContactsActivity extends BaseActivity implements OnClickListener {
    private RelativeLayout saveButton;
    private TextView titleText;
    private RelativeLayout numberRow;
    private boolean ignored;
    private EditText nameInput, noteInput;
    private ImageView headImage;
    /**
     * Bytes returned by the crop screen; null means no photo, and saving hands them on only when
     * non-null.
     */
    private byte[] photoBytes;
    private String initialNumber;
    /**
     * Read from the "Contacts" intent extra. When true, the note row is hidden, hasInput ignores
     * the note, no analytics event is sent, and the contact goes through SystemContactsAccess
     * instead of the app list.
     */
    private boolean fromContacts = false;
    /*
     * request code
     */
    private final int requestCamera = 5;
    /**
     * Together with requestCamera, these codes key the switch in onActivityResult and must stay
     * distinct; requestCamera starts the portrait chooser, not the camera itself.
     */
    private final int requestTakePhoto = 6;
    private final int requestChoosePhoto = 7;
    private final int requestCrop = 8;
    /**
     * Reused for three things in turn: the camera output path, the resolved album path, and the
     * cache path written during save.
     */
    private String photoPath;
    /**
     * First saved phone number, set on the worker thread and read by the handler when the activity
     * finishes; cleared after a failed save.
     */
    private String invitePhone;
    private long contactId;
    private LoadingDialog progressDialog;
    /**
     * Sent to the portrait chooser as "selectedPhoto"; set after a successful crop and cleared
     * when the photo is deleted.
     */
    private boolean hasPhoto = false;

    /**
     * Per-type row lists kept in step with the container views below. addRow and removeRowView
     * always change a list and its container together. The lists stay null until initData runs,
     * which is why hasInput checks them for null.
     */
    private List phoneItems = null, emailItems = null, addressItems = null, websiteItems = null, dateItems = null, extraItems = null;
    private LinearLayout phoneContainer, emailContainer, addressContainer, websiteContainer, dateContainer, extraContainer;
    private ImageView phoneAddButton, emailAddButton, addressAddButton, websiteAddButton, dateAddButton, extraAddButton;

    /**
     * Maps a row type to a BidirectionalMap of label ids and localized names; type 4 is never
     * looked up, because extra rows use fixed strings.
     */
    private Map typeConfigs = null;
    private ContactList contactStore;
    private AppSession accountHelper;
    /**
     * Shared between openPicker and the date dialog callback. The month is zero-based while being
     * passed into the dialog and one-based after onDateSet has run.
     */
    private int birthYear, birthMonth, birthDay;
    /**
     * Most recently created row; initData uses it to prefill the seeded phone row.
     */
    private ContactRow lastRow = null;
    private String pickResult;

    private void initData() {
        accountHelper = AppSession.getOrCreateInstance(AddContactsActivity.this);
        contactStore = accountHelper.getContactList();

        // Without a contact list nothing can be stored, so the activity closes before any row is
        // built.
        if (contactStore == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        initialNumber = intent.getStringExtra("number");
        fromContacts = intent.getBooleanExtra("Contacts", false);
        // Both branches set the same title; only the visibility of the note row differs.
        if (fromContacts) {
            titleText.setText(R.string.contactsIn_AddContactsActivity);
            numberRow.setVisibility(View.GONE);
        } else {
            titleText.setText(R.string.contactsIn_AddContactsActivity);
            numberRow.setVisibility(View.VISIBLE);
        }

        phoneItems = new ArrayList();
        emailItems = new ArrayList();
        addressItems = new ArrayList();
        websiteItems = new ArrayList();
        dateItems = new ArrayList();
        extraItems = new ArrayList();

        // Must be loaded before the first ContactRow, because getTypeId and ContactRow.bind both
        // read typeConfigs.
        typeConfigs = ContactLabelMaps.getLocalizedLabels(this);

        lastRow = new ContactRow(0, getTypeId(0));// 电话
        addRow(lastRow);
        // addRow has already put the row in phoneItems, so the watcher fired by setText finds the
        // number and turns the save button on.
        if (!StringHelper.isEmpty(initialNumber)) {
            lastRow.input.setText(initialNumber);
        }
        lastRow = new ContactRow(1, getTypeId(1));// 邮箱
        addRow(lastRow);
    }

    /**
     * Must run before initData, which writes titleText and numberRow and attaches rows to the
     * containers found here. The save button starts disabled until some field has text.
     */
    private void bindViews() {
        saveButton = (RelativeLayout) findViewById(R.id.add_contacts_done);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.common_title_name);
        nameInput = (EditText) findViewById(R.id.addcontacts_contactsname);
        nameInput.addTextChangedListener(textWatcher);
        headImage = (ImageView) findViewById(R.id.add_contacts_headImage);
        headImage.setOnClickListener(this);
        numberRow = (RelativeLayout) findViewById(R.id.dd_manual_number);
        noteInput = (EditText) findViewById(R.id.addcontacts_contactsnumner);
        noteInput.addTextChangedListener(textWatcher);

        phoneContainer = (LinearLayout) findViewById(R.id.add_contacts_container_phone);
        emailContainer = (LinearLayout) findViewById(R.id.add_contacts_container_email);
        addressContainer = (LinearLayout) findViewById(R.id.add_contacts_container_address);
        websiteContainer = (LinearLayout) findViewById(R.id.add_contacts_container_website);
        dateContainer = (LinearLayout) findViewById(R.id.add_contacts_container_date);
        extraContainer = (LinearLayout) findViewById(R.id.add_contacts_container_extra);

        phoneAddButton = (ImageView) findViewById(R.id.add_contacts_btn_plus_phone);
        phoneAddButton.setOnClickListener(this);
        emailAddButton = (ImageView) findViewById(R.id.add_contacts_btn_plus_email);
        emailAddButton.setOnClickListener(this);
        addressAddButton = (ImageView) findViewById(R.id.add_contacts_btn_plus_address);
        addressAddButton.setOnClickListener(this);
        websiteAddButton = (ImageView) findViewById(R.id.add_contacts_btn_plus_website);
        websiteAddButton.setOnClickListener(this);
        dateAddButton = (ImageView) findViewById(R.id.add_contacts_btn_plus_date);
        dateAddButton.setOnClickListener(this);
        extraAddButton = (ImageView) findViewById(R.id.add_contacts_btn_plus_extra);
        extraAddButton.setOnClickListener(this);
    }

    /**
     * Shared by the name and note fields and by every row's input and sub-label, so typing
     * anywhere re-runs hasInput. The button's visibility follows its enabled flag, and both change
     * only when the result flips.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (hasInput()) {
                if (!saveButton.isEnabled()) {
                    saveButton.setEnabled(true);
                    saveButton.setVisibility(View.VISIBLE);
                }
            } else if (saveButton.isEnabled()) {
                saveButton.setEnabled(false);
                saveButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, and bindViews before initData.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_contacts);
        bindViews();
        initData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Dismissed before super so the loading dialog is not left attached to a destroyed window.
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Looks the just-saved contact up again by id, in the app list when isLocal is true and among
     * system contacts otherwise, then gives it photoBytes. If there is no photo or no contact is
     * found, it does nothing. It is called from the save worker thread.
     */
    private void saveAvatar(long conId, boolean isLocal) {
        Contact contact;
        if (isLocal) {
            contact = contactStore.getById(conId);
        } else {
            contact = SystemContactsAccess.getSimpleContactById(this, conId);
        }
        if (photoBytes != null && contact != null) {
            contact.setPhoto(photoBytes, this);
        }
    }

    /*
     * Handler
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Receives the worker's outcome on the main thread. Message 3 carries the new id and
            // closes the activity with a result; message 4 means nothing was stored and leaves the
            // form open for another try.
            switch (msg.what) {
            case 3:
                dismissDialog();
                BroadcastActions.sendBroadcast(BroadcastActions.updatePrivateContactInfo, AddContactsActivity.this);
                contactId = msg.getData().getLong("id");
                ignored = msg.getData().getBoolean("isHidden");
                // The phone number goes back to the caller only when one was saved and both the
                // channel check and PhoneSmsUtil.isShowSim hold; otherwise the result carries just
                // the contact id.
                if (!StringHelper.isEmpty(invitePhone)) {
                    if (ContactSearchUtil.isOutsideStoreChannel(AddContactsActivity.this) && PhoneSmsUtil.isShowSim) {
                        finishWithResult(invitePhone);
                    } else {
                        finishWithResult(null);
                    }
                } else {
                    finishWithResult(null);
                }
                break;
            case 4:
                // Cleared so a number from the failed attempt cannot reach a later result.
                invitePhone = null;
                dismissDialog();
                // The same toast covers every failure, including exceptions caught inside
                // saveContact.
                Toast.makeText(AddContactsActivity.this, R.string.msg_databaseFull, Toast.LENGTH_SHORT).show();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {

        // Rapid repeated taps are dropped here, before any branch runs.
        if (ClickGuard.isFastClick()) {
            return;
        }

        int id = v.getId();

        if (id == R.id.add_contacts_done) {
            // Save button
            validateAndSave();
        } else if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.add_contacts_headImage) {
            pickHeadPhoto();
        } else if (id == R.id.add_contacts_btn_plus_phone) {
            // Each plus button builds a row of its type with the next default label id from
            // getTypeId. It is computed before addRow, so it counts only the existing rows. The
            // extra row always uses 0, because bind gives it fixed strings.
            lastRow = new ContactRow(0, getTypeId(0));
            addRow(lastRow);
        } else if (id == R.id.add_contacts_btn_plus_email) {
            lastRow = new ContactRow(1, getTypeId(1));
            addRow(lastRow);
        } else if (id == R.id.add_contacts_btn_plus_address) {
            lastRow = new ContactRow(3, getTypeId(3));
            addRow(lastRow);
        } else if (id == R.id.add_contacts_btn_plus_website) {
            lastRow = new ContactRow(2, getTypeId(2));
            addRow(lastRow);
        } else if (id == R.id.add_contacts_btn_plus_date) {
            lastRow = new ContactRow(5, getTypeId(5));
            addRow(lastRow);
        } else if (id == R.id.add_contacts_btn_plus_extra) {
            lastRow = new ContactRow(4, 0);
            addRow(lastRow);
        }
    }

    /**
     * The extra plus button hides after one extra row. The date plus button hides once there are
     * as many date rows as date label ids: with three ids, adding the third date row hides it.
     * Since getTypeId hands out successive ids, each date label is used once.
     */
    private void addRow(ContactRow row) {
        switch (row.type) {
        case 0:
            phoneItems.add(row);
            phoneContainer.addView(row.row);
            break;
        case 1:
            emailItems.add(row);
            emailContainer.addView(row.row);
            break;
        case 2:
            websiteItems.add(row);
            websiteContainer.addView(row.row);
            break;
        case 3:
            addressItems.add(row);
            addressContainer.addView(row.row);
            break;
        case 4:
            extraItems.add(row);
            extraContainer.addView(row.row);
            if (extraItems.size() >= 1) {
                extraAddButton.setVisibility(View.GONE);
            }
            break;
        case 5:
            dateItems.add(row);
            dateContainer.addView(row.row);
            int dateTypeCount = ((BidirectionalMap) typeConfigs.get(5)).getIds().size();
            if (dateItems.size() >= dateTypeCount) {
                dateAddButton.setVisibility(View.GONE);
            }
            break;
        }
    }

    /***
     * 修改联系人头像
     */
    private void pickHeadPhoto() {
        if (ClickGuard.isFastClick()) {// 为授权，在授权窗口点击 button 的时候，会再次进入该函数
            return;
        }
        // requestPermissions returns whether the permissions are already held. If they are not,
        // onGranted calls this method again after the user grants them, and a denial does nothing.
        // Android 13 and later ask only for the camera; earlier versions also ask for storage
        // access.
        boolean granted = requestPermissions("AddContactsActivityClickHeadImg", "camera", true, PermissionManager.isAndroid13OrLater() ? new String[]{Manifest.permission.CAMERA} : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.PermissionCallback() {
            @Override public void onGranted(PermissionManager.PermissionResult result) { pickHeadPhoto(); }
            @Override public void onDenied(PermissionManager.PermissionResult result, boolean hasHandled) { }
        });
        if (!granted) {
            return;
        }

        // The chooser reports its choice back under requestCamera, and onActivityResult then
        // starts the camera or the album, or clears the photo.
        Intent intentAvatar = new Intent(AddContactsActivity.this, AddPortraitActivity.class);
        intentAvatar.putExtra("from", "AddContactsActivity");
        intentAvatar.putExtra("selectedPhoto", this.hasPhoto);
        startActivityForResult(intentAvatar, requestCamera);
    }

    /**
     * Nothing happens when every field is empty. When adding to the app list while that list is
     * still empty, a confirmation dialog appears first and saving starts only from its button;
     * otherwise saveContact runs at once.
     */
    private void validateAndSave() {
        if (!fromContacts) {
            Analytics2.trackEvent(this, "Validate");
        }
        if (!hasInput()) {
            return;
        }
        if (!fromContacts && contactStore.isEmpty()) {
            MessageDialog firstContactDialog = new MessageDialog(this);
            firstContactDialog.setTitle(R.string.dlg_title_prompt);
            firstContactDialog.showMessage(R.string.consumer_firstPrivate_Confirm_text);
            firstContactDialog.alignMessageLeft();
            firstContactDialog.setExtraButton(R.string.consumer_firstPrivate_Confirm_button, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveContact();
                }
            });
            firstContactDialog.show();
            return;
        }
        saveContact();
    }

    /**
     * Mirror of addRow. It removes the row from its list and container and shows again a plus
     * button that addRow hid, once the count drops below that type's limit.
     */
    private void removeRowView(ContactRow row) {
        switch (row.type) {
        case 0:
            phoneItems.remove(row);
            phoneContainer.removeView(row.row);
            break;
        case 1:
            emailItems.remove(row);
            emailContainer.removeView(row.row);
            break;
        case 2:
            websiteItems.remove(row);
            websiteContainer.removeView(row.row);
            break;
        case 3:
            addressItems.remove(row);
            addressContainer.removeView(row.row);
            break;
        case 4:
            extraItems.remove(row);
            extraContainer.removeView(row.row);
            if (extraItems.size() < 1) {
                extraAddButton.setVisibility(View.VISIBLE);
            }
            break;
        case 5:
            dateItems.remove(row);
            dateContainer.removeView(row.row);

            int dateTypeSize = ((BidirectionalMap) typeConfigs.get(5)).getIds().size();
            if (dateItems.size() < dateTypeSize) {
                dateAddButton.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    /**
     * One editable row holding an inflated view, a label, a sub-label, an input and a remove
     * button. type picks the list and container, as wired in onClick: 0 phone, 1 email, 2 website,
     * 3 address, 4 extra, 5 date. valueIndex holds a label id from typeConfigs, not a position in
     * its name list.
     */
    public class ContactRow {
        int type;
        int valueIndex;
        TextView label;
        TextView subLabel;
        EditText input;
        View row;
        ImageView removeButton;

        public ContactRow(int type, int valueIndex) {
            this.type = type;
            this.valueIndex = valueIndex;

            // Inflated with no parent; addRow attaches the view to a container afterwards.
            row = getLayoutInflater().inflate(R.layout.item_add_contact_row, null);
            label = (TextView) row.findViewById(R.id.add_contacts_label);
            subLabel = (TextView) row.findViewById(R.id.add_contacts_sublabel);
            input = (EditText) row.findViewById(R.id.add_contacts_input);
            // Both views feed the shared watcher, because date rows keep their value in the
            // sub-label.
            input.addTextChangedListener(textWatcher);
            subLabel.addTextChangedListener(textWatcher);
            removeButton = (ImageView) row.findViewById(R.id.add_contact_remove_btn);
            removeButton.setOnClickListener(clickListener);
            bind();
        }

        /**
         * Extra rows get fixed label and hint strings. Other rows take the label from the name of
         * valueIndex and the hint from currentKey. Date rows hide the input and show a tappable
         * sub-label instead, and their label gets no listener, so a date label cannot be changed.
         * Phone rows get a phone keypad. bind runs again after a label change to refresh the text
         * and hint.
         */
        private void bind() {
            if (type == 4) {// type:备注
                String hint = getResources().getString(R.string.type_otherNote);
                String hint2 = getResources().getString(R.string.dd_hint_additionnal_notes);
                input.setHint(hint2);
                label.setText(hint);

            } else {
                String text = ((BidirectionalMap) typeConfigs.get(type)).getNameById(valueIndex);// 标题
                String hint = ((BidirectionalMap) typeConfigs.get(type)).currentKey;
                label.setText(text);
                input.setHint(hint);

                label.setOnClickListener(clickListener);
                if (type == 5) {
                    label.setOnClickListener(null);
                    subLabel.setOnClickListener(clickListener);
                    input.setVisibility(View.GONE);
                    subLabel.setVisibility(View.VISIBLE);
                    subLabel.setHint(hint);
                }
                if (type == 0) {
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                }
            }
        }

        private OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.add_contact_remove_btn) {
                    removeRowView(ContactRow.this);// 删除行
                } else if (id == R.id.add_contacts_label) {
                    // The picker returns a name; mapping it back through getIdByName keeps
                    // valueIndex an id, and bind then refreshes the row.
                    openPicker(type, new PickCallback() {
                        @Override
                        public void onResult(String value) {
                            label.setText(value);
                            ContactRow.this.valueIndex = ((BidirectionalMap) typeConfigs.get(type)).getIdByName(value);
                            ContactRow.this.bind();
                        }
                    }, null);
                } else if (id == R.id.add_contacts_sublabel) {
                    // The current date text seeds the date dialog; when it is empty, openPicker
                    // starts from today.
                    TextView tv = (TextView) v;
                    String current = tv.getText().toString().trim();
                    openPicker(type, new PickCallback() {
                        @Override
                        public void onResult(String value) {
                            subLabel.setText(value);
                        }
                    }, current);
                }
            }
        };
    }

    /**
     * Only a dialog that is showing gets dismissed and dropped; one that was created but is not
     * showing stays referenced.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Picks a new row's default label id from how many rows of that type already exist. Example
     * with ids [a, b, c]: 0 rows gives a, 1 gives b, 2 gives c, and 3 or more give c, because the
     * clamp keeps the last id once the list runs out. An empty id list throws ArithmeticException
     * at the modulo.
     */
    private int getTypeId(int type) {
        List typeList = ((BidirectionalMap) typeConfigs.get(type)).getIds();
        int size = 0;
        switch (type) {
        case 0:
            size = phoneItems.size();
            break;
        case 1:
            size = emailItems.size();
            break;
        case 2:
            size = websiteItems.size();
            break;
        case 3:
            size = addressItems.size();
            break;
        case 4:
            size = extraItems.size();
            break;
        case 5:
            size = dateItems.size();
            break;
        }
        int index = size % typeList.size();
        if (size >= typeList.size()) {
            index = typeList.size() - 1;
        }
        return (Integer) typeList.get(index);
    }

    /**
     * The names come in picker order, so a dialog position indexes straight into getTypeLabelAt.
     */
    private String[] getTypeLabels(int type) {
        List<String> typeList = ((BidirectionalMap) typeConfigs.get(type)).getNames();
        return typeList.toArray(new String[0]);
    }

    private String getTypeLabelAt(int type, int index) {
        List<String> typeList = ((BidirectionalMap) typeConfigs.get(type)).getNames();
        return typeList.get(index);
    }

    /**
     * The intent names FriendActivity but serves only as result data for the caller. It always
     * carries contactId, and carries InvitePhone only when the number is non-empty.
     */
    private void finishWithResult(String phone) {
        Intent data = new Intent(AddContactsActivity.this, FriendActivity.class);
        data.putExtra("contactId", contactId);
        if (!StringHelper.isEmpty(phone)) {
            data.putExtra("InvitePhone", phone);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Reads every row into a ContactDetails, skipping blank values, links a matching friend and
     * then stores the result. It runs on the worker thread started by saveContact.
     */
    private ContactDetails collectContact() {
        ContactDetails details = new ContactDetails();
        details.displayName = nameInput.getText().toString().trim();
        details.note = noteInput.getText().toString().trim();

        details.numbers = new ArrayList<PhoneEntry>();
        for (ContactRow row : (List<ContactRow>) phoneItems) {
            Md5Hasher hasher = new Md5Hasher();
            // Digits are kept and, in the "CN" domain, a number starting with 1 gets "86" in
            // front: "1 23-45" becomes "12345" and then "8612345".
            String input = PhoneNumberUtil.keepDigitsOnly(row.input.getText().toString().trim());
            if (!StringHelper.isEmpty(input)) {
                PhoneEntry entry = new PhoneEntry();
                entry.labelType = row.valueIndex;
                if (input.startsWith("1") && "CN".equals(PhoneSmsUtil.getDomainName(this))) {
                    input = "86" + input;
                }
                entry.number = input;

                // encodedNumber holds two MD5 hex strings separated by a space: one of the full
                // digits and one with the country prefix removed by stripCountryPrefix. A number
                // with no digits left here gets no encoded value.
                String phoneNum = TelviVexUtil.extractDigits(input);
                if (!StringHelper.isEmpty(phoneNum)) {
                    String phoneMd5 = hasher.md5ToString(phoneNum.getBytes());
                    String newNumber = TelviVexUtil.stripCountryPrefix(phoneNum, Integer.valueOf(PhoneNumberUtil.getCountryCodeOf(phoneNum)));
                    String phoneMd52 = hasher.md5ToString(newNumber.getBytes());
                    entry.encodedNumber = phoneMd5 + " " + phoneMd52;
                }
                details.numbers.add(entry);
            }
        }

        details.emails = new ArrayList<PhoneEntry>();
        for (ContactRow row : (List<ContactRow>) emailItems) {
            String input = row.input.getText().toString().trim();
            if (!StringHelper.isEmpty(input)) {
                PhoneEntry entry = new PhoneEntry();
                entry.labelType = row.valueIndex;
                entry.number = input;
                details.emails.add(entry);
            }
        }

        // Address rows keep the label id in count and the text in label.
        details.addresses = new ArrayList<ContactRecord>();
        for (ContactRow row : (List<ContactRow>) addressItems) {
            String input = row.input.getText().toString().trim();
            if (!StringHelper.isEmpty(input)) {
                ContactRecord entry = new ContactRecord();
                entry.count = row.valueIndex;
                entry.label = input;
                details.addresses.add(entry);
            }
        }

        // Website rows are stored in details.ims.
        details.ims = new ArrayList<PhoneEntry>();
        for (ContactRow row : (List<ContactRow>) websiteItems) {
            String input = row.input.getText().toString().trim();
            if (!StringHelper.isEmpty(input)) {
                PhoneEntry entry = new PhoneEntry();
                entry.labelType = row.valueIndex;
                entry.number = input;
                details.ims.add(entry);
            }
        }

        details.events = new ArrayList<PhoneEntry>();
        for (ContactRow row : (List<ContactRow>) dateItems) {
            // Date rows read the sub-label, since their input is hidden; its text is the
            // year-month-day string built by openPicker.
            String text = row.subLabel.getText().toString().trim();
            if (!StringHelper.isEmpty(text)) {
                PhoneEntry field = new PhoneEntry();
                field.labelType = row.valueIndex;
                field.number = text;
                details.events.add(field);
            }
        }

        // A non-empty extra row replaces the note read from noteInput; the plus button allows only
        // one extra row.
        for (ContactRow row : (List<ContactRow>) extraItems) {
            String input = row.input.getText().toString().trim();
            if (!StringHelper.isEmpty(input)) {
                details.note = input;
            }
        }

        // Linking runs before storing, so friendId is already set when the details are handed on.
        linkExistingFriend(details, this);

        // The system path passes the details to getCountFor and marks them non-local. The app path
        // sets the current user as sourceId and calls addContact with the untrimmed noteInput text
        // and the details.
        if (fromContacts) {
            SystemContactsAccess.getCountFor(this, details);
            details.local = false;
        } else {
            details.sourceId = AppSession.getOrCreateInstance(AddContactsActivity.this).getCurrentUserId();
            contactStore.addContact(details.displayName, "", "", noteInput.getText().toString(), details, details, this);
            details.local = true;
        }

        return details;
    }

    /**
     * Date rows get a DatePickerDialog seeded from original or, when it is empty, from today;
     * other types get a list of their label names. original must hold three dash-separated
     * numbers, otherwise parsing throws. The callback receives the chosen text.
     */
    void openPicker(int type, PickCallback callback, String original) {
        if (type == 5) {
            if (StringHelper.isEmpty(original)) {
                Calendar calendar = Calendar.getInstance();
                birthYear = calendar.get(Calendar.YEAR);
                birthMonth = calendar.get(Calendar.MONTH);
                birthDay = calendar.get(Calendar.DAY_OF_MONTH);
            } else {
                String[] parts = original.split("-");
                birthYear = Integer.parseInt(parts[0]);
                // DatePickerDialog months are zero-based, so the stored one-based month is reduced
                // by one here; onDateSet adds it back.
                birthMonth = Integer.parseInt(parts[1]) - 1;
                birthDay = Integer.parseInt(parts[2]);
            }

            DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    birthYear = year;
                    birthMonth = month + 1;
                    birthDay = day;

                    // Pads the month and day to two digits: a dialog month of 3 becomes birthMonth
                    // 4 and then "04", and day 7 becomes "07".
                    String mt = birthMonth >= 10 ? "" + birthMonth : "0" + birthMonth;
                    String dt = birthDay >= 10 ? "" + birthDay : "0" + birthDay;
                    String text = birthYear + "-" + mt + "-" + dt;

                    callback.onResult(text);
                }
            }, birthYear, birthMonth, birthDay);
            dlg.show();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.select_title).setItems(getTypeLabels(type), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgInterface, int which) {
                    String typeLabel = getTypeLabelAt(type, which);
                    callback.onResult(typeLabel);
                }
            }).show();
        }
    }

    public interface PickCallback {
        void onResult(String value);
    }

    /**
     * Returns true at the first non-empty trimmed value, checked in this order: name, note, phone,
     * email, address, website, date, extra. The note counts only when not fromContacts.
     */
    private boolean hasInput() {
        // 姓名
        String nameValue = nameInput.getText().toString().trim();
        if (!"".equals(nameValue)) {
            return true;
        }

        // 备注
        if (!fromContacts) {
            String addiNote = noteInput.getText().toString().trim();
            if (!"".equals(addiNote)) {
                return true;
            }
        }

        if (phoneItems != null && !phoneItems.isEmpty()) {

            // 电话
            for (ContactRow row : (List<ContactRow>) phoneItems) {
                String phone = row.input.getText().toString().trim();
                if (!"".equals(phone)) {
                    return true;
                }
            }
        }

        if (emailItems != null && !emailItems.isEmpty()) {
            // 邮箱
            for (ContactRow row : (List<ContactRow>) emailItems) {
                String email = row.input.getText().toString().trim();
                if (!"".equals(email)) {
                    return true;
                }
            }
        }

        if (addressItems != null && !addressItems.isEmpty()) {
            // 通讯地址
            for (ContactRow row : (List<ContactRow>) addressItems) {
                String addr = row.input.getText().toString().trim();
                if (!"".equals(addr)) {
                    return true;
                }
            }
        }

        if (websiteItems != null && !websiteItems.isEmpty()) {
            // 网址
            for (ContactRow row : (List<ContactRow>) websiteItems) {
                String url = row.input.getText().toString().trim();
                if (!"".equals(url)) {
                    return true;
                }
            }
        }

        if (dateItems != null && !dateItems.isEmpty()) {
            // 日期
            for (ContactRow row : (List<ContactRow>) dateItems) {
                String event = row.subLabel.getText().toString().trim();
                if (!"".equals(event)) {
                    return true;
                }
            }
        }

        if (extraItems != null && !extraItems.isEmpty()) {
            // 备注
            for (ContactRow row : (List<ContactRow>) extraItems) {
                String note = row.input.getText().toString().trim();
                if (!"".equals(note)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows a loading dialog that cannot be cancelled, then does the storing on a new thread. The
     * handler or onDestroy dismisses the dialog afterwards.
     */
    private void saveContact() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.dd_progress_adding_new_contact_manual));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();


        new Thread() {
            @Override
            public void run() {
                Contact contact;
                long contactId;
                int loc;
                try {
                    contact = collectContact();
                    contactId = contact.contactId;
                    // A positive id is the success signal; zero, a negative id or any Throwable
                    // sends message 4.
                    if (contactId > 0) {
                        if (fromContacts) {
                            saveAvatar(contactId, false);
                            loc = -1;
                        } else {
                            saveAvatar(contactId, true);
                            // App contacts also get the photo written to a cache file named after
                            // their id, besides saveAvatar.
                            photoPath = PhotoUtil.getCachePath(contactId + "");
                            if (photoBytes != null) {
                                contact.savePhotoFile(photoBytes, photoPath, AddContactsActivity.this, contact.sourceId);
                            }
                            loc = 1;
                        }
                        if (contact.numbers != null && !contact.numbers.isEmpty()) {
                            // The first number is kept for the handler's invite check.
                            invitePhone = ((PhoneEntry) contact.numbers.get(0)).number;
                        }

                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        msg.arg1 = loc;
                        Bundle data = new Bundle();
                        data.putLong("id", contactId);
                        // isHidden is true exactly when the contact went into the app list.
                        data.putBoolean("isHidden", !fromContacts);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                } catch (Throwable e) {
                    handler.sendEmptyMessage(4);
                }
            }
        }.start();
    }

    // links the contact to the first friend whose number matches one of its phones
    private void linkExistingFriend(ContactDetails details, Context context) {
        // Checks each number against the owned friends and stops at the first match; friendId 0
        // means not linked yet. The friend list is fetched again for each number.
        for (PhoneEntry phone : (List<PhoneEntry>) details.numbers) {
            if (details.friendId != 0) {
                break;
            }
            AppSession session = AppSession.getOrCreateInstance(context);
            ArrayList<Friend> friendList = session.getOwnedFriends();
            for (Friend f : friendList) {
                if (phone != null && f != null && TelviVexUtil.isSameNumber(phone.number, f.number, context)) {
                    details.friendId = f.kID;
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Photo chain: the chooser result leads to the camera or the album, both lead to the crop
        // screen, and the crop result fills photoBytes and the preview. A cancelled step ends the
        // chain without changing anything.
        switch (requestCode) {
        case requestCamera:
            if (resultCode == Activity.RESULT_OK) {
                // The chooser answers with "takePhoto", "choosePhoto" or "deletePhoto"; any other
                // value changes nothing.
                pickResult = data.getStringExtra("result");
                if ("takePhoto".equals(pickResult)) {
                    // The camera writes to this path, and the requestTakePhoto branch reads it
                    // back.
                    photoPath = PhotoUtil.getZipPath();
                    PhotoUtil.takePhoto(AddContactsActivity.this, photoPath, requestTakePhoto);
                } else if ("choosePhoto".equals(pickResult)) {
                    PhotoUtil.pickFromAlbum(this, requestChoosePhoto);
                } else if ("deletePhoto".equals(pickResult)) {
                    // Deleting clears all photo state, so the save writes no image.
                    photoPath = null;
                    photoBytes = null;
                    headImage.setImageBitmap(null);
                    hasPhoto = false;
                }
            }
            break;

        case requestTakePhoto:
            if (resultCode == RESULT_OK) {
                // After a capture, the gallery duplicate is removed and the file is passed to the
                // crop screen.
                GalleryUtil.removeDcimDuplicate(this, photoPath);

                Intent cropTaskIntent = new Intent(this, CropPictureActivity.class);
                cropTaskIntent.putExtra("headPath", photoPath);
                cropTaskIntent.putExtra("come", "AddContactsActivity");
                AddContactsActivity.this.startActivityForResult(cropTaskIntent, requestCrop);
            }
            break;

        case requestChoosePhoto:
            if (resultCode == RESULT_OK) {
                // The album URI is resolved to a file path, and the crop screen receives both the
                // path and the URI.
                photoPath = PhotoUtil.getRealPathFromUri(this, data.getData());
                Intent intent = new Intent(this, CropPictureActivity.class);
                intent.putExtra("headPath", photoPath);
                intent.putExtra("come", "AddContactsActivity");
                intent.putExtra("uriPhoto", data.getData());
                startActivityForResult(intent, requestCrop);
            }
            break;

        case requestCrop:
            if (resultCode == RESULT_OK) {
                hasPhoto = true;
                // The crop screen returns bytes under "bitmap". If decoding fails, it is only
                // logged and the preview stays unchanged, while photoBytes still holds the bytes
                // for saving.
                photoBytes = data.getByteArrayExtra("bitmap");
                Bitmap originalBitmap = null;
                try {
                    if (photoBytes != null) {
                        originalBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                    }
                } catch (Throwable e) {
                    CMTracer.printIfDebug(e);
                }
                // The previous drawing cache is recycled before the rounded bitmap replaces the
                // preview.
                Bitmap bm = headImage.getDrawingCache();
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }

                if (originalBitmap != null) {
                    Bitmap roundedBitmap = BitmapUtil2.toRoundedBitmap(originalBitmap, 2000);
                    headImage.setImageBitmap(roundedBitmap);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * While this screen is visible, the shared service helper's onStop is called, and its onStart
     * runs again when the screen stops; both calls are skipped when no helper exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (GenericService.serviceHelper != null) {
            GenericService.serviceHelper.onStop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (GenericService.serviceHelper != null) {
            GenericService.serviceHelper.onStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open when another screen comes up.
        SoftKeyboardUtil.hideKeyboard(this);
    }

}
