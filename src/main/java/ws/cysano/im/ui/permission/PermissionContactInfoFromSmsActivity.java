/*
 * Asks for READ_CONTACTS and closes itself once the request has been answered. The button first
 * shows a message through DialogUtils. Its granted callback calls requestContactPermission, which
 * makes the system request. The permissionAsked flag limits the flow to one system request. After
 * a denial, the next call to requestContactPermission finishes the screen instead of asking again.
 */
package ws.cysano.im.ui.permission;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import app.permission.PermissionCallback;
import app.permission.PermissionManager;

import app.util.DialogUtils;

import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.ViewIds;

/**
 *  CONTACT permission.
 */
public class PermissionContactInfoFromSmsActivity extends BaseActivity implements OnClickListener {
	/**
	 * Starts false and is set only in the denial callback. While it is true,
	 * requestContactPermission never asks again and just finishes.
	 */
	public boolean permissionAsked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.permissionContactInfoFromSms);
		findViewById(ViewIds.grantPermissionButton).setOnClickListener(this);
	}

	private void requestContactPermission() {
		// A request is made only on the first pass and only while READ_CONTACTS is missing.
		if (!permissionAsked) {
			if (PermissionManager.isPermissionMissing(this,
					Manifest.permission.READ_CONTACTS)) {
				requestPermissions(
						"PermissionContactInfoFromSmsActivity",
						"contact", true,
						new String[]{Manifest.permission.READ_CONTACTS},
						new PermissionManager.PermissionCallback() {
							@Override
							public void onGranted(PermissionManager.PermissionResult result) {
								// A grant closes the screen straight away, with no further step
								// here.
								finish();
							}

							@Override
							public void onDenied(PermissionManager.PermissionResult result,
									boolean alwaysDenied) {
								// The flag must be set before the recursive call so that the call
								// takes the finish branch instead of asking again.
								permissionAsked = true;
								// Worked through: a denial that is not permanent sets the flag,
								// re-enters, and finishes at once. A permanent denial leaves the
								// screen open, and the next button press reaches
								// requestContactPermission and finishes it.
								if (!alwaysDenied) {
									requestContactPermission();
								}
							}
						});
			}
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == ViewIds.grantPermissionButton) {
			DialogUtils.checkPermissionWithMessage(
					PermissionContactInfoFromSmsActivity.this, 
					new PermissionCallback() {
						@Override
						public void onGranted() {
							requestContactPermission();
						}

						@Override
						public void onDenied() {
						}
					}, 1);
		}
	}
}
