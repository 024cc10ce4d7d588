/*
 * Shows an introduction layout that cannot be left with hardware keys; a click hands the caller's
 * extras on to the phone number details screen and closes this one.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.util.CMTracer;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIdsGroupG;

public class PrivateIntroductionActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIdsGroupG.privateIntroduction);
		CMTracer.info("PrivateIntroductionActivity", "onCreate, PrivateIntroductionActivity");
	}

	/**
	 * Returning true consumes every key, including back, so the only way out is a click that
	 * reaches onClick.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽所有按键
		return true;
	}

	@Override
	public void onClick(View v) {
		openPhoneNumberDetails();
	}
	
    private void openPhoneNumberDetails() {
        Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
        finish();
    }


}
