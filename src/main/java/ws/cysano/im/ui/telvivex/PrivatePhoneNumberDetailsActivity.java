/*
 * Shows and edits the settings of one private phone number, found by the "phone_number" extra of
 * the launching intent. refreshDetails reloads the number and its calling plan from CallPlanDao on
 * each resume, after purchase screens return and after package details broadcasts, then fills the
 * views with remaining minutes, texts, expiry and forwarding state. The primary and pause toggles
 * send a TelviVexSetting request with cookie 4 behind a loading dialog. statusReceiver, registered
 * in onCreate and unregistered in onDestroy, handles the reply: it flips the local flag, saves it
 * and asks for fresh package details, which in turn trigger a redraw. When no calling plan is
 * stored, the screen either sends the user to package selection or closes, depending on why it
 * refreshed.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.CallPlanDao;

import app.guide2.GuideKeys;
import app.guide2.GuideManager;

import phone.number.TelviVexUtils;

import app.core2.AppSession;

import app.dialog2.MessageDialog;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import app.analytics.Analytics;
import app.analytics.Analytics2;

import app.product.PaySubsHelper;

import app.billing3.SkuMapper;

import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;

import app.premium.FeatureGate;

import app.callforward.PhoneNumberHelper;

import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.CMCheckBoxNew;

/**
 * Details of a private phone number: name, primary, forwarding, voicemail,
 * pause and calling plan.
 */
public class PrivatePhoneNumberDetailsActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Log tag passed to CMTracer by most log calls in this class.
     */
    private static final String TAG = "PrivatePhoneNumberDetailsActivity";
    /**
     * Stays true until refreshDetails finds the phone bean. While it is set, that call marks the
     * number read (unless the screen was opened with go_to 1). If no plan is stored yet, the same
     * call then chooses between package selection and waiting for details.
     */
    public boolean firstLoad = true;
    /**
     * Reloaded from CallPlanDao on every refreshDetails. statusReceiver flips its primary and
     * pause flags in place after a successful reply, so handlers read those values until the next
     * reload replaces the bean.
     */
    public PhoneBean phoneBean;
    /**
     * Plan stored for phoneBean. When none exists and the user is sent to package selection, or
     * package details have arrived, it is set to an empty Callplan. This lets later code such as
     * the order info click read its fields.
     */
    public Callplan callplan;
    /**
     * Records the outcome of the last primary reply: true after a successful one, false after a
     * failed one.
     */
    public boolean primaryPending = false;
    /**
     * Remaining minutes seen by the previous refresh, starting at 0. If a later refresh shows
     * more, for example 50 and then 300 after a refill, the number is saved as the selected one.
     * The 0 start keeps the first refresh from doing so.
     */
    public int lastRemainingMinutes;
    /**
     * True when PaySubsHelper sees the ar group prefix on the plan's product id. It picks the
     * renewal route in startRenew and the renews-versus-expires wording in setExpiryText.
     */
    public boolean isUpgradePlan;
    /**
     * Views looked up once in findViews. The expiryText field is the label beside the expiry
     * value. refreshDetails fetches the value view itself into a local with the same name and
     * passes that to setExpiryText.
     */
    public TextView phoneStatusText;
    public CMCheckBoxNew primaryCheckBox;
    public CMCheckBoxNew suspendCheckBox;
    public TextView voicemailStatusText;
    public TextView forwardText;
    public TextView nameText;
    public TextView planText;
    public TextView expiryText;

    /**
     * Leaves the screen; when opened from a promotion, goes on to the matching number screen first.
     */
    private void goToNextScreen() {
        // Only a launch with go_to 1 and a non-empty phone number is redirected. Any other launch
        // just finishes.
        if (getIntent().getIntExtra("go_to", -1) == 1 &&
                !StringHelper.isEmpty(getIntent().getStringExtra("phone_number"))) {
            // A pending number purchase takes precedence. Otherwise the stored number count for
            // the current user chooses the screen: 0 opens the interim screen, and one or more
            // opens the number manager.
            if (GuideKeys.buyNumberCallPending) {
                Intent intent = new Intent(PrivatePhoneNumberDetailsActivity.this, PrivateGetAPhoneNumberActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task and
                // drops the screens above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (CallPlanDao.getPhoneCount(String.valueOf(AppSession.getInstance().getCurrentUserId())) == 0) {
                final Intent intent = new Intent(PrivatePhoneNumberDetailsActivity.this, PrivateInterimActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(PrivatePhoneNumberDetailsActivity.this, PrivatePhoneNumberManagerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        // Finishing comes after the redirect starts, so this screen does not stay beneath the new
        // one.
        finish();
    }

    /**
     * Must run after setContentView. Only the two check boxes get their click listener here; the
     * row layouts are wired in onCreate.
     */
    private void findViews() {
        phoneStatusText = findViewById(ResourceIds2.phone_status_text);
        primaryCheckBox = findViewById(ResourceIds2.primary_checkbox);
        primaryCheckBox.setOnClickListener(this);
        suspendCheckBox = findViewById(ResourceIds2.suspend_checkbox);
        suspendCheckBox.setOnClickListener(this);
        voicemailStatusText = findViewById(ResourceIds2.voicemail_status_text);
        forwardText = findViewById(ResourceIds2.forward_text);
        nameText = findViewById(ResourceIds2.name_text);
        planText = findViewById(ResourceIds2.plan_text);
        expiryText = findViewById(ResourceIds2.expiry_label_text);
    }

    /**
     * Mirrors phoneBean's flags onto the check boxes and the voicemail label. A primary number's
     * box is disabled and loses its listener, so from this screen primary only ever goes from off
     * to on. togglePrimary likewise refuses a number that is already primary.
     */
    private void updateSettingsViews() {
        if (phoneBean.primaryFlag) {
            primaryCheckBox.setOnClickListener(null);
            primaryCheckBox.setEnabled(false);
            primaryCheckBox.setBackgroundDrawable(getResources().getDrawable(ResourceIds.checkbox_disabled));
        } else {
            primaryCheckBox.setEnabled(true);
        }
        // The pause box always shows the stored suspend flag, whatever the user tapped, until a
        // reply changes the flag.
        suspendCheckBox.setChecked(phoneBean.suspendFlag);
        // useVoicemail is an int: only 1 shows on, and any other value, including 0 or -1, shows
        // off.
        if (phoneBean.useVoicemail == 1) {
            voicemailStatusText.setText(getString(ResourceIds3.status_on));
        } else {
            voicemailStatusText.setText(getString(ResourceIds3.status_off));
        }
    }

    /**
     * Set by any package details broadcast. A first refresh with no stored plan opens package
     * selection at once only if this is already true. Otherwise it shows the loading dialog and
     * waits for the broadcast's own refresh.
     */
    public boolean packageDetailsLoaded = false;

    /**
     * Handles the two actions added in registerConnectivityReceiver. Setting replies carry cookie
     * 4; package details notices lead to refreshDetails. The final check also closes the loading
     * dialog for tagged broadcasts.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A missing cookie reads as -1. That routes the broadcast to the package details test
            // instead of the setting reply branch.
            int cmdCookie = intent.getIntExtra("cmdCookie", -1);
            if (cmdCookie == 4) {
                // cmdCookie 4 marks replies to the TelviVexSetting calls below, which pass
                // 4L. command_tag tells them apart: 0 is the primary request and 1 the pause
                // request.
                if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                    // A missing command_tag reads as 0 and is handled as a primary reply.
                    int commandTag = intent.getIntExtra("command_tag", 0);
                    // A missing status extra reads as false, so the reply counts as failed.
                    boolean succeeded = intent.getBooleanExtra("param_staus", false);
                    if (succeeded) {
                        // Captured before any flip and passed to savePhoneSettings for both tags.
                        // It gives the primary state the number had before this reply.
                        boolean wasPrimary = phoneBean.primaryFlag;
                        if (commandTag == 0) {
                            // The flag is flipped locally instead of reread, on the strength of
                            // the success reply. For example, false becomes true after a
                            // set-primary request.
                            phoneBean.primaryFlag = !wasPrimary;
                            new PhoneNumberHelper().canForward(phoneBean.silentFlag, phoneBean.suspendFlag, phoneBean.phoneNumber);
                            String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
                            CallPlanDao.savePhoneSettings(userId, phoneBean, wasPrimary);
                            primaryPending = true;
                        } else if (commandTag == 1) {
                            // Same pattern for pause: a success reply inverts the stored pause
                            // flag, and the bean is saved for the current user.
                            phoneBean.suspendFlag = !phoneBean.suspendFlag;
                            new PhoneNumberHelper().canForward(phoneBean.silentFlag, phoneBean.suspendFlag, phoneBean.phoneNumber);
                            String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
                            CallPlanDao.savePhoneSettings(userId, phoneBean, wasPrimary);
                        }
                        // Makes this receiver get a GET_PRIVATE_NUMBER_PACKAGE_DETAILS broadcast
                        // with no cookie and no command_tag. That broadcast lands in the details
                        // branch with tag 0 and calls refreshDetails(PACKAGE_DETAILS), which
                        // rebuilds every view from the saved data.
                        sendPackageDetailsRequest();
                        // Gives immediate feedback from the flipped flags before that rebuild
                        // arrives.
                        updateSettingsViews();
                    } else {
                        // Only a failed primary request offers the retry dialog. A failed pause
                        // request gets just the toast.
                        if (commandTag == 0) {
                            primaryPending = false;
                            showConfirmDialog();
                        }
                        Toast.makeText(context, getResources().getString(ResourceIds3.operation_failed),
                                Toast.LENGTH_LONG).show();
                    }
                    // The loading dialog is closed after either outcome of a setting reply.
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                packageDetailsLoaded = true;
                int cmdTag = intent.getIntExtra("command_tag", 0);
                // Tag 4 refreshes as a NUMBER refresh and treats errCode -1 or -2 as a network
                // error. A missing errCode also reads as -1 and shows that toast. Any other tag
                // refreshes as PACKAGE_DETAILS, so a missing plan becomes an empty one instead of
                // closing the screen.
                if (cmdTag == 4) {
                    refreshDetails(NUMBER);
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == -2 || errCode == -1) {
                        Toast.makeText(context, getString(ResourceIds3.network_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    refreshDetails(PACKAGE_DETAILS);
                }
            }
            // Closes the loading dialog for any broadcast carrying command_tag 4 or cookie 4,
            // whichever branch handled it above.
            if (intent.getIntExtra("command_tag", 0) == 4
                    || cmdCookie == 4) {
                dismissDialog();
            }
        }
    };
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };

    /**
     * onCreate wires the views and the receiver but does not call refreshDetails. The first load
     * happens in onResume, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System back takes the same route as the on-screen back button, so it also redirects when
        // the screen was opened with go_to 1.
        addBackCallback(() -> goToNextScreen());
        this.setContentView(LayoutIds.activity_private_number_details);
        // Each row below uses this activity's onClick, which tells the rows apart by view id.
        findViewById(ResourceIds2.back_button).setOnClickListener(this);
        findViewById(ResourceIds2.calling_rates_layout).setOnClickListener(this);
        findViewById(ResourceIds2.filter_layout).setOnClickListener(this);
        findViewById(ResourceIds2.forward_layout).setOnClickListener(this);
        findViewById(ResourceIds2.name_layout).setOnClickListener(this);
        findViewById(ResourceIds2.notification_layout).setOnClickListener(this);
        findViewById(ResourceIds2.order_info_layout).setOnClickListener(this);
        findViewById(ResourceIds2.refill_layout).setOnClickListener(this);
        findViewById(ResourceIds2.voicemail_layout).setOnClickListener(this);

        // findViews must follow setContentView, because it looks up views in that layout.
        findViews();
        // The receiver is registered here, before any click can send a setting request whose reply
        // it must catch.
        registerConnectivityReceiver();
        // Asks for the balance once per creation; a failure is only logged.
        queryBalance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is released here through the matching safe helper.
        if (statusReceiver != null) {
            safeUnregisterReceiver(statusReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen reloads from the database, including the first one right
        // after onCreate. Edits made on the name, forwarding, filter or voicemail screens
        // therefore show up without any broadcast.
        refreshDetails(NUMBER);
    }

    /**
     * Country code 86 shows the formatted number with no prefix. An international forward number
     * uses its own full form. Any other number becomes "+code " plus the formatted digits; for
     * example, code 44 gives "+44 " followed by the formatted number.
     */
    public final String getForwardNumberText() {
        if (phoneBean.forwardCountryCode == 86) {
            return PhoneUtils.formatPhoneDisplay(phoneBean.forwardNumber, phoneBean.forwardCountryCode);
        } else if (phoneBean.isForwardInternational()) {
            return phoneBean.getForwardInternationalNumber();
        }
        return "+" + phoneBean.forwardCountryCode + " "
                + PhoneUtils.formatPhoneDisplay(phoneBean.forwardNumber, phoneBean.forwardCountryCode);
    }

    /**
     * Reasons passed to refreshDetails. They only matter when no plan is stored. NUMBER comes from
     * a resume or a tag-4 details broadcast. PACKAGE_DETAILS comes from other details broadcasts.
     * RETURN_FROM_PURCHASE comes back from the renew or package selection screens.
     */
    private static final int NUMBER = 1;
    private static final int PACKAGE_DETAILS = 2;
    private static final int RETURN_FROM_PURCHASE = 3;

    /**
     * Reloads the bean and plan for the intent's phone number and redraws every detail view. If
     * the bean is missing, the screen finishes. If the plan is missing, it only routes, without
     * drawing. The last step, updateCountryRates, may overwrite the minutes and texts set earlier.
     */
    public final void refreshDetails(int tag) {
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        // The number is marked read only on the first load, and not when the screen was opened
        // with go_to 1.
        if (firstLoad) {
            if (getIntent().getIntExtra("go_to", -1) != 1) {
                CallPlanDao.markNumberRead(userId, getIntent().getStringExtra("phone_number"));
            }
        }
        // Looked up anew on each call by the launching intent's phone number. If no bean is found,
        // the screen logs and closes before anything is drawn.
        phoneBean = CallPlanDao.getPhoneBean(userId, getIntent().getStringExtra("phone_number"));
        if (phoneBean == null) {
            CMTracer.info(TAG, "没查找到号码, phone:" + getIntent().getStringExtra("phone_number"));
            finish();
            return;
        }
        // Built once and kept for later refreshes. It cannot be cancelled, so the user waits for
        // the reply that dismisses it.
        if (dialog == null) {
            dialog = new LoadingDialog(PrivatePhoneNumberDetailsActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }
        callplan = CallPlanDao.getCallplan(userId, phoneBean.phoneNumber);
        // With no stored plan, nothing is drawn and the method returns after routing. On the first
        // load, package selection opens if details have already arrived; otherwise the dialog
        // waits. Later, a details broadcast uses an empty plan, a return from purchase closes the
        // screen, and a resume checks the number state.
        if (callplan == null) {
            if (firstLoad) {
                firstLoad = false;
                if (packageDetailsLoaded) {
                    callplan = new Callplan();
                    startSelectPackage();
                } else {
                    showDialog();
                }
            } else if (tag == PACKAGE_DETAILS) {
                callplan = new Callplan();
            } else if (tag == RETURN_FROM_PURCHASE) {
                finish();
            } else if (tag == NUMBER) {
                // States 0 and 4 send the user to buy a plan. Any other state closes the screen
                // with a failure toast. State 4 is also the one that blocks the primary and pause
                // toggles.
                if (phoneBean.state == 0 || phoneBean.state == 4) {
                    callplan = new Callplan();
                    startSelectPackage();
                } else {
                    CMTracer.info(TAG, "没查找到号码, phone:" + getIntent().getStringExtra("phone_number"));
                    ToastUtil.showToastRes(this, ResourceIds3.operation_failed);
                    finish();
                }
            }
            return;
        } else {
            // Once a plan is found, the first load counts as done, even if no details broadcast
            // has arrived yet.
            firstLoad = false;
        }

        // Recomputed on each refresh, because the plan can change after a purchase screen returns.
        isUpgradePlan = PaySubsHelper.isArGroupPrefix(callplan.productId);
        updateSettingsViews();
        ((TextView) findViewById(ResourceIds2.phone_number_text)).setText(
                phoneBean.isInternational() ?
                        phoneBean.getInternationalNumber() : phoneBean.formatNationalNumber());
        nameText.setText(phoneBean.displayName);

        String callplanString = new SkuMapper().getPlanDescription(this, callplan.productId);
        planText.setText(callplanString);

        (findViewById(ResourceIds2.expiry_note_text)).setVisibility(View.GONE);
        (findViewById(ResourceIds2.expiry_extra_text)).setVisibility(View.GONE);
        (findViewById(ResourceIds2.texts_note_text)).setVisibility(View.GONE);
        (findViewById(ResourceIds2.texts_extra_text)).setVisibility(View.GONE);
        (findViewById(ResourceIds2.minutes_note_text)).setVisibility(View.GONE);
        (findViewById(ResourceIds2.minutes_extra_text)).setVisibility(View.GONE);

        // The note and extra rows above are hidden, and these colors reset, on every refresh, so
        // nothing lingers from an earlier plan.
        TextView expiryText = findViewById(ResourceIds2.expiry_value_text);
        expiryText.setTextColor(getResources().getColor(ColorRes.detail_text));
        TextView textsView = findViewById(ResourceIds2.texts_remaining_text);
        textsView.setTextColor(getResources().getColor(ColorRes.detail_text));
        TextView minsView = findViewById(ResourceIds2.minutes_remaining_text);
        minsView.setTextColor(getResources().getColor(ColorRes.detail_text));

        // Remaining counts subtract inbound and outbound use from the plan maximum and can go
        // negative. For example, a maximum of 100 with 60 used in and 50 used out gives -10. The
        // display code below clamps negatives to 0.
        int remainingMinutes = callplan.maxTotalMinutes - callplan.usedMinutesIn - callplan.usedMinutesOut;
        int remainingTexts = callplan.maxTotalTexts - callplan.usedTextsIn - callplan.usedTextsOut;
        // expireTime goes to DateUtil.msToDays as milliseconds. A result of 0 or less shows as
        // expired, and for regular plans it relabels the refill row.
        int remainingDays = DateUtil.msToDays((long) phoneBean.expireTime);
        CMTracer.info(TAG, phoneBean.phoneNumber + ", callplanId:" + callplan.productId
                + ", maxMins:" + lastRemainingMinutes + ", remainMins, " + remainingMinutes + ", remainDays:" + remainingDays);

        // A rise in remaining minutes since the previous refresh, such as 20 then 520 after a
        // refill, saves this number as the selected one. Because the field starts at 0, the first
        // refresh never triggers this.
        if (lastRemainingMinutes > 0 && lastRemainingMinutes < remainingMinutes) {
            saveSelectedPhoneNumber();
        }
        lastRemainingMinutes = remainingMinutes;

        // Counts of 1 or less use the singular string, with negatives clamped to 0. For example,
        // -10 shows as 0 with the singular wording, and 2 shows with the plural.
        if (remainingMinutes <= 1) {
            minsView.setText(getString(ResourceIds3.minute_left, remainingMinutes <= 0 ? 0 : remainingMinutes));
        } else {
            minsView.setText(getString(ResourceIds3.minutes_left, remainingMinutes <= 0 ? 0 : remainingMinutes));
        }
        if (remainingTexts <= 1) {
            textsView.setText(getString(ResourceIds3.text_left, remainingTexts <= 0 ? 0 : remainingTexts));
        } else {
            textsView.setText(getString(ResourceIds3.texts_left, remainingTexts <= 0 ? 0 : remainingTexts));
        }

        setExpiryText(remainingDays, expiryText, callplan);

        // A plan named "Trial calling plan", or a number in state 4, turns the refill row into a
        // buy-plan entry. The row's tag records this: a non-null tag makes onClick open package
        // selection instead of renew.
        if ("Trial calling plan".equals(callplan.planName) || phoneBean.state == 4) {
            ((TextView) findViewById(ResourceIds2.refill_text)).setText(getString(ResourceIds3.buy_plan));
            findViewById(ResourceIds2.refill_layout).setTag(ResourceIds3.buy_plan);
        } else {
            // Regular plans keep a null tag. The label reads as expired once remainingDays drops
            // to 0 or below.
            if (remainingDays <= 0) {
                ((TextView) findViewById(ResourceIds2.refill_text)).setText(getString(ResourceIds3.refill_expired));
            } else {
                ((TextView) findViewById(ResourceIds2.refill_text)).setText(getString(ResourceIds3.refill));
            }
            findViewById(ResourceIds2.refill_layout).setTag(null);
            // Special plans, as PaySubsHelper judges them from the text maximum and product id,
            // hide the refill row.
            if (PaySubsHelper.isSpecialPlan(callplan.maxTotalTexts, callplan.productId)) {
                ((RelativeLayout) findViewById(ResourceIds2.refill_layout)).setVisibility(View.GONE);
            }
        }

        // Overwrites the texts row for plans with unlimited texts or the default group's fixed
        // text. The first matching check wins, and plans matching none keep the count set above.
        // For ar group plans, only a text maximum of -1 means unlimited.
        if (PaySubsHelper.isCallplan11Product(callplan.productId)) {
            textsView.setText(getString(ResourceIds3.unlimited_texts));
        } else if ("CM_AND_NEWCALLINGPLAN_01".equals(callplan.productId)) {
            textsView.setText(getString(ResourceIds3.unlimited_texts));
        } else if (PaySubsHelper.isCallplan11Prefix(callplan.productId)) {
            textsView.setText(getString(ResourceIds3.unlimited_texts));
        } else if (PaySubsHelper.isArGroupPrefix(callplan.productId) && -1 == callplan.maxTotalTexts) {
            textsView.setText(getString(ResourceIds3.unlimited_texts));
        } else if (PaySubsHelper.isProduct20(callplan.productId)) {
            textsView.setText(PackageGroupManager.getInstance().getDefaultGroup().texts);
        } else if (PaySubsHelper.isProduct19(callplan.productId)) {
            textsView.setText(PackageGroupManager.getInstance().getDefaultGroup().texts);
        } else if (PaySubsHelper.isSpecialPlan(callplan.maxTotalTexts, callplan.productId)) {
            textsView.setText(PackageGroupManager.getInstance().getDefaultGroup().texts);
        }


        // The status line is shown only when CallPlanDao says so for this user and number.
        boolean suspended = CallPlanDao.shouldShowStatus(userId, phoneBean.phoneNumber);
        phoneStatusText.setVisibility(suspended ? View.VISIBLE : View.GONE);
        // Forwarding shows the number only when the forward flag is on and a forward number is
        // stored. Every other case shows off.
        if (phoneBean.callForwardFlag) {
            if (!StringHelper.isEmpty(phoneBean.forwardNumber)) {
                String deno = getForwardNumberText();
                forwardText.setText(deno);
            } else {
                forwardText.setText(getString(ResourceIds3.status_off));
            }
        } else {
            forwardText.setText(getString(ResourceIds3.status_off));
        }

        // Runs last, so for countries CallingPlans knows, its formatted counts replace the texts
        // and minutes set above.
        updateCountryRates(textsView, minsView, remainingMinutes, remainingTexts);
    }

    /**
     * Acts only for a country code found in CallingPlans. It sets the rates titles, formats counts
     * with negatives clamped to 0, shows the calling rates row and changes the section background.
     * For any other code, all views stay as they are.
     */
    public final void updateCountryRates(TextView textsView, TextView minsView, int remainingMinutes, int remainingTexts) {
        if (phoneBean != null && CallingPlans.containsCode(phoneBean.countryCode)) {
            TextView rateTitleText = (TextView) findViewById(ResourceIds2.rates_title_text);
            TextView rateSubText = (TextView) findViewById(ResourceIds2.rates_sub_text);
            rateSubText.setText(getString(ResourceIds3.rates_sub_title));
            rateTitleText.setText(getString(ResourceIds3.rates_title));
            textsView.setText(CallingPlans.toHundredsGroupString(remainingTexts <= 0 ? 0 : remainingTexts));
            minsView.setText(CallingPlans.toHundredsString(remainingMinutes <= 0 ? 0 : remainingMinutes));
            findViewById(ResourceIds2.calling_rates_layout).setVisibility(View.VISIBLE);
            findViewById(ResourceIds2.rates_section_layout).setBackgroundResource(ResourceIds.rates_section_background);
        }
    }

    /**
     * Sends a balance request through Jucore with arguments 0 and 4. An exception is logged, and
     * the screen carries on without the result.
     */
    private void queryBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 4);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivatePhoneNumberDetailsActivity", e.getMessage());
        }
    }

    /**
     * Sends the full current settings with only the pause flag inverted; the receiver flips the
     * local flag when the reply with command_tag 1 succeeds. A number in state 4 is refused with a
     * toast and no request is sent.
     */
    public final void toggleSuspend() {
        if (phoneBean.state == 4) {
            Toast.makeText(this, getString(ResourceIds3.number_not_active), Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog is shown before the request goes out. If sending throws, it is dismissed
        // right away and no reply is expected.
        showDialog();
        TelviVexSettingParam telviVexSettingParam = new TelviVexSettingParam();
        telviVexSettingParam.phoneNumber = phoneBean.phoneNumber;
        telviVexSettingParam.displayName = phoneBean.displayName;
        telviVexSettingParam.primaryFlag = phoneBean.primaryFlag ? 1 : 0;
        telviVexSettingParam.silentFlag = phoneBean.silentFlag ? 1 : 0;
        // Inverted on purpose, because this field carries the requested new state: a paused number
        // sends 0 and an active one sends 1.
        telviVexSettingParam.suspendFlag = phoneBean.suspendFlag ? 0 : 1;
        telviVexSettingParam.callForwardFlag = phoneBean.callForwardFlag ? 1 : 0;
        telviVexSettingParam.forwardNumber = phoneBean.forwardNumber;
        telviVexSettingParam.forwardCountryCode = phoneBean.forwardCountryCode;
        telviVexSettingParam.forwardDestCode = phoneBean.forwardDestCode;
        telviVexSettingParam.useVoicemail = phoneBean.useVoicemail;
        telviVexSettingParam.defaultGreetings = phoneBean.defaultGreetings;
        telviVexSettingParam.autoSMSReply = phoneBean.autoSMSReply;
        telviVexSettingParam.voicemailId = phoneBean.voicemailId;
        telviVexSettingParam.autoSMSContent = phoneBean.autoSMSContent;

        CMTracer.info(TAG, "pause: " + telviVexSettingParam.suspendFlag);
        try {
            // Command tag 1 lets statusReceiver recognise this as the pause reply.
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4L, 1, telviVexSettingParam);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivatePhoneNumberDetailsActivity", e.getMessage());
            dismissDialog();
            return;
        }
        showDialog();
    }

    /**
     * Upgrade plans renew through TelviVexUtils, with the phone number and code bean in a plain
     * intent. Other plans open PrivateRenewActivity for request code 2, which onActivityResult
     * turns into a RETURN_FROM_PURCHASE refresh.
     */
    public final void startRenew() {
        CodeBean nullCodeBean = new CodeBean();
        nullCodeBean.phoneType = phoneBean.payType;
        nullCodeBean.phoneNumber = phoneBean.phoneNumber;
        nullCodeBean.countryCode = phoneBean.countryCode;
        nullCodeBean.areaCode = phoneBean.areaCode;
        nullCodeBean.codeSent = phoneBean.voicemailEnabled;
        if (isUpgradePlan) {
            Intent intent = new Intent();
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            intent.putExtra("code_bean", nullCodeBean);
            TelviVexUtils.startRenewActivity(
                    this,
                    nullCodeBean,
                    phoneBean.phoneNumber,
                    intent
            );
        } else {
            Intent intent = new Intent(this, PrivateRenewActivity.class);
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            intent.putExtra("code_bean", nullCodeBean);
            startActivityForResult(intent, 2);
            Analytics.logEvent("phone_number", "phone_detail_to_renew");
        }
    }

    /**
     * Opens package selection as a renewal for request code 1. On return, refreshDetails closes
     * this screen if there is still no stored plan.
     */
    public final void startSelectPackage() {
        final Intent intent = new Intent(this, PrivateSelectPackageActivity.class);
        intent.putExtra("phone_number", phoneBean.phoneNumber);
        intent.putExtra("phone_number_format", phoneBean.formatNationalNumber());
        CodeBean nullCodeBean = new CodeBean();
        nullCodeBean.phoneNumber = phoneBean.phoneNumber;
        nullCodeBean.countryCode = phoneBean.countryCode;
        nullCodeBean.areaCode = phoneBean.areaCode;
        nullCodeBean.codeSent = phoneBean.voicemailEnabled;
        intent.putExtra("code_bean", nullCodeBean);
        intent.putExtra("is_renew", true);
        startActivityForResult(intent, 1);
    }

    /**
     * setPackage limits the broadcast to this app. With no cookie or command_tag extras,
     * statusReceiver handles it as a PACKAGE_DETAILS refresh.
     */
    public final void sendPackageDetailsRequest() {
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intent.setPackage(getPackageName());
        intent.putExtra("result", true);
        sendBroadcast(intent);
    }

    /**
     * Sends a request only for a number that CallPlanDao.canSetPrimary allows and that is not
     * already primary; otherwise the tap does nothing. Numbers in state 4 get a toast first. The
     * reply comes back with command_tag 0.
     */
    public final void togglePrimary() {
        if (phoneBean.state == 4) {
            Toast.makeText(this, getString(ResourceIds3.number_not_active), Toast.LENGTH_LONG).show();
            return;
        }

        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        boolean result = CallPlanDao.canSetPrimary(userId, phoneBean);
        if (result && !phoneBean.primaryFlag) {
            showDialog();
            TelviVexSettingParam telviVexSettingParam = new TelviVexSettingParam();
            telviVexSettingParam.phoneNumber = phoneBean.phoneNumber;
            telviVexSettingParam.displayName = phoneBean.displayName;
            // The guard above ensures primaryFlag is false here, so this always sends 1.
            telviVexSettingParam.primaryFlag = phoneBean.primaryFlag ? 0 : 1;
            telviVexSettingParam.silentFlag = phoneBean.silentFlag ? 1 : 0;
            // Pause is cleared together with the primary request, whatever the current pause state
            // is.
            telviVexSettingParam.suspendFlag = 0;
            telviVexSettingParam.callForwardFlag = phoneBean.callForwardFlag ? 1 : 0;
            telviVexSettingParam.forwardNumber = phoneBean.forwardNumber;
            telviVexSettingParam.forwardCountryCode = phoneBean.forwardCountryCode;
            telviVexSettingParam.forwardDestCode = phoneBean.forwardDestCode;
            telviVexSettingParam.useVoicemail = phoneBean.useVoicemail;
            telviVexSettingParam.defaultGreetings = phoneBean.defaultGreetings;
            telviVexSettingParam.autoSMSReply = phoneBean.autoSMSReply;
            telviVexSettingParam.voicemailId = phoneBean.voicemailId;
            telviVexSettingParam.autoSMSContent = phoneBean.autoSMSContent;

            try {
                // Command tag 0 lets statusReceiver treat the reply as a primary reply, and offer
                // the retry dialog if it fails.
                Jucore.getInstance().getBriveToInst().TelviVexSetting(4L, 0, telviVexSettingParam);
            } catch (Exception e) {
                e.printStackTrace();
                CMTracer.error("PrivatePhoneNumberDetailsActivity", e.getMessage());
                dismissDialog();
                return;
            }
            showDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes refresh with RETURN_FROM_PURCHASE whatever the resultCode, so backing
        // out with still no plan closes the screen. onResume runs after this and refreshes again
        // with NUMBER.
        switch (requestCode) {
            case 1:
            case 2:
                refreshDetails(RETURN_FROM_PURCHASE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch is chosen by view id. Most of them open a settings screen keyed by
        // phoneBean's number, which is loaded by the time a user can tap.
        int viewId = view.getId();

        if (viewId == ResourceIds2.name_layout) {
            Intent intent = new Intent(PrivatePhoneNumberDetailsActivity.this, PrivateModifyPhoneNameActivity.class);
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            startActivity(intent);
        } else if (viewId == ResourceIds2.back_button) {
            PhoneUtils.hideKeyboard(this, view);
            goToNextScreen();
        } else if (viewId == ResourceIds2.primary_checkbox) {
            // ignore repeated taps within 3 seconds
            if (!ClickGuard.isFastClickOnButton(3000L, ResourceIds2.primary_checkbox)) {
                togglePrimary();
            }
        } else if (viewId == ResourceIds2.suspend_checkbox) {
            // Tapping the pause box opens a confirmation dialog first. The request is sent only if
            // the user confirms.
            showToggleSuspendDialog(phoneBean);
        } else if (viewId == ResourceIds2.voicemail_layout) {
            // Voicemail settings require premium features; without them, the premium guide opens
            // instead.
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B4", PrivatePhoneNumberDetailsActivity.this);
            } else {
                Intent intent = new Intent(this, VoiceMailSetActivity.class);
                intent.putExtra("phone_number", phoneBean.phoneNumber);
                startActivity(intent);
            }
        } else if (viewId == ResourceIds2.forward_layout) {
            Intent intent = new Intent(this, PrivateTransferActivity.class);
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            intent.putExtra("country_code", phoneBean.countryCode);
            startActivity(intent);
        } else if (viewId == ResourceIds2.filter_layout) {
            Intent intent = new Intent(this, PrivateFilterActivity.class);
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            startActivity(intent);
        } else if (viewId == ResourceIds2.refill_layout) {
            // A null tag means a regular plan and leads to renew. The buy-plan tag set in
            // refreshDetails leads to package selection.
            if (view.getTag() == null) {
                Analytics2.trackEvent(
                        PrivatePhoneNumberDetailsActivity.this, "private_number_refill",
                        "phone number detail page click refill", null, 0L);
                startRenew();
            } else {
                startSelectPackage();
            }
        } else if (viewId == ResourceIds2.notification_layout) {
            final Intent intent = new Intent();
            intent.setClass(this, PrivateNotificationActivity.class);
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            startActivity(intent);
        } else if (viewId == ResourceIds2.calling_rates_layout) {
            final Intent intent = new Intent();
            intent.setClass(this, PrivateMultiCountryCallingRatesActivity.class);
            startActivity(intent);
        } else if (viewId == ResourceIds2.order_info_layout) {
            // Sends the number text as displayed, plus the plan's name, receipt, start time and
            // product id. orderPrice is sent empty.
            final Intent intent = new Intent(PrivatePhoneNumberDetailsActivity.this,
                    PrivateOrderInfoActivity.class);
            intent.putExtra("isNormal", true);
            intent.putExtra("phoneNumber", ((TextView) findViewById(ResourceIds2.phone_number_text)).getText().toString());
            intent.putExtra("packageName", callplan.planName);
            intent.putExtra("orderPrice", "");
            intent.putExtra("orderReceipt", callplan.subscriptionReceipt);
            intent.putExtra("transTime", callplan.startTime);
            intent.putExtra("productId", callplan.productId);
            startActivity(intent);
        }
    }

    /**
     * Builds the same dialog for both states, except for the message: resume when paused, pause
     * when active. Confirm calls toggleSuspend, which reads the current pause flag again when
     * building the request.
     */
    public final void showToggleSuspendDialog(PhoneBean bean) {
        if (bean.suspendFlag) {//suspend:true
            MessageDialog messageDialog = new MessageDialog(PrivatePhoneNumberDetailsActivity.this);
            messageDialog.setTitle(ResourceIds3.dialog_title);
            messageDialog.showMessage(ResourceIds3.resume_number_message);
            messageDialog.setConfirmButton(ResourceIds3.confirm,
                    v -> {
                        toggleSuspend();
                    });
            messageDialog.setCancelButton(ResourceIds3.cancel,
                    v -> {
                        messageDialog.dismiss();
                    });
            messageDialog.show();
        } else {//suspend:false
            MessageDialog messageDialog = new MessageDialog(PrivatePhoneNumberDetailsActivity.this);
            messageDialog.setTitle(ResourceIds3.dialog_title);
            messageDialog.showMessage(ResourceIds3.pause_number_message);
            messageDialog.setConfirmButton(ResourceIds3.confirm,
                    v -> {
                        toggleSuspend();
                    });
            messageDialog.setCancelButton(ResourceIds3.cancel,
                    v -> {
                        messageDialog.dismiss();
                    });
            messageDialog.show();
        }
    }

    /**
     * Retry prompt after a failed primary request, posted with runOnUiThread. The confirm slot
     * carries the cancel label and closes the loading dialog. The cancel slot carries retry and
     * calls togglePrimary again, which repeats its own checks.
     */
    private void showConfirmDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog = new MessageDialog(PrivatePhoneNumberDetailsActivity.this);
                messageDialog.setTitle(ResourceIds3.dialog_title);
                messageDialog.showMessage(ResourceIds3.set_primary_failed);
                messageDialog.setConfirmButton(ResourceIds3.cancel,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                            }
                        });
                messageDialog.setCancelButton(ResourceIds3.retry,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                togglePrimary();
                            }
                        });
                messageDialog.show();
            }
        });
    }

    /**
     * For upgrade plans, sets the label to renews and picks a period from product id prefixes. The
     * checks run in order and the first match wins. Trial plans show days left while expiration is
     * 7 or less. Other plans show days remaining or expired. The label goes to the field, the
     * value to the parameter.
     */
    public final void setExpiryText(int remainingDays, TextView expiryText, Callplan callplan) {
        if (isUpgradePlan) {
            this.expiryText.setText(ResourceIds3.renews_label);
            if (callplan.productId.startsWith("ar_group_cm_and_iap_new_fenmenix_01_upgrade") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_new_fenmenix_02")) {
                expiryText.setText(getString(ResourceIds3.month_period, "1"));
            } else if (callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_06") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_06")) {
                expiryText.setText(getString(ResourceIds3.months_period, "6"));
            } else if (callplan.productId.startsWith("ar_group_cm_and_iap_new_fenmenix_06_upgrade") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade")) {
                expiryText.setText(getString(ResourceIds3.months_period, "6"));
            } else if (callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_11") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_11")) {
                expiryText.setText(getString(ResourceIds3.year_period, "1"));
            } else if (callplan.productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01")
                    || callplan.productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00") ||
                    callplan.productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01") ||
                    callplan.productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00")) {
                // For example, an expiration of 5 shows the days-left text with 5, while 30 shows
                // the 6 month period.
                if (callplan.expiration <= 7) {
                    expiryText.setText(getString(ResourceIds3.days_left_format, callplan.expiration + ""));
                } else {
                    expiryText.setText(getString(ResourceIds3.months_period, "6"));
                }
            } else if (CallingPlans.containsPlanGroup(callplan.productId) || CallingPlans.isCmnPlanGroup(callplan.productId)) {
                expiryText.setText(CallingPlans.getPlanHint(callplan.productId));
            } else if (PaySubsHelper.isTrial3DayPlan(callplan.productId)) {
                if (callplan.expiration <= 7) {
                    expiryText.setText(getString(ResourceIds3.days_left_format, callplan.expiration + ""));
                } else {
                    expiryText.setText(PaySubsHelper.getExpirationText(callplan.productId, callplan.expiration));
                }
            } else if (callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_12")) {
                expiryText.setText(getString(ResourceIds3.week_period, "1"));
            } else if (callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_13") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_new_fenmenix_02") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_14")) {
                expiryText.setText(getString(ResourceIds3.month_period, "1"));
            } else if (callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_15")) {
                expiryText.setText(getString(ResourceIds3.months_period, "3"));
            } else if (callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_16") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_17") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_18") ||
                    callplan.productId.startsWith("ar_group_cm_and_iap_fenmenix_21")) {
                expiryText.setText(getString(ResourceIds3.months_period, "6"));
            } else if (PaySubsHelper.isTrialUpgradePlan(callplan.productId)) {
                if (callplan.expiration <= 7) {
                    expiryText.setText(getString(ResourceIds3.days_left_format, callplan.expiration + ""));
                } else {
                    // Among trial upgrade plans, only this id gets a 3 month period; the others
                    // get 6 months.
                    if ("ar_group_cm_and_iap_fenmenix_trial_3day_15".equals(callplan.productId)) {
                        expiryText.setText(getString(ResourceIds3.months_period, "3"));
                    } else {
                        expiryText.setText(getString(ResourceIds3.months_period, "6"));
                    }
                }
            } else if (PaySubsHelper.isProduct19(callplan.productId) || PaySubsHelper.isCallplan19Prefix(callplan.productId)) {
                expiryText.setText(getString(ResourceIds3.year_period, "1"));
            }
        } else {
            this.expiryText.setText(ResourceIds3.expires_label);
            // For example, remainingDays of 0 or -3 shows expired, and 12 shows the remaining-days
            // text with 12.
            if (remainingDays <= 0) {
                expiryText.setText(ResourceIds3.expired);
            } else {
                expiryText.setText(getString(ResourceIds3.days_remaining, remainingDays + ""));
            }
        }
    }

    /**
     * Uses the intent's phone number, the same one phoneBean was loaded by, under the current user
     * id.
     */
    private void saveSelectedPhoneNumber() {
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        String phone = getIntent().getStringExtra("phone_number");
        CallPlanDao.updateSelectedNumber(userId, phone);
    }

    /**
     * Registers statusReceiver for the setting reply and package details actions. It is called
     * once from onCreate, and onDestroy releases the receiver.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intent = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intent.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        safeRegisterReceiver(statusReceiver, intent);
    }
}
