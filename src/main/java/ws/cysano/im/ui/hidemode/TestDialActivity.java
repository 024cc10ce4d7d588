/*
 * Lets the user try the hidden-launch key before hiding takes effect. The test button sets
 * hideTestMode and opens the dialer with the stored key prefixed by "##". A test passes when the
 * APP_LAUNCH_CALL_CATCHED broadcast arrives while hideTestMode is set, or when onResume finds both
 * callLaunched and hideTestMode true. Either path opens HideSetActivity with isSetted true and
 * finishes this screen. The back button and the hardware back key reset both flags.
 */
package ws.cysano.im.ui.hidemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.db2.AppPreferences;

import app.launcher.HideAppUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PhoneUtils;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIds3;

public class TestDialActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set from the isSetted extra. When it is false, the key text keeps its layout default,
	 * although the test button still dials whatever key is stored.
	 */
	public boolean isSet = false;

	private void showLaunchKey(){
		// set launchKey
		TextView textView = (TextView)findViewById(ResourceIds2.app_test_dial_act_launch_code);
		String key = HideAppUtil.getLaunchKey(this);
		Object[] obj = { key };
		// The key is passed as a format argument, so it fills the placeholder inside the
		// launched_code_notice string.
		textView.setText(getString(ResourceIds3.launched_code_notice, obj));
	}
	private void bindButtons(){
		Button backBtn = (Button)findViewById(ResourceIds2.app_test_dial_act_bt_back);
		Button testBtn = (Button)findViewById(ResourceIds2.app_test_dial_act_bt_test);

		backBtn.setOnClickListener(this);
		testBtn.setOnClickListener(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of BACK is handled, so the flags reset once per press. The event still
		// reaches super, which closes the screen as usual.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

				AppPreferences.putBoolean2("hideTestMode", false, this);
				AppPreferences.putBoolean2("callLaunched", false, this);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.app_test_dial_activity);

		bindButtons();
		// Registered here and unregistered in onDestroy, so the receiver exists exactly as long as
		// this activity.
		PhoneUtils.registerNotExportedReceiver(this, launchReceiver, new IntentFilter("ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED"));

		// intent
		Intent intent = getIntent();
		if(null != intent){
			isSet = intent.getBooleanExtra("isSetted", false);
			if(isSet){
				showLaunchKey();
			}
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(launchReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == ResourceIds2.app_test_dial_act_bt_back) {
			// back
			AppPreferences.putBoolean2("hideTestMode", false, this);
			AppPreferences.putBoolean2("callLaunched", false, this);
			finish();
		} else if (id == ResourceIds2.app_test_dial_act_bt_test) {
			// Set before dialing so that the receiver and onResume can tell a call started from
			// this screen apart from other calls.
			AppPreferences.putBoolean2("hideTestMode", true, this);
			String appLaunchKey = HideAppUtil.getLaunchKey(this);
			// When no key is stored there is nothing to dial, so an error is logged and
			// hideTestMode stays true.
			if (null!= appLaunchKey){
				String launchKey = "##" + appLaunchKey;
				launchDialer(launchKey);
			}else{
				CMTracer.error("launchDialer", "appLaunchKey is null!");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean isLaunched = AppPreferences.getBoolean2("callLaunched", this);
		boolean isTestMode = AppPreferences.getBoolean2("hideTestMode", this);

		// Both flags are required. Returning from the dialer while callLaunched is still false
		// keeps this screen open for another try.
		if (isLaunched && isTestMode) {
			Intent intent = new Intent(this,HideSetActivity.class);
			intent.putExtra("isSetted", true);
			startActivity(intent);
			finish();
		}

	}

	public BroadcastReceiver launchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED")) {

				if (AppPreferences.getBoolean2("hideTestMode", TestDialActivity.this)) {
					Intent main = new Intent(TestDialActivity.this, HideSetActivity.class);
					main.putExtra("isSetted", true);
					TestDialActivity.this.startActivity(main);
					finish();
				}
			}
		}
	};

	public final void launchDialer(String phoneNumber){
		try {
			// URL-encoding turns each "#" into "%23". Uri.parse treats a raw "#" as the start of a
			// fragment, which would cut the key off the tel: URI.
			phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			CMTracer.error("launchDialer", "get url phoneNumber error!");

			return;
		}

		// When FileUtils.getChannel reports "mi", a plain ACTION_DIAL is sent and the check for
		// the stock dialer is skipped.
		if (FileUtils.getChannel(this).equals("mi")) {
			Uri uri = Uri.parse("tel:" + phoneNumber);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
			return;
		}

		// Targets the com.android.dialer DialtactsActivity when it exists. If starting it throws,
		// the catch falls back to an ACTION_DIAL with no target class, and the system picks the
		// dialer.
		if(FileUtils.isActivityAvailable("com.android.dialer", "com.android.dialer.DialtactsActivity", this)){
			try {
				Uri uri = Uri.parse("tel:" + phoneNumber);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				intent.setClassName("com.android.dialer", "com.android.dialer.DialtactsActivity");
				startActivity(intent);
			} catch (Exception e) {
				Uri uri = Uri.parse("tel:" + phoneNumber);
				startActivity(new Intent(Intent.ACTION_DIAL, uri));
			}
		} else {
			Uri uri = Uri.parse("tel:" + phoneNumber);
			startActivity(new Intent(Intent.ACTION_DIAL, uri));
		}
	}

}
