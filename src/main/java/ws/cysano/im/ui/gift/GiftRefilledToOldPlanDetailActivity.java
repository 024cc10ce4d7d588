/*
 * Shows a gift call plan beside the existing plan of one phone number and, on request, refills the
 * gift into that plan. onCreate reads the phone number and both plan ids from the launching
 * intent, and bindPlanDetails fills the two columns from CallPlanDao and the number's PhoneBean.
 * Tapping refill starts a ten-second timeout, shows the loading dialog and calls ExtendCallPlan on
 * the client instance. The outcome arrives as an EXTEND_CALLPLAN broadcast to resultReceiver.
 * Failure shows an error dialog; success updates local records, requests a balance refresh and
 * finishes with RESULT_OK. If nothing arrives first, RefillTimeoutTask shows a timeout dialog.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.db2.ChatGroupMessageTable;
import app.db2.CallPlanDao;

import app.product.PaySubsHelper;

import java.util.Timer;
import java.util.TimerTask;

import app.dialog2.MessageDialog;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import app.billing3.SkuMapper;
import app.core2.AppSession;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class GiftRefilledToOldPlanDetailActivity extends BasePrivateActivity implements View.OnClickListener {
    public String TAG = "GiftRefilledToOldPlanDetailActivity";
    public TextView displayNameView;
    public TextView phoneNumberView;
    public TextView oldPlanNameView;
    public TextView oldPlanMinutesView;
    public TextView oldPlanTextsView;
    public TextView oldPlanExpiryView;
    public TextView giftPlanNameView;
    public TextView giftPlanMinutesView;
    public TextView giftPlanTextsView;
    public TextView giftPlanExpiryView;
    public Button refillButton;
    /**
     * Created once in initViews and reused for every refill attempt; shown in onClick and closed
     * by the failure path, the timeout task or onDestroy.
     */
    public LoadingDialog refillDialog = null;

    public String phoneNumber = "";
    public long giftPlanId = 0; // call plan id of gift to be refilled.
    public long oldPlanId = 0; // call plan id of local plan been refilled to.

    public Jucore jucore = null;
    public IClientInstance clientInstance = null; // used to extend the call plan.
    /**
     * At most one timer and task are pending at a time, because onClick calls cancelTimers before
     * scheduling a new pair.
     */
    public Timer timer = null;
    public RefillTimeoutTask timeoutTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsGroupG.resourceIdGiftRefilledDetail);
        findViewById(ResourceIds2.resourceIdBackButton).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.resourceIdActivityTitle)); // Activity title.
        // initViews must run first: registerConnectivityReceiver sets a listener on refillButton,
        // and initFields ends in bindPlanDetails, which writes into the views, so either would hit
        // a null view otherwise.
        initViews();
        registerConnectivityReceiver();
        initFields();
    }

    private void initViews() {
        displayNameView = (TextView) findViewById(ResourceIds2.resourceIdDisplayName);
        phoneNumberView = (TextView) findViewById(ResourceIds2.resourceIdPhoneNumber);

        oldPlanNameView = (TextView) findViewById(ResourceIds2.resourceIdOldPlanName);
        oldPlanMinutesView = (TextView) findViewById(ResourceIds2.resourceIdOldPlanMinutes);
        oldPlanTextsView = (TextView) findViewById(ResourceIds2.resourceIdOldPlanTexts);
        oldPlanExpiryView = (TextView) findViewById(ResourceIds2.resourceIdOldPlanExpiry);

        giftPlanNameView = (TextView) findViewById(ResourceIds2.resourceIdGiftPlanName);
        giftPlanMinutesView = (TextView) findViewById(ResourceIds2.resourceIdGiftPlanMinutes);
        giftPlanTextsView = (TextView) findViewById(ResourceIds2.resourceIdGiftPlanTexts);
        giftPlanExpiryView = (TextView) findViewById(ResourceIds2.resourceIdGiftPlanExpiry);

        refillButton = (Button) findViewById(ResourceIds2.resourceIdRefillButton);
        refillDialog = new LoadingDialog(this);
    }

    /**
     * Runs on the Timer's background thread when no EXTEND_CALLPLAN result has cancelled it within
     * the ten seconds set in onClick.
     */
    public class RefillTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // The isFinishing check skips the dismiss once the activity is closing; onDestroy
            // dismisses the dialog on that path instead.
            if (null != refillDialog && refillDialog.isShowing() && !isFinishing()) {
                refillDialog.dismiss();
            }
            CMTracer.info(TAG, "task time out");
            showFailureDialog();
        }
    }

    private void showFailureDialog() {
        // Posts to the UI thread because its caller, RefillTimeoutTask, runs on the Timer thread,
        // and Android views and dialogs must be built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog = new MessageDialog(GiftRefilledToOldPlanDetailActivity.this);
                messageDialog.setTitle(ResourceIds3.resourceIdTitleTimeout);
                messageDialog.showMessage(ResourceIds3.resourceIdMessageTimeout);
                messageDialog.setConfirmButton(ResourceIds3.resourceIdDialogButton, null);
                messageDialog.show();
            }
        });
    }

    /**
     * Only the boolean "result" extra decides the outcome; the cookie and command tag are read but
     * do not change the flow.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.EXTEND_CALLPLAN".equals(action)) {
                Bundle extras = intent.getExtras();
                int cookie = extras.getInt("cmdCookie");
                int errCode = extras.getInt("command_tag");
                boolean result = extras.getBoolean("result");

                // On failure the timeout is cancelled as well, so the timeout dialog cannot follow
                // the refill-failed one, and the activity stays open with the refill button still
                // usable.
                if (!result) {
                    dismissDialog();
                    cancelTimers();
                    MessageDialog messageDialog = new MessageDialog(GiftRefilledToOldPlanDetailActivity.this);
                    messageDialog.setTitle(ResourceIds3.resourceIdRefillFailedTitle);
                    messageDialog.showMessage(ResourceIds3.resourceIdRefillFailedMessage);
                    messageDialog.setConfirmButton(ResourceIds3.resourceIdDialogButton, null);
                    messageDialog.show();
                    return;
                }

                // update the gift notice message of a received gift plan.
                Callplan callPlan2 = CallPlanDao.getCallPlanById(giftPlanId);
                // The notice update runs only for a gift record with giftFlag 2, a non-empty
                // product id and a positive sender, and it passes the plan tier that SkuMapper
                // derives from the product id.
                if (null != callPlan2 && callPlan2.giftFlag == 2
                        && !StringHelper.isEmpty(callPlan2.productId)
                        && callPlan2.giftSender > 0) {
                    CMTracer.info(TAG, "giftCallPlan , update msg with no msgId , productId:" + callPlan2.productId
                            + ", giftSender:" + callPlan2.giftSender);
                    SkuMapper skuMapper = new SkuMapper();
                    ChatGroupMessageTable.updateColumnForReceivedNotice(null, 1
                            , "messageHigh", callPlan2.giftSender,
                            skuMapper.getPlanTier(callPlan2.productId));
                }

                // Local plan records are changed only after a successful result, keyed by the
                // current user id, the phone number and the gift plan id.
                CallPlanDao.updateCallPlanAfterRefill(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                        phoneNumber, giftPlanId);
                // refresh balance.
                refreshBalance();

                AppSession.getInstance().getContext();
                Intent intent2 = new Intent();
                // Success does not cancel the timer here: finish leads to onDestroy, which
                // dismisses the loading dialog and calls cancelTimers.
                GiftRefilledToOldPlanDetailActivity.this.setResult(RESULT_OK, intent2);
                GiftRefilledToOldPlanDetailActivity.this.finish();
            }
        }
    };

    /**
     * Any exception from the balance request is logged and swallowed, so a failed refresh does not
     * stop the result and finish that follow in the receiver.
     */
    public final void refreshBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 4);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error(TAG, e.getMessage());
        }
    }

    /**
     * Both plan ids default to 0 when their extras are absent, and phoneNumber becomes null if
     * "phone_number" is absent; the client instance fetched here is the one every ExtendCallPlan
     * call uses.
     */
    private void initFields() {
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        giftPlanId = intent.getLongExtra("giftplanId", 0);
        oldPlanId = intent.getLongExtra("planId", 0);
        CMTracer.info(TAG, "phone:" + phoneNumber + "， giftPlanid:" + giftPlanId + ", oldplanId:" + oldPlanId);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        bindPlanDetails();
    }

    /**
     * Sets the refill button's listener and registers resultReceiver for the EXTEND_CALLPLAN
     * action through PhoneUtils; onDestroy unregisters it.
     */
    private void registerConnectivityReceiver() {
        refillButton.setOnClickListener(this);
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, new IntentFilter(
                "ws.cysano.im.model.constant.EXTEND_CALLPLAN"));
    }

    /**
     * Can be called repeatedly: each field is cancelled only when non-null and then set to null.
     * If cancel throws, the exception is logged and that field keeps its old reference.
     */
    public final void cancelTimers() {
        if (null != timer) {
            try {
                timer.cancel();
                timer = null;
            } catch (Exception ex) {
                CMTracer.info(TAG, "timer cancel:" + ex.toString());
            }
        }

        if (null != timeoutTask) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception ex) {
                CMTracer.info(TAG, "task cancel:" + ex.toString());
            }
        }
    }

    public final void dismissDialog() {
        if (null != refillDialog && refillDialog.isShowing() && !isFinishing()) {
            refillDialog.dismiss();
        }
    }

    /**
     * Each part is filled only when its source exists: a missing PhoneBean leaves the name, number
     * and old-plan expiry views untouched, and a missing plan record leaves its whole column
     * untouched.
     */
    public final void bindPlanDetails() {
        PhoneBean phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance()
                .getCurrentUserId()), phoneNumber);
        if (null != phoneBean) {
            displayNameView.setText(phoneBean.displayName);
            phoneNumberView.setText(phoneBean.formatNationalNumber());
        }

        Callplan planRecord = CallPlanDao.getCallPlanById(oldPlanId);
        if (null != planRecord) {
            CMTracer.info(TAG, "proid:" + planRecord.productId + ", planid:" + planRecord.planId);
            SkuMapper skuMapper = new SkuMapper();
            String planName = skuMapper.getPlanDescription(this, planRecord.productId);
            oldPlanNameView.setText(planName);

            // minutes
            int minutesNum = planRecord.maxTotalMinutes - planRecord.usedMinutesIn
                    - planRecord.usedMinutesOut;
            // Remaining minutes are the total less incoming and outgoing use. For example 100 - 30
            // - 69 = 1 uses resourceIdMinutesLeftOne, a negative result is shown as 0 with the
            // same string, and 100 - 20 - 30 = 50 uses resourceIdMinutesLeftMany.
            if (minutesNum <= 1) {
                oldPlanMinutesView.setText(this.getString(
                        ResourceIds3.resourceIdMinutesLeftOne,
                        minutesNum <= 0 ? 0 : minutesNum));
            } else {
                oldPlanMinutesView.setText(this.getString(
                        ResourceIds3.resourceIdMinutesLeftMany,
                        minutesNum <= 0 ? 0 : minutesNum));
            }

            // texts
            int textsNum = planRecord.maxTotalTexts - planRecord.usedTextsIn
                    - planRecord.usedTextsOut;
            // CM_AND_IAP_FENMENIX_11 always shows unlimited texts, and the computed count is
            // ignored.
            if (planRecord.productId.equals("CM_AND_IAP_FENMENIX_11")) {
                oldPlanTextsView.setText(ResourceIds3.resourceIdTextsUnlimited);
            } else {
                // Same rule as for minutes: for example 50 - 0 - 52 = -2 is shown as 0 with
                // resourceIdTextsLeftOne.
                if (textsNum <= 1) {
                    oldPlanTextsView.setText(this
                            .getString(ResourceIds3.resourceIdTextsLeftOne,
                            textsNum <= 0 ? 0 : textsNum));
                } else {
                    oldPlanTextsView.setText(this
                            .getString(ResourceIds3.resourceIdTextsLeftMany,
                            textsNum <= 0 ? 0 : textsNum));
                }
            }
            // The expiry line needs the PhoneBean, because both the plan code and the expiry time
            // come from it rather than from the plan record.
            if (null != phoneBean) {
                int days = DateUtil.msToDays(phoneBean.expireTime);
                // Plan codes accepted by isArGroupPrefix get a fixed expiry string chosen by code
                // prefix, with the argument "1" or "6"; the computed days are not used, and a code
                // matching none of the three groups leaves the view unchanged.
                if (PaySubsHelper.isArGroupPrefix(phoneBean.planCode)) {
                    if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_new_fenmenix_01_upgrade")
                            || phoneBean.planCode.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade")
                            || phoneBean.planCode.startsWith("ar_group_cm_and_iap_new_fenmenix_02")) {
                        String expiryString = this.getString(ResourceIds3.resourceIdExpiryUpgrade01, "1");
                        oldPlanExpiryView.setText(expiryString);
                    } else if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_06")
                            || phoneBean.planCode.startsWith("ar_group_cm_and_iap_new_fenmenix_06_upgrade")
                            || phoneBean.planCode.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01")
                            || phoneBean.planCode.startsWith("ar_group_cm_and_iap_cmn_fenmenix_06")
                            || phoneBean.planCode.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade")
                            || phoneBean.planCode.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01")) {
                        String expiryString = this.getString(ResourceIds3.resourceIdExpiryUpgrade06, "6");
                        oldPlanExpiryView.setText(expiryString);
                    } else if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_11")
                            || phoneBean.planCode.startsWith("ar_group_cm_and_iap_cmn_fenmenix_11")) {
                        String expiryString = this.getString(ResourceIds3.resourceIdExpiryCallplan11, "1");
                        oldPlanExpiryView.setText(expiryString);
                    }
                } else {
                    // For other codes, 12 days gives the resourceIdExpiryDays string filled with
                    // 12, while 0 or fewer shows resourceIdExpired.
                    if (days <= 0) {
                        oldPlanExpiryView.setText(ResourceIds3.resourceIdExpired);
                    } else {
                        oldPlanExpiryView.setText(getString(ResourceIds3.resourceIdExpiryDays, days));
                    }
                }
            }
        }

        // The gift column follows the same steps, except that its name comes from getPlanTitle
        // rather than getPlanDescription and its expiry uses the record's own expiration value
        // instead of the PhoneBean.
        Callplan giftplanRecord = CallPlanDao.getCallPlanById(giftPlanId);
        if (null != giftplanRecord) {
            CMTracer.info(TAG, "proid:" + giftplanRecord.productId + ", planid:" + giftplanRecord.planId);
            SkuMapper skuMapper = new SkuMapper();
            String planName = skuMapper.getPlanTitle(this, giftplanRecord.productId);
            giftPlanNameView.setText(planName);

            // minutes
            int minutesNum = giftplanRecord.maxTotalMinutes - giftplanRecord.usedMinutesIn
                    - giftplanRecord.usedMinutesOut;
            if (minutesNum <= 1) {
                giftPlanMinutesView.setText(this.getString(
                        ResourceIds3.resourceIdMinutesLeftOne,
                        minutesNum <= 0 ? 0 : minutesNum));
            } else {
                giftPlanMinutesView.setText(this.getString(
                        ResourceIds3.resourceIdMinutesLeftMany,
                        minutesNum <= 0 ? 0 : minutesNum));
            }

            // texts
            int textsNum = giftplanRecord.maxTotalTexts - giftplanRecord.usedTextsIn
                    - giftplanRecord.usedTextsOut;
            if (giftplanRecord.productId.equals("CM_AND_IAP_FENMENIX_11")) {
                giftPlanTextsView.setText(ResourceIds3.resourceIdTextsUnlimited);
            } else {
                if (textsNum <= 1) {
                    giftPlanTextsView.setText(this
                            .getString(ResourceIds3.resourceIdTextsLeftOne,
                            textsNum <= 0 ? 0 : textsNum));
                } else {
                    giftPlanTextsView.setText(this
                            .getString(ResourceIds3.resourceIdTextsLeftMany,
                            textsNum <= 0 ? 0 : textsNum));
                }

            }

            // The expiration value is passed straight in as the day count, so 30 gives the
            // resourceIdExpiryDays string with 30, and 0 or less shows resourceIdExpired.
            if (giftplanRecord.expiration <= 0) {
                giftPlanExpiryView.setText(ResourceIds3.resourceIdExpired);
            } else {
                giftPlanExpiryView.setText(getString(ResourceIds3.resourceIdExpiryDays, giftplanRecord.expiration));
            }
        }
    }

    @Override
    public void onClick(View arg0) {
        // Clicks that ClickGuard.isRapidClick(700L) reports as rapid are dropped before either the
        // back or the refill button is handled.
        if (!ClickGuard.isRapidClick(700L)) {
            int id = arg0.getId();
            if (id == ResourceIds2.resourceIdBackButton) {
                this.finish();
            } else if (id == ResourceIds2.resourceIdRefillButton) {
                // A refill is sent only while AppSession reports isIdle; otherwise a not-ready
                // dialog is shown and no timer is started.
                if (AppSession.getInstance().isIdle) {
                    cancelTimers();
                    timer = new Timer();
                    timeoutTask = new RefillTimeoutTask();
                    // The 10000 ms delay gives the EXTEND_CALLPLAN broadcast ten seconds before
                    // RefillTimeoutTask dismisses the loading dialog and reports a timeout.
                    timer.schedule(timeoutTask, 10000);
                    refillDialog.show();
                    refillDialog.setCancelable(false);
                    // refill.
                    clientInstance.ExtendCallPlan(giftPlanId, 2, oldPlanId, giftPlanId);
                    CMTracer.info(TAG, "refill " + giftPlanId + " to " + oldPlanId);
                } else {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(ResourceIds3.resourceIdNotReadyTitle);
                    messageDialog.showMessage(ResourceIds3.resourceIdNotReadyMessage);
                    messageDialog.setConfirmButton(ResourceIds3.resourceIdDialogButton, null);
                    messageDialog.show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes the loading dialog, stops any pending timeout, and unregisters the receiver
        // registered during onCreate, so no result or timeout is handled after destruction.
        if (null != refillDialog && refillDialog.isShowing()) {
            refillDialog.dismiss();
        }
        cancelTimers();
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the core's instance callback each time the activity pauses.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
