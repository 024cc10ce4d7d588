/*
 * Logs an analytics event for each received or sent message whose type code has a mapping. The two
 * directions use different codes for the same kind, for example a photo is 0 when received but 2
 * when sent, and code 2 received means a map. Codes without a mapping log nothing.
 */
package app.chat3;

import android.content.Context;

import app.analytics.Analytics2;
import app.core2.AppSession;

abstract public class MessageTracker {
	// Message type codes of received messages
	public static void reportReceivedMessage(int msgType) {
		// The context comes from the app session, so the session must already hold one.
		Context context = AppSession.getInstance().getContext();
		if (msgType == 1) {
			Analytics2.logEvent(context, "msg_receive_contact_ga", "Messages", "receive_a_contact_message", null);
		} else if (msgType == 0) {
			Analytics2.logEvent(context, "msg_receive_photo_ga", "Messages", "receive_a_photo_message", null);
		} else if (msgType == 7) {
			Analytics2.logEvent(context, "msg_receive_note_ga", "Messages", "receive_a_note_message", null);
		} else if (msgType == 2) {
			Analytics2.logEvent(context, "msg_receive_map_ga", "Messages", "receive_a_map_message", null);
		} else if (msgType == 5) {
			Analytics2.logEvent(context, "msg_receive_voice_ga", "Messages", "receive_a_voice_message", null);
		} else if (msgType == 8) {
			Analytics2.logEvent(context, "msg_receive_document_ga", "Messages", "receive_a_document_message", null);
		}
	}

	// Message type codes of sent messages
	public static void reportSentMessage(int msgType) {
		Context context = AppSession.getInstance().getContext();
		// Sent codes (4, 2, 60, 3, 18, 61) do not match the received ones, so the two methods
		// cannot share a table.
		if (msgType == 4) {
			Analytics2.logEvent(context, "msg_send_contact_ga", "Messages", "send_a_contact_message", null);
		} else if (msgType == 2) {
			Analytics2.logEvent(context, "msg_send_photo_ga", "Messages", "send_a_photo_message", null);
		} else if (msgType == 60) {
			Analytics2.logEvent(context, "msg_send_note_ga", "Messages", "send_a_note_message", null);
		} else if (msgType == 3) {
			Analytics2.logEvent(context, "msg_send_map_ga", "Messages", "send_a_map_message", null);
		} else if (msgType == 18) {
			Analytics2.logEvent(context, "msg_send_voice_ga", "Messages", "send_a_voice_message", null);
		} else if (msgType == 61) {
			Analytics2.logEvent(context, "msg_send_document_ga", "Messages", "send_a_document_message", null);
		}
	}
}
