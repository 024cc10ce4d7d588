/*
 * Shows a map with the user's position and a chat sender's position, and draws a driving route
 * between them. The sender's coordinates arrive in the intent. Once the map is ready, requestRoute
 * shows a loading dialog, starts location updates and takes a first position from the last known
 * fix or a fixed fallback. The route is drawn once, by whichever comes first of the first live fix
 * or a 5-second timeout: both need the dialog still showing, and the first one dismisses it. A
 * received message with lock level 2 is deleted locally and on the peer when the screen goes away.
 */
package ws.cysano.im.ui.chat.map;

import android.content.Context;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.chat3.SendMsgUtil;
import app.db2.ChatGroupMessageTable;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import util.Tracer;
import app.util.LoadingDialog;

import route.directions.DirectionsFetcher;

import java.util.ArrayList;

import org.w3c.dom.Document;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class GoogleMapV2RouteActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Raw "senderPosition" extra, expected as longitude, latitude and flag separated by commas.
     */
    public String senderPosition;
    public Double senderLatitude;
    public Double senderLongitude;
    public float senderFlag;
    public GoogleMap googleMap;

    public LoadingDialog progressDialog = null;
    public LatLng senderLatLng;

    public CameraPosition cameraPosition;

    public Location currentLocation;
    public LatLng myLatLng;

    public LocationManager locationManager;
    public String provider;

    public ChatGroupMessage chatMessage;
    /**
     * Set by the back button so that onStop does not repeat handleLockedMessage.
     */
    public boolean sendClicked = false;

    /**
     * Message 1 is the location timeout; it draws the route with the myLatLng from requestRoute
     * when no live fix came first.
     */
    public Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                if(progressDialog !=null && progressDialog.isShowing() && !isFinishing()){
                    progressDialog.dismiss();
                    drawRoute();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.google_map_route_layout);
        ((TextView)findViewById(ResourceIds2.title_text)).setText(getString(ResourceIds3.userLocationTitle));
        findViewById(ResourceIds2.common_back_btn).setOnClickListener(this);

        setupPlaceholder();

        // Bad extras end the screen before the map is requested, so onMapReady never runs for
        // them.
        if(!parseSenderPosition()){
            Tracer.info("GoogleMapV2RouteActivity",
                    "args error senderPos = " + senderPosition);
            this.finish();
            return;
        }
        SupportMapFragment supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(ResourceIds2.map_fragment);
        supportMapFragment.getMapAsync(this);
    }

    private void setupPlaceholder() {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (locationManager != null) {
            // Stops the updates requested with locationListener; without this the provider keeps
            // delivering to a finished activity.
            locationManager.removeUpdates(locationListener);
        }

        handleLockedMessage();
    }

    public final void handleLockedMessage() {
        if (chatMessage == null) {
            return;
        }

        // Only messages from others (isSelf 0) with lock level 2 are removed; own messages and
        // other levels are kept. It runs from the back button, from onStop unless back was
        // pressed, and from onDestroy.
        if (chatMessage.isSelf == 0 && chatMessage.lockLevel == 2) {
            // delete the locked message received from a friend
            ChatGroupMessageTable.deleteMessageByMsgId(chatMessage.jucoreMsgId, chatMessage.kexinId,
                    chatMessage.isSelf, this, chatMessage);
            // kexinId must be a numeric string, since Long.parseLong throws otherwise.
            SendMsgUtil.sendDeleteMsg(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
            // Result code 12 is set only after the deletion, so the caller can tell the message is
            // gone.
            setResult(12);

        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == ResourceIds2.common_back_btn) {
            handleLockedMessage();
            sendClicked = true;
            finish();

        }
    }

    public final boolean parseSenderPosition() {
        Bundle bundle = getIntent().getExtras();
        senderPosition = bundle.getString("senderPosition");
        chatMessage = (ChatGroupMessage) getIntent().getSerializableExtra("cgm");
        // Example: "10.5,20.25,1" gives latitude 20.25, longitude 10.5 and flag 1; a value without
        // exactly three parts returns false.
        String[] sourceStrArray = senderPosition.split(",");
        if(sourceStrArray == null || sourceStrArray.length != 3){
            return false;
        }else{
            senderLatitude = Double.parseDouble(sourceStrArray[1]);
            senderLongitude = Double.parseDouble(sourceStrArray[0]);
            // The flag is parsed as an int and stored in a float field.
            senderFlag = Integer.parseInt(sourceStrArray[2]);
            senderLatLng = new LatLng(senderLatitude, senderLongitude);
        }
        return true;
    }

    public final void startLocating(){
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(true);
        // The dialog is cancelable, and if the user cancels it, isShowing is false, so neither the
        // timeout nor a live fix draws the route.
        progressDialog.show();

        startLocationUpdates();

        // When no provider was found, startLocationUpdates has already called finish, and no
        // timeout is posted.
        if (provider == null) {
            return;
        }

        timeoutHandler.sendEmptyMessageDelayed(1, 5 * 1000);
    }


    public final void requestRoute() {
        startLocating();

        if (provider == null) {
            return;
        }

        // drawRoute uses the myLatLng captured here, unless the first fix arrives before the
        // timeout and replaces it.
        myLatLng = getCurrentLatLng();
    }

    public final void drawRoute(){
        // moveCamera clears the map first, so markers and lines from an earlier draw are removed.
        moveCamera(myLatLng);
        // The user's own position gets a red marker and the sender gets a green one.
        addMarker(myLatLng, false);
        addMarker(senderLatLng, true);

        // The main thread may not use the network: the directions are fetched on a thread of their
        // own, and the line is drawn back on the main thread.
        new Thread(() -> {
            DirectionsFetcher directionsFetcher = new DirectionsFetcher();
            Document doc = directionsFetcher.fetchDirections(myLatLng, senderLatLng, "driving");

            // A failed fetch leaves only the two markers, with no line and no message to the user.
            if (doc == null) {
                return;
            }

            ArrayList<LatLng> listDirections = directionsFetcher.parseSteps(doc);

            PolylineOptions lineOptions;
            // The line is red and 5 pixels wide, with one vertex per LatLng returned by
            // parseSteps, in order.
            lineOptions = new PolylineOptions().width(5).color(Color.RED);

            for (int i = 0; i < listDirections.size(); i++) {
                lineOptions.add(listDirections.get(i));
            }

            runOnUiThread(() -> googleMap.addPolyline(lineOptions));
        }).start();

    }

    public final void moveCamera(LatLng latLng) {
        googleMap.clear();
        // Centers on latLng at zoom 13, facing north and tilted 30 degrees.
        cameraPosition = new CameraPosition.Builder().target(latLng).zoom(13f).bearing(0.0f).tilt(30f).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public final void addMarker(LatLng latLng, boolean addColor) {
        MarkerOptions onlyMarkerOptions = new MarkerOptions();
        onlyMarkerOptions.position(latLng);
        if (addColor) {
            onlyMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        } else {
            onlyMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

        }
        googleMap.addMarker(onlyMarkerOptions);
    }

    public final void startLocationUpdates(){
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Tracer.info("LocationManager.GPS_PROVIDER", "LocationManager.GPS_PROVIDER is not useful");
        }

        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Tracer.info("LocationManager.NETWORK_PROVIDER", "LocationManager.NETWORK_PROVIDER is not useful");
        }

        Criteria criteria = createCriteria();
        // Passing true restricts the choice to enabled providers; the log lines above only record
        // disabled ones and don't stop the search.
        provider = locationManager.getBestProvider(criteria, true);

        Tracer.info("requestLocationUpdates provider", "provider = " + provider);

        if (provider == null) {
            this.finish();
            return;
        }

        // A minimum time and distance of zero ask for every update the provider produces.
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener);



    }

    /**
     * Asks for fine accuracy at low power with no cost, altitude or bearing; getBestProvider can
     * still return a provider that does not meet all of these when none does.
     */
    public final Criteria createCriteria() {
        Criteria mCriteria = new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        mCriteria.setAltitudeRequired(false);
        mCriteria.setBearingRequired(false);
        mCriteria.setCostAllowed(false);
        mCriteria.setPowerRequirement(Criteria.POWER_LOW);
        return mCriteria;
    }

    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                currentLocation = location;
                Tracer.info("log", "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());

                // Only the first fix while the dialog shows draws the route; later fixes just
                // update currentLocation.
                if(progressDialog !=null && progressDialog.isShowing() && !isFinishing()){
                    progressDialog.dismiss();
                    myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    drawRoute();
                }

            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status codes are only printed and don't change the provider or the route.
            switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                System.out.println("Network location out of service\n");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                System.out.println("Network location temporarily unavailable\n");
                break;
            case LocationProvider.AVAILABLE:
                System.out.println("Network location available again\n");
                break;
            }
        }
    };

    public final LatLng getCurrentLatLng(){
        if (currentLocation == null) {
            fetchLastKnownLocation(GoogleMapV2RouteActivity.this);
        }

        if (currentLocation != null) {
            return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            // With no fix at all, a fixed coordinate is stored in currentLocation and returned, so
            // later calls reuse it.
            currentLocation = new Location("network");
            currentLocation.setLatitude(31.9781161);
            currentLocation.setLongitude(118.7567787);

            return new LatLng(31.9781161, 118.7567787);
        }
    }

    public final Location fetchLastKnownLocation(Context context) {
        // The GPS last fix is preferred, and the network one is used only when GPS has none; both
        // may be null.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (currentLocation == null) {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return currentLocation;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the pending timeout and the dialog means a route not yet drawn will not be
        // drawn after the screen returns.
        dismissProgress();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!sendClicked) {
            handleLockedMessage();
        }
    }

    public final void dismissProgress(){
        if(timeoutHandler.hasMessages(1)){
            timeoutHandler.removeMessages(1);
        }

        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (googleMap == null) {
            Tracer.info("GoogleMapV2RouteActivity", "map null");
            this.finish();
            return;
        }

        // Turns on the map's own location layer, which needs location permission to be granted.
        googleMap.setMyLocationEnabled(true);
        requestRoute();
        if (provider == null) {
            Tracer.info("GoogleMapV2RouteActivity", "provider null");
            finish();
        }
    }
}
