/*
 * Wraps an app.chat.support.LocationHelper task. start creates and runs a new task only when fine
 * location permission is present and NetworkUtil does not report the two IPs as the same network;
 * that skip is recorded in skipped.
 */
package app.location;

import android.app.Activity;

import app.network.NetworkUtil;
import app.permission.PermissionManager;
import app.util.Logger;

/**
 * Starts and stops a location request, provided the fine location permission
 * is granted and the two given addresses do not short-circuit the request.
 */
public class LocationHelper {

    public final String TAG = "LocationMagic";
    public app.chat.support.LocationHelper locationTask;
    public boolean skipped;

    public void stop() {
        if (locationTask != null) {
            locationTask.stopUpdates();
        }
    }

    public void start(long maxAgeMs, boolean requestAccurate,
                      String myLocalIp, String peerLocalIp, Activity activity) {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        // Missing permission returns without touching skipped or locationTask, so both keep their
        // values from any earlier call.
        if (PermissionManager.anyPermissionMissing(activity, new String[]{permission})) {
            Logger.info(TAG, "no location permission");
            return;
        }
        if (NetworkUtil.isSameNetwork(myLocalIp, peerLocalIp)) {
            skipped = true;
            return;
        }
        skipped = false;
        locationTask = new app.chat.support.LocationHelper(maxAgeMs, requestAccurate);
        locationTask.requestLocation(activity);
    }

    /**
     * Unlike stop, this leaves any existing task running when the last start was skipped.
     */
    public void stopIfNotSkipped() {
        if (!skipped && locationTask != null) {
            locationTask.stopUpdates();
        }
    }
}
