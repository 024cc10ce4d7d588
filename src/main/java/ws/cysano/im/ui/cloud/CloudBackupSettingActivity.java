/*
 * Shows the user's cloud vault plan and backup options, and sends the plan, refill, delete and
 * toggle buttons to other screens or to stored settings. onCreate finds the views, reads the
 * required productId extra, and fills the plan card and checkboxes from SettingDao. onStart and
 * onStop bind and unbind CMCoreService each time the screen becomes visible, and hand it
 * uiHandler. The delete path decrypts a stored secure string, derives an MD5 region value and
 * starts KeyUploadThread behind a progress dialog, which spaceReceiver or uiHandler later closes.
 * Plan changes come back through onActivityResult or a package-details broadcast, and both redraw
 * the card through showPlanInfo.
 */
package ws.cysano.im.ui.cloud;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.backup3.CloudVaultSettings;
import app.config.AppPaths;
import app.config.AppRuntime;
import app.config.FilePaths;
import app.core2.AppSession;
import app.crypto.AesCipher;
import app.database.SettingTableOperation;
import app.dialog2.MessageDialog;
import app.product.PremiumPlanUtil;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.storage2.AppUtils;
import app.storage2.VaultQuota;
import app.lorrovel.KeyUploadThread;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class CloudBackupSettingActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout refillContainer;
    public ImageView productAvatar;
    public TextView productNameText, productInfoText;
    public Button upgradeButton, changePlanButton, deleteButton;
    public TextView bestValueLabel;
    public CMCheckBox wifiCheckBox, secondBackupCheckBox;
    public LoadingDialog progressDialog;// 进度加载
    /**
     * Request codes for the upgrade and plan screens and for the refill screen; onClick and
     * onActivityResult use the same numbers as literals, so change them in both places together.
     */
    public final int upgradeRequestCode = 101;
    public final int refillRequestCode = 102;
    public String productId;
    /**
     * Rebuilt in each onStart and set to null in onStop, so every start binds with a fresh
     * connection.
     */
    public ServiceConnection serviceConnection;
    public Intent serviceIntent;
    public CMCoreService.LocalBinder serviceBinder;
    /**
     * Set once from the binder and kept after unbinding; onDestroy clears its handler, and
     * spaceReceiver checks it for null before calling onSpaceUrlSet.
     */
    public CMCoreService coreService;
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only what 312 is handled: it closes the loading dialog that the delete flow may have
            // opened and shows the system busy dialog (tag 2); other codes are ignored.
            switch (msg.what) {
                case 312:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    showBusyDialog(2);
                    break;
            }

        }


    };


    private void initViews() {
        productAvatar = (ImageView) this.findViewById(Ids.img_product_avatar);
        productNameText = (TextView) this.findViewById(Ids.text_product_name);
        productInfoText = (TextView) this.findViewById(Ids.text_product_info);
        // Made visible here; hideVaultViews hides it again for an active paid plan, so
        // hideVaultViews must run after this.
        refillLayout = (RelativeLayout) findViewById(Ids.rl_refill);
        refillLayout.setVisibility(View.VISIBLE);
        bestValueLabel = (TextView) this.findViewById(Ids.label_best_value);
        progressDialog = new LoadingDialog(this);

        upgradeButton = (Button) this.findViewById(Ids.button_upgrade);
        changePlanButton = (Button) this.findViewById(Ids.button_change_plan);
        deleteButton = (Button) this.findViewById(Ids.cloud_backup_setting_delete_btn);
        wifiCheckBox = (CMCheckBox) this.findViewById(Ids.cloud_backup_setting_wifi_checkbox);
        secondBackupCheckBox = (CMCheckBox) this.findViewById(Ids.cloud_backup_setting_auto_backup_checkbox);
        refillContainer = (RelativeLayout) findViewById(Ids.ll_refila);
    }

    private void initServiceConnection() {
        serviceIntent = new Intent(this, CMCoreService.class);
        Uri uri = Uri.parse("CloudOperationClass");
        serviceIntent.setData(uri);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Only a CMCoreService.LocalBinder is used; any other binder leaves serviceBinder
                // and coreService unchanged.
                if (iBinder instanceof CMCoreService.LocalBinder) {
                    serviceBinder = (CMCoreService.LocalBinder) iBinder;
                    // Keeps the first service instance across rebinds, but reattaches uiHandler on
                    // every connection.
                    if (coreService == null) {
                        coreService = serviceBinder.getService();
                    }

                    if (coreService != null) {
                        coreService.setUiHandler(uiHandler);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
    }

    private void unbindCoreService() {
        // Skipped when onStop has already cleared the connection, which is the usual case by the
        // time onDestroy runs.
        if (serviceConnection != null)
            getApplicationContext().unbindService(serviceConnection);
    }

    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Picks the label and icon by the id's suffix, tested in order; e.g. an id ending in
     * CM_AND_IAP_STANDARD_VAULT gives text_advanced and advanced_icon. An id matching none of the
     * first three suffixes still takes the super branch while PremiumPlanUtil.isPaidPlanActive()
     * is true; otherwise the name is empty and the icon is unchanged.
     */
    private void showPlanInfo(String productId) {
        String describe = "";
        String spaceText;

        //真实有效期数据
        VaultQuota mGetPrivateUserStatusInfo = new VaultQuota();
        spaceText = mGetPrivateUserStatusInfo.getVaultSpaceText(this, productId);
        // Days of membership left, shown in the second summary line.
        long newDate = mGetPrivateUserStatusInfo.getMembershipExpiry().days;

        //基础卡保险库
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            describe = getString(Strings.text_basic);
            productAvatar.setImageResource(Drawables.basic_icon);
        }

        //高级卡保险库
        else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            describe = getString(Strings.text_advanced);
            productAvatar.setImageResource(Drawables.advanced_icon);
        }

        //白金卡保险库
        else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            bestValueLabel.setVisibility(View.VISIBLE);
            describe = getString(Strings.text_premium);
            productAvatar.setImageResource(Drawables.premium_icon);
        }

        //终身计划
        else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT") || PremiumPlanUtil.isPaidPlanActive()) {
            bestValueLabel.setVisibility(View.VISIBLE);
            describe = getString(Strings.text_super);
            productAvatar.setImageResource(Drawables.super_icon);
            //终身卡保险库
            changePlanButton.setBackgroundResource(Drawables.btn_button_oval_grey);
            changePlanButton.setClickable(false);
        }

        String countInfo = this.getString(Strings.my_vault_info_summary_1, spaceText);
        String timeInfo = getString(Strings.my_vault_info_summary_2, newDate);

        // Two lines: summary_1 formatted with the space text, then summary_2 formatted with the
        // day count.
        String moreInfo = countInfo + "\n" + timeInfo;
        productNameText.setText(describe);
        productInfoText.setText(moreInfo);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void finishActivity() {
        finish();
    }

    private void loadProductAndInit() {
        // Get Plan ID
        productId = getIntent().getStringExtra("productId");

        // Without a productId the screen closes at once, and the plan card and checkboxes are
        // never filled.
        if (StringHelper.isEmpty(productId)) {

            finish();
            return;
        }

        // UI initialization
        showPlanInfo(productId);
        restoreCheckBoxStates();
        // Runs after initViews has made refillLayout visible, so with a paid plan both refill
        // views end up hidden.
        hideVaultViews();
    }

    public RelativeLayout refillLayout;

    /**
     * The second-backup flag is turned on only when the user confirms; cancelling leaves both the
     * checkbox and the setting off.
     */
    public final void showEnableBackupDialog() {
        MessageDialog m = new MessageDialog(this);
        m.setTitle(Strings.content_hint);
        m.showMessage(Strings.cloud_backup_setting_second_backup);
        m.setConfirmButton(Strings.yes_str, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                secondBackupCheckBox.setChecked(true); // 开启二次备份
                SettingDao.saveBooleanSetting(AppPreferences.secondBackupKey, true, CloudBackupSettingActivity.this);
            }
        });
        m.setCancelButton(Strings.cancel_str, null);
        m.show();
    }

    private void registerSpaceReceiver() {
        // Listens for the space-URL result of the delete flow and for refreshed package details;
        // called from both onCreate and onResume.
        IntentFilter f = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
        f.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        PhoneUtils.registerNotExportedReceiver(this, spaceReceiver, f);
    }

    /**
     * True for any status other than 0, 5, 6 and 7; e.g. 3 gives true and 6 gives false.
     */
    public boolean isNotFreeStatus(int oldFreeStatus) {
        return oldFreeStatus != 0 && oldFreeStatus != 5 && oldFreeStatus != 7 && 6 != oldFreeStatus;
    }

    public final void showConfirmDialog() {
        MessageDialog m = new MessageDialog(this);
        m.setTitle(Strings.content_hint);
        m.showMessage(Strings.cloud_detail_delete_message);
        // The button labelled yes_str is set as the cancel button and carries the delete action;
        // the confirm button is labelled cancel_str and only closes the dialog.
        m.setCancelButton(Strings.yes_str, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Proceeds only while the session is idle; otherwise the data-being-processed
                // dialog (tag 1) is shown instead.
                if (AppSession.getInstance().isIdle) {
                    // Clears the stored cloud space URL before the key upload starts.
                    SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, "", CloudBackupSettingActivity.this);
                    String email = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, CloudBackupSettingActivity.this);

                    String secureText = LoginSupport.readSecureString(CloudBackupSettingActivity.this);
                    // The secure string is split on dots; the part at index AppRuntime.statusBusy
                    // is decoded as URL-safe Base64 without line wraps and then AES-decrypted with
                    // KexinApp.keyBytes.
                    String[] secureParts = secureText.split("\\.");
                    byte cipherBytes[] = Base64.decode(secureParts[AppRuntime.statusBusy], Base64.URL_SAFE | Base64.NO_WRAP);
                    AesCipher aes = new AesCipher();
                    byte secretBuf[] = aes.decryptAes(cipherBytes, KexinApp.keyBytes);
                    String mKey = new String(secretBuf);


                    // The decrypted text is hashed with the client's MD5Digest and stored in the
                    // session's region field, which KeyUploadThread then receives together with
                    // the bound email.
                    AppSession.getInstance().region = Jucore.getInstance().getClientInstance().MD5Digest(mKey);

                    final KeyUploadThread thread = new KeyUploadThread(CloudBackupSettingActivity.this, AppSession.getInstance().region, email);
                    thread.start();
                    // The progress dialog stays up until spaceReceiver gets SET_SPACEURL or
                    // uiHandler gets 312.
                    showProgressDialog();
                } else {
                    showBusyDialog(1);
                }
            }
        });
        m.setConfirmButton(Strings.cancel_str, null);
        m.show();
    }

    /**
     * Tag 1 shows data being processed and tag 2 shows system busy; any other tag builds a dialog
     * but shows nothing. Nothing is done while the activity is finishing.
     */
    public void showBusyDialog(int tag) {
        if (!this.isFinishing()) {
            MessageDialog dialog = new MessageDialog(this);
            if (tag == 1) {
                dialog.setTitle(Strings.data_is_being_processed_title);
                dialog.showMessage(Strings.data_is_being_processed_content);

                dialog.setExtraButton(Strings.yes_str, null);
                dialog.show();
            } else if (tag == 2) {
                dialog.setTitle(Strings.system_busy_title);
                dialog.showMessage(Strings.system_busy_content);
                dialog.setExtraButton(Strings.yes_str, null);
                dialog.show();
            }

        }
    }

    public final void showInfoDialog() {
        MessageDialog m = new MessageDialog(this);
        m.setTitle(Strings.content_hint);
        m.showMessage(Strings.cloud_backup_setting_dialog_content);
        m.setExtraButton(Strings.yes_str, null);
        m.show();
    }


    public BroadcastReceiver spaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The literal is on the left, so a null action does not throw in this test.
            if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                dismissProgressDialog();
                // errCode defaults to -1 when absent, so only an explicit 0 counts as success; the
                // service is notified and a restore alert shown only if coreService was obtained.
                int result = intent.getIntExtra("errCode", -1);
                if (0 == result && coreService != null) {
                    coreService.onSpaceUrlSet();
                    AppUtils.showRestoreAlert(CloudBackupSettingActivity.this);
                }
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // Rereads the plan from CloudVaultSettings and redraws the card; the productId
                    // field keeps its old value, so intents built later in onClick still carry it.
                    String newProductId = CloudVaultSettings.getProductId(CloudBackupSettingActivity.this);
                    showPlanInfo(newProductId);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Upgrade and change-plan (101) and refill (102) are handled alike: with RESULT_OK and a
        // productId extra, the field is replaced and the card redrawn; a cancel or a missing extra
        // keeps the current plan.
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getStringExtra("productId") != null) {
                        productId = data.getStringExtra("productId");
                        showPlanInfo(productId);
                    }
                }
                break;
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getStringExtra("productId") != null) {
                        productId = data.getStringExtra("productId");
                        showPlanInfo(productId);
                    }
                }
                break;

        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == Ids.rl_refill) {
                Intent intent = new Intent(this, CloudPackageRefillUpgradeActivity.class);
                intent.putExtra("productId", productId);
                startActivityForResult(intent, 102);
        } else if (id == Ids.say_hi_back_btn) {
            finishActivity();
        } else if (id == Ids.button_upgrade) {
            // Upgrade passes the same id under two keys, productId and cloud_upgrade_productId.
            Intent intent = new Intent(this, CloudPackageRefillUpgradeNewActivity.class);
            intent.putExtra("productId", productId);
            intent.putExtra("cloud_upgrade_productId", productId);
            startActivityForResult(intent, 101);
        }
        else if (id == Ids.button_change_plan) {
            Intent intent = new Intent(this, CloudPlanSubscribeActivity.class);
            intent.putExtra("productId", productId);
            startActivityForResult(intent, 101);
        }
        else if (id == Ids.cloud_backup_setting_delete_btn) {
            // Reads the old free status directly from kexin.db in the app's database directory,
            // unlike the SettingDao reads elsewhere.
            int oldFreeStatus = SettingTableOperation.getIntSetting(AppPreferences.oldFreeStatusKey, AppPaths.databaseDir + "kexin.db");

            // Delete is offered only when the old status is 0, 6, 8 or 9 and isNotFreeStatus
            // rejects the current status (0, 5, 6 or 7); e.g. old 6 and now 5 opens the dialog,
            // while old 6 and now 3 does nothing and shows no message.
            if (oldFreeStatus == 0
                    || oldFreeStatus == 6
                    || oldFreeStatus == 9
                    || 8 == oldFreeStatus) {

                int nowFreeStatus = SettingDao.getIntSetting(AppPreferences.freeStatusKey, this);
                if (!isNotFreeStatus(nowFreeStatus)) {
                    showConfirmDialog();
                }
            }

        } else if (id == Ids.cloud_backup_setting_wifi_checkbox) {
            // Toggles from the stored value rather than the checkbox: both the box and the setting
            // become !notFlag, and switching on also shows the info dialog.
            boolean notFlag = SettingDao.isSettingTrue(AppPreferences.wifiBackupKey, CloudBackupSettingActivity.this);
            wifiCheckBox.setChecked(!notFlag);
            if (notFlag) {
                SettingDao.saveBooleanSetting(AppPreferences.wifiBackupKey, !notFlag, CloudBackupSettingActivity.this);
            } else {
                SettingDao.saveBooleanSetting(AppPreferences.wifiBackupKey, !notFlag, CloudBackupSettingActivity.this);
                showInfoDialog();
            }
        } else if (id == Ids.cloud_backup_setting_auto_backup_checkbox) {
            // Turning second backup off takes effect at once; turning it on goes through
            // showEnableBackupDialog, which saves only when the user picks yes.
            boolean onFlag = SettingDao.isSettingTrue(AppPreferences.secondBackupKey, CloudBackupSettingActivity.this);
            if (onFlag) {
                secondBackupCheckBox.setChecked(!onFlag);
                SettingDao.saveBooleanSetting(AppPreferences.secondBackupKey, !onFlag, CloudBackupSettingActivity.this);
            } else {
                showEnableBackupDialog();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back navigation goes through finishActivity, the same as the back button.
        addBackCallback(() -> finishActivity());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.activity_cloud_backup_setting);
        setTitleText(getString(Strings.cloud_manager_cloud_backup_setting_title));
        initViews();
        loadProductAndInit();
        registerSpaceReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Failures in cleanup are only logged; the handler is cleared first so the service no
        // longer holds this activity's handler.
        try {
            if (coreService != null) {
                coreService.setUiHandler(null);
            }
            unbindCoreService();
            unregisterReceiver(spaceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerSpaceReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh connection is built on every start because onStop sets it to null after
        // unbinding.
        initServiceConnection();
        bindCoreService();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindCoreService();
        // Setting it to null makes the unbind in onDestroy a no-op after a normal stop.
        serviceConnection = null;
    }

    /**
     * Syncs both checkboxes from SettingDao on load; onClick later reads the same keys, not the
     * checkbox state.
     */
    public final void restoreCheckBoxStates() {
        boolean notFlag = SettingDao.isSettingTrue(AppPreferences.wifiBackupKey, CloudBackupSettingActivity.this);
        wifiCheckBox.setChecked(notFlag);
        boolean onFlag = SettingDao.isSettingTrue(AppPreferences.secondBackupKey, CloudBackupSettingActivity.this);
        secondBackupCheckBox.setChecked(onFlag);
    }

    public final void hideVaultViews() {
        // Hides both refill areas while a paid plan is active.
        if (PremiumPlanUtil.isPaidPlanActive()) {
            refillContainer.setVisibility(View.GONE);
            refillLayout.setVisibility(View.GONE);
        }
    }


}
