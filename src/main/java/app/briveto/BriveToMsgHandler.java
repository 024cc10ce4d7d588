/*
 * Processes incoming gateway frames that carry SMS for a private phone number. handleBriveToMsg
 * acts only on meta code 561: it parses the gateway record, resolves the sender and target number,
 * and checks that the target has an authority id and dialable digits. It then builds the chat
 * group and decrypts either the record's token (quota 1, a composite message) or the message body
 * (plain text). Next it updates the trial and free counters, charges one incoming text to the call
 * plan, and saves and reports the message. It also passes composite parts to ChatSyncUtil and
 * saves a refill notice when the plan has no texts left; the other methods are helpers on this
 * path.
 */
package app.briveto;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import app.analytics.Analytics;
import app.callforward.PhoneNumberHelper;
import app.chat3.IncomingMessageHandler;
import app.config.AppPaths;
import app.config2.ServerConfig;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.crypto.AesCipher;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.locale.ActivateCodeSettings;
import app.locale.TrialMessageLimiter;
import app.more.GoogleReviewHelper;
import app.product.AccountSession;
import app.resources.ResourceIds3;
import sync.ChatSyncUtil;
import app.util.CMTracer;
import app.util.StringUtil;
import app.solrarex.BriveToParser;
import briveto.GatewayInfo;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.KexinApp;

public abstract class BriveToMsgHandler {


    /**
     * 将big small 值 重新 赋值 , 并转换成 不含空字段的 string 值 返回
     */
    public static String normalizeBigSmall(String confContent) {
        // Each key read falls back to "" if parsing or lookup fails, and only non-empty values are
        // copied out. {"big":"a","small":""} becomes {"big":"a"}, and invalid JSON becomes "{}".
        // The result is therefore never an empty string.
        JSONObject conf = null;
        String big = "";
        String small = "";

        try {
            conf = new JSONObject(confContent);
            big = conf.getString("big");
        } catch (JSONException e) {
        }
        // small is read whenever the text parsed as JSON, even if "big" was missing.
        try {
            if (conf != null) {
                small = conf.getString("small");
            }
        } catch (JSONException e) {
        }

        JSONObject outConf = new JSONObject();
        try {
            if (!StringUtil.isEmpty(big)) {
                outConf.put("big", big);
            }
        } catch (JSONException e1) {
        }
        try {
            if (!StringUtil.isEmpty(small)) {
                outConf.put("small", small);
            }
        } catch (JSONException e) {
        }

        return outConf.toString();
    }


    /**
     * Decodes URL-safe, unwrapped Base64, decrypts the bytes with AesCipher under
     * KexinApp.acceptInfo, then strips one trailing zero byte. A null result from decryption
     * passes through as null, and callers check for that.
     */
    public static byte[] decodeAndDecrypt(byte[] data) {

        byte[] baseDecrepted = Base64.decode(data, Base64.NO_WRAP | Base64.URL_SAFE);

        AesCipher af = new AesCipher();
        byte[] raw;

        raw = af.decryptAes(baseDecrepted, KexinApp.acceptInfo);

        raw = trimTrailingZero(raw);
        return raw;
    }


    /**
     * Removes at most one zero byte: {0x41, 0x00, 0x00} becomes {0x41, 0x00}. Null, empty or
     * non-zero-terminated input is returned unchanged.
     */
    public static byte[] trimTrailingZero(byte[] raw) {
        if (raw != null && raw.length > 0
                && raw[raw.length - 1] == 0) {
            byte[] tmp = new byte[raw.length - 1];
            System.arraycopy(raw, 0, tmp, 0, tmp.length);
            return tmp;
        }
        return raw;
    }


    /**
     * 判断是否免费体验
     */
    public static boolean consumeTrialCode(String content, String targetPhoneNumber) {

        // Without global config, any content that ActivateCodeSettings flags counts. With global
        // config, it counts only when the target number equals the configured trial number. A
        // trial-code analytics event is logged whenever the result is true.
        boolean needUseActiveNeeded = false;
        if (!AccountSession.getInstance().globalConfigEnabled) {
            if (ActivateCodeSettings.getInstance().isActivateCodeNeeded(content)) {
                Analytics.logEventWithValue("purchase_number", "code_trial_receive", "");
                needUseActiveNeeded = true;
            }
        } else {
            String globalTrialNumber = AccountSession.getInstance().trialPhoneNumber;
            if (!StringUtil.isEmpty(globalTrialNumber)) {
                if (globalTrialNumber.equals(targetPhoneNumber)) {
                    if (ActivateCodeSettings.getInstance().isActivateCodeNeeded(content)) {
                        Analytics.logEventWithValue("purchase_number", "code_trial_receive", "");
                        needUseActiveNeeded = true;
                    }
                }
            }
        }
        return needUseActiveNeeded;
    }


    public static void updatePlanQuota(String content, String targetPhoneNumber, long msgTimestampInMs) {

        // Without global config, the stored call plan of the target number decides which counter
        // is bumped. With global config, the target is compared with the configured trial and free
        // numbers. The second argument of countReceivedMessage is true for trial and false for
        // free, and a number matching both is counted twice.
        if (!AccountSession.getInstance().globalConfigEnabled) {

            Callplan callplan = CallPlanDao.getCallplan(targetPhoneNumber);
            if (TrialMessageLimiter.getInstance().isTrialCallplan(callplan)) {
                TrialMessageLimiter.getInstance().countReceivedMessage(msgTimestampInMs, true);
            }
            if (TrialMessageLimiter.getInstance().isFreeCallplan(callplan)) {
                TrialMessageLimiter.getInstance().countReceivedMessage(msgTimestampInMs, false);
            }

        } else {
            String trialPhoneNumber = AccountSession.getInstance().trialPhoneNumber;
            String freePhoneNumber = AccountSession.getInstance().freePhoneNumber;

            if (!StringUtil.isEmpty(trialPhoneNumber)) {
                if (trialPhoneNumber.equals(targetPhoneNumber)) {
                    TrialMessageLimiter.getInstance().countReceivedMessage(msgTimestampInMs, true);
                }
            }

            if (!StringUtil.isEmpty(freePhoneNumber)) {
                if (freePhoneNumber.equals(targetPhoneNumber)) {
                    TrialMessageLimiter.getInstance().countReceivedMessage(msgTimestampInMs, false);
                }
            }

        }
    }


    /**
     * The order of steps matters: validation returns happen before anything is saved, plan
     * counting before the save, and the refill notice after the received message.
     */
    public static void handleBriveToMsg(Context context, IncomingMessage message, IJucoreServiceCallback serviceCallback) {

        ServerConfig config = new ServerConfig(message.msg.pUTF8_Meta);
        // Any other meta code leaves the message unhandled here.
        if (561 == config.code) {

            GatewayInfo gateWayInfo = new BriveToParser().parseRecord(config.info);

            int currentUserId = AppSession.getInstance().getCurrentUserId();

            String servicePhone = gateWayInfo.getServiceName();
            long sender;
            try {
                // The sender id comes from the gateway's service name; a non-numeric name is
                // logged and replaced by the fixed id 19696.
                sender = Long.parseLong(servicePhone);
            } catch (Exception e) {
                CMTracer.info("BriveToMsgInManage", "error phone:" + servicePhone);
                sender = 19696;
            }

            String targetPhoneNumber = gateWayInfo.getRemark();
            long pn = Long.parseLong(targetPhoneNumber);

            String authorityId = CallPlanDao.getAuthorityId(targetPhoneNumber);
            // A target number with no stored authority id is dropped before any group or message
            // is created.
            if (authorityId == null) {
                CMTracer.info("BriveToMsgInManage", "TargetPhone authorityId " + " is Null . return .");
                return;
            }

            if (!new PhoneNumberHelper().hasDialableDigits(targetPhoneNumber)) {
                CMTracer.info("BriveToMsgInManage", "phoneNumberAssigned not . return ." + "targetPhoneNumber = " + targetPhoneNumber);
                return;
            }


            // The authority id string from CallPlanDao becomes the owning account of the chat
            // group for this sender and target number.
            ChatGroup group = IncomingMessageHandler.buildChatGroupObject(context, sender, 10, Integer.parseInt(authorityId), pn);

            String content = "";
            String encyptedContent = "";
            int messageType = 0;

            String finalMessage = "";
            // Quota 1 marks a composite message: the token, not the body, is decrypted and reduced
            // to its big and small parts. The stored content becomes a new path under
            // compositeMessageDir named by the current time in milliseconds, with type 102.
            if (1 == gateWayInfo.getQuota()) {
                encyptedContent = gateWayInfo.getToken();
                byte[] bytes = decodeAndDecrypt(encyptedContent.getBytes());
                if (null == bytes) {
                    return;
                }

                try {
                    content = new String(bytes, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    content = "";
                    e.printStackTrace();
                }


                finalMessage = normalizeBigSmall(content);
                if (StringUtil.isEmpty(finalMessage)) {
                    return;
                }

                messageType = 102;
                // content now holds only the path, while finalMessage keeps the big/small JSON
                // that sendMessageParts reads later.
                content = ChatSyncUtil.buildContentPath(AppPaths.compositeMessageDir, new Date().getTime() + "");

            } else {

                // In a plain message, content and finalMessage hold the same decrypted text, with
                // type 107 when a trial code is matched and 100 otherwise.
                byte[] bytes = decodeAndDecrypt(message.msg.pUTF8_Content);
                if (null == bytes) {
                    return;
                }


                try {
                    content = new String(bytes, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    CMTracer.info("BriveToMsgInManage", e.getLocalizedMessage());
                    content = "";
                }

                finalMessage = content;


                boolean needUseActiveNeeded = consumeTrialCode(content, targetPhoneNumber);

                if (needUseActiveNeeded) {
                    messageType = 107;
                } else {
                    messageType = 100;
                }
            }


            // msgTimestamp is multiplied by 1000 to give milliseconds, so a value of 1500 is
            // passed as 1500000.
            updatePlanQuota(content, targetPhoneNumber, message.msgTimestamp * 1000L);


            // false marks this as an incoming text. The result says whether the plan still has
            // texts left after this one; it is also false when the number has no plan.
            boolean bStillRemainCallPlan = BriveToSmsStatusHandler.consumeCallPlanText(false, targetPhoneNumber, group.authorityId);

            boolean phoneNumberAssignedAVip = CallPlanDao.isVipNumberAssigned(group.authorityId + "", targetPhoneNumber);

            ChatGroupMessage chatGroupMessage = ChatGroupMessage.getInstance(content, messageType, 0, servicePhone, -2,
                    3, group.id, servicePhone, finalMessage, 0, "", "0", gateWayInfo.getExpireTime(),
                    message.msgTimestamp);
            // The message is saved under the group's authority even when that is not the logged-in
            // account.
            ChatGroupMessageTable.saveMessage(chatGroupMessage, context, group.authorityId, group.groupType);


            Analytics.logEvent("purchase_number", "message_receive_su");


            // UI callback, VIP broadcast and review check run only when the message belongs to the
            // logged-in account.
            if (currentUserId == group.authorityId) {
                serviceCallback.newMessage(chatGroupMessage, group, null, message);
                if (phoneNumberAssignedAVip) {
                    Bundle extras = new Bundle();
                    extras.putLong("groupId", sender);
                    extras.putLong("groupOwnerId", pn);
                    BroadcastActions.sendBroadcastWithBundle(BroadcastActions.vipNumberMessage, context, extras);
                }
                GoogleReviewHelper.getInstance().checkRm();

            }


            // Called for every message, but acts only on type 102.
            sendMessageParts(messageType, finalMessage, chatGroupMessage.id, group.authorityId, chatGroupMessage.message);

            BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS", context);


            // When no texts remain, a second local message of type 101 carrying the refill notice
            // is saved, and the current account is told of one extra message.
            if (!bStillRemainCallPlan) {


                String differentCodeDisplayMsg = context.getResources().getString(
                        ResourceIds3.briveToRefillNotice);

                ChatGroupMessage chatMessage = new ChatGroupMessage();
                chatMessage.compositeReceiveBriveToRefillNotificationMsg(differentCodeDisplayMsg, servicePhone,
                        group, message.msgTimestamp,
                        101
                );
                ChatGroupMessageTable.saveMessage(chatMessage, context, group.authorityId, group.groupType);

                if (currentUserId == group.authorityId) {
                    serviceCallback.newBriveToMsgNumsChange(1, group);
                }

                CMTracer.info("BriveToMsgInManage",
                        "virtual number sms call plan no remain text. targetPhoneNumber = " + targetPhoneNumber);
            }
        }
    }


    /**
     * Hands the small and big parts of a composite message (type 102) to ChatSyncUtil.
     */
    public static void sendMessageParts(int messageType, String content, long messageId, int authorityId, String fromPhnoe) {

        // small is synced with part code 2 and big with 1, each only if non-empty, and both share
        // one uuid and a size equal to the number of JSON keys. {"big":"x","small":"y"} gives
        // realsize 2 and two syncs, small first.
        if (102 == messageType) {

            JSONObject conf = null;
            String big = "";
            String small = "";

            try {
                conf = new JSONObject(content);
                small = conf.getString("small");
            } catch (JSONException e) {
            }
            try {
                big = conf.getString("big");
            } catch (JSONException e) {
            }


            int realsize = conf.length();
            String uuid = ChatSyncUtil.getUuid(fromPhnoe);

            if (!StringUtil.isEmpty(small)) {
                ChatSyncUtil syncUtil = new ChatSyncUtil(messageId, authorityId, small, 2, realsize, uuid);
                syncUtil.sync();
            }

            if (!StringUtil.isEmpty(big)) {
                ChatSyncUtil syncUtil = new ChatSyncUtil(messageId, authorityId, big, 1, realsize, uuid);
                syncUtil.sync();
            }
        }
    }


}
