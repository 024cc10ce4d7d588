/*
 * Runs one PSTN call whose state lives in the shared StatusRecord AppSession.cipherHelper. callOut
 * creates a fresh record and sends the call request; setupInboundCall and setCancelledCallEnv fill
 * a record from received data. Each send method builds a record object, encodes it with
 * CallMessageEncoder under a newly allocated message ID, wraps it in JSON whose k1 holds a numeric
 * kind, and sends it through sendMsgToUser to the peer stored in offsetA. The static callState is
 * set to 0 by callOut and 1 by answerCall, and processCallState uses it to choose between inviting
 * and answering.
 */
package pstn.call;

import records.ChainRecord;
import records.EmptyTimedRecord;
import records.ExtendedRecord;
import records.PairRecord;
import records.PairedRecord;
import records.StatusRecord;
import records.StringRecord;
import records.TimestampRecord;
import records.WideExtendedRecord;
import records.WideRecord;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.core2.AppSession;
import app.core2.FileLogger;

import org.json.JSONObject;

import app.analytics.Analytics;
import app.analytics.Analytics2;

import app.util.CMTracer;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import phone.number.PhoneNumberFormatUtil;

import app.solrarex.PhoneNumberUtil;

import app.callforward.CallMessageEncoder;
import app.callforward.PhoneNumberHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;

public class PstnCallManager {

    // 0: calling out, 1: answering a call
    public static int callState = 99999;

    /**
     * With callState 0 it sends the invite for an outgoing call. With 1 it subscribes to the voice
     * stream using offsetB, sizeA and sizeB, which setupInboundCall stored, and then sends the
     * answer. The starting value 99999, or any other value, does nothing.
     */
    public void processCallState() {
        if (callState == 0) {
            sendCallInvite();
        } else if (callState == 1) {
            StatusRecord history = AppSession.getInstance().cipherHelper;

            PstnSessionManager sessionManager = new PstnSessionManager();
            sessionManager.subscribeVoiceStream(history.offsetB, history.sizeA, history.sizeB);
            sendAnswerCall();
        }
    }

    /**
     * Sets the image cache's callStatus to 0 first, even when there is no call record; in that
     * case it returns false.
     */
    public boolean endCall(boolean isSendEndMsg, boolean isCloseSession) {

        // ending flag
        AppSession.getInstance().getImageCache().callStatus = 0;
        CMTracer.info("PSTNEndCall", " ");
        StatusRecord callEnv = AppSession.getInstance().cipherHelper;

        if (null == callEnv) {
            return false;
        }

        // The end message is sent only when the session ID startB and the peer offsetA are both
        // positive.
        if (callEnv.startB > 0 && callEnv.offsetA > 0 && isSendEndMsg) {
            sendEndCall(isSendEndMsg);
        }

        // Closing stops the streams and sets startB to 0, so a later endCall finds no session and
        // sends no second end message.
        if (isCloseSession) {
            CMTracer.info("CloseSession", " ");
            new PstnSessionManager().stopStreams();
            callEnv.startB = 0L;
        }
        Analytics2.trackEvent(AppSession.getInstance().getContext(), "Call PSTN",
            "call_pstn_end_sender", null, 0L);
        Analytics.trackEvent("call", "call_pstn_sender_end");
        return true;
    }

    /**
     * Sets callState to 1 before joining, even if the join then fails, so processCallState will
     * take the answering branch. The result is whatever joinSession returns for startB.
     */
    public boolean answerCall() {

        CMTracer.info("answerCall", " ");
        StatusRecord callEnv = AppSession.getInstance().cipherHelper;

        if (null == callEnv) {
            CMTracer.info("answerCall", "pstnCallEnv is null, can't answer!");
            return false;
        }

        callState = 1;
        Analytics.trackEvent("call", "incoming_join");
        return new PstnSessionManager().joinSession(callEnv.startB);
    }

    /**
     * Returns without doing anything if any of the four number or code arguments is empty.
     */
    public void callOut(String userName, String userCountryCode, String myPhoneNum,
        String myCountryCode, String networkId) {

        CMTracer.info("callOut", "target:" + userName + ", tcc:" + userCountryCode + ", mine:"
            + myPhoneNum + ", mycc:" + myCountryCode);

        if (StringHelper.isEmpty(userName) || StringHelper.isEmpty(userCountryCode)
            || StringHelper.isEmpty(myPhoneNum) || StringHelper.isEmpty(myCountryCode)) {

            return;
        }

        // create new history object
        AppSession.getInstance().cipherHelper = new StatusRecord();

        // create new call history
        StatusRecord history = AppSession.getInstance().cipherHelper;

        // calling party country code
        short countryCode = 1;

        // Chooses fromCountryCode. A valid caller code is used as given; an invalid special code
        // is also used as given; any other invalid code is replaced by the network country's
        // phoneCode. A value that cannot be parsed becomes 1. A non-numeric myCountryCode throws
        // from Integer.valueOf, because that call is outside the try.
        if (!PhoneNumberFormatUtil.isCountryCodeValid(Integer.valueOf(myCountryCode))) {
            boolean isSpecific = PhoneNumberUtil.isSpecialCountryCode(Integer
                .valueOf(myCountryCode));
            if (isSpecific) {
                String alpha2 = PhoneSmsUtil.getNetworkCountry(
                    AppSession.getInstance().getContext()).phoneCode;
                String countryCodeString = myCountryCode;
                try {
                    countryCode = Short.parseShort(countryCodeString);
                } catch (Exception e) {
                    countryCode = 1;
                }
            } else {
                String alpha2 = PhoneSmsUtil.getNetworkCountry(
                    AppSession.getInstance().getContext()).phoneCode;

                String countryCodeString = alpha2;

                try {
                    countryCode = Short.parseShort(countryCodeString);
                } catch (Exception e) {
                    countryCode = 1;
                }
            }
        } else {
            try {
                countryCode = Short.parseShort(myCountryCode);
            } catch (Exception e) {
                countryCode = 1;
            }
        }

        // Outgoing setup: countB 1 is what PstnCallLogger reads for this call, label and code hold
        // the caller, and name and shortCode hold the target. The Short.parseShort calls here have
        // no guard and throw on values that are not numbers or do not fit in a short.
        callState = 0;
        history.countB = 1;
        history.endA = history.sessionEnd;
        history.code = Short.parseShort(myCountryCode);
        history.label = myPhoneNum;
        history.shortCode = Short.parseShort(userCountryCode);
        history.name = userName;
        history.countA = 8;

        ApplyPSTNCallRequestParam applyPSTNCallRequestParam = new ApplyPSTNCallRequestParam();
        applyPSTNCallRequestParam.callerId = AppSession.getInstance().getMyProfile().userId;
        applyPSTNCallRequestParam.enum_pstn_call_type = 2;
        // Splits lastUpdateTime into two 16-bit parts; for example, 0x12345678 gives callerESId
        // 0x5678 and callerESCloudId 0x1234.
        applyPSTNCallRequestParam.callerESId = (int) (AppSession.getInstance().lastUpdateTime & 65535L);
        applyPSTNCallRequestParam.callerESCloudId = (int) ((AppSession.getInstance().lastUpdateTime >> 16) & 0xffffL);
        applyPSTNCallRequestParam.networkId = networkId;

        PSTNPhoneNumber targetNumber = null;
        // validate the country code
        if (PhoneNumberFormatUtil.isCountryCodeValid(Integer.valueOf(userCountryCode))) {
            targetNumber = new PhoneNumberHelper().buildPstnNumber(userName, userCountryCode);
        } else {
            targetNumber = new PhoneNumberHelper().toPstnNumber(userName, userCountryCode);
        }
        if (null == targetNumber) {
            CMTracer.info("callOut", "wrapPSTNPhoneNumber failed! abort! targetNum:" + userName
                + ", targetCC:" + userCountryCode);
            return;
        }
        applyPSTNCallRequestParam.targetPhoneNumer = targetNumber;

        // validate phone number
        PSTNPhoneNumber myNumber = null;
        // The caller number is built directly for a valid code, converted with its own code when
        // that code is special, and otherwise converted with the country that getCountryCodeOf
        // finds from the number itself.
        if (PhoneNumberFormatUtil.isCountryCodeValid(Integer.valueOf(myCountryCode))) {
            myNumber = new PhoneNumberHelper().buildPstnNumber(myPhoneNum, myCountryCode);
        } else {
            if (PhoneNumberUtil.isSpecialCountryCode(Integer.valueOf(myCountryCode).intValue())) {
                myNumber = new PhoneNumberHelper().toPstnNumber(myPhoneNum, myCountryCode);
            } else {
                String countryIso = PhoneNumberUtil.getCountryCodeOf(myPhoneNum);
                myNumber = new PhoneNumberHelper().toPstnNumber(myPhoneNum, countryIso);
            }
        }
        if (null == myNumber) {
            CMTracer.info("callOut", "wrapPSTNPhoneNumber failed! abort! callerNumber:" + myNumber);
            return;
        }
        applyPSTNCallRequestParam.callerPhoneNumber = myNumber;

        applyPSTNCallRequestParam.preferredPid = 0;
        applyPSTNCallRequestParam.callVersion = 2;
        applyPSTNCallRequestParam.fromCountryCode = countryCode;

        // shortCode is set again from userCountryCode; if that fails, it falls back to the target
        // number's countryCode, and the method aborts when both fail.
        if (!StringHelper.isEmpty(userCountryCode)) {
            try {
                history.shortCode = Short.parseShort(userCountryCode);
            } catch (Exception e) {
                try {
                    history.shortCode = Short.parseShort(targetNumber.countryCode);
                } catch (Exception ee) {
                    CMTracer.info("callOut", "can't get target countrycode! abort!");
                    return;
                }
            }
        }

        // apply pstn call
        CMTracer.info("callOut", "ApplyPSTNCallRequest");
        // Analytics count a start only when this request has been issued.
        Jucore.getInstance().getBriveToInst()
            .ApplyPSTNCallRequest(0, 0, applyPSTNCallRequestParam);

        Analytics2.trackEvent(AppSession.getInstance().getContext(), "Call PSTN",
            "call_pstn_start_sender", null, 0L);
        Analytics.trackEvent("call", "call_pstn_sender_start");
    }

    /**
     * Always adds k2, the current record's label, so a missing call record makes the result null.
     */
    public final byte[] encodeCallInfo(int msgType, String content) {
        return encodeCallInfoWithUser(msgType, content, true);
    }

    /**
     * Puts the kind in k1 and the encoded content in info, adds the label as k2 when asked, and
     * returns the string's bytes in the platform default charset. For example, kind 8, content "x"
     * and label "123" give an object with k1 8, info "x" and k2 "123". Any exception, such as a
     * null call record when k2 is wanted, returns null, and sendMsgToUser rejects null with false.
     */
    public final byte[] encodeCallInfoWithUser(int msgType, String content, boolean isIncludeUser) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("k1", msgType);
            jsonObject.put("info", content);

            if (isIncludeUser) {
                jsonObject.put("k2",
                    AppSession.getInstance().cipherHelper.label);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return (jsonObject.toString()).getBytes();
    }

    /**
     * Uses the same ExtendedRecord layout as sendRefuseCall, with kind 4 instead of 5, and takes
     * start, total and limit from endB, deviceId and userId instead of offsetB, sizeB and sizeA.
     * There is no null check, so a call record must exist.
     */
    public boolean sendAnswerCall() {
        CMTracer.info("sendAnswerCall", " ");
        StatusRecord history = AppSession.getInstance().cipherHelper;

        ExtendedRecord record = new ExtendedRecord();
        record.kind = 4;
        record.end = history.startB;
        record.code = 0;
        record.level = 2;
        record.start = history.endB;
        record.size = history.endA;
        record.index = history.priority;
        record.total = history.deviceId;
        record.limit = history.userId;
        record.flag = 0;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        CallMessageEncoder encoder = new CallMessageEncoder();

        String msgContent = encoder.encode(record, msgId);
        byte[] msgBytes = encodeCallInfo(8, msgContent);

        return sendMsgToUser(msgId, history.offsetA, msgBytes);
    }

    /**
     * Sends tag 1 with the user's own ID as second to the current peer offsetA; the call record
     * must not be null.
     */
    public boolean sendAskCallMe() {
        CMTracer.info("sendAskCallMe", " ");
        PairRecord record = new PairRecord();
        record.tag = 1;
        record.first = 0;
        record.second = AppSession.getInstance().getMyProfile().userId;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        CallMessageEncoder encoder = new CallMessageEncoder();

        String msgContent = encoder.encode(record, msgId);
        byte[] msgBytes = encodeCallInfo(8, msgContent);

        return sendMsgToUser(msgId, AppSession.getInstance().cipherHelper.offsetA, msgBytes);

    }

    /**
     * Builds the invite from the outgoing call record; end repeats fourth, which is sessionEnd.
     */
    public boolean sendCallInvite() {
        CMTracer.info("sendCallInvite", " ");
        StatusRecord history = AppSession.getInstance().cipherHelper;

        WideRecord record = new WideRecord();
        record.flag = 1;
        record.first = history.startB;
        record.second = 0;
        record.third = history.sessionStart;
        record.fourth = history.sessionEnd;
        record.mode = 1;
        // target country code
        record.code = history.shortCode;
        // target phone number
        try {
            // name holds the target number; if it is not numeric, the method returns false before
            // any message ID is allocated.
            record.stamp = Long.parseLong(history.name);
        } catch (Exception e) {
            CMTracer.info("sendCallInvite", "can't get target phone number! abort!");
            return false;
        }
        record.priority = 4;
        record.start = history.endB;
        record.end = record.fourth;
        record.index = history.priority;
        record.total = history.deviceId;
        record.limit = history.userId;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        CallMessageEncoder encoder = new CallMessageEncoder();

        String msgContent = encoder.encode(record, msgId);
        byte[] msgBytes = encodeCallInfo(8, msgContent);

        return sendMsgToUser(msgId, history.offsetA, msgBytes);
    }

    /**
     * Sends the already encoded callBackInfo as kind 512 under the caller's infoId, not a new ID.
     * Because k2 is added, a missing call record makes the payload null and the result false.
     */
    public boolean sendCallRequest(String callBackInfo, long infoId, long targetId, long type,
        int length) {
        CMTracer.info("sendCallRequest", " ");
        return sendMsgToUser(infoId, targetId,
            encodeCallInfo(512, callBackInfo));

    }

    /**
     * Echoes the result's id and endTime as kind 522; with no call record it sends nothing and
     * returns false.
     */
    public boolean sendCallResultAck(StringRecord result) {
        CMTracer.info("sendCallResultAck", " ");
        StatusRecord history = AppSession.getInstance().cipherHelper;

        if (null == history) {
            CMTracer.error("sendCallResultAck", "env is null, incorrect situation, abort!");
            return false;
        }

        // acknowledge for call request
        TimestampRecord record = new TimestampRecord();
        record.start = result.id;
        record.end = result.endTime;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        CallMessageEncoder encoder = new CallMessageEncoder();

        String msgContent = encoder.encode(record, msgId);
        byte[] msgBytes = encodeCallInfo(522, msgContent);

        return sendMsgToUser(msgId, AppSession.getInstance().cipherHelper.offsetA, msgBytes);
    }

    /**
     * Passes startA to encodeSignal and sends kind 523 without k2, so no label is needed. The call
     * record itself must still exist for startA and offsetA.
     */
    public boolean sendCallSignal(String signalStr) {
        StatusRecord history = AppSession.getInstance().cipherHelper;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

        CallMessageEncoder encoder = new CallMessageEncoder();
        String msgContent = encoder.encodeSignal(signalStr, history.startA, msgId);

        byte[] msgBytes = encodeCallInfoWithUser(523, msgContent,
            false);

        return sendMsgToUser(msgId, history.offsetA, msgBytes);
    }

    /**
     * Writes the stack trace of whoever asked to end to the file log, then sends mode 7 for
     * session startB as kind 8 without k2. endCall guards startB and offsetA, but direct callers
     * get no such check.
     */
    public boolean sendEndCall(boolean isSenderEnd) {
        FileLogger.logStackTrace();
        StatusRecord history = AppSession.getInstance().cipherHelper;
        CMTracer.info("sendEndCall", "sessionId = " + history.startB);
        EmptyTimedRecord record = new EmptyTimedRecord();
        record.mode = 7;
        record.start = history.startB;
        record.end = 0;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        CallMessageEncoder encoder = new CallMessageEncoder();

        String msgContent = encoder.encode(record, msgId);
        byte[] msgBytes = encodeCallInfoWithUser(8, msgContent,
            false);
        return sendMsgToUser(msgId, history.offsetA, msgBytes);
    }

    /**
     * Each call message goes out as DtMessage type 50, subtype 0, content length 0, with the JSON
     * in the meta bytes and send flags 1536. A null or empty payload returns false without
     * sending.
     */
    public final boolean sendMsgToUser(long msgId, long targetId, byte[] pUTF8_Meta) {

        if (null == pUTF8_Meta || pUTF8_Meta.length == 0) {
            return false;
        }
        DtMessage msg = new DtMessage();
        msg.msgId = msgId;
        msg.enumMsgType = 50;
        msg.msgSubType = 0;
        msg.msgContentLen = 0;
        msg.pUTF8_Meta = pUTF8_Meta;
        msg.msgMetaLen = pUTF8_Meta.length;

        return Jucore.getInstance().getMessageInstance()
            .SendMsgToUser(targetId, msg, 1536);
    }

    /**
     * A null current record comes back as false from sendRefuseCall instead of throwing.
     */
    public boolean refuseCurrentCall() {
        return sendRefuseCall(AppSession.getInstance().cipherHelper);
    }

    public boolean sendRefuseCall(StatusRecord history) {
        if (null == history) {
            return false;
        }
        CMTracer.info("sendRefuseCall", "sessionId = " + history.startB);
        FileLogger.logStackTrace();
        ExtendedRecord record = new ExtendedRecord();
        record.kind = 5;
        record.end = history.startB;
        record.code = 0;
        record.level = 2;
        record.start = history.offsetB;
        record.size = history.endA;
        record.index = history.priority;
        record.total = history.sizeB;
        record.limit = history.sizeA;
        record.flag = 0;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        CallMessageEncoder encoder = new CallMessageEncoder();

        String msgContent = encoder.encode(record, msgId);
        byte[] msgBytes = encodeCallInfo(8, msgContent);

        return sendMsgToUser(msgId, history.offsetA, msgBytes);
    }

    /**
     * Echoes the notification's first and second values through encodeRingAck as kind 521 without
     * k2.
     */
    public boolean sendRingNotificationAck(PairedRecord ringNotification) {
        CMTracer.info("sendRingNotificationAck", " ");
        StatusRecord history = AppSession.getInstance().cipherHelper;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        CallMessageEncoder encoder = new CallMessageEncoder();
        String msgContent = encoder.encodeRingAck(ringNotification.first, ringNotification.second,
            msgId);
        byte[] msgBytes = encodeCallInfoWithUser(521, msgContent,
            false);

        return sendMsgToUser(msgId, history.offsetA, msgBytes);
    }

    /**
     * Fills a record for a cancelled incoming call: countB 2, session ID from cancel.start, and
     * the local number in label from cancel.stamp.
     */
    public void setCancelledCallEnv(StatusRecord history, ChainRecord cancel) {
        history.countB = 2; // received call
        history.startB = cancel.start;

        history.label = String.valueOf(cancel.stamp);
        // local number
        PhoneNumber citem = PhoneNumberFormatUtil.parsePhoneNumber(history.label);
        // Whether the remote number is adjusted depends on whether the local number parses to a
        // valid country code. If it does not, a remote span below 10000000000 is raised by that
        // amount, so 1234567 becomes 10001234567. The adjusted value is also written back into
        // cancel.
        if (null == citem || !PhoneNumberFormatUtil.isCountryCodeValid(citem.getCountryCode())) {
            history.code = new PhoneNumberHelper().getCountryCode(history.label);

            // remote phone number
            cancel.span = cancel.span < 10000000000L ? cancel.span + 10000000000L : cancel.span;
            history.name = String.valueOf(cancel.span);

            history.shortCode = new PhoneNumberHelper().getCountryCode(history.name);

        } else {
            // The local code comes from the parsed number, and the remote span is used unchanged.
            history.code = (short) citem.getCountryCode();

            // remote phone number
            history.name = String.valueOf(cancel.span);
            history.shortCode = (short) PhoneNumberFormatUtil.getCountryCode(history.name);
        }

        CMTracer.info("CancelledCall", "userId:" + cancel.window);
        CMTracer.info("CancelledCall", "sessionId:" + history.startB);
        CMTracer.info("CancelledCall", "localPhoneNumber:" + history.label);
        CMTracer.info("CancelledCall", "remotePhoneNumber:" + history.name);
    }

    /**
     * With no current record the inbound call is ignored; otherwise the existing record is filled
     * in place.
     */
    public void onInboundCall(WideExtendedRecord inboundCall) {
        StatusRecord history = AppSession.getInstance().cipherHelper;
        if (null == history) {
            return;
        }

        setupInboundCall(history, inboundCall);
    }

    public void setupInboundCall(StatusRecord history, WideExtendedRecord call) {

        // Bit 0x10 of flag2 picks the kind stored in countA: 0x0011 gives 8, the same value
        // callOut uses, while 0x0001 gives 2.
        int callType = (call.flag2 & 0x0010) == 0 ? 2 : 8;

        history.countB = 2;
        history.startB = call.start;
        history.offsetB = call.offset;
        history.sizeA = call.limit;
        history.sizeB = call.total;

        // label is replaced only when flag is 2; otherwise the local number already in the record
        // is kept, and the code lookups below use it.
        if (call.flag == 2) {
            history.label = String.valueOf(call.cursor);
        }

        history.offsetA = call.window;
        history.endA = call.size;
        history.priority = call.index;
        history.countA = callType;
        history.shortCode = call.code2;

        PhoneNumber citem = PhoneNumberFormatUtil.parsePhoneNumber(String.valueOf(call.stamp));
        // As in setCancelledCallEnv, a stamp that does not parse to a valid country code is raised
        // by 10000000000 when below it. shortCode from code2 is replaced by a looked-up code only
        // when it is 0.
        if (null == citem || !PhoneNumberFormatUtil.isCountryCodeValid(citem.getCountryCode())) {

            call.stamp = call.stamp < 10000000000L ? call.stamp + 10000000000L : call.stamp;
            history.name = String.valueOf(call.stamp);
            if (history.shortCode == 0) {
                history.shortCode = new PhoneNumberHelper().getCountryCode(history.name);
            }
            history.code = new PhoneNumberHelper().getCountryCode(history.label);
        } else {

            history.name = String.valueOf(call.stamp);
            if (history.shortCode == 0) {
                history.shortCode = (short) citem.getCountryCode();
            }
            history.code = (short) PhoneNumberFormatUtil.getCountryCode(history.label);
        }

        CMTracer.info("inboundCall", "sessionId:" + history.startB);
        CMTracer.info("inboundCall", "sessionOwnerId:" + history.endA);
        CMTracer.info("inboundCall", "localPhoneNumber:" + history.label);
        CMTracer.info("inboundCall", "remotePhoneNumber:" + history.name);
        CMTracer.info("inboundCall", "pacUserId:" + history.offsetA);
        CMTracer.info("inboundCall", "remoteNodeId:" + history.priority);

    }
}
