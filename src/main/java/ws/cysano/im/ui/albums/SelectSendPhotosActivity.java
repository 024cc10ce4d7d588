/*
 * Shows a grid of photos and lets the user pick some, either from AlbumData entries listed for
 * albumId (modes 2, 4 and 5) or from device images held as VisibleAlbumData (modes 1 and 3), with
 * the mode taken from the "selecttype" extra. Picks live in selectedItems, keyed by item id.
 * toggleSelection enforces each mode's cap and updates the title and bottom bar, while GridAdapter
 * mirrors the picks per row in checkedStates. The bottom bar checks that the files exist and
 * returns the picked list through setResult. In mode 5 it instead copies the picks into lock
 * screen storage on a worker thread, which posts to handler to finish. Device images load on a
 * background thread and reach the adapter through a handler message; album entries load
 * synchronously on every onStart.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.AlbumDataTable;
import app.db2.LockScreenTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.util.LoadingDialog;
import app.util.ClickGuard;
import app.util.BitmapUtils;
import app.util.FileUtils;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.dialog2.MessageDialog;
import ws.cysano.im.R;
import imageloader.ImageLoader;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

import app.config.AppPaths;

/**
 * 从其他的地方发送，选择的界面
 */
public class SelectSendPhotosActivity extends BaseActivity implements View.OnClickListener {
    public GridAdapter adapter;
    public GridView gridView;
    /**
     * AlbumData entries for modes 2, 4 and 5, indexed by grid position; replaced by loadAlbums on
     * every onStart.
     */
    public ArrayList albumList;
    /**
     * VisibleAlbumData entries for modes 1 and 3. A worker thread in loadVisibleAlbums assigns
     * this list, and the adapter receives it only when handler processes albumsLoadedWhat.
     */
    public ArrayList visibleAlbums;
    /**
     * Rebuilt by hasMissingHiddenFile and isHiddenAlbumUnavailable and serialized into the result,
     * so one of them must run just before the result is set.
     */
    public ArrayList selectedAlbums;
    /**
     * Rebuilt by hasMissingVisibleFile and isVisibleAlbumUnavailable and serialized into the
     * result the same way as selectedAlbums.
     */
    public ArrayList selectedVisibleAlbums;
    /**
     * Set once in onCreate. Without intent extras it stays 0, no mode branch anywhere in this
     * class matches, and the grid stays empty.
     */
    public int selectType; // 1 系统相册发送照片 2 默认隐藏相册中发送照片
                           // 3，带密码系统相册发送照片
                           // 4，带密码隐藏相册发送照片
                           // 5，从锁屏页面发送图片

    public int currentCount; // 已经在密码相册和锁屏的相册中的显示的照片数量

    /**
     * Set by updateGridColumns; getView sizes every thumbnail square to shortEdge / 4 - 5 pixels.
     */
    public int shortEdge; // 屏幕短边
    public int longEdge; // 屏幕长边

    public TextView titleView;
    public RelativeLayout bottomBar;
    public String albumId;
    public LoadingDialog loadingDialog;
    /**
     * The first export thread that runs clears this flag and nothing sets it back, so any later
     * export thread skips the copy and only posts lockScreenDoneWhat.
     */
    public boolean idle = true;
    /**
     * Message codes that worker threads post to handler; handleMessage switches on them, so they
     * must stay distinct.
     */
    public final int lockScreenDoneWhat = 3;
    public final int albumsLoadedWhat = 4;

    /**
     * Values are AlbumData or VisibleAlbumData depending on selectType, keyed by their id field.
     */
    public HashMap selectedItems = new HashMap();

    /**
     * Binds the title, bottom bar and grid for the current selectType, so it must run after
     * onCreate has read the mode from the intent.
     */
    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        String str = getString(R.string.savephoto);
        titleView.setText(str);
        bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
        bottomBar.setOnClickListener(this);
        // Modes 1 and 2 keep the bottom bar hidden until toggleSelection stores a pick; modes 3 to
        // 5 show it from the start.
        switch (selectType) {
            case 2: // 默认隐藏相册中的发送逻辑
            case 1: // 系统相册中的发送逻辑
                str = getResources().getString(R.string.savephoto);
                titleView.setText(str);
                bottomBar.setVisibility(View.GONE);
                break;
            case 3: // 加密相册的系统相册中的逻辑
            case 4: // 加密相册的隐藏相册中的逻辑
            case 5: // 锁屏相册中的发送逻辑
                str = getResources().getString(R.string.selectSysPhoto);
                titleView.setText(str);
                bottomBar.setVisibility(View.VISIBLE);
                break;
        }
        gridView = (GridView) findViewById(R.id.photo_grid);
        // The adapter starts without items; loadAlbums or the albumsLoadedWhat message fills it
        // later.
        adapter = new GridAdapter(this);
        gridView.setAdapter(adapter);
    }

    /**
     * 是否有隐藏的照片已经不存在
     * 
     * @return
     */
    private boolean hasMissingHiddenFile() {
        // Builds selectedAlbums from scratch in HashMap order. Each entry is added before its file
        // is tested, and the loop stops at the first missing file, so on true the list is partial.
        // Callers use the list only on false. An empty selection returns false with an empty list.
        selectedAlbums = new ArrayList();
        for (Iterator<?> it = selectedItems.entrySet().iterator(); it.hasNext();) {
            Map.Entry msEntry = (Map.Entry) it.next();
            // Every value is cast to AlbumData, so this is called only from modes 2 and 4, where
            // the map holds AlbumData.
            AlbumData album = (AlbumData) msEntry.getValue();
            String path = album.imageUrl;
            selectedAlbums.add(album);

            File file = new File(path);
            boolean isExist = file.exists();
            if (!isExist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first selected entry whose id equals key is checked. Returns false if its file
     * exists, and true if the file is missing or no entry matches. selectedAlbums ends up holding
     * at most that one entry.
     */
    public final boolean isHiddenAlbumUnavailable(int key) {
        selectedAlbums = new ArrayList();
        for (Iterator<?> it = selectedItems.entrySet().iterator(); it.hasNext();) {
            Map.Entry msEntry = (Map.Entry) it.next();
            AlbumData album = (AlbumData) msEntry.getValue();
            if (album.id != key) {
                continue;
            }
            String path = album.imageUrl;
            selectedAlbums.add(album);

            File file = new File(path);
            boolean isExist = file.exists();
            if (isExist) {
                return false;
            }

            return true;
        }
        return true;
    }

    /**
     * Same check as hasMissingHiddenFile but for VisibleAlbumData in modes 1 and 3. It rebuilds
     * selectedVisibleAlbums and returns true at the first selected path whose file is missing,
     * leaving the list partial at that point. It returns false for an empty selection.
     */
    public final boolean hasMissingVisibleFile() {
        selectedVisibleAlbums = new ArrayList();
        for (Iterator<?> it = selectedItems.entrySet().iterator(); it.hasNext();) {
            Map.Entry msEntry = (Map.Entry) it.next();
            VisibleAlbumData album = (VisibleAlbumData) msEntry.getValue();
            selectedVisibleAlbums.add(album);

            String path = album.path;
            File file = new File(path);
            boolean isExist = file.exists();
            if (!isExist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first selected entry whose id equals key. It returns false only when that entry
     * exists and its path is on disk. It returns true when the file is gone or no entry matches.
     * Afterwards selectedVisibleAlbums holds at most that one entry.
     */
    public final boolean isVisibleAlbumUnavailable(int key) {
        selectedVisibleAlbums = new ArrayList();
        for (Iterator<?> it = selectedItems.entrySet().iterator(); it.hasNext();) {
            Map.Entry msEntry = (Map.Entry) it.next();
            VisibleAlbumData album = (VisibleAlbumData) msEntry.getValue();
            if (album.id != key) {
                continue;
            }
            selectedVisibleAlbums.add(album);

            String path = album.path;
            File file = new File(path);
            boolean isExist = file.exists();
            if (isExist) {
                return false;
            }

            return true;
        }
        return true;

    }

    /**
     * Records the display's short and long edges and sets the column count. Portrait always uses 4
     * columns. Landscape fits as many cells of width shortEdge / 4 - 5 as the long edge holds.
     */
    private void updateGridColumns() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int columns = 4; // default will be portrait
        if (width > height) {// landscape
            shortEdge = display.getHeight();
            longEdge = display.getWidth();
            // Example: a 1920x1080 landscape display gives 1080 / 4 - 5 = 265, and 1920 / 265 = 7
            // columns after integer division.
            columns = longEdge / (shortEdge / 4 - 5);
        } else {
            shortEdge = display.getWidth();
            longEdge = display.getHeight();
        }

        gridView.setNumColumns(columns);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::finish);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_select_send_photos);
        findViewById(R.id.et_public_title_right).setOnClickListener(this);
        String title = getString(R.string.selectPhoto);
        setTitleText(title);
        // Without extras, selectType stays 0 and albumId stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            albumId = bundle.getString("albumId");
            // currentnums is read from the intent itself, not from the bundle. It lowers the caps
            // of modes 3 to 5 (10 - currentCount or 32 - currentCount).
            currentCount = getIntent().getIntExtra("currentnums", 0);
            // Mode 2 is the default, and each matching test below overrides it; an unrecognised
            // string leaves mode 2. Each test calls equals on bundle.getString("selecttype"), so
            // the extras must carry that key.
            selectType = 2;
            if (bundle.getString("selecttype").equals("hidden")) {
                // 如果在主面板隐藏照片那里进去的，就传入hidden
                selectType = 2;
            }
            if (bundle.getString("selecttype").equals("system")) {
                // 如果在主面板系统照片那里进去的，就传入system
                selectType = 1;
            }
            if (bundle.getString("selecttype").equals("passwordsystem")) {
                // 如果是要把系统相册的图片到加密相册中的系统相册--进入时传入passwordsystem，
                selectType = 3;
            }
            if (bundle.getString("selecttype").equals("passwordhidden")) {
                selectType = 4;
            }
            if (bundle.getString("selecttype").equals("lockscrhidden")) {
                // 锁屏相册进入传入lockscrhidden
                selectType = 5;
            }

        }
        // initViews creates gridView, which updateGridColumns then configures, so this order is
        // required.
        initViews();
        updateGridColumns();
    }

    /**
     * Unregisters the activity from the image loader and dismisses a loading dialog that is still
     * showing. The handler checks loadingDialog for null before using it, so a message that
     * arrives later does not touch the cleared field.
     */
    public void onDestroy() {
        super.onDestroy();
        ImageLoader.unregisterActivity(this);
        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 点击每个选项的时候，要进行处理
     * 
     * @param position 当前点击的position位置
     */
    public void toggleSelection(int position) {
        // Map key for the tapped row, taken from the item's id field in the list the mode uses.
        int keyPosition = 0;
        // Limit per mode is 5 for types 1 and 2, 32 minus currentCount for type 5, and 10 minus currentCount for
        // types 3 and 4. For example, currentCount 7 leaves room for 3. With currentCount at 10 or
        // more the limit is zero or below, so every new selection hits the dialog.
        int size = 5;
        switch (selectType) {
            case 3:
            case 4:
                size = (10 - currentCount);
                break;
            case 1:
            case 2:
                size = 5;
                break;
            case 5:
                size = (32 - currentCount);
                break;
        }
        // The map key is the item's id field, not its grid position, so two items sharing an id take
        // one slot.
        switch (selectType) {
            case 2:// 直接存储的相册列表（隐藏相册中那里发送照片）的照片
            case 4:// 密码加密相册中的隐藏相册发送
            case 5: // 锁屏相册中的发送
                keyPosition = ((AlbumData) albumList.get(position)).id;
                break;
            case 1:// 系统相册发送照片---非加密相册中的系统相册
            case 3: // 密码加密相册中的系统相册发送
                keyPosition = ((VisibleAlbumData) visibleAlbums.get(position)).id;
                break;
        }
        // Not yet selected. In modes 3 to 5, a full selection shows the limit dialog and returns
        // without storing anything. Modes 1 and 2 have no dialog here and fall through.
        if (selectedItems.get(keyPosition) == null) {
            // 如果已经选择数量大于最大数量
            if (selectedItems.size() >= size) {
                if ((selectType == 3) || (selectType == 4) || (selectType == 5)) {
                    MessageDialog dialog = new MessageDialog(this);
                    String str = getResources().getString(R.string.max10EncryptPhoto);
                    if (selectType == 5) {
                        str = getResources().getString(R.string.lockpromp);
                    }
                    dialog.setTitle(R.string.vaultdialogtittle);
                    dialog.showMessageText(str);
                    dialog.setExtraButton(R.string.ok, null);
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }
            }
            // In modes 1 and 2 the add also runs at exactly the cap, because 5 <= 5, so a sixth
            // entry could be stored. The adapter prevents that by swallowing touches on unchecked
            // boxes once limitReached is set, and the bottom bar rejects more than 5 with a toast.
            if (selectedItems.size() <= size) {
                switch (selectType) {
                    case 2:// 直接存储的相册列表（隐藏相册中那里发送照片）的照片
                    case 4:// 密码相册隐藏相册中的逻辑
                    case 5:// 锁屏相册中的逻辑
                        selectedItems.put(keyPosition, albumList.get(position));
                        break;
                    case 1:// 系统相册发送照片
                    case 3:// 密码相册系统相册中的逻辑
                        selectedItems.put(keyPosition, visibleAlbums.get(position));
                        break;
                }
            }
            if (selectedItems.size() > 0) {
                switch (selectType) {
                    case 1:// 系统相册发送照片
                    case 2:// 直接存储的相册列表（隐藏相册中那里发送照片）的照片
                        int selitems = 0;
                        // The shown count is clamped to 5. For example, 3 picks show "(3/5)", and
                        // 6 would still show "(5/5)".
                        if (selectedItems.size() <= 5) {
                            selitems = selectedItems.size();
                        } else {
                            selitems = 5;
                        }
                        bottomBar.setVisibility(View.VISIBLE);
                        String selectStr = getResources().getString(R.string.savephoto);
                        titleView.setText(selectStr + " (" + selitems + "/5" + ")");
                        break;
                    case 3:// 密码相册系统相册中的逻辑
                    case 4:// 密码相册隐藏相册中的逻辑
                    case 5:// 锁屏相册中的逻辑

                        bottomBar.setVisibility(View.VISIBLE);
                        String str = getResources().getString(R.string.selectSysPhoto);
                        // Modes 3 to 5 show the raw count with no maximum in the title.
                        titleView.setText(str + " (" + selectedItems.size() + ")");
                        break;
                }

            } else {
                switch (selectType) {
                    case 1:// 系统相册发送照片
                    case 2:// 直接存储的相册列表（隐藏相册中那里发送照片）的照片
                        bottomBar.setVisibility(View.GONE);
                        break;
                }

            }
            // Once the cap is met in modes 1 and 2, limitReached is raised. Unchecked boxes are
            // hidden and their touches blocked the next time rows are bound; no
            // notifyDataSetChanged is issued here.
            if (selectedItems.size() >= size) {
                if (!adapter.isLimitReached()) {
                    switch (selectType) {
                        case 1:// 系统相册发送照片
                        case 2:// 直接存储的相册列表（隐藏相册中那里发送照片）的照片
                            adapter.setLimitReached(true);
                            break;
                    }

                }
            }

        } else { // item in map, it means it has been selected
            // 先清楚把item从map中移出
            if (selectedItems.size() > 0) {
                // Deselect path: the entry is dropped by its id, then the title and bar are
                // refreshed below.
                selectedItems.remove(keyPosition);
            }
            if (selectedItems.size() > 0) {
                switch (selectType) {
                    case 1:// 系统相册发送照片
                    case 2:// 直接存储的相册列表（隐藏相册中那里发送照片）的照片
                        int selitems = 0;
                        if (selectedItems.size() <= 5) {
                            selitems = selectedItems.size();
                        } else {
                            selitems = 5;
                        }
                        bottomBar.setVisibility(View.VISIBLE);
                        String selectStr = getResources().getString(R.string.savephoto);
                        titleView.setText(selectStr + " (" + selitems + "/5" + ")");
                        break;
                    case 5:// 锁屏相册中的逻辑
                    case 3:// 密码加密相册系统相册中的逻辑
                    case 4:// 密码加密相册隐藏相册中的逻辑
                        bottomBar.setVisibility(View.VISIBLE);
                        String str = getResources().getString(R.string.selectSysPhoto);
                        titleView.setText(str + " (" + selectedItems.size() + ")");
                        break;
                }

            } else {
                // With nothing left, modes 3 to 5 keep the bar visible and restore the plain
                // title. Other modes hide the bar and leave the title text as it was.
                switch (selectType) {
                    case 3:// 密码相册系统相册中的逻辑
                    case 4:// 密码相册隐藏相册中的逻辑
                    case 5:// 锁屏相册中的逻辑
                        bottomBar.setVisibility(View.VISIBLE);
                        String str = getResources().getString(R.string.selectSysPhoto);
                        titleView.setText(str);
                        break;
                    default:
                        bottomBar.setVisibility(View.GONE);
                        break;
                }

            }
            // Falling below the cap in modes 1 and 2 clears limitReached, so unchecked boxes show
            // again on the next bind.
            if ((selectedItems.size() < size) && (adapter.isLimitReached())) {
                switch (selectType) {
                    case 1:// 系统相册发送照片
                    case 2:// 直接存储的相册列表（隐藏相册中那里发送照片）的照片
                        adapter.setLimitReached(false);
                        break;
                }
                // set limit reached false
            }
        }

    }

    /**
     * 点击进入照片预览
     * 
     * @param index
     */
    public void openPhotoPreview(int index) {
        // Returns early when ClickGuard reports a repeat click within its 1000 ms window, so a
        // double tap does not open two previews.
        if (ClickGuard.isFastClickWithin(1000L)) {
            return;
        }
        String imgurl = "";
        int imageId = 0;
        // Album entries pass only their imageUrl; device images also pass their id, which is sent
        // as imgId below.
        switch (selectType) {
            case 2: // 直接存储的相册列表（隐藏相册中那里发送照片）的照片
            case 4: // 密码加密相册中的隐藏相册发送
            case 5:// 锁屏相册中的发送
                AlbumData temData = (AlbumData) albumList.get(index);
                imgurl = temData.imageUrl;
                break;
            case 1: // 系统相册中发送照片
            case 3: // 密码加密相册中的系统相册发送
                VisibleAlbumData albumData1 = (VisibleAlbumData) visibleAlbums.get(index);
                imageId = albumData1.id;
                imgurl = albumData1.path;
                break;
        }
        Intent intent = new Intent(this, SelectSendSinglePhotoActivity.class);
        intent.putExtra("pos", index);
        intent.putExtra("imgurl", imgurl);
        intent.putExtra("phototype", selectType);
        // Request code 1 marks an AlbumData preview and 2 a VisibleAlbumData preview, and
        // onActivityResult picks the list by this code. Only thumbnail taps in modes 1 and 2 call
        // this method, so in practice 1 means mode 2 and 2 means mode 1.
        if ((selectType == 2) || (selectType == 4) || (selectType == 5)) {
            startActivityForResult(intent, 1);
        } else if ((selectType == 1) || (selectType == 3)) {
            intent.putExtra("imgId", imageId);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Shows a non-cancelable loading dialog and lists device images on a new thread. The thread
     * only assigns visibleAlbums and posts albumsLoadedWhat; the adapter is updated later on the
     * handler's thread.
     */
    public final void loadVisibleAlbums() {
        if (loadingDialog != null) {
            loadingDialog.show();
            loadingDialog.setCancelable(false);
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                visibleAlbums = AlbumDataTable.listDeviceImages(SelectSendPhotosActivity.this);
                if (handler != null) {
                    handler.obtainMessage(albumsLoadedWhat).sendToTarget();
                }
            }
        });
        t.start();
    }

    /**
     * Copies the lock screen picks on a new thread. It first clears the old lock screen records
     * and their files. It then decrypts each selected AlbumData whose file exists for the current
     * user, writes it as a JPEG under the lock screen root, and saves a type 4 record for it. The
     * dialog shown by onClick stays up until the final message.
     */
    public final void exportToLockScreen() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (idle) {
                    idle = false;
                    // 先清空之前保存的锁屏图片文件
                    deleteLockScreenFiles();

                    // index advances only after a successful save, so saved files are named 1, 2,
                    // 3 in order with no gaps, even when some sources are missing or fail.
                    int index = 1;

                    boolean encrypted;
                    LocalCrypto lc;
                    String filepath;
                    String ownerId;
                    // Entries are visited in HashMap order, not in the order the user picked them.
                    for (Iterator<?> it = selectedItems.entrySet().iterator(); it.hasNext();) {
                        Map.Entry msEntry = (Map.Entry) it.next();
                        AlbumData album = (AlbumData) msEntry.getValue();
                        String path = album.imageUrl;
                        File file = new File(path);
                        boolean isExist = file.exists();
                        if (isExist) {
                            // create the lock screen directory if it does not exist
                            String appDirPath = AppPaths.PRIVATE_LOCK_SCREEN_ROOT_PATH;
                            File appDir = new File(appDirPath);
                            if (!appDir.exists()) {
                                appDir.mkdirs();
                            }

                            // The index is appended straight to the root path string, so the root
                            // constant must end with a separator for the files to land inside the
                            // directory just created.
                            filepath = appDirPath + String.valueOf(index);
                            lc = new LocalCrypto();
                            ownerId = String.valueOf(AppSession.getInstance().getCurrentUserId());

                            // encrypted holds the result of saveBitmapAsJpeg; a lock screen record
                            // is written only when it is true.
                            encrypted = BitmapUtils.saveBitmapAsJpeg(lc.decryptBitmapScaled(path, 0, 0, ownerId), filepath);
                            if (encrypted) {
                                LockScreenData lockData = new LockScreenData();
                                // Type 4 is one of the two record types (2 and 4) whose files
                                // deleteLockScreenFiles removes on the next export.
                                lockData.type = 4;
                                lockData.path = filepath;
                                lockData.imageName = String.valueOf(index);
                                index++;
                                LockScreenTable.saveLockScreen(lockData, SelectSendPhotosActivity.this);
                            }
                        }
                    }
                }

                // Posted even when idle was already false, so a repeated export still closes the
                // dialog and finishes the activity.
                handler.obtainMessage(lockScreenDoneWhat).sendToTarget();
            }
        };

        thread.start();
    }

    /**
     * Created during activity construction without a looper argument, so it processes messages on
     * the main thread, where views and the adapter may be touched.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // Export finished: the dialog is dismissed and dropped, then the activity finishes
                // without setting a result.
                case lockScreenDoneWhat:
                    // stop loading dialog if it is possible

                    if ((loadingDialog != null) && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    finish();
                    break;
                case albumsLoadedWhat:
                    // stop loading dialog if it is possible
                    if ((null != loadingDialog) && (loadingDialog.isShowing()) && (!isFinishing())) {
                        loadingDialog.dismiss();
                    }

                    // A null list, a missing adapter or a finishing activity closes the screen
                    // instead of showing an empty grid.
                    if ((visibleAlbums != null) && (adapter != null) && (!isFinishing())) {
                        adapter.setVisibleItems(visibleAlbums);
                        adapter.notifyDataSetChanged();
                    } else {
                        loadingDialog = null;
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * The title's right button closes the screen; the bottom bar confirms the selection according
     * to the mode.
     */
    public void onClick(View v) {
        Intent resIntent = new Intent();
        int id = v.getId();
        if (id == R.id.et_public_title_right) {
            finish();
        } else if (id == R.id.bottombar) {
            switch (selectType) {
                case 2: // 默认隐藏相册中发送照片
                    // Mode 2 allows at most 5 picks. hasMissingHiddenFile both checks the files
                    // and builds selectedAlbums for the result.
                    if (selectedItems.size() > 5) {
                        FileUtils.showToast(this, R.string.max5Photo, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // check if source photo file exist, but we assume
                        // that visible file exist
                        if (!hasMissingHiddenFile()) {
                            Bundle bundle = new Bundle();
                            // entryType "1" goes with an AlbumData list and "2" with a
                            // VisibleAlbumData list, under the same albumData key.
                            bundle.putString("entryType", "1");
                            bundle.putSerializable("albumData", selectedAlbums);
                            resIntent.putExtras(bundle);
                            setResult(RESULT_OK, resIntent);
                            finish();
                        } else {
                            Toast.makeText(this, R.string.hasPhotoMissing, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 4: // 密码相册隐藏中照片发送
                    // Mode 4 allows 10 - currentCount picks; for example, currentCount 4 lets 6
                    // through. The toast reuses the max5Photo text.
                    if (selectedItems.size() > (10 - currentCount)) {
                        FileUtils.showToast(this, R.string.max5Photo, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // check if source photo file exist, but we assume
                        // that visible file exist
                        if (!hasMissingHiddenFile()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("entryType", "1");
                            bundle.putSerializable("albumData", selectedAlbums);
                            resIntent.putExtras(bundle);
                            setResult(RESULT_OK, resIntent);
                            finish();
                        } else {
                            Toast.makeText(this, R.string.hasPhotoMissing, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case 5: // 锁屏相册中的照片发送
                    // Mode 5 runs no existence check here, because exportToLockScreen skips
                    // missing files itself.
                    if (loadingDialog != null) {
                        loadingDialog.show();
                        loadingDialog.setCancelable(false);
                    }

                    exportToLockScreen();
                    break;
                case 1: // 系统相册中发送照片
                    // Modes 1 and 3 check the device image paths through hasMissingVisibleFile,
                    // which also builds selectedVisibleAlbums for the result.
                    if (selectedItems.size() > 5) {
                        FileUtils.showToast(this, R.string.max5Photo, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // check if destination files still exist, we assume
                        // that source file exist
                        if (!hasMissingVisibleFile()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("entryType", "2");
                            bundle.putSerializable("albumData", selectedVisibleAlbums);
                            resIntent.putExtras(bundle);
                            setResult(RESULT_OK, resIntent);
                            finish();
                        } else {
                            Toast.makeText(this, R.string.hasPhotoMissing, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 3: // 密码相册系统相册的照片发送
                    // Mode 3 uses the same 10 - currentCount cap as mode 4.
                    if (selectedItems.size() > (10 - currentCount)) {
                        FileUtils.showToast(this, R.string.max5Photo, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // check if destination files still exist, we assume
                        // that source file exist
                        if (!hasMissingVisibleFile()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("entryType", "2");
                            bundle.putSerializable("albumData", selectedVisibleAlbums);
                            resIntent.putExtras(bundle);
                            setResult(RESULT_OK, resIntent);
                            finish();
                        } else {
                            Toast.makeText(this, R.string.hasPhotoMissing, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // pos comes back as a string. If it is missing or not a number,
                    // Integer.valueOf throws, the exception is swallowed, index stays 0, and the
                    // first photo is used.
                    String poss = data.getStringExtra("pos");
                    int index = 0;
                    try {
                        index = Integer.valueOf(poss);
                    } catch (Exception ne) {
                        // do nothing
                    }
                    // Request 1 indexes albumList, matching the AlbumData modes that
                    // openPhotoPreview starts with this code.
                    int kkey = ((AlbumData) albumList.get(index)).id;
                    // When no entry is stored under the previewed photo's id, the selection is
                    // replaced by just that photo, keyed by its id.
                    if (selectedItems.get(kkey) == null) {
                        selectedItems.clear();
                        selectedItems.put(kkey, albumList.get(index));
                    }
                    // If the previewed photo was already one of several picks, the map is left as
                    // is. isHiddenAlbumUnavailable still puts only that one photo into
                    // selectedAlbums, so exactly one photo is returned either way.
                    if (!isHiddenAlbumUnavailable(kkey)) {
                        Intent resIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("entryType", "1");
                        bundle.putSerializable("albumData", selectedAlbums);
                        resIntent.putExtras(bundle);
                        setResult(RESULT_OK, resIntent);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.hasPhotoMissing, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    String poss = data.getStringExtra("pos");
                    int index = 0;
                    try {
                        index = Integer.valueOf(poss);
                    } catch (Exception ne) {
                        // do nothing
                    }
                    // Request 2 indexes visibleAlbums and returns only the previewed device image,
                    // in the same way as request 1.
                    int kkey = ((VisibleAlbumData) visibleAlbums.get(index)).id;
                    if (selectedItems.get(kkey) == null) {
                        selectedItems.clear();
                        selectedItems.put(kkey, visibleAlbums.get(index));
                    }
                    if (!isVisibleAlbumUnavailable(kkey)) {
                        Intent resIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("entryType", "2");
                        bundle.putSerializable("albumData", selectedVisibleAlbums);
                        resIntent.putExtras(bundle);
                        setResult(RESULT_OK, resIntent);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.hasPhotoMissing, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the edges and column count when the activity handles a configuration change
     * itself; rows bound afterwards use the new shortEdge.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridColumns();
    }

    /**
     * Resumes the image loader and reloads the list every time the screen becomes visible,
     * including on return from the preview. The adapter rebuilds checkedStates from selectedItems,
     * so picks survive the reload.
     */
    public void onStart() {
        super.onStart();
        ImageLoader.setPaused(false);
        loadAlbums();
    }

    public void onStop() {
        super.onStop();
        // Pauses the image loader while the screen is hidden.
        ImageLoader.setPaused(true);
    }

    /**
     * Called from the export thread, so the table access and file deletion run off the main
     * thread.
     */
    public final void deleteLockScreenFiles() {
        // get list of lock screen files
        ArrayList fileList = LockScreenTable.getLockScreenList(this);

        // remove all relevant records from lock screen db
        LockScreenTable.clearLockScreen(this);

        // then delete the photo files of these records
        File file;
        LockScreenData lockData;
        int fType;
        for (Iterator<?> it = fileList.iterator(); it.hasNext();) {
            lockData = (LockScreenData) it.next();
            fType = lockData.type;
            // Only files of records with type 2 or 4 are deleted; records of other types are
            // cleared from the table but their paths are left alone.
            if ((fType == 2) || (fType == 4)) {
                file = new File(lockData.path);
                FileUtils.deleteFile(file);
            }
        }
    }

    /**
     * Modes 2, 4 and 5 list album entries synchronously on the main thread for albumId with the
     * "1" argument, and a null result closes the screen. Modes 1 and 3 load in the background.
     */
    public final void loadAlbums() {
        switch (selectType) {
            case 2:
            case 4:
            case 5:
                albumList = AlbumDataTable.listAlbumData(this, albumId, "1");
                if (albumList != null) {
                    adapter.setAlbumItems(albumList);
                    adapter.notifyDataSetChanged();
                } else {
                    finish();
                }
                break;
            case 1:
            case 3:
                loadVisibleAlbums();
                break;
        }
    }

    /**
     * Serves rows from albumItems or visibleItems depending on selectType. It keeps checkedStates,
     * one Boolean per row, in step with selectedItems. checkedStates is rebuilt only when a list
     * is set, and clicks update single entries. limitReached is raised only by toggleSelection, in
     * modes 1 and 2.
     */
    public class GridAdapter extends BaseAdapter {
        public Context context;
        public ArrayList albumItems;
        public ArrayList visibleItems;
        /**
         * Indexed by grid position; getView reads it for every row, so it must have one entry per
         * row of the current list.
         */
        public List<Boolean> checkedStates = new ArrayList<Boolean>();
        public boolean limitReached = false;

        public class ViewHolder {
            public ImageView thumbnail;
            public CheckBox checkBox;
        }

        public GridAdapter(Context context) {
            this.context = context;
            checkedStates.clear();
        }

        public boolean isLimitReached() {
            return limitReached;
        }

        public void setAlbumItems(ArrayList albumItems) {
            this.albumItems = albumItems;
            checkedStates.clear();
            if (albumItems != null) {
                for (int i = 0; i < albumItems.size(); ++i) {
                    // Rows whose id is already in selectedItems start checked, which keeps picks
                    // visible after a reload.
                    checkedStates.add(selectedItems.containsKey(((AlbumData) albumItems.get(i)).id));
                }
            }
        }

        public void setVisibleItems(ArrayList visibleItems) {
            this.visibleItems = visibleItems;
            checkedStates.clear();
            if (visibleItems != null) {
                for (int i = 0; i < visibleItems.size(); ++i) {
                    // Same rebuild for device images, matched by VisibleAlbumData id.
                    checkedStates.add(selectedItems.containsKey(((VisibleAlbumData) visibleItems.get(i)).id));
                }
            }
        }

        public void setLimitReached(boolean reached) {
            limitReached = reached;
        }

        public int getCount() {
            // With no list set, or with an unmatched mode, the count is 0, so the grid shows no
            // rows before loading finishes.
            if (((selectType == 2) || (selectType == 4) || (selectType == 5)) && (null != albumItems)) {
                return albumItems.size();
            } else if (((selectType == 1) || (selectType == 3)) && (null != visibleItems)) {
                return visibleItems.size();
            } else {
                return 0;
            }

        }

        public Object getItem(int position) {
            if (((selectType == 2) || (selectType == 4) || (selectType == 5)) && (null != albumItems)) {
                return albumItems.get(position);
            } else if (((selectType == 1) || (selectType == 3)) && (null != visibleItems)) {
                return visibleItems.get(position);
            } else {
                return albumItems.get(position);
            }

        }

        public long getItemId(int position) {
            // Ids are grid positions, so they change when the list is reloaded.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Fresh rows are inflated and their thumbnail resized. Recycled rows are resized again
            // because shortEdge may have changed since they were built.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) SelectSendPhotosActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_select_send_photo, null);

                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview_importphoto);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_importphoto);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                // Example: shortEdge 1080 gives square thumbnails of 1080 / 4 - 5 = 265 pixels.
                param.width = param.height = shortEdge / 4 - 5;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                param.width = param.height = shortEdge / 4 - 5;
            }

            // Listeners are attached again on every bind so they capture this row's position, not
            // the one the recycled view was built for.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int size = 10;
                    SelectSendPhotosActivity activity = (SelectSendPhotosActivity) context;
                    // Modes 1 and 2 treat a thumbnail tap as a preview; modes 3 to 5 treat it as a
                    // toggle.
                    if ((selectType == 1) || (selectType == 2)) { // 从一级选择照片到二级
                        activity.openPhotoPreview(position);
                    } else if ((selectType == 3) || (selectType == 4) || (selectType == 5)) {
                        if (selectType == 5) {
                            size = 32;
                        }
                        boolean checked = checkedStates.get(position);
                        // 未选择的情况，还可以继续选择的情况说明info一定是选中了
                        if (checked || (!checked && (selectedItems.size() < size - currentCount))) {
                            RelativeLayout pview = (RelativeLayout) v.getParent();
                            CheckBox cb = (CheckBox) pview.findViewById(R.id.checkbox_importphoto);
                            cb.setChecked(!checked);
                            checkedStates.set(position, cb.isChecked());
                        }
                        activity.toggleSelection(position);
                    }

                }
            });
            // Recycled rows take their checked state from checkedStates, not from the view's
            // previous state.
            holder.checkBox.setChecked(checkedStates.get(position));
            if ((selectType == 3) || (selectType == 4) || (selectType == 5)) {
                holder.checkBox.setButtonDrawable(R.drawable.choose_photobtn_selector);
            } else if ((selectType == 1) || (selectType == 2)) {
                holder.checkBox.setButtonDrawable(R.drawable.selector_send_photo);
            }

            // In modes 1 and 2, once the limit is reached, a touch on an unchecked box is consumed
            // so it cannot be checked. Checked boxes stay touchable so they can be cleared.
            holder.checkBox.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    CheckBox cbox = (CheckBox) v;
                    // 消费掉checkbox的事件
                    if (limitReached && !cbox.isChecked()) {
                        if ((selectType == 1) || (selectType == 2)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Modes 1 and 2: the box has already flipped itself. toggleSelection updates
                    // the map, and the box's new state is copied into checkedStates.
                    if ((selectType == 1) || (selectType == 2)) {
                        CheckBox cbox = (CheckBox) v;
                        boolean checked = cbox.isChecked();
                        SelectSendPhotosActivity activity = (SelectSendPhotosActivity) context;
                        activity.toggleSelection(position);
                        checkedStates.set(position, cbox.isChecked());
                    } else {
                        int size = 10;
                        boolean checked = checkedStates.get(position);
                        if (selectType == 5) {
                            size = 32;
                        }
                        // 未选择的情况，还可以继续选择的情况说明info一定是选中了
                        if (checked || (!checked && (selectedItems.size() < size - currentCount))) {
                            RelativeLayout pview = (RelativeLayout) v.getParent();
                            CheckBox cb = (CheckBox) pview.findViewById(R.id.checkbox_importphoto);
                            SelectSendPhotosActivity activity = (SelectSendPhotosActivity) context;
                            cb.setChecked(!checked);
                            activity.toggleSelection(position);
                            checkedStates.set(position, cb.isChecked());
                        } else {
                            ((CheckBox) v).setChecked(false);
                            // Over the cap, the click's own check has just been undone.
                            // toggleSelection is still called; it finds the selection full, shows
                            // the limit dialog and stores nothing.
                            SelectSendPhotosActivity activity = (SelectSendPhotosActivity) context;
                            activity.toggleSelection(position);
                        }
                    }

                }
            });

            String attr = "";
            String path = "";

            // Album entries load by imageUrl through the hidden-thumbnail call, with default_photo
            // as the placeholder.
            if ((selectType == 2) || (selectType == 4) || (selectType == 5)) {
                AlbumData data = (AlbumData) albumItems.get(position);
                path = data.imageUrl;
                ImageLoader loader = ImageLoader.getLoader(context);
                attr = "hidden";
                loader.loadHiddenThumb(holder.thumbnail, path, attr, R.drawable.default_photo);
            } else if ((selectType == 1) || (selectType == 3)) {
                VisibleAlbumData data = (VisibleAlbumData) visibleItems.get(position);

                // For device images the stored thumbnail path is preferred. In mode 3 a missing
                // one is fetched from the database and kept on the item, so later binds skip the
                // query. If no thumbnail path is known, the full image path is used.
                int key = data.id;
                path = data.imagePath;
                // if the thumbnail path has not been set, query it from the
                // database.
                if ((null == path) && (selectType == 3)) {
                    path = AlbumDataTable.getThumbnailPath(SelectSendPhotosActivity.this, key);
                    data.imagePath = path;
                }
                String id = "";
                if (null != path) {
                    id = path;
                } else {
                    id = data.path;
                }

                ImageLoader loader = ImageLoader.getLoader(context);
                attr = "visible";
                loader.loadVisibleThumb(holder.thumbnail, id, attr, R.drawable.default_photo, key);
            }
            // At the limit, unchecked boxes are hidden and checked ones stay visible for clearing;
            // below the limit every box shows.
            if (limitReached) {
                boolean checked = checkedStates.get(position);
                if (!checked) {
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

}
