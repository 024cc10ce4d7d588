/*
 * Schedules the reminder broadcasts sent before a private phone number expires.
 * scheduleAlarmsForPhoneNumbers matches each stored record to one of the user's numbers and works
 * out the points one, two and three days before expiry. It then calls scheduleExpireAlarm for each
 * reminder point that comes after the last push. scheduleExpireAlarm replaces any earlier alarm
 * under the same request code and sets a new one that carries all the times as extras.
 */
package app.numberalert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.core2.AppSession;
import app.db2.BriveToTable;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.solrarex.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import briveto.SmsRecord;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;

public class PhoneNumberExpireAlarm {
    public static String EXPIRE_ALARM_ACTION = "ACTION_PHONE_EXPIRE_PUSH_ALARM";

    public final void scheduleExpireAlarm(int id, int remainDays, long pre1TimePoint, long pre2TimePoint, long pre3TimePoint, String phoneNumber, long expireTime) {
        AppSession appSession = AppSession.getInstance();
        Context context = appSession.getContext();
        Intent alarmIntent = new Intent(EXPIRE_ALARM_ACTION);
        alarmIntent.setPackage(context.getPackageName());
        alarmIntent.putExtra("phoneNumber", phoneNumber);
        alarmIntent.putExtra("remainDays", remainDays);
        alarmIntent.putExtra("id", id);
        alarmIntent.putExtra("pre1TimePoint", pre1TimePoint);
        alarmIntent.putExtra("pre2TimePoint", pre2TimePoint);
        alarmIntent.putExtra("pre3TimePoint", pre3TimePoint);
        alarmIntent.putExtra("expireTime", expireTime);
        // one request code per number and reminder day
        int requestCode = id * 10 + remainDays;

        // While remainDays stays within 0 to 9, each id and day pair gets its own request code;
        // for example, id 7 with day 2 gives 72.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Looks up, with FLAG_NO_CREATE, a pending intent already registered under this request
        // code. A non-null one is cancelled in AlarmManager and then itself before the new one is
        // made.
        PendingIntent cancelIntent = PhoneUtils.getBroadcastPendingIntent(context, requestCode, new Intent(EXPIRE_ALARM_ACTION),
                PendingIntent.FLAG_NO_CREATE);
        if (cancelIntent != null) {
            alarmManager.cancel(cancelIntent);
            cancelIntent.cancel();
        }
        PendingIntent pendingIntent = PhoneUtils.getBroadcastPendingIntent(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // remainDays picks the trigger: 3, 2 and 1 use pre3, pre2 and pre1, and any other value
        // leaves the trigger time at 0.
        long triggerTime = 0;
        if (3 == remainDays) {
            triggerTime = pre3TimePoint;
        } else if (2 == remainDays) {
            triggerTime = pre2TimePoint;
        } else if (1 == remainDays) {
            triggerTime = pre1TimePoint;
        }

        // RTC counts wall-clock milliseconds and does not wake the device; the alarm is delivered
        // once the device is awake after that time.
        alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);
        CMTracer.info("PhoneNumberExpireAlarm", "phoneNumber = " + phoneNumber + " sendWhich = " + remainDays + " triggerTime = " + triggerTime);
    }

    public void scheduleAlarmsForPhoneNumbers(Collection<PrivatePhoneItemOfMine> myPrivatePhoneItems) {
        // Each record's received time stands for the last push, and its max-retries value is used
        // as the alarm id.
        ArrayList<SmsRecord> count = BriveToTable.getUnboundNumbers();
        long now = System.currentTimeMillis();
        for (SmsRecord smsRecord : count) {
            long pushPreviousAlarmTime = smsRecord.getReceivedTime();
            String number = smsRecord.getNumber();
            int retries = smsRecord.getRetries();
            int id = smsRecord.getMaxRetries();
            PrivatePhoneItemOfMine matchPhoneItemOfMine = null;
            Iterator iterator = myPrivatePhoneItems.iterator();
            while (iterator.hasNext()) {
                PrivatePhoneItemOfMine privatePhoneItemOfMine = (PrivatePhoneItemOfMine) iterator.next();
                // Matching uses the raw stored number; the number is formatted only after a match,
                // for the alarm extras.
                if (number.equals(privatePhoneItemOfMine.phoneNumber)) {
                    matchPhoneItemOfMine = privatePhoneItemOfMine;
                    break;
                }
            }
            if(matchPhoneItemOfMine==null){
                continue;
            }
            long expireTime = matchPhoneItemOfMine.expireTime;
            // Day lengths are computed in int: 86,400,000 ms per day and 259,200,000 for three
            // days, both in int range before being subtracted from the long expiry.
            long p1 = expireTime - 24 * 60 * 60 * 1000;
            long p2 = expireTime - (24 * 60 * 60 * 1000) * 2;
            long p3 = expireTime - (24 * 60 * 60 * 1000) * 3;
            number = PhoneNumberUtil.formatPhoneNumber(number);
            // Only reminders that fall after the last push are scheduled. For example, a push 2.5
            // days before expiry lies in [p3, p2) and schedules the 2-day and 1-day alarms, while
            // a push within the last day schedules none.
            if (pushPreviousAlarmTime < p3) {
                scheduleExpireAlarm(id, 3, p1, p2, p3, number, expireTime);
                scheduleExpireAlarm(id, 2, p1, p2, p3, number, expireTime);
                scheduleExpireAlarm(id, 1, p1, p2, p3, number, expireTime);
            } else if (pushPreviousAlarmTime >= p3 && pushPreviousAlarmTime < p2) {
                scheduleExpireAlarm(id, 2, p1, p2, p3, number, expireTime);
                scheduleExpireAlarm(id, 1, p1, p2, p3, number, expireTime);
            } else if (pushPreviousAlarmTime >= p2 && pushPreviousAlarmTime < p1) {
                scheduleExpireAlarm(id, 1, p1, p2, p3, number, expireTime);
            } else {
                CMTracer.info("PhoneNumberExpireAlarm", "phoneNumber = " + number + " no set system alarm!!! p1 = " + p1 + " pushPreviousAlarmTime = "
                        + pushPreviousAlarmTime);
            }
        }
    }
}
