/*
 * Shows a title-less alert screen with two buttons: set-lock opens SetLockActivity in place of
 * this screen, while close hides the soft keyboard and dismisses it.
 */
package ws.cysano.im.ui.vault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.util.ClickGuard;
import app.util.SoftKeyboardUtil;

import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

public class SetLockAlertActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base activity reports the app isn't initialized, setup stops here, leaving no
		// layout or listeners.
		if (!super.isAppInitialized()) {
			return;
		}

		// Must run before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.setLockAlert);
		findViewById(ViewIds.setLockButton).setOnClickListener(this);
		findViewById(ViewIds.closeButton).setOnClickListener(this);

		setTitleText(getString(Strings.setLockAlertTitle));
		init();
	}

	private void init() {
	}

	@Override
    public void onPause() {
		super.onPause();
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ViewIds.setLockButton) {
			// Rapid taps flagged by ClickGuard are ignored, so the lock screen isn't launched
			// twice.
			if (!ClickGuard.isFastClick()) {
				Intent intent = new Intent(this, SetLockActivity.class);
				startActivity(intent);
				// Finishing after the launch means Back from the lock screen won't return to this
				// alert.
				finish();
			}
		} else if (id == ViewIds.closeButton) {
			SoftKeyboardUtil.hideKeyboard(this);
			finish();
		}
	}

}
