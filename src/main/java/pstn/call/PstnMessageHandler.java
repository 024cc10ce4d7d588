/*
 * Routes incoming PSTN call messages. Each message carries JSON metadata: "k1" gives a message
 * type and "info" holds a URL-safe Base64 payload, which CallMessageEncoder decodes into a record.
 * handleCallMessage handles inbound ring, cancel and missed-call notices, and first rewrites type
 * 254 wrappers to 252 or 250. handleServiceMessage handles replies about a call already under way.
 * Both methods share the call environment, the StatusRecord at
 * AppSession.getInstance().cipherHelper, which is replaced when an inbound call is accepted or a
 * missed call is recorded. Call states reach the UI through the static handler as what 21010
 * messages, and the notify methods post these as well.
 */
package pstn.call;

import records.ChainRecord;
import records.CountedRecord;
import records.ExtendedShortRecord;
import records.NamedRecord;
import records.PairedRecord;
import records.SmallRecord;
import records.StatusRecord;
import records.StringRecord;
import records.WideExtendedRecord;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.alerts.NotificationUtil;
import app.alerts.NotifyRule;
import app.alerts.SecuritySettings;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.callforward.CallMessageEncoder;
import app.callforward.PhoneNumberHelper;
import app.core2.AppSession;
import app.data.SessionState;
import app.db2.CallPlanDao;
import app.push.PushNotifier;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.secretary.SecretaryAlarms;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.ChannelNotificationContext;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.VibrationUtil;

import call.alert.CallSoundManager;

import org.json.JSONObject;

import phone.number.PhoneNumberFormatUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;

public class PstnMessageHandler {

    // receives the PSTN call state updates (what = 21010, arg1 = state)
    public static Handler handler = null;

    /**
     * Returns false when the metadata can't be parsed, when a message with msgFlag 16 is handled
     * without UI, or when notification gating stops an inbound call. Otherwise it returns true,
     * including for types it ignores.
     */
    public boolean handleCallMessage(IncomingMessage incomingMessage) {
        int msgtype = 0;
        byte[] payloadBytes = null;
        JSONObject infoObj;
        try {
            // Uses the platform default charset, because no charset is passed.
            String infoStr = new String(incomingMessage.msg.pUTF8_Meta);
            infoObj = new JSONObject(infoStr);
            msgtype = infoObj.getInt("k1");
            // URL_SAFE expects '-' and '_' in place of '+' and '/'. A string that is not Base64
            // throws IllegalArgumentException, which the catch below handles.
            payloadBytes = Base64.decode(infoObj.getString("info"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // A missing key, bad JSON or bad Base64 rejects the whole message before any shared
            // state is touched.
            return false;
        }

        CMTracer.info("OnPSTNCallMessageIn", "enumMsgType = " + incomingMessage.msg.enumMsgType + "; k1,msgType = " + msgtype);
        // Type 254 is a wrapper whose meaning comes from k1, and for k1 8 also from "st". The
        // cases rewrite enumMsgType in place so that the switch below treats the message as 252
        // (inbound) or 250 (cancel). Values that are not handled leave 254, which matches no case
        // below, so the method returns true after only logging.
        if (incomingMessage.msg.enumMsgType == 254) {
            switch (msgtype) {
                case 8:
                    int subType = 0;
                    try {
                        // getInt throws when "st" is missing. The empty catch then leaves subType
                        // at 0, which maps to 252 like an explicit 0.
                        subType = infoObj.getInt("st");
                    } catch (Exception e) {
                        // a missing sub type is treated as 0
                    }
                    CMTracer.info("OnPSTNCallMessageIn", "start convert 254 msg->container(8), subType:" + subType);
                    // Example: st 1 becomes 252 and st 6 becomes 250. st 3 keeps 254, so nothing
                    // further happens.
                    if ((subType == 0) || (subType == 1)) {
                        incomingMessage.msg.enumMsgType = 252;
                    } else if (subType == 6) {
                        incomingMessage.msg.enumMsgType = 250;
                    } else {
                        CMTracer.error("OnPSTNCallMessageIn", "Dont handle 254 msg->container(8) subType:" + subType);
                    }
                    break;
                case 595:
                    // msgtype is rewritten to 8 because the 252 branch acts only when msgtype ==
                    // 8. Without this, a 595 message would be logged and dropped.
                    msgtype = 8;
                    incomingMessage.msg.enumMsgType = 252;
                    break;
                case 596:
                    // msgtype stays 596, which is harmless because the 250 branch never reads
                    // msgtype.
                    incomingMessage.msg.enumMsgType = 250;
                    break;
                default:
                    CMTracer.warn("OnPSTNCallMessageIn", "Dont handle 254 msg subType:" + msgtype);
            }

        }

        // Only 252, 250 and 251 are handled. Any other value falls through to return true.
        switch (incomingMessage.msg.enumMsgType) {
            case 252:
                CMTracer.info("OnPSTNCallMessageIn", "logPush enumMSGType_Inbound_Call");

                // A 252 message whose k1 is not 8 is logged and nothing else happens.
                if (msgtype == 8) {
                    Context logContext = AppSession.getInstance().getContext();
                    Analytics2.logEvent(logContext, "Call PSTN", "call_pstn_start_receiver", null, 0L);
                    Analytics.track("call", "call_pstn_receiver_start");

                    Analytics.track("call", "pstn_receive_inbound_call");
                    final PstnCallManager pstnCallManager = new PstnCallManager();

                    CallMessageEncoder callMessageEncoder = new CallMessageEncoder();
                    // The decoded cursor is the caller's number, which is checked for dialable
                    // digits just below.
                    WideExtendedRecord incomingRecord = callMessageEncoder.decodeWide(payloadBytes);
                    new PhoneNumberHelper().isValidNumber(String.valueOf(incomingRecord.cursor));
                    SessionState sessionState = AppSession.getInstance().getImageCache();
                    boolean isPstnCallDialable = new PhoneNumberHelper().hasDialableDigits(String.valueOf(incomingRecord.cursor));

                    // Refuses the call when another session, AV, audio, connected or agent flag is
                    // set, or when the number has no dialable digits. agentActive is set at the
                    // end of this branch, so a second inbound call that arrives while one is
                    // ringing is refused here.
                    if (sessionState.sessionActive || sessionState.avActive || sessionState.audioAvActive
                            || sessionState.sessionConnected || sessionState.agentActive || !isPstnCallDialable) {
                        // A flagged message that would be refused returns false without sending a
                        // refusal.
                        if (incomingMessage.msgFlag == 16L) {
                            return false;
                        }
                        CMTracer.info("OnPSTNCallMessageIn", "incall refused:" + sessionState.toString());
                        StatusRecord mStatusRecord = new StatusRecord();
                        // The refusal is built in a temporary StatusRecord, so the environment of
                        // the call in progress at cipherHelper is not overwritten.
                        pstnCallManager.setupInboundCall(mStatusRecord, incomingRecord);
                        pstnCallManager.sendRefuseCall(mStatusRecord);

                        StatusRecord statusRecord = AppSession.getInstance().cipherHelper;
                        // The refused call is logged only when a current environment exists, both
                        // names are non-empty and the names differ.
                        if ((statusRecord != null) && (!StringHelper.isEmpty(statusRecord.name)) && (!StringHelper.isEmpty(mStatusRecord.name))) {
                            if (!statusRecord.name.equals(mStatusRecord.name)) {
                                PstnCallLogger callLogger = new PstnCallLogger();
                                callLogger.insertCallLog(mStatusRecord);
                            }
                        }
                        break;
                    }
                    // A fresh record replaces the shared environment before onInboundCall.
                    // statusRecord is read back afterwards, so it holds whatever onInboundCall
                    // stored in that record.
                    AppSession.getInstance().cipherHelper = new StatusRecord();
                    pstnCallManager.onInboundCall(incomingRecord);
                    StatusRecord statusRecord = AppSession.getInstance().cipherHelper;
                    // For msgFlag 16 it sends sendAskCallMe and returns false, with no UI. The
                    // shared environment has already been replaced by this point.
                    if (incomingMessage.msgFlag == 16L) {
                        pstnCallManager.sendAskCallMe();
                        return false;
                    }
                    // Passed to the activity as the launchState extra: "locked" when the lock
                    // screen shows, otherwise "none".
                    String callType = "none";
                    if (AppStateUtil.isLockScreenShown()) {
                        callType = "locked";
                    }

                    // The call's label must belong to the current user. When the owner id differs,
                    // the call is refused and the log is updated instead of ringing.
                    String owner = CallPlanDao.getAuthorityId(statusRecord.label);
                    String currentUserIdStr = String.valueOf(AppSession.getInstance().getCurrentUserId());
                    if (!owner.equals(currentUserIdStr)) {
                        //call not belongs to my psw
                        CMTracer.info("OnPSTNCallMessageIn", "incoming call refused -- phonenum not belongs to current psw");
                        pstnCallManager.refuseCurrentCall();
                        PstnCallLogger callLog = new PstnCallLogger();
                        callLog.updateCallLog();
                        break;
                    }
                    AppSession localSession = AppSession.getInstance();
                    Context context = localSession.getContext();
                    Intent intent = new Intent(context, PrivateReceiveCallActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("launchState", callType);
                    // When the app counts as running, or an RSS activity is on top in the ExCmn
                    // app, a notification is shown. Otherwise the incoming-call activity is
                    // started directly at the else branch.
                    if (AppStateUtil.isAppRunning(context, "PSTN Call")
                            || (AppStateUtil.isRssActivityOnTop(context) && PackageUtil.isExCmnApp(context))) {
                        NotificationUtil mNotifyUtil = new NotificationUtil();
                        String title = context.getString(ResourceIds3.pstn_incoming_call_title);
                        ChannelNotificationContext mgr = new ChannelNotificationContext(context);
                        Notification.Builder mBuilder = mgr.getBuilder();
                        String noticeText = null;
                        int defaultnotice = 0;
                        // The ExCmn app uses fixed text and the normal icon and skips the
                        // per-label notify rules.
                        if (PackageUtil.isExCmnApp(context)) {
                            noticeText = context.getString(ResourceIds3.pstn_incoming_call_text);
                            mBuilder.setSmallIcon(ResourceIds.ic_notification);
                        } else {
                            statusRecord = AppSession.getInstance().cipherHelper;
                            // Returning false here or at the gating below skips setting
                            // agentActive at the end of the branch.
                            if (statusRecord == null) {
                                return false;
                            }
                            // check if we need a notification
                            if (!mNotifyUtil.needNotification(statusRecord.label, 8)) {
                                CMTracer.info("PushNotification", "ignore pstn invitation notify");
                                return false;
                            }

                            NotifyRule mNotifyRule = mNotifyUtil.getNotificationSettings(
                                    AppSession.getInstance().cipherHelper.label, 8);
                            if (mNotifyRule != null) {
                                // get notification text
                                noticeText = mNotifyRule.pstnInviteText;
                                // A null text or the word "default", in any case, falls back to
                                // the generic text for type "252".
                                if (noticeText == null || noticeText.equalsIgnoreCase("default")) {
                                    noticeText = PushNotifier.getNotificationText(context, "252", "");
                                }
                                // A sound of "off" leaves defaultnotice at 0. Otherwise an active
                                // session gets the system default sound, and an inactive one gets
                                // the rule's own sound URI.
                                if (!mNotifyRule.sound.equals("off")) {
                                    if (sessionState.isActive()) {
                                        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                                        // Stored in defaultnotice because setDefaults below
                                        // replaces earlier defaults. Without it, the lights flag
                                        // would wipe the sound flag.
                                        defaultnotice = Notification.DEFAULT_SOUND;
                                    } else {
                                        if (!PackageUtil.isExCmnApp(context)) {
                                            mBuilder.setSound(PushNotifier.getSoundUri(context, mNotifyRule.sound));
                                        }
                                    }
                                }
                                // setting small icons
                                if (SecuritySettings.isHideModeEnabled(context)) {
                                    mBuilder.setSmallIcon(ResourceIds.ic_notification_hidden);
                                } else {
                                    mBuilder.setSmallIcon(ResourceIds.ic_notification);
                                }
                            } else {
                                // With no rule there is only generic text: no sound, and no icon
                                // choice.
                                noticeText = PushNotifier.getNotificationText(context, "252", "");
                            }
                        }
                        long when = System.currentTimeMillis();
                        mBuilder.setWhen(when);
                        mBuilder.setTicker(noticeText);
                        // Example: DEFAULT_SOUND (1) | DEFAULT_LIGHTS (4) gives 5. When no sound
                        // was chosen, it gives 4.
                        defaultnotice |= Notification.DEFAULT_LIGHTS;
                        mBuilder.setDefaults(defaultnotice);
                        // Green LED, 1000 ms on and 500 ms off.
                        mBuilder.setLights(Color.GREEN, 1000, 500);
                        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, so
                        // launchState reflects this call.
                        PendingIntent contentIntent = PhoneUtils.getActivityPendingIntent(context, 0,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentTitle(title)
                                .setContentText(noticeText)
                                .setContentIntent(contentIntent);
                        mBuilder.setAutoCancel(true);
                        Notification notification = mBuilder.getNotification();
                        // FLAG_INSISTENT repeats the sound until the notification is cancelled.
                        // Auto-cancel clears it on tap, and the cancel case removes it by id 200.
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT;
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The same id 200 is what case 250 cancels, so only one incoming-call
                        // notification exists at a time.
                        mNotificationManager.notify(200, notification);
                        // Vibration is read from a separate rule lookup and happens only when a
                        // rule exists with vibrate set.
                        NotifyRule vibrateRule = new NotificationUtil().getNotificationSettings(
                                AppSession.getInstance().cipherHelper.label, 8);
                        if (vibrateRule != null && vibrateRule.vibrate) {
                            VibrationUtil.vibratePattern();
                        }
                        sessionState = AppSession.getInstance().getImageCache();
                        // Only the notification path sets incomingCallState 2 and stores callType
                        // in lastMessageText. The direct-launch path passes callType only as an
                        // intent extra.
                        sessionState.incomingCallState = 2;
                        localSession.lastMessageText = callType;
                    } else {
                        context.startActivity(intent);
                    }

                    // Set for both the notification and the direct-launch paths. This makes the
                    // check at the start of the branch refuse further inbound calls until
                    // something resets it.
                    AppSession.getInstance().getImageCache().agentActive = true;
                }
                break;
            // Cancel notice: the payload is decoded into a temporary record so that its startB can
            // be compared with the current environment's startB.
            case 250:
                CMTracer.info("OnPSTNCallMessageIn", "enumMSGType_Canceled_Call_Notify");
                Analytics2.logEvent(AppSession.getInstance().getContext(), "Call PSTN", "call_pstn_end_receiver", null, 0L);
                Analytics.track("call", "call_pstn_receiver_end");
                CallMessageEncoder mCallMessageEncoder = new CallMessageEncoder();
                ChainRecord mRecord = mCallMessageEncoder.decodeChain(payloadBytes);
                StatusRecord current = AppSession.getInstance().cipherHelper;
                StatusRecord mStatusRecord = new StatusRecord();

                PstnCallManager pstnCallManager = new PstnCallManager();
                pstnCallManager.setCancelledCallEnv(mStatusRecord, mRecord);

                if (current != null) {
                    // A cancel for a different call than the current one is ignored, apart from a
                    // log update when msgFlag is 16.
                    if (current.startB != mStatusRecord.startB) {
                        if (incomingMessage.msgFlag == 16L) {
                            PstnCallLogger callLog = new PstnCallLogger();
                            callLog.updateCallLog();
                        }
                        break;
                    }
                }
                PstnCallLogger callLog = new PstnCallLogger();
                callLog.updateCallLog();
                // A flagged cancel only logs: when no call is current it logs the cancelled call,
                // then returns false without ending anything.
                if (incomingMessage.msgFlag == 16L) {
                    if (current == null) {
                        callLog = new PstnCallLogger();
                        callLog.logCancelledCall(mStatusRecord);
                    }
                    return false;
                }
                // Ends the call, removes notification 200, vibrates and posts state 3. This is the
                // same state 3 that the service-message end paths post.
                pstnCallManager.endCall(false, true);
                PushNotifier.cancelNotificationById(AppSession.getInstance().getContext(), 200);
                VibrationUtil.vibrateAlert();
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    message.what = 21010;
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
                break;
            case 251:
                CMTracer.info("OnPSTNCallMessageIn", "enumMSGType_Missed_Call_Notify");
                CallMessageEncoder missedCallencoder = new CallMessageEncoder();
                NamedRecord mNamedRecord = missedCallencoder.decodeMissedCall(payloadBytes);
                // flag3 1 schedules notice 109 and then records the call. 2 and other values only
                // record it. 3 returns true without touching the environment.
                switch (mNamedRecord.flag3) {
                    case 1:
                        SecretaryAlarms.scheduleMessageNotice(109, mNamedRecord.label);
                        break;
                    case 2:
                        break;
                    case 3:
                        return true;
                }
                StatusRecord missedCallRecord = new StatusRecord();
                // The missed call becomes the shared environment and replaces any current one. The
                // re-read on the next line returns the same object.
                AppSession.getInstance().cipherHelper = missedCallRecord;
                missedCallRecord = AppSession.getInstance().cipherHelper;
                missedCallRecord.countB = 2;
                missedCallRecord.label = mNamedRecord.label;
                // Both numbers get a country code, cast to short, from getCountryCode.
                missedCallRecord.code = (short) PhoneNumberFormatUtil.getCountryCode(missedCallRecord.label);
                missedCallRecord.name = mNamedRecord.name;
                missedCallRecord.shortCode = (short) PhoneNumberFormatUtil.getCountryCode(missedCallRecord.name);

                // callLog is the variable declared in case 250. Switch cases share one scope, and
                // it is assigned here before use.
                callLog = new PstnCallLogger();
                callLog.updateCallLog();
                break;
        }
        return true;
    }

    /**
     * Uses the same parsing as handleCallMessage, but requires an existing call environment. It
     * returns false on a parse failure or a null environment, and true otherwise, including for
     * unknown k1 values.
     */
    public boolean handleServiceMessage(IncomingMessage incomingMessage) {
        int msgtype;
        byte[] payloadBytes;
        try {
            String infoStr = new String(incomingMessage.msg.pUTF8_Meta);
            JSONObject infoObj = new JSONObject(infoStr);
            msgtype = infoObj.getInt("k1");
            payloadBytes = Base64.decode(infoObj.getString("info"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        CMTracer.info("OnPSTNServiceMessageIn", "k1,msgType = " + msgtype);

        StatusRecord pstnCallEnv = AppSession.getInstance().cipherHelper;
        if (pstnCallEnv == null) {
            CMTracer.info("OnPSTNServiceMessageIn", "unexpectedly pstnCallEnv == null, abort!");
            return false;
        }

        switch (msgtype) {
            // Invite updates: kind 4 subscribes to the voice stream using offset, total and limit
            // as the user id, transaction id and sublive time, and stops local playback. Kind 7
            // ends the call only when its end matches the current startB.
            case 8:
                CallMessageEncoder cipher = new CallMessageEncoder();
                ExtendedShortRecord extendCallRecord = cipher.decodeInvite(payloadBytes);
                CMTracer.info("OnPSTNServiceMessageIn", "invitetype = " + extendCallRecord.kind);

                if (extendCallRecord.kind == 4) {
                    PstnSessionManager pstnSessionManager = new PstnSessionManager();
                    pstnSessionManager.subscribeVoiceStream(extendCallRecord.offset, extendCallRecord.total, extendCallRecord.limit);
                    CallSoundManager.getInstance().stopPlayback();
                    Analytics.track("call", "make_pstn_call_success");
                } else if (extendCallRecord.kind == 7) {
                    if (extendCallRecord.end == pstnCallEnv.startB) {
                        PstnCallManager pstnCallManager = new PstnCallManager();
                        pstnCallManager.endCall(false, true);
                        PstnCallLogger pstnCallLogger = new PstnCallLogger();
                        pstnCallLogger.updateCallLog();
                        Analytics.track("call", "end_pstn_call_success");
                        if (handler != null) {
                            Message message = handler.obtainMessage();
                            message.what = 21010;
                            message.arg1 = 3;
                            handler.sendMessage(message);
                        }
                    }
                }
                break;

            // The create response always stores start in offsetA. number 0 then creates the
            // session; any other code posts state 3.
            case 513:
                cipher = new CallMessageEncoder();
                SmallRecord callRes = cipher.decodeCreateResponse(payloadBytes);
                CMTracer.info("CallRequestResponse", "errCode = " + callRes.number + ", pac userid = " + callRes.start +
                        ", transactionid = " + callRes.end + ", silenceCheck = " + callRes.flag4);
                pstnCallEnv.offsetA = callRes.start;
                if (callRes.number == 0) {
                    PstnSessionManager pstnSessionManager = new PstnSessionManager();
                    pstnSessionManager.createSession();
                } else {
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 21010;
                        message.arg1 = 3;
                        handler.sendMessage(message);
                    }
                }
                break;

            // The result is always acked. kindA 0 marks the call established (countC 1, createdAt
            // now, state 2), kindA 3 resends the invite, and other values only ack.
            case 514:
                cipher = new CallMessageEncoder();
                StringRecord response = cipher.decodeCallResponse(payloadBytes);
                PstnCallManager pstnCallManager = new PstnCallManager();
                pstnCallManager.sendCallResultAck(response);
                Analytics.track("call", "pstn_call_other_allow");
                if (response.kindA == 0) {
                    pstnCallEnv.countC = 1;
                    long estTime = System.currentTimeMillis();
                    pstnCallEnv.createdAt = estTime;
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 21010;
                        message.arg1 = 2;
                        handler.sendMessage(message);
                    }
                    Analytics.track("call", "call_pstn_sender_establish");
                } else if (response.kindA == 3) {
                    new PstnCallManager().sendCallInvite();
                }
                break;

            // Ring notice: stops local playback and acks. The call environment is not changed.
            case 520:
                CallSoundManager.getInstance().stopPlayback();
                cipher = new CallMessageEncoder();
                PairedRecord ringNoticeAckInfo = cipher.decodeRingNotice(payloadBytes);
                pstnCallManager = new PstnCallManager();
                pstnCallManager.sendRingNotificationAck(ringNoticeAckInfo);
                Analytics.track("call", "pstn_call_ring_notice");
                break;

            // An end message counts only when its session id equals startB. Ends for other
            // sessions are logged and ignored.
            case 515:
                cipher = new CallMessageEncoder();
                CountedRecord mCallInfo = cipher.decodeCallEnd(payloadBytes);
                CMTracer.info("PSTN_CALL_END", "receive call end message, sessionid = " + mCallInfo.start +
                        ", reason = " + mCallInfo.countA);
                if (mCallInfo.start == pstnCallEnv.startB) {
                    pstnCallManager = new PstnCallManager();
                    pstnCallManager.endCall(false, true);
                    PstnCallLogger pstnCallLogger = new PstnCallLogger();
                    pstnCallLogger.updateCallLog();
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 21010;
                        message.arg1 = 3;
                        handler.sendMessage(message);
                    }
                }
                break;

            // Posts state 4 only. The environment and the call are left as they are.
            case 516:
                Analytics.track("call", "pstn_call_fail_balance_warning");
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    message.what = 21010;
                    message.arg1 = 4;
                    handler.sendMessage(message);
                }

                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The receiver's counterpart to the kindA 0 path of 514. cipherHelper must be set, because it
     * is dereferenced without a check.
     */
    public void notifyCallEstablished() {
        StatusRecord pstnCallEnv;
        pstnCallEnv = AppSession.getInstance().cipherHelper;
        pstnCallEnv.countC = 1;
        long estTime = System.currentTimeMillis();
        pstnCallEnv.createdAt = estTime;
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 21010;
            message.arg1 = 2;
            handler.sendMessage(message);
        }
        Analytics.track("call", "call_pstn_receiver_establish");
    }

    /**
     * Posts state 6. Like the other notify methods, it does nothing when no handler is registered.
     */
    public void notifyCallDisconnected() {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 21010;
            message.arg1 = 6;
            handler.sendMessage(message);
        }
    }

    /**
     * Posts state 8.
     */
    public void notifyCallError() {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 21010;
            message.arg1 = 8;
            handler.sendMessage(message);
        }
    }

    /**
     * Posts state 5.
     */
    public void notifyCallRefused() {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 21010;
            message.arg1 = 5;
            handler.sendMessage(message);
        }
    }

    /**
     * Posts state 505.
     */
    public void notifyCallConnecting() {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 21010;
            message.arg1 = 505;
            handler.sendMessage(message);
        }
    }

    /**
     * Posts state 7.
     */
    public void notifyCallStopped() {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 21010;
            message.arg1 = 7;
            handler.sendMessage(message);
        }
    }

}
