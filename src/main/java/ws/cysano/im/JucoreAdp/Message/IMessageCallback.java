package ws.cysano.im.JucoreAdp.Message;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

/**
 * Incoming messages, delivery confirmations and offline-message answers, as Jucore hands them on.
 */
public interface IMessageCallback {

	boolean OnOfflineMessageIndication(int nMsgCount);

	boolean OnMessageIn(IncomingMessage message);

	boolean OnGroupMessageIn(IncomingGroupMessage message);

	boolean OnMessageDeliverAckConfirm(long msgIdtobeConfirm);

	boolean OnGetWebOfflineMessage(long requestId, int recordCount, Vector<DtWebMessage> offLineMsgList, CommonCmdResponse common_ret);
}
