/*
 * Shows a list of photo albums and lets the user open one or pick one as a lock screen source.
 * Albums come either from image folders found through MediaStore (bucket type) or from this app's
 * album table (folder type). Each onResume loads them on a worker thread into loadedAlbums, then
 * posts messageRefresh so the main thread swaps them into albums and builds a new adapter. In
 * normal mode a tap opens VisibleAlbumGridActivity for a result, and a successful result closes
 * this screen too. In check mode one album at a time can be ticked; the bottom bar then saves it
 * as the lock screen source on a worker thread and posts messageFinish to close with RESULT_OK.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.AlbumDao;
import app.db2.LockScreenTable;

import app.core2.AppSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.bean.Summary;

import adapters.MediaListAdapter;

import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.PathUtil2;

import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.config.AppPaths;

import app.permission.PermissionManager;

import app.crypto2.LocalCrypto;

import app.premium.FeatureGate;

import app.guide2.GuideManager;

import imageloader.ImageLoader;

public class VisibleAlbumListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public TextView titleText;
	public RelativeLayout bottomBar;
	public ListView albumList;
	public MediaListAdapter adapter;
	public int screenWidth;

	/**
	 * Read from the "lockscrtype" extra; the value 1 changes the title and the value is passed on
	 * to the grid screen.
	 */
	public int lockScreenType;
	/**
	 * The single checkbox now ticked; it is unticked when another album is chosen, so at most one
	 * album stays selected.
	 */
	public CheckBox checkedBox;
	public boolean checkType = false;
	public boolean chatBg = false;
	public Summary selectedAlbum;
	public RelativeLayout selectionBar;
	public TextView selectionText;
	/**
	 * Cleared whenever an album is ticked; when no album is selected, each entry is saved as its
	 * own type 2 lock screen record.
	 */
	public ArrayList<VisibleAlbumData> selectedItems;
	public ArrayList<Summary> albums;
	/**
	 * Filled by the worker thread and copied into albums only on the main thread in the handler,
	 * so the adapter's list is replaced on the UI thread.
	 */
	private ArrayList<Summary> loadedAlbums;
	public int albumType;
	public final int albumTypeFolder = 2;
	public final int albumTypeBucket = 1;
	public boolean singlePath = false;
	public final int messageFinish = 3;
	/**
	 * Makes the lock screen save run at most once, even if the bottom bar or back button fires
	 * again before the screen closes.
	 */
	public boolean needsLoad = true;
	public final int messageRefresh = 4;
	public String logTag9 = "VisibleAlbumListActivity";
	public boolean showChoosePhoto = false;
    public AppSession settings;

	/**
	 * Marks the image loader as exiting before finishing; registered in onCreate as the back
	 * callback.
	 */
	private void finishActivity() {
		ImageLoader.setExiting(true);
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addBackCallback(this::finishActivity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.activity_visible_album_list);
		findViewById(ResourceIds2.back_button).setOnClickListener(this);
		settings = AppSession.getOrCreateInstance(this);
		initViews();
		initFromIntent();

	}

	@Override
	public void onDestroy() {
		ImageLoader.release(this);
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * A missing "albumtype" extra falls back to the bucket type, so MediaStore folders are listed
	 * by default.
	 */
	private void initFromIntent() {
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		selectedItems = new ArrayList<VisibleAlbumData>();
		Intent it = getIntent();
		if (it != null) {
			Bundle extras = it.getExtras();
			checkType = extras.getBoolean("checktype", false);
			chatBg = extras.getBoolean("isChatBg", false);
			albumType = extras.getInt("albumtype", albumTypeBucket);
			lockScreenType = extras.getInt("lockscrtype", 0);
			singlePath = it.getBooleanExtra("isSinglePath", false);
			showChoosePhoto = it.getBooleanExtra("showChoosePhoto", false);

			if (checkType == false) {
				bottomBar.setVisibility(View.GONE);
			}
		}
		// Type 1 uses the choose-album title when "showChoosePhoto" is set and the lock screen
		// title otherwise; other types keep the title set in initViews.
		if (lockScreenType == 1) {
			if (showChoosePhoto) {
				titleText.setText(ResourceIds3.choose_album_title);
			} else {
				titleText.setText(ResourceIds3.lock_screen_album_title);
			}
		}
		selectionBar.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made in the grid screen. The refresh message
		// is posted even if loading left loadedAlbums unchanged, for example after a null
		// MediaStore cursor. In that case the handler reuses the old list, or skips building an
		// adapter if it is still null.
		new Thread() {
			@Override
			public void run() {
				if (albumType == albumTypeBucket) {
					loadAlbumsFromMediaStore();
				} else if (albumType == albumTypeFolder) {
					loadAlbumsFromDb();
				}
				handler.obtainMessage(messageRefresh).sendToTarget();

			}
		}.start();
	}

	private void initViews() {
		titleText = (TextView) findViewById(ResourceIds2.title_text);
		titleText.setText(getString(ResourceIds3.choose_album_title));

		bottomBar = (RelativeLayout) findViewById(ResourceIds2.bottom_bar);
		bottomBar.setOnClickListener(this);
		bottomBar.setVisibility(View.GONE);
		bottomBar.setClickable(false);
		bottomBar.setEnabled(false);

		albumList = (ListView) findViewById(ResourceIds2.album_list);
		albumList.setOnItemClickListener(this);

		selectionBar = (RelativeLayout) findViewById(ResourceIds2.selection_bar);
		selectionText = (TextView) findViewById(ResourceIds2.selection_text);

	}

	@Override
	public void onStart() {
		super.onStart();
		ImageLoader.setExiting(false);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 2 comes from the chat background flow; when singlePath is set it passes the chosen
		// "bgPath" back. Code 1 comes from the normal flow. Either closes this screen only on
		// RESULT_OK.
		switch (requestCode) {
		case 2:
			if (Activity.RESULT_OK == resultCode) {
				if (singlePath) {
					Intent intent = new Intent();
					intent.putExtra("bgPath", data.getStringExtra("bgPath"));
					VisibleAlbumListActivity.this.setResult(Activity.RESULT_OK, intent);
				}
				ImageLoader.setExiting(true);
				finish();
			}
			break;
		case 1:
			if (Activity.RESULT_OK == resultCode) {
				setResult(Activity.RESULT_OK);
				ImageLoader.setExiting(true);
				finish();
			}
			break;
		default:
			break;
		}
	}

	private void openAlbumGrid(final int position) {
		// Before Android 13 storage permission is needed. When requestPermissions returns false
		// the method stops, and onGranted calls it again with the same position. A denial does
		// nothing.
		if (!PermissionManager.isAndroid13OrLater() && !requestPermissions("VisibleAlbumListActivityClickItem", "storage", true, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				openAlbumGrid(position);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean userCanceled) {
			}
		})) {
			return;
		}

		Intent intent = new Intent();
		Summary summary = albums.get(position);
		// An entry with index 0 whose description is "Camera" opens nothing.
		if (summary.index == 0) {
			// it is camera album so return
			if (summary.description.equalsIgnoreCase("Camera")) {
				return;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("data", albums.get(position).description);
		bundle.putBoolean("isChatBg", chatBg);
		bundle.putInt("albumtype", albumType);
		// The key "ducketId" carries the MediaStore bucket id for bucket albums and the numeric
		// table id as text for folder albums.
		if (albumType == albumTypeBucket) {
			bundle.putString("ducketId", albums.get(position).tag);
		} else if (albumType == albumTypeFolder) {
			String albumId = null;
			try {
				albumId = String.valueOf(albums.get(position).id);
			} catch (Exception ignored) {
			}
			bundle.putString("ducketId", albumId);
		}
		bundle.putInt("lockscrtype", lockScreenType);
		intent.putExtras(bundle);
		intent.setClass(VisibleAlbumListActivity.this, VisibleAlbumGridActivity.class);
		// The chat background flow uses request code 2; the normal flow uses 1. In check mode no
		// grid screen is started.
		if (chatBg == true) {
			if (singlePath) {
				intent.putExtra("isSingle", true);
			}
			startActivityForResult(intent, 2);
		} else if (checkType == false) {
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Each row gives the id in column 0, the encrypted name in 2, the path in 3, the file count in
	 * 4 and the album kind in 5. The name is decrypted with the current user's id, and a kind 1
	 * album named "Default Album" shows the localized default name. With no rows, a single
	 * placeholder with id 0 is listed.
	 */
	public final void loadAlbumsFromDb() {
		Cursor cursor = AlbumDao.getImageAlbumCursor("1", String.valueOf(settings.getCurrentUserId()), VisibleAlbumListActivity.this);
		ArrayList<Summary> list = new ArrayList<Summary>();
		if (cursor != null && cursor.moveToFirst()) {
			LocalCrypto crypto = new LocalCrypto();
			do {
				int id = cursor.getInt(0);
				String privatePath = PathUtil2.addPrefix(cursor.getString(3));
				int fileCount = cursor.getInt(4);
				String albumName = cursor.getString(2);
				int showAlbumType = cursor.getInt(5);
				String decryptAlbumName = crypto.decryptTextWithIndex(albumName, AppSession.getInstance().getCurrentUserId());
				if (showAlbumType == 1) {
					if (decryptAlbumName.equals("Default Album")) {
						decryptAlbumName = getResources().getString(ResourceIds3.default_album);
					}
				}
				Summary summary = new Summary(id, privatePath, fileCount, decryptAlbumName, decryptAlbumName, null);
				list.add(summary);

			} while (cursor.moveToNext());
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		// Show We have a default album for you
		if (list.size() == 0) {
			Summary summary2 = new Summary(0, null, 0, "Default Album", "Default Album", null);
			list.add(summary2);
		}
		loadedAlbums = list;

	}

	/**
	 * A first pass collects the distinct parent folders of every image path. A second pass queries
	 * each folder for its count, plus the first row's id, path and bucket id. For example,
	 * /sdcard/DCIM/Camera/a.jpg gives the folder /sdcard/DCIM/Camera with the name Camera. It is
	 * then queried with _data LIKE "/sdcard/DCIM/Camera%" and bucket name Camera. The set is a
	 * HashSet, so list order is not fixed.
	 */
	public final void loadAlbumsFromMediaStore() {
		// MediaStore.Images.Media.EXTERNAL_CONTENT_URI 代表外部存储器，该值不变
		Uri originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// 获得ContentResolver
		ContentResolver resolver = getContentResolver();
		// 获得游标
		Cursor cursor = resolver.query(originalUri, new String[]{Media.DATA}, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			Set<String> dirs = new HashSet<String>();
			while (!cursor.isAfterLast()) {
				String dir = cursor.getString(0);
				if (dir != null && !"".equals(dir)) {
					dirs.add(dir.substring(0, dir.lastIndexOf("/")));
				}
				cursor.moveToNext();
			}
			cursor.close();
			Iterator it = dirs.iterator();
			ArrayList<Summary> list = new ArrayList<Summary>();
			while (it.hasNext()) {
				String dir = (String) it.next();
				String[] ds = dir.split("/");
				String name = ds[ds.length - 1];
				cursor = resolver.query(originalUri, null, "_data LIKE ? AND bucket_display_name =  ? ", new String[]{dir + "%", name}, null);
				// A folder whose query returns no cursor is left out of the list.
				if (cursor == null) {
					continue;
				}
				int count = cursor.getCount();
				cursor.moveToFirst();
				int id = 0;
				String address = null;
				String tag = null;
				if (!cursor.isAfterLast()) {
					id = cursor.getInt(cursor.getColumnIndex(Media._ID));
					address = cursor.getString(cursor.getColumnIndex(Media.DATA));
					tag = cursor.getString(cursor.getColumnIndex("bucket_id"));
				}
				cursor.close();
				Summary summary = new Summary(id, address, count, name, dir, tag);
				list.add(summary);
			}
			// Show We have a default album for you
			if (list.size() == 0) {
				Summary summary2 = new Summary(0, null, 0, "Camera", "Camera", null);
				list.add(summary2);
			}
			loadedAlbums = list;
		}
	}

	/**
	 * Set in onDestroy so a refresh arriving after the activity is gone does not touch the list
	 * view.
	 */
	public boolean destroyed = false;
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Check mode passes checkListener to the adapter so its checkboxes report selection.
			// The adapter is also set as the scroll listener.
			case messageRefresh:
				albums = loadedAlbums;
				if (albums != null && !destroyed) {
					if (checkType) {
						adapter = new MediaListAdapter(VisibleAlbumListActivity.this, albums, screenWidth, checkListener);
					} else {
						adapter = new MediaListAdapter(VisibleAlbumListActivity.this, albums, screenWidth);
					}
					adapter.setVisibilityMode(albumType);
					albumList.setAdapter(adapter);
					albumList.setOnScrollListener(adapter);
					adapter.notifyDataSetChanged();
				}
				break;
			case messageFinish:
				ImageLoader.setExiting(true);
				setResult(RESULT_OK);
				finish();
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		// Taps arriving too soon after the previous one are dropped.
		if (ClickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();
		if (id == ResourceIds2.back_button) {
			// In chat background or check mode, back just closes. Otherwise back also runs the
			// save path, which finishes with RESULT_OK even when nothing is selected.
			if (chatBg == true || checkType == true) {
				ImageLoader.setExiting(true);
				finish();
			} else {
				saveLockScreenSelection();
			}
		} else if (id == ResourceIds2.bottom_bar) {
			saveLockScreenSelection();
		}

	}

	private void saveLockScreenSelection() {
		new Thread() {
			public void run() {
				// A ticked album wins over selectedItems. The old records and files are cleared,
				// the lock screen folder is removed, and one type 3 record is stored with the
				// album's name and bucket id.
				if (needsLoad) {
					needsLoad = false;
					if (selectedAlbum != null) {
						// Delete the old customs lock screen images
						deleteLockScreenFiles();
						FileUtils.deleteDirectory(AppPaths.LOCK_SCREEN_PATH);
						LockScreenData data = new LockScreenData();
						data.type = 3;
						data.path = selectedAlbum.name;
						data.bucketId = selectedAlbum.tag;
						LockScreenTable.saveLockScreen(data, VisibleAlbumListActivity.this);
					} else {
						// Old records are cleared only when there is something to replace them
						// with; an empty selection leaves them in place.
						if (selectedItems.size() > 0) {
							// Delete the old customs lock screen images
							deleteLockScreenFiles();
						}
						for (int i = 0; i < selectedItems.size(); i++) {
							VisibleAlbumData data = selectedItems.get(i);
							LockScreenData lockScreendata = new LockScreenData();
							lockScreendata.type = 2;
							lockScreendata.albumId = data.id;
							lockScreendata.path = data.path;
							LockScreenTable.saveLockScreen(lockScreendata, VisibleAlbumListActivity.this);
						}
					}
				}
				// Posted in every case, so the screen always closes from the main thread after
				// this worker ends.
				handler.obtainMessage(messageFinish).sendToTarget();
			}
		}.start();
	}

	// Delete the custom lock screen image
	private void deleteLockScreenFiles() {
		// The list is read before the table is cleared, because the stored paths are needed to
		// find the files to delete.
		ArrayList<LockScreenData> list = LockScreenTable.getLockScreenList(this);
		// Clear the stored lock screen entries
		LockScreenTable.clearLockScreen(this);
		for (int i = 0, size = list.size(); i < size; i++) {
			// Delete the old customs lock screen images
			int type = list.get(i).type;
			// Only records of type 2 or 4 own a file on disk; other types only point to albums, so
			// nothing is deleted for them.
			if (type == 2 || type == 4) {
				FileUtils.deleteFile(new File(list.get(i).path));
			}
		}
	}

	public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The adapter stores each row's Summary as the checkbox tag. This mirrors the
			// selection logic in onItemClick for taps made directly on the checkbox.
			Summary album = (Summary) buttonView.getTag();
			if (isChecked == true) {
				if (checkedBox != null) {
					checkedBox.setChecked(false);
				}
				checkedBox = (CheckBox) buttonView;
				selectedAlbum = album;
				selectionBar.setVisibility(View.VISIBLE);
				selectedItems.clear();
				String string = getString(ResourceIds3.selected_album_format, album.address);
				selectionText.setText(string);
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.setClickable(true);
				bottomBar.setEnabled(true);
			} else {
				checkedBox = null;
				selectedAlbum = null;
				selectionBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				bottomBar.setClickable(false);
				bottomBar.setEnabled(false);
			}
		}
	};

	// in visible album list select function
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long rowId) {
		// Ignores taps past the end of the list, such as header or footer rows.
		if (position >= albums.size()) {
			return;
		}
		if (this.checkType == true) {
			// Without premium features, check mode shows the premium guide and makes no selection.
			if (FeatureGate.hasPremiumFeatures() == false && this.checkType == true) {
				GuideManager.startPremiumGuide("B3", this);
				return;
			}
			Summary album = albums.get(position);
			MediaListAdapter.MediaViewHolder holder = (MediaListAdapter.MediaViewHolder) view.getTag();
			holder.checkBox.toggle();
			if (holder.checkBox.isChecked() == true) {
				// The identity check keeps the box that was just toggled from being unticked again
				// when the same row is tapped twice.
				if (checkedBox != null && checkedBox != holder.checkBox) {
					checkedBox.setChecked(false);
				}
				checkedBox = holder.checkBox;
				selectedAlbum = album;
				selectionBar.setVisibility(View.VISIBLE);
				selectedItems.clear();
				String selectedText = getString(ResourceIds3.selected_album_format, album.address);
				selectionText.setText(selectedText);
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.setClickable(true);
				bottomBar.setEnabled(true);
			} else {
				checkedBox = null;
				selectedAlbum = null;
				selectionBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				bottomBar.setClickable(false);
				bottomBar.setEnabled(false);
			}
		} else {

			if (parent.getId() == ResourceIds2.album_list) {
				// go to the VisibleAlbumGridView
				openAlbumGrid(position);
			}

		}
	}

}
