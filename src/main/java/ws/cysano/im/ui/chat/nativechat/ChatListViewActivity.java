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
import app.voice.VoiceRecorder;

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

import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import app.db2.ChatGroupMessageTable;
import header.HeaderUpdater;
import app.chat.support.ChatInputAutoSaveListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import notifier.MessageChangeNotifier;
import app.chat.MessageStatusViews;
import app.util.CMTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import app.chat.support.DateUtils2;
import app.chat.toolbar.ButtonStyler;
import util.LogTracer;
import app.util.PhoneSmsUtil;
import android.widget.CheckBox;
import org.json.JSONException;
import org.json.JSONObject;
import app.chat4.ChatFileRenameDialog;
import app.chat4.ChatListViewHelper;
import app.chat.group.ChatGroupHelper;
import app.chat.groupmessage.GroupMessageUtils;
import app.guide2.GuideKeys;
import app.chatmsg.GroupMessageLock;
import app.chat.BriveToDialogs;
import app.permission.PermissionCallback;
import app.chat.support.PromptHelper;
import app.resources.ResourceIds2;
import app.chat3.SendMsgUtil;
import sync.ChatMediaLoader;
import sync.ChatSyncUtil;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.solrarex.BriveToMessageSender;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.group.GroupRequestActivity;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import app.analytics.Analytics;
import app.alerts.PremiumCloudFlow;
import app.chat.manager.ChatManager;
import app.chat.media.ChatMediaHelper;
import app.chat.support.ChatInputFocusListener;
import app.chat.task.ChatTask;
import app.chat.timers.ChatRefreshTimerTask;
import app.chat.toolbar.ChatEmojiPanel;
import app.permission.PermissionManager;
import app.util.FileUtils;
import ws.cysano.im.ui.chat.AddPhotoActivity;
import android.Manifest;
import android.util.Log;
import app.chatlist.ChatListUpdater;
import app.chat.support.ChatBackgroundHelper;
import app.chat.view.ChatMessageSender;
import app.db2.CallPlanDao;
import app.db2.SettingDao;
import app.groupmsg.GroupMessageUtil;
import chat.readdelete.ReadDeleteTracker;
import res.Drawables;
import resources.Ids;
import resources.Strings;
import app.chat.timers.MessageTimeoutTask;
import app.util.DateUtil;
import app.walkie.WalkieTalkieManager;
import app.walkie.WalkieTalkieRequest;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;
import ws.cysano.im.ui.chat.AddVideoActivity;
import ws.cysano.im.ui.chat.ChooseChatContactsActivity;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.record.RecordSendActivity;
import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import app.db2.ChatGroupTableOperation;
import app.chat.list.ChatItemViews;
import app.chat.model.ChatGroupMessageList;
import app.chat.tools.ChatTool;
import app.chat.view.AudioRouteHelper;
import app.telvivex.TelviVexSync;
import app.analytics.Analytics2;
import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;
import app.product.PaySubsHelper;
import app.resources.ResourceIds;
import resources.StringIds;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.map.GoogleMapV2RouteActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.private_document.SyveViaSelectFileActivity;
import android.view.MotionEvent;
import app.locale.ActivateCodeSettings;
import app.chat.list.LabelListAdapter;
import analytics.ActivityAnalytics;
import analytics.EventAnalytics;
import app.db2.AlbumDataTable;
import app.sticker.CacheFileUtil;
import popup.PopupController;
import syvevia.DocUtils;
import record.RecordController;
import resources.DrawableIds;
import resources.ViewIds;
import app.chat.support.ChatBackgroundHelper;
import app.chat.support.ChatGroupNameUtil;
import app.chat.support.SearchHighlightUtil;
import app.chat.support.PromptHelper;
import app.transfer.MessageSender;
import app.core.common.util.LogUtil;
import util.SmsUtil;
import voice.RecordingState;
import app.chat.view.ChatViewState;
import app.chatlist.ChatListUpdater;
import java.util.Date;
import java.util.TimerTask;
import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateTrialPackageSendOrReceiveNUpgradeActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateTrialPackageUpgradeActivity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import chatbar.ChatRefresher;
import chatstate.ChatStateStore;
import app.chat.toolbar.ChatLayoutHelper;
import app.contact.Contact;
import app.chat.view2.UnreadMessageHighlighter;
import app.dialog2.TitleBarHelper;
import search.MessageLocator;
import share.PhoneTextExtractor;
import share.ShareMessageSender;
import app.sticker.VideoThumbnailTask;
import app.chat.view.ChatBubbleStyler;
import voice.VoiceRecordState;
import ws.cysano.im.R;
import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;
import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;
import app.chat.view.ChatMessageActions;
import app.chat.view2.VisibleMessageFinder;
import app.chat3.CircleSystemMessageHelper;
import app.chat3.MsgIdUtil;
import app.notify.NotificationHelper;
import app.resources.ResourceIds3;
import app.util.AppStateUtil;
import android.text.Selection;
import android.text.SpannableString;
import android.view.ViewGroup;
import app.chat.support.SearchHighlightUtil;
import app.db2.CircleMemberDao;
import app.db2.HiddenContactDao2;
import app.db2.HiddenContactDao;
import app.locale.TrialMessageLimiter;
import app.sticker.ChatBackgroundTask;
import app.video.VideoUtil;
import app.solrarex.PhoneNumberUtil;
import androidx.core.graphics.Insets;
import chatmessages.MessageCleaner;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import phone.number.PhoneNumberFormatUtil;
import android.content.ClipData;
import android.widget.Toast;
import app.chat.support.PhotoUtil;
import app.util.FormatUtil;
import util.Tracer;
import app.util.PackageUtil;
import app.premium.FeatureGate;
import app.core3.ScreenLockManager;
import app.sticker.SendPhotosTask;
import app.db2.ChatSettingsDao;
import app.db2.CircleDao;
import app.db2.FriendDao;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import call.alert.CallPlusManager;
import app.secretary.SecretaryAlarms;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.gift.GiftChooseActivity;
import ws.cysano.im.ui.group.GroupAddFriendToMixChatGroupActivity;
import ws.cysano.im.ui.group.GroupDetailActivity;
import ws.cysano.im.ui.notification_set.CircleNotifyActivity;
import ws.cysano.im.ui.others.help.FriendTipsTricksActivity;
import ws.cysano.im.ui.others.help.PhoneNumberTipsTricksActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberDetailsActivity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Window;
import app.alerts.CloudAlertManager;
import imageloader.ImageLoader;
import app.chat.support.ScreenAdapter;
import app.resources.ArrayIds;
import app.resources.ResourceIdsGroupG;
import chatmessages.ChatGroupMigrator;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import app.db2.AppPreferences;
import app.util.FileUtils2;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;
import app.alerts.FeatureStatusBuilder;
import app.config.AppPaths;
import app.locale.IdentityVerificationHelper;
import app.resources.DimenRes;
import app.voicemail.TransactionMessage;
import app.voicemail2.VoiceMailDownloader;
import app.chat.BriveToCallHelper;
import app.chatassist.ChatAssistant;
import app.callforward.PhoneNumberHelper;
import app.resources.ColorRes;
import task.BackgroundTask;
import app.util.ServicePermissionChecker;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;

/**
 * The activity acts as its own listener for clicks, touches, list item clicks, gestures, list
 * refresh and chat group callbacks. Registering it in any of those roles routes the events here.
 *
 * Chat screen activity. One instance listens for clicks, touches, list items, gestures, list
 * refresh and chat group callbacks. The row buttons share buttonClickListener, which dispatches on
 * the clicked view's id.
 *
 * Screen for one chat conversation. It is its own listener for clicks, touches, list items,
 * gestures, list pull events and chat group callbacks. The many public static get, set and call
 * helpers add no logic. They only forward to the fields and methods of the instance they are
 * given, so collaborating classes can reach private members.
 *
 * Chat screen for one conversation. It handles input panels, permission-gated attachment pickers,
 * message deletion and the virtual-number status. Many fields are public and reached through the
 * static bridges below.
 *
 * Chat screen for one conversation; it receives every picker, camera and settings result through
 * onActivityResult and drives list refreshes by posting numbered messages to messageHandler.
 *
 * Chat screen for one conversation. It routes every click through one id switch, and the chat type
 * decides which checks apply: 0 is one-to-one, 3 a circle, 9 an exchange number and 10 a virtual
 * number.
 *
 * Screen that lists the messages of one chat group and hosts the long-press menus for them. The
 * activity is its own click, touch, item-click, gesture and list-refresh listener, and it also
 * receives group callbacks.
 *
 * 聊天页面
 */
public class ChatListViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, XListView.IXListViewListener, ChatGroupCallback {
    /** Logging tag */
    public static final String TAG = "ChatListViewActivity";
    public static int initUnreadBanner;
    public static int pendingSendCount;
    /**
     * The static fields are shared by every instance of this activity and outlive any one of them.
     * A second chat screen sees and changes the same draft list, current draft, unsent map and id
     * sets.
     */
    public static List chatDraftMsgList;
    public static ChatDraft currentDraft;
    public static final String EXTRA_FRIEND_KEY = ChatListViewActivity.class.getName() + ".username";
    /**
     * These types are for callPlusView, and not for real message types
     */
    public static final Integer MSG_TYPE_TEXT = 1;
    public static final Integer MSG_TYPE_IMAGE = 0;
    public static final Integer MSG_TYPE_AUDIO = 2;
    /**
     * This map and the sets below are raw types, so the compiler checks no element type. Every
     * read must cast, and a wrong element type shows up only at that cast.
     */
    public static HashMap unSentMessages;
    public static HashSet selectedIds = new HashSet<>();
    public static HashSet failedMessageIds = new HashSet<>();
    public static final Integer DEFAULT_MSG_TYPE = 0;
    public MediaPathBuilder mediaPathBuilder;
    public VoicePlayer voicePlayer = null;
    public MessageDialog packageDialog;
    public ListView messageListView;
    // ===== 监听器 =====
    public ChatListViewActivityBroadcastReceiver broadcastReceiver;
    public TextView emptyHintView;
    public RelativeLayout composerContainer;
    public GestureDetector gestureDetector;
    public boolean defaultVisibility;
    public ChatDraft chatDraft;
    public int chatType;// 当前聊天类型
    public IClientInstanceBase clientInstance;
    public AlertDialog alertDialog;
    public String filePath;
    public IWalkieTalkieInstance walkieTalkieInstance;
    public int lockLevel;
    public StickerRelativeLayout stickerLayout;                    /* Emoticon package */
    public RelativeLayout groupBarLayout;
    public Intent launchIntent;// 启动当前Activity的Intent携带的参数
    public RelativeLayout attachPanelLayout;
    public RelativeLayout emojiBarLayout;
    public String imagePath;
    public RelativeLayout recordPanelLayout;
    public RelativeLayout functionPanelLayout;
    public ScaleGestureDetector scaleDetector;
    public String audioPath;
    public ImageView cameraIcon;
    public Button cancelDownloadButton;
    public String key;
    public RelativeLayout callLayout;
    public int selectedCount;
    public TextView countTextView;
    public ChatEditText inputEditText;//文字输入框
    public long friendId;
    public RelativeLayout selectFileLayout;
    public RelativeLayout fileDeleteLayout;
    public Button sendButton;
    public int messageIndex;
    public TextView callInfoText;
    public XListView listView;//内容显示列表
    public long chatGroupId;
    public ImageView avatarView;//头像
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
    public boolean isAutoScroll = true;
    public Timer refreshTimer;
    public ChatBottomBtnRelativelayout chatBottomLeft;
    public ServiceConnection serviceConnection;
    public RelativeLayout advancedLayout;
    public LoadingDialog loadingDialog = null;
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
    public ChatGroupMessage currentGroupMessage;  //当前的消息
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
    public RelativeLayout albumShareLayout;//相册
    public Button rightButton;
	public String chatName;// 可能直接为手机号码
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
    public String passwordShareType;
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
     * Holds the currently selected messages, keyed by message id, as taken from the adapter.
     */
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
    public RelativeLayout rootLayout;//总布局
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
    public PhoneBean phoneBean;//Virtual number information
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
     * This field is separate from isAutoScroll.
     */
    public boolean autoScroll = true;
    public ChatInputAutoSaveListener inputAutoSaveListener = new ChatInputAutoSaveListener(this);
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
    /**
     * -1 until the first inset dispatch. After that it is 0 while the keyboard is hidden.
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
    public PhotoLoader photoLoader = new PhotoLoader(this, 0);
    public boolean callPlanValid = true;
    public boolean isGroupChat = false;
    public ChatNumberPromo chatNumberPromo = new ChatNumberPromo(this);
    public AudioPlayer audioPlayer = null;
    public AppSession appSession = new AppSession(this);
    public String playingTextId = "";
    /**
     * Cleared by message 12 for a voice message that has no duration yet.
     */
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
    public static MediaPathBuilder pendingEvent;
    /**
     * Maps a Long message id to an Integer that message 47 lowers by 5 when it is above 5. Being
     * static, it is shared by all instances.
     */
    /**
     * These static collections are shared by every instance of this screen and outlive it, so
     * entries stay after the activity is destroyed.
     */
    public static HashMap deleteOnReadMsgIds = new HashMap<>();
    public AppSession accountManager;
    public ListView chatListView;
    public boolean emojiVisible;
    public MediaPathBuilder mCurrentPhotoPath;
    public String aliasName;
    public IWalkieTalkieInstance walkieTalkie;
    public View rootView;
    public RelativeLayout bottomPanel;
    public String albumType;
    public CMCoreService.NotifierBinder coreServiceConnection;// 服务连接
    public TextView copyTextView;
    public String mPhotoPath;
    public TextView leftLabel;
    public ChatPopupHelper adjustComposerForKeyboard;
    public int accountId;
    public TextView rightLabel;
    public LinearLayout bottomBar2;
    public TextView countView2;
    public RelativeLayout toolsLayout;
    public RelativeLayout attachLayout;
    public LinearLayout inputBar;
    public String[] emojiCodes;
    public UserProfile chatBlockChecker;
    public ImageView lockIconView;
    public LocationMapFetcher contactInfo = null;
    /**
     * Starts at 10 and grows by 10 each time message 41 loads another page.
     */
    /**
     * Count passed to loadMessageList. It starts at 10 and grows as messages are sent, downloaded
     * or added by group updates.
     */
    /**
     * Count of messages shown. It starts at 10, and every delete from a long-press menu lowers it
     * by one, so two deletes leave 8.
     */
    public int pageSize2 = 10;
	// saved bottomMargin of the bottom layout, restored in restoreBottomLayout()
    /**
     * Bottom margin restored to rootLayout whenever the keyboard is hidden.
     */
    public int savedBottomMargin = 0;
	// 语音播放变量
    // Model
    public ChatViewState currentVoice = new ChatViewState();
    public MessageIdHolder currentMessageHolder = new MessageIdHolder();
    public ChatInputAutoSaveListener controller = new ChatInputAutoSaveListener(this);
    /**
     * Set by message 44 and read by message 37.
     */
    public boolean isInitialized = false;
    /**
     * Holds the last keyword read by message 37, and starts empty.
     */
    public String searchText2 = "";
    /**
     * Cleared at the end of message 41.
     */
    public boolean isLoading = false;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity. Every
     * case touches views, so messages must be handled on that thread.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            // Only case 9 uses this counter. It is reset with every message.
            int total = 0;
            // Codes without a case, and cases that break, end with no effect.
            switch (what) {
                case 1:
                    {
                        ChatListViewActivity.this.bottomPanel.setVisibility(View.GONE);
                        ChatListViewActivity.this.rightMenuLayout.setVisibility(View.GONE);
                        ChatListViewActivity.this.bottomBar2.setVisibility(View.GONE);
                        deleteIconView.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                        leftButton.setVisibility(View.VISIBLE);
                        ChatListViewActivity.setTopBarVisible(ChatListViewActivity.this, false);
                        // chatType 9 swaps the bottom layout for the record panel. Every other
                        // type shows the bottom layout and hides the record panel.
                        if (9 != chatType) {
                            bottomLayout.setVisibility(View.VISIBLE);
                            recordPanelLayout.setVisibility(View.GONE);
                        } else {
                            bottomLayout.setVisibility(View.GONE);
                            recordPanelLayout.setVisibility(View.VISIBLE);
                        }
                        // Leaving select mode resets the select-all state with zero counts.
                        ChatListViewActivity.this.updateSelectAll(0, 0);
                        return;
                    }
                case 2:
                    // This is the reverse of case 1: send and compose controls are hidden and the
                    // selection bars and menu are shown.
                    sendButton.setVisibility(View.GONE);
                    leftButton.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    recordPanelLayout.setVisibility(View.GONE);
                    ChatListViewActivity.this.bottomPanel.setVisibility(View.VISIBLE);
                    ChatListViewActivity.this.rightMenuLayout.setVisibility(View.VISIBLE);
                    deleteIconView.setVisibility(View.VISIBLE);
                    ChatListViewActivity.setTopBarVisible(ChatListViewActivity.this, true);
                    ChatListViewActivity.this.bottomBar2.setVisibility(View.VISIBLE);
                    ChatListViewActivity.hideLockHint(ChatListViewActivity.this);
                    return;
                case 3:
                    {
                        Object obj = message.obj;
                        // A null obj means there is no message id, and nothing is changed.
                        if (obj == null) {
                            break;
                        }
                        Long messageId = (Long) obj;
                        long longValue = messageId;
                        // The message state is written to the database as -1 before the in-memory
                        // list is changed and listeners are notified, so a reload triggered by the
                        // notification sees the new state.
                        ChatGroupMessageTable.updateReadFlagMultiple(ChatListViewActivity.this, longValue, -1);
                        ChatListViewActivity.applyDeleteResult(ChatListViewActivity.this, -1, longValue);
                        MessageChangeNotifier.notifyMessageChanged(ChatListViewActivity.this.chatGroupId, messageId,
                                ChatListViewActivity.this.chatType);
                        ChatListViewActivity.updateCounts(ChatListViewActivity.this);
                        return;
                    }
                case 8:
                    {
                        // chatType 9 has only a record counter, while other types reset both the
                        // all and selected counters.
                        if (9 == chatType) {
                            countTextView.setText("(0)");
                        } else {
                            countView.setText("(0)");
                            countView2.setText("(0)");
                        }
                        ChatListViewActivity.this.updateSelectAll(0, 0);
                        ChatListViewActivity.updateCounts(ChatListViewActivity.this);
                        return;
                    }
                case 9:
                    {
                        selectedMessages = chatAdapter.getSelectedItems();
                        int eligible = 0;
                        for (Iterator iterator = ((AbstractMap) selectedMessages)
                                .keySet().iterator(); iterator.hasNext();) {
                            Long messageId = (Long) iterator.next();
                            // Map entries whose value is null are skipped, so they count toward
                            // neither total nor eligible.
                            ChatGroupMessage selected = (ChatGroupMessage) selectedMessages.get(messageId);
                            if (selected != null) {
                                total++;
                                int isSelf = selected.isSelf;
                                // Only messages that pass the type, lock-level and remote-deletion checks below are counted as eligible
                                countable: {
                                    // An own message (isSelf 1) is eligible unless its type is 61
                                    // or 6. Another's message (isSelf 0) is eligible only with
                                    // lockLevel 3, a type outside 17, 61, 104, 6 and 102, and
                                    // isDeleteFromRemote not 10 or 11. Any other isSelf value is
                                    // never eligible. For example, two own type-1 messages plus
                                    // one other's message at lockLevel 2 give total 3 and eligible
                                    // 2.
                                    if (isSelf == 1) {
                                        int messageType = selected.messageType;
                                        if (61 != messageType && 6 != messageType) {
                                            break countable;
                                        }
                                    }
                                    if (isSelf != 0 || 3 != selected.lockLevel) {
                                        // This continue skips the eligible++ below, because it
                                        // continues the outer for loop rather than leaving the
                                        // labeled block.
                                        continue;
                                    }
                                    int messageType = selected.messageType;
                                    if (17 == messageType || 61 == messageType) {
                                        continue;
                                    }
                                    int isDeleteFromRemote = selected.isDeleteFromRemote;
                                    if (10 == isDeleteFromRemote || 11 == isDeleteFromRemote || 104 == messageType
                                            || 6 == messageType || 102 == messageType) {
                                        continue;
                                    }
                                }
                                eligible++;
                            }
                        }
                        ChatListViewActivity.this.updateSelectAll(total, eligible);
                        // chatType 9 shows only the total. Other types show the total and the
                        // eligible count side by side.
                        if (9 == chatType) {
                            countTextView.setText("(" + total + ")");
                            return;
                        }
                        countView.setText("(" + total + ")");
                        countView2.setText("(" + eligible + ")");
                        return;
                    }
                case 10:
                    {
                        XListView view = ChatListViewActivity.this.listView;
                        if (view != null) {
                            view.setPullRefreshEnable(false);
                            return;
                        }
                        break;
                    }
                case 11:
                    refreshListView();
                    return;
                case 12:
                    {
                        ChatGroupMessage receivedMessage = (ChatGroupMessage) message.obj;
                        if (receivedMessage != null && chatAdapter != null) {
                            int popFlag = message.arg1;
                            // If every row was selected, select-all is cleared first, because the
                            // message added next would not be covered by that selection.
                            if (chatAdapter.isSelectMode()
                                    && chatAdapter.isAllSelected()) {
                                chatAdapter.setAllSelected(false);
                                sendButton.setText(StringIds.selectAll);
                                autoScroll = true;
                            }
                            appendMessage(receivedMessage);
                            if (18 == receivedMessage.messageType) {
                                int requestSaveFlag = receivedMessage.requestSaveFlag;
                                if (requestSaveFlag == 0 || 10 == requestSaveFlag) {
                                    DownloadAdapter dl = (DownloadAdapter) message.getData()
                                            .getSerializable("downloadAdapter");
                                    // Without a downloadAdapter the whole case stops here, so the
                                    // downloadProgress entry and the popFlag 2 and 10 handling
                                    // below are also skipped for this message.
                                    if (dl == null) {
                                        break;
                                    }
                                    if (!ChatViewState.pendingReset) {
                                        // Every branch queues the voice download. Auto-play is
                                        // turned off only when no reset is pending, popFlag is 0
                                        // and the duration is still 0.
                                        if (popFlag == 0 && 0L == receivedMessage.fileTimeDuration) {
                                            dl.addVoiceTaskToDownloadTaskOnReceive();
                                            ChatListViewActivity.this.autoPlay = false;
                                        } else {
                                            dl.addVoiceTaskToDownloadTaskOnReceive();
                                        }
                                    } else {
                                        dl.addVoiceTaskToDownloadTaskOnReceive();
                                    }
                                }
                            }
                            // A progress of 0 is seeded only when requestSaveFlag is exactly 0. A
                            // value of 10 queues the download above but gets no entry here.
                            if (receivedMessage.requestSaveFlag == 0) {
                                chatAdapter.downloadProgress
                                        .put(receivedMessage.id, 0);
                            }
                            // popFlag 2 reloads the whole chat and the member count, and popFlag
                            // 10 rechecks unread state. Both run after the message has been
                            // applied.
                            if (popFlag == 2) {
                                ChatListViewActivity.this.initChatContent();
                                ChatListViewActivity.this.updateMemberCount();
                            }
                            if (10 == popFlag) {
                                ChatListViewActivity.checkUnreadFlag(ChatListViewActivity.this);
                                return;
                            }
                        }
                        break;
                    }
                case 13:
                    ChatListViewActivity.this.finish();
                    return;
                case 14:
                    // Each tip view is checked for null on its own, so a missing view does not
                    // stop the others from updating. Nothing changes once the activity is
                    // finishing.
                    if (!ChatListViewActivity.this.isFinishing()) {
                        View view = ChatListViewActivity.this.dialingTipView;
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        View view1 = ChatListViewActivity.this.callingTipView;
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        View view2 = ChatListViewActivity.this.busyTipView;
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        View view3 = ChatListViewActivity.this.offlineTipView;
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                            return;
                        }
                    }
                    break;
                case 15:
                    refreshVisibleVoiceItems();
                    return;
                case 17:
                    ChatListViewActivity.setRecordingState(ChatListViewActivity.this, true);
                    return;
                case 18:
                    {
                        Dialog dialog = ChatListViewActivity.this.loadingDialog;
                        // The dialog is dismissed only while it is showing. The loader is reset
                        // before the view is rebuilt, so the refresh starts from a clean state.
                        if (dialog != null && dialog.isShowing()) {
                            ChatListViewActivity.this.loadingDialog.dismiss();
                        }
                        messageLoader.reset();
                        refreshListView();
                        return;
                    }
                case 20:
                    {
                        CMTracer.debug(ChatListViewActivity.TAG,
                                "query presence callback USER_PRESENCE_CHANGED_CALLBACK_HANDLER");
                        BaseBundle data = message.getData();
                        // The bundle keys must match the ones used by the sender of this message.
                        // A missing key yields 0 or null from the Bundle getters.
                        int status = data.getInt("status");
                        long friendId = data.getLong("friendId");
                        String presenceString = data.getString("presenceString");
                        ChatListViewActivity.this.updateFriendPresence(status, friendId, presenceString);
                        return;
                    }
                case 21:
                    {
                        CMTracer.debug(ChatListViewActivity.TAG,
                                "query presence callback Query_Friends_Presence_Response_CALLBACK_HANDLER");
                        Vector presences = (Vector) message.obj;
                        // A null list of presences is ignored, and each entry updates one friend.
                        if (presences == null) {
                            break;
                        }
                        for (FriendPresence presence : (Vector<FriendPresence>) presences) {
                            ChatListViewActivity.this.updateFriendPresence(presence.presenceStatus, presence.userId,
                                    presence.presenceMessage);
                        }
                        break;
                    }
                case 22:
                    {
                        ChatGroupMessage cgm = (ChatGroupMessage) message.getData().getSerializable("cgm");
                        if (cgm != null) {
                            ChatListViewActivity.this.refreshMessage(cgm.id);
                            return;
                        }
                        break;
                    }
                case 23:
                    {
                        if (listView != null && messageList != null) {
                            // size + 1 targets the row after the last message, which scrolls the
                            // list to its end.
                            listView.setSelection(messageList.size() + 1);
                            return;
                        }
                        break;
                    }
                case 24:
                    ChatListViewActivity.this.onHistoryChanged();
                    return;
                case 25:
                    handleRedLockRead(message, true);
                    return;
                case 26:
                    {
                        ChatGroupMessage cgm = (ChatGroupMessage) message.getData().getSerializable("cgm");
                        ChatListViewActivity.this.showCopyMenu(cgm);
                        return;
                    }
                case 27:
                    updateTitleText();
                    return;
                case 28:
                    if (!ChatListViewActivity.this.isFinishing()) {
                        // A new helper replaces any earlier one, and message 32 dismisses
                        // whichever helper is current.
                        adjustComposerForKeyboard = new ChatPopupHelper(ChatListViewActivity.this);
                        ChatListViewActivity.this.adjustComposerForKeyboard.show();
                        return;
                    }
                    break;
                case 30:
                    {
                        int playbackProgress = message.arg2;
                        ChatListViewActivity.this.updateTalkPlayProgress(playbackProgress);
                        return;
                    }
                case 31:
                    {
                        // arg1 is an int, so only voice ids within int range can arrive through
                        // this message.
                        long voiceId = message.arg1;
                        // The data4 column is written even when a reset is already pending. Only
                        // the in-memory voice state is guarded by pendingReset.
                        ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, voiceId, 1L, "data4");
                        // pendingReset is static, so it is shared across instances. Only the first
                        // such message while it is false replaces currentVoice and redraws. Later
                        // ones update the database only.
                        if (!ChatViewState.pendingReset) {
                            ChatViewState.pendingReset = true;
                            ChatListViewActivity.this.currentVoice = new ChatViewState(voiceId, 0L, 0L);
                            ChatListViewActivity.this.initRecordState();
                            ChatListViewActivity.this.refreshVisibleVoiceItems();
                            return;
                        }
                        break;
                    }
                case 32:
                    {
                        PopupWindow popup = ChatListViewActivity.this.adjustComposerForKeyboard.popupWindow;
                        if (popup != null && popup.isShowing() && !ChatListViewActivity.this.isFinishing()) {
                            // Exceptions while dismissing are swallowed, so a popup that is
                            // already detached does not crash the handler.
                            try {
                                ChatListViewActivity.this.adjustComposerForKeyboard.popupWindow.dismiss();
                                return;
                            } catch (Exception ignored) {}
                        }
                        break;
                    }
                case 33:
                    {
                        ChatInputAutoSaveListener saver = controller;
                        if (saver != null) {
                            // This runs only if the auto-save controller is still set. It saves
                            // the draft of this chat for the current account.
                            saver.saveDraftIfChanged(accountId, chatFlags);
                            return;
                        }
                        break;
                    }
                case 34:
                    {
                        AdapterView view = ChatListViewActivity.this.listView;
                        if (view != null) {
                            view.setSelection(message.arg1);
                            return;
                        }
                        break;
                    }
                case 35:
                    {
                        MediaPathBuilder photoPath = (MediaPathBuilder) message.obj;
                        ChatListViewActivity.this.createFileMessage(photoPath);
                        return;
                    }
                case 36:
                    {
                        BaseBundle yiduoReadData = message.getData();
                        int readedFlag = yiduoReadData.getInt("result");
                        long messageId = yiduoReadData.getLong("jucoreMsgId");
                        yiduoReadData.getString("url");
                        if (messageList == null) {
                            break;
                        }
                        ArrayList list = messageList;
                        int size = list.size();
                        int index = 0;
                        while (index < size) {
                            Object item = list.get(index);
                            index++;
                            ChatGroupMessage chatMessage = (ChatGroupMessage) item;
                            if (chatMessage.jucoreMsgId == messageId) {
                                int messageType = chatMessage.messageType;
                                // The flag is mapped by message type. For types 100 and 103, a
                                // result of 0 or 2 sets isReadedFlag to 4 and rechecks unread
                                // state, and any other result sets 0. Type 102 also keeps 11 and
                                // 12 as they are. For every other type the flag is left unchanged,
                                // but the status views are still refreshed.
                                if (messageType != 100 && messageType != 103) {
                                    if (messageType == 102) {
                                        if (11 == readedFlag) {
                                            chatMessage.isReadedFlag = 11;
                                        } else if (12 == readedFlag) {
                                            chatMessage.isReadedFlag = 12;
                                        } else if (readedFlag != 0 && 2 != readedFlag) {
                                            chatMessage.isReadedFlag = 0;
                                        } else {
                                            chatMessage.isReadedFlag = 4;
                                            ChatListViewActivity.checkUnreadFlag(ChatListViewActivity.this);
                                        }
                                    }
                                } else if (readedFlag != 0 && 2 != readedFlag) {
                                    chatMessage.isReadedFlag = 0;
                                } else {
                                    chatMessage.isReadedFlag = 4;
                                    ChatListViewActivity.checkUnreadFlag(ChatListViewActivity.this);
                                }
                                MessageStatusViews statusViews = new MessageStatusViews();
                                statusViews.refreshMessageStatus(listView, messageId, readedFlag, chatMessage,
                                        ChatListViewActivity.this);
                                // Only the first message with a matching jucoreMsgId is updated.
                                // If nothing matches, the result is dropped.
                                return;
                            }
                        }
                        break;
                    }
                case 37:
                    if (inputEditText != null) {
                        searchText2 = String.valueOf(inputEditText.getText());
                        ChatListViewActivity.refreshSearchResult(ChatListViewActivity.this);
                        if (10 == chatType) {
                            View back = backLayout;
                            if (back != null) {
                                // isInitialized is set only by message 44, so for chatType 10 the
                                // back button stays hidden until the header has been loaded.
                                if (isInitialized) {
                                    back.setVisibility(View.VISIBLE);
                                    return;
                                }
                                back.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }
                    break;
                case 39:
                    {
                        ChatListViewActivity.this.onItemAction(message.arg1);
                        return;
                    }
                case 40:
                    {
                        int pageOffset = message.arg1;
                        // The footer is not updated once the activity is finishing.
                        if (!ChatListViewActivity.this.isFinishing()) {
                            ChatListViewActivity.updateFooter(ChatListViewActivity.this, pageOffset);
                            return;
                        }
                        break;
                    }
                case 41:
                    {
                        int count = messageList != null
                                ? messageList.size() : 0;
                        // The page cursor and pageSize2 both grow by 10 before loading. The
                        // compound assignment runs first, so loadMessageList and requestFileData
                        // both receive the enlarged size, e.g. 10 becomes 20.
                        currentPage = currentPage + 10;
                        loadMessageList(pageSize2 += 10, true);
                        ChatListViewActivity.updateCounts(ChatListViewActivity.this);
                        requestFileData(pageSize2);
                        ChatListViewActivity.onPageLoaded(ChatListViewActivity.this);
                        if (messageList != null) {
                            AdapterView view = listView;
                            if (view != null) {
                                // count was read before the load, so this keeps the previously
                                // first message in place, shifted by one row. For example, 20
                                // messages before and 30 after gives setSelection(11).
                                view.setSelection(messageList.size() - count + 1);
                            }
                        }
                        if (listView != null) {
                            ChatListViewActivity.requestListFocus(ChatListViewActivity.this);
                        }
                        // Once more rows have been loaded, an earlier select-all no longer covers
                        // every message, so select-all is cleared and editing mode is restored.
                        if (!ChatListViewActivity.isAllLoaded(ChatListViewActivity.this)) {
                            sendButton.setText(StringIds.selectAll);
                            chatAdapter.setAllSelected(false);
                            chatAdapter.notifyDataSetChanged();
                            autoScroll = true;
                        }
                        // isLoading is cleared only after every step above has run.
                        ChatListViewActivity.this.isLoading = false;
                        return;
                    }
                case 42:
                    refreshListView();
                    ChatListViewActivity.onPageLoaded(ChatListViewActivity.this);
                    return;
                case 43:
                    {
                        int level = getWalkieVolumeLevel();
                        avatarImage
                                .setImageResource(ChatListViewActivity.resolveStatusIcon(ChatListViewActivity.this, level));
                        return;
                    }
                case 44:
                    {
                        // This flag is read by message 37 to decide whether the back button is
                        // shown.
                        isInitialized = true;
                        HeaderUpdater.update(nameTextView,
                                statusView,
                                headerImage, ChatListViewActivity.this);
                        return;
                    }
                case 45:
                    updateInputVisibility();
                    return;
                case 46:
                    updateToolbarForMode();
                    return;
                case 47:
                    {
                        // Lowers every stored value above 5 by 5, then refreshes the list
                        for (Map.Entry entry : (Set<Map.Entry>) ChatListViewActivity.deleteOnReadMsgIds.entrySet()) {
                            Long key = (Long) entry.getKey();
                            Integer value = (Integer) entry.getValue();
                            if (value.intValue() > 5) {
                                value = value.intValue() - 5;
                            }
                            ChatListViewActivity.deleteOnReadMsgIds.put(key, value);
                        }
                        UnreadMessageHighlighter.highlightLockedUnread(listView, ChatListViewActivity.this);
                        return;
                    }
                case 48:
                    {
                        if (listView != null && messageList != null) {
                            // Scrolling to the end here happens only in group chats. Other chats
                            // ignore this message.
                            if (isGroupChat) {
                                listView.setSelection(messageList.size() + 1);
                                return;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    };

    public float dimAlpha = 0.32F;

    public boolean isSending = false;

    public boolean hasPendingLoad = false;

    public boolean isEditing = false;

    /**
     * Passed as is to the rename dialog in dialogs 11, 12 and 13.
     */
    public String searchText = "";

    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is copied into a final local so the typing thread sends the content as it
            // was at this edit.
            final String text = s.toString();

            // 检查模式是否可用
            if (9 == chatType) {
                // A SIM that is not ready is only logged. Typing and sending are not blocked.
                if (!PhoneSmsUtil.isSimReady(ChatListViewActivity.this)) {
                    LogTracer.info(TAG, "sim state invalid");
                }
            }

            // The pending auto-save is cancelled here and scheduled again at the end, so every
            // edit restarts it.
            if (controller != null) {
                controller.cancelAutoSave();
            }

            // 发送正在键入的通知
            new Thread() {
                public void run() {
                    if (null != appSession
                        && !appSession.getNotificationHelper().hideOnlineStatus) {
                        notifyTyping(ChatListViewActivity.this, text);
                    }

                }
            }.start();

            if (!"".equals(text)) {
                // While input is disabled, non-empty text leaves the send button's state
                // unchanged.
                if (!inputDisabled) {
                    ButtonStyler.applySendStyle(sendButton, true, inputEditText, chatType, ChatListViewActivity.this);
                    sendButton.setClickable(true);
                    updateFunctionPanel(ChatListViewActivity.this);
                }
            } else {
                ButtonStyler.disableButton(sendButton, chatType, ChatListViewActivity.this);
                if (null != messageHandler) {
                    // Each edit that clears the text posts another delayed message 46, because the
                    // handler queues every send and does not replace earlier ones.
                    messageHandler.sendEmptyMessageDelayed(46, 1000L);
                }
            }

            if (controller != null) {
                controller.scheduleAutoSave();
            }

        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            // A missing tag or one that is not a ChatGroupMessage ends here. Returning true still
            // consumes the long press, so no click follows and no dialog shows.
            ChatGroupMessage chatGroupMessage = null;
            try {
                chatGroupMessage = (ChatGroupMessage) view.getTag();
                if (null == chatGroupMessage) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }

            // Messages with isDeleteFromRemote 11 never open a dialog, whichever side they are on.
            if (11 == chatGroupMessage.isDeleteFromRemote) {
                return true;
            }

            // The bundle is filled before the type 6 check, so type 6 messages build it and then
            // return without a dialog.
            Bundle bundle = new Bundle();
            bundle.putLong("msgId", chatGroupMessage.jucoreMsgId);
            bundle.putString("msg", chatGroupMessage.message);
            bundle.putSerializable("cgm", chatGroupMessage);

            if (6 == chatGroupMessage.messageType) {
                return true;
            }

            // 点击的是内容
            int id = view.getId();
            // Right-side views only react to the user's own messages (isSelf 1), and left-side
            // views only to others' (isSelf 0). Any other view or mismatch falls through to return
            // true with no dialog.
            if (id == ResourceIds.message_right_text || id == ResourceIds.message_right_layout) {
                // 自己发送的消息
                if (chatGroupMessage.isSelf == 1) {
                    // Chat types 9 and 10 pick the dialog from messageType alone and ignore
                    // isDeleteFromRemote.
                    if (9 == chatType || 10 == chatType) {
                        if (102 == chatGroupMessage.messageType || 103 == chatGroupMessage.messageType) {
                            showDialog(6, bundle);
                        } else {
                            showDialog(4, bundle);
                        }
                    } else {
                        if (1 == chatGroupMessage.isDeleteFromRemote) {
                            if (0 == chatGroupMessage.messageType) {
                                showDialog(4, bundle);
                            } else if (18 == chatGroupMessage.messageType) {
                                // When this message's id equals currentVoice.startTime and
                                // currentVoice.selected is set, no dialog is shown.
                                if (currentVoice.startTime == chatGroupMessage.id) {
                                    if (!currentVoice.selected) {
                                        showDialog(12, bundle);
                                    }
                                } else {
                                    showDialog(12, bundle);
                                }

                            } else {
                                showDialog(7, bundle);
                            }
                        } else {
                            if (0 == chatGroupMessage.messageType) {
                                // Dialog 14 needs all of these: the message time passes
                                // isInEditWindow, isDeleteFromRemote is 0, chatType is 0 and
                                // lockLevel is not 2.
                                if (DateUtils2.isWithinFiveMinutes(chatGroupMessage.time)
                                    && chatGroupMessage.isDeleteFromRemote == 0 && 0 == chatType) {
                                    if (2 == chatGroupMessage.lockLevel) {
                                        showDialog(5, bundle);
                                    } else {
                                        showDialog(14, bundle);
                                    }
                                } else {
                                    showDialog(5, bundle);
                                }
                            } else if (18 == chatGroupMessage.messageType) {
                                if (currentVoice.startTime == chatGroupMessage.id) {
                                    if (!currentVoice.selected) {
                                        showDialog(13, bundle);
                                    }
                                } else {
                                    showDialog(13, bundle);
                                }
                            } else if (5 == chatGroupMessage.messageType) {
                                // A type 5 message gets a dialog only once fileObjectId is
                                // positive.
                                if (chatGroupMessage.fileObjectId > 0L) {
                                    showDialog(8, bundle);
                                }
                            } else {
                                showDialog(8, bundle);
                            }
                        }
                    }
                }
            } else if ((id == ResourceIds.message_left_text || id == ResourceIds.message_left_layout)
                && chatGroupMessage.isSelf == 0) {
                // 对方发送的消息
                if (10 == chatGroupMessage.isDeleteFromRemote) {
                    return true;
                }
                if (18 == chatGroupMessage.messageType) {
                    // A type 18 message from the other side gets a dialog only when fileProgress
                    // is -2.
                    if (-2 == chatGroupMessage.fileProgress) {
                        if (3 == chatGroupMessage.lockLevel) {
                            showDialog(11, bundle);
                        } else if (0 == chatGroupMessage.lockLevel && 10 != chatGroupMessage.requestSaveFlag) {
                            showDialog(10, bundle);
                        } else {
                            showDialog(6, bundle);
                        }
                    }
                } else if (0 == chatGroupMessage.messageType) {
                    if (3 == chatGroupMessage.lockLevel) {
                        showDialog(9, bundle);
                    } else {
                        showDialog(6, bundle);
                    }
                } else if (100 == chatGroupMessage.messageType) {
                    showDialog(9, bundle);
                } else {
                    showDialog(6, bundle);
                }
            }
            // Long presses are always reported as handled, whether or not a dialog was shown.
            return true;
        }
    };
    /**
     * Reuses MSG_TYPE_TEXT, so its value is 1.
     */
    public static final Integer DEFAULT_PAGE_SIZE = MSG_TYPE_TEXT;
    public RelativeLayout footerBar;
    public Intent pendingIntent;
    public TextView titleView;
    /**
     * Keyed by message id (cgm.id) as a Long. It is replaced from the adapter's selected map on
     * each item click in select mode.
     */
    public ConcurrentHashMap selectedMessages;
    public RelativeLayout bottomLayout;
    public UploadTaskCreator messageSender = new UploadTaskCreator();

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Every row child view carries its ChatGroupMessage as its tag. The branches below
            // read its fields directly.
            ChatGroupMessage cgm = (ChatGroupMessage) view.getTag();

            // A message whose isDeleteFromRemote is 11 ignores every click.
            if (cgm != null && 11 == cgm.isDeleteFromRemote) {
                return;
            }

            int id = view.getId();
            if (id == ResourceIds2.noticeText) {
                int messageType = cgm.messageType;
                if (1103 == messageType) {
                    Intent intent = new Intent(ChatListViewActivity.this, GroupRequestActivity.class);
                    intent.putExtra("circleID", chatGroupId);
                    startActivity(intent);

                } else if (150 == messageType && 0 == chatType && null != friend) {
                    Intent intent = new Intent();
                    intent.putExtra("KID", friend.kID);
                    intent.setClass(ChatListViewActivity.this, FriendNotifyActivity.class);
                    startActivity(intent);
                }

            } else if (id == ResourceIds2.messageContent) {
                // Taps that ClickGuard reports within 1000 ms of the previous one are dropped.
                // Rows with messageType 0 do nothing here.
                if (ClickGuard.isFastClickWithin(1000L) || 0 == cgm.messageType) {
                    return;
                }
                // Type 18 plays inline instead of opening. Tapping the message already held in
                // currentMessageHolder does not restart it.
                if (18 != cgm.messageType) {
                    ChatMessageClickHandler.openMessage(cgm, ChatListViewActivity.this, app.hasMaps, accountId);

                } else if (cgm.id != currentMessageHolder.getMessageId()) {
                    playVoiceMessage(cgm);
                }

            } else if (id == ResourceIds2.messageImage) {
                if (ClickGuard.isFastClickWithin(1000L) || 10 == cgm.isDeleteFromRemote || 0 == cgm.messageType) {
                    return;
                }
                int messageType = cgm.messageType;
                if (102 == messageType && -12 == cgm.fileProgress) {
                    // The full-size path swaps the first "scompress" for "fcompress", e.g.
                    // "a/scompress/x.jpg" becomes "a/fcompress/x.jpg".
                    String newPath = cgm.message.replaceFirst("scompress", "fcompress");
                    Intent intent = new Intent(ChatListViewActivity.this, ChatSinglePhotoActivity.class);
                    intent.putExtra("srcFile", newPath);
                    intent.putExtra("cgm", cgm);
                    intent.putExtra("msgId", cgm.jucoreMsgId);
                    intent.putExtra("downloadStatus", cgm.messageHigh);
                    startActivity(intent);
                    return;
                }
                if (104 == messageType) {
                    playVoiceMessage(cgm);
                    return;
                }
                if (107 == messageType) {
                    playVideoMessage(ChatListViewActivity.this, cgm);
                    return;
                }
                if (6 == messageType) {
                    handleGiftMessage(cgm);
                    if (1 == cgm.giftType) {
                        Intent intent = new Intent(ChatListViewActivity.this, AdvancedVersionActivity.class);
                        startActivity(intent);
                    } else {
                        // purchaseEntry is set before the purchase screen starts, so that screen
                        // sees the gift entry point.
                        GuideKeys.emptyValue = GuideKeys.moreProfileGiftEnterBuyNumberKey;
                        Intent intent = new Intent(ChatListViewActivity.this, PrivatePhoneNumberManagerActivity.class);
                        intent.putExtra("result", true);
                        intent.putExtra("gift_type", cgm.giftType);
                        intent.putExtra("id", cgm.id);
                        startActivity(intent);
                    }
                }

                // Type 6 has no return above, so it also reaches this check. With fileProgress -2,
                // non-voice messages open, are marked read and trigger a refresh. Type 18 is
                // locked first and then played.
                if (-2 == cgm.fileProgress) {
                    if (18 != cgm.messageType) {
                        ChatMessageClickHandler.openMessage(cgm, ChatListViewActivity.this, app.hasMaps, accountId);
                        GroupMessageUtils.markRead(cgm, ChatListViewActivity.this);
                        messageHandler.sendEmptyMessage(11);
                        return;
                    }

                    GroupMessageLock.lockReceivedMessage(cgm, ChatListViewActivity.this);
                    playVoiceMessage(cgm);
                }

            } else if (id == ResourceIds2.videoPlay) {
                if (!ClickGuard.isFastClickWithin(1000L) && 107 == cgm.messageType) {
                    playVideoMessage(ChatListViewActivity.this, cgm);
                }

            } else if (id == ResourceIds2.lockedContent) {
                // Locked content reacts only when requestSaveFlag is non-zero.
                if (ClickGuard.isFastClickWithin(1000L) || 0 == cgm.messageType || 0 == cgm.requestSaveFlag) {
                    return;
                }

                if (18 == cgm.messageType) {
                    playVoiceMessage(cgm);
                    return;
                }

                if (3 == cgm.requestSaveFlag && -2 == cgm.fileProgress) {
                    ChatMessageClickHandler.openMessage(cgm, ChatListViewActivity.this, app.hasMaps, accountId);
                    return;
                }

                ChatMessageClickHandler.openMessage(cgm, ChatListViewActivity.this, app.hasMaps, accountId);

            } else if (id == ResourceIds2.mediaAction) {
                if (ClickGuard.isFastClickWithin(1000L) || !PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                    return;
                }

                // cgm is captured by the callback, so onPermissionGrantedForMessage gets the
                // tapped message later, once permission is granted.
                if (10 != cgm.isDeleteFromRemote) {
                    DialogUtils.checkNotificationPermission(ChatListViewActivity.this, new PermissionCallback() {
                        @Override public void onGranted() {
                            onPermissionGrantedForMessage(ChatListViewActivity.this, cgm);
                        }

                        @Override public void onDenied() {
                        }
                    }, 1);
                }

            } else if (id == ResourceIds2.resendLeft || id == ResourceIds2.resendRight) {
                // The right-hand resend button acts only when chatType is 10. The left one acts in
                // every chat type.
                if (ResourceIds2.resendRight == view.getId() && 10 != chatType) {
                    return;
                }

                // Type 9 with flag 10 is resent as SMS. Flag 4 is stored and the list refreshed
                // before the send starts.
                if (9 == cgm.messageType && 10 == cgm.isReadedFlag) {
                    ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 4L, "isReadedFlag");
                    messageHandler.sendEmptyMessage(11);
                    PhoneSmsUtil.sendSmsMessage(chatName, cgm.message, cgm.id, ChatListViewActivity.this);
                    return;
                }

                if (!PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                    return;
                }

                int messageType = cgm.messageType;
                // Types 100, 102 and 103 take the else branch below. Every other type is resent
                // here.
                if (100 != messageType && 102 != messageType && 103 != messageType) {
                    // Before resending, types 0 and 6 get a fresh jucore message id. It is stored
                    // on the object and in the table, so the resend and later lookups use the new
                    // id.
                    if ((0 == messageType || 6 == messageType) && 0 == cgm.isReadedFlag) {
                        ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 10L, "isReadedFlag");
                        long jucoreMsgId = cgm.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
                        ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, jucoreMsgId, "jucoreMsgId");
                        messageHandler.sendEmptyMessage(11);
                        if (0 == cgm.messageType) {
                            resendMessage(cgm, cgm.lockLevel);
                            refreshAfterMessage(cgm);
                            return;
                        }
                        ChatGroupHelper.notifyGroupMessage(cgm, chatGroup, ChatListViewActivity.this);
                        return;
                    }

                    // In this branch the view id is always resendLeft or resendRight, so this
                    // block runs only for messageType other than 0.
                    if (ResourceIds2.resendRight != view.getId() && ResourceIds2.resendLeft != view.getId() || 0 != cgm.messageType) {
                        // The upload is queued again, then the old row is dropped from the list
                        // and the table. Any file transfer with a positive fileObjectId is
                        // cancelled.
                        messageSender.addTimedUploadTask(cgm.message, (int) userProfile.publicUserId, chatGroupId, cgm.lockLevel, chatType, cgm.messageType, cgm.id, groupOwnerId, cgm.jucoreMsgId, accountId, cgm.fileObjectId);

                        // Removing through the Iterator avoids a ConcurrentModificationException.
                        // Only the first row with a matching id is removed.
                        Iterator it = messageList.iterator();
                        while (it.hasNext()) {
                            ChatGroupMessage msg = (ChatGroupMessage) it.next();
                            if (msg.id == cgm.id) {
                                it.remove();
                                break;
                            }
                        }
                        chatAdapter.setMessages(messageList);
                        chatAdapter.notifyDataSetChanged();
                        ChatGroupMessageTable.deleteMessageByMsgId(cgm.jucoreMsgId, cgm.kexinId, cgm.isSelf, ChatListViewActivity.this, cgm);
                        if (0L < cgm.fileObjectId) {
                            long[] fileObjectIds = new long[] {cgm.fileObjectId};
                            SendMsgUtil.sendCancelCommand(fileObjectIds, chatType, chatGroupId, groupOwnerId);
                        }
                    }
                } else {
                    // A type 102 image with flag 11 or 0 is marked 10 and downloaded again through
                    // a new ChatMediaLoader stored on the activity.
                    if (102 == messageType && (11 == cgm.isReadedFlag || 0 == cgm.isReadedFlag)) {
                        ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 10L, "isReadedFlag");
                        messageHandler.sendEmptyMessage(11);
                        mediaLoader = new ChatMediaLoader(messageHandler, chatName, "" + briveToId, ChatListViewActivity.this);

                        MediaPathBuilder image = new MediaPathBuilder();
                        image.setCompressPath(cgm.message);
                        mediaLoader.startDownload(image, accountId, cgm.jucoreMsgId);
                        return;
                    }

                    if (isTelviVexChat(ChatListViewActivity.this)) {
                        // For non-102 messages, the flag is set to 10 in the table and on the
                        // in-memory copy with the same jucoreMsgId. The row then shows the new
                        // state without a reload.
                        if (102 != cgm.messageType) {
                            ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 10L, "isReadedFlag");
                            ArrayList list = messageList;
                            int size = list.size();
                            for (int i = 0; i < size; i++) {
                                ChatGroupMessage msg = (ChatGroupMessage) list.get(i);
                                if (msg.jucoreMsgId == cgm.jucoreMsgId) {
                                    msg.isReadedFlag = 10;
                                    break;
                                }
                            }
                        }
                        new MessageStatusViews().updateSendingState(listView, cgm.jucoreMsgId, ChatListViewActivity.this);
                        BriveToMessageSender.sendMessage(chatName, "" + briveToId, ChatListViewActivity.this, cgm);
                        return;
                    }

                    // Without a phone bean, other types get no resend at all.
                    if (null != phoneBean) {
                        BriveToDialogs.showNumberChooser(accountId, phoneBean, chatName, "", ChatListViewActivity.this);
                    }
                }

            } else if (id == ResourceIds2.voiceBubble) {
                if (cgm.id != currentMessageHolder.getMessageId()) {
                    playVoiceMessage(cgm);
                }

            } else if (id == ResourceIds2.voiceIcon) {
                playVoiceMessage(cgm);

            } else if (id == ResourceIds2.clearHistoryButton || id == ResourceIds2.clearHistoryLink) {
                clearVoiceHistory();

            } else if (id == ResourceIds2.renameFile) {
                ChatFileRenameDialog.showRenameDialog(cgm, searchText, ChatListViewActivity.this);

            } else if (id == ResourceIds2.pushKey) {
                ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 2L, "data5");
                messageHandler.sendEmptyMessage(11);

            } else if (id == ResourceIds2.pullKey) {
                // The agree command goes out only when another message shares this fileObjectId.
                // Only then is data5 set to 1.
                ChatGroupMessage otherCgm = ChatGroupMessageTable.getOtherMessageByFileObjectId(ChatListViewActivity.this, cgm.fileObjectId, cgm.jucoreMsgId, accountId);
                if (null != otherCgm) {
                    // kexinId must be a decimal number, or Long.parseLong throws
                    // NumberFormatException.
                    SendMsgUtil.sendAgreeCommand(Long.parseLong(cgm.kexinId), otherCgm.jucoreMsgId, cgm.messageType, cgm.fileObjectId);
                    ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 1L, "data5");
                }

            } else if (id == ResourceIds2.expandMessage) {
                ChatListViewHelper.addMessageView(cgm, listView, messageList, accountId, ChatListViewActivity.this, chatAdapter);

            } else if (id == ResourceIds2.collapseMessageLeft || id == ResourceIds2.collapseMessageRight) {
                // Collapsing a type 0 message reveals the previous message instead of removing a
                // view.
                if (0 == cgm.messageType) {
                    historyController.revealPreviousMessage();
                } else {
                    ChatListViewHelper.removeMessageView(cgm, listView, messageList, ChatListViewActivity.this, chatAdapter);
                }

            } else if (id == ResourceIds2.revealPrevious) {
                historyController.revealPreviousMessage();

            } else if (id == ResourceIds2.callButton) {
                // The notice shows only when chatType is 10, there is no connection and the
                // account is inactive. Otherwise the tap does nothing.
                if (10 == chatType && !FileUtils.isNetworkConnected(ChatListViewActivity.this) && !AppSession.getInstance().getAccountState().isActive()) {
                    showUnavailableNotice(ChatListViewActivity.this);
                }

            } else if (id == ResourceIds2.retryDownload) {
                if (cgm != null && 102 == cgm.messageType && -10 == cgm.fileProgress) {
                    // fileProgress is reset to 0 before the retry, so the row leaves the -10 state
                    // that makes this button active.
                    ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this, cgm.id, 0L, "fileProgress");
                    // subPath holds the "small" and "big" download paths as JSON
                    JSONObject mJson = null;
                    String small;
                    String big = "";
                    int filetype;
                    try {
                        mJson = new JSONObject(cgm.subPath);
                        // filetype is the key count of subPath. For example,
                        // {"small":"a","big":"b"} gives 2, so the big copy is fetched only when
                        // subPath holds exactly one key.
                        filetype = mJson.length();
                        try {
                            small = mJson.getString("small");
                        } catch (JSONException e) {
                            small = "";
                        }
                    } catch (JSONException e) {
                        // Unparseable subPath leaves mJson null and filetype 0, so neither
                        // download starts.
                        filetype = 0;
                        small = "";
                    }
                    if (mJson != null) {
                        try {
                            big = mJson.getString("big");
                        } catch (JSONException e) {
                        }
                    }

                    String key = ChatSyncUtil.buildKey(cgm.message);
                    if (!StringHelper.isEmpty(small))
                        new ChatSyncUtil(cgm.id, accountId, small, 2, filetype, key).start();
                    if (!StringHelper.isEmpty(big) && 1 == filetype)
                        new ChatSyncUtil(cgm.id, accountId, big, 1, filetype, key).start();
                    // A refresh is queued only when none is pending, so rapid retries don't stack
                    // redraws.
                    if (!messageHandler.hasMessages(11)) {
                        messageHandler.sendEmptyMessage(11);
                    }
                }

            } else if (id == ResourceIds2.tipView) {
                showPackageTipDialog();
            }
        }
    };

    public View emptyView2 = null;
    public LinearLayout bottomBarLayout = null;
    public View emptyView = null;//空视图

    /**
     * Sends refresh message 11 and posts itself again every 60000 ms, one minute. It keeps
     * repeating until removed from messageHandler.
     */
    /**
     * Each run posts handler message 11 and then schedules itself again 60 s later. The chain
     * continues until this Runnable is removed from messageHandler's queue, and posting it a
     * second time starts a second, parallel chain.
     */
    // Sends a tick to the handler every minute while the activity is started
    public Runnable refreshTask = new Runnable() {
        public void sendTick() {
            ChatListViewActivity.this.messageHandler.sendEmptyMessage(11);
        }

        @Override
        public void run() {
            sendTick();
            // The task reposts itself every 60000 ms until onStop removes refreshTask. The first
            // tick arrives 60 s after onStart, not at once.
            ChatListViewActivity.this.messageHandler.postDelayed(this, 60000L);
        }
    };

    /**
     * Toggles the tapped row in the selection map, then sends message 9 to update the selection
     * display.
     */
    public AdapterView.OnItemClickListener selectItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CheckBox cb = (CheckBox) view.findViewById(ResourceIds2.selectCheckBox);
            if (null != cb) {
                ChatGroupMessage cgm = (ChatGroupMessage) cb.getTag();
                selectedMessages = chatAdapter.getSelectedMap();
                if (null == selectedMessages.get(cgm.id)) {
                    selectedMessages.put(cgm.id, cgm);
                    cb.setChecked(true);
                } else {
                    // Keys are Long. Passing Long.valueOf makes remove match the boxed key that
                    // put stored.
                    selectedMessages.remove(Long.valueOf(cgm.id));
                    cb.setChecked(false);
                }

                Message msg = messageHandler.obtainMessage();
                msg.what = 9;
                messageHandler.sendMessage(msg);
            }
        }
    };

	/**
	 * 列表的长按事件
	 */
    /**
     * Returning true consumes the long press, so no item click follows it.
     */
    public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            longClickListener.onLongClick(view);
            return true;
        }
    };

    public boolean idleCheckDisabled = false;

    public boolean itemClickable = true;

    public long lastRefreshTime = 0L;
    /**
     * Static, so one list is shared by every instance of this activity and outlives each of them.
     */
    public static List cachedMessages;
    public ChatTask chatTask;
    public TextView tipTextView;
    public ChatManager chatManager;
    public int lastLockTime;
    public int lastLockLevel;
    public RelativeLayout bottomPanelLayout;
    public RelativeLayout bottomBarLayout2;
    public RelativeLayout addContactLayout;
    public Button contactButton;
    public ChatEditText chatInput;
    public long groupIdNumber;
    public TextView hintTextView;
    public ChatListAdapter chatAdapter;
    public boolean mcNumber;
    public ChatBottomBtnRelativelayout leftBottomBar;
    public ChatBottomBtnRelativelayout bottomBar;
    public RelativeLayout bottomLayout2;
    public TextView packagePriceView;
    public String inviteText;
    public ChatListViewRelativelayout chatRootView;
    public Button leftButton;
    public TextView chatTitleTextView;
    public ImageView cancelDownload;
    public TextView titleLeftTextView;
    public String contactNumber;
    public TextView packageNameView;
	public String displayName = "";
    public String searchContent;
    public TextView tipsTextView;
    public String noteText;
    public Long searchCgmId;
    public ChatMediaHelper chatMediaHelper;
    public ConcurrentHashMap messageMap;
    public TextView editTitleView;
    public RelativeLayout packageLayout;
    public Button rightMenuButton;
    public RelativeLayout resendLayout;
    public RelativeLayout additionalBottomLayout;
    public RelativeLayout topBarLayout;
    public long myBriveTo;
    public LinearLayout bottomLayout6;
    public String[] itemTexts;
    public UserProfile myProfile;
    public int contactPanelWidth;
    public RelativeLayout emptyLayout2;
    public boolean fromFlag;
    public String contactBriveToName;
    public int loadCount = 10;
    public boolean firstLoad = true;//是否第一次加载
    public MessageLoader messageLoader = null;
    public boolean canLoadMore = true;
    public int selectedPosition = -1;
    public int pendingCount = 0;
    public ChatInputFocusListener inputFocusListener = new ChatInputFocusListener(this);
    public ChatEmojiPanel emojiPanel = new ChatEmojiPanel(this);
    public String searchTimePoint = "";
    public boolean loadEnabled = true;
    public boolean contactPanelShown = false;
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

    private static final int REQUEST_VIDEO = 3;// 拍摄视频
    private static final int REQUEST_CONTACT_CODE = 1; //选择联系人
    private static final int REQUEST_RECORD_VOICE_OR_AUDIO = 15;

	public ShareMessageSender lockService;
    public MediaPathBuilder currentPhoto;
    public RelativeLayout noticeLayout;
    public Button sendTextButton;
    public String chatKey;
    public int keyboardState;
    public ConcurrentHashMap selectedMap;
    public RelativeLayout mapLayout;
    public RelativeLayout chatBottomLayout;//底部栏目的容器
    public TextView statusTextView;
	/**
	 * 虚拟号码ID
	 */
    public long briveToId; //Virtual number ID
    public ImageView cameraImage;
    public ImageView pictureImgView;
    public AudioRecorder mAudioRecorder;
    public KexinApp kexinApp;
    public RelativeLayout musicLayout;
    public RelativeLayout voiceLayout;
    public FileProgressHandler groupHelper2;
    public String inputDraft;
    public NameResolveThread groupInfoManager;
    public ContactList contactInfo2;
    /**
     * Number of messages loaded per page.
     */
    /**
     * Grows by one for each SMS or virtual number message sent from sendTextMessage.
     */
    public int pageSize = 10;
    public ChatRefreshTimerTask downloadTask = null;
    public UploadManager groupBuilder = new UploadManager();
    public ChatEmojiPanel chatInputHandler = new ChatEmojiPanel(this);
    public VoicePlayer dialogHelper = null;
    public ChatNumberPromo audioPlayerHelper = new ChatNumberPromo(this);
    public boolean isRefreshMessage = false;
    public boolean autoRefresh = true;
	public RelativeLayout headerLayout;
	public Button mapButton;
	public int inputPanelState;
	public TextView titleTextView;
    public TextView floatingSubtitle;
	public boolean autoPlay2 = false;
	public RelativeLayout callOptionLayout;
	public TextView optionTitleView;
	public ImageView optionIconView;
	public RelativeLayout mediaOptionLayout;
	public RelativeLayout shareOptionLayout;
	public RelativeLayout telviVexLayout;
    public String currentVideoPath;
    public ChatGroupMessageList messageList;                                    /* Chat data */
    public ChatHistoryController audioRecorder;
	public RelativeLayout extraOptionLayout;
    public PhotoLoader groupHelper;
	public RelativeLayout friendOptionLayout;
	public RelativeLayout multiFriendOptionLayout;
	public ChatTool chatTool;
	public ChatListViewHelper listViewHelper;
    public Button attachButton;
	public int authority;
    // tag values kept on the talk button while recording
    public static final Integer TALK_TAG_NORMAL = 0;
    public static final Integer TALK_TAG_CANCEL = 1;

    public ListView labelListView;
    public RelativeLayout labelLayout;
    public boolean labelLayoutVisible;
    public TextView floatingTitleText;
    public RelativeLayout talkLayout;
    public TextView talkHintText;
    public RecordController recordController;
    public long lastMessageId;
    public boolean numberLookupFlag;
    public PopupController popupController;
    public int recordDuration;
    public ChatGroupMessage pendingMessage;
    public String pendingText;
    public String[] labelItems;
    public RelativeLayout noticeActionLayout;
    public ImageView noticeActionIcon;
    public ImageView noticeIcon;
    public ImageView noticeCloseIcon;
    public RelativeLayout noticeCloseLayout;
    public RelativeLayout noticeBodyLayout;
    public RelativeLayout noticeContainer;
    public String contactDisplayName;
    public String contentText;
    public FileProgressHandler progressHandler;
    public UploadTaskCreator uploadTaskCreator = new UploadTaskCreator();
    public RecordingState recordingState = new RecordingState();
    public String titleText = "";
    public View popupView = null;
    public boolean recordingStopped = false;
    public long talkDownTime = 0L;

	public static int pendingOpCount;

    public CallDurationTimer chatHelper;

	public ChatListAdapter cAdapter;

	public ChatStateStore chatStateStore;

	public ChatListViewRelativelayout chatListRl;

	public VoiceRecordState voiceRecordState;

	public ImageView deleteIconView;

	public RelativeLayout bottomLayout3;

	public String draftText2;

	public ImageView cancelDownloadIcon;

	public RelativeLayout bottomLayout4;

	public Long searchMessageId;

	public RelativeLayout pullHeader;

	public MessageLocator messageLocator;

    public Button callButton;

	public RelativeLayout bottomLayout5;

	public RelativeLayout unreadBannerLayout;

	public ImageView chatUnreadIcon;

	public RelativeLayout unreadOpenLayout;

	public ChatRefresher chatRefresher;

    public boolean hasPendingAction = false;

	public boolean showUnreadBanner = true;

	public long lastClickTime = 0L;
    public RelativeLayout voiceButtonLayout;
    public MyClientInstCallback clientCallback;
    public String phoneId;
    public TextView messageCountsTv;
    public ClickRightMenuRelativelayout bottomMenuBar;
    public ChatKeyMessenger appPreferenceHelper;
    public int initLockLevel;
    /**
     * An empty keyword means no search. Only then does the list jump to its end or request
     * scrolling.
     */
    public String searchKeyword = "";
    public int memberCount;
    public boolean isInternationalNumber;
    public TextView chatTitleView2;
    public ChatListViewRelativelayout chatListContainer;
    public String extraText;
    public int chatGroupDbId;
    public ChatGroupMessageList uploadListener;
    public TextView countTextView2;
    public RelativeLayout keyboardLayout;
    public int lastTypedLength;
    public boolean loadFromExtras;
    public boolean canSendTyping = true;
	public static HashMap cache;
	public static final Integer syncLock = 0;
	public NumberInfo audioRecordHelper;
    public ImageView avatarImage2;
	public TextView chatTitleView22;
	public TextView attachTextView;
	public long enterTime;
	public boolean pendingRefresh = false;
    public int expiredTime;
    public Intent intent;
    public ScaleGestureDetector scaleGestureDetector;
    public String targetId;
    public long contactId;
    public long userId;
    public ChatBottomBtnRelativelayout bottomButtonLayout;
    //Prohibit typing operations
    public boolean isInputDisabled;
    public TextView emptyHintTextView;
    public String[] lockLevelAndTypeArray;
    public long callPlusId;
    public PopupWindow popwindow = null;
    public boolean hasAction = false; //Return to the interface from the forwarding interface or message settings
    public boolean isSort = true;
    public String operatorId = "";
    public boolean isCallPlan = true;
    public boolean isHaveMore = true;
    public boolean isEditMode = false;
    public String searchMsg = "";
    public static final String EXTRA_KEY = "EXTRA_KEY";

    public ImageView imageView;

    public int selectedIndex = -1;
    public static int activeCount;
    public ScaleGestureDetector detector;
    public ISessionInstance sessionIns;
    public CMCoreService.NotifierBinder binder;
    public ISessionCallback clientCb;
    public UserProfile profile;
    public TextView remainingTextsView;

	public static int screenWidth;
	public static int screenHeight;
	public RelativeLayout topLayout;
	public boolean useFormattedNumber;
	public ChatAssistant chatAssistant;
	public TextView chatTitleView3;

    /**
     * With the keyboard shown this enters select mode. Otherwise it behaves like a back press.
     */
    private void refreshView() {
        if (keyboardShown) {
            enterSelectMode();
            return;
        }
        handleBackPress();
    }

    public static void callHideKeyboard(ChatListViewActivity activity) {
        activity.hideSoftKeyboard(activity, activity.inputEditText);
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
                    if (!checkPhoneCallPlan()) {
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

    private void resetContactPanel() {
        // Only folds the panel back; calling toggleContactPanel directly would open it when it is
        // closed.
        if (contactPanelShown) {
            toggleContactPanel();
        }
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

    private void initData() {
        app = (KexinApp) getApplication();
        accountManager = AppSession.getOrCreateInstance(this);
        refreshTask = new ChatRefreshTimerTask(messageHandler);
        clientInstance = Jucore.getInstance().getClientInstance();

        accountId = authority = accountManager.getCurrentUserId();
        myProfile = userProfile = chatBlockChecker = profile = accountManager.getMyProfile();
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
        targetId = chatName = extras.getString("groupId");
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

        // the number's chat works under briveToId
        briveToId = myBriveTo = extras.getLong("myBriveTo");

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

    private void unbindCoreService() {
        if (serviceConnection != null) {
            // Expects a matching earlier bindCoreService. serviceConnection stays set after
            // unbinding, so this check only skips the case where createCoreConnection never ran.
            unbindService(serviceConnection);
        }

    }

    private void bindCoreService() {
        if (pendingIntent != null && serviceConnection != null) {
            // BIND_AUTO_CREATE starts CMCoreService if it is not running. onServiceConnected
            // arrives later on the main thread, so coreServiceConnection is still unset right
            // after this call.
            bindService(pendingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void callOnMenuItemSelected(ChatListViewActivity activity, int item) {
        activity.onItemClick(null, null, item, item);
    }

    /**
     * Static bridges give outside callers access to these private-use fields and methods.
     */

    /**
     * Only message type 0 schedules a MessageTimeoutTask keyed by its jucore message id. Other
     * types do nothing.
     */
    private void sendReadReceipt(ChatGroupMessage message) {
        if (message.messageType == 0) {
            new MessageTimeoutTask(message.jucoreMsgId, this).schedule();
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
        callPlanValid = CallPlanDao.hasPlanFor(String.valueOf(AppSession.getInstance().getCurrentUserId()), String.valueOf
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
        stickerLayout.loadData();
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
        currentMessageTask = messageSender.createGroupUploadTask(group, message, (int) chatBlockChecker.publicUserId);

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

	/**
	 * The keyboard is hidden before the bottom layout is restored.
	 */
	public void enterSelectMode() {
		hideSoftKeyboard(this, inputEditText);
		restoreBottomLayout();
	}

	public final void refillPhoneCredit() {
		// Refill is skipped during a phone call and when no private number is loaded.
		if (!PhoneUtils.isInCall(this)) {
			if (phoneBean != null) {
				PhoneUtils.routeRenewal(this, phoneBean);
				Analytics.logEvent("message", "chat_phone_refill");
				Analytics2.trackEvent(this, "private_number_refill", "私密号码—聊天顶部界面续费", null, 0L);
			}

		}
	}

	/**
	 * 设置进度条的显示
	 */
	public final void updateFileProgress(ChatGroupMessage cgm, ChatItemViews views, int progress, long id) {
		// The seek bar is shown only when the duration is known. The elapsed time text is shown
		// either way.
		if (cgm.fileTimeDuration > 0) {
			views.seekBar.setVisibility(View.VISIBLE);
		}
		views.timeTxt.setVisibility(View.VISIBLE);
		views.timeTxt.setText(DateUtils2.formatDuration(progress));

		if (cgm.fileTimeDuration > 0) {
			// Integer percentage of played time, e.g. progress 1500 with fileTimeDuration 3000
			// gives 50. The enclosing check keeps the divisor above zero.
			int progressPercentage = progress * 100 / (int) cgm.fileTimeDuration;
			CMTracer.info(TAG, "id = " + id + " progressPercentage = " + progressPercentage + " cgm.fileTimeDuration = " + cgm.fileTimeDuration + " progress = " + progress);
			views.seekBar.setProgress(progressPercentage);

			// Once progress reaches the duration, playback is stopped, the bar returns to 0 and
			// currentVoice is replaced with a fresh state, so the next voice item starts with
			// lastTime 0.
			if (progress >= cgm.fileTimeDuration) {
				CMTracer.info(TAG, "receive progressbar stop");
				ChatViewState.pendingReset = false;

				currentVoice.lastTime = 0;
				walkieTalkie.WTStopVoice(id);
				views.seekBar.setProgress(0);
				refreshVisibleVoiceItems();
				currentVoice = new ChatViewState();
			}
		}
	}

	public final void chooseDocument() {
		String[] filePaths = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
		// On Android 13 and later the storage request is skipped. Otherwise requestPermissions
		// returns whether access is already granted, and a later grant continues through
		// the callback's chooseDocument instead of this block.
		if (PermissionManager.isAndroid13OrLater() || requestPermissions("ChatListViewActivityClickDocument", "storage", true, filePaths, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				chooseDocument();
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
			}
		})) {
			resetInputLayout(rootLayout);
			if (FileUtils.checkStorage(this, true)) {
				startActivityForResult(new Intent(this, SyveViaSelectFileActivity.class), 15);
				Analytics.logEvent("message", "chat_select_document");
			}
		}
	}

	public void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
		// A null view or an inactive input method leaves the keyboard as it is.
		if (imm.isActive() && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public final void loadCurrentFriend() {
		if (chatType != 0)
			return;
		// chatName must hold a numeric id here, because Long.parseLong throws
		// NumberFormatException otherwise. This runs only for chat type 0.
		chatGroupId = Long.parseLong(chatName);
		friend = accountManager.getOwnedFriends().getByUserId(chatGroupId);
		if (friend != null) {
			// Opening the chat clears the friend's unread counter. An unknown id is only logged.
			friend.unReadMsg = 0;
		} else {
			CMTracer.info(TAG, "friend null . id = " + chatGroupId);
		}
	}

	public final void checkCallPlanRemaining(int remainingTexts) {
		// call plan is empty
		if (remainingTexts <= 0 && callPlan != null) {
			if (!isCallplanAvailable(callPlan)) {
				callPlanValid = false;
			}
		}
	}

	public final void chooseLocation() {
		// If the permission is not granted yet, the flow resumes in chooseLocation from the
		// callback.
		boolean isGrant = requestPermissions("ChatListViewActivityClickMap", "location", true, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				chooseLocation();
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {

			}
		});
		if (isGrant && FileUtils.checkStorageSpace(this, true, 200)) {
			String regionISO = PhoneSmsUtil.getSimCountry(this).domainName;
			// For region CN only the input layout is reset, and no map screen is started from
			// here.
			if ("CN".equals(regionISO)) {
				if (FileUtils.checkMapAvailable(this)) {
					resetInputLayout(rootLayout);
				}
			} else {
				if (app.hasMaps) {
					if (FileUtils.checkMapAvailable(this)) {
						resetInputLayout(rootLayout);
						launchIntent = new Intent(ChatListViewActivity.this, GoogleMapV2Activity.class);
						launchIntent.putExtra("fromActivity", TAG);
						startActivityForResult(launchIntent, 6);
						Analytics.logEvent("message", "chat_select_location");
					}
				} else {
					loadingDialog = new LoadingDialog(ChatListViewActivity.this);
					loadingDialog.setMessage("Loading...");
					loadingDialog.setCancelable(true);
					contactInfo = new LocationMapFetcher(ChatListViewActivity.this, messageHandler, loadingDialog);
					showDialog(3, new Bundle());
				}
			}
		}
	}

	public final void loadPhoneBean() {
		if (10 == chatType) {
			phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), "" + briveToId);
			if (phoneBean != null) {
				callPlan = CallPlanDao.getCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
				long diffTime = phoneBean.expireTime;
				int callplanDays = DateUtil.msToDays(diffTime);

				// The plan counts as valid only when msToDays of expireTime is positive.
				if (callplanDays > 0) {
					callPlanValid = true;
				} else {
					callPlanValid = false;
				}
			}
		}
	}

	public final boolean checkPhoneCallPlan() {
		// A missing phone bean, a missing plan or an available plan lets the send go ahead without
		// any check.
		if (phoneBean == null) {
			return true;
		}

		if (callPlan == null) {
			return true;
		}

		if (isCallplanAvailable(callPlan)) {
			return true;
		}

		// Remaining texts are the allowance minus texts used both ways. For example, 100 - 40 - 52
		// leaves 8, which falls in the 1 to 10 window.
		int textsLeft = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;

		// Returns false only in the 1 to 10 window, after showing the refill reminder. Zero or
		// negative counts only mark the plan invalid, and the method still returns true.
		if (textsLeft > 0 && textsLeft <= 10) {
			String remindTexts = "" + textsLeft;
			callLayout.setVisibility(View.VISIBLE);
			hintView.setText(getResources().getString(StringIds.texts_remaining_reminder, phoneBean.formatNationalNumber(), remindTexts));
			attachButton.setText(getResources().getString(StringIds.refill));
			cameraIcon.setTag(1);
			return false;
		} else if (textsLeft <= 0) {
			checkCallPlanRemaining(textsLeft);
		}

		return true;
	}

	//Walkie talkie processing
	public final void startWalkieTalkie() {
		String[] filePaths = null;
		// Android 13 and later need only the microphone. Older versions also ask for storage.
		if (PermissionManager.isAndroid13OrLater()) {
			filePaths = new String[]{"android.permission.RECORD_AUDIO"};
		} else {
			filePaths = new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
		}
		boolean isGrant = requestPermissions("ChatListViewActivityClickMicro", "microphone", true, filePaths, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {

				startWalkieTalkie();
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
			}
		});
		// Returns when access is still pending. A later grant continues in
		// the callback's startWalkieTalkie.
		if (!isGrant)
			return;

		prepareVoiceInput();
		ButtonStyler.restoreButtonPairReversed(rightButton, leftButton, this);
		// Posts message 40 with arg1 3 to messageHandler after 200 ms.
		Message msg = messageHandler.obtainMessage();
		msg.what = 40;
		msg.arg1 = 3;
		messageHandler.sendMessageDelayed(msg, 200);

		ButtonStyler.applySendStyle(sendButton, false, inputEditText, chatType, this);
		showWalkieButton();

		Analytics.logEvent("message", "chat_click_walkietalk");

	}

	public final void loadChatGroup() {
		if (10 == chatType) {
			// Type 10 chats also use briveToId in the lookup key. Other types are looked up
			// by group id, type and authority only.
			chatGroup = ChatGroupTableOperation.getChatGroupByKeys(ChatListViewActivity.this,
					Long.parseLong(chatName), briveToId, chatType, authority);
		} else {
			chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(ChatListViewActivity.this,
					Long.parseLong(chatName), chatType, authority);
		}
	}

	public final void releaseResources() {
		if (cancelLayout != null) {
			cancelLayout.setBackgroundResource(0);
			cancelLayout = null;
		}

		if (composerContainer != null) {
			composerContainer = null;
		}


		if (chatInputHandler != null) {
			chatInputHandler.release();
			chatInputHandler = null;
		}
		// controller, audioPlayerHelper and groupHelper are released but keep their references.
		if (controller != null) {
			controller.releaseActivity();
		}
		if (audioPlayerHelper != null) {
			audioPlayerHelper.detach();
		}
		if (groupHelper != null) {
			groupHelper.release();
		}
		// chatAdapter and listView become null here, so any later call that uses them, such as
		// updateDeleteFromRemote, must not run after this.
		if (chatAdapter != null) {
			chatAdapter.clearActivity();
			chatAdapter = null;
		}

		if (listView != null) {
			listView = null;
		}
	}

	/**
	 * leftMargin ends at 0 either way. Hiding also clears isEditing. bottomLayoutParams and
	 * contactLayout must already be set.
	 */
	public final void setLeftPanelVisible(boolean visible) {
		hasPendingLoad = visible;
		if (visible) {
			bottomLayoutParams.leftMargin = 0;
		} else {
			isEditing = false;
			bottomLayoutParams.leftMargin = 0;
		}
		contactLayout.setLayoutParams(bottomLayoutParams);
	}

	public final void chooseNote() {
		// Same storage rule as chooseDocument: Android 13 and later skips the request.
		boolean isGrant = PermissionManager.isAndroid13OrLater() || requestPermissions("ChatListViewActivityClickNote", "storage", true,
				new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
				new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted(PermissionManager.PermissionResult result) {

						chooseNote();
					}

					@Override
					public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {

					}
				});
		if (isGrant) {
			resetInputLayout(rootLayout);
			if (FileUtils.checkStorageSpace(ChatListViewActivity.this, true, 200)) {

				Intent i = new Intent(ChatListViewActivity.this, NoteActivity.class);
				// NoteActivity is started with fromchat 100 and request code 14.
				i.putExtra("fromchat", 100);

				startActivityForResult(i, 14);
				Analytics.logEvent("message", "chat_select_note");
			}
		}
	}

	/**
	 * Initialize volume status
	 */
	public void initRecordState() {
		// speakerOn is set first because the routing call that follows is given this state.
		currentVoice.speakerOn = AudioRouteHelper.isWiredHeadsetOn(ChatListViewActivity.this);
		AudioRouteHelper.routeAudioFor(currentVoice, this);
	}

	public final void sendDraftMessage() {
		// The recorder reloads messages only when a non-empty video path is set.
		if (currentVideoPath != null && !"".equals(currentVideoPath)) {
			if (audioRecorder != null) {
				audioRecorder.setMessageList(messageList);
				audioRecorder.loadMessages();
			}
		}

	}

	public final void updateCallPlanText(PhoneBean phoneBeanExpireTime, Callplan callPlan) {
		if (callPlan != null && phoneBeanExpireTime != null) {

			// Negative balances are clamped to 0 for display. For example, 100 - 30 - 80 = -10
			// shows as 0 minutes.
			int leftMinutes = callPlan.maxTotalMinutes - callPlan.usedMinutesIn - callPlan.usedMinutesOut;

			if (leftMinutes < 0) {
				leftMinutes = 0;
			}

			int leftDays = DateUtil.msToDays((long) phoneBeanExpireTime.expireTime);
			if (leftDays < 0) {
				leftDays = 0;
			}

			// phone number
			String phoneNumber = "" + (phoneBeanExpireTime.isInternational() ? phoneBeanExpireTime.getInternationalNumber() : phoneBeanExpireTime.formatNationalNumber()) + "\n";
			final String planDescription2;

			if (isCallplanAvailable(callPlan)) {
				final String planDescription = (PaySubsHelper.isSpecialPlan(callPlan.maxTotalTexts, callPlan.productId) || PaySubsHelper.isCallplan19Prefix(callPlan.productId))
						? PackageGroupManager.getInstance().loadGroup().name
						: getResources().getString(StringIds.unlimited_texts);

				if (PaySubsHelper.isArGroupPrefix(phoneBeanExpireTime.planCode)) {
					planDescription2 = phoneNumber + "\n" + leftMinutes + " " + getString(StringIds.minutes) + "\n" + planDescription + "\n" + (callPlanValid ? PaySubsHelper.getCallplanDescription(phoneBeanExpireTime.planCode, callPlan, this) : getString(StringIds.plan_expired));
				} else if (leftDays == 0) {
					planDescription2 = phoneNumber + getResources().getString(StringIds.callplan_info, "" + leftMinutes, planDescription);
				} else {
					planDescription2 = phoneNumber + getResources().getString(StringIds.callplan_info_with_days, "" + leftMinutes, planDescription, "" + leftDays);
				}
				callInfoText.setText(planDescription2);
			} else {
				int remainingTexts = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;

				if (remainingTexts < 0) {
					remainingTexts = 0;
				}

				String msg;
				if (PaySubsHelper.isArGroupPrefix(phoneBeanExpireTime.planCode)) {
					// A maxTotalTexts of -1 is shown as unlimited texts instead of a count.
					if (callPlan.maxTotalTexts == -1) {
						msg = phoneNumber + "\n" + leftMinutes + " " + getString(StringIds.minutes) + "\n" + getResources().getString(StringIds.unlimited_texts) + "\n" + (PaySubsHelper.getCallplanDescription(phoneBeanExpireTime.planCode, callPlan, this));
					} else if (autoPlay2) {
						msg = CallingPlans.buildMessageWithName(phoneNumber, leftMinutes, remainingTexts, callPlanValid, phoneBeanExpireTime.planCode);
					} else {
						msg = phoneNumber + "\n" + leftMinutes + " " + getString(StringIds.minutes) + "\n" + remainingTexts + " " + getString(StringIds.texts) + "\n" + (callPlanValid ? PaySubsHelper.getCallplanDescription(phoneBeanExpireTime.planCode, callPlan, this) : getString(StringIds.plan_expired));
					}
				} else if (autoPlay2) {
					msg = CallingPlans.buildMessage(phoneNumber, leftMinutes, remainingTexts, leftDays);
				} else if (leftDays == 0) {
					msg = phoneNumber + getResources().getString(StringIds.callplan_info, "" + leftMinutes, "" + remainingTexts);
				} else {
					msg = phoneNumber + getResources().getString(StringIds.callplan_info_with_days, "" + leftMinutes, "" + remainingTexts, "" + leftDays);
				}
				callInfoText.setText(msg);
			}
		}
	}

	public final void resetLayoutMargin() {
		openTrialSendActivity(0);
	}

	public final void updateDeleteFromRemote(int isDeleteFromRemote, long msgId) {
		ArrayList list = this.messageList;
		for (Object item : list) {
			ChatGroupMessage message = (ChatGroupMessage) item;
			if (message.jucoreMsgId == msgId) {
				message.isDeleteFromRemote = isDeleteFromRemote;
				break;
			}
		}
		// The list is pushed back to the adapter and redrawn even when no message matched. Only
		// the first message with the matching jucoreMsgId is updated. chatAdapter must not yet be
		// released.
		chatAdapter.setMessages(this.messageList);
		chatAdapter.notifyDataSetChanged();
	}

	public final void initChatTypeViews() {
		if (chatType == 0) {
			friendOptionLayout.setVisibility(View.VISIBLE);
			// The multi-friend option needs at least two owned friends.
			if (accountManager != null && accountManager.getOwnedFriends().size() >= 2) {
				multiFriendOptionLayout.setVisibility(View.VISIBLE);
			}
		}
		// Sharing stays visible only for chat types 0 and 3.
		if (chatType != 0 && 3 != chatType) {
			shareOptionLayout.setVisibility(View.GONE);
		}
		// Types 9, 2 and 3 return early, so none of the later type-specific setup runs for them.
		if (9 == chatType) {
			callOptionLayout.setVisibility(View.GONE);
			mediaOptionLayout.setVisibility(View.GONE);
			extraOptionLayout.setVisibility(View.GONE);
			return;
		}
		if (2 == chatType) {
			callOptionLayout.setVisibility(View.GONE);
			return;
		}
		if (3 == chatType) {
			optionTitleView.setText(StringIds.chat_option_label);
			optionIconView.setBackgroundResource(ResourceIds.chat_option_icon);
			return;
		}
		// Type 10 refreshes the call plan before using it. A null plan returns early, so the
		// display name and number sync are skipped.
		if (10 == chatType) {
			audioPlayerHelper.bindViews();
			audioPlayerHelper.setUserKey("" + briveToId);
			audioPlayerHelper.setNumber(chatName);
			audioPlayerHelper.refreshState();
			telviVexLayout.setVisibility(View.VISIBLE);
			if (phoneBean == null) {
				CMTracer.info(TAG, "phoneBean is null");
			}
			refreshCallPlan();
			if (callPlan == null) {
				CMTracer.info(TAG, "callplan is null");
				return;
			}
			if (chatAdapter != null && phoneBean != null) {
				chatAdapter.setDisplayName(phoneBean.displayName);
			}
			new TelviVexSync().sync(phoneBean.phoneNumber, phoneBean.countryCode, callerPhone);
		}
	}

	public final void openRoute(final ChatGroupMessage cgm) {
		String filePaths[] = new String[]{
				"android.permission.ACCESS_FINE_LOCATION",
		};
		boolean isGrant = requestPermissions("ChatListViewActivityClickRoute", "location", true, filePaths, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {

				openRoute(cgm);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {

			}
		});
		if (!isGrant)
			return;

		// Nothing happens unless the session is idle, even when the permission is granted.
		if (!accountManager.isIdle) {
			return;
		}

		String regionISO = PhoneSmsUtil.getSimCountry(this).domainName;
		if ("CN".equals(regionISO)) {
			FileUtils.checkMapAvailable(this);
		} else {
			if (app.hasMaps) {
				launchIntent = new Intent(ChatListViewActivity.this, GoogleMapV2RouteActivity.class);
				launchIntent.putExtra("senderPosition", cgm.subPath);
				launchIntent.putExtra("cgm", cgm);
				startActivity(launchIntent);
			}
		}
		// The message is marked opened and read, and message 11 is sent, whatever the region or
		// whether a map was started.
		GroupMessageLock.lockReceivedMessage(cgm, ChatListViewActivity.this);
		GroupMessageUtils.markRead(cgm, ChatListViewActivity.this);
		messageHandler.sendEmptyMessage(11);


	}

	public final void showWalkieButton() {
		avatarImage.setImageResource(ResourceIds.walkie_talkie_icon);
		cancelLayout.setBackgroundResource(ResourceIds.walkie_talkie_bg);
		floatingSubtitle.setText(getResources().getString(StringIds.press_to_talk));
	}

	public final void restoreBottomLayout() {
		if (rootLayout != null) {
			// 打印恢复前状态
			logKeyboardState("恢复底部布局前");

			Log.d("KeyboardDebug", "=== 恢复底部布局 ===");

			// Re-adds ALIGN_PARENT_BOTTOM and puts back savedBottomMargin, so the input bar sits
			// at the bottom again after keyboard handling.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
			if (param != null) {
				// 恢复原始定位（确保回到屏幕底部）
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				// 恢复bottomMargin到原始位置
				param.bottomMargin = savedBottomMargin;
				rootLayout.setLayoutParams(param);
				Log.d("KeyboardDebug", "恢复 bottomMargin 到原始值: " + savedBottomMargin + ", 确保ALIGN_PARENT_BOTTOM规则");
			}

			// 强制重新布局
			rootLayout.requestLayout();

			showKeyboardLayout();

			// Posted so the recording layout is invalidated and checked after the requested layout
			// pass, not before it.
			rootLayout.post(new Runnable() {
				@Override
				public void run() {
					// 重建 View
					recordingLayout.invalidate();
					recordingLayout.requestLayout();

					// 再次验证
					verifyBottomLayout(ChatListViewActivity.this);
				}
			});

			Log.d("KeyboardDebug", "恢复完成，view可见性: " + rootLayout.getVisibility());

			logKeyboardState("恢复底部布局后");
		}
	}

	public final void showChatDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(StringIds.premium_dialog_title);
		dialog.showMessage(StringIds.premium_dialog_message);
		dialog.setConfirmButton(StringIds.premium_confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PremiumCloudFlow.getInstance().openPremiumScreen(ChatListViewActivity.this);
			}
		});
		// The cancel button has no listener, so it only closes the dialog.
		dialog.setCancelButton(StringIds.cancel, null);
		dialog.show();
	}

    public final void sendTextMessage() {
        String msgContent = inputEditText.getText().toString();
        ChatGroupMessage chatMsgData = null;
        if (9 == chatType) {
            LogUtil.info("ChatListViewActivity", "press send msg button, send sms msg!");
            ActivityAnalytics.trackEvent(this, "privateMsg_ga", "Messages", "send_a_private_message", null);
            chatMsgData = createMessage(msgContent, 9, msgContent, "", 0, 3, "0");
            // SMS sending is handed the local row id, because createMessage gives type 9 messages
            // no Jucore id.
            SmsUtil.sendSms(chatName, msgContent, chatMsgData.id, this);
            pageSize++;
            startSendMessage(chatMsgData);
            inputEditText.setText("");
        } else if (10 == chatType) {
            LogUtil.info("ChatListViewActivity", "press send msg button, send virtual number sms msg!");
            // Each check below returns before createMessage runs, so a failed network, unavailable
            // number, missing plan or trial limit leaves no message row behind.
            if (!PromptHelper.checkAndPrompt(this)) {
                LogUtil.info("ChatListViewActivity", "press send msg button,send virtual number sms msg, abort with network failure!");
                return;
            }

            if (PhoneUtils.showBlockingDialog(this, phoneBean)) {
                LogUtil.info("ChatListViewActivity", "press send msg button,send virtual number sms msg, pause or stop or configue or no minute status!");
                return;
            }

            // without a valid call plan another number is offered or a plan has to be bought
            callPlanValid = CallPlanDao.hasPlanFor(accountId + "", String.valueOf(briveToId), "query_text");

            if (callPlanValid) {
                if (!checkTrialLimit(1)) {
                    LogUtil.info("ChatListViewActivity", "trial restrict send");
                    return;
                }
                chatMsgData = createMessage(msgContent, 100, msgContent, "", 0, 3, "0");

                pageSize++;
                BriveToMessageSender.sendMessage(callerPhone, msgContent, chatMsgData.jucoreMsgId, briveToId + "", 0, "", this);

                startSendMessage(chatMsgData);
                inputEditText.setText("");
            } else {
                LogUtil.info(TAG, "send virtual number sms msg . no valid");

                // With no phoneBean there is no number to offer, so the out-of-use dialog is shown
                // with the group owner id instead.
                if (phoneBean != null) {
                    BriveToDialogs.showNumberChooser(accountId, phoneBean, chatName, msgContent, this);
                } else {
                    BriveToDialogs.showOutOfUseDialog(accountId, String.valueOf(groupOwnerId), msgContent, this, chatName, BriveToDialogs.fromMsgSource);
                }
            }
        } else {
            LogUtil.info("ChatListViewActivity", "press send msg button, send kexin msg!");
            //check network before send msg
            if (!PromptHelper.checkAndPrompt(this)) {
                LogUtil.info("ChatListViewActivity", "press send msg button, abort with network failure!");
                return;
            }
            // The parser's map is read under keys 1 and 2 for the plain text and the tags; both
            // are cast to String.
            HashMap emojiData = SearchHighlightUtil.extractEmojiCodes(msgContent);
            String emojiText = (String) emojiData.get(1);

            String emojiTags = (String) emojiData.get(2);
            createAndSendGroupMessage(msgContent, 0, emojiText, emojiTags,
                    0, lockLevel, Integer.toString(expireMinutes));
        }
    }

    public final void resetInputState() {

    }

    public final String resolveBackground(String chatBackground, String globalBackground) {
        String result = null;
        // An empty string counts as unset, so the chat's own background wins, then the global one,
        // then the default name. The result is a name string, not a resource id.
        if (chatBackground != null && !"".equals(chatBackground)) {
            result = chatBackground;
        } else if (globalBackground != null && !"".equals(globalBackground)) {
            result = globalBackground;
        } else {
            result = "R.drawable.chat_background_01";
        }
        return result;
    }

    public void initChatContent() {
        ChatGroup chatGroupData = new ChatGroup(chatFlags, chatType, chatName, groupOwnerId + "", accountId);
        if (10 == chatType) {
            // The lookup thread is started once and reused; every call only issues a new query. If
            // no contact name is known yet, the previous titleText is kept.
            if (nameResolveThread == null) {
                nameResolveThread = new NameResolveThread(chatName, messageHandler, numberLookupFlag, this);
                nameResolveThread.start();
            }
            nameResolveThread.requestResolve();
            if (!StringHelper.isEmpty(contactDisplayName)) {
                titleText = contactDisplayName;
            }
        } else {
            titleText = ChatGroupNameUtil.getGroupDisplayName(chatGroupData, messageList, this, "");
        }
        updateTitleText();
    }

    public void switchAudioRoute() {
        // The speaker flag is toggled before visible rows are refreshed and the audio is rerouted,
        // so both use the new setting.
        currentVoice.toggleSpeaker();
        refreshVisibleItems();
        AudioRouteHelper.routeAudioFor(currentVoice, this);
    }

    public final void initProgressHandler() {
        // The handler is a shared instance; each setter replaces whatever list, adapter and
        // activity an earlier screen bound to it.
        progressHandler = groupHelper2 = FileProgressHandler.getInstance();
        MessageSender.registerHandler(progressHandler.handler);
        progressHandler.setAdapter(chatAdapter);
        progressHandler.setMessages(messageList);
        progressHandler.setListView(listView);
        progressHandler.setTitleView(floatingTitleText);
        bindProgressListener();
    }

    public final void sendFileMessage(String path, String fileName) {
        SyveViaData data = DocUtils.readDocData(new File(path));
        // An unreadable document aborts before any message row is created.
        if (data == null) {
            return;
        }
        String text = data.title + " " + DocUtils.formatSize(data.docId);
        ChatGroupMessage msg = createAndSendGroupMessage(path, 61, fileName, "",
                0, lockLevel, Integer.toString(expireMinutes));
        // The display text is the file name and formatted size joined by a space. It is written to
        // column data6 and also copied onto the matching in-memory message so the list shows it
        // without a reload. If no list entry has msg.id, only the database copy changes.
        ChatGroupMessageTable.updateStringColumnById(this, msg.id, text, "data6");

        uploadTaskCreator.addDocumentUploadTaskFromMessage(msg, (int) userProfile.publicUserId, chatGroupId, groupOwnerId, chatType, accountId);
        chatAdapter.downloadProgress.put(lastMessageId, 0);

        for (Object item : messageList) {
            ChatGroupMessage m = (ChatGroupMessage) item;
            if (msg.id == m.id) {
                m.fileDescribeInfo = text;
                break;
            }
        }

        if (chatAdapter != null) {
            chatAdapter.setMessages(messageList);
            chatAdapter.notifyDataSetChanged();
        }
        messageHandler.sendEmptyMessage(23);
    }

    /**
     * Shows the calling hint; the handler is told to update it after 5 seconds.
     */
    public final void showSendingHint() {
        // Without a friend or handler nothing is shown. CallStatus.state 1 uses the calling view,
        // any other state the dialing view, both with the same text. Message 14 is posted 5000 ms
        // later.
        if (friend != null && messageHandler != null) {
            if (offlineTipView != null) {
                offlineTipView.setVisibility(View.GONE);
            }

            if (busyTipView != null) {
                busyTipView.setVisibility(View.GONE);
            }

            if (ChatBackgroundHelper.minWidth == 1) {
                if (callingTipView != null) {
                    callingTipView.setVisibility(View.VISIBLE);
                    callingTipView.setText(getString(StringIds.calling));
                }
            } else {
                if (dialingTipView != null) {
                    dialingTipView.setVisibility(View.VISIBLE);
                    dialingTipView.setText(getString(StringIds.calling));

                }
            }
            messageHandler.sendEmptyMessageDelayed(14, 5000L);
        }
    }

    public void stopRecording() {
        recordDuration = (int) (new Date().getTime() - talkDownTime);
        int duration = 0;
        if (walkieTalkie != null) {
            // The length reported by the engine goes to the task's duration, while the talk's
            // time takes recordDuration. With no walkieTalkie the duration is 0.
            duration = walkieTalkie.WTStopRecord();
        }

        if (currentMessageTask != null) {
            MessageSender.postAlbumProgress(currentMessageTask.taskId, duration);
            currentMessageTask.fileTimeDuration = recordDuration;
            currentMessageTask.duration = duration;
        }

        // recordings of one second or less are dropped
        if (recordDuration > 1000) {
            sendRecordedVoice();
        } else {
            discardVoiceMessage();
        }

    }

    public final void bindProgressListener() {
        progressHandler.setListActivity(this);
    }

    public ChatGroupMessage createMessage(String content, int messageType, String message, String fileDescribeInfo, int subType, int messageFlag,
                                          String callLogState) {
        int sendState;
        long jucoreMsgId;
        // Only chat type 9 skips the Jucore id: it gets jucoreMsgId 0 and sendState 4, while every
        // other type allocates an id and starts at sendState 10. The SMS branch of sendTextMessage
        // therefore keys the send by the local row id, and the virtual number branch by
        // jucoreMsgId.
        if (chatType != 9) {
            jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            sendState = 10;
        } else {
            jucoreMsgId = 0L;
            sendState = 4;
        }
        ChatGroupMessage msg = ChatGroupMessage.getInstance(content, messageType, 1, chatName, sendState, messageFlag,
                chatFlags, contentText, message, subType, fileDescribeInfo, callLogState, jucoreMsgId);
        // The database row id becomes both msg.id and lastMessageId. The send methods below
        // register download progress under lastMessageId, so they rely on this being the row just
        // inserted.
        msg.id = lastMessageId = ChatGroupMessageTable.insertMessage(msg, this, accountId);
        LogUtil.info("chatListViewActivity+++++++++++++++++ jucoreMsgId", "" + jucoreMsgId);
        return msg;
    }

    /**
     * Start Timer
     */
    public final void startRecordTimer() {

        refreshTimer = new Timer();

        TimerTask refreshCurrentRow = new TimerTask() {
            @Override
            public void run() {
                ChatListViewActivity.this.messageHandler.sendEmptyMessage(43);
            }
        };
        // Fires immediately and then every 200 ms, so message 43 reaches the handler five times a
        // second until finishRecording cancels the timer. The post goes through the handler
        // because TimerTask runs on the timer's own thread.
        refreshTimer.scheduleAtFixedRate(refreshCurrentRow, 0L, 200L);
    }

    /**
     * finish voice recording
     */
    public void finishRecording() {
        // stopRecording runs before the timer is cancelled and the state is replaced, so it still
        // sees the current task and recordDuration.
        resetInputLayout(rootLayout);
        recordingStopped = true;
        stopRecording();

        // cancel voice recording timer
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // Resetting the tag here is what lets the next press pass the tag check in onTalkAction.
        composerContainer.setTag(TALK_TAG_NORMAL);
        recordingState = new RecordingState();
    }

    // use custom 2-finger gesture to call lockoutActivity
    public void initScaleDetector() {
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    Log.i("scaleDetector Factor", "" + detector.getScaleFactor());
                    // Pinching the fingers together to below 58% of their starting distance opens
                    // LockoutActivity. The listener is created only once per activity.
                    if (detector.getScaleFactor() < 0.58) {
                        Intent intent = new Intent(ChatListViewActivity.this, LockoutActivity.class);
                        startActivity(intent);
                    }
                    return super.onScale(detector);
                }

            });
        }
    }

    public final void sendCardMessage(String uri, String name) {
        ChatGroupMessage chatMsgData = createAndSendGroupMessage(uri, 60,
                name, "", 0, lockLevel, Integer.toString(expireMinutes));
        uploadTaskCreator.addCompositeUploadTask(uri, (int) userProfile.publicUserId, chatGroupId, lockLevel, chatType,
                60, lastMessageId, groupOwnerId, chatMsgData.jucoreMsgId, accountId, expireMinutes);
        // Progress starts at 0 under the row id set by the last createMessage insert.
        chatAdapter.downloadProgress.put(lastMessageId, 0);
        messageHandler.sendEmptyMessage(23);
    }

    /**
     * phoneBean and callPlan must be non-null. codeSent is true only when voicemail is enabled
     * (category 1). The result arrives under request code 26.
     */
    public final void openTrialSendActivity(int sendMessageFlag) {
        Intent intent = new Intent(this, PrivateTrialPackageSendOrReceiveNUpgradeActivity.class);
        intent.putExtra("phoneNumber", phoneBean.formatNationalNumber());
        intent.putExtra("ftProductId", callPlan.productId);
        intent.putExtra("sendMsg", sendMessageFlag);

        CodeBean codeBean = new CodeBean();
        codeBean.phoneNumber = phoneBean.phoneNumber;
        codeBean.category = phoneBean.voicemailEnabled ? 1 : 0;
        codeBean.countryCode = phoneBean.countryCode;
        codeBean.areaCode = phoneBean.areaCode;
        codeBean.providerId = phoneBean.providerId;
        codeBean.packageServiceId = phoneBean.packageServiceId;
        codeBean.phoneType = phoneBean.payType;
        codeBean.codeSent = codeBean.category != 0;
        intent.putExtra("code_bean", codeBean);
        startActivityForResult(intent, 26);
    }

    public final void onTalkAction(int eventType) {
        switch (eventType) {
            case MotionEvent.ACTION_DOWN: // -----button pressed---------
                talkLayout.setBackgroundResource(DrawableIds.talkButtonPressed);
                // Recording only starts when the tag's int value is 0. talkDownTime is still reset
                // on every press, so the 2 second measure always counts from the latest press.
                if (((Integer) composerContainer.getTag()).intValue() == 0) {
                    talkHintText.setText(getResources().getString(StringIds.talkRecording));
                    startTalking();
                }
                talkDownTime = new Date().getTime();

                break;
            case MotionEvent.ACTION_UP: // -----button free---------
                long intervalLong = new Date().getTime() - talkDownTime;
                // held longer than 2 seconds
                if (intervalLong > 2000L) {
                    finishRecording();
                } else {
                    // A release within 2 seconds marks the button as cancelled on the first
                    // release and only finishes on a later one whose tag is already at or above
                    // TALK_TAG_CANCEL. For example, a 1.5 s hold shows the cancel hint, and the
                    // next short release finishes. The tag must be a non-null Integer or the cast
                    // fails.
                    if (TALK_TAG_CANCEL.intValue() <= ((Integer) composerContainer.getTag()).intValue()) {
                        finishRecording();
                    } else {
                        composerContainer.setTag(TALK_TAG_CANCEL);
                        //cancel recording
                        talkHintText.setText(getResources().getString(StringIds.talkCanceled));
                    }
                }

                break;
        }
    }

    public final void initNoticeViews() {
        noticeLayout = (RelativeLayout) findViewById(ViewIds.noticeLayout);
        noticeIcon = (ImageView) findViewById(ViewIds.noticeIcon);
        noticeCloseIcon = (ImageView) findViewById(ViewIds.noticeCloseIcon);
        noticeCloseLayout = (RelativeLayout) findViewById(ViewIds.noticeCloseLayout);
        noticeActionLayout = (RelativeLayout) findViewById(ViewIds.noticeActionLayout);
        noticeActionIcon = (ImageView) findViewById(ViewIds.noticeActionIcon);
        noticeActionLayout.setOnClickListener(this);
        noticeActionIcon.setOnClickListener(this);
        noticeBodyLayout = (RelativeLayout) findViewById(ViewIds.noticeBodyLayout);
        noticeContainer = (RelativeLayout) findViewById(ViewIds.noticeContainer);
    }

    public void sendImageMessage(int selectType, MediaPathBuilder picPathArr) {
        ChatGroupMessage message = null;
        if (null == uploadTaskCreator) {
            uploadTaskCreator = new UploadTaskCreator();
        }
        // selectType must be 1 or 2. message is assigned only in these two branches and is
        // dereferenced by savePicture below. The branches differ only in the selectType stored on
        // the message.
        if (2 == selectType) {
            message = createAndSendGroupMessage(picPathArr.originalPath, 2,
                    "", "", selectType, lockLevel, Integer.toString(expireMinutes));
            uploadTaskCreator.addUploadTask(picPathArr.originalPath, (int) userProfile.publicUserId, chatGroupId, lockLevel, chatType,
                    2, lastMessageId, groupOwnerId, message.jucoreMsgId, accountId, expireMinutes, chatGroup.sendOriginalPhoto);
            if (chatAdapter != null) {
                if (null != chatAdapter.downloadProgress) {
                    chatAdapter.downloadProgress.put(lastMessageId, 0);
                }
            }
        } else if (1 == selectType) {
            message = createAndSendGroupMessage(picPathArr.originalPath, 2,
                    "", "", selectType, lockLevel, Integer.toString(expireMinutes));
            uploadTaskCreator.addUploadTask(picPathArr.originalPath, (int) userProfile.publicUserId, chatGroupId, lockLevel, chatType,
                    2, lastMessageId, groupOwnerId, message.jucoreMsgId, accountId, expireMinutes, chatGroup.sendOriginalPhoto);
            if (chatAdapter != null) {
                if (null != chatAdapter.downloadProgress) {
                    chatAdapter.downloadProgress.put(lastMessageId, 0);
                }
            }
        }

        // The compressed path goes to the album, while the original path was uploaded. kexinId
        // must parse as a long.
        AlbumDataTable.saveChatVideo(chatGroupId, chatType, picPathArr.compressPath, message.jucoreMsgId,
                this, groupOwnerId, Long.parseLong(message.kexinId), 0, 0);
        messageHandler.sendEmptyMessage(23);

    }

    /**
     * The row is deleted before its upload task is removed. Message 28 is posted before 11.
     */
    public final void discardVoiceMessage() {
        deleteCurrentMessage();

        if (null != uploadTaskCreator) {
            uploadTaskCreator.removeUploadTask(currentMessageTask);
        }

        if (null != messageHandler) {
            messageHandler.sendEmptyMessage(28);
            messageHandler.sendEmptyMessage(11);
        }

    }

    public final void startTalking() {

        // Presses within 1000 ms of the previous one are ignored.
        if (ClickGuard.isFastClick(1000L)) {
            return;
        }

        if (!PromptHelper.checkAndPrompt(this)) {
            return;
        }

        // prepareTalk runs before the storage check, so it still runs when storage is not ready
        // and recording is abandoned.
        prepareTalk();
        if (!FileUtils.isStorageReady(this, true)) {
            return;
        }

        // The voice message row exists before recording starts; recordingState is keyed by its row
        // id so stop or discard can find it.
        ChatGroupMessage chatMsgData = createVoiceMessage();
        ChatGroup chatGroupData = new ChatGroup(0, chatType, chatName, groupOwnerId + "", accountId);
        clearEditDrawables();
        stopVoicePlayback();

        recordingState = new RecordingState(chatMsgData.id);

        composerContainer.setTag(TALK_TAG_NORMAL);

        startVoiceRecord(chatGroupData, chatMsgData);
    }

    public final void toggleLabelList() {
        // The label views are looked up from popupView on every call, so popupView must be set.
        // The adapter is rebuilt even when the list is being hidden.
        labelLayout = (RelativeLayout) popupView.findViewById(ViewIds.labelLayout);
        labelListView = (ListView) popupView.findViewById(ViewIds.labelListView);

        if (labelLayoutVisible) {
            labelLayoutVisible = false;
            labelLayout.setVisibility(View.INVISIBLE);
        } else {
            labelLayoutVisible = true;
            labelLayout.setVisibility(View.VISIBLE);
        }

        //add label list
        LabelListAdapter adapter = new LabelListAdapter(this, labelItems);
        labelListView.setAdapter(adapter);
        labelListView.setOnItemClickListener(this);

    }

    public final void sendLinkMessage(String name, String link) {
        // The name is the message content and the link its message text; the upload task carries
        // both.
        ChatGroupMessage chatMsgData = createAndSendGroupMessage(name, 3, link, "",
                0, lockLevel, Integer.toString(expireMinutes));
        // create upload task
        uploadTaskCreator.addUploadTaskWithExtra(name, (int) userProfile.publicUserId, chatGroupId, lockLevel, chatType,
                3, lastMessageId, groupOwnerId, chatMsgData.jucoreMsgId, accountId, link, expireMinutes);
        chatAdapter.downloadProgress.put(lastMessageId, 0);
        messageHandler.sendEmptyMessage(23);
    }

    public final void sendRecordedVoice() {

        finishVoiceMessage(recordDuration);
        if (null != messageHandler) {
            messageHandler.sendEmptyMessage(11);
        }
    }

    /**
     * Plays or pauses a voice message once the microphone and storage permissions are granted.
     */
    public void playVoiceMessage(final ChatGroupMessage msgData) {
        // Permissions are checked before anything plays. When they are not yet granted, onGranted
        // calls this method again with the same message, so playback resumes from the top. A
        // denial does nothing. From Android 13 on only RECORD_AUDIO is requested; older versions
        // also ask for the two storage permissions.
        if (requestPermissions("ChatListViewActivityClickTalk", "microphone", true, PermissionManager.isAndroid13OrLater() ?
                new String[]{"android.permission.RECORD_AUDIO"} :
                new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                ChatListViewActivity.this.playVoiceMessage(msgData);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean alwaysDenied) {

            }
        })) {
            // Playback is refused while a phone call is active.
            if (ChatViewState.mutedFlag) {
                LogUtil.info(TAG, "chatTalkOnPhoning");
                return;
            }

            // Messages in chats other than type 10 are played by playFriendVoice and skip the read
            // marking and state handling below.
            if (10 != chatType) {

                playFriendVoice(msgData);
                refreshVisibleVoiceItems();
                return;
            }

            if (canPlayVoice(msgData)) {
                markVoiceRead(msgData);
                final String filePath = msgData.message;

                long playingId = currentVoice.startTime;
                // Starting a different message replaces currentVoice with a fresh state at
                // position 0. The old one is stopped first unless its id is 0, which marks nothing
                // playing.
                if (playingId != msgData.id) {
                    if (0L != playingId) {
                        stopVoicePlayback();
                    }
                    currentVoice = new ChatViewState(msgData.id, msgData.jucoreMsgId, 0L);

                }
                ChatViewState voiceState = currentVoice;
                if (voiceState.selected) {
                    // pause the voice that is playing
                    ChatViewState.voicePlaying = false;
                    // A playing state with position 0 means the file is still being prepared and
                    // has no pause point yet, so preparation is stopped instead of calling
                    // pause().
                    if (voiceState.lastTime == 0L) {
                        LogUtil.info(TAG, "now playing item in prepare status !! stop()");
                        stopPreparingVoice();
                        return;
                    } else {
                        voicePlayer.pause();
                    }
                } else {
                    LogUtil.info(TAG, "chatTalkNowPlayingItem id = " + currentVoice.startTime + "  **play voice");
                    ChatViewState startState = currentVoice;
                    ChatViewState.voicePlaying = true;
                    if (startState.lastTime == 0L) {
                        preparePlayback();
                        // load and play the audio file off the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                voicePlayer.playFile(filePath, accountId);
                            }
                        }).start();
                    } else {
                        voicePlayer.play();

                    }
                }
                refreshVisibleVoiceItems();

                ChatListUpdater.updateMessageVisibility(listView, currentVoice);
            }
        }
    }

    /**
     * Initialize talk view
     */
    public final void initTalkView() {
        initViews();
        initScaleDetector();
    }

    public final void sendVoiceFileMessage(final String voicePath, final long fileTimeDuration) {
        MediaPathBuilder entry = CacheFileUtil.createEntryFromFile(voicePath);
        // A voice file that yields no cache entry is dropped silently. The duration is stored in
        // column data3 as well as on the message object.
        if (entry != null) {
            ChatGroupMessage msg = createAndSendGroupMessage(entry.vcardPath, 18, "",
                    "", 0, lockLevel, Integer.toString(expireMinutes));
            msg.fileTimeDuration = fileTimeDuration;
            uploadTaskCreator.createUploadTaskFromMessage(msg, (int) userProfile.publicUserId, chatGroupId, chatType, groupOwnerId, accountId);
            ChatGroupMessageTable.updateColumnById(this, msg.id, fileTimeDuration, "data3");
            chatAdapter.downloadProgress.put(lastMessageId, 0);
            messageHandler.sendEmptyMessage(23);
        }
    }

    /**
     * walkieTalkie must be non-null. The state is replaced afterwards, so currentVoice.startTime
     * becomes 0 and playVoiceMessage treats nothing as playing.
     */
    public void stopVoicePlayback(long playVoiceId) {
        ChatViewState voiceState = currentVoice;
        ChatViewState.voicePlaying = false;
        voiceState.lastTime = 0L;
        walkieTalkie.WTStopVoice(playVoiceId);
        currentVoice = new ChatViewState();
    }

    public final void showTrialUpgrade(ChatGroupMessage msgData) {
        // skipCheck suppresses the upgrade screen even when every plan condition holds. The result
        // arrives under request code 25.
        if (callPlan != null && phoneBean != null &&
                PaySubsHelper.isTrialUpgradePlan(callPlan.productId) &&
                !ActivateCodeSettings.getInstance().shouldHideCallplan(callPlan) && !skipCheck) {
            Intent i = new Intent(this, PrivateTrialPackageUpgradeActivity.class);
            i.putExtra("phoneNumber", phoneBean.formatNationalNumber());
            i.putExtra("ftProductId", callPlan.productId);
            i.putExtra("msg", msgData.message);

            CodeBean codeBean = new CodeBean();
            codeBean.phoneNumber = phoneBean.phoneNumber;
            codeBean.category = phoneBean.voicemailEnabled ? 1 : 0;
            codeBean.countryCode = phoneBean.countryCode;
            codeBean.areaCode = phoneBean.areaCode;
            codeBean.providerId = phoneBean.providerId;
            codeBean.packageServiceId = phoneBean.packageServiceId;
            codeBean.phoneType = phoneBean.payType;
            codeBean.codeSent = codeBean.category != 0;
            i.putExtra("code_bean", codeBean);
            startActivityForResult(i, 25);

            EventAnalytics.sendEvent("purchase_number", "code_trial_click", "");
        }
    }

    private void bindViews() {
        chatRootView = chatListRl = chatListContainer = (ChatListViewRelativelayout) findViewById(R.id.messages_chat_list_layout);
        topBarLayout = (RelativeLayout) findViewById(R.id.messages_top_title_layout);
        topBarLayout.setOnTouchListener(this);
        // topBarLayout must be looked up before it is handed to chatRootView.
        chatRootView.setTopBarRelativeLayout(topBarLayout);
        chatRootView.setChatListViewActivity(this);

        stickerLayout = (StickerRelativeLayout) findViewById(R.id.messages_emo_gridview_relative_layout);

        functionPanelLayout = (RelativeLayout) findViewById(R.id.messages_chat_down_maintain_input_left_icon_layout);
        recordPanelLayout = (RelativeLayout) findViewById(R.id.messages_chat_down_maintain_input_voice_edittext_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.footer_sub_layout);
        composerContainer = talkLayout = (RelativeLayout) findViewById(R.id.footer_bar_layout);

        rootLayout = footerLayout = (RelativeLayout) findViewById(R.id.footer_layout);
        setBottomLayoutParams(rootLayout);

        sendButton = (Button) findViewById(R.id.messages_chat_down_maintain_input_right_button1);
        sendButton.setOnClickListener(this);
        sendButton.setOnTouchListener(this);

        inputEditText = chatInput = (ChatEditText) findViewById(R.id.messages_input_edit);
        chatInput.addTextChangedListener(textWatcher);
        chatInput.setOnClickListener(this);
        chatInput.setOnFocusChangeListener(inputFocusListener);

        bottomPanel = (RelativeLayout) findViewById(R.id.messages_bottom_panel_layout);
        bottomPanel.setOnClickListener(this);
        avatarImage = avatarImage2 = (ImageView) findViewById(R.id.messages_voip_contact_avatar_image1);
        avatarImage.setOnClickListener(this);

        // left button
        leftButton = (Button) findViewById(R.id.messages_chat_down_maintain_input_left_button1);
        leftButton.setOnClickListener(this);
        leftButton.setTag(MSG_TYPE_IMAGE);

        // right button
        rightButton = (Button) findViewById(R.id.messages_chat_down_maintain_input_right_button);
        rightButton.setOnClickListener(this);
        rightButton.setTag(MSG_TYPE_IMAGE);
        titleLeftTextView = chatTitleView22 = (TextView) findViewById(R.id.titleTextLeft22);
        chatTitleTextView = chatTitleView = (TextView) findViewById(R.id.messages_chat_down_chat_title_textview1);

        rightMenuLayout = bottomMenuBar = (ClickRightMenuRelativelayout) findViewById(R.id.last_paid_package_layout3);
        rightMenuLayout.setOnClickListener(this);
        rightMenuLayout.setBtn((Button) findViewById(R.id.right_menu_maintain_input_right_button_select));

        // Same view id as the button handed to rightMenuLayout above, so both refer to one view.
        rightMenuButton = callButton = (Button) findViewById(R.id.right_menu_maintain_input_right_button_select);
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

        countView2 = chatTitleView3 = (TextView) findViewById(R.id.titleTextLeft3);
        countTextView = (TextView) findViewById(R.id.footer_sub_left_0_textview);
        editTitleView = (TextView) findViewById(R.id.messages_chat_edit_top_right_title_textview);
        countView = chatTitleView2 = (TextView) findViewById(R.id.titleTextLeft2);
        offlineTipView = (TextView) findViewById(R.id.conection_status_tv);
        busyTipView = (TextView) findViewById(R.id.conection_status_landscape_tv);
        callingTipView = (TextView) findViewById(R.id.titleTextCalling);
        dialingTipView = (TextView) findViewById(R.id.titleTextDialing);

        listView = (XListView) findViewById(R.id.messages_chat_list_listview);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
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
        packageLayout = emptyLayout = (RelativeLayout) findViewById(R.id.last_paid_package_layout4);
        cameraLayout = (RelativeLayout) findViewById(R.id.last_paid_package_layout5);
        additionalBottomLayout = attachPanelLayout = (RelativeLayout) findViewById(R.id.messages_additional_bottom_layout_layout);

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

        // slide menu options
        friendOptionLayout = (RelativeLayout) findViewById(R.id.slide_menu_chatfriend_info);
        multiFriendOptionLayout = (RelativeLayout) findViewById(R.id.slide_menu_chat_list_add_friend_to_black_group);
        shareOptionLayout = (RelativeLayout) findViewById(R.id.slide_menu_chat_notify);
        callOptionLayout = (RelativeLayout) findViewById(R.id.slide_menu_call_layout);
        optionTitleView = (TextView) findViewById(R.id.slide_menu_call_text);
        optionIconView = (ImageView) findViewById(R.id.slide_menu_call_icon);
        telviVexLayout = (RelativeLayout) findViewById(R.id.slide_menu_phy_number_info);
        friendOptionLayout.setOnClickListener(this);
        multiFriendOptionLayout.setOnClickListener(this);
        shareOptionLayout.setOnClickListener(this);
        callOptionLayout.setOnClickListener(this);
        telviVexLayout.setOnClickListener(this);
        findViewById(R.id.slide_menu_chat_list_add_friend).setOnClickListener(this);
        findViewById(R.id.slide_menu_chat_mutiply_delect).setOnClickListener(this);
        findViewById(R.id.slide_menu_chat_mutiply_forward).setOnClickListener(this);
        findViewById(R.id.slide_menu_add_black).setOnClickListener(this);
        findViewById(R.id.slide_menu_features).setOnClickListener(this);
        findViewById(R.id.slide_menu_chat_search).setOnClickListener(this);
        findViewById(R.id.chat_text_switch_msg_btn).setOnClickListener(this);
        findViewById(R.id.chat_add_sticker_bn).setOnClickListener(this);
        findViewById(R.id.chat_set_top_message_msg_btn).setOnClickListener(this);
        findViewById(R.id.ib_chatlist_bottom6_top).setOnClickListener(this);
        findViewById(R.id.chat_text_search_msg_btn).setOnClickListener(this);
        findViewById(R.id.chat_text_add_friend_btn).setOnClickListener(this);
        findViewById(R.id.tv_chat_list_add_friend).setOnClickListener(this);
        findViewById(R.id.forward_text_back_btn).setOnClickListener(this);
        findViewById(R.id.chat_secret_level_none_msg_btn).setOnClickListener(this);
        findViewById(R.id.chat_yz_action_layout).setOnClickListener(this);
        findViewById(R.id.chat_secret_level_yanzheng_msg_btn).setOnClickListener(this);
        findViewById(R.id.chat_blueprint_action_layout).setOnClickListener(this);
        findViewById(R.id.chat_bp_action_layout).setOnClickListener(this);
        findViewById(R.id.find_all_layout2_txt).setOnClickListener(this);
        findViewById(R.id.find_all_layout2_img).setOnClickListener(this);
        findViewById(R.id.chat_learn_more_btn).setOnClickListener(this);
        findViewById(R.id.btn_lock_tip_got_it).setOnClickListener(this);
        findViewById(R.id.btn_lock_tip_dismiss).setOnClickListener(this);

        unreadBannerLayout = (RelativeLayout) findViewById(R.id.chat_unread_banner_rl);
        chatUnreadIcon = (ImageView) findViewById(R.id.chat_unread_close_iv);
        unreadOpenLayout = (RelativeLayout) findViewById(R.id.chat_unread_open_rl);

        // Runs after every view field is assigned.
        readScreenSize();
        setupLayoutListener();
    }

	public final void initViews() {
		// The display width is stored here and used as the width of contactLayout. bottomLayout5
		// takes the width of pullHeader.
		maxItemHeight = getWindowManager().getDefaultDisplay().getWidth();
		contactLayout = (RelativeLayout) findViewById(R.id.chat_contact_create_rl);
		bottomLayout5 = (RelativeLayout) findViewById(R.id.bottom_rl5);
		bottomLayoutParams = (LinearLayout.LayoutParams) contactLayout
				.getLayoutParams();
		bottomLayoutParams2 = (LinearLayout.LayoutParams) bottomLayout5
				.getLayoutParams();
		bottomLayoutParams.width = maxItemHeight;
		pullHeader = (RelativeLayout) findViewById(R.id.chat_pull_header);
		chatBottomLayout = (RelativeLayout) findViewById(R.id.chat_bottom_rl);
		copyTextView = (TextView) findViewById(R.id.chat_bottom_copy_tv);
		deleteIconView = (ImageView) findViewById(R.id.chat_bottom_delete_iv);
		bottomLayout3 = (RelativeLayout) findViewById(R.id.bottom_rl3);
		forwardLayout = recordLayout = (RelativeLayout) findViewById(R.id.chat_bottom_forward_rl);
		bottomLayout4 = (RelativeLayout) findViewById(R.id.bottom_rl4);
		containerLayout = (RelativeLayout) findViewById(R.id.chat_container_rl);
		callInfoText = (TextView) findViewById(R.id.chat_call_info_tv);
		noteLayout = (RelativeLayout) findViewById(R.id.chat_note_rl);
		advancedLayout = (RelativeLayout) findViewById(R.id.chat_advanced_rl);
		albumShareLayout = (RelativeLayout) findViewById(R.id.chat_albumshare_rl);
		groupBarLayout = (RelativeLayout) findViewById(R.id.chat_bar0_rl);

		backLayout = (RelativeLayout) findViewById(R.id.chat_back_rl);
		backLayout.setOnClickListener(this);
		groupBarLayout.setOnClickListener(this);
		chatBottomLayout.setOnClickListener(this);

		bottomLayout3.setOnClickListener(this);

		forwardLayout.setOnClickListener(this);
		bottomLayout4.setOnClickListener(this);
		noteLayout.setOnClickListener(this);
		advancedLayout.setOnClickListener(this);
		albumShareLayout.setOnClickListener(this);
		containerLayout.setOnClickListener(this);
		pullHeader.setOnTouchListener(this);
		chatListRl.setOnTouchListener(this);

		int width = pullHeader.getLayoutParams().width;
		minItemHeight = width;
		bottomLayoutParams2.width = width;

		gestureDetector = new GestureDetector(this);
		// Long press is off, so the detector reports only taps, scrolls and flings.
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * after send an image or video, update the status of the group chat
	 */
	public final void onSendResult(String path, Contact result) {
		boolean success = result.local;
		ChatGroupMessage curGpMessage = null;
		if (success) {
			curGpMessage = createAndSendGroupMessage(path, 4, "", "", 0,
					lockLevel, expireMinutes + "");

			messageSender.addCompositeUploadTask(path, (int) chatBlockChecker.publicUserId,
					chatGroupId, lockLevel, chatType, 4, lastMessageId, groupOwnerId,
					curGpMessage.jucoreMsgId, accountId, expireMinutes);
			chatAdapter.downloadProgress.put(lastMessageId, 0);
		} else {
			curGpMessage = createAndSendGroupMessage(path, 4, "", "", 0,
					lockLevel, expireMinutes + "");
			messageSender.addCompositeUploadTask(path, (int) chatBlockChecker.publicUserId,
					chatGroupId, lockLevel, chatType, 4, lastMessageId, groupOwnerId,
					curGpMessage.jucoreMsgId, accountId, expireMinutes);
			chatAdapter.downloadProgress.put(lastMessageId, 0);
		}
		long status = result.local ? 1L : 2L;
		ChatGroupMessageTable.updateColumnById(this, curGpMessage.id, status,
				"data2");
		messageHandler.sendEmptyMessage(23);

	}

	/**
	 * chatType 10 resets the whole list and never calls the walkie-talkie stop. For other types, a
	 * missing walkie-talkie instance or voice state does nothing.
	 */
	public void stopVoicePlayback() {
		if (10 == chatType && currentVoice != null) {
			resetChatList();
			return;
		}

		if (walkieTalkie != null && null != currentVoice) {
			currentVoice.reset();
			walkieTalkie.WTStopVoice(currentVoice.startTime);
		}
	}

	/**
	 * Shows "connecting" only while the account is not idle. ChatBackgroundHelper.minWidth == 1
	 * selects offlineTipView; any other value selects busyTipView, the same choice
	 * restoreTitleText makes.
	 */
	public void showConnectingStatus() {
		if (!accountManager.isIdle) {
			if (ChatBackgroundHelper.minWidth == 1) {
				offlineTipView.setText(R.string.connecting);
				return;
			}
			busyTipView.setText(R.string.connecting);
		}

	}

	/**
	 * Runs only once; later calls find cancelLayout set and return. The cancel area is a square
	 * whose side is the cancel size plus its padding.
	 */
	public final void initCancelLayout() {
		if (cancelLayout == null) {
			cancelLayout = (RelativeLayout) findViewById(R.id.bar_cancel_steal3_rl);
			int semiDiameter = getResources().getDimensionPixelSize(
					R.dimen.record_cancel_size)
					+ getResources().getDimensionPixelSize(
							R.dimen.record_cancel_padding);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					semiDiameter, semiDiameter);
			params.setMargins(0,
					getResources().getDimensionPixelSize(R.dimen.record_cancel_margin_top),
					0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cancelLayout.setLayoutParams(params);
			floatingSubtitle = talkHintText = (TextView) findViewById(R.id.floatingSubtitle);
			floatingTitleText = (TextView) findViewById(R.id.floatingTitleText);
			avatarImage = (ImageView) findViewById(R.id.floatingAvatar);
			setTouchListenerOnLayout();
			composerContainer.setTag(Integer.valueOf(0));
			showWalkieButton();
		}
	}

	/**
	 * For type 2, sTime is kept and no thumbnail or file message is created here. For any other
	 * type, the share uri is stored, the thumbnail is generated, and the file message is created
	 * before the task starts. The task is executed for every type.
	 */
	public final void startFileSend(String source, int state, int type,
			String sTime, int fLength, Uri uri) {
		currentPhoto = new MediaPathBuilder();
		currentPhoto.initRecordPaths();
		currentPhoto.sourceVideoPath = source;
		currentPhoto.resultCode = state;
		currentPhoto.pendingState = type;
		if (2 == type) {
			currentPhoto.emptyText = sTime;
		}

		VideoThumbnailTask t = new VideoThumbnailTask(this);
		if (2 != type) {
			currentPhoto.shareUri = uri;
			t.generateThumbnail(currentPhoto.sourceVideoPath,
					currentPhoto.recordPath, type, fLength, uri);
			createFileMessage(currentPhoto);
		}

		t.execute(new MediaPathBuilder[] { currentPhoto });
	}

	/**
	 * Only for chats opened with "fromPhoneActivity". The call-in text is restored only if either
	 * tip view currently shows it; the call timer is then bound to the view chosen by minWidth.
	 */
	public final void restoreTitleText() {
		if ("fromPhoneActivity".equals(currentKey)) {
			String time = offlineTipView.getText().toString();
			String second = busyTipView.getText().toString();
			String src = getResources().getString(
					R.string.private_number_succeed_call_in);
			if (ChatBackgroundHelper.minWidth == 1) {
				if (src.equals(time) || src.equals(second)) {
					offlineTipView.setText(src);
				}
				if (null != chatHelper) {
					chatHelper.setTimeView(offlineTipView);
				}
			} else {
				if (src.equals(time) || src.equals(second)) {
					busyTipView.setText(src);
				}
				if (null != chatHelper) {
					chatHelper.setTimeView(busyTipView);
				}
			}
		}
	}

	/**
	 * Handles a read of a lockLevel 2 message. The message must be in the bundle under "cgm", and
	 * its kexinId must parse as a long, or Long.parseLong throws.
	 */
	public final void handleRedLockRead(Message msg, boolean redLockFlag) {
		ChatGroupMessage cgm = (ChatGroupMessage) msg.getData().getSerializable(
				"cgm");

		// 更新阅读标志
		ChatGroupMessageTable.updateDeleteFromRemoteByKexin(this,
				cgm.jucoreMsgId, 10, Long.parseLong(cgm.kexinId));

		// 发送通知对方 已阅
		if (deleteOnReadMsgIds.containsKey(cgm.jucoreMsgId)) {
			SendMsgUtil.sendDeleteMsg(Long.parseLong(cgm.kexinId),
					cgm.jucoreMsgId);
			CMTracer.info(TAG, "receiver send readed cmd in red lock  msgId="
					+ cgm.jucoreMsgId);
			deleteOnReadMsgIds.remove(cgm.jucoreMsgId);

			// The timer check runs after the removal, so it sees the set without this id.
			if (downloadTask != null) {
				downloadTask.stopTimerIfEmpty();
			}
		} else {
			CMTracer.info(TAG, "not in deleteOnReadSet .jucoreMsgId = "
					+ cgm.jucoreMsgId);
		}

		// With redLockFlag set, message 11 is posted after the local update and any notice.
		if (redLockFlag) {
			Log.i(TAG + "dealAdvancedLockMessage", "" + pageSize2);
			messageHandler.sendEmptyMessage(11);
		}
	}

	/**
	 * Share messages are stored as type 102 with lock level 3 and expiry "0" before the sender is
	 * created. The sender needs the new row's jucoreMsgId.
	 */
	public void sendShareMessage(
			MediaPathBuilder mediaPath) {
		ChatGroupMessage curGpMessage = createAndSendGroupMessage(mediaPath.originalPath, 102, "",
				"", 0, 3, "0");
		lockService = new ShareMessageSender(
				messageHandler, callerPhone, "" + briveToId, this);
		lockService.send(mediaPath, accountId,
				curGpMessage.jucoreMsgId);
	}

	public void refreshVisibleItems() {
		int firstVisiblePos = listView.getFirstVisiblePosition();
		int lastVisiblePos = listView.getLastVisiblePosition();
		int count = lastVisiblePos - firstVisiblePos;

		// getChildAt counts from the first visible row, not from the adapter start, so the loop
		// runs 0..count inclusive. With first visible 5 and last visible 9, count is 4 and
		// children 0 to 4 are checked. Rows without a view or without a ChatItemViews tag are
		// skipped.
		for (int i = 0; i <= count; ++i) {
			View view = listView.getChildAt(i);
			if (null == view) {
				continue;
			}
			ChatItemViews items = (ChatItemViews) view.getTag();
			if (null == items) {
				continue;
			}
			ChatGroupMessage cgm = (ChatGroupMessage) items.rowLayout71.getTag();
			// Only the row whose message id equals currentVoice.startTime gets its bubble
			// recoloured; all other visible rows are left unchanged.
			if (cgm.id == currentVoice.startTime) {
				ChatBubbleStyler.applyBubbleColor(items, currentVoice, cgm, this);
			}
		}
	}

	/**
	 * Only incoming lockLevel 2 messages of type 0, 17 or 2 start the read window; the refresh
	 * timer starts only if downloadTask exists.
	 */
	public void startReadDeleteTimer(ChatGroupMessage curmsg) {
		// 对方闪信
		if (curmsg.isSelf == 0 && curmsg.lockLevel == 2) {
			if (curmsg.messageType == 0
					|| 17 == curmsg.messageType
					|| 2 == curmsg.messageType) {
				UnreadMessageHighlighter.highlightLockedUnread(
						listView, this);

				if (downloadTask != null) {
					downloadTask.startTimer(new ChatRefreshTimerTask(
							messageHandler));
				}
				ReadDeleteTracker.startReadWindow(curmsg);
			}
		}
	}

	public final void initCallPlanBar() {
		callLayout = (RelativeLayout) findViewById(R.id.bar_call_invite6_rl);
		hintView = (TextView) findViewById(R.id.bar_notice_invite);
		cameraIcon = (ImageView) findViewById(R.id.bar_camera_invite_iv);
		attachButton = (Button) findViewById(R.id.bar_album_invite_bt);
		cameraIcon.setOnClickListener(this);
		attachButton.setOnClickListener(this);
	}

	/**
	 *  发送电话号码
	 */
	public final void sendPhoneNumber(String str, final String phoneNumber) {
		String text = PhoneTextExtractor
				.extract(phoneNumber);
		ChatGroupMessage curGpMessage = null;
		if (!StringHelper.isEmpty(text)) {
			curGpMessage = createAndSendGroupMessage(str, 103, phoneNumber,
					"", 0, 3, "0");
			BriveToMessageSender.send(callerPhone, text,
					curGpMessage.jucoreMsgId, "" + briveToId, 0, "",
					this);
		}
	}

	/**
	 * 显示键盘
	 */
	public final void showSoftKeyboard() {
		// The keyboard toggle runs 200 ms later, not at once. toggleSoftInput flips the current
		// state, so it hides a keyboard that is already open.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) inputEditText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200L);
	}

	/**
	 * Does nothing unless the keyboard is shown, its height is positive and rootLayout exists.
	 */
	public final void adjustComposerForKeyboard(int keyboardHeight) {
		if (!keyboardShown || keyboardHeight <= 0 || rootLayout == null) {
			return;
		}

		View keyboardRoot = (View) rootLayout.getParent();
		int[] rootLocation = new int[2];
		keyboardRoot.getLocationOnScreen(rootLocation);
		int keyboardRootBottomInScreen = rootLocation[1] + keyboardRoot.getHeight();

		int screenHeight;
		// From Android R, the current window bounds give the bottom edge. Older versions use the
		// display's real size, which includes system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			screenHeight = getWindowManager().getCurrentWindowMetrics().getBounds().bottom;
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			screenHeight = size.y;
		}

		// Used only in the log line. For example, a 2400 px screen with a 900 px keyboard gives a
		// keyboard top of 1500.
		int keyboardTopInScreen = screenHeight - keyboardHeight;
		int adjustMarginBottom = TitleBarHelper.composerBottomMargin(
				keyboardRootBottomInScreen,
				screenHeight,
				keyboardHeight
		);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
		// setLayoutParams triggers a new layout pass, so the margin is written only when it
		// changes.
		if (params.bottomMargin != adjustMarginBottom) {
			params.bottomMargin = adjustMarginBottom;
			rootLayout.setLayoutParams(params);
		}

		Log.d("KeyboardDebug",
				"IME bottom=" + keyboardHeight
						+ ", parentBottom=" + keyboardRootBottomInScreen
						+ ", imeTop=" + keyboardTopInScreen
						+ ", composerMargin=" + adjustMarginBottom);
	}

	/**
	 * Each share key is checked on its own, so one bundle can trigger several handlers in this
	 * order. A null bundle does nothing.
	 */
	public final void handleShareExtras(Bundle bundle2) {
		if (null != bundle2) {
			albumType = bundle2.getString("albumType");
			if (albumType != null && !"".equals(albumType)) {
				new PhotoLoadTask().execute(new Bundle[] { bundle2 });
			}

			draftText2 = bundle2
					.getString("message_params_note_share_type");
			if (draftText2 != null && !"".equals(draftText2)) {
				// 设置云笔记内容
				openFileFromIntent();
			}

			imagePath = bundle2
					.getString("message_params_video_share_type");
			if (imagePath != null && !"".equals(imagePath)) {
				handleRecordedMedia();
			}

			audioPath = bundle2
					.getString("message_params_document_share_type");
			if (audioPath != null && !"".equals(audioPath)) {
				loadManifestFromIntent();
			}

			passwordShareType = bundle2
					.getString("message_params_password_manager_share_type");
			if (passwordShareType != null && !"".equals(passwordShareType)) {
				handlePasswordShare();

				// A password-manager share with a non-empty "datas" list sets albumType to
				// "1", overwriting the bundle's albumType, and starts a PhotoLoadTask as well.
				ArrayList pathList = bundle2
						.getParcelableArrayList("datas");
				if (pathList != null && pathList.size() > 0) {
					albumType = "1";
					new PhotoLoadTask().execute(new Bundle[] { bundle2 });
				}
			}

			filePath = bundle2
					.getString("message_params_talk_share_type");
			if (!StringHelper.isEmpty(filePath)) {
				handleIncomingAudio();
			}
		}
	}

	/**
	 * Only chatType 10 gets a VoicePlayer; for other types dialogHelper stays null.
	 */
	public final void initVoicePlayer() {
		if (10 == chatType) {
			dialogHelper = new VoicePlayer(this, listView);
		}
	}

	/**
	 * The locator starts only when a search path is set; it positions the list on searchMessageId.
	 */
	public final void locateSearchResult() {
		String currentVideoPath = this.currentVideoPath;
		if (currentVideoPath != null && !"".equals(currentVideoPath)) {
			messageLocator = new MessageLocator(this.currentVideoPath, searchMessageId,
					this, chatAdapter, listView, messageList, chatFlags);
			messageLocator.start();
		}
	}

	/**
	 * 根据不同chatType进行初始化
	 */
	public final void initChat() {

		bindViews();
		initTalkView();

		if (sessionInstance == null) {
			sessionInstance = Jucore.getInstance().getSessionInstance();
		}
		if (walkieTalkie == null) {
			walkieTalkie = Jucore.getInstance().getWalkieTalkie();
		}

		loadHistory();

		loadPhoneBean();

		// A non-empty search path loads the messages around the search hit. Otherwise the first 10
		// rows load.
		if (currentVideoPath != null && !"".equals(currentVideoPath)) {
			loadMessages();
		} else {
			loadMessageList(10, true);
		}
		loadCurrentFriend();
		initChatContent();
		initVoiceRecorder();

		handleShareExtras(getIntent().getExtras());

		syncMessageStatus();

		initNotice();

		initUnreadBanner();

		updateChatTypeView();

		// If the activity is already finishing at this point, search location, call plan notice,
		// input visibility and member count are skipped.
		if (isFinishing()) {
			return;
		}

		locateSearchResult();

		initCallPlanNotice();
		updateInputVisibility();

		checkOldCircleAndNotify();

		updateMemberCount();
	}

	/**
	 * Chat types 9 and 10 always hide the notice; every other type shows it only if the lock
	 * illustration should be shown.
	 */
	public final void initNotice() {
		initNoticeViews();
		if (9 != chatType && 10 != chatType) {
			setNoticeVisible(shouldShowLockIllustrate());
			return;
		}
		setNoticeVisible(false);
	}

	/**
	 * update sticker state.
	 */
	public final void updateStickerState() {
		ButtonStyler.applySendStyle(sendButton, true, inputEditText,
				chatType, this);
		// Chat types 9 and 10, and chats from "fromPhoneActivity", skip the extra update after the
		// send button is styled.
		if (9 != chatType
				&& 10 != chatType
				&& !"fromPhoneActivity".equals(currentKey)) {
			onNoOpUpdate();
		}
	}

	/**
	 * Writes l into column data3 of currentGroupMessage, which must be set before this is called.
	 */
	public final void updateDataLock(int l) {
		ChatGroupMessageTable.updateColumnById(this, currentGroupMessage.id, l,
				"data3");
	}

	/**
	 * 初始化表情面板
	 */
	public final void showStickerPanel() {
		// If the sticker cache is incomplete, page 6 of AdvancedVerSetActivity opens in
		// sticker-only mode and the panel is not built.
		if (!CacheFileUtil.isCacheDirComplete()) {
			launchIntent = new Intent(this,
					AdvancedVerSetActivity.class);
			launchIntent.putExtra("PageIndex", 6);
			launchIntent.putExtra("onlySticker", true);
			startActivity(launchIntent);
			return;
		}
		initStickerView();
	}

	public void onCallEnded() {
		if (chatHelper != null) {
			chatHelper.stop();
		}
		ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, true);
		onNoOpUpdate();
		updateMemberCount();
	}

	/**
	 * chatType 10 never shows the unread banner. When there are unread messages, the banner is
	 * shown only while showUnreadBanner is true. The unread count is refreshed in every other
	 * case.
	 */
	public final void initUnreadBanner() {
		if (10 == chatType) {
			return;
		}
		if (ChatGroupMessageTable.loadMoreUnreadMessages(chatFlags, messageList, this, accountId).size() > 0) {
			if (showUnreadBanner) {
				unreadBannerLayout.setVisibility(View.VISIBLE);
			}
			chatUnreadIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					unreadBannerLayout.setVisibility(View.GONE);
					showUnreadBanner = false;
				}
			});
			unreadOpenLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ChatListViewActivity.this, ChatListViewActivityUnreadMsg.class);
					intent.putExtra("chatGroup", ChatListViewActivity.this.chatGroup);
					intent.putExtra("friend", ChatListViewActivity.this.friend);
					intent.putExtra("name", ChatListViewActivity.this.displayName);
					ChatListViewActivity.this.startActivity(intent);
				}
			});
		} else {
			View bannerLayout = unreadBannerLayout;
			if (bannerLayout != null) {
				bannerLayout.setVisibility(View.GONE);
			}
		}
		refreshUnreadCount();
	}

	/**
	 * Queues a what=25 message carrying the message under "cgm", after delaySeconds * 1000 ms; for
	 * example, 5 gives 5000 ms. It applies the same filter as startReadDeleteTimer: incoming
	 * (isSelf 0), lockLevel 2, and messageType 0, 17 or 2. A null message, a null handler or any
	 * other message does nothing.
	 */
	public void scheduleRedLockRead(ChatGroupMessage msg, int delaySeconds) {
		if (msg != null) {
			Handler handler = messageHandler;
			if (handler != null && msg.isSelf == 0 && msg.lockLevel == 2) {
				int messageType = msg.messageType;
				if (messageType == 0 || 17 == messageType || 2 == messageType) {
					Message readMessage = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putSerializable("cgm", msg);
					readMessage.setData(bundle);
					readMessage.what = 25;
					messageHandler.sendMessageDelayed(readMessage, delaySeconds * 1000);
				}
			}
		}
	}

	/**
	 * The list reloads pageSize2 rows before the refresher and message 23 see it, and it scrolls
	 * to the latest row last.
	 */
	public final void refreshAfterMessage(ChatGroupMessage msg) {
		loadMessageList(pageSize2, false);
		ChatRefresher refresher = this.chatRefresher;
		if (refresher != null) {
			refresher.refresh(messageList);
		}
		Handler handler = messageHandler;
		if (handler != null) {
			handler.sendEmptyMessage(23);
		}
		scrollToLatest();
	}

	public final void cancelDownload(ChatGroupMessage msg) {
		long fileId = msg.fileObjectId;
		// A fileProgress of -2 skips the cancel request.
		if (-2 != msg.fileProgress) {
			new DownloadAdapter().compositCancelDownloadTask(fileId);
		}
	}

	public void resetRightMenu() {
		ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, true);
	}

	/**
	 * The call plan banner applies only to chatType 10, and only when both the phone number and
	 * the call plan are loaded.
	 */
	public final void initCallPlanNotice() {

		if (10 == chatType && null != phoneBean && null != callPlan) {
			initCallPlanBar();

			// 电话号码套餐剩余天数
			int timeForUse = DateUtil.msToDays((long) phoneBean.expireTime);

			// 可发信息条数
			int messageForUse = callPlan.maxTotalTexts - callPlan.usedTextsIn
					- callPlan.usedTextsOut;

			// A plan counts as valid only while at least one day remains; 0 or fewer days means
			// expired.
			callPlanValid = ((timeForUse > 0) ? true : false);

			if (!callPlanValid) {
				callLayout.setVisibility(View.VISIBLE);
				hintView.setText(getResources().getString(
						R.string.select_callplan_info_out_date,
						phoneBean.formatNationalNumber()));
				attachButton.setText(getResources().getString(
						R.string.select_callplan_renew_soon));
				cameraIcon.setTag(Integer.valueOf(0));
				checkCallPlanRemaining(messageForUse);
			} else if (timeForUse < 8
					&& !PaySubsHelper
							.isArGroupPrefix(phoneBean.planCode)
					&& !isCallplanAvailable(callPlan)) {
				callLayout.setVisibility(View.VISIBLE);
				hintView.setText(getResources().getString(
						R.string.select_callplan_info_expire_soon,
						phoneBean.formatNationalNumber(),
						"" + timeForUse));
				attachButton.setText(getResources().getString(
						R.string.select_callplan_renew_now));
				cameraIcon.setTag(Integer.valueOf(0));
				checkCallPlanRemaining(messageForUse);
			} else {
				checkPhoneCallPlan();
			}
		}
	}

    /**
     * 消息分发方法
     *
     * @param cgmsg    消息
     * @param lockTime 锁定时间
     */
    public void dispatchMessageSend(ChatGroupMessage cgmsg, int lockTime) {
        int msgType = cgmsg.messageType;
        MsgIdUtil nativeController = new MsgIdUtil();

        // Only message types 0 and 17 are sent from here. Other types fall through with nothing
        // sent.
        if (chatType == 0 && (msgType == 0 || msgType == 17)) {
            // A one-to-one chat needs friend for the receiver id. Without it the message is only
            // logged.
            if (friend != null) {
                nativeController.sendDirect(cgmsg, friend.userId, groupOwnerId, chatType);
            } else {
                CMTracer.info(TAG, "friend null . groupOwnerId = " + groupOwnerId);
            }
        } else if ((chatType == 2 || chatType == 3)
                && (msgType == 0 || msgType == 17)) {
            nativeController.sendToGroup(cgmsg, chatGroupId, groupOwnerId, chatType);
        } else if (chatType == 1 && (msgType == 0 || msgType == 17)) {
            // In chat type 1 the owner sends to the group, and anyone else sends directly to
            // chatGroupId.
            if (currentUserId == groupOwnerId) {
                nativeController.sendToGroup(cgmsg, chatGroupId, groupOwnerId, chatType);
            } else {
                nativeController.sendDirect(cgmsg, chatGroupId, groupOwnerId, chatType);
            }
        }
    }

    /**
     * The last message is taken before the new one is added. The visibility test therefore asks
     * whether the previous bottom row was on screen. If it was, the list scrolls (what 23), and
     * the result is returned to the caller.
     */
    public final boolean appendMessage(ChatGroupMessage message) {
        ChatGroupMessage lastMsgBeforeSend = null;
        if (messageList != null && messageList.size() > 0) {
            try {
                // A failure reading the last element is treated as having no previous message.
                lastMsgBeforeSend = messageList.get(messageList.size() - 1);
            } catch (Exception e) {
                lastMsgBeforeSend = null;
            }
        }

        // Chat types 2 and 3 append to the in-memory list. All other types, or a null list, reload
        // from storage with the current count.
        if (3 == chatType || 2 == chatType) {
            if (messageList != null) {
                messageList.add(message);
                refreshAdapter();
            } else {
                loadMessageList(pageSize2, false);
            }
        } else {
            loadMessageList(pageSize2, false);
        }

        // Runs after either branch, so groupHelper2 always gets the list that is now current,
        // including one replaced by a reload.
        groupHelper2.setMessages(messageList);
        final boolean isVisible = new VisibleMessageFinder().isMessageVisible(listView,
                lastMsgBeforeSend);
        if (messageHandler != null && isVisible) {
            messageHandler.sendEmptyMessage(23);
        }
        return isVisible;
    }

    public final void sendPendingRequest() {
        NotificationHelper mcNative = new NotificationHelper();
        mcNative.cancelNotification(this, chatType, chatGroupId, groupOwnerId);
    }

    /**
     * The handler is attached before the callback is registered with Jucore, so the callback is
     * never registered without it.
     */
    public final void registerClientCallback() {
        clientCallback = new MyClientInstCallback(this);
        clientCallback.registHandler(messageHandler); // messageHandler为Handler实例对象
        jucore = Jucore.getInstance();
        jucore.registInstCallback(clientCallback);
    }

    /**
     * Does nothing without listView. The first call builds the adapter. Later calls only swap in
     * the current list.
     */
    public void refreshAdapter() {
        if (listView != null) {
            if (chatAdapter != null) {
                chatAdapter.setMessages(messageList);
                chatAdapter.notifyDataSetChanged();
            } else {
                groupHelper = new PhotoLoader(this, 0);
                chatAdapter = new ChatListAdapter(this, messageList, messageHandler,
                        buttonClickListener, chatType, initUnreadBanner, pendingSendCount,
                        longClickListener, app, groupHelper);
                updateMenuStates();
                listView.setAdapter(chatAdapter);
                chatAdapter.notifyDataSetChanged();
                if (StringHelper.isEmpty(searchKeyword)) {
                    // Positions the list at its end so the newest message shows. This is skipped
                    // while a search keyword is set.
                    listView.setSelection(messageList.size());
                }
            }
        }
    }

    /**
     * Does nothing while the keyguard is locked, so messages are not marked read on a locked
     * screen. Only the first message with a matching id is examined.
     */
    public void checkMessageRead(long msgId) {
        if (AppStateUtil.isKeyguardLocked(this)) {
            CMTracer.info(TAG, "in system lock . msgId = " + msgId);
            return;
        }

        for (Object obj : messageList) {
            ChatGroupMessage message = (ChatGroupMessage) obj;
            if (message.id != msgId) {
                continue;
            }
            if (0 == message.isSelf) {
                if ((message.messageType == 0
                        || 9 == message.messageType
                        || 100 == message.messageType
                        || 17 == message.messageType
                        || 106 == message.messageType
                        || 6 == message.messageType
                        || 102 == message.messageType
                        || 2 == message.messageType)
                        && message.isReadedFlag == -2) {
                    // Chat types 9 and 10 get no read receipt. The message is still marked read
                    // locally.
                    if (9 != chatType && 10 != chatType) {
                        // kexinId must hold a decimal number, or Long.parseLong throws
                        // NumberFormatException.
                        SendMsgUtil.sendReadFlag(message, Long.parseLong(message.kexinId));
                    }
                    markMessageRead(message);
                }
            }
            // Type 107 is marked read only while the adapter is showing the activation code.
            if (107 == message.messageType) {
                if (message.isReadedFlag == -2) {
                    if (chatAdapter != null && chatAdapter.isShowActivateCode()) {
                        markMessageRead(message);
                    }
                }
            }
            break;
        }
    }

    /**
     * Order matters here. The list is reloaded and sized before groupHelper2 and the views that
     * depend on it are refreshed. The member count applies only to non-zero chat types.
     */
    public final void refreshListView() {
        if (listView != null && groupHelper2 != null) {
            listView.getSelectedItemPosition();
            loadMessageList(pageSize2, false);
            applyPageSize(pageSize2);
            groupHelper2.setMessages(messageList);
            resetInputState();
            initChatContent();
            removeStaleMessages();
            if (0 != chatType) {
                updateMemberCount();
            }

            // After a reload, the all-selected state is cleared and the button label is restored.
            if (null != chatAdapter && chatAdapter.isSelectMode()
                    && chatAdapter.isAllSelected()) {
                chatAdapter.setAllSelected(false);
                selectAllButton.setText(ResourceIds3.select_all);
                autoScroll = true;
            }
        }
    }

    @Override
    public void onFileDownload(String kexinId, String sessionId, long jucoreMsgId, int messageType,
                               int type, DownloadAdapter downloadAdapter, ChatGroupMessage chatGroupMessage) {
        if (chatType == messageType) {
            // Widens the reload count by one for the downloaded message. This is done only when
            // the callback's message type matches this chat's type.
            pageSize2++;
            if (3 != messageType && 2 != messageType) {
                // Types other than 2 and 3 are re-read from storage by message id, type and
                // kexinId. Types 2 and 3 use the object passed in.
                ChatGroupMessage chatMsg = ChatGroupMessageTable.getMessageByMsgIdAndKexin(this, jucoreMsgId, type,
                        chatGroupMessage.kexinId);

                Message msg = new Message();
                Bundle data = new Bundle();
                // putSerializable requires DownloadAdapter to be Serializable. The handler reads
                // it back under the "downloadAdapter" key.
                data.putSerializable("downloadAdapter", downloadAdapter);
                msg.setData(data);
                msg.obj = chatMsg;
                msg.arg1 = messageType;
                msg.what = 12;
                messageHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putSerializable("downloadAdapter", downloadAdapter);
                msg.setData(data);
                msg.obj = chatGroupMessage;
                msg.arg1 = messageType;
                msg.what = 12;
                messageHandler.sendMessage(msg);
            }
        }
    }

    public final void cancelFileDownload(ChatGroupMessage chatGroupMessage) {
        // 取消对应的文件下载任务
        long fileObjectId = chatGroupMessage.fileObjectId;
        // A fileProgress of -2 leaves the download task in place.
        if (-2 != chatGroupMessage.fileProgress) {
            DownloadTaskCreator creator = new DownloadTaskCreator();
            creator.removeDownloadTaskById(fileObjectId);
        }
    }

    /**
     * Assumes the launching intent carries extras.
     */
    public void handleLaunchSource() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        currentKey = bundle.getString("fromPhoneActivity");
        if ("fromPhoneActivity".equals(currentKey)) {
            lastActiveTime = intent.getLongExtra("loop", -1L);
            ChatLayoutHelper.setClickableState(bottomMenuBar, callButton, false);
            ChatLayoutHelper.setPanelVisibility(this, true);
            clearEditDrawables();
            // A "loop" value of -1, the default, means no start time. The call tip is shown
            // instead of starting a duration timer.
            if (-1L == lastActiveTime) {
                // minWidth selects which of the two tip views is used.
                if (ChatBackgroundHelper.minWidth == 1) {
                    offlineTipView.setText(ResourceIds3.call_tip);
                } else {
                    busyTipView.setText(ResourceIds3.call_tip);
                }
            } else {
                if (ChatBackgroundHelper.minWidth == 1) {
                    offlineTipView.setText("");
                    chatHelper = new CallDurationTimer(offlineTipView, lastActiveTime,
                            this);
                    chatHelper.start();
                } else {
                    busyTipView.setText("");
                    chatHelper = new CallDurationTimer(busyTipView, lastActiveTime,
                            this);
                    chatHelper.start();
                }
            }
        } else if ("fromBriveToActivity".equals(currentKey)) {
            ChatLayoutHelper.setClickableState(bottomMenuBar, callButton, false);
        }
    }

    /**
     * Requires groupId to be non-null, since it is unboxed. The list opens at the first message
     * whose id equals groupId.
     */
    public void showMessageList() {
        if (null == chatAdapter) {
            groupHelper = new PhotoLoader(this, 0);
            chatAdapter = new ChatListAdapter(this, messageList, messageHandler,
                    buttonClickListener, chatType, initUnreadBanner, pendingSendCount,
                    longClickListener, app, groupHelper);

            chatAdapter.mentionIds.add(groupId);

            updateMenuStates();
            listView.setAdapter(chatAdapter);
            chatAdapter.notifyDataSetChanged();
            for (int i = 0; i < messageList.size(); i++) {
                ChatGroupMessage msg = messageList.get(i);
                if (this.groupId.longValue() == msg.id) {
                    listView.setSelection(i);
                    break;
                }
            }
        } else {
            // 更新adapter中的数据
            chatAdapter.setMessages(messageList);
            chatAdapter.notifyDataSetChanged();
        }
    }

    public final void syncMessageStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked when the thread runs, not when it is started, so a list cleared in
                // between is still caught.
                if (messageList == null) {
                    return;
                }
                // Iterates a clone rather than messageList itself, because this runs on a
                // background thread while the UI thread may add to or replace messageList during
                // the loop.
                ArrayList messageListCpy = (ChatGroupMessageList) messageList.clone();
                for (Object obj : messageListCpy) {
                    ChatGroupMessage msg = (ChatGroupMessage) obj;
                    // 给发送方发REALAY确认收到
                    if (0 == msg.isSelf) {
                        int messageType = msg.messageType;
                        if (messageType == 0
                                || 2 == messageType
                                || 3 == messageType
                                || 4 == messageType
                                || 5 == messageType
                                || 18 == messageType
                                || 60 == messageType
                                || 17 == messageType
                                || 61 == messageType
                                || 6 == messageType) {
                            // Only received messages with receiverReceivedFlag 1 or 2 are
                            // acknowledged. The column is then written as 0, so the next sync does
                            // not send the same acknowledgement again.
                            if (msg.receiverReceivedFlag == 1 || msg.receiverReceivedFlag == 2) {
                                // File-carrying types get the file delivery acknowledgement and
                                // the rest get the plain one. This list must stay a subset of the
                                // outer type list, or those types are never acknowledged.
                                if (2 == messageType || 5 == messageType || 4 == messageType
                                        || 60 == messageType || 61 == messageType
                                        || 3 == messageType || 18 == messageType) {
                                    SendMsgUtil.sendFileDeliverAckConfirm(msg.jucoreMsgId,
                                            Long.parseLong(msg.kexinId));
                                } else {
                                    SendMsgUtil.sendDeliverAckConfirm(msg.jucoreMsgId,
                                            Long.parseLong(msg.kexinId));
                                }
                                ChatGroupMessageTable.updateColumnById(ChatListViewActivity.this,
                                        msg.id, 0L, "receiverReceivedFlag");
                            }
                        } else if ((11 == messageType
                                || 106 == messageType
                                || CircleSystemMessageHelper.isCircleSystemType(messageType))
                                && msg.isReadedFlag == -2) {
                            // These types are only flipped locally from -2 to -1 in storage. No
                            // acknowledgement is sent for them.
                            ChatGroupMessageTable.updateReadFlagByMsg(ChatListViewActivity.this,
                                    msg.jucoreMsgId, -1, msg);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Storage is written first, then the in-memory copy, so both end up at -1. The lock time is
     * then set to the current Unix time in seconds.
     */
    public final void markMessageRead(ChatGroupMessage message) {
        ChatGroupMessageTable.updateColumnById(this, message.id, -1L, "isReadedFlag");
        message.isReadedFlag = -1;
        ChatGroupMessageTable.updateLockTimeByMsgIdAndKexinId(this, message.jucoreMsgId,
                DateUtils2.nowUnixSeconds(), message.kexinId);
        // Many messages can be marked read in one pass, so the refresh (what 11) is queued at most
        // once while one is still pending.
        if (!messageHandler.hasMessages(11)) {
            messageHandler.sendEmptyMessage(11);
        }
    }

    public void onGroupUpdated(int cause, ChatGroup chatGroup) {
        if (this.chatGroup == null) {
            return;
        }

        if (chatGroup != null && chatType == chatGroup.groupType
                && this.chatGroup.groupId.equals(chatGroup.groupId)
                && this.chatGroup.groupOwnerId
                .equals(chatGroup.groupOwnerId)) {

            // pageSize2 is the count later passed to loadMessageList. Raising it by cause keeps
            // the reloaded window wide enough to hold the rows just added. For example, 10 plus 3
            // makes the next reload ask for 13.
            pageSize2 += cause;
            CMTracer.info(TAG
                    + "UPDATE_LISTVIEW_HANDLER Callback For BriveTo ",
                    pageSize2 + "");
            messageHandler.sendEmptyMessage(11);
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    public void scrollToPosition(int position) {
        final int index = position;
        // Posting runs the selection after work already queued on the UI thread, such as layout
        // from a data change.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(index);
            }
        });
    }

    public final void loadManifestFromIntent() {
        Intent intent = getIntent();
        String manifestPath = intent.getStringExtra("manifestPath");
        String status = intent.getStringExtra("path");
        // A null, empty or whitespace-only path sends nothing.
        if (manifestPath != null && !"".equals(manifestPath.trim())) {
            sendFileMessage(manifestPath, status);
        }
    }

    public void updateBottomBar(int state) {
        if (1 == state) {
            footerLayout.setVisibility(View.GONE);
        } else {
            // In minWidth 2 with the voice button visible, the footer stays hidden. The scroll
            // request is skipped too.
            if (ChatBackgroundHelper.minWidth == 2 && voiceButtonLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            footerLayout.setVisibility(View.VISIBLE);
        }
        // Scrolls (what 23) only when no video path and no search keyword are set.
        if (StringHelper.isEmpty(currentVideoPath) && StringHelper.isEmpty(searchKeyword)) {
            messageHandler.sendEmptyMessage(23);
        }
    }

    public void sendImageFromPath(String path) {
        // A null or empty path sends nothing.
        if (path != null && !"".equals(path)) {
            String imgPath = path.substring(0, path.lastIndexOf(".") - 1) + ".png";
            createAndSendGroupMessage(getResources().getString(ResourceIds3.image_message), 17, imgPath, "", 0, lockLevel, "" + expireMinutes);
        }
    }

    /**
     * progress and fileTimeDuration are compared directly, so they must be in the same unit. Does
     * nothing if currentVoice or listView is null.
     */
    public void updateTalkPlayProgress(int progress) {
        if (currentVoice != null && listView != null) {
            long id = currentVoice.startTime;
            CMTracer.info(TAG, "updateTalkPlayProgressBarAndTime begin id = " + id + " progress=" + progress);
            currentVoice.lastTime = (long) progress;
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            boolean hasVesionChildView = false;// 判断是否有可见的项
            // 在可见项中
            for (int i = 0; i <= last - first; i++) {
                View view = listView.getChildAt(i);

                if (view == null) {
                    continue;
                }

                ChatItemViews tag = (ChatItemViews) view.getTag();
                if (tag == null) {
                    continue;
                }
                // Voice rows keep their message on voiceMessageLayout when messageLayout has no
                // tag.
                ChatGroupMessage cgm = (ChatGroupMessage) tag.messageLayout.getTag();
                if (cgm == null) {
                    cgm = (ChatGroupMessage) tag.voiceMessageLayout.getTag();
                }
                if (cgm.id == id) {
                    hasVesionChildView = true;
                    if (1 == cgm.isSelf) {
                        CMTracer.info(TAG, "sender talk voice item update cgm.fileTimeDuration = " + cgm.fileTimeDuration + " cgm.fileProgress=" + cgm.fileProgress);
                        tag.sendProgressBar.setVisibility(View.VISIBLE);
                        tag.sendVoiceIcon.setVisibility(View.GONE);
                        if (cgm.fileTimeDuration > 0) {
                            // Integer percentage of elapsed playback. A progress of 3 against a
                            // duration of 12 gives 3*100/12 = 25.
                            int progressPercentage = progress * 100 / (int) cgm.fileTimeDuration;
                            tag.sendProgressBar.setProgress(progressPercentage);
                        }
                        tag.sendTimeText.setText(DateUtils2
                                .formatDuration(progress));
                        // Reaching the duration ends playback. The voice is stopped, the bar is
                        // reset, visible voice rows are redrawn, and currentVoice is replaced so
                        // no row still matches this id.
                        if (progress >= cgm.fileTimeDuration) {
                            ChatViewState.voicePlaying = false;
                            currentVoice.lastTime = 0L;
                            walkieTalkie.WTStopVoice(id);
                            tag.sendProgressBar.setProgress(0);
                            refreshVisibleVoiceItems();
                            currentVoice = new ChatViewState();
                        }
                    } else {
                        CMTracer.info(TAG, "receiver talk voice item update cgm.fileTimeDuration = " + cgm.fileTimeDuration + " cgm.fileProgress=" + cgm.fileProgress);
                        // Received voice with requestSaveFlag 0 or 10 drives the receive bar. When
                        // it finishes, it is marked read and deleted remotely. Any other flag is
                        // handed to updateFileProgress.
                        if (cgm.requestSaveFlag == 0 || 10 == cgm.requestSaveFlag) {
                            if (cgm.fileTimeDuration > 0) {
                                tag.receiveProgressBar.setVisibility(View.VISIBLE);
                                tag.receiveVoiceIcon.setVisibility(View.GONE);
                            }
                            tag.receiveTimeText.setVisibility(View.VISIBLE);
                            tag.receiveTimeText.setText(DateUtils2.formatDuration(progress));

                            if (cgm.fileTimeDuration > 0) {
                                int progressPercentage = progress * 100 / (int) cgm.fileTimeDuration;
                                CMTracer.info(TAG, "id = " + id + " progressPercentage = " + progressPercentage + " cgm.fileTimeDuration = " + cgm.fileTimeDuration + " progress = " + progress);
                                tag.receiveProgressBar.setProgress(progressPercentage);
                                ChatMessageActions.handleVoiceStart(cgm, chatType, progress, this);
                                if (progress >= cgm.fileTimeDuration) {
                                    CMTracer.info(TAG, "receive progressbar stop");
                                    ChatViewState.voicePlaying = false;
                                    currentVoice.lastTime = 0L;
                                    walkieTalkie.WTStopVoice(id);
                                    tag.receiveProgressBar.setProgress(0);
                                    ChatMessageActions.markAsRead(cgm, this);
                                    refreshVisibleVoiceItems();
                                    currentVoice = new ChatViewState();
                                    ChatMessageActions.deleteRemoteMessage(cgm, this);
                                }
                            }
                        } else {
                            updateFileProgress(cgm, tag, progress, id);
                        }
                    }
                }

            }
            // 所有可见项中没找到
            if (!hasVesionChildView) {
                for (Object msg : messageList) {
                    ChatGroupMessage cgm = (ChatGroupMessage) msg;
                    if (cgm.id == id) {
                        if (1 == cgm.isSelf) {
                            if (progress >= cgm.fileTimeDuration) {
                                CMTracer.info(TAG, "send progressbar stop,not visible");
                                stopVoicePlayback(id);
                            }
                        } else {
                            if (cgm.fileTimeDuration > 0) {
                                ChatMessageActions.handleVoiceStart(cgm, chatType, progress, this);
                                if (progress >= cgm.fileTimeDuration) {
                                    if (cgm.requestSaveFlag == 0 || 10 == cgm.requestSaveFlag) {
                                        CMTracer.info(TAG, "receive progressbar stop,not visible");
                                        stopVoicePlayback(id);
                                        ChatMessageActions.markAsRead(cgm, this);
                                        ChatMessageActions.deleteRemoteMessage(cgm, this);
                                    } else {
                                        CMTracer.info(TAG, "receive middle progressbar stop,not visible");
                                        stopVoicePlayback(id);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only rows currently on screen can be highlighted. An off-screen message is left unchanged.
     */
    public void highlightMessage(ChatGroupMessage message) {
        int first = this.listView.getFirstVisiblePosition();
        int last = this.listView.getLastVisiblePosition();
        for (int i = 0; i <= last - first; i++) {
            View view = listView.getChildAt(i);

            if (view == null) {
                continue;
            }

            ChatItemViews tag = (ChatItemViews) view.getTag();
            if (tag == null) {
                continue;
            }

            ChatGroupMessage messageInListView = (ChatGroupMessage) tag.messageLayout
                    .getTag();

            if (message.id == messageInListView.id) {
                tag.bubbleLayout.setBackgroundResource(ResourceIds.highlight_background);
            }
        }
    }

    public final void openFileFromIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String path = bundle.getString("path");
        String title = bundle.getString("title");
        sendCardMessage(path, title);
    }

    /**
     * With pull refresh disabled, attachIconView is hidden instead.
     */
    public final void handlePullRefresh() {
        if (listView != null) {
            if (listView.getPullRefreshEnable()) {
                startPullRefresh();
            } else {
                if (attachIconView != null) {
                    attachIconView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Chat type 0 passes 0 as the owner. For other types the key is refreshed only by the group
     * owner, and never for chat type 10.
     */
    public void loadHistory() {
        appPreferenceHelper = new ChatKeyMessenger();
        if (0 == chatType) {
            appPreferenceHelper.refreshChatKey(chatGroupId, 0L, chatType, this, initLockLevel);
        } else {
            if (10 != chatType) {
                if (currentUserId == groupOwnerId) {
                    appPreferenceHelper.refreshChatKey(chatGroupId, groupOwnerId, chatType, this, initLockLevel);
                }
            }
        }
    }

    /**
     * The reload count is widened before the lock result and the send, and the input is cleared
     * only for type 0.
     */
    public void onMessageSent(ChatGroupMessage message) {
        // Widens the reload count so the message just sent is not pushed out of the loaded window.
        pageSize2++;
        onLockMessageResult(message);
        if (message.messageType == 0) {
            inputEditText.setText("");
        }
        startSendMessage(message);
        dispatchMessageSend(message, lockLevel);
        sendReadReceipt(message);
    }

    /**
     * Affects only rows currently on screen.
     */
    public void hideSendStatusIcons() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = 0; i <= last - first; i++) {
            final View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViews tag = (ChatItemViews) view.getTag();
            if (tag == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) tag.messageLayout.getTag();
            if (1 == msg.isSelf) {
                tag.sendStatusView.setVisibility(View.GONE);
            } else {
                tag.receiveStatusView.setVisibility(View.GONE);
            }
        }
    }

    public final void sendShareMessage() {
        // Aborts before reading the share extra if the check fails. The same text is passed as
        // both content and name.
        if (!PromptHelper.checkAndPrompt(this)) {
            CMTracer.info("ChatListViewActivity", "press send msg button, abort with network failure!");
            return;
        }
        String shareContent = getIntent().getStringExtra("shareContent");
        createAndSendGroupMessage(
                shareContent,
                0,
                shareContent,
                "",
                0,
                lockLevel,
                "" + expireMinutes);
    }

    /**
     * The first matching case wins. The "fromPhoneActivity" key restores the title even when
     * offline; presence updates only for chatType 0 and when the id equals chatGroupId.
     */
    public void onUserStatusChanged(int what, long l, String dateString) {
        CMTracer.info(
                TAG,
                "fromPhoneActivity = "
                        + currentKey
                        + " kexinData.isOnline="
                        + accountManager.isOnline
                        + " chatGroupGroupIdLong="
                        + chatGroupId
                        + " status="
                        + what
                        + " friendUserId="
                        + l);
        if ("fromPhoneActivity".equals(currentKey)) {
            restoreTitleText();
        } else if (!accountManager.isOnline) {
            if (ChatBackgroundHelper.minWidth == 1) {
                chatTitleView.setText(StringIds.offlineTitle);
            } else {
                chatTitleView2.setText(StringIds.offlineTitle);
            }
        } else if (1 != chatType && 3 != chatType && chatType == 0 && l == chatGroupId) {
            updatePresence(what, dateString);
        }
    }

    /**
     * Throttles typing indicators. After one is sent, canSendTyping stays false, so nothing more
     * is sent until it is set true again; message 17 is queued 5000 ms later. An indicator also
     * needs the length to differ from the last sent length, so an edit that keeps the length sends
     * nothing.
     */
    public final synchronized void onInputTextChanged(String change) {
        if (canSendTyping && change != null && lastTypedLength != change.length()) {
            // Only chatType 0 sends indicators. For other types, lastTypedLength is left
            // unchanged.
            if (chatType == 0) {
                SendMsgUtil.sendTypeIndicator(chatGroupId);
                canSendTyping = false;
                messageHandler.sendEmptyMessageDelayed(17, 5000L);
                lastTypedLength = change.length();
            }
        }
    }

    @Override
    public void onGroupLoadFinished() {
        // Posts message 42 before dismissing, and dismisses the dialog only if it is showing.
        messageHandler.sendEmptyMessage(42);
        // dismiss the dialog if exist
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public void resetVisibleVoiceItem() {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastVisiblePos - firstVisiblePos; i++) {
            View child = listView.getChildAt(i);
            if (null != child) {
                ChatItemViews messageView = (ChatItemViews) child.getTag();
                if (null != messageView) {
                    ChatGroupMessage message =
                            (ChatGroupMessage) messageView.bubbleLayout.getTag();
                    if (message.id == currentVoice.startTime) {
                        currentVoice.toggleSelected();
                        ChatBubbleStyler.applyMessageStyle(messageView, currentVoice, message, this);
                    }
                }
            }
        }
    }

    public final void handleIncomingAudio() {
        Bundle bundle = getIntent().getExtras();
        String filePath = bundle.getString("path");
        long timeDuration = bundle.getLong("fileTimeDuration");

        // Sends only when the path is non-empty and the duration is non-zero.
        if (!StringHelper.isEmpty(filePath) && 0 != timeDuration) {
            sendVoiceFileMessage(filePath, timeDuration);
        }
    }

    /**
     * A null plan or an empty productId is unavailable. The phoneBean-based checks are skipped
     * when phoneBean is null.
     */
    public final boolean isCallplanAvailable(Callplan plan) {
        if (plan == null || StringHelper.isEmpty(plan.productId)) {
            return false;
        }
        if (PaySubsHelper.isCallplan11Product(plan.productId)
                || plan.productId.equals("CM_AND_NEWCALLINGPLAN_01")
                || PaySubsHelper.isCallplan11Prefix(plan.productId)) {
            return true;
        } else if (phoneBean != null
                && PaySubsHelper.isArGroupPrefix(phoneBean.planCode)
                && phoneBean.sortOrder == -1) {
            return true;
        } else if (PaySubsHelper.isCallplan19Prefix(plan.productId)) {
            return true;
        } else if (phoneBean != null
                && PaySubsHelper.isSpecialPlan(phoneBean.sortOrder, phoneBean.planCode)) {
            return true;
        }
        return false;
    }

    public final void setBottomLayoutParams(RelativeLayout layout) {
        // Replaces the layout params entirely, so earlier margins and rules on this layout are
        // dropped.
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(lp);

        Log.i(TAG, "******************");
    }

    /**
     * Runs only for chatType 9. If the field is unfocused, the whole text counts as the selection,
     * so the cursor lands at the end: "hello" puts it at 5.
     */
    public final void restoreEditTextSelection() {
        if (9 == chatType) {
            ChatEditText etInputMsg = inputEditText;
            etInputMsg.setText(draftText);
            etInputMsg.setMaxLines(10);

            int selectionStart = etInputMsg.getSelectionStart();
            int selectionEnd = etInputMsg.getSelectionEnd();

            if (!etInputMsg.isFocused()) {
                selectionStart = 0;
                selectionEnd = etInputMsg.length();
            }

            int cursorStart = Math.min(selectionStart, selectionEnd);
            int cursorEnd = Math.max(selectionStart, selectionEnd);
            // The selection bounds can be -1 when there is no selection, so the cursor is clamped
            // to 0.
            if (cursorEnd < 0) {
                cursorEnd = 0;
            }
            Selection.setSelection(etInputMsg.getText(), cursorEnd);
        }
    }

    @Override
    public void onGroupClosed() {
        // Posts message 11 first, then dismisses the dialog if it is showing.
        messageHandler.sendEmptyMessage(11);
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Clicking a different message stops the previous one, where playingId 0 means nothing was
     * loaded. Its row is reset according to whether it was still playing, and then a new state
     * starts at position 0.
     */
    public void toggleVoicePlayback(final ChatGroupMessage chatMessage) {
        if (currentVoice.startTime != chatMessage.id) {
            CMTracer.info(
                    TAG,
                    "Now Playing talk voice item Id ="
                            + currentVoice.startTime
                            + " ,click item Id="
                            + chatMessage.id);

            long prevVoice = currentVoice.startTime;
            if (0 != prevVoice) {
                walkieTalkie.WTStopVoice(prevVoice);
                hideSendStatusIcons();

                if (currentVoice.selected) {
                    resetVisibleVoiceItem();
                } else {
                    updateVoiceProgressViews();
                }
            }
            currentVoice = new ChatViewState(chatMessage.id, chatMessage.jucoreMsgId, 0L);
        }

        long id = chatMessage.id;
        // Pauses and reports the current position if playing, otherwise starts playback. The
        // static voicePlaying flag is kept in step with the chosen action.
        if (currentVoice.selected) {
            CMTracer.info(
                    TAG,
                    "chatTalkNowPlayingItem id = "
                            + currentVoice.startTime
                            + "  **pause voice");
            ChatViewState.voicePlaying = false;
            walkieTalkie.WTPauseVoice(id);
            ChatMessageActions.handleVoiceProgress(
                    chatMessage, chatType, (int) currentVoice.lastTime, this);
        } else {
            CMTracer.info(
                    TAG,
                    "chatTalkNowPlayingItem id = "
                            + currentVoice.startTime
                            + "  **play voice");
            ChatViewState.voicePlaying = true;
            initRecordState();
            playVoice(id, chatMessage.message);
        }
    }

    public final void handleRecordedMedia() {
        Bundle myBundle = getIntent().getExtras();
        startFileSend(
                myBundle.getString("path"),
                myBundle.getInt("timeDuration"),
                4,
                "",
                0,
                null);
    }

    public final void onKeyboardLayout(
            View arg0,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        // Reapplies the keyboard offset after a layout change, but only once a positive height is
        // known.
        if (keyboardShown && keyboardHeight > 0) {
            adjustComposerForKeyboard(keyboardHeight);
        }
    }

    /**
     * For type 10 local numbers, the country code comes from phoneBean when present, otherwise
     * from briveToId. Short.valueOf throws if that string is empty or not numeric.
     */
    public final void updateInputVisibility() {
        if (10 == chatType && !isInternationalNumber) {
            String countryCode = "";
            if (null != phoneBean) {
                countryCode = "" + phoneBean.countryCode;
            } else {
                countryCode = PhoneNumberUtil.getCountryCodeOf("" + briveToId);
            }
            // Numbers that are neither China/US nor in the same country lose the composer, show
            // the footer instead, and have the call button disabled.
            if (!PhoneNumberUtil.isChinaOrUsNumber(chatName)) {
                if (!PhoneNumberUtil.isSameCountry(chatName, Short.valueOf(countryCode))) {
                    bottomBar.setVisibility(View.GONE);
                    footerBar.setVisibility(View.VISIBLE);
                    ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, false);
                }
            }
        }
        // Type 9 always hides the composer bar.
        if (9 == chatType) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    public void refreshVisibleVoiceItems() {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastVisiblePos - firstVisiblePos; i++) {
            View child = listView.getChildAt(i);
            if (null != child) {
                ChatItemViews messageView = (ChatItemViews) child.getTag();
                if (null != messageView) {
                    ChatGroupMessage message =
                            (ChatGroupMessage) messageView.bubbleLayout.getTag();
                    if (message.id == currentVoice.startTime) {
                        currentVoice.toggleSelected();
                        ChatBubbleStyler.applyVisibilityStyle(
                                messageView, currentVoice, message, this);
                        ChatBubbleStyler.applyBubbleTint(messageView, currentVoice, message, this);
                    }
                }
            }
        }
    }

    public final void handleVideoUri(Uri uri) {
        // photoUri is cleared even when the path cannot be resolved and nothing is sent.
        photoUri = null;
        int duration = VideoUtil.getVideoDurationSeconds(this, uri);
        String videoPath = VideoUtil.getPathFromUri(this, uri);
        if (null == videoPath) {
            CMTracer.info(TAG, "dealVideo path Null");
            return;
        }
        startFileSend(videoPath, duration, 3, "", 0, null);
    }

    public final void applyPendingPadding() {
        adjustComposerForKeyboard(keyboardHeight);
    }

    public final void setTouchListenerOnLayout() {
        composerContainer.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        onTalkAction(event.getAction());
                        // Returns true, so every touch on the composer container is consumed here.
                        return true;
                    }
                });
    }

    public void updateVoiceProgressViews() {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        // getChildAt indexes are relative to the first visible row, so i runs from 0 to last minus
        // first inclusive. With rows 12..15 visible, i goes 0..3.
        for (int i = 0; i <= lastVisiblePos - firstVisiblePos; i++) {
            View child = listView.getChildAt(i);
            if (null != child) {
                ChatItemViews messageView = (ChatItemViews) child.getTag();
                if (null != messageView) {
                    // The bubble tag must hold the ChatGroupMessage. Only the row whose id matches
                    // currentVoice.startTime is changed.
                    ChatGroupMessage message =
                            (ChatGroupMessage) messageView.bubbleLayout.getTag();
                    if (message.id == currentVoice.startTime) {
                        int DEF_VOICE = 0, NEW_STYLE = 10;
                        // A zero duration shows the static icon instead of a progress bar.
                        // Progress always restarts at 0 here.
                        if (1 == message.isSelf) {
                            if (0 != message.fileTimeDuration) {
                                messageView.selfVoiceIcon.setVisibility(View.GONE);
                                messageView.selfVoiceProgress.setVisibility(View.VISIBLE);
                                messageView.selfVoiceProgress.setProgress(0);
                            } else {
                                messageView.selfVoiceProgress.setVisibility(View.GONE);
                                messageView.selfVoiceIcon.setVisibility(View.VISIBLE);
                            }
                            messageView.selfVoiceDuration.setText(
                                    DateUtils2.formatDuration((int) message.fileTimeDuration));
                        } else {
                            // Incoming voice rows with requestSaveFlag 0 or 10 use the other*
                            // views. Any other flag value uses the saved* views.
                            if ((DEF_VOICE == message.requestSaveFlag)
                                    || (NEW_STYLE == message.requestSaveFlag)) {
                                if (0 != message.fileTimeDuration) {
                                    messageView.otherVoiceProgress.setVisibility(View.VISIBLE);
                                    messageView.otherVoiceProgress.setProgress(0);
                                    messageView.otherVoiceIcon.setVisibility(View.GONE);
                                } else {
                                    messageView.otherVoiceProgress.setVisibility(View.GONE);
                                    messageView.otherVoiceIcon.setVisibility(View.VISIBLE);
                                }
                                // For messageType 104 the duration is multiplied by 1000 before
                                // formatting, while the other branches pass it as is; a stored 7
                                // is formatted as 7000. The cast binds before the multiplication,
                                // so the product is int arithmetic.
                                if (104 == message.messageType) {
                                    messageView.otherVoiceDuration.setText(
                                                    DateUtils2.formatDuration( (int) message.fileTimeDuration * 1000));
                                } else {
                                    messageView.otherVoiceDuration.setText(
                                            DateUtils2.formatDuration(
                                                    (int) message.fileTimeDuration));
                                }
                            } else {
                                if (0 != message.fileTimeDuration) {
                                    messageView.savedVoiceProgress.setVisibility(View.VISIBLE);
                                    messageView.savedVoiceProgress.setProgress(0);
                                } else {
                                    messageView.savedVoiceProgress.setVisibility(View.GONE);
                                }
                                messageView.savedVoiceDuration.setText(
                                        DateUtils2.formatDuration((int) message.fileTimeDuration));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters. The upload task, zero progress and the album entry are created before any
     * local file is deleted. pendingState 3 or 4 deletes the source video, 2 deletes
     * videoDataPath, and tempVideoPath is always deleted.
     */
    public void sendPendingMessage(MediaPathBuilder pending) {
        String physicalVideoPath;
        int requestSaveFlag;
        physicalVideoPath = pending.sourceVideoPath;
        ChatGroupMessage chatMessage = pending.message;
        requestSaveFlag = pending.resultCode;

        messageSender.createUploadTaskFromMessage(
                chatMessage,
                (int) this.userProfile.publicUserId,
                chatGroupId,
                chatType,
                groupOwnerId,
                accountId);

        final ChatListAdapter adapter = this.chatAdapter;
        if (null != adapter) {
            if (null != adapter.downloadProgress) {
                adapter.downloadProgress.put(chatMessage.id, 0);
            }
        }
        AlbumDataTable.saveChatVideo(
                chatGroupId,
                chatType,
                pending.syncPath,
                chatMessage.jucoreMsgId,
                this,
                groupOwnerId,
                Long.parseLong(chatMessage.kexinId),
                3,
                requestSaveFlag);
        messageHandler.sendEmptyMessage(23);

        int requestPendingState = pending.pendingState;
        if (4 == requestPendingState || 3 == requestPendingState) {
            FileUtils.delete(new File(physicalVideoPath));
        } else if (2 == requestPendingState) {
            FileUtils.delete(new File(pending.videoDataPath));
        }

        FileUtils.delete(new File(pending.tempVideoPath));
    }

    /**
     * Decides keyboardShown from both the visibility flag and a positive imeInsets.bottom, so a visible
     * report with zero height counts as hidden and keyboardHeight becomes 0. The insets are
     * returned unchanged, so they still reach the views below.
     */
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        keyboardShown = imeVisible && imeInsets.bottom > 0;
        keyboardHeight = keyboardShown ? imeInsets.bottom : 0;

        int bottom = 0;
        // The bar inset becomes bottom padding only on API 35 and above, and only while the
        // keyboard is hidden. In every other case the bottom padding is reset to 0.
        if (!keyboardShown && Build.VERSION.SDK_INT >= 35) {
            bottom = barInsets.bottom;
        }
        // Padding is set only when it differs, so repeated inset dispatches do not trigger extra
        // layout passes.
        if (view.getPaddingBottom() != bottom) {
            view.setPadding(
                    view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
        }

        // With the keyboard up, the composer adjustment is posted so it runs after the current
        // pass. With it down, rootLayout gets savedBottomMargin back, and only if the margin
        // actually changed.
        if (keyboardShown) {
            view.post(this::applyPendingPadding);
        } else {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
            if (lp.bottomMargin != savedBottomMargin) {
                lp.bottomMargin = savedBottomMargin;
                rootLayout.setLayoutParams(lp);
            }
        }
        return insets;
    }

    public void updateMemberCount() {
        // Types 1 and 3 read members from the database and show the count plus one. A null list
        // shows 1.
        if (1 == chatType || 3 == chatType) {
            long[] mlist = CircleMemberDao.listData1Ids(Long.parseLong(chatName), this);
            if (null != mlist) {
                memberCount = mlist.length;
                // the member list does not include the current user
                if (ChatBackgroundHelper.minWidth == 1) {
                    chatTitleView.setText(
                            getString(StringIds.memberCountFormat, "" + (memberCount + 1)));
                } else {
                    chatTitleView2.setText(
                            getString(StringIds.memberCountFormat, "" + (memberCount + 1)));
                }
            } else {
                memberCount = 1;
                if (ChatBackgroundHelper.minWidth == 1) {
                    chatTitleView.setText(
                            getString(StringIds.memberCountFormat, "" + memberCount));
                } else {
                    chatTitleView2.setText(
                            getString(StringIds.memberCountFormat, "" + memberCount));
                }
            }
        } else if (2 == chatType) {
            // Type 2 counts cachedMessages without adding one. If the list is null, the title
            // keeps its previous text.
            if (null != cachedMessages) {
                memberCount = cachedMessages.size();
                if (ChatBackgroundHelper.minWidth == 1) {
                    chatTitleView.setText(getString(StringIds.memberCountFormat, "" + memberCount));
                } else {
                    chatTitleView2.setText(getString(StringIds.memberCountFormat, "" + memberCount));
                }
            }
        } else if (0 == chatType) {
            queryFriendPresence(chatGroupId);
        } else if (9 == chatType) {
            if (ChatBackgroundHelper.minWidth == 1) {
                chatTitleView.setText(StringIds.hiddenChatTitle);
            } else {
                chatTitleView2.setText(StringIds.hiddenChatTitle);
            }
        } else if (10 == chatType) {
            String chat_nickname = "";
            if (isInternationalNumber) {
                chat_nickname = PhoneNumberFormatUtil.formatInternational(chatName);
            } else {
                chat_nickname = PhoneNumberUtil.formatPhoneNumber(chatName);
            }
            if (ChatBackgroundHelper.minWidth == 1) {
                chatTitleView.setText(chat_nickname);
            } else {
                chatTitleView2.setText(chat_nickname);
            }
        }
    }

    /**
     * Does nothing without a call plan, and for type 10 without an adapter. With skipCheck set,
     * the message flags are reset instead of recomputing the three masks.
     */
    public final void updateMenuStates() {
        if (null == callPlan) {
            return;
        }

        if (10 == chatType) {
            if (null == chatAdapter) {
                return;
            }
            if (skipCheck) {
                resetMessageFlags();
                return;
            }
            boolean inactivePlan =
                    ActivateCodeSettings.getInstance().shouldHideCallplan(callPlan);
            boolean trialRestricted =
                    TrialMessageLimiter.getInstance().isTrialCallplanLoose(callPlan, callPlanValid);
            boolean freeTrialRestricted =
                    TrialMessageLimiter.getInstance().isFreeCallplanLoose(callPlan, callPlanValid);
            chatAdapter.setShowActivateCode(inactivePlan);
            chatAdapter.setMaskInTrial(trialRestricted);
            chatAdapter.setMaskInFree(freeTrialRestricted);
        }
    }

    /**
     * requestSaveFlag carries the recorded duration here. It is written to column data3 and to
     * fileTimeDuration, and the message id is marked -1 in sendingIds.
     */
    public void createFileMessage(MediaPathBuilder pending) {
        int requestSaveFlag;
        String voiceFilePath;

        requestSaveFlag = pending.resultCode;
        voiceFilePath = pending.recordPath;
        String recordFileName = pending.syncPath;
        ChatGroupMessage chatMessage =
                createAndSendGroupMessage(
                        voiceFilePath,
                        5,
                        recordFileName,
                        "",
                        0,
                        lockLevel,
                        "" + expireMinutes);
        ChatGroupMessageTable.updateColumnById(
                this, chatMessage.id, (long) requestSaveFlag, "data3");
        chatMessage.fileTimeDuration = requestSaveFlag;
        ChatListAdapter.sendingIds.put(chatMessage.id, -1);
        // Stores the created message on the pending object so later steps on the same object can
        // reach it.
        pending.message = chatMessage;
    }

    public final void setupInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, this::onApplyWindowInsets);
        ViewCompat.requestApplyInsets(rootView);
    }

    public void setUploadListener(ChatGroupMessageList listener) {
        this.uploadListener = listener;
    }

    /**
     * Fills chatGroup, chatGroupDbId, groupOwnerId and chatGroupId from the database, creating the
     * row when none exists. Long.parseLong on chatName or on stored ids throws if they are not
     * numeric.
     */
    public final void loadGroupInfo() {
        if (!loadFromExtras) {
            if (9 == chatType) {
                Contact contact = HiddenContactDao2.findContactByPhoneAndAuthority(chatName, accountId, this);
                // For a hidden chat with no matching contact, the activity finishes and no draft
                // is restored.
                if (null == contact) {
                    CMTracer.info(TAG, "contacts is null");
                    this.finish();
                    return;
                }

                chatGroupDbId = ChatGroupTableOperation.getChatGroupIdByName(MessageCleaner.takeTail(chatName), accountId);
                // A 0 id means no group was found, so a type-9 group owned by the contact is
                // inserted. This branch leaves lockLevel and expireMinutes untouched.
                if (0 == chatGroupDbId) {
                    chatGroup = new ChatGroup();
                    chatGroup.authorityId = accountId;
                    chatGroup.groupName = contact.displayName;
                    chatGroup.groupType = 9;
                    chatGroup.groupId = chatName;
                    chatGroup.groupOwnerId = "" + contact.contactId;
                    chatGroupDbId = ChatGroupTableOperation.insertChatGroup(chatGroup, this);
                } else {
                    chatGroup = ChatGroupTableOperation.getChatGroupById(this, chatGroupDbId);
                }
                groupOwnerId = contact.contactId;
                chatGroupId = Long.parseLong(chatName);
            } else if (10 == chatType) {
                chatGroup =
                        ChatGroupTableOperation.getChatGroupByKeys(
                                this, Long.parseLong(chatName), briveToId, chatType, accountId);
                if (null == chatGroup) {
                    chatGroup = new ChatGroup();
                    chatGroup.authorityId = accountId;
                    chatGroup.groupType = chatType;
                    chatGroup.groupId = chatName;
                    chatGroup.groupOwnerId = "" + briveToId;
                    // New type-10 groups start with lock level 3 and time 0. Other new groups
                    // start with level 1 and time 5, and both values are then copied into
                    // lockLevel and expireMinutes.
                    chatGroup.lastLockLevel = 3;
                    chatGroup.lastLockTime = 0;
                    chatGroupDbId = ChatGroupTableOperation.insertChatGroup(chatGroup, this);
                    chatGroup.id = chatGroupDbId;
                } else {
                    chatGroupDbId = chatGroup.id;
                }
                groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
                chatGroupId = Long.parseLong(chatGroup.groupId);

                lockLevel = chatGroup.lastLockLevel;
                expireMinutes = chatGroup.lastLockTime;
            } else {
                chatGroup =
                        ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(
                                this, Long.parseLong(chatName), chatType, accountId);
                if (chatGroup == null) {
                    chatGroup = new ChatGroup();
                    chatGroup.authorityId = accountId;
                    chatGroup.groupType = chatType;
                    chatGroup.groupId = chatName;
                    chatGroup.groupOwnerId = "" + currentUserId;
                    chatGroup.lastLockLevel = 1;
                    chatGroup.lastLockTime = 5;
                    chatGroupDbId = ChatGroupTableOperation.insertChatGroup(chatGroup, this);
                    chatGroup.id = chatGroupDbId;
                } else {
                    chatGroupDbId = chatGroup.id;
                }
                groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
                chatGroupId = Long.parseLong(chatGroup.groupId);
                lockLevel = chatGroup.lastLockLevel;
                expireMinutes = chatGroup.lastLockTime;
            }
            chatFlags = chatGroupDbId;
        } else {
            loadChatGroup();
        }
        // restore the unsent draft of this group into the input box
        if (null != chatGroup) {
            String unsendMsg = chatGroup.unsendMsg;
            if (null != unsendMsg) {
                if (null != this.inputAutoSaveListener) {
                    inputAutoSaveListener.setDraftText(unsendMsg);
                    SpannableString ss =
                            SearchHighlightUtil.applyEmojiSpans(
                                    this, chatGroup.unsendMsg);
                    inputEditText.setText(ss);
                    // Places the cursor after the restored draft.
                    inputEditText.setSelection(chatGroup.unsendMsg.length());
                }
            }
        }
    }

    public void postMessageToHandler(MediaPathBuilder pendingMedia) {
        // obtainMessage takes a Message from the handler's pool instead of allocating one.
        Message msg2Handler = messageHandler.obtainMessage();
        msg2Handler.what = 35;
        msg2Handler.obj = pendingMedia;
        messageHandler.sendMessage(msg2Handler);
    }

	/**
	 * Settings without a label fall back to the default drawable name. The per-chat path comes
	 * from the friend photo (type 0), the circle icon (type 3) or the group's own photo (type 10).
	 * It stays empty when chatGroupId is 0 or the type is any other value.
	 */
	public final void applyChatBackground() {
		this.audioRecordHelper = ChatSettingsDao
				.loadSettings(this, this.accountId);
		String bgName = (this.audioRecordHelper == null)
				|| (this.audioRecordHelper.label == null) ? "R.drawable.chat_background_01"
				: this.audioRecordHelper.label;
		String customBgPath = "";

		if (0L != this.chatGroupId) {
			if (this.chatType == 0) {
				customBgPath = FriendDao.getPhotoByUserId(this,
						this.chatGroupId);
			} else if (3 == this.chatType) {
				customBgPath = CircleDao.getCircleIcon(this, this.chatGroupId);
			} else if (10 == this.chatType) {
				if (this.chatGroup != null) {
					customBgPath = this.chatGroup.backgroudPhoto;
				}
			}
		}
		ChatBackgroundHelper.backgroundPath = resolveBackground(customBgPath,
				bgName);
		new ChatBackgroundTask(chatListContainer, this).applyBackgroundPath(ChatBackgroundHelper.backgroundPath);
	}

	@Override
	public void onMessagesCleared() {
		// The handler may not exist yet when the callback arrives, so 15 is posted only if it
		// does.
		if (null != this.messageHandler) {
			this.messageHandler.sendEmptyMessage(15);
		}
	}

	/**
	 * Runs only in select mode: drops selected ids whose message is no longer in messageList, then
	 * posts 9 so the view can redraw. The scan costs selected count times list size.
	 */
	public final void removeStaleMessages() {
		if ((null != this.chatAdapter) && (this.chatAdapter.isSelectMode())) {
			// The field becomes the adapter's selected map. It is a ConcurrentHashMap, whose
			// iterators tolerate the remove() below without throwing
			// ConcurrentModificationException.
			Iterator iter = ((AbstractMap) (this.pendingMessages = this.chatAdapter
					.getSelectedMap())).keySet().iterator();
			while (iter.hasNext()) {
				Long key = (Long) iter.next();
				boolean exists = false;
				Iterator iterator = this.messageList.iterator();
				while (iterator.hasNext()) {
					ChatGroupMessage groupMsg = (ChatGroupMessage) iterator
							.next();
					if (key.longValue() == groupMsg.id) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					this.pendingMessages.remove(key);
				}
			}
			Message msg = this.messageHandler.obtainMessage();
			msg.what = 9;
			this.messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Only unlocked attachments with requestSaveFlag 10 are affected. Every row sharing the
	 * fileObjectId is deleted, and pageSize2 shrinks by that count, e.g. 10 with 3 rows deleted
	 * leaves 7.
	 */
	public final void adjustRemainingCount(ChatGroupMessage chatMsg) {
		if ((GroupMessageUtils.isAttachmentType(chatMsg))
				&& (chatMsg.lockLevel == 0)
				&& (10 == chatMsg.requestSaveFlag)) {
			int hitCount = ChatGroupMessageTable
					.deleteMessageByFileObjectId(chatMsg.fileObjectId);
			this.pageSize2 -= hitCount;
		}
	}

	/**
	 * Always starts a fresh list. With no keyword it pages normally. The first search loads every
	 * match, and later calls page on from currentCount. The adapter is refreshed before the draft
	 * is sent.
	 */
	public final void loadMessageList(int currentCount, boolean reset) {
		this.messageList = new ChatGroupMessageList();
		if (StringHelper.isEmpty(this.searchKeyword)) {
			this.messageList.loadMessages(this, this.chatFlags, currentCount,
					this.accountId, reset);
		} else if (this.firstLoad) {
			this.firstLoad = false;
			this.messageList.searchMessages(this, this.chatFlags,
					this.searchKeyword, this.accountId);
			// Makes the page size equal the match count, so every match stays shown. firstLoad is
			// cleared only on this path.
			this.pageSize2 = this.messageList.size(); // load all messages
														// matched when search
		} else {
			this.messageList.loadMoreMessages(this, this.chatFlags,
					currentCount, this.accountId);
		}
		refreshAdapter();
		sendDraftMessage();
	}

	public void checkMessageExists(int messageId) {
		if (!ChatGroupMessageTable.hasMoreThan(this.chatFlags, messageId, this)) {
			this.messageHandler.sendEmptyMessage(10);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK. Each case below reacts to the request code used when the child
		// screen was started.
		switch (requestCode) {
		case 7:
			if (-1 == resultCode) {
				ArrayList<VisibleAlbumData> videos = new ArrayList();
				if (resultCode == -1) {
					// Multi-select returns ClipData; a single pick returns only getData(). Both
					// paths fill the same list.
					if (data.getClipData() != null) {
						ClipData mClipData = data.getClipData();
						HashSet<PicPathSysBean> infoList = new HashSet<PicPathSysBean>();
						for (int i = 0; i < mClipData.getItemCount(); i++) {
						    ClipData.Item item = mClipData.getItemAt(i);
							Uri uri = item.getUri();
							PicPathSysBean videoInfo = VideoUtil
									.getVideoInfoFromUri(this, uri);
							VisibleAlbumData hiddenVedio = new VisibleAlbumData();
							hiddenVedio.path = videoInfo.path;
							hiddenVedio.duration = videoInfo.duration;
							hiddenVedio.size = videoInfo.size;
							hiddenVedio.uri = videoInfo.uri;
							videos.add(hiddenVedio);
						}
					} else if (data.getData() != null) {
						PicPathSysBean videoInfo = VideoUtil
								.getVideoInfoFromUri(this, data.getData());
						VisibleAlbumData hiddenVedio = new VisibleAlbumData();
						hiddenVedio.path = videoInfo.path;
						hiddenVedio.duration = videoInfo.duration;
						hiddenVedio.size = videoInfo.size;
						hiddenVedio.uri = videoInfo.uri;
						videos.add(hiddenVedio);
					}
				}
				for (VisibleAlbumData hiddenVedio : videos) {
					// Entries whose path could not be resolved are skipped instead of sent.
					if (hiddenVedio.path != null) {
						startFileSend(hiddenVedio.path, hiddenVedio.duration, 1, "",
								(int) hiddenVedio.size, hiddenVedio.uri);
					}
				}
			}
			break;
		case 5:
		case 10:
			if (resultCode == -1) {
				new SendPhotosTask(this).execute(new Bundle[] { data
						.getExtras() });
			}
			break;

		case 2:
			if (resultCode == -1) {
				this.groupName = data.getStringExtra("result");
				Tracer.info(TAG, "request code photo choose type = "
						+ this.groupName);
				if ("takePhoto".equals(this.groupName)) {
					// Lets the app go to the camera without tripping the screen lock. Case 4 turns
					// the lock back on whatever the camera returns.
					ScreenLockManager.lockInBackground = false;
					// Kept in a static field so case 4 can save and send the capture.
					pendingEvent = PhotoUtil.callCameraForPhoto(this, 4);
				} else if ("choosePhoto".equals(this.groupName)) {
					openPhotoPicker();
				} else if ("chooseHiddenPhoto".equals(this.groupName)) {
					// Lite builds without premium features get a dialog instead of the hidden
					// album. The return ends handling just as break would.
					if ((PackageUtil.isExCmnApp(this))
							&& (!FeatureGate.hasPremiumFeatures())) {
						DialogUtils.showActionDialog(this);
						return;
					}
					openHiddenAlbum();
				} else if ("newPhoto".equals(this.groupName)) {
					new SendPhotosTask(this).execute(new Bundle[] { data
							.getExtras() });
				}
			}
			break;
		case 4:
			ScreenLockManager.lockInBackground = true;
			if ((resultCode == -1) && (pendingEvent != null)) {
				boolean isValid = PhotoUtil.saveCapturedPhoto(this,
						pendingSendCount, initUnreadBanner, this.accountId,
						pendingEvent, false);
				Tracer.info(TAG, "Taking photo,then save photo isValid = "
						+ isValid);
				if (isValid) {
					// public chat
					if (10 == this.chatType) {
						sendShareMessage(pendingEvent);
					}
					// private chat
					else {
						sendImageMessage(2, pendingEvent);
					}
				} else {
					Tracer.info(TAG, "Taking photo failed resultCode = "
							+ resultCode);
					Toast.makeText(this, ResourceIds3.photo_save_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case REQUEST_CONTACT_CODE:
			// resultCode is not checked here; any returned contact with a vCard path is sent.
			if (data != null) {
				data.getStringExtra("contacts_name");
				Contact contact = (Contact) data
						.getSerializableExtra("contact");
				onSendResult(data.getStringExtra("vcardFilePath"), contact);
			}
			break;
		case REQUEST_VIDEO:
			if (resultCode != -1)
				break;
			if (data != null) {
				this.chatNickname = data.getStringExtra("result");
				if ("takeVideo".equals(this.chatNickname)) {
					// Same lock suspension as for photos; case 8 restores it. The uri and file are
					// kept so case 8 can find the recording.
					ScreenLockManager.lockInBackground = false;
					AlbumDataListActivity.VideoCaptureTarget videoTarget = VideoUtil
							.recordVideo(this,
									8);
					this.photoUri = videoTarget.uri;
					this.cameraFile = videoTarget.file;
				} else if ("chooseVideo".equals(this.chatNickname)) {
					openContactPicker();
				} else if ("chooseHiddenVideo".equals(this.chatNickname)) {
					if ((PackageUtil.isExCmnApp(this))
							&& (!FeatureGate.hasPremiumFeatures())) {
						DialogUtils.showActionDialog(this);
						return;
					}
					openVideoAlbum();
				}
			}
			break;
		case 8:
			// Restores the lock and clears the session's active flag before the result is
			// examined, so a cancelled recording also resets both.
			ScreenLockManager.lockInBackground = true;
			AppSession.getInstance().isActive = false;
			if (resultCode == -1) {
				if (data != null) {
					Uri recordUri = this.cameraFile != null ? Uri
							.fromFile(this.cameraFile) : null;
					handleVideoUri(recordUri);
				} else if (this.photoUri != null) {
					handleVideoUri(Uri.fromFile(this.cameraFile));
				}
			}
			break;
		case 9:
			if (resultCode == -1) {
				finish();
			}
			break;
		case 100:
			if (resultCode == -1) {
				Bundle contextBundle = new Bundle();
				if (data.getClipData() != null) {
					ClipData mClipData = data.getClipData();
					HashSet<PicPathSysBean> infoList = new HashSet<PicPathSysBean>();
					ArrayList<PicPathSysBean> picInfos = new ArrayList();
					for (int i = 0; i < mClipData.getItemCount(); i++) {
					    ClipData.Item item = mClipData.getItemAt(i);
						Uri uri = item.getUri();
						PicPathSysBean picInfo = PhotoUtil.resolvePicPath(this,
								uri);
						picInfos.add(picInfo);
					}
					contextBundle.putParcelableArrayList("datas", picInfos);
				} else if (data.getData() != null) {
					Uri uri = data.getData();
					PicPathSysBean picInfo = PhotoUtil.resolvePicPath(this, uri);
					ArrayList picInfos = new ArrayList();
					picInfos.add(picInfo);
					contextBundle.putParcelableArrayList("datas", picInfos);
				}
				// Every picked image goes under "datas", tagged with album type "2", into one
				// SendPhotosTask.
				contextBundle.putString("albumType", "2");
				new SendPhotosTask(this).execute(new Bundle[] { contextBundle });
			}
			break;
		case 11:
			System.out.println("video play");
			break;
		case 12:
			this.messageHandler.sendEmptyMessage(11);
			break;
		case 13:
			if (resultCode == -1) {
				bindRecorderListener();
				// 27 fires after 3 s whatever the outcome. On "fail", 28 is queued before 11, so
				// it is handled first.
				this.messageHandler.sendEmptyMessageDelayed(27, 3000L);
				String result = data.getStringExtra("result");
				if ("success".equals(result)) {
					this.messageHandler.sendEmptyMessage(11);
				} else if ("fail".equals(result)) {
					this.messageHandler.sendEmptyMessage(28);
					this.messageHandler.sendEmptyMessage(11);
				}
			}
			break;
		case 14:
			if (-1 == resultCode) {
				String cardPath = data
						.getStringExtra("returnchatpath");
				String cardTitle = data
						.getStringExtra("returnchattitle");
				// Whitespace-only paths are treated as no selection.
				if (cardPath != null && !"".equals(cardPath.trim())) {
					sendCardMessage(cardPath, cardTitle);
				}
			}
			break;
		case 15:
			if (-1 == resultCode) {
				String manifestPath = data
						.getStringExtra("manifestPath");
				String thumbPath = data
						.getStringExtra("path");
				if (manifestPath != null && !"".equals(manifestPath.trim())) {
					sendFileMessage(manifestPath, thumbPath);
				}
			}
			break;
		// No resultCode check; only a non-empty bgPath changes the background. The input layout is
		// reset before the new path is applied and shown.
		case 17:/* refresh the chat background when it's set */
			if (data == null) {
				break;
			}

			String path = data.getStringExtra("bgPath");
			if ((path == null) || ("".equals(path))) {
				break;
			}

			resetInputLayout(this.rootLayout);
			ChatBackgroundHelper.backgroundPath = path;
			showDialogLayout();
			break;
		case 18:
			if (-1 != resultCode) {
				break;
			}

			if (data == null) {
				break;
			}

			String name = data.getStringExtra("circleName");
			if (!StringHelper.isEmpty(name)) {
				this.chatTitleView22.setText(name);
			}

			// Leaving the circle closes this chat.
			String exitResult = data.getStringExtra("exit_result");
			if ((!StringHelper.isEmpty(exitResult))
					&& (exitResult.equals("exit_ok"))) {
				finish();
			}
			break;
		case 19:
			if (-1 != resultCode) {
				break;
			}
			if (data == null) {
				break;
			}

			PrivatePhoneItemOfMine privatePhoneBean = (PhoneBean) data
					.getParcelableExtra("phone_item");
			this.launchIntent = new Intent(this, PrivateCallActivity.class);

			// A valid local country code takes the target code from PhoneNumberFormatUtil;
			// otherwise PhoneNumberUtil supplies it. The other extras are the same in both
			// branches.
			if (PhoneNumberFormatUtil
					.isCountryCodeValid(privatePhoneBean.countryCode)) {
				this.launchIntent.putExtra("phoneNumber", this.chatName);
				this.launchIntent.putExtra("targetCountryCode",
						String.valueOf(PhoneNumberFormatUtil
								.getCountryCode(this.chatName)));
				this.launchIntent.putExtra("localNumber",
						privatePhoneBean.phoneNumber);
				this.launchIntent
						.putExtra(
								"localCountryCode",
								String.valueOf(privatePhoneBean.countryCode));
			} else {
				this.launchIntent.putExtra("phoneNumber", this.chatName);
				this.launchIntent.putExtra("targetCountryCode",
						PhoneNumberUtil.getCountryCodeOf(this.chatName));
				this.launchIntent.putExtra("localNumber",
						privatePhoneBean.phoneNumber);
				this.launchIntent
						.putExtra(
								"localCountryCode",
								String.valueOf(privatePhoneBean.countryCode));
			}

			this.startActivity(this.launchIntent);
			break;
		case 20:
			// Re-clicks the right menu and avatar to reopen what started this request.
			if (-1 == resultCode) {
				if (null != this.rightMenuLayout) {
					this.rightMenuLayout.performClick();
				}
				if (null != this.avatarImage2) {
					this.avatarImage2.performClick();
				}
			}
			break;
		case 21:
			if (-1 != resultCode) {
				break;
			}

			if (data == null) {
				break;
			}

			String inviteContent = data.getStringExtra("invite_string");
			if ((StringHelper.isEmpty(inviteContent)) || (null == this.inputEditText)) {
				break;
			}

			if (null != this.rightMenuLayout) {
				this.rightMenuLayout.performClick();
			}
			this.inputEditText.setText(inviteContent);
			// Places the cursor after the inserted invite text.
			this.inputEditText.setSelection(inviteContent.length());
			break;
		case 22:
			if (-1 != resultCode) {
				break;
			}

			if (data == null) {
				break;
			}
			// A missing extra gives 0 for both the lock level and the lock time.
			this.lockLevel = data.getIntExtra("lockLevel", 0);
			this.expireMinutes = data.getIntExtra("lockTimeChoose", 0);
			updateIconState();
			break;
		case 23:
			if (-1 != resultCode) {
				break;
			}

			if (data == null) {
				break;
			}

			String friendAliasName = data.getStringExtra("friendAliasName");
			if (StringHelper.isEmpty(friendAliasName)) {
				break;
			}
			this.searchText = friendAliasName;
			updateTitleText();
			break;
		case 25:
			if (-1 != resultCode) {
				break;
			}

			loadPhoneBean();

			if (null == this.chatAdapter) {
				break;
			}
			// Set before resetMessageFlags. Cases 25 and 26 behave the same, and both reload the
			// phone bean even when there is no adapter.
			this.skipCheck = true;
			resetMessageFlags();
			break;
		case 26:
			if (-1 != resultCode) {
				break;
			}
			loadPhoneBean();
			if (null == this.chatAdapter) {
				break;
			}

			this.skipCheck = true;
			resetMessageFlags();
			break;
		case 16:
			if (resultCode == -1) {
				if (null != data) {
					Bundle extras1 = data.getExtras();

					ArrayList<AlbumData> infoList = (ArrayList) extras1
							.getParcelableArrayList("datas");

					// send for each selected picture;
					for (AlbumData sPath : infoList) {
						String path1 = sPath.imageUrl;
						if (path1 != null) {
							// The parsed duration is narrowed to int and passed as the second
							// argument; items arrive as type 2 with their thumbnail.
							int sourceType = (int) FormatUtil.parseDuration(sPath.videoTime);
							startFileSend(path1, sourceType, 2, sPath.thumbPath, 0,
									null);
						}
					}
				}
			}
			break;
		case 24:
			if (-1 != resultCode) {
				break;
			}

			// Clearing the flag makes initChatContent rebuild the chat from scratch.
			this.isInitialized = false;
			setBottomBarVisible(true);
			initChatContent();
			break;
		case 6:
			if (resultCode == -1) {
				String mapPath = data.getStringExtra("mapPath");
				String mapInfo = data.getStringExtra("position");
				// Public chats send the location through sendPhoneNumber; others send it as a link
				// message.
				if (10 == this.chatType) {
					sendPhoneNumber(mapPath, mapInfo);
				} else {
					sendLinkMessage(mapPath, mapInfo);
				}
			}
			break;
		default:
			break;
		}
	}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat_text_switch_msg_btn) {
            attachPanelLayout.setVisibility(View.VISIBLE);
            stickerLayout.setVisibility(View.GONE);
            if (null != chatInputHandler) {
                chatInputHandler.updateTabTheme(true);
            }

        } else if (id == R.id.chat_add_sticker_bn) {
            initStickerView();

        } else if (id == R.id.btn_emotion_in_dialog) {
            // No action for this button

        } else if (id == R.id.messages_input_edit) {
            hideFunctionPanels();
            resetInputLayout(rootLayout);

        } else if (id == R.id.messages_chat_down_maintain_input_right_button1 && !isEditMode && !isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {

            // The button's tag picks its current role. IMAGE starts walkie-talkie only after the
            // network check passes, AUDIO sends the typed text, and TEXT goes back to the
            // keyboard.
            if ((Integer) v.getTag() == MSG_TYPE_IMAGE) {
                hideSoftKeyboard(this, inputEditText);
                boolean isnetavaiable = PromptHelper.checkAndPrompt(this);
                if (!isnetavaiable) {
                    CMTracer.info("ChatListViewActivity", "press microphone button, abort with network failure!");
                    return;
                }
                startWalkieTalkie();
            } else if ((Integer) v.getTag() == MSG_TYPE_AUDIO) {
                sendTextMessage();
            } else if ((Integer) v.getTag() == MSG_TYPE_TEXT) {
                hideSoftKeyboard(this, inputEditText);
                resetInputLayout(rootLayout);
                showSoftKeyboard();
            }

        } else if (id == R.id.chat_back_rl) {
            handleBackPress();

        } else if (id == R.id.messages_voip_contact_avatar_image1 && !isEditMode && !isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {
            hideSoftKeyboard(this, inputEditText);

            // In the ExCmn build, users without premium get the logout dialog and never reach the
            // lock chooser.
            if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                DialogUtils.showLogoutDialog(this);
                return;
            }

            // Chat type 9 cannot change its lock level. It only shows an explanatory dialog.
            if (9 == chatType) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.exchange_physical_number_message_detail_title);
                dialog.showMessageText(getString(R.string.exchange_number_lock_level_hint));
                dialog.setExtraButton(R.string.exchange_i_know_button_text, null);
                dialog.show();
            } else {
                intent = new Intent(this, ChatChooseLockActivity.class);
                intent.putExtra("lockLevel", lockLevel);
                intent.putExtra("lockTimeChoose", expiredTime);
                intent.putExtra("synDelete", chatGroup.synchronizedDelete);
                intent.putExtra("chatGroupId", chatGroup.id);
                // Request code 22 identifies the result that comes back from the lock chooser.
                startActivityForResult(intent, 22);
                Analytics.logEvent("message", "chat_secret_level_click");
            }
        } else if (id == R.id.messages_chat_down_maintain_input_left_button1 && !isEditMode && !isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {

            hideSoftKeyboard(this, inputEditText);

            // For chat type 10, a missing phoneBean shows the out-of-use dialog. A failed
            // call-plan check shows the number chooser instead. In either case the panel is not
            // opened.
            if (10 == chatType) {

                if (null == phoneBean) {
                    BriveToDialogs.showOutOfUseDialog(accountId, String.valueOf(groupOwnerId), "", this, targetId, BriveToDialogs.fromMsgSource);
                    return;
                }

                if (!checkPhoneCallPlan()) {
                    if (null != phoneBean) {
                        BriveToDialogs.showNumberChooser(accountId, phoneBean, targetId, "", ChatListViewActivity.this);
                    }
                    return;
                }
            }

            if ((Integer) v.getTag() == MSG_TYPE_IMAGE) {

                Analytics.logEvent("message", "chat_click_file_plus");
                /* Click the + button in Chat and prompt the function button set dialog box */
                ButtonStyler.restoreButtonPairAlt(rightButton, sendButton, inputEditText, chatType, this);
                // Handler message 40 serves both panels. arg1 is 1 for the plus panel here and 2
                // for the sticker panel below, and both are posted 50 ms after the keyboard is
                // hidden.
                Message message = messageHandler.obtainMessage();
                message.what = 40;
                message.arg1 = 1;
                messageHandler.sendMessageDelayed(message, 50L);

                ButtonStyler.applyPrimaryStyle(leftButton, false, this);

            } else {
                resetInputLayout(rootLayout);
                showSoftKeyboard();
                ButtonStyler.applyPrimaryStyle(leftButton, true, this);
            }

        } else if (id == R.id.messages_chat_down_maintain_input_right_button && !isEditMode && !isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {

            hideSoftKeyboard(this, inputEditText);

            if (10 == chatType && !checkPhoneCallPlan()) {
                if (null != phoneBean) {
                    BriveToDialogs.showNumberChooser(accountId, phoneBean, targetId, "", ChatListViewActivity.this);
                }
            } else if ((Integer) v.getTag() == MSG_TYPE_IMAGE) {

                Analytics.logEvent("message", "chat_select_emotion");
                /* Click on the smile face button in the chat interface, and select the sticker, the ordinary box */
                ButtonStyler.restoreButtonPair(leftButton, sendButton, inputEditText, chatType, this);
                Message message = messageHandler.obtainMessage();
                message.what = 40;
                message.arg1 = 2;
                messageHandler.sendMessageDelayed(message, 50L);

                ButtonStyler.applySecondaryStyle(rightButton, false, this);
                if (null != chatInputHandler) {
                    chatInputHandler.updateTabTheme(true);
                }

            } else {
                resetInputLayout(rootLayout);
                showSoftKeyboard();
                ButtonStyler.applySecondaryStyle(rightButton, true, this);
            }

        } else if (id == R.id.chat_set_top_message_msg_btn
                || id == R.id.ib_chatlist_bottom6_top) {
            /* Put chat on top msg*/
            resetInputLayout(rootLayout);
            // The order of the checks decides the outcome. Premium always pins. An expired trial
            // shows the upgrade hint even if isInTrial also reports true. A trial in progress
            // pins, and anything else shows the hint.
            boolean trialExpired = FeatureGate.isTrialExpired();
            boolean inTrial = FeatureGate.isInTrial();
            if (FeatureGate.hasPremiumFeatures()) {
                setChatOnTop();
            } else if (trialExpired) {
                showUpgradeHint();
            } else if (inTrial) {
                setChatOnTop();
            } else {
                showUpgradeHint();
            }

        } else if (id == R.id.chat_text_search_msg_btn) {
            /* Search the keywords in the chat interface button to jump to the search box */
            openSearchBar();

        } else if (id == R.id.first_panel_layout) {
            onVideoButtonClick();

        } else if (id == R.id.eighth_panel_layout) {
            resetInputLayout(rootLayout);
            // Without a target id there is nobody to send a gift to, so the click is ignored. The
            // local intent here hides the intent field.
            if (StringHelper.isEmpty(targetId)) {
                return;
            }

            Intent intent = new Intent(ChatListViewActivity.this, GiftChooseActivity.class);
            intent.putExtra("receiver_user_id", targetId);
            startActivity(intent);
            Analytics.logEvent("message", "chat_select_gift");
        /* Choose photos for chat interface */
        } else if (id == R.id.fifth_panel_layout) {
            // The call-plan and trial checks apply only to virtual-number chats. Other chats go
            // straight to the permission request.
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                if (10 == chatType) {
                    if (!checkPhoneCallPlan()) {
                        return;
                    }

                    // ensureFeatureAllowed(1) is asked only after the call-plan check has passed.
                    if (!ensureFeatureAllowed(1)) {
                        CMTracer.info("ChatListViewActivity", "trial restrict send");
                        return;
                    }
                }

                // The photo picker opens only on grant. On denial the click simply ends.
                DialogUtils.checkNotificationPermission(this, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        openPhotoPicker();
                    }

                    @Override
                    public void onDenied() {
                        //do nothing
                    }
                }, 1);
            }

        } else if (id == R.id.third_panel_layout) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                DialogUtils.checkPermissionWithMessage(this, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The take-photo entry calls clickCamera when the permission is
                        // granted.
                        clickCamera();
                    }

                    @Override
                    public void onDenied() {
                        //do nothing
                    }
                }, 4);
            }

        } else if (id == R.id.chat_note_rl) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                // In the ExCmn build without premium, notes, documents and sounds all show the
                // action dialog instead of opening.
                if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showActionDialog(this);
                    return;
                }
                chooseNote();
            }

        } else if (id == R.id.seventh_panel_layout) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showActionDialog(this);
                    return;
                }
                chooseDocument();
            }
        } else if (id == R.id.second_panel_layout) {  // choose sound
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showActionDialog(this);
                    return;
                }
                onAudioButtonClick();
            }

        } else if (id == R.id.fourth_panel_layout) {
            chooseLocation();
        } else if (id == R.id.sixth_panel_layout) {
            onContactButtonClick();
        } else if (id == R.id.chat_text_add_friend_btn
                || id == R.id.tv_chat_list_add_friend) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.add_friend_dialog_title);
                dialog.showMessage(R.string.add_friend_dialog_content);
                dialog.setConfirmButton(R.string.exchange_i_know_button_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatListViewActivity.confirmAddFriend(ChatListViewActivity.this);
                    }
                });
                dialog.setCancelButton(R.string.cancel_btn_text, null);
                dialog.show();
            }

        } else if (id == R.id.chat_bottom_forward_rl) {
            if (PromptHelper.checkAndPrompt(ChatListViewActivity.this)) {
                // A virtual-number chat without a valid call plan cannot forward. The chooser is
                // shown only when phoneBean exists, and the method returns either way.
                if (10 == chatType && !checkPhoneCallPlan()) {
                    if (null != phoneBean) {
                        BriveToDialogs.showNumberChooser(accountId, phoneBean, targetId, "", ChatListViewActivity.this);
                    }
                    return;
                }

                intent = new Intent(ChatListViewActivity.this, ChooseFriendActivity.class);
                intent.putExtra("groupType", chatType);
                intent.putExtra("chatGroupId", chatFlags);
                intent.putExtra("groupId", targetId);
                intent.putExtra("groupName", contentText);
                intent.putExtra("from", "ChatListViewActivity");
                intent.putExtra("id", targetId);
                intent.putExtra("senderPart", true);
                pendingMessages = chatAdapter.getSelectedMap();
                Set<Long> keySet = pendingMessages.keySet();
                ArrayList<ChatGroupMessage> msgList = new ArrayList<ChatGroupMessage>();
                // Stays true only while every forwarded message is a text or event message
                boolean isNeedContactsInForwardView = true;
                for (Long k : keySet) {
                    // A key can map to null by the time it is read, because the map is concurrent.
                    // Null entries are skipped by the check below.
                    ChatGroupMessage msg = (ChatGroupMessage) pendingMessages.get(k);

                    if (null != msg) {
                        // Own messages except types 61 and 6, and received lock level 3 messages except the listed types and remote deletes
                        if (!((msg.isSelf == 1 && 61 != msg.messageType && 6 != msg.messageType)
                                || (msg.isSelf == 0 && 3 == msg.lockLevel && 17 != msg.messageType && 61 != msg.messageType
                                && 10 != msg.isDeleteFromRemote && 11 != msg.isDeleteFromRemote && 104 != msg.messageType
                                && 6 != msg.messageType && 102 != msg.messageType))) {
                            continue;
                        }

                        // This writes the current chat's lock level and timer onto the message
                        // objects taken from the selection map, not onto copies. The lock time is
                        // stored as a string, so an expiredTime of 5 becomes "5".
                        msg.lockLevel = lockLevel;
                        msg.lockTime = "" + expiredTime;
                        msgList.add(msg);
                        // Any forwarded type other than 0 or 100 clears the flag. With an empty
                        // selection the flag stays true and an empty list is still sent.
                        if (msg.messageType != 0 && msg.messageType != 100) {
                            isNeedContactsInForwardView = false;
                        }
                    }
                }
                intent.putExtra("isNeedContactsInForwardView", isNeedContactsInForwardView);
                intent.putExtra("msgList", msgList);
                startActivity(intent);
                hasAction = true;
                // The selection is replaced only after the forward screen has been started.
                // Returning to this screen then starts with nothing selected, and hasAction marks
                // that return; the counts and the select-all label and state follow (handler case 9).
                chatAdapter.setSelectedMap(new ConcurrentHashMap<Long, ChatGroupMessage>());
                updateCounts(this);
            }

        } else if (id == R.id.forward_text_back_btn) {
            // restore the XListView to its original state and uncheck the select all button
            listView.setOnItemClickListener(null);
            chatAdapter.setAllSelected(false);
            chatAdapter.setSelectMode(false);
            chatAdapter.notifyDataSetChanged();
            // Handler messages 2 and 8 are sent in this order after select mode ends.
            Message message1 = new Message();
            message1.what = 2;
            messageHandler.sendMessage(message1);

            Message message2 = new Message();
            message2.what = 8;
            messageHandler.sendMessage(message2);
            chatAdapter.setSelectedMap(new ConcurrentHashMap<Long, ChatGroupMessage>());

        } else if (id == R.id.messages_bottom_panel_select_button2) {
            // Here autoScroll acts as the select-all toggle: true selects every message, false
            // clears the selection. Entering select mode with an empty list sets it to false, so
            // this button then clears the selection.
            if (autoScroll) {
                chatAdapter.setAllSelected(true);
                // The map is reset first and then read back from the adapter, so the loop fills
                // whatever map the adapter now reports. Messages that share an id collapse into
                // one entry.
                chatAdapter.setSelectedMap(new ConcurrentHashMap<Long, ChatGroupMessage>());
                pendingMessages = chatAdapter.getSelectedMap();
                for (Object item : messageList) {
                    ChatGroupMessage msg = (ChatGroupMessage) item;
                    pendingMessages.put(msg.id, msg);
                }
                chatAdapter.notifyDataSetChanged();

            } else {
                chatAdapter.setAllSelected(false);
                chatAdapter.setSelectedMap(new ConcurrentHashMap<Long, ChatGroupMessage>());
                chatAdapter.notifyDataSetChanged();
            }
            Message message = new Message();
            message.what = 9;
            messageHandler.sendMessage(message);

        } else if (id == R.id.slide_menu_chatfriend_info) {
            /* From the slide here display Friends information */
            setLeftPanelVisible(false);
            intent = new Intent(ChatListViewActivity.this, FriendDetailsActivity.class);
            intent.putExtra("friendUserId", contactId);
            startActivityForResult(intent, 23);
            Analytics.logEvent("message", "chat_menu_friendInfo");
        } else if (id == R.id.slide_menu_chat_list_add_friend_to_black_group) {
            setLeftPanelVisible(false);
            if (null != friend) {
                intent = new Intent(this, GroupAddFriendToMixChatGroupActivity.class);
                intent.putExtra("friend", friend);
                startActivity(intent);
            }
        } else if (id == R.id.slide_menu_chat_list_add_friend) {
            /* Put unlisted friends into contact, click on this interface */
            setLeftPanelVisible(false);
            if (!StringHelper.isEmpty(targetId)) {
                intent = new Intent(ChatListViewActivity.this, AddContactsActivity.class);
                intent.putExtra("Contacts", false);
                intent.putExtra("number", targetId);
                startActivityForResult(intent, 24);
            }

        } else if (id == R.id.slide_menu_phy_number_info) {
            setLeftPanelVisible(false);
            if (null != phoneBean) {
                // phoneBean state 4 opens the number manager instead of that number's details. A
                // missing phoneBean opens the manager as well.
                if (4 == phoneBean.state) {
                    intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent);

                } else {
                    intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
                    intent.putExtra("phone_number", phoneBean.phoneNumber);
                    startActivity(intent);
                }

            } else {
                intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                startActivity(intent);
            }
            Analytics.logEvent("message", "chat_menu_phone_package");
        } else if (id == R.id.slide_menu_call_layout) {
            /* Calling */
            setLeftPanelVisible(false);

            /* Call */
            switch (chatType) {
                case 0:
                    CallPlusManager.getInstance();
                    CallPlusManager.setFriend(friend);

                    // The VoIP call starts only when the session is idle and a friend is known. A
                    // null friend gets the "already calling" dialog as well.
                    if (accountManager.idle && null != friend) {
                        PhoneSmsUtil.startVoipCall(this, friend, friend.getName());
                    } else {
                        MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.setTitle(R.string.callplus_is_calling_dialog_title);
                        messageDialog.showMessage(R.string.callplus_is_calling_dialog_content);
                        messageDialog.setExtraButton(R.string.exchange_i_know_button_text, null);
                        messageDialog.show();
                    }
                    break;

                case 10:
                    // When the login alert is shown, the method returns before the chat_menu_call
                    // event is logged.
                    if (PhoneUtils.showLoginRequiredAlert(this)) {
                        return;
                    }

                    startPrivateCall();
                    break;

                // Every other chat type is treated as a group here. Its contactId is sent as
                // circleId.
                default:
                    intent = new Intent(ChatListViewActivity.this, GroupDetailActivity.class);
                    intent.putExtra("circleId", contactId);
                    intent.putExtra("from", "chat");
                    startActivityForResult(intent, 18);
                    break;

            }

            Analytics.logEvent("message", "chat_menu_call");

        } else if (id == R.id.slide_menu_chat_mutiply_delect) { //Chat multi-select delete
            /* Multi-select delete */
            setLeftPanelVisible(false);
            resetInputLayout(rootLayout);
            // Pressing this again while already in select mode does nothing.
            if (!chatAdapter.isSelectMode()) {
                listView.setOnItemClickListener(selectItemListener);
                chatAdapter.setAllSelected(false);
                chatAdapter.setSelectMode(true);
                chatAdapter.notifyDataSetChanged();
                if (messageList.size() == 0) {
                    autoScroll = false;
                }
                Message message = new Message();
                // Handler message 1 is sent once select mode is on.
                message.what = 1;
                messageHandler.sendMessage(message);
                Analytics.logEvent("message", "chat_menu_edit");
            }

        } else if (id == R.id.slide_menu_chat_mutiply_forward) {
            /* Message settings */
            setLeftPanelVisible(false);
            intent = new Intent(this, MessageSettingsActivity.class);
            Set<Long> ids = new HashSet<Long>();

            // One-to-one chats (0) and virtual-number chats (10) pass the single targetId. Only
            // type 10 also passes the owner id.
            if (0 == chatType || 10 == chatType) {
                intent.putExtra("id", targetId);
                intent.putExtra("senderPart", true);
                if (10 == chatType) {
                    intent.putExtra("chatGroupOwnerId", groupOwnerId);
                }

            } else {
                // Current user is group leader
                if (userId == groupOwnerId) {
                    intent.putExtra("id", targetId);
                    intent.putExtra("senderPart", true);
                /* The current user is not the group leader: collect the senders and the leader */
                } else {
                    // Non-owners pass the ids of everyone who sent a received message, plus the
                    // owner, as an Object array instead of a single id. Each kexinId must parse as
                    // a long, or Long.parseLong throws out of onClick.
                    for (Object item : messageList) {
                        ChatGroupMessage msg = (ChatGroupMessage) item;
                        if (msg.isSelf == 0) {
                            ids.add(Long.parseLong(msg.kexinId));
                        }
                    }
                    if (!ids.contains(groupOwnerId)) {
                        ids.add(groupOwnerId);
                    }
                    intent.putExtra("senderPart", false);
                    intent.putExtra("id", ids.toArray());
                }
            }

            intent.putExtra("groupType", chatType);
            intent.putExtra("chatGroupId", chatFlags);
            startActivityForResult(intent, 17);
            Analytics.logEvent("message", "chat_menu_setting");

        } else if (id == R.id.slide_menu_chat_notify) {
            /* Chat interface notifications */
            setLeftPanelVisible(false);

            // Notification settings open only for chat types 0 and 3. Other types just log the
            // event.
            if (0 == chatType) {
                if (null == friend) {
                    return;
                }
                intent = new Intent();
                intent.putExtra("KID", friend.kID);
                intent.setClass(this, FriendNotifyActivity.class);
                /* Notice reference interface */
                startActivity(intent);
            } else if (3 == chatType) {
                intent = new Intent(this, CircleNotifyActivity.class);
                intent.putExtra("CID", contactId);
                /* Into the Circle notification interface */
                startActivity(intent);
            }
            Analytics.logEvent("message", "chat_menu_notification");

        } else if (id == R.id.slide_menu_add_black) {
            // The premium check runs before the side panel is closed, so without premium the panel
            // stays open behind the hint.
            if (!FeatureGate.hasPremiumFeatures()) {
                showPremiumHint();
                return;
            }

            setLeftPanelVisible(false);
            // The numbers are refreshed and the event is logged only when the network check
            // passes.
            if (PromptHelper.checkAndPrompt(this)) {
                audioPlayerHelper.refreshNumbers(accountId);
                Analytics.logEvent("message", "chat_menu_phone_black");
            }

        } else if (id == R.id.slide_menu_features) {

            if (10 == chatType) {
                intent = new Intent(this, PhoneNumberTipsTricksActivity.class);
                // The virtual number id is passed as a string, e.g. 42 becomes "42".
                intent.putExtra("phone_number", briveToId + "");
                startActivityForResult(intent, 21);
            } else {
                intent = new Intent(this, FriendTipsTricksActivity.class);
                startActivityForResult(intent, 20);
            }

            Analytics.logEvent("message", "chat_menu_help");
        } else if (id == R.id.slide_menu_chat_search) {
            setLeftPanelVisible(false);
            if (chatGroup != null) {
                intent = new Intent(this, ChatRecordSearchActivity.class);
                intent.putExtra("cg", chatGroup);
                intent.putExtra("name", searchMsg);
                startActivity(intent);
                Analytics.logEvent("message", "chat_menu_chatRecord");
            }

        } else if (id == R.id.chat_secret_level_none_msg_btn) {
            /* Chat lock level, no lock */
            showSoftKeyboard();
            // Each lock choice sets a pair of values: none is 0/0, yanzheng is 1 with expiredTime
            // 5, bp is 2/0 and yz is 3/0. All of them take entry 0 of lockLevelAndTypeArray as
            // contactName.
            avatarImage2.setImageResource(R.drawable.btn_chat_none);
            lockLevel = 0;
            expiredTime = 0;
            contactName = lockLevelAndTypeArray[0];
            hideSelectionPopup();
            SecretaryAlarms.markSecurityLevelChange(this);

        } else if (id == R.id.chat_yz_action_layout) {
            showSoftKeyboard();
            avatarImage2.setImageResource(R.drawable.btn_chat_yz);
            // The popup is dismissed only if it exists and is showing, so pressing this with no
            // popup is harmless.
            if (null != popwindow && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            lockLevel = 3;
            expiredTime = 0;
            contactName = lockLevelAndTypeArray[0];
            SecretaryAlarms.markSecurityLevelChange(this);

        } else if (id == R.id.chat_secret_level_yanzheng_msg_btn) {
            /* Chat interface lock setting, select the verification code button */
            showSoftKeyboard();
            avatarImage2.setImageResource(R.drawable.btn_chat_private);
            lockLevel = 1;
            expiredTime = 5;
            contactName = lockLevelAndTypeArray[0];
            hideSelectionPopup();

        } else if (id == R.id.chat_blueprint_action_layout) {
            /* Toggle the lock level popup */
            togglePopup();

        } else if (id == R.id.chat_bp_action_layout) {
            /* Chat interface lock setting selected blueprint button */
            showSoftKeyboard();
            avatarImage2.setImageResource(R.drawable.btn_chat_pass);
            if (null != popwindow && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            lockLevel = 2;
            expiredTime = 0;
            contactName = lockLevelAndTypeArray[0];
            SecretaryAlarms.markSecurityLevelChange(this);
        } else if (id == R.id.find_all_layout2_txt || id == R.id.find_all_layout2_img) {
            /* Click top row */
            hideSoftKeyboard(this, inputEditText);
            Analytics.logEvent("message", "chat_click_slide_menu");
            if (10 == chatType) {
                // In a virtual-number chat, neither the refresh timer nor the call-plan refresh
                // starts during a call.
                if (!AppSession.getInstance().getImageCache().isInCall()) {
                    startRefreshTimer();
                    refreshCallPlan();
                } else {
                    CMTracer.info(TAG, "click top right btn failed.in Calling status");
                }
            } else if (!isInputDisabled && !chatBlockChecker.readHasDeactivate(ChatListViewActivity.this)) {
                startRefreshTimer();
            }
        } else if (id == R.id.chat_file_bn_int) {
            // No action for this button
        } else if (id == R.id.chat_learn_more_btn) {
            if (null != popwindow && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            intent = new Intent(this, ChatLockIllustrateActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_lock_tip_got_it) {
            if (null != popwindow && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            intent = new Intent(this, FriendTipsTricksActivity.class);
            startActivityForResult(intent, 20);
            // The hint is marked as shown and the notice hidden both here and on dismiss, so the
            // tip does not return after either button.
            markLockHintShown();
            setNoticeVisible(false);
            Analytics.logEvent("message", "chat_learn_tip_enter");
        } else if (id == R.id.btn_lock_tip_dismiss) {
            markLockHintShown();
            setNoticeVisible(false);
            Analytics.logEvent("message", "chat_learn_tip_closed");
        } else if (id == R.id.bar_camera_invite_iv) {
            // Tag 0 hides the call layout only when checkPhoneCallPlan returns true. Tag 1 always
            // hides it. Any other tag does nothing.
            int btnType = (Integer) v.getTag();
            if (btnType == 0) { // show dialog
                if (checkPhoneCallPlan()) {
                    callLayout.setVisibility(View.GONE);
                    return;
                }
            } else if (btnType == 1) {  // show callplan layout
                callLayout.setVisibility(View.GONE);
                return;
            }

        } else if (id == R.id.bar_album_invite_bt) {
            refillPhoneCredit();

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // listView is read before anything else, so it must already be set when the configuration
        // changes.
        Log.i(TAG, "onConfigurationChanged start time = " + new Date().getTime() + " chatListView.getLastVisiblePosition()=" + listView.getLastVisiblePosition());
        super.onConfigurationChanged(newConfig);
        // Stores the orientation constant, not a width. onCreate does the same, so both paths see
        // the current orientation.
        ChatBackgroundHelper.minWidth = getResources().getConfiguration().orientation;
        ChatLayoutHelper.applyLayoutForOrientation(emptyLayout, cameraLayout, footerLayout, ChatListViewActivity.this);
        initChatContent();
        updateMemberCount();
        initTalkView();
        resetInputLayout(rootLayout);
        // When rootLayout is null, the recording layout is not re-anchored, and the keyboard
        // height and layout-ready flag keep their old values.
        if (rootLayout != null) {
            // Deferred to the UI queue so it runs after the layout work done above in this
            // callback has been applied.
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recordingLayout.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.bottomMargin = savedBottomMargin;
                        recordingLayout.setLayoutParams(layoutParams);
                    }
                    // After a rotation the keyboard height goes back to 0 and the layout-ready
                    // flag to false.
                    keyboardHeight = 0;
                    isInitialized = false;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(() -> refreshView());
        // Must come before setContentView, since Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.chatListLayout);

        // Same orientation value as in onConfigurationChanged.
        ChatBackgroundHelper.minWidth = getResources().getConfiguration().orientation;
        AudioRouteHelper.refreshWiredHeadset(this);
        initExtras();
        initFloatingSubtitle();
        // Stop here if the setup steps above already called finish(), so no background, layout or
        // audio state is touched for a closing screen.
        if (this.isFinishing()) return;

        applyChatBackground();
        ChatLayoutHelper.applyLayoutForOrientation(emptyLayout, cameraLayout, footerLayout, ChatListViewActivity.this);
        ScreenAdapter.initScale(this);

        // Only chat type 9 runs the group migration on open.
        if (9 == chatType) {
            ChatGroupMigrator.migrateMessages();
        }

        AudioRouteHelper.saveAudioState(this);

        CloudAlertManager.getInstance().showNotificationAlertIfDue(this);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // args must not be null. A missing "msgId" reads as 0, and it is boxed here into a Long
        // that later becomes Message.obj for a resend.
        final Long msgId = args.getLong("msgId");
        final String msgText = args.getString("msg");
        // This is null if "cgm" was not put in the bundle, yet the delete, rename and edit
        // branches dereference it.
        final ChatGroupMessage groupMessage = (ChatGroupMessage) args.getSerializable("cgm");
        // Every case builds, shows and stores its dialog in alertDialog here. The value returned
        // at the end is the base class result.
        switch (id) {
            case 3: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View dialogView = factory.inflate(ResourceIdsGroupG.dialogContentLayout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(ResourceIds3.dialogTitle);
                builder.setView(dialogView);
                builder.setPositiveButton(ResourceIds3.confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLocationMapFetcher(ChatListViewActivity.this).start();
                    }
                });
                builder.setNegativeButton(ResourceIds3.cancelText, null);
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 4: {
                int idArray = ArrayIds.copyDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0为复制到剪贴板，1为删除消息
                                if (9 != chatType && 10 != chatType) {
                                    if (which == 0) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(msgText);
                                    } else if (which == 1) {
                                        markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                        ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);
                                        // Keeps the shown count in step with the removed row
                                        // before the handler is signalled with what 11. Every
                                        // delete branch below does the same.
                                        pageSize2--;
                                        messageHandler.sendEmptyMessage(11);
                                    }
                                } else {
                                    if (which == 0) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(msgText);
                                    } else if (which == 1) {
                                        ChatGroupMessageTable.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
                                        pageSize2--;
                                        messageHandler.sendEmptyMessage(11);
                                    }
                                }
                            }
                        }).show();
                break;
            }
            case 5: {
                int idArray = ArrayIds.copyResendDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0为复制到剪贴板
                                // 1为重新发送
                                // 2为删除消息
                                if (which == 0) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(msgText);
                                } else if (which == 1) {
                                    // A resend is requested through the handler with what 3 and
                                    // the message id in obj. Dialogs 8, 13 and 14 do the same.
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = msgId;
                                    message.what = 3;
                                    messageHandler.sendMessage(message);
                                } else if (which == 2) {
                                    // Sent messages are deleted for the other side too: a one-id
                                    // delete request goes out before the local row is removed.
                                    List<Long> msgIds = new ArrayList<Long>();
                                    msgIds.add(msgId);
                                    SendMsgUtil.sendSenderDeleteMsg(chatGroupId, msgIds, chatType);
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);
                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        }).show();
                break;
            }
            case 6: {
                int idArray = ArrayIds.deleteItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setItems(idArray,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the first item acts; any other index closes the
                                        // menu without change.
                                        if (which != 0) {
                                            return;
                                        }
                                        // In types other than 9 and 10, received messages are
                                        // deleted locally and also on the server, unless
                                        // isDeleteFromRemote is 10 or 11. Types 9 and 10 instead
                                        // delete by id and remove the message's compressed files.
                                        if (9 != chatType && 10 != chatType) {
                                            markReceivedMessageDeleting(ChatListViewActivity.this, groupMessage);
                                            ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);
                                            int isDeleteFromRemote = groupMessage.isDeleteFromRemote;
                                            if (10 != isDeleteFromRemote && 11 != isDeleteFromRemote) {
                                                // parseLong throws NumberFormatException if kexinId
                                                // is null or not a decimal number. That would stop
                                                // this handler after the local delete has already
                                                // run, skipping the count update and refresh.
                                                SendMsgUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId),
                                                        groupMessage.jucoreMsgId); // 发送删除消息的服务器请求
                                            }
                                        } else {
                                            ChatGroupMessageTable.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
                                            ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
                                        }
                                        // Runs for both branches, after the row is gone.
                                        openMessageAction(ChatListViewActivity.this, groupMessage);
                                        pageSize2--;
                                        messageHandler.sendEmptyMessage(11);
                                    }
                                });
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 7: {
                int idArray = ArrayIds.deleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which != 0) {
                                    return;
                                }
                                // The message is marked before the delete and saveMessageAction
                                // runs after it, the same order as in dialogs 8, 12 and 13.
                                markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);
                                saveMessageAction(ChatListViewActivity.this, groupMessage);
                                pageSize2--;
                                messageHandler.sendEmptyMessage(11);
                            }
                        }).show();
                break;
            }
            case 8: {
                int idArray = ArrayIds.resendDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0为重新发送，1为删除消息
                                if (which == 0) {
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = msgId;
                                    message.what = 3;
                                    messageHandler.sendMessage(message);
                                    shareMessageAction(ChatListViewActivity.this, groupMessage);
                                } else if (which == 1) {
                                    List<Long> msgIds = new ArrayList<Long>();
                                    msgIds.add(msgId);
                                    SendMsgUtil.sendSenderDeleteMsg(chatGroupId, msgIds, chatType);
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);
                                    saveMessageAction(ChatListViewActivity.this, groupMessage);
                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        }).show();
                break;
            }
            case 9: {
                int idArray = ArrayIds.copyDeleteItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(msgText);
                                } else if (which == 1) {
                                    // Same delete rule as dialog 6, but without deleting
                                    // compressed files or calling openMessageAction.
                                    if (9 != chatType && 10 != chatType) {
                                        markReceivedMessageDeleting(ChatListViewActivity.this, groupMessage);
                                        ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);
                                        int isDeleteFromRemote = groupMessage.isDeleteFromRemote;
                                        if (10 != isDeleteFromRemote && 11 != isDeleteFromRemote) {
                                            SendMsgUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId),
                                                    groupMessage.jucoreMsgId); // 发送删除消息的服务器请求
                                        }
                                    } else {
                                        ChatGroupMessageTable.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
                                    }
                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        });
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 10: {
                int idArray = ArrayIds.messageItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setItems(idArray, new MessageActionListener(this, groupMessage));
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 11: {
                int idArray = ArrayIds.renameDeleteItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                if (which == 0) {
                                    // "重命名"
                                    if (PackageUtil.isExCmnApp(ChatListViewActivity.this) && !FeatureGate.hasPremiumFeatures()) {
                                        DialogUtils.showActionDialog(ChatListViewActivity.this);
                                        return;
                                    }
                                    // The same delete rule as dialog 6 follows under item 1,
                                    // including compressed-file removal for types 9 and 10 and the
                                    // openMessageAction call.
                                    ChatFileRenameDialog.showRenameDialog(groupMessage, searchText, ChatListViewActivity.this);
                                } else if (which == 1) {
                                    if (9 != chatType && 10 != chatType) {
                                        markReceivedMessageDeleting(ChatListViewActivity.this, groupMessage);
                                        ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);
                                        int isDeleteFromRemote = groupMessage.isDeleteFromRemote;
                                        if (10 != isDeleteFromRemote && 11 != isDeleteFromRemote) {
                                            SendMsgUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId),
                                                    groupMessage.jucoreMsgId); // 发送删除消息的服务器请求
                                        }
                                    } else {
                                        ChatGroupMessageTable.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
                                        ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
                                    }

                                    openMessageAction(ChatListViewActivity.this, groupMessage);

                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        });
                builder.create();
                alertDialog = builder.show();
                break;
            }
            case 12: {
                int idArray = ArrayIds.renameDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                if (which == 0) {
                                    // "重命名"
                                    if (PackageUtil.isExCmnApp(ChatListViewActivity.this) && !FeatureGate.hasPremiumFeatures()) {
                                        DialogUtils.showActionDialog(ChatListViewActivity.this);
                                        return;
                                    }
                                    ChatFileRenameDialog.showRenameDialog(groupMessage, searchText, ChatListViewActivity.this);
                                } else if (which == 1) {
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);

                                    saveMessageAction(ChatListViewActivity.this, groupMessage);

                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        }).show();
                break;
            }
            case 13: {
                int idArray = ArrayIds.renameResendDeleteItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                if (which == 0) {
                                    // "重命名"
                                    if (PackageUtil.isExCmnApp(ChatListViewActivity.this) && !FeatureGate.hasPremiumFeatures()) {
                                        DialogUtils.showActionDialog(ChatListViewActivity.this);
                                        return;
                                    }
                                    ChatFileRenameDialog.showRenameDialog(groupMessage, searchText, ChatListViewActivity.this);
                                } else if (which == 1) {
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = msgId;
                                    message.what = 3;
                                    messageHandler.sendMessage(message);

                                    shareMessageAction(ChatListViewActivity.this, groupMessage);
                                } else if (which == 2) {
                                    List<Long> msgIds = new ArrayList<Long>();
                                    msgIds.add(msgId);
                                    SendMsgUtil.sendSenderDeleteMsg(chatGroupId, msgIds, chatType);
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);

                                    saveMessageAction(ChatListViewActivity.this, groupMessage);

                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                }
                            }
                        }).show();
                break;
            }
            case 14: {
                int idArray = ArrayIds.copyResendDeleteEditItems;
                alertDialog = new AlertDialog.Builder(this).setItems(idArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0为复制到剪贴板
                                // 1为重新发送
                                // 2为删除消息
                                // 3编辑消息
                                if (which == 0) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(msgText);
                                } else if (which == 1) {
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = msgId;
                                    message.what = 3;
                                    messageHandler.sendMessage(message);

                                } else if (which == 2) {
                                    List<Long> msgIds = new ArrayList<Long>();
                                    msgIds.add(msgId);
                                    SendMsgUtil.sendSenderDeleteMsg(chatGroupId, msgIds, chatType);
                                    markMessageDeleting(ChatListViewActivity.this, groupMessage);
                                    ChatGroupMessageTable.deleteMessageAndPhoto(groupMessage, ChatListViewActivity.this);

                                    pageSize2--;
                                    messageHandler.sendEmptyMessage(11);
                                } else if (which == 3) {
                                    // Editing needs premium features; without them only
                                    // showPremiumRequired runs.
                                    if (FeatureGate.hasPremiumFeatures()) {
                                        resetInputLayout(recordingLayout);
                                        Intent intent = new Intent(ChatListViewActivity.this, ChatEditMsgActivity.class);
                                        intent.putExtra("cgm", groupMessage);
                                        intent.putExtra("cg", chatGroup);
                                        intent.putExtra("lockLevel", lockLevel);
                                        // Sent as a String, not a number, so the receiving screen
                                        // has to read it with getStringExtra.
                                        intent.putExtra("lockTimeChoose", "" + expireMinutes);
                                        intent.putExtra("authorityId", accountId);
                                        intent.putExtra("groupId", chatGroupId);
                                        intent.putExtra("groupOwnerId", groupOwnerId);
                                        intent.putExtra("userId", currentUserId);
                                        startActivity(intent);
                                    } else {
                                        showPremiumRequired(ChatListViewActivity.this);
                                    }
                                }
                            }
                        }).show();
                break;
            }
            default:
                break;
        }

        // alertDialog keeps its value across calls, so an id with no case reaches this line
        // holding the previous dialog.
        if (alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(true);
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * onDestroy时释放资源
     */
    @Override
    public void onDestroy() {
        // Base teardown runs first; the fields used below are read afterwards.
        super.onDestroy();
        if (null != rootView) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, null);
        }
        // The listener is removed from rootLayout's parent, not from rootLayout itself. The cast
        // assumes that parent is a View.
        if (null != layoutChangeListener && null != rootLayout) {
            ((View) rootLayout.getParent()).removeOnLayoutChangeListener(layoutChangeListener);
        }
        releaseResources3();
        unbindCoreService();
        // chatListContainer is not null-checked, so it must be set by now. Clearing its
        // back-reference stops the container from pointing at this destroyed activity.
        chatListContainer.setChatListViewActivity(null);
        releaseResources();

        if (null != sessionCallback) {
            sessionCallback.clearHandler(); // 释放发送消息后返回结果的handler
        }

        // Runs after the session handler is cleared and before the timer, walkie-talkie and player
        // are stopped.
        flushReadReceipts();
        if (chatHelper != null) {
            chatHelper.stop();
        }
        WalkieTalkieManager.destroyWalkieTalkie();
        if (dialogHelper != null) {
            // Cleared after release so a second pass through here does not release it again.
            dialogHelper.release();
            dialogHelper = null;
        }
        ImageLoader.release(this);
        // This is only a hint to the runtime; collection is not guaranteed.
        System.gc();
    }

    public final void adjustCountForMessage(ChatGroupMessage eachMsg) {
        if (GroupMessageUtils.isAttachmentType(eachMsg)) {
            if (eachMsg.lockLevel == 0 && eachMsg.requestSaveFlag == 0) {
                // Only unlocked attachments never marked for saving remove their rows. The page
                // size drops by the rows deleted, for example 30 - 2 = 28.
                int deletes = ChatGroupMessageTable.deleteUnsavedByFileObjectId(eachMsg.fileObjectId);
                pageSize2 -= deletes;
            }

        }
    }

    public final void shareMessage(ChatGroupMessage eachMsg) {
        if (GroupMessageUtils.isAttachmentType(eachMsg)) {
            // Unlike adjustCountForMessage, the save flag is not checked, so every unlocked
            // attachment row with this file object id goes.
            if (eachMsg.lockLevel == 0) {
                int deletes = ChatGroupMessageTable.deleteMessageByFileObjectId(eachMsg.fileObjectId);
                pageSize2 -= deletes;
            }
        }
    }

    public final void setNoticeVisible(boolean isVisible) {
        if (isVisible) {
            noticeLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE releases the notice's space. The refresh hook runs after either change.
            noticeLayout.setVisibility(View.GONE);
        }
        onContentRefreshed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (refreshTimer != null) {
            // Any touch restarts the refresh timer while one exists.
            resetRefreshTimer();
        }
        if (v == sendButton) {
            // Touches on the send button skip the detectors and are not consumed, so the button's
            // own click still works.
            return false;
        }

        if (v == footerLayout) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hideSoftKeyboard(this, inputEditText);

                    resetInputLayout(rootLayout);
                    // Returning false on ACTION_DOWN keeps this touch away from both detectors, so
                    // the footer never starts a fling or tap.
                    return false;
                default:
                    break;
            }
        } else if (v == listView) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Rect r = new Rect();
                rootLayout.getGlobalVisibleRect(r);

                // y is positive when the touch lies above the top edge of rootLayout. For example,
                // top 1500 and rawY 1200 give 300. The keyboard hides only when that distance
                // exceeds touch_hide_distance.
                float y = r.top - event.getRawY();
                float maxItemHeight = getResources().getDimensionPixelSize(DimenRes.touch_hide_distance);
                if (y > maxItemHeight) {
                    hideSoftKeyboard(this, inputEditText);
                    resetInputLayout(rootLayout);
                }
            }
        }
        // The touched view is remembered so that onSingleTapUp can tell a tap on the menu from a
        // tap on the list.
        this.emptyView = v;
        // The scale detector sees every event first. The gesture detector's result decides whether
        // the touch is consumed.
        detector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // onFirstFocus runs once, and only after messageHandler exists. A focus change before that
        // keeps trying on later changes.
        if (messageHandler != null && this.isFirstFocus) {
            this.isFirstFocus = false;
            this.onFirstFocus();
        }

    }

    public final void loadPhoneBean2() {
        // The lookup stops once a bean with a valid country code is found. A null bean leaves
        // autoPlay2 false, so the next call queries again.
        if (10 == this.chatType &&
                (!autoPlay2)) {
            this.phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), "" + this.briveToId);
            if (null != this.phoneBean) {
                autoPlay2 = PhoneNumberFormatUtil.isCountryCodeValid(this.phoneBean.countryCode);
            }
        }
    }

    public void loadMessages() {
        this.messageList = new ChatGroupMessageList();
        this.messageList.load(this, this.chatFlags, this.groupId, this.accountId);
        // Both page sizes restart from the number of rows just loaded.
        this.pageSize2 = this.messageList.size();
        this.pageSize = this.messageList.size();
        this.showMessageList();

        if (null != audioRecorder) {
            audioRecorder.setMessageList(messageList);
        }
    }

    public final boolean ensureFeatureAllowed(int featureType) {
        if (!TrialMessageLimiter.getInstance().canSendMessage(String.valueOf(this.chatGroupId), this.callPlan)) {
            // skipCheck lets the action through even when the trial limit refuses it.
            if (skipCheck) {
                return true;
            }
            openTrialSendActivity(featureType);
            return false;
        }
        return true;
    }

    /**
     * Empty hook, left open so subclasses can override it.
     */
    public void onContentRefreshed() {
    }

    public final void clearConversation() {
        // Virtual and type 9 chats keep their messages here.
        if (9 != this.chatType && 10 != this.chatType) {
            ChatGroupMessageTable.deleteSoftDeletedMessages(this.chatFlags);
        }
    }

    public final void logKeyboardState(String context) {
        if (rootLayout != null) {
            int rule = RelativeLayout.ALIGN_PARENT_BOTTOM;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
            int[] location = new int[2];
            rootLayout.getLocationOnScreen(location);
            Log.d("KeyboardDebug", "=== " + context + " ===");
            Log.d("KeyboardDebug", "View visibility: " + rootLayout.getVisibility());
            Log.d("KeyboardDebug", "View alpha: " + rootLayout.getAlpha());
            Log.d("KeyboardDebug", "View location: [" + location[0] + ", " + location[1] + "]");
            Log.d("KeyboardDebug", "View size: " + rootLayout.getWidth() + "x" + rootLayout.getHeight());
            Log.d("KeyboardDebug", "View clickable: " + rootLayout.isClickable());
            Log.d("KeyboardDebug", "View enabled: " + rootLayout.isEnabled());
            Log.d("KeyboardDebug", "View focusable: " + rootLayout.isFocusable());

            if (params != null) {
                Log.d("KeyboardDebug", "LayoutParams - bottomMargin: " + params.bottomMargin + ", topMargin: " + params.topMargin);
                Log.d("KeyboardDebug", "LayoutParams - rules: " + params.getRule(rule));
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            boolean isOnScreen = location[1] >= 0 && location[1] < metrics.heightPixels;
            Log.d("KeyboardDebug", "View is on screen: " + isOnScreen + ", screen height: " + metrics.heightPixels);
        }
    }

    /**
     * 标记已显示隐藏等级操作提示
     */
    public final void markLockHintShown() {
        AppPreferences.putBoolean2("chat_lock_level_illustrate_first", false, this);
    }

    public final void setOnlineInfo(final int count, String statusSetTime) {
        if (StringHelper.isEmpty(statusSetTime)) {
            updateUnreadLabel(count);
            return;
        }

        FeatureStatusBuilder builder = new FeatureStatusBuilder();
        int presenceStatus = builder.parseStatus(statusSetTime);
        CMTracer.info(TAG, "setOnlineInfo  presenceStatus = " + presenceStatus);
        // Only presence status 3 clears a tip view. Any other status, or an empty status time,
        // updates the unread label instead.
        if (3 != presenceStatus) {
            updateUnreadLabel(count);
            return;
        }

        if (ChatBackgroundHelper.minWidth == 1) {
            offlineTipView.setText("");
        } else {
            busyTipView.setText("");
        }
    }

    @Override
    public void onRefresh() {
        // While isLoading stays true, further pull-to-refresh calls are ignored. The load arrives
        // as message 41 after 200 ms.
        if (!isLoading && messageHandler != null) {
            isLoading = true;
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageHandler.sendEmptyMessage(41);
                }
            }, 200L);
        }
    }

    public final void deleteCurrentMessage() {
        if (currentGroupMessage != null) {
            ChatGroupMessageTable.deleteMessageById(currentGroupMessage.id, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        hideSoftKeyboard(this, inputEditText);

        keyboardShown = false;
        if (contactInfo != null) {
            contactInfo.stop();
        }
        if (jucore != null) {
            jucore.unRegistInstCallback();
        }

        if (controller != null) {
            controller.saveDraftIfChanged(accountId, chatFlags);
        }

        // The lock level and expiry chosen on this screen are written back to the group on every
        // pause.
        ChatGroupTableOperation.updateLockLevelAndTime(this, chatFlags, lockLevel, expireMinutes);


        // The static set is raw, so every element must be a Long or this loop throws
        // ClassCastException.
        for (Long messageId : (HashSet<Long>) ChatListViewActivity.failedMessageIds) {
            ChatGroupMessageTable.deleteMessageByIdNotForCloud(messageId, this);
        }

        // The set is replaced rather than cleared. Failed ids are dropped once each pause, in
        // whichever activity pauses first.
        ChatListViewActivity.failedMessageIds = new HashSet<>();
        ChatGroupMessageTable.deleteCancelledMessages(this.chatFlags, this);
        ChatGroupMessageTable.deleteRecalledDeleteMessages(this.chatFlags);
        AudioRouteHelper.restoreAudioState(this);
        // readyFlag stays false from pause until the end of the next onResume.
        ChatViewState.readyFlag = false;
    }

    public final void updateIconState() {
        // This app build without premium features always forces lock level 3 with no expiry,
        // whatever the chat type.
        if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
            avatarImage2.setImageResource(ResourceIds.lock_level_3);
            lockLevel = 3;
            expireMinutes = 0;
        } else {
            if (10 == chatType || 9 == chatType) {
                return;
            }
            // Levels outside 0..3 leave the icon unchanged.
            switch (lockLevel) {
                case 0: {
                    avatarImage2.setImageResource(ResourceIds.lock_level_0);
                    break;
                }
                case 1:
                    avatarImage2.setImageResource(ResourceIds.lock_level_1);
                    break;
                case 2:
                    avatarImage2.setImageResource(ResourceIds.lock_level_2);
                    break;
                case 3:
                    avatarImage2.setImageResource(ResourceIds.lock_level_3);
                    break;
                default:
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        FriendList friendList = accountManager.getOwnedFriends();
        CircleList circles = accountManager.getFriendRequests();
        // The owner check runs only when the current user owns the group. A friend (type 0) or
        // circle (type 1 or 3) that no longer exists closes the screen before any reload.
        if (currentUserId == groupOwnerId) {
            if (chatType == 0) {
                if (null == friendList.getByUserId(chatGroupId)) {
                    finish();
                    return;
                }
            } else if (1 == chatType
                    || 3 == chatType) {
                if (null == circles.findCircle(chatGroupId)) {
                    finish();
                    return;
                }
            }
        }

        clearConversation();

        if (messageHandler != null && null != groupHelper2) {
            // The reload asks for pageSize2 rows, the count kept from the last load less any
            // deletions since.
            loadMessageList(pageSize2, true);
            removeStaleMessages();
            resetInputState();
            groupHelper2.setMessages(messageList);

            syncMessageStatus();
            sendPendingRequest();
            initUnreadBanner();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved bottom margin and bottom alignment are restored only if the keyboard was up
        // when the screen was left. The margin is then zeroed so it is applied once.
        if (rootLayout != null && keyboardShown) {
            int rule = RelativeLayout.ALIGN_PARENT_BOTTOM;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout
                    .getLayoutParams();
            if (params != null) {
                params.addRule(rule);
                params.bottomMargin = savedBottomMargin;
                rootLayout.setLayoutParams(params);
            }
            savedBottomMargin = 0;
            hideSoftKeyboard(this, inputEditText);
            keyboardShown = false;
        }
        loadChatGroup();
        updateToolbarForMode();
        // A deactivated profile disables the header controls and hides the call bar on every
        // resume.
        if (profile.readHasDeactivate(this)) {
            ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, false);
            avatarImage2.setClickable(false);
            leftButton.setClickable(false);


            if (callLayout != null) {
                callLayout.setVisibility(View.GONE);
            }

        }

        if (null != chatAdapter) {
            chatAdapter.notifyDataSetChanged();
        }
        onContentRefreshed();
        ChatViewState.readyFlag = true;
    }

    public final void refreshList() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.updateRefreshTime();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Virtual number chats without a valid plan, bean or call plan ignore swipes. So does any
        // state where currentKey is set.
        if (10 == chatType && (!callPlanValid || phoneBean == null || callPlan == null)) {
            return false;
        }
        if (currentKey != null && !"".equals(currentKey)) {
            return false;
        }

        // Either event may be null, and then there is nothing to measure.
        if (e1 == null || e2 == null) {
            return false;
        }

        float yDelta = Math.abs(e1.getY() - e2.getY());

        // A swipe counts only with more than 60 px horizontal travel, under 60 px vertical drift
        // and over 60 px/s speed. For example, x going from 400 to 300 is a left swipe into edit
        // mode.
        if (e1.getX() - e2.getX() > 60 && yDelta < 60 && Math.abs(velocityX) > 60) {
            if (isEditing == false) {
                toggleEditMode();
            }
        } else if (e2.getX() - e1.getX() > 60 && yDelta < 60 && Math.abs(velocityX) > 60) {
            // 编辑模式下不关闭
            if (isEditing) {
                toggleEditMode();
            } else {
                finish();
            }
        }
        // Always false, so a fling never consumes the event.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position,
                            long id) {
        showSoftKeyboard();
        // emojiCodes must hold at least position + 1 entries or this throws.
        contactName = this.emojiCodes[position];
        hideSelectionPopup();
        lockLevel = 1;
        avatarImage2.setImageResource(ResourceIds.lock_timer_selected);
        // Positions above 8 keep the previous expireMinutes but still switch to lock level 1.
        // Minutes are hours × 60 or days × 1440, for example 7 days = 10080.
        switch (position) {
            case 0:
                // 5分钟
                expireMinutes = 5;
                break;
            case 1:
                // 15分钟
                expireMinutes = 15;
                break;
            case 2:
                // 30分钟
                expireMinutes = 30;
                break;
            case 3:
                // 1小时
                expireMinutes = 60;
                break;
            case 4:
                // 3小时
                expireMinutes = 180;
                break;
            case 5:
                // 12小时
                expireMinutes = 720;
                break;
            case 6:
                // 1天
                expireMinutes = 1440;
                break;
            case 7:
                // 7天
                expireMinutes = 10080;
                break;
            case 8:
                // 30天
                expireMinutes = 43200;
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleEditMode();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (null != emptyView) {
            if (emptyView == rightMenuLayout) {
                // On the right menu, a tap toggles edit mode either way. On the list, it only
                // leaves edit mode.
                if (isEditing) {
                    toggleEditMode();
                } else {
                    toggleEditMode();
                }
            } else if (emptyView == listView) {
                if (isEditing) {
                    toggleEditMode();
                }
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackEvent("message", "message_details_view");
        clientCb = Jucore.getInstance().getSessionCallback();
        // Without a session callback the screen closes before any handler, receiver or service is
        // registered.
        if (clientCb == null) {
            finish();
            return;
        }
        clientCb.registHandler(messageHandler);
        broadcastReceiver = new ChatListViewActivityBroadcastReceiver(this);
        broadcastReceiver.registerFilters();

        registerClientCallback();
        setupSession();
        createCoreConnection();
        bindCoreService();
        if (coreServiceConnection != null) {
            coreServiceConnection.setMessageListener(this);
        }

        // The first tick is delayed a full minute. Later ticks come from the task reposting
        // itself.
        messageHandler.postDelayed(refreshTask, 60000L);

        // Member count and settings reload only on a later start, after the first window focus was
        // handled.
        if (isFirstFocus == false) {
            updateMemberCount();
            this.numberInfo = ChatSettingsDao.loadSettings(this, accountId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != coreServiceConnection) {
            coreServiceConnection.removeMessageListener(this);
        }
        releaseSession();
        if (null != messageHandler) {
            messageHandler.removeCallbacks(refreshTask);
        }
        if (null != groupInfoManager) {
            groupInfoManager.quit();
            groupInfoManager = null;
        }
        if (null != broadcastReceiver) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // It is swallowed, and the field then stays non-null.
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            } catch (IllegalArgumentException e) {
            }
        }

        if (chatAdapter != null && chatAdapter.isSelectMode()) {
            // Select mode is left only when an action is pending. Messages 2 and 8 are queued in
            // that order.
            if (hasPendingAction) {
                if (null != listView) {
                    listView.setOnItemClickListener(null);
                }
                chatAdapter.setAllSelected(false);
                chatAdapter.setSelectMode(false);
                chatAdapter.notifyDataSetChanged();
                if (null != messageHandler) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 2;
                    messageHandler.sendMessage(msg);

                    msg = new Message();
                    msg.what = 8;
                    messageHandler.sendMessage(msg);
                }
                chatAdapter.setSelectedMap(new ConcurrentHashMap<>());
            }

        }

        stopVoicePlayback();

        if (10 == chatType) {
            // The virtual chat temp folder is emptied on every stop.
            File f = new File(AppPaths.VIRTUAL_CHAT_TEMP_PATH);
            FileUtils2.deleteRecursively(f);
        }
        if (refreshTimer != null) {
            // The timer is cancelled first. It is restarted unless idle checking is off.
            refreshTimer.cancel();
        }
        if (!idleCheckDisabled) {
            if (refreshTimer != null) {
                resetRefreshTimer();
            }
        }
    }

    public final void openHiddenAlbum() {
        boolean flag = AlbumDataTable.hasAlbumImages(this, String.valueOf(accountId));
        if (true == flag) {
            launchIntent = new Intent();
            launchIntent.putExtra("chat", "chat");
            launchIntent.putExtra("currentId", "hidden");
            launchIntent.putExtra("groupType", chatType);
            launchIntent.putExtra("selecttype", "hidden");

            launchIntent.setClass(this, AlbumsActivity1.class);
            // Request code 10 identifies the album result.
            startActivityForResult(launchIntent, 10);
        } else {
            CMTracer.info(TAG, "Photos in hidden album is empty");

            final MessageDialog warnDlg = new MessageDialog(this);
            warnDlg.setTitle(ResourceIds3.hidden_album_title);
            warnDlg.showMessage(ResourceIds3.hidden_album_empty);
            warnDlg.setExtraButton(ResourceIds3.btn_ok, null);
            warnDlg.show();
        }
    }

    @Override
    public void onDownloadCancelled() {
        showPackageTipDialog();
        Analytics.trackEvent("cm_other", "unlimited_window_show");
    }

    public void playVoice(long mid, String pathKey) {

        // When direct playback fails, a type 2 walkie-talkie request for this message is created
        // instead.
        if (!walkieTalkie.WTPlayVoice(mid)) {
            WalkieTalkieRequest request = new WalkieTalkieRequest(2, pathKey, mid);
            WalkieTalkieManager.createWalkieTalkie(request);
        }

    }

    @Override
    public void onRefreshRequested() {
        // A non-null packageDialog stops a second dialog. Touching outside cannot close it, so
        // only the OK button clears the field and allows a new one.
        if (packageDialog == null && !isFinishing()) {
            if (this.phoneBean != null) {
                IdentityVerificationHelper helper = IdentityVerificationHelper.getInstance();
                String url = helper.buildVerificationUrl(this.phoneBean.countryCode, String.valueOf(this.phoneBean.providerId));
                // Without a verify URL for this country and provider, no dialog is shown.
                if (!StringHelper.isEmpty(url)) {
                    packageDialog = new MessageDialog(this);
                    packageDialog.setCanceledOnTouchOutside(false);
                    packageDialog.setTitle(ResourceIds3.verify_info_title);
                    packageDialog.showMessage(ResourceIds3.verify_info_message);
                    packageDialog.setExtraButton(ResourceIds3.btn_ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            packageDialog.dismiss();
                            packageDialog = null;
                            PhoneUtils.openUrl(url, ChatListViewActivity.this);
                            Analytics.trackEvent("message", "verify_user_info_dialog_ok");
                        }
                    });

                    packageDialog.show();

                    Analytics.trackEvent("message", "verify_user_info_dialog");
                }
            }
        }
    }

    // Requests a fresh recording URL when the message has none and no request is running yet
    public final boolean resignRecording(ChatGroupMessage msg) {
        String messageContent = msg.message;
        if (StringHelper.isEmpty(messageContent) && !VoiceMailDownloader.runningIds.contains(msg.id)) {
            // The id is added before the request goes out, so a second call during the same
            // request sends nothing new.
            VoiceMailDownloader.runningIds.add(msg.id);
            String objectId = msg.subPath;
            TransactionMessage tranMsg = new TransactionMessage();
            tranMsg.parseObjectId(objectId);

            int userValue = VoiceMailDownloader.registerValue(msg.id);
            Jucore.getInstance().getBriveToInst().ResignCallRecordingURL(0L, userValue, tranMsg.getObjectId());
            return false;
        }

        return !StringHelper.isEmpty(messageContent) || !VoiceMailDownloader.runningIds.contains(msg.id);
    }

    // Shows a warning when few texts remain; returns false once they are used up
    public final boolean canSendText() {
        // Only chat type 10 with a known phoneBean is limited. Every other chat can always send
        // text.
        if (10 == chatType && phoneBean != null) {
            Callplan callplan = CallPlanDao.getCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
            this.callPlan = callplan;
            if (callplan != null && !isCallplanAvailable(callplan)) {
                Callplan plan = this.callPlan;
                // Texts left equal the plan limit minus texts received and sent. For example, 100
                // - 40 - 52 = 8, which is in the 1..10 band, so the upgrade banner shows.
                int remaining = plan.maxTotalTexts - plan.usedTextsIn - plan.usedTextsOut;
                if (remaining > 0 && remaining <= 10) {
                    callLayout.setVisibility(View.VISIBLE);
                    remainingTextsView.setText(getResources().getString(ResourceIds3.text_remaining_tip, phoneBean.formatNationalNumber(), "" + remaining));
                    attachButton.setText(getResources().getString(ResourceIds3.upgrade_now));
                    // Tag 1 on cameraIcon records that this warning made callLayout visible. Only
                    // then does the used-up branch hide it again.
                    cameraIcon.setTag(Integer.valueOf(1));
                } else if (remaining <= 0) {
                    Object tag = cameraIcon.getTag();
                    if (tag != null && 1 == ((Integer) tag).intValue()) {
                        callLayout.setVisibility(View.GONE);
                    }
                    showTextsUsedUp(remaining);
                    return false;
                }
            }
            // The query_text flag is stored in callPlanValid, which onFling reads to block swipes
            // in virtual number chats.
            return callPlanValid = CallPlanDao.hasPlanFor("" + accountId, String.valueOf(briveToId), "query_text");
        }
        return true;
    }

    public final void setInputEnabled(boolean enabled) {
        // Enabling restores the input only. The send button stays as it was left.
        if (enabled) {
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.setEnabled(true);
            return;
        }
        inputEditText.setFocusable(false);
        inputEditText.setEnabled(false);
        ButtonStyler.applySendStyle(sendButton, true, inputEditText, chatType, this);
        sendButton.setClickable(false);
    }

    @Override
    public void onStatusChanged(byte result, long jucoreMsgId) {
        // The keys "result" and "jucoreMsgId" and what = 36 must match what the handler reads. The
        // handler delivers the result on its own thread.
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putByte("result", result);
        bundle.putLong("jucoreMsgId", jucoreMsgId);
        message.setData(bundle);
        message.what = 36;
        messageHandler.sendMessage(message);
    }

    public final void checkOldCircleAndNotify() {
        //判断是否已是老群组
        if ((1 == chatType || 3 == chatType)) {
            // Types 1 and 3 lock the header and input once the circle has been removed. Type 10
            // only logs a missing bean or plan.
            inputDisabled = new Circle().isCircleRemoved(chatGroupId, this);
            if (inputDisabled) {
                CMTracer.info(TAG, "isOldCircle");
                ChatLayoutHelper.setClickableState(rightMenuLayout, callButton, false);
                avatarImage2.setClickable(false);
                leftButton.setClickable(false);

                setInputEnabled(false);
                clearEditDrawables();
            }
        }

        if (10 == chatType) {
            if (null == phoneBean || null == callPlan) {
                CMTracer.info(TAG, "text view .virtual number no valid.phoneBean = " + phoneBean + " callplan = " + callPlan);
            }
        }
    }

	public final void applyLayoutParams(RelativeLayout view, boolean correct) {
		RelativeLayout.LayoutParams curParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Without correct, the view sits above the bottom bar. With it, no vertical rule is added.
		if (!correct) {
			curParams.addRule(RelativeLayout.ABOVE,
					ResourceIds2.bottomBarLayout);
		}
		view.setLayoutParams(curParams); // 这里的参数为父相对布局类型的参数
	}

	/**
	 * 根据聊天类型调整标题栏按钮
	 */
	public final void updateToolbarForMode() {
		// Type 9 shows the receive-mode icon and hides both title buttons. Type 10 hides the
		// avatar and the right button.
		if (chatType == 9) {
			avatarImage2
					.setBackgroundResource(ResourceIds.chatReceiveModeIcon);
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			clearEditDrawables();
		} else if (10 == chatType) {
			avatarImage2.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			clearEditDrawables();
		}
		resetInputState();
	}

	public final void refreshPresenterState(int timeoutPort) {
		if (chatInputHandler != null) {
			chatInputHandler.findTabViews();
			// Type 10 uses the layout with hidden tabs.
			if (10 == chatType) {
				chatInputHandler.applyHiddenTabsLayout();
			} else {
				chatInputHandler.setupViews();
			}
		}
	}

	/**
	 * 获取屏幕宽度和高度
	 */
	public final void readScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Width is always the shorter side and height the longer one, whatever the orientation.
		// For example, a landscape 1920x1080 gives width 1080 and height 1920.
		if (height < width) {
			screenWidth = height;
			screenHeight = width;
		} else {
			screenWidth = width;
			screenHeight = height;
		}
		// The adapters, the emoji panel and the photo savers read the size under these names.
		initUnreadBanner = screenWidth;
		pendingSendCount = screenHeight;
	}

	/**
	 * 从可见相册中选择视频
	 */
	public final void openVideoAlbum() {
		boolean hasVideos = AlbumDataTable.hasAlbumVideos(this, accountId + "");
		// The album opens with request code 16 only when it holds videos. Otherwise a notice is
		// shown.
		if (hasVideos) {
			intent = new Intent(this, AlbumsActivity1.class);
			intent.putExtra("chat", "chat");
			intent.putExtra("currentId", "visible");// 进入可见相册
			startActivityForResult(intent, 16);
		} else {
			CMTracer.info(TAG, "video in hidden album is empty");
			// 提示文本 对话框
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(ResourceIds3.albumEmptyTitle);
			dialog.showMessage(ResourceIds3.albumNoVideoMessage);
			dialog.setExtraButton(ResourceIds3.confirmButton, null);
			dialog.show();
		}
	}

	public void updateSelectAll(int selectCount, int messageSize) {
		// With an empty list the button simply toggles. Otherwise "all selected" holds only when
		// the count equals the list size. autoScroll holds the toggle state: false after selecting
		// all, true after clearing.
		if (messageList.size() == 0) {
			if (autoScroll) {
				autoScroll = false;
				if (chatAdapter != null) {
					chatAdapter.setAllSelected(true);
				}
				selectAllButton.setText(ResourceIds3.deselectAll);
			} else {
				autoScroll = true;
				if (chatAdapter != null) {
					chatAdapter.setAllSelected(false);
				}
				selectAllButton.setText(ResourceIds3.selectAll);
			}
		} else {
			if (selectCount == messageList.size()) {
				autoScroll = false;
				if (chatAdapter != null) {
					chatAdapter.setAllSelected(true);
				}
				selectAllButton.setText(ResourceIds3.deselectAll);
			} else {
				autoScroll = true;
				if (chatAdapter != null) {
					chatAdapter.setAllSelected(false);
				}
				selectAllButton.setText(ResourceIds3.selectAll);
			}
		}

		// Type 9 dims the bottom bar and its labels when nothing is selected. Other types only
		// block the delete area.
		if (selectCount == 0) {
			if (9 == chatType) {
				bottomLayout2.setClickable(false);
				bottomLayout2
						.setBackgroundResource(ResourceIds.bottomBarDisabledBg);
				leftLabel.setTextColor(getResources().getColor(
						ColorRes.textDisabled));
				rightLabel.setTextColor(getResources().getColor(
						ColorRes.textDisabled));
			} else {
				deleteLayout.setClickable(false);
			}
		} else {
			if (9 == chatType) {
				bottomLayout2.setClickable(true);
				bottomLayout2
						.setBackgroundResource(ResourceIds.bottomBarEnabledBg);
				leftLabel.setTextColor(getResources().getColor(
						ColorRes.textEnabled));
				rightLabel.setTextColor(getResources().getColor(
						ColorRes.textEnabled));
			} else {
				deleteLayout.setClickable(true);
			}
		}
		// The forward area (recordLayout) accepts clicks only while a selected message can be
		// forwarded (messageSize is that count).
		if (messageSize == 0) {
			recordLayout.setClickable(false);
		} else {
			recordLayout.setClickable(true);
		}
	}

	public final void hideSelectionPopup() {
		if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
			menuPopupWindow.dismiss();
		}
		chatTitleView.setText(getString(ResourceIds3.chatTitleWithName,
				contactName));
		emojiVisible = false;
		if (emojiLayout != null) {
			// INVISIBLE keeps the emoji area's space, so the layout does not jump.
			emojiLayout.setVisibility(View.INVISIBLE);
		}
	}

	// 生成 "国家码|号码" 形式的主叫号码
	public final void buildCallerPhone(String phoneNumber) {
		if (10 == chatType) {
			if (useFormattedNumber) {
				this.callerPhone = PhoneNumberFormatUtil.formatCallerPhone(phoneNumber);
				return;
			}
			// lastKey keeps the country code of the last number passed in, even when the
			// short-number branch returns early.
			lastKey = PhoneNumberUtil.getCountryCodeOf(phoneNumber);
			if (PhoneNumberUtil.isShortNumber(phoneNumber)) {
				// Short numbers skip PSTN parsing and always get country code 1. For example,
				// "911" becomes "1|911".
				this.callerPhone = "1|" + phoneNumber;
				return;
			}
			PhoneNumberHelper helper = new PhoneNumberHelper();
			PSTNPhoneNumber pstnNumber = helper.toPstnNumber(phoneNumber, lastKey);
			if (pstnNumber != null) {
				// For example, country code 86 and remaining number 13800000000 give
				// "86|13800000000".
				this.callerPhone = pstnNumber.countryCode + "|"
						+ pstnNumber.remainNum;
			} else {
				// When parsing fails, callerPhone keeps its previous value.
				CMTracer.info(TAG, "wrapPSTNPhoneNumber is null . phoneNumber="
						+ phoneNumber);
			}
		}
	}

	public final void openPhotoPicker() {
		PhotoUtil.pickImages(this, 100);
	}

	public class PhotoLoadTask extends BackgroundTask {
		@Override
		public Object doInBackground(Object... params) {
			return loadPhotos((Bundle[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onPhotosLoaded((Boolean) result);
		}

		@Override
		public void onProgressUpdate(Object... values) {
			handleSelectedPhoto((MediaPathBuilder[]) values);
		}

		public Boolean loadPhotos(Bundle... params) {
			Bundle bundle = params[0];
			// Sources "1", "3" and "5" hold AlbumData, which is copied as an original first.
			// Source "2" holds VisibleAlbumData, whose path is used as it is. Any other source
			// sends nothing.
			if ("1".equals(albumType)
					|| "3".equals(albumType)
					|| "5".equals(albumType)) {
				ArrayList<AlbumData> visibles = bundle
						.getParcelableArrayList("datas");
				if (visibles != null) {
					for (AlbumData data : visibles) {
						String path = data.imageUrl;
						currentPhoto = new MediaPathBuilder();
						currentPhoto.initFilePaths();
						PhotoUtil.sendOriginal(path, accountId, currentPhoto);
						boolean isOk = PhotoUtil.savePhoto(screenHeight,
								screenWidth, accountId, currentPhoto, false, false,
								null);
						if (isOk) {
							// Each saved photo is published on its own, so sending starts before
							// the whole batch is processed. Photos that fail to save are skipped
							// without notice.
							publishProgress(new MediaPathBuilder[] {currentPhoto});
						}
					}
				}
			} else if ("2".equals(albumType)) {
				ArrayList<VisibleAlbumData> visibles = bundle
						.getParcelableArrayList("datas");
				if (visibles != null) {
					for (VisibleAlbumData data : visibles) {
						String path = data.path;

						currentPhoto = new MediaPathBuilder();
						currentPhoto.initFilePaths();
						currentPhoto.photoPath = path;
						boolean isOk = PhotoUtil.savePhoto(screenHeight,
								screenWidth, accountId, currentPhoto, true,
								true, null);
						if (isOk) {
							publishProgress(new MediaPathBuilder[] {currentPhoto});
						}
					}
				}
			}
			// Always reports true, even when nothing was sent.
			return true;
		}

		public void onPhotosLoaded(Boolean result) {
		}

		public void handleSelectedPhoto(MediaPathBuilder... photos) {
			MediaPathBuilder photo = photos[0];
			CMTracer.info(TAG, "photo path = " + photo.compressPath);
			if ("1".equals(albumType)
					|| "3".equals(albumType)
					|| "5".equals(albumType)) {
				if ("5".equals(albumType)) {
					sendImageMessage(2, photo);
				} else {
					sendImageMessage(2, photo);
				}
			} else if ("2".equals(albumType)) {
				sendImageMessage(2, photo);
			}
		}
	}

	public final void openContactPicker() {
		VideoUtil.pickVideo(this, 7);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public final void releaseResources3() {
		MessageSender.resetAll();
		FileProgressHandler handler = FileProgressHandler.getInstance();
		// The adapter and messages are detached before the instance is cleared, so the shared
		// handler keeps no reference to this screen's list.
		handler.setAdapter(null);
		handler.setMessages(null);
		releaseStickerListener();
		FileProgressHandler.clearInstance();
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	public final boolean shouldShowLockIllustrate() {
		// Returns true while the preference was never written.
		return AppPreferences.getBooleanDefaultTrue(
				"chat_lock_level_illustrate_first", this);
	}

	// 删除已读的消息，并按联系人批量发送删除命令
	public final void flushReadReceipts() {
		HashMap sendExpireTime = new HashMap<>();
		// Each id is matched against the first loaded message with that id only. Ids that are not
		// in the current list are dropped, because the map is replaced below anyway. If the list
		// is null, every id is skipped but the map is still reset.
		for (Long msgId : (Set<Long>) deleteOnReadMsgIds.keySet()) {
			if (messageList == null)
				continue;
			int length = messageList.size();
			for (int i = 0; i < length; i++) {
				ChatGroupMessage msg = messageList.get(i);
				if (msg.jucoreMsgId == msgId.longValue()) {
					ChatGroupMessageTable.deleteMessageByMsgId(msgId,
							msg.kexinId, msg.isSelf, this, msg);
					// Ids are grouped by sender so that one batch call covers everything. For
					// example, ids 5 and 7 from the same kexinId become {kexinId: [5, 7]}.
					if (sendExpireTime.containsKey(msg.kexinId)) {
						ArrayList msgIdList = (ArrayList) sendExpireTime
								.get(msg.kexinId);
						msgIdList.add(Long.valueOf(msg.jucoreMsgId));
					} else {
						ArrayList msgIdList = new ArrayList<>();
						msgIdList.add(Long.valueOf(msg.jucoreMsgId));
						sendExpireTime.put(msg.kexinId, msgIdList);
					}
					CMTracer
							.info(TAG,
									"receiver send readed cmd in red lock in onPause msgId="
											+ msgId);
					break;
				}
			}
		}
		SendMsgUtil.sendBatchDelete(sendExpireTime);
		// A fresh map is assigned only after the batch send, so ids added during the loop are
		// never lost halfway through.
		deleteOnReadMsgIds = new HashMap<Long, Long>();
		if (downloadTask != null) {
			downloadTask.stopTimerIfEmpty();
		}
	}

	public final void sendPendingLocation() {
		if (contactInfo.fetchMap(accountId)) {
			// The payload has the form "latitude,longitude,zoom", for example "31.2,121.5,15". It
			// is sent only when fetchMap succeeds.
			sendLinkMessage(contactInfo.filePath, contactInfo.latitude
					+ "," + contactInfo.longitude + "," + contactInfo.zoom);
		}
	}

	public final void togglePopup() {
		if (emojiVisible) {
			hideSelectionPopup();
		} else {
			toggleEmojiPanel();
		}
	}

	@Override
	public boolean shouldDeliver(ChatGroup chatGroup, final ChatGroupMessage msg) {
		// Accepts a message only when type, group id and owner id all match the open chat. Any
		// null returns false without touching the list.
		if (this.chatGroup == null || chatGroup == null || msg == null
				|| this.chatType != chatGroup.groupType
				|| !this.chatGroup.groupId.equals(chatGroup.groupId)
				|| !this.chatGroup.groupOwnerId.equals(chatGroup.groupOwnerId))
			return false;

		// The page size grows by one for each accepted message, so a reload keeps the new message
		// inside the page.
		pageSize2++;
		// The stored copy is reloaded from the table instead of using the callback's object. It is
		// then posted to the handler with code 12 so the list changes on the handler's thread.
		ChatGroupMessage newMsg = ChatGroupMessageTable.getMessageByMsgIdAndKexin(this,
						msg.jucoreMsgId,
						chatGroup.authorityId,
						msg.kexinId
				);
		Message message = new Message();
		message.obj = newMsg;
		message.arg1 = chatGroup.groupType;
		message.what = 12;
		messageHandler.sendMessage(message);
		return true;
	}

	public final void refreshCallPlan() {
		// 获取通话费率
		if (phoneBean != null) {
			callPlan = CallPlanDao.getCallplan(String.valueOf(AppSession
					.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
			PhoneBean newPhoneBean = CallPlanDao.getPhoneBean(
					String.valueOf(AppSession.getInstance().getCurrentUserId()),
					briveToId + "");
			phoneBean = newPhoneBean;
			updateCallPlanText(newPhoneBean, callPlan);
		} else {
			// Without a bean, both lookups use the group owner id. The result only updates the
			// text and is not stored in the fields.
			CMTracer.info(TAG, "phonebean null.phone number expired");
			Callplan callplan = CallPlanDao.getCallplan(
					String.valueOf(AppSession.getInstance().getCurrentUserId()),
					String.valueOf(groupOwnerId));
			PhoneBean phoneBean = CallPlanDao.getPhoneBean(
					String.valueOf(AppSession.getInstance().getCurrentUserId()),
					String.valueOf(groupOwnerId));
			updateCallPlanText(phoneBean, callplan);
		}
	}

	/**
	 * 强制让根布局可见并可交互
	 */
	public final void showKeyboardLayout() {
		if (rootLayout != null) {
			rootLayout.setVisibility(View.VISIBLE);
			rootLayout.setAlpha(1.0f);
			rootLayout.setClickable(true);
			rootLayout.setEnabled(true);
			rootLayout.setFocusable(true);
			// bringToFront changes the child order, so layout and redraw are requested afterwards.
			rootLayout.bringToFront();
			rootLayout.requestLayout();
			rootLayout.invalidate();
			Log.d("KeyboardDebug", "强制设置view为可见和可点击状态");
		}
	}

	public final void startPrivateCall() {
		// When the permission request is pending, this returns at once. The grant callback
		// re-enters through startPrivateCall.
		if (!requestPermissions(
                "ChatListViewActivityClickPrivateCall",
                "microphone",
                true,
                PermissionManager.isAndroid13OrLater()
                    ? new String[] {android.Manifest.permission.RECORD_AUDIO}
                    : new String[] {
                          android.Manifest.permission.RECORD_AUDIO,
                          android.Manifest.permission.READ_EXTERNAL_STORAGE,
                          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(
                            PermissionManager.PermissionResult r) {
                        startPrivateCall();
                    }

                    @Override
                    public void onDenied(
                            PermissionManager.PermissionResult r, boolean c) {
                    }
                })) {
            return;
        }
		boolean call2Plan = CallPlanDao.hasPlanFor("" + this.accountId,
				String.valueOf(this.briveToId), "query_min");
		// With a "query_min" plan, the user either picks a number from the list or goes straight
		// to the call screen, depending on the service check. Without a plan, the call is placed
		// directly from the local number.
		if (call2Plan) {
			ArrayList phoneNumberListToChoice = CallPlanDao
					.getPhoneList(String.valueOf(AppSession.getInstance()
							.getCurrentUserId()), "query_min", true);
			boolean canUseThisService = ServicePermissionChecker.canUseService(
					phoneNumberListToChoice.size(), phoneBean, "use_to_call");
			if (canUseThisService) {
				// go to use phone number to call
				intent = new Intent();
				intent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
				intent.putExtra("title", "query_min");
				intent.putParcelableArrayListExtra("phone_list",
						phoneNumberListToChoice);
				intent.putExtra("extra_dest_type", 2);
				intent.putExtra("extra_dest_phone_number", chatName);
				startActivity(intent);
			} else {
				intent = new Intent(this, PrivateCallActivity.class);
				PrivatePhoneItemOfMine phoneBean = this.phoneBean;
				if (phoneBean != null) {
					// A valid country code on the bean means both codes come from formatted data.
					// Otherwise both codes are derived from the raw number strings.
					if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
						intent.putExtra("phoneNumber", chatName);
						intent.putExtra("targetCountryCode",
								String.valueOf(PhoneNumberFormatUtil
										.getCountryCode(chatName)));
						intent.putExtra("localNumber",
								String.valueOf(briveToId));
						intent.putExtra("localCountryCode",
								String.valueOf(this.phoneBean.countryCode));
					} else {
						intent.putExtra("phoneNumber", chatName);
						intent.putExtra("targetCountryCode",
								PhoneNumberUtil.getCountryCodeOf(chatName));
						intent.putExtra("localNumber",
								String.valueOf(briveToId));
						intent.putExtra("localCountryCode",
								PhoneNumberUtil.getCountryCodeOf("" + briveToId));
					}
				} else {
					intent.putExtra("phoneNumber", chatName);
					intent.putExtra("targetCountryCode",
							PhoneNumberUtil.getCountryCodeOf(chatName));
					intent.putExtra("localNumber", String.valueOf(briveToId));
					intent.putExtra("localCountryCode",
							PhoneNumberUtil.getCountryCodeOf("" + briveToId));
				}
				startActivity(intent);
			}
		} else {
			PrivatePhoneItemOfMine phoneBean = this.phoneBean;
			if (phoneBean != null) {
				if (PhoneNumberFormatUtil.isCountryCodeValid(phoneBean.countryCode)) {
					BriveToCallHelper.callByLocalNumber(String.valueOf(briveToId), chatName, String.valueOf(PhoneNumberFormatUtil.getCountryCode(chatName)), ChatListViewActivity.this);
				} else {
					BriveToCallHelper.callByLocalNumber(String.valueOf(briveToId), chatName, PhoneNumberUtil.getCountryCodeOf(chatName), ChatListViewActivity.this);
				}
			} else {
				BriveToCallHelper.callByLocalNumber(String.valueOf(briveToId), chatName, PhoneNumberUtil.getCountryCodeOf(chatName), ChatListViewActivity.this);
			}
		}
	}

	public final void updateUnreadLabel(int newUnreadCount) {
		// Only the value 2 shows the status label. Any other value clears it.
		if (2 == newUnreadCount) {
			// When minWidth is 1, the offline tip view is used. Otherwise the busy tip view is
			// used.
			if (ChatBackgroundHelper.minWidth == 1) {
				offlineTipView.setText(ResourceIds3.chatStatusLabel);
			} else {
				busyTipView.setText(ResourceIds3.chatStatusLabel);
			}
		} else {
			if (ChatBackgroundHelper.minWidth == 1) {
				offlineTipView.setText("");
			} else {
				busyTipView.setText("");
			}
		}
	}

	public ChatGroupMessageList getMessageAdapter() {
		return messageList;
	}

	/**
	 * 停止语音播放并刷新列表项
	 */
	public final void refreshListView2() {
		if (dialogHelper != null && currentVoice != null && listView != null) {
			// Playback is stopped before the item is highlighted, so the view's progress is not
			// overwritten by a running player.
			dialogHelper.stopPlayback();
			ChatListUpdater.highlightMessage(listView, currentVoice);
			if (currentVoice.selected) {
				resetVisibleVoiceItem();
			} else {
				updateVoiceProgressViews();
			}
		}
	}

	public final void updateTitleText() {
		if (chatAdapter != null) {
			// The bottom bar stays hidden while messages are being selected.
			if (chatAdapter.isSelectMode())
				setBottomBarVisible(false);
		}

		if (ChatBackgroundHelper.minWidth == 1) {
			chatTitleView22.setText(searchText);
		} else {
			chatTitleView3.setText(searchText);
		}
		// Only chat types 9 and 10 pass the search text on to the adapter.
		if (9 == chatType || 10 == chatType) {
			if (chatAdapter != null)
				chatAdapter.setSearchText(searchText);
		}
	}

	/**
	 * 切换标题栏中间区域的布局
	 * 
	 * @param visible
	 *            是否可见
	 */
	public final void setBottomBarVisible(boolean visible) {
		// When minWidth is 1, emptyLayout holds the middle area. Otherwise cameraLayout does. In
		// both cases it is centred between the left and right title buttons.
		if (ChatBackgroundHelper.minWidth == 1) {
			emptyLayout.setVisibility(View.VISIBLE);
			cameraLayout.setVisibility(View.GONE);
			if (visible) {
				RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				rel_btn2.addRule(RelativeLayout.CENTER_IN_PARENT);
				rel_btn2.addRule(RelativeLayout.LEFT_OF,
						ResourceIds2.titleRightButton);
				rel_btn2.addRule(RelativeLayout.RIGHT_OF,
						ResourceIds2.titleLeftButton);
				emptyLayout.setLayoutParams(rel_btn2);
				ChatLayoutHelper.applyMenuLayout(emptyLayout,
						cameraLayout, footerLayout, this);
				chatTitleView2.setVisibility(View.GONE);
			} else {
				emptyLayout.setVisibility(View.GONE);
				chatTitleView2.setVisibility(View.VISIBLE);
			}
		} else {
			emptyLayout.setVisibility(View.GONE);
			cameraLayout.setVisibility(View.VISIBLE);
			if (visible) {
				RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				rel_btn2.addRule(RelativeLayout.CENTER_IN_PARENT);
				rel_btn2.addRule(RelativeLayout.LEFT_OF,
						ResourceIds2.titleRightButton);
				rel_btn2.addRule(RelativeLayout.RIGHT_OF,
						ResourceIds2.titleLeftButton);
				cameraLayout.setLayoutParams(rel_btn2);
				ChatLayoutHelper.applyMenuLayout(emptyLayout,
						cameraLayout, footerLayout, this);
				chatTitleView2.setVisibility(View.GONE);
			} else {
				// When hidden, the view is anchored to the title areas rather than the buttons
				// before it is removed.
				RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				rel_btn2.addRule(RelativeLayout.CENTER_IN_PARENT);
				rel_btn2.addRule(RelativeLayout.LEFT_OF,
						ResourceIds2.titleRightArea);
				rel_btn2.addRule(RelativeLayout.RIGHT_OF,
						ResourceIds2.titleLeftArea);
				cameraLayout.setLayoutParams(rel_btn2);
				cameraLayout.setVisibility(View.GONE);
				chatTitleView2.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoadMore() {
	}

	// Members the pieces of this class call on one another, written once here in the fewest lines.
	public ChatMediaLoader mediaLoader;

	/** The select mode's title bar (messages_chat_edit_top_right_title_layout2). */
	public static void setTopBarVisible(ChatListViewActivity activity, boolean visible) {
		if (activity.bottomPanelLayout != null) {
			activity.bottomPanelLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public static void hideLockHint(ChatListViewActivity activity) {
		if (activity.globalLockHintLayout != null) {
			activity.globalLockHintLayout.setVisibility(View.GONE);
		}
	}

	/** Gives the loaded copy of the message (by jucoreMsgId) the read state just written, and redraws the list. */
	public static void applyDeleteResult(ChatListViewActivity activity, int state, long messageId) {
		if (activity.messageList == null) {
			return;
		}
		for (Object item : activity.messageList) {
			ChatGroupMessage message = (ChatGroupMessage) item;
			if (message.jucoreMsgId == messageId) {
				message.isReadedFlag = state;
				break;
			}
		}
		activity.refreshAdapter();
	}

	/** Recounts the selected messages (handler case 9). */
	public static void updateCounts(ChatListViewActivity activity) {
		activity.messageHandler.sendEmptyMessage(9);
	}

	/** Once no received message is left unread, the unread banner goes. */
	public static void checkUnreadFlag(ChatListViewActivity activity) {
		int unread = 0;
		if (activity.messageList != null) {
			for (Object item : activity.messageList) {
				ChatGroupMessage message = (ChatGroupMessage) item;
				if (0 == message.isSelf && -2 == message.isReadedFlag) {
					unread++;
				}
			}
		}
		if (0 == unread && activity.unreadBannerLayout != null) {
			activity.unreadBannerLayout.setVisibility(View.GONE);
		}
	}

	public static void setRecordingState(ChatListViewActivity activity, boolean recording) {
		activity.recordingStopped = !recording;
	}

	public void updateFriendPresence(int status, long friendId, String presence) {
		onUserStatusChanged(status, friendId, presence);
	}

	/** Reads the message again from the database into its row of the list and redraws the list. */
	public void refreshMessage(long messageId) {
		ChatGroupMessage fresh = ChatGroupMessageTable.getMessageById(this, messageId);
		if (messageList == null || fresh == null) {
			return;
		}
		for (int i = 0; i < messageList.size(); i++) {
			if (messageList.get(i).id == messageId) {
				messageList.set(i, fresh);
				break;
			}
		}
		refreshAdapter();
	}

	public void onHistoryChanged() {
		refreshListView();
	}

	/** Opens the copy and delete menu (dialog 4) for a message. */
	public void showCopyMenu(ChatGroupMessage message) {
		if (message == null || isFinishing()) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putLong("msgId", message.jucoreMsgId);
		bundle.putString("msg", message.message);
		bundle.putSerializable("cgm", message);
		showDialog(4, bundle);
	}

	public static void refreshSearchResult(ChatListViewActivity activity) {
		if (activity.chatAdapter != null) {
			activity.chatAdapter.setSearchText(activity.searchText2);
			activity.chatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handler case 39: the chat view changed height (ChatListViewRelativelayout posts 1 when it
	 * shrinks for the keyboard, 0 when it is back to full height). With the keyboard up the newest
	 * message is kept in view.
	 */
	public void onItemAction(int state) {
		keyboardState = state;
		if (1 == state && StringHelper.isEmpty(searchKeyword)) {
			messageHandler.sendEmptyMessage(23);
		}
	}

	/** Handler case 40: the panel asked for (1, 2 or 3) opens under the input once the keyboard is down. */
	public static void updateFooter(ChatListViewActivity activity, int panel) {
		activity.inputPanelState = panel;
		activity.switchBottomPanel(panel);
	}

	/** Hands the loaded messages to the file progress handler, so file rows show their progress. */
	public void requestFileData(int count) {
		if (groupHelper2 != null && messageList != null) {
			groupHelper2.setMessages(messageList);
		}
	}

	public static void onPageLoaded(ChatListViewActivity activity) {
		if (activity.listView != null) {
			activity.listView.stopRefresh();
			activity.listView.stopLoadMore();
		}
	}

	public static void requestListFocus(ChatListViewActivity activity) {
		activity.listView.requestFocus();
	}

	/** True while fewer messages than the page size came back, so none are left to load. */
	public static boolean isAllLoaded(ChatListViewActivity activity) {
		return activity.messageList == null || activity.messageList.size() < activity.pageSize2;
	}

	/** The recording overlay's icon: quiet or speaking. */
	public static int resolveStatusIcon(ChatListViewActivity activity, int level) {
		return level > 0 ? DrawableIds.talkButtonPressed : ResourceIds.walkie_talkie_icon;
	}

	/** Remembers how much has been typed; a new typing notice goes out only while canSendTyping is set. */
	public static void notifyTyping(ChatListViewActivity activity, String text) {
		activity.lastTypedLength = text == null ? 0 : text.length();
	}

	/** With text in the input, the attachment panel gives way to the send button. */
	public static void updateFunctionPanel(ChatListViewActivity activity) {
		if (activity.functionPanelLayout != null) {
			activity.functionPanelLayout.setVisibility(View.GONE);
		}
	}

	public static void playVideoMessage(ChatListViewActivity activity, ChatGroupMessage message) {
		ChatMessageClickHandler.showVideo(activity, message.message, message);
	}

	public void handleGiftMessage(ChatGroupMessage message) {
		GroupMessageUtils.markRead(message, this);
		messageHandler.sendEmptyMessage(11);
	}

	/** Downloads the file of a message once notifications are allowed: its stored download task goes again. */
	public static void onPermissionGrantedForMessage(ChatListViewActivity activity, ChatGroupMessage message) {
		new DownloadAdapter().compositTaskBreakpointResume(message.jucoreMsgId, activity.accountId);
	}

	public void resendMessage(ChatGroupMessage message, int lockTime) {
		dispatchMessageSend(message, lockTime);
	}

	public void resendMessage(ChatGroupMessage message) {
		resendMessage(message, message.lockLevel);
	}

	public static boolean isTelviVexChat(ChatListViewActivity activity) {
		return 10 == activity.chatType;
	}

	/** Removes the voice messages of this chat from the list and the database. */
	public void clearVoiceHistory() {
		if (messageList == null) {
			return;
		}
		for (Iterator it = messageList.iterator(); it.hasNext();) {
			ChatGroupMessage message = (ChatGroupMessage) it.next();
			if (18 == message.messageType || 104 == message.messageType) {
				ChatGroupMessageTable.deleteMessageById(message.id, this);
				it.remove();
			}
		}
		refreshAdapter();
	}

	public static void showUnavailableNotice(ChatListViewActivity activity) {
		Toast.makeText(activity, StringIds.offlineTitle, Toast.LENGTH_SHORT).show();
	}

	public void copyMessage(ChatGroupMessage message) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(message.message);
	}

	/** Opens the friend chooser with this one message, as the forward button does for a selection. */
	public void forwardMessage(ChatGroupMessage message) {
		ArrayList<ChatGroupMessage> msgList = new ArrayList<ChatGroupMessage>();
		msgList.add(message);
		Intent intent = new Intent(this, ChooseFriendActivity.class);
		intent.putExtra("isNeedContactsInForwardView", true);
		intent.putExtra("msgList", msgList);
		startActivity(intent);
	}

	public void deleteMessage(ChatGroupMessage message) {
		ChatGroupMessageTable.deleteMessageAndPhoto(message, this);
		if (messageList != null) {
			messageList.remove(message);
		}
		pageSize2--;
		messageHandler.sendEmptyMessage(11);
	}

	public int convertPosition(int position) {
		return position - listView.getHeaderViewsCount();
	}

	public int getVisibleItemCount() {
		return listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1;
	}

	public void hideInputPanels() {
		hideFunctionPanels();
		hideSoftKeyboard(this, inputEditText);
	}

	public void scrollToBottom() {
		if (listView != null && messageList != null) {
			listView.setSelection(messageList.size());
		}
	}

	public void updateSelectState(int position, boolean selected) {
		Object item = chatAdapter.getItem(position);
		if (item instanceof ChatGroupMessage) {
			ChatGroupMessage message = (ChatGroupMessage) item;
			if (selected) {
				chatAdapter.getSelectedMap().put(message.id, message);
			} else {
				chatAdapter.getSelectedMap().remove(message.id);
			}
		}
		messageHandler.sendEmptyMessage(9);
	}

	public void refreshBottomBar() {
		updateBottomBar(inputPanelState);
	}

	public void initMessageState() {
		resetMessageFlags();
		initRecordState();
	}

	public void wrapPstnNumber(String number) {
		buildCallerPhone(number);
	}

	public void deleteMessages(int isDeleteFromRemote, long messageId) {
		updateDeleteFromRemote(isDeleteFromRemote, messageId);
	}

	public void updateDraft(String text) {
		draftText = text;
	}

	/** Asks before the selected messages are deleted. */
	public void showDeleteDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(StringIds.deleteDialogTitle);
		dialog.showMessage(StringIds.deleteDialogMessage);
		dialog.setConfirmButton(StringIds.deleteDialogConfirm, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				processSelectedMessages();
			}
		});
		dialog.setCancelButton(StringIds.deleteDialogCancel, null);
		dialog.show();
	}

	public void setEditMode(boolean editMode) {
		isEditMode = editMode;
		if (chatAdapter != null) {
			chatAdapter.setSelectMode(editMode);
			chatAdapter.notifyDataSetChanged();
		}
		messageHandler.sendEmptyMessage(editMode ? 2 : 1);
	}

	public void showPurchaseDialog() {
		showPackageTipDialog();
	}

	public boolean shouldShowMessage(ChatGroupMessage message) {
		return shouldDeliver(chatGroup, message);
	}

	public void updateLockState() {
		updateIconState();
	}

	public void onAttachClicked() {
		toggleContactPanel();
	}

	public void onEmojiClicked() {
		togglePopup();
	}

	/** A status code from the core: 0 is success and reloads the list; others are shown. */
	public void handleStatusCode(int code) {
		if (0 == code) {
			messageHandler.sendEmptyMessage(11);
		} else {
			CMTracer.info(TAG, "status code " + code);
		}
	}

	public void insertMessage(ChatGroupMessage message) {
		appendMessage(message);
	}

	public void handleUiMessage(Message message, boolean flag) {
		handleRedLockRead(message, flag);
	}

	/** Reads the chat from the launch extras, then builds the screen around it. initData already sets views, so they are bound first; initChat binds them again, which makes send clickable, so initData's send style is set again after it. */
	public void initExtras() {
		bindViews();
		initData();
		if (!isFinishing()) {
			initChat();
			ButtonStyler.applySendStyle(sendButton, true, chatInput, chatType, this);
		}
	}

	/** The recording overlay, with its subtitle, and the file progress shown under it. */
	public void initFloatingSubtitle() {
		if (isFinishing()) {
			return;
		}
		initCancelLayout();
		initProgressHandler();
	}

	public void initVoiceRecorder() {
		voiceRecorder = VoiceRecorder.getInstance(messageHandler, 10 == chatType);
		initVoicePlayer();
	}

	public void updateChatTypeView() {
		initChatTypeViews();
	}

	public void bindRecorderListener() {
		if (progressHandler != null) {
			bindProgressListener();
		}
	}

	public void setupSession() {
		if (sessionIns == null) {
			sessionIns = Jucore.getInstance().getSessionInstance();
		}
		sessionCallback = Jucore.getInstance().getSessionCallback();
		if (sessionCallback != null) {
			sessionCallback.registHandler(messageHandler);
		}
	}

	public void releaseSession() {
		if (sessionCallback != null) {
			sessionCallback.clearHandler();
		}
	}

	public void prepareVoiceInput() {
		hideSoftKeyboard(this, inputEditText);
		hideFunctionPanels();
	}

	/** Logs where the input bar ended up once the restored layout has been drawn. */
	public static void verifyBottomLayout(ChatListViewActivity activity) {
		activity.logKeyboardState("bottom layout restored");
	}

	/** Shows a message just written to the database at the end of the list. */
	public void startSendMessage(ChatGroupMessage message) {
		appendMessage(message);
		messageHandler.sendEmptyMessage(23);
	}

	/** The number's trial limit on sending (1: a text). */
	public boolean checkTrialLimit(int featureType) {
		return ensureFeatureAllowed(featureType);
	}

	public void showTextsUsedUp(int remaining) {
		checkCallPlanRemaining(remaining);
		showPackageTipDialog();
	}

	public void prepareTalk() {
		if (walkieTalkie == null) {
			walkieTalkie = Jucore.getInstance().getWalkieTalkie();
		}
		initCancelLayout();
	}

	public ChatGroupMessage createVoiceMessage() {
		return sendNewChatMessage();
	}

	/** Hands the new voice message to the engine, which records into its upload file. */
	public void startVoiceRecord(ChatGroup group, ChatGroupMessage message) {
		recordDuration = 0;
		recordingStopped = false;
		prepareGroupMessage(group, message);
	}

	/** The recorded message keeps its length; the friend was offered it while it was recorded (FileProgressHandler). */
	public void finishVoiceMessage(int duration) {
		if (currentGroupMessage == null) {
			return;
		}
		currentGroupMessage.fileTimeDuration = duration;
		ChatGroupMessageTable.updateColumnById(this, currentGroupMessage.id, duration, "data3");
		refreshAfterMessage(currentGroupMessage);
	}

	/** Plays a friend's voice message, or pauses it when it is already playing. */
	public void playFriendVoice(ChatGroupMessage message) {
		if (currentVoice.startTime == message.id && ChatViewState.voicePlaying) {
			walkieTalkie.WTPauseVoice(message.id);
			ChatViewState.voicePlaying = false;
			return;
		}
		if (0L != currentVoice.startTime && currentVoice.startTime != message.id) {
			stopVoicePlayback();
		}
		currentVoice = new ChatViewState(message.id, message.jucoreMsgId, 0L);
		ChatViewState.voicePlaying = true;
		markVoiceRead(message);
		playVoice(message.id, message.message);
	}

	/** A voice mail can play once its file is here; otherwise its download is asked for. */
	public boolean canPlayVoice(ChatGroupMessage message) {
		return resignRecording(message);
	}

	public void markVoiceRead(ChatGroupMessage message) {
		if (0 == message.isSelf && -2 == message.isReadedFlag) {
			markMessageRead(message);
		}
	}

	public void stopPreparingVoice() {
		stopVoicePlayback();
		refreshVisibleVoiceItems();
	}

	public void preparePlayback() {
		if (dialogHelper == null) {
			initVoicePlayer();
		}
	}

	/** Puts the shared password text from the launch extras into the input. */
	public void handlePasswordShare() {
		String text = getIntent().getStringExtra("message_params_password_manager_share_content");
		if (text != null && inputEditText != null) {
			inputEditText.setText(text);
			inputEditText.setSelection(text.length());
		}
	}

	public void refreshUnreadCount() {
		checkUnreadFlag(this);
	}

	public void scrollToLatest() {
		scrollToBottom();
	}

	public void applyPageSize(int size) {
		pageSize = size;
		if (listView != null && messageList != null) {
			listView.setPullRefreshEnable(messageList.size() >= size);
		}
	}

	/** Loads ten older messages and keeps the row that was on top in view. */
	public void startPullRefresh() {
		messageHandler.sendEmptyMessage(41);
	}

	public void onLockMessageResult(ChatGroupMessage message) {
		if (message.lockLevel != lockLevel) {
			lockLevel = message.lockLevel;
			messageHandler.sendEmptyMessage(43);
		}
	}

	public void updatePresence(int status, String statusTime) {
		setOnlineInfo(status, statusTime);
	}

	public void showDialogLayout() {
		applyChatBackground();
	}

	public void hideFunctionPanels() {
		if (functionPanelLayout != null) {
			functionPanelLayout.setVisibility(View.GONE);
		}
		if (attachPanelLayout != null) {
			attachPanelLayout.setVisibility(View.GONE);
		}
		if (emojiLayout != null) {
			emojiLayout.setVisibility(View.GONE);
		}
		emojiVisible = false;
	}

	/** Keeps this chat first in the chat list. */
	public void setChatOnTop() {
		if (chatGroup != null) {
			ChatGroupTableOperation.updateIntField(this, chatGroup.id, 1, "isTop");
		}
	}

	public void showUpgradeHint() {
		showUpgradeDialog();
	}

	public void showPremiumHint() {
		showUpgradeDialog();
	}

	public static void showPremiumRequired(ChatListViewActivity activity) {
		activity.showUpgradeDialog();
	}

	public void openSearchBar() {
		Intent intent = new Intent(this, ChatRecordSearchActivity.class);
		intent.putExtra("cg", chatGroup);
		intent.putExtra("name", searchMsg);
		startActivity(intent);
	}

	public static void confirmAddFriend(ChatListViewActivity activity) {
		Intent intent = new Intent(activity, AddContactsActivity.class);
		intent.putExtra("Contacts", false);
		intent.putExtra("number", activity.targetId);
		activity.startActivity(intent);
	}

	/** The next minute's refresh (handler message 11) counts from now. */
	public void startRefreshTimer() {
		messageHandler.removeCallbacks(refreshTask);
		messageHandler.postDelayed(refreshTask, 60000L);
	}

	public void resetRefreshTimer() {
		startRefreshTimer();
	}

	public static LocationMapFetcher getLocationMapFetcher(ChatListViewActivity activity) {
		if (activity.contactInfo == null) {
			activity.contactInfo = new LocationMapFetcher(activity, activity.messageHandler, activity.loadingDialog);
		}
		return activity.contactInfo;
	}

	/** Before an own message is deleted: its voice stops and it leaves the selection. */
	public static void markMessageDeleting(ChatListViewActivity activity, ChatGroupMessage message) {
		if (activity.currentVoice.startTime == message.id) {
			activity.stopVoicePlayback();
		}
		if (activity.chatAdapter != null) {
			activity.chatAdapter.getSelectedMap().remove(message.id);
		}
	}

	/** As markMessageDeleting, and a received message also leaves the delete-on-read countdown. */
	public static void markReceivedMessageDeleting(ChatListViewActivity activity, ChatGroupMessage message) {
		markMessageDeleting(activity, message);
		deleteOnReadMsgIds.remove(message.jucoreMsgId);
	}

	public static void removeMessageFromView(ChatListViewActivity activity, ChatGroupMessage message) {
		markReceivedMessageDeleting(activity, message);
		if (activity.messageList != null) {
			activity.messageList.remove(message);
		}
		activity.refreshAdapter();
	}

	/** After a delete: the message menu that was open for it closes. */
	public static void openMessageAction(ChatListViewActivity activity, ChatGroupMessage message) {
		if (activity.currentGroupMessage != null && activity.currentGroupMessage.id == message.id) {
			activity.currentGroupMessage = null;
		}
		if (activity.menuPopupWindow != null && activity.menuPopupWindow.isShowing()) {
			activity.menuPopupWindow.dismiss();
		}
	}

	/** After an own message is deleted it is no longer waiting to be sent. */
	public static void saveMessageAction(ChatListViewActivity activity, ChatGroupMessage message) {
		failedMessageIds.remove(message.id);
		if (unSentMessages != null) {
			unSentMessages.remove(message.id);
		}
		openMessageAction(activity, message);
	}

	public static void shareMessageAction(ChatListViewActivity activity, ChatGroupMessage message) {
		failedMessageIds.remove(message.id);
		activity.refreshAfterMessage(message);
	}

	public void onFirstFocus() {
		readScreenSize();
		setupInsetsListener();
	}

	/** Slides the contact panel in or out; a swipe, a tap on the menu or the menu key does it. */
	public void toggleEditMode() {
		isEditing = !isEditing;
		toggleContactPanel();
	}

	public void toggleEmojiPanel() {
		emojiVisible = true;
		showStickerPanel();
	}

}
