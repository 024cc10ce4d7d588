/*
 * Classifies the device's current connectivity as not reachable, Wi-Fi or mobile, using the active
 * network that ConnectivityManager reports for the app session's context. The status field is
 * filled once by the constructor, while isReachable and getNetworkType each run detectStatus again
 * on every call. getNetworkType turns the result into an integer code, and below API level 30 it
 * refines mobile connections by their telephony network type.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.core2.AppSession;

/**
 * 
 * Utility class, detect the current network info
 * 
 */
public class NetworkMonitor {
	public enum ReachStatus {
		NotReachable,
		ReachableViaWifi,
		ReachableViaWWAN;
		public static ReachStatus[] allValues() {
			ReachStatus[] states = { NotReachable, ReachableViaWifi,
					ReachableViaWWAN };
			return states;
		}
	}

	/**
	 * Snapshot taken when the object is built; no method here updates it afterwards.
	 */
	public ReachStatus status = ReachStatus.NotReachable;

	public NetworkMonitor() {
		status = detectStatus();
	}

	public ReachStatus detectStatus() {
		ReachStatus res = ReachStatus.NotReachable;

		Context ctx = AppSession.getInstance().getContext();
		ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
		// A null active network means no connection; a connected network that is neither mobile
		// nor Wi-Fi also stays NotReachable.
		if (activeNetInfo != null) {
			CMTracer.debug("NetworkMonitor", String.format("activeNetInfo type(%d) typeName(%s) isConnected(%b) subTypeName(%s)",
					activeNetInfo.getType(),activeNetInfo.getTypeName(),activeNetInfo.isConnected(),activeNetInfo.getSubtypeName()));
			if (activeNetInfo.isConnected()) {
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					res = ReachStatus.ReachableViaWWAN;
				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					res = ReachStatus.ReachableViaWifi;
				}
			}
		}else{
			CMTracer.debug("NetworkMonitor", String.format("Network become not reachable"));
		}

		return res;
	}

	/**
	 * Returns 0 when not reachable and 16 for Wi-Fi, and for mobile 33, 35, 37 or 38 by telephony
	 * type, or 41 when the type is not mapped.
	 */
	public int getNetworkType() {
		// get reach
		ReachStatus reachStat = detectStatus();
		if(reachStat==ReachStatus.NotReachable){
			return 0;
		}
		if(reachStat==ReachStatus.ReachableViaWifi){
			return 16;
		}
		if(reachStat==ReachStatus.ReachableViaWWAN){
			Context context=AppSession.getInstance().getContext();
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// From API 30 on, and when the telephony service is missing or the lookup throws,
			// mobile always ends at 41.
			if (telephonyManager != null && Build.VERSION.SDK_INT < 30) {
				try {
					int net = telephonyManager.getNetworkType();
					CMTracer.debug("NetworkMonitor", String.format("Telphony network type (%d)",net));
					// Types not listed here, including unknown, leave the switch and fall through
					// to 41.
					switch (net) {
						case TelephonyManager.NETWORK_TYPE_EDGE:
							CMTracer.debug("NetworkMonitor", "2G or GSM");
							return 33;
						case TelephonyManager.NETWORK_TYPE_GPRS:
							CMTracer.debug("NetworkMonitor", "Gprs");
							return 35;
						case TelephonyManager.NETWORK_TYPE_CDMA:
							CMTracer.debug("NetworkMonitor", "2G or CDMA");
							return 33;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
							CMTracer.debug("NetworkMonitor", "3G Network available.");
							return 37;
						case TelephonyManager.NETWORK_TYPE_LTE:
							return 38;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
							return 37;
					}
				} catch(Exception e) {
					CMTracer.debug("NetworkMonitor", "exce:" + e.getLocalizedMessage());
				}
			}
			return 41;
		}
		return 0; // unknown
	}

	/**
	 * Detects afresh on each call instead of reading status.
	 */
	public boolean isReachable() {
		ReachStatus reachStat = detectStatus();
		return (reachStat != ReachStatus.NotReachable);
	}
}
