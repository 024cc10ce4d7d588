/*
 * Lists phone numbers offered for one country code and lets the user pick one, either rebinding it
 * to an existing call plan or locking it and moving on to package selection. initFields sends the
 * number request, and the results come back as broadcasts. orderReceiver is registered in onCreate
 * and unregistered in onDestroy, and it dispatches each broadcast by its action. A successful
 * rebind saves the number locally, refreshes the list and balance, and sends the number setting.
 * The SET_PRIVATE_NUMBER_PARAM reply then stores the number and opens the interim screen.
 * selectedBean, numberDisplayName and primaryFlag are shared between the click handlers, the
 * receiver and the helper methods, so selectItem must set selectedBean before any order, lock or
 * setting reply is handled.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import telvivex.adapter.PhoneNumberAdapter;

import app.analytics.PurchaseNumberHelper;

import app.billing3.SkuMapper;

import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;

import app.dialog2.MessageDialog;

import app.telvivex.gift.GiftTrialManager;

import java.util.ArrayList;
import java.util.List;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

import app.core2.AppSession;

import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateInterimActivity;
import ws.cysano.im.ui.telvivex.PrivateMCSelectPackageActivity;
import ws.cysano.im.ui.telvivex.PrivateMultiCountrySelectPackageActivity;

/**
 * Acts as its own click, list-item and scroll listener, so the list and the title bar route
 * straight into the methods below.
 */
public class PrivateMultiCountrySelectNumberNewFlowActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Holds the offered numbers. It is created in initFields and refilled only from the
     * GET_ORDER_PRIVATE_NUMBER branch of the receiver.
     */
    public PhoneNumberAdapter adapter;
    public ListView listView;
    /**
     * Created when the activity is constructed, so it posts to the main thread. The list update
     * from the worker thread in the receiver relies on this.
     */
    public Handler handler = new Handler();
    /**
     * Read from the "country_code" extra, or -1 if that extra is missing. It picks the number
     * request, the package screen (44 or any other value) and the extra passed to the detention
     * screen.
     */
    public int countryCode;
    /**
     * The number last tapped in the list. Every order, lock and setting handler reads it, so those
     * replies are only meaningful after selectItem has run.
     */
    public CodeBean selectedBean;
    /**
     * Set by sendNumberSetting from the pending display name. It is copied into selectedBean when
     * a lock succeeds or when the setting reply reports success.
     */
    public String numberDisplayName;
    /**
     * True when no primary number was stored at the time sendNumberSetting ran.
     */
    public boolean primaryFlag;
    public boolean autoRefresh = true;
    public boolean orderPending;
    /**
     * Set once a non-empty number list arrives. handleBack then may open the detention screen
     * instead of finishing.
     */
    public boolean vanityEnabled = false;

    /**
     * Receives the five actions named in registerConnectivityReceiver and turns each server reply
     * into list updates, toasts, local storage or navigation.
     */
    public BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The number-list reply is always handled. The other four actions are handled only
            // while isDialogEnabled() returns true.
            if (isDialogEnabled() || "ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                    dismissDialog();
                    orderPending = false;
                    CMTracer.info("PrivateMultiCountrySelectNumberNewFlowActivity", "ACTION_GET_ORDER_PRIVATE_NUMBER result:" + intent.getBooleanExtra("result", false));
                    // A missing "result" extra counts as failure.
                    if (intent.getBooleanExtra("result", false)) {
                        // Reads the sorted list held by AppSession, not a copy, so the codeType
                        // changes below also change the session's beans.
                        final List<CodeBean> codes = AppSession.getInstance().sortedList;
                        CMTracer.info("PrivateMultiCountrySelectNumberNewFlowActivity", "ACTION_GET_ORDER_PRIVATE_NUMBER codes:" + codes);
                        if (codes != null && !codes.isEmpty()) {
                            vanityEnabled = true;
                            // Reads the free-chance count off the main thread, then posts the
                            // adapter update back through handler, because the adapter may only be
                            // changed on the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final int freeChance = intent.getIntExtra("freechance", 0);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            List list = new ArrayList();
                                            for (CodeBean bean : codes) {
                                                // Every bean gets the same codeType, e.g. freechance
                                                // 1 marks all listed numbers with 1, and a missing
                                                // extra marks them 0.
                                                bean.codeType = freeChance;
                                                list.add(bean);
                                            }
                                            adapter.setCodes(list);
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            // A successful reply with no codes still clears the list, so stale
                            // numbers do not stay visible.
                            List list = new ArrayList();
                            adapter.setCodes(list);
                        }
                    } else {
                        List list = new ArrayList();
                        adapter.setCodes(list);
                        // A missing errCode reads as -1 and shows the server-not-available toast.
                        // An errCode of 0 shows no toast at all.
                        int errCode = intent.getIntExtra("errCode", -1);
                        switch (errCode) {
                            case -2:
                            case -1:
                                Toast.makeText(context, StringIds.telvivex_server_not_available, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                if (errCode != 0) {
                                    Toast.makeText(context, StringIds.telvivex_network_fail, Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                    }
                } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                    dismissDialog();
                    if (intent.getBooleanExtra("result", false)) {
                        // A positive check goes straight to package selection for selectedBean.
                        startPackageSelect();
                    } else {
                        int errCode = intent.getIntExtra("errCode", -1);

                        switch (errCode) {
                            case -2:
                            case -1:
                                Toast.makeText(context, StringIds.telvivex_server_not_available, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                if (errCode != 0) {
                                    Toast.makeText(context, StringIds.telvivex_network_fail, Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                    }
                } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                    // Tag 6 and tag 2 are two different order replies. Tag 2 is the tag the rebind
                    // calls in rebindPhoneNumber pass, as their log line labels it.
                    if (intent.getIntExtra("command_tag", 0) == 6) {
                        int errCode = intent.getIntExtra("errCode", -1);
                        switch (errCode) {
                            case -2:
                            case -1:
                                Toast.makeText(context, StringIds.telvivex_server_not_available, Toast.LENGTH_LONG).show();
                                break;
                            // Success runs the same post-order steps as the tag-2 path. The return
                            // then skips the dismissDialog at the end of onReceive, so the loading
                            // dialog stays up while the follow-up requests run.
                            case 0:
                                AppSession.getInstance().setServerUrl(null);
                                // Tells other screens listening for this action to close.
                                // setPackage keeps the broadcast inside this app.
                                Intent intentClose = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                                intentClose.setPackage(getPackageName());
                                sendBroadcast(intentClose);
                                // Order matters: the number record is rewritten before the list
                                // and balance are refetched. sendNumberSetting runs last so
                                // numberDisplayName and primaryFlag are fresh when the
                                // SET_PRIVATE_NUMBER_PARAM reply arrives.
                                saveNumberRecord();
                                requestNumberList();
                                queryBalance();
                                sendNumberSetting();
                                return;
                            case 631:
                                Toast.makeText(context, StringIds.telvivex_make_sure_redeem, Toast.LENGTH_LONG).show();
                                break;
                            case 638:
                                Toast.makeText(context, StringIds.telvivex_protocol_verification, Toast.LENGTH_LONG).show();
                                break;
                            case 641:
                                Toast.makeText(context, StringIds.telvivex_free_eligibility, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(context, StringIds.telvivex_fail, Toast.LENGTH_LONG).show();
                                break;
                        }
                    } else if (intent.getIntExtra("command_tag", 0) == 2) {
                        int errCode = intent.getIntExtra("errCode", -1);
                        switch (errCode) {
                            case -2:
                                // Unlike the other branches, only -2 maps to server-not-available
                                // here. A missing errCode (-1) falls to the generic failure toast.
                                Toast.makeText(context, StringIds.telvivex_server_not_available, Toast.LENGTH_LONG).show();
                                dismissDialog();
                                break;
                            default:
                                Toast.makeText(context, StringIds.telvivex_fail, Toast.LENGTH_LONG).show();
                                dismissDialog();
                                break;
                            case 0:
                                // A transport errCode of 0 is not enough: the reply's own "result"
                                // must also be 0, and it defaults to -1 when absent.
                                int result = intent.getIntExtra("result", -1);
                                if (result == 0) {
                                    String couponStr = intent.getStringExtra("coupon");
                                    // A success reply without a non-empty coupon is treated as a
                                    // failure.
                                    if (!StringHelper.hasValue(couponStr)) {
                                        Toast.makeText(context, StringIds.telvivex_fail, Toast.LENGTH_LONG).show();
                                        dismissDialog();
                                        break;
                                    }
                                    // The call plan id comes from the reply, not from the
                                    // launching intent. It defaults to 0 and is widened to long
                                    // for the DAO lookups.
                                    int callPlanId = intent.getIntExtra("callPlanId", 0);
                                    CMTracer.info("PrivateMultiCountrySelectNumberNewFlowActivity", "has confirm rebind phonenumber:"
                                            + selectedBean.phoneNumber + ", callplanid:" + callPlanId);

                                    long id = callPlanId;
                                    Callplan plan = CallPlanDao.getCallPlanById(id);
                                    // Only a gift plan with giftFlag 1, a positive giftSender and
                                    // a productId updates the received-notice row. A null plan,
                                    // meaning no row for this callPlanId, skips the update.
                                    if (plan != null && plan.giftFlag == 1 && StringHelper.hasValue(plan.productId) && plan.giftSender > 0) {
                                        CMTracer.info("PrivateMultiCountrySelectNumberNewFlowActivity", "giftCallPlan , update msg with no msgId , productId:" + plan.productId + ", giftSender:"+plan.giftSender);
                                        // The plan tier is derived from the plan's productId and
                                        // written with the gift sender into the received-notice
                                        // row.
                                        int planTier = new SkuMapper().getPlanTier(plan.productId);
                                        ChatGroupMessageTable.updateColumnForReceivedNotice(null, 1, "messageHigh", plan.giftSender, planTier);
                                    }
                                    // Binds the plan to the current user locally before the number
                                    // record is replaced.
                                    CallPlanDao.bindCallPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()), id);
                                    AppSession.getInstance().setServerUrl(null);
                                    Intent intentClose = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                                    intentClose.setPackage(getPackageName());
                                    sendBroadcast(intentClose);
                                    saveNumberRecord();
                                    requestNumberList();
                                    queryBalance();
                                    sendNumberSetting();
                                    break;
                                }
                                // Reached only when the reply's result is not 0.
                                Toast.makeText(context, StringIds.telvivex_fail, Toast.LENGTH_LONG).show();
                                dismissDialog();
                                break;
                        }
                    }
                } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                    // Only replies tagged 6 or 2 move on. The extra key is read as "param_staus"
                    // exactly, and a missing extra counts as false.
                    if ((intent.getIntExtra("command_tag", 0) == 6) || (intent.getIntExtra("command_tag", 0) == 2)) {
                        boolean param_status = intent.getBooleanExtra("param_staus", false);
                        proceedToInterim(param_status);
                    }
                } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                    // A successful lock copies the current display name and primary flag into
                    // selectedBean before it is handed to package selection.
                    if (intent.getBooleanExtra("lock_phone_number", false)) {
                        selectedBean.codeToken = numberDisplayName;
                        selectedBean.codeVerified = primaryFlag;
                        startPackageSelect();
                    } else {
                        int errCode = intent.getIntExtra("errCode", -1);
                        // Every failure shows the lock-failed dialog below. errCode 0 adds no
                        // toast, 660 shows the network toast, and -1 or -2 show the server toast.
                        switch (errCode) {
                            case -2:
                            case -1:
                                Toast.makeText(context, StringIds.telvivex_server_not_available, Toast.LENGTH_LONG).show();
                                break;
                            case 0:
                                break;
                            default:
                                Toast.makeText(context, StringIds.telvivex_fail, Toast.LENGTH_LONG).show();
                                break;
                            case 660:
                                Toast.makeText(context, StringIds.telvivex_network_fail, Toast.LENGTH_LONG).show();
                        }
                        showLockFailedDialog();
                    }
                    dismissDialog();
                }
                // dismissDialog checks isShowing, so the repeated dismissal above and here does
                // nothing the second time.
                dismissDialog();
            }
        }
    };

    /**
     * Sends the rebind request for the chosen number to the call plan named by the launching
     * intent's "callPlanId" extra (0 if absent). There are three request shapes: a Canadian number
     * uses the fixed package service id "CM00001", other international numbers use the bean's own
     * id, and the rest use the shorter overload with no service or provider ids.
     */
    private void rebindPhoneNumber(CodeBean bean) {
        // A null bean returns before the loading dialog is shown.
        if (bean == null) {
            return;
        }
        showDialog();
        try {
            CMTracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum:" + bean.isoCountryName);
            if (bean.isoCountryName != null && bean.isoCountryName.equals("CA")) {
                CMTracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum_CA:" + bean.phoneNumber);
                Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0, 2, bean.countryCode, bean.areaCode, bean.phoneNumber, bean.phoneType, getIntent().getIntExtra("callPlanId", 0), bean.codeSent, "CM00001", bean.providerId);
            } else if (bean.isInternational()) {
                CMTracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum" + bean.phoneNumber);
                Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0, 2, bean.countryCode, bean.areaCode, bean.phoneNumber, bean.phoneType, getIntent().getIntExtra("callPlanId", 0), bean.codeSent, bean.packageServiceId, bean.providerId);
            } else {
                CMTracer.info("PrivateMultiCountrySelectNumberNewFlowActivity", "RebindPhoneNum: cmdCookie--" + 0 + "commandTag--" + 2 + "countryCode--" + bean.countryCode + "areaCode--" + bean.areaCode + "phoneNumber--" + bean.phoneNumber + "phoneType--" + bean.phoneType + "rebindToCallPlanId--" + getIntent().getIntExtra("callPlanId", 0) + "specialNumber--" + bean.codeSent);
                Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0, 2, bean.countryCode, bean.areaCode, bean.phoneNumber, bean.phoneType, getIntent().getIntExtra("callPlanId", 0), bean.codeSent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * Requests the balance with tag 6. Any failure is only logged.
     */
    private void queryBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 6);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
        }
    }

    /**
     * Refetches the user's number list after a successful order. Failures are only logged.
     */
    private void requestNumberList() {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
        }
    }

    /**
     * After numbers were offered and the balance check passes, opens the detention screen without
     * finishing this one. Otherwise this activity is closed.
     */
    private void handleBack() {
        if (vanityEnabled && GiftTrialManager.getInstance().isBalanceAllowed()) {
            Intent intent = new Intent(this, PrivateMCVanityNumberDetentionActivity.class);
            // The extra named "areaCode" carries this screen's country code.
            intent.putExtra("areaCode", countryCode);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Stores the tapped number, then picks the flow from the launching intent. With no "coupon"
     * extra the number is rebound to the existing plan and the loading dialog cannot be cancelled.
     * With a coupon the number is locked first. Nothing happens while the adapter is null.
     */
    public final void selectItem(int position) {
        if (adapter != null) {
            selectedBean = adapter.getItem(position);
            CMTracer.info("PrivateMultiCountrySelectNumberNewFlowActivity", "continue -- Selected Number:" + selectedBean.phoneNumber + " ,Number Type:" + selectedBean.phoneType);
            if (!StringHelper.hasValue(getIntent().getStringExtra("coupon"))) {
                dialog.setCancelable(false);
                rebindPhoneNumber(selectedBean);
                return;
            }
            lockSelectedNumber();
        }
    }

    /**
     * Starts a smooth scroll and checks again after 100 ms. If the list is still not at position 0
     * by then, it jumps there directly.
     */
    public final void scrollToTop() {
        listView.smoothScrollToPosition(0);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (listView.getFirstVisiblePosition() > 0) {
                    listView.setSelection(0);
                }
            }
        }, 100);
    }

    private void findViews() {
        listView = (ListView) findViewById(ResourceIds.telvivex_list);
    }

    /**
     * Rewrites the local number record after an order: the old number from the "phone_number"
     * extra is replaced by the new one, the old row is deleted, and the new PhoneBean is saved.
     * The record is stored with payType 1, renewFlag 0 and status 0.
     */
    private void saveNumberRecord() {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = selectedBean.countryCode;
        phoneBean.areaCode = selectedBean.areaCode;
        phoneBean.phoneNumber = selectedBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = selectedBean.codeVerified;
        phoneBean.displayName = selectedBean.codeToken;
        phoneBean.createTime = System.currentTimeMillis();
        phoneBean.renewFlag = 0;
        phoneBean.status = 0;
        phoneBean.callPlanId = getIntent().getIntExtra("callPlanId", 0);
        phoneBean.providerId = selectedBean.providerId;
        // Canadian numbers always store "CM00001" as their package service id. Any other null id
        // is stored as an empty string.
        if (selectedBean.isoCountryName != null && selectedBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = selectedBean.packageServiceId != null ? selectedBean.packageServiceId : "";
        }

        String oldNumber = getIntent().getStringExtra("phone_number");
        CallPlanDao.replacePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), oldNumber, phoneBean.phoneNumber);
        CallPlanDao.deletePhone(String.valueOf(AppSession.getInstance().getCurrentUserId()), oldNumber);
        CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean);
    }

    /**
     * Asks the server to lock the chosen number, passing the country code and provider id as
     * strings. The answer arrives as a LOCK_PRIVATE_NUMBER broadcast.
     */
    private void lockSelectedNumber() {
        showDialog();
        try {
            CommonRestCall.lockNumber(selectedBean.phoneNumber, String.valueOf(selectedBean.countryCode), String.valueOf(selectedBean.providerId), false);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * Called from the setting reply. The display name and primary flag are copied into
     * selectedBean only when the server accepted the setting. In either case the number is saved
     * and the interim screen opens with go_to 1 before this activity finishes.
     */
    private void proceedToInterim(boolean param_status) {
        if (param_status) {
            selectedBean.codeToken = numberDisplayName;
            selectedBean.codeVerified = primaryFlag;
        }
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = selectedBean.countryCode;
        phoneBean.areaCode = selectedBean.areaCode;
        phoneBean.phoneNumber = selectedBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = selectedBean.codeVerified;
        phoneBean.displayName = selectedBean.codeToken;
        phoneBean.createTime = System.currentTimeMillis();
        phoneBean.renewFlag = 0;
        phoneBean.status = 0;
        phoneBean.callPlanId = getIntent().getIntExtra("callPlanId", 0);
        phoneBean.providerId = selectedBean.providerId;
        if (selectedBean.isoCountryName != null && selectedBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = selectedBean.packageServiceId != null ? selectedBean.packageServiceId : "";
        }

        // Unlike saveNumberRecord, this only saves the new row and does not delete or replace the
        // old number.
        long currentUserId = AppSession.getOrCreateInstance(this).getCurrentUserId();
        CallPlanDao.savePhoneNumber(String.valueOf(currentUserId), phoneBean);
        Intent intent = new Intent(PrivateMultiCountrySelectNumberNewFlowActivity.this, PrivateInterimActivity.class);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Country code 44 opens one package screen. Every other code records an analytics event and
     * opens the other screen. Both receive the formatted number, the raw number and the whole
     * bean.
     */
    private void startPackageSelect() {
        Intent intent;
        if (44 == countryCode) {
            intent = new Intent(this, PrivateMultiCountrySelectPackageActivity.class);
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("select_mc_num_in_number");
            intent = new Intent(this, PrivateMCSelectPackageActivity.class);
        }
        intent.putExtra("phone_number_format", selectedBean.getInternationalNumber());
        intent.putExtra("phone_number", selectedBean.phoneNumber);
        intent.putExtra("code_bean", selectedBean);
        startActivity(intent);
    }

    /**
     * primaryFlag becomes true when no primary number is stored yet, e.g. a user's first number is
     * sent with primaryFlag 1. Both refreshed fields are kept on the activity for the later reply
     * handlers.
     */
    private void sendNumberSetting() {
        numberDisplayName = CallPlanDao.getPendingDisplayName();
        primaryFlag = !CallPlanDao.hasPrimaryNumber();
        TelviVexSettingParam setParam = new TelviVexSettingParam();
        setParam.phoneNumber = selectedBean.phoneNumber;
        setParam.displayName = numberDisplayName;
        setParam.primaryFlag = primaryFlag ? 1 : 0;
        try {
            // Sent with tag 6, which the SET_PRIVATE_NUMBER_PARAM handler accepts along with tag
            // 2.
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0, 6, setParam);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
            dismissDialog();
        }
    }

    /**
     * Shown after any failed lock. Its single cancel button has no listener, so it only closes the
     * dialog.
     */
    private void showLockFailedDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(StringIds.offline_defense_dialog_title);
        dialog.showMessage(StringIds.public_error_msg_chatCannotTest);
        dialog.setExtraButton(StringIds.home_chat_cancel, null);
        dialog.show();
    }

    /**
     * The loading dialog must exist before showDialog here and before selectItem changes its
     * cancelable flag.
     */
    private void initFields() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
        countryCode = getIntent().getIntExtra("country_code", -1);
        adapter = new PhoneNumberAdapter(this);
        listView.setAdapter(adapter);
        adapter.showDescription = true;
        listView.setOnItemClickListener(this);
        showDialog();
        // The number request is posted 100 ms later, after onCreate has registered the receiver,
        // so the reply cannot arrive before anyone is listening.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, countryCode, 0, 0, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    CMTracer.error("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
                    // If the request cannot be sent, the loading dialog is closed because no list
                    // reply will arrive.
                    dismissDialog();
                }
            }
        }, 100);
    }

    /**
     * Registers orderReceiver for every action it dispatches on, through a helper that registers
     * it as not exported.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intent = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        intent.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        intent.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intent.addAction("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        intent.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        PhoneUtils.registerNotExportedReceiver(this, orderReceiver, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::handleBack);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.telvivex_id_select_phonenumber_ly);
        findViewById(ResourceIds.btn_back).setOnClickListener(this);
        findViewById(ResourceIds.txt_title).setOnClickListener(this);
        setTitleText(getString(StringIds.telvivex_my_numbers));
        findViews();
        initFields();
        registerConnectivityReceiver();
        PurchaseNumberHelper.recordPurchaseNumberDefault("mc_select_nums_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(orderReceiver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.btn_back) {
            handleBack();
        } else if (id == ResourceIds.txt_title) {
            scrollToTop();
        }
    }

    @Override
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        PhoneUtils.hideKeyboard(this, view);
    }

    /**
     * Left empty; only scroll state changes are handled.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
