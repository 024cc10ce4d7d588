/*
 * Shows the screen for an incoming private-number phone call and lets the user answer or refuse
 * it; when it was launched in a locked or push state, the user first unlocks with a passcode.
 * onCreate settles launchState, then builds the views, reads the pending call from the shared
 * AppSession and registers for network-quality and missed-call broadcasts, with uiHandler set as
 * the PSTN message handler. Passcode digits come from the on-screen keypad or the soft keyboard,
 * and every text change runs verifyPassword. A match leads to answerCall, which hands the call
 * data to PrivateCallActivity and closes this screen. terminateCall and the PSTN end message both
 * clear the shared session flags before the screen finishes.
 */
package ws.cysano.im.ui.telvivex;

import records.StatusRecord;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.analytics.Analytics;
import app.calls.CallAlertHelper;
import app.crypto2.HashChecker;
import app.crypto2.LocalKeyChain;
import app.callforward.PhoneNumberHelper;
import app.solmevan.NetworkQualityEvaluator;
import app.permission.PermissionManager;
import app.push.PushNotifier;
import app.profile.MediaRecord;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.AppStateUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import adapters.KeypadAdapter2;
import call.alert.CallSoundManager;
import crypto.CryptoUtil;
import phone.number.PhoneNumberFormatUtil;
import pstn.call.PstnCallLogger;
import pstn.call.PstnCallManager;
import pstn.call.PstnMessageHandler;
import app.db2.AppPreferences;
import app.db2.SettingDao;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;
import ws.cysano.im.ui.login_registe.ResizeLayout;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

/**
 * Implements OnClickListener itself, so a single onClick dispatches the answer, hang-up, unlock
 * and lock-panel taps by comparing view ids.
 */
public class PrivateReceiveCallActivity extends BaseActivity implements View.OnClickListener {
    public final String TAG = PrivateReceiveCallActivity.class.getSimpleName();

    public EditText passwordInput;
    public StatusRecord pstnCall;
    public TextView numberText;
    public TextView callerInfoText;
    public Button unlockButton;
    public RelativeLayout actionPanel;
    public RelativeLayout pinLayout;
    public LinearLayout callInfoLayout;
    public RelativeLayout lockPanel;
    /**
     * Compared against "none", "locked" and "pushCall". onCreate settles the final value, and
     * initViews and verifyPassword branch on it. Any other value is shown like "none" in initViews
     * and matches no branch in verifyPassword.
     */
    public String launchState = "none";
    /**
     * Set only by answerCall before it finishes. onDestroy calls saveSecretaryRecord only while
     * this is still false, so only calls left unanswered are saved there.
     */
    public boolean answered = false;

    public AppSession callManager;
    public IClientInstance clientInstance;
    public PowerManager.WakeLock wakeLock = null;

    public NumberGridView keypadGrid;
    public KeypadAdapter2 keypadAdapter;

    public ImageView networkQualityIcon;

    private void onReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(() -> PrivateReceiveCallActivity.this.onReady());
        setContentView(ResourceIdsGroupG.privateReceiveCall);
        findViewById(ResourceIds2.answerButton).setOnClickListener(this);
        findViewById(ResourceIds2.hangupButton).setOnClickListener(this);
        findViewById(ResourceIds2.hangupLayout).setOnClickListener(this);

        applyStatusBar(findViewById(ResourceIds2.resizeLayout), -16777216, false);

        defaultEnabled = false;
        // A missing extra becomes "none", so the equals calls below and in initViews always have a
        // non-null string.
        launchState = getIntent().getStringExtra("launchState");
        if (launchState == null) {
            launchState = "none";
        }
        // A "locked" launch keeps its state only while the lock screen is still shown. Any other
        // launch drops to "none" unless the session still asks for a passcode. Example: "pushCall"
        // with shouldShowPasscode false becomes "none", so initViews shows caller info without the
        // passcode pad.
        if (launchState.equals("locked")) {
            if (AppStateUtil.isLockScreenShown()) {
                launchState = "locked";
            } else {
                launchState = "none";
            }
        } else {
            AppSession session = AppSession.getInstance();
            if (!session.shouldShowPasscode()) {
                launchState = "none";
            }
        }

        // initViews must run first: initCallData writes into keypadGrid, numberText and
        // callerInfoText, which initViews looks up. The receiver registered next also writes to
        // networkQualityIcon, which initViews sets.
        initViews();
        initCallData();
        registerReceivers();

        // Clears pending notifications, then the one with id 200 as well, now that the call screen
        // is up.
        PushNotifier.cancelAllNotifications(this);
        PushNotifier.cancelNotificationById(this, 200);

        CallSoundManager.getInstance().playMyRingtone(this);

        AppSession callManager = AppSession.getInstance();

        // Marks the image cache as active for this call. terminateCall and the handler's end
        // message set it back to false.
        callManager.getImageCache().agentActive = true;

        // track event
        Analytics.logEvent("call", "incoming_call_view");
    }

    @Override
    public void onDestroy() {
        // Stops the ringtone started in onCreate and releases the wake lock from initCallData.
        // wakeLock stays null when initCallData found no call, which is why the release is
        // guarded.
        CallSoundManager.getInstance().stopPlayback();
        if (wakeLock != null) {
            wakeLock.release();
        }

        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered.
        // One call removes both filters registered in registerReceivers.
        try {
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        // Any exception is printed and dropped so super.onDestroy still runs. If pstnCall is null,
        // reading its fields throws a NullPointerException, and that exception lands in this
        // catch.
        try {
            if (!answered) {
                PhoneNumberHelper curSecretary = new PhoneNumberHelper();
                curSecretary.saveSecretaryRecord(pstnCall.name, pstnCall.label, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        hideKeyboard(passwordInput);
    }

    /**
     * A single receiver serves both filters from registerReceivers, so it tells the two broadcasts
     * apart by their action.
     */
    public BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BroadcastActions.privateCallSignal.equals(action)) {
                Bundle bundle = intent.getExtras();
                // Bundle.getInt returns 0 for a missing key, which shows the default icon. Level 3
                // has its own icon, 4 and above share one, and anything lower uses the default;
                // for example, 5 shows networkQualityLevel4. The background is cleared first so
                // only the chosen image shows.
                int networkQulity = bundle.getInt("NetworkQulity");
                networkQualityIcon.setBackgroundResource(0);
                if (3 == networkQulity) {
                    networkQualityIcon.setImageResource(ResourceIds.networkQualityLevel3);
                } else if (networkQulity >= 4) {
                    networkQualityIcon.setImageResource(ResourceIds.networkQualityLevel4);
                } else {
                    networkQualityIcon.setImageResource(ResourceIds.networkQualityDefault);
                }
                NetworkQualityEvaluator.showNetworkDialog(context, networkQulity);
            } else if (BroadcastActions.missPstnPushCall.equals(action)) {
                terminateCall(false);
                finish();
            }
        }
    };

    /**
     * Takes the pending call from AppSession.cipherHelper. When that is null it returns early, so
     * the keypad adapter, the caller text, the quality monitor and the wake lock are never set up.
     */
    private void initCallData() {
        callManager = AppSession.getInstance();
        callManager.getImageCache().stateId = 0;
        pstnCall = callManager.cipherHelper;
        if (pstnCall == null) {
            CMTracer.debug(TAG, "pstnCallEnv is null:" + (pstnCall == null));
            return;
        }

        // Cleared for this call. terminateCall sets it back to true right after it writes the call
        // log.
        PstnCallLogger.skipNextUpdate = false;
        // start call network quality monitor
        CMNetworkQulityMonitor.startAlarm(this);

        clientInstance = Jucore.getInstance().getClientInstance();

        AppSession.getInstance().isActive = true;

        keypadAdapter = new KeypadAdapter2(this, keypadClickListener, keypadLongClickListener);
        keypadGrid.setAdapter(keypadAdapter);

        // With a valid country code in pstnCall.code, both numbers are shown raw with a "+" in
        // front; for example, name "15551234" shows as "+15551234". Otherwise the caller is looked
        // up in contacts, falling back to formatting with shortCode, and the local number is
        // formatted with code.
        if(PhoneNumberFormatUtil.isCountryCodeValid(pstnCall.code)) {
            numberText.setText(new StringBuffer("+").append(pstnCall.name).toString());
            callerInfoText.setText(getString(ResourceIds3.localNumberPrefix) +new StringBuffer("+").append(pstnCall.label).toString());
        } else {
            String name = PhoneUtils.getContactNameByNumber(this, pstnCall.name);
            if (name == null) {// not in contact
                name = PhoneUtils.formatPhoneDisplay(pstnCall.name, pstnCall.shortCode);
            }
            numberText.setText(name);
            callerInfoText.setText(getString(ResourceIds3.localNumberPrefix)
                            + PhoneUtils.formatPhoneDisplay(pstnCall.label, pstnCall.code));
        }

        CMTracer.debugLog(TAG, "logPush initData:" + pstnCall.label + " " + pstnCall.code, false);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on while the call rings. The
        // lock is held until onDestroy releases it and is tagged with this class's canonical name.
        wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK,
                this.getClass().getCanonicalName());
        wakeLock.acquire();
    }

    private void registerReceivers() {
        // Points the static PstnMessageHandler.handler at this screen's uiHandler. terminateCall
        // and the handler's own end message set it back to null.
        PstnMessageHandler.handler = uiHandler;
        IntentFilter filter = new IntentFilter(BroadcastActions.privateCallSignal);
        IntentFilter missedCallFilter = new IntentFilter(BroadcastActions.missPstnPushCall);
        PhoneUtils.registerNotExportedReceiver(this, callStateReceiver, filter);
        PhoneUtils.registerNotExportedReceiver(this, callStateReceiver, missedCallFilter);
    }

    private void initViews() {
        actionPanel = (RelativeLayout)findViewById(ResourceIds2.actionPanel);
        pinLayout = (RelativeLayout) findViewById(ResourceIds2.pinLayout);
        callInfoLayout = (LinearLayout) findViewById(ResourceIds2.callInfoLayout);
        networkQualityIcon = (ImageView) findViewById(ResourceIds2.networkQualityIcon);
        lockPanel = (RelativeLayout) findViewById(ResourceIds2.lockPanel);
        lockPanel.setOnClickListener(this);
        // Locked and push launches show the passcode pad, the quality icon and lockPanel, and a
        // tap on lockPanel ends the call. Every other launch shows only the caller info.
        if (launchState.equals("locked") || launchState.equals("pushCall")) {
            pinLayout.setVisibility(View.VISIBLE);
            callInfoLayout.setVisibility(View.GONE);
            networkQualityIcon.setVisibility(View.VISIBLE);
            lockPanel.setVisibility(View.VISIBLE);
        } else {
            pinLayout.setVisibility(View.GONE);
            callInfoLayout.setVisibility(View.VISIBLE);
            networkQualityIcon.setVisibility(View.GONE);
            lockPanel.setVisibility(View.GONE);
        }

        unlockButton = (Button)findViewById(ResourceIds2.unlockButton);
        unlockButton.setOnClickListener(this);
        passwordInput = (EditText)findViewById(ResourceIds2.passwordInput);
        passwordInput.setTypeface(Typeface.SANS_SERIF);

        passwordInput.addTextChangedListener(passwordWatcher);
        // The StrongPassword setting picks the entry mode. When it is true, the action panel is
        // hidden and the soft keyboard is raised after 1000 ms. When it is false, the field
        // refuses the soft keyboard, so only the keypad types into it. showPasswordEntry saves
        // true and the unlock button saves false.
        if (SettingDao.isSettingTrue("StrongPassword", this)) {
            unlockButton.setVisibility(View.VISIBLE);
            actionPanel.setVisibility(View.GONE);
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    showKeyboard(passwordInput);
                }
            }, 1000);
        } else {
            unlockButton.setVisibility(View.GONE);
            SoftKeyboardUtil.disableSoftInputOnFocus(this, passwordInput);
        }

        keypadGrid = (NumberGridView)findViewById(ResourceIds2.keypadGrid);
        numberText = (TextView)findViewById(ResourceIds2.numberText);
        callerInfoText = (TextView)findViewById(ResourceIds2.callerInfoText);

        // Listen for layout resizes to show or hide the unlock button
        ResizeLayout resizeLayout = (ResizeLayout)findViewById(ResourceIds2.resizeLayout);
        resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // A shrinking height, for example 1920 to 1100, sends 112, which shows
                // unlockButton. An equal or larger height sends 111, which hides it. Only the what
                // code is passed on, because sendEmptyMessage carries nothing else.
                if (h < oldh) // keyboard pull up
                {
                    Message msg = new Message();
                    msg.what = 112;
                    uiHandler.sendEmptyMessage(msg.what);
                } else {
                    Message msg = new Message();
                    msg.what = 111;
                    uiHandler.sendEmptyMessage(msg.what);
                }
            }
        });
    }

    /**
     * Only afterTextChanged acts, and it reads the whole field rather than the edited span. Every
     * keypad insert or delete, every keyboard edit and the long-press clear therefore run
     * verifyPassword.
     */
    public TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String passwordString = passwordInput.getText().toString();
            verifyPassword(passwordString);
        }
    };

    /**
     * Edits the field at the cursor. The text is split at getSelectionEnd, the key's tag is
     * inserted or the character before the cursor is removed, and the cursor moves to match.
     * Example: "1234" with the cursor at 2 and key "9" gives "12934" with the cursor at 3, while
     * "delete" gives "134" with the cursor at 1.
     */
    public View.OnClickListener keypadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String value = (String)v.getTag();

            StringBuffer buffer = new StringBuffer();
            StringBuffer buffer2 = new StringBuffer();

            int startPos = passwordInput.getSelectionEnd();
            int textLength = passwordInput.getText().length();
            String preString = passwordInput.getText().toString().substring(0, startPos);
            String postString = "";
            if (textLength > startPos) {
                postString = passwordInput.getText().toString().substring(startPos, textLength);
            }
            buffer.append(preString);
            // The "down" key switches to soft-keyboard entry instead of typing anything.
            if (value.equals("down")) {
                showPasswordEntry();

            } else if (value.equals("delete")) {
                // At cursor position 0 there is nothing before the cursor, so delete leaves the
                // text as it is and setSelection(0) runs unchanged.
                if (preString.length() > 0) {
                    preString = buffer.substring(0, buffer.length() - 1);
                    buffer.setLength(0);
                    buffer.append(preString);
                    if (startPos > 0) {
                        startPos--;
                    }
                    buffer2.append(buffer.toString()).append(postString);
                    passwordInput.setText(buffer2.toString());
                }
            } else {
                // A digit is added only while the text is shorter than the field's maximum length.
                // At the limit the key is ignored and the cursor stays where it was.
                if (FileUtils.getMaxLength(passwordInput) > textLength) {
                    buffer.append(value);
                    buffer2.append(buffer.toString()).append(postString);
                    startPos++;
                    passwordInput.setText(buffer2.toString());
                }
            }
            // we set OnTextChangeListener, And we will verify password when the callback method TextChanged is called
            // so we don't need to call "verifyPassword()" here.
            passwordInput.setSelection(startPos);
        }
    };


    /**
     * A long press on delete clears the whole field, which in turn runs verifyPassword through the
     * watcher. Returning false reports the long press as not handled.
     */
    public View.OnLongClickListener keypadLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String value = (String)v.getTag();
            if (value != null && value.equals("delete")) {
                passwordInput.setText("");
            }
            return false;
        }
    };

    /**
     * Runs on the thread that created it. 111 and 112 come from the resize listener, 18 comes from
     * showPasswordEntry, and 21010 comes through PstnMessageHandler.handler.
     */
    public Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 111) {
                if (unlockButton != null) {
                    unlockButton.setVisibility(View.GONE);
                }
            } else if (msg.what == 112) {
                if (unlockButton != null) {
                    unlockButton.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 18) {
                unlockButton.setVisibility(View.VISIBLE);
                actionPanel.setVisibility(View.GONE);
            } else if (msg.what == 21010) {
                CMTracer.debug(TAG, "message received, value - " + msg.arg1);
                // Only arg1 3 acts; any other value is just logged. It clears the same session
                // flags as terminateCall but sends no refuse request, writes no call log and does
                // not disconnect. The elapsed time passed to the alert uses integer division: a
                // call created 45,800 ms ago gives 45 seconds.
                if (msg.arg1 == 3) {
                    CallSoundManager.getInstance().restoreAudioState();
                    AppSession.getInstance().getImageCache().agentActive = false;
                    AppSession.getInstance().isActive = false;
                    hideKeyboard(passwordInput);
                    if (pstnCall != null) {
                        CallAlertHelper.showAlertIfNeeded(pstnCall.label, (System.currentTimeMillis() - pstnCall.createdAt) / 1000, PrivateReceiveCallActivity.this);
                    }
                    PstnMessageHandler.handler = null;
                    PrivateReceiveCallActivity.this.finish();
                }
            }

        }
    };

    private void hideKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while the input method manager reports itself active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    private void showKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Switches to soft-keyboard entry. The action panel is hidden, and after 100 ms the keyboard
     * is raised and message 18 is queued for another 100 ms, which again shows unlockButton and
     * hides actionPanel. Saving StrongPassword as true makes initViews start in this mode next
     * time.
     */
    private void showPasswordEntry() {
        actionPanel.setVisibility(View.GONE);
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                SoftKeyboardUtil.showKeyboard(passwordInput, PrivateReceiveCallActivity.this);
                uiHandler.sendEmptyMessageDelayed(18, 100);
            }
        }, 100);
        unlockButton.setVisibility(View.VISIBLE);
        SoftKeyboardUtil.enableSoftInputOnFocus(this, passwordInput);
        SettingDao.saveBooleanSetting("StrongPassword", true, this);
    }

    /**
     * True only when the session's isIdle flag is false and userStatus is 0; the background thread
     * in verifyPassword connects only then.
     */
    private boolean isCallIdle() {
        callManager = AppSession.getInstance();
        return !callManager.isIdle && callManager.userStatus == 0;
    }

    private void verifyPassword(String password) {
        if (callManager == null) {
            callManager = AppSession.getInstance();
        }
        // Sets the session active on every text change, before the length checks. Input under 4
        // characters stops here; for example, "123" returns and "1234" goes on to
        // HashChecker.resolveEntry.
        callManager.isActive = true;

        if (StringHelper.isEmpty(password)) {
            return;
        }

        if (password.length() < 4) {
            return;
        }

        HashChecker checker = new HashChecker();
        MediaRecord record = checker.resolveEntry(password);

        // In a "locked" launch, any entry that resolveEntry returns answers the call and
        // broadcasts signinEndCall. A "pushCall" launch also requires LocalKeyChain.verifyPassword
        // to accept the password against record.data.
        if (launchState.equals("locked")) {
            if (record != null) {
                hideKeyboard(passwordInput);
                answerCall();
                BroadcastActions.sendBroadcast(BroadcastActions.signinEndCall, this);
            }
        } else if (launchState.equals("pushCall")) {
            callManager = AppSession.getInstance();
            LocalKeyChain keyChain = new LocalKeyChain();
            if (record != null) {
                if (keyChain.verifyPassword(password, record.data)) {
                    // While the microphone permission is missing (plus storage before Android 13),
                    // requestPermissions returns false and the method stops. onGranted reruns
                    // verifyPassword with the same password, so the whole check repeats once the
                    // permission arrives.
                    if(!requestPermissions("PrivateReceiveCallActivityCheckoutPassword", "microphone", true, PermissionManager.isAndroid13OrLater() ? new String[]{Manifest.permission.RECORD_AUDIO} :
                            new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted(PermissionManager.PermissionResult result) {
                            verifyPassword(password);
                        }

                        @Override
                        public void onDenied(PermissionManager.PermissionResult result, boolean isBystanderRequest) {
                        }
                    })){
                        return;
                    }
                    // Loads the matched account before answering: its keys, the saved current user
                    // id, the reloaded key sets, the friend list and the saved password state.
                    keyChain.initKeys(record.recordId);
                    AppPreferences.putInt2("currentUserId", record.recordId, this);
                    callManager.isLoaded = true;
                    hideKeyboard(passwordInput);
                    CryptoUtil cryptoUtil = new CryptoUtil();
                    cryptoUtil.reloadKeys(this);
                    cryptoUtil.reloadAESKeys(this);
                    AppSession.getInstance().reloadFriends();
                    callManager = AppSession.getInstance();
                    FileUtils.savePasswordState(true, password, PrivateReceiveCallActivity.this);
                    // The server connection and initAll run on their own thread so answerCall is
                    // not held back. Exceptions from initAll are printed and dropped.
                    new Thread() {
                        @Override
                        public void run() {
                            // A connection is tried only while the session is paused and
                            // isCallIdle holds. initAll runs in every case.
                            if (callManager.isPaused) {
                                if (isCallIdle()) {
                                    connectToServer();
                                }
                            }
                            try {
                                callManager.initAll();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }.start();
                    // Runs straight after starting the thread, without waiting for it to finish.
                    answerCall();
                }
            }
        }
    }

    private void connectToServer() {
        callManager = AppSession.getInstance();
        clientInstance = Jucore.getInstance().getClientInstance();

        // userStatus is 3 while pinging. It becomes 1 and the client connects to the best server
        // on errorCode 0, and it becomes 0 on -1. On -2 it becomes 0 only when no network is
        // available. Any other code, or -2 with a network, leaves it at 3.
        callManager.userStatus = 3;

        PingRespond pingRespond;
        pingRespond = clientInstance.Ping(12000);
        if (pingRespond.errorCode == 0) {
            callManager.userStatus = 1;
            clientInstance.Connect(pingRespond.bestServerPing,
                    pingRespond.nPort);
        } else if (pingRespond.errorCode == -1) {
            callManager.userStatus = 0;
        } else if (pingRespond.errorCode == -2) {
            if (!FileUtils.isNetworkAvailable(this)) {
                callManager.userStatus = 0;
            }
        }
    }

    public void disconnectPushCall() {
        // Only a "pushCall" launch disconnects the client, resets the session flags and clears the
        // session data. Other launches leave everything as it is.
        if (launchState.equals("pushCall")) {
            callManager = AppSession.getInstance();
            FirebaseCrashlytics.getInstance().log("PrivateReceiveCallActivity Disconnect");
            clientInstance = Jucore.getInstance().getClientInstance();
            clientInstance.Disconnect();
            callManager.userStatus = 0;
            callManager.isIdle = false;
            callManager.isLoaded = false;
            callManager.isReady = false;
            callManager.isRegistered = false;
            callManager.isSyncEnabled = false;
            callManager.cleanAllData(false);
        }
    }

    /**
     * Ends the incoming call. byUser true also refuses it through PstnCallManager and logs countC
     * 2; false, used for a missed push or a tap on the lock panel, logs countC 0. pstnCall is
     * re-read from the session and countC is set only when it is not null.
     */
    public final void terminateCall(boolean byUser) {
        if (byUser) {
            PstnCallManager pstnCallManager = new PstnCallManager();
            pstnCallManager.refuseCurrentCall();
        }
        // callState is static and shared, so this value is seen by the rest of the PSTN code.
        PstnCallManager.callState = 99999;
        AppSession.getInstance().getImageCache().agentActive = false;
        CallSoundManager.getInstance().restoreAudioState();
        AppSession.getInstance().isActive = false;
        pstnCall = AppSession.getInstance().cipherHelper;
        if (pstnCall != null && byUser) {
            pstnCall.countC = 2;
        } else if (pstnCall != null) {
            pstnCall.countC = 0;
        }
        // Writes the call log with the countC set above, then raises skipNextUpdate, which
        // initCallData clears again for the next call.
        PstnCallLogger logger = new PstnCallLogger();
        logger.updateCallLog();
        PstnCallLogger.skipNextUpdate = true;
        disconnectPushCall();
        PstnMessageHandler.handler = null;
        hideKeyboard(passwordInput);
    }

    /**
     * Asks for the microphone permission (plus storage before Android 13) first. If it is not yet
     * granted, the method returns and onGranted calls answerCall again. Once granted, it passes
     * the caller number, both country codes as strings, the local number and launchState to
     * PrivateCallActivity. Setting answered stops onDestroy from saving a secretary record.
     */
    public final void answerCall() {
        if(!requestPermissions("PrivateReceiveCallActivityAnswerCall", "microphone", true,
                PermissionManager.isAndroid13OrLater()?new String[]{Manifest.permission.RECORD_AUDIO}:new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                answerCall();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean isBystanderRequest) {
            }
        })){
            return;
        }
        Analytics.logEvent("call", "call_pstn_incoming_call_answer");
        Intent intent = new Intent(this, PrivateCallActivity.class);
        intent.putExtra("phoneNumber", pstnCall.name);
        intent.putExtra("targetCountryCode", String.valueOf(pstnCall.shortCode));
        intent.putExtra("localCountryCode", String.valueOf(pstnCall.code));
        intent.putExtra("localNumber", pstnCall.label);
        intent.putExtra("receive", true);
        intent.putExtra("launchState", launchState);
        startActivity(intent);
        answered = true;
        hideKeyboard(passwordInput);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Leaves soft-keyboard entry. The keyboard is hidden now, and 200 ms later, on the UI
        // thread, StrongPassword is saved as false and the action panel comes back. The field
        // again refuses the soft keyboard.
        if (v.getId() == ResourceIds2.unlockButton) {
            unlockButton.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SettingDao.saveBooleanSetting("StrongPassword", false, PrivateReceiveCallActivity.this);
                            actionPanel.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 200);

            unlockButton.setVisibility(View.GONE);
            SoftKeyboardUtil.disableSoftInputOnFocus(this, passwordInput);
        } else if (v.getId() == ResourceIds2.answerButton) {
            answerCall();
        } else if (v.getId() == ResourceIds2.hangupButton || v.getId() == ResourceIds2.hangupLayout){
            terminateCall(true);
            BroadcastActions.sendBroadcast(BroadcastActions.briveToReceiveCallHangup, this);
            if (pstnCall != null) {
                CallAlertHelper.showAlertIfNeeded(pstnCall.label, (System.currentTimeMillis() - pstnCall.createdAt) / 1000, this);
                CallAlertHelper.resetAlert(this);
            }
            Analytics.logEvent("call", "call_pstn_incoming_call_refuse");
            finish();
        } else if (v.getId() == ResourceIds2.lockPanel) {
            // A tap on lockPanel ends the call without a refuse request (countC 0), yet it is
            // logged under the same refuse event as the hang-up button.
            terminateCall(false);
            Analytics.logEvent("call", "call_pstn_incoming_call_refuse");
            finish();
        }

    }

}
