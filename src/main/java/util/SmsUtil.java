package util;

import android.content.Context;

import app.util.PhoneSmsUtil;

/**
 * Sends an SMS of a chat, as PhoneSmsUtil.sendSmsMessage does.
 */
public abstract class SmsUtil extends PhoneSmsUtil {

    public static void sendSms(String phoneNumber, String message, long itemId, Context context) {
        sendSmsMessage(phoneNumber, message, itemId, context);
    }
}
