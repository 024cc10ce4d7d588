/*
 * Runs the free trial signup for a private phone number that arrives as the "code_bean" extra.
 * Tapping the trial button sends an order request through Jucore, and the replies come back as
 * broadcasts to a single receiver, which starts the next step. A successful order reply starts the
 * trial call plan. A successful trial reply saves the number locally and sends a settings request
 * tagged 7. The settings reply saves the number again and runs the pending navigation. The success
 * branches return before the receiver's final dismissDialog, so the loading dialog stays up across
 * the whole chain.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.AppSession;

import analytics.Tracker;

import callback.ActionDialogCallback;

import navigation.PendingNavigation;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

import app.db2.CallPlanDao;
import app.db2.AppPreferences;
import app.core.base.dao.PrivateNumberDao;

import app.core.common.util.AppUtil;
import util.DialogUtil;
import app.util.LoadingDialog;
import util.LocaleUtil;
import app.core.common.util.LogUtil;
import app.util.StringUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;

/**
 * 套餐详情：免费（Trial）
 */
public class PrivateTrialPackageDetailsActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Read from the intent once in initFields; the settings request, the tracking and the
     * MainActivity navigation use this copy, while the order, trial and save steps read the extra
     * again.
     */
    public CodeBean codeBean;
    /**
     * Formatted national number, shown on screen and passed to the number dialog in
     * showActionDialog.
     */
    public String codeLabel;
    /**
     * True only when CallPlanDao reports no primary number yet, so the first private number
     * becomes primary; sent as 1 or 0 in both requests and stored as-is in the saved PhoneBean.
     */
    public boolean primaryFlag;
    public String displayName;
    public TextView tv_limit_days;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_private_trial_package_details);
        findViewById(Ids.btn_back).setOnClickListener(this);
        findViewById(Ids.btn_trial).setOnClickListener(this);
        setTitleText(getString(Strings.private_trial_package_title));
        // The loader must exist before any request can call showDialog or dismissDialog on it.
        initLoader();
        initFields();
        // The receiver stays registered until onDestroy, so replies are still handled while the
        // page is paused.
        registerConnectivityReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void initLoader() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
    }

    private void initFields() {
        TextView tv_charges = (TextView) findViewById(Ids.tv_charges);
        // Both charge lines are formatted with the same argument, 20.
        tv_charges.setText(getString(Strings.trial_charges_first, 20) + "\n" + getString(Strings.trial_charges_second, 20));

        // The extra is required: formatNationalNumber is called on it with no null check, so a
        // missing extra throws during onCreate.
        codeBean = getIntent().getParcelableExtra("code_bean");
        codeLabel = codeBean.formatNationalNumber();
        TextView tv_phone_number = (TextView) findViewById(Ids.tv_phone_number);
        tv_phone_number.setText(codeLabel);

        displayName = CallPlanDao.getDefaultDisplayName();
        primaryFlag = !CallPlanDao.hasPrimaryNumber();

        tv_limit_days = (TextView) findViewById(Ids.tv_limit_days);
        // The limit-days line is hidden when the stored value is empty by StringUtil.isEmpty;
        // otherwise the string is inserted into the trial_limit_days text.
        String days = AppPreferences.getString2("telviVexLimitDays", this);
        if (StringUtil.isEmpty(days)) {
            tv_limit_days.setVisibility(View.GONE);
        } else {
            tv_limit_days.setText(getString(Strings.trial_limit_days, days));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Ids.btn_back) {
            finish();
        }
        else if (v.getId() == Ids.btn_trial) {
            // Tracking is split by codeSent, but orderTelviVex runs either way; it reads the extra
            // again and does nothing if the extra is absent.
            if (codeBean != null) {
                if (codeBean.codeSent) {
                    Tracker.trackEvent(this, "Feature Number Trial", "feature_number_trial_detail_view_click_trial", null, 0);
                } else {
                    Tracker.trackEvent(this, "Private Number", "私密号码—试用trial套餐", null, 0);
                }
            }

            orderTelviVex();
        }
    }

    public final void orderTelviVex() {
        // Reads the extra again rather than using the field; with no extra, no dialog is shown and
        // no request is sent.
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        if (codeBean != null) {
            showDialog();
            try {
                OrderTelviVexParam param = new OrderTelviVexParam();
                param.countryCode = codeBean.countryCode;
                param.areaCode = codeBean.areaCode;
                param.phoneNumber = codeBean.phoneNumber;
                param.phoneType = codeBean.phoneType;
                // payType 1 is the same value written into the PhoneBean saved after a successful
                // trial.
                param.payType = 1;
                param.payYears = 0;
                param.primaryFlag = primaryFlag ? 1 : 0; // 1:是否设置为首选号码
                param.displayName = displayName;
                // The reply is expected as the ORDER_PRIVATE_NUMBER broadcast handled by receiver.
                Jucore.getInstance().getBriveToInst().OrderTelviVex(0, 0, param);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("PrivateTrialPackageDetailsActivity", e.getMessage());
                // When the call throws, the dialog is closed here because the request never left.
                dismissDialog();
            }

            showErrorDialog();
        }
    }

    /** 广播套餐详情结果 */
    public final void requestPackageDetails() {
        // setPackage limits delivery of this broadcast to receivers in this app's own package.
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intent.setPackage(getPackageName());
        intent.putExtra("result", true);
        sendBroadcast(intent);
    }

    public final void finishPage() {
        finish();
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies are dropped unless isDialogEnabled() returns true, and in that case the
            // dialog is not touched.
            if (!isDialogEnabled()) {
                return;
            }

            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER".equals(action)) {
                // A missing result extra counts as a failed trial.
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {

                    // Order matters: the number is stored locally first, then the settings request
                    // is sent, then other screens are told to refresh package details.
                    saveCurrentPhoneBean();
                    setTelviVexParam();
                    requestPackageDetails();

                    if (LocaleUtil.isChina(PrivateTrialPackageDetailsActivity.this)) {
                        Tracker.trackEvent(PrivateTrialPackageDetailsActivity.this, "Private Number Trial", "cn", null, 0);
                    }
                    else {
                        Tracker.trackEvent(PrivateTrialPackageDetailsActivity.this, "Private Number Trial", "us", null, 0);
                    }

                    // The region tracking above runs even without a code bean; this check only
                    // guards the codeSent split.
                    if (codeBean == null) {
                        return;
                    }

                    if (codeBean.codeSent) {
                        Tracker.trackEvent(PrivateTrialPackageDetailsActivity.this, "Feature Number Trial", "feature_number_trial_ok", null, 0);

                        // Records which kind of trial succeeded: 1 for a feature number (codeSent)
                        // and 2 for a private number.
                        AppPreferences.putInt2("trialPhoneNumberOrFeatureNumber", 1, PrivateTrialPackageDetailsActivity.this);

                    }else {
                        Tracker.trackEvent(PrivateTrialPackageDetailsActivity.this, "Private Number", "私密号码—试用trial套餐成功", null, 0);

                        AppPreferences.putInt2("trialPhoneNumberOrFeatureNumber", 2, PrivateTrialPackageDetailsActivity.this);
                    }
                    // Returning here skips dismissDialog, so the loading dialog stays up until the
                    // settings reply arrives.
                    return;
                }
                else {
                    if (codeBean != null) {
                        if (codeBean.codeSent) {
                            Tracker.trackEvent(PrivateTrialPackageDetailsActivity.this, "Feature Number Trial", "feature_number_trial_fail", null, 0);

                        }else {
                            Tracker.trackEvent(PrivateTrialPackageDetailsActivity.this, "Private Number", "私密号码—试用trial套餐失败", null, 0);
                        }
                    }

                    // A missing errCode defaults to -1 and shows the connection error. A code of 0
                    // shows nothing. Any other code, for example 630, shows order_number_failed.
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                    case -2:
                    case -1:
                        Toast.makeText(context, Strings.connection_error, Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        break;
                    default:
                        Toast.makeText(context, Strings.order_number_failed, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                int errCode = intent.getIntExtra("errCode", -1);

                // Only errCode 0 continues to the trial call plan. It returns early so the dialog
                // stays shown and the page stays open.
                if (errCode == 0) {
                    startTrialCallPlan();
                    return;
                } else {

                    // A missing errCode becomes -1, which is a connection error. 630 and every
                    // unlisted code show order_number_failed, and only 631 shows
                    // order_number_error. For example, 631 shows that toast, then the page
                    // finishes.
                    switch (errCode) {
                    case -2:
                    case -1:
                        Toast.makeText(context, Strings.connection_error, Toast.LENGTH_LONG).show();
                        break;
                    case 630:
                        Toast.makeText(context, Strings.order_number_failed, Toast.LENGTH_LONG).show();
                        break;
                    case 631:
                        Toast.makeText(context, Strings.order_number_error, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(context, Strings.order_number_failed, Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                // Every failed order closes the page after its toast.
                finishPage();
            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                int type = intent.getIntExtra("command_tag", 0);
                // Only command_tag 7, the tag setTelviVexParam sends, triggers the save and
                // navigation. Other tags go straight to dismissDialog.
                if (type == 7) {
                    boolean paramResult = intent.getBooleanExtra("param_staus", false);
                    saveBeanAndContinue(paramResult);
                }
            }

            // Reached after failures, after settings replies and for other actions, so the loading
            // dialog closes in each of those cases.
            dismissDialog();
        }
    };

    /** 设置首选号码 */
    private void setTelviVexParam() {
        // Uses the codeBean field set in initFields, not the intent extra.
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = codeBean.phoneNumber; // 用户私有号码
        param.displayName = displayName; // 号码别名
        param.primaryFlag = primaryFlag ? 1 : 0; // 1:是否设置为首选号码

        try {
            // Tag 7 here is the value the receiver compares with command_tag in
            // SET_PRIVATE_NUMBER_PARAM replies.
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0, 7, param);

        } catch (Exception e) {
            e.printStackTrace();

            LogUtil.error("PrivateTrialPackageDetailsActivity", e.getMessage());
            dismissDialog();
        }

        showErrorDialog();
    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        // Registers for exactly the three actions the receiver handles. The same receiver object
        // is unregistered in onDestroy.
        AppUtil.registerReceiver(this, receiver, intentFilter);
    }

    private void saveCurrentPhoneBean() {
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");

        // Builds the same PhoneBean as saveBeanAndContinue: state 0, routingMode 0, the current
        // time as lastUpdateTime, and voicemail on only when codeSent is set.
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.state = 0;
        phoneBean.primaryFlag = primaryFlag;
        phoneBean.displayName = displayName;
        phoneBean.lastUpdateTime = System.currentTimeMillis();
        phoneBean.routingMode = 0;
        phoneBean.voicemailEnabled = codeBean.codeSent;
        phoneBean.providerId = codeBean.providerId;
        // Only ISO country "CA" gets a package service id; every other country, or a null one,
        // stores an empty string.
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = "";
        }

        // Saved under the current user's id converted to a string.
        PrivateNumberDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean);
    }

    /**
     * @param paramResult: 通过Intent传值过来的通知
     */
    private void saveBeanAndContinue(boolean paramResult) {
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.state = 0;
        phoneBean.primaryFlag = primaryFlag;
        phoneBean.displayName = displayName;
        phoneBean.lastUpdateTime = System.currentTimeMillis();
        phoneBean.routingMode = 0;
        phoneBean.voicemailEnabled = codeBean.codeSent;
        phoneBean.providerId = codeBean.providerId;
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = "";
        }

        // Saves the number again with a fresh lastUpdateTime once the settings reply arrives, then
        // handles the pending navigation.
        PrivateNumberDao.savePhoneNumber(String.valueOf(AppSession.getOrCreateInstance(this).getCurrentUserId()), phoneBean);

        // 处理挂起动作
        handlePendingAction();
    }

    /**
     * Makes the pending navigation run at most once per activity instance, even if more tag-7
     * replies arrive.
     */
    public boolean navigationPending = true;

    private void handlePendingAction() {
        if (navigationPending) {
            navigationPending = false;

            // Each known pending action maps to one destination. Any other value, including an
            // empty string, opens the phone number details page.
            if (PendingNavigation.ACTION_NUMBER_PAGE.equals(PendingNavigation.pendingAction)) {
                openMainActivityWithNumber();
            } else if (PendingNavigation.ACTION_MAIN_PAGE.equals(PendingNavigation.pendingAction)) {
                openMainPage();
            } else if (PendingNavigation.ACTION_CHOICE_FIRST.equals(PendingNavigation.pendingAction)) {
                showActionDialog(this, 0);
            } else if (PendingNavigation.ACTION_CHOICE_SECOND.equals(PendingNavigation.pendingAction)) {
                showActionDialog(this, 1);
            } else if (PendingNavigation.ACTION_CHOICE_DETAILS.equals(PendingNavigation.pendingAction)) {
                showActionDialog(this, 2);
            } else {
                openPhoneNumberDetails();
            }
            // Cleared after dispatch so the static pending action is not used again by a later
            // screen.
            PendingNavigation.pendingAction = "";
        }
    }

    public void showActionDialog(Activity activity, final int action) {
        // Skips the dialog when the activity is null or already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // onStart opens the main page. onFailure opens MainActivity on the number page. onComplete
        // picks by action: for example, ACTION_CHOICE_SECOND passes 1, which opens the second
        // page, and 2 opens the number details.
        DialogUtil.showNumberDialog(activity, codeLabel, new ActionDialogCallback() {
            @Override
            public void onStart() {
                openMainPage();
            }

            @Override
            public void onComplete() {
                if (action == 0) {
                    openFirstPage();

                } else if (1 == action) {
                    openSecondPage();

                } else if (2 == action) {
                    openPhoneNumberDetails();
                }
            }

            @Override
            public void onFailure() {
                openMainActivityWithNumber();
            }
        });
    }

    private void openMainActivityWithNumber() {
        // CLEAR_TOP clears any activities above an existing MainActivity in the task, and this
        // page then finishes itself.
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(PendingNavigation.EXTRA_TARGET, PendingNavigation.TARGET_NUMBER_PAGE);
        // Uses the codeBean field, which initFields always sets from the required extra.
        i.putExtra(PendingNavigation.EXTRA_PHONE_NUMBER, codeBean.phoneNumber);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void openMainPage() {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(PendingNavigation.EXTRA_TARGET, PendingNavigation.TARGET_MAIN_PAGE);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void openFirstPage() {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(PendingNavigation.EXTRA_TARGET, PendingNavigation.TARGET_FIRST_PAGE);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void openSecondPage() {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(PendingNavigation.EXTRA_TARGET, PendingNavigation.TARGET_SECOND_PAGE);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void openPhoneNumberDetails() {
        Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
        // Forwards this page's own phone_number extra, which may be absent, together with go_to
        // set to 1.
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();
    }

    /** 开通套餐详情: 试用套餐 */
    public final void startTrialCallPlan() {
        // With no extra, no request is sent and the dialog is dismissed right away.
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        if (codeBean != null) {
            try {
                // The reply is expected as the TRIAL_PRIVATE_NUMBER broadcast, whose success
                // branch saves the number and sends the settings request.
                Jucore.getInstance().getBriveToInst().TrialCallPlan(0, 0, codeBean.phoneNumber);

            } catch (Exception e) {
                e.printStackTrace();

                LogUtil.error("PrivateTrialPackageDetailsActivity", e.getMessage());
                dismissDialog();
            }
        } else {
            dismissDialog();
        }

        showErrorDialog();
    }
}
