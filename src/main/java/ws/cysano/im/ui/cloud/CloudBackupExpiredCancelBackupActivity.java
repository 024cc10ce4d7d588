/*
 * Lets the user cancel cloud backup for an expired vault and reports the outcome. onCreate binds
 * the views; initData then registers a receiver for two broadcast actions and shows the vault
 * info. onStart builds and binds a CMCoreService connection once and gives the service this
 * activity's handler. Confirming removal calls removeAllCloudPackage, and the resulting
 * ACTION_REMOVE_ALL_CLOUD_PACKAGE broadcast either runs cancelBackup or shows the failure dialog.
 * cancelBackup checks the restore and upload states, clears the space url, derives the session
 * region and starts KeyUploadThread. Message 312 on the handler then shows the success dialog,
 * whose button returns RESULT_OK. onDestroy detaches the handler, unbinds the service and
 * unregisters the receiver.
 */
package ws.cysano.im.ui.cloud;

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
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.backup3.CloudVaultSettings;
import app.config.AppPaths;
import app.config.AppRuntime;
import app.config.FilePaths;
import app.core2.AppSession;
import app.crypto.AesCipher;
import app.database.SettingTableOperation;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.lorrovel.KeyUploadThread;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import resources.StringRes;
import app.storage2.VaultQuota;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.LoginSupport;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudBackupExpiredCancelBackupActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "CloudBackupExpiredCancelBackupActivity";

    public ImageView vaultIcon;
    public TextView vaultNameText;
    public TextView descriptionText;
    public TextView balanceText;
    /**
     * Set in initData; clientInstance is used later by the removal confirm click.
     */
    public Jucore jucore;
    public IClientInstance clientInstance;
    /**
     * Stays null until the first showProgressDialog, which is why dismissProgressDialog checks for
     * null.
     */
    public LoadingDialog progressDialog = null;
    public Intent serviceIntent;
    public CMCoreService.LocalBinder serviceBinder;
    public CMCoreService coreService;
    public ServiceConnection serviceConnection;
    /**
     * Attached to the service in onServiceConnected. Only message 312 is handled: it refreshes the
     * balance, closes the progress dialog, then shows the success dialog.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 312:
                    refreshBalance();
                    dismissProgressDialog();
                    showResultDialog(2);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Both actions read errCode with a default of -1, so a broadcast without the extra counts as
     * failure.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); // get remove package action
            if ("ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE"
                    .equals(action)) {
                int retCode = intent.getIntExtra("errCode", -1); // remove package result
                if (retCode == 0) { // success
                    // The progress dialog stays open; cancelBackup either closes it with a failure
                    // dialog or leaves it for the handler's 312 path.
                    cancelBackup();
                } else { // fail
                    Logger.info(TAG, "remove all cloud package fail");
                    dismissProgressDialog();
                    showResultDialog(1);
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(action)) {
                int retCode = intent.getIntExtra("errCode", -1); // set space url result
                if (retCode == 0) { // success
                    // The service may not be bound yet when this broadcast arrives, so the reset
                    // is skipped in that case.
                    if (coreService != null) {
                        coreService.resetAllState();
                    }
                }
            }
        }
    };

    /*
     * init service connection
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(this, CMCoreService.class);
        Uri data = Uri.parse("CloudOperationClass");
        serviceIntent.setData(data);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Any other binder type leaves coreService null, so the handler is never attached
                // and message 312 cannot reach this screen.
                if (service instanceof CMCoreService.LocalBinder) {
                    serviceBinder = (CMCoreService.LocalBinder) service;
                    // Keeps the first service instance obtained even if the connection fires
                    // again.
                    if (coreService == null) {
                        coreService = serviceBinder.getService();
                    }
                    if (coreService != null) {
                        coreService.setUiHandler(handler);
                    }
                }
            }
        };
    }

    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            // Binds on the application context; unbindCoreService must use the same context, as it
            // does.
            getApplicationContext().bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        // unbindService throws IllegalArgumentException when nothing is bound; onDestroy wraps
        // this call in a catch.
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        registerPackageReceiver();

        showVaultInfo(CloudVaultSettings.getProductId(this));
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter;
        intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");

        // Registered during onCreate and removed in onDestroy.
        PhoneUtils.registerNotExportedReceiver(this, packageReceiver, intentFilter);
    }

    private void bindViews() {
        vaultIcon = (ImageView) findViewById(ResourceIds2.resourceIdVaultIcon);
        vaultNameText = (TextView) findViewById(ResourceIds2.resourceIdVaultName);
        descriptionText = (TextView) findViewById(ResourceIds2.resourceIdVaultSize);
        balanceText = (TextView) findViewById(ResourceIds2.resourceIdVaultBalance);
    }

    private void showVaultInfo(String productId) {
        VaultQuota vaultQuota = new VaultQuota();
        String size = vaultQuota.getVaultSpaceText(this, productId);
        String vaultName = "";
        // The value shown as balance is the days field of the membership expiry.
        long expireTime = vaultQuota.getMembershipExpiry().days;
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            vaultName = getString(StringRes.resourceIdDirectoryLists);
            vaultIcon.setImageResource(ResourceIds.resourceIdVaultBasicIcon);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            vaultName = getString(StringRes.resourceIdCustomPayments);
            vaultIcon.setImageResource(ResourceIds.resourceIdVaultStandardIcon);
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            vaultName = getString(StringRes.resourceIdSecurityLists);
            vaultIcon.setImageResource(ResourceIds.resourceIdVaultPremiumIcon);
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            vaultName = getString(StringRes.resourceIdAccountStrings);
            vaultIcon.setImageResource(ResourceIds.resourceIdVaultSuperIcon);
        }

        vaultNameText.setText(vaultName);
        descriptionText.setText(getString(StringRes.resourceIdFreeFiles, size));
        balanceText.setText(getString(StringRes.resourceIdUnsubscribeStrings, expireTime));
    }

    private void refreshBalance() {
        try {
            // Errors are logged and swallowed so the handler still goes on to dismiss the dialog
            // and show success.
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * 1 shows the failure dialog, whose button only closes it. 2 shows the success dialog, whose
     * button returns RESULT_OK and finishes. Any other value shows nothing, and nothing is shown
     * once the activity is finishing.
     */
    public void showResultDialog(int checkCount) {
        if (!isFinishing()) {
            MessageDialog dialog = new MessageDialog(this);
            if (checkCount == 1) { // fail
                dialog.setTitle(StringRes.resourceIdOnlyPeople);
                dialog.showMessage(StringRes.resourceIdTimeStrings);
                dialog.setExtraButton(StringRes.resourceIdRequestSuccess, null);
                dialog.show();
            } else if (checkCount == 2) { // success
                dialog.setTitle(StringRes.resourceIdCountEmail);
                dialog.showMessage(StringRes.resourceIdsContactsAdd);
                dialog.setExtraButton(StringRes.resourceIdRequestSuccess, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent();
                        // RESULT_OK triggers the 102 branch in CloudBackupExpiredActivity, which
                        // closes that screen as well.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.resourceIdBackButton) {
            finish();
        } else if (id == ResourceIds2.resourceIdRemoveBackupButton) { // cancel backup
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(StringRes.resourceIdAddButton);
            messageDialog.showMessage(StringRes.resourceIdWeaknessStrings);
            messageDialog.setConfirmButton(StringRes.resourceIdFailStrings,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Removal is requested only while the session is idle; otherwise the
                            // failure dialog appears at once, and the dismiss is harmless when no
                            // dialog is showing.
                            if (AppSession.getInstance().idle) {
                                showProgressDialog();
                                // The outcome arrives later through the
                                // ACTION_REMOVE_ALL_CLOUD_PACKAGE broadcast handled by
                                // packageReceiver.
                                clientInstance.removeAllCloudPackage(0L, 20, 0L);
                            } else {
                                dismissProgressDialog();
                                showResultDialog(1);
                            }
                        }
                    }
            );
            messageDialog.setCancelButton(StringRes.resourceIdCancelText, null);
            messageDialog.show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.resourceIdCloudBackupExpiredCancelLayout);
        setTitleText(getString(StringRes.resourceIdExpressionsStrings));
        bindViews();
        initData();
    }

    @Override
    public void onDestroy() {
        // The progress dialog is closed and the handler detached first, so the service stops
        // posting to this activity before the unbind.
        dismissProgressDialog();
        try {
            if (coreService != null) {
                coreService.setUiHandler(null);
            }
            unbindCoreService();
            unregisterReceiver(packageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connection is built and bound once; onDestroy unbinds it.
        if (serviceConnection == null) {
            initServiceConnection();
            bindCoreService();
        }
    }

    public final void showProgressDialog() {
        // Shown until dismissProgressDialog runs from a failure branch or from the handler's 312
        // message.
        progressDialog = new LoadingDialog(CloudBackupExpiredCancelBackupActivity.this);
        progressDialog.show();
    }

    public final void cancelBackup() {
        // The restore state is read from the settings table of the kexin.db file under
        // AppPaths.dbDir.
        int state = SettingTableOperation.getIntSetting(AppPreferences.restoreStateKey, AppPaths.dbDir
                + "kexin.db");
        // Cancelling is allowed only in restore states 0, 6 and 9. Any other state ends with the
        // failure dialog.
        if (state != 0 && state != 6 && state != 9) {
            Logger.info(TAG, "cancel backup? in restore process");
            dismissProgressDialog();
            showResultDialog(1);
            return;
        }

        // Upload state 0, 5 or 7 lets cancelling continue; isBlockingState treats every other
        // value as a backup in progress.
        int backupState = SettingDao.getIntSetting(AppPreferences.uploadStateKey,
                CloudBackupExpiredCancelBackupActivity.this);
        if (isBlockingState(backupState)) { // in backup process
            Logger.info(TAG, "cancel backup? in backup process");
            dismissProgressDialog();
            showResultDialog(1);
            return;
        }

        // Idle is checked again, because the session may have changed between the confirm click
        // and the broadcast.
        if (AppSession.getInstance().idle) {
            SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, "",
                    CloudBackupExpiredCancelBackupActivity.this);
            String account = SettingDao.getStringSetting(AppPreferences.bindedEmailKey,
                    CloudBackupExpiredCancelBackupActivity.this);
            // Takes one dot-separated segment of the stored secure string, indexed by
            // AppRuntime.statusBusy, and decodes it as URL-safe Base64 without wrapping. It
            // decrypts that with KexinApp.keyBytes and stores the MD5Digest of the resulting text
            // as the session region, which KeyUploadThread receives with the bound email. The
            // progress dialog stays open on this path.
            byte keyHead[] = Base64.decode(
                    LoginSupport.readSecureString(CloudBackupExpiredCancelBackupActivity.this)
                            .split("\\.")[AppRuntime.statusBusy], Base64.URL_SAFE | Base64.NO_WRAP);

            AesCipher acipher = new AesCipher();
            byte key[] = acipher.decryptAes(keyHead, KexinApp.keyBytes);
            String aesStr = new String(key);
            AppSession.getInstance().region = Jucore.getInstance().getClientInstance()
                    .MD5Digest(aesStr);
            KeyUploadThread keyThread = new KeyUploadThread(CloudBackupExpiredCancelBackupActivity.this,
                    AppSession.getInstance().region, account);
            keyThread.start();

        } else {
            dismissProgressDialog();
            showResultDialog(1);
        }
    }

    /**
     * For example, 3 returns true and blocks cancelling, while 5 returns false.
     */
    public boolean isBlockingState(int state) {
        if (state == 0
                || state == 5
                || state == 7) {
            return false;
        }
        return true;
    }

    public final void dismissProgressDialog() {
        // The isShowing check makes repeated calls harmless, for example a failure path that runs
        // after the dialog is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
