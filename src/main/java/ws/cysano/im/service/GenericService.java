package ws.cysano.im.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;

import alerts.GroupNotificationSettings;
import app.alerts.NotifyRule;
import app.alerts.SecuritySettings;
import app.chat.support.ChatGroupNameUtil;
import app.chat.support.ChatNotifier;
import app.circle.FriendList;
import app.core3.AccountDeactivator;
import app.core3.CallInterceptor;
import app.core3.ChatGroupCallback;
import app.core3.ContactsManager;
import app.core3.NetworkManager;
import app.core3.ScreenLockManager;
import core.ServiceComponent;
import app.notify2.NotificationUtil;
import app.push.PushNotifier;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupH;
import app.core2.AppSession;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.ChannelNotificationContext;
import app.util.ChatNotificationUtil;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.solrarex.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.broadcast.AlarmReceiver;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;

public abstract class GenericService extends Service {
    private static final String TAG = "kexin.Service";
    public static ContactsManager serviceHelper = null;
    public Context context;
    public Vibrator vibrator;

    public static NotificationManager notificationManager = null;
    public Notification.Builder notificationBuilder = null;
    public Intent intent = null;

    public ChatGroupCallback chatListener;
    public ServiceComponent serviceComponent;

    public ScreenLockManager coreManager;
    public CallInterceptor holder;

    public InitThread startThread;

    public FriendList friendList = null;

    public AppSession userSession = null;

    public Map unreadCounts = new HashMap<String, Integer>(2);
    public int notificationIdCounter = 2;

    public Map notificationIds = new HashMap<String, Integer>(2);

    public InitThread.StartListener startListener = new InitThread.StartListener() {
        @Override
        public void onHolderStart() {
            CMTracer.info(TAG, "startService startHolder");
            startHolder();
        }
    };

    public final void handleMoveType(final int moveType) {
        AccountDeactivator accountDeactivator = new AccountDeactivator(moveType, context);
        accountDeactivator.deactivateAccount();
    }

    public final void initCore() {
        if (coreManager == null) {
            coreManager = new ScreenLockManager(context);
            serviceHelper = new ContactsManager(context);
            coreManager.registerReceivers();
            serviceHelper.onStart();
        }
    }

    public final void initNotificationManager() {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final String buildNotificationText(int msgType, String textMessage, ChatGroupMessage msg) {
        // types without a matching text keep the message text itself
        String notificationText = textMessage;
        boolean isMonitorOn = AppStateUtil.isAppRunning(context,
                TAG);
        if (msgType == 100
                || msgType == 104
                || msgType == 102
                || msgType == 107) {
            String phoneNumber = PhoneNumberUtil
                    .formatPhoneNumber(msg.kexinId);
            switch (msgType) {
                case 100:
                    notificationText = this.getString(ResourceIds3.newMessageFrom,
                            phoneNumber);
                    break;
                case 102:
                    notificationText = this.getString(ResourceIds3.newType2From,
                            phoneNumber);
                    break;
                case 104:
                    notificationText = this.getString(ResourceIds3.newType18From,
                            phoneNumber);
                    break;
                case 107:
                    notificationText = this.getString(ResourceIds3.newMessageFrom,
                            phoneNumber);
                    break;
            }
            return resolveTitle(isMonitorOn, notificationText);
        }

        long userId = Long.parseLong(msg.kexinId);
        String kexinMeId = ChatGroupNameUtil.getFriendDisplayName(AppSession.getInstance(), userId, msg.chatterName);

        switch (msgType) {
            case 17:
            case 0:
                if (isMonitorOn) {
                    notificationText = getString(ResourceIds3.newMessageFromPrivate,
                            msg.chatterName);
                } else {
                    notificationText = this.getString(ResourceIds3.newMessageFrom,
                            kexinMeId);
                }
                break;
            case 11:
                notificationText = getString(ResourceIds3.newNotice);
                break;
            case 2:
                if (isMonitorOn) {
                    if (msg.requestSaveFlag == 0) {
                        notificationText = getString(ResourceIds3.newType2FromPrivate,
                                msg.chatterName);
                    } else {
                        notificationText = getString(ResourceIds3.newMessageFromPrivate,
                                msg.chatterName);
                    }
                } else {
                    if (msg.requestSaveFlag == 0) {
                        notificationText = this.getString(ResourceIds3.newType2From,
                                kexinMeId);
                    } else {
                        notificationText = getString(ResourceIds3.newMessageFromPrivate,
                                msg.chatterName);
                    }
                }
                break;
            case 3:
                if (isMonitorOn) {
                    notificationText = getString(ResourceIds3.newType3FromPrivate,
                            msg.chatterName);
                } else {
                    notificationText = this.getString(ResourceIds3.newType3From,
                            kexinMeId);
                }
                break;
            case 4:
                if (isMonitorOn) {
                    notificationText = getString(ResourceIds3.newType4FromPrivate,
                            msg.chatterName);
                } else {
                    notificationText = this.getString(ResourceIds3.newType4From,
                            kexinMeId);
                }
                break;
            case 5:
                if (isMonitorOn) {
                    notificationText = getString(ResourceIds3.newType5FromPrivate,
                            msg.chatterName);
                } else {
                    notificationText = this.getString(ResourceIds3.newType5From,
                            kexinMeId);
                }
                break;
            case 6:
                if (isMonitorOn) {
                    notificationText = getString(ResourceIds3.newType6FromPrivate,
                            msg.chatterName);
                } else {
                    notificationText = this.getString(ResourceIds3.newType6From,
                            kexinMeId);
                }
                break;
            case 18:
                if (isMonitorOn) {
                    notificationText = getString(ResourceIds3.newType18FromPrivate,
                            msg.chatterName);
                } else {
                    notificationText = this.getString(ResourceIds3.newType18From,
                            kexinMeId);
                }
                break;
            case 60:
                if (isMonitorOn) {
                    notificationText = getString(ResourceIds3.newType60FromPrivate,
                            msg.chatterName);
                } else {
                    notificationText = this.getString(ResourceIds3.newType60From,
                            kexinMeId);
                }
                break;
            case 1101:
            case 1102:
            case 1103:
            case 1104:
                notificationText = getString(ResourceIds3.newNotice);
                break;

            case 61:
                if (isMonitorOn) {
                    notificationText = getString(ResourceIds3.newType61FromPrivate,
                            msg.chatterName);
                } else {
                    notificationText = this.getString(ResourceIds3.newType61From,
                            kexinMeId);
                }
                break;
        }
        return resolveTitle(isMonitorOn, notificationText);

    }

    public final String buildTickerText(int msgType, String textMessage, ChatGroupMessage msg,
                                   int groupType, boolean isPrivate, String groupId, String ownerId) {
        NotifyRule info = NotificationUtil.getNotificationInfo(
                msg.chatterName, groupId, groupType, ownerId);
        // default
        if (info == null) {
            String notificationText = buildNotificationText(msgType,
                    textMessage, msg);
            return PushNotifier.safeString(context, notificationText);
        } else {
            if (groupType == 0) {
                if (info.tickerText != null
                        && !"default".equals(info.tickerText)) {
                    return PushNotifier.safeString(context, info.tickerText);
                } else {
                    String notificationText = buildNotificationText(msgType,
                            textMessage, msg);
                    return PushNotifier.safeString(context, notificationText);
                }
            } else if ((1 == groupType)
                    || (2 == groupType)
                    || (3 == groupType)) {
                if (info.groupTickerText != null
                        && !"default".equals(info.groupTickerText)) {
                    return PushNotifier.safeString(context, info.groupTickerText);
                } else {
                    String notificationText = buildNotificationText(msgType,
                            textMessage, msg);
                    return PushNotifier.safeString(context, notificationText);
                }
            } else if (10 == groupType) {
                if (info.tickerText != null
                        && !"default".equals(info.tickerText)) {
                    return PushNotifier.safeString(context, info.tickerText);
                } else {
                    String notificationText = buildNotificationText(msgType,
                            textMessage, msg);
                    return PushNotifier.safeString(context, notificationText);
                }
            } else {
                String notificationText = buildNotificationText(msgType,
                        textMessage, msg);
                return PushNotifier.safeString(context, notificationText);
            }
        }
    }

    // Debug
    public void logInfo(String info) {
        CMTracer.error("kexin.Service", info);
    }

    public void logDebug(String message) {
        CMTracer.info("kexin.Service", message);
    }

    public void showNotification(ChatGroupMessage msg, boolean isCallbackObserver, ChatGroup chatGroup, DownloadAdapter adapter, IncomingMessage incomeMessage) {
        String textMessage = msg.message;
        long msgId = msg.jucoreMsgId;

        String groupId = chatGroup.groupId;
        String groupName = chatGroup.groupName;
        String groupOwnerId = chatGroup.groupOwnerId;
        int chatGroupId = chatGroup.id;

        int groupType = chatGroup.groupType;

        ChatNotifier chatNoticeSrv = new ChatNotifier();
        if (isCallbackObserver) {
            if (16L != incomeMessage.msgFlag) {
                chatNoticeSrv.notifyGroupMessage(this, msg, chatGroup,
                        groupType);
            } else {
                CMTracer.info(TAG, "Offline msg . no sound. msgId = " + msgId);
            }
            if (msg.messageType == 0
                    || 17 == msg.messageType
                    || 6 == msg.messageType)
            {
               if (AppStateUtil.isKeyguardLocked(this.context)) {
                    CMTracer.info(TAG, "in system lock . msgId = " + msgId);

                }
            }
            if (null != chatListener) {
                if (100 == msg.messageType)
                {
                    chatListener.shouldDeliver(chatGroup, msg);
                } else
                {
                    chatListener.onFileDownload(groupName, textMessage, msgId, chatGroup.groupType,
                            chatGroup.authorityId, adapter, msg);
                }
            }


        } else {
            if (18 == msg.messageType && adapter != null) {
                adapter.addVoiceTaskToDownloadTaskOnReceive();
            }

            if (groupType == 0)
            {
                userSession = AppSession.getInstance();
                if (null == userSession) {
                    return;
                }
                friendList = userSession.getOwnedFriends();
                if (friendList == null) {
                    return;
                }
                Friend friend = friendList.getByUserId(Long.parseLong(groupId));
                if (friend != null) {
                    friend.unReadMsg++;
                }
            }

            boolean isSystemLockScreen = AppStateUtil.isLockScreenShown();

            boolean hasMonitor = AppStateUtil.isRssActivityOnTop(context)
                    || AppStateUtil.isLockoutOnTop(context);

            boolean isProtected = false;
            isProtected = AppStateUtil.isAppRunning(this.context,
                    TAG);

            if (16L != incomeMessage.msgFlag) {
                ChatNotificationUtil.vibrateForMessage(this,
                        msg, chatGroup, groupType);
            } else {
                CMTracer.info(TAG, "offline msg . no vibrate . msgId = " + msgId);
            }

            if (isProtected) {
                String privateUser = "";
                if (groupType == 0) {
                    privateUser = msg.chatterName;
                } else {
                    privateUser = "" + Math.abs((int) Long.parseLong(chatGroup.groupId));
                }
                int msgType = msg.messageType;
                boolean isDuplicate = (18 == msgType || msgType == 0)
                        && PushNotifier.isDuplicatePush(msg.messageType + "", privateUser);
                if (!isDuplicate) {
                    if (!showPrivateNotification(privateUser, groupName, msg,
                            groupType, groupOwnerId, chatGroupId, groupId,
                            chatNoticeSrv, msg.kexinId, incomeMessage)) {
                        CMTracer.info(TAG,
                                "abort showNotification, off personal notification");
                        return;
                    }
                    if (!notificationIds.containsKey(privateUser)) {
                        ++notificationIdCounter;
                        notificationIds.put(privateUser,
                                Integer.valueOf(notificationIdCounter));
                    }
                    if (notificationManager != null) {
                        notificationManager.cancel(Integer
                                .parseInt(privateUser));
                        notificationManager.notify(
                                Integer.parseInt(privateUser),
                                notificationBuilder.getNotification());
                    }
                }

            } else {
                if (!isSystemLockScreen && (!PackageUtil.isExCmnApp(this.context) || !hasMonitor)) {
                    String userInList = "";
                    if (groupType == 0) {
                        userInList = msg.chatterName;
                    } else {
                        userInList = ""
                                + Math.abs((int) Long
                                .parseLong(chatGroup.groupId));
                    }
                    if (!showChatNotification(userInList, groupName, msg,
                            groupType, groupOwnerId, chatGroupId, groupId,
                            chatNoticeSrv, msg.kexinId, incomeMessage)) {
                        CMTracer.info(TAG,
                                "abort showNotification, off personal notification");
                        return;
                    }
                    if (!notificationIds.containsKey(userInList)) {
                        ++notificationIdCounter;
                        notificationIds.put(userInList,
                                Integer.valueOf(notificationIdCounter));
                    }
                    if (notificationManager != null) {
                        notificationManager.cancel(Integer
                                .parseInt(userInList));
                        notificationManager.notify(
                                Integer.parseInt(userInList),
                                notificationBuilder.getNotification());
                    }
                }
            }
        }
    }

    public final String resolveTitle(boolean isMonitorOn, String notificationText) {
        String escapeText = notificationText;
        if (PackageUtil.isExCmnApp(context) && isMonitorOn) {
            escapeText = context.getString(ResourceIds3.hiddenModeText);
        }
        return escapeText;
    }

    public final void startHolder() {
        if (holder == null) {
            holder = new CallInterceptor(context);
            holder.startListening();
        } else {
            CMTracer.info(TAG, "Holder have started");
        }
    }

    public void removeUnreadCount(String sessionId) {
        unreadCounts.remove(sessionId);
    }

    public final boolean showPrivateNotification(String sessionUserId,
                                            String groupName, ChatGroupMessage msg, int groupType,
                                            String groupOwnerId, int chatGroupId, String groupId,
                                            ChatNotifier chatNoticeSrv, String smsKexinId, IncomingMessage incomeMessage) {

        String textMessage = msg.message;
        int msgType = msg.messageType;

        // Check whether notification is blocked
        boolean isBlocked = NotificationUtil.isNotificationBlocked(msg, groupType, groupId, groupOwnerId);
        if (isBlocked) {
            // if return, notification will shutdown.
            return false;
        }

        String tickerText = this.buildTickerText(msgType, textMessage, msg,
                groupType, true, groupId, groupOwnerId);
        if (tickerText == null) {
            return false;
        }
        // hide mode
        boolean isExCmnApp = SecuritySettings.isHideModeEnabled(context);
        buildNotification(tickerText, isExCmnApp);
        intent = new Intent(this, EmptyActivity.class);
        Uri dataUri = Uri.parse(sessionUserId);
        intent.setData(dataUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PhoneUtils.getActivityPendingIntent(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (chatNoticeSrv.shouldNotify(msg, groupId, groupOwnerId,
                groupType)) {
            if (16L != incomeMessage.msgFlag) {
                CMTracer.info("Notification Sound", "msgId = " + msg.jucoreMsgId);
                GroupNotificationSettings nu = new GroupNotificationSettings();
                NotifyRule senderInfo;
                senderInfo = nu.getGroupNotificationSettings(
                        msg, groupType, groupOwnerId, groupId);
                if (1 == groupType
                        || 2 == groupType
                        || 3 == groupType) {
                    if (senderInfo != null) {
                        if (senderInfo.groupSoundId != 0) {
                            Uri uri = PushNotifier.getSoundUriById(context, senderInfo.groupSoundId);
                            notificationBuilder.setSound(uri);
                        }
                    }
                } else {
                    if (senderInfo != null) {
                        if (senderInfo.soundId != 0) {
                            Uri uri = PushNotifier.getSoundUriById(context, senderInfo.soundId);
                            notificationBuilder.setSound(uri);
                        }
                    }
                }
            }
        }
        setNotificationContent(tickerText, isExCmnApp, contentIntent);
        notificationBuilder.setAutoCancel(true);
        return true;
    }

    public final boolean showChatNotification(String sessionUserId,
                                         String groupName,
                                         ChatGroupMessage msg,
                                         int groupType,
                                         String groupOwnerId,
                                         int chatGroupId,
                                         String groupId,
                                         ChatNotifier chatNoticeSrv,
                                         String smsKexinId,
                                         IncomingMessage incomeMessage) {
        String textMessage = msg.message;
        int msgType = msg.messageType;

        int notCounter = 0;
        Integer storedCount;
        if (unreadCounts.containsKey(smsKexinId)) {
            storedCount = (Integer) unreadCounts.get(smsKexinId);
            notCounter = storedCount.intValue();
        }
        notCounter++;

        unreadCounts.put(smsKexinId, Integer.valueOf(notCounter));
        // Check whether notification is blocked
        boolean isBlocked = NotificationUtil.isNotificationBlocked(msg, groupType, groupId, groupOwnerId);
        if (isBlocked) {
            // if return, notification will shutdown.
            return false;
        }

        String tickerText = buildTickerText(msgType, textMessage, msg,
                groupType, false, groupId, groupOwnerId);
        if (tickerText == null) {
            return false;
        }

        // hide mode
        boolean isExCmnApp = SecuritySettings.isHideModeEnabled(context);
        buildNotification(tickerText, isExCmnApp);
        intent = new Intent(this, ChatListViewActivity.class);
        Uri dataUri = Uri.parse(sessionUserId);
        intent.setData(dataUri);

        intent.putExtra("from", false);
        intent.putExtra("groupType", groupType);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupOwnerId", Long.parseLong(groupOwnerId));
        intent.putExtra("chatGroupId", chatGroupId);

        if (10 == groupType) {
            intent.putExtra("myBriveTo", Long.parseLong(groupOwnerId));
        }

        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PhoneUtils.getActivityPendingIntent(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (chatNoticeSrv.shouldNotify(msg, groupId, groupOwnerId,
                groupType)) {
            if (16L != incomeMessage.msgFlag) {
                CMTracer.info("Notification Sound", "msgId = " + msg.jucoreMsgId);
                notificationBuilder.setSound(Uri.parse("android.resource://"
                        + this.getPackageName() + "/" + ResourceIdsGroupH.notificationSound));
            }
        }
        setNotificationContent(tickerText, isExCmnApp, contentIntent);
        notificationBuilder.setAutoCancel(true);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        CMTracer.info(TAG, "called onBind()");
        PackageUtil.canStart(this);
        return null;
    }

    @Override
    public void onCreate() {
        CMTracer.info(TAG, "called onCreate()");
        super.onCreate();
        context = this.getApplicationContext();
        startThread = new InitThread(context, startListener);
        startThread.start();
        // connectivity changes reach NetworkManager while the service lives (onDestroy unregisters)
        NetworkManager.setContext(context);
        NetworkManager.registerReceiver();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initNotificationManager();
    }

    @Override
    public void onDestroy() {
        CMTracer.info(TAG, "called onDestroy()");
        boolean canStart = PackageUtil.canStart(this);
        if (!canStart) {
            return;
        }
        if (coreManager != null) {
            coreManager.unregisterReceivers();
        }
        if (holder != null) {
            holder.stopListening();
        }
        if (serviceHelper != null) {
            serviceHelper.onStop();
        }

        NetworkManager.unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        CMTracer.info(TAG, "called onRebind()");
        if (!PackageUtil.canStart(this)) {
            return;
        }
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        CMTracer.info(TAG, "called onStart with startId:" + startId);
        if (!PackageUtil.canStart(this)) {
            return;
        }
        super.onStart(intent, startId);
        if (intent == null) {
            return;
        }
        AlarmReceiver.startAlarm(this);
        int startType = -1;
        String startReason = intent.getStringExtra("startReason");
        if (StringHelper.isEmpty(startReason)) {
            CMTracer.info(TAG, "called onStart() from activies.");
        } else {
            if (startReason.equals("startOnBootCompleted")) {
                initCore();
                CMTracer.info(TAG, "called onStart() on Constants.START_ON_BOOT");
                return;
            } else if (startReason.equals("startOnDefender")) {
                CMTracer.info(TAG, "called onStart() on Constants.START_ON_DEFENDER");
                return;
            }
        }

        startType = intent.getIntExtra("service_access",
                -1);

        if (startType == 1) {
            if (AppStateUtil.isEmulator() == true) {
                CMTracer.info("KexinService---OnStart", "-------------是模拟器启动---------ACCESS_LHC");
                Thread initThread = new Thread() {
                    @Override
                    public void run() {
                        initCore();
                    }
                };
                initThread.start();
            } else {
                CMTracer.info("KexinService---OnStart", "-------------是手机启动---------ACCESS_LHC");
                initCore();

            }

        } else if (startType == 2) {
            int moveType = intent.getIntExtra("moveType", 0);
            handleMoveType(moveType);
        } else if (startType == 3) {
            startHolder();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CMTracer.info(TAG, "called onUnbind()");
        final boolean startEnable = PackageUtil.canStart(this);
        if (!startEnable) {
            return super.onUnbind(intent);
        }
        return super.onUnbind(intent);
    }

    public final void buildNotification(String tickerText, boolean isExCmnApp) {
        if (isExCmnApp) {
            notificationBuilder = new ChannelNotificationContext(context).getBuilder()
                    .setSmallIcon(ResourceIds.hiddenModeIcon)
                    .setTicker(tickerText)
                    .setWhen(System.currentTimeMillis());
        } else {
            notificationBuilder = new ChannelNotificationContext(context).getBuilder()
                    .setSmallIcon(ResourceIds.notificationIcon)
                    .setTicker(tickerText)
                    .setWhen(System.currentTimeMillis());
        }
    }

    public final void setNotificationContent(String tickerText, boolean isExCmnApp, PendingIntent action) {
        if (isExCmnApp) {
            notificationBuilder.setContentTitle(null)
                    .setContentText(tickerText)
                    .setContentIntent(action);
        } else {
            notificationBuilder.setContentTitle(context.getString(ResourceIds3.notificationTitle))
                    .setContentText(tickerText)
                    .setContentIntent(action);
        }
    }

}
