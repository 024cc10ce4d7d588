/*
 * Handles delivery-status frames for SMS sent through the gateway, and holds the call-plan text
 * counter that the incoming path also uses. handleSmsStatus dispatches on the frame's flags. Flag
 * 0 or 2 marks the local message delivered and counts an outgoing text. Flags 1 and 44 go to their
 * own callbacks, while 4 and any other flag request a gateway again for the message's chat group.
 * consumeCallPlanText bumps the in or out usage, saves the plan, and reports whether texts remain.
 */
package app.briveto;

import android.content.Context;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.more.GoogleReviewHelper;
import app.product.PaySubsHelper;
import app.util.CMTracer;
import app.util.StringUtil;
import app.solrarex.BriveToParser;
import app.config2.ServerConfig;
import message.timeout.BriveToSmsTimeoutTask;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.service.IJucoreServiceCallback;

import briveto.Frame;
import briveto.BriveToGateway;

public abstract class BriveToSmsStatusHandler {


    public static void handleSmsStatus(Context context,IncomingMessage message, IJucoreServiceCallback serviceCallback) {
        ServerConfig config = new ServerConfig(message.msg.pUTF8_Meta);
        // Only frames with code 562 are handled. The frame timestamp is the local message id, and
        // replies for ids not pending in BriveToSmsTimeoutTask are dropped.
        if (562 == config.code) {
            // A record the parser cannot read is dropped.
            Frame f = new BriveToParser().parseDeviceRecord(config.info);
            if (f == null) {
                return;
            }
            if (BriveToSmsTimeoutTask.pendingMsgIds.contains(f.getTimestamp()) == false) {
                return;
            }

            CMTracer.info("BriveToSmsStatusManage", "result = " + f.getFlags() + " msgId = " + f.getTimestamp());

            // Only flags 0 and 2 remove the id from the pending set; under any other flag it stays
            // pending, so a later status frame for the same message is still accepted.
            if (f.getFlags() == 0 || 2 == f.getFlags()) {
                long msgId = f.getTimestamp();

                BriveToSmsTimeoutTask.pendingMsgIds.remove(msgId);

                ChatGroupMessage chatGroupMessage = ChatGroupMessageTable.getSelfMessageByMsgId(context, msgId);
                if (null != chatGroupMessage) {

                    // Composite messages (type 102) and plain ones go through different read-flag
                    // updates, both setting flag 4.
                    if (102 == chatGroupMessage.messageType) {
                        ChatGroupMessageTable.updateReadFlagForSelfStatus(context, msgId, 4);
                    } else {
                        ChatGroupMessageTable.updateReadFlagIfSelf(context, msgId, 4);
                    }
                    ChatGroup group = ChatGroupTableOperation.getChatGroupById(context, chatGroupMessage.chatGroupId);
                    if (null != group) {
                        // One outgoing text is counted against the plan of the group owner's
                        // number, and its remaining-texts result is ignored here.
                        consumeCallPlanText(true, group.groupOwnerId, group.authorityId);
                    }

                    // The callback receives the flag and message id, and its result is only
                    // logged.
                    boolean updateView = serviceCallback.briveToSendSmsReturnStatus(f.getFlags(), msgId);
                    CMTracer.info("BriveToSmsStatusManage", "updateView = " + updateView);

                    GoogleReviewHelper.getInstance().checkSm();

                }

                // Success analytics are logged even when no local message matches the id.
                Analytics.logEvent("message", "chat_phone_send_text_success");
                Analytics.logEvent("message", "message_send_su");

            }
            // 1 用户对应发送次数已经达到上限
            else if (1 == f.getFlags()) {
                Analytics.logEventWithValue("message", "chat_phone_send_text_fail", "1");
                if (serviceCallback != null) {
                    serviceCallback.briveToSendSmsExtentMax((byte) 1);
                }
            }
            // 手机号未验证
            else if (44 == f.getFlags()) {
                Analytics.logEventWithValue("message", "chat_phone_send_text_fail", "44");
                if (serviceCallback != null) {
                    serviceCallback.briveToBlockVerifyUserInfo((byte) 44);
                }
            } else {
                // Flag 4 requests a gateway again only when a phone bean exists for that number,
                // and logs analytics with the bean's label.
                if (4 == f.getFlags()) {

                    long msgId = f.getTimestamp();
                    ChatGroupMessage chatGroupMessage = ChatGroupMessageTable.getSelfMessageByMsgId(context, msgId);
                    if (null != chatGroupMessage) {
                        ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupById(context, chatGroupMessage.chatGroupId);
                        if (null != chatGroup) {
                            PhoneBean pb = CallPlanDao.getPhoneBean(chatGroup.authorityId + "", chatGroup.groupOwnerId);
                            if (null != pb) {
                                CMTracer.info("BriveToSmsStatusManage", "4," + "tpn = " + chatGroup.groupId + " pn = " + chatGroup.groupOwnerId);
                                BriveToGateway.requestGateway(chatGroup.groupId, chatGroup.groupOwnerId);
                                Analytics2.trackEvent(context, "Messages Private Number", "message_private_number_getSmsGateWay", pb.customLabel, 0L);
                            }
                        }
                    }

                } else {
                    // Any other flag requests a gateway again whenever the message's chat group is
                    // found, with no phone bean check.
                    ChatGroupMessage chatGroupMessage = null;
                    chatGroupMessage = ChatGroupMessageTable.getSelfMessageByMsgId(context, f.getTimestamp());


                    if (null != chatGroupMessage) {

                        ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupById(context, chatGroupMessage.chatGroupId);
                        if (null != chatGroup) {
                            BriveToGateway.requestGateway(chatGroup.groupId, chatGroup.groupOwnerId);
                        }
                    }

                }
                // Every flag other than 0, 1, 2 and 44 is logged as a failure with its value.
                Analytics.logEventWithValue("message", "chat_phone_send_text_fail", String.valueOf(f.getFlags()));
            }

        }
    }


    /**
     * Counts one text against the call plan of targetPhoneNumber.
     *
     * @param isAddEdTotalTexts 是否是发短信
     * @param targetPhoneNumber 电话号码
     * @return 是否还剩下短信
     */
    public static boolean consumeCallPlanText(boolean isAddEdTotalTexts, String targetPhoneNumber, int authorityId) {
        // A missing plan returns false, so an incoming message to such a number also gets a refill
        // notice.
        boolean bRetCode = false;
        Callplan callplan = CallPlanDao.getCallplan(targetPhoneNumber);
        if (callplan == null) {
            CMTracer.info("BriveToSmsStatusManage", "callplan is null . phoneNumber = " + targetPhoneNumber);
            return bRetCode;
        }

        String productId = callplan.productId;
        // plans without a text limit are not counted
        if (!StringUtil.isEmpty(productId) && (PaySubsHelper.isCallplan11Product(productId)
                || productId.equals("CM_AND_NEWCALLINGPLAN_01")
                || PaySubsHelper.isArGroupPrefix(productId) && callplan.maxTotalTexts == -1
                || PaySubsHelper.isSpecialPlan(callplan.maxTotalTexts, productId)
                || PaySubsHelper.isCallplan11Prefix(productId))) {
            // Returns before any counter changes or save, so usage on these plans is never
            // recorded.
            return true;
        }


        // true counts an outgoing text, false an incoming one.
        if (isAddEdTotalTexts) {
            callplan.usedTextsOut++;
        } else {
            callplan.usedTextsIn++;
        }

        // The plan is saved under the given authority id before the remainder is computed.
        CallPlanDao.saveCallplan(authorityId + "", callplan);

        // With a maximum of 100 and, after the increment, 60 in and 40 out, the remainder is 0 and
        // the result is true; one more text makes it -1 and the result false.
        int remainTexts = callplan.maxTotalTexts - callplan.usedTextsIn - callplan.usedTextsOut;

        if (remainTexts >= 0) {
            bRetCode = true;
        }

        return bRetCode;
    }


}
