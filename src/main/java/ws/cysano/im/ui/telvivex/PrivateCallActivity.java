/*
 * Runs the screen for one outgoing or incoming PSTN call. onCreate reads the number and country
 * extras and sets up audio routing, the DTMF tone generator and the receivers. It then places the
 * call after a blocking check, or answers it, polling every 100 ms until the session is idle.
 * Call-state messages reach CallHandler, which PstnMessageHandler is pointed at, and it dispatches
 * them to the connect, end, decline, fail and verify handlers; connect starts a one-second timer
 * that posts the elapsed time back through the same handler. The end paths run returnToCaller,
 * broadcast the end-call action and finish; onDestroy cancels timers, restores the saved audio
 * state and clears shared session flags.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.PrivateHistoryTable;
import app.db2.CallPlanDao;

import app.locale.IdentityVerificationHelper;

import app.phone.list.KeypadAdapter2;

import app.analytics.Analytics;

import app.core2.AppSession;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.core3.BroadcastActions;

import call.alert.CallPlusManager;

import app.util.CMTracer;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.util.PhoneUtils;
import app.util.PackageUtil;

import app.resources.DimenRes;
import res.Drawables;
import resources.Ids;
import resources.Strings;
import resources.Layouts;
import res.Raws;

import app.calls.CallAlertHelper;

import app.dialog2.MessageDialog;

import app.callforward.PhoneNumberHelper;

import call.alert.CallSoundManager;

import app.solmevan.NetworkQualityEvaluator;

import pstn.call.PstnCallLogger;
import pstn.call.PstnCallManager;
import pstn.call.PstnMessageHandler;
import pstn.call.PstnSessionManager;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Handles taps on the call buttons as an OnClickListener and taps on the keypad grid as an
 * OnItemClickListener.
 */
public class PrivateCallActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String tag = "PrivateCallActivity";

    /**
     * Only "pushCall" changes behaviour: returnToCaller then relaunches MainActivity instead of
     * showing the call alert. A missing extra falls back to "none".
     */
    public String launchState = "none";
    public RelativeLayout nearEarLayout, awayFromEarLayout;
    public RelativeLayout callControlsLayout, dialpadLayout;
    public ImageView networkSignalIcon, endCallButton;
    public Button muteButton, speakerButton, keypadButton, chatButton;
    public TextView statusText, displayText, backButton, callInfoText;
    public GridView keypadGrid;
    public KeypadAdapter2 keypadAdapter;
    public boolean incomingCall;
    public boolean muted = false;
    public boolean speakerOn = false;
    /**
     * dialedDigits collects every keypad press for the whole call and is shown while the dialpad
     * is open; contactName is put back when the dialpad closes.
     */
    public String phoneNumber, localNumber, dialedDigits = "", contactName = "";
    /**
     * Stays 0 until the call connects, then each heartbeat tick recomputes it from callStartTime;
     * saveCallCharge, returnToCaller and the end-call click all read it.
     */
    public long callDurationSeconds;
    public ProximityController proximityController;
    public Timer pstnHeartbeatTimer, popDelayTimer, answerTimer;
    /**
     * Null until onPstnCallConnected, so saveCallCharge charges nothing for calls that never
     * connected.
     */
    public Date callStartTime;
    public final int messageWhatTime = 10;
    public CallSoundManager audioRouter;
    /**
     * Created while the activity is constructed on the main thread, so messages sent from timer
     * threads are handled on the main thread, where the views may be touched.
     */
    public Handler handler = new CallHandler(this);
    /**
     * Guards toneGenerator so playTone cannot use it while onDestroy releases it.
     */
    public Object toneLock = new Object();
    public boolean dtmfToneEnabled;
    public ToneGenerator toneGenerator;
    /**
     * Non-null while the dialog is up, which stops repeated 505 messages from stacking dialogs.
     */
    public MessageDialog verifyDialog = null;
    /**
     * Set only on the outgoing path of onCreate, so showVerifyDialog does nothing on incoming
     * calls.
     */
    public PhoneBean privatePhoneItem = null;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Timers are cancelled first so no heartbeat or answer poll runs against a destroyed
        // activity.
        if (pstnHeartbeatTimer != null) {
            pstnHeartbeatTimer.cancel();
            pstnHeartbeatTimer = null;
        }
        if (answerTimer != null) {
            answerTimer.cancel();
            answerTimer = null;
        }
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is swallowed so the rest of teardown still runs.
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Stops any playing tone and restores the audio state saved by saveAudioState in
        // initCallAudio.
        audioRouter.stopPlayback();
        audioRouter.restoreAudioState();

        // Resets the shared flags set in initCallAudio and onCreate, so other code no longer sees
        // a call page as active.
        PstnCallManager.callState = 99999;
        AppSession.getInstance().getCallStatus().callPageShowing = false;
        AppSession.getInstance().isActive = false;
        AppSession.getInstance().isConnected = false;

        // Only incoming calls write this record, using both the remote and local numbers.
        if(incomingCall){
            new PhoneNumberHelper().saveSecretaryRecord(phoneNumber, localNumber, this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening only while the activity is in the foreground keeps the sensor off while the
        // call runs in the background.
        proximityController.stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        // startListening does nothing if a sensor is already held, so repeated resumes do not
        // register twice.
        proximityController.startListening();
    }

    /**
     * Swaps the full call layout for the near-ear layout while something is close to the proximity
     * sensor.
     */
    public class ProximityController implements SensorEventListener {
        public SensorManager sensorManager;
        public Sensor proximitySensor;
        public float maxRange;

        public ProximityController() {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        public void startListening() {
            // A non-null proximitySensor doubles as the "registered" flag; stopListening clears it
            // so the next start registers again.
            if ((sensorManager != null) && (proximitySensor == null)) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (proximitySensor != null) {
                    maxRange = proximitySensor.getMaximumRange();
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }

        public void stopListening() {
            if ((sensorManager != null) && (proximitySensor != null)) {
                sensorManager.unregisterListener(this);
                proximitySensor = null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if ((event.values == null) ||
                        (event.values.length <= 0)) {
                    return;
                }

                // Any reading below the sensor's maximum range counts as near. For example, with a
                // maximum of 5.0, a reading of 0.0 shows the fullscreen near-ear layout and a
                // reading of 5.0 restores the normal layout.
                if (event.values[0] < maxRange) {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    nearEarLayout.setVisibility(View.VISIBLE);
                    awayFromEarLayout.setVisibility(View.GONE);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    nearEarLayout.setVisibility(View.GONE);
                    awayFromEarLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the activity only through a SoftReference; if the reference has been cleared, every
     * message is dropped.
     */
    public static class CallHandler extends Handler {
        public SoftReference<PrivateCallActivity> activityRef;

        public CallHandler(PrivateCallActivity activity) {
            activityRef = new SoftReference<PrivateCallActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrivateCallActivity activity = activityRef.get();
            if (activity != null) {
                // call state notification
                if (msg.what == 21010) {
                    CMTracer.info(tag, "message received, value - " + msg.arg1);

                    // arg1 carries the call-state code. Codes 2, 3, 5, 6, 8 and 505 go to their
                    // handlers and every other value is ignored.
                    switch (msg.arg1) {
                        case 2:
                            activity.onPstnCallConnected();
                            break;
                        case 3:
                            activity.onPstnCallEnd();
                            break;
                        case 5:
                            activity.showCallDeclined();
                            break;
                        case 6:
                            activity.onPstnCallFailed();
                            break;
                        case 8:
                            // Unlike the end-call button, this path ends the call and finishes at
                            // once, with no 2-second delay and no call-plan charge.
                            new PstnCallManager().endCall(true, true);
                            new PstnCallLogger().updateCallLog();
                            activity.returnToCaller();
                            BroadcastActions.sendBroadcast(BroadcastActions.briveToChatEndCall,activity);
                            activity.finish();
                            break;
                        case 505:
                            activity.showVerifyDialog();
                            break;
                        default:
                            break;
                    }
                }

                // Posted by updateCallDuration once per second; the "time" string is already
                // formatted.
                if (msg.what == activity.messageWhatTime) {
                    Bundle data = msg.getData();
                    String strTime = data.getString("time");
                    activity.statusText.setText(strTime);
                }
            }
        }
    }

    /**
     * A single receiver serves both the call-signal filter and the headset-plug filter registered
     * in registerCallReceivers.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BroadcastActions.privateCallSignal.equals(action)) {
                CMTracer.info(tag, "get call signal");
                Bundle bundle = intent.getExtras();
                // A quality of 3 shows the medium icon, 4 or more shows the strong icon, and
                // anything else shows the weak one. For example, 2 gives weak and 5 gives strong.
                int networkQulity = bundle.getInt("NetworkQulity");

                // Clears the background so only the chosen signal image is drawn.
                networkSignalIcon.setBackgroundResource(0);
                if (3 == networkQulity) {
                    networkSignalIcon.setImageResource(Drawables.signal_medium);
                } else if (networkQulity >= 4) {
                    networkSignalIcon.setImageResource(Drawables.signal_strong);
                } else {
                    networkSignalIcon.setImageResource(Drawables.signal_weak);
                }

                NetworkQualityEvaluator.showNetworkDialog(context, networkQulity);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if (intent.hasExtra("state")) {
                    // Unplugging only logs and leaves the route unchanged; plugging in selects
                    // mode 2, the same mode initCallAudio picks without Bluetooth.
                    if (intent.getIntExtra("state", 0) == 0) {
                        Log.i(tag, "cSoundManager state wired headset off");
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        Log.i(tag, "cSoundManager state wired headset on");
                        audioRouter.setAudioMode(2);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_private_call);
        findViewById(Ids.end_call_button).setOnClickListener(this);

        applyStatusBar(findViewById(Ids.call_main_layout), Color.BLACK, false);

        defaultEnabled = false;

        // The order matters. initCallAudio uses keypadGrid from findViews, and the headset branch
        // of the receiver uses audioRouter from initCallAudio.
        findViews();
        initCallAudio();
        registerCallReceivers();


        launchState = getIntent().getStringExtra("launchState");
        if (null == launchState) {
            launchState = "none";
        }

        incomingCall = getIntent().getBooleanExtra("receive", false);
        String targetCountry = getIntent().getStringExtra("targetCountryCode");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        localNumber = getIntent().getStringExtra("localNumber");
        String localCountry = getIntent().getStringExtra("localCountryCode");

        // Falls back to the formatted number when no contact matches. targetCountry must be a
        // numeric string, or Integer.parseInt throws.
        contactName = PhoneUtils.getContactNameByNumber(this,phoneNumber);
        if(contactName == null){
            contactName = PhoneUtils.formatPhoneDisplay(phoneNumber,Integer.parseInt(targetCountry));
        }
        displayText.setText(contactName);

        final String uid = String.valueOf(AppSession.getInstance().getCurrentUserId());
        if (!incomingCall) {
            callInfoText.setText(getResources().getString(Strings.outgoing_number_label) + ": " + PhoneUtils.formatPhoneDisplay(localNumber, Integer.parseInt(localCountry)));
            privatePhoneItem = CallPlanDao.getPhoneBean(uid, localNumber);
            // When the blocking dialog says to wait, onCreate returns here. No call is placed, no
            // tone or analytics are logged, and callPageShowing stays false.
            boolean requireWaiting = PhoneUtils.showBlockingDialog(this, privatePhoneItem);
            if(requireWaiting) {
                statusText.setText(Strings.call_failed);
                return;
            } else {
                statusText.setText(Strings.calling);
            }

            // Opening a call with this number marks its missed entries as read, on both the
            // outgoing and incoming paths.
            int missedCount = PrivateHistoryTable.getMissedCountByFriend(uid, phoneNumber);
            if (missedCount > 0) {
                PrivateHistoryTable.markHistoryRead(uid, phoneNumber);
            }

            // Build type 1 sends "DN1"; any other value sends "PN1".
            String buildTypeStr = "PN1";
            if(Jucore.getInstance().getClientInstance().GetBuildType() == 1)
                buildTypeStr = "DN1";
            new PstnCallManager().callOut(phoneNumber, targetCountry, localNumber, localCountry,buildTypeStr);
            audioRouter.restartResource(this, Raws.outgoing_call_tone);

            Analytics.logEvent("call", "call_view");
        } else {
            callInfoText.setText(getResources().getString(Strings.incoming_number_label) + ": " + PhoneUtils.formatPhoneDisplay(localNumber, Integer.parseInt(localCountry)));

            int missedCount = PrivateHistoryTable.getMissedCountByFriend(uid, phoneNumber);
            if (missedCount > 0) {
                PrivateHistoryTable.markHistoryRead(uid, phoneNumber);
            }

            statusText.setText(null);
            // If the session is not idle yet, the task first runs after 100 ms and then every 100
            // ms. It answers on the first tick that finds it idle, then cancels its own timer.
            if(AppSession.getInstance().isIdle){
                new PstnCallManager().answerCall();
            } else{
                CMTracer.info(tag, "answerCall delayed cause not online");
                answerTimer = new Timer("answerTimer");
                TimerTask task = new TimerTask() {
                    public void run(){
                        if(AppSession.getInstance().isIdle){
                            new PstnCallManager().answerCall();
                            answerTimer.cancel();
                        }
                    }
                };
                answerTimer.schedule(task,100,100);
            }

            Analytics.logEvent("call", "incoming_call_talk_view");
        }

        Analytics.logEvent("call", "calling_page_view");
        // Cleared again in onDestroy.
        AppSession.getInstance().getCallStatus().callPageShowing = true;
    }

    private void registerCallReceivers() {
        // Points the shared static handler at this instance, so call-state messages from
        // PstnMessageHandler reach this activity.
        PstnMessageHandler.handler = this.handler;

        IntentFilter networkFilter = new IntentFilter(BroadcastActions.privateCallSignal);
        // The call signal is registered as not exported and the headset action as exported, since
        // the system sends headset broadcasts.
        PhoneUtils.registerNotExportedReceiver(this, networkReceiver, networkFilter);

        IntentFilter sdcardFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        PhoneUtils.registerExportedReceiver(this, networkReceiver, sdcardFilter);
    }

    private void initCallAudio() {
        // These flags and skipNextUpdate are reset here at the start of every call page; onDestroy
        // clears the two session flags again.
        AppSession.getInstance().isActive = true;
        AppSession.getInstance().isConnected = true;
        PstnCallLogger.skipNextUpdate = false;

        proximityController = new ProximityController();
        CMNetworkQulityMonitor.startAlarm(PrivateCallActivity.this);

        audioRouter = CallSoundManager.getInstance();
        // Saves the current audio state; onDestroy restores it with restoreAudioState.
        audioRouter.saveAudioState();
        // A Bluetooth headset gives mode 9; both other branches choose mode 2.
        if (CallSoundManager.isBluetoothHeadsetConnected()) {
            audioRouter.setAudioMode(9);
        } else if (audioRouter.isHeadsetPlugged()) {
            audioRouter.setAudioMode(2);
        } else {
            audioRouter.setAudioMode(2);
        }

        // Twelve keys, matching the indices 0–11 that onItemClick and playKeyTone map to digits.
        keypadAdapter = new KeypadAdapter2(this, 12);
        keypadGrid.setAdapter(keypadAdapter);
        keypadGrid.setOnItemClickListener(this);

        // Follows the system "tone when dialing" setting and treats a missing value as on.
        dtmfToneEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1);
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    // The ToneGenerator constructor can throw RuntimeException; the generator then
                    // stays null and playTone returns without sound.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    CMTracer.error(tag, "Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
    }

    private void findViews() {
        // The main call layout is the "away from ear" view that the proximity listener swaps with
        // nearEarLayout.
        awayFromEarLayout = findViewById(Ids.call_main_layout);
        nearEarLayout = findViewById(Ids.near_ear_layout);

        callControlsLayout = findViewById(Ids.call_controls_layout);
        networkSignalIcon = findViewById(Ids.network_signal_icon);
        muteButton = findViewById(Ids.mute_button);
        muteButton.setOnClickListener(this);
        // Mute stays disabled until onPstnCallConnected enables it.
        muteButton.setEnabled(false);
        speakerButton = findViewById(Ids.speaker_button);
        speakerButton.setOnClickListener(this);
        keypadButton = findViewById(Ids.keypad_button);
        keypadButton.setOnClickListener(this);
        chatButton = findViewById(Ids.chat_button);
        chatButton.setOnClickListener(this);

        statusText = findViewById(Ids.status_text);
        displayText = findViewById(Ids.display_text);

        dialpadLayout = findViewById(Ids.dialpad_layout);
        endCallButton = findViewById(Ids.dialpad_end_call);
        endCallButton.setOnClickListener(this);
        backButton = findViewById(Ids.dialpad_back);
        backButton.setOnClickListener(this);
        keypadGrid = findViewById(Ids.keypad_grid);
        callInfoText = findViewById(Ids.call_info_text);
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so the call keeps running.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Ids.mute_button) {
            muted = !muted;
            // Passes the new muted flag, after the toggle, to the session manager.
            new PstnSessionManager().setStreamActive(muted);

            if (muted) {
                muteButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.mute_on, 0, 0);
            } else {
                muteButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.mute_off, 0, 0);
            }
        } else if (view.getId() == Ids.speaker_button) {
            // Speaker can only be toggled without a bluetooth or wired headset
            if (!CallSoundManager.isBluetoothHeadsetConnected() && !audioRouter.isHeadsetPlugged()) {
                speakerOn = !speakerOn;
                if (speakerOn) {
                    // Mode 0 is used when the speaker is turned on; turning it off returns to mode
                    // 9 or mode 2.
                    audioRouter.setAudioMode(0);
                    speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.speaker_on, 0, 0);
                } else {
                    if (CallSoundManager.isBluetoothHeadsetConnected()) {
                        audioRouter.setAudioMode(9);
                    } else {
                        audioRouter.setAudioMode(2);
                    }
                    speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.speaker_off, 0, 0);
                }
            }
        } else if (view.getId() == Ids.keypad_button) {
            // The listener removes itself on its first layout pass, so the spacing is computed
            // once, from the grid's real height.
            keypadGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    PrivateCallActivity.this.keypadGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Compute some values required for dialpad layout.
                    final float dialpadHeight = keypadGrid.getHeight();
                    final float keypadEntryHeight =
                            getResources().getDimension(DimenRes.keypad_key_height);
                    // Rows equal count/3, and the leftover height is split across the gaps between
                    // rows. For example, 12 keys give 4 rows; with an 800 px grid and 160 px keys,
                    // (800 − 640) / 3 = 53.3, set as 53 px.
                    float verticalSpacing = (dialpadHeight -
                            (keypadEntryHeight * (keypadAdapter.getCount() / 3))) /
                            ((keypadAdapter.getCount() / 3) - 1);
                    keypadGrid.setVerticalSpacing((int) verticalSpacing);
                }
            });
            callControlsLayout.setVisibility(View.GONE);
            networkSignalIcon.setVisibility(View.VISIBLE);
            dialpadLayout.setVisibility(View.VISIBLE);
            // Reopening the dialpad shows the digits already sent during this call.
            if (dialedDigits.length() > 0) {
                displayText.setText(dialedDigits);
            }
        } else if (view.getId() == Ids.chat_button) {
            Intent intent = new Intent(this,ChatListViewActivity.class);
            intent.putExtra("groupType", 10);
            intent.putExtra("groupId", getIntent().getStringExtra("phoneNumber"));
            // localNumber must be numeric, or Long.parseLong throws before the chat opens.
            intent.putExtra("myBriveTo",Long.parseLong(localNumber));
            intent.putExtra("from", false);
            intent.putExtra("fromPhoneActivity", "fromBriveToActivity");
            startActivity(intent);
        } else if (view.getId() == Ids.dialpad_back) {
            callControlsLayout.setVisibility(View.VISIBLE);
            networkSignalIcon.setVisibility(View.VISIBLE);
            dialpadLayout.setVisibility(View.GONE);
            displayText.setText(contactName);
        } else if (view.getId() == Ids.end_call_button || view.getId() == Ids.dialpad_end_call) {
            new PstnCallManager().endCall(true, true);
            new PstnCallLogger().updateCallLog();
            // Set after this page has updated the log; initCallAudio sets it back to false on the
            // next call page.
            PstnCallLogger.skipNextUpdate = true;
            // Charges the call plan before returnToCaller reads callDurationSeconds for the alert.
            saveCallCharge();
            returnToCaller();
            BroadcastActions.sendBroadcast(BroadcastActions.briveToChatEndCall,this);
            if (!incomingCall) {
                // Outgoing calls reset the alert only if they lasted at least one second; incoming
                // calls always reset it.
                if (callDurationSeconds > 0) {
                    CallAlertHelper.resetAlert(this);
                }
                Analytics.logEvent("call", "call_pstn_caller_talking_endCall");
            } else {
                Analytics.logEvent("call", "call_pstn_callee_talking_endCall");
                CallAlertHelper.resetAlert(this);
            }

            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        playKeyTone(index);
        // The digit comes from the adapter item, so the display text follows the adapter's labels.
        dialedDigits += keypadAdapter.getItem(index).digit;
        displayText.setText(dialedDigits);

        // Indices 0–8 send "1"–"9", 9 sends "*", 10 sends "0" and 11 sends "#". For example, index
        // 4 sends "5".
        if (index <= 8) {
            new PstnCallManager().sendCallSignal(String.valueOf(index + 1));
        } else if (index == 9) {
            new PstnCallManager().sendCallSignal("*");
        } else if (index == 10) {
            new PstnCallManager().sendCallSignal("0");
        } else if (index == 11) {
            new PstnCallManager().sendCallSignal("#");
        }
    }

    private void playKeyTone(int index) {
        // Uses the same index order as onItemClick; an index outside 0–11 plays the tone for 1.
        switch (index) {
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
            case 9:
                playTone(ToneGenerator.TONE_DTMF_S);
                break;
            case 10:
                playTone(ToneGenerator.TONE_DTMF_0);
                break;
            case 11:
                playTone(ToneGenerator.TONE_DTMF_P);
                break;
            default:
                playTone(ToneGenerator.TONE_DTMF_1);
                break;
        }
    }

    public final void onPstnCallConnected() {
        Analytics.logEvent("call", "call_connected_su");
        CMTracer.info(tag, "***pstn call established***");
        // The reference time for every heartbeat and for saveCallCharge.
        callStartTime = new Date();

        muteButton.setCompoundDrawablesWithIntrinsicBounds(0, Drawables.mute_off, 0, 0);
        muteButton.setEnabled(true);

        pstnHeartbeatTimer = new Timer("pstnHeartbeatTimer");
        TimerTask task = new TimerTask() {
            public void run() {
                updateCallDuration();
            }
        };
        // Runs at once and then every 1000 ms on the timer's own thread, which is why
        // updateCallDuration posts to the handler instead of setting text itself.
        pstnHeartbeatTimer.schedule(task, 0, 1000);
    }

    private void updateCallDuration() {
        Message message = this.handler.obtainMessage();
        message.what = messageWhatTime;

        Date callEndTime = new Date();
        // Integer division truncates. For example, a gap of 65400 ms gives 65 seconds.
        callDurationSeconds = (callEndTime.getTime() - callStartTime.getTime()) / 1000;
        String timer = CallPlusManager.formatDuration(callDurationSeconds);
        Bundle mBundle = new Bundle();
        mBundle.putString("time", timer);
        message.setData(mBundle);
        this.handler.sendMessage(message);
    }

    private void onPstnCallEnd() {
        CMTracer.info(tag, "***pstn call end***");

        // Stops the heartbeat so callDurationSeconds freezes at the last tick before the charge is
        // saved.
        if (pstnHeartbeatTimer != null) {
            pstnHeartbeatTimer.cancel();
            pstnHeartbeatTimer = null;
        }
        statusText.setText(Strings.call_ended);

        // After 2000 ms, on the timer thread, charges the plan, runs returnToCaller, broadcasts
        // and finishes; cancelling inside run ends the timer thread after its single run.
        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask task = new TimerTask() {
            public void run() {
                popDelayTimer.cancel();
                saveCallCharge();
                returnToCaller();
                BroadcastActions.sendBroadcast(BroadcastActions.briveToChatEndCall,PrivateCallActivity.this);
                finish();
            }
        };
        popDelayTimer.schedule(task, 2000);
    }

    /**
     * Same 2-second delayed exit as onPstnCallEnd, but with no call-plan charge.
     */
    public final void onPstnCallFailed() {
        statusText.setText(Strings.call_failed);

        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask task = new TimerTask() {
            public void run() {
                popDelayTimer.cancel();
                returnToCaller();
                BroadcastActions.sendBroadcast(BroadcastActions.briveToChatEndCall,PrivateCallActivity.this);
                finish();
            }
        };
        popDelayTimer.schedule(task, 2000);
    }

    public final void playTone(int tone) {
        // No tone is played when the system dialing-tone setting is off.
        if (!dtmfToneEnabled) {
            return;
        }

        // Do nothing if the phone is in silent or vibrate mode.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        int streamType = AudioManager.STREAM_MUSIC;
        int setVolume = audioManager.getStreamVolume(streamType);
        // Writes the music stream volume back at its current level; flags 0 means no volume UI is
        // shown.
        audioManager.setStreamVolume(streamType, setVolume, 0);

        synchronized (toneLock) {
            if (toneGenerator == null) {
                CMTracer.debug(tag, "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            // Start the new tone (will stop any playing tone)
            toneGenerator.startTone(tone, 150);
        }
    }

    /**
     * Shows a toast, then leaves after 2000 ms with no call-plan charge, like onPstnCallFailed.
     */
    public final void showCallDeclined() {
        ToastUtil.showToastRes(this, Strings.call_declined);
        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask task = new TimerTask() {
            public void run() {
                popDelayTimer.cancel();
                returnToCaller();
                BroadcastActions.sendBroadcast(BroadcastActions.briveToChatEndCall,PrivateCallActivity.this);
                finish();
            }
        };
        popDelayTimer.schedule(task, 2000);
    }

    public final void showVerifyDialog() {
        // Needs no open dialog, a live activity and an outgoing call's phone item; otherwise the
        // 505 message is ignored.
        if (verifyDialog == null && !isFinishing() && privatePhoneItem != null) {
            final String verifyUrl = IdentityVerificationHelper.getInstance().buildVerificationUrl(privatePhoneItem.countryCode, String.valueOf(privatePhoneItem.providerId));
            // An empty verification URL means no dialog is shown.
            if (StringHelper.isEmpty(verifyUrl)) {
                return;
            }

            verifyDialog = new MessageDialog(this);
            verifyDialog.setCanceledOnTouchOutside(false);
            verifyDialog.setTitle(Strings.verify_dialog_title);
            verifyDialog.showMessage(Strings.verify_dialog_message);
            verifyDialog.setExtraButton(Strings.verify_dialog_button, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears the field so a later 505 can show the dialog again.
                    verifyDialog.dismiss();
                    verifyDialog = null;
                    PhoneUtils.openUrl(verifyUrl, PrivateCallActivity.this);

                    Analytics.logEvent("call", "verify_user_info_dialog_ok");
                }
            });
            verifyDialog.show();

            Analytics.logEvent("call", "verify_user_info_dialog");
        }
    }

    public void returnToCaller() {
        // For push-launched calls, clears the session and opens MainActivity, skipping the alert
        // check.
        if (null != launchState && launchState.equals("pushCall")) {
            PackageUtil.clearSession(this);
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            return;
        }

        // With no local number there is nothing to check the alert against.
        if (StringHelper.isEmpty(localNumber)) {
            return;
        }

        CallAlertHelper.showAlertIfNeeded(localNumber, callDurationSeconds, this);
    }

    public final void saveCallCharge() {
        // Calls that never connected have no start time and charge nothing.
        if (callStartTime != null) {
            Callplan callplanItem = CallPlanDao.getCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), localNumber);
            if (callplanItem != null) {
                // Whole minutes plus one. For example, 0–59 s charge 1 minute, 60 s charge 2, and
                // 125 s charge 3.
                callplanItem.usedMinutesOut += (callDurationSeconds / 60 + 1);
                CallPlanDao.saveCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), callplanItem);
            }
        }
    }
}
