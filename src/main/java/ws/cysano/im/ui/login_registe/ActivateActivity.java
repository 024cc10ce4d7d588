/*
 * Drives the activation-code step of sign-up or phone linking. A code arrives either through a
 * local broadcast with a "code" extra or through the on-screen number keypad, and
 * submitActivationCode sends it to the client instance: as a primary-phone activation when
 * linkType is "linkPhone", otherwise as a normal activation. Server replies come back through the
 * callback registered in onResume and are posted to handler. Its message 2 leads to
 * onActivationSuccess or a failure dialog, and message 3 drives a once-per-second resend
 * countdown. On success, goToNextScreen opens the main screen for a linked phone, logs in when a
 * local user exists, or starts password setup. Per-number register counters kept in preferences
 * decide whether resend is offered at once or only after a countdown.
 */
package ws.cysano.im.ui.login_registe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.analytics.Analytics2;
import app.circle.FriendList;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core3.AccountDeactivator;
import app.core3.BroadcastActions;
import crypto.CryptoUtil;
import app.data.Country;
import app.db2.AppPreferences;
import guide.UserDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.profile.UserProfile;
import app.push.PushTokenManager;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.AppStateUtil;
import util.Tracer;
import app.util.ClickGuard;
import app.util.DefaultValues;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import adapters.KeypadAdapter2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

// User inputs received activation code
public class ActivateActivity extends BaseActivity implements OnClickListener {

    public TextView phoneNumberText;
    public EditText codeInput;
    public Button confirmButton;
    public TextView resendText;
    public TextView countdownText;
    public ProgressBar progressBar;
    public LoadingDialog progressDialog;
    /**
     * Comes from the "country" intent extra and supplies phoneCode and domainName. initData
     * dereferences it at once, so the launching intent must carry it.
     */
    public Country country;
    /**
     * Local number from the "phoneNum" extra. It is turned into the whole number for register
     * requests, sent by pingRegistrationServer, and stored as account.mobile on success.
     */
    public String phoneNum;
    public MessageDialog dialog;
    /**
     * Built as "+" + phoneCode + " " + the "formatNum" extra; phoneCode "44" and formatNum "1234
     * 567" give "+44 1234 567". It fills the prompt text and the message of most failure and
     * resend dialogs.
     */
    public String formattedPhone;
    /**
     * Set in initData. onDestroy writes app.isActive without a null check, so initData must have
     * run.
     */
    public AppSession app = null;
    public UserProfile account;
    public Jucore jucore;
    public IClientInstanceBase clientInstance;
    /**
     * Seconds left before resend becomes available. initData starts it at 15 and the resend dialog
     * restarts it at 60; updateCountdown shows it and decrements it once per tick.
     */
    public int countdownSeconds = 0;
    /**
     * True while the underlined resend link is offered, false while the countdown runs. It also
     * chooses between the two activation-failure dialogs and the two empty-code dialogs.
     */
    public boolean resendEnabled;
    /**
     * Counts confirm taps that carried a non-empty code. It is never reset here, so every tap
     * after the fifth shows the limit dialog instead of submitting.
     */
    public int manualAttempts = 0;
    public boolean codeRequested = false;
    /**
     * Set when a broadcast code arrives or the reminder dialog is shown; once true, onStop stops
     * scheduling the reminder message 4.
     */
    public boolean codeReceived;
    /**
     * Holds the activation response while DIALOG_REGISTERED waits for the user, so its Yes button
     * can finish with the same userID, publicUserID and hasRegist values.
     */
    public Bundle registerBundle;
    /**
     * Set to 1 when resend is offered from the start, and increased by each requestActivationCode
     * call. The resend dialog restarts the countdown only while it is zero or more.
     */
    public int registerAttempts;

    /**
     * Dialog type ids for showMyDialog. They must stay distinct from each other and from the
     * literal cases 7, 11 and 13 in its switch, because duplicate case labels do not compile.
     */
    private static final int DIALOG_HELP = 2;
    private static final int DIALOG_RETRY = 3;
    private static final int DIALOG_RETRY_COUNT_DOWN = 4;
    // for activate
    private static final int DIALOG_ACTIVATION_FAIL = 5;
    private static final int DIALOG_ACTIVATION_FAIL2 = 6;
    // for resend
    private static final int DIALOG_RESEND = 9;
    private static final int DIALOG_RECEIVE_CODE = 10;
    private static final int DIALOG_WRONG_CODE = 15;
    private static final int DIALOG_REGISTERED = 16;
    private static final int DIALOG_ERROR_RESEND_LIMIT = 12;
    private static final int DIALOG_OFFLINE = 14;
    /**
     * Read from the intent only in "linkPhone" mode, and passed unchanged to
     * ActivatePrimaryPhoneNumberWithDevice.
     */
    public String wholePhoneNumber;
    /**
     * Read from the intent only in "linkPhone" mode, where it defaults to -1; otherwise it stays
     * 0. requestActivationCode turns any negative value into 0 before sending.
     */
    public int areaCode;
    /**
     * Value of the "linkPhone" intent extra. Only the exact string "linkPhone" switches
     * validation, requests and navigation to the phone-linking variants; null or any other value
     * means normal sign-up.
     */
    public String linkType;
    private static final int DIALOG_LINK_PHONE = 17;
    /**
     * Selects one of three preference counters (indexes 0, 1 and 2) used by getRegistCount and
     * incrementRegistCount. Any other index reads as 0 and is never counted.
     */
    public int numIndex;
    /**
     * Used as the log tag and as the "activity" extra, so the next screen can tell it was started
     * from here.
     */
    public static String activityName = "ActivateActivity";

    private static final int DIALOG_SETUP_PASSWORD = 20;

    public NumberGridView keypad;

    // receives the activation code broadcast
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastActions.holdMessageReceived)) {
                if (intent.getExtras() != null) {
                    String code = intent.getExtras().getString("code");
                    Tracer.info(activityName, "received ActiveCode");
                    if (code != null) {
                        Analytics2.logEvent(ActivateActivity.this,
                                "Auto_Start_Activate_ga", "Activation", "auto_start_activate", null);

                        // Shows the received code in the input so the user can see what is being
                        // submitted.
                        codeInput.setText(code);
                        // Setting this before submitting keeps onStop from scheduling the
                        // code-received reminder.
                        codeReceived = true;

                        //activate immediately if code is received
                        submitActivationCode(code);
                    }
                }
            }
        }
    };

    /**
     * Runs on the thread that builds the activity, so the server callbacks and the countdown can
     * touch views from here. It handles message 1 for register replies, 2 for activation replies,
     * 3 for countdown ticks, 4 for the code-received reminder and 16 for the offline notice.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // activation response
                    Bundle data = msg.getData();
                    int errorCode = data.getInt("errorCode");
                    // The progress dialog shown by submitActivationCode is closed before any
                    // result dialog or screen change.
                    progressDialog.dismiss();

                    // A zero errorCode is success. With hasRegist set, the bundle is kept and a
                    // non-cancelable confirmation is shown first, whose Yes button continues
                    // exactly as the else branch does.
                    if (errorCode == 0) {
                        boolean hasRegist = data.getBoolean("hasRegist", false);
                        if (hasRegist) {

                            registerBundle = data;
                            showMyDialog(DIALOG_REGISTERED);
                        } else
                            onActivationSuccess(data);
                    } else {
                        //for active fail
                        if (60211 == errorCode) { // activation code does not match
                            // Both failure branches log the same event. Only this error code gets
                            // the dedicated wrong-code dialog; every other code goes to
                            // onActivationFailed.
                            Analytics2.logEvent(ActivateActivity.this,
                                    "Fail_Activate_ga", "Activation", "fail_activate", null);
                            showMyDialog(DIALOG_WRONG_CODE);
                        } else {
                            Analytics2.logEvent(ActivateActivity.this,
                                    "Fail_Activate_ga", "Activation", "fail_activate", null);
                            Tracer.info(activityName, "WHAT_OnActivationResponse failed errorCode" + errorCode);
                            onActivationFailed(errorCode);
                        }
                    }
                    break;

                // The reply data is not inspected. The progress dialog is cleared and closed, and
                // the counter for numIndex goes up, so a later visit with two or more recorded
                // replies offers resend immediately.
                case 1: // register response
                    if (progressDialog != null) {
                        // Clears the "sending" text that the resend dialog put on the shared
                        // progress dialog before showing it.
                        progressDialog.setMessage(null);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    incrementRegistCount(numIndex);
                    break;

                case 3:
                    // updateCountdown posts the next message 3 itself, so one message keeps the
                    // ticking going.
                    updateCountdown();
                    break;

                case 4:
                    // Reached 15 seconds after onStop while no code had arrived. It is removed
                    // again in onResume and onDestroy, so it only fires if the user stays away
                    // that long.
                    codeReceived = true;
                    showMyDialog(DIALOG_RECEIVE_CODE);
                    Tracer.debug(activityName, "showMyDialog===== DIALOG_RECEIVE_CODE");
                    break;
                case 16:
                    // Message 16 can arrive while a request is in flight, so the progress dialog
                    // is closed before the offline dialog.
                    if (progressDialog != null
                            && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showMyDialog(DIALOG_OFFLINE);
                    break;
                default:
                    break;
            }
        }
    };

    public TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(5);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.R_layout_activate);
        Analytics2.logEvent(this, "Waiting_Access_Code_ga", "Activation", "waiting_access_code", null);

        initViews();
        initData();
        setTitleText(getString(ResourceIds3.activationTitle));
        // The help button is shown and wired here rather than in initViews, after the title text
        // is set.
        View helpButton = findViewById(ResourceIds2.helpButton);
        helpButton.setOnClickListener(this);
        helpButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        // The receiver and the server callback are registered on every resume and released in
        // onPause, so replies only reach this handler while the screen is in the foreground.
        super.onResume();
        registerSmsReceiver();

        // Cancels a reminder that onStop scheduled if the user comes back within 15 seconds.
        handler.removeMessages(4);
        // The vault build and the normal build use different callback classes, but both receive
        // this handler, so replies arrive under the same message codes.
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback vaultClientInstCB = new MyVaultClientInstCallback(this);
            vaultClientInstCB.registHandler(handler);
            jucore.registInstCallback(vaultClientInstCB);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSmsReceiver(smsReceiver);
        jucore.unRegistInstCallback();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Still being the top activity while stopped, as after pressing Home, means the user left
        // mid-activation; message 4 then reminds them after 15000 ms.
        if (AppStateUtil.isTopActivity(this, "ActivateActivity")) {
            Tracer.debug("activate", "KEYCODE_HOME=====");
            // message 4 shows the code-received dialog later unless a code has arrived
            if (!codeReceived) {
                handler.sendEmptyMessageDelayed(4, 15000);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the flag that initData set for normal sign-up.
        app.isActive = false;
        // While the countdown is running, its pending tick is removed so updateCountdown does not
        // run after destruction; the reminder message 4 is removed in every case.
        if (!resendEnabled) {
            handler.removeMessages(3);
        }
        handler.removeMessages(4);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key; all handling is left to the base class.
        Tracer.debug("activate", "onkeydown------keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Tracer.debug("activate", "KEYCODE_HOME=====");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // A tap within 1000 ms of the previous one is dropped, so a double tap cannot submit the
        // code twice.
        if (ClickGuard.isFastClickWithin(1000)) {
            return;
        }
        int id = view.getId();
        if (id == ResourceIds2.confirmButton) {
            String code = codeInput.getText().toString().trim();
            // The check only rejects an empty code, and it shows the matching dialog itself before
            // returning false.
            boolean result = validatePhoneNumber(code);
            if (result) {// is valid
                // Taps one to five submit; from the sixth tap on, the limit dialog is shown and
                // nothing is sent.
                manualAttempts++;
                if (manualAttempts <= 5) {
                    Analytics2.logEvent(this,
                            "Manual_Start_Activate_ga", "Activation", "manual_start_activate", null);
                    submitActivationCode(code);
                } else {
                    showMyDialog(DIALOG_ERROR_RESEND_LIMIT);
                }
            }
        } else if (id == ResourceIds2.backButton) {
            finish();
        } else if (id == ResourceIds2.helpButton) {
            showMyDialog(DIALOG_HELP);
        } else if (id == ResourceIds2.resendText) {
            // Taps on the resend text during the countdown do nothing.
            if (resendEnabled) {
                showMyDialog(DIALOG_RESEND);
            }
        }
    }

    /**
     * Runs only when a current user exists. It clears that user's owned friend list and deletes
     * their circles from the friend requests store. onActivationSuccess calls it only for numbers
     * that were already registered.
     */
    public final void clearPreviousLogin() {
        if (app.getCurrentUser() != null) {
            FriendList ownedFriendList = app.getOwnedFriends();
            if (ownedFriendList != null) {
                ownedFriendList.clearAll(this);
            }

            int userId = app.getCurrentUserId();

            app.getFriendRequests().deleteCircles(userId);
        }
    }

    /**
     * The error code does not change the choice: which failure dialog appears depends only on
     * whether resend is currently offered.
     */
    public void onActivationFailed(int errorCode) {
        if (!resendEnabled) {
            showMyDialog(DIALOG_ACTIVATION_FAIL);
        } else {
            showMyDialog(DIALOG_ACTIVATION_FAIL2);
        }
    }

    /**
     * Takes the activation reply bundle. It sends a background ping, updates the push and
     * search-privacy settings, stores the country's domain and phone code, updates the profile
     * ids, and then navigates. Settings are saved before either navigation branch, so both link
     * and sign-up flows keep them.
     */
    public void onActivationSuccess(Bundle data) {
        long userId = data.getLong("userID");
        long publicUserId = data.getLong("publicUserID");
        boolean hasRegist = data.getBoolean("hasRegist");

        // Runs on its own thread, so this method continues without waiting for the network.
        pingRegistrationServer();

        // isPremium was set in submitActivationCode when a push token was sent with the
        // activation.
        if (app.isPremium) {
            PushTokenManager.setPushTokenRegistered(this, true);
        }

        // An exact string match on "1"; only that code turns search blocking on. The choice is
        // saved locally and sent to the server so both agree.
        if (country.phoneCode.equals("1")) {
            AppPreferences.putBoolean2("BlockSearchMe", true, this);
            Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, true);
        } else {
            AppPreferences.putBoolean2("BlockSearchMe", false, this);
            Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, false);
        }

        // Each value is written to both AppPreferences and SettingDao. The + "" turns a null field
        // into the text "null" instead of failing.
        AppPreferences.putString2("domainName", country.domainName + "", this);
        AppPreferences.putString2("phoneCode", country.phoneCode + "", this);

        SettingDao.saveSetting("domainName",
                country.domainName + "", this);
        SettingDao.saveSetting("phoneCode",
                country.phoneCode + "", this);

        // Linking a phone to an existing account only records the new mobile number; the ids from
        // the reply are not applied.
        if (linkType != null && linkType.equals("linkPhone")) {
            account.mobile = phoneNum;
            goToNextScreen();
            return;

        }

        // Ids are copied only when both are positive; otherwise the profile keeps its previous ids
        // and navigation still happens.
        if (userId > 0 && publicUserId > 0) {
            account.mobile = phoneNum;
            account.publicUserId = publicUserId;
            account.userId = userId;
            Jucore.myUserId = userId;

            // For an already-registered number, data from the previous login is cleared and the
            // new user id is handed to AccountDeactivator.queueFriendRemoval.
            if (hasRegist) {
                clearPreviousLogin();
                cancelTimeout(account.userId);
            }
        }
        goToNextScreen();
    }

    /**
     * Passes the id and this context on to AccountDeactivator.queueFriendRemoval and does nothing
     * else.
     */
    private void cancelTimeout(final long userId) {
        AccountDeactivator.queueFriendRemoval(userId, this);
    }

    private void goToNextScreen() {
        // The stored user count decides between logging in an existing user and first-time
        // password setup.
        int userCount = UserDao.countUsers(this);

        Intent intent = new Intent();
        if (linkType != null && linkType.equals("linkPhone")) {
            // In link mode the profile is marked verified and saved before the main screen opens.
            // Every activity in the stack is finished, and the extras ask the main screen to open
            // friends and the account page.
            UserProfile profile = account;

            profile.verified = true;
            profile.updateProfileToDb(this);
            app.isRefreshing = false;

            // Only with a non-empty mobile number is the current user id stored as the one whose
            // contacts should be uploaded.
            if (!StringHelper.isEmpty(account.mobile)) {
                AppPreferences.putInt2("uploadContactsUserId", app.getCurrentUserId(), this);
            }

            intent.setClass(this, MainActivity.class);
            ActivityStack.getInstance().finishAll();
            intent.putExtra("toFriends", true);
            intent.putExtra("enterMyAccountActivity", true);


        } else if (userCount > 0) {
            // user login
            LoginCmd loginCmd = new LoginCmd();
            // Logs in with presence value 2 and an empty presence message, then continues to the
            // main screen.
            loginCmd.enum_PRESENCE = 2;
            loginCmd.presenceMessage = "";

            clientInstance.Login(0, 0, loginCmd);
            app.isRefreshing = false;
            intent.setClass(this, MainActivity.class);

            Analytics2.logEventWithValue(this, "Login", "Login", null, 0);
        } else {
            // Outside the vault build, the setup-password dialog starts the next screen itself, so
            // this returns without starting an intent.
            if (!PackageUtil.isVaultApp(this)) {
                showMyDialog(DIALOG_SETUP_PASSWORD);
                return;
            } else {
                intent.setClass(this, VaultSetupPasswordActivity.class);
            }
        }

        // Every intent that reaches this point carries the caller name under "activity".
        intent.putExtra("activity", activityName);
        startActivity(intent);
    }

    /**
     * The code input refuses long-press and the soft keyboard, so text only changes through
     * keypadClickListener and keypadLongClickListener.
     */
    private void initViews() {
        phoneNumberText = (TextView) findViewById(ResourceIds2.phoneNumberText);
        codeInput = (EditText) findViewById(ResourceIds2.codeInput);
        codeInput.setLongClickable(false);

        // forbid the soft input
        SoftKeyboardUtil.disableSoftInputOnFocus(this, codeInput);

        confirmButton = (Button) findViewById(ResourceIds2.confirmButton);
        confirmButton.setOnClickListener(this);
        resendText = (TextView) findViewById(ResourceIds2.resendText);
        resendText.setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        countdownText = (TextView) findViewById(ResourceIds2.countdownText);
        progressBar = (ProgressBar) findViewById(ResourceIds2.progressBar);
        progressDialog = new LoadingDialog(this);

        keypad = (NumberGridView) findViewById(ResourceIds2.keypad);
    }

    public KeypadAdapter2 keypadAdapter;

    /**
     * Needs the "country" extra whenever an intent is present, since formattedPhone reads
     * country.phoneCode. The link-mode branch reads the intent again without a null check.
     */
    private void initData() {
        jucore = Jucore.getInstance();
        app = AppSession.getOrCreateInstance(this);
        account = app.getMyProfile();
        clientInstance = jucore.getClientInstance();
        Intent intent = getIntent();
        if (intent != null) {
            country = (Country) intent.getSerializableExtra("country");
            phoneNum = intent.getStringExtra("phoneNum");
            formattedPhone = "+" + country.phoneCode + " "
                    + intent.getStringExtra("formatNum");
            phoneNumberText.setText(getString(
                    ResourceIds3.activationPromptText, formattedPhone));
            linkType = intent.getStringExtra("linkPhone");
            numIndex = intent.getIntExtra("NumIndex", 0);
        }

        // Both branches show the confirm button; only normal sign-up marks the session active, and
        // onDestroy clears that mark.
        if (linkType != null && linkType.equals("linkPhone")) {
            wholePhoneNumber = intent.getStringExtra("wholePhoneNumber");
            areaCode = intent.getIntExtra("areaCode", -1);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.VISIBLE);
            app.isActive = true;
        }

        // With fewer than two recorded register replies for this number, a 15-second countdown
        // starts. With two or more, the resend link shows at once and registerAttempts is set to
        // 1.
        if (getRegistCount(numIndex) < 2) {
            resendEnabled = false; // resend becomes available after the countdown
            countdownSeconds = 15;
            handler.sendEmptyMessage(3);
        } else {
            resendEnabled = true;
            registerAttempts = 1;
            String resendSpannable = null;
            // Both branches load the same label.
            if (linkType != null && linkType.equals("linkPhone")) {
                resendSpannable = getString(ResourceIds3.resendCodeLabel);
            } else {
                resendSpannable = getString(ResourceIds3.resendCodeLabel);
            }
            countdownText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            resendText.setText(Html.fromHtml("<u>" + resendSpannable + "</u>"));
            resendText.setTextColor(Color.BLUE);
            resendText.setVisibility(View.VISIBLE);
        }

        // The adapter receives both keypad listeners, so key taps edit codeInput directly.
        keypadAdapter = new KeypadAdapter2(this, keypadClickListener, keypadLongClickListener);
        keypad.setAdapter(keypadAdapter);
    }

    /**
     * Returns true for any non-empty code. For an empty code it shows the link-mode dialog or one
     * of two retry dialogs, chosen by resendEnabled, and returns false. Non-numeric text passes
     * this check.
     */
    private boolean validatePhoneNumber(String code) {
        if (StringHelper.isEmpty(code)) {
            if (linkType != null && linkType.equals("linkPhone")) {
                showMyDialog(DIALOG_LINK_PHONE);
            } else {
                if (resendEnabled) {
                    showMyDialog(DIALOG_RETRY_COUNT_DOWN);
                } else {
                    showMyDialog(DIALOG_RETRY);
                }
            }
            return false;
        }
        return true;
    }


    /**
     * Fills a PhoneNumber with the country code as a short, area code 0 and the local length as a
     * byte, then asks the parser for the whole number. An empty result falls back to simple
     * concatenation: "44" and "1234567" give "441234567". A non-numeric phoneCode makes parseInt
     * throw NumberFormatException.
     */
    public final String buildWholePhoneNumber(String phone, String phoneCode) {
        PhoneNumber pn = new PhoneNumber();
        pn.countryCode = (short) Integer.parseInt(phoneCode);
        pn.areacode = 0;
        pn.localNumLen = (byte) phone.length();
        pn.wholePhoneNum = phone;

        String whole = jucore.getPhoneNumberParser().BuildWholeNumber(phone,
                pn, 1);
        if (whole.length() == 0)
            return phoneCode + phone;

        return whole;
    }

    /**
     * Only one dialog is visible at a time: any shown dialog is dismissed and a fresh
     * MessageDialog is built for each call. Nothing is shown once the activity is finishing, so no
     * dialog is attached to a closing window.
     */
    public void showMyDialog(int type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!isFinishing()) {
            dialog = new MessageDialog(this);
            switch (type) {
                case DIALOG_LINK_PHONE:
                    dialog.setTitle(ResourceIds3.titleNotice);
                    dialog.showMessage(ResourceIds3.linkPhoneMessage);
                    dialog.setExtraButton(ResourceIds3.buttonOk, null);
                    dialog.show();
                    break;
                case DIALOG_REGISTERED:
                    dialog.setTitle(ResourceIds3.titleError);
                    dialog.showMessage(ResourceIds3.registeredMessage);
                    // Not cancelable, so the dialog can only be closed through its Yes button,
                    // which continues the activation.
                    dialog.setCancelable(false);
                    dialog.setExtraButton(ResourceIds3.buttonYes, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onActivationSuccess(registerBundle);
                        }
                    });
                    dialog.show();

                    break;
                case DIALOG_HELP:
                    String welcomeMessage = getString(ResourceIds3.helpMessage);
                    dialog.setTitle(ResourceIds3.titleNotice);
                    dialog.showMessageText(welcomeMessage);
                    dialog.setExtraButton(ResourceIds3.buttonOk, null);
                    dialog.alignMessageLeft();
                    dialog.show();
                    break;

                case DIALOG_RETRY:
                    dialog.setTitle(ResourceIds3.titleInvalidNumber);
                    dialog.showMessageText(getString(
                            ResourceIds3.invalidNumberMessage,
                            formattedPhone));
                    // Close ends this screen, while OK has no listener, leaving the user on it to
                    // enter the code again.
                    dialog.setCancelButton(ResourceIds3.buttonClose,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                    dialog.setConfirmButton(ResourceIds3.buttonOk, null);
                    dialog.show();
                    break;
                case DIALOG_RETRY_COUNT_DOWN:
                    dialog.setTitle(ResourceIds3.titleInvalidNumber);
                    dialog.showMessageText(getString(
                            ResourceIds3.invalidNumberMessage2,
                            formattedPhone));
                    dialog.setCancelButton(ResourceIds3.buttonClose,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                    dialog.setConfirmButton(ResourceIds3.buttonOk, null);
                    dialog.show();
                    break;
                case DIALOG_ACTIVATION_FAIL:
                    dialog.setTitle(ResourceIds3.titleActivationFailed);
                    dialog.showMessageText(getString(
                            ResourceIds3.activationFailedMessage,
                            formattedPhone));
                    dialog.setCancelButton(ResourceIds3.buttonClose,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                    dialog.setConfirmButton(ResourceIds3.buttonOk, null);
                    dialog.show();
                    break;
                case DIALOG_ACTIVATION_FAIL2:
                    dialog.setTitle(ResourceIds3.titleActivationFailed);
                    dialog.showMessageText(getString(
                            ResourceIds3.activationFailedMessage2,
                            formattedPhone));
                    dialog.setCancelButton(ResourceIds3.buttonClose,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                    dialog.setConfirmButton(ResourceIds3.buttonOk, null);
                    dialog.show();
                    break;
                case 7:
                    dialog.setTitle(ResourceIds3.titleRetry);
                    dialog.showMessage(ResourceIds3.retryMessage);
                    dialog.setCancelButton(ResourceIds3.buttonCancel, null);
                    dialog.setConfirmButton(ResourceIds3.buttonOk,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    skipActivation();
                                }
                            });
                    dialog.show();
                    break;
                case DIALOG_RESEND:
                    dialog.setTitle(ResourceIds3.titleResend);
                    dialog.showMessageText(getString(ResourceIds3.resendMessage,
                            formattedPhone));
                    dialog.setCancelButton(ResourceIds3.buttonCancel, null);
                    dialog.setConfirmButton(ResourceIds3.buttonYes,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Without a network connection, the network settings are
                                    // opened and no request is sent.
                                    if (FileUtils
                                            .isNetworkAvailable(ActivateActivity.this)) {
                                        progressDialog.setMessage(getString(ResourceIds3.sendingMessage));
                                        progressDialog.show();
                                        // Restarts the countdown at 60 seconds and hides the
                                        // resend link before the request goes out. The progress
                                        // dialog shown here is closed by handler message 1 when
                                        // the register reply arrives.
                                        if ((registerAttempts >= 0) && handler != null) {
                                            countdownSeconds = 60;
                                            handler.sendEmptyMessage(3);
                                            resendEnabled = false;
                                        }
                                        requestActivationCode();
                                    } else {
                                        FileUtils.showNetworkSettings(ActivateActivity.this);

                                    }
                                }
                            });
                    dialog.show();
                    break;
                case DIALOG_RECEIVE_CODE:
                    dialog.setTitle(ResourceIds3.titleCodeReceived);
                    dialog.showMessage(ResourceIds3.codeReceivedMessage);
                    dialog.setExtraButton(ResourceIds3.buttonOk,
                            null);
                    dialog.show();
                    break;
                case 11:
                    dialog.setTitle(ResourceIds3.titleRetry);
                    dialog.showMessage(ResourceIds3.retryMessage2);
                    dialog.setCancelButton(ResourceIds3.buttonCancel, null);
                    dialog.setConfirmButton(ResourceIds3.buttonOk,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    skipActivation();
                                }
                            });
                    dialog.show();
                    break;
                case DIALOG_ERROR_RESEND_LIMIT:
                    dialog.setTitle(ResourceIds3.titleError);
                    dialog.showMessage(ResourceIds3.limitReachedMessage);
                    dialog.setExtraButton(ResourceIds3.buttonOk, null);
                    dialog.show();
                    break;
                case 13:
                    dialog.setTitle(ResourceIds3.titleNoNetwork);
                    dialog.showMessageText(getString(
                            ResourceIds3.noNetworkMessage));
                    dialog.setCancelButton(ResourceIds3.buttonCancel, null);
                    dialog.setConfirmButton(ResourceIds3.buttonOk,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    skipActivation();
                                }
                            });
                    dialog.show();
                    break;
                case DIALOG_OFFLINE:
                    dialog.setTitle(ResourceIds3.titleOffline);
                    dialog.showMessage(ResourceIds3.offlineMessage);
                    dialog.setExtraButton(ResourceIds3.buttonOk, null);
                    dialog.show();
                    break;
                case DIALOG_WRONG_CODE:
                    dialog.setTitle(ResourceIds3.titleError);
                    dialog.showMessage(ResourceIds3.wrongCodeMessage);
                    dialog.setExtraButton(ResourceIds3.buttonOk, null);
                    dialog.show();
                    break;
                case DIALOG_SETUP_PASSWORD:
                    dialog.setTitle(ResourceIds3.titleSetupPassword);
                    dialog.showMessage(ResourceIds3.setupPasswordMessage);
                    // Not cancelable, so leaving this state requires starting password setup.
                    dialog.setCancelable(false);
                    dialog.setExtraButton(ResourceIds3.buttonSetup, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ActivateActivity.this, SetupPasswordActivity.class);
                            intent.putExtra("activity", activityName);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds a RegisterCmd with the device key, country and area codes, device data and the whole
     * number. Link mode sends only the number, country code and area code to
     * RegisterPrimaryPhoneNumberWithDevice, while normal sign-up sends the full command. Each call
     * takes a new cookie and tag from CmdCookieAndTag.
     */
    public final void requestActivationCode() {
        Analytics2.logEvent(this, "code2_ga", "Activation",
                "second_time_to_get_activate_code", null);
        // public key in base 64
        String pub_key = new CryptoUtil().getMyPubKeyBase64();

        codeRequested = true;

        // This local variable hides the field of the same name and is fetched again from jucore.
        IClientInstanceBase clientInstance = jucore.getClientInstance();
        RegisterCmd registerCmd = new RegisterCmd();
        // parseInt throws NumberFormatException if phoneCode is not numeric, before any request is
        // sent.
        registerCmd.countryCode = Integer.parseInt(country.phoneCode);
        // A negative area code, such as the -1 default from the intent, is sent as 0.
        registerCmd.areaCode = areaCode<0?0:areaCode;

        registerCmd.deviceOSVer = android.os.Build.VERSION.SDK;
        registerCmd.deviceName = android.os.Build.DISPLAY;
        // The model string is prefixed "Pad_" on tablets and "Phone_" otherwise.
        if (FileUtils.isTablet(this)) {
            registerCmd.deviceModel = "Pad_" + android.os.Build.MODEL;
        } else {
            registerCmd.deviceModel = "Phone_" + android.os.Build.MODEL;
        }

        final int sms_token = DefaultValues.DEFAULT_VALUE;

        registerCmd.osType = 2;
        registerCmd.wholephoneNum = buildWholePhoneNumber(phoneNum,
                country.phoneCode);

        registerCmd.reaskActiveCode = 1;
        registerCmd.enum_activecode_through = 1;
        registerCmd.enum_activecode_language = 0;

        registerCmd.publicKey = pub_key;


        if (linkType != null && linkType.equals("linkPhone")) {
            clientInstance.RegisterPrimaryPhoneNumberWithDevice(
                    CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), registerCmd.wholephoneNum,
                    registerCmd.countryCode, registerCmd.areaCode, 1);
        } else {
            clientInstance.Register(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), registerCmd);
        }
        // Counted after the request is issued, whether or not it later succeeds.
        registerAttempts++;
    }

    /**
     * Listens only for BroadcastActions.holdMessageReceived, and registers through
     * PhoneUtils.registerNotExportedReceiver.
     */
    public void registerSmsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.holdMessageReceived);
        PhoneUtils.registerNotExportedReceiver(this, smsReceiver, filter);
    }

    /**
     * Parses the code as an int. If parsing fails (letters, or a value above 2147483647), the
     * exception is printed and confirmCode keeps whatever ActivationCmd starts with, and the
     * request is still sent. The push provider and token go along with the code.
     */
    public final void submitActivationCode(String code) {
        int confirmationCode = 0;
        ActivationCmd activationCmd = new ActivationCmd();
        try {
            confirmationCode = Integer.parseInt(code);
            activationCmd.confirmCode = confirmationCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // push token sent to the server
        activationCmd.enum_pushProvider = PushTokenManager.pushProvider;
        activationCmd.pushMsgToken = PushTokenManager.currentPushToken();

        // A non-empty push token sets the static isPremium flag, which onActivationSuccess reads
        // later.
        if (!StringHelper.isEmpty(activationCmd.pushMsgToken))
            AppSession.isPremium = true;


        // Shown before the request; handler message 2 dismisses it when the reply arrives.
        progressDialog.show();

        // Link mode sends the parsed code with the stored whole number, country code and area code
        // instead of the ActivationCmd object.
        if (linkType != null && linkType.equals("linkPhone")) {
            clientInstance.ActivatePrimaryPhoneNumberWithDevice(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), activationCmd.confirmCode, wholePhoneNumber,
                    Integer.parseInt(country.phoneCode), areaCode);
        } else {

            clientInstance.Activation(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), activationCmd);
        }

    }

    /**
     * Called from the confirm buttons of dialog types 7, 11 and 13. It goes to password setup for
     * the build in use and marks the caller as "SetupActivity".
     */
    public final void skipActivation() {
        Analytics2.logEvent(this, "skip2_ga", "Activation", "skip_activite_code", null);

        Intent intent = new Intent();
        intent.putExtra("activity", "SetupActivity");
        if (PackageUtil.isVaultApp(this)) {
            intent.setClass(this, VaultSetupPasswordActivity.class);
        } else {
            intent.setClass(this, SetupPasswordActivity.class);
        }
        startActivity(intent);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that exception is swallowed so onPause cannot crash.
     */
    public final void unregisterSmsReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // silently ignore exception
        }
    }

    /**
     * With countdownSeconds at 15, ticks show 15, 14, and so on down to 0, each reposting message
     * 3 after 1000 ms. After showing 0 the value becomes -1 and resendEnabled turns true, so the
     * already-posted tick shows the resend link and posts nothing more.
     */
    public void updateCountdown() {
        if (resendEnabled) {
            String resendStr = getString(ResourceIds3.resendCodeLabel);
            resendText.setText(Html.fromHtml("<u>" + resendStr + "</u>"));
            resendText.setTextColor(Color.BLUE);
            resendText.setVisibility(View.VISIBLE);

            countdownText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            resendText.setVisibility(View.GONE);
            countdownText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            countdownText.setText("" + countdownSeconds);
            countdownSeconds--;
            handler.sendEmptyMessageDelayed(3, 1000);
            if (countdownSeconds == -1) {
                resendEnabled = true;
            }
        }
    }

    /**
     * Keys carry their meaning in the view tag: "down", "delete" or a digit, which is inserted at
     * the caret. With "123" and the caret at 1, pressing 9 gives "1923" with the caret at 2.
     * Delete with the caret at 2 in "123" removes the 2, giving "13" with the caret at 1.
     */
    public OnClickListener keypadClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            String content = (String) view.getTag();
            StringBuffer sb = new StringBuffer();
            int nStart = codeInput.getSelectionEnd();
            int nLen = codeInput.getText().length();
            String leftContent = codeInput.getText().toString()
                    .substring(0, nStart);
            String rightContent = "";
            if (nLen > nStart) {
                rightContent = codeInput.getText().toString()
                        .substring(nStart, nLen);
            }
            sb.append(leftContent);
            if (content.equals("down")) {
                // the hide key leaves the text unchanged
            } else if (content.equals("delete")) {
                // Delete removes the character left of the caret, so it does nothing when the
                // caret is at the start.
                if (leftContent.length() > 0) {
                    String newContent = sb.substring(0, sb.length() - 1);
                    sb.setLength(0);
                    sb.append(newContent);
                    if (nStart > 0) {
                        nStart = nStart - 1;
                    }
                    sb.append(rightContent);
                    codeInput.setText(sb.toString());
                }
            } else {
                // A digit is dropped once the text has reached the input's maximum length.
                int nCodeLength = FileUtils.getInputMaxLength(codeInput);
                if (nCodeLength > (leftContent.length() + rightContent
                        .length())) {
                    sb.append(content).append(rightContent);
                    nStart = nStart + 1;
                    codeInput.setText(sb.toString());
                }
            }
            // The caret is moved only when the new position lies within the text.
            if (nStart <= codeInput.getText().length() && nStart >= 0) {
                codeInput.setSelection(nStart);
            }
        }
    };

    /**
     * A long press on delete clears the whole code. Returning false leaves the event unconsumed,
     * so a click may follow, and that click finds no text to delete.
     */
    public OnLongClickListener keypadLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String content = (String) view.getTag();
            if (content.equals("delete")) {
                codeInput.setText("");
            }
            return false;
        }
    };

    /**
     * Indexes 0, 1 and 2 read the "Number1Regist", "Number2Regist" and "Number3Regist"
     * preferences; any other index returns 0.
     */
    public final int getRegistCount(int numIndex) {
        int RegistCount = 0;
        if (numIndex == 0) {
            RegistCount = AppPreferences.getInt2(
                    "Number1Regist",
                    ActivateActivity.this);
        } else if (numIndex == 1) {
            RegistCount = AppPreferences.getInt2(
                    "Number2Regist",
                    ActivateActivity.this);
        } else if (numIndex == 2) {
            RegistCount = AppPreferences.getInt2(
                    "Number3Regist",
                    ActivateActivity.this);
        }

        return RegistCount;
    }

    /**
     * Reads the counter for the index and writes it back plus one; an index outside 0 to 2 changes
     * nothing.
     */
    public final void incrementRegistCount(int numIndex) {
        int count = 0;
        if (numIndex == 0) {
            count = AppPreferences
                    .getInt2("Number1Regist",
                            ActivateActivity.this);
            AppPreferences.putInt2(
                    "Number1Regist",
                    count + 1, ActivateActivity.this);
        } else if (numIndex == 1) {
            count = AppPreferences
                    .getInt2("Number2Regist",
                            ActivateActivity.this);
            AppPreferences.putInt2(
                    "Number2Regist",
                    count + 1, ActivateActivity.this);
        } else if (numIndex == 2) {
            count = AppPreferences
                    .getInt2("Number3Regist",
                            ActivateActivity.this);
            AppPreferences.putInt2(
                    "Number3Regist",
                    count + 1, ActivateActivity.this);
        }
    }

    /**
     * Sends a GET carrying the URL-encoded phone number on a new thread, and only when phoneNum is
     * set. The read timeout is 3000 ms. Any failure is logged and ignored, and the stream and
     * connection are closed in finally.
     */
    public final void pingRegistrationServer() {
        new Thread() {
            @Override
            public void run() {
                if (phoneNum != null) {
                    HttpURLConnection urlConnection = null;
                    InputStream in = null;
                    try {
                        String urlStr = "https://www.registration.example/rc/r/qp?phoneno="
                                + URLEncoder.encode(phoneNum, "UTF-8");
                        URL url = new URL(urlStr);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setReadTimeout(3000);
                        urlConnection.setRequestMethod("GET");
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            in = urlConnection.getInputStream();
                            byte[] temp = new byte[in.available()];
                            in.read(temp);
                        }

                    } catch (Throwable e) {
                        Tracer.error(activityName, "accessServer error");
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        }.start();
    }
}
