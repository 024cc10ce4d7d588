package ws.cysano.im.ui.call.network.qulity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core3.BroadcastActions;
import app.solmevan.NetworkQualityEvaluator;
import app.solmevan.ReceivedPacketRecord;
import app.util.AppLauncher;
import app.util.PhoneUtils;
import util.Tracer;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Receives its own repeating tick and sends one UDP ping per tick. After 200 pings it waits 3 s,
 * evaluates quality, broadcasts the result and stops. All state is static, so only one round runs
 * at a time.
 */
public class CMNetworkQulityMonitor extends BroadcastReceiver {
	
	public static final String TAG = "CMNetworkQulityMonitor";
	public static PendingIntent alarmIntent;
	public static Timer pingTimer;
	
	public static int checkCount = 0;
	
	public static ReceivedPacketRecord[] samples = new ReceivedPacketRecord[200];

	public static boolean alarmActive = false;

	public static void cancelAlarm() {
		if (alarmActive) {
			Tracer.info(TAG, "cancelCMNetworkQulityMonitorAlarm");
			pingTimer.cancel();
			
			checkCount = 0;
			samples = new ReceivedPacketRecord[200];
			alarmActive = false;
		}
	}
	
    public static void startAlarm(Context context) {
    	// alarmActive stops a second repeating alarm from being scheduled while a round is still
    	// running.
    	if (!alarmActive) {
    		alarmActive = true;
    		Tracer.info(TAG, "startNetworkQulityAlarm");
    		
        	Intent intent = new Intent(context, CMNetworkQulityMonitor.class);
        	intent.setAction("repeating");
    		alarmIntent = PhoneUtils.getBroadcastPendingIntent(context, 0, intent, 0);
    		
    		// The first tick fires at once, then every 40 ms. A timer sends them, since AlarmManager
    		// stretches a repeating alarm to a minute or more.
    		pingTimer = new Timer();
    		pingTimer.scheduleAtFixedRate(new TimerTask() {

    			@Override
    			public void run() {
    				try {
    					alarmIntent.send();
    				} catch (PendingIntent.CanceledException e) {
    					cancel();
    				}
    			}

    		}, 0L, 40L);
    	}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!AppLauncher.isActivated(context)) return;
		
		// checkCount is the ping sequence number and starts at 0 after each start or cancel.
		Jucore.getInstance().getBriveToInst().SendUDPPingRequest("", checkCount, 80);
		checkCount++;
		// This is true only when checkCount is exactly 200, so the timer is scheduled once. Ticks
		// keep arriving and pushing the count higher until the alarm is cancelled.
		if ((checkCount >= 200) && (checkCount < 201)) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					NetworkQualityEvaluator evaluator = new NetworkQualityEvaluator();
					evaluator.updateStatistics();
					int currentNetworkQuailtyStatus = evaluator.getQualityStatus();
					
					Tracer.info(TAG, "currentNetworkQuailtyStatus = " + currentNetworkQuailtyStatus);
					
					Bundle mbundle = new Bundle();
					mbundle.putInt("NetworkQulity", currentNetworkQuailtyStatus);
					BroadcastActions.sendBroadcastWithBundle(BroadcastActions.privateCallSignal, context, mbundle);
					// Resets checkCount and samples, so the next startAlarm begins a new round
					// from sequence 0.
					cancelAlarm();
				}
				
			}, 3000L);
		}
	}

}
