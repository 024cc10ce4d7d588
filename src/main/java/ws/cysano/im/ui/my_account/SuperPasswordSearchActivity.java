/*
 * Shows a map centred on one network location fix and offers address autocomplete, and passes the
 * coordinates of a picked address to the next location screen, which is chosen by the "from"
 * extra. onCreate binds the views and then calls initFromIntent, which requests the map
 * asynchronously and opens a loading dialog with a 5-second timeout. When onMapReady runs, it
 * locks the map's zoom, starts network location updates and attaches the address adapter. The
 * first fix is stored, further updates are dropped, the loading dialog is closed through handler
 * message 1, and one marker is drawn. Tapping a suggestion goes through a notification check and
 * then the location permission before the next screen opens for a result; an OK result is passed
 * back to this activity's caller.
 */
package ws.cysano.im.ui.my_account;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.SoftReference;
import java.util.List;

import app.geocode.AddressAdapter;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;

public class SuperPasswordSearchActivity extends BaseGoogleMapActivity implements OnClickListener,
		OnMapReadyCallback {

	/**
	 * Holds the activity through a SoftReference, so a queued message does not keep it strongly
	 * reachable. Only message 1 is handled, and it closes the loading dialog.
	 */
	public static class ActivityHandler extends Handler {

		public SoftReference activityRef;

		public ActivityHandler(SuperPasswordSearchActivity activity) {

			activityRef = new SoftReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			final SuperPasswordSearchActivity activity = (SuperPasswordSearchActivity) activityRef.get();

			// Skipped when the reference has been cleared or the activity is finishing, so the
			// dialog is not touched while its window is going away.
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
					case 1:
						activity.dismissLoading();
						break;
				}
			}
		}
	}

	public final int modeNone = 0;

	public final int modeReset = 2;

	public final int modeVerify = 3;

	public final int modeAlt = 4;

	public final int modeFive = 5;

	public final int modeSix = 6;

	public final int modeNine = 9;

	public GoogleMap map;                // Google Map

	public Intent intent;

	public String from;

	public RelativeLayout loadingLayout;

	public RelativeLayout contentLayout;

	public RelativeLayout resultLayout;

	public TextView titleText;

	public String accountName = "";

	public boolean isFirstLoad = true;

	/**
	 * Message 1 reaches this handler either 5000 ms after showLoading or at once from the first
	 * location fix, whichever comes first.
	 */
	public Handler handler = new ActivityHandler(this);

	public LoadingDialog progressDialog;

	public final int requestSearch = 2;

	public final int requestVerify = 3;

	public CameraPosition cameraPosition;

	public MarkerOptions markerOptions;

	public LocationManager locationManager;
	public Location lastLocation;

	/**
	 * Zoom used for every camera move in showLocationOnMap. onMapReady turns off zoom gestures and
	 * controls, so the user cannot change it on the map.
	 */
	public float zoomLevel = 15;

	/**
	 * Location service
	 */
	public final LocationListener locationListener = new LocationListener() {

		// Only a non-null fix is used: it is stored, updates are removed, the loading dialog is
		// closed and the marker is placed.
		public void onLocationChanged(Location location) {

			if (location != null) {
				lastLocation = location;

				CMTracer.info("log",
						"Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());

				// Removing the listener here means later fixes do not move the marker unless
				// updates are requested again.
				if (lastLocation != null && locationManager != null) {
					locationManager.removeUpdates(locationListener);
				}

				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						// Removing the pending timeout message first leaves exactly one message 1
						// in the queue, sent immediately.
						if (handler.hasMessages(1)) {
							handler.removeMessages(1);
						}

						handler.sendEmptyMessage(1);
					}

				}

				if (null != SuperPasswordSearchActivity.this.map) {
					showLocationOnMap(lastLocation);
				}
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		// Any status change registers network updates again, with a 500 ms minimum interval and a
		// 0 m minimum distance. The switch below only logs the new status.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);

			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					System.out.println("Network location out of service\n");
					break;

				case LocationProvider.AVAILABLE:
					System.out.println("Network location available again\n");
					break;

				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					System.out.println("Network location temporarily unavailable\n");
					break;
			}

		}
	};

	/**
	 * Used only to ask getBestProvider for a provider name, which is logged. The updates
	 * themselves always come from the network provider.
	 */
	private Criteria createCriteria() {
		Criteria criteria = new Criteria();
		// 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 设置是否要求海拔
		criteria.setAltitudeRequired(false);
		// 设置是否要求方位
		criteria.setBearingRequired(false);
		// 设置是否允许运营商收费
		criteria.setCostAllowed(false);
		// 设置对电源的需求
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		return criteria;
	}



	/**
	 * Order matters: the layout must be set before findViews, and findViews must run before
	 * initFromIntent, which writes to titleText and the layouts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.superPasswordSearch);
		findViewById(ResourceIds2.backButton).setOnClickListener(this);

		accountName = PhoneSmsUtil.getSimCountry(this).domainName;
		findViews();
		initFromIntent();
	}

	/**
	 * Unregistering stops LocationManager from calling into a destroyed activity. Nulling the
	 * field also makes onLocationChanged skip its own removeUpdates call.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		KexinApp app = (KexinApp) getApplication();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	private void initFromIntent() {
		intent = getIntent();
		from = intent.getStringExtra("from");

		// Only "resetpwd" replaces the geo-fence title that findViews already set.
		if ("resetpwd".equals(from)) {
			titleText.setText(ResourceIds3.resetPasswordTitle);
		}

		KexinApp app = (KexinApp) getApplication();

		loadingLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(ResourceIds2.mapFragment);
		// onMapReady runs later, so location updates and the address search do not start until the
		// map exists.
		mapFragment.getMapAsync(this);

		showLoading();

		FileUtils.initFiles(this);
	}

	/**
	 * A new cancelable dialog is created on each call. If no fix arrives, for example because the
	 * network provider is off, the delayed message 1 closes it after 5000 ms.
	 */
	private void showLoading() {
		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.show();

		handler.sendEmptyMessageDelayed(1, 5000);
	}

	private void findViews() {
		titleText = (TextView) findViewById(ResourceIds2.titleText);
		titleText.setText(ResourceIds3.geoFenceTitle);

		// Map
		loadingLayout = (RelativeLayout) findViewById(ResourceIds2.loadingLayout);
		contentLayout = (RelativeLayout) findViewById(ResourceIds2.contentLayout);
		resultLayout = (RelativeLayout) findViewById(ResourceIds2.resultLayout);

		addressInput = (AutoCompleteTextView) findViewById(ResourceIds2.addressInput);
	}



	/**
	 * Updates are requested only when the network provider exists and is enabled. Otherwise no fix
	 * arrives, and the dialog closes only on the timeout or in onPause.
	 */
	private void startLocationUpdates() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = createCriteria();
		String bestProvider = locationManager.getBestProvider(criteria, true);
		CMTracer.info("requestLocationUpdates provider", "provider = " + bestProvider);

		List<String> providers = locationManager.getAllProviders();
		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
			}

		}
	}

	/**
	 * A null location shows a toast and leaves the map as it is. Otherwise the map is cleared, one
	 * marker centred on the point is added, and the camera animates there at zoomLevel with a
	 * 30-degree tilt and north-up bearing.
	 */
	private void showLocationOnMap(Location location) {
		if (location == null) {
			Toast.makeText(SuperPasswordSearchActivity.this, "Location Failed", Toast.LENGTH_SHORT).show();
			return;
		}


		// Clearing first keeps at most one marker on the map.
		map.clear();

		markerOptions = new MarkerOptions();

		double longitude = (location != null) ? location.getLongitude() : 0;
		double latitude = (location != null) ? location.getLatitude() : 0;

		markerOptions.position(new LatLng(latitude, longitude));
		markerOptions.draggable(false);
		markerOptions.visible(true);
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(ResourceIds.markerIcon));

		map.addMarker(markerOptions);

		// move the map camera to the position
		cameraPosition = new CameraPosition.Builder().target(
				new LatLng(latitude, longitude)).zoom(zoomLevel).bearing(0)
				.tilt(30).build();

		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));// make effect
	}

	@Override
	public void onClick(View view) {
		// Rapid repeated taps are dropped.
		if (ClickGuard.isFastClick()) {
			return;
		}

		int id = view.getId();
		if (id == ResourceIds2.backButton) {
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both request codes come from navigateWithLocation. An OK result and its data go
		// unchanged to this screen's caller, so the whole chain unwinds. Any other result keeps
		// this screen open.
		if ((requestCode == requestSearch || requestCode == requestVerify) && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		SoftKeyboardUtil.hideKeyboard(this);

		KexinApp app = (KexinApp) getApplication();

		// Closing the dialog and cancelling its timeout here keeps a dialog from staying up while
		// the activity is in the background.
		dismissLoading();
	}

	/**
	 * Each step checks state first, so a second call after the dialog is gone does nothing.
	 */
	private void dismissLoading() {
		if (handler != null) {
			if (handler.hasMessages(1)) {
				handler.removeMessages(1);
			}
		}

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}




	/**
	 * Runs for touches that no child view consumed, so a tap on empty space hides the soft
	 * keyboard.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Called from getMapAsync. Location updates and the address adapter are started only from
	 * here, so both depend on the map being ready.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;


		if (null == map) {
			return;
		}

		// disable zoom controls
		UiSettings setting = map.getUiSettings();
		// With zoom controls and gestures off, the camera zoom stays at zoomLevel.
		setting.setZoomControlsEnabled(false);
		setting.setZoomGesturesEnabled(false);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		startLocationUpdates();

		setupAddressSearch();
	}

	/**
	 * Assigned in findViews during onCreate, before setupAddressSearch can use it.
	 */
	public AutoCompleteTextView addressInput = null;
	public ArrayAdapter addressAdapter = null;

	/**
	 * Called right after the next screen starts, so the box is empty when the user comes back.
	 */
	public final void clearAddressInput() {
		addressInput.setText("");
	}

	/**
	 * If requestPermissions returns false, this call ends. The onGranted callback then calls the
	 * method again with the same coordinates, so the next screen opens only after the permission
	 * step.
	 */
	public final void navigateWithLocation(final double latitude, final double longitude) {
		String[] locationPerms = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
		if (!PermissionManager.getInstance().requestPermissions(
				"SuperPasswordSearchItem", "location", true, locationPerms,
				new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted(PermissionManager.PermissionResult result) {
						SuperPasswordSearchActivity.this.navigateWithLocation(latitude, longitude);
					}

					@Override
					public void onDenied(PermissionManager.PermissionResult result, boolean isNeverAsk) {
					}
				}, this)) {
			return;
		}

		// An empty or "modifypwd" origin opens the setup location screen under requestSearch.
		// "resetpwd" opens the verify screen under requestVerify. Any other value opens nothing.
		if ("modifypwd".equals(from) || StringHelper.isEmpty(from)) {
			Intent intent = new Intent(SuperPasswordSearchActivity.this,
					SuperPasswordSecurityLocationActivity.class);
			if ("modifypwd".equals(from)) {
				intent.putExtra("from", "modifypwd");
			}

			intent.putExtra("search", true);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			startActivityForResult(intent, requestSearch);

			clearAddressInput();

		} else if ("resetpwd".equals(from)) {
			Intent intent = new Intent(SuperPasswordSearchActivity.this,
					ReSetSuperPasswordVeryifyLocationActivity.class);
			intent.putExtra("from", "resetpwd");
			// this.intent is the launching intent saved in initFromIntent, not the local one.
			// gpshint is passed through as received, and questionIndex defaults to 0 when it is
			// absent.
			intent.putExtra("gpshint", this.intent.getStringExtra("gpshint"));
			intent.putExtra("questionIndex", this.intent.getIntExtra("questionIndex", 0));
			intent.putExtra("search", true);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			startActivityForResult(intent, requestVerify);

			clearAddressInput();
		}
	}

	/**
	 * Suggestions come from AddressAdapter. The tapped position indexes adapter.getResults(), so
	 * that list has to line up with the rows shown.
	 */
	public final void setupAddressSearch() {
		final AddressAdapter adapter = new AddressAdapter(this, LayoutIds.addressItem);
		addressInput.setAdapter(adapter);
		addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, final int position, long id) {
				Address address = (Address) adapter.getResults().get(position);
				final double latitude = address.getLatitude();
				final double longitude = address.getLongitude();

				// The notification check, with code 1, comes before the location permission. A
				// denial does nothing, and the typed text stays.
				DialogUtils.checkNotificationPermission(SuperPasswordSearchActivity.this, new PermissionCallback() {
					@Override
					public void onGranted() {
						SuperPasswordSearchActivity.this.navigateWithLocation(latitude, longitude);
					}

					@Override
					public void onDenied() {
					}
				}, 1);
			}
		});
	}
}
