/*
 * Finds the device location and downloads a static map image of it from the Google Static Maps
 * API, passing the image bytes to LocalCrypto with a timestamped cache path. start() registers the
 * location listener, shows the progress dialog and posts handler message 18 after 5000 ms. A
 * location fix that arrives while the dialog is showing replaces that delayed message with an
 * immediate one. The caller then runs updateCoordinates() and fetchMap(index), which share state
 * through the location, latitude/longitude, mapUrl and filePath fields. locationManager is only
 * assigned in requestLocationUpdates(), so start() must run before any last-known-location lookup.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.util.CMTracer;
import app.util.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationMapFetcher {
    public Activity activity;
    public Handler handler;
    public LocationManager locationManager;
    public LoadingDialog progressDialog = null;
    public Location location;

    public double latitude;
    public double longitude;
    /**
     * Street-level zoom used by buildMapUrl; a caller may change it before fetchMap to get a
     * different scale.
     */
    public int zoom = 13;
    public String mapUrl;
    /**
     * Set again by prepareOutputFile on every download, so after fetchMap returns true it holds
     * the path of the image just written.
     */
    public String filePath;

    public LocationMapFetcher(Activity activity, Handler handler, LoadingDialog progressDialog) {
        this.activity = activity;
        this.handler = handler;
        this.progressDialog = progressDialog;
    }

    public final void buildMapUrl() {
        // With latitude 1.5 and longitude 2.25 this gives "1.5,2.25", used both as the map centre
        // and as the marker position.
        String locationStr = new StringBuffer("").append(latitude).append(",").append(longitude).toString();

        StringBuffer sb = new StringBuffer("https://maps.googleapis.com/maps/api/staticmap");
        sb.append("?center=").append(locationStr);
        sb.append("&zoom=").append(zoom);
        // Requests an image 180 pixels wide and 100 pixels high.
        sb.append("&size=").append(180).append("x").append(100);
        // %7C is the URL-encoded '|' that separates the marker style from the marker position.
        sb.append("&markers=color:red%7C").append(locationStr);
        sb.append("&sensor=").append(false);
        mapUrl = sb.toString();
    }

    public final void prepareOutputFile() {
        String imageName, directory;

        directory = AppPaths.cacheDir;
        // The name is fourteen digits, year through second, plus ".dat", so two downloads within
        // the same second get the same path.
        imageName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()) + ".dat";
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(directory, imageName);
        // filePath, not the File object, is what downloadMapImage hands to LocalCrypto.
        filePath = directory + imageName;
    }

    public final Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // getBestProvider uses these criteria: fine accuracy, low power, no cost, and no altitude
        // or bearing.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    // Falls back to a fixed default position when no location is known
    public void updateCoordinates() {
        // location is normally filled by the listener; only when no fix has arrived is the last
        // known position queried.
        if (location == null) {
            findLastKnownLocation(activity);
        }
        if (location != null) {
            setCoordinates(location);
        } else {
            // Used only when neither the listener nor a last-known lookup gave a location.
            latitude = 31.9781161;
            longitude = 118.7567787;
        }
    }

    /**
     * Builds the map URL and downloads the map image.
     *
     * @return whether the download succeeded
     */
    public boolean fetchMap(int index) {
        // mapUrl is rebuilt from the current coordinates each time, so a later updateCoordinates()
        // shows up in the next fetch.
        buildMapUrl();
        boolean result = false;
        try {
            downloadMapImage(index);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public final Location findLastKnownLocation(Context context) {
        // GPS is tried first and the network provider second; the result stays null when neither
        // has a cached fix.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public void start() {
        requestLocationUpdates();
        progressDialog.show();
        // The delayed message 18 ends the wait after 5 seconds if no location update arrives
        // sooner.
        handler.sendEmptyMessageDelayed(18, 5000);
    }

    public final byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Reads in 1024-byte chunks until read() returns -1; a 2500-byte body arrives as 1024,
        // 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outStream.toByteArray();
    }

    public final void requestLocationUpdates() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            CMTracer.debug("LocationManager.GPS_PROVIDER", "LocationManager.GPS_PROVIDER is not useful");
        }
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!networkEnabled) {
            CMTracer.debug("LocationManager.NETWORK_PROVIDER", "LocationManager.NETWORK_PROVIDER is not useful");
        }
        // With enabledOnly true, getBestProvider returns null when no enabled provider meets the
        // criteria, and the network provider is then requested anyway.
        String providerName = locationManager.getBestProvider(createCriteria(), true);
        CMTracer.debug("requestLocationUpdates provider", "provider = " + providerName);
        if (providerName == null) {
            providerName = LocationManager.NETWORK_PROVIDER;
        }
        // Minimum interval 500 ms and minimum distance 0 m, so fixes are reported at most every
        // half second even when the device is still.
        locationManager.requestLocationUpdates(providerName, 500, 0, locationListener);
    }

    public void stop() {
        // Before start() there is no manager and nothing to unregister.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public final void downloadMapImage(int index) throws IOException {
        prepareOutputFile();
        URL url = new URL(mapUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            InputStream inputStream = connection.getInputStream();
            try {
                byte[] data = readStream(inputStream);
                LocalCrypto localCrypto = new LocalCrypto();
                // The raw bytes go to LocalCrypto together with filePath and index; this class
                // writes no file itself.
                localCrypto.encryptThumbToFileWithIndex(data, filePath, index);
            } finally {
                inputStream.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every non-null fix is stored, but the handler is only signalled while the progress
            // dialog is showing.
            if (location != null) {
                LocationMapFetcher.this.location = location;
                CMTracer.debug("log", "Location changed : " + "Lat: " + location.getLatitude() + " " + "Lng: " + location.getLongitude());
                if (progressDialog.isShowing()) {
                    // Dropping the pending delayed message keeps the handler from getting message
                    // 18 a second time when the 5-second timer expires.
                    if (handler.hasMessages(18)) {
                        handler.removeMessages(18);
                    }
                    handler.sendEmptyMessage(18);
                }
            }
        }

        @Override
        public void onProviderDisabled(String s) {}

        @Override
        public void onProviderEnabled(String s) {}

        @Override
        public void onStatusChanged(String s, int status, Bundle bundle) {
            // Status changes are only printed; they do not affect the stored location or the
            // handler.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE: {
                    System.out.println("Network location out of service\n");
                    break;
                }
                case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                    System.out.println("Network location temporarily unavailable\n");
                    break;
                }
                case LocationProvider.AVAILABLE: {
                    System.out.println("Network location available again\n");
                    break;
                }
            }
        }
    };

    public final void setCoordinates(Location location) {
        // A null location leaves the previous coordinates in place.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }
}
