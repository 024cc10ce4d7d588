/*
 * Lets the user choose the lock-screen background from bundled pictures, from gallery picks, or
 * through the private-album screen, and shows the current choice. The stored list comes from
 * LockScreenTable. onResume calls refreshItems only while needsReload is set; onStop and a gallery
 * result both set it. refreshItems builds the views and sets bitmapLoadPending, and
 * onWindowFocusChanged then decodes the images on a background thread and hands them back through
 * uiHandler. When the first stored entry has type 3, a single album preview with a count replaces
 * the strip of pictures. Gallery picks are copied into AppPaths.lockScreenDir and replace the
 * earlier entries.
 */
package ws.cysano.im.ui.others;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.applock.AppLockManager;
import app.bitmap.RecycledBitmapHolder;
import app.config.AppPaths;
import app.db2.LockScreenTable;
import app.guide2.GuideManager;
import app.permission.PermissionManager;
import app.chat.support.PhotoUtil;
import app.premium.FeatureGate;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringRes;
import resources.ViewIds;
import app.util.BitmapUtil;
import app.util.BitmapUtils;
import app.util.FileUtils;
import util.LogTracer;
import util.SampleSizeCalculator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.view.BaseActivity;

public class LockScreenSetActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "LockScreenSetActivity";

    public RelativeLayout rcRecommendLayout; // 程序自带的图片
    public RelativeLayout galleryLayout; // 从相册选取
    public RelativeLayout lockPhotoLayout; // 相册锁中图片

    public LinearLayout picContainer; // 铺放图片的容器
    public RelativeLayout singlePicLayout;

    public RelativeLayout addPicLayout; 
    public LinearLayout bottomBar;

    /**
     * Raw list of LockScreenData rows, reassigned on each refreshItems. It stays null until
     * refreshItems runs. onWindowFocusChanged reads it only after bitmapLoadPending is true, and
     * bitmapLoadPending is only set inside refreshItems after the list is loaded.
     */
    public ArrayList lockScreenItems;

    /**
     * Holds the most recent drawable built by the decode thread; each posted task keeps its own
     * copy of the reference.
     */
    public Drawable pendingDrawable;
    /**
     * Set by refreshItems once item views exist and cleared by onWindowFocusChanged after decoding
     * starts. Waiting for window focus means the image views have been measured, so their width
     * and height can size the decode.
     */
    public boolean bitmapLoadPending = false;
    // reload the list on the next onResume
    public boolean needsReload = true;
    /**
     * Handler with no looper argument, built with the activity on the main thread, so its messages
     * run where views may be touched. A message with what 1 fills child arg1 of picContainer. A
     * message with what 2 fills the single preview.
     */
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1: // quick setting list
                    Drawable bitmap = (Drawable) msg.obj;
                    int which = msg.arg1;
                    // getChildAt returns null for an index outside the current children, for
                    // example after an item was deleted, so the null check skips such a message.
                    RelativeLayout viewItemLayout = (RelativeLayout) picContainer.getChildAt(which);
                    if (viewItemLayout != null) {
                        LogTracer.info(LOG_TAG, "show bitmap");
                        RecyclingImageView picView = (RecyclingImageView) viewItemLayout.findViewById(ViewIds.itemPicView);
                        picView.setImageDrawable(bitmap);
                    }
                    break;
                case 2: // single view
                    Drawable drawable = (Drawable) msg.obj;
                    // Skipped while the activity is finishing, so a late result from the loader
                    // thread does not touch a closing screen.
                    if (singlePicLayout != null && !LockScreenSetActivity.this.isFinishing()) {
                        RecyclingImageView singlePicView = (RecyclingImageView) singlePicLayout.findViewById(ViewIds.singlePicView);
                        if (singlePicView != null) {
                            singlePicView.setImageDrawable(drawable);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.lockScreenSetLayout);
        findViewById(ViewIds.backButton).setOnClickListener(this);

        setTitleText(getString(StringRes.lockScreenSetTitle));
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the whole stored set. The list is read before the table is cleared, because the
     * file paths are no longer available afterwards. Only types 2 and 4 own files on disk; the
     * other entries point at bundled resources or media-store rows, so nothing is deleted for
     * them.
     */
    private void deleteTempPics() {
        // 1. get the temp pic path from table
        ArrayList list = LockScreenTable.getLockScreenList(this);
        // 2. delete data in table
        LockScreenTable.clearLockScreen(this);
        // 3. delete the pics
        for (Object anAList : list) {
            LockScreenData data = (LockScreenData) anAList;
            if (data.type == 2 || data.type == 4) {
                FileUtils.deleteFile(new File(data.path));
            }
        }
    }

    /**
     * Caches the option rows and containers used by refreshItems; the back button is wired in
     * onCreate.
     */
    private void initViews() {
        // 程序自带图片
        rcRecommendLayout = (RelativeLayout) findViewById(ViewIds.recommendPicLayout);
        rcRecommendLayout.setOnClickListener(this);
        // 从相册选取
        galleryLayout = (RelativeLayout) findViewById(ViewIds.galleryPicLayout);
        galleryLayout.setOnClickListener(this);
        // 从私密相册选取
        lockPhotoLayout = (RelativeLayout) findViewById(ViewIds.lockPhotoPicLayout);
        lockPhotoLayout.setOnClickListener(this);

        picContainer = (LinearLayout) findViewById(ViewIds.picContainer);
        singlePicLayout = (RelativeLayout) findViewById(ViewIds.singlePicLayout);

        addPicLayout =(RelativeLayout)findViewById(ViewIds.addPicLayout);

        bottomBar = (LinearLayout) findViewById(ViewIds.bottomBar);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 is the one pickImage passes to PhotoUtil.pickImages. needsReload is set first so
        // that the onResume that follows the result rebuilds the list. A multi-select arrives as
        // ClipData and is preferred over the single getData Uri.
        if (requestCode == 10) { // 相册返回
            if (resultCode == RESULT_OK) {
                needsReload = true;
                ArrayList<PicPathSysBean> mSelectedIds = new ArrayList<PicPathSysBean>();
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        mSelectedIds.add(PhotoUtil.resolvePicPath(this, uri));
                    }
                } else if (data.getData() != null) {
                    Uri selectedImageUri = data.getData();
                    mSelectedIds.add(PhotoUtil.resolvePicPath(this, selectedImageUri));
                }

                // Nothing resolved means the stored list is left as it is, though it is still
                // reloaded on resume.
                if (mSelectedIds.isEmpty()) {
                    return;
                }
                copyPicsIn(mSelectedIds);
            }
        } else if (requestCode == 11) { // 返回私密相册
            if (resultCode == RESULT_OK) {
                pickImage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ViewIds.backButton) {
            finish();
        } else if (id == ViewIds.recommendPicLayout) {
            // 程序自带图片
            Intent intent = new Intent();
            Bundle bd = new Bundle();
            bd.putBoolean("isChatBg", false);
            intent.setClass( this, RecommandPhotoActivity.class);
            intent.putExtras(bd);
            startActivity(intent);
        } else if (id == ViewIds.galleryPicLayout) {
            // 相册选取
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B3", this);
            } else {
                pickImage();
            }
        } else if (id == ViewIds.lockPhotoPicLayout) {
            // 私密相册选取
            if (!FeatureGate.hasPremiumFeatures()) {
                GuideManager.startPremiumGuide("B3", this);
            } else {
                Intent intent = new Intent();
                Bundle bd = new Bundle();
                bd.putBoolean("checktype", false);
                intent.setClass( this, LockScreenPhotoActivity.class);
                intent.putExtras(bd);
                startActivityForResult(intent, 11);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // needsReload starts true, so the first resume builds the list. onStop sets it again, so
        // returning from any other screen rebuilds it. The storage permission check runs on every
        // resume.
        if (needsReload) {
            refreshItems();
            needsReload = false;
        }
        checkStoragePermission();
    }

    @Override
    public void onStop() {
        needsReload = true;
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The first entry decides the layout, matching the branch refreshItems took. The children
        // of picContainer are copied into a list on the main thread before the worker starts.
        if (bitmapLoadPending && lockScreenItems.size() != 0) {
            LockScreenData ld = (LockScreenData) lockScreenItems.get(0);
            if (ld.type != 3) {
                // Decoding runs off the main thread. Each result is posted to uiHandler with its
                // image view.
                final ArrayList<View> items = new ArrayList<View>();
                for (int i = 0; i < picContainer.getChildCount(); i++) {
                    items.add(picContainer.getChildAt(i));
                }
                new Thread() {
                    public void run() {
                        for (int i = 0; i < items.size(); i++) {
                            RelativeLayout item = (RelativeLayout) items.get(i);
                            RecyclingImageView picView = (RecyclingImageView) item.findViewById(ViewIds.itemPicView);
                            // Each image view carries the LockScreenData that refreshItems
                            // attached to it.
                            LockScreenData data = (LockScreenData) picView.getTag();
                            Bitmap bitmap = null;

                            // Types 2 and 4 are files, decoded sampled down to the view's measured
                            // size.
                            if (data.type == 2 || data.type == 4) {
                                bitmap = BitmapUtils.decodeSampledFile(data.path, picView.getWidth(), picView.getHeight());
                            } else {
                                // default lock screen
                                Resources res = getResources();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                try {
                                    InputStream src = null;
                                    // The stored path names one of six bundled pictures and is
                                    // matched case-insensitively. Any other text falls back to the
                                    // sixth picture. The chosen id is written back onto the data
                                    // object.
                                    if (data.path.equalsIgnoreCase("R.drawable.lockout_1")) {
                                        src = res.openRawResource(ResourceIds.lockout1);
                                        data.resourceId = ResourceIds.lockout1;
                                    } else if (data.path.equalsIgnoreCase("R.drawable.lockout_2")) {
                                        src = res.openRawResource(ResourceIds.lockout2);
                                        data.resourceId = ResourceIds.lockout2;
                                    } else if (data.path.equalsIgnoreCase("R.drawable.lockout_3")) {
                                        src = res.openRawResource(ResourceIds.lockout3);
                                        data.resourceId = ResourceIds.lockout3;
                                    } else if (data.path.equalsIgnoreCase("R.drawable.lockout_4")) {
                                        src = res.openRawResource(ResourceIds.lockout4);
                                        data.resourceId = ResourceIds.lockout4;
                                    } else if (data.path.equalsIgnoreCase("R.drawable.lockout_5")) {
                                        src = res.openRawResource(ResourceIds.lockout5);
                                        data.resourceId = ResourceIds.lockout5;
                                    } else if (data.path.equalsIgnoreCase("R.drawable.lockout_6")) {
                                        src = res.openRawResource(ResourceIds.lockout6);
                                        data.resourceId = ResourceIds.lockout6;
                                    } else {
                                        src = res.openRawResource(ResourceIds.lockout6);
                                        data.resourceId = ResourceIds.lockout6;
                                    }

                                    // With inJustDecodeBounds set, this pass only fills outWidth
                                    // and outHeight. The stream is closed, and the real load uses
                                    // a sample size taken from those bounds and the view size. A
                                    // result of zero or less is clamped to 1, meaning full size.
                                    BitmapFactory.decodeStream(src, null, options);
                                    src.close();

                                    int width = options.outWidth;
                                    int height = options.outHeight;

                                    int scale = SampleSizeCalculator.ratioSampleSize(width, height, picView.getWidth(), picView.getHeight());
                                    if (scale <= 0) {
                                        scale = 1;
                                    }

                                    bitmap = AppLockManager.loadSampledBitmap(LockScreenSetActivity.this, data.resourceId, scale);

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            }

                            if (bitmap != null) {
                                // The field is overwritten for every item; each posted task
                                // carries its own reference.
                                pendingDrawable = new BitmapDrawable(bitmap);

                                final RecyclingImageView target = picView;
                                final Drawable drawable = pendingDrawable;
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        target.setImageDrawable(drawable);
                                    }
                                });
                            }
                        }
                    }
                }.start();
            } else {
                loadSinglePreview();
            }

            // Cleared so that later focus changes do not decode again until refreshItems runs.
            bitmapLoadPending = false;
        }
    }

    /**
     * For each source file that exists, the file is copied to lockScreenDir as the current time in
     * milliseconds plus ".dat". A type 2 row is then saved with that time prefix as bucketId. A
     * missing source is skipped. A failed copy deletes the partial target and moves on without a
     * row.
     */
    public final void copyPicsIn(ArrayList picList) {
        LockScreenData data;
        boolean isFirstIn = true;
        for (Object aPicList : picList) {
            PicPathSysBean picSysBean = (PicPathSysBean) aPicList;
            String sourcePath = picSysBean.path;
            String filePrefix = String.valueOf(System.currentTimeMillis());
            File tempDirFile = new File(AppPaths.lockScreenDir);
            String destPath = "";
            if (!tempDirFile.exists()) {
                tempDirFile.mkdirs();
            }
            // setting the copy path
            destPath = AppPaths.lockScreenDir + filePrefix + ".dat";

            File sourceFile = new File(sourcePath);
            File destFile = new File(destPath);
            if (sourceFile.exists()) {
                try {
                    LogTracer.info(LOG_TAG, "copy lockscreen pic file" + destPath);
                    FileUtils.copyFile(picSysBean.name, sourceFile, destFile);
                    // if first in, delete original data
                    if (isFirstIn) {

                        // The old set is cleared only after the first copy succeeds, so the
                        // previous lock screens survive if every copy fails. The new file has no
                        // row yet, so deleteTempPics leaves it alone.
                        deleteTempPics();
                        isFirstIn = false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FileUtils.deleteFile(destFile);
                    continue;
                }

                data = new LockScreenData();
                data.type = 2;
                data.bucketId = filePrefix;
                data.path = destPath;
                LockScreenTable.saveLockScreen(data, this);
            }
        }
    }

    // load the bitmap into ui sync
    public final void refreshItems() {
        // An empty table returns early and leaves the views as laid out. Otherwise only the first
        // entry is checked: type 3 shows the single album preview, and any other type shows the
        // picture strip.
        lockScreenItems = LockScreenTable.getLockScreenList(this);

        int count = lockScreenItems.size();

        if (count == 0) {
            return;
        } else {
            LockScreenData lsd = (LockScreenData) lockScreenItems.get(0);
            if (lsd.type != 3) {
                // multi size
                addPicLayout.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                singlePicLayout.setVisibility(View.GONE);

                picContainer.removeAllViews();

                RelativeLayout viewItemLayout;
                // A type 1 first entry with no path resets the table to the default pictures
                // before the views are built.
                if (lsd.type == 1 && lsd.path == null) {
                    // clear the dirty data and set the default data
                    LockScreenTable.clearLockScreen(this);
                    LockScreenTable.insertDefaultLockScreens(this);
                    lockScreenItems = LockScreenTable.getLockScreenList(this);
                }
                RecyclingImageView picView;
                ImageView deleteView;
                for (int i = 0; i < lockScreenItems.size(); i++) {
                    LockScreenData lockScreenData = (LockScreenData) lockScreenItems.get(i);
                    viewItemLayout = (RelativeLayout) LayoutInflater.from(this).inflate(LayoutIds.lockScreenItemLayout, picContainer, false);
                    picContainer.addView(viewItemLayout);
                    picView = (RecyclingImageView) viewItemLayout.findViewById(ViewIds.itemPicView);
                    deleteView = (ImageView) viewItemLayout.findViewById(ViewIds.itemDeleteView);
                    // A lone entry gets no delete button, so the list can never be emptied from
                    // here.
                    if (lockScreenItems.size() == 1) {
                        deleteView.setVisibility(View.GONE);
                    }
                    picView.setTag(lockScreenData);
                    deleteView.setTag(lockScreenData);
                    bitmapLoadPending = true;
                    // Removes the row from the list and the table, deletes the file for types 2
                    // and 4, and removes the item view. When one entry remains, every remaining
                    // delete button is hidden.
                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LockScreenData ld = (LockScreenData) v.getTag();
                            lockScreenItems.remove(ld);
                            LockScreenTable.deleteLockScreen(ld.id, LockScreenSetActivity.this);
                            if (ld.type == 2 || ld.type == 4) {
                                FileUtils.deleteFile(new File(ld.path));
                            }

                            picContainer.removeView((View) v.getParent());
                            if (lockScreenItems.size() == 1) {
                                // don't deleteable the last one.
                                for (int i = 0; i < picContainer.getChildCount(); i++) {
                                    RelativeLayout item = (RelativeLayout) picContainer.getChildAt(i);
                                    ImageView deleteImageView = (ImageView) item.findViewById(ViewIds.itemDeleteView);
                                    deleteImageView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });

                }
            } else {
                // single lock screen image
                addPicLayout.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                singlePicLayout.setVisibility(View.VISIBLE);
                String bucketName = null;
                // check the photo whether exit
                LockScreenData data = (LockScreenData) lockScreenItems.get(0);
                Cursor cursor;
                RecyclingImageView singlePicView = (RecyclingImageView) singlePicLayout.findViewById(ViewIds.singlePicView);
                TextView singlePicTextView = (TextView) singlePicLayout.findViewById(ViewIds.singlePicText);
                ImageView singleDeleteView = (ImageView) singlePicLayout.findViewById(ViewIds.singleDeleteView);

                try {
                    // Looks up media-store images whose BUCKET_ID equals the stored bucketId,
                    // newest _id first. An exception, such as a missing permission, leaves cursor
                    // null. In that case the label is not set and data keeps its stored path.
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{ String.valueOf(data.bucketId) }, "_id desc");
                } catch (Exception ex) {
                    LogTracer.info(LOG_TAG, "permission err:" + ex.getLocalizedMessage());
                    cursor = null;
                }
                // Resets to the default pictures and rebuilds the views. Window focus does not
                // change on its own here, so onWindowFocusChanged(true) is called after 500 ms to
                // start the decode that refreshItems made pending.
                singleDeleteView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LockScreenTable.clearLockScreen(LockScreenSetActivity.this);
                        // set the default pictures
                        LockScreenTable.insertDefaultLockScreens(LockScreenSetActivity.this);
                        refreshItems();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                onWindowFocusChanged(true);
                            }
                        }, 500);
                    }
                });

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // set the data which can be use to get the bitmap
                    while (!cursor.isAfterLast()) {
                        data.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        data.imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        break;
                    }
                    int totalCount = cursor.getCount();
                    // showing limit 32
                    if (totalCount > 32) {
                        totalCount = 32;
                    }
                    singlePicTextView.setText(bucketName + " (" + totalCount + ")");
                }
                if (cursor != null) {
                    cursor.close();
                }

                singlePicView.setTag(data);
                bitmapLoadPending = true;
            }
        }
    }

    // choose pic
    public final void pickImage() {
        PhotoUtil.pickImages(this, 10);
    }

    /**
     * Runs on its own thread and reads the first entry. An imageId of 0 means no media-store id
     * was resolved, so the Uri is derived from the path; otherwise it is built from the id. A null
     * bitmap falls back to the default lock image before the result is sent as message 2.
     */
    public final void loadSinglePreview() {
        new Thread() {
            public void run() {
                LockScreenData data = (LockScreenData) lockScreenItems.get(0);
                try {
                    Uri photoUri;
                    int imageId = data.imageId;
                    if (imageId == 0) {
                        // 外部从相册中选取
                        photoUri = BitmapUtil.getImageUriByPath(data.path);
                    } else {
                        photoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                    }

                    Bitmap bitmap = BitmapUtil.loadScaledBitmap(LockScreenSetActivity.this, photoUri);
                    if (bitmap == null) // can't find the pic
                        bitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.defaultLockImage);
                    if (bitmap != null) {
                        RecycledBitmapHolder recycleHolder = new RecycledBitmapHolder(null, bitmap);
                        Message msg = uiHandler.obtainMessage();
                        msg.what = 2;
                        msg.obj = recycleHolder;
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * 检测storage权限
     *
     */
    public final void checkStoragePermission() {
        // Returns at once on Android 13 and later. Both callbacks are empty, so granting or
        // denying does not change this screen.
        if (PermissionManager.isAndroid13OrLater()) {
            return;
        }
        requestPermissions(LOG_TAG,
                "storage",
                true, //isDangerous 危险权限
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,/*读SD*/
                        Manifest.permission.WRITE_EXTERNAL_STORAGE /*写SD*/
                }, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult permissionResult) {
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult permissionResult, boolean userPermanentlyDenied) {

                    }
                });
    }

}
