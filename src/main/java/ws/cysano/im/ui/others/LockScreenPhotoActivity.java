/*
 * Shows a lock-screen photo screen with a confirm row and an albums row. Confirm returns RESULT_OK
 * to the caller. The albums row opens AlbumsActivity1 in its hidden lock-screen selection mode
 * when the current user has album images, or shows a message dialog when there are none. When
 * isExCmnApp is true, the albums route also needs premium features; without them a non-cancelable
 * dialog appears instead.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import app.db2.AlbumDataTable;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.premium.FeatureGate;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.DialogUtils;
import app.util.PackageUtil;

import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.view.BaseActivity;

public class LockScreenPhotoActivity extends BaseActivity implements View.OnClickListener {
	public RelativeLayout confirmLayout;
	public RelativeLayout albumsLayout;

	private void initViews() {
		confirmLayout = (RelativeLayout) findViewById(ResourceIds2.lock_screen_confirm_layout);
		confirmLayout.setOnClickListener(this);

		albumsLayout = (RelativeLayout) findViewById(ResourceIds2.lock_screen_albums_layout);
		albumsLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back view's listener is set in onCreate rather than in initViews, but its click is
		// handled here as well.
		if (id == ResourceIds2.lock_screen_back) {
			finish();
		} else if (id == ResourceIds2.lock_screen_albums_layout) {
			// Only ExCmn builds without premium features get the blocking dialog; all other builds
			// go on to the album check.
			if (PackageUtil.isExCmnApp(LockScreenPhotoActivity.this) && !FeatureGate.hasPremiumFeatures()) {
				DialogUtils.showNonCancelableDialog(this);
			} else {
				if (AlbumDataTable.hasAlbumImages(LockScreenPhotoActivity.this,
						String.valueOf(AppSession.getInstance().getCurrentUserId()))) {
					Intent intent = new Intent();
					intent.putExtra("chat", "chat");
					intent.putExtra("currentId", "hidden");
					intent.putExtra("groupType", 0);
					intent.putExtra("selecttype", "lockscrhidden");
					intent.setClass(LockScreenPhotoActivity.this, AlbumsActivity1.class);
					startActivity(intent);
					// This screen closes once the album picker starts, so leaving the picker does
					// not return here.
					finish();
				} else {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(ResourceIds3.lock_screen_photo_dialog_title);
					dialog.showMessage(ResourceIds3.lock_screen_photo_dialog_message);
					dialog.setExtraButton(ResourceIds3.dialog_confirm, null);
					dialog.show();
				}
			}
		} else if (id == ResourceIds2.lock_screen_confirm_layout) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.lock_screen_photo_activity);
		findViewById(ResourceIds2.lock_screen_back).setOnClickListener(this);
		this.setTitleText(this.getString(ResourceIds3.lock_screen_photo_title));
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
