/*
 * Runs a phone keypad for placing calls from the user's private number. Keypad taps append
 * characters to dialedNumber, and formatNumber turns that into the text shown in numberInput. The
 * country code in countryCodeView comes from a saved setting, the local number's record, a small
 * popup, the full country list or a chosen contact. startCall checks the number and then goes
 * through login, trial and guide gates. placeCall then requests audio permissions and opens
 * PrivateCallActivity. A broadcast receiver clears the input when a call ends and reloads
 * phoneBean when package details arrive. The tone generator is shared with background threads
 * under toneLock.
 */
package ws.cysano.im.ui.telvivex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.fenmenix.text.CallingPlans;

import app.data.Country;

import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.SettingDao;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.core3.BroadcastActions;

import app.gdpr.GdprUtils;

import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import app.permission.PermissionManager;

import app.core2.AppSession;

import app.telvivex.gift.GiftTrialManager;

import app.guide2.GuideManager;

import app.phone.list.KeypadAdapter;

import app.analytics.Analytics;

import phone.number.PhoneNumberFormatUtil;

import app.solrarex.PhoneNumberUtil;

import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.contacts.private_number.DialChooseContactActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageNewTelviVexActivity;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateDialActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
    public EditText numberInput;
    public TextView countryCodeView;
    public TextView closeButton;
    public ImageView backspaceButton;
    public GridView keypadGrid;
    public KeypadAdapter keypadAdapter;
    public ImageView callButton;

    // Tone generation state.
    public ToneGenerator toneGenerator;
    /**
     * Read from the system DTMF_TONE_WHEN_DIALING setting; a missing setting defaults to 1, so
     * tones are on.
     */
    public boolean dtmfToneEnabled;
    /**
     * Guards toneGenerator between the threads that playTone starts and the creation and release
     * done on the UI thread.
     */
    public final Object toneLock = new Object();

    /**
     * Country code text without its leading "+", captured in placeCall when the call intent is
     * built.
     */
    public String countryCodeDigits = "";
    /**
     * Unformatted number the user has entered; numberInput always shows formatNumber of this, or
     * the contact-derived value, never the other way round.
     */
    public String dialedNumber = "";
    /**
     * Lets only the first onResume play the enter animation, so returning from another screen does
     * not replay it.
     */
    public boolean firstResume = true;
    /** The caller's own private-number record. */
    public PhoneBean phoneBean = null;
    /**
     * Taken from the "count" extra and passed to showPhoneInfo as groupCount.
     */
    public int count = 0;
    /**
     * Key used with the current user id to look up phoneBean in CallPlanDao, both at startup and
     * on reload.
     */
    public String localPhoneNumber = "";
    public String activityType = "";
    /**
     * Set only when activityType is "AddTelviVexGuideActivity"; it forces the guide page in
     * startCall when GDPR is enabled.
     */
    public boolean showGuide = false;
    /** The last country selected from {@link CountryListActivity}, passed back when the list is reopened. */
    public Country selectedCountry = null;
    /**
     * Built lazily on first show and then reused.
     */
    public PopupWindow countryPopup;
    private static final String TAG = "PrivateDialActivity";

    private static final int REQUEST_CONTACT = 1;
    private static final int REQUEST_COUNTRY = 104;

    /**
     * End-call and hang-up broadcasts clear both the stored and displayed number. Package-details
     * broadcasts reload phoneBean only for command tag 24 with errCode 0. A missing errCode reads
     * as -1 and is treated as failure.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.briveToChatEndCall.equals(action) || BroadcastActions.briveToReceiveCallHangup.equals(action)) {
                if (numberInput != null) {
                    dialedNumber = "";
                    numberInput.setText("");
                }
            } else if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                int commandTag = intent.getIntExtra("command_tag", 0);
                int errCode = intent.getIntExtra("errCode", -1);
                // 24 is the same tag that requestBriveToBalance passes to GetMyBalance.
                if (commandTag == 24 && errCode == 0) {
                    reloadPhoneBean();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsGroupG.activityPrivateDial);
        defaultEnabled = false;

        // initViews must run first because the following steps write to countryCodeView,
        // keypadGrid and keypadAdapter.
        initViews();
        initToneGenerator();
        bindListeners();
        // Runs after initViews because it may fill countryCodeView and the plan info views from
        // phoneBean.
        readIntentExtras();
        registerStatusReceiver();
        requestBriveToBalance();
        Analytics.logEvent("call", "dial_view");
        Analytics.logEvent("call", "Keyboard_view");
    }

    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.briveToChatEndCall);
        intentFilter.addAction(BroadcastActions.briveToReceiveCallHangup);
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        // Registered for the activity's lifetime; onDestroy unregisters it.
        PhoneUtils.registerNotExportedReceiver(this, statusReceiver, intentFilter);
    }

    /**
     * Used when there is no phoneBean or its country code fails isCountryCodeValid. The four
     * options all route through onClick to selectCountryCode, which reads the code from each
     * option's tag.
     */
    private void showCountryPopup() {
        if (countryPopup == null) {
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup view = (ViewGroup) inflater.inflate(ResourceIdsGroupG.countryCodePopup, null, true);
            view.findViewById(ResourceIds2.countryCodeOption1).setOnClickListener(this);
            view.findViewById(ResourceIds2.countryCodeOption2).setOnClickListener(this);
            view.findViewById(ResourceIds2.countryCodeOption3).setOnClickListener(this);
            view.findViewById(ResourceIds2.countryCodeOption4).setOnClickListener(this);
            countryPopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            // A background drawable together with outside-touchable lets a tap outside the popup
            // dismiss it.
            countryPopup.setBackgroundDrawable(new BitmapDrawable());
            countryPopup.setContentView(view);
            countryPopup.setOutsideTouchable(true);
        }
        View location = findViewById(ResourceIds2.dialCountryAnchor);
        countryPopup.showAsDropDown(location, 15, 0);
    }

    /**
     * Asks for the balance with tag 24; its answer is expected through the package-details
     * broadcast. Failures are only logged so the screen still opens.
     */
    private void requestBriveToBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 24);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error(TAG, e.getMessage());
        }
    }

    /**
     * The display format depends on the country code shown. For "+1", "2125551234" gets "(" at 0
     * and ")" at 4, giving "(212)5551234" of length 12, then "-" at 8, giving "(212)555-1234".
     * Numbers longer than 13 characters after those inserts get a dash at 13. Other codes leave
     * the number unchanged when phoneBean is null or its code passes isCountryCodeValid.
     */
    private String formatNumber(String number) {
        StringBuilder formattedNumber = new StringBuilder(number);
        int currentLength = formattedNumber.length();
        String countryCode = countryCodeView.getText().toString();
        if ("+1".equals(countryCode)) {
            if (currentLength > 3) {
                formattedNumber.insert(0, "(");
                formattedNumber.insert(4, ")");
                // Tracks the length after inserts so later thresholds count the brackets too.
                currentLength += 2;
            }
            if (currentLength > 7) {
                formattedNumber.insert(8, "-");
                currentLength += 1;
            }
            if (currentLength > 13) {
                formattedNumber.insert(13, "-");
            }
        } else if (phoneBean == null || PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
        } else {
            // A leading "0" marks an area-code prefix. "010..." or "020..." get a dash after three
            // characters, as in "010-1234567". Other leading-0 numbers longer than four get one
            // after four, as in "0571-1234567".
            if (currentLength > 0 && number.charAt(0) == '0') {
                if (currentLength > 3 && (number.charAt(1) == '1' || number.charAt(1) == '2')) {
                    formattedNumber.insert(3, "-");
                } else if (currentLength > 4) {
                    formattedNumber.insert(4, "-");
                }
            } else {
                // Without a leading 0, dashes go at 3, 8 and 13: "13812345678" becomes
                // "138-12345678", then "138-1234-5678".
                if (currentLength > 3) {
                    formattedNumber.insert(3, "-");
                    currentLength += 1;
                }
                if (currentLength > 8) {
                    formattedNumber.insert(8, "-");
                    currentLength += 1;
                }
                if (currentLength > 13) {
                    formattedNumber.insert(13, "-");
                }
            }
        }

        return formattedNumber.toString();
    }

    private void initToneGenerator() {
        // Restores the country code last picked in the popup; selectCountryCode saves it under the
        // same key.
        showCountryCode(SettingDao.getStringSetting(AppPreferences.selectedDialCountryCodeKey, this));
        dtmfToneEnabled = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    // Volume 80 on the DTMF stream. If creation throws, toneGenerator stays null
                    // and playTone only logs.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    CMTracer.error(TAG, "Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
    }

    private void bindListeners() {
        // Bind listeners
        keypadGrid.setOnItemClickListener(this);
        keypadAdapter.setClickListener(this);
        keypadAdapter.setLongClickListener(this);

        callButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        backspaceButton.setOnClickListener(this);
    }

    private void initViews() {
        numberInput = findViewById(ResourceIds2.dialNumberEdit);
        countryCodeView = findViewById(ResourceIds2.countryCodeText);
        countryCodeView.setOnClickListener(this);
        keypadGrid = (GridView) findViewById(ResourceIds2.dialKeypadGrid);
        keypadAdapter = new KeypadAdapter(this, 12);
        keypadGrid.setAdapter(keypadAdapter);
        backspaceButton = findViewById(ResourceIds2.dialDeleteButton);
        callButton = (ImageView) findViewById(ResourceIds2.dialCallButton);
        closeButton = findViewById(ResourceIds2.dialCloseText);
        findViewById(ResourceIds2.dialBackButton).setOnClickListener(this);
        findViewById(ResourceIds2.dialContactButton).setOnClickListener(this);
        findViewById(ResourceIds2.keypadBottomRightKey).setOnClickListener(this);
    }

    /**
     * Each key press starts its own thread so that the audio manager query and tone start do not
     * run on the UI thread. No tone plays when the user turned dial tones off or the ringer is
     * silent or on vibrate.
     */
    private void playTone(final int tone) {
        if (!dtmfToneEnabled) {
            return;
        }

        Thread t = new Thread(new Runnable() {
            public void run() {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                    return;
                }
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);

                // Starting the 150 ms tone under the lock keeps it from racing onDestroy's
                // release; after release the thread finds null and logs instead.
                synchronized (toneLock) {
                    if (toneGenerator != null) {
                        toneGenerator.startTone(tone, 150);
                    } else {
                        CMTracer.debug(TAG, "playTone: mToneGenerator == null, tone: " + tone);
                    }
                }
            }
        });
        t.start();
    }

    // Maps a keypad position to its DTMF tone; other keys play nothing.
    private void playKeyTone(int keyCode) {
        switch (keyCode) {
            case 0:
                playTone(ToneGenerator.TONE_DTMF_1);
                break;
            case 1:
                playTone(ToneGenerator.TONE_DTMF_2);
                break;
            case 2:
                playTone(ToneGenerator.TONE_DTMF_3);
                break;
            case 3:
                playTone(ToneGenerator.TONE_DTMF_4);
                break;
            case 4:
                playTone(ToneGenerator.TONE_DTMF_5);
                break;
            case 5:
                playTone(ToneGenerator.TONE_DTMF_6);
                break;
            case 6:
                playTone(ToneGenerator.TONE_DTMF_7);
                break;
            case 7:
                playTone(ToneGenerator.TONE_DTMF_8);
                break;
            case 8:
                playTone(ToneGenerator.TONE_DTMF_9);
                break;
            case 10:
                playTone(ToneGenerator.TONE_DTMF_0);
                break;
        }
    }

    /**
     * An empty code shows "+86" only when FileUtils.defaultsToChina holds; otherwise the view
     * keeps whatever text it has.
     */
    public final void showCountryCode(String code) {
        if (StringHelper.isEmpty(code)) {
            if (FileUtils.defaultsToChina(this)) {
                countryCodeView.setText("+86");
            }
        } else {
            countryCodeView.setText(code);
        }
    }

    /**
     * Shows the local number and the plan summary below it; a value under 10
     * is highlighted in red.
     */
    public final void showPhoneInfo(PhoneBean bean, int groupCount) {
        TextView tvNumber = findViewById(ResourceIds2.localNumberText);
        TextView tvInfo = findViewById(ResourceIds2.planInfoText);
        // Negative values are shown as 0.
        int type = bean.subscriptionType < 0 ? 0 : bean.subscriptionType;

        String label = getResources().getString(ResourceIds3.localNumberLabel);
        tvNumber.setText(label + ": " + bean.formatNationalNumber());

        String demo;
        if (PhoneNumberFormatUtil.isCountryCodeValid(bean.countryCode)) {
            type = CallingPlans.getHundredsGroup(type);
            demo = getString(ResourceIds3.planSummaryGrouped, String.valueOf(type));
        } else {
            demo = getString(ResourceIds3.planSummary, type);
        }
        SpannableStringBuilder style = new SpannableStringBuilder(demo);
        if (type < 10) {
            // Colors only the first occurrence of the single digit in the summary text, so a
            // summary with "3" in the number "3" is highlighted at that digit.
            int start = demo.indexOf("" + type);
            int end = start + 1;
            style.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            demo = getString(ResourceIds3.planLowHint);
        } else if (groupCount > 1) {
            demo = getString(ResourceIds3.planMultipleHint);
        }
        tvInfo.setText(style);
    }

    /**
     * The result is handled under REQUEST_CONTACT in onActivityResult.
     */
    public final void openContactChooser() {
        Intent intent = new Intent(this, DialChooseContactActivity.class);
        if (phoneBean != null) {
            intent.putExtra("country_code", "" + phoneBean.countryCode);
        }
        startActivityForResult(intent, REQUEST_CONTACT);
    }

    /**
     * The list opens on the previously chosen country, whose phoneCode must parse as an int. If
     * nothing was chosen yet, it opens on the local number's code. That fallback relies on
     * phoneBean being non-null, which the only caller here, onClick, checks first.
     */
    public final void openCountryList() {
        Intent intent = new Intent(this, CountryListActivity.class);
        intent.putExtra("tag", "PrivateDialActivity");
        if (selectedCountry != null) {
            intent.putExtra("countryCode", Integer.parseInt(selectedCountry.phoneCode));
        } else {
            intent.putExtra("countryCode", phoneBean.countryCode);
        }
        startActivityForResult(intent, REQUEST_COUNTRY);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.dialBackButton) {
            finish();
        } else if (id == ResourceIds2.dialContactButton) {
            openContactChooser();
        } else if (id == ResourceIds2.countryCodeLayout || id == ResourceIds2.countryCodeText) {
            // Local numbers whose country code passes isCountryCodeValid get the full country
            // list; all others get the four-option popup.
            if (phoneBean != null && PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
                openCountryList();
            } else {
                showCountryPopup();
            }
        } else if (id == ResourceIds2.keypadBottomRightKey) {
            // The bottom-right key reuses the keypad path as position 11, which plays no tone and
            // appends nothing.
            onItemClick(keypadGrid, null, 11, -1L);
        } else if (id == ResourceIds2.countryCodeOption1) {
            selectCountryCode(view);
        } else if (id == ResourceIds2.countryCodeOption2) {
            selectCountryCode(view);
        } else if (id == ResourceIds2.countryCodeOption3) {
            selectCountryCode(view);
        } else if (id == ResourceIds2.countryCodeOption4) {
            selectCountryCode(view);
        } // Delete previous dialed input
        else if (id == ResourceIds2.dialDeleteButton) {
            // Removes one trailing character: "123" becomes "12", "1" becomes "", and an empty
            // number stays empty. The result is then reformatted, because dash and bracket
            // positions depend on the length.
            int length = dialedNumber.length();
            if (length - 1 > 0) {
                dialedNumber = dialedNumber.substring(0, dialedNumber.length() - 1);
            } else if (length - 1 == 0) {
                dialedNumber = dialedNumber.substring(0, 0);
            } else {
                dialedNumber = dialedNumber.substring(0, 0);
            }
            String showNumber = formatNumber(dialedNumber);
            numberInput.setText(showNumber);
        } else if (id == ResourceIds2.dialCallButton) {
            startCall();
        } else if (id == ResourceIds2.dialCloseText) {
            finish();
        }
    }

    /**
     * A long press clears the whole number. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        dialedNumber = "";
        numberInput.setText(null);
        return false;
    }

    /**
     * Validates the dialed number against the length rules and, if it passes,
     * forwards to the private-call screen.
     */
    public final void startCall() {
        Analytics.logEvent("call", "Keyboard_call_su");
        String countryCodeString = countryCodeView.getText().toString();
        // Expects countryCodeView to hold "+" followed by digits that fit a short; other text
        // makes this line throw before any validation runs.
        Short country = Short.valueOf(countryCodeString.substring(1));
        // A missing phoneBean or a special country code selects the "illegal" message; other local
        // numbers select the "invalid" one.
        int errText = ResourceIds3.illegalPhoneNumber;
        if (phoneBean != null) {
            if (PhoneNumberUtil.isSpecialCountryCode(phoneBean.countryCode)) {
                errText = ResourceIds3.illegalPhoneNumber;
            } else {
                errText = ResourceIds3.invalidPhoneNumber;
            }
        }

        // Drop a leading "0"
        String dialNumber = dialedNumber;
        // Only one leading zero is removed: "00123" becomes "0123".
        if (!dialNumber.isEmpty() && dialNumber.indexOf("0") == 0) {
            dialNumber = dialNumber.substring(1);
        }

        if (phoneBean != null) {
            // For valid-country-code local numbers only a minimum length is checked.
            if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
                if (!PhoneNumberFormatUtil.isLongEnough(dialNumber)) {
                    ToastUtil.showToastRes(this, ResourceIds3.illegalPhoneNumber);
                    return;
                }
            } else {
                // For "+1" the number must have exactly 10 digits after the leading zero was
                // dropped.
                if ("+1".equals(countryCodeView.getText().toString()) && null != dialNumber && dialNumber.length() != 10) {
                    ToastUtil.showToastRes(this, errText);
                    return;
                }

                if (!PhoneUtils.isValidShortNumber(dialNumber)) {
                    ToastUtil.showToastRes(this, errText);
                    return;
                }

                // Special country codes also accept a short number, or a number valid for the
                // selected country.
                if (phoneBean != null && PhoneNumberUtil.isSpecialCountryCode(phoneBean.countryCode)) {
                    if (!PhoneNumberUtil.isShortNumber(dialNumber) && !PhoneNumberUtil.isValidNumberForCountry(dialNumber, country)) {
                        ToastUtil.showToastRes(this, errText);
                        return;
                    }
                }
            }
        } else {
            if ("+1".equals(countryCodeView.getText().toString()) && null != dialNumber && dialNumber.length() != 10) {
                ToastUtil.showToastRes(this, errText);
                return;
            }
            if (!PhoneUtils.isValidShortNumber(dialNumber)) {
                ToastUtil.showToastRes(this, errText);
                return;
            }
        }

        // Determine login status

        if (PhoneUtils.showLoginRequiredAlert(this)) {
            return;
        }

        if (!GiftTrialManager.getInstance().isIdle()) {
            CMTracer.info(TAG, "can not enter TelviVex");
            Toast.makeText(this, getString(ResourceIds3.cannotEnterTelviVex), Toast.LENGTH_SHORT).show();
            return;
        }

        // The guide page opens when GDPR is enabled and either showGuide is set or there are no
        // call records yet.
        if (GdprUtils.isEnabled() && !(!showGuide && GuideManager.hasCallRecords())) {
            Intent guideIntent = new Intent(this, GuidePageNewTelviVexActivity.class);
            guideIntent.putExtra("from", "callKeyPad");
            startActivity(guideIntent);
            return;
        }

        // Without call records the user is sent to get a number first instead of calling.
        if (!GuideManager.hasCallRecords()) {
            Intent getPhoneIntent = new Intent();
            getPhoneIntent.setClass(this, PrivateGetAPhoneNumberActivity.class);
            getPhoneIntent.putExtra("jumpClearTop", true);
            startActivity(getPhoneIntent);
        } else {
            // Enter phone calling interface
            placeCall(dialNumber);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Positions 12 and 13 return before the tone and before the cursor is moved.
        if (position == 12 || position == 13) {

            return;
        }

        // Play the key's DTMF tone.
        playKeyTone(position);

        // Positions 9 and 11 append nothing, and 14 starts the call. Every other position appends
        // its adapter label, and the number is reformatted.
        if (position == 9 || position == 11) {
        } else if (position == 14) {// Start dialing
            startCall();
        } else {
            dialedNumber += keypadAdapter.getItem(position).label;
            String showNumber = formatNumber(dialedNumber);
            numberInput.setText(showNumber);
            // Logs the first digit typed once per activity instance.
            if (!keyboardNumberTracked) {
                keyboardNumberTracked = true;
                Analytics.logEvent("call", "Keyboard_number");
            }
        }
        // Keep the cursor at the end.
        numberInput.setSelection(numberInput.length());
    }

    public boolean keyboardNumberTracked = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PrivateDialActivity.REQUEST_CONTACT:
                if (resultCode == RESULT_OK) {
                    // Assumes data is non-null whenever the result is RESULT_OK.
                    dialedNumber = data.getStringExtra("phoneNumber");
                    String countryCode = data.getStringExtra("countryCode");
                    // For valid-country-code local numbers the contact's country code replaces the
                    // shown one. The number is reduced to its national part when it parses, and it
                    // is shown unformatted.
                    if (phoneBean != null && PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
                        if (!StringHelper.isEmpty(countryCode)) {
                            countryCodeView.setText("+" + countryCode);
                        }
                        PhoneNumber entry = PhoneNumberFormatUtil.parsePhoneNumber(dialedNumber);
                        if (entry != null) {
                            dialedNumber = String.valueOf(entry.getNationalNumber());
                        }
                        numberInput.setText(dialedNumber);
                    } else {
                        // Dashes are stripped before prefix checks so that "+1-212..." still
                        // matches "+1".
                        dialedNumber = dialedNumber.replace("-", "");
                        // For special country codes a two-digit prefix among 44, 34, 42, 46 and 31
                        // is dropped. The number is shown unformatted, and the break skips the
                        // contact analytics event.
                        if (!StringHelper.isEmpty(countryCode) && PhoneNumberUtil.isSpecialCountryCode(Integer.valueOf(countryCode))) {
                            if (dialedNumber.startsWith("44") || dialedNumber.startsWith("34") || dialedNumber.startsWith("42") ||
                                    dialedNumber.startsWith("46") || dialedNumber.startsWith("31")) {
                                dialedNumber = dialedNumber.substring(2, dialedNumber.length()).trim();
                            }
                            numberInput.setText(dialedNumber);
                            break;
                        }

                        // Prefixes are tried in order, and each one that matches also sets the
                        // country code. "8613812345678" becomes "13812345678" with "+86".
                        // "+12125551234" becomes "2125551234" with "+1". The listed two-digit
                        // prefixes are dropped but leave the country code unchanged.
                        if (dialedNumber.startsWith("86")) {
                            dialedNumber = dialedNumber.substring(2, dialedNumber.length()).trim();
                            countryCodeView.setText("+86");
                        } else if (dialedNumber.startsWith("+86")) {
                            dialedNumber = dialedNumber.substring(3, dialedNumber.length()).trim();
                            countryCodeView.setText("+86");
                        } else if (dialedNumber.startsWith("+1")) {
                            dialedNumber = dialedNumber.substring(2, dialedNumber.length()).trim();
                            countryCodeView.setText("+1");
                        } else if ("en".equals(AppStateUtil.getLanguage2()) && dialedNumber.startsWith("1")) {
                            // The phone number determined to be America begins with "1"
                            dialedNumber = dialedNumber.substring(1, dialedNumber.length()).trim();
                            countryCodeView.setText("+1");
                        } else if (dialedNumber.startsWith("44") || dialedNumber.startsWith("34") || dialedNumber.startsWith("42") ||
                                dialedNumber.startsWith("46") || dialedNumber.startsWith("31")) {
                            dialedNumber = dialedNumber.substring(2, dialedNumber.length()).trim();
                        }

                        String showNumber = formatNumber(dialedNumber);
                        numberInput.setText(showNumber);
                    }
                    if (!TextUtils.isEmpty(dialedNumber)) {
                        Analytics.logEvent("call", "Keyboard_contact_su");
                    }
                }
                break;
            case REQUEST_COUNTRY:
                if (resultCode == RESULT_OK) {
                    selectedCountry = (Country) data.getSerializableExtra("country");
                    if (selectedCountry != null) {
                        showCountryCode("+" + selectedCountry.phoneCode);
                    }
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    // Reloads the record using dialedNumber as the number key, not
                    // localPhoneNumber; a result other than OK closes the dialer.
                    phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), dialedNumber);
                    showPhoneInfo(phoneBean, count);
                } else {
                    finish();
                }
                break;
            case 103:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    public final void selectCountryCode(View v) {
        // Each popup option's tag holds the code digits without "+".
        String code = "+" + (String) v.getTag();
        countryCodeView.setText(code);
        // Reformats at once because formatNumber's rules depend on the code just set.
        numberInput.setText(formatNumber(dialedNumber));
        // Saved so initToneGenerator shows the same code the next time the screen is created.
        SettingDao.saveSetting(AppPreferences.selectedDialCountryCodeKey, code, this);
        countryPopup.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The catch keeps a failed unregister from aborting the release below.
            unregisterReceiver(statusReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Released under the lock so that any playTone thread still running finds null rather than
        // a released generator.
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            overridePendingTransition(AnimRes.dialEnter, 0);
        }
        firstResume = false;
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after every finish, so back, close and the finishing result paths share one exit
        // animation.
        overridePendingTransition(0, AnimRes.dialExit);
    }

    public final void readIntentExtras() {
        if (getIntent().getStringExtra("activityType") != null) {
            activityType = getIntent().getStringExtra("activityType");
        }
        if (getIntent().getStringExtra("localPhoneNumber") != null) {
            localPhoneNumber = getIntent().getStringExtra("localPhoneNumber");
        }
        count = getIntent().getIntExtra("count", 0);
        // When an activityType is given, no local number is loaded and phoneBean stays null.
        if (!StringHelper.isEmpty(activityType)) {
            // Come from AddTelviVexGuideActivity
            if (activityType.equals("AddTelviVexGuideActivity")) {
                showGuide = true;
            }
        } else {
            if (!StringHelper.isEmpty(localPhoneNumber)) {
                String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
                phoneBean = CallPlanDao.getPhoneBean(userId, localPhoneNumber);
                // An unknown local number leaves the default country code and no plan info.
                if (phoneBean == null) {
                    return;
                }
                showPhoneInfo(phoneBean, count);
                if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
                    countryCodeView.setText("+" + phoneBean.countryCode);
                } else if (phoneBean.isInternational()) {
                    // Lock the country code to the local number's own code
                    countryCodeView.setText("+" + phoneBean.countryCode);
                    // International local numbers pin the country code: the code view is not
                    // clickable, the arrow is hidden and the layout is disabled.
                    countryCodeView.setClickable(false);
                    ImageView right = findViewById(ResourceIds2.countryCodeArrow);
                    right.setVisibility(View.INVISIBLE);
                    LinearLayout areaCode = findViewById(ResourceIds2.countryCodeLayout);
                    areaCode.setOnClickListener(this);
                    // This must come after setOnClickListener, which makes the view clickable
                    // again.
                    areaCode.setClickable(false);
                }
            }
        }
    }

    public final void placeCall(final String number) {
        // On Android 13 and later only the microphone is requested; earlier versions also request
        // storage. If requestPermissions returns false, the call waits for onGranted, which
        // re-enters placeCall with the same number.
        boolean shouldContinue = requestPermissions("PrivateDialActivityClickCall", "microphone", true,
                PermissionManager.isAndroid13OrLater() ? new String[] {
                        Manifest.permission.RECORD_AUDIO
                } : new String[] {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult permissionResult) {
                        placeCall(number);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult permissionResult, boolean neverAskAgain) {

                    }
                });
        if (!shouldContinue) {
            return;
        }
        Intent intent = new Intent(this, PrivateCallActivity.class);
        countryCodeDigits = countryCodeView.getText().toString();
        countryCodeDigits = countryCodeDigits.substring(1);
        // The target is the code digits plus the number: "+1" and "2125551234" give "12125551234".
        String dialedNum = countryCodeDigits + number;

        // The call screen opens only when the local record has a phone number; otherwise this
        // method does nothing.
        if (phoneBean != null
                && (!StringHelper.isEmpty(phoneBean.phoneNumber) && !StringHelper.isEmpty(String.valueOf(phoneBean.countryCode)))) {
            intent.putExtra("localNumber", phoneBean.phoneNumber);
            intent.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
            intent.putExtra("phoneNumber", dialedNum);
            intent.putExtra("targetCountryCode", countryCodeDigits);
            startActivity(intent);
        }
    }

    // Re-reads the local number record after the package details broadcast arrives.
    public final void reloadPhoneBean() {
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        // phoneBean is replaced even when the lookup finds nothing, but the info views are only
        // refreshed for a found record.
        PhoneBean bean = CallPlanDao.getPhoneBean(userId, localPhoneNumber);
        phoneBean = bean;
        if (bean != null) {
            showPhoneInfo(bean, count);
        }
    }
}
