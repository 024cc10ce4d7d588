/*
 * Shows the private-number call and message history between the signed-in user and one remote
 * party, passed in as the "history" extra, and lets the user call, text, add or open the matching
 * contact, or delete records. onCreate must run initViews, initData and setListeners in that
 * order, and every onResume calls refreshData to reload the list, contact data, unread state and
 * header. Calls and texts first look up the local number from this party's history, then check
 * whether it has a plan. Depending on that check they open a number picker, start the call or chat
 * directly, or show an out-of-use dialog. Most methods share historyBean, contactId, lastRecordId
 * and pendingIntent.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.phone.list.HistoryAdapter;
import app.alerts.CloudAlertManager;
import app.core3.BroadcastActions;
import app.chatnumber.ChatNumberPromo;
import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.PhoneEntry;
import app.core2.AppSession;
import app.data.BidirectionalMap;
import app.data.Country;
import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;
import app.db2.HiddenContactDao2;
import app.db2.PrivateHistoryTable;
import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import app.chat.BriveToDialogs;
import app.permission.PermissionManager;
import phone.number.PhoneNumberFormatUtil;
import app.premium.FeatureGate;
import app.more.PromptDialog;
import resources.Dimens;
import resources.Layouts;
import resources.RawResources;
import resources.Strings;
import resources.ViewIds;
import app.chat.support.PromptHelper;
import app.util.CMTracer;
import app.util.ContactLabelMaps;
import app.util.FileUtils;
import app.util.ImageLoader;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.ServicePermissionChecker;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.util.XmlParser;
import app.solrarex.PhoneNumberUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

/**
 * The activity is its own click, row-click and swipe-menu listener, so onClick, onItemClick and
 * onMenuItemClick route every user action.
 */
public class PrivateHistoryActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener {
    /**
     * Used as the log tag and also sent as the "from" extra when the SMS number picker is opened.
     */
    public final String TAG = "PrivateHistoryActivity";
    /**
     * Marks messages that the loadLocationAsync worker thread posts to handler with the resolved
     * location text.
     */
    public final int MSG_SET_LOCATION = 0x65; // 101
    /**
     * Used when several call-capable numbers exist and the user must pick one; onActivityResult
     * turns the picked number into a call.
     */
    public final int REQUEST_PICK_PHONE_CALL = 0xc9; // 201
    /**
     * onActivityResult does not check this code; the refresh in onResume reloads state after the
     * add-contact screen returns.
     */
    public final int REQUEST_ADD_CONTACT = 0xca;// 202
    /**
     * onActivityResult does not check this code either; onResume refreshes the screen when the
     * detail screen closes.
     */
    public final int REQUEST_CONTACT_DETAIL = 0xcb;// 203
    public final int REQUEST_OTHER = 0xcc; // 204

    // UI elements
    public SwipeMenuListView historyList;
    /**
     * Holds the history records between the current user and historyBean's number, reloaded from
     * PrivateHistoryTable on each refresh.
     */
    public HistoryAdapter historyAdapter;
    public RelativeLayout callButtonLayout;
    public RelativeLayout smsButtonLayout;
    public RelativeLayout addContactLayout;
    public RelativeLayout footerButtonLayout;
    public ImageView avatarView;
    public TextView nameText;
    public TextView statusView;
    /**
     * Cleared and rebuilt by each loadHistory call, from the contact's numbers or from the plan
     * phone history.
     */
    public ArrayList<HistoryBean> historyItems;
    /**
     * The remote party for this screen. countryCodeText is the key for every table query and the
     * destination in calls and chats, and areaCodeValue is its dial code.
     */
    public HistoryBean historyBean;
    /**
     * Above zero only when loadHistory found a hidden contact for the number, and zero otherwise.
     * It controls contact detail, the avatar load and the add-contact button.
     */
    public long contactId;
    /**
     * Zero for a known contact or empty history, otherwise the lastUpdateTime of the first plan
     * history row. refreshData uses it to try the cached photo.
     */
    public long lastRecordId;
    public TextView footerView;
    /**
     * Created only by initContactPanel, and showContactPanel does nothing while it is null.
     */
    public ChatNumberPromo contactPanel;
    /**
     * Holds the last intent built for a call, chat, picker or manager screen, and is overwritten
     * on each launch.
     */
    public Intent pendingIntent;

    /**
     * Converts density-independent pixels to pixels for the current screen, e.g. 90 dp at density
     * 2.0 gives 180 px. The cast drops any fraction.
     */
    private int dpToPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());

    }

    /**
     * Needs historyList from initViews. The adapter starts empty and is filled by refreshData in
     * onResume.
     */
    private void initData() {
        historyItems = new ArrayList<>();
        // A missing extra leaves historyBean null, and most later methods read its fields.
        historyBean = getIntent().getParcelableExtra("history");
        historyAdapter = new HistoryAdapter(this);
        historyList.setAdapter(historyAdapter);
        historyList.setDivider(null);
        // Runs after the adapter is set, and only once historyList exists.
        initSwipeMenu();
    }

    /**
     * Called last in onCreate, because every view it wires must already be found by initViews.
     */
    private void setListeners() {
        callButtonLayout.setOnClickListener(this);
        smsButtonLayout.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        addContactLayout.setOnClickListener(this);
        footerButtonLayout.setOnClickListener(this);

        historyList.setOnItemClickListener(this);
        historyList.setOnMenuItemClickListener(this);

    }

    /**
     * The footer is added here, before initData calls setAdapter, which older ListView versions
     * require. Its button and text then scroll with the list.
     */
    private void initViews() {
        historyList = (SwipeMenuListView) findViewById(ViewIds.historyList);
        View footerLayout = getLayoutInflater().inflate(Layouts.privateHistoryFooter, null);
        footerButtonLayout = (RelativeLayout) footerLayout.findViewById(ViewIds.footerButton);
        footerView = (TextView) footerLayout.findViewById(ViewIds.footerText);
        historyList.addFooterView(footerLayout);

        callButtonLayout = (RelativeLayout) findViewById(ViewIds.callLayout);
        smsButtonLayout = (RelativeLayout) findViewById(ViewIds.smsLayout);
        addContactLayout = (RelativeLayout) findViewById(ViewIds.addContactLayout);

        avatarView = (ImageView) findViewById(ViewIds.avatar);
        nameText = (TextView) findViewById(ViewIds.name);
        statusView = (TextView) findViewById(ViewIds.status);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        findViewById(ViewIds.callButton).setOnClickListener(this);
        findViewById(ViewIds.smsButton).setOnClickListener(this);
        findViewById(ViewIds.addContactButton).setOnClickListener(this);
        findViewById(ViewIds.contactInfo).setOnClickListener(this);
        View deleteButton = findViewById(ViewIds.deleteButton);
        deleteButton.setOnClickListener(this);
        // Shows the title-bar delete button, which deletes the whole history with this party, not
        // one row.
        deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Gives every row one swipe action, the delete item. It sits at menu index 0, which
     * onMenuItemClick maps to deleteItem.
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
                deleteItem.setWidth(dpToPx(90));
                // set item title
                deleteItem.setTitle(getString(Strings.swipeDelete));
                // set item title fontsize
                deleteItem.setTitleSize(15);
                // Width, size and colour are fixed here, and the width is converted from 90 dp so
                // it scales with screen density.
                deleteItem.setBold(true);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        historyList.setMenuCreator(creator);
    }

    @Override
    public void onClick(View v) {
        // Several id pairs share one action, such as a layout and the button inside it, so a tap
        // on either starts the same flow.
        int id = v.getId();
        if (id == ViewIds.backButton) { // backButton
            finish();
        } else if (id == ViewIds.callLayout || id == ViewIds.callButton) { // detail_call_button
            callNumber();
        } else if (id == ViewIds.smsLayout || id == ViewIds.smsButton) { // detail_sms_button
            sendSms();
        } else if (id == ViewIds.addContactLayout) { // add contact layout
            openAddContact();
        } else if (id == ViewIds.addContactButton) {
            openAddContact();
        } else if (id == ViewIds.footerButton) { // footer view
            // Without premium features the footer only opens the premium guide. With them, the
            // panel opens only when PromptHelper.checkAndPrompt returns true.
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B4", this);
                return;
            }
            if (PromptHelper.checkAndPrompt(this)) {
                showContactPanel();
            }
        } else if (id == ViewIds.deleteButton) { // delete button
            // When showCmnAlertIfDue returns true an alert is shown instead, and the delete dialog
            // is skipped for this tap.
            if (!CloudAlertManager.getInstance().showCmnAlertIfDue(this)) {
                showDeleteDialog();
            }
        } else if (id == ViewIds.avatar || id == ViewIds.contactInfo) { // view contact detail
            // The detail screen opens only when contactId is positive.
            openContactDetail(historyBean);

        }
    }

    /**
     * The permission request covers the microphone, plus storage below Android 13. If
     * requestPermissions returns false the method stops, and onGranted calls callNumber again so
     * every check below reruns. The local number comes from the first record of this party's
     * history. With a minutes plan, the user either picks a number or the call starts directly.
     * Without one, the out-of-use dialog appears.
     */
    public final void callNumber() {
        if (!requestPermissions(
                "PrivateHistoryActivityDial",
                "microphone", true,
                PermissionManager.isAndroid13OrLater() ? new String[]{android.Manifest.permission.RECORD_AUDIO} : new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        callNumber();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanently) {

                    }
                })) {
            return;
        }
        // showLoginRequiredAlert returns true when it has shown its alert, and then nothing else
        // happens.
        if (PhoneUtils.showLoginRequiredAlert(PrivateHistoryActivity.this)) {
            return;
        }

        /* first get local number history */
        String appId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<HistoryBean> localNumberHistorys = PrivateHistoryTable.getHistoryByFriend(appId,
                historyBean.countryCodeText);
        // With no shared history there is no local number to call from, so the tap does nothing.
        if (localNumberHistorys == null || localNumberHistorys.size() == 0) {
            return;
        }
        // The phoneNumber field of this record is the user's own private number for this party,
        // and secondaryAreaCode is its country code.
        HistoryBean firstHistoryBean = localNumberHistorys.get(0);
        /* check history */
        if (CallPlanDao.hasPlanFor(String.valueOf(AppSession.getInstance().getCurrentUserId()), firstHistoryBean.phoneNumber, "query_min")) {
            // A restricted pairing shows a toast and cancels the call.
            if (checkRestrictedNumber()) {
                return;
            }
            String phone = firstHistoryBean.phoneNumber;
            // check send private sms or show purchase number dialog
            appId = String.valueOf(AppSession.getInstance().getCurrentUserId());
            PhoneBean item = CallPlanDao.getPhoneBean(appId, phone);
            ArrayList<PhoneBean> phoneList = CallPlanDao.getPhoneList(appId, "query_min", true);
            // When canUseService returns true the user picks from every number with minutes.
            // Destination type 2 marks a call, while sendSms passes 3 for text.
            if (ServicePermissionChecker.canUseService(phoneList.size(), item, "use_to_call")) {
                pendingIntent = new Intent();
                pendingIntent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
                pendingIntent.putExtra("title", "query_min");
                pendingIntent.putParcelableArrayListExtra("phone_list", phoneList);
                pendingIntent.putExtra("historyBean", historyBean);
                pendingIntent.putExtra("extra_dest_type", 2);
                pendingIntent.putExtra("extra_dest_phone_number", historyBean.countryCodeText);
                startActivity(pendingIntent);
                return;
            } else { //call private number
                // Calls straight from the history's local number. Both country codes are passed as
                // strings, e.g. areaCodeValue 44 becomes "44".
                pendingIntent = new Intent(this,
                        PrivateCallActivity.class);
                pendingIntent.putExtra("phoneNumber", historyBean.countryCodeText);
                pendingIntent.putExtra("targetCountryCode", String.valueOf(historyBean.areaCodeValue));
                pendingIntent.putExtra("localNumber", firstHistoryBean.phoneNumber);
                pendingIntent.putExtra("localCountryCode", String.valueOf(firstHistoryBean.secondaryAreaCode));
                startActivity(pendingIntent);
            }
        } else {
            // true selects the call variant of the dialog.
            showCallOrSmsDialog(firstHistoryBean.phoneNumber, true, historyBean.countryCodeText);
        }
    }

    /**
     * The field initializer runs while the activity is built on the main thread, so handleMessage
     * updates statusView on the UI thread. An empty location leaves statusView as it was.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SET_LOCATION) {
                String location = (String) msg.obj;
                if (!StringHelper.isEmpty(location)) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(location);
                }
            }
        }
    };

    /**
     * Parses the raw countries XML off the main thread, then posts the region's name to handler.
     * For dial code 1 the three characters after the first pick the region: "14165551234" gives
     * "416", which is CA if containsCanadaState(416) is true and US otherwise. A dial-code-1
     * number of five characters or fewer yields no region and an empty location.
     */
    public final void loadLocationAsync() {
        new Thread() {
            @Override
            public void run() {
                InputStream inputStream = getResources().openRawResource(RawResources.countries);
                List<Country> regionList = XmlParser.parseXml(inputStream);
                String location = "";
                Country region = null;
                if (historyBean.areaCodeValue == 1) {// usa or canada
                    String tempAreaCode = String.valueOf(historyBean.countryCodeText);
                    if (tempAreaCode.length() > 5) {
                        String areaCodeInfo = tempAreaCode.substring(1, 4);
                        if (CountryCodeDatabase.getInstance().containsCanadaState(Integer.parseInt(areaCodeInfo))) {
                            region = findRegionByIsoCode(regionList, "CA");
                        } else {
                            region = findRegionByIsoCode(regionList, "US");
                        }
                    }
                } else {
                    // Other dial codes are compared as text, e.g. 44 becomes "44" and is matched
                    // against each region's phoneCode.
                    region = findRegionByDialCode(regionList, historyBean.areaCodeValue + "");
                }

                if (region != null) {
                    // A Chinese locale shows chineseName, and any other locale shows englishName.
                    if (FileUtils.isChineseLocale(PrivateHistoryActivity.this)) {
                        location = region.chineseName;
                    } else {
                        location = region.englishName;
                    }
                }
                // The message is sent even when location is empty, and the handler then leaves the
                // status view unchanged.
                Message msg = handler.obtainMessage();
                msg.what = MSG_SET_LOCATION;
                msg.obj = location;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Linear scan that returns the first region whose phoneCode equals dialCode, or null when none
     * matches.
     */
    public final Country findRegionByDialCode(List<Country> regions, String dialCode) {
        for (Country region : regions) {
            if (dialCode.equals(region.phoneCode)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Upper-cases with Locale.ROOT so the device locale's casing rules cannot change the code
     * before it is compared with domainName.
     */
    public Country findRegionByIsoCode(List<Country> regions, String isoCode) {
        isoCode = isoCode.toUpperCase(Locale.ROOT);
        for (Country region : regions) {
            if (isoCode.equals(region.domainName)) {
                return region;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout first, then views, data and listeners. Each later step reads what the one before
        // it set up.
        setContentView(Layouts.privateHistory);
        setTitleText(getString(Strings.privateHistoryTitle));
        initViews();
        initData();
        setListeners();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions outside the adapter's range before any lookup.
        if (position < 0 || position > historyAdapter.getCount()) {
            return;
        }
        if (PhoneUtils.showLoginRequiredAlert(this)) {
            return;
        }
        /* judge number whether have virtual number or not */
        HistoryBean historyBean = historyAdapter.getItem(position);
        if (historyBean == null)
            return;

        String phone = historyBean.phoneNumber;

        // Same plan check as callNumber, but for the local number of the tapped record rather than
        // the first record.
        if (CallPlanDao.hasPlanFor(String.valueOf(AppSession.getInstance().getCurrentUserId()), phone, "query_min")) {
            if (checkRestrictedNumber()) {
                return;
            }
            // check send private sms or show purchase number dialog
            String appId = String.valueOf(AppSession.getInstance().getCurrentUserId());
            PhoneBean item = CallPlanDao.getPhoneBean(appId, phone);
            ArrayList<PhoneBean> phoneList = CallPlanDao.getPhoneList(appId, "query_min", true);
            if (ServicePermissionChecker.canUseService(phoneList.size(), item, "use_to_call")) {
                pendingIntent = new Intent();
                pendingIntent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
                pendingIntent.putExtra("title", "query_min");
                pendingIntent.putParcelableArrayListExtra("phone_list", phoneList);
                pendingIntent.putExtra("historyBean", this.historyBean);
                pendingIntent.putExtra("extra_dest_type", 2);
                pendingIntent.putExtra("extra_dest_phone_number", this.historyBean.countryCodeText);
                startActivity(pendingIntent);
                return;
            } else { //call private number
                // makeCall takes the row's local number and country code, and the destination
                // comes from the field.
                makeCall(phone, historyBean);
            }
        } else {
            showCallOrSmsDialog(phone, true, this.historyBean.countryCodeText);
        }
    }

    /**
     * Opens the hidden contact by contactId. CLEAR_TOP reuses an existing detail screen in the
     * task, and the result arrives under code 203.
     */
    public final void openContactDetail(HistoryBean hisBean) {
        if (contactId <= 0) {
            return;
        }
        Intent intent = new Intent(this, PrivateContactDetailActivity.class);
        intent.putExtra("from_friend_activity", false);
        intent.putExtra("contacts_id", contactId);
        intent.putExtra("contacts_from", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CONTACT_DETAIL);
    }

    /**
     * Resolves osNumber to a hidden contact and sets contactId. A known contact fills historyItems
     * with its labelled numbers and hides the add button. An unknown one loads plan history, sets
     * lastRecordId, shows the add button and starts the location lookup. statusView shows the last
     * label found, if any.
     */
    public final void loadHistory(String osNumber) {
        historyItems.clear();
        Contact contact = HiddenContactDao2.findContactByPhone(osNumber, this);
        if (contact != null) {
            contactId = contact.contactId;
        } else {
            contactId = 0;
        }

        String showContactName = "";
        if (contactId > 0) {
            addContactLayout.setVisibility(View.GONE);

            lastRecordId = 0;
            // The contact's displayName replaces historyBean.displayText, which later becomes the
            // chat title in sendSms and the SMS dialog.
            ContactDetails details = new ContactDetails(contactId, true, this);
            historyBean.displayText = details.displayName;
            List<PhoneEntry> numbers = details.numbers;
            if (numbers != null && !numbers.isEmpty()) {
                Map<String, BidirectionalMap> labelMaps = ContactLabelMaps.getLocalizedLabels(this);
                // Entries whose number equals the current party are collected apart and moved to
                // the front. Numbers [A, B, C] with B as the party end up as [B, A, C].
                Set<HistoryBean> cloneSet = new HashSet<>();
                for (PhoneEntry item : numbers) {
                    String number = item.number;
                    // Null or blank numbers are skipped, so they never set showContactName.
                    if (number == null || StringHelper.isEmpty(number.trim())) {
                        continue;
                    }
                    HistoryBean beanItem = new HistoryBean();
                    // labelMaps is keyed by the entry's index and resolves its labelType to a
                    // localized label name.
                    beanItem.displayText = labelMaps.get(item.index).getNameById(item.labelType);
                    beanItem.countryCodeText = item.number;
                    beanItem.phoneNumber = "ME";
                    // Overwritten on each kept number, so the status line ends up showing the last
                    // number's label.
                    showContactName = beanItem.displayText;
                    if (beanItem.countryCodeText.equals(historyBean.countryCodeText)) {
                        cloneSet.add(beanItem);
                    } else {
                        if (!historyItems.contains(beanItem)) {
                            historyItems.add(beanItem);
                        }
                    }
                }
                historyItems.addAll(0, cloneSet);
                cloneSet.clear();
            }
        } else {
            // Without a contact, history comes from the plan phone records, and the first row's
            // lastUpdateTime becomes lastRecordId.
            List<HistoryBean> myBeans = CallPlanDao.getPhoneHistory(osNumber);
            historyItems.addAll(myBeans);
            if (historyItems.isEmpty()) {
                lastRecordId = 0;
            } else {
                lastRecordId = historyItems.get(0).lastUpdateTime;
            }
            addContactLayout.setVisibility(View.VISIBLE);
            // Location is looked up only for unknown numbers, so it does not replace the contact
            // label in statusView.
            loadLocationAsync();
        }
        if (!StringHelper.isEmpty(showContactName)) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(showContactName);
        }
    }

    // update the newest list,if list is on open state
    public final void refreshData() {
        // Order matters. loadHistory sets contactId and lastRecordId, which the header code below
        // reads. With lastRecordId at zero the cache is skipped. When the cached photo loads,
        // updateHeader and initContactPanel do not run, so contactPanel can stay null.
        updateAdapterList();
        loadHistory(historyBean.countryCodeText);
        broadcastUpdate();

        if (lastRecordId <= 0 || !showCachedPhoto()) { // Try to load from the
            // cached version
            // first
            updateHeader();
            initContactPanel();
        }
    }

    /**
     * Mirrors callNumber for text with the "query_text" plan, but requests no permissions. The
     * restricted-number check runs only when the local number's country code fails
     * isCountryCodeValid. That same check picks which chat screen opens.
     */
    public final void sendSms() {
        if (historyBean == null) {
            return;
        }
        if (PhoneUtils.showLoginRequiredAlert(this)) {
            return;
        }

        /* first get local number history */
        String appId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<HistoryBean> localNumberHistorys = PrivateHistoryTable.getHistoryByFriend(appId,
                historyBean.countryCodeText);
        if (localNumberHistorys == null || localNumberHistorys.size() == 0) {
            return;
        }
        HistoryBean firstHistoryBean = localNumberHistorys.get(0);
        /* check history */
        if (CallPlanDao.hasPlanFor(String.valueOf(AppSession.getInstance().getCurrentUserId()), firstHistoryBean.phoneNumber, "query_text")) {
            if (!PhoneNumberFormatUtil.isCountryCodeValid(firstHistoryBean.secondaryAreaCode) && checkRestrictedNumber()) {
                return;
            }
            String phone = firstHistoryBean.phoneNumber;
            // check send private sms or show purchase number dialog
            String appId2 = String.valueOf(AppSession.getInstance().getCurrentUserId());
            PhoneBean item = CallPlanDao.getPhoneBean(appId2, phone);
            ArrayList<PhoneBean> phoneList = CallPlanDao.getPhoneList(appId2, "query_text", true);
            // Destination type 3 marks a text in the picker, while calls pass 2.
            if (ServicePermissionChecker.canUseService(phoneList.size(), item, "use_to_sms")) {
                pendingIntent = new Intent();
                pendingIntent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
                pendingIntent.putExtra("title", "query_text");
                pendingIntent.putParcelableArrayListExtra("phone_list", phoneList);
                pendingIntent.putExtra("historyBean", historyBean);
                pendingIntent.putExtra("extra_dest_type", 3);
                pendingIntent.putExtra("extra_dest_phone_number", historyBean.countryCodeText);
                // show the private sms detail info
                startActivity(pendingIntent);
                return;
            } else { // send the private sms message
                // A valid local country code opens openMcNumberChat, and any other code opens
                // openBriveToChat.
                if (PhoneNumberFormatUtil.isCountryCodeValid(firstHistoryBean.secondaryAreaCode)) {
                    PhoneSmsUtil.openMcNumberChat(this, historyBean.countryCodeText,
                            firstHistoryBean.phoneNumber, historyBean.displayText);
                } else {
                    PhoneSmsUtil.openBriveToChat(this, historyBean.countryCodeText, firstHistoryBean.phoneNumber, historyBean.displayText);
                }
            }
        } else {
            showCallOrSmsDialog(firstHistoryBean.phoneNumber, false, historyBean.countryCodeText);
        }
    }

    // update adapter
    public final void updateAdapterList() {
        // Replaces the adapter's items with this user's history for the party's number, so
        // deletions and new records show on resume.
        String appId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<HistoryBean> list = PrivateHistoryTable.getHistoryByFriend(appId,
                this.historyBean.countryCodeText);
        historyAdapter.setItems(list);
    }

    /**
     * Both branches show the display number, and only a known contact also loads an avatar by
     * contactId at Dimens.avatarSize.
     */
    public final void updateHeader() {
        if (contactId > 0) {
            ImageLoader imageLoader = new ImageLoader(this, Dimens.avatarSize);
            imageLoader.loadImage(avatarView, contactId);
            nameText.setText(historyBean.getDisplayNumber());
        } else {
            nameText.setText(historyBean.getDisplayNumber());
        }
    }

    /**
     * Looks up the cached history for lastRecordId. If found, it sets the avatar when a bitmap
     * exists and the name, then returns true. Otherwise it returns false so refreshData builds the
     * header itself.
     */
    public final boolean showCachedPhoto() {
        HistoryBean cachedBean = PhoneUtils.loadContactHistory(PrivateHistoryActivity.this, lastRecordId);
        if (cachedBean != null) {
            if (cachedBean.avatarBitmap != null) {
                avatarView.setBackgroundDrawable(new BitmapDrawable(getResources(), cachedBean.avatarBitmap));
            }
            nameText.setText(historyBean.getDisplayNumber());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the footer promo from the party's number and phoneNumber, and lets it set the footer
     * text.
     */
    public final void initContactPanel() {
        if (historyBean != null) {
            contactPanel = new ChatNumberPromo();
            contactPanel.setUserKey(historyBean.countryCodeText);
            contactPanel.setNumber(historyBean.phoneNumber);
            contactPanel.updateLabel(footerView);
        }
    }

    /**
     * Explains why the local number cannot be used and offers other numbers. It uses the same
     * permission re-entry as callNumber. An unknown local number goes to the out-of-use dialog.
     * Otherwise, the numbers with the same country code as the local one decide the dialog: none
     * gives a manage-only dialog, one gives a direct call or chat, and several give a picker.
     */
    public final void showCallOrSmsDialog(final String number, final boolean isCall, final String friendNumber) {
        if (!requestPermissions(
                "PrivateHistoryActivityPrivateUnuseableDlg",
                "microphone", true,
                PermissionManager.isAndroid13OrLater() ? new String[]{android.Manifest.permission.RECORD_AUDIO} : new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        showCallOrSmsDialog(number, isCall, friendNumber);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanently) {

                    }
                })) {
            return;
        }
        String appId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        final PhoneBean phoneBean = CallPlanDao.getPhoneBean(appId, number);
        String content;
        if (phoneBean != null) {
            // The message joins displayName and the national format of the local number, with
            // nothing between them.
            content =
                    getString(Strings.numberUnusableMessage, phoneBean.displayName + phoneBean.formatNationalNumber());
        } else {
            content = getString(Strings.numberUnusableMessage, number);
        }

        if (phoneBean == null) {
            BriveToDialogs.showOutOfUseDialog(AppSession.getInstance().getCurrentUserId(), number, "", this, friendNumber, BriveToDialogs.fromCallSource);
        } else {
            List<PhoneBean> localCallNumberList = CallPlanDao.getPhoneList(String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_min");
            // Only numbers sharing the local number's country code are offered as alternatives.
            localCallNumberList = PhoneNumberUtil.filterByCountryCode(phoneBean.countryCode, localCallNumberList);
            final List<PhoneBean> localCallNumberList2 = localCallNumberList;

            List<PhoneBean> localSmsNumberList = CallPlanDao.getPhoneList(String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_text");
            localSmsNumberList = PhoneNumberUtil.filterByCountryCode(phoneBean.countryCode, localSmsNumberList);
            final List<PhoneBean> localSmsNumberList2 = localSmsNumberList;

            // Counts only the list that matches the action, so a user with text numbers but no
            // call numbers gets the manage-only dialog for calls.
            int listCount = isCall ? localCallNumberList2.size() : localSmsNumberList2.size();
            if (listCount == 0) {
                final MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(Strings.privateHistoryTitle);
                messageDialog.showMessageText(content);
                messageDialog.setConfirmButton(Strings.manageNumbers, new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        pendingIntent = new Intent(PrivateHistoryActivity.this, PrivatePhoneNumberManagerActivity.class);
                        startActivity(pendingIntent);
                    }
                });
                messageDialog.setCancelButton(Strings.messageCancel, null);
                messageDialog.show();
            } else {
                final PromptDialog promptUnuseableDialog = new PromptDialog(this);
                promptUnuseableDialog.setTitle(Strings.privateHistoryTitle);
                promptUnuseableDialog.setMessageText(content);
                promptUnuseableDialog.setPositiveButton(Strings.manageNumbers, new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pendingIntent = new Intent(PrivateHistoryActivity.this, PrivatePhoneNumberManagerActivity.class);
                        startActivity(pendingIntent);
                    }
                });

                if (isCall) {
                    promptUnuseableDialog.setNegativeButton(Strings.callWithOtherNumber, new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // With exactly one alternative the call starts at once after the
                            // restriction check. With more, the picker result comes back through
                            // onActivityResult under code 201.
                            if (localCallNumberList2.size() == 1) {
                                if (checkRestrictedNumber()) {
                                    return;
                                }
                                pendingIntent = new Intent(PrivateHistoryActivity.this, PrivateCallActivity.class);
                                pendingIntent.putExtra("phoneNumber", PrivateHistoryActivity.this.historyBean.countryCodeText);
                                pendingIntent.putExtra("targetCountryCode", String.valueOf(PrivateHistoryActivity.this.historyBean.areaCodeValue));
                                pendingIntent.putExtra("localNumber", localCallNumberList2.get(0).phoneNumber);
                                pendingIntent.putExtra("localCountryCode", String.valueOf(localCallNumberList2.get(0).countryCode));
                                startActivity(pendingIntent);
                            } else { // if size > 1
                                pendingIntent = new Intent(PrivateHistoryActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                                pendingIntent.putExtra("title", "query_min");
                                pendingIntent.putParcelableArrayListExtra("phone_list", (ArrayList<PhoneBean>) localCallNumberList2);
                                startActivityForResult(pendingIntent, REQUEST_PICK_PHONE_CALL);
                            }
                        }
                    });
                } else {// not to call but to sms
                    promptUnuseableDialog.setNegativeButton(Strings.textWithOtherNumber, new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // With one text number the chat opens directly, using the same
                            // country-code test as sendSms. With more, the picker is started
                            // without a result.
                            if (localSmsNumberList2.size() == 1) {
                                PhoneBean firstPhone = localSmsNumberList2.get(0);
                                if (PhoneNumberFormatUtil.isCountryCodeValid(firstPhone.countryCode)) {
                                    PhoneSmsUtil.openMcNumberChat(PrivateHistoryActivity.this, PrivateHistoryActivity.this.historyBean.countryCodeText,
                                            firstPhone.phoneNumber, PrivateHistoryActivity.this.historyBean.displayText);
                                } else {
                                    PhoneSmsUtil.openBriveToChat(PrivateHistoryActivity.this, PrivateHistoryActivity.this.historyBean.countryCodeText,
                                            firstPhone.phoneNumber, PrivateHistoryActivity.this.historyBean.displayText);
                                }
                            } else {
                                pendingIntent = new Intent(PrivateHistoryActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                                pendingIntent.putExtra("title", "query_text");
                                pendingIntent.putExtra("phone_number", PrivateHistoryActivity.this.historyBean.countryCodeText);
                                pendingIntent.putExtra("friendName", PrivateHistoryActivity.this.historyBean.displayText);
                                pendingIntent.putExtra("from", TAG);
                                pendingIntent.putParcelableArrayListExtra("phone_list", (ArrayList<PhoneBean>) localSmsNumberList2);
                                startActivity(pendingIntent);
                            }
                        }
                    });
                }
                promptUnuseableDialog.setNeutralButton(Strings.promptCancel, null);
                promptUnuseableDialog.show();
            }
        }

    }

    /**
     * Requires initContactPanel to have run. Otherwise the footer tap does nothing.
     */
    public final void showContactPanel() {
        if (historyBean != null && contactPanel != null) {
            contactPanel.bindNumbers(footerView, this);
        }
    }

    // update the contact badge
    public final void broadcastUpdate() {
        if (historyBean.durationValue > 0) {
            String appId = String.valueOf(AppSession.getInstance().getCurrentUserId());
            PrivateHistoryTable.markHistoryRead(appId, historyBean.countryCodeText);
            Intent badgeIntent = new Intent(BroadcastActions.updateBottomCount);
            badgeIntent.setPackage(getPackageName());
            sendBroadcast(badgeIntent);
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a call number picked with RESULT_OK is handled. The returned intent must carry
        // "phone_item", whose number and country code become the local side of the call.
        if (requestCode == REQUEST_PICK_PHONE_CALL && RESULT_OK == resultCode) {
            if (checkRestrictedNumber()) {
                return;
            }
            PhoneBean phone = data.getParcelableExtra("phone_item");
            pendingIntent = new Intent(PrivateHistoryActivity.this,
                    PrivateCallActivity.class);
            pendingIntent.putExtra("phoneNumber", historyBean.countryCodeText);
            pendingIntent.putExtra("targetCountryCode", String.valueOf(historyBean.areaCodeValue));
            pendingIntent.putExtra("localNumber", phone.phoneNumber);
            pendingIntent.putExtra("localCountryCode", String.valueOf(phone.countryCode));
            startActivity(pendingIntent);
        }
    }

    /**
     * Prefills the add-contact screen with the party's number, and the result arrives under code
     * 202.
     */
    public final void openAddContact() {
        Intent intent = new Intent(this, AddContactsActivity.class);
        intent.putExtra("Contacts", false); // judge to take telviVex or
        // normal contact
        intent.putExtra("number", historyBean.countryCodeText);
        startActivityForResult(intent, REQUEST_ADD_CONTACT);
    }

    /**
     * Deletes every history record with this party. The activity closes with RESULT_OK only when
     * the table reports a deletion, so on failure the screen stays open.
     */
    public final void deleteAndFinish() {
        String appId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        boolean isDeleted = PrivateHistoryTable.deleteHistoryByFriend(appId, historyBean.countryCodeText);
        if (isDeleted) {
            setResult(RESULT_OK); // refresh private bottom item
            finish();
        }
    }

    /**
     * The parameter historyBean shadows the field. The destination number and dial code come from
     * the field, while the local country code comes from the parameter. It uses the same
     * permission re-entry as callNumber.
     */
    public final void makeCall(String number, HistoryBean historyBean) {
        if (!requestPermissions(
                "PrivateHistoryActivityClickCall",
                "microphone", true,
                PermissionManager.isAndroid13OrLater() ? new String[]{android.Manifest.permission.RECORD_AUDIO} : new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        makeCall(number, historyBean);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanently) {

                    }
                })) {
            return;
        }

        Intent intent = new Intent(this, PrivateCallActivity.class);
        intent.putExtra("phoneNumber", this.historyBean.countryCodeText);
        intent.putExtra("targetCountryCode", String.valueOf(this.historyBean.areaCodeValue));
        intent.putExtra("localNumber", number);
        intent.putExtra("localCountryCode", String.valueOf(historyBean.secondaryAreaCode));
        startActivity(intent);
    }

    /**
     * Deletes one record, passing the row's historyType to deleteHistoryById. Removing the only
     * row closes the screen with RESULT_OK so the caller's count updates. Otherwise the row leaves
     * the adapter, and the screen also closes if the adapter turns out empty afterwards.
     */
    public final void deleteItem(final int index) {
        if (historyAdapter.isEmpty()) {
            return;
        }
        final HistoryBean historyItem = historyAdapter.getItem(index);
        if (historyItem == null) {
            return;
        }

        // A due cloud alert takes priority, and the row is then kept.
        if (!CloudAlertManager.getInstance().showCmnAlertIfDue(this)) {
            boolean isDeleted = PrivateHistoryTable.deleteHistoryById(historyItem.historyType);
            if (isDeleted) {// delete one history
                if (historyAdapter.getCount() == 1) {
                    setResult(RESULT_OK); // need to update bottom item num for
                    // clear_all
                    finish();
                } else {
                    // update bottom item num
                    historyAdapter.removeItem(index);
                    if (historyAdapter.isEmpty()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Confirms before deleteAndFinish removes the whole history with this party. Cancel only
     * closes the dialog.
     */
    public final void showDeleteDialog() {
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(Strings.privateHistoryTitle);
        messageDialog.showMessageText(getString(Strings.deleteHistoryMessage, historyBean.getDisplayNumber()));
        messageDialog.setConfirmButton(Strings.deleteConfirm, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CMTracer.info(TAG, " DeleteListener22 == callee:" + historyBean.countryCodeText);
                deleteAndFinish();
            }
        });
        messageDialog.setCancelButton(Strings.deleteCancel, null);
        messageDialog.show();
    }

    @Override
    public void onResume() {
        // Refreshing on every resume brings in changes made on screens launched from here, such as
        // calls, added contacts and deletions.
        super.onResume();
        refreshData();
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Index 0 is the only item initSwipeMenu creates, the delete action.
        switch (index) {
            case 0:
                // delete
                deleteItem(position);
                break;
        }
    }

    // check Restricted Number
    public final boolean checkRestrictedNumber() {
        if ((PhoneNumberUtil.isSpecialCountryCode(historyBean.secondaryAreaCode) && historyBean.secondaryAreaCode != historyBean.areaCodeValue) ||
                PhoneNumberUtil.isUsCountryCode(historyBean.secondaryAreaCode) &&
                        !PhoneNumberUtil.isSupportedCountryCode(historyBean.areaCodeValue)) {
            ToastUtil.showToast(PrivateHistoryActivity.this, getResources().getString(Strings.restrictedNumberMessage));
            return true;
        }
        return false;
    }

}
