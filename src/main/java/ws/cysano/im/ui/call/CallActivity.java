/*
 * Runs one voice-call screen. It places or accepts a call through the CallMsgManage singleton,
 * counts ringing and talk time, watches link quality and tears the call down. onCreate saves an
 * unanswered call record, registers uiHandler and a broadcast receiver, and starts a one-second
 * heartbeat timer. Two seconds later, on a background thread, it asks for a session. Session,
 * stream and connectivity broadcasts then drive createStream, onStreamCreated and onStreamJoined,
 * which set connected and start audio. Timer threads and the receiver share flags such as
 * connected, reconnecting and roundTripFailCount, send view changes through uiHandler messages,
 * and most ending paths finish through dismissCallView.
 */
package ws.cysano.im.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.view.ChatViewState;

import app.core2.AppSession;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.core3.BroadcastActions;

import app.calls.CallRecord;

import app.db2.CallLogDao;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIdsGroupH;

import app.config.AppRuntime;

import call.alert.CallPlusManager;
import call.alert.CallSoundManager;

import adapters.KeypadAdapter2;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.HandlerRegistry;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Activity shown for the length of a call. It is also the click listener for the end, chat, hold,
 * speaker and mute controls, and it sends each click to controlClicked by view id.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Fires every second from onCreate and runs updateCallTimer for both the ringing countdown and
	 * talk time, so cancelling it stops both.
	 */
	public Timer heartbeatTimer;
	/**
	 * Started by onDisconnected. It runs onDisconnectTimeout after disconnectTimeout seconds
	 * unless onNetworkReconnect or dismissCallView cancels it first.
	 */
	public Timer disconnectTimer;
	/**
	 * Repeats sendBeActiveAsk every three seconds after a one-second delay while the invite waits
	 * for the peer.
	 */
	public Timer activeAskTimer;
	/**
	 * One-shot ten-second watchdog armed after each round-trip probe. checkRoundTrip cancels it;
	 * if nothing cancels it, onRoundTripFailed runs on its thread.
	 */
	public Timer roundTripTimer;
	/**
	 * Half-second one-shot, armed when audio starts, that applies the current speakerOn choice to
	 * audio routing.
	 */
	public Timer speakerTimer;
	/**
	 * Delays dismissCallView after a reject or hang-up so the end status stays on screen for a
	 * while.
	 */
	public Timer popDelayTimer;

	/**
	 * Set by onDisconnected. When it is true, a later onStreamCreated treats the stream as a
	 * reconnect and sends reconnect signals instead of a fresh invite.
	 */
	public boolean peerReconnecting;
	/**
	 * Only showReconnecting sets this and stopCallRecordWithTime clears it. While it is true,
	 * quality updates show reconnect text instead of the duration.
	 */
	public boolean reconnecting;
	/**
	 * Set on the first onStreamCreated so the invite goes out once. closeCallPage signals the
	 * peer, and onNetworkReconnect rebuilds the link, only when this is true.
	 */
	public boolean streamCreated;
	/**
	 * True from onCreate until a reject, hang-up, automatic end or ring timeout. closeCallPage
	 * sends end signals only while this and streamCreated are both true.
	 */
	public boolean callInProgress;
	/**
	 * Becomes true when audio starts in onStreamCreated's callee branch or in onStreamJoined. It
	 * switches updateCallTimer from ring counting to talk time and decides whether a duration is
	 * written to the call record.
	 */
	public boolean connected;
	/**
	 * Set by autoAnswerAfterInvite. It selects the callee branches in onStreamCreated and
	 * onNetworkReconnect, and together with autoAnswered it suppresses the Endcall signal in
	 * sendEndCallSignals.
	 */
	public boolean calleeSide;
	/**
	 * While set, the next onStreamJoined only creates this side's stream and clears the flag
	 * instead of starting audio.
	 */
	public boolean awaitingStreamJoin;
	/**
	 * True from onCreate. sendPendingInvites and onBeRefusedSilent clear it, so the pending invite
	 * is sent at most once.
	 */
	public boolean invitePending;
	/**
	 * Cleared by hangUpCall so the ringing dots stop changing after the user hangs up.
	 */
	public boolean sendTimeUpdates = true;

	/**
	 * Counts sendBeActiveAsk attempts since the last startActiveAskTimer. Signals go out only for
	 * counts 0 through 8.
	 */
	public int activeAskCount = 0;

	// UI
	public GridView gridView;
	public KeypadAdapter2 gridAdapter;

	/**
	 * Swapped by ProximitySensor: nearLayer shows when something is close to the screen, and
	 * farLayer shows otherwise.
	 */
	public RelativeLayout nearLayer;
	public RelativeLayout farLayer;
	public RelativeLayout endCallLayout;
	public RelativeLayout leftPanel;
	public RelativeLayout rightPanel;
	public RelativeLayout controlPanel;
	public RelativeLayout holdPanel;

	/**
	 * Most state changes show exactly one of statusText, durationText and hintText and hide the
	 * other two.
	 */
	public TextView statusText;
	public TextView durationText;
	public TextView hintText;
	public TextView nameText;
	public TextView idText;

	public ImageView avatarImage;
	public ImageView signalIcon;
	public ImageView chatButton;
	public ImageView holdButton;
	public ImageView speakerButton;
	public ImageView muteButton;
	public ImageView unreadBadge;

	// State
	public boolean callActive;
	/**
	 * Toggled by the speaker button and cleared when a wired headset is plugged in. speakerTimer
	 * applies it once the call connects.
	 */
	public boolean speakerOn;
	/**
	 * Hold and mute exclude each other in controlClicked: muting releases hold, and holding
	 * releases mute.
	 */
	public boolean onHold;
	public boolean muted;

	/**
	 * Background animation of signalIcon, run while ringing. It is stopped and replaced by a
	 * static icon when audio starts.
	 */
	public AnimationDrawable signalAnimation;
	public MediaPlayer ringtonePlayer;
	/**
	 * Quality bucket from computeSignalLevel, 0 best to 4 worst. sendNetworkQualityMessage forces
	 * it to 3 while a round-trip failure is outstanding.
	 */
	public Integer signalLevel;

	/**
	 * Ringing limit in heartbeat ticks. Each tick before connection raises ringSeconds, and the
	 * call gives up when ringSeconds reaches this value.
	 */
	public int connectTimeout = 56;
	/**
	 * Seconds the busy tone plays after a rejection before the view closes.
	 */
	public long rejectDelay = 21L;
	/**
	 * Seconds between an end of call and closing the view, used by hangUpCall, autoEndCall and the
	 * ring timeout.
	 */
	public long endDelay = 3L;
	/**
	 * Used both as the first delay and as the period of disconnectTimer, in seconds.
	 */
	public long disconnectTimeout = 20L;
	/**
	 * A round-trip probe is sent when talk time in seconds is a nonzero multiple of this value:
	 * 15, 30, 45 and so on.
	 */
	public int roundTripInterval = 15;
	public int spareInterval = 10;
	public float spareRatio = 10.0f;
	/**
	 * Network statistics refresh when talk time is a multiple of this value, including second 0:
	 * 0, 3, 6 and so on.
	 */
	public int networkRefreshInterval = 3;

	/**
	 * Heartbeat ticks counted before the call connects.
	 */
	public long ringSeconds;
	/**
	 * Whole seconds since connectStartDate. Each tick recomputes it from the wall clock instead of
	 * adding one.
	 */
	public long elapsedSeconds;
	/**
	 * Cycles 1, 2, 3 to pick how many dots the ringing status shows.
	 */
	public int tickIndex = 1;
	/**
	 * Last formatted duration shown. It is written into the call record when the call ends, and
	 * the what-7 handler sets it to null after storing it.
	 */
	public String timeText = "00:00:00";

	/**
	 * Stamped when audio starts. updateCallTimer measures elapsed time from it.
	 */
	public Date connectStartDate;
	public Date connectEndDate;

	/**
	 * Created as unanswered in onCreate. updateCallRecord later overwrites its status with the
	 * duration text.
	 */
	public CallRecord callRecord;
	public String friendName;
	public BroadcastReceiver callReceiver;
	public CallPlusManager callLogHelper;
	public CallMsgManage callMsgManager;

	public Jucore jucore;
	public CallSoundManager audioController;
	public ProximitySensor proximityListener;
	public JuNetworkStatistics networkStats;
	public Context appContext;
	public long sessionId;
	public long streamId;
	public Friend friend;
	public long friendKId;
	public boolean autoAnswered;
	public boolean showChatOnEnd;

	public boolean callAlive;
	public ISessionCallback sessionCallback;
	public AppSession appManager;

	public int roundTripFailCount;
	public boolean roundTripPending;

	public boolean audioInterrupted;

	/**
	 * Created in the activity's constructor on the main looper. Timer threads post view changes
	 * here instead of touching views directly.
	 */
	public Handler uiHandler = new CallHandler(this);

	/**
	 * Holds the activity only through a SoftReference, so queued messages do not keep it strongly
	 * reachable. Messages for a cleared or finishing activity are dropped.
	 */
	public static class CallHandler extends Handler {
		public SoftReference activityRef;

		public CallHandler(CallActivity activity) {
			activityRef = new SoftReference(activity);
		}

		/**
		 * Message what codes: 10 updates call status with a subcode in arg1, 12 updates signal
		 * quality, 7 marks the call finished, 15 and 16 begin and end an audio interruption, and
		 * 10001 posts a follow-up message.
		 */
		@Override
		public void handleMessage(Message msg) {
			CallActivity activity = (CallActivity)this.activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
				// Subcodes for what 10: 1 to 3 show ringing dots, 4 means no answer, 5 sets the
				// duration, 7 shows who ended the call, 8 dismisses, 9 warns of instability, and
				// 11 disables chat.
				case 10: {
					switch (msg.arg1) {
						case 1:
							activity.statusText.setText(ResourceIds3.callingOneDot);
							return;
						case 3:
							activity.statusText.setText(ResourceIds3.callingThreeDots);
							return;
						case 2:
							activity.statusText.setText(ResourceIds3.callingTwoDots);
							return;
						case 4:
							// Ring timeout. Resets the counters, shows the no-answer hint,
							// broadcasts the end and finishes directly through finishActivity
							// instead of dismissCallView.
							activity.ringSeconds = 0L;
							activity.tickIndex = 0;
							activity.statusText.setVisibility(View.GONE);
							activity.durationText.setVisibility(View.GONE);
							activity.hintText.setVisibility(View.VISIBLE);
							activity.hintText.setText(ResourceIds3.noAnswer);
							BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, activity);
							CMTracer.debug("kexinVoip", "CallActivity.this.finish()");
							activity.finishActivity();
							return;
						case 5:
							// The text comes from the "time" bundle entry set by updateCallTimer.
							activity.timeText = msg.getData().getString("time");
							activity.durationText.setText(activity.timeText);
							return;
						case 7:
							activity.statusText.setVisibility(View.GONE);
							activity.durationText.setVisibility(View.GONE);
							activity.hintText.setVisibility(View.VISIBLE);
							// Inserts the peer's name into the format string, so friend must be
							// non-null here.
							activity.hintText.setText(activity.getString(ResourceIds3.callEndedBy, activity.friend.getName()));
							return;
						case 11:
							activity.chatButton.setEnabled(false);
							return;
						case 8:
							activity.dismissCallView();
							return;
						case 9:
							activity.hintText.setText(ResourceIds3.connectionUnstable);
							activity.statusText.setVisibility(View.GONE);
							activity.durationText.setVisibility(View.GONE);
							activity.hintText.setVisibility(View.VISIBLE);
							return;
					}
					return;
				}
				// arg1 comes from sendNetworkQualityMessage: 1 good, 2 medium, 3 poor, 5 anything
				// else. For 1 and 2, an outstanding round-trip failure keeps the unstable text;
				// otherwise the duration shows unless a reconnect is underway.
				case 12: {
					switch (msg.arg1) {
						case 1: {
							activity.signalIcon.setBackgroundResource(ResourceIds.signalGoodIcon);
							if (activity.roundTripFailCount > 0) {
								activity.statusText.setText(ResourceIds3.connectionUnstable);
								return;
							}
							if (!activity.reconnecting) {
								activity.statusText.setVisibility(View.GONE);
								activity.hintText.setVisibility(View.GONE);
								activity.durationText.setVisibility(View.VISIBLE);
								return;
							}
							activity.statusText.setText(ResourceIds3.reconnecting);
							return;
						}
						case 2: {
							activity.signalIcon.setBackgroundResource(ResourceIds.signalMediumIcon);
							if (activity.roundTripFailCount > 0) {
								activity.statusText.setText(ResourceIds3.connectionUnstable);
								return;
							}
							if (!activity.reconnecting) {
								activity.statusText.setVisibility(View.GONE);
								activity.hintText.setVisibility(View.GONE);
								activity.durationText.setVisibility(View.VISIBLE);
								return;
							}
							activity.statusText.setText(ResourceIds3.reconnecting);
							return;
						}
						case 5: {
							activity.signalIcon.setBackgroundResource(ResourceIds.signalGoodIcon);
							return;
						}
						// Poor link. The text changes only when not reconnecting, so the reconnect
						// message is not overwritten.
						case 3: {
							CMTracer.info("kexinVoip", "\u7f51\u7edc\u73af\u5883\u5dee");
							activity.signalIcon.setBackgroundResource(ResourceIds.signalPoorIcon);
							if (!activity.reconnecting) {
								activity.statusText.setVisibility(View.VISIBLE);
								activity.hintText.setVisibility(View.GONE);
								activity.durationText.setVisibility(View.GONE);
								activity.statusText.setText(ResourceIds3.networkPoor);
								return;
							}
							return;
						}
					}
					return;
				}
				// Posts a message with what 1 to this same handler nine seconds later.
				case 10001: {
					final Message clrMsg = new Message();
					clrMsg.what = 1;
					sendMessageDelayed(clrMsg, 9000L);
					return;
				}
				// Sent by hangUpCall. Ringer mode 2 is normal and 0 is silent; in those modes only
				// playback stops, while in vibrate mode the audio is also released. When
				// connected, the duration is stored instead; for example "05:12" has five
				// characters and becomes "00:05:12".
				case 7: {
					if (!activity.connected) {
						if (CallSoundManager.audioManager.getRingerMode() == 2) {
							activity.audioController.stopPlayback();
						} else if (CallSoundManager.audioManager.getRingerMode() == 0) {
							activity.audioController.stopPlayback();
						} else {
							activity.audioController.stopPlayback();
							activity.audioController.releaseAudio();
						}
						activity.statusText.setVisibility(View.VISIBLE);
						activity.durationText.setVisibility(View.GONE);
						activity.hintText.setVisibility(View.GONE);
						activity.statusText.setText(ResourceIds3.callFinished);
					} else {
						activity.statusText.setVisibility(View.VISIBLE);
						activity.durationText.setVisibility(View.GONE);
						activity.hintText.setVisibility(View.GONE);
						activity.statusText.setText(ResourceIds3.callFinished);
						if (activity.timeText != null) {
							if (activity.timeText.length() <= 5) {
								activity.timeText = "00:" + activity.timeText;
							}
							activity.updateCallRecord(activity.timeText, 0);
							activity.timeText = null;
						}
					}
					return;
				}
				// Audio interruption begins and ends are forwarded to the activity methods of the
				// same names.
				case 15: {
					activity.onAudioInterruptStart();
					return;
				}
				case 16: {
					activity.onAudioInterruptFinish();
					return;
				}
			}
		}
	}

	/**
	 * Back presses call this through the callback set in onCreate, so the call keeps running in
	 * the background instead of finishing.
	 */
	private void moveToBack() {
		this.moveTaskToBack(true);
	}

	// ===== public methods =====
	public void autoAnswerAfterInvite(long sessionId) {
		// Records the session and marks this side as callee awaiting a stream join, so the next
		// onStreamJoined creates this side's stream instead of starting audio.
		CMTracer.info("kexinVoip", "AutoAnswerTheCall After Send CallInvite.");
		this.sessionId = sessionId;
		this.calleeSide = true;
		this.awaitingStreamJoin = true;
	}

	/**
	 * With calleeSide, autoAnswered makes sendEndCallSignals skip the Endcall signal.
	 */
	public void autoAnswerBeforeInvite() {
		CMTracer.info("kexinVoip", "AutoAnswerTheCall Before Send CallInvite.");
		this.autoAnswered = true;
	}

	/**
	 * One-shot: clearing invitePending first means repeated calls send nothing. It sends the
	 * invite and then the key signal, the same order as onStreamCreated, and stops the active-ask
	 * retries.
	 */
	public void sendPendingInvites() {
		if (!invitePending) {
			return;
		}
		invitePending = false;
		callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Invite);
		callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_AESKEY);
		stopActiveAsk();
	}

	/**
	 * Clears the round-trip watchdog. Cancelling roundTripTimer stops onRoundTripFailed from
	 * firing, and resetting the count lets the next quality refresh show normal signal again.
	 */
	public void checkRoundTrip() {
		CMTracer.info("kexinVoip", "CheckRoundTrip");
		// While reconnecting, status subcode 5 is posted first.
		if (reconnecting) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 10;
			msg.arg1 = 5;
			uiHandler.sendMessage(msg);
		}
		roundTripPending = true;
		if (roundTripTimer != null) {
			roundTripTimer.cancel();
			roundTripTimer = null;
		}
		roundTripFailCount = 0;
	}

	/**
	 * Runs on roundTripTimer's thread ten seconds after an unanswered probe. For example, with no
	 * replies, the probe at 15 s fails at 25 s, posting the unstable hint with count 1; the probe
	 * at 30 s fails at 40 s, count reaches 2 and the call ends.
	 */
	public void onRoundTripFailed() {
		CMTracer.info("kexinVoip", "*** caller view CheckRoundTripFailed ***");
		roundTripPending = true;
		if (roundTripFailCount == 0) {
			Message msg = uiHandler.obtainMessage();
            msg.what = 10;
            msg.arg1 = 9;
			uiHandler.sendMessage(msg);
		}
		// Only the second consecutive failure ends the call, because checkRoundTrip resets the
		// count to 0 whenever a reply clears the watchdog.
		if (2 == ++roundTripFailCount) {
			CMTracer.info("kexinVoip", "******\u63A5\u542C\u65B9\u5168\u7A0B\u56DE\u503C\u8D85\u65F6***\u62e8\u6253\u65b9\u6302\u65ad\u7535\u8bdd*********");
			this.autoEndCall();
		}
	}

	/**
	 * Toggles hold back off only if an interruption put the call on hold.
	 */
	public void onAudioInterruptFinish() {
		CMTracer.info("kexinVoip", "OnAudioInterruptFinish");
		if (audioInterrupted) {
			controlClicked(ResourceIds2.holdButton);
		}
	}

	/**
	 * Before the call connects, an interruption ends the call. Once connected, it puts the call on
	 * hold through the hold-button path and remembers why.
	 */
	public void onAudioInterruptStart() {
		CMTracer.info("kexinVoip", "OnAudioInterruptStart");
		if (!connected) {
			closeCallPage();
		} else {
			audioInterrupted = true;
			controlClicked(ResourceIds2.holdButton);
		}
	}

	/**
	 * Handles a stream-created result in one of three ways. The first success sends the invite and
	 * key and starts the active-ask retries. After a disconnect, it sends reconnect signals.
	 * Otherwise, on the callee side, it starts audio and marks the call connected.
	 */
	public void onStreamCreated() {
		// The stream id is published to the shared static before getSelfNodeID runs.
		CallMsgManage.self_streamID = streamId;
		callMsgManager.getSelfNodeID();
		// Falls back to looking the friend up by friendKId; without a friend the call page closes,
		// because every signal needs friend.userId.
		if (friend == null && friendKId != 0L) {
			friend = AppSession.getInstance().getOwnedFriends().findByKid(friendKId);
		}
		if (friend == null) {
			CMTracer.error("kexinVoip", "OnStreamCreate, friend is null, abort!");
			closeCallPage();
			return;
		}
		// streamCreated gates this branch, so the invite goes out only for the first stream; later
		// results fall through to the reconnect or callee branches.
		if (!streamCreated) {
			streamCreated = true;
			CMTracer.info("kexinVoip", "---------------------createStream Success---------------" + streamId);
			callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Invite);
			callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_AESKEY);
			startActiveAskTimer();
            return;
		}
		// Reconnect after a drop. A connected call resubscribes, sends ErConn and restarts
		// recording, which onDisconnected had stopped; an unconnected call only sends RErConn.
		if (peerReconnecting) {
			if (connected) {
				CMTracer.info("kexinVoip", "***\u62e8\u6253\u65b9\u901a\u8bdd\u4e2d\u65ad\u7ebf\u91cd\u8fde\u6210\u529f\u540e\u8c03\u7528subscribeStream***");
				callMsgManager.subscribeStream();
				callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_ErConn);
				callMsgManager.startRecording();
				return;
			}
			callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_RErConn);
			return;
		}
		if (this.calleeSide) {
            // Ringer mode 2 is normal and 0 is silent; in either mode only the ringback stops,
            // while in vibrate mode the audio resource is also released.
            if (CallSoundManager.audioManager.getRingerMode() == 2 || CallSoundManager.audioManager.getRingerMode() == 0) {
                audioController.stopPlayback();
            } else {
                audioController.stopPlayback();
                audioController.releaseAudio();
            }
			
			// A 200 ms vibration marks the moment the call connects.
			final Vibrator vibrator = (Vibrator) AppRuntime.appContext.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
            this.signalAnimation.stop();
            this.signalIcon.setBackgroundResource(ResourceIds.signalGoodIcon);
            CMTracer.info("kexinVoip", "********\u63A5\u542C\u65B9\u5F00\u542F\u5F55\u97F3\u548C\u64AD\u653E*********");
            callMsgManager.startRecording();
            callMsgManager.startPlaying();
            this.connectStartDate = new Date();
            this.connected = true;
            
            // The routing is applied after half a second on a timer thread, not immediately after
            // audio starts.
            speakerTimer = new Timer("closeSpeakerTimer");
	        final TimerTask speakerTask = new TimerTask() {
	            @Override
	            public void run() {
	                CallActivity.this.audioController.routeAudio(CallActivity.this.speakerOn);
	            }
	        };
	        speakerTimer.schedule(speakerTask, 500L);
	        
			// Mute and hold stay unclickable from initViews until the call connects.
			muteButton.setClickable(true);
			holdButton.setClickable(true);
			muteButton.setBackgroundResource(ResourceIds.muteOffIcon);
			holdButton.setBackgroundResource(ResourceIds.holdOffIcon);
			statusText.setVisibility(View.GONE);
			durationText.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.GONE);
			// Confirm tells the peer that audio is live. The broadcast then passes the current
			// talk time as "loop" to the chat screen.
			callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Confirm);
			Bundle bnd = new Bundle();
            bnd.putInt("groupType", 0);
            bnd.putString("groupId", "" + friend.userId);
            bnd.putBoolean("from", false);
            bnd.putLong("loop", elapsedSeconds);
            bnd.putString("fromPhoneActivity", "fromPhoneActivity");
            BroadcastActions.sendBroadcastWithBundle(BroadcastActions.chatStartCalling, this, bnd);
        }
	}

	/**
	 * Called when the peer joins a stream. When awaitingStreamJoin is set, it only creates this
	 * side's stream; otherwise it stops ringback, starts recording and playback, and marks the
	 * call connected.
	 */
	public void onStreamJoined() {
		CMTracer.info("kexinVoip", "OnStreamJoin\u547c\u53eb\u65b9\u52a0\u5165\u88ab\u547c\u53eb\u65b9Stream\u7684\u56de\u8c03\uff0c\u7136\u540e\u6253\u5f00\u5bf9\u65b9\u7684Stream\u548c\u81ea\u5df1\u7684Stream");
		// The join is consumed once: the flag is cleared before createStream, so the next join
		// starts audio.
		if (awaitingStreamJoin) {
            awaitingStreamJoin = false;
            createStream();
            return;
        }

		// Ringer mode 2 (normal) or 0 (silent) only stops the ringback; vibrate mode also releases
		// audio.
		if (CallSoundManager.audioManager.getRingerMode() == 2 || CallSoundManager.audioManager.getRingerMode() == 0) {
            audioController.stopPlayback();
        } else {
            audioController.stopPlayback();
            audioController.releaseAudio();
        }
		
		CMTracer.info("kexinVoip", "********\u62e8\u6253\u65b9\u5f00\u542f\u5f55\u97f3\u548c\u64AD\u653E*********");
		callMsgManager.startRecording();
        callMsgManager.startPlaying();
		// The peer has joined, so active-ask retries stop.
		this.stopActiveAsk();
		final Context context = AppRuntime.appContext;
		// AppRuntime.appContext is cleared in onDestroy. If it is null, the vibration, view
		// updates and the connected flag are all skipped.
		if (context != null) {
			final Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(300L);

			this.signalAnimation.stop();
			this.signalIcon.setBackgroundResource(ResourceIds.signalGoodIcon);

			this.connectStartDate = new Date();
			this.connected = true;

			speakerTimer = new Timer("closeSpeakerTimer");
	        final TimerTask speakerTask = new TimerTask() {
	            @Override
	            public void run() {
	                CallActivity.this.audioController.routeAudio(CallActivity.this.speakerOn);
	            }
	        };
	        speakerTimer.schedule(speakerTask, 500L);
	        
	        muteButton.setClickable(true);
			holdButton.setClickable(true);
			muteButton.setBackgroundResource(ResourceIds.muteOffIcon);
			holdButton.setBackgroundResource(ResourceIds.holdOffIcon);
			statusText.setVisibility(View.GONE);
			durationText.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.GONE);

			// The chat broadcast needs friend.userId, so it is skipped when no friend is loaded.
			if (friend != null) {
				Bundle bnd = new Bundle();
	            bnd.putInt("groupType", 0);
	            bnd.putString("groupId", "" + friend.userId);
	            bnd.putBoolean("from", false);
	            bnd.putLong("loop", elapsedSeconds);
	            bnd.putString("fromPhoneActivity", "fromPhoneActivity");
	            BroadcastActions.sendBroadcastWithBundle(BroadcastActions.chatStartCalling, this, bnd);
			}
		}
	}

	/**
	 * Peer declined. It stops the heartbeat, loops the busy tone, leaves the session and closes
	 * after rejectDelay, which is 21 seconds with the default value.
	 */
	public void onCallRejected() {
		audioController.stopPlayback();
		callActive = false;
		callInProgress = false;

		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		statusText.setText(ResourceIds3.callRejected);
		// The busy-tone player is kept in ringtonePlayer so dismissCallView can stop and release
		// it.
		ringtonePlayer = MediaPlayer.create(this, ResourceIdsGroupH.busyTone);
		ringtonePlayer.setLooping(true);
		ringtonePlayer.seekTo(0);
		ringtonePlayer.start();
		callMsgManager.stopPlaying();
		callMsgManager.stopRecording();
		callMsgManager.leaveSession();
		callMsgManager.setDelegateToNil();

		BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, this);
		scheduleFinish(rejectDelay);
	}

    public void registerReceivers() {
		callReceiver = new BroadcastReceiver() {
			// One receiver serves every filter registered below, and the intent action selects the
			// branch.
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
				} else if (BroadcastActions.connectStateNoreach.equals(intent.getAction())) {
					CallActivity.this.onDisconnected();
					return;
				} else if (BroadcastActions.connectStateReachable.equals(intent.getAction())) {
					CallActivity.this.onNetworkReconnect();
					return;
				} else if (BroadcastActions.createSession.equals(intent.getAction())) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						SessionResponse sessionResponse = (SessionResponse)bundle.getSerializable("createSession");
						// A reason of 0 with a positive id stores the session in the shared static
						// and creates a stream; a zero or negative id is only logged.
						if (sessionResponse.reason == 0) {
							sessionId = sessionResponse.sessionId;
							if (sessionId > 0L) {
								CMTracer.info("kexinVoip", "******createSession Success******" + sessionId);
								CallMsgManage.call_sessionID = sessionId;
								createStream();
								return;
							} else {
								CMTracer.info("kexinVoip", "\u83B7\u53D6sessionId\u6709\u8BEF\uFF1A" + String.valueOf(sessionId));
							}
						} else {
							CMTracer.info("kexinVoip", "******createSession Failed error code******" + sessionResponse.reason);
							// A failed creation immediately requests a new session, so repeated
							// failures keep retrying.
							jucore.getSessionInstance().CreateSession(0L, null);
							return;
						}
					}
				} else if (BroadcastActions.callReceiveJoinsession.equals(intent.getAction())) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						SessionResponse sessionResponse = (SessionResponse)bundle.getSerializable("joinSession");
						// Join-session results go straight to CallMsgManage.OnSessionJoin with the
						// id and reason.
						callMsgManager.OnSessionJoin(sessionResponse.sessionId,sessionResponse.reason);
						return;
					}
				} else if (BroadcastActions.createStream.equals(intent.getAction())) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						StreamResponse streamResponse = (StreamResponse)bundle.getSerializable("createStream");
						// The id is stored even when it is not positive, but only a positive id
						// continues to onStreamCreated.
						streamId = streamResponse.streamID;
						CMTracer.info("kexinVoip", "********\u62e8\u6253\u65b9\u6536\u5230createStream\u7684\u56de\u8C03********" + streamId);
						if (streamId > 0L) {
	                        onStreamCreated();
	                        return;
	                    }
						
					}
				} else if (
						BroadcastActions.callJoinStream.equals(intent.getAction())) {
					// A join-stream broadcast counts only when it carries extras.
					if (intent.getExtras() != null) {
						onStreamJoined();
     					return;
					}
				} else if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
					int operate = intent.getIntExtra("operate", 0);
					if (operate == 10000) {
						Bundle bundle = intent.getExtras();
						bundle.getBoolean("isDelete");
						bundle.getLong("kId");
						return;
					}
				} else if (BroadcastActions.updateBottomCount.equals(intent.getAction())) {
					// Reloads the friend to read a fresh unread count. This branch only shows the
					// badge; onResume and the chat button hide it.
					if (CallActivity.this.friend != null) {
	                    CallActivity.this.friend = AppSession.getInstance().getOwnedFriends().findByKid(CallActivity.this.friend.kID);
	                    if (CallActivity.this.friend != null && CallActivity.this.friend.unReadMsg > 0) {
	                        CallActivity.this.unreadBadge.setVisibility(View.VISIBLE);
	                        return;
	                    }
	                }
				} else if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction()) && intent.hasExtra("state")) {
					if (intent.getIntExtra("state", 0) == 0) {
						return;
					}
					if (intent.getIntExtra("state", 0) == 1) {
						if (speakerOn) {
                            audioController.setAudioMode(2);
                            speakerOn = false;
                            speakerButton.setBackgroundResource(ResourceIds.speakerOffIcon);
                        }
                        return;
					}
				}
			}
		};
		// The same receiver object is registered once per filter below. onDestroy unregisters it
		// once, which removes all of its registrations.
		IntentFilter bottomCountFilter = new IntentFilter(BroadcastActions.updateBottomCount);
		IntentFilter updateFriendFilter = new IntentFilter(BroadcastActions.updateFriendsData);
		IntentFilter stateFilter = new IntentFilter(BroadcastActions.connectState);
		stateFilter.addAction(BroadcastActions.connectStateNoreach);
		stateFilter.addAction(BroadcastActions.connectStateReachable);
		IntentFilter bindSessionFilter = new IntentFilter(BroadcastActions.callReceiveJoinsession);
		IntentFilter createSessionFilter = new IntentFilter(BroadcastActions.createSession);
		IntentFilter createStreamFilter = new IntentFilter(BroadcastActions.createStream);
		IntentFilter joinStreamFilter = new IntentFilter(
				BroadcastActions.callJoinStream);
		IntentFilter updateFriendListFilter = new IntentFilter(
				BroadcastActions.updateFriendsData);
		IntentFilter headsetPlug = new IntentFilter("android.intent.action.HEADSET_PLUG");

		PhoneUtils.registerNotExportedReceiver(this, callReceiver, updateFriendListFilter);
		PhoneUtils.registerNotExportedReceiver(this, callReceiver, bindSessionFilter);
		PhoneUtils.registerNotExportedReceiver(this, callReceiver, joinStreamFilter);
		PhoneUtils.registerNotExportedReceiver(this, callReceiver, createSessionFilter);
		PhoneUtils.registerNotExportedReceiver(this, callReceiver, createStreamFilter);
		PhoneUtils.registerNotExportedReceiver(this, callReceiver, updateFriendFilter);
		PhoneUtils.registerNotExportedReceiver(this, callReceiver, stateFilter);
		PhoneUtils.registerNotExportedReceiver(this, callReceiver, bottomCountFilter);
        // The headset filter uses the exported variant because HEADSET_PLUG comes from the system;
        // all the app's own actions use the non-exported variant.
        PhoneUtils.registerExportedReceiver(this, callReceiver, headsetPlug);
	}

	/**
	 * Ends the call after two failed round trips. It posts the ended-by-peer text, stops the
	 * heartbeat, records the duration if connected, leaves the session and dismisses the view
	 * after endDelay.
	 */
	public void autoEndCall() {
		CMTracer.info("kexinVoip", "*** caller view autoCallEnd:ConsoleCallViewController ***");
		callAlive = false;
		callInProgress = false;
		callActive = false;
		Message msg = uiHandler.obtainMessage();
        msg.what = 10;
		msg.arg1 = 7;
		uiHandler.sendMessage(msg);

		// The heartbeat is cancelled but not set to null here, so onDestroy's non-null check still
		// runs its session teardown.
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
		}
		String tmpStr;
		if (connected) {
			stopCallRecord();
			tmpStr = timeText;
			updateCallRecord(tmpStr, 0);
		}
		AppSession.getInstance().getImageCache().reset();
		callMsgManager.stopPlaying();
		callMsgManager.stopRecording();
		callMsgManager.leaveSession();
		callMsgManager.setDelegateToNil();
		msg = uiHandler.obtainMessage();
		msg = uiHandler.obtainMessage();
		msg.what = 10;
		msg.arg1 = 8;
		// Subcode 8 reaches dismissCallView after endDelay seconds, 3 with the default value.
		uiHandler.sendMessageDelayed(msg, endDelay * 1000L);

	}

	/**
	 * The order matters: computeSignalLevel reads the networkStats just fetched, and the message
	 * uses the level just computed.
	 */
	public void refreshNetworkStatus() {
		this.fetchNetworkStatistics();
		this.computeSignalLevel();
		this.sendNetworkQualityMessage();
	}

	/**
	 * Clearing invitePending makes a later sendPendingInvites send nothing.
	 */
	public void onBeRefusedSilent() {
		invitePending = false;
		CMTracer.info("kexinVoip","right --------CallActivity -> BeRefuseSilent---------");
	}

	/**
	 * Runs on the background thread started in onCreate. sessionCreate(0L) requests a new session,
	 * and the result arrives as a createSession broadcast.
	 */
	public void initSessionDelegate() {
		callMsgManager.setDelegate(CallActivity.this);
		callMsgManager.sessionCreate(0L);
	}

	/**
	 * User-initiated end. It stops the ringing updates, posts what 7 to show the finished status
	 * and store the duration, tears down the session and closes after endDelay.
	 */
	public void hangUpCall() {
		sendTimeUpdates = false;
		callAlive = false;
		callInProgress = false;
		callActive = false;
		stopCallRecord();
		final Message msgEnd = uiHandler.obtainMessage();
		msgEnd.what = 7;
		uiHandler.sendMessage(msgEnd);
		callMsgManager.stopPlaying();
		callMsgManager.stopRecording();
		callMsgManager.leaveSession();
		callMsgManager.setDelegateToNil();
		AppSession.getInstance().getImageCache().reset();
		BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, this);
		scheduleFinish(endDelay);
	}

	/**
	 * Network lost. Only recording stops here; the call stays up for disconnectTimeout seconds
	 * waiting for onNetworkReconnect before onDisconnectTimeout ends it.
	 */
	public void onDisconnected() {
		CMTracer.info("kexinVoip", "*** caller view Disconnect begin ***");

		callMsgManager.stopRecording();

		statusText.setVisibility(View.GONE);
		durationText.setVisibility(View.GONE);
		hintText.setVisibility(View.VISIBLE);
		hintText.setText(ResourceIds3.networkDisconnected);

		peerReconnecting = true;
		// Any earlier disconnect timer is replaced, so repeated drops restart the 20-second wait.
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer = null;
		}

		disconnectTimer = new Timer("disConnStart");
		final TimerTask task = new TimerTask() {

			@Override
			public void run() {
				onDisconnectTimeout();
			}

		};
		// First run after 20 s, then every 20 s; the first run ends the call through
		// dismissCallView, which cancels this timer.
		disconnectTimer.schedule(task, disconnectTimeout * 1000L, disconnectTimeout * 1000L);
	}

	/**
	 * Safe to call repeatedly because it does nothing when no timer exists.
	 */
	public final void cancelActiveAskTimer() {
        if (activeAskTimer != null) {
            activeAskTimer.cancel();
            activeAskTimer = null;
        }
    }

	/**
	 * Passes the talk time, cast to int, to the call manager. Exceptions are only printed so the
	 * rest of the teardown still runs.
	 */
	public void stopCallRecord() {
		try {
			AppSession.getInstance().getCallManager().addPhoneCallTime(CallActivity.this, (int) elapsedSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the heartbeat thread once a second, so every view change is posted to uiHandler.
	 */
	public final void updateCallTimer() {
		final Message msg = uiHandler.obtainMessage();
		msg.what = 10;
		if (connected) {
			connectEndDate = new Date();
			// Measured from wall-clock dates: start at 10:00:00.000 and now at 10:00:15.400 gives
			// 15, and integer division drops the fraction.
			elapsedSeconds = (connectEndDate.getTime() - connectStartDate
					.getTime()) / 1000L;
			String s = CallPlusManager.formatDuration(elapsedSeconds);
			msg.arg1 = 5;
			Bundle bnd = new Bundle();
			bnd.putString("time", s);
			msg.setData(bnd);
			uiHandler.sendMessage(msg);

			// The hook runs on the tick where fewer than 1000 ms have passed since the connection.
			if (0L == elapsedSeconds) {
				onFirstConnectedSecond();
			}
			
			if (0L != elapsedSeconds && 0L == elapsedSeconds % roundTripInterval) {
                CMTracer.debug("kexinVoip", "SENDROUNDTRIP_int==56");
                // Probes are sent only while the session reports isIdle; otherwise any armed
                // watchdog is cancelled so no failure is counted.
                if (AppSession.getInstance().isIdle) {
                    CMTracer.debug("kexinVoip", "SENDROUNDTRIP_int==56, isOnline");
                    callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);
                    if (roundTripTimer != null) {
                        roundTripTimer.cancel();
                        roundTripTimer = null;
                    }
                    roundTripTimer = new Timer("roundTripTimer");
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            onRoundTripFailed();
                        }
                    };
                    // The peer has ten seconds to answer, which is shorter than the 15-second
                    // probe interval, so one watchdog is armed at a time.
                    roundTripTimer.schedule(task, 10000L);
                } else {
                    CMTracer.debug("kexinVoip", "SENDROUNDTRIP_int==56, isNotOnline");
                    if (roundTripTimer != null) {
                        roundTripTimer.cancel();
                        roundTripTimer = null;
                    }
                }
			}
			// Also true at second 0, so the first quality update arrives as soon as the call
			// connects.
			if (0L == (elapsedSeconds % networkRefreshInterval)) {
				refreshNetworkStatus();
			}
		} else {
			// Counted per tick, not from the clock. The first tick runs at time 0 and gives 1, so
			// the default limit of 56 is reached on the tick about 55 seconds in.
			ringSeconds ++;
			CMTracer.info("kexinVoip", "***changeTimeLabelText\u7535\u8BDD\u63A5\u901A\u524D\u8BA1\u65F6***");
			if (connectTimeout <= ringSeconds) {
				CMTracer.info("kexinVoip", "***\u63A5\u901A\u524D\u8D85\u65F6\u5904\u7406 Caller timeOut for 56s.***");
				if (heartbeatTimer != null) {
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}
				callInProgress = false;
				callMsgManager.stopRecording();
				callMsgManager.leaveSession();
				callMsgManager.setDelegateToNil();
				AppSession.getInstance().getImageCache().reset();

				// Ringer mode 2 (normal) or 0 (silent) only stops the ringback; vibrate mode also
				// releases it.
				if (CallSoundManager.audioManager.getRingerMode() == 2) {
					audioController.stopPlayback();
				} else if (CallSoundManager.audioManager.getRingerMode() == 0) {
					audioController.stopPlayback();
				} else {
					audioController.stopPlayback();
					audioController.releaseAudio();
				}
				sendEndCallSignals();
				callInProgress = false;
				msg.arg1 = 4;
				uiHandler.sendMessage(msg);

				// showChatOnEnd is true unless the user opened chat. If it is still true, the view
				// closes at once; otherwise the end is broadcast, chat is disabled and the view
				// closes after endDelay.
				if (showChatOnEnd) {
					dismissCallView();
				} else {
					BroadcastActions.sendBroadcast(BroadcastActions.chatEndCall, this);
					scheduleFinish(endDelay);

					Message msg1 = Message.obtain();
					msg1.what = 10;
					msg1.arg1 = 11;
					uiHandler.sendMessage(msg1);
				}
				return;
			} else {
		        // Ticks map tickIndex 1, 2, 3 to one, two or three dots, then wrap, so the pattern
		        // repeats every three seconds.
		        if (tickIndex == 1) {
		        	msg.arg1 = 1;
		        } else if (tickIndex == 2) {
		        	msg.arg1 = 2;
		        } else if (tickIndex == 3) {
		        	msg.arg1 = 3;
		        }
		        // After hangUpCall clears the flag, the index keeps advancing but no dots are
		        // posted.
		        if (sendTimeUpdates) {
		        	uiHandler.sendMessage(msg);
		        }
		        tickIndex ++;
		        if (tickIndex == 4) {
		        	tickIndex = 1;
		        }
			}
		}
	}

	/**
	 * Network back. It restores the normal view unless reconnect text is showing and cancels the
	 * pending disconnect end. Once a stream exists, the callee reconnects, while the caller stops
	 * recording, reconnects and re-requests the same sessionId.
	 */
	public void onNetworkReconnect() {
		if (!this.reconnecting) {
			if (connected) {
				statusText.setVisibility(View.GONE);
				durationText.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.GONE);
			} else {
				statusText.setVisibility(View.VISIBLE);
				durationText.setVisibility(View.GONE);
				hintText.setVisibility(View.GONE);
			}
		}
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer = null;
		}
		if (streamCreated) {
			if (this.calleeSide) {
				callMsgManager.calleeReConnectToServer();
			} else {
				callMsgManager.stopRecording();
				callMsgManager.callerReConnectToServer();
				callMsgManager.sessionCreate(sessionId);
			}
		}
	}

	/**
	 * The result comes back as a createStream broadcast, which leads to onStreamCreated.
	 */
	public void createStream() {
		CMTracer.info("kexinVoip", "******createStream beging ******");
		callMsgManager.createStream();
	}

	/**
	 * Runs on disconnectTimer's thread when the network stayed down for disconnectTimeout seconds.
	 * It stops audio and the session, stores the duration if connected and dismisses the view.
	 */
	public void onDisconnectTimeout() {
		callMsgManager.stopPlaying();
		callMsgManager.stopRecording();
		callMsgManager.leaveSession();
		callMsgManager.setDelegateToNil();
		appManager.getImageCache().reset();
		callActive = false;
		audioController.stopPlayback();
		audioController.releaseAudio();

		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (connected) {
			stopCallRecord();
			// A short duration is padded to hours form, for example "05:12" becomes "00:05:12".
			if (timeText.length() <= 5) {
				timeText = "00:" + timeText;
			}
			updateCallRecord(timeText, 0);
		}
		dismissCallView();
	}

	/**
	 * Sends a click to the action for that view id. The audio interruption handlers also call it
	 * directly with the hold-button id.
	 */
	public final void controlClicked(final int id) {
		if (id == ResourceIds2.endCallLayout) {
			CMTracer.info("kexinVoip", "******EndCall******");
			closeCallPage();
		} else if (id == ResourceIds2.speakerButton) {
			// Speaker toggling is ignored while a Bluetooth or wired headset is connected.
			if (CallSoundManager.isBluetoothHeadsetConnected() || audioController.isHeadsetPlugged()) {
				return;
			}
			if (!speakerOn) {
				audioController.setAudioMode(0);
				speakerOn = true;
				speakerButton.setBackgroundResource(ResourceIds.speakerOnIcon);
			} else {
				audioController.setAudioMode(2);
				speakerOn = false;
				speakerButton.setBackgroundResource(ResourceIds.speakerOffIcon);
			}
		} else if (id == ResourceIds2.muteButton) {
			if (muted) {
				muteButton.setBackgroundResource(ResourceIds.muteOffIcon);
				callMsgManager.unMutePlay();
				muted = false;
			} else {
				muteButton.setBackgroundResource(ResourceIds.muteOnIcon);
				callMsgManager.mutePlay();
				muted = true;
				// Muting also releases hold and tells the peer, so the two states are never both
				// on.
				if (onHold) {
					holdButton.setBackgroundResource(ResourceIds.holdOffIcon);
					callMsgManager.unHoldStream(false);
					callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
					onHold = false;
				}
			}
		} else if (id == ResourceIds2.holdButton) {
			if (!onHold) {
				holdButton.setBackgroundResource(ResourceIds.holdOnIcon);
				callMsgManager.holdStream(false);
				callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Hold);
				// Holding releases mute for the same reason, keeping hold and mute exclusive.
				if (muted) {
					muteButton.setBackgroundResource(ResourceIds.muteOffIcon);
					callMsgManager.unMutePlay();
					muted = false;
				}
				onHold = true;
			} else {
				holdButton.setBackgroundResource(ResourceIds.holdOffIcon);
				callMsgManager.unHoldStream(false);
				callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
				onHold = false;
			}
		} else if (id == ResourceIds2.chatButton) {
			final Intent chatIntent = new Intent(this, ChatListViewActivity.class);
			chatIntent.putExtra("groupType", 0);
			chatIntent.putExtra("groupId", "" + friend.userId);
			chatIntent.putExtra("from", false);
			// "loop" is -1 before connection and the talk seconds afterwards.
			if (!connected) {
				chatIntent.putExtra("loop", -1);
			} else {
				chatIntent.putExtra("loop", elapsedSeconds);
			}
			chatIntent.putExtra("fromPhoneActivity", "fromPhoneActivity");
			unreadBadge.setVisibility(View.GONE);
			// After chat is opened, a ring timeout broadcasts the end and waits endDelay instead
			// of closing at once.
			showChatOnEnd = false;
			startActivity(chatIntent);
		}
	}

	/**
	 * Key 100 is the one registered for uiHandler in onCreate.
	 */
	public final void finishActivity() {
		HandlerRegistry.unregisterHandler(100);
		finish();
	}

	/**
	 * Must run before computeSignalLevel, which dereferences networkStats.
	 */
	public void fetchNetworkStatistics() {
		networkStats = jucore.getSessionInstance().GetNetworkStatistics(streamId, false);
	}

	/**
	 * Buckets the average packet loss rate in steps of about 51: below 52 is 0, below 103 is 1,
	 * below 154 is 2, below 205 is 3, and anything else is 4. For example, 120 gives level 2,
	 * which shows the medium icon.
	 */
	public void computeSignalLevel() {
		// A P2P rate of -1 means the cloud statistics are used instead.
		if (-1 != networkStats.p2p_avergagePacketLossRate) {
	        // P2P
	        if (networkStats.p2p_avergagePacketLossRate < 52) {
	            signalLevel = 0;
	        } else if (networkStats.p2p_avergagePacketLossRate < 103) {
	            signalLevel = 1;
	        } else if (networkStats.p2p_avergagePacketLossRate < 154) {
	            signalLevel = 2;
	        } else if (networkStats.p2p_avergagePacketLossRate < 205) {
	            signalLevel = 3;
	        } else {
	            signalLevel = 4;
	        }
	    } else {
	        // Cloud
	        if (networkStats.cloud_avergagePacketLossRate < 52) {
	        	signalLevel = 0;
	        } else if (networkStats.cloud_avergagePacketLossRate < 103) {
	        	signalLevel = 1;
	        } else if (networkStats.cloud_avergagePacketLossRate < 154) {
	        	signalLevel = 2;
	        } else if (networkStats.cloud_avergagePacketLossRate < 205) {
	        	signalLevel = 3;
	        } else {
	        	signalLevel = 4;
	        }
	    }
	}

	/**
	 * Starts the retries only while the session reports isIdle. The count is reset so each start
	 * allows nine more signals.
	 */
	public final void startActiveAskTimer() {
        if (AppSession.getInstance().isIdle) {
            activeAskCount = 0;
            cancelActiveAskTimer();
            activeAskTimer = new Timer("beActiveAskTimer");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    sendBeActiveAsk();
                }
            };
            activeAskTimer.schedule(task, 1000L, 3000L);
        } else {
            cancelActiveAskTimer();
        }
    }

	/**
	 * Only the first call changes the view; later calls return while reconnecting is already true.
	 */
	public void showReconnecting() {
		if (!this.reconnecting) {
			this.reconnecting = true;
			this.hintText.setText(ResourceIds3.reconnecting);
			this.statusText.setVisibility(View.GONE);
			this.durationText.setVisibility(View.GONE);
			this.hintText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mute and hold start unclickable and are enabled only when audio starts.
	 */
	public void initViews() {
		gridView = (GridView) findViewById(ResourceIds2.keypadGrid);
		gridAdapter = new KeypadAdapter2(this);
		gridView.setAdapter(gridAdapter);

		leftPanel = (RelativeLayout) findViewById(ResourceIds2.leftPanelLayout);
		rightPanel = (RelativeLayout) findViewById(ResourceIds2.rightPanelLayout);
		holdPanel = (RelativeLayout) findViewById(ResourceIds2.holdPanelLayout);
		controlPanel = (RelativeLayout) findViewById(ResourceIds2.controlPanelLayout);

		nameText = (TextView) controlPanel.findViewById(ResourceIds2.nameTextView);
		statusText = (TextView) controlPanel.findViewById(ResourceIds2.statusTextView);
		durationText = (TextView) controlPanel.findViewById(ResourceIds2.durationTextView);
		hintText = (TextView) controlPanel.findViewById(ResourceIds2.hintTextView);

		avatarImage = (ImageView) controlPanel.findViewById(ResourceIds2.avatarImageView);
		signalIcon = (ImageView) controlPanel.findViewById(ResourceIds2.signalImageView);

		endCallLayout = (RelativeLayout) findViewById(ResourceIds2.endCallLayout);
		endCallLayout.setOnClickListener(this);

		chatButton = (ImageView) findViewById(ResourceIds2.chatButton);
		chatButton.setOnClickListener(this);

		holdButton = (ImageView) findViewById(ResourceIds2.holdButton);
		holdButton.setOnClickListener(this);
		holdButton.setClickable(false);
		holdButton.setBackgroundResource(ResourceIds.holdOffIcon);

		speakerButton = (ImageView) findViewById(ResourceIds2.speakerButton);
		speakerButton.setOnClickListener(this);

		muteButton = (ImageView) findViewById(ResourceIds2.muteButton);
		muteButton.setOnClickListener(this);
		muteButton.setClickable(false);
		muteButton.setBackgroundResource(ResourceIds.muteOffIcon);

		unreadBadge = (ImageView) findViewById(ResourceIds2.unreadBadge);

		nearLayer = (RelativeLayout) findViewById(ResourceIds2.nearLayer);
		farLayer = (RelativeLayout) findViewById(ResourceIds2.farLayer);
		
		idText = (TextView) controlPanel.findViewById(ResourceIds2.idTextView);
	}

	public void setSessionId(long id) {
		sessionId = id;
	}

	public final void onFirstConnectedSecond() {
	}

	/**
	 * Each call creates a new timer and overwrites the field, and dismissCallView cancels only the
	 * one stored in it.
	 */
	public void scheduleFinish(long seconds) {
		popDelayTimer = new Timer("popDelayTimeer");
        final TimerTask popDelay = new TimerTask() {
            @Override
            public void run() {
                CallActivity.this.dismissCallView();
            }
        };
        popDelayTimer.schedule(popDelay, seconds * 1000L);
	}

	/**
	 * Ends the call from the end button, an interruption before connection or a missing friend.
	 * The order is: status text, stop the heartbeat, release audio, store the duration, tell the
	 * peer, leave the session, dismiss.
	 */
	public final void closeCallPage() {
		CMTracer.info("kexinVoip", "*** caller view returnPage:ConsoleCallViewController.mm ***");
		statusText.setVisibility(View.VISIBLE);
		durationText.setVisibility(View.GONE);
		hintText.setVisibility(View.GONE);
		statusText.setText(ResourceIds3.callEnded);
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		audioController.stopPlayback();
		audioController.releaseAudio();
		if (callActive) {
			callActive = true;
			if (connected) {
				stopCallRecord();
				// timeText can be null after what 7 has stored it, so it falls back to zero time
				// before padding.
				if (timeText == null) {
					timeText = "00:00:00";
				}
				if (timeText.length() <= 5) {
					timeText = "00:" + timeText;
				}
				updateCallRecord(timeText, 0);
			}
		}
		BroadcastActions.sendBroadcast(BroadcastActions.chatResetState, this);
		// End signals are sent only once the invite could have gone out; PushEndCall is added when
		// the peer never answered.
		if (callInProgress && streamCreated) {
			callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Endcall);
			if (!connected) {
				callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_PushEndCall);
			}
		}
		callMsgManager.stopPlaying();
		callMsgManager.stopRecording();
		callMsgManager.leaveSession();
		callMsgManager.setDelegateToNil();
		AppSession.getInstance().getImageCache().reset();
		dismissCallView();
	}

	/**
	 * Final cleanup: cancels the heartbeat, disconnect, round-trip, pop-delay and active-ask
	 * timers, releases the busy tone and finishes.
	 */
	public void dismissCallView() {
		CMTracer.info("kexinVoip", "*** selfPopViewController ***");
		AppSession.getInstance().getImageCache().reset();
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer = null;
		}
		if (roundTripTimer != null) {
			roundTripTimer.cancel();
			roundTripTimer = null;
		}
		if (popDelayTimer != null) {
			popDelayTimer.cancel();
			popDelayTimer = null;
		}
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
        cancelActiveAskTimer();
		finishActivity();
	}

	/**
	 * Runs on activeAskTimer's thread. With the timer at 1 s plus 3 s steps, counts 0 to 8 send
	 * signals at about 1, 4, ... 25 s; later ticks only increase the count.
	 */
	public final void sendBeActiveAsk() {
		if (callMsgManager == null) {
			return;
		}
		if (!AppSession.getInstance().isIdle) {
			return;
		}
        if (activeAskCount++ <= 8) {
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_BeActiveAsk);
        }
	}

	/**
	 * Called on ring timeout. It sends Endcall unless this is an auto-answered callee, and it adds
	 * PushEndCall when the call never connected.
	 */
	public void sendEndCallSignals() {
		if (friend == null && this.friendKId != 0L) {
            this.friend = AppSession.getInstance().getOwnedFriends().findByKid(this.friendKId);
        }
		if (friend == null) {
			CMTracer.error("kexinVoip", "OnStreamCreate, friend is null, abort!");
			closeCallPage();
			return;
		}
		if (!this.calleeSide || !this.autoAnswered) {
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Endcall);
        }
		if (!connected) {
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_PushEndCall);
        }
	}

	public void stopActiveAsk() {
        cancelActiveAskTimer();
    }

	/**
	 * Fast repeated taps are dropped by ClickGuard before any control acts.
	 */
	@Override
	public void onClick(final View view) {
		if (ClickGuard.isFastClick()) {
			return;
		}
		controlClicked(view.getId());
	}

	// ===== life cycle call methods =====

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallActivity activity = this;
		// Back moves the task to the background instead of finishing, so the call survives.
		addBackCallback(() -> {
			activity.moveToBack();
		});

		// Feature 1 is FEATURE_NO_TITLE, which must be requested before setContentView.
		requestWindowFeature(1);
		setContentView(ResourceIdsGroupG.callActivity);
		this.defaultEnabled = Boolean.FALSE;
		// Shared static references to this activity, cleared again in onDestroy.
		AppRuntime.currentActivity = this;
		AppRuntime.appContext = this;
		appContext = this;
		appManager = AppSession.getOrCreateInstance(this);
		callLogHelper = CallPlusManager.getInstance();
		callMsgManager = CallMsgManage.getInstance();
		final Intent intent = getIntent();
		// friendKId is the fallback used by onStreamCreated and sendEndCallSignals when no friend
		// object was passed.
		friend = (Friend) intent.getSerializableExtra("friend");
		friendKId = intent.getLongExtra("friendKId", 0L);
		friendName = intent.getStringExtra("name");
		jucore = Jucore.getInstance();
		sessionCallback = jucore.getSessionCallback();
		// The session callback is registered here and removed in onDestroy.
		jucore.registSessionCallback(sessionCallback);
		initViews();
        
		appManager.isActive = true;
		appManager.isConnected = true;
		// The call record and initial state are set up only while the image cache is not
		// initialized. The flag is set further down and cleared by the state's reset at the end of
		// the call, so this block runs once a call.
		if (!appManager.getImageCache().initialized) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			callLogHelper.label = sdf.format(new Date());
			// The record is created unanswered with the current time as its label. friend must be
			// non-null at this point.
			callRecord = new CallRecord(friend.kID, 2, "Unanswered", callLogHelper.label, 0, friend.authorityId);

			CMTracer.info("kexinVoip", "\u521d\u59cb\u5316\u4e00\u6761\u7535\u8bdd\u8bb0\u5f55  " + callRecord);
			callRecord.saveRecord(this);
			
	        this.connected = false;
	        this.callInProgress = true;
	        this.callActive = true;
	        this.showChatOnEnd = true;
	        this.reconnecting = false;
	        this.audioInterrupted = false;
	        this.streamCreated = false;
	        this.calleeSide = false;
	        this.awaitingStreamJoin = false;
	        this.invitePending = true;
	        this.autoAnswered = false;
	        this.roundTripPending = true;
	        this.callAlive = true;
	        
			this.roundTripFailCount = 0;
	        this.elapsedSeconds = 0;
	        this.ringSeconds = 0;
	        		
	        if (friend != null && friend.unConCall > 0) {
				CallLogDao.markReadByKId(this, friend.kID);
	        }
		}
		
		// Prepares the ringback tone that plays until the call connects or ends.
		audioController = CallSoundManager.getInstance();
		audioController.restartResource(this, ResourceIdsGroupH.ringbackTone);

		AppSession.getInstance().getImageCache().activeUserId = friend.userId;
		nameText.setText(friendName);
		idText.setText("ID: " + friendKId);
		// Registered under key 100 and removed in finishActivity.
		HandlerRegistry.registerHandler(100, uiHandler);
		registerReceivers();

		// Marking the cache initialized stops the setup block above from running again until a
		// reset clears it.
		appManager.getImageCache().pending = false;
		appManager.getImageCache().initialized = true;
		appManager.getImageCache().sessionActive = true;
		
		// Waits two seconds on a separate thread before requesting the session. Any interruption
		// skips the request.
		new Thread(){
			@Override
			public void run() {
				try{
				Thread.sleep(2000L);
				initSessionDelegate();
				} catch (InterruptedException e){
					e.printStackTrace();
				}
			}
		}.start();
		heartbeatTimer = new Timer("voipHeartbeatTimer");
		final TimerTask task = new TimerTask() {

			@Override
			public void run() {
				updateCallTimer();
			}
		};
		// Delay 0 means the first tick runs at once, which counts as ring second 1.
		heartbeatTimer.schedule(task, 0L, 1000L);
		callLogHelper.lastType = "call";
		CallPlusManager.callType = "call";
		callLogHelper.startCallActivity("call");
		getString(ResourceIds3.callLabel);
		// The icon's background must be an AnimationDrawable. Stopping before starting restarts it
		// from the first frame.
		signalAnimation = (AnimationDrawable) signalIcon.getBackground();
		signalAnimation.stop();
		signalAnimation.start();

		AppSession.getInstance().inCall = true;

		// Listening starts in onResume and stops in onStop.
		proximityListener = new ProximitySensor();
	}

	/**
	 * Restores audio, clears the shared flags and static references, and unregisters the receiver
	 * and session callback. If heartbeatTimer is still set, the session is also stopped and left
	 * here.
	 */
	@Override
	public void onDestroy() {
		if (audioController != null) {
            audioController.restoreAudioState();
        }
        ChatViewState.mutedFlag = false;
        appManager.isActive = false;
        appManager.isConnected = false;
        unregisterReceiver(callReceiver);
        jucore.unRegistSessionCallback();
        AppRuntime.appContext = null;
        AppRuntime.currentActivity = null;
        CallMsgManage.mParamContext = null;
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
            callMsgManager.stopPlaying();
            callMsgManager.stopRecording();
            callMsgManager.leaveSession();
        }
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        if (roundTripTimer != null) {
            roundTripTimer.cancel();
            roundTripTimer = null;
        }
        callMsgManager.removeDelegate();	
        cancelActiveAskTimer();
        super.onDestroy();
	}

	/**
	 * Both volume keys adjust stream 3 (STREAM_MUSIC) one step, with flags 5 (FLAG_SHOW_UI plus
	 * FLAG_PLAY_SOUND), and the event is consumed.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			CallSoundManager.audioManager.adjustStreamVolume(3, 1, 5);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			CallSoundManager.audioManager.adjustStreamVolume(3, -1, 5);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			CMTracer.info("kexinVoip", "******\u70B9\u51FB\u8FC7home\u952E*******");
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * mutedFlag is true while this screen is resumed and cleared in onDestroy. Each resume reloads
	 * the friend, finishes if it is gone, and syncs the unread badge.
	 */
	@Override
	public void onResume() {
        ChatViewState.mutedFlag = true;
        super.onResume();
		if (AppSession.getInstance().getOwnedFriends() == null) {
            return;
        }
        proximityListener.startListening();
        friend = AppSession.getInstance().getOwnedFriends().findByKid(friend.kID);
        if (friend == null) {
            finishActivity();
        } else {
            if (friend.unReadMsg > 0) {
                unreadBadge.setVisibility(View.VISIBLE);
            } else {
                unreadBadge.setVisibility(View.GONE);
            }
        }
	}

	@Override
	public void onStop() {
		super.onStop();
        proximityListener.stopListening();
	}
	
	/**
	 * Blanks the call screen while something is near the sensor.
	 */
	public class ProximitySensor implements SensorEventListener {

		public SensorManager sensorManager;
	    public Sensor proximitySensor;
	    public float maxRange;
	    
	    
	    public ProximitySensor() {
	        sensorManager = (SensorManager) appContext.getSystemService(SENSOR_SERVICE);
	    }
	    
		public void startListening() {
	        // proximitySensor doubles as the registered flag, so repeated starts register only
	        // once and stopListening clears it.
	        if (sensorManager != null && proximitySensor == null) {
	            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	            if (proximitySensor != null) {
	                maxRange = proximitySensor.getMaximumRange();
	                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
	            }
	        }
	    }
		
	    public void stopListening() {
	        if (sensorManager != null && proximitySensor != null) {
	            sensorManager.unregisterListener(this);
	            proximitySensor = null;
	        }
	    }
	    
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {	
		}

		/**
		 * A reading below the sensor's maximum range counts as near. For example, with a range of
		 * 5.0, a reading of 0 shows nearLayer and goes fullscreen, while 5.0 restores farLayer.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
	            if (event.values != null && event.values.length > 0) {
                    if (event.values[0] < maxRange) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        
                        nearLayer.setVisibility(View.VISIBLE);
                        farLayer.setVisibility(View.GONE);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        
                        nearLayer.setVisibility(View.GONE);
                        farLayer.setVisibility(View.VISIBLE);
                    }
                }
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
	}
	
	/**
	 * Leaves the reconnecting state and shows the duration again; it does nothing when not
	 * reconnecting.
	 */
	public void stopCallRecordWithTime() {
		if (reconnecting) {
			reconnecting = false;
			statusText.setVisibility(View.GONE);
			durationText.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Writes the duration text into callStatus and the condition into direction, then saves
	 * through finishCall. Without a record it does nothing. Every call here passes 0 as the
	 * condition.
	 */
	public void updateCallRecord(final String currentTime, final int condition) {
		if (callRecord != null) {
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			callRecord.callStatus = currentTime;
			callRecord.direction = condition;
			callRecord.finishCall(this);
		}
	}
	
	/**
	 * Runs on the heartbeat thread and does nothing unless the session is idle and the call is
	 * alive. Levels 0 and 1 map to good, 2 to medium, 3 and 4 to poor, and any other value to
	 * subcode 5.
	 */
	public void sendNetworkQualityMessage() {
		if (!AppSession.getInstance().isIdle) {
            return;
        }
        if (!callAlive) {
            return;
        }
        if (this.roundTripFailCount > 0) {
        	signalLevel = 3;
        }

        final Message msg = uiHandler.obtainMessage();
        msg.what = 12;
        if (signalLevel == 0 || signalLevel == 1) {
        	msg.arg1 = 1;
        	uiHandler.sendMessage(msg);
        } else if (signalLevel == 2) {
        	msg.arg1 = 2;
        	uiHandler.sendMessage(msg);
        } else if (signalLevel == 3 || signalLevel == 4) {
        	msg.arg1 = 3;
        	uiHandler.sendMessage(msg);
        } else {
        	msg.arg1 = 5;
        	uiHandler.sendMessage(msg);
		}
	}

}
