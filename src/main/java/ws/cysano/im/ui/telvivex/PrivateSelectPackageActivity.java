/*
 * Shows up to four phone-number plans from the package config as cards and opens a details screen
 * when a card is tapped. Each card's price text comes from one of three sources. First is a
 * default parsed from the plan's comma-separated name info, then a server price from a
 * product-list broadcast, then the store's formatted price fetched through the billing view model.
 * Once store prices are in, pricesLoaded stops the other two sources from writing to the views.
 * The receiver registered in onCreate is unregistered in onDestroy, and an OK result from the
 * details screen closes this screen too.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.PurchaseNumberHelper;
import app.analytics.BriveToNotifier;
import app.billing.BillingViewModel;
import product.ProductDetails;
import app.fenmenix.text.ConfigUsPackageGroup;
import app.fenmenix.text.PackageGroupManager;
import app.dialog.FreePackageManage;
import app.guide2.GuideManager;
import app.locale.PackageConfig;
import app.product.PaySubsHelper;
import app.billing3.PurchaseHelper;
import resources.Anims;
import resources.Colors;
import resources.Layouts;
import resources.Strings;
import resources.ViewIds;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;
import util.Tracer;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;

public class PrivateSelectPackageActivity extends BasePrivateActivity implements View.OnClickListener {
    private static String TAG = PrivateSelectPackageActivity.class.getSimpleName();
    /**
     * Read from the "is_renew" extra; it selects the renewal analytics labels and, with
     * renewPlanId, the product codes matched in the product-list broadcast.
     */
    private boolean isRenew;
    /**
     * Plan id being renewed, or null when the extra is absent; bindPackageViews compares it only
     * when isRenew or renewAddMore is set.
     */
    private String renewPlanId;
    /**
     * initFields reads codeBean.codeSent directly, so the activity expects the "code_bean" extra
     * to be present.
     */
    private CodeBean codeBean;
    /**
     * Set only when the broadcast carries a positive price for the first card's product, and
     * forwarded to the details screen; it stays null until then.
     */
    private String currency;
    private boolean needRefill3Days;
    private boolean renewAddMore;
    private boolean upgradeCurrentPlan;
    /**
     * Per-card price strings sent to the details screen on tap. Binding sets them from name info
     * and the server broadcast can overwrite them, but updatePriceViews only changes the
     * TextViews.
     */
    private String priceFourth= "";
    private String priceThird = "";
    private String priceSecond = "";
    private String priceFirst = "";

    private BillingViewModel viewModel;
    private BillingClientLifecycle billingLifecycle;
    /**
     * Plan ids package1 to package4; an empty id hides its card, and fetchPrices queries only
     * non-empty ids.
     */
    private ConfigUsPackageGroup packageInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.private_select_package);
        findViewById(ViewIds.back_btn).setOnClickListener(this);
        setTitleText(getString(Strings.select_package_title));

        // Must run before fetchPrices, because bindPackageViews loads packageInfo and fetchPrices
        // reads package1 to package4 from it.
        initFields();

        fetchPrices();
        // Paired with unregisterReceiver in onDestroy; the broadcast may arrive any time after
        // this, including after store prices have loaded.
        registerConnectivityReceiver();
        GuideManager.initGuideState();

        PurchaseNumberHelper.recordPurchaseNumberDefault("choose_package_moreoption_view");
        if (KexinApp.getInstance().reducedFeatures) {
            Analytics.logEvent("purchase_number", "Ad_choose_package_moreoption_view");
        }
        Analytics.logEvent("purchase_number", PackageConfig.getInstance().appendGroupCount("package_combin_list_"));
        // The free-package countdown starts only when the bean's countryCode equals 1; a null bean
        // skips it.
        PrivatePhoneInfoCanApply phoneInfo = codeBean;
        if (phoneInfo != null && phoneInfo.countryCode == 1) {
            FreePackageManage.getInstance().setCodeBean(codeBean);
            FreePackageManage.getInstance().startDownTimes();
        }
    }

    private void initFields() {
        codeBean = getIntent().getParcelableExtra("code_bean");
        // Both booleans default to false when their extra is missing, so a plain launch is treated
        // as a first purchase.
        boolean needRecommend = getIntent().getBooleanExtra("select_package_need_recommend", false);
        isRenew = getIntent().getBooleanExtra("is_renew", false);
        renewPlanId = getIntent().getStringExtra("extra_private_number_renew_ex_planid");
        needRefill3Days = getIntent().getBooleanExtra("extra_private_number_refill_one_year_package_refill_3_days", false);
        renewAddMore = getIntent().getBooleanExtra("subsRenewAddMore", false);
        upgradeCurrentPlan = getIntent().getBooleanExtra("subsUpgradeCurrentPlan", false);

        // codeSent is passed to every card binder, but only the fourth card acts on it, by hiding
        // its click area.
        bindPackageViews(codeBean.codeSent, needRecommend);
    }

    private void bindPackageViews(boolean codeSent, boolean needRecommend) {
        // When renewing with a known plan id whose plan family differs from the one configured in
        // package1, the loaded config is handed to PackageConfig to be adjusted before any card
        // reads it.
        packageInfo = PackageConfig.getInstance().loadPlanConfig();
        if (isRenew || renewAddMore) {
            if (!StringHelper.isEmpty(renewPlanId)) {
                String plan1 = packageInfo.package1;
                if ((PaySubsHelper.isCallplan11Prefix(renewPlanId) || PaySubsHelper.isCallplan11Product(renewPlanId))
                        && PaySubsHelper.isCallplan19Product(plan1)) {
                    PackageConfig.getInstance().setFallbackPlan(packageInfo);
                }
                if ((PaySubsHelper.isCallplan19Prefix(renewPlanId) || PaySubsHelper.isCallplan19Product(renewPlanId))
                        && PaySubsHelper.isCallplan11Product(plan1)) {
                    PackageConfig.getInstance().setNewPlan19(packageInfo);
                }
            }
        }

        // Each card is bound only if its plan id is non-empty. For example, a config with just
        // package1 and package2 shows two cards and sets cards 3 and 4 to GONE.
        if (!StringHelper.isEmpty(packageInfo.package1)) {
            bindFirstPackage(codeSent, needRecommend);
        } else {
            findViewById(ViewIds.private_select_package_plan1).setVisibility(View.GONE);
        }

        if (!StringHelper.isEmpty(packageInfo.package2)) {
            bindSecondPackage(codeSent, needRecommend);
        } else {
            findViewById(ViewIds.private_select_package_plan2).setVisibility(View.GONE);
        }

        if (!StringHelper.isEmpty(packageInfo.package3)) {
            bindThirdPackage(codeSent, needRecommend);
        } else {
            findViewById(ViewIds.private_select_package_plan3).setVisibility(View.GONE);
        }

        if (!StringHelper.isEmpty(packageInfo.package4)) {
            bindFourthPackage(codeSent, needRecommend);
        } else {
            findViewById(ViewIds.private_select_package_plan4).setVisibility(View.GONE);
        }
    }

    /**
     * Listens for locale changes, which close the screen, and for the product-list reply, which
     * fills server prices into the cards until store prices take over.
     */
    private BroadcastReceiver packageListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int cmd = intent.getIntExtra("command_tag", 0);
            // The locale change is handled without a tag. The product list is handled only when
            // the intent carries command_tag 9. Without that extra the value defaults to 0 and
            // the broadcast is ignored.
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                finish();
            } else if (cmd == 9) {
                if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                    // A missing errCode defaults to -1, so a reply without it takes the failure
                    // branch and shows the toast.
                    int errorCode = intent.getIntExtra("errCode", -1);
                    if (errorCode == 0) {
                        PurchaseNumberHelper.recordPurchaseNumber("package_list_select_request_ss");
                        Tracer.info(TAG, "get virtual product list errorCode:" + errorCode);
                        ArrayList<VirtualProductBean> vitalProductList = intent.getParcelableArrayListExtra("product_list");
                        if (vitalProductList != null && vitalProductList.size() > 0) {
                            // Server prices are shown only until store prices have been loaded
                            for (VirtualProduct vitalProduct : vitalProductList) {
                                // Products are matched by the codes PaySubsHelper derives from
                                // isRenew and renewPlanId, not by packageInfo ids. Each of the
                                // four codes feeds a fixed card: callplan11 to card 1, upgrade06
                                // to 2, callplan06 to 3 and upgrade01 to 4. Products matching none
                                // are ignored.
                                if (vitalProduct.productId.equals(PaySubsHelper.getCallplan11Code(isRenew, renewPlanId))) {
                                    // A zero or negative price is skipped, leaving the card's
                                    // earlier price in place.
                                    if (vitalProduct.price > 0) {
                                        currency = vitalProduct.currency;
                                        priceFirst = PhoneUtils.formatDecimal(vitalProduct.price);
                                        if (!pricesLoaded) {
                                            ((TextView)findViewById(ViewIds.private_select_package_plan1).findViewById(ViewIds.private_sel_pkg1_price)).
                                                    setText(getString(Strings.package_price, priceFirst));
                                            Tracer.info(TAG, "price:" + priceFirst + " " + renewPlanId);
                                        } else {
                                            Tracer.info(TAG, "callback fetch price");
                                        }
                                    }
                                } else if (vitalProduct.productId.equals(PaySubsHelper.getUpgrade06Code(isRenew, renewPlanId))) {
                                    if (vitalProduct.price > 0) {
                                        priceSecond = PhoneUtils.formatDecimal(vitalProduct.price);
                                        if (!pricesLoaded) {
                                            ((TextView)findViewById(ViewIds.private_select_package_plan2).findViewById(ViewIds.private_sel_pkg1_price)).
                                                    setText(getString(Strings.package_price, priceSecond));
                                        }
                                    }
                                } else if (vitalProduct.productId.equals(PaySubsHelper.getCallplan06Code(isRenew, renewPlanId))) {
                                    if (vitalProduct.price > 0) {
                                        priceThird = PhoneUtils.formatDecimal(vitalProduct.price);
                                        if (!pricesLoaded) {
                                            ((TextView)findViewById(ViewIds.private_select_package_plan3).findViewById(ViewIds.private_sel_pkg1_price)).
                                                    setText(getString(Strings.package_price, priceThird));
                                        }
                                    }
                                } else if (vitalProduct.productId.equals(PaySubsHelper.getUpgrade01Code(isRenew, renewPlanId))) {
                                    if (vitalProduct.price > 0) {
                                        priceFourth = PhoneUtils.formatDecimal(vitalProduct.price);
                                        if (!pricesLoaded) {
                                            ((TextView)findViewById(ViewIds.private_select_package_plan4).findViewById(ViewIds.private_sel_pkg1_price)).
                                                    setText(getString(Strings.package_price, priceFourth));
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        ToastUtil.showToastRes(context, Strings.get_product_list_failed);
                        PurchaseNumberHelper.recordPurchaseNumber("package_list_select_request_fail");
                    }
                    // Runs after both success and failure of the product list, but not for the
                    // locale change or for other command tags.
                    dismissDialog();
                }
            }
        }
    };

    private void registerConnectivityReceiver() {
        // The filter holds the product-list action and the locale change, matching the two
        // branches in packageListReceiver.
        IntentFilter connectivityFilter = new IntentFilter("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        connectivityFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        PhoneUtils.registerNotExportedReceiver(this, packageListReceiver, connectivityFilter);
    }

    /**
     * Binds the first card, the only one given the recommended badge and the highlight colour on
     * its description and buy button.
     */
    private boolean bindFirstPackage(boolean codeSent, boolean needRecommend) {
        LinearLayout vg = findViewById(ViewIds.private_select_package_plan1);
        String nameInfo = PaySubsHelper.getOneTimeProductName(this, packageInfo.package1);
        // Name info is split on commas: index 0 is the default price, 1 the call time, 2 the
        // description fallback and 3 the validity used in openPackageDetails. For example,
        // "a,b,c,d" gives price a and call time b, so at least four fields are needed.
        String[] nameArr = nameInfo.split(",");
        TextView title = findViewById(ViewIds.private_select_package_plan1).findViewById(ViewIds.private_sel_pkg1_title);
        TextView description = findViewById(ViewIds.private_select_package_plan1).findViewById(ViewIds.privace_sel_pkg_description);
        TextView telTime = findViewById(ViewIds.private_select_package_plan1).findViewById(ViewIds.private_sel_pkg1_minute);
        TextView price = findViewById(ViewIds.private_select_package_plan1).findViewById(ViewIds.private_sel_pkg1_price);
        TextView original = findViewById(ViewIds.private_select_package_plan1).findViewById(ViewIds.private_sel_pkg1_original_price);
        String finalTitle = PaySubsHelper.getPackageDisplayName(this, packageInfo.package1, packageInfo.package1);
        title.setText(finalTitle);
        setDescriptionText(packageInfo.package1, description, nameArr[2]);

        telTime.setText(nameArr[1]);
        // This default is kept until a positive server price for the matching product replaces it.
        priceFirst = nameArr[0];

        // Skipped once store prices are loaded, so a late bind never replaces a store price with
        // the default.
        if (!pricesLoaded) {
            price.setText(getString(Strings.package_price_default, priceFirst));
        }

        TextView buyButton = (TextView) vg.findViewById(ViewIds.buy_now);
        buyButton.setText(getString(Strings.buy_now));
        TextView subscribeButton = (TextView) vg.findViewById(ViewIds.subscribe_now);
        subscribeButton.setText(getString(Strings.subscribe_now));
        ImageView recommended = (ImageView) vg.findViewById(ViewIds.private_sel_pkg1_recommended);
        recommended.setVisibility(View.VISIBLE);

        title.getPaint().setFakeBoldText(true);
        price.getPaint().setFakeBoldText(true);
        description.setTextColor(getResources().getColor(Colors.package_highlight));
        buyButton.setTextColor(getResources().getColor(Colors.package_highlight));
        RelativeLayout clickArea = (RelativeLayout) findViewById(ViewIds.private_select_package_plan1).findViewById(ViewIds.private_select_package_plan1_click_area);
        // The listener reads priceFirst at click time, so it passes whichever value was written
        // last, either the default or the server price.
        clickArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPackageDetails(finalTitle, nameInfo, packageInfo.package1, priceFirst);
            }

        });
        return vg.getVisibility() == View.VISIBLE;
    }

    /**
     * Same binding as the first card, without badge or highlight colour but with both dividers
     * made visible.
     */
    private boolean bindSecondPackage(boolean codeSent, boolean needRecommend) {
        LinearLayout vg = findViewById(ViewIds.private_select_package_plan2);
        TextView title = findViewById(ViewIds.private_select_package_plan2).findViewById(ViewIds.private_sel_pkg1_title);
        final String nameInfo = PaySubsHelper.getOneTimeProductName(this, packageInfo.package2);
        String[] nameArr = nameInfo.split(",");
        String finalTitle = PaySubsHelper.getPackageDisplayName(this, packageInfo.package2, packageInfo.package2);
        title.setText(finalTitle);
        TextView description = findViewById(ViewIds.private_select_package_plan2).findViewById(ViewIds.privace_sel_pkg_description);
        TextView telTime = findViewById(ViewIds.private_select_package_plan2).findViewById(ViewIds.private_sel_pkg1_minute);
        TextView price = findViewById(ViewIds.private_select_package_plan2).findViewById(ViewIds.private_sel_pkg1_price);
        setDescriptionText(packageInfo.package2, description, nameArr[2]);

        telTime.setText(nameArr[1]);
        priceSecond = nameArr[0];
        if (!pricesLoaded) {
            price.setText(getString(Strings.package_price_default, priceSecond));
        }
        TextView buyButton = (TextView) vg.findViewById(ViewIds.buy_now);
        buyButton.setText(getString(Strings.buy_now));
        TextView subscribeButton = (TextView) vg.findViewById(ViewIds.subscribe_now);
        subscribeButton.setText(getString(Strings.subscribe_now));

        title.getPaint().setFakeBoldText(true);
        price.getPaint().setFakeBoldText(true);

        // Only the second card shows these dividers.
        vg.findViewById(ViewIds.left_divider).setVisibility(View.VISIBLE);
        vg.findViewById(ViewIds.right_divider).setVisibility(View.VISIBLE);

        RelativeLayout clickArea = (RelativeLayout) findViewById(ViewIds.private_select_package_plan2).findViewById(ViewIds.private_select_package_plan1_click_area);
        clickArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPackageDetails(finalTitle, nameInfo, packageInfo.package2, priceSecond);
            }

        });
        return vg.getVisibility() == View.VISIBLE;
    }

    /**
     * Same binding as the second card, without dividers.
     */
    private boolean bindThirdPackage(boolean codeSent, boolean needRecommend) {
        LinearLayout vg = findViewById(ViewIds.private_select_package_plan3);
        final String nameInfo = PaySubsHelper.getOneTimeProductName(this, packageInfo.package3);
        String[] nameArr = nameInfo.split(",");
        TextView title = findViewById(ViewIds.private_select_package_plan3).findViewById(ViewIds.private_sel_pkg1_title);
        TextView description = findViewById(ViewIds.private_select_package_plan3).findViewById(ViewIds.privace_sel_pkg_description);
        TextView telTime = findViewById(ViewIds.private_select_package_plan3).findViewById(ViewIds.private_sel_pkg1_minute);
        TextView price = findViewById(ViewIds.private_select_package_plan3).findViewById(ViewIds.private_sel_pkg1_price);
        String finalTitle = PaySubsHelper.getPackageDisplayName(this, packageInfo.package3, packageInfo.package3);
        title.setText(finalTitle);
        setDescriptionText(packageInfo.package3, description, nameArr[2]);
        telTime.setText(nameArr[1]);
        priceThird = nameArr[0];
        if (!pricesLoaded) {
            price.setText(getString(Strings.package_price_default, priceThird));
        }

        TextView buyButton = (TextView) vg.findViewById(ViewIds.buy_now);
        buyButton.setText(getString(Strings.buy_now));
        TextView subscribeButton = (TextView) vg.findViewById(ViewIds.subscribe_now);
        subscribeButton.setText(getString(Strings.subscribe_now));

        title.getPaint().setFakeBoldText(true);
        price.getPaint().setFakeBoldText(true);
        RelativeLayout clickArea = (RelativeLayout) findViewById(ViewIds.private_select_package_plan3).findViewById(ViewIds.private_select_package_plan1_click_area);
        clickArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPackageDetails(finalTitle, nameInfo, packageInfo.package3, priceThird);
            }

        });
        return vg.getVisibility() == View.VISIBLE;
    }

    /**
     * Same binding as the third card, except that a sent code removes the card's click target.
     */
    private boolean bindFourthPackage(boolean codeSent, boolean needRecommend) {
        LinearLayout vg = findViewById(ViewIds.private_select_package_plan4);
        TextView title = findViewById(ViewIds.private_select_package_plan4).findViewById(ViewIds.private_sel_pkg1_title);
        final String nameInfo = PaySubsHelper.getOneTimeProductName(this, packageInfo.package4);
        String[] nameArr = nameInfo.split(",");
        String finalTitle = PaySubsHelper.getPackageDisplayName(this, packageInfo.package4, packageInfo.package4);
        title.setText(finalTitle);
        TextView description = findViewById(ViewIds.private_select_package_plan4).findViewById(ViewIds.privace_sel_pkg_description);
        TextView telTime = findViewById(ViewIds.private_select_package_plan4).findViewById(ViewIds.private_sel_pkg1_minute);
        TextView price = findViewById(ViewIds.private_select_package_plan4).findViewById(ViewIds.private_sel_pkg1_price);

        TextView original = findViewById(ViewIds.private_select_package_plan4).findViewById(ViewIds.private_sel_pkg_old_price);
        setDescriptionText(packageInfo.package4, description, nameArr[2]);
        telTime.setText(nameArr[1]);
        priceFourth = nameArr[0];
        if (!pricesLoaded) {
            price.setText(getString(Strings.package_price_default, priceFourth));
        }

        TextView buyButton = (TextView) vg.findViewById(ViewIds.buy_now);
        buyButton.setText(getString(Strings.buy_now));
        TextView subscribeButton = (TextView) vg.findViewById(ViewIds.subscribe_now);
        subscribeButton.setText(getString(Strings.subscribe_now));

        title.getPaint().setFakeBoldText(true);
        price.getPaint().setFakeBoldText(true);
        RelativeLayout clickArea = (RelativeLayout) findViewById(ViewIds.private_select_package_plan4).findViewById(ViewIds.private_select_package_plan1_click_area);
        // With codeSent true the click area is GONE and no listener is set, so this card cannot
        // open the details screen.
        if (codeSent) {
            clickArea.setVisibility(View.GONE);
        } else {
            clickArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPackageDetails(finalTitle, nameInfo, packageInfo.package4, priceFourth);
                }

            });
        }
        return vg.getVisibility() == View.VISIBLE;
    }

    /**
     * Logs the choice and opens the details screen with this plan's price, id, title and name-info
     * fields; the request code encodes where this screen was opened from.
     */
    private void openPackageDetails(String title, String nameInfo, String skuId, String price) {
        // Ignores rapid repeated taps so only one details screen is started.
        if (ClickGuard.isFastClick()) {
            return;
        }
        // The analytics label depends on renewal versus purchase and on whether the code bean's
        // codeSent flag is set, giving four labels in all.
        if (isRenew) {
            if (codeBean.codeSent) {
                Analytics2.trackEvent(this, "private_number_refill", "\u79c1\u5bc6\u53f7\u7801\u2014\u9009\u62e9\u5957\u9910\u7eed\u8d39(\u9753\u53f7)", null, 0);
            } else {
                Analytics2.trackEvent(this, "private_number_refill", "\u79c1\u5bc6\u53f7\u7801\u2014\u9009\u62e9\u5957\u9910\u7eed\u8d39", null, 0);
            }
        } else {
            if (codeBean.codeSent) {
                Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014\u9009\u62e9\u5957\u9910\u8d2d\u4e70(\u9753\u53f7)(\u70b9\u51fb\u603b\u6570)", null, 0);
            } else {
                Analytics2.trackEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014\u9009\u62e9\u5957\u9910\u8d2d\u4e70(\u70b9\u51fb\u603b\u6570)", null, 0);
            }
        }
        PurchaseNumberHelper.recordPurchaseNumberText("select_package", skuId);
        // Split again from the same name info the card used; index 3 must exist or this throws.
        String[] nameArr = nameInfo.split(",");
        Intent intent = new Intent(PrivateSelectPackageActivity.this, PrivatePackageDetailsActivity.class);
        intent.putExtra("price", price);
        intent.putExtra("planId", skuId);
        intent.putExtra("title", title);
        intent.putExtra("tel_time", nameArr[1]);
        intent.putExtra("sms_count", nameArr[2]);
        intent.putExtra("valid", nameArr[3]);
        intent.putExtra("phonePackageCurrency", currency);
        // Copied last, so any incoming extra with one of the keys above replaces the value just
        // set, and every extra this screen received reaches the details screen.
        intent.putExtras(getIntent());

        // A "from" value of 1, 2, 3 or 4 uses request code 1, which onActivityResult answers by
        // returning OK and finishing. Any other value, including a missing extra (0), uses request
        // code 0.
        int formWhere = getIntent().getIntExtra("from", 0);
        if (2 == formWhere || 1 == formWhere || 4 == formWhere || 3 == formWhere) {
            startActivityForResult(intent, 1);
        } else {
            startActivityForResult(intent, 0);
        }
        overridePendingTransition(Anims.activity_enter, Anims.activity_exit);
    }

    /**
     * Chooses the card description: a fixed string for callplan11 products, the group text from
     * PackageGroupManager for callplan19 products, and otherwise the name-info field passed in.
     */
    private void setDescriptionText(String productId, TextView descriptionTv, String content) {
        if (PaySubsHelper.isCallplan11Product(productId)) {
            descriptionTv.setText(Strings.callplan11_package_description);
        } else if (PaySubsHelper.isCallplan19Product(productId)) {
            descriptionTv.setText(PackageGroupManager.getInstance().loadGroup().texts);
        } else {
            descriptionTv.setText(content);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Logging only on ACTION_DOWN counts one back press once rather than once per down and up;
        // the event still goes to super, so back handling is unchanged.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Analytics2.trackEvent(PrivateSelectPackageActivity.this, "Private Number", "private_number_select_package_back", null, 0);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Non-OK results leave this screen open so the user can choose another plan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 (opened from sources 1 to 4) passes OK straight back to the caller.
            if (1 == requestCode) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // For request code 0, a "go_to" of 1 returns OK with an intent naming
                // PrivateRenewActivity; otherwise the result set earlier, if any, is left
                // unchanged.
                if (data != null && 1 == data.getIntExtra("go_to", -1)) {
                    Intent intent = new Intent(PrivateSelectPackageActivity.this, PrivateRenewActivity.class);
                    setResult(Activity.RESULT_OK, intent);
                }
            }
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(packageListReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        BriveToNotifier.trackPageStart("Private Number", "PrivateSelectPackageActivity", null, 0);
    }

    /**
     * Handles only the back button; card taps go through their own click-area listeners.
     */
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        int viewId = v.getId();
        if (viewId == ViewIds.back_btn) {
            PurchaseNumberHelper.recordPurchaseNumber("private_number_select_package_back");
            finish();
        }
    }

    /**
     * Becomes true once store details for the first queried product are found. From then on,
     * binding and the broadcast stop writing to the price views.
     */
    private boolean pricesLoaded = false;
    /**
     * Checked and then incremented in fetchPrices: calls see 1, 2 and 3 and proceed, while a
     * fourth sees 4 and returns.
     */
    private int retryCount = 1;

    /**
     * Lower-cased plan ids in card order, skipping empty ones; index 0 is the first non-empty plan
     * and decides success in fetchCallback.
     */
    private ArrayList productIds = new ArrayList();

    private void fetchPrices() {
        // Store prices are queried at most three times
        if (retryCount++ > 3) {
            return;
        }

        // ViewModelProviders scoped to this activity returns the same BillingViewModel on each
        // retry.
        viewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) this.getApplication()).getBillingLifecycle();

        if (!StringHelper.isEmpty(packageInfo.package1)) {
            productIds.add(packageInfo.package1.toLowerCase());
        }
        if (!StringHelper.isEmpty(packageInfo.package2)) {
            productIds.add(packageInfo.package2.toLowerCase());
        }
        if (!StringHelper.isEmpty(packageInfo.package3)) {
            productIds.add(packageInfo.package3.toLowerCase());
        }
        if (!StringHelper.isEmpty(packageInfo.package4)) {
            productIds.add(packageInfo.package4.toLowerCase());
        }

        // Query results arrive in fetchCallback, which may call fetchPrices again until retryCount
        // runs out.
        PurchaseHelper.observePurchaseList(this, productIds, fetchCallback, viewModel, billingLifecycle);
    }

    /**
     * Receives the query outcome as a Boolean, which the cast requires. Success means details
     * exist for the first queried id; then prices are shown and observation stops, otherwise
     * another query is started.
     */
    private Observer fetchCallback = new Observer() {
        @Override
        public void onChanged(Object data) {
            handleResult((Boolean) data);
        }

        private void handleResult(Boolean success) {
            if (success) {
                ProductDetails d1 = viewModel.findProductDetails(((String)productIds.get(0)).toLowerCase());
                if (d1 != null) {
                    pricesLoaded = true;
                    updatePriceViews();
                    // Removing this activity's observers stops further callbacks, so a later
                    // billing update does not trigger another query.
                    billingLifecycle.productQueryResults.removeObservers(PrivateSelectPackageActivity.this);
                } else {
                    // A successful query without details for the first id is treated like a
                    // failure and retried.
                    fetchPrices();
                }
            } else {
                fetchPrices();
            }
        }
    };

    /**
     * Replaces each card's price text with the store's formatted price where details were found;
     * cards without details keep their current text. Nothing happens when viewModel is still null.
     */
    private void updatePriceViews() {
        if (viewModel != null) {
            ProductDetails d1 = viewModel.findProductDetails(packageInfo.package1.toLowerCase());
            if (d1 != null) {
                ((TextView)findViewById(ViewIds.private_select_package_plan1).findViewById(ViewIds.private_sel_pkg1_price)).
                        setText(d1.getFormattedPrice());
                Tracer.info(TAG, "show price:" + d1.getFormattedPrice() + " " + packageInfo.package1.toLowerCase());
            }

            ProductDetails d2 = viewModel.findProductDetails(packageInfo.package2.toLowerCase());
            if (d2 != null) {
                ((TextView)findViewById(ViewIds.private_select_package_plan2).findViewById(ViewIds.private_sel_pkg1_price)).
                        setText(d2.getFormattedPrice());
            }

            ProductDetails d3 = viewModel.findProductDetails(packageInfo.package3.toLowerCase());
            if (d3 != null) {
                ((TextView)findViewById(ViewIds.private_select_package_plan3).findViewById(ViewIds.private_sel_pkg1_price)).
                        setText(d3.getFormattedPrice());
            }

            ProductDetails d4 = viewModel.findProductDetails(packageInfo.package4.toLowerCase());
            if (d4 != null) {
                ((TextView)findViewById(ViewIds.private_select_package_plan4).findViewById(ViewIds.private_sel_pkg1_price)).
                        setText(d4.getFormattedPrice());
            }
        }
    }
}
