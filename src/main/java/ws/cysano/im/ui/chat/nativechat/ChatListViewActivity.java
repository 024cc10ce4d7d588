package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.list.ChatListAdapter;
import audio.AudioPlayer;
import app.core3.ChatGroupCallback;
import app.chat2.CallDurationTimer;
import chatview.ChatViewController;
import app.chat.view.ChatViewState;
import app.chat.view.MessageIdHolder;
import app.contact.ContactList;
import app.dialog2.MessageDialog;
import drafts.ChatDraft;
import app.chat2.FileProgressHandler;
import app.chat5.ChatHistoryController;
import app.util.LoadingDialog;
import ws.cysano.im.ui.chat.nativechat.LocationMapFetcher;
import app.storage.MediaPathBuilder;
import app.data.NumberInfo;
import sticker.PhotoLoader;
import app.chat.view.ChatPopupHelper;
import app.profile.UserProfile;
import app.chatnumber.ChatNumberPromo;
import resolve.NameResolveThread;
import app.core2.AppSession;
import app.transfer.UploadManager;
import app.transfer.UploadTask;
import app.voicemail.VoicePlayer;
import voice.VoiceRecorder;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.broadcast.ChatListViewActivityBroadcastReceiver;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatBottomBtnRelativelayout;
import ws.cysano.im.ui.view.ChatLockLinearLayout;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

/**
 * The activity acts as its own listener for clicks, touches, list item clicks, gestures, list
 * refresh and chat group callbacks. Registering it in any of those roles routes the events here.
 */
public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {
    /**
     * These static finals have no initializer here, so Java requires each to be assigned exactly
     * once during class initialization.
     */
    public static final String TAG;
    public static int initUnreadBanner;
    public static int pendingSendCount;
    /**
     * The static fields are shared by every instance of this activity and outlive any one of them.
     * A second chat screen sees and changes the same draft list, current draft, unsent map and id
     * sets.
     */
    public static List chatDraftMsgList;
    public static ChatDraft currentDraft;
    public static final String EXTRA_FRIEND_KEY;
    public static final Integer MSG_TYPE_TEXT;
    public static final Integer MSG_TYPE_IMAGE;
    public static final Integer MSG_TYPE_AUDIO;
    /**
     * This map and the sets below are raw types, so the compiler checks no element type. Every
     * read must cast, and a wrong element type shows up only at that cast.
     */
    public static HashMap unSentMessages;
    public static HashSet selectedIds;
    public static HashSet failedMessageIds;
    public static final Integer DEFAULT_MSG_TYPE;
    public MediaPathBuilder mediaPathBuilder;
    public VoicePlayer voicePlayer;
    public MessageDialog packageDialog;
    public ListView messageListView;
    public ChatListViewActivityBroadcastReceiver broadcastReceiver;
    public TextView emptyHintView;
    public RelativeLayout composerContainer;
    public GestureDetector gestureDetector;
    public boolean defaultVisibility;
    public ChatDraft chatDraft;
    public int chatType;
    public IClientInstanceBase clientInstance;
    public AlertDialog alertDialog;
    public String filePath;
    public IWalkieTalkieInstance walkieTalkieInstance;
    public int lockLevel;
    public StickerRelativeLayout stickerLayout;
    public RelativeLayout groupBarLayout;
    public Intent launchIntent;
    public RelativeLayout attachPanelLayout;
    public RelativeLayout emojiBarLayout;
    public String imagePath;
    public RelativeLayout recordPanelLayout;
    public RelativeLayout functionPanelLayout;
    public ScaleGestureDetector scaleDetector;
    public String audioPath;
    public RelativeLayout cameraIcon;
    public Button cancelDownloadButton;
    public String key;
    public RelativeLayout callLayout;
    public int selectedCount;
    public TextView countTextView;
    public ChatEditText inputEditText;
    public long friendId;
    public RelativeLayout selectFileLayout;
    public RelativeLayout fileDeleteLayout;
    public Button sendButton;
    public int messageIndex;
    public TextView callInfoText;
    public XListView listView;
    public long chatGroupId;
    public ImageView avatarView;
    public ChatListAdapter messageListAdapter;
    public long currentUserId;
    public UserProfile userProfile;
    public ISessionInstance sessionInstance;
    public long lastActiveTime;
    public String contactName;
    public View footerView;
    public UploadTask currentMessageTask;
    public RelativeLayout footerLayout;
    public String callerPhone;
    public View.OnLayoutChangeListener layoutChangeListener;
    public boolean isAutoScroll;
    public Timer refreshTimer;
    public ChatBottomBtnRelativelayout chatBottomLeft;
    public ServiceConnection serviceConnection;
    public RelativeLayout advancedLayout;
    public LoadingDialog loadingDialog;
    public ChatBottomBtnRelativelayout chatBottomCenter;
    public Intent serviceIntent;
    public TextView busyTipView;
    public int currentPage;
    public ChatBottomBtnRelativelayout chatBottomRight;
    public CMCoreService.NotifierBinder coreServiceBinder;
    public TextView callingTipView;
    public ChatLockLinearLayout lockLayout;
    public TextView offlineTipView;
    public RelativeLayout fileLayout;
    public ChatGroupMessage currentGroupMessage;
    public TextView dialingTipView;
    public String focusText;
    public TextView chatTitleView;
    public ChatListViewRelativelayout mediaDetailLayout;
    public TextView hintView;
    public RelativeLayout contactLayout;
    public MyClientInstCallback clientInstCallback;
    public ISessionCallback sessionCallback;
    public TextView subtitleView;
    public ImageView expressionIconView;
    public Jucore jucore;
    public ChatViewController chatViewController;
    public ImageView chatLockIcon;
    public Button cameraButton;
    public String attachText;
    public boolean inputDisabled;
    public RelativeLayout albumShareLayout;
    public Button rightButton;
    public String chatName;
    public RelativeLayout deleteLayout;
    public TextView countView;
    public String chatNickname;
    public ImageView contactLockIcon;
    public RelativeLayout forwardLayout;
    public TextView topTipView;
    public String groupName;
    public ImageView chatUserIcon;
    public RelativeLayout noteLayout;
    public TextView statusView;
    public String playingPath;
    public String lastKey;
    public TextView fileEmptyHintView;
    public int expireMinutes;
    public String currentKey;
    /**
     * This is a boxed Long and may be null, unlike the primitive chatGroupId. Unboxing it while
     * null throws a NullPointerException.
     */
    public Long groupId;
    public RelativeLayout copyLayout;
    public Friend friend;
    public ContactList contactList;
    public NumberInfo numberInfo;
    public RelativeLayout imageMenuLayout;
    public Button selectAllButton;
    /**
     * ConcurrentHashMap rejects null keys and null values with a NullPointerException. It can be
     * read and written from several threads without an outside lock.
     */
    public ConcurrentHashMap pendingMessages;
    public ChatHistoryController historyController;
    public RelativeLayout textMenuLayout;
    public Button deleteButton;
    public TextView groupTitleView;
    public RelativeLayout recordingLayout;
    public RelativeLayout cancelLayout;
    public ClickRightMenuRelativelayout rightMenuLayout;
    public TextView emptyTipView;
    public RelativeLayout recordLayout;
    public RelativeLayout emojiLayout;
    public Button forwardButton;
    public RelativeLayout callingLayout;
    public RelativeLayout cameraLayout;
    public RelativeLayout rootLayout;
    public LinearLayout bottomButtonBar;
    public TextView nameTextView;
    public RelativeLayout containerLayout;
    public RelativeLayout globalLockHintLayout;
    public RelativeLayout groupLayout;
    public TextView groupMemberView;
    public long groupOwnerId;
    public RelativeLayout emptyLayout;
    public LinearLayout sendLayout;
    public String[] menuItems;
    public LinearLayout.LayoutParams bottomLayoutParams;
    public RelativeLayout backLayout;
    public NameResolveThread nameResolveThread;
    public Uri photoUri;
    public LinearLayout.LayoutParams bottomLayoutParams2;
    public ImageView headerImage;
    public Callplan callPlan;
    public int minItemHeight;
    public RelativeLayout attachIconView;
    public PhoneBean phoneBean;
    public int maxItemHeight;
    public ImageView avatarImage;
    public ChatRefreshTimerTask refreshTimerTask;
    public ImageView groupAvatarImage;
    public KexinApp app;
    public RelativeLayout inputBarLayout;
    public RelativeLayout callBarLayout;
    public ImageView clearChatIcon;
    public RelativeLayout contactIconView;
    public Button selectButton;
    public ChatGroup chatGroup;
    public RelativeLayout titleBackLayout;
    public TextView titleTipView;
    public int chatFlags;
    public boolean isHide;
    public String pendingKey;
    public String friendName;
    public VoiceRecorder voiceRecorder;
    public int friendType;
    public String draftText;
    public LocationMapFetcher locationFetcher;
    public CallDurationTimer callDurationTimer;
    public long lastReadTime;
    /**
     * Both page sizes start at 10. They are separate fields, so changing one leaves the other as
     * it is.
     */
    public int pageSizeDefault = 10;
    public int pageSizeFallback = 10;
    /**
     * The explicit null initializers match Java's default for reference fields. They run in
     * declaration order after the superclass constructor.
     */
    public PopupWindow popupWindow = null;
    public PopupWindow menuPopupWindow = null;
    public PopupWindow popupEmoji = null;
    public PopupWindow popupSticker = null;
    public FileProgressHandler fileProgressHandler = null;
    /**
     * This field is separate from isAutoScroll, which has no initializer and so starts false.
     */
    public boolean autoScroll = true;
    public ChatInputAutoSaveListener inputAutoSaveListener = null;
    public ChatPopupHelper popupHelper = null;
    /**
     * Each activity instance gets its own messenger, upload manager, id holder and view state.
     * None of these are shared the way the static fields are.
     */
    public ChatKeyMessenger keyMessenger = new ChatKeyMessenger();
    public UploadManager uploadManager = new UploadManager();
    /**
     * This starts true before any page has been loaded.
     */
    public boolean isLoadingMore = true;
    public boolean keyboardShown = false;
    /**
     * This starts at -1, which no measured height can take, rather than 0.
     */
    public int keyboardHeight = -1;
    public int unreadCount = 0;
    public MessageIdHolder messageIdHolder = new MessageIdHolder();
    public ChatViewState chatViewState = new ChatViewState();
    public boolean isReceiveText = false;
    /**
     * These initializers run inside the constructor, before Android attaches a Context to the
     * activity. So PhotoLoader, ChatNumberPromo and AppSession may keep the reference, but must
     * not use it as a Context until onCreate.
     */
    public PhotoLoader photoLoader = new PhotoLoader(this);
    public boolean callPlanValid = true;
    public boolean isGroupChat = false;
    public ChatNumberPromo chatNumberPromo = new ChatNumberPromo(this);
    public AudioPlayer audioPlayer = null;
    public AppSession appSession = new AppSession(this);
    public String playingTextId = "";
    public boolean autoPlay = true;
    public boolean isFirstFocus = true;
    /**
     * isFirstLoad starts true and isFirstLoaded starts false. These are two independent flags.
     */
    public boolean isFirstLoad = true;
    public boolean isVisible = true;
    public boolean skipCheck = false;
    public File cameraFile = null;
    public boolean isFirstLoaded = false;
}
