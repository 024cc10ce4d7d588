/*
 * Provides static helpers that show or hide a network status bar, found by id inside an activity
 * or a view group, and keep the app-wide cancelDisconnect flag in step with it. Showing the bar
 * sets the flag and hiding it clears the flag; showBarIfOffline reads the flag to redisplay the
 * center bar on a screen where the bar is hidden. applyBarState picks one of two variants: a
 * center panel that opens NetworkUnavailableActivity when tapped, or a top panel with no tap
 * action. A separate helper schedules a delayed broadcast through AlarmManager.
 */
package app.dialog2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import app.core2.AppSession;
import app.core3.NetworkManager;
import resources.Ids;
import app.util.PhoneUtils;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.others.NetworkUnavailableActivity;

public abstract class NetworkBarHelper {

	/**
	 * A connection status of 1 always hides the bar. Any other status shows the center variant
	 * only when bShow is true and otherwise leaves the bar as it is.
	 */
	public static void refreshNetworkBar(Activity activity, boolean bShow) {
		if (1 == NetworkManager.getConnectionStatus()) {
			hideNetworkBar(activity);
		} else if (bShow) {
			showNetworkBar(activity, true);
		}
	}

	public static void refreshNetworkBar(ViewGroup viewGroup, boolean bShow) {
		if (1 == NetworkManager.getConnectionStatus()) {
			hideNetworkBar(viewGroup);
		} else if (bShow) {
			showNetworkBar(viewGroup, true);
		}
	}

	/**
	 * Acts only when the flag is set, the session is not idle and the bar exists but is GONE, so a
	 * bar that is already visible is left alone.
	 */
	public static void showBarIfOffline(Activity activity) {
		if (KexinApp.getInstance().cancelDisconnect && !AppSession.getInstance().isIdle && activity != null) {
			LinearLayout ll  = (LinearLayout) activity.findViewById(Ids.networkBar);
			if (ll != null && ll.getVisibility() == View.GONE) {
				showNetworkBar(activity, true);
			}
		}
	}

	/**
	 * The flag is cleared only when the bar is found, so a screen without one leaves it unchanged.
	 */
	public static void hideNetworkBar(Activity activity) {
		if(activity != null) {
			LinearLayout linearLayout = (LinearLayout)activity.findViewById(Ids.networkBar);
			if(linearLayout != null) {
				linearLayout.setVisibility(View.GONE);
				KexinApp.getInstance().cancelDisconnect = false;
			}
		}
	}

	public static void hideNetworkBar(ViewGroup viewGroup) {
		if(viewGroup != null) {
			LinearLayout linearLayout = (LinearLayout)viewGroup.findViewById(Ids.networkBar);
			if(linearLayout != null) {
				linearLayout.setVisibility(View.GONE);
				KexinApp.getInstance().cancelDisconnect = false;
			}
		}
	}
	
	/**
	 * Sets an alarm that sends the manual connect delay result broadcast
	 * three seconds from now.
	 */
	public static void scheduleConnectDelayAlarm() {

		Context aContext = KexinApp.getInstance();
		Intent aIntent = new Intent(
				"action_manual_connect_delay_result");
		// setPackage limits delivery of the broadcast to this app.
		aIntent.setPackage(aContext.getPackageName());
		PendingIntent aPendingIntent = PhoneUtils.getBroadcastPendingIntent(aContext, 0,
				aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar aCalendar = Calendar.getInstance();
		// RTC uses wall-clock time and does not wake the device, so the broadcast can arrive later
		// than 3 seconds if the device is asleep. The Calendar only carries the same millisecond
		// value.
		long aAlarmTime = System.currentTimeMillis()
				+ 3000L;
		aCalendar.setTimeInMillis(aAlarmTime);
		AlarmManager aAlarmManager = (AlarmManager) aContext
				.getSystemService(Context.ALARM_SERVICE);
		aAlarmManager.set(AlarmManager.RTC, aCalendar.getTimeInMillis(),
				aPendingIntent);
	}
	

	public static void showNetworkBar(Activity activity, boolean middle) {
		if(activity != null) {
			LinearLayout linearLayout = (LinearLayout)activity.findViewById(Ids.networkBar);
			if(linearLayout != null) {
				RelativeLayout rlCenter = (RelativeLayout)linearLayout.findViewById(Ids.networkBarCenter);
				RelativeLayout rlTop = (RelativeLayout)linearLayout.findViewById(Ids.networkBarTop);
				applyBarState(rlCenter, rlTop, linearLayout, middle);
			}
		}
	}
	
	public static void showNetworkBar(ViewGroup viewGroup, boolean middle) {
		if(viewGroup != null) {
			LinearLayout linearLayout = (LinearLayout)viewGroup.findViewById(Ids.networkBar);
			if(linearLayout != null) {
				RelativeLayout rlCenter = (RelativeLayout)linearLayout.findViewById(Ids.networkBarCenter);
				RelativeLayout rlTop = (RelativeLayout)linearLayout.findViewById(Ids.networkBarTop);
				applyBarState(rlCenter, rlTop, linearLayout, middle);
			}
		}
	}
	
	/**
	 * Each branch runs only if its panel or the whole bar is hidden, so a repeat call with the
	 * same variant changes nothing and does not replace the click listener. The center branch
	 * needs rlCenter and the top branch needs rlTop; if the needed panel is missing, nothing
	 * happens.
	 */
	public static void applyBarState(RelativeLayout rlCenter, RelativeLayout rlTop, LinearLayout linearLayout, boolean middle) {
		if (middle && rlCenter != null && (rlCenter.getVisibility() == View.GONE || linearLayout.getVisibility() == View.GONE)) {
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = KexinApp.getInstance();
					Intent intent = new Intent(context, NetworkUnavailableActivity.class);
					// NEW_TASK is required because the activity is started from the application
					// context rather than from an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});

			linearLayout.setVisibility(View.VISIBLE);
			rlCenter.setVisibility(View.VISIBLE);
			if(rlTop != null) {
				rlTop.setVisibility(View.GONE);
			}
			KexinApp.getInstance().cancelDisconnect = true;
		} else if (!middle && rlTop != null && (rlTop.getVisibility() == View.GONE || linearLayout.getVisibility() == View.GONE)) {
			linearLayout.setOnClickListener(null);
			linearLayout.setVisibility(View.VISIBLE);
			if(rlCenter != null) {
				rlCenter.setVisibility(View.GONE);
			}
			rlTop.setVisibility(View.VISIBLE);
			KexinApp.getInstance().cancelDisconnect = true;
		}
	}
}
