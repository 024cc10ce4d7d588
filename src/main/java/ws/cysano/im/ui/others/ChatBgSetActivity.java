/*
 * Lets the user choose a chat background from a recommended set, the system gallery, an in-app
 * album or the camera, and previews the current one. It runs in two modes. When the launching
 * intent carries a "bgPath" extra, returnsResult is set and each chosen path is handed back
 * through setResult. Otherwise gallery and camera picks are written to the current user's chat
 * settings through ChatSettingsDao, and the previous background file is deleted. Picker results
 * arrive in onActivityResult, and the preview is redrawn in onWindowFocusChanged after onResume
 * has flagged needRefresh following a stop. File-based images are decoded off the main thread by
 * BitmapLoadTask through decodeBgBitmap.
 */
package ws.cysano.im.ui.others;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.config.AppPaths;
import app.core2.AppSession;
import app.data.NumberInfo;
import app.db2.ChatSettingsDao;
import app.core3.ScreenLockManager;
import app.permission.PermissionManager;
import app.premium.FeatureGate;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.storage.MediaPathBuilder;
import app.chat.support.PhotoUtil;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatBgSetActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout recommendLayout;
    public RelativeLayout sysAlbumLayout;
    public RelativeLayout albumLayout;
    public RelativeLayout cameraLayout;

    public RecyclingImageView bgImageView;
    public ImageView deleteButton;
    /**
     * Shared by the recommended picker and the in-app album, so results from both are handled by
     * the same branch in onActivityResult.
     */
    private final int REQUEST_CODE_FOR_RECOMMEND_PHOTO = 1;
    /**
     * Camera request code; when the result comes back, the capture target is read from tempBg.
     */
    public final int REQUEST_CODE_TAKE_PHOTO = 0xffee;
    private final int REQUEST_CODE_PICK_PHOTO = 10;
    /**
     * stopped starts true, so the first onResume sets needRefresh and the first focus change draws
     * the preview.
     */
    public boolean needRefresh = false;
    public boolean stopped = true;
    /**
     * Holds the caller's path in result mode and is updated as picks arrive; in settings mode the
     * preview reads the stored label instead.
     */
    public String bgPath = null;
    /**
     * Set by openCamera before the camera app starts and read when its result returns; its
     * encryptedPath becomes the new background path.
     */
    public MediaPathBuilder tempBg = null;
    /**
     * Shorter and longer display edges from measureScreen, used as bounds when saving camera shots
     * and loading gallery picks.
     */
    public int screenMinSize = 0;
    public int screenMaxSize = 0;
    /**
     * Last resolved gallery pick; decodeBgBitmap compares its path to decide whether to load
     * through the pick's URI.
     */
    public PicPathSysBean selectedPic = null;
    /**
     * True only when onCreate finds a non-null "bgPath" extra in the launching intent.
     */
    public Boolean returnsResult = false;

    /**
     * Orders the two display edges independent of orientation, e.g. a 1920x1080 landscape display
     * gives min 1080 and max 1920.
     */
    private void measureScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        if (screenHeight < screenWidth) {
            screenMinSize = screenHeight;
            screenMaxSize = screenWidth;
        } else {
            screenMinSize = screenWidth;
            screenMaxSize = screenHeight;
        }
    }

    private void initViews() {
        // Sizes are measured first so they are ready before any picker or camera result uses them.
        measureScreen();
        recommendLayout = (RelativeLayout) findViewById(ResourceIds2.chat_with_recommand_background_button);
        recommendLayout.setOnClickListener(this);
        sysAlbumLayout = (RelativeLayout) findViewById(ResourceIds2.chat_with_local_background_button);
        sysAlbumLayout.setOnClickListener(this);
        albumLayout = (RelativeLayout) findViewById(ResourceIds2.chat_with_local_vault_background_button);
        albumLayout.setOnClickListener(this);
        cameraLayout = (RelativeLayout) findViewById(ResourceIds2.chat_with_camera_background_button);
        cameraLayout.setOnClickListener(this);
        findViewById(ResourceIds2.base_btn_back).setOnClickListener(this);
        bgImageView = (RecyclingImageView) findViewById(ResourceIds2.chat_bg_iv);

        deleteButton = (ImageView) findViewById(ResourceIds2.del_iv);
        // Hidden until onWindowFocusChanged finds a background other than the default.
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_FOR_RECOMMEND_PHOTO) { // from 1
            if (RESULT_OK == resultCode) {
                // The path is forwarded to the caller only when the returned intent actually
                // carries it.
                bgPath = intent.getStringExtra("bgPath");
                if (bgPath != null) {
                    setResult(RESULT_OK, intent);
                }
            }
        }

        if (requestCode == REQUEST_CODE_PICK_PHOTO && resultCode == RESULT_OK) {//from 10
            // Forcing stopped makes the following onResume set needRefresh, so the preview redraws
            // with the new pick.
            stopped = true;
            selectedPic = null;
            // When several items are returned, each is resolved in turn and the last one ends up
            // as selectedPic and bgPath.
            if (intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    selectedPic = PhotoUtil.resolvePicPath(this, uri);
                    bgPath = selectedPic.path;
                }
            } else if (intent.getData() != null) {
                selectedPic = PhotoUtil.resolvePicPath(this, intent.getData());
                bgPath = selectedPic.path;
            }

            if (selectedPic != null) {
                // Copies the pick into the app's background directory and stores or returns the
                // copy's path.
                saveSelectedPic();
            }
        }
        //camera callback ,from 0xffee
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode != RESULT_CANCELED) {
            if (resultCode == RESULT_OK) {
                if (tempBg != null && tempBg != null) {
                    // openCamera cleared this flag before leaving for the camera; it is set back
                    // to true once the capture returns OK.
                    ScreenLockManager.lockInBackground = true;
                    // Passes the screen bounds, the current user id and the capture target to
                    // PhotoUtil before the new path is recorded.
                    PhotoUtil.saveChatBackground(ChatBgSetActivity.this, screenMaxSize, screenMinSize,
                            AppSession.getInstance().getCurrentUserId(), tempBg, true);

                    // Outside result mode, the captured image becomes the stored background and the
                    // previous background file is deleted. Otherwise the new path is handed back
                    // to the caller as the result.
                    if (!returnsResult) {
                        NumberInfo cInfo = ChatSettingsDao.loadSettings(this, AppSession.getInstance().getCurrentUserId());

                        if (cInfo.label != null) {
                            if (new File(cInfo.label).exists()) {
                                FileUtils.deleteFile(new File(cInfo.label));
                            }
                        }
                        // The label holds the background file path; it is replaced together with
                        // resetting count to 0, after the old file is removed.
                        cInfo.count = 0;
                        cInfo.label = tempBg.encryptedPath;
                        ChatSettingsDao.updateBackground(cInfo, this);
                    } else {
                        Intent intent1 = new Intent();
                        intent1.putExtra("bgPath", tempBg.encryptedPath);
                        setResult(RESULT_OK, intent1);
                    }
                    // Updated in both modes; in result mode this is what the preview and the
                    // recommended picker read next.
                    bgPath = tempBg.encryptedPath;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any picker is opened.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == ResourceIds2.base_btn_back) {
            finish();
        } else if (id == ResourceIds2.chat_with_recommand_background_button) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isChatBg", true);
            intent.setClass(this, RecommandPhotoActivity.class);
            intent.putExtras(bundle);
            // Outside result mode the picker is only opened. In result mode, the current path is
            // passed along and the chosen path comes back through onActivityResult.
            if (!returnsResult) {
                startActivity(intent);
            } else {
                intent.putExtra("bgPath", bgPath);
                // The current path is passed along so the picker knows the existing choice; its
                // answer returns under request code 1.
                startActivityForResult(intent, REQUEST_CODE_FOR_RECOMMEND_PHOTO);
            }
        } else if (id == ResourceIds2.chat_with_local_background_button) {
            pickSystemAlbum();
        } else if (id == ResourceIds2.chat_with_local_vault_background_button) {
            // In the app variant where isExCmnApp is true, users without premium features get a
            // non-cancelable dialog instead of the album.
            if (PackageUtil.isExCmnApp(this)) {
                if (!FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showNonCancelableDialog(this);
                    return;
                }
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("albumtype", 2);
            bundle.putBoolean("isChatBg", true);
            intent.setClass(this, VisibleAlbumListActivity.class);
            intent.putExtras(bundle);
            if (!returnsResult) {
                startActivity(intent);
            } else {
                // In result mode the album is asked for a single path and reports back under the
                // same code as the recommended picker.
                intent.putExtra("isSinglePath", true);
                startActivityForResult(intent, REQUEST_CODE_FOR_RECOMMEND_PHOTO);
            }
        } else if (id == ResourceIds2.chat_with_camera_background_button) {
            openCamera();
        }
    }

    private void openCamera() {
        // requestPermissions reports whether the permissions are already held. If they are not,
        // the grant callback calls openCamera again and a denial does nothing. Android 13 and
        // later ask only for the camera, while earlier versions also ask for storage read and
        // write.
        boolean permissionGranted = requestPermissions(
                "ChatBgSetActivityClickCameraBtn",
                "camera",
                true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[]{Manifest.permission.CAMERA}
                        : new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        openCamera();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean shouldOpenSettings) {
                    }
                }
        );
        if (!permissionGranted) {
            return;
        }

        // Cleared before switching to the camera app and restored in onActivityResult after an OK
        // capture.
        ScreenLockManager.lockInBackground = false;
        tempBg = PhotoUtil.callCameraForChatBackground(this, REQUEST_CODE_TAKE_PHOTO);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.layout_chat_bg_set);
        setTitleText(getString(ResourceIds3.background_setting_chat_sm));
        initViews();
        Intent intent = getIntent();
        // A non-null "bgPath" extra switches the screen into result mode and also seeds the
        // preview path.
        if (intent != null) {
            bgPath = intent.getStringExtra("bgPath");
            if (bgPath != null) {
                returnsResult = true;
            }
        } else {
            bgPath = null;
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // needRefresh is raised only when returning from a stop, so plain focus changes while
        // visible do not reload the image.
        if (stopped) {
            needRefresh = true;
            stopped = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In result mode bgPath is previewed. Otherwise the stored label is used, and the default
        // resource name stands in when there are no settings or no label.
        if (needRefresh) {
            bgImageView.setImageDrawable(null);
            bgImageView.setBackgroundDrawable(null);
            String path = bgPath;
            if (!returnsResult) {
                NumberInfo info = ChatSettingsDao.loadSettings(this, AppSession.getInstance().getCurrentUserId());
                if (info != null) {
                    if (info.label == null) {
                        path = "R.drawable.chat_background_01";
                    } else {
                        path = info.label;
                    }
                } else {
                    path = "R.drawable.chat_background_01";
                }
            }

            try {
                // The default name maps straight to the bundled drawable and hides the delete
                // button, returning early.
                if (path.equalsIgnoreCase("R.drawable.chat_background_01")) {
                    bgImageView.setBackgroundResource(ResourceIds.chat_background_01);

                    deleteButton.setVisibility(View.GONE);
                    return;
                } else {
                    boolean builtIn = false;
                    // z runs from 1 to 5, so names ending in 02 through 06 are matched (z=1 gives
                    // "R.drawable.chat_background_02"). These are drawn through BitmapUtils with
                    // 01 as the fallback.
                    for (int z = 1; z < 6; z++) {
                        if (path.equalsIgnoreCase("R.drawable.chat_background_0" + (z + 1))) {
                            BitmapUtils.setViewBackground(bgImageView, path, ResourceIds.chat_background_01);
                            builtIn = true;
                            break;
                        }
                    }
                    if (path.equalsIgnoreCase("R.drawable.chat_background_07")) {
                        bgImageView.setBackgroundResource(ResourceIds.chat_background_07);

                        deleteButton.setVisibility(View.VISIBLE);
                        builtIn = true;
                    }
                    // Any other value is treated as a file path and decoded on a background task.
                    if (!builtIn) {
                        BitmapLoadTask task = new BitmapLoadTask(bgImageView);
                        task.execute(new String[]{path});
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Any non-default path shows the delete button. Tapping it resets the preview to the
            // default, then either returns the default name as the result or resets the stored
            // background.
            if (!path.equalsIgnoreCase("R.drawable.chat_background_01")) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        bgImageView.setImageDrawable(null);
                        bgImageView.setBackgroundResource(ResourceIds.chat_background_01);

                        deleteButton.setVisibility(View.GONE);
                        if (returnsResult) {
                            bgPath = "R.drawable.chat_background_01";
                            Intent intent = new Intent();
                            intent.putExtra("bgPath", bgPath);
                            setResult(RESULT_OK, intent);
                        } else {
                            ChatSettingsDao.resetBackground(ChatBgSetActivity.this, AppSession.getInstance().getCurrentUserId());
                        }
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            needRefresh = false;
        }
    }

    /**
     * Holds the target view only weakly, so a finished activity's view is not kept alive.
     * showBitmap skips a null bitmap or a view that has already been cleared.
     */
    public class BitmapLoadTask extends AsyncTask {
        public final WeakReference imageRef;
        public String path;

        public BitmapLoadTask(ImageView view) {
            imageRef = new WeakReference(view);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return decodeBitmap((String[]) params);
        }

        @Override
        public void onPostExecute(Object object) {
            showBitmap((Bitmap) object);
        }


        /**
         * Runs on the worker thread and delegates to the outer decodeBgBitmap, which sizes the
         * decode from bgImageView.
         */
        public Bitmap decodeBitmap(String... params) {
            path = params[0];
            return decodeBgBitmap(path);
        }

        public void showBitmap(Bitmap bitmap) {
            if (imageRef != null && bitmap != null) {
                ImageView iv = (ImageView) imageRef.get();
                if (iv != null) {
                    iv.setImageBitmap(bitmap);
                }
            }
        }
    }

    public final void pickSystemAlbum() {
        // Same re-entry pattern as openCamera. On Android 13 and later an empty permission list is
        // passed, while earlier versions request storage read and write.
        boolean permissionGranted = requestPermissions(
                "ChatBgSetActivityClickSysAlbums",
                "storage",
                true,
                PermissionManager.isAndroid13OrLater()
                        ? new String[]{}
                        : new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        pickSystemAlbum();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean shouldOpenSettings) {
                    }
                }
        );
        
        if (!permissionGranted) {
            return;
        }

        PhotoUtil.pickImage(this, REQUEST_CODE_PICK_PHOTO);
    }

    /**
     * Needs selectedPic set. The pick is copied into AppPaths.CHAT_BG_DIR under a millisecond
     * timestamp name with ".dat", then decoded, rotated and saved as JPEG in place. It is then
     * saved again under a name 10 ms later and the first file is deleted. For example, a copy at
     * time 1000 is "1000.dat" and the final file is "1010.dat". If the second save fails, the
     * first path is kept.
     */
    public final void saveSelectedPic() {
        String origFilePath = selectedPic.path;

        String origFileP = AppPaths.CHAT_BG_DIR;
        String encryptName = String.valueOf(System.currentTimeMillis());
        File origFolder = new File(origFileP);
        if (!origFolder.exists()) {
            origFolder.mkdirs();
        }
        String origPath = origFileP + encryptName + ".dat";
        File origFile = new File(origFilePath);
        File origFileE = new File(origPath);
        Intent intent = new Intent();
        if (origFile.exists()) {
            try {
                CMTracer.info("", "copy chat background pic file" + origPath);
                FileUtils.copyFile(selectedPic.uri, origFile, origFileE);
                int rotation = BitmapUtil2.readExifRotation(origPath);
                Bitmap bitmap = BitmapUtil2
                        .decodeScaledFile(origPath, AppSession.pageSize,
                                AppSession.totalCount);
                // If decoding fails, the copied file is used unchanged as the background.
                if (bitmap != null) {
                    Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bitmap,
                            rotation);
                    BitmapUtils.saveBitmapAsJpeg(rotateBitmap,
                            origPath);

                    String prevPicPath = origPath;
                    long time = System.currentTimeMillis() + 10;
                    encryptName = String.valueOf(time);
                    origPath = origFileP + encryptName
                            + ".dat";
                    boolean saveFlag = BitmapUtils.saveBitmapAsJpeg(rotateBitmap, origPath);
                    if (saveFlag) {
                        File delFile = new File(prevPicPath);
                        delFile.delete();
                    } else {
                        origPath = prevPicPath;
                    }
                    PhotoUtil.recycleBitmap(bitmap);
                }
                // Result mode hands the new path back; settings mode deletes the old background
                // file and stores the new path with count reset to 0.
                if (returnsResult) {
                    intent.putExtra("bgPath", origPath);
                    setResult(RESULT_OK, intent);
                } else {
                    NumberInfo cInfo = ChatSettingsDao.loadSettings(this, AppSession.getInstance().getCurrentUserId());

                    if (cInfo.label != null) {
                        if (new File(cInfo.label).exists()) {
                            FileUtils.deleteFile(new File(cInfo.label));
                        }
                    }
                    cInfo.count = 0;
                    cInfo.label = origPath;
                    ChatSettingsDao.updateBackground(cInfo, this);
                }

            } catch (Exception e) {
                // Any exception is only printed, so whatever was not yet done when it occurred is
                // skipped.
                e.printStackTrace();
            }
        } else {
            // A source file that no longer exists only produces a toast.
            ToastUtil.showToastRes(this, ResourceIds3.media_file_not_exist);
        }
    }

    /**
     * Decodes in two passes. The first reads only the bounds, and the second decodes with a sample
     * size from ratioSampleSize against the preview's current size, clamped to at least 1. RGB_565
     * uses 2 bytes per pixel instead of 4.
     */
    public Bitmap decodeBgBitmap(String bgPath) {
        Bitmap bmpTemp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            FileInputStream in = new FileInputStream(bgPath);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            File oriFile = new File(bgPath);

            BitmapUtil2.readExifRotation(bgPath);

            options.inJustDecodeBounds = false;
            int ratio = BitmapUtil2.ratioSampleSize(options.outWidth,
                    options.outHeight, bgImageView.getWidth(), bgImageView.getHeight());
            if (ratio <= 0) {
                ratio = 1;
            }
            options.inSampleSize = ratio;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // When the path is the picture picked from the system album, it is loaded from its URI
            // within the screen bounds instead of from the options set up here.
            if (selectedPic != null && bgPath.equals(selectedPic.path)) {
                bmpTemp = PhotoUtil.loadBitmapFromUri(screenMaxSize, screenMinSize, selectedPic.path, selectedPic.uri);
            } else {
                in = new FileInputStream(oriFile);
                try {
                    bmpTemp = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves bmpTemp null; showBitmap then leaves the preview
            // empty.
            e.printStackTrace();
        }

        if (bmpTemp != null) {

            return bmpTemp;
        }

        return null;
    }
}
