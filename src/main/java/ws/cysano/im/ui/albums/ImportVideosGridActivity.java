/*
 * Lists the MP4 and 3GPP videos of one MediaStore bucket under a given folder in a grid, and
 * either hands one short video back to a chat caller or encrypts several chosen videos into the
 * app's own storage and records them in the album table. onStart reads the intent extras and calls
 * queryVideos, which fills videoList and posts message 3 so the handler gives the list to the
 * adapter. Tapping the import bar starts a worker thread that, for each selected item, writes an
 * encrypted thumbnail and video, inserts an album row and posts message 5. The handler treats the
 * point where processedCount equals selectedCount as the end of the import and then calls
 * finishImport, which may offer to delete the originals. The crypto callbacks drive the progress
 * bar through message 4 and stop encryption through the importing flag.
 */
package ws.cysano.im.ui.albums;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import call.alert.CallPlusManager;
import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.crypto2.LocalCrypto.CryptoCallback;
import app.db2.AlbumDataTable;
import app.dialog2.MessageDialog;
import syvevia.DocUtils;
import app.media.ThumbnailLoader;
import analytics.FFmpegHelper;
import ws.cysano.im.R;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.ClickGuard;
import util.FileHelper;
import app.util.MediaSaver;
import app.util.ToastUtil;
import util.Tracer;
import app.video.VideoUtil;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Receives grid item clicks, button clicks and the progress and cancel callbacks of LocalCrypto.
 */
public class ImportVideosGridActivity extends BaseActivity implements OnItemClickListener, OnClickListener, CryptoCallback {
	private GridView gridView;
	/**
	 * Keyed by the MediaStore _ID, so a selection survives a requery that moves the video to
	 * another position; its size decides whether the import bar is shown.
	 */
	private HashMap<Integer, VisibleAlbumData> selectedMap = new HashMap<Integer, VisibleAlbumData>();
	/**
	 * Changed by one on every toggle; message 5 compares it with processedCount to tell when an
	 * import is over.
	 */
	private int selectedCount = 0;
	private ArrayList<VisibleAlbumData> videoList = null;
	private HashMap<Integer, HashMap<String, VisibleAlbumData>> tempMap = new HashMap<Integer, HashMap<String, VisibleAlbumData>>();
	private VideoAdapter adapter;
	private RelativeLayout bottomBar;
	/**
	 * Used both as the prefix of the DATA LIKE filter and, through its last segment, as the screen
	 * title.
	 */
	private String dataPath;
	private String albumId;
	private String bucketId;
	private String hiddenName;
	private TextView titleView;
	private TextView countView;
	/**
	 * Set by updateGridColumns; getView sizes every thumbnail to shortSide / 4 - 5 pixels high, so
	 * cells stay square-ish in both orientations.
	 */
	private int shortSide;
	private int longSide;
	/**
	 * A non-empty value switches the screen into single-pick mode for a chat.
	 */
	private String chatId;
	/**
	 * True while an import runs; isCancelled returns its inverse, so clearing it stops both the
	 * worker loop and the current encryption.
	 */
	private boolean importing = false;
	/**
	 * Counts items the worker has finished with, skipped ones included.
	 */
	private int processedCount = 0;
	private MessageDialog progressDialog; // show progress
	private ProgressBar progressBar; // progress bar
	private ArrayList<VisibleAlbumData> selectedItems = null; // check item
	/**
	 * Replaced by the block count of the selected files before each import; 100 is only the
	 * starting value.
	 */
	private int maxProgress = 100;
	/**
	 * Advanced once per onProgress call and reset to 0 when an import starts.
	 */
	private int progressCount = 0;
	/**
	 * 500 * 1024 * 1024 = 524,288,000 bytes.
	 */
	private static int maxFileSize = 500 * 1024 * 1024; // max file size
	private int successCount = 0; // success file count

	public static int getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * Runs on the calling thread and matches rows whose DATA starts with dataPath, whose BUCKET_ID
	 * equals bucketId and whose MIME type is video/mp4 or video/3gpp, newest _ID first. Any
	 * exception, such as a missing storage permission, is only logged and the list keeps what it
	 * held before.
	 */
	private void queryVideos() {
		try {
			Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.BUCKET_ID + " = ? AND " + MediaStore.Video.Media.MIME_TYPE + " IN (\'video/mp4\', " + "\'video/3gpp\')", new String[]{dataPath
					+ "%", String.valueOf(bucketId)}, MediaStore.Video.Media._ID + " desc");
			// The same list object is reused, so the reference the adapter already holds sees the
			// new rows.
			if (videoList != null) {
				videoList.clear();
			} else {
				videoList = new ArrayList<VisibleAlbumData>();
			}
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				VisibleAlbumData vialbumData = new VisibleAlbumData();
				vialbumData.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
				vialbumData.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
				vialbumData.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
				vialbumData.bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
				// DURATION is in milliseconds; the division truncates, so 119,999 ms becomes 119
				// s.
				long duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
				vialbumData.duration = (int) (duration / 1000L);
				// A zero result, from missing metadata or a clip under one second, is read again
				// through VideoUtil using the content URI built from the row id.
				if (vialbumData.duration == 0) {
					vialbumData.duration = VideoUtil.getVideoDurationSeconds(
							this,
							Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), vialbumData.id + ""));
				}
				videoList.add(vialbumData);
				cursor.moveToNext();
			}
			cursor.close();
			// The grid is refreshed on the UI thread through message 3, also when no video matched,
			// so a cleared list is never left unnotified.
			if (videoList != null) {
				Message msg = handler.obtainMessage();
				msg.what = 3;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			Tracer.info("ImportVideosGridActivity", "permission err:" + e.getLocalizedMessage());
		}
	}

	@SuppressWarnings("deprecation")
	private void updateGridColumns() {
		Display display = getWindowManager().getDefaultDisplay();
		int currentOrientation = display.getWidth() > display.getHeight() ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		int columns = 4; // Default for portrait
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			shortSide = display.getWidth();
			longSide = display.getHeight();
		} else {
			shortSide = display.getHeight();
			longSide = display.getWidth();
			columns = longSide / (shortSide / 4 - 5);
		}

		gridView.setNumColumns(columns);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Recomputes both sides, which getView also reads for the cell height.
		updateGridColumns();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is shared with the image import screen, hence the photo-named view ids.
		setContentView(R.layout.import_image_grid_view);
		findViewById(R.id.imgbt_cancel_photograph).setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.grid_photo);
		// Must follow the lookup of gridView, since it sets the column count on it.
		updateGridColumns();
		adapter = new VideoAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		// The adapter's scroll callbacks are empty, so this registration has no effect on loading.
		gridView.setOnScrollListener(adapter);
		countView = (TextView) findViewById(R.id.tv_count);
		countView.setText(getString(R.string.selected, String.valueOf(selectedCount)));

		gridView.setOnItemClickListener(this);
		bottomBar = (RelativeLayout) findViewById(R.id.rlt_bt_import);
		bottomBar.setOnClickListener(this);
		// The import bar stays hidden and disabled until the first video is selected.
		bottomBar.setVisibility(View.GONE);
		bottomBar.setEnabled(false);
		titleView = (TextView) findViewById(R.id.tv_title);
		// Starts with an empty list so clicks and rows do not meet a null list before the first
		// query finishes.
		videoList = new ArrayList<VisibleAlbumData>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		videoList.clear();
		videoList = null;

		selectedMap.clear();
		selectedMap = null;

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		tempMap.clear();
		tempMap = null;

		ThumbnailLoader.with(this).clear();
		System.gc();
	};

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (chatId != null && !chatId.equals(""))
		{
			VisibleAlbumData data = videoList.get(position);

			File file = new File(data.path);
			if (file.exists() == false) {
				// 文件不存在
				ToastUtil.showToastRes(this, R.string.file_is_not_exist);
				return;
			}
			// Duration is in seconds: 119 is accepted, 120 is rejected with a toast.
			if (data.duration < 120) { // 单位s
				Intent data_tmp = new Intent();
				ArrayList<VisibleAlbumData> visibleImages = new ArrayList<VisibleAlbumData>();
				VisibleAlbumData image = videoList.get(position);
				visibleImages.add(image);
				// The caller receives a one-element list under "datas".
				data_tmp.putParcelableArrayListExtra("datas", visibleImages);
				data_tmp.putExtra("albumType", "albumType");
				setResult(RESULT_OK, data_tmp);
				finish();
			} else {
				ToastUtil.showToastRes(this, R.string.only_support_phone_video);
			}
		} else
		{
			RelativeLayout main = (RelativeLayout) v;
			ImageView checkImage = (ImageView) main.findViewById(R.id.img_main_checked);
			Integer imgKey = videoList.get(position).id;
			if (selectedMap.get(imgKey) == null)
			{
				selectedMap.put(imgKey, videoList.get(position));
				selectedCount++;
				countView.setText(getString(R.string.selected, String.valueOf(selectedCount)));
				// getView reads selectedMap, so a full redraw is what shows or hides the check
				// marks.
				adapter.notifyDataSetChanged();
			} else {
				selectedMap.remove(imgKey);
				selectedCount--;
				countView.setText(getString(R.string.selected, String.valueOf(selectedCount)));
				adapter.notifyDataSetChanged();
			}

			// The bar is visible and enabled only while at least one video is selected.
			if (selectedMap.size() > 0) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.setEnabled(true);
			} else {
				bottomBar.setVisibility(View.GONE);
				bottomBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getIntent();
		if (intent != null) {
			chatId = intent.getStringExtra("chat");
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				dataPath = bundle.getString("data");
				albumId = bundle.getString("albumId");
				// The extra key is spelled "ducketId" and must match what the sender puts in.
				bucketId = bundle.getString("ducketId");
				hiddenName = bundle.getString("hiddenName");
			}

			// Chat mode hides both bottom bars, since a single tap already returns the result.
			if (chatId != null && !chatId.equals("")) {
				RelativeLayout bt_part = (RelativeLayout) findViewById(R.id.rlt_bt_part);
				bt_part.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}
		}

		StringBuffer where = new StringBuffer();
		where.append(MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "  = ?");
		// The title is the last path segment: "/sdcard/DCIM/Camera" gives "Camera", and "/a/b/"
		// gives "b" because split drops trailing empty strings.
		String[] imgDataPath = dataPath.split("/");
		String desName = imgDataPath[imgDataPath.length - 1];
		titleView.setText(desName);

		queryVideos();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Holds the child views of one recycled cell so getView avoids repeated lookups.
	 */
	class ViewHolder {
		ImageView thumbnail;
		TextView durationView;
		ImageView checkImage;
	}

	/**
	 * Shows nothing until message 3 calls setItems, because getCount returns 0 while items is
	 * null.
	 */
	public class VideoAdapter extends BaseAdapter implements OnScrollListener {
		private Context context;
		private ArrayList<VisibleAlbumData> items;;

		public VideoAdapter(Context context) {
			this.context = context;
		}

		public void setItems(ArrayList<VisibleAlbumData> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_grid_item, null);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_item);
				holder.durationView = (TextView) convertView.findViewById(R.id.tv_Duration);
				holder.checkImage = (ImageView) convertView.findViewById(R.id.img_checked);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
				params.height = shortSide / 4 - 5;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
				params.height = shortSide / 4 - 5;
			}

			VisibleAlbumData data = null;
			if (videoList != null && videoList.size() > 0) {
				data = videoList.get(position);
			}
			String imgPath = data.path;

			holder.thumbnail.setTag(imgPath);

			String timeString = CallPlusManager.formatDuration(data.duration);
			holder.durationView.setText(timeString);
			ThumbnailLoader.with(context).display(holder.thumbnail, imgPath, "visibleVideo", R.drawable.video_thumb_default, data.id);

			if (selectedMap.get(items.get(position).id) != null) {
				holder.checkImage.setVisibility(View.VISIBLE);
			} else {
				holder.checkImage.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Serialises every UI change requested from other threads: 3 refreshes the grid, 4 moves the
	 * progress bar, 2 reports an oversized single file, and 5 marks one item done.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 3: {
				if (videoList != null) {
					adapter.setItems(videoList);
					adapter.notifyDataSetChanged();
				}
				break;
			}
			case 4: {
				if (progressDialog != null && progressDialog.isShowing()) {
					int count = msg.arg1;
					// arg1 is the running callback count, measured against the block-count maximum
					// set before the import.
					progressBar.setProgress(count);
				}
				break;
			}
			case 2:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(ImportVideosGridActivity.this, R.string.import_video_error, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Tracer.debug("ImportVideosGridActivity", "index:" + processedCount + " ,count的值:" + selectedCount + "success的值:" + successCount);

				// The worker increments processedCount before posting, so only the message for the
				// last item gets here; with 3 selected, the first two only log.
				if (selectedCount == processedCount) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					importing = false;
					processedCount = 0;
					// The summary must come before finishImport, which sets successCount back to
					// 0.
					showImportSummary();
					if (ImportVideosGridActivity.this != null) {
						if (!ImportVideosGridActivity.this.isFinishing()) {
							finishImport(true);
							successCount = 0;
							if (selectedMap != null)
								selectedMap.clear();
							selectedCount = 0;
						}
					}

				}
				break;
			}
		}
	};

	/**
	 * display import summary
	 */
	private void showImportSummary() {
		// Calculate the failure count
		int failureCount = selectedCount - successCount;

		// Create the summary message
		String summaryMessage = getString(R.string.file_import_result_succeeded, successCount) + " ";
		// failureCount is selectedCount minus successCount, e.g. 5 selected and 3 encrypted
		// reports 3 succeeded and 2 failed.
		Toast.makeText(this, summaryMessage + getString(R.string.file_import_result_failed, failureCount), Toast.LENGTH_SHORT).show();
	}

	/**
	 * On scoped storage the originals are not deleted here; the only button either requeries the
	 * grid (flag false) or sets the result and finishes (flag true).
	 */
	private void showConfirmDialog(final boolean flag) {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.alert_prompt_scoped);
		dialog.showMessage(R.string.confirm_delete_from_os_storage_scoped);
		dialog.setCancelable(false);
		dialog.setExtraButton(R.string.no, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!flag)
					queryVideos();
				else {
					Intent intent = new Intent(ImportVideosGridActivity.this, VideosActivity.class);
					setResult(RESULT_OK, intent);
					selectedItems.clear();
					selectedItems = null;
					finish();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Does anything only when at least one video was imported, clearing successCount first. flag
	 * is true after a completed import and false after a cancel. Without scoped storage it asks
	 * whether to delete the originals; with no successes it only redraws the grid.
	 */
	private void finishImport(final boolean flag) {
		if (successCount > 0) {
			successCount = 0;
			if (MediaSaver.isScopedStorage()) {
				showConfirmDialog(flag);
			} else {
				String msg = getString(R.string.confirm_delete_from_os_storage);
				final MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(R.string.alert_prompt);
				dialog.showMessageText(msg);
				dialog.setCancelable(false);
				dialog.setConfirmButton(R.string.bt_confirm, new OnClickListener() {

					@Override
					public void onClick(View v) {
						ContentResolver resolver = getContentResolver();
						StringBuffer where = new StringBuffer();
						where.append(Video.Thumbnails.VIDEO_ID + "  = ?");
						StringBuffer mediawhere = new StringBuffer();
						mediawhere.append(Video.Media._ID + "  = ?");

						if (selectedItems != null) {
							for (VisibleAlbumData data : selectedItems) {
								// Only items the worker marked as imported are deleted: the file
								// first, then its thumbnail rows by VIDEO_ID and its media row by
								// _ID; a failure is logged and the loop goes on.
								if (data.imported == 1) {
									FileHelper.deleteFile(new File(data.path));
									try {
										resolver.delete(Video.Thumbnails.EXTERNAL_CONTENT_URI, where.toString(), new String[]{String.valueOf(data.id)});

										resolver.delete(Video.Media.EXTERNAL_CONTENT_URI, mediawhere.toString(), new String[]{String.valueOf(data.id)});
									} catch (Exception e) {
										Tracer.info("ImportVideosGridActivity", "permission err:" + e.getLocalizedMessage());
									}
								}
							}
							Toast.makeText(ImportVideosGridActivity.this, R.string.delete_dir_finish, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							// After a cancel the grid is queried again so deleted videos
							// disappear; after a completed import the screen finishes with
							// RESULT_OK.
							if (!flag)
								queryVideos();
							else {
								Intent intent = new Intent(ImportVideosGridActivity.this, VideosActivity.class);
								setResult(RESULT_OK, intent);
								selectedItems.clear();
								selectedItems = null;
								finish();
							}
						}
					}
				});

				// Keeps the originals but follows the same requery-or-finish path as the confirm
				// button.
				dialog.setCancelButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!flag)
							queryVideos();
						else {
							Intent intent = new Intent(ImportVideosGridActivity.this, VideosActivity.class);
							setResult(RESULT_OK, intent);
							selectedItems.clear();
							selectedItems = null;
							finish();
						}
					}
				});
				dialog.show();
			}
			// Dialogs do not block, so this runs right after the dialog is shown, whatever the
			// user later picks.
			AppSession.getInstance().reportStopEvent();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/***************** crypo called start ***********************************/
	@Override
	public void onFinish(int total) {
	}

	@Override
	public void onProgress(int count, int total) {
		int cnt = ++progressCount;

		Message msg = handler.obtainMessage(4);
		msg.arg1 = cnt;
		msg.sendToTarget();
	}

	@Override
	public boolean isCancelled() {
		return importing ? false : true;
	}

	/***************** crypo called end ******************************************/

	@Override
	public void onClick(View view) {
		// ClickGuard drops rapid repeat taps, so one tap cannot start two imports.
		if (ClickGuard.isFastClick()) {
			return;
		}

		switch (view.getId()) {
		case R.id.imgbt_cancel_photograph:
			finish();
			break;

		// 选择确定后的操作
		case R.id.rlt_bt_import:
			getContentResolver();

			// With nothing selected the import is refused with a toast.
			if (selectedMap.size() > 0) {
				importing = true;

				String title = getString(R.string.import_progress_title, hiddenName);
				progressDialog = new MessageDialog(this, true);
				progressDialog.setTitle(R.string.import_progress);
				progressDialog.showMessageText(title);
				progressBar = progressDialog.showProgress();
				progressDialog.setCanceledOnTouchOutside(false);
				// The progress dialog can only be closed through its cancel button.
				progressDialog.setCancelable(false);
				progressDialog.setExtraButton(R.string.bt_cancel, new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Clearing the flag stops the worker before its next item and the running
						// encryption through isCancelled; the summary uses selectedCount before it
						// is reset, and finishImport(false) may still offer to delete what was
						// already imported.
						importing = false;
						progressDialog.dismiss();
						progressDialog = null;

						if (selectedMap != null)
							selectedMap.clear();
						showImportSummary();
						selectedCount = 0;
						processedCount = 0;
						countView.setText(getString(R.string.selected, String.valueOf(selectedCount)));

						finishImport(false);
					}
				});
				progressDialog.show();

				// Thumbnail, transcoding, encryption and database work run off the main thread;
				// results reach the UI through handler messages.
				new Thread() {
					@Override
					public void run() {
						// Snapshot of the selection that finishImport later walks to delete
						// imported originals.
						selectedItems = new ArrayList<VisibleAlbumData>(); // check
																			// item
																			// path
						Set<Entry<Integer, VisibleAlbumData>> ent = selectedMap.entrySet();
						Iterator<Entry<Integer, VisibleAlbumData>> it = ent.iterator();

						LocalCrypto crypto = new LocalCrypto();

						ArrayList<String> urlList = new ArrayList<String>(); // check
																				// item
																				// path
						while (it.hasNext()) {
							Entry<Integer, VisibleAlbumData> entry = it.next();
							VisibleAlbumData data = entry.getValue();
							selectedItems.add(data);
							urlList.add(data.path);
						}

						// The bar's maximum is the total number of 64 KiB blocks across the
						// selected files, as counted by FileHelper; each onProgress call advances
						// it by one.
						maxProgress = FileHelper.countBlocks(urlList, 64 * 1024);
						processedCount = 0;
						progressCount = 0;
						progressBar.setMax(maxProgress);

						for (VisibleAlbumData data : selectedItems) {
							if (!importing)
								break;
							// Free space is read again for each item because earlier imports use
							// some of it.
							long availableSize = FileHelper.getAvailableSize(ImportVideosGridActivity.this);
							String path = data.path;
							// One timestamp name is shared by the encrypted thumbnail and the
							// encrypted video.
							String videoName = String.valueOf(System.currentTimeMillis());

							File photoFile = new File(path);
							if (!photoFile.exists()) {
								// This file does not exist and should be skip.
								processedCount++;
								handler.obtainMessage(5).sendToTarget();
								continue;
							}
							long fileSize = photoFile.length();
							// A file over 500 MiB fails the whole import when it is the only
							// selection; among several it is counted as processed and skipped.
							if (fileSize > getMaxFileSize()) {
								if (selectedItems.size() == 1) {
									handler.obtainMessage(2).sendToTarget();
									continue;
								} else {
									processedCount++;
									handler.obtainMessage(5).sendToTarget();
									continue;
								}
							}
							else if (fileSize * 2 > availableSize) {
								// not available
								processedCount++;
								handler.obtainMessage(5).sendToTarget();
								continue;
							}

							Bitmap miniBitmap = null;
							// From API 29 the thumbnail is read by MediaStore id, before that by
							// file path.
							if (Build.VERSION.SDK_INT >= 29) {
								miniBitmap = VideoUtil.getThumbnailById(path, data.id);
							} else {
								miniBitmap = VideoUtil.getMiniVideoThumbnail(path);
							}

							// 缩略图所在的路径
							String thumbnailPath = AppPaths.videoThumbDir + videoName + ".dat";
							// Without a thumbnail the item is skipped before any file is written.
							if (miniBitmap == null) {
								processedCount++;
								handler.obtainMessage(5).sendToTarget();
								continue;
							}

							byte[] thumbBytes = BitmapUtil2.toJpegBytes(miniBitmap);
							// encrypt video thumb
							crypto.encryptThumbToFileWithIndex(thumbBytes, thumbnailPath, AppSession.getInstance().getCurrentUserId());

							BitmapUtils.recycleBitmap(miniBitmap);

							// encrypt video source file
							String srcPath = AppPaths.videoDir + videoName + ".dat";
							// A .3gp file is transcoded to MPEG-4 into a fixed tmp.mp4 in the
							// video folder, which is deleted after encryption; other files are
							// encrypted straight from their original path.
							String tempVideoPath = AppPaths.videoDir + "tmp.mp4";
							boolean tsFlag = false;
							if (path.toLowerCase().endsWith(".3gp")) {
								FFmpegHelper.transcodeToMpeg4(path, tempVideoPath);
								tsFlag = true;
							} else {
								tempVideoPath = path;
							}

							Tracer.debug("ImportVideosGridActivity", "test lost -> save import video original hidden path: " + srcPath);
							boolean ok;
							if (!tsFlag) {
								// Both encryptors report progress and poll for cancellation
								// through this activity.
								ok = crypto.encryptUriFileWithCallback(tempVideoPath, srcPath, AppSession.getInstance().getCurrentUserId(), ImportVideosGridActivity.this, true);
							} else {
								ok = crypto.encryptFileWithCallback(tempVideoPath, srcPath, AppSession.getInstance().getCurrentUserId(), ImportVideosGridActivity.this);
								FileHelper.deleteFile(new File(tempVideoPath));
							}

							// On success a type-4 album row points at the encrypted file, and the
							// item is marked imported so finishImport can offer to delete its
							// original.
							if (ok) {
								// importing db
								AlbumData albumData = new AlbumData();
								albumData.albumId = Integer.parseInt(albumId);
								albumData.videoTime = CallPlusManager.formatDuration(data.duration);
								albumData.imageUrl = srcPath;
								albumData.status = 0;
								albumData.extension = DocUtils.getExtension(data.path);
								albumData.albumType = 4;
								albumData.flag = 0;
								albumData.isVisible = 1;
								albumData.authorityId = AppSession.getInstance().getCurrentUserId();
								AlbumDataTable.insertAlbumData(albumData, ImportVideosGridActivity.this);
								data.imported = 1;
								successCount++;
							} else {
								// On failure the already written encrypted thumbnail is removed so
								// no orphan remains.
								FileHelper.deleteFile(new File(thumbnailPath));
							}

							// Reached for every item that got past the skip checks, success or
							// failure, so the count can reach selectedCount.
							processedCount++;
							handler.obtainMessage(5).sendToTarget();
						}
					}
				}.start();
			} else {
				FileHelper.showToast(ImportVideosGridActivity.this, R.string.select_nonimport, Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}
}
