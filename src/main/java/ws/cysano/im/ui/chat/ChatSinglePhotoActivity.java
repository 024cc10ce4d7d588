/*
 * Shows one chat group's photos and videos full screen in a swipeable pager, or a single decoded
 * bitmap when the screen is opened from "loginActivity" for a message the pager path excludes.
 * onCreate reads the intent extras, registers two receivers and builds the views in initViews. For
 * an opened message it then runs loadMessages, which turns the group's media messages into the
 * AlbumData list behind PhotoPagerAdapter. refreshPage keeps currentData, the page counter and the
 * bars in step with the selected page, and the click handlers act on currentData. Deletion and
 * video playback finish in the handler, and handleExit removes received lock-level-2 messages when
 * the screen is left.
 */
package ws.cysano.im.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.chat.groupmessage.GroupMessageUtils;
import app.chat3.SendMsgUtil;
import app.chat4.ChatGroupMessageDeleter;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.crypto2.LocalCrypto;
import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import app.photo.viewer.PhotoPagerAdapter;
import app.premium.FeatureGate;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.video.VideoUtil;

import sync.ChatSyncUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.albums.SelectAlbumActivity;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.albums.photoview.CMViewPager;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatSinglePhotoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Display size in pixels, read once in onCreate and handed to the adapter as the page size.
     */
    public int screenHeight;
    public int screenWidth;
    public RelativeLayout overlayBar;
    public Button shareButton;
    public Button deleteButton;
    public RelativeLayout bottomBar;
    public TextView actionText;
    public TextView counterText;
    public CMViewPager pager;
    public PhotoPagerAdapter pagerAdapter;
    /**
     * Pages behind the pager, in messageList order with skipped and duplicate entries left out;
     * currentIndex is a position in this list.
     */
    public ArrayList<AlbumData> albumList;
    /**
     * The "msgId" extra, or -1 when it is absent. loadMessages can replace it with the msgId of an
     * earlier entry that has the same URL.
     */
    public long msgId;
    public ChatGroupMessage message;
    /**
     * Page that share, delete, video and bottom-bar actions work on. loadMessages, refreshPage and
     * removeCurrentPhoto set it, and initViews builds it itself in the single-page message path.
     */
    public AlbumData currentData;
    public int currentIndex;
    /**
     * "srcFile" extra: decoded directly in the loginActivity path and used as the page URL in the
     * single-page message path.
     */
    public String srcPath;
    public Bitmap bitmap;
    /**
     * Messages read by loadMessages. refreshPage searches it to mark pages read, and it stays null
     * when loadMessages never ran.
     */
    public List<ChatGroupMessage> messageList;
    /**
     * When true, fadeOutControls animates the top and overlay bars away; when false it just shows
     * them.
     */
    public boolean autoHide = true;
    /**
     * Path of the decrypted copy of the current video, set in onClick and read later by the
     * PLAY_VIDEO case.
     */
    public String tmpPath;
    public ImageView videoIcon;
    public LoadingDialog progressDialog;
    public LinearLayout buttonRow;
    public Button removeButton;
    public ChatGroup chatGroup;
    public String fromActivity;
    /**
     * -12 when the extra is absent; initViews treats -12, then -10 or 0, then any other value
     * differently for messages of type 102.
     */
    public int downloadStatus;
    public RecyclingImageView photoView;
    public RelativeLayout topBar;
    /**
     * Created on the first request-save tap and reused afterwards through toggleVisibility.
     */
    public ListPickerDialog optionsDialog;

    /**
     * Built with the opened msgId and message and unregistered in onDestroy.
     */
    public MsgDeleteBroadcastReceiver msgDeleteReceiver;
    /**
     * Set once handleExit has run for back navigation, so the following onStop does not run it a
     * second time.
     */
    public boolean skipSave = false;

    /**
     * Everything that depends on the intent is read first, because initViews and loadMessages both
     * branch on fromActivity, message, srcPath and downloadStatus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        this.setContentView(ResourceIdsGroupG.chatSinglePhotoLayout);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        albumList = new ArrayList<>();

        // Missing extras keep their defaults: null strings, a null message, msgId -1 and
        // downloadStatus -12.
        Intent intent = this.getIntent();
        if (null != intent) {
            fromActivity = intent.getStringExtra("fromActivity");
            srcPath = intent.getStringExtra("srcFile");
            message = (ChatGroupMessage) intent.getSerializableExtra("cgm");
            msgId = intent.getLongExtra("msgId", -1);
            downloadStatus = intent.getIntExtra("downloadStatus", -12);
        }

        // chatGroup is only looked up when a message was passed; it is read by the group-type
        // checks here and in refreshPage.
        if (message != null) {
            chatGroup = ChatGroupTableOperation.getChatGroupById(this, message.chatGroupId);
        }

        // registerFilters is called on the receiver itself; onDestroy later unregisters it through
        // the activity.
        msgDeleteReceiver = new MsgDeleteBroadcastReceiver(this, msgId, message);
        msgDeleteReceiver.registerFilters();

        // Order matters: initViews creates pager, pagerAdapter and bottomBar, which
        // setupPageListener and loadMessages use. The page listener is also in place before
        // loadMessages selects the starting page.
        registerReceivers();
        initViews();
        setupPageListener();

        // Downloads and received messages with lock level 1 or 2 hide the bottom bar
        if (message == null || message.messageType == 102
                || (message.isSelf != 1 && (message.lockLevel == 2 || message.lockLevel == 1))) {
            bottomBar.setVisibility(View.GONE);
            // Even with the bar hidden, a present message still loads the list, and loadMessages
            // sets bottomBar again from the lock level. For example, a type 102 message with lock
            // level 0 is hidden here and then shown again by loadMessages.
            if (message != null) {
                loadMessages();
                fadeOutControls();
            }
        } else {
            loadMessages();
            fadeOutControls();
        }

        // Opening from the unread-message list hides every bar and button; refreshPage returns
        // early in that mode, so this state stays.
        if (fromActivity != null && "ChatListViewActivityUnreadMsg".equals(fromActivity)) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        // Groups of type 2 or 3 lose the bottom bar unless the message has lock level 3.
        // refreshPage repeats this check because it can show the bar again for each page.
        if (fromActivity == null && (chatGroup.groupType == 3 || chatGroup.groupType == 2) && message.lockLevel != 3) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Both filters feed the same updateReceiver, which branches on the intent action.
     */
    private void registerReceivers() {
        IntentFilter filter1 = new IntentFilter(BroadcastActions.applySaveResult);
        IntentFilter filter2 = new IntentFilter("action_briveto_pic_downloaded");
        PhoneUtils.registerNotExportedReceiver(this, updateReceiver, filter1);
        PhoneUtils.registerNotExportedReceiver(this, updateReceiver, filter2);
    }

    /**
     * Unregisters the two receivers registered in onCreate. It also dismisses a showing progress
     * dialog so it does not outlive the window.
     */
    @Override
    public void onDestroy() {
        this.unregisterReceiver(msgDeleteReceiver);
        this.unregisterReceiver(updateReceiver);
        BaseActivity.pendingFlag = false;
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * handleExit runs before super so its result code is set before the activity finishes;
     * skipSave then keeps the following onStop from repeating it.
     */
    @Override
    public void onBackPressed() {
        handleExit();
        skipSave = true;
        super.onBackPressed();
    }

    /**
     * onStop also runs when another activity such as ShareActivity or SelectAlbumActivity fully
     * covers this one, so handleExit runs then too unless back navigation already ran it.
     */
    @Override
    public void onStop() {
        if (!skipSave) {
            handleExit();
        }
        super.onStop();
    }

    /**
     * Screens opened from loginActivity return without touching data or setting a result.
     */
    private void handleExit() {
        if (fromActivity != null && "loginActivity".equals(fromActivity)) {
            return;
        }

        // A received message (isSelf 0) with lock level 2 is removed on leaving: its message row,
        // its album row, and a delete sent to the peer. Long.parseLong throws
        // NumberFormatException if kexinId is not a decimal number.
        if (null != message && message.isSelf == 0 && message.lockLevel == 2) {
            ChatGroupMessageTable.deleteMessageByMsgId(message.jucoreMsgId, message.kexinId, message.isSelf, this, message);
            AlbumDataTable.deleteByMsgId(message.jucoreMsgId, this);
            SendMsgUtil.sendDeleteMsg(Long.parseLong(message.kexinId), message.jucoreMsgId);
        }
        // Every other exit reports result code 12 to the caller.
        this.setResult(12);
    }

    /**
     * Requires a non-null message, which is dereferenced at once; onCreate only calls this when
     * message is set. Fills albumList and currentData, then hands the list to the pager at
     * currentIndex.
     */
    private void loadMessages() {
        // Lock levels 0 and 3 show the bottom bar and all other levels hide it; onCreate's earlier
        // choice is overridden here.
        if (message.lockLevel == 0 || 3 == message.lockLevel) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        // In unread mode only the opened message becomes a page; otherwise every media message of
        // the group is loaded.
        if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
            messageList = new ArrayList<>();
            messageList.add(message);
        } else {
            messageList = ChatGroupMessageTable.getMediaMessagesByGroup(this, message.chatGroupId);
        }

        // Received messages with isDeleteFromRemote 10 never become pages.
        for (ChatGroupMessage cgm : messageList) {
            if (cgm.isSelf == 0 && cgm.isDeleteFromRemote == 10) {
                continue;
            }

            String chatMessage = cgm.message;
            // The album row is looked up by the message's jucoreMsgId and then changed in memory
            // only.
            AlbumData data = AlbumDataTable.getAlbumDataByMsgId(cgm.jucoreMsgId, this);

            // Any message text containing "video" marks the entry as a video, whatever its stored
            // flag says.
            if (chatMessage.contains("video")) {
                data.videoFlag = 1;
            }

            // Entries with neither an imageUrl nor the video flag get their URL from the message
            // text; images that already have an imageUrl skip both branches and the duplicate
            // check. Received images with lock level 1 or 2 are dropped.
            if (data.imageUrl == null && data.videoFlag == 0) {
                if (cgm.isSelf == 1) {
                    data.sourceType = 5;
                } else {
                    data.sourceType = 2;
                    if (cgm.lockLevel == 1 || cgm.lockLevel == 2) {
                        continue;
                    }
                }

                // The full image path comes from the thumbnail path by replacing every "scompress"
                // with "fcompress", so "a/scompress/b" becomes "a/fcompress/b"; the DELETE_MEDIA
                // case reverses this mapping.
                data.imageUrl = chatMessage.replace("scompress", "fcompress");
                data.videoFlag = 0;
                // Lock level 3 forces saveStatus 3, which refreshPage shows as a move-to-album
                // page with sharing.
                if (cgm.lockLevel == 3) {
                    data.saveStatus = 3;
                }
                data.msgId = cgm.jucoreMsgId;

                // Skip duplicates of an image already in the list
                boolean flag = false;
                // URLs are compared without case. If the duplicate is the opened message, msgId
                // and currentData move to the earlier entry, so the pager opens there. For
                // example, A and B share a URL and msgId is B: msgId becomes A's msgId. With
                // several matches, the last one wins.
                for (int k = 0; k < albumList.size(); k++) {
                    if (data.imageUrl.equalsIgnoreCase(albumList.get(k).imageUrl)) {
                        if (data.msgId == msgId) {
                            msgId = albumList.get(k).msgId;
                            currentData = albumList.get(k);
                        }
                        flag = true;
                    }
                }
                if (flag) {
                    continue;
                }
            } else if (data.videoFlag == 1) {
                if (cgm.isSelf == 1) {
                    data.sourceType = 5;
                } else {
                    data.sourceType = 2;
                }
                // "a/videothumb/b" becomes "a/videos/b"; the DELETE_MEDIA case maps it back for
                // the thumbnail.
                data.videoUrl = chatMessage.replace("videothumb", "videos");
                data.videoFlag = 1;
                if (cgm.lockLevel == 3) {
                    data.saveStatus = 3;
                }
                data.msgId = cgm.jucoreMsgId;

                // Skip duplicates of a video already in the list
                boolean flag = false;
                for (int k = 0; k < albumList.size(); k++) {
                    if (data.videoUrl.equalsIgnoreCase(albumList.get(k).videoUrl)) {
                        if (data.msgId == msgId) {
                            msgId = albumList.get(k).msgId;
                            currentData = albumList.get(k);
                        }
                        flag = true;
                    }
                }
                if (flag) {
                    continue;
                }
            }

            // The entry whose message id equals msgId becomes the starting page, unless a
            // duplicate check already redirected it.
            if (cgm.jucoreMsgId == msgId) {
                currentData = data;
            }
            // The page keeps its own message's type, which is separate from the opened message's
            // type that refreshPage checks.
            data.messageType = cgm.messageType;
            albumList.add(data);
        }

        // Finds the starting position by URL, image or video as currentData's flag says. If
        // currentData is still null, currentIndex keeps its current value, 0 on first load. With
        // several equal URLs, the last index wins.
        for (int j = 0; j < albumList.size(); j++) {
            if (currentData != null && currentData.videoFlag == 0) {
                if (currentData.imageUrl.equalsIgnoreCase(albumList.get(j).imageUrl)) {
                    currentIndex = j;
                }
            } else if (currentData != null && currentData.videoUrl.equalsIgnoreCase(albumList.get(j).videoUrl)) {
                currentIndex = j;
            }
        }

        // The adapter gets its list and page size before setAdapter, and setCurrentItem comes last
        // so the position is valid for the new adapter.
        pagerAdapter.setPhotos(albumList);
        pagerAdapter.setPageHeight(screenHeight);
        pagerAdapter.setPageWidth(screenWidth);
        pager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(currentIndex);
    }

    /**
     * Only onPageSelected acts; the other two callbacks just print to standard output.
     */
    private void setupPageListener() {
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                System.out.println("onPageScrollStateChanged: arg0=" + arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                System.out.println("onPageScrolled: arg0=" + arg0 + " arg2=" + arg2);
            }

            @Override
            public void onPageSelected(int position) {
                System.out.println("onPageSelected: position=" + position);
                // Swiping calls refreshPage, so the counter, currentData and bar state follow the
                // selected page. removeCurrentPhoto reads the pager position.
                pagerAdapter.resetAll();
                refreshPage(position);
            }
        });
    }

    /**
     * Looks up all views and creates pagerAdapter, then either shows the pager or builds the
     * single page from srcPath.
     */
    private void initViews() {
        topBar = (RelativeLayout) findViewById(ResourceIds2.singlePhotoTopBar);
        overlayBar = (RelativeLayout) findViewById(ResourceIds2.singlePhotoOverlay);
        findViewById(ResourceIds2.singlePhotoBack).setOnClickListener(this);
        shareButton = (Button) findViewById(ResourceIds2.singlePhotoShare);
        shareButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(ResourceIds2.singlePhotoDelete);
        deleteButton.setOnClickListener(this);
        bottomBar = (RelativeLayout) findViewById(ResourceIds2.singlePhotoBottomBar);
        bottomBar.setOnClickListener(this);
        actionText = (TextView) findViewById(ResourceIds2.singlePhotoActionText);
        photoView = (RecyclingImageView) findViewById(ResourceIds2.singlePhotoImage);
        pager = (CMViewPager) findViewById(ResourceIds2.singlePhotoPager);
        pagerAdapter = new PhotoPagerAdapter(this);

        // Unread mode puts the adapter in page mode 1 before any list is set.
        if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
            pagerAdapter.setPageMode(1);
        }

        counterText = (TextView) findViewById(ResourceIds2.singlePhotoCounter);
        videoIcon = (ImageView) findViewById(ResourceIds2.singlePhotoVideoIcon);
        videoIcon.setOnClickListener(this);
        buttonRow = (LinearLayout) findViewById(ResourceIds2.singlePhotoButtonRow);
        removeButton = (Button) findViewById(ResourceIds2.singlePhotoRemove);
        removeButton.setOnClickListener(this);
        // The progress dialog is created before the branches below, some of which show it at once.
        progressDialog = new LoadingDialog(this);

        // This condition is the exact complement, for a non-null message, of the one onCreate uses
        // to hide the bottom bar, so the pager path here matches the loadMessages path there.
        if (message != null && message.messageType != 102
                && (message.isSelf == 1 || (message.lockLevel != 2 && message.lockLevel != 1))) {
            photoView.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            if (message.messageType == 5) {
                videoIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // From loginActivity, srcPath is decoded at full size (inSampleSize 1) into the single
            // image view and the pager stays hidden.
            if (fromActivity != null && "loginActivity".equals(fromActivity)) {
                photoView.setVisibility(View.VISIBLE);
                pager.setVisibility(View.GONE);
                topBar.setVisibility(View.GONE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(srcPath, options);
                photoView.setImageBitmap(bitmap);
            } else {
                // Single-page path: one AlbumData is built from srcPath instead of the message
                // table, and it reads message fields, so a message is expected here.
                photoView.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                topBar.setVisibility(View.VISIBLE);

                int currentUserId = AppSession.getInstance().getCurrentUserId();
                currentData = new AlbumData();

                // A srcPath containing "video" is a video whose playable path comes from replacing
                // "videothumb" with "videos".
                if (!StringHelper.isEmpty(srcPath) && srcPath.contains("video")) {
                    currentData.videoFlag = 1;
                    currentData.videoUrl = srcPath.replace("videothumb", "videos");
                    videoIcon.setVisibility(View.VISIBLE);
                } else {
                    currentData.videoFlag = 0;
                    currentData.imageUrl = srcPath;
                    videoIcon.setVisibility(View.GONE);
                }

                // Source type 5 marks media sent by this user and 2 media received; refreshPage
                // picks the buttons from it.
                if (message.isSelf == 1) {
                    currentData.sourceType = 5;
                } else {
                    currentData.sourceType = 2;
                }

                currentData.authorityId = currentUserId;
                currentData.msgId = msgId;
                currentData.messageType = message.messageType;

                // For message type 102 the page is only added at once when no download status was
                // passed. Otherwise a progress dialog waits and updateReceiver adds the page when
                // the download broadcast arrives.
                if (message != null && currentData.messageType == 102) {
                    if (downloadStatus == -12) {
                        albumList.add(currentData);
                        pagerAdapter.setPhotos(albumList);
                        pager.setAdapter(pagerAdapter);
                    } else if (downloadStatus == -10 || downloadStatus == 0) {
                        progressDialog.show();
                        ChatSyncUtil.syncMessage(message, currentUserId);
                    } else {
                        progressDialog.show();
                    }
                }

                // With an empty albumList, position 0 is not below size 0, so refreshPage changes
                // nothing until a page exists. The counter is then hidden and only the remove
                // button stays.
                refreshPage(0);
                counterText.setVisibility(View.GONE);
                buttonRow.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Request code 4 comes from SelectAlbumActivity and 11 from the video player started in the
     * PLAY_VIDEO case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful move closes the viewer; any other result code, including a cancel, shows
        // the failure toast.
        if (requestCode == 4) {
            if (RESULT_OK == resultCode) {
                Toast.makeText(this, ResourceIds3.moveToAlbumSuccess, Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                Toast.makeText(this, ResourceIds3.moveToAlbumFailed, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (11 == requestCode) {
                AppSession.getInstance().isActive = false;
            }
        }
    }

    /**
     * Buttons act on currentData, and the bottom bar's branch is chosen by the label refreshPage
     * last set on actionText.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Taps that ClickGuard reports as too fast are dropped before any branch runs.
        if (ClickGuard.isFastClick()) {
            return;
        }

        int id = v.getId();
        // Sharing needs the page's local file: the image path or the video path is checked with
        // File.exists before ShareActivity starts.
        if (id == ResourceIds2.singlePhotoShare) {
            Bundle bundle = new Bundle();
            bundle.putString("enterType", "3");
            boolean sFile;
            if (currentData.videoFlag == 0) {
                sFile = new File(currentData.imageUrl).exists();
            } else {
                sFile = new File(currentData.videoUrl).exists();
            }

            ArrayList<AlbumData> shareData = new ArrayList<>();
            shareData.add(currentData);
            bundle.putParcelableArrayList("datas", shareData);
            if (sFile) {
                intent.putExtras(bundle);
                intent.setClass(this, ShareActivity.class);
                this.startActivity(intent);
            } else {
                Toast.makeText(this, ResourceIds3.fileNotFound, Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceIds2.singlePhotoDelete || id == ResourceIds2.singlePhotoRemove) {
            MessageDialog msgDialog = new MessageDialog(this);
            if (currentData.videoFlag == 1) {
                msgDialog.setTitle(ResourceIds3.deleteVideoTitle);
                msgDialog.showMessage(ResourceIds3.deleteVideoMessage);
            } else {
                msgDialog.setTitle(ResourceIds3.deletePhotoTitle);
                msgDialog.showMessage(ResourceIds3.deletePhotoMessage);
            }
            msgDialog.setCanceledOnTouchOutside(false);
            msgDialog.setConfirmButton(ResourceIds3.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // The worker thread only posts DELETE_MEDIA; the handler was created on the
                    // main thread, so the deletion itself runs there.
                    new Thread() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = DELETE_MEDIA;
                                handler.sendMessage(msg);
                            }
                        }
                    }.start();
                }
            });
            msgDialog.setCancelButton(ResourceIds3.cancel, null);
            msgDialog.show();
        } else if (id == ResourceIds2.singlePhotoBack) {
            handleExit();
            skipSave = true;
            finish();
        } else if (id == ResourceIds2.singlePhotoBottomBar) {
            // This gate runs before both label branches, so neither action is reachable until it
            // passes.
            if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                DialogUtils.showNonCancelableDialog(this);
            } else if (actionText.getText().equals(getString(ResourceIds3.requestSave))) {
                // saveStatus 2 means a request was already sent; ConfirmListener sets it after
                // sending one.
                if (currentData.saveStatus == 2) {
                    Toast.makeText(this, ResourceIds3.saveAlreadyRequested, Toast.LENGTH_SHORT).show();
                } else {
                    if (optionsDialog != null) {
                        optionsDialog.toggleVisibility();
                    } else {
                        String[] options = new String[]{getString(ResourceIds3.requestSave), getString(ResourceIds3.cancel)};
                        optionsDialog = new ListPickerDialog(this, new ConfirmListener());
                        optionsDialog.showMessage(getString(ResourceIds3.requestSaveMessage));
                        optionsDialog.setItems(options);
                        optionsDialog.show();
                    }
                }
            } else if (actionText.getText().equals(getString(ResourceIds3.moveToAlbum))) {
                // Without premium features, a missing image or video quota for the current user
                // opens the premium guide instead of the album picker.
                if (!FeatureGate.hasPremiumFeatures()) {
                    if (currentData.videoFlag == 0) {
                        if (!AlbumDataTable.hasImageQuota(this, String.valueOf(AppSession.getInstance().getCurrentUserId()), 0)) {
                            GuideManager.startPremiumGuide("B5", this);
                            return;
                        }
                    } else if (currentData.videoFlag == 1 && !AlbumDataTable.hasVideoQuota(this, String.valueOf(AppSession.getInstance().getCurrentUserId()), 0)) {
                        GuideManager.startPremiumGuide("B5", this);
                        return;
                    }
                }

                // The one-page list goes to SelectAlbumActivity, and its result arrives in
                // onActivityResult under request code 4.
                ArrayList<AlbumData> dataList = new ArrayList<>();
                dataList.add(currentData);
                Bundle bundle2 = new Bundle();
                bundle2.putString("backTag", "ChatSinglePhotoActivity");
                bundle2.putString("moveType", "chat2hidden");
                bundle2.putParcelableArrayList("datas", dataList);
                intent.putExtras(bundle2);
                intent.setClass(this, SelectAlbumActivity.class);
                startActivityForResult(intent, 4);
            }
        } else if (id == ResourceIds2.singlePhotoVideoIcon) {
            // The temporary copy lives where the first "videos" is replaced by "tmp", so
            // "a/videos/b" plays from "a/tmp/b"; an existing copy is played without decrypting
            // again.
            tmpPath = currentData.videoUrl.replaceFirst("videos", "tmp");
            File videoFile = new File(tmpPath);
            // Decrypt the video to a temporary file before playing it
            if (!videoFile.exists()) {
                // The check itself tells the user that space is short.
                if (!FileUtils.hasEnoughSpace(this, true, 200 * 1024)) {
                    return;
                }
                // 200 * 1024 = 204800 is the size passed to the space check. Decryption runs off
                // the main thread, and the handler closes the dialog when it receives PLAY_VIDEO.
                progressDialog.setCancelable(false);
                progressDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        LocalCrypto localCrypto = new LocalCrypto();
                        localCrypto.decryptFileWithIndex(currentData.videoUrl, tmpPath, AppSession.getInstance().getCurrentUserId());
                        Message msg = handler.obtainMessage();
                        msg.what = PLAY_VIDEO;
                        handler.sendMessage(msg);
                    }
                }.start();
            } else {
                Message msg = handler.obtainMessage();
                msg.what = PLAY_VIDEO;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Message codes for handler: DELETE_MEDIA is sent from the delete confirm thread and
     * PLAY_VIDEO from the video click path.
     */
    private static final int DELETE_MEDIA = 12;
    private static final int PLAY_VIDEO = 10;

    /**
     * Both cases do nothing once the activity is finishing, so work posted late by a thread is
     * dropped.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String videoThumb;
            switch (msg.what) {
                case DELETE_MEDIA:
                    if (!isFinishing()) {
                        String videoPath;
                        // The thumbnail path is the reverse of loadMessages' mapping: "fcompress"
                        // to "scompress" for images and "videos" to "videothumb" for videos.
                        if (currentData.videoFlag == 0) {
                            videoPath = currentData.imageUrl;
                            videoThumb = videoPath.replace("fcompress", "scompress");
                        } else {
                            videoPath = currentData.videoUrl;
                            videoThumb = videoPath.replace("videos", "videothumb");
                        }
                        // The message row, the full file, the thumbnail, the album row and the
                        // group message are all removed before the page leaves the pager.
                        ChatGroupMessageTable.deleteMessageById(currentData.msgId, ChatSinglePhotoActivity.this);
                        File fileOrigin = new File(videoPath);
                        File fileThumbnail = new File(videoThumb);
                        FileUtils.deleteFile(fileOrigin);
                        FileUtils.deleteFile(fileThumbnail);
                        AlbumDataTable.deleteById(String.valueOf(currentData.id), ChatSinglePhotoActivity.this);
                        ChatGroupMessageDeleter.deleteMessage(currentData.msgId, ChatSinglePhotoActivity.this);
                        // removeCurrentPhoto reads the pager position, so it must run before
                        // anything else changes the current item.
                        removeCurrentPhoto();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    break;
                // The dialog is closed before the player starts, and request code 11 brings the
                // return to onActivityResult.
                case PLAY_VIDEO:
                    if (!isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        VideoUtil.playVideo(ChatSinglePhotoActivity.this, new File(tmpPath), 11);
                    }
                    break;
            }
        }
    };

    /**
     * Handles the two actions registered in registerReceivers: a save result for a listed message,
     * and a finished download of the pending single page.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.applySaveResult.equals(intent.getAction())) {
                long id = intent.getExtras().getLong("msgId", -1);
                // The first entry with the broadcast's msgId is replaced by a fresh row from the
                // table, so its new saveStatus reaches the bars.
                for (int i = 0; i < albumList.size(); i++) {
                    if (id == albumList.get(i).msgId) {
                        AlbumData albumData = AlbumDataTable.getAlbumDataByMsgId(id, context);
                        albumList.set(i, albumData);
                        break;
                    }
                }
                // The current page is refreshed whether or not a matching entry was found.
                currentIndex = pager.getCurrentItem();
                refreshPage(currentIndex);
            } else if ("action_briveto_pic_downloaded".equals(intent.getAction())
                    && currentData != null && !albumList.contains(currentData)) {
                // The page is only added while currentData is not yet in albumList, which is the
                // waiting type 102 page. Its image path comes from the stored message text,
                // "scompress" becoming "fcompress".
                ChatGroupMessage chatMsg = ChatGroupMessageTable.getMessageByMsgId(ChatSinglePhotoActivity.this, currentData.msgId, AppSession.getInstance().getCurrentUserId());
                if (chatMsg != null && chatMsg.message != null) {
                    currentData.imageUrl = chatMsg.message.replace("scompress", "fcompress");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The adapter is set again so the pager picks up the list that now holds the
                    // page.
                    albumList.add(currentData);
                    pagerAdapter.setPhotos(albumList);
                    pager.setAdapter(pagerAdapter);
                }
            }
        }
    };

    /**
     * Removes the page under the pager's current position and keeps the viewer on a neighbour, or
     * closes it when no page is left.
     */
    public void removeCurrentPhoto() {
        if (albumList.size() == 0) {
            this.finish();
        } else {
            currentIndex = pager.getCurrentItem();
            albumList.remove(currentIndex);
            if (albumList.size() > 0) {
                // If a later page exists it slides into the same index; otherwise the index steps
                // back. For example, removing index 2 of 3 pages leaves 2 pages at index 1.
                if (currentIndex < albumList.size()) {
                    currentData = albumList.get(currentIndex);
                } else {
                    currentIndex--;
                    currentData = albumList.get(currentIndex);
                }
                // The adapter is set again with the shorter list instead of being notified, and
                // the position is restored after it.
                pagerAdapter.setPhotos(albumList);
                pager.setAdapter(pagerAdapter);
                pager.setCurrentItem(currentIndex);
            } else {
                this.finish();
            }
        }
    }

    /**
     * One animation object runs on both bars: after a 2500 ms delay it fades them out over 2500
     * ms, so they are gone 5000 ms after the call.
     */
    public void fadeOutControls() {
        if (autoHide) {
            AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
            alphaAnim.setDuration(2500);
            alphaAnim.setStartOffset(2500);
            // An alpha animation leaves the view visible once it ends, so FadeListener sets both
            // bars to INVISIBLE at the end.
            alphaAnim.setAnimationListener(new FadeListener());
            overlayBar.startAnimation(alphaAnim);
            topBar.startAnimation(alphaAnim);
        } else {
            overlayBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    public class FadeListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation arg0) {
            overlayBar.setVisibility(View.INVISIBLE);
            topBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }

    /**
     * Makes currentData, the counter, the read state and the visibility of every bar and button
     * match the page at position. Positions at or past the end of albumList are ignored.
     */
    public void refreshPage(int position) {
        if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
            counterText.setVisibility(View.GONE);
            return;
        }

        if (position < albumList.size()) {
            // The counter is 1-based, so position 0 of 4 pages shows "1/4".
            counterText.setText(String.valueOf(position + 1) + "/" + albumList.size());
            currentData = albumList.get(position);

            // Mark the received message shown on this page as read
            if (messageList != null) {
                // Only the first received message with this page's msgId is marked read, and its
                // flag is also set to -1 in the loaded list.
                for (ChatGroupMessage cgm : messageList) {
                    if (currentData.msgId == cgm.jucoreMsgId && cgm.isSelf == 0) {
                        GroupMessageUtils.markRead(cgm, this);
                        cgm.isReadedFlag = -1;
                        break;
                    }
                }
            }

            // Pages sent by this user always offer move-to-album and sharing. Received pages are
            // decided by saveStatus below.
            if (currentData.sourceType == 5) {
                bottomBar.setVisibility(View.VISIBLE);
                actionText.setText(ResourceIds3.moveToAlbum);
                shareButton.setVisibility(View.VISIBLE);
                buttonRow.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.GONE);
            } else {
                // Received pages can be shared only with saveStatus 3; otherwise only the remove
                // button shows.
                if (currentData.saveStatus == 3) {
                    shareButton.setVisibility(View.VISIBLE);
                    buttonRow.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.GONE);
                } else {
                    buttonRow.setVisibility(View.GONE);
                    removeButton.setVisibility(View.VISIBLE);
                }

                // Status 3 or 4 offers move-to-album, 1 or 2 offers the save request, and any
                // other status hides the bar. onClick picks its action from this label.
                if (currentData.saveStatus == 3 || currentData.saveStatus == 4) {
                    bottomBar.setVisibility(View.VISIBLE);
                    actionText.setText(ResourceIds3.moveToAlbum);
                } else if (currentData.saveStatus == 1 || currentData.saveStatus == 2) {
                    // Status 2 keeps the request label, but onClick then only shows the
                    // already-requested toast.
                    bottomBar.setVisibility(View.VISIBLE);
                    actionText.setText(ResourceIds3.requestSave);
                } else {
                    bottomBar.setVisibility(View.GONE);
                }
            }

            // This checks the opened message's type, not the page's. messageList is only set by
            // loadMessages, so the single-page path in initViews never reaches this override.
            if (messageList != null && message.messageType == 102) {
                bottomBar.setVisibility(View.VISIBLE);
                actionText.setText(ResourceIds3.moveToAlbum);
            }

            if (currentData.videoFlag == 1) {
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.GONE);
            }

            // The unread-mode and group-type rules come last so they override every choice made
            // above.
            if (fromActivity != null && "ChatListViewActivityUnreadMsg".equals(fromActivity)) {
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }

            if (fromActivity == null && (chatGroup.groupType == 3 || chatGroup.groupType == 2) && message.lockLevel != 3) {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Item 0 is the request-save option and item 1 the cancel option, in the order onClick builds
     * them.
     */
    public class ConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    ChatGroupMessage msg = ChatGroupMessageTable.getMessageByMsgId(ChatSinglePhotoActivity.this, currentData.msgId, AppSession.getInstance().getCurrentUserId());
                    // The message is read again from the table, and the request is only sent while
                    // its lock level is still 0.
                    if (msg != null && msg.lockLevel == 0) {
                        // After sending the save request, the message's "data5" column is set to
                        // 10 and the album row's field to 2. currentData.saveStatus becomes 2, so
                        // the next tap on the bar shows the already-requested toast.
                        SendMsgUtil.sendRequestSaveCommand(Long.parseLong(msg.kexinId), msg.jucoreMsgId, 2, msg.fileObjectId);
                        ChatGroupMessageTable.updateColumnById(ChatSinglePhotoActivity.this, msg.id, 10L, "data5");
                        AlbumDataTable.updateField2ByMsgId(currentData.msgId, ChatSinglePhotoActivity.this, 2);
                        currentData.saveStatus = 2;
                    }
                    break;
                case 1:
                    break;
            }
        }
    }
}
