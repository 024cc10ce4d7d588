/*
 * Shows the details of one private phone-number order, read from Intent extras, and for abnormal
 * orders lets the user either reselect a number or ask for the order to be repaired. onCreate
 * binds the views, fills them from the extras and registers a receiver for the restore-deliver
 * broadcast. reselectOrRepair either opens a number-selection screen (bean state 2) or calls
 * checkRepairOrder. That method shows a progress dialog fed by a background thread through
 * ProgressHandler and passes the stored purchase record to BillingExceptionManager. The outcome
 * arrives as a broadcast that swaps the progress dialog for a restored or repair-failed dialog;
 * when retryEnabled is false, the handler shows the repair-failed dialog on its own.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.analytics.Analytics;
import app.billing4.BillingExceptionManager;
import app.billing4.InAppPurchase;
import app.fenmenix.text.FenmeNixText;
import app.fenmenix.text.CallingPlans;
import app.core2.AppSession;
import app.chat.support.DateUtils2;
import app.db2.CallPlanDao;
import app.db2.PurchaseTable;
import app.subscription.SizedDialog;
import phone.number.PhoneNumberFormatUtil;
import app.product.PaySubsHelper;
import app.profile.UserProfile;
import app.purchase.PurchaseRecord;
import ws.cysano.im.R;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.solrarex.PhoneNumberUtil;

import org.json.JSONException;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateOrderInfoActivity extends BaseActivity implements View.OnClickListener {
    private final static String LOG_TAG = "PrivateOrderInfoActivity";
    /**
     * Static, so it is shared by all instances: set true in onCreate and false in onDestroy.
     */
    public static boolean isCreated = false;
    public boolean isNormal;
    public boolean isValidNumber;
    public String phoneNumber;
    public String packageName;
    public String orderPrice;
    public String orderReceipt;
    public long transTime;
    public String productId;
    public PhoneBean phoneBean;
    public String proof, developerPayload;

    public TextView titleView;
    public TextView phoneNumberView;
    public TextView packageNameView;
    public TextView priceView;
    public TextView statusView;
    public TextView receiptView;
    public TextView timeView;
    public TextView balanceView;
    public TextView actionView;
    public SizedDialog.DialogBuilder dialogBuilder;
    public SizedDialog dialog;

    /**
     * When false, ProgressHandler closes the progress dialog once a message passes maxProgress and
     * shows the repair-failed dialog; checkRepairOrder sets it on every path.
     */
    public boolean retryEnabled = true;
    /**
     * Messages carry 0, 10, 20... at one per second, so the first value above 30 is 40, sent about
     * five seconds after the progress thread starts.
     */
    public int maxProgress = 30;

    public Thread progressThread;
    public ProgressHandler handler = new ProgressHandler();
    public int counter = 0;

    /**
     * Handles only the restore-deliver action. A true "result" extra shows the restored dialog,
     * whose OK finishes this screen; false, or a missing extra, shows the repair-failed dialog.
     */
    public BroadcastReceiver deliverReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ws.cysano.im.model.constant.RESTORE_DELIVER_RESULT")) {
                String productId = intent.getStringExtra("productId");
                // Broadcasts with no productId, or with one for a different order, are ignored, so
                // only this screen's order can close or replace its dialog.
                if (StringHelper.isEmpty(productId) || !productId.equals(PrivateOrderInfoActivity.this.productId)) {
                    return;
                }
                boolean result = intent.getBooleanExtra("result", false);

                if (result) {
                    showOrderExitDialog();
                } else {
                    showRepairDialog();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_order_info_screen);
        findViewById(R.id.left_btn).setOnClickListener(this);
        findViewById(R.id.order_feedback).setOnClickListener(this);
        isCreated = true;
        // findViews must run before loadIntentExtras, which writes into those views;
        // updateFeedbackVisibility reads isNormal, so it must come after loadIntentExtras.
        findViews();
        loadIntentExtras();
        updateFeedbackVisibility();
        registerDeliverReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isCreated = false;
        // Pairs with registerDeliverReceiver in onCreate, so the receiver is dropped with the
        // activity.
        unregisterReceiver(deliverReceiver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_btn) {
            finish();
        } else if (id == R.id.action_button) {
            // action_button gets this listener only for abnormal orders whose bean state is 2 (see
            // loadIntentExtras).
            reselectOrRepair();
        } else if (id == R.id.order_feedback) {
            startActivity(new Intent(PrivateOrderInfoActivity.this, PrivateOrderFeedbackActivity.class));
        }
    }

    /**
     * Copies every extra into fields, then fills each text view, using the dash placeholder for
     * empty values, and sets status, action text and feedback visibility from isNormal.
     */
    private void loadIntentExtras() {
        isNormal = getIntent().getBooleanExtra("isNormal", false);
        isValidNumber = getIntent().getBooleanExtra("isValidNumber", false);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        packageName = getIntent().getStringExtra("packageName");
        orderPrice = getIntent().getStringExtra("orderPrice");
        orderReceipt = getIntent().getStringExtra("orderReceipt");
        transTime = getIntent().getLongExtra("transTime", 0);
        productId = getIntent().getStringExtra("productId");
        phoneBean = getIntent().getParcelableExtra("phoneBean");
        proof = getIntent().getStringExtra("proof");
        developerPayload = getIntent().getStringExtra("developerPayload");

        if (StringHelper.isEmpty(phoneNumber)) {
            phoneNumberView.setText("- - - - - - ");
        } else {
            phoneNumberView.setText(phoneNumber);
        }
        if (StringHelper.isEmpty(packageName)) {
            packageNameView.setText("- - - - - - ");
        } else {
            packageNameView.setText(packageName);
        }
        // The orderPrice extra is overwritten here: the shown price is the plan title looked up
        // from productId, not the value passed in.
        orderPrice = FenmeNixText.getPlanTitle(productId);
        if (StringHelper.isEmpty(orderPrice)) {
            priceView.setText("- - - - - - ");
        } else {
            // Subscription plans, groups and the 3-day trial use the subscription price format;
            // other products use the plain price format.
            if (CallingPlans.isAnyPlanOrGroup(productId)
                    || PaySubsHelper.isTrial3DayPlan(productId)) {
                priceView.setText(getString(R.string.subscription_price_format, orderPrice));
            } else {
                priceView.setText(getString(R.string.price_format, orderPrice));
            }
        }
        if (StringHelper.isEmpty(orderReceipt)) {
            receiptView.setText("- - - - - - ");
        } else {
            receiptView.setText(orderReceipt);
        }
        updateTimeView();


        if (isNormal) {
            statusView.setText(getString(R.string.private_phone_order_activated));
            statusView.setTextColor(this.getResources().getColor(R.color.private_phone_number_green));
            if (isValidNumber) {
                actionView.setText(getString(R.string.use_now));
            } else {
                actionView.setText(getString(R.string.order_number_invalid));
            }
            findViewById(R.id.order_feedback).setVisibility(View.GONE);
            titleView.setText(getString(R.string.private_phone_my_orders_title));
            Analytics.logEvent("phone_number", "phone_order_info_normal_view");
        } else {
            statusView.setText(getString(R.string.private_phone_order_abnormal));
            statusView.setTextColor(this.getResources().getColor(R.color.private_phone_number_red));
            findViewById(R.id.order_feedback).setVisibility(View.VISIBLE);
            // Only state 2 wires the action button to reselect a number; other abnormal states
            // only show the repair-order hint text, and the button gets no listener.
            if (null != phoneBean && 2 == phoneBean.state) {
                Button btn = (Button) findViewById(R.id.action_button);
                btn.setOnClickListener(this);
                btn.setText(getString(R.string.reselect_number));

                actionView.setText(getString(R.string.order_abnormal_action_format, getString(R.string.reselect_number)));
            } else {
                actionView.setText(getString(R.string.order_abnormal_action_format, getString(R.string.repair_order)));
            }

            Analytics.logEvent("phone_number", "phone_order_info_abnormal_view");
        }
        // The view bound to public_user_Id shows the profile's publicUserId; with no profile it
        // shows the placeholder.
        UserProfile myProfile = AppSession.getOrCreateInstance(PrivateOrderInfoActivity.this).getMyProfile();
        if (myProfile != null) {
            balanceView.setText(String.valueOf(myProfile.publicUserId));
        } else {
            balanceView.setText("- - - - - - ");
        }
    }


    private void registerDeliverReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.RESTORE_DELIVER_RESULT");
        PhoneUtils.registerExportedReceiver(this, deliverReceiver, filter);
    }

    private void findViews() {
        phoneNumberView = (TextView) findViewById(R.id.private_order_info_phone_number);
        balanceView = (TextView) findViewById(R.id.public_user_Id);
        packageNameView = (TextView) findViewById(R.id.package_information);
        priceView = (TextView) findViewById(R.id.price);
        statusView = (TextView) findViewById(R.id.status_information);
        receiptView = (TextView) findViewById(R.id.transaction_information);
        timeView = (TextView) findViewById(R.id.time_information);
        actionView = (TextView) findViewById(R.id.current_transaction_state_tv);

        titleView = (TextView) findViewById(R.id.main_section_title);
        titleView.setText(R.string.order_info_title);
    }

    /**
     * Written by the progress thread and read by ProgressHandler on the main thread to draw the
     * bar.
     */
    public int progress;

    /**
     * Shows send_tv only for abnormal orders, matching the order_feedback visibility set in
     * loadIntentExtras.
     */
    public final void updateFeedbackVisibility() {
        if (isNormal) {
            findViewById(R.id.send_tv).setVisibility(View.GONE);
        } else {
            findViewById(R.id.send_tv).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call builds a new progress dialog and starts a new thread running progressRunnable.
     * Cancel sets the handler's flag, which ends that thread's loop after its current sleep.
     */
    private void showProgressDialog() {
        dialogBuilder = new SizedDialog.DialogBuilder(this)
                .setTitle(getString(R.string.checking_order))
                .useProgressLayout()
                .setHighlighted()
                .setCancelButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != handler) {
                            handler.setCancelled(true);
                        }
                        dialog.dismiss();
                    }
                });

        dialog = dialogBuilder.create();
        dialog.show();
        // The cancelled flag is cleared after the dialog is shown, so a cancel or auto-close from
        // an earlier run does not stop the new thread at once.
        if (null != handler) {
            handler.setCancelled(false);
        }

        progressThread = new Thread(progressRunnable);
        progressThread.start();
        progress = 0;
    }

    /**
     * Dismisses any dialog on screen first. Retry calls reselectOrRepair again; for non-state-2
     * orders that opens a fresh progress dialog and a new thread.
     */
    public final void showRepairDialog() {
        dismissCurrentDialog();
        dialogBuilder = new SizedDialog.DialogBuilder(this)
                .setTitle(getString(R.string.repair_failed_title))
                .setMessage(getString(R.string.repair_failed_message))
                .setCancelButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        reselectOrRepair();
                        Analytics.logEvent("phone_number", "repair_click_indialog");
                    }
                })
                .setBottomButton(getString(R.string.feedback), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openFeedbackActivity();
                        dialog.dismiss();
                        Analytics.logEvent("phone_number", "repair_feedback_click_indialog");
                    }
                })
                .setMiddleButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Shown after a successful restore broadcast; OK also finishes the activity.
     */
    private void showOrderExitDialog() {
        dismissCurrentDialog();
        dialogBuilder = new SizedDialog.DialogBuilder(this)
                .setTitle(getString(R.string.order_restored_title))
                .setMessage(getString(R.string.order_restored_message))
                .setCancelButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Does nothing without a phoneBean. State 2 hands off to number selection and closes this
     * screen; any other state goes to checkRepairOrder.
     */
    public final void reselectOrRepair() {
        if (null == phoneBean) {
            return;
        }
        if (2 == phoneBean.state) {
            int orderCountryCode = PhoneNumberFormatUtil.getCountryCode(phoneBean.phoneNumber);

            // The country code parsed from the order number replaces the bean's only when it is
            // nonzero and not 1. For example, a parsed 44 sets countryCode to 44, while a parsed 1
            // or 0 keeps the stored code.
            if (orderCountryCode != 0 && 1 != orderCountryCode) {
                phoneBean.countryCode = orderCountryCode;
            }
            Analytics.logEvent("phone_number", "repair_order_reselect");
            Intent intent;
            // Special or valid country codes go to the multi-country picker; otherwise the
            // single-list picker is used. country_code is put again below, so both screens receive
            // it.
            if (PhoneNumberUtil.isSpecialCountryCode(phoneBean.countryCode)
                    || PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
                intent = new Intent(this, PrivateMultiCountrySelectNumberActivity.class);
                intent.putExtra("country_code", phoneBean.countryCode);
            } else {
                intent = new Intent(this, PrivateSelectPhoneNumberActivity.class);
            }
            intent.putExtra("coupon", String.valueOf(phoneBean.activationCode));
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            intent.putExtra("callPlanId", phoneBean.priority);
            intent.putExtra("country_code", phoneBean.countryCode);

            // Treated as a pretty number if voicemail is enabled on the bean or the call-plan
            // store marks this number for the current user.
            boolean isPrettyNumber = phoneBean.voicemailEnabled
                    || CallPlanDao.isPrettyNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
            intent.putExtra("is_pretty_number", isPrettyNumber);

            // CLEAR_TOP plus finish() keeps this order screen from staying on the back stack
            // behind the selection screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            PrivateOrderInfoActivity.this.finish();
        } else {
            checkRepairOrder();
        }
    }

    /**
     * Always shows the progress dialog first. Every early return leaves retryEnabled false, so
     * about five seconds later the handler replaces the progress with the repair-failed dialog.
     * Only state 9 with productId, proof and developerPayload present, a stored purchase record
     * that parses, an idle BillingExceptionManager and a session that is not frozen reaches
     * start(). On that path retryEnabled stays true and the dialog waits for the broadcast.
     * Callers must ensure phoneBean is non-null.
     */
    public final void checkRepairOrder() {
        showProgressDialog();

        if (9 != phoneBean.state) {
            retryEnabled = false;
            Analytics.logEvent("phone_number", "repair_order_other");
            return;
        }
        retryEnabled = true;
        if (StringHelper.isEmpty(productId) || StringHelper.isEmpty(proof) || StringHelper.isEmpty(developerPayload)) {
            CMTracer.info(LOG_TAG, "params not all " + productId);
            disableRetry();
            return;
        }

        // The purchase record is found by productId and developerPayload.
        PurchaseRecord receipt = PurchaseTable.findAndroidPayByPayIdAndProduct(this, productId, developerPayload);
        InAppPurchase purchase = null;
        if (null != receipt) {
            try {
                // A JSONException is printed and leaves purchase null, which takes the failure
                // path below.
                purchase = new InAppPurchase("inapp", receipt.bizExtra1, receipt.bizExtra2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (null == receipt || null == purchase) {
            CMTracer.info(LOG_TAG, "receipt null or purchase null " + productId);
            disableRetry();
            return;
        }
        BillingExceptionManager exceptionHelper = BillingExceptionManager.getInstance();
        // If the manager is already busy, no second check is started.
        if (exceptionHelper.inProgress) {
            CMTracer.info(LOG_TAG, "waiting check .exception helper runing " + productId);
            disableRetry();
            return;
        }

        if (AppSession.getInstance().isFrozen) {
            CMTracer.info(LOG_TAG, "waiting check .exception helper isVerifying " + productId);
            disableRetry();
            return;
        }

        // onResume is called only when start accepts the record; either way the result is reported
        // later through the restore-deliver broadcast.
        if (exceptionHelper.start(receipt, 2)) {
            exceptionHelper.onResume();
        }
        CMTracer.info(LOG_TAG, "waiting check " + productId);
        Analytics.logEvent("phone_number", "repair_order_wait_check");
    }

    public final void disableRetry() {
        retryEnabled = false;
    }

    private void openFeedbackActivity() {
        Intent intent = new Intent(PrivateOrderInfoActivity.this, PrivateOrderFeedbackActivity.class);
        PrivateOrderInfoActivity.this.startActivity(intent);
    }

    /**
     * Created in a field initializer while the activity is built on the main thread, so
     * handleMessage runs on the main looper and may touch views and dialogs.
     */
    public class ProgressHandler extends Handler {
        public boolean cancelled = false;

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Updates are applied only while the progress dialog is on screen in progress mode;
            // messages that arrive after it has been replaced or dismissed are ignored.
            if (null != dialogBuilder && null != dialog &&
                    dialog.isShowing() && dialogBuilder.isProgressMode()) {
                CMTracer.info(LOG_TAG, "progress bar :" + message.what + " i:" + progress);
                dialogBuilder.updateProgress(progress);
                // Setting cancelled stops the thread's loop, so the repair-failed dialog is shown
                // once rather than again for each later message.
                if (!retryEnabled && message.what > maxProgress) {
                    setCancelled(true);
                    dismissCurrentDialog();
                    showRepairDialog();
                }
            }
        }
    }

    /**
     * Queues one message per second with what = 0, 10, ..., 100, so eleven messages over about
     * eleven seconds. The cancel check comes after each sleep, so a cancel stops the pending
     * message from being sent. An interrupt is only printed and the loop goes on.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progress = 0;
            while (progress <= 100) {
                Message msg = handler.obtainMessage();
                msg.what = progress;

                progress += 10;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (handler != null && handler.isCancelled()) {
                    break;
                }
                handler.sendMessage(msg);
            }
        }

    };

    /**
     * Safe to call with no dialog or a dialog already closed; it only dismisses one that is
     * showing.
     */
    private void dismissCurrentDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Chooses the unit by digit count against the current time in milliseconds, which has 13
     * digits: a 10-digit transTime is shorter and is formatted as seconds, a 13-digit one as
     * milliseconds, and 0 shows the placeholder.
     */
    public final void updateTimeView() {
        int currentLength = String.valueOf(System.currentTimeMillis()).length();
        if (0 == transTime) {
            timeView.setText("- - - - - - ");
        } else if (String.valueOf(transTime).length() < currentLength) {
            timeView.setText(DateUtils2.formatUnixDateTime(transTime)); //second
        } else {
            timeView.setText(DateUtils2.formatMillis(transTime)); //millsecond
        }
    }

}
