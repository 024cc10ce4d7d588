/*
 * Shows a Google map for a chat location message, in one of two modes chosen by the "from" extra.
 * With no "from", it asks for one device location fix and waits up to five seconds behind a
 * loading dialog before marking it; the snapshot button then captures the map, crops its centre,
 * writes it encrypted to a timestamped file, and returns that path plus a "lng,lat,zoom" string to
 * the caller. With "from" set, it parses "lng,lat" from that extra and only displays it. The
 * handler links the asynchronous steps: message 1 ends the wait and draws the location, and
 * message 2 delivers the result once the snapshot is saved. When the screen is left by back or by
 * stop, a received message with lock level 2 is deleted locally and remotely.
 */
package ws.cysano.im.ui.chat.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.chat.support.PhotoUtil;
import app.chat3.SendMsgUtil;
import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.ChatGroupMessageTable;
import app.profile.MediaRecord;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.LoadingDialog;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;

public class GoogleMapV2Activity extends BaseGoogleMapActivity implements OnClickListener, OnMapReadyCallback {

    /**
     * Signed-in user from AppSession; its recordId keys the encryption of the snapshot file.
     */
    public MediaRecord user;
    /**
     * Path of the latest snapshot file, set by createMapFilePath and returned to the caller as the
     * "mapPath" extra.
     */
    public String mapPath;

    /**
     * Location to display, as "lng,lat" with longitude first; null means this screen picks the
     * device's own location.
     */
    public String from;
    /**
     * When non-empty, the title shows the share text; otherwise the title is hidden.
     */
    public String fromActivity;
    /**
     * Message id from the intent, -1 when absent; it is handed to the delete receiver.
     */
    public long msgId;

    public Intent intent;
    public RelativeLayout mapLayout;
    public View mapPanelView;
    public ImageView sendButton;

    public GoogleMap map;
    public MarkerOptions markerOptions;
    public CameraPosition cameraPosition;
    /**
     * Latest fix from the listener, or the location parsed from "from"; while it is null,
     * returnLocationResult treats the request as failed.
     */
    public Location location;
    public LocationManager locationManager;
    public LoadingDialog progressDialog = null;
    public MsgDeleteBroadcastReceiver msgDeleteReceiver;
    /**
     * Set when the back button finishes the activity, so onStop does not run handleLockedMessage a
     * second time.
     */
    public boolean isClosing = false;

    public ChatGroupMessage chatGroupMessage;

    /**
     * Acts only in display mode and only with a message passed in. A message from someone else
     * (isSelf 0) with lockLevel 2 is removed from the local table, a delete request goes out with
     * kexinId parsed as a long, and result code 12 is set for the caller.
     */
    private void handleLockedMessage() {
        if (from != null && chatGroupMessage != null) {
            if (chatGroupMessage.isSelf == 0 && chatGroupMessage.lockLevel == 2) {
                ChatGroupMessageTable.deleteMessageByMsgId(chatGroupMessage.jucoreMsgId,
                        chatGroupMessage.kexinId, chatGroupMessage.isSelf,
                        GoogleMapV2Activity.this, chatGroupMessage);
                //发送删除请求
                SendMsgUtil.sendDeleteMsg(Long.parseLong(chatGroupMessage.kexinId), chatGroupMessage.jucoreMsgId);
                setResult(12);
            }
        }

    }

    /**
     * Runs on the main thread. Message 1 ends the location wait, either as the five second timeout
     * or at once on a fix; it acts only while the dialog is still showing, so a second copy does
     * nothing. Message 2 follows a finished snapshot.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // At the timeout with no fix, location is still null, so showLocation
                        // shows a failure toast instead of a marker.
                        showLocation(location);
                    }
                    break;
                case 2:
                    returnLocationResult();
                    break;
                default:
                    break;
            }
        }
    };

    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                GoogleMapV2Activity.this.location = location;
                CMTracer.info("log", "Location changed : Lat: "
                        + location.getLatitude() + " Lng: "
                        + location.getLongitude());

                // Only one fix is wanted, so updates stop after the first non-null location.
                if (GoogleMapV2Activity.this.location != null
                        && locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }

                // The pending timeout message is dropped and replaced with an immediate one, so
                // the marker appears now rather than after the rest of the five seconds.
                if (progressDialog != null && progressDialog.isShowing()) {
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    handler.sendEmptyMessage(1);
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
            // Status changes are only printed; they do not affect the wait.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    System.out.println("Network location out of service\n");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    System.out
                            .println("Network location temporarily unavailable\n");
                    break;
                case LocationProvider.AVAILABLE:
                    System.out.println("Network location available again\n");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.chat_android_googlemap_panel);

        TextView title = this.findViewById(ResourceIds.TitleTextView);
        // This text is replaced or hidden by updateTitleView, which initViews calls below.
        title.setText(ResourceIds3.location);
        // Shown for picking a location; initViews hides it again in display mode.
        findViewById(ResourceIds.SnapshotImageView).setVisibility(View.VISIBLE);

        AppSession session = AppSession.getInstance();
        user = session.getCurrentUser();

        intent = getIntent();
        from = intent.getStringExtra("from");
        fromActivity = intent.getStringExtra("fromActivity");
        msgId = intent.getLongExtra("msgId", -1L);
        // Message for display mode; when it is null, the lock handling does nothing.
        chatGroupMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");

        initViews();

        // Picker mode starts listening at once, so a fix may already be held by the time the map
        // is ready and the wait begins.
        if (from == null) {
            requestLocation();
        }

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(ResourceIds.GoogleMapFragment);
        // loadLocation runs from onMapReady, because showLocation needs map to be set.
        supportMapFragment.getMapAsync(this);

        // Registered here with this activity and msgId, and unregistered in onDestroy.
        msgDeleteReceiver = new MsgDeleteBroadcastReceiver(this, msgId);
        msgDeleteReceiver.registerFilters();
    }


    /**
     * Asks for fine accuracy at low power, with no altitude, bearing or cost; getBestProvider uses
     * these criteria to pick an enabled provider.
     */
    private Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    private void requestLocation() {
        // 获取定位服务
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Disabled providers are only logged; the request goes ahead anyway.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            CMTracer
                    .info("LocationManager.GPS_PROVIDER", "LocationManager.GPS_PROVIDER is not useful");
        }

        if (!locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            CMTracer
                    .info("LocationManager.NETWORK_PROVIDER", "LocationManager.NETWORK_PROVIDER is not useful");
        }

        // 获取最佳服务对象
        String provider = locationManager.getBestProvider(createCriteria(), true);
        CMTracer.info("requestLocationUpdates provider", "provider = " + provider);

        // 获取位置信息
        // first param : 位置信息提供者名称 注册一位置信息更新监听者(android 监听器设计模式中的观察者模式)
        // 参数2：发起位置更新动作的最短时间间隔（给出一个低值，高的可能会增大能耗，并且伤害用户体验），单位毫秒
        // 参数3：位置更新的最小距离
        locationManager.requestLocationUpdates(provider != null ? provider : LocationManager.NETWORK_PROVIDER,
                500, 0, locationListener);

    }

    // Cuts a 200x200 square out of the middle of the bitmap
    public static Bitmap cropCenter(Bitmap bmp) {
        // The origin is the centre minus 100 on each axis; for a 1080x1920 snapshot the square
        // starts at (440, 860). Bitmap.createBitmap needs the source to be at least 200 pixels on
        // each side for these bounds.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        return Bitmap.createBitmap(bmp, width / 2 - 100, height / 2 - 100, 200, 200);
    }

    /**
     * The delayed message 1 caps the wait for a fix at 5000 ms. The dialog is cancelable, and once
     * it is gone, message 1 and the listener no longer draw anything.
     */
    private void showProgressDialog() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.show();
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Clears any earlier marker, drops one centred marker on the location and animates the camera
     * there at zoom 13, tilt 30 and bearing 0. The stored cameraPosition later supplies the zoom
     * for the result string. Needs map to be set.
     */
    public final void showLocation(Location location) {

        if (location == null) {
            Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
            return;
        }
        map.clear();

        markerOptions = new MarkerOptions();
        double lng = 0, lat = 0;
        if (location != null) {
            lng = location.getLongitude();
            lat = location.getLatitude();
        }
        markerOptions.position(new LatLng(lat, lng));
        markerOptions.draggable(false);
        markerOptions.visible(true);
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(DrawableIds.chat_icon_mine));

        map.addMarker(markerOptions);

        cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lng))
                .zoom(13).bearing(0).tilt(30).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * The map calls back asynchronously with the full bitmap. The centre crop is JPEG-encoded and
     * written encrypted, keyed by the user's recordId, to a new timestamped path; a file error
     * shows a toast and clears saveOk. Message 2 is sent in either case so returnLocationResult
     * decides, and both bitmaps are then recycled.
     */
    public void takeSnapshot() {
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                try {
                    // createMapFilePath also stores this path in mapPath, which the result intent
                    // carries.
                    String fileName = createMapFilePath();
                    File file = null;
                    Bitmap b = cropCenter(snapshot);
                    try {
                        file = new File(fileName);
                        file.createNewFile();

                        byte[] thumbBytes = BitmapUtil2.toJpegBytes(b);
                        LocalCrypto localCrypto = new LocalCrypto();
                        localCrypto.encryptThumbToFileWithIndex(thumbBytes, fileName, user.recordId);

                    } catch (FileNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                        saveOk = false;
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        saveOk = false;
                    }

                    // Sent after saveOk holds its final value, so the result reflects this save.
                    handler.sendEmptyMessage(2);

                    PhotoUtil.recycleBitmap(snapshot);
                    PhotoUtil.recycleBitmap(b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        map.snapshot(callback);
    }

    /**
     * Cleared by a failed snapshot write; returnLocationResult returns no location while it is
     * false.
     */
    public boolean saveOk = true;

    /**
     * Removes the pending timeout first, so a later message 1 cannot draw after the screen has
     * paused.
     */
    public final void dismissProgress() {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause also cancels the pending five second timeout.
        dismissProgress();
    }

    public final void initViews() {
        mapLayout = (RelativeLayout) findViewById(ResourceIds.MapLayout);
        mapPanelView = findViewById(ResourceIds.MapPanelView);
        sendButton = findViewById(ResourceIds.ConfirmBtn);

        sendButton.setOnClickListener(this);
        findViewById(ResourceIds.BackImageView).setOnClickListener(this);
        findViewById(ResourceIds.SnapshotImageView).setOnClickListener(this);

        // Display mode has nothing to capture, so the snapshot button is hidden.
        if (from != null) {
            findViewById(ResourceIds.SnapshotImageView).setVisibility(View.GONE);
        }
        updateTitleView();
    }

    /**
     * Needs both a fix and a successful save. The position string is "lng,lat,zoom", longitude
     * first as in "from", with zoom cut to an int; for example, longitude 116.4, latitude 39.9 and
     * zoom 13.0 give "116.4,39.9,13". With no camera position yet, zoom defaults to 13. On failure
     * a toast shows and no result is set, and the activity finishes in both cases.
     */
    public final void returnLocationResult() {
        if (location != null && saveOk) {
            intent = new Intent(this, ChatListViewActivity.class);
            intent.putExtra("mapPath", mapPath);
            intent.putExtra("position", location.getLongitude() + "," + location.getLatitude() + "," +
                    (cameraPosition != null ? (int) cameraPosition.zoom : 13));
            CMTracer.info("GoogleMapV2", location.getLongitude() + "," + location.getLatitude() + "," +
                    (cameraPosition != null ? (int) cameraPosition.zoom : 13));
            setResult(RESULT_OK, intent);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(ResourceIds3.map_shortsnap_error), Toast.LENGTH_LONG).show();
        }

        finish();
    }

    /**
     * The name is the current time as fourteen digits, from year down to second, followed by .dat.
     * The directory is created if missing, and the path is formed by joining the directory string
     * and the name directly.
     */
    public String createMapFilePath() {
        String extPicPath = AppPaths.extPicPath;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String fileName = df.format(new Date()) + ".dat";
        File dir = new File(extPicPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File headFile = new File(extPicPath, fileName);
        mapPath = extPicPath + fileName;
        return mapPath;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops updates in case no fix arrived before the screen closed.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (msgDeleteReceiver != null) {
            unregisterReceiver(msgDeleteReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Confirm button: in picker mode it registers the listener again and starts a new wait with
     * the dialog; in display mode it redraws the given location.
     */
    public final void sendLocation() {
        if (from == null) {
            GoogleMapV2Activity.this.requestLocation();
        }
        loadLocation();
    }

    /**
     * "from" holds "lng,lat", so index 1 is latitude and index 0 longitude; "116.4,39.9" puts the
     * marker at latitude 39.9. A value without a comma, or with non-numeric parts, throws here.
     */
    public final void loadLocation() {
        if (from != null) {
            String[] lngLat = from.split(",");
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(lngLat[1]));
            location.setLongitude(Double.parseDouble(lngLat[0]));
            showLocation(location);
        } else {
            showProgressDialog();
        }
    }

    public final void updateTitleView() {
        if (fromActivity != null && !"".equals(fromActivity)) {
            findViewById(ResourceIds.TitleTextView).setVisibility(View.VISIBLE);
            ((TextView) findViewById(ResourceIds.TitleTextView)).setText(ResourceIds3.share);
        } else {
            findViewById(ResourceIds.TitleTextView).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back deletes a locked received message before finishing, and sets isClosing so onStop
        // skips the same step.
        if (id == ResourceIds.BackImageView) {
            handleLockedMessage();
            isClosing = true;
            finish();
        } else if (id == ResourceIds.SnapshotImageView) {
            takeSnapshot();
        } else if (id == ResourceIds.ConfirmBtn) {
            sendLocation();
        }
    }

    @Override
    public void onStop() {
        // Leaving any other way, such as sending the app to the background, also triggers the lock
        // deletion.
        if (!isClosing) {
            this.handleLockedMessage();
        }
        super.onStop();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.map = googleMap;
        // A null map closes the screen, since every drawing path uses it.
        if (this.map == null) {
            CMTracer.info("GoogleMapV2Activity", "map null");
            finish();
            return;
        }
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The first load waits for the map, so showLocation has a map to draw on.
        loadLocation();
    }
}
