/*
 * Drives the vault home screen: a main panel of vault entries sits beside a slide-in menu, and the
 * menu's cloud row starts and tracks a cloud backup. onClick either opens another screen or runs a
 * chain of setting checks. That chain ends in showStatusDialog or in checkAndStartBackup, which
 * hands a BackupThread the shared mHandler. The bound CMCoreService, the Jucore instance callback,
 * CloudReceiver and CloudKeyParser are all handed mHandler. Its cases update the menu's progress
 * row through handleBackupState, updatePartNo and updateUploadProgress. onStart binds and
 * registers these sources and onStop releases them, while onResume and onPause switch
 * BackupState.active, which decides whether the finished-backup dialog appears.
 */
package ws.cysano.im.ui.vault;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics2;
import backup.BackupState;
import backup.BackupThread;
import app.bean.RecordInfo;
import app.core3.BroadcastActions;
import app.backup3.CloudVaultSettings;
import app.cloud.CloudKeyParser;
import app.config.AppPaths;
import app.config.FilePaths;
import app.core2.AppSession;
import app.database.SettingTableOperation;
import app.db2.AlbumDao;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceLayouts;
import app.storage2.AppUtils;
import app.superpassword.SuperPasswordUtils;
import app.backup.db.DatabaseTransferManager;
import safebox.ui.SafeboxView;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.guide.VaultGuidePager;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.cloud.CloudBackupExpiredActivity;
import ws.cysano.im.ui.cloud.CloudBackupOperationActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.cloud.CloudRestoreOperationActivity;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.guide_page.GuidePageCloudStorageActivity;
import ws.cysano.im.ui.login_registe.CloudRecoverPickupActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.others.SafeBoxSettingActivity;
import ws.cysano.im.ui.others.VaultMenuActivity;
import ws.cysano.im.ui.others.help.TipsTricksActivity;
import ws.cysano.im.ui.passwordmanager.PasswordManagerActivity;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.record.RecordListActivity;
import ws.cysano.im.ui.vault.receiver.CloudReceiver;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

import java.io.File;

/**
 * Acts as its own listener for clicks, touches and gestures, so the handlers below dispatch on the
 * view id or the view instance they receive.
 */
public class SafeboxActivity
	extends BaseActivity
	implements View.OnClickListener, SafeboxView, AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {
	public static String TAG = "SafeboxActivity";

	// main view
	public LinearLayout mMainLayout;
	/**
	 * toggleSlideMenu changes leftMargin on these params and reapplies them; initViews sets their
	 * width to the screen width.
	 */
	public LinearLayout.LayoutParams mMainLayoutParams;
	public int mScreenWidth;
	public TextView mHiddenAlbumText;
	public TextView mVisibleAlbumText;
	public TextView mDocumentText;
	public TextView mRecordText;
	public TextView mNoteText;
	public TextView mPasswordText;
	public TextView mAppLockText;
	public ClickRightMenuRelativelayout mRightMenu;
	// slide menu
	public ClientInstCallback mInstCallback;
	public LinearLayout mSlideMenuLayout;
	public LinearLayout.LayoutParams mSlideLayoutParams;
	/**
	 * Slide menu width read from its own layout params in initViews; opening the menu shifts the
	 * main panel left by this many pixels.
	 */
	public int mMenuWidth;
	/**
	 * Set once the current user's lock field (index 4 of the Kexin user data) is non-empty;
	 * nothing here sets it back to false, so it stays true for the activity's life.
	 */
	public boolean mLockChecked = false;
	public GestureDetector mGestureDetector;
	public RelativeLayout mBackupRow;
	public LoadingDialog mProgressDialog;
	public Button mSettingButton;
	public Button mMenuButton;
	public RelativeLayout mLockRow;
	public RelativeLayout mCloudRow;
	public ImageView mBackupBadgeImage;
	public TextView mBackupBadgeText;
	/**
	 * Whether the main panel is shifted to reveal the slide menu; toggleSlideMenu flips it, and
	 * onTouch, onFling and updateViewState read it to close the menu.
	 */
	public boolean mMenuOpen = false;
	public TextView mProgressLabel;
	public RelativeLayout mProgressLayout;
	public TextView mProgressPercentText;
	public ChatTalkSeekBar mProgressSeekBar;
	public ProgressBar mProgressBar;
	/**
	 * Being a constant expression lets onActivityResult use it as a case label; it tags the
	 * plan-subscribe screen started from the renew dialog.
	 */
	public final int mRequestCode = 101;
	/**
	 * Cloud product id, reloaded from CloudVaultSettings in onResume and on each cloud row click;
	 * isPremiumVault and the renew dialog read it.
	 */
	public String mProductId;
	public RelativeLayout mBackupEntryLayout;
	public AppSession mAccountManager;
	/**
	 * Set by the confirm buttons of several status dialogs; onRestart consumes it and toggles the
	 * slide menu once.
	 */
	public boolean mReturningFromDialog = false;
	/**
	 * Holds the latest status dialog; only the finished-backup case dismisses the previous one
	 * before replacing it.
	 */
	public MessageDialog mDialog = null;
	/**
	 * Part count from message 403, reset to zero when a backup reports state 2;
	 * updateUploadProgress weights it by 5242880 bytes.
	 */
	public int mPartNo;
	/**
	 * High-water mark of work done, in KB, so the progress bar never moves backward; reset to 0
	 * when a manual backup starts.
	 */
	public long mMaxDealtSize;
	public RelativeLayout mGuideLayout;//..super password guide view
	public RelativeLayout mSlideContainer;//..slide menu guide views
	public VaultGuidePager mSlideMenuHelper;//..slide menu guide page

	/**
	 * Bound email read in onStart; when empty, the new super-password flow sends the user to the
	 * link-email guide.
	 */
	public String mEmail;
	public ServiceConnection mServiceConnection;
	public Intent mServiceIntent;
	public CMCoreService.LocalBinder mServiceBinder;
	/**
	 * Kept from the first connection only; the handler cases and the cloud row checks treat null
	 * as not yet bound.
	 */
	public CMCoreService mService;
	public Jucore mJucore;

	/**
	 * Built with the no-argument constructor, so it runs on the main thread's Looper; the service,
	 * backup thread, receivers, key parser and Jucore callback are all handed this instance.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Both codes close the loading dialog and call startBackup, which returns early on
				// its own if the service is not bound.
				case 11:
				case 12:
					dismissProgressDialog();
					startBackup();
					break;
				// Marks the session busy before checking the service, so isActive is set even with
				// no service bound; the bundle's state then drives the progress row.
				case 401:
					markBackupRunning();
					if (null == mService) {
						return;
					}
					dismissProgressDialog();
					Bundle bundle = msg.getData();
					handleBackupState(bundle);
					break;
				// Only records the part number, which 402 later uses to offset uploaded bytes.
				case 403:
					Bundle bundle2 = msg.getData();
					dismissProgressDialog();
					updatePartNo(mService, bundle2);
					break;
				case 402:
					Bundle bundle3 = msg.getData();
					dismissProgressDialog();
					updateUploadProgress(mService, bundle3);
					break;
				case 601:
					dismissProgressDialog();
					break;
				// Only logged; the loading dialog is left as it is.
				case 602:
					CMTracer.info(TAG, "获取CloudEncrypt AES key失败，稍后再试！");
					break;
				// Shown when the cloud key cannot be obtained; the OK button has no listener and
				// just closes the dialog.
				case 16:
					final MessageDialog dialog = new MessageDialog(SafeboxActivity.this);
					dialog.setTitle(ResourceIds3.cloudKeyErrorTitle);
					dialog.showMessage(ResourceIds3.cloudKeyErrorMessage);
					dialog.setExtraButton(ResourceIds3.ok, null);
					dialog.show();
					break;
			}
		}

	};

	// BroadcastReceiver receiver
	public CloudReceiver mCloudReceiver = new CloudReceiver(this, this, mHandler);
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it still hears broadcasts while the
	 * activity is stopped.
	 */
	public BroadcastReceiver mActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU".equals(intent.getAction())) {
				// Passes false so the menu toggles without sending the main-slide broadcast back
				// out.
				toggleSlideMenu(false);
			} else if ("action_guide_page_vault_view_change".equals(intent.getAction())) {
				// Ends the first-run guide by showing the main panel and menu and clearing the
				// pager's views.
				showMainMenu();
				mSlideMenuHelper.clearViews();
			} else if ("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX".equals(intent.getAction())) {
				checkRecoverPickup();
			}

		}

	};

	/**
	 * Reads the restore state from the kexin.db settings table: states 1 through 5 give true, and
	 * 0 or any other value gives false. checkAndStartBackup does not start a backup while this is
	 * true.
	 */
	private boolean hasKexinDbState() {
		int state = SettingTableOperation.getIntSetting(AppPreferences.restoreStateKey, AppPaths.databaseDir + "kexin.db");
		return state == 1
			|| state == 2
			|| state == 3
			|| state == 4
			|| state == 5;
	}

	/**
	 * Ignores bundles unless the product is one of the two premium vault ids. State 2 switches to
	 * the percent layout, resets mPartNo and updates the bar. State 5 closes the loading dialog,
	 * returns to the idle label, resets the service state and clears the busy flag. Other states
	 * change nothing.
	 */
	private void handleBackupState(Bundle bundle) {
		if (bundle == null || !isPremiumVault()) {
			return;
		}

		int state = bundle.getInt("state");
		if (state == 2) {
			showBackupStartState();
			mPartNo = 0;
			updateProgress(bundle);
		} else if (state == 5) {
			dismissProgressDialog();
			long second1 = bundle.getLong("sumTime");
			long size1 = bundle.getLong("sumSize");
			// BackupState.active is true only between onResume and onPause, so a backup that ends
			// while this screen is paused finishes without the dialog.
			if (BackupState.active) {
				showStatusDialog(6, "");
			}
			showProgressIdle();
			mService.resetBackupState(true);
			clearBackupRunning();
		}
	}

	//..update partNo
	private void updatePartNo(CMCoreService service, Bundle data) {
		mPartNo = data.getInt("partNo");
	}

	/**
	 * Converts bytes to KB and draws the larger of the new value and mMaxDealtSize, so a late,
	 * smaller report leaves the bar where it was. For example, 3072 KB after a max of 4096 KB
	 * still draws 4096.
	 */
	private void updateProgress(Bundle bundle) {
		long dealtSize = bundle.getLong("dealtSize") / 1024;
		long totalSize = bundle.getLong("sumSize") / 1024;
		if (dealtSize < mMaxDealtSize) {
			updateProgressBar(mMaxDealtSize, totalSize);
		} else {
			mMaxDealtSize = dealtSize;
			updateProgressBar(mMaxDealtSize, totalSize);
		}
	}

	/**
	 * Same source as mProductId; read when a plan subscription returns OK.
	 */
	private String getAccountId() {
		return CloudVaultSettings.getProductId(this);
	}

	/**
	 * Must run before anything shows or dismisses the loading dialog or touches mAccountManager;
	 * onCreate calls it after initViews.
	 */
	private void initServices() {
		mAccountManager = AppSession.getInstance();
		mProgressDialog = new LoadingDialog(this);
	}

	/**
	 * Listens for four cloud actions, and unregisterReceiver in onStop pairs with it, so the
	 * receiver is live only while the activity is started.
	 */
	private void registerCloudReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
		filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
		filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
		filter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
		PhoneUtils.registerNotExportedReceiver(this, mCloudReceiver, filter);
	}

	/**
	 * Looks up every view and wires the listeners; updateBackupBadge, onTouch and toggleSlideMenu
	 * use these fields directly, so this must run first.
	 */
	private void initViews() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mSlideContainer = (RelativeLayout) findViewById(ResourceIds2.vaultGuideContainer);

		mMainLayout = (LinearLayout) findViewById(ResourceIds2.safeboxMainLayout);
		mRightMenu = (ClickRightMenuRelativelayout) mMainLayout.findViewById(ResourceIds2.safeboxRightMenu);
		mRightMenu.setOnClickListener(this);
		mSlideMenuLayout = (LinearLayout) findViewById(ResourceIds2.safeboxSlideMenu);
		mSlideMenuLayout.setOnTouchListener(this);
		mBackupRow = (RelativeLayout) mSlideMenuLayout.findViewById(ResourceIds2.safeboxTipsRow);
		mBackupRow.setOnClickListener(this);
		mLockRow = (RelativeLayout) mSlideMenuLayout.findViewById(ResourceIds2.safeboxLockRow);
		mLockRow.setOnClickListener(this);
		mCloudRow = (RelativeLayout) mSlideMenuLayout.findViewById(ResourceIds2.safeboxCloudRow);
		mCloudRow.setOnClickListener(this);
		mBackupBadgeText = (TextView) mSlideMenuLayout.findViewById(ResourceIds2.safeboxBackupNewText);
		mProgressLabel = (TextView) mSlideMenuLayout.findViewById(ResourceIds2.safeboxBackupLabel);
		mProgressLayout = (RelativeLayout) mSlideMenuLayout.findViewById(ResourceIds2.safeboxProgressLayout);
		mProgressPercentText = (TextView) mSlideMenuLayout.findViewById(ResourceIds2.safeboxProgressPercent);
		mProgressSeekBar = (ChatTalkSeekBar) mSlideMenuLayout.findViewById(ResourceIds2.safeboxProgressSeekBar);
		// The bar works in whole percents, matching the 0 to 100 range updateProgressBar produces.
		mProgressSeekBar.setMax(100);
		mProgressBar = (ProgressBar) mSlideMenuLayout.findViewById(ResourceIds2.safeboxProgressBar);
		mHiddenAlbumText = (TextView) mMainLayout.findViewById(ResourceIds2.vaultHiddenAlbum);
		mHiddenAlbumText.setOnClickListener(this);
		mVisibleAlbumText = (TextView) mMainLayout.findViewById(ResourceIds2.vaultVisibleAlbum);
		mVisibleAlbumText.setOnClickListener(this);
		mDocumentText = (TextView) mMainLayout.findViewById(ResourceIds2.vaultDocuments);
		mDocumentText.setOnClickListener(this);
		mRecordText = (TextView) mMainLayout.findViewById(ResourceIds2.vaultRecords);
		mRecordText.setOnClickListener(this);
		mNoteText = (TextView) mMainLayout.findViewById(ResourceIds2.vaultNotes);
		mNoteText.setOnClickListener(this);
		mPasswordText = (TextView) mMainLayout.findViewById(ResourceIds2.vaultPasswords);
		mPasswordText.setOnClickListener(this);
		mAppLockText = (TextView) mMainLayout.findViewById(ResourceIds2.vaultAppLock);
		mAppLockText.setOnClickListener(this);
		mSettingButton = (Button) mMainLayout.findViewById(ResourceIds2.safeboxSettingButton);
		mSettingButton.setOnClickListener(this);
		mMenuButton = (Button) mMainLayout.findViewById(ResourceIds2.safeboxMenuButton);
		mMenuButton.setOnClickListener(this);

		// The vault app shows the setting and menu buttons and hides the right menu; other builds
		// do the reverse.
		if (PackageUtil.isVaultApp(this)) {
			// vault product
			mSettingButton.setVisibility(View.VISIBLE);
			mMenuButton.setVisibility(View.VISIBLE);
			mRightMenu.setVisibility(View.GONE);
		} else {
			mSettingButton.setVisibility(View.GONE);
			mMenuButton.setVisibility(View.GONE);
			mRightMenu.setVisibility(View.VISIBLE);
		}

		mGuideLayout = (RelativeLayout) mMainLayout.findViewById(ResourceIds2.superPasswordGuide);
		mGuideLayout.setOnClickListener(this);

		mMainLayoutParams = (LinearLayout.LayoutParams) mMainLayout.getLayoutParams();
		mSlideLayoutParams = (LinearLayout.LayoutParams) mSlideMenuLayout.getLayoutParams();
		// Forces the main panel to full screen width and takes the menu width from the menu's own
		// params; toggleSlideMenu shifts the panel's left margin by that width.
		mMainLayoutParams.width = mScreenWidth;
		mMenuWidth = mSlideLayoutParams.width;

		// These four entries and the backup entry route touches to onTouch, which closes an open
		// menu on touch-down.
		mVisibleAlbumText.setOnTouchListener(this);
		mRecordText.setOnTouchListener(this);
		mPasswordText.setOnTouchListener(this);
		mAppLockText.setOnTouchListener(this);

		mBackupEntryLayout = (RelativeLayout) mMainLayout.findViewById(ResourceIds2.safeboxBackupEntry);
		mBackupBadgeImage = (ImageView) mMainLayout.findViewById(ResourceIds2.safeboxBackupNewImage);
		mBackupEntryLayout.setOnTouchListener(this);

		// The pager draws the first-run guide inside mSlideContainer; updateViewState sets up its
		// pages and the guide broadcast clears them.
		mSlideMenuHelper = new VaultGuidePager(this, mSlideContainer, 3);
	}

	/**
	 * Runs on every onStart, so each start builds a fresh intent and connection; the intent
	 * carries a data Uri besides the service class.
	 */
	private void initServiceConnection() {
		mServiceIntent = new Intent(this, CMCoreService.class);
		Uri uridata = Uri.parse("CloudOperationClass");
		mServiceIntent.setData(uridata);

		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				CMTracer.info(TAG, "service connection disconnected");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Only a LocalBinder yields a service object; any other binder is ignored and
				// mService stays as it was.
				if (binder instanceof CMCoreService.LocalBinder) {
					mServiceBinder = (CMCoreService.LocalBinder) binder;
					// Keeps the first service object across rebinds but re-attaches mHandler on
					// each connect, because onStop detaches it.
					if (mService == null) {
						mService = mServiceBinder.getService();
					}
					if (mService != null) {
						mService.setUiHandler(mHandler);
					}
				}
			}
		};

	}

	/**
	 * Clears the session busy flag and calls refreshLockTimer; onPause and the finished-backup
	 * path both go through here.
	 */
	private void clearBackupRunning() {
		mAccountManager.isActive = false;
		refreshLockTimer();
	}

	/**
	 * Set while a backup is reported running, by message 401 and by refreshBackupState.
	 */
	private void markBackupRunning() {
		mAccountManager.isActive = true;
	}

	/**
	 * Uses the application context because the binding was made on it; unbinding must go through
	 * the same context the binding used.
	 */
	private void unbindCloudService() {
		if (mServiceConnection != null) {
			getApplicationContext().unbindService(mServiceConnection);
		}
	}

	private void bindCloudService() {
		if (mServiceIntent != null && mServiceConnection != null) {
			getApplicationContext().bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * True for upload states 1, 2, 3, 4, 6 and 7; states 0 and 5, or any value outside that list,
	 * give false.
	 */
	private boolean hasActiveSubscription() {
		int state = SettingDao.getIntSetting(AppPreferences.uploadStateKey, this);
		return state == 1
			|| state == 2
			|| state == 3
			|| state == 4
			|| state == 6
			|| state == 7;
	}

	/**
	 * Any message-backup state other than 0, 6 or 7 counts as an active plan, including values
	 * outside the known range.
	 */
	private boolean hasActiveVaultPlan() {
		int state = SettingDao.getIntSetting(AppPreferences.msgBackupStateKey, this);
		return state != 0 && state != 7 && state != 6;
	}

	/**
	 * Entry point for messages 11 and 12. With the service in state 0 it requires user status 2,
	 * checks free space against the vault folder size, shows the spinner row and asks the service
	 * for a backup. States 2, 3 and 4 show the busy dialog, and any other state does nothing.
	 */
	public final void startBackup() {
		CMTracer.info(TAG, "click in start backup");
		if (mService == null) {
			CMTracer.info(TAG, "mService null");
			return;
		}
		CMTracer.info(TAG, "mService.backUpProcessState = " + mService.uploadState);
		switch (mService.uploadState) {
		case 0:
			// Any user status other than 2 shows the offline dialog and starts nothing.
			if (mAccountManager.userStatus != 2) {
				showStatusDialog(15, "");
				CMTracer.info(TAG, "not on line");
			} else {
				showProgressDialog();
				// Resets the high-water mark so progress for the new run can start from zero.
				mMaxDealtSize = 0;
				long allSize = PhoneUtils.getFolderSizeByPath(AppPaths.vaultDir);
				// When hasEnoughSpace rejects the vault size, the storage dialog gets the
				// formatted size and the loading dialog is closed before returning.
				if (!AppUtils.hasEnoughSpace(this, allSize)) {
					CMTracer.info(TAG, "have no free size");
					showStatusDialog(3, AppUtils.formatSizeDecimal(this, allSize));
					dismissProgressDialog();
					return;
				}

				showBackupProgress();
				if (mService == null) {
					CMTracer.info(TAG, "mService null");
					return;
				}

				Analytics2.trackEvent(SafeboxActivity.this, "Cloud Storage", "manual_backup_start", null, 0L);
				CMTracer.info(TAG, "click in BTL_STATUS_NONE");
				// The service runs the backup; later reports are handled in mHandler cases 401,
				// 402 and 403.
				mService.startAutoBackup(1);

			}
			break;

		case 2:
		case 3:
		case 4:
			showStatusDialog(7, "");
			break;

		default:
			break;
		}
	}

	/**
	 * Acts only while the service reports upload state 2. Bytes done are the service's dealtSize,
	 * plus mPartNo times 5242880, plus the current ulnow, converted to KB and clamped to
	 * mMaxDealtSize. Example: dealtSize 0, mPartNo 2 and ulnow 1048576 give (10485760 + 1048576) /
	 * 1024 = 11264 KB; against a 20480 KB total the bar shows 55%.
	 */
	public void updateUploadProgress(CMCoreService service, Bundle bundle) {
		if (service == null || bundle == null) {
			return;
		}
		if (service.uploadState == 2) {
			// ulnow arrives as a double and the cast truncates it toward zero.
			long ulnow = (long) bundle.getDouble("ulnow");
			long dealtSize = (service.dealtSize + mPartNo * 5242880L + ulnow) / 1024;
			long totalSize = service.totalSize / 1024;
			if (dealtSize < mMaxDealtSize) {
				dealtSize = mMaxDealtSize;
			} else {
				mMaxDealtSize = dealtSize;
			}
			updateProgressBar(dealtSize, totalSize);
		}
	}

	/**
	 * Does nothing if the dialog does not exist, is not showing, or the activity is finishing, so
	 * every handler case can call it freely.
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				if (!this.isFinishing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Starts a BackupThread only when all three checks are false: an upload state outside the
	 * subscription list, no kexin.db restore state from 1 to 5, and a message-backup state of 0, 6
	 * or 7. Otherwise it returns without any dialog. The thread gets the handler and the loading
	 * dialog, and messages 11 and 12 lead back to startBackup.
	 */
	public final void checkAndStartBackup() {
		boolean hasSubscription = hasActiveSubscription();
		boolean hasKexinDb = hasKexinDbState();
		boolean hasVaultPlan = hasActiveVaultPlan();
		if (!hasSubscription) {
			if (!hasKexinDb) {
				if (!hasVaultPlan) {
					showProgressDialog();
					BackupThread thread = new BackupThread(mHandler, this, mProgressDialog);
					thread.start();
				}
			}
		}
	}

	/**
	 * Flips mMenuOpen and moves the main panel: a left margin of minus mMenuWidth reveals the menu
	 * and zero hides it. With isLeftToRight true it first broadcasts the main-slide action; every
	 * caller here passes true except mActionReceiver.
	 */
	public void toggleSlideMenu(boolean isLeftToRight) {
		if (isLeftToRight) {
			BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU", this);
		}

		if (mMenuOpen) {
			mMenuOpen = false;
			mMainLayoutParams.leftMargin = 0;
			mMainLayout.setLayoutParams(mMainLayoutParams);
		} else {
			mMenuOpen = true;
			mMainLayoutParams.leftMargin = -mMenuWidth;
			mMainLayout.setLayoutParams(mMainLayoutParams);
		}
	}

	/**
	 * Show Backup Start
	 */
	public final void showBackupStartState() {
		// Hides the label and spinner and shows the percent bar; used when the service reports
		// state 2.
		mProgressLabel.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Show Backup Idle
	 */
	public final void showProgressIdle() {
		// Idle look with only the label; used when a backup ends and when refreshBackupState finds
		// the service idle.
		mProgressLabel.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.GONE);
	}

	/**
	 * Backup Process show
	 */
	private void showBackupProgress() {
		// Label plus spinner, shown right after a manual start until a state-2 report switches to
		// the percent bar.
		mProgressLabel.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressLayout.setVisibility(View.GONE);
	}

	/**
	 * Skips a zero or negative total, which also avoids dividing by zero. The percent uses integer
	 * division and is capped at 100: for example, 512 of 2048 KB gives 25 and 2100 of 2048 gives
	 * 100.
	 */
	private void updateProgressBar(long dealtSize, long totalSize) {
		if (totalSize <= 0) {
			return;
		}
		int percent = (int) (dealtSize * 100 / totalSize);
		if (percent >= 100) {
			percent = 100;
		}
		mProgressSeekBar.setProgress(percent);
		mProgressPercentText.setText(percent + "%");
	}

	public final void initGestureDetector() {
		// This activity is the detector's listener; onTouch forwards events to it.
		mGestureDetector = new GestureDetector(this);
	}

	/**
	 * Unlike the cloud receiver, this one is registered once per creation and released in
	 * onDestroy.
	 */
	public final void registerActionReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU");
		filter.addAction("action_guide_page_vault_view_change");
		filter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX");
		PhoneUtils.registerNotExportedReceiver(this, mActionReceiver, filter);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true makes onTouch claim the down event, so the view keeps getting the move
		// and up events the detector needs before it can report onFling.
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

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

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swallows events whose action index is above zero, which are the down and up of any
		// second or later finger, so multi-touch never reaches the views.
		if (ev.getActionIndex() > 0) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void showProgressDialog() {
		// Same guards as dismissProgressDialog: it does not show twice or on a finishing activity.
		if (mProgressDialog != null) {
			if (!mProgressDialog.isShowing()) {
				if (!this.isFinishing()) {
					mProgressDialog.show();
				}
			}
		}
	}

	public final boolean isPlanExpired() {
		int state = SettingDao.getIntSetting(AppPreferences.uploadStateKey, this);
		// In the cloud row chain, upload states 2, 3 and 4 lead to the backup-busy dialog, type 7.
		return 2 == state || 3 == state || 4 == state;
	}

	/**
	 * True when the kexin.db restore state is anything but 0, 6 or 9; otherwise true when the
	 * upload state is anything but 0, 5 or 7. Example: restore 0 with upload 6 gives true, and
	 * restore 9 with upload 5 gives false.
	 */
	public final boolean needsVaultRenew() {
		int kState = SettingTableOperation.getIntSetting(AppPreferences.restoreStateKey, AppPaths.databaseDir
			+ "kexin.db");
		if (kState != 0 && kState != 6 && kState != 9) {
			return true;
		}

		int uploadState = SettingDao.getIntSetting(AppPreferences.uploadStateKey, this);
		return uploadState != 0
			&& uploadState != 5
			&& uploadState != 7;
	}

	public final boolean isPremiumVault() {
		// Compares literals against the field, so a null mProductId simply yields false.
		return "CM_AND_IAP_PREMIUM_VAULT".equals(mProductId)
			|| "CM_AND_IAP_SUPER_VAULT".equals(mProductId);
	}

	public final void saveGuideShown() {
		// Saved by most vault entries and by the cloud row; once true, updateViewState stops
		// showing the first-run guide.
		SettingDao.saveBooleanSetting(GuideKeys.guideVault3ViewShowOnceKey, true, this);
	}

	public final void restorePremiumPurchase() {
		// Runs only in the vault app with no premium purchase recorded. A stored value of 0 for
		// either part-1 key turns the matching feature on, and any exception is printed and
		// skipped so onCreate carries on.
		if (PackageUtil.isVaultApp(this) && !FeatureGate.hasAnyPremiumPurchase()) {
			try {
				if (FeatureGate.getSettingInt("CM_AND_IAP_PREMIUM_FEATURES_PART1") == 0) {
					CMTracer.info(TAG, "db show premium has purchased, so need to set");
					FeatureGate.setFeature(true, this, "PremiumPart1FeatursPurchase");
				}
				if (FeatureGate.getSettingInt("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1") == 0) {
					CMTracer.info(TAG, "db show NEW premium has purchased, so need to set");
					FeatureGate.setFeature(true, this, "NewPremiumPart1FeatursPurchase");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void updateBackupBadge() {
		// The badge pair stays hidden for good once a cloud row click has saved the hide setting.
		if (SettingDao.isSettingTrue("SafeBox_Right_Menu_Backup_New_Hide", this)) {
			mBackupBadgeText.setVisibility(View.GONE);
			mBackupBadgeImage.setVisibility(View.GONE);
		} else {
			mBackupBadgeText.setVisibility(View.VISIBLE);
			mBackupBadgeImage.setVisibility(View.VISIBLE);
		}
	}

	public final void updateViewState() {
		// Shows the first-run guide when the guide-once flag is false and GuideManager reports no
		// vault items. An open menu is closed first so the panel returns to margin 0. Otherwise
		// the main panel and menu are shown.
		if (!SettingDao.isSettingTrue(GuideKeys.guideVault3ViewShowOnceKey, this)
			&& !GuideManager.hasVaultItems()) {
			//..life cycle : onResume
			mSlideContainer.setVisibility(View.VISIBLE);
			mMainLayout.setVisibility(View.GONE);
			mSlideMenuLayout.setVisibility(View.GONE);

			if (mMenuOpen) {
				this.toggleSlideMenu(true);
			}
			mSlideMenuHelper.setupPages();
		} else {
			showMainMenu();
		}
	}

	public final void showMainMenu() {
		mSlideContainer.setVisibility(View.GONE);
		mMainLayout.setVisibility(View.VISIBLE);
		mSlideMenuLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a new MessageDialog keyed by type: 15, 6, 5, 3, 1, 2, 4 and 7 each get their own
	 * text, and any other value shows nothing. location is read only by type 5, where it fills the
	 * message.
	 */
	public void showStatusDialog(int type, final String location) {

		switch (type) {
		// not on line
		case 15:
			mDialog = new MessageDialog(this);
			mDialog.setTitle(ResourceIds3.offlineTitle);
			mDialog.showMessage(ResourceIds3.offlineMessage);
			mDialog.setExtraButton(ResourceIds3.ok, null);
			mDialog.setOnCancelListener(null);
			mDialog.show();
			break;
		// backup finished
		case 6:
			// Only this case closes an earlier dialog, so repeated finish reports do not stack
			// dialogs.
			if (mDialog != null && mDialog.isShowing() && !this.isFinishing()) {
				mDialog.dismiss();
			}
			mDialog = new MessageDialog(SafeboxActivity.this);
			mDialog.setTitle(ResourceIds3.backupDoneTitle);
			mDialog.showMessageText(getString(ResourceIds3.backupDoneMessage));
			mDialog.setExtraButton(ResourceIds3.confirm, null);
			mDialog.setOnCancelListener(null);
			mDialog.show();
			break;
		case 5:
			mDialog = new MessageDialog(this);
			mDialog.setTitle(ResourceIds3.backupNoFileTitle);
			mDialog.showMessageText(getString(ResourceIds3.backupNoFileMessage, location));
			mDialog.setExtraButton(ResourceIds3.ok, null);
			mDialog.setOnCancelListener(null);
			mDialog.show();
			break;

		// storage full
		case 3:
			mDialog = new MessageDialog(SafeboxActivity.this);
			mDialog.setTitle(ResourceIds3.cloudStorageTitle);
			mDialog.showMessageText(getResources().getString(ResourceIds3.cloudNoSpaceMessage));
			mDialog.setConfirmButton(ResourceIds3.cloudGoButton,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Makes onRestart toggle the slide menu once the user comes back from the
						// opened screen.
						mReturningFromDialog = true;
						Intent intent = new Intent(SafeboxActivity.this, CloudBackupOperationActivity.class);
						intent.putExtra("fromAlbum", true);
						startActivity(intent);
					}
				});
			mDialog.setCancelButton(ResourceIds3.cancel, null);
			mDialog.show();
			break;

		// renew action
		case 1:
			mDialog = new MessageDialog(SafeboxActivity.this);
			mDialog.setTitle(ResourceIds3.cloudRenewTitle);
			mDialog.showMessageText(getResources().getString(ResourceIds3.cloudRenewMessage));
			// Captured now, so a later reload of mProductId does not change what the subscribe
			// screen receives.
			final String productId = mProductId;
			mDialog.setConfirmButton(ResourceIds3.cloudRenewButton,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mReturningFromDialog = true;
						Intent intent = new Intent(SafeboxActivity.this, CloudPlanSubscribeActivity.class);
						intent.putExtra("productId", productId);
						// Request 101 returns to onActivityResult, which opens the operation
						// chooser on success.
						startActivityForResult(intent, mRequestCode);

					}
				});
			mDialog.setCancelButton(ResourceIds3.cancel, null);
			mDialog.show();
			break;

		// plan expired
		case 2:
			mDialog = new MessageDialog(SafeboxActivity.this);
			mDialog.setTitle(ResourceIds3.cloudRenewTitle);
			mDialog.showMessageText(getResources().getString(ResourceIds3.cloudExpiredMessage));
			mDialog.setConfirmButton(ResourceIds3.cloudGoButton,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mReturningFromDialog = true;
						Intent intent = new Intent(SafeboxActivity.this, CloudBackupExpiredActivity.class);
						startActivity(intent);
					}
				});
			mDialog.setCancelButton(ResourceIds3.cancel, null);
			mDialog.show();
			break;

		case 4:
			mDialog = new MessageDialog(this);
			mDialog.setTitle(ResourceIds3.cloudStorageTitle);
			mDialog.showMessageText(getResources().getString(ResourceIds3.cloudBusyMessage));
			mDialog.setExtraButton(ResourceIds3.confirm, null);
			mDialog.show();
			break;

		case 7:
			mDialog = new MessageDialog(this);
			mDialog.setTitle(ResourceIds3.backupBusyTitle);
			mDialog.showMessageText(getResources().getString(ResourceIds3.backupBusyMessage));

			mDialog.setConfirmButton(ResourceIds3.cloudGoButton,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mReturningFromDialog = true;
						Intent intent = new Intent(SafeboxActivity.this, CloudBackupOperationActivity.class);
						intent.putExtra("fromAlbum", true);
						startActivity(intent);
					}
				});
			mDialog.setCancelButton(ResourceIds3.cancel, null);
			mDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 comes from the renew dialog. Request 0 comes from checkRecoverPickup: result
		// type 1 clears the recover flag and opens the restore screen, and type 3 only clears the
		// flag. Any other type, or a result that is not OK, leaves the flag set.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case mRequestCode:
			if (RESULT_OK == resultCode) {
				String productId = getAccountId();
				if (!StringHelper.isEmpty(productId)) {
					Intent intent1 = new Intent(this, CloudOperationChooseActivity.class);
					intent1.putExtra("productId", productId);
					startActivity(intent1);
				}
			}
			break;
		case 0:
			if (resultCode == RESULT_OK) {
				int action = data.getIntExtra("type", -1);
				if (action == 1) {
					SettingDao.saveBooleanSetting(AppPreferences.cloudRecoverKey, false, this);
					startActivity(new Intent(this, CloudRestoreOperationActivity.class));
				} else if (action == 3) {
					SettingDao.saveBooleanSetting(AppPreferences.cloudRecoverKey, false, this);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// ClickGuard drops rapid repeat taps before any branch runs; a single intent is then given
		// its target in each branch.
		if (ClickGuard.isFastClick()) { return; }
		Intent intent = new Intent();// 创建Intent对象

		int viewId = view.getId();
		if (viewId == ResourceIds2.safeboxSettingButton) {
			intent.setClass(SafeboxActivity.this, SafeBoxSettingActivity.class);
			startActivity(intent);// 启动Activity
		} else if (viewId == ResourceIds2.safeboxMenuButton) {
			intent.setClass(SafeboxActivity.this, VaultMenuActivity.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.safeboxLockRow) {
			// Toggles the menu first, then chooses between the one-time lock alert and the lock
			// screen.
			toggleSlideMenu(true);
			saveGuideShown();
			String userInfo[] = KexinUserDao.getKexinUserDataFields(AppSession.getInstance().getCurrentUserId(), this);
			if (!StringHelper.isEmpty(userInfo[4])) {
				mLockChecked = true;
			}
			// The alert opens only while the default-true flag is set and no lock is stored; the
			// flag is cleared before starting it, so later taps go straight to SetLockActivity.
			if (AppPreferences.getBooleanDefaultTrue(AppPreferences.clickInZaltaTorViewKey, this) && !mLockChecked) {
				AppPreferences.putBoolean2(AppPreferences.clickInZaltaTorViewKey, false, this);
				intent.setClass(this, SetLockAlertActivity.class);
				startActivity(intent);
			} else {
				intent.setClass(this, SetLockActivity.class);
				startActivity(intent);
			}
		} else if (viewId == ResourceIds2.vaultHiddenAlbum) {
			// In the ExCmn app without premium features these entries show a blocking dialog
			// instead of opening; the app lock entry has no such gate.
			if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
				DialogUtils.showNonCancelableDialog(this);
				return;
			}
			saveGuideShown();
			intent.putExtra("currentId", "hidden");// 键值对
			intent.putExtra("dropbox", 1);
			intent.setClass(SafeboxActivity.this, AlbumsActivity1.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.vaultVisibleAlbum) {
			if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
				DialogUtils.showNonCancelableDialog(this);
				return;
			}
			saveGuideShown();
			intent.putExtra("currentId", "visible");
			intent.putExtra("dropbox", 1);
			intent.setClass(SafeboxActivity.this, AlbumsActivity1.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.vaultDocuments) {
			if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
				DialogUtils.showNonCancelableDialog(this);
				return;
			}
			saveGuideShown();
			intent.setClass(this, PrivateDocumentActivity.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.vaultRecords) {
			if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
				DialogUtils.showNonCancelableDialog(this);
				return;
			}
			saveGuideShown();
			intent.setClass(this, RecordListActivity.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.vaultNotes) {
			if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
				DialogUtils.showNonCancelableDialog(this);
				return;
			}
			saveGuideShown();
			intent.setClass(this, NoteActivity.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.vaultPasswords) {
			if (PackageUtil.isExCmnApp(this) && !FeatureGate.hasPremiumFeatures()) {
				DialogUtils.showNonCancelableDialog(this);
				return;
			}
			saveGuideShown();
			intent.setClass(this, PasswordManagerActivity.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.vaultAppLock) {
			saveGuideShown();
			intent.setClass(this, AppLockManagerActivity.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.safeboxTipsRow) {
			toggleSlideMenu(true);
			intent.setClass(this, TipsTricksActivity.class);
			startActivity(intent);
		} else if (viewId == ResourceIds2.superPasswordGuide) {
			//..go to App->SetSuperPasswordAlert
			Intent intent2 = new Intent(this, SetSuperPasswordAlertActivity.class);
			intent2.putExtra("showCloseBtn", true);
			startActivity(intent2);

			Analytics2.trackEvent(
				this,
				"master password",
				"click red text guide from safeboxactivity",
				null,
				0L);

		} else if (viewId == ResourceIds2.safeboxMoreButton) {// 更多
			// Toggles the menu and re-syncs the backup row with the service's current state.
			toggleSlideMenu(true);
			refreshBackupState();
		} else if (viewId == ResourceIds2.safeboxCloudRow) {
			saveGuideShown();
			if (mBackupBadgeText.getVisibility() == View.VISIBLE) {
				// Saving this setting keeps the new badge hidden across launches, as
				// updateBackupBadge reads it.
				SettingDao.saveBooleanSetting("SafeBox_Right_Menu_Backup_New_Hide", true, this);
				mBackupBadgeText.setVisibility(View.GONE);
				mBackupBadgeImage.setVisibility(View.GONE);
			}

			// The notice dialog takes priority when the recover notice was shown but the restore
			// alert was not.
			if (AppUtils.isSuperPasswordRecoverShown(this)
				&& !AppUtils.isRestoreAlertShown(this)) {
				AppUtils.showNoticeDialog(this);
			} else {
				boolean passLocked = AppSession.getInstance().isPasscodeEnabled();
				// Reloaded so the checks below use the current product.
				mProductId = CloudVaultSettings.getProductId(this);

				// In the new super-password flow an email is required; without one the user is
				// sent to link it.
				if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
					if (StringHelper.isEmpty(mEmail)) {
						startActivity(new Intent(this, GuidePageLinkEmailActivity.class));
					} else {
						String spacUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, this);
						// The encrypt key setting is kept in FilePaths.tempFolder; the email and
						// space URL go into FilePaths only once both values are non-empty.
						FilePaths.tempFolder = SettingDao.getStringSetting(FilePaths.cloudEncryptKeyName, this);
						String encryptKey = FilePaths.tempFolder;

						if (!StringHelper.isEmpty(spacUrl) && !StringHelper.isEmpty(encryptKey)) {
							FilePaths.cloudUser = mEmail;
							FilePaths.cloudSpaceUrl = spacUrl;

							if (!StringHelper.isEmpty(mProductId)) {
								long left = CloudVaultSettings.getLongValue(
									this,
									AppPreferences.cloudPackageLeftTimeKey);
								// Checks run in order and the first match wins: no time left, a
								// basic or standard plan, service upload state 6, an expired plan
								// state, a pending renew. checkAndStartBackup runs only when none
								// of them match.
								if (left <= 0) {
									showStatusDialog(2, "");
								} else if ("CM_AND_IAP_BASIC_VAULT".equals(mProductId)
									|| "CM_AND_IAP_STANDARD_VAULT".equals(mProductId)) {
									showStatusDialog(1, "");
								} else if (mService != null
									&& 6 == mService.uploadState) {
									showStatusDialog(3, "");
								} else if (isPlanExpired()) {
									showStatusDialog(7, "");
								} else if (needsVaultRenew()) {
									showStatusDialog(4, "");
								} else {
									checkAndStartBackup();
								}
							} else {
								startActivity(new Intent(this, CloudPlanSubscribeActivity.class));
							}

						} else {
							//get random key
							String randomKey = LoginSupport.readSecureString(this);
							if (randomKey != null) {
								showProgressDialog();
								CloudKeyParser ckp = new CloudKeyParser(this, mHandler, mEmail);
								boolean result = ckp.handleCloudKey(randomKey);
								if (!result) {
									CMTracer.info(TAG, "random key null . dialog again .Let user set again");
									dismissProgressDialog();
									DialogUtils.showSuperPasswordErrorDialog(16, this, null);
								}
							} else {
								DialogUtils.showSuperPasswordErrorDialog(16, this, null);
							}
						}
					}
				} else if (!passLocked || StringHelper.isEmpty(mProductId)) {
					Intent localIntent = new Intent(this, GuidePageCloudStorageActivity.class);
					localIntent.putExtra("everyShow", true);
					startActivity(localIntent);
					dismissProgressDialog();
				} else {
					// Same check chain as the new-flow branch, reached with a passcode enabled and
					// a product id present.
					String spacUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, this);
					FilePaths.tempFolder = SettingDao.getStringSetting(FilePaths.cloudEncryptKeyName, this);
					String encryptKey = FilePaths.tempFolder;

					if (!StringHelper.isEmpty(spacUrl) && !StringHelper.isEmpty(encryptKey)) {
						FilePaths.cloudUser = mEmail;
						FilePaths.cloudSpaceUrl = spacUrl;

						if (!StringHelper.isEmpty(mProductId)) {
							long left = CloudVaultSettings.getLongValue(this, AppPreferences.cloudPackageLeftTimeKey);
							if (left <= 0) {
								showStatusDialog(2, "");
							} else if ("CM_AND_IAP_BASIC_VAULT".equals(mProductId) || "CM_AND_IAP_STANDARD_VAULT".equals(mProductId)) {// renew
								showStatusDialog(1, "");
							} else if (mService != null && 6 == mService.uploadState) {
								showStatusDialog(3, "");
							} else if (isPlanExpired()) {
								showStatusDialog(7, "");
							} else if (needsVaultRenew()) {
								showStatusDialog(4, "");
							} else {
								checkAndStartBackup();
							}
						} else {
							startActivity(new Intent(this, CloudPlanSubscribeActivity.class));
						}
					} else {

						//get random key
						String randomKey = LoginSupport.readSecureString(this);
						if (randomKey != null) {
							showProgressDialog();
							CloudKeyParser ckp = new CloudKeyParser(this, mHandler, mEmail);
							boolean result = ckp.handleCloudKey(randomKey);
							if (!result) {
								CMTracer.info(TAG, "random key null . dialog again .Let user set again");
								dismissProgressDialog();
								DialogUtils.showSuperPasswordErrorDialog(16, this, null);
							}
						} else {
							DialogUtils.showSuperPasswordErrorDialog(16, this, null);
						}

						return;
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops right after the base setup when the app is not initialized, leaving the views,
		// services and receiver unset.
		if (!super.isAppInitialized()) {
			return;
		}
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceLayouts.safeboxActivity);
		findViewById(ResourceIds2.safeboxMoreButton).setOnClickListener(this);
		// Views come first because updateBackupBadge and later steps read the fields initViews
		// fills.
		initViews();
		updateBackupBadge();
		initGestureDetector();
		initServices();
		restorePremiumPurchase();
		// Makes sure the default photo and video albums and the user's folders exist before any
		// album screen opens.
		initDefaultAlbums();
		registerActionReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Exceptions from unregistering are swallowed, which covers the case where onCreate
			// returned early and never registered the receiver.
			if (mActionReceiver != null) {
				unregisterReceiver(mActionReceiver);
			}
		} catch (Exception e1) {
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		// Either event can be null, in which case nothing happens.
		if (e1 == null || e2 == null) {
			return false;
		}

		// A fling counts as horizontal when it moves more than 60 px along x, less than 60 px
		// along y, and faster than 60 px/s. Example: from x 300 to x 400 with 20 px of y drift at
		// 500 px/s is a right fling, which closes an open menu; left flings change nothing.
		float yd = Math.abs(e1.getY() - e2.getY());

		if (e1.getX() - e2.getX() > 60.0F
			&& yd < 60.0F
			&& Math.abs(velocityX) > 60.0F) {
			// Fling left
			return false;
		} else if (e2.getX() - e1.getX() > 60.0F
			&& yd < 60.0F
			&& Math.abs(velocityX) > 60.0F) {
			// Fling right
			if (mMenuOpen) {
				toggleSlideMenu(true);
			}

		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Turning this off means a backup that ends while away gets no finished dialog.
		BackupState.active = false;
		clearBackupRunning();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (mReturningFromDialog) {
			// The flag is consumed here, so only the first restart after a dialog action toggles
			// the menu.
			mReturningFromDialog = false;
			toggleSlideMenu(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateViewState();

		//..hide guide view
		if (!GuideManager.canShowAutoNumberGuide(this)) {
			if (mGuideLayout != null) {
				mGuideLayout.setVisibility(View.GONE);
			}
		}

		// Refreshed before refreshBackupState, whose premium check reads it.
		mProductId = CloudVaultSettings.getProductId(this);
		refreshBackupState();
		// Set last, so the finished dialog can appear only while the activity is resumed.
		BackupState.active = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each registration and the binding made here are undone in onStop.
		registerCloudReceiver();
		mJucore = Jucore.getInstance();
		mInstCallback = new ClientInstCallback(this);
		mInstCallback.registHandler(mHandler);
		mJucore.registInstCallback(mInstCallback);
		initServiceConnection();
		bindCloudService();
		// The cloud row checks read this email.
		mEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Detaches the handler first, so the service stops getting it before the receiver, binding
		// and Jucore callback are released.
		if (mService != null) {
			mService.setUiHandler(null);
		}

		if (mCloudReceiver != null) {
			unregisterReceiver(mCloudReceiver);
		}

		unbindCloudService();
		mJucore.unRegistInstCallback();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On these four entries, a touch-down while the menu is open only closes the menu and
		// consumes the event, so the entry's click does not fire. With the menu closed the
		// touch-down returns false and the click proceeds. Other views, and other actions on these
		// views, go to the gesture detector.
		if (v == mVisibleAlbumText || v == mRecordText || v == mAppLockText || v == mPasswordText) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (mMenuOpen) {
					toggleSlideMenu(true);
					return true;
				} else {
					return false;
				}
			}
		}
		return mGestureDetector.onTouchEvent(event);
	}

	public final void refreshBackupState() {
		// Acts only for premium vaults with a bound service. States 0, 6 and 7 show the idle label
		// and any other state marks the session busy; the percent bar waits for the next state-2
		// report.
		if (isPremiumVault() && mService != null) {
			int state = mService.uploadState;
			boolean idle = 0 == state
				|| 6 == state
				|| 7 == state;
			if (idle) {
				showProgressIdle();
			} else {
				markBackupRunning();
			}
		}
	}

	public final void checkRecoverPickup() {
		// Opens the recover pickup screen with request 0 when the recover flag is set and a
		// product id exists, first recording that the vault has content and clearing isEnabled.
		// When the flag is unset it only clears isEnabled; with the flag set but no product,
		// nothing changes.
		boolean recover = SettingDao.isSettingTrue(AppPreferences.cloudRecoverKey, this);
		String productId = CloudVaultSettings.getProductId(this);
		if (recover && !StringHelper.isEmpty(productId)) {
			SettingDao.saveBooleanSetting(GuideKeys.guideAddedSomethingInVaultKey, true, this);
			if (mAccountManager != null) {
				mAccountManager.isEnabled = false;
			}
			Intent intent = new Intent(this, CloudRecoverPickupActivity.class);
			startActivityForResult(intent, 0);
		}
		if (!recover) {
			if (mAccountManager != null) {
				mAccountManager.isEnabled = false;
			}
		}
	}

	public final void initDefaultAlbums() {
		// Creates each missing default album, photo kind 1 and video kind 4, as a RecordInfo whose
		// width carries the kind and whose count carries the user id, then makes its folders.
		boolean hasDefaultAlbum = AlbumDao.hasDefaultAlbum(this, 1);
		int userId = AppSession.getInstance().getCurrentUserId();

		if (!hasDefaultAlbum) {
			RecordInfo albumLabel = new RecordInfo();
			albumLabel.label = "Default Album";
			albumLabel.width = 1;
			albumLabel.count = userId;
			albumLabel.status = 1;
			AlbumDao.insertAlbum(albumLabel, this);

			File dir = new File(AppPaths.imageAlbumDir);
			// mkdirs also creates parent folders; its result is not checked.
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		if (!AlbumDao.hasDefaultAlbum(this, 4)) {
			RecordInfo albumLabel = new RecordInfo();
			albumLabel.label = "Default Video Album";
			albumLabel.width = 4;
			albumLabel.count = userId;
			albumLabel.status = 1;
			AlbumDao.insertAlbum(albumLabel, this);

			String videoRelativePath = AppPaths.videoAlbumDir;
			String thumRelativePath = AppPaths.videoThumbDir;
			File videoDir = new File(videoRelativePath);
			File thumDir = new File(thumRelativePath);
			if (!videoDir.exists()) {
				videoDir.mkdirs();
			}
			if (!thumDir.exists()) {
				thumDir.mkdirs();
			}
		}

		// The per-user temp and regular folders are ensured on every call, whether or not an album
		// was just added.
		DatabaseTransferManager.ensureUserTempDirs(userId);
		DatabaseTransferManager.ensureUserDirs(userId);
	}
}
