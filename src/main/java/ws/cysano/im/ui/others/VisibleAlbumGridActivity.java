/*
 * Shows the pictures of one album in a grid and lets the user pick either one picture as a chat
 * background or up to 32 pictures to copy in as lock-screen images. onCreate wires the views and
 * reads the mode flags, and onStart reads the album extras and loads items on the main thread from
 * the media store (type 1) or the albumdata table (type 2), then posts message 3 so the handler
 * binds them to the adapter. In lock-screen mode, Done starts a worker thread that copies each
 * selected file and posts one message 5 per file. After the last one, the handler starts
 * copyToLockScreen, which rewrites the lock-screen table and posts MSG_DONE to finish. items,
 * selectedMap, selectedCount, processedCount and isProcessing are shared between these worker
 * threads and the main-thread handler.
 */
package ws.cysano.im.ui.others;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import imageloader.ImageLoader;
import app.data.NumberInfo;
import app.chat.support.PhotoUtil;
import app.premium.FeatureGate;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.db2.ChatSettingsDao;
import app.db2.DatabaseManager;
import app.db2.LockScreenTable;
import app.util.BitmapUtil;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.PathUtil2;
import app.util.ToastUtil;
import util.Tracer;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VisibleAlbumGridActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Gets its data through setItems, which hands it the same list object as items, so reloading
	 * items changes what the grid shows after the next notifyDataSetChanged.
	 */
	public VisibleAlbumGridActivity.GridAdapter adapter;

	public  GridView gridView;
	public  RelativeLayout bottomBar;
	public ArrayList items = null;
	/**
	 * Built by the copy thread from the values of selectedMap; entries whose copy throws are
	 * removed, and the rest have path and title rewritten to point at the copied file.
	 */
	public ArrayList selectedItems;
	public TextView headerTitle;
	public String bucketId;
	public TextView albumNameView;
	public String dataPath;
	public int screenWidth;
	public int screenHeight;
	public TextView selectedCountView;
	public MessageDialog progressDialog;
	public ProgressBar progressBar;
	/**
	 * 1 loads from the media store, 2 from the albumdata table, defaulting to 1 when the extra is
	 * absent; any other value loads nothing.
	 */
	public int albumType;
	/**
	 * True while the copy dialog is up; the cancel button clears it, which stops the copy loop
	 * before its next file and makes the handler ignore further message 5.
	 */
	public boolean isProcessing = false;
	public int processedCount = 0;
	/**
	 * Keyed by the item's integer id with the VisibleAlbumData as value; getView reads it to
	 * decide whether a cell shows its check mark.
	 */
	public HashMap selectedMap = new HashMap();
	/**
	 * Moved in step with selectedMap in onItemClick and reset to 0 together with it.
	 */
	public int selectedCount = 0;
	public final int maxSelection = 32;
	public boolean isChatBackground = false;
	public boolean isSingleSelect = false;
	public boolean needsReload = true; 	//whether reload the lockscreen pic files.
	public final int MSG_DONE = 33;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.visibleAlbumGrid);
		findViewById(ResourceIds2.backButton).setOnClickListener(this);
		findViewById(ResourceIds2.doneButton).setOnClickListener(this);
		Display d = getWindowManager().getDefaultDisplay();
		// Width feeds the thumbnail size in getView so three cells fit a row.
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		gridView = (GridView) findViewById(ResourceIds2.albumGrid);

		adapter = new GridAdapter(this);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(adapter);
		selectedCountView = (TextView) findViewById(ResourceIds2.selectedCountText);
		selectedCountView
				.setText(getString(ResourceIds3.selectedCountFormat, String.valueOf(selectedCount)));
		bottomBar = (RelativeLayout) findViewById(ResourceIds2.bottomBar);
		gridView.setOnItemClickListener(this);
		findViewById(ResourceIds2.doneButton).setVisibility(View.VISIBLE);
		headerTitle = (TextView) findViewById(ResourceIds2.titleText);
		headerTitle.setText(getString(ResourceIds3.albumTitle));
		albumNameView = (TextView) findViewById(ResourceIds2.albumNameText);
		items = new ArrayList();
		// Must run after the views above are found because chat-background mode hides bottomBar
		// and retitles the header.
		initFromIntent();
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			dataPath = extras.getString("data");
			bucketId = extras.getString("ducketId");
			albumType = extras.getInt("albumtype", 1);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(Media.BUCKET_DISPLAY_NAME).append("  = ?");
		String[] strings = dataPath.split("/");
		String display_name = strings[strings.length - 1];
		albumNameView.setText(display_name);
		if (albumType == 1){
			loadAlbumFromMediaStore();
		} else if (albumType == 2){
			loadAlbumFromDatabase();
		}
	}

	/**
	 * Created during construction on the main thread, so every case runs there: 3 binds loaded
	 * items, MSG_DONE finishes with RESULT_OK, 5 counts one handled file, 6 reports a missing
	 * source file.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 3:
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				break;
			case MSG_DONE:
				setResult(RESULT_OK);
				clearImageCache();
				finish();
				break;
			case 5:
				if (!isProcessing) {
					break;
				}
				Tracer.info("VisibleAlbumGridActivity", "index:"
						+ processedCount + ",max的值:" + maxSelection);
				// Each copied, failed or missing file posts one message 5, so with three files selected
				// the third message arrives with processedCount at 2 and runs this block once,
				// after every file has been handled.
				if (processedCount >= selectedCount - 1) {
					// Once all files are handled, the dialog and selection state are reset and
					// items is replaced by the copied entries so copyToLockScreen writes only
					// files that now exist.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					isProcessing = false;
					processedCount = 0;
					selectedMap.clear();
					selectedCount = 0;
					Bundle bundle = new Bundle();
					Intent intent = new Intent(VisibleAlbumGridActivity.this,
							VisibleAlbumListActivity.class);
					bundle.putParcelableArrayList("datas", selectedItems);
					items.clear();
					items.addAll(selectedItems);
					if (!isChatBackground) {
						copyToLockScreen();
					}
				}
				// Counted after the check, so the progress bar advances one step per message; it
				// is touched only while the dialog exists.
				processedCount++;
				if (progressDialog != null) {
					progressBar.setProgress(processedCount);
				}
				break;
			case 6:
				Toast.makeText(VisibleAlbumGridActivity.this, ResourceIds3.lockScreenFileMissing,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * Keeps only rows of this album id whose msgId is at most 0, whose videoFlag is not 1 and
	 * whose prefixed file exists, newest _id first; message 3 is posted only when at least one row
	 * survives.
	 */
	public final void loadAlbumFromDatabase() {
		DatabaseManager dbHelper = DatabaseManager
				.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		items.clear();
		Cursor c2 = db.query("albumdata",
				null, "aId  = ?", new String[] { bucketId }, null, null,
				"_id desc");
		if (c2 != null) {
			c2.moveToFirst();
			while(!c2.isAfterLast()){
				int msgId = c2.getInt(c2.getColumnIndex("msgId"));
				int videoFlag = c2.getInt(c2
						.getColumnIndex("videoFlag"));
				if(msgId <=0 && videoFlag != 1){
					VisibleAlbumData data  = new VisibleAlbumData();
					data.id = c2.getInt(c2.getColumnIndex("_id"));
					data.path = PathUtil2.addPrefix(c2.getString(c2.getColumnIndex("imageUrl")));
					data.title = "";
					data.bucketName = "";
					if(new File(data.path).exists()){
						items.add(data);
					}
				}
				c2.moveToNext();
			}
		}
		// Closes both the cursor and the database handle.
		DatabaseManager.close(db, c2);

		if (items.size() > 0) {

			android.os.Message message = handler.obtainMessage();
			message.what = 3;
			handler.sendMessage(message);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		items.clear();
		items = null;
		selectedMap.clear();
		selectedMap = null;
	}

	/**
	 * getCount reads the adapter's own list while getView reads the activity's items; after
	 * message 3 both are the same list.
	 */
	public class GridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

		public ArrayList items;
		public Context context;

		public GridAdapter(Context context) {
			items = null;
			this.context = context;
		}

		public void setItems(ArrayList items) {
			this.items = items;
		}

		public int getCount() {
			return items != null ? items.size() : 0;
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Reuses a recycled cell through its ViewHolder and binds the image by album type:
		 * encrypted album files go through displayHidden, media store files through displayVisible
		 * with their media id.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			String path = null;
			View vi = convertView;
			ViewHolder holder;
			if (vi == null) {
				holder = new ViewHolder();
				vi = ((LayoutInflater) getSystemService("layout_inflater"))
						.inflate(ResourceIdsGroupG.visibleAlbumGridItem, null);
				holder.checkMark = (ImageView) vi.findViewById(ResourceIds2.checkMark);
				holder.thumbnail = (ImageView) vi
						.findViewById(ResourceIds2.thumbnail);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.thumbnail
						.getLayoutParams();
				// For a 1080-pixel-wide screen each square thumbnail is 1080 / 3 - 5 = 355 pixels.
				lp.width = lp.height = (screenWidth) / 3 - 5;
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			VisibleAlbumData data = null;
			if (VisibleAlbumGridActivity.this.items != null
					&& VisibleAlbumGridActivity.this.items.size() > 0) {
				data = (VisibleAlbumData) VisibleAlbumGridActivity.this.items.get(position);
			}
			// set the big image to the imageview
			if (albumType == 2){
				path = data.path;
				ImageLoader.getInstance(context).displayHidden(holder.thumbnail, path, "hidden", ResourceIds.defaultThumbnail);
				
			}else if(albumType == 1){
				path = data.path;
				ImageLoader.getInstance(context).displayVisible(holder.thumbnail, path, "visible", ResourceIds.defaultThumbnail, data.id);
			}

			holder.thumbnail.setTag(path);

			if (selectedMap.get(((VisibleAlbumData) items.get(position)).id) == null) {
				holder.checkMark.setVisibility(View.GONE);
			} else {
				holder.checkMark.setVisibility(View.VISIBLE);
			}

			return vi;
		}

		public class ViewHolder {
			public ImageView thumbnail;
			public ImageView checkMark;
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * In chat-background mode a tap ends the screen with the chosen picture; otherwise it toggles
	 * the picture in the lock-screen selection.
	 */
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		RelativeLayout parentLayout = (RelativeLayout) view;
		ImageView checkedImageView = (ImageView) parentLayout
				.findViewById(ResourceIds2.checkMark);
		// The copy is named after the current millisecond with a ".dat" extension inside
		// chatBgPath, which is created on first use.
		if (isChatBackground) {
			VisibleAlbumData data = (VisibleAlbumData) items.get(position);
			String oldPath = data.path;
			String newPath = AppPaths.chatBgPath;
			String albumName = String.valueOf(System.currentTimeMillis());
			File file = new File(newPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			String bgPath = newPath + albumName + ".dat";
			File oldFile = new File(oldPath);
			File newFile = new File(bgPath);
			Intent result = new Intent();
			if (oldFile.exists()) {
				try {
					Tracer.info("VisibleAlbumGridActivity",
							"copy chat background pic file" + bgPath);
					if (albumType == 1) {
						FileUtils.copyFile(oldPath, oldFile, newFile);
					} else if (albumType == 2) {
						LocalCrypto crypto = new LocalCrypto();
						// Album-type-2 files are stored encrypted and are decrypted into the new
						// file using the current user id instead of being copied byte for byte.
						crypto.decryptFileWithIndex(oldPath, bgPath, AppSession
								.getInstance().getCurrentUserId());
					}

					//compress
					int orientation = BitmapUtil2.readExifRotation(bgPath);
					final Bitmap bitmap = BitmapUtil2.decodeScaledFile(bgPath,
							AppSession.pageSize, AppSession.totalCount);
					if (bitmap != null) {

						final Bitmap rotated = BitmapUtils.rotate(bitmap, orientation);
						BitmapUtils.save(rotated, bgPath);

						// The second name adds 10 ms to a fresh timestamp so it differs from the
						// first; only when that save succeeds is the first file deleted and bgPath
						// moved to the new one.
						final String newName = newPath + String.valueOf(System.currentTimeMillis() + 10) + ".dat";
						boolean onlineSave = BitmapUtils.save(rotated,newName);
						if(onlineSave)
						{
							File firstCopy = new File(bgPath);
							firstCopy.delete();
							bgPath = newName;

						}
						PhotoUtil.recycleBitmap(bitmap);
					}

					// In multi-select mode the path goes straight into the user's chat settings,
					// deleting the previous background file first; in single-select mode it is
					// only returned to the caller as the "bgPath" extra.
					if (!isSingleSelect) {
						NumberInfo myUser = ChatSettingsDao
								.loadSettings(
										VisibleAlbumGridActivity.this,
										AppSession.getInstance()
												.getCurrentUserId());
						if (myUser.label != null) {
							File chatFile = new File(myUser.label);
							if (chatFile.exists()) {
								FileUtils.delete(chatFile);
							}
						}
						myUser.count = 0;
						myUser.label = bgPath;
						ChatSettingsDao.updateBackground(myUser, VisibleAlbumGridActivity.this);
					}else{
						result.putExtra("bgPath", bgPath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				ToastUtil.showToastRes(this, ResourceIds3.chatBackgroundFileMissing);
			}
			setResult(RESULT_OK, result);
			clearImageCache();
			finish();
		} else {
			// Lock-screen selection is open only to premium users; others are sent to the premium
			// guide and nothing is selected.
			if (!FeatureGate.hasPremium()) {
				GuideManager.startPremiumGuide("B3",
						this);
				return;
			}
			
			// At 31 selected, a 32nd tap fills the map to maxSelection and shows the limit text in
			// the limit colour; a 33rd tap on an unselected picture does nothing because the size
			// is no longer below 32.
			Integer id_ = ((VisibleAlbumData) items.get(position)).id;
			if (selectedMap.get(id_) != null) {
				selectedMap.remove(id_);
				checkedImageView.setVisibility(View.GONE);
				selectedCount--;
				selectedCountView.setText(getString(ResourceIds3.selectedCountFormat, String
						.valueOf(selectedCount)));
				selectedCountView.setTextColor(getResources()
						.getColorStateList(ColorRes.normalText));
			} else if (selectedMap.size() < maxSelection) {
				selectedMap.put(id_, items.get(position));
				checkedImageView.setVisibility(View.VISIBLE);
				selectedCount++;
				if (selectedMap.size() == maxSelection) {
					selectedCountView.setText(ResourceIds3.selectionLimitReached);
					selectedCountView.setTextColor(getResources()
							.getColorStateList(ColorRes.limitText));
				} else {
					selectedCountView.setText(getString(ResourceIds3.selectedCountFormat, String
							.valueOf(selectedCount)));
					selectedCountView.setTextColor(getResources()
							.getColorStateList(ColorRes.normalText));
				}

			}
		}
	}

	/**
	 * Drops the loader's cached images and asks the VM to collect, on every path that leaves this
	 * screen.
	 */
	private void clearImageCache() {
		ImageLoader.getInstance(this).clearCache();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		clearImageCache();
	}

	/**
	 * Queries all columns of external images in bucketId, newest modified first, and keeps rows
	 * whose file exists; any exception such as a missing storage permission is only logged and
	 * leaves items as loaded so far.
	 */
	private void loadAlbumFromMediaStore() {
		Cursor c2 = null;
		try {
			String[] projection = null;
			StringBuffer buffer = new StringBuffer();
			// the bucket id is bound as an argument instead of being quoted into the selection
			buffer.append(Media.BUCKET_ID).append(" = ?");

			ContentResolver resolver = getContentResolver();
			c2 = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                   projection, buffer.toString() , new String[] { String.valueOf(bucketId) }, Media.DATE_MODIFIED + " desc");
			items.clear();
			c2.moveToFirst();
			while(!c2.isAfterLast()){
				VisibleAlbumData data  = new VisibleAlbumData();
				data.id = c2.getInt(c2.getColumnIndex(Media._ID));
				data.path = c2.getString(c2.getColumnIndex(Media.DATA));
				data.title = c2.getString(c2.getColumnIndex(Media.TITLE));
				data.bucketName = c2.getString(c2.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
				if(new File(data.path).exists()){
					items.add(data);
				}
				c2.moveToNext();
			}
			c2.close();
			if(items.size() >0){
				android.os.Message message = handler.obtainMessage();
				message.what = 3;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			Tracer.info("VisibleAlbumGridActivity", "permission err :" + e.getLocalizedMessage());
		} finally {
			// Covers the case where an exception is thrown before the cursor is closed in the try
			// block.
			if (c2 != null && !c2.isClosed()) {
				c2.close();
			}
		}
	}

	/**
	 * Reads the mode flags; chat-background mode hides bottomBar, which holds the selected count,
	 * and retitles the header.
	 */
	private void initFromIntent(){
		Intent intent = getIntent();
		items = new ArrayList();
		if(intent != null){
			Bundle bundle = intent.getExtras();
			isChatBackground = bundle.getBoolean("isChatBg",false);
			isSingleSelect = intent.getBooleanExtra("isSingle", false);
			lockScreenType = bundle.getInt("lockscrtype", 0);
		}
		
		if(!isChatBackground){
			return;
		}
		bottomBar.setVisibility(View.GONE);
		headerTitle.setText(getString(ResourceIds3.chatBackground));
	}

	/**
	 * Runs on a new thread; on the first call it replaces old lock-screen entries with one type-2
	 * entry per copied item, its timestamp name as imageName, then always posts MSG_DONE so
	 * finishing happens on the main thread.
	 */
	private void copyToLockScreen() {

		new Thread() {
			public void run() {
				if (needsReload) {
					needsReload = false;
					if (items.size() > 0) {
						deleteOldLockScreenFiles();
					}
					for (int i = 0; i < items.size(); i++) {
						VisibleAlbumData album = (VisibleAlbumData) items.get(i);
						LockScreenData lsData = new LockScreenData();
						lsData.type = 2;
						lsData.imageName = album.title;
						lsData.path = album.path;

						LockScreenTable.saveLockScreen(lsData, VisibleAlbumGridActivity.this);
					}
				}
				Message msg = handler.obtainMessage(MSG_DONE);
				msg.sendToTarget();
			};
		}.start();
	}

	public int lockScreenType;

	/**
	 * The list is read before the table is cleared so the old paths are still known; rows of every
	 * type are cleared but files are deleted only for types 2 and 4.
	 */
	private void deleteOldLockScreenFiles() {
		ArrayList lockScreenList = LockScreenTable.getLockScreenList(VisibleAlbumGridActivity.this);
		LockScreenTable.clearLockScreen(VisibleAlbumGridActivity.this);
		for (Iterator iterator = lockScreenList.iterator(); iterator.hasNext();) {
			LockScreenData lsData = (LockScreenData) iterator.next();
			if (lsData.type == 2 || lsData.type == 4) {
				File picFile = new File(lsData.path);
				FileUtils.delete(picFile);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Rapid repeated taps are dropped so Done cannot start two copy threads.
		if (ClickGuard.isFastClick()) {
			return;
		}
		if (view.getId() == ResourceIds2.backButton) {
			clearImageCache();
			finish();
		} else if (view.getId() == ResourceIds2.doneButton) {
			// Chat-background mode's choice is made by tapping a picture, so Done here only closes
			// with an empty result.
			if (isChatBackground) {
				setResult(RESULT_OK, new Intent());
				clearImageCache();
				finish();
			} else {
				ContentResolver cr = getContentResolver();
				if (selectedMap.size() > 0) {
					isProcessing = true;
					final String progressT = getString(ResourceIds3.copyingProgress);
					progressDialog = new MessageDialog(this, true);
					progressDialog.setTitle(ResourceIds3.progressTitle);
					progressDialog.showMessageText(progressT);
					progressBar = progressDialog.showProgress();
					progressDialog.setCanceledOnTouchOutside(false);
					// The bar counts files, so with five selected it reaches 5 when all are
					// handled.
					progressBar.setMax(selectedMap.size());
					progressDialog.setExtraButton(ResourceIds3.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							isProcessing = false;
							progressDialog.dismiss();
							progressDialog = null;
							processedCount = 0;
							selectedMap.clear();
							selectedCount = 0;
							selectedCountView.setText(getString(ResourceIds3.selectedCountFormat,
									String.valueOf(selectedCount)));
							adapter.notifyDataSetChanged();
						}
					});
					progressDialog.show();
					// Copies each selected file into lockScreenPath under a millisecond timestamp
					// name; a failed copy deletes the partial file, drops the item and still posts
					// 5, and a missing source posts 6 and then 5, so each handled file produces
					// exactly one message 5.
					new Thread() {
						public void run() {
							StringBuffer buffer = new StringBuffer();
							buffer.append(MediaStore.Images.Thumbnails.IMAGE_ID).append("  = ?");
							StringBuffer buf = new StringBuffer();
							buf.append(Media._ID)
									.append("  = ?");
							selectedItems = new ArrayList();
							Iterator iter = selectedMap.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry entry = (Map.Entry) iter.next();
								VisibleAlbumData val = (VisibleAlbumData) entry.getValue();
								selectedItems.add(val);
							}
							for (Iterator iterator = selectedItems.iterator(); iterator.hasNext();) {
								VisibleAlbumData data = (VisibleAlbumData) iterator.next();

								if(!isProcessing){
									break;
								}

								String oldPath = data.path;
								String albumName = String.valueOf(System.currentTimeMillis());
								File file = new File(AppPaths.lockScreenPath);
								if (!file.exists()) {
									file.mkdirs();
								}

								String newPathTemp = AppPaths.lockScreenPath + albumName + ".dat";
								File oldFile = new File(oldPath);
								File newFile = new File(newPathTemp);
								if (oldFile.exists()) {
									try {
										Tracer.info("VisibleAlbumGridActivity", "copy lockscreen pic file" + newPathTemp);
										FileUtils.copyFile(oldPath, oldFile, newFile);
									} catch (Exception e) {
										e.printStackTrace();
										FileUtils.delete(newFile);
										iterator.remove();
										handler.obtainMessage(5).sendToTarget();
										continue;
									}
									data.title = albumName;
									data.path = newPathTemp;
									handler.obtainMessage(5).sendToTarget();
								} else {
									handler.obtainMessage(6).sendToTarget();
									handler.obtainMessage(5).sendToTarget();
								}

							}
						};
					}.start();
				} else {
					// With nothing selected the screen closes without setting a result.
					clearImageCache();
					finish();
				}
			}

		}
	}
}
