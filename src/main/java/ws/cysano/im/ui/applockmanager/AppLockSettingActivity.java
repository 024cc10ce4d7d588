/*
 * Shows the lock settings for one package: a cropped preview of its saved lock style and a check
 * box that turns its lock on or off. onResume reads the package's record to get the style and the
 * locked flag; the style is stored as a number string in the password field when lockDelay is 1.
 * refreshPreview then picks how setPreviewImage crops that style's image. The style button opens
 * AppLockChoiceActivity with request code 101, and onActivityResult re-reads the record when it
 * returns RESULT_OK. Tapping the check box writes level and status through the manager, creating a
 * record when none exists.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.applock.AppLockManager;
import app.db2.LockAppTable;
import app.dialog2.MessageDialog;
import app.alerts.PremiumCloudFlow;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.core2.AppSession;
import app.util.StringHelper;

import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.view.BaseActivity;

public class AppLockSettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Stays 0 until a record supplies a style; onResume turns any value of 0 or less into type 3.
	 */
	public int screenType = 0;
	/**
	 * Mirrors level == 1 in the package's record.
	 */
	public boolean locked = false;
	public ImageView previewImage;
	public CheckBox lockCheck;
	public String lockedPackage = "";

	private void readPackageExtra() {
		Intent intent = this.getIntent();
		this.lockedPackage = intent.getStringExtra("packageName");
	}

	private void bindViews() {
		this.lockCheck = (CheckBox) this.findViewById(ViewIds.lockCheck);
		this.previewImage = (ImageView) this.findViewById(ViewIds.previewImage);
	}

	/**
	 * Crops the style image to at most a square of its width: the height is capped at the width,
	 * and with lock true the crop is centred vertically instead of starting at the top. E.g. a
	 * 400x800 image gives delta 200 and rows 200 to 600. An 800x400 image gives a negative delta,
	 * clamped to 0, and keeps all 400 rows.
	 */
	public void setPreviewImage(boolean lock) {
		int resId = AppLockScreenActivity.getLockImageResId(this.screenType);
		Bitmap bitmap = AppLockManager.loadSampledBitmap(this, resId, 2);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int delta = 0;
		if (lock) {
			delta = (height - width) / 2;
			if (delta < 0) {
				delta = 0;
			}
		}
		int bitmapHeight = height;
		if (height > width) {
			bitmapHeight = width;
		}
		Bitmap resized = Bitmap.createBitmap(bitmap, 0, delta, width, bitmapHeight);
		previewImage.setImageBitmap(resized);
	}

	public void refreshPreview() {
		// Types 1 to 3 are cropped from the top and 4 to 10 centred; any other value, such as 0
		// set by onActivityResult, leaves the preview unchanged.
		if (this.screenType == AppLockScreenActivity.SCREEN_TYPE_1 || this.screenType == AppLockScreenActivity.SCREEN_TYPE_2
				|| this.screenType == AppLockScreenActivity.SCREEN_TYPE_3) {
			this.setPreviewImage(false);
		} else if (this.screenType == AppLockScreenActivity.SCREEN_TYPE_4 || this.screenType == AppLockScreenActivity.SCREEN_TYPE_5
				|| this.screenType == AppLockScreenActivity.SCREEN_TYPE_6) {
			this.setPreviewImage(true);
		} else if (this.screenType == AppLockScreenActivity.SCREEN_TYPE_7 || this.screenType == AppLockScreenActivity.SCREEN_TYPE_8
				|| this.screenType == AppLockScreenActivity.SCREEN_TYPE_9 || this.screenType == AppLockScreenActivity.SCREEN_TYPE_10) {
			this.setPreviewImage(true);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.appLockSetting);
		this.bindViews();
		this.readPackageExtra();
	}

	public void onResume() {
		super.onResume();
		LockAppData lockApp = LockAppTable.getLockAppByPackage(this.lockedPackage);
		if (lockApp != null) {
			// The password field holds a style number only when lockDelay is 1, as saveLockState
			// writes it; otherwise screenType keeps its previous value.
			if(lockApp.getLockDelay() == 1 && !StringHelper.isEmpty(lockApp.getPassword())) {
				this.screenType = Integer.parseInt(lockApp.getPassword());
			}
			this.locked = lockApp.getLevel() == 1;
		}
		if (this.screenType <= 0) {
			this.screenType = AppLockScreenActivity.SCREEN_TYPE_3;
		}
		if (this.locked) {
			this.lockCheck.setChecked(true);
			// Styles 7 to 10 get level 1 when saved, so for them the check box is held checked and
			// disabled.
			if (this.screenType == AppLockScreenActivity.SCREEN_TYPE_7 || this.screenType == AppLockScreenActivity.SCREEN_TYPE_8
					|| this.screenType == AppLockScreenActivity.SCREEN_TYPE_9 || this.screenType == AppLockScreenActivity.SCREEN_TYPE_10) {
				this.lockCheck.setEnabled(false);
			} else {
				this.lockCheck.setEnabled(true);
			}
		} else {
			this.lockCheck.setChecked(false);
		}
		this.refreshPreview();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 comes from the style button in onClick.
		if (resultCode == RESULT_OK && requestCode == 101) {//更改面板样式
			LockAppData lockApp = LockAppTable.getLockAppByPackage(this.lockedPackage);
			if (lockApp != null && lockApp.getLockDelay() == 1) {
				if (StringHelper.isEmpty(lockApp.getPassword())) {
					// An empty password sets 0 here, which is not turned into type 3 as it is in
					// onResume.
					this.screenType = 0;
				} else {
					this.screenType = Integer.parseInt(lockApp.getPassword());
				}
				if (this.screenType == AppLockScreenActivity.SCREEN_TYPE_7 || this.screenType == AppLockScreenActivity.SCREEN_TYPE_8
						|| this.screenType == AppLockScreenActivity.SCREEN_TYPE_9 || this.screenType == AppLockScreenActivity.SCREEN_TYPE_10) {
					this.lockCheck.setEnabled(false);
				} else {
					this.lockCheck.setEnabled(true);
				}
			}
			this.refreshPreview();
		}
	}

	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == ViewIds.settingBackButton) {
			this.finish();
		} else if (viewId == ViewIds.changeStyleButton) {
			Intent intent = new Intent();
			intent.setClass(this, AppLockChoiceActivity.class);
			// Forwards every extra of this screen's intent, including "packageName", to the choice
			// screen.
			intent.putExtras(this.getIntent());
			AppLockSettingActivity.this.startActivityForResult(intent, 101);
		} else if (viewId == ViewIds.lockCheck) {//开启或关闭
			CheckBox checkBox = (CheckBox) view;
			boolean isLock = checkBox.isChecked();
			// With an expired trial the tap is undone and the upgrade notice is shown; nothing is
			// written.
			if (AppLockManager.isTrialExpired(this)) {
				checkBox.setChecked(!isLock);
				this.showNoticeDialog(3, null);
				return;
			}
			LockAppData lockApp = LockAppTable.getLockAppByPackage(this.lockedPackage);
			// an app picked from the installed ones has no record yet: the check makes it
			if (lockApp == null && isLock) {
				// The new record uses the package name as its label and stores the current user id
				// in notifyMode.
				lockApp = new LockAppData();
				lockApp.packageName = this.lockedPackage;
				lockApp.label = this.lockedPackage;
				lockApp.notifyMode = AppSession.getInstance().getCurrentUserId();
			}
			// Unchecking a package that has no record writes nothing.
			if (lockApp != null) {
				if (isLock) {
					lockApp.setLevel(1);
				} else {
					lockApp.setLevel(0);
				}
				// the check turns the app's lock on or off, as the manager's list reads it
				lockApp.setStatus(isLock ? 1 : 0);
				AppLockManager.getInstance(this).updateApp(AppSession.getInstance().getCurrentUserId(), this.lockedPackage, lockApp);
			}
		}
	}

	public void showNoticeDialog(int dialogId, Bundle bundle) {
		// Skips the dialog while the activity is finishing, so no dialog is attached to a closing
		// window.
		if (this.isFinishing()) {
			return;
		}
		final MessageDialog dialog = new MessageDialog(this);

		// Only dialogId 3 gets a title, message and buttons.
		if (dialogId == 3) {
			dialog.setTitle(StringIds.noticeTitle);
			StringBuffer tips = new StringBuffer().append(getResources().getString(StringIds.upgradeRequiredMessage));
			dialog.showMessageText(tips.toString());
			dialog.setCancelButton(StringIds.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmButton(StringIds.upgrade, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					PremiumCloudFlow.getInstance().openPremiumScreen(AppLockSettingActivity.this);
				}
			});
		}
		dialog.show();
	}
}
