/*
 * Shows one feature-detail page of the premium offer, chosen by the "child_index" extra (2 to 6).
 * It either sends the user to set up that feature or starts a subscription purchase for the cloud
 * premium product. For the cloud feature it also brings up the encrypted cloud store. It works out
 * a cloud key from saved settings, the secure store or a super-password broadcast, writes it into
 * the static FilePaths fields, and opens CloudOperationChooseActivity through uiHandler message
 * 601. uiHandler is published to CommonRestCallback while the screen is resumed. cloudReceiver
 * handles the broadcasts that arrive from server calls.
 */
package ws.cysano.im.ui.others.advancedversion.cloud;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.billing.BillingViewModel;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.core2.AppSession;

import app.dialog2.TitleBarHelper;

import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.TelviVexUtil;
import app.util.LoginSupport;
import app.util.StringHelper;
import app.util.ToastUtil;

import app.analytics.Analytics;
import app.alerts.ConfigManager;
import app.backup3.CloudVaultSettings;
import app.billing3.PurchaseHelper;
import app.cloud.CloudKeyParser;
import app.config.FilePaths;
import app.crypto2.Md5Hasher;
import app.guide2.GuideManager;
import app.permission.PermissionManager;
import app.product.PremiumPlanUtil;
import app.superpassword.SuperPasswordUtils;

import product.ProductDetails;

import callback.ConfirmCallback;

import ws.cysano.im.R;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.guide_page.GuidePageCloudStorageActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

/**
 * Activity behind each premium feature page; the panel, title, analytics tags and setup target all
 * branch on childIndex.
 */
public class AdvancedVersionCloudChildAllActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Selects the feature panel: 2 cloud, 3 discreet, 4 notification, 5 decoy, 6 call; the intent
     * default of 1 matches none of these branches.
     */
    public int childIndex;

    public LinearLayout featureMainLayout;
    public LinearLayout featureSecondLayout;
    public LinearLayout featureThirdLayout;
    public LinearLayout featureFourthLayout;
    public LinearLayout featureFifthLayout;
    public LinearLayout cardStatusLayout;
    public RelativeLayout cloudLayout;
    public RelativeLayout callLayout;
    public RelativeLayout decoyLayout;
    public RelativeLayout discreetLayout;
    public RelativeLayout notifLayout;
    public LinearLayout tabLayoutBasic;
    public LinearLayout tabLayoutCloud;
    public LinearLayout tabLayoutDiscreet;
    public LinearLayout tabLayoutNotif;
    public LinearLayout tabLayoutDecoy;
    public LinearLayout tabLayoutCall;
    /**
     * Holds the result of PremiumPlanUtil.isPaidPlanActive(); when true the buy button opens
     * feature setup and no price is loaded, otherwise it starts a purchase.
     */
    public boolean isFreeAccount;
    /**
     * Bound email read from AppPreferences.bindedEmailKey in startCloudBackup; passed to
     * CloudKeyParser and copied into FilePaths.cloudUser.
     */
    public String cloudKeyString;
    /**
     * Set from the AppPreferences.hasSuperPasswordKey setting in startCloudBackup and checked
     * there before the cloud guide is skipped.
     */
    public boolean hasPermission;

    public TextView priceText;

    /**
     * Billing state used by loadCallback to look up product details for productId.
     */
    public BillingViewModel cloudViewModel;
    public BillingClientLifecycle billingLifecycle;
    public String productId;
    public View toolbarView;
    public LinearLayout buyButton;
    public LinearLayout loadingView;

    /**
     * Dialog type codes passed to DialogUtils.showSuperPasswordErrorDialog, chosen by remaining
     * tries or by the remaining lockout time.
     */
    public final int codeLoginTriesLimit = 7;
    public final int codeLoginTriesRetry = 8;
    public final int codeLeftHoursLimit = 9;

    /**
     * Handles three server-result broadcasts registered in registerCloudReceiver: package details,
     * space URL set, and super password verification.
     */
    public BroadcastReceiver cloudReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the session reports idle and dialogs are enabled, so
            // no result is acted on in other states.
            if (!AppSession.getInstance().isIdle) {
                return;
            }
            if (!isDialogEnabled()) {
                return;
            }
            if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(intent.getAction())) {
                dismissDialog();
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                // errCode defaults to -1 when the extra is absent, so only an explicit 0
                // continues.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    if (AppSession.getInstance().encryptedKey != null) {
                        LoginSupport.writeSecureString(AdvancedVersionCloudChildAllActivity.this, AppSession.getInstance().signature);

                        Message msg = uiHandler.obtainMessage();
                        msg.what = 601;
                        msg.obj = AppSession.getInstance().encryptedKey;
                        // The key is stored as URL-safe Base64 without line breaks, both in
                        // FilePaths.tempFolder and in settings; startCloudBackup later reads it
                        // back from the same setting to skip re-deriving the key.
                        FilePaths.tempFolder = Base64.encodeToString(AppSession.getInstance().encryptedKey, Base64.NO_WRAP | Base64.URL_SAFE);
                        SettingDao.saveSetting(FilePaths.cloudEncryptKeyName, FilePaths.tempFolder, AdvancedVersionCloudChildAllActivity.this);
                        CMTracer.info("CloudKeyAccessManager", "获取cloud aes key");
                        // FilePaths.cacheFolder is the URL-safe Base64 of the key's MD5 digest, so
                        // it is set from the key itself.
                        Md5Hasher md5Hasher = new Md5Hasher();
                        byte[] md5bytes = md5Hasher.md5(AppSession.getInstance().encryptedKey);
                        FilePaths.cacheFolder = Base64.encodeToString(md5bytes, Base64.NO_WRAP | Base64.URL_SAFE);
                        // All FilePaths fields are filled before message 601 is sent, so
                        // CloudOperationChooseActivity started from the handler finds them set.
                        FilePaths.cloudUser = cloudKeyString;
                        FilePaths.cloudSecret = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, AdvancedVersionCloudChildAllActivity.this);
                        uiHandler.sendMessage(msg);
                    }
                }
            } else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                Bundle bundle = new Bundle();
                int errCode = intent.getIntExtra("errCode", -1);
                // The errCode switch handles 0 (success), 80853 (tries left) and 80866 (lockout
                // time); any other code, including the -1 default, falls through with no action.
                switch (errCode) {
                    case 0:
                        showDialog();
                        String cookie = intent.getStringExtra("extra_cookie");
                        LoginSupport.writeSecureString(context, cookie);
                        AppSession.getInstance().signature = cookie;
                        // split takes a regular expression, so the dot is escaped to split the
                        // cookie on literal '.' characters.
                        String[] tags = cookie.split("\\.");
                        AppSession.getInstance().tags = tags;
                        String cloudInterface = intent.getStringExtra("extra_user_space_url");
                        if (cloudInterface != null) {
                            SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, cloudInterface, context);
                        }
                        // The space URL is saved before the parser runs, and the parser gets
                        // uiHandler so its results come back as handler messages.
                        CloudKeyParser cloudKeyParser = new CloudKeyParser(AdvancedVersionCloudChildAllActivity.this, uiHandler, cloudKeyString);
                        cloudKeyParser.handleCloudKey(cookie);
                        break;
                    case 80853:
                        int superPasswordLoginLeftTimes = intent.getIntExtra("extra_left_time", -1);
                        bundle.putInt("superpasswordTryLoginleftTimes", superPasswordLoginLeftTimes);
                        // With 3 or more tries left dialog type 7 is shown, with 1 or 2 type 8; 0
                        // or the -1 default shows nothing.
                        if (superPasswordLoginLeftTimes >= 3) {
                            DialogUtils.showSuperPasswordErrorDialog(codeLoginTriesLimit, AdvancedVersionCloudChildAllActivity.this, bundle);
                        } else if (superPasswordLoginLeftTimes >= 1) {
                            DialogUtils.showSuperPasswordErrorDialog(codeLoginTriesRetry, AdvancedVersionCloudChildAllActivity.this, bundle);
                        }
                        break;
                    case 80866:
                        int limitSec = intent.getIntExtra("extra_left_hour", -1);
                        // The value is divided by 3600 and rounded up to whole hours, e.g. 5400
                        // gives 1.5, then 2; 3600 gives exactly 1.
                        int limitHour = (int) Math.ceil(limitSec / 3600.0);
                        bundle.putInt("leftSuperpasswordLoginHours", limitHour);
                        DialogUtils.showSuperPasswordErrorDialog(codeLeftHoursLimit, AdvancedVersionCloudChildAllActivity.this, bundle);
                        break;
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity; it
     * receives cloud results from this class, from CloudKeyParser and, while resumed, through
     * CommonRestCallback.
     */
    public Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Success path: close the progress dialog and open the cloud operations screen,
                // passing the currency code as "productId"; an empty code only logs.
                case 601:
                    dismissDialog();
                    String currencyCode = PremiumPlanUtil.getCurrencyCode(AdvancedVersionCloudChildAllActivity.this);
                    if (!StringHelper.isEmpty(currencyCode)) {
                        Intent intent = new Intent(AdvancedVersionCloudChildAllActivity.this, CloudOperationChooseActivity.class);
                        intent.putExtra("productId", currencyCode);
                        startActivity(intent);
                    } else {
                        CMTracer.info("NewPremiumChildActivity", "download null");
                    }
                    break;
                case 602:
                    ToastUtil.showToast(AdvancedVersionCloudChildAllActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                // Closes the progress dialog; only arg1 102 shows a confirm dialog whose confirm
                // button finishes this activity.
                case 21000:
                    dismissDialog();
                    if (102 == msg.arg1) {
                        DialogUtils.showConfirmDialog(AdvancedVersionCloudChildAllActivity.this, new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                AdvancedVersionCloudChildAllActivity.this.finish();
                            }
                        });
                    }
                    break;
            }
        }
    };
    /**
     * Set once loadCallback has found product details and shown their price.
     */
    public boolean hasLoadedPrice = false;
    /**
     * Counts initCloudService calls; with a start of 1 and a post-increment check of "> 3", calls
     * 1, 2 and 3 run and the fourth returns at once.
     */
    public int initRetryCount = 1;

    /**
     * Registers cloudReceiver for the three actions it handles; onDestroy unregisters it.
     */
    private void registerCloudReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        safeRegisterReceiver(cloudReceiver, intentFilter);
    }

    /**
     * Must run before initFields, because trackViewAndShow there makes these panel layouts
     * visible.
     */
    private void initViews() {
        toolbarView = findViewById(R.id.premium_child_toolbar);
        adjustStatusBarPadding();

        cloudLayout = findViewById(R.id.layout_cloud);
        callLayout = findViewById(R.id.layout_call);
        decoyLayout = findViewById(R.id.layout_decoy);
        discreetLayout = findViewById(R.id.layout_discreet);
        notifLayout = findViewById(R.id.layout_notif);

        buyButton = findViewById(R.id.buy_button);
        buyButton.setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
    }

    /**
     * Starts or retries the price query; loadCallback calls back in here on failure, so the retry
     * limit ends the loop.
     */
    private void initCloudService() {
        if (initRetryCount++ > 3) {
            return;
        }
        loadingView = findViewById(R.id.loading_view);
        loadingView.setVisibility(View.GONE);
        cloudViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        productId = ConfigManager.getInstance().getCloudPremiumPid();

        // loadCallback gets the load result for productId from PurchaseHelper.
        PurchaseHelper.observePurchase(this, productId, loadCallback, cloudViewModel, billingLifecycle);
    }

    /**
     * On success with matching details, shows the price and removes this activity's observers from
     * productQueryResults so no further results are handled; otherwise it retries through
     * initCloudService.
     */
    public Observer<Boolean> loadCallback = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean success) {
            if (success) {
                // Details are looked up by the lower-cased product id.
                ProductDetails productDetails = cloudViewModel.findProductDetails(productId.toLowerCase());
                if (productDetails != null) {
                    hasLoadedPrice = true;
                    showStoragePrice(productDetails.getPrice());
                    CMTracer.info("NewPremiumChildActivity", "p = " + productDetails.getProductId() + " " + productDetails.getPrice());
                    loadingView.setVisibility(View.GONE);
                    billingLifecycle.productQueryResults.removeObservers(AdvancedVersionCloudChildAllActivity.this);
                } else {
                    initCloudService();
                }
            } else {
                initCloudService();
            }
        }
    };

    /**
     * Replaces the placeholder set in initFields with "<price>/<description>" using package
     * description 1, and sets the free-tier label.
     */
    private void showStoragePrice(String price) {
        priceText.setVisibility(View.VISIBLE);
        String packageDescription = PremiumPlanUtil.getPackageDescription(1);
        priceText.setText(getString(R.string.NewPremiumActivity_text_storage_unit, price + "/" + packageDescription));

        TextView freeText = findViewById(R.id.cloud_cloud_backup_view_iv_free);
        freeText.setText(R.string.cloud_backup_text_free);
    }

    /**
     * Reapplies the same blue status bar colour as onCreate after the base class adjusts the
     * content view.
     */
    @Override
    public void adjustContentView() {
        super.adjustContentView();
        int statusBarColor = Color.rgb(0x03, 0x7D, 0xFF);
        setWindowStatusBar(statusBarColor, false);
    }

    /**
     * Finds the line_layout inside the panel for childIndex 2 to 6, shows it only when
     * isFreeAccount is false, and fills its red_point text through PhoneUtils.setTermsText.
     */
    private void updateRedDot() {
        LinearLayout lineLayout = null;
        if (2 == childIndex) {
            lineLayout = cloudLayout.findViewById(R.id.line_layout);
        } else if (3 == childIndex) {
            lineLayout = discreetLayout.findViewById(R.id.line_layout);
        } else if (4 == childIndex) {
            lineLayout = notifLayout.findViewById(R.id.line_layout);
        } else if (5 == childIndex) {
            lineLayout = decoyLayout.findViewById(R.id.line_layout);
        } else if (6 == childIndex) {
            lineLayout = callLayout.findViewById(R.id.line_layout);
        }

        if (isFreeAccount) {
            lineLayout.setVisibility(View.GONE);
        } else {
            lineLayout.setVisibility(View.VISIBLE);
        }

        TextView redPoint = lineLayout.findViewById(R.id.red_point);
        PhoneUtils.setTermsText(redPoint, this);
    }

    /**
     * Reads the page index and plan state, sets up the matching panel, then shows the price line
     * only when isFreeAccount is false.
     */
    private void initFields() {
        childIndex = getIntent().getIntExtra("child_index", 1);
        isFreeAccount = PremiumPlanUtil.isPaidPlanActive();

        trackViewAndShow();

        priceText = findViewById(R.id.premium_call_user_iv_status);
        // Before the real price loads, the price line shows package description 2 as its text.
        if (isFreeAccount) {
            priceText.setVisibility(View.GONE);
        } else {
            priceText.setVisibility(View.VISIBLE);
            String packageDescription = PremiumPlanUtil.getPackageDescription(2);
            priceText.setText(getString(R.string.NewPremiumActivity_text_storage_unit, packageDescription));
        }
    }

    /**
     * Called only for the cloud page (childIndex 2); binds the feature cards and the tab strip.
     */
    public final void initTabViews() {
        featureMainLayout = findViewById(R.id.layout_all_child_main_feature);
        TextView mainText = featureMainLayout.findViewById(R.id.all_child_feature_title);
        mainText.setText(R.string.NewPremiumChildActivity_text_folder_files);

        featureSecondLayout = findViewById(R.id.layout_all_child_feature_second);
        featureThirdLayout = findViewById(R.id.layout_all_child_feature_third);
        featureFourthLayout = findViewById(R.id.layout_all_child_feature_fourth);
        featureFifthLayout = findViewById(R.id.layout_all_child_feature_fifth);
        cardStatusLayout = findViewById(R.id.layout_all_child_card_status);
        bindCardTexts();

        tabLayoutBasic = findViewById(R.id.layout_basic_child);
        tabLayoutCloud = findViewById(R.id.fl_tab_cloud);
        tabLayoutDiscreet = findViewById(R.id.fl_tab_discrete);
        tabLayoutNotif = findViewById(R.id.fl_tab_notif);
        tabLayoutDecoy = findViewById(R.id.fl_tab_decoy);
        tabLayoutCall = findViewById(R.id.fl_tab_call);

        bindTabTexts();
    }

    /**
     * Sets the card titles; the second, fourth and status cards get a white background, so the
     * cards alternate.
     */
    public final void bindCardTexts() {
        TextView secondTitle = featureSecondLayout.findViewById(R.id.tv_tab_child);
        secondTitle.setText(R.string.NewPremiumChildCloudActivity_text_hide_encrypt);

        TextView thirdTitle = featureThirdLayout.findViewById(R.id.tv_tab_child);
        thirdTitle.setText(R.string.NewPremiumChildCloudActivity_text_unlimited_free);

        TextView fourthTitle = featureFourthLayout.findViewById(R.id.tv_tab_child);
        fourthTitle.setText(R.string.NewPremiumChildCloudActivity_text_all_platforms);

        TextView fifthTitle = featureFifthLayout.findViewById(R.id.tv_tab_child);
        fifthTitle.setText(R.string.NewPremiumChildCloudActivity_text_large_files);

        TextView cardStatusTitle = cardStatusLayout.findViewById(R.id.tv_tab_child);
        cardStatusTitle.setText(R.string.NewPremiumChildCloudActivity_text_lock_files);

        featureSecondLayout.setBackgroundResource(R.color.white);
        featureFourthLayout.setBackgroundResource(R.color.white);
        cardStatusLayout.setBackgroundResource(R.color.white);
    }

    /**
     * Sets tab titles and backgrounds; the call tab gets its own drawables, and every tab then
     * starts in the off state.
     */
    public final void bindTabTexts() {
        TextView tabBasicText = tabLayoutBasic.findViewById(R.id.tv_tab_child);
        tabBasicText.setText(R.string.AdvancedVersionTabActivity_text_basic_features);

        TextView tabCloudText = tabLayoutCloud.findViewById(R.id.tv_tab_child);
        tabCloudText.setText(R.string.AdvancedVersionTabActivity_text_cloud_storage);

        TextView tabDiscreetText = tabLayoutDiscreet.findViewById(R.id.tv_tab_child);
        tabDiscreetText.setText(R.string.AdvancedVersionTabActivity_text_discreet_icon_pwd);

        TextView tabNotifText = tabLayoutNotif.findViewById(R.id.tv_tab_child);
        tabNotifText.setText(R.string.AdvancedVersionTabActivity_text_fake_notification);

        TextView tabDecoyText = tabLayoutDecoy.findViewById(R.id.tv_tab_child);
        tabDecoyText.setText(R.string.AdvancedVersionTabActivity_text_decoy_passcode);

        TextView tabCallText = tabLayoutCall.findViewById(R.id.tv_tab_child);
        tabCallText.setText(R.string.NewPremiumChildActivity_text_private_call);

        tabLayoutCloud.setBackgroundResource(R.color.white);
        tabLayoutNotif.setBackgroundResource(R.color.white);
        tabLayoutCall.setBackgroundResource(R.drawable.bg_premium_child_tab);
        tabLayoutCall.findViewById(R.id.iv_tab_child).setBackgroundResource(R.drawable.bg_premium_child_tab_big);

        setupLayoutVisibility(tabLayoutBasic);
        setupLayoutVisibility(tabLayoutCloud);
        setupLayoutVisibility(tabLayoutDiscreet);
        setupLayoutVisibility(tabLayoutNotif);
        setupLayoutVisibility(tabLayoutDecoy);
        setupLayoutVisibility(tabLayoutCall);
    }

    /**
     * Shows the "off" check and arrow icons and hides the "on" ones in one tab layout.
     */
    public final void setupLayoutVisibility(LinearLayout layout) {
        layout.findViewById(R.id.iv_check_on).setVisibility(View.GONE);
        layout.findViewById(R.id.iv_check_off).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.iv_arrow_on).setVisibility(View.GONE);
        layout.findViewById(R.id.iv_arrow_off).setVisibility(View.VISIBLE);
    }

    /**
     * Logs a view event, sets the title and shows the panel for childIndex; for index 2 it also
     * builds the tab views.
     */
    public final void trackViewAndShow() {
        if (2 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_cloud_child_view");
            setTitleText(getString(R.string.NewPremiumChildActivity_text_private_cloud));
            cloudLayout.setVisibility(View.VISIBLE);
            initTabViews();
        } else if (3 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_discreet_child_view");
            setTitleText(getString(R.string.NewPremiumChildActivity_text_discreet_icon));
            discreetLayout.setVisibility(View.VISIBLE);
        } else if (4 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_notif_child_view");
            setTitleText(getString(R.string.NewPremiumChildActivity_text_fake_notification));
            notifLayout.setVisibility(View.VISIBLE);
            // For the notification and call pages, PackageUtil.isExCmnApp swaps the panel icon to
            // a different drawable.
            if (PackageUtil.isExCmnApp(this)) {
                ImageView imageView = notifLayout.findViewById(R.id.iv_icon);
                imageView.setBackgroundResource(R.drawable.bg_advanced_setting_notifications);
            }
        } else if (5 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_decoy_child_view");
            setTitleText(getString(R.string.NewPremiumChildActivity_text_decoy_passcode));
            decoyLayout.setVisibility(View.VISIBLE);
        } else if (6 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_call_child_view");
            setTitleText(getString(R.string.NewPremiumActivity_text_private_call));
            callLayout.setVisibility(View.VISIBLE);
            if (PackageUtil.isExCmnApp(this)) {
                ImageView imageView = callLayout.findViewById(R.id.iv_call_icon);
                imageView.setBackgroundResource(R.drawable.bg_advanced_setting_call);
            }
        }
    }

    /**
     * Sets the toolbar top padding to zero, keeping start, end and bottom, before
     * TitleBarHelper.fitStatusBar adjusts it.
     */
    public final void adjustStatusBarPadding() {
        toolbarView.setPaddingRelative(
                toolbarView.getPaddingStart(),
                0,
                toolbarView.getPaddingEnd(),
                toolbarView.getPaddingBottom()
        );
        TitleBarHelper.fitStatusBar(toolbarView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int statusBarColor = Color.rgb(0x03, 0x7D, 0xFF);
        setWindowStatusBar(statusBarColor, false);
        // Android requires requestWindowFeature to be called before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_advanced_version_cloud_child);

        isActiveBySuperpassword = false;
        // Order matters: views are bound, then fields and panels set, then the price query starts,
        // and only then is the receiver registered.
        initViews();
        initFields();
        // The billing price query runs only when isFreeAccount is false, which is the only case
        // where a price is shown.
        if (!isFreeAccount) {
            initCloudService();
        }
        registerCloudReceiver();
        updateRedDot();
    }

    /**
     * Clears the shared CommonRestCallback handler only if it still points at this activity's
     * handler, so a handler set by another screen stays in place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (CommonRestCallback.uiHandler == uiHandler) {
            CommonRestCallback.uiHandler = null;
        }
        safeUnregisterReceiver(cloudReceiver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left) {
            finish();
        } else if (id == R.id.buy_button) {
            onBuyClicked();
        }
    }

    /**
     * isFreeAccount true leads to the feature's setup screen; false starts a purchase.
     */
    public final void onBuyClicked() {
        if (isFreeAccount) {
            openSettingsByType();
        } else {
            startPurchase();
        }
    }

    /**
     * Stops early when PhoneUtils shows a login-required alert; otherwise shows a progress dialog
     * that onActivityResult closes.
     */
    public final void startPurchase() {
        if (PhoneUtils.showLoginRequiredAlert(this)) return;
        showDialog();
        trackBuyClick();
        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        // Plan id and subscription id both carry the cloud premium product id; request code 1
        // matches the check in onActivityResult.
        intent.putExtra("planId", ConfigManager.getInstance().getCloudPremiumPid());
        intent.putExtra("subsPId", ConfigManager.getInstance().getCloudPremiumPid());
        intent.putExtra("isSubs", true);
        intent.putExtra("price", PremiumPlanUtil.getCurrentPackagePrice());
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("tag", 16);
        intent.putExtra("orderAction", "");
        addPurchaseTag(intent);
        startActivityForResult(intent, 1);
    }

    public final void addPurchaseTag(Intent intent) {
        if (2 == childIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_cloud");
        } else if (3 == childIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_discreet");
        } else if (4 == childIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_notif");
        } else if (5 == childIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_decoy");
        } else if (6 == childIndex) {
            intent.putExtra("tagGA", "premium_click_buy_ok_call");
        }
    }

    /**
     * For request 1 with RESULT_OK, the dialog is closed when no data came back or when
     * "is_paypal" is false or absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    dismissDialog();
                }

                if (data != null && !data.getBooleanExtra("is_paypal", false)) {
                    dismissDialog();
                }
            }
        }
    }

    /**
     * Publishes this handler to CommonRestCallback so REST results reach this screen while it is
     * in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        CommonRestCallback.uiHandler = uiHandler;

    }

    /**
     * Opens the setup target for the current page; the discreet and decoy pages need a super
     * password set first, otherwise the set-password dialog appears.
     */
    public final void openSettingsByType() {
        boolean hasSuperPassword = SettingDao.isSettingTrue(AppPreferences.hasSuperPasswordKey, this);
        trackSetClick();
        Intent intent = new Intent();
        if (2 == childIndex) {
            startCloudBackup();
        } else if (3 == childIndex) {
            if (hasSuperPassword) {
                intent.setClass(this, AppearanceActivity.class);
                startActivity(intent);
            } else {
                DialogUtils.showSetPasswordDialog(this);
            }
        } else if (4 == childIndex) {
            intent.setClass(this, NotifyPersonalizeActivity.class);
            startActivity(intent);
        } else if (5 == childIndex) {
            if (hasSuperPassword) {
                intent.setClass(this, NewPasswordActivity.class);
                startActivity(intent);
            } else {
                DialogUtils.showSetPasswordDialog(this);
            }
        } else if (6 == childIndex) {
            TelviVexUtil.openTelviVexScreen(this, false);
        }
    }

    public final void trackSetClick() {
        if (2 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_cloud_child_view_click_set");
        } else if (3 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_discreet_child_view_click_set");
        } else if (4 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_notif_child_view_click_set");
        } else if (5 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_decoy_child_view_click_set");
        } else if (6 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_call_child_view_click_set");
        }
    }

    public final void trackBuyClick() {
        if (2 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_cloud_child_view_click_buy");
        } else if (3 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_discreet_child_view_click_buy");
        } else if (4 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_notif_child_view_click_buy");
        } else if (5 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_decoy_child_view_click_buy");
        } else if (6 == childIndex) {
            Analytics.trackEvent("new_premium", "premium_call_child_view_click_buy");
        }
    }

    /**
     * Before Android 13 it asks for storage permissions first; onGranted calls this method again
     * so the flow resumes, while a denial does nothing.
     */
    public final void startCloudBackup() {
        if (!PermissionManager.isAndroid13OrLater()) {
            if (!requestPermissions("MoreFragmentClickBackup", "storage",
                    true,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted(PermissionManager.PermissionResult permissionResult) {
                            startCloudBackup();
                        }

                        @Override
                        public void onDenied(PermissionManager.PermissionResult permissionResult, boolean shouldShowRationale) {

                        }
                    })) {
                // A false result from requestPermissions stops here until the permission callback
                // runs.
                return;
            }
        }
        cloudKeyString = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        hasPermission = SettingDao.isSettingTrue(AppPreferences.hasSuperPasswordKey, this);
        // In the new super-password flow a bound email is required; without one the user goes to
        // the link-email guide when a passcode is enabled, else to the set-password dialog.
        if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
            if (StringHelper.isEmpty(cloudKeyString)) {
                if (AppSession.getInstance().isPasscodeEnabled()) {
                    Intent intent = new Intent(this, GuidePageLinkEmailActivity.class);
                    startActivity(intent);
                } else {
                    DialogUtils.showSetPasswordDialog(this);
                }
                return;
            }
        } else {
            // In the older flow the cloud storage guide is shown, with "everyShow", unless a super
            // password exists and the guide check returns true.
            if (!hasPermission || !GuideManager.shouldShowNewTelviVexGuide()) {
                Intent intent = new Intent(AdvancedVersionCloudChildAllActivity.this, GuidePageCloudStorageActivity.class);
                intent.putExtra("everyShow", true);
                startActivity(intent);
                return;
            }
        }
        // FilePaths.tempFolder is loaded from the saved encrypt key before the check, so a stored
        // key is reused without re-deriving it.
        String cloudUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, this);
        FilePaths.tempFolder = SettingDao.getStringSetting(FilePaths.cloudEncryptKeyName, this);
        if (StringHelper.isEmpty(cloudUrl) || StringHelper.isEmpty(FilePaths.tempFolder)) {
            // Missing URL or key: the saved secure string is parsed again; if it is null, or the
            // parser returns false, error dialog 16 is shown instead.
            String randomKey = LoginSupport.readSecureString(this);
            if (randomKey == null) {
                DialogUtils.showSuperPasswordErrorDialog(16, this, null);
            } else {
                showDialog();
                CloudKeyParser cloudKeyParser = new CloudKeyParser(this, uiHandler, cloudKeyString);
                boolean ok = cloudKeyParser.handleCloudKey(randomKey);
                if (!ok) {
                    dismissDialog();
                    CMTracer.info("NewPremiumChildActivity", "random key null . dialog again .Let user set again");
                    DialogUtils.showSuperPasswordErrorDialog(16, this, null);
                }
            }
        } else {
            // With URL and key both present, the cloud user and secret are set and the operations
            // screen opens only if the currency code is non-empty and the stored package time left
            // is above 0.
            FilePaths.cloudUser = cloudKeyString;
            FilePaths.cloudSecret = cloudUrl;
            String currencyCode = PremiumPlanUtil.getCurrencyCode(AdvancedVersionCloudChildAllActivity.this);
            if (!StringHelper.isEmpty(currencyCode)) {
                boolean packageOk = (CloudVaultSettings.getLongValue(this, AppPreferences.cloudPackageLeftTimeKey) > 0);
                if (packageOk) {
                    Intent intent = new Intent(this, CloudOperationChooseActivity.class);
                    intent.putExtra("productId", currencyCode);
                    startActivity(intent);
                }
            }
        }
    }

    /** Whether this screen was opened after a super password activation; onCreate clears it. */
    public boolean isActiveBySuperpassword;
}
