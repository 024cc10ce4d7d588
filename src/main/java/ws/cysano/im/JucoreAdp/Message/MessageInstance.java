/*
 * Sends instant messages through the adapter API obtained from the Jucore singleton, preparing
 * each outgoing DtMessage in place first. Every send path gives a message whose msgId is 0 a fresh
 * id from AllocMessageID. That method can consult an optional IMessageIDCache to skip ids already
 * handed out. The path then rewrites the meta bytes with ensureMetaEndWithZero, sets msgMetaLen
 * from the result and forwards the fields one by one. The overloads taking bAddress also record
 * the message in MsgCache before delegating to the plain overload, while the remaining methods
 * pass their arguments straight through.
 */
package ws.cysano.im.JucoreAdp.Message;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessageExtend;

import msg.cache.MsgCache;

/**
 * The public msgIdCacheImpl field starts null, which makes AllocMessageID return the adapter's id
 * with no duplicate check; SetMessageIDCache replaces it, and passing null there restores that
 * behaviour.
 */
public class MessageInstance implements IMessageInstance {
	// message id cache
	public IMessageIDCache msgIdCacheImpl = null;

	@Override
	public long AllocMessageID() {
		if (msgIdCacheImpl == null) {
			return Jucore.getInstance().getJucoreAdpApi().AllocMessageID();
		} else {
			// allocate until an id is found that is not already cached
			for (;;) {
				long msgId = Jucore.getInstance().getJucoreAdpApi().AllocMessageID();
				if (!msgIdCacheImpl.contains(msgId)) {
					// Recording the id before returning is what keeps a later call from handing
					// out the same id while the cache still holds it.
					msgIdCacheImpl.addToCache(msgId);
					return msgId;
				}
			}
		}
	}

	@Override
	public boolean ConfirmOfflineMsgDelivered(long cookie, long msgId) {
		return Jucore.getInstance().getJucoreAdpApi().ConfirmOfflineMsgDelivered(cookie, msgId);
	}

	@Override
	public boolean DelWebOfflineMessageByID(long cmdCookie, int msgType, long msgId, boolean bMessage) {
		return Jucore.getInstance().getJucoreAdpApi().DelWebOfflineMessageByID(cmdCookie, msgType, msgId, bMessage);
	}

	@Override
	public boolean DelWebOfflineMessageByTime(long cmdCookie, int msgType, long timeStamp, boolean bMessage) {
		return Jucore.getInstance().getJucoreAdpApi().DelWebOfflineMessageByTime(cmdCookie, msgType, timeStamp, bMessage);
	}

	@Override
	public boolean GetWebOfflineMessage(long cmdCookie, int msgType, boolean bMessage) {
		return Jucore.getInstance().getJucoreAdpApi().GetWebOfflineMessage(cmdCookie, msgType, bMessage);
	}

	@Override
	public boolean RequestAllMessage() {
		return Jucore.getInstance().getJucoreAdpApi().RequestAllMessage();
	}

	@Override
	public boolean RequestMessage(long msgId, long cmdCookie) {
		return Jucore.getInstance().getJucoreAdpApi().RequestMessage(msgId, cmdCookie);
	}

	@Override
	public boolean SendMsgToGroup(long groupId, int groupType, DtMessage message, int eCtrl) {
		// A caller-supplied nonzero msgId is kept as is; only 0 triggers allocation, so the id
		// sent is whatever is left in message.msgId after this step.
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		// The normalised array is written back into the caller's message, so msgMetaLen counts the
		// added terminator: a two-byte meta not ending in 0 becomes three bytes and msgMetaLen
		// becomes 3. When meta is null, msgMetaLen keeps whatever value it already had, and
		// msgContentLen is never recomputed here.
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		CMJTracer.i("SendMsgToGroup", "from:" + Jucore.myUserId + ", to:" + groupId + ", msgType:" + message.enumMsgType + ", msgSubType:"
				+ message.msgSubType + ", msgId:" + message.msgId + ", eCtrl:" + eCtrl);
		// A meta of length 1 holds only the terminator and is not parsed; a longer meta is parsed
		// as a JSON array purely for logging, and a parse failure is logged without stopping the
		// send.
		if (message.pUTF8_Meta != null && message.pUTF8_Meta.length > 1) {
			try {
				JSONArray ja = new JSONArray(new String(message.pUTF8_Meta));
				CMJTracer.e("SendMsgToUser", "meta data: " + ja.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				CMJTracer.e("SendMsgToUser", "print meta data failed!");
			}
		}
		return Jucore.getInstance().getJucoreAdpApi().SendMsgToGroup(groupId, groupType, eCtrl, message.msgId, message.enumMsgType, message.msgSubType,
				message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta);
	}
	
	@Override
	public boolean SendMsgExToUser(long toUserId, DtMessage message, DtMessageExtend extend, int eCtrl) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		CMJTracer.i("SendMsgToUser", "from:" + Jucore.myUserId + ", to:" + toUserId + ", msgType:" + message.enumMsgType + ", msgSubType:"
				+ message.msgSubType + ", msgId:" + message.msgId + ", eCtrl:" + eCtrl);
		// extend is dereferenced for six format and push fields, so it must be non-null; the
		// message fields before them are the same ones the plain SendMsgToUser forwards.
		return Jucore.getInstance().getJucoreAdpApi().SendMsgExToUser(toUserId, eCtrl, message.msgId, message.enumMsgType, message.msgSubType, 
				message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta, 
				extend.mySupportMaxMsgFormatLevel,
				extend.targetMsgFormatLevelRequire,
				extend.pushonlyText,
				extend.pushonlyMeta,
				extend.pushDisplayName,
				extend.pushTemplate);
	}
	
	@Override
	public boolean SendMsgToUser(long toUserId, DtMessage message, int eCtrl) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		CMJTracer.i("SendMsgToUser", "from:" + Jucore.myUserId + ", to:" + toUserId + ", msgType:" + message.enumMsgType + ", msgSubType:"
				+ message.msgSubType + ", msgId:" + message.msgId + ", eCtrl:" + eCtrl);
		return Jucore.getInstance().getJucoreAdpApi().SendMsgToUser(toUserId, eCtrl, message.msgId, message.enumMsgType, message.msgSubType, message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta);
	}

	/**
	 * Returns null for null, and the same array unchanged when it is empty or already ends in a 0
	 * byte; otherwise it copies into an array one byte longer whose last byte is 0. So {7,8}
	 * becomes {7,8,0}, while {7,8,0} and {} come back as the identical object, the empty one still
	 * without a terminator.
	 */
	public byte[] ensureMetaEndWithZero(byte[] source) {
		if (source == null) {
			return null;
		}
		if (source.length == 0) {
			return source;
		}

		if (source[source.length - 1] == 0) {
			return source;
		}

		byte[] target = new byte[source.length + 1];
		System.arraycopy(source, 0, target, 0, source.length);
		target[target.length - 1] = 0;
		return target;
	}

	@Override
	public boolean RequestAllMessage(long scookie, long cmdCookie) {
		return Jucore.getInstance().getJucoreAdpApi().RequestAllMessage(scookie, cmdCookie);
	}

	@Override
	public boolean SendMsgToFollowers(DtMessage message, int eCtrl) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		return Jucore.getInstance().getJucoreAdpApi().SendMsgToFollowers(eCtrl, message.msgId, message.enumMsgType, message.msgSubType, message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta);
	}

	@Override
	public boolean SendMsgToFriends(DtMessage message, int eCtrl) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		return Jucore.getInstance().getJucoreAdpApi().SendMsgToFriends(eCtrl, message.msgId, message.enumMsgType, message.msgSubType, message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta);
	}

	@Override
	public boolean SendSecondNumActivateMsgToFollowers(DtMessage message, int eCtrl) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		// Unlike the other forwarding calls in this class, eCtrl goes last for this adapter
		// method, so argument order must be checked per call when editing.
		return Jucore.getInstance().getJucoreAdpApi().SendSecondNumActivateMsgToFollowers(message.msgId, message.enumMsgType, message.msgSubType, message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta, eCtrl);
	}

	@Override
	public void SetMessageIDCache(IMessageIDCache msgIdCacheImpl) {
		this.msgIdCacheImpl = msgIdCacheImpl;
	}

	@Override
	public boolean SignalingMessage(long toUserId, DtMessage message, int eCtrl) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		return Jucore.getInstance().getJucoreAdpApi().SignalingMessage(toUserId, eCtrl, message.msgId, message.enumMsgType, message.msgSubType, message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta);
	}

	@Override
	public boolean SignalingMessage(long[] dstIdLst, long dstCount, DtMessage message, int eCtrl) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		// dstIdLst and dstCount are forwarded unchanged, so keeping the count consistent with the
		// array is up to the caller.
		return Jucore.getInstance().getJucoreAdpApi().SignalingMessage(dstIdLst, dstCount, eCtrl, message.msgId, message.enumMsgType, message.msgSubType, message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta);
	}

	@Override
	public boolean SendMsgToUser(long[] dstIdLst, long dstCount, DtMessage message, int eCtrl) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		message.pUTF8_Meta = ensureMetaEndWithZero(message.pUTF8_Meta);
		if (message.pUTF8_Meta != null) {
			message.msgMetaLen = message.pUTF8_Meta.length;
		}
		CMJTracer.i("SendMsgToUsers", "from:" + Jucore.myUserId + ", dstCount:" + dstCount + ", msgType:" + message.enumMsgType + ", msgSubType:"
				+ message.msgSubType + ", msgId:" + message.msgId + ", eCtrl:" + eCtrl);
		return Jucore.getInstance().getJucoreAdpApi().SendMsgToUser(dstIdLst, dstCount, eCtrl, message.msgId, message.enumMsgType, message.msgSubType, message.msgContentLen, message.pUTF8_Content, message.msgMetaLen, message.pUTF8_Meta);
	}

	@Override
	public boolean SendMsgToGroup(long groupId, int groupType, DtMessage message, int eCtrl, boolean bAddress) {
		// Allocating before caching means MsgCache receives the same msgId that will be sent; the
		// delegated overload then sees a nonzero id and does not allocate again.
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		if (bAddress) {
			// The message object handed to MsgCache is the same one the delegated send later
			// modifies when it terminates the meta and sets msgMetaLen.
			MsgCache.addGroupMsg(groupId, groupType, message, eCtrl);
		}

		return SendMsgToGroup(groupId, groupType, message, eCtrl);
	}

	@Override
	public boolean SendMsgToUser(long toUserId, DtMessage message, int eCtrl, boolean bAddress) {
		if (message.msgId == 0) {
			message.msgId = AllocMessageID();
		}
		if (bAddress) {
			MsgCache.addUserMsg(toUserId, message, eCtrl);
		}

		return SendMsgToUser(toUserId, message, eCtrl);
	}

	@Override
	public boolean SendMsgToSession(long sessionId, DtMessage message, int eCtrl) {
		// Returns false without allocating an id or contacting the adapter.
		return false;
	}

}
