/*
 * Offers a set of lock-screen styles as thumbnails. Six thumbnails are decoded and cropped to
 * squares the first time the screen resumes. Tapping a style starts AppLockScreenActivity for a
 * result, passing a "screentype" code plus every extra from this activity's own launch intent. A
 * result code of 1 from that screen closes this picker too. The back control returns -1, the value
 * of RESULT_OK, and finishes.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.applock.AppLockManager;
import resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import ws.cysano.im.ui.view.BaseActivity;

public class AppLockChoiceActivity extends BaseActivity implements
		View.OnClickListener {
	public ImageView thumbnailOne;
	public ImageView thumbnailTwo;
	public ImageView thumbnailThree;
	public ImageView thumbnailFour;
	public ImageView thumbnailFive;
	public ImageView thumbnailSix;
	public boolean bitmapsLoaded = false;

	/**
	 * Fields and ids are crossed: thumbnailOne to thumbnailThree hold the Four to Six views, and
	 * thumbnailFour to thumbnailSix hold One to Three. onResume follows the same pairing, so Four
	 * to Six get center crops and One to Three get top crops.
	 */
	private void bindViews() {
		thumbnailOne = (ImageView) findViewById(ResourceIds2.appLockTypeFour);
		thumbnailTwo = (ImageView) findViewById(ResourceIds2.appLockTypeFive);
		thumbnailThree = (ImageView) findViewById(ResourceIds2.appLockTypeSix);
		thumbnailFour = (ImageView) findViewById(ResourceIds2.appLockTypeOne);
		thumbnailFive = (ImageView) findViewById(ResourceIds2.appLockTypeTwo);
		thumbnailSix = (ImageView) findViewById(ResourceIds2.appLockTypeThree);
	}

	/**
	 * Keeps the vertical middle of a tall image. For 200x320, y = 60 and height = 200, giving the
	 * middle 200x200. A wide image is kept whole: 300x200 gives y = -50, clamped to 0, and the
	 * height stays 200, so the result is not square.
	 */
	public Bitmap getCenterCropBitmap(int resId) {
		Bitmap src = AppLockManager.loadSampledBitmap(this, resId, 5);
		int width = src.getWidth();
		int height = src.getHeight();
		int y = (height - width) / 2;
		if (y < 0) {
			y = 0;
		}
		int x = 0;
		if (height > width) {
			height = width;
		}
		return Bitmap.createBitmap(src, x, y, width, height);

	}

	/**
	 * Keeps a width-sized square from the top of a tall image, so 200x320 yields rows 0 to 199.
	 * Wide images are returned at full size.
	 */
	public Bitmap getTopCropBitmap(int resId) {
		Bitmap src = AppLockManager.loadSampledBitmap(this, resId, 3);
		int width = src.getWidth();
		int height = src.getHeight();
		int y = 0;
		int x = 0;
		if (height > width) {
			height = width;
		}
		return Bitmap.createBitmap(src, x, y, width, height);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 closes this picker. Other codes, including a back press on the lock
		// screen, leave the picker open for another choice.
		if (resultCode == 1) {
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds2.appLockChoiceBack) {
			// -1 is the value of Activity.RESULT_OK.
			setResult(-1, new Intent());
			this.finish();
		} else if (v.getId() == ResourceIds2.appLockTypeEight) {
			Intent i = new Intent();
			i.setClass(AppLockChoiceActivity.this,
					AppLockScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("screentype", AppLockScreenActivity.SCREEN_TYPE_8);
			i.putExtras(bundle);
			// The launch intent's extras are copied after the bundle, so a "screentype" key
			// already in that intent replaces the value just set.
			i.putExtras(this.getIntent());
			startActivityForResult(i, 1);
		} else if (v.getId() == ResourceIds2.appLockTypeNine) {
			Intent i = new Intent();
			i.setClass(AppLockChoiceActivity.this,
					AppLockScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("screentype", AppLockScreenActivity.SCREEN_TYPE_9);
			i.putExtras(bundle);
			i.putExtras(this.getIntent());
			startActivityForResult(i, 1);
		} else if (v.getId() == ResourceIds2.appLockTypeOne) {
			Intent i = new Intent();
			i.setClass(AppLockChoiceActivity.this,
					AppLockScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("screentype",
					AppLockScreenActivity.SCREEN_TYPE_1);
			i.putExtras(bundle);
			i.putExtras(this.getIntent());
			startActivityForResult(i, 1);
		} else if (v.getId() == ResourceIds2.appLockTypeTwo) {
			Intent i = new Intent();
			i.setClass(AppLockChoiceActivity.this,
					AppLockScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("screentype",
					AppLockScreenActivity.SCREEN_TYPE_2);
			i.putExtras(bundle);
			i.putExtras(this.getIntent());
			startActivityForResult(i, 1);
		} else if (v.getId() == ResourceIds2.appLockTypeThree) {
			Intent i = new Intent();
			i.setClass(AppLockChoiceActivity.this,
					AppLockScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("screentype",
					AppLockScreenActivity.SCREEN_TYPE_3);
			i.putExtras(bundle);
			i.putExtras(this.getIntent());
			startActivityForResult(i, 1);
		} else if (v.getId() == ResourceIds2.appLockTypeFour) {
			Intent i = new Intent();
			i.setClass(AppLockChoiceActivity.this,
					AppLockScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("screentype",
					AppLockScreenActivity.SCREEN_TYPE_4);
			i.putExtras(bundle);
			i.putExtras(this.getIntent());
			startActivityForResult(i, 1);
		} else if (v.getId() == ResourceIds2.appLockTypeFive) {
			Intent i = new Intent();
			i.setClass(AppLockChoiceActivity.this,
					AppLockScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("screentype",
					AppLockScreenActivity.SCREEN_TYPE_5);
			i.putExtras(bundle);
			i.putExtras(this.getIntent());
			startActivityForResult(i, 1);
		} else if (v.getId() == ResourceIds2.appLockTypeSix) {
			Intent i = new Intent();
			i.setClass(AppLockChoiceActivity.this,
					AppLockScreenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt(
					"screentype",
					AppLockScreenActivity.SCREEN_TYPE_6);
			i.putExtras(bundle);
			i.putExtras(this.getIntent());
			startActivityForResult(i, 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.appLockChoice);
		bindViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is set before decoding, so the thumbnails load once per instance and are not
		// decoded again each time the user returns from the lock screen.
		if (bitmapsLoaded == false) {
			bitmapsLoaded = true;
			thumbnailOne.setImageBitmap(getCenterCropBitmap(ResourceIds.appLockPreviewFour));
			thumbnailTwo.setImageBitmap(getCenterCropBitmap(ResourceIds.appLockPreviewFive));
			thumbnailThree.setImageBitmap(getCenterCropBitmap(ResourceIds.appLockPreviewSix));
			thumbnailFour.setImageBitmap(getTopCropBitmap(ResourceIds.appLockPreviewOne));
			thumbnailFive.setImageBitmap(getTopCropBitmap(ResourceIds.appLockPreviewTwo));
			thumbnailSix.setImageBitmap(getTopCropBitmap(ResourceIds.appLockPreviewThree));
		}
	}
}
