/*
 * Shows a single discounted plan offer for the number carried in the code_bean extra, and lets the
 * user either buy it or move on to the full package list. onCreate sets the layout and wires the
 * click listeners. It then calls initViews, which finds the views, and initFields, which reads the
 * CodeBean and the price list. Last, it registers the shared InitPhoneNumberDataAfterBuyReceiver
 * for purchase broadcasts. startPurchase prepares that receiver before it launches the payment
 * screen with request code 4, and onActivityResult closes the progress dialog when that screen
 * returns. The back gesture and both select-another-plan controls go through goToSelectPackage,
 * which also finishes this screen.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db2.CallPlanDao;

import app.analytics.PurchaseNumberHelper;

import app.util.ClickGuard;
import app.util.PhoneUtils;

import app.product.AccountSession;

import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class Private29dot99PackageDetentionActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Read from the launching intent in initFields; passed on to both the package selection screen
     * and the payment screen.
     */
    public CodeBean codeBean;
    public Button payButton;
    public String accountId;
    public boolean isFirstTime;
    /**
     * Created in the constructor so one instance exists before onCreate registers it and before
     * onDestroy unregisters it.
     */
    public InitPhoneNumberDataAfterBuyReceiver receiver;
    public TextView titleView;
    public LinearLayout container;
    /**
     * Holds the detention price resource split on commas; only element 0 is read, so a resource
     * text "x,y" gives the displayed price "x".
     */
    public String[] prices = null;
    public TextView priceView;

    public Private29dot99PackageDetentionActivity() {
        super();
        receiver = new InitPhoneNumberDataAfterBuyReceiver(this);
    }

    private void initFields() {
        Intent intent = getIntent();
        codeBean = intent.getParcelableExtra("code_bean");
        // Relies on the launching intent carrying a code_bean extra; titleView must already have
        // been found by initViews.
        titleView.setText(codeBean.formatNationalNumber());
        String priceText = getString(ResourceIds3.private_number_29_99_detention_price);
        prices = priceText.split(",");
        // Must come after prices is assigned, because updatePriceText reads prices[0].
        updatePriceText();
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        // The same receiver instance is unregistered in onDestroy, so registration and
        // unregistration must stay paired one to one.
        PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
    }

    private void goToSelectPackage() {
        PurchaseNumberHelper.recordPurchaseNumber("pack_2999_detent_close");
        Intent selectIntent = new Intent(this, PrivateSelectPackageActivity.class);
        // Passes the formatted number, the raw number and the whole bean, so the next screen does
        // not need to rebuild any of them.
        selectIntent.putExtra("phone_number_format", codeBean.formatNationalNumber());
        selectIntent.putExtra("phone_number", codeBean.phoneNumber);
        selectIntent.putExtra("code_bean", codeBean);
        startActivity(selectIntent);
        // Finishing removes this offer from the back stack, so going back from the selection
        // screen does not return here.
        finish();
    }

    private void initViews() {
        prepareLayout();
        // setupPayButton does its own lookup of the buy button, so its place among the other
        // lookups does not matter.
        setupPayButton();

        titleView = (TextView) findViewById(ResourceIds2.private_package_detention_phone_number_textview);
        container = findViewById(ResourceIds2.private_package_detention_container);
        container.findViewById(ResourceIds2.compare_text_bac_right).setVisibility(View.GONE);
        priceView = findViewById(ResourceIds2.bac_password_detention_price_textview);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 matches the one used in startPurchase.
        if (requestCode == 4) {
            // The progress dialog stays open only when the payment screen returned RESULT_OK with
            // is_paypal set to true; every other outcome dismisses it.
            if (resultCode != RESULT_OK || !data.getBooleanExtra("is_paypal", false)) {
                dismissDialog();
            }
            if (4 == requestCode && resultCode == RESULT_OK && data != null && data.hasExtra("showSubsBuyAgainDialog")) {
                boolean showSubsBuyAgainDialog = data.getBooleanExtra("showSubsBuyAgainDialog", false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickGuard reports as too rapid are ignored, so a double tap cannot start two
        // purchases or two navigations.
        if (!ClickGuard.isFastClick()) {
            int id = v.getId();
            // The button and the text view lead to the same action.
            if (id == ResourceIds2.private_package_detention_select_another_plan_button
                    || id == ResourceIds2.private_package_detention_select_another_plan_textview) {
                goToSelectPackage();
            } else if (id == ResourceIds2.private_package_detention_buy_button) {
                startPurchase();
            } else if (id == ResourceIds2.terms_of_use) {
                Intent intent = new Intent();
                // WebViewActivity is told which page to load through the type extra: "0" here for
                // the terms of use, "1" below for the privacy policy.
                intent.putExtra("type", "0");
                intent.setClass(this, WebViewActivity.class);
                startActivity(intent);
            } else if (id == ResourceIds2.privacy_policy) {
                Intent intent2 = new Intent();
                intent2.putExtra("type", "1");
                intent2.setClass(this, WebViewActivity.class);
                startActivity(intent2);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back leads to the package selection screen instead of simply closing this offer.
        addBackCallback(() -> {
            goToSelectPackage();
        });
        setContentView(ResourceIdsGroupG.group3);
        findViewById(ResourceIds2.privacy_policy).setOnClickListener(this);
        findViewById(ResourceIds2.private_package_detention_select_another_plan_button).setOnClickListener(this);
        findViewById(ResourceIds2.private_package_detention_select_another_plan_textview).setOnClickListener(this);
        findViewById(ResourceIds2.terms_of_use).setOnClickListener(this);
        // initViews must run before initFields, because initFields writes into titleView and
        // priceView.
        initViews();
        initFields();
        registerConnectivityReceiver();
        PurchaseNumberHelper.recordPurchaseNumberDefault("package_2999_detent_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public final void startPurchase() {
        PurchaseNumberHelper.recordPurchaseNumber("pack_2999_pay_click");
        showDialog();
        accountId = CallPlanDao.getUserId();
        isFirstTime = !CallPlanDao.isVerified();
        receiver.setShowBuyAgainDialog(false);
        receiver.setupWithDisplayInfo(codeBean, codeBean.formatNationalNumber(), accountId, isFirstTime, 32, false);
        // The static step is shared by every receiver instance; it is kept equal to the 32 passed
        // to setupWithDisplayInfo and to the tag extra below.
        InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep = 32;
        String priceText = this.getString(ResourceIds3.private_number_29_99_detention_price);
        // This local array hides the field, but it is split from the same resource, so prices[0]
        // is the same value that is shown on screen.
        String[] prices = priceText.split(",");
        // The plan id and the subscription product id are resolved from the same key and flag, so
        // they describe the same offer.
        String planId = AccountSession.getInstance().getPlanId("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE", true);
        String subsProId = AccountSession.getInstance().getSubsProductId("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE", true);

        Intent payIntent = new Intent(this, AndroidPayMainActivity.class);
        payIntent.putExtra("planId", planId);
        payIntent.putExtra("price", prices[0]);
        payIntent.putExtra("packageName", "");
        payIntent.putExtra("orderAction", PhoneUtils.buildCodeRequestJson(codeBean, false));
        payIntent.putExtra("tag", 32);
        payIntent.putExtra("is_renew", false);
        payIntent.putExtra("code_bean", codeBean);
        payIntent.putExtra("receiver_user_id", "");

        // Marks the order as a subscription and supplies the product id that AccountSession
        // resolved.
        payIntent.putExtra("isSubs", true);
        payIntent.putExtra("subsPId", subsProId);
        payIntent.putExtra("showSubsBuyAgainDialog", false);

        startActivityForResult(payIntent, 4);
    }

    public final void setupPayButton() {
        payButton = findViewById(ResourceIds2.private_package_detention_buy_button);
        payButton.setOnClickListener(this);
        // Builds a two-line label: the buy text, a newline, and then the reference price with
        // strikethrough styling.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(new SpannableString(this.getString(ResourceIds3.private_number_29_99_package_buy_text)));
        builder.append("\n");
        builder.append(buildStrikeText(this.getString(ResourceIds3.private_number_group_price_99)));
        payButton.setText(builder);
    }

    public final void prepareLayout() {
    }

    public final void updatePriceText() {
        // Three format strings are applied from the inside out: prices[0] fills
        // group_standard_price, that result fills group_standard_price_line, and that result fills
        // group_monthly_standard_price. With formats "%s", "(%s)" and "%s/mo" and price x, the
        // view shows "(x)/mo".
        priceView.setText(getString(ResourceIds3.group_monthly_standard_price,
                getString(ResourceIds3.group_standard_price_line,
                        getString(ResourceIds3.group_standard_price, prices[0]))));
    }

    public final SpannableString buildStrikeText(String text) {
        SpannableString ss = new SpannableString(text);
        // All three spans cover the whole text, and INCLUSIVE_INCLUSIVE means text later inserted
        // at either edge takes the same styling.
        ss.setSpan(new StrikethroughSpan(), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.strike_d)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(DimenRes.strike_text_size)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }
}
