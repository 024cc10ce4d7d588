package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.analytics.Analytics;
import app.alerts.PremiumCloudFlow;
import app.chat.list.ChatListAdapter;
import app.chat.manager.ChatManager;
import app.chat.media.ChatMediaHelper;
import app.chat.support.ChatInputFocusListener;
import app.chat.support.PromptHelper;
import app.chat.task.ChatTask;
import app.chat.timers.ChatRefreshTimerTask;
import app.chat.toolbar.ButtonStyler;
import app.chat.toolbar.ChatEmojiPanel;
import app.chat.view.ChatViewState;
import app.chat.view.MessageIdHolder;
import app.contact.ContactList;
import app.core2.AppSession;
import app.core3.ChatGroupCallback;
import app.dialog2.MessageDialog;
import app.permission.PermissionManager;
import app.profile.UserProfile;
import app.resources.R;
import app.util.CMTracer;
import app.util.FileUtils;
import app.voicemail.VoicePlayer;
import resolve.NameResolveThread;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.AddPhotoActivity;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatBottomBtnRelativelayout;
import ws.cysano.im.ui.view.ChatLockLinearLayout;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

/**
 * Screen for one chat conversation. It is its own listener for clicks, touches, list items,
 * gestures, list pull events and chat group callbacks. The many public static get, set and call
 * helpers add no logic. They only forward to the fields and methods of the instance they are
 * given, so collaborating classes can reach private members.
 */
public class ChatListViewActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, GestureDetector.OnGestureListener,
        XListView.IXListViewListener, ChatGroupCallback {
    /**
     * Static, so one list is shared by every instance of this activity and outlives each of them.
     */
    public static List cachedMessages;
    public static final String EXTRA_FRIEND_KEY;
    public static final Integer MSG_TYPE_IMAGE;
    public AppSession accountManager;
    public ChatTask chatTask;
    public TextView tipTextView;
    public boolean inputDisabled;
    public ChatManager chatManager;
    public int lastLockTime;
    public IClientInstanceBase clientInstance;
    public AlertDialog alertDialog;
    public String chatNickname;
    public IWalkieTalkieInstance walkieTalkieInstance;
    public int lastLockLevel;
    public StickerRelativeLayout stickerLayout;
    public RelativeLayout bottomPanelLayout;
    public Intent launchIntent;
    public RelativeLayout functionPanelLayout;
    public RelativeLayout bottomBarLayout2;
    public String audioFilePath;
    public RelativeLayout recordPanelLayout;
    public RelativeLayout addContactLayout;
    public String imagePath;
    public RelativeLayout bottomLayout;
    public Button contactButton;
    public String chatName;
    public RelativeLayout composerContainer;
    public ChatEditText chatInput;
    public long groupIdNumber;
    public RelativeLayout rootLayout;
    public Button sendButton;
    public int chatType;
    public TextView hintTextView;
    public XListView listView;
    public long groupOwnerId;
    public long currentUserId;
    public ChatListAdapter chatAdapter;
    public ISessionInstance sessionInstance;
    public String callerPhone;
    public View rootView;
    public RelativeLayout bottomPanel;
    public String playingPath;
    public View.OnLayoutChangeListener layoutChangeListener;
    public boolean mcNumber;
    public ChatBottomBtnRelativelayout leftBottomBar;
    public ServiceConnection serviceConnection;
    public RelativeLayout recordingLayout;
    public MessageDialog packageDialog;
    public ChatBottomBtnRelativelayout chatBottomCenter;
    public Intent pendingIntent;
    public TextView leftLabel;
    public ChatBottomBtnRelativelayout bottomBar;
    public CMCoreService.NotifierBinder coreServiceConnection;
    public TextView rightLabel;
    public ChatLockLinearLayout lockLayout;
    public TextView offlineTipView;
    public RelativeLayout bottomLayout2;
    public TextView packagePriceView;
    public String inviteText;
    public TextView callingTipView;
    public ChatListViewRelativelayout chatRootView;
    public TextView dialingTipView;
    public MyClientInstCallback clientInstCallback;
    public ISessionCallback sessionCallback;
    public ImageView avatarImage;
    public Jucore jucore;
    public Button leftButton;
    public String groupName;
    public boolean emojiVisible;
    public Button rightButton;
    public String lastKey;
    public TextView chatTitleTextView;
    public String contactName;
    public ImageView cancelDownload;
    public TextView titleLeftTextView;
    public String contactNumber;
    public ImageView headerImage;
    public TextView packageNameView;
    public String displayName;
    public String searchContent;
    public TextView tipsTextView;
    public int chatGroupId;
    public String noteText;
    public Long searchCgmId;
    public ChatMediaHelper chatMediaHelper;
    public Button selectAllButton;
    public ConcurrentHashMap messageMap;
    public Button cameraButton;
    public TextView editTitleView;
    public RelativeLayout packageLayout;
    public ClickRightMenuRelativelayout rightMenuLayout;
    public TextView countView;
    public RelativeLayout cameraLayout;
    public Button rightMenuButton;
    public RelativeLayout resendLayout;
    public RelativeLayout additionalBottomLayout;
    public LinearLayout bottomBar2;
    public TextView countView2;
    public RelativeLayout topBarLayout;
    public RelativeLayout contactLayout;
    public RelativeLayout deleteLayout;
    public TextView countTextView;
    public long myBriveTo;
    public LinearLayout bottomLayout6;
    public String[] itemTexts;
    public LinearLayout.LayoutParams bottomLayoutParams;
    public UserProfile myProfile;
    public Callplan callPlan;
    public RelativeLayout callLayout;
    public PhoneBean phoneBean;
    public int contactPanelWidth;
    public KexinApp app;
    public RelativeLayout emptyLayout2;
    public RelativeLayout attachIconView;
    public ChatGroup chatGroup;
    public boolean fromFlag;
    public String contactBriveToName;
    public int accountId;
    public NameResolveThread nameResolveThread;
    public ContactList contactList;
    public int loadCount = 10;
    public ChatRefreshTimerTask refreshTask = null;
    public boolean firstLoad = true;
    public MessageLoader messageLoader = null;
    public boolean canLoadMore = true;
    public boolean keyboardShown = false;
    public int selectedPosition = -1;
    public int pendingCount = 0;
    public ChatViewState currentVoice = new ChatViewState();
    public MessageIdHolder messageIdHolder = new MessageIdHolder();
    public ChatInputFocusListener inputFocusListener = new ChatInputFocusListener(this);
    public boolean callPlanValid = true;
    public ChatEmojiPanel emojiPanel = new ChatEmojiPanel(this);
    public VoicePlayer voicePlayer = null;
    public String searchTimePoint = "";
    public boolean loadEnabled = true;
    public boolean autoPlay = true;
    public boolean isLoadingMore = true;
    public boolean hasPendingLoad = false;
    public boolean contactPanelShown = false;
    public LinearLayout bottomBarLayout = null;
    // Sends message 11 to the handler and repeats itself every minute
    public Runnable refreshRunnable = new Runnable() {
        public void sendRefreshMessage() {
            ChatListViewActivity.this.messageHandler.sendEmptyMessage(11);
        }

        @Override
        public void run() {
            sendRefreshMessage();
            // Each run schedules the next one, so the chain goes on until this runnable is removed
            // from messageHandler. Posting it again while a chain is pending starts a second,
            // parallel chain.
            ChatListViewActivity.this.messageHandler.postDelayed(this, 60000L);
        }
    };

    public static Button getSelectAllButton(ChatListViewActivity activity) {
        return activity.selectAllButton;
    }

    public static void callHideKeyboard(ChatListViewActivity activity) {
        activity.hideKeyboard();
    }

    /**
     * Click the camera button
     */
    private void clickCamera() {
        /**
         * Check permission and then decide whether to perform the operation
         */
        if (requestPermissions(
                "ChatListViewActivityClickCamera",
                "camera",
                true,
                (PermissionManager.isAndroid13OrLater() ? new String[]{
                        "android.permission.CAMERA"
                } : new String[]{
                        "android.permission.CAMERA",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"}), new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult permissionResult) {
                        // Runs the whole method again, repeating every check below now that the
                        // permission is in place.
                        clickCamera();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult permissionResult, boolean isUserForbidden) {

                    }
                })) {
            // Android 13 and later request only CAMERA, since the legacy storage permissions are
            // not granted there. When requestPermissions returns false nothing more happens in
            // this call. A later grant re-enters through onGranted.
            if (PromptHelper.checkAndPrompt(this)) {
                // Chat type 10 must pass the virtual-number call-plan check and feature check 1
                // before a photo can be picked; either failure stops here.
                if (10 == chatType) {
                    if (!checkBriveToCallplan()) {
                        return;
                    }
                    if (!ensureFeatureAllowed(1)) {
                        CMTracer.info("ChatListViewActivity", "trial restrict send");
                        return;
                    }
                }
                resetInputLayout(rootLayout);
                // Storage access is checked again even after the permission grant; if it fails no
                // picker opens.
                if (FileUtils.hasStorageAccess(ChatListViewActivity.this, true)) {
                    Intent intent = new Intent(ChatListViewActivity.this,
                            AddPhotoActivity.class);
                    // Request code 2 tags this picker's result when it comes back to
                    // onActivityResult.
                    startActivityForResult(intent, 2);
                    Analytics.logEvent("message", "chat_select_photo");
                }
            }
        }
    }

    public static TextView getEditTitleView(ChatListViewActivity activity) {
        return activity.editTitleView;
    }

    public static void callShowKeyboard(ChatListViewActivity activity) {
        activity.showKeyboard();
    }

    private void showUpgradeDialog() {
        MessageDialog messageDlg = new MessageDialog(this);
        messageDlg.setTitle(R.string.upgrade_title);
        messageDlg.showMessage(R.string.upgrade_message);
        // Not cancelable, so back presses and outside taps cannot dismiss it. The user must choose
        // confirm or cancel, and cancel runs no action of its own.
        messageDlg.setCancelable(false);
        messageDlg.setConfirmButton(R.string.upgrade_confirm,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Start upgrade page
                        PremiumCloudFlow.getInstance().openPremiumScreen(ChatListViewActivity.this);
                    }
                });
        messageDlg.setCancelButton(R.string.upgrade_cancel,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Do nothing
                    }
                });
        messageDlg.show();
    }

    public static TextView getCountView(ChatListViewActivity activity) {
        return activity.countView;
    }

    public static int callConvertPosition(ChatListViewActivity activity, int position) {
        return activity.convertPosition(position);
    }

    // Slides the contact panel in or out by shifting its left margin
    private void toggleContactPanel() {
        // contactPanelShown flips only when both the params and the layout exist, so the flag
        // never reports a move that did not happen.
        if (contactPanelShown) {
            if (bottomLayoutParams != null && contactLayout != null) {
                contactPanelShown = false;
                bottomLayoutParams.leftMargin = 0;
                contactLayout.setLayoutParams(bottomLayoutParams);
            }
        } else {
            if (bottomLayoutParams != null && contactLayout != null) {
                contactPanelShown = true;
                // A negative left margin equal to the panel width slides the layout left by that
                // many pixels. With contactPanelWidth 240 the margin becomes -240, and 0 puts it
                // back. The same params object is changed in place and passed to setLayoutParams
                // again so the view picks up the new margin.
                bottomLayoutParams.leftMargin = -contactPanelWidth;
                contactLayout.setLayoutParams(bottomLayoutParams);
            }
        }
    }

    public static ChatMediaHelper getChatMediaHelper(ChatListViewActivity activity) {
        return activity.chatMediaHelper;
    }

    public static int callGetVisibleItemCount(ChatListViewActivity activity) {
        return activity.getVisibleItemCount();
    }

    private void resetContactPanel() {
        // Only folds the panel back; calling toggleContactPanel directly would open it when it is
        // closed.
        if (contactPanelShown) {
            toggleContactPanel();
        }
    }

    public static AppSession getAccountManager(ChatListViewActivity activity) {
        return activity.accountManager;
    }

    public static void callHideInputPanels(ChatListViewActivity activity) {
        activity.hideInputPanels();
    }

    public static NameResolveThread getNameResolveThread(ChatListViewActivity activity) {
        return activity.nameResolveThread;
    }

    public static void callRefreshTitle(ChatListViewActivity activity) {
        activity.refreshTitle();
    }

    public static MessageLoader getMessageLoader(ChatListViewActivity activity) {
        return activity.messageLoader;
    }

    public static void callScrollToBottom(ChatListViewActivity activity) {
        activity.scrollToBottom();
    }

    private void createCoreConnection() {
        // Builds the connection at most once; later calls keep the first intent and connection.
        // This method only prepares them. Binding happens in bindCoreService, which does nothing
        // until this has run.
        if (serviceConnection != null) {
            return;
        }

        pendingIntent = new Intent(this, CMCoreService.class);
        Uri uri;
        if (9 == chatType) {
            // Only the last seven characters of the chat name are used
            int number = chatName.length() - 7;
            // A name of seven characters or fewer is used whole, because a negative start index
            // would make substring throw. Example: an 11-character name gives start 4, so
            // substring keeps characters 4 to 10, seven in all.
            if (number <= 0)
                uri = Uri.parse(chatName);
            else
                uri = Uri.parse(chatName.substring(number));
        } else {
            uri = Uri.parse(chatName);
        }
        // bindService compares intents by action and data, so chats whose names give different
        // URIs get separate bindings to the same service.
        pendingIntent.setData(uri);
        pendingIntent.setAction("ws.cysano.im.JUCORESERVICE");

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast assumes CMCoreService returns a NotifierBinder; any other binder type
                // throws ClassCastException here.
                coreServiceConnection = (CMCoreService.NotifierBinder) binder;
                // It's a observer
                coreServiceConnection.setMessageListener(ChatListViewActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    public static ImageView getAvatarImage(ChatListViewActivity activity) {
        return activity.avatarImage;
    }

    public static void callUpdateSelectState(ChatListViewActivity activity, int position, boolean selected) {
        activity.updateSelectState(position, selected);
    }

    public static int getLastLockLevel(ChatListViewActivity activity) {
        return activity.lastLockLevel;
    }

    public static void callLoadMoreMessages(ChatListViewActivity activity) {
        activity.loadMoreMessages();
    }

    public static int getLastLockTime(ChatListViewActivity activity) {
        return activity.lastLockTime;
    }

    public static void callRefreshBottomBar(ChatListViewActivity activity) {
        activity.refreshBottomBar();
    }

    private void initData() {
        app = (KexinApp) getApplication();
        accountManager = AppSession.getOrCreateInstance(this);
        refreshTask = new ChatRefreshTimerTask(messageHandler);
        clientInstance = Jucore.getInstance().getClientInstance();

        accountId = accountManager.getCurrentUserId();
        myProfile = accountManager.getMyProfile();
        currentUserId = myProfile.userId;
        contactList = accountManager.getContactList();

        Bundle extras = getIntent().getExtras();
        // Without extras the chat cannot be identified, so the activity closes. finish() does not
        // end this method, hence the return after every finish() call.
        if (extras == null) {
            finish();
            return;
        }

        fromFlag = extras.getBoolean("from");
        inviteText = extras.getString("inviteString");

        chatType = extras.getInt("groupType");
        chatName = extras.getString("groupId");
        // groupId must be a decimal number. A missing (null) or non-numeric value throws
        // NumberFormatException and closes the activity. chatName keeps the string form.
        try {
            groupIdNumber = Long.parseLong(chatName);
        } catch (NumberFormatException e) {
            finish();
            return;
        }

        // Missing int and long extras read as 0 and missing booleans as false, so an absent value
        // cannot be told apart from a real zero.
        chatGroupId = extras.getInt("chatGroupId");

        groupOwnerId = extras.getLong("groupOwnerId");

        lastLockLevel = extras.getInt("lastLockLevel");
        lastLockTime = extras.getInt("lastLockTime");

        searchContent = extras.getString("searchContent");
        // getLong never returns null, so searchCgmId is 0, not null, when no search id was passed.
        searchCgmId = extras.getLong("searchCgmId");

        myBriveTo = extras.getLong("myBriveTo");

        contactBriveToName = extras.getString("contactBriveToName");

        // A missing extra overwrites the field's initial value with null.
        searchTimePoint = extras.getString("searchTimePoint");
        mcNumber = extras.getBoolean("mcNumber");

        loadGroupInfo();
        loadPhoneBean();
        // If the activity is already finishing after the group and phone lookups, the rest of
        // setup is skipped.
        if (isFinishing()) {
            return;
        }
        clearConversation();
        updateToolbarForMode();
        handleLaunchSource();
        initMessageState();
        sendPendingRequest();
        updateIconState();
        restoreEditTextSelection();
        // Checked again because the steps above can also leave the activity finishing.
        if (isFinishing()) {
            return;
        }
        wrapPstnNumber(chatName);

        // Chat type 10 cannot go on without callerPhone, which is checked only after
        // wrapPstnNumber has run; if it is still null the activity closes.
        if (callerPhone == null && 10 == chatType) {
            finish();
            return;
        }
        // Runs last, once chatType from the extras is known.
        ButtonStyler.applySendStyle(sendButton, true, chatInput, chatType, this);
    }

    public static MessageDialog getPackageDialog(ChatListViewActivity activity) {
        return activity.packageDialog;
    }

    public static void callResetInputLayout(ChatListViewActivity activity, RelativeLayout layout) {
        activity.resetInputLayout(layout);
    }

    public static UserProfile getMyProfile(ChatListViewActivity activity) {
        return activity.myProfile;
    }

    public static void callDeleteMessages(ChatListViewActivity activity, int isDeleteFromRemote, long messageId) {
        activity.deleteMessages(isDeleteFromRemote, messageId);
    }

    public static long getMyBriveTo(ChatListViewActivity activity) {
        return activity.myBriveTo;
    }

    public static void callReloadMessages(ChatListViewActivity activity) {
        activity.reloadMessages();
    }

    public static int getLoadCount(ChatListViewActivity activity) {
        return activity.loadCount;
    }

    public static void callUpdateDraft(ChatListViewActivity activity, String text) {
        activity.updateDraft(text);
    }

    public static int getPendingCount(ChatListViewActivity activity) {
        return activity.pendingCount;
    }

    public static void callRefreshList(ChatListViewActivity activity) {
        activity.refreshList();
    }

    public static PhoneBean getPhoneBean(ChatListViewActivity activity) {
        return activity.phoneBean;
    }

    public static void callShowDeleteDialog(ChatListViewActivity activity) {
        activity.showDeleteDialog();
    }

    public static boolean getCanLoadMore(ChatListViewActivity activity) {
        return activity.canLoadMore;
    }

    public static void callSetEditMode(ChatListViewActivity activity, boolean editMode) {
        activity.setEditMode(editMode);
    }

    public static Button getSendButton(ChatListViewActivity activity) {
        return activity.sendButton;
    }

    public static void callShowUpgradeDialog(ChatListViewActivity activity) {
        activity.showUpgradeDialog();
    }

    public static ChatTask getChatTask(ChatListViewActivity activity) {
        return activity.chatTask;
    }

    public static void callShowPurchaseDialog(ChatListViewActivity activity) {
        activity.showPurchaseDialog();
    }

    public static void setCoreServiceConnection(ChatListViewActivity activity, CMCoreService.NotifierBinder binder) {
        activity.coreServiceConnection = binder;
    }

    public static void callStartVoiceRecord(ChatListViewActivity activity) {
        activity.startVoiceRecord();
    }

    public static void setMessageMap(ChatListViewActivity activity, ConcurrentHashMap messageMap) {
        activity.messageMap = messageMap;
    }

    public static boolean callShouldShowMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        return activity.shouldShowMessage(message);
    }

    private void initViews() {
        chatRootView = (ChatListViewRelativelayout) findViewById(R.id.messages_chat_list_layout);
        topBarLayout = (RelativeLayout) findViewById(R.id.messages_top_title_layout);
        topBarLayout.setOnTouchListener(this);
        // topBarLayout must be looked up before it is handed to chatRootView.
        chatRootView.setTopBarRelativeLayout(topBarLayout);
        chatRootView.setChatListViewActivity(this);

        stickerLayout = (StickerRelativeLayout) findViewById(R.id.messages_emo_gridview_relative_layout);

        functionPanelLayout = (RelativeLayout) findViewById(R.id.messages_chat_down_maintain_input_left_icon_layout);
        recordPanelLayout = (RelativeLayout) findViewById(R.id.messages_chat_down_maintain_input_voice_edittext_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.footer_sub_layout);
        composerContainer = (RelativeLayout) findViewById(R.id.footer_bar_layout);

        rootLayout = (RelativeLayout) findViewById(R.id.footer_layout);
        setBottomLayoutParams(rootLayout);

        sendButton = (Button) findViewById(R.id.messages_chat_down_maintain_input_right_button1);
        sendButton.setOnClickListener(this);
        sendButton.setOnTouchListener(this);

        chatInput = (ChatEditText) findViewById(R.id.messages_input_edit);
        chatInput.addTextChangedListener(textWatcher);
        chatInput.setOnClickListener(this);
        chatInput.setOnFocusChangeListener(inputFocusListener);

        bottomPanel = (RelativeLayout) findViewById(R.id.messages_bottom_panel_layout);
        bottomPanel.setOnClickListener(this);
        avatarImage = (ImageView) findViewById(R.id.messages_voip_contact_avatar_image1);
        avatarImage.setOnClickListener(this);

        // left button
        leftButton = (Button) findViewById(R.id.messages_chat_down_maintain_input_left_button1);
        leftButton.setOnClickListener(this);
        leftButton.setTag(MSG_TYPE_IMAGE);

        // right button
        rightButton = (Button) findViewById(R.id.messages_chat_down_maintain_input_right_button);
        rightButton.setOnClickListener(this);
        rightButton.setTag(MSG_TYPE_IMAGE);
        titleLeftTextView = (TextView) findViewById(R.id.titleTextLeft22);
        chatTitleTextView = (TextView) findViewById(R.id.messages_chat_down_chat_title_textview1);

        rightMenuLayout = (ClickRightMenuRelativelayout) findViewById(R.id.last_paid_package_layout3);
        rightMenuLayout.setOnClickListener(this);
        rightMenuLayout.setBtn((Button) findViewById(R.id.right_menu_maintain_input_right_button_select));

        // Same view id as the button handed to rightMenuLayout above, so both refer to one view.
        rightMenuButton = (Button) findViewById(R.id.right_menu_maintain_input_right_button_select);
        selectAllButton = (Button) findViewById(R.id.messages_bottom_panel_select_button2);
        selectAllButton.setOnClickListener(this);
        cameraButton = (Button) findViewById(R.id.messages_bottom_panel_camera_button3);
        cameraButton.setOnClickListener(this);

        bottomBar2 = (LinearLayout) findViewById(R.id.messages_bottom_panel_layout2);

        bottomLayout6 = (LinearLayout) findViewById(R.id.footer_sub_layout6);

        deleteLayout = (RelativeLayout) findViewById(R.id.messages_edit_delete_layout);
        deleteLayout.setOnClickListener(this);
        resendLayout = (RelativeLayout) findViewById(R.id.messages_edit_resend_layout);
        resendLayout.setOnClickListener(this);

        countView2 = (TextView) findViewById(R.id.titleTextLeft3);
        countTextView = (TextView) findViewById(R.id.footer_sub_left_0_textview);
        editTitleView = (TextView) findViewById(R.id.messages_chat_edit_top_right_title_textview);
        countView = (TextView) findViewById(R.id.titleTextLeft2);
        offlineTipView = (TextView) findViewById(R.id.conection_status_tv);
        callingTipView = (TextView) findViewById(R.id.titleTextCalling);
        dialingTipView = (TextView) findViewById(R.id.titleTextDialing);

        listView = (XListView) findViewById(R.id.messages_chat_list_listview);
        listView.setXListViewListener(this);
        listView.d();
        listView.setPullLoadEnable(false);
        listView.setOnTouchListener(this);

        // record
        recordingLayout = (RelativeLayout) findViewById(R.id.messages_chat_down_record_layout);
        leftLabel = (TextView) findViewById(R.id.messages_chat_down_maintain_record_left_button3);
        rightLabel = (TextView) findViewById(R.id.messages_chat_down_maintain_record_right_button);
        bottomLayout2 = (RelativeLayout) findViewById(R.id.messages_gloden_layout2);
        bottomLayout2.setOnClickListener(this);
        cancelDownload = (ImageView) findViewById(R.id.cancel_download_image);
        headerImage = (ImageView) findViewById(R.id.header_image);

        emojiPanel.findEmojiIconView();
        packageLayout = (RelativeLayout) findViewById(R.id.last_paid_package_layout4);
        cameraLayout = (RelativeLayout) findViewById(R.id.last_paid_package_layout5);
        additionalBottomLayout = (RelativeLayout) findViewById(R.id.messages_additional_bottom_layout_layout);

        packageNameView = (TextView) findViewById(R.id.last_paid_package_name);
        packagePriceView = (TextView) findViewById(R.id.last_paid_package_price);
        // buy
        bottomPanelLayout = (RelativeLayout) findViewById(R.id.messages_chat_edit_top_right_title_layout2);
        bottomBarLayout2 = (RelativeLayout) findViewById(R.id.submit_layout2);
        bottomPanelLayout.setOnClickListener(this);
        bottomBarLayout2.setOnClickListener(this);
        addContactLayout = (RelativeLayout) findViewById(R.id.messages_more_top_10_1);
        contactButton = (Button) findViewById(R.id.messages_bottom_panel_file_button1);
        contactButton.setOnClickListener(this);

        stickerLayout.setmChatListViewActivity(this);

        leftBottomBar = (ChatBottomBtnRelativelayout) findViewById(R.id.common_empty_view);
        chatBottomCenter = (ChatBottomBtnRelativelayout) findViewById(R.id.messages_chat_list_header_layout);
        bottomBar = (ChatBottomBtnRelativelayout) findViewById(R.id.edit_nickname_back_ll);

        lockLayout = (ChatLockLinearLayout) findViewById(R.id.chat_lock_layout);
        // The wrapper layouts get their buttons only after all three buttons are looked up above.
        // Moving these calls earlier would pass null.
        leftBottomBar.setBtn(leftButton);
        chatBottomCenter.setBtn(rightButton);
        bottomBar.setBtn(sendButton);

        lockLayout.setImageView(avatarImage);

        // Runs after every view field is assigned.
        readScreenSize();
        setupLayoutListener();
    }

    public static void setKeyboardShown(ChatListViewActivity activity, boolean keyboardShown) {
        activity.keyboardShown = keyboardShown;
    }

    public static void callUpdateLockState(ChatListViewActivity activity) {
        activity.updateLockState();
    }

    public static void setPackageDialog(ChatListViewActivity activity, MessageDialog dialog) {
        activity.packageDialog = dialog;
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            // Expects a matching earlier bindCoreService. serviceConnection stays set after
            // unbinding, so this check only skips the case where createCoreConnection never ran.
            unbindService(serviceConnection);
        }

    }

    public static void setLoadCount(ChatListViewActivity activity, int loadCount) {
        activity.loadCount = loadCount;
    }

    private void bindCoreService() {
        if (pendingIntent != null && serviceConnection != null) {
            // BIND_AUTO_CREATE starts CMCoreService if it is not running. onServiceConnected
            // arrives later on the main thread, so coreServiceConnection is still unset right
            // after this call.
            bindService(pendingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void setPendingCount(ChatListViewActivity activity, int pendingCount) {
        activity.pendingCount = pendingCount;
    }

    public static void setCanLoadMore(ChatListViewActivity activity, boolean canLoadMore) {
        activity.canLoadMore = canLoadMore;
    }

    public static void setLoadingMore(ChatListViewActivity activity, boolean isLoadingMore) {
        activity.isLoadingMore = isLoadingMore;
    }

    public static void setFirstLoad(ChatListViewActivity activity, boolean firstLoad) {
        activity.firstLoad = firstLoad;
    }

    public static void setChatTask(ChatListViewActivity activity, ChatTask chatTask) {
        activity.chatTask = chatTask;
    }

    public static void callAddMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        activity.addMessage(message);
    }

    public static void callUpdateMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        activity.updateMessage(message);
    }

    public static void callDeleteMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        activity.deleteMessage(message);
    }

    public static boolean callCheckBriveToCallplan(ChatListViewActivity activity) {
        return activity.checkBriveToCallplan();
    }

    public static void callOnAttachClicked(ChatListViewActivity activity) {
        activity.onAttachClicked();
    }

    public static void callClickCamera(ChatListViewActivity activity) {
        activity.clickCamera();
    }

    public static void callOnEmojiClicked(ChatListViewActivity activity) {
        activity.onEmojiClicked();
    }

    public static ChatListAdapter getChatAdapter(ChatListViewActivity activity) {
        return activity.chatAdapter;
    }

    public static void callOnMenuItemSelected(ChatListViewActivity activity, int item) {
        activity.onMenuItemSelected(item);
    }
}
