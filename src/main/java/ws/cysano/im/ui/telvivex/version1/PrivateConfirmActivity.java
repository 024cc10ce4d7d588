/*
 * Confirms the user's choice of a number before it is locked or rebound. The screen shows a banner
 * carousel whose page selection swaps the title and subtitle, the formatted number, and, for
 * eligible users, a free-trial footer. When a coupon extra is present, the confirm button rebinds
 * the number to an existing call plan; otherwise it asks the server to lock the number. Both paths
 * show the progress dialog, and the lock path first configures the shared receiver, which is
 * registered for lock, order, parameter, package detail and order result broadcasts. Pressing back
 * while the footer shows opens a detention screen with request code 1, and an OK result from it
 * locks the number for the free trial.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.listener.OnPageChangeListener;

import app.db2.CallPlanDao;

import app.analytics.PurchaseNumberHelper;

import app.more.PromptDialog;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.StringHelper;
import app.util.PhoneUtils;

import app.banner.BannerItem;
import app.banner.ResourceBannerAdapter;

import app.telvivex.gift.GiftTrialManager;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class PrivateConfirmActivity extends BasePrivateActivity implements View.OnClickListener {
    public TextView titleView;
    public TextView subtitleView;

    /**
     * Stays null until showFooter(true) runs; onClick and styleConfirmButton both treat null as a
     * hidden footer.
     */
    public RelativeLayout footerLayout;
    public TextView extraTextView;
    public LinearLayout footerContainer;

    public Banner banner;
    public CircleIndicator indicator;

    public Button confirmButton;
    public TextView phoneNumberView;
    public TextView leftIconView;

    public CodeBean codeBean;
    public String formattedNumber;
    public String accountId;
    public boolean isNotVerified;
    /**
     * Taken from the isUsPhone extra in loadIntentData; it is one of the three conditions in
     * checkFtConfirm.
     */
    public boolean isUsPhone = false;
    public InitPhoneNumberDataAfterBuyReceiver receiver;

    public PrivateConfirmActivity() {
        super();
        receiver = new InitPhoneNumberDataAfterBuyReceiver(this);
    }

    private void setupLeftIcon() {
        leftIconView = findViewById(ResourceIds2.bac_password_expiry_warning_textview2);
        Drawable drawable = this.getResources().getDrawable(ResourceIds.icon_security_tips_normal);
        // setCompoundDrawables draws the drawable at its current bounds, so the bounds must be set
        // here: the width comes from refresh_balance_float_view_height and the height from
        // security_tips_icon_height.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(DimenRes.refresh_balance_float_view_height), getResources().getDimensionPixelSize(DimenRes.security_tips_icon_height));
        leftIconView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * The message is built as something_in_us plus a space, the 160 text in the secondary color, "
     * and " in black, and then the sms text in the secondary color; showGiveUpDialog uses it as
     * the dialog body.
     */
    private android.text.SpannableStringBuilder buildConfirmText() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(ResourceIds3.something_in_us) + " ");
        spannableStringBuilder.append(buildSecondaryText(getString(ResourceIds3.private_number_confirm_160)));
        spannableStringBuilder.append(buildPrimaryText(" and "));
        spannableStringBuilder.append(buildSecondaryText(getString(ResourceIds3.private_number_confirm_sms)));
        return spannableStringBuilder;
    }

    /**
     * The footer views are looked up only when show is true, and false does nothing, so this
     * method can reveal the footer but never hide it.
     */
    private void showFooter(boolean show) {
        if (show) {
            extraTextView = (TextView) findViewById(ResourceIds2.bac_password_detention_price_textview);
            footerLayout = (RelativeLayout) findViewById(ResourceIds2.private_number_number_layout);
            footerLayout.setVisibility(View.VISIBLE);
            footerContainer = (LinearLayout) findViewById(ResourceIds2.private_number_number_container);
            extraTextView.setVisibility(View.VISIBLE);
            footerContainer.setVisibility(View.VISIBLE);
        }
    }

    private SpannableString buildPrimaryText(String input) {
        SpannableString ss = new SpannableString(input);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.black)), 0, input.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

    private SpannableString buildSecondaryText(String input) {
        SpannableString ss = new SpannableString(input);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.ff746e72)), 0, input.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * Sets up the banner with the default plan items; the click and scroll callbacks are left
     * empty.
     */
    private void initFields() {
        // Configure the banner and indicator behavior.
        ResourceBannerAdapter adapter = new ResourceBannerAdapter(BannerItem.defaultPlans());
        banner.setAdapter(adapter)
                .setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(Object data, int position) {
                    }
                })
                .addOnPageChangeListener(new OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Pages 0, 1 and 2 each map to a title and subtitle pair; any other
                        // position leaves the current text unchanged, and the null checks stop a
                        // missing view from throwing.
                        if (position == 0) {
                            if (titleView != null) {
                                titleView.setText(getText(ResourceIds3.private_number_confirm_01));
                            }
                            if (subtitleView != null) {
                                subtitleView.setText(getText(ResourceIds3.private_number_confirm_02));
                            }
                        } else if (1 == position) {
                            if (titleView != null) {
                                titleView.setText(getText(ResourceIds3.private_number_confirm_06));
                            }
                            if (subtitleView != null) {
                                subtitleView.setText(getText(ResourceIds3.private_number_confirm_03));
                            }
                        } else if (2 == position) {
                            if (titleView != null) {
                                titleView.setText(getText(ResourceIds3.private_number_confirm_04));
                            }
                            if (subtitleView != null) {
                                subtitleView.setText(getText(ResourceIds3.private_number_confirm_05));
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

        // Configure the indicator.
        banner.setIndicator(indicator, false);
        banner.setIndicatorNormalColor(getResources().getColor(ColorRes.banner_indicator_normal));
        banner.setIndicatorSelectedColor(getResources().getColor(ColorRes.main_top_bar_normal));
        // The normal and selected indicator widths are the same, so only the color marks the
        // current page.
        banner.setIndicatorNormalWidth((int) getResources().getDimension(DimenRes.banner_indicator_width));
        banner.setIndicatorSelectedWidth((int) getResources().getDimension(DimenRes.banner_indicator_width));
    }

    private void registerConnectivityReceiver() {
        // Adds the lock and order actions to the three actions the offer screen also listens for.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
    }

    private void rebindPhoneNumber(final CodeBean codeBean) {
        // A null bean returns before any dialog is shown.
        if (codeBean == null)
            return;
        showDialog();
        try {
            CMTracer.info("PrivateConfirmActivity", "RebindPhoneNum:" + codeBean.isoCountryName);
            // Only the exact code "CA" takes the longer call, which adds a fixed string and the
            // provider id; a null isoCountryName falls through to the other branch.
            if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
                CMTracer.info("PrivateConfirmActivity", "RebindPhoneNum_CA:" + codeBean.phoneNumber);
                // The command tag 29 is the same value requestLockNumber uses for the purchase
                // step; the callPlanId extra defaults to 0 when it is absent.
                Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0L,
                        29, codeBean.countryCode, codeBean.areaCode, codeBean.phoneNumber, codeBean.phoneType,
                        getIntent().getIntExtra("callPlanId", 0), codeBean.codeSent, "CM00001", codeBean.providerId);
            } else {
                CMTracer.info("PrivateConfirmActivity",
                        "RebindPhoneNum: cmdCookie--0" +
                                "commandTag--" + 29 +
                                "countryCode--" + codeBean.countryCode +
                                "areaCode--" + codeBean.areaCode +
                                "phoneNumber--" + codeBean.phoneNumber +
                                "phoneType--" + codeBean.phoneType +
                                "rebindToCallPlanId--" + getIntent().getIntExtra("callPlanId", 0) +
                                "specialNumber--" + codeBean.codeSent);
                Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0L,
                        29, codeBean.countryCode, codeBean.areaCode, codeBean.phoneNumber, codeBean.phoneType,
                        getIntent().getIntExtra("callPlanId", 0), codeBean.codeSent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateConfirmActivity", e.getMessage());
            // When the native call throws, the dialog opened above is dismissed.
            dismissDialog();
        }
        showErrorDialog();
    }

    private void initViews() {
        titleView = (TextView) findViewById(ResourceIds2.private_confirm_phone_number_select_title_textview);
        subtitleView = (TextView) findViewById(ResourceIds2.private_confirm_phone_number_select_subtitle_textView);
        indicator = (CircleIndicator) findViewById(ResourceIds2.private_confirm_number_banner_indicator);
        // The banner must be found before setupBannerSize, which replaces its layout params.
        banner = (Banner) findViewById(ResourceIds2.private_confirm_phone_number_banner);
        phoneNumberView = (TextView) findViewById(ResourceIds2.private_package_detention_phone_number_textview);
        setupBannerSize();
        setupLeftIcon();
        confirmButton = (Button) findViewById(ResourceIds2.private_confirm_confirm_button);
        // The confirm button gets its listener here, while the other clickable views get theirs in
        // onCreate.
        confirmButton.setOnClickListener(this);
    }

    public final void updateConfirmButton() {
        String code = getIntent().getStringExtra("coupon");
        // A non-empty coupon extra relabels the button with the redeem text; onClick checks the
        // same condition to choose rebind over lock.
        if (!StringHelper.isEmpty(code)) {
            confirmButton.setText(ResourceIds3.n130_apply_redeem_txt);
        }
    }

    public void showGiveUpDialog() {
        PromptDialog promptDialog = new PromptDialog(this);
        promptDialog.setTitle(ResourceIds3.n32_pub_tip_txt);
        promptDialog.setMessage(buildConfirmText());
        // Continue locks the number for the free-trial purpose, with the buy-again flag off.
        promptDialog.setPositiveButton(ResourceIds3.free_trial_confirm_dialog_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseNumberHelper.recordPurchaseNumber("ft_pay_contiune_click_in_confirm");
                requestLockNumber(true, false);
            }
        });
        // Give up opens the abandon detention screen with the same bean and finishes this screen.
        promptDialog.setNegativeButton(ResourceIds3.free_trial_confirm_dialog_give_up, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseNumberHelper.recordPurchaseNumber("ft_pay_giveup_click_in_confirm");
                Intent intent = new Intent(PrivateConfirmActivity.this, PrivateFTPayAbandonDetentionActivity.class);
                intent.putExtra("code_bean", codeBean);
                startActivity(intent);
                finish();
            }
        });
        promptDialog.hideNeutralButton();
        promptDialog.show();
    }

    public final void checkFtConfirm() {
        // The footer appears only when freeChance is exactly 1, the number is a US number, and the
        // free trial has not been used; all three must hold.
        boolean isOk = GiftTrialManager.getInstance().freeChance == 1;
        if (isOk && isUsPhone && !CallPlanDao.isFreeTrialUsed()) {
            showFooter(true);
            PurchaseNumberHelper.recordPurchaseNumberDefault("ft_confirm_view");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the back-detention screen, which returns RESULT_OK only from
        // its "sure not" button.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                requestLockNumber(true, false);
            }
        } else if (4 == requestCode) {
            // The progress dialog stays open only for RESULT_OK with is_paypal set to true.
            if (resultCode != RESULT_OK || data == null || !data.getBooleanExtra("is_paypal", false)) {
                dismissDialog();
            }

            if (4 == requestCode && resultCode == RESULT_OK && data != null && data.hasExtra("showSubsBuyAgainDialog")) {
                boolean showSubsBuyAgainDialog = data.getBooleanExtra("showSubsBuyAgainDialog", false);
                // When the payment screen asks for it, the give-up dialog is shown.
                if (showSubsBuyAgainDialog) {
                    showGiveUpDialog();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!ClickGuard.isFastClick()) {
            int id = v.getId();
            if (id == ResourceIds2.private_number_back_text_id) {
                // The back-detention screen is offered only while the free-trial footer is visible
                // and GiftTrialManager allows it; in every other case, back simply finishes. That
                // screen itself calls setRandomOrderAllowed(false) when opened with isMc false.
                if (footerLayout != null && footerLayout.getVisibility() == View.VISIBLE
                        && GiftTrialManager.getInstance().isRandomOrderAllowed()) {
                    Intent backIntent = new Intent(PrivateConfirmActivity.this, PrivateFTConfirmBackDetentionActivity.class);
                    backIntent.putExtra("code_bean", codeBean);
                    backIntent.putExtra("isMc", false);
                    startActivityForResult(backIntent, 1);
                } else {
                    finish();
                }
            } else if (id == ResourceIds2.private_confirm_free_trial_button) {
                // The free-trial button locks the number with the buy-again flag turned on.
                requestLockNumber(true, true);
            } else if (id == ResourceIds2.private_confirm_confirm_button) {
                if (!StringHelper.isEmpty(getIntent().getStringExtra("coupon"))) {
                    // The dialog is made non-cancelable before the rebind, so the user cannot
                    // dismiss the progress indicator while the call runs.
                    dialog.setCancelable(false);
                    rebindPhoneNumber(codeBean);
                } else {
                    requestLockNumber(false, false);
                }
            } else if (id == ResourceIds2.terms_of_use) {
                Intent intent = new Intent();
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
        setContentView(ResourceIdsGroupG.group7);
        findViewById(ResourceIds2.privacy_policy).setOnClickListener(this);
        findViewById(ResourceIds2.private_confirm_free_trial_button).setOnClickListener(this);
        findViewById(ResourceIds2.private_number_back_text_id).setOnClickListener(this);
        findViewById(ResourceIds2.terms_of_use).setOnClickListener(this);
        // Order matters: views first, then the banner, then loadIntentData, which needs
        // phoneNumberView and confirmButton already found.
        initViews();
        initFields();
        loadIntentData();
        registerConnectivityReceiver();
        PurchaseNumberHelper.recordPurchaseNumberDefault("confirm_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public final void styleConfirmButton() {
        if (confirmButton != null) {
            // The alternate colors and background apply only when the footer was never created or
            // is GONE; showFooter sets it VISIBLE, so while the footer shows, the button keeps the
            // style from the layout.
            if (footerLayout == null || (footerLayout != null && View.GONE == footerLayout.getVisibility())) {
                confirmButton.setTextColor(getResources().getColor(ColorRes.f6da6a6));
                confirmButton.setBackgroundResource(ResourceIds.private_number_buy_button_background_selector);
            }
        }
    }

    public final void loadIntentData() {
        Intent intent = getIntent();
        codeBean = intent.getParcelableExtra("code_bean");
        isUsPhone = getIntent().getBooleanExtra("isUsPhone", false);
        // Relies on the launching intent carrying a code_bean extra.
        formattedNumber = codeBean.formatNationalNumber();
        phoneNumberView.setText(formattedNumber);
        accountId = CallPlanDao.getUserId();
        isNotVerified = !CallPlanDao.isVerified();
        // checkFtConfirm must run before styleConfirmButton, because the footer state it sets
        // decides the button styling.
        checkFtConfirm();
        updateConfirmButton();
        styleConfirmButton();
    }

    public final void requestLockNumber(boolean isFtPurpose, boolean isPh3) {
        // A null bean returns before any analytics event, dialog or receiver setup.
        if (codeBean == null) {
            return;
        }
        if (isFtPurpose) {
            PurchaseNumberHelper.recordPurchaseNumber("ft_btn_click_in_confirm");
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("click_confirm_in_confirm");
        }
        showDialog();
        // isPh3 only controls whether the receiver may show the buy-again dialog; isFtPurpose
        // picks the analytics event and is passed to lockNumber.
        receiver.setShowBuyAgainDialog(isPh3);

        receiver.setupWithDisplayInfo(codeBean, codeBean.formatNationalNumber(), accountId, isNotVerified, 29, true);
        // The static step shared by every receiver instance is kept equal to the 29 passed to
        // setupWithDisplayInfo.
        InitPhoneNumberDataAfterBuyReceiver.m_PurchaseStep = 29;
        try {
            // The country code and provider id are sent as strings, while the phone number is sent
            // as stored on the bean.
            CommonRestCall.lockNumber(codeBean.phoneNumber, String.valueOf(codeBean.countryCode), String.valueOf(codeBean.providerId), isFtPurpose);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateConfirmActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    public final void setupBannerSize() {
        // The banner height is the screen width times 1.2064, cut to an int: a 1080 px wide screen
        // gives 1302.912, so 1302 px.
        int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels * 1.2064);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth);
        banner.setLayoutParams(layoutParams);
    }
}
