/*
 * Lists the images of one media-store bucket in a grid, lets the user pick some, and imports them
 * into a hidden album. Each picked image is encrypted into app storage together with two encrypted
 * thumbnails and is recorded as an album row. The selection lives in selectedMap, keyed by image
 * id. startImport copies it into selectedItems on a worker thread, which imports oldest first and
 * posts message 5 per photo so the handler can advance the progress bar. On the last photo the
 * handler resets the selection and calls onImportFinished, which shows a done dialog or offers to
 * delete the originals through DeleteConfirmListener and DeleteThread; those reply with message 7
 * (finish) or 8 (reload).
 */
package ws.cysano.im.ui.albums;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.permission.PermissionManager;

import app.dialog2.MessageDialog;

import util.AppLog;
import util.BitmapEncoder;
import app.util.BitmapUtils;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.MediaSaver;

import app.premium.FeatureGate;
import app.guide2.GuideManager;
import app.analytics.Analytics;
import analytics.EventTracker;
import app.db2.AlbumDataTable;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.config.AppPaths;

import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import imageloader.ImageLoader;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 导入照片界面的相册列表的照片界面
 *
 */
public class ImportPhotosGridActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Album folder path from the "data" extra; only its last segment is used, as the title.
     */
    public String filePath;
    public GridView gridView;
    public GridAdapter adapter;
    public TextView countText;
    public TextView selectAllText;
    public RelativeLayout bottomBar;
    /**
     * Target album id from the extras; importPhoto runs Integer.parseInt on it for every new album
     * row, so it must hold a decimal integer.
     */
    public String albumId;
    /**
     * Bucket whose images are listed; it is read from the extra key "ducketId" and matched against
     * the bucket_id column in loadPhotos.
     */
    public String bucketId;
    public TextView titleText;
    /**
     * Smaller display side in pixels, set by updateGridColumns. A quarter of it minus 5 is both
     * the grid cell size and the thumbnail size passed to BitmapUtils on import.
     */
    public int shortSide;
    public int longSide;
    // 存放已选中的
    public HashMap selectedMap = new HashMap();
    /**
     * Mirrors selectedMap.size(): onItemClick moves it by one per toggle, while select-all and the
     * end-of-import reset set it directly.
     */
    public int selectedCount = 0;
    /**
     * Images of the bucket, newest modified first. After message 3 the adapter's data is this same
     * list object, and onDestroy sets it to null.
     */
    public ArrayList photoList = null;
    /**
     * Name of the target album; it is used only in the progress dialog text.
     */
    public String hiddenName;
    public HashMap thumbnailPathMap = new HashMap<>();
    /**
     * Progress dialog of the running import, or null when none is showing.
     */
    public MessageDialog dialog;
    public ProgressBar progressBar;
    /**
     * Shared with the import thread. Once it turns false, the loop stops before the next photo,
     * and importPhoto no longer counts successes or posts message 5.
     */
    public boolean importing = false;
    /**
     * Photos stored in the current run. onImportFinished sets it back to 0, so showResultToast has
     * to read it first.
     */
    public int successCount = 0;
    /**
     * Count of message 5 seen in this run; it is reset to 0 when the run ends or is stopped.
     */
    public int progressIndex = 0;
    /**
     * Number of photos selected for the current run. It is the progress bar maximum and the base
     * of the failure count in showResultToast.
     */
    public int maxCount = 100;

    /**
     * Spinner shown by DeleteConfirmListener while DeleteThread runs; messages 7 and 8 dismiss it.
     */
    public LoadingDialog waitDialog;

    /**
     * Snapshot of the selection made by the import thread and sorted oldest first. An item with
     * importState 1 tells DeleteThread that its original may be removed.
     */
    public ArrayList selectedItems;


    /**
     * Portrait keeps 4 columns; landscape fits as many portrait-sized cells as the long side
     * allows. Example for 1920x1080: the cell is 1080/4 - 5 = 265, and 1920/265 = 7 columns.
     */
    private void updateGridColumns(){
        WindowManager manager =getWindowManager();
        Display d = manager.getDefaultDisplay();
        int currentWidth = d.getWidth();
        int currentHeight = d.getHeight();
        int colum = 4;
        if (currentWidth > currentHeight) {
            shortSide = d.getHeight();
            longSide = d.getWidth();
            colum = longSide / ((shortSide / colum) - 5);
        } else {
            shortSide = d.getWidth();
            longSide = d.getHeight();
        }
        gridView.setNumColumns(colum);
    }

    /**
     * Done dialog used under scoped storage, where no deletion is offered. OK either reloads the
     * grid or returns RESULT_OK and finishes, the same as the keep-originals button.
     */
    public final void showFinishDialog(boolean finishToPhotos) {
        MessageDialog okdialog = new MessageDialog(this);
        okdialog.setTitle(Strings.importCompleteTitle);
        okdialog.showMessage(Strings.importCompleteMessage);
        okdialog.setCancelable(false);
        okdialog.setExtraButton(Strings.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickGuard.isFastClick();
                if (!finishToPhotos) {
                    try {
                        loadPhotos();
                    } catch (Exception e) {
                        AppLog.info("ImportPhotosGridActivity", "permission err:" + e.getLocalizedMessage());
                    }
                    return;
                }
                Intent intent = new Intent(ImportPhotosGridActivity.this, PhotosActivity.class);
                setResult(RESULT_OK, intent);
                selectedItems.clear();
                selectedItems = null;
                clearCache();
                finish();
            }
        });
        okdialog.show();
    }

    /**
     * Runs on the UI thread for the worker threads. Message 3 refreshes the grid from photoList, 5
     * advances import progress, 7 finishes after originals are deleted, and 8 reloads after
     * originals are deleted.
     */
    public Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:// 完成加载
                    adapter.setData(photoList);
                    adapter.notifyDataSetChanged();
                    break;
                case 5:
                    AppLog.debug("ImportPhotosGridActivity", "index:" + progressIndex + " ,max:" + maxCount + " , successCount:" + successCount);
                    // Each photo posts one message 5, so the last one arrives with progressIndex
                    // at maxCount - 1. Example with maxCount 3: the first two messages raise it to
                    // 1 and 2, and the third sees 2 >= 2 and ends the run.
                    if (progressIndex >= (maxCount - 1)) {
                        if ((dialog != null) && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        importing = false;
                        progressIndex = 0;
                        if (selectedMap != null) {
                            selectedMap.clear();
                        }
                        selectedCount = 0;
                        selectAllText.setText(Strings.selectAll);
                        bottomBar.setEnabled(false);
                        bottomBar.setVisibility(View.GONE);
                        countText.setText(getString(Strings.selectedCountFormat, String.valueOf(selectedCount)));
                        successCount = 0;

                        if (!ImportPhotosGridActivity.this.isFinishing()) {
                            // The toast reads successCount before onImportFinished resets it to 0.
                            showResultToast();
                            onImportFinished(true);
                        }

                    } else {
                        progressIndex = progressIndex + 1;
                        if ((dialog != null) && dialog.isShowing()) {
                            progressBar.setProgress(progressIndex);
                        }
                    }
                    break;
                case 7:
                    if ((waitDialog != null) && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    Toast.makeText(ImportPhotosGridActivity.this, Strings.importDone, Toast.LENGTH_SHORT).show();
                    // Same exit as the OK button of the done dialog: the result goes to the caller
                    // and cached images are freed before finish.
                    Intent intent = new Intent(ImportPhotosGridActivity.this, PhotosActivity.class);
                    setResult(RESULT_OK, intent);
                    selectedItems.clear();
                    selectedItems = null;
                    clearCache();
                    finish();
                    break;
                case 8:
                    if ((waitDialog != null) && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    Toast.makeText(ImportPhotosGridActivity.this, Strings.importDone, Toast.LENGTH_SHORT).show();
                    // onDestroy sets photoList to null, so a reply that arrives after it skips the
                    // reload.
                    if (photoList != null) {
                        try {
                            loadPhotos();
                        } catch (Exception e) {
                            AppLog.info("ImportPhotosGridActivity", "permission err:" + e.getLocalizedMessage());
                        }
                        return;
                    }
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView, because requestWindowFeature throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.importPhotosGrid);
        findViewById(Ids.back).setOnClickListener(this);

        gridView = (GridView) findViewById(Ids.photoGrid);
        // Runs before any cell is built so that shortSide is set when getView first sizes the
        // thumbnails.
        updateGridColumns();
        adapter = new GridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(adapter);

        countText = (TextView) this.findViewById(Ids.selectedCount);
        countText.setText(getString(Strings.selectedCountFormat, String.valueOf(selectedCount)));

        selectAllText = (TextView) this.findViewById(Ids.selectAll);
        selectAllText.setOnClickListener(this);

        gridView.setOnItemClickListener(this);

        bottomBar = (RelativeLayout) this.findViewById(Ids.importBar);
        bottomBar.setOnClickListener(this);
        bottomBar.setEnabled(false);

        titleText = (TextView) this.findViewById(Ids.albumTitle);
        // Starts empty so that loadPhotos and the adapter can use it before the first query fills
        // it.
        photoList = new ArrayList();

        waitDialog = new LoadingDialog(this);
    }

    public void onDestroy() {
        super.onDestroy();
        photoList.clear();
        photoList = null;
        selectedMap.clear();
        selectedMap = null;
        if (adapter != null) {
            adapter.release();
        }

        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        if ((waitDialog != null) && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        thumbnailPathMap.clear();
        thumbnailPathMap = null;
    }

    /**
     * Runs each time the screen becomes visible, so the extras are read again and the bucket is
     * queried again.
     */
    public void onStart() {
        super.onStart();
        // 获取传进来的参数
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            filePath = bundle.getString("data");
            albumId = bundle.getString("albumId");
            bucketId = bundle.getString("ducketId");
            hiddenName = bundle.getString("hiddenName");
        }

        StringBuffer where = new StringBuffer();
        where.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("  = ?");

        // The title is the last path segment, e.g. "/sdcard/DCIM/Camera" gives "Camera";
        // String.split drops trailing empty strings, so "/sdcard/DCIM/Camera/" gives the same.
        String[] split = filePath.split("/");
        String albumName = split[split.length - 1];
        titleText.setText(albumName);
        try {
            loadPhotos();
        } catch (Exception e) {
            AppLog.info("ImportPhotosGridActivity", "permission err:" + e.getLocalizedMessage());
        }
    }

    /**
     * Queries on the calling thread, which is the UI thread at every call site shown. Rows whose
     * DATA path is null or no longer exists on disk are skipped, so the grid and the selection
     * only hold files that can be read.
     */
    public final void loadPhotos() {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "bucket_id =  ?", new String[]{String.valueOf(bucketId)},
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        photoList.clear();

        if (cursor != null) {
            // On an empty cursor isAfterLast is true straight away, so no row is read and
            // photoList stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VisibleAlbumData data = new VisibleAlbumData();
                data.imageId = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.Media._ID));
                data.dateModified = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                data.path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                data.title = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.TITLE));
                data.bucketName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                if (data.path != null && (new File(data.path)).exists()) {
                    photoList.add(data);
                }

                cursor.moveToNext();
            }
            cursor.close();
        }

        // The grid is refreshed through the handler with code 3, also for an empty result.
        if (photoList.size() > 0) {
            Message message = handler.obtainMessage();
            message.what = 3;
            handler.sendMessage(message);
        } else {
            handler.obtainMessage(3).sendToTarget();
        }

    }

    /**
     * Drops the ImageLoader memory cache and asks for a GC; each path that leaves the screen calls
     * it.
     */
    public final void clearCache() {
        ImageLoader.getInstance(this).clearMemoryCache();
        System.gc();
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == Ids.selectAll) {
            // Equal sizes mean everything is selected, so the button acts as deselect-all. With an
            // empty grid, 0 == 0 also takes this branch and keeps the bar hidden.
            if (selectedMap.size() == photoList.size()) {
                selectAllText.setText(Strings.selectAll);
                selectedMap.clear();
                bottomBar.setEnabled(false);
                bottomBar.setVisibility(View.GONE);
            } else {
                selectAllText.setText(Strings.deselectAll);
                bottomBar.setEnabled(true);
                bottomBar.setVisibility(View.VISIBLE);
                // Rebuilt from scratch so the map holds exactly one entry per listed image id.
                selectedMap.clear();
                for (Object aPhotoList : photoList) {
                    VisibleAlbumData data = (VisibleAlbumData) aPhotoList;
                    selectedMap.put(data.imageId, data);
                }
            }
            selectedCount = selectedMap.size();
            countText.setText(getString(Strings.selectedCountFormat, String.valueOf(selectedCount)));
            adapter.notifyDataSetChanged();
        } else if (id == Ids.back) {
            clearCache();
            finish();
        } else if (id == Ids.importBar) {
            startImport();
        }

    }

    /**
     * onGranted calls this method again, so after a grant the permission, selection and quota
     * checks all run once more. On Android 13 and later an empty permission list is passed.
     */
    public final void startImport() {
        if (!requestPermissions("ImportPhotoGrid", "storage", true, PermissionManager.isAndroid13OrLater() ? new String[]{} : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                startImport();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean neverAskAgain) {

            }
        })) {
            return;
        }
        if (selectedMap.size() <= 0) {
            FileUtils.showToast(this, Strings.noPhotoSelected, 0);
        } else {
            // Without premium features, the album quota must fit the whole selection; otherwise
            // the premium guide opens and nothing is imported.
            if ((!FeatureGate.hasPremiumFeatures()) && (!AlbumDataTable.hasImageQuota(this, String.valueOf(AppSession.getInstance().getCurrentUserId()), selectedMap.size()))) {
                GuideManager.startPremiumGuide("B5", this);
                return;
            }

            importing = true;
            String msg = getString(Strings.importingToAlbum, hiddenName);
            dialog = new MessageDialog(this, true);
            dialog.setTitle(Strings.importProgressTitle);
            dialog.showMessageText(msg);
            progressBar = dialog.showProgress();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // Stop resets the selection and progress at once. The toast counts photos not yet
            // reached as failures: with 10 selected and 4 stored, it reports 4 succeeded and 6
            // failed.
            dialog.setExtraButton(Strings.stopImport, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    importing = false;
                    dialog.dismiss();
                    dialog = null;
                    selectedMap.clear();
                    selectAllText.setText(Strings.selectAll);
                    selectedCount = 0;
                    bottomBar.setEnabled(false);
                    bottomBar.setVisibility(View.GONE);
                    countText.setText(getString(Strings.selectedCountFormat, String.valueOf(selectedCount)));
                    showResultToast();
                    // false keeps the screen open, so a run with successes ends in a reload rather
                    // than a finish.
                    onImportFinished(false);
                    progressIndex = 0;
                }
            });
            // Using the selection size makes the last message 5 arrive exactly with the last
            // photo.
            maxCount = selectedMap.size();
            progressBar.setMax(maxCount);
            dialog.show();

            // 隐藏照片

            new Thread() {
                @SuppressWarnings("unchecked")
                public void run() {
                    EventTracker.trackEvent(ImportPhotosGridActivity.this, "importphoto_ga", "Vault Photo", "import_photo", null);
                    // Built on the worker thread. Setting importState to 0 clears marks left by an
                    // earlier run, so DeleteThread only sees this run's successes.
                    selectedItems = new ArrayList();
                    Set set = selectedMap.entrySet();
                    Iterator iterator = set.iterator();

                    LocalCrypto localCrypto = new LocalCrypto();

                    while (iterator.hasNext()) {
                        Map.Entry<Integer, VisibleAlbumData> mapEntry = (Map.Entry<Integer, VisibleAlbumData>) iterator.next();
                        VisibleAlbumData photoInfo = mapEntry.getValue();
                        photoInfo.importState = 0;
                        selectedItems.add(photoInfo);
                    }
                    AppLog.debug("ImportPhotosGridActivity",
                            "import photo number is:" + selectedItems.size());
                    DateComparator comparator = new DateComparator();
                    // DateComparator sorts ascending by dateModified, so the oldest photo is
                    // imported first.
                    Collections.sort(selectedItems, comparator);

                    Iterator iterator2;
                    // The importing flag is checked before each photo, so a stop takes effect once
                    // the current photo is done.
                    for (iterator2 = selectedItems.iterator(); importing && iterator2.hasNext(); ) {
                        VisibleAlbumData data = (VisibleAlbumData) iterator2
                                .next();
                        String photoPath = data.path;
                        File photoFile = new File(photoPath);
                        importPhoto(photoFile, photoPath, localCrypto, data);
                    }

                }
            }.start();
        }

    }

    /**
     * Binds each cell to photoList: it sizes the thumbnail to shortSide / 4 - 5, loads it through
     * ImageLoader, and shows the check mark when the image id is in selectedMap.
     */
    public class GridAdapter extends BaseAdapter implements
            AbsListView.OnScrollListener {
        public ArrayList data;
        public Context context;

        public GridAdapter(Context context) {
            super();
            this.context = context;
        }

        // 通过此方法对图片进行加载
        public void setData(ArrayList data) {
            // Keeps a reference to the given list rather than a copy, so later changes to
            // photoList show after notifyDataSetChanged.
            this.data = data;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            VisibleAlbumData photoData = null;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
                convertView = inflater.inflate(Layouts.importPhotoItem, null);
                holder.checkMark = (ImageView) convertView.findViewById(Ids.checkMark);
                holder.thumbnail = ((ImageView) convertView.findViewById(Ids.thumbnail));
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                // Matches one column of updateGridColumns; e.g. a shortSide of 1080 gives 265 px
                // cells.
                rl.width = shortSide / 4 - 5;
                rl.height = shortSide / 4 - 5;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // Recycled cells are sized again because shortSide can change after a rotation.
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                rl.width = shortSide / 4 - 5;
                rl.height = shortSide / 4 - 5;
            }

            if ((photoList != null) && (photoList.size() > 0)) {
                photoData = (VisibleAlbumData) photoList.get(position);
            }

            thumbnailPathMap.put(photoData.path, photoData.path);
            String filePath = photoData.path;
            holder.thumbnail.setTag(filePath);
            ImageLoader.getInstance(context).displayImage(holder.thumbnail,
                    photoData.path, "visible", Drawables.photoPlaceholder, photoData.imageId);

            if (selectedMap.get(((VisibleAlbumData) data.get(position)).imageId) != null) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * The position doubles as the id, so ids shift whenever the list is reloaded.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns 0 until setData runs, so the grid starts empty.
         */
        public int getCount() {
            int cnt = 0;
            if (data != null) {
                cnt = data.size();
            }
            return cnt;
        }

        public Object getItem(int positon) {
            return data.get(positon);
        }

        public class ViewHolder {
            public ImageView checkMark;
            public ImageView thumbnail;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        public void release() {
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        clearCache();
    }

    /**
     * Toggles the tapped image in selectedMap by image id and updates only that cell's check mark,
     * without calling notifyDataSetChanged.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        RelativeLayout item = (RelativeLayout) view;
        ImageView checkMark = (ImageView) item
                .findViewById(Ids.checkMark);
        Integer photoId = ((VisibleAlbumData) photoList.get(position)).imageId;
        if (selectedMap.get(photoId) == null) {
            selectedMap.put(photoId, photoList.get(position));
            checkMark.setVisibility(View.VISIBLE);
            selectedCount = selectedCount + 1;
        } else {
            selectedMap.remove(photoId);
            checkMark.setVisibility(View.GONE);
            selectedCount = selectedCount - 1;
        }
        countText.setText(getString(Strings.selectedCountFormat, String.valueOf(selectedCount)));
        // Reset to select-all first, then switched back below only when every listed image is
        // picked.
        selectAllText.setText(Strings.selectAll);

        if (selectedMap.size() > 0) {
            bottomBar.setEnabled(true);
            bottomBar.setVisibility(View.VISIBLE);
            if (selectedMap.size() == photoList.size()) {
                selectAllText.setText(Strings.deselectAll);
            }
        } else {
            bottomBar.setEnabled(false);
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * 比较日期的比较类
     *
     */
    public class DateComparator implements Comparator {

        /**
         * Orders ascending by dateModified. compareDate returns -1, 0 or 1 instead of subtracting,
         * because a long difference cast to int can overflow.
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            VisibleAlbumData data1 = (VisibleAlbumData) obj1;
            VisibleAlbumData data2 = (VisibleAlbumData) obj2;
            return compareDate(data1, data2);
        }

        public int compareDate(VisibleAlbumData data1, VisibleAlbumData data2) {
            long date1 = data1.dateModified;
            long date2 = data2.dateModified;
            if (date1 > date2) {
                return 1;
            } else if (date1 < date2) {
                return -1;
            } else {
                return 0;
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * When this runs, columns and shortSide are recomputed; cells take the new size on their next
     * getView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridColumns();
    }

    /**
     * Failures are maxCount - successCount, so missing files, failed encryptions and photos
     * skipped after a stop all count. Example: with 10 selected and 7 stored, it reports 7 and 3.
     */
    public final void showResultToast() {
        String text = getString(Strings.importSuccessCount, successCount) + " ";
        text += getString(Strings.importFailCount, (maxCount - successCount));
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only a run with at least one success shows a prompt; otherwise message 3 just refreshes the
     * grid. Setting successCount to 0 here stops the same run from prompting twice.
     */
    public final void onImportFinished(final boolean finishToPhotos) {
        if (successCount > 0) {
            if (isFinishing()) {
                return;
            }
            successCount = 0;
            Analytics.logEvent("Vault", "add_photo_su");
            // Under scoped storage only the done dialog is shown. Otherwise the user either
            // deletes the originals, through DeleteConfirmListener and DeleteThread, or keeps
            // them.
            if (MediaSaver.isScopedStorage()) {
                showFinishDialog(finishToPhotos);
            } else {
                String msg = getString(Strings.deleteOriginalsMessage);
                MessageDialog okdialog = new MessageDialog(this);
                okdialog.setTitle(Strings.deleteOriginalsTitle);
                okdialog.showMessageText(msg);
                okdialog.setCancelable(false);
                okdialog.setConfirmButton(Strings.deleteOriginals,
                        new DeleteConfirmListener(this, finishToPhotos));
                okdialog.setCancelButton(Strings.keepOriginals, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClickGuard.isFastClick();
                        if (!finishToPhotos) {
                            try {
                                loadPhotos();
                            } catch (Exception e) {
                                AppLog.info("ImportPhotosGridActivity", "permission err:" + e.getLocalizedMessage());
                            }
                            return;
                        }
                        Intent intent = new Intent(ImportPhotosGridActivity.this, PhotosActivity.class);
                        setResult(RESULT_OK, intent);
                        selectedItems.clear();
                        selectedItems = null;
                        clearCache();
                        finish();
                    }
                });
                okdialog.show();
            }
            AppSession.getInstance().reportStartEvent();
        } else {
            handler.obtainMessage(3)
                    .sendToTarget();
        }
    }

    /**
     * Runs on the import thread. It writes two encrypted thumbnails and the encrypted image under
     * one base name taken from currentTimeMillis, then inserts an album row that points at the
     * image. Each call posts one message 5 while importing; when the file is missing, it posts one
     * whatever the flag.
     */
    private void importPhoto(File photoFile, String photoPath,
                             LocalCrypto localCrypto, VisibleAlbumData data) {
        // 导入照片,照片存在性判断
        if (!photoFile.exists()) {
            AppLog.debug("ImportPhotosGridActivity", "photo not exist:" + photoPath);
            handler.obtainMessage(5)
                    .sendToTarget();
        } else {
            String time = String.valueOf(System.currentTimeMillis());
            // 获取缩略图
            Bitmap thumbnail = BitmapUtils
                    .decodeUriThumbnail(photoPath, shortSide / 4 - 5,
                            data.imageId, null);
            if (thumbnail == null) {
                AppLog.error("ImportPhotosGridActivity", "get thumbnail bmp fail " + photoPath);
            }

            Bitmap thumbnail2 = BitmapUtils.decodeUriSampled(photoPath, shortSide / 4 - 5,
                    data.imageId, null);
            if (thumbnail2 == null) {
                AppLog.error("ImportPhotosGridActivity", "get thumbnail bmp2 fail " + photoPath);
            }

            // If both decodes fail, nothing is written and the photo counts as failed, but
            // progress still moves on below.
            if ((thumbnail == null) && (thumbnail2 == null)) {
                AppLog.debug("ImportPhotosGridActivity", "get thumb photo fail!" + photoPath);
            } else {
                byte[] bmpBytes = BitmapEncoder.toJpegBytes(thumbnail);
                byte[] bmpBytes2 = BitmapEncoder.toJpegBytes(thumbnail2);

                // The set-up empties the storage root, and nothing else makes these folders.
                new File(AppPaths.thumbnailDir).mkdirs();
                new File(AppPaths.imageDir).mkdirs();
                String thumbImageName = AppPaths.thumbnailDir + time + ".dat";
                String thumbImageName2 = AppPaths.thumbnailDir + time + "_2.dat";

                // A failed thumbnail write is only logged; the full image is still encrypted.
                if (!localCrypto.encryptThumbToFileWithIndex(bmpBytes, thumbImageName, AppSession.getInstance().getCurrentUserId())) {
                    AppLog.error("ImportPhotosGridActivity", "encryptThumb thumbnail fail " + photoPath);
                }
                if (!localCrypto.encryptThumbToFileWithIndex(bmpBytes2, thumbImageName2, AppSession.getInstance().getCurrentUserId())) {
                    AppLog.error("ImportPhotosGridActivity", "encryptThumb thumbnail2 fail " + photoPath);
                }

                BitmapUtils.recycleBitmap(thumbnail);
                BitmapUtils.recycleBitmap(thumbnail2);

                String imageName = AppPaths.imageDir + time
                        + ".dat";
                AppLog.debug("ImportPhotosGridActivity", "test lost -> save image original hidden path: " + imageName);
                // 加密图片

                boolean encryptRet = localCrypto.encryptUriFile(photoPath,
                        imageName, AppSession.getInstance().getCurrentUserId());
                // Only a stored image gets an album row and importState 1, the mark that lets
                // DeleteThread remove its original.
                if (encryptRet) {
                    AlbumData newData = new AlbumData();
                    newData.albumId = Integer.parseInt(albumId);
                    newData.imageUrl = AppPaths.imageDir + time + ".dat";
                    newData.videoFlag = 0;
                    newData.albumType = 1;
                    newData.deleteState = 0;
                    newData.authorityId = AppSession.getInstance().getCurrentUserId();
                    AlbumDataTable.insertAlbumData(newData, ImportPhotosGridActivity.this);
                    data.importState = 1;
                    // A photo that finishes after a stop is stored but not counted, because the
                    // stop has already reported the totals.
                    if (importing) {
                        successCount++;
                    }
                } else {
                    AppLog.error("ImportPhotosGridActivity", "encrypt photo fail!" + photoPath);
                    // When the image could not be encrypted, the two thumbnail files written above
                    // are removed so they are not left behind.
                    FileUtils.deleteFile(new File(thumbImageName));
                    FileUtils.deleteFile(new File(thumbImageName2));
                }
            }

            // After a stop no message is sent, because progressIndex has already been reset and
            // the run has been reported.
            if (importing) {
                handler.obtainMessage(5)
                        .sendToTarget();
            }
        }
    }
}
