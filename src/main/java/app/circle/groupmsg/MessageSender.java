/*
 * Static helpers that each send one empty control message to a single peer through the Jucore
 * message instance. Each helper allocates a fresh message id, sets a fixed type and sub-type,
 * leaves content and meta null with zero lengths, and calls SendMsgToUser. None returns a result
 * or checks for failure.
 */
package app.circle.groupmsg;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public abstract class MessageSender {
	
	/**
	 * Type 30, sub-type 0x29, last SendMsgToUser argument 1; sub-type 0x29 is shared with
	 * sendMessageType29.
	 */
	public static void sendMessageType30(long peerUID){
		DtMessage dtMessage30 = new DtMessage();
		dtMessage30.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		dtMessage30.enumMsgType = 30;
		dtMessage30.msgSubType = 0x29;
		dtMessage30.msgContentLen = 0;
		dtMessage30.pUTF8_Content = null;
		dtMessage30.pUTF8_Meta = null;
		dtMessage30.msgMetaLen = 0;
		Jucore.getInstance().getMessageInstance()
		.SendMsgToUser(peerUID, dtMessage30, 1);
	}
	
	/**
	 * Sends type 28 with sub-type 0x42 and passes 16 instead of 1 as the last SendMsgToUser
	 * argument, as sendMessageType10 also does.
	 */
	public static void sendMessageType28(long peerUID){
		DtMessage dtMessage31 = new DtMessage();
		dtMessage31.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		dtMessage31.enumMsgType = 28;
		dtMessage31.msgSubType = 0x42;
		dtMessage31.msgContentLen = 0;
		dtMessage31.pUTF8_Content = null;
		dtMessage31.pUTF8_Meta = null;
		dtMessage31.msgMetaLen = 0;
		Jucore.getInstance().getMessageInstance()
		.SendMsgToUser(peerUID, dtMessage31, 16);
	}
	
	/**
	 * Differs from sendMessageType30 only in its type, 29.
	 */
	public static void sendMessageType29(long peerUID){
		DtMessage dtMessage30 = new DtMessage();
		dtMessage30.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		dtMessage30.enumMsgType = 29;
		dtMessage30.msgSubType = 0x29;
		dtMessage30.msgContentLen = 0;
		dtMessage30.pUTF8_Content = null;
		dtMessage30.pUTF8_Meta = null;
		dtMessage30.msgMetaLen = 0;
		Jucore.getInstance().getMessageInstance()
		.SendMsgToUser(peerUID, dtMessage30, 1);
	}
	
	/**
	 * Type 20, sub-type 0x2E, last argument 1.
	 */
	public static void sendMessageType20(long peerUID){
		DtMessage dtMessage20 = new DtMessage();
		dtMessage20.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		dtMessage20.enumMsgType = 20;
		dtMessage20.msgSubType = 0x2E;
		dtMessage20.msgContentLen = 0;
		dtMessage20.pUTF8_Content = null;
		dtMessage20.pUTF8_Meta = null;
		dtMessage20.msgMetaLen = 0;
		Jucore.getInstance().getMessageInstance()
		.SendMsgToUser(peerUID, dtMessage20, 1);
	}
	
	/**
	 * Type 21, sub-type 0x31, last argument 1.
	 */
	public static void sendMessageType21(long peerUID){
		DtMessage dtMessage21 = new DtMessage();
		dtMessage21.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		dtMessage21.enumMsgType = 21;
		dtMessage21.msgSubType = 0x31;
		dtMessage21.msgContentLen = 0;
		dtMessage21.pUTF8_Content = null;
		dtMessage21.pUTF8_Meta = null;
		dtMessage21.msgMetaLen = 0;
		Jucore.getInstance().getMessageInstance()
		.SendMsgToUser(peerUID, dtMessage21, 1);
	}
	
	/**
	 * Type 10, sub-type 0x41, last argument 16.
	 */
	public static void sendMessageType10(long peerUID){
		DtMessage dtMessage10 = new DtMessage();
		dtMessage10.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		dtMessage10.enumMsgType = 10;
		dtMessage10.msgSubType = 0x41;
		dtMessage10.msgContentLen = 0;
		dtMessage10.pUTF8_Content = null;
		dtMessage10.pUTF8_Meta = null;
		dtMessage10.msgMetaLen = 0;
		Jucore.getInstance().getMessageInstance()
		.SendMsgToUser(peerUID, dtMessage10, 16);
	}
}
