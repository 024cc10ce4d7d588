/*
 * Lists the user's private numbers, passed in through the "phone_list" extra, and lets the user
 * pick one to dial with, open a dial screen with, or send text from toward a destination number.
 * onCreate wires the buttons, then initViews builds the adapter and initFields reads the extras
 * and calls populateList. Row taps go to itemClickListener, which branches on queryMode
 * ("query_min" for calls, "query_text" for texts) and destType. A suspended number can be
 * reactivated through applyTelviVexSetting, whose reply arrives as a broadcast in paramReceiver.
 * The row tapped last is kept in selectedBean, which the receiver later updates and saves.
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
import analytics.EventAnalytics;
import app.callforward.PhoneNumberHelper;
import app.chat.BriveToDialogs;
import app.core2.AppSession;
import app.data.Country;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import phone.number.PhoneNumberFormatUtil;
import app.product.PaySubsHelper;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.solrarex.PhoneNumberUtil;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PrivatePhoneNumberSelectToUseActivity extends BasePrivateActivity implements
        View.OnClickListener {
    /**
     * Caller name from the "from" extra, compared with "ChatListViewActivity" and
     * "ContactsDetailsShowActivity" to pick routes; the empty default lets from.equals run when
     * the extra is absent.
     */
    public String from = "";
    public TextView titleView;
    public ListView listView;
    public NumberListAdapter adapter;
    public ArrayList<PhoneBean> phoneList;
    /**
     * Set from the "title" extra and expected to be "query_min" or "query_text"; populateList and
     * the click handlers call queryMode.equals, so callers must supply it.
     */
    public String queryMode;
    /**
     * Written on each row tap and read later by paramReceiver when the setting reply arrives, so
     * the reply always applies to the row tapped last.
     */
    public PhoneBean selectedBean;
    public String sourcePhoneNumber;
    public String friendName;

    /**
     * Both request codes lead to the same repopulation in onActivityResult when the result is
     * RESULT_OK.
     */
    public final int renewRequestCode = 201;
    public final int manageRequestCode = 202;

    /**
     * Destination type from "extra_dest_type": 1 opens the dial screen and 2 places a call (call
     * mode), 3 opens a text screen (text mode); with 0 a valid tap launches nothing but still
     * finishes the activity.
     */
    public int destType = 0;
    /**
     * Stays empty when the "extra_dest_phone_number" extra is absent; empty values skip the
     * country checks and text launches below.
     */
    public String destPhoneNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back navigation only finishes the activity; no result is set.
        addBackCallback(this::closeActivity);

        setContentView(Layouts.private_phone_number_select_to_use);
        findViewById(Ids.button_right).setOnClickListener(this);
        findViewById(Ids.close).setOnClickListener(this);
        findViewById(Ids.manage).setOnClickListener(this);

        // initViews must run first: initFields sets the title text and populateList hands data to
        // the adapter, and both are created there.
        initViews();
        initFields();
        // Listens for replies to the setting command sent by applyTelviVexSetting.
        registerConnectivityReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void closeActivity() {
        finish();
    }

    private void initViews() {
        titleView = findViewById(Ids.title);
        listView = findViewById(Ids.list_view);
        listView = findViewById(Ids.list_view);
        adapter = new NumberListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Hands the list to the adapter, first adding a SIM card row in text mode when both the static
     * PhoneSmsUtil.isShowSim flag and the "is_show_sim" extra are set. A leading "+" is stripped;
     * for example "+13125551234" becomes "13125551234", and with a US SIM the code sets
     * countryCode 1 and areaCode 312 from characters 1 to 3. A CN SIM gets countryCode 86. For any
     * other country the row keeps no phone number.
     */
    private void populateList() {
        if (phoneList == null) {
            phoneList = new ArrayList<>();
        }
        String.valueOf(AppSession.getInstance().getCurrentUserId());
        if (!queryMode.equals("query_min")) {
            if (queryMode.equals("query_text")) {
                if (PhoneSmsUtil.isShowSim && this.getIntent().getBooleanExtra("is_show_sim", false)) {
                    String simNumber = PhoneSmsUtil.getPhoneNumber(this);
                    simNumber = StringHelper.isEmpty(simNumber) ? "" : simNumber;
                    if (simNumber.startsWith("+")) {
                        simNumber = simNumber.substring(1);
                    }
                    if (!StringHelper.isEmpty(simNumber)) {
                        PhoneBean bean = new PhoneBean();
                        bean.displayName = getString(Strings.sim_card);
                        bean.filterString = "is_show_sim";
                        bean.state = 0;
                        if (!StringHelper.isEmpty(simNumber) && simNumber.length() > 5) {
                            Country country = PhoneSmsUtil.getSimCountry(this);
                            if (!StringHelper.isEmpty(country.domainName)
                                    && country.domainName.equals("CN")) {
                                bean.phoneNumber = simNumber;
                                bean.countryCode = 86;
                            } else if (!StringHelper.isEmpty(country.domainName)
                                    && country.domainName.equals("US")) {
                                bean.countryCode = 1;
                                bean.areaCode = Integer.parseInt(simNumber.substring(1, 4));
                                bean.phoneNumber = simNumber;
                            }
                        }
                        // populateList runs again after renew or manage results, so an existing
                        // row tagged "is_show_sim" stops a second SIM row from being appended.
                        boolean simRowShown = false;
                        for (PhoneBean item : phoneList) {
                            if ("is_show_sim".equals(item.filterString)) {
                                simRowShown = true;
                            }
                        }
                        if (!simRowShown) {
                            phoneList.add(phoneList.size(), bean);
                        }
                    }
                }
            }
        }
        // The listener is attached again on every populate, together with the current list and
        // mode.
        adapter.setItemsWithQuery(phoneList, queryMode);
        adapter.setClickListener(itemClickListener);
    }

    /**
     * Asks whether to reactivate a suspended number. Confirming sends the setting command that
     * flips suspension; cancelling only closes the dialog.
     */
    private void showDeleteConfirm(final PhoneBean bean) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(Strings.warming);
        dialog.showMessage(Strings.msg_confirm_del_invalid_number);
        dialog.setConfirmButton(Strings.delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTelviVexSetting(bean);
            }
        });
        dialog.setCancelButton(Strings.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Copies the intent extras into fields, keeping the defaults when an extra is missing.
     * phoneList can come back null here, and populateList then replaces it with an empty list.
     */
    private void initFields() {
        titleView.setText(getResources().getString(Strings.select_number));
        if (this.getIntent().getStringExtra("phone_number") != null) {
            sourcePhoneNumber = this.getIntent().getStringExtra("phone_number");
        }
        if (this.getIntent().getStringExtra("from") != null) {
            from = this.getIntent().getStringExtra("from");
        }

        if (this.getIntent().getStringExtra("friendName") != null) {
            friendName = this.getIntent().getStringExtra("friendName");
        }

        queryMode = this.getIntent().getStringExtra("title");

        destType = this.getIntent().getIntExtra("extra_dest_type", 0);

        phoneList = this.getIntent().getParcelableArrayListExtra("phone_list");

        if (this.getIntent().getStringExtra("extra_dest_phone_number") != null) {
            destPhoneNumber = this.getIntent().getStringExtra("extra_dest_phone_number");
            destPhoneNumber = PhoneNumberUtil.keepDigitsOnly(destPhoneNumber);
        }

        populateList();
    }

    /**
     * Registers through the base class helper for the action broadcast after a private number
     * setting command.
     */
    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(
                "ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        safeRegisterReceiver(paramReceiver, filter);
    }

    public BroadcastReceiver paramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int cmdCookie = intent.getIntExtra("cmdCookie", -1);
            // Only broadcasts carrying cookie 4 are handled, the same value passed as the first
            // argument to TelviVexSetting in applyTelviVexSetting; any other cookie, or
            // a missing one (-1), is ignored.
            if (cmdCookie != 4) {
                return;
            }
            // Tag 0 flips the primary flag and tag 1 flips the suspend flag. Any other tag changes
            // nothing locally, but it still refreshes the list and closes the progress dialog.
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                int tag = intent.getIntExtra("command_tag", 0);
                boolean succeeded = intent.getBooleanExtra("param_staus", false);
                if (succeeded) {
                    // Captured before the switch, so for tag 0 savePhoneBean receives the value
                    // from before the flip. For tag 1 it equals the current value.
                    boolean primaryFlag = selectedBean.primaryFlag;
                    switch (tag) {
                        case 0:
                            selectedBean.primaryFlag = !primaryFlag;
                            // The helper is given the updated silent and suspend flags with the
                            // number, and then the bean is saved under the current user id.
                            PhoneNumberHelper helper = new PhoneNumberHelper();
                            helper.canForward(selectedBean.silentFlag, selectedBean.suspendFlag, selectedBean.phoneNumber);
                            CallPlanDao.savePhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), selectedBean,
                                    primaryFlag);
                            break;
                        case 1:
                            // Tag 1 flips the local suspend flag only after the server reports
                            // success, mirroring the inverted value sent in
                            // applyTelviVexSetting.
                            selectedBean.suspendFlag = !selectedBean.suspendFlag;
                            PhoneNumberHelper helper1 = new PhoneNumberHelper();
                            helper1.canForward(selectedBean.silentFlag, selectedBean.suspendFlag, selectedBean.phoneNumber);
                            CallPlanDao.savePhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), selectedBean,
                                    primaryFlag);
                            break;
                    }
                    refreshAdapter();
                } else {
                    Toast.makeText(context, Strings.operation_failed, Toast.LENGTH_LONG).show();
                }
                // The progress dialog opened in applyTelviVexSetting is closed here on both
                // success and failure.
                dismissDialog();
            }
        }
    };

    /**
     * Handles taps on a row body (infoLayout) and on its renew button (wan_tv). The row's
     * PhoneBean is stored on the tapped view as a tag keyed by that view's id.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == Ids.infoLayout) {
                PhoneBean lbean = (PhoneBean) v.getTag(v.getId());
                selectedBean = lbean;
                // Call mode: a suspended number offers reactivation, and subscriptionType 0 shows
                // a usage tip. Otherwise the number must pass isBeanSelectable. When its country
                // code fails isCountryCodeValid and a destination is set, the destination must
                // also be in that country.
                if (queryMode.equals("query_min")) {
                    if (lbean != null && lbean.suspendFlag) {
                        showDeleteConfirm(selectedBean);
                        return;
                    } else if (lbean != null && lbean.subscriptionType == 0) {
                        ToastUtil.showToastRes(PrivatePhoneNumberSelectToUseActivity.this, Strings.use_number_tip);
                        return;
                    } else {
                        if (!isBeanSelectable(lbean))
                            return;
                        if (!PhoneNumberFormatUtil.isCountryCodeValid(lbean.countryCode) && !StringHelper.isEmpty(destPhoneNumber)) {
                            if (!PhoneNumberUtil.isSameCountry(destPhoneNumber, (short) lbean.countryCode)) {
                                Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this,
                                        Strings.phone_number_unregions, Toast.LENGTH_SHORT).show();
                                return;
                            }

                        }

                        // destination type 1: dial screen, 2: direct call
                        if (destType == 1) {
                            Intent intent = new Intent(PrivatePhoneNumberSelectToUseActivity.this,
                                    PrivateDialActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("localPhoneNumber", lbean.phoneNumber);
                            // The dial screen receives the total row count, including any SIM row.
                            intent.putExtra("count", phoneList.size());
                            startActivity(intent);
                        } else if (destType == 2) {
                            PhoneSmsUtil.dialTelviVex(lbean, PrivatePhoneNumberSelectToUseActivity.this, destPhoneNumber);
                            finish();
                        }
                    }
                } else if (queryMode.equals("query_text")) {
                    // Text mode: the retention and plan test here is the same as the useType test
                    // in isBeanSelectable, so such numbers get the tip instead of being silently
                    // rejected.
                    if (lbean != null && lbean.suspendFlag) {
                        showDeleteConfirm(selectedBean);
                        return;
                    } else if (lbean != null && lbean.retentionDays <= 0
                            && !PaySubsHelper.isCallplan11Product(lbean.planCode)
                            && !lbean.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                            && !(PaySubsHelper.isArGroupPrefix(lbean.planCode) && lbean.sortOrder == -1)
                            && !PaySubsHelper.isSpecialPlan(lbean.sortOrder, lbean.planCode)
                            ) {
                        ToastUtil.showToastRes(PrivatePhoneNumberSelectToUseActivity.this, Strings.use_number_tip);
                        return;
                    } else {
                        if (!isBeanSelectable(lbean))
                            return;
                        // For a number with a valid country code, the destination is reformatted
                        // without separators. An empty result launches nothing, but the activity
                        // still finishes.
                        if (PhoneNumberFormatUtil.isCountryCodeValid(lbean.countryCode)) {
                            destPhoneNumber = PhoneNumberFormatUtil.formatNumberNoSeparator(destPhoneNumber);
                            if (!StringHelper.isEmpty(destPhoneNumber)) {
                                // destination type 3: text message
                                if (destType == 3) {
                                    String localNumber = lbean.phoneNumber;
                                    // A row with no number, such as a SIM row from a country other
                                    // than CN or US, falls back to the system SMS composer.
                                    if (StringHelper.isEmpty(localNumber)) {
                                        PhoneSmsUtil.openSmsComposeWithNumber(PrivatePhoneNumberSelectToUseActivity.this,
                                                destPhoneNumber);
                                    } else {
                                        PhoneSmsUtil.openMcNumberChat(PrivatePhoneNumberSelectToUseActivity.this,
                                                destPhoneNumber, localNumber, destPhoneNumber);
                                    }
                                } else if ("ChatListViewActivity".equals(from)) {
                                    BriveToDialogs.openChatWithMcNumber(
                                            PrivatePhoneNumberSelectToUseActivity.this, sourcePhoneNumber,
                                            lbean.phoneNumber, lbean.formatNationalNumber());
                                }
                            }
                        } else {
                            // An international number chosen from the contact details screen must
                            // share the destination's country.
                            if (lbean.isInternational() && !StringHelper.isEmpty(destPhoneNumber) &&
                                    from.equals("ContactsDetailsShowActivity") &&
                                    !PhoneNumberUtil.isSameCountry(destPhoneNumber, (short) lbean.countryCode)) {
                                Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this,
                                        Strings.phone_number_unregions, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // When a country code is detected, the destination is rebuilt as that
                            // code followed by the rest of the number with the code prefix
                            // removed.
                            String destPhoneCS = PhoneNumberUtil.getCountryCodeOf(destPhoneNumber);
                            if (!StringHelper.isEmpty(destPhoneCS)) {
                                destPhoneNumber = destPhoneCS + PhoneNumberUtil.removeCountryCodePrefix(destPhoneNumber, Short.valueOf(destPhoneCS));
                            }

                            // Together with the next check: a domestic number may not reach a
                            // special country code, and an international number may reach only a
                            // special country code.
                            if (!lbean.isInternational() && !StringHelper.isEmpty(destPhoneCS) &&
                                    PhoneNumberUtil.isSpecialCountryCode(Integer.valueOf(destPhoneCS))) {
                                Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this,
                                        Strings.phone_number_unregions, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (lbean.isInternational()) {
                                String destCountryCode = PhoneNumberUtil.getCountryCodeOf(destPhoneNumber);
                                if (StringHelper.isEmpty(destCountryCode)
                                        || !PhoneNumberUtil.isSpecialCountryCode(Integer.valueOf(destCountryCode))) {
                                    Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this,
                                            Strings.phone_number_unregions, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            if (destType == 3) {
                                String localNumber = lbean.phoneNumber;
                                if (StringHelper.isEmpty(localNumber)) {
                                    PhoneSmsUtil.openSmsComposeWithNumber(PrivatePhoneNumberSelectToUseActivity.this,
                                            destPhoneNumber);
                                } else {
                                    PhoneSmsUtil.openBriveToChat(PrivatePhoneNumberSelectToUseActivity.this,
                                            destPhoneNumber, localNumber, destPhoneNumber);
                                }
                            } else if ("ChatListViewActivity".equals(from)) {
                                BriveToDialogs.openChatWithNumber(
                                        PrivatePhoneNumberSelectToUseActivity.this, sourcePhoneNumber,
                                        lbean.phoneNumber, lbean.formatNationalNumber());
                            }
                        }
                    }
                }
                // Each row-body tap that gets past the checks ends here and closes the screen.
                // Early returns keep it open so that the toast or dialog stays visible.
                PrivatePhoneNumberSelectToUseActivity.this.finish();
                return;
            }

            // Logs the refill event, then opens the renew screen for that row.
            if (id == Ids.wan_tv) {
                EventAnalytics.logEvent(PrivatePhoneNumberSelectToUseActivity.this,
                        "private_number_refill", "select to use for refill", null, 0L);
                PhoneBean bean = (PhoneBean) v.getTag(v.getId());
                startRenewActivity(bean);
            }
        }
    };

    /**
     * Whether the given number can be used in the current query mode.
     */
    public final boolean isBeanSelectable(PhoneBean lbean) {
        if (lbean == null) {
            return false;
        }
        if (queryMode.equals("query_text")) {
            if (PhoneSmsUtil.isShowSim && this.getIntent().getBooleanExtra("is_show_sim", false)) {
                if (!StringHelper.isEmpty(lbean.filterString) && lbean.filterString.equals("is_show_sim")) {
                    return true;
                }
            }
        }
        if (StringHelper.isEmpty(lbean.planCode)) {
            return false;
        }
        int expireTime = DateUtil.msToDays(lbean.expireTime);
        int subscriptionType = lbean.subscriptionType;
        int retentionDays = lbean.retentionDays;
        boolean pause = expireTime <= 0;
        boolean suspendFlag = lbean.suspendFlag;
        boolean useType = false;
        if (queryMode.equals("query_text")) {
            useType = !PaySubsHelper.isCallplan11Product(lbean.planCode)
                    && !lbean.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                    && !(PaySubsHelper.isArGroupPrefix(lbean.planCode) && lbean.sortOrder == -1)
                    && !PaySubsHelper.isSpecialPlan(lbean.sortOrder, lbean.planCode)
                    && retentionDays <= 0;
        } else if (queryMode.equals("query_min")) {
            useType = subscriptionType <= 0;
        }

        return !pause && !suspendFlag && !useType;
    }

    /**
     * Numbers in state 4 are refused with a toast. Otherwise the bean's settings are sent back
     * unchanged, except for the suspend flag, after the progress dialog is shown.
     */
    public final void applyTelviVexSetting(PhoneBean bean) {
        if (bean.state == 4) {
            Toast.makeText(this, Strings.operation_param_failed, Toast.LENGTH_LONG).show();
            return;
        }
        showDialog();
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = bean.phoneNumber;
        param.displayName = bean.displayName;
        param.primaryFlag = bean.primaryFlag ? 1 : 0;
        param.silentFlag = bean.silentFlag ? 1 : 0;
        // Inverted on purpose: a suspended bean sends 0 and an active one sends 1, so the command
        // toggles suspension. paramReceiver flips the local flag to match once the command
        // succeeds.
        param.suspendFlag = bean.suspendFlag ? 0 : 1;
        param.callForwardFlag = bean.callForwardFlag ? 1 : 0;
        param.forwardNumber = bean.forwardNumber;
        param.forwardCountryCode = bean.forwardCountryCode;
        param.forwardDestCode = bean.forwardDestCode;
        param.useVoicemail = bean.useVoicemail;
        param.defaultGreetings = bean.defaultGreetings;
        param.autoSMSReply = bean.autoSMSReply;
        param.voicemailId = bean.voicemailId;
        param.autoSMSContent = bean.autoSMSContent;
        CMTracer.info("PrivatePhoneNumberSelectToUseActivity","pause: " + param.suspendFlag);
        try {
            // The first argument, 4, is the cookie that paramReceiver requires before handling a
            // reply.
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4L, 1, param);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivatePhoneNumberSelectToUseActivity", e.getMessage());
            // Closes the progress dialog when the send throws, because no reply broadcast will
            // come to close it.
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * Sends the number both as a plain extra and inside a CodeBean that carries its type, country
     * code and area code. The result comes back under renewRequestCode.
     */
    public final void startRenewActivity(PhoneBean bean) {
        Intent intent = new Intent(this, PrivateRenewActivity.class);
        intent.putExtra("phone_number", bean.phoneNumber);

        CodeBean codeBean = new CodeBean();
        codeBean.phoneType = bean.payType;
        codeBean.phoneNumber = bean.phoneNumber;
        codeBean.countryCode = bean.countryCode;
        codeBean.areaCode = bean.areaCode;
        codeBean.codeSent = bean.voicemailEnabled;
        intent.putExtra("code_bean", codeBean);

        startActivityForResult(intent, renewRequestCode);
        Analytics.logEvent("phone_number", "selectToUse_to_renew");
    }

    /**
     * On RESULT_OK from either screen, the list is repopulated from the phoneList already held,
     * not reloaded from the intent. So the step only adds a missing SIM row and refreshes the
     * adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // populate for update
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case renewRequestCode:
                    populateList();
                    break;
                case manageRequestCode:
                    populateList();
                    break;
            }
        }
    }

    /**
     * Close finishes the activity. Manage launches the interim screen or an alert only when no
     * call is active, and does nothing during a call. The right button opens the number manager
     * when the user has a call plan or no call is active.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == Ids.close) {
                closeActivity();
                return;
            }
            if (id == Ids.manage) {
                if (!PhoneUtils.isInCall(this)) {
                    PhoneUtils.launchInterimOrAlert(this, null);
                    return;
                }
            } else if (id == Ids.button_right) {
                if (CallPlanDao.hasCallPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()))
                        || !PhoneUtils.isInCall(this)) {
                    Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                    startActivityForResult(intent, manageRequestCode);
                }
            }
        }
    }
}
