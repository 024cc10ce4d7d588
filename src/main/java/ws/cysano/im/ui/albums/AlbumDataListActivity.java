/*
 * Shows the encrypted photos or videos of one album in a grid and lets the user add, browse,
 * select, share, move, export and delete them; entryType "1" or "3" picks the photo grid and "4"
 * the video grid. Rows come from AlbumDataTable into albumDataList, which both adapters, the
 * slideshow, the selection map and the result handlers all read and replace. Capture and import
 * encrypt media into the hidden folders with thumbnails and insert rows; export decrypts back to
 * shared storage; delete removes files and rows. Worker threads and the crypto callback report
 * back only through handler message codes, which update the progress dialogs on the main thread.
 * The static needsReload flag decides whether refreshData reloads the list from the table on the
 * next onResume.
 */
package ws.cysano.im.ui.albums;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import analytics.FFmpegHelper;
import app.alerts.CloudAlertManager;
import app.alerts.PremiumCloudFlow;
import app.alerts.SettingsArrays;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.chat.support.PhotoUtil;
import app.config.AppPaths;
import app.core2.AppSession;
import app.core3.ScreenLockManager;
import app.crypto2.LocalCrypto;
import app.db2.AlbumDataTable;
import app.db2.AppPreferences;
import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import app.permission.PermissionManager;
import app.premium.FeatureGate;
import app.resources.AnimRes;
import app.resources.ColorRes;
import resources.Layouts;
import app.resources.ResourceIds;
import resources.Strings;
import resources.ViewIds;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileProviderUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.MediaSaver;
import app.util.PhoneUtils;
import app.util.ToastUtil;
import app.video.VideoUtil;
import call.alert.CallPlusManager;
import imageloader.ImageLoader;
import syvevia.DocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.others.SlideShowSettingsActivity;
import ws.cysano.im.ui.private_document.SyveViaFolderActivity;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Besides the screen itself, the activity serves as the click listener for every button, the
 * grid's item listener, the ImageSwitcher's view factory, and the LocalCrypto callback that
 * reports video export progress.
 */
public class AlbumDataListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory, LocalCrypto.CryptoCallback {

    /**
     * Static, so every instance in the process shares it. takeCapture first sets it to the capture
     * folder and then to that folder plus the file name; onActivityResult request 12 encrypts this
     * path and request 13 registers it with MediaStore.
     */
    public static String photoCapturePath = ""; // destination path for captured photo
    /**
     * refreshData reloads albumDataList only while this is true and then clears it. It is set on
     * create, destroy, back, import start and import end, and cleared when a single item, a
     * slideshow or a photo capture takes over, so the list in memory is kept when the screen comes
     * back.
     */
    public static boolean needsReload;
    /**
     * Set to true after request 13 registers a photo with MediaStore; message 10, onCreate and
     * onDestroy clear it.
     */
    public static boolean mediaScanPending;

    public KexinApp app;

    /**
     * entryType holds "1" or "3" for photos and "4" for videos. albumId is kept as a string and
     * parsed to an int whenever a row is inserted. A non-empty chatId makes a tap return the
     * chosen item to the caller through setResult instead of opening the viewer.
     */
    public String entryType, albumName, ducketId, chatId;

    public RelativeLayout contentLayout, addLayout;
    public LinearLayout emptyLayout, photoHintLayout, videoHintLayout;//新用户界面布局
    public RelativeLayout chatHintLayout;
    public RelativeLayout topBar;//页头

    public RelativeLayout normalBar;//页头布局控制
    public LinearLayout selectFooter;
    public TextView headerTitleView, albumTitleView;//页头标题

    public ImageSwitcher imageSwitcher;
    public boolean slideshowActive = false;
    public ImageView slideshowButton, cameraButton;
    /**
     * Milliseconds between slides: onResume multiplies the stored settings value by 1000, so a
     * setting of 3 gives 3000.
     */
    public int slideshowInterval;

    public ImageView shareButton, deleteButton, optionsButton;
    public Button selectAllButton, exitSelectButton;

    public boolean allSelected = false;

    public GridView gridView;
    public PhotoAdapter photoAdapter;
    public VideoAdapter videoAdapter;
    /**
     * Raw list of AlbumData rows shown by the grid, newest first after a capture. refreshData and
     * the capture results replace it wholesale; the delete worker removes items on the main
     * thread; onDestroy clears it and sets it to null, which both adapters treat as zero items.
     */
    public ArrayList albumDataList;

    /**
     * Set to AppPaths.cameraDir in onCreate; takeCapture lists it before launching the camera and
     * request 12 lists it again afterwards into captureFilesAfter.
     */
    public String captureDirPath; // directory where captured photo is stored
    public String captureFileName; // filename for captured photo
    /**
     * Millisecond text that names every file made from one capture: the .jpg handed to the camera,
     * the two thumbnails and the hidden .dat file. Request 6 sets a fresh value of its own before
     * naming video files.
     */
    public String captureTimestamp;
    public String[] captureFilesBefore, captureFilesAfter; // files present before/after camera capture

    /**
     * Filled from VideoUtil.recordVideo; request 6 rebuilds the uri from videoCaptureFile when
     * that is set and clears the uri once the video is stored.
     */
    public Uri videoCaptureUri;
    public File videoCaptureFile = null;

    /**
     * Both come from the display in configureGridColumns. Cells and thumbnails are sized to
     * shortSide / 4 - 5, and slideshow frames are decrypted at longSide by shortSide.
     */
    public int shortSide, longSide; // gridview photo width/height

    public TextView emptyTitleView, emptyMessageView, emptySubtitleView;

    public RelativeLayout selectHeader;// 选择照片时的页头

    // 选择模式下已经选择的照片
    public HashMap selectedMap = new HashMap<>();
    /**
     * Snapshot list of the AlbumData values in selectedMap, rebuilt by pruneMissingFiles,
     * runDeleteSelectedFiles and the menu listener. Worker threads iterate this list, and the
     * export cancel button trims it to the items already exported.
     */
    public ArrayList selectedItems;
    public String pageMode;// 存储当前页面模式，为两种，数据展示模式：dataPage,按照selectPage模式

    public String albumId;
    public String dataExtra;
    public AppSession vaultManager;

    /**
     * One LoadingDialog created in onCreate and reused as the spinner for video import and for
     * deleting originals after a photo export.
     */
    public LoadingDialog importProgressDialog = null;

    /**
     * True from the moment a video import thread starts until onImportFinished; both
     * startImportMedia and importFromIntent return at once while it is set, so two imports never
     * overlap.
     */
    public boolean importing;

    // ImageSwitcher图像切换效果
    public String transitionType;
    /**
     * From the slideshow settings: random order, and whether the show starts over at the end
     * instead of stopping.
     */
    public boolean slideshowRandom;
    public boolean slideshowRepeat;
    /**
     * Random picks are drawn again until they hit an index not in this list, so each photo is
     * shown at most once per round; stopSlideshow and message 9 empty it.
     */
    public ArrayList shownIndices = new ArrayList<>();//保存已经播放过的图片
    /**
     * In sequential mode this is the next position to show; in random mode it counts the photos
     * shown this round, and the round ends once it reaches the list size.
     */
    public int slideshowIndex;//系统播放指针
    /**
     * Random picks must be at least this value. Every assignment in the code sets it to 0, so in
     * practice the whole list is eligible.
     */
    public int slideshowMinIndex;//从当前位置开始播放
    public Timer slideshowTimer;// ImageSwitcher定时任务
    public ArrayList bitmapCache = new ArrayList<>();//bitmap回收
    /**
     * Decrypted slideshow bitmaps in the order they were shown. Each timer tick recycles the
     * oldest while more than one is held, so the frame on screen stays alive; stopSlideshow
     * recycles all of them.
     */
    public LinkedList bitmapPool = new LinkedList<>();//bitmap回收

    public MessageDialog deleteProgressDialog;//删除照片进度条对话框
    public MessageDialog moveProgressDialog;//移动照片进度条对话框
    public ProgressBar progressBar;//删除进度条
    /**
     * progressMax, progressIndex and operationInProgress are shared by the delete and export
     * workers, the crypto callback and the handler. Workers test operationInProgress before each
     * item, so a cancel button that clears it stops the loop at the next item.
     */
    public int progressMax = 100;//照片操作最大值
    public int progressIndex = 0;//照片当前操作个数
    public boolean operationInProgress = false;//正在进行的照片操作

    /**
     * totalCount is the number of videos in a video export, compared with progressIndex in message
     * 16; processedCount counts onProgress callbacks and is sent as the bar position in message
     * 18.
     */
    public int totalCount; // file total count
    public int processedCount; // processed file count

    public boolean firstLoad = true;
    public Object lock = new Object();

    public ListPickerDialog moreMenuDialog;
    public ListPickerDialog deleteMenuDialog;

    // 接受target not exist的Broadcast
    public BroadcastReceiver fileNotExistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the action string that registerFileNotExistReceiver subscribes to,
            // and not once the activity is finishing, so no dialog is attached to a closing
            // window.
            if ("action_file_not_exist".equals(intent.getAction()) && !isFinishing()) {
                FileUtils.showFileNotExistDialog(context);
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor during activity construction, so it is
     * bound to the main looper and every case below runs on the UI thread. Codes: 6 shows slide
     * arg1, 7 ends or repeats a sequential show, 9 restarts a random show, 12 is one delete step,
     * 13 and 14 are photo export success and failure, 15 closes after deleting originals, 16 to 19
     * drive video export.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6: {
                    // Posted by the slideshow timer with the index already chosen; decrypting here
                    // keeps the bitmap work off the timer thread. A null bitmap leaves the
                    // previous frame on screen.
                    String url = ((AlbumData) albumDataList.get(msg.arg1)).imageUrl;
                    LocalCrypto lc = new LocalCrypto();
                    Bitmap bmp = lc.decryptBitmapWithIndex(url, longSide, shortSide,
                            vaultManager.getCurrentUserId());
                    if (bmp != null) {
                        RelativeLayout.LayoutParams lpscaled = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        imageSwitcher.setLayoutParams(lpscaled);
                        BitmapDrawable image = new BitmapDrawable(bmp);
                        imageSwitcher.setImageDrawable(image);
                        // Pooled so the next timer tick can recycle it once a newer frame has
                        // replaced it.
                        bitmapPool.add(bmp);
                    }
                    break;
                }
                case 7:
                    // 播放结束：重复播放则从头开始，否则停止
                    if (slideshowRepeat) {
                        // Repeat restarts at the front: item 0 is shown at once and the index
                        // moves to 1, so the next tick shows item 1 rather than item 0 again.
                        slideshowIndex = 0;
                        slideshowMinIndex = slideshowIndex;
                        loadBitmapAt(slideshowIndex);
                        slideshowIndex++;
                    } else {
                        stopSlideshow();
                    }
                    return;
                case 9: {//随机播放重新开始
                    // Only sent when a random round has shown every item and repeat is on. With
                    // the history just cleared and the minimum at 0, the first random index drawn
                    // is accepted; for example with 5 items a draw of -12 gives abs 12 % 5 = 2.
                    slideshowIndex = 0;
                    slideshowMinIndex = slideshowIndex;
                    shownIndices.clear();
                    int len = albumDataList.size();
                    int idx;
                    while (true) {
                        int num = new Random().nextInt();
                        idx = Math.abs(num) % len;
                        if (idx >= slideshowMinIndex && !shownIndices.contains(idx)) {
                            break;
                        }
                    }
                    shownIndices.add(Integer.valueOf(idx));
                    loadBitmapAt(idx);
                    slideshowIndex++;
                    return;
                }
                case 10:
                    // Clears the flag set when request 13 registered a photo with MediaStore.
                    mediaScanPending = false;
                    return;
                case 11:
                    // Forces a reload of whichever album screen shows next, then closes this one.
                    needsReload = true;
                    finish();
                    return;
                case 12:
                    // One message arrives per deleted item, and the one that finds the index at
                    // progressMax - 1 is taken as the last and completes without incrementing.
                    // With 3 selected: the first message moves 0 to 1, the second 1 to 2, the
                    // third sees 2 >= 2, closes the dialog, clears the selection and refreshes the
                    // grid.
                    if (progressIndex >= progressMax - 1) {
                        if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                            deleteProgressDialog.dismiss();
                        }
                        operationInProgress = false;
                        progressIndex = 0;
                        deleteProgressDialog = null;
                        selectedMap.clear();
                        refreshAfterEdit();
                        return;
                    }
                    // After a cancel the worker has stopped, so only the grid needs redrawing to
                    // show the items already removed.
                    if (!operationInProgress) {
                        refreshAfterEdit();
                        return;
                    }
                    progressIndex++;
                    if (progressBar != null) {
                        progressBar.setProgress(progressIndex);
                    }
                    break;
                case 13:
                    CMTracer.debug("AlbumDataListActivity",
                            "index:" + progressIndex + " ,max的值:" + progressMax);
                    // Same last-item rule as code 12, counted against the number of selected
                    // photos. Once the final export finishes, the user is asked whether to delete
                    // the originals from the vault.
                    if (progressIndex >= progressMax - 1) {
                        if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
                            moveProgressDialog.dismiss();
                            moveProgressDialog = null;
                        }
                        operationInProgress = false;
                        progressIndex = 0;
                        showDeleteConfirmDialog();
                        return;
                    }
                    progressIndex++;
                    if (moveProgressDialog != null) {
                        progressBar.setProgress(progressIndex);
                    }
                    break;
                case 14:
                    // Sent when a photo fails to decrypt or its hidden file is missing; the export
                    // stops with no delete prompt, and the photos already exported stay in shared
                    // storage.
                    if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
                        moveProgressDialog.dismiss();
                        moveProgressDialog = null;
                    }
                    operationInProgress = false;
                    progressIndex = 0;
                    moveProgressDialog = null;
                    return;
                case 15:
                    // Posted after the originals are deleted in showDeleteConfirmDialog; closes
                    // the spinner and the screen.
                    AppSession.getInstance().reportStartEvent();
                    if (importProgressDialog != null && importProgressDialog.isShowing()) {
                        importProgressDialog.dismiss();
                    }
                    finish();
                    return;
                case 16:
                    // onFinish has already incremented progressIndex for this file, so equality
                    // means every selected video is done. With 2 videos, the first message sees 1
                    // and does nothing; the second sees 2, closes the progress dialog and shows
                    // the completion dialog whose OK button closes the screen.
                    if (progressIndex == totalCount) {
                        if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
                            moveProgressDialog.dismiss();
                            moveProgressDialog = null;
                        }
                        AppSession.getInstance().reportStopEvent();
                        operationInProgress = false;
                        progressIndex = 0;
                        totalCount = 0;
                        if (AlbumDataListActivity.this != null && !isFinishing()) {
                            MessageDialog dialog = new MessageDialog(AlbumDataListActivity.this);
                            dialog.setTitle(Strings.export_to_camera);
                            String appName = getString(Strings.app_name);
                            dialog.showMessageText(getString(Strings.import_message_encrypt, appName));
                            dialog.setExtraButton(Strings.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                            dialog.show();
                            return;
                        }
                    }
                    break;
                case 17:
                    // Ends a video export without a prompt: sent by onFinish on a failed file when
                    // the SDCardWrite preference is off, and by the worker when a source file is
                    // missing.
                    if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
                        moveProgressDialog.dismiss();
                        moveProgressDialog = null;
                    }
                    operationInProgress = false;
                    progressIndex = 0;
                    totalCount = 0;
                    return;
                case 18:
                    // arg1 is the running count of onProgress callbacks; it moves the bar only
                    // while the export dialog is open, so progress arriving after a cancel is
                    // dropped.
                    if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
                        progressBar.setProgress(msg.arg1);
                        return;
                    }
                    break;
                case 19:
                    // The failure path of onFinish when the SDCardWrite preference is on: the
                    // export stops and the storage dialog asks whether to leave the screen.
                    if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
                        moveProgressDialog.dismiss();
                        moveProgressDialog = null;
                    }
                    operationInProgress = false;
                    progressIndex = 0;
                    showSdCardWriteDialog();
                    return;
                default:
                    break;
            }
        }
    };

    /**
     * Used by the back button and the registered back callback; the static flag makes the next
     * album screen reload its list from the table.
     */
    private void finishAndReload() {
        needsReload = true;
        finish();
    }

    /**
     * 初始化照片显示，或者刷新数据
     */
    private void refreshData() {
        // Called from onResume and onImportFinished. Only the data page reloads, and only while
        // needsReload is set; in select mode the list in memory is kept and only the select-all
        // state is reset, so a selection survives a trip to another screen.
        if (pageMode.equals("dataPage")) {
            if (needsReload) {
                if (entryType.equals("1")) {
                    photoHintLayout.setVisibility(View.VISIBLE);// 新用户界面
                    videoHintLayout.setVisibility(View.GONE);
                    albumTitleView.setText(albumName);
                    headerTitleView.setText(Strings.photos);

                    // The type argument "1" limits the query to photos in this album; the video
                    // branch below passes "4".
                    albumDataList = AlbumDataTable.listAlbumData(this, albumId, "1");// 获取该相册下全部照片信息

                    if (albumDataList != null && albumDataList.size() > 0) {// 有照片
                        CMTracer.info("AlbumDataListActivity", "getCount " + albumDataList.size());
                        updateListView();
                    } else {
                        // Empty album: the slideshow and add controls are disabled and the empty
                        // layout is shown, its title and subtitle carrying icons in place of their
                        // "%s" markers.
                        slideshowButton.setEnabled(false);
                        slideshowButton.setImageResource(ResourceIds.hidden_slideshow_disable);
                        addLayout.setEnabled(false);
                        contentLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyMessageView.setText(Strings.kx_hidden_photo_msg);
                        // 添加图标
                        SpannableString title = createIconSpannable(getString(Strings.empty_photo_title),
                                ResourceIds.importphoto);
                        emptyTitleView.setText(title);
                        // 添加图标
                        SpannableString subtitle = createIconSpannable(getString(Strings.empty_photo_subtitle),
                                ResourceIds.addphoto);
                        emptySubtitleView.setText(subtitle);
                    }

                } else if (entryType.equals("4")) {
                    photoHintLayout.setVisibility(View.GONE);// 新用户界面
                    videoHintLayout.setVisibility(View.VISIBLE);
                    albumTitleView.setText(albumName);
                    headerTitleView.setText(Strings.videos);
                    cameraButton.setBackgroundResource(ResourceIds.kx_av_play_view_bg);

                    albumDataList = AlbumDataTable.listAlbumData(this, albumId, "4");
                    // Videos never offer a slideshow, so its button is hidden whether or not the
                    // album has rows.
                    slideshowButton.setVisibility(View.GONE);
                    if (albumDataList != null && albumDataList.size() > 0) {
                        CMTracer.info("AlbumDataListActivity", "getCount " + albumDataList.size());
                        updateListView();
                    } else {
                        slideshowButton.setEnabled(false);
                        slideshowButton.setImageResource(ResourceIds.hidden_slideshow_disable);
                        addLayout.setEnabled(false);
                        contentLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyMessageView.setText(Strings.kx_hidden_video_msg);
                        // 添加图标
                        SpannableString title = createIconSpannable(getString(Strings.empty_video_title),
                                ResourceIds.importphoto);
                        emptyTitleView.setText(title);
                        // 添加图标
                        SpannableString subtitle = createIconSpannable(getString(Strings.kx_empty_video_subtitle),
                                ResourceIds.addvideo);
                        emptySubtitleView.setText(subtitle);
                    }
                }

                // In chat pick mode the add control and the chat hint are hidden, so only picking
                // an existing item is possible.
                if (null != chatId && !chatId.equals("")) {
                    chatHintLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.GONE);
                }

                // Cleared so later onResume calls keep the list until something sets the flag
                // again.
                needsReload = false;
            }
        } else {
            CMTracer.info("AlbumDataListActivity", "***********onStart不刷数据************");
            // 更新全选按钮状态
            selectAllButton.setText(Strings.select_all);
            allSelected = false;
            if (entryType.equals("1")) {
                photoAdapter.notifyDataSetChanged();
            } else if (entryType.equals("4")) {
                videoAdapter.notifyDataSetChanged();
            }
        }
    }

    private void registerFileNotExistReceiver() {
        // The same receiver object is unregistered in onDestroy, so this must run exactly once per
        // instance, as onCreate does.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_file_not_exist");
        PhoneUtils.registerNotExportedReceiver(this, fileNotExistReceiver, filter);
    }

    /**
     * 拍照或拍视频
     */
    public final void takeCapture() {
        // When requestPermissions returns false the method stops, and the onGranted callback calls
        // takeCapture again once access is given. Android 13 and later ask only for the camera;
        // older versions also ask for storage read and write.
        if (!requestPermissions("AlbumDataListClickCamera", "camera", true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[]{"android.permission.CAMERA"}
                        : new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        takeCapture();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
                    }
                })) {
            return;
        }

        if (entryType.equals("4")) {
            // Without premium features, a failed quota check for the current user sends the user
            // to the premium guide instead of the camera; the photo branch checks the image quota
            // instead of the video quota.
            if (!FeatureGate.hasPremiumFeatures() && !AlbumDataTable.hasVideoQuota(this,
                    String.valueOf(AppSession.getInstance().getCurrentUserId()), 0)) {
                GuideManager.startPremiumGuide("B5", this);
                return;
            }
        } else if (!FeatureGate.hasPremiumFeatures() && !AlbumDataTable.hasImageQuota(this,
                String.valueOf(AppSession.getInstance().getCurrentUserId()), 0)) {
            GuideManager.startPremiumGuide("B5", this);
            return;
        }
        // Cleared before handing the screen to the camera app and set back to true in results 6,
        // 12 and 13, or right away if no camera activity can be launched.
        ScreenLockManager.lockInBackground = false;
        captureTimestamp = String.valueOf(System.currentTimeMillis());

        if (entryType.equals("1")) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // photoCapturePath first holds the folder, then the folder plus the file name: with
            // captureTimestamp "12345" it ends as the folder followed by "12345.jpg", with no
            // separator added here.
            photoCapturePath = AppPaths.photoCaptureDir;
            captureFileName = captureTimestamp + ".jpg";
            File dir = new File(photoCapturePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Lists captureDirPath, not the folder the camera writes to; request 12 takes the
            // matching listing afterwards.
            captureFilesBefore = new File(captureDirPath).list();

            File selectPic = new File(photoCapturePath, captureFileName);
            photoCapturePath = photoCapturePath + captureFileName;// 文件最终存在路径
            // The camera gets a FileProvider uri for the target file plus read and write grants,
            // so it can write the full-size image there.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtil.getFileUri(this, selectPic));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                // Request code 12 is handled in onActivityResult, which encrypts the file at
                // photoCapturePath.
                startActivityForResult(intent, 12);
            } catch (Throwable e) {
                ScreenLockManager.lockInBackground = true;
                Toast.makeText(this, Strings.no_application_phone, Toast.LENGTH_SHORT).show();
            }
        } else if (entryType.equals("4")) {
            // 拍视频
            VideoCaptureTarget target = VideoUtil.recordVideo(this, 6);
            // Both are kept for request 6, which prefers the file when one was returned.
            videoCaptureUri = target.uri;
            videoCaptureFile = target.file;
            Analytics.logEvent("Vault", "video_create_click");
        }
    }

    /**
     * 导入照片或视频
     */
    public final void startImportMedia() {
        // An import already running ends the call before any permission prompt. Android 13 and
        // later request no storage permissions, so the check passes an empty array there.
        if (importing || !requestPermissions("SafeboxFragmentClickVideo", "storage", true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[0]
                        : new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        startImportMedia();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
                    }
                })) {
            return;
        }

        if (entryType.equals("4")) {
            if (!FeatureGate.hasPremiumFeatures() && !AlbumDataTable.hasVideoQuota(this,
                    String.valueOf(AppSession.getInstance().getCurrentUserId()), 0)) {
                GuideManager.startPremiumGuide("B5", this);
                return;
            }
        } else if (!FeatureGate.hasPremiumFeatures() && !AlbumDataTable.hasImageQuota(this,
                String.valueOf(AppSession.getInstance().getCurrentUserId()), 0)) {
            GuideManager.startPremiumGuide("B5", this);
            return;
        }

        Intent intent = new Intent();
        // 进入相册时，更新数据相册数据需要相册重新加载
        needsReload = true;
        Bundle bundle = new Bundle();
        bundle.putString("albumId", albumId);
        bundle.putString("hiddenName", albumName);
        bundle.putBoolean("isImport", true);
        intent.putExtras(bundle);
        // Request 101 returns to importFromIntent, which imports videos on a worker thread;
        // request 100 imports each picked photo on the main thread. In both cases needsReload, set
        // above, makes the following onResume reload the list from the table.
        if (entryType.equals("4")) {
            CMTracer.info("AlbumDataListActivity", "import video");
            VideoUtil.pickMultipleVideos(this, 101);
        } else {
            CMTracer.info("AlbumDataListActivity", "import photo");
            PhotoUtil.pickImages(this, 100);
        }
        overridePendingTransition(AnimRes.camera_front_in, AnimRes.camera_behind_out);
    }

    /**
     * 把文字中的 %s 替换为图标
     */
    public final SpannableString createIconSpannable(String template, int imageResId) {
        // Each "%s" in the template is covered by an image span, so the icon is drawn in place of
        // those two characters. For "Tap %s to import" the span covers indexes 4 to 6; the search
        // then goes on from index 6, so every marker in the text gets an icon.
        SpannableString result = new SpannableString(template);
        String placeholder = "%s";
        int start = 0;
        while (start < template.length()) {
            int placeholderIndex = template.indexOf(placeholder, start);
            if (placeholderIndex == -1) {
                break;
            }
            start = placeholderIndex + placeholder.length();
            if (start == -1) {
                break;
            }
            try {
                template.substring(placeholderIndex, start);
                result.setSpan(new ImageSpan(this, imageResId, DynamicDrawableSpan.ALIGN_BOTTOM), placeholderIndex,
                        start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception ex) {
                break;
            }
        }
        return result;
    }

    public final void exportToGallery() {
        // Photo export. Like takeCapture, a refused permission ends the call and a later grant
        // runs it again.
        if (!requestPermissions("PhotosActivityMoveToCamera", "storage", true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[0]
                        : new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        exportToGallery();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
                    }
                })) {
            return;
        }
        operationInProgress = true;
        progressIndex = 0;
        String copyhint = getString(Strings.exported_tocamera_dialog_message, "cysano");
        moveProgressDialog = new MessageDialog(this, true);
        moveProgressDialog.setTitle(Strings.exportTocamera);
        moveProgressDialog.showMessageText(copyhint);
        progressBar = moveProgressDialog.showProgress();
        moveProgressDialog.setCanceledOnTouchOutside(false);
        // The bar counts one step per selected photo, matching one message 13 per photo the worker
        // exports.
        progressMax = selectedItems.size();
        progressBar.setMax(progressMax);
        moveProgressDialog.setExtraButton(Strings.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
                    moveProgressDialog.dismiss();
                    moveProgressDialog = null;
                }
                operationInProgress = false;
                // If at least one photo went out before the cancel, the user is still asked
                // whether to delete the originals of the photos that went out.
                if (progressIndex > 0) {
                    // progressIndex counts the message 13 steps already handled, and the worker
                    // exports in list order, so the first progressIndex items are the ones that
                    // went out. With 5 selected and 2 exported, the delete prompt covers only
                    // those 2.
                    selectedItems = new ArrayList<>(selectedItems.subList(0, progressIndex));
                    showDeleteConfirmDialog();
                }
                progressIndex = 0;
            }
        });
        moveProgressDialog.show();

        // Each iteration rechecks operationInProgress, so after a cancel the remaining items are
        // skipped. A missing hidden file or a failed decrypt clears the flag and sends 14, ending
        // the loop the same way.
        new Thread() {
            @Override
            public void run() {
                new ContentValues(2);
                ArrayList selectedPhotos = selectedItems;
                for (Object selectedPhoto : selectedPhotos) {
                    AlbumData photo = (AlbumData) selectedPhoto;
                    if (operationInProgress) {
                        String url = photo.imageUrl;
                        File hiddenFile = new File(url);

                        // The export file is named by the current milliseconds, giving a name such
                        // as the export folder followed by "12345.jpg".
                        String filename = String.valueOf(System.currentTimeMillis());

                        if (hiddenFile.exists()) {
                            LocalCrypto pc = new LocalCrypto();
                            String decryptFile = AppPaths.exportPhotoDir + filename + ".jpg";

                            boolean result = pc.decryptFileWithIndex(url, decryptFile,
                                    AppSession.getInstance().getCurrentUserId());
                            if (result) {
                                // On scoped storage the decrypted file is also saved through
                                // MediaSaver into shared pictures; otherwise it stays only in the
                                // export folder.
                                if (MediaSaver.isScopedStorage()) { // save to sdcard/pictures path
                                    MediaSaver.saveMedia(AlbumDataListActivity.this, 0, decryptFile, "cysano");
                                }
                                // Checked again after the slow decrypt, so no progress message is
                                // sent for an item that finished after a cancel.
                                if (operationInProgress) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 13;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                CMTracer.debug("AlbumDataListActivity", "move thread decrypt failed: " + url);
                                operationInProgress = false;
                                Message msg = handler.obtainMessage();
                                msg.what = 14;
                                handler.sendMessage(msg);
                            }
                        } else {
                            operationInProgress = false;
                            CMTracer.debug("AlbumDataListActivity", "move thread srcfile not exist: " + url);
                            Message msg = handler.obtainMessage();
                            msg.what = 14;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Called by LocalCrypto once per video file passed to decryptFileWithIndexAndCallback.
     * progressIndex is bumped before the result is looked at, so message 16 can compare it
     * directly with totalCount.
     */
    @Override
    public void onFinish(int result) {
        progressIndex++;

        switch (result) {
            // Result 1 stops the export; the SDCardWrite preference picks between the storage
            // dialog (19) and a silent close (17).
            case 1:
                Message msg = handler.obtainMessage();
                if (AppPreferences.getBoolean2("SDCardWrite", this)) {
                    msg.what = 19;
                } else {
                    msg.what = 17;
                }
                handler.sendMessage(msg);
                operationInProgress = false;
                break;
            case 0:
                // Result 0 is one finished file; message 16 shows the completion dialog once all
                // files are counted.
                handler.obtainMessage(16).sendToTarget();
                break;
            default:
                break;
        }
    }

    public final void exportVideosToGallery() {
        // Video export has no permission check of its own; the menu calls it only on scoped
        // storage.
        operationInProgress = true;
        String copyhint = getString(Strings.exporting_tocamera_dialog_message, "cysano");
        moveProgressDialog = new MessageDialog(this, true);
        moveProgressDialog.setTitle(Strings.exportingTocamera);
        moveProgressDialog.showMessageText(copyhint);
        progressBar = moveProgressDialog.showProgress();
        moveProgressDialog.setCanceledOnTouchOutside(false);
        ArrayList pathList = new ArrayList<>();
        ArrayList tmpList = selectedItems;
        for (Object tmpPhoto : tmpList) {
            AlbumData photo = (AlbumData) tmpPhoto;
            pathList.add(photo.videoUrl);
        }
        // The bar counts blocks of 65536 bytes over all selected videos as the helper computes
        // them, not whole files, so long videos move it further.
        progressMax = FileUtils.calcTotalBlocks(pathList, 65536);
        totalCount = selectedItems.size();
        processedCount = 0;// 进度条置0
        progressBar.setMax(progressMax);
        // Clearing operationInProgress also makes isCancelled return true to the crypto layer
        // working on the current file.
        moveProgressDialog.setExtraButton(Strings.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
                    moveProgressDialog.dismiss();
                    moveProgressDialog = null;
                }
                operationInProgress = false;
                progressIndex = 0;
            }
        });
        moveProgressDialog.show();

        new Thread() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues(2);
                ArrayList selectedPhotos = selectedItems;
                for (Object selectedPhoto : selectedPhotos) {
                    AlbumData photo = (AlbumData) selectedPhoto;
                    if (operationInProgress) {
                        String url = photo.videoUrl;
                        File hiddenFile = new File(url);
                        String videoUrl = url.replace("hidden", "hidden/thumbnails");
                        new File(videoUrl);

                        String filename = String.valueOf(System.currentTimeMillis());

                        if (hiddenFile.exists()) {
                            LocalCrypto pc = new LocalCrypto();
                            String decryptFile = AppPaths.exportVideoDir + filename + ".mp4";
                            // Passing the activity as callback routes per-block progress to
                            // onProgress, the per-file result to onFinish, and cancel checks to
                            // isCancelled.
                            boolean result = pc.decryptFileWithIndexAndCallback(url, decryptFile,
                                    AppSession.getInstance().getCurrentUserId(), AlbumDataListActivity.this);
                            if (result) {
                                if (MediaSaver.isScopedStorage()) { // save to sdcard/pictures path
                                    MediaSaver.saveMedia(AlbumDataListActivity.this, 1, decryptFile, "cysano");
                                } else {
                                    cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                                    cv.put(MediaStore.Video.Media.DATA, decryptFile);
                                    try {
                                        Uri uri = getContentResolver().insert(
                                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        mediaScanIntent.setData(uri);
                                        sendBroadcast(mediaScanIntent);
                                    } catch (Exception ex) {
                                        CMTracer.info("AlbumDataListActivity",
                                                "permission err:" + ex.getLocalizedMessage());
                                    }
                                }
                            }
                        } else {
                            CMTracer.debug("AlbumDataListActivity", "move thread srcfile not exist: " + url);
                            Message msg = handler.obtainMessage();
                            msg.what = 17;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public void onProgress(int progressIn10000, int fileNoZeroBase) {
        processedCount++;
        Message msg = handler.obtainMessage(18, processedCount, 0);
        msg.sendToTarget();
    }

    public final ImportItem createPhotoItem(Uri uri) {
        // PhotoUtil resolves the file path and the rotation in degrees that importPhotoItem
        // applies when making thumbnails.
        PicPathSysBean bean = PhotoUtil.resolvePicPath(this, uri);
        ImportItem item = new ImportItem();
        item.rotation = bean.degree;
        item.path = bean.path;
        item.uri = uri;
        return item;
    }

    @Override
    public boolean isCancelled() {
        return !operationInProgress;
    }

    public final ImportItem copyVideoFromUri(Uri uri) {
        // Copies a picked video into a temp file in the cache folder so the import works on a
        // plain path. Returns null for a null uri and on any failure, deleting the partial copy
        // first; importVideos deletes the copy after use.
        if (uri == null) {
            return null;
        }

        File cacheFile = null;
        try {
            String extension = ".mp4";
            try (Cursor nameCursor = getContentResolver().query(
                    uri,
                    new String[]{OpenableColumns.DISPLAY_NAME},
                    null,
                    null,
                    null
            )) {
                // The suffix of the display name is kept when it is a dot plus 1 to 10 lowercase
                // letters or digits: "Clip.MOV" gives ".mov", "a.tar.gz" gives ".gz", and a name
                // with no dot keeps ".mp4".
                if (nameCursor != null && nameCursor.moveToFirst()) {
                    String displayName = nameCursor.getString(0);
                    if (displayName != null && displayName.contains(".")) {
                        String candidate = displayName.substring(displayName.lastIndexOf('.')).toLowerCase(Locale.ROOT);
                        if (candidate.matches("\\.[a-z0-9]{1,10}")) {
                            extension = candidate;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                String mimeType = getContentResolver().getType(uri);
                // A "video/3gpp" type overrides the name, so importVideoItem sees ".3gp" and
                // converts the copy to MPEG-4 before encrypting.
                if ("video/3gpp".equals(mimeType)) {
                    extension = ".3gp";
                }
            } catch (Exception ignored) {
            }

            cacheFile = File.createTempFile("album-video-import-", extension, getCacheDir());
            try (InputStream input = getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(cacheFile)) {
                if (input == null) {
                    throw new IOException("Selected video cannot be opened");
                }
                byte[] buffer = new byte[64 * 1024];
                int read;
                long total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is a long, so the limit check itself cannot overflow; a
                    // copy beyond Integer.MAX_VALUE bytes is rejected, as is an empty one below.
                    if (total > Integer.MAX_VALUE) {
                        throw new IOException("Selected video is too large");
                    }
                    output.write(buffer, 0, read);
                }
                if (total == 0) {
                    throw new IOException("Selected video is empty");
                }
            }

            ImportItem item = new ImportItem();
            item.path = cacheFile.getAbsolutePath();
            item.uri = Uri.fromFile(cacheFile);
            // The duration is read from the cached copy and later formatted into the row's
            // videoTime.
            item.durationSeconds = VideoUtil.getVideoDurationSeconds(this, item.uri);
            return item;
        } catch (Exception ex) {
            if (cacheFile != null) {
                cacheFile.delete();
            }
            CMTracer.error("AlbumDataListActivity", "Cannot read selected video: " + ex.getMessage());
            return null;
        }
    }

    public final void configureGridColumns() {
        // Portrait keeps 4 columns. In landscape the count is how many cells of shortSide / 4 - 5
        // fit along the long side: a 1920 by 1080 screen gives 1080 / 4 - 5 = 265 and 1920 / 265 =
        // 7 columns. Runs in onCreate and on every configuration change.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int columns = 4;
        if (width > height) {
            shortSide = display.getHeight();
            longSide = display.getWidth();
            // 计算照片显示的列
            columns = longSide / (shortSide / 4 - 5);
        } else {
            shortSide = display.getWidth();
            longSide = display.getHeight();
        }

        gridView.setNumColumns(columns);
    }

    /**
     * 收集已选中的数据；发现文件丢失时删除其缩略图并返回true
     */
    public final boolean pruneMissingFiles() {
        // Used only before sharing; a true result shows a toast and the share is dropped.
        selectedItems = new ArrayList<>();
        // Stops at the first missing file, so selectedItems then holds only the entries read up to
        // it. videoFlag 0 is a photo checked by imageUrl; any other value is checked by videoUrl.
        for (Map.Entry entry : (Set<Map.Entry>) selectedMap.entrySet()) {
            AlbumData value = (AlbumData) entry.getValue();
            String path;
            if (value.videoFlag == 0) {
                path = value.imageUrl;
            } else {
                path = value.videoUrl;
            }
            selectedItems.add(value);
            if (!new File(path).exists()) {
                // Thumbnails mirror the hidden path with "hidden" swapped for "hidden/thumbnails",
                // so ".../hidden/p/1.dat" maps to ".../hidden/thumbnails/p/1.dat". The orphaned
                // thumbnail is deleted and the adapter redrawn; true is returned even when no
                // thumbnail existed.
                String thumbPath = path.replace("hidden", "hidden/thumbnails");
                File thumbFile = new File(thumbPath);
                if (thumbFile.exists()) {
                    thumbFile.delete();
                    if (value.videoFlag == 0) {
                        photoAdapter.notifyDataSetChanged();
                    } else {
                        videoAdapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main thread, once per picked photo. A missing source file is only logged; the
     * method gives up only when both bitmaps fail. Two encrypted thumbnails are written, the
     * normal one and one with "_2", then the original; the row is inserted only if the original
     * was encrypted, and otherwise the thumbnails are removed.
     */
    public final void importPhotoItem(ImportItem item) {
        LocalCrypto lc = new LocalCrypto();
        String path = item.path;
        if (!new File(path).exists()) {
            CMTracer.debug("AlbumDataListActivity", "photo not exist:" + path);
        }
        // One millisecond name is shared by the thumbnails and the hidden file, so delete and
        // share can find them by path rewriting.
        String imageFileName = String.valueOf(System.currentTimeMillis());
        Bitmap bmp = BitmapUtils.loadThumbnailFromUri(path, shortSide / 4 - 5, item.rotation, item.uri);
        if (bmp == null) {
            CMTracer.error("AlbumDataListActivity", "get thumbnail bmp fail " + path);
        }
        Bitmap bmphd = BitmapUtils.loadScaledBitmapFromUri(path, shortSide / 4 - 5, item.rotation, item.uri);
        if (bmphd == null) {
            CMTracer.error("AlbumDataListActivity", "get thumbnail bmp2 fail " + path);
        }
        if (bmp == null && bmphd == null) {
            CMTracer.debug("AlbumDataListActivity", "get thumb photo fail!" + path);
            return;
        }
        byte[] thumbData = BitmapUtil2.toJpegBytes(bmp);
        byte[] thumbDataHd = BitmapUtil2.toJpegBytes(bmphd);
        // The set-up empties the storage root, and nothing else makes these folders.
        new File(AppPaths.photoThumbDir).mkdirs();
        new File(AppPaths.hiddenPhotoDir).mkdirs();
        String file = AppPaths.photoThumbDir + imageFileName + ".dat";
        String filehd = AppPaths.photoThumbDir + imageFileName + "_2.dat";
        if (!lc.encryptThumbToFileWithIndex(thumbData, file, AppSession.getInstance().getCurrentUserId())) {
            CMTracer.error("AlbumDataListActivity", "encryptThumb thumbnail fail " + path);
        }
        if (!lc.encryptThumbToFileWithIndex(thumbDataHd, filehd, AppSession.getInstance().getCurrentUserId())) {
            CMTracer.error("AlbumDataListActivity", "encryptThumb thumbnail2 fail " + path);
        }
        // Recycled only after both JPEG byte arrays exist, since the encrypt calls above need
        // those bytes, not the bitmaps.
        BitmapUtils.recycleBitmap(bmp);
        BitmapUtils.recycleBitmap(bmphd);
        String hiddenFile = AppPaths.hiddenPhotoDir + imageFileName + ".dat";
        CMTracer.debug("AlbumDataListActivity", "test lost -> save image original hidden path: " + hiddenFile);
        if (lc.encryptUriToFile(path, hiddenFile, AppSession.getInstance().getCurrentUserId(), item.uri)) {
            AlbumData ad = new AlbumData();
            // The grid is not updated here; the reload comes from needsReload, set when the picker
            // was opened.
            ad.albumId = Integer.parseInt(albumId);
            ad.imageUrl = AppPaths.hiddenPhotoDir + imageFileName + ".dat";
            ad.state = 0;
            ad.albumType = 1;// 照片标志
            ad.syncFlag = 0;
            ad.authorityId = AppSession.getInstance().getCurrentUserId();
            AlbumDataTable.insertAlbumData(ad, this);
            return;
        }
        CMTracer.error("AlbumDataListActivity", "encrypt photo fail!" + path);
        FileUtils.deleteFile(new File(file));
        FileUtils.deleteFile(new File(filehd));
    }

    public final boolean importVideoItem(ImportItem item, int albumId, int userId) {
        // Milliseconds plus a random UUID, so videos imported in the same millisecond still get
        // distinct file names.
        String imageFileName = "" + System.currentTimeMillis() + "_" + UUID.randomUUID();
        LocalCrypto crypto = new LocalCrypto();

        Bitmap thbmp;
        // API level 29 and later read the thumbnail from the file through the context; older
        // versions use the mini thumbnail helper.
        if (Build.VERSION.SDK_INT >= 29) {
            thbmp = VideoUtil.getVideoThumbnail(this, item.path);
        } else {
            thbmp = VideoUtil.getMiniVideoThumbnail(item.path);
        }

        // As for photos, nothing else makes these folders once the set-up has emptied the storage root.
        new File(AppPaths.videoThumbDir).mkdirs();
        new File(AppPaths.hiddenVideoDir).mkdirs();
        // The thumbnail and the hidden video share one name, which is what VideoAdapter relies on
        // when it looks up the thumbnail from the video's file name.
        String thumbFile = AppPaths.videoThumbDir + imageFileName + ".dat";
        String hiddenFile = AppPaths.hiddenVideoDir + imageFileName + ".dat";

        // With no thumbnail the video is not imported at all, and nothing has been written yet.
        if (thbmp == null) {
            BitmapUtils.recycleBitmap(thbmp);
            new File(thumbFile).delete();
            new File(hiddenFile).delete();
            return false;
        }

        File converted = null;
        boolean success = false;
        try {
            byte[] thumbBytes = BitmapUtil2.toJpegBytes(thbmp);
            boolean thumbEncrypted = crypto.encryptThumbToFileWithIndex(thumbBytes, thumbFile, userId);
            if (!thumbEncrypted) {
                // Early returns inside the try still run the finally block, which removes whatever
                // was written because success is still false.
                return false;
            }

            String sourcePath = item.path;
            // A ".3gp" copy is converted into another temp MPEG-4 file and that file is encrypted
            // instead; the finally block deletes it.
            if (sourcePath.toLowerCase(Locale.ROOT).endsWith(".3gp")) {
                converted = File.createTempFile("album-video-converted-", ".mp4", getCacheDir());
                FFmpegHelper.transcodeToMpeg4(sourcePath, converted.getAbsolutePath());
                sourcePath = converted.getAbsolutePath();
            }
            boolean videoEncrypted = crypto.encryptFileWithIndex(sourcePath, hiddenFile, userId);
            if (!videoEncrypted) {
                return false;
            }

            AlbumData albumData = new AlbumData();
            albumData.albumId = albumId;
            albumData.videoTime = CallPlusManager.formatDuration(item.durationSeconds);
            albumData.videoUrl = hiddenFile;
            albumData.state = 0;
            // The extension is taken from the cached copy, whose suffix copyVideoFromUri chose
            // from the display name or MIME type.
            albumData.extension = DocUtils.getExtension(item.path);
            albumData.albumType = 4; // video
            albumData.syncFlag = 0;
            albumData.videoFlag = 1; // video
            albumData.authorityId = userId;
            boolean insertResult = AlbumDataTable.insertAlbumData(albumData, this);
            // success follows only the insert result, so a failed insert also removes the
            // thumbnail and the hidden video.
            success = insertResult;
            return insertResult;
        } catch (Exception ex) {
            CMTracer.error("AlbumDataListActivity", "Cannot import selected video: " + ex.getMessage());
            return false;
        } finally {
            BitmapUtils.recycleBitmap(thbmp);
            if (converted != null) {
                converted.delete();
            }
            // 导入失败时删除已生成的文件
            if (!success) {
                new File(thumbFile).delete();
                new File(hiddenFile).delete();
            }
        }
    }

    public final void importFromIntent(Intent data) {
        // Runs on the main thread when the video picker returns; the import itself is handed to a
        // worker thread.
        if (importing) {
            return;
        }

        // A LinkedHashSet keeps the pick order and drops repeats: clip items A and B plus data A
        // give the set {A, B}.
        Set<Uri> selectedUris = new LinkedHashSet<>();

        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    selectedUris.add(uri);
                }
            }
        }

        if (data.getData() != null) {
            selectedUris.add(data.getData());
        }

        // With nothing picked the method returns before setting importing, so later imports are
        // not blocked.
        if (selectedUris.isEmpty()) {
            return;
        }

        // albumId and userId are read here on the main thread and passed into the worker, so it
        // does not read activity fields.
        int albumId = Integer.parseInt(this.albumId);
        int userId = AppSession.getInstance().getCurrentUserId();
        importing = true;
        importProgressDialog.setMessage(getString(Strings.importing_videos, albumName));
        importProgressDialog.setCancelable(false);
        importProgressDialog.show();

        Thread importThread = new Thread(() -> importVideos(selectedUris, albumId, userId), "album-video-import");
        importThread.start();
    }

    public final void onImportFinished(int failures) {
        // Both flags are reset before the finishing check, so a screen closed during the import
        // still lets later imports run and reloads the next album screen.
        importing = false;
        needsReload = true;
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (importProgressDialog.isShowing()) {
            importProgressDialog.dismiss();
        }
        // needsReload was just set, so on the data page refreshData reloads the list from the
        // table and the new videos appear.
        refreshData();
        if (failures > 0) {
            ToastUtil.showToast(this, getString(Strings.kx_video_import_error, Integer.valueOf(failures)));
        }
    }

    public final void importVideos(Set<Uri> uris, int albumId, int userId) {
        // Each uri counts as at most one failure, whether the copy returned null, the import
        // returned false or an exception was thrown.
        int failures = 0;
        for (Uri uri : uris) {
            ImportItem item = null;
            try {
                item = copyVideoFromUri(uri);
                if (item != null && importVideoItem(item, albumId, userId)) {
                    continue;
                }
                failures++;
            } catch (Exception ex) {
                failures++;
                CMTracer.error("AlbumDataListActivity", "Video import failed: " + ex.getMessage());
            } finally {
                if (item != null) {
                    // The path is the cache copy made by copyVideoFromUri, never the user's
                    // original video.
                    new File(item.path).delete();
                }
            }
        }

        int finalFailures = failures;
        // failures is copied into a final local so the lambda can capture it; onImportFinished
        // runs on the main thread.
        runOnUiThread(() -> onImportFinished(finalFailures));
    }

    public final void refreshAfterEdit() {
        // Called from message 12 after deletes; once the list is empty the screen closes instead
        // of showing an empty grid.
        selectAllButton.setText(Strings.select_all);
        allSelected = false;
        if (albumDataList.size() > 0) {
            if (entryType.equals("1")) {
                photoAdapter.notifyDataSetChanged();
            } else {
                videoAdapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    @Override
    public View makeView() {
        // Called by the ImageSwitcher for the views it flips between; each is black, full size and
        // scaled to fit inside.
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return i;
    }

    public final void runSettingsPrompt() {
        // Shown when a user without premium features picks the move-to-cloud menu item; its unlock
        // button opens the premium screen.
        MessageDialog confirmdlg = new MessageDialog(this);
        confirmdlg.setTitle(Strings.unlock_tip);
        confirmdlg.showMessage(Strings.unlock_move_to_camera_tip);
        confirmdlg.setCancelable(false);

        View.OnClickListener unlock = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumCloudFlow.getInstance().openPremiumScreen(AlbumDataListActivity.this);
            }
        };
        confirmdlg.setConfirmButton(Strings.unlock, unlock);
        confirmdlg.setCancelButton(Strings.cancel, null);
        confirmdlg.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    selectedMap.clear();
                    // Returned items are removed from the list by id. The inner loop runs
                    // backwards so removing index j does not shift an unchecked row into a slot
                    // already passed.
                    ArrayList templist = data.getParcelableArrayListExtra("dataList");
                    int length = templist.size();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            for (int j = albumDataList.size() - 1; j >= 0; j--) {
                                if (((AlbumData) albumDataList.get(j)).id == ((AlbumData) templist.get(i)).id) {
                                    albumDataList.remove(j);
                                }
                            }
                        }
                        data.getStringArrayListExtra("movePathList");
                        // If rows remain the screen stays in select mode; otherwise it shows the
                        // empty layout, leaves select mode and clears the selection.
                        if (albumDataList.size() > 0) {
                            pageMode = "selectPage";// 切换至选择模式
                        } else {
                            pageMode = "dataPage";
                            slideshowButton.setEnabled(false);
                            addLayout.setEnabled(false);
                            contentLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            SpannableString title;
                            SpannableString subtitle;
                            if (entryType.equals("4")) {
                                title = createIconSpannable(getString(Strings.empty_video_title),
                                        ResourceIds.importphoto);
                                subtitle = createIconSpannable(getString(Strings.kx_empty_video_subtitle),
                                        ResourceIds.addvideo);
                                emptyMessageView.setText(Strings.kx_hidden_video_msg);
                                // 新用户界面文字
                                videoHintLayout.setVisibility(View.VISIBLE);
                                photoHintLayout.setVisibility(View.GONE);
                            } else {
                                title = createIconSpannable(getString(Strings.empty_photo_title),
                                        ResourceIds.importphoto);
                                subtitle = createIconSpannable(getString(Strings.empty_photo_subtitle),
                                        ResourceIds.addphoto);
                                emptyMessageView.setText(Strings.kx_hidden_photo_msg);
                                // 新用户界面文字
                                photoHintLayout.setVisibility(View.VISIBLE);
                                videoHintLayout.setVisibility(View.GONE);
                            }

                            emptyTitleView.setText(title);
                            emptySubtitleView.setText(subtitle);

                            normalBar.setVisibility(View.VISIBLE);// 重新设置相册页
                            selectAllButton.setText(Strings.select_all);
                            allSelected = false;
                            selectHeader.setVisibility(View.GONE);// 取消选择相册模式
                            selectedMap.clear();
                            selectFooter.setVisibility(View.GONE);
                        }
                        AppSession.getInstance().reportStopEvent();
                        AppSession.getInstance().reportStartEvent();
                    } else {
                        // No items came back; a "damage" extra set to true means a file was
                        // missing, which is reported with a toast.
                        pageMode = "selectPage";// 切换至选择模式
                        boolean fileExist = data.getBooleanExtra("damage", false);
                        if (fileExist) {
                            Toast.makeText(this, Strings.target_not_exist_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled export clears the selection but stays in select mode; data may
                    // be null here, hence the check.
                    selectedMap.clear();
                    pageMode = "selectPage";// 切换至选择模式
                    if (data != null) {
                        boolean fileExist = data.getBooleanExtra("damage", false);
                        if (fileExist) {
                            Toast.makeText(this, Strings.target_not_exist_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            case 4: {// 移动到相册窗口
                // After a move, the moved rows leave this album's list the same way, with the same
                // empty-state handling and a success toast.
                if (resultCode == RESULT_OK) {
                    selectedMap.clear();
                    ArrayList tmpList = data.getParcelableArrayListExtra("templist");
                    int len = tmpList.size();
                    for (int i = 0; i < len; i++) {
                        for (int j = albumDataList.size() - 1; j >= 0; j--) {
                            if (((AlbumData) albumDataList.get(j)).id == ((AlbumData) tmpList.get(i)).id) {
                                albumDataList.remove(j);
                            }
                        }
                    }
                    if (albumDataList.size() > 0) {
                        pageMode = "selectPage";// 切换至选择模式
                    } else {
                        pageMode = "dataPage";
                        slideshowButton.setEnabled(false);
                        addLayout.setEnabled(false);
                        slideshowButton.setImageResource(ResourceIds.hidden_slideshow_disable);
                        contentLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        SpannableString title;
                        SpannableString subtitle;
                        if (entryType.equals("4")) {
                            title = createIconSpannable(getString(Strings.empty_video_title),
                                    ResourceIds.importphoto);
                            subtitle = createIconSpannable(getString(Strings.kx_empty_video_subtitle),
                                    ResourceIds.addvideo);
                            emptyMessageView.setText(Strings.kx_hidden_video_msg);
                            // 新用户界面文字
                            videoHintLayout.setVisibility(View.VISIBLE);
                            photoHintLayout.setVisibility(View.GONE);
                        } else {
                            title = createIconSpannable(getString(Strings.empty_photo_title),
                                    ResourceIds.importphoto);
                            subtitle = createIconSpannable(getString(Strings.empty_photo_subtitle),
                                    ResourceIds.addphoto);
                            emptyMessageView.setText(Strings.kx_hidden_photo_msg);
                            // 新用户界面文字
                            photoHintLayout.setVisibility(View.VISIBLE);
                            videoHintLayout.setVisibility(View.GONE);
                        }

                        emptyTitleView.setText(title);
                        emptySubtitleView.setText(subtitle);

                        normalBar.setVisibility(View.VISIBLE);// 重新设置相册页
                        selectHeader.setVisibility(View.GONE);// 取消选择相册模式
                        selectedMap.clear();
                        selectFooter.setVisibility(View.GONE);
                    }
                    Toast.makeText(this, Strings.move_to_private_success, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 6: {
                // 拍视频
                ScreenLockManager.lockInBackground = true;
                vaultManager.videoCaptureActive = false;
                captureTimestamp = String.valueOf(System.currentTimeMillis());
                if (resultCode == RESULT_OK) {
                    LocalCrypto lc = new LocalCrypto();
                    if (videoCaptureFile != null) {
                        videoCaptureUri = Uri.fromFile(videoCaptureFile);
                    }
                    if (videoCaptureUri != null) {
                        String videoPath = VideoUtil.getPathFromUri(this, videoCaptureUri);
                        Bitmap thbmp = VideoUtil.getVideoThumbnail(this, videoPath);
                        // The thumbnail is encrypted to videoThumbDir under the same name as the
                        // hidden video, which is where VideoAdapter looks for it.
                        new File(AppPaths.videoThumbDir).mkdirs();
                        new File(AppPaths.hiddenVideoDir).mkdirs();
                        lc.encryptThumbToFileWithIndex(BitmapUtil2.toJpegBytes(thbmp),
                                AppPaths.videoThumbDir + captureTimestamp + ".dat",
                                AppSession.getInstance().getCurrentUserId());

                        String hiddenFile = AppPaths.hiddenVideoDir + captureTimestamp + ".dat";
                        CMTracer.debug("AlbumDataListActivity",
                                "test lost -> save video original hidden path: " + hiddenFile);

                        // A ".3gp" capture is converted into tmp.mp4 in the hidden video folder
                        // and that copy is encrypted; any other capture is encrypted directly.
                        String hiddenSrcFile = AppPaths.hiddenVideoDir + "tmp.mp4";
                        if (videoPath.toLowerCase().endsWith(".3gp")) {
                            FFmpegHelper.transcodeToMpeg4(videoPath, hiddenSrcFile);
                        } else {
                            hiddenSrcFile = videoPath;
                        }

                        // encrypt video file
                        if (!lc.encryptFileWithIndex(hiddenSrcFile, hiddenFile,
                                AppSession.getInstance().getCurrentUserId())) {
                            CMTracer.error("AlbumDataListActivity", "encrypt video fail!" + videoPath);
                            BitmapUtils.recycleBitmap(thbmp);
                            FileUtils.deleteFile(new File(AppPaths.videoThumbDir + captureTimestamp + ".dat"));
                            FileUtils.deleteFile(new File(hiddenFile));
                            // On failure the thumbnail and partial hidden file are removed, and
                            // tmp.mp4 too, but only when it is not the capture itself.
                            if (!hiddenSrcFile.equals(videoPath)) {
                                FileUtils.deleteFile(new File(hiddenSrcFile));
                            }
                            break;
                        }

                        String durStr = CallPlusManager.formatDuration(
                                VideoUtil.getVideoDurationSeconds(this, videoCaptureUri));

                        AlbumData ad = new AlbumData();
                        ad.albumId = Integer.parseInt(albumId);
                        ad.videoUrl = hiddenFile;
                        ad.state = 0;
                        ad.albumType = 4;// 视频标志
                        ad.syncFlag = 0;
                        ad.videoFlag = 1;// 视频标志
                        ad.videoTime = durStr;
                        ad.extension = DocUtils.getExtension(videoPath);
                        ad.authorityId = AppSession.getInstance().getCurrentUserId();

                        AlbumDataTable.insertAlbumData(ad, this);

                        // The new row is put first, so the newest video leads the grid without
                        // reloading from the table.
                        ArrayList ads = new ArrayList<>();
                        ads.add(ad);
                        ads.addAll(albumDataList);
                        albumDataList = ads;

                        BitmapUtils.recycleBitmap(thbmp);
                        if (albumDataList != null) {
                            updateListView();
                        }

                        // delete temp video file
                        FileUtils.deleteFile(new File(hiddenSrcFile));

                        // delete capture video file
                        File dr = new File(videoPath);
                        if (dr.exists()) {
                            dr.delete();
                        }

                        StringBuffer selection = new StringBuffer();
                        selection.append(MediaStore.Video.Media.DATA).append("  = ?");

                        ContentResolver cResolver = getContentResolver();
                        try {
                            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            // Only the newest MediaStore video, by descending _ID, is checked; its
                            // row is deleted only when its DATA path equals the capture path
                            // ignoring case. Query or delete failures are logged and ignored.
                            Cursor cursor = cResolver.query(uri,
                                    new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA}, null, null,
                                    MediaStore.Video.Media._ID + " desc");
                            try {
                                if (cursor.moveToFirst()) {
                                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                                    if (path.equalsIgnoreCase(videoPath)) {
                                        cResolver.delete(uri, MediaStore.Video.Media._ID + "=" + String.valueOf(id), null);
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        } catch (Exception e) {
                            CMTracer.info("AlbumDataListActivity", "permission err:" + e.getLocalizedMessage());
                        }

                        videoCaptureUri = null;

                        vaultManager.reportStopEvent();

                        Analytics.logEvent("Vault", "video_create_su");
                    }
                }
                break;
            }
            case 100: {
                // Each picked photo is imported synchronously on the main thread; the list is
                // reloaded on the following onResume because startImportMedia set needsReload.
                if (resultCode == RESULT_OK) {
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        new HashSet<>();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            importPhotoItem(createPhotoItem(clipData.getItemAt(i).getUri()));
                        }
                    } else if (data.getData() != null) {
                        importPhotoItem(createPhotoItem(data.getData()));
                    }
                }
                break;
            }
            case 101:
                if (resultCode == RESULT_OK && data != null) {
                    importFromIntent(data);
                }
                break;
            case 12: {  //拍照回调
                // Request 12 is the photo capture launched by takeCapture.
                ScreenLockManager.lockInBackground = true;
                Analytics2.logGaEvent(this, "takephoto_ga", "Vault Photo", "take_photo", null);
                if (resultCode == RESULT_OK) {
                    captureFilesAfter = new File(captureDirPath).list();
                    // The new row is added to the list in memory below, so the following onResume
                    // must not reload it.
                    needsReload = false;
                    if (photoCapturePath != null && !"".equals(photoCapturePath)) {
                        // Runs before the capture is read; PhotoUtil.removeDupImage handles any
                        // copy of this path in the media store.
                        PhotoUtil.removeDupImage(this, photoCapturePath);
                        File path = new File(photoCapturePath);

                        // Thumbnails and the full photo are encrypted before the row is written.
                        // The plain capture is deleted last, only after encryption worked.
                        Bitmap bmp = BitmapUtils.loadThumbnail(photoCapturePath, shortSide / 4 - 5);
                        Bitmap bmphd = BitmapUtils.loadScaledBitmap(photoCapturePath, shortSide / 4 - 5);

                        byte[] thumbData = BitmapUtil2.toJpegBytes(bmp);
                        byte[] thumbDataHd = BitmapUtil2.toJpegBytes(bmphd);

                        LocalCrypto lc = new LocalCrypto();
                        new File(AppPaths.photoThumbDir).mkdirs();
                        new File(AppPaths.hiddenPhotoDir).mkdirs();
                        String file = AppPaths.photoThumbDir + captureTimestamp + ".dat";
                        String filehd = AppPaths.photoThumbDir + captureTimestamp + "_2.dat";
                        lc.encryptThumbToFileWithIndex(thumbData, file, AppSession.getInstance().getCurrentUserId());
                        lc.encryptThumbToFileWithIndex(thumbDataHd, filehd, AppSession.getInstance().getCurrentUserId());

                        // save hidden photo
                        String hiddenFile = AppPaths.hiddenPhotoDir + captureTimestamp + ".dat";
                        CMTracer.debug("AlbumDataListActivity",
                                "test lost -> save image original hidden path: " + hiddenFile);
                        // If the original cannot be encrypted, both thumbnails are removed and no
                        // row is inserted; the plain capture is left on disk.
                        if (!lc.encryptFileWithIndex(photoCapturePath, hiddenFile,
                                AppSession.getInstance().getCurrentUserId())) {
                            CMTracer.error("AlbumDataListActivity", "encrypt photo fail!" + photoCapturePath);
                            BitmapUtils.recycleBitmap(bmp);
                            BitmapUtils.recycleBitmap(bmphd);
                            FileUtils.deleteFile(new File(file));
                            FileUtils.deleteFile(new File(filehd));
                            break;
                        }

                        AlbumData ad = new AlbumData();
                        ad.albumId = Integer.parseInt(albumId);
                        // imageUrl is the same path as hiddenFile, which the delete and share code
                        // rewrite to find the thumbnails.
                        ad.imageUrl = AppPaths.hiddenPhotoDir + captureTimestamp + ".dat";
                        ad.state = 0;
                        ad.albumType = 1;// 照片标志
                        ad.syncFlag = 0;
                        ad.authorityId = AppSession.getInstance().getCurrentUserId();
                        AlbumDataTable.insertAlbumData(ad, this);

                        ArrayList ads = new ArrayList<>();
                        ads.add(ad);// 最新的放到最前面
                        if (albumDataList != null) {
                            ads.addAll(albumDataList);
                        }
                        albumDataList = ads;

                        BitmapUtils.recycleBitmap(bmp);
                        BitmapUtils.recycleBitmap(bmphd);
                        if (albumDataList != null) {
                            updateListView();
                        }

                        // delete original file
                        path.delete();

                        vaultManager.reportStartEvent();
                    }
                }
                break;
            }
            case 13: {
                // Registers the image at photoCapturePath with MediaStore and sends a scan
                // broadcast; a permission error is only logged, and mediaScanPending is set either
                // way.
                ScreenLockManager.lockInBackground = true;
                if (resultCode == RESULT_OK) {
                    ContentValues values = new ContentValues(2);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.DATA, photoCapturePath);
                    try {
                        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(uri);
                        sendBroadcast(mediaScanIntent);
                    } catch (Exception e) {
                        CMTracer.info("AlbumDataListActivity", "permission err:" + e.getLocalizedMessage());
                    }
                    mediaScanPending = true;
                }
                break;
            }
            case 14:
                // Any result here sets needsReload, so the next onResume reloads the list.
                if (resultCode == RESULT_OK && entryType.equals("4")) {
                    Analytics.logEvent("Vault", "video_create_su");
                }
                needsReload = true;
                break;
            default:
                break;
        }
    }

    /**
     * 点击事件监听
     */
    @Override
    public void onClick(View v) {
        // 判断sd卡有没有东西
        boolean hasExtraStorage = FileUtils.hasExternalStorage(this, true);
        if (!hasExtraStorage) {
            return;
        }
        if (ClickGuard.isRapidClick(500L)) {
            return;
        }
        int viewId = v.getId();
        if (viewId == ViewIds.id_i_settings) {
            Intent slideshowSettings = new Intent();
            slideshowSettings.setClass(this, SlideShowSettingsActivity.class);
            startActivity(slideshowSettings);

        } else if (viewId == ViewIds.addLayout) {// 进入选择模式
            // Entering select mode starts with share, delete and options disabled; they are
            // enabled as soon as something is selected.
            pageMode = "selectPage";
            selectHeader.setVisibility(View.VISIBLE);
            selectFooter.setVisibility(View.VISIBLE);
            normalBar.setVisibility(View.GONE);
            photoHintLayout.setVisibility(View.GONE);
            videoHintLayout.setVisibility(View.GONE);
            shareButton.setEnabled(false);
            shareButton.setImageResource(ResourceIds.share_disable_bg);
            deleteButton.setEnabled(false);
            deleteButton.setImageResource(ResourceIds.delete_disable_bg);
            optionsButton.setEnabled(false);
            optionsButton.setImageResource(ResourceIds.actionbutton_disable_bg);

        } else if (viewId == ViewIds.id_i_camera_photo || viewId == ViewIds.id_i_camera_photoButton1
                || viewId == ViewIds.id_empty_photo_title) {
            // These controls import from the gallery, while the next group below captures with the
            // camera.
            startImportMedia();

        } else if (viewId == ViewIds.id_i_slideshow) {
            // A second tap during a running slideshow is ignored, so only one timer runs.
            if (!slideshowActive) {
                startSlideshow();
            }

        } else if (viewId == ViewIds.id_b_add_private_photo || viewId == ViewIds.id_b_camera_photoButton
                || viewId == ViewIds.id_empty_photo_subtitle) {
            takeCapture();

        } else if (viewId == ViewIds.rl_bl_back) {
            finishAndReload();

        } else if (viewId == ViewIds.id_image_switcher) {
            // Tapping the slideshow image stops the show and returns to the grid.
            stopSlideshow();

        } else if (viewId == ViewIds.id_b_select_all) {// 全选
            // The map is cleared first, so select all fills it from the whole list and deselect
            // all leaves it empty; the adapter then redraws every check mark from the map.
            selectedMap.clear();
            if (entryType.equals("1") || entryType.equals("3")) {
                if (!allSelected) {// 全选
                    selectAllButton.setText(Strings.deselect_all);
                    ArrayList tmpPhotoList = albumDataList;
                    for (Object tmpPhoto : tmpPhotoList) {
                        AlbumData photo = (AlbumData) tmpPhoto;
                        selectedMap.put(photo.id, photo);
                    }
                    photoAdapter.notifyDataSetChanged();
                    allSelected = true;
                } else {// 全不选
                    selectAllButton.setText(Strings.select_all);
                    selectedMap.clear();
                    photoAdapter.notifyDataSetChanged();
                    allSelected = false;
                }

                // The three action buttons are enabled exactly when the selection is not empty.
                if (selectedMap.size() > 0) {
                    shareButton.setEnabled(true);
                    shareButton.setImageResource(ResourceIds.share_enable_selector);
                    deleteButton.setEnabled(true);
                    deleteButton.setImageResource(ResourceIds.delete_enable_selector);
                    optionsButton.setEnabled(true);
                    optionsButton.setImageResource(ResourceIds.actionbutton_enable_selector);
                } else {
                    shareButton.setEnabled(false);
                    shareButton.setImageResource(ResourceIds.share_disable_bg);
                    deleteButton.setEnabled(false);
                    deleteButton.setImageResource(ResourceIds.delete_disable_bg);
                    optionsButton.setEnabled(false);
                    optionsButton.setImageResource(ResourceIds.actionbutton_disable_bg);
                }

            } else if (entryType.equals("4")) {
                if (!allSelected) {// 全选
                    selectAllButton.setText(Strings.deselect_all);
                    ArrayList tmpPhotoList = albumDataList;
                    for (Object tmpPhoto : tmpPhotoList) {
                        AlbumData photo = (AlbumData) tmpPhoto;
                        selectedMap.put(photo.id, photo);
                    }
                    videoAdapter.notifyDataSetChanged();
                    allSelected = true;
                } else {// 全不选
                    selectAllButton.setText(Strings.select_all);
                    selectedMap.clear();
                    videoAdapter.notifyDataSetChanged();
                    allSelected = false;
                }

                if (selectedMap.size() > 0) {
                    shareButton.setEnabled(true);
                    shareButton.setImageResource(ResourceIds.share_enable_selector);
                    deleteButton.setEnabled(true);
                    deleteButton.setImageResource(ResourceIds.delete_enable_selector);
                    optionsButton.setEnabled(true);
                    optionsButton.setImageResource(ResourceIds.actionbutton_enable_selector);
                } else {
                    shareButton.setEnabled(false);
                    shareButton.setImageResource(ResourceIds.share_disable_bg);
                    deleteButton.setEnabled(false);
                    deleteButton.setImageResource(ResourceIds.delete_disable_bg);
                    optionsButton.setEnabled(false);
                    optionsButton.setImageResource(ResourceIds.actionbutton_disable_bg);
                }
            }

        } else if (viewId == ViewIds.ll_header_right_exit) {// 退出选择
            // Leaving select mode drops the selection and restores the header and the hint for the
            // current type.
            pageMode = "dataPage";// 切换selectPage至dataPage
            // 显示普通按钮条
            normalBar.setVisibility(View.VISIBLE);
            selectHeader.setVisibility(View.GONE);
            // 取消全选
            selectAllButton.setText(Strings.select_all);
            allSelected = false;
            selectedMap.clear();

            if (entryType.equals("1") || entryType.equals("3")) {
                photoHintLayout.setVisibility(View.VISIBLE);// 新用户界面
                videoHintLayout.setVisibility(View.GONE);
                photoAdapter.notifyDataSetChanged();
            } else if (entryType.equals("4")) {
                photoHintLayout.setVisibility(View.GONE);// 新用户界面
                videoHintLayout.setVisibility(View.VISIBLE);
                videoAdapter.notifyDataSetChanged();
            }
            selectFooter.setVisibility(View.GONE);

        } else if (viewId == ViewIds.id_b_select_share) {// 分享
            // At most 1 video or 5 photos can be shared. pruneMissingFiles then fills
            // selectedItems and stops the share if any selected file is gone; otherwise
            // ShareActivity gets the items with request code 8.
            if (selectedMap.size() > 0) {
                if (entryType.equals("4")) {
                    if (selectedMap.size() > 1) {
                        MessageDialog dialog = new MessageDialog(this);
                        dialog.setTitle(Strings.max_number);
                        dialog.showMessage(Strings.max_shareVideonumber);
                        dialog.setExtraButton(Strings.ok, null);
                        dialog.show();
                        return;
                    }
                } else if (selectedMap.size() > 5) {
                    FileUtils.showToast(this, Strings.cannot_share_photos, 0);
                    return;
                }

                if (pruneMissingFiles()) {
                    if (entryType.equals("4")) {
                        Toast.makeText(this, Strings.video_realleyNot, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, Strings.photo_realleyNot, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                Bundle bundle = new Bundle();
                Intent shareIntent = new Intent();
                bundle.putString("enterType", entryType);
                bundle.putParcelableArrayList("datas", selectedItems);
                shareIntent.putExtras(bundle);
                shareIntent.setClass(this, ShareActivity.class);
                startActivityForResult(shareIntent, 8);

            } else {
                if (entryType.equals("4")) {
                    FileUtils.showToast(this, Strings.selectVideo, Toast.LENGTH_SHORT);
                } else {
                    FileUtils.showToast(this, Strings.select_operation, Toast.LENGTH_SHORT);
                }
            }

        } else if (viewId == ViewIds.id_b_select_options) {// 更多
            if (selectedMap.size() > 0) {
                // The menu is built once, with items chosen by entryType at that time; later taps
                // only toggle its visibility.
                if (moreMenuDialog == null) {
                    // 操作照片
                    String[] photoItems = {getString(Strings.move_photos_to_album), getString(Strings.export_to_camera),
                            getString(Strings.move_to_dropbox), getString(Strings.cancel)};
                    // 操作视频
                    String[] videoItems = {getString(Strings.move_videos_to_album), getString(Strings.export_to_camera),
                            getString(Strings.move_to_dropbox), getString(Strings.cancel)};
                    moreMenuDialog = new ListPickerDialog(this, new ActionMenuListener());
                    if (entryType.equals("4")) {
                        moreMenuDialog.setItems(videoItems);
                    } else {
                        moreMenuDialog.setItems(photoItems);
                    }

                    moreMenuDialog.show();
                } else {
                    moreMenuDialog.toggleVisibility();
                }
            } else {
                if (entryType.equals("4")) {
                    FileUtils.showToast(this, Strings.selectVideo, Toast.LENGTH_SHORT);
                } else {
                    FileUtils.showToast(this, Strings.select_operation, Toast.LENGTH_SHORT);
                }
            }

        } else if (viewId != ViewIds.id_top_option && viewId != ViewIds.id_middle_option
                && viewId != ViewIds.id_bottom_option && viewId == ViewIds.id_b_select_delete
                && !CloudAlertManager.getInstance().showCmnAlertIfDue(this)) {// 删除
            // Reached only for the delete button, and only when CloudAlertManager shows no alert
            // for this click; confirming the first menu item runs runDeleteSelectedFiles.
            if (selectedMap.size() > 0) {
                if (deleteMenuDialog == null) {
                    String[] items = {getString(Strings.del_photo), getString(Strings.cancel)};
                    deleteMenuDialog = new ListPickerDialog(this, new ConfirmDeleteListener());
                    deleteMenuDialog.setItems(items);
                    deleteMenuDialog.show();
                } else {
                    deleteMenuDialog.toggleVisibility();
                }
            } else {
                if (entryType.equals("4")) {
                    FileUtils.showToast(this, Strings.selectVideo, Toast.LENGTH_SHORT);
                } else {
                    FileUtils.showToast(this, Strings.select_operation, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Column count and cell size follow the new orientation, and open menus resize their
        // windows.
        configureGridColumns();

        if (deleteMenuDialog != null) {
            deleteMenuDialog.initWindowSize();
        }

        if (moreMenuDialog != null) {
            moreMenuDialog.initWindowSize();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(() -> finishAndReload());
        // The window feature must be requested before setContentView, and setContentView must come
        // before any findViewById below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.album_picture);
        applyStatusBar(findViewById(ViewIds.select_header), Color.rgb(3, 125, 255), false);

        app = (KexinApp) getApplicationContext();

        // Set so the first onResume loads the list from the table.
        needsReload = true;// 初始化标志位
        mediaScanPending = false;
        captureDirPath = AppPaths.cameraDir;

        albumTitleView = (TextView) findViewById(ViewIds.alumbTitle);// 相册名字

        addLayout = (RelativeLayout) findViewById(ViewIds.addLayout);
        addLayout.setOnClickListener(this);
        addLayout.setVisibility(View.VISIBLE);
        TextView addPhotoLabel = (TextView) findViewById(ViewIds.id_add_photo_title);
        addPhotoLabel.setText(getString(Strings.camera_photo));

        headerTitleView = (TextView) findViewById(ViewIds.title);

        findViewById(ViewIds.id_i_camera_photo).setOnClickListener(this);
        findViewById(ViewIds.id_i_camera_photoButton1).setOnClickListener(this);

        slideshowButton = (ImageView) findViewById(ViewIds.id_i_slideshow);//幻灯片按钮
        slideshowButton.setOnClickListener(this);

        cameraButton = (ImageView) findViewById(ViewIds.id_b_add_private_photo);
        cameraButton.setOnClickListener(this);

        findViewById(ViewIds.id_i_settings).setOnClickListener(this);
        findViewById(ViewIds.rl_bl_back).setOnClickListener(this);

        gridView = (GridView) findViewById(ViewIds.id_grid);
        // Needs gridView assigned just above, and sets shortSide before the adapters size any
        // cell.
        configureGridColumns();
        findViewById(ViewIds.id_b_camera_photoButton).setOnClickListener(this);

        photoAdapter = new PhotoAdapter(this);
        videoAdapter = new VideoAdapter(this);

        // The adapter is chosen from the intent's entryType extra, before the bundle fields are
        // copied further down.
        String type = getIntent().getStringExtra("entryType");
        if (type.equals("1") || type.equals("3")) {
            gridView.setAdapter(photoAdapter);
        } else if (type.equals("4")) {
            gridView.setAdapter(videoAdapter);
        }
        gridView.setOnItemClickListener(this);

        emptyTitleView = (TextView) findViewById(ViewIds.id_empty_photo_title);// 空样式，点击导入
        emptySubtitleView = (TextView) findViewById(ViewIds.id_empty_photo_subtitle);// 空样式，点击拍摄
        emptyMessageView = (TextView) findViewById(ViewIds.id_empty_view_description);// 描述性语言

        photoHintLayout = (LinearLayout) findViewById(ViewIds.id_photo_layout);// 初等新用户界面
        videoHintLayout = (LinearLayout) findViewById(ViewIds.id_video_txt_layout);

        normalBar = (RelativeLayout) findViewById(ViewIds.id_normal_header);// 正常页头

        chatHintLayout = (RelativeLayout) findViewById(ViewIds.rl_chat_hint_layout);

        contentLayout = (RelativeLayout) findViewById(ViewIds.id_content_layout);
        emptyLayout = (LinearLayout) findViewById(ViewIds.id_empty_layout);
        topBar = (RelativeLayout) findViewById(ViewIds.id_top_bar);

        imageSwitcher = (ImageSwitcher) findViewById(ViewIds.id_image_switcher);//图片轮播
        imageSwitcher.setOnClickListener(this);
        imageSwitcher.setFactory(this);

        // 选择照片时
        selectHeader = (RelativeLayout) findViewById(ViewIds.select_header);
        selectFooter = (LinearLayout) findViewById(ViewIds.select_footer);

        selectAllButton = (Button) findViewById(ViewIds.id_b_select_all);
        selectAllButton.setOnClickListener(this);
        exitSelectButton = (Button) findViewById(ViewIds.ll_header_right_exit);
        exitSelectButton.setOnClickListener(this);
        optionsButton = (ImageView) findViewById(ViewIds.id_b_select_options);
        optionsButton.setOnClickListener(this);
        shareButton = (ImageView) findViewById(ViewIds.id_b_select_share);
        shareButton.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(ViewIds.id_b_select_delete);
        deleteButton.setOnClickListener(this);

        emptyTitleView.setOnClickListener(this);
        emptySubtitleView.setOnClickListener(this);

        pageMode = "dataPage";// 默认是数据展示页

        slideshowIndex = 0;
        slideshowMinIndex = 0;
        vaultManager = AppSession.getInstance(this);

        //初始化传递过来的参数
        Bundle bundle = getIntent().getExtras();
        // Without extras these fields stay null, and entryType is compared right below.
        if (null != bundle) {
            albumId = bundle.getString("albumId");
            albumName = bundle.getString("albumName");
            entryType = bundle.getString("entryType");
            dataExtra = bundle.getString("data");
            ducketId = bundle.getString("ducketId");
            chatId = bundle.getString("chat");
        }
        // 注册TargetNotExist的广播
        registerFileNotExistReceiver();

        //进度条窗口
        importProgressDialog = new LoadingDialog(this);

        if (entryType.equals("4")) {
            Analytics.logEvent("Vault", "video_full_view");
        } else {
            Analytics.logEvent("Vault", "photo_full_view");
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled and pending slide messages removed, so no frame is decrypted
        // after the screen is gone.
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
        }
        handler.removeMessages(6);
        handler.removeMessages(7);
        handler.removeMessages(9);
        if (importing && importProgressDialog != null && importProgressDialog.isShowing()) {
            importProgressDialog.dismiss();
        }

        super.onDestroy();
        if (photoAdapter != null) {
            photoAdapter = null;
        }

        if (videoAdapter != null) {
            videoAdapter = null;
        }
        // 清空缓存
        ImageLoader.getInstance(this).clearCache();

        // Pairs with registerFileNotExistReceiver in onCreate.
        unregisterReceiver(fileNotExistReceiver);

        for (Object cached : bitmapCache) {
            BitmapUtils.recycleBitmap((Bitmap) cached);
        }
        bitmapCache.clear();

        // A null list makes both adapters report zero items if they are asked again.
        if (albumDataList != null) {
            albumDataList.clear();
            albumDataList = null;
        }

        // Reset so the next album screen reloads and no media-scan state carries over.
        needsReload = true;
        mediaScanPending = false;
    }

    /**
     * AdapterView item点击监听
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Taps within 800 ms of an earlier one are ignored.
        if (!ClickGuard.isRapidClick(800L)) {
            switch (entryType) {
                case "1":
                case "3":
                    if (pageMode.equals("dataPage")) {
                        AlbumData data = (AlbumData) albumDataList.get(position);
                        File dataFile = new File(data.imageUrl);
                        // The encrypted file is checked first; a missing file shows a toast
                        // instead of opening the viewer.
                        if (!dataFile.exists()) {
                            CMTracer.error("AlbumDataListActivity", "origin pic file lost!");
                            Toast.makeText(this, Strings.photo_realleyNot, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 设置传递相册ID和Position值
                        Bundle bundle = new Bundle();
                        bundle.putString("albumId", albumId);
                        bundle.putInt("position", position);
                        bundle.putString("entryType", "1");
                        bundle.putString("albumName", albumName);
                        // Cleared so the list is kept when the viewer closes and this screen
                        // resumes.
                        needsReload = false;
                        if (null != chatId && !chatId.equals("")) {
                            bundle.putSerializable("albumData", data);
                            bundle.putString("chat", chatId);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            intent.putExtras(bundle);
                            intent.setClass(this, SinglePhotoActivity1.class);
                            startActivity(intent);
                        }
                    } else if (pageMode.equals("selectPage")) {
                        // The check icon is toggled directly on the tapped cell, so the grid is
                        // not redrawn for a single tap.
                        RelativeLayout fl = (RelativeLayout) view;
                        ImageView sc = (ImageView) fl.findViewById(ViewIds.id_iv_select);
                        Integer photoId = ((AlbumData) albumDataList.get(position)).id;

                        if (selectedMap.get(photoId) == null) {// 没有被选择
                            selectedMap.put(photoId, albumDataList.get(position));
                            sc.setVisibility(View.VISIBLE);
                        } else {// 已经被选择
                            selectedMap.remove(photoId);
                            sc.setVisibility(View.GONE);
                        }

                        // 全选按钮状态更新
                        if (selectedMap.size() == albumDataList.size()) {
                            selectAllButton.setText(Strings.deselect_all);
                            allSelected = true;
                        } else {
                            selectAllButton.setText(Strings.select_all);
                            allSelected = false;
                        }

                        if (selectedMap.size() > 0) {
                            shareButton.setEnabled(true);
                            shareButton.setImageResource(ResourceIds.share_enable_selector);
                            deleteButton.setEnabled(true);
                            deleteButton.setImageResource(ResourceIds.delete_enable_selector);
                            optionsButton.setEnabled(true);
                            optionsButton.setImageResource(ResourceIds.actionbutton_enable_selector);
                        } else {
                            shareButton.setEnabled(false);
                            shareButton.setImageResource(ResourceIds.share_disable_bg);
                            deleteButton.setEnabled(false);
                            deleteButton.setImageResource(ResourceIds.delete_disable_bg);
                            optionsButton.setEnabled(false);
                            optionsButton.setImageResource(ResourceIds.actionbutton_disable_bg);
                        }
                    }
                    break;
                case "4":
                    if (pageMode.equals("dataPage")) {
                        AlbumData data = (AlbumData) albumDataList.get(position);
                        File dataFile = new File(data.videoUrl);
                        if (!dataFile.exists()) {
                            Toast.makeText(this, Strings.video_realleyNot, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 设置传递相册ID和Position值
                        Bundle bundle = new Bundle();
                        bundle.putString("albumId", albumId);
                        bundle.putInt("position", position);
                        bundle.putString("entryType", "4");
                        bundle.putString("albumName", albumName);
                        needsReload = false;
                        if (null != chatId && !chatId.equals("")) {
                            long fileSize = dataFile.length();
                            // In chat mode, videos of 200 MiB (209715200 bytes) or more are
                            // refused with a toast instead of being returned.
                            if (fileSize < 200 * 1024 * 1024) {
                                bundle.putSerializable("albumData", data);
                                bundle.putString("chat", chatId);
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                ToastUtil.showToastRes(this, Strings.cannot_send_message);
                            }
                        } else {
                            intent.putExtras(bundle);
                            intent.setClass(this, SinglePhotoActivity1.class);
                            startActivity(intent);
                        }
                    } else if (pageMode.equals("selectPage")) {
                        RelativeLayout fl = (RelativeLayout) view;
                        ImageView sc = (ImageView) fl.findViewById(ViewIds.id_iv_select_video);

                        Integer videoId = ((AlbumData) albumDataList.get(position)).id;

                        if (selectedMap.get(videoId) == null) {// 没有被选择
                            selectedMap.put(videoId, albumDataList.get(position));
                            sc.setVisibility(View.VISIBLE);
                        } else {// 已经被选择
                            selectedMap.remove(videoId);
                            sc.setVisibility(View.GONE);
                        }

                        // 全选按钮状态更新
                        if (selectedMap.size() == albumDataList.size()) {
                            selectAllButton.setText(Strings.deselect_all);
                            allSelected = true;
                        } else {
                            selectAllButton.setText(Strings.select_all);
                            allSelected = false;
                        }

                        if (selectedMap.size() > 0) {
                            shareButton.setEnabled(true);
                            shareButton.setImageResource(ResourceIds.share_enable_selector);
                            deleteButton.setEnabled(true);
                            deleteButton.setImageResource(ResourceIds.delete_enable_selector);
                            optionsButton.setEnabled(true);
                            optionsButton.setImageResource(ResourceIds.actionbutton_enable_selector);
                        } else {
                            shareButton.setEnabled(false);
                            shareButton.setImageResource(ResourceIds.share_disable_bg);
                            deleteButton.setEnabled(false);
                            deleteButton.setImageResource(ResourceIds.delete_disable_bg);
                            optionsButton.setEnabled(false);
                            optionsButton.setImageResource(ResourceIds.actionbutton_disable_bg);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 按键事件监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back during a slideshow only stops it and returns false; otherwise the reload flag
            // is set and the default handling runs. Other keys return false.
            if (slideshowActive) {//播放照片
                stopSlideshow();
                return false;
            } else {
                // 更新数据相册数据
                needsReload = true;
                return super.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is refreshed first, then the share button is enabled no matter what is
        // selected.
        refreshData();
        shareButton.setEnabled(true);
        shareButton.setImageResource(ResourceIds.share_enable_selector);
        // The slideshow settings are read on every resume, so changes made on the settings screen
        // apply when the user comes back.
        SettingsArrays transitionProperties = vaultManager.getSlideshowSettings();
        slideshowInterval = transitionProperties.optionIndex * 1000;
        transitionType = transitionProperties.optionLabel;// 图形特效
        slideshowRandom = transitionProperties.optionSelected;// 随机
        slideshowRepeat = transitionProperties.optionEnabled;// 重复
        // 设置效果
        if (transitionType.equals("LeftRight")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.slide_left_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.slide_left_out));
        } else if (transitionType.equals("UpDown")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.slide_new_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.slide_new_out));
        } else if (transitionType.equals("Alpha")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.alpha_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.alpha_out));
        }
        // The pending flag on BaseActivity is consumed here and closes this screen.
        if (BaseActivity.pendingFlag) {
            BaseActivity.pendingFlag = false;
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void showDeleteConfirmDialog() {
        // Reached after a photo export. The confirm text is wired to the cancel slot and deletes
        // the exported originals; the decline text in the confirm slot keeps them, shows a toast
        // and closes the screen.
        String message = MediaSaver.isScopedStorage()
                ? getString(Strings.delete_message_for_targetSdk)
                : getString(Strings.delete_message);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(Strings.delete_album_photo_title);
        dialog.showMessageText(message);
        dialog.setCancelable(false);
        dialog.setCancelButton(Strings.confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                importProgressDialog.setCancelable(false);
                importProgressDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        ArrayList selectedPhotos = selectedItems;
                        for (Object selectedPhoto : selectedPhotos) {
                            AlbumData photo = (AlbumData) selectedPhoto;
                            String bitFile = photo.imageUrl;
                            String thumbPath = bitFile.replace("hidden", "hidden/thumbnails");
                            File thumbFile = new File(thumbPath);

                            // The second thumbnail drops the last 4 characters ".dat" and appends
                            // "_2.dat", so ".../thumbnails/p/12345.dat" becomes
                            // ".../thumbnails/p/12345_2.dat".
                            String thumb2Path = thumbPath.substring(0, thumbPath.length() - 4) + "_2.dat";
                            File thumb2File = new File(thumb2Path);

                            CMTracer.debug("AlbumDataListActivity", "delFile:" + bitFile);

                            FileUtils.deleteFile(thumbFile);
                            FileUtils.deleteFile(thumb2File);
                            FileUtils.deleteFile(new File(bitFile));

                            // Each photo loses its two thumbnails, its hidden file and its row;
                            // message 15 then closes the spinner and the screen.
                            AlbumDataTable.deleteById(String.valueOf(photo.id), getApplicationContext());// 删除数据库
                        }
                        CMTracer.debug("AlbumDataListActivity", "del HiddenPhotoDlg over");

                        handler.obtainMessage(15).sendToTarget();
                    }
                }.start();
            }
        });
        dialog.setConfirmButton(Strings.decline, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showToast(AlbumDataListActivity.this,
                        getString(Strings.copy_message, getString(Strings.app_name)));
                finish();
            }
        });
        dialog.show();
    }

    public final void runDeleteSelectedFiles() {
        // The bar counts one step per selected item; the dialog cannot be dismissed by touch or
        // back, only through its cancel button.
        deleteProgressDialog = new MessageDialog(this, true);
        progressBar = deleteProgressDialog.showProgress();
        if (entryType.equals("4")) {
            deleteProgressDialog.setTitle(Strings.delete_hidden_videos);
            deleteProgressDialog.showMessage(Strings.deleting_videos);
        } else {
            deleteProgressDialog.setTitle(Strings.delete_hidden_photos);
            deleteProgressDialog.showMessage(Strings.deleting_photos);
        }
        deleteProgressDialog.setCanceledOnTouchOutside(false);
        deleteProgressDialog.setCancelable(false);
        operationInProgress = true;
        progressMax = selectedMap.size();
        progressBar.setMax(progressMax);
        deleteProgressDialog.setExtraButton(Strings.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops the worker at the next item; items already deleted stay deleted,
                // and the next message 12 only refreshes the grid.
                operationInProgress = false;
                deleteProgressDialog.dismiss();
                deleteProgressDialog = null;
                progressIndex = 0;
                selectedMap.clear();
            }
        });
        deleteProgressDialog.show();

        // selectedItems is rebuilt from selectedMap before the worker starts.
        selectedItems = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) selectedMap.entrySet()) {
            selectedItems.add(entry.getValue());
        }
        new Thread() {
            @Override
            public void run() {
                ArrayList selectedPhotos = selectedItems;
                for (Object selectedPhoto : selectedPhotos) {
                    AlbumData photo = (AlbumData) selectedPhoto;
                    if (operationInProgress) {
                        String bitFile = photo.imageUrl;
                        // 删除照片
                        if (entryType.equals("1")) {
                            File file = new File(photo.imageUrl);
                            String thumbPath = photo.imageUrl.replace("hidden", "hidden/thumbnails");
                            File thumbFile = new File(thumbPath);
                            // Photo thumbnails come in pairs: ".../thumbnails/p/12345.dat" and
                            // ".../thumbnails/p/12345_2.dat".
                            thumbPath = thumbPath.replace(".dat", "_2.dat");
                            File thumb2File = new File(thumbPath);
                            FileUtils.deleteFile(file);
                            FileUtils.deleteFile(thumbFile);
                            FileUtils.deleteFile(thumb2File);
                        } else {// 删除视频
                            File file = new File(photo.videoUrl);
                            String thumbPath = photo.videoUrl.replace("hidden", "hidden/thumbnails");
                            File thumbFile = new File(thumbPath);
                            // Videos also drop a copy whose path has the first "hidden" replaced
                            // by "temp", so ".../hidden/v/1.dat" gives ".../temp/v/1.dat".
                            String tempPath = photo.videoUrl.replaceFirst("hidden", "temp");
                            File tempFile = new File(tempPath);
                            FileUtils.deleteFile(file);
                            FileUtils.deleteFile(thumbFile);
                            FileUtils.deleteFile(tempFile);
                        }
                        AlbumDataTable.deleteById(String.valueOf(photo.id), AlbumDataListActivity.this);// 删除数据库
                        // The removal is posted to the main looper before message 12, and both run
                        // there in order, so the refresh after the last item sees the shortened
                        // list.
                        runOnUiThread(() -> albumDataList.remove(photo));
                        handler.obtainMessage(12).sendToTarget();
                    }
                }
                vaultManager.reportStartEvent();
                vaultManager.reportStopEvent();
            }
        }.start();
    }

    public final void updateListView() {
        // The slideshow button is enabled only for photos; videos keep theirs hidden.
        addLayout.setEnabled(true);
        if (entryType.equals("4")) {
            videoAdapter.notifyDataSetChanged();
        } else {
            photoAdapter.notifyDataSetChanged();
            slideshowButton.setEnabled(true);
            slideshowButton.setImageResource(ResourceIds.hidden_slideshow_enable);
        }
        contentLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    public final void showSdCardWriteDialog() {
        // Skipped once the screen is finishing, because the dialog needs a live window.
        if (isFinishing()) {
            return;
        }
        String message = getString(Strings.sdcard_write_message);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(Strings.sdcard_write_title);
        dialog.showMessageText(message);
        dialog.setCancelable(false);
        dialog.setCancelButton(Strings.confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setConfirmButton(Strings.decline, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        dialog.show();
    }

    public final void loadBitmapAt(int idx) {
        // Decrypts on the calling thread, which is the main thread for startSlideshow and the
        // handler. A null bitmap leaves the current frame in place.
        String url = ((AlbumData) albumDataList.get(idx)).imageUrl;
        LocalCrypto lc = new LocalCrypto();
        Bitmap bmp = lc.decryptBitmapWithIndex(url, longSide, shortSide, vaultManager.getCurrentUserId());

        if (bmp != null) {
            RelativeLayout.LayoutParams lpscaled = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            imageSwitcher.setLayoutParams(lpscaled);
            BitmapDrawable image = new BitmapDrawable(bmp);
            imageSwitcher.setImageDrawable(image);
            bitmapPool.add(bmp);
        }
    }

    public void startSlideshow() {
        // Only entryType "1" switches to the black full-screen view; the first frame is shown at
        // once, before the timer starts.
        if (entryType.equals("1")) {  //进入幻灯片播放模式
            topBar.setBackgroundResource(ColorRes.black);
            contentLayout.setBackgroundResource(ColorRes.black);
            gridView.setVisibility(View.GONE);
            imageSwitcher.setVisibility(View.VISIBLE);
            needsReload = false;
            slideshowActive = true;
            normalBar.setVisibility(View.GONE);
            chatHintLayout.setVisibility(View.GONE);
        }
        // Random draws repeat until an index not yet shown comes up, so one round shows each photo
        // once.
        if (slideshowRandom) {//随机播放
            int len = albumDataList.size();
            int idx;
            while (true) {
                int num = new Random().nextInt();
                idx = Math.abs(num) % len;
                if (idx >= slideshowMinIndex && !shownIndices.contains(idx)) {
                    break;
                }
            }
            shownIndices.add(Integer.valueOf(idx));
            loadBitmapAt(idx);
            slideshowIndex++;
        } else {//顺序播放
            loadBitmapAt(slideshowIndex);
            slideshowIndex++;
        }
        // 建立一个定时器开始幻灯
        slideshowTimer = new Timer("StartUpdateLocationTimer");
        TimerTask action = new TimerTask() {
            @Override
            public void run() {
                // 清除明文缓存
                if (bitmapPool.size() > 1) {
                    BitmapUtils.recycleBitmap((Bitmap) bitmapPool.poll());
                }
                // Sequential with 3 photos: the start shows 0 and sets the index to 1; ticks post
                // 1 and 2; the next tick sees 3 >= 3 and sends 7, which repeats or stops.
                if (!slideshowRandom) {//顺序播放
                    if (albumDataList != null && slideshowIndex >= albumDataList.size()) {
                        Message msg = handler.obtainMessage();
                        msg.what = 7;
                        handler.sendMessage(msg);
                        return;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 6;
                    msg.arg1 = slideshowIndex;
                    handler.sendMessage(msg);
                    slideshowIndex++;
                    return;
                }
                // Random mode: while fewer photos than the list size have been shown, a fresh
                // index goes out with message 6. After a full round, repeat sends 9 to start a new
                // round and no repeat sends 7 to stop.
                if (slideshowIndex <= albumDataList.size() - 1) {//随机播放
                    int len = albumDataList.size();
                    int idx;
                    while (true) {
                        int num = new Random().nextInt();
                        idx = Math.abs(num) % len;
                        if (idx >= slideshowMinIndex && !shownIndices.contains(idx)) {
                            break;
                        }
                    }
                    shownIndices.add(Integer.valueOf(idx));
                    Message msg = handler.obtainMessage();
                    msg.what = 6;
                    msg.arg1 = idx;
                    handler.sendMessage(msg);
                    slideshowIndex++;
                    return;
                }
                if (!slideshowRepeat) {
                    Message msg = handler.obtainMessage();
                    msg.what = 7;
                    handler.sendMessage(msg);
                    return;
                }
                // 随机播放重新开始
                Message msg = handler.obtainMessage();
                msg.what = 9;
                handler.sendMessage(msg);
            }
        };
        // The first tick waits one interval and then repeats every interval; slideshowInterval
        // must be positive, since Timer.schedule rejects a period of zero or less.
        slideshowTimer.schedule(action, slideshowInterval, slideshowInterval);
    }

    public final void stopSlideshow() {
        // Expects a running show: slideshowTimer must already be set by startSlideshow. All pooled
        // frames are recycled and the grid comes back.
        topBar.setBackgroundResource(ColorRes.album_background);
        contentLayout.setBackgroundResource(ColorRes.album_background);
        slideshowTimer.cancel();
        shownIndices.clear();
        slideshowIndex = 0;
        slideshowMinIndex = 0;
        while (bitmapPool.size() > 0) {
            BitmapUtils.recycleBitmap((Bitmap) bitmapPool.poll());
        }
        bitmapPool.clear();
        slideshowActive = false;
        // The switcher's image views are hidden so no recycled frame stays on screen.
        for (int i = 0; i < imageSwitcher.getChildCount(); i++) {
            imageSwitcher.getChildAt(i).setVisibility(View.GONE);
        }
        normalBar.setVisibility(View.VISIBLE);
        chatHintLayout.setVisibility(View.VISIBLE);
        imageSwitcher.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * 照片适配器
     */
    public class PhotoAdapter extends BaseAdapter {
        public Context context;

        public PhotoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list, as after onDestroy, reads as an empty grid.
            if (albumDataList != null)
                return albumDataList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return albumDataList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoHolder photoHolder;
            View retView;
            // New cells are inflated with a holder stored in the tag; recycled cells reuse it, so
            // findViewById runs once per cell.
            if (convertView == null) {// 加载后存入tag,创建holder
                photoHolder = new PhotoHolder();
                retView = View.inflate(context, Layouts.album_item, null);
                photoHolder.photo = (ImageView) retView.findViewById(ViewIds.id_album_photo);
                photoHolder.check = (ImageView) retView.findViewById(ViewIds.id_iv_select);
                retView.setTag(photoHolder);
            } else {
                photoHolder = (PhotoHolder) convertView.getTag();
                retView = convertView;
            }

            // 设置photo image View的高
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) photoHolder.photo.getLayoutParams();
            // Cell height matches the column width formula in configureGridColumns.
            lp.height = shortSide / 4 - 5;

            if (albumDataList != null && albumDataList.get(position) != null) {
                AlbumData albumData = (AlbumData) albumDataList.get(position);

                Object imageViewFlag = photoHolder.photo.getTag();
                // The image is loaded only when the view's tag does not already equal this path,
                // so a recycled cell showing the same photo skips the reload.
                if (imageViewFlag == null || !imageViewFlag.equals(albumData.imageUrl)) {
                    ImageLoader.getInstance(context).displayImage(
                            photoHolder.photo, albumData.imageUrl, "hidden", ResourceIds.photo_default);
                }

                // The check mark is taken from selectedMap on each bind, so recycled cells never
                // keep another item's mark.
                boolean isChecked = selectedMap.containsKey(albumData.id);
                photoHolder.check.setVisibility(isChecked ? View.VISIBLE : View.GONE);// 设置选择状态
                return retView;
            }
            CMTracer.error("AlbumDataListActivity", "getView() position exceed the albumDatalist size.");
            return retView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class PhotoHolder {
            public ImageView photo;// 照片图片
            public ImageView check;// 选择标志
        }
    }

    /**
     * Video grid adapter. Thumbnails load from the video's frame in videoThumbDir, and each cell shows the stored duration.
     */
    public class VideoAdapter extends BaseAdapter {
        public Context context;

        public VideoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (albumDataList != null)
                return albumDataList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return albumDataList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoHolder videoHolder;
            View retView;
            if (convertView == null) {
                videoHolder = new VideoHolder();
                retView = View.inflate(context, Layouts.video_item, null);
                videoHolder.photo = (ImageView) retView.findViewById(ViewIds.id_album_video);
                videoHolder.label = (TextView) retView.findViewById(ViewIds.id_time_label);
                videoHolder.check = (ImageView) retView.findViewById(ViewIds.id_iv_select_video);
                retView.setTag(videoHolder);
            } else {
                videoHolder = (VideoHolder) convertView.getTag();
                retView = convertView;
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoHolder.photo.getLayoutParams();
            // Same cell height as the photo grid.
            lp.height = shortSide / 4 - 5;

            if (albumDataList != null && albumDataList.get(position) != null) {
                AlbumData albumData = (AlbumData) albumDataList.get(position);
                Object videoViewFlag = videoHolder.photo.getTag();
                if (videoViewFlag == null || !videoViewFlag.equals(albumData.imageUrl)) {
                    // The sealed frame that the import and the capture write beside the video, under its name.
                    ImageLoader.getInstance(context).displayImage(videoHolder.photo,
                            AppPaths.videoThumbDir + new File(albumData.videoUrl).getName(), "hidden", ResourceIds.photo_default);
                }
                // The stored duration text, as formatted when the video was imported or captured.
                videoHolder.label.setText(albumData.videoTime);
                boolean isChecked = selectedMap.containsKey(albumData.id);
                videoHolder.check.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                return retView;
            }
            CMTracer.error("AlbumDataListActivity", "getView() position exceed the albumDatalist size.");
            return retView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class VideoHolder {
            public ImageView photo;
            public TextView label;
            public ImageView check;
        }
    }

    /**
     * path is a readable local file, rotation the degrees applied to photo thumbnails, uri the
     * source passed to the encrypt and load helpers, and durationSeconds is used for videos only.
     */
    public class ImportItem {
        public String path;
        public int rotation;
        public Uri uri;
        public int durationSeconds;
    }

    /**
     * 更多操作菜单监听
     */
    public class ActionMenuListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the menu position: 0 move to another album, 1 export, 2 move to the cloud
            // folder; 3, the cancel entry, does nothing.
            switch (which) {
                case 0:
                    if (selectedMap.size() > 0) {
                        // While the session reports active, moving is refused with a tip dialog.
                        if (vaultManager.isActive) {
                            MessageDialog confirmdlg = new MessageDialog(AlbumDataListActivity.this);
                            confirmdlg.setTitle(Strings.tip);
                            confirmdlg.showMessage(Strings.moveto_photo_activetip);
                            confirmdlg.setExtraButton(Strings.ok, null);
                            confirmdlg.show();
                        } else {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("albumId", albumId);

                            selectedItems = new ArrayList<>();
                            for (Map.Entry entry : (Set<Map.Entry>) selectedMap.entrySet()) {
                                selectedItems.add(entry.getValue());
                            }
                            bundle.putString("backTag", "AlbumDataListActivity");
                            bundle.putString("moveType", "hidden2hidden");
                            bundle.putParcelableArrayList("datas", selectedItems);
                            intent.putExtras(bundle);
                            intent.setClass(AlbumDataListActivity.this, SelectAlbumActivity.class);

                            // Request 4 returns to onActivityResult, which drops the moved rows
                            // from this list.
                            startActivityForResult(intent, 4);
                        }
                    } else {
                        Toast.makeText(AlbumDataListActivity.this, Strings.select_operation, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                case 1:
                    Intent intent = new Intent();
                    if (selectedMap.size() > 0) {
                        selectedItems = new ArrayList<>();
                        for (Map.Entry entry : (Set<Map.Entry>) selectedMap.entrySet()) {
                            selectedItems.add(entry.getValue());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("makeVisible", 1);
                        bundle.putParcelableArrayList("datas", selectedItems);
                        intent.putExtras(bundle);
                        if (entryType.equals("1")) {
                            // On scoped storage export runs here with a progress dialog; otherwise
                            // PhotosActivity or VideosActivity handles it and returns under
                            // request 1.
                            if (MediaSaver.isScopedStorage()) { // save to sdcard/pictures path
                                exportToGallery();
                            } else {
                                intent.setClass(AlbumDataListActivity.this, PhotosActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        } else {
                            if (MediaSaver.isScopedStorage()) { // save to sdcard/pictures path
                                exportVideosToGallery();
                            } else {
                                intent.setClass(AlbumDataListActivity.this, VideosActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        }
                    } else {
                        Toast.makeText(AlbumDataListActivity.this, Strings.select_operation, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 2:
                    // Users without premium features get the unlock prompt, and users who fail the
                    // DocDropboxHelper login check get nothing further.
                    if (!FeatureGate.hasPremiumFeatures()) {
                        runSettingsPrompt();
                        break;
                    }

                    boolean result = DocDropboxHelper.checkDropboxLogin(AlbumDataListActivity.this,
                            AppSession.getInstance().getCurrentUserId());
                    if (!result) {
                        break;
                    }

                    Intent dropboxIntent = new Intent();
                    ArrayList docList = new ArrayList<>();
                    if (selectedMap.size() > 0) {
                        for (Map.Entry entry : (Set<Map.Entry>) selectedMap.entrySet()) {
                            AlbumData pi = (AlbumData) entry.getValue();
                            SyveViaData data = new SyveViaData();
                            // Each item becomes a SyveViaData whose ownerName is the encrypted
                            // file and whose ownerId is a doc folder plus the current
                            // milliseconds. The 100 ms sleep keeps those millisecond suffixes
                            // apart between items.
                            if (pi.videoFlag == 1) {
                                data.ownerName = pi.videoUrl;
                                data.remark = "-1";
                                data.ownerId = AppPaths.docVideoDir + System.currentTimeMillis();
                            } else {
                                data.ownerName = pi.imageUrl;
                                data.remark = "-1";
                                data.ownerId = AppPaths.docPhotoDir + System.currentTimeMillis();
                            }
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The title is the file name with ".dat" replaced: a photo "12345.dat"
                            // becomes "12345.jpg", and a video with extension "mp4" becomes
                            // "12345.mp4".
                            String path = data.ownerName;
                            int start = path.lastIndexOf("/");
                            if (start >= 0) {
                                data.title = path.substring(start + 1);
                                if (pi.videoFlag == 1) {
                                    String sufix = "." + pi.extension;
                                    data.title = data.title.replace(".dat", sufix);
                                } else {
                                    data.title = data.title.replace(".dat", ".jpg");
                                }
                            }
                            File file = new File(path);
                            if (file.exists()) {
                                try {
                                    FileInputStream inputStream = new FileInputStream(file);
                                    // docId holds the byte count FileInputStream.available()
                                    // reports for the file; a read error leaves it unset.
                                    data.docId = inputStream.available();
                                    inputStream.close();
                                } catch (Exception e) {
                                }
                            }
                            docList.add(data);
                        }
                        if (docList.size() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("openModule", 1);
                            bundle.putInt("operation", 3);
                            bundle.putParcelableArrayList("datas", docList);
                            dropboxIntent.setClass(AlbumDataListActivity.this, SyveViaFolderActivity.class);
                            dropboxIntent.putExtras(bundle);
                            AlbumDataListActivity.this.startActivity(dropboxIntent);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 删除之前监听
     */
    public class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Position 0 of the delete menu runs the delete; position 1, cancel, does nothing.
            switch (which) {
                case 0:
                    runDeleteSelectedFiles();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returned by VideoUtil.recordVideo; request 6 prefers file over uri when both are present.
     */
    public static class VideoCaptureTarget {
        public Uri uri;
        public File file;
    }
}
