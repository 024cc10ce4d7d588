/*
 * Builds the "More" settings screen, where each row opens another screen or starts a flow such as
 * logout, clearing local data, cloud storage or the private number purchase. onResume reloads
 * session state through initData, refreshes badges and the avatar, and registers both a Jucore
 * instance callback and a broadcast receiver; onPause unregisters both. Cloud storage access is
 * asynchronous: onClick or resultReceiver hands the stored secure string to CloudKeyParser
 * together with messageHandler, and results come back as handler messages that open the cloud
 * screens. The static FilePaths fields act as shared state between the click path, the receiver
 * and the handler, which fill them before the cloud screens open.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.NotificationUtil;
import app.alerts.PremiumCloudFlow;
import app.analytics.Analytics2;
import analytics.AnalyticsEvents;
import app.analytics.BriveToNotifier;
import app.backup3.CloudVaultSettings;
import app.core3.BroadcastActions;
import app.chat3.SendMsgUtil;
import app.cloud.CloudKeyParser;
import app.config.FilePaths;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.crypto2.Md5Hasher;
import app.data.Notifier;
import app.db2.AlbumDataTable;
import app.db2.AppPreferences;
import app.db2.CallLogDao;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.FailedLoginDao;
import app.db2.PrivateHistoryTable;
import app.db2.SecretaryDao;
import app.db2.SettingDao;
import app.db2.SuccessLoginDao;
import app.dialog2.MessageDialog;
import syvevia.DocUtils;
import cmn.CmnIntentFactory;
import app.lorrovel.KeyUploadThread;
import app.telvivex.gift.GiftTrialManager;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import app.profile.UserProfile;
import app.more.RatePromptUtil;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceLayouts;
import app.storage2.AppUtils;
import app.superpassword.SuperPasswordUtils;
import app.transfer.MessageSender;
import app.util.BitmapUtil2;
import app.util.ChannelConfigReader;
import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.cloud.CloudBackupExpiredActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.guide_page.GuidePageCloudStorageActivity;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.help.HelpActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Settings hub activity: it is its own click listener for every row, and the logout, clear-data
 * and cloud-key flows report back through messageHandler and resultReceiver.
 */
@Deprecated
public class MoreActivity extends BaseActivity implements View.OnClickListener {

    public Button logoutButton;
    public RelativeLayout mainUiLayout;
    public RelativeLayout securityLayout;
    public RelativeLayout inviteLayout;
    public RelativeLayout checkUpdateLayout;
    public RelativeLayout issueLayout;
    /**
     * Row that opens the clear-local-data confirmation (dialog 1), unless AppUtils reports a
     * pending migration.
     */
    public RelativeLayout backupRestoreLayout;//备份和恢复
    public RelativeLayout aboutLayout;
    public RelativeLayout appearanceLayout;
    public RelativeLayout notificationsLayout;
    /**
     * Looked up in initAdBanner rather than findViews; hidden for the listed store channels and
     * for an empty channel.
     */
    public RelativeLayout recommendLayout;//应用推荐

    public RelativeLayout cloudStorageLayout;
    public RelativeLayout buyLayout;

    public RelativeLayout adLayout;
    public RelativeLayout adBannerLayout;
    public TextView titleText;
    public ImageView badgeImage, numberBadge;
    public ImageView helpButton;
    public ImageView avatarImage;
    public TextView statusText;

    /**
     * Client singleton; it receives a fresh instance callback in each onResume, and that callback
     * is removed in onPause.
     */
    public Jucore jucore;
    /**
     * Set in initData on every resume; shutdownApp and the clear-data dialog rely on it, so
     * initData must run before either of them is used.
     */
    public AppSession userSession;
    /**
     * Own profile from the session; updateAvatar reads photoId and the bitmap from it.
     */
    public UserProfile avatarInfo;

    /**
     * Result of resolveUserType: 0 shows the cloud storage row, and 0 or 1 together with the
     * passcode flag decide the link-email badge.
     */
    public int loginState;
    /**
     * Holds the value of the bound-email setting; an empty value sends the new super-password
     * process to the link-email guide.
     */
    public String userCookie;
    public ImageView linkEmailBadge;

    /**
     * Remaining attempts from a VERIFY.SUPER_PASSWORD broadcast with error 80853; it picks between
     * dialog types 7 and 8.
     */
    public int superPasswordTriesLeft;
    /**
     * Hours rounded up from the seconds carried in a VERIFY.SUPER_PASSWORD broadcast with error
     * 80866.
     */
    public int superPasswordLeftHours;

    /**
     * Copied from the session passcode flag; when false, tapping cloud storage shows the guide
     * page, except in the new super-password process.
     */
    public boolean cloudEnabled;

    /**
     * Visible until the user has tapped the cloud storage row once; the click saves
     * clickInCloudStorageViewKey, which hides it on the next resume.
     */
    public TextView backupHintText;

    /**
     * Dialog type passed to DialogUtils when three or more super-password attempts remain.
     */
    public final int dialogTypeTriesExhausted = 7;
    /**
     * Dialog type passed to DialogUtils when one or two super-password attempts remain.
     */
    public final int dialogTypeOneTryLeft = 8;
    /**
     * Dialog type passed to DialogUtils when the super password is locked for some hours.
     */
    public final int dialogTypeHoursLeft = 9;

    /**
     * Recreated in every initData call; showProgress and hideProgress check it for null and for
     * its shown state.
     */
    public LoadingDialog progressDialog;

    /**
     * Request code for CloudPlanSubscribeActivity; onActivityResult acts only on this code
     * together with RESULT_OK.
     */
    public final int requestCodeCloudPlan = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the app has not finished initialising, the method returns before any layout is set
        // or any view is bound.
        super.onCreate(savedInstanceState);
        if (!super.isAppInitialized()) {
            return;
        }
        // The window feature must be requested before setContentView, or Android throws an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.activity_more);

        jucore = Jucore.getInstance();

        findViews();

        // Needs the content view, because it looks up and binds the recommend row and the ad rows
        // itself.
        initAdBanner();
    }

    /**
     * Binds each row to its field and sets this activity as the click listener, so onClick tells
     * rows apart by view id.
     */
    private void findViews() {
        statusText = (TextView) findViewById(ResourceIds2.more_status_text);
        logoutButton = (Button) findViewById(ResourceIds2.more_logout_button);
        logoutButton.setOnClickListener(this);

        avatarImage = (ImageView) findViewById(ResourceIds2.more_avatar_image);

        helpButton = (ImageView) findViewById(ResourceIds2.more_help_button);
        helpButton.setOnClickListener(this);
        findViewById(ResourceIds2.more_help_layout).setOnClickListener(this);
        findViewById(ResourceIds2.more_account_layout).setOnClickListener(this);

        securityLayout = (RelativeLayout) findViewById(ResourceIds2.more_security_layout);
        securityLayout.setOnClickListener(this);

        issueLayout = (RelativeLayout) findViewById(ResourceIds2.more_issue_layout);
        issueLayout.setOnClickListener(this);

        inviteLayout = (RelativeLayout) findViewById(ResourceIds2.more_invite_layout);
        inviteLayout.setOnClickListener(this);

        checkUpdateLayout = (RelativeLayout) findViewById(ResourceIds2.more_check_update_layout);
        checkUpdateLayout.setOnClickListener(this);

        aboutLayout = (RelativeLayout) findViewById(ResourceIds2.more_about_layout);
        aboutLayout.setOnClickListener(this);

        mainUiLayout = (RelativeLayout) findViewById(ResourceIds2.more_main_ui_layout);
        mainUiLayout.setOnClickListener(this);

        backupRestoreLayout = (RelativeLayout) findViewById(ResourceIds2.more_backup_restore_layout);
        backupRestoreLayout.setOnClickListener(this);

        notificationsLayout = (RelativeLayout) findViewById(ResourceIds2.more_notifications_layout);
        notificationsLayout.setOnClickListener(this);
        appearanceLayout = (RelativeLayout) findViewById(ResourceIds2.more_appearance_layout);
        appearanceLayout.setOnClickListener(this);
        buyLayout = (RelativeLayout) findViewById(ResourceIds2.more_premium_layout);
        buyLayout.setOnClickListener(this);

        cloudStorageLayout = (RelativeLayout) findViewById(ResourceIds2.more_cloud_storage_layout);
        cloudStorageLayout.setOnClickListener(this);

        // The same field now points at the private number row; each layout keeps its own listener,
        // so both clicks still reach onClick.
        buyLayout = (RelativeLayout) findViewById(ResourceIds2.more_private_number_layout);
        buyLayout.setOnClickListener(this);

        titleText = (TextView) findViewById(ResourceIds2.common_title_text);
        badgeImage = (ImageView) findViewById(ResourceIds2.more_notification_badge);
        numberBadge = (ImageView) findViewById(ResourceIds2.more_private_number_badge);
        linkEmailBadge = (ImageView) findViewById(ResourceIds2.more_link_email_badge);

        backupHintText = (TextView) findViewById(ResourceIds2.more_backup_hint_text);
    }

    @Override
    public void onClick(View view) {
        // ClickGuard drops rapid repeated taps, so a double tap does not start two activities or
        // two flows.
        if (ClickGuard.isFastClick()) return;

        if (view.getId() == ResourceIds2.more_help_layout || view.getId() == ResourceIds2.more_help_button) {
            Intent enterHelpIntent = new Intent();
            enterHelpIntent.setClass(this, HelpActivity.class);
            startActivity(enterHelpIntent);
        } else if (view.getId() == ResourceIds2.more_security_layout) {
            Intent enterSecurityIntent = new Intent();
            enterSecurityIntent.setClass(this, SecuritySettingsActivity.class);
            startActivity(enterSecurityIntent);
        } else if (view.getId() == ResourceIds2.more_issue_layout) {
            Intent enterIssuesIntent = new Intent();
            enterIssuesIntent.setClass(this, IssueTypeActivity.class);
            startActivity(enterIssuesIntent);
        } else if (view.getId() == ResourceIds2.more_invite_layout) {
            Intent inviteIntent = new Intent();
            inviteIntent.setClass(this, InviteFriendsActivity.class);
            startActivity(inviteIntent);
        } else if (view.getId() == ResourceIds2.more_about_layout) {
            Intent enterAboutIntent = new Intent();
            enterAboutIntent.setClass(this, HelpAndAboutActivity.class);
            startActivity(enterAboutIntent);
        } else if (view.getId() == ResourceIds2.more_logout_button) {
            // Sync is enabled before the logout decision, both when the first-logout dialog
            // appears and when shutdown runs at once.
            MessageSender.enableSync();
            onLogoutClicked();
        } else if (view.getId() == ResourceIds2.more_check_update_layout) {
            // The channel picks the rate or update URL; an empty URL means the tap does nothing.
            String thisChannel = FileUtils.getChannel(this);

            ChannelConfigReader channelReader = new ChannelConfigReader();
            String rateOrUpdateUrl = channelReader.getRate(this, thisChannel);
            if (!("").equals(rateOrUpdateUrl)) {
                // Every occurrence of the base package name in the configured URL is replaced with
                // this build's package name, so a build with another package opens its own store
                // page.
                rateOrUpdateUrl = rateOrUpdateUrl.replace("ws.cysano.im", this.getPackageName());
                Uri uri = Uri.parse(rateOrUpdateUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } else if (view.getId() == ResourceIds2.more_main_ui_layout) {
            Intent mainUiIntenet = new Intent(this, TempMainUI.class);
            startActivity(mainUiIntenet);
        } else if (view.getId() == ResourceIds2.more_backup_restore_layout) {
            // While a migration is pending, the tap only writes a trace line and opens no dialog.
            if (!AppUtils.needsMigration(this)) {
                showMoreDialog(1);
            } else {
                CMTracer.info("MoreActivity", "inBackupRestoreProcess");
            }

        } else if (view.getId() == ResourceIds2.more_notifications_layout) {
            Intent notificationsIntent = new Intent();
            notificationsIntent.setClass(this, NotificationsActivity.class);
            startActivity(notificationsIntent);
        } else if (view.getId() == ResourceIds2.more_appearance_layout) {
            Intent appearanceIntent = new Intent();
            appearanceIntent.setClass(this, AppearanceActivity.class);
            startActivity(appearanceIntent);
        } else if (view.getId() == ResourceIds2.more_recommend_layout) {
            Intent recommendIntent = new Intent(this, RecommendAppActivity.class);
            startActivity(recommendIntent);
        } else if (view.getId() == ResourceIds2.more_premium_layout) {
            AnalyticsEvents.logEvent("pfBuy_from_more");
            PremiumCloudFlow.getInstance().openPremiumScreen(this);
        } else if (view.getId() == ResourceIds2.more_cloud_storage_layout) {
            // In the new super-password process, a missing bound email sends the user to link an
            // email first; with an email the code falls through to the key checks below.
            if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                if (StringHelper.isNullOrEmpty(userCookie)) {
                    Intent privateCloudIntent = new Intent(this, GuidePageLinkEmailActivity.class);
                    startActivity(privateCloudIntent);
                    return;
                }
            } else if (!cloudEnabled || !GuideManager.shouldShowNewTelviVexGuide()) {
                Intent _intent = new Intent(this, GuidePageCloudStorageActivity.class);
                _intent.putExtra("everyShow", true);
                startActivity(_intent);
                hideProgress();
                return;
            }

            // Marks the row as visited, which hides backupHintText from the next onResume on.
            SettingDao.saveBooleanSetting(AppPreferences.clickInCloudStorageViewKey, true, this);

            String cloudSpaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, this);
            // The stored cloud encryption key is copied into the shared FilePaths field before the
            // emptiness check, so later cloud screens read it from there.
            FilePaths.tempFolder = SettingDao.getStringSetting(FilePaths.cloudEncryptKeyName, this);
            // A missing space URL or key triggers a rebuild from the saved secure string;
            // CloudKeyParser reports success on messageHandler with code 601.
            if (StringHelper.isNullOrEmpty(cloudSpaceUrl) || StringHelper.isNullOrEmpty(FilePaths.tempFolder)) {
                String secureCookieStr = LoginSupport.readSecureString(this);
                if (secureCookieStr != null) {
                    showProgress();
                    CloudKeyParser parser = new CloudKeyParser(this, messageHandler, userCookie);
                    // A false result means no key could be derived, so the spinner is hidden and
                    // the super-password error dialog of type 16 asks the user to set it again.
                    boolean isSuccess = parser.handleCloudKey(secureCookieStr);
                    if (!isSuccess) {
                        CMTracer.info("MoreActivity", "random key null . dialog again .Let user set again");
                        hideProgress();
                        DialogUtils.showSuperPasswordErrorDialog(16, MoreActivity.this, null);
                    }
                } else {
                    DialogUtils.showSuperPasswordErrorDialog(16, MoreActivity.this, null);
                }
            } else {
                // With both values present, the shared cloud user and secret are set at once and
                // no parsing step is needed.
                FilePaths.cloudUser = userCookie;
                FilePaths.cloudSecret = cloudSpaceUrl;

                String productId = loadProductId();

                if (!StringHelper.isNullOrEmpty(productId)) {
                    long cloudLeftTime = CloudVaultSettings.getLongValue(this, AppPreferences.cloudPackageLeftTimeKey);

                    // A left time of zero or below, for example 0 after a plan ran out, opens the
                    // expired screen instead of the operation chooser.
                    if (cloudLeftTime <= 0) {
                        Intent expiredIntent = new Intent(this, CloudBackupExpiredActivity.class);
                        startActivity(expiredIntent);
                    } else {
                        Intent intent = new Intent(this, CloudOperationChooseActivity.class);
                        intent.putExtra("productId", productId);
                        startActivity(intent);
                    }
                } else {
                    Analytics2.logEvent(this, "Cloud Storage", "enter_buy_cloud_storage_view", null, 0L);
                    Intent intent = new Intent(this, CloudPlanSubscribeActivity.class);
                    // Started for a result so that onActivityResult can open the operation chooser
                    // once a plan has been bought.
                    startActivityForResult(intent, requestCodeCloudPlan);
                }
            }
        } else if (view.getId() == ResourceIds2.more_private_number_layout) {//私密号码
            // When the gift trial manager is busy, the row shows a toast and opens nothing.
            if (!GiftTrialManager.getInstance().isIdle()) {
                CMTracer.info("MoreActivity", "can not enter TelviVex");
                Toast.makeText(this, getString(ResourceIds3.private_number_unavailable), Toast.LENGTH_SHORT).show();
                return;
            }
            BriveToNotifier.logEvent("ppnBuy_from_more");
            Analytics2.logEvent(this, "Private Number", "点击私密号码行事件(更多)", null, 0L);

            boolean hasPlan = CallPlanDao.hasPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()));

            // A user without a plan who is in a phone call is blocked silently; users who already
            // have a plan get in even during a call.
            if (!hasPlan && PhoneUtils.isInCall(this)) {
                return;
            }

            // The guide key is set before the manager screen starts, so that screen can read which
            // entry point opened it.
            GuideKeys.emptyValue = GuideKeys.moreProfileGiftEnterBuyNumberKey;
            Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
        } else if (view.getId() == ResourceIds2.more_account_layout) {
            startActivity(new Intent(this, MyAccountActivity.class));
        }
    }

    /**
     * The first logout shows dialog 6 and stores "false" first, so the dialog appears only once;
     * later logouts shut down at once.
     */
    public void onLogoutClicked(){
        if (AppSession.getInstance().isLogoutFirst()) {
            AppPreferences.putString2("logout_first", "false", this);
            showMoreDialog(6);
        } else {
            shutdownApp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!super.isAppInitialized()) {
            return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the paused screen no longer receives client
        // events through its handler.
        jucore.unRegistInstCallback();
        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the empty catch lets onPause finish in that case.
            unregisterReceiver(resultReceiver);
        }catch(Exception e){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before updateAvatar and before any click, because it sets userSession,
        // avatarInfo, loginState, userCookie and cloudEnabled.
        initData();
        registerResultReceiver();
        SoftKeyboardUtil.hideKeyboard(getParent());
        updateAvatar();
        if(RatePromptUtil.shouldShowCommentDialog()){
            RatePromptUtil.showCommentDialog(this);
        }

        // A new callback is created on every resume and given messageHandler, so client events
        // become handler messages on the main thread.
        MyClientInstCallback jucoreCallback = new MyClientInstCallback(this);
        jucoreCallback.registHandler(messageHandler);
        jucore.registInstCallback(jucoreCallback);

        titleText.setText(ResourceIds3.more_title);

        // The private-number badge is shown only when the current user has zero call plans.
        int planCount = CallPlanDao.getPlanCount(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        if (planCount == 0) {
            numberBadge.setVisibility(View.VISIBLE);
        } else {
            numberBadge.setVisibility(View.GONE);
        }

        NotificationUtil notificationUtil = new NotificationUtil();
        // The badge is hidden when needNotification returns true and shown when it returns false.
        if (notificationUtil.needNotification("", 6)) {

            badgeImage.setVisibility(View.GONE);
        } else {
            badgeImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Falls back to the default avatar when there is no photo id or when the bitmap cannot be
     * loaded; otherwise it shows a rounded copy.
     */
    private void updateAvatar() {
        if (!StringHelper.isNullOrEmpty(avatarInfo.photoId)) {
            Bitmap bmp = avatarInfo.getPhotoBitmap();
            if (bmp != null) {
                avatarImage.setImageBitmap(BitmapUtil2.toRoundedBitmap(bmp, 2000));
            } else {
                avatarImage.setImageResource(ResourceIds.default_avatar);
            }
        } else {
            avatarImage.setImageResource(ResourceIds.default_avatar);
        }
    }

    /**
     * Logs the user out: it clears notifications and transfers, disconnects the client, resets the
     * session, closes every activity and opens the entry screen.
     */
    private void shutdownApp() {
        CMTracer.info("appStatus", "logout");
        NotificationManager notificationManager = GenericService.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        DocUtils.resetTransfer(userSession.getCurrentUserId());

        Notifier notifier = new Notifier();
        notifier.notifyChange();

        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("MoreActivity Disconnect");
        // Disconnect comes before the session flags are reset and the data is cleaned.
        jucore.getClientInstance().Disconnect();

        userSession.userStatus = 0;
        userSession.isIdle = false;
        userSession.isLoaded = false;
        userSession.isReady = false;
        userSession.isRefreshing = false;

        //disconnect后再进行一些清理动作
        userSession.cleanAllData(false);
        // A stored user id of 0 marks that no user is logged in on the next start.
        AppPreferences.putInt2("currentUserId", 0, this);

        // exit all activities
        ActivityStack stack = ActivityStack.getInstance();
        // All activities are finished before the sign-in intent starts, so back navigation cannot
        // return to the logged-out screens.
        stack.finishAll();

        Intent signInIntent = new Intent(this, SignInActivity.class);
        signInIntent = CmnIntentFactory.createEntryIntent(MoreActivity.this);

        // CmnIntentFactory may return null; SignInActivity is then the fallback entry screen.
        if (signInIntent == null) {
            signInIntent = new Intent(MoreActivity.this, SignInActivity.class);
        }
        startActivity(signInIntent);
    }

    /**
     * Shows one of the dialogs of this screen.
     *
     * @param id 1: clear local data, 6: first logout, 7: local data cleared
     */
    public void showMoreDialog(int id) {
        switch (id) {
            case 1:
                MessageDialog messageDialogV2 = new MessageDialog(this);
                messageDialogV2.setTitle(ResourceIds3.clear_data_title);
                messageDialogV2.showMessage(ResourceIds3.clear_data_message);
                messageDialogV2.setConfirmButton(ResourceIds3.clear_data_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Login records and in-memory missed-call counts are cleared on the main
                        // thread; database and file deletion then runs on a worker thread.
                        FailedLoginDao.clearAll(MoreActivity.this);
                        SuccessLoginDao.deleteByAuthority(AppSession.getInstance().getCurrentUserId(), MoreActivity.this);

                        ArrayList<Friend> friends = userSession.getOwnedFriends();
                        for (Friend friend : friends) {
                            if (friend.unConCall > 0) {
                                friend.unConCall = 0;
                            }
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                clearLocalData();
                                // The worker thread must not touch views, so it posts code 12 and
                                // messageHandler shows dialog 7 on the main thread.
                                messageHandler.sendEmptyMessage(12);
                            }
                        }).start();
                    }
                });
                messageDialogV2.setCancelButton(ResourceIds3.clear_data_cancel, null);
                messageDialogV2.show();
                break;

            case 6:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(ResourceIds3.logout_first_title);
                dialog.showMessage(ResourceIds3.logout_first_message);
                // The extra button of the first-logout dialog is the only path from that dialog to
                // shutdownApp.
                dialog.setExtraButton(ResourceIds3.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shutdownApp();
                    }
                });
                dialog.show();
                break;
            case 7:
                MessageDialog dialog1 = new MessageDialog(this);
                dialog1.setTitle(ResourceIds3.clear_data_done_title);
                String url = getResources().getString(ResourceIds3.clear_data_done_message);
                dialog1.showMessageText(url);
                // A null listener means the button only closes the dialog.
                dialog1.setExtraButton(ResourceIds3.no, null);

                dialog1.show();
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the session-dependent state and the row visibility on each resume, so changes made
     * on other screens show up when the user returns.
     */
    private void initData() {
        userSession = AppSession.getOrCreateInstance(this);
        avatarInfo = userSession.getMyProfile();

        loginState = AppSession.getInstance().resolveUserType(userSession.getCurrentUser(), this);
        userCookie = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        cloudEnabled = AppSession.getInstance().isPasscodeEnabled();

        // Example: loginState 0 with the passcode off shows the link-email badge; loginState 1 in
        // the new process with an email bound hides it.
        if ((loginState == 0 && cloudEnabled) ||
                (loginState == 1)) {
            if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                if (StringHelper.isNullOrEmpty(userCookie)) {
                    linkEmailBadge.setVisibility(View.VISIBLE);
                } else {
                    linkEmailBadge.setVisibility(View.GONE);
                }
            } else {
                linkEmailBadge.setVisibility(View.GONE);
            }
        } else {
            linkEmailBadge.setVisibility(View.VISIBLE);
        }
        updateStatusText();
        // Only loginState 0 shows the cloud storage row.
        if (loginState == 0) {
            cloudStorageLayout.setVisibility(View.VISIBLE);
        } else {
            cloudStorageLayout.setVisibility(View.GONE);
        }

        progressDialog = new LoadingDialog(this);


        if (!SettingDao.isSettingTrue(AppPreferences.clickInCloudStorageViewKey, this)) {
            backupHintText.setVisibility(View.VISIBLE);
        } else {
            backupHintText.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the premium status text from FeatureGate each time initData runs.
     */
    public final void updateStatusText() {
        if (FeatureGate.hasPremiumFeatures()) {
            statusText.setText(ResourceIds3.premium_status_active);
        } else {
            statusText.setText(ResourceIds3.premium_status_inactive);
        }
    }

    /**
     * Created while the activity is built on the main thread, so it runs on the main looper; the
     * worker thread, CloudKeyParser, the instance callback and resultReceiver all post their
     * results here.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Code 2 ends the session through the same shutdownApp path as the logout
                    // button.
                    shutdownApp();
                    break;
                case 12:
                    // Sent after local data is cleared so that call history screens in this
                    // package reload; setPackage limits delivery to this app.
                    Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
                    intent.setPackage(getPackageName());
                    AppSession.getInstance().getContext().sendBroadcast(intent);
                    showMoreDialog(7);
                    break;
                case 16:
                    // Code 16 shows the cloud key error dialog.
                    MessageDialog dlg = new MessageDialog(MoreActivity.this);
                    dlg.setTitle(ResourceIds3.cloud_key_error_title);
                    dlg.showMessage(ResourceIds3.cloud_key_error_message);
                    dlg.setExtraButton(ResourceIds3.no, null);
                    dlg.show();
                    break;

                // cloud space url and AES key are set
                case 601: {
                    hideProgress();
                    String productId = loadProductId();
                    if (!StringHelper.isNullOrEmpty(productId)) {
                        Intent intent1 = new Intent(MoreActivity.this, CloudOperationChooseActivity.class);
                        intent1.putExtra("productId", productId);
                        startActivity(intent1);
                    } else {
                        Intent intent1 = new Intent(MoreActivity.this, CloudPlanSubscribeActivity.class);
                        startActivityForResult(intent1, requestCodeCloudPlan);
                    }
                }

                break;
                case 602: {
                    // Code 602 only shows a toast, and the progress dialog is not dismissed here.
                    ToastUtil.showToast(MoreActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
                }
                break;
            }
        }
    };

    /**
     * Runs on a worker thread started from dialog 1; it deletes call logs, chat groups, received
     * album media, private history and secretary messages of the current user.
     */
    public void clearLocalData() {
        CallLogDao.deleteByAuthority(MoreActivity.this, AppSession.getInstance().getCurrentUserId());

        //delete chat related data
        ArrayList<ChatGroup> chatGroups = ChatGroupTableOperation.getAllChatGroups();
        for (ChatGroup group : chatGroups) {
            //send msg to receivers to delete their message
            syncGroupMessages(group);
        }
        ChatGroupTableOperation.deleteChatGroupsByAuthority(MoreActivity.this, AppSession.getInstance().getCurrentUserId());

        //delete album images message
        ArrayList<AlbumData> images = AlbumDataTable.listReceivedImages(MoreActivity.this);
        for (int i = 0; i < images.size(); i++) {
            AlbumData albumData = images.get(i);
            String photoFull = albumData.filePath;
            if (!StringHelper.isNullOrEmpty(photoFull)) {
                // Each full-size file has a small copy whose path has "fcompress" replaced by
                // "scompress"; both are deleted, and the album row is deleted even when the path
                // is empty.
                String photoSmall = photoFull.replace("fcompress", "scompress");
                File fullFile = new File(photoFull);
                File fullSmall = new File(photoSmall);
                FileUtils.deleteFile(fullFile);
                FileUtils.deleteFile(fullSmall);
            }
            AlbumDataTable.deleteById(String.valueOf(albumData.id), MoreActivity.this);
        }
        images.clear();

        //delete album video message
        ArrayList<AlbumData> videos = AlbumDataTable.listReceivedVideos(MoreActivity.this);
        for (int i = 0; i < videos.size(); i++) {
            AlbumData albumData = videos.get(i);
            String photoFull = albumData.filePath;
            if (!StringHelper.isNullOrEmpty(photoFull)) {
                String photoSmall = photoFull.replace("fcompress", "scompress");
                File fullFile = new File(photoFull);
                File fullSmall = new File(photoSmall);
                FileUtils.deleteFile(fullFile);
                FileUtils.deleteFile(fullSmall);
            }
            AlbumDataTable.deleteById(String.valueOf(albumData.id), MoreActivity.this);
        }

        PrivateHistoryTable.deleteHistoryByUser(String.valueOf(AppSession.getInstance().getCurrentUserId()));

        SecretaryDao.deleteAllMessages(MoreActivity.this);

        BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are cancelled last, after the data they refer to is gone.
        manager.cancelAll();
    }

    /**
     * 同步群消息 给各自的相关联系人
     */
    public final void syncGroupMessages(ChatGroup chatGroup) {
        if (null == chatGroup) {
            return;
        }

        if (9 == chatGroup.groupType || 10 == chatGroup.groupType) {

            return;
        }

        List<ChatGroupMessage> messages = ChatGroupMessageTable.getMessagesByChatGroupId(this, chatGroup.id);
        List<Long> selfMsgs = new ArrayList<Long>();
        HashMap otherMsgs = new HashMap();
        for (ChatGroupMessage message : messages) {
            if (1 == message.isSelf) {
                selfMsgs.add(message.jucoreMsgId);
            } else {
                // Example: messages from senders A, A and B give A mapped to two ids and B to one,
                // so each sender gets a single batch.
                if (otherMsgs.containsKey(message.kexinId)) {
                    ((ArrayList<Long>) otherMsgs.get(message.kexinId)).add(message.jucoreMsgId);
                } else {
                    ArrayList<Long> msgs = new ArrayList<Long>();
                    msgs.add(message.jucoreMsgId);
                    otherMsgs.put(message.kexinId, msgs);
                }
            }
        }
        SendMsgUtil.sendBatchDelete(otherMsgs);
        //notify owner
        SendMsgUtil.sendSenderDeleteMsg(Long.parseLong(chatGroup.groupId), selfMsgs, chatGroup.groupType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a purchase, an empty product id opens nothing; otherwise the buy is logged with
        // the product id and the chooser opens.
        if (requestCode == requestCodeCloudPlan && resultCode == Activity.RESULT_OK) {
            String productId = loadProductId();
            if (!StringHelper.isNullOrEmpty(productId)) {
                Analytics2.logEvent(this, "Cloud Storage", "buy_ok_cloud_storage_" + productId, null, 0L);

                Intent intent = new Intent(this, CloudOperationChooseActivity.class);
                intent.putExtra("productId", productId);
                startActivity(intent);
            }
        }
    }

    private void showProgress() {
        // The spinner is not shown twice and not shown while the activity is finishing.
        if (null != progressDialog && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (null != progressDialog && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * An empty or null result means no cloud plan; callers then open the subscribe screen.
     */
    private String loadProductId() {
        return CloudVaultSettings.getProductId(this);
    }

    /**
     * Registered on every resume and removed in onPause.
     */
    private void registerResultReceiver() {
        IntentFilter userResultFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
        userResultFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        userResultFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, userResultFilter);
    }

    /**
     * Handles cookie, space URL and super-password results from other components; it writes the
     * shared FilePaths fields and messageHandler continues the flow.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    userCookie = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, MoreActivity.this);
                    KeyUploadThread keyUploadThread = new KeyUploadThread(MoreActivity.this, AppSession.getInstance().region, userCookie);
                    keyUploadThread.start();//cookie设置成功，开始在后台上传公钥
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // The current session signature is saved as the secure string, which the cloud
                    // row later reads back.
                    LoginSupport.writeSecureString(MoreActivity.this, AppSession.getInstance().signature);

                    Message msg = messageHandler.obtainMessage();
                    msg.what = 601;
                    msg.obj = AppSession.getInstance().encryptedKey;//AES key

                    // The AES key is stored as URL-safe Base64 without line breaks, both in the
                    // shared field and in settings, so the next cloud row tap skips parsing.
                    FilePaths.tempFolder = Base64.encodeToString(AppSession.getInstance().encryptedKey, Base64.URL_SAFE | Base64.NO_WRAP);
                    SettingDao.saveSetting(FilePaths.cloudEncryptKeyName, FilePaths.tempFolder, MoreActivity.this);
                    CMTracer.info("CloudKeyAccessManager", "获取cloud aes key");
                    Md5Hasher hasher = new Md5Hasher();
                    // The cache folder name is derived from the MD5 digest of the same key, so one
                    // key always maps to one folder.
                    FilePaths.cacheFolder = Base64.encodeToString(hasher.md5(AppSession.getInstance().encryptedKey), Base64.URL_SAFE | Base64.NO_WRAP);

                    FilePaths.cloudUser = userCookie;
                    FilePaths.cloudSecret = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, MoreActivity.this);

                    // The message goes out only after all FilePaths fields are set, so the 601
                    // handler finds them filled.
                    messageHandler.sendMessage(msg);
                }
            } else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                // The spinner is shown before the error code is checked, so a non-zero code leaves
                // it showing.
                showProgress();
                if (errCode == 0) {
                    String secureCookie = intent.getStringExtra("extra_user_secure_cookie");
                    LoginSupport.writeSecureString(context, secureCookie);

                    String spaceUrl = intent.getStringExtra("extra_user_space_url");
                    if (spaceUrl != null) {
                        SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);
                    }

                    CloudKeyParser cloudKeyParser = new CloudKeyParser(MoreActivity.this, messageHandler, userCookie);
                    cloudKeyParser.handleCloudKey(secureCookie);
                }
            } else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                Bundle extra = new Bundle();
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 80866:
                        // the left time arrives in seconds and is shown in hours
                        superPasswordLeftHours = (int) Math.ceil((intent.getIntExtra("extra_left_hour", -1)) / 3600.00);
                        extra.putInt("leftSuperpasswordLoginHours", superPasswordLeftHours);
                        DialogUtils.showSuperPasswordErrorDialog(dialogTypeHoursLeft, MoreActivity.this, extra);
                        break;
                    case 80853:
                        superPasswordTriesLeft = (intent.getIntExtra("extra_left_time", -1));
                        extra.putInt("superpasswordTryLoginleftTimes", superPasswordTriesLeft);
                        // Three or more attempts left show type 7, one or two show type 8, and
                        // zero or a missing value show no dialog.
                        if (superPasswordTriesLeft >= 3) {//剩余尝试次数大于三次，弹模块一
                            DialogUtils.showSuperPasswordErrorDialog(dialogTypeTriesExhausted, MoreActivity.this, extra);
                        } else if (superPasswordTriesLeft >= 1) {
                            DialogUtils.showSuperPasswordErrorDialog(dialogTypeOneTryLeft, MoreActivity.this, extra);
                        }
                        break;
                    case 0://密码验证成功，接着设置云空间url
                        showProgress();
                        String secureCookieStr = intent.getStringExtra("extra_cookie");
                        LoginSupport.writeSecureString(context, secureCookieStr);

                        AppSession.getInstance().signature = secureCookieStr;
                        // The escaped dot splits the cookie on literal dots; split takes a regular
                        // expression, in which a bare dot matches any character.
                        String[] tags = secureCookieStr.split("\\.");
                        AppSession.getInstance().tags = tags;

                        String spaceUrl = intent.getStringExtra("extra_user_space_url");
                        if (spaceUrl != null) {
                            SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);
                        }

                        CloudKeyParser cloudKeyParser = new CloudKeyParser(MoreActivity.this, messageHandler, userCookie);
                        // Parsing reports on messageHandler, so success continues in case 601
                        // exactly as from the cloud row.
                        cloudKeyParser.handleCloudKey(secureCookieStr);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Sets up the recommend row and the ad banner from the build channel and from the advertiser
     * names held on AdActivity.
     */
    public final void initAdBanner() {
        recommendLayout = (RelativeLayout) findViewById(ResourceIds2.more_recommend_layout);
        recommendLayout.setOnClickListener(this);
        String channel = FileUtils.getChannel(this).toLowerCase();
        if (channel.equals("opera") ||
                channel.equals("sanxing") ||
                channel.equals("googleplay") ||
                "".equals(channel)) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
        }
        adLayout = (RelativeLayout) findViewById(ResourceIds2.more_ad_layout);

        // The ad area stays hidden when no advertiser is set or when it matches the cloud
        // advertiser name.
        if ("".equals(AdActivity.advertiseNone) ||
                AdActivity.advertiseHiCloudName.equals(AdActivity.advertiseNone)) {
            adLayout.setVisibility(View.GONE);
        } else {
            adBannerLayout = (RelativeLayout) findViewById(ResourceIds2.more_ad_banner_layout);
            adBannerLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The tap opens a download link in a browser, chosen by which advertiser name
                    // matches.
                    if (AdActivity.advertiseNone.equals(AdActivity.advertise91Name) ||
                            AdActivity.advertiseNone.equals(AdActivity.advertise91AndroidName)) {
                        Uri uri = Uri.parse("https://dl.sj.91.com/business/91soft/91assistant_Andphone181.apk");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else if (AdActivity.advertiseNone.equals(AdActivity.advertise360Name)) {
                        Uri uri = Uri.parse("https://down.360safe.com/360mobilemgr/360box_web.apk");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });

            // The matching advertiser name also picks the banner background image.
            if (AdActivity.advertiseNone.equals(AdActivity.advertise91Name)) {
                adBannerLayout.setBackgroundResource(ResourceIds.ad_banner_91);
                adBannerLayout.setVisibility(View.VISIBLE);
            } else if (AdActivity.advertiseNone.equals(AdActivity.advertise360Name)) {
                adBannerLayout.setBackgroundResource(ResourceIds.ad_banner_360);
            } else if (AdActivity.advertiseNone.equals(AdActivity.advertise91AndroidName)) {
                adBannerLayout.setBackgroundResource(ResourceIds.ad_banner_91_android);
                adBannerLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
