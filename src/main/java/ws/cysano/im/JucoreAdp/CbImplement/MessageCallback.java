/*
 * Receives message events from the native messaging layer and routes them into the app. A positive
 * offline count triggers a full fetch. Incoming one-to-one and group messages pass a duplicate
 * filter before going to the listener held in IncomingMessageHandler.groupMessageCallback.
 * Delivery acks clear the message cache and notify that same listener. Web offline messages are
 * shown either through an activity or directly, depending on the package. The shared listener
 * field is read on every call, so messages that arrive while it is unset are dropped after
 * logging.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.content.Intent;

import app.messages.IncomingMessageListener;

import app.core2.AppSession;

import java.util.Vector;

import app.util.PackageUtil;
import app.util.DuplicateCallFilter;
import util.Tracer;

import app.core3.IncomingMessageHandler;

import msg.cache.MsgCache;

import push.SecretaryMessageHandler;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;

public class MessageCallback implements IMessageCallback {

	@Override
	public boolean OnOfflineMessageIndication(final int nMsgCount) {
		Tracer.debug("OnOfflineMessageIndication", "nMsgCount = " + nMsgCount);
		// A zero or negative count skips the fetch, so RequestAllMessage runs only when the layer
		// reports pending messages.
		if (nMsgCount > 0) {
			Jucore.getInstance().getMessageInstance().RequestAllMessage();
		}
		return true;
	}

	@Override
	public boolean OnMessageIn(IncomingMessage message) {
		if (message == null) {
			Tracer.info("OnMessageIn", "msg is null");
			return true;
		}
		Tracer.info("OnMessageIn", "from:" + message.fromUser.userID + ", to:" + message.touId + ", msgType:"
				+ message.msg.enumMsgType + ", msgSubType:" + message.msg.msgSubType + ", msgId:" + message.msg.msgId
				+ ", msgFlag:" + message.msgFlag);

		// isDuplicate is called first for every message; a message of type 101 still passes
		// through even when it is reported as a duplicate.
		if (DuplicateCallFilter.isDuplicate(message.msg.msgId, message.fromUser.userID)
				&& message.msg.enumMsgType != 101) {
			Tracer.info("OnMessageIn", "msg duplicated, ignored!");
			return true;
		}

		// One-to-one messages also go to the group listener field. When it is unset the message is
		// dropped but true is still returned, unlike OnGroupMessageIn, which returns false.
		IncomingMessageListener messageListener = IncomingMessageHandler.groupMessageCallback;
		if (messageListener == null) {
			Tracer.info("OnMessageIn", "messageListener is null: ");
			return true;
		}
		messageListener.onMessage(message);
		return true;
	}

	@Override
	public boolean OnGroupMessageIn(IncomingGroupMessage message) {
		if (message == null) {
			Tracer.info("OnGroupMessageIn", "msg is null");
			return true;
		}
		Tracer.info("OnGroupMessageIn", "from:" + message.fromUser.userID + ", toGroup:" + message.toGroupID
				+ ", myId:" + Jucore.myUserId + ", msgType:" + message.msg.enumMsgType + ", msgSubType:"
				+ message.msg.msgSubType + ", msgId:" + message.msg.msgId + ", msgFlag:" + message.msgFlag);

		if (DuplicateCallFilter.isDuplicate(message.msg.msgId, message.fromUser.userID)) {
			Tracer.info("OnGroupMessageIn", "msg duplicated, ignored!");
			return true;
		}

		IncomingMessageListener messageListener = IncomingMessageHandler.groupMessageCallback;
		if (messageListener == null) {
			Tracer.info("OnGroupMessageIn", "messageListener is null: ");
			return false;
		}
		messageListener.onGroupMessage(message);

		return true;
	}

	@Override
	public boolean OnMessageDeliverAckConfirm(long msgIdtobeConfirm) {
		Tracer.info("OnMessageDeliverAckConfirm", "msgIdtobeConfirm:" + msgIdtobeConfirm);

		// The cache entry is removed before the listener check, so the ack clears the cache even
		// when no listener exists and false is returned.
		MsgCache.removeMsg(msgIdtobeConfirm);

		IncomingMessageListener messageListener = IncomingMessageHandler.groupMessageCallback;
		if (messageListener == null) {
			return false;
		}
		messageListener.onReceipt(msgIdtobeConfirm);

		return true;
	}

	@Override
	public boolean OnGetWebOfflineMessage(long requestId, int recordCount, Vector<DtWebMessage> offLineMsgList,
			CommonCmdResponse common_ret) {
		Context context = AppSession.getInstance().getContext();
		if (context != null) {
			// Vault packages open ServerSecretaryActivity only if at least one message was
			// collected, and return true whether or not anything was shown.
			if (PackageUtil.isVaultApp(context)) {
				if (offLineMsgList != null && !offLineMsgList.isEmpty()) {
					SecretaryMessageHandler handler = new SecretaryMessageHandler();
					handler.collectPushItems(offLineMsgList);
					if (handler.messages.size() > 0) {
						Intent intent = new Intent();
						intent.setClass(context, ServerSecretaryActivity.class);
						intent.putExtra("list", handler.messages);
						intent.putExtra("from", "pushAfterLogin");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}

				return true;
			} else {
				// Other packages pass a non-empty list to showAndAcknowledge and then fall through
				// to return false, as a null context also does.
				if (offLineMsgList != null && !offLineMsgList.isEmpty()) {
					SecretaryMessageHandler handler = new SecretaryMessageHandler();
					handler.showAndAcknowledge(offLineMsgList, context);
				}
			}
		}

		return false;
	}
}
