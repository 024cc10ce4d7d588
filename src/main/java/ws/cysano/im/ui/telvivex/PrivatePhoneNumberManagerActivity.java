/*
 * Shows the current user's private phone numbers and in-app purchase entries, and sends each tap
 * to a details, renew, order-info, gift or number-selection page. loadPhoneList builds the list
 * from CallPlanDao records and purchase records, deleting some stored records as it goes, and
 * gives the list to the adapter. It runs on every onStart, on matching broadcasts, and after OK
 * results from the renew and setting pages. onCreate must call initViews before registerReceiver
 * and the server requests, because both the loader and the long-click hookup use the adapter and
 * list view created there. The flags first, refreshEnabled and couponPending, and the count
 * activePhoneCount, are shared between the receiver, the loader and the click handlers.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.phone.list.PhoneNumberAdapter;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.BriveToNotifier;
import app.billing4.InAppPurchase;
import app.locale.CallPlanManager;
import app.db2.CallPlanDao;
import app.db2.PurchaseTable;
import app.dialog2.ListDialogBuilder;
import app.dialog2.MessageDialog;
import phone.number.TelviVexUtils;
import app.product.PaySubsHelper;
import app.purchase.PurchaseRecord;
import app.resources.ArrayIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.core2.AppSession;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.gift.ReceiveGiftUseToSelectActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivatePhoneNumberManagerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    public final String logTag = "PrivatePhoneNumberManagerActivity";

    public final int max = 10;

    public PhoneNumberAdapter adapter;
    public ListView phoneList;

    /**
     * Stays true until a load reaches its end, so only that load marks the dialled number and may
     * show the not-available alert. The early empty-list return leaves it true for the next load.
     */
    public boolean first = true;

    /**
     * initViews sets this from the "result" launch extra, which defaults to true. The
     * not-available alert appears only when the extra is explicitly false.
     */
    public boolean resultMode = false;

    /**
     * The three request codes are matched in onActivityResult. Pages started with any other code,
     * such as 0 for the details page, get no handling when they return.
     */
    public final int REQUEST_CODE_SETTING = 7;
    public final int REQUEST_CODE_RENEW = 8;
    public final int REQUEST_CODE_SELECT_PHONE_NUMBER = 9;

    /**
     * Set by loadPhoneList to the number of records kept in its first loop. State-1 additions and
     * purchase entries are not counted. handleGiftSelection uses it to choose between gift
     * selection and number selection.
     */
    public int activePhoneCount = 0;

    public PrivatePhoneNumberManagerActivity() {

    }

    /**
     * Builds the list in a fixed order: date-sorted DAO records with expireTime > 0, then recently
     * expired records kept from the cache, then state-1 records with expireTime > 0, then purchase
     * entries. It is synchronized because the receiver, dialog listener, activity results and
     * onStart all call it.
     */
    @SuppressWarnings("unchecked")
    private synchronized void loadPhoneList() {

        List<PhoneBean> phonesAll = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        PhoneUtils.sortByDate(phonesAll);
        List<PhoneBean> phones = new ArrayList<>();
        int phoneCount = 0;
        List<PhoneBean> phonesWAutoRenew = new ArrayList<>();

        for (PhoneBean bean : phonesAll) {
            // State-3 records are removed from the database by number and by lastUpdateTime. They
            // are not shown or counted.
            if (bean.state == 3) {
                CallPlanDao.deletePhone(String.valueOf(AppSession.getInstance().getCurrentUserId()), bean.phoneNumber);
                CallPlanDao.deleteByLastUpdateTime(bean.lastUpdateTime);
                continue;
            }
            if (bean.expireTime > 0) {
                phones.add(bean);
                phoneCount++;
                CMTracer.info(logTag, "phonesAll:" + bean.phoneNumber);
            } else {

                // A record with no positive expireTime has its row deleted by lastUpdateTime on
                // every load, even when it is still shown below from memory.
                CallPlanDao.deleteByLastUpdateTime(bean.lastUpdateTime);

                // Example: a record with state 4, expireTime 0 that isRecent reports as recent is
                // kept, flagged autoRenew and counted. The same record with state 2 is only logged
                // and dropped.
                boolean isCache = CallPlanManager.getInstance().isRecent(bean);
                if (isCache) {
                    if (bean.state == 4 || bean.state == 0) {
                        CMTracer.info(logTag, "phone expireTime = 0.6 in cache time:" + bean.phoneNumber);

                        // expired but still within the cache time, keep showing it
                        bean.autoRenew = true;
                        // Setting autoRenew lets the state-0 click branch send an expired record
                        // to renewal instead of doing nothing.
                        phonesWAutoRenew.add(bean);
                        phoneCount++;
                        continue;
                    }
                }
                CMTracer.info(logTag, "isCacheTime :" + isCache + " " + bean.pendingTime + " " + CallPlanManager.getInstance().getValidSeconds() + " s:" + bean.state);

            }
        }
        // Example: three records A (expireTime > 0), B (expireTime 0, recent, state 0) and C
        // (state 3) give activePhoneCount 2.
        activePhoneCount = phoneCount;

        // add phoneWAutoRenew to phones
        if (!phonesWAutoRenew.isEmpty()) {
            // Cached expired records are appended after all unexpired ones, so they sit at the end
            // of the date-sorted part.
            phones.addAll(phonesWAutoRenew);
        }

        // add phone numbers with state 1
        List<PhoneBean> phonesByState = CallPlanDao.findPhonesByState(String.valueOf(AppSession.getInstance().getCurrentUserId()), 1);
        for (PhoneBean bean : phonesByState) {
            if (bean.expireTime > 0) {
                phones.add(bean);
            }
        }

        // add android pay account
        addInAppPhones(phones);

        CMTracer.info(logTag, "phones without failure num is : " + phones.size());
        // mark the number passed in the intent

        if (first) {
            // Only on the first completed load, the first list entry whose number equals the
            // "phone_number" extra gets routingMode 0. Later entries with the same number are left
            // alone.
            String dialNumber = getIntent().getStringExtra("phone_number");
            if (!StringHelper.isNullOrEmpty(dialNumber)) {
                for (PhoneBean bean : phones) {
                    if (dialNumber.equals(bean.phoneNumber)) {
                        bean.routingMode = 0;
                        break;
                    }
                }
            }
        }

        // The same listener serves both the item view and its renew button. It tells them apart by
        // view id.
        adapter.setItems(phones);
        adapter.setClickListener(itemClicklistener);
        CMTracer.info(logTag, "initData,EXTRA_FROM :" + getIntent().getStringExtra("from") + ", adapter.isEmpty(): " + adapter.isEmpty());
        // With nothing to show once the server has answered (refreshEnabled is cleared by the
        // tag-38 answer), the page finishes. It opens PrivateInterimActivity unless it was
        // launched from there, so the two pages never bounce between each other.
        if (adapter.isEmpty() && refreshEnabled) {
            // An empty list while refreshEnabled is still true waits for the package-details
            // answer. first stays true here.
            return;
        } else if (adapter.isEmpty()) {

            if (!"PrivateInterimActivity".equals(getIntent().getStringExtra("from"))) {
                if (!this.isFinishing()) {
                    CMTracer.info(logTag, "initData,11111111111111, hasNumber:" + CallPlanDao.isCallPlanUser(String.valueOf(AppSession.getInstance().getCurrentUserId())));
                    Intent intent = new Intent(PrivatePhoneNumberManagerActivity.this, PrivateInterimActivity.class);
                    startActivity(intent);
                }
            }
            // The page finishes on an empty list even when it was opened from
            // PrivateInterimActivity. In that case it just does not reopen that page.
            finish();
        } else if (first && !resultMode) {
            // Shown only on the first non-empty load, and only when resultMode is false.
            PhoneUtils.showNotAvailableAlert(PrivatePhoneNumberManagerActivity.this);
        }

        first = false;
    }

    /*
     * Reg Receiver
     */
    private void registerReceiver() {
        // Hooked up here because phoneList exists only after initViews.
        phoneList.setOnItemLongClickListener(this);
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.RESELECT_PHONE_NUMBER");
        // All three actions go to the receiver below. onDestroy unregisters it.
        PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
    }

    /**
     * Set when a gift is used without any active number. While it is true, successful list and
     * package broadcasts no longer reload the list, but RESELECT_PHONE_NUMBER still does.
     */
    public boolean couponPending = false;
    public boolean refreshEnabled = true; // refresh the list once on the first package details result

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS".equals(action) || "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                // Failed or unflagged results are ignored, because the extra defaults to false.
                if (intent.getBooleanExtra("result", false)) {
                    if (couponPending) {
                        return;
                    }
                    int cmdTag = intent.getIntExtra("command_tag", 0);
                    // requestPhoneNumberList and requestBalance both pass 38. Example:
                    // GET_MY_PRIVATE_NUMBERS with tag 38 does nothing; the first PACKAGE_DETAILS
                    // with tag 38 reloads and clears refreshEnabled; a later one does nothing.
                    if (38 == cmdTag) {
                        if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action) && refreshEnabled) {
                            CMTracer.info(logTag, "Enter phone number manager view, refresh phone list");
                            refreshEnabled = false;
                            loadPhoneList();
                        }
                    } else if (2 != cmdTag) {
                        loadPhoneList();
                    }
                }

            } else if ("ws.cysano.im.model.constant.RESELECT_PHONE_NUMBER".equals(action)) {
                // Always reloads, whatever the result extra or couponPending hold.
                loadPhoneList();
            }
        }
    };

    /*
     * A long click on a phone item with state 3 (a failed phone number record)
     * shows a dialog to delete the number.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The event is consumed even for items that are not state 3.
        PhoneBean phoneBean = adapter.getItem(position);
        if (phoneBean.state == 3) {
            showOptionsDialog(phoneBean.phoneNumber);
        }
        return true;
    }

    public ListDialogBuilder actionDialog;
    public String selectedNumber;

    /**
     * Reads selectedNumber when the click happens, so the single reused dialog always acts on the
     * number last passed to showOptionsDialog.
     */
    public class DeleteListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Index 0 is the first entry of the deleteOptions array. Every other entry only
                // closes the choice.
                case 0:
            /* delete phone number. */
                    CMTracer.info(logTag, " DeleteListener == callee:" + selectedNumber);
                    boolean isSuccess = CallPlanDao.deletePhone(String.valueOf(AppSession.getInstance().getCurrentUserId()), selectedNumber);
                    // A failed delete leaves the list as it is.
                    if (isSuccess) {
                        loadPhoneList();
                    }
                    break;

                default:
                    break;
            }
        }

    }

    // Shows a dialog to delete the given phone number
    public final void showOptionsDialog(String number) {
        // Stored before the dialog is built or reused, because DeleteListener reads it later.
        selectedNumber = number;
        // The dialog, its items and its title are created once and reused on later long clicks.
        if (null == actionDialog) {
            actionDialog = new ListDialogBuilder(this, new DeleteListener());
            String[] keyList = this.getResources().getStringArray(ArrayIds.deleteOptions);
            actionDialog.showItems(keyList);
            actionDialog.setTitle(ResourceIds3.deleteDialogTitle);
        }

        actionDialog.show();
    }

    private void initViews() {
        phoneList = findViewById(ResourceIds2.phoneListView);
        findViewById(ResourceIds2.restoreButton).setVisibility(View.VISIBLE);
        ((TextView) findViewById(ResourceIds2.restoreButtonText)).setText(ResourceIds3.restoreText);

        adapter = new PhoneNumberAdapter(this);
        // resultMode is read after the adapter is attached. loadPhoneList needs both before it
        // runs.
        phoneList.setAdapter(adapter);
        // get from intent
        resultMode = getIntent().getBooleanExtra("result", true);
    }

    /*
     * Add android pay purchase record to phones list
     */
    public final void addInAppPhones(List<PhoneBean> phones) {
        // Each entry reuses PhoneBean fields to carry purchase data: the receipt goes in
        // voicemailGreeting, the purchase time in voicemailUpdateTime, the ticket in greetingUrl
        // and the payId in ownerName. showOrderInfo reads these back.
        List<PurchaseRecord> records = PurchaseTable.listAndroidPayPurchases(this);
        if (records == null || records.isEmpty()) {
            return;
        }
        for (PurchaseRecord record : records) {
            try {
                // Products with the ar-group prefix are left out of the list.
                if (!PaySubsHelper.isArGroupPrefix(record.productId)) {
                    InAppPurchase iapPurchase = new InAppPurchase(
                            "inapp", record.bizExtra1, record.bizExtra2);
                    PhoneBean phoneNumber = new PhoneBean();
                    phoneNumber.planCode = record.productId;
                    phoneNumber.voicemailGreeting = iapPurchase.getReceipt();
                    phoneNumber.voicemailUpdateTime = iapPurchase.getPurchaseTime();

                    // checkState 96125487, 12 and 4 become states 9, 10 and 11, which the click
                    // handlers send to showOrderInfo. Any other checkState leaves state at the
                    // PhoneBean default.
                    if (96125487 == record.checkState) {
                        phoneNumber.state = 9;
                    } else if (12 == record.checkState) {
                        phoneNumber.state = 10;
                    } else if (4 == record.checkState) {
                        phoneNumber.state = 11;
                    }
                    phoneNumber.expireTime = 1; // used for control show
                    phoneNumber.greetingUrl = record.ticket;
                    phoneNumber.ownerName = record.payId;
                    phones.add(phoneNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void initPayment() {
        // Only notifies when BriveToNotifier holds a pending number.
        if (!StringHelper.isNullOrEmpty(BriveToNotifier.pendingNumber)) {
            BriveToNotifier.notifyNumber();
        }
    }

    public View.OnClickListener itemClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // While actions are disabled, every click shows an information dialog whose button has
            // no listener, and nothing else happens.
            if (!AppSession.getInstance().actionsEnabled) {
                MessageDialog inCallDialog = new MessageDialog(PrivatePhoneNumberManagerActivity.this);
                inCallDialog.setTitle(ResourceIds3.actionBlockedTitle);
                inCallDialog.showMessage(ResourceIds3.actionBlockedMessage);
                inCallDialog.setExtraButton(ResourceIds3.dialogButton,
                        null);
                inCallDialog.show();
                return;
            }
            int viewId = view.getId();
            if (viewId == ResourceIds2.phoneItem) {
                // The bean is read from the tag stored under the view's own id, so the adapter has
                // to set it with that same key.
                PhoneBean phoneBean = (PhoneBean) view.getTag(view.getId());
                switch (phoneBean.state) {
                    case 0:
                        Intent intent = null;
                        // Only a state-0 entry with an expiry opens details, and it uses request
                        // code 0, which onActivityResult ignores. An expired entry without
                        // autoRenew does nothing.
                        if ((long) phoneBean.expireTime > 0) {
                            intent = new Intent(PrivatePhoneNumberManagerActivity.this, PrivatePhoneNumberDetailsActivity.class);
                            intent.putExtra("phone_number", phoneBean.phoneNumber);
                            startActivityForResult(intent, 0);
                        } else {
                            if (phoneBean.autoRenew) {
                                renewPhoneNumber(phoneBean);
                                return;
                            }
                        }
                        break;
                    case 1:
                    case 5:
                        // States 1 and 5 only show the error that matches renewStatus.
                        PhoneUtils.showErrorByCode(PrivatePhoneNumberManagerActivity.this, phoneBean.renewStatus);
                        break;
                    case 4:
                        renewPhoneNumber(phoneBean);
                        break;
                    case 2:
                    case 9:
                    case 10:
                    case 11:
                        showOrderInfo(phoneBean);
                        break;
                    case 7:
                        Callplan callplan = CallPlanDao.getCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                phoneBean.phoneNumber);
                        // Without a stored callplan for the number, the click is only logged.
                        if (callplan == null) {
                            CMTracer.info(logTag, String.valueOf(AppSession.getInstance().getCurrentUserId()) + ", " + "without callplan, phoneBean.phoneNumber: "
                                    + phoneBean.phoneNumber + ", KexinData.getInstance().getCouponId():" + AppSession.getInstance().getServerUrl());
                            return;
                        }
                        Intent i = new Intent(PrivatePhoneNumberManagerActivity.this, PrivateInterimActivity.class);
                        // The "coupon" extra carries AppSession's getServerUrl value. The number
                        // and plan id come from the callplan, not from the bean.
                        i.putExtra("coupon", AppSession.getInstance().getServerUrl());
                        i.putExtra("phone_number", callplan.phoneNum);
                        i.putExtra("callPlanId", callplan.planId);
                        i.putExtra("country_code", phoneBean.countryCode);

                        startActivity(i);
                        break;
                    case 8:
                        // Passes the count from the last load. A count of 0 leads to number
                        // selection instead of gift selection.
                        handleGiftSelection(phoneBean, activePhoneCount);
                        break;
                    default:
                        break;
                }
            } else if (viewId == ResourceIds2.renewButton) // renew btn pressed
            {
                // The event is logged before the tag is checked, so it is recorded even when the
                // button has no bean.
                Analytics2.logEvent(PrivatePhoneNumberManagerActivity.this, "private_number_refill", "manager page click refill", null, 0L);

                PhoneBean bean = (PhoneBean) view.getTag(view.getId());
                if (bean != null) {

                    // The same four states that open order info from an item click open it here
                    // too. Every other state goes to renewal.
                    if ((2 == bean.state)
                            || (9 == bean.state)
                            || (10 == bean.state)
                            || (11 == bean.state)) {
                        showOrderInfo(bean);
                    } else {
                        renewPhoneNumber(bean);
                    }
                }

            }
        }

    };

    /*
     * Gift item clicked.
     * Returns true when the gift selection page is opened.
     */
    public final boolean handleGiftSelection(PhoneBean phoneBean, int activePhoneCount) {
        // Returns true after opening gift selection. Otherwise it sets couponPending, opens number
        // selection with coupon "100000", and returns false.
        if (activePhoneCount > 0) {
            startGiftSelection(phoneBean);
        } else {

            couponPending = true;
            startSelectNumber(phoneBean, "100000");
            return false;
        }
        return true;
    }

    private void renewPhoneNumber(PhoneBean phoneBean) {
        if (phoneBean == null) {
            return;
        }

        Analytics.logEvent("phone_number", "renew_click");
        // Copies the bean into the CodeBean that both renew routes receive. Note that codeSent
        // takes the value of voicemailEnabled.
        CodeBean codeBean = new CodeBean();
        codeBean.phoneType = phoneBean.payType;
        codeBean.phoneNumber = phoneBean.phoneNumber;
        codeBean.countryCode = phoneBean.countryCode;
        codeBean.areaCode = phoneBean.areaCode;
        codeBean.codeSent = phoneBean.voicemailEnabled;

        String ownerId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        String pn = phoneBean.phoneNumber;
        Callplan callplan = CallPlanDao.getCallplan(ownerId, pn);
        if (callplan == null) {
            startRenewActivity(phoneBean, codeBean);
            return;
        }

        // Ar-group and trial plans renew through TelviVexUtils. All others, including numbers
        // without a callplan, go to PrivateRenewActivity with REQUEST_CODE_RENEW, so a RESULT_OK
        // reloads the list.
        if (PaySubsHelper.isArGroupPrefix(callplan.productId) || "CM_TRIAL_FENMENIX".equals(callplan.productId)) {
            // This route starts with no request code from this page, so finishing it does not
            // reload the list here.
            Intent intent = new Intent();
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            intent.putExtra("code_bean", codeBean);
            TelviVexUtils.startRenewActivity(this, codeBean, phoneBean.phoneNumber, intent);

            return;
        }
        startRenewActivity(phoneBean, codeBean);
    }

    /*
     * Start gift select number
     */
    public final void startGiftSelection(PhoneBean phoneBean) {
        Intent intent = new Intent(PrivatePhoneNumberManagerActivity.this, ReceiveGiftUseToSelectActivity.class);
        // Example: priority 42 is turned into the string "42" and parsed to 42L, sent as
        // giftplanId.
        intent.putExtra("giftplanId", Long.parseLong(phoneBean.priority + ""));
        intent.putExtra("productId", phoneBean.planCode);
        intent.putExtra("packageName", phoneBean.customLabel);
        // The launch extras are copied last, so a launch extra with one of the names above
        // overwrites the value set here.
        intent.putExtras(getIntent());
        startActivityForResult(intent, REQUEST_CODE_SETTING);
    }

    /*
     * Start renew phone number
     */
    public final void startRenewActivity(PhoneBean phoneBean, CodeBean codeBean) {
        Intent intent = new Intent(PrivatePhoneNumberManagerActivity.this, PrivateRenewActivity.class);
        intent.putExtra("phone_number", phoneBean.phoneNumber);
        intent.putExtra("code_bean", codeBean);
        // A RESULT_OK from the renew page reloads the list through onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_RENEW);
        Analytics.logEvent("phone_number", "phone_manager_to_renew");
    }

    public final void startSelectNumber(PhoneBean phoneBean, String couponId) {
        // priority is sent as the callPlanId.
        int callPlanId = phoneBean.priority;
        String planCode = phoneBean.planCode;

        Intent intent = new Intent(PrivatePhoneNumberManagerActivity.this, PrivateSelectPhoneNumberActivity.class);

        intent.putExtra("coupon", couponId);
        intent.putExtra("callPlanId", callPlanId);
        // As in startGiftSelection, copied launch extras overwrite "coupon" or "callPlanId" if
        // they share those names.
        intent.putExtras(getIntent());

        // planCode must be non-null, because equals is called on it. The four listed codes send
        // "prettyNumber"; all others send an empty string.
        if (planCode.equals("CM_AND_IAP_FENMENIX_11")
                || planCode.equals("CM_AND_IAP_FENMENIX_06")
                || planCode.equals("CM_AND_IAP_NEW_FENMENIX_06")
                || planCode.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")
                ) {
            intent.putExtra("gift_show_pretty_number", "prettyNumber");
        } else {
            intent.putExtra("gift_show_pretty_number", "");
        }
        // A RESULT_OK from number selection finishes this page instead of reloading it.
        startActivityForResult(intent, REQUEST_CODE_SELECT_PHONE_NUMBER);
    }

    public final void showOrderInfo(PhoneBean phoneBean) {
        Intent intent = new Intent(PrivatePhoneNumberManagerActivity.this, PrivateOrderInfoActivity.class);
        intent.putExtra("isNormal", false);
        intent.putExtra("phoneNumber", "");
        intent.putExtra("packageName", phoneBean.customLabel);
        intent.putExtra("orderPrice", "");
        // State-2 entries take the receipt and time from the callplan whose id is priority.
        // Purchase entries take them from the fields filled in by addInAppPhones.
        if (2 == phoneBean.state) {
            // With priority 0, neither orderReceipt nor transTime is added.
            if (0 != phoneBean.priority) {
                Callplan callplan = CallPlanDao.getCallPlanById(phoneBean.priority);
                if (callplan != null) {
                    intent.putExtra("orderReceipt", callplan.subscriptionReceipt);
                    intent.putExtra("transTime", callplan.startTime);
                } else {
                    intent.putExtra("orderReceipt", "");
                    intent.putExtra("transTime", "");
                }
            }
        } else {
            intent.putExtra("orderReceipt", phoneBean.voicemailGreeting);
            intent.putExtra("transTime", phoneBean.voicemailUpdateTime);
            intent.putExtra("proof", phoneBean.ownerName);
            intent.putExtra("developerPayload", phoneBean.greetingUrl);
        }
        intent.putExtra("productId", phoneBean.planCode);
        intent.putExtra("phoneBean", phoneBean);

        startActivity(intent);
    }

    private void requestPhoneNumberList() {
        try {
            // An exception is logged and swallowed, so the page keeps whatever was loaded from the
            // database.
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0L, 38);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            CMTracer.error(logTag, ex.getMessage());
        }
        return;
    }

    private void requestBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 38);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            CMTracer.error(logTag, ex.getMessage());
        }

    }

    /**
     * get phone list at first time
     */
    public final void requestInitialData() {
        // The two requests are independent. A failure in the first does not stop the second.
        requestPhoneNumberList();
        requestBalance();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceIds2.backButton) {
            // Back from the button or the back callback always returns RESULT_OK with an empty
            // intent.
            closeWithResult();
            return;
        }

        if (id == ResourceIds2.addNumberButton) {
            // During a call the tap is silently ignored. The source is set on BriveToNotifier
            // before the purchase page starts.
            if (!PhoneUtils.isInCall(this)) {
                Analytics.logEvent("purchase_number", "more_cm_add_new");
                BriveToNotifier.source = "number_manager";
                Intent intent = new Intent();
                intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
                startActivity(intent);
            }
        } else if (id == ResourceIds2.restoreButton) {
            Intent intent = new Intent(this, PrivateRestoreActivity.class);
            // Starts the restore page with tag 25.
            intent.putExtra("tag", 25);
            startActivity(intent);
        } else if (id == ResourceIds2.invalidNumbersButton) {
            // Go to invalid page
            if (adapter != null) {
                // Hands the current adapter items to CallPlanManager so the invalid-numbers page
                // can read them.
                List<PhoneBean> phoneNumberList = adapter.getItems();
                CallPlanManager.getInstance().setPhoneNumbers(phoneNumberList);
            }
            startActivity(new Intent(this, PrivateInvalidPhoneNumberActivity.class));
        }
    }

    private void closeWithResult() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Setting and renew results reload the list, and selection results finish the page, but
        // only on RESULT_OK. Cancels change nothing.
        switch (requestCode) {
            case REQUEST_CODE_SETTING:
                if (resultCode == RESULT_OK) {
                    loadPhoneList();
                }
                break;
            case REQUEST_CODE_SELECT_PHONE_NUMBER:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case REQUEST_CODE_RENEW:
                if (resultCode == RESULT_OK) {
                    loadPhoneList();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back callback is registered first, so back goes through closeWithResult.
        addBackCallback(this::closeWithResult);
        setContentView(ResourceIdsGroupG.phoneNumberManagerLayout);
        findViewById(ResourceIds2.addNumberButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        findViewById(ResourceIds2.invalidNumbersButton).setOnClickListener(this);
        findViewById(ResourceIds2.restoreButton).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.managerTitle));
        // Must run before registerReceiver, which uses phoneList, and before the first
        // loadPhoneList in onStart.
        initViews();
        // Registered before the requests are sent, so their broadcasts can be received.
        registerReceiver();
        initPayment();
        requestInitialData();
    }

    @Override
    public void onStart() {
        CMTracer.info(logTag, "onStart==");
        // onStart loads on every visit from the database. On the first start with nothing stored,
        // the load returns early and waits for the package-details broadcast.
        super.onStart();
        // reload the phone list whenever the page becomes visible
        loadPhoneList();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered after the base class teardown. It was registered in
        // onCreate.
        super.onDestroy();
        // destroy receiver
        unregisterReceiver(receiver);
    }
}
