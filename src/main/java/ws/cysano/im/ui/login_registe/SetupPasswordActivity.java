/*
 * Collects a nickname and a twice-typed password, validates them and, once the user confirms the
 * password in a dialog, runs a server flow chosen by the "activity" intent extra. Registration
 * connects if needed, registers the device with a new public key, activates it with the returned
 * code, sets the super password, then creates the local user, logs in and syncs. The activation
 * flow goes straight to the super password, while the ad and new-password flows change the local
 * password from "1111". Replies arrive through the handler, registered only between onResume and
 * onPause, and through superPasswordReceiver, with fields carrying state between steps.
 */
package ws.cysano.im.ui.login_registe;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.session.AdFlowHelper;
import app.analytics.Analytics;
import analytics.EventTracker;
import app.bean.RecordInfo;
import app.config.AppPaths;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.data.Country;
import crypto.CryptoUtil;
import crypto.LargeFileCrypto;
import app.db2.AlbumDao;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.ChatSettingsDao;
import app.db2.KexinUserDao;
import app.db2.LockScreenTable;
import app.db2.SettingDao;
import app.db2.SuccessLoginDao;
import app.lorrovel.KeyUploadThread;
import app.geo.Point2;
import app.guide2.GuideManager;
import app.launcher.HideAppUtil;
import launchkey.LaunchKeyStore;
import app.permission.PermissionManager;
import app.profile.MediaRecord;
import app.profile.UserProfile;
import app.push.PushTokenManager;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.secretary.SecretaryAlarms;
import app.crypto2.HashChecker;
import app.crypto2.LocalKeyChain;
import app.ui2.UsageStats;
import app.superpassword.SuperPasswordChanger;
import app.superpassword.SuperPasswordRequests;
import app.superpassword.SuperPasswordUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.DefaultValues;
import app.util.PhoneSmsUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import util.LoginInfoStore;
import app.util.PermissionDialog;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import util.TerminalInfo;
import app.util.VpnUtils;
import app.dialog2.MessageDialog;
import app.dialog2.TitleBarHelper;

import java.io.File;
import java.util.Date;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Expects the "activity" extra to name the calling screen. With any value other than
 * WelcomeActivity, SetupActivity, ActivateActivity, AdFlowUserActivity or CreateNewPassword the
 * form still shows, but confirming it starts no server step.
 */
public class SetupPasswordActivity extends BaseActivity implements View.OnClickListener {
    public Button nextButton;

    public EditText passwordEdit;
    public EditText confirmPasswordEdit;
    public EditText nameEdit;
    /**
     * Raw text of the first field, captured on each accepted send click; it is shown in the
     * confirm dialog and later hashed, sent as the super password and used for login, so it must
     * be set before handleConfirmLogic runs.
     */
    public String password;
    /**
     * Equal to password once validatePasswords passes; loginAndSaveUser and SuperPasswordChanger
     * receive this copy.
     */
    public String confirmPassword;

    private final static String R_TAG = "SetupPasswordActivity";
    /**
     * Trimmed nickname; required unless the flow is CreateNewPassword, and saved into the profile
     * only when it is not blank.
     */
    public String userName;

    /**
     * Session user record captured in initUserInfo; doConfirmLocalChange reads its data and
     * recordId and overwrites name and data after the database update succeeds.
     */
    public MediaRecord userInfo = null;

    public AppSession appSession = null;
    public Jucore jucore = null;
    public IClientInstance clientInstance = null;
    public UserProfile accountInfo = null;

    public LoadingDialog progressDialog = null;
    public MessageDialog tipDialog;

    /**
     * Set just before a ping started by handleConfirmLogic; the connected message continues the
     * flow only while this is true and clears it, so one connect advances the flow once.
     */
    public boolean waitingForConnect = false;
    /**
     * Counts ping and connect failures; from the third failure on, the final network dialog
     * replaces the retry dialog.
     */
    public int retryCount = 0;		// ping failure count
    public String originActivity;
    /**
     * Either "digit" for an all-numeric password or "mix"; stored as the login password type and
     * passed to the keyboard rule.
     */
    public String passwordType;

    public Country countryInfo;
    /**
     * Starts false, so the launch-key condition in startNextActivity holds and MainActivity is
     * started.
     */
    public boolean firstLaunch = false;

    public TextView tipTextView;
    public LinearLayout activateLayout;
    public TextView skipTextView;
    /**
     * Becomes true when the activation command is sent; activation result messages arriving before
     * that are dropped.
     */
    public boolean activatingDevice = false;
    /**
     * Data of the successful activation message; handleLoginResult reads userID and publicUserID
     * from it after the super password is set.
     */
    public Bundle resultBundle;
    /**
     * Value of the bound-email setting, handed to KeyUploadThread after a successful password
     * change.
     */
    public String token;
    public ImageView clearButton;
    public ImageView nameIcon;

    public ToggleButton passwordToggle;
    public ImageView passwordIcon;

    public ToggleButton confirmToggle;
    public ImageView confirmIcon;
    /**
     * Read from the intent; when true the back button is hidden and the back callback does not
     * finish the screen.
     */
    public boolean hiddenBackBtn;

    /**
     * Whole hours rounded up from the seconds given with error 80865.
     */
    public int remainingHours;

    /**
     * Keeps the changer started by trySetSuperPassword on the remote path.
     */
    public SuperPasswordChanger setPasswordTask;

    /**
     * Steps run in a fixed order: the origin is read before initViews branches on it, views exist
     * before initData hides the back button, and listeners are attached only after every view
     * field is assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses go through finishIfNotHidden; the flag is read when back is pressed, so the
        // value loaded later in initData applies.
        addBackCallback(() -> finishIfNotHidden());
        // Must run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        originActivity = getIntent().getStringExtra("activity");
        CMTracer.info("lastActivityName", "lastActivityName========" + originActivity);
        setContentView(LayoutIds.activity_setup_password);

        // Configure title bar using TitleBarHelper
        View titleBar = findViewById(ResourceIds2.title_bar);
        TitleBarHelper.setupTitleBar(titleBar);
        if ("CreateNewPassword".equals(originActivity)) {
            Analytics.logEventWithExtra("skipPassword", "set_up_password_view", null, 0L);
        }
        CMTracer.infoLog("SetupPasswordActivityLog", "logActivate onCreate from:" + originActivity, false);
        setTitleText(getString(ResourceIds3.setup_password_title));
        initViews();
        initData();
        registerSuperPasswordReceiver();
        setListeners();
    }

    /**
     * Leaves the screen open when the back button is hidden, so system back cannot skip the form
     * either.
     */
    private void finishIfNotHidden() {
        if (hiddenBackBtn) {
            return;
        } else {
            this.finish();
        }
    }

    /**
     * Resolves the server client and session, marks the session active until onDestroy, and may
     * start the storage permission request.
     */
    private void initData() {
        hiddenBackBtn = getIntent().getBooleanExtra("hiddenBackBtn", false);
        jucore = Jucore.getInstance();
        // The same client instance is used later for pings, connect, registration, activation and
        // login.
        clientInstance = jucore.getClientInstance();
        appSession = AppSession.from(this);

        accountInfo = appSession.getAccountInfo();
        appSession.isActive = true;

        // registerDevice parses this country's phoneCode with Integer.parseInt, which throws
        // unless the code is plain digits; handleLoginResult also stores its domainName and
        // phoneCode.
        countryInfo = PhoneSmsUtil.getSimCountry(this);

        // The storage request is made only when canShowPermissionDialog is false and the device is
        // below Android 13.
        if (!PermissionManager.getInstance().canShowPermissionDialog() && !PermissionManager.isAndroid13OrLater()) {
            requestStoragePermission();
        }

        // Needs hiddenBackBtn, which is read at the top of this method.
        hideBackButtonIfHidden();
        initUserInfo();
    }

    /**
     * Finds every view and applies the per-origin layout: CreateNewPassword renames title and
     * button, ActivateActivity hides back and swaps the send button for activate_next.
     */
    private void initViews() {
        passwordEdit = findViewById(ResourceIds2.password_edit);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        // Both password fields start masked; the toggles set up in setListeners switch them to
        // plain text.
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());

        confirmPasswordEdit = findViewById(ResourceIds2.confirm_password_edit);
        confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
        confirmPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());

        nameEdit = findViewById(ResourceIds2.name_edit);
        focusNameInput();

        // Disabling long click keeps the selection menu, with copy and paste, from opening on the
        // password fields.
        passwordEdit.setLongClickable(false);
        confirmPasswordEdit.setLongClickable(false);

        RelativeLayout skipLayout = findViewById(ResourceIds2.skip_layout);
        // The skip layout may be absent from the layout, so it is touched only when found.
        if (skipLayout != null) {
            if ("CreateNewPassword".equals(originActivity)) {
                skipLayout.setVisibility(View.GONE);
            }
        }

        nextButton = findViewById(ResourceIds2.next_button);
        nextButton.setOnClickListener(this);
        progressDialog = new LoadingDialog(this);

        if ("ActivateActivity".equals(originActivity)) {
            View backBtn = findViewById(ResourceIds2.back_button);
            backBtn.setVisibility(View.GONE);
        }

        if ("CreateNewPassword".equals(originActivity)) {
            setTitleText(getString(ResourceIds3.create_password_title));
            nextButton.setText(ResourceIds3.create_password_button);
        }

        tipTextView = findViewById(ResourceIds2.tip_text);
        tipTextView.setText(ResourceIds3.setup_password_tip);

        activateLayout = findViewById(ResourceIds2.activate_layout);
        skipTextView = findViewById(ResourceIds2.skip_text);

        if ("ActivateActivity".equals(originActivity)) {
            View activateNext = findViewById(ResourceIds2.activate_next);
            // activate_next is handled in onClick exactly like next_button.
            activateNext.setOnClickListener(this);
            activateNext.setVisibility(View.VISIBLE);
            activateLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            skipTextView.setVisibility(View.GONE);
            findViewById(ResourceIds2.hint_layout).setVisibility(View.GONE);
        }

        clearButton = findViewById(ResourceIds2.clear_name_button);
        clearButton.setOnClickListener(this);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);

        nameIcon = findViewById(ResourceIds2.name_line);
        passwordToggle = findViewById(ResourceIds2.password_toggle);
        passwordIcon = findViewById(ResourceIds2.password_line);
        confirmToggle = findViewById(ResourceIds2.confirm_password_toggle);
        confirmIcon = findViewById(ResourceIds2.confirm_password_line);
    }

    /**
     * Each focus listener first resets all three underlines and then highlights the focused field,
     * so losing focus needs no handling.
     */
    private void setListeners() {
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SetupPasswordActivity.this.refreshUnderlines();
                    SetupPasswordActivity.this.nameIcon.setBackgroundResource(ColorRes.line_focused);
                }
            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SetupPasswordActivity.this.refreshUnderlines();
                    SetupPasswordActivity.this.passwordIcon.setBackgroundResource(ColorRes.line_focused);
                }
            }
        });
        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SetupPasswordActivity.this.refreshUnderlines();
                    SetupPasswordActivity.this.confirmIcon.setBackgroundResource(ColorRes.line_focused);
                }
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the nickname has at least one character.
                if (s != null) {
                    if (s.toString().length() > 0) {
                        if (SetupPasswordActivity.this.clearButton != null) {
                            SetupPasswordActivity.this.clearButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (SetupPasswordActivity.this.clearButton != null) {
                            SetupPasswordActivity.this.clearButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Checked shows the password as plain text, unchecked masks it again;
                // moveCursorToEnd then puts the caret after the last character so typing continues
                // at the end.
                if (isChecked) {
                    SetupPasswordActivity.this.passwordEdit.setTransformationMethod(
                            HideReturnsTransformationMethod.getInstance());
                } else {
                    SetupPasswordActivity.this.passwordEdit.setTransformationMethod(
                            PasswordTransformationMethod.getInstance());
                }
                SetupPasswordActivity.this.moveCursorToEnd(SetupPasswordActivity.this.passwordEdit);
            }
        });

        confirmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    SetupPasswordActivity.this.confirmPasswordEdit.setTransformationMethod(
                            HideReturnsTransformationMethod.getInstance());
                } else {
                    SetupPasswordActivity.this.confirmPasswordEdit.setTransformationMethod(
                            PasswordTransformationMethod.getInstance());
                }
                SetupPasswordActivity.this.moveCursorToEnd(SetupPasswordActivity.this.confirmPasswordEdit);
            }
        });
    }

    /**
     * Dismissing a showing progress dialog here keeps its window from outliving the activity; the
     * receiver registered in onCreate is unregistered last.
     */
    @Override
    public void onDestroy() {
        appSession.isActive = false;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        unregisterReceiver(superPasswordReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Server callbacks stop while paused, so replies arriving during that time do not reach
        // the handler.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume binds a new callback to this activity's handler; every message the handler
        // switches on from the server comes through it.
        MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
        myClientInstCallback.registHandler(handler);
        jucore.registInstCallback(myClientInstCallback);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ResourceIds2.next_button || viewId == ResourceIds2.activate_next) {
            // send button
            if (!ClickGuard.isFastClickWithin(2000L)) {
                password = passwordEdit.getText().toString();
                confirmPassword = confirmPasswordEdit.getText().toString();

                userName = nameEdit.getText().toString().trim();
                // CreateNewPassword is the one origin that allows an empty nickname.
                if (!"CreateNewPassword".equals(originActivity)) {
                    if (StringHelper.isBlank(userName)) {
                        EventTracker.trackEvent(this, "Register", "Register_SetupPassword_NameEmptyError", null, 0L);
                        showTipDialog(DIALOG_TYPE_NAME_EMPTY);
                        return;
                    }
                }

                // validatePasswords shows its own toast or dialog, so a failure only needs to
                // return.
                if (!validatePasswords(password, confirmPassword)) {
                    EventTracker.trackEvent(this, "Register", "Register_SetupPassword_InputPasswordError", null, 0L);
                    return;
                }

                // Passing validation does not contact the server; the OK button of this confirm
                // dialog calls handleConfirmLogic.
                showTipDialog(DIALOG_TYPE_RETRY_SET);
            }
        } else if (viewId == ResourceIds2.back_button) {
            reportBackClick();
            SoftKeyboardUtil.hideKeyboard(SetupPasswordActivity.this);
            finish();
        } else if (viewId == ResourceIds2.clear_name_button) {
            if (null != nameEdit) {
                nameEdit.setText("");
            }
        }
    }

    /**
     * Ad-flow users are logged under a separate event name.
     */
    public final void reportBackClick() {
        if (originActivity != null && originActivity.equals("AdFlowUserActivity")) {
            Analytics.logEvent("register", "ad_setup_pwd_back_click");
        } else {
            Analytics.logEvent("Register", "Register_SetupPassword_Back");
        }
    }

    /**
     * Also logs the view events; userInfo captured here is what doConfirmLocalChange re-encrypts.
     */
    public final void initUserInfo() {
        userInfo = appSession.getUserInfo();
        if ("AdFlowUserActivity".equals(originActivity)) {
            Analytics.logEvent("register", "ad_setup_pwd_view");
        }
        Analytics.logEventPair("register", "creat_account_view", "Ad_creat_account_view");
    }

    /**
     * Sets all three underlines to the normal colour before the focused one is highlighted.
     */
    public final void refreshUnderlines() {
        passwordIcon.setBackgroundResource(ColorRes.line_normal);
        confirmIcon.setBackgroundResource(ColorRes.line_normal);
        nameIcon.setBackgroundResource(ColorRes.line_normal);
    }

    /**
     * Checks run in order: both blank gives a toast, a mismatch gives a dialog, an invalid format
     * gives a dialog, and only then is passwordType set. For example "" and "abc" skip the toast,
     * because only one is blank, and fail as a mismatch.
     */
    private boolean validatePasswords(String password, String confirmPassword) {
        if (StringHelper.isBlank(password) && StringHelper.isBlank(confirmPassword)) {
            Toast.makeText(this, ResourceIds3.password_required, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!password.equals(confirmPassword)) {
            showTipDialog(DIALOG_TYPE_CONFIRM_NOT_EQUAL);
            return false;
        }

        // When isValidPassword accepts them, "1234" gives passwordType "digit" and "ab12" gives
        // "mix".
        if (!StringHelper.isValidPassword(password) || !StringHelper.isValidPassword(confirmPassword)) {
            showTipDialog(DIALOG_TYPE_LENGTH_ERROR);
            return false;
        } else {
            if (PhoneUtils.isNumeric(password)) {
                passwordType = "digit";
            } else {
                passwordType = "mix";
            }
        }
        return true;
    }

    /**
     * 10-second timeout for retry pings started from the network retry dialog.
     */
    private static final int PING_TIMEOUT_MS = 10 * 1000;

    /**
     * Generates a 2048-bit key pair, puts the base64 public key into the register command and
     * sends it; the handler's case 1 then reads returnedActiveCode and calls activateDevice.
     */
    public final void registerDevice() {
        String publicKey;

        CryptoUtil cryptoUtil = new CryptoUtil();
        cryptoUtil.generateMyKeyPair(2048, this);
        publicKey = cryptoUtil.getMyPubKeyBase64();

        IClientInstanceBase clientInstanceBase = jucore.getClientInstance();
        RegisterCmd c = new RegisterCmd();
        c.countryCode = Integer.parseInt(countryInfo.phoneCode);
        c.areaCode = 0;
        c.deviceOSVer = Build.VERSION.SDK;
        c.deviceName = Build.DISPLAY;

        // google analysis
        EventTracker.sendEvent(this, "activation_deviceid_ga", "Activation", "input_user_info_&deviceid_activating", null);

        // The model is prefixed by device class, giving for example "Pad_" plus Build.MODEL on a
        // pad device.
        if (FileUtils.isPadDevice(this)) {
            c.deviceModel = "Pad_" + Build.MODEL;
        } else {
            c.deviceModel = "Phone_" + Build.MODEL;
        }

        int iTerminalVer = TerminalInfo.version;
        // Android
        c.osType = 2;

        c.wholephoneNum = null;
        c.reaskActiveCode = 0;
        c.enum_activecode_through = 0;
        c.enum_activecode_language = 0;
        c.publicKey = publicKey;

        clientInstanceBase.RegisterDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), c);
        EventTracker.trackEvent(this, "Register", "Register_SetupPassword_Register_Device", null, 0L);
        Analytics.logEvent("register", "newUserRegister_registerDevice");
    }

    /**
     * Dismisses the progress dialog, then shows the VPN dialog only for error -1 or 60021 while a
     * VPN interface exists; any other error leaves the user on the form with no dialog.
     */
    public void onActivateFailed(int error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // -1 or 60021 while a VPN is active
        if ((-1 == error || 60021 == error) && VpnUtils.hasVpnInterface()) {
            showTipDialog(DIALOG_TYPE_VPN_FAILED_TIPS);
        }
        CMTracer.info("SetupPasswordActivity", "doActivateFailed");
    }

    /**
     * Marks userStatus 3 before pinging; on success it marks 1 and connects to the returned best
     * server and port, and the outcome returns as handler message 100000 or 19. Error codes other
     * than 0, -1 and -2 take no action.
     */
    private void pingServer() {
        AppSession.getInstance().userStatus = 3;
        new Thread() {
            public void run() {
                // The ping waits off the main thread; the result is handled there.
                final PingRespond pingRespond = clientInstance.Ping(PING_TIMEOUT_MS);
                // The result is handled on the main thread because Connect and the failure dialogs
                // touch the UI.
                runOnUiThread(new Runnable() {
                    public void run() {
                        int pingResult = pingRespond.errorCode;

                        switch (pingResult) {
                            case 0:
                                AppSession.getInstance().userStatus = 1;
                                clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                                break;
                            case -1:
                            case -2:
                                handlePingFailure();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 12-second timeout for the first ping started by handleConfirmLogic.
     */
    private static final int LONG_PING_TIMEOUT_MS = 12 * 1000;

    /**
     * Same steps as pingServer with the longer timeout, plus success and failure analytics events.
     */
    private void pingWithLongTimeout() {
        AppSession.getInstance().userStatus = 3;
        new Thread() {
            public void run() {
                // The ping waits off the main thread; the result is handled there.
                final PingRespond pingRespond = clientInstance.Ping(LONG_PING_TIMEOUT_MS);
                runOnUiThread(new Runnable() {
                    public void run() {
                        int pingResult = pingRespond.errorCode;

                        switch (pingResult) {
                            case 0:
                                EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_Ping_Success", null, 0L);
                                AppSession.getInstance().userStatus = 1;
                                clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                                break;
                            case -1:
                            case -2:
                                EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_Ping_Fail", String.valueOf(pingResult), 0L);
                                handlePingFailure();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Reached from both ping threads, connect timeout message 19 and ping error message 100002.
     * Example: the first failure makes retryCount 1 and shows the retry dialog, the second makes
     * it 2 and shows it again, and the third makes it 3, sets userStatus 4 and shows the final
     * network dialog.
     */
    private void handlePingFailure() {
        // Skipping a finishing activity avoids opening a dialog on a closing window.
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        retryCount++;
        if (retryCount > 2) {
            AppSession.getInstance().userStatus = 4;
            showTipDialog(DIALOG_TYPE_NETWORK_ERROR);
        } else {
            showTipDialog(DIALOG_TYPE_NETWORK_ERROR_RETRY);
        }
    }

    /**
     * Any showing tip dialog is dismissed first, so at most one dialog held in tipDialog is
     * visible. A type missing from the switch creates a dialog that is never shown.
     */
    public void showTipDialog(int type) {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        if (isFinishing()) {
            return;
        }

        tipDialog = new MessageDialog(this);
        switch (type) {
            case DIALOG_TYPE_RETRY_SET:
                tipDialog.setTitle(ResourceIds3.confirm_password_title);
                // The dialog quotes the typed password so the user sees it before it is committed.
                tipDialog.showMessageText(getString(ResourceIds3.confirm_password_message, password));
                tipDialog.setCancelButton(ResourceIds3.confirm_password_cancel, null);
                tipDialog.setConfirmButton(ResourceIds3.ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClickGuard.isFastClickOnButton(2000L, ResourceIds2.dialog_ok_button);
                                CMTracer.info("SetupPasswordActivity", "onClick()");
                                // The progress dialog is made non-cancelable; the later failure
                                // paths and onDestroy are what dismiss it.
                                SetupPasswordActivity.this.progressDialog.show();
                                SetupPasswordActivity.this.progressDialog.setCancelable(false);
                                SetupPasswordActivity.this.handleConfirmLogic();
                            }
                        });
                tipDialog.show();
                break;
            case DIALOG_TYPE_NORMAL:
                tipDialog.setTitle(ResourceIds3.tip_title);
                tipDialog.showMessage(ResourceIds3.tip_message);
                tipDialog.setExtraButton(ResourceIds3.ok, null);
                tipDialog.show();
                break;
            case DIALOG_TYPE_NETWORK_ERROR:
                tipDialog.setTitle(ResourceIds3.connection_title);
                tipDialog.showMessage(ResourceIds3.connection_failed_message);
                tipDialog.setCancelButton(ResourceIds3.ok, null);
                tipDialog.setConfirmButton(ResourceIds3.connection_failed_action, null);
                tipDialog.show();
                break;
            case DIALOG_TYPE_NETWORK_ERROR_RETRY:
                tipDialog.setTitle(ResourceIds3.connection_title);
                tipDialog.showMessage(ResourceIds3.connection_retry_message);
                // If waitingForConnect is still true from handleConfirmLogic, a successful connect
                // after this retry resumes the flow in the handler.
                tipDialog.setExtraButton(ResourceIds3.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SetupPasswordActivity.this.pingServer();
                    }
                });
                tipDialog.show();
                break;
            case DIALOG_TYPE_LENGTH_ERROR:
                tipDialog.setTitle(ResourceIds3.input_error_title);
                tipDialog.showMessage(ResourceIds3.password_invalid_message);
                tipDialog.setExtraButton(ResourceIds3.ok, null);
                tipDialog.show();
                break;
            case DIALOG_TYPE_VPN_FAILED_TIPS:
                tipDialog = new MessageDialog(this);
                tipDialog.setTitle(ResourceIds3.input_error_title);
                tipDialog.showMessage(ResourceIds3.activation_failed_message);
                tipDialog.setExtraButton(ResourceIds3.ok, null);
                tipDialog.show();
                break;
            case DIALOG_TYPE_SET_SUPER_PASSWORD_FAILED_TIPS:
                tipDialog.setTitle(ResourceIds3.super_password_failed_title);
                tipDialog.showMessage(ResourceIds3.super_password_failed_message);
                tipDialog.setExtraButton(ResourceIds3.ok, null);
                tipDialog.show();
                break;
            case DIALOG_TYPE_NAME_EMPTY:
                tipDialog.setTitle(ResourceIds3.input_error_title);
                tipDialog.showMessage(ResourceIds3.name_empty_message);
                tipDialog.setExtraButton(ResourceIds3.ok, null);
                tipDialog.show();
                break;
            case DIALOG_TYPE_CONFIRM_NOT_EQUAL:
                tipDialog.setTitle(ResourceIds3.input_error_title);
                tipDialog.showMessage(ResourceIds3.password_mismatch_message);
                tipDialog.setExtraButton(ResourceIds3.ok, null);
                tipDialog.show();
                break;
            case DIALOG_TYPE_PASSWORD_VALID:
                tipDialog.setTitle(ResourceIds3.notice_title);
                tipDialog.showMessage(ResourceIds3.notice_message);
                tipDialog.setExtraButton(ResourceIds3.ok, null);
                tipDialog.show();
                break;
        }
    }

    /**
     * Dialog type codes; showTipDialog switches on them, so their values only need to be distinct.
     */
    private static final int DIALOG_TYPE_NETWORK_ERROR = 6;
    private static final int DIALOG_TYPE_NORMAL = 4;
    private static final int DIALOG_TYPE_RETRY_SET = 2;
    private static final int DIALOG_TYPE_NETWORK_ERROR_RETRY = 5;
    private static final int DIALOG_TYPE_LENGTH_ERROR = 7;
    private static final int DIALOG_TYPE_VPN_FAILED_TIPS = 13;
    private static final int DIALOG_TYPE_SET_SUPER_PASSWORD_FAILED_TIPS = 10;
    private static final int DIALOG_TYPE_NAME_EMPTY = 11;
    private static final int DIALOG_TYPE_CONFIRM_NOT_EQUAL = 9;
    private static final int DIALOG_TYPE_PASSWORD_VALID = 8;

    /**
     * Created with no looper argument while the activity is built on the main thread, so messages
     * from the server callback and from syncContacts are handled there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Register device success
                case 1:
                    Bundle data = msg.getData();
                    // The code returned by registration is sent back unchanged as the activation
                    // confirm code.
                    int activeCode = data.getInt("returnedActiveCode");
                    EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_Register_Device_Success", String.valueOf(activeCode), 0L);
                    Analytics.logEvent("register", "newUserRegister_registerDevice_success");
                    SetupPasswordActivity.this.activateDevice(activeCode);
                    break;

                // activation result
                case 2:
                    // Activation results are ignored unless activateDevice sent the command from
                    // this screen.
                    if (SetupPasswordActivity.this.activatingDevice) {
                        data = msg.getData();
                        int errorCode = data.getInt("errorCode");
                        if (errorCode == 0) {
                            EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_ActivationDevice_Success", null, 0L);
                            Analytics.logEvent("register", "newUserRegister_activeDevice_success");
                            // The bundle is kept for handleLoginResult, which runs only after the
                            // super password result arrives.
                            SetupPasswordActivity.this.resultBundle = data;
                            SetupPasswordActivity.this.setSuperPassword();
                        } else {
                            EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_ActivationDevice_Fail", String.valueOf(errorCode), 0L);
                            Analytics.logEventWithValue("register", "newUserRegister_activeDevice_error", String.valueOf(errorCode));
                            onActivateFailed(errorCode);
                        }
                    }
                    break;

                // session data initialised, registration finished
                case 5:
                    // Message 5 comes from syncContacts once session data is loaded; finishing the
                    // screen ends the registration flow.
                    if (!isFinishing()) {
                        if (SetupPasswordActivity.this.progressDialog != null) {
                            SetupPasswordActivity.this.progressDialog.isShowing();
                        }
                        EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_Register_Finish", null, 0L);
                        SetupPasswordActivity.this.startNextActivity();
                        finish();
                    }
                    break;

                // activation time out
                case 16:
                    // The activation timeout reuses the super password failure dialog.
                    if (SetupPasswordActivity.this.progressDialog != null && SetupPasswordActivity.this.progressDialog.isShowing()) {
                        SetupPasswordActivity.this.progressDialog.dismiss();
                    }
                    EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_Activation_TimeOut", null, 0L);
                    Analytics.logEvent("register", "newUserRegister_registerDevice_failed");
                    showTipDialog(DIALOG_TYPE_SET_SUPER_PASSWORD_FAILED_TIPS);
                    break;

                // connect server time out
                case 19:
                    EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_Connect_TimeOut", null, 0L);
                    SetupPasswordActivity.this.handlePingFailure();
                    break;

                // Unlike onActivateFailed, this case shows the VPN dialog without checking for a
                // VPN interface.
                case 36:
                    if (SetupPasswordActivity.this.progressDialog != null && SetupPasswordActivity.this.progressDialog.isShowing()) {
                        SetupPasswordActivity.this.progressDialog.dismiss();
                    }
                    Analytics.logEvent("register", "newUserRegister_registerDevice_failed");
                    showTipDialog(DIALOG_TYPE_VPN_FAILED_TIPS);
                    break;

                // connected
                case 100000:
                    // A non-zero connect result takes no action here.
                    ClientConnectedIndication connectedResult = (ClientConnectedIndication) msg.getData().getSerializable("connect");
                    if (connectedResult.result == 0) {
                        EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_Connect_Success", null, 0L);
                        // Continues by origin: ActivateActivity sets the super password, the ad
                        // and new-password flows try the super password change, and registration
                        // registers the device.
                        if (SetupPasswordActivity.this.waitingForConnect) {
                            SetupPasswordActivity.this.waitingForConnect = false;
                            if (SetupPasswordActivity.this.originActivity != null && SetupPasswordActivity.this.originActivity.equals("ActivateActivity")) {
                                SetupPasswordActivity.this.setSuperPassword();
                            } else if (SetupPasswordActivity.this.isSuperPasswordFlow()) {
                                SetupPasswordActivity.this.trySetSuperPassword();
                            } else {
                                SetupPasswordActivity.this.registerDevice();
                            }
                        }
                    }
                    break;

                // ping error
                case 100002:
                    int errorCode = msg.getData().getInt("errorCode");
                    // The progress dialog is dismissed for every ping error, but only -1, -2 and
                    // -99 count towards retryCount.
                    if (SetupPasswordActivity.this.progressDialog != null && SetupPasswordActivity.this.progressDialog.isShowing()) {
                        SetupPasswordActivity.this.progressDialog.dismiss();
                    }
                    switch (errorCode) {
                        case -1:
                        case -2:
                        case -99:
                            EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_Ping_Fail", String.valueOf(errorCode), 0L);
                            SetupPasswordActivity.this.handlePingFailure();
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs initAll off the main thread and then posts message 5, so the handler finishes
     * registration on the main thread.
     */
    private void syncContacts() {
        new Thread() {
            @Override
            public void run() {
                SetupPasswordActivity.this.appSession.initAll();
                SetupPasswordActivity.this.handler.sendEmptyMessage(5);
            }
        }.start();
    }

    /**
     * Sends the super password request; superPasswordReceiver continues the flow when a
     * SET_SUPERPASSWORD_REWRITE broadcast arrives.
     */
    private void setSuperPassword() {
        SuperPasswordRequests.setupPassword(clientInstance, jucore, password, this);
        EventTracker.trackEvent(this, "bind email", "\u6ce8\u518c\u8bbe\u7f6e\u8d85\u7ea7\u5bc6\u7801\u63a5\u53e3\u8bf7\u6c42", null, 0L);
        EventTracker.trackEvent(this, "Register", "Register_SetupPassword_SetSuperPassword", null, 0L);
    }

    /**
     * Schedules the alarm, marks the session loaded and in background mode, and shows the guides.
     * MainActivity opens unless a launch key exists and firstLaunch is true, then every activity
     * in ActivityStack is finished; both callers also call finish() afterwards.
     */
    private void startNextActivity() {
        SecretaryAlarms.scheduleOneTimeInvoke(this);
        EventTracker.trackScreen(this, "Active");
        // google analysis
        EventTracker.sendEvent(this, "AllMarkets_Activate_ga", "Activation", "success_acivate_start_main_activity", null);
        SoftKeyboardUtil.hideKeyboard(SetupPasswordActivity.this);
        appSession.isLoaded = true;
        AppSession.isBackgroundMode = true;

        GuideManager.showTelviVexGuides();
        Analytics.logEventPair("register", "creat_account_success", "Ad_creat_account_success");
        CMTracer.info(R_TAG, "logActivate  startNextActivity()");
        if (!LaunchKeyStore.hasLaunchKey() || !firstLaunch) {
            Intent intent = new Intent(SetupPasswordActivity.this, MainActivity.class);
            // newCustomer is false only for an ad-flow user whose current user id already has a
            // call plan.
            boolean isAdUser = CallPlanDao.hasCallPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()));
            if ("AdFlowUserActivity".equals(originActivity) && isAdUser) {
                intent.putExtra("newCustomer", false);
            } else {
                intent.putExtra("newCustomer", true);
            }
            startActivity(intent);

        }
        ActivityStack.getInstance().finishAll();
    }

    /**
     * Does nothing when the session has no user info; otherwise it builds a UsageStats record,
     * inserts it through SuccessLoginDao, stores the insert result in firstSeenTime and puts the
     * record on the session.
     */
    public final void updateUserInfo() {
        CMTracer.info(R_TAG, "kexinData.getUserInfo().isNULL" + (appSession.getUserInfo() == null));
        if (appSession.getUserInfo() == null) {
            return;
        }
        UsageStats callManager = new UsageStats();
        callManager.deviceId = DateUtil.nowDateTime();
        callManager.messageSendCount = 0;
        callManager.photoSendCount = 0;
        callManager.phoneCallTime = 0.0;
        callManager.userName = "";
        callManager.sessionCount = appSession.getUserInfo().size;
        callManager.errorCount = appSession.getCurrentUserId();
        callManager.geoLocation = new Point2("(0.0,0.0)");
        callManager.firstSeenTime = SuccessLoginDao.insert(callManager, this);
        appSession.setCallManager(callManager);
    }

    /**
     * Inserts two albums for the user, one with width 1 and one with width 4, both with status 1,
     * making sure the encrypted file directories exist after each.
     */
    public void createDefaultAlbums(int userId) {
        RecordInfo a = new RecordInfo();
        a.label = "Default Album";
        a.width = 1;
        a.count = userId;
        a.status = 1;
        AlbumDao.insertAlbum(a, this);

        LargeFileCrypto.ensureRootDir();

        RecordInfo video = new RecordInfo();
        video.label = "Default Video Album";
        video.width = 4;
        video.count = userId;
        video.status = 1;
        AlbumDao.insertAlbum(video, this);
        LargeFileCrypto.ensureDirs();
    }

    /**
     * Deletes the whole document root when it exists, then creates the user's folders; for user 7
     * that gives root/7/My Document and root/7/temp, and documents of other ids under the root are
     * gone.
     */
    public void createUserDirs(int userId) {
        String rootPath = AppPaths.documentDir;
        File diretoryDocumentRoot = new File(rootPath);
        if (diretoryDocumentRoot.exists()) {
            FileUtils.deleteDirectory(new File(rootPath));
        }
        File documentUser = new File(rootPath + "/" + String.valueOf(userId)
                + "/" + "My Document");
        documentUser.mkdirs();
        File temp = new File(rootPath + "/" + String.valueOf(userId) + "/"
                + "temp");
        if (!temp.exists()) {
            temp.mkdirs();
        }
    }

    /**
     * An existing temp root is deleted, a missing one is created; mkdirs on the nested path
     * recreates the parents, e.g. tempDir/7/temp for user 7.
     */
    public void createTempDirs(int userId) {
        String directoryTemp = AppPaths.tempDir;
        File diretoryTemp = new File(directoryTemp);
        if (diretoryTemp.exists()) {
            FileUtils.deleteDirectory(new File(directoryTemp));
        } else {
            diretoryTemp.mkdirs();
        }
        File temp = new File(directoryTemp + "/" + String.valueOf(userId)
                + "/" + "temp");
        if (!temp.exists()) {
            temp.mkdirs();
        }
    }

    /**
     * Status 0 means no ping has been made; pings set 3, success 1 and the final failure 4, and
     * any non-zero status makes handleConfirmLogic send its next command without pinging.
     */
    private boolean isConnectIdle() {
        return appSession.userStatus == 0;
    }

    /**
     * Same content as the network error dialog, but built as a local dialog that tipDialog does
     * not track or dismiss.
     */
    public final void showExitDialog() {
        MessageDialog tipDialog = new MessageDialog(this);
        tipDialog.setTitle(ResourceIds3.connection_title);
        tipDialog.showMessage(ResourceIds3.connection_failed_message);
        tipDialog.setCancelButton(ResourceIds3.ok, null);
        tipDialog.setConfirmButton(ResourceIds3.connection_failed_action, null);
        tipDialog.show();
    }

    /**
     * The remote path changes the main password from the fixed "1111", with its result arriving as
     * the MODIFY_SUPERPASSWORD_REWRITE broadcast; otherwise the local change runs at once.
     */
    public final void trySetSuperPassword() {
        if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
            setPasswordTask = new SuperPasswordChanger();
            setPasswordTask.changeMainPassword(confirmPassword, "1111", this, clientInstance);
        } else {
            doConfirmLocalChange();
        }
    }

    /**
     * Each flow follows one pattern: offline dismisses the progress dialog and shows the network
     * error, an idle connection sets waitingForConnect and pings so the connected message
     * continues, and otherwise the flow's next command is sent directly.
     */
    public final void handleConfirmLogic() {
        CMTracer.debug("SetupPasswordActivityLog", "logActivate login " + originActivity);
        if ("WelcomeActivity".equals(originActivity) || "SetupActivity".equals(originActivity)) {
            EventTracker.trackEvent(this, "Register", "Register_SetupPassword_Confirm", null, 0L);
            Analytics.logEvent("register", "newUserRegister");
            if (FileUtils.isNetworkConnected(this)) {
                if (isConnectIdle()) {
                    waitingForConnect = true;
                    EventTracker.trackEvent(this, "Register", "Register_SetupPassword_Ping", null, 0L);
                    pingWithLongTimeout();
                } else {
                    registerDevice();
                    EventTracker.trackEvent(this, "bind email", "\u8f93\u5165\u8d26\u53f7\u5bc6\u7801\u5b8c\u6210\u540e\uff0c\u70b9\u51fb\u7ee7\u7eed\u6309\u94ae\u4e8b\u4ef6", null, 0L);
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                EventTracker.trackEvent(this, "Register", "Register_SetupPassword_Network_Poor", null, 0L);
                FileUtils.showNetworkError(this);
            }
        } else if ("ActivateActivity".equals(originActivity)) {
            EventTracker.sendEvent(this, "activation_phoneno_ga", "Activation", "input_user_info_&phoneno_activated", null);

            if (FileUtils.isNetworkConnected(this)) {
                if (isConnectIdle()) {
                    waitingForConnect = true;
                    pingWithLongTimeout();
                } else {
                    setSuperPassword();
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                FileUtils.showNetworkError(this);
            }
        } else if (isSuperPasswordFlow()) {
            Analytics.logEvent("register", "ad_setup_pwd_confirm_click");
            if (FileUtils.isNetworkConnected(this)) {
                if (isConnectIdle()) {
                    waitingForConnect = true;
                    pingWithLongTimeout();
                } else {
                    trySetSuperPassword();
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                FileUtils.showNetworkError(this);
            }
        }
    }

    /**
     * Changes the local password from the fixed old value "1111" to the new one. The key blob is
     * re-encrypted and written with the new salted hash. Everything after the database update runs
     * only if the update succeeds; on failure the activity stays open with the failure shown.
     */
    public final void doConfirmLocalChange() {
        CMTracer.infoLog("SetupPasswordActivityLog", "localChangeClickOk", false);
        if ("CreateNewPassword".equals(originActivity)) {
            Analytics.logEventWithExtra("skipPassword", "set_up_password_su", null, 0L);
        }

        // The trimmed confirm text feeds the key re-encryption and the passwordType check, while
        // the untrimmed password feeds the new hash and the launch key.
        String confirmedPassword = confirmPasswordEdit.getText().toString().trim();
        String oldPhoneLockPassword = "1111";

        // The old value goes through resolveToken and the new one through saltedHash, and
        // updatePasswordAndAesKey receives both with the re-encrypted key.
        String oldHashedPassword = new HashChecker().resolveToken(oldPhoneLockPassword);
        String newHashedPassword = new HashChecker().saltedHash(password);
        LocalKeyChain keyChain = new LocalKeyChain();
        // Re-encryption reads userInfo.data and recordId, so userInfo must have been loaded by
        // initUserInfo.
        byte[] keyData = keyChain.reencryptKeyBlob(oldPhoneLockPassword,
                confirmedPassword, userInfo.data, newHashedPassword, userInfo.recordId);
        boolean mainPasswordChanged = KexinUserDao.updatePasswordAndAesKey(oldHashedPassword, newHashedPassword, keyData, this);
        if (mainPasswordChanged) {
            // The launch key follows the password only once the database holds it.
            HideAppUtil.saveLaunchKey(password, this);
            // The nickname is saved only when a profile exists and a non-blank name was typed,
            // which CreateNewPassword does not require.
            if (accountInfo != null
                    && !StringHelper.isBlank(userName)) {
                accountInfo.nickName = userName;
                accountInfo.saveProfileToDb(this);
                accountInfo.verified = true;
            }
            // Keeps the in-memory record matching the row just written.
            userInfo.name = newHashedPassword;
            userInfo.data = keyData;

            if (PhoneUtils.isNumeric(confirmedPassword)) {
                passwordType = "digit";
            } else {
                passwordType = "mix";
            }

            AppPreferences.putString2(AppPreferences.loginPasswordTypeKey, passwordType, SetupPasswordActivity.this);
            SoftKeyboardUtil.applyPasswordRule(passwordType, this);

            if ("AdFlowUserActivity".equals(originActivity)) {
                AdFlowHelper.setDefaultPwdModifyFlow();
                Analytics.logEvent("register", "ad_setup_pwd_confirm_suc");
            }

            FileUtils.refreshLoginState(this);

            // The ad and new-password flows record that a super password and nickname exist and
            // set both super password flags.
            if (isSuperPasswordFlow()) {
                SettingDao.saveBooleanSetting(AppPreferences.hasSuperPasswordKey, true, AppSession.getInstance().getContext());
                SettingDao.saveBooleanSetting(AppPreferences.hasSettingNicknameKey, true, this);
                SuperPasswordUtils.setNewSetSuperPasswordProcess(true);
                SuperPasswordUtils.setLoginPasswordSuperFlag(true);
            }
            startNextActivity();

            // Reads the flag that the super password flow sets just above.
            if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                SuperPasswordUtils.protectMainPassword(password, clientInstance);
            }

            finish();
        } else {
            // On failure the progress dialog is closed and the screen stays open for another try.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showTipDialog(DIALOG_TYPE_SET_SUPER_PASSWORD_FAILED_TIPS);
        }
    }

    /**
     * True only for AdFlowUserActivity and CreateNewPassword; it decides the receiver's actions
     * and the branches in handleConfirmLogic and the handler.
     */
    public final boolean isSuperPasswordFlow() {
        return "AdFlowUserActivity".equals(originActivity)
                || "CreateNewPassword".equals(originActivity);
    }

    // save the first user with the entered password
    public final boolean saveFirstUser(String userPassword, String passwordValidation) { // true=success
        // Creates a fresh key, encrypts new session keys with the password and saves a "main" user
        // row holding the salted hash. The (int) cast keeps only the low 32 bits of publicUserId.
        // Success needs both a true result and a non-zero recordId.
        LocalKeyChain keyChain = new LocalKeyChain();
        keyChain.generateUserKeyA();
        byte[] keyData = keyChain.encryptNewSessionKeys(userPassword);
        String saltedHash = new HashChecker().saltedHash(userPassword);
        MediaRecord userRecord = new MediaRecord();
        userRecord.size = 1;
        userRecord.status = (int) accountInfo.publicUserId;
        userRecord.name = saltedHash;
        userRecord.data = keyData;
        userRecord.mimeType = "main";

        boolean rc = KexinUserDao.saveKexinUser(userRecord, this);
        CMTracer.debug(R_TAG, "result=======" + rc);
        if (rc && userRecord.recordId != 0) { // success
            CMTracer.info(R_TAG, "user.id=======" + userRecord.recordId);
            // The new row id becomes the current user id in preferences.
            AppPreferences.putInt2("currentUserId", userRecord.recordId, SetupPasswordActivity.this);

            AppPreferences.putString2(AppPreferences.loginPasswordTypeKey, passwordType, SetupPasswordActivity.this);
            SoftKeyboardUtil.applyPasswordRule(passwordType, this);
            // Runs after the save, because the key is filed under the new record id.
            keyChain.addFirstUserKey(userRecord.recordId);

            accountInfo.nickName = userName;
            accountInfo.deleteProfile(this); // the registered account's profile replaces the vault user's row
            accountInfo.saveProfileToDb(this);
            // The plain password is kept in a static session field for later use.
            AppSession.currentPassword = userPassword;

            CryptoUtil util = new CryptoUtil();
            util.saveMyKeys(this);
            return rc;
        }
        return false;
    }

    public final void loginAndSaveUser(String userPassword, String passwordValidation) {
        // The country is set before saveFirstUser, which saves the profile to the database.
        accountInfo.setAddressCountry(countryInfo);
        boolean saveFirstUserSuccess = saveFirstUser(userPassword, passwordValidation);
        // A failed save stops here with no dialog, and the progress dialog stays showing.
        if (!saveFirstUserSuccess) {
            EventTracker.trackEvent(this, "Register", "Register_SetupPassword_SaveFirstUser_Fail", null, 0L);
            CMTracer.debug(R_TAG, "saveUser fail");
            return;
        }

        updateUserInfo();
        // Local setup runs for the current user id: albums, document and temp folders, default
        // chat settings, then preference resets and default lock screens.
        createDefaultAlbums(AppSession.getInstance().getCurrentUserId());
        createUserDirs(AppSession.getInstance().getCurrentUserId());
        createTempDirs(AppSession.getInstance().getCurrentUserId());
        ChatSettingsDao.insertDefaultSettings(this, AppSession.getInstance().getCurrentUserId());
        // A new user starts without any earlier launch key.
        LaunchKeyStore.clearLaunchKey(this);
        AppPreferences.putBoolean2("directLogin", false, SetupPasswordActivity.this);
        AppPreferences.putBoolean2("enterValut", false, SetupPasswordActivity.this);
        AppPreferences.putInt2("audioNumber", 0, SetupPasswordActivity.this);
        // registration time
        AppPreferences.putString2("RegistTime", DateUtil.formatDate(new Date(System.currentTimeMillis())), SetupPasswordActivity.this);
        AppPreferences.putBoolean2("showTip", false, SetupPasswordActivity.this);
        LockScreenTable.clearLockScreen(SetupPasswordActivity.this);
        LockScreenTable.insertDefaultLockScreens(SetupPasswordActivity.this);

        LargeFileCrypto.ensureCacheDir();

        LoginCmd c = new LoginCmd();
        // Logs in with presence 2, an empty presence message, and cookie and tag both 0.
        c.enum_PRESENCE = 2;
        c.presenceMessage = "";
        accountInfo.verified = true;
        clientInstance.Login(0L, 0, c);

        EventTracker.trackEvent(this, "Login", "Login", null, 0L);
        EventTracker.trackEvent(this, "Register", "Register_SetupPassword_Login", null, 0L);

        String phoneNumber = accountInfo.mobile;
        if (!StringHelper.isBlank(phoneNumber)) {
            // The contact-upload user id is stored only when the profile has a mobile number.
            AppPreferences.putInt2("uploadContactsUserId", appSession.getCurrentUserId(), SetupPasswordActivity.this);
        }

        // syncContacts posts message 5 when done, and the handler then opens the next screen and
        // finishes this one.
        syncContacts();
        SuperPasswordUtils.protectMainPassword(userPassword, clientInstance);
        FileUtils.refreshLoginState(this);
    }

    /**
     * Makes the nickname field focusable and gives it the initial focus.
     */
    public final void focusNameInput() {
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();
    }

    /**
     * @param connectInfo
     */
    public void handleLoginResult(Bundle connectInfo) {
        // Proceeds only when the bundle exists and both ids are above 0, so a userID of 0 ends the
        // flow here with nothing shown. The "" + concatenation stores a null domainName or
        // phoneCode as "null".
        if (connectInfo != null) {
            long userId = connectInfo.getLong("userID");
            long publicUserId = connectInfo.getLong("publicUserID");
            if (userId > 0 && publicUserId > 0) {
                accountInfo.publicUserId = publicUserId;
                accountInfo.userId = userId;
                Jucore.myUserId = userId;
                AppPreferences.putString2("domainName", "" + countryInfo.domainName, this);
                AppPreferences.putString2("phoneCode", "" + countryInfo.phoneCode, this);
                SettingDao.saveSetting("domainName", "" + countryInfo.domainName, this);
                SettingDao.saveSetting("phoneCode", "" + countryInfo.phoneCode, this);
                loginAndSaveUser(password, confirmPassword);
            }
        }
    }

    /**
     * Package-private so PermissionRetryCallback in this package can call it; both result
     * callbacks are empty, so a grant or denial here changes nothing.
     */
    void requestPermissionsFromGuide(String[] permissions) {
        EventTracker.trackEvent(this, "permission", "permission_click_allow_access_in_guide_permission_setuppasswordview", null, 0L);
        requestPermissions("SetupPasswordActivity", "loading", true, permissions,
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult grantedResult) {
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult deniedResult, boolean allDenied) {
                    }
                });
    }

    public final void moveCursorToEnd(EditText editText) {
        if (editText != null) {
            editText.setSelection(editText.getText().toString().length());
        }
    }

    /**
     * activatingDevice is set before sending, so the handler accepts the result message; a
     * non-blank push token also sets AppSession.isPremium.
     */
    private void activateDevice(int activeCode) {
        ActivationCmd ativationCmd = new ActivationCmd();

        ativationCmd.confirmCode = activeCode;
        ativationCmd.enum_pushProvider = PushTokenManager.pushProvider;
        String pushToken = PushTokenManager.currentPushToken();
        ativationCmd.pushMsgToken = pushToken;
        activatingDevice = true;
        if (!StringHelper.isBlank(pushToken)) {
            AppSession.isPremium = true;
        }
        clientInstance.ActivationDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), ativationCmd);
        EventTracker.trackEvent(this, "Register", "Register_SetupPassword_ActivationDevice", null, 0L);
        Analytics.logEvent("register", "newUserRegister_activeDevice");
    }

    /**
     * The set action is always registered, the modify action only in the ad and new-password
     * flows; the receiver is not exported and onDestroy unregisters it.
     */
    private void registerSuperPasswordReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");
        if (isSuperPasswordFlow()) {
            filter.addAction("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
        }
        PhoneUtils.registerNotExportedReceiver(this, superPasswordReceiver, filter);
    }

    /**
     * Handles set and modify results for the super password; a missing errCode reads as -1 and
     * falls into the failure branch.
     */
    public BroadcastReceiver superPasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
                int errorCode = intent.getIntExtra("errCode", -1);
                CMTracer.debug("SetupPasswordActivityLog", "logActivate ACTION_SETUP_SUPPER_PASSWORD_REWRITE " + errorCode);
                switch (errorCode) {
                    case 0:
                    // 80860 is handled exactly like 0: flags are saved and the flow moves on to
                    // login.
                    case 80860:
                        SettingDao.saveBooleanSetting(AppPreferences.hasSuperPasswordKey,
                                true,
                                AppSession.getInstance().getContext());
                        SuperPasswordUtils.setNewSetSuperPasswordProcess(true);
                        SuperPasswordUtils.setLoginPasswordSuperFlag(true);
                        // The activation flow logs in directly, while registration first takes the
                        // ids from the activation result bundle.
                        if (SetupPasswordActivity.this.originActivity != null && SetupPasswordActivity.this.originActivity.equals("ActivateActivity")) {
                            SetupPasswordActivity.this.loginAndSaveUser(SetupPasswordActivity.this.password, SetupPasswordActivity.this.confirmPassword);
                        } else {
                            handleLoginResult(SetupPasswordActivity.this.resultBundle);
                        }
                        EventTracker.trackEvent(SetupPasswordActivity.this, "bind email", "\u6ce8\u518c\u6210\u529f", null, 0L);
                        EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_SetSuperPassword_Success", null, 0L);
                        Analytics.logEvent("register", "register_account_finish");
                        SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, true, SetupPasswordActivity.this);
                        break;
                    case 80862:
                        // For 80862 the activation flow still logs in; every other flow shows the
                        // failure dialog.
                        if (SetupPasswordActivity.this.originActivity != null && SetupPasswordActivity.this.originActivity.equals("ActivateActivity")) {
                            SetupPasswordActivity.this.loginAndSaveUser(SetupPasswordActivity.this.password, SetupPasswordActivity.this.confirmPassword);
                        } else {
                            if (SetupPasswordActivity.this.progressDialog != null && SetupPasswordActivity.this.progressDialog.isShowing()) {
                                SetupPasswordActivity.this.progressDialog.dismiss();
                            }
                            showTipDialog(DIALOG_TYPE_SET_SUPER_PASSWORD_FAILED_TIPS);
                        }
                        break;
                    default:
                        CMTracer.info("SetupPasswordActivity", "errorCode = " + errorCode);
                        if (SetupPasswordActivity.this.progressDialog != null && SetupPasswordActivity.this.progressDialog.isShowing()) {
                            SetupPasswordActivity.this.progressDialog.dismiss();
                        }
                        showTipDialog(DIALOG_TYPE_SET_SUPER_PASSWORD_FAILED_TIPS);
                        EventTracker.trackEvent(SetupPasswordActivity.this, "bind email", "\u6ce8\u518c\u65f6\u8bbe\u7f6e\u8d85\u7ea7\u5bc6\u7801\u63a5\u53e3\u8fd4\u56de\u5931\u8d25", null, 0L);
                        EventTracker.trackEvent(SetupPasswordActivity.this, "Register", "Register_SetupPassword_SetSuperPassword_Fail", String.valueOf(errorCode), 0L);
                        break;
                }
            } else if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE".equals(intent.getAction()) && SetupPasswordActivity.this.isSuperPasswordFlow()) {
                int errorCode = intent.getIntExtra("errCode", -1);
                CMTracer.debug("SetupPasswordActivityLog", "logActivate \u4fee\u6539\u5bc6\u7801\u540e\u8c03\u7528 ACTION_MODIFY_SUPPER_PASSWORD_REWRITE errorCode:" + errorCode);
                switch (errorCode) {
                    case 80865:
                        long leftExpiredTime = intent.getIntExtra("extra_left_hour",
                                -1);
                        // Seconds become whole hours rounded up: 7200 gives 2, 3601 gives 2, and
                        // the default -1 gives ceil(-0.0003), which is 0.
                        double requireHourDouble = (double) leftExpiredTime / 3600;
                        int requireHour = (int) Math.ceil(requireHourDouble);
                        SetupPasswordActivity.this.remainingHours = requireHour;
                        SetupPasswordActivity.this.showExitDialog();
                        break;
                    case 80853:
                        SetupPasswordActivity.this.showExitDialog();
                        break;
                    case 0:
                        // On success the login info and password are saved and the key upload
                        // starts on its own thread before the local password change finishes the
                        // screen.
                        LoginInfoStore.save(SetupPasswordActivity.this, AppSession.getInstance().loginInfo);
                        AppSession.getInstance();
                        AppSession.currentPassword = SetupPasswordActivity.this.password;

                        SetupPasswordActivity.this.token = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, SetupPasswordActivity.this);
                        KeyUploadThread uploadThread = new KeyUploadThread(SetupPasswordActivity.this, AppSession.getInstance()
                                .region, SetupPasswordActivity.this.token);
                        uploadThread.start();

                        SetupPasswordActivity.this.doConfirmLocalChange();
                        break;
                }
            }
        }
    };

    /**
     * Uses the hiddenBackBtn value that initData loaded.
     */
    public final void hideBackButtonIfHidden() {
        if (hiddenBackBtn) {
            View backBtn = findViewById(ResourceIds2.back_button);
            backBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The first time, isFirstLogin is cleared before the system request so later visits take the
     * guide branch; a denial reaches StoragePermissionCallback, which shows the guide. When
     * requestPermissions returns true the method returns at once, otherwise it logs the
     * first-request event.
     */
    public final void requestStoragePermission() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        boolean isFirstLogin = AppPreferences.getBooleanDefaultTrue("isFirstLogin", SetupPasswordActivity.this);
        if (isFirstLogin) {
            AppPreferences.putBoolean2("isFirstLogin", false, SetupPasswordActivity.this);

            boolean canShow = requestPermissions("SetupPasswordActivity", "loading", true, permissions,
                    new StoragePermissionCallback(this, permissions));

            if (canShow) {
                return;
            }
            EventTracker.trackEvent(this, "permission", "permission_show_sys_first_permission_in_setuppasswordview", null, 0L);

        } else {
            // From the second visit on the guide is shown directly, and confirming it requests the
            // same permission.
            showPermissionGuide(permissions, new PermissionDialog.PermissionDialogCallback() {
                @Override
                public void onConfirm() {
                    SetupPasswordActivity.this.requestPermissionsFromGuide(permissions);
                }
            });
        }
    }
}
