/*
 * Runs the receiving side of a voice call: it rings, lets the user answer or refuse, and after
 * answering shows a running timer, call-quality hints and in-call controls. onCreate first binds
 * the views in initData, then initCall builds a "missed" call record and starts a one-second
 * heartbeat, and then it starts ringing, registers one broadcast receiver and hooks the Jucore
 * callbacks to messageHandler. A call is answered by the answer button or by typing a matching
 * password, which polls until the session is ready and then calls answerCall. The createStream
 * broadcast leads to onStreamCreated, which sets isCallAnswered and starts audio. Timer threads
 * and callbacks post to messageHandler to change views, and every ending path finishes in
 * closeActivity.
 */
package ws.cysano.im.ui.call;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calls.CallRecord;
import app.chat.view.ChatViewState;
import app.config.AppRuntime;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.crypto2.HashChecker;
import app.crypto2.LocalKeyChain;
import app.db2.AppPreferences;
import app.db2.CallLogDao;
import app.db2.FriendDao;
import app.db2.SettingDao;
import app.permission.PermissionManager;
import ws.cysano.im.R;
import app.profile.MediaRecord;
import app.util.ActivityUtil;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.HandlerRegistry;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import call.alert.CallPlusManager;
import call.alert.CallSoundManager;
import crypto.CryptoUtil;

import adapters.KeypadAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.login_registe.ResizeLayout;
import ws.cysano.im.ui.view.BaseActivity;

@SuppressWarnings("deprecation")
public class RemoteAnswerCallActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only when the unanswered heartbeat reaches 31 ticks; declineIncoming then keeps the
     * record as "missed" instead of rewriting it to "Declined".
     */
    public boolean isMiss;
    /**
     * Raised by showNetworkError and cleared by hideNetworkError; while set, quality updates and
     * onServerReconnected keep the network-error text on screen instead of the timer.
     */
    public boolean isStatusOverrode;
    /**
     * Marks that a system call put this call on hold, so that the system-call-end message (case
     * 16) toggles the hold button back.
     */
    public boolean heldBySystemCall;
    /**
     * Gate for onDisconnect: initData sets it true, and while false a lost connection starts no
     * reconnect countdown.
     */
    public boolean reconnectEnabled;
    /**
     * True from initData until the call is answered, declined, missed or ended; answerCall joins
     * the call session only while it holds, and declineIncoming sends the refuse signal only while
     * it holds.
     */
    public boolean isPending;
    /**
     * Guards the "Declined" write in declineIncoming so the call record is finished there at most
     * once; each teardown path clears it.
     */
    public boolean isRecordPending;
    /**
     * Cleared by onDisconnect and restored by onServerReconnected, so answerCall does nothing
     * while the server is unreachable.
     */
    public boolean canAnswer;
    /**
     * Set by onDisconnect; onServerReconnected reads it to restore the view, and onStreamCreated
     * reads it to resend the reconnect signal on an already answered call.
     */
    public boolean reconnecting;
    /**
     * Ten-second countdown started by onDisconnect; if onServerReconnected does not cancel it
     * first, disconnectTimeout ends the call.
     */
    public Timer disconnectTimer;
    public RelativeLayout onBtn;
    public Timer popTimer;
    public RelativeLayout answerBtn;
    /**
     * Pending round-trip failure timer; a reply handled by onRoundTripChecked cancels it,
     * otherwise it fires onRoundTripFailed.
     */
    public Timer roundTimer;
    public IClientInstance clientInstance;
    public boolean openChatActivity;
    public KeypadAdapter keypadAdapter;
    public boolean isActive;
    public GridView keypad;
    public CallMsgManage mCallMsgManage;
    public RelativeLayout incomingLayout;
    public CallPlusManager mCallPlusManager;
    public RelativeLayout connectingLayout;
    public RelativeLayout callingLayout;
    public RelativeLayout callStatePhoneNo;
    public TextView cName;
    public TextView keypadId;
    public TextView callState;
    public TextView cTime;
    public TextView cMissCall;
    public CallRecord callRecord;
    public ImageView avatar;
    public BroadcastReceiver callReceiver;
    public Friend friend;
    /**
     * Set when a round-trip reply arrives in onRoundTripChecked.
     */
    public boolean roundResponsed;
    public AnimationDrawable animationDrawable;
    public ImageView redDot;
    public EditText passwordInput;
    public ImageView speakerButton;
    /**
     * Last level from computeQualityLevel, from 0 (best) to 4, read by sendQualityMessage; it
     * stays null until the first computation.
     */
    public Integer qualityLevel;
    public ImageView muteButton;
    /**
     * Second gate, besides an idle session, that sendQualityMessage needs before it posts any
     * quality update.
     */
    public boolean readyToNotify;
    public ImageView holdButton;
    public ImageView chat;
    /**
     * Stream id delivered by the createStream broadcast; fetchNetworkStats asks for statistics of
     * this stream.
     */
    public long stream_id;
    /**
     * Loudspeaker toggle state; onStreamCreated also uses it to route audio half a second after
     * the stream starts.
     */
    public boolean isLoudspeakerPressed;
    public JuNetworkStatistics networkStatistics;
    public boolean isMutePressed;
    public Timer speakerTimer;
    public boolean isHoldOnPressed;
    public ProximitySensorListener proximitySensorListener;
    public RelativeLayout over;
    public Context appContext;
    public AppSession appSession;
    public RelativeLayout nearLayout;
    public long peerId;
    public RelativeLayout farLayout;
    public Timer answerTimer;
    public Button switchBtn;
    public Timer endButtonTimer;
    public TextView callStateName;
    public CallSoundManager soundManager;
    public TextView callStateLabel;
    /**
     * Set in onStreamCreated when the first stream is up; most branches split on it between
     * ringing-phase and in-call behaviour.
     */
    public boolean isCallAnswered;
    /**
     * Taken when the call is answered; onTimerTick measures elapsed seconds from it.
     */
    public Date startTime;
    public Date currTime;
    public Timer heartbeatTimer;
    /**
     * Whole seconds since startTime, recomputed on each heartbeat tick after answering and added
     * to the total call time by updateCallTimer.
     */
    public long seconds;
    /**
     * Heartbeat ticks counted while still ringing; at 31 the call is treated as missed.
     */
    public long scduleSeconds;
    /**
     * Count of consecutive round-trip failures: the first shows a message, the second ends the
     * call, and a reply resets it to 0.
     */
    public int roundTime;
    public boolean autoEnded;
    public boolean answerClicked;
    public AudioManager audioManager = null;
    public Vibrator vibrator = null;
    // 默认为“00:00:00”格式
    public String showTime = "00:00:00";
    public int callMode = 1;
    public int itemHeight = 56;
    public float textSize = 21.2F;
    /**
     * Seconds between an automatic or remote end and the screen closing, so the final status stays
     * visible; 3 gives a 3000 ms delay in schedulePopDelay.
     */
    public long popTimerSecond = 3L;
    /**
     * Seconds the server may stay unreachable before disconnectTimeout ends the call.
     */
    public long reConnectTime = 10L;
    /**
     * Seconds between round-trip probes after answering; the probes go out at 15, 30, 45 and so
     * on.
     */
    public int roundTripInterval = 15;
    public int repeatCount = 10;
    public float slide = 10.0F;
    /**
     * Call quality is refreshed on elapsed seconds that divide by this, so 0, 3, 6 and so on.
     */
    public int heartbeatPeriod = 3;
    /**
     * The what code for quality updates; messageHandler handles it in case 11.
     */
    public final int stateMessageWhat = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android back key not back
        addBackCallback(() -> moveToBackground());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone);
        applyStatusBar(findViewById(R.id.main_call), Color.BLACK, false);
        defaultEnabled = Boolean.FALSE;

        // Publishes this screen as the app's current activity and context, and marks the session
        // active and connected while the call screen exists; onDestroy clears the two session
        // flags.
        AppRuntime.currentActivity = this;
        AppRuntime.appContext = this;
        appContext = this;
        mCallPlusManager = CallPlusManager.getInstance();
        mCallMsgManage = CallMsgManage.getInstance();

        mCallMsgManage.setDelegate(this);
        appSession = AppSession.getInstance();
        appSession.isActive = true;
        appSession.isConnected = true;
        appSession.getImageCache().callStatus = 0;

        // Handler id 110 stays registered until closeActivity unregisters it.
        HandlerRegistry.registerHandler(110, messageHandler);

        // initData must run first: initCall writes to views (keypadId, callStateName,
        // passwordInput) and to switchBtn and keypad, which initData looks up.
        initData();
        initCall();

        // Ringing starts only after initCall has read peerId from the intent, because the sound is
        // picked per contact.
        soundManager = CallSoundManager.getInstance();
        soundManager.playSoundForContact(this, peerId);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CallPlusManager.getInstance().label = df.format(new Date());
        registerCallReceiver();
        CallPlusManager.getInstance().startCallActivity("receivecall");

        // cancel all notifications
        NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification of the app, including any incoming-call notification, now that
        // the call screen is shown.
        ns.cancelAll();

        CallPlusManager.getInstance().startCallActivity("receivecall");

        getString(R.string.mm_incoming_call);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        AppSession.getInstance().callNotified = false;
        // Wires Jucore: the session callback, and an instance callback that delivers its results
        // to messageHandler.
        clientInstance = Jucore.getInstance().getClientInstance();
        Jucore.getInstance().registSessionCallback(new SessionCallback());
        MyClientInstCallback myClientInstCallback = new MyClientInstCallback(RemoteAnswerCallActivity.this);
        // 上层必须要注册进来给jucore，这样jucore干完活才能给你。 这个handler 是引用
        myClientInstCallback.registHandler(messageHandler);
        Jucore.getInstance().registInstCallback(myClientInstCallback);
        // Built after appContext is assigned, because the listener's field initializer asks
        // appContext for the sensor service; onResume registers it.
        proximitySensorListener = new ProximitySensorListener();
    }

    @Override
    public void onDestroy() {
        // Releases what the call screen holds: restores the audio state that soundManager changed,
        // stops the answer-polling and end-button timers, clears the muted flag set in onResume,
        // and drops the receiver registered in onCreate.
        super.onDestroy();
        if (soundManager != null) {
            soundManager.restoreAudioState();
        }
        if (answerTimer != null) {
            answerTimer.cancel();
        }
        if (endButtonTimer != null) {
            endButtonTimer.cancel();
        }
        ChatViewState.mutedFlag = false;

        appSession.isActive = false;
        appSession.isConnected = false;
        unregisterReceiver(callReceiver);
        hideKeyboard(passwordInput);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys adjust STREAM_MUSIC directly and consume the event, so the default key
        // handling does not change a different stream.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            CallSoundManager.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            CallSoundManager.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            CMTracer.info("RemoteAnswerCallActivity", "******点击过home键*******");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // The muted flag is raised while the call screen is in front and lowered again in
        // onDestroy.
        ChatViewState.mutedFlag = true;
        super.onResume();
        // register returns early when a sensor is already held, so repeated resumes do not add a
        // second listener; onStop drops it.
        proximitySensorListener.register();
    }

    @Override
    public void onStop() {
        super.onStop();
        proximitySensorListener.unregister();
    }

    @Override
    public void onClick(View view) {
        handleClick(view.getId(), view);
    }

    /**
     * Dispatches clicks by view id. messageHandler also calls this with a null view for
     * system-call events, which reach only the refuse and hold branches, so the view is read only
     * in the keypad-switch branch.
     */
    private void handleClick(int id, View view) {
        // Returns from password typing to the numeric keypad: hides the soft keyboard and, 200 ms
        // later on the UI thread, stores StrongPassword as false (initCall reads it to choose the
        // input mode of the next call) and shows the keypad.
        if (id == R.id.voip_key) { // switch back to the keypad
            if (null != view) {
                switchBtn.setVisibility(View.GONE);
                InputMethodManager useItem = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (useItem.isActive()) {
                    useItem.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on a timer thread, so the keypad view is changed
                        // through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SettingDao.saveBooleanSetting("StrongPassword", false,
                                        RemoteAnswerCallActivity.this);
                                keypad.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, 200);

                switchBtn.setVisibility(View.GONE);
                SoftKeyboardUtil.disableSoftInputOnFocus(RemoteAnswerCallActivity.this, passwordInput);
            }
        } else if (id == R.id.voip_offBtn || id == R.id.voip_onBtn) {
            // Both of these buttons refuse the call, whether or not it was answered.
            refuseCall();
        } else if (id == R.id.voip_answerBtn) {
            incomingLayout.setVisibility(View.VISIBLE);
            callStatePhoneNo.setVisibility(View.VISIBLE);
            connectingLayout.setVisibility(View.GONE);
            callingLayout.setVisibility(View.GONE);
            answerCall();
        } else if (id == R.id.voip_speakerBtn) {
            // The loudspeaker toggle is ignored while a Bluetooth or wired headset is present,
            // because audio goes to the headset.
            if (CallSoundManager.isBluetoothHeadsetConnected() || soundManager.isHeadsetPlugged()) {
                return;
            }

            // toggle audio mode loud speaker / earphone on and off
            if (isLoudspeakerPressed == false) {
                soundManager.setAudioMode(0);
                isLoudspeakerPressed = true;
                speakerButton.setBackgroundResource(R.drawable.hp_incall);
            } else {
                soundManager.setAudioMode(2);
                isLoudspeakerPressed = false;
                speakerButton.setBackgroundResource(R.drawable.speaker_incall);
            }
        } else if (id == R.id.voip_muteBtn) {
            // Mute and hold exclude each other: muting while on hold first releases the hold and
            // tells the peer with an unHold signal.
            if (isMutePressed == false) {
                muteButton.setBackgroundResource(R.drawable.mute_incall_on);
                mCallMsgManage.mutePlay();
                isMutePressed = true;
                if (isHoldOnPressed) {
                    holdButton.setBackgroundResource(R.drawable.holdon_incall);
                    mCallMsgManage.unHoldStream(false);
                    mCallMsgManage.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
                    isHoldOnPressed = false;
                }
            } else {
                muteButton.setBackgroundResource(R.drawable.mute_incall);
                mCallMsgManage.unMutePlay();
                isMutePressed = false;
            }
        } else if (id == R.id.voip_holdonBtn) {
            // Holding while muted first unmutes playback, so at most one of the two buttons shows
            // as pressed.
            if (isHoldOnPressed == false) {
                holdButton.setBackgroundResource(R.drawable.holdon_incall_on);
                mCallMsgManage.holdStream(false);
                mCallMsgManage.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Hold);
                if (isMutePressed) {
                    muteButton.setBackgroundResource(R.drawable.mute_incall);
                    mCallMsgManage.unMutePlay();
                    isMutePressed = false;
                }
                isHoldOnPressed = true;
            } else {
                holdButton.setBackgroundResource(R.drawable.holdon_incall);
                mCallMsgManage.unHoldStream(false);
                mCallMsgManage.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
                isHoldOnPressed = false;
            }
        } else if (id == R.id.voip_chatBtn) {
            // Opens the chat with this peer; "loop" carries -1 before the call is answered and the
            // elapsed seconds after it.
            Intent chatintent = new Intent(this, ChatListViewActivity.class);
            chatintent.putExtra("groupType", 0);
            chatintent.putExtra("groupId", "" + friend.userId);
            chatintent.putExtra("from", false);
            if (!isCallAnswered) {
                chatintent.putExtra("loop", -1);
            } else {
                chatintent.putExtra("loop", seconds);
            }
            chatintent.putExtra("fromPhoneActivity", "fromPhoneActivity");
            redDot.setVisibility(View.GONE);
            openChatActivity = false;

            startActivity(chatintent);
        } else if (id == R.id.voip_endBtn) {

            // 时长不足5秒，多加一个00:
            if (this.showTime.length() <= 5) {
                this.showTime = "00:" + this.showTime;
            }
            if (null != heartbeatTimer) {
                heartbeatTimer.cancel();
            }
            updateCallTimer();
            saveCallLog(this.showTime, 0);

            mCallMsgManage.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Endcall);
            AppSession.getInstance().getImageCache().reset();

            // Playback and recording stop before the session is left, and the delegate is cleared
            // last, so CallMsgManage makes no more calls into this activity.
            mCallMsgManage.stopPlaying();

            mCallMsgManage.stopRecording();
            mCallMsgManage.leaveSession();
            mCallMsgManage.setDelegateToNil();

            BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, this);
            hideKeyboard(passwordInput);
            closeActivity();
        }
    }

    public final void setCallState(CallState state) {
        throw null;
    }

    /**
     * Every ending path finishes here: the handler registration goes, the main screen opens if a
     * user signed in during the call, and the activity finishes.
     */
    private void closeActivity() {
        HandlerRegistry.unregisterHandler(110);
        // return to the main screen if the user unlocked during the call
        returnToMain();

        finish();
    }

    /**
     * Looks up the views, attaches listeners and sets the starting flags for a ringing call that
     * has not been answered.
     */
    private void initData() {
        keypad = (GridView) findViewById(R.id.call_keypad);
        keypadAdapter = new KeypadAdapter(this, keypadClickListener, keypadLongClickListner);
        keypad.setAdapter(keypadAdapter);
        switchBtn = (Button) findViewById(R.id.voip_key);

        ((RelativeLayout) findViewById(R.id.voip_offBtn)).setOnClickListener(this);

        onBtn = (RelativeLayout) findViewById(R.id.voip_onBtn);
        onBtn.setOnClickListener(this);
        answerBtn = (RelativeLayout) findViewById(R.id.voip_answerBtn);
        answerBtn.setOnClickListener(this);
        incomingLayout = (RelativeLayout) findViewById(R.id.voip_btnlayout);
        connectingLayout = (RelativeLayout) findViewById(R.id.main_connecting);
        callingLayout = (RelativeLayout) findViewById(R.id.main_calling);
        callStatePhoneNo = (RelativeLayout) findViewById(R.id.voip_callStatePhoneNo);
        cName = (TextView) callStatePhoneNo.findViewById(R.id.voip_cName);
        callState = (TextView) callStatePhoneNo.findViewById(R.id.voip_cCallState);
        cTime = (TextView) callStatePhoneNo.findViewById(R.id.voip_cTime);
        cMissCall = (TextView) callStatePhoneNo.findViewById(R.id.voip_cMissCall);
        avatar = (ImageView) callStatePhoneNo.findViewById(R.id.voip_avatar);
        keypadId = (TextView) callStatePhoneNo.findViewById(R.id.subtext);
        callStateName = (TextView) findViewById(R.id.voip_callStateName);
        callStateLabel = (TextView) findViewById(R.id.voip_callStateLabel);
        passwordInput = (EditText) findViewById(R.id.voip_apvv);
        passwordInput.addTextChangedListener(mTextWatcher);
        speakerButton = (ImageView) findViewById(R.id.voip_speakerBtn);
        speakerButton.setOnClickListener(this);

        muteButton = (ImageView) findViewById(R.id.voip_muteBtn);
        muteButton.setOnClickListener(this);

        holdButton = (ImageView) findViewById(R.id.voip_holdonBtn);
        holdButton.setOnClickListener(this);

        chat = (ImageView) findViewById(R.id.voip_chatBtn);
        chat.setOnClickListener(this);

        over = (RelativeLayout) findViewById(R.id.voip_endBtn);
        over.setOnClickListener(this);

        redDot = (ImageView) findViewById(R.id.voip_reddot);
        nearLayout = (RelativeLayout) findViewById(R.id.layout_proximity_sensor_near);
        farLayout = (RelativeLayout) findViewById(R.id.layout_proximity_sensor_far);

        animationDrawable = (AnimationDrawable) avatar.getBackground();
        // Stopping before starting restarts the avatar animation from its first frame.
        animationDrawable.stop();
        animationDrawable.start();

        isCallAnswered = false;
        isActive = false;
        isPending = true;
        isRecordPending = true;
        answerClicked = false;
        isMiss = false;
        isStatusOverrode = false;
        heldBySystemCall = false;
        reconnectEnabled = true;
        roundTime = 0;
        canAnswer = true;

        // The root layout reports resizes: a shorter height (soft keyboard shown) posts 112, which
        // shows the keypad-switch button, and a taller one posts 111, which hides it; for example
        // 1920 to 1200 posts 112.
        ResizeLayout.OnResizeListener listener = new ResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                int what;
                if (h < oldh) {
                    what = 112;
                }
                else {
                    what = 111;
                }

                messageHandler.sendEmptyMessage(what);
            }
        };

        ResizeLayout resizeLayout = (ResizeLayout) findViewById(R.id.main_call);
        resizeLayout.setOnResizeListener(listener);
    }

    /**
     * Created on the main thread while the activity is constructed, so its messages run on the UI
     * thread; timer threads, broadcast code and the Jucore callbacks post here to change views.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    setCallState(null);
                    callState.setVisibility(View.VISIBLE);
                    cTime.setVisibility(View.GONE);
                    throw null;

                // Remote hang-up (posted by onRemoteHangup). If answered, the displayed time is
                // padded and saved as the call log; if still ringing, the ringtone stops, and the
                // vibrator is also cancelled when the ringer mode is neither normal nor silent,
                // which leaves vibrate.
                case 7:
                    if (isCallAnswered) {
                        callState.setVisibility(View.VISIBLE);
                        cTime.setVisibility(View.GONE);
                        cMissCall.setVisibility(View.GONE);
                        callState.setText(R.string.mm_empty);
                        callStateLabel.setVisibility(View.VISIBLE);
                        callStateLabel.setText(R.string.mm_empty);
                        if (showTime.length() <= 5) {
                            showTime = "00:" + showTime;
                        }
                        updateCallTimer();
                        saveCallLog(showTime, 0); // 保存显示的时间，而不是计算得到的时间
                    } else {
                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            soundManager.stopPlayback();
                            vibrator.cancel();
                        } else {
                            soundManager.stopPlayback();
                        }
                        callState.setVisibility(View.VISIBLE);
                        cTime.setVisibility(View.GONE);
                        cMissCall.setVisibility(View.GONE);
                        callState.setText(R.string.mm_empty);
                        callStateLabel.setVisibility(View.VISIBLE);
                        callStateLabel.setText(R.string.mm_empty);
                    }
                    break;

                case 18:
                    // Posted by showPasswordPad after the soft keyboard appears: show the
                    // switch-back button and keep the numeric keypad hidden.
                    switchBtn.setVisibility(View.VISIBLE);
                    keypad.setVisibility(View.GONE);
                    break;

                case 3:
                    BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, RemoteAnswerCallActivity.this);
                    hideKeyboard(passwordInput);
                    closeActivity();
                    break;

                // Shows a time string from the message bundle in place of the status text.
                case 4:
                    Bundle bundles = msg.getData();
                    showTime = bundles.getString("time");

                    callState.setVisibility(View.VISIBLE);
                    cTime.setVisibility(View.GONE);
                    callState.setText(showTime.toString());
                    callStateLabel.setVisibility(View.VISIBLE);
                    callStateLabel.setText(showTime.toString());
                    break;

                // Heartbeat and call-event updates share what 10, told apart by arg1: 5 is a timer
                // tick, 6 a network error, 7 an automatic disconnect from autoEndCall, and 9 the
                // first round-trip failure.
                case 10: {
                    int what = msg.arg1;
                    if (what == 5) {
                        Bundle bundle = msg.getData();
                        showTime = bundle.getString("time");
                        cTime.setText(showTime);
                    } else if (what == 6) { // network error
                        callState.setVisibility(View.VISIBLE);
                        cTime.setVisibility(View.GONE);
                        callState.setText(R.string.mm_networkerror);
                        callStateLabel.setVisibility(View.VISIBLE);
                        callStateLabel.setText(R.string.mm_networkerror);
                    } else if (what == 7) { // remote party disconnected
                        // After an automatic disconnect the chat button is disabled if the call
                        // had been answered.
                        if (isCallAnswered && chat.isEnabled()) {
                            chat.setEnabled(false);
                        }

                        callState.setVisibility(View.VISIBLE);
                        cTime.setVisibility(View.GONE);

                        callState.setText(RemoteAnswerCallActivity.this.getString(R.string.mm_auto_discon,
                                friend.getName()));
                        callStateLabel.setVisibility(View.VISIBLE);
                        callStateLabel.setText(RemoteAnswerCallActivity.this.getString(R.string.mm_auto_discon,
                                friend.getName()));

                    } else if (what == 9) { // round trip failed
                        cMissCall.setText(R.string.mm_round_trip);
                        callState.setVisibility(View.GONE);
                        cTime.setVisibility(View.GONE);
                        cMissCall.setVisibility(View.VISIBLE);
                        callStateLabel.setVisibility(View.GONE);
                    }
                }
                break;

                // Quality update from sendQualityMessage: arg1 1 is good, 2 poor, 3 bad and 5 an
                // unknown level. For 1 and 2, a round-trip failure message comes before a network
                // error, and the timer shows only when neither applies.
                case 11:
                    if (msg.arg1 == 1) {
                        avatar.setBackgroundResource(R.drawable.voip_ring);
                        if (roundTime > 0) {
                            callState.setText(R.string.mm_round_trip);
                            callStateLabel.setText(R.string.mm_round_trip);
                        } else if (isStatusOverrode) {
                            callState.setText(R.string.mm_networkerror);
                            callStateLabel.setText(R.string.mm_networkerror);
                        } else {
                            callState.setVisibility(View.GONE);
                            callStateLabel.setVisibility(View.GONE);
                            cMissCall.setVisibility(View.GONE);
                            cTime.setVisibility(View.VISIBLE);
                        }
                    } else if (msg.arg1 == 2) {
                        avatar.setBackgroundResource(R.drawable.voip_ring_poor);
                        if (roundTime > 0) {
                            callState.setText(R.string.mm_round_trip);
                            callStateLabel.setText(R.string.mm_round_trip);
                        } else if (isStatusOverrode) {
                            callState.setText(R.string.mm_networkerror);
                            callStateLabel.setText(R.string.mm_networkerror);
                        } else {
                            callState.setVisibility(View.GONE);
                            callStateLabel.setVisibility(View.GONE);
                            cMissCall.setVisibility(View.GONE);
                            cTime.setVisibility(View.VISIBLE);
                        }
                    } else if (msg.arg1 == 3) {
                        // A bad level shows the retry text unless a network error is already
                        // shown.
                        avatar.setBackgroundResource(R.drawable.voip_ring_bad);
                        if (!isStatusOverrode) {
                            callState.setVisibility(View.VISIBLE);
                            cMissCall.setVisibility(View.GONE);
                            cTime.setVisibility(View.GONE);
                            callState.setText(R.string.mm_call_try);
                            callStateLabel.setVisibility(View.VISIBLE);
                            callStateLabel.setText(R.string.mm_call_try);
                        }
                    } else if (msg.arg1 == 5) {
                        avatar.setBackgroundResource(R.drawable.voip_ring);
                    }
                    break;

                // A system phone call starting refuses a call that is still ringing; an answered
                // call is put on hold through the hold button instead.
                case 15:
                    CMTracer.info("RemoteAnswerCallActivity", "OnSystemCallStart");
                    if (!isCallAnswered) {
                        handleClick(R.id.voip_onBtn, null);
                        break;
                    }
                    heldBySystemCall = true;
                    handleClick(R.id.voip_holdonBtn, null);
                    break;

                case 16:
                    CMTracer.info("RemoteAnswerCallActivity", "OnSystemCallEnd");
                    // At the end of a system call, the hold is toggled back only if that system
                    // call caused it.
                    if (heldBySystemCall) {
                        handleClick(R.id.voip_holdonBtn, null);
                    }
                    break;

                case 111:
                    if (switchBtn != null) {
                        switchBtn.setVisibility(View.GONE);
                    }
                    break;

                case 112:
                    if (switchBtn != null) {
                        switchBtn.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    public TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit re-runs the password check, so the call is answered as soon as the typed
            // text matches.
            checkPassword(passwordInput.getText().toString()); // validate the password as it is typed
        }
    };

    /**
     * Tries to sign in with the typed text and then answer. Text shorter than 4 characters is
     * ignored; otherwise a stored entry must match it, the microphone permission must be granted
     * (a later grant re-runs this check), and that account must have the caller as a confirmed
     * friend.
     */
    private void checkPassword(final String username) {
        CMTracer.debug("RemoteAnswerCallActivity", "checkoutPassword :");
        appSession.isActive = true;
        if (!StringHelper.isNullOrEmpty(username) && username.length() >= 4) {
            MediaRecord account = new HashChecker().resolveEntry(username);
            // check whether microphone is authorised, record audio call
            if (account != null && requestPermissions("RemoteAnswerCallActivity",
                    "microphone", true,
                    PermissionManager.isAndroid13OrLater()
                            ? new String[]{Manifest.permission.RECORD_AUDIO}
                            : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted(PermissionManager.PermissionResult result) {
                            checkPassword(username);
                        }

                        @Override
                        public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {

                        }
                    }) && FriendDao.getConfirmedFriend(this, account.recordId, peerId) != null) {
                // Only a verified password loads that account's keys, makes it the current user
                // and marks the session loaded, which later makes closeActivity return to the main
                // screen.
                LocalKeyChain keyChain = new LocalKeyChain();
                if (keyChain.verifyPassword(username, account.data)) {
                    keyChain.initKeys(account.recordId);
                    AppPreferences.putInt2("currentUserId", account.recordId, appContext);
                    appSession.isLoaded = true;
                    hideKeyboard(passwordInput);
                    soundManager.stopPlayback();
                    CryptoUtil cryptoUtil = new CryptoUtil();
                    cryptoUtil.reloadKeys(this);
                    cryptoUtil.reloadAESKeys(this);
                    AppSession.getInstance().reloadFriends();
                    // The caller is taken from the freshly reloaded friend list; if it is not
                    // found, friend keeps its earlier value.
                    Friend confirmedFriend = AppSession.getInstance().getOwnedFriends().findByKid(peerId);
                    if (null != confirmedFriend) {
                        friend = confirmedFriend;
                        AppSession.getInstance().getImageCache().peerUserId = friend.userId;
                        BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, this);
                    }

                    // Tries to reconnect only when the session is paused and canReconnect allows
                    // it.
                    if (appSession.isPaused && canReconnect()) {
                        reconnectToServer();
                    }

                    // The remote status check runs on its own thread, and any exception is only
                    // printed.
                    Thread checkRemoteStatusThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                appSession.checkRemoteStatus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    checkRemoteStatusThread.start();

                    // Polls every 100 ms after a 500 ms delay until the session is idle and both
                    // the peer key and a session id exist, then answers once and cancels itself;
                    // answerCall therefore runs on this timer thread.
                    answerTimer = new Timer("answerTimer");
                    TimerTask answerTimerTask = new TimerTask() {

                        @Override
                        public void run() {
                            if (AppSession.getInstance().isIdle && (CallMsgManage.otherAES128Key != null)
                                    && (CallMsgManage.call_sessionID > 0L)) {
                                answerCall();
                                appSession.isActive = true;
                                answerTimer.cancel();
                            }
                        }
                    };
                    answerTimer.schedule(answerTimerTask, 500, 100);
                    FileUtils.notifyCallStart(true, username, RemoteAnswerCallActivity.this);
                    incomingLayout.setVisibility(View.VISIBLE);
                    callStatePhoneNo.setVisibility(View.VISIBLE);
                    if (null != friend && null != cName) {
                        cName.setText(friend.getName());
                    }

                    connectingLayout.setVisibility(View.GONE);
                    callingLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    public void registerCallReceiver() {
        // One receiver is registered below under nine separate filters and branches on the action.
        // On Android it runs on the main thread, so it changes views directly.
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
                } else if (BroadcastActions.callFriendDeleted.equals(intent.getAction())) {
                } else if (BroadcastActions.callReceiveJoinsession.equals(intent.getAction())) {
                    // Forwards the Jucore join-session result to CallMsgManage.
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        SessionResponse response = (SessionResponse) extras.getSerializable("joinSession");
                        mCallMsgManage.OnSessionJoin(response.sessionId, response.reason);
                    }
                } else if (BroadcastActions.createStream.equals(intent.getAction())) {
                    CMTracer.info("RemoteAnswerCallActivity", "********接听方收到createStream的回调********");
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Stores the new stream id here and in CallMsgManage before
                        // onStreamCreated runs, since quality statistics later look up this id.
                        StreamResponse response = (StreamResponse) extras.getSerializable("createStream");
                        stream_id = response.streamID;
                        CallMsgManage.self_streamID = response.streamID;
                        onStreamCreated(response.streamID, response.result);
                    }
                } else if (BroadcastActions.callJoinStream.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        StreamResponse joinstream = (StreamResponse) extras.getSerializable("streamJoin");
                        CMTracer.info("RemoteAnswerCallActivity", "******joinstream的结果*****" + joinstream.streamID +
                                ":::::::::" + joinstream.result);
                        mCallMsgManage.OnStreamJoin(joinstream.streamID, joinstream.result);
                    }
                } else if (BroadcastActions.connectStateNoreach.equals(intent.getAction())) {
                    // Server unreachable starts the reconnect countdown, and reachable again
                    // cancels it.
                    onDisconnect();
                } else if (BroadcastActions.connectStateReachable.equals(intent.getAction())) {

                    onServerReconnected();
                } else if (BroadcastActions.updateBottomCount.equals(intent.getAction())) {
                    // Re-reads the friend to show the unread red dot; friend is replaced by the
                    // fresh lookup, which may be null.
                    if (friend != null) {
                        friend = AppSession.getInstance().getOwnedFriends().findByKid(friend.kID);
                        if (friend != null && friend.unReadMsg > 0) {
                            redDot.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (BroadcastActions.connectPushvoip.equals(intent.getAction())) {

                } else if (BroadcastActions.missVoipPushCall.equals(intent.getAction())) {
                    // A missed-call push for this call refuses it.
                    refuseCall();
                }
            }
        };
        // 所有的广播过滤器
        IntentFilter accountChat = new IntentFilter(BroadcastActions.updateBottomCount);
        IntentFilter connectStateIntentFilter = new IntentFilter(BroadcastActions.connectState);
        IntentFilter connectNoreachIntentFilter = new IntentFilter(BroadcastActions.connectStateNoreach);
        IntentFilter connectReachableIntentFilter = new IntentFilter(BroadcastActions.connectStateReachable);
        // broadcast for jucore
        IntentFilter bcastSessionResultFiter = new IntentFilter(BroadcastActions.callReceiveJoinsession);
        IntentFilter bcastCreateStreamFilter = new IntentFilter(BroadcastActions.createStream);
        IntentFilter bcastJoinStreamFilter = new IntentFilter(BroadcastActions.callJoinStream);
        IntentFilter connectPushvoipIntentFilter = new IntentFilter(BroadcastActions.connectPushvoip);
        IntentFilter missVoipPushCallIntentFilter = new IntentFilter(BroadcastActions.missVoipPushCall);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, connectStateIntentFilter);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, connectNoreachIntentFilter);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, connectReachableIntentFilter);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, bcastSessionResultFiter);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, bcastCreateStreamFilter);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, bcastJoinStreamFilter);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, accountChat);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, connectPushvoipIntentFilter);
        PhoneUtils.registerNotExportedReceiver(this, callReceiver, missVoipPushCallIntentFilter);

    }

    /**
     * Reads the caller id from the "kexinId" extra (Long.parseLong throws if it is missing or not
     * a number), prepares a record that stays "missed" unless a later path rewrites it, and starts
     * the heartbeat with no initial delay and a 1000 ms period.
     */
    private void initCall() {
        peerId = Long.parseLong(getIntent().getStringExtra("kexinId"));
        int authorityId = FriendDao.getAuthorityId(peerId, this);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String destTime = formatter.format(new Date());
        long id = CallLogDao.getLatestMissedId(getApplicationContext(), peerId);
        // The record reuses the id of the caller's latest missed-call entry found in the call log.
        callRecord = new CallRecord(this.peerId, 1, "missed", destTime, 1, authorityId);
        callRecord.recordId = id;

        appSession.getImageCache().isCaller = false;
        appSession.getImageCache().isCallee = true;

        seconds = 0;
        scduleSeconds = 0;
        heartbeatTimer = new Timer("voipHeartbeatTimer");
        TimerTask timerTask2 = new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        };
        heartbeatTimer.schedule(timerTask2, 0, 1000);

        keypadId.setText("ID: " + peerId);
        callStateName.setText(getString(R.string.mm_connecting));
        // call state
        callStateLabel.setText(getString(R.string.mm_stalled));

        // The stored StrongPassword setting picks the input: password text with the soft keyboard
        // shown after one second, or the numeric keypad with the soft keyboard disabled.
        if (SettingDao.isSettingTrue("StrongPassword", RemoteAnswerCallActivity.this)) {
            passwordInput.requestFocus();
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            keypad.setVisibility(View.GONE);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RemoteAnswerCallActivity.this.showKeyboard(passwordInput);
                }
            }, 1000);

        } else {
            SoftKeyboardUtil.disableSoftInputOnFocus(RemoteAnswerCallActivity.this, passwordInput);
            switchBtn.setVisibility(View.GONE);
        }
        // Starting layout: only the connecting view is visible until the call is answered or the
        // password is accepted.
        callStatePhoneNo.setVisibility(View.GONE);
        callState.setVisibility(View.VISIBLE);
        cTime.setVisibility(View.GONE);
        cMissCall.setVisibility(View.GONE);
        incomingLayout.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.VISIBLE);
        callingLayout.setVisibility(View.GONE);
    }

    // show soft input keyboard
    private void showKeyboard(EditText v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard(EditText v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    // keypad listener - change layout to password keypad
    public View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each key carries a tag: "switch" opens the soft-keyboard password mode, "delete"
            // drops the last character, and any other tag is appended. For example, text "12" and
            // tag "3" give "123" with the cursor at 3, and setText fires the watcher that checks
            // the password.
            String tag = (String) v.getTag();
            StringBuffer temp = new StringBuffer();

            String str = passwordInput.getText().toString().trim();

            temp.append(str);
            if (tag.equals("switch")) {
                showPasswordPad();
            } else if (tag.equals("delete")) {
                // Deleting from empty text changes nothing; otherwise "123" becomes "12".
                if (str.length() > 0) {
                    String text = temp.substring(0, temp.length() - 1);
                    temp.setLength(0);
                    temp.append(text);
                    passwordInput.setText(temp.toString());
                    passwordInput.setSelection(temp.toString().length());
                }
            } else {
                temp.append(tag);
                passwordInput.setText(temp.toString());
                passwordInput.setSelection(temp.toString().length());
            }
        }
    };

    // long press delete key ,clear all
    public View.OnLongClickListener keypadLongClickListner = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String tag = (String) view.getTag();
            if (tag.equals("delete")) {
                passwordInput.setText("");
            }
            return false;
        }
    };

    /**
     * Switches to soft-keyboard password entry: the keyboard opens after 100 ms, message 18
     * follows 100 ms later, and StrongPassword is stored as true so the next call opens in this
     * mode.
     */
    private void showPasswordPad() {
        keypad.setVisibility(View.GONE);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SoftKeyboardUtil.showKeyboard(passwordInput, RemoteAnswerCallActivity.this);
                messageHandler.sendEmptyMessageDelayed(18, 100);
            }
        }, 100);
        switchBtn.setVisibility(View.VISIBLE);
        SoftKeyboardUtil.enableSoftInputOnFocus(RemoteAnswerCallActivity.this, passwordInput);
        SettingDao.saveBooleanSetting("StrongPassword", true, this);
    }

    private void moveToBackground() {
        moveTaskToBack(true);
    }

    /**
     * Before anything else it replays a stored AES key command when CallMsgManage flags that a
     * remedy is needed, even when answering is blocked. Answering is refused while canAnswer is
     * false (server unreachable).
     */
    public void answerCall() {
        CMTracer.info("RemoteAnswerCallActivity", "**** callee view Answer:ReceiveCallActivity ****");
        if (CallMsgManage.mNeedRemedy) {
            CallMsgManage.getInstance()
                    .onCallMessageFrom(CallMsgManage.mCallAESKeyCmd, this, CallMsgManage.mParamJucoreServiceCB);
            CallMsgManage.clearCallRemedyParams();
        }

        if (!this.canAnswer) {
            return;
        }
        this.answerClicked = true;
        AppSession.getInstance().getSessionState().sessionActive = true;
        // Stops ringing; the vibrator is also cancelled when the ringer mode is neither normal nor
        // silent.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            soundManager.stopPlayback();
            vibrator.cancel();
        } else {
            soundManager.stopPlayback();
        }

        // The session is joined only while the call is still pending, so a repeated answer does
        // not join twice.
        if (this.isPending) {
            mCallMsgManage.joinCallSession();
        }
        // Any earlier end-button timer is cancelled before a new one re-enables the end button
        // every 2 seconds.
        if (this.endButtonTimer != null) {
            this.endButtonTimer.cancel();
        }
        this.endButtonTimer = new Timer("endBtnEnableTimer");
        TimerTask timerTask1 = new TimerTask() {
            @Override
            public void run() {
                enableEndButton();
            }
        };
        this.endButtonTimer.schedule(timerTask1, 0, 2000);
    }

    /**
     * Ends a call that was never answered. It reaches here when the user declines or, with isMiss
     * set, when the heartbeat hits 31 ticks.
     */
    public void declineIncoming() {
        CMTracer.info("RemoteAnswerCallActivity", "****callee view Decline****");
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            soundManager.stopPlayback();
            vibrator.cancel();
        } else {
            soundManager.stopPlayback();
        }

        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
            this.heartbeatTimer = null;
        }

        // Marks the record "Declined" once; a missed call keeps the "missed" status set in
        // initCall.
        if (this.isRecordPending) {
            this.isRecordPending = false;
            if (!this.isMiss) {
                callRecord.callStatus = "Declined";
                callRecord.direction = 0;
                callRecord.finishCall(this);
            }

        }

        // The refuse signal goes out only while the call is pending and the caller is known; the
        // missed-call path clears isPending beforehand, so a timeout sends no refuse signal.
        if (isPending) {
            isPending = false;
            if (this.friend != null) {
                mCallMsgManage.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
            }
        }

        mCallMsgManage.setDelegateToNil();
        AppSession.getInstance().getImageCache().reset();
        BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, this);
        hideKeyboard(passwordInput);
        closeActivity();
    }

    /**
     * Closes the screen once, after sendSeconds seconds; 3 gives a 3000 ms delay.
     */
    public void schedulePopDelay(long sendSeconds) {
        this.popTimer = new Timer("popDelayTimeer");
        TimerTask timer = new TimerTask() {
            @Override
            public void run() {
                cancelTimersAndClose();
            }
        };
        this.popTimer.schedule(timer, sendSeconds * 1000);
    }

    /**
     * Cancels and clears every call timer before closing, so no tick runs after the activity
     * finishes.
     */
    private void cancelTimersAndClose() {
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (null != disconnectTimer) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        if (null != roundTimer) {
            roundTimer.cancel();
            roundTimer = null;
        }
        if (null != popTimer) {
            popTimer.cancel();
            popTimer = null;
        }
        hideKeyboard(passwordInput);
        closeActivity();
    }

    /**
     * Refuse before answering looks the caller up by peerId and signals only when the session is
     * idle; after answering it signals the current friend directly.
     */
    private void refuseCall() {
        soundManager.stopPlayback();
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        hideKeyboard(passwordInput);
        if (!isCallAnswered) {
            Friend caller = FriendDao.getFriendById(peerId, this);
            if (caller != null) {
                if (AppSession.getInstance().isIdle) {
                    CallMsgManage.getInstance()
                            .sendCallSignal(caller.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
                }
                AppSession.getInstance().getImageCache().reset();
            }
            closeActivity();
            return;
        }
        CallMsgManage.getInstance().sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
        AppSession.getInstance().getImageCache().reset();
        closeActivity();
    }

    /**
     * Ends a call after two failed round trips: posts the disconnect message, stops the heartbeat,
     * tears down media and session, then closes after popTimerSecond seconds so the message stays
     * visible.
     */
    public void autoEndCall() {
        CMTracer.info("RemoteAnswerCallActivity", "**** callee view autoCallEnd:ReceiveCallActivity****");

        Message message = messageHandler.obtainMessage();
        message.what = 10;
        message.arg1 = 7;
        messageHandler.sendMessage(message);
        // stop timer on heartbeat to terminate app
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        isPending = false;
        isRecordPending = false;
        autoEnded = false;

        AppSession.getInstance().getImageCache().reset();

        mCallMsgManage.stopPlaying();

        mCallMsgManage.stopRecording();

        mCallMsgManage.leaveSession();
        mCallMsgManage.setDelegateToNil();

        schedulePopDelay(popTimerSecond);
    }

    /**
     * The order matters: stats are fetched before the level is computed, and the level before it
     * is posted.
     */
    public void refreshCallQuality() {
        fetchNetworkStats();
        computeQualityLevel();
        sendQualityMessage();
    }

    /**
     * Maps the level to a message: 0 or 1 give arg1 1, 2 gives 2, 3 or 4 give 3, and any other
     * value gives 5. A pending round-trip failure (roundTime above 0) forces level 3, so the
     * avatar shows the bad state.
     */
    public void sendQualityMessage() {
        Message message = null;
        if (AppSession.getInstance().isIdle && this.readyToNotify) {
            if (roundTime > 0) {
                qualityLevel = 3;
            }

            message = messageHandler.obtainMessage();
            message.what = stateMessageWhat;

            switch (qualityLevel) {
                case 0:
                case 1:
                    message.arg1 = 1;
                    messageHandler.sendMessage(message);

                    break;

                case 2:
                    message.arg1 = 2;
                    messageHandler.sendMessage(message);

                    break;

                case 3:
                case 4:
                    message.arg1 = 3;
                    messageHandler.sendMessage(message);

                    break;

                default:
                    message.arg1 = 5;
                    messageHandler.sendMessage(message);

                    break;
            }
        }
    }

    /**
     * A round-trip reply arrived: the failure timer is cancelled and the failure count starts
     * again from 0.
     */
    public void onRoundTripChecked() {
        CMTracer.info("RemoteAnswerCallActivity", "4343 CheckRoundTrip");
        roundResponsed = true;
        if (null != roundTimer) {
            roundTimer.cancel();
            roundTimer = null;
        }
        this.roundTime = 0;
    }

    /**
     * The first failure shows the round-trip message; the count then goes up, and at 2 the call
     * ends. For example, two probes in a row without a reply give roundTime 1 and then 2, which
     * calls autoEndCall.
     */
    public void onRoundTripFailed() {
        CMTracer.info("RemoteAnswerCallActivity", "*** caller view CheckRoundTripFailed ***");
        if (roundTime == 0) {
            Message message = messageHandler.obtainMessage();
            message.what = 10;
            message.arg1 = 9;
            messageHandler.sendMessage(message);
        }

        roundTime++;

        if (roundTime == 2) {
            CMTracer.info("RemoteAnswerCallActivity", "******拨打方全程回值超时***接听方挂断电话*********");
            this.autoEndCall();
        }
    }

    /**
     * Error code 0 moves on to subscribing to the stream; any other code clears the pending flags
     * and closes after the usual delay.
     */
    public void onJoinCallSessionLost(int errorCode) {
        if (errorCode == 0) {
            CMTracer.info("RemoteAnswerCallActivity", "***接听方JoinCallSessionLosed当reasion为零时调用subscribeStream***");
            mCallMsgManage.subscribeStream();
            return;
        }

        this.isPending = false;
        this.isRecordPending = false;

        this.mCallMsgManage.setDelegateToNil();
        this.schedulePopDelay(this.popTimerSecond);
    }

    /**
     * An earlier answer means this stream comes from a reconnect: only the reconnect signal and
     * recording restart, and only while reconnecting.
     */
    public void onStreamCreated(long streamID, int errorCode) {
        CMTracer.info("RemoteAnswerCallActivity", "*****OnStreamCreate被叫方创建的streamID*******" + streamID);
        if (this.isCallAnswered) {
            if (this.reconnecting) {
                mCallMsgManage.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_EeConn);
                mCallMsgManage.startRecording();
            }
            return;
        }

        // The first stream completes the answer: it records the own node id, sends the confirm
        // signal, starts recording and playback, and starts the call clock.
        CallMsgManage.self_NodeID = Jucore.getInstance().getSessionInstance().GetSelfNodeID();

        if (friend == null) {
            friend = FriendDao.getFriendById(peerId, this);
        }

        mCallMsgManage.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Confirm);
        CMTracer.info("RemoteAnswerCallActivity", "********接听方开启录音和播放*********");
        animationDrawable.stop();
        avatar.setBackgroundResource(R.drawable.voip_ring);
        mCallMsgManage.startRecording();
        mCallMsgManage.startPlaying();

        startTime = new Date();
        this.isCallAnswered = true;

        BroadcastActions.sendBroadcast(BroadcastActions.chatStartCalling, RemoteAnswerCallActivity.this);
        // After 500 ms audio is routed according to the loudspeaker toggle; the one-shot timer is
        // cleared only when the shared AudioManager exists.
        speakerTimer = new Timer("closeSpeakerTimer");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // 关闭扬声器
                if (CallSoundManager.audioManager != null) {
                    soundManager.routeAudio(isLoudspeakerPressed);
                    speakerTimer.cancel();
                    speakerTimer = null;
                }
            }
        };
        speakerTimer.schedule(timerTask, 500);

        callState.setVisibility(View.GONE);
        callStateLabel.setVisibility(View.GONE);
        cTime.setVisibility(View.VISIBLE);
        cMissCall.setVisibility(View.GONE);
    }

    /**
     * Starts or restarts a 10-second countdown (reConnectTime) and blocks answering; if the server
     * does not come back in time, disconnectTimeout ends the call.
     */
    public void onDisconnect() {
        CMTracer.info("RemoteAnswerCallActivity", "**** callee view Disconnect");
        if (!reconnectEnabled) {
            return;
        }
        reconnecting = true;
        this.canAnswer = false;

        if (null != disconnectTimer) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        disconnectTimer = new Timer("disConnStart");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                disconnectTimeout();
            }
        };
        disconnectTimer.schedule(timerTask, reConnectTime * 1000);
    }

    /**
     * The server is back: answering is allowed again and, if a countdown is running, it is
     * cancelled and the status or timer view is restored.
     */
    public void onServerReconnected() {
        this.canAnswer = true;

        if (this.reconnecting) {
            if (isStatusOverrode) {
                callState.setVisibility(View.VISIBLE);
                callStateLabel.setVisibility(View.VISIBLE);
                cTime.setVisibility(View.GONE);
            } else {
                callState.setVisibility(View.GONE);
                callStateLabel.setVisibility(View.GONE);
                cTime.setVisibility(View.VISIBLE);
            }
            if (disconnectTimer != null) {
                disconnectTimer.cancel();
                disconnectTimer = null;
            }

            // 如果是正在通话那么重连的时候需要调用新的发信令方法
            if (isCallAnswered) {
                // An answered call re-signals the peer through the callee reconnect path.
                mCallMsgManage.calleeReConnectToServer();
            }
        }
    }

    public void enableEndButton() {
        over.setEnabled(true);
    }

    /**
     * The reconnect window ran out: an answered call has its duration counted and its log saved
     * before media and session teardown, and the screen then closes at once.
     */
    public void disconnectTimeout() {
        this.isRecordPending = false;
        soundManager.stopPlayback();
        soundManager.releaseAudio();

        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
        }
        if (this.isCallAnswered) {
            updateCallTimer();
            this.saveCallLog(this.showTime, 0);
            mCallMsgManage.stopPlaying();

            mCallMsgManage.stopRecording();
            mCallMsgManage.leaveSession();
            mCallMsgManage.setDelegateToNil();
        }

        mCallMsgManage.setDelegateToNil();
        appSession.getImageCache().reset();

        BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, this);
        hideKeyboard(passwordInput);
        closeActivity();
    }

    /**
     * The peer hung up: message 7 saves the log or stops ringing on the UI thread, while media and
     * session are torn down here, and the screen closes after popTimerSecond seconds.
     */
    public void onRemoteHangup() {
        CMTracer.info("RemoteAnswerCallActivity", "***接听方收到挂断电话命令的处理***");
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        Message message = messageHandler.obtainMessage();
        message.what = 7;
        messageHandler.sendMessage(message);

        // stop call in progress local actions
        mCallMsgManage.stopPlaying();

        mCallMsgManage.stopRecording();
        mCallMsgManage.leaveSession();
        mCallMsgManage.setDelegateToNil();

        AppSession.getInstance().getImageCache().reset();
        BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, this);

        schedulePopDelay(popTimerSecond);
    }

    public void updateCallTimer() {
        // Adds the elapsed seconds, cast to int, to the total call time.
        AppSession.getInstance().getCallManager().addPhoneCallTime(this, (int) this.seconds);
    }

    public final boolean canReconnect() {
        AppSession appSession = this.appSession;
        // Reconnecting is allowed only when the session is not idle and connectState is 0.
        return !appSession.isIdle && appSession.connectState == 0;
    }

    public final void reconnectToServer() {
        // connectState is set to 3 before the ping. Error 0 sets 1 and connects to the server and
        // port from the reply, -1 resets it to 0, -2 resets it to 0 only when no network is
        // available, and any other code leaves it at 3.
        appSession.connectState = 3;
        PingRespond respond = clientInstance.Ping(12000);
        int errorCode = respond.errorCode;
        if (errorCode == 0) {
            appSession.connectState = 1;
            clientInstance.Connect(respond.bestServerPing, respond.nPort);
            return;
        }
        if (errorCode == -1) {
            appSession.connectState = 0;
            return;
        }
        if (errorCode == -2 && !FileUtils.isNetworkAvailable(this)) {
            appSession.connectState = 0;
        }
    }

    /**
     * Runs on the heartbeat timer thread once a second and hands all view changes to
     * messageHandler.
     */
    private void onTimerTick() {
        Message message = messageHandler.obtainMessage();
        message.what = 10;

        if (this.isCallAnswered) {
            this.currTime = new Date();
            // Elapsed seconds come from wall-clock time, not from counting ticks: started at
            // 10:00:00.000 and now 10:00:15.400 gives 15400 / 1000 = 15.
            this.seconds = (this.currTime.getTime() - startTime.getTime()) / 1000;
            String showTime = CallPlusManager.formatDuration(this.seconds);
            message.arg1 = 5;
            Bundle bundle = new Bundle();
            bundle.putString("time", showTime);
            message.setData(bundle);
            messageHandler.sendMessage(message);

            // Every 15th second (when idle) sends a round-trip probe, and no reply within 10
            // seconds counts as a failure.
            if ((0 != this.seconds) && (0 == (this.seconds % roundTripInterval)) && appSession.isIdle) {
                mCallMsgManage.sendCallSignal(friend.userId,
                        CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);
                if (null != roundTimer) {
                    roundTimer.cancel();
                    roundTimer = null;
                }
                roundTimer = new Timer("roundTripTimer");
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        onRoundTripFailed();
                    }
                };
                roundTimer.schedule(timerTask, 10 * 1000);
            }

            // At second 1 an early probe goes out with a shorter 3-second failure timer.
            if ((1 == this.seconds) && appSession.isIdle) {
                CMTracer.info("RemoteAnswerCallActivity", "第一秒的时候启动一次隔三秒后检测");
                mCallMsgManage.sendCallSignal(friend.userId,
                        CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);

                if (null != roundTimer) {
                    roundTimer.cancel();
                    roundTimer = null;
                }
                roundTimer = new Timer("roundTripTimer");
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        onRoundTripFailed();
                    }
                };
                roundTimer.schedule(task, 3 * 1000);

            }

            // Quality is refreshed on every elapsed second that divides by heartbeatPeriod,
            // including second 0.
            if (0 == (this.seconds % heartbeatPeriod)) {
                refreshCallQuality();
            }
        } else {
            this.scduleSeconds++;

            // While ringing, the 31st tick (about 30 seconds) turns the call into a missed call
            // and declines it.
            if (this.scduleSeconds == 31) {
                CMTracer.info("RemoteAnswerCallActivity", "Callee timeOut(31s),one missed call.");
                this.isMiss = true;
                this.isPending = false;
                this.declineIncoming();
            }

        }
    }

    public void fetchNetworkStats() {
        // Reads statistics of the stream stored from the createStream broadcast.
        networkStatistics = Jucore.getInstance().getSessionInstance().GetNetworkStatistics(this.stream_id, false);
    }

    /**
     * Uses the p2p loss rate unless it is -1, and then falls back to the cloud rate. Values below
     * 52, 103, 154 and 205 give levels 0 to 3, and anything higher gives 4; for example, 120 gives
     * level 2.
     */
    public void computeQualityLevel() {
        if (-1 != this.networkStatistics.p2p_avergagePacketLossRate) {
            if (52 > this.networkStatistics.p2p_avergagePacketLossRate) {
                this.qualityLevel = 0;
            } else if (103 > this.networkStatistics.p2p_avergagePacketLossRate) {
                this.qualityLevel = 1;
            } else if (154 > this.networkStatistics.p2p_avergagePacketLossRate) {
                this.qualityLevel = 2;
            } else if (205 > this.networkStatistics.p2p_avergagePacketLossRate) {
                this.qualityLevel = 3;
            } else {
                this.qualityLevel = 4;
            }
        } else {
            CMTracer.info("RemoteAnswerCallActivity",
                    "cloud_avergagePacketLossRate =" + this.networkStatistics.cloud_avergagePacketLossRate);
            if (52 > this.networkStatistics.cloud_avergagePacketLossRate) {
                this.qualityLevel = 0;
            } else if (103 > this.networkStatistics.cloud_avergagePacketLossRate) {
                this.qualityLevel = 1;
            } else if (154 > this.networkStatistics.cloud_avergagePacketLossRate) {
                this.qualityLevel = 2;
            } else if (205 > this.networkStatistics.cloud_avergagePacketLossRate) {
                this.qualityLevel = 3;
            } else {
                this.qualityLevel = 4;
            }
        }
    }

    /**
     * Pins the network-error text over the timer until hideNetworkError clears the flag.
     */
    public void showNetworkError() {
        isStatusOverrode = true;
        callState.setText(R.string.mm_networkerror);
        callState.setVisibility(View.VISIBLE);
        callStateLabel.setText(R.string.mm_networkerror);
        callStateLabel.setVisibility(View.VISIBLE);
        cTime.setVisibility(View.GONE);
    }

    /**
     * Only after a password sign-in in checkPassword (isLoaded) are other activities cleared and
     * the main screen opened.
     */
    public final void returnToMain() {
        if (appSession.isLoaded) {
            ActivityUtil.clearActivities(this);
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }
    }

    public void hideNetworkError() {
        if (isStatusOverrode) {
            isStatusOverrode = false;
            callState.setVisibility(View.GONE);
            callStateLabel.setVisibility(View.GONE);
            cTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the displayed duration as the record's status with direction 0 and finishes the
     * record.
     */
    public void saveCallLog(String callTime, int direction) {
        callRecord.callStatus = callTime;
        callRecord.direction = 0;
        callRecord.finishCall(this);
    }

    /**
     * Covers the screen while something is near the proximity sensor, and restores it when it
     * moves away.
     */
    public class ProximitySensorListener implements SensorEventListener {

        public Sensor sensor;
        public float maxRange;
        public SensorManager sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);

        /**
         * Takes the default proximity sensor once; it does nothing when there is no sensor
         * service, a sensor is already held, or the device has no proximity sensor.
         */
        public void register() {
            if (null == sensorManager) return;
            if (null != sensor) return;
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (null == sensor) return;
            maxRange = sensor.getMaximumRange();
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }

        public void unregister() {
            // Clearing sensor lets a later register take it again.
            if (null == sensorManager) return;
            if (null == sensor) return;
            sensorManager.unregisterListener(this);
            sensor = null;
        }

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (null != event.values) {
                    if (event.values.length > 0) {
                        // distance from object
                        float distance = event.values[0];

                        // A reading below the sensor's maximum range counts as near: with maxRange
                        // 5.0, a reading of 0.0 is near and 5.0 is far.
                        if (distance < maxRange) {
                            // object near: go fullscreen and cover the call screen
                            getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            nearLayout.setVisibility(View.VISIBLE);
                            farLayout.setVisibility(View.GONE);

                        } else {
                            getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            nearLayout.setVisibility(View.GONE);
                            farLayout.setVisibility(View.VISIBLE);

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }

    public abstract class CallState {
    }

}
