/*
 * Runs the phone-number step of setup, in a normal mode or in a link mode chosen by the linkPhone
 * extra, with input coming only from an on-screen keypad into an EditText. The keypad click
 * listener and the text watcher share cursorPos. Together they keep dashes at fixed positions for
 * country codes 86 and 1, while parsePhoneNumber keeps phoneNum equal to the digits of the text.
 * Submitting runs validatePhoneInput and the phone-number parser, and then a confirmation dialog
 * records the number in a three-slot list with a per-slot counter in AppPreferences. A number
 * whose counter is still 0 goes to the server, connecting first when the session is idle, and the
 * handler fed by the client callback registered in onResume then opens ActivateActivity; any other
 * number opens it directly.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapters.KeypadAdapter2;

import app.analytics.Analytics2;

import app.core2.AppSession;

import crypto.CryptoUtil;

import app.data.Country;

import app.db2.AppPreferences;

import app.dialog2.MessageDialog;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import app.util.CMTracer;
import app.util.DefaultValues;
import app.util.FileUtils2;
import app.util.LoadingDialog;
import app.network.NetworkUtil;
import app.util.PhoneSmsUtil;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

public class SetupActivity extends BaseActivity implements OnClickListener, OnTouchListener {
    /**
     * Also sent as the tag extra when CountryListActivity is opened.
     */
    public static String TAG = "SetupActivity";

    /**
     * Read from the activate extra with a default of false; getActivateFlag turns it into the 1 or
     * 0 sent as reaskActiveCode.
     */
    public boolean activateMode;
    /**
     * When equal to linkPhone, this switches the hint layouts, the help text, the submission path
     * in submitActivation and sendRegisterRequest, and the extras passed to ActivateActivity; any
     * other value makes initData set session.isActive.
     */
    public String linkType;

    /**
     * Digits only: parsePhoneNumber rewrites it on every text change and before each submission.
     * loadDefaultPhoneNumber briefly holds the raw SIM number here before that happens.
     */
    public String phoneNum;
    /**
     * The trimmed text exactly as shown, dashes included; the confirmation dialogs display it and
     * goToNextScreen passes it as formatNum.
     */
    public String formattedPhone; // originalPhoneWithFormat
    /**
     * Set from the SIM in updateCountryDisplay and replaced by the CountryListActivity result.
     * validatePhoneInput, the dialogs and the request builders read its phoneCode and domainName.
     */
    public Country country;
    /**
     * Written only when isValidPhoneNumber succeeds, so it keeps the last accepted parser result
     * and starts at 0.
     */
    public int areaCode;

    public TextView countryCodeText;
    public EditText phoneEdit;
    public Button nextButton;
    public Button backButton;

    public RelativeLayout countryLayout;
    public RelativeLayout phoneLayout;

    public NumberGridView keypadGrid;
    public KeypadAdapter2 keypadAdapter;

    public LinearLayout normalHintLayout;
    public LinearLayout linkPhoneHintLayout;

    public LoadingDialog loadingDialog;

    /**
     * Set just before reconnectServer in the confirmation dialog. Message 100000 with result 0
     * clears it and submits once. It stays true through failed pings, so a later successful retry
     * still submits.
     */
    public boolean connectPending;

    public IClientInstance clientInstance;
    public Jucore jucore;

    /**
     * Caret index shared by the keypad listener and the text watcher. The listener computes it
     * before calling setText, the watcher shifts it by one when it adds or drops a dash at or
     * before the caret, and the listener then applies it with setSelection.
     */
    public int cursorPos;

    public AppSession session;

    /**
     * Ids for showSetupDialog. They are final int fields with constant initializers, which makes
     * them constant variables, so the switch there can use them as case labels.
     */
    public final int dialogCode1 = 1;
    public final int dialogHelp = 2;
    public final int dialogEmptyNumber = 3;
    public final int dialogBadPrefix = 4;
    public final int dialogBadLength = 5;
    public final int dialogConfirmNumber = 6;
    public final int dialogCheckNumber = 7;
    public final int dialogNumberLimit = 8;
    public final int dialogServerError = 9;
    public final int dialogConnectFailed = 10;
    public final int dialogConnectGiveUp = 11;
    public final int dialogCountryCodePrefix = 12;
    public final int dialogConnectNetwork = 13;

    /**
     * Holds up to three digit strings confirmed in this activity instance. Slot i pairs with the
     * preference key Number(i+1)Regist, and registeredCount counts the filled slots. The array is
     * created in initData and is not saved, unlike the counters.
     */
    public String[] registeredNumbers;
    public int registeredCount = 0;

    /**
     * Counts connection failures for onConnectFailed during the life of this activity.
     */
    public int failCount = 0;

    public TextWatcher phoneTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable e) {
            // phoneNum holds the digits and sb the whole text, so the difference in their lengths
            // is the number of dashes currently present; each rule below compares the two.
            boolean isNeedModify = false;
            // Refreshes phoneNum and formattedPhone from the edited text before the length
            // comparisons.
            parsePhoneNumber();
            StringBuilder sb = new StringBuilder(e.toString());
            if (StringHelper.isEmpty(sb.toString())) {
                return;
            }

            // Code 86 uses a 3-4-4 layout with dashes at indexes 3 and 8. For example,
            // setText("13812345678") gives 11 characters and 11 digits, so a dash goes in at 3.
            // The text is then 12 characters long with 11 digits, so the check further down adds a
            // dash at 8 in the same pass, giving 138-1234-5678.
            if (country != null && country.phoneCode.equals("86")) {
                if (sb.length() >= 4 && phoneNum.length() == sb.length()) {
                    sb.insert(3, "-");
                    if (cursorPos > 3) {
                        cursorPos++;
                    }
                    isNeedModify = true;
                }
                // "138-" with 3 digits: a trailing dash left behind after a delete is removed.
                if (sb.length() == 4 && phoneNum.length() == 3) {
                    sb.deleteCharAt(3);
                    if (cursorPos > 3) {
                        cursorPos--;
                    }
                    isNeedModify = true;
                }

                // Nine characters with 7 digits means two dashes, the second trailing, as in
                // "138-1234-", so the dash at index 8 is dropped.
                if (sb.length() == 9 && phoneNum.length() == 7) {
                    sb.deleteCharAt(8);
                    if (cursorPos > 8) {
                        cursorPos--;
                    }
                    isNeedModify = true;
                }
                // A single dash with at least nine characters, as in "138-12345" with 8 digits,
                // gets its second dash at 8, giving "138-1234-5".
                if (sb.length() >= 9 && phoneNum.length() == sb.length() - 1) {
                    sb.insert(8, "-");
                    if (cursorPos > 8) {
                        cursorPos++;
                    }
                    isNeedModify = true;
                }

            } else if (country != null && country.phoneCode.equals("1")) {
                if (sb.length() >= 4 && phoneNum.length() == sb.length()) {
                    sb.insert(3, "-");
                    if (cursorPos > 3) {
                        cursorPos++;
                    }
                    isNeedModify = true;
                }
                if (sb.length() == 4 && phoneNum.length() == 3) {
                    sb.deleteCharAt(3);
                    if (cursorPos > 3) {
                        cursorPos--;
                    }
                    isNeedModify = true;
                }

                // "555-123-" with 6 digits: the trailing dash at index 7 is removed.
                if (sb.length() == 8 && phoneNum.length() == 6) {
                    sb.deleteCharAt(7);
                    if (cursorPos > 7) {
                        cursorPos--;
                    }
                    isNeedModify = true;
                }

                // "555-1234" has 7 digits in 8 characters, so it becomes "555-123-4".
                if (sb.length() >= 8 && phoneNum.length() == sb.length() - 1) {
                    sb.insert(7, "-");
                    if (cursorPos > 7) {
                        cursorPos++;
                    }
                    isNeedModify = true;
                }
            }

            // setText re-enters this watcher. Rewriting only when a rule fired ends the recursion,
            // because an already formatted text such as 138-1234-5678 matches none of the rules.
            if (isNeedModify == true) {
                phoneEdit.setText(sb.toString());
                // The watcher never sets the selection itself; the keypad listener applies
                // cursorPos after its own setText returns.
                if (cursorPos < 0) {
                    cursorPos = 0;
                }
            }
        }
    };

    public OnClickListener keypadClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the key's label: "down" leaves the text as it is, "delete" removes the
            // character before the caret, and any other tag is inserted at the caret as typed.
            String strTag = ((String) view.getTag());
            StringBuffer sb = new StringBuffer();

            String beforeCursor;
            String afterCursor = "";
            // The caret is taken from the selection end, and the text is split there into
            // beforeCursor and afterCursor.
            cursorPos = phoneEdit.getSelectionEnd();
            int textEditTextLen = phoneEdit.getText().length();
            String editText = phoneEdit.getText().toString();

            beforeCursor = editText.substring(0, cursorPos);
            if (textEditTextLen > cursorPos) {
                afterCursor = editText.substring(cursorPos, textEditTextLen);
            }
            sb.append(beforeCursor);

            // A digit key is ignored once the text is complete, meaning 13 characters for code 86
            // or 12 for code 1 (two dashes plus 11 or 10 digits).
            if (!strTag.equals("down")) {
                if (strTag.equals("delete")) {
                    if (beforeCursor.length() > 0) {
                        // If the character before the caret is a dash, the digit before that dash
                        // is deleted and the dash moves into afterCursor, so a dash is never
                        // deleted on its own.
                        if (beforeCursor.charAt(beforeCursor.length() - 1) == '-') {
                            beforeCursor = sb.substring(0, sb.length() - 2);
                            afterCursor = "-" + afterCursor;
                        } else {
                            beforeCursor = sb.substring(0, sb.length() - 1);
                        }

                        // Removing a digit before the caret would pull the later dashes one place
                        // left, so each dash in afterCursor is moved one place right to keep its
                        // absolute index. Example: 138-12|34-5678 becomes "138-1" plus "345-678",
                        // which is 138-1345-678 with dashes still at 3 and 8.
                        if (afterCursor.contains("-")) {
                            int cursor = afterCursor.indexOf("-");
                            int lastCursor = afterCursor.lastIndexOf("-");
                            StringBuffer tmpSb = new StringBuffer(afterCursor);
                            tmpSb.deleteCharAt(cursor);
                            int cursorPostion = cursor + 1;
                            // A dash that would move past the end is dropped instead of
                            // re-inserted.
                            if (cursorPostion <= tmpSb.length()) {// it's not the last
                                tmpSb.insert(cursorPostion, '-');
                                // After the first dash is removed and re-inserted one place later,
                                // the index of the second dash is unchanged, so lastCursor still
                                // points at it and it is moved the same way.
                                if (lastCursor != cursor) {
                                    tmpSb.deleteCharAt(lastCursor);
                                    tmpSb.insert(lastCursor + 1, '-');
                                }
                            }
                            afterCursor = tmpSb.toString();
                        }
                        sb.setLength(0);
                        sb.append(beforeCursor);
                        // The caret follows the deleted digit; with an empty beforeCursor nothing
                        // above runs and the text is left untouched.
                        if (cursorPos > 0) {
                            cursorPos--;
                        }
                        sb.append(afterCursor);
                        phoneEdit.setText(sb.toString());
                    }
                } else if (country != null && ((country.phoneCode.equals("86") && textEditTextLen == 13) ||
                        (country.phoneCode.equals("1")  && textEditTextLen == 12))) {
                    // number is already complete
                    return;
                } else {
                    // Inserting a digit pushes the later dashes right, so each dash in afterCursor
                    // moves one place left. Example: 138-1|345-678 plus "2" gives "138-1" plus "2"
                    // plus "34-5678", which is 138-1234-5678.
                    if (afterCursor.contains("-")) {
                        int cursor = afterCursor.indexOf("-");
                        int lastCurcor = afterCursor.lastIndexOf("-");
                        StringBuffer tmpSb = new StringBuffer(afterCursor);
                        tmpSb.deleteCharAt(cursor);
                        if (cursor > 0) {
                            tmpSb.insert(cursor - 1, '-');
                        } else {
                            sb.append("-");
                            cursorPos++;
                            lastCurcor--;
                        }
                        // The second dash is shifted left as well; the index check keeps the
                        // insert position from going negative.
                        if (lastCurcor != cursor && lastCurcor > 0) {
                            tmpSb.deleteCharAt(lastCurcor);
                            tmpSb.insert(lastCurcor - 1, '-');
                        }
                        afterCursor = tmpSb.toString();
                    }
                    sb.append(strTag).append(afterCursor);
                    // The caret moves past the new digit, and the watcher may push it one more
                    // place if it adds a dash.
                    cursorPos++;
                    phoneEdit.setText(sb.toString());
                }
            }
            try {
                // Runs for every key, including "down", to put the caret back after setText
                // replaced the text.
                phoneEdit.setSelection(cursorPos);
            } catch (Exception e) {
                // cursor position may be out of range
            }
        }
    };

    public OnLongClickListener keypadLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String strTag = ((String) v.getTag());
            // Holding delete clears the whole number; the watcher returns early on empty text.
            if (strTag.equals("delete")) {
                phoneEdit.setText("");
            }
            return false;
        }
    };

    /**
     * Maps slots 0, 1 and 2 to their preference counters. Any other index, such as the -2 from
     * getNumIndex, yields 0.
     */
    private int getRegistCount(int numIndex) {
        int registCount = 0;
        if (numIndex == 0) {
            registCount = AppPreferences.getInt2("Number1Regist", this);
        } else if (numIndex == 1) {
            registCount = AppPreferences.getInt2("Number2Regist", this);
        } else if (numIndex == 2) {
            registCount = AppPreferences.getInt2("Number3Regist", this);
        }
        return registCount;
    }

    /**
     * Bumps the counter for one slot; any index outside 0 to 2 changes nothing.
     */
    private void incrementRegistCount(int numIndex) {
        if (numIndex == 0) {
            int registCount = AppPreferences.getInt2("Number1Regist", this) + 1;
            AppPreferences.putInt2("Number1Regist", registCount, SetupActivity.this);
        } else if (numIndex == 1) {
            int registCount = AppPreferences.getInt2("Number2Regist", this) + 1;
            AppPreferences.putInt2("Number2Regist", registCount, SetupActivity.this);
        } else if (numIndex == 2) {
            int registCount = AppPreferences.getInt2("Number3Regist", this) + 1;
            AppPreferences.putInt2("Number3Regist", registCount, SetupActivity.this);
        }
    }

    /**
     * Fills a PhoneNumber with the country code as a short, area code 0 and the local length as a
     * byte, then lets the Jucore parser build the full number. If the result has length zero, the
     * code and digits are simply joined, so "1" and "5551234567" give "15551234567".
     */
    private String buildWholePhoneNumber(String phoneNum, String phoneCode) {
        PhoneNumber phoneN = new PhoneNumber();
        phoneN.countryCode = (short) Integer.parseInt(phoneCode);
        phoneN.areacode = 0L;
        phoneN.localNumLen = (byte) phoneNum.length();
        phoneN.wholePhoneNum = phoneNum;
        String wholePhoneNumber = jucore.getPhoneNumberParser()
                .BuildWholeNumber(phoneNum, phoneN, 1);
        if (wholePhoneNumber.length() == 0) {
            wholePhoneNumber = phoneCode + phoneNum;
        }

        return wholePhoneNumber;
    }

    /**
     * Status values written in this class are 3 while pinging, 1 once Connect is issued, 0 after a
     * failed ping and 4 after giving up. Only 0 makes the confirmation path reconnect before
     * submitting.
     */
    private boolean isUserStatusIdle() {
        return session.userStatus == 0;
    }

    /**
     * Needs initViews to have run first, since it uses the hint layouts and keypadGrid.
     */
    private void initData() {
        Intent intent = getIntent();
        this.session = AppSession.getInstance();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            activateMode = extras.getBoolean("activate", false);
            linkType = intent.getStringExtra("linkPhone");
        }
        if (linkType != null && linkType.equals("linkPhone")) {
            // show link phone hint layout
            setTitleText(getString(StringRes.link_phone_number));
            normalHintLayout.setVisibility(View.GONE);
            linkPhoneHintLayout.setVisibility(View.VISIBLE);
        } else {
            session.isActive = true;
        }
        jucore = Jucore.getInstance();
        // Three slots, matching the limit checked in onClick.
        registeredNumbers = new String[3];
        // initial keypad gridLayout
        keypadAdapter = new KeypadAdapter2(this, keypadClickListener, keypadLongClickListener);
        keypadGrid.setAdapter(keypadAdapter);
        // country must be set before loadDefaultPhoneNumber, which reads country.phoneCode.
        updateCountryDisplay();
        loadDefaultPhoneNumber();
    }

    private void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        View noAdsView = findViewById(IdRes.noAds);

        // On a display of exactly 320 by 480 pixels the noAds view is hidden.
        if (dm.widthPixels == 320 && dm.heightPixels == 480) {
            noAdsView.setVisibility(View.GONE);
        }
        countryCodeText = (TextView) findViewById(IdRes.tv_countryCode);
        normalHintLayout = (LinearLayout) findViewById(IdRes.ll_normal_hint);
        linkPhoneHintLayout = (LinearLayout) findViewById(IdRes.ll_link_phone_hint);
        countryLayout = (RelativeLayout) findViewById(IdRes.rl_country);
        countryLayout.setOnClickListener(this);
        phoneLayout = (RelativeLayout) findViewById(IdRes.rl_phone);
        phoneEdit = (EditText) findViewById(IdRes.et_phone_number);
        phoneEdit.addTextChangedListener(phoneTextWatcher);
        phoneEdit.setLongClickable(false);// disable copy function
        // With the soft keyboard disabled, the keypad is the only way to type into the field.
        SoftKeyboardUtil.disableSoftInputOnFocus(this, phoneEdit);
        nextButton = (Button) findViewById(IdRes.bt_next);
        nextButton.setOnClickListener(this);
        backButton = (Button) findViewById(IdRes.bt_back);
        backButton.setOnClickListener(this);
        findViewById(IdRes.iv_helpIcon).setOnClickListener(this);
        findViewById(IdRes.title_back_layout).setOnClickListener(this);

        countryLayout.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.VISIBLE);
        loadingDialog = new LoadingDialog(this);
        // The grid is only located here; initData attaches the adapter that carries the keypad
        // listeners.
        keypadGrid = (NumberGridView) findViewById(IdRes.keypad_grid);
    }

    /**
     * Used by the retry button of dialogConnectFailed. Unlike reconnectServer, it shows the
     * loading dialog itself, passes 10000 to Ping and sets status 1 after Connect. A ping error
     * other than 0, -1 or -2 leaves the status at 3 and the loading dialog showing.
     */
    private void connectToServer() {
        loadingDialog.show();
        AppSession.getInstance().userStatus = 3;
        PingRespond pingRespond = clientInstance.Ping(10000);
        int errCode2 = pingRespond.errorCode;
        if (errCode2 == 0) {
            clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
            AppSession.getInstance().userStatus = 1;
        } else if (errCode2 == -1 || errCode2 == -2) {
            AppSession.getInstance().userStatus = 0;
            onConnectFailed();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Both buttons start the same submission. Checks run in order: three-number limit, input
        // rules, network, then the parser; a number the parser rejects can still reach
        // confirmation through dialogCheckNumber.
        if (viewId == IdRes.bt_next || viewId == IdRes.bt_back) {
            // Refreshes phoneNum and formattedPhone so every check below sees the current text.
            parsePhoneNumber();
            // limit the app has max 3 screen number
            if (registeredCount >= 3 &&
                    getNumIndex() < 0) {
                showSetupDialog(dialogNumberLimit);
                return;
            }
            if (!validatePhoneInput(phoneNum)) {
                return;
            }
            if (!FileUtils2.isNetworkAvailable(this)) {
                FileUtils2.showNetworkError(this);
                return;
            }
            // On success this also stores areaCode, which sendRegisterRequest and goToNextScreen
            // use later.
            if (isValidPhoneNumber(country.phoneCode, phoneNum)) {
                Analytics2.sendEvent(this, "continue1_ga",
                        "Activation", "continue_after_input_phone_number", null);
                showSetupDialog(dialogConfirmNumber);
                return;
            }
            showSetupDialog(dialogCheckNumber);
        } else if (viewId == IdRes.rl_country) {
            Intent intent = new Intent(SetupActivity.this, CountryListActivity.class);
            intent.putExtra("tag", TAG);
            intent.putExtra("country", country);
            // Request code 1 is the one onActivityResult accepts.
            startActivityForResult(intent, 1);
        } else if (viewId == IdRes.title_back_layout) {
            finish();
        } else if (viewId == IdRes.iv_helpIcon) {
            showSetupDialog(dialogHelp);
        }
    }

    /**
     * The country code is parsed as a short. The number passes only when the parser returns a
     * value with errCode 0 and areaCode at least 0; a null result counts as invalid.
     */
    public boolean isValidPhoneNumber(String countryCode, String phoneNumber) {
        IsValidNumberReturnValue value = jucore.getPhoneNumberParser().IsValidNumber(
                Short.parseShort(countryCode), phoneNumber);
        if (value != null) {
            if (value.errCode == 0 && value.areaCode >= 0) {
                areaCode = (int) value.areaCode;
                return true;
            }
        }
        return false;
    }

    /**
     * Case labels are the dialog constants above; other ids show nothing.
     */
    private void showSetupDialog(int dialogId) {
        MessageDialog dialog = null;
        switch (dialogId) {
            case dialogHelp:
                dialog = new MessageDialog(this);
                String message = null;
                // In link mode the help joins three strings, otherwise four, one per line, with
                // the text aligned left.
                if (linkType != null && linkType.equals("linkPhone")) {
                    dialog.setTitle(StringRes.link_phone_help);
                    message = getString(StringRes.need_a_local_number)
                            + "\n"
                            + getString(StringRes.link_phone_hint)
                            + "\n"
                            + getString(StringRes.you_are_free_to_forward);
                } else {
                    dialog.setTitle(StringRes.create_key_help);
                    message = getString(StringRes.need_a_local_number) + "\n"
                            + getString(StringRes.we_will_not_call_this_number) + "\n"
                            + getString(StringRes.you_are_free_to_forward)
                            + "\n" + getString(StringRes.we_dont_support_google_phone_number);
                }
                dialog.showMessageText(message);
                dialog.setExtraButton(StringRes.ok, null);
                dialog.alignMessageLeft();
                dialog.show();

                break;
            case dialogEmptyNumber:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.Authenticate_Info);
                dialog.showMessage(StringRes.phone_number_should_be_not_empty);
                dialog.setExtraButton(StringRes.ok, null);
                dialog.show();
                break;
            case dialogBadPrefix:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.phone_number_notValidate);
                dialog.showMessage(StringRes.phone_number_prefixed_with_0);
                dialog.setExtraButton(StringRes.ok, null);
                dialog.show();
                break;
            case dialogBadLength:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.phone_number_notValidate);
                dialog.showMessage(StringRes.phone_number_length_invalid);
                dialog.setExtraButton(StringRes.ok, null);
                dialog.show();
                break;
            case dialogConfirmNumber:
                dialog = new MessageDialog(this);
                // Shows formattedPhone with dashes, while dialogCountryCodePrefix shows digits
                // only.
                String additionMessage = "  +" + country.phoneCode + " " + formattedPhone;
                String confirmationMessage = getString(StringRes.is_this_number_correct, additionMessage);
                dialog.setTitle(StringRes.PhoneNumber);
                dialog.showMessageText(confirmationMessage);
                dialog.setCancelButton(StringRes.cancel, null);
                dialog.setConfirmButton(StringRes.ok, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saving first makes getNumIndex find this number, and a newly added slot
                        // has its counter reset to 0, so a new number always takes the server path
                        // below.
                        saveRegisteredNumber();
                        int numIndex = getNumIndex();
                        int registCount = getRegistCount(numIndex);
                        // A counter above 0 means message 1 already arrived for this slot, so the
                        // server step is skipped and ActivateActivity opens directly.
                        if (registCount == 0) {
                            loadingDialog.show();
                            // When idle, submission is deferred through connectPending until
                            // message 100000 reports the connection; otherwise the request is sent
                            // at once.
                            if (isUserStatusIdle()) {
                                CMTracer.debug(TAG, "connectToServer");
                                connectPending = true;
                                reconnectServer();
                            } else {
                                submitActivation();
                            }
                        } else {
                            goToNextScreen();
                        }
                    }
                });
                dialog.show();
                break;
            case dialogCheckNumber:
                dialog = new MessageDialog(this);
                // Reached when the parser rejects the number; answering yes leads to the ordinary
                // confirmation.
                String addMessage = "+" + country.phoneCode + " " + formattedPhone;
                String message2 = getString(StringRes.is_this_number_a_valide, addMessage);
                dialog.setTitle(StringRes.invalid_phone_number);
                dialog.showMessageText(message2);
                dialog.setCancelButton(StringRes.cancel, null);
                dialog.setConfirmButton(StringRes.yes, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSetupDialog(dialogConfirmNumber);
                    }
                });
                dialog.show();
                break;
            case dialogNumberLimit:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.invalid_phone_number);
                dialog.showMessage(StringRes.already_has_3_phone_number);
                dialog.setExtraButton(StringRes.ok, null);
                dialog.show();
                break;
            case dialogServerError:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.Server_Error);
                dialog.showMessage(StringRes.err_invalidNumber);
                dialog.setExtraButton(StringRes.ok, null);
                dialog.show();
                break;
            case dialogConnectFailed:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.connect_BettleCube);
                dialog.showMessage(StringRes.connect_BettleCube_failed);
                // Each OK retries the connection until onConnectFailed switches to
                // dialogConnectGiveUp.
                dialog.setExtraButton(StringRes.ok, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        connectToServer();
                    }
                });
                dialog.show();
                break;
            case dialogConnectGiveUp:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.connect_BettleCube);
                dialog.showMessage(StringRes.give_up_connectting_to_server);
                dialog.setCancelButton(StringRes.ok, null);
                dialog.setConfirmButton(StringRes.call_service, null);
                dialog.show();
                break;
            case dialogCountryCodePrefix:
                // The format receives the digits first and then the country code; Continue opens
                // the confirmation without the parser check that onClick applies.
                String msg = String.format(getString(StringRes.invalid_sim_dsds_mode2),
                        phoneNum, country.phoneCode);
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.not_support_dsds);
                dialog.showMessageText(msg);
                dialog.setCancelButton(StringRes.give_up, null);
                dialog.setConfirmButton(StringRes.bt_continue, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSetupDialog(dialogConfirmNumber);
                    }
                });
                dialog.show();
                break;
            case dialogConnectNetwork:
                dialog = new MessageDialog(this);
                dialog.setTitle(StringRes.PhoneNumber);
                dialog.showMessage(StringRes.able_to_connect_network);
                dialog.setExtraButton(StringRes.ok, null);
                dialog.show();
                break;
        }
    }

    /**
     * NumIndex is the slot of the current number, which saveRegisteredNumber has filled on the
     * confirmation path.
     */
    private void goToNextScreen() {
        Intent toPasswordSet = new Intent(this, ActivateActivity.class);
        toPasswordSet.putExtra("country", country);
        toPasswordSet.putExtra("phoneNum", phoneNum);
        toPasswordSet.putExtra("formatNum", formattedPhone);
        int numIndex = getNumIndex();
        toPasswordSet.putExtra("NumIndex", numIndex);

        // link phone
        if (linkType != null && linkType.equals("linkPhone")) {
            toPasswordSet.putExtra("linkPhone", "linkPhone");
            // In link mode ActivateActivity also receives the full number from the parser and the
            // areaCode left by the last successful isValidPhoneNumber call.
            String personalPhoneNumber = buildWholePhoneNumber(phoneNum, country.phoneCode);
            toPasswordSet.putExtra("wholePhoneNumber", personalPhoneNumber);
            toPasswordSet.putExtra("areaCode", areaCode);
        }

        startActivity(toPasswordSet);
    }

    /**
     * Order matters: dialogBadPrefix catches "86" on CN and "1" on US numbers before the own-code
     * check below, so those never reach dialogCountryCodePrefix. Other countries need at least 7
     * digits.
     */
    private boolean validatePhoneInput(String phoneNum) {
        if (StringHelper.isEmpty(phoneNum)) {
            showSetupDialog(dialogEmptyNumber);
            return false;
        } else if (phoneNum.startsWith("0")) {
            showSetupDialog(dialogBadPrefix);
            return false;
        }

        // CN numbers must have exactly 11 digits, such as 13812345678, and US numbers exactly 10;
        // the general minimum of 7 below cannot reject what passes these.
        if (country.domainName.equals("CN")) {
            if (phoneNum.startsWith("86")) {
                showSetupDialog(dialogBadPrefix);
                return false;
            } else if (phoneNum.length() != 11) {
                showSetupDialog(dialogBadLength);
                return false;
            }
        }
        if (country.domainName.equals("US")) {
            if (phoneNum.startsWith("1")) {
                showSetupDialog(dialogBadPrefix);
                return false;
            } else if (phoneNum.length() != 10) {
                showSetupDialog(dialogBadLength);
                return false;
            }
        }
        // Each failure shows its dialog and returns false, which makes onClick stop before the
        // network and parser checks.
        if (phoneNum.length() < 7) {
            showSetupDialog(dialogBadLength);
            return false;
        }
        // Numbers starting with their own country code, or with 1 for code 52 and 9 for code 54,
        // get dialogCountryCodePrefix, which still lets the user continue.
        if (country.phoneCode.equals("52") && phoneNum.startsWith("1")) {
            showSetupDialog(dialogCountryCodePrefix);
            return false;
        } else if (country.phoneCode.equals("54") && phoneNum.startsWith("9")) {
            showSetupDialog(dialogCountryCodePrefix);
            return false;
        } else if (phoneNum.startsWith(country.phoneCode)) {
            showSetupDialog(dialogCountryCodePrefix);
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.twe_setup_basic_info_layout);
        // initViews has to run before initData, because initData fills views that initViews looks
        // up.
        initViews();
        initData();
        // This runs after initData, so it replaces the link-mode title that initData sets.
        setTitleText(getString(StringRes.VALIDATE_PHONE_NUM));
    }

    @Override
    public void onDestroy() {
        // Cleared in both modes, although initData sets it only outside link mode.
        session.isActive = false;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // The loading dialog is dismissed so it does not outlive the activity.
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so server callbacks reach the handler only
        // while this screen is in the foreground.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client instance is fetched again on every resume; the callback class depends on
        // whether vault mode is on, and both post to the same handler.
        clientInstance = jucore.getClientInstance();

        if (NetworkUtil.isVaultMode(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false never consumes a touch, so the view's own handling goes ahead.
        return false;
    }

    /**
     * A linear search over the filled slots. It returns -2 when the number is absent, which
     * callers test with < 0 and which the counter helpers treat as no slot.
     */
    public final int getNumIndex() {
        for (int i = 0; i < registeredCount; i++) {
            if (registeredNumbers[i].equals(phoneNum)) {
                return i;
            }
        }
        return -2;
    }

    // keeps the typed text and extracts its digits into phoneNum
    public final void parsePhoneNumber() {
        // For example, the text 138-1234-5678 gives phoneNum 13812345678 and keeps the dashes in
        // formattedPhone.
        formattedPhone = phoneEdit.getText().toString().trim();
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < formattedPhone.length(); i++) {
            char c = formattedPhone.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        phoneNum = digits.toString();
    }

    /**
     * The no-argument constructor binds to the looper of the thread creating the activity, so
     * these cases run on the UI thread, where they can show dialogs.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 1:
                    // Bumping this slot's counter means a later confirmation of the same number
                    // skips the server and opens ActivateActivity at once.
                    int numIndex = getNumIndex();
                    // first time register
                    incrementRegistCount(numIndex);
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    goToNextScreen();
                    break;
                case 16:
                    // Dialogs are shown only if the activity is not finishing, since a finishing
                    // activity cannot host them.
                    if (!isFinishing()) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        MessageDialog dialog = new MessageDialog(SetupActivity.this);
                        dialog.setTitle(StringRes.request_failed);
                        dialog.showMessage(StringRes.request_failed_message);
                        dialog.setExtraButton(StringRes.ok, null);
                        dialog.show();
                    }
                    break;
                case 19:
                    if (!isFinishing()) {
                        onConnectFailed();
                    }
                    break;
                case 27:
                    // arg1 0 continues with the registration request; any other value stops with
                    // dialogConnectNetwork.
                    if (msg.arg1 == 0) {
                        sendRegisterRequest(phoneNum, getActivateFlag());
                    } else {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        showSetupDialog(dialogConnectNetwork);
                    }
                    break;
                case 100000:
                    // The connection result arrives as a Serializable under the key "connect";
                    // only result 0 with a pending submission moves on.
                    ClientConnectedIndication ci = (ClientConnectedIndication) msg.getData()
                            .getSerializable("connect");
                    if (ci.result == 0) {
                        if (connectPending) {
                            connectPending = false;
                            submitActivation();
                        }
                    }
                    break;
                case 100002:
                    // Only error codes -1, -2 and -99 count as connection failures; any other code
                    // is ignored.
                    int errorCode = msg.getData().getInt("errorCode");
                    if (!isFinishing() && (errorCode == -1 || errorCode == -2 || errorCode == -99)) {
                        onConnectFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * failCount is not reset in this class, so the first two failures offer a retry and every
     * later one shows dialogConnectGiveUp and sets userStatus to 4.
     */
    public final void onConnectFailed() {
        // The loading dialog is dismissed before either failure dialog is shown.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        failCount++;
        if (failCount > 2) {
            showSetupDialog(dialogConnectGiveUp);
            AppSession.getInstance().userStatus = 4;
        } else {
            showSetupDialog(dialogConnectFailed);
        }
    }

    /**
     * Called from the confirmation path, which has already shown the loading dialog. It passes
     * 12000 to Ping and sets status 1 before Connect; the outcome arrives later as message 100000
     * or 100002.
     */
    public final void reconnectServer() {
        AppSession.getInstance().userStatus = 3;
        PingRespond pingRespond = clientInstance.Ping(12000);
        int errCode2 = pingRespond.errorCode;
        if (errCode2 == 0) {
            AppSession.getInstance().userStatus = 1;
            clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
        } else if (errCode2 == -1 || errCode2 == -2) {
            AppSession.getInstance().userStatus = 0;
            onConnectFailed();
        }
    }

    /**
     * Link mode sends the register request directly; the normal mode first asks the server through
     * CheckActivaterUser.
     */
    public final void submitActivation() {
        if (linkType != null && linkType.equals("linkPhone")) {
            sendRegisterRequest(phoneNum, getActivateFlag());
        } else {
            requestActivationCode();
        }
    }

    public final int getActivateFlag() {
        return activateMode ? 1 : 0;
    }

    public final void requestActivationCode() {
        // The device id comes from a freshly fetched client instance, while the command goes
        // through the clientInstance field set in onResume.
        IClientInstance clientInst = Jucore.getInstance().getClientInstance();
        String deviceId = clientInst.GetDeviceID("", 0);
        String phoneNumberWithCountryCode;
        // The country code and digits are joined, so 86 and 13812345678 give 8613812345678; if
        // either part is missing, an empty string is sent.
        if (country != null && !StringHelper.isEmpty(phoneNum)) {
            phoneNumberWithCountryCode = country.phoneCode + phoneNum;
        } else {
            phoneNumberWithCountryCode = "";
        }
        String bundleId="com.kexing.im";
        // Each command takes a fresh cookie and tag from CmdCookieAndTag; the country code is also
        // sent separately, parsed as an int.
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), 2,
                Integer.parseInt(country.phoneCode),deviceId,bundleId,phoneNumberWithCountryCode);

    }

    /**
     * Appends phoneNum to the next free slot if it is not already stored and resets that slot's
     * counter to 0; a number already in the list leaves the counters alone. onClick's limit keeps
     * registeredCount below 3 whenever a new number gets here.
     */
    public final void saveRegisteredNumber() {
        if (registeredCount == 0) {
            registeredNumbers[0] = phoneNum;
            registeredCount++;
            // The first confirmation in each activity instance resets Number1Regist, even though
            // the counters persist between instances.
            AppPreferences.putInt2("Number1Regist", 0, SetupActivity.this);
        } else {
            boolean isRegistered = false;
            for (int i = 0; i < registeredCount; i++) {
                if (registeredNumbers[i].equals(phoneNum)) {
                    isRegistered = true;
                }
            }
            if (!isRegistered) {
                registeredNumbers[registeredCount] = phoneNum;
                registeredCount++;
                if (registeredCount == 2) {
                    AppPreferences.putInt2("Number2Regist", 0, SetupActivity.this);
                } else {
                    AppPreferences.putInt2("Number3Regist", 0, SetupActivity.this);
                }
            }
        }
    }

    public final void updateCountryDisplay() {
        // A null SIM country leaves country null and the label unchanged.
        country = PhoneSmsUtil.getSimCountry(this);
        if (country != null) {
            // The label is Name(+code), for example …(+86), using the Chinese name only when the
            // locale's country is CN.
            String language = getResources().getConfiguration().locale.getCountry();
            if ("CN".equalsIgnoreCase(language)) {
                countryCodeText.setText(country.chineseName + "(+" + country.phoneCode + ")");
            } else {
                countryCodeText.setText(country.englishName + "(+" + country.phoneCode + ")");
            }
        }
    }

    public final void loadDefaultPhoneNumber() {
        phoneNum = PhoneSmsUtil.getPhoneNumber(this);
        if (phoneNum != null) {
            String phoneCode = country.phoneCode;
            // A number starting with "+" loses its first (code length + 1) characters without the
            // code being compared; for example, +8613812345678 with code 86 drops 3 characters and
            // leaves 13812345678. A number starting with the code itself loses just the code.
            if (phoneNum.startsWith("+")) {
                String phoneCodeWithoutPlus = phoneCode;
                int phoneCodeLen = phoneCodeWithoutPlus.length() + 1;// add 1 is to count '+'
                if (phoneCodeLen < phoneNum.length()) {
                    phoneNum = phoneNum.substring(phoneCodeLen, phoneNum.length());
                } else {
                    CMTracer.error(TAG, "getDefaultPhoneNumber(), phoneNum len is shorter than phoneCode.");
                }
            } else if (phoneNum.startsWith(phoneCode)) {
                phoneNum = phoneNum.substring(phoneCode.length());
            }
            // setText runs the watcher, which sets formattedPhone and adds the dashes before
            // setSelection reads the length of formattedPhone.
            phoneEdit.setText(phoneNum);
            phoneEdit.setSelection(formattedPhone.length());
        }
    }

    public final void sendRegisterRequest(String phoneNum, int reaskActiveCode) {
        CryptoUtil crypto = new CryptoUtil();
        CMTracer.info(TAG, "sendPhoneNum");
        Analytics2.sendEvent(this, "code1_ga",
                "Activation", "first_time_to_get_activate_code", null);

        RegisterCmd registerCmd = new RegisterCmd();
        registerCmd.countryCode = Integer.parseInt(country.phoneCode);
        // A negative area code is sent as 0.
        registerCmd.areaCode = areaCode >= 0 ? areaCode : 0;
        registerCmd.deviceOSVer = android.os.Build.VERSION.SDK;
        registerCmd.deviceName = android.os.Build.DISPLAY;
        // The device model is prefixed with Pad_ or Phone_ depending on FileUtils2.isPad.
        if (FileUtils2.isPad(this)) {
            registerCmd.deviceModel = "Pad_" + android.os.Build.MODEL;
        } else {
            registerCmd.deviceModel = "Phone_" + android.os.Build.MODEL;
        }

        int defaultValue = DefaultValues.DEFAULT_VALUE;
        registerCmd.osType = 2;
        // The full number comes from buildWholePhoneNumber, which falls back to code plus digits.
        registerCmd.wholephoneNum = buildWholePhoneNumber(phoneNum, country.phoneCode);
        registerCmd.reaskActiveCode = reaskActiveCode;
        registerCmd.enum_activecode_through = 1;
        registerCmd.enum_activecode_language = 0;
        if (linkType != null && linkType.equals("linkPhone")) {
            // Link mode sends only the number fields and generates no key.
            clientInstance.RegisterPrimaryPhoneNumberWithDevice(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), registerCmd.wholephoneNum,
                    registerCmd.countryCode, registerCmd.areaCode,
                    registerCmd.reaskActiveCode);
        } else {
            // In the normal mode a 2048-bit key pair is generated through CryptoUtil before every
            // Register, and its Base64 public key goes into the command.
            crypto.generateMyKeyPair(2048, this);
            registerCmd.publicKey = crypto.getMyPubKeyBase64();

            clientInstance.Register(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), registerCmd);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of the country picker started with request code 1 is handled; a
        // result without a country sets the field to null and leaves the label as it was.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Country country = (Country) data.getSerializableExtra("country");
            this.country = country;
            if (country != null) {
                String language = getResources().getConfiguration().locale.getCountry();
                String diaplayName;
                if ("CN".equalsIgnoreCase(language)) {
                    diaplayName = country.chineseName + "(+" + country.phoneCode + ")";
                } else {
                    diaplayName = country.englishName + "(+" + country.phoneCode + ")";
                }
                countryCodeText.setText(diaplayName);
                // The typed number is cleared because its dashes were laid out for the previous
                // country code.
                phoneEdit.setText("");
            }
        }
    }
}
