/*
 * A premium subscription screen that lists five feature options, scrolls to and briefly highlights
 * the matching feature card when an option is tapped, opens a detail screen when a card is tapped,
 * shows the subscription price and starts a purchase through a payment activity. onCreate binds
 * views, reads the "from" extra, starts billing observation and registers a broadcast receiver;
 * onResume installs the shared UI handler, refreshes the subscription state and shows a fallback
 * price until billing delivers one. startPurchase sets purchasePending and shows a dialog; a later
 * broadcast with command tag 36 clears that flag, dismisses the dialog and refreshes the layout.
 */
package ws.cysano.im.ui.others.advancedversion.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics;

import app.core2.AppSession;

import app.gdpr.GdprUtils;

import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.AppContextHolder;

import app.dialog2.TitleBarHelper;

import app.billing.BillingViewModel;

import app.billing3.PurchaseHelper;

import app.alerts.ConfigManager;

import app.product.PremiumPlanUtil;

import app.subscription.SubscriptionState;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.LayoutRes;
import app.resources.ResourceIds;
import resources.StringRes;
import resources.ViewIds;

import product.ProductDetails;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class AdvancedVersionCloudPremiumActivity extends BasePrivateActivity implements View.OnClickListener{
    public RelativeLayout headerLayout;
    public ImageView backButton;
    public TextView titleText;
    public LinearLayout cloudOptionLayout;
    public LinearLayout optionLayout2;
    public LinearLayout optionLayout3;
    public LinearLayout optionLayout4;
    public LinearLayout optionLayout5;
    public RelativeLayout firstCardLayout;
    public RelativeLayout secondCardLayout;
    public RelativeLayout thirdCardLayout;
    public RelativeLayout fourthCardLayout;
    public RelativeLayout fifthCardLayout;

    public LinearLayout subscriptionInfoLayout;
    public ScrollView optionScrollView;

    public LinearLayout noSubscriptionLayout;

    public LinearLayout buyButtonLayout;

    public TextView subsPriceText;
    public TextView premiumHintText;
    public TextView secondaryHintText;
    public TextView defaultHintText;
    public TextView priceDetailText;
    public LinearLayout loadingLayout;
    public String fromSource = "";
    public String productId;
    public BillingViewModel productViewModel;
    public BillingClientLifecycle billingLifecycle;
    /**
     * Set by startPurchase and cleared by the receiver, so purchase broadcasts only act while a
     * purchase started from this screen is outstanding.
     */
    public boolean purchasePending = false;
    // Each of the view events is tracked only once per activity instance
    public boolean shouldTrackView = true;
    /**
     * Set once billing returns details for productId; onResume then stops overwriting the price
     * with the fallback value.
     */
    public boolean priceLoaded = false;
    /**
     * Counts initBilling runs: it starts at 1 and the post-increment check stops at the fourth
     * call (1, 2 and 3 pass, 4 > 3 returns), so there is one initial run plus at most two retries
     * from productListener.
     */
    public int retryCount = 1;

    /**
     * Listens for the same action string that the receiver checks again before it reads the
     * command tag.
     */
    private void registerPurchaseReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        safeRegisterReceiver(runningStateReceiver, filter);
    }

    public BroadcastReceiver runningStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing unless the session is logged in, a purchase from this screen is pending
            // and the inherited isForeground flag is set.
            if (!AppSession.getInstance().isLoggedIn || !purchasePending || !isForeground) {
                // No action needed
            } else {
                if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(intent.getAction())) {
                    // A missing extra reads as 0 and so is ignored, as is any tag other than 36.
                    int tag = intent.getIntExtra("command_tag", 0);
                    if (tag == 36) {
                        // Clearing the flag first means a repeated broadcast fails the pending
                        // check and does not show the confirm dialog a second time.
                        purchasePending = false;
                        dismissDialog();
                        DialogUtils.showConfirmDialog(AdvancedVersionCloudPremiumActivity.this, null);

                        // Refreshes titles and visibility so a purchase that has just finished
                        // shows the paid layout without waiting for onResume.
                        updateSubscriptionUi();
                    }
                }
            }
        }
    };

    /**
     * Its switch has no cases, so any message is dropped; onResume installs it as
     * CommonRestCallback.uiHandler and onDestroy removes it.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };

    @Override
    public void adjustContentView() {
        super.adjustContentView();
        // After the base adjustment, sets the status bar to white with the flag passed as true.
        setWindowStatusBar(Color.WHITE,true);
    }

    private void initViews() {
        headerLayout = (RelativeLayout) findViewById(ViewIds.premiumHeader);
        // Must run right after headerLayout is found: it clears only the top padding, keeps start,
        // end and bottom, and then passes the header to TitleBarHelper.fitStatusBar.
        adjustHeaderPadding();
        backButton = (ImageView) findViewById(ViewIds.backButton);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(ViewIds.premiumTitle);
        cloudOptionLayout = (LinearLayout) findViewById(ViewIds.cloudOption);
        optionLayout2 = (LinearLayout) findViewById(ViewIds.discreetLoginOption);
        optionLayout3 = (LinearLayout) findViewById(ViewIds.notificationOption);
        optionLayout4 = (LinearLayout) findViewById(ViewIds.decoyOption);
        optionLayout5 = (LinearLayout) findViewById(ViewIds.callScreenOption);

        cloudOptionLayout.setOnClickListener(this);
        optionLayout2.setOnClickListener(this);
        optionLayout3.setOnClickListener(this);
        optionLayout4.setOnClickListener(this);
        optionLayout5.setOnClickListener(this);
        // populateOptions reads the five option fields, so it has to come after they are bound
        // above.
        populateOptions();

        firstCardLayout = (RelativeLayout) findViewById(ViewIds.cloudCard);
        secondCardLayout = (RelativeLayout) findViewById(ViewIds.discreetLoginCard);
        thirdCardLayout = (RelativeLayout) findViewById(ViewIds.notificationCard);
        fourthCardLayout = (RelativeLayout) findViewById(ViewIds.decoyCard);
        fifthCardLayout = (RelativeLayout) findViewById(ViewIds.callScreenCard);

        firstCardLayout.setOnClickListener(this);
        secondCardLayout.setOnClickListener(this);
        thirdCardLayout.setOnClickListener(this);
        fourthCardLayout.setOnClickListener(this);
        fifthCardLayout.setOnClickListener(this);
        // Likewise, populateCards reads the five card fields bound just above.
        populateCards();

        subscriptionInfoLayout = (LinearLayout) findViewById(ViewIds.subscriptionInfo);

        buyButtonLayout = (LinearLayout) findViewById(ViewIds.buyButton);
        buyButtonLayout.setOnClickListener(this);
        findViewById(ViewIds.termsOfUseLink).setOnClickListener(this);
        findViewById(ViewIds.privacyPolicyLink).setOnClickListener(this);

        optionScrollView = (ScrollView) findViewById(ViewIds.premiumScrollView);
        noSubscriptionLayout = (LinearLayout) findViewById(ViewIds.noSubscriptionInfo);

        subsPriceText = (TextView) findViewById(ViewIds.subsPriceText);
        premiumHintText = (TextView) findViewById(ViewIds.premiumHint);
        secondaryHintText = (TextView) findViewById(ViewIds.secondaryHint);
        defaultHintText = (TextView) findViewById(ViewIds.defaultHint);
        priceDetailText = (TextView) findViewById(ViewIds.priceDetail);
    }

    private void adjustHeaderPadding() {
        headerLayout.setPaddingRelative(headerLayout.getPaddingStart(),
                0,
                headerLayout.getPaddingEnd(),
                headerLayout.getPaddingBottom());
        TitleBarHelper.fitStatusBar(headerLayout);
    }

    private void initFields() {
        // The extra can be absent, which replaces the field's "" default with whatever
        // getStringExtra returns.
        fromSource = getIntent().getStringExtra("from");
        if (!StringHelper.isEmpty(fromSource)) {
            // The 500 ms delay gives the first layout pass time to run; before it,
            // firstCardLayout's top and bottom read 0 and scrollToOption would compute a wrong
            // target.
            AppContextHolder.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightCloudCard();
                }
            }, 500);
        }
    }

    private void initBilling() {
        if (retryCount++ > 3) {
            return;
        }
        loadingLayout = (LinearLayout) findViewById(ViewIds.loadingLayout);
        // The loading layout is hidden here and again when a price arrives, so it never shows
        // during retries.
        loadingLayout.setVisibility(View.GONE);
        // ViewModelProviders returns the same ViewModel for this activity on every call, so
        // retries reuse one BillingViewModel.
        productViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) this.getApplication()).getBillingLifecycle();
        productId = ConfigManager.getInstance().getCloudPremiumPid();
        // PurchaseHelper wires productListener to the view model and billing lifecycle; the
        // listener drives any retries.
        PurchaseHelper.observePurchase(this, productId, productListener, productViewModel, billingLifecycle);
    }

    /**
     * true with matching details shows the price, marks priceLoaded and stops observing; false, or
     * no details for the lowercased productId, calls initBilling again, which is bounded by
     * retryCount.
     */
    public Observer<Boolean> productListener = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean productDetails) {
            if (productDetails) {
                ProductDetails productDetail = null;
                productDetail = productViewModel.findProductDetails(productId.toLowerCase());
                if (productDetail != null) {
                    priceLoaded = true;
                    String price = productDetail.getPrice();
                    showPrice(price);
                    CMTracer.info("CloudPremiumActivity","price:"+price +" "+ productDetail.getPriceCurrencyCode());
                    loadingLayout.setVisibility(View.GONE);
                    observeProducts();
                } else {
                    initBilling();
                }
            } else {
                initBilling();
            }
        }
    };

    private void observeProducts() {
        // Removes every observer this activity holds on productQueryResults, so no further product
        // results reach this screen after a price has loaded.
        billingLifecycle.productQueryResults.removeObservers(this);
    }

    /**
     * With GDPR enabled it shows the restricted hint and puts result, "/" and the plan description
     * into priceDetail; for result "$4.99" and description "X" the format argument is "$4.99/X".
     * Otherwise only the default hint is shown and result is not used. The secondary hint is
     * hidden in both branches.
     */
    private void showPrice(String result) {
        if (GdprUtils.isEnabled()) {
            premiumHintText.setVisibility(View.VISIBLE);
            secondaryHintText.setVisibility(View.GONE);
            defaultHintText.setVisibility(View.GONE);
            premiumHintText.setText(StringRes.restrictedPriceHint);
            String price = PremiumPlanUtil.getPackageDescription(1) ;
            priceDetailText.setText(getString(StringRes.pricePerPeriodFormat, result + "/" + price));
        } else {
            premiumHintText.setVisibility(View.GONE);
            secondaryHintText.setVisibility(View.GONE);
            defaultHintText.setVisibility(View.VISIBLE);
        }
    }

    private void showTermsInfo() {
        // Resolves the same view as subscriptionInfoLayout, makes it visible and lets PhoneUtils
        // fill in its terms text.
        LinearLayout termsLayout = (LinearLayout) findViewById(ViewIds.subscriptionInfo);
        termsLayout.setVisibility(View.VISIBLE);
        TextView termsText = (TextView) termsLayout.findViewById(ViewIds.termsText);
        PhoneUtils.setTermsText(termsText, this);
    }

    /**
     * Option rows share the optionTitle child id, so each lookup is scoped to its own row layout.
     */
    public final void populateOptions() {
        ((TextView) cloudOptionLayout.findViewById(ViewIds.optionTitle)).setText(StringRes.cloudTitle);
        ((TextView) optionLayout2.findViewById(ViewIds.optionTitle)).setText(StringRes.discreetLoginTitle);
        ((TextView) optionLayout3.findViewById(ViewIds.optionTitle)).setText(StringRes.notificationTitle);
        ((TextView) optionLayout4.findViewById(ViewIds.optionTitle)).setText(StringRes.decoyTitle);
        ((TextView) optionLayout5.findViewById(ViewIds.optionTitle)).setText(StringRes.callScreenTitle);
        // Only the first and third rows get optionBackground here; the fifth row gets the last-row
        // background and its divider a separate one, so the list's final row looks different.
        cloudOptionLayout.setBackgroundResource(ColorRes.optionBackground);
        optionLayout3.setBackgroundResource(ColorRes.optionBackground);
        optionLayout5.setBackgroundResource(ResourceIds.lastOptionBackground);
        optionLayout5.findViewById(ViewIds.optionDivider).setBackgroundResource(ResourceIds.lastOptionDividerBackground);
    }

    /**
     * Each card reuses the cardIcon, cardTitle and cardDescription ids, so every lookup is scoped
     * to its card; the titles match the option titles set in populateOptions.
     */
    public void populateCards() {
        ImageView c1Icon = (ImageView) firstCardLayout.findViewById(ViewIds.cardIcon);
        c1Icon.setBackgroundResource(ResourceIds.cloudIcon);
        TextView c1Title = (TextView) firstCardLayout.findViewById(ViewIds.cardTitle);
        c1Title.setText(StringRes.cloudTitle);
        TextView c1Desc = (TextView) firstCardLayout.findViewById(ViewIds.cardDescription);
        c1Desc.setText(StringRes.cloudDescription);

        ImageView c2Icon = (ImageView) secondCardLayout.findViewById(ViewIds.cardIcon);
        c2Icon.setBackgroundResource(ResourceIds.discreetLoginIcon);
        TextView c2Title = (TextView) secondCardLayout.findViewById(ViewIds.cardTitle);
        c2Title.setText(StringRes.discreetLoginTitle);
        TextView c2Desc = (TextView) secondCardLayout.findViewById(ViewIds.cardDescription);
        c2Desc.setText(StringRes.discreetLoginDescription);

        ImageView c3Icon =  (ImageView) thirdCardLayout.findViewById(ViewIds.cardIcon);
        c3Icon.setBackgroundResource(ResourceIds.notificationIcon);
        TextView c3Title = (TextView) thirdCardLayout.findViewById(ViewIds.cardTitle);
        c3Title.setText(StringRes.notificationTitle);
        TextView c3Desc = (TextView) thirdCardLayout.findViewById(ViewIds.cardDescription);
        c3Desc.setText(StringRes.notificationDescription);

        ImageView c4Icon =  (ImageView) fourthCardLayout.findViewById(ViewIds.cardIcon);
        c4Icon.setBackgroundResource(ResourceIds.decoyIcon);
        TextView c4Title = (TextView) fourthCardLayout.findViewById(ViewIds.cardTitle);
        c4Title.setText(StringRes.decoyTitle);
        TextView c4Desc = (TextView) fourthCardLayout.findViewById(ViewIds.cardDescription);
        c4Desc.setText(StringRes.decoyDescription);

        ImageView c5Icon =  (ImageView) fifthCardLayout.findViewById(ViewIds.cardIcon);
        c5Icon.setBackgroundResource(ResourceIds.callScreenIcon);
        TextView c5Title = (TextView) fifthCardLayout.findViewById(ViewIds.cardTitle);
        c5Title.setText(StringRes.callScreenTitle);
        TextView c5Desc = (TextView) fifthCardLayout.findViewById(ViewIds.cardDescription);
        c5Desc.setText(StringRes.callScreenDescription);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowStatusBar(Color.WHITE,true);
        // Android requires requestWindowFeature to be called before setContentView adds content,
        // so these two calls cannot swap.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.advancedVersionCloudPremium);
        dismissStates.put(sequence, Boolean.FALSE);
        // initViews, initFields and initBilling all need the inflated layout, so they follow
        // setContentView.
        initViews();
        initFields();
        initBilling();
        registerPurchaseReceiver();
        Analytics.logEvent("new_premium", "new_premium_view");
    }

    public final void startPurchase() {
        // Returns without showing a dialog or setting purchasePending when the login alert was
        // shown.
        if (PhoneUtils.showLoginRequiredAlert(AdvancedVersionCloudPremiumActivity.this)) return;
        showDialog();
        Analytics.logEvent("new_premium", "premium_click_buy");
        // Set before the payment screen opens so a broadcast that arrives while it is in front is
        // still recognised once this screen is foreground again.
        purchasePending = true;
        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        intent.putExtra("planId", ConfigManager.getInstance().getCloudPremiumPid());
        // The same configured product id is sent as both the plan id and the subscription id.
        intent.putExtra("subsPId", ConfigManager.getInstance().getCloudPremiumPid());
        intent.putExtra("isSubs", true);
        intent.putExtra("price", PremiumPlanUtil.getCurrentPackagePrice());
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("tag", 16);
        intent.putExtra("orderAction", "");
        intent.putExtra("tagGA", "premium_click_buy_ok_main");
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    public final void highlightCloudCard() {
        // The cloud card is index 1, the first slot, so the scroll target is half the screen
        // height with no card offset added.
        scrollToOption(1);
        firstCardLayout.setBackgroundResource(ResourceIds.cardHighlightBackground);
        flashBackground(firstCardLayout);
    }

    /**
     * The target is half the display height plus one card-height-plus-spacing for each position
     * after the first, measured from firstCardLayout, so every card is treated as the same height.
     * Example: height 1920 gives 960; top 400, bottom 700 and spacing 24 give 324; index 3 scrolls
     * to 960 + 2 × 324 = 1608.
     */
    public final void scrollToOption(int index) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics( outMetrics );
        int screenHeight = display.getHeight();
        int halfScreen = screenHeight / 2;
        int itemHeight = firstCardLayout.getTop();
        int deltaHeight = firstCardLayout.getBottom() - itemHeight + getResources().getDimensionPixelSize(DimenRes.cardSpacing);
        int targetY = halfScreen + deltaHeight * (index - 1);
        optionScrollView.setSmoothScrollingEnabled(true);
        optionScrollView.smoothScrollTo(0, targetY);
    }

    public final void checkConnectivity() {
        // The boolean returned by the call is discarded; it runs on every onResume.
        PackageUtil.isExCmnApp(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 1 is handled, so a cancelled payment leaves the progress
        // dialog up and purchasePending set.
        if (1 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) {
                    dismissDialog();
                }
                if (data != null) {
                    // For a PayPal result the dialog stays open, leaving the tag-36 broadcast to
                    // dismiss it later.
                    boolean isPaypal = data.getBooleanExtra("is_paypal", false);
                    if(!isPaypal){
                        dismissDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler field is static and shared, so it is cleared only if it still points at this
        // instance; a screen that registered its own handler since then keeps it.
        if (CommonRestCallback.uiHandler == messageHandler) {
            CommonRestCallback.uiHandler = null;
        }
        safeUnregisterReceiver(runningStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installed on every resume so this screen takes the shared handler back from any screen
        // opened from it.
        CommonRestCallback.uiHandler = messageHandler;
        updateSubscriptionUi();
        if(!priceLoaded) {
            // Until billing delivers a real price, the locally known package price is formatted
            // and shown; only the GDPR branch of showPrice displays it.
            showPrice(getString(StringRes.defaultPriceFormat, PremiumPlanUtil.getCurrentPackagePrice()));
        }
        checkConnectivity();
    }

    /**
     * There are three states: a paid plan that will not renew shows the expiry text and hides the
     * terms and price detail; a renewing plan hides the price, the terms and the whole buy
     * container; no paid plan shows the terms and the no-subscription layout. Each state logs its
     * own view event, subject to shouldTrackView.
     */
    public final void updateSubscriptionUi() {
        if (PremiumPlanUtil.isPaidPlanActive()) {
            noSubscriptionLayout.setVisibility(View.GONE);
            titleText.setText(getString(StringRes.premiumActiveTitle));
            if (!SubscriptionState.isSubscriptionRenewing(this)) {
                subsPriceText.setVisibility(View.VISIBLE);
                subscriptionInfoLayout.setVisibility(View.GONE);
                priceDetailText.setVisibility(View.GONE);
                // The expiry text is formatted with the currency symbol from PremiumPlanUtil.
                subsPriceText.setText(getString(StringRes.subscriptionExpiryFormat, PremiumPlanUtil.getCurrencySymbol(this)));
                if (shouldTrackView) {
                    shouldTrackView = false;
                    Analytics.logEvent("new_premium", "premium_cancel_subs_view");
                }
            } else {
                subsPriceText.setVisibility(View.GONE);
                subscriptionInfoLayout.setVisibility(View.GONE);
                // Only the renewing state removes the buy container, so a plan that will not renew
                // can still be bought again.
                findViewById(ViewIds.buyContainer).setVisibility(View.GONE);
                if (shouldTrackView) {
                    shouldTrackView = false;
                    Analytics.logEvent("new_premium", "premium_buy_subs_view");
                }
            }
        } else {
            showTermsInfo();
            noSubscriptionLayout.setVisibility(View.VISIBLE);
            titleText.setText(getString(StringRes.premiumInactiveTitle));
            if (shouldTrackView) {
                shouldTrackView = false;
                Analytics.logEvent("new_premium", "premium_no_buy_subs_view");
            }
        }
    }

    /**
     * Callers set the highlight background first; this restores the normal card background 1000 ms
     * later on the main thread. Repeated taps queue several restores, and each one only resets the
     * same background.
     */
    public final void flashBackground(final RelativeLayout targetLayout) {
        AppContextHolder.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                targetLayout.setBackgroundResource(ResourceIds.cardBackground);
            }
        }, 1000);
    }

    /**
     * Ids 2 to 6 are the card positions shifted up by one from scrollToOption's 1 to 5; any other
     * id logs nothing.
     */
    public final void trackOptionClick(int id) {
        switch (id) {
            case 2:
                Analytics.logEvent("new_premium", "premium_click_cloud");
                break;
            case 3:
                Analytics.logEvent("new_premium", "premium_click_discreet_login");
                break;
            case 4:
                Analytics.logEvent("new_premium", "premium_click_notification");
                break;
            case 5:
                Analytics.logEvent("new_premium", "premium_click_decoy");
                break;
            case 6:
                Analytics.logEvent("new_premium", "premium_click_call_screen");
                break;
        }
    }

    public final void openChildDetail(int id) {
        trackOptionClick(id);
        Intent intent = new Intent(AdvancedVersionCloudPremiumActivity.this, AdvancedVersionCloudChildAllActivity.class);
        // The detail screen receives the same 2 to 6 id that was logged.
        intent.putExtra("child_index", id);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.backButton) {
            Analytics.logEvent("new_premium", "premium_view_back_click");
            finish();
        }
        else if (id == ViewIds.termsOfUseLink) {
            Intent intent2 = new Intent();
            intent2.putExtra("type", "0");
            intent2.setClass(this, WebViewActivity.class);
            startActivity(intent2);
        } else if (id == ViewIds.privacyPolicyLink) {
            Intent intent2 = new Intent();
            intent2.putExtra("type", "1");
            intent2.setClass(this, WebViewActivity.class);
            startActivity(intent2);
        } else if (id == ViewIds.buyButton) {
            startPurchase();
        } else if (id == ViewIds.cloudOption) {
            // Tapping an option row scrolls to its card and flashes it; tapping a card opens its
            // detail screen instead. Unknown ids fall through every branch and do nothing.
            highlightCloudCard();
        } else if (id == ViewIds.discreetLoginOption) {
            scrollToOption(2);
            secondCardLayout.setBackgroundResource(ResourceIds.cardHighlightBackground);
            flashBackground(secondCardLayout);
        } else if (id == ViewIds.notificationOption) {
            scrollToOption(3);
            thirdCardLayout.setBackgroundResource(ResourceIds.cardHighlightBackground);
            flashBackground(thirdCardLayout);
        } else if (id == ViewIds.decoyOption) {
            scrollToOption(4);
            fourthCardLayout.setBackgroundResource(ResourceIds.cardHighlightBackground);
            flashBackground(fourthCardLayout);
        } else if (id == ViewIds.callScreenOption) {
            scrollToOption(5);
            fifthCardLayout.setBackgroundResource(ResourceIds.cardHighlightBackground);
            flashBackground(fifthCardLayout);
        } else if (id == ViewIds.cloudCard) {
            openChildDetail(2);
        } else if (id == ViewIds.discreetLoginCard) {
            openChildDetail(3);
        } else if (id == ViewIds.notificationCard) {
            openChildDetail(4);
        } else if (id == ViewIds.decoyCard) {
            openChildDetail(5);
        } else if (id == ViewIds.callScreenCard) {
            openChildDetail(6);
        }
    }
}
