/*
 * Handles the result of an SMS delivery broadcast. Intents without the "SMS_DELIVERED" action are
 * ignored. Any result code other than RESULT_OK counts as a failure; if the intent has an id
 * extra, that message row's isReadedFlag is set to 10 and NORMAL_SMS_DELIVERED_ACTION is
 * broadcast. ChatListViewActivityBroadcastReceiver turns that broadcast into handler message 11.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import app.db2.ChatGroupMessageTable;

import app.core3.BroadcastActions;

import app.util.IntentUtil;

public class NormalSmsDeliveryBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		if (!IntentUtil.hasAction(intent, "SMS_DELIVERED")) {
			return;
		}
		// Starts as failed, so every code that is not RESULT_OK, including unlisted ones, keeps
		// the error.
		boolean hasError = true;

		switch (getResultCode()) {
		case Activity.RESULT_OK:
			hasError = false;
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			// SENDING FAILED
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			// SENDING FAILED
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			// SENDING FAILED
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			// SENDING FAILED
			break;
		default:
			break;
		}

		if (hasError) {
			// -1 is the no-id marker: without an id extra, nothing is updated or broadcast.
			long id = intent.getLongExtra("id", -1L);
			if (-1L != id) {
				ChatGroupMessageTable.updateColumnById(null, id, 10L,
						"isReadedFlag");
				BroadcastActions.sendBroadcast("NORMAL_SMS_DELIVERED_ACTION", context);
			}
		}
	}
}
