/*
 * Shows two upgrade plans for a trial number, lets the user pick one and starts the purchase flow.
 * onCreate wires the click listeners and binds the views, then initFields reads the intent and
 * turns its "msg" extra into a ConfigPackageGroup through parseOfferJson.
 * checkExistingSubscription asks the billing layer about the two package ids, and
 * subscriptionCallback fills in store prices through refreshPrices once details arrive. The
 * firstSelected flag, set by option clicks, decides which plan's price and ids launchPurchase
 * sends to AndroidPayMainActivity under request code 4. From each resume until destroy,
 * resultHandler is the shared CommonRestCallback.uiHandler, which lets that handler close this
 * screen.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics;
import app.billing.BillingViewModel;
import app.alerts.ConfigManager;
import app.alerts.ConfigManager.ConfigPackageGroup;
import app.dialog2.MessageDialog;
import app.product.PaySubsHelper;
import app.product.PaySubsHelper.PlanDisplay;
import product.ProductDetails;
import app.billing3.PurchaseHelper;
import resources.ResColor;
import resources.ResDrawable;
import resources.ResId;
import resources.ResLayout;
import resources.ResString;
import app.locale.ActivateCodeSettings;
import app.util.ClickGuard;
import app.util.StringHelper;

import java.util.ArrayList;

import org.json.JSONArray;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class PrivateTrialPackageUpgradeActivity extends BasePrivateActivity implements View.OnClickListener {
    public BillingViewModel viewModel;
    public BillingClientLifecycle billingLifecycle;
    /**
     * Built from the intent's offer in initFields. packageId1 and packageId2 are the plan ids
     * behind the two options, and altPackageId1 and altPackageId2 are sent as subsPId. Every price
     * lookup and purchase reads it, so it must exist before checkExistingSubscription runs.
     */
    public ConfigPackageGroup productInfo;
    public RelativeLayout firstOptionLayout;
    public RelativeLayout secondOptionLayout;
    public TextView firstDurationView;
    public TextView firstPriceView;
    public TextView firstLabelView;
    public TextView secondDurationView;
    /**
     * Pieces of the first plan's PlanDisplay title, split on commas; launchPurchase sends element
     * 0 as the price. Only bindFirstPrices sets it.
     */
    public String[] firstPrices;
    public TextView secondPriceView;
    public String firstPriceText;
    public String secondPriceText;
    public String[] secondPrices;
    public ImageView firstCheckIcon;
    public RelativeLayout firstOptionBg;
    public TextView firstSelectedMark;
    public TextView secondLabelView;
    public ImageView secondCheckIcon;
    public RelativeLayout secondOptionBg;
    public TextView secondHiddenMark;
    public String planId;
    public String subsProductId;
    /**
     * Which option is chosen. It starts true, which matches initSecondOption drawing the second
     * option in its unselected style. updatePriceText and launchPurchase both read it.
     */
    public boolean firstSelected = true;
    public TextView priceTextView;
    public String ftProductId;
    public String encryptedMessage;
    public CodeBean trialCodeBean;

    public LinearLayout trialBannerLayout;

    public TextView phoneNumberView;
    public boolean hasPendingPurchase = false;
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only a message whose what is 21000 and arg1 is 102 is acted on: the screen reports
            // RESULT_OK to its caller and closes. Every other message is ignored.
            int mainCode = msg.what;
            switch (mainCode) {
                case 21000:
                    int subCode = msg.arg1;
                    if (102 == subCode) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Lowercased package ids passed to PurchaseHelper.observePurchaseList.
     * checkExistingSubscription appends both ids on each call, so index 0 stays the first package
     * id of the first call.
     */
    public ArrayList productIds = new ArrayList();
    public boolean subscriptionFound = false;
    /**
     * Attempt counter for checkExistingSubscription. It starts at 1, and the post-increment check
     * lets a call proceed only while the old value is 1, 2 or 3, so at most three lookups are
     * started.
     */
    public int retryCount = 1;
    public Observer subscriptionCallback = new Observer() {
        @Override
        public void onChanged(Object o) {
            handleResult((Boolean) o);
        }

        // A true result means the query finished, but prices are bound only if details exist for
        // the first package id. On success the observer is removed from productQueryResults so
        // later emissions don't bind again. A false result or missing details starts another
        // attempt, bounded by retryCount.
        public void handleResult(Boolean result) {
            if (result) {
                ProductDetails gpDetails = viewModel.findProductDetails(((String) productIds.get(0)).toLowerCase());

                if (gpDetails != null) {
                    subscriptionFound = true;
                    refreshPrices();
                    billingLifecycle.productQueryResults.removeObservers(PrivateTrialPackageUpgradeActivity.this);
                } else {
                    checkExistingSubscription();
                }
            } else {
                checkExistingSubscription();
            }
        }
    };

    private void initFirstOption() {
        firstOptionLayout = (RelativeLayout) findViewById(ResId.vipOption1Layout);
        firstOptionBg = (RelativeLayout) firstOptionLayout.findViewById(ResId.vipOptionBgLayout);
        firstSelectedMark = (TextView) firstOptionLayout.findViewById(ResId.vipSelectedMark);
        firstDurationView = (TextView) firstOptionLayout.findViewById(ResId.vipOptionDurationView);
        firstPriceView = (TextView) firstOptionLayout.findViewById(ResId.vipOptionPriceView);
        firstLabelView = (TextView) firstOptionLayout.findViewById(ResId.vipOptionLabelView);
        firstCheckIcon = (ImageView) firstOptionLayout.findViewById(ResId.checkIcon1);
        firstOptionLayout.setOnClickListener(this);
    }

    /**
     * The second option starts in the unselected look: corner background, hidden mark, black label
     * and unselected check. selectFirstOption and selectSecondOption switch these same views.
     */
    private void initSecondOption() {
        secondOptionLayout = (RelativeLayout) findViewById(ResId.vipOption2Layout);
        secondOptionBg = (RelativeLayout) secondOptionLayout.findViewById(ResId.vipOptionBgLayout);
        secondOptionBg.setBackgroundResource(ResDrawable.cx_bg_gradient_corner);
        secondHiddenMark = (TextView) secondOptionLayout.findViewById(ResId.vipSelectedMark);
        secondHiddenMark.setVisibility(View.GONE);
        secondDurationView = (TextView) secondOptionLayout.findViewById(ResId.vipOptionDurationView);
        secondPriceView = (TextView) secondOptionLayout.findViewById(ResId.vipOptionPriceView);
        secondLabelView = (TextView) secondOptionLayout.findViewById(ResId.vipOptionLabelView);
        secondLabelView.setTextColor(getResources().getColor(ResColor.cx_black));
        secondCheckIcon = (ImageView) secondOptionLayout.findViewById(ResId.checkIcon1);
        secondCheckIcon.setBackgroundResource(ResDrawable.cx_cb_other_package_unselected);
        secondOptionLayout.setOnClickListener(this);
    }

    private void initViews() {
        // 初始化套餐选项
        initFirstOption();
        initSecondOption();
        
        // 初始化免费试用横幅
        trialBannerLayout = (LinearLayout) findViewById(ResId.trialBannerLayout);
        View testStampLayout = trialBannerLayout.findViewById(ResId.testStampLayout1);
        testStampLayout.setVisibility(View.GONE);
        
        // 初始化电话号码显示
        phoneNumberView = (TextView) findViewById(ResId.newPhoneNumberView);
    }

    /**
     * Gets the activity-scoped BillingViewModel and the app's BillingClientLifecycle, then
     * observes purchase data for both package ids with subscriptionCallback. It reads productInfo,
     * so onCreate runs it after initFields. The callback runs it again when details are missing.
     */
    private void checkExistingSubscription() {
        if (retryCount++ > 3)
            return;

        viewModel = (BillingViewModel) ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        productIds.add(productInfo.packageId1.toLowerCase());
        productIds.add(productInfo.packageId2.toLowerCase());
        PurchaseHelper.observePurchaseList(this, productIds, subscriptionCallback, viewModel, billingLifecycle);
    }

    /**
     * Formats the header price with charge_per_month, using the label text of the chosen option.
     * Each price refresh and each option click calls it again, so the header follows
     * firstSelected.
     */
    private void updatePriceText() {
        priceTextView = (TextView) findViewById(ResId.vipPriceView1);
        if (firstSelected)
            priceTextView.setText(getString(ResString.charge_per_month, firstPriceText));
        else
            priceTextView.setText(getString(ResString.charge_per_month, secondPriceText));
    }

    /**
     * Does nothing until checkExistingSubscription has set viewModel. Each package is bound only
     * if the store returned details for its lowercased id, so one option can show prices while the
     * other keeps its layout text. The header is refreshed last.
     */
    private void refreshPrices() {
        if (viewModel != null) {
            ProductDetails details = viewModel.findProductDetails(productInfo.packageId1.toLowerCase());

            if (details != null)
                bindFirstPrices(productInfo, details.getPrice());

            details = viewModel.findProductDetails(productInfo.packageId2.toLowerCase());

            if (details != null)
                bindSecondPrices(productInfo, details.getPrice());

            updatePriceText();
        }
    }

    /**
     * Reads the phone number, the trial CodeBean, the current product id and the offer string from
     * the intent. phoneNumberView must already exist, so initViews runs first. If "msg" is
     * missing, parseOfferJson returns null and buildPackageGroup receives null.
     */
    private void initFields() {
        Intent intent = getIntent();
        String phoneNumber = intent.getStringExtra("phoneNumber");
        phoneNumberView.setText(phoneNumber);
        trialCodeBean = (CodeBean) intent.getParcelableExtra("code_bean");
        ftProductId = intent.getStringExtra("ftProductId");
        String offerString = intent.getStringExtra("msg");
        JSONArray offerArray = parseOfferJson(offerString);
        productInfo = ConfigManager.getInstance().buildPackageGroup(offerArray);
        updatePriceText();
    }

    /**
     * Gives option one the framed background, visible mark, selected check and gray label, and
     * resets option two to its unselected look. The second option's mark stays hidden in both
     * states.
     */
    private void selectFirstOption() {
        firstOptionBg.setBackgroundResource(ResDrawable.cx_bg_gradient_frame);
        firstSelectedMark.setVisibility(View.VISIBLE);
        firstCheckIcon.setBackgroundResource(ResDrawable.selected);
        firstLabelView.setTextColor(getResources().getColor(ResColor.cx_gray));
        secondOptionBg.setBackgroundResource(ResDrawable.cx_bg_gradient_corner);
        secondHiddenMark.setVisibility(View.GONE);
        secondCheckIcon.setBackgroundResource(ResDrawable.cx_cb_other_package_unselected);
        secondLabelView.setTextColor(getResources().getColor(ResColor.cx_black));
    }

    private void selectSecondOption() {
        firstOptionBg.setBackgroundResource(ResDrawable.cx_bg_gradient_corner);
        firstSelectedMark.setVisibility(View.GONE);
        firstCheckIcon.setBackgroundResource(ResDrawable.cx_cb_other_package_unselected);
        firstLabelView.setTextColor(getResources().getColor(ResColor.cx_black));
        secondOptionBg.setBackgroundResource(ResDrawable.cx_bg_gradient_frame);
        secondHiddenMark.setVisibility(View.GONE);
        secondCheckIcon.setBackgroundResource(ResDrawable.selected);
        secondLabelView.setTextColor(getResources().getColor(ResColor.cx_gray));
    }

    /**
     * Takes the price and ids from the chosen option. An empty plan id shows an error dialog and
     * stops there. Otherwise a progress dialog is shown before AndroidPayMainActivity starts under
     * request code 4, and onActivityResult closes it. The old package sent is the current trial
     * product id lowercased, and the new package is the chosen plan id.
     */
    private void launchPurchase() {
        String price;

        if (firstSelected) {
            price = firstPrices[0];
            planId = productInfo.packageId1;
            subsProductId = productInfo.altPackageId1;
        } else {
            price = secondPrices[0];
            planId = productInfo.packageId2;
            subsProductId = productInfo.altPackageId2;
        }

        if (StringHelper.isEmpty(planId)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(ResString.errorTitle);
            dialog.showMessage(ResString.vip_package_exception);
            dialog.setExtraButton(ResString.cm_ok, null);
            dialog.show();
        } else {
            showDialog();
            Intent intent = new Intent(this, AndroidPayMainActivity.class);
            intent.putExtra("planId", planId);
            intent.putExtra("price", price);
            intent.putExtra("packageName", "");
            intent.putExtra("orderAction", "");
            intent.putExtra("tag", 37);
            intent.putExtra("is_renew", false);
            intent.putExtra("code_bean", trialCodeBean);
            intent.putExtra("receiver_user_id", "");
            intent.putExtra("isSubs", true);
            intent.putExtra("subsPId", subsProductId);
            intent.putExtra("oldPackage", ftProductId.toLowerCase());
            intent.putExtra("newPackage", planId);

            startActivityForResult(intent, 4);
        }
    }

    private void finishActivity() {
        finish();
    }

    /**
     * fillPlanDisplay fills a PlanDisplay from the package id and the store price string. The
     * title is split on commas for launchPurchase, priceText goes to the duration view and
     * description goes to the price view. message becomes both the option label and the text that
     * updatePriceText formats.
     */
    public final void bindFirstPrices(ConfigPackageGroup packageGroup, String dollarPrice) {
        PlanDisplay planDisplay = new PlanDisplay();
        PaySubsHelper.fillPlanDisplay(packageGroup.packageId1, this, planDisplay, dollarPrice);
        firstPrices = planDisplay.title.split(",");
        firstDurationView.setText(planDisplay.priceText);
        firstPriceView.setText(planDisplay.description);

        firstPriceText = planDisplay.message;
        firstLabelView.setText(firstPriceText);
    }

    /**
     * Same binding as bindFirstPrices, using packageId2 and the second option's views.
     */
    public final void bindSecondPrices(ConfigPackageGroup packageGroup, String dollarPrice) {
        PlanDisplay planDisplay = new PlanDisplay();
        PaySubsHelper.fillPlanDisplay(packageGroup.packageId2, this, planDisplay, dollarPrice);
        secondPrices = planDisplay.title.split(",");
        secondDurationView.setText(planDisplay.priceText);
        secondPriceView.setText(planDisplay.description);

        secondPriceText = planDisplay.message;
        secondLabelView.setText(secondPriceText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            boolean isPayPal;
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    isPayPal = data.getBooleanExtra("is_paypal", false);
                    if (!isPayPal) {
                        dismissDialog();
                    }
                } else {
                    dismissDialog();
                }
            } else {
                dismissDialog();
            }
            if (4 == requestCode && RESULT_OK == resultCode && data != null
                    && data.hasExtra("showSubsBuyAgainDialog")) {
                data.getBooleanExtra("showSubsBuyAgainDialog", false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick())
            return;

        int viewId = v.getId();
        if (viewId == ResId.backBtn) {
            finishActivity();
        } else if (viewId == ResId.vipOption1Layout) {
            // The flag is set before updatePriceText so the header shows the newly chosen plan's
            // price.
            firstSelected = true;
            updatePriceText();
            selectFirstOption();
        } else if (viewId == ResId.vipOption2Layout) {
            firstSelected = false;
            updatePriceText();
            selectSecondOption();
        } else if (viewId == ResId.upgradeNowBtn) {
            launchPurchase();
        } else if (viewId == ResId.privacyPolicyLink) {
            // Both links open WebViewActivity. The "type" extra is "0" for the privacy policy and
            // "1" for the terms of use.
            Intent intent = new Intent();
            intent.putExtra("type", "0");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
        } else if (viewId == ResId.termsOfUseLink) {
            Intent intent = new Intent();
            intent.putExtra("type", "1");
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::finishActivity);
        setContentView(ResLayout.cx_freetrial_upgrade_layout);
        findViewById(ResId.backBtn).setOnClickListener(this);
        findViewById(ResId.privacyPolicyLink).setOnClickListener(this);
        findViewById(ResId.termsOfUseLink).setOnClickListener(this);
        findViewById(ResId.upgradeNowBtn).setOnClickListener(this);
        // The order matters. Views are bound before initFields writes to them, and initFields
        // builds productInfo before checkExistingSubscription reads its package ids.
        initViews();
        initFields();
        checkExistingSubscription();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared handler is cleared only if it still belongs to this screen, so a handler
        // installed by a screen that resumed later is left in place.
        if (CommonRestCallback.uiHandler == resultHandler) {
            CommonRestCallback.uiHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installed on every resume, so this screen gets CommonRestCallback messages again after
        // it returns to the front.
        CommonRestCallback.uiHandler = resultHandler;
    }

    /**
     * An empty or null msg gives null without logging anything. Otherwise msg is matched to a name
     * through ActivateCodeSettings. The code_trial_window_show event is logged with that name, or
     * with "" when none matches, and the plan array is then looked up by the name.
     */
    public final JSONArray parseOfferJson(String msg) {
        JSONArray packageArray = null;
        if (!StringHelper.isEmpty(msg)) {
            encryptedMessage = ActivateCodeSettings.getInstance().findMatchedAppName(msg);
            if (!StringHelper.isEmpty(encryptedMessage)) {
                Analytics.logEvent("purchase_number", "code_trial_window_show", encryptedMessage);
            } else {
                Analytics.logEvent("purchase_number", "code_trial_window_show", "");
            }
            packageArray = ActivateCodeSettings.getInstance().getUpgradePlanArray(encryptedMessage);
        }
        return packageArray;
    }
}
