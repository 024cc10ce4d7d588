/*
 * Keeps a repeating background alarm that fires this receiver and runs periodic housekeeping.
 * startAlarm creates the PendingIntent and stores it in the static alarmIntent, and cancelAlarm
 * reads that same field, so cancelling only affects the intent made by the last startAlarm. Each
 * time the alarm fires, onReceive records the current time when the app is activated. When the
 * session is also idle, it restarts sending, checks pending purchases, then tells the remote side
 * to delete each queued message, marks it locally, removes its album data and broadcasts count
 * refreshes.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.db2.AlbumDataTable;

import app.db2.AppPreferences;

import app.billing3.PurchaseHelper;

import app.core2.AppSession;

import app.transfer.MessageSender;

import app.db2.ChatGroupMessageTable;

import app.chat3.SendMsgUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.core3.BroadcastActions;

import app.util.AppLauncher;
import app.util.CMTracer;
import app.util.PhoneUtils;

/**
 * The alarm's intent targets this class with action "repeating", so every alarm delivery lands in
 * onReceive.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Shared between startAlarm and cancelAlarm; stays null until startAlarm has run once.
     */
    public static PendingIntent alarmIntent;

    /**
     * The first fire is 5 * 1000 = 5000 ms after the call, then every 1000 * 60 * 2 = 120000 ms on
     * the elapsed-realtime clock, which does not wake a sleeping device.
     */
    public static void startAlarm(Context context) {
        CMTracer.info("AlarmReceiver", "startGlobelAlarm");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("repeating");
        // Request code 0 with the same explicit intent gives back a matching PendingIntent on each
        // call, so a later cancel matches it.
        alarmIntent = PhoneUtils.getBroadcastPendingIntent(context, 0, intent, 0);
        long firstTime = SystemClock.elapsedRealtime() + 5 * 1000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // If setRepeating throws, the method returns quietly: alarmIntent is already assigned but
        // no alarm is scheduled.
        try {
            // 120s:1000 * 60 * 2
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, 1000 * 60 * 2, alarmIntent);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Uses the session's context rather than a caller's, so the AppSession must exist when this is
     * called.
     */
    public static void cancelAlarm() {
        CMTracer.info("AlarmReceiver", "cancelGlobelAlarm");
        AlarmManager am = (AlarmManager) AppSession.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // delete message which is more than 5 min.
        if (AppLauncher.isActivated(context)) {
            // The mark is the current epoch time in milliseconds, stored as a decimal string.
            AppPreferences.putString2(
                    "cysano_app_normal_running_time_mark",
                    "" + new Date().getTime(),
                    context);
            AppSession appSession = AppSession.getInstance();
            // All the work below runs only while the session reports idle; otherwise the tick just
            // refreshes the time mark.
            if (appSession != null && appSession.isIdle) {
                MessageSender.restartIfEnabled();
                PurchaseHelper.checkToFinishPurchase(context);
                PurchaseHelper.checkUnfinishedAndroidPay(context);
                // Keys are the kexinIds and values are the message ids due for deletion under each
                // one.
                HashMap<Long/*kexinId*/, List<Long>/*msgId*/> needDeleteMsgsMap = ChatGroupMessageTable.getNeededDeleteMessages(context);
                Set<Long> keySet = needDeleteMsgsMap.keySet();
                Iterator<Long> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    Long kexinId = iterator.next();
                    List<Long> deletedMsgIds = needDeleteMsgsMap.get(kexinId);
                    // For each message: remote delete first, then the local row is updated with
                    // status 10, then album entries for that id are removed.
                    for (long msgId : deletedMsgIds) {
                        CMTracer.info("AlarmReceiver", "msgId = " + msgId);
                        SendMsgUtil.sendDeleteMsg(kexinId, msgId);
                        CMTracer.info("After 5 min delete in AlarmReceiver", "kexinId = " + kexinId + " msgId = " + msgId);
                        ChatGroupMessageTable.updateDeleteFromRemoteByKexin(context, msgId, 10, kexinId);
                        CMTracer.info("AlarmReceiver", "delete msgId = " + msgId);
                        AlbumDataTable.deleteByMsgId(msgId, context);

                        // Both broadcasts go out once per message, so a map of {A: [1, 2]} sends
                        // two remote deletes and four broadcasts.
                        BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsUnreadMsg, context);
                    }
                }
            }
        }

    }

}
