package app.telvivex;

import org.json.JSONObject;

import app.callforward.CallMessageEncoder;
import app.record3.RawRecord;
import app.util.CMTracer;
import app.util.StringHelper;
import briveto.BriveToGateway;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class TelviVexSync {
    /**
     * Same as toJsonBytes with the flag set; the flag does not change the output.
     */
    public final byte[] buildJsonBytes(int type, String info) {
        return toJsonBytes(type, info, true);
    }

    /**
     * Builds {"k1": type, "info": info} and encodes it with the platform default charset. Returns
     * null if the JSON put throws.
     */
    public final byte[] toJsonBytes(int type, String info, boolean flag) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("k1", type);
            jsonObject.put("info", info);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString().getBytes();
    }

    /**
     * Sends only when meta has at least one byte; a null or empty meta returns false without
     * sending. The message has no content, so subtype and content length are both 0 and the
     * payload is only in the meta field.
     */
    public final boolean sendMetaMessage(long msgId, long uid, byte[] meta) {
        int msgSubType;
        if (meta != null && meta.length != 0) {
            DtMessage message = new DtMessage();
            message.enumMsgType = 50;
            message.msgId = msgId;
            int sendMsgFlag = 1536;
            msgSubType = 0;
            message.msgSubType = msgSubType;
            message.msgContentLen = msgSubType;
            message.pUTF8_Meta = meta;
            message.msgMetaLen = meta.length;
            return Jucore.getInstance().getMessageInstance().SendMsgToUser(uid, message, sendMsgFlag);
        }
        return false;
    }

    public boolean setTelviVexFlag(boolean isSuspend, boolean isNeedIt, String phoneNumber) {
        return sendTelviVexFlags(isSuspend, isNeedIt, false, false, phoneNumber);
    }

    /**
     * Returns false only for a blank number. Otherwise it returns true whether or not anything was
     * sent, and the send results are ignored.
     */
    public boolean sendTelviVexFlags(boolean isSuspend, boolean isNeedIt, boolean isRemove, boolean isHidden, String phoneNumber) {
        CMTracer.info("setTelviVexFlagToPGS", "silence:" + isSuspend + ", suspend:" + isNeedIt + ", phoneNumber:" + phoneNumber);
        if (StringHelper.isBlank(phoneNumber)) {
            return false;
        }

        BriveToGateway briveToGateway = new BriveToGateway();
        briveToGateway.bindNumber(phoneNumber);
        byte firstByte = 1;
        byte secondByte = 1;
        byte thirdByte = 0;
        // Each option sets its own bit in the flag byte
        byte fourthByte = (byte) 0;
        if (isSuspend) {
            fourthByte = (byte) (fourthByte | 1);
        }
        if (isNeedIt) {
            fourthByte = (byte) (fourthByte | 2);
        }
        if (isRemove) {
            fourthByte = (byte) (fourthByte | 4);
        }
        if (isHidden) {
            fourthByte = (byte) (fourthByte | 16);
        }

        RawRecord record = new RawRecord();
        record.firstByte = firstByte;
        record.secondByte = secondByte;
        record.thirdByte = thirdByte;
        record.fourthByte = fourthByte;
        record.label = phoneNumber;
        // The stamp is the length of the label, e.g. 11 for an 11-character number.
        record.stamp = phoneNumber.length();

        CMTracer.info("setTelviVexFlagToPGS", "tag:" + fourthByte);
        String record1 = null;
        long msgId = 0;
        short k1 = 0x241;
        // Each non-zero gateway value is used as a recipient uid. A zero value skips that
        // recipient.
        if (briveToGateway.lastQueryTime != 0L) {
            // Each recipient gets its own message id, and the record is encoded again with that
            // id.
            msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            CallMessageEncoder encoder = new CallMessageEncoder();
            record1 = encoder.encode(record, msgId);
            byte[] queryBytes = buildJsonBytes(k1, record1);
            sendMetaMessage(msgId, briveToGateway.lastQueryTime, queryBytes);
        }

        if (briveToGateway.lastSentTime != 0L) {
            msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            CallMessageEncoder encoder = new CallMessageEncoder();
            record1 = encoder.encode(record, msgId);
            byte[] sentBytes = buildJsonBytes(k1, record1);
            sendMetaMessage(msgId, briveToGateway.lastSentTime, sentBytes);
        }

        return true;
    }

    /**
     * Makes sure the SMS gateway between the private number and the chat's number (callerPhone,
     * "country code|number") is known before the chat sends: the stored gateway is loaded, and a
     * new one is requested when it is incomplete. countryCode is the private number's.
     */
    public void sync(String phoneNumber, int countryCode, String callerPhone) {
        CMTracer.info("TelviVexSync", "sync gateway " + phoneNumber + " (" + countryCode + ") -> " + callerPhone);
        new BriveToGateway().fetchGateway(phoneNumber, phoneNumber, callerPhone);
    }
}
