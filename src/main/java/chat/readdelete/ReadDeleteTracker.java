/*
 * Tracks one message at a time for a two-second read window: startReadWindow stamps a qualifying
 * message with the current time and stores it, and isInReadWindow compares that stamp with now.
 */
package chat.readdelete;

import java.util.Date;

import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class ReadDeleteTracker {
	
	public static ChatGroupMessage currentMessage = null;
	
	/**
	 * Whether the tracked message was shown no more than 2000 ms ago.
	 */
	public static boolean isInReadWindow() {
		if (null != currentMessage) {
			final long time = currentMessage.timeShowScreenForReadDeleteMsg;
			// A zero stamp means the message was never stamped, so it is never in the window.
			if (0 != time) {
				final Date today = new Date();
				final long diff = today.getTime() - time;
				return (diff <= 2000);
			}
		}
		return false;
	}
	
	public static void startReadWindow(final ChatGroupMessage message) {
		// Only messageType 0 with lockLevel 2 qualifies; any other message leaves the tracked one
		// unchanged.
		if (0 == message.messageType &&
				2 == message.lockLevel) {
			message.timeShowScreenForReadDeleteMsg = new Date().getTime();
			currentMessage = message;
		}
	}
}
