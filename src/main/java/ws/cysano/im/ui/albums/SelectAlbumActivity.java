/*
 * Lists the current user's albums of the same media kind as the items passed in the launching
 * intent, then moves or copies those items into the album the user taps. onStart reads the extras
 * and builds the rows once from an AlbumDao cursor through buildAlbumList, and AlbumAdapter
 * renders them. onItemClick branches on moveType: for "hidden2hidden" a background thread
 * reassigns each item's record and posts one message per item to handler, while for
 * "receive2hidden" or "chat2hidden" a thread copies the first item's files to new timestamped
 * paths and inserts a new record. The handler runs on the main thread, counts progress, and either
 * shows an error dialog or ends through returnToActivity, which picks the result by backTag. The
 * worker threads and the handler share cancelled, progress, max, selectedAlbums and failedAlbums.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.core2.AppSession;
import app.db2.AlbumDao;
import app.db2.AlbumDataTable;
import app.dialog2.MessageDialog;
import ws.cysano.im.R;
import resources.ResourceIdsGroup;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PathUtil2;
import app.util.StringHelper;

import imageloader.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectAlbumActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * One map per row, with keys id, orderId, name, imageUrl and count; built once in onStart and
	 * left null when the cursor has no rows.
	 */
	public ArrayList items;
	public ListView listView;
	public Cursor cursor;
	public int userId;

	public RelativeLayout backBtn;

	/**
	 * albumId, moveType, backTag and datas come from the intent extras, which onStart reads again
	 * on each start; datas holds AlbumData items and its first entry decides the media kind
	 * throughout.
	 */
	public String albumId;
	public ArrayList datas;
	public String moveType;
	public String backTag;
	public MessageDialog dialog;
	public int screenWidth;
	public ProgressBar progressBar;
	public String TAG = "SelectAlbumActivity";

	public AlbumAdapter adapter = null;

	public ProgressDialog progressDialog = null;
	/**
	 * Acts as a running flag: it is set true when a move or copy starts, and set false by the
	 * cancel button or when the handler finishes; the move loop only keeps going while it is true.
	 */
	public boolean cancelled = false;
	/**
	 * progress counts handled per-item messages; max is reset to datas.size() when a move starts,
	 * so the bar and the finish test match the item count.
	 */
	public int progress = 0;
	public int max = 100;

	/**
	 * selectedAlbums holds items whose file existed and were reassigned, and is returned as
	 * "templist"; failedAlbums holds items whose file was missing or whose copy threw, and its
	 * size drives the result codes and the failure toast.
	 */
	public ArrayList selectedAlbums = new ArrayList();
	public ArrayList unusedList = new ArrayList();
	public ArrayList failedAlbums = new ArrayList();

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 5 means an item failed, 6 that it moved, and 7 that a copy finished; message
			// 1 only closes progressDialog.
			switch (msg.what) {
			case 1: {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
				break;
			case 5: {
				// progress is tested before it is raised, so the max-th message ends the run: with
				// max 3, the first two messages raise progress to 1 and 2, and the third finds 2
				// >= 2.
				if (progress >= max - 1) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					cancelled = false;
					progress = 0;
					// The dialog is only shown when the last item failed; if earlier items failed
					// and the last one moved, case 6 ends the run and returnToActivity reports the
					// failure count instead.
					final String albumName = (String) msg.obj;
					String errorMsg;
					if (((AlbumData) datas.get(0)).videoFlag == 0) {
						errorMsg = getString(R.string.failedPhotosMsg, albumName);
						AppSession.getInstance().reportStartEvent();
					} else {
						errorMsg = getString(R.string.failedVideosMsg, albumName);
						AppSession.getInstance().reportStopEvent();
					}

					final MessageDialog messageDialog = new MessageDialog(SelectAlbumActivity.this);
					messageDialog.setTitle(R.string.errorTitle);
					messageDialog.showMessageText(errorMsg);
					messageDialog.setExtraButton(R.string.okButton, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (messageDialog != null && messageDialog.isShowing()) {
								messageDialog.dismiss();
							}
							// Leaving only after OK lets the user read the error before the result
							// is set.
							returnToActivity(backTag);
						}
					});
					messageDialog.show();
				} else {
					progress++;
					if (progressBar != null) {
						progressBar.setProgress(progress);
					}
				}
			}
				break;
			case 6: {
				// Same finishing test as case 5, but with no dialog, because the last item moved.
				if (progress >= max - 1) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					cancelled = false;
					progress = 0;
					returnToActivity(backTag);
				} else {
					progress++;
					if (progressBar != null) {
						progressBar.setProgress(progress);
					}
				}
			}
				break;
			case 7: {
				// The copy thread sends this exactly once, whether the copy worked or not;
				// failedAlbums tells returnToActivity which.
				returnToActivity(backTag);
			}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * The caller must already have moved the cursor to its first row, because the do-while reads a
	 * row before it calls moveToNext. Columns are read by position: 0 id, 1 order, 2 encrypted
	 * name, 3 cover path, 4 item count, 5 default-album flag.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList buildAlbumList(Cursor cursor) {
		ArrayList returnList = new ArrayList();

		LocalCrypto localCrypto = new LocalCrypto();
		// 循环遍历Cursor，构建List_Map
		do {
			int id = cursor.getInt(0);

			// 转入相册时，不显示当前相册
			if (moveType.equals("hidden2hidden")) {
				// albumId must be a numeric string here; continue in a do-while still runs
				// moveToNext, so skipping the source album does not stall the loop.
				if (id == Integer.parseInt(albumId)) {
					continue;
				}
			}

			Map single = new HashMap();
			single.put("id", id);
			single.put("orderId", cursor.getInt(1));
			int ownerId = AppSession.getInstance().getCurrentUserId();
			// Names are stored encrypted and are decrypted with the current user's id as the
			// index.
			String albumName = localCrypto.decryptTextWithIndex(cursor.getString(2), ownerId);
			// 相册名
			int isDefaultAlbum = cursor.getInt(5);
			// Default albums keep fixed English names in storage, and those are swapped for the
			// localized resource strings; any other name is shown as decrypted.
			if (isDefaultAlbum == 1) {
				if (albumName.equals("Default Album")) {
					albumName = getResources().getString(R.string.defaultAlbumName);
				} else if (albumName.equals("Default Video Album")) {
					albumName = getResources().getString(R.string.defaultVideoAlbumName);
				}
			}
			single.put("name", albumName);
			// 封面路径
			String url = cursor.getString(3);
			single.put("imageUrl", PathUtil2.addPrefix(url));
			// 相册内图片总数
			single.put("count", cursor.getInt(4));

			returnList.add(single);
		} while (cursor.moveToNext());

		return returnList;

	}

	/**
	 * Sets up the list screen; the top-left button finishes without setting a result, so the
	 * caller sees the default canceled result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroup.IMPORT_ALBUM_INDEX_ACTIVITY_CONTENT_VIEW);

		setTitleText(getString(R.string.selectAlbumTitle));

		Display mDisplay = getWindowManager().getDefaultDisplay();
		screenWidth = mDisplay.getWidth();

		findViewById(R.id.TopRightButton).setVisibility(View.GONE);
		((TextView) findViewById(R.id.topTextView)).setText(getString(R.string.cancelLabel));

		backBtn = (RelativeLayout) findViewById(R.id.leftTopLayout);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.album_list);

		listView.setOnItemClickListener(this);

		// userId must be set here because onStart, which runs after onCreate, uses it to query the
		// albums.
		AppSession session = AppSession.getOrCreateInstance(this);
		userId = session.getCurrentUserId();
	}

	/**
	 * The dialog is dismissed so it does not outlive the activity window, and cached cover bitmaps
	 * are dropped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		// 清空缓存的图片
		ImageLoader.getInstance(this).clearCache();
		System.gc();
	}

	/**
	 * The row map's id identifies the target album; the branch taken depends on moveType.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, final int position, long id) {
		// 当前选中相册Id
		final String selectAlbumId = String.valueOf(((Map) (items.get(position))).get("id"));
		if (moveType.equals("hidden2hidden")) {
			// 转入相册时点击当前部分时，不处理
			if (selectAlbumId.equals(albumId)) {
				return;
			} else {
				// 显示progressdialog
				final String name = ((Map) (items.get(position))).get("name").toString();

				String infoMsg = "";
				String infoTitle = "";
				if (((AlbumData) datas.get(0)).videoFlag == 0) {
					infoMsg = getResources().getString(R.string.movingPhotosMsg, name);
					infoTitle = getResources().getString(R.string.movingPhotosTitle);
				} else {
					infoMsg = getResources().getString(R.string.movingVideosMsg, name);
					infoTitle = getResources().getString(R.string.movingVideosTitle);
				}

				cancelled = true;
				dialog = new MessageDialog(this, true);
				dialog.showTitleText(infoTitle);
				dialog.showMessageText(infoMsg);
				progressBar = dialog.showProgress();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				// Each item posts exactly one message, so the bar maximum equals the item count.
				max = datas.size();
				progressBar.setMax(max);
				// Cancelling stops the worker loop before its next item and leaves at once; items
				// already reassigned stay moved.
				dialog.setExtraButton(R.string.cancelLabel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelled = false;
						progress = 0;
						returnToActivity(backTag);
					}
				});
				dialog.show();

				new Thread() {
					@Override
					public void run() {
						// cancelled is checked before each item, so a cancel takes effect between
						// items.
						for (Iterator iterator = datas.iterator(); iterator.hasNext() && cancelled;) {
							final AlbumData data = (AlbumData) iterator.next();
							File file;
							// 大图路径
							if (data.videoFlag == 0) {
								String file_path = data.imageUrl;
								file = new File(file_path);
							} else {
								String file_path = data.videoUrl;
								file = new File(file_path);
							}

							// Only items whose file is on disk are moved, and moving only rewrites
							// the item's album id through replaceAlbumData.
							if (file.exists()) {
								// 更新转入相册
								selectedAlbums.add(data);
								AlbumDataTable.replaceAlbumData(selectAlbumId, String.valueOf(data.id),
										SelectAlbumActivity.this);
							} else {
								failedAlbums.add(data);
							}

							// A message is sent for every item, 6 when moved and 5 when failed, so
							// the handler's count reaches max even when files are missing. The
							// target album name is passed along for the closing message text.
							handler.obtainMessage(failedAlbums.contains(data) ? 5 : 6, name).sendToTarget();
						}
					}
				}.start();

			}

		} else if (moveType.equals("receive2hidden") || moveType.equals("chat2hidden")) {
			new Thread() {
				@Override
				public void run() {
					// 生成记录，写入数据，通知当前界面处理结果
					synchronized (SelectAlbumActivity.this) {
						if (cancelled) {
							return;
						}
						cancelled = true;
					}
					AlbumData data = (AlbumData) datas.get(0);
					AlbumData tmpData = new AlbumData();

					// The millisecond timestamp names every new file: for timestamp 1000, a photo
					// goes to fullImageDir + "1000.dat", its thumbnail to thumbDir + "1000.dat"
					// and its second thumbnail to thumbDir + "1000_2.dat".
					String timeStamp = String.valueOf(System.currentTimeMillis());
					File potoFile, thumbFile, dstThumbFile, dstThumbFile2, dstSecondThumbFile;
					String imagePath, thumb, thumb2;

					cancelled = true;
					// Cleared so that only this copy's outcome decides the result.
					failedAlbums.clear();
					try {
						if (data.videoFlag == 0) {
							String filePath = data.imageUrl;
							potoFile = new File(filePath);

							imagePath = AppPaths.fullImageDir + timeStamp + ".dat";

							dstThumbFile = new File(imagePath);
							// The source thumbnail lives beside the full image, with "fcompress"
							// swapped for "scompress" in the path; for videos the first "videos"
							// is swapped for "videothumb".
							String thumb_path = String.valueOf(filePath).replace("fcompress", "scompress");
							thumbFile = new File(thumb_path);
							thumb = AppPaths.thumbDir + timeStamp + ".dat";
							dstThumbFile2 = new File(thumb);
							thumb2 = AppPaths.thumbDir + timeStamp + "_2.dat";
							dstSecondThumbFile = new File(thumb2);
							tmpData.albumId = Integer.parseInt(selectAlbumId);
							tmpData.imageUrl = imagePath;
							tmpData.status = 0;
							tmpData.albumType = 1;
							tmpData.flag = 0;
							tmpData.videoFlag = 0;
							tmpData.ownerId = AppSession.getInstance().getCurrentUserId();
						} else {
							String filePath = data.videoUrl;
							potoFile = new File(filePath);
							imagePath = AppPaths.videoDir + timeStamp + ".dat";
							dstThumbFile = new File(imagePath);
							String thumb_path = String.valueOf(filePath).replaceFirst("videos", "videothumb");
							thumbFile = new File(thumb_path);
							thumb = AppPaths.videoThumbDir + timeStamp + ".dat";
							dstThumbFile2 = new File(thumb);
							tmpData.albumId = Integer.parseInt(selectAlbumId);
							tmpData.videoUrl = imagePath;
							tmpData.status = 0;
							tmpData.albumType = 4;
							tmpData.flag = 0;
							tmpData.videoFlag = 1;
							tmpData.extraData = data.extraData;
							tmpData.ownerId = AppSession.getInstance().getCurrentUserId();
							// Videos have no second thumbnail, which is why the later block checks
							// for null.
							dstSecondThumbFile = null;
						}

						FileUtils.copyFile(potoFile, dstThumbFile);
						FileUtils.copyFile(thumbFile, dstThumbFile2);

						// 图片需另外复制第二张缩略图，不存在时先生成
						if (data.videoFlag == 0 && dstSecondThumbFile != null) {
							// If the second thumbnail is missing, writeThumbFile builds it from
							// the full image at the same "_2.dat" path before it is copied.
							File thumbFile2 = new File(thumbFile.getAbsolutePath().replace(".dat", "_2.dat"));
							if (!thumbFile2.exists()) {
								writeThumbFile(potoFile.getAbsolutePath(),
										AppSession.getInstance().getCurrentUserId());
							}
							FileUtils.copyFile(thumbFile2, dstSecondThumbFile);
						}

						// The record is inserted only after every file copy works; any exception
						// before that puts tmpData in failedAlbums instead.
						AlbumDataTable.insertAlbumData(tmpData, SelectAlbumActivity.this);
					} catch (Exception e) {
						failedAlbums.add(tmpData);
						e.printStackTrace();
						CMTracer.info(TAG, "save failed with:" + e.getMessage());
					}

					handler.obtainMessage(7).sendToTarget();
				}

			}.start();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			albumId = extras.getString("albumId");
			moveType = extras.getString("moveType");
			backTag = extras.getString("backTag");
			datas = extras.getParcelableArrayList("datas");
		}

		// Rows are built only once, so returning to this screen keeps the list it had; without
		// datas the video album query is used.
		if (items == null) {
			if (datas != null && ((AlbumData) datas.get(0)).videoFlag == 0) {
				cursor = AlbumDao.getImageAlbumCursor("1", String.valueOf(userId),
						getApplicationContext());
			} else {
				cursor = AlbumDao.getVideoAlbumCursor("4", String.valueOf(userId),
						getApplicationContext());
			}
			// An empty cursor leaves items null, and the adapter then reports zero rows.
			if (cursor != null && cursor.moveToFirst()) {
				items = buildAlbumList(cursor);
			}

			cursor.close();
		}
		adapter = new AlbumAdapter();
		listView.setAdapter(adapter);

	}

	/**
	 * Sets the result for the caller named by backTag and finishes; a tag matching none of these
	 * leaves the activity open. The intents only carry result extras and are not started.
	 * AlbumDataListActivity always gets RESULT_OK, SelectPhotosActivity gets OK with templist, and
	 * the two single-photo screens get RESULT_CANCELED whenever anything failed.
	 */
	public final void returnToActivity(String backTag) {
		if (backTag.equals("AlbumDataListActivity")) {
			Intent intent = new Intent(this, AlbumDataListActivity.class);
			intent.putExtra("dropboxtype", 1);
			if (moveType.equals("hidden2hidden")) {
				intent.putParcelableArrayListExtra("templist", selectedAlbums);
			}
			if (failedAlbums.size() > 0) {
				Toast.makeText(this,
						getString(R.string.failedCountMsg, String.valueOf(failedAlbums.size())),
						Toast.LENGTH_SHORT).show();
			}
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (backTag.equals("SinglePhotoActivity1")) {
			Intent intent = new Intent(this, SinglePhotoActivity1.class);
			if (failedAlbums.size() > 0) {
				Toast.makeText(this,
						getString(R.string.failedCountMsg, String.valueOf(failedAlbums.size())),
						Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED, intent);
			} else {
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		} else if (backTag.equals("SelectPhotosActivity")) {
			Intent intent = new Intent(this, SelectPhotosActivity.class);
			intent.putParcelableArrayListExtra("templist", selectedAlbums);
			setResult(Activity.RESULT_OK, intent);

			finish();
		} else if (backTag.equals("ChatSinglePhotoActivity")) {
			Intent intent = new Intent(this, ChatSinglePhotoActivity.class);
			if (failedAlbums.size() == 0) {
				setResult(Activity.RESULT_OK, intent);
			} else {
				setResult(Activity.RESULT_CANCELED, intent);
			}
			finish();
		}
	}

	// 处理加密状态的图片
	public final void writeThumbFile(String filePath, int currentUserId) {
		// 在指定userid下解密原文件
		String orignal_path = filePath.replace("fcompress", "original");
		LocalCrypto lCrypto = new LocalCrypto();
		lCrypto.decryptFileWithIndex(filePath, orignal_path, currentUserId);

		WindowManager wm = (WindowManager) AppSession.getInstance().getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// The target width is a quarter of the shorter screen side minus 5: on a 1080x1920 screen,
		// 1080/4 - 5 = 265.
		int wr = width > height ? height : width;
		wr = wr / 4 - 5;

		int w = wr;
		int degree = BitmapUtil2.readExifRotation(orignal_path);

		// The first decode reads only the bounds, so the sample size can be picked before any
		// pixels are loaded.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		InputStream boundsIs = null;
		try {
			boundsIs = new FileInputStream(orignal_path);
			BitmapFactory.decodeStream(boundsIs, null, opts);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		} finally {
			closeQuietly(boundsIs);
		}
		int originW = opts.outWidth;
		int originH = opts.outHeight;

		// 计算缩放的尺寸
		if (w > 0 && originW > 0) {
			int h = (w * originH / originW);
			opts.inSampleSize = BitmapUtil2.calcInSampleSizeDefault(originW, originH, w, h);
		} else {
			opts.inSampleSize = 1;
		}

		opts.inJustDecodeBounds = false;
		opts.inPurgeable = true;
		InputStream is = null;

		try {
			is = new FileInputStream(orignal_path);
			Bitmap bitImg = BitmapFactory.decodeStream(is, null, opts);

			bitImg = BitmapUtils.rotateBitmap(bitImg, degree);

			byte[] thumbBytes2 = BitmapUtil2.toJpegBytes(bitImg);
			// Derives the output path from the decrypted path: "original" becomes "scompress" and
			// the first ".dat" becomes "_2.dat".
			String filepath2 = orignal_path.replaceFirst("original", "scompress").replaceFirst(
					"\\.dat", "_2.dat");
			CMTracer.info(TAG, "cloudRestore chat image produce:" + filepath2);
			lCrypto.encryptThumbToFile(thumbBytes2, filepath2, String.valueOf(currentUserId));

			BitmapUtils.recycleBitmap(bitImg);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.info(TAG, "writeThumb2PicFile error");
		} finally {
			closeQuietly(is);
			// 移除解密出的原文件
			new File(orignal_path).delete();
		}
	}

	/**
	 * Closes a stream if it is open and only logs a failure, so cleanup in finally blocks cannot
	 * throw.
	 */
	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// adapter
	public class AlbumAdapter extends ArrayAdapter implements AbsListView.OnScrollListener {
		public Context context;

		public AlbumAdapter() {
			// Wraps the activity's items list, which may be null; getCount guards for that case.
			super(SelectAlbumActivity.this, ResourceIdsGroup.IMPORT_ALBUM_LIST_ITEM_CONTENT_VIEW, items);
			this.context = SelectAlbumActivity.this;
		}

		@Override
		public int getCount() {
			if (items != null && items.size() > 0) {
				return items.size();
			} else {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View view = convertView;
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						ResourceIdsGroup.IMPORT_ALBUM_LIST_ITEM_CONTENT_VIEW, null);
				holder.nameTextView = (TextView) view.findViewById(R.id.cm_item_album_name_textView);
				holder.albumSizeTextView = (TextView) view.findViewById(R.id.cm_item_album_size_textView);
				holder.imageView = (ImageView) view.findViewById(R.id.cm_item_album_cover_imageView);
				holder.coverContainer = (RelativeLayout) view.findViewById(R.id.cm_item_album_cover_layout);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// 设置相册名
			String albumName = ((Map) (items.get(position))).get("name").toString();
			holder.nameTextView.setText(albumName);
			int displayLength = StringHelper.getDisplayLength(((Map) (items.get(position))).get("name")
					.toString());
			// Names longer than 15 display units get a fixed 265-pixel width with an ellipsis at
			// the end, so the count text stays visible; shorter names wrap their content.
			if (displayLength > 15) {
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(265,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.nameTextView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				rl.setMargins(5, 0, 0, 0);
				holder.nameTextView.setLayoutParams(rl);
				holder.albumSizeTextView
						.setText("(" + ((Map) (items.get(position))).get("count") + ")");
			} else {
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rl.setMargins(5, 0, 0, 0);
				holder.nameTextView.setLayoutParams(rl);
				holder.albumSizeTextView
						.setText("(" + ((Map) (items.get(position))).get("count") + ")");
			}

			// 显示封面
			String url = (String) ((Map) (items.get(position))).get("imageUrl");
			// With no cover path, the image is hidden and a placeholder background is chosen by
			// the first item's media kind.
			holder.imageView.setTag(url);
			if (url != null && !"".equals(url)) {
				CMTracer.info(TAG, "getview异步加载图片的路径：：" + url);

				ImageLoader.getInstance(context).display(holder.imageView, url, "hidden",
						R.drawable.pic_default_bg_packup);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.coverContainer.setBackgroundResource(0);
			} else {
				holder.imageView.setVisibility(View.GONE);
				if (((AlbumData) datas.get(0)).videoFlag == 1) {
					holder.coverContainer.setBackgroundResource(R.drawable.pic_default_vd);
				} else {
					holder.coverContainer.setBackgroundResource(R.drawable.pic_default3);
				}

			}

			return view;
		}

		/**
		 * Cached child views of a recycled row, stored as the row's tag so findViewById runs only
		 * when a row is first inflated.
		 */
		public class ViewHolder {
			public TextView nameTextView;
			public TextView albumSizeTextView;

			public ImageView imageView;
			public RelativeLayout coverContainer;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

		}
	}

}
