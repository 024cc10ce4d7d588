/*
 * Runs a free-trial countdown whose length comes from remote config and, when it ends, orders a
 * trial number through a chain of server requests and callbacks before telling the user by dialog
 * or notification. The start instant is stored in preferences under FREEDOWNTIMESTARTFLAG, so
 * startDownTimes either begins a full countdown or hands the stored instant to resumeDownTimes
 * after a restart. The singleton shares codeBean across the number request, the order, the trial
 * activation and the dialog, and keeps one countdownTimer. The freeDialogShowFlag preference, set
 * when the dialog appears, makes later startDownTimes calls return early.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.analytics.Analytics;
import app.analytics.RemoteConfigManager;
import app.callbacks.EventListener;
import app.callbacks.UpdateCallback;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import events.FreeAlertEvent;
import events.FreeCancelEvent;
import events.FreeNumberRequestEvent;
import app.telvivex.gift.GiftTrialManager;
import app.locale.PreSelectPhoneNumber;
import eventbus.EventBusHelper;
import app.notify3.NotificationHelper;
import phone.number.TelviVexUtils;
import app.product.PaySubsHelper;
import resources.StringIds;
import app.subscription.DialogFreePackageUpdateView;
import app.util.AppContextHolder;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.OrderTelviVexResultBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;
import ws.cysano.im.ui.telvivex.PrivateConfirmPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivateFreeTrailAlertAgainActivity;
import ws.cysano.im.ui.telvivex.PrivatePackageDetailsActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Singleton that runs the free-trial countdown and then orders a free number. The server calls
 * chain through command tag 100: requestNumber, setCodesNumberLists, orderNumber,
 * setOrderNumberView, trialCallPlan, onTrialCallPlan, requestAllNumberList,
 * onGetTelviVexList, getMyBalance, onGetMyBalance, and finally showFreeMessage. Responses
 * with any other tag are ignored, except 101 in onGetTelviVexList.
 */
public class FreePackageManage {
    /**
     * Countdown length in minutes, loaded in startDownTimes. resumeDownTimes reads it, so while it
     * is still 0 any elapsed time counts as finished there and startFreeNumber runs at once.
     */
    private int downTimeMinutes=0;
    /**
     * The number to order. It is filled by setCodesNumberLists, setCodeBean or
     * showFreeNumberDialog, and startFreeNumber uses it to decide whether the number request step
     * can be skipped.
     */
    private CodeBean codeBean;
    /**
     * Created at most once, because startTimer returns while it is set and nothing in this class
     * sets it back to null.
     */
    private FreeCountdownTimer countdownTimer;
    /**
     * While true, startFreeNumber returns at once, so a finished countdown orders nothing.
     */
    public static boolean isDisabled = false;
    private final String logTag = "FreePackageManage";

    private FreePackageManage() {
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that creation happen once even across threads.
     */
    private abstract static class InstanceHolder {
        final static FreePackageManage instance = new FreePackageManage();
    }

    public static FreePackageManage getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The gates run in order: another product, the stored dialog flag, then a non-positive
     * configured length each end the call. With trial chances left and no stored start, the
     * current time is stored and a full countdown begins, so 30 configured minutes give a
     * 1,800,000 ms timer. With a stored start the countdown resumes, whether or not chances
     * remain. With no chances and no stored start, nothing happens. Any exception is printed and
     * swallowed.
     */
    public synchronized void startDownTimes(){
        try {
            if(hasOtherProduct()){
                CMTracer.info(logTag, "startDownTimes startDownTimestrue");
                return;
            }
            downTimeMinutes = RemoteConfigManager.getInstance().getFreePackageControlConfig();
            CMTracer.info(logTag, "startDownTimes downTimeMinCounts"+downTimeMinutes);

            int tralFree = GiftTrialManager.getInstance().freeChance;
            boolean freeShowFlag = AppPreferences.getBoolean2("freeDialogShowFlag",KexinApp.getInstance());
            if(freeShowFlag){
                CMTracer.info(logTag, "startDownTimes:freeShowFlag " + freeShowFlag);
                return;
            }
            if(downTimeMinutes<=0){
                CMTracer.info(logTag, "startDownTimes:downTimeMinCounts " + downTimeMinutes);
                return;
            }
            CMTracer.info(logTag, "startDownTimes tralFree"+tralFree);
            long startTimeFlag = AppPreferences.getLong2("FREEDOWNTIMESTARTFLAG",KexinApp.getInstance());

            if (tralFree > 0) {
                CMTracer.info(logTag, "startDownTimes startTimeFlag" + startTimeFlag);
                if (startTimeFlag == 0) {
                    // The start is stored before the timer starts, so a restart resumes from this
                    // instant instead of starting a new full period.
                    AppPreferences.putLong2("FREEDOWNTIMESTARTFLAG", System.currentTimeMillis(),KexinApp.getInstance());

                    startTimer(downTimeMinutes * 60 * 1000);
                } else {
                    resumeDownTimes(startTimeFlag);
                }
            } else if (startTimeFlag != 0){
                resumeDownTimes(startTimeFlag);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Ticks arrive every 1000 ms but are only logged; only the finished event moves on to
     * startFreeNumber. A call made while a timer already exists is ignored, even if a different
     * length is passed.
     */
    public void startTimer(long startTimers){
        if(countdownTimer != null){
            return;
        }else{
            countdownTimer=new FreeCountdownTimer(startTimers,1000);
            countdownTimer.setTickListener(new EventListener() {
                @Override
                public void onEvent(String time,boolean isFinish) {
                    CMTracer.info(logTag, "onTickTime time"+time+" isfinish"+isFinish);
                    if(isFinish){
                        startFreeNumber();
                    }
                }
            });
            countdownTimer.start();
        }
    }

    /**
     * A codeBean with a formatted national number goes straight to orderNumber; otherwise
     * requestNumber starts at the number request, whose answer arrives in setCodesNumberLists.
     */
    public void startFreeNumber(){
        if(isDisabled){
            return;
        }
        CMTracer.info(logTag, "startFreeNumber ");
        if(codeBean!=null&&!TextUtils.isEmpty(codeBean.formatNationalNumber())) {
            CMTracer.info(logTag, "startFreeNumber  codeBean.getFormatPhoneNumber()"+codeBean.formatNationalNumber());
            orderNumber();
            return;
        }
        else{
            CMTracer.info(logTag, "startFreeNumber  codeBean.getFormatPhoneNumber() null");
            requestNumber();
        }
    }

    /**
     * Waits 2000 ms on the main thread before running startDownTimes, with no extra checks.
     */
    public void scheduleStartDownTimes(){
        AppContextHolder.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                startDownTimes();
            }
        }, 2000);
    }

    /**
     * Like scheduleStartDownTimes, but at run time it does nothing when ActivityStack reports
     * isLockoutOnTop.
     */
    public void scheduleNoticeStart(){
        AppContextHolder.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isLockFlag = ActivityStack.getInstance().isLockoutOnTop();
                CMTracer.info(logTag, "noticeMain isLockFlag "+isLockFlag);
                if(isLockFlag){
                    return;
                }
                startDownTimes();
            }
        }, 2000);
    }

    /**
     * Used by showFreeMessage when the dialog cannot be shown; tapping the notification opens
     * EmptyActivity with freePackageParam set to "1".
     */
    public void showFreeNotice(){
        Intent intent = new Intent(KexinApp.getInstance(), EmptyActivity.class);
        intent.putExtra("freePackageParam","1");
        NotificationHelper helper=new NotificationHelper(KexinApp.getInstance(),20,null, KexinApp.getInstance().getString(StringIds.free_msg_tip));
        helper.showIntentNotification(intent);
    }

    /**
     * When the trial package already exists as the user's only plan, the message is shown instead
     * of any countdown. Otherwise, with 30 minutes configured and a start 10 minutes ago, elapsed
     * is 600,000 ms and startTimer gets the remaining 1,200,000 ms; at 1,800,000 ms elapsed or
     * more, the number is ordered at once.
     */
    public void resumeDownTimes(long startTimes){
        if(hasOtherProduct()){
            return;
        }
        boolean canShowFreeDialogFlag = canShowFreeDialog();
        if(canShowFreeDialogFlag){
            showFreeMessage();
        }else {
            long currentTime = System.currentTimeMillis();
            long downTimes = currentTime - startTimes;
            long surplusTimes = downTimeMinutes * 60 * 1000 - downTimes;
            if (downTimes >= downTimeMinutes * 60 * 1000) {
                startFreeNumber();
            } else {
                startTimer(surplusTimes);
            }
        }
    }

    /**
     * True as soon as any stored plan of the current user has a non-empty productId other than the
     * trial id. Plans with an empty productId never count. The sort does not change the result,
     * because any single match is enough.
     */
    public boolean hasOtherProduct(){
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<PhoneBean> list = CallPlanDao.getPhoneBeans(userId);
        PhoneUtils.sortByDate(list);
        if(list!=null&&list.size()>0){
            for(PhoneBean phoneBean:list){
                if(!TextUtils.isEmpty(phoneBean.productId)&&!phoneBean.productId.equals("CM_TRIAL_FENMENIX")){
                    CMTracer.info(logTag, "isHaveOtherBugFlag  bean.productId "+phoneBean.productId);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the trial package is found and the user's stored plan list is null or holds
     * exactly one entry; a missing trial package gives false whatever the list holds.
     */
    public boolean canShowFreeDialog(){
        PhoneBean phoneBean = DialogSubOverUpdateView.getInstance().findPhoneBean("CM_TRIAL_FENMENIX");
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<PhoneBean> list = CallPlanDao.getPhoneBeans(userId);
        if (phoneBean == null) {
            CMTracer.info(logTag, "showFreeNumberDialog  phoneBean null");
            return false;
        } else {
            boolean isHaveFreeDialog = list == null || list.size() == 1;
            return isHaveFreeDialog;
        }
    }

    /**
     * Uses the same gate as canShowFreeDialog and returns the getPackageType code when it passes,
     * otherwise 0.
     */
    public int getDialogType(){
        PhoneBean phoneBean = DialogSubOverUpdateView.getInstance().findPhoneBean("CM_TRIAL_FENMENIX");
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<PhoneBean> list = CallPlanDao.getPhoneBeans(userId);
        if (phoneBean == null) {
            CMTracer.info(logTag, "showFreeNumberDialog  phoneBean null");
            return 0;
        } else {
            int type = 0;
            if(list == null || list.size() == 1){
                type = FreePackageManage.getPackageType(phoneBean);
            }
            return type;
        }
    }

    /**
     * The checks run in order: renewable expiry returns 3 before reactiveFlag is checked, and
     * reactiveFlag at or below zero returns 2. The call-plan, AR-group with planType -1 and
     * special-plan products stay 0 whatever their prevailTime is. Other or empty product ids
     * return 2 when prevailTime is at or below zero; for example an empty productId with
     * reactiveFlag 1 and prevailTime 0 gives 2.
     */
    public static int getPackageType(PhoneBean phoneBean){
        // 0: usable, 2: no time left, 3: expired and renewable
        int existStatus = 0;
        if(phoneBean == null){
            return existStatus;
        }
        int reactiveFlag=phoneBean.reactiveFlag;
        int prevailTime = phoneBean.prevailTime;
        boolean needRenew2Years = TelviVexUtils.isExpiredRenewableCached(phoneBean);
        if(needRenew2Years) return 3;
        if(reactiveFlag<=0) return 2;
        if(!StringHelper.isEmpty(phoneBean.productId)) {
            if (PaySubsHelper.isCallplan11Product(phoneBean.productId) || phoneBean.productId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                return existStatus;
            } else if(PaySubsHelper.isArGroupPrefix(phoneBean.productId) && phoneBean.planType == -1){
                return existStatus;
            } else if(PaySubsHelper.isSpecialPlan(phoneBean.planType,phoneBean.productId)){
                return existStatus;
            }
            else{
                if (prevailTime <= 0) return 2;
            }
        }else{
            if (prevailTime <= 0) {
                return 2;
            }
        }
        return existStatus;
    }

    /**
     * Checks whether a private number activity is on top
     */
    public boolean isTelviVexActivityTop(){
        // The top of ActivityStack is cast to Activity, and the check matches only the four listed
        // screen classes.
        Activity activity = (Activity) ActivityStack.getInstance().lastElement();
        boolean isTelviVexActivityTopFlag = false;
       if(activity != null && (activity instanceof PrivateConfirmPhoneNumberActivity || activity instanceof PrivateFreeTrailAlertAgainActivity
               || activity instanceof PrivatePackageDetailsActivity || activity instanceof PrivateSelectPackageActivity)){
           isTelviVexActivityTopFlag = true;
       }

        return isTelviVexActivityTopFlag;
    }

    /**
     * Both post methods return the stack to the main screen before posting; they differ only in
     * the event type.
     */
    public void postFreeAlertMessage(){
        ActivityStack.getInstance().clearToMain();
        EventBusHelper.postEvent(new FreeAlertEvent());
        Log.i("onMessage", "onMessage 123 ");
    }

    public void postFreeCancelMessage(){
        ActivityStack.getInstance().clearToMain();
        EventBusHelper.postEvent(new FreeCancelEvent());
        Log.i("onMessage", "onMessage 123 ");
    }

    /**
     * Without a codeBean phone number, nothing happens: the stack is left as it is and no event is
     * posted.
     */
    public void sendPhoneNumberRequest(){
        if(codeBean!=null&&!TextUtils.isEmpty(codeBean.phoneNumber)) {
            ActivityStack.getInstance().clearToMain();
            EventBusHelper.postEvent(new FreeNumberRequestEvent(codeBean.phoneNumber));
        }
    }

    /******************************************
     * Private Number Order request and reponse start
     * ****************************************/

    public void requestAllNumberList(){
        CMTracer.info(logTag, "requestAllNumberList  ");
        try {
            // Tag 100 sends the answer into the continuing branch of onGetTelviVexList.
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0,100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order copies the country, area, number and type from codeBean and uses the default
     * display name from CallPlanDao. The answer is expected in setOrderNumberView with tag 100. An
     * exception is printed and swallowed, and the chain stops there.
     */
    public void orderNumber(){
        CMTracer.info(logTag, "orderNumber  code"+codeBean.formatNationalNumber()+ " code "+codeBean.countryCode);
        if(codeBean != null){
            String displayName = CallPlanDao.getDefaultDisplayName();
            try {
                OrderTelviVexParam orderNumberParam = new OrderTelviVexParam();
                orderNumberParam.countryCode = codeBean.countryCode;
                orderNumberParam.areaCode = codeBean.areaCode;
                orderNumberParam.phoneNumber = codeBean.phoneNumber;
                orderNumberParam.phoneType = codeBean.phoneType;
                orderNumberParam.payType = 1;
                orderNumberParam.payYears = 0;
                orderNumberParam.primaryFlag = 1;
                orderNumberParam.displayName = displayName;
                Jucore.getInstance().getBriveToInst().OrderTelviVex(0,100,orderNumberParam);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any error, or any other tag, ends the chain; on success, uniqueCode is passed on to the
     * trial activation.
     */
    public void setOrderNumberView(int commandTag, int err, OrderTelviVexResultBean orderTelviVexResultBean, long uniqueCode){
        CMTracer.info(logTag, "setOrderNumberView  errCode"+err);
        if(100 == commandTag && 0 == err){
            trialCallPlan(uniqueCode);
        }
    }

    /**
     * The balance answer with tag 100 reaches onGetMyBalance, which ends the chain by showing the
     * message.
     */
    public void getMyBalance(long uniqueCode){
        CMTracer.info(logTag, "getMyBalance  ");
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(uniqueCode,100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onGetMyBalance(int commandTag, int err, long uniqueCode){
        CMTracer.info(logTag, "onGetMyBalance  errCode"+err);
        if (100 == commandTag && 0 == err) {
            showFreeMessage();
        }
    }

    /**
     * The analytics event is logged on every call. The in-app dialog is used only when the app is
     * in the foreground and no lockout screen is on top; otherwise a notification is posted.
     */
    public void showFreeMessage(){
        Analytics.logEvent("purchase_number","free_package_send");
        boolean isLockFlag = ActivityStack.getInstance().isLockoutOnTop();
        CMTracer.info(logTag, "showFreeMessage  showFreeMessage"+ AppStateUtil.isAppOnTop(KexinApp.getInstance()));
        if(AppStateUtil.isAppOnTop(KexinApp.getInstance())&&!isLockFlag) {
            showFreeNumberDialog();
        }else{
            showFreeNotice();
        }
    }

    /**
     * Uses the same gate as canShowFreeDialog: no trial package, or a stored list of any size
     * other than one, shows nothing. When no code was requested, codeBean is filled from the trial
     * package, so sendPhoneNumberRequest later has a phone number. The dialog itself is built on
     * the main thread and appears only for a trial status of 0.
     */
    public void showFreeNumberDialog(){
        CMTracer.info(logTag, "showFreeNumberDialog  showFreeNumberDialog");
        final PhoneBean phoneBean = DialogSubOverUpdateView.getInstance().findPhoneBean("CM_TRIAL_FENMENIX");
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<PhoneBean> list = CallPlanDao.getPhoneBeans(userId);
        if (phoneBean == null) {
            CMTracer.info(logTag, "showFreeNumberDialog  phoneBean null");
            return;
        }
        if (list != null && list.size() != 1) {
            return;
        }
        // Build the code bean from the trial package when none was requested yet
        if (codeBean == null && phoneBean != null) {
            codeBean = new CodeBean();
            codeBean.phoneType = phoneBean.payType;
            codeBean.phoneNumber = phoneBean.phoneNumber;
            codeBean.countryCode = phoneBean.countryCode;
            codeBean.areaCode = phoneBean.areaCode;
            codeBean.special = phoneBean.special;
            // A special number maps to category 1, any other to 0.
            codeBean.category = codeBean.special ? 1 : 0;
            codeBean.providerId = phoneBean.providerId;
            codeBean.packageServiceId = phoneBean.packageServiceId;
        }
        AppContextHolder.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (phoneBean != null && phoneBean.status == 0) {
                    // The flag is stored before the dialog opens, so later startDownTimes calls
                    // stop at their flag check even if the dialog is dismissed.
                    AppPreferences.putBoolean2("freeDialogShowFlag", true, KexinApp.getInstance());
                    // The top activity is the dialog's context. Starting posts the alert event;
                    // completing posts the cancel event only while a private-number screen is on
                    // top; failure posts the number request event.
                    DialogUtils.showPayCompleteDialog((Context) ActivityStack.getInstance().lastElement(), phoneBean.formatNationalNumber(), new UpdateCallback() {
                        @Override
                        public void onStart() {
                            postFreeAlertMessage();
                        }

                        @Override
                        public void onComplete() {
                            if (isTelviVexActivityTop()) {
                                postFreeCancelMessage();
                            }
                        }

                        @Override
                        public void onFailure() {
                            sendPhoneNumberRequest();
                        }
                    });
                }
            }
        });
    }

    /**
     * Only a tag-100 success asks for the full number list; any other result ends the chain.
     */
    public void onTrialCallPlan(int commandTag, int err){
        CMTracer.info(logTag, "onTrialCallPlan  errCode"+err);
        if(100 == commandTag && 0 == err){
            requestAllNumberList();
        }
    }

    /**
     * Without a phone number in codeBean, no request is sent, and the chain ends silently.
     */
    public void trialCallPlan(long uniqueCode) {
        CMTracer.info(logTag, "trialCallPlan  ");
        try {
            if(codeBean!=null&&!TextUtils.isEmpty(codeBean.phoneNumber)) {
                Jucore.getInstance().getBriveToInst().TrialCallPlan(uniqueCode,100, codeBean.phoneNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tag 100 with no error goes on to the balance request. Tag 101 rechecks the trial state on
     * the main thread after 2000 ms and does nothing when another product exists. For type 0 the
     * countdown restarts only when a start time is stored, so type 0 with no stored start does
     * nothing.
     */
    public void onGetTelviVexList(int commandTag, int err, long uniqueCode){
        CMTracer.info(logTag, "onGetTelviVexList  errCode"+err+" commandTag"+commandTag);
        if(100 == commandTag && 0 == err){
            getMyBalance(uniqueCode);
        }else if(101 == commandTag){
            AppContextHolder.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    long startTimeFlag = AppPreferences.getLong2("FREEDOWNTIMESTARTFLAG",KexinApp.getInstance());
                    int type = getDialogType();
                    boolean isHaveOtherBugFlag =  hasOtherProduct();
                    CMTracer.info(logTag, "onGetTelviVexList  type"+type+" startTimeFlag " + startTimeFlag + " isHaveOtherBugFlag()"+isHaveOtherBugFlag);
                    if(isHaveOtherBugFlag){
                        return;
                    }
                    //If the free trial hasn't been used, continue the countdown. Otherwise, the relevant native message will be displayed
                    if(type == 0&&startTimeFlag>0){
                        startDownTimes();
                    }else if(type==2||type==3){
                        showTrialDialog(type);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Show free trial expired or stopping the service dialog
     */
    public void showTrialDialog(int type){
        // The dialog is built only when the activity stack is not empty, and it uses the top
        // activity as its context.
        PhoneBean phoneBean = DialogSubOverUpdateView.getInstance().findPhoneBean("CM_TRIAL_FENMENIX");
        if(!ActivityStack.getInstance().isEmpty()) {
            DialogFreePackageUpdateView dialogsubUpdateViews = new DialogFreePackageUpdateView((Context) ActivityStack.getInstance().lastElement());
            dialogsubUpdateViews.showForPhone(phoneBean,type);
        }
    }

    /**
     * Only the first entry of the returned list is used. A null list, an empty list or a null
     * first entry ends the chain without ordering anything.
     */
    public void setCodesNumberLists(int commandTag, int err, ArrayList codeBeans, long uniqueCode) {
        CMTracer.info(logTag, "setCodesNumberLists  errCode"+err);
        if (100 == commandTag && 0 == err) {
            if (codeBeans == null || codeBeans.size() <= 0 || codeBeans.get(0) == null) {
                return;
            }
            codeBean = (CodeBean) codeBeans.get(0);
            orderNumber();
        }
    }

    /**
     * The city area code comes from PreSelectPhoneNumber. Tag 100 routes the answer into
     * setCodesNumberLists.
     */
    public void requestNumber(){
        CMTracer.info(logTag, "requestNumber  ");
        int city = PreSelectPhoneNumber.getCityAreaCode();
        Jucore.getInstance().getBriveToInst().RequestTelviVex(0,100,1,city,-1, new Vector<String>(), 0);
    }

    /**
     * A preset bean with a formatted national number makes startFreeNumber skip requestNumber and
     * order it directly.
     */
    public void setCodeBean(CodeBean bean){
        codeBean = bean;
    }
}
