/*
 * Drives a location check for resetting the super password: it shows the user's position on a
 * Google map or a fallback layout, snaps that position to a grid of 0.0018-degree cells, and sends
 * the cell indexes to the client instance for checking. A network LocationListener delivers the
 * first fix, which is saved on the application object and drawn on the map, after which the retry
 * button appears and starts either a ping, connect and send sequence (first attempt) or a direct
 * checkLocation call. Results come in through a broadcast receiver that is registered only between
 * onResume and onPause, and through LocationHandler messages: 5 ends the loading wait, 6 carries a
 * coordinate-conversion reply, and 100000 a connection indication. A failed check is retried once
 * through a web coordinate-conversion service. A successful check opens the second reset screen,
 * and its RESULT_OK finishes this one too.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import app.core2.AppSession;

import app.network.NetworkUtil;

import app.superpassword.SuperPasswordUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import app.dialog2.MessageDialog;

import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.CMTracer;
import app.util.SoftKeyboardUtil;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.my_account.view.MapRectView;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;

import app.resources.ArrayIds;
import resources.LayoutIds;
import app.resources.ResourceIds3;
import resources.ViewIds;

/**
 * Acts as the click listener for the three buttons wired in onCreate and as the map callback
 * passed to getMapAsync in initData.
 */
public class ReSetSuperPasswordVeryifyLocationActivity extends BaseGoogleMapActivity implements View.OnClickListener, OnMapReadyCallback {

    public TextView titleView;
    public KexinApp app;
    public Jucore jucore;
    public IClientInstance clientInstance;
    public RelativeLayout mapLayout;
    public RelativeLayout fallbackLayout;
    public MapRectView rectView;
    public MapRectView distanceView;
    public GoogleMap googleMap; // null until onMapReady delivers a map
    public CameraPosition cameraPosition;

    public TextView hintView;
    public LoadingDialog progressDialog = null;
    public AppSession settings = null;

    public String fromSource;
    public boolean pending = false;

    /**
     * Overwritten in initData with the phone country code of the SIM.
     */
    public String email = "";
    /**
     * Index of the security question picked in SelectSecurityQuestionActivity, kept as a decimal
     * string; while it is null or empty, onClick passes -1 to the picker.
     */
    public String selectedIndex;
    public LocationManager locationManager;
    public String gpsHint;

    /**
     * Set from the "search" extra. In this mode the map centres on searchLatitude/searchLongitude
     * (0.0 when those extras are absent) instead of a device fix, and the listener only reveals
     * the retry button once.
     */
    public boolean searchMode;
    public double searchLatitude;
    public double searchLongitude;
    public final int modeNone = 0;
    public final int modeOne = 1;
    public final int modeTwo = 2;
    public final int modeThree = 3;
    public final int modeFour = 4;
    public final int modeFive = 3;
    /**
     * True between a first-attempt click and the connection indication; LocationHandler sends the
     * secure info only while it is set and clears it, so a repeated indication sends nothing.
     */
    public boolean pinging = false;
    /**
     * Counts ping failures in handleLocationTimeout; nothing in this class resets it.
     */
    public int retryCount = 0;
    public final int gpsTimeoutCode = 9;
    /**
     * Allows one coordinate-conversion retry per failed check: the receiver sets it before calling
     * convertCoordinates, so a second failure goes to showGpsFailure. onRestart clears it again.
     */
    public boolean locationFailed = false;
    public boolean restarted = false;
    /**
     * Makes the normal-mode listener branch run once: it is cleared after the first non-null fix,
     * and updates are then removed.
     */
    public boolean firstFix = true;
    public boolean ready = true;
    /**
     * Search-mode counterpart of firstFix: only the first callback reveals the retry button.
     */
    public boolean locationEnabled = true;
    public String[] optionNames;

    /**
     * Must run after initViews, which assigns settings, titleView and both layouts read here. The
     * map is shown only when FileUtils reports maps available, the channel is one of the two names
     * and the locale country is not CN; the other two branches switch to the fallback layout; and
     * when maps are unavailable neither layout is changed.
     */
    private void initData() {
        app = (KexinApp) getApplication();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        optionNames = this.getResources().getStringArray(ArrayIds.option_names);
        String countryCode = PhoneSmsUtil.getSimCountry(this).phoneCode;
        email = countryCode;

        // The title reflects whether a super-password process is active, but only when the session
        // has notifications on; otherwise the title set in initViews stays.
        if (settings.isNotificationOn) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                titleView.setText(getResources().getString(ResourceIds3.flagged_title_active));
            } else {
                titleView.setText(getResources().getString(ResourceIds3.flagged_title));
            }
        }

        if (FileUtils.isMapAvailable(this)) {
            String channel = FileUtils.getChannel(this);
            if (channel.equals("GooglePlay") || channel.equals("sanxing")) {
                if ("CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {
                    showFallbackLayout();
                } else {
                    mapLayout.setVisibility(View.VISIBLE);
                    fallbackLayout.setVisibility(View.GONE);
                    // getMapAsync calls onMapReady on this activity, which starts the location
                    // updates; until then googleMap stays null.
                    final SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.baidu_map);
                    fragment.getMapAsync(this);
                    // Also schedules message 5 five seconds out, which ends the wait through
                    // cancelLocating if no fix has done so earlier.
                    showLoading();
                }
            } else {
                showFallbackLayout();
            }
            FileUtils.isMapAvailable(this);
        }
    }

    /**
     * Registered in onResume and removed in onPause, so result broadcasts sent while the activity
     * is paused are not handled here.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION");
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, filter);
    }

    /**
     * Handles the outcome of a location check. errCode defaults to -1 when the extra is missing,
     * which counts as a failure. A failure while online triggers one conversion retry, guarded by
     * locationFailed; a second failure, or any failure while offline, shows the
     * verification-failed dialog. Success ends the loading wait and opens
     * ReSetSuperPasswordSecondActivity with request code 2.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION".equals(action)) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode != 0) {
                    if (NetworkUtil.isConnected(ReSetSuperPasswordVeryifyLocationActivity.this)
                            && !ReSetSuperPasswordVeryifyLocationActivity.this.locationFailed) {
                        ReSetSuperPasswordVeryifyLocationActivity.this.locationFailed = true;
                        convertCoordinates();
                    } else {
                        showGpsFailure();
                    }
                } else {
                    cancelLocating();
                    Intent aIntent = new Intent(ReSetSuperPasswordVeryifyLocationActivity.this, ReSetSuperPasswordSecondActivity.class);
                    startActivityForResult(aIntent, 2);
                }
            }
        }
    };

    /**
     * Must run before initData, because it creates the session object and the loading dialog those
     * steps use. Title precedence runs from the default title, to the modify-password title when
     * launched with from="modifypwd", to whatever initData may set afterwards.
     */
    private void initViews() {
        Intent intent = getIntent();
        settings = AppSession.getOrCreateInstance(this);

        titleView = (TextView) findViewById(ViewIds.title);
        titleView.setText(ResourceIds3.verify_location_title);
        fromSource = intent.getStringExtra("from");

        hintView = (TextView) findViewById(ViewIds.greeting_text);
        hintView.setText(ResourceIds3.verify_location_hint);
        if ("modifypwd".equals(fromSource)) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                titleView.setText(getString(ResourceIds3.modify_password_title_active));
            } else {
                titleView.setText(getString(ResourceIds3.modify_password_title));
            }
        }

        gpsHint = intent.getStringExtra("gpshint");
        // The search coordinates are read only when the "search" extra is true; otherwise both
        // stay 0.0.
        searchMode = intent.getBooleanExtra("search", false);
        if (searchMode) {
            searchLatitude = intent.getDoubleExtra("latitude", 0.0d);
            searchLongitude = intent.getDoubleExtra("longitude", 0.0d);
        }
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(ResourceIds3.loading));

        mapLayout = (RelativeLayout) findViewById(ViewIds.rl_home_location_map_layout);
        fallbackLayout = (RelativeLayout) findViewById(ViewIds.rl_home_location_fallback_layout);
        rectView = (MapRectView) findViewById(ViewIds.rv_map_rect);
        distanceView = (MapRectView) findViewById(ViewIds.rl_distance);
    }


    /**
     * requestWindowFeature has to come before setContentView, as the platform requires, and the
     * views must exist before the listeners are attached and initViews looks them up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.re_set_super_password_verify_location);
        findViewById(ViewIds.tv_reset_password_sec_que).setOnClickListener(this);
        findViewById(ViewIds.rl_reset_password_verify_location_cancel).setOnClickListener(this);
        findViewById(ViewIds.rl_get_location_again).setOnClickListener(this);
        initViews();
        initData();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        if (map != null) {
            // Sets both zoom fields to 14 before the listener below uses currentZoom as its
            // snap-back target.
            useCloseZoom();
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            requestNetworkLocation();
            // Example: pinching to zoom 17 animates back to currentZoom, which is 14 unless debug
            // mode has changed it. Inside 13..16 nothing happens unless MapRectView.debugMode is
            // on; then the zoom is stored and the camera target is redrawn as a location.
            // showLocationOnMap turns debug mode off.
            this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    float zoom = position.zoom;
                    // zoom levels outside 13..16 are pulled back to the current zoom
                    if (!(zoom < 13f) && !(zoom > 16f)) {
                        if (MapRectView.debugMode) {
                            ReSetSuperPasswordVeryifyLocationActivity.this.currentZoom = zoom;
                            ReSetSuperPasswordVeryifyLocationActivity.this.defaultZoom = position.zoom;
                            LatLng target = position.target;
                            Location location = new Location(LocationManager.GPS_PROVIDER);
                            location.setLatitude(target.latitude);
                            location.setLongitude(target.longitude);
                            ReSetSuperPasswordVeryifyLocationActivity.this.showLocation(location);
                        }
                        return;
                    }
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(ReSetSuperPasswordVeryifyLocationActivity.this.currentZoom));
                }
            });
            // Search mode draws the given point at once instead of waiting for a device fix.
            if (searchMode) {
                showSearchLocation();
            }
            return;
        }
        showFallbackLayout();
    }

    /**
     * Hides the map and still starts the five-second loading wait, so cancelLocating runs later
     * and shows error 9 if no location was saved.
     */
    public final void showFallbackLayout() {
        fallbackLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.GONE);
        showLoading();
    }

    /**
     * Replaces progressDialog with a new cancelable dialog; message 5 is posted after 5000 ms and
     * goes to cancelLocating.
     */
    public final void showLoading() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading...");
        handler.sendEmptyMessageDelayed(5, 5000);
    }

    /**
     * Stops network updates and clears locationManager. The unregister is wrapped because onPause
     * has normally removed the receiver already, and a second unregisterReceiver throws
     * IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(networkListener);
            locationManager = null;
        }
        try {
            unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException e) {
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any branch runs.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == ViewIds.rl_get_location_again) {
                CMTracer.info("ReSetSuperPasswordVeryifyLocationActivity", "On click reset super password verify location next step");
            String channel = FileUtils.getChannel(this);
            if (channel.equals("GooglePlay") || channel.equals("sanxing")) {
                if ("CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {
                }
            }

            // A lastLatitude of 0 means no fix has been saved yet, because saveLocation yields a
            // cell index of at least 1 for any latitude above -90.
            app = (KexinApp) getApplication();
            if (app.lastLatitude == 0) {
                showErrorDialog(9);
                return;
            }
            CMTracer.info("ReSetSuperPasswordVeryifyLocationActivity", "ResetSuperPasswordVerifyLocationActivity location latitude X:" + app.lastLatitude + "ResetSuperPasswordVerifyLocationActivity location longitude Y:"
                    + app.lastLongitude);

            // userStatus 0 means no connection has been made in this session. In that case the
            // client pings and connects, and the secure info is sent once the connection
            // indication arrives; otherwise the saved cell indexes are checked directly.
            if (isFirstAttempt()) {
                pinging = true;
                pingAndConnect();
            } else {
                // The session's email field receives the selected question index string, which may
                // be null, before the check.
                settings.email = selectedIndex;
                progressDialog.show();
                verifyLocation(app.lastLatitude, app.lastLongitude);
            }
        } else if (id == ViewIds.rl_reset_password_verify_location_cancel) {
            finish();
        } else if (id == ViewIds.tv_reset_password_sec_que) {
            // Opens the question picker with request code 3, passing the current selection or -1.
            Intent intent = new Intent (this, SelectSecurityQuestionActivity.class);
            intent.putExtra("index", !StringHelper.isEmpty(selectedIndex) ? Integer.valueOf(selectedIndex) : -1);
            this.startActivityForResult(intent, 3);
        }
    }


    /**
     * Null-safe wrapper used by the listener and by the debug branch of the camera listener.
     */
    private void showLocation(Location location) {
        if (location == null) {
            Toast.makeText(ReSetSuperPasswordVeryifyLocationActivity.this, "Location Failed", Toast.LENGTH_SHORT).show();
        } else {
            showLocationOnMap(location);
        }
    }

    public final void useCloseZoom() {
        defaultZoom = 14f;
        currentZoom = 14f;
    }

    /**
     * Stores grid-cell indexes, not degrees: each coordinate is shifted to be non-negative,
     * divided into 0.0018-degree cells and rounded up. Example: latitude 31.2304 gives
     * ceil(121.2304 / 0.0018) = ceil(67350.22) = 67351, and longitude 121.4737 gives ceil(301.4737
     * / 0.0018) = 167486. These indexes are what verifyLocation and sendSecureInfo send.
     */
    public final void saveLocation(Location loc) {
        KexinApp app = (KexinApp) getApplication();
        app.lastLatitude = Math.ceil((loc.getLatitude() + 90) / 0.0018);
        app.lastLongitude = Math.ceil((loc.getLongitude() + 180) / 0.0018);

    }

    /**
     * Pixel distances of 25 or less are ignored, so the overlay keeps its previous value.
     */
    public final void updateDistance(int distance, MapRectView v) {
        if (v != null && distance > 25) {
            v.setDistance(distance);
            v.invalidate();
        }
    }

    /**
     * Builds a Location from the search extras, so the same snapping and saving apply as for a
     * device fix.
     */
    public final void showSearchLocation() {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(searchLatitude);
        loc.setLongitude(searchLongitude);
        showLocationOnMap(loc);
    }

    /**
     * Projects the corners to screen points. Screen y grows downward, so southeast's y minus
     * northeast's y is the square's height in pixels, and half of it goes to distanceView.
     * Requires googleMap to be non-null.
     */
    public final void drawViewport(LatLng northeast, LatLng southeast, LatLng southwest, LatLng northwest) {
        Projection projection = this.googleMap.getProjection();
        android.graphics.Point p1, p2, p3, p4;

        if (projection != null) {
            p1 = projection.toScreenLocation(northeast);
            p2 = projection.toScreenLocation(southeast);
            p3 = projection.toScreenLocation(southwest);
            p4 = projection.toScreenLocation(northwest);

            int distance = (p2.y - p1.y) / 2;
            updateDistance(distance, distanceView);
        } else {
            CMTracer.info("ReSetSuperPasswordVeryifyLocationActivity", "google projection null");
        }
    }

    /**
     * Each type builds its own dialog: 9 no saved location, 3 verification failed, 5 connect
     * failed, 6 network error after repeated ping failures; 0, 1, 2 and 4 have dialogs as well,
     * and any other value shows nothing.
     */
    public void showErrorDialog(int type) {
        MessageDialog dialog;
        switch (type) {
            case 6:
                dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.network_error_title);
                dialog.showMessage(ResourceIds3.network_error_message);
                dialog.setConfirmButton(ResourceIds3.ok, null);
                dialog.setCancelButton(ResourceIds3.network_error_button, null);
                dialog.show();
                break;
            case 5:
                dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.connect_fail_title);
                dialog.showMessage(ResourceIds3.connect_fail_message);
                dialog.setExtraButton(ResourceIds3.ok, null);
                dialog.show();
                break;
            case 3:
                dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.verify_failed_title);
                dialog.showMessageText( getString(ResourceIds3.verify_failed_message));
                dialog.setExtraButton(ResourceIds3.ok, null);
                dialog.show();
                break;
            case 9:
                dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.dialog_title_error);
                dialog.showMessage(ResourceIds3.location_unavailable_message);
                dialog.setExtraButton(ResourceIds3.ok, null);
                dialog.show();
                break;
            case 0:
                dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.dialog_title_error);
                dialog.showMessageText("Email not found");
                dialog.setExtraButton(ResourceIds3.ok, null);
                dialog.show();
                break;
            case 1:
                dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.dialog_title_error);
                dialog.showMessageText("supper password qas not set");
                dialog.setExtraButton(ResourceIds3.ok, null);
                dialog.show();
                break;
            case 4:
                dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.limit_title);
                // The limit message is formatted with "24" as its argument.
                dialog.showMessageText(getString(ResourceIds3.limit_message_hours, "24"));
                dialog.setExtraButton(ResourceIds3.limit_button,  null);
                dialog.show();
                break;
            case 2:
                dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.verify_failed_title);
                dialog.showMessageText( getString(ResourceIds3.verify_error_message));
                dialog.setExtraButton(ResourceIds3.ok, null);
                dialog.show();
                break;
        }
    }


    /**
     * Revealed only after a fix, or after the first search-mode callback; onClick treats this
     * button as the next step.
     */
    public final void showRetryButton() {
        findViewById(ViewIds.rl_get_location_again).setVisibility(View.VISIBLE);
    }

    /**
     * Snaps the point to the upper corner of its 0.0018-degree cell, saves the cell indexes and
     * centres the camera half a cell back, on the cell's middle. Example: latitude 31.2304 falls
     * in cell 67351, so dY = 67351 * 0.0018 - 90 = 31.2318, and the camera targets 31.2309.
     * Requires googleMap to be non-null.
     */
    public final void showLocationOnMap(Location location) {
        double dX;
        double dY;

        if (location == null) {
            Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
            return;
        }

        // Removes earlier overlays before redrawing.
        googleMap.clear();

        if (location != null) {
            dX = Math.ceil((location.getLongitude() + 180) / 0.0018) * 0.0018 - 180;
            dY = Math.ceil((location.getLatitude() + 90) / 0.0018) * 0.0018 - 90;
        } else {
            dX = 0;
            dY = 0;
        }

        saveLocation(location);
        // Turns debug mode off, so later camera moves only clamp the zoom.
        MapRectView.debugMode = false;

        cameraPosition = new CameraPosition.Builder().target(new LatLng(dY - 0.0009, dX - 0.0009)).zoom(defaultZoom).bearing(0).tilt(30).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The square reaches one cell above and right of the snapped corner and two cells below
        // and left of it: three cells (0.0054 degrees) per side, centred on the camera target.
        drawViewport(new LatLng(dY + 0.0018, dX + 0.0018), new LatLng(dY - 0.0018 * 2, dX + 0.0018), new LatLng(dY - 0.0018 * 2, dX - 0.0018 * 2),
                new LatLng(dY + 0.0018, dX - 0.0018 * 2));
    }

    /**
     * Sends cell indexes, not degrees, as decimal strings (67351.0 becomes "67351.0"), together
     * with the MD5 of the session name. A client user id of 0 falls back to the session's
     * lastTimestamp.
     */
    public final void verifyLocation(double latitude, double longitude) {
        AppSession settings = AppSession.getInstance();

        String emailMd5 = clientInstance.MD5Digest(settings.name);
        String locationX = String.valueOf(latitude);

        String locationY = String.valueOf(longitude);

        long userId = clientInstance.GetUserID();
        if (userId == 0) {
            userId = settings.lastTimestamp;
        }

        CMTracer.info("verifyLocation", "emailMd5:" + emailMd5 + " latitude:" + locationX + " longitude:" + locationY + " userId:" + userId);
        clientInstance.checkLocation(0, 18, emailMd5, locationX, locationY, userId);
    }


    /**
     * Runs after a successful connect on a first attempt. It sends the MD5 of the session name,
     * the saved cell indexes as strings and the JSON from buildSecureQasJson, which is null if
     * building it failed, with the same user-id fallback as verifyLocation.
     */
    private void sendSecureInfo() {
        KexinApp application = (KexinApp) getApplication();
        AppSession settings = AppSession.getInstance();

        String emailMd5 = clientInstance.MD5Digest(settings.name);
        String locationX = String.valueOf(application.lastLatitude);
        String locationY = String.valueOf(application.lastLongitude);

        String secureQAs = buildSecureQasJson();

        long userId = clientInstance.GetUserID();
        if (userId == 0) {
            userId = settings.lastTimestamp;
        }

        CMTracer.info("GetSecureteCookieInfo", "emailMd5:" + emailMd5 + " latitude:" + locationX + " longitude:" + locationY
                + " userId:" + userId);
        clientInstance.GetSuperPasswordSecureInfo(0, 8, emailMd5, locationX, locationY, secureQAs, userId);
    }

    private boolean isFirstAttempt() {
        return settings.userStatus == 0;
    }

    /**
     * Sets userStatus to 3 while pinging, then to 1 once connecting to the server and port
     * returned by Ping(12000). Ping returns its response directly, so the click handler waits for
     * it. Codes -1 and -2 count as a failed attempt; any other non-zero code leaves userStatus at
     * 3 and shows nothing.
     */
    private void pingAndConnect() {
        AppSession settings = AppSession.getInstance();
        settings.userStatus = 3;
        PingRespond ping = clientInstance.Ping(12000);
        switch (ping.errorCode) {
            case 0:
                settings = AppSession.getInstance();
                settings.userStatus = 1;
                clientInstance.Connect(ping.bestServerPing, ping.nPort);
                break;
            case -1:
            case -2:
                handleLocationTimeout();
                break;
        }
    }

    /**
     * Example: the first and second failures show the connect-failed dialog (5). The third sets
     * userStatus to 4 and shows the network-error dialog (6), and so does every later failure
     * while retryCount keeps growing.
     */
    private void handleLocationTimeout() {
        if (this.isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        retryCount++;
        if (retryCount > 2) {
            AppSession settings = AppSession.getInstance();
            settings.userStatus = 4;
            showErrorDialog(6);
        } else {
            showErrorDialog(5);
        }
    }

    /**
     * Used only to pick and log the best enabled provider; requestNetworkLocation asks the network
     * provider for updates whatever this picks.
     */
    private Criteria buildCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    @SuppressWarnings("unchecked")
    private String buildSecureQasJson() {
        AppSession settings = AppSession.getInstance();
        List list = new ArrayList();
        String jsonString = null;
        try {
            JSONObject item = new JSONObject();
            item.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(settings.email)));
            item.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(settings.phoneNumber)));

            list.add(item);

            JSONArray json = new JSONArray();
            json.addAll(list);

            jsonString = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, here the
     * main thread, so messages from the conversion thread are handled on the UI thread.
     */
    public Handler handler = new LocationHandler(this);

    /**
     * Static and holding a SoftReference, so queued messages do not keep the activity strongly
     * reachable; a message that arrives after the activity is collected or while it is finishing
     * is dropped.
     */
    public static class LocationHandler extends Handler {

        SoftReference<ReSetSuperPasswordVeryifyLocationActivity> activityRef;

        public LocationHandler(ReSetSuperPasswordVeryifyLocationActivity activity) {
            activityRef = new SoftReference<ReSetSuperPasswordVeryifyLocationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReSetSuperPasswordVeryifyLocationActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Expects a ClientConnectedIndication under the "connect" key; only a zero result
                // during a pending first attempt sends the secure info.
                case 100000:
                    Bundle data = msg.getData();
                    ClientConnectedIndication connectInd = (ClientConnectedIndication) data.getSerializable("connect");
                    if (connectInd.result != 0) {
                        // Connecting failed, cannot send request now
                        break;
                    }
                    if (activity.pinging) {
                        activity.pinging = false;
                        activity.sendSecureInfo();
                    }
                    break;
                // Ends the loading wait; it is posted five seconds after showLoading, or at once
                // when a fix arrives while the dialog is showing.
                case 5:
                    activity.cancelLocating();
                    break;
                case 8:
                    activity.showGpsFailure();
                    break;

                // Carries the conversion service's response body. Its "locations" value is read as
                // longitude,latitude, re-snapped to cell indexes and checked again. Example:
                // "121.4800,31.2400" gives latitude cell ceil(121.24 / 0.0018) = 67356 and
                // longitude cell ceil(301.48 / 0.0018) = 167489. A value without a comma is
                // ignored, and parse errors are printed with nothing sent.
                case 6:
                    String ret = (String) msg.obj;
                    try {
                        org.json.JSONObject resultObj = new org.json.JSONObject(ret);
                        String result = (String) resultObj.get("locations");
                        if (!StringHelper.isEmpty(result) && result.contains(",")) {
                            String[] location = result.split(",");
                            double dX = Double.parseDouble(location[0]);
                            double dY = Double.parseDouble(location[1]);

                            activity.app.lastLatitude = Math.ceil((dY + 90) / 0.0018);
                            activity.app.lastLongitude = Math.ceil((dX + 180) / 0.0018);

                            activity.verifyLocation(activity.app.lastLatitude, activity.app.lastLongitude);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Ends the loading wait: drops a pending message 5, dismisses the dialog and, if no location
     * has been saved, shows error 9. onPause calls it too, so leaving the screen before a fix
     * arrives shows that dialog.
     */
    private void cancelLocating() {
        if (handler != null && handler.hasMessages(5)) {
            handler.removeMessages(5);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        KexinApp app = (KexinApp) getApplication();
        if (app.lastLatitude == 0) {
            showErrorDialog(9);
        }
    }

    /**
     * Ends the wait first, then shows the verification-failed dialog (3).
     */
    public final void showGpsFailure() {
        cancelLocating();
        showErrorDialog(3);
    }

    public final LocationListener networkListener = new LocationListener() {
        // In normal mode only the first non-null fix is used. Updates are removed, the delayed
        // message 5 is replaced by an immediate one if the dialog is showing, the cell indexes are
        // saved and the map is redrawn when it exists. In search mode the fix itself is ignored
        // apart from revealing the retry button once.
        public void onLocationChanged(Location loc) {
            if (ReSetSuperPasswordVeryifyLocationActivity.this.searchMode) {
                if (!ReSetSuperPasswordVeryifyLocationActivity.this.locationEnabled) {
                    return;
                }
                ReSetSuperPasswordVeryifyLocationActivity.this.locationEnabled = false;
                showRetryButton();
            } else if (loc != null && firstFix) {
                showRetryButton();
                firstFix = false;
                if (loc != null && ReSetSuperPasswordVeryifyLocationActivity.this.locationManager != null){
                    ReSetSuperPasswordVeryifyLocationActivity.this.locationManager.removeUpdates(ReSetSuperPasswordVeryifyLocationActivity.this.networkListener);
                }
                if (ReSetSuperPasswordVeryifyLocationActivity.this.progressDialog != null && ReSetSuperPasswordVeryifyLocationActivity.this.progressDialog.isShowing()) {
                    if (ReSetSuperPasswordVeryifyLocationActivity.this.handler.hasMessages(5)) {
                        ReSetSuperPasswordVeryifyLocationActivity.this.handler.removeMessages(5);
                    }
                    ReSetSuperPasswordVeryifyLocationActivity.this.handler.sendEmptyMessage(5);
                }

                saveLocation(loc);
                if (googleMap != null) {
                    showLocation(loc);
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        // Re-registers the network provider with a 500 ms minimum interval and 0 m minimum
        // distance on every status change, then prints the new status.
        public void onStatusChanged(String provider, int status, Bundle extras) {
            ReSetSuperPasswordVeryifyLocationActivity.this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, ReSetSuperPasswordVeryifyLocationActivity.this.networkListener);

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


    /**
     * Both start at 15 and onMapReady lowers them to 14. currentZoom is the zoom the camera snaps
     * back to, and defaultZoom the one used when centring on a location.
     */
    public float defaultZoom = 15f;
    public float currentZoom = 15f;

    /**
     * Updates are requested only when the network provider exists and is enabled; otherwise no fix
     * arrives, and the loading wait ends through message 5 with error 9.
     */
    private void requestNetworkLocation() {
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(buildCriteria(), true);
        CMTracer.info("requestLocationUpdates provider", "provider = " + provider);

        boolean hasNetWorkProvider = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        if (hasNetWorkProvider && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, networkListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (requestCode == 2) {
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 3:
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        String lastQue = data.getStringExtra("question");
                        if (!StringHelper.isEmpty(lastQue)) {
                            selectedIndex = "" + data.getIntExtra("index", -1);
                            break;
                        }
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void onPause() {
        try {
            unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException e) {
        }
        SoftKeyboardUtil.hideKeyboard(ReSetSuperPasswordVeryifyLocationActivity.this);
        cancelLocating();
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (locationFailed) {
            locationFailed = false;
        }
        if (restarted) {
            restarted = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerResultReceiver();
    }

    /**
     * Requires a saved location. The request runs on a new thread: a non-empty response is posted
     * to the handler as message 6, and an empty one ends the flow with no dialog. Example: cells
     * 167486 and 67351 send roughly "121.4748,31.2318".
     */
    public final void convertCoordinates() {
        final StringBuffer url = new StringBuffer(
                "https://restapi.amap.com/v3/assistant/coordinate/convert?locations=");
        // Longitude goes before latitude, matching the order handler case 6 reads back. The saved
        // cell indexes go back to degrees, at the cell corner showLocationOnMap snaps to.
        url.append(app.lastLongitude * 0.0018 - 180);
        url.append(",");
        url.append(app.lastLatitude * 0.0018 - 90);
        url.append("&coordsys=baidu&output=json&key=YOUR_AMAP_API_KEY");
        new Thread(new Runnable() {

            @Override
            public void run() {
                String ret = FileUtils.httpGet(url.toString());
                if (!StringHelper.isEmpty(ret)) {
                    if (ReSetSuperPasswordVeryifyLocationActivity.this.handler != null) {
                        Message msg = ReSetSuperPasswordVeryifyLocationActivity.this.handler.obtainMessage();
                        msg.obj = ret;
                        msg.what = 6;
                        ReSetSuperPasswordVeryifyLocationActivity.this.handler.sendMessage(msg);
                    }
                }
            }
        }).start();

    }

}
