package app.chat.store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Converts the fields of a chat message to and from their form in the cloud message backup
 * (ChatGroupRecord). The backup keeps the message's own codes; its time is in epoch milliseconds
 * where the message has "yyyy-MM-dd HH:mm:ss"; the read flag travels as msgStatus, the
 * remote-delete mark as msgSubStatus and the lock start as lockBeginOrDeleteTime.
 */
public abstract class MessageFactory {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // ---- message -> backup ----

    public static int toMessageTypeCode(int messageType) { return messageType; }
    public static int toIsSelfCode(int isSelf) { return isSelf; }
    public static String toSubMessage(ChatGroupMessage msg) { return msg.subPath; }
    public static int toMsgStatus(ChatGroupMessage msg) { return msg.isReadedFlag; }
    public static int toMsgSubStatus(ChatGroupMessage msg) { return msg.isDeleteFromRemote; }
    public static int toLockLevel(ChatGroupMessage msg) { return msg.lockLevel; }
    public static String toLockBeginTime(ChatGroupMessage msg) { return msg.lockBeginTime; }
    public static int toReadedCount(ChatGroupMessage msg) { return msg.readedCount; }
    public static int toDeleteCount(ChatGroupMessage msg) { return msg.deleteCount; }
    public static String toSenderReceivedTime(ChatGroupMessage msg) { return msg.senderReceivedReceiverReadTime; }
    public static long toFileTimeDuration(ChatGroupMessage msg) { return msg.fileTimeDuration; }
    public static String toFileDescribeInfo(ChatGroupMessage msg) { return msg.fileDescribeInfo; }
    public static int toGiftType(ChatGroupMessage msg) { return msg.giftType; }

    /** The message's time in epoch milliseconds; a time that doesn't parse gives "0". */
    public static String toTimeString(String time) {
        if (time == null) {
            return "0";
        }
        try {
            return String.valueOf(new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).parse(time).getTime());
        } catch (ParseException e) {
            return "0";
        }
    }

    // ---- backup -> message ----

    /** Throws for a code that names no message type. */
    public static int toMessageType(int code) throws CloudMessageException {
        if (code < 0) {
            throw new CloudMessageException("unknown message type " + code);
        }
        return code;
    }

    public static int toIsSelf(int code) { return code; }
    public static int toReadedFlag(ChatGroupRecord record) { return record.msgStatus; }
    public static int toDeleteFromRemote(ChatGroupRecord record) { return record.msgSubStatus; }
    public static int toLockLevel(ChatGroupRecord record) { return record.lockLevel; }
    public static String toLockBeginTime(ChatGroupRecord record) { return record.lockBeginOrDeleteTime; }
    public static int toDeliverConfirm(ChatGroupRecord record) { return record.deliverConfirm; }
    public static String toSenderReceivedTime(ChatGroupRecord record) { return record.senderReceivedReceiverReadTime; }
    public static String toFileDescribeInfo(ChatGroupRecord record) { return record.fileDescribeInfo; }

    /** A gift message is shown with the gift's type as its level. */
    public static int toMessageHigh(ChatGroupRecord record) { return record.giftType; }

    /** The time in the message's format; throws NumberFormatException for a time that isn't a number. */
    public static String toTime(String millis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(new Date(Long.parseLong(millis)));
    }
}
