/*
 * Gets one device location and stores it against a login log record. requestLocation checks for a
 * session and fine-location permission, then registers an inner LocationUpdateListener with the
 * network provider, or with GPS if network is disabled, and tries that provider's last known fix.
 * A cached fix is used at once; otherwise the listener waits for the first update. Either way
 * saveLocation writes the point to the success or failure login table chosen at construction, and
 * stopUpdates unregisters through the shared locationManager and listener fields.
 */
package app.chat.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.core2.AppSession;
import app.db2.FailedLoginDao;
import app.db2.SuccessLoginDao;
import app.geo.Point2;
import app.permission.PermissionManager;
import util.AppLog;

public class LocationHelper {
    public static String TAG = "LocationHelper";
    public LocationManager locationManager;
    /**
     * Decimal strings of the latest fix, set even when logRecordId is -1 and nothing is stored.
     */
    public String latitude;
    public String longitude;

    public Point2 lastLocation = null;
    public LocationUpdateListener listener;

    /**
     * A logRecordId of -1 makes saveLocation skip storage; loginSuccess picks which table is
     * updated.
     */
    public long logRecordId;
    public boolean loginSuccess;

    public LocationHelper(long logRecordId, boolean loginSuccess) {
        this.logRecordId = logRecordId;
        this.loginSuccess = loginSuccess;
    }

    public void requestLocation(Activity context) {
        AppLog.info(TAG, "getCurrentLocation!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppSession kexinData = AppSession.getInstance();
        if (kexinData == null) {
            AppLog.info(TAG, "kexinData null!");
            return;
        }

        //Check location permisiions
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        if (PermissionManager.anyPermissionMissing(context, permissions)) {
            AppLog.info(TAG, "no location permission");
            return;
        }

        // Kept in a field so stopUpdates, called from the main path, the listener and the catch
        // block, can unregister it later.
        listener = new LocationUpdateListener();

        Location location = null;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // getting network status
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                AppLog.info(TAG, "NETWORK_PROVIDER  enable");

                // Zero minimum time and distance ask for updates as often as the provider delivers
                // them; registering before reading the cached fix means a missing cache still ends
                // in a callback.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    AppLog.info(TAG, "NETWORK_PROVIDER LastKnown Location: Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
                    // A cached fix is enough, so the registration made above is removed before
                    // saving.
                    stopUpdates();
                    saveLocation(location);
                    return;
                }
            } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { //no network provider

                // GPS is tried only when the network provider is disabled; with neither enabled
                // nothing is registered.
                AppLog.info(TAG, "NETWORK_PROVIDER  unable,GPS_PROVIDER enable");

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    AppLog.info(TAG, "GPS_PROVIDER LastKnown Location: Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
                    stopUpdates();                    
                    saveLocation(location);
                    return;
                }
            } else {
                AppLog.info(TAG, "NETWORK_PROVIDER  unable,GPS_PROVIDER  unable");
                return;
            }
        } catch (Throwable e) {
            AppLog.info(TAG, "exception = " + e.getLocalizedMessage());
            // Updates are removed here only when a fix had already been read.
            if (location != null) {
                stopUpdates();
            }
        }
    }

    public class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {

            // Handles the first fix when no cached one existed: saves it and then unregisters, so
            // later updates stop reaching this listener.
            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());

                AppLog.info(TAG, "sign in Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
                saveLocation(location);
                stopUpdates();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Stop using listeners to register network location updates and GPS updates
     */
    public void stopUpdates() {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
    }


    public final void saveLocation(Location location) {
        // -1 marks a call with no log record to update; lastLocation is then left unchanged as
        // well.
        if (logRecordId == -1) {
            return;
        }

        // Arguments go longitude first, then latitude; latitude 10.5 and longitude 20.25 become
        // Point2(20.25, 10.5).
        lastLocation = new Point2(location.getLongitude(), location.getLatitude());

        if(loginSuccess) {
            AppLog.info(TAG, "update db LoginSuccessLogTable location id=" + logRecordId);
            SuccessLoginDao.updateLocation(lastLocation, logRecordId);
        } else {
            AppLog.info(TAG, "update db LoginFailedLogTable location id=" + logRecordId);
            FailedLoginDao.updateLocation(lastLocation, logRecordId);
        }
    }

}
