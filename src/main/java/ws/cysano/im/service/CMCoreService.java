/*
 * Runs as a bound Android service that starts the chat client connection and turns its callbacks
 * into notifications, call screens and refreshes of bound screens, and drives cloud backup and
 * restore of the app's databases and media. A backup first snapshots kexin.db into a work folder
 * on ManualBackupThread and builds the file lists. A pool-based chain then uploads currentList and
 * the swapped-in messageList, and CloudUploadThread ends with the kexin, BCL and BTL archives.
 * Restore mirrors this with DownloadThread, a one-at-a-time download chain and RestoreThread's
 * merge, while worker threads post to eventHandler, whose cases run on the main thread, and
 * progress reaches the UI through uiHandler. uploadState and msgBackupState are saved in settings
 * and restoreState in the work copy of kexin.db, so initState can resume an interrupted job and
 * the busy checks keep jobs from overlapping.
 */
package ws.cysano.im.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.alerts.NotificationUtil;
import app.alerts.NotifyRule;
import app.alerts.SecuritySettings;

import app.analytics.Analytics;

import app.applock.AppLockManager;

import app.backup.model.BackupContent;
import model.BackupRecord;
import app.backup.BcbManager;
import app.backup.BcbRecord;

import msg.cache.MsgCache;

import app.calls.CallRecord;

import app.backup2.ChatGroupLoader;

import app.cloud.CloudBackUpThreadPool;
import app.cloud.CloudMsgUploadManager;
import app.cloud.CloudRestoreThreadPool;
import app.cloud.MsgDeleteManager;

import app.chat.media.BatchSyncHelper;
import app.chat.media.ChatSyncHelper;
import app.chat.media.MediaFileSync;
import app.chat.media.MediaFileSync2;
import app.chat.media.MsgCloudRestoreUtils;
import app.chat.media.PhotoCloudSync;
import app.chat.media.PictureCloudManager;
import app.chat.media.SyveViaSync;
import cloudsync.RestoreFinisher;
import app.chat.media.StatusSyncHelper;
import cloudsync.VaultDbBackup;
import app.chat.media.VideoCloudManager;

import app.config.AppPaths;
import app.config.FilePaths;

import app.contact.Contact;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;

import app.core2.AppSession;
import app.core2.Heartbeat;
import core.FriendSync;

import crypto.CryptoUtil;

import app.db2.KexinUserDao;
import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import app.db2.SettingDao;
import app.db2.AppPreferences;

import app.db2.DatabaseManager;
import database.DatabaseNames;
import database.DbMerger;

import app.core3.BroadcastActions;
import events.CallMonitor;
import app.core3.ChatGroupCallback;
import app.core3.IncomingMessageHandler;
import app.core3.MessageListListener;

import app.circle.FriendDbList;
import app.circle.FriendList;

import app.guide2.GuideManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jucore.ServiceHandler;

import app.transfer.MessageSender;

import app.chat.store.DownloadTask;

import notice.BackupNotifier;

import app.profile.UserProfile;

import app.product.PremiumPlanUtil;

import app.push.PushNotifier;
import app.push.PushTokenManager;

import reminder.BackupReminder;

import res.Drawables;
import resources.Strings;

import store.CloudCacheManager;
import app.database.ExternalMsgDbOperation;
import app.database.SettingTableOperation;

import app.storage2.CloudDownloadThread;
import transfer.CloudUtils;

import app.util.AppLauncher;
import app.util.AppStateUtil;
import app.util.ChannelNotificationContext;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.solrarex.PhoneNumberUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.VibrationUtil;
import app.util.ZipUtil;

import app.backup3.BackupContentStore;
import app.backup3.BackupTaskDao;
import app.backup3.CloudVaultSettings;
import app.backup3.MsgCloudDBTableOperation;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;
import ws.cysano.im.ui.cloud.CloudExceptionDialogActivity;
import ws.cysano.im.ui.login_registe.AdActivity;

public class CMCoreService extends GenericService {
    public static String logTag = "CMCoreService";

    /**
     * Data-string tags of the screens currently bound, added in onBind and onRebind and removed in
     * onUnbind. "MessagesActivityClass" stands for the message list; any other tag except the
     * cloud one stands for an open chat, such as a group id or a sender id written as decimal
     * text. The set is static, so every instance of the service shares it.
     */
    public static HashSet activeBinderTags = new HashSet<>();

    /**
     * Filled in onCreate from getPackageName and empty until then.
     */
    public static String packageName = "";

    public static String lastInput = "";

    public ActivityManager activityManager;

    /**
     * Handler used to report cloud progress to the UI
     */
    public Handler uiHandler;

    /**
     * Flags that make registerReceivers and unregisterReceivers act once per receiver;
     * registerReceivers runs from onCreate and again for some onStart reasons.
     */
    public boolean screenReceiverRegistered;

    public boolean exceptionReceiverRegistered;

    /**
     * Created and started by registerJucoreCallbacks on the connecting thread; it is handed the
     * callback object that routes chat events into this service.
     */
    public ServiceHandler jucoreClient;

    public String cachedPath = null;

    public String cachedText = "";

    public String deviceSerialNumber = "";

    public Thread connectingThread = null;

    /**
     * Returned by onBind for chat tags; chat screens set or remove the chat listener through it.
     */
    public final IBinder notifierBinder = new NotifierBinder();

    /**
     * Returned by onBind for the message list tag.
     */
    public final IBinder messageListBinder = new MessageListBinder();
    /**
     * Set through MessageListBinder and refreshed by several callbacks while the message list tag
     * is bound; stays null until a screen sets it.
     */
    public MessageListListener mediaHolder;

    public Thread workerThread = null;

    public boolean pendingFlag = false;

    public boolean isRunning = false;

    public AppLockManager pendingAction = null;

    public boolean isPaused = false;

    /**
     * Kept current by ScreenStateReceiver.
     */
    public boolean isScreenOff = false;

    public ScreenStateReceiver screenReceiver = new ScreenStateReceiver();

    public boolean isBound = false;

    public LocalBinder localBinder = new LocalBinder();

    /**
     * True for an automatic restore. It picks which setting keys hold restore state and start
     * time, lifts the network rule in startDownloadAt, and enables the message-database part of
     * the merge.
     */
    public boolean isAutoRestore = false;

    /**
     * Row id of the backup record from createBackupRecord. setBackupState writes status to this
     * row, and the reset methods put it back to 0.
     */
    public int vaultId = 0;

    /**
     * Bytes of the current job; dealtSize below is the bytes done, added to by calcUploadSize and
     * calcDownloadSize and replaced by updateUploadProgress and updateDownloadProgress.
     */
    public long totalSize = 0L;

    public long dealtSize = 0L;

    /**
     * Paths are built by plain concatenation with file names, so each of these three directories
     * must end with a separator; initState adds one to databaseDir.
     */
    public String databaseDir = "";

    public String workDir = "";

    public String msgWorkDir = "";

    /**
     * The list the upload or download chain walks by index. In a full backup it holds the normal
     * files and is swapped for messageList by finishUploadSwap; restore loads the download list
     * into it. AppSession.currentList is set to the same object after each swap or reload.
     */
    public BcbManager currentList = null;

    /**
     * 0 idle, 1 building the backup, 2 uploading files, 3 uploading the kexin and BCL archives, 4
     * uploading BTL, 5 finished, 6 paused, 7 cancelled or failed. setBackupState stores 5 and 7 as
     * 0.
     */
    public int uploadState = 0;

    /**
     * 0 idle, 1 downloading the BTL archive, 2 the BCL archive, 4 downloading files, 5 merging, 6
     * done, 8 paused, 9 cancelled. setRestoreStateDb stores it in the work copy of kexin.db.
     */
    public int restoreState = 0;

    /**
     * Message files (record type 10) of a full backup, loaded by loadMsgList and uploaded after
     * the normal files.
     */
    public BcbManager messageList = null;

    /**
     * Together with previousVaultId below, holds the normal list and its record id while
     * finishUploadSwap has messageList in currentList; case 104 swaps them back.
     */
    public BcbManager previousList = null;

    public int previousVaultId = 0;

    /**
     * 0 for an automatic backup, 1 for a manual one, persisted through setBackupMode.
     * sendProgressBroadcast stays silent while it is 0.
     */
    public int backupMode = 0;

    public HashMap pendingMap = new HashMap<>();

    /**
     * Built with no Looper argument, so it uses the looper of the thread that creates the service,
     * the main thread. Each case runs there one at a time, whichever worker posted it. 1xx codes
     * carry upload events, 2xx download events, and 3xx restart a step on the main thread. In
     * results, arg1 is a list index, arg2 a result or retry key, and obj the completed flag.
     */
    public Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // A normal-file upload from CloudBackUpThreadPool has ended. The UI hears 313 and
                // the pool slot is released before anything else, since this task is over whatever
                // its result.
                case 101: {
                    int index = message.arg1;
                    boolean completed = (Boolean) message.obj;
                    int result = message.arg2;
                    postWhatDup(313);
                    CloudBackUpThreadPool.getInstance().releaseSlot();
                    CMTracer.info(logTag, "S3CloudUploadResult  completed handler :" + completed + ", index" + index);
                    // A completed upload with result -1 adds nothing to the progress; any other
                    // completed result adds the file's size to dealtSize.
                    if (completed) {
                        if (result != -1) {
                            updateUploadProgress(currentList.get(index), dealtSize, totalSize);
                        }
                    } else {
                        // A failure only raises the pool's pending flag and the chain still moves
                        // on; the failed files are taken up again later through checkUploadEnd or
                        // uploadFailedFileAgain.
                        CloudBackUpThreadPool.getInstance().setHasPending(true);
                        CMTracer.info(logTag, "Upload failed. index next = " + CloudBackUpThreadPool.getInstance().nextIndex);
                    }
                    // While paused the chain stops here; handleCloudAction's resume restarts it
                    // from the pool's nextIndex.
                    if (AppSession.getInstance().isUploadPaused) {
                        return;
                    }
                    // Several uploads run at once, so the next index comes from the pool rather
                    // than index + 1. Past the end of the list only the task that finds the pool
                    // idle moves on; the others just log.
                    int nextIndex = CloudBackUpThreadPool.getInstance().nextIndex;
                    if (nextIndex >= currentList.size()) {
                        if (CloudBackUpThreadPool.getInstance().isIdle()) {
                            // In a full backup, message files still waiting are swapped in now;
                            // otherwise failures are checked and the database archives go next.
                            if (messageList != null && messageList.size() > 0) {
                                finishUploadSwap();
                                return;
                            }
                            checkUploadEnd();
                            return;
                        }
                        CMTracer.info(logTag, "All normal file is in thread pool.exist other alive thread = "
                                + CloudBackUpThreadPool.getInstance().getRunningCount());
                        return;
                    }
                    startUploadBcl(nextIndex);
                    return;
                }
                // obj is the backup's duration from uploadBtlToCloud: the record's end time minus
                // its start time.
                case 102:
                    finishBackup((Long) message.obj);
                    return;
                // A message-file upload has ended. The flow matches 101 but with no 313 notice.
                // The end of the list leads to the MSGCloud.db upload, or to dialog 9 when any
                // message file failed.
                case 103: {
                    int index = message.arg1;
                    boolean completed = (Boolean) message.obj;
                    int result = message.arg2;
                    CloudBackUpThreadPool.getInstance().releaseSlot();
                    if (completed) {
                        if (result != -1) {
                            updateUploadProgress(currentList.get(index), dealtSize, totalSize);
                        }
                    } else {
                        CloudBackUpThreadPool.getInstance().setHasPendingMsg(true);
                        CMTracer.info(logTag, "Upload msg file failed .next index = " + CloudBackUpThreadPool.getInstance().nextIndex);
                    }
                    if (AppSession.getInstance().isUploadPaused) {
                        return;
                    }
                    int nextIndex = CloudBackUpThreadPool.getInstance().nextIndex;
                    if (nextIndex >= currentList.size()) {
                        if (CloudBackUpThreadPool.getInstance().isIdle()) {
                            if (CloudBackUpThreadPool.getInstance().getHasPendingMsg()) {
                                sendCloudEvent(9, 0, 0);
                                return;
                            }
                            startMsgDbUpload(CMCoreService.this);
                            return;
                        }
                        CMTracer.info(logTag, "All msg file is in thread pool .exist other alive thread = "
                                + CloudBackUpThreadPool.getInstance().getRunningCount());
                        return;
                    }
                    startUploadMsg(nextIndex);
                    return;
                }
                case 104: {
                    // The normal-file failure flag is read before releaseIdleSlot resets state
                    // through resetBackupState, and it is set again after the swap back so
                    // checkUploadEnd still sees it.
                    boolean normalFailed = CloudBackUpThreadPool.getInstance().getHasPending();
                    // releaseIdleSlot runs while msgUploadMode is still 1, so resetBackupState
                    // keeps totalSize and dealtSize for the rest of the backup. With msgUploadMode
                    // 0, in a message-only backup from requestBackup, nothing more happens.
                    releaseIdleSlot();
                    if (msgUploadMode == 1) {
                        // message files are done, switch back to the normal file list
                        msgUploadMode = 0;
                        vaultId = previousVaultId;
                        currentList = previousList;
                        AppSession.getInstance().currentList = currentList;
                        if (normalFailed) {
                            CloudBackUpThreadPool.getInstance().setHasPending(true);
                        }
                        checkUploadEnd();
                    }
                    return;
                }
                // 105 and 205 come when userStatus is not 2 during upload or download;
                // sendCloudEvent either shows dialog 1 or 4 or restarts the step.
                case 105:
                    sendCloudEvent(1, 0, 0);
                    return;
                // sendCloudEvent(6) restarts the message uploads at index 0 directly.
                case 106:
                    sendCloudEvent(6, 0, 0);
                    return;
                // A file download has ended. Restore goes strictly one file at a time:
                // processNextRestore always takes index + 1.
                case 201: {
                    boolean completed = (Boolean) message.obj;
                    int index = message.arg1;
                    int result = message.arg2;
                    postWhatDup(314);
                    CloudRestoreThreadPool.getInstance().releaseSlot();
                    if (completed) {
                        if (result != -1) {
                            updateDownloadProgress(currentList.get(index), dealtSize, totalSize);
                        }
                    } else {
                        CloudRestoreThreadPool.getInstance().setHasPending(true);
                    }
                    if (AppSession.getInstance().isDownloadPaused) {
                        return;
                    }
                    // A success, or any result in an automatic restore, moves on to the next
                    // index. A failed manual download moves on too, unless the list has been
                    // emptied meanwhile.
                    if (completed) {
                        processNextRestore(index);
                        return;
                    }
                    if (isAutoRestore) {
                        processNextRestore(index);
                        return;
                    }
                    if (currentList.size() == 0) {
                        return;
                    }
                    processNextRestore(index);
                    return;
                }
                // All files are down: the download list is reloaded from the work copy, progress
                // is recounted from zero, and RestoreThread merges.
                case 202:
                    saveDownloadList();
                    dealtSize = 0L;
                    totalSize = calcDownloadSize(currentList);
                    new RestoreThread(CMCoreService.this).start();
                    return;
                // Result from a CloudDownloadThread chain started by startUploadingAt, with arg2
                // as the retry key. A success resets that key's count and starts the next index;
                // past the end, 204 clears the work folder.
                case 203: {
                    int index = message.arg1;
                    boolean done = (Boolean) message.obj;
                    int retryKey = message.arg2;
                    if (done) {
                        resetRetry(retryKey);
                        int nextIndex = index + 1;
                        if (nextIndex >= currentList.size()) {
                            sendEmptyMessage(204);
                            return;
                        }
                        startUploadingAt(nextIndex);
                        return;
                    }
                    // incrementRetry returns the new count, so the first and second failures for a
                    // key run startUploadBcl(index) again. The third goes to canRetryUpload and
                    // posts nothing more.
                    if (incrementRetry(retryKey) < 3) {
                        startUploadBcl(index);
                        return;
                    }
                    canRetryUpload();
                    return;
                }
                // 204 posts 311, which clears the work folder on a later turn.
                case 204:
                    handleCancelEvent(CMCoreService.this);
                    return;
                case 205:
                    sendCloudEvent(4, 0, 0);
                    return;
                // arg1 is passed on as the minimum space shown by dialog 5.
                case 207:
                    sendCloudEvent(5, message.arg1, 0);
                    return;
                // The BTL or BCL archive failed three times in DownloadThread: restore drops to
                // idle and the UI hears 208.
                case 301:
                    restoreState = 0;
                    setRestoreStateDb(0);
                    sendStateMessage(208, 0, 0, 0L, 0L, 0L);
                    return;
                // 303 restarts the kexin, BCL and BTL archive uploads after uploadBclToCloud or
                // uploadBtlToCloud gave up.
                case 303:
                    startBclBtlUpload(CMCoreService.this);
                    return;
                // Posted by runManualBackup once both lists are built.
                case 304:
                    startBclUpload(CMCoreService.this, backupMode);
                    return;
                // 305 comes from handleDownloadFinish and 306 from runRestoreCycle.
                case 305:
                    prepareDataRestore(CMCoreService.this);
                    return;
                case 306:
                    finishRestore(CMCoreService.this);
                    return;
                // 307 comes from CloudTaskThread once the message list is loaded; 308 restarts the
                // MSGCloud.db upload thread after three failed tries.
                case 307:
                    startMsgUploadFirst(CMCoreService.this, msgUploadMode);
                    return;
                case 308:
                    startMsgDbUploadThread(CMCoreService.this);
                    return;
                case 310:
                    startUploadMsgIndex();
                    return;
                case 311:
                    onCleanupDone();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Receives the app's cloud-exception action and passes its extras to handleCloudAction;
     * registerReceivers registers it not exported.
     */
    public final BroadcastReceiver cloudExceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(intent.getAction())) {
                handleCloudAction(intent.getExtras());
            }
        }
    };

    public Handler idleHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
        }
    };

    /**
     * 0 idle, 1 loading the message list, 2 uploading message files, 4 uploading MSGCloud.db, 5
     * paused, 6 cancelled, 7 releasing. setMsgState persists it, and resumeByPhase treats 3 like 2
     * and 5.
     */
    public int msgBackupState = 0;

    // 1 while the message file list is being uploaded
    public int msgUploadMode = 0;

    /**
     * Failure counts per retry key, the arg2 of message 203, kept by incrementRetry and
     * resetRetry.
     */
    public HashMap retryCounts = new HashMap<>();

    /**
     * Wipes every trace of backup and restore. Both directions are paused; the three persisted
     * states, backup mode and both start times go to 0; backup tables and BCL rows are cleared;
     * the work and message folders are deleted. The UI hears 312 at the end.
     */
    public void resetAllState() {
        AppSession.getInstance().currentList.clear();
        AppSession.getInstance().largeFileIndex = -1;
        vaultId = 0;
        totalSize = 0L;
        dealtSize = 0L;
        pendingMap.clear();
        AppSession.getInstance().isUploadPaused = true;
        AppSession.getInstance().isDownloadPaused = true;
        uploadState = 0;
        SettingDao.saveIntSetting(AppPreferences.uploadStateKey, 0, this);
        restoreState = 0;
        SettingDao.saveIntSetting(AppPreferences.restoreStateKey, 0, this);
        msgBackupState = 0;
        SettingDao.saveIntSetting(AppPreferences.msgBackupStateKey, 0, this);
        backupMode = 0;
        SettingDao.saveIntSetting(AppPreferences.backupTypeKey, 0, this);
        SettingDao.saveLongSetting(AppPreferences.autoRestoreStartTimeKey, 0L, this);
        SettingDao.saveLongSetting(AppPreferences.restoreStartTimeKey, 0L, this);
        AlbumDataTable.resetBackupState(this);
        BackupContentStore.clearAll(this);
        BackupTaskDao.clearAll(this);
        PhoneUtils.deleteFolder(workDir);
        MsgCloudDBTableOperation.clearBcl();
        ChatGroupMessageTable.resetBlockAndModifyStatus();
        FileUtils.deleteRecursive(new File(AppPaths.MSG_CLOUD_DIR));
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(312);
        }
    }

    /**
     * Runs on ManualBackupThread after startAutoBackup set uploadState to 1. It snapshots the live
     * kexin.db, creates the backup record, lets each module write its rows for that record, then
     * loads both lists and posts 304 so uploads start on the main thread. A cancel makes the
     * modules skip their work, but 304 is still posted.
     */
    public boolean runManualBackup(Context context, int mode) {
        PhoneUtils.ensureDirectory(workDir);
        String sourcePath = databaseDir + "kexin.db";
        String workPath = workDir + "kexin.db";
        // Without a snapshot nothing can be backed up, so cleanupAfterBackupFail marks the backup
        // failed and resets it.
        if (!copyLiveDb(sourcePath, workPath)) {
            CMTracer.info(logTag, "kexin.db copy fail ,return default ui");
            cleanupAfterBackupFail();
            return false;
        }
        AppSession.getInstance().isUploadPaused = false;
        // Call arguments are evaluated first, so vaultId holds the new record id before
        // backupMainDb runs, and every later step reads that id.
        backupMainDb(context, sourcePath, workPath, mode, vaultId = createBackupRecord(mode));
        backupVaultData(context, sourcePath, workPath, mode, vaultId);
        prepareMsgModule(context, workPath, mode, vaultId);
        backupVaultModules(context, workPath, mode, vaultId);
        // currentList is filled from the records saved for this vault, and messageList with the
        // message files that follow it.
        applyModuleSelection(this, vaultId);
        messageList.loadMsgList(this);
        eventHandler.sendEmptyMessage(304);
        return true;
    }

    /**
     * Runs on MsgUploadThread. It sets message state 4, runs the upload manager once more and
     * rebuilds the chat, status and batch sync data. It then copies MSGCloud.db into msgWorkDir
     * and uploads the copy with up to three tries. Success posts 104; a third failure deletes the
     * copy and posts 308, which starts a new thread for the whole step. An exception is printed
     * and nothing is posted.
     */
    public final void uploadMsgCloudDb(Context context) {
        try {
            msgBackupState = 4;
            setMsgState(4);
            CloudMsgUploadManager.getInstance().runUploadTask(null);
            ChatSyncHelper.clearAll();
            ChatSyncHelper.refreshAll(context);
            StatusSyncHelper.clearStatus();
            StatusSyncHelper.syncStatus(context);
            BatchSyncHelper.clearStore();
            BatchSyncHelper.loadAndStoreAll(context);
            PhoneUtils.ensureDirectory(msgWorkDir);
            String localPath = msgWorkDir + "MSGCloud.db";
            String remotePath = FilePaths.MSG_CLOUD_REMOTE_DIR + "MSGCloud.db";
            copyDbFileTwo(databaseDir, msgWorkDir, "MSGCloud.db");
            // i runs from 0 to 2; a failure at i == 2 ends the step with 308.
            for (int i = 0; i < 3; i++) {
                S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(localPath, remotePath, "", "", "", "application/octet-stream",
                                FilePaths.cloudUser, FilePaths.cloudSecret);
                if (result != null && result.completed) {
                    Message message = eventHandler.obtainMessage();
                    message.what = 104;
                    eventHandler.sendMessage(message);
                    return;
                }
                if (i == 2) {
                    new File(localPath).delete();
                    eventHandler.sendEmptyMessage(308);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies dbName between folders with no lock; it is used for BCL, BTL and MSGCloud.db, while
     * kexin.db goes through copyLiveDb.
     */
    public final void copyDbFile(String srcDir, String dstDir, String dbName) {
        PhoneUtils.copyFile(srcDir + dbName, dstDir + dbName);
    }

    /**
     * Copies out of or over the live kexin.db while its connection holds the write lock, so that
     * no other thread's write lands in the middle of the copy.
     */
    public final boolean copyLiveDb(String from, String to) {
        // beginTransaction opens an exclusive transaction on the shared connection, so other
        // writers through it wait until endTransaction.
        SQLiteDatabase live = DatabaseManager.getInstance(this).getWritableDatabase();
        live.beginTransaction();
        try {
            return PhoneUtils.copyFile(from, to);
        } finally {
            // No setTransactionSuccessful is called, so endTransaction rolls back; nothing was
            // written inside, so only the lock is given up.
            live.endTransaction();
        }
    }

    /**
     * Only the premium or super vault plan, or a VIP user, gets module backup; other plans return
     * false with nothing done. Each module runs only while isBackupBusy holds, so a cancel between
     * modules skips the rest and still returns true. Manual backups add the picture, video, doc
     * and audio steps, and both modes run MediaFileSync2 and PhotoCloudSync.
     */
    public boolean backupVaultModules(Context context, String workPath, int mode, int id) {
        String plan = CloudVaultSettings.getProductId(this);
        if (!plan.equals("CM_AND_IAP_PREMIUM_VAULT") && !plan.equals("CM_AND_IAP_SUPER_VAULT")
                && !PremiumPlanUtil.isVipUser()) {
            return false;
        }
        // stop as soon as the backup was cancelled
        if (!isBackupBusy(uploadState)) {
            return true;
        }
        if (mode != 0) {
            sendProgressBroadcast(1, 1, 0L, 0L, 0L);
            PictureCloudManager picture = new PictureCloudManager();
            picture.init(context);
            picture.backup(context, mode, id, workPath);
        }
        if (!isBackupBusy(uploadState)) {
            return true;
        }
        if (mode != 0) {
            VideoCloudManager video = new VideoCloudManager();
            video.cleanOrphanRecords(context);
            video.uploadPendingFiles(context, mode, id, workPath);
            if (!isBackupBusy(uploadState)) {
                return true;
            }
            SyveViaSync doc = new SyveViaSync();
            doc.removeStaleEntries(context);
            doc.syncDocs(context, mode, id, workPath);
            if (!isBackupBusy(uploadState)) {
                return true;
            }
            MediaFileSync audio = new MediaFileSync();
            audio.cleanAll(context);
            audio.syncAll(context, mode, id, workPath);
        }
        if (!isBackupBusy(uploadState)) {
            return true;
        }
        MediaFileSync2 content = new MediaFileSync2();
        content.startImport(context);
        content.refreshDirectory(context, mode, id, workPath);
        if (!isBackupBusy(uploadState)) {
            return true;
        }
        PhotoCloudSync photo = new PhotoCloudSync();
        photo.init(context);
        photo.backup(context, mode, id, workPath);
        return true;
    }

    /**
     * Starts MsgUploadThread for MSGCloud.db and always returns false.
     */
    public boolean startMsgDbUpload(Context context) {
        startMsgDbUploadThread(context);
        return false;
    }

    public final void copyDbFileTwo(String srcDir, String dstDir, String dbName) {
        PhoneUtils.copyFile(srcDir + dbName, dstDir + dbName);
    }

    /**
     * Copies workDir's BCL.db into the live database folder; always returns true.
     */
    public boolean copyBclDb(Context context) {
        copyDbFile(workDir, databaseDir, "BCL.db");
        return true;
    }

    public final synchronized void startMsgDbUploadThread(Context context) {
        new MsgUploadThread(context).start();
    }

    /**
     * Runs on the connecting thread started by startWorkerThread. It creates and starts the chat
     * client handler and gives it a callback object. Those callbacks turn incoming events into
     * notifications, activity starts, broadcasts and refreshes of whichever screen
     * activeBinderTags shows as bound.
     */
    public final void registerJucoreCallbacks() {
        try {
            jucoreClient = new IncomingMessageHandler(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        jucoreClient.start();
        jucoreClient.setServiceCallback(new IJucoreServiceCallback() {
            // Missed-call notification. The missed-call counter is reset first, and a null friend
            // only cancels notification 200 and vibrates. The rule for kind 5 decides sound and
            // vibration. A text of null or "default" is replaced by the push text for code "7",
            // and when no text remains nothing is shown.
            public final void showFriendNotification(Friend friend) {
                AppSession session = AppSession.getInstance();
                session.getCallState().missedCallCount = 0;
                if (friend == null) {
                    ((NotificationManager) getSystemService("notification")).cancel(200);
                    VibrationUtil.vibrateAlert();
                    return;
                }
                NotificationUtil notificationUtil = new NotificationUtil();
                if (notificationUtil.needNotification(String.valueOf(friend.kID), 5)) {
                    NotifyRule notifyRule = notificationUtil.getNotificationSettings(String.valueOf(friend.kID), 5);
                    NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
                    String title = getString(Strings.notification_title);
                    String text = notifyRule.missedCallText;
                    if (text == null || text.equalsIgnoreCase("default")) {
                        text = PushNotifier.getNotificationText(getApplicationContext(), "7", String.valueOf(friend.kID));
                    }
                    if (text != null) {
                        Notification.Builder builder = new ChannelNotificationContext(session.getContext()).getBuilder();
                        builder.setWhen(System.currentTimeMillis());
                        builder.setTicker(text);
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                        builder.setLights(Color.GREEN, 1000, 500);
                        // A sound value of "off" keeps lights only; any other value adds the
                        // default sound.
                        if (!notifyRule.sound.equals("off")) {
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                        }
                        // In hide mode the secret icon is used and the title is left out.
                        boolean useSecretIcon = SecuritySettings.isHideModeEnabled(session.getContext());
                        if (useSecretIcon) {
                            builder.setSmallIcon(Drawables.notification_secret);
                        } else {
                            builder.setSmallIcon(Drawables.notification_default);
                        }
                        // A tap opens AdActivity as a launcher entry in a new task, resetting the
                        // task if needed.
                        Intent intent = new Intent("android.intent.action.MAIN");
                        intent.addCategory("android.intent.category.LAUNCHER");
                        intent.setComponent(new ComponentName(getPackageName(), AdActivity.class.getName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        PendingIntent pendingIntent = PhoneUtils.getActivityPendingIntent(CMCoreService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentTitle(useSecretIcon ? null : title).setContentText(text).setContentIntent(pendingIntent);
                        builder.setAutoCancel(true);
                        Notification notification = builder.getNotification();
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        // Id 200 is shared with the call notification, so either one replaces the
                        // other.
                        notificationManager.notify(200, notification);
                        if (notifyRule.vibrate) {
                            VibrationUtil.vibrateAlert();
                        }
                    }
                }
            }

            // Incoming-call notification, shown only when the rule for kind 3 allows it. In
            // full-screen call mode the text is the fixed incoming-call string and the secret icon
            // is never used. Otherwise the rule text, or push text "6" for null or "default", is
            // used; a null text shows nothing, and ReceiveCallActivity is also started at once.
            public final void showCallNotification(Friend friend, CallRecord callLog) {
                if (friend != null) {
                    AppSession session = AppSession.getInstance();
                    NotificationUtil notificationUtil = new NotificationUtil();
                    if (notificationUtil.needNotification(String.valueOf(friend.kID), 3)) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
                        String title = getString(Strings.notification_title);
                        NotifyRule notifyRule = notificationUtil.getNotificationSettings(String.valueOf(friend.kID), 3);
                        String text;
                        if (PackageUtil.useFullScreenCall(getApplicationContext())) {
                            text = getString(Strings.incoming_call);
                        } else {
                            text = notifyRule.pstnInviteText;
                            if (text == null || text.equalsIgnoreCase("default")) {
                                text = PushNotifier.getNotificationText(getApplicationContext(), "6", String.valueOf(friend.kID));
                            }
                            if (text == null) {
                                return;
                            }
                        }
                        Notification.Builder builder = new ChannelNotificationContext(session.getContext()).getBuilder();
                        builder.setWhen(System.currentTimeMillis());
                        builder.setTicker(text);
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                        builder.setLights(Color.GREEN, 1000, 500);
                        boolean useSecretIcon = SecuritySettings.isHideModeEnabled(session.getContext());
                        if (useSecretIcon && !PackageUtil.useFullScreenCall(session.getContext())) {
                            builder.setSmallIcon(Drawables.notification_secret);
                        } else {
                            builder.setSmallIcon(Drawables.notification_default);
                        }
                        if (!PackageUtil.useFullScreenCall(getApplicationContext())) {
                            Intent callIntent = new Intent(CMCoreService.this, ReceiveCallActivity.class);
                            callIntent.putExtra("friend", friend);
                            callIntent.putExtra("notification", true);
                            callIntent.putExtra("callLog", callLog);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            // A failed activity start is ignored, and the notification below is
                            // still posted.
                            try {
                                getApplicationContext().startActivity(callIntent);
                            } catch (Exception e) {
                            }
                        }
                        // The tap intent carries the same friend, notification and callLog extras
                        // as the direct start.
                        Intent intent = new Intent(CMCoreService.this, ReceiveCallActivity.class);
                        intent.putExtra("friend", friend);
                        intent.putExtra("notification", true);
                        intent.putExtra("callLog", callLog);
                        PendingIntent pendingIntent = PhoneUtils.getActivityPendingIntent(CMCoreService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentTitle(useSecretIcon && !PackageUtil.useFullScreenCall(session.getContext()) ? null : title)
                                .setContentText(text).setContentIntent(pendingIntent);
                        Notification notification = builder.getNotification();
                        notification.flags = 20;
                        notificationManager.notify(200, notification);
                        if (notifyRule.vibrate) {
                            VibrationUtil.vibrateAlert();
                        }
                    }
                }
            }

            // The server reports the account deactivated. The profile is marked deactivated for
            // uid and saved, and the update goes out with a fresh command cookie and tag first
            // recorded in the session's command map. Listeners get beDeactivated, then pending
            // sends and cached own messages are dropped and the client disconnects with the
            // session flags set offline.
            @Override
            public void beDeactived(long uid) {
                AppSession session = AppSession.getInstance();
                UserProfile profile = AppSession.getInstance().getUserProfile();
                profile.profileInfo = null;
                profile.setDeactivateUserId(uid, CMCoreService.this);
                profile.setHasDeactivate(true, CMCoreService.this);
                profile.updateProfileToDb(CMCoreService.this);
                UserProfileInfo info = profile.getUserProfileInfo();
                IClientInstanceBase clientInstance = Jucore.getInstance().getClientInstance();
                long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
                int cmdTag = CmdCookieAndTag.getIncCmdTag();
                Map map = session.getCmdMap();
                map.put(cmdCookie, cmdTag);
                session.setCmdMap(map);
                clientInstance.UpdateMyProfile(cmdCookie, cmdTag, info);
                Bundle bundle = new Bundle();
                bundle.putLong("userId", uid);
                CMTracer.info("JucoreService", "logBeDeactivated beDeactived-----设备被注销-----userId:" + uid);
                BroadcastActions.sendBroadcastWithBundle(BroadcastActions.beDeactivated, CMCoreService.this, bundle);
                MessageSender.resetAll();
                MsgCache.removeAllMyMsgs(session.getKexinId());
                session.isLoggedIn = false;
                session.isOnline = false;
                FirebaseCrashlytics.getInstance().log("CMCoreService  Disconnect");
                Jucore.getInstance().getClientInstance().Disconnect();
                session.isConnected = false;
                session.userStatus = 0;
            }

            // The bottom count broadcast always goes out. With the message list bound, only its
            // holder is refreshed, and nothing else happens while that holder is null; otherwise
            // the chat listener, if set, is told.
            @Override
            public void newCmdMessage() {
                BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, CMCoreService.this);
                if (activeBinderTags.contains("MessagesActivityClass")) {
                    if (mediaHolder != null) {
                        mediaHolder.refresh();
                        return;
                    }
                } else {
                    if (chatListener != null) {
                        chatListener.onNewCmdMessage();
                    }
                }
            }

            // Same routing as newCmdMessage, with the count-change call on the chat listener.
            @Override
            public void newCmdMessageNumsChange(int cmdCount) {
                BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, CMCoreService.this);
                if (activeBinderTags.contains("MessagesActivityClass")) {
                    if (mediaHolder != null) {
                        mediaHolder.refresh();
                        return;
                    }
                } else {
                    if (chatListener != null) {
                        chatListener.onCmdMessageCountChanged();
                    }
                }
            }

            // Deletes the friend on the server with a fresh cookie but the fixed tag 996.
            @Override
            public void newFriendDelete(long friendId) {
                Jucore.getInstance().getClientInstance()
                        .DeleteFriends(CmdCookieAndTag.getIncCmdCookie(), 996, new long[]{friendId}, 1);
            }

            // Invites from the user's own id, or from a kID already in the friend database list,
            // are ignored.
            @Override
            public void newFriendInviteIn(String friendInviteId, Friend friend) {
                AppSession session = AppSession.getInstance();
                FriendDbList friendDbList = session.getFriendDbList();
                long myUserId = session.getUserProfile().userId;
                if (friend.userId == myUserId || friendDbList.findByKexinId(friend.kID) != null) {
                    return;
                }
                friendDbList.add(friend, CMCoreService.this);
                BroadcastActions.sendBroadcast(BroadcastActions.updateInvitatefriendData, CMCoreService.this);
                BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, CMCoreService.this);
            }

            // On acceptance every contact with a number matching the friend's gets its friendId
            // set, and the friend's reserve name ends as the last matching contact's name. With no
            // match the system contacts' name is used when it is not empty. The friend then goes
            // into the cache, the local list and the server list, and a guide broadcast carries
            // the name.
            @Override
            public void newFriendInviteResponse(String friendInviteId, boolean accepted, Friend friend) {
                if (accepted) {
                    AppSession session = AppSession.getInstance();
                    // The scan runs over a copy of the session's contacts.
                    List contacts = new ArrayList<>();
                    contacts.addAll(AppSession.getInstance().getContacts());
                    boolean hasBeenFriend = false;
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact contact = (Contact) contacts.get(i);
                        for (PhoneEntry entry : (List<PhoneEntry>) contact.numbers) {
                            if (entry != null && PhoneNumberUtil.isSameNumber(entry.number, friend.number, session.getContext())) {
                                contact.friendId = friend.kID;
                                friend.reserveName = contact.displayName;
                                hasBeenFriend = true;
                                break;
                            }
                        }
                    }
                    // take the reserve name from the system contacts
                    if (!hasBeenFriend) {
                        String systemName = SystemContactsAccess.getNameByPhoneNumber(AppSession.getInstance().getContext(), friend.number);
                        if (!StringHelper.isEmpty(systemName)) {
                            friend.reserveName = systemName;
                        }
                    }
                    FriendList friendList = session.getFriendList();
                    session.getFriendCache().addFriendToCache(friend);
                    friendList.add(friend, CMCoreService.this);
                    Vector<UserItem> userList = new Vector<>();
                    UserItem item = new UserItem();
                    item.displayName = friend.getName();
                    item.userId = friend.userId;
                    item.publicUserID = friend.kID;
                    userList.add(item);
                    Jucore.getInstance().getClientInstance().AddToFriendList(0L, 0, userList);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", friend.getName());
                    BroadcastActions.sendBroadcastWithBundle("action_guide_page_receive_friend_agree_request", CMCoreService.this, bundle);
                    GuideManager.markAddFriendGuideShown();
                }
            }

            // On acceptance the friend list is refreshed. The friend is added to cache, local list
            // and server list only when isAppRunning reports false for "JucoreService".
            @Override
            public void newFriendResponse(int inviteId, boolean accepted, Friend friend) {
                AppSession session = AppSession.getInstance();
                if (accepted) {
                    FriendSync.refresh(CMCoreService.this);
                    boolean visible = AppSession.getInstance().isAppVisible;
                    boolean inBackground = AppStateUtil.isAppRunning(CMCoreService.this, "JucoreService");
                    boolean locked = session.isLocked;
                    if (!inBackground) {
                        session.getFriendCache().addFriendToCache(friend);
                        session.getFriendList().add(friend, CMCoreService.this);
                        Vector<UserItem> userList = new Vector<>();
                        UserItem item = new UserItem();
                        item.displayName = friend.getName();
                        item.userId = friend.userId;
                        item.publicUserID = friend.kID;
                        userList.add(item);
                        Jucore.getInstance().getClientInstance().AddToFriendList(0L, 0, userList);
                    }
                }
            }

            // soundOn is true when this group's chat is bound. Cases in order: isAppRunning true
            // for "JucoreService" notifies with soundOn; no bound screen notifies with false; the
            // message list bound notifies with false and refreshes it; any other bound screen
            // notifies with soundOn.
            @Override
            public void newMessage(ChatGroupMessage message, ChatGroup group, DownloadAdapter dAdapter,
                    IncomingMessage incomingMessage) {
                logDebug("notification: " + message.kexinId + "msgId: " + message.jucoreMsgId);
                boolean soundOn = activeBinderTags.contains(group.groupId);
                if (AppStateUtil.isAppRunning(CMCoreService.this, "JucoreService")) {
                    BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, CMCoreService.this);
                    showNotification(message, soundOn, group, dAdapter, incomingMessage);
                    return;
                }
                if (activeBinderTags.isEmpty()) {
                    BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, CMCoreService.this);
                    showNotification(message, false, group, dAdapter, incomingMessage);
                    return;
                }
                if (activeBinderTags.contains("MessagesActivityClass")) {
                    showNotification(message, false, group, dAdapter, incomingMessage);
                    BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, CMCoreService.this);
                    if (mediaHolder != null) {
                        mediaHolder.refresh();
                    }
                    return;
                }
                showNotification(message, soundOn, group, dAdapter, incomingMessage);
            }

            // Shown only when isAppRunning reports true for "MissedCall".
            @Override
            public void newMissedVoipCallNoti(Friend friend) {
                if (AppStateUtil.isAppRunning(CMCoreService.this, "MissedCall")) {
                    showFriendNotification(friend);
                }
            }

            @Override
            public void newBriveToMsgNumsChange(int cmdId, ChatGroup group) {
                if (activeBinderTags.contains("MessagesActivityClass")) {
                    if (mediaHolder != null) {
                        mediaHolder.refresh();
                        return;
                    }
                } else {
                    if (chatListener != null) {
                        chatListener.onBriveToCountChanged(cmdId, group);
                    }
                }
            }

            // When isAppRunning is false for "Call" and either the keyguard is unlocked or
            // full-screen call mode is off, ReceiveCallActivity opens directly. Otherwise the call
            // is stored as missed with the current time and becomes the session's current message
            // before the call notification is posted. inCall is set in both paths.
            @Override
            public void newVoipCallMessage(int msgId, Friend friend) {
                if (friend == null) {
                    CMTracer.error("CMCoreService", "friend is null");
                    return;
                }
                friend.printInfo();
                if (!AppStateUtil.isAppRunning(CMCoreService.this, "Call")
                        && (!AppStateUtil.isKeyguardLocked(CMCoreService.this) || !PackageUtil.useFullScreenCall(CMCoreService.this))) {
                    Intent intent = new Intent();
                    intent.putExtra("friend", friend);
                    intent.setClass(CMCoreService.this, ReceiveCallActivity.class);
                    AppSession.getInstance().getCallState().inCall = true;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    return;
                }
                AppSession session = AppSession.getInstance();
                session.getCallState().inCall = true;
                String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                CallRecord callLog = new CallRecord(friend.kID, 1, "missed", nowTime, 1, friend.authorityId);
                app.db2.CallLogDao.insertCall(callLog, CMCoreService.this);
                session.selectedFriend = friend;
                session.currentMessage = callLog;
                showCallNotification(friend, callLog);
            }

            // This and the next two callbacks pass the event to the chat listener and return true,
            // or return false when none is set.
            @Override
            public boolean briveToBlockVerifyUserInfo(byte isVerity) {
                if (chatListener != null) {
                    chatListener.onBlockVerifyUserInfo();
                    return true;
                }
                return false;
            }

            @Override
            public boolean briveToSendSmsExtentMax(byte blockType) {
                if (chatListener != null) {
                    chatListener.onSmsExtentMax();
                    return true;
                }
                return false;
            }

            @Override
            public boolean briveToSendSmsReturnStatus(byte sendSmsStatus, long msgId) {
                if (chatListener != null) {
                    chatListener.onSmsReturnStatus(sendSmsStatus, msgId);
                    return true;
                }
                return false;
            }

            @Override
            public void newCmdMessage(long senderID, int cmdInt) {
                // The bound tag for a chat is the decimal string of senderID.
                if (activeBinderTags.contains("" + senderID)) {
                    if (chatListener != null) {
                        chatListener.onCmdMessage();
                    }
                }
            }

            @Override
            public void newFriendRequest(int cmdMessageId, Friend friend) {
            }
        });
    }

    /**
     * Copies the restored BTL_2015.db from workDir into the live database folder; always returns
     * true.
     */
    public boolean copyBtlDb(Context context) {
        copyDbFile(workDir, databaseDir, "BTL_2015.db");
        return true;
    }

    /**
     * Sends a bare code to the UI, and does nothing while no handler is set.
     */
    public final void postWhat(int what) {
        if (uiHandler != null) {
            Message message = uiHandler.obtainMessage();
            message.what = what;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Writes the merged work copy over the live kexin.db under the same transaction lock as the
     * snapshot; always returns true.
     */
    public boolean copyKexinDb(Context context) {
        copyLiveDb(workDir + "kexin.db", databaseDir + "kexin.db");
        return true;
    }

    public final void postWhatDup(int what) {
        if (uiHandler != null) {
            Message message = uiHandler.obtainMessage();
            message.what = what;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Copies msgWorkDir's MSGCloud.db into the live database folder.
     */
    public boolean copyMsgCloudDb(Context context) {
        copyDbFile(msgWorkDir, databaseDir, "MSGCloud.db");
        return true;
    }

    /**
     * Backup progress goes to the UI as code 401, with state, module and byte counts in a bundle.
     * Nothing is sent while backupMode is 0. In mode 1 the finished state 5 also posts the
     * finished notification with size and time.
     */
    public final void sendProgressBroadcast(int state, int module, long dealt, long sum, long time) {
        if (backupMode != 0) {
            if (uiHandler != null) {
                Message message = uiHandler.obtainMessage();
                message.what = 401;
                Bundle bundle = new Bundle();
                bundle.putInt("state", state);
                bundle.putInt("module", module);
                bundle.putLong("dealtSize", dealt);
                bundle.putLong("sumSize", sum);
                bundle.putLong("sumTime", time);
                message.setData(bundle);
                uiHandler.sendMessage(message);
            }
            if (1 == backupMode && 5 == state) {
                BackupNotifier.notifyBackupFinished(this, sum, time);
            }
        }
    }

    /**
     * Used by BtlUploadThread after a cancel. It reuses an existing BTL zip in workDir, or builds
     * one from BTL_2015.db, copied from the live folder when absent. The unzipped copy is removed
     * and the zip uploaded with up to three tries, then deleted whether or not it succeeded; no
     * event is posted either way.
     */
    public final void uploadBtlBackup(Context context) {
        try {
            String dbPath = workDir + "BTL_2015.db";
            String remotePath = FilePaths.REMOTE_DIR + FilePaths.btlArchiveName;
            String zipPath = workDir + FilePaths.btlArchiveName;
            File zipFile = new File(zipPath);
            File dbFile = new File(dbPath);
            if (!zipFile.exists()) {
                if (!dbFile.exists()) {
                    copyDbFileTwo(databaseDir, workDir, "BTL_2015.db");
                }
                ArrayList files = new ArrayList<>();
                files.add(dbFile);
                ZipUtil.zipFiles(files, zipFile);
            }
            dbFile.delete();
            for (int i = 0; i < 3; i++) {
                S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(zipPath, remotePath, "", "", "", "application/octet-stream",
                                FilePaths.cloudUser, FilePaths.cloudSecret);
                if (result != null && result.completed) {
                    zipFile.delete();
                    return;
                }
                if (i == 2) {
                    zipFile.delete();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on a bundle from cloudExceptionReceiver; a null bundle is ignored. cloud_action picks
     * backup (categoryOne), restore (categoryTwo) or message backup (categoryThree). For backup,
     * state 2 resumes, 6 pauses, 7 cancels, 8 re-uploads failed files and 9 goes on without them.
     * For restore, 4 resumes, 8 pauses, 9 cancels, 10 retries failures and 11 merges what arrived.
     * For messages, 2 or 3 resume, 5 pauses, 6 cancels, 8 starts a new message backup and 9 an
     * automatic restore.
     */
    public final void handleCloudAction(Bundle bundle) {
        if (bundle != null) {
            int action = bundle.getInt("cloud_action");
            int state = bundle.getInt("cloud_action_state");
            if (action == FilePaths.categoryOne) {
                if (state == 2) {
                    AppSession.getInstance().isUploadPaused = false;
                    resumeUploadNext();
                    return;
                }
                switch (state) {
                    case 6:
                        // The paused flag is set first, so results still arriving in 101 or 103 do
                        // not start the next file.
                        AppSession.getInstance().isUploadPaused = true;
                        Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                        cancelUploadNow();
                        return;
                    case 7:
                        Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                        cancelBackupUpload();
                        return;
                    case 8:
                        uploadFailedFileAgain();
                        return;
                    case 9:
                        retryFailedUpload();
                        return;
                    default:
                        break;
                }
            } else if (action == FilePaths.categoryTwo) {
                if (state == 4) {
                    AppSession.getInstance().isDownloadPaused = false;
                    downloadNextIndex();
                    return;
                }
                switch (state) {
                    case 8:
                        AppSession.getInstance().isDownloadPaused = true;
                        Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
                        cancelDownloadNow();
                        return;
                    case 9:
                        Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
                        cancelDownload();
                        return;
                    case 10:
                        retryFailedRestore();
                        return;
                    case 11:
                        cancelRestore();
                        return;
                    default:
                        break;
                }
            } else if (action == FilePaths.categoryThree) {
                if (state != 2 && state != 3) {
                    if (state == 5) {
                        pauseMsgUpload();
                        return;
                    }
                    if (state == 6) {
                        cancelMsgUpload();
                        return;
                    }
                    if (state == 8) {
                        requestBackup(0);
                        return;
                    }
                    if (state == 9) {
                        startRestore(true);
                        return;
                    }
                } else {
                    uploadMsgsAndRetry();
                }
            }
        }
    }

    public boolean canRetryUpload() {
        return false;
    }

    /**
     * An unknown key counts from 0 and the new count is returned, so the first call gives 1.
     */
    public final int incrementRetry(int key) {
        int count;
        if (retryCounts.containsKey(key)) {
            count = (Integer) retryCounts.get(key);
        } else {
            count = 0;
        }
        count++;
        retryCounts.put(key, count);
        return count;
    }

    /**
     * Pauses restore: state 8 is stored and reported as 501, and startDownloadAt ignores calls
     * until the state changes.
     */
    public boolean cancelDownloadNow() {
        restoreState = 8;
        setRestoreStateDb(8);
        sendStateMessage(501, restoreState, 0, dealtSize, totalSize, 0L);
        return true;
    }

    /**
     * Sets the key's count back to 0, so a later failure starts a new series of retries.
     */
    public final int resetRetry(int key) {
        retryCounts.put(key, 0);
        return 0;
    }

    /**
     * Only records state 5; transfers already running keep going, and resumeByPhase later treats 5
     * like 2.
     */
    public boolean pauseMsgUpload() {
        msgBackupState = 5;
        setMsgState(5);
        return false;
    }

    /**
     * Swaps the message list in as the list being uploaded.
     */
    public final void finishUploadSwap() {
        // previousList and previousVaultId keep the normal list and its record for case 104.
        // msgUploadMode 1 makes updateUploadProgress count message files and keeps
        // resetBackupState from zeroing the sizes; the pool index starts again at 0 for the new
        // list.
        previousVaultId = vaultId;
        previousList = currentList;
        currentList = messageList;
        AppSession.getInstance().currentList = currentList;
        msgUploadMode = 1;
        CloudBackUpThreadPool.getInstance().resetIndex();
        startMsgUploadFirst(this, msgUploadMode);
    }

    /**
     * Pauses the backup: state 6 is stored on the record and in settings and reported with the
     * current sizes. startUploadBcl and startUploadMsg then return at once until a resume sets 2.
     */
    public boolean cancelUploadNow() {
        uploadState = 6;
        setBackupState(6);
        sendProgressBroadcast(uploadState, 0, dealtSize, totalSize, 0L);
        return false;
    }

    /**
     * Runs every record of currentList whose type equals module through that module's restore
     * step, against the restore copy at dbPath and the record's own work path. A null record is
     * skipped. Types 4 and 5 share one handler, and type 7 only unpacks the cache archive in
     * workDir. Type 10 restores message tasks whose unusedIndex is not 1, because mergeMsgDb
     * deletes those instead.
     */
    public final void processDbModule(int module, String dbPath) {
        for (int i = 0; i < currentList.size(); i++) {
            BcbRecord record = currentList.get(i);
            if (record != null && module == record.type) {
                BackupContent content = record.content;
                DownloadTask task = record.msgTask;
                switch (module) {
                    case 1:
                        new PictureCloudManager().restore(this, dbPath, content.workPath, content, isAutoRestore);
                        break;
                    case 2:
                        new VideoCloudManager().restoreRecord(this, dbPath, content.workPath, content, isAutoRestore);
                        break;
                    case 3:
                        new SyveViaSync().deleteDoc(this, dbPath, content.workPath, content, isAutoRestore);
                        break;
                    case 4:
                    case 5:
                        new MediaFileSync().finishFileTransfer(this, dbPath, content.workPath, content, isAutoRestore);
                        break;
                    case 6:
                        new PhotoCloudSync().restore(this, dbPath, content.workPath, content, isAutoRestore);
                        break;
                    case 7:
                        content.workPath = workDir + FilePaths.CACHE_ZIP;
                        renameDbFile(workDir, DatabaseNames.CACHE_DB, FilePaths.CACHE_ZIP);
                        break;
                    case 9:
                        new MediaFileSync2().uploadFile(this, dbPath, content.workPath, content, isAutoRestore);
                        break;
                    case 10:
                        if (task != null && 1 != task.unusedIndex) {
                            MsgCloudRestoreUtils.restoreMessage(task, dbPath);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Interrupts the connecting thread, waits at most 50 ms, and forgets it in any case so
     * startWorkerThread can start a new one. It locks the thread object, the monitor the thread
     * itself takes when it clears the field.
     */
    public void stopConnectThread() {
        Thread thread = connectingThread;
        if (thread != null) {
            synchronized (thread) {
                try {
                    thread.interrupt();
                    thread.join(50L);
                } catch (InterruptedException e) {
                    logInfo("doDisconnect: failed catching connecting thread");
                } finally {
                    connectingThread = null;
                }
            }
        }
    }

    /**
     * Like sendProgressBroadcast but for any code and with no backupMode check; restore progress
     * goes through it as 501.
     */
    public final void sendStateMessage(int what, int state, int module, long dealt, long sum, long time) {
        if (uiHandler != null) {
            Message message = uiHandler.obtainMessage();
            message.what = what;
            Bundle bundle = new Bundle();
            bundle.putInt("state", state);
            bundle.putInt("module", module);
            bundle.putLong("dealtSize", dealt);
            bundle.putLong("sumSize", sum);
            bundle.putLong("sumTime", time);
            message.setData(bundle);
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Resets CloudMsgUploadManager: refreshes its upload state, drops its upload list and clears
     * its upload data.
     */
    public final void clearSessionCache() {
        CloudMsgUploadManager manager = CloudMsgUploadManager.getInstance();
        manager.refreshUploadState();
        manager.updateUploadList(null);
        manager.cleanUploadData();
    }

    /**
     * Acts only when the pool has no running upload. It sets state 2 and, with files in
     * messageList, goes straight to the MSGCloud.db upload; otherwise it goes to the kexin, BCL
     * and BTL uploads.
     */
    public final void resumeUpload() {
        if (CloudBackUpThreadPool.getInstance().isIdle()) {
            uploadState = 2;
            setBackupState(2);
            if (messageList != null && messageList.size() > 0) {
                startMsgDbUpload(this);
                return;
            }
            startBclBtlUpload(this);
            return;
        }
        CMTracer.info(logTag, "resume click.thread pool exist thread.not upload bcl btl db");
    }

    /**
     * A null handler is ignored, so the previous one stays.
     */
    public void setUiHandler(Handler handler) {
        if (handler != null) {
            uiHandler = handler;
        }
    }

    /**
     * Unzips dir + zipName into dir and returns the path of the extracted database.
     */
    public final String renameDbFile(String dir, String dbName, String zipName) {
        String zipPath = dir + zipName;
        String dbPath = dir + dbName;
        try {
            File file = new File(zipPath);
            ZipUtil.unzip(file, dir);
            // The zip is deleted only after a successful unzip. On an exception it stays, and the
            // same dbPath is returned in both cases.
            file.delete();
            return dbPath;
        } catch (Exception e) {
            e.printStackTrace();
            return dbPath;
        }
    }

    /**
     * Only an automatic restore whose list holds message data changes anything. The restore copy's
     * chat group messages are deleted first. Without a msg_bcl table in the downloaded MSGCloud.db
     * the method returns false, and the caller does not read it. Otherwise tasks with unusedIndex
     * 1 are deleted from the copy, the rest are restored through processDbModule(10), and chat
     * items, status and group locks are moved over for the user key.
     */
    public boolean mergeMsgDb(Context context, String restorePath) {
        sendStateMessage(501, 5, 10, dealtSize, totalSize, 0L);
        if (isAutoRestore && currentList.hasMsgData) {
            ExternalMsgDbOperation.deleteChatGroupMessages(restorePath);
            boolean dbExist = ExternalMsgDbOperation.hasTable(AppPaths.MSG_CLOUD_DIR + "MSGCloud.db", "msg_bcl");
            if (!dbExist) {
                return false;
            }
            ArrayList list = ExternalMsgDbOperation.getAllBclData(AppPaths.MSG_CLOUD_DIR + "MSGCloud.db");
            int size = list.size();
            for (int i = 0; i < size; i++) {
                DownloadTask task = (DownloadTask) list.get(i);
                if (1 == task.unusedIndex) {
                    MsgDeleteManager.getInstance().deleteMessage(task, restorePath);
                }
            }
            processDbModule(10, restorePath);
            String userKey = DatabaseManager.userKey;
            ChatSyncHelper.moveItems(userKey, restorePath);
            StatusSyncHelper.moveStatus(userKey, restorePath);
            ChatGroupLoader.syncGroupLocks(restorePath);
        }
        return true;
    }

    /**
     * Deletes the whole work folder, including the restore copy of kexin.db and the restore keys
     * stored in it.
     */
    public final void clearWorkDir() {
        PhoneUtils.deleteFolder(workDir);
    }

    /**
     * Reports module 8 progress and runs module-8 records through processDbModule.
     */
    public boolean applyModule8(Context context, String restorePath) {
        sendStateMessage(501, 5, 8, dealtSize, totalSize, 0L);
        processDbModule(8, restorePath);
        return true;
    }

    /**
     * Only removes duplicate rows from the backup content store.
     */
    public final void releaseBcl(Context context, BcbManager list) {
        BackupContentStore.removeDuplicates(context);
    }

    /**
     * End of the download list. With failed downloads it goes to retryFailedRestore directly, with
     * no dialog unlike processNextRestore; otherwise state 5 is stored and 202 starts the merge.
     */
    public final void startRestoreIfNeeded() {
        if (CloudRestoreThreadPool.getInstance().getHasPending()) {
            retryFailedRestore();
            return;
        }
        restoreState = 5;
        setRestoreStateDb(5);
        if (eventHandler != null) {
            eventHandler.sendEmptyMessage(202);
        }
    }

    /**
     * Starts the connecting thread unless one is still set; initWorkers runs first, on the
     * caller's thread.
     */
    public final void startWorkerThread() {
        if (connectingThread != null) {
            return;
        }
        initWorkers();
        (connectingThread = new Thread() {
            @Override
            public void run() {
                registerJucoreCallbacks();
                // The thread clears its own field when done, under the same lock stopConnectThread
                // uses, so a later onStart can start it again.
                if (connectingThread != null) {
                    synchronized (connectingThread) {
                        connectingThread = null;
                    }
                }
            }
        }).start();
    }

    /**
     * Acts only when the restore pool has failures pending. The list is reloaded through
     * saveBclList, which passes true as the last flag where saveDownloadList passes false, and the
     * flag is cleared. A non-empty list downloads again from index 0 with state 4; an empty one
     * ends in cancelRestore, which merges what is there.
     */
    public final void retryFailedRestore() {
        CMTracer.info(logTag, "restore failed file again");
        if (CloudRestoreThreadPool.getInstance().getHasPending()) {
            if (currentList != null) {
                currentList.clear();
            } else {
                currentList = new BcbManager();
            }
            CloudRestoreThreadPool.getInstance().setHasPending(false);
            saveBclList();
            if (currentList != null && currentList.size() > 0) {
                CloudRestoreThreadPool.getInstance().resetIndex();
                restoreState = 4;
                setRestoreStateDb(4);
                startDownload();
                return;
            }
            cancelRestore();
        }
    }

    /**
     * Starts one download. Paused or cancelled restores (8, 9) and empty lists do nothing, and an
     * unvalidated user posts 205. A network backup may not use pauses a manual restore with state
     * 8, UI 314 and dialog 8, while an automatic restore ignores that rule. The task reads
     * workDir's BCL.db and reports on eventHandler.
     */
    public final synchronized void startDownloadAt(int index) {
        if (isDownloadStopped(restoreState)) {
            return;
        }
        if (currentList.size() == 0) {
            return;
        }
        if (AppSession.getInstance().userStatus != 2) {
            eventHandler.sendEmptyMessage(205);
            return;
        }
        if (!CloudUtils.isNetworkAllowedForBackup(this) && !isAutoRestore) {
            CMTracer.info(logTag, "3g 4g");
            AppSession.getInstance().isDownloadPaused = true;
            Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
            cancelDownloadNow();
            postWhatDup(314);
            sendCloudEvent(8, 0, index);
            return;
        }
        CloudRestoreThreadPool.getInstance().runRestoreTask(this, workDir + "BCL.db", currentList, index, eventHandler);
    }

    /**
     * Reports state 6 with the time since the restore start. That start time is stored in the work
     * copy, so it is read before clearWorkDir deletes the copy. Then start time, state and auto
     * flag are cleared in settings, caches, work and message folders and the list are emptied, and
     * the download counters reset.
     */
    public boolean finishRestore(Context context) {
        sendStateMessage(501, 6, 0, dealtSize, totalSize, System.currentTimeMillis() - readRestoreStartTime());
        resetProgressPrefs();
        saveRestoreStatePrefs(0);
        setSaveAutoRestore(false);
        CloudCacheManager.getInstance().clear();
        clearWorkDir();
        FileUtils.deleteRecursive(new File(AppPaths.MSG_CLOUD_DIR));
        resetRestoreState(true);
        BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS", this);
        CloudUtils.downloadCount = 0;
        CloudUtils.downloadName = "";
        Analytics.sendEvent(this, "Cloud Storage", "manual_restore_end", null, 0L);
        return false;
    }

    /**
     * True only when the call succeeds and the archive is not empty; DownloadThread gives it three
     * tries.
     */
    public boolean downloadBclFromCloud(Context context) {
        String local = workDir + FilePaths.bclArchiveName;
        String remote = FilePaths.REMOTE_DIR + FilePaths.bclArchiveName;
        return Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(local, remote, "", "", "",
                FilePaths.cloudUser, FilePaths.cloudSecret) && new File(local).length() > 0L;
    }

    /**
     * Runs on RestoreThread once all files are down. Module 8 and 7 records are applied to the
     * work copy, then DbMerger merges. A failed merge ends an automatic restore with UI 503 and a
     * full clean-up, while a manual restore goes on. Message data and the other modules follow,
     * then kexin.db, BTL and MSGCloud.db are copied into the live folder, and 306 finishes on the
     * main thread.
     */
    public boolean runRestoreCycle(Context context) {
        restoreState = 5;
        setRestoreStateDb(5);
        String restorePath = workDir + "kexin.db";
        applyModule8(context, restorePath);
        applyModule7(context, restorePath);
        boolean merged = DbMerger.merge(context);
        if (!merged && isAutoRestore) {
            CMTracer.info(logTag, "mergeDbReseult :" + merged + ", AutoRestore:" + isAutoRestore);
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(503);
            }
            resetProgressPrefs();
            saveRestoreStatePrefs(0);
            setSaveAutoRestore(false);
            CloudCacheManager.getInstance().clear();
            clearWorkDir();
            resetRestoreState(true);
            return false;
        }
        mergeMsgDb(context, restorePath);
        applyModules(context, restorePath);
        // State 6 goes into the work copy before that copy replaces the live kexin.db, so the live
        // database carries the finished state.
        restoreState = 6;
        setRestoreStateDb(6);
        copyKexinDb(context);
        copyBtlDb(context);
        copyMsgCloudDb(context);
        // Only an automatic restore with message data reloads the AES keys and submits the batch
        // data for the user key.
        if (isAutoRestore && currentList.hasMsgData) {
            new CryptoUtil().reloadAESKeys(context);
            BatchSyncHelper.submitByKey(DatabaseManager.userKey, context);
            RestoreFinisher.finish(restorePath);
        }
        if (!isAutoRestore) {
            SettingDao.saveBooleanSetting(AppPreferences.cloudRecoverKey, false, context);
            CloudUtils.clearRecoverFlag(this);
        }
        isAutoRestore = false;
        eventHandler.sendEmptyMessage(306);
        return true;
    }

    /**
     * The work copy of kexin.db (notes, passwords and the other rows of the app) goes up as the db
     * archive, or comes back from it over the work copy, keeping the restore's start time.
     */
    public final boolean moveMainDb(boolean up) {
        String zipPath = workDir + FilePaths.dbArchiveName;
        String remotePath = FilePaths.REMOTE_DIR + FilePaths.dbArchiveName;
        try {
            if (up) {
                // Upload takes one try only, and finally removes the archive whether it succeeded
                // or not.
                ArrayList<File> files = new ArrayList<>();
                files.add(new File(workDir + "kexin.db"));
                ZipUtil.zipFiles(files, new File(zipPath));
                S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance().UploadSmallFileToCloud(zipPath,
                        remotePath, "", "", "", "application/octet-stream", FilePaths.cloudUser, FilePaths.cloudSecret);
                return result != null && result.completed;
            }
            // The start time is read before the download because renameDbFile replaces the work
            // copy, and the stored keys go with it; state and time are then written into the new
            // copy.
            long startTime = readRestoreStartTime();
            if (!Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(zipPath, remotePath, "", "", "",
                    FilePaths.cloudUser, FilePaths.cloudSecret) || new File(zipPath).length() == 0L) {
                return false;
            }
            renameDbFile(workDir, "kexin.db", FilePaths.dbArchiveName);
            setRestoreStateDb(restoreState);
            saveLastBackupTime(startTime);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            new File(zipPath).delete();
        }
    }

    /**
     * Same check as downloadBclFromCloud, for the BTL archive.
     */
    public boolean downloadBtlFromCloud(Context context) {
        String local = workDir + FilePaths.btlArchiveName;
        String remote = FilePaths.REMOTE_DIR + FilePaths.btlArchiveName;
        return Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(local, remote, "", "", "",
                FilePaths.cloudUser, FilePaths.cloudSecret) && new File(local).length() > 0L;
    }

    /**
     * Reports module 1 once, then restores modules in the order 1, 2, 4, 5, 3, 9, 6.
     */
    public boolean applyModules(Context context, String restorePath) {
        sendStateMessage(501, 5, 1, dealtSize, totalSize, 0L);
        processDbModule(1, restorePath);
        processDbModule(2, restorePath);
        processDbModule(4, restorePath);
        processDbModule(5, restorePath);
        processDbModule(3, restorePath);
        processDbModule(9, restorePath);
        processDbModule(6, restorePath);
        return true;
    }

    public void startDownload() {
        startDownloadAt(0);
    }

    /**
     * Posts 311, so the work folder is cleared on a later turn of the main thread.
     */
    public boolean handleCancelEvent(Context context) {
        eventHandler.sendEmptyMessage(311);
        return false;
    }

    /**
     * Downloads MSGCloud.db straight into the message folder, where mergeMsgDb later reads it.
     */
    public boolean downloadMsgBclCheck(Context context) {
        String local = AppPaths.MSG_CLOUD_DIR + "MSGCloud.db";
        String remote = FilePaths.MSG_CLOUD_REMOTE_DIR + "MSGCloud.db";
        // This returns true only when the download call succeeds and the downloaded file is
        // non-empty.
        return Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(local, remote, "", "", "",
                FilePaths.cloudUser, FilePaths.cloudSecret) && new File(local).length() != 0L;
    }

    public boolean applyModule7(Context context, String restorePath) {
        sendStateMessage(501, 5, 7, dealtSize, totalSize, 0L);
        processDbModule(7, restorePath);
        return true;
    }

    /**
     * Starts a CloudDownloadThread over currentList from index, reporting on eventHandler; case
     * 203 continues such a chain by calling this again.
     */
    public final synchronized void startUploadingAt(int index) {
        new CloudDownloadThread(this, "", currentList, index, eventHandler).start();
    }

    /**
     * Resumes restore. While the pool's nextIndex is inside the list, it downloads from there with
     * state 4 and returns true. Otherwise startRestoreIfNeeded chooses between retrying failures
     * and merging.
     */
    public boolean downloadNextIndex() {
        if (currentList != null && currentList.size() > CloudRestoreThreadPool.getInstance().nextIndex) {
            restoreState = 4;
            setRestoreStateDb(4);
            CMTracer.info(logTag, "download new  path. index = " + CloudRestoreThreadPool.getInstance().nextIndex);
            startDownloadAt(CloudRestoreThreadPool.getInstance().nextIndex);
            return true;
        }
        CMTracer.info(logTag, "download index is max.index = " + CloudRestoreThreadPool.getInstance().nextIndex);
        startRestoreIfNeeded();
        return false;
    }

    /**
     * Downloads index + 1. Past the end, failures raise event 10, a dialog or retryFailedRestore;
     * otherwise state 5 and 202 start the merge. Example: in a 3-item list, finishing index 2
     * gives nextIndex 3, which ends the list.
     */
    public final void processNextRestore(int index) {
        int nextIndex = index + 1;
        if (nextIndex >= currentList.size()) {
            if (CloudRestoreThreadPool.getInstance().getHasPending()) {
                sendCloudEvent(10, 0, 0);
                return;
            }
            restoreState = 5;
            setRestoreStateDb(5);
            if (eventHandler != null) {
                eventHandler.sendEmptyMessage(202);
            }
            return;
        }
        startDownloadAt(nextIndex);
    }

    /**
     * Finds the first message record whose task status is not 2 and uploads from there with
     * message state 2. When every such task has status 2, or none exists, it goes to the
     * MSGCloud.db upload with state 4. Always returns true.
     */
    public boolean uploadMsgsAndRetry() {
        for (int i = 0; i < currentList.size(); i++) {
            BcbRecord record = currentList.get(i);
            if (record != null && record.type == 10) {
                DownloadTask task = record.msgTask;
                if (task != null && task.status != 2) {
                    msgBackupState = 2;
                    setMsgState(2);
                    startUploadMsg(i);
                    return true;
                }
            }
        }
        msgBackupState = 4;
        setMsgState(4);
        startMsgDbUpload(this);
        return true;
    }

    public boolean onCleanupDone() {
        clearWorkDir();
        return false;
    }

    /**
     * Resumes a paused backup at the pool's nextIndex with state 2, through the message or normal
     * uploader by record type; a null record only logs. Past the end, no failures lead to
     * resumeUpload and failures to uploadFailedFileAgain.
     */
    public boolean resumeUploadNext() {
        if (currentList != null && currentList.size() > CloudBackUpThreadPool.getInstance().nextIndex) {
            int index = CloudBackUpThreadPool.getInstance().nextIndex;
            CMTracer.info(logTag, "upload next  file. index = " + index);
            BcbRecord record = currentList.get(index);
            if (record != null) {
                uploadState = 2;
                setBackupState(2);
                if (record.type == 10) {
                    CMTracer.info(logTag, "resume upload msg index = " + index);
                    startUploadMsg(index);
                    return true;
                }
                CMTracer.info(logTag, "resume upload noMsg index = " + index);
                startUploadBcl(index);
                return true;
            }
            CMTracer.info(logTag, "click resume .get new item .item is null .");
        } else {
            CMTracer.info(logTag, "upload index is up to max.index = " + CloudBackUpThreadPool.getInstance().nextIndex);
            if (!CloudBackUpThreadPool.getInstance().getHasPending() && !CloudBackUpThreadPool.getInstance().getHasPendingMsg()) {
                resumeUpload();
            } else {
                uploadFailedFileAgain();
            }
        }
        return true;
    }

    /**
     * Ends a message backup: the upload manager's data is cleared, message state returns to 0, and
     * resetBackupState(true) empties the list and sets uploadState 0. The 7 is held only in memory
     * during the clean-up.
     */
    public boolean releaseIdleSlot() {
        msgBackupState = 7;
        CloudMsgUploadManager.getInstance().cleanUploadData();
        msgBackupState = 0;
        setMsgState(0);
        resetBackupState(true);
        return false;
    }

    /**
     * Runs on CloudTaskThread; state 1 is stored before the message list is loaded into
     * currentList.
     */
    public boolean prepareMsgBackup(Context context, String path, int mode) {
        msgBackupState = 1;
        setMsgState(1);
        prepareMsgUpload(context, path, mode);
        return true;
    }

    /**
     * State 5 is broadcast while backupMode still holds the mode, since sendProgressBroadcast is
     * silent at 0. setBackupState(5) marks the record and persists 0. Mode, lists and the saved
     * normal list are then reset.
     */
    public boolean finishBackup(long backupTime) {
        uploadState = 5;
        if (backupMode == 0) {
            CMTracer.error("CloudAutoBackupUtil", "自动备份结束");
        }
        sendProgressBroadcast(uploadState, 0, dealtSize, totalSize, backupTime);
        if (backupMode == 1) {
            Analytics.sendEvent(this, "Cloud Storage", "manual_backup_end", null, 0L);
            BackupReminder.reset();
        }
        CloudCacheManager.getInstance().clear();
        clearWorkDir();
        setBackupState(uploadState);
        backupMode = 0;
        setBackupMode(0);
        resetBackupState(true);
        if (previousList != null) {
            previousList.clear();
        }
        previousVaultId = 0;
        return true;
    }

    public final synchronized void startCloudBackupThread(int mode) {
        new CloudTaskThread(this, "", mode).start();
    }

    /**
     * Besides returning the list's total size, this adds the size of already-uploaded records to
     * dealtSize. Message records count as uploaded at status 2, and other records at
     * status 1. A pending file of at least 10485760 bytes (10 × 1024 × 1024) sets
     * largeFileIndex, and the last such index wins. For example, 4 MB uploaded plus 12 MB pending
     * gives dealtSize +4 MB, a sum of 16 MB, and the index of the 12 MB file.
     */
    public final long calcUploadSize(BcbManager list) {
        int size = list.size();
        long sum = 0L;
        for (int i = 0; i < size; i++) {
            BcbRecord record = list.get(i);
            // A record with a null task or content is skipped and counts toward neither total.
            if (record != null) {
                long fileSize;
                if (record.type == 10) {
                    DownloadTask task = record.msgTask;
                    if (task == null) {
                        continue;
                    }
                    if (task.status == 2) {
                        dealtSize += task.fileSize;
                    }
                    fileSize = task.fileSize;
                } else {
                    BackupContent content = record.content;
                    if (content == null) {
                        continue;
                    }
                    if (content.status == 1) {
                        dealtSize += content.size;
                    } else if (content.size >= 10485760L) {
                        AppSession.getInstance().largeFileIndex = i;
                    }
                    fileSize = content.size;
                }
                sum += fileSize;
            }
        }
        // The broadcast carries this list's sum only; startBclUpload calls this for both lists, so
        // the UI gets two reports.
        sendProgressBroadcast(uploadState, 0, dealtSize, sum, 0L);
        return sum;
    }

    /**
     * Starts the CloudDownloadThread chain at 0 unless the list is empty; always returns false.
     */
    public boolean startUploadMsgIndex() {
        if (currentList.size() == 0) {
            CMTracer.info(logTag, "msgBcl is empty , not go on");
            return false;
        }
        startUploadingAt(0);
        return false;
    }

    /**
     * Read back by initState. setBackupState stores 5 and 7 as 0, so those states never come back
     * here.
     */
    public final int readUploadState() {
        return SettingDao.getIntSetting(AppPreferences.uploadStateKey, this);
    }

    /**
     * Runs on the main thread (305) after the archives are down. An empty list is a failure that
     * cleanupAfterFail resets and reports. Otherwise downloads are unpaused and the total checked
     * against free space; too little raises dialog 3 with the required space and cancels. An
     * automatic restore downloads at once, while a manual one only reports 206 with the sizes.
     */
    public boolean prepareDataRestore(Context context) {
        if (currentList != null && currentList.size() > 0) {
            AppSession.getInstance().isDownloadPaused = false;
            if (!CloudUtils.hasEnoughSpace(this, totalSize = calcDownloadSize(currentList))) {
                sendCloudEvent(3, CloudUtils.getRequiredSpace(this, totalSize), 0);
                cancelDownload();
                return false;
            }
            restoreState = 4;
            setRestoreStateDb(4);
            if (isAutoRestore) {
                startDownload();
            } else {
                sendStateMessage(206, restoreState, 0, dealtSize, totalSize, 0L);
            }
            return true;
        }
        CMTracer.info(logTag, "start download bcl is null or size = 0");
        cleanupAfterFail();
        return false;
    }

    /**
     * Adds a finished file to the running total: dealtSize becomes the record's size plus dealt.
     * Message records count only while msgUploadMode is 1. Example: dealt 4 MB and a 3 MB file
     * finishing give 7 MB. Only states 2 and 6 are broadcast, and a null record returns 0 with
     * dealtSize unchanged.
     */
    public final long updateUploadProgress(BcbRecord record, long dealt, long sum) {
        if (record == null) {
            return 0L;
        }
        int type = record.type;
        if (type == 10) {
            if (msgUploadMode == 1) {
                DownloadTask task = record.msgTask;
                if (task == null) {
                    return 0L;
                }
                dealtSize = task.fileSize + dealt;
            }
        } else {
            BackupContent content = record.content;
            if (content == null) {
                return 0L;
            }
            dealtSize = content.size + dealt;
        }
        int state = uploadState;
        if (state == 2) {
            sendProgressBroadcast(state, type, dealtSize, sum, 0L);
        } else if (state == 6) {
            sendProgressBroadcast(state, type, dealtSize, sum, 0L);
        }
        return dealtSize;
    }

    /**
     * Read back by initState.
     */
    public final int readBackupMode() {
        return SettingDao.getIntSetting(AppPreferences.backupTypeKey, this);
    }

    /**
     * Registers each receiver once. The screen receiver is registered exported for screen on,
     * screen off and user present; the cloud-exception receiver is registered not exported.
     */
    public final void registerReceivers() {
        if (!screenReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            PhoneUtils.registerExportedReceiver(this, screenReceiver, filter);
            screenReceiverRegistered = true;
        }
        if (!exceptionReceiverRegistered) {
            IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
            PhoneUtils.registerNotExportedReceiver(this, cloudExceptionReceiver, filter);
            exceptionReceiverRegistered = true;
        }
    }

    /**
     * Restore version of updateUploadProgress. Message records always count here, and states 4 and
     * 8 are reported as 501.
     */
    public final long updateDownloadProgress(BcbRecord record, long dealt, long sum) {
        if (record == null) {
            return 0L;
        }
        int type = record.type;
        if (type == 10) {
            DownloadTask task = record.msgTask;
            if (task == null) {
                return 0L;
            }
            dealtSize = task.fileSize + dealt;
        } else {
            BackupContent content = record.content;
            if (content == null) {
                return 0L;
            }
            dealtSize = content.size + dealt;
        }
        int state = restoreState;
        if (state == 4) {
            sendStateMessage(501, state, type, dealtSize, sum, 0L);
        } else if (state == 8) {
            sendStateMessage(501, state, type, dealtSize, sum, 0L);
        }
        return dealtSize;
    }

    /**
     * Vault type stored on the backup record: the super vault plan or any VIP user gives "3",
     * premium "2", standard "1" and basic "0"; anything else gives an empty string.
     */
    public final String computeVaultType(Context context) {
        String vaultPlan = CloudVaultSettings.getProductId(this);
        if (!vaultPlan.equals("CM_AND_IAP_SUPER_VAULT") && !PremiumPlanUtil.isVipUser()) {
            if (vaultPlan.equals("CM_AND_IAP_PREMIUM_VAULT")) {
                return "2";
            }
            if (vaultPlan.equals("CM_AND_IAP_STANDARD_VAULT")) {
                return "1";
            }
            if (vaultPlan.equals("CM_AND_IAP_BASIC_VAULT")) {
                return "0";
            }
            return "";
        }
        return "3";
    }

    /**
     * An empty message list ends the message backup at state 0. Otherwise state 2 is set and the
     * first upload starts; mode is not read.
     */
    public boolean startMsgUploadFirst(Context context, int mode) {
        if (currentList.size() == 0) {
            CMTracer.info(logTag, "msgBcl is empty , not go on");
            msgBackupState = 0;
            setMsgState(0);
            return false;
        }
        msgBackupState = 2;
        setMsgState(2);
        startUploadMsg(0);
        return true;
    }

    /**
     * Reloads currentList from the work copy with true as the last flag. An automatic restore then
     * runs prepareFailedAutoRestore on it, and AppSession gets the same list.
     */
    public final void saveBclList() {
        String dbPath = workDir + "kexin.db";
        currentList.loadRestoreList(this, dbPath, isAutoRestore, true);
        if (isAutoRestore) {
            currentList.prepareFailedAutoRestore();
        }
        AppSession.getInstance().currentList = currentList;
    }

    /**
     * Read from the work copy of kexin.db, so it is found only while that copy exists.
     */
    public final boolean readAutoRestoreFlag() {
        return SettingTableOperation.getBooleanSetting(AppPreferences.isAutoRestoreKey, workDir + "kexin.db");
    }

    /**
     * Runs on the main thread (304). An empty normal list fails the backup through
     * cleanupAfterBackupFail. Otherwise state 2 is set, the total covers both lists, and uploads
     * start at index 0; the message list follows when case 101 reaches the end.
     */
    public boolean startBclUpload(Context context, int mode) {
        if (currentList.size() == 0) {
            CMTracer.info(logTag, "bcl is empty , not go on");
            cleanupAfterBackupFail();
            return false;
        }
        uploadState = 2;
        setBackupState(2);
        totalSize = calcUploadSize(currentList);
        totalSize += calcUploadSize(messageList);
        startUploadBcl(0);
        return true;
    }

    /**
     * Reloads currentList from the work copy with false as the last flag; an automatic restore
     * then runs prepareAutoRestore on it.
     */
    public final void saveDownloadList() {
        String dbPath = workDir + "kexin.db";
        currentList.loadRestoreList(this, dbPath, isAutoRestore, false);
        if (isAutoRestore) {
            currentList.prepareAutoRestore();
        }
        AppSession.getInstance().currentList = currentList;
    }

    /**
     * Read from the work copy under the automatic or manual key. isAutoRestore must already be
     * loaded, as initState does.
     */
    public final int readRestoreState() {
        if (isAutoRestore) {
            return SettingTableOperation.getIntSetting(AppPreferences.autoRestoreStateKey, workDir + "kexin.db");
        }
        return SettingTableOperation.getIntSetting(AppPreferences.restoreStateKey, workDir + "kexin.db");
    }

    public void unregisterReceivers() {
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            screenReceiverRegistered = false;
        }
        if (exceptionReceiverRegistered) {
            unregisterReceiver(cloudExceptionReceiver);
            exceptionReceiverRegistered = false;
        }
    }

    /**
     * Clears the start time in the live settings under the automatic or manual key.
     */
    public final void resetProgressPrefs() {
        if (isAutoRestore) {
            SettingDao.saveLongSetting(AppPreferences.autoRestoreStartTimeKey, 0L, this);
            return;
        }
        SettingDao.saveLongSetting(AppPreferences.restoreStartTimeKey, 0L, this);
    }

    public final int readMsgBackupState() {
        return SettingDao.getIntSetting(AppPreferences.msgBackupStateKey, this);
    }

    /**
     * Accepts the standard, premium or super vault plan or a VIP user, a wider set than
     * backupVaultModules; other plans return false. Unless the backup has stopped, it reports
     * module 7 and runs VaultDbBackup's vault tables step with the live and work paths.
     */
    public boolean backupVaultData(Context context, String sourcePath, String workPath, int mode, int id) {
        String vaultPlan = CloudVaultSettings.getProductId(this);
        if (!vaultPlan.equals("CM_AND_IAP_STANDARD_VAULT") && !vaultPlan.equals("CM_AND_IAP_PREMIUM_VAULT")
                && !vaultPlan.equals("CM_AND_IAP_SUPER_VAULT") && !PremiumPlanUtil.isVipUser()) {
            return false;
        }
        if (!isBackupBusy(uploadState)) {
            return true;
        }
        sendProgressBroadcast(1, 7, 0L, 0L, 0L);
        VaultDbBackup.backupVaultTables(context, sourcePath, workPath, mode, id);
        return true;
    }

    /**
     * Live-settings form of setRestoreStateDb, keyed by isAutoRestore.
     */
    public final void saveRestoreStatePrefs(int state) {
        if (isAutoRestore) {
            SettingDao.saveIntSetting(AppPreferences.autoRestoreStateKey, state, this);
            return;
        }
        SettingDao.saveIntSetting(AppPreferences.restoreStateKey, state, this);
    }

    /**
     * Read from the work copy, where startRestore and moveMainDb keep it.
     */
    public final long readRestoreStartTime() {
        if (isAutoRestore) {
            return SettingTableOperation.getLongSetting(AppPreferences.autoRestoreStartTimeKey, workDir + "kexin.db");
        }
        return SettingTableOperation.getLongSetting(AppPreferences.restoreStartTimeKey, workDir + "kexin.db");
    }

    /**
     * Type 6 always restarts message uploads at index. The test below groups as (locked and no id
     * and offline) or not logged in or on a call or not validated. When it holds, 0 and 1 restart
     * the normal upload at index, 3, 4 and 5 the download at the pool's nextIndex, 9 re-uploads
     * failed files, 10 retries failed downloads, and other types are dropped. Otherwise the dialog
     * opens with type and minimum space.
     */
    public final void sendCloudEvent(int type, int minSpace, int index) {
        if (type == 6) {
            startUploadMsg(index);
            return;
        }
        boolean calling = CallMonitor.isCalling;
        AppSession session = AppSession.getInstance();
        boolean locked = session.isLocked;
        int kexinId = session.getKexinId();
        boolean connected = AppSession.getInstance().isConnected;
        boolean loggedIn = session.isLoggedIn;
        int validated = AppSession.getInstance().userStatus == 2 ? 1 : 0;
        // without a usable UI the operation is retried instead of showing the dialog
        if (locked && kexinId == 0 && !connected || !loggedIn || calling || validated == 0) {
            if (type != 0 && type != 1) {
                if (type != 3 && type != 4 && type != 5) {
                    if (type != 9) {
                        if (type != 10) {
                            return;
                        }
                        retryFailedRestore();
                        return;
                    }
                    uploadFailedFileAgain();
                    return;
                }
                startDownloadAt(CloudRestoreThreadPool.getInstance().nextIndex);
                return;
            }
            startUploadBcl(index);
            return;
        }
        Intent intent = new Intent(this, CloudExceptionDialogActivity.class);
        intent.putExtra("cloud_exception_id", type);
        intent.putExtra("cloud_min_space", minSpace);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Inserts a running record (status 1) with start and end time both now and a vault type from
     * computeVaultType; the row id, cast to int, becomes vaultId.
     */
    public int createBackupRecord(int mode) {
        BackupRecord info = new BackupRecord();
        info.deviceName = FileUtils.getDeviceId(this);
        info.backupMode = mode;
        info.osType = "android";
        info.endTime = info.startTime = System.currentTimeMillis();
        info.status = 1;
        info.vaultType = computeVaultType(this);
        info.usedSize = 0L;
        return (int) BackupTaskDao.insert(this, info);
    }

    /**
     * Restore version of calcUploadSize. Records with downloaded == 1 add to dealtSize, the list's
     * total is returned, and 501 is reported with state 4. Example: 2 MB downloaded, 5 MB not, and
     * 1 MB downloaded add 3 MB to dealtSize and return 8 MB.
     */
    public final long calcDownloadSize(BcbManager list) {
        int size = list.size();
        long sum = 0L;
        for (int i = 0; i < size; i++) {
            BcbRecord record = list.get(i);
            if (record != null) {
                long fileSize;
                if (record.type == 10) {
                    DownloadTask task = record.msgTask;
                    if (task == null) {
                        continue;
                    }
                    if (task.downloaded == 1) {
                        dealtSize += task.fileSize;
                    }
                    fileSize = task.fileSize;
                } else {
                    BackupContent content = record.content;
                    if (content == null) {
                        continue;
                    }
                    if (content.downloaded == 1) {
                        dealtSize += content.size;
                    }
                    fileSize = content.size;
                }
                sum += fileSize;
            }
        }
        sendStateMessage(501, 4, 0, dealtSize, sum, 0L);
        return sum;
    }

    /**
     * After a finished backup, marks uploaded pictures (type 1) and videos (type 2) as backed up
     * in the album table. File names starting with "thumbnails" are skipped, and an empty path set
     * makes no call.
     */
    public final void shareFilesToMedia(Context context, BcbManager list) {
        if (list.size() != 0) {
            ArrayList picPaths = new ArrayList<>();
            ArrayList videoPaths = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                BcbRecord record = list.get(i);
                if (record != null) {
                    int type = record.type;
                    if (type == 1) {
                        BackupContent picInfo = record.content;
                        if (picInfo != null && !picInfo.fileName.startsWith("thumbnails")) {
                            picPaths.add(picInfo.filePath);
                        }
                    } else if (type == 2) {
                        BackupContent videoInfo = record.content;
                        if (videoInfo != null && !videoInfo.fileName.startsWith("thumbnails")) {
                            videoPaths.add(videoInfo.filePath);
                        }
                    }
                }
            }
            if (!picPaths.isEmpty()) {
                AlbumDataTable.markImagesBackedUp(context, picPaths);
            }
            if (!videoPaths.isEmpty()) {
                AlbumDataTable.markVideosBackedUp(context, videoPaths);
            }
        }
    }

    /**
     * Unless the backup has stopped, reports module 10 and resets the message upload manager.
     */
    public boolean prepareMsgModule(Context context, String dbPath, int mode, int id) {
        if (!isBackupBusy(uploadState)) {
            return true;
        }
        sendProgressBroadcast(1, 10, 0L, 0L, 0L);
        clearSessionCache();
        return true;
    }

    /**
     * Asks the user service for the current user's serial number through reflection on
     * Process.myUserHandle and getSerialNumberForUser. It returns an empty string when that
     * service is absent and "0" on any exception.
     */
    public final String getSerialNumber() {
        try {
            Object userManager = getSystemService("user");
            if (userManager != null) {
                Object userHandle = android.os.Process.class.getMethod("myUserHandle").invoke(null);
                return userManager.getClass().getMethod("getSerialNumberForUser", userHandle.getClass())
                        .invoke(userManager, userHandle).toString();
            }
            return "";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Returns what BackupContentStore.resetSyncFlags reports.
     */
    public final boolean checkDeviceFlag(Context context) {
        return BackupContentStore.resetSyncFlags(context);
    }

    /**
     * Unless the backup has stopped, reports module 8 and runs VaultDbBackup's main tables step
     * for this backup.
     */
    public boolean backupMainDb(Context context, String sourcePath, String workPath, int mode, int id) {
        if (!isBackupBusy(uploadState)) {
            return true;
        }
        sendProgressBroadcast(1, 8, 0L, 0L, 0L);
        VaultDbBackup.backupMainTables(context, sourcePath, workPath, mode, id);
        return true;
    }

    /**
     * Gives up on failed downloads without retrying: state 5 and 202 merge what has arrived, and
     * the pending flag is cleared.
     */
    public final void cancelRestore() {
        restoreState = 5;
        setRestoreStateDb(5);
        if (eventHandler != null) {
            eventHandler.sendEmptyMessage(202);
        }
        CloudRestoreThreadPool.getInstance().setHasPending(false);
    }

    /**
     * Writes the state to the record of vaultId, then persists it for initState. Finished (5) and
     * cancelled (7) are stored as 0, so the next start does not resume them, and 7 also sets
     * uploadState to 0 at once. Example: after setBackupState(7), isBackupBusy(uploadState) is
     * already false.
     */
    public final void setBackupState(int state) {
        BackupTaskDao.updateStatus(this, state, vaultId);
        if (state == 7) {
            uploadState = 0;
            state = 0;
        } else if (state == 5) {
            state = 0;
        }
        SettingDao.saveIntSetting(AppPreferences.uploadStateKey, state, this);
    }

    /**
     * Cancels a message backup. The work folder and lists are cleared while uploadState is kept,
     * and message state returns to 0; the 6 is held only in memory.
     */
    public boolean cancelMsgUpload() {
        msgBackupState = 6;
        clearWorkDir();
        resetBackupState(false);
        msgBackupState = 0;
        setMsgState(0);
        return false;
    }

    /**
     * Unlike uploadFailedFileAgain, does not queue the failed files again. Message failures go to
     * the MSGCloud.db upload, or else normal failures to the archive uploads, and both flags are
     * then cleared.
     */
    public final void retryFailedUpload() {
        if (CloudBackUpThreadPool.getInstance().getHasPendingMsg()) {
            startMsgDbUpload(this);
        } else if (CloudBackUpThreadPool.getInstance().getHasPending()) {
            startBclBtlUpload(this);
        }
        CloudBackUpThreadPool.getInstance().setHasPendingMsg(false);
        CloudBackUpThreadPool.getInstance().setHasPending(false);
    }

    public final void setBackupMode(int mode) {
        SettingDao.saveIntSetting(AppPreferences.backupTypeKey, mode, this);
    }

    /**
     * State 9 is written and reported, then the work folder, which holds that copy of kexin.db, is
     * deleted along with caches and the list; restoreState is left at 0 in memory.
     */
    public boolean cancelDownload() {
        restoreState = 9;
        setRestoreStateDb(9);
        sendStateMessage(501, restoreState, 0, dealtSize, totalSize, 0L);
        restoreState = 0;
        CloudCacheManager.getInstance().clear();
        clearWorkDir();
        resetRestoreState(false);
        return false;
    }

    /**
     * Loads currentList from the records saved for backup id and shares it with AppSession.
     */
    public final void applyModuleSelection(Context context, int id) {
        currentList.loadBackupList(this, id);
        AppSession.getInstance().currentList = currentList;
    }

    public final void setMsgState(int state) {
        SettingDao.saveIntSetting(AppPreferences.msgBackupStateKey, state, this);
    }

    /**
     * No binder is returned when canStart fails or the intent has no data. The message list gets
     * MessageListBinder and is tracked, and the cloud screen gets LocalBinder and is not tracked.
     * Any other tag counts as an open chat: its unread count is cleared before NotifierBinder is
     * returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (!PackageUtil.canStart(this)) {
            return null;
        }
        super.onBind(intent);
        String messageTag = intent.getDataString();
        if (messageTag != null) {
            if (messageTag.equals("MessagesActivityClass")) {
                System.out.println("binder message List");
                activeBinderTags.add(messageTag);
                return messageListBinder;
            }
            if (messageTag.equals("CloudOperationClass")) {
                return localBinder;
            }
            removeUnreadCount(messageTag);
            activeBinderTags.add(messageTag);
            return notifierBinder;
        }
        return null;
    }

    /**
     * Registers receivers and sets up push: when isPushEnabled is true only if at least one user
     * row exists, otherwise always. initState then reloads persisted states and resumes any
     * unfinished job.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        CMTracer.info("CMCoreService", "service created!");
        registerReceivers();
        packageName = getPackageName();
        if (activityManager == null) {
            activityManager = (ActivityManager) getSystemService("activity");
        }
        if (PackageUtil.isPushEnabled(this)) {
            if (KexinUserDao.countKexinUsers(this) > 0) {
                PushTokenManager.initPush(this);
            }
        } else {
            PushTokenManager.initPush(this);
        }
        initState();
    }

    /**
     * When canStart fails, only the receivers are removed and the superclass is not called;
     * otherwise the connecting thread is stopped too.
     */
    @Override
    public void onDestroy() {
        if (!PackageUtil.canStart(this)) {
            unregisterReceivers();
            return;
        }
        super.onDestroy();
        unregisterReceivers();
        stopConnectThread();
    }

    /**
     * Same tag handling as onBind for a screen binding again; the cloud tag is not tracked.
     */
    @Override
    public void onRebind(Intent intent) {
        if (PackageUtil.canStart(this)) {
            super.onRebind(intent);
            String messageTag = intent.getDataString();
            if (messageTag != null) {
                if (messageTag.equals("MessagesActivityClass")) {
                    System.out.println("rebinder message List");
                    activeBinderTags.add(messageTag);
                    return;
                }
                if (!messageTag.equals("CloudOperationClass")) {
                    activeBinderTags.add(messageTag);
                    removeUnreadCount(messageTag);
                }
            }
        }
    }

    /**
     * A null intent only creates the phone parser. Otherwise the connecting thread and heartbeat
     * start, and startReason picks extra work. Boot after activation registers receivers and reads
     * the serial number, defender creates the parser, init-lock registers receivers, auto-backup
     * starts an automatic backup, and the push reason initialises push when enabled.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (PackageUtil.canStart(this)) {
            super.onStart(intent, startId);
            if (intent == null) {
                Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
                CMTracer.info("CMCoreService", "service started -- intent=null !");
                return;
            }
            startWorkerThread();
            // the heartbeat connects, and logs in through OnClientConnected, once signed in, and reconnects a dropped connection
            Heartbeat.startHeartbeat();
            String startReason = intent.getStringExtra("startReason");
            if (!StringHelper.isEmpty(startReason)) {
                if (startReason.equals("startOnBootCompleted") && AppLauncher.isActivated(this)) {
                    registerReceivers();
                    if (StringHelper.isEmpty(deviceSerialNumber)) {
                        deviceSerialNumber = getSerialNumber();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).start();
                    Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
                    return;
                }
                if (startReason.equals("startOnDefender")) {
                    Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
                    return;
                }
                if (startReason.equals("startOnInitLock")) {
                    registerReceivers();
                    return;
                }
                if (startReason.equals("startAutoBackup")) {
                    startAutoBackup(0);
                    return;
                }
                if (!startReason.equals("startOnAppLock") && startReason.equals("startBaiduPush")
                        && PackageUtil.isPushEnabled(this)) {
                    PushTokenManager.initPush(this);
                }
            }
        }
    }

    /**
     * When canStart passes, the superclass receives 1 in place of the given flags.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CMTracer.info("kexin.Service", "onStartCommand flags:" + flags + ",startId:" + startId);
        if (!PackageUtil.canStart(this)) {
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, 1, startId);
    }

    /**
     * Returning true makes Android call onRebind on a later bind, which keeps activeBinderTags
     * current.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (!PackageUtil.canStart(this)) {
            return true;
        }
        String messageTag = intent.getDataString();
        if (messageTag != null) {
            System.out.println("unbinder message   " + messageTag);
            activeBinderTags.remove(messageTag);
        }
        return true;
    }

    /**
     * setBackupState(7) persists 0 and sets uploadState 0, and the mode goes to 0. Caches, the
     * work folder and this vault's content rows are removed and the lists reset. The BTL archive
     * is still uploaded afterwards on BtlUploadThread.
     */
    public boolean cancelBackupUpload() {
        uploadState = 7;
        setBackupState(7);
        backupMode = 0;
        setBackupMode(0);
        CloudCacheManager.getInstance().clear();
        clearWorkDir();
        sendProgressBroadcast(uploadState, 0, dealtSize, totalSize, 0L);
        BackupContentStore.deleteByOwner(this, vaultId);
        resetBackupState(false);
        new BtlUploadThread(this, vaultId).start();
        return false;
    }

    /**
     * In automatic mode a busy message backup is resumed first. A busy upload resumes through
     * resumePhase when the first running record is not finished (5) or cancelled (7). Otherwise
     * the persisted state is reset and a new backup starts in the current mode. Returns false when
     * nothing was busy.
     */
    public final boolean resumeOrSkipBackup() {
        if (backupMode == 0 && resumeMsgBackupIfNeeded()) {
            return true;
        }
        if (isBackupBusy(uploadState)) {
            BackupRecord record = BackupTaskDao.findFirstRunning(this);
            if (record != null) {
                int status = record.status;
                if (status != 5 && status != 7) {
                    resumePhase(this, record.vaultId, uploadState, record.backupMode);
                    return true;
                }
            }
            uploadState = 0;
            SettingDao.saveIntSetting(AppPreferences.uploadStateKey, 0, this);
            clearWorkDir();
            startAutoBackup(backupMode);
            return true;
        }
        return false;
    }

    /**
     * Writes time into the work copy under the restore start-time key for the current restore
     * kind.
     */
    public final void saveLastBackupTime(long time) {
        if (isAutoRestore) {
            SettingTableOperation.saveLongSetting(AppPreferences.autoRestoreStartTimeKey, time, workDir + "kexin.db");
            return;
        }
        SettingTableOperation.saveLongSetting(AppPreferences.restoreStartTimeKey, time, workDir + "kexin.db");
    }

    /**
     * index is the record id and phase the persisted uploadState. Phase 1 cleans up and starts
     * again with mode. Phases 2 and 6 reload both lists and sizes, then go to
     * uploadFailedFileAgain when the pool finds unfinished items and to resumeUpload otherwise.
     * Phase 3 redoes the kexin, BCL and BTL uploads, and phase 4 only BTL.
     */
    public final void resumePhase(Context context, int index, int phase, int mode) {
        switch (phase) {
            case 1:
                cleanupAfterBackupFail();
                startAutoBackup(mode);
                return;
            case 2:
            case 6: {
                CMTracer.info(logTag, "initCloudData upload file");
                vaultId = index;
                applyModuleSelection(this, index);
                messageList.loadMsgList(this);
                totalSize = calcUploadSize(currentList);
                totalSize += calcUploadSize(messageList);
                boolean normalFailed = CloudBackUpThreadPool.getInstance().hasUnfinishedItem(currentList);
                boolean msgFailed = CloudBackUpThreadPool.getInstance().hasUnfinishedItem(messageList);
                if (!normalFailed && !msgFailed) {
                    resumeUpload();
                    return;
                }
                uploadFailedFileAgain();
                return;
            }
            case 3:
                vaultId = index;
                applyModuleSelection(this, index);
                totalSize = calcUploadSize(currentList);
                startBclBtlUpload(context);
                return;
            case 4:
                vaultId = index;
                applyModuleSelection(this, index);
                totalSize = calcUploadSize(currentList);
                new CloudUploadThread(this, vaultId, true).start();
                return;
            default:
                return;
        }
    }

    /**
     * Resets the message upload manager and loads the message list into currentList.
     */
    public boolean prepareMsgUpload(Context context, String path, int mode) {
        clearSessionCache();
        currentList.loadMsgList(this);
        return false;
    }

    /**
     * Stored in the work copy of kexin.db rather than the live settings, under the key chosen by
     * isAutoRestore.
     */
    public final void setRestoreStateDb(int state) {
        if (isAutoRestore) {
            SettingTableOperation.saveIntSetting(AppPreferences.autoRestoreStateKey, state, workDir + "kexin.db");
            return;
        }
        SettingTableOperation.saveIntSetting(AppPreferences.restoreStateKey, state, workDir + "kexin.db");
    }

    /**
     * mode 0 is automatic, 1 manual, and a running manual backup always wins. If the running
     * backup is automatic, a new automatic one yields to a busy message backup or restore. A new
     * manual one cancels the automatic upload and pauses a message backup. Then a busy upload or
     * restore still returns false. Otherwise state 1 and the mode are saved, progress is broadcast
     * and ManualBackupThread starts.
     */
    public boolean startAutoBackup(int mode) {
        if (backupMode == 1 && isBackupBusy(uploadState)) {
            CMTracer.info(logTag, "manual backup is ing , not go on");
            return true;
        }
        if (backupMode == 0) {
            if (mode == 0) {
                if (isMsgBackupBusy(msgBackupState)) {
                    CMTracer.info(logTag, "msg backup is ing , auto backup not go on");
                    return true;
                }
                if (isRestoreBusy(restoreState)) {
                    CMTracer.info(logTag, "restore is ing , auto backup not go on");
                    return true;
                }
            } else if (mode == 1) {
                if (isBackupBusy(uploadState)) {
                    CMTracer.info(logTag, "backup manual ,cancel auto upload");
                    Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                    // cancelBackupUpload leaves uploadState at 0, so the busy check below passes
                    // and the manual backup starts.
                    cancelBackupUpload();
                }
                if (isMsgBackupBusy(msgBackupState)) {
                    CMTracer.info(logTag, "pause upload msg process");
                    pauseMsgUpload();
                }
            }
        }
        if (isBackupBusy(uploadState)) {
            CMTracer.info(logTag, "backup is ing , not go on");
            return false;
        }
        if (isRestoreBusy(restoreState)) {
            CMTracer.info(logTag, "restore is ing , not go on");
            return false;
        }
        resetBackupState(true);
        uploadState = 1;
        setBackupState(1);
        backupMode = mode;
        setBackupMode(mode);
        PhoneUtils.ensureDirectory(workDir);
        sendProgressBroadcast(1, 0, 0L, 0L, 0L);
        new ManualBackupThread(this, backupMode).start();
        return true;
    }

    /**
     * Order matters: workDir must be set before the auto flag and restore state are read from its
     * kexin.db copy, and isAutoRestore before readRestoreState picks its key. A resumed backup or
     * restore ends the method; only with neither does a message backup resume.
     */
    public final void initState() {
        currentList = new BcbManager();
        messageList = new BcbManager();
        databaseDir = getDatabasePath("kexin.db").getParent() + File.separator;
        workDir = AppPaths.CLOUD_WORK_DIR;
        msgWorkDir = AppPaths.MSG_CLOUD_DIR;
        // cloudSecret and cloudSpaceUrl are both read from the same settings key.
        FilePaths.cloudUser = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        FilePaths.cloudSecret = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, this);
        FilePaths.cloudSpaceUrl = FilePaths.cloudSecret;
        uploadState = readUploadState();
        backupMode = readBackupMode();
        isAutoRestore = readAutoRestoreFlag();
        restoreState = readRestoreState();
        msgBackupState = readMsgBackupState();
        if (resumeOrSkipBackup() || resumeRestoreIfNeeded()) {
            return;
        }
        resumeMsgBackupIfNeeded();
    }

    public final void initWorkers() {
        if (AppSession.serverConfig == null) { // the chat media's upload and download threads, started once
            MessageSender.initHandlers();
        }
    }

    /**
     * Starts a message-only backup. No product id returns false, and no pending backup task
     * returns true with nothing done. A busy automatic upload is paused and its transfer
     * cancelled; a busy manual upload, restore or message backup is left alone; all of these
     * return true. Otherwise msgUploadMode takes mode and CloudTaskThread starts, the only path
     * returning false.
     */
    public boolean requestBackup(int mode) {
        if (StringHelper.isEmpty(CloudVaultSettings.getProductId(this))) {
            return false;
        }
        if (!BackupTaskDao.hasPendingTask(this)) {
            return true;
        }
        if (isBackupBusy(uploadState)) {
            int currentMode = backupMode;
            if (currentMode == 0) {
                cancelUploadNow();
                Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
            } else if (currentMode == 1) {
                CMTracer.info(logTag, "backup is ing , not go on");
            }
            return true;
        }
        if (isRestoreBusy(restoreState)) {
            CMTracer.info(logTag, "restore is ing , not go on");
            return true;
        }
        if (isMsgBackupBusy(msgBackupState)) {
            return true;
        }
        this.msgUploadMode = mode;
        PhoneUtils.ensureDirectory(msgWorkDir);
        startCloudBackupThread(mode);
        return false;
    }

    /**
     * Resumes the message backup from its stored state while it is busy.
     */
    public final boolean resumeMsgBackupIfNeeded() {
        if (isMsgBackupBusy(msgBackupState)) {
            resumeByPhase(msgBackupState);
            return true;
        }
        return false;
    }

    /**
     * Saved in the live settings; readAutoRestoreFlag reads the same key from the work copy.
     */
    public final void setSaveAutoRestore(boolean autoRestore) {
        SettingDao.saveBooleanSetting(AppPreferences.isAutoRestoreKey, autoRestore, this);
    }

    /**
     * 1 loads the message list again on CloudTaskThread. 2, 3 and 5 reload the list and continue
     * from the first unfinished message. 4 uploads MSGCloud.db again, and other states do nothing.
     */
    public final void resumeByPhase(int state) {
        switch (state) {
            case 1:
                startCloudBackupThread(msgUploadMode);
                return;
            case 2:
            case 3:
            case 5:
                currentList.loadMsgList(this);
                AppSession.getInstance().currentList = currentList;
                uploadMsgsAndRetry();
                return;
            case 4:
                startMsgDbUpload(this);
                return;
            default:
                return;
        }
    }

    /**
     * Resumes a busy restore from its stored state.
     */
    public final boolean resumeRestoreIfNeeded() {
        if (isRestoreBusy(restoreState)) {
            resumeRestoreStep(this);
            return true;
        }
        return false;
    }

    /**
     * Starts one normal-file upload at index in the pool. Paused or cancelled backups (6, 7) and
     * empty lists return at once, and an unvalidated user posts 105.
     */
    public final synchronized void startUploadBcl(int index) {
        if (isUploadStopped(uploadState)) {
            return;
        }
        if (currentList.size() == 0) {
            CMTracer.info(logTag, "in upload bcl size 0");
            return;
        }
        if (AppSession.getInstance().userStatus != 2) {
            eventHandler.sendEmptyMessage(105);
            return;
        }
        // Every normal-file upload needs a network that the backup allows (not mobile data while
        // 3G/4G transfers are off), whatever the backup mode. Losing it pauses the upload with
        // state 6 and raises dialog type 7.
        if (!CloudUtils.isNetworkAllowedForBackup(this)) {
            AppSession.getInstance().isUploadPaused = true;
            Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
            cancelUploadNow();
            postWhatDup(313);
            sendCloudEvent(7, 0, index);
            return;
        }
        CloudBackUpThreadPool.getInstance().runNextTask(currentList, index, eventHandler, this);
    }

    /**
     * Refuses while a restore or backup is busy, saving the auto flag and making both work folders
     * first. State 0 and the start time go into the copy, then DownloadThread starts from the BTL
     * archive.
     */
    public boolean startRestore(boolean autoRestore) {
        if (isRestoreBusy(restoreState)) {
            CMTracer.info(logTag, "restore is ing , not go on");
            return false;
        }
        if (isBackupBusy(uploadState)) {
            CMTracer.info(logTag, "backup is ing , not go on");
            return false;
        }
        isAutoRestore = autoRestore;
        setSaveAutoRestore(autoRestore);
        PhoneUtils.ensureDirectory(workDir);
        PhoneUtils.ensureDirectory(msgWorkDir);
        // The live kexin.db is copied into workDir first, because setRestoreStateDb and
        // saveLastBackupTime write their keys into that copy. clearWorkDir deletes the copy, and
        // the persisted restore state goes with it. The backed-up copy replaces it once the lists
        // are down (moveMainDb).
        copyLiveDb(databaseDir + "kexin.db", workDir + "kexin.db");
        restoreState = 0;
        setRestoreStateDb(0);
        saveLastBackupTime(System.currentTimeMillis());
        new DownloadThread(this, false).start();
        return true;
    }

    /**
     * Paused (8) or cancelled (9).
     */
    public final boolean isDownloadStopped(int state) {
        return state == 8 || state == 9;
    }

    /**
     * Runs on CloudUploadThread. It saves the list's states to BCL for the vault, removes
     * duplicates, resets sync flags, sets state 3 and uploads the kexin archive once; that failing
     * posts 303 to run the whole thread again. The BCL zip is built unless a non-empty one exists
     * and gets up to three tries. Success records totalSize and the time for the record; a third
     * failure posts 303.
     */
    public final boolean uploadBclToCloud(Context context, int index) {
        currentList.saveBackupList(this, vaultId);
        releaseBcl(context, currentList);
        checkDeviceFlag(context);
        uploadState = 3;
        setBackupState(3);
        if (!moveMainDb(true)) {
            eventHandler.sendEmptyMessage(303);
            return false;
        }
        String dbPath = workDir + "BCL.db";
        String remotePath = FilePaths.REMOTE_DIR + FilePaths.bclArchiveName;
        String zipPath = workDir + FilePaths.bclArchiveName;
        File zipFile = new File(zipPath);
        File dbFile = new File(dbPath);
        if (!zipFile.exists() || zipFile.length() == 0L) {
            if (!dbFile.exists()) {
                copyDbFileTwo(databaseDir, workDir, "BCL.db");
            }
            ArrayList files = new ArrayList<>();
            files.add(dbFile);
            try {
                ZipUtil.zipFiles(files, zipFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbFile.delete();
        for (int i = 0; i < 3; i++) {
            S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance()
                    .UploadSmallFileToCloud(zipPath, remotePath, "", "", "", "application/octet-stream",
                            FilePaths.cloudUser, FilePaths.cloudSecret);
            if (result != null && result.completed) {
                BackupTaskDao.updateProgress(context, totalSize, result.version, System.currentTimeMillis(), index);
                zipFile.delete();
                break;
            }
            if (i == 2) {
                zipFile.delete();
                eventHandler.sendEmptyMessage(303);
                return false;
            }
        }
        return true;
    }

    /**
     * 1 downloads from the BTL archive and 2 from the BCL one. 4 reloads the list, lets the pool
     * check it for unfinished items, then retries failures or merges. 5 reloads and merges, and 8
     * reloads the list and stays paused. Returns true unless the state is 0, 6 or 9.
     */
    public final boolean resumeRestoreStep(Context context) {
        switch (restoreState) {
            case 1:
                new DownloadThread(context, false).start();
                break;
            case 2:
                new DownloadThread(context, true).start();
                break;
            case 4:
                saveDownloadList();
                dealtSize = 0L;
                totalSize = calcDownloadSize(currentList);
                CloudRestoreThreadPool.getInstance().hasUnfinishedItem(currentList);
                startRestoreIfNeeded();
                break;
            case 5:
                saveDownloadList();
                dealtSize = 0L;
                totalSize = calcDownloadSize(currentList);
                new RestoreThread(this).start();
                break;
            case 8:
                saveBclList();
                dealtSize = 0L;
                totalSize = calcDownloadSize(currentList);
                break;
            default:
                break;
        }
        int state = restoreState;
        return state != 0 && state != 6 && state != 9;
    }

    /**
     * Free means idle (0), finished (5) or cancelled (7); anything else is busy and logged.
     */
    public boolean isBackupBusy(int state) {
        if (state != 0 && state != 5 && state != 7) {
            CMTracer.info(logTag, "Upload is ing , not go on");
            return true;
        }
        return false;
    }

    /**
     * Runs after the BCL step. State 4 is set, then the record is marked 5 before the upload. The
     * BTL zip is built as in uploadBtlBackup and tried up to three times; success stores state 5,
     * persisted as 0. Then 102 carries the record's end minus start time, 0 without a record, to
     * finishBackup, and uploaded pictures and videos are marked in the album. A third failure
     * posts 303 instead.
     */
    public final boolean uploadBtlToCloud(Context context, int index) {
        try {
            uploadState = 4;
            setBackupState(4);
            BackupTaskDao.updateStatus(this, 5, vaultId);
            String dbPath = workDir + "BTL_2015.db";
            String remotePath = FilePaths.REMOTE_DIR + FilePaths.btlArchiveName;
            String zipPath = workDir + FilePaths.btlArchiveName;
            File zipFile = new File(zipPath);
            File dbFile = new File(dbPath);
            if (!zipFile.exists()) {
                if (!dbFile.exists()) {
                    copyDbFileTwo(databaseDir, workDir, "BTL_2015.db");
                }
                ArrayList files = new ArrayList<>();
                files.add(dbFile);
                ZipUtil.zipFiles(files, zipFile);
            }
            dbFile.delete();
            for (int i = 0; i < 3; i++) {
                S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(zipPath, remotePath, "", "", "", "application/octet-stream",
                                FilePaths.cloudUser, FilePaths.cloudSecret);
                if (result != null && result.completed) {
                    CMTracer.info(logTag, "btl_2015.zip backup complete. size = " + zipFile.length());
                    zipFile.delete();
                    setBackupState(5);
                    break;
                }
                if (i == 2) {
                    zipFile.delete();
                    eventHandler.sendEmptyMessage(303);
                    return false;
                }
            }
            BackupRecord info = BackupTaskDao.findById(context, index);
            long startTime;
            long endTime;
            if (info != null) {
                startTime = info.startTime;
                endTime = info.endTime;
            } else {
                startTime = 0L;
                endTime = 0L;
            }
            Message message = eventHandler.obtainMessage();
            message.what = 102;
            message.obj = endTime - startTime;
            eventHandler.sendMessage(message);
            shareFilesToMedia(context, currentList);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears the lists, large-file index, vault id, pending map and pool index, and isEnd also
     * sets uploadState 0. Sizes are kept while msgUploadMode is 1, so the message phase keeps the
     * backup's totals.
     */
    public void resetBackupState(boolean isEnd) {
        if (isEnd) {
            uploadState = 0;
        }
        currentList.clear();
        AppSession.getInstance().currentList.clear();
        AppSession.getInstance().largeFileIndex = -1;
        vaultId = 0;
        if (msgUploadMode == 0) {
            totalSize = 0L;
            dealtSize = 0L;
        }
        pendingMap.clear();
        CloudBackUpThreadPool.getInstance().resetIndex();
    }

    /**
     * Free means idle (0), cancelled (6) or releasing (7).
     */
    public final boolean isMsgBackupBusy(int state) {
        if (state != 0 && state != 7 && state != 6) {
            CMTracer.info(logTag, "msg backup is ing, not go on");
            return true;
        }
        return false;
    }

    /**
     * skipBcl false: the kexin and BCL archives go before BTL.
     */
    public boolean startBclBtlUpload(Context context) {
        new CloudUploadThread(context, vaultId, false).start();
        return true;
    }

    /**
     * isEnd also sets restoreState 0; the list, sizes, pending map and restore pool index are
     * always cleared.
     */
    public void resetRestoreState(boolean isEnd) {
        if (isEnd) {
            restoreState = 0;
        }
        currentList.clear();
        totalSize = 0L;
        dealtSize = 0L;
        pendingMap.clear();
        CloudRestoreThreadPool.getInstance().resetIndex();
    }

    /**
     * Free means idle (0), done (6) or cancelled (9).
     */
    public boolean isRestoreBusy(int state) {
        if (state != 0 && state != 6 && state != 9) {
            CMTracer.info(logTag, "download is ing or restore is ing, not go on");
            return true;
        }
        return false;
    }

    /**
     * Reached after all normal files. Failures raise dialog 9; otherwise the database archives
     * upload.
     */
    public final void checkUploadEnd() {
        if (CloudBackUpThreadPool.getInstance().getHasPending()) {
            sendCloudEvent(9, 0, 0);
            return;
        }
        startBclBtlUpload(this);
    }

    /**
     * Marks the backup failed (7, persisted as 0), then clears caches, the work folder and this
     * vault's content rows and resets the lists.
     */
    public final void cleanupAfterBackupFail() {
        uploadState = 7;
        setBackupState(7);
        // reported while backupMode still names the backup, so that its screen hears the end
        sendProgressBroadcast(uploadState, 0, dealtSize, totalSize, 0L);
        backupMode = 0;
        setBackupMode(0);
        CloudCacheManager.getInstance().clear();
        clearWorkDir();
        BackupContentStore.deleteByOwner(this, vaultId);
        resetBackupState(false);
    }

    /**
     * Paused (6) or cancelled (7).
     */
    public final boolean isUploadStopped(int state) {
        return state == 6 || state == 7;
    }

    /**
     * Reloads the failed normal files when the pending flag is set, and the message list when the
     * message flag is set, clearing each flag. The pool index is reset and state 2 set; normal
     * files upload first, otherwise the message list is swapped in. With neither, it only logs and
     * the state stays 2.
     */
    public final void uploadFailedFileAgain() {
        CMTracer.info(logTag, "upload failed file again");
        boolean uploadAgain = false;
        boolean msgUploadAgain = false;
        if (CloudBackUpThreadPool.getInstance().getHasPending()) {
            if (currentList != null) {
                currentList.clear();
            } else {
                currentList = new BcbManager();
            }
            currentList.loadFailedBackupList(this, vaultId);
            CloudBackUpThreadPool.getInstance().setHasPending(false);
            uploadAgain = true;
        }
        if (CloudBackUpThreadPool.getInstance().getHasPendingMsg()) {
            if (messageList != null) {
                messageList.clear();
            } else {
                messageList = new BcbManager();
            }
            messageList.loadMsgList(this);
            CloudBackUpThreadPool.getInstance().setHasPendingMsg(false);
            msgUploadAgain = true;
        }
        CloudBackUpThreadPool.getInstance().resetIndex();
        uploadState = 2;
        setBackupState(2);
        if (currentList != null && currentList.size() > 0 && uploadAgain) {
            CMTracer.info(logTag, "upload failed file again... bcl.size = " + currentList.size());
            AppSession.getInstance().currentList = currentList;
            startUploadBcl(0);
            return;
        }
        if (messageList != null && messageList.size() > 0 && msgUploadAgain) {
            CMTracer.info(logTag, "upload failed file again... msg bcl.size = " + messageList.size());
            finishUploadSwap();
            return;
        }
        CMTracer.info(logTag, "uploadFailedFileAgain else");
    }

    /**
     * The report is sent after the reset, so it carries state 0 and zero sizes.
     */
    public final void cleanupAfterFail() {
        resetProgressPrefs();
        saveRestoreStatePrefs(0);
        setSaveAutoRestore(false);
        CloudCacheManager.getInstance().clear();
        clearWorkDir();
        resetRestoreState(true);
        sendStateMessage(501, restoreState, 0, dealtSize, totalSize, 0L);
    }

    /**
     * Runs at the end of DownloadThread: the download list is loaded from the work copy and 305
     * continues on the main thread.
     */
    public boolean handleDownloadFinish(Context context) {
        PhoneUtils.ensureDirectory(workDir);
        saveDownloadList();
        eventHandler.sendEmptyMessage(305);
        return false;
    }

    /**
     * Message version of startUploadBcl with no network check; the pool reports on eventHandler,
     * and case 103 handles message-file results.
     */
    public final synchronized void startUploadMsg(int index) {
        if (isUploadStopped(uploadState)) {
            return;
        }
        if (currentList.size() == 0) {
            return;
        }
        if (AppSession.getInstance().userStatus != 2) {
            eventHandler.sendEmptyMessage(105);
            return;
        }
        CloudBackUpThreadPool.getInstance().runNextTask(currentList, index, eventHandler, this);
    }

    /**
     * Binder for chat screens. The listener it sets is the one the callbacks use, and removal only
     * clears it when the caller passes the listener currently set, so a closing screen cannot drop
     * a newer one.
     */
    public class NotifierBinder extends Binder {
        public void setMessageListener(ChatGroupCallback callback) {
            chatListener = callback;
        }

        public void removeMessageListener(ChatGroupCallback callback) {
            if (chatListener == callback) {
                chatListener = null;
            }
        }
    }

    /**
     * Binder for the message list screen; the holder set here is refreshed on new messages and
     * never cleared by this binder.
     */
    public class MessageListBinder extends Binder {
        public void setMessageListListener(MessageListListener holder) {
            mediaHolder = holder;
        }
    }

    /**
     * Keeps isScreenOff current: screen off sets it, and screen on or user present clears it.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        public String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                isScreenOff = false;
                CMTracer.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_SCREEN_ON");
                return;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                isScreenOff = true;
                CMTracer.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_SCREEN_OFF");
                return;
            }
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                isScreenOff = false;
                CMTracer.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_USER_PRESENT");
            }
        }
    }

    /**
     * Returned to the cloud screen so it can call the backup and restore methods directly.
     */
    public class LocalBinder extends Binder {
        public CMCoreService getService() {
            return CMCoreService.this;
        }
    }

    /**
     * Runs runManualBackup off the main thread for both automatic and manual modes.
     */
    public class ManualBackupThread extends Thread {
        public Context context;
        public int mode;

        public ManualBackupThread(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            runManualBackup(context, mode);
        }
    }

    /**
     * Uploads the BTL archive off the main thread after a cancel.
     */
    public class BtlUploadThread extends Thread {
        public Context context;
        public int vaultIndex;

        public BtlUploadThread(Context context, int vaultIndex) {
            this.context = context;
            this.vaultIndex = vaultIndex;
        }

        @Override
        public void run() {
            super.run();
            try {
                uploadBtlBackup(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the archives in order. uploadState is checked before each step, so a pause or cancel
     * stops the chain, and a failed BCL step skips BTL.
     */
    public class CloudUploadThread extends Thread {
        public Context context;
        public int vaultIndex;
        public boolean skipBcl;

        public CloudUploadThread(Context context, int vaultIndex, boolean skipBcl) {
            this.context = context;
            this.vaultIndex = vaultIndex;
            this.skipBcl = skipBcl;
        }

        @Override
        public void run() {
            super.run();
            try {
                if (!isUploadStopped(uploadState) && (skipBcl || uploadBclToCloud(context, vaultIndex))) {
                    if (!isUploadStopped(uploadState)) {
                        uploadBtlToCloud(context, vaultIndex);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the restore archives: BTL unless btlDone, then BCL, which is unpacked and copied
     * into the live folder, then the kexin archive over the work copy. An automatic restore also
     * needs MSGCloud.db, merged into the list, before handleDownloadFinish hands over.
     */
    public class DownloadThread extends Thread {
        public Context context;
        public boolean btlDone;

        public DownloadThread(Context context, boolean btlDone) {
            this.context = context;
            this.btlDone = btlDone;
        }

        @Override
        public void run() {
            super.run();
            if (isDownloadStopped(restoreState)) {
                return;
            }
            if (!btlDone) {
                restoreState = 1;
                setRestoreStateDb(1);
                // The condition tries the download first, so the body runs only after a failure,
                // and a third failure finds i == 2 and posts 301. Example: fail, fail, succeed
                // leaves the loop at i == 2 with no error.
                for (int i = 0; i < 3 && !downloadBtlFromCloud(context); i++) {
                    if (i == 2) {
                        eventHandler.sendEmptyMessage(301);
                        CMTracer.info(logTag, "download btl.db error");
                        return;
                    }
                }
                CMTracer.info(logTag, "download btl.db true");
                renameDbFile(workDir, "BTL_2015.db", FilePaths.btlArchiveName);
            }
            if (isDownloadStopped(restoreState)) {
                return;
            }
            restoreState = 2;
            setRestoreStateDb(2);
            for (int i = 0; i < 3 && !downloadBclFromCloud(context); i++) {
                if (i == 2) {
                    eventHandler.sendEmptyMessage(301);
                    CMTracer.info(logTag, "download bcl.db error");
                    return;
                }
            }
            CMTracer.info(logTag, "download bcl.db true");
            renameDbFile(workDir, "BCL.db", FilePaths.bclArchiveName);
            copyBclDb(context);
            // The kexin archive replaces the snapshot taken in startRestore; moveMainDb carries
            // the restore keys into it.
            moveMainDb(false);
            if (isAutoRestore) {
                boolean downloaded = false;
                for (int i = 0; i < 3; i++) {
                    downloaded = downloadMsgBclCheck(context);
                    if (downloaded) {
                        break;
                    }
                    // When MSGCloud.db cannot be downloaded, the UI hears 209 and the thread ends
                    // with restoreState still 2.
                    if (i == 2) {
                        postWhat(209);
                        CMTracer.info(logTag, "download msg bcl.db error");
                        return;
                    }
                }
                if (downloaded) {
                    CMTracer.info(logTag, "download msg bcl.db true");
                    currentList.mergeMsgList();
                }
            }
            handleDownloadFinish(context);
        }
    }

    /**
     * Runs runRestoreCycle's merge off the main thread.
     */
    public class RestoreThread extends Thread {
        public Context context;

        public RestoreThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            runRestoreCycle(context);
        }
    }

    /**
     * Loads the message list off the main thread, then 307 starts its uploads on the main thread.
     */
    public class CloudTaskThread extends Thread {
        public Context context;
        public String path;
        public int mode;

        public CloudTaskThread(Context context, String path, int mode) {
            this.context = context;
            this.path = path;
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            prepareMsgBackup(context, path, mode);
            eventHandler.sendEmptyMessage(307);
        }
    }

    /**
     * Runs uploadMsgCloudDb off the main thread.
     */
    public class MsgUploadThread extends Thread {
        public Context context;

        public MsgUploadThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            uploadMsgCloudDb(context);
        }
    }

    /** The cloud space was set: the bound account, its key and the space's address are read again. */
    public void onSpaceUrlSet() {
        FilePaths.cloudUser = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        FilePaths.cloudSecret = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, this);
        FilePaths.cloudSpaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, this);
    }
}
