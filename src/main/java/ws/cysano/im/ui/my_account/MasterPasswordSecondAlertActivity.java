/*
 * Shows a second prompt to set up a master password and records the user's choice. Ignoring it
 * bumps a stored counter, returns RESULT_OK and closes the screen. Choosing setup opens
 * SetSuperPasswordActivity with request code 1, and a RESULT_OK from it closes this screen. On
 * each resume the screen closes itself when GuideManager says the guide cannot be shown.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.analytics.Analytics2;
import app.db2.AppPreferences;
import app.guide2.GuideManager;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.superpassword.SuperPasswordUtils;
import app.util.ClickGuard;

import ws.cysano.im.ui.view.BaseActivity;

public class MasterPasswordSecondAlertActivity extends BaseActivity
		implements View.OnClickListener {
	public TextView ignoreBtn, setMasterPasswordBtn, msgTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_master_password_second_alert);
		findViewById(ResourceIds2.back_btn).setOnClickListener(this);
		initViews();
		bindListener();
	}

	private void initViews() {
		ignoreBtn = (TextView) findViewById(ResourceIds2.ignore_btn);
		setMasterPasswordBtn = (TextView) findViewById(ResourceIds2.set_master_password_btn);
		msgTv = (TextView) findViewById(ResourceIds2.message_text);
		if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
			msgTv.setText(ResourceIds3.master_password_second_alert_message_alt);
		} else {
			msgTv.setText(ResourceIds3.master_password_second_alert_message);
		}
		Analytics2.logEvent(this, "master password", "show second alert activity", null, 0L);
	}

	private void bindListener() {
		ignoreBtn.setOnClickListener(this);
		setMasterPasswordBtn.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from setup (request 1) closes this screen; cancelling setup
		// comes back here.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that ClickGuard flags as too fast are dropped, so one tap cannot count twice.
		if (ClickGuard.isFastClick()){
			return;
		}
		int id = v.getId();
		if (id == ResourceIds2.back_btn) {
			finish();
		} else if (id == ResourceIds2.ignore_btn) {

			// Read, add one and write back: a stored 2 becomes 3; RESULT_OK is then returned for
			// this choice.
			int times = AppPreferences.getInt2(AppPreferences.masterPasswordClickDoNotCareTimesKey,
					this);
			times += 1;
			AppPreferences.putInt2(
					AppPreferences.masterPasswordClickDoNotCareTimesKey,
					times, this);

			setResult(RESULT_OK);
			Analytics2.logEvent(this, "master password", "i do not care", null, 0L);
			finish();

		} else if (id == ResourceIds2.set_master_password_btn) {
			Intent intent = new Intent(this, SetSuperPasswordActivity.class);
			startActivityForResult(intent, 1);
			Analytics2.logEvent(this, "master password", "second alert setup", null, 0L);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, including the return from setup, so the screen closes whenever
		// the guide is no longer allowed.
		if (!GuideManager.canShowAutoNumberGuide(this))
			finish();
	}

}
