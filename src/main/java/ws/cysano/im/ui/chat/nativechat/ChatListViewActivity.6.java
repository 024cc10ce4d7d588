package ws.cysano.im.ui.chat.nativechat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics;
import app.chat.groupmessage.GroupMessageUtils;
import app.core3.ChatGroupCallback;
import app.chat.list.ChatListAdapter;
import app.chatlist.ChatListUpdater;
import app.chat.support.ChatBackgroundHelper;
import app.chat.support.PromptHelper;
import app.chat.view.ChatMessageSender;
import app.chat.view.ChatViewState;
import app.contact.ContactList;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.groupmsg.GroupMessageUtil;
import lock.LockService;
import app.permission.PermissionManager;
import app.profile.UserProfile;
import app.chat2.FileProgressHandler;
import app.chatnumber.ChatNumberPromo;
import chat.readdelete.ReadDeleteTracker;
import res.Drawables;
import res.Ids;
import res.Strings;
import resolve.NameResolveThread;
import app.chat3.SendMsgUtil;
import app.core2.AppSession;
import app.storage.MediaPathBuilder;
import app.chat.timers.ChatRefreshTimerTask;
import app.chat.timers.MessageTimeoutTask;
import app.chat.toolbar.ButtonStyler;
import app.chat.toolbar.ChatEmojiPanel;
import app.transfer.UploadManager;
import app.transfer.UploadTask;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.StringHelper;
import app.voicemail.VoicePlayer;
import app.walkie.WalkieTalkieManager;
import app.walkie.WalkieTalkieRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.AddVideoActivity;
import ws.cysano.im.ui.chat.ChooseChatContactsActivity;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.record.RecordSendActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Chat screen for one conversation. It handles input panels, permission-gated attachment pickers,
 * message deletion and the virtual-number status. Many fields are public and reached through the
 * static bridges below.
 */
public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {
    public static final String TAG;
    public static HashSet failedMessageIds;
    public static final Integer DEFAULT_PAGE_SIZE;

    private static final int REQUEST_VIDEO = 3;// 拍摄视频
    private static final int REQUEST_CONTACT_CODE = 1; //选择联系人
    private static final int REQUEST_RECORD_VOICE_OR_AUDIO = 15;

    public LockService lockService;
    public TextView countTextView;
    public MediaPathBuilder currentPhoto;
    public int expireMinutes;
    public IClientInstanceBase clientInstance;
    public AlertDialog alertDialog;
    public IWalkieTalkieInstance walkieTalkie;
    public int lockLevel;
    public StickerRelativeLayout stickerLayout;
    public RelativeLayout noticeLayout;
    public RelativeLayout functionPanelLayout;
    public RelativeLayout recordPanelLayout;
    public RelativeLayout attachPanelLayout;
    public RelativeLayout bottomLayout;
    public Button sendTextButton;
    public String chatKey;
    public RelativeLayout composerContainer;
    public int keyboardState;
    public ChatEditText inputEditText;//文字输入框
    public long chatGroupId;
    public RelativeLayout rootLayout;//总布局
    public Button sendButton;
    public int chatType;
    public XListView listView;//内容显示列表
    public long groupOwnerId;
    public ImageView avatarView;//头像
    public ISessionInstance sessionInstance;
    public ChatListAdapter chatAdapter;
    public String audioFilePath;
    public View rootView;
    public UploadTask currentMessageTask;
    public View.OnLayoutChangeListener layoutChangeListener;
    public RelativeLayout emptyLayout;
    public MessageDialog packageDialog;
    public TextView emptyHintView;
    public int messageIndex;
    public CMCoreService.NotifierBinder coreServiceConnection;// 服务连接
    public ChatGroupMessage currentGroupMessage;  //当前的消息
    public RelativeLayout cameraLayout;
    public Jucore jucore;
    public Button leftButton;
    public String callerPhone;
    public RelativeLayout albumShareLayout;//相册
    public Button rightButton;
    public TextView chatTitleView;
    public int chatFlags;
    public ConcurrentHashMap selectedMap;
    public Button cameraButton;
    public TextView subtitleView;
    public RelativeLayout mapLayout;
    public RelativeLayout bottomPanelLayout;
    public RelativeLayout contactIconView;
    public RelativeLayout chatBottomLayout;//底部栏目的容器
    public TextView statusTextView;
    public long briveToId;
    public LinearLayout bottomBarLayout;// 底部栏目
    public RelativeLayout attachIconView;
    public UserProfile chatBlockChecker;
    public ImageView cameraImage;
    public Callplan callPlan;
    public RelativeLayout recordLayout;
    public PhoneBean phoneBean;// 虚拟号码信息
    public ImageView pictureImgView;
    public AudioRecorder mAudioRecorder;
    public ImageView expressionIconView;
    public KexinApp kexinApp;
    public RelativeLayout fileLayout;
    public RelativeLayout musicLayout;
    public RelativeLayout voiceLayout;
    public boolean isGroupChat;
    public String chatName;
    public FileProgressHandler groupHelper2;
    public int accountId;
    public String inputDraft;
    public NameResolveThread groupInfoManager;
    public ContactList contactInfo2;
    public long lastActiveTime;
    public int pageSize = 10;
    public ChatRefreshTimerTask downloadTask = null;
    public boolean firstLoad = true;//是否第一次加载
    public LocationMapFetcher contactInfo = null;
    public LoadingDialog loadingDialog = null;
    public UploadTaskCreator messageSender = new UploadTaskCreator();
    public UploadManager groupBuilder = new UploadManager();
    public boolean autoScroll = true;
    public boolean keyboardShown = false;
    public ChatViewState currentVoice = new ChatViewState();
    public boolean callPlanValid = true;
    public ChatEmojiPanel chatInputHandler = new ChatEmojiPanel(this);
    public VoicePlayer dialogHelper = null;
    public ChatNumberPromo audioPlayerHelper = new ChatNumberPromo(this);
    public boolean autoPlay = true;
    public boolean isLoadingMore = true;
    public boolean isFirstFocus = true;
    public boolean isAutoScroll = true;
    public boolean isRefreshMessage = false;
    public boolean isSending = false;
    public boolean skipCheck = false;
    public LinearLayout footerBar = null;
    public View emptyView = null;//空视图
    public boolean idleCheckDisabled = false;
    public boolean autoRefresh = true;

    /**
     * Static bridges give outside callers access to these private-use fields and methods.
     */
    public static String getCallerPhone(ChatListViewActivity activity) {
        return activity.callerPhone;
    }

    public static void callOnContactButtonClick(ChatListViewActivity activity) {
        activity.onContactButtonClick();
    }

    public static Button getCameraButton(ChatListViewActivity activity) {
        return activity.cameraButton;
    }

    public static void callProcessSelectedMessages(ChatListViewActivity activity) {
        activity.processSelectedMessages();
    }

    public static CMCoreService.NotifierBinder getCoreServiceConnection(ChatListViewActivity activity) {
        return activity.coreServiceConnection;
    }

    public static void callOnFileButtonClick(ChatListViewActivity activity) {
        activity.onFileButtonClick();
    }

    public static RelativeLayout getRootLayout(ChatListViewActivity activity) {
        return activity.rootLayout;
    }

    public static void callOnLocationButtonClick(ChatListViewActivity activity) {
        activity.onLocationButtonClick();
    }

    public static LinearLayout getBottomBarLayout(ChatListViewActivity activity) {
        return activity.bottomBarLayout;
    }

    public static void callOnPhotoButtonClick(ChatListViewActivity activity) {
        activity.onPhotoButtonClick();
    }

    public static String getChatKey(ChatListViewActivity activity) {
        return activity.chatKey;
    }

    public static void callOnCameraButtonClick(ChatListViewActivity activity) {
        activity.onCameraButtonClick();
    }

    public static String getAudioFilePath(ChatListViewActivity activity) {
        return activity.audioFilePath;
    }

    public static void callOnCallButtonClick(ChatListViewActivity activity) {
        activity.onCallButtonClick();
    }

    public static RelativeLayout getRecordLayout(ChatListViewActivity activity) {
        return activity.recordLayout;
    }

    public static void callResendMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        activity.resendMessage(message);
    }

    public static TextView getEmptyHintView(ChatListViewActivity activity) {
        return activity.emptyHintView;
    }

    public static void callHandleStatusCode(ChatListViewActivity activity, int code) {
        activity.handleStatusCode(code);
    }

    public static RelativeLayout getEmptyLayout(ChatListViewActivity activity) {
        return activity.emptyLayout;
    }

    public static void callInsertMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        activity.insertMessage(message);
    }

    public static ImageView getAvatarView(ChatListViewActivity activity) {
        return activity.avatarView;
    }

    public static void callHandleUiMessage(ChatListViewActivity activity, Message message, boolean flag) {
        activity.handleUiMessage(message, flag);
    }

    public static RelativeLayout getContactIconView(ChatListViewActivity activity) {
        return activity.contactIconView;
    }

    public static void callRefreshChatTitle(ChatListViewActivity activity) {
        activity.refreshChatTitle();
    }

    /**
     * Only message type 0 schedules a MessageTimeoutTask keyed by its jucore message id. Other
     * types do nothing.
     */
    private void sendReadReceipt(ChatGroupMessage message) {
        if (message.messageType == 0) {
            new MessageTimeoutTask(message.jucoreMsgId, this).schedule2();
        }
    }

    /**
     * Drops the activity reference given to groupHelper2, if one exists.
     */
    public final void releaseStickerListener() {
        if (groupHelper2 != null) {
            groupHelper2.setListActivity(null);
        }
    }

    /**
     * Indexes 0 to 10 map to their face drawable. Any other value falls back to face_0.
     */
    public final int getFaceResourceId(int i) {
        switch (i) {
            case 0:
                return Drawables.face_0;
            case 1:
                return Drawables.face_1;
            case 2:
                return Drawables.face_2;
            case 3:
                return Drawables.face_3;
            case 4:
                return Drawables.face_4;
            case 5:
                return Drawables.face_5;
            case 6:
                return Drawables.face_6;
            case 7:
                return Drawables.face_7;
            case 8:
                return Drawables.face_8;
            case 9:
                return Drawables.face_9;
            case 10:
                return Drawables.face_10;
            default:
                return Drawables.face_0;
        }
    }

    /**
     * Builds the message and hands it to onMessageSent before returning it.
     */
    public ChatGroupMessage createAndSendGroupMessage(String message, int messageType, String fromKexinId, String toKexinId, int isSelf, int lockLevel, String fileKey) {
        ChatGroupMessage chatGroupMessage = createMessage(message, messageType, fromKexinId, toKexinId, isSelf, lockLevel, fileKey);
        onMessageSent(chatGroupMessage);
        return chatGroupMessage;
    }

    /**
     * Only acts for chat type 10 with both callPlan and phoneBean loaded. It re-reads them only
     * while the last check found the service invalid.
     */
    public final void refreshBriveToStatus() {
        if (10 != chatType || null == callPlan || null == phoneBean) {
            return;
        }
        if (callPlanValid) {
            return;
        }

        // 更新虚拟号码信息
        phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), "" + briveToId);
        if (null == phoneBean) {
            return;
        }
        callPlan = CallPlanDao.getCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
        if (null == callPlan) {
            return;
        }

        int maxTotalTexts = callPlan.maxTotalTexts;
        int usedTextsIn = callPlan.usedTextsIn;
        int usedTextsOut = callPlan.usedTextsOut;

        DateUtil.msToDays((long) phoneBean.expireTime);

        // Recomputed from the stored call plan for the current user and briveToId. A true
        // result makes later calls return early until the flag becomes false again.
        callPlanValid = CallPlanDao.isServiceValid(String.valueOf(AppSession.getInstance().getCurrentUserId()), String.valueOf
                        (briveToId),
                "query_text");
        CMTracer.info(TAG, "setBriveToSendStatusIsValidFromBroadCast isMyVirtualPhoneNumberValid = " + callPlanValid);
    }

    // 业务逻辑按钮
    public final void onAudioButtonClick() {
        String action = "ChatListViewActivityClickAudioBtn";
        String category = "microphone";
        // On Android 13 and later only RECORD_AUDIO is requested. Older versions also need the
        // storage permissions to write the recording.
        String[] permissions = PermissionManager.isAndroid13OrLater()
            ? new String[]{Manifest.permission.RECORD_AUDIO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                           Manifest.permission.WRITE_EXTERNAL_STORAGE,
                           Manifest.permission.RECORD_AUDIO};
        // Returns false while permissions are missing. On grant, the callback re-enters this
        // method so the click completes. On denial nothing happens.
        boolean granted = requestPermissions(action, category, true, permissions,
            new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted(PermissionManager.PermissionResult result) {
                    // 重新调用本方法继续执行原逻辑
                    onAudioButtonClick();
                }

                @Override
                public void onDenied(PermissionManager.PermissionResult result, boolean isPermanent) {
                }
            });
        if (!granted) return;

        resetInputLayout(rootLayout);// 重置输入框布局

        // Without enough free space, no recording screen is opened.
        if (FileUtils.hasEnoughSpace(ChatListViewActivity.this, true)) {
            Intent voiceIntent = new Intent(ChatListViewActivity.this, RecordSendActivity.class);
            startActivityForResult(voiceIntent,
                    REQUEST_RECORD_VOICE_OR_AUDIO);
            Analytics.logEvent("message", "chat_select_audio");
        }
    }

    /**
     * 获取讲话音量大小
     */
    public final int getWalkieVolumeLevel() {
        int volumeLevel = 0;
        // walkieTalkie must be a WalkieTalkieInstance, or the cast throws. A streamId of 0 or less
        // returns 0 without querying the session.
        WalkieTalkieInstance walkie = (WalkieTalkieInstance) walkieTalkie;
        long streamId = walkie.WTStreamId;
        if (streamId > 0) {
            volumeLevel = sessionInstance.GetVoiceVolume(streamId);
            Log.i(TAG, "volumeLevel = " + volumeLevel);
        }
        return volumeLevel;
    }

    /**
     * Creates a type 18 message whose content is a new vcard path, then sends it.
     */
    public final ChatGroupMessage sendNewChatMessage() {
        ChatMessageSender sender = new ChatMessageSender(chatType, chatKey, chatFlags, chatName, accountId, this);
        currentPhoto = new MediaPathBuilder();
        currentPhoto.initVcardPath();
        ChatGroupMessage chatGroupMessage = sender.createMessage(currentPhoto.vcardPath, 18, "", "", 0, lockLevel, "" + expireMinutes, 0L);
        onMessageSent(chatGroupMessage);
        // Seeds the adapter's progress for the new id at 0 so the row shows a transfer from the
        // start.
        chatAdapter.downloadProgress.put(chatGroupMessage.id, 0);
        return chatGroupMessage;
    }

    /**
     * Exits without a listener if either view is missing. The listener is attached to rootLayout's
     * parent, not to rootLayout itself.
     */
    public final void setupLayoutListener() {
        rootView = findViewById(Ids.chat_root);
        if (rootView == null) {
            return;
        }

        if (rootLayout == null) {
            return;
        }

        layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onKeyboardLayout(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

        ((View) rootLayout.getParent()).addOnLayoutChangeListener(layoutChangeListener);

        // Posted so the insets listener is installed after the root view has been laid out.
        rootView.post(this::setupInsetsListener);

    }


    //启动贴图处理底下的变化处理
    public final void initStickerView() {
        // The sticker view needs this activity before initView. The attachment panel is hidden as
        // the sticker panel is shown.
        stickerLayout.setmChatListViewActivity(this);
        stickerLayout.initView();
        stickerLayout.setIsShowDownloadView();

        attachPanelLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.VISIBLE);

        if (chatInputHandler != null) {
            chatInputHandler.updateTabTheme(false);
        }

    }




    /**
     * Stops playback and clears the visible voice item. The old state is highlighted before
     * currentVoice is replaced with a fresh one.
     */
    public final void resetChatList() {
        if (dialogHelper != null) {
            dialogHelper.stopPlayback();
        }
        resetVisibleVoiceItem();
        if (listView != null && currentVoice != null) {
            ChatListUpdater.highlightMessage(listView, currentVoice);
        }
        currentVoice = new ChatViewState();
    }

    //后退按钮处理
    public final void handleBackPress() {
        // Inside the read window, leaving needs confirmation. The cancel button labelled no is the
        // one that exits. The confirm button passes no listener, so the chat stays open.
        if (ReadDeleteTracker.isInReadWindow()) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(Strings.exit_chat_title);
            dialog.showMessageText(getString(Strings.exit_chat_tip));
            dialog.setCancelButton(Strings.no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setResult(RESULT_OK);
                    finish();
                    Analytics.logEvent("message", "chat_back_click");
                }
            });
            dialog.setConfirmButton(Strings.confirm, null);
            dialog.show();
        } else {
            setResult(RESULT_OK);
            finish();
            Analytics.logEvent("message", "chat_back_click");
        }
    }

    /**
     * Posts handler message 39 carrying the message id in arg1.
     */
    public void sendHandlerMessage(int msgId) {
        Message msg = messageHandler.obtainMessage();
        msg.arg1 = msgId;
        msg.what = 39;
        messageHandler.sendMessage(msg);
    }

    public final void queryFriendPresence(long kevinNumber) {
        // Queries presence for a single number. The count passed is the array length, 1.
        long[] kevinNumbers = {kevinNumber};
        clientInstance.QueryFriendsPresence(0, 0, kevinNumbers, kevinNumbers.length);
    }


    public final void resetMessageFlags() {
        if (chatAdapter == null) {
            return;
        }
        chatAdapter.setShowActivateCode(true);
        chatAdapter.setMaskInTrial(false);
        chatAdapter.setMaskInFree(false);
    }

    public final void onVideoButtonClick() {
        String action = "ChatListViewActivityClickVideoCamera";
        String category = "camera";
        // Same permission pattern as the audio button, with CAMERA always required.
        String[] permissions = PermissionManager.isAndroid13OrLater()
            ? new String[]{Manifest.permission.CAMERA}
            : new String[]{Manifest.permission.CAMERA,
                           Manifest.permission.READ_EXTERNAL_STORAGE,
                           Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean granted = requestPermissions(action, category, true, permissions,
            new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted(PermissionManager.PermissionResult result) {
                    // 重新调用本方法继续执行原逻辑
                    onVideoButtonClick();
                }

                @Override
                public void onDenied(PermissionManager.PermissionResult result, boolean isPermanent) {
                }
            });
        if (!granted) return;

        // The video picker opens only when PromptHelper allows it and there is enough space.
        if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
            resetInputLayout(rootLayout);
            if (FileUtils.hasEnoughSpace(ChatListViewActivity.this, true)) {
                Intent videoIntent = new Intent(ChatListViewActivity.this, AddVideoActivity.class);
                startActivityForResult(videoIntent, REQUEST_VIDEO);
                Analytics.logEvent("message", "chat_select_video");
            }
        }
    }

    //清空drawableLeft
    public final void clearEditDrawables() {
        // The click listener is cleared together with the drawables, so taps on the old drawable
        // area no longer fire.
        inputEditText.setCompoundDrawables(null, null, null, null);
        inputEditText.setDrawableClickListener(null);
    }


    //更新顶部虚拟号码的信息
    public void refreshIfSameChat(long groupId, long virtualId) {
        // Refreshes only when both the group id and the virtual number id match this screen.
        if (chatGroupId == groupId && groupOwnerId == virtualId) {
            refreshBriveToStatus();
            return;
        }
    }

    //切换底部面板
    public final void switchBottomPanel(int vnType) {
        // 调整总布局高度
        applyLayoutParams(rootLayout, false);

        // 设置容器面板布局参数并显示
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        functionPanelLayout.setVisibility(View.VISIBLE);
        functionPanelLayout.setLayoutParams(bottomLayoutParams);

        // 根据面板类型显示对应内容
        if (1 == vnType) {
            recordPanelLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            composerContainer.setVisibility(View.GONE);
        } else if (2 == vnType) {
            recordPanelLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            attachPanelLayout.setVisibility(View.VISIBLE);
            stickerLayout.setVisibility(View.GONE);
            composerContainer.setVisibility(View.GONE);
        } else if (3 == vnType) {
            recordPanelLayout.setVisibility(View.GONE);
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.GONE);
            }
            if (composerContainer != null) {
                composerContainer.setVisibility(View.VISIBLE);
            }
        }

        refreshPresenterState(vnType);

        // Paired with resetInputLayout, which calls updateBottomBar(0) when this mode hides the
        // panel again.
        if (ChatBackgroundHelper.minWidth == 2) {
            updateBottomBar(1);
        }
    }

    /**
     * Counters and flags are reset before the upload task is built, so a new group message does
     * not inherit the previous one's state.
     */
    public final void prepareGroupMessage(ChatGroup group, ChatGroupMessage message) {
        idleCheckDisabled = false;
        messageIndex = 0;
        autoRefresh = true;
        currentGroupMessage = message;
        // chatBlockChecker must be non-null. Its id is narrowed to int here.
        currentMessageTask = messageSender.createGroupUploadTask(group, message, (int) chatBlockChecker.id);

        WalkieTalkieRequest request = new WalkieTalkieRequest(currentMessageTask, 0, message.id);
        WalkieTalkieManager.createWalkieTalkie(request);

        // The record timer starts only after the walkie-talkie request has been created.
        startRecordTimer();
    }



    //显示套餐提示窗口
    public final void showPackageTipDialog() {
        // At most one dialog exists at a time. Only the support button clears the field, so if it
        // is closed any other way, later calls show nothing.
        if (packageDialog == null && !isFinishing()) {
            // 创建新对话框
            packageDialog = new MessageDialog(this);
            packageDialog.setCancelable(false);
            packageDialog.setCanceledOnTouchOutside(false);
            packageDialog.setTitle(Strings.package_tip_title);
            String tip = null;

            // 根据用户类型获取提示文本
            if (chatBlockChecker != null && chatBlockChecker.adUser) {
                // The stored setting takes priority. The bundled string is used when the setting
                // is empty.
                tip = SettingDao.getStringSetting("and_cm_package_ad_tip", this);
                if (StringHelper.isEmpty(tip)) {
                    tip = getString(Strings.package_ad_tip);
                }
            } else {
                tip = SettingDao.getStringSetting("and_cm_package_default_tip", this);
                if (StringHelper.isEmpty(tip)) {
                    tip = getString(Strings.package_default_tip);
                }
            }

            packageDialog.showMessageText(tip);
            packageDialog.setExtraButton(Strings.contact_support, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    packageDialog.dismiss();
                    packageDialog = null;
                    Intent intent = new Intent(ChatListViewActivity.this, FeedbackActivity.class);
                    intent.putExtra("feedback_issue_id", 16);
                    startActivity(intent);
                }
            });
            packageDialog.show();
        }
    }

    // 业务逻辑按钮
    public final void onContactButtonClick() {
        String action = "ChatListViewActivityClickContact";
        String category = "contact";
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        boolean granted = requestPermissions(action, category, true, permissions,
            new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted(PermissionManager.PermissionResult result) {
                    onContactButtonClick();
                }

                @Override
                public void onDenied(PermissionManager.PermissionResult result, boolean isPermanent) {
                }
            });
        if (!granted) return;

        resetInputLayout(rootLayout);// 重置输入框布局

        // Uses the space check with the 200 threshold, which differs from the plain check used for
        // audio and video.
        if (FileUtils.hasEnoughSpaceFor(ChatListViewActivity.this, true, 200)) {
            Intent contactsIntent = new Intent(ChatListViewActivity.this, ChooseChatContactsActivity.class);
            startActivityForResult(contactsIntent, REQUEST_CONTACT_CODE);
            Analytics.logEvent("message", "chat_select_contact");
        }
    }

    public final void resetInputLayout(RelativeLayout parentLayout) {
        // Bottom layout params are only reapplied while the keyboard is hidden, so an open
        // keyboard keeps its layout.
        if (!keyboardShown) {
            setBottomLayoutParams(parentLayout);
        }

        if (ChatBackgroundHelper.minWidth == 2 && functionPanelLayout.getVisibility() == View.VISIBLE) {
            if (functionPanelLayout.getVisibility() == View.VISIBLE) {
                functionPanelLayout.setVisibility(View.GONE);
            }
            updateBottomBar(0);
        }
        // In mode 1 the function panel is always hidden. Mode 2 updates the bottom bar only if the
        // panel was visible.
        if (ChatBackgroundHelper.minWidth == 1) {
            functionPanelLayout.setVisibility(View.GONE);
        }

        ButtonStyler.applyPrimaryStyle(leftButton, true, this);
        ButtonStyler.applySecondaryStyle(rightButton, true, this);
        ButtonStyler.applySendStyle(sendButton, true, inputEditText, chatType, this);
    }

    public final void onNoOpUpdate() {
        // 不执行任何操作
    }

    /**
     * Deletes every message in the adapter's selection map. removedCount counts local rows
     * removed, including extra rows that share a deleted attachment's file object. pageSize is
     * then reduced by that count so the next page query stays aligned with what is left in the
     * table.
     */
    public final void processSelectedMessages() {
        selectedMap = chatAdapter.getSelectedMap();

        int removedCount = 0;
        // One iterator serves both branches, because exactly one of them runs.
        Iterator<Map.Entry<Long, ChatGroupMessage>> iterator = selectedMap.entrySet().iterator();

        // 先删除本地 在删除远端
        if (9 == chatType) {
            while (iterator.hasNext()) {
                Map.Entry<Long, ChatGroupMessage> entry = iterator.next();
                Long messageId = entry.getKey(); //key
                ChatGroupMessage message = entry.getValue(); // value
                if (null != message) {
                    removedCount += 1;
                    ChatGroupMessageTable.deleteMessageById(message.id, this);
                }
            }
        } else {
            // 多个本地删除，用于远端删除
            HashMap deletePerson = new HashMap<>();
            List<Long> calleeList = new ArrayList<>();
            ArrayList<ChatGroupMessage> syncGroupMessageList = new ArrayList<>();
            while (iterator.hasNext()) {
                Map.Entry<Long, ChatGroupMessage> entry = iterator.next();
                Long messageId = entry.getKey(); //key
                ChatGroupMessage message = entry.getValue(); // value
                UploadTaskCreator tempBuilder = new UploadTaskCreator();
                DownloadAdapter downloadAdapter = new DownloadAdapter();
                if (null != message) {
                    removedCount += 1;
                    // Sync-type messages are collected before the local delete so they can still
                    // be passed to syncGroupMessages after their rows are gone.
                    if (GroupMessageUtil.isSyncType(message.messageType)) {
                        syncGroupMessageList.add(message);
                    }
                    ChatGroupMessageTable.deleteMessageAndPhotoById(message, this);
                    // Type 150 is deleted locally, but it skips the remote delete, the transfer
                    // cancel and the voice-stop steps below.
                    if (150 == message.messageType) {
                        continue;
                    }
                    // Chat type 10 also gets only the local delete here. Type 9 never reaches this
                    // branch.
                    if (9 != chatType && 10 != chatType) {
                        if (message.isSelf == 0) { // 接收
                            // A received message is queued for remote delete only when
                            // requestSaveFlag is 0 or 10 and isDeleteFromRemote is neither 10 nor
                            // 11.
                            if (message.requestSaveFlag == 0 || 10 == message.requestSaveFlag) {
                                if (10 != message.isDeleteFromRemote && 11 != message.isDeleteFromRemote) {//已经删除则过滤
                                    if (deletePerson.containsKey(message.kexinId)) {
                                        ((ArrayList) deletePerson.get(message.kexinId)).add(message.jucoreMsgId);
                                    } else {
                                        ArrayList<Long> list = new ArrayList<>();
                                        list.add(message.jucoreMsgId);
                                        deletePerson.put(message.kexinId, list);
                                    }
                                }
                            }
                            // 消息正在下载
                            if (18 == message.messageType
                                || 5 == message.messageType
                                || 2 == message.messageType) {
                                if (-2 != message.fileProgress) {
                                    downloadAdapter.compositCancelDownloadTask(message.fileObjectId);
                                }
                            }
                            // For an unlocked attachment, every row sharing its fileObjectId is
                            // also removed. Those rows count toward removedCount, so one selection
                            // can shrink pageSize by more than one.
                            if (GroupMessageUtils.isAttachmentType(message) && 0 == message.lockLevel &&
                                10 == message.requestSaveFlag) {
                                removedCount += ChatGroupMessageTable.deleteMessageByFileObjectId(message.fileObjectId);
                            }
                        } else if (message.isSelf == 1) {// 发送
                            // Sent messages are always queued for the sender-side remote delete,
                            // whatever their save flag.
                            calleeList.add(message.jucoreMsgId);
                            // 消息正在发送
                            if (18 == message.messageType
                                || 5 == message.messageType
                                || 2 == message.messageType) {
                                if (-2 != message.fileProgress) {
                                    tempBuilder.removeUploadTaskById(message.fileObjectId);
                                }
                            }
                            if (GroupMessageUtils.isAttachmentType(message) && 0 == message.lockLevel && 0 == message.requestSaveFlag) {
                                removedCount += ChatGroupMessageTable.deleteMessageByFileObjectId(message.fileObjectId);
                            }
                        }
                    }
                    // If the deleted message is the voice item currently playing
                    // (currentVoice.startTime holds its id), playback is stopped so it does not
                    // keep running on a removed row.
                    if (message.id == currentVoice.startTime) {// 正在播放的语音信息
                        stopVoicePlayback();
                    }

                }
            }
            // 远端删除
            // 接收消息
            SendMsgUtil.sendBatchDelete(deletePerson);
            // 发送消息
            if (calleeList.size() > 0) {
                SendMsgUtil.sendSenderDeleteMsg(chatGroupId, calleeList, chatType);
            }
            GroupMessageUtil.syncGroupMessages(syncGroupMessageList);
        }
        // For example, pageSize 10 with 3 rows removed leaves 7.
        pageSize -= removedCount;
        messageHandler.sendEmptyMessage(11);
        // The selection map is replaced with an empty one so later selections start clean.
        chatAdapter.setSelectMode(true);
        chatAdapter.setSelectedMap(new ConcurrentHashMap());
        // When autoScroll is false the list leaves select mode, drops its item-click listener,
        // posts handler messages 2 and 8, and reloads if pull-to-refresh is enabled. Otherwise
        // only message 8 is posted.
        if (!autoScroll) {

            listView.setOnItemClickListener(null);
            chatAdapter.setSelectMode(false);
            chatAdapter.notifyDataSetChanged();

            Message submitMessage = new Message();
            submitMessage.what = 2;
            messageHandler.sendMessage(submitMessage);

            Message uiMessage2 = new Message();
            uiMessage2.what = 8;
            messageHandler.sendMessage(uiMessage2);

            // 重新加载数据
            if (listView != null && listView.getPullRefreshEnable()) {
                onRefresh();
            }
        } else {
            Message uiMessage2 = new Message();
            uiMessage2.what = 8;
            messageHandler.sendMessage(uiMessage2);
        }
    }

}
