/*
 * Shows a list of album or chat media items in a full-screen pager and acts on the current item:
 * paging, video playback, delete, forward, move, export to the system gallery, locking chat items
 * and a timed slideshow. loadAlbumData chooses the list and layout from the launching intent's
 * entryType string and builds the pager; updateCurrentPage then refreshes the counter, play
 * controls and status bar for a position. Disk and crypto work runs on plain threads or a Timer,
 * which post integer codes to the main-thread handler, and the handler applies the result to the
 * views. Those threads, the handler and the click handlers all share the same mutable fields
 * (albumList, currentAlbum, currentIndex, tempPath, lastIndex, slideIndex, slideCount,
 * playedIndices, bitmapList). onCreate must finish the view lookups and screen measurements before
 * it calls loadAlbumData, because loadAlbumData writes to those views and sizes the adapter.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.ViewPager;

import app.core3.BroadcastActions;

import app.chat.groupmessage.GroupMessageUtils;

import app.config.AppPaths;

import app.core2.AppSession;

import app.crypto2.LocalCrypto;

import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;

import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;

import app.guide2.GuideManager;

import app.chat4.ChatGroupMessageDeleter;

import analytics.FFmpegHelper;

import app.permission.PermissionManager;

import app.premium.FeatureGate;

import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.crypto3.SecureFileStore;

import app.alerts.PremiumCloudFlow;
import app.alerts.SettingsArrays;

import app.chat3.SendMsgUtil;

import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.HandlerRegistry;
import app.util.LoadingDialog;
import app.util.MediaSaver;
import app.util.PhoneUtils;
import app.util.ToastUtil;

import app.video.VideoUtil;

import app.photo.viewer.PhotoPagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.albums.photoview.CMViewPager;
import ws.cysano.im.ui.private_document.SyveViaFolderActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;

/**
 * Acts as the click listener for every button, the status bar, the play overlay and the slideshow
 * switcher, telling them apart by view id in onClick. It also serves as the ImageSwitcher's view
 * factory through makeView.
 */
public class SinglePhotoActivity1 extends BaseActivity implements View.OnClickListener, ViewSwitcher.ViewFactory {
    private static final String TAG = "SinglePhotoActivity1";

    /**
     * Codes the handler switches on, next to literal codes 6, 9, 10 and 12. The handler case for
     * CALCULATE_COPY_SIZE only calls removeCurrentPhoto.
     */
    private final int MOVE_THUMB_COMPLETE = 15;
    private final int MOVE_THUMB_COMPLETE_REC = 16;
    private final int MOVE_THUMB_CRYPTO_FAILED = 14;
    private final int MOVE_TO_CAMERA_COMPLETE = 13;
    private final int CALCULATE_COPY_SIZE = 7;
    public KexinApp app;

    /**
     * onDestroy unregisters this only when it is non-null.
     */
    public ScanSdFilesReceiver scanReceiver = null;
    public TextView countText;
    public Button deleteButton;
    public Button infoButton;
    public Button exportButton;
    public Button lockButton;
    public Button shareButton;
    public Button hideButton;
    public Button moveButton;
    public Button unlockButton;
    public Button playButton;
    public Button slideshowButton;
    public RelativeLayout statusLayout;
    public TextView statusText;
    public ImageView playOverlay;
    /**
     * Read by fadeControls. While true, the top and bottom bars fade out after launch; when false,
     * they are forced visible.
     */
    public boolean autoHide = true;

    public CMViewPager viewPager;
    public PhotoPagerAdapter pagerAdapter;
    /**
     * Raw list of AlbumData behind the pager, the slideshow and every action. removeCurrentPhoto
     * and mediaReceiver change it in place, so an index stored earlier can point past its end.
     */
    public ArrayList albumList;
    public AlbumData currentAlbum = null; // 当前要显示的图片对象
    /**
     * The slideshow timer and handler code 10 also use this as their moving cursor, so outside the
     * slideshow it is refreshed from viewPager.getCurrentItem() before each use.
     */
    public int currentIndex = 0; // 当前要显示的图片的下标
    public String albumName;
    public String albumId;
    public String chatId;
    public AppSession settings;
    public String entryType;
    public String transitionType;
    public LoadingDialog progressDialog;
    /**
     * Copied from the slideshow settings' optionSelected. When true, the timer task picks unplayed
     * indices at random instead of stepping in order.
     */
    public boolean randomPlay;
    /**
     * Seconds from the slideshow settings times 1000. For example, an optionIndex of 3 gives a
     * timer period of 3000 ms.
     */
    public int slideIntervalMs;

    /**
     * Copied from optionEnabled. When true, the slideshow starts a new round after the last one;
     * otherwise code 10 or 9 stops it.
     */
    public boolean slideshowActive;
    /**
     * Pager position where the slideshow started. It is compared with slideCount to tell the two
     * sequential modes apart.
     */
    public int slideIndex;
    public boolean slideshowRunning = false;
    /**
     * Indices already shown in random mode. A round ends when its size equals albumList.size(),
     * and every stop path clears it.
     */
    public ArrayList playedIndices = new ArrayList();
    public ListPickerDialog shareDialog;
    public ListPickerDialog actionDialog;
    public LinearLayout photoLayout;
    public LinearLayout videoLayout;
    public RelativeLayout chatLayout;

    /**
     * Set by onPageSelected and consumed when scrolling goes idle, so the adapter is reset once
     * per settled page change.
     */
    public boolean pageChanged;
    /**
     * Last position passed to updateCurrentPage, starting at -1. onPageScrolled compares it with
     * the first and last index to show the edge toasts.
     */
    public int selectedPosition = -1;
    public int scrollState;
    public RelativeLayout controlBar;
    public RelativeLayout bottomBar;
    /**
     * Only set for entry type "3", from the "isReceive" extra. It chooses between the image lists
     * and the video lists, and also affects the status bar and the play button.
     */
    public boolean receivedFlag = false;

    public RelativeLayout backgroundLayout;
    /**
     * screenWidth and screenHeight come from Display.getWidth/getHeight and size the pager pages
     * and decoded slides. The *Pixels pair comes from DisplayMetrics in onCreate.
     */
    public int screenWidth;
    public int screenHeight;
    public int screenWidthPixels;
    public int screenHeightPixels;
    public Timer slideshowTimer;
    /**
     * Index just before the slideshow's start position, wrapping to the last index when it starts
     * at 0. The timer task treats reaching it as the end of a round.
     */
    public int slideCount;
    /**
     * FIFO of decoded slideshow bitmaps. The timer task recycles the oldest whenever more than one
     * is queued, so normally only the bitmap on screen stays alive.
     */
    public LinkedList bitmapList = new LinkedList();
    public ImageSwitcher imageSwitcher;
    /**
     * Progress counter for the photo export flow. movePhotoToGallery resets it to 0, and handler
     * code 13 and the dialog's cancel button read it to decide whether to offer deleting the
     * original.
     */
    public int playIndex = 0;
    /**
     * Path of the playable video copy. The decrypt thread writes it and handler code 12 reads it,
     * so it must be assigned before code 12 is posted.
     */
    public String tempPath;
    /**
     * Index of the slide most recently queued. Exiting the slideshow moves the pager here, after
     * reducing it by one when it equals the list size.
     */
    public int lastIndex;
    /**
     * Progress dialog of the gallery export. Both move methods and handler codes 13, 14 and 16
     * dismiss it and set it to null.
     */
    public MessageDialog alertDialog;

    /**
     * Reads entryType, albumId, chat, albumName and position from the launching extras. It picks
     * the layout and album list, sets the current item and attaches a fresh PhotoPagerAdapter. It
     * needs the views and screenWidth/screenHeight that onCreate sets first.
     */
    private void loadAlbumData() {
        Bundle bun = getIntent().getExtras();
        entryType = bun.getString("entryType");
        albumId = bun.getString("albumId");
        chatId = bun.getString("chat");
        albumName = bun.getString("albumName");
        currentIndex = bun.getInt("position");
        // The slideshow start defaults to the opened position.
        slideIndex = currentIndex;

        // Each entry type shows exactly one of the three control layouts and queries
        // AlbumDataTable with a matching type string.
        if (entryType.equals("1")) { // 隐私照片
            photoLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            albumList = AlbumDataTable.listAlbumData(this, albumId, "1");
        } else if (entryType.equals("4")) { // 隐私视频
            photoLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.GONE);
            albumList = AlbumDataTable.listAlbumData(this, albumId, "4");
        } else if (entryType.equals("3")) { // 聊天的照片
            photoLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.VISIBLE);
            // Going by the queries below, true selects image lists (all received images, or the
            // friend's type "2"), and false selects video lists (all received videos, or type
            // "5").
            receivedFlag = bun.getBoolean("isReceive", false);// 是否为接收的图片/视频
            // The default of -1 means no friend was given, so the lists across all friends are
            // used.
            int friendId = bun.getInt("receivedFID", -1);

            if (receivedFlag) {
                if (friendId == -1) {
                    albumList = AlbumDataTable.listReceivedImages(this);
                } else {
                    albumList = AlbumDataTable.listAlbumData(this, String.valueOf(friendId), "2");
                }
            } else {
                // Same split for videos: with no friend id, every received video; otherwise the
                // friend's type "5" list.
                if (friendId == -1)
                    albumList = AlbumDataTable.listReceivedVideos(this);
                else
                    albumList = AlbumDataTable.listAlbumData(this, String.valueOf(friendId), "5");
            }

            // INVISIBLE rather than GONE keeps their space in the layout, so the other buttons do
            // not shift.
            hideButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            if (albumList != null) {
                // finish() only schedules the close and does not return, so execution continues
                // past this branch.
                if (albumList.size() <= currentIndex) {
                    finish();
                } else {
                    currentAlbum = (AlbumData) albumList.get(currentIndex);
                    countText.setText(String.valueOf(currentIndex + 1) + "/" + albumList.size());
                }
            } else {
                finish();
            }

            // The status bar is hidden only for a received item whose status is not 3. Sent items
            // and status-3 items keep it.
            if (receivedFlag && currentAlbum != null && currentAlbum.status != 3) {
                statusLayout.setVisibility(View.GONE);
            } else {
                statusLayout.setVisibility(View.VISIBLE);
            }
            // Registered only for entry type "3"; onDestroy unregisters under the same condition,
            // so the two must stay paired.
            registerMediaReceiver();
        }

        // Common range check for every entry type. For example, position 5 in a 5-item list is out
        // of range and closes the activity, while position 4 shows "5/5".
        if (albumList.size() <= currentIndex) {
            finish();
        } else {
            currentAlbum = (AlbumData) albumList.get(currentIndex);
            countText.setText(String.valueOf(currentIndex + 1) + "/" + albumList.size());
        }
        // The adapter is sized from screenHeight and screenWidth, which onCreate measures before
        // it calls this method.
        pagerAdapter = new PhotoPagerAdapter(this);
        pagerAdapter.setPhotos(albumList);

        pagerAdapter.setPageHeight(screenHeight);
        pagerAdapter.setPageWidth(screenWidth);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(20);
        // Keeps just one page on each side of the visible page built.
        viewPager.setOffscreenPageLimit(1);
        // The start position is applied only after the adapter is set, because the pager cannot
        // select an item it has no adapter for.
        viewPager.setCurrentItem(currentIndex);
    }

    /**
     * Adds the listener that raises edge-of-list toasts and defers pagerAdapter.resetAll() until a
     * page change has settled.
     */
    private void setupPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                System.out.println("onPageScrollStateChanged: arg0=" + arg0);
                // The stored value is 1 (SCROLL_STATE_DRAGGING) while the user's finger is moving
                // the pager. The edge checks below rely on that value.
                scrollState = arg0;
                // onPageSelected may fire mid-swipe, so the reset waits until the pager is idle
                // and runs only if a new page was actually selected.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    if (pageChanged) {
                        pageChanged = false;
                        pagerAdapter.resetAll();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                System.out.println("onPageScrolled: position=" + position);
                // A drag with zero pixel offset on the first page means the user is pulling past
                // the start. selectedPosition comes from updateCurrentPage, not from this
                // listener.
                if (selectedPosition == 0) {
                    if (positionOffsetPixels == 0) {
                        if (scrollState == 1) {
                            ToastUtil.showToastRes(SinglePhotoActivity1.this, ResourceIds3.firstPage);
                            // Returning here means a one-item list shows only the first-page
                            // toast, even though index 0 is also the last index.
                            return;
                        }
                    }
                }

                // Same check for the last index, for example 4 in a 5-item list.
                if (selectedPosition == albumList.size() - 1) {
                    if (positionOffsetPixels == 0) {
                        if (scrollState == 1) {
                            ToastUtil.showToastRes(SinglePhotoActivity1.this, ResourceIds3.lastPage);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                System.out.println("onPageSelected: position=" + position);
                // Only flags the change; the reset is handled in onPageScrollStateChanged.
                pageChanged = true;
            }
        });
    }

    /**
     * Listens for BroadcastActions.applySaveResult through PhoneUtils.registerNotExportedReceiver.
     * The intent filter limits it to that single action.
     */
    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastActions.applySaveResult);
        PhoneUtils.registerNotExportedReceiver(this, mediaReceiver, filter);
    }

    /**
     * On a save-result broadcast, reloads the one list entry whose msgId matches the extra and
     * redraws the page the pager is showing. If the extra is missing it defaults to -1, and when
     * no entry matches the list is left alone but the page is still refreshed.
     */
    public BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.applySaveResult.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                long msgId = bundle.getLong("msgId", -1);
                for (int i = 0; i < albumList.size(); i++) {
                    // break stops at the first match, so only one entry is replaced even if two
                    // share a msgId.
                    if (msgId == ((AlbumData) albumList.get(i)).msgId) {
                        AlbumData album = AlbumDataTable.getAlbumDataByMsgId(msgId, context);
                        albumList.set(i, album);
                        break;
                    }
                }
                // The page to redraw comes from the pager, not from the replaced index, so a save
                // for another item still refreshes the visible one.
                currentIndex = viewPager.getCurrentItem();
                updateCurrentPage(currentIndex);
            }
        }
    };

    /**
     * Drops the pager's current item from albumList and keeps a neighbour selected, closing the
     * activity when nothing is left. Example: with 3 items on index 2, the removal leaves 2 items,
     * index 2 is out of range, so index 1 is shown. On index 0, index 0 stays and the former
     * second item moves into view.
     */
    public void removeCurrentPhoto() {
        if (albumList.size() == 0) {
            finish();
            return;
        }
        currentIndex = viewPager.getCurrentItem();
        albumList.remove(currentIndex);
        if (albumList.size() > 0) {
            if (currentIndex < albumList.size()) {
                currentAlbum = (AlbumData) albumList.get(currentIndex);
            } else {
                currentIndex--;
                currentAlbum = (AlbumData) albumList.get(currentIndex);
            }

            // Setting the adapter again makes the pager rebuild its pages for the shortened list.
            // The margin is set again along with it.
            pagerAdapter.setPhotos(albumList);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setPageMargin(20);
            viewPager.setCurrentItem(currentIndex);
        } else {
            finish();
        }
    }

    /**
     * When the fade ends, the bars are set INVISIBLE so they stay hidden. Without this an
     * AlphaAnimation with no fill-after would snap them back to full opacity.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            controlBar.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts one AlphaAnimation shared by both bars: it waits 2500 ms and then fades for 2500 ms,
     * so they disappear about 5 s after launch. FadeOutListener then hides them.
     */
    public void fadeControls() {
        if (autoHide) {
            AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setDuration(2500);
            alphaAnim.setStartOffset(2500);
            alphaAnim.setAnimationListener(new FadeOutListener());
            controlBar.startAnimation(alphaAnim);
            bottomBar.startAnimation(alphaAnim);
        } else {
            controlBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the "n/total" counter, the play overlay and play button, and the chat status bar
     * for the given position. For chat items it also marks the backing message as read.
     * mediaReceiver calls it with the pager's current item.
     */
    public void updateCurrentPage(int position) {
        selectedPosition = position;
        countText.setText(String.valueOf(position + 1) + "/" + albumList.size());

        // 判断是否为视频
        if (((AlbumData) albumList.get(position)).videoFlag == 1) {
            // Videos (videoFlag 1) get the play overlay. Tapping it decrypts and plays the video.
            playOverlay.setVisibility(View.VISIBLE);
            // Videos never show the play button; they use the overlay instead.
            playButton.setVisibility(View.GONE);
        } else {
            playOverlay.setVisibility(View.GONE);
            // For a still image the play button is shown only when its status is 3.
            if (((AlbumData) albumList.get(position)).status == 3) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        // In chat mode, items that were not received always get the play button, overriding the
        // choice above.
        if (entryType.equals("3") && !receivedFlag) {
            playButton.setVisibility(View.VISIBLE);
        }

        // currentAlbum follows the pager's current item, not the position argument, so the two can
        // differ if a caller passes another index.
        currentAlbum = (AlbumData) albumList.get(viewPager.getCurrentItem());
        // 处理聊天中的图片
        if (entryType.equals("3")) {
            // 增加阅读标记
            ChatGroupMessage message = ChatGroupMessageTable.getMessageByMsgId(this, currentAlbum.msgId, AppSession.getInstance().getCurrentUserId());
            if (message != null) {
                GroupMessageUtils.markRead(message, this);
            }
            // 确定status bar是否显示
            if (currentAlbum.status == 3 || currentAlbum.status == 4 || !receivedFlag) {
                statusLayout.setVisibility(View.VISIBLE);
                statusText.setText(ResourceIds3.encrypt);
            } else if (currentAlbum.status == 1 || currentAlbum.status == 2) {
                statusLayout.setVisibility(View.VISIBLE);
                statusText.setText(ResourceIds3.locked);
            } else {
                statusLayout.setVisibility(View.GONE);
            }
        } else {
            statusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the view tree, reads screen size and slideshow settings, registers the handler and
     * only then loads the album. The page listener is attached after the adapter exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceIdsGroupG.singlePhoto);
        findViewById(ResourceIds2.back).setOnClickListener(this);

        app = (KexinApp) getApplicationContext();

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidthPixels = metric.widthPixels;
        screenHeightPixels = metric.heightPixels;

        // Created once and reused by video decryption, by deleting the original, and by handler
        // codes 12 and 15.
        progressDialog = new LoadingDialog(this);

        photoLayout = (LinearLayout) findViewById(ResourceIds2.photoLayout);
        videoLayout = (LinearLayout) findViewById(ResourceIds2.videoLayout);
        chatLayout = (RelativeLayout) findViewById(ResourceIds2.chatLayout);
        controlBar = (RelativeLayout) findViewById(ResourceIds2.controlBar);
        bottomBar = (RelativeLayout) findViewById(ResourceIds2.bottomBar);
        backgroundLayout = (RelativeLayout) findViewById(ResourceIds2.backgroundLayout);
        backgroundLayout.setBackgroundResource(ColorRes.colorBackground);

        shareButton = (Button) findViewById(ResourceIds2.shareButton);
        shareButton.setOnClickListener(this);
        hideButton = (Button) findViewById(ResourceIds2.hideButton);
        hideButton.setOnClickListener(this);
        moveButton = (Button) findViewById(ResourceIds2.moveButton);
        moveButton.setOnClickListener(this);
        unlockButton = (Button) findViewById(ResourceIds2.unlockButton);
        unlockButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(ResourceIds2.deleteButton);
        deleteButton.setOnClickListener(this);
        infoButton = (Button) findViewById(ResourceIds2.infoButton);
        infoButton.setOnClickListener(this);
        exportButton = (Button) findViewById(ResourceIds2.exportButton);
        exportButton.setOnClickListener(this);
        lockButton = (Button) findViewById(ResourceIds2.lockButton);
        lockButton.setOnClickListener(this);
        playButton = (Button) findViewById(ResourceIds2.playButton);
        playButton.setOnClickListener(this);
        // Hidden until updateCurrentPage decides whether the current item may show it.
        playButton.setVisibility(View.GONE);
        slideshowButton = (Button) findViewById(ResourceIds2.slideshowButton);
        slideshowButton.setOnClickListener(this);

        statusText = (TextView) findViewById(ResourceIds2.statusText);
        statusLayout = (RelativeLayout) findViewById(ResourceIds2.statusLayout);
        statusLayout.setOnClickListener(this);
        // Hidden by default; loadAlbumData and updateCurrentPage turn it on for chat items.
        statusLayout.setVisibility(View.GONE);

        countText = (TextView) findViewById(ResourceIds2.countText);
        playOverlay = (ImageView) findViewById(ResourceIds2.playOverlay);
        playOverlay.setOnClickListener(this);

        imageSwitcher = (ImageSwitcher) findViewById(ResourceIds2.imageSwitcher);
        imageSwitcher.setOnClickListener(this);
        // The switcher calls makeView to create the two ImageViews it alternates between.
        imageSwitcher.setFactory(this);

        settings = AppSession.getOrCreateInstance(this);
        SettingsArrays ss = settings.getSlideshowSettings();
        Display d = getWindowManager().getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
        // Multiplies the stored seconds to get the timer period in milliseconds used by
        // startSlideshow.
        slideIntervalMs = ss.optionIndex * 1000;
        transitionType = ss.optionLabel;
        randomPlay = ss.optionSelected;
        slideshowActive = ss.optionEnabled;

        // Registered with HandlerRegistry so code elsewhere can post to this activity's handler
        // under that key.
        HandlerRegistry.registerHandler(140, handler);

        // Transitions are picked by the stored label. Any label other than these three leaves the
        // switcher without in or out animations.
        if (transitionType.equals("LeftRight")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.slideInLeftRight));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.slideOutLeftRight));
        } else if (transitionType.equals("UpDown")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.slideInUpDown));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.slideOutUpDown));
        } else if (transitionType.equals("Alpha")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.fadeIn));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.fadeOut));
        }

        viewPager = (CMViewPager) findViewById(ResourceIds2.viewPager);

        // loadAlbumData must run after viewPager is found, because it sets the adapter and current
        // item on it.
        loadAlbumData();
        fadeControls();

        setupPageListener();
    }

    /**
     * Dismisses the loading dialog, unregisters the receivers this activity registered, deletes
     * AppPaths.cameraVideoDir and AppPaths.tempDir, recycles the queued slideshow bitmaps and
     * releases the adapter's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }

        // Mirrors loadAlbumData, which registers mediaReceiver only for entry type "3".
        if (entryType.equals("3"))
            unregisterReceiver(mediaReceiver);

        // 删除临时目录
        FileUtils.deleteDirectory(AppPaths.cameraVideoDir);
        // cameraVideoDir is where moveVideoToGallery writes its decrypted .mp4, so that copy is
        // removed when the activity is destroyed.
        FileUtils.deleteDirectory(AppPaths.tempDir);
        if (bitmapList.size() > 0) {
            for (int i = 0; i < bitmapList.size(); i++) {
                Bitmap bitmap = (Bitmap) bitmapList.get(i);
                // Skips null and already-recycled entries, so a bitmap recycled earlier is not
                // recycled twice.
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
        }

        pagerAdapter.releaseViews();
    }

    /**
     * Dispatches on view id. Several button ids do not do what their field names say: exportButton
     * deletes a video in type "4", moveButton deletes a photo in type "1", lockButton deletes a
     * chat item, the play, delete and hide buttons all forward, and unlockButton starts the
     * slideshow.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == ResourceIds2.statusLayout) {
            // 锁定状态
            if (statusText.getText().equals(getString(ResourceIds3.locked))) {
                // Status 2 means LockMessageListener has already locked this item, so the dialog
                // is skipped.
                if (currentAlbum.status == 2) {
                    ToastUtil.showToastRes(this, ResourceIds3.alreadyLocked);
                    return;
                }

                // The lock dialog is created once; later taps only toggle its visibility, and its
                // message and items keep their first values.
                if (null != shareDialog) {
                    shareDialog.toggleVisibility();
                    return;
                }
                // Item order matters: LockMessageListener acts on index 0, the "locked" label, and
                // ignores index 1.
                String[] actions = {getString(ResourceIds3.locked), getString(ResourceIds3.cancel)};
                shareDialog = new ListPickerDialog(this, new LockMessageListener());
                shareDialog.showMessage(getString(ResourceIds3.lockContent));
                shareDialog.setItems(actions);
                shareDialog.show();
                return;
            }

            // Without premium features, moving a photo (videoFlag 0) or a video (videoFlag 1) into
            // a hidden album first needs free quota for the current user; otherwise the premium
            // guide opens.
            if (!FeatureGate.hasPremiumFeatures()) {
                if (currentAlbum.videoFlag == 0) {
                    if (!AlbumDataTable.hasImageQuota(this, String.valueOf(AppSession.getInstance().getCurrentUserId()), 0)) {
                        GuideManager.startPremiumGuide("B5",this);
                        return;
                    }
                } else if (currentAlbum.videoFlag == 1) {
                    if (!AlbumDataTable.hasVideoQuota(this, String.valueOf(AppSession.getInstance().getCurrentUserId()), 0)) {
                        GuideManager.startPremiumGuide("B5",this);
                        return;
                    }
                }
            }
            // Opens SelectAlbumActivity with the single current item and moveType
            // "receive2hidden". Request code 4 brings it back to onActivityResult, which only
            // shows a toast.
            Intent i = new Intent();
            ArrayList dataList = new ArrayList();
            dataList.add(currentAlbum);

            Bundle bundle = new Bundle();
            bundle.putString("albumId", albumId);
            bundle.putString("backTag", TAG);
            bundle.putString("moveType", "receive2hidden");
            bundle.putParcelableArrayList("datas", dataList);
            i.putExtras(bundle);
            i.setClass(SinglePhotoActivity1.this, SelectAlbumActivity.class);

            startActivityForResult(i, 4);
        } else if (id == ResourceIds2.back) {
            finish();
        } else if (id == ResourceIds2.shareButton) {
            // Item order must match the cases in OptionsListener: 0 moves to another album, 1
            // exports to the system gallery, 2 goes to document drop. Index 3, Cancel, has no
            // case.
            String[] actions = {getString(ResourceIds3.sharePhoto), getString(ResourceIds3.hide), getString(ResourceIds3.editMetadata), getString(ResourceIds3.cancel)};
            actionDialog = new ListPickerDialog(this, new OptionsListener());
            actionDialog.setItems(actions);
            actionDialog.show();
        } else if (id == ResourceIds2.infoButton) {
            // Same menu as the share button, except for the first label.
            String[] actions = {getString(ResourceIds3.sharePhoto1), getString(ResourceIds3.hide), getString(ResourceIds3.editMetadata), getString(ResourceIds3.cancel)};
            actionDialog = new ListPickerDialog(this, new OptionsListener());
            actionDialog.setItems(actions);
            actionDialog.show();
        } else if (id == ResourceIds2.playOverlay) {
            // 点击某视频，播放
            currentIndex = viewPager.getCurrentItem();
            // currentAlbum is refreshed from the pager because the video about to be decrypted is
            // read from it on the worker thread.
            currentAlbum = ((AlbumData) albumList.get(currentIndex));
            CMTracer.info(TAG, "click play video!!");

            // Items with a null videoUrl are ignored. The playback copy lives beside the source
            // with one folder name swapped: "videos" becomes "tmp" for chat items, and "hidden"
            // becomes "temp" for hidden videos. replaceFirst swaps only the first match in the
            // path.
            if (currentAlbum.videoUrl != null) {
                // tempPath is only set for entry types "3" and "4"; for other types it keeps its
                // previous value.
                if (entryType.equals("3")) {
                    tempPath = currentAlbum.videoUrl.replaceFirst("videos", "tmp");
                } else if (entryType.equals("4")) {
                    tempPath = currentAlbum.videoUrl.replaceFirst("hidden", "temp");
                }
                // Decryption runs only when no playable copy exists and FileUtils.hasFreeSpace
                // accepts 200 * 1024 (204800). In every other case, including a failed space
                // check, code 12 is posted at once to play whatever is at tempPath.
                File file = new File(tempPath);
                if (!file.exists() && FileUtils.hasFreeSpace(this, true, 200 * 1024)) {
                    // Made non-cancelable so it stays up until handler code 12 dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Thread thread = new Thread() {
                        @Override
                        public void run() {

                            LocalCrypto crypto = new LocalCrypto();
                            // Sources with an extension other than .dat, such as "clip.mp4", are
                            // passed through SecureFileStore.encryptFileRaw and then remuxed by
                            // FFmpegHelper into a new temp path, which replaces tempPath. Sources
                            // like "clip.dat" are decrypted straight to tempPath.
                            if (!currentAlbum.videoUrl.contains(".dat") && currentAlbum.videoUrl.contains(".")) {
                                SecureFileStore secureFileStore = new SecureFileStore();
                                secureFileStore.encryptFileRaw(currentAlbum.videoUrl, tempPath, String.valueOf(AppSession.getInstance().getCurrentUserId()));
                                String tempFile = FileUtils.createTempPath(tempPath);
                                FFmpegHelper.remuxCopy(tempPath, tempFile);
                                tempPath = tempFile;
                            } else {
                                crypto.decryptFileWithIndex(currentAlbum.videoUrl, tempPath, settings.getCurrentUserId());
                            }

                            // 解密完成，开始播放视频
                            Message handlerMsg = handler.obtainMessage();
                            // Code 12 is handled on the main thread, which dismisses the progress
                            // dialog and starts playback, so the worker never touches views.
                            handlerMsg.what = 12;
                            handler.sendMessage(handlerMsg);
                        }
                    };

                    thread.start();
                } else {
                    Message handlerMsg = handler.obtainMessage();
                    handlerMsg.what = 12;
                    handler.sendMessage(handlerMsg);
                }
            }

        } else if (id == ResourceIds2.exportButton) {
            // Only hidden videos (entry type "4") can be deleted from this button. The OK label is
            // attached through setCancelButton and the Cancel label through setConfirmButton.
            if (entryType.equals("4")) {
                // 删除当前视频
                MessageDialog dialog = new MessageDialog(SinglePhotoActivity1.this);
                dialog.setTitle(ResourceIds3.deleteVideoTitle);
                dialog.showMessage(ResourceIds3.deleteVideoMessage);
                dialog.setCancelButton(ResourceIds3.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Drops a repeated fast tap so the same item is not deleted twice.
                        if (ClickGuard.isFastClick()) {
                            return;
                        }

                        currentIndex = viewPager.getCurrentItem();
                        currentAlbum = (AlbumData) albumList.get(currentIndex);
                        // Recomputed inside the dialog callback because the pager may have moved
                        // while the dialog was open.
                        String encFile = currentAlbum.videoUrl;
                        File file = new File(encFile);
                        // replace swaps every "hidden" in the path, unlike the replaceFirst used
                        // for the temp copy. For example, ".../hidden/a.dat" becomes
                        // ".../hidden/thumbnails/a.dat".
                        String thumbPath = encFile.replace("hidden", "hidden/thumbnails");
                        File thumbFile = new File(thumbPath);
                        // Matches the playback copy path that the play overlay builds for type
                        // "4", so any decrypted copy is removed too.
                        String tempPath = encFile.replaceFirst("hidden", "temp");
                        tempPath.replaceFirst("\\.dat", ".mp4");
                        File tempFile = new File(tempPath);
                        // Files are deleted before the database row, and removeCurrentPhoto runs
                        // last so currentIndex still points at this item during cleanup.
                        FileUtils.deleteFile(file);// 删除原文件
                        FileUtils.deleteFile(thumbFile);// 删除缩略图
                        FileUtils.deleteFile(tempFile); // 删除临时文件

                        // needsReload tells AlbumDataListActivity to requery its list, since this
                        // row is now gone.
                        AlbumDataTable.deleteById(String.valueOf(currentAlbum.id), SinglePhotoActivity1.this);
                        removeCurrentPhoto();
                        AlbumDataListActivity.needsReload = true;
                        settings.reportStopEvent();
                    }
                });
                dialog.setConfirmButton(ResourceIds3.cancel, null);
                dialog.show();
            }

        } else if (id == ResourceIds2.moveButton) {
            // Only hidden photos (entry type "1") can be deleted from this button. As above, the
            // delete action sits on setCancelButton.
            if (entryType.equals("1")) {
                MessageDialog dialog = new MessageDialog(SinglePhotoActivity1.this);
                dialog.setTitle(ResourceIds3.deletePhotoTitle);
                dialog.showMessage(ResourceIds3.deletePhotoMessage);
                dialog.setCancelButton(ResourceIds3.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        if (ClickGuard.isFastClick()) {
                            return;
                        }

                        currentIndex = viewPager.getCurrentItem();
                        currentAlbum = (AlbumData) albumList.get(currentIndex);

                        // Three files per photo: the original, its thumbnail under
                        // hidden/thumbnails and a large "_2.dat" variant. For example,
                        // ".../hidden/p.dat" gives ".../hidden/thumbnails/p.dat" and
                        // ".../hidden/thumbnails/p_2.dat".
                        String encPhoto = currentAlbum.imageUrl;
                        File file = new File(encPhoto);
                        String encThumb = encPhoto.replace("hidden", "hidden/thumbnails");
                        File thumbFile = new File(encThumb);

                        // replace changes every ".dat" in the string, so the path must hold only
                        // its trailing extension for this to build the right name.
                        String encThumb2 = encThumb.replace(".dat", "_2.dat");
                        File file2 = new File(encThumb2);
                        FileUtils.deleteFile(file);// 删除原文件
                        FileUtils.deleteFile(thumbFile);// 删除缩略图
                        FileUtils.deleteFile(file2);// 删除大缩略图

                        AlbumDataTable.deleteById(String.valueOf(currentAlbum.id), SinglePhotoActivity1.this);
                        removeCurrentPhoto();
                        AlbumDataListActivity.needsReload = true;
                        settings.reportStartEvent();
                    }
                });
                dialog.setConfirmButton(ResourceIds3.cancel, null);
                dialog.show();
            }
        } else if (id == ResourceIds2.lockButton) {
            // Chat items are removed from three places: the chat message table, the media files
            // and the album table. ChatGroupMessageDeleter also runs for the msgId.
            if (entryType.equals("3")) { // 删除聊天中的图片或视频
                currentIndex = viewPager.getCurrentItem();
                currentAlbum = (AlbumData) albumList.get(currentIndex);

                MessageDialog dialog = new MessageDialog(SinglePhotoActivity1.this);

                // Only the dialog's title and text depend on the media kind; the delete action
                // below branches on videoFlag again.
                if (currentAlbum.videoFlag == 0) {
                    dialog.setTitle(ResourceIds3.deletePhotoTitle);
                    dialog.showMessage(ResourceIds3.deletePhotoMessage);
                } else {
                    dialog.setTitle(ResourceIds3.deleteVideoTitle);
                    dialog.showMessage(ResourceIds3.deleteVideoMessage);
                }

                // Unlike the two hidden-album deletes, here OK is on the confirm button and Cancel
                // on the cancel button.
                dialog.setConfirmButton(ResourceIds3.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        if (ClickGuard.isFastClick()) {
                            return;
                        }

                        // currentAlbum is the value captured when the dialog opened, not re-read
                        // from the pager.
                        ChatGroupMessageTable.deleteMessageById(currentAlbum.msgId, SinglePhotoActivity1.this);
                        if (currentAlbum.videoFlag == 0) { // 删除原图原缩略图
                            String filePath = currentAlbum.imageUrl;
                            File file = new File(filePath);
                            // Chat photos keep their thumbnail beside the full image, under
                            // "scompress" in place of "fcompress".
                            String thumbPath = filePath.replace("fcompress", "scompress");
                            File thumbFile = new File(thumbPath);
                            FileUtils.deleteFile(file);// 删除原文件
                            FileUtils.deleteFile(thumbFile);// 删除缩略图
                            settings.reportStartEvent();
                        } else { // 删除原视频，原缩略图，和临时文件
                            String filePath = currentAlbum.videoUrl;
                            File file = new File(filePath);
                            // The temp path is the same "videos" to "tmp" swap that the play
                            // overlay uses, so the decrypted playback copy is deleted along with
                            // the video.
                            String thumbPath = filePath.replaceFirst("videos", "videothumb");
                            File thumbFile = new File(thumbPath);
                            String tempPath = filePath.replaceFirst("videos", "tmp");
                            File tempFile = new File(tempPath);
                            FileUtils.deleteFile(file);// 删除文件
                            FileUtils.deleteFile(thumbFile);// 删除缩略图
                            FileUtils.deleteFile(tempFile); // 删除临时temp文件
                            settings.reportStopEvent();
                        }

                        // The album row is looked up by msgId here, not by row id as in the
                        // hidden-album deletes.
                        AlbumDataTable.deleteByMsgId(currentAlbum.msgId, SinglePhotoActivity1.this);
                        ChatGroupMessageDeleter.deleteMessage(currentAlbum.msgId, SinglePhotoActivity1.this);
                        removeCurrentPhoto();
                        AlbumDataListActivity.needsReload = true;
                    }
                });
                dialog.setCancelButton(ResourceIds3.cancel, null);
                dialog.show();
            }

        } else if ((id == ResourceIds2.playButton) || (id == ResourceIds2.deleteButton) || (id == ResourceIds2.hideButton)) {
            // 转发
            if (FileUtils.checkAvailable(this, true)) {

                // Forwards the current item to ShareActivity. The entry type goes under the key
                // "enterType", and the item goes under "datas" for entry types "1", "3" and "4".
                // Other entry types start ShareActivity with only the type.
                Intent intent = new Intent();
                Bundle bun = new Bundle();
                bun.putString("enterType", entryType);

                boolean errFlag = false;
                if (entryType.equals("1") || entryType.equals("3") || entryType.equals("4")) {
                    currentIndex = viewPager.getCurrentItem();
                    currentAlbum = (AlbumData) albumList.get(currentIndex);

                    File file;
                    if (currentAlbum.videoFlag == 0) { // 0，图片
                        file = new File(currentAlbum.imageUrl);
                    } else {
                        file = new File(currentAlbum.videoUrl);
                    }
                    // A missing file is only recorded here; the forbid check below returns first,
                    // so a forbidden item shows its own toast even if its file is gone.
                    if (!file.exists()) {
                        errFlag = true;
                    }

                    // forbidForward equal to 1 blocks forwarding before any intent is built.
                    if (currentAlbum.forbidForward == 1) {
                        // 如果此照片不能转发，跳转错误提示
                        Toast.makeText(this, "此照片不能转发", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ArrayList dataList = new ArrayList();
                    dataList.add(currentAlbum);
                    bun.putParcelableArrayList("datas", dataList);
                }

                if (errFlag) {
                    Toast.makeText(this, ResourceIds3.fileNotExist, Toast.LENGTH_SHORT).show();
                    return;
                }

                intent.putExtras(bun);

                intent.setClass(SinglePhotoActivity1.this, ShareActivity.class);
                startActivity(intent);
            }
        } else if (id == ResourceIds2.slideshowButton) {// 点击播放当前幻灯片
            // The slideshow button works only for chat items. slideCount is set one before the
            // start so the timer knows where a round ends: starting at 3 in a 5-item list gives 2,
            // and starting at 0 gives 4.
            if (entryType.equals("3")) {
                currentIndex = viewPager.getCurrentItem();
                slideIndex = currentIndex;
                currentAlbum = (AlbumData) albumList.get(currentIndex);

                if (slideIndex > 0) {
                    slideCount = slideIndex - 1;
                } else
                    slideCount = albumList.size() - 1;
                // The pager is swapped for the ImageSwitcher and both bars are hidden. This button
                // sets the bottom bar INVISIBLE, while the unlock button sets it GONE.
                controlBar.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.GONE);
                imageSwitcher.setVisibility(View.VISIBLE);
                slideshowRunning = true;
                startSlideshow();
            }

        } else if (id == ResourceIds2.unlockButton) {
            // 点击播放幻灯片
            if (FileUtils.checkAvailable(this, true) && (entryType.equals("1") || entryType.equals("3"))) {
                // Starts the same slideshow as the slideshow button, but also for hidden photos
                // (type "1"), and only when FileUtils.checkAvailable passes.
                currentIndex = viewPager.getCurrentItem();
                slideIndex = currentIndex;
                currentAlbum = (AlbumData) albumList.get(currentIndex);

                if (slideIndex > 0) {
                    slideCount = slideIndex - 1;
                } else
                    slideCount = albumList.size() - 1;
                controlBar.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                imageSwitcher.setVisibility(View.VISIBLE);
                slideshowRunning = true;
                startSlideshow();
            }
        } else if (id == ResourceIds2.imageSwitcher) {
            // Tapping the running slideshow stops the timer and returns to the pager at the last
            // queued slide.
            if (FileUtils.checkAvailable(this, true)) {
                slideshowTimer.cancel();
                playedIndices.clear();
                if (entryType.equals("1") || entryType.equals("3")) {
                    // 退出幻灯片
                    if (lastIndex == albumList.size())
                        lastIndex--;
                    // The timer sets lastIndex to albumList.size() when a sequential round ends,
                    // so it is pulled back by one. For example, 5 becomes 4 in a 5-item list.
                    currentAlbum = (AlbumData) albumList.get(lastIndex);
                    countText.setText(String.valueOf(lastIndex + 1) + "/" + albumList.size());
                    viewPager.setCurrentItem(lastIndex);
                    viewPager.setVisibility(View.VISIBLE);
                    imageSwitcher.setVisibility(View.GONE);
                    controlBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    slideshowRunning = false;
                }
            }
        }
    }

    /**
     * Back during a slideshow ends the slideshow and keeps the activity open; otherwise back goes
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Same exit steps as tapping the switcher, plus emptying bitmapList and hiding the
            // switcher's child views.
            if (slideshowRunning) { // 幻灯播放中按返回键
                slideshowTimer.cancel();
                playedIndices.clear();
                if (entryType.equals("1") || entryType.equals("3")) {
                    // 退出幻灯片
                    if (lastIndex == albumList.size())
                        lastIndex--;
                    // lastIndex is clamped just above, since the timer can leave it equal to the
                    // list size at the end of a round.
                    currentAlbum = (AlbumData) albumList.get(lastIndex);
                    viewPager.setCurrentItem(lastIndex);
                }
                controlBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                imageSwitcher.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                // clear() only removes the references; the bitmaps are not recycled here.
                if (bitmapList.size() > 0)
                    bitmapList.clear();
                slideshowRunning = false;
                // Hides both ImageSwitcher children so the last slide does not flash when the
                // switcher is shown again.
                for (int j = 0; j < imageSwitcher.getChildCount(); j++) {
                    imageSwitcher.getChildAt(j).setVisibility(View.GONE);
                }
            } else
                return super.onKeyDown(keyCode, event);
        }
        // Reached only for the back key during a slideshow or for any non-back key; neither is
        // passed to super.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the hide (forward) button usable again when the activity returns to the
        // foreground.
        hideButton.setClickable(true);
        hideButton.setEnabled(true);
        if (pendingFlag) {
            pendingFlag = false;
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Handles the options menu built by the share and info buttons. The item index matches the
     * order of the labels in that array.
     */
    public class OptionsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Item 3, Cancel, matches no case and does nothing.
            switch (which) {
                case 0: // 移动至其他相册
                    if (FileUtils.checkAvailable(SinglePhotoActivity1.this, true)) {
                        Intent intent = new Intent();
                        // Moving between hidden albums applies only to types "1" and "4". In
                        // secure mode it shows a notice dialog instead.
                        if (entryType.equals("1") || entryType.equals("4")) {
                            if (settings.isSecure) {
                                MessageDialog dialog1 = new MessageDialog(SinglePhotoActivity1.this);
                                dialog1.setTitle(ResourceIds3.secureModeTitle);
                                dialog1.showMessage(ResourceIds3.secureModeMessage);
                                dialog1.setExtraButton(ResourceIds3.ok, null);
                                dialog1.show();
                            } else {
                                // The file is checked before anything starts, so a damaged item
                                // gets a toast instead of an empty move.
                                currentAlbum = (AlbumData) albumList.get(viewPager.getCurrentItem());

                                // 检测文件路径是否有效
                                boolean existFlag = true;
                                if (currentAlbum.videoFlag == 0) {
                                    File file = new File(currentAlbum.imageUrl);
                                    if (!file.exists())
                                        existFlag = false;
                                } else {
                                    File file = new File(currentAlbum.videoUrl);
                                    if (!file.exists())
                                        existFlag = false;
                                }
                                if (existFlag == false) {
                                    Toast.makeText(SinglePhotoActivity1.this, ResourceIds3.fileDamaged, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Request code 1: on RESULT_OK, onActivityResult removes the moved
                                // item from this pager and shows a toast.
                                ArrayList dataList = new ArrayList();
                                dataList.add(currentAlbum);

                                Bundle bundle = new Bundle();
                                bundle.putString("albumId", albumId);
                                bundle.putString("backTag", TAG);
                                bundle.putString("moveType", "hidden2hidden");
                                bundle.putParcelableArrayList("datas", dataList);
                                intent.putExtras(bundle);
                                intent.setClass(SinglePhotoActivity1.this, SelectAlbumActivity.class);

                                startActivityForResult(intent, 1);
                            }
                        }
                    }
                    break;
                case 1: // 移出文件至系统相册
                    // Exports the current item out of the vault. Items whose file is missing get
                    // the same damaged-file toast as the move.
                    if (FileUtils.checkAvailable(SinglePhotoActivity1.this, true)) {
                        currentAlbum = (AlbumData) albumList.get(viewPager.getCurrentItem());
                        // 检测文件路径是否有效
                        boolean existFlag = true;
                        if (currentAlbum.videoFlag == 0) {
                            File file = new File(currentAlbum.imageUrl);
                            if (!file.exists())
                                existFlag = false;
                        } else {
                            File file = new File(currentAlbum.videoUrl);
                            if (!file.exists())
                                existFlag = false;
                        }
                        if (existFlag == false) {
                            Toast.makeText(SinglePhotoActivity1.this, ResourceIds3.fileDamaged, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // With scoped storage the item is decrypted in place by this activity:
                        // photos for type "1", videos for anything else. Otherwise PhotosActivity
                        // or VideosActivity performs the export.
                        if (MediaSaver.isScopedStorage()) {
                            if (entryType.equals("1")) {
                                movePhotoToGallery();
                            } else {
                                moveVideoToGallery();
                            }
                        } else {
                            // Request code 2: on RESULT_OK, onActivityResult removes the item and
                            // closes this activity. On RESULT_CANCELED, a "damage" extra triggers
                            // the damaged-file toast.
                            Intent intent = new Intent();
                            ArrayList dataList = new ArrayList();
                            dataList.add(currentAlbum);

                            Bundle bundle = new Bundle();
                            bundle.putInt("makeVisible", 1);
                            bundle.putParcelableArrayList("datas", dataList);
                            intent.putExtras(bundle);
                            if (entryType.equals("1"))
                                intent.setClass(SinglePhotoActivity1.this, PhotosActivity.class);
                            else
                                intent.setClass(SinglePhotoActivity1.this, VideosActivity.class);
                            startActivityForResult(intent, 2);
                        }
                    }
                    break;
                case 2: // 文档拖放
                    // Document drop needs premium features and a Dropbox login; without premium
                    // the upgrade dialog opens.
                    if (FeatureGate.hasPremiumFeatures()) {
                        if (DocDropboxHelper.checkDropboxLogin(SinglePhotoActivity1.this,
                                AppSession.getInstance().getCurrentUserId())) {
                            // 打开文档拖放
                            currentAlbum = (AlbumData) albumList.get(viewPager.getCurrentItem());
                            // remark is fixed at "-1". ownerId is a type prefix plus the current
                            // time in milliseconds.
                            SyveViaData dataData = new SyveViaData();
                            if (currentAlbum.videoFlag == 1) {
                                dataData.ownerName = currentAlbum.videoUrl;
                                dataData.remark = "-1";
                                dataData.ownerId = AppPaths.docVideoPrefix + System.currentTimeMillis();
                            } else {
                                dataData.ownerName = currentAlbum.imageUrl;
                                dataData.remark = "-1";
                                dataData.ownerId = AppPaths.docPhotoPrefix + System.currentTimeMillis();
                            }

                            // Blocks the calling (UI) thread for 100 ms before the title is built.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            // The title is the last path segment with ".dat" swapped for the real
                            // extension. For example, ".../v123.dat" with extension "mp4" becomes
                            // "v123.mp4", and a photo becomes "v123.jpg". A path without "/"
                            // leaves the title unset.
                            String title = dataData.ownerName;
                            int index = title.lastIndexOf("/");
                            if (index >= 0) {
                                dataData.title = title.substring(index + 1);
                                if (currentAlbum.videoFlag == 1) {
                                    String extend = "." + currentAlbum.extension;
                                    dataData.title = dataData.title.replace(".dat", extend);
                                } else {
                                    dataData.title = dataData.title.replace(".dat", ".jpg");
                                }
                            }

                            File file = new File(title);
                            if (file.exists()) {
                                FileInputStream fis;
                                try {
                                    fis = new FileInputStream(file);
                                    // docId gets the value of available() on a freshly opened
                                    // stream. Any I/O error is swallowed and docId keeps its
                                    // default.
                                    dataData.docId = fis.available();
                                    fis.close();
                                } catch (Exception e) {
                                }
                            }
                            Intent i = new Intent();
                            ArrayList dataList = new ArrayList();
                            dataList.add(dataData);
                            Bundle bundle = new Bundle();
                            bundle.putInt("openModule", 1);
                            bundle.putInt("operation", 3);
                            bundle.putParcelableArrayList("datas", dataList);

                            i.setClass(SinglePhotoActivity1.this,
                                    SyveViaFolderActivity.class);
                            // SyveViaFolderActivity receives "dropboxtype" 1, "openModule" 1,
                            // "operation" 3 and the single SyveViaData item.
                            i.putExtra("dropboxtype", 1);
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    } else {
                        showUpgradeDialog();
                    }
                    break;
            }
        }
    }

    public class LockMessageListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index 0 is the "locked" label added first in onClick; any other index does nothing.
            switch (which) {
                case 0: {
                    // 锁定特定消息
                    ChatGroupMessage message = ChatGroupMessageTable.getMessageByMsgId(SinglePhotoActivity1.this, currentAlbum.msgId, AppSession.getInstance().getCurrentUserId());
                    // A save request is sent only when the chat message exists and is still at
                    // lock level 0. Long.parseLong throws NumberFormatException if kexinId is not
                    // numeric.
                    if (message != null) {
                        // parse id
                        if (message.lockLevel == 0) {
                            String id = message.kexinId;
                            SendMsgUtil.sendRequestSaveCommand(Long.parseLong(id), message.jucoreMsgId, 2, message.fileObjectId);
                            // Writes the value 10 into column "data5" of this message row.
                            ChatGroupMessageTable.updateColumnById(SinglePhotoActivity1.this, message.id, 10L, "data5");
                        }
                    }
                    // The album row and the in-memory item are set to status 2 even when no chat
                    // message was found. onClick then answers the next lock tap with the "already
                    // locked" toast.
                    AlbumDataTable.updateField2ByMsgId(currentAlbum.msgId, SinglePhotoActivity1.this, 2);
                    currentAlbum.status = 2;
                    break;
                }

            }
        }
    }

    /**
     * Created during field initialisation, so it is bound to the main thread's looper. Worker
     * threads and the slideshow timer post codes here so that every view change runs on the UI
     * thread.
     */
    public Handler handler = new Handler() {
        @Override
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            // A new LocalCrypto is created per message; only codes 6 and 10 use it.
            LocalCrypto crypto = new LocalCrypto();
            BitmapDrawable bmpDraw;
            Bitmap bitmap = null;
            RelativeLayout.LayoutParams layoutParams;
            switch (msg.what) {
                case 6: // 解密并显示指定的幻灯片图片
                    // Shows the slide at arg1. The bounds check drops a request whose index is no
                    // longer valid because the list shrank after the timer queued it.
                    if (msg.arg1 >= albumList.size())
                        break;
                    // Decodes at screen size. Both layout branches apply MATCH_PARENT (-1) in both
                    // directions, so wide and narrow images get the same params.
                    bitmap = crypto.decryptBitmapWithIndex((((AlbumData) albumList.get(msg.arg1)).imageUrl), screenHeight,
                            screenWidth, settings.getCurrentUserId());
                    if (bitmap != null) {
                        if (bitmap.getWidth() >= screenWidth) {
                            layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                            imageSwitcher.setLayoutParams(layoutParams);
                        } else {
                            layoutParams = new RelativeLayout.LayoutParams(-1, -1);// 设置居中显示
                            imageSwitcher.setLayoutParams(layoutParams);

                        }
                        bmpDraw = new BitmapDrawable(bitmap);
                        imageSwitcher.setImageDrawable(bmpDraw);
                        // Queued so the timer task can recycle it once a newer slide is shown.
                        bitmapList.add(bitmap);
                    }
                    break;
                // Posted by code outside this file; this class never sends it.
                case CALCULATE_COPY_SIZE:
                    removeCurrentPhoto();
                    break;
                // Random mode finished a round with looping off: stops the timer and restores the
                // pager and bars.
                case 9: // 结束幻灯片播放
                    slideshowTimer.cancel();
                    playedIndices.clear();
                    slideshowRunning = false;

                    for (int i = 0; i < imageSwitcher.getChildCount(); i++) {
                        imageSwitcher.getChildAt(i).setVisibility(View.GONE);
                    }
                    controlBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);

                    imageSwitcher.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);

                    // Recycles only the head bitmap and then drops the remaining references.
                    if (bitmapList.size() > 0) {
                        BitmapUtils.recycleBitmap((Bitmap) bitmapList.poll());
                        bitmapList.clear();
                    }
                    break;
                // Sequential round finished. With looping off, the slideshow stops and the cursor
                // resets to 0; with looping on, the next slide is shown directly.
                case 10: // 幻灯片播放到一轮的末尾
                    if (!slideshowActive) {
                        slideshowTimer.cancel();
                        playedIndices.clear();
                        currentIndex = 0;
                        slideIndex = currentIndex;
                        slideshowRunning = false;

                        for (int i = 0; i < imageSwitcher.getChildCount(); i++) {
                            imageSwitcher.getChildAt(i).setVisibility(View.GONE);
                        }
                        controlBar.setVisibility(View.VISIBLE);
                        bottomBar.setVisibility(View.VISIBLE);

                        imageSwitcher.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);

                        if (bitmapList.size() > 0) {
                            BitmapUtils.recycleBitmap((Bitmap) bitmapList.poll());
                            bitmapList.clear();
                        }
                        break;
                    }

                    // 持续播放，从头开始
                    if (slideIndex <= slideCount) {
                        // slideIndex <= slideCount holds only when the show started at index 0
                        // (slideCount is then size - 1), so only that mode rewinds to 0 here. A
                        // show started at k > 0 carries on from slideCount, which is k - 1.
                        currentIndex = 0;
                        slideIndex = currentIndex;
                        lastIndex = currentIndex;
                    }
                    // Decodes the slide at the cursor and advances it, so the next timer tick
                    // continues from the following index.
                    if (entryType.equals("1") || entryType.equals("3")) {
                        bitmap = crypto.decryptBitmapWithIndex(
                                (((AlbumData) albumList.get(currentIndex)).imageUrl), screenHeight,
                                screenWidth, settings.getCurrentUserId());
                    }
                    if (bitmap != null) {
                        if (bitmap.getWidth() >= screenWidth) {
                            layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                            imageSwitcher.setLayoutParams(layoutParams);
                        } else {
                            layoutParams = new RelativeLayout.LayoutParams(-1, -1);// 设置居中显示
                            imageSwitcher.setLayoutParams(layoutParams);

                        }
                        bmpDraw = new BitmapDrawable(bitmap);
                        imageSwitcher.setImageDrawable(bmpDraw);
                        bitmapList.add(bitmap);
                    }
                    currentIndex = currentIndex + 1;
                    break;
                case 12: // 视频解密完成，开始播放视频
                    // Skips playback if the activity is already closing, because the decrypt
                    // thread may finish after the user has left.
                    if (isFinishing())
                        break;
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    CMTracer.info(TAG, "begin play video!!");
                    try {
                        // Request code 11 returns through onActivityResult, which sets
                        // AppSession.isActive to false. A playback failure is only logged.
                        VideoUtil.playVideo(SinglePhotoActivity1.this, new File(tempPath), 11);
                    } catch (Exception e) {
                        CMTracer.info(TAG, "play video exception e:" + e.toString());
                    }
                    break;
                case MOVE_TO_CAMERA_COMPLETE: // 导出完成的处理
                    CMTracer.debug(TAG, "index:" + playIndex);
                    // movePhotoToGallery sets playIndex to 0 before posting, so a finished photo
                    // export closes the progress dialog and asks whether to delete the original.
                    if (playIndex >= 0) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                        playIndex = 0;
                        showDeleteDialog();
                    } else {
                        playIndex = playIndex + 1;
                    }
                    break;
                // Export failed, either because decryption failed or because the source is
                // missing: closes the progress dialog and resets the counter, with no message to
                // the user.
                case MOVE_THUMB_CRYPTO_FAILED:
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                    playIndex = 0;
                    alertDialog = null;
                    break;
                // Posted after showDeleteDialog has removed the original: marks the album list for
                // reload and closes this viewer.
                case MOVE_THUMB_COMPLETE:
                    AppSession.getInstance().reportStartEvent();

                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    AlbumDataListActivity.needsReload = true;

                    finish();
                    break;
                case MOVE_THUMB_COMPLETE_REC:
                    // Video export finished. The success dialog's OK button closes the viewer; the
                    // original video is left in place.
                    if (SinglePhotoActivity1.this.isFinishing()) {
                        break;
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                    AppSession.getInstance().reportStopEvent();
                    playIndex = 0;
                    MessageDialog dialog1 = new MessageDialog(SinglePhotoActivity1.this);
                    dialog1.setTitle(ResourceIds3.hide);
                    dialog1.showMessageText(getString(ResourceIds3.movePhotoSucMsg, getString(ResourceIds3.appName)));
                    dialog1.setExtraButton(ResourceIds3.ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // 退出照片显示
                            finish();

                        }
                    });
                    dialog1.show();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Runs on the Timer thread and only posts handler messages, except for recycling the oldest
     * queued bitmap. It shares currentIndex, lastIndex and playedIndices with the UI thread
     * without locking.
     */
    private class startTimerTask extends TimerTask {
        @Override
        public void run() {
            // With more than one bitmap queued, the oldest is recycled, keeping the one on screen.
            if (bitmapList.size() > 1) {
                Bitmap b = (Bitmap) bitmapList.poll();
                b.recycle();
            }
            if (!randomPlay) {
                if (entryType.equals("1") || entryType.equals("3")) {
                    // Started at 0 (slideCount = size - 1). Each tick shows the cursor and
                    // advances it, and when it reaches the list size, code 10 is posted after 1000
                    // ms. Example with 3 items: ticks show 0, 1 and 2, the fourth tick posts code
                    // 10, and lastIndex becomes 3.
                    if (slideIndex <= slideCount) {
                        if (currentIndex == albumList.size()) {
                            Message msg = handler.obtainMessage();
                            msg.what = 10;
                            handler.sendMessageDelayed(msg, 1000);
                            lastIndex = currentIndex;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 6;
                            msg.arg1 = currentIndex;
                            handler.sendMessage(msg);
                            lastIndex = currentIndex;
                            currentIndex = currentIndex + 1;
                        }
                    } else {
                        CMTracer.info("***********" + currentIndex, "^^^^^^^^^^^^^^^^"
                                + slideCount);
                        // Started at k > 0, so the show wraps. Example with 5 items starting at 3
                        // (slideCount 2): ticks show 3 and 4, then the cursor wraps to 0 and shows
                        // it, then 1, then code 10 at 2 shows slide 2 and moves the cursor back to
                        // 3.
                        if (currentIndex == albumList.size()) {
                            currentIndex = 0;
                            Message msg1 = handler.obtainMessage();
                            msg1.what = 6;
                            msg1.arg1 = currentIndex;
                            handler.sendMessage(msg1);
                            lastIndex = currentIndex;
                        } else if (currentIndex == slideCount) {
                            Message msg1 = handler.obtainMessage();
                            msg1.what = 10;
                            msg1.arg1 = currentIndex;
                            handler.sendMessage(msg1);
                            lastIndex = currentIndex;
                        } else if (currentIndex < slideCount) {
                            currentIndex = currentIndex + 1;

                            Message msg1 = handler.obtainMessage();
                            msg1.what = 6;
                            msg1.arg1 = currentIndex;
                            handler.sendMessage(msg1);
                            lastIndex = currentIndex;
                        } else if (currentIndex > slideCount) {
                            Message msg1 = handler.obtainMessage();
                            msg1.what = 6;
                            msg1.arg1 = currentIndex;
                            handler.sendMessage(msg1);
                            lastIndex = currentIndex;
                            currentIndex = currentIndex + 1;
                        }
                    }
                }
            } else {
                // 随机播放
                if (entryType.equals("1") || entryType.equals("3")) {
                    // Every index has been shown once, which ends the random round. With looping
                    // on, a new round starts at once with a random index; otherwise code 9 stops
                    // the show.
                    if (playedIndices.size() == albumList.size()) {
                        if (slideshowActive)// 是否持续播放
                        {
                            playedIndices.clear();

                            Random randomPlay = new Random();
                            int num = albumList.size();
                            // The index is reduced modulo the list size, giving a value from 0 to
                            // size - 1.
                            currentIndex = Math.abs(randomPlay.nextInt()) % num;
                            lastIndex = currentIndex;
                            playedIndices.add(currentIndex);

                            Message msg1 = handler.obtainMessage();
                            msg1.what = 6;
                            msg1.arg1 = currentIndex;
                            handler.sendMessage(msg1);
                        } else {// 播放停止，进入结束消息
                            Message msg1 = handler.obtainMessage();
                            msg1.what = 9;
                            handler.sendMessage(msg1);
                        }
                    } else {
                        // Draws random indices until one is not yet in playedIndices. This
                        // terminates because the branch is entered only while some index is still
                        // unplayed.
                        Random playNdex = new Random();
                        int num = albumList.size();
                        while (true) {
                            int index = Math.abs(playNdex.nextInt()) % num;
                            if (!playedIndices.contains(index)) {
                                currentIndex = index;
                                lastIndex = currentIndex;
                                playedIndices.add(index);
                                Message msg1 = handler.obtainMessage();
                                msg1.what = 6;
                                msg1.arg1 = index;
                                handler.sendMessage(msg1);
                                break;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Each call creates a new Timer. The first tick comes after 200 ms and then one every
     * slideIntervalMs; Timer.schedule requires that period to be positive.
     */
    public void startSlideshow() {
        slideshowTimer = new Timer("StartUpdateLocationTimer");
        TimerTask task = new startTimerTask();
        slideshowTimer.schedule(task, 200, slideIntervalMs);
    }

    /**
     * Asks for storage permission first. If requestPermissions returns false the method stops
     * here, and onGranted calls it again. It then shows a progress dialog and decrypts the photo
     * on a worker thread, reporting with code 13 or 14.
     */
    private void movePhotoToGallery() {
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // From Android 13 on no storage permissions are requested; the array is emptied.
        if (PermissionManager.isAndroid13OrLater()) {
            permissions = new String[]{};
        }

        if (!requestPermissions("PhotosActivityMoveToCamera", "storage",
                true, permissions, new PermissionManager.PermissionCallback() {

                    @Override
                    public void onGranted(PermissionManager.PermissionResult permissionResult) {
                        movePhotoToGallery();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult permissionResult, boolean isAlwaysRefuse) {
                    }

                })) {
            return;
        }

        // Reset so handler code 13 goes straight to the delete-original prompt.
        playIndex = 0;
        String text = getString(ResourceIds3.movePhotoMessage, "cysano");
        alertDialog = new MessageDialog(SinglePhotoActivity1.this, true);
        alertDialog.setTitle(ResourceIds3.movePhotoTitle);
        alertDialog.showMessageText(text);
        alertDialog.setCanceledOnTouchOutside(false);

        // The cancel button only closes the progress dialog. It offers the delete prompt only if
        // playIndex is above 0, and nothing in this file raises it above 0.
        alertDialog.setExtraButton(ResourceIds3.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 取消解密进度对话框，属于异常状态
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                if (playIndex > 0) {
                    showDeleteDialog();
                }
            }
        });
        alertDialog.show();

        // The worker reads currentAlbum when it runs, so changing that field while the copy is in
        // progress changes which photo is exported.
        Thread copyThread = new Thread() {
            @Override
            public void run() {
                ContentValues values = new ContentValues(2);
                String photoPath = currentAlbum.imageUrl;
                File file = new File(photoPath);

                String fileName = String.valueOf(System.currentTimeMillis());
                if (file.exists()) {
                    LocalCrypto crypto = new LocalCrypto();
                    // The output is named with the current time in milliseconds, for example
                    // "<cameraPhotoDir>1700000000000.jpg", so exports do not overwrite each other.
                    String filePath = AppPaths.cameraPhotoDir + fileName + ".jpg";
                    boolean decryResult = crypto.decryptFileWithIndex(photoPath, filePath, AppSession.getInstance()
                            .getCurrentUserId());
                    if (decryResult) {
                        // Under scoped storage, MediaSaver.saveMedia also registers the decrypted
                        // file with the system media store, using type 0.
                        if (MediaSaver.isScopedStorage()) {
                            MediaSaver.saveMedia(SinglePhotoActivity1.this, 0, filePath, "cysano");
                        }
                        Message handlerMsg = handler.obtainMessage();
                        handlerMsg.what = MOVE_TO_CAMERA_COMPLETE;
                        handler.sendMessage(handlerMsg);
                    } else {
                        CMTracer.debug(TAG, "move thread decrypt failed: " + photoPath);
                        Message msg = handler.obtainMessage();
                        msg.what = MOVE_THUMB_CRYPTO_FAILED;
                        handler.sendMessage(msg);
                    }

                } else {
                    // A missing source is reported with the same failure code as a failed
                    // decryption.
                    CMTracer.debug(TAG, "move thread srcfile not exist: " + photoPath);
                    Message msg = handler.obtainMessage();
                    msg.what = MOVE_THUMB_CRYPTO_FAILED;
                    handler.sendMessage(msg);
                }
            }
        };

        copyThread.start();
    }

    /**
     * Decrypts the current video into AppPaths.cameraVideoDir on a worker thread and makes it
     * visible to the system gallery, then posts code 16. A missing source posts code 14. No
     * permission request is made here.
     */
    private void moveVideoToGallery() {
        String text = getString(ResourceIds3.moveVideoMessage, "cysano");
        alertDialog = new MessageDialog(SinglePhotoActivity1.this, false);
        alertDialog.setTitle(ResourceIds3.moveVideoTitle);
        alertDialog.showMessageText(text);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setExtraButton(ResourceIds3.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 取消解密进度对话框，属于异常状态
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        });
        alertDialog.show();

        Thread copyThread = new Thread() {
            @Override
            public void run() {
                ContentValues values = new ContentValues(2);
                String encFile = currentAlbum.videoUrl;
                File file = new File(encFile);
                String videoThumb = encFile.replace("hidden", "hidden/thumbnails");
                File thumbFile = new File(videoThumb);

                String fileName = String.valueOf(System.currentTimeMillis());
                if (file.exists()) {
                    LocalCrypto crypto = new LocalCrypto();
                    boolean decryResult = false;
                    // Named with the current time in milliseconds plus ".mp4". onDestroy deletes
                    // this directory.
                    String filePath = AppPaths.cameraVideoDir + fileName + ".mp4";
                    decryResult = crypto.decryptFileWithIndex(encFile, filePath, AppSession.getInstance()
                            .getCurrentUserId());
                    if (decryResult) {
                        // Type 1 passes a video to MediaSaver, while the photo path passes 0.
                        if (MediaSaver.isScopedStorage()) {
                            MediaSaver.saveMedia(SinglePhotoActivity1.this, 1, filePath, "cysano");
                        } else {
                            // Without scoped storage the file is inserted into MediaStore by its
                            // absolute DATA path, and a media-scan broadcast is sent for the
                            // returned Uri. Any exception from this step is logged and the success
                            // code is still posted.
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                            values.put(MediaStore.Video.Media.DATA, filePath);

                            try {
                                // 使用contentresolver插入至媒体库，然后使用sd卡扫描器扫描
                                Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        values);
                                Intent mediaScanIntent = new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                mediaScanIntent.setData(uri);
                                sendBroadcast(mediaScanIntent);
                            } catch (Exception e) {
                                CMTracer.info(TAG, "permission err:"
                                        + e.getLocalizedMessage());
                            }
                        }
                        Message handlerMsg = handler.obtainMessage();
                        handlerMsg.what = MOVE_THUMB_COMPLETE_REC;
                        handler.sendMessage(handlerMsg);
                    }

                } else {
                    CMTracer.debug(TAG, "move thread srcfile not exist: " + encFile);

                    Message msg = handler.obtainMessage();
                    msg.what = MOVE_THUMB_CRYPTO_FAILED;
                    handler.sendMessage(msg);
                }
            }
        };
        copyThread.start();
    }

    /**
     * Supplies the ImageSwitcher's two child ImageViews: full size and FIT_CENTER, so each slide
     * keeps its aspect ratio inside the screen.
     */
    @Override
    public View makeView() {
        ImageView imageView = new ImageView(SinglePhotoActivity1.this);
        imageView.setBackgroundColor(-16777216);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * Request codes: 1 is the move between albums, 2 the non-scoped export, 4 the "receive2hidden"
     * move, and 11 video playback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The pager is updated by removing the moved item here, instead of reloading the whole
            // list.
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    AlbumDataListActivity.needsReload = true;
                    removeCurrentPhoto();
                    Toast.makeText(this, ResourceIds3.moveSuccess, Toast.LENGTH_SHORT).show();
                }
                break;
            // On success the item is removed and the viewer closes right after the toast.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    AlbumDataListActivity.needsReload = true;
                    removeCurrentPhoto();
                    Toast.makeText(this, ResourceIds3.moveSuccess, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                    // 文件损坏
                    boolean res = data.getBooleanExtra("damage", false);
                    if (res) {
                        // 照片已被损坏或删除
                        Toast.makeText(this, ResourceIds3.fileDamaged, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, ResourceIds3.saveSuccess, Toast.LENGTH_SHORT).show();
                }
                break;
            // Returning from the video player clears AppSession's isActive flag.
            case 11: { // 播放视频
                AppSession.getInstance().isActive = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shown after a photo export: either delete the vault copy and close, or keep it and close. It
     * is not cancelable, so one of the two must be chosen.
     */
    private void showDeleteDialog() {

        String msg = null;
        // The wording depends on whether MediaSaver reports scoped storage.
        if (MediaSaver.isScopedStorage()) {
            msg = getString(ResourceIds3.deleteOriginalScopedMessage);
        } else {
            msg = getString(ResourceIds3.deleteOriginalMessage);
        }

        final MessageDialog dialog = new MessageDialog(SinglePhotoActivity1.this);
        dialog.setTitle(ResourceIds3.deleteOriginalTitle);
        dialog.showMessageText(msg);
        dialog.setCancelable(false);

        // The delete action is on setCancelButton. It runs the file and database removal on a
        // worker thread behind the non-cancelable progress dialog, and handler code 15 closes the
        // viewer.
        dialog.setCancelButton(ResourceIds3.delete, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                progressDialog.setCancelable(false);
                progressDialog.show();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // currentAlbum still refers to the exported photo, because the viewer has
                        // not changed pages since the export started.
                        String photoPath = currentAlbum.imageUrl;
                        String thumbPath = photoPath.replace("hidden", "hidden/thumbnails");
                        File thumbFile = new File(thumbPath);
                        // Cuts the last four characters (the extension) and appends "_2.dat". For
                        // example, ".../thumbnails/p.dat" becomes ".../thumbnails/p_2.dat", so the
                        // name must end in a four-character extension.
                        String thumbPath2 = thumbPath.substring(0, thumbPath.length() - 4) + "_2.dat";
                        File thumbFile2 = new File(thumbPath2);

                        CMTracer.debug(TAG, "delFile:" + photoPath);
                        FileUtils.deleteFile(thumbFile);// 删除缩略图
                        FileUtils.deleteFile(thumbFile2);// 删除第二级缩略图
                        FileUtils.deleteFile(new File(photoPath));// 删除原图
                        // Uses the application context because the activity finishes once code 15
                        // is handled.
                        AlbumDataTable.deleteById(String.valueOf(currentAlbum.id),
                                getApplicationContext());
                        CMTracer.debug(TAG, "del HiddenPhotoDlg over");

                        Message handlerMsg = handler.obtainMessage(MOVE_THUMB_COMPLETE);
                        handler.sendMessage(handlerMsg);
                    }
                };
                thread.start();

            }
        });

        // Keeping the original only shows a toast and closes the viewer; the vault file and row
        // stay.
        dialog.setConfirmButton(ResourceIds3.keepOriginal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String text = getString(ResourceIds3.keptInAppMessage, getString(ResourceIds3.appName));
                ToastUtil.showToast(SinglePhotoActivity1.this, text);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Shown when document drop is chosen without premium features. It is not cancelable, and the
     * upgrade button opens the premium screen through PremiumCloudFlow.
     */
    private void showUpgradeDialog() {
        MessageDialog dialog = new MessageDialog(SinglePhotoActivity1.this);
        dialog.setTitle(ResourceIds3.upgradeTitle);
        dialog.showMessage(ResourceIds3.upgradeMessage);
        dialog.setCancelable(false);
        dialog.setConfirmButton(ResourceIds3.upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PremiumCloudFlow.getInstance().openPremiumScreen(SinglePhotoActivity1.this);
            }
        });

        dialog.setCancelButton(ResourceIds3.cancel, null);

        dialog.show();
    }
}
