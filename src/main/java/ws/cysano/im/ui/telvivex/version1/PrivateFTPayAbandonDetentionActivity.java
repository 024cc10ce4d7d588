/*
 * Shows a retention screen for a number whose purchase was abandoned, and offers to lock the
 * number passed in as the code_bean extra. onCreate wires four buttons, shows the formatted number
 * and registers buyReceiver for lock, parameter, package-detail and order-result broadcasts;
 * onDestroy unregisters it. The lock button calls lockNumber, which sets up buyReceiver with the
 * number, user and premium state before the REST lock call. Closing or pressing back records an
 * analytics event and replaces this screen with Private29dot99PackageDetentionActivity, passing on
 * the same code_bean.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.db2.CallPlanDao;

import app.analytics.PurchaseNumberHelper;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;

import resources.Ids;
import resources.Layouts;
import res.Drawables;
import resources.Dimens;

public class PrivateFTPayAbandonDetentionActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts only while
     * this activity exists.
     */
    public InitPhoneNumberDataAfterBuyReceiver buyReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);
    public CodeBean codeBean;
    public String userId;
    public boolean premiumFlag;
    public TextView leftTextView;
    public TextView descriptionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back takes the same path as the close button, so both record ft_cancelany_close and open
        // the next retention screen instead of simply closing.
        addBackCallback(this::openDetentionActivity);
        setContentView(Layouts.activity_private_ft_pay_abandon_detention);
        findViewById(Ids.close_btn).setOnClickListener(this);
        findViewById(Ids.lock_btn).setOnClickListener(this);
        findViewById(Ids.privacy_link).setOnClickListener(this);
        findViewById(Ids.terms_link).setOnClickListener(this);
        // initViews must run before initFields, because initFields writes the formatted number
        // into descriptionView, which initViews looks up.
        initViews();
        initFields();
        registerConnectivityReceiver();
        PurchaseNumberHelper.recordPurchaseNumberDefault("ft_pay_cancel_detent_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(buyReceiver);
    }

    private void initFields() {
        codeBean = getIntent().getParcelableExtra("code_bean");
        userId = CallPlanDao.getUserId();
        // Stored inverted: true unless CallPlanDao reports the user as non-premium.
        premiumFlag = !CallPlanDao.isNonPremium();
        descriptionView.setText(codeBean.formatNationalNumber());
    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        PhoneUtils.registerNotExportedReceiver(this, buyReceiver, intentFilter);
    }

    private void openDetentionActivity() {
        PurchaseNumberHelper.recordPurchaseNumber("ft_cancelany_close");
        Intent intent = new Intent(this, Private29dot99PackageDetentionActivity.class);
        intent.putExtra("code_bean", codeBean);
        startActivity(intent);
        // finish removes this screen, so going back from the next screen does not return here.
        finish();
    }

    private void initViews() {
        initIconView();
        descriptionView = ((TextView) findViewById(Ids.number_text));
    }

    private void lockNumber(boolean retryFlag, boolean showBuyAgainDialog) {
        // With no number there is nothing to lock, so neither the analytics event nor the progress
        // dialog happens.
        if (codeBean == null) {
            return;
        }
        PurchaseNumberHelper.recordPurchaseNumber("ft_btn_click_in_cancelany");

        showDialog();
        buyReceiver.setShowBuyAgainDialog(showBuyAgainDialog);

        // The receiver is set up before the REST call so it already holds the number, user id,
        // premium flag and step when replies arrive; the same step value 31 is also written to the
        // shared static m_PurchaseStep.
        buyReceiver.setupWithDisplayInfo(codeBean, codeBean.formatNationalNumber(), userId, premiumFlag,
                31, true);
        InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep = 31;
        try {
            CommonRestCall.lockNumber(codeBean.phoneNumber, String.valueOf(codeBean.countryCode),
                    String.valueOf(codeBean.providerId), retryFlag);
        } catch (Exception e) {
            // If the call throws, the error is logged and the progress dialog shown above is
            // dismissed.
            e.printStackTrace();
            CMTracer.error("PrivateFTPayAbandonDetentionActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    private void initIconView() {
        leftTextView = (TextView) findViewById(Ids.title_icon_text);
        Drawable leftDrawable = getResources().getDrawable(Drawables.pn_rand_icon_pre);
        leftDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(Dimens.icon_width),
                getResources().getDimensionPixelSize(Dimens.icon_height));
        leftTextView.setCompoundDrawables(leftDrawable, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int FT_PREMIUM_BUY_CODE = 4;

        // The progress dialog is dismissed unless the result is RESULT_OK with is_paypal set to
        // true; a cancelled result, or an OK result without that extra, both dismiss it.
        if (FT_PREMIUM_BUY_CODE == requestCode) {
            if (resultCode != RESULT_OK || !data.getBooleanExtra("is_paypal", false))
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
        // Clicks for which ClickGuard.isFastClick returns true are ignored entirely.
        if (!ClickGuard.isFastClick()) {
            final int viewId = view.getId();
            if (viewId == Ids.close_btn) {// 去另外一个页面
                openDetentionActivity();
            } else if (viewId == Ids.lock_btn) {
                lockNumber(true, false);
            } else if (viewId == Ids.privacy_link) {
                Intent intent1 = new Intent();
                // WebViewActivity gets type "0" for the privacy link and "1" for the terms link.
                intent1.putExtra("type", "0");
                intent1.setClass(PrivateFTPayAbandonDetentionActivity.this, WebViewActivity.class);
                startActivity(intent1);
            } else if (viewId == Ids.terms_link) {
                Intent intent1 = new Intent();
                intent1.putExtra("type", "1");
                intent1.setClass(PrivateFTPayAbandonDetentionActivity.this, WebViewActivity.class);
                startActivity(intent1);
            }
        }
    }
}
