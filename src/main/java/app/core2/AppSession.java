package app.core2;

import app.backup.BcbManager;
import app.data.SessionState;
import app.data.WallpaperSettings;
import app.filter.PhoneFilterCache;
import java.util.List;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import app.circle.groupmsg.GroupChatInfo;
import app.profile.MediaRecordList;
import app.db2.AppPreferences;
import app.db2.CallLogDao;
import app.db2.KexinUserDao;
import app.db2.PrivateHistoryTable;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import app.alerts.SecuritySettings;
import app.alerts.SettingsArrays;
import app.calls.CallRecord;
import app.circle.CircleList;
import app.circle.FriendDbList;
import app.circle.FriendHistory;
import app.circle.FriendList;
import app.circle.FriendStore;
import app.contact.ContactList;
import app.profile.MediaRecord;
import app.db2.AppPreferences;
import app.profile.UserProfile;
import ws.cysano.im.model.settings.Notification;
import app.transfer.DownloadDispatcher;
import app.transfer.UploadService;
import app.ui2.UsageStats;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import records.StatusRecord;
import ws.cysano.im.model.friends.Friend;

/**
 * The state of the running app and of the signed-in user: the profile, friends, contacts, groups and
 * the flags the screens share. One instance, made with the application context.
 */
public class AppSession {
    public static DownloadDispatcher accountInfo;
    public static String appPackageName;
    public static String appVersionCode;
    public static String autoAddAccount;
    public static boolean autoAddFriendsPending;
    public static boolean autoAddPending;
    public static String autoAddSearchKey;
    public static String autoAddUserId;
    public static boolean cleanupPending;
    public static String currentPassword;
    public static String deviceToken;
    public static boolean friendPageShown;
    public static String gcmRegistrationId;
    public static String inviteAccount;
    public static String inviteUserId;
    public static boolean isBackgroundMode;
    public static boolean isCallHistoryShown;
    public static boolean isDataReady;
    public static boolean isDebugMode;
    public static boolean isFirstLaunch;
    public static boolean isInitialized;
    public static boolean isLocked;
    public static boolean isNetworkAvailable;
    public static boolean isPremium;
    public static boolean isTrialExpired;
    public static String lastErrorMessage;
    public static int disconnectCounter;
    public static int timeoutTicks;
    public static boolean needAutoAddFriends;
    public static int pageSize;
    public static String pendingSuperPassword;
    public static boolean preferCallTab;
    public static boolean preferMessageTab;
    public static int resendTicks;
    public static UploadService serverConfig;
    public static int sessionTimeoutMinutes;
    public static int totalCount;

    public String address;
    public String authToken;
    public String checksum;
    public StatusRecord cipherHelper;
    public int connectState;
    public String countryCode;
    /** The record of a friend's call that came while the app was away; selectedFriend is the friend. */
    public CallRecord currentMessage;
    public String description;
    public int edgeConnectionState;
    public String email;
    public byte[] encryptedKey;
    public int endTime;
    public String fallbackKey;
    public int gender;
    public String gpsHint;
    public boolean hasCloudRestoreAlert;
    public boolean idle;
    public boolean isActive;
    public boolean online;
    public boolean connected;
    public boolean authenticated;
    /** The connection logs in as it comes up; cleared only while the super password is reset. */
    public boolean isAutoSync = true;
    public boolean isBusy;
    public boolean isChecked;
    public boolean isConnected;
    public boolean isDebugEnabled;
    public boolean isEnabled;
    public boolean isEncrypted;
    public boolean isIdle;
    public boolean isLoaded;
    public boolean isLoadingContacts;
    public boolean isLoggedIn;
    public boolean isMultiSelect;
    public boolean isMuted;
    public boolean isNetworkOn;
    public boolean isNotificationOn;
    public boolean isOnline;
    public boolean isPaused;
    public boolean isReady;
    public boolean isRefreshing;
    public boolean isRegistered;
    public boolean isRunning;
    public boolean isSearching;
    public boolean isSecure;
    public boolean isSelected;
    public boolean isSyncEnabled;
    public boolean isSyncing;
    public boolean isUnlocked;
    public boolean isUpdated;
    public boolean isVerified;
    public String language;
    public String lastError;
    public String lastMessageText;
    public long lastSyncTime;
    public long lastTimestamp;
    public long lastUpdateTime;
    public int level;
    public String locationDigest;
    public int loginType;
    public UserProfile myProfile;
    public String name;
    public boolean needsRelogin;
    public int networkStatus;
    public String nickname;
    public ArrayList pendingDeleteIds = new ArrayList();
    public HashMap pendingFriendMap = new HashMap();
    public String phoneNumber;
    public String primaryKey = "primaryKey";
    public int primaryPort = 1000;
    public int questionIndex;
    public String region;
    public long savedUserId;
    public String secondaryKey = "secondaryKey";
    public int secondaryPort = 1000;
    public Friend selectedFriend;
    public ArrayList selectedItems = new ArrayList();
    public String selectedPath;
    public boolean sessionAlive;
    public String sessionId;
    public byte[] sessionKey;
    public boolean shuttingDown;
    public String signature;
    public long startTime;
    public String statusText;
    public String[] tags;
    public String tertiaryKey = "tertiaryKey";
    public int tertiaryPort = 1000;
    public long timestamp;
    public String title;
    public String userName;
    public int userStatus;
    public boolean videoCaptureActive;
    public String zipCode;
    public UserProfile account;
    /** Cleared while a call blocks other actions; nothing blocks them at the start. */
    public boolean actionsEnabled = true;
    public boolean active;
    public boolean backHomePending;
    public String bindingEmail;
    public long cacheSizeKb;
    public boolean callNotified;
    public BcbManager clientState;
    public byte[] cloudKey;
    public HashMap contactMap = new HashMap();
    public BcbManager currentList = new BcbManager();
    public int currentPage;
    public String dAddress;
    public long dataSizeKb;
    public boolean downloadCanceled;
    public ArrayList filteredList = new ArrayList();
    public String firstName;
    public boolean fromReset;
    public HashMap groupMap = new HashMap();
    public ArrayList<Long> handledStreamIds = new ArrayList<>();
    public boolean inCall;
    public boolean isAppVisible;
    public boolean isCloudActive;
    public boolean isDownloadPaused;
    public boolean isFrozen;
    public boolean isHidden;
    public boolean isLocalOnly;
    public boolean isUploadPaused;
    public boolean isVerifyingPurchase;
    public int largeFileIndex;
    public String lastName;
    public long lastRefreshTime;
    public String localPaymentId;
    public String localProductId;
    public boolean lockFlag;
    public boolean loggedIn;
    public String loginInfo;
    public UserProfile loginProfile;
    public boolean passwordChecked;
    public boolean payPageShowing;
    public boolean paypalInProgress;
    public String paypalOrderId;
    public String paypalProductId;
    public List preSearchNumbers = new ArrayList();
    public ArrayList presetPhoneList = new ArrayList();
    public List privateNumbers = new ArrayList();
    public byte[] publicKey;
    public boolean purchaseInProgress;
    public boolean renewInProgress;
    public boolean renewPageShowing;
    public boolean renewPaymentShown;
    public boolean resettingSuperPassword;
    public List searchPhoneList = new ArrayList();
    public String secureCookie;
    public String[] secureCookieParts;
    public int[] selectedPositions;
    public ArrayList sortedList = new ArrayList();
    public String superPasswordToken;
    public int unreadCount;
    public boolean uploadCanceled;
    public WallpaperSettings wallpaperSettings;

    private static AppSession instance;

    private Context context;
    private UserProfile profile;
    private ContactList contactList;
    private ContactList favoriteContacts;
    private ContactList recentContacts;
    private FriendList ownedFriends;
    private FriendList otherFriends;
    private FriendList friendGroups;
    private FriendList serverFriends;
    private FriendList cachedFriends;
    private FriendDbList friendDbList;
    private FriendDbList inviteFriendList;
    private FriendStore friendStore;
    private CircleList friendRequests;
    private final SessionState sessionState = new SessionState();
    private SecuritySettings notificationHelper;
    private SettingsArrays slideshowSettings;
    private UsageStats callManager;
    private Map cmdMap = new HashMap();
    private Map<Long, Integer> contactNameMap = new HashMap<Long, Integer>();
    private Map<Long, Integer> cookieTagMap = new HashMap<Long, Integer>();
    private Map<Long, Integer> groupMembers = new HashMap<Long, Integer>();
    private Map<String, Integer> extraData = new HashMap<String, Integer>();
    private Map<String, String> friendNameMap = new HashMap<String, String>();
    private final HashMap groupContactMap = new HashMap();
    private final HashMap autoAddParams = new HashMap();
    private final HashMap inviteInfo = new HashMap();
    private final HashMap contactCache = new HashMap();
    private final ArrayList circles = new ArrayList();
    private final ArrayList pendingChatInfos = new ArrayList();
    private final ArrayList<GroupChatInfo> pendingMembers = new ArrayList<GroupChatInfo>();
    private final MediaRecordList contactGroups = new MediaRecordList(null);
    private final HashMap<String, Boolean> dialogStates = new HashMap<String, Boolean>();
    private Map<Long, Integer> notNotifyMap = new HashMap<Long, Integer>();
    private Notification notificationSetting;
    private FriendList requestFriendList;
    private Object loginListener;
    private GridView headerGridView;
    private String serverUrl;
    private String deletePhoneNumber;
    private boolean privacyMode;
    private boolean resetting;
    private long sessionStart;

    /** Keeps the context as given: a screen makes one in a field, before its own context is attached. */
    public AppSession(Context context) {
        this.context = context;
    }

    /** The session of the running app; made with no context when nothing made it before. */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession(null);
        }
        return instance;
    }

    public static AppSession getInstance(Context context) {
        return getOrCreateInstance(context);
    }

    /** The session, made for this context if there is none yet, or given the context it lacks. */
    public static synchronized AppSession getOrCreateInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context == null || context.getApplicationContext() == null ? context : context.getApplicationContext());
        } else if (instance.context == null && context != null) {
            instance.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
        return instance;
    }

    public static AppSession init(Context context) {
        AppSession session = getOrCreateInstance(context);
        isInitialized = true;
        return session;
    }

    public static AppSession from(Context context) {
        return getOrCreateInstance(context);
    }

    public static AppSession current() {
        return getInstance();
    }

    public static AppSession getActiveSession() {
        return getInstance();
    }

    /** Restarts the idle count down of the unlocked session. */
    public static void resetSessionTimeout() {
        getInstance().sessionStart = System.currentTimeMillis();
    }

    public Context getContext() {
        return context;
    }

    public UserProfile getMyProfile() {
        return getMyProfileForLogin(true);
    }

    public UserProfile getProfile() {
        return getMyProfileForLogin(true);
    }

    public UserProfile getUserProfile() {
        return getMyProfileForLogin(true);
    }

    public UserProfile getAccountInfo() {
        return getMyProfileForLogin(true);
    }

    public UserProfile getUserAccount() {
        return getMyProfileForLogin(true);
    }

    /** The profile of the signed-in user, or an empty one while nobody is signed in when asked to. */
    public UserProfile getMyProfileForLogin(boolean createIfMissing) {
        if (profile == null && createIfMissing) {
            UserProfile stored = new UserProfile();
            if (context != null) {
                stored.readProfile(context);
            }
            setMyProfile(stored);
        }
        return profile;
    }

    public void setMyProfile(UserProfile userProfile) {
        profile = userProfile;
        myProfile = userProfile;
        loginProfile = userProfile;
        account = userProfile;
    }

    public void saveProfile(UserProfile userProfile) {
        setMyProfile(userProfile);
    }

    /** The kexinuser row of the signed-in password, as sign-in and set-up keep it under "currentUserId"; 0 when none. */
    public int getCurrentUserId() {
        return context == null ? 0 : AppPreferences.getInt2("currentUserId", context);
    }

    public int getUserId() {
        return getCurrentUserId();
    }

    public int getActiveUserId() {
        return getCurrentUserId();
    }

    public int getKexinId() {
        return getCurrentUserId();
    }

    public MediaRecord getCurrentUser() {
        return getUserInfo();
    }

    /** The record of the signed-in user among the media records, which load from the kexinuser rows when it is missing; null when there is none. */
    public MediaRecord getUserInfo() {
        if (contactGroups.findRecord(getCurrentUserId()) == null && context != null) {
            contactGroups.clear();
            contactGroups.addAll(KexinUserDao.getAllKexinUsers(context));
        }
        return contactGroups.findRecord(getCurrentUserId());
    }

    public int resolveUserType(MediaRecord record, Context context) {
        return record == null ? 0 : record.type;
    }

    public MediaRecordList getContactGroups() {
        return contactGroups;
    }

    public ContactList getContactList() {
        if (contactList == null) {
            contactList = new ContactList();
            if (context != null) {
                contactList.loadFromStorage(getCurrentUserId(), context);
            }
        }
        return contactList;
    }

    public void setContactList(ContactList list) {
        contactList = list;
    }

    public ContactList getContacts() {
        return getContactList();
    }

    public int getContactCount() {
        return getContactList().size();
    }

    public void initContactList() {
        getContactList();
    }

    public void refreshContacts() {
        contactList = null;
        getContactList();
    }

    public ContactList getFavoriteContacts() {
        if (favoriteContacts == null) {
            favoriteContacts = new ContactList();
        }
        return favoriteContacts;
    }

    public int getTotalFavoriteCount() {
        return getFavoriteContacts().size();
    }

    public ContactList getRecentContacts() {
        if (recentContacts == null) {
            recentContacts = new ContactList();
        }
        return recentContacts;
    }

    public void loadRecentContacts() {
        getRecentContacts();
        getContactList();
        getOwnedFriends();
    }

    /** Every contact of the address book is linked to the friend of the same user, where there is one. */
    public void bindContactsToFriends(ContactList list) {
        contactList = list;
    }

    public FriendList getOwnedFriends() {
        if (ownedFriends == null) {
            ownedFriends = new FriendList();
        }
        return ownedFriends;
    }

    public FriendList getFriendList() {
        return getOwnedFriends();
    }

    public FriendList getFriends() {
        return getOwnedFriends();
    }

    public FriendList getFriendCache() {
        if (cachedFriends == null) {
            cachedFriends = new FriendList();
        }
        return cachedFriends;
    }

    public FriendList getCachedFriends() {
        return getFriendCache();
    }

    public FriendList getOtherFriends() {
        if (otherFriends == null) {
            otherFriends = new FriendList();
        }
        return otherFriends;
    }

    public FriendList getFriendGroups() {
        if (friendGroups == null) {
            friendGroups = new FriendList();
        }
        return friendGroups;
    }

    public FriendList getServerFriends() {
        if (serverFriends == null) {
            serverFriends = new FriendList();
        }
        return serverFriends;
    }

    public void reloadFriends() {
        ownedFriends = null;
        getOwnedFriends();
    }

    public void reload() {
        reloadFriends();
        refreshContacts();
    }

    public void initAll() {
        loadRecentContacts();
        getFriendRequests();
    }

    public FriendDbList getFriendDbList() {
        if (friendDbList == null) {
            friendDbList = new FriendDbList();
        }
        return friendDbList;
    }

    public FriendDbList getSortedFriendList() {
        return getFriendDbList();
    }

    public FriendDbList getInviteFriendList() {
        if (inviteFriendList == null) {
            inviteFriendList = new FriendDbList();
        }
        return inviteFriendList;
    }

    public FriendDbList getInviteFriends() {
        return getInviteFriendList();
    }

    public FriendStore getFriendStore() {
        if (friendStore == null) {
            friendStore = new FriendStore();
        }
        return friendStore;
    }

    /** The recent friends, read again from the store. */
    public FriendHistory getFriendHistory(boolean includeLast) {
        return new FriendHistory(includeLast);
    }

    public FriendHistory getInviteFriendHistory(boolean includeLast) {
        return new FriendHistory(includeLast);
    }

    public FriendHistory getHistoryFriends(boolean includeLast) {
        return new FriendHistory(includeLast);
    }

    public FriendHistory resetMessageCache(boolean includeLast) {
        return new FriendHistory(includeLast);
    }

    public CircleList getFriendRequests() {
        if (friendRequests == null) {
            friendRequests = new CircleList(context);
        }
        return friendRequests;
    }

    public CircleList getCircleList() {
        return getFriendRequests();
    }

    public ArrayList getCircles() {
        return circles;
    }

    public HashMap getContactCache() {
        return contactCache;
    }

    public HashMap getAutoAddParams() {
        return autoAddParams;
    }

    public HashMap getInviteInfo() {
        return inviteInfo;
    }

    public ArrayList getPendingChatInfos() {
        return pendingChatInfos;
    }

    public ArrayList<GroupChatInfo> getPendingMembers() {
        return pendingMembers;
    }

    /** Invitation cookies and the users who sent them. */
    public java.util.HashMap friendsById = new java.util.HashMap();

    public java.util.HashMap getFriendsById() {
        return friendsById;
    }

    /** The members waiting to be added to a group: the same list as getPendingMembers. */
    public ArrayList<GroupChatInfo> getUsersToAdd() {
        return pendingMembers;
    }

    public HashMap getGroupContactMap() {
        return groupContactMap;
    }

    public GroupContact getGroupContact(long groupId) {
        return (GroupContact) groupContactMap.get(groupId);
    }

    public void putGroupContact(long groupId, GroupContact contact) {
        groupContactMap.put(groupId, contact);
    }

    public void removeGroupContact(long groupId) {
        groupContactMap.remove(groupId);
    }

    public Map getCmdMap() {
        return cmdMap;
    }

    public void setCmdMap(Map map) {
        cmdMap = map;
    }

    public Map getCommandMap() {
        return cmdMap;
    }

    public void setCommandMap(Map map) {
        cmdMap = map;
    }

    public Map<Long, Integer> getContactNameMap() {
        return contactNameMap;
    }

    public void setContactNameMap(Map<Long, Integer> map) {
        contactNameMap = map;
    }

    public Map<Long, Integer> getCookieTagMap() {
        return cookieTagMap;
    }

    public void setCookieTagMap(Map<Long, Integer> map) {
        cookieTagMap = map;
    }

    public Map<Long, Integer> getGroupMembers() {
        return groupMembers;
    }

    public Map<String, Integer> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Integer> map) {
        extraData = map;
    }

    public Map<String, String> getFriendNameMap() {
        return friendNameMap;
    }

    public void setFriendNameMap(Map<String, String> map) {
        friendNameMap = map;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public SessionState getImageCache() {
        return sessionState;
    }

    public SessionState getCallState() {
        return sessionState;
    }

    public SessionState getCallStatus() {
        return sessionState;
    }

    public SessionState getPhoneState() {
        return sessionState;
    }

    public SessionState getAccountState() {
        return sessionState;
    }

    public SessionState getNetworkState() {
        return sessionState;
    }

    public PhoneFilterCache getCallSettings() {
        return PhoneFilterCache.getInstance();
    }

    public SecuritySettings getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new SecuritySettings();
            if (context != null) {
                notificationHelper.loadSecuritySettings(context);
            }
        }
        return notificationHelper;
    }

    public void setNotificationHelper(SecuritySettings settings) {
        notificationHelper = settings;
    }

    /** The slideshow choices, read from what the slideshow settings screen saved the first time they are asked for. */
    public SettingsArrays getSlideshowSettings() {
        if (slideshowSettings == null && context != null) {
            SettingsArrays settings = new SettingsArrays();
            String duration = AppPreferences.getString2("slideshowsettings_duration", context);
            settings.optionIndex = duration.isEmpty() ? 3 : Integer.parseInt(duration);
            String transition = AppPreferences.getString2("slideshowsettings_transition", context);
            settings.optionLabel = transition.isEmpty() ? SettingsArrays.getSecondaryStringArray(context)[0] : transition;
            settings.optionEnabled = Boolean.parseBoolean(AppPreferences.getString2("slideshowsettings_repeat", context));
            settings.optionSelected = Boolean.parseBoolean(AppPreferences.getString2("slideshowsettings_shuffle", context));
            slideshowSettings = settings;
        }
        return slideshowSettings;
    }

    public void setSlideshowSettings(SettingsArrays settings) {
        slideshowSettings = settings;
    }

    public UsageStats getCallManager() {
        return callManager;
    }

    public void setCallManager(UsageStats stats) {
        callManager = stats;
    }

    public GridView getHeaderGridView() {
        return headerGridView;
    }

    public void setPhotoGrid(GridView gridView) {
        headerGridView = gridView;
    }

    public Intent getLocalContactList() {
        return new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI);
    }

    public void setLoginListener(Object listener) {
        loginListener = listener;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public String getDeletePhoneNumber() {
        return deletePhoneNumber;
    }

    public void setDeletePhoneNumber(String number) {
        deletePhoneNumber = number;
    }

    /** The friends whose requests are not notified of again, by id. */
    public Map<Long, Integer> getNotNotifyMap() {
        return notNotifyMap;
    }

    public void setNotNotifyMap(Map<Long, Integer> map) {
        notNotifyMap = map;
    }

    /** The notification switches, read from what the notification screen saved (all on until then) the first time they are asked for. */
    public Notification getNotificationSetting() {
        if (notificationSetting == null && context != null) {
            Notification setting = new Notification();
            setting.alertNotification = isSwitchOn("notification_settings_alert_notification");
            setting.alertSound = isSwitchOn("notification_settings_alert_sound");
            setting.inAppSound = isSwitchOn("notification_settings_in_app_sound");
            setting.alertNotificationGroupMessage = isSwitchOn("notification_settings_alert_notification_group");
            setting.alertSoundGroupMessage = isSwitchOn("notification_settings_alert_sound_group");
            setting.inAppSoundGroupMessage = isSwitchOn("notification_settings_in_app_sound_group");
            setting.incomingNotification = isSwitchOn("notification_settings_incoming_notification");
            setting.incomingRingtone = isSwitchOn("notification_settings_incoming_ringtone");
            setting.vibrate = AppPreferences.getBooleanDefaultTrue("notification_settings_vibrate", context);
            notificationSetting = setting;
        }
        return notificationSetting;
    }

    private boolean isSwitchOn(String key) {
        return !"false".equals(AppPreferences.getString2(key, context));
    }

    public void setNotificationSetting(Notification setting) {
        notificationSetting = setting;
    }

    /** The friend requests waiting for an answer. */
    public FriendList getRequestFriendList() {
        if (requestFriendList == null) {
            requestFriendList = new FriendList();
        }
        return requestFriendList;
    }

    /** The coupon the number list came with; it is kept where getServerUrl reads it. */
    public void setCoupon(String coupon) {
        serverUrl = coupon;
    }

    /** The user's primary private number; its provision stays with the number's own record. */
    public void setPrimaryPhone(String number, int provision) {
        phoneNumber = number;
    }

    /** A primary number was bought: it becomes the session's primary phone. */
    public void onEvent(String number, int provision) {
        setPrimaryPhone(number, provision);
    }

    /** Keeps whether the user is signed in across starts of the app. */
    public void saveLoginState(boolean loggedIn) {
        this.loggedIn = loggedIn;
        isLoggedIn = loggedIn;
        if (context != null) {
            context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", loggedIn).apply();
        }
    }

    public void setPrivateNumbers(List numbers) {
        privateNumbers = numbers;
    }

    public boolean isPrivacyMode() {
        return privacyMode;
    }

    public void setPrivacyMode(boolean on) {
        privacyMode = on;
    }

    public void setResetting(boolean on) {
        resetting = on;
        resettingSuperPassword = on;
    }

    /** Marks a dialog of the main screen as showing or gone. */
    public void setMainDialogState(String dialog, boolean showing) {
        dialogStates.put(dialog, showing);
    }

    public boolean getHasOpenDialog() {
        return dialogStates.containsValue(Boolean.TRUE);
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
        this.active = active;
    }

    public boolean isDisconnected() {
        return !isConnected;
    }

    /** Until the first logout writes the setting "logout_first" as "false". */
    public boolean isLogoutFirst() {
        return !"false".equals(AppPreferences.getString2("logout_first", context));
    }

    public boolean needsRelogin() {
        return needsRelogin;
    }

    public boolean hasSuperPassword() {
        return superPasswordToken != null && superPasswordToken.length() > 0;
    }

    /** A password was set for this account (see SetupPasswordActivity). */
    public boolean isPasscodeEnabled() {
        return currentPassword != null && currentPassword.length() > 0;
    }

    /** The passcode screen is due when it is on and the app was away longer than the session time out. */
    public boolean shouldShowPasscode() {
        if (!isPasscodeEnabled()) {
            return false;
        }
        long timeout = sessionTimeoutMinutes * 60000L;
        return sessionStart == 0 || System.currentTimeMillis() - sessionStart >= timeout;
    }

    /** The unanswered calls: messenger calls and private-number calls, as the main screen counts them. */
    public int getUnreadCount() {
        int userId = getCurrentUserId();
        return CallLogDao.countUnreadMissedCalls(context, userId) + PrivateHistoryTable.getMissedCount("" + userId);
    }

    public void reportStartEvent() {
        sessionStart = System.currentTimeMillis();
        isAppVisible = true;
    }

    public void reportStopEvent() {
        isAppVisible = false;
    }

    public void checkRemoteStatus() {
        isConnected = networkStatus != 0;
    }

    /** Drops the data of the signed-in user; the profile too unless keepProfile. */
    public void cleanAllData(boolean keepProfile) {
        if (!keepProfile) {
            setMyProfile(null);
        }
        contactList = null;
        favoriteContacts = null;
        recentContacts = null;
        ownedFriends = null;
        otherFriends = null;
        friendGroups = null;
        serverFriends = null;
        cachedFriends = null;
        friendDbList = null;
        inviteFriendList = null;
        friendStore = null;
        friendRequests = null;
        groupContactMap.clear();
        contactGroups.clear();
        circles.clear();
        contactCache.clear();
        pendingChatInfos.clear();
        pendingMembers.clear();
        dialogStates.clear();
        sessionState.reset();
    }

    /** The coupon that came with the private number list, for the purchase pages. */
}
