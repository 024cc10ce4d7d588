/*
 * Shows a full-width bottom dialog offering up to two plans for the current phone number, chosen
 * from the plan state passed to showForType (1, 2 or 3). showForType must call show first so
 * onCreate has bound the views and created plan1Info and plan2Info. It then loads the phone and
 * its call plan, sets the title, fills one or two plan rows through bindPlanView, and
 * updatePlanVisibility connects a subscription or one-time billing helper. Store prices come back
 * through onRefresh. The pay and add-more buttons open purchase screens, and a CallbackRegistry
 * listener logs the outcome and closes the dialog.
 */
package app.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core2.AppSession;

import app.analytics.Analytics;
import app.billing5.InAppBillingManager;
import app.billing5.ProductCache;
import app.billing5.RefreshCallback;
import app.billing5.SubBillingManager;
import app.callbacks.ChangeListener;
import app.fenmenix.text.ConfigUsPackageGroup;
import app.dialog.DialogSubOverUpdateView;
import app.locale.PackageConfig;
import app.product.FenmeNixGroupUtil;
import app.product.PaySubsHelper;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import app.resources.StyleIds;
import resources.ViewIds;
import app.util.AppContextHolder;
import util.Tracer;

import java.util.ArrayList;
import java.util.List;

import app.store.StoreProduct;
import plan.PlanInfo;

import ui.pager.CallbackRegistry;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

public class SubscriptionOverDialog extends Dialog implements RefreshCallback {
    // 1 = pay button pressed, 2 = "add more" pressed
    public int pendingAction = 0;
    /**
     * Stays -1 until showForType stores the state it was given; only 1, 2 and 3 select a title and
     * analytics event names, and other values log nothing.
     */
    public int expiryType = -1;
    /**
     * Copied from currentCallplan.expiration in showExpiryMessage; updateByExpiration branches on
     * 7, 30, 90, 180 and 365, and any other value falls to the single-plan layout.
     */
    public int expirationDays = 0;
    /**
     * Group id from the loaded plan config, with 0 replaced by 2, so the bind methods only act on
     * 1 to 4; selectPlan's parameter of the same name hides this field inside that method.
     */
    public int planIndex = 0;
    /**
     * The highlighted row, 1 or 2, read by the pay button; while it is 0 the pay button sends an
     * empty plan id and a price of 0.0.
     */
    public int selectedPlan = 0;
    /**
     * Lets updatePlanVisibility fall back to the single-plan layout only once, so its recursive
     * call cannot loop.
     */
    public int retryCount = 0;
    /**
     * True when the phone's plan code passes PaySubsHelper.isArGroupPrefix; it picks
     * updateByExpiration in showExpiryMessage and the upgrade path in payUpdate.
     */
    public boolean isProPlan;

    /**
     * Loaded in showExpiryMessage; its package1 entry fills the second offer in most layouts, and
     * when package1 is empty showExpiryMessage can choose the single-plan layout.
     */
    public ConfigUsPackageGroup currentPlanGroup;
    public PhoneBean currentPhone;
    public Callplan currentCallplan;
    /**
     * Built in loadCurrentPhone from currentPhone and passed as "code_bean" to every purchase
     * screen.
     */
    public CodeBean phoneCodeBean;

    public Context context;
    /**
     * Whether this is non-null is the "isSubs" flag sent to purchase screens and the subscription
     * switch in onRefresh's product lookup, so it must be read before releasePurchaseHelpers nulls
     * it.
     */
    public SubBillingManager subsPayHelper;
    public InAppBillingManager payHelper;

    public TextView titleText;
    public TextView subtitleText;
    public TextView plan1Label;
    public TextView plan1Detail;
    public TextView plan1Minutes;
    public TextView plan1Price;
    public TextView plan1Tag;
    public ImageView plan1Icon;
    public TextView plan2Label;
    public TextView plan2Detail;
    public TextView plan2Minutes;
    public TextView plan2Price;
    public ImageView plan2Icon;
    public TextView phoneNumberText;
    public RelativeLayout plan1Layout;
    public RelativeLayout plan2Layout;
    public View closeButton;
    public View payButton;
    public View addMoreButton;
    /**
     * Created in onCreate; the bind methods fill the plan id, duration and price, and onRefresh
     * replaces the name and price with store data.
     */
    public PlanInfo plan1Info;
    public PlanInfo plan2Info;

    /**
     * The context is cast to Activity for billing connections and startActivity, so it must be an
     * Activity.
     */
    public SubscriptionOverDialog(Context context) {
        super(context, StyleIds.dialogTheme);
        this.context = context;
    }

    /**
     * Called only by the pay button when expiryType is 2. A subscription helper with a pro plan
     * goes to the upgrade screen, a subscription helper alone goes to subscription renewal, and no
     * subscription helper goes to plain renewal.
     */
    public void payUpdate(final String planId, final String subsId, final double planPrice) {
        Tracer.info("DialogSubOverUpdateView", " toPayUpdate ");
        boolean isSubscription = subsPayHelper != null ? true : false;

        if (isProPlan && isSubscription) {
            startSubsUpgradePay(planId, subsId, planPrice);
            return;
        } else if (isSubscription) {
            startSubsRenewPay(planId, subsId, planPrice);
        } else {
            startPlainRenewPay(planId, subsId, planPrice);
        }

    }

    /**
     * isSubsSign is computed before releasePurchaseHelpers because that call nulls subsPayHelper;
     * the helpers are released before the purchase screen starts so no billing connection stays
     * open behind it.
     */
    public void startSubsRenewPay(String planId, String subsId, double price) {
        Tracer.info("DialogSubOverUpdateView", " toSubPayRenew ");
        boolean isSubsSign = subsPayHelper != null ? true : false;
        Intent intent = new Intent(context, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("price", "" + price);
        intent.putExtra("tag", 3);
        intent.putExtra("is_renew", true);
        intent.putExtra("code_bean", phoneCodeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", isSubsSign);
        intent.putExtra("subsPId", subsId);
        // The original plan's id, product id and name are sent only when a call plan was resolved
        // in loadCurrentPhone.
        if (currentCallplan != null) {
            intent.putExtra("originalCallplanId", currentCallplan.planId);
            intent.putExtra("originalPMId", currentCallplan.productId);
            intent.putExtra("originalPlanName", currentCallplan.planName);
        }
        releasePurchaseHelpers();
        ((Activity) context).startActivity(intent);
    }

    /**
     * Opens the purchase screen in upgrade mode with tag 37 and is_renew false; the first argument
     * is sent both as "planId" and as "newPackage".
     */
    public void startSubsUpgradePay(String productId, String productId2, double price) {
        Tracer.info("DialogSubOverUpdateView", " toSubPayUpdate ");
        boolean isSubsSign = subsPayHelper != null ? true : false;
        Intent intent = new Intent(context, AndroidPayMainActivity.class);
        intent.putExtra("planId", productId);
        intent.putExtra("price", "" + price);
        intent.putExtra("tag", 37);
        intent.putExtra("is_renew", false);
        intent.putExtra("code_bean", phoneCodeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", isSubsSign);
        intent.putExtra("subsPId", productId2);
        // The old package is the phone's plan code in lower case, and it is sent only when a phone
        // was loaded.
        if (currentPhone != null) {
            intent.putExtra("oldPackage", currentPhone.planCode.toLowerCase());
        }
        intent.putExtra("newPackage", productId);
        releasePurchaseHelpers();
        ((Activity) context).startActivity(intent);
    }


    /**
     * Billing helpers call this once they have product details. Work happens only while the dialog
     * is showing, and it is posted to the main thread because it touches views.
     */
    @Override
    public void onRefresh() {
        if (isShowing()) {
            AppContextHolder.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A row with no plan id gets no lookup; the second argument asks the cache for
                    // subscription products when a subscription helper is live.
                    StoreProduct firstDetail = TextUtils.isEmpty(plan1Info.getPlanId()) ? null :
                            ProductCache.getInstance().findProduct(plan1Info.getPlanId(), subsPayHelper != null);
                    StoreProduct secondDetail = TextUtils.isEmpty(plan2Info.getPlanId()) ? null :
                            ProductCache.getInstance().findProduct(plan2Info.getPlanId(), subsPayHelper != null);
                    if (plan1Price != null && firstDetail != null) {
                        plan1Info.setPlanName(firstDetail.getTitle());
                        // Store prices come in micros, so 4990000 becomes 4.99.
                        plan1Info.setPrice(firstDetail.getPriceMicros() / 1000000.0d);
                        plan1Price.setText(context.getString(DialogSubOverUpdateView.getDurationTitleRes(plan1Info.getExpirationDays()), firstDetail.getTitle()));
                    }
                    if (plan2Price != null && secondDetail != null) {
                        plan2Info.setPlanName(secondDetail.getTitle());
                        plan2Info.setPrice(secondDetail.getPriceMicros() / 1000000.0d);
                        plan2Price.setText(context.getString(DialogSubOverUpdateView.getDurationTitleRes(plan2Info.getExpirationDays()), secondDetail.getTitle()));
                    }
                    // Re-applies the current selection so the duration labels pick up the new
                    // price; a failure is only printed so the refresh cannot crash the dialog.
                    try {
                        selectPlan(selectedPlan);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called from the CallbackRegistry listener after an add-more flow (pendingAction 2), tagged
     * with the session's lastName value.
     */
    public void reportOptionSubmit() {
        if (expiryType == 1) {
            Analytics.logEventWithValue("purchase_number", "expirein_other_option_su", AppSession.getInstance().lastName);
        } else if (expiryType == 2) {
            Analytics.logEventWithValue("purchase_number", "useup_other_option_su", AppSession.getInstance().lastName);
        } else if (expiryType == 3) {
            Analytics.logEventWithValue("purchase_number", "expired_other_option_su", AppSession.getInstance().lastName);
        }
    }

    /**
     * Logged when updateByExpiration drops to the single-plan layout instead of offering two
     * plans.
     */
    public void reportOtherOptionShown() {
        if (expiryType == 1) {
            Analytics.logEvent("purchase_number", "expirein_window_showother");
        } else if (expiryType == 2) {
            Analytics.logEvent("purchase_number", "useup_window_showother");
        } else if (expiryType == 3) {
            Analytics.logEvent("purchase_number", "expired_window_showother");
        }
    }

    /**
     * Called from the listener after a pay-button flow (pendingAction 1) while the dialog is still
     * showing.
     */
    public void reportWindowSubmit() {
        if (expiryType == 1) {
            Analytics.logEventWithValue("purchase_number", "expirein_window_su", AppSession.getInstance().lastName);
        } else if (expiryType == 2) {
            Analytics.logEventWithValue("purchase_number", "useup_window_su", AppSession.getInstance().lastName);
        } else if (expiryType == 3) {
            Analytics.logEventWithValue("purchase_number", "expired_window_su", AppSession.getInstance().lastName);
        }
    }

    /**
     * Dropping the billing helpers here means no connection outlives the dialog, whether it is
     * closed by the close button or by the listener.
     */
    @Override
    public void dismiss() {
        releasePurchaseHelpers();
        super.dismiss();
    }

    /**
     * Any previous one-time-purchase connection is dropped first, so only one stays live. Its
     * price results return through onRefresh.
     */
    public void startPurchaseFlow(List<String> productIds) {
        if (payHelper != null) {
            payHelper.disconnect();
        }
        payHelper = new InAppBillingManager();
        payHelper.setProductIds(productIds);
        payHelper.connect((Activity) context, this);
    }

    /**
     * Requires loadCurrentPhone to have set currentPhone, whose plan code is read here. When no
     * call plan was resolved, only the title is set and no rows are bound.
     */
    public void showExpiryMessage(int expiryStatus) {
        if (expiryStatus == 1) {
            Tracer.info("DialogSubOverUpdateView", "弹框弹出的类型：7天之内取消套餐");
            titleText.setText(context.getString(StringIds.expireInTitle));
        } else if (expiryStatus == 2) {
            Tracer.info("DialogSubOverUpdateView", "弹框弹出的类型 ：套餐已经用尽");
            titleText.setText(context.getString(StringIds.usedUpTitle));
        } else if (expiryStatus == 3) {
            Tracer.info("DialogSubOverUpdateView", "弹框弹出的类型：已经过期 ");
            titleText.setText(context.getString(StringIds.expiredTitle));
        }

        currentPlanGroup = PackageConfig.getInstance().loadPlanConfig();
        planIndex = currentPlanGroup.groupId;
        // A group id of 0 is treated as group 2.
        if (planIndex == 0) {
            planIndex = 2;
        }
        isProPlan = PaySubsHelper.isArGroupPrefix(currentPhone.planCode);
        if (currentCallplan != null) {
            boolean isProductId = PaySubsHelper.isTrialUpgradePlan(currentPhone.planCode);
            expirationDays = currentCallplan.expiration;
            Tracer.info("DialogSubOverUpdateView", " 当前的套菜组合是第" + planIndex + "个 ； 当前号码期限是" + expirationDays + "天  isTrialProDuctId" + isProductId);
            // Only whether this decrypted package1 value is empty matters below; it chooses the
            // single-plan layout.
            String detailInfo = ProductCache.decryptIfNeeded(currentPlanGroup.package1, true);
            // Branch order matters: a trial upgrade plan with 7 days or fewer wins over
            // everything, then state 1, then an empty package1, then pro plans, and all other
            // cases use the renewal layout.
            if (isProductId && expirationDays <= 7) {
                updateEarlyExpiryView();
            } else if (expiryStatus == 1) {
                updateExpiredPlanView();
            } else if (TextUtils.isEmpty(detailInfo)) {
                updateSinglePlanView();
                updatePlanVisibility();
            } else if (isProPlan) {
                updateByExpiration(expiryStatus);
            } else {
                updateRenewPlanView();
            }
        }
    }

    /**
     * Must run after bindViews, since every listener is attached to a field that bindViews sets.
     */
    public void bindClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        plan1Layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPlan(1);
            }
        });
        plan2Layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPlan(2);
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pending action is recorded even when no purchase starts, so the listener can
                // still log a submit.
                pendingAction = 1;
                // loadCurrentPhone always creates a CodeBean, so the real guard is that it formats
                // to a non-empty national number.
                if (phoneCodeBean != null && !TextUtils.isEmpty(phoneCodeBean.formatNationalNumber())) {
                    String plan1Id = "";
                    String sub1Id = "";
                    double price = 0.0;
                    if (selectedPlan == 1) {
                        plan1Id = plan1Info.getPlanId();
                        sub1Id = plan1Info.getSubsId();
                        price = plan1Info.getPrice();
                    } else if (selectedPlan == 2) {
                        plan1Id = plan2Info.getPlanId();
                        sub1Id = plan2Info.getSubsId();
                        price = plan2Info.getPrice();
                    }
                    // Used-up plans (state 2) go through payUpdate's renew or upgrade routing;
                    // every other state uses the plain purchase screen.
                    if (expiryType == 2) {
                        payUpdate(plan1Id, sub1Id, price);
                    } else {
                        startCommPay(plan1Id, sub1Id, price);
                    }
                }
            }
        });
        addMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingAction = 2;
                // The package picker opens in renewal add-more mode with the current plan's
                // product id when one is known; the other-option event is logged even if no screen
                // opens.
                if (phoneCodeBean != null) {
                    Intent intentAddMore = new Intent();
                    intentAddMore.setClass(context, PrivateSelectPackageActivity.class);
                    intentAddMore.putExtra("subsRenewAddMore", true);
                    intentAddMore.putExtra("phone_number_format", phoneCodeBean.formatNationalNumber());
                    intentAddMore.putExtra("phone_number", phoneCodeBean.phoneNumber);
                    intentAddMore.putExtra("code_bean", phoneCodeBean);
                    intentAddMore.putExtra("is_renew", true);
                    if (currentCallplan != null) {
                        intentAddMore.putExtra("extra_private_number_renew_ex_planid", currentCallplan.productId);
                    }
                    intentAddMore.putExtra("select_package_need_recommend", true);
                    context.startActivity(intentAddMore);
                }
                reportOtherOption();
            }
        });
        // Both links open the same web screen and differ only in the "type" extra, "0" or "1".
        findViewById(ViewIds.firstWebLinkId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentWeb = new Intent();
                intentWeb.putExtra("type", "0");
                intentWeb.setClass(context, WebViewActivity.class);
                context.startActivity(intentWeb);
            }
        });
        findViewById(ViewIds.secondWebLinkId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentWeb = new Intent();
                intentWeb.putExtra("type", "1");
                intentWeb.setClass(context, WebViewActivity.class);
                context.startActivity(intentWeb);
            }
        });
    }

    /**
     * Mirrors startPurchaseFlow for subscription products: any earlier subscription connection is
     * dropped so only one stays live, and results also return through onRefresh.
     */
    public void startSubsFlow(List<String> subsProductIds) {
        if (subsPayHelper != null) {
            subsPayHelper.disconnect();
        }
        subsPayHelper = new SubBillingManager();
        subsPayHelper.setSubIds(subsProductIds);
        subsPayHelper.connect((Activity) context, this);
    }

    public void ensurePlanInfo(PlanInfo planInfo) {
        if (planInfo == null) {
            PlanInfo temp = new PlanInfo();
            temp.setPrice(9.9);
        }
    }

    /**
     * Must run after setContentView in onCreate, since each lookup searches the dialog's content
     * view.
     */
    public void bindViews() {
        plan1Layout = (RelativeLayout) findViewById(ViewIds.plan1LayoutId);
        plan2Layout = (RelativeLayout) findViewById(ViewIds.plan2LayoutId);
        closeButton = findViewById(ViewIds.closeButtonId);
        payButton = findViewById(ViewIds.payButtonId);
        addMoreButton = findViewById(ViewIds.addMoreButtonId);
        phoneNumberText = (TextView) findViewById(ViewIds.phoneNumberTextId);
        plan1Tag = (TextView) findViewById(ViewIds.plan1TagId);
        plan1Icon = (ImageView) findViewById(ViewIds.plan1IconId);
        plan2Icon = (ImageView) findViewById(ViewIds.plan2IconId);
        plan1Price = (TextView) findViewById(ViewIds.plan1PriceId);
        plan2Price = (TextView) findViewById(ViewIds.plan2PriceId);
        plan2Detail = (TextView) findViewById(ViewIds.plan2DetailId);
        plan1Detail = (TextView) findViewById(ViewIds.plan1DetailId);
        subtitleText = (TextView) findViewById(ViewIds.subtitleTextId);
        titleText = (TextView) findViewById(ViewIds.titleTextId);
        plan1Minutes = (TextView) findViewById(ViewIds.plan1MinutesId);
        plan2Minutes = (TextView) findViewById(ViewIds.plan2MinutesId);
        plan1Label = (TextView) findViewById(ViewIds.plan1LabelId);
        plan2Label = (TextView) findViewById(ViewIds.plan2LabelId);
    }

    /**
     * Logged on every add-more tap, before the outcome is known.
     */
    public void reportOtherOption() {
        if (expiryType == 1) {
            Analytics.logEvent("purchase_number", "expirein_other_option");
        } else if (expiryType == 2) {
            Analytics.logEvent("purchase_number", "useup_other_option");
        } else if (expiryType == 3) {
            Analytics.logEvent("purchase_number", "expired_other_option");
        }

    }

    /**
     * Disconnects and clears both helpers; calling it again does nothing because both are then
     * null.
     */
    public void releasePurchaseHelpers() {
        if (subsPayHelper != null) {
            subsPayHelper.disconnect();
            subsPayHelper = null;
        }
        if (payHelper != null) {
            payHelper.disconnect();
            payHelper = null;
        }
    }

    /**
     * Row 1 or 2 gets the selected background, icon and orange price, and the other row is dimmed;
     * only row 1 has a tag to show or hide. Any other value is stored but changes no view.
     */
    public void selectPlan(int planIndex) {
        selectedPlan = planIndex;
        if (planIndex == 1) {
            plan1Layout.setBackgroundResource(DrawableIds.selectedBackgroundId);
            plan1Tag.setVisibility(View.VISIBLE);
            plan1Price.setTextColor(Color.parseColor("#FF7219"));
            plan1Icon.setImageResource(DrawableIds.selectedIconId);
            plan1Detail.setTextColor(Color.parseColor("#999999"));

            plan2Layout.setBackgroundResource(DrawableIds.unselectedBackgroundId);
            plan2Price.setTextColor(Color.parseColor("#333333"));
            plan2Icon.setImageResource(DrawableIds.unselectedIconId);
            plan2Detail.setTextColor(Color.parseColor("#666666"));
            // The labels take the selected row's price text and the duration name for its day
            // count.
            setPlanDurationText(plan1Info.getPriceText(), DialogSubOverUpdateView.getDurationName(plan1Info.getExpirationDays()));
        } else if (planIndex == 2) {
            plan1Layout.setBackgroundResource(DrawableIds.unselectedBackgroundId);
            plan1Tag.setVisibility(View.INVISIBLE);
            plan1Price.setTextColor(Color.parseColor("#333333"));
            plan1Icon.setImageResource(DrawableIds.unselectedIconId);
            plan1Detail.setTextColor(Color.parseColor("#666666"));

            plan2Layout.setBackgroundResource(DrawableIds.selectedBackgroundId);
            plan2Price.setTextColor(Color.parseColor("#FF7219"));
            plan2Icon.setImageResource(DrawableIds.selectedIconId);
            plan2Detail.setTextColor(Color.parseColor("#999999"));
            setPlanDurationText(plan2Info.getPriceText(), DialogSubOverUpdateView.getDurationName(plan2Info.getExpirationDays()));
        }
    }

    /**
     * Fills row 1 only, with renew false; group 1 uses the fallback group id, groups 2 to 4 use
     * the deep fallback, and other values bind nothing. This does not start billing, so callers
     * follow it with updatePlanVisibility.
     */
    public void updateSinglePlanView() {
        if (planIndex == 1) {
            bindPlanView(FenmeNixGroupUtil.getGroupIdWithFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
        }
        if (planIndex == 2) {
            bindPlanView(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
        }
        if (planIndex == 3) {
            bindPlanView(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
        }
        if (planIndex == 4) {
            bindPlanView(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
        }
    }

    /**
     * Fills both rows as renewals, and nothing happens without a loaded phone. Groups 1 to 3 offer
     * the primary group then package1; group 4 does the same only for a single group, otherwise it
     * offers the fallback group then the primary group.
     */
    public void updateRenewPlanView() {
        if (currentPhone != null) {
            if (planIndex == 1) {
                bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
            }
            if (planIndex == 2) {
                bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
            }
            if (planIndex == 3) {
                bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
            }
            if (planIndex == 4) {
                if (FenmeNixGroupUtil.isSingleGroup(currentPlanGroup)) {
                    bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                    bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                } else {
                    bindPlanView(FenmeNixGroupUtil.getGroupIdWithFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                    bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                }
            }
            // Starts the billing lookup for whatever plan ids the rows now hold.
            updatePlanVisibility();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dialog.show runs this the first time, so showForType's call to super.show is what
        // creates the views and plan infos used afterwards.
        setContentView(LayoutIds.subscriptionOverDialog);
        // The window sits at the bottom of the screen and is stretched to
        // the full display width below.
        getWindow().setGravity(Gravity.BOTTOM);
        Display dis = getWindow().getWindowManager().getDefaultDisplay();
        // Back and outside taps are ignored, so the dialog closes only through the close button or
        // the listener below.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = dis.getWidth();
        getWindow().setWindowAnimations(StyleIds.dialogAnimation);
        getWindow().setAttributes(wl);
        bindViews();
        bindClickListeners();
        // On any change this logs an add-more submit, even if the dialog is hidden; if the dialog
        // is still showing it logs a pay submit when that was pending and then dismisses. Either
        // way the pending action returns to 0.
        CallbackRegistry.getInstance().addListener(new ChangeListener() {
            @Override
            public void onChange(int phoneId) {
                if (pendingAction == 2) {
                    reportOptionSubmit();
                }
                if (isShowing()) {
                    if (pendingAction == 1) {
                        reportWindowSubmit();
                    }
                    dismiss();
                }
                pendingAction = 0;
            }
        });
        // Both rows start at 9.9 until onRefresh supplies the store price.
        plan1Info = new PlanInfo();
        plan1Info.setPrice(9.9);
        plan2Info = new PlanInfo();
        plan2Info.setPrice(9.9);
    }

    /**
     * Used for state 1 without an early-expiry trial, with renew false on both rows. A single
     * group offers the primary group then package1. Otherwise group 1 pairs the fallback group
     * with the primary group, groups 2 and 3 pair the deep fallback with the primary group, and
     * group 4 pairs the deep fallback with the shifted group.
     */
    public void updateExpiredPlanView() {
        if (FenmeNixGroupUtil.isSingleGroup(currentPlanGroup)) {
            bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
            bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, false);
        } else {
            if (planIndex == 1) {
                bindPlanView(FenmeNixGroupUtil.getGroupIdWithFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
                bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan2Minutes, plan2Detail, plan2Price, plan2Info, false);
            }
            if (planIndex == 2) {
                bindPlanView(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
                bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan2Minutes, plan2Detail, plan2Price, plan2Info, false);
            }
            if (planIndex == 3) {
                bindPlanView(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
                bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan2Minutes, plan2Detail, plan2Price, plan2Info, false);
            }
            if (planIndex == 4) {
                bindPlanView(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, false);
                bindPlanView(FenmeNixGroupUtil.getShiftedGroupId(currentPlanGroup), plan2Minutes, plan2Detail, plan2Price, plan2Info, false);
            }
        }
        updatePlanVisibility();
    }


    /**
     * Fills one row's minutes, detail and price text from the settings that
     * ChatSettingsHelper.populateSettings builds for packageId. The result is always an empty
     * string, so callers use only the views and planInfo.
     */
    public String bindPlanView(String packageId, TextView planMinutes, TextView planDetail, TextView planPrice, PlanInfo planInfo, boolean renew) {
        ensurePlanInfo(planInfo);
        PlanInfo managedPlan = ChatSettingsHelper.populateSettings(context, planInfo, packageId, renew);
        // The detail text takes texts from part 2 and minutes from part 1; parts
        // {"a","1500","5000"} give "5000texts&1500mins".
        String[] arrDescription = managedPlan.getDescriptionParts();
        planMinutes.setText(managedPlan.getDisplayText());
        // For 365-day plans, large-volume and product-20 packages show their part counts, and the
        // others show unlimited texts; each case has a fixed text when there are no parts. For
        // other durations with no parts, the detail view keeps its old text.
        if (365 == managedPlan.getExpirationDays()) {
            if (PaySubsHelper.isLargeVolumeProduct(packageId)) {
                if (arrDescription != null && arrDescription.length > 0) {
                    planDetail.setText(arrDescription[2] + "texts&" + arrDescription[1] + "mins");
                } else {
                    planDetail.setText("Large Volume texts&3000mins");
                }
            } else if (PaySubsHelper.isProduct20(packageId)) {
                if (arrDescription != null && arrDescription.length > 0) {
                    planDetail.setText(arrDescription[2] + "texts&" + arrDescription[1] + "mins");
                } else {
                    planDetail.setText("5000 texts&1500mins");
                }
            } else {
                if (arrDescription != null && arrDescription.length > 0) {
                    planDetail.setText("Unlimited texts&" + arrDescription[1] + "mins");
                } else {
                    planDetail.setText("Unlimited texts&3000mins");
                }
            }
        } else {
            if (arrDescription != null && arrDescription.length > 0) {
                planDetail.setText(arrDescription[2] + "texts&" + arrDescription[1] + "mins");
            }
        }
        // Only 7, 30, 90, 180 and 365 days have a price format; any other duration leaves the
        // price view unchanged.
        if (7 == managedPlan.getExpirationDays()) {
            planPrice.setText(context.getString(StringIds.expiry7DaysText, managedPlan.getPriceText()));
        } else if (30 == managedPlan.getExpirationDays()) {
            planPrice.setText(context.getString(StringIds.expiry30DaysText, managedPlan.getPriceText()));
        } else if (90 == managedPlan.getExpirationDays()) {
            planPrice.setText(context.getString(StringIds.expiry90DaysText, managedPlan.getPriceText()));
        } else if (180 == managedPlan.getExpirationDays()) {
            planPrice.setText(context.getString(StringIds.expiry180DaysText, managedPlan.getPriceText()));
        } else if (365 == managedPlan.getExpirationDays()) {
            planPrice.setText(context.getString(StringIds.expiry365DaysText, managedPlan.getPriceText()));
        }
        return "";
    }

    /**
     * Shows each row that has a plan id, hides the others, and connects billing for the
     * lower-cased ids. The first id's prefix chooses subscription or one-time billing for the
     * whole list.
     */
    public void updatePlanVisibility() {
        List<String> planIds = new ArrayList<String>();
        if (!TextUtils.isEmpty(plan1Info.getPlanId())) {
            planIds.add(plan1Info.getPlanId().toLowerCase());
            plan1Layout.setVisibility(View.VISIBLE);
        } else {
            plan1Layout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(plan2Info.getPlanId())) {
            planIds.add(plan2Info.getPlanId().toLowerCase());
            plan2Layout.setVisibility(View.VISIBLE);
        } else {
            plan2Layout.setVisibility(View.GONE);
        }
        if (planIds.size() > 0) {
            String id = planIds.get(0);
            boolean isSubscriptionPackage = PaySubsHelper.isArGroupPrefix(id);
            if (isSubscriptionPackage) {
                startSubsFlow(planIds);
            } else {
                startPurchaseFlow(planIds);
            }
        } else if (retryCount == 0) {
            // no plan ids yet: fall back to the single-plan layout once
            retryCount = 1;
            updateSinglePlanView();
            updatePlanVisibility();
        }
    }

    /**
     * Picks the layout from the current plan's length in days. Nothing is bound without a loaded
     * phone; otherwise updatePlanVisibility always runs last to start billing.
     */
    public void updateByExpiration(int expiryStatus) {
        if (currentPhone != null) {
            // For 7 days, group 1 gets two rows (primary group then package1 for a single group,
            // else fallback then primary); any other group drops to the single-plan layout.
            if (expirationDays == 7) {
                if (planIndex == 1) {
                    if (FenmeNixGroupUtil.isSingleGroup(currentPlanGroup)) {
                        bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                        bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                    } else {
                        bindPlanView(FenmeNixGroupUtil.getGroupIdWithFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                        bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                    }
                } else {
                    reportOtherOptionShown();
                    updateSinglePlanView();
                }
            } else if (expirationDays == 30) {
                if (planIndex == 1) {
                    bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                    bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                }
                if (planIndex == 2) {
                    bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                    bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                }
                if (planIndex == 3) {
                    bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                    bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                }
                if (planIndex == 4) {
                    if (FenmeNixGroupUtil.isSingleGroup(currentPlanGroup)) {
                        bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                        bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                    } else {
                        bindPlanView(FenmeNixGroupUtil.getGroupIdWithFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                        bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                    }
                }
            } else if (expirationDays == 90) {
                if (planIndex == 1) {
                    bindPlanView(currentPlanGroup.package1, plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                }
                if (planIndex == 2) {
                    reportOtherOptionShown();
                    updateSinglePlanView();
                }
                if (planIndex == 3) {
                    reportOtherOptionShown();
                    updateSinglePlanView();
                }
                if (planIndex == 4) {
                    bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                    bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                }
            } else if (expirationDays == 180) {
                // For 180 days only package1 is offered, in row 1.
                bindPlanView(currentPlanGroup.package1, plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
            } else if (expirationDays == 365) {
                // For 365 days only an expired plan (state 3) gets two offers; the other states
                // drop to the single-plan layout.
                if (3 == expiryStatus) {
                    bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
                    bindPlanView(currentPlanGroup.package1, plan2Minutes, plan2Detail, plan2Price, plan2Info, true);
                } else {
                    updateSinglePlanView();
                }
            } else {
                Tracer.info("DialogSubOverUpdateView", "：没有天数了 ");
                updateSinglePlanView();
            }
            updatePlanVisibility();
        }
    }

    /**
     * Used for trial upgrade plans with 7 days or fewer left. Row 1 alone is filled as a renewal:
     * the primary group for groups 1 to 3 and the fallback group for group 4.
     */
    public void updateEarlyExpiryView() {
        if (planIndex == 1) {
            bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
        }
        if (planIndex == 2) {
            bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
        }

        if (planIndex == 3) {
            bindPlanView(FenmeNixGroupUtil.getPrimaryGroupId(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
        }
        if (planIndex == 4) {
            bindPlanView(FenmeNixGroupUtil.getGroupIdWithFallback(currentPlanGroup), plan1Minutes, plan1Detail, plan1Price, plan1Info, true);
        }
        updatePlanVisibility();
    }

    /**
     * Both labels use the same duration text, and only the second label also includes the price;
     * selectPlan calls this with the selected row's values.
     */
    public void setPlanDurationText(String price, String dayText) {
        plan1Label.setText(context.getString(StringIds.planOneLabelFormat, dayText));
        plan2Label.setText(context.getString(StringIds.planTwoLabelFormat, dayText, price));
    }

    /**
     * Reads the phone from the shared DialogSubOverUpdateView instance and shows it in
     * international form when the phone reports it is international, otherwise in national form.
     */
    public void loadCurrentPhone() {
        currentPhone = DialogSubOverUpdateView.getInstance().getPhoneBean();
        if (currentPhone == null || TextUtils.isEmpty(currentPhone.phoneNumber)) {
            phoneNumberText.setText("");
        } else {
            phoneNumberText.setText(currentPhone.isInternational() ? currentPhone.getInternationalNumber() : currentPhone.formatNationalNumber());
        }
        // A new CodeBean is built every time, even without a phone, so the pay button checks its
        // formatted number rather than only null.
        phoneCodeBean = new CodeBean();
        if (currentPhone != null) {
            phoneCodeBean.phoneType = currentPhone.payType;
            phoneCodeBean.phoneNumber = currentPhone.phoneNumber;
            phoneCodeBean.countryCode = currentPhone.countryCode;
            phoneCodeBean.areaCode = currentPhone.areaCode;
            boolean hasVoicemail = currentPhone.voicemailEnabled;
            phoneCodeBean.codeSent = hasVoicemail;
            // Category is 1 when voicemail is enabled and 0 otherwise, matching codeSent.
            phoneCodeBean.category = hasVoicemail ? 1 : 0;
            phoneCodeBean.providerId = currentPhone.providerId;
            phoneCodeBean.packageServiceId = currentPhone.packageServiceId;
            // The call plan is resolved from the number and plan code; without a phone,
            // currentCallplan keeps whatever it held before.
            currentCallplan = ProductCache.getInstance().resolveCallplan(currentPhone.phoneNumber, currentPhone.planCode);
            Tracer.info("setUserNumber", "start upgrade current plan in google pay");
        }
    }

    /**
     * Shows the dialog first so onCreate has run, then records the state and fills the dialog in
     * order: phone, title and rows, first-row selection, then the show event. Any exception is
     * only printed and the dialog stays open.
     */
    public void showForType(int expiryStatus) {
        super.show();
        this.expiryType = expiryStatus;
        try {
            loadCurrentPhone();
            showExpiryMessage(expiryStatus);
            selectPlan(1);
            reportWindowShown();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Logged once per showForType call, after the rows are filled.
     */
    public void reportWindowShown() {
        if (expiryType == 1) {
            Analytics.logEvent("purchase_number", "expirein_window_show");
        } else if (expiryType == 2) {
            Analytics.logEvent("purchase_number", "useup_window_show");
        } else if (expiryType == 3) {
            Analytics.logEvent("purchase_number", "expired_window_show");
        }
    }

    /**
     * Opens the purchase screen in renewal mode (tag 3), like startSubsRenewPay but without the
     * original call plan extras; it is used for a used-up plan when no subscription helper is
     * live.
     */
    public void startPlainRenewPay(String planId, String subsId, double planPrice) {
        Tracer.info("DialogSubOverUpdateView", " toBugPayRenew ");
        boolean isSubscription = subsPayHelper != null ? true : false;
        Intent intent = new Intent(context, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("price", "" + planPrice);
        intent.putExtra("tag", 3);
        intent.putExtra("is_renew", true);
        intent.putExtra("code_bean", phoneCodeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", isSubscription);
        intent.putExtra("subsPId", subsId);
        releasePurchaseHelpers();
        ((Activity) context).startActivity(intent);
    }

    /**
     * Opens the purchase screen as a new purchase (tag 3, is_renew false); the pay button uses it
     * for every state except 2.
     */
    public void startCommPay(String planId, String subsId, double planPrice) {
        Tracer.info("DialogSubOverUpdateView", " toCommPay ");
        // Read before releasePurchaseHelpers clears the helper, so the flag reflects the billing
        // type that was live when the button was pressed.
        boolean isSubscription = subsPayHelper != null ? true : false;
        Intent intent = new Intent(context, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("price", "" + planPrice);
        intent.putExtra("tag", 3);
        intent.putExtra("is_renew", false);
        intent.putExtra("code_bean", phoneCodeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", isSubscription);
        intent.putExtra("subsPId", subsId);
        releasePurchaseHelpers();
        ((Activity) context).startActivity(intent);
    }

}
