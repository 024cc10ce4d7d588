package app.chat3;

import app.util.CMTracer;

/**
 * Reports what happened to incoming messages: a file message that could not be decrypted is
 * logged and the sender told, as TextMsgReceiver does for texts; a message deleted on the
 * sender's request is logged.
 */
public abstract class Logger {
    private static final String TAG = "MsgInManage";

    public static void reportDecryptFailed(long senderId, long msgId) {
        CMTracer.info(TAG, "decrypt failed, sender = " + senderId + " msgId = " + msgId);
        SendMsgUtil.sendSendFailedNotify(senderId, msgId);
    }

    public static void reportMessageDeleted(long senderId, long msgId) {
        CMTracer.info(TAG, "deleted on request, sender = " + senderId + " msgId = " + msgId);
    }
}
