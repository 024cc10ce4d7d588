/*
 * Computes a message's credit cost: creditsPerSegment for each text segment, plus the largest
 * value held in ChatListViewActivity.deleteOnReadMsgIds.
 */
package app.chat.timers;

import app.util.StringHelper;

import java.util.HashMap;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public abstract class ChatMessageCounter {

	public static int charsPerSegment = 50;
	public static int creditsPerSegment = 10;

	public static int calculateCost(ChatGroupMessage msg) {
		int segments = 1;
		String message = msg.message;
		if (!StringHelper.isEmpty(message)) {
			int l = message.length();
			// Texts up to 50 characters are one segment, and longer ones round up. 120 characters
			// give 2 full segments plus 1 for the remaining 20, so 3 segments and 30 credits. This
			// 50 stays fixed even if charsPerSegment changes.
			if (l > 50) {
				segments = l / charsPerSegment;
				if ((l % charsPerSegment > 0)) {
					if (segments >= 1) {
						segments++;
					}
				}
			}
		}

		int msgCredits = creditsPerSegment * segments;
		HashMap<Long, Integer> map = ChatListViewActivity.deleteOnReadMsgIds;
		int maxReadTimeInSeconds = 0;

		if (map != null) {
			// Takes the maximum over every entry in the map, not only this message's; an absent
			// map adds 0.
			for (Integer readTime : map.values()) {
				if (readTime > maxReadTimeInSeconds) {
					maxReadTimeInSeconds = readTime;
				}
			}
		}

		return msgCredits + maxReadTimeInSeconds;
	}

}
