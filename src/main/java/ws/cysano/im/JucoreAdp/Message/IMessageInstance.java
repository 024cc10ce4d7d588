package ws.cysano.im.JucoreAdp.Message;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessageExtend;

/**
 * Message commands: id allocation and sending to users, groups, followers and friends.
 */
public interface IMessageInstance {

	long AllocMessageID();

	boolean ConfirmOfflineMsgDelivered(long cookie, long msgId);

	boolean DelWebOfflineMessageByID(long cmdCookie, int msgType, long msgId, boolean bMessage);

	boolean DelWebOfflineMessageByTime(long cmdCookie, int msgType, long timeStamp, boolean bMessage);

	boolean GetWebOfflineMessage(long cmdCookie, int msgType, boolean bMessage);

	boolean RequestAllMessage();

	boolean RequestMessage(long msgId, long cmdCookie);

	boolean SendMsgToGroup(long groupId, int groupType, DtMessage message, int eCtrl);

	boolean SendMsgExToUser(long toUserId, DtMessage message, DtMessageExtend extend, int eCtrl);

	boolean SendMsgToUser(long toUserId, DtMessage message, int eCtrl);

	boolean RequestAllMessage(long scookie, long cmdCookie);

	boolean SendMsgToFollowers(DtMessage message, int eCtrl);

	boolean SendMsgToFriends(DtMessage message, int eCtrl);

	boolean SendSecondNumActivateMsgToFollowers(DtMessage message, int eCtrl);

	void SetMessageIDCache(IMessageIDCache msgIdCacheImpl);

	boolean SignalingMessage(long toUserId, DtMessage message, int eCtrl);

	boolean SignalingMessage(long[] dstIdLst, long dstCount, DtMessage message, int eCtrl);

	boolean SendMsgToUser(long[] dstIdLst, long dstCount, DtMessage message, int eCtrl);

	boolean SendMsgToGroup(long groupId, int groupType, DtMessage message, int eCtrl, boolean bAddress);

	boolean SendMsgToUser(long toUserId, DtMessage message, int eCtrl, boolean bAddress);

	boolean SendMsgToSession(long sessionId, DtMessage message, int eCtrl);
}
