/*
 * A settings menu screen that, once the base activity reports the app initialized, inflates its
 * layout, binds one click listener to every row and shows a hide-mode status. Each tap goes
 * through the single onClick dispatch, which opens another screen, opens a channel-specific URL,
 * asks to wipe the current user's local data, or logs out. The wipe removes login records, call
 * logs, chat groups (after sending delete requests for their messages), received image and video
 * files with their rows, and the call plan. Logout cancels notifications, disconnects the Jucore
 * client, resets session flags, finishes all tracked activities and opens sign-in. While the
 * screen is resumed, a Jucore callback feeding messageHandler is registered; onPause removes it.
 */
package ws.cysano.im.ui.others;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.Notifier;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db2.AlbumDataTable;
import app.db2.AppPreferences;
import app.db2.CallLogDao;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.FailedLoginDao;
import app.db2.SuccessLoginDao;

import app.core2.ActivityStack;
import app.core2.AppSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.dialog2.MessageDialog;

import app.profile.UserProfile;

import app.util.CMTracer;
import app.util.ChannelConfigReader;
import app.util.FileUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;

import app.alerts.SecuritySettings;
import app.applock.AppLockManager;
import app.chat3.SendMsgUtil;
import app.core3.BroadcastActions;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import syvevia.DocUtils;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Implements OnClickListener itself, so every row and both action bar buttons share one onClick
 * keyed by view id.
 */
public class VaultMenuActivity extends BaseActivity implements OnClickListener {

    public Button actionButton;
    public AppSession userSession;
    public SecuritySettings userInfo;
    public UserProfile userManager;
    /**
     * Set in onCreate and fetched again in shutdownApp; onResume and onPause use it to add and
     * remove the instance callback.
     */
    public Jucore jucore;
    public TextView headerTextView;
    /**
     * Hidden again on every resume.
     */
    public ImageView badgeImage;
    /**
     * Filled once by initUserState with one of four hide-mode strings.
     */
    public TextView statusText;
    public RelativeLayout feedbackItem,
            securitySettingsItem,
            passwordSettingsItem,
            websiteItem,
            helpItem,
            mainItem,
            logoutItem,
            notificationItem,
            appearanceItem;
    /**
     * Hidden together with upgradeHintView in onResume when FileUtils reports no new version.
     */
    public RelativeLayout upgradeItem;
    public TextView upgradeHintView;

    /**
     * Both telviVex rows are bound to the listener, but this field ends up holding the second one
     * looked up.
     */
    public RelativeLayout telviVexItem;

    public RelativeLayout clearDataItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports the app not initialized, onCreate stops here and leaves the
        // layout unset and every view field null.
        boolean isAppInitialized = super.isAppInitialized();
        if (!isAppInitialized) {
            return;
        }

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.more);
        jucore = Jucore.getInstance();

        // initViews must run first, because initUserState writes into statusText.
        initViews();
        initUserState();//init basic UI data
    }

    /**
     * Picks the status text from two inputs, root state and userInfo.hideMode; for example, not
     * rooted with hideMode true gives hideModeOn, and rooted with hideMode false gives
     * hideModeOffRooted.
     */
    private void initUserState() {
        userSession = AppSession.getOrCreateInstance(this);
        userInfo = userSession.getNotificationHelper();
        userManager = userSession.getMyProfile();

        boolean hasRoot = AppLockManager.isRootGranted(this);
        if (hasRoot) {
            if (userInfo.hideMode) statusText.setText(ResourceIds3.hideModeOnRooted);
            else statusText.setText(ResourceIds3.hideModeOffRooted);
        } else {
            if (userInfo.hideMode) statusText.setText(ResourceIds3.hideModeOn);
            else statusText.setText(ResourceIds3.hideModeOff);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        boolean isAppInitialized = super.isAppInitialized();
        if (!isAppInitialized) {
            return;
        }
    }

    /**
     * Looks up each row by its resource id and makes this activity its click listener;
     * headerTextView, badgeImage and statusText get no listener.
     */
    private void initViews() {
        actionButton = (Button) findViewById(ResourceIds2.buttonActionBar);
        actionButton.setOnClickListener(this);
        findViewById(ResourceIds2.buttonActionBarNavi).setOnClickListener(this);

        passwordSettingsItem = findViewById(ResourceIds2.rlPasswordSettings);
        passwordSettingsItem.setOnClickListener(this);

        securitySettingsItem = findViewById(ResourceIds2.rlSecuritySettings);
        securitySettingsItem.setOnClickListener(this);

        feedbackItem = findViewById(ResourceIds2.rlFeedBack);
        feedbackItem.setOnClickListener(this);

        clearDataItem = findViewById(ResourceIds2.rlClearData);
        clearDataItem.setOnClickListener(this);

        websiteItem = findViewById(ResourceIds2.rlWebsite);
        websiteItem.setOnClickListener(this);

        helpItem = findViewById(ResourceIds2.rlHelp);
        helpItem.setOnClickListener(this);

        mainItem = findViewById(ResourceIds2.rlSwitchMode);
        mainItem.setOnClickListener(this);

        logoutItem = findViewById(ResourceIds2.logoutRelativeLayout);
        logoutItem.setOnClickListener(this);

        notificationItem = findViewById(ResourceIds2.rlNotifications);
        notificationItem.setOnClickListener(this);

        appearanceItem = findViewById(ResourceIds2.rlAppearance);
        appearanceItem.setOnClickListener(this);

        // Both the alternate and the main telviVex rows route to the same branch in onClick.
        telviVexItem = findViewById(ResourceIds2.rlTelviVexAlt);
        telviVexItem.setOnClickListener(this);
        telviVexItem = findViewById(ResourceIds2.rlTelviVex);
        telviVexItem.setOnClickListener(this);


        upgradeItem = findViewById(ResourceIds2.rlUpgrade);
        upgradeHintView = findViewById(ResourceIds2.tvNewVersion);
        upgradeItem.setOnClickListener(this);

        headerTextView = findViewById(ResourceIds2.tvTitleOfActionbar);
        badgeImage = findViewById(ResourceIds2.ivIAPIcon);
        statusText = findViewById(ResourceIds2.tvHideMode);
    }

    /**
     * Logout sequence: clear notifications, reset transfers for the current user, notify,
     * disconnect, reset session state, then leave for sign-in.
     */
    private void shutdownApp() {
        CMTracer.debug("logtest", "MoreActivity-exit");
        // The static manager on GenericService may be null, so it is only cancelled when present.
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }

        // The user id is read before cleanAllData and before the stored id is set to 0.
        int userId = userSession.getCurrentUserId();
        DocUtils.resetTransfer(userId);

        new Notifier().notifyChange();

        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("VaultMenuActivity Disconnect");
        // The client disconnects before the session flags are reset and the data cleared.
        jucore.getClientInstance().Disconnect();

        userSession.userStatus = 0;
        userSession.isIdle = false;
        userSession.isLoaded = false;
        userSession.isReady = false;
        userSession.isRefreshing = false;
        userSession.cleanAllData(false);
        // Stores 0 as the current user id under the key "currentUserId".
        AppPreferences.putInt2("currentUserId", 0, this);
        // Finishes every activity the stack tracks before starting SignInActivity, so sign-in is
        // left as the screen the user sees.
        ActivityStack.getInstance().finishAll();

        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }


    /**
     * Only types 1 (wipe confirmation) and 6 (forced logout notice) build a dialog; any other
     * value returns without showing anything.
     */
    public void showConfirmDialog(int dialogType) {
        switch (dialogType) {
            case 1:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.confirmDialogTitle);
                dialog.showMessage(ResourceIds3.confirmDialogMessage);
                // Nothing is deleted until the confirm button is pressed; the cancel button gets a
                // null listener and only closes the dialog.
                dialog.setConfirmButton(ResourceIds3.confirmDialogOk, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FailedLoginDao.clearAll(VaultMenuActivity.this);

                        // The user id here comes from AppSession.getInstance() on each call, while
                        // the friend list below comes from the userSession field.
                        SuccessLoginDao.deleteByAuthority(AppSession.getInstance()
                                .getCurrentUserId(), VaultMenuActivity.this);

                        // Only resets the in-memory unConCall counters on the session's friends to
                        // 0; nothing in this loop writes to storage.
                        ArrayList<Friend> tempFriends = userSession.getOwnedFriends();
                        for (Friend friend :
                                tempFriends) {
                            if (friend.unConCall > 0) {
                                friend.unConCall = 0;
                            }
                        }

                        CallLogDao.deleteByAuthority(VaultMenuActivity.this,
                                AppSession.getInstance().getCurrentUserId());

                        // Messages are cleaned group by group before the groups are deleted,
                        // because cleanGroupMessages loads messages by each group's id.
                        ArrayList<ChatGroup> chatGroups = ChatGroupTableOperation
                                .getAllChatGroups();
                        for (ChatGroup group :
                                chatGroups) {
                            cleanGroupMessages(group);
                        }

                        ChatGroupTableOperation.deleteChatGroupsByAuthority(VaultMenuActivity.this,
                                AppSession.getInstance().getCurrentUserId());

                        ArrayList<AlbumData> albumDataList = AlbumDataTable
                                .listReceivedImages(VaultMenuActivity.this);
                        // For each received image, deletes the file and its derived companion file
                        // when a path is set, then deletes the row by id; the row is removed even
                        // when the path is empty.
                        for (int i = 0; i < albumDataList.size(); i++) {
                            AlbumData albumData = albumDataList.get(i);
                            String filePath = albumData.filePath;
                            if (!StringHelper.isEmpty(filePath)) {
                                // The companion path swaps every "fcompress" for "scompress", for
                                // example /data/fcompress/a.jpg becomes /data/scompress/a.jpg.
                                String thumbnailPath = filePath.replace("fcompress",
                                        "scompress");
                                File thumbnailFile = new File(thumbnailPath);
                                File localFile = new File(filePath);
                                FileUtils.deleteFile(localFile);
                                FileUtils.deleteFile(thumbnailFile);
                            }
                            AlbumDataTable.deleteById(String.valueOf(albumData.id),
                                    VaultMenuActivity.this);
                        }
                        albumDataList.clear();

                        // Received videos go through the same file-then-row deletion as images.
                        ArrayList<AlbumData> videoAlbumData = AlbumDataTable
                                .listReceivedVideos(VaultMenuActivity.this);
                        for (int i = 0; i < videoAlbumData.size(); i++) {
                            AlbumData albumData = videoAlbumData.get(i);
                            String filePath = albumData.filePath;
                            if (!StringHelper.isEmpty(filePath)) {
                                String thumbnailPath = filePath.replace("fcompress",
                                        "scompress");
                                File thumbnailFile = new File(thumbnailPath);
                                File localFile = new File(filePath);
                                FileUtils.deleteFile(localFile);
                                FileUtils.deleteFile(thumbnailFile);
                            }
                            AlbumDataTable.deleteById(String.valueOf(albumData.id),
                                    VaultMenuActivity.this);
                        }
                        CallPlanDao.deleteByUser(String.valueOf(AppSession.getInstance()
                                .getCurrentUserId()));

                        // Broadcasts updateBottomCount so views showing counts can refresh after
                        // the wipe.
                        BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount,
                                VaultMenuActivity.this);

                        // Cancels every notification this app has posted, since the records behind
                        // them were just removed.
                        NotificationManager manager = (NotificationManager) getSystemService(
                                NOTIFICATION_SERVICE);
                        manager.cancelAll();
                    }
                });
                dialog.setCancelButton(ResourceIds3.confirmDialogCancel, null);
                dialog.show();
                return;
            case 6:
                // The forced-logout dialog has only one button, and pressing it runs the same
                // shutdownApp used by the logout row.
                MessageDialog md = new MessageDialog(this);
                md.setTitle(ResourceIds3.forcedLogoutTitle);
                md.showMessage(ResourceIds3.forcedLogoutMessage);
                md.setExtraButton(ResourceIds3.dialogOk, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shutdownApp();
                    }
                });
                md.show();
                return;
            default:
                return;
        }

    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view's id with a row or button id; a branch that opens
        // a screen returns right after starting it.
        int id = v.getId();
        if (id == ResourceIds2.rlPasswordSettings) {
            Intent intent = new Intent();
            intent.setClass(VaultMenuActivity.this, SetPasswordsActivity.class);
            startActivity(intent);
            return;
        } else if (id == ResourceIds2.rlSecuritySettings) {
            Intent intent = new Intent();
            intent.setClass(VaultMenuActivity.this, SecuritySettingsActivity.class);
            startActivity(intent);
            return;
        } else if (id == ResourceIds2.rlFeedBack) {//feedback
            Intent intent = new Intent();
            intent.setClass(VaultMenuActivity.this, FeedbackActivity.class);
            startActivity(intent);
            return;
        } else if (id == ResourceIds2.rlHelp) {//help
            Intent intent = new Intent();
            intent.setClass(VaultMenuActivity.this, HelpAndAboutActivity.class);
            startActivity(intent);
            return;
        } else if (id == ResourceIds2.rlWebsite) {//website
            String channelId = FileUtils.getChannelId(this);
            ChannelConfigReader channelConfigReader = new ChannelConfigReader();
            String rateUrl = channelConfigReader.getRate(this, channelId);
            // When the channel config gives an empty string for this channel, the tap does
            // nothing.
            if (!"".equals(rateUrl)) {
                Uri uri = Uri.parse(rateUrl);
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(rateIntent);
            }
            return;
        } else if (id == ResourceIds2.rlSwitchMode) {
            Intent intent = new Intent(this, TempMainUI.class);
            startActivity(intent);
            return;
        } else if (id == ResourceIds2.rlClearData) {
            // dialog 1 wipes the current user's local data
            showConfirmDialog(1);
            return;
        } else if (id == ResourceIds2.logoutRelativeLayout) {
            // Logout starts at once, with no confirmation dialog.
            shutdownApp();
            return;
        } else if (id == ResourceIds2.rlNotifications) {
            Intent intent = new Intent();
            intent.setClass(VaultMenuActivity.this, NotificationsActivity.class);
            startActivity(intent);
            return;
        } else if (id == ResourceIds2.rlAppearance) {
            Intent intent = new Intent();
            intent.setClass(VaultMenuActivity.this, AppearanceActivity.class);
            startActivity(intent);
            return;
        } else if (id == ResourceIds2.rlTelviVex || id == ResourceIds2.rlTelviVexAlt) {
            // The phone number manager opens when the current user has a call plan or the device
            // is not in a call; with no plan during a call the tap does nothing.
            boolean hasPlan = CallPlanDao.hasPlan(
                    String.valueOf(AppSession.getInstance().getCurrentUserId()));
            if (hasPlan || !PhoneUtils.isInCall(this)) {
                startActivity(new Intent(this, PrivatePhoneNumberManagerActivity.class));
                return;
            }
        } else if (id == ResourceIds2.rlUpgrade) {
            startActivity(new Intent(this, UpgradeFormalVersionActivity.class));
            return;
        } else if (id == ResourceIds2.buttonActionBarNavi) {
            // The navigation button closes this screen.
            finish();
        }
    }

    // logout

    @Override
    public void onResume() {
        super.onResume();
        // A new callback is built on each resume and bound to messageHandler, so callbacks from
        // Jucore reach the handler on the main thread.
        MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
        callback.registHandler(this.messageHandler);
        this.jucore.registInstCallback(callback);
        badgeImage.setVisibility(View.GONE);
        // The upgrade row and its hint stay visible only when FileUtils reports a new version.
        boolean hasNewVersion = FileUtils.hasNewVersion(this);
        if (!hasNewVersion) {
            upgradeItem.setVisibility(View.GONE);
            upgradeHintView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the callback so no callback messages arrive while the screen is paused.
        this.jucore.unRegistInstCallback();
    }

    /**
     * Only message what 16 is handled, showing a one-button alert; any other what value is
     * ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16: {
                    MessageDialog md = new MessageDialog(VaultMenuActivity.this);
                    md.setTitle(ResourceIds3.callbackAlertTitle);
                    md.showMessage(ResourceIds3.callbackAlertMessage);
                    md.setExtraButton(ResourceIds3.dialogOk, null);
                    md.show();
                    break;
                }
            }
        }
    };

    /**
     * Splits a group's messages into the user's own ids and other senders' ids grouped by kexinId,
     * then sends a batch delete for the others and a sender delete for the user's own, passing
     * chatGroup.groupId parsed as a long (a non-numeric id throws NumberFormatException).
     */
    private void cleanGroupMessages(ChatGroup chatGroup) {
        if (chatGroup == null) {
            return;
        }
        // Group types 9 and 10 are left untouched, with no delete requests sent.
        if (9 == chatGroup.groupType || 10 == chatGroup.groupType) {
            return;
        }

        List<ChatGroupMessage> messageList = ChatGroupMessageTable
                .getMessagesByChatGroupId(this, chatGroup.id);
        HashMap<String, ArrayList<Long>> groupData = new HashMap<String, ArrayList<Long>>();
        ArrayList<Long> groupSelfData = new ArrayList<Long>();
        // For example, own message A, messages x1 and x2 from sender k1, and y from k2 give an own
        // list [A] and a map {k1: [x1, x2], k2: [y]}.
        for (ChatGroupMessage message :
                messageList) {
            if (1 == message.isSelf) {
                groupSelfData.add(message.jucoreMsgId);
            } else {
                if (groupData.containsKey(message.kexinId)) {
                    ArrayList<Long> messagesToDelete = groupData
                            .get(message.kexinId);
                    messagesToDelete.add(message.jucoreMsgId);
                } else {
                    ArrayList<Long> messagesToDelete = new ArrayList<Long>();
                    messagesToDelete.add(message.jucoreMsgId);
                    groupData.put(message.kexinId, messagesToDelete);
                }
            }
        }

        // other
        SendMsgUtil.sendBatchDelete(groupData);
        // self
        SendMsgUtil.sendSenderDeleteMsg(Long.parseLong(chatGroup.groupId), groupSelfData,
                chatGroup.groupType);
    }
}
