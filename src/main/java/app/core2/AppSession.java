package app.core2;

import app.cloudbackup.BcbManager;
import app.data.SessionState;
import app.data.WallpaperSettings;
import app.filter.PhoneFilterCache;
import java.util.List;
import ws.cysano.im.JucoreAdp;

import android.app.Activity;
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
import app.profile.UserProfile;
import app.transfer.DownloadDispatcher;
import app.transfer.UploadService;
import app.ui2.UsageStats;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import records.StatusRecord;
import ws.cysano.im.model.friends.Friend;

public class AppSession {
    public static DownloadDispatcher accountInfo;
    public String address;
    public static String appPackageName;
    public static String appVersionCode;
    public String authToken;
    public static Object autoAddAccount;
    public static boolean autoAddFriendsPending;
    public static boolean autoAddPending;
    public static Object autoAddSearchKey;
    public static String autoAddUserId;
    public int bcbRecordId;
    public Object /*CHAIN?find*/ bcbRecords;
    public String checksum;
    public StatusRecord cipherHelper;
    public static boolean cleanupPending;
    public int connectState;
    public String countryCode;
    public String currentMessage;
    public static String currentPassword;
    public String description;
    public static String deviceToken;
    public int edgeConnectionState;
    public String email;
    public String encryptedKey;
    public int endTime;
    public String fallbackKey;
    public int firstKeyRounds;
    public String firstKeySalt;
    public static boolean friendPageShown;
    public static String gcmRegistrationId;
    public int gender;
    public String gpsHint;
    public boolean hasCloudRestoreAlert;
    public boolean idle;
    public static Object inviteAccount;
    public static String inviteUserId;
    public boolean isActive;
    public boolean isAutoSync;
    public static boolean isBackgroundMode;
    public boolean isBusy;
    public static boolean isCallHistoryShown;
    public boolean isChecked;
    public boolean isConnected;
    public static boolean isDataReady;
    public boolean isDebugEnabled;
    public static boolean isDebugMode;
    public boolean isEnabled;
    public boolean isEncrypted;
    public static boolean isFirstLaunch;
    public boolean isIdle;
    public static boolean isInitialized;
    public boolean isLoaded;
    public boolean isLoadingContacts;
    public static boolean isLocked;
    public boolean isLoggedIn;
    public boolean isMultiSelect;
    public boolean isMuted;
    public static boolean isNetworkAvailable;
    public boolean isNetworkOn;
    public boolean isNotificationOn;
    public boolean isOnline;
    public boolean isPaused;
    public static boolean isPremium;
    public boolean isReady;
    public boolean isRefreshing;
    public boolean isRegistered;
    public boolean isRunning;
    public boolean isSearching;
    public boolean isSecure;
    public boolean isSelected;
    public boolean isSyncEnabled;
    public boolean isSyncing;
    public static boolean isTrialExpired;
    public boolean isUnlocked;
    public boolean isUpdated;
    public boolean isVerified;
    public String language;
    public String lastError;
    public static String lastErrorMessage;
    public String lastMessageText;
    public long lastSyncTime;
    public long lastTimestamp;
    public long lastUpdateTime;
    public int level;
    public String locationDigest;
    public static int loginAttempts;
    public int loginStatus;
    public int loginType;
    public static int maxRetry;
    public Friend missedCallFriend;
    public CallRecord missedCallRecord;
    public Object /*CHAIN?isRestricted,mobile,verified*/ myProfile;
    public String name;
    public static boolean needAutoAddFriends;
    public boolean needsRelogin;
    public int networkStatus;
    public String nickname;
    public static int pageSize;
    public String passwordHint;
    public ArrayList pendingDeleteIds;
    public HashMap pendingFriendMap;
    public static String pendingSuperPassword;
    public String phoneNumber;
    public static boolean preferCallTab;
    public static boolean preferMessageTab;
    public String primaryKey;
    public int primaryPort;
    public int questionIndex;
    public String region;
    public static int retryCount;
    public long savedUserId;
    public int secondKeyRounds;
    public String secondKeySalt;
    public String secondaryKey;
    public int secondaryPort;
    public String securityAnswer;
    public String securityQuestion;
    public Friend selectedFriend;
    public ArrayList selectedItems;
    public String selectedPath;
    public static UploadService serverConfig;
    public boolean sessionAlive;
    public String sessionId;
    public byte[] sessionKey;
    public static int sessionTimeoutMinutes;
    public boolean shuttingDown;
    public String signature;
    public long startTime;
    public String statusText;
    public String[] tags;
    public String tertiaryKey;
    public int tertiaryPort;
    public int thirdKeyRounds;
    public String thirdKeySalt;
    public long timestamp;
    public String title;
    public static int totalCount;
    public String userName;
    public int userStatus;
    public boolean videoCaptureActive;
    public int zipCode;
    public void checkRemoteStatus() { }
    public void cleanAllData(boolean arg) { }
    public static Object /*CHAIN?getOwnedFriends*/ current() { return null; }
    public static AppSession from(Activity arg) { return null; }
    public UserProfile getAccountInfo() { return null; }
    public static AppSession getActiveSession() { return null; }
    public int getActiveUserId() { return 0; }
    public ArrayList getAutoAddParams() { return null; }
    public Object /*CHAIN?fromFriends,inCall,isCalling,missedCallCount*/ getCallState() { return null; }
    public CircleList getCircleList() { return null; }
    public ArrayList getCircles() { return null; }
    public Map getCmdMap() { return null; }
    public Map getCommandMap() { return null; }
    public ArrayList getContactCache() { return null; }
    public Object /*CHAIN?add,clear,deleteForUser,findById,size*/ getContactGroups() { return null; }
    public ContactList getContactList() { return null; }
    public Map<Long, Integer> getContactNameMap() { return null; }
    public Context getContext() { return null; }
    public Map<Long, Integer> getCookieTagMap() { return null; }
    public MediaRecord getCurrentUser() { return null; }
    public int getCurrentUserId() { return 0; }
    public Map<String, Integer> getExtraData() { return null; }
    public ContactList getFavoriteContacts() { return null; }
    public Object /*CHAIN?addFriend*/ getFriendCache() { return null; }
    public FriendDbList getFriendDbList() { return null; }
    public FriendList getFriendGroups() { return null; }
    public FriendHistory getFriendHistory(boolean arg) { return null; }
    public FriendList getFriendList() { return null; }
    public Map<String, String> getFriendNameMap() { return null; }
    public CircleList getFriendRequests() { return null; }
    public FriendStore getFriendStore() { return null; }
    public FriendList getFriends() { return null; }
    public ArrayList getFriendsById() { return null; }
    public Map<Long, Integer> getGroupMembers() { return null; }
    public GridView getHeaderGridView() { return null; }
    public Object getHistoryFriends(boolean arg) { return null; }
    public Object /*CHAIN?agentActive,callStarted,callState,callStatus,callType,incomingCall,initialized,isCallee,isCaller,isCalling,localAddrHigh,localAddrIdHigh,localAddrIdLow,localAddrLow,mActivityState,needRefresh,needsRefresh,offHook,pending,pendingCall,pstnCalling,reset,ringing,showIncomingCall,stateId,voipCalling*/ getImageCache() { return null; }
    public static AppSession getInstance() { return null; }
    public static AppSession getInstance(Activity arg) { return null; }
    public FriendHistory getInviteFriendHistory(boolean arg) { return null; }
    public FriendDbList getInviteFriendList() { return null; }
    public FriendDbList getInviteFriends() { return null; }
    public ArrayList getInviteInfo() { return null; }
    public int getKexinId() { return 0; }
    public Intent getLocalContactList() { return null; }
    public UserProfile getMyProfile() { return null; }
    public SecuritySettings getNotificationHelper() { return null; }
    public static AppSession getOrCreateInstance(Object arg) { return null; }
    public FriendList getOtherFriends() { return null; }
    public FriendList getOwnedFriends() { return null; }
    public Object /*CHAIN?isBusy*/ getPhoneState() { return null; }
    public UserProfile getProfile() { return null; }
    public SettingsArrays getSlideshowSettings() { return null; }
    public FriendDbList getSortedFriendList() { return null; }
    public int getUnreadCount() { return 0; }
    public Object /*CHAIN?userId*/ getUserAccount() { return null; }
    public int getUserId() { return 0; }
    public MediaRecord getUserInfo() { return null; }
    public UserProfile getUserProfile() { return null; }
    public static AppSession init(Activity arg) { return null; }
    public void initAll() { }
    public void initContactList() { }
    public boolean isDisconnected() { return false; }
    public boolean isPasscodeEnabled() { return false; }
    public void loadRecentContacts() { }
    public void refreshContacts() { }
    public void reload() { }
    public void reportStartEvent() { }
    public void reportStopEvent() { }
    public FriendHistory resetMessageCache(boolean arg) { return null; }
    public static void resetSessionTimeout() { }
    public int resolveUserType(MediaRecord arg0, Activity arg1) { return 0; }
    public void saveProfile(UserProfile arg) { }
    public void setActive(boolean arg) { }
    public void setCallManager(UsageStats arg) { }
    public void setCmdMap(Map arg) { }
    public void setCommandMap(Map arg) { }
    public void setContactNameMap(Object arg) { }
    public void setCookieTagMap(Map<Long,Integer> arg) { }
    public void setExtraData(Map<String,Integer> arg) { }
    public void setFriendNameMap(Map<String,String> arg) { }
    public void setLoginListener(Object arg) { }
    public int setMyProfile(UserProfile arg) { return 0; }
    public void setNotificationHelper(SecuritySettings arg) { }
    public int setResetting(boolean arg) { return 0; }
    public void setSlideshowSettings(SettingsArrays arg) { }
    public boolean shouldShowPasscode() { return false; }
    public Object /*CHAIN?userId*/ account;
    public boolean actionsEnabled;
    public boolean active;
    public boolean backHomePending;
    public String bindingEmail;
    public long cacheSizeKb;
    public boolean callNotified;
    public BcbManager clientState;
    public Object cloudKey;
    public HashMap contactMap;
    public backup.BcbManager currentList;
    public int currentPage;
    public String dAddress;
    public long dataSizeKb;
    public boolean downloadCanceled;
    public ArrayList filteredList;
    public String firstName;
    public boolean fromReset;
    public HashMap groupMap;
    public ArrayList<Long> handledStreamIds;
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
    public Object /*CHAIN?userId*/ loginProfile;
    public boolean passwordChecked;
    public boolean payPageShowing;
    public boolean paypalInProgress;
    public int paypalOrderId;
    public int paypalProductId;
    public Object pendingPush;
    public List preSearchNumbers;
    public ArrayList presetPhoneList;
    public List privateNumbers;
    public String publicKey;
    public boolean purchaseInProgress;
    public boolean renewInProgress;
    public boolean renewPageShowing;
    public boolean renewPaymentShown;
    public boolean resettingSuperPassword;
    public List searchPhoneList;
    public String secureCookie;
    public String secureCookieParts;
    public int[] selectedPositions;
    public List<CodeBean> sortedList;
    public String superPasswordToken;
    public int unreadCount;
    public boolean uploadCanceled;
    public WallpaperSettings wallpaperSettings;
    public void bindContactsToFriends(ContactList arg) { }
    public Object /*CHAIN?isActive*/ getAccountState() { return null; }
    public FriendList getCachedFriends() { return null; }
    public UsageStats getCallManager() { return null; }
    public PhoneFilterCache getCallSettings() { return null; }
    public Object /*CHAIN?callPageShowing*/ getCallStatus() { return null; }
    public int getContactCount() { return 0; }
    public Object getContacts() { return null; }
    public String getDeletePhoneNumber() { return null; }
    public JucoreAdp.Types.DataStructs.GroupContact getGroupContact(long arg) { return null; }
    public HashMap getGroupContactMap() { return null; }
    public boolean getHasOpenDialog() { return false; }
    public UserProfile getMyProfileForLogin(boolean arg) { return null; }
    public Object /*CHAIN?isCellular*/ getNetworkState() { return null; }
    public ArrayList getPendingChatInfos() { return null; }
    public ArrayList<GroupChatInfo> getPendingMembers() { return null; }
    public ContactList getRecentContacts() { return null; }
    public FriendList getServerFriends() { return null; }
    public String getServerUrl() { return null; }
    public SessionState getSessionState() { return null; }
    public int getTotalFavoriteCount() { return 0; }
    public Object getUsersToAdd() { return null; }
    public boolean hasSuperPassword() { return false; }
    public boolean isActive() { return false; }
    public boolean isLogoutFirst() { return false; }
    public boolean isPrivacyMode() { return false; }
    public boolean needsRelogin() { return false; }
    public void reloadFriends() { }
    public void removeGroupContact(long arg) { }
    public void setContactList(ContactList arg) { }
    public int setDeletePhoneNumber(String arg) { return 0; }
    public void setMainDialogState(String arg0, boolean arg1) { }
    public void setPrivacyMode(boolean arg) { }
    public void setPrivateNumbers(Object arg) { }
    public void setServerUrl(Object arg) { }
}
