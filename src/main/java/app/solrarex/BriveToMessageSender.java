package app.solrarex;

import android.content.Context;

import app.telvivex.TelviVexSync;
import app.util.CMTracer;

import briveto.BriveToGateway;
import briveto.GatewayInfo;

import java.util.Timer;

import message.timeout.BriveToSmsTimeoutTask;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Sends a text from one of the user's private numbers to a phone number through the number's SMS
 * gateway: a type-50 message to the gateway (its primary, else its backup) whose metadata is
 * {"k1": 560, "info": the RecordSerializer record}, with the destination as service name, the
 * private number as remark and the text as ticket. The record's timestamp is the message id, which
 * the gateway's 562 status reply names; until then the id waits in BriveToSmsTimeoutTask.
 */
public abstract class BriveToMessageSender {
    public static final int CODE_SEND_SMS = 560;
    private static final long TIMEOUT_MS = 60000;
    private static final Timer TIMEOUT_TIMER = new Timer("BriveToSmsTimeout", true);

    /** Returns false when no gateway is known yet for the pair (one is requested). */
    public static boolean sendMessage(String to, String text, long msgId, String from, int type, String extra, Context context) {
        BriveToGateway gateway = new BriveToGateway();
        gateway.fetchGateway(from, from, to);
        long gatewayUid = gateway.lastQueryTime != 0 ? gateway.lastQueryTime : gateway.lastSentTime;

        BriveToSmsTimeoutTask.pendingMsgIds.add(msgId);
        TIMEOUT_TIMER.schedule(new BriveToSmsTimeoutTask(msgId, context, to, from), TIMEOUT_MS);
        if (gatewayUid == 0) {
            CMTracer.info("BriveToMessageSender", "no gateway yet for " + from + ", msgId = " + msgId);
            return false;
        }

        GatewayInfo info = new GatewayInfo();
        info.setStatus(type);
        info.setServiceName(PhoneNumberUtil.keepDigitsOnly(to));
        info.setRemark(PhoneNumberUtil.keepDigitsOnly(from));
        info.setTitle("");
        info.setDescription(extra == null ? "" : extra);
        info.setToken("");
        info.setTicket(text == null ? "" : text);
        // the record gives each string's length in the field that RecordSerializer writes before it
        info.setPackageType(info.getServiceName().getBytes().length);
        info.setRetryCount(info.getRemark().getBytes().length);
        info.setSortOrder(info.getTitle().getBytes().length);
        info.setLevel(info.getDescription().getBytes().length);
        info.setLimit(info.getToken().getBytes().length);
        String record = RecordSerializer.serializeRecord(info, msgId);
        if (record == null) {
            return false;
        }
        TelviVexSync sync = new TelviVexSync();
        return sync.sendMetaMessage(msgId, gatewayUid, sync.buildJsonBytes(CODE_SEND_SMS, record));
    }

    public static boolean send(String to, String text, long msgId, String from, int type, String extra, Context context) {
        return sendMessage(to, text, msgId, from, type, extra, context);
    }

    /** Sends the text of a chat message to the number to from the private number from. */
    public static boolean sendMessage(String to, String from, Context context, ChatGroupMessage msg) {
        return sendMessage(to, msg.message, msg.jucoreMsgId, from, 0, "", context);
    }

    public static boolean send(String to, String from, Context context, ChatGroupMessage msg) {
        return sendMessage(to, msg.message, msg.jucoreMsgId, from, 0, "", context);
    }
}
