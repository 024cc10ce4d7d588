/*
 * Shows a two-option upgrade screen for the phone number passed in the launching intent, then
 * sends the chosen plan to the payment activity or opens a fuller package list. onCreate binds the
 * views, reads the intent extras, picks a plan pair from the trial product id and account flags,
 * and asks the billing view model for store product details. The observer retries the load up to
 * three times and refills prices once details arrive. Both purchase flows read the selection flag
 * that clicks flip. Results come back through onActivityResult and through a static handler slot
 * that onResume fills and onDestroy clears.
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
import app.locale.PackageConfig;
import app.dialog2.MessageDialog;
import app.product.AccountSession;
import app.product.FenmeNixGroupUtil;
import app.product.PaySubsHelper;
import app.fenmenix.text.FenmeNixText;
import app.fenmenix.text.ConfigUsPackageGroup;
import app.fenmenix.text.UpgradePackageGroup;
import app.billing3.PurchaseHelper;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import product.ProductDetails;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

public class PrivateTrialPackageSendOrReceiveNUpgradeActivity
        extends BasePrivateActivity
        implements View.OnClickListener {
    /**
     * Request code for the package list; the purchase flows use request code 4, and
     * onActivityResult tells the two apart by this value.
     */
    private static final int SELECT_PACKAGE_REQUEST_CODE = 1;
    public String freeTrialProductId;
    public int sendMsgType;
    public CodeBean codeBean;

    /**
     * Holds the two offered plans: packageId1/packageId2 are the store product ids and
     * packageG1/packageG2 the subscription keys passed on as "subsPId".
     */
    public UpgradePackageGroup planPair;

    public TextView phoneNumberText;

    public RelativeLayout firstOptionLayout;
    public RelativeLayout secondOptionLayout;

    public TextView firstTitle;
    public TextView firstSubtitle;
    public TextView firstPrice;

    public TextView secondTitle;
    public TextView secondSubtitle;
    public TextView secondPrice;

    public ImageView firstRadio;
    public ImageView secondRadio;
    public RelativeLayout firstOptionBackground;
    public RelativeLayout secondOptionBackground;

    /**
     * The first option starts selected, and bindSecondOption paints the second as unselected to
     * match; both purchase flows and updateDescription read this flag.
     */
    public boolean isFirstOptionSelected = true;
    public TextView actionText;

    public TextView descriptionText;
    public String firstPriceText;
    public String secondPriceText;

    public String phoneNumber;
    public String selectedPlanId;
    public String selectedSubsPlanId;
    /**
     * First comma-separated fields of each plan's display title; only index 0 is used, sent as the
     * "price" extra.
     */
    public String[] firstPlanIds;
    public String[] secondPlanIds;
    public LinearLayout extraLayout;

    public boolean isPurchasePending = false;
    /**
     * Cleared in initFields when the product id is a trial call plan; it picks the hint text, the
     * plan pair, the analytics labels and the purchase flow.
     */
    public boolean isFreeTrialMode = true;

    public BillingViewModel planViewModel;
    public BillingClientLifecycle billingLifecycle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters: initViews must bind the views before initFields
        // writes to them, and initFields builds planPair before loadPlans reads its ids.
        // trackWindowShown runs last so it sees the final isFreeTrialMode.
        super.onCreate(savedInstanceState);
        addBackCallback(() -> closeActivity());
        setContentView(LayoutIds.private_trial_package_upgrade);
        findViewById(ViewIds.back_button).setOnClickListener(this);
        findViewById(ViewIds.buy_button).setOnClickListener(this);
        findViewById(ViewIds.other_packages_button).setOnClickListener(this);
        findViewById(ViewIds.privacy_link).setOnClickListener(this);
        findViewById(ViewIds.terms_link).setOnClickListener(this);
        initViews();
        initFields();
        loadPlans();
        trackWindowShown();
    }

    private void closeActivity() {
        finish();
    }

    private void bindFirstOption() {
        // The two options share one item layout, so each child is looked up inside its own
        // container to keep the same ids from clashing.
        firstOptionLayout = (RelativeLayout) findViewById(ViewIds.first_package_layout);
        firstOptionBackground = (RelativeLayout) firstOptionLayout.findViewById(ViewIds.package_background);
        firstTitle = (TextView) firstOptionLayout.findViewById(ViewIds.package_title);
        firstSubtitle = (TextView) firstOptionLayout.findViewById(ViewIds.package_subtitle);
        firstPrice = (TextView) firstOptionLayout.findViewById(ViewIds.package_price);
        firstRadio = (ImageView) firstOptionLayout.findViewById(ViewIds.package_radio);
        firstOptionLayout.setOnClickListener(this);
    }

    private void bindSecondOption() {
        secondOptionLayout = (RelativeLayout) findViewById(ViewIds.second_package_layout);
        secondOptionBackground = (RelativeLayout) secondOptionLayout.findViewById(ViewIds.package_background);
        secondOptionBackground.setBackgroundResource(ResourceIds.package_unselected_bg);
        secondTitle = (TextView) secondOptionLayout.findViewById(ViewIds.package_title);
        secondSubtitle = (TextView) secondOptionLayout.findViewById(ViewIds.package_subtitle);
        secondPrice = (TextView) secondOptionLayout.findViewById(ViewIds.package_price);
        secondPrice.setTextColor(getResources().getColor(ColorRes.unselected_price));
        secondRadio = (ImageView) secondOptionLayout.findViewById(ViewIds.package_radio);
        secondRadio.setBackgroundResource(ResourceIds.radio_unselected);
        secondOptionLayout.setOnClickListener(this);
    }

    private void initViews() {
        bindFirstOption();
        bindSecondOption();

        extraLayout = (LinearLayout) findViewById(ViewIds.extra_layout);
        // Both extra rows are hidden on this screen.
        extraLayout.findViewById(ViewIds.extra_item_first).setVisibility(View.GONE);
        extraLayout.findViewById(ViewIds.extra_item_second).setVisibility(View.GONE);
        phoneNumberText = (TextView) findViewById(ViewIds.phone_number_text);
        actionText = (TextView) findViewById(ViewIds.action_text);
    }

    public int fetchAttempts = 1;

    // Gives up after three attempts to load the product details
    private void loadPlans() {
        // Post-increment check: calls made with the counter at 1, 2 and 3 go ahead, and the fourth
        // call (counter 4) returns at once, leaving any prices set by initPlanPair in place.
        if (fetchAttempts++ > 3) return;
        planViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        // Keys are lower-cased because product details are looked up by lower-cased id, both here
        // and in updatePlanPrices.
        lowerCasePlanKeys.add(planPair.packageId1.toLowerCase());
        lowerCasePlanKeys.add(planPair.packageId2.toLowerCase());
        // Results arrive through planLoadCallback, which either fills prices or calls back into
        // this method to retry.
        PurchaseHelper.observePurchaseList(this, lowerCasePlanKeys, planLoadCallback, planViewModel, billingLifecycle);
    }

    private void updateDescription() {
        TextView priceDescriptionLabel = (TextView) findViewById(ViewIds.price_description_text);
        // Keeps a reference to the label; the text always follows the selected option's price
        // string, which may still be the one built without a store price.
        descriptionText = priceDescriptionLabel;
        if (isFirstOptionSelected) {
            priceDescriptionLabel.setText(getString(StringIds.upgrade_price_description, firstPriceText));
        } else {
            priceDescriptionLabel.setText(getString(StringIds.upgrade_price_description, secondPriceText));
        }
    }

    /**
     * Static entry point so the anonymous observer can reach the private method on the outer
     * instance.
     */
    public static void updatePlanPricesOf(PrivateTrialPackageSendOrReceiveNUpgradeActivity thiz) {
        thiz.updatePlanPrices();
    }

    private void updatePlanPrices() {
        // Returns early if loadPlans never ran, since the view model is only created there.
        if (null == planViewModel) return;
        ProductDetails product1 = planViewModel.findProductDetails(planPair.packageId1.toLowerCase());
        if (null != product1) {
            // An option whose product details are missing keeps the text bound earlier from the
            // empty price.
            bindFirstPlan(planPair, product1.getPrice());
        }
        ProductDetails product2 = planViewModel.findProductDetails(planPair.packageId2.toLowerCase());
        if (null != product2) {
            bindSecondPlan(planPair, product2.getPrice());
        }
        updateDescription();
    }

    /**
     * Static entry point used by the observer to start another load attempt, still capped by
     * fetchAttempts.
     */
    public static void retryLoadPlans(PrivateTrialPackageSendOrReceiveNUpgradeActivity thiz) {
        thiz.loadPlans();
    }

    public ArrayList lowerCasePlanKeys = new ArrayList();
    public boolean isPlanAvailable = false;

    /**
     * Receives a Boolean telling whether product details were loaded; the raw Observer type means
     * the value is cast here.
     */
    public Observer planLoadCallback = new Observer() {
        @Override
        public void onChanged(Object isDataLoaded) {
            handleResult((Boolean) isDataLoaded);
        }

        public void handleResult(Boolean isDataLoaded) {
            if (isDataLoaded) {
                // Availability is judged by the first key only, so the second plan may still lack
                // details when prices are refilled.
                ProductDetails product = planViewModel.findProductDetails(((String) lowerCasePlanKeys.get(0)).toLowerCase());
                if (null != product) {
                    isPlanAvailable = true;
                    updatePlanPricesOf(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this);
                    // Removes this activity's observers from the query results, so later emissions
                    // don't refill prices again.
                    billingLifecycle.productQueryResults.removeObservers(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this);
                } else {
                    retryLoadPlans(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this);
                }
            } else {
                retryLoadPlans(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this);
            }
        }
    };

    private void initFields() {
        // The formatted number is only shown and forwarded; the raw number sent to the package
        // list comes from codeBean.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        phoneNumberText.setText(phoneNumber);
        codeBean = (CodeBean) getIntent().getParcelableExtra("code_bean");
        freeTrialProductId = getIntent().getStringExtra("ftProductId");
        // Defaults to 1 when the extra is absent; 1 picks the multiple-message texts and labels
        // here and in every later branch on sendMsgType.
        sendMsgType = getIntent().getIntExtra("sendMsg", 1);
        if (PaySubsHelper.isTrialCallplan(freeTrialProductId)) {
            isFreeTrialMode = false;
        }
        if (1 == sendMsgType) {
            if (isFreeTrialMode) {
                actionText.setText(StringIds.trial_multiple_hint);
            } else {
                actionText.setText(StringIds.free_multiple_hint);
            }
        } else {
            actionText.setText(StringIds.other_hint);
        }
        // Builds the pair and binds both options with no price before the store query runs, then
        // fills the description from that first pass.
        initPlanPair();
        updateDescription();
    }

    private void applyFirstOptionStyle() {
        // Each style method sets both options, so the two never look selected at the same time
        // whatever state came before.
        firstOptionBackground.setBackgroundResource(ResourceIds.package_selected_bg);
        firstRadio.setBackgroundResource(ResourceIds.radio_selected);
        firstPrice.setTextColor(getResources().getColor(ColorRes.selected_price));

        secondOptionBackground.setBackgroundResource(ResourceIds.package_unselected_bg);
        secondRadio.setBackgroundResource(ResourceIds.radio_unselected);
        secondPrice.setTextColor(getResources().getColor(ColorRes.unselected_price));
    }

    private void applySecondOptionStyle() {
        firstOptionBackground.setBackgroundResource(ResourceIds.package_unselected_bg);
        firstRadio.setBackgroundResource(ResourceIds.radio_unselected);
        firstPrice.setTextColor(getResources().getColor(ColorRes.unselected_price));

        secondOptionBackground.setBackgroundResource(ResourceIds.package_selected_bg);
        secondRadio.setBackgroundResource(ResourceIds.radio_selected);
        secondPrice.setTextColor(getResources().getColor(ColorRes.selected_price));
    }

    /**
     * Used in free-trial mode: it launches payment as an upgrade, passing the lower-cased trial id
     * as "oldPackage" and the chosen plan as "newPackage".
     */
    private void startPurchaseFlow() {
        String planIdStr = null;
        if (isFirstOptionSelected) {
            planIdStr = firstPlanIds[0];
            selectedPlanId = planPair.packageId1;
            selectedSubsPlanId = planPair.packageG1;
        } else {
            planIdStr = secondPlanIds[0];
            selectedPlanId = planPair.packageId2;
            selectedSubsPlanId = planPair.packageG2;
        }
        // A blank id means the pair builder gave nothing for this option, so an error dialog is
        // shown and no payment screen opens.
        if (StringHelper.isBlank(selectedPlanId)) {
            MessageDialog dialog = new MessageDialog(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this);
            dialog.setTitle(StringIds.purchase_error_title);
            dialog.showMessage(StringIds.purchase_error_message);
            dialog.setExtraButton(StringIds.dialog_ok, null);
            dialog.show();
        } else {
            // The progress dialog stays up while payment runs; onActivityResult dismisses it
            // unless the result is OK and flagged "is_paypal".
            showDialog();
            Intent intent = new Intent(this, AndroidPayMainActivity.class);
            intent.putExtra("planId", selectedPlanId);
            intent.putExtra("price", planIdStr);
            intent.putExtra("packageName", "");
            intent.putExtra("orderAction", "");
            intent.putExtra("tag", 37);
            intent.putExtra("is_renew", false);

            intent.putExtra("code_bean", codeBean);
            intent.putExtra("receiver_user_id", "");

            intent.putExtra("isSubs", true);
            intent.putExtra("subsPId", selectedSubsPlanId);
            intent.putExtra("oldPackage", freeTrialProductId.toLowerCase());
            intent.putExtra("newPackage", selectedPlanId);
            if (1 == sendMsgType) {
                // The analytics tag follows sendMsgType: 1 gives the multiple-window label, any
                // other value the other-window label.
                intent.putExtra("tagGA", "multiple_window_su");
            } else {
                intent.putExtra("tagGA", "other_window_su");
            }
            startActivityForResult(intent, 4);

        }
    }

    /**
     * Logs which entry opened the list and tags it with "from": trial mode gives 1 for send type 1
     * and 2 otherwise, non-trial mode gives 3 and 4. For example, a non-trial screen opened with
     * sendMsg 2 logs "free_other_option" and sends from = 4.
     */
    public final void openPackageSelector() {
        Intent packageSelectIntent = new Intent();
        if (isFreeTrialMode) {
            if (1 == sendMsgType) {
                Analytics.trackEvent("purchase_number", "multiple_other_option", "");
            } else {
                Analytics.trackEvent("purchase_number", "freetrial_other_option", "");
            }
            if (1 == sendMsgType) {
                packageSelectIntent.putExtra("from", 1);
            } else {
                packageSelectIntent.putExtra("from", 2);
            }
        } else {
            if (1 == sendMsgType) {
                Analytics.trackEvent("purchase_number", "free_multiple_other_option", "");
            } else {
                Analytics.trackEvent("purchase_number", "free_other_option", "");
            }
            if (1 == sendMsgType) {
                packageSelectIntent.putExtra("from", 3);
            } else {
                packageSelectIntent.putExtra("from", 4);
            }
        }
        packageSelectIntent.setClass(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this, PrivateSelectPackageActivity.class);
        // Copies every extra of the launching intent first, so the extras set after this line
        // override any with the same key.
        packageSelectIntent.putExtras(getIntent());
        packageSelectIntent.putExtra("subsRenewAddMore", true);
        packageSelectIntent.putExtra("phone_number_format", phoneNumber);
        packageSelectIntent.putExtra("phone_number", codeBean.phoneNumber);
        packageSelectIntent.putExtra("is_renew", true);
        packageSelectIntent.putExtra("extra_private_number_renew_ex_planid", freeTrialProductId);
        packageSelectIntent.putExtra("select_package_need_recommend", true);
        // A RESULT_OK from the package list closes this screen with RESULT_OK too; see
        // onActivityResult.
        startActivityForResult(packageSelectIntent, SELECT_PACKAGE_REQUEST_CODE);
    }

    /**
     * Runs twice per option: from initPlanPair with an empty price, then from updatePlanPrices
     * with the store price once details load. The display fields are placed crosswise: title feeds
     * the id array, priceText the title view, description the subtitle, message the price view and
     * the description label.
     */
    public final void bindFirstPlan(UpgradePackageGroup plan, String price) {
        PaySubsHelper.PlanDisplay display = new PaySubsHelper.PlanDisplay();
        PaySubsHelper.fillPlanDisplay(plan.packageId1, this, display, price);
        // A blank title hides the whole option and logs the failing product id, leaving
        // firstPlanIds as it was.
        if (StringHelper.isBlank(display.title)) {
            firstOptionLayout.setVisibility(View.GONE);
            Analytics.trackEvent("purchase_number", "upgrade_package_error", plan.packageId1);
            return;
        }
        firstPlanIds = display.title.split(",");
        firstTitle.setText(display.priceText);
        firstSubtitle.setText(display.description);
        firstPriceText = display.message;
        firstPrice.setText(firstPriceText);
    }

    /**
     * Mirror of bindFirstPlan for the second option, writing secondPlanIds and secondPriceText.
     */
    public final void bindSecondPlan(UpgradePackageGroup plan, String price) {
        PaySubsHelper.PlanDisplay display = new PaySubsHelper.PlanDisplay();
        PaySubsHelper.fillPlanDisplay(plan.packageId2, this, display, price);
        if (StringHelper.isBlank(display.title)) {
            secondOptionLayout.setVisibility(View.GONE);
            Analytics.trackEvent("purchase_number", "upgrade_package_error", plan.packageId2);
            return;
        }
        secondPlanIds = display.title.split(",");
        secondTitle.setText(display.priceText);
        secondSubtitle.setText(display.description);
        secondPriceText = display.message;
        secondPrice.setText(secondPriceText);
    }

    /**
     * Free-trial mode has three sources: trial ids 15 or 16 read the stored plan config; otherwise
     * accounts with both new-plan and one-time-plan flags use the generated upgrade codes;
     * everything else gets the same fixed ids. Non-trial mode always reads the config through the
     * shifted and deep-fallback group lookups.
     */
    public final void initPlanPair() {
        planPair = new UpgradePackageGroup();
        if (isFreeTrialMode) {
            if (PaySubsHelper.isTrial15Or16(freeTrialProductId)) {
                ConfigUsPackageGroup config = PackageConfig.getInstance().loadPlanConfig();
                String freeUpg = FenmeNixGroupUtil.getTrialPlanSku(config);
                String smallUpg = FenmeNixGroupUtil.getRenewedPlan(config);
                planPair.packageId1 = FenmeNixText.getPlanId(freeUpg);
                planPair.packageG1 = FenmeNixText.getPlanKey(freeUpg);
                planPair.packageId2 = FenmeNixText.getPlanId(smallUpg);
                planPair.packageG2 = FenmeNixText.getPlanKey(smallUpg);
            } else {
                if (AccountSession.getInstance().useNewPlans) {
                    if (AccountSession.getInstance().useOneTimePlans) {
                        String plan08 = PaySubsHelper.getUpgrade01Code(false, "");
                        String plan20 = PaySubsHelper.getUpgrade06Code(false, "");
                        // The first option takes the code from getUpgrade06Code and the second the
                        // one from getUpgrade01Code, despite the local names.
                        planPair.packageId1 = FenmeNixText.getPlanId(plan20);
                        planPair.packageG1 = FenmeNixText.getPlanKey(plan20);
                        planPair.packageId2 = FenmeNixText.getPlanId(plan08);
                        planPair.packageG2 = FenmeNixText.getPlanKey(plan08);
                    } else {
                        // In the fixed branches the subscription key equals the product id.
                        planPair.packageId1 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
                        planPair.packageG1 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
                        planPair.packageId2 = "ar_group_cm_and_iap_new_fenmenix_01_upgrade_00";
                        planPair.packageG2 = "ar_group_cm_and_iap_new_fenmenix_01_upgrade_00";
                    }

                } else {
                    planPair.packageId1 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
                    planPair.packageG1 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
                    planPair.packageId2 = "ar_group_cm_and_iap_new_fenmenix_01_upgrade_00";
                    planPair.packageG2 = "ar_group_cm_and_iap_new_fenmenix_01_upgrade_00";
                }
            }
        } else {
            ConfigUsPackageGroup config = PackageConfig.getInstance().loadPlanConfig();
            String freeTrial = FenmeNixGroupUtil.getShiftedGroupId(config);
            planPair.packageId1 = FenmeNixText.getPlanId(freeTrial);
            planPair.packageG1 = FenmeNixText.getPlanKey(freeTrial);
            String smallTrial = FenmeNixGroupUtil.getGroupIdWithDeepFallback(config);
            planPair.packageId2 = FenmeNixText.getPlanId(smallTrial);
            planPair.packageG2 = FenmeNixText.getPlanKey(smallTrial);
        }
        // Binding without a price shows the options before store details load.
        bindFirstPlan(planPair, "");
        bindSecondPlan(planPair, "");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 comes from either purchase flow; any other code that is not the package
        // list is ignored.
        if (requestCode != SELECT_PACKAGE_REQUEST_CODE) {
            if (4 == requestCode) {
                if (resultCode != RESULT_OK || !data.getBooleanExtra("is_paypal", false)) {
                    dismissDialog();
                }
            }
            if (4 == requestCode && resultCode == RESULT_OK && data != null) {
                if (data.hasExtra("showSubsBuyAgainDialog")) {
                    data.getBooleanExtra("showSubsBuyAgainDialog", false);
                }
            }
        } else if (RESULT_OK == resultCode) {
            // Passes the package list's success up to this screen's caller.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat taps are dropped, so a double tap on buy can't start two payment screens.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int viewId = view.getId();
        if (viewId == ViewIds.back_button) {
            closeActivity();
        } else if (viewId == ViewIds.first_package_layout) {
            isFirstOptionSelected = true;
            updateDescription();
            applyFirstOptionStyle();
        } else if (viewId == ViewIds.second_package_layout) {
            isFirstOptionSelected = false;
            updateDescription();
            applySecondOptionStyle();
        } else if (viewId == ViewIds.buy_button) {
            // The buy button picks the flow by mode: the upgrade flow for free-trial mode, the
            // flow that sends a code request in orderAction otherwise.
            if (isFreeTrialMode) {
                startPurchaseFlow();
            } else {
                startFreePurchaseFlow();
            }
        } else if (viewId == ViewIds.other_packages_button) {
            openPackageSelector();
        } else if (viewId == ViewIds.terms_link) {
            Intent termsIntent = new Intent();
            // WebViewActivity gets "0" for the terms page and "1" for the privacy page.
            termsIntent.putExtra("type", "0");
            termsIntent.setClass(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this, WebViewActivity.class);
            startActivity(termsIntent);
        } else if (viewId == ViewIds.privacy_link) {
            Intent privacyIntent = new Intent();
            privacyIntent.putExtra("type", "1");
            privacyIntent.setClass(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this, WebViewActivity.class);
            startActivity(privacyIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared slot only if it still holds this handler, so another screen that
        // registered in its own onResume keeps its handler.
        if (CommonRestCallback.uiHandler == resultHandler) {
            CommonRestCallback.uiHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on every resume, so this screen takes the slot back after another screen held
        // it.
        CommonRestCallback.uiHandler = resultHandler;
    }

    /**
     * Logs one of four show events, picked by mode and send type in the same way as the
     * package-list labels.
     */
    public final void trackWindowShown() {
        if (isFreeTrialMode) {
            if (1 == sendMsgType) {
                Analytics.trackEvent("purchase_number", "multiple_window_show", "");
            } else {
                Analytics.trackEvent("purchase_number", "other_window_show", "");
            }
        } else {
            if (1 == sendMsgType) {
                Analytics.trackEvent("purchase_number", "free_multiple_window_show", "");
            } else {
                Analytics.trackEvent("purchase_number", "free_other_window_show", "");
            }
        }
    }

    /**
     * Like startPurchaseFlow, but it sends the code request JSON built from codeBean as
     * "orderAction", uses tag 3 and leaves out the old and new package extras.
     */
    public final void startFreePurchaseFlow() {
        String planIdStr = null;
        if (isFirstOptionSelected) {
            planIdStr = firstPlanIds[0];
            selectedPlanId = planPair.packageId1;
            selectedSubsPlanId = planPair.packageG1;
        } else {
            planIdStr = secondPlanIds[0];
            selectedPlanId = planPair.packageId2;
            selectedSubsPlanId = planPair.packageG2;
        }
        if (StringHelper.isBlank(selectedPlanId)) {
            MessageDialog dialog = new MessageDialog(PrivateTrialPackageSendOrReceiveNUpgradeActivity.this);
            dialog.setTitle(StringIds.purchase_error_title);
            dialog.showMessage(StringIds.purchase_error_message);
            dialog.setExtraButton(StringIds.dialog_ok, null);
            dialog.show();
        } else {
            showDialog();
            Intent intent = new Intent(this, AndroidPayMainActivity.class);
            intent.putExtra("planId", selectedPlanId);
            intent.putExtra("price", planIdStr);
            intent.putExtra("packageName", "");
            // The false argument is passed to buildCodeRequestJson as given.
            intent.putExtra("orderAction", PhoneUtils.buildCodeRequestJson(codeBean, false));
            intent.putExtra("tag", 3);
            intent.putExtra("is_renew", false);

            intent.putExtra("code_bean", codeBean);
            intent.putExtra("receiver_user_id", "");
            intent.putExtra("isSubs", true);
            intent.putExtra("subsPId", selectedSubsPlanId);
            if (1 == sendMsgType) {
                intent.putExtra("tagGA", "free_multiple_window_su");
            } else {
                intent.putExtra("tagGA", "free_other_window_su");
            }
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Reached through CommonRestCallback.uiHandler while this screen is resumed; only what 21000
     * with arg1 102 acts, closing the screen with RESULT_OK, and any other message is ignored.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 21000) {
                switch (message.arg1) {
                    case 102:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
