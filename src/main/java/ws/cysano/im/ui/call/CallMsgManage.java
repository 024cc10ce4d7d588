/*
 * Runs one-to-one VoIP call signalling through a single shared instance. Incoming call messages
 * change the shared call state and call into whichever call screen is registered, and outgoing
 * signals are built and sent from the same state. Every signal is a JSON object whose key "2"
 * holds an array: first a type string such as "2_1", then positional fields (stream ID, session
 * ID, two address values, node ID, an RSA-wrapped AES key), and on send the message ID and the
 * sender's user ID. Session, stream, address, node and key values are static, so
 * onCallMessageFrom, sendCallSignal and the stream helpers all read and write the same call.
 * setDelegate fills jucore and resets the per-call flags, and init or setDelegateToNil clear the
 * shared values between calls.
 */
package ws.cysano.im.ui.call;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import app.alerts.SecuritySettings;
import app.analytics.Analytics2;
import app.calls.CallRecord;
import app.circle.InviteMessageSender;
import app.core2.AppSession;
import app.data.SessionState;
import app.db2.CallLogDao;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.util.AppStateUtil;
import app.util.ChannelNotificationContext;
import app.util.CMTracer;
import app.util.PhoneUtils;

import crypto.CryptoUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtUser;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.IJucoreServiceCallback;

public class CallMsgManage {
    public static final String TAG = "kexinVoip";
    //***************************************Temp Param*****************************************
    public static int self_NodeID;                 //自己登录地址服务后产生的NodeID
    /**
     * Filled from field 5 of incoming 2_1, 2_2, 2_7, 2_8 and 2_11 signals and by remoreCallInvite.
     * Apart from that it is only written to the log by addOtherNodeID.
     */
    public static int other_NodeID;                //对方的NodeID
    /**
     * Zero after init and -1 after setDelegateToNil. It is set from field 2 of incoming invites
     * and reconnect signals, or from OnSessionJoin on the dialling screen. When both sides dial
     * each other, the smaller of the two session IDs is kept and the other side moves to it.
     */
    public static long call_sessionID;
    /**
     * The peer's voice stream. startPlaying, stopPlaying, holdStream and subscribeStream act on
     * it, and incoming 2_4 and 2_0 signals are matched against it before they are accepted for the
     * current call.
     */
    public static long other_streamID;
    /**
     * Reset to 0 by init, and to -1 by setDelegateToNil and by both reconnect helpers. Each stream
     * helper below checks it against one of these two values before it touches the own stream.
     */
    public static long self_streamID;
    /**
     * Together with addressID_L, passed to SubscribeVoiceStream. Both are read from fields 3 and 4
     * of incoming invite, confirm and reconnect signals.
     */
    public static long addressID_H;
    public static long addressID_L;
    /**
     * Holds this side's node ID. getSelfNodeID adds it at most once and the reconnect helpers
     * remove it. setDelegateToNil and an incoming 2_11 empty the whole list.
     */
    public ArrayList<Integer> nodeIDMutArray = new ArrayList<>();
    /**
     * Created by createStream and handed to CreateVoiceStream. sendCallSignal RSA-wraps it for the
     * peer in 2_0, 2_2, 2_7 and 2_8 signals, and the reconnect helpers set it to null.
     */
    public static byte[] selfAES128Key;
    /**
     * Unwrapped from incoming 2_0, 2_2 or 2_7 signals, or later from tempAESKeyDic.
     * subscribeStream only subscribes to the peer's stream once this is non-null.
     */
    public static byte[] otherAES128Key;
    /**
     * Maps a stream ID to the still-wrapped Base64 key from a 2_0 signal whose stream did not
     * match other_streamID at arrival. subscribeStream looks up other_streamID here when it has no
     * key yet. init and setDelegateToNil clear it.
     */
    public static HashMap<Long, String> tempAESKeyDic = new HashMap<>();
    /**
     * Becomes true once the AES key signal has been sent. The 2_1 handler uses it to tell whether
     * a crossing invite must go through the session tie-break now, or be stored in tempjsonArray
     * for later.
     */
    public boolean hasSendCallInvite;
    /**
     * setDelegate sets it to true. It becomes false when a 2_8 arrives or an ErConn signal is
     * sent, and OnStreamJoin then skips createStream.
     */
    public boolean needResponseStreamJoin;          //是否响应stream join事件
    /**
     * Set by the 2_1 handler when the same friend calls while this side is already dialling them.
     * OnSessionJoin and the AES key send path both read it.
     */
    public boolean receiveInviteSignal;             //接听方是否接到拨打方的通话邀请signal
    /**
     * Raised by remote hangups and refusals. While it is true, the crossing-call branch of the 2_1
     * handler is not taken. setDelegate resets it.
     */
    public boolean refuseNextCallSignal;            //是否忽略后续电话信令。
    /**
     * The 2_1 array that arrived before this side sent its AES key. checkIfReceiveCallInvite
     * replays it, and checkCallEndSignal compares a hangup's stream ID against its field 1.
     */
    public JSONArray tempjsonArray;                 //暂存的对方通话邀请信令
    /**
     * Makes the auto-answer check after the first AES key send run at most once per setDelegate:
     * that send clears the flag before the check.
     */
    public boolean needCheckAutoAnswer;             //默认对方拨打通话请求后再查看是否需要自动接听
    /**
     * The current call screen. Dispatch tests either its local class name or instanceof, and casts
     * to CallActivity, ReceiveCallActivity or RemoteAnswerCallActivity.
     */
    private Activity activity;
    public Jucore jucore;
    /**
     * Cancelled and set to null when a 2_7 or 2_8 reconnect signal arrives, so a pending run of
     * that timer does not fire afterwards.
     */
    public Timer nodeRosterRemove_T;
    /**
     * When true, a 2_4 hangup that belongs to no current call only logs, and its stream ID is not
     * added to handledStreamIds.
     */
    public boolean notInsertMissedCall;

    //remedy of call
    public static boolean mNeedRemedy = false;
    /**
     * Kept only by setCallRemedyParams for a "2_0" username, so that an AES key message can be
     * handled later. clearCallRemedyParams drops it.
     */
    public static IncomingMessage mCallAESKeyCmd = null;
    public static IJucoreServiceCallback mParamJucoreServiceCB = null;
    public static Context mParamContext = null;

    // 类别：call invite信令类型
    public static enum enum_CallInvite {
        CallInvite_Type_Invite(1),               //拨打方invite
        CallInvite_Type_Refuse(2),               //接听方拒绝接听
        CallInvite_Type_Confirm(3),              //接听方接听
        CallInvite_Type_Endcall(4),              //任一方挂断电话
        CallInvite_Type_Hold(5),                 //通话中的一方请求挂起
        CallInvite_Type_unHold(6),               //通话中的一方请求取消挂起
        CallInvite_Type_AESKEY(7),               //拨打方发送给接听方的AESKey
        CallInvite_Type_ErConn(8),               //拨打方断线重连成功后给接听方发送命令
        CallInvite_Type_EeConn(9),               //接听方断线重连成功后给拨打方发送命令
        CallInvite_Type_PushEndCall(10),         //拨打方发送给接听方的提醒(取消)推送
        CallInvite_Type_AutoRefuse(11),          //接听方自动拒接通话
        CallInvite_Type_RErConn(12),             //接听方接听前拨打方掉线重连成功后重新拨通电话
        CallInvite_Type_SendRoundTrip(13),       //发出询问全程回执命令
        CallInvite_Type_ConfirmRoundTrip(14),    //回答全程回执命令(双方作出对应答复)
        CallInvite_Type_BeActiveAsk(15),         //通话时判断接听方是否点app图标进入了应用
        CallInvite_Type_BeactiveAnswer(16),      //远程来电时接听方点app图标进入了应用
        CallInvite_Type_RefuseNoBusy(17);        //自动拒绝来电，不需要显示忙线界面。
        /**
         * This number is not the wire code. sendCallSignal maps each constant to its own "2_n"
         * string, so Confirm (3) goes out as "2_2" and AESKEY (7) as "2_0".
         */
        private int type;

        enum_CallInvite(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    //************************************************************************************
    private static CallMsgManage instance;

    /**
     * Synchronized lazy creation. Only the call that creates the instance also runs init, so later
     * calls leave the shared static call values untouched.
     */
    public static synchronized CallMsgManage getInstance() {
        if (instance == null) {
            instance = new CallMsgManage();
            CallMsgManage.init();
        }
        return instance;
    }

    /*
    * DESCRIPTION: 记录需要补救的通话参数，类型为"2_0"时保存AESKEY命令.
    */
    public static void setCallRemedyParams(String username, final IncomingMessage callMsg,
                                           IJucoreServiceCallback cb, Context ct) {

        // A null username leaves every field unchanged. Any other value stores the callback and
        // context and raises mNeedRemedy. Only "2_0" also keeps the message, so a "2_1" call keeps
        // any AES key message stored earlier until clearCallRemedyParams runs.
        if (username != null) {
            mNeedRemedy = true;
            mParamJucoreServiceCB = cb;
            mParamContext = ct;
            if (username.equals("2_0") == true) {
                mCallAESKeyCmd = callMsg;
            }
        }
    }

    /*
    * DESCRIPTION: 清除补救通话的参数.
    */
    public static void clearCallRemedyParams() {
        // Drops the stored context and callback along with the flag, so no call screen context is
        // held after the remedy ends.
        mNeedRemedy = false;
        mCallAESKeyCmd = null;
        mParamContext = null;
        mParamJucoreServiceCB = null;
    }

    /**
     * Uses 0 as the empty value for every ID. setDelegateToNil uses -1 instead and also clears the
     * instance-only tempjsonArray and nodeIDMutArray, which this static method cannot reach.
     */
    public static void init() {
        call_sessionID = 0;
        other_streamID = 0;
        self_streamID = 0;
        self_NodeID = 0;
        other_NodeID = 0;
        addressID_H = 0;
        addressID_L = 0;
        selfAES128Key = null;
        otherAES128Key = null;
        tempAESKeyDic.clear();
    }

    public void answerCallDelegate() {
    }

    /**
     * @Title: setDelegate
     * @Description: 通话类set delegate
     */
    public void setDelegate(Activity activity) {
        // A null activity keeps the screen registered before, so setDelegate(null) only resets the
        // per-call flags.
        if (activity != null) {
            this.activity = activity;
        }
        // Gives the stream helpers that use this.jucore (stopRecording, startPlaying, createStream
        // and others) their instance.
        jucore = Jucore.getInstance();
        needResponseStreamJoin = true;
        hasSendCallInvite = false;
        receiveInviteSignal = false;
        refuseNextCallSignal = false;
        needCheckAutoAnswer = true;
        tempjsonArray = null;
    }

    /**
     * @Title: removeDelegate
     * @Description: 通话类关闭后，关闭delegate
     */
    public void removeDelegate() {
        // After this, onCallMessageFrom skips every screen callback, and branches that need a
        // screen only log or change flags.
        this.activity = null;
    }

    /**
     * @Title: onCallMessageFrom
     * @Description: 逻辑层相应命令的相应解析
     */
    public void onCallMessageFrom(IncomingMessage remoteIM, final Context context, final IJucoreServiceCallback jucoreServicebackCB) {
        // Dispatches on the type string at index 0. Each branch reads its own positional fields,
        // updates the shared call state and, where a suitable screen is registered, calls into it.
        // A type that matches no branch has no effect, and a JSON failure while parsing returns
        // before any branch runs.
        DtUser friend = null;
        String type = null;
        JSONArray jsonArray = null;
        try {
            friend = remoteIM.fromUser;
            DtMessage tempDtMsg = remoteIM.msg;
            // The meta bytes must hold a JSON object whose array under "2" carries the signal. If
            // parsing fails, the signal is dropped.
            String tempDtMsgStr = new String(tempDtMsg.pUTF8_Meta).toString();
            JSONObject jsonObj = new JSONObject(tempDtMsgStr);
            jsonArray = jsonObj.getJSONArray("2");
            CMTracer.info(TAG, "**********onCallMessageFrom**********" + jsonArray.toString());
            type = jsonArray.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
            type = null;
            return;
        }
        CMTracer.info(TAG, "***收到消息，来自：：：  " + friend.userID);
        CMTracer.info(TAG, "onCallMessageFrom type=" + type);

        // Handled only when the sender is in the friend list. Authority 1 and 2 are handled
        // differently, and any other authority value is ignored.
        if (type.equals("2_1")) {    //拨打方第一次发送电话请求
            SessionState sessionState = AppSession.getInstance().getSessionState();
            Friend friend1 = AppStateUtil.findFriend(friend.userID);
            if (friend1 != null) {
                int authorityId = AppStateUtil.getFriendAuthority(friend1);
                if (authorityId == 1) {
                    CMTracer.info(TAG, "step ->当前密码好友来电,根据实际情况判断");
                    Analytics2.logEvent(activity, "Call Voip",
                            "call_voip_start_receiver", null, 0L);
                    SessionState sessionstate = sessionState;
                    // Crossing call: this side already has an active session dialling this same
                    // user (callDuration holds that user's ID), and no hangup or refusal has been
                    // seen.
                    if (sessionstate.sessionActive == true && sessionstate.callDuration == friend.userID && !refuseNextCallSignal) {

                        CMTracer.info(TAG, "******互打时对方的Id：：" + sessionstate.callDuration);
                        receiveInviteSignal = true;
                        if (hasSendCallInvite) {
                            CMTracer.info(TAG, "******收到电话邀请时自己已经发过电话请求**********");
                            try {
                                other_streamID = jsonArray.getLong(1);
                                long tempSessionID = jsonArray.getLong(2);
                                CMTracer.info(TAG, "step -> 好友同时拨打，对Session进行取舍" + call_sessionID + "::::" + tempSessionID);
                                // The larger session ID gives way. With own 500 and incoming 420,
                                // this side stops its stream, leaves 500, joins 420 and lets
                                // CallActivity auto-answer. With own 420 and incoming 500, it
                                // keeps 420 and only copies the peer's address and node fields.
                                if (call_sessionID > tempSessionID) {
                                    CMTracer.info(TAG, "step -> 停用自已的 sessionID.转接听方");
                                    stopRecording();
                                    leaveSession();
                                    call_sessionID = tempSessionID;
                                    joinCallSession();
                                    if (this.activity != null) {
                                        if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                                            ((CallActivity) (this.activity)).autoAnswerAfterInvite(call_sessionID);
                                        }
                                    }
                                }
                                // Read in both outcomes of the tie-break, so the address and node
                                // values always follow the latest invite from the peer.
                                addressID_H = jsonArray.getLong(3);
                                addressID_L = jsonArray.getLong(4);
                                other_NodeID = jsonArray.getInt(5);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            CMTracer.info(TAG, "**********收到电话邀请时还没有发过电话请求**********");
                            if (this.activity != null) {
                                if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                                    // The invite is stored only when CallActivity is registered.
                                    // When sendCallSignal later sends AESKEY with
                                    // receiveInviteSignal set, checkIfReceiveCallInvite runs the
                                    // same tie-break on this stored array.
                                    tempjsonArray = jsonArray;
                                    ((CallActivity) (this.activity)).autoAnswerBeforeInvite();
                                }
                            }
                        }
                    } else if (sessionstate.sessionActive == false && sessionstate.avActive == false && sessionstate.audioAvActive == false
                            && sessionstate.sessionConnected == false && sessionstate.agentActive == false) {
                        CMTracer.info(TAG, "step -> app在前后台，收到好友来电消息。");
                        SessionState tempSessionState = AppSession.getInstance().getSessionState();
                        tempSessionState.callDuration = friend.userID;
                        tempSessionState.audioAvActive = true;
                        try {
                            other_streamID = jsonArray.getLong(1);
                            call_sessionID = jsonArray.getLong(2);
                            addressID_H = jsonArray.getLong(3);
                            addressID_L = jsonArray.getLong(4);
                            other_NodeID = jsonArray.getInt(5);
                            addOtherNodeID();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The incoming call screen is left to the service callback, which receives
                        // the friend and the authority value.
                        jucoreServicebackCB.newVoipCallMessage(authorityId, friend1);
                    } else {
                        // Busy branch. It auto-refuses with 2_10, records the stream ID, saves a
                        // missed CallRecord and posts a missed-call notification that is removed
                        // after 10 seconds.
                        CMTracer.info(TAG, "******通话中  正在拨打时、正在接听时、已在app通话中、已在系统电话时收到来电消息时，自动拒接来电。*****");
                        sendCallSignal(friend1.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_AutoRefuse);
                        long nodeId = 0;
                        try {
                            // Field 1 is the caller's stream ID. If it is missing, 0 is recorded
                            // in its place.
                            nodeId = jsonArray.getLong(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ArrayList<Long> list = AppSession.getInstance().handledStreamIds;
                        for (int j = 0; j < AppSession.getInstance().handledStreamIds.size(); j++) {
                            if (list.get(j) == nodeId) {
                                break;
                            }
                        }
                        // The contains check keeps the list free of duplicates, so a repeated
                        // invite for the same stream leaves it unchanged.
                        if (!list.contains(nodeId)) {
                            list.add(nodeId);
                        }
                        // Local time in year-month-day and 24-hour clock form, matching the
                        // timeText field of the authority-2 call log entry.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String time = df.format(new Date());

                        CallRecord callRecord = new CallRecord(friend1.kID, 1, "missed", time,
                                1, friend1.authorityId);
                        callRecord.saveRecord(context);

                        Intent noticeIntent = new Intent();
                        String noticeTitle = context.getString(ResourceIds3.Notice_MissedCall);
                        String noticeMark = context.getString(ResourceIds3.Receive_MissedCall, friend1.getName());

                        final NotificationManager nm = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification.Builder nf = new ChannelNotificationContext(context).getBuilder();
                        nf.setWhen(System.currentTimeMillis());
                        nf.setTicker(noticeMark);

                        // Hide mode swaps the small icon and passes a null title, so only the text
                        // line names the caller.
                        boolean isHide = SecuritySettings.isHideModeEnabled(context);
                        if (isHide) {
                            nf.setSmallIcon(ResourceIds.hiddenNotificationIcon);
                        } else {
                            nf.setSmallIcon(ResourceIds.notificationIcon);
                        }

                        PendingIntent pendingIntent = PhoneUtils.getActivityPendingIntent(context, 0, noticeIntent, 0);
                        nf.setContentTitle(isHide ? null : noticeTitle).setContentText(noticeMark)
                                .setContentIntent(pendingIntent);
                        nf.setAutoCancel(true);

                        // Uses the same ID that the timer cancels. A second missed call within the
                        // 10 seconds replaces this notification, and the first timer then removes
                        // the newer one.
                        nm.notify(11, nf.getNotification());

                        // One timer thread per notification. It cancels itself inside run, so the
                        // thread ends after this single run.
                        final Timer roundTripTimer = new Timer("roundTripTimer");

                        // 10秒后自动取消未接来电通知
                        roundTripTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                nm.cancel(11);
                                roundTripTimer.cancel();
                            }
                        }, 10000);
                    }
                } else if (authorityId == 2) {
                    // A friend with authority 2 is never offered the call: this side writes a
                    // zero-length missed entry to the call log and replies 2_16. On the caller's
                    // side, 2_16 ends the call silently.
                    CMTracer.info(TAG, "step -> 非当前密码好友来电，自动拒绝并插写未接记录。");
                    try {
                        jsonArray.getLong(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    CallRecord callRecord = new CallRecord();
                    callRecord.msgId = 0;
                    callRecord.contactName = friend1.getName();
                    callRecord.friendId = friend1.kID;
                    callRecord.timeText = df.format(new Date());
                    callRecord.callStatus = "00:00:00";
                    callRecord.callType = 1;
                    callRecord.isRead = 1;
                    callRecord.direction = 1;
                    callRecord.phoneNumber = null;
                    callRecord.flag = 0;
                    callRecord.state = friend1.authorityId;
                    CallLogDao.insertCall(callRecord, context);
                    sendCallSignal(friend.userID, CallMsgManage.enum_CallInvite.CallInvite_Type_RefuseNoBusy);
                }
            }
        } else if (type.equals("2_4")) {     //收到挂断电话的命令
            Friend friend1 = AppStateUtil.findFriend(friend.userID);
            CMTracer.info(TAG, "voip-call收到挂断电话的命令。");
            Analytics2.logEvent(activity, "Call Voip", "call_voip_end_receiver", null, 0L);
            long streamId = 0;
            long tempSessionID = 0;
            try {
                streamId = jsonArray.getLong(1);
                tempSessionID = jsonArray.getLong(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A 2_4 whose stream and session fields are both 1 is treated as the caller hanging up
            // before the auto-connect finished. The current call state is not compared at all.
            if (tempSessionID == 1 && streamId == 1) {
                refuseNextCallSignal = true;
                CMTracer.info(TAG, "step -> 自动接通未完成前挂断。");
                if (this.activity instanceof CallActivity) {
                    ((CallActivity) (this.activity)).onCallRejected();
                }
            }else{
                // A hangup for the current call. In an active session it goes to the registered
                // screen's remote-hangup method, and with no screen registered it only logs. When
                // no session is active, the call was never answered, so a missed-call notice goes
                // out and audioAvActive is cleared.
                if (tempSessionID == call_sessionID && streamId == other_streamID) {
                    SessionState sessionState = AppSession.getInstance().getSessionState();
                    if (sessionState.sessionActive == true) {
                        if (this.activity != null) {
                            refuseNextCallSignal = true;
                            CMTracer.info(TAG, "step -> 收到挂断电话命令前，本人未点击挂断按钮。");
                            if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                                ((CallActivity) (this.activity)).hangUpCall();
                            } else if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                                ((ReceiveCallActivity) (this.activity)).onRemoteHangup();
                            } else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                                ((RemoteAnswerCallActivity) (this.activity)).onRemoteHangup();
                            }
                        } else {
                            CMTracer.info(TAG, "step -> 收到挂断电话命令前，本人已点击挂断按钮。");
                        }
                    } else {
                        CMTracer.info(TAG, "step 015 -> 发出通知告知接听方有未接电话。");
                        jucoreServicebackCB.newMissedVoipCallNoti(friend1);
                        SessionState sessionState1 = AppSession.getInstance().getSessionState();
                        sessionState1.audioAvActive = false;
                    }
                } else if (checkCallEndSignal(streamId, tempjsonArray)) {
                    if (this.activity != null) {
                        refuseNextCallSignal = true;
                        CMTracer.info(TAG, "step -> 同时互打，未自动接通就被 End。");
                        sendCallSignal(friend.userID, CallMsgManage.enum_CallInvite.CallInvite_Type_Endcall);
                        if (this.activity != null) {
                            if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                                ((CallActivity) (this.activity)).hangUpCall();
                            }
                        }
                    }
                } else {
                    // A hangup for no known call. Its stream ID is added to handledStreamIds once,
                    // unless notInsertMissedCall is set.
                    if (!notInsertMissedCall) {
                        CMTracer.info(TAG, "step -> 收到非当前通话的挂断命令。");
                        long nodeId = 0;
                        try {
                            nodeId = jsonArray.getLong(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ArrayList<Long> list = AppSession.getInstance().handledStreamIds;
                        for (int j = 0; j < AppSession.getInstance().handledStreamIds.size(); j++) {
                            if (list.get(j) == nodeId) {
                                break;
                            }
                        }
                        if (!list.contains(nodeId)) {
                            list.add(nodeId);
                        }
                    } else {
                        CMTracer.info(TAG, "step -> 拨打双方同时挂断电话。");
                    }
                }
            }
        } else if (type.equals("2_3")) {
            //收到被拨打方拒绝接听电话的行为
            long streamId = 0;
            long tempSessionID = 0;
            try {
                streamId = jsonArray.getLong(1);
                tempSessionID = jsonArray.getLong(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 当前State = call_sessionID && 当前StreamID = self_streamID
            if (tempSessionID == call_sessionID && streamId == self_streamID) {
                // Acts only in an active session. The cast expects the registered screen to be a
                // CallActivity, since only the dialling side receives 2_3.
                if (AppSession.getInstance().getSessionState().sessionActive == true) {
                    refuseNextCallSignal = true;
                    ((CallActivity) (this.activity)).onCallRejected();
                }
            }
        } else if (type.equals("2_0")) {           //接受到拨打方发过来的AESKEY时
            //获取拨打方发过来的信息，并进行RSA解密
            long tempStreamID = 0;
            try {
                tempStreamID = jsonArray.getLong(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CMTracer.info(TAG, "step -> 收到AESKEY命令，tempStreamID为:::" + tempStreamID + ":::local_streamID为：" + other_streamID);
            // Accepts a key for a stream exactly 6 above the stored one by moving other_streamID
            // up. Stored 100 and incoming 106 make other_streamID 106, and the key is then taken
            // below.
            if (tempStreamID - 6 == other_streamID) {
                other_streamID = other_streamID + 6;
            }
            if (tempStreamID == other_streamID) {
                // Only the first key for the current stream is kept. Later 2_0 signals for it are
                // logged and ignored.
                if (otherAES128Key == null) {
                    String tempKey = null;
                    try {
                        tempKey = jsonArray.getString(2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Unwrapping reverses sendCallSignal: Base64 decode, RSA decrypt with this
                    // side's private key, then Base64 decode of the resulting text into the raw
                    // AES key.
                    byte[] base = Base64.decode(tempKey, Base64.NO_WRAP);
                    if (base.length > 0) {
                        CryptoUtil cryptoUtil = new CryptoUtil();
                        byte[] other = cryptoUtil.rsaDecryptWithMyPriKey(base);
                        if (other != null && other.length > 0) {
                            CMTracer.info(TAG, "*****接other长度******" + other.length);
                            otherAES128Key = Base64.decode(new String(other), Base64.NO_WRAP);
                            CMTracer.info(TAG, "*****接收的aeskey长度******" + otherAES128Key.length);

                            if (otherAES128Key == null) {
                                CMTracer.info(TAG, "step -> 2 Key decrypt failed.");
                            } else {
                                CMTracer.info(TAG, "step -> 收到当前通话的 Key");
                            }
                        } else {
                            // When RSA decryption yields nothing, this side republishes its own
                            // public key and sends a reinstall invite to the sender.
                            // otherAES128Key stays null.
                            CMTracer.info(TAG, "other other.length <= 0");
                            String selfPubKey;
                            CryptoUtil cryptoUtil1 = new CryptoUtil();
                            selfPubKey = cryptoUtil1.getMyPubKeyBase64();
                            Jucore.getInstance().getClientInstance().
                                    UpdateMyPublicKey(0, 0, selfPubKey);
                            InviteMessageSender.sendReinstallInvite(
                                    friend.userID, AppSession.getInstance().getContext());
                        }
                    } else {
                        CMTracer.info(TAG, "other baseCode.length <= 0");
                    }
                } else {
                    CMTracer.info(TAG, "step -> 收到 Key 命令前 Key 已附值");
                }
            } else {
                // Keys for other streams are buffered by stream ID, so subscribeStream can unwrap
                // one later once other_streamID matches it.
                String otherAESkey = "";
                try {
                    otherAESkey = jsonArray.getString(2);
                    tempAESKeyDic.put(tempStreamID, otherAESkey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CMTracer.info(TAG, "step -> 收到非当前通话的 Key");
            }
        } else if (type.equals("2_2")) {           //接听方接听电话
            CMTracer.info(TAG, "step -> 收到接听方接听电话的命令。");
            SessionState state = AppSession.getInstance().getSessionState();

            // Ignored unless this side has an active session. A Confirm for another session ID is
            // also dropped.
            if (state.sessionActive) {
                try {
                    // The Confirm layout from sendCallSignal is type, stream, wrapped key,
                    // holdDuration, lastDuration, node ID, session ID, then msgId and user ID.
                    // That puts the session at index 6 and the key at index 2.
                    long tempSessionId = jsonArray.getLong(6);
                    if (tempSessionId == call_sessionID) {
                        //获取对方的streamID
                        other_streamID = jsonArray.getLong(1);
                        //对aesKey进行处理对aesKey进行Base解密成2进制再RSA解密
                        String tempKey = null;
                        try {
                            tempKey = jsonArray.getString(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        byte[] base = Base64.decode(tempKey, Base64.NO_WRAP);
                        CryptoUtil cryptoUtil = new CryptoUtil();
                        if (base != null && base.length > 0) {
                            byte[] other = cryptoUtil.rsaDecryptWithMyPriKey(base);
                            if (other != null && other.length > 0) {//非NULL且有数据
                                otherAES128Key = Base64.decode(new String(other), Base64.NO_WRAP);
                                StringBuffer tempSB = new StringBuffer();
                                for (int i = 0; i < otherAES128Key.length; i++) {
                                    tempSB.append(otherAES128Key[i] + " ");
                                }
                                CMTracer.info(TAG, "*****接收长度******" + otherAES128Key.length);
                                //判断对方aesKey是否正确
                                if (otherAES128Key == null) {
                                    CMTracer.info(TAG, "step -> 1 Key decrypt failed.");
                                }
                                //获取对方的地址ID
                                try {
                                    // Indices 3 and 4 of a Confirm carry the sender's holdDuration
                                    // and lastDuration values. They are stored as the address
                                    // halves that subscribeStream passes on.
                                    addressID_H = jsonArray.getLong(3);
                                    addressID_L = jsonArray.getLong(4);
                                    other_NodeID = jsonArray.getInt(5);
                                    addOtherNodeID();
                                    CMTracer.info(TAG, "***confirm时进行subscribeStream***");
                                    // Runs only after the key and address fields are stored,
                                    // because subscribeStream needs the key and passes the address
                                    // values to SubscribeVoiceStream.
                                    subscribeStream();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                CMTracer.error(TAG, "other is null");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (type.equals("2_12")) {  //2_12,收到全程回执的询问命令
            CMTracer.info(TAG, "step -> 收到全程回执的询问命令。");
            // Answers a round-trip question at once with 2_13, which carries this side's own
            // call_sessionID.
            sendCallSignal(friend.userID, enum_CallInvite.CallInvite_Type_ConfirmRoundTrip);
        } else if (type.equals("2_13")) { //2_13,收到全程回执的回答命令
            CMTracer.info(TAG, "step -> 收到全程回执的回答命令。");
            // Each screen type has its own method for a completed round trip. With no screen
            // registered, the answer is dropped.
            if (this.activity != null) {
                if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                    ((CallActivity) (this.activity)).checkRoundTrip();
                } else if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                    ((ReceiveCallActivity) (this.activity)).markRoundTripOk();
                } else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                    ((RemoteAnswerCallActivity) (this.activity)).onRoundTripChecked();
                }
            }

        } else if (type.equals("2_5")) {   //收到对方的挂起通话命令

            // Hold from the peer. Each screen type runs its own reconnecting or disconnect method.
            if (this.activity != null) {
                if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                    ((CallActivity) (this.activity)).showReconnecting();
                } else if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                    ((ReceiveCallActivity) (this.activity)).showReconnecting();
                } else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                    ((RemoteAnswerCallActivity) (this.activity)).onDisconnect();
                }
            }
        } else if (type.equals("2_6")) {   //收到对方的取消挂起通话命令

            // Unhold from the peer. Each screen type runs its own method to end the reconnecting
            // state.
            if (this.activity != null) {
                if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                    ((CallActivity) (this.activity)).stopCallRecordWithTime();
                } else if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                    ((ReceiveCallActivity) (this.activity)).clearReconnecting();
                } else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                    ((RemoteAnswerCallActivity) (this.activity)).onServerReconnected();
                }
            }
        } else if (type.equals("2_16")){
            CMTracer.info(TAG, "step -> 接听方已在前台。");
            // 2_16 comes from a friend with authority 2 refusing without a busy screen. In an
            // active session this side marks the refusal and lets CallActivity end quietly.
            if (AppSession.getInstance().getSessionState().sessionActive) {
                refuseNextCallSignal = true;
                if (activity instanceof CallActivity) {
                    ((CallActivity) activity).onBeRefusedSilent();
                }
            }
        } else if (type.equals("2_7")) { //收到拨打方断线重连后的命令
            CMTracer.info(TAG, "step -> 收到拨打方断线重连后的命令。");
            // The caller reconnected with a new stream. The old stream is played no more and left,
            // and the node roster timer is cancelled.
            stopPlaying();
            if (nodeRosterRemove_T != null) {
                nodeRosterRemove_T.cancel();
                nodeRosterRemove_T = null;
            }
            try {
                long tempStreamId = jsonArray.getLong(1);
                ArrayList<Long> list = AppSession.getInstance().handledStreamIds;
                for (int j = 0; j < AppSession.getInstance().handledStreamIds.size(); j++) {
                    if (list.get(j) == tempStreamId) {
                        break;
                    }
                }
                if (!list.contains(tempStreamId)) {
                    list.add(tempStreamId);
                }

                other_streamID = tempStreamId;
                call_sessionID = jsonArray.getLong(2);
                addressID_H = jsonArray.getLong(3);
                addressID_L = jsonArray.getLong(4);
                other_NodeID = jsonArray.getInt(5);
                addOtherNodeID();
                String tempKey = null;
                try {
                    // The ErConn layout puts the wrapped key last, at index 6, after the node ID.
                    tempKey = jsonArray.getString(6);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                byte[] base = Base64.decode(tempKey, Base64.NO_WRAP);
                CryptoUtil cryptoUtil=new CryptoUtil();
                byte[] other =cryptoUtil.rsaDecryptWithMyPriKey(base);
                // A failed decrypt leaves otherAES128Key null. subscribeStream then falls back to
                // tempAESKeyDic or its one-second retry.
                otherAES128Key = (other == null) ? null : Base64.decode(new String(other), Base64.NO_WRAP);
                if (otherAES128Key == null) {
                    CMTracer.info(TAG, "step -> 5 Key decrypt failed.");
                }
                CMTracer.info(TAG, "***收到拨打方断线重连后的命令时进行subscribeStream***");
                subscribeStream();
                // Only the two receiving screens are told to run autoEndCall. CallActivity gets no
                // call here.
                if (this.activity != null) {
                    if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                        ((ReceiveCallActivity) (this.activity)).autoEndCall();
                    } else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                        ((RemoteAnswerCallActivity) (this.activity)).autoEndCall();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("2_8")) {//收到接听方断线重连后的命令
            CMTracer.info(TAG, "step -> 收到接听方断线重连后的命令。");
            stopPlaying();
            if (nodeRosterRemove_T != null) {
                nodeRosterRemove_T.cancel();
                nodeRosterRemove_T = null;
            }
            try {
                long tempStreamId = jsonArray.getLong(1);
                ArrayList<Long> list = AppSession.getInstance().handledStreamIds;
                for (int j = 0; j < AppSession.getInstance().handledStreamIds.size(); j++) {
                    if (list.get(j) == tempStreamId) {
                        break;
                    }
                }
                if (!list.contains(tempStreamId)) {
                    list.add(tempStreamId);
                }

                other_streamID = tempStreamId;
                call_sessionID = jsonArray.getLong(2);
                addressID_H = jsonArray.getLong(3);
                addressID_L = jsonArray.getLong(4);
                other_NodeID = jsonArray.getInt(5);
                addOtherNodeID();
                // Cleared so that the stream join following this resubscribe does not create
                // another own stream. This branch unwraps no key, so subscribeStream uses whatever
                // otherAES128Key already holds.
                needResponseStreamJoin = false;
                CMTracer.info(TAG, "***收到接听方断线重连后的命令是进行的subscribeStream***");
                subscribeStream();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("2_11")) {//接听方接通前收到拨打方断线重连后更新相关参数
            CMTracer.info(TAG, "step -> 接听方接通前收到拨打方断线重连后更新相关参数。");
            try {
                other_streamID = jsonArray.getLong(1);
                call_sessionID = jsonArray.getLong(2);
                addressID_H = jsonArray.getLong(3);
                addressID_L = jsonArray.getLong(4);
                other_NodeID = jsonArray.getInt(5);
                // Emptied before new values go in, so the node list starts over for the caller's
                // reconnected invite.
                nodeIDMutArray.clear();
                addOtherNodeID();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("2_14")) {
            if (this.activity != null) {
                // Only a RemoteAnswerCallActivity replies to the 2_14 question, by sending 2_15.
                // Other screens stay silent.
                if (this.activity instanceof RemoteAnswerCallActivity) {
                    sendCallSignal(friend.userID, CallMsgManage.enum_CallInvite.CallInvite_Type_BeactiveAnswer);
                }
            }
        } else if (type.equals("2_15")) {
            if (this.activity != null) {
                if (this.activity instanceof CallActivity) {
                    ((CallActivity) (this.activity)).sendPendingInvites();
                }
            }
        } else if (type.equals("2_10")) {
            // An auto-refusal from the callee ends the dialling screen only while a session is
            // active, and blocks further crossing-call handling.
            if (AppSession.getInstance().getSessionState().sessionActive == true) {
                refuseNextCallSignal = true;
                if (this.activity != null && this.activity instanceof CallActivity) {
                    ((CallActivity) this.activity).onCallRejected();
                }
            }
        }
    }

    /**
     * @Title: OnStreamJoin
     * @Description: 已加入streamID
     */
    public void OnStreamJoin(long streamID, int result) {
        // The result code is only logged. A fresh own stream is created whenever
        // needResponseStreamJoin is still true.
        CMTracer.info(TAG, "step -> Joined the stream. result =" + result);
        if (this.needResponseStreamJoin) {
            this.createStream();
        }
    }

    /**
     * @Title: OnSessionJoin
     * @Description: Session已加入
     */
    public void OnSessionJoin(long sessionID, int result) {
        CMTracer.info(TAG, "OnSessionJoin");

        // In the isHidden case: if the peer's invite has already arrived, this side subscribes to
        // its stream. Otherwise CallActivity records the joined session ID and creates this side's
        // stream.
        if (AppSession.getInstance().isHidden) {
            if (receiveInviteSignal) {                   //已接到拨打方的通话邀请
                CMTracer.info(TAG, "g_CallerDelegate = YES, receiveInviteSignal = YES.");
                subscribeStream();
            } else {                                     //还未接到拨打方的通话邀请
                CMTracer.info(TAG, "g_CallerDelegate = YES, receiveInviteSignal = NO.");
                if (this.activity != null) {
                    if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                        ((CallActivity) (this.activity)).setSessionId(sessionID);
                        call_sessionID = sessionID;
                        this.createStream();
                    }
                }
            }
        } else {
            CMTracer.info(TAG, "g_CallerDelegate = NO");
            // Outside the isHidden case, the join result goes to whichever receiving screen is
            // registered.
            if (this.activity != null) {
                if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
                    ((ReceiveCallActivity) (this.activity)).onJoinCallSession(result);
                } else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
                    ((RemoteAnswerCallActivity) (this.activity)).onJoinCallSessionLost(result);
                }
            }
        }
    }

    /**
     * @Title: setDelegateToNil
     * @Description: 重置电话相关参数
     */
    public void setDelegateToNil() {
        CMTracer.info(TAG, "电话相关参数重置");
        // Uses -1 for every ID. The guards in startRecording and unMutePlay then skip the stream,
        // while guards that test against 0 do not.
        call_sessionID = -1;
        other_streamID = -1;
        self_streamID = -1;
        self_NodeID = -1;
        other_NodeID = -1;
        addressID_H = -1;
        addressID_L = -1;
        selfAES128Key = null;
        otherAES128Key = null;
        tempjsonArray = null;
        nodeIDMutArray.clear();
        tempAESKeyDic.clear();
    }

    /**
     * @Title: holdStream
     * @Description: 中断会话
     */
    public void holdStream(boolean mute) {
        // Pauses the peer's stream. When mute is true, the own stream is left as it is, which
        // matches unHoldStream not restarting recording in that case.
        if (self_streamID != 0) {
            jucore.getSessionInstance().PauseStream(other_streamID);
            if (mute == false) {
                jucore.getSessionInstance().PauseStream(self_streamID);
            }
        }
    }

    /**
     * @Title: unHoldStream
     * @Description: 重新接通会话
     */
    public void unHoldStream(boolean mute) {
        if (self_streamID != 0) {
            // Resumes through StartStream on the peer's stream and, unless muted, the own stream.
            startPlaying();
            if ((mute == false)) {
                startRecording();
            }
        }
    }

    /**
     * @Title: mutePlay
     * @Description: 会话消音
     */
    public void mutePlay() {
        if (self_streamID != 0) {
            // Pauses the own outgoing stream, not the peer's. unMutePlay resumes it through
            // startRecording.
            jucore.getSessionInstance().PauseStream(self_streamID);
        }
    }

    /**
     * @Title: unMutePlay
     * @Description: 会话重新开始
     */
    public void unMutePlay() {
        if (self_streamID != -1) {
            startRecording();
        }
    }

    /**
     * @Title: stopPlaying
     * @Description: 停止播放并离开对方的流
     */
    public void stopPlaying() {
        if (other_streamID != 0) {
            CMTracer.info(TAG, "step -> StopPlaying and leave: other_streamID = " + other_streamID);
            // Fetches Jucore itself, so it also works when called from a reconnect handler before
            // setDelegate has run.
            jucore = Jucore.getInstance();
            jucore.getSessionInstance().StopStream(other_streamID);
            jucore.getSessionInstance().LeaveStream(other_streamID);
        }
    }

    /**
     * @Title: createStream
     * @Description: 为会话创建流
     */
    public void createStream() {
        CryptoUtil cryptoUtil = new CryptoUtil();
        // A fresh AES key for every stream. It is stored before CreateVoiceStream so that a later
        // Confirm or AESKEY send can wrap it for the peer.
        selfAES128Key = cryptoUtil.getAESKeysBytes();
        String aeskeyString = (selfAES128Key == null) ? "selfAES128Key is null" : "selfAES128Key is not null";
        CMTracer.info(TAG, aeskeyString);
        this.jucore.getSessionInstance().CreateVoiceStream(null, selfAES128Key);
    }

    /**
     * @Title: stopRecording
     * @Description: 停止录音并离开自己的流
     */
    public void stopRecording() {
        // Stops and then leaves the own stream, in that order, as stopPlaying does for the peer's
        // stream.
        if (self_streamID != 0) {
            CMTracer.info(TAG, "step -> StopRecording and leave: self_streamID =" + self_streamID);
            this.jucore.getSessionInstance().StopStream(self_streamID);
            this.jucore.getSessionInstance().LeaveStream(self_streamID);
        }
    }

    /**
     * @Title: startPlaying
     * @Description: 开始播放对方的流
     */
    public void startPlaying() {
        if (other_streamID != 0) {
            CMTracer.info(TAG, "step -> StartPlaying: other_streamID =" + other_streamID);
            this.jucore.getSessionInstance().StartStream(other_streamID, false);
        }
    }

    /**
     * @Title: sessionCreate
     * @Description: 创建会话
     */
    public void sessionCreate(long sessionId) {
        CMTracer.info(TAG, "*****sessionCreate beging******");
        // The null second argument is passed through to the session layer unchanged.
        jucore.getSessionInstance().CreateSession(sessionId, null);
    }

    /**
     * @Title: leaveSession
     * @Description: 离开会话
     */
    public void leaveSession() {
        CMTracer.info(TAG, "step -> Leave Session...");
        // Uses Jucore.getInstance() rather than the jucore field, so it does not depend on
        // setDelegate.
        Jucore.getInstance().getSessionInstance().LeaveSession(null);
    }

    /**
     * @Title: startRecording
     * @Description: 会话启动时开启所属流
     */
    public void startRecording() {
        if (-1 != self_streamID) {
            CMTracer.info(TAG, "step -> start recording: streamID =" + self_streamID);
            this.jucore.getSessionInstance().StartStream(self_streamID, false);
        }
    }

    /**
     * @Title: getSelfNodeID
     * @Description: 获取自身的NodeID并添加至NodeIDMutArray中
     */
    public void getSelfNodeID() {
        // Adds the ID only if it is not already listed. With the list holding 7 and the node ID 7,
        // the list stays unchanged.
        self_NodeID = this.jucore.getSessionInstance().GetSelfNodeID();
        CMTracer.info(TAG, "step -> getSelfNodeID: self_NodeID =" + self_NodeID);
        for (int j = 0; j < nodeIDMutArray.size(); j++) {
            if (nodeIDMutArray.get(j) == self_NodeID) {
                return;
            }
        }
        nodeIDMutArray.add(self_NodeID);
    }

    /**
     * @Title: addOtherNodeID
     * @Description: 添加对方NodeID
     */
    public void addOtherNodeID() {
        // Only logs other_NodeID. Nothing is added to nodeIDMutArray here.
        CMTracer.info(TAG, "step -> Add otherNodeID = " + other_NodeID);
    }

    /**
     * @Title: subscribeStream
     * @Description: 订阅流信令
     */
    public void subscribeStream() {
        CMTracer.info(TAG, "step -> SubscribeStream: other_streamID =  " + other_streamID);
        // With a key: subscribes using this side's user ID, the peer's stream, the key and both
        // address values.
        if (null != otherAES128Key) {
            CMTracer.info(TAG, "订阅对方stream的结果：：：" + jucore.getSessionInstance().SubscribeVoiceStream(
                    jucore.getSessionInstance().GetSelfUserID(), other_streamID, null,
                    otherAES128Key, addressID_H, addressID_L, false, false));
        } else {
            CMTracer.info(TAG, "***subscribeStream时otherAES128Key为空***");
            // Without a key but with buffered keys, it looks for the entry of other_streamID. A
            // match is unwrapped and the method calls itself again, now taking the first branch.
            // Without a match, nothing happens and no retry is scheduled.
            if (tempAESKeyDic.size() > 0) {
                Iterator<Map.Entry<Long, String>> iter = tempAESKeyDic.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Long, String> entry = iter.next();
                    Long key = entry.getKey();
                    if (key.longValue() == other_streamID) {
                        String val = entry.getValue();
                        byte[] base = Base64.decode(val, Base64.NO_WRAP);
                        CryptoUtil cryptoUtil = new CryptoUtil();
                        byte[] other = cryptoUtil.rsaDecryptWithMyPriKey(base);
                        otherAES128Key = Base64.decode(new String(other), Base64.NO_WRAP);
                        if (otherAES128Key != null) {
                            CMTracer.info(TAG, "***subscribeStream时进行的subscribeStream***");
                            subscribeStream();
                        } else {
                            CMTracer.info(TAG, "step -> 3 Key decrypt failed.");
                        }
                        break;
                    }
                }
            } else {
                // With no key and nothing buffered, this retries 1000 ms later on a timer thread of
                // its own, so the calling thread (which may be the one that brings the key) is not
                // held. It keeps doing so while the session stays active.
                SessionState sessionState = AppSession.getInstance().getSessionState();
                // The retry is scheduled only while the session is active, so the chain ends once
                // the session goes inactive.
                if (sessionState.sessionActive == true) {
                    final Timer subscribeTimer = new Timer("subscribeTimer");
                    subscribeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            subscribeTimer.cancel();
                            CMTracer.info(TAG, "***tempAESKeyDic.size()等于零时进行的subscribeStream***");
                            subscribeStream();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * @Title: remoreCallInvite
     * @Description: 解析远程来电邀请的信令参数
     */
    public void remoreCallInvite(String tempDtMsgStr) {
        try {
            // Parses a stored invite in the same field layout as 2_1. It also clears
            // audioAvActive, which the idle 2_1 branch had set.
            JSONObject jsonObj = new JSONObject(tempDtMsgStr);
            JSONArray jsonArray = jsonObj.getJSONArray("2");
            SessionState sessionState = AppSession.getInstance().getSessionState();
            sessionState.audioAvActive = false;
            other_streamID = jsonArray.getLong(1);
            call_sessionID = jsonArray.getLong(2);
            CMTracer.debug(TAG, "remoreCallInvite other_streamID=" + other_streamID + " call_sessionID:" + call_sessionID);
            addressID_H = jsonArray.getLong(3);
            addressID_L = jsonArray.getLong(4);
            other_NodeID = jsonArray.getInt(5);
            addOtherNodeID();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * @Title: sendCallSignal
     * @Description: 发送信令
     */
    public void sendCallSignal(long kIndex, enum_CallInvite CallInvite_Type) {
        // Builds the type-specific fields, appends the message ID and this side's user ID, wraps
        // the array under "2" with a NUL terminator and sends it with a per-type flag. Confirm and
        // AESKEY return without sending when there is no key or wrapping fails.
        CMTracer.info(TAG, "***发送消息给：：：  " + kIndex);
        jucore = Jucore.getInstance();
        JSONArray jsonArray = new JSONArray();
        DtMessage msg = new DtMessage();
        // Call signals use message type 6. Only PushEndCall switches to 7 just before sending.
        msg.enumMsgType = 6;
        // The content carries a trailing NUL, and msgContentLen counts it.
        msg.pUTF8_Content = (new String("Call Invite" + '\0')).getBytes();
        msg.msgContentLen = msg.pUTF8_Content.length;
        msg.msgId = jucore.getMessageInstance().AllocMessageID();
        switch (CallInvite_Type) {
            case CallInvite_Type_Invite: //拨打方第一次发送电话请求
                long localAddressID = 0;
                CMTracer.info(TAG, "***localAddressID ****" + localAddressID);
                long holdDuration = AppSession.getInstance().getSessionState().holdDuration;
                long lastDuration = AppSession.getInstance().getSessionState().lastDuration;
                // Positions 3 and 4 carry holdDuration and lastDuration. These are the positions
                // the receiving 2_1 handler stores into addressID_H and addressID_L.
                jsonArray.put("2_1");
                jsonArray.put(self_streamID);
                jsonArray.put(call_sessionID);
                jsonArray.put(holdDuration);
                jsonArray.put(lastDuration);
                jsonArray.put(self_NodeID);
                CMTracer.info(TAG, "发送电话邀请::" + jsonArray.toString() + " self_streamID=" + self_streamID);
                Analytics2.logEvent(activity,
                        "Call Voip", "call_voip_start_sender", null, 0L);
                break;

            case CallInvite_Type_Refuse:      //接听方拒绝接听
                jsonArray.put("2_3");
                jsonArray.put(other_streamID);
                jsonArray.put(call_sessionID);
                break;

            case CallInvite_Type_Confirm:     //接听方发送接听电话的请求
                // A Confirm needs the own key, because it carries it wrapped at index 2 and puts
                // the session last at index 6, where the 2_2 handler reads it.
                if (selfAES128Key == null) {
                    CMTracer.error("CallInvite_Type_AESKEY", "selfAES128Key empty!");
                    return;
                }
                long holdDuration1 = AppSession.getInstance().getSessionState().holdDuration;
                long lastDuration1 = AppSession.getInstance().getSessionState().lastDuration;
                //进行必要的处理，转Base64再用Base64转换成byte发送
                String tempString = Base64.encodeToString(selfAES128Key, Base64.NO_WRAP);
                CryptoUtil cryptoUtil = new CryptoUtil();
                byte[] tempdata = cryptoUtil.rsaEncryptWithFriendKey(kIndex, tempString.getBytes());
                if (tempdata == null) {
                    CMTracer.error("CallInvite_Type_Confirm", "aesKey empty!");
                    return;
                }
                String finalTempString = Base64.encodeToString(tempdata, Base64.NO_WRAP);

                jsonArray.put("2_2");
                jsonArray.put(self_streamID);
                jsonArray.put(finalTempString);
                jsonArray.put(holdDuration1);
                jsonArray.put(lastDuration1);
                jsonArray.put(self_NodeID);
                jsonArray.put(call_sessionID);
                CMTracer.info(TAG, "step -> 接听方发送确认接听电话::" + jsonArray.toString());
                break;

            case CallInvite_Type_Endcall:    //拨打方/接听方通话中发送挂断命令
                jsonArray.put("2_4");
                jsonArray.put(self_streamID);
                jsonArray.put(call_sessionID);
                CMTracer.info(TAG, "step -> 拨打方/接听方 EndCall 命令::" + jsonArray.toString());
                Analytics2.logEvent(activity,
                        "Call Voip", "call_voip_end_sender", null, 0L);
                break;

            case CallInvite_Type_Hold:        //讲话中的一方发送挂起命令
                jsonArray.put("2_5");
                CMTracer.info(TAG, "step -> 拨打方/接听方 Hold 命令。");
                break;

            case CallInvite_Type_unHold:      //讲话中的一方发送取消挂起命令
                jsonArray.put("2_6");
                CMTracer.info(TAG, "step -> 拨打方/接听方 unHold 命令。");
                break;

            case CallInvite_Type_AESKEY:      //拨打方对AESKey进行RSA加密并转成Base64后发送
                if (selfAES128Key == null) {
                    CMTracer.error("CallInvite_Type_AESKEY", "selfAES128Key empty!");
                    return;
                }
                String tempString2 = Base64.encodeToString(selfAES128Key, Base64.NO_WRAP);//转码
                CryptoUtil cryptoUtil1 = new CryptoUtil();
                byte[] tempdata2 = cryptoUtil1.rsaEncryptWithFriendKey(kIndex, tempString2.getBytes());
                // Unlike Confirm, AESKEY also refuses an empty encryption result, and nothing is
                // sent in that case.
                if (tempdata2 == null || tempdata2.length == 0) {
                    CMTracer.error("CallInvite_Type_AESKEY", "aesKey1 empty!");
                    return;
                }
                String tempStringKey = Base64.encodeToString(tempdata2, Base64.NO_WRAP);
                StringBuffer tempSB = new StringBuffer();
                for (int i = 0; i < selfAES128Key.length; i++) {
                    tempSB.append(selfAES128Key[i] + " ");
                }

                CMTracer.info(TAG, "*****发送的aeskey长度******" + selfAES128Key.length);
                jsonArray.put("2_0");
                jsonArray.put(self_streamID);
                jsonArray.put(tempStringKey);

                break;

            case CallInvite_Type_ErConn: //发送拨打方断线重连后的命令
                //对aesKey进行处理转Base64再用Base64转换成byte发送
                long holdDuration2 = AppSession.getInstance().getSessionState().holdDuration;
                long lastDuration2 = AppSession.getInstance().getSessionState().lastDuration;
                // ErConn puts the wrapped key at index 6, after the node ID, where the 2_7 handler
                // reads it.
                String tempString3 = Base64.encodeToString(selfAES128Key, Base64.NO_WRAP);
                CryptoUtil cryptoUtil2 = new CryptoUtil();
                byte[] tempdata3 = cryptoUtil2.rsaEncryptWithFriendKey(kIndex, tempString3.getBytes());
                String finalTempString1 = Base64.encodeToString(tempdata3, Base64.NO_WRAP);
                jsonArray.put("2_7");
                jsonArray.put(self_streamID);
                jsonArray.put(call_sessionID);
                jsonArray.put(holdDuration2);
                jsonArray.put(lastDuration2);
                jsonArray.put(self_NodeID);
                jsonArray.put(finalTempString1);
                CMTracer.info(TAG, "step -> 拨打方通话中断线重连成功后，给接听方发送命令。");
                break;

            case CallInvite_Type_EeConn: //发送接听方断线重连后的命令
                long holdDuration3 = AppSession.getInstance().getSessionState().holdDuration;
                long lastDuration3 = AppSession.getInstance().getSessionState().lastDuration;
                // EeConn puts the wrapped key at index 2, before the duration fields.
                String tempString4 = Base64.encodeToString(selfAES128Key, Base64.NO_WRAP);
                CryptoUtil cryptoUtil3 = new CryptoUtil();
                byte[] tempdata4 = cryptoUtil3.rsaEncryptWithFriendKey(kIndex, tempString4.getBytes());
                String finalTempString2 = Base64.encodeToString(tempdata4, Base64.NO_WRAP);
                jsonArray.put("2_8");
                jsonArray.put(self_streamID);
                jsonArray.put(finalTempString2);
                jsonArray.put(holdDuration3);
                jsonArray.put(lastDuration3);
                jsonArray.put(self_NodeID);
                CMTracer.info(TAG, "step -> 接听方通话中断线重连成功后，给拨打方发送命令。");
                break;

            case CallInvite_Type_RErConn: //发送拨打方断线重连后的命令
                long holdDuration4 = AppSession.getInstance().getSessionState().holdDuration;
                long lastDuration4 = AppSession.getInstance().getSessionState().lastDuration;
                // Same layout as Invite, but typed 2_11, which the receiver uses only to refresh
                // its stream, session, address and node values.
                jsonArray.put("2_11");
                jsonArray.put(self_streamID);
                jsonArray.put(call_sessionID);
                jsonArray.put(holdDuration4);
                jsonArray.put(lastDuration4);
                jsonArray.put(self_NodeID);
                CMTracer.info(TAG, "step -> 拨打方接通前断线重连成功后，重新发出电话邀请::" + jsonArray.toString());
                break;

            case CallInvite_Type_PushEndCall:
                jsonArray.put("2_9");
                CMTracer.info("TAG", "step -> 为了提醒用户有未接电话，给其发送一条push消息。");
                break;

            case CallInvite_Type_AutoRefuse: //接听方发送拒接电话信令
                jsonArray.put("2_10");
                CMTracer.info(TAG, "step -> 接听方发送拒接电话的命令::" + jsonArray.toString());
                break;

            case CallInvite_Type_SendRoundTrip:   //拨打方/接听方 发出全程回执
                jsonArray.put("2_12");
                // Both round-trip signals carry only this side's call_sessionID after the type.
                jsonArray.put(call_sessionID);
                CMTracer.info(TAG, "step -> 拨打方/接听方 发出全程回执::" + jsonArray.toString());
                break;

            case CallInvite_Type_ConfirmRoundTrip:    //拨打方/接听方 回答全程回执
                jsonArray.put("2_13");
                jsonArray.put(call_sessionID);
                CMTracer.info(TAG, "step -> 拨打方/接听方 回答全程回执::" + jsonArray.toString());
                break;

            case CallInvite_Type_BeActiveAsk:    //拨打方/接听方 通话时判断接听方是否点app图标进入了应用
                jsonArray.put("2_14");
                CMTracer.info(TAG, "step -> 接听方是否是点app图标进入应用。");
                break;

            case CallInvite_Type_BeactiveAnswer:
                jsonArray.put("2_15");
                CMTracer.info(TAG, "step -> 远程来电时，点app图标进入应用，需要重新唤出接听界面。");
                break;
            case CallInvite_Type_RefuseNoBusy:
                jsonArray.put("2_16");
                CMTracer.info(TAG, "step -> 拨打方无须再次询问。");
                break;
            default:
                CMTracer.info(TAG, "step -> 异常发送消息。");
                break;
        }

        // Always appended after the type-specific fields, so receivers reading from the front are
        // not affected. A Hold goes out as ["2_5", msgId, userID].
        jsonArray.put(msg.msgId);
        jsonArray.put(jucore.getSessionInstance().GetSelfUserID());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("2", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The NUL terminator is included in the meta bytes and in msgMetaLen.
        String dateStr = jsonObject.toString() + '\0';
        CMTracer.info(TAG, "************sendCallSignal发送json的内容**********" + dateStr);
        msg.pUTF8_Meta = dateStr.getBytes();
        msg.msgMetaLen = msg.pUTF8_Meta.length;
        switch (CallInvite_Type) {
            case CallInvite_Type_Invite:
                // Every signal type is sent with the flag value passed as the third argument of
                // SendMsgToUser. PushEndCall passes 1 and also uses its own message type.
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000201);
                break;

            case CallInvite_Type_Refuse:        //接听方拒绝接听
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000300);
                break;

            case CallInvite_Type_Confirm:       //接听方发送确认接听电话请求
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000100);
                break;

            case CallInvite_Type_Endcall:       //拨打方/接听方发送挂断请求
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000300);
                break;

            case CallInvite_Type_Hold:          //拨打方/接听方发送挂起请求
            case CallInvite_Type_unHold:        //拨打方/接听方发送取消挂起请求
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000300);
                break;

            case CallInvite_Type_AESKEY:        //拨打方发送编码后的AESKEY
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000300);
                // Sending the key marks this side as having invited. The first time, if the peer's
                // invite has already arrived, the stored crossing invite is resolved through
                // checkIfReceiveCallInvite.
                hasSendCallInvite = true;
                if (needCheckAutoAnswer) {
                    needCheckAutoAnswer = false;
                    if (receiveInviteSignal) {
                        checkIfReceiveCallInvite();      //已接到拨打方的通话邀请
                    }
                }
                break;

            case CallInvite_Type_ErConn:        //拨打方断线重连成功后给接听方发送命令
                // Cleared before sending, so the stream join that follows the reconnect does not
                // create a second own stream.
                needResponseStreamJoin = false;
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000200);
                break;

            case CallInvite_Type_EeConn:        //接听方断线重连成功后给拨打方发送命令
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000200);
                break;

            case CallInvite_Type_RErConn:        //拨打方接通前断线重连成功后给接听方发送命令
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000200);
                break;

            case CallInvite_Type_PushEndCall:
                msg.enumMsgType = 7;      //推送
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 1);
                break;

            case CallInvite_Type_AutoRefuse:
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000200);
                break;

            case CallInvite_Type_SendRoundTrip:
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000300);
                break;

            case CallInvite_Type_ConfirmRoundTrip:
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000300);
                break;

            case CallInvite_Type_RefuseNoBusy: //拨打方无须询问
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000300);
                break;

            case CallInvite_Type_BeActiveAsk:       //拨打方/接听方 通话时判断接听方是否点app图标进入了应用
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000200);
                break;

            case CallInvite_Type_BeactiveAnswer:    //远程来电时，点app图标进入应用
                jucore.getMessageInstance().SendMsgToUser(kIndex, msg, 0x00000200);
                break;

            default:
                break;
        }
    }

    /**
     * @Title: checkCallEndSignal
     * @Description: 判断挂断信令的streamID是否与暂存邀请信令一致
     */
    private boolean checkCallEndSignal(long uidStr, JSONArray sessionId) {
        // uidStr carries the stream ID of a 2_4 and sessionId the stored invite array. It returns
        // true only when that array exists and its field 1 equals the stream ID. A null array or
        // an unreadable field gives false.
        long tempSessionId = 0;
        if (sessionId != null) {
            CMTracer.info(TAG, "tempDtMsgStr:" + uidStr);
            try {
                tempSessionId = sessionId.getLong(1);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            if (tempSessionId == uidStr) {
                return true;
            }
        }
        return false;
    }

    /**
     * @Title: checkIfReceiveCallInvite
     * @Description: 接听方检测是否接到自动接听方的请求
     */
    public void checkIfReceiveCallInvite() {
        // Repeats the 2_1 tie-break on tempjsonArray, so it expects that array to be set. Unlike
        // the 2_1 path, it asks CallActivity to auto-answer even when this side keeps its own
        // session.
        try {
            CMTracer.info(TAG, "******发送aeskey时调用receiveCallInvite**********");
            other_streamID = tempjsonArray.getLong(1);
            long tempSessionID = tempjsonArray.getLong(2);
            CMTracer.info(TAG, "step -> 好友同时拨打，对Session进行取舍" + call_sessionID + "::::" + tempSessionID);
            if (call_sessionID > tempSessionID) {
                CMTracer.info(TAG, "step -> 停用自已的 sessionID.转接听方");
                stopRecording();
                leaveSession();
                call_sessionID = tempSessionID;
                joinCallSession();
            }
            addressID_H = tempjsonArray.getLong(3);
            addressID_L = tempjsonArray.getLong(4);
            other_NodeID = tempjsonArray.getInt(5);
            addOtherNodeID();
            if (this.activity != null) {
                if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
                    ((CallActivity) (this.activity)).autoAnswerAfterInvite(call_sessionID);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Title: joinCallSession
     * @Description: 加入通话会话
     */
    public void joinCallSession() {
        CMTracer.info(TAG, "step -> Join call session begin sessionID=" + call_sessionID);
        // Joins the current call_sessionID, which the tie-break or a reconnect has set beforehand.
        jucore.getSessionInstance().JoineSession(call_sessionID, null);
    }

    /**
     * @Title: enableSpeaker
     * @Description: 打开扬声器
     */
    public void enableSpeaker() {
        // Turns the device speaker on through the client instance. disableSpeaker below passes
        // false to the same call.
        this.jucore.getClientInstance().EnableSpeaker(true);
    }

    /**
     * @Title: disableSpeaker
     * @Description: 关闭扬声器
     */
    public void disableSpeaker() {
        this.jucore.getClientInstance().EnableSpeaker(false);
    }

    /**
     * @Title: calleeReConnectToServer
     * @Description: 接听方重新连接服务器
     */
    public void calleeReConnectToServer() {
        // Callee reconnect: stops the own stream, drops its key, stream ID and node ID, then
        // rejoins the same session. The stream join that follows can then create a new stream with
        // a fresh key.
        this.stopRecording();

        selfAES128Key = null;
        self_streamID = -1;

        // Removes only the first entry equal to self_NodeID. getSelfNodeID never adds duplicates,
        // so one removal clears it.
        for (int j = 0; j < nodeIDMutArray.size(); j++) {
            if (nodeIDMutArray.get(j) == self_NodeID) {
                nodeIDMutArray.remove(j);
                break;
            }
        }

        self_NodeID = -1;
        this.joinCallSession();
    }

    /**
     * @Title: callerReConnectToServer
     * @Description: 拨打方重新连接服务器
     */
    public void callerReConnectToServer() {
        // Same clean-up as the callee path, but without rejoining. The session join stays with the
        // caller's own reconnect flow.
        this.stopRecording();
        selfAES128Key = null;
        self_streamID = -1;

        for (int j = 0; j < nodeIDMutArray.size(); j++) {
            if (nodeIDMutArray.get(j) == self_NodeID) {
                nodeIDMutArray.remove(j);
                break;
            }
        }

        self_NodeID = -1;
    }

}
