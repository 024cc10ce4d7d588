/*
 * Hosts the app's main tabbed screen, where a five-column bottom grid drives a ViewPager of
 * fragments and a slide menu shifts the layout sideways. onCreate wires the views, the pager and
 * several broadcast receivers, and onResume then picks the tab to show from saved flags, intent
 * extras, unread counts and account state before calling switchActivity. Much of the class runs
 * password-protection and email-binding prompts: dialogs built in showAlertDialog start server
 * checks, and verifyReceiver and actionReceiver handle the answers by opening further dialogs.
 * Static fields such as currentTab and tabHostVisible carry state across calls and instances, and
 * persisted settings keep several prompts to one showing.
 */
package ws.cysano.im.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import adapters.TabAdapter;
import app.alerts.CloudAlertManager;
import app.alerts.PremiumCloudFlow;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import analytics.PurchaseTracker;
import app.billing2.CouponFetcher;
import app.core3.BroadcastActions;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import call.alert.CallHistoryFragment;
import app.dialog2.BaseFragment;
import app.dialog2.MessageDialog;
import app.core2.ActivityStack;
import app.core2.AppSession;
import data.UserDataLoader;
import app.db2.AppPreferences;
import app.db2.CallLogDao;
import app.db2.ChatGroupMessageTable;
import guide.DatabaseChecker;
import app.db2.PrivateHistoryTable;
import guide.PrivateMessageTable;
import app.db2.SettingDao;
import guide.UserDao;
import app.dialog.DialogHelper;
import events.ChatTabEvent;
import events.ChooseFriendEvent;
import events.TextMessageEvent;
import app.friends.ContactFragment;
import app.friends.ListScrollState;
import app.telvivex.gift.GiftTrialManager;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.launcher.HideAppUtil;
import chatmessages.ChatGroupMigrator;
import app.more.DownloadUtil;
import app.more.GoogleReviewHelper;
import app.more.MoreFragment;
import app.more.RatePromptUtil;
import app.dialog.DialogSubOverUpdateView;
import ui.pager.CallbackRegistry;
import ui.pager.TitledFragmentPagerAdapter;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import app.premium.FeatureGate;
import app.push.NotificationIntents;
import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import safebox.ui.SafeboxFragment;
import app.secretary.SecretaryAlarms;
import app.superpassword.SuperPasswordRequests;
import app.superpassword.SuperPasswordUtils;
import app.chat.support.PromptHelper;
import task.BackgroundTask;
import app.update.InAppUpdateManager2;
import app.util.AppContextHolder;
import app.util.CMTracer;
import app.util.ContactPhotoUpdater;
import app.util.DateUtil;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PermissionDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.io.File;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.googleupdate.InAppUpdateHelper;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.ui.call.RemoteAnswerCallActivity;
import ws.cysano.im.ui.chat.nativechat.ChatFragment;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageGetPhoneNumberActivity;
import ws.cysano.im.ui.hidemode.HideSetActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewConfirmEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewSetupEmailActivity;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.BaseMainActivity;
import ws.cysano.im.ui.view.MainGridView;

/**
 * Receivers follow the lifecycle in pairs: verifyReceiver is registered in onResume and removed in
 * onPause, while actionReceiver and lockScreenReceiver are registered during onCreate and removed
 * in onDestroy.
 */
public class MainActivity extends BaseMainActivity {
    private static final String TAG = "MainActivity";

    /**
     * Static, so every instance shares it; onStart resets it to 0 when it is 1, and no other code
     * in this class reads it.
     */
    public static int pendingTab = 0;

    /**
     * Static tab position that each routing step writes before switchActivity runs.
     * isTabAccessible reads it, so it must already equal the requested tab when switchTabPage is
     * called. Its value survives recreation of the activity within the same process, so onResume
     * overrides it only when one of its rules applies.
     */
    public static int currentTab;
    /**
     * Set true by registerSlideMenuReceivers and cleared by the action_query_email_finish branch,
     * so checkEmailBindPrompt runs at most once per registration.
     */
    public static boolean tabHostVisible = false;
    /**
     * Set to 1 near the end of receiver setup in onCreate and cleared again by the next onStart.
     */
    public int startupFlag = 0;
    public AppSession userInfo;
    public Jucore jucore;
    public IClientInstance clientInstance;
    public Button actionButton;
    public MainGridView mainGrid;
    public TabAdapter tabAdapter;
    public String[] tabTitles = null;
    public int screenOffTimeout;
    /**
     * Text typed into the password dialog. verifyReceiver needs it after the server answers: on
     * success it protects the main password, and on failure it goes into the login alert.
     */
    public String enteredPassword;
    public boolean hasSuperPassword;
    /**
     * True only while a check started from the password dialog is outstanding. verifyReceiver
     * ignores the verify broadcast unless this is set and clears it on the first answer, so a late
     * or repeated broadcast has no effect.
     */
    public boolean superPasswordVerified = false;
    public LoadingDialog superPasswordDialog;
    /**
     * Remaining attempts reported with the failure code, shown in the wrong-password dialogs and
     * used to pick between them.
     */
    public int superPasswordTryCount;
    public String pendingUrl;
    /**
     * Lockout length in whole hours, rounded up from the seconds value carried in extra_left_hour.
     */
    public int leftSuperPasswordHours;
    public MessageDialog updateDialog;

    /**
     * Passed to setOffscreenPageLimit, so the pager keeps up to five pages on each side of the
     * current one alive rather than the default of one.
     */
    public int offscreenPageLimit = 5;
    public ViewPager viewPager;
    public TitledFragmentPagerAdapter pagerAdapter;

    /**
     * The values 7 to 11 serve only as ids that select a dialog in showAlertDialog. tabIndexMain
     * (0) is both a dialog id and the message tab position, and tabIndexContacts (2) is passed as
     * a pager position.
     */
    public final int tabIndexMessage = 7;
    public final int tabIndexWarning = 8;
    public final int tabIndexSuperPassword = 9;
    public final int tabIndexMain = 0;
    public final int tabIndexSafe = 10;
    public final int tabIndexContacts = 2;
    public final int tabIndexEmail = 11;

    /**
     * toggleSlideMenu changes slideMenuParams in place. slideMenuWidth is the offset it applies,
     * read once from the content layout's declared width in bindViews.
     */
    public LinearLayout.LayoutParams slideMenuParams;
    public LinearLayout.LayoutParams contentParams;
    public LinearLayout slideMenuLayout;
    public LinearLayout contentLayout;
    public int slideMenuWidth;
    /**
     * Set by the deactivation broadcast and used once by the next onResume, which then shows tab
     * 2.
     */
    public boolean fromSwitchRequest = false;
    public String bindEmailAddress;
    /**
     * Copy of a persisted counter. checkMainPasswordProtect reloads it from settings on each call,
     * so this field only holds the value from the last check.
     */
    public int unlockAlertTimes = 0;

    /**
     * Milliseconds messageHandler waits before broadcasting a keypad number; the wait applies only
     * when the trial has not expired.
     */
    private static final long DELAY = 200L;

    /**
     * While true, grid clicks close the menu instead of switching tabs, and onStop closes it.
     */
    public boolean slideMenuOpen = false;

    /**
     * Exists only between onResume and onPause, so password-check results and the two notice
     * actions are handled only while the activity is in the foreground.
     */
    public BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction()) && superPasswordVerified) {
                Bundle data = new Bundle();
                superPasswordVerified = false;
                if (superPasswordDialog != null && superPasswordDialog.isShowing()) {
                    superPasswordDialog.dismiss();
                }
                // A missing extra yields -1, which matches none of the branches below, so in that
                // case only the loading dialog is dismissed.
                int errCode = intent.getIntExtra("errCode", -1);
                CMTracer.debugLog(TAG, "logMain ACTION_VERIFY_SUPER_PASSWORD_USER 保护密码 errorCode:" + errCode, false);
                if (errCode == 0) {
                    // Code 0 means the password matched, and the typed text is handed to the
                    // protect call. The loading dialog was already dismissed above for every code.
                    SuperPasswordUtils.protectMainPassword(enteredPassword, clientInstance);
                } else if (errCode == 80853) {
                    // For this code the remaining-attempt count picks the dialog: 3 or more shows
                    // the tabIndexMessage dialog, 1 or 2 shows the tabIndexWarning dialog with a
                    // reset button, and 0 or a missing extra (-1) shows none. A failed login alert
                    // is sent in every case.
                    superPasswordTryCount = intent.getIntExtra("extra_left_time", -1);
                    data.putInt("superpasswordTryLoginleftTimes", superPasswordTryCount);
                    if (superPasswordTryCount >= 3) {
                        showAlertDialog(tabIndexMessage);
                    } else if (superPasswordTryCount >= 1) {
                        showAlertDialog(tabIndexWarning);
                    }
                    LoginSupport.sendLoginAlert(false, enteredPassword, "super", MainActivity.this, pendingUrl);
                } else if (errCode == 80866) {
                    // Rounds seconds up to hours: an extra of 5400 gives 1.5, which becomes 2; a
                    // missing extra (-1) gives ceil(-0.0003), which the cast turns into 0.
                    leftSuperPasswordHours = (int) Math.ceil((intent.getIntExtra("extra_left_hour", -1)) / 3600.0);
                    data.putInt("leftSuperpasswordLoginHours", leftSuperPasswordHours);
                    showAlertDialog(tabIndexSuperPassword);
                    LoginSupport.sendLoginAlert(false, enteredPassword, "super", MainActivity.this, pendingUrl);
                }
            } else if (intent.getAction().equals("action_notice_chinese_update")) {
                // The notice dialog appears only in the China-region case of showAlertDialog; in
                // other regions this broadcast shows nothing.
                showAlertDialog(tabIndexSafe);
            } else if ("action_main_google_caution_guide_page".equals(intent.getAction()) && getIntent() != null) {
                // Re-runs the new-customer check on the activity's own intent, so the guide opens
                // only if that intent still carries the newCustomer extra.
                checkNewCustomerGuide(getIntent());
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the activity. handleSwitchAction and handleMessageText use it to delay the keypad
     * broadcast by DELAY.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // msg.obj is cast to String. The senders in this class store the keypad number
                // there, and a null or empty number sends nothing.
                String messageText = (String) msg.obj;
                if (!StringHelper.isNullOrEmpty(messageText)) {
                    sendSuperPasswordMessage(messageText);
                }
            }
        }
    };

    /**
     * Registered several times with different filters, in onCreate and in
     * registerSlideMenuReceivers, and unregistered once in onDestroy, which removes every
     * registration of this receiver. Each branch below handles one action.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update_secretary".equals(intent.getAction()) || BroadcastActions.updateBottomCount.equals(intent.getAction())) {
                // The vault variant has no badge refresh, so these updates are skipped there.
                if (!PackageUtil.isVaultApp(MainActivity.this)) {
                    tabAdapter.notifyDataSetChanged();
                }
            } else if (BroadcastActions.beDeactivated.equals(intent.getAction())) {
                if (!PackageUtil.isVaultApp(MainActivity.this)) {
                    tabAdapter.hideSpecialBadge();
                    // Hides the special badge and marks that the next onResume must jump to the
                    // contacts tab.
                    fromSwitchRequest = true;
                }
            } else if (BroadcastActions.updateFriendsData.equals(intent.getAction())) {
                int operate = intent.getIntExtra("operate", 0);
                // Only operate value 10000 is handled, and the grid refreshes only when the extras
                // say a friend was deleted.
                if (operate == 10000) {
                    Bundle data = intent.getExtras();
                    boolean isDelete = data.getBoolean("isDelete");
                    data.getLong("kexinId");
                    if (isDelete && !PackageUtil.isVaultApp(MainActivity.this)) {
                        tabAdapter.notifyDataSetChanged();
                    }
                }
            } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                CMTracer.info(TAG, "Receive DownloadManager complete");
                // The completion broadcast covers any download on the device, so the id is
                // compared with the saved download_apk_id and other downloads are ignored. This
                // filter is registered only for the vault app.
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
                long savedDownloadId = AppPreferences.getLong2("download_apk_id", context);
                if (downloadID == savedDownloadId) {
                    CMTracer.info(TAG, " DownloadManager broadcase id = " + downloadID + ", in sp id2 = " + savedDownloadId);
                    //查询下载的状态信息
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(savedDownloadId);//筛选下载任务，传入任务ID
                    Cursor c = downloadManager.query(query);
                    // An empty cursor means the download record is gone; nothing is shown, and the
                    // cursor is still closed below.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        CMTracer.info(TAG, " DownloadManager status is :" + status + ", local url :" + url);
                        //下载完成后提示安装
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            String path = url.replace("file://", "");
                            showUpdateDialog(path);
                        }
                    }
                    c.close();
                }
            } else if (GuideKeys.broadcastGuidePageSwitchMainActivityTabHostKey.equals(intent.getAction())) {
                CMTracer.debug("logMain", "Broadcast_Switch_MainActivity_TabHost");
                // Switches to the contacts tab (2) through the same switchActivity path as a grid
                // click, without setting the pending purchase flags.
                switchActivity(tabIndexContacts);
            } else if ("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU".equals(intent.getAction())) {
                // Passing false toggles the menu without first broadcasting the album slide-menu
                // action.
                toggleSlideMenu(false);
            } else if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
                int errorCode = intent.getIntExtra("errCode", -1);
                // Completes the setup that setLoginPass2SuperPass starts. On code 0, and only
                // while AppSession.isLocked is set, it clears the lock, records that a super
                // password exists, sets both process flags and protects the main password with the
                // text held in AppSession.lastErrorMessage. Any other code is only logged.
                if (errorCode != 0) {
                    CMTracer.info(TAG, "errorCode = " + errorCode);
                } else if (AppSession.isLocked) {
                    AppSession.isLocked = false;
                    hasSuperPassword = true;
                    SettingDao.saveBooleanSetting(AppPreferences.hasSuperPasswordKey, true, AppSession.getInstance().getContext());
                    SuperPasswordUtils.setNewSetSuperPasswordProcess(true);
                    SuperPasswordUtils.setLoginPasswordSuperFlag(true);
                    SuperPasswordUtils.protectMainPassword(AppSession.lastErrorMessage, clientInstance);
                }
            } else if ("action_query_email_finish".equals(intent.getAction())) {
                // tabHostVisible works as a one-shot guard. It is cleared before
                // checkEmailBindPrompt runs, so a second finish broadcast does nothing until
                // registerSlideMenuReceivers sets it again.
                if (tabHostVisible) {
                    tabHostVisible = false;
                    checkEmailBindPrompt();
                }
            } else if ("action_change_twilio_number".equals(intent.getAction())) {
                showTwilioNumberChangeDialog(intent);
            } else if ("action_show_upgrade_app".equals(intent.getAction())) {
                Bundle data = intent.getExtras();
                // The extras are read without a null check, so this action must carry a bundle.
                // isAvailableUpdate selects the in-app update flow; otherwise a plain dialog is
                // shown. Upgrade types other than 1 and 2 are ignored.
                int upgradType = data.getInt("upgradeType");
                boolean isAvailableUpdate = data.getBoolean("new", false);
                //更新版本 1 强制更新，2 推荐更新
                if (upgradType == 1) {
                    if (isAvailableUpdate) {
                        // The flag passed is false for the forced type and true for the
                        // recommended type.
                        InAppUpdateHelper.startUpdate(MainActivity.this, false);
                    } else {
                        DialogUtils.showForceUpdateDialog(MainActivity.this);
                    }
                } else if (upgradType == 2) {
                    if (isAvailableUpdate) {
                        InAppUpdateHelper.startUpdate(MainActivity.this, true);
                    } else {
                        DialogUtils.showRecommendDialog(MainActivity.this);
                    }
                }
            } else if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(intent.getAction())) {
                CMTracer.debugLog(TAG, "logEmailUnBindPrompt banalace response", false);
                // This action is one of the two triggers for showEmailUnbindPrompt; the other is
                // onCreate in the main app.
                showEmailUnbindPrompt();
            } else if ("action_show_secretary_dialog".equals(intent.getAction())) {
                String content = intent.getExtras().getString("sContent");
                // Only non-empty content is shown, rendered as an HTML dialog.
                if (!StringHelper.isNullOrEmpty(content)) {
                    DialogUtils.showHtmlDialog(MainActivity.this, content);
                }
            }
        }
    };

    /**
     * Registered twice in registerLockReceivers with two filters and removed once in onDestroy.
     */
    public BroadcastReceiver lockScreenReceiver = new BaseActivity.LockScreenReceiver();

    //init views
    private void initViews() {
        // Must run after bindViews, which creates mainGrid and superPasswordDialog: the adapter
        // and listener are attached to the grid here, and checkMainPasswordProtect may open the
        // password dialog. userInfo and clientInstance are set first because
        // checkMainPasswordProtect reads both.
        userInfo = AppSession.getOrCreateInstance(this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        checkSimState();
        FileUtils.initStorage(MainActivity.this);
        checkMainPasswordProtect();
        // setupPager also uses tabTitles, so it must run after this method.
        tabTitles = getResources().getStringArray(
                ArrayIds.main_tabs);
        tabAdapter = new TabAdapter(MainActivity.this, tabTitles);
        mainGrid.setAdapter(tabAdapter);
        mainGrid.setOnItemClickListener(new GridItemClickListener());
        // Cached screen-off timeout in milliseconds, or 0 if the setting cannot be read.
        screenOffTimeout = readScreenOffTimeout();
        // The intent is limited to this app's package, so only this app's receivers get it.
        Intent intent = new Intent("android.intent.action.SENSOR_START");
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        sendBroadcast(intent);
        ContactPhotoUpdater.refreshPhotos(MainActivity.this);

        // The Sentry and Safetex variants skip the rating path. When the rating tip is due, the
        // path posts secretary message 8 and refreshes the badges, and only the main app also
        // shows the hide dialog.
        if (!PackageUtil.isSentryApp(MainActivity.this) && !PackageUtil.isSafetexApp(MainActivity.this)) {
            if (RatePromptUtil.shouldShowTipDialog()) {
                SecretaryAlarms.postSecretaryMessage(MainActivity.this, 8);
                BroadcastActions.sendBroadcast("action_update_secretary", MainActivity.this);
                if (PackageUtil.isMainApp(this)) {
                    RatePromptUtil.showHideDialog(MainActivity.this);
                }
            }
        }
        // Vault builds look for a newer APK that was downloaded earlier and offer to install it.
        if (PackageUtil.isVaultApp(MainActivity.this)) {
            checkLocalVaultUpdate();
        }
        // A launch intent flagged cysanoSystemKilled shows a one-time warning, except in the vault
        // variant.
        boolean isSystemKilled = getIntent().getBooleanExtra("cysanoSystemKilled", false);
        if (!PackageUtil.isVaultApp(MainActivity.this) && isSystemKilled) {
            showSystemKilledWarning();
        }
    }

    /**
     * Called from every onResume, and onPause removes the receiver again, so a registration exists
     * only between those two calls.
     */
    private void registerVerifyReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        filter.addAction("action_notice_chinese_update");
        filter.addAction("action_main_google_caution_guide_page");
        PhoneUtils.registerNotExportedReceiver(this, verifyReceiver, filter);
    }

    //bind view
    private void bindViews() {
        // The listener attached here is empty. The button's visibility changes only in
        // onActivityResult, when a data-migrate result reports DATA_MIGRATE_CHECKED.
        actionButton = (Button) findViewById(ViewIds.main_action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });
        // The slide layout is stretched to the full screen width in pixels, for example 1080 on a
        // 1080-pixel-wide display, so moving its left margin reveals or hides the menu.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        slideMenuLayout = (LinearLayout) findViewById(ViewIds.main_slide_layout);
        slideMenuParams = (LinearLayout.LayoutParams) slideMenuLayout.getLayoutParams();
        slideMenuParams.width = width;

        contentLayout = (LinearLayout) findViewById(ViewIds.main_menu_layout);
        contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        // The width that the content layout declares becomes the slide distance used by
        // toggleSlideMenu.
        slideMenuWidth = contentParams.width;

        mainGrid = (MainGridView) findViewById(ViewIds.main_grid);
        // Five columns put the tab items in one row when there are five titles, and a transparent
        // selector removes the default highlight.
        mainGrid.setNumColumns(5);
        mainGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mainGrid.setGravity(Gravity.CENTER);
        mainGrid.setVerticalSpacing(50);
        mainGrid.setHorizontalSpacing(0);

        // Both dialogs are created once here and reused: superPasswordDialog is the loading
        // indicator during a password check, and updateDialog is the one showUpdateDialog fills.
        superPasswordDialog = new LoadingDialog(this);

        updateDialog = new MessageDialog(this);

        AppSession.getInstance().setPhotoGrid(mainGrid);
    }

    /**
     * Every touch goes to the visible fragment first and is then dispatched normally, so the
     * fragment sees events even when a child view consumes them. currentFragment needs
     * pagerAdapter, which setupPager creates during onCreate.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        BaseFragment curFragment = currentFragment();
        if (curFragment != null) {
            curFragment.handleTouch(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    public final void setCrashlyticsUserId() {
        if (userInfo != null) {
            try {
                // Tags crash reports with the numeric account id. If Firebase was never
                // initialised, the IllegalStateException is logged and ignored.
                FirebaseCrashlytics.getInstance().setUserId(String.valueOf(userInfo.getUserAccount().userId));
            } catch (IllegalStateException e) {
                CMTracer.debug(TAG, "Firebase not initialized for Crashlytics setUserId: " + e.getMessage());
            }
        }
    }

    public final void setLoginPass2SuperPass() {
        CMTracer.debugLog(TAG, "logMain setLoginPass2SuperPass  isNeedSetLoginPassword2SuperPassword:" + AppSession.isLocked, false);
        // Runs from ActivityTask after every grid click. It starts the setup request only while
        // AppSession.isLocked is set, and the SET_SUPERPASSWORD_REWRITE branch of actionReceiver
        // handles the answer.
        if (AppSession.isLocked) {
            SuperPasswordRequests.setupPassword(clientInstance, jucore, AppSession.lastErrorMessage, MainActivity.this);
        }
    }

    /**
     * Picks one of two email prompts, depending on whether the new super-password process is
     * active. In that process, a password setting still in progress with a pending link address
     * shows the tabIndexEmail dialog, and a finished setting with no bound email opens the
     * link-email guide when shouldShowLinkEmailAlert allows it. Outside that process it only marks
     * auto lock, and a persisted flag keeps that to one time.
     */
    public void checkEmailBindPrompt() {
        boolean isSettingPassword = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, this);
        String bindedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
            hasSuperPassword = SettingDao.isSettingTrue(AppPreferences.hasSuperPasswordKey, this);
            // Both prompts below apply only to userType 0.
            int userType = userInfo.resolveUserType(userInfo.getCurrentUser(), this);
            bindEmailAddress = SettingDao.getStringSetting(AppPreferences.linkEmailKey, this);
            if (isSettingPassword && hasSuperPassword && userType == 0 && StringHelper.isNullOrEmpty(bindedEmail) && !StringHelper.isNullOrEmpty(bindEmailAddress)) {
                showAlertDialog(tabIndexEmail);
                Analytics.logEvent(MainActivity.this, "bind email", "继续绑定邮箱alert", null, 0L);
            } else if (!isSettingPassword && hasSuperPassword && userType == 0 && StringHelper.isNullOrEmpty(bindedEmail) && SuperPasswordUtils.shouldShowLinkEmailAlert() && AppSession.getInstance().isPasscodeEnabled()) {
                Intent unbindIntent = new Intent(this, GuidePageLinkEmailActivity.class);
                unbindIntent.putExtra("3DaysOr7Days", true);
                startActivity(unbindIntent);
            }
        } else {
            // The persisted flag keeps the auto-lock marking to one time: once it is saved as
            // true, this branch does nothing.
            boolean isNeedConfirmMasterPassword = SettingDao.isSettingTrue(AppPreferences.sendSuperPasswordSettingUnfinishedMsgKey, this);
            if (isSettingPassword && !isNeedConfirmMasterPassword) {
                SecretaryAlarms.markAutoLockScreen();
                SettingDao.saveBooleanSetting(AppPreferences.sendSuperPasswordSettingUnfinishedMsgKey, true,
                        this);
            }
        }
    }

    /**
     * Only the Kexin variant checks this. A non-empty caller string opens dialog 65284, whose OK
     * button stores an empty string so the dialog does not come back.
     */
    public final void checkDataMigrate() {
        if (PackageUtil.isKexinApp(this)) {
            String dataMigrateCaller = AppPreferences.getString2(AppPreferences.dataMigrateCallerKey, this);
            if (dataMigrateCaller != null && !"".equals(dataMigrateCaller)) {
                // data migrate caller dialog
                showAlertDialog(65284);
            }
        }
    }

    /**
     * Sets a pending flag for grid positions 0, 1 and 3. Other positions, including 2 and 4, leave
     * the flags as they are.
     */
    public final void setTabHostIndex(int position) {
        if (position == 0) {
            GuideKeys.buyNumberChatPending = true;
        } else if (1 == position) {
            GuideKeys.buyNumberKeypadPending = true;
        } else if (3 == position) {
            GuideKeys.buyNumberJumpPending = true;
        }
    }

    /**
     * Opens the phone-number guide only once: the extra is removed and a persisted flag saved
     * before the screen starts, and the guide is skipped while GuideManager has messages. Its
     * result comes back with request code 2 and is handled in onActivityResult.
     */
    public final void checkNewCustomerGuide(Intent intent) {
        if (intent.getBooleanExtra("newCustomer", false)
                && !SettingDao.isSettingTrue(GuideKeys.newCustomerShowAllActivityKey, this)
                && !GuideManager.hasMessages()) {
            intent.removeExtra("newCustomer");
            SettingDao.saveBooleanSetting(GuideKeys.newCustomerShowAllActivityKey, true, this);
            Intent newGuideIntent = new Intent(MainActivity.this,
                    GuidePageGetPhoneNumberActivity.class);
            startActivityForResult(newGuideIntent, 2);
            AppSession.getInstance().setMainDialogState("checkNewCustomerShowGuidePage", true);
        }
    }

    /**
     * Shows the storage guide only below Android 13, and only when the permission manager says it
     * cannot show its own dialog, the show3ItemDialogAfterSigin flag is set and write storage is
     * still missing. The flag is cleared before the guide is shown, so each arming gives one
     * prompt; checkStoragePermissionAgain arms it again.
     */
    public final void checkPermissionDialog() {
        if (!PermissionManager.getInstance().canShowPermissionDialog()
                && !PermissionManager.isAndroid13OrLater()
                && SettingDao.isSettingTrue("show3ItemDialogAfterSigin", MainActivity.this)
                && PermissionManager.isPermissionMissing(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            SettingDao.saveBooleanSetting("show3ItemDialogAfterSigin", false, MainActivity.this);
            // Read and write storage are requested together, although only write access is checked
            // above.
            final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            showPermissionGuide(permissions, new PermissionDialog.PermissionDialogCallback() {
                @Override
                public void onConfirm() {
                    requestStoragePermissions(permissions);
                    Analytics.logEvent(MainActivity.this, "permission", "permission_click_allow_access_in_guide_permission_in_mainview", null, 0L);
                }
            });
        }
    }

    /**
     * Runs on every onResume, so the notification dialog is offered each time the screen comes
     * back. Only a grant leads to the system request; a denial does nothing.
     */
    public final void requestNotificationPermission() {
        DialogUtils.showNotificationPermissionDialog(MainActivity.this, new PermissionCallback() {

            @Override
            public void onGranted() {
                requestPostNotificationPermission();
            }

            @Override
            public void onDenied() {
            }
        });
    }

    /**
     * Requests POST_NOTIFICATIONS through the guided flow; both outcomes are ignored here.
     */
    public final void requestPostNotificationPermission() {
        String[] permission = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        requestPermissionWithGuide("MainActivity", "post_notification", true, permission, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {

            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean showCloseAlert) {

            }
        });
    }

    /**
     * Shown from initViews when the launch intent carries cysanoSystemKilled. The OK button has no
     * listener, so it only closes the dialog.
     */
    public void showSystemKilledWarning() {
        MessageDialog warningDialog = new MessageDialog(MainActivity.this);
        warningDialog.setTitle(StringIds.notice_title);
        String content = getResources().getString(StringIds.system_killed_message);
        warningDialog.showMessageText(content);
        warningDialog.setExtraButton(StringIds.ok,
                null);
        warningDialog.show();

        AppSession.getInstance().setMainDialogState("showSystemKilledCysaNoWarningDialog", true);
    }

    /**
     * Reuses the single updateDialog, so a call while it is showing is ignored instead of stacking
     * a second dialog. An empty path or a finishing activity returns early. Back and outside taps
     * cannot close the dialog; its one button installs the APK at the given path.
     */
    public final void showUpdateDialog(final String url) {
        CMTracer.info(TAG, " showupdate dialog url " + url);
        if (StringHelper.isNullOrEmpty(url) || isFinishing()) {
            return;
        }
        if (updateDialog != null && !updateDialog.isShowing()) {
            updateDialog.setTitle(StringIds.update_title);
            updateDialog.setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.showMessageText(getResources().getString(StringIds.update_message));

            updateDialog.setExtraButton(StringIds.update_install,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownloadUtil.installApk(MainActivity.this, url);
                        }
                    });

            updateDialog.show();
            AppSession.getInstance().setMainDialogState("showUpdateDialog", true);
        }
    }

    //check & show superpassword dialog
    public void showAlertDialog(int id) {
        // Returning while finishing keeps a dialog from being shown on a window that is going
        // away.
        if (isFinishing()) {
            return;
        }

        // Id 0 is the password prompt. Its text depends on whether the super-password process is
        // active, and tapping the message opens the reset screen with request code 2.
        if (tabIndexMain == id) {
            final MessageDialog dialog = new MessageDialog(MainActivity.this);
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                dialog.showSpannedMessage(Html.fromHtml(getString(StringIds.super_password_protect_message)));
                dialog.showLinkMessage(getString(StringIds.super_password_forgot));
            } else {
                dialog.showSpannedMessage(Html.fromHtml(getString(StringIds.main_password_protect_message)));
                dialog.showLinkMessage(getString(StringIds.main_password_forgot));
            }
            AppSession.getInstance().setMainDialogState("DIALOG_MAIN_PASSWORD_REQUIRE_PROTECTED", true);
            final EditText input = dialog.showPasswordInput();
            dialog.messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent forgotPassword = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
                    forgotPassword.putExtra("from", "resetpwd");
                    startActivityForResult(forgotPassword, 2);
                }
            });
            dialog.setCancelable(false);
            dialog.setConfirmButton(StringIds.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty entry keeps the dialog open with an input error. For
                            // non-empty text, PromptHelper.checkAndPrompt must pass before the
                            // flag is set, the loading dialog shown and checkSuperPassword called;
                            // if it fails, the dialog stays open and no check starts. The flag
                            // must be set before the check so that verifyReceiver accepts the
                            // answer.
                            String inputText = input.getText().toString();
                            enteredPassword = inputText;
                            if (!StringHelper.isNullOrEmpty(enteredPassword)) {
                                if (PromptHelper.checkAndPrompt(MainActivity.this)) {
                                    superPasswordVerified = true;
                                    superPasswordDialog.show();
                                    checkSuperPassword(enteredPassword);
                                    DialogHelper.dismissDialog(dialog);
                                }
                            } else {
                                DialogHelper.showInputError(dialog);
                            }
                        }
                    });
            dialog.setCancelButton(StringIds.cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.dismissDialog(dialog);
                        }
                    });
            dialog.show();
        } else if (65284 == id) {
            // Data-migrate notice. Its OK button clears the stored caller, so checkDataMigrate
            // will not show it again.
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(StringIds.notice_title);
            String message = getString(StringIds.data_migrate_caller_message);
            dialog.showMessageText(message);
            dialog.setExtraButton(StringIds.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.putString2(AppPreferences.dataMigrateCallerKey, "", MainActivity.this);
                }
            });
            dialog.show();
            AppSession.getInstance().setMainDialogState("DIALOG_DATA_MIGRATE_CALLER", true);
        } else {
            switch (id) {
                case tabIndexSuperPassword:
                    // Lockout dialog whose message includes leftSuperPasswordHours, with a confirm
                    // label that depends on the active process. Cancel re-runs
                    // checkMainPasswordProtect, which counts as another prompt attempt.
                    final MessageDialog superpasswordloginDifferentTimeDialog = new MessageDialog(this);
                    superpasswordloginDifferentTimeDialog.setTitle(StringIds.password_locked_title);
                    superpasswordloginDifferentTimeDialog
                            .showMessageText(getString(StringIds.password_locked_message, "" + leftSuperPasswordHours));
                    superpasswordloginDifferentTimeDialog.setConfirmButton(
                            SuperPasswordUtils.isSuperPasswordProcessActive() ? StringIds.super_password_reset : StringIds.main_password_reset,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent newSuperPassword = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
                                    newSuperPassword.putExtra("from", "resetpwd");
                                    startActivityForResult(newSuperPassword, 2);
                                }
                            });
                    superpasswordloginDifferentTimeDialog.setCancelButton(StringIds.cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkMainPasswordProtect();
                                }
                            });
                    superpasswordloginDifferentTimeDialog.show();
                    AppSession.getInstance().setMainDialogState("DIALOG_SUPER_PASSWORD_WRONG_MORE_THAN_FINE_TIME", true);
                    break;
                case tabIndexEmail:
                    // Link-email dialog filled with bindEmailAddress, which checkEmailBindPrompt
                    // loads just before choosing this id. Confirm opens the email confirmation
                    // screen, and both buttons log an analytics event.
                    final MessageDialog linkEmailDialog = new MessageDialog(this);
                    linkEmailDialog.setTitle(StringIds.link_email_title);
                    linkEmailDialog.showMessageText(getString(StringIds.link_email_message, bindEmailAddress));
                    linkEmailDialog.setConfirmButton(StringIds.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(MainActivity.this, NewConfirmEmailActivity.class);
                                    startActivity(intent);
                                    Analytics.logEvent(MainActivity.this, "bind email", "继续绑定邮箱－确定", null, 0L);
                                }

                            });
                    linkEmailDialog.setCancelButton(StringIds.cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Analytics.logEvent(MainActivity.this, "bind email", "继续绑定邮箱－取消", null, 0L);
                                }
                            });
                    linkEmailDialog.show();
                    AppSession.getInstance().setMainDialogState("DIALOG_LINK_EMAIL_NEW", true);
                    break;
                case tabIndexMessage:
                    // Shown by verifyReceiver when 3 or more attempts remain. Its texts depend on
                    // the active process, and OK re-runs checkMainPasswordProtect.
                    final MessageDialog superpasswordloginDifferentTimeFourDialog = new MessageDialog(this);
                    if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                        superpasswordloginDifferentTimeFourDialog.setTitle(StringIds.super_password_wrong_title);
                        superpasswordloginDifferentTimeFourDialog.showMessageText(getString(StringIds.super_password_wrong_few_message, "" + superPasswordTryCount));
                    } else {
                        superpasswordloginDifferentTimeFourDialog.setTitle(StringIds.main_password_wrong_title);
                        superpasswordloginDifferentTimeFourDialog.showMessageText(getString(StringIds.main_password_wrong_few_message, "" + superPasswordTryCount));
                    }
                    superpasswordloginDifferentTimeFourDialog.setExtraButton(StringIds.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkMainPasswordProtect();
                                }
                            });
                    superpasswordloginDifferentTimeFourDialog.show();
                    AppSession.getInstance().setMainDialogState("DIALOG_SUPER_PASSWORD_WRONG_LESS_THAN_THREE_TIME", true);
                    break;
                case tabIndexWarning:
                    // Shown when 1 or 2 attempts remain. Both branches offer the reset screen with
                    // request code 2 and differ only in their texts and button label.
                    final MessageDialog superpasswordloginDifferentTimeTwoDialog = new MessageDialog(this);
                    if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                        superpasswordloginDifferentTimeTwoDialog.setTitle(StringIds.super_password_wrong_title);
                        superpasswordloginDifferentTimeTwoDialog
                                .showMessageText(getString(StringIds.super_password_wrong_many_message, "" + superPasswordTryCount));
                        superpasswordloginDifferentTimeTwoDialog.setConfirmButton(StringIds.super_password_reset,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent newPasswordIntent = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
                                        newPasswordIntent.putExtra("from", "resetpwd");
                                        startActivityForResult(newPasswordIntent, 2);
                                    }
                                });
                    } else {
                        superpasswordloginDifferentTimeTwoDialog.setTitle(StringIds.main_password_wrong_title);
                        superpasswordloginDifferentTimeTwoDialog
                                .showMessageText(getString(StringIds.main_password_wrong_many_message, "" + superPasswordTryCount));
                        superpasswordloginDifferentTimeTwoDialog.setConfirmButton(StringIds.main_password_reset,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent newPasswordIntent = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
                                        newPasswordIntent.putExtra("from", "resetpwd");
                                        startActivityForResult(newPasswordIntent, 2);
                                    }
                                });
                    }
                    superpasswordloginDifferentTimeTwoDialog.setCancelButton(StringIds.cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkMainPasswordProtect();
                                }
                            });
                    superpasswordloginDifferentTimeTwoDialog.show();
                    AppSession.getInstance().setMainDialogState("DIALOG_SUPER_PASSWORD_WRONG_MORE_THAN_THREE_TIME", true);
                    break;
                case tabIndexSafe:
                    // Outside the China region this id shows nothing, so onStart keeps calling it
                    // while the setting stays true. Inside the region, OK clears
                    // needNoticeUpdateForChineseKey, which stops later onStart calls from showing
                    // the notice.
                    if (FileUtils.isChinaRegion(this)) {
                        MessageDialog dialogChinese = new MessageDialog(MainActivity.this);
                        dialogChinese.setTitle(StringIds.chinese_notice_title);
                        // The notice text is fixed here rather than read from resources.
                        String content = "尊敬的Privo用户，由于Privo的部分功能与中国（大陆）的法律法规有冲突，Privo可能会因为网络受到限制而无法正常使用，您可以使用VPN代理解决网络问题，也可以下载并安装“安信——中国（大陆）专版“作为代替。详情"
                                + "请访问www.privo-cn.example ，对此为您带来的不便，我们深表歉意。";
                        dialogChinese.showMessageText(content);
                        dialogChinese.setCancelable(false);
                        dialogChinese.setCanceledOnTouchOutside(false);
                        dialogChinese.setExtraButton(
                                StringIds.ok,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SettingDao.saveBooleanSetting(
                                                AppPreferences.needNoticeUpdateForChineseKey,
                                                false, MainActivity.this);
                                    }
                                });
                        dialogChinese.show();
                        AppSession.getInstance().setMainDialogState("DIALOG_CHINESE_NOTICE_UPDATE", true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any outcome that leaves write storage missing arms the guide again: a denial without the
     * close alert, a cancel, or a return from settings without the permission all call
     * checkStoragePermissionAgain. A grant ends the loop.
     */
    public final void requestStoragePermissions(final String[] permissions) {
        requestPermissionWithCallback("BaseMainActivity", "mainenter", true, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean showCloseAlert) {
                if (result != null && result.storageDenied && !showCloseAlert) {
                    checkStoragePermissionAgain();
                }
            }
        }, new PermissionManager.DialogCallback() {
            @Override
            public void onOpenSettings() {
                if (PermissionManager.isPermissionMissing(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    checkStoragePermissionAgain();
                }
            }

            @Override
            public void onCancel() {
                checkStoragePermissionAgain();
            }
        });
    }

    /**
     * Sets the show3ItemDialogAfterSigin flag again and immediately re-runs checkPermissionDialog,
     * which clears the flag once more if it shows the guide.
     */
    public final void checkStoragePermissionAgain() {
        if (PermissionManager.isPermissionMissing(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            SettingDao.saveBooleanSetting("show3ItemDialogAfterSigin", true, MainActivity.this);
            checkPermissionDialog();
            Analytics.logEvent(MainActivity.this, "permission", "permission_show_request_storage_again_in_mainview", null, 0L);
        }
    }

    /**
     * Applies only when no password setting is in progress, the passcode is shown, userType is 0
     * and no encrypted main key is stored. The persisted counter is increased before the limit
     * check, so only the first three qualifying calls act: a stored 2 becomes 3 and acts, while a
     * stored 3 becomes 4 and does nothing. When it acts, a stored launch key protects the main
     * password without a dialog; with no launch key, the password dialog (id 0) is shown.
     */
    public void checkMainPasswordProtect() {
        unlockAlertTimes = SettingDao.getIntSetting("checkMainpasswordRequireProtectalertTimes", this);
        boolean isPasscodeEnabled = AppSession.getInstance().shouldShowPasscode();
        int userType = userInfo.resolveUserType(userInfo.getCurrentUser(), this);
        boolean isSettingPassword = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, this);
        String protectPassword = UserDao.getEncryptMainKeyById(userInfo.getCurrentUserId(), this);
        CMTracer.debug(TAG, "logMain" + "checkIsMainpwdRequireProtect times:" + unlockAlertTimes
                + " userType:" + userType + " hasSuperPassword:" + isPasscodeEnabled + " isSettingPassword:" + isSettingPassword
                + " protectMainPwd:" + protectPassword);
        if (!isSettingPassword && isPasscodeEnabled && userType == 0 && StringHelper.isNullOrEmpty(protectPassword)) {
            unlockAlertTimes++;
            SettingDao.saveIntSetting("checkMainpasswordRequireProtectalertTimes", unlockAlertTimes, this);
            if (unlockAlertTimes <= 3) {
                String superpassword = HideAppUtil.getLaunchKey(this);
                if (!TextUtils.isEmpty(superpassword)) {
                    SuperPasswordUtils.protectMainPassword(superpassword, clientInstance);
                } else {
                    showAlertDialog(tabIndexMain);
                }
            }
        }
    }

    /**
     * A non-negative gp_switchActivityIndex extra, which onActivityResult stores for request code
     * 2, becomes currentTab once. Removing the extra keeps later resumes from applying it again.
     */
    public final void readSwitchActivityIndex(Intent intent) {
        int intentIndex = intent.getIntExtra("gp_switchActivityIndex", -1);
        if (intentIndex >= 0) {
            currentTab = intentIndex;
            intent.removeExtra("gp_switchActivityIndex");
        }
    }

    /**
     * Takes the jump extra that onNewIntent copied into the activity's intent, removes it and sets
     * currentTab; onResume then switches to that tab. Only the keypad jump also forwards a number,
     * at once when the trial has expired and otherwise after DELAY through messageHandler. The
     * choose-friend jump also broadcasts a request to the chat tab. A missing or unknown action
     * leaves currentTab as it was.
     */
    public final void handleSwitchAction(Intent intent) {
        String otherAction = intent.getStringExtra(GuideKeys.buyNumberJumpKey);
        intent.removeExtra(GuideKeys.buyNumberJumpKey);

        if (GuideKeys.buyNumberJumpToKeypadKey.equals(otherAction)) {
            currentTab = 1;
            String regionKeypadCode = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey);
            intent.removeExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey);
            if (AppSession.isTrialExpired) {
                sendSuperPasswordMessage(regionKeypadCode);
            } else if (messageHandler != null) {
                Message message = messageHandler.obtainMessage();
                message.obj = regionKeypadCode;
                messageHandler.sendMessageDelayed(message, DELAY);
            }
            return;
        }

        if (GuideKeys.buyNumberJumpToChatChooseFriendKey.equals(otherAction)) {
            currentTab = 0;
            BroadcastActions.sendBroadcast(GuideKeys.broadcastClickMsgChooseFriendAfterBuyNumberKey, MainActivity.this);
            return;
        }

        if (GuideKeys.buyNumberJumpToChatKey.equals(otherAction)) {
            currentTab = 0;
            return;
        }

        if (GuideKeys.buyNumberJumpToCallKey.equals(otherAction)) {
            currentTab = 1;
        }
    }

    /**
     * Hashes the input in stages with the client's MD5: p1 = MD5(password), p2 = MD5(p1), which is
     * kept in userInfo.title, and p3 = MD5(MD5(p1)), the same value as MD5(p2). The bound email is
     * hashed as well, and both digests go to VeryfyEmailAccount. verifyReceiver handles the answer
     * only because the caller set superPasswordVerified first.
     */
    public void checkSuperPassword(String password) {
        CMTracer.debugLog(TAG, "logMain chekSuperPassword", false);
        String bindedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, MainActivity.this);
        String bindedEmail16String = clientInstance.MD5Digest(bindedEmail);
        String passwordString1 = clientInstance.MD5Digest(password);
        String md5passwordString2 = clientInstance.MD5Digest(passwordString1);
        String passwordString3 = clientInstance.MD5Digest(clientInstance
                .MD5Digest(passwordString1));
        userInfo.title = md5passwordString2;
        clientInstance.VeryfyEmailAccount(0L, 10, bindedEmail16String,
                passwordString3, 0L);
    }


    /**
     * Requests one page of the list through the core bridge. Any exception, including a missing
     * bridge, is printed and logged rather than thrown.
     */
    public final void getTelviVexList(long id, int pageNum) {
        try {
            Jucore.getInstance()
                    .getBriveToInst().GetTelviVexList(id, pageNum);
        } catch (Exception ex) {
            ex.printStackTrace();
            CMTracer.error(TAG, ex.getMessage());
        }
    }

    /**
     * Same pattern as getTelviVexList; onCreate calls both for a logged-in user outside the vault
     * variant.
     */
    public final void getMyBalance() {
        try {
            Jucore.getInstance()
                    .getBriveToInst().GetMyBalance(0L, 101);
        } catch (Exception ex) {
            ex.printStackTrace();
            CMTracer.error(TAG, ex.getMessage());
        }
    }

    /**
     * Broadcasts the given number under buyNumberJumpKeypadPhoneNumberKey with the keypad-click
     * action. Both the immediate and the delayed keypad routes end here.
     */
    public final void sendSuperPasswordMessage(String regionKeypadCode) {
        Bundle data = new Bundle();
        data.putString(GuideKeys.buyNumberJumpKeypadPhoneNumberKey, regionKeypadCode);
        BroadcastActions.sendBroadcastWithBundle(GuideKeys.broadcastClickCallKeypadAfterBuyNumberKey, MainActivity.this, data);
    }

    /**
     * A click while the slide menu is open only closes the menu. Otherwise it sets the pending
     * flag, switches the tab, resets the visible fragment's connection, fetches a coupon and
     * starts a new ActivityTask, so every click repeats the password and email checks.
     */
    public class GridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            if (slideMenuOpen) {
                toggleSlideMenu(true);
            } else {
                setTabHostIndex(position);

                switchActivity(position);
                refreshCurrentFragment();

                CouponFetcher couponFetcher = new CouponFetcher();
                couponFetcher.fetchCouponOnce(clientInstance);

                new ActivityTask(MainActivity.this).execute();
            }
        }
    }

    /**
     * Holds the activity through a SoftReference so the task does not keep it reachable.
     * performTask stops if the activity was collected or is finishing; otherwise it runs
     * setLoginPass2SuperPass and then queryEmail.
     */
    public static class ActivityTask extends BackgroundTask<Void, Integer, Void> {
        public SoftReference activityRef;

        public ActivityTask(MainActivity context) {
            activityRef = new SoftReference<MainActivity>(context);
        }

        @Override
        public Void performTask(Void... params) {
            MainActivity context = (MainActivity) activityRef.get();
            if ((context == null) || context.isFinishing()) {
                return null;
            }
            context.setLoginPass2SuperPass();
            context.queryEmail();
            return null;
        }
    }

    /**
     * Returns the screen-off timeout in milliseconds from system settings. Any failure, such as a
     * missing setting, gives 0.
     */
    public final int readScreenOffTimeout() {
        try {
            return Settings.System.getInt(this.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The saved download name is split on underscores into name, version and expected length; for
     * example, app_2.3.1_1048576 gives version 2.3.1 and length 1048576. The dialog appears only
     * when that version is newer than the installed one and the file in the download directory
     * exists with at least that length. A name with fewer than three parts, or a length that is
     * not a number, throws and is logged by the catch.
     */
    public final void checkLocalVaultUpdate() {
        //如果本地有保存的已下载版本，就再弹出对话框
        String apkName = null;
        try {
            apkName = AppPreferences.getString2("download_apk_name", MainActivity.this);
            if (!StringHelper.isNullOrEmpty(apkName)) {
                String[] apkInfo = apkName.split("_");
                String name = apkInfo[0];
                String version = apkInfo[1];
                String length = apkInfo[2];

                String curVersion = FileUtils.getAppVersionName(AppSession.getInstance().getContext());
                if (compareVersionNames(version, curVersion) > 0) { //保存的版本比当前版本新
                    String savePath = DownloadUtil.getDownloadDir();
                    File dir = new File(savePath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    savePath = savePath + apkName + ".apk";
                    File apk = new File(savePath);
                    long apkLength = apk.length();
                    if (!apk.exists()) {
                        // 目标文件不存在，则无需再弹出窗口了
                    } else if (apkLength < Long.parseLong(length)) {
                        // 目标文件已存在，但是文件长度小于保存的长度值，认为下载没有完成
                    } else { //文件已存在也下载完整
                        showUpdateDialog(savePath);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            CMTracer.info(TAG, "mainAct getVaultSelfUpDateInfoLocal e: " + e.toString());
        }
    }

    /**
     * Compares dot-separated parts as numbers and pads the shorter name with 0: 1.10 against 1.9
     * gives a positive result because 10 > 9, and 2.0 against 2 gives 0. A part that is not a
     * number falls back to string order, so 1a against 1b is negative. The sign works like
     * compareTo.
     */
    public static int compareVersionNames(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int r;
            try {
                // Long parsing handles parts longer than the int range. An empty part, as in 1..2,
                // throws NumberFormatException and falls to the string comparison.
                r = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
            } catch (NumberFormatException e) {
                r = sa.compareTo(sb);
            }
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    /**
     * Saves which tab was last entered so that onResume can reopen it. enterMsgTab is true only
     * for tab 0. For tab 3, enterValut is set true only when the vault tab is available and is
     * left unchanged otherwise; any other tab clears it. currentTab is updated last.
     */
    public final void setTabPreferences(int tabNumber) {
        if (tabNumber == tabIndexMain) {
            AppPreferences.putBoolean2("enterMsgTab", true, this);
        } else {
            AppPreferences.putBoolean2("enterMsgTab", false, this);
        }

        if (tabNumber == 3) {
            if (FileUtils.isVaultTabAvailable(this, true)) {
                AppPreferences.putBoolean2("enterValut", true, this);
            }
        } else {
            AppPreferences.putBoolean2("enterValut", false, this);
        }

        currentTab = tabNumber;
    }

    /**
     * The order matters: setTabPreferences updates currentTab, which isTabAccessible reads inside
     * switchTabPage, and only after that are the switch broadcasts sent.
     */
    public final void switchActivity(int tabNumber) {
        CMTracer.debugLog("logMain", "SwitchActivity:" + tabNumber, false);

        setTabPreferences(tabNumber);
        switchTabPage(tabNumber);
        broadcastTabHostSwitch(tabNumber);
    }

    /**
     * Tab 1 gets no switch broadcast, only the call guide tip. Tab 0 gets both the switch and the
     * chat guide tip. Tab 3 also triggers the cloud-restore alert when
     * userInfo.hasCloudRestoreAlert is set.
     */
    public final void broadcastTabHostSwitch(int tabNumber) {
        if (tabNumber != 1) {
            Intent intent = new Intent();
            intent.setAction("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST");
            intent.putExtra("tabHostId", tabNumber);
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            sendBroadcast(intent);
        }
        if (tabNumber == 3 && userInfo.hasCloudRestoreAlert) {
            Intent intent = new Intent();
            intent.setAction("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX");
            intent.setPackage(AppSession.getInstance().getContext().getPackageName());
            sendBroadcast(intent);
        }
        if (tabNumber == 0) {
            BroadcastActions.sendBroadcast("action_show_chat_guide_tip", this);
        }
        if (1 == tabNumber) {
            BroadcastActions.sendBroadcast("action_show_call_guide_tip", this);
        }
    }

    public final void switchTabPage(final int tabNumber) {
        CMTracer.debug("logMain", "switchTab:" + tabNumber);
        // When the vault tab is unavailable, tab 3 is not shown: the pager, grid selection and
        // analytics stay as they were, though switchActivity still saves the preferences and sends
        // the broadcasts.
        if (isTabAccessible()) {
            // prevent native scroll animation here
            viewPager.setCurrentItem(tabNumber, false);
            // notifyDataSetInvalidated makes the grid redraw all its items, so the new selection
            // is drawn.
            tabAdapter.setSelectedIndex(tabNumber);
            tabAdapter.notifyDataSetInvalidated();
            // The posted runnable runs after this switch returns. It then passes tabNumber to the
            // ChatFragment returned by getCurrentFragment, if there is one.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (null != pagerAdapter.getCurrentFragment(0, pagerAdapter.getCount())) {
                        if (pagerAdapter.getCurrentFragment(0, pagerAdapter.getCount()) instanceof ChatFragment) {
                            ChatFragment chatFragment = (ChatFragment) pagerAdapter.getCurrentFragment(0, pagerAdapter.getCount());
                            chatFragment.setPendingDialogType(tabNumber);
                        }
                    }
                }
            });
            reportTabView(tabNumber);
        }
    }

    /**
     * False only when currentTab is 3 and the vault tab is not available.
     */
    public final boolean isTabAccessible() {
        return !(currentTab == 3 &&
                !FileUtils.isVaultTabAvailable(this, true));
    }

    /**
     * Tabs 0 to 4 each log one view event; any other number logs nothing.
     */
    public final void reportTabView(int tabNumber) {
        if (tabIndexMain == tabNumber) {
            Analytics2.logEvent("cm_other", "message_main_view");
        } else if (1 == tabNumber) {
            Analytics2.logEvent("cm_other", "call_main_view");
        } else if (2 == tabNumber) {
            Analytics2.logEvent("cm_other", "contacts_main_view");
        } else if (3 == tabNumber) {
            Analytics2.logEvent("cm_other", "safe_box_view");
        } else if (4 == tabNumber) {
            Analytics2.logEvent("More", "more_main");
        }
    }

    /**
     * The numberChangeList extra is a JSON array. Only objects that have both old_phone_number and
     * phone_number contribute, each value followed by a space: [{old_phone_number:A,
     * phone_number:B}] gives "A " and "B ". A parse error is swallowed and leaves the buffers
     * empty, and empty buffers mean no dialog and no stored alert time.
     */
    public final void showTwilioNumberChangeDialog(Intent intent) {
        if (null != intent) {
            final String changeList = intent.getStringExtra("numberChangeList");
            final boolean ifExistAdvanced = intent.getBooleanExtra("ifExistAdvanced", false);
            StringBuffer oldBuffer = new StringBuffer();
            StringBuffer newBuffer = new StringBuffer();
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(changeList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (json.has("phone_number") && json.has("old_phone_number")) {
                        oldBuffer.append(json.getString("old_phone_number"));
                        oldBuffer.append(" ");
                        newBuffer.append(json.getString("phone_number"));
                        newBuffer.append(" ");
                    }
                }
            } catch (Exception e) {
            }

            if (StringHelper.isNullOrEmpty(oldBuffer.toString()) || StringHelper.isNullOrEmpty(newBuffer.toString())) {
                return;
            }

            SettingDao.saveLongSetting("twilioNumberChangeAlertTime", DateUtil.nowMillis(), MainActivity.this);

            final String subject = getString(StringIds.twilio_number_change_subject);
            final MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(StringIds.twilio_number_change_title);
            messageDialog.showMessageText(getString(StringIds.twilio_number_change_message, oldBuffer.toString(), newBuffer.toString()));
            messageDialog.setConfirmButton(StringIds.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming records that no further alert is needed. When no advanced feature
                    // exists yet and premium is absent, it also adds the feature, stores the
                    // feature flag and shows the advanced dialog.
                    SettingDao.saveBooleanSetting("twilioNumberChangeNoNeedAlert", true, MainActivity.this);
                    if (!ifExistAdvanced && !FeatureGate.hasPremiumFeatures()) {
                        CommonRestCall.addAdvancedFeature();
                        FeatureGate.setFeature(true, MainActivity.this, "NewPremiunExtFeatursPurchase");
                        showAdvancedFeatureDialog();
                    }
                }
            });
            // The cancel slot is labelled feedback and opens a feedback email that uses the change
            // subject.
            messageDialog.setCancelButton(StringIds.feedback, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneSmsUtil.sendFeedbackEmail(new String[]{"support@app.example"}, subject, "", MainActivity.this);
                }
            });
            messageDialog.show();
            AppSession.getInstance().setMainDialogState("showChangeTwilioNumber", true);
        }
    }

    /**
     * Its OK button opens the premium screen through PremiumCloudFlow.
     */
    public final void showAdvancedFeatureDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(StringIds.advanced_feature_title);
        messageDialog.showMessageText(getString(StringIds.advanced_feature_message));
        messageDialog.setExtraButton(StringIds.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumCloudFlow.getInstance().openPremiumScreen(MainActivity.this);
            }
        });
        messageDialog.show();
        AppSession.getInstance().setMainDialogState("showAdvancedDialog", true);
    }

    /**
     * Registered as the back-press handler in onCreate: back sends the user to the home screen
     * instead of finishing this activity, and clears AppSession.backHomePending. A failure to
     * start the home intent is only printed.
     */
    private void dispatchBackHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            AppSession.getInstance().backHomePending = false;
            CMTracer.debug(TAG, "logMain dispatcher back home ");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a pending push stored in AppSession.wallpaperSettings. Type 6 opens the remote
     * answer screen and 252 the private receive screen; 253 and other notifiable types open a chat
     * when NotificationIntents succeeds. The pending push is cleared only when it is handled, so
     * one that was not handled is tried again on the next resume. isIdle is set true in every
     * case.
     */
    private void checkPushToHandleIncomingCall() {
        CMTracer.debugLog(TAG, "logPushcheckToHandleIncomingPushCall", false);

        if (AppSession.getInstance().wallpaperSettings != null) {
            String pushType = AppSession.getInstance().wallpaperSettings.msgType;
            String fromId = AppSession.getInstance().wallpaperSettings.kexinId;
            String meta = AppSession.getInstance().wallpaperSettings.meta;

            CMTracer.debugLog("logPush", "checkToHandleIncomingPushCall msgType:" + pushType, false);
            if (null != pushType) {

                if (pushType.equals("6")) {
                    // The invitation meta goes to CallMsgManage before the answer screen starts.
                    CallMsgManage.getInstance().remoreCallInvite(meta);
                    Intent intent = new Intent(this,
                            RemoteAnswerCallActivity.class);
                    intent.putExtra("msgType", pushType);
                    intent.putExtra("kexinId", fromId);
                    intent.putExtra("meta", meta);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    AppSession.getInstance().wallpaperSettings = null;
                    AppSession.getInstance().setMainDialogState("PUSH_TYPE_CALL_INVITATION", true);

                    CMTracer.debugLog("logPush", "checkToHandleIncomingPushCall openRemoteAnswerCallActivity", false);
                } else if (pushType.equals("252")) {
                    Intent intent = new Intent(this,
                            PrivateReceiveCallActivity.class);
                    intent.putExtra("launchState", "none");
                    intent.putExtra("meta", meta);
                    startActivity(intent);
                    AppSession.getInstance().wallpaperSettings = null;
                    CMTracer.debugLog("logPush", "checkToHandleIncomingPushCall openPrivateReceiveCallActivity", false);
                    AppSession.getInstance().setMainDialogState("PUSH_TYPE_PSTN_CALL_INVITATION", true);
                } else if (pushType.equals("253") && NotificationIntents.openChatFromLink(this, meta)) {
                    AppSession.getInstance().wallpaperSettings = null;
                    CMTracer.debugLog("logPush", "checkToHandleIncomingPushCall openPrivateSmsChat", false);
                } else if (NotificationIntents.shouldShowNotification(pushType, null)
                        && NotificationIntents.openChatFromPush(this, pushType, fromId)) {
                    AppSession.getInstance().wallpaperSettings = null;
                    CMTracer.debugLog("logPush", "checkToHandleIncomingPushCall openFriendSmsChat", false);
                }
            }
        }
        userInfo.isIdle = true;
    }

    /**
     * Used by the TextMessageEvent path. It sets the keypad tab as current and sends the text the
     * way the keypad jump in handleSwitchAction does: at once when the trial has expired,
     * otherwise after DELAY.
     */
    public void handleMessageText(String messageText) {
        currentTab = 1;
        if (AppSession.isTrialExpired) {
            sendSuperPasswordMessage(messageText);
        } else if (null != messageHandler) {
            Message msg = messageHandler.obtainMessage();
            msg.obj = messageText;
            messageHandler.sendMessageDelayed(msg, DELAY);
        }
    }

    /**
     * Sets PhoneSmsUtil.isShowSim true when the SIM reports ready. Other states leave the flag as
     * it was instead of clearing it.
     */
    public final void checkSimState() {
        TelephonyManager mTelephonyMgr;

        mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int simState = mTelephonyMgr.getSimState();
        //sim可用
        if (simState == TelephonyManager.SIM_STATE_READY) {
            CMTracer.debugLog(TAG, "logMain" + " getSIMState: true", false);
            PhoneSmsUtil.isShowSim = true;
        } else {
            CMTracer.debugLog(TAG, "logMain" + " getSIMState: false", false);
        }
    }


    /**
     * Flips slideMenuOpen and moves the slide layout. Opening sets leftMargin to minus
     * slideMenuWidth, for example -300 for a width of 300, which shifts the layout left; closing
     * restores 0. When resetInside is true, the album slide-menu action is broadcast first.
     */
    private void toggleSlideMenu(boolean resetInside) {
        if (resetInside) {
            BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU", this);
        }

        if (slideMenuOpen) {
            slideMenuOpen = false;
            slideMenuParams.leftMargin = 0;
            slideMenuLayout.setLayoutParams(slideMenuParams);
        } else {
            slideMenuOpen = true;
            slideMenuParams.leftMargin = (-1) * slideMenuWidth;
            slideMenuLayout.setLayoutParams(slideMenuParams);
        }
    }

    /**
     * Adds five more actions to actionReceiver and sets tabHostVisible, which the email-query
     * finish branch later clears.
     */
    public final void registerSlideMenuReceivers() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU");
        intentFilter.addAction("action_query_email_finish");
        intentFilter.addAction("action_change_twilio_number");
        intentFilter.addAction("action_show_upgrade_app");
        intentFilter.addAction("action_show_secretary_dialog");
        PhoneUtils.registerNotExportedReceiver(MainActivity.this, actionReceiver, intentFilter);
        tabHostVisible = true;
    }

    /**
     * Checks gates in order and stops at the first that fails: no edge connection, privacy mode
     * already set, no passcode, another dialog open, already opened today, or an email already
     * bound. Privacy mode is set before the later gates, so after the first call that passes the
     * edge check, every later call stops at the second gate. If every gate passes, the screen
     * opens after 3 seconds and today's time is stored.
     */
    public final void showEmailUnbindPrompt() {
        if (userInfo.edgeConnectionState == 0) {
            CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt 未连接Edge。", false);
            return;
        }
        if (AppSession.getInstance().isPrivacyMode()) {
            CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt 当前启动App已经尝试打开过一次了。", false);
            return;
        }
        AppSession.getInstance().setPrivacyMode(true);
        if (!AppSession.getInstance().isPasscodeEnabled()) {
            CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt no password", false);
            return;
        }
        if (AppSession.getInstance().getHasOpenDialog()) {
            CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt mainPage open other dialog or page", false);
            return;
        }

        long lastOpenTime = AppPreferences.getLong2("openBindEmailPageTime", MainActivity.this);
        // A stored time from an earlier day, or none at all, lets the prompt go on.
        if (DateUtils.isToday(lastOpenTime)) {
            CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt has open one time lastTime:" + DateUtil.formatFileTime(lastOpenTime), false);
            return;
        }

        String bindEmailValue = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, MainActivity.this);
        if (!TextUtils.isEmpty(bindEmailValue)) {
            CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt has bind email", false);
            return;
        }

        // The gates are checked again after the 3000 ms wait, because a dialog may have opened or
        // the activity may have left the foreground in the meantime.
        AppContextHolder.scheduleBackground(new Runnable() {
            @Override
            public void run() {
                if (AppSession.getInstance().getHasOpenDialog()) {
                    CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt mainPage open other dialog or page", false);
                    return;
                }
                if (isFinishing() || isDestroyed() || !isResumed()) {
                    CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt mainPage 不在前台或者已销毁", false);
                    return;
                }
                try {
                    Intent unbindIntent = new Intent(MainActivity.this, NewSetupEmailActivity.class);
                    unbindIntent.putExtra("fromConfirm", "fromConfirmChangeBtn");
                    startActivity(unbindIntent);
                    AppPreferences.putLong2("openBindEmailPageTime", System.currentTimeMillis(), AppContextHolder.getAppContext());
                    CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt open success " + DateUtil.formatFileTime(System.currentTimeMillis()), false);
                } catch (Exception e) {
                    CMTracer.debugLog("MainActivity", "logEmailUnBindPrompt 打开失败：" + e.getMessage(), false);
                    e.printStackTrace();
                }

            }
        }, 3000L);
    }

    /**
     * Marks the app as in the foreground and registers lockScreenReceiver twice: once for the
     * prize-message action and once for the sensor-start and lock-timer actions.
     */
    public final void registerLockReceivers() {
        BaseActivity.isForeground = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SENSOR_START");
        filter.addAction("android.intent.action.RESET_SCREEN_LOCK_TIMER");

        IntentFilter returnFilter = new IntentFilter("action_friend_get_prize_msg");
        PhoneUtils.registerNotExportedReceiver(MainActivity.this, lockScreenReceiver, returnFilter);
        PhoneUtils.registerNotExportedReceiver(MainActivity.this, lockScreenReceiver, filter);
    }

    /**
     * Builds the pager adapter from tabTitles, so initViews must have run first. currentFragment,
     * switchTabPage and dispatchActivityResult all depend on the viewPager and pagerAdapter set
     * here.
     */
    public final void setupPager() {
        viewPager = (ViewPager) findViewById(ViewIds.viewpager_main);
        pagerAdapter = new TitledFragmentPagerAdapter(getSupportFragmentManager(), tabTitles);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(offscreenPageLimit);
    }

    /**
     * Calls onConnectionReset on the visible fragment; this runs after grid clicks and in
     * onRestart.
     */
    public final void refreshCurrentFragment() {
        BaseFragment curFragment = currentFragment();
        if (curFragment != null) {
            curFragment.onConnectionReset();
        }
    }

    /**
     * Uses page 0 when the pager is not set yet, but pagerAdapter must already exist.
     */
    public BaseFragment currentFragment() {
        ViewPager pager = viewPager;
        int index = (pager != null) ? pager.getCurrentItem() : 0;
        return pagerAdapter.getCurrentPage(ViewIds.viewpager_main, index);
    }

    /**
     * Sends a result to the fragment of the current page, cast by position: 0 chat, 1 call
     * history, 2 contacts, 3 safebox, 4 more. The casts require the adapter to keep that order,
     * and any other position drops the result.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (viewPager == null) {
            return;
        }
        int tabIndex = viewPager.getCurrentItem();
        switch (tabIndex) {
            case 0:
                ChatFragment chatFragment = (ChatFragment) currentFragment();
                if (chatFragment != null) {
                    chatFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 1:
                CallHistoryFragment callHistories = (CallHistoryFragment) currentFragment();
                if (callHistories != null) {
                    callHistories.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 2:
                ContactFragment contact = (ContactFragment) currentFragment();
                if (contact != null) {
                    contact.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 3:
                SafeboxFragment safebox = (SafeboxFragment) currentFragment();
                if (safebox != null) {
                    safebox.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 4:
                MoreFragment moreFragment = (MoreFragment) currentFragment();
                if (moreFragment != null) {
                    moreFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles results by request code in a fixed order: 65283 first, then 1, then any code other
     * than 2, and finally 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data migrate result
        if (65283 == requestCode) {
            // The action button is hidden only when the result reports DATA_MIGRATE_CHECKED; the
            // return ends handling for this code in every case.
            if (data != null && data.getBooleanExtra("DATA_MIGRATE_CHECKED", false)) {
                actionButton.setVisibility(View.GONE);
            }
            return;
        }
        // Request code 1 is consumed without any action.
        if (1 == requestCode) {
            return;
        }
        if (2 != requestCode) {
            // Other codes go to the current fragment with the upper 16 bits masked off, so 0x10005
            // becomes 5.
            dispatchActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        // Request code 2 comes from the guide and reset screens. With RESULT_OK it stores
        // switchActivityIndex as gp_switchActivityIndex in the activity's intent, and the
        // following onResume reads it through readSwitchActivityIndex.
        if (RESULT_OK == resultCode) {
            int newIntent = data.getIntExtra("switchActivityIndex", -1);
            if (newIntent >= 0) {
                getIntent().putExtra("gp_switchActivityIndex", newIntent);
                checkPermissionDialog();
            }
        }
    }

    /**
     * Builds the screen and its receivers once per instance; most of the later lifecycle methods
     * depend on the fields set here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back presses go to dispatchBackHome instead of the default finish.
        registerBackPressHandler(() -> dispatchBackHome());
        CMTracer.info(TAG, "logEmail onCreate pid:" + android.os.Process.myPid());
        KexinApp application = (KexinApp) getApplication();
        // If the client is not ready, the activity finishes before it registers anything.
        // onDestroy makes the same check, so it skips the unregistering too.
        if (!KexinApp.clientReady) {
            CMTracer.info(TAG, "logEmail app not initialized, skip");
            finish();
            return;
        }
        CMTracer.info(TAG, "onCreate freePackageParam:" + getIntent().getStringExtra("freePackageParam"));
        // The activity joins ActivityStack here and leaves it in onDestroy.
        ActivityStack.getInstance().add(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_main);
        if (AppPreferences.getBoolean2("firstTimeRun", this)) {
            AppPreferences.putBoolean2("firstTimeRun", false, this);
        }
        jucore = Jucore.getInstance();
        // bindViews, initViews and setupPager must run in this order: the views first, then the
        // session and the grid adapter with tabTitles, then the pager that uses those titles.
        bindViews();
        initViews();
        setupPager();
        setCrashlyticsUserId();
        registerLockReceivers();
        userInfo.setPhotoGrid(mainGrid);
        if (userInfo != null) {
            UserDataLoader.setUserId(AppSession.getInstance().getCurrentUserId());
        }
        // User data loads after the id has been taken from the current session.
        UserDataLoader.load();
        // Both preferences stay true only from here to the end of the first onResume, so unread
        // messages or missed calls choose the tab only on that first resume.
        AppSession.preferMessageTab = true;
        AppSession.preferCallTab = true;
        // Starts the core service with service_access set to 1.
        Intent intent = new Intent(this, CMCoreService.class);
        intent.putExtra("service_access", 1);
        startService(intent);
        // actionReceiver gets four filters here, plus the download filter in the vault app and
        // five more actions in registerSlideMenuReceivers.
        IntentFilter filter = new IntentFilter(BroadcastActions.updateBottomCount);
        filter.addAction("action_update_secretary");
        filter.addAction("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, filter);
        if (PackageUtil.isVaultApp(this)) {
            PhoneUtils.registerExportedReceiver(this, actionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        IntentFilter deactivatedFilter = new IntentFilter(BroadcastActions.beDeactivated);
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, deactivatedFilter);
        IntentFilter friendsFilter = new IntentFilter(BroadcastActions.updateFriendsData);
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, friendsFilter);
        startupFlag = 1;
        IntentFilter guideFilter = new IntentFilter(GuideKeys.broadcastGuidePageSwitchMainActivityTabHostKey);
        PhoneUtils.registerNotExportedReceiver(this, actionReceiver, guideFilter);
        registerSlideMenuReceivers();
        ChatGroupMigrator.migrate();
        DatabaseChecker.check();
        // Builds other than the vault variant refresh the balance, the list and the phone number
        // only when logged in, and check for a pending data-migrate dialog in either case.
        if (!PackageUtil.isVaultApp(this)) {
            userInfo.setLoginListener(null);
            if (userInfo.isLoggedIn) {
                getMyBalance();
                getTelviVexList(0L, 101);
                Intent refreshIntent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                refreshIntent.setPackage(AppSession.getInstance().getContext().getPackageName());
                sendBroadcast(refreshIntent);
            }
            checkDataMigrate();
        }
        String launchTimesKey = AppPreferences.mainLaunchTimesKey;
        // Counts launches in a persisted int by reading and then writing it back, so 4 becomes 5.
        AppPreferences.putInt2(launchTimesKey, AppPreferences.getInt2(launchTimesKey, this) + 1, this);
        // Registers onMessage for EventBus events; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        if (PackageUtil.isMainApp(this)) {
            showEmailUnbindPrompt();
        }
    }

    /**
     * Coming back from the background resets the visible fragment's connection and shows any
     * pending review prompt after 500 ms.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        CMTracer.info(TAG, "onRestart freePackageParam:" + getIntent().getStringExtra("freePackageParam"));
        refreshCurrentFragment();
        AppContextHolder.scheduleBackground(new Runnable() {
            @Override
            public void run() {
                GoogleReviewHelper.getInstance().showPendingReview(MainActivity.this);
            }
        }, 500L);
    }

    /**
     * Chooses currentTab, switches to it, then runs the prompts. The first matching rule wins: a
     * deactivation switch request gives 2, the valut extra gives 3, missed calls give 1, unread
     * messages give 0, then a saved enterMsgTab gives 0 and a saved enterValut gives 3; if none
     * match, the previous static value stays. toFriends, deactivation, a returned tab index and a
     * jump action may then override it, in that order.
     */
    @Override
    public void onResume() {
        CMTracer.info(TAG, "onResume pid:" + android.os.Process.myPid());
        Intent intent = getIntent();
        if (intent != null) {
            boolean isVault = intent.getBooleanExtra("valut", false);
            // Each one-time extra is removed once read, so later resumes do not act on it again.
            intent.removeExtra("valut");

            if (fromSwitchRequest) {
                fromSwitchRequest = false;
                currentTab = 2;
            } else if (isVault) {
                currentTab = 3;
            } else if (isValutTabPreferred()) {
                currentTab = 1;
            } else if (isMsgTabPreferred()) {
                currentTab = 0;
            } else if (AppPreferences.getBoolean2("enterMsgTab", this)) {
                currentTab = 0;
            } else if (AppPreferences.getBoolean2("enterValut", this)) {
                currentTab = 3;
            }
            boolean toFriends = intent.getBooleanExtra("toFriends", false);
            boolean toMyAccountPager = intent.getBooleanExtra("enterMyAccountActivity", false);

            intent.removeExtra("toFriends");
            intent.removeExtra("enterMyAccountActivity");
            // toFriends alone selects contacts; together with enterMyAccountActivity it selects
            // tab 4 and opens the account screen.
            if (toFriends) {
                if (toMyAccountPager) {
                    currentTab = 4;
                    Intent accountIntent = new Intent(MainActivity.this, MyAccountActivity.class);
                    startActivity(accountIntent);
                } else {
                    currentTab = 2;
                }
            }

            // A deactivated profile turns off grid clicks and forces the contacts tab.
            if (userInfo.myProfile.readHasDeactivate(this)) {
                mainGrid.setOnItemClickListener(null);
                currentTab = 2;
            }

            readSwitchActivityIndex(intent);
            handleSwitchAction(intent);

            switchActivity(currentTab);
        }

        // enterValut is cleared after every resume, so the safebox reopens on its own only on the
        // resume that follows the save.
        AppPreferences.putBoolean2("enterValut", false, this);
        AppSession.preferMessageTab = false;
        AppSession.preferCallTab = false;

        if (null != tabAdapter) {
            tabAdapter.notifyDataSetChanged();
        }

        // The new-customer guide and the storage guide are limited by persisted flags; the
        // notification dialog has no such limit.
        checkNewCustomerGuide(intent);
        checkPermissionDialog();
        requestNotificationPermission();
        super.onResume();
        SecretaryAlarms.recordFirstLoginTime(this);
        SecretaryAlarms.scheduleDecoyAlarm(this);
        SecretaryAlarms.scheduleVibrateAlarm();
        SecretaryAlarms.scheduleLoginAlarm(this);
        // Alarm 104 is cancelled while premium is in use.
        if (FeatureGate.isPremiumInUse()) {
            SecretaryAlarms.cancelAlarm(this, 104);
        }

        boolean hideModeSetted = AppPreferences.getBoolean2("hideTestMode", MainActivity.this);
        boolean hiddenCalculator = AppPreferences.getBoolean2("callLaunched", MainActivity.this);
        // With both hide flags set, the hide-mode screen opens on every resume.
        if (hideModeSetted && hiddenCalculator) {
            Intent hideIntent = new Intent(this, HideSetActivity.class);
            hideIntent.putExtra("isSetted", true);
            startActivity(hideIntent);
        }

        // verifyReceiver is registered on every resume and removed on every pause.
        registerVerifyReceiver();
        // Runs after the tab and prompts are set up, so a pending call or chat push opens on top
        // of the main screen.
        checkPushToHandleIncomingCall();

        // Resumes any pending in-app update.
        InAppUpdateManager2.getInstance().checkPendingUpdate(MainActivity.this);
    }

    /**
     * getIntent still returns the first intent, so the jump action and keypad number from the new
     * intent are copied into it for onResume to handle through handleSwitchAction. Other extras of
     * the new intent are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String otherAction = intent.getStringExtra(GuideKeys.buyNumberJumpKey);
        if (!StringHelper.isNullOrEmpty(otherAction)) {
            getIntent().putExtra(GuideKeys.buyNumberJumpKey, otherAction);

            if (GuideKeys.buyNumberJumpToKeypadKey.equals(otherAction)) {
                String regionKeypadCode = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey);
                if (!StringHelper.isNullOrEmpty(regionKeypadCode)) {
                    getIntent().putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey, regionKeypadCode);
                }
            }
        }
    }

    /**
     * Resets the gift and purchase tracking state, clears the startup flags, shows the
     * China-region notice while its setting is true, and checks cloud alerts after 500 ms.
     */
    @Override
    public void onStart() {
        super.onStart();
        GiftTrialManager.getInstance().handleBackClick();
        PurchaseTracker.setFrom("ppnBuy_from_other");
        PurchaseTracker.clear();

        if (pendingTab == 1 || startupFlag == 1) {
            pendingTab = 0;
            startupFlag = 0;
        }

        // Pan mode applies while the screen is visible; onPause sets the soft input mode back to
        // unspecified.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (SettingDao.isSettingTrue(AppPreferences.needNoticeUpdateForChineseKey, this)) {
            showAlertDialog(tabIndexSafe);
            SecretaryAlarms.scheduleVpnNotice(this);
        }

        AppContextHolder.scheduleBackground(new Runnable() {
            @Override
            public void run() {
                CloudAlertManager.getInstance().checkAndShowAlerts(MainActivity.this);
            }
        }, 500L);
    }

    /**
     * Closes an open slide menu, so the activity comes back with it closed; passing true also
     * broadcasts the album slide-menu action.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (slideMenuOpen) {
            toggleSlideMenu(true);
        }
    }

    /**
     * True when the current user has unread missed calls in either call log and preferCallTab is
     * still set; onResume maps this to tab 1.
     */
    public final boolean isValutTabPreferred() {
        int userId = userInfo.getCurrentUserId();
        return (CallLogDao.countUnreadMissedCalls(this, userId) > 0 || PrivateHistoryTable.getMissedCount("" + userId) > 0)
                && AppSession.preferCallTab;
    }

    /**
     * True when group or private messages are unread and preferMessageTab is still set; onResume
     * maps this to tab 0.
     */
    public final boolean isMsgTabPreferred() {
        return (ChatGroupMessageTable.hasUnreadMessages() || PrivateMessageTable.getUnreadCount(this) > 0)
                && AppSession.preferMessageTab;
    }

    /**
     * Asks the server for the bound email only when none is stored locally, the new process is
     * active and a password setting is in progress. The action_query_email_finish branch of
     * actionReceiver then runs checkEmailBindPrompt.
     */
    public final void queryEmail() {
        String bindEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, MainActivity.this);
        boolean isSettingPassword = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, this);
        CMTracer.debugLog(TAG, "logMain queryEmail  bindEmail:" + bindEmail + " isSettingPassword:" + isSettingPassword, false);
        if (StringHelper.isNullOrEmpty(bindEmail) && SuperPasswordUtils.isNewSetSuperPasswordProcess() && isSettingPassword) {
            Jucore.getInstance().getClientInstance().QueryBindedEmail(0L, 0);
        }
    }

    /**
     * Clearing after super leaves the saved bundle empty, so a recreated activity starts without
     * restored fragment or view state and builds its pages again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    /**
     * Mirrors onCreate and returns early when the client was never ready. The five teardown calls
     * share one try block, so an exception in one skips the rest and is only printed. The Kexin
     * variant also marks the session as not loaded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CMTracer.info(TAG, "onDestroy:" + android.os.Process.myPid());
        KexinApp application = (KexinApp) getApplication();
        if (!KexinApp.clientReady) {
            CMTracer.info(TAG, "app not initialized, skip //and restart WelcomeActivity");
            return;
        }
        ActivityStack.getInstance().remove(this);

        try {
            unregisterReceiver(actionReceiver);
            unregisterReceiver(lockScreenReceiver);
            CallbackRegistry.getInstance().clear();
            DialogSubOverUpdateView.getInstance().dismissDialog();
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (PackageUtil.isKexinApp(this)) {
            AppSession.getInstance().isLoaded = false;
        }
    }

    /**
     * Removes verifyReceiver and ignores the IllegalArgumentException thrown when it is not
     * registered. When both saved scroll values are non-zero, they are passed to
     * overridePendingTransition and then reset.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(verifyReceiver);
        } catch (IllegalArgumentException exception) {

        }
        if (ListScrollState.scrollPosition != 0 && ListScrollState.scrollOffset != 0) {
            super.overridePendingTransition(
                    ListScrollState.scrollPosition,
                    ListScrollState.scrollOffset);
            ListScrollState.resetScroll();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    //分发事件
    @Subscribe
    public void onMessage(Object o) {
        // EventBus delivers any posted object here, and each type check is independent.
        // ChooseFriendEvent opens the friend chooser from tab 0, TextMessageEvent switches to tab
        // 1 and forwards its text, and ChatTabEvent only switches to tab 0; a String is just
        // logged.
        if (o != null && o instanceof String) {
            Log.i("onMessage", "test " + o.toString());
        }
        if (o != null && o instanceof ChooseFriendEvent) {
            switchActivity(0);
            Intent intent = new Intent(MainActivity.this, MsgChooseFriendActivity.class);
            intent.putExtra("needMixGroupEntry", true);
            startActivity(intent);
            Log.i("onMessage", "onMessage 123 " + o);
            AppSession.getInstance().setMainDialogState("MsgChooseFriendActivity", true);
        }
        if (o != null && o instanceof TextMessageEvent) {
            // switchActivity(1) runs before handleMessageText, which sets currentTab to 1 again
            // and then sends the text.
            switchActivity(1);
            String messageText = ((TextMessageEvent) o).getText();
            handleMessageText(messageText);
            Log.i("onMessage", "onMessage 123 " + o);
        }
        if (o != null && o instanceof ChatTabEvent) {
            switchActivity(0);
            Log.i("onMessage", "onMessage 123 " + o);
        }
    }


}
