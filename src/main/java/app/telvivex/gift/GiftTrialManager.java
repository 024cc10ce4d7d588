/*
 * Drives the gift trial of a private number as a chain of asynchronous Jucore requests, where each
 * callback at the end decides the next request. In selected mode a pending number is ordered
 * directly; in random mode the stored city picks an area and the first number of the list handed
 * to onPrivatePhoneNumberList is ordered. Both modes then request the trial call plan, store the
 * number and fetch the number list and balance. The shared version counter is sent as the command
 * cookie and checked by most callbacks and by TrialTimeoutTask, so bumping it in reset and retries
 * turns older replies and timers into no-ops. A 20-second timer gives random mode at most one
 * retry and ends the attempt with an error otherwise.
 */
package app.telvivex.gift;

import android.content.Context;
import android.content.Intent;

import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;
import app.db2.SettingDao;

import app.core2.AppSession;

import app.analytics.Analytics2;
import app.core3.BroadcastActions;

import util.Tracer;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.OrderTelviVexResultBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.GiftPhoneNumberAlertActivity;

/**
 * private number gift
 */

public class GiftTrialManager {
    private static final String TAG = "RandomOrSelectedPhoneNumberGiftSingleton";

    /**
     * Created lazily by getInstance and shared with GiftTrialHelper and TrialTimeoutTask, which
     * read and write its public fields directly.
     */
    public static GiftTrialManager instance;
    public Context context;

    // idle start
    static final int STEP_IDLE = 0;

    // random number
    static final int STEP_RANDOM_NUMBER = 1;

    // order number
    static final int STEP_ORDER_NUMBER = 2;

    // trial call plan
    static final int STEP_TRIAL = 3;

    // get number list
    static final int STEP_GET_NUMBER_LIST = 4;

    // get balance
    static final int STEP_TRIAL_NUMBER_READY = 5;

    /**
     * Current step, one of the STEP_ constants; TrialTimeoutTask and isIdle treat steps 1 to 3 as
     * an attempt in progress, and reset returns it to STEP_IDLE.
     */
    public int trialState;
    /**
     * Attempt counter used as the request cookie; bumped by reset, retryTrial and each back-click
     * start, and set back to 0 by reset once it passes 100, so a reply or timer carrying an older
     * value is ignored.
     */
    public int version;
    /**
     * Remaining free trial chances; handleBackClick starts a trial only while this is above 0, and
     * a successful trial sets it to 0 through GiftTrialHelper.saveFreeChance.
     */
    public int freeChance;
    public CodeBean selectedCode;
    public ArrayList cityCodes;
    public String displayName;

    public Timer timer;
    public boolean enteredRandomPage = false;
    public boolean enteredSelectedPage = false;

    /**
     * 1 for the selected-number trial and 2 for the random one, as set by handleBackClick;
     * retryTrial retries only in mode 2.
     */
    public int trialMode = 0;
    /**
     * Set to STEP_RANDOM_NUMBER by both back-click paths; onOrderNumber and onTrialCallPlan move
     * to the next request only while it holds that value, and handleBackClick starts nothing
     * unless it is STEP_IDLE.
     */
    public int status;
    /**
     * Retries used in the current attempt; retryRandom allows one, and reset clears it.
     */
    public int retryCount = 0;
    /**
     * Last list received in onPrivatePhoneNumberList; retryRandom orders its second entry after
     * the first one fails.
     */
    public ArrayList phoneNumberList;
    public HashMap extras = new HashMap();
    /**
     * Number ordered by the selected-mode back-click path; cleared by reset.
     */
    public CodeBean pendingCode;
    public boolean selectedOrderAllowed = true;
    public boolean randomOrderAllowed = true;
    public boolean balanceAllowed = true;
    public boolean trialAllowed = true;

    public GiftTrialManager() {
        context = AppSession.getInstance().getContext();
    }

    /**
     * The first call creates the instance, capturing the AppSession context; later calls return
     * that same object.
     */
    public static GiftTrialManager getInstance() {
        if (instance == null) {
            instance = new GiftTrialManager();
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------
    // Trial process

    public void trialCallPlan(long cookie) {
        // Requests the trial call plan for the ordered number after a successful onOrderNumber;
        // with no selectedCode it does nothing and leaves trialState unchanged.
        if (selectedCode != null) {
            try {
                trialState = STEP_TRIAL;
                Tracer.info(TAG, "trialCallPlan :: cmdcookie = " + cookie);
                Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_trial_request", null, 0);
                // Module 22 is the same value every callback here checks before acting.
                Jucore.getInstance().getBriveToInst().TrialCallPlan(cookie, 22, selectedCode.phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
                Tracer.error(TAG, e.getMessage());
            }
        }
    }

    public void getTelviVexList(long cookie) {
        try {
            // Announces the trial call plan success before requesting the number list; from
            // trialState 4 on, isIdle resets the manager.
            trialState = STEP_GET_NUMBER_LIST;
            BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS", context);
            Tracer.info(TAG, "getTelviVexList :: cmdCookie = " + cookie);
            Jucore.getInstance().getBriveToInst().GetTelviVexList(cookie, 22);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error(TAG, e.getMessage());
        }
    }

    public void getMyBalance(long cookie) {
        try {
            trialState = STEP_TRIAL_NUMBER_READY;
            Tracer.info(TAG, "getMyBalance :: cmdCookie = " + cookie);
            Jucore.getInstance().getBriveToInst().GetMyBalance(cookie, 22);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error(TAG, e.getMessage());
        }
    }

    /**
     * Process order number with phoneNumber
     */
    public void orderNumber(CodeBean codeBean, long cmdCookie) {
        // Fills the order request from codeBean; selectedCode is replaced even with null, and then
        // no request is sent while trialState still shows an order in progress.
        trialState = STEP_ORDER_NUMBER;
        selectedCode = codeBean;
        if (selectedCode != null) {
            // The display name read here is kept so savePhoneNumber stores the same name that was
            // ordered.
            displayName = CallPlanDao.getDefaultDisplayName();
            try {
                OrderTelviVexParam orderParam = new OrderTelviVexParam();
                orderParam.countryCode = selectedCode.countryCode;
                orderParam.areaCode = selectedCode.areaCode;
                orderParam.phoneNumber = selectedCode.phoneNumber;
                orderParam.phoneType = selectedCode.phoneType;
                orderParam.payType = 1;
                orderParam.payYears = 0;
                orderParam.primaryFlag = 1;
                orderParam.displayName = displayName;

                Tracer.info(TAG, "orderNumber :: phoneNumber = " + selectedCode.phoneNumber + " cmdCookie = " + cmdCookie);
                Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_order_request", null, 0);
                Jucore.getInstance().getBriveToInst().OrderTelviVex(cmdCookie, 22, orderParam);
            } catch (Exception e) {
                e.printStackTrace();
                Tracer.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Process get selected area private number list
     */
    public void requestRandomNumber(long cmdCookie) {
        // Asks for numbers in the area of the first loaded city code; provinceFlag is 0 with
        // exactly one code and 1 otherwise, e.g. three codes give 1. Without city codes nothing is
        // sent.
        trialState = STEP_RANDOM_NUMBER;
        if (cityCodes != null && !cityCodes.isEmpty()) {
            // This local selectedCode shadows the field, so the field keeps its previous value
            // here.
            PrivatePhoneInfoCanApply selectedCode = (CodeBean) cityCodes.get(0);
            int provinceFlag = cityCodes.size() == 1 ? 0 : 1;
            Tracer.info(TAG, "getPrivatePhoneNumberListForRandom :: cmdcookie = " + cmdCookie);
            Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_getnumberlist_request", null, 0);
            Jucore.getInstance().getBriveToInst().RequestTelviVex(cmdCookie, 22, 1
                    , selectedCode.areaCode, -1, new Vector<String>(), provinceFlag);
        }
    }

    public final void savePhoneNumber() {
        // Stores the ordered number for the current user after a successful trial; selectedCode
        // comes from the last orderNumber call.
        if (selectedCode != null) {
            PhoneBean selectedNumber = new PhoneBean();
            selectedNumber.countryCode = selectedCode.countryCode;
            selectedNumber.areaCode = selectedCode.areaCode;
            selectedNumber.phoneNumber = selectedCode.phoneNumber;
            selectedNumber.payType = 1;
            selectedNumber.state = 0;
            selectedNumber.primaryFlag = true;
            selectedNumber.displayName = displayName;
            selectedNumber.lastUpdateTime = System.currentTimeMillis();
            selectedNumber.routingMode = 0;
            selectedNumber.voicemailEnabled = selectedCode.codeSent;
            selectedNumber.providerId = selectedCode.providerId;
            // Only codes whose isoCountryName is CA get a package service id; all others get an
            // empty one.
            if (selectedCode.isoCountryName != null && selectedCode.isoCountryName.equals("CA")) {
                selectedNumber.packageServiceId = "CM00001";
            } else {
                selectedNumber.packageServiceId = "";
            }
            CallPlanDao.insertPhone(String.valueOf(AppSession.getInstance().getCurrentUserId()), selectedNumber);
        }
    }

    /**
     * Looks up city codes for the city name stored under ip2LocCityName; on an empty name or an
     * empty lookup it returns false and leaves the previous cityCodes in place.
     */
    public boolean loadCityCodes() {
        // load city codes
        String cityName = SettingDao.getStringSetting("ip2LocCityName", AppSession.getInstance().getContext());
        if (!StringHelper.isEmpty(cityName)) {
            ArrayList cityCodes = CountryCodeDatabase.getInstance().findCodesByArea(cityName);
            if (cityCodes != null && !cityCodes.isEmpty()) {
                this.cityCodes = cityCodes;
                return true;
            } else {
                Tracer.info(TAG, "cityName CodeBean list null.cityName = NN" + cityName);
                return false;
            }
        } else {
            Tracer.info(TAG, "city name null");
            return false;
        }
    }

    // ---------------------------------------------------------------------------------
    // Utilities

    public void resetAllowedFlags() {
        selectedOrderAllowed = true;
        randomOrderAllowed = true;
        balanceAllowed = true;
        trialAllowed = true;
    }

    public void setBalanceAllowed(boolean balanceAllowed) {
        this.balanceAllowed = balanceAllowed;
    }

    public void setRandomOrderAllowed(boolean randomOrderAllowed) {
        this.randomOrderAllowed = randomOrderAllowed;
    }

    public void setSelectedOrderAllowed(boolean selectedOrderAllowed) {
        this.selectedOrderAllowed = selectedOrderAllowed;
    }

    public void setTrialAllowed(boolean trialAllowed) {
        this.trialAllowed = trialAllowed;
    }

    public boolean hasPhoneNumber() {
        return CallPlanDao.hasPhoneNumber();
    }

    public boolean isBalanceAllowed() {
        return balanceAllowed;
    }

    public boolean isRandomOrderAllowed() {
        return randomOrderAllowed;
    }

    public boolean isSelectedOrderAllowed() {
        return selectedOrderAllowed;
    }

    public boolean isIdle() {
        // Steps 1 to 3 mean a request is in flight, so the manager is not idle. Steps 4 and 5 come
        // after the number is stored, so the manager is reset as a side effect before reporting
        // idle.
        if (trialState == STEP_RANDOM_NUMBER || trialState == STEP_ORDER_NUMBER || trialState == STEP_TRIAL) {
            return false;
        } else if (trialState == STEP_GET_NUMBER_LIST || trialState == STEP_TRIAL_NUMBER_READY) {
            reset();
        }
        return true;
    }

    public boolean isRandomAutoTrialEnabled() {
        return SettingDao.getIntSetting("autoTrialRandomNumEnabled", context) == 0 ? false : true;
    }

    public boolean isSelectedAutoTrialEnabled() {
        return SettingDao.getIntSetting("autoTrialSelectedNumEnabled", context) == 0 ? false : true;
    }

    public void showTrialErrorNoTip() {
        // Both error paths reset first, so the version moves on and late replies carrying the old
        // cookie are dropped before the broadcast reaches the UI.
        reset();
        BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP", context);
    }

    public void showTrialError() {
        reset();
        BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR", context);
    }

    public void clearEnterFlags() {
        enteredRandomPage = false;
        enteredSelectedPage = false;
    }

    public void cancelTimer() {
        // Clearing the field matters because startTimeoutTimer only schedules when timer is null.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void incrementVersion() {
        this.version++;
    }

    public void handleBackClick() {
        // Conditions are checked in order: a non-idle session or a non-idle status only clears the
        // page flags, and no entered page does nothing. A trial starts only with free chances left
        // and no stored number.
        if (!AppSession.getInstance().isIdle) {
            Tracer.info(TAG, "*********** disconnect");
            this.clearEnterFlags();
        } else if (this.status != STEP_IDLE) {
            Tracer.info(TAG, "*********** status invalid = " + this.status);
            this.clearEnterFlags();
        } else if (!this.enteredRandomPage && !this.enteredSelectedPage) {
            Tracer.info(TAG, "no enter activity");
        } else if (this.freeChance > 0 && !hasPhoneNumber()) {
            // The selected path wins when both pages were entered and both auto trials are
            // enabled.
            if (isSelectedAutoTrialEnabled() && this.enteredSelectedPage) {
                Analytics2.logEvent(context, "Private Number Trial Gift", "phone_numbers_click_back_go_trial_selected", null, 0);
                startGiftAlertActivity();
                AppSession.getInstance().setMainDialogState("startGiftAlertActivity", true);
                // The version is bumped before the timer starts so the timer and the order request
                // carry the same new cookie.
                this.incrementVersion();
                this.trialMode = 1;
                this.status = STEP_RANDOM_NUMBER;
                startTimeoutTimer();
                // With a null pendingCode no order is sent, and the 20-second timer then ends the
                // attempt with an error through retryTrial in mode 1.
                this.orderNumber(pendingCode, this.version);
            } else if (isRandomAutoTrialEnabled() && this.enteredRandomPage) {
                // If no city codes load, nothing starts and the page flags stay set.
                if (this.loadCityCodes()) {
                    Analytics2.logEvent(context, "Private Number Trial Gift", "phone_numbers_click_back_go_trial_random", null, 0);
                    startGiftAlertActivity();
                    AppSession.getInstance().setMainDialogState("startGiftAlertActivity1", true);
                    this.incrementVersion();
                    this.trialMode = 2;
                    this.status = STEP_RANDOM_NUMBER;
                    startTimeoutTimer();
                    requestRandomNumber(this.version);
                }
            }
        } else {
            // no free chance left or a number already exists
            Tracer.info(TAG, "no freeChance Or has phone number");
            Analytics2.logEvent(context, "Private Number Trial Gift", "phone_numbers_click_back_no_trial", null, 0);
            this.clearEnterFlags();
        }
    }

    /**
     * Ends the current attempt: bumping version makes pending replies carrying the old cookie do
     * nothing, and the counter wraps only here, e.g. 101 becomes 0.
     */
    public void reset() {
        this.cancelTimer();
        this.incrementVersion();
        trialState = 0;
        status = 0;
        this.clearEnterFlags();
        this.trialMode = 0;
        this.retryCount = 0;
        this.pendingCode = null;

        if (this.version > 100) {
            Tracer.info(TAG, "version 100 :" + this.version);
            this.version = 0;
        }
    }

    public void startTimeoutTimer() {
        // Does nothing while a timer exists, so callers needing a fresh timeout cancel first, as
        // retryTrial does. The task captures the current version and fires after 20000 ms on the
        // Timer's own thread.
        if (timer == null) {
            timer = new Timer();
            int mVersion = version;
            timer.schedule(new TrialTimeoutTask(mVersion, context), 20000);
            Tracer.info(TAG, "start timer = " + version);
        }
    }

    public void retryTrial() {
        // Only random mode retries: a new version and a fresh timer come first so the retry
        // request and its timeout share a cookie; any other mode reports an error.
        if (trialMode == 2) {
            this.incrementVersion();
            this.cancelTimer();
            startTimeoutTimer();
            retryRandom();
        } else {
            this.showTrialError();
        }
    }

    public void retryRandom() {
        // Allows one retry per attempt, since reset clears retryCount. With no list it asks for
        // numbers again; with two or more entries it orders index 1, the first having been tried;
        // a one-entry list ends in an error.
        if (retryCount < 1) {
            retryCount++;
            Tracer.info(TAG, "random again!!!");
            if (phoneNumberList == null || phoneNumberList.isEmpty()) {
                this.requestRandomNumber(version);
            } else {
                if (phoneNumberList.size() > 1) {
                    Tracer.info(TAG, "has codes list");
                    BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN", context);
                    this.orderNumber((CodeBean) this.phoneNumberList.get(1), version);
                } else {
                    this.showTrialError();
                }
            }
        } else {
            this.showTrialError();
        }
    }

    public void startGiftAlertActivity() {
        Intent intent = new Intent();
        intent.setClass(context, GiftPhoneNumberAlertActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public final void broadcastPackageDetails() {
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        // setPackage limits delivery of the broadcast to this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("result", true);
        context.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------
    // Jucore callback handlers


    public void onGetTelviVexList(int module, int error, long cmdCookie) {
        // A successful list reply leads to the balance request with the same cookie; a failure
        // ends the attempt without a tip.
        if (22 == module) {
            Tracer.info(TAG, "onGetTelviVexList :: status = " + status + " version = " + cmdCookie + " error = " + error);
            if (error == 0) {
                this.getMyBalance(cmdCookie);
            } else {
                this.showTrialErrorNoTip();
            }
        }
    }

    public void onGetMyBalance(int module, int error, long cmdCookie) {
        if (22 == module) {
            Tracer.info(TAG, "onGetMyBalance :: status = " + status + " version = " + cmdCookie + " error = " + error);
            // Success here completes the trial: the manager resets and the UI is told to show its
            // close button.
            if (cmdCookie == version) {
                if (error == 0) {
                    Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_end_success", null, 0);
                    this.reset();
                    BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN", context);
                } else {
                    this.showTrialErrorNoTip();
                }
            } else {
                Tracer.info(TAG, "onGetMyBalance call misMatch !!! version = " + version + " cookie = " + cmdCookie);
            }
        }
    }

    /**
     * order number callback
     */
    public void onOrderNumber(int module, int errCode, OrderTelviVexResultBean result, long cmdCookie) {
        // A successful order continues to trialCallPlan only while status is STEP_RANDOM_NUMBER; a
        // failure goes to retryTrial, which retries in random mode only.
        if (22 == module) {
            if (cmdCookie != version) {
                Tracer.info(TAG, "onOrderNumber call misMatch !!! version = " + version + " cookie = " + cmdCookie);
                return;
            }

            Tracer.info(TAG, "onOrderNumberCallBack :: status = " + status + " version = " + cmdCookie + " error = " + errCode);
            if (errCode == 0) {
                Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_order_success", null, 0);
                if (status == STEP_RANDOM_NUMBER) {
                    this.trialCallPlan(cmdCookie);
                }
            } else {
                Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_order_fail", null, 0);
                // retry or report the failure
                this.retryTrial();
            }

        }
    }

    /**
     * get phoneNumber list callback
     */
    public void onPrivatePhoneNumberList(int module, int errCode, ArrayList list, long cmdCookie) {
        // Replies for an older version are dropped. A successful reply is kept in phoneNumberList
        // so retryRandom can try the second entry, and its first entry is ordered. An empty list
        // or an error ends with an error broadcast.
        if (22 == module) {
            if (cmdCookie != version) {
                Tracer.info(TAG, "onPrivatePhoneNumberListCallBack call misMatch !!! version = " + version + " cookie = " + cmdCookie);
                return;
            }

            Tracer.info(TAG, "onPrivatePhoneNumberListCallBack :: status = " + status + " version = " + cmdCookie + " error = " + errCode);
            if (errCode == 0) {
                Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_getnumberlist_success", null, 0);
                if (list == null || list.isEmpty()) {
                    showTrialError();
                    return;
                }

                Tracer.info(TAG, "onPrivatePhoneNumberListCallBack  phone number list size = " + list.size());
                this.phoneNumberList = list;
                this.orderNumber((CodeBean) list.get(0), cmdCookie);
            } else {
                Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_getnumberlist_fail", null, 0);
                showTrialError();
            }
        }
    }

    /**
     * trial call plan callback
     */
    public void onTrialCallPlan(int module, int error, long cmdCookie) {
        // The timer is cancelled before the error check, so on failure retryTrial starts a new one
        // in random mode. On success while status is STEP_RANDOM_NUMBER, the number is stored,
        // free chances drop to 0 and the number list is requested.
        if (22 == module) {
            if (cmdCookie != version) {
                Tracer.info(TAG, "onTrialCallPlan call misMatch !!! version = " + version + " cookie = " + cmdCookie);
                return;
            }

            Tracer.info(TAG, "onTrialCallPlanCallBack :: status = " + status + " version = " + cmdCookie + " error = " + error);
            this.cancelTimer();
            if (error == 0) {
                Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_trial_success", null, 0);
                // The value 2 is saved before the status check, so it is stored on any success
                // with a matching cookie.
                SettingDao.saveIntSetting("trialPhoneNumberOrFeatureNumber", 2, context);
                if (status == STEP_RANDOM_NUMBER) {
                    this.savePhoneNumber();
                    this.broadcastPackageDetails();
                    GiftTrialHelper.saveFreeChance(0);
                    this.getTelviVexList(cmdCookie);
                }
            } else {
                Analytics2.logEvent(context, "Private Number Trial Gift", "trial_private_number_trial_fail", null, 0);
                this.retryTrial();
            }
        }
    }
}
