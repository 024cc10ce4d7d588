/*
 * Shows a cloud-storage guide whose button text depends on whether a passcode is enabled. It
 * either sends the user to set a master password or to a backup or purchase flow. It is gated by a
 * stored once-per-login flag unless the caller passes the everyShow extra. In backup mode it reads
 * the bound email, cloud URL and key name from settings. If the URL and key are both present it
 * goes straight to CloudOperationChooseActivity, or to the purchase screen when no product id
 * exists. Otherwise it parses the stored secure key while showing a loading dialog, and the
 * handler's message 601 does the same routing afterwards.
 */
package ws.cysano.im.ui.guide_page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.guide2.GuideKeys;
import app.guide2.GuideManager;

import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import app.analytics.Analytics2;
import app.cloud.CloudKeyParser;
import app.config.FilePaths;
import app.core2.AppSession;
import app.backup3.CloudVaultSettings;

import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class GuidePageCloudStorageActivity extends BaseActivity implements View.OnClickListener{

    public TextView closeButton; // 关闭按钮
    public TextView descriptionText;
    public Button actionButton;

    /**
     * Comes from the everyShow extra; when true, the screen ignores the stored once-per-login flag
     * and never clears it.
     */
    public boolean showEveryTime;

    /**
     * Request code for CloudPlanSubscribeActivity; onActivityResult only reacts to results
     * carrying this code.
     */
    public final int buyRequestCode = 101;
    public LoadingDialog loadingDialog;
    public boolean cloudEnabled;

    public static String LOG_TAG = "GuidePageCloudStorageActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set when the base class reports the app is not initialized,
        // so the view fields stay null.
        if(!super.isAppInitialized())return;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.guidePageCloudStorage);

        initState();
        initViews();
    }

    private void initState() {
        showEveryTime = getIntent().getBooleanExtra("everyShow", false);
        cloudEnabled = AppSession.getInstance().isPasscodeEnabled();
        // The screen closes unless the stored flag is true or the caller forced it with everyShow.
        // finish() only schedules the close, so initViews still runs afterwards.
        if(!SettingDao.isSettingTrue(GuideKeys.guideCloudStorageEveryLoginShowKey, this)
                && !showEveryTime) {
            finish();
        }

        loadingDialog = new LoadingDialog(this);
    }

    private void showDialog() {
        // Both guards skip the call once the activity is finishing, and avoid showing twice or
        // dismissing a dialog that is not showing.
        if(loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    private void dismissDialog() {
        if(loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    private void initViews() {
        closeButton = (TextView) findViewById(ViewIds.cloudGuideCloseBtn);
        closeButton.setOnClickListener(this);
        descriptionText = (TextView) findViewById(ViewIds.cloudGuideDescText);
        actionButton = (Button) findViewById(ViewIds.cloudGuideActionBtn);
        actionButton.setOnClickListener(this);

        // With a passcode enabled the description is hidden and the button offers backup; without
        // one, the button leads to master-password setup.
        if(cloudEnabled) {
            descriptionText.setVisibility(View.GONE);
            actionButton.setText(StringIds.cloudGuideBackupNow);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            actionButton.setText(StringIds.cloudGuideSetUpMasterPassword);
        }
    }

    public final String getProductId() {
        return CloudVaultSettings.getProductId(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a purchase succeeds, a non-empty product id confirms the plan, and the user moves
        // on to the cloud operation chooser. An empty id leaves this screen open.
        if(requestCode == buyRequestCode && resultCode == Activity.RESULT_OK){
            String productId = getProductId();
            if(!StringHelper.isEmpty(productId)) {
                Analytics2.trackEvent(this, "Cloud Storage", "buy_ok_cloud_storage_" + productId, null, 0);

                Intent intent = new Intent(this, CloudOperationChooseActivity.class);
                intent.putExtra("productId", productId);
                startActivity(intent);
                finish();
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case ViewIds.cloudGuideCloseBtn:
                SoftKeyboardUtil.hideKeyboard(this);
                // In the once-per-login mode, closing clears the stored flag so initState finishes
                // the screen on later launches.
                if(!showEveryTime){
                    SettingDao.saveBooleanSetting(GuideKeys.guideCloudStorageEveryLoginShowKey, false, this);
                }
                Analytics2.trackEvent(this, "Guide Page Cloud Storage", "close btn", null, 0);
                finish();
                break;

            case ViewIds.cloudGuideActionBtn:
                if(!showEveryTime){
                    SettingDao.saveBooleanSetting(GuideKeys.guideCloudStorageEveryLoginShowKey, false, this);
                }
                if(cloudEnabled) {
                    Analytics2.trackEvent(this, "Guide Page Cloud Storage", "backup now btn", null, 0);
                    GuideManager.markCloudStorageGuideShown();
                    String bindEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
                    String cloudSpaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, this);
                    // Writes the stored key name into the static FilePaths.tempFolder, which the
                    // emptiness check below reads and other code can share.
                    FilePaths.tempFolder = SettingDao.getStringSetting(FilePaths.cloudEncryptKeyName, this);

                    // Both the cloud URL and the key name must be non-empty to skip key parsing;
                    // if either is missing, the stored secure key is parsed instead.
                    if (!StringHelper.isEmpty(cloudSpaceUrl) && !StringHelper.isEmpty(FilePaths.tempFolder)) {
                        FilePaths.cloudUser = bindEmail;
                        FilePaths.cloudSpaceUrl = cloudSpaceUrl;
                        String productId = getProductId();
                        if (!StringHelper.isEmpty(productId)) {
                            Intent intent = new Intent(this, CloudOperationChooseActivity.class);
                            intent.putExtra("productId", productId);
                            startActivity(intent);
                        } else {
                            Analytics2.trackEvent(this, "Cloud Storage", "enter_buy_cloud_storage_view", null, 0);
                            Intent googleStoreIntent = new Intent(this, CloudPlanSubscribeActivity.class);
                            startActivityForResult(googleStoreIntent, buyRequestCode);
                        }
                        finish();
                    } else {
                        String secureCloudKey = LoginSupport.readSecureString(this);
                        // With no stored secure key, an error dialog is shown instead of parsing.
                        if(secureCloudKey == null) {
                            DialogUtils.showSuperPasswordErrorDialog(16, this, null);
                        } else {
                            // The loading dialog stays up until handleCloudKey returns false or
                            // the handler receives message 601.
                            showDialog();
                            // The parser is given this activity's handler, which is how message
                            // 601 below can reach this screen.
                            CloudKeyParser keyParser = new CloudKeyParser(this, handler, bindEmail);
                            boolean notnull = keyParser.handleCloudKey(secureCloudKey);
                            if (!notnull) {
                                dismissDialog();
                                CMTracer.info(LOG_TAG, "random key null . dialog again .Let user set again");
                                DialogUtils.showSuperPasswordErrorDialog(16, this, null);
                            }
                        }
                    }
                }else {
                    Analytics2.trackEvent(this, "Guide Page Cloud Storage", "set up master password btn", null, 0);
                    Intent intent = new Intent(this, SetSuperPasswordAlertActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            default:break;

        }
    }

    /**
     * Created as a field while the activity is being constructed, so it binds to the main looper
     * and handleMessage runs on the UI thread.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Message 601 dismisses the loading dialog shown before key parsing, then routes
                // like the action button. A known product id opens the chooser and closes this
                // screen; otherwise the purchase screen is opened for a result.
                case 601:
                    dismissDialog();
                    String productId = getProductId();
                    if(!StringHelper.isEmpty(productId)) {
                        Intent intent = new Intent(GuidePageCloudStorageActivity.this, CloudOperationChooseActivity.class);
                        intent.putExtra("productId", productId);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(GuidePageCloudStorageActivity.this, CloudPlanSubscribeActivity.class);
                        startActivityForResult(intent, buyRequestCode);
                    }
                    break;

                default:
                    break;
            }
        };
    };

}
