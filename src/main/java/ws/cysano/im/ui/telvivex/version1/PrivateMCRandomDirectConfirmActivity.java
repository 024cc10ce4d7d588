/*
 * Lets the user pick one of two subscription plans for a masked number and starts payment for it.
 * The plan_first_layout card is backed by the fenmenix_06 package data and the plan_second_layout
 * card by fenmenix_11. onCreate builds both cards, reads the number and country code from the
 * Intent, registers buyReceiver for purchase broadcasts and marks the direct-buy alert as shown.
 * Tapping a card sets freeSelected and restyles both cards. The buy button maps the chosen plan to
 * billing and product ids and launches AndroidPayMainActivity for a result, whose return dismisses
 * or keeps the progress dialog.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.fenmenix.text.CallingPlans;

import app.db2.CallPlanDao;

import app.analytics.PurchaseNumberHelper;

import phone.number.PhoneNumberFormatUtil;

import app.util.ClickGuard;
import app.util.StringHelper;
import app.util.PhoneUtils;

import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;

import resources.Ids;
import resources.Layouts;
import resources.Strings;
import res.Drawables;
import resources.Colors;
import app.locale.RandomFreeTrialNumberManager;
import app.dialog2.MessageDialog;

public class PrivateMCRandomDirectConfirmActivity extends BasePrivateActivity implements View.OnClickListener {

    public TextView numberView;
    public TextView descriptionView;
    public LinearLayout optionsLayout;
    /**
     * Both package arrays come from CallingPlans.getPackagesForPlan: index 0 is shown and sent as
     * the price, and indexes 1 and 2 are parsed as integers for the price line.
     */
    public String[] freeFenmeNixPackages;
    public String[] largeFenmeNixPackages;
    /**
     * true means plan_first_layout (fenmenix_06), false means plan_second_layout
     * (fenmenix_11). updateDescription and buyPlan both read it, so the description and the
     * purchased plan always follow the same choice.
     */
    public boolean freeSelected = true;
    public RelativeLayout freeOptionLayout, largeOptionLayout;
    public CodeBean codeBean;

    /**
     * Read from the country_code extra, defaulting to 32, and only passed back to
     * PrivateMultiCountrySelectNumberNewFlowActivity on close; buyPlan checks codeBean.countryCode
     * instead.
     */
    public int countryCode;
    /**
     * userId and premiumFlag are refreshed from CallPlanDao on every buyPlan call, not at
     * creation.
     */
    public String userId;
    public boolean premiumFlag;

    /**
     * Registered in onCreate and unregistered in onDestroy, pairing its lifetime with this
     * activity.
     */
    public InitPhoneNumberDataAfterBuyReceiver buyReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);
    public TextView freeDescriptionView;
    public TextView largeDescriptionView;
    public String freeDescription;
    public String largeDescription;
    public RelativeLayout freeOptionContainer;
    public RelativeLayout largeOptionContainer;
    public TextView freeTitleView;
    public TextView freePriceView;
    public ImageView freeOptionIcon;
    public TextView freeBadge;
    public TextView largeTitleView;
    public TextView largePriceView;
    public ImageView largeOptionIcon;
    public TextView largeBadge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and the back_btn share openCountrySelect, so both record the same close event and
        // return to country selection.
        addBackCallback(this::openCountrySelect);
        setContentView(Layouts.activity_private_mc_random_direct_confirm);
        findViewById(Ids.back_btn).setOnClickListener(this);
        findViewById(Ids.buy_btn).setOnClickListener(this);
        findViewById(Ids.privacy_link).setOnClickListener(this);
        findViewById(Ids.terms_link).setOnClickListener(this);
        // initViews must run before initFields, which sets text on numberView looked up in
        // initViews.
        initViews();
        initFields();
        registerConnectivityReceiver();
        // Runs on every creation of this screen, updating the shared RandomFreeTrialNumberManager
        // singleton.
        RandomFreeTrialNumberManager.getInstance().markDirectBuyAlertShown();
        PurchaseNumberHelper.recordPurchaseNumberDefault("mc_buy_in_country_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(buyReceiver);
    }

    private void initViews() {
        // Order matters: initOptionLayouts fills freeDescription and initFreeOption fills
        // largeDescription, and updateDescription reads one of them, so calling it earlier would
        // format a null description.
        initOptionLayouts();
        initFreeOption();
        updateDescription();
        optionsLayout = (LinearLayout) findViewById(Ids.options_layout);
        optionsLayout.findViewById(Ids.options_tag).setVisibility(View.GONE);
        numberView = (TextView) findViewById(Ids.number_text);
    }

    private void initFields() {
        codeBean = getIntent().getParcelableExtra("code_bean");
        numberView.setText(codeBean.maskedNumber());
        // country code
        countryCode = getIntent().getIntExtra("country_code",32);

    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        PhoneUtils.registerNotExportedReceiver(this, buyReceiver, intentFilter);
    }

    private String getProductId(String planGroup) {
        // Maps a plan group name to the subscription product id that buyPlan sends as the subsPId
        // extra.
        return CallingPlans.getPlanGroup(planGroup, false, "");
    }

    private String getBillingPlanId(String planLabel) {
        // Maps a plan group name to the billing plan id; buyPlan treats an empty result as the
        // plan being unavailable.
        return CallingPlans.getAltPlanGroup(planLabel, false, "");
    }


    private void openCountrySelect() {
        PurchaseNumberHelper.recordPurchaseNumber("mc_pack_buy_close_in_country");
        Intent intent = new Intent(this, PrivateMultiCountrySelectNumberNewFlowActivity.class);
        intent.putExtra("country_code", countryCode);
        startActivity(intent);
        finish();
    }

    /**
     * Sets up the plan_second_layout card in its unselected style (white background, badge hidden,
     * unselect icon, normal text colour), makes this activity its click listener and fills its
     * text through initLargePlanText.
     */
    public final void initFreeOption() {
        largeOptionLayout = (RelativeLayout) findViewById(Ids.plan_second_layout);
        largeOptionContainer = (RelativeLayout) largeOptionLayout.findViewById(Ids.plan_container);
        largeOptionContainer.setBackgroundResource(Drawables.pn_shape_roundrect_white);

        largeBadge = (TextView) largeOptionLayout.findViewById(Ids.plan_badge);
        largeBadge.setVisibility(View.GONE);

        largeDescriptionView = (TextView) largeOptionLayout.findViewById(Ids.plan_title);
        largePriceView = (TextView) largeOptionLayout.findViewById(Ids.plan_price);
        largeTitleView = (TextView) largeOptionLayout.findViewById(Ids.plan_label);
        largeTitleView.setTextColor(getResources().getColor(Colors.plan_text_normal));
        largeOptionIcon = (ImageView) largeOptionLayout.findViewById(Ids.plan_check_icon);
        largeOptionIcon.setBackgroundResource(Drawables.pn_rand_unselect);

        largeOptionLayout.setOnClickListener(this);
        initLargePlanText();
    }

    public final void initLargePlanText() {
        largeDescriptionView.setText(getString(Strings.ar_number_invitation_package_small_feature));
        largeFenmeNixPackages = new String[4];
        // The new array passed in is replaced by whatever getPackagesForPlan returns.
        largeFenmeNixPackages = CallingPlans.getPackagesForPlan("ar_group_mc_cm_and_iap_fenmenix_11", largeFenmeNixPackages, "");
        // parseInt throws NumberFormatException if index 1 or 2 is not a decimal integer, which
        // would abort onCreate, since this runs from initViews.
        int value = Integer.parseInt(largeFenmeNixPackages[1]);
        int minutesPerYear = CallingPlans.getHundredsGroup(value);
        value = Integer.parseInt(largeFenmeNixPackages[2]);
        int lowerDollars = CallingPlans.getHundreds(value);
        // The price line gets lowerDollars from index 2 through getHundreds and minutesPerYear
        // from index 1 through getHundredsGroup; index 0 goes through plan_price_format into
        // largeDescription, which updateDescription reuses.
        largePriceView.setText(getString(Strings.ar_number_invitation_package_price, String.valueOf(lowerDollars), String.valueOf(minutesPerYear)));
        largeDescription = getString(Strings.ar_number_invitation_package_small_label, getString(Strings.plan_price_format, largeFenmeNixPackages[0]));
        largeTitleView.setText(largeDescription);
    }

    public final void initFreePlanText() {
        freeTitleView.setText(getString(Strings.ar_number_invitation_package_medium_feature));
        freeFenmeNixPackages = new String[4];
        // Same parsing as initLargePlanText but for fenmenix_06, with the feature text on
        // freeTitleView and the price label on freeDescriptionView.
        freeFenmeNixPackages = CallingPlans.getPackagesForPlan("ar_group_mc_cm_and_iap_fenmenix_06", freeFenmeNixPackages, "");
        int value = Integer.parseInt(freeFenmeNixPackages[1]);
        int minutesPerYear = CallingPlans.getHundredsGroup(value);
        value = Integer.parseInt(freeFenmeNixPackages[2]);
        int lowerDollars = CallingPlans.getHundreds(value);
        freePriceView.setText(getString(Strings.ar_number_invitation_package_price, String.valueOf(lowerDollars), String.valueOf(minutesPerYear)));
        freeDescription = getString(Strings.ar_number_invitation_package_medium_label, getString(Strings.plan_price_format, freeFenmeNixPackages[0]));
        freeDescriptionView.setText(freeDescription);
    }

    /**
     * Looks up confirm_description on each call and fills the confirmation string with the chosen
     * plan's description; after tapping plan_second_layout, freeSelected is false, so
     * largeDescription is used.
     */
    public final void updateDescription() {
        descriptionView = (TextView) findViewById(Ids.confirm_description);
        if (freeSelected) {
            descriptionView.setText(getString(Strings.ar_number_invitation_confirmation_label, freeDescription));
        } else {
            descriptionView.setText(getString(Strings.ar_number_invitation_confirmation_label, largeDescription));
        }
    }

    /**
     * Shared by startActivityForResult in buyPlan and the check in onActivityResult.
     */
    private static final int FT_PREMIUM_BUY_CODE = 4;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress dialog from buyPlan stays open only when the payment activity returns
        // RESULT_OK with is_paypal true; any other result, such as a cancel, dismisses it.
        if (FT_PREMIUM_BUY_CODE == requestCode) {
            if(resultCode != RESULT_OK || !data.getBooleanExtra("is_paypal", false))
                dismissDialog();

        }

        if (FT_PREMIUM_BUY_CODE == requestCode && RESULT_OK == resultCode) {
            if (data != null && data.hasExtra("showSubsBuyAgainDialog")) {
                boolean showSubsBuyAgainDialog = data.getBooleanExtra("showSubsBuyAgainDialog", false);
            }
        }
    }
    @Override
    public void onClick(View view) {
        if (!ClickGuard.isFastClick()) {
            final int viewId = view.getId();
            if (viewId == Ids.back_btn) {
                openCountrySelect();
            } else if (viewId == Ids.plan_first_layout) {
                // freeSelected is set before updateDescription and the restyle, so the description
                // and a later buyPlan both follow the new choice.
                freeSelected = true;
                updateDescription();
                selectFreeOption();
            } else if (viewId == Ids.plan_second_layout) {
                freeSelected = false;
                updateDescription();
                selectLargeOption();
            } else if (viewId == Ids.buy_btn) {
                buyPlan();
            } else if (viewId == Ids.privacy_link) {
                Intent intent1 = new Intent();
                intent1.putExtra("type", "0");
                intent1.setClass(PrivateMCRandomDirectConfirmActivity.this, WebViewActivity.class);
                startActivity(intent1);
            }
            else if (viewId == Ids.terms_link) {
                Intent intent1 = new Intent();
                intent1.putExtra("type", "1");
                intent1.setClass(PrivateMCRandomDirectConfirmActivity.this, WebViewActivity.class);
                startActivity(intent1);
            }
        }
    }

    /**
     * Styles plan_first_layout as selected (stroke background, badge visible, select icon,
     * selected text colour) and plan_second_layout as unselected; selectLargeOption mirrors this,
     * except that it shows neither badge.
     */
    public final void selectFreeOption() {
        freeOptionContainer.setBackgroundResource(Drawables.pn_shape_roundrect_stroke);
        freeBadge.setVisibility(View.VISIBLE);
        freeOptionIcon.setBackgroundResource(Drawables.pn_rand_select);
        freeDescriptionView.setTextColor(getResources().getColor(Colors.plan_text_selected));
        largeOptionContainer.setBackgroundResource(Drawables.pn_shape_roundrect_white);
        largeBadge.setVisibility(View.GONE);
        largeOptionIcon.setBackgroundResource(Drawables.pn_rand_unselect);
        largeTitleView.setTextColor(getResources().getColor(Colors.plan_text_normal));
    }

    public final void selectLargeOption() {
        freeOptionContainer.setBackgroundResource(Drawables.pn_shape_roundrect_white);
        freeBadge.setVisibility(View.GONE);
        freeOptionIcon.setBackgroundResource(Drawables.pn_rand_unselect);
        freeDescriptionView.setTextColor(getResources().getColor(Colors.plan_text_normal));
        largeOptionContainer.setBackgroundResource(Drawables.pn_shape_roundrect_stroke);
        largeBadge.setVisibility(View.GONE);
        largeOptionIcon.setBackgroundResource(Drawables.pn_rand_select);
        largeTitleView.setTextColor(getResources().getColor(Colors.plan_text_selected));
    }

    /**
     * Looks up the child views of the plan_first_layout card that the select methods restyle, so
     * it must run before any of them, and fills the card's text.
     */
    public final void initOptionLayouts() {
        freeOptionLayout = (RelativeLayout) findViewById(Ids.plan_first_layout);
        freeOptionContainer = (RelativeLayout) freeOptionLayout.findViewById(Ids.plan_container);
        freeBadge = (TextView) freeOptionLayout.findViewById(Ids.plan_badge);
        freeTitleView = (TextView) freeOptionLayout.findViewById(Ids.plan_title);
        freePriceView = (TextView) freeOptionLayout.findViewById(Ids.plan_price);
        freeDescriptionView = (TextView) freeOptionLayout.findViewById(Ids.plan_label);
        freeOptionIcon = (ImageView) freeOptionLayout.findViewById(Ids.plan_check_icon);

        freeOptionLayout.setOnClickListener(this);
        initFreePlanText();
    }

    public final void buyPlan() {
        String processName = null;
        String plan = null;
        String planPrice = null;
        String subsProductId = null;
        // Refreshed here so the receiver gets the user and premium state as they are at purchase
        // time.
        userId = CallPlanDao.getUserId();
        premiumFlag = !CallPlanDao.isNonPremium();
        buyReceiver.setShowBuyAgainDialog(false);
        // Set up before payment starts with step 33, which is also stored in the static
        // m_PurchaseStep and sent as the tag extra, so the receiver already holds the number, user
        // and premium state when purchase broadcasts arrive.
        buyReceiver.setupWithDisplayInfo(codeBean,
                codeBean.maskedNumber(), userId, premiumFlag,
                33, false);
        InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep = 33;
        // The analytics event for the chosen plan is recorded before the checks below, so it is
        // logged even if buyPlan stops at one of their dialogs.
        if (freeSelected) {
            planPrice = freeFenmeNixPackages[0];
            processName = "MC_CM_AND_IAP_FENMENIX_06";
            PurchaseNumberHelper.recordPurchaseNumber("mc_pack_media_buy_in_country");
        } else {
            planPrice = largeFenmeNixPackages[0];
            processName = "MC_CM_AND_IAP_FENMENIX_11";
            PurchaseNumberHelper.recordPurchaseNumber("mc_pack_large_buy_in_country");
        }
        // processName is mapped twice: getBillingPlanId gives the planId extra and getProductId
        // the subsPId extra.
        plan = getBillingPlanId(processName);
        // Both early exits return before showDialog, so no progress dialog is left open when the
        // plan is unavailable or the region is special-cased.
        if (StringHelper.isEmpty(plan)) {
            MessageDialog msgDialog = new MessageDialog(this);
            msgDialog.setTitle(Strings.ar_oops_title);
            msgDialog.showMessage(Strings.ar_number_invitation_small_package_not_available);
            msgDialog.setExtraButton(Strings.ok, null);
            msgDialog.show();
            return;
        }

        // Checks the country code inside codeBean, not the countryCode field read from the Intent.
        if (PhoneNumberFormatUtil.isSpecialRegion(codeBean.countryCode)) {
            MessageDialog msgDialog = new MessageDialog(this);
            msgDialog.setTitle(Strings.ar_oops_title);
            msgDialog.showMessage(Strings.purchase_number_dialog_logo_message);
            msgDialog.setExtraButton(Strings.dialog_logo_cancel, null);
            msgDialog.show();
            return;
        }

        showDialog();
        subsProductId = getProductId(processName);
        Intent intent = new Intent(PrivateMCRandomDirectConfirmActivity.this, AndroidPayMainActivity.class);
        intent.putExtra("planId", plan);
        intent.putExtra("price", planPrice);
        intent.putExtra("packageName", "");
        intent.putExtra("orderAction", PhoneUtils.buildCodeRequestJson(codeBean, false));
        intent.putExtra("tag", 33);
        intent.putExtra("is_renew", false);
        intent.putExtra("code_bean", codeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", true);
        intent.putExtra("subsPId", subsProductId);
        intent.putExtra("showSubsBuyAgainDialog", false);
        // The result returns to onActivityResult under FT_PREMIUM_BUY_CODE, which decides whether
        // the progress dialog shown above is dismissed.
        startActivityForResult(intent, FT_PREMIUM_BUY_CODE);
    }
}
