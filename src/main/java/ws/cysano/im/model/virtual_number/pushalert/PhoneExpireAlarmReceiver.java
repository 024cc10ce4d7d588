/*
 * Shows or defers expiry reminders for a phone number when the expiry alarm broadcast arrives.
 * onReceive reads the record id, the days left, three reminder time points and the expiry time
 * from the intent extras. It then picks the time window that matches the days left and passes that
 * window to sendAlarmIfDue. sendAlarmIfDue looks up the stored SmsRecord and acts only if that
 * record's received time is before the window start. With no loaded session it stamps the current
 * time into the data1 column and posts a notification; with a loaded session it either schedules
 * secretary alarms during a screen lock or only logs.
 */
package ws.cysano.im.model.virtual_number.pushalert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import app.db2.BriveToTable;

import app.numberalert.PhoneNumberExpireAlarm;

import app.core2.AppSession;

import app.core3.ScreenLockManager;

import app.util.CMTracer;
import app.util.PhoneUtils;

import app.resources.ResourceIds;
import app.resources.ResourceIds3;

import app.secretary.SecretaryAlarms;

import briveto.SmsRecord;

import ws.cysano.im.ui.chat.secretary.SecretaryStartActivity;

import androidx.core.app.NotificationCompat;

/*
 *PhoneNumber过期通知的receiver 
 */
public class PhoneExpireAlarmReceiver extends BroadcastReceiver {

    /**
     * Log tag used by every CMTracer call in this receiver.
     */
    private final static String TAG = "PhoneExpireAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (PhoneNumberExpireAlarm.EXPIRE_ALARM_ACTION.equals(action)) {
            String phoneNumber = intent.getStringExtra("phoneNumber");
            // Every missing extra reads as -1, so an intent without remainDays matches none of the
            // 1, 2 or 3 branches below and does nothing.
            int id = intent.getIntExtra("id", -1);
            int remainDays = intent.getIntExtra("remainDays", -1);
            long p1 = intent.getLongExtra("pre1TimePoint", -1);
            long p2 = intent.getLongExtra("pre2TimePoint", -1);
            long p3 = intent.getLongExtra("pre3TimePoint", -1);
            long expireTime = intent.getLongExtra("expireTime", -1);
            long curTime = System.currentTimeMillis();
            CMTracer.info(TAG, "curTime = " + curTime + " phoneNumber = " + phoneNumber + " remain = "
                    + remainDays + " id = " + id + " p1 = " + p1 + " " + "p2 = " + p2 + " p3 = " +
                    p3 + " expireTime = " + expireTime);
            // Each day count checks a half-open window that ends at the next later point: 3 uses
            // [p3, p2), 2 uses [p2, p1), 1 uses [p1, expireTime), so the points must ascend as p3
            // < p2 < p1 < expireTime. For example, with p3 = 1000, p2 = 2000, remainDays = 3 and
            // curTime = 1500, the reminder is due; at curTime = 2000 it is not.
            if (3 == remainDays) {
                sendAlarmIfDue(curTime, p3, p2, remainDays, phoneNumber, id, context);
            } else if (2 == remainDays) {
                sendAlarmIfDue(curTime, p2, p1, remainDays, phoneNumber, id, context);
            } else if (1 == remainDays) {
                sendAlarmIfDue(curTime, p1, expireTime, remainDays, phoneNumber, id, context);
            }
        }
    }

    /**
     * Takes the window [curPoint, nextPoint) and the stored record as the gates for the reminder,
     * then chooses between notifying, scheduling secretary alarms or logging, based on AppSession
     * and ScreenLockManager state.
     */
    public void sendAlarmIfDue(long curTime, long curPoint, long nextPoint, int remainDays,
            String phoneNumber, int id, Context context) {
        // The upper bound is exclusive, so a time exactly on nextPoint belongs to the next window.
        // A nextPoint left at -1 makes this test always false.
        if (curTime >= curPoint && curTime < nextPoint) {
            SmsRecord smsRecord = BriveToTable.getNumberById(id);
            // If no record exists for the id, nothing is logged or shown.
            if (smsRecord != null) {
                // A received time at or after curPoint means this window was already handled,
                // which the else branch logs.
                if (smsRecord.getReceivedTime() < curPoint) {
                    if (!AppSession.getInstance().isLoaded) {
                        CMTracer.info(TAG, "sys alarm ! phoneNumber = " + phoneNumber);
                        // Stores curTime in data1 for the row matched by phoneNumber before the
                        // notification is posted.
                        BriveToTable.updateColumn("data1", "" + curTime, phoneNumber);
                        showExpireNotification(context, remainDays, phoneNumber, id);
                    } else {
                        // With a loaded session, the reminder is handed to SecretaryAlarms only
                        // while a screen lock is in progress; otherwise nothing is shown.
                        if (ScreenLockManager.lockInProgress) {
                            CMTracer.info(TAG,
                                    "local login,in background , call secretary. phonenumber = "
                                            + phoneNumber);
                            SecretaryAlarms.scheduleBriveToAlarms(context);
                        } else { // show nothing
                            CMTracer.info(TAG,
                                    "local login, not send notification.call secretary. phonenumber = "
                                            + phoneNumber + " remainDays = " + remainDays);
                        }
                    }
                } else {
                    CMTracer.info(TAG, "phonenumber : " + phoneNumber + " have alarmed . preAlarmTime:" + smsRecord.getReceivedTime() + " >= firstime : " + curPoint);
                }
            }
        } else {
            CMTracer.info(TAG, "phonenumber : " + phoneNumber + " " + remainDays + " not send. currentTime =" + curTime);
        }
    }

    /**
     * Builds a tappable, auto-cancelling notification with the default notification sound and
     * posts it through NotificationManager.
     */
    public void showExpireNotification(Context context, int remainDays, String phoneNumber,
            int id) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens SecretaryStartActivity; FLAG_UPDATE_CURRENT replaces the
        // extras of an existing matching PendingIntent.
        final Intent smsOpenIntent = new Intent(context, SecretaryStartActivity.class);
        PendingIntent pIntent = PhoneUtils.getActivityPendingIntent(context, 0, smsOpenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The message text is formatted with the phone number and the day count, and the same text
        // fills both the content line and the big-text style.
        String string = context.getResources().getString(ResourceIds3.Jw, phoneNumber, remainDays);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setSmallIcon(ResourceIds.L6)
                .setTicker(context.getString(ResourceIds3.Mj, context.getString(ResourceIds3.Gf))).setWhen(0).setAutoCancel(true)
                .setContentTitle(context.getString(ResourceIds3.Gf)).setStyle(new NotificationCompat.BigTextStyle().bigText(string))
                .setContentIntent(pIntent).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentText(string);
        // The notification id folds the record id and the day count together, so each window gets
        // its own slot: id 7 with remainDays 2 gives 72, and with remainDays 1 gives 71.
        manager.notify(id * 10 + remainDays, builder.build());
    }

}
