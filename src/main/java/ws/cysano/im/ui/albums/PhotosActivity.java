/*
 * Lets the user pick a device image folder. It then either moves hidden encrypted items back out
 * to that folder or encrypts a folder's photos into the hidden store. Each time the activity
 * starts, onStart scans MediaStore on a worker thread and posts the folder list to handler, which
 * fills the list. With makeVisible 1, moveFiles decrypts each item of datas into the chosen folder
 * and registers it with the media store, after which promptDeleteHidden can remove the encrypted
 * copies. Otherwise a long click leads through checkAndImport, loadPhotosInBucket and
 * startImportTask to encrypt a bucket's photos, after which promptDeleteVisible can remove the
 * originals. Worker threads share running, processedCount and the result lists with the UI thread
 * and report through handler messages, which set the activity result and finish it.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import adapters.MediaListAdapter;

import app.analytics.Analytics2;

import app.bean.Summary;

import app.config.AppPaths;

import app.core2.AppSession;

import app.crypto2.LocalCrypto;

import app.db2.AlbumDataTable;
import app.db2.AppPreferences;

import app.dialog2.MessageDialog;

import app.guide2.GuideManager;

import imageloader.ImageLoader;

import app.permission.PermissionManager;

import app.premium.FeatureGate;

import app.resources.ArrayIds;
import ws.cysano.im.R;

import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.MediaSaver;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.view.BaseActivity;

public class PhotosActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    private static final String TAG = "PhotosActivity";

    /**
     * Message codes that worker threads send to handler, so that each reaction runs on the UI
     * thread.
     */
    private static final int LIST = 1;
    private static final int PROGRESS = 2;
    private static final int OVER = 3;
    private static final int UPDATE = 5;
    private static final int WRITE_PERMISSION = 6;
    private static final int DELETEALLIMAGESSUCCESS = 8;
    private static final int DELETEHIDDENFILES = 9;

    public ListView albumListView;

    /**
     * Request code used when opening ImportPhotosGridActivity; onActivityResult reacts to any
     * request code, not only this one.
     */
    public int importRequestCode = 1;
    /**
     * Set from the isImport extra; a long click shows the album options menu only when this is
     * true.
     */
    public boolean isImport = false;

    /**
     * Photos of the chosen bucket, filled by loadPhotosInBucket and walked by the import thread.
     * An entry's status becomes 1 once it has been encrypted, and that marks it for deletion in
     * promptDeleteVisible.
     */
    public ArrayList<VisibleAlbumData> photoList = null;
    /**
     * Position that was long-clicked in the list; checkAndImport reads it after the options dialog
     * has been used.
     */
    public int selectedIndex = 0;
    public AlertDialog albumOptionsDialog;
    public ScanSdFilesReceiver scanReceiver = null;
    /**
     * Spinner shown while deletions run on a background thread; it is closed by the
     * DELETEHIDDENFILES and DELETEALLIMAGESSUCCESS messages, and in onDestroy.
     */
    public LoadingDialog loadingDialog;

    /**
     * Keeps a worker loop going. The cancel buttons, decryption failures and a finished progress
     * count clear it, and both loops check it before handling each item.
     */
    public boolean running = false;
    /**
     * Set in onDestroy so that a late LIST message no longer touches the views.
     */
    public boolean destroyed = false;
    /**
     * Number of progress messages handled so far. The handler and the cancel buttons read it and
     * reset it; see PROGRESS for how it decides that a run is complete.
     */
    public int processedCount = 0;
    /**
     * Photos encrypted in the current import; incremented on the import thread and used for the
     * result toast.
     */
    public int successCount = 0;
    /**
     * Progress dialog of the current run; it is set to null once dismissed, and the handler checks
     * it before updating progressBar.
     */
    public MessageDialog progressDialog;
    public ProgressBar progressBar;
    /**
     * Item count of the current run, set to datas.size() or photoList.size() before the worker
     * starts; the handler compares processedCount against it.
     */
    public int totalCount = 100;

    public ArrayList<Summary> albumList;
    /**
     * Hidden entries that were decrypted successfully, appended by the move thread. They are
     * returned as dataList and walked by promptDeleteHidden to delete their encrypted files.
     */
    public ArrayList<AlbumData> resultDataList = new ArrayList<AlbumData>();
    /**
     * Output paths of the decrypted files, kept in the same order as resultDataList.
     */
    public ArrayList<String> movePathList = new ArrayList<String>();
    public String hiddenName;
    public String albumId;
    /**
     * Hidden items to move, taken from the datas extra; promptStorageChoice replaces it with a
     * copy that leaves out the items already moved.
     */
    public ArrayList<AlbumData> datas;
    /**
     * Most recent move worker; promptDeleteHidden joins it so that deletion starts only after the
     * move loop has ended.
     */
    private Thread moveThread;
    /**
     * Taken from the makeVisible extra; 1 selects moving hidden items out, and any other value
     * selects the import flow.
     */
    public int makeVisible;
    public MediaListAdapter albumAdapter;
    public int screenWidth;
    public int screenHeight;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity. Worker threads send messages here so that dialogs, list updates and
     * finish run on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {

                // msg.obj holds the folder summaries built in onStart; a null list or a destroyed
                // activity leaves the list view unchanged.
                case LIST:
                    albumList = (ArrayList<Summary>) msg.obj;
                    if (albumList == null || destroyed) {
                        break;
                    }

                    if (albumList.size() == 0) {
                        // In move mode with no folders found, the move starts straight into DCIM
                        // under ROOT_DIR. onStart posts LIST every time the activity becomes
                        // visible, so the running and resultDataList checks stop a second move
                        // from starting while one runs or after one has produced results.
                        if (makeVisible == 1) {
                            if (!running && resultDataList.isEmpty()) {
                                moveFiles(KexinApp.ROOT_DIR + "/DCIM",
                                        "DCIM");
                            }
                        } else {
                            // In import mode an empty scan still shows a single Camera entry;
                            // onItemClick returns early for a Summary with index 0 whose
                            // description is Camera.
                            albumList = new ArrayList<Summary>();
                            Summary summary = new Summary(0, null, 0, "Camera",
                                    "Camera", null);
                            albumList.add(summary);
                            albumAdapter = new MediaListAdapter(PhotosActivity.this,
                                    albumList, screenWidth);
                            albumListView.setAdapter(albumAdapter);
                        }
                    } else {
                        albumAdapter = new MediaListAdapter(PhotosActivity.this,
                                albumList, screenWidth);
                        albumListView.setAdapter(albumAdapter);
                        albumListView.setOnScrollListener(albumAdapter);
                    }

                    break;
                case PROGRESS:

                    CMTracer.debug(TAG, "index:" + processedCount + " ,max的值:"
                            + totalCount);

                    // Ends after totalCount messages. With totalCount 3, the first two messages
                    // raise processedCount to 1 and then 2, and the third finds 2 >= 2 and ends
                    // the run. With totalCount 1, the first message ends it.
                    if (processedCount >= totalCount - 1) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        running = false;
                        processedCount = 0;

                        // Ask to delete application files
                        promptDeleteHidden();
                    } else {
                        processedCount++;
                        if (progressDialog != null) {
                            progressBar.setProgress(processedCount);
                        }
                    }
                    break;

                // Sent when a source file is missing, or when decryption fails and SDCardWrite is
                // not set. The move stops and the activity ends with RESULT_CANCELED, still
                // passing the items moved so far as dataList.
                case OVER:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    running = false;
                    processedCount = 0;
                    progressDialog = null;
                    intent = new Intent();
                    String uri = (String) msg.obj;

                    intent.putExtra("uri", uri);
                    intent.putParcelableArrayListExtra("dataList", resultDataList);
                    intent.putExtra("damage", true);// 损坏文件
                    PhotosActivity.this.setResult(Activity.RESULT_CANCELED,
                            intent);
                    PhotosActivity.this.finish();

                    break;

                case UPDATE:

                    CMTracer.debug(TAG, "index:" + processedCount + " ,max的值:"
                            + totalCount + " , successCount:" + successCount);

                    // Same completion rule as PROGRESS, counted once per photo whether or not its
                    // encryption succeeded.
                    if (processedCount >= totalCount - 1) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        running = false;
                        processedCount = 0;

                        // The counts must be read here, before the next lines reset them; for
                        // example, totalCount 10 and successCount 8 give 8 successes and 2
                        // failures.
                        showImportResultToast();
                        totalCount = 0;
                        successCount = 0;

                        promptDeleteVisible();
                    } else {
                        processedCount++;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressBar.setProgress(processedCount);
                        }
                    }
                    break;
                // Sent when decryption fails and the SDCardWrite preference is set; the user is
                // then offered a retry into DCIM under ROOT_DIR.
                case WRITE_PERMISSION:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    running = false;
                    processedCount = 0;
                    promptStorageChoice();
                    break;
                // The originals of imported photos have been deleted; the result carries albumId
                // and hiddenName back to the caller.
                case DELETEALLIMAGESSUCCESS:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(PhotosActivity.this,
                            R.string.delete_originals_done,
                            Toast.LENGTH_SHORT).show();
                    intent = new Intent();
                    intent.putExtra("albumId", albumId);
                    intent.putExtra("hiddenName", hiddenName);
                    PhotosActivity.this.setResult(Activity.RESULT_OK, intent);
                    PhotosActivity.this.finish();
                    break;
                // The encrypted copies of moved items have been deleted; the result lists the
                // moved entries and their new paths.
                case DELETEHIDDENFILES:
                    AppSession.getInstance().reportStartEvent();
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    intent = new Intent();
                    intent.putParcelableArrayListExtra("dataList", resultDataList);
                    intent.putStringArrayListExtra("movePathList", movePathList);
                    PhotosActivity.this.setResult(Activity.RESULT_OK, intent);
                    PhotosActivity.this.finish();
                    break;

            }

        }
    };

    /**
     * Asks whether to delete the encrypted copies of the items moved so far, with the wording
     * chosen by scoped storage. The button labelled yes, set through setCancelButton, deletes them
     * on a background thread and then posts DELETEHIDDENFILES. The button labelled no shows a
     * toast and finishes without setting a result here.
     */
    private void promptDeleteHidden() {
        String dialogText;
        if (MediaSaver.isScopedStorage()) {
            dialogText = getString(R.string.delete_hidden_scoped_message);
        } else {
            dialogText = getString(R.string.delete_hidden_message);
        }

        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.delete_hidden_title);

        dialog.showMessageText(dialogText);
        dialog.setCancelable(false);
        dialog.setCancelButton(R.string.button_yes,
                (view) -> {
                    dialog.dismiss();

                    loadingDialog.setCancelable(false);
                    loadingDialog.show();

                    new Thread() {
                        @Override
                        public void run() {
                            // Waits for the move thread to end so that resultDataList no longer
                            // changes while it is walked; on interruption the flag is restored and
                            // deletion goes ahead anyway.
                            Thread worker = moveThread;
                            if (worker != null) {
                                try {
                                    worker.join();
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                            }

                            for (AlbumData data : resultDataList) {
                                // del both surfix of thumbnail and data file:
                                File delFile;
                                String path = data.imageUrl;
                                // Thumbnail paths are derived from the encrypted path. For
                                // example, a/hidden/123.dat gives a/hidden/thumbnails/123.dat, and
                                // dropping its last four characters (.dat) and adding _2.dat gives
                                // a/hidden/thumbnails/123_2.dat.
                                String thumbPath = path.replace("hidden",
                                        "hidden/thumbnails");
                                delFile = new File(thumbPath);
                                String temp = thumbPath
                                        .substring(0, thumbPath.length() - 4)
                                        + "_2.dat";
                                File scaleFile = new File(temp);
                                CMTracer.debug(TAG, "delFile:" + path);
                                FileUtils.delete(delFile);
                                FileUtils.delete(scaleFile);
                                FileUtils.delete(new File(path)); // 加密文件
                                // Also removes the item's row from AlbumDataTable by its id.
                                AlbumDataTable.deleteById(String.valueOf(data.id),
                                        getApplicationContext());
                            }

                            CMTracer.debug(TAG, "del HiddenPhotoDlg over");

                            // Posted only after every entry has been handled; the handler then
                            // closes loadingDialog and returns the results.
                            handler.obtainMessage(DELETEHIDDENFILES).sendToTarget();
                        }
                    }.start();
                });
        dialog.setConfirmButton(R.string.button_no,
                (view) -> {
                    ToastUtil
                            .showToast(PhotosActivity.this,
                                    getString(R.string.keep_hidden_toast,
                                            getString(R.string.keep_hidden_target)));
                    PhotosActivity.this.finish();
                });

        dialog.show();
    }

    /**
     * Builds the success text and the failure text from two string resources, with failures equal
     * to totalCount minus successCount, so it must run before UPDATE resets both counts.
     */
    private void showImportResultToast() {
        String result = getString(R.string.import_success_count,
                successCount) + " ";
        result += getString(R.string.import_failure_count, totalCount
                - successCount);
        Toast.makeText(PhotosActivity.this, result, Toast.LENGTH_SHORT).show();
    }

    /**
     * Prompt user to select storage location
     */
    private void promptStorageChoice() {
        // Nothing is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        String dialogText = getString(R.string.storage_choice_message);

        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.storage_choice_title);

        dialog.showMessageText(dialogText);
        dialog.setCancelable(false);
        dialog.setCancelButton(R.string.button_yes,
                (view) -> {
                    dialog.dismiss();
                    // Works on a fresh copy because the stopped move thread may still be iterating
                    // the old list, and removing from that list would throw
                    // ConcurrentModificationException. Removing the entries equal to those in
                    // resultDataList keeps items that were already decrypted from being moved
                    // twice.
                    datas = new ArrayList<AlbumData>(datas);
                    datas.removeAll(resultDataList);
                    moveFiles(KexinApp.ROOT_DIR
                            + "/DCIM", "DCIM");

                });
        dialog.setConfirmButton(R.string.button_no,
                (view) -> {
                    dialog.dismiss();
                    // Declining ends the activity with RESULT_CANCELED and no data.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back navigation goes through cancelAndFinish, which gives RESULT_CANCELED.
        addBackCallback(this::cancelAndFinish);
        requestWindowFeature(1);
        setContentView(R.layout.photos_activity);
        findViewById(R.id.back_button).setOnClickListener(this);
        setTitleText(getString(R.string.photos_title));

        this.albumListView = (ListView) this.findViewById(R.id.album_list);// 相册
        albumListView.setOnItemClickListener(this);
        albumListView.setOnItemLongClickListener(this);
        Display mDisplay = getWindowManager().getDefaultDisplay();
        // The screen width sizes the list adapter and the import thumbnails (width / 4 - 5).
        screenWidth = mDisplay.getWidth();
        screenHeight = mDisplay.getHeight();
        photoList = new ArrayList<VisibleAlbumData>();

        loadingDialog = new LoadingDialog(PhotosActivity.this);

        Intent intent = getIntent();
        if (intent != null) {
            // getExtras() is used without a null check, so callers must pass extras; albumId,
            // datas and hiddenName are null when absent.
            Bundle extras = intent.getExtras();
            albumId = extras.getString("albumId");
            makeVisible = extras.getInt("makeVisible", 0); // 0代表加密功能，1代表显示所有
            isImport = extras.getBoolean("isImport", false);// 需要显示文件夹或相册标记为true
            // Move mode needs datas, because moveFiles calls datas.size().
            datas = extras.getParcelableArrayList("datas");
            hiddenName = extras.getString("hiddenName");
        }
    }

    /**
     * 隐藏列表之后取消流程 Cancel flow after hiding list
     */
    private void cancelAndFinish() {
        Intent intent = new Intent();
        // Returns an empty intent with RESULT_CANCELED; the back button in onClick does the same.
        PhotosActivity.this.setResult(Activity.RESULT_CANCELED, intent);
        PhotosActivity.this.finish();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.back_button) {
            Intent intent = new Intent();
            PhotosActivity.this.setResult(Activity.RESULT_CANCELED, intent);
            PhotosActivity.this.finish();
        }

    }

    @Override
    public void onDestroy() {
        // Set first so that a LIST message handled after this point leaves the views alone.
        destroyed = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        ImageLoader.getInstance(this).release();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickGuard.isFastClick())
            return;
        // albumList is replaced whenever LIST arrives, so positions past its current end are
        // ignored.
        if (position >= albumList.size())
            return;

        // In import mode the tap opens the photo grid for that folder, passing its description and
        // tag. In move mode it starts moving datas, with the entry's description as the
        // destination folder and its address as the name shown in the progress text.
        if (makeVisible != 1) {
            Summary tmpSummary = albumList.get(position);
            if (tmpSummary.index == 0
                    && tmpSummary.description.equalsIgnoreCase("Camera")) {
                return;
            }
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("albumId", albumId);
            bundle.putString("data", albumList.get(position).description);
            bundle.putString("ducketId", albumList.get(position).tag);
            bundle.putString("hiddenName", hiddenName);
            i.putExtras(bundle);
            i.setClass(PhotosActivity.this, ImportPhotosGridActivity.class);
            PhotosActivity.this.startActivityForResult(i, importRequestCode);
        } else {
            moveFiles(albumList.get(position).description,
                    albumList.get(position).address);
        }
    }

    /**
     * Decrypts the hidden files into the given folder and adds them to the media store.
     */
    public final void moveFiles(final String destDir, final String albumName) {
        // When requestPermissions returns false, this call stops; onGranted repeats it with the
        // same arguments, and onDenied does nothing. On Android 13 and later, no storage
        // permission names are passed.
        if (!requestPermissions("PhotosActivityMoveToCamera", "storage", true,
                PermissionManager.isAndroid13OrLater() ? new String[0] : new String[]{
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        moveFiles(destDir, albumName);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
                    }
                })) {
            return;
        }
        // Set before the worker starts, so the loop does not see it as false on its first item.
        running = true;

        String text = getString(R.string.moving_to_album, albumName);
        progressDialog = new MessageDialog(PhotosActivity.this, true);
        progressDialog.setTitle(R.string.progress_title);

        progressDialog.showMessageText(text);
        progressBar = progressDialog.showProgress();
        progressDialog.setCanceledOnTouchOutside(false);

        // datas must be non-null; both the bar's maximum and the handler's completion count come
        // from its size.
        totalCount = datas.size();
        progressBar.setMax(totalCount);
        // cancel progress dialog and running flag
        progressDialog.setExtraButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Cancel stops the loop at the next item. If any progress was counted, the user is
                // asked whether to delete the encrypted copies already moved.
                running = false;
                if (processedCount > 0) {
                    promptDeleteHidden();
                }
                processedCount = 0;
            }
        });

        progressDialog.show();

        // Decrypts each item into destDir under a name made from the current milliseconds,
        // destDir/<ms>.jpg, and reports each success with PROGRESS.
        moveThread = new Thread() {
            @Override
            public void run() {
                // One ContentValues object is reused; each put replaces the previous item's
                // mime_type and _data.
                ContentValues values = new ContentValues(2);
                for (AlbumData data : datas) {
                    // Once running is false, the loop still walks the rest of the list but does
                    // nothing for those items, so the thread ends without sending further
                    // messages.
                    if (running) {
                        File file;
                        String srcFile = data.imageUrl;
                        file = new File(srcFile);
                        String temp = String.valueOf(System
                                .currentTimeMillis());
                        String newPath;
                        if (file.exists()) {
                            LocalCrypto crypto = new LocalCrypto();
                            newPath = destDir + "/" + temp + ".jpg";
                            // Decrypts with the current user's id; a false result sends the run to
                            // WRITE_PERMISSION or OVER.
                            boolean decrypted = crypto.decryptFileWithIndex(srcFile, newPath, AppSession.getInstance().getCurrentUserId());

                            if (decrypted) {
                                // With scoped storage, the file is handed to MediaSaver with type
                                // 0. Otherwise it is inserted into MediaStore by path, and a scan
                                // broadcast is sent only while external storage is mounted.
                                if (MediaSaver.isScopedStorage()) {
                                    int type = 0;
                                    MediaSaver.saveMedia(PhotosActivity.this, type, newPath, "securealbum");
                                } else {
                                    values.put("mime_type",
                                            "image/jpeg");
                                    values.put("_data", newPath);
                                    if (Environment.MEDIA_MOUNTED
                                            .equals(Environment
                                                    .getExternalStorageState())) {

                                        Uri uri = PhotosActivity.this
                                                .getContentResolver()
                                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                        values);
                                        Intent intent = new Intent(
                                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        intent.setData(uri);
                                        PhotosActivity.this.sendBroadcast(intent);
                                    }
                                }
                                // Both lists are appended from this thread and read later on the
                                // UI thread, in matching order.
                                movePathList.add(newPath);
                                resultDataList.add(data);
                                // Progress is reported only while running, so a cancel does not
                                // keep advancing the count.
                                if (running) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = PROGRESS;
                                    msg.obj = destDir;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                CMTracer.debug(TAG, "move thread decrypt failed: " + srcFile);
                                // The loop stops at the first failure; files already moved stay in
                                // resultDataList.
                                running = false;
                                Message msg = handler.obtainMessage();
                                // The SDCardWrite preference decides between offering a retry into
                                // DCIM and ending with OVER.
                                if (AppPreferences.getBoolean2(
                                        "SDCardWrite",
                                        PhotosActivity.this)) {
                                    msg.what = WRITE_PERMISSION;
                                } else {
                                    msg.what = OVER;
                                }

                                handler.sendMessage(msg);
                            }

                        } else {
                            // A missing encrypted source ends the whole move with OVER.
                            running = false;
                            CMTracer.debug(TAG, "move thread srcfile not exist: " + srcFile);
                            Message msg = handler.obtainMessage();
                            msg.what = OVER;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        };
        moveThread.start();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs every time the activity becomes visible. It builds a new folder list on a
        // background thread and posts it with LIST. Query errors are logged, and whatever was collected is still
        // used.
        new Thread() {
            @Override
            public void run() {
                // Distinct parent folders of every image path in MediaStore; for example,
                // /sdcard/DCIM/Camera/a.jpg adds /sdcard/DCIM/Camera.
                HashSet<String> cameraSet = new HashSet<>();
                ContentResolver cr = getContentResolver();
                try {
                    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"},
                            null, null, null);

                    if (cursor != null) {
                        String path;
                        String folder;
                        while (cursor.moveToNext()) {
                            path = cursor.getString(0);
                            // Rows with a null or empty path are skipped.
                            if (path == null || "".equals(path)) {
                                continue;
                            } else {
                                folder = path.substring(0,
                                        path.lastIndexOf("/"));
                                cameraSet.add(folder);
                            }
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    CMTracer.error(TAG, "permission err:" + e.getLocalizedMessage());
                }

                ArrayList<Summary> found = new ArrayList<Summary>();
                for (String str : cameraSet) {
                    // The folder's last segment serves as its display name, such as Camera for
                    // /sdcard/DCIM/Camera, and is matched against bucket_display_name.
                    String[] tempArray = str.split("/");
                    String description = tempArray[tempArray.length - 1];
                    int thumbnailId = 0;
                    int size = 0;
                    String bucketId = null;
                    try {
                        cr = getContentResolver();
                        // Selects rows whose path starts with the folder and whose bucket name
                        // matches. Because LIKE with folder% also matches deeper paths, the bucket
                        // name narrows the result.
                        Cursor cursor = cr.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                null,
                                "_data LIKE ?"
                                        + " AND bucket_display_name =  ? ",
                                new String[]{str + "%",
                                        description}, null);
                        if (cursor != null) {
                            // size starts at the row count and drops by one for each row that is
                            // skipped; only folders left with a size above 0 are listed.
                            size = cursor.getCount();
                            cursor.moveToFirst();
                            String path = null;
                            while (!cursor.isAfterLast()) {
                                thumbnailId = cursor.getInt(cursor.getColumnIndex("_id"));
                                path = cursor.getString(cursor.getColumnIndex("_data"));
                                bucketId = cursor.getString(cursor.getColumnIndex("bucket_id"));
                                // In move mode with SDCardWrite set, every row is visited and rows
                                // outside ROOT_DIR are not counted. For example, 5 rows with 2
                                // outside give size 3, and the last row supplies the thumbnail id,
                                // path and bucket id.
                                if (makeVisible == 1
                                        && AppPreferences.getBoolean2(
                                        "SDCardWrite",
                                        PhotosActivity.this)) {//如果卡可写，显示所有相册
                                    if (!path.startsWith(KexinApp.ROOT_DIR)) {
                                        size--;
                                    }
                                } else {//卡不可写，显示相机
                                    // Otherwise, missing files before the first existing one are
                                    // not counted, and the loop stops at that file. For example, 5
                                    // rows whose first 2 are missing give size 3, with the third
                                    // row's id, path and bucket id.
                                    if (path == null || !(new File(path).exists())) {
                                        size--;
                                    } else {
                                        break;
                                    }
                                }
                                cursor.moveToNext();
                            }
                            cursor.close();
                            if (size > 0) {
                                Summary summary = new Summary(thumbnailId, path,
                                        size, description, str, bucketId);
                                found.add(summary);
                            }

                        }
                    } catch (Exception e) {
                        CMTracer.error(TAG, "permission err:" + e.getLocalizedMessage());
                    }
                }

                // Posted even when a query failed, carrying whatever folders were collected.
                handler.obtainMessage(LIST, found).sendToTarget();
            }
        }.start();

    }

    @Override
    public void onStop() {
        /** unregister SD card scan broadcast receiver */
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
        super.onStop();
    }

    /**
     * Shows the album options menu on long click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // Works only in import mode and only for positions inside the current list; returning true
        // consumes the long click, so no normal click follows.
        if (isImport && position < albumList.size()) {// 显示Import菜单即可
            selectedIndex = position;
            Summary summary = albumList.get(position);
            // Only the first option, index 0, does anything; optionsClickListener maps it to
            // checkAndImport.
            String[] items = this.getResources().getStringArray(ArrayIds.album_options);
            albumOptionsDialog = new AlertDialog.Builder(this)
                    .setTitle(summary.address)
                    .setItems(items, optionsClickListener).show();
            return true;
        }

        return false;
    }

    public android.content.DialogInterface.OnClickListener optionsClickListener = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    checkAndImport();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 导入相册 Import Photos
     */
    public final void checkAndImport() {
        if (!requestPermissions("PhotosActivityClickItem", "storage", true,
                PermissionManager.isAndroid13OrLater() ? new String[0] : new String[]{
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        checkAndImport();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
                    }
                })) {
            return;
        }
        // albumOptionsDialog must already exist here; it is the dialog opened by the long click
        // that led to this call.
        albumOptionsDialog.dismiss();
        // Loads the chosen bucket synchronously on the calling thread, before the quota check that
        // uses its photo count.
        loadPhotosInBucket(albumList.get(selectedIndex).tag);

        // The import runs when premium features are on, or when the quota allows photoList.size()
        // more images for the current user; otherwise the premium guide opens and nothing is
        // imported.
        if (FeatureGate.hasPremiumFeatures()
              || AlbumDataTable.hasImageQuota(this,
                String.valueOf(AppSession.getInstance().getCurrentUserId()),
                photoList.size())
        ) {
            startImportTask();
        } else {
            GuideManager.startPremiumGuide("B5", this);
        }

    }

    /**
     * Loads the photos of the given media bucket, sorted by modification date.
     */
    public final void loadPhotosInBucket(String bucketId) {
        // Fetches every column for the bucket with the newest _id first; that order only matters
        // for ties in the sort below.
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                "bucket_id = ?",
                new String[]{bucketId},
                "_id desc");
        photoList.clear();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VisibleAlbumData visibleAlbumData = new VisibleAlbumData();
            visibleAlbumData.id = cursor.getInt(cursor.getColumnIndex("_id"));
            visibleAlbumData.imagePath = cursor.getString(cursor.getColumnIndex("_data"));
            visibleAlbumData.title = cursor.getString(cursor.getColumnIndex("title"));
            visibleAlbumData.bucket = cursor.getString(cursor
                    .getColumnIndex("bucket_display_name"));
            visibleAlbumData.dateModified = cursor
                    .getLong(cursor.getColumnIndex("date_modified"));
            photoList.add(visibleAlbumData);
            cursor.moveToNext();
        }

        // Collections.sort is stable, so photos with equal date_modified keep their descending _id
        // order; overall the list runs from the oldest modification to the newest.
        Collections.sort(photoList, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByDate((VisibleAlbumData) lhs,
                        (VisibleAlbumData) rhs);
            }

            public int compareByDate(VisibleAlbumData sf1,
                                     VisibleAlbumData sf2) {
                // Compares the modification times as numbers.
                return Long.compare(sf1.dateModified, sf2.dateModified);
            }
        });

        cursor.close();
    }

    /**
     * Encrypts every photo in photoList into the hidden store on a background thread and posts
     * UPDATE after each one while running; the handler ends the run once photoList.size() messages
     * have arrived.
     */
    public final void startImportTask() {
        running = true;

        String text = getString(R.string.importing_to_album, hiddenName
        );
        progressDialog = new MessageDialog(PhotosActivity.this, true);
        progressDialog.setTitle(R.string.progress_title);

        progressDialog.showMessageText(text);
        progressBar = progressDialog.showProgress();
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is made non-cancelable, so its cancel button is the way to stop the import.
        progressDialog.setCancelable(false);
        progressDialog.setExtraButton(R.string.cancel,
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        running = false;
                        progressDialog.dismiss();
                        progressDialog = null;
                        // If any progress was counted, the user is still asked whether to delete
                        // the originals already imported.
                        if (processedCount > 0) {
                            promptDeleteVisible();
                        }
                        processedCount = 0;
                    }
                });

        int max = photoList.size();
        totalCount = max;
        progressBar.setMax(max);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                Analytics2.logEvent(PhotosActivity.this,
                      "importphoto_ga", "Vault Photo", "import_photo", null);
                StringBuffer condition = new StringBuffer();
                condition.append("image_id");
                condition.append("  = ?");
                StringBuffer selections = new StringBuffer();
                selections.append("_id");
                selections.append("  = ?");
                LocalCrypto crypto = new LocalCrypto();
                for (VisibleAlbumData data : photoList) {
                    if (running) {
                        String photoOriginPath = data.imagePath;
                        String temp = String.valueOf(System.currentTimeMillis());
                        byte[] jpegData;
                        byte[] scaleJpegData;
                        // Both images are sized to a quarter of the screen width less 5, for
                        // example 1080 / 4 - 5 = 265.
                        Bitmap bitmap = BitmapUtils.loadThumbnail(photoOriginPath, screenWidth / 4 - 5);
                        Bitmap scaleBitmap = BitmapUtils.loadScaledBitmap(photoOriginPath, screenWidth / 4 - 5);
                        // A photo whose thumbnail cannot be decoded gets no files, but it still
                        // counts toward progress and as a failure in the toast.
                        if (bitmap != null) {
                            jpegData = BitmapUtil2.toJpegBytes(bitmap);
                            scaleJpegData = BitmapUtil2.toJpegBytes(scaleBitmap);
                            String thumbnailPath = AppPaths.THUMBNAIL_DIR;
                            String thumbnailPath2 = AppPaths.THUMBNAIL_DIR;
                            String encryptedFilesPath = AppPaths.HIDDEN_DIR;

                            // All three files share one millisecond stamp: THUMBNAIL_DIR/<ms>.dat,
                            // THUMBNAIL_DIR/<ms>_2.dat and HIDDEN_DIR/<ms>.dat.
                            thumbnailPath = thumbnailPath + temp + ".dat"; // 加密文件

                            thumbnailPath2 = thumbnailPath2 + temp + "_2.dat"; // 加密文件

                            crypto.encryptThumbToFileWithIndex(jpegData, thumbnailPath, AppSession.getInstance().getCurrentUserId());
                            crypto.encryptThumbToFileWithIndex(scaleJpegData, thumbnailPath2, AppSession.getInstance().getCurrentUserId());

                            // The bitmaps are recycled once their bytes are encrypted, before the
                            // full file is encrypted.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                            if (scaleBitmap != null && !scaleBitmap.isRecycled()) {
                                scaleBitmap.recycle();
                                scaleBitmap = null;
                            }

                            String newPhotoName = temp + ".dat";
                            String newPhotoPath = encryptedFilesPath
                                    + newPhotoName; // 加密文件
                            boolean encrypted = crypto.encryptFileWithIndex(photoOriginPath, newPhotoPath, AppSession.getInstance().getCurrentUserId());

                            if (encrypted) {
                                AlbumData albumData = new AlbumData();
                                // albumId must be a decimal integer string, or Integer.parseInt
                                // throws.
                                albumData.albumId = Integer.parseInt(PhotosActivity.this.albumId);
                                albumData.imageUrl = newPhotoPath;
                                albumData.albumType = 0;
                                albumData.status = 1;
                                albumData.flag = 0;
                                albumData.authorityId = (AppSession.getInstance().getCurrentUserId());

                                // Records the encrypted file under the current user and album. The
                                // source entry is then marked with status 1, which
                                // promptDeleteVisible uses to pick the originals to delete.
                                AlbumDataTable.insertAlbumData(albumData,
                                        PhotosActivity.this);

                                // 更新原图的存在状态
                                data.status = 1;
                                successCount++;
                            } else {
                                // When encrypting the full file fails, the two thumbnails written
                                // above are removed.
                                FileUtils.delete(new File(thumbnailPath));
                                FileUtils.delete(new File(thumbnailPath2));
                            }
                        }
                    } else {
                        // After a cancel, the loop ends at the next photo.
                        break;
                    }

                    // UPDATE is sent after every photo while running, success or not, so the
                    // handler's count can reach photoList.size().
                    if (running) {
                        Message msg = handler.obtainMessage();
                        msg.what = UPDATE;
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Make prompt after the hiding process
     */
    public final void promptDeleteVisible() {
        if (isFinishing()) {
            return;
        }

        // Under scoped storage the originals are not offered for deletion; only the finish dialog
        // appears.
        if (MediaSaver.isScopedStorage()) {
            showFinishDialog();
        } else {
            String dialogText = getString(R.string.delete_visible_message);
            final MessageDialog dialog = new MessageDialog(PhotosActivity.this);
            dialog.setTitle(R.string.delete_visible_title);

            dialog.showMessageText(dialogText);
            dialog.setCancelable(false);
            dialog.setCancelButton(R.string.button_yes,
                    (view) -> {
                        // Checked again when the button is pressed, since the activity may have
                        // started finishing after the dialog opened.
                        if (isFinishing()) {
                            return;
                        }
                        dialog.dismiss();
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        new Thread() {
                            @Override
                            public void run() {
                                File delFile;
                                ContentResolver cr = getContentResolver();

                                StringBuffer thumbCondition = new StringBuffer();
                                thumbCondition.append("image_id");
                                thumbCondition.append("  = ?");

                                StringBuffer selection = new StringBuffer();
                                selection.append("_id");
                                selection.append("  = ?");
                                for (VisibleAlbumData data : photoList) {
                                    // del both surfix of thumnail and data
                                    // file:
                                    if (data.status == 1) {// 已经加密到隐藏目录里
                                        // Deletes the original file, then its MediaStore thumbnail
                                        // rows (by image_id) and its image row (by _id), using the
                                        // MediaStore id. A failed delete is logged and the next
                                        // photo is handled.
                                        String path = data.imagePath;
                                        delFile = new File(path);
                                        FileUtils.delete(delFile);
                                        try {
                                            String[] parms = new String[1];
                                            parms[0] = String.valueOf(data.id);
                                            cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbCondition.toString(), parms);
                                            cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection.toString(), parms);
                                        } catch (Exception e) {
                                            CMTracer.error(TAG, "permission err:" + e.getLocalizedMessage());
                                        }
                                    }
                                }

                                // Sent after the loop, whatever happened to individual deletions.
                                handler.obtainMessage(DELETEALLIMAGESSUCCESS).sendToTarget();

                            }
                        }.start();

                    });

            dialog.setConfirmButton(R.string.button_no,
                    (view) -> {
                        dialog.dismiss();

                        // Keeping the originals still ends with RESULT_OK, but without albumId or
                        // hiddenName.
                        Intent intent = new Intent();
                        PhotosActivity.this.setResult(Activity.RESULT_OK, intent);
                        PhotosActivity.this.finish();

                    });
            dialog.show();
        }
        // Reported whichever dialog is shown, right after it opens and before the user answers.
        AppSession.getInstance().reportStartEvent();
    }

    public final void showFinishDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.import_finished_title);
        dialog.showMessage(R.string.import_finished_message);
        dialog.setCancelable(false);
        // The only button closes the dialog and ends the activity with RESULT_OK and no extras.
        dialog.setExtraButton(R.string.button_ok,
                (view) -> {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    PhotosActivity.this.setResult(Activity.RESULT_OK, intent);
                    PhotosActivity.this.finish();
                });
        dialog.show();
    }
}
