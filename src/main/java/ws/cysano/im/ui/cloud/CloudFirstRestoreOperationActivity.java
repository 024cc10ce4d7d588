/*
 * Runs the first cloud restore on a new device and shows its progress. onCreate builds the views
 * and reads the account extras; onStart binds the core service, which gets messageHandler and
 * starts the restore, then posts state, module and transfer-size messages back to that handler.
 * Meanwhile onResume starts a 3-second timer task that pings and reconnects the client instance
 * while the session status is 0. When the final restore state arrives, the session is torn down,
 * the recovery settings and lock screens are reset, and the sign-in screen opens. onStop and
 * onDestroy undo the handler, timer and callback registrations that onStart and onResume made.
 */
package ws.cysano.im.ui.cloud;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core3.AccountDeactivator;

import app.analytics.Analytics2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.config.AppPaths;

import app.core2.ActivityStack;
import app.core2.AppSession;

import app.crypto.KeyedAesCipher;

import app.data.Country;
import app.data.Notifier;

import app.database.DbManager;

import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.LockScreenTable;
import app.db2.SettingDao;

import app.dialog2.MessageDialog;

import syvevia.DocUtils;

import app.chat.support.LocationHelper;

import app.network.NetworkUtil;

import app.crypto2.HashChecker;

import app.profile.MediaRecord;
import app.profile.UserProfile;

import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

import app.storage2.AppUtils;

import app.superpassword.SuperPasswordUtils;

import app.util.CMTracer;
import app.util.DateUtil;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.SetAccountPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class CloudFirstRestoreOperationActivity extends BaseActivity {
  public LoadingDialog progressDialog = null;
  public RelativeLayout progressLayout;
  public RelativeLayout finishLayout;
  public TextView percentText;
  public TextView titleText;
  public ProgressBar progressBar;
  public StretchListView fileList;
  public TextView statusText;
  public LinearLayout listContainer;
  public TextView sizeText;
  public TextView completeText;
  public TextView speedText;
  public ChatTalkSeekBar seekBar;
  public TextView step1Label;
  public TextView step2Label;
  public TextView step3Label;
  public TextView step4Label;
  public TextView doneLabel;
  public ProgressBar step1Bar;
  public ProgressBar step2Bar;
  public ProgressBar step3Bar;
  public ProgressBar step4Bar;
  public View tipView;
  public Jucore jucore;
  public String cachedAccount;
  /**
   * Previous sample for updateSpeed: the transferred amount in KB and the clock time when it was
   * taken. Each speed reading uses the difference from this sample.
   */
  public long lastTransferred = 0;
  public long lastTimeMillis = 0;

  public ServiceConnection serviceConnection;
  public CMCoreService coreService;
  public Intent serviceIntent;
  public CMCoreService.LocalBinder coreBinder;
  /**
   * Replaced in onResume and set to null in onStop, because a cancelled Timer cannot schedule
   * tasks again.
   */
  public Timer timer = new Timer();
  public AppSession appData;
  public IClientInstance clientInstance;
  public TimerTask pollTask;
  public ClientInstCallback instCallback;
  public Country country;
  public long userID;
  public long kexinId;
  public boolean hasRegistered;
  public String password;
  public LocationHelper locationFinder;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addBackCallback(this::onInitDone);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(Layouts.activityCloudFirstRestore);
    // Views are looked up before the intent is read. The service is bound only in onStart, so no
    // handler message can reach a view before both steps have run.
    initViews();
    initFromIntent();

    Analytics2.logEvent(this, "Cloud Storage", "auto_restore_start", null, 0);
  }

  private void onInitDone() {
  }

  /**
   * Despite its name, this shows step 1's progress bar and hides its label, which is the same
   * in-progress display that the other show methods give the last step they touch.
   */
  private void showStepOneFailed () {
    setStepVisibility(step1Bar, step1Label, false);
  }

  /**
   * Maps a module code to the step indicators. Codes 1 to 6 and 9 mark steps 1 to 3 done with step
   * 4 running. Code 10 marks steps 1 and 2 done with step 3 running. Code 7 marks step 1 done with
   * step 2 running, and code 8 shows step 1 running. For example, module 7 shows step1Label and
   * step2Bar. Any other code leaves the indicators unchanged.
   */
  private void updateModuleStep(int module) {
    switch (module) {
      case 9:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        showAllStepsRunning();
        break;
      case 10:
        showStepThreeRunning();
        break;
      case 7:
        showStepTwoRunning();
        break;
      case 8:
        showStepOneFailed();
        break;
    }
  }

  private void showStepThreeRunning() {
    setStepVisibility(step1Bar, step1Label, true);
    setStepVisibility(step2Bar, step2Label, true);
    setStepVisibility(step3Bar, step3Label, false);
  }

  private void showStepTwoRunning() {
    setStepVisibility(step1Bar, step1Label, true);
    setStepVisibility(step2Bar, step2Label, false);
  }

  private void showAllStepsRunning() {
    setStepVisibility(step1Bar, step1Label, true);
    setStepVisibility(step2Bar, step2Label, true);
    setStepVisibility(step3Bar, step3Label, true);
    setStepVisibility(step4Bar, step4Label, false);
  }

  /**
   * Acts on the bundle's "state" value. State 4 shows the finish layout with sizes, 5 updates the
   * step indicators from "module", and 6 ends the restore. Other states and a null bundle do
   * nothing.
   */
  private void handleRestoreState(Bundle bundle) {
    if (bundle == null) {
      return;
    }
    int state = bundle.getInt("state");
    if (state == 4) {
      dismissProgressDialog();
      showCompleteLayout();
      updateSizeProgress(bundle);
    } else if (state == 5) {
      int module = bundle.getInt("module");
      updateModuleStep(module);
    } else if (state == 6) {
      // Must run before shutdownApp, which disconnects the client and calls cleanAllData on the
      // session. restoreMainKey reads both of those.
      if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
        restoreMainKey();
      }

      shutdownApp();
      // Clears the in-recovery flag that onResume sets to true and records that the cloud restore
      // has happened.
      SettingDao.saveBooleanSetting(AppPreferences.isInRecoverCloudSuperAccountKey, false, CloudFirstRestoreOperationActivity.this);
      SettingDao.saveBooleanSetting(AppPreferences.cloudRecoverKey, true, CloudFirstRestoreOperationActivity.this);

      LockScreenTable.clearLockScreen(this);
      LockScreenTable.insertDefaultLockScreens(this);

      // statusText held the password copied in initFromIntent. It is blanked before moving on to
      // sign-in.
      appData.statusText = "";
      Intent intent = new Intent(CloudFirstRestoreOperationActivity.this, SignInActivity.class);
      startActivity(intent);
      Analytics2.logEvent(this, "Cloud Storage", "auto_restore_end", null, 0);
    }

  }

  private void dismissProgressDialog() {
    // Skips the dismiss when the dialog was never shown or the activity is finishing, so a late
    // state message does not touch a window that is going away.
    if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
      progressDialog.dismiss();
    }
  }

  private void initFromIntent() {
    appData = AppSession.getInstance();
    clientInstance = Jucore.getInstance().getClientInstance();
    jucore = Jucore.getInstance();
    instCallback = new ClientInstCallback(this);
    cachedAccount = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
    progressDialog = new LoadingDialog(this);

    country = (Country) getIntent().getSerializableExtra("country");
    // -1 is the default when the "userID" extra is absent. The profile is updated and
    // loadAccountInfo runs only when an id was passed.
    userID = getIntent().getLongExtra("userID", -1);
    kexinId = getIntent().getLongExtra("kexinId", -1);
    hasRegistered = getIntent().getBooleanExtra("hasRegist", false);
    password = getIntent().getStringExtra("pwd");
    // The session keeps the password in statusText until restore state 6 blanks it. restoreMainKey
    // and startSetAccountPassword use the field copy.
    appData.statusText = password;

    if (userID != -1) {
      AppSession.getOrCreateInstance(this).getMyProfile().addressCountry = country;
      UserProfile myProfile = AppSession.getInstance().getMyProfile();
      myProfile.publicUserId = kexinId;
      myProfile.userId = userID;
      myProfile.saveProfileToDb(this);
      loadAccountInfo(userID);
    }
  }

  private void initViews() {
    progressLayout = (RelativeLayout) findViewById(ViewIds.restoreProgressLayout);
    finishLayout = (RelativeLayout) findViewById(ViewIds.restoreFinishLayout);
    statusText = (TextView) findViewById(ViewIds.restoreStatusText);
    titleText = (TextView) findViewById(ViewIds.restoreTitleText);
    percentText = (TextView) findViewById(ViewIds.restorePercentText);
    progressBar = (ProgressBar) findViewById(ViewIds.restoreProgressBar);
    listContainer = (LinearLayout) findViewById(ViewIds.restoreListContainer);
    fileList = (StretchListView) findViewById(ViewIds.restoreFileList);
    ImageView profileImage = (ImageView) findViewById(ViewIds.restoreProfileImage);

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // Screen width and height are stored in static AppSession fields, and the width is then read
    // back to size the profile image.
    AppSession.pageSize = dm.widthPixels;
    AppSession.totalCount = dm.heightPixels;

    // the image is a square a third of the screen width
    ViewGroup.LayoutParams params = profileImage.getLayoutParams();
    int screenWidth = AppSession.pageSize;
    // For example, a screen 1080 px wide gives a 360 × 360 image.
    params.width = screenWidth / 3;
    params.height = screenWidth / 3;
    profileImage.setLayoutParams(params);
    completeText = (TextView) findViewById(ViewIds.restoreCompleteText);
    sizeText = (TextView) findViewById(ViewIds.restoreSizeText);
    speedText = (TextView) findViewById(ViewIds.restoreSpeedText);
    seekBar = (ChatTalkSeekBar) findViewById(ViewIds.restoreSeekBar);
    speedText = (TextView) findViewById(ViewIds.restoreSpeedText);
    tipView = findViewById(ViewIds.restoreTipView);

    step1Label = (TextView) findViewById(ViewIds.step1Label);
    step2Label = (TextView) findViewById(ViewIds.step2Label);
    step3Label = (TextView) findViewById(ViewIds.step3Label);
    step4Label = (TextView) findViewById(ViewIds.step4Label);
    doneLabel = (TextView) findViewById(ViewIds.doneLabel);
    step1Bar = (ProgressBar) findViewById(ViewIds.step1Bar);
    step2Bar = (ProgressBar) findViewById(ViewIds.step2Bar);
    step3Bar = (ProgressBar) findViewById(ViewIds.step3Bar);
    step4Bar = (ProgressBar) findViewById(ViewIds.step4Bar);
  }

  private void createServiceConnection() {
    serviceIntent = new Intent(this, CMCoreService.class);
    Uri data = Uri.parse("CloudOperationClass");
    serviceIntent.setData(data);
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        // Only the in-process LocalBinder is accepted. An existing coreService is kept rather than
        // replaced.
        if (service instanceof CMCoreService.LocalBinder) {
          coreBinder = (CMCoreService.LocalBinder) service;
          if (coreService == null) {
            coreService = coreBinder.getService();
          }

          // The UI handler is installed before startRestore so the first state and progress
          // messages from the service reach this activity.
          coreService.setUiHandler(messageHandler);
          if (coreService != null) {
            progressDialog.show();
            showCompleteLayout();
            coreService.startRestore(true);
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        CMTracer.info("CloudFirstRestoreOperationActivity", "service connection disconnected");
      }
    };
  }

  /**
   * complete=true shows the label and hides the bar; false does the reverse, so exactly one of the
   * two is visible.
   */
  private void setStepVisibility(View bar, View text, boolean complete) {
    if (complete) {
      text.setVisibility(View.VISIBLE);
      bar.setVisibility(View.GONE);
    } else {
      text.setVisibility(View.GONE);
      bar.setVisibility(View.VISIBLE);
    }
  }

  private void updateProgress(long dealt, long total) {
    // Returns early on a zero or negative total so the percent division cannot divide by zero.
    if (total <= 0) {
      return;
    }
    // The multiply happens before the divide, in long arithmetic. For example, dealt 512 and total
    // 2048 give 51200 / 2048 = 25.
    int percent = (int) (dealt * 100 / total);
    seekBar.setProgress(percent);
    sizeText.setText(AppUtils.formatSizeRatio(this, dealt, total));
  }

  private void updateSpeed(long transferred, long total) {
    // No speed is shown once the transfer has reached its total.
    if (transferred >= total) {
      return;
    }
    speedText.setVisibility(View.VISIBLE);
    long currentTimeMillis = System.currentTimeMillis();
    // The speed comes from the change since the previous sample. For example, going from 1000 KB
    // to 1600 KB over 2000 ms passes 600 and 2000 to getSpeedText.
    speedText.setText(AppUtils.getSpeedText(this, transferred - lastTransferred,
        currentTimeMillis - lastTimeMillis));

    lastTransferred = transferred;
    lastTimeMillis = currentTimeMillis;
  }

  private void unbindCoreService() {
    if (serviceConnection != null) {
      // Unbinds through the application context, the same context bindCoreService binds with.
      getApplicationContext().unbindService(serviceConnection);
    }
  }

  private void shutdownApp() {
    CMTracer.info("appStatus", "logout");
    if (GenericService.notificationManager != null) {
      GenericService.notificationManager.cancelAll();
    }

    // Reads the current user id before cleanAllData runs and before currentUserId is set to 0
    // below.
    DocUtils.resetTransfer(appData.getCurrentUserId());
    Notifier notifier = new Notifier();
    notifier.notifyChange();

    jucore = Jucore.getInstance();
    FirebaseCrashlytics.getInstance().log("CloudFirstRestoreOperationActivity exit() Disconnect");
    jucore.getClientInstance().Disconnect();
    // Resets the session status to 0 and clears the idle, loaded, ready and refreshing flags
    // before the session data is cleaned.
    appData.userStatus = 0;
    appData.isIdle = false;
    appData.isLoaded = false;
    appData.isReady = false;
    appData.isRefreshing = false;
    appData.cleanAllData(false);
    AppPreferences.putInt2("currentUserId", 0, this);

    // Finishes every activity in the stack, including this one. The sign-in activity is started
    // afterwards by handleRestoreState.
    ActivityStack.getInstance().finishAll();
  }

  /**
   * Forwards the account extras this activity received, plus the login text, email and photo
   * arguments, to the password screen.
   */
  public final void startSetAccountPassword(String content, String emailAddr, String photoStr) {
    Intent myIntent = new Intent(this, SetAccountPasswordActivity.class);
    myIntent.putExtra("userID", userID);
    myIntent.putExtra("kexinId", kexinId);
    myIntent.putExtra("hasRegist", hasRegistered);
    myIntent.putExtra("country", country);
    myIntent.putExtra("content", content);
    myIntent.putExtra("emailAddr", emailAddr);
    myIntent.putExtra("photoStr", photoStr);

    myIntent.putExtra("pwd", password);

    startActivity(myIntent);
  }

  private void bindCoreService() {
    if (serviceIntent != null && serviceConnection != null) {
      // BIND_AUTO_CREATE starts the service if it is not running. Nothing happens unless
      // createServiceConnection has already run.
      getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unbindCoreService();
    // Unregisters the instance callback again, because onDestroy can follow without a fresh
    // onResume.
    jucore.unRegistInstCallback();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The handler is attached to the callback before the callback is registered with jucore, so
    // connection indications arrive at messageHandler.
    instCallback.registHandler(messageHandler);
    jucore.registInstCallback(instCallback);
    // poll every 3 s and reconnect when disconnected
    if (pollTask != null) {
      pollTask.cancel();
    }
    pollTask = new PollTask();
    if (timer != null) {
      // Any previous task and timer are cancelled and replaced. The new task runs at once and then
      // every 3000 ms.
      timer.cancel();
    }
    timer = new Timer();
    timer.schedule(pollTask, 0, 3000);
    // Marks recovery as in progress. Restore state 6 sets this flag back to false.
    SettingDao.saveBooleanSetting(AppPreferences.isInRecoverCloudSuperAccountKey, true, this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The first start creates and binds the connection. Later starts only reattach the handler
    // that onStop detached.
    if (serviceConnection == null) {
      createServiceConnection();
      bindCoreService();
    } else if (coreService != null) {
      coreService.setUiHandler(messageHandler);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    super.onStop();
    if (coreService != null) {
      // Detaches the handler so the service stops posting to a stopped activity. onStart
      // reattaches it.
      coreService.setUiHandler(null);
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    jucore.unRegistInstCallback();
  }

  /**
   * Runs on the Timer thread. While the ping is pending the status is 3, which stops PollTask from
   * starting another attempt.
   */
  private void reconnectIfNeeded() {
    if (appData == null) {
      appData = AppSession.getInstance();
    }
    FirebaseCrashlytics.getInstance().log("CloudFirstRestoreOperationActivity  Disconnect");
    if (appData.userStatus != 0) {
      clientInstance.Disconnect();
    }
    appData.userStatus = 3;
    PingRespond p = clientInstance.Ping(12000);
    // Success sets status 1 and connects to the server and port in the ping reply. Errors -1 and
    // -2 put status back to 0 so the next poll retries. Any other code leaves status at 3, so
    // polling stops retrying until something else sets 0.
    if (p.errorCode == 0) {
      appData.userStatus = 1;
      clientInstance.Connect(p.bestServerPing, p.nPort);
    } else if (p.errorCode == -1
        || p.errorCode == -2) {
      AppSession.getInstance().userStatus = 0;
    }
  }

  /**
   * Fires on the Timer's background thread, not the main thread, and only triggers a reconnect
   * when the session status is 0.
   */
  public class PollTask extends TimerTask {
    @Override
    public void run() {
      if (AppSession.getInstance().userStatus == 0) {
        reconnectIfNeeded();
      }
    }
  }

  /**
   * Dispatches on msg.what. 100000 is a connect indication that is only logged, 501 is restore
   * state, 502 is transfer progress, 301 and 503 open the password screen, 209 shows the error
   * dialog, 601 shows the finish layout and 602 shows a toast.
   */
  public Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 100000:
          ClientConnectedIndication cm = (ClientConnectedIndication) msg.getData().getSerializable("connect");
          if (!isFinishing() && cm.result == 0) {
            CMTracer.info("connect", "connect ok");
          }
          return;
        case 501:
          handleRestoreState(msg.getData());
          return;
        case 502:
          updateDownloadProgress(coreService, msg.getData());
          return;
        case 301:
        case 503:
          String emailAddr = SettingDao
              .getStringSetting(AppPreferences.bindedEmailKey, CloudFirstRestoreOperationActivity.this);
          // buildDeviceInfo may request a location before the text is built, and the photo
          // argument is passed empty.
          startSetAccountPassword(buildDeviceInfo(), emailAddr, "");
          return;
        case 209:
          showErrorDialog();
          return;
        case 601:
          dismissProgressDialog();
          showCompleteLayout();
          return;
        case 602:
          ToastUtil.showToast(CloudFirstRestoreOperationActivity.this,
              "\u83b7\u53d6CloudEncrypt AES key\u5931\u8d25\uff0c\u7a0d\u540e\u518d\u8bd5\uff01");
          return;
        default:
          return;
      }
    }
  };

  public final void loadAccountInfo(long uid) {
    // Hands the user id to AccountDeactivator.queueFriendRemoval, with this activity as the
    // context.
    AccountDeactivator.queueFriendRemoval(uid, this);
  }

  public final void updateSizeProgress(Bundle bundle) {
    // Sizes arrive in bytes and are shown in KB. For example, 5242880 of 10485760 bytes becomes
    // 5120 of 10240 KB, which is 50 percent.
    long dealt = bundle.getLong("dealtSize") / 1024;
    long total = bundle.getLong("sumSize") / 1024;

    seekBar.setMax(100);
    // The seek bar is moved only for a positive total, but the size text is always refreshed.
    if (total > 0) {
      seekBar.setProgress((int) (dealt * 100 / total));
    }
    sizeText.setText(AppUtils.formatSizeRatio(this, dealt, total));
  }

  public void updateDownloadProgress(CMCoreService coreService, Bundle data) {
    if (coreService == null || data == null) {
      return;
    }
    // Transfer progress is ignored unless the service's restoreState is 4.
    if (coreService.restoreState != 4) {
      return;
    }

    // "ulnow" is the current item's byte count as a double. It is added to the service's running
    // dealtSize and then converted to KB. For example, 2048000 plus 1024000 bytes gives 3000 KB.
    long dealtSize = (long) data.getDouble("ulnow");
    long tempDealtSize = (coreService.dealtSize + dealtSize) / 1024;
    long tempTotalsize = coreService.totalSize / 1024;

    updateProgress(tempDealtSize, tempTotalsize);
    updateSpeed(tempDealtSize, tempTotalsize);
  }

  public final void showCompleteLayout() {
    // Hides the progress panel and tip and shows the finish panel with the restore status title.
    progressLayout.setVisibility(View.GONE);
    tipView.setVisibility(View.GONE);
    finishLayout.setVisibility(View.VISIBLE);

    completeText.setText(Strings.restoreStatusTitle);
  }

  public final String buildDeviceInfo() {
    String content;
    String address = "";
    String deviceType = Build.MODEL;
    // address stays empty when location is skipped, or when lastLocation is still null after the
    // request.
    if (!NetworkUtil.shouldSkipLocation(this)) {
      locationFinder = new LocationHelper(0L, true);
      locationFinder.requestLocation(this);
      if (locationFinder.lastLocation != null) {
        double x = locationFinder.lastLocation.getX();
        double y = locationFinder.lastLocation.getY();
        address = "http://maps.google.com/maps?q=login@" + String.valueOf(x) + ","
            + String.valueOf(y) + "&z=19";
      }
    }
    // Picks the super-password text format or the normal one. Both take the device model, the
    // current time and the address.
    if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
      content = getString(Strings.restoreLoginInfoSuper, deviceType,
          DateUtil.nowDateTime(), address);
    } else {
      content = getString(Strings.restoreLoginInfo, deviceType,
          DateUtil.nowDateTime(), address);
    }
    return content;
  }

  /**
   * Re-keys the stored main encryption key with the restored password. It returns early for user
   * type 0 with a resolved record, for an empty stored key, or when decryption yields null.
   */
  public final void restoreMainKey() {
    HashChecker pwdUtil = new HashChecker();
    MediaRecord recordNormal = pwdUtil.resolveEntry(password);
    if (appData.resolveUserType(recordNormal, this) == 0
        && recordNormal != null) {
      CMTracer.info("CloudFirstRestoreOperationActivity", "mainpwd ==== super password");
      return;
    }

    KeyedAesCipher aes = new KeyedAesCipher();
    String mainKey = KexinUserDao.getMainEncryptKeyRow(this);

    if (StringHelper.isEmpty(mainKey)) {
      CMTracer.info("CloudFirstRestoreOperationActivity", "maybe restore encryptMainKey null");
      return;
    }

    // The key for both decryption and re-encryption is the MD5 digest of the password's MD5
    // digest.
    AppSession.getInstance().publicKey = aes.decryptBase64Text(
        clientInstance.MD5Digest(clientInstance.MD5Digest(password)), mainKey);
    if (AppSession.getInstance().publicKey == null) {
      CMTracer.info("CloudFirstRestoreOperationActivity", "mainKey null");
      return;
    }
    SuperPasswordUtils.saveEncryptedPassword(CloudFirstRestoreOperationActivity.this, password,
        AppSession.getInstance().publicKey);

    // The decrypted public key is encrypted again under the same double digest. It is written back
    // only when the result is non-empty, and the super-password flag is set even when it is not
    // written.
    mainKey = aes.encryptBase64Text(clientInstance.MD5Digest(clientInstance.MD5Digest(password)),
            AppSession.getInstance().publicKey);
    if (!StringHelper.isEmpty(mainKey)) {
      KexinUserDao.updateMainEncryptKey(CloudFirstRestoreOperationActivity.this, mainKey);
    }
    SuperPasswordUtils.setLoginPasswordSuperFlag(true);
  }

  public final void showErrorDialog() {
    MessageDialog errorDialog = new MessageDialog(CloudFirstRestoreOperationActivity.this);
    errorDialog.setTitle(Strings.errorDialogTitle);
    errorDialog.showMessage(Strings.errorDialogMessage);
    // Retry restarts the restore through the service and does nothing if the service is not bound.
    errorDialog.setConfirmButton(Strings.retry, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (coreService == null) return;
            coreService.startRestore(true);
        }
    });
    errorDialog.setCancelButton(Strings.exit, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Databases are closed before the data folder is deleted, then the process is killed.
            DbManager.getInstance().closeDatabases();
            PhoneUtils.deleteFolder(AppPaths.dataRoot);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    });
    // The dialog cannot be dismissed by back or an outside touch, so the user must choose retry or
    // exit.
    errorDialog.setCancelable(false);
    errorDialog.setCanceledOnTouchOutside(false);
    errorDialog.show();
  }
}
