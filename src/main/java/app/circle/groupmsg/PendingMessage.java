/*
 * Plain holder pairing an incoming message with its chat id and circle session.
 */
package app.circle.groupmsg;

import app.circle.Circle;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public class PendingMessage {
	public IncomingMessage incomingMessage;
	public long chatId;
	public Circle chatSession;
}
