/*
 * Lists the folders that hold MP4 or 3GP videos in MediaStore, then, based on the launch extras,
 * either opens a folder in ImportVideosGridActivity or decrypts the passed AlbumData files into a
 * chosen folder as .mp4 files. onStart reads the extras and builds one Summary row per folder that
 * still has an existing video. openItem asks for storage permission and then picks the import path
 * or the move path. moveVideos runs decryption on a worker thread, and LocalCrypto reports back
 * through onProgress, onFinish and isCancelled. Those callbacks post numbered messages to handler,
 * which updates the bar, sets the result and closes the screen on the UI thread, sharing isMoving,
 * finishedCount and totalCount.
 */
package ws.cysano.im.ui.albums;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.db2.AppPreferences;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.bean.Summary;
import app.crypto2.LocalCrypto;
import app.media.ThumbnailLoader;
import app.permission.PermissionManager;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.ViewIds;
import app.util.ClickGuard;
import util.FileHelper;
import util.LogTracer;
import app.util.MediaSaver;

import adapters.MediaListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Serves as the list tap listener, the back button listener and the decryption callback for every
 * file in a move.
 */
public class VideosActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        LocalCrypto.CryptoCallback {
    /**
     * Passed through unchanged to the import grid.
     */
    public String albumId;
    /**
     * A value of 1 selects move mode, where tapping a folder decrypts into it and an empty folder
     * set moves straight into ROOT_DIR/DCIM; any other value opens the import grid.
     */
    public int makeVisible;
    /**
     * AlbumData items from the "datas" extra; each imageUrl is a source path that the worker
     * decrypts.
     */
    public ArrayList albumDatas;
    public ListView listView;
    public MediaListAdapter adapter;
    /**
     * Summary rows shown by the adapter; openItem indexes them by list position.
     */
    public ArrayList albums;
    /**
     * Request code for ImportVideosGridActivity; onActivityResult only reacts to results that
     * carry it.
     */
    public int requestCode = 1;
    public int screenWidth;
    public int screenHeight;
    public String hiddenName;
    public ScanSdFilesReceiver sdScanReceiver = null; // sdcard receiver
    /**
     * True while a move runs; cleared by the stop button and by handled completion or failure, and
     * read by the worker loop and by isCancelled.
     */
    public boolean isMoving = false;
    /**
     * Count of onFinish callbacks for the current move, compared against totalCount in message 2.
     */
    public int finishedCount = 0;
    public MessageDialog progressDialog;
    public ProgressBar progressBar;
    /**
     * Bar maximum, taken from FileHelper.countBlocks over every source path.
     */
    public int maxProgress = 100;
    /**
     * Advances by one per onProgress callback and is sent as the bar position.
     */
    public int progressCount = 0;
    /**
     * Number of AlbumData items in the current move.
     */
    public int totalCount = 0;
    public String chat;
    public int isReceive;

    /**
     * Sent as "dataList" in every result intent that a move produces.
     */
    public ArrayList resultDataList = new ArrayList();
    /**
     * Sent as "movePathList" with the done and stop results.
     */
    public ArrayList movePathList = new ArrayList();
    /**
     * Destination folder of the running move, kept so onFinish can hand it to message 2 as the
     * "uri" extra.
     */
    private String moveDestPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.videosLayout);
        setTitleText(getString(ResourceIds.videosTitle));
        listView = (ListView) findViewById(ViewIds.listViewId);
        findViewById(ViewIds.backBtn).setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // Screen size is read once here; the width later sizes the adapter.
        Display dis = getWindowManager().getDefaultDisplay();
        screenWidth = dis.getWidth();
        screenHeight = dis.getHeight();
    }

    /**
     * Set in onDestroy so that a late completion message does not show the done dialog on a
     * destroyed screen.
     */
    public boolean isDestroyed = false;
    /**
     * Created while the activity is constructed on the main thread, so it runs there; the worker
     * thread and crypto callbacks post here to touch views and finish. Codes: 2 is a file
     * finished, 4 is a missing source or a finish without SD write, 5 is progress, 6 is a finish
     * with SD write.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // onFinish posts one of these per file, so only the message handled once finishedCount
            // reaches totalCount acts; with three files, earlier messages that see a count of 1 or
            // 2 do nothing.
            case 2:
                // 计数器在所有的异步结束后再解锁
                if (finishedCount == totalCount) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    AppSession.getInstance().reportStopEvent();
                    isMoving = false;
                    finishedCount = 0;
                    totalCount = 0;

                    // The result carries the destination folder as "uri"; RESULT_OK is set before
                    // the dialog so it holds however the screen then closes.
                    Intent intent = new Intent();
                    intent.putExtra("uri", (String) msg.obj);
                    intent.putParcelableArrayListExtra("dataList", resultDataList);
                    intent.putStringArrayListExtra("movePathList", movePathList);
                    setResult(RESULT_OK, intent);

                    if (VideosActivity.this != null && !VideosActivity.this.isFinishing()) {
                        final MessageDialog alertDialog = new MessageDialog(VideosActivity.this);

                        alertDialog.setTitle(ResourceIds.moveDoneTitle);
                        alertDialog.showMessageText(getString(ResourceIds.moveDoneMessage, getString(ResourceIds.moveDoneMessageArg)));
                        // The screen stays open until the user presses this button, which finishes
                        // it.
                        alertDialog.setExtraButton(ResourceIds.moveDoneButton, new View.OnClickListener() {
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        if (!isDestroyed) {
                            alertDialog.show();
                        }
                    }
                }
                break;
            // Ends the move as damaged, returning RESULT_CANCELED with "damage" set to true and
            // the destination in "uri".
            case 4:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                isMoving = false;
                finishedCount = 0;
                totalCount = 0;

                Intent intent = new Intent();
                intent.putExtra("uri", (String) msg.obj);
                intent.putParcelableArrayListExtra("dataList", resultDataList);
                intent.putExtra("damage", true);
                setResult(RESULT_CANCELED, intent);
                finish();

                break;
            // arg1 holds the running progressCount; updates that arrive after the dialog is
            // dismissed are dropped.
            case 5:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressBar.setProgress(msg.arg1);
                }
                break;
            // Instead of closing, offers a fresh move into ROOT_DIR/DCIM; totalCount is left as is
            // because moveVideos sets it again.
            case 6:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                isMoving = false;
                finishedCount = 0;
                showSdCardDialog();
            }
        }
    };

    /**
     * path is the destination folder and folderName only fills the progress message; all shared
     * counters are set before the thread starts, so callbacks never see a stale total.
     */
    private void moveVideos(final String path, String folderName) {
        isMoving = true;
        moveDestPath = path;
        String str = getString(ResourceIds.movingMessage, folderName);
        progressDialog = new MessageDialog(this, true);
        progressDialog.setTitle(ResourceIds.movingTitle);
        progressDialog.showMessageText(str);
        progressBar = progressDialog.showProgress();
        progressDialog.setCanceledOnTouchOutside(false);
        // Source paths are collected only to size the progress bar.
        ArrayList lists = new ArrayList();
        for (Object ad : albumDatas) {
            lists.add(((AlbumData) ad).imageUrl);
        }
        maxProgress = FileHelper.countBlocks(lists, 65536);
        totalCount = albumDatas.size();
        progressCount = 0;
        progressBar.setMax(maxProgress);

        // Stop clears isMoving, so the worker skips the remaining items and isCancelled reports
        // true, then it returns RESULT_OK with whatever has been gathered and closes.
        progressDialog.setExtraButton(ResourceIds.movingStopButton, new View.OnClickListener() {
            public void onClick(View v) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                isMoving = false;
                finishedCount = 0;

                Intent intent = new Intent();
                intent.putExtra("uri", path);
                intent.putParcelableArrayListExtra("dataList", resultDataList);
                intent.putStringArrayListExtra("movePathList", movePathList);
                setResult(RESULT_OK, intent);

                finish();
            }
        });
        progressDialog.show();
        // Each decryption runs here, off the UI thread; all UI work goes through handler.
        new Thread() {
            @Override
            public void run() {
                File file = null;
                // One ContentValues is reused; both keys are overwritten on each iteration, so no
                // value leaks between files.
                ContentValues values = new ContentValues(2);
                for (Object o : albumDatas) {
                    // The loop continues instead of breaking, so after a stop each remaining item
                    // is skipped in turn.
                    if (!isMoving) {
                        continue;
                    }
                    AlbumData p = (AlbumData) o;
                    String srcPath = p.imageUrl;
                    if (isReceive == 0) {
                        file = new File(srcPath);
                        String minPath = srcPath.replace("hidden", "hidden/thumbnails");
                        File minFile = new File(minPath);
                    } else if (isReceive == 1) {
                        file = new File(srcPath);
                        String minPath = srcPath.replace("receive", "receive/thumbnails");
                        File minFile = new File(minPath);
                    } else {
                        file = null;
                    }
                    // The output name is the current time in milliseconds, giving a path like
                    // "<path>/<millis>.mp4".
                    String str = String.valueOf(System.currentTimeMillis());
                    if (file.exists()) {
                        LocalCrypto crypto = new LocalCrypto();
                        String videoPath = path + "/" + str + ".mp4";
                        // The current user id goes to the decryptor, and passing this activity
                        // routes its progress, finish and cancel checks back here.
                        boolean success = crypto.decryptFileWithIndexAndCallback(srcPath, videoPath,
                                AppSession.getInstance().getCurrentUserId(), VideosActivity.this);
                        if (success) {
                            // On scoped storage the file is handed to MediaSaver; otherwise a
                            // MediaStore row is inserted and a scan is broadcast so galleries list
                            // it.
                            if (MediaSaver.isScopedStorage()) {
                                MediaSaver.saveMedia(VideosActivity.this, 1, videoPath, "mediasafe");
                            } else {
                                values.put(Video.Media.MIME_TYPE, "video/mp4");
                                values.put(Video.Media.DATA, videoPath);
                                Uri uri;
                                try {
                                    uri = getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values);
                                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                    intent.setData(uri);
                                    sendBroadcast(intent);
                                } catch (Exception e) {
                                    LogTracer.info("VideosActivity", "permission err:" + e.getLocalizedMessage());
                                }
                            }
                        }
                    } else {
                        // A missing source sends message 4, which ends the screen as damaged,
                        // though this loop still goes on over later items.
                        LogTracer.debug("VideosActivity", "move thread srcfile not exist: " + srcPath);
                        Message msg = handler.obtainMessage();
                        msg.what = 4;
                        msg.obj = path;
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Shows a dialog that the user cannot cancel: the cancel-slot button starts a fresh move into
     * ROOT_DIR/DCIM, and the confirm-slot button returns RESULT_CANCELED and closes.
     */
    private void showSdCardDialog() {
        // Message 6 can arrive while the screen is already finishing, and no dialog should open
        // then.
        if (isFinishing()) {
            return;
        }
        String str = getString(ResourceIds.sdCardMessage);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(ResourceIds.sdCardTitle);
        dialog.showMessageText(str);
        dialog.setCancelable(false);
        dialog.setCancelButton(ResourceIds.sdCardMoveButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                moveVideos(KexinApp.ROOT_DIR + "/DCIM", "DCIM");
            }
        });
        dialog.setConfirmButton(ResourceIds.sdCardCancelButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onStart() {
        // onStart runs each time the screen becomes visible, so the extras are read again and the
        // folder list is rebuilt each time.
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {// 获取传过来的值
            Bundle bundle = intent.getExtras();
            albumId = bundle.getString("albumId");
            makeVisible = bundle.getInt("makeVisible", 0);
            albumDatas = bundle.getParcelableArrayList("datas");
            hiddenName = bundle.getString("hiddenName");
            chat = intent.getStringExtra("chat");
            isReceive = bundle.getInt("isReceive", 0);
        }
        // The set removes duplicate parent folders, so /x/DCIM/a.mp4 and /x/DCIM/b.mp4 yield the
        // single entry /x/DCIM.
        Set<String> set = new HashSet<String>();
        ContentResolver mContentResolver = getContentResolver();
        // 查询所有mp4、3gp视频
        String[] proj = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE};
        Cursor mVideoCursor = null;
        try {
            // A query exception is logged and leaves the cursor null, so the set stays empty and
            // the empty-set branch runs.
            mVideoCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "mime_type IN ('video/mp4', 'video/3gpp')", null, null);
        } catch (Exception e) {
            LogTracer.info("VideosActivity", "permission err:" + e.getLocalizedMessage());
        }
        if (mVideoCursor != null) {
            while (mVideoCursor.moveToNext()) {
                String path = mVideoCursor.getString(0);
                if (path != null && !"".equals(path)) {
                    // In move mode with the "SDCardWrite" preference, only folders under ROOT_DIR
                    // are offered as destinations.
                    if (makeVisible == 1 && AppPreferences.getBoolean2("SDCardWrite", this)) {
                        if (path.startsWith(KexinApp.ROOT_DIR)) {
                            // Dropping the text after the last slash keeps the parent folder of
                            // the file.
                            path = path.substring(0, path.lastIndexOf("/"));
                            set.add(path);
                        }
                    } else {
                        path = path.substring(0, path.lastIndexOf("/"));
                        set.add(path);
                    }
                }
            }
            mVideoCursor.close();
        }
        if (set.size() > 0) {
            albums = new ArrayList();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String path = it.next();
                String[] folders = path.split("/");
                // The last path segment is both the bucket name filter and the row title.
                String folder = folders[folders.length - 1];
                int size = 0;
                int videoId = 0;
                String dataPath = null;
                String bucktId = null;
                Cursor countCursor = null;
                try {
                    // LIKE path% matches the folder and anything below it, and the bucket name
                    // check keeps only rows whose folder name matches.
                    countCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " LIKE ? AND " + ImageColumns.BUCKET_DISPLAY_NAME + " =  ? AND " + "mime_type IN ('video/mp4', 'video/3gpp')",
                            new String[]{path + "%", folder}, null);
                    size = countCursor.getCount();
                    countCursor.moveToFirst();
                    // 获取文件夹中第一个存在的视频,若不存在则往下继续找
                    while (!countCursor.isAfterLast()) {
                        videoId = countCursor.getInt(countCursor.getColumnIndex(Video.Media._ID));
                        dataPath = countCursor.getString(countCursor.getColumnIndex(Video.Media.DATA));
                        bucktId = countCursor.getString(countCursor.getColumnIndex(Video.Media.BUCKET_ID));
                        // size is reduced only for missing rows before the first existing one:
                        // with three rows, where the first is missing and the second exists, size
                        // becomes 2 and the second is the cover; if all are missing, size reaches
                        // 0.
                        if (dataPath == null || !new File(dataPath).exists()) {
                            size--;
                            countCursor.moveToNext();
                            continue;
                        } else {
                            break;
                        }
                    }
                    countCursor.close();
                    if (size > 0) { // 仅仅添加含有视频的文件夹
                        Summary al = new Summary(videoId, dataPath, size, folder, path, bucktId);
                        albums.add(al);
                    }
                } catch (Exception e) {
                    LogTracer.info("VideosActivity", "permission err:" + e.getLocalizedMessage());
                }
            }
            // 设置adapter
            adapter = new MediaListAdapter(this, albums, screenWidth, true);
            listView.setAdapter(adapter);
            // The adapter also listens for scrolling.
            listView.setOnScrollListener(adapter);
        } else if (set.size() == 0) {
            // With no folders in move mode, the move starts into ROOT_DIR/DCIM, and the isMoving
            // check stops a repeat onStart from starting a second one.
            if (makeVisible == 1) {
                if (!isMoving) {
                    moveVideos(KexinApp.ROOT_DIR + "/DCIM", "DCIM");
                }
            } else {
                albums = new ArrayList();
                // A placeholder "Camera" row with index 0, which openItem ignores when tapped.
                Summary al = new Summary(0, null, 0, "Camera", "Camera", null);
                albums.add(al);
                // 设置adapter
                adapter = new MediaListAdapter(this, albums, screenWidth, true);
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        // A progress dialog still on screen is dismissed so it does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Thumbnails cached for this list are dropped with the screen.
        ThumbnailLoader.getInstance(this).clearCache();
    }

    @Override
    public void onStop() {
        // The receiver is unregistered only when one has been set.
        if (sdScanReceiver != null) {
            unregisterReceiver(sdScanReceiver);
        }
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // ClickGuard drops rapid repeat taps.
        if (ClickGuard.isFastClick()) {
            return;
        }
        openItem(position);
    }

    public final void openItem(final int position) {
        // When requestPermissions returns false the method stops; onGranted later calls openItem
        // again with the same position, and on Android 13 or later no permission is requested at
        // all.
        if (!requestPermissions("VideoActivityClickItem", "storage", true, PermissionManager.isAndroid13OrLater() ? new String[]{} : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                openItem(position);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean hasPermanentlyDenied) {
            }
        })) {
            return;
        }
        if (makeVisible == 1) {
            // In move mode a row's description is used as the destination path and its address as
            // the name shown in the message.
            moveVideos(((Summary) albums.get(position)).description, ((Summary) albums.get(position)).address);
        } else {
            Summary al = (Summary) albums.get(position);
            // The placeholder row opens nothing.
            if (al.index == 0 && al.description.equalsIgnoreCase("Camera")) {
                return;
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("albumId", albumId);
            bundle.putString("data", ((Summary) albums.get(position)).description);
            // The tag travels under the key "ducketId", as spelled.
            bundle.putString("ducketId", ((Summary) albums.get(position)).tag);
            bundle.putString("hiddenName", hiddenName);
            intent.putExtras(bundle);
            intent.setClass(VideosActivity.this, ImportVideosGridActivity.class);
            // chat is forwarded only when it is not empty.
            if (chat != null && !chat.equals("")) {
                intent.putExtra("chat", chat);
            }
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 点击返回键关闭页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns RESULT_CANCELED with an empty intent; other keys return false without
            // reaching the superclass.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.backBtn) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the import grid forwards its data and closes this screen; other
        // results keep it open.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            if (data != null) {
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    @Override
    public void onFinish(int p) {
        // Every callback is counted, whatever p is, so message 2 can compare the count against
        // totalCount; values of p other than 0 and 1 are only counted.
        finishedCount++;
        if (p == 1) {
            Message msg = handler.obtainMessage();
            // p of 1 leads to the SD card retry dialog when "SDCardWrite" is set, or to the
            // damaged result otherwise.
            if (AppPreferences.getBoolean2("SDCardWrite", this)) { // sd卡
                msg.what = 6;
            } else {
                msg.what = 4;
            }
            handler.sendMessage(msg);
            // Clearing isMoving makes the worker skip the remaining items and makes isCancelled
            // return true.
            isMoving = false;
        } else if (p == 0) {
            // p of 0 passes the saved destination through as the "uri" of the final result.
            handler.obtainMessage(2, moveDestPath).sendToTarget();
        }
    }

    @Override
    public void onProgress(int allCount, int decryptedCount) {
        // Both arguments are ignored; each call moves the bar one step and is sent as message 5.
        int count = ++progressCount;
        Message msg = handler.obtainMessage(5);
        msg.arg1 = count;
        msg.sendToTarget();
    }

    @Override
    public boolean isCancelled() {
        // The decryptor sees a move as cancelled as soon as isMoving is cleared.
        return !isMoving;
    }
}
