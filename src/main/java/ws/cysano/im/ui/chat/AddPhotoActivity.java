/*
 * Lists up to 20 of the newest device images in a horizontal strip and returns the user's choice
 * to the calling activity through setResult. onCreate binds the views, then initPhotos asks the
 * media scanner to scan the app's media folder, fills photos from MediaStore and attaches a
 * PhotoAdapter. The adapter holds the selection and posts messages to handler, which keeps the
 * count label current, and onClick reads the selected paths back from the adapter. On a
 * configuration change rebuildView re-inflates the layout but reuses photos and the adapter, so
 * the selection survives.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.Analytics;
import app.config.AppPaths;
import app.util.StringHelper;
import util.Tracer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import photo.PhotoItem;

import gallery.PhotoAdapter;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.HorizontalListView.HorizontalListView;

import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

public class AddPhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public HorizontalListView photoList;
	public PhotoAdapter photoAdapter;
	public List photos = null;
	public TextView closeButton;
	public TextView countText;
	public TextView vaultButton;
	public TextView takePhotoButton;

	private void initPhotos() {

		try {
			// Asks the media scanner to scan the media folder so recent files can show up in the
			// MediaStore query below; any failure is ignored and the list is built from whatever
			// is already indexed.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			String path = AppPaths.mediaFolder;
			File file = new File(path);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			sendBroadcast(intent);
		} catch (Exception e) {
		}
		photos = new ArrayList();
		queryImages();

		// The adapter is created even when no photos are found, because rebuildView and onClick
		// read its selection later.
		photoAdapter = new PhotoAdapter(this);
		photoAdapter.setHandler(handler);
		// With no photos, the list and its hint image are hidden and the adapter is never attached
		// to the list.
		if (photos.size() <= 0) {
			photoList.setVisibility(View.GONE);
			ImageView hint = (ImageView) findViewById(ResourceIds2.photoListImage);
			hint.setVisibility(View.GONE);
		}
		else {
			photoAdapter.setPhotos(photos);
			photoAdapter.setItemLayout(LayoutIds.addPhotoItemLayout);
			photoList.setAdapter(photoAdapter);
			photoAdapter.notifyDataSetChanged();
		}
	}

	private void bindListener() {
		photoList.setOnItemClickListener(this);
	}

	private void bindViews() {
		countText = (TextView) findViewById(ResourceIds2.photoAlbumText);
		countText.setOnClickListener(this);
		vaultButton = (TextView) findViewById(ResourceIds2.photoVaultText);
		vaultButton.setOnClickListener(this);
		takePhotoButton = (TextView) findViewById(ResourceIds2.takePhotoText);
		takePhotoButton.setOnClickListener(this);
		closeButton = (TextView) findViewById(ResourceIds2.photoCancelText);
		closeButton.setOnClickListener(this);
		photoList = (HorizontalListView) findViewById(ResourceIds2.photoListView);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the number of selected photos
			if (msg.what == 1) {
				// Counts from 1 to 5 show as n of 5: for example, arg1 3 formats
				// photoSelectedCount with 3 and 5. Zero or anything above 5 falls back to the
				// plain album label.
				if (msg.arg1 > 0 && msg.arg1 < 6) {
					countText.setText(getString(ResourceIds3.photoSelectedCount,
							String.valueOf(msg.arg1), String.valueOf(5)));
				}
				else {
					countText.setText(getString(ResourceIds3.photoAlbumLabel));
				}
			}
		}
	};

	/**
	 * Reads MediaStore images newest first by date_modified and appends a PhotoItem for each row
	 * with a non-empty path. A failed query, such as one refused for a missing permission, leaves
	 * photos empty.
	 */
	public final void queryImages() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
					"date_modified desc");
		} catch (Exception e) {
			Tracer.info("AddPhotoActivity", "permission err:" + e.getLocalizedMessage());
		}
		if (cursor == null) {
			return;
		}
		cursor.moveToFirst();
		// i is always one more than the number of items added, so it reaches 21 after the 20th
		// item; rows with empty paths do not count toward it.
		int i = 1;
		for (; !cursor.isAfterLast(); cursor
				.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			int imgId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			if (!StringHelper.isEmpty(path)) {
				PhotoItem item = new PhotoItem();
				item.setImageId(imgId);
				item.setImagePath(path);

				photos.add(item);
				if (1 == i) {
					Tracer.info("AddPhotoActivity", "imgId :" + imgId + " p:" + path);
				}
				i++;
			}
			// at most 20 photos are listed
			if (i == 21) {
				break;
			}
		}
		cursor.close();
	}

	/**
	 * Re-inflates the layout and rebinds the views, then reattaches the existing adapter and
	 * restores the count label from its selectedCount, so selections made before the change are
	 * kept.
	 */
	public final void rebuildView() {
		setContentView(LayoutIds.addPhotoLayout);
		bindViews();
		if (photos.size() <= 0) {
			photoList.setVisibility(View.GONE);
			ImageView hint = (ImageView) findViewById(ResourceIds2.photoListImage);
			hint.setVisibility(View.GONE);
		}
		else {
			photoAdapter.setItemLayout(LayoutIds.addPhotoItemLayout);
			photoList.setAdapter(photoAdapter);
			photoAdapter.notifyDataSetChanged();
		}
		int count = photoAdapter.selectedCount;
		if (count > 0 && count < 6) {
			countText.setText(getString(ResourceIds3.photoSelectedCount,
					String.valueOf(count), String.valueOf(5)));
		}
		else {
			countText.setText(getString(ResourceIds3.photoAlbumLabel));
		}
		bindListener();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds2.photoAlbumText) {
			// With a selection, the paths go back under imgpaths together with albumType 3; with
			// none, only the choosePhoto result is returned.
			if (photoAdapter.getSelectedPaths().size() > 0) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("result", "newPhoto");
				resultIntent.putStringArrayListExtra("imgpaths", photoAdapter.getSelectedPaths());
				resultIntent.putExtra("albumType", "3");
				setResult(RESULT_OK, resultIntent);
			}
			else {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("result", "choosePhoto");
				setResult(RESULT_OK, resultIntent);
			}
			Analytics.trackEvent("message", "chat_photo_album_click");
			finish();
		}
		else if (id == ResourceIds2.photoVaultText) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("result", "chooseHiddenPhoto");
			setResult(RESULT_OK, resultIntent);
			Analytics.trackEvent("message", "chat_photo_vault_click");
			finish();

		}
		else if (id == ResourceIds2.takePhotoText) {
			Intent intent = new Intent();
			intent.putExtra("result", "takePhoto");
			setResult(RESULT_OK, intent);
			Analytics.trackEvent("message", "chat_photo_take_click");
			finish();
		}
		else if (id == ResourceIds2.photoCancelText) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations take the same path and rebuild the view.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rebuildView();
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			rebuildView();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, and bindViews must run before
		// initPhotos, which uses photoList.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.addPhotoLayout);
		bindViews();
		bindListener();
		initPhotos();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int count, long id) {

	}
}
