/*
 * Screen that lists the vault's premium features and sells the part-one premium bundle, switching
 * its title and buy button between bought, pending and buyable states. Pressing buy checks the
 * network and server state: when the server is online it goes straight to choosing a payment
 * method; otherwise it shows a loading dialog, schedules a timeout task, and asks for server
 * status or starts registration. A broadcast receiver later cancels the timeout and opens the
 * payment choice, or shows the timeout dialog. Alipay replies reach the Handler, which reports
 * verified payments to the Jucore client and records them in PurchaseTable.
 */
package ws.cysano.im.ui.others.vault;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.common.analytics.GaTracker;
import app.core.common.constant.Actions;
import app.core.base.config.AppSettings;
import app.core.common.model.alipay.order.AlixRequest;
import app.core.common.model.alipay.order.QueryParser;
import app.core.common.model.alipay.order.StringEncoder;
import app.core.common.model.alipay.result.AlixResult;
import app.core.common.model.alipay.result.StringDecoder;
import app.data.Point2;
import app.db2.PurchaseTable;
import app.core.base.ui.dialog.CommonDialog;
import app.premium.FeatureGate;
import app.core.common.util.AppUtil;
import app.core.common.util.ClickUtil;
import app.util.LoadingDialog;
import app.core.common.util.LogUtil;
import app.core.common.util.ScreenUtil;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.R;
import ws.cysano.im.model.purchase.PayMainActivity;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;
import ws.cysano.im.ui.purchase.vault.VaultBrainTreePurchaseActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.RegisterUtil;

public class VaultAdvancedVersionActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Used both as the log tag and as the "from" extra passed to the card purchase screen.
     */
    public static String TAG = "VaultAdvancedVersionActivity";
    public TextView titleView;
    public Button buyButton;
    /**
     * Cleared once the bundle is owned or pending, which hides the buy button; onCreate checks it
     * after queryPaymentStatus, so server status is requested only for users who can still buy.
     */
    public boolean showBuyButton = true;
    /**
     * One-shot flag: showPendingDialog clears it on its first call, so the pending notice appears
     * at most once per activity instance.
     */
    public boolean showPendingDialog = true;
    public LoadingDialog loadingDialog;
    /**
     * Set when buy is pressed while the server is offline; a PAY_RESULT broadcast opens the
     * payment choice only while it is true, and both the timeout and showPayMethodDlg clear it.
     */
    public boolean waitingRegister = false;
    /**
     * Created in findViewById, recreated in onClick if null, and cancelled in onDestroy.
     */
    public Timer timer;
    /**
     * Holds the most recently scheduled timeout so the receiver and onDestroy can cancel it.
     */
    public PayTimeoutTask timeoutTask;
    /**
     * The out_trade_no parsed from the order data in message 21000/101; it is later sent with the
     * Alipay result and stored with the purchase row.
     */
    public String tradeNo;
    /**
     * Static, so it is shared by all instances; onCreate sets it false and onDestroy sets it true,
     * and the handler checks it before refreshing the UI.
     */
    public static boolean destroyed;
    public RelativeLayout hideLayout;
    public ImageView lineImageView;
    public MyVaultClientInstCallback clientCallback;
    public TextView pendingTextView;
    public String productId;

    /**
     * Runs on the Timer thread after 15 or 20 seconds; the loading dialog still showing means no
     * server result arrived in time, so it stops waiting and reports a timeout.
     */
    public class PayTimeoutTask extends TimerTask {

        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                loadingDialog.dismiss();
                waitingRegister = false;
                LogUtil.info(TAG, "task time out");
                popPayTimeOutDlg();
            }

        }

    }

    /**
     * Registered in editPromptTone for four actions and unregistered in onDestroy.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ws.cysano.im.model.constant.WAIT_PREMIUM")) {
                queryPaymentStatus();
            } else if (intent.getAction().equals("notifyActivityRegisterFailed")) {
                if (timeoutTask != null) {
                    try {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    } catch (Exception e) {
                        LogUtil.info(TAG, "task cancell:" + e.toString());
                    }
                }
                dismissMyDialog();
                popPayTimeOutDlg();
            } else if (intent.getAction().equals(Actions.PAY_RESULT_ACTION)) {
                // Ignored unless AppSettings reports the server online; the payment choice opens
                // only if the user pressed buy while offline, tracked by waitingRegister.
                if (AppSettings.getInstance().serverOnline) {
                    if (timeoutTask != null) {
                        try {
                            timeoutTask.cancel();
                            timeoutTask = null;
                        } catch (Exception e) {
                            LogUtil.info(TAG, "task cancell:" + e.toString());
                        }
                    }
                    dismissMyDialog();
                    if (waitingRegister) {
                        showPayMethodDlg();
                    }
                }

            } else if (intent.getAction().equals("ws.cysano.im.model.constant.QUERY_MM_BROADCAST")) {

                intent.getIntExtra("errCode", 0);

            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reset here because the flag is static and a previous instance's onDestroy left it true.
        destroyed = false;
        setContentView(R.layout.vault_advanced_version_layout);
        // Must run before queryPaymentStatus, which writes to buyButton, titleView and
        // pendingTextView.
        findViewById();
        AppUtil.startServerCheck();
        // Runs before the server-status request so that, for example, an already owned bundle
        // clears showBuyButton and the request is skipped.
        queryPaymentStatus();
        if (showBuyButton)
            AppUtil.requestServerStatus(true);
        // Registers the broadcast receiver.
        editPromptTone();
        KexinApp app = (KexinApp)getApplication();
        // Routes messages sent through the application object to this screen's handler.
        app.setHandler(handler);
        clientCallback = new MyVaultClientInstCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        AppSettings.getInstance().alipayProcessing = false;
        AppSettings.getInstance().alipayPending = false;
        AppSettings.getInstance().premiumPurchaseActive = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception e) {
                LogUtil.info(TAG, "task canceled:" + e.toString());
            }
        }
        try {
            AppUtil.stopServerCheck();
            unregisterReceiver(receiver);
        } catch (Exception e) {
            LogUtil.info(TAG, "unregist " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attaches the handler to the vault client callback on every resume.
        clientCallback.registHandler(handler);
    }

    @Override
    public void onPause() {
        super.onPause();
        ClickUtil.reset();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 101 is the request code used by creditCard; the status is refreshed only when that
        // screen returns RESULT_OK.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            queryPaymentStatus();
        }
    }

    public final void findViewById() {
        titleView = (TextView)findViewById(R.id.mid_text_view);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.filter_layout).setOnClickListener(this);
        findViewById(R.id.voicemail_layout).setOnClickListener(this);
        findViewById(R.id.emoji_layout).setOnClickListener(this);
        findViewById(R.id.vault_layout).setOnClickListener(this);
        findViewById(R.id.psw_layout).setOnClickListener(this);
        findViewById(R.id.applock_layout).setOnClickListener(this);
        findViewById(R.id.locksrcn_layout).setOnClickListener(this);
        findViewById(R.id.hide_layout).setOnClickListener(this);
        hideLayout = (RelativeLayout)findViewById(R.id.hide_layout);
        hideLayout.setOnClickListener(this);
        lineImageView = (ImageView)findViewById(R.id.line_4);

        buyButton = (Button)findViewById(R.id.buy_button);
        buyButton.setOnClickListener(this);

        pendingTextView = (TextView)findViewById(R.id.transaction_pending);

        // The loading dialog and timer are created here, once per onCreate, and the buy flow
        // reuses them.
        loadingDialog = new LoadingDialog(this);
        timer = new Timer();
        // When hiding is disabled, both the hide row and its divider line are removed.
        if (ScreenUtil.isHidingDisabled(this)) {
            hideLayout.setVisibility(View.GONE);
            lineImageView.setVisibility(View.GONE);
        }
    }

    public final void editPromptTone() {
        // Actions added here must match the branches in receiver.onReceive, or broadcasts will be
        // delivered but ignored.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.WAIT_PREMIUM");
        filter.addAction(Actions.PAY_RESULT_ACTION);
        filter.addAction("ws.cysano.im.model.constant.QUERY_MM_BROADCAST");
        filter.addAction("notifyActivityRegisterFailed");
        registerReceiver(receiver, filter);
    }

    public final void showPayMethodDlg() {
        // China-region users skip the chooser and go straight to Alipay. Everyone else picks from
        // a string array whose order must match the cases in payMethodListener.
        if (AppUtil.isChinaRegion(this)) {
            alipay();
        } else {
            String[] payMethods = getResources().getStringArray(R.array.private_paymethod_choose);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.private_payment_method)
                    .setItems(payMethods, payMethodListener)
                    .show();
        }
        // Cleared in both branches so later PAY_RESULT broadcasts do not reopen the chooser.
        waitingRegister = false;
    }

    public DialogInterface.OnClickListener payMethodListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The index comes from R.array.private_paymethod_choose, where 0 is card and 1 is
            // PayPal; reordering the array means reordering these cases.
            switch (which) {
                case 0:
                    creditCard();
                    break;
                case 1:
                    paypal();
                    break;
                default:
                    break;
            }

        }
    };

    public final void alipay() {
        GaTracker.trackEvent(this, "pay_alipay_ga", "Vault Pay", "pay_alipay",
                null);
        // Requests a new receipt for the part-one plan with a 10-character random string; no
        // result is returned here, because the call answers asynchronously.
        Jucore.getInstance().getClientInstance().GetNewProductReceipt(0, 0, "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1", AppUtil.randomString(10), 1, "CN", 0, "");
    }

    public final void creditCard() {
        GaTracker.trackEvent(this, "pay_credit_card_ga", "Vault Pay", "pay_credit_card",
                null);
        Intent intent = new Intent(this, VaultBrainTreePurchaseActivity.class);
        intent.putExtra("planId", "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
        // Build type 1 sends a fixed price of "0.01" instead of the localized plan price.
        if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
            intent.putExtra("price", "0.01");
        } else {
            intent.putExtra("price", this.getString(R.string.advan_ver_new_part1_price));
        }

        intent.putExtra("from", VaultAdvancedVersionActivity.TAG);
        // Started for result with code 101 so that onActivityResult refreshes the purchase state
        // when it returns.
        startActivityForResult(intent, 101);
    }

    public final void paypal() {

        GaTracker.trackEvent(this, "pay_paypal_ga", "Vault Pay", "pay_paypal_card",
                null);
        Intent intent = new Intent(this, PayMainActivity.class);
        intent.putExtra("planId", "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
        // Uses the same plan and price rule as creditCard.
        if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
            intent.putExtra("price", "0.01");
        } else {
            intent.putExtra("price", this.getString(R.string.advan_ver_new_part1_price));
        }

        intent.putExtra("receiver_user_id", "");
        intent.putExtra("tag", 0);
        intent.putExtra("orderAction", "");
        // Started without a result, so returning from this screen does not itself call
        // queryPaymentStatus; a refresh depends on the broadcasts and handler messages.
        this.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // A global guard against double taps comes first; the buy button adds its own 3000 ms
        // guard below.
        if (ClickUtil.isFastClick())
            return;
        Intent intent = null;
        switch (view.getId()) {
            case R.id.buy_button:
                if (ClickUtil.isFastClickById(3000L, R.id.buy_button))
                    break;
                // Network states: 1 means the server is online, 3 offline but registered, 2
                // offline and unregistered, 4 no network. Any other value does nothing.
                int state = AppUtil.getNetworkState();
                switch (state) {
                    case 1:
                        // 服务器在线，直接选择支付方式

                        LogUtil.info("AdvancedVersionActivity", "pay btn clicked! server is on line");
                        showPayMethodDlg();
                        break;
                    case 3:
                        // 服务器不在线，已经注册
                        LogUtil.info("AdvancedVersionActivity", "pay btn clicked，not online, but has regist");
                        waitingRegister = true;
                        showLoadingDlg();
                        // 开启计数器
                        timeoutTask = new PayTimeoutTask();
                        // The timer is only nulled in onDestroy; this guard recreates it so
                        // schedule never runs on a null timer.
                        if (timer == null) {
                            timer = new Timer();
                        }
                        // 15 * 1000 = 15000 ms before PayTimeoutTask fires if no server result
                        // arrives.
                        timer.schedule(timeoutTask, 15 * 1000);
                        // 询问服务器状态
                        AppUtil.requestServerStatus(true);
                        break;
                    case 2:
                        // 服务器不在线，未注册
                        LogUtil.info("AdvancedVersionActivity", "pay btn clicked，not online, not regist");
                        waitingRegister = true;
                        showLoadingDlg();
                        // 开启计数器
                        timeoutTask = new PayTimeoutTask();
                        if (timer == null) {
                            timer = new Timer();
                        }
                        // The unregistered path waits 20000 ms, allowing time for registration as
                        // well as the server reply.
                        timer.schedule(timeoutTask, 20 * 1000);
                        // 尝试注册
                        LogUtil.info("AdvancedVersionActivity", "registerProcess");
                        RegisterUtil.registerProcess(this);
                        break;
                    case 4:
                        LogUtil.info("AdvancedVersionActivity", "pay btn clicked! has not net work");
                        popNetworkErrorDlg();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.back_button:
                finish();
                break;
            case R.id.applock_layout:
                intent = new Intent();
                intent.setClass(VaultAdvancedVersionActivity.this, AppLockManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.vault_layout:
                // Each feature row opens the settings screen at a fixed page: 4 vault, 1 hide, 0
                // lock screen, 5 password.
                enterIntoSetting(4);
                break;
            case R.id.hide_layout:
                enterIntoSetting(1);
                break;
            case R.id.locksrcn_layout:
                enterIntoSetting(0);
                break;
            case R.id.psw_layout:
                enterIntoSetting(5);
                break;
            default:
                break;
        }

    }

    public final void enterIntoSetting(int pageIndex) {
        Intent intent = new Intent(this, AdvancedVerSetActivity.class);
        // The page index travels in the "PageIndex" extra.
        intent.putExtra("PageIndex", pageIndex);
        startActivity(intent);
    }

    public final void showLoadingDlg() {
        // Skips showing while the activity is finishing, and does not stack a second show.
        if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing())
            loadingDialog.show();
    }

    public final void dismissMyDialog() {
        // Dismisses only a visible dialog on a live activity; the receiver and handler both call
        // this.
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    public final void popNetworkErrorDlg() {
        // Posted to the UI thread for callers on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonDialog dialog = new CommonDialog(VaultAdvancedVersionActivity.this);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
            }
        });
    }

    public final void popPayTimeOutDlg() {
        // Posted to the UI thread because PayTimeoutTask calls this from the Timer thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CommonDialog d = new CommonDialog(VaultAdvancedVersionActivity.this);
                d.setTitle(R.string.private_credit_card_pay_time_out_title);
                d.setMessage(R.string.private_credit_card_pay_time_out_content);
                d.setPositiveButton(R.string.ok, null);
                d.show();
            }
        });
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 21000 carries sub-results in arg1; messages 1 and 2 carry an Alipay
                // result string in obj.
                case 21000:
                    switch (msg.arg1) {
                        case 101:
                            Bundle data = msg.getData();
                            String dataString = data.getString("dataString");
                            productId = data.getString("productId");
                            // Decodes the order data and pulls out out_trade_no, then marks Alipay
                            // as processing and pending; onDestroy and the 1/2 branch clear these
                            // shared flags.
                            String yytxnkey = new String(StringDecoder.decode(dataString));
                            String out_trade_no = QueryParser.getValue(yytxnkey, "out_trade_no");
                            tradeNo = out_trade_no;
                            AppSettings.getInstance().alipayProcessing = true;
                            AppSettings.getInstance().alipayPending = true;
                            Thread thread = new Thread() {
                                public void run() {
                                }

                            };
                            thread.start();
                            break;
                        case 102:
                            // Turns on the premium part-one feature flag before refreshing, so
                            // initStatus1 will then see the purchase; the refresh is skipped if
                            // the screen was destroyed.
                            FeatureGate.setFeature(true, VaultAdvancedVersionActivity.this, "PremiumPart1FeatursPurchase");
                            if (!destroyed) {
                                queryPaymentStatus();
                            }
                            break;
                        case 103:
                            if (!destroyed) {
                                queryPaymentStatus();
                            }
                            break;
                        case 104:
                            if (!destroyed) {
                                queryPaymentStatus();
                            }
                            break;
                    }
                    break;
                case 1:
                case 2:
                    // Flags are cleared and the dialog dismissed before parsing, so the screen is
                    // released even if the status code cannot be parsed.
                    AppSettings.getInstance().alipayProcessing = false;
                    VaultAdvancedVersionActivity.this.dismissMyDialog();
                    AppSettings.getInstance().alipayPending = false;
                    AlixResult payResult = new AlixResult((String)msg.obj);

                    payResult.parse();
                    // A status code that is not a number is logged and the message is dropped;
                    // nothing is reported or stored.
                    long numberStatus = -1;
                    try {
                        numberStatus = Long.parseLong(payResult.statusCode);
                    } catch (Exception e) {
                        LogUtil.error("Alipay - get numberStatus", "Exception! " + e.getMessage());
                        return;
                    }
                    // Only status 9000 with a verified result counts as paid. The result content
                    // is encoded, sent to the client together with the subject for productId and
                    // tradeNo, and stored with status 96125487, the same value queryPaymentStatus
                    // treats as pending.
                    if (numberStatus == 9000 && payResult.verified) {
                        String confirmReceipt = StringEncoder.encode(payResult.getResultContent().getBytes());
                        Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(new AlixRequest()
                                        .getSubject(productId),
                                0,
                                confirmReceipt,
                                numberStatus, tradeNo);
                        PurchaseTable.insertPremiumPurchase(tradeNo, confirmReceipt, 96125487, "", productId, "", "alipay", null, VaultAdvancedVersionActivity.this);
                    }
                    LogUtil.info("Alipay - get resultStatus", "resultStatus = " + payResult.resultStatus + ", tradeNo:" + tradeNo);
                    break;
            }
        }
    };

    /**
     * Rebuilds the screen state from FeatureGate values. initStatus1 sets the owned or unowned
     * baseline, then the old and new part-one keys are checked in that order. status stays -1
     * unless posX is 7 or 96125487, and posY becomes the stage. Example: old key posX 0 and new
     * key posX 7 with posY 2 gives status 7 and stage 2, so the pending dialog shows once, the buy
     * button hides and the title turns red. If neither key matches, the baseline stays.
     */
    public final void queryPaymentStatus() {
        initStatus1();
        int stage = 0;
        int status = -1;
        Point2 prodStatus = new Point2();
        prodStatus = FeatureGate.getSettingValue("CM_AND_IAP_PREMIUM_FEATURES_PART1");
        if (prodStatus.posX == 7 || prodStatus.posX == 96125487) {
            status = prodStatus.posX;
            stage = prodStatus.posY;

        } else {

            // The new key is consulted only when the old key shows neither recognized value, so a
            // match on the old key wins.
            prodStatus = FeatureGate.getSettingValue("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
            if (prodStatus.posX == 7 || prodStatus.posX == 96125487) {
                status = prodStatus.posX;
                stage = prodStatus.posY;
            }

        }
        if (status == 4) {
            CommonDialog cd = new CommonDialog(this);
            cd.setTitle(R.string.transaction_failed);
            cd.setMessage(R.string.transaction_fail_content);
            cd.setPositiveButton(R.string.ok, null);
            cd.show();
            buyButton.setVisibility(View.VISIBLE);
            pendingTextView.setVisibility(View.GONE);
        } else if (status == 7 || status == 96125487) {
            showPendingDialog(stage);
            // A pending purchase hides the buy button just like an owned one, so the user cannot
            // pay twice.
            showBuyButton = false;
            buyButton.setVisibility(View.GONE);
            pendingTextView.setVisibility(View.GONE);
            titleView.setText(R.string.transaction_pending);
            titleView.setTextColor(Color.RED);
        }
    }

    public final void showPendingDialog(int stage) {
        // Only stage 2 shows the dialog. The flag is cleared whatever the stage, so a first call
        // with stage 1 means a later stage-2 call shows nothing.
        if (showPendingDialog && stage == 2) {
            CommonDialog cd = new CommonDialog(this);
            cd.setTitle(R.string.pn_pending_trans_title);
            cd.setMessage(R.string.pn_pending_trans_content);
            cd.setPositiveButton(R.string.ok, null);
            cd.show();
        }
        showPendingDialog = false;
    }

    public final void initStatus1() {
        // If the premium part is owned, the buy button hides and tip 1 shows. Otherwise only the
        // title changes to tip 3, and the buy button keeps its current visibility.
        if (FeatureGate.hasPremiumPart()) {

            showBuyButton = false;
            buyButton.setVisibility(View.GONE);
            titleView.setText(R.string.advan_ver_tip1);
            titleView.setTextColor(getResources().getColor(R.color.micro_black));
            pendingTextView.setVisibility(View.GONE);
        }else{
            titleView.setText(R.string.advan_ver_tip3);
            titleView.setTextColor(getResources().getColor(R.color.micro_black));
        }

    }
}
