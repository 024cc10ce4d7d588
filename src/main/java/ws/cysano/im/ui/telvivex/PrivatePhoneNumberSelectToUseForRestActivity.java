/*
 * Lets the user pick one of their private phone numbers in one of two modes, "query_min" or
 * "query_text", taken from the "title" extra. The number is either returned to the caller or used
 * to open a chat. onCreate builds the views, then initFields reads the extras and calls
 * loadPhoneList, which fills phoneList from CallPlanDao and may finish at once when there is
 * nothing to choose. A click stores selectedPhone and checks it with isBeanUsable. For a suspended
 * number, showConfirmDialog and applyNumberSetting send a resume request, and setNumberReceiver
 * applies the broadcast reply to that same selectedPhone. When PrivateRenewActivity returns OK,
 * onActivityResult reloads the list.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.phone.list.NumberListAdapter;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.callforward.PhoneNumberHelper;
import app.chat.BriveToDialogs;
import app.core2.AppSession;
import app.data.Country;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import app.product.PaySubsHelper;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceLayouts;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.util.ArrayList;

import phone.number.PhoneNumberFormatUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * For filter phone use.
 */
public class PrivatePhoneNumberSelectToUseForRestActivity extends BasePrivateActivity implements View.OnClickListener {

    public TextView titleView;
    public ListView listView;
    public NumberListAdapter adapter;
    /**
     * Starts as "" so the fromActivity.equals calls in the click handler do not throw when the
     * "from" extra is absent.
     */
    public String fromActivity = "";
    /**
     * Holds PhoneBean items only. It is the same list object handed to the adapter, and a click's
     * result index is this list's indexOf.
     */
    public ArrayList phoneList;
    /**
     * Read straight from the "title" extra with no default, and compared with mode.equals in
     * several places, so callers must always supply it.
     */
    public String mode;
    /**
     * Set on each number click. setNumberReceiver later changes this bean's flags when the resume
     * reply arrives.
     */
    public PhoneBean selectedPhone;
    public String phoneNumber;
    public String friendName;
    /**
     * Request code passed when opening PrivateRenewActivity. An OK result for it reloads the list.
     */
    public final int renewRequestCode = 201;
    public final int refreshRequestCode = 202;
    /**
     * Keeps "" unless the caller passes a non-empty "search_input_phone_number" extra.
     */
    public String searchInputPhoneNumber = "";

    /**
     * Shared by the registered back callback and the back button in onClick.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * Must run after setContentView and before initFields, because initFields writes titleView and
     * loadPhoneList uses adapter.
     */
    private void initViews() {
        titleView = (TextView)findViewById(ResourceIds2.titleText);

        listView = (ListView)findViewById(ResourceIds2.numberList);
        listView = (ListView)findViewById(ResourceIds2.numberList);
        adapter = new NumberListAdapter(PrivatePhoneNumberSelectToUseForRestActivity.this);
        listView.setAdapter(adapter);
    }

    private void initFields() {
        if (getIntent().getStringExtra("phone_number") != null) {
            phoneNumber = getIntent().getStringExtra("phone_number");
        }
        if (getIntent().getStringExtra("from") != null) {
            fromActivity = getIntent().getStringExtra("from");
        }
        if (getIntent().getStringExtra("friendName") != null) {
            friendName = getIntent().getStringExtra("friendName");
        }

        // No null check here, unlike the extras above, so a missing "title" makes every later
        // mode.equals call throw.
        mode = getIntent().getStringExtra("title");

        titleView.setText(getResources().getString(ResourceIds3.selectNumberTitle));

        if (!StringHelper.isNullOrEmpty(getIntent().getStringExtra("search_input_phone_number"))) {
            searchInputPhoneNumber = getIntent().getStringExtra("search_input_phone_number");
        }

        // The list is loaded last, after fromActivity and mode are known, because both choose what
        // it contains and whether the screen closes at once.
        loadPhoneList();
    }

    /**
     * Decides whether a bean may be returned or used. It returns false for null, for a missing
     * plan code, and for a bean that is expired, paused or filtered out by the current mode. The
     * SIM entry built in loadPhoneList is accepted before the plan-code check, since that bean has
     * no plan code.
     */
    private boolean isBeanUsable(PhoneBean phoneBean) {
        if (phoneBean == null) {
            return false;
        }

        if (mode.equals("query_text")) {
            // Indicate if the number used to send message, for filter the sim
            // number.
            if (PhoneSmsUtil.isShowSim && getIntent().getBooleanExtra("is_show_sim", false)) {
                // Only the synthetic SIM bean carries this filterString.
                if (!StringHelper.isNullOrEmpty(phoneBean.filterString)
                        && phoneBean.filterString.equals("is_show_sim")) {
                    return true;
                }
            }
        }

        // A bean without a plan code can never pass, except the SIM entry accepted above.
        if (StringHelper.isNullOrEmpty(phoneBean.planCode)) {
            return false;
        }

        // Days left until expireTime. Zero or fewer counts as expired, so a bean whose expiry has
        // passed is rejected even if the other checks pass.
        int remainTime = DateUtil.msToDays(phoneBean.expireTime);
        int subsType = phoneBean.subscriptionType;
        int retentionDay = phoneBean.retentionDays;

        boolean expire = (remainTime <= 0);
        boolean pause = phoneBean.suspendFlag;

        boolean filter = false;
        // In text mode a number is filtered out when its plan has no retention days left and it is
        // none of the listed plan kinds. A plan code that isCallplan11Product, equals
        // "CM_AND_NEWCALLINGPLAN_01", is special, or has an AR group prefix with sortOrder -1 is
        // always kept. The click handler tests this same condition first so it can show the
        // noTextPlan toast.
        if (mode.equals("query_text")) {
            filter =
                    (!PaySubsHelper.isCallplan11Product(phoneBean.planCode) && !phoneBean.planCode
                            .equals("CM_AND_NEWCALLINGPLAN_01"))
                            && (!PaySubsHelper.isArGroupPrefix(phoneBean.planCode) || phoneBean.sortOrder != -1)
                            && !PaySubsHelper.isSpecialPlan(phoneBean.sortOrder, phoneBean.planCode)
                            && (retentionDay <= 0);
        } else if (mode.equals("query_min")) {
            // Example: in "query_min", a bean with 3 days left, not suspended, but with
            // subscriptionType 0 is filtered and therefore unusable.
            filter = (subsType <= 0);
        }
        // Any one of the three conditions makes the bean unusable.
        boolean used = expire || pause || filter;
        if (used) {
            return false;
        }

        return true;
    }

    /**
     * Sends the platform a request to flip the bean's suspend state. The result comes back as a
     * broadcast that setNumberReceiver handles with cookie 4.
     */
    private void applyNumberSetting(final PhoneBean phoneBean) {
        // A number in state 4 gets a toast and no request is sent.
        if (phoneBean.state == 4) {
            Toast.makeText(this, ResourceIds3.numberUnavailable,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The progress dialog is dismissed in setNumberReceiver when the reply arrives, or below
        // if sending throws.
        showDialog();

        // send to (platform)
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = phoneBean.phoneNumber;
        param.displayName = phoneBean.displayName;
        param.primaryFlag = phoneBean.primaryFlag ? 1 : 0;
        param.silentFlag = phoneBean.silentFlag ? 1 : 0;
        // The requested value is the inverse of the current flag. For the suspended bean that
        // showConfirmDialog passes in, true becomes 0, asking for the number to be resumed.
        param.suspendFlag = (!phoneBean.suspendFlag) ? 1 : 0;
        param.callForwardFlag = (phoneBean.callForwardFlag) ? 1 : 0;
        param.forwardNumber = phoneBean.forwardNumber;
        param.forwardCountryCode = phoneBean.forwardCountryCode;
        param.forwardDestCode = phoneBean.forwardDestCode;
        param.useVoicemail = phoneBean.useVoicemail;
        param.defaultGreetings = phoneBean.defaultGreetings;
        param.autoSMSReply = phoneBean.autoSMSReply;
        param.voicemailId = phoneBean.voicemailId;
        param.autoSMSContent = phoneBean.autoSMSContent;

        CMTracer.info("PrivatePhoneNumberSelectToUseForRestActivity", "pause: " + param.suspendFlag);

        // The first argument 4L is the cookie that setNumberReceiver checks for.
        try {
            Jucore.getInstance().getBriveToInst()
                    .TelviVexSetting(4L, 1, param);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivatePhoneNumberSelectToUseForRestActivity", e.getMessage());

            // Without a reply no broadcast will dismiss the progress dialog, so it is closed here.
            dismissDialog();
        }
        showErrorDialog();
    }

    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list in place, reusing the same ArrayList the adapter already holds, so a
     * reload from onActivityResult refreshes the visible list.
     */
    private void loadPhoneList() {
        if (phoneList == null) {
            phoneList = new ArrayList();
        } else {
            phoneList.clear();
        }

        String currentUserId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        // Only beans in state 0 are shown.
        if (mode.equals("query_min")) {
            ArrayList list = CallPlanDao.getPhoneList(currentUserId, mode, true);
            for (Object item : list) {
                PhoneBean bean = (PhoneBean) item;
                if (bean.state == 0) {
                    phoneList.add(bean);
                }
            }

            // The check uses the size of the DAO list, not of the filtered phoneList. A single
            // usable entry is returned right away with the caller's extras merged in, and count is
            // phoneList.size(), which is 0 or 1 depending on that entry's state.
            if (list.size() == 1) { // Dismiss when phone count is only one.
                PhoneBean phoneBean = (PhoneBean) list.get(0);
                if (isBeanUsable(phoneBean)) {
                    Intent intent = new Intent();
                    intent.putExtra("phone_item", phoneBean);// Only one entity.
                    intent.putExtra("count", phoneList.size());
                    // Intent.putExtras copies every caller extra into the result after the two
                    // keys above, so caller keys with the same names replace them.
                    intent.putExtras(getIntent());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        } else if (mode.equals("query_text")) {
            // Text mode starts the same way as "query_min", keeping only beans in state 0, and may
            // then add the device SIM number.
            ArrayList list = CallPlanDao.getPhoneList(currentUserId, mode, true);
            for (Object item : list) {
                PhoneBean bean = (PhoneBean) item;
                if (bean.state == 0) {
                    phoneList.add(bean);
                }
            }

            // Indicate if the number used to send message, for filter the sim
            // number.
            if (PhoneSmsUtil.isShowSim && getIntent().getBooleanExtra("is_show_sim", false)) {

                // Own Android phone number.
                String phoneNumber = PhoneSmsUtil.getPhoneNumber(this);
                // A missing device number becomes "" so startsWith does not throw. The entry is
                // then skipped by the check below.
                if (StringHelper.isNullOrEmpty(phoneNumber)) {
                    phoneNumber = "";
                }
                // The phone number may start with '+'.
                if (phoneNumber.startsWith("+")) {
                    phoneNumber = phoneNumber.substring(1);
                }

                // The SIM bean has no plan code. It passes isBeanUsable only through its
                // filterString.
                if (!StringHelper.isNullOrEmpty(phoneNumber)) {
                    PhoneBean simBean = new PhoneBean();
                    simBean.displayName = PrivatePhoneNumberSelectToUseForRestActivity.this
                            .getString(ResourceIds3.simNumber);
                    simBean.filterString = "is_show_sim";
                    simBean.state = 0;

                    // Set default values.
                    if (!StringHelper.isNullOrEmpty(phoneNumber) && phoneNumber.length() > 5) {
                        Country simCountry = PhoneSmsUtil.getSimCountry(this);
                        if (!StringHelper.isNullOrEmpty(simCountry.domainName)
                                && simCountry.domainName.equals("CN")) {
                            simBean.phoneNumber = phoneNumber;
                            simBean.countryCode = 86;
                        } else if (!StringHelper.isNullOrEmpty(simCountry.domainName)
                                && simCountry.domainName.equals("US")) {
                            simBean.countryCode = 1;
                            // Takes the three digits after the leading one. For example,
                            // "15551234567" gives areaCode 555.
                            simBean.areaCode =
                                    Integer.parseInt(phoneNumber.substring(1, 4));
                            simBean.phoneNumber = phoneNumber;
                        }
                    }

                    // Appending at phoneList.size() puts the SIM entry after every plan number.
                    phoneList.add(phoneList.size(), simBean);
                }
            }

            // For these callers the screen can close without showing the list. finish() does not
            // return from this method, so the adapter is still filled below.
            if ("ChooseFriendActivity".equals(fromActivity)
                    || "ContactsDetailsShowActivity1_Sms".equals(fromActivity)
                    || "FriendActivity_ContactsSms".equals(fromActivity)) {
                if (getIntent().getBooleanExtra("is_show_sim", false)
                        && PhoneSmsUtil.isShowSim) {
                    // With the SIM entry shown, one item or fewer closes with an empty OK result.
                    // That one item may be the SIM entry itself.
                    if (phoneList.size() <= 1) {
                        Intent i = new Intent();
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                } else {
                    // No number closes with an empty OK result. Exactly one number is returned
                    // directly as phone_number and country_code.
                    if (phoneList.size() == 0) {
                        Intent i = new Intent();
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    } else if (phoneList.size() == 1) {
                        PhoneBean bean1 = (PhoneBean) phoneList.get(0);
                        Intent i = new Intent();
                        setResult(Activity.RESULT_OK, i.putExtra("phone_number",
                                bean1.phoneNumber).putExtra("country_code", bean1.countryCode));
                        finish();
                    }
                }
            }

        }

        // The listener is attached on every load, so items rebuilt after a reload stay clickable.
        adapter.setItemsWithQuery(phoneList, mode);
        adapter.setClickListener(itemClickListener);
    }

    /**
     * Handles both number rows and refill buttons. Each row's PhoneBean is stored as a view tag
     * keyed by the view's own id.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ResourceIds2.numberItem) {
                // Overwrites the field that setNumberReceiver later changes, so a resume reply
                // applies to the last clicked bean.
                PhoneBean selectedPhone = (PhoneBean) v.getTag(v.getId());
                PrivatePhoneNumberSelectToUseForRestActivity.this.selectedPhone = selectedPhone;
                // Position in the shown list, which may differ from the DAO list when beans not in
                // state 0 were skipped.
                int index = phoneList.indexOf(selectedPhone);
                Intent intent = new Intent();
                if (mode.equals("query_min")) {
                    // Returning here skips finish(), so the screen stays open after a click on an
                    // unusable number.
                    if (!isBeanUsable(selectedPhone)) {
                        return;
                    }

                    intent.putExtra("result", index);
                    intent.putExtra("phone_item", selectedPhone);
                    intent.putExtra("count", phoneList.size());
                    intent.putExtras(getIntent());
                    setResult(Activity.RESULT_OK, intent);
                } else if (mode.equals("query_text")) {
                    // These callers get no result. Instead a chat opens between the friend's
                    // number from the "phone_number" extra and the chosen number, using the
                    // number-chat variant when the chosen country code is valid.
                    if (fromActivity.equals("FriendActivity")
                            || fromActivity.equals("PrivateHistoryActivity")) {
                        if (PhoneNumberFormatUtil.isCountryCodeValid(selectedPhone.countryCode)) {
                            PhoneSmsUtil.openMcNumberChat(
                                    PrivatePhoneNumberSelectToUseForRestActivity.this,
                                    phoneNumber,
                                    selectedPhone.phoneNumber,
                                    friendName);
                        } else {
                            PhoneSmsUtil.openBriveToChat(
                                    PrivatePhoneNumberSelectToUseForRestActivity.this,
                                    phoneNumber,
                                    selectedPhone.phoneNumber,
                                    friendName);
                        }
                    } else if ("ChooseFriendActivity".equals(fromActivity)
                            || "ContactsDetailsShowActivity1_Sms".equals(fromActivity)
                            || "FriendActivity_ContactsSms".equals(fromActivity))
                    {
                        if (PhoneSmsUtil.isShowSim
                                && getIntent().getBooleanExtra("is_show_sim", false)) {
                            // Choosing the SIM entry returns an empty OK result, with no
                            // phone_number extra.
                            if (!StringHelper.isNullOrEmpty(selectedPhone.filterString)
                                    && selectedPhone.filterString.equals("is_show_sim")) {
                                // Unlike the number paths below, nothing is checked here, because
                                // the SIM bean is always usable.
                                Intent i = new Intent();
                                setResult(Activity.RESULT_OK, i);
                            } else {

                                // A suspended number opens the resume dialog and keeps the screen
                                // open.
                                if (selectedPhone != null && selectedPhone.suspendFlag) {
                                    showConfirmDialog(selectedPhone);
                                    return;
                                }

                                // Same condition as the text-mode filter in isBeanUsable. It is
                                // checked first so the user sees the noTextPlan toast instead of a
                                // click with no effect.
                                if ((selectedPhone.retentionDays <= 0)
                                        && !PaySubsHelper
                                                .isCallplan11Product(selectedPhone.planCode)
                                        && !selectedPhone.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                                        && (!PaySubsHelper.isArGroupPrefix(selectedPhone.planCode) || selectedPhone.sortOrder != -1) && !PaySubsHelper
                                        .isSpecialPlan(selectedPhone.sortOrder,
                                                selectedPhone.planCode)) {
                                    ToastUtil.showToastRes(
                                            PrivatePhoneNumberSelectToUseForRestActivity.this,
                                            ResourceIds3.noTextPlan);
                                    return;
                                }

                                // Still catches beans that are expired or have no plan code.
                                if (!isBeanUsable(selectedPhone)) {
                                    return;
                                }

                                Intent i = new Intent();
                                setResult(Activity.RESULT_OK, i.putExtra("phone_number",
                                        selectedPhone.phoneNumber).putExtra("country_code",
                                        selectedPhone.countryCode));
                            }
                        } else {

                            // The path without the SIM entry applies the same order of checks:
                            // suspended first, then no text plan, then isBeanUsable.
                            if (selectedPhone != null && selectedPhone.suspendFlag) {
                                showConfirmDialog(selectedPhone);
                                return;
                            }

                            // Unlike the branch above, this one tests for a null planCode before
                            // calling equals.
                            if (selectedPhone != null
                                    && selectedPhone.planCode != null
                                    && ((selectedPhone.retentionDays <= 0)
                                    && !PaySubsHelper
                                            .isCallplan11Product(selectedPhone.planCode)
                                    && !selectedPhone.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                                    && (!PaySubsHelper.isArGroupPrefix(selectedPhone.planCode) || selectedPhone.sortOrder != -1) && !PaySubsHelper
                                    .isSpecialPlan(selectedPhone.sortOrder,
                                            selectedPhone.planCode))) {
                                ToastUtil.showToastRes(
                                        PrivatePhoneNumberSelectToUseForRestActivity.this,
                                        ResourceIds3.noTextPlan);
                                return;
                            }

                            if (!isBeanUsable(selectedPhone)) {
                                return;
                            }

                            Intent i = new Intent();
                            setResult(Activity.RESULT_OK, i.putExtra("phone_number",
                                    selectedPhone.phoneNumber).putExtra("country_code",
                                    selectedPhone.countryCode));
                        }
                    } else if ("ChatListViewActivity".equals(fromActivity)) {
                        // The chat opens with the chosen number's national format as its display
                        // text.
                        if (PhoneNumberFormatUtil.isCountryCodeValid(selectedPhone.countryCode)) {
                            BriveToDialogs.openChatWithMcNumber(
                                    PrivatePhoneNumberSelectToUseForRestActivity.this,
                                    phoneNumber,
                                    selectedPhone.phoneNumber,
                                    selectedPhone.formatNationalNumber());
                        } else {
                            BriveToDialogs.openChatWithNumber(
                                    PrivatePhoneNumberSelectToUseForRestActivity.this,
                                    phoneNumber,
                                    selectedPhone.phoneNumber,
                                    selectedPhone.formatNationalNumber());
                        }
                    }
                }

                // Reached by every number click that did not return early, including callers in
                // text mode that match no branch.
                finish();
            } else if (id == ResourceIds2.refillButton) {
                // Refill views without a tag are ignored.
                if (null != v.getTag(v.getId())) {
                    Analytics2.logEvent(
                            PrivatePhoneNumberSelectToUseForRestActivity.this,
                            "private_number_refill", "select to use rest for refill",
                            null, 0L);

                    PhoneBean bean = (PhoneBean) v.getTag(v.getId());

                    openRenewActivity(bean);
                }
            }
        }
    };

    /**
     * Opens the renew screen for one number, passing its fields both as "phone_number" and inside
     * a CodeBean.
     */
    private void openRenewActivity(PhoneBean bean) {
        Intent intent = new Intent(PrivatePhoneNumberSelectToUseForRestActivity.this,
                PrivateRenewActivity.class);
        intent.putExtra("phone_number", bean.phoneNumber);

        // codeSent is taken from voicemailEnabled, and phoneType from payType.
        CodeBean codeBean = new CodeBean();
        codeBean.phoneType = bean.payType;
        codeBean.phoneNumber = bean.phoneNumber;
        codeBean.countryCode = bean.countryCode;
        codeBean.areaCode = bean.areaCode;
        codeBean.codeSent = bean.voicemailEnabled;
        intent.putExtra("code_bean", codeBean);

        // An OK result comes back with renewRequestCode and makes onActivityResult reload the
        // list.
        startActivityForResult(intent, renewRequestCode);
        Analytics.trackEvent("phone_number", "selectToUse_to_renew");
    }

    /**
     * Offers to resume a suspended number. Confirming sends the request through
     * applyNumberSetting, and cancelling only dismisses the dialog.
     */
    private void showConfirmDialog(final PhoneBean bean) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(ResourceIds3.suspendedTitle);
        dialog.showMessage(ResourceIds3.suspendedMessage);
        dialog.setConfirmButton(ResourceIds3.resumeNumber, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyNumberSetting(bean);
            }
        });
        dialog.setCancelButton(ResourceIds3.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Applies the platform's reply to a setting request. It flips the changed flag on
     * selectedPhone, saves the bean and refreshes the list.
     */
    public BroadcastReceiver setNumberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int cmdCookie = intent.getIntExtra("cmdCookie", -1);

            // Only replies whose cmdCookie is 4 are handled, the same value passed as the first
            // argument of TelviVexSetting. A missing cookie reads as -1 and is ignored.
            if (cmdCookie != 4) {
                return;
            }

            // Only the action registered in registerConnectivityReceiver is handled. Other actions
            // with cookie 4 are ignored and leave the progress dialog open.
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM"
                    .equals(action)) {
                // A missing command_tag reads as 0 and takes the default-number branch.
                int opType = intent.getIntExtra("command_tag", 0);
                boolean paramStatus = intent.getBooleanExtra("param_staus",
                        false);

                if (paramStatus) {
                    // The primary flag from before this reply is saved with the bean in both
                    // cases, whichever flag changed.
                    boolean hasDefault = selectedPhone.primaryFlag;
                    switch (opType) {
                    // set as default
                        case 0:
                            // Each case inverts the flag locally instead of reading a value from
                            // the reply. A repeated success broadcast would flip it back.
                            selectedPhone.primaryFlag = !hasDefault;
                            PhoneNumberHelper helper = new PhoneNumberHelper();
                            helper.canForward(selectedPhone.silentFlag,
                                    selectedPhone.suspendFlag,
                                    selectedPhone.phoneNumber);

                            // Saves for the current user's id, in the same form loadPhoneList
                            // reads with.
                            CallPlanDao.savePhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                    selectedPhone, hasDefault);
                            break;
                        // temporary pause
                        case 1:
                            // Mirrors the inverted suspendFlag sent in applyNumberSetting, so
                            // after a successful resume the bean is no longer suspended.
                            selectedPhone.suspendFlag = !selectedPhone.suspendFlag;

                            PhoneNumberHelper helper2 = new PhoneNumberHelper();

                            helper2.canForward(selectedPhone.silentFlag,
                                    selectedPhone.suspendFlag,
                                    selectedPhone.phoneNumber);

                            CallPlanDao.savePhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                    selectedPhone, hasDefault);

                            break;
                    }

                    // Runs on any success, even for a command_tag that matches neither case.
                    notifyAdapterChanged();
                } else {
                    // A failed reply changes nothing on the bean.
                    Toast.makeText(context, ResourceIds3.settingFailed,
                            Toast.LENGTH_LONG).show();
                }

                // Closes the progress dialog opened in applyNumberSetting, on success or failure.
                dismissDialog();

            }
        }
    };

    /**
     * Listens only for the set-private-number-parameter action that setNumberReceiver expects.
     */
    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(
                "ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        safeRegisterReceiver(setNumberReceiver, filter);
    }

    /**
     * setContentView must come before any findViewById, and initViews before initFields.
     * loadPhoneList may call finish() during this onCreate, before the receiver is registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::closeActivity);
        setContentView(ResourceLayouts.selectNumberLayout);// 设置当前contentView
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        findViewById(ResourceIds2.callButton).setOnClickListener(this);

        // Load ui.
        initViews();

        // Load data.
        initFields();

        // The receiver is registered after the first load, so replies can only arrive for requests
        // sent from the resume dialog.
        registerConnectivityReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the back and call buttons. Number rows use itemClickListener instead.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == ResourceIds2.backButton) {
                closeActivity();
                return;
            }
            // The call button does nothing while a call is in progress.
            if (id == ResourceIds2.callButton
                    && !PhoneUtils
                            .isInCall(PrivatePhoneNumberSelectToUseForRestActivity.this)) {
                PhoneUtils
                        .launchInterimOrAlert(PrivatePhoneNumberSelectToUseForRestActivity.this,
                                null);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only OK results reload the list. Cancelled results and any other request code leave it as it
     * is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case renewRequestCode:
                    loadPhoneList();
                    break;
                // Handled the same way as a renewal, by rebuilding phoneList.
                case refreshRequestCode:
                    loadPhoneList();
                    break;
                default:
                    break;
            }
        }
    }

}
