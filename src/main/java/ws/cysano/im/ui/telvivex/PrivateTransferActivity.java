/*
 * Lets the user switch call forwarding on or off for one private phone number and set the
 * forward-to number and its country. onCreate builds the views, loads a PhoneBean for the current
 * user and the "phone_number" extra, and fills the screen from it; the typed digits are kept
 * dash-free in lastNumber and shown with dashes whenever the field loses focus. Saves go through
 * TelviVexSettingUpdater (addPhone or setDefaultPhone) behind a loading dialog, and the outcome
 * comes back as a SET_PRIVATE_NUMBER_PARAM broadcast that persists the bean, reloads the fields
 * and, after a number save, closes the screen. The country is picked either from the full
 * CountryListActivity or from the fixed-choice PrivateSelectCountryActivity, depending on whether
 * countryCode is valid for PhoneNumberFormatUtil.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.Country;
import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;

import app.callforward.TelviVexCallback;

import app.callforward.TelviVexSettingUpdater;

import app.util.PhoneSmsUtil;
import app.util.LoadingDialog;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.util.CMTracer;

import app.solrarex.PhoneNumberUtil;

import app.dialog2.MessageDialog;

import phone.number.PhoneNumberFormatUtil;

import app.core2.AppSession;

import ws.cysano.im.R;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class PrivateTransferActivity extends BasePrivateActivity implements View.OnClickListener {
    private final static String TAG = "PrivateTransferActivity";
    /**
     * Request code for CountryListActivity; the fixed-choice selector uses the literal 1, and
     * onActivityResult tells the two apart by these codes.
     */
    public final int COUNTRY_TYPE = 2;
    public LinearLayout forwardLayout;
    public EditText numberEdit;
    public TextView countryText;
    public CMCheckBox callForwardCheckBox;
    public TelviVexCallback forwardController;
    public Jucore jucore;
    public PhoneBean phoneBean;
    public LoadingDialog loadingDialog;
    public TextView tipText;

    public RelativeLayout numberPanel;
    /**
     * Taken from the "country_code" extra, -1 when absent; it decides which country picker opens
     * and, for special codes, locks the country.
     */
    public int countryCode;
    /**
     * True for the country codes PhoneNumberUtil treats as special; then the country panel is
     * disabled and the tips and error dialog name that country.
     */
    public boolean fixedCountry;
    /**
     * Digits as last typed with dashes removed; this, not the field text, is what gets validated
     * and saved, and it is what the field shows while focused.
     */
    public String lastNumber = "";

    /**
     * Set only by saveForwardNumber, so a success broadcast closes the screen after a number save
     * but not after the checkbox is toggled.
     */
    public boolean transferring = false;

    public Country selectedCountry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back navigation goes through finishWithResult, so the caller gets RESULT_OK however the
        // screen is left.
        addBackCallback(this::finishWithResult);
        setContentView(R.layout.v5_private_transfer_activity);
        findViewById(R.id.v5_private_forward_back_button).setOnClickListener(this);
        findViewById(R.id.v5_private_forward_country_panel).setOnClickListener(this);
        findViewById(R.id.v5_private_setting_forward_imageview).setOnClickListener(this);
        setTitleText(getString(R.string.vm_call_forward_title));

        // initFields must run after initViews because it writes to the checkbox, edit field,
        // country text and tip views looked up there.
        initViews();
        initFields();
        initServices();
        registerResultReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with safeRegisterReceiver in registerResultReceiver.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tap outside the input clears focus and hides the keyboard; losing focus also
                // makes the focus listener redisplay the number with dashes.
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    clearInputFocus();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Finishes at once when no bean is stored for this number. Otherwise the saved forward country
     * is used only when a forward number exists and its code is nonzero; in every other case the
     * SIM country is used. The receiver calls this again after a successful save to refresh the
     * screen from the stored bean.
     */
    private void initFields() {
        String phoneNumber = getIntent().getStringExtra("phone_number");
        countryCode = getIntent().getIntExtra("country_code", -1);
        fixedCountry = PhoneNumberUtil.isSpecialCountryCode(countryCode);
        phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNumber);
        if (phoneBean == null) {
            finish();
        } else {
            if (!StringHelper.isEmpty(phoneBean.forwardNumber)) {
                if (phoneBean.forwardCountryCode != 0) {
                    selectedCountry = PhoneSmsUtil.findCountryById(this, phoneBean.forwardCountryCode);
                } else {
                    selectedCountry = PhoneSmsUtil.getSimCountry(this);
                }
            } else {
                selectedCountry = PhoneSmsUtil.getSimCountry(this);
            }
            updateCountryText();
            if (phoneBean.callForwardFlag) {
                callForwardCheckBox.setChecked(true);
                forwardLayout.setVisibility(View.VISIBLE);
            } else {
                callForwardCheckBox.setChecked(false);
                forwardLayout.setVisibility(View.INVISIBLE);
            }
            if (!StringHelper.isEmpty(phoneBean.forwardNumber)) {
                // The stored forward number starts with the country code digits (saveForwardNumber
                // joins them), so as many leading characters as forwardCountryCode has digits are
                // cut; with code 86 and "8613812345678" the tail is "13812345678".
                String tail = phoneBean.forwardNumber.substring(String.valueOf(phoneBean.forwardCountryCode).length());
                if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.forwardCountryCode)) {
                    // Setting the text fires afterTextChanged, which fills lastNumber and shows
                    // the save panel; the next step hides the panel again so it appears only after
                    // the user edits.
                    numberEdit.setText(tail);
                } else {
                    numberEdit.setText(formatNumber(tail));
                }
            }
            numberPanel.setVisibility(View.GONE);
            tipText.setText(getResources().getString(R.string.vm_call_forward_number_tip));
            // A special country overrides the tip and the country label and forces
            // forwardCountryCode to the intent's code.
            if (fixedCountry) {
                tipText.setText(getResources().getString(R.string.vm_call_forward_number_tip_special, getString(PhoneNumberUtil.getCountryNameRes(countryCode))));
                countryText.setText(getResources().getString(PhoneNumberUtil.getCountryNameRes(countryCode)) + "(" + countryCode + ")");
                phoneBean.forwardCountryCode = countryCode;
                ((RelativeLayout) findViewById(R.id.v5_private_forward_country_panel)).setClickable(false);
                ((ImageView) findViewById(R.id.v5_private_forward_arrow)).setVisibility(View.INVISIBLE);
            }
            CMTracer.info("PrivateTransferActivity", "------destinit--->" + phoneBean.forwardDestCode);
        }

    }

    private void initViews() {
        forwardLayout = (LinearLayout) findViewById(R.id.v5_private_forward_layout);
        numberEdit = (EditText) findViewById(R.id.v5_private_forward_to_number);
        callForwardCheckBox = (CMCheckBox) findViewById(R.id.v5_private_calling_forward_button);
        callForwardCheckBox.setOnClickListener(this);
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The comparison ignores dashes, so redisplaying the same digits with dashes on
                // focus change does not count as a new number.
                if (s.toString().trim().length() > 0) {
                    String phoneNumber = s.toString().trim().replaceAll("-", "");
                    if (!phoneNumber.equalsIgnoreCase(lastNumber)) {
                        lastNumber = phoneNumber;
                        numberPanel.setVisibility(View.VISIBLE);
                    }
                } else {
                    numberPanel.setVisibility(View.GONE);
                    lastNumber = "";
                }
            }
        });

        numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused the field holds plain digits for editing; on blur the same digits
                // are shown grouped by formatNumber.
                if (hasFocus) {
                    numberEdit.setText(lastNumber);
                } else {
                    numberEdit.setText(formatNumber(lastNumber));
                }
            }
        });
        numberPanel = (RelativeLayout) findViewById(R.id.v5_private_forward_number_panel);
        numberPanel.setOnClickListener(this);
        ((TextView) findViewById(R.id.v5_private_call_forward_number_title_text)).setText(R.string.call_plan_forward_to_number);
        countryText = (TextView) findViewById(R.id.v5_private_forward_country_name_text);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        tipText = (TextView) findViewById(R.id.v5_private_forward_number_tip_text);

    }

    /**
     * With no selected country or an invalid countryCode, the label comes from forwardCountryCode:
     * 1 gives Canada or USA by area code, 52 gives Mexico, and anything else gives China and
     * resets the code to 86. Otherwise the selected country's name and code are shown and its
     * phoneCode becomes forwardCountryCode; Integer.parseInt throws if phoneCode is not numeric.
     */
    private void updateCountryText() {
        if (selectedCountry == null || !PhoneNumberFormatUtil.isCountryCodeValid(countryCode)) {
            if (phoneBean.forwardCountryCode == 1) {
                int position = PhoneNumberFormatUtil.parseAreaCode(phoneBean.forwardCountryCode, phoneBean.forwardNumber);
                if (CountryCodeDatabase.getInstance().isCanadaAreaCode(position)) {
                    countryText.setText(R.string.canada_country_name);
                } else {
                    countryText.setText(R.string.v5_country_name_usa);
                }
            } else if (phoneBean.forwardCountryCode == 52) {
                countryText.setText(R.string.v5_country_name_mexico);
            } else {
                countryText.setText(R.string.v5_country_name_china);

                phoneBean.forwardCountryCode = 86;
            }
        } else {
            String countryName;
            // The Chinese country name is used only when the device locale's country is CN; every
            // other locale gets the English name.
            if ("CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {
                countryName = selectedCountry.chineseName + "(+" + selectedCountry.phoneCode + ")";
            } else {
                countryName = selectedCountry.englishName + "(+" + selectedCountry.phoneCode + ")";
            }
            countryText.setText(countryName);
            phoneBean.forwardCountryCode = Integer.parseInt(selectedCountry.phoneCode);
        }
    }

    private void initServices() {
        jucore = Jucore.getInstance();
        forwardController = new TelviVexSettingUpdater();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v5_private_forward_back_button) {
            finishWithResult();
        } else if (id == R.id.v5_private_forward_number_panel) {
            // showErrorDialog is called on every tap, but the save itself goes ahead only while
            // the session is idle.
            showErrorDialog();
            if (AppSession.getInstance().isIdle) {
                // A single leading trunk zero is dropped before validation, so "0612345678" is
                // checked and saved as "612345678".
                if (lastNumber.indexOf("0") == 0) {
                    lastNumber = lastNumber.substring(1);
                }
                boolean isNumberValid = isValidNumber(String.valueOf(phoneBean.forwardCountryCode), lastNumber);

                // When the bean's own countryCode is valid for PhoneNumberFormatUtil, the parser's
                // verdict is replaced and the number is accepted.
                if (null != phoneBean && PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
                    isNumberValid = true;
                }
                if (isNumberValid) {
                    // Country code digits followed by local digits, e.g. 1 and "4155550123" give
                    // "14155550123"; this is the form initFields later splits apart.
                    String forwardNumber = phoneBean.forwardCountryCode + lastNumber;
                    phoneBean.forwardDestCode = phoneBean.forwardCountryCode;
                    CMTracer.info("PrivateTransferActivity", "------onClick--->" + phoneBean.forwardCountryCode);
                    clearInputFocus();
                    saveForwardNumber(forwardNumber);
                } else {
                    CMTracer.info("PrivateTransferActivity", "forward number is not valid " + phoneBean.forwardCountryCode + phoneBean.forwardNumber);
                    showInvalidNumberDialog();
                }
            }
        } else if (id == R.id.v5_private_setting_forward_imageview) {
            numberEdit.requestFocus();
            if (numberEdit.getText() != null) {
                numberEdit.setSelection(numberEdit.getText().toString().length());
            }
            SoftKeyboardUtil.showKeyboard(numberEdit, this);
        } else if (id == R.id.v5_private_forward_country_panel) {
            clearInputFocus();
            // A valid countryCode opens the full country list with the current selection;
            // otherwise the short fixed list opens.
            if (PhoneNumberFormatUtil.isCountryCodeValid(countryCode)) {
                Intent intent = new Intent(this, CountryListActivity.class);
                intent.putExtra("tag", TAG);
                intent.putExtra("country", selectedCountry);
                startActivityForResult(intent, COUNTRY_TYPE);
            } else {
                openCountrySelector();
            }
        } else if (id == R.id.v5_private_calling_forward_button) {
            showErrorDialog();
            if (AppSession.getInstance().isIdle) {
                // An unchecked box means forwarding is being turned on; with a saved forward
                // number it is re-sent through addPhone, without one only the input layout is
                // shown and the box is set checked with no request.
                if (!callForwardCheckBox.isChecked()) {
                    forwardLayout.setVisibility(View.VISIBLE);
                    phoneBean.callForwardFlag = true;
                    if (!StringHelper.isEmpty(phoneBean.forwardNumber)) {
                        showLoading();
                        forwardController.addPhone(phoneBean.forwardCountryCode, phoneBean.forwardCountryCode, phoneBean.forwardNumber, phoneBean);
                    } else {
                        callForwardCheckBox.setChecked(phoneBean.callForwardFlag);
                    }
                } else {
                    forwardLayout.setVisibility(View.INVISIBLE);
                    showLoading();
                    phoneBean.callForwardFlag = false;
                    forwardController.setDefaultPhone(false, phoneBean);
                }
            } else {
                // When the session is not idle the box is set back to its current state and
                // nothing is sent.
                callForwardCheckBox.setChecked(callForwardCheckBox.isChecked());
            }
        }
    }

    // confirm the forward number
    private boolean isValidNumber(String countryCode, String phoneNumber) {
        // Valid only when the parser returns a result with errCode 0; a null result or any other
        // code means invalid. Short.parseShort throws on a non-numeric or out-of-range code.
        IsValidNumberReturnValue validReturn = jucore.getPhoneNumberParser().IsValidNumber(
                Short.parseShort(countryCode), phoneNumber);
        if (validReturn != null && validReturn.errCode == 0) {
            return true;
        }
        return false;
    }

    public final void saveForwardNumber(String forwardNumber) {
        // Set before the request so the success broadcast knows to finish the activity.
        transferring = true;
        showLoading();
        phoneBean.forwardNumber = forwardNumber;
        forwardController.addPhone(phoneBean.forwardCountryCode, phoneBean.forwardCountryCode, forwardNumber, phoneBean);
    }

    private void showLoading() {
        // Guards keep the dialog from being shown twice or while the activity is finishing.
        if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }


    private void clearInputFocus() {
        numberEdit.clearFocus();
        SoftKeyboardUtil.hideKeyboard(this);
    }


    private void finishWithResult() {
        SoftKeyboardUtil.hideKeyboard(this);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Persists the bean under the current user id, the same key initFields reads it back with; a
     * null bean is ignored.
     */
    public final void savePhoneBean(PhoneBean bean) {
        if (bean == null) {
            return;
        }
        CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), bean);
        CMTracer.info("PrivateTransferActivity", "------ dest back--->" + bean.forwardDestCode);
    }

    /**
     * The preselected index is derived from the displayed label: 0 USA, 1 China, 3 when the code
     * is 52 (Mexico), otherwise 2, which onActivityResult treats as Canada. The choice comes back
     * with request code 1.
     */
    public final void openCountrySelector() {
        Intent intent = new Intent(this, PrivateSelectCountryActivity.class);
        int checkedIndex;
        if (countryText.getText().toString().equals(getString(R.string.v5_country_name_china))) {
            checkedIndex = 1;
        } else if (countryText.getText().toString().equals(getString(R.string.v5_country_name_usa))) {
            checkedIndex = 0;
        } else {
            if (phoneBean != null && phoneBean.forwardCountryCode == 52) {
                checkedIndex = 3;
            } else {
                checkedIndex = 2;
            }
        }

        intent.putExtra("selectIndex", checkedIndex);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                int index = data.getIntExtra("selectIndex", 0);
                // Index 0 and 2 both map to code 1. The label is set before formatNumber so the
                // dash grouping follows the new country; the number is reformatted and the save
                // panel reshown only when the code actually changes and digits exist, so the user
                // must confirm again.
                if (index == 0 || index == 2) {//USA or Canada
                    if (index == 0) {
                        countryText.setText(R.string.v5_country_name_usa);
                    } else {
                        countryText.setText(R.string.canada_country_name);
                    }
                    if (phoneBean.forwardCountryCode != 1 && !StringHelper.isEmpty(lastNumber)) {
                        numberEdit.setText(formatNumber(lastNumber));
                        numberPanel.setVisibility(View.VISIBLE);
                    }
                    phoneBean.forwardCountryCode = 1;
                } else if (index == 1) {//CHN
                    countryText.setText(R.string.v5_country_name_china);

                    if (phoneBean.forwardCountryCode != 86 && !StringHelper.isEmpty(lastNumber)) {
                        numberPanel.setVisibility(View.VISIBLE);
                        numberEdit.setText(formatNumber(lastNumber));
                    }
                    phoneBean.forwardCountryCode = 86;

                } else if (index == 3) {//MEX
                    countryText.setText(R.string.v5_country_name_mexico);
                    if (phoneBean.forwardCountryCode != 52 && !StringHelper.isEmpty(lastNumber)) {
                        numberPanel.setVisibility(View.VISIBLE);
                        numberEdit.setText(formatNumber(lastNumber));
                    }
                    phoneBean.forwardCountryCode = 52;
                }
            }
        } else if (requestCode == COUNTRY_TYPE) {
            if (resultCode == RESULT_OK) {
                // The result is only applied when the phone code differs; updateCountryText then
                // also updates forwardCountryCode.
                Country c = (Country) data.getSerializableExtra("country");
                // The result is ignored when the phone code is unchanged; with no country
                // resolved before, the picked one is taken.
                if (selectedCountry == null || !selectedCountry.phoneCode.equals(c.phoneCode)) {
                    selectedCountry = c;
                    updateCountryText();
                }
            }
        }
    }

    /**
     * the number is not valid tip
     */
    public final void showInvalidNumberDialog() {
        // A fixed country gets a message naming it; otherwise a generic confirm-number message is
        // shown, with a single OK button that has no listener.
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.invalid_phone_number);
        if (fixedCountry) {
            dialog.showMessageText(getString(R.string.vm_call_forward_number_tip_special_detail, getString(PhoneNumberUtil.getCountryNameRes(countryCode))));
        } else {
            dialog.showMessage(R.string.please_confirm_number);
        }
        dialog.setExtraButton(R.string.ok, null);
        dialog.show();
    }

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the session is idle and dialogs are enabled. Only a
            // success with command_tag 3 is acted on, while any failure, whatever its tag, shows a
            // toast and hides the loading dialog.
            if (!AppSession.getInstance().isIdle) {
                return;
            }
            if (!isDialogEnabled()) {
                return;
            }
            String action = intent.getAction();
            int tag = intent.getIntExtra("command_tag", 0);
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                boolean status = intent.getBooleanExtra("param_staus", false);
                if (status) {
                    if (tag == 3) {
                        savePhoneBean(phoneBean);
                        // Reloads the bean from storage just saved, so the screen reflects what
                        // was persisted.
                        initFields();
                        dismissLoading();
                        if (transferring) {
                            finishWithResult();
                        }
                    }
                } else {
                    ToastUtil.showToastRes(context, R.string.cp_put_forward_number_fail);
                    dismissLoading();
                }
            }
        }
    };

    private void registerResultReceiver() {
        // This action string must match the one onReceive checks.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        safeRegisterReceiver(resultReceiver, filter);
    }

    /**
     * Formats the number with dashes; the grouping depends on the selected country.
     */
    public final String formatNumber(String phoneNumber) {
        // Expects dash-free digits, and the grouping follows the country label. For China, a
        // leading 0 marks an area code, split after 3 characters when the second digit is 1 or 2
        // ("010..." to "010-...") and after 4 otherwise; other Chinese numbers become 3-4-4, so
        // "13812345678" turns into "138-1234-5678". Every other country gets 3-3-4, so
        // "4155550123" becomes "415-555-0123". Each insert bumps phoneLength so the next position
        // counts the dash already added.
        StringBuilder sb = new StringBuilder(phoneNumber);
        int phoneLength = sb.length();
        if (countryText.getText().toString().equals(getString(R.string.v5_country_name_china))) {
            if (phoneLength > 0 && phoneNumber.charAt(0) == '0') {
                if (phoneLength > 3 && (phoneNumber.charAt(1) == '1' || phoneNumber.charAt(1) == '2')) {
                    sb.insert(3, "-");
                } else if (phoneLength > 4) {
                    sb.insert(4, "-");
                }
            } else {
                if (phoneLength > 3) {
                    sb.insert(3, "-");
                    phoneLength++;
                }
                if (phoneLength > 8) {
                    sb.insert(8, "-");
                    phoneLength++;
                }
                if (phoneLength > 13) {
                    sb.insert(13, "-");
                }
            }
        } else {
            if (phoneLength > 3) {
                sb.insert(3, "-");
                phoneLength++;
            }
            if (phoneLength > 7) {
                sb.insert(7, "-");
                phoneLength++;
            }
            if (phoneLength > 12) {
                sb.insert(12, "-");
            }
        }
        return sb.toString();
    }
}
