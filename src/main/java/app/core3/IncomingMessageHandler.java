/*
 * Routes each incoming chat-service message to a feature handler, chosen by its numeric type code.
 * start() builds an anonymous listener and stores it in the static groupMessageCallback, which the
 * constructor first resets to null. Group messages are copied into an IncomingMessage and sent
 * either to the group-event handler or to the general dispatcher plus GroupManager. One-to-one
 * messages branch by type into call, friend, group, chat, phone, SMS status, profile and
 * read-alert handlers. Receipts mark the stored group message and clear its pending timeout, and
 * all three callbacks do nothing when isVaultApp reports true.
 */
package app.core3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.alerts.CloudAlertManager;
import app.chat.timers.MessageTimeoutTask;
import app.chat3.MsgIdUtil;
import app.circle.FriendMessageHandler;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.GroupMsgHandler;
import app.db2.ChatGroupMessageTable;
import app.messages.IncomingMessageListener;
import app.more.GoogleReviewHelper;
import app.secretary.SecretaryAlarms;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.briveto.BriveToMsgHandler;
import app.briveto.BriveToSmsStatusHandler;
import crypto.CryptoUtil;
import profile.ProfileMessageHandler;
import pstn.call.PstnMessageHandler;
import readalert.ReadAlertPush;
import jucore.ServiceHandler;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.call.CallMsgManage;

public class IncomingMessageHandler implements ServiceHandler {
    public Context context;
    public IJucoreServiceCallback iJucoreServiceCallback;
    public CallMsgManage callMsgManage;
    /**
     * Static, so one listener is shared by every instance, and constructing a new handler clears
     * whatever an earlier instance installed until its own start() runs.
     */
    public static IncomingMessageListener groupMessageCallback;

    public IncomingMessageHandler(Context context) {
        this.context = context;
        groupMessageCallback = null;
    }

    @Override
    public void setServiceCallback(IJucoreServiceCallback iJucoreServiceCallback) {
        this.iJucoreServiceCallback = iJucoreServiceCallback;
    }

    @Override
    public void start() {
        registerMessageListener();
    }

    /**
     * The listener is assigned before CallMsgManage is registered with a new SessionCallback, so
     * both are in place once this returns.
     */
    public final void registerMessageListener() {
        groupMessageCallback = new IncomingMessageListener() {
            @Override
            public void onGroupMessage(IncomingGroupMessage incomingGroupMessage) {
                if (!PackageUtil.isVaultApp(context)) {
                    CMTracer.info("processMessage not one2one", "msgId = " + incomingGroupMessage.msg.msgId);
                    // A group message with empty meta bytes is dropped here, before any handler,
                    // alarm or log line.
                    if (incomingGroupMessage.msg.pUTF8_Meta.length == 0) {
                        return;
                    }
                    // Only the references are copied, so cloudMessage.msg is the same DtMessage
                    // object as incomingGroupMessage.msg, and any change a handler makes to it
                    // shows through both.
                    IncomingMessage cloudMessage = new IncomingMessage();
                    cloudMessage.fromUser = incomingGroupMessage.fromUser;
                    cloudMessage.msgTimestamp = incomingGroupMessage.msgTimestamp;
                    cloudMessage.msg = incomingGroupMessage.msg;
                    cloudMessage.msgFlag = incomingGroupMessage.msgFlag;
                    int msgType = cloudMessage.msg.enumMsgType;
                    // Codes 17, 20 and 21 go only to the group-event handler; every other code
                    // goes first to the general dispatcher and then to GroupManager, which both
                    // also receive the original group message.
                    if (msgType == 17 || msgType == 20 || msgType == 21) {
                        GroupMsgHandler.handleGroupEvent(context, cloudMessage, iJucoreServiceCallback);
                    } else {
                        app.chat3.IncomingMessageHandler.dispatchMessage(context, cloudMessage, iJucoreServiceCallback, incomingGroupMessage);
                        GroupManager.handleIncomingGroupMessage(context, cloudMessage, incomingGroupMessage);
                    }
                    // The type is read again after the handlers have run, so the alarm check sees
                    // any change they made to the shared msg.
                    msgType = cloudMessage.msg.enumMsgType;
                    if (msgType == 1 || msgType == 18 || msgType == 2
                            || msgType == 5 || msgType == 4 || msgType == 3
                            || msgType == 60 || msgType == 61) {
                        // Only codes 1, 2, 3, 4, 5, 18, 60 and 61 schedule the receive check and
                        // the trace line; a group event with code 17 does neither.
                        SecretaryAlarms.scheduleReceiveMsgCheck();
                        CMTracer.info("Trace Msg", "receive Group msg  userId = " + incomingGroupMessage.fromUser + " messageType=" + cloudMessage.msg.enumMsgType + " msgId=" + cloudMessage.msg.msgId);
                    }
                }
            }

            @Override
            public void onReceipt(long msgId) {
                // The assignment reuses the parameter, so the rest of the block works on the
                // resolved id; a resolved value of zero or below skips everything.
                if (!PackageUtil.isVaultApp(context) && (msgId = MsgIdUtil.resolveMsgId(msgId)) > 0L) {
                    // Updates the stored group message under the resolved id, passing the fixed
                    // status 3.
                    ChatGroupMessageTable.updateReadFlagForUnread(context, msgId, 3);
                    MessageTimeoutTask.pendingMsgs.remove(msgId);
                    // The service callback is null until setServiceCallback has been called, so
                    // the notification is skipped in that case.
                    if (iJucoreServiceCallback != null) {
                        iJucoreServiceCallback.newCmdMessage();
                    }
                    GoogleReviewHelper.getInstance().checkSfmsg();
                }
            }

            @Override
            public void onMessage(IncomingMessage cloudMessage) {
                if (!PackageUtil.isVaultApp(context)) {
                    DtMessage msg = cloudMessage.msg;
                    int messageType = msg.enumMsgType;
                    // For code 6, a call is passed on only when the sender's public key is known,
                    // or when the meta field reads exactly "2_0"; any other meta value drops the
                    // message silently.
                    if (messageType == 6) {
                        boolean hasFriendPubKey = new CryptoUtil().hasFriendPubKey(cloudMessage.fromUser.userID);
                        if (hasFriendPubKey) {
                            CMTracer.debug("kexinVoip", "haspublicKey");
                            BroadcastActions.sendBroadcast(BroadcastActions.chatTalkActivityCallIn, context);
                            CallMsgManage.getInstance().onCallMessageFrom(cloudMessage, context, iJucoreServiceCallback);
                        } else {
                            // extractMetaField returns an empty string on any parse failure, so
                            // the equals call below never sees null.
                            String type = extractMetaField(cloudMessage);
                            if (type.equals("2_0")) {
                                CMTracer.debug("kexinVoip", "not havepublicKey, type=2_0");
                                BroadcastActions.sendBroadcast(BroadcastActions.chatTalkActivityCallIn, context);
                                CallMsgManage.setCallRemedyParams("2_0", cloudMessage, iJucoreServiceCallback, context);
                            }
                        }
                    } else {
                        // Codes 10, 13, 14 and 15 go to the friend handler.
                        if (messageType == 10
                                || messageType == 15
                                || messageType == 14
                                || messageType == 13) {
                            FriendMessageHandler.handleIncomingMessage(context, cloudMessage, iJucoreServiceCallback);
                        } else {
                            // This one-to-one group-event set also takes 29 and 30, which the
                            // group-message path above sends to the general dispatcher instead.
                            if (messageType == 17 || messageType == 20
                                    || messageType == 21 || messageType == 29
                                    || messageType == 30) {
                                GroupMsgHandler.handleGroupEvent(context, cloudMessage, iJucoreServiceCallback);
                            } else if (messageType == 1
                                    || messageType == 12
                                    || messageType == 60
                                    || messageType == 2
                                    || messageType == 5
                                    || messageType == 4
                                    || messageType == 3
                                    || messageType == 18
                                    || messageType == 16
                                    || messageType == 22
                                    || messageType == 24
                                    || messageType == 23
                                    || messageType == 25
                                    || messageType == 27
                                    || messageType == 26
                                    || messageType == 61
                                    || messageType == 32
                                    || messageType == 33
                                    || messageType == 35
                                    || messageType == 36) {
                                // Messages with empty meta bytes are skipped for every chat code
                                // in this branch.
                                if (msg.pUTF8_Meta.length != 0) {
                                    new CryptoUtil();
                                    long senderId = cloudMessage.fromUser.userID;
                                    int incomingMessageType = cloudMessage.msg.enumMsgType;
                                    // This list is the outer one minus 12 and 16, so those two
                                    // codes are still dispatched below but get no trace line, no
                                    // onlineMsg broadcast and no alert arming.
                                    if (incomingMessageType == 1
                                            || incomingMessageType == 18
                                            || incomingMessageType == 2
                                            || incomingMessageType == 5
                                            || incomingMessageType == 4
                                            || incomingMessageType == 3
                                            || incomingMessageType == 60
                                            || incomingMessageType == 22
                                            || incomingMessageType == 24
                                            || incomingMessageType == 23
                                            || incomingMessageType == 25
                                            || incomingMessageType == 27
                                            || incomingMessageType == 26
                                            || incomingMessageType == 61
                                            || incomingMessageType == 32
                                            || incomingMessageType == 33
                                            || incomingMessageType == 35
                                            || incomingMessageType == 36) {
                                        CMTracer.info("processMessage one2one",
                                                "msgId = " + cloudMessage.msg.msgId + " msgType = " + cloudMessage.msg.enumMsgType
                                                        + " msgTime = " + cloudMessage.msgTimestamp);
                                        incomingMessageType = cloudMessage.msg.enumMsgType;
                                        // The broadcast is skipped for type 1 and for type 18 with
                                        // subtype 82. For example, type 18 with subtype 81
                                        // broadcasts, type 18 with subtype 82 does not, and type 2
                                        // always does.
                                        if ((incomingMessageType != 18 || cloudMessage.msg.msgSubType != 82)
                                                && incomingMessageType != 1) {
                                            BroadcastActions.sendBroadcast(BroadcastActions.onlineMsg, context);
                                        }
                                        // The alert flag is armed before dispatch, so it is
                                        // already set while the dispatcher handles the message.
                                        CloudAlertManager.getInstance().notificationAlertArmed = true;
                                    }
                                    app.chat3.IncomingMessageHandler.dispatchMessage(context, cloudMessage, iJucoreServiceCallback, null);
                                    // Read again after dispatch, as in the group path, so the
                                    // alarm check uses the type as it stands now.
                                    int msgType = cloudMessage.msg.enumMsgType;
                                    if (msgType == 1 || msgType == 18 || msgType == 2
                                            || msgType == 5 || msgType == 4 || msgType == 3
                                            || msgType == 60 || msgType == 61) {
                                        SecretaryAlarms.scheduleReceiveMsgCheck();
                                        CMTracer.info("Trace Msg", "receive msg  userId = " + senderId + " messageType=" + cloudMessage.msg.enumMsgType + " msgId=" + cloudMessage.msg.msgId);
                                    }
                                }
                            } else {
                                // Codes 250, 251, 252 and 254 each get a fresh PstnMessageHandler;
                                // 253 is handled separately further down.
                                if (messageType == 250 || messageType == 251
                                        || messageType == 252 || messageType == 254) {
                                    new PstnMessageHandler().handleCallMessage(cloudMessage);
                                } else if (50 == messageType) {
                                    // Code 50 runs the SMS status handler first and then the phone
                                    // service-message handler, in that order.
                                    BriveToSmsStatusHandler.handleSmsStatus(context, cloudMessage, iJucoreServiceCallback);
                                    new PstnMessageHandler().handleServiceMessage(cloudMessage);
                                } else if (253 == messageType) {
                                    // Code 253 follows the chat path: it broadcasts onlineMsg and
                                    // arms the alert before its own handler runs.
                                    BroadcastActions.sendBroadcast(BroadcastActions.onlineMsg, context);
                                    CloudAlertManager.getInstance().notificationAlertArmed = true;
                                    BriveToMsgHandler.handleBriveToMsg(context, cloudMessage, iJucoreServiceCallback);
                                } else if (249 == messageType) {
                                    ProfileMessageHandler.handleProfileMessage(context, cloudMessage, iJucoreServiceCallback);
                                } else if (40 == messageType) {
                                    ReadAlertPush.handleReadAlert(context, cloudMessage, iJucoreServiceCallback);
                                } else if (101 == messageType) {
                                    // Code 101 reaches the general dispatcher only with non-empty
                                    // meta, and skips the broadcast, alert and alarm steps; any
                                    // code not matched in this chain is ignored.
                                    if (msg.pUTF8_Meta.length != 0) {
                                        app.chat3.IncomingMessageHandler.dispatchMessage(context, cloudMessage, iJucoreServiceCallback, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        SessionCallback sessionCallback = new SessionCallback(context);
        callMsgManage = CallMsgManage.getInstance();
        sessionCallback.registerMange(callMsgManage);
    }

    /**
     * Decodes the meta bytes with the platform default charset, parses them as a JSON object and
     * returns element 0 of the array under key "2". For example, meta {"2":["2_0","x"]} yields
     * "2_0". Invalid JSON, a missing key, an empty array or a null field all yield "".
     */
    public static String extractMetaField(IncomingMessage cloudMessage) {
        String result = "";
        try {
            DtMessage msg = cloudMessage.msg;
            String meta = new String(msg.pUTF8_Meta).toString();
            JSONObject jsonn = new JSONObject(meta);
            JSONArray array = jsonn.getJSONArray("2");
            result = array.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
