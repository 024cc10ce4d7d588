/*
 * A bottom-anchored purchase dialog offers a week plan and a month plan for a phone number whose
 * free package ran out or expired. The caller must use showForPhone: super.show() runs onCreate,
 * which inflates views and creates the two PlanInfo objects. Then setPhone fills the number,
 * showStatus binds both plans and starts billing, and selectPlan(1) highlights the week plan. When
 * the billing manager reports back through onRefresh, store prices replace the placeholder prices.
 * A change reported through CallbackRegistry closes the dialog, and pendingAction decides which
 * analytics event is logged.
 */
package app.subscription;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics;
import app.store.StoreProduct;
import app.billing5.ProductCache;
import app.billing5.RefreshCallback;
import app.billing5.SubBillingManager;
import app.callbacks.ChangeListener;
import app.fenmenix.text.FenmeNixText;
import app.core2.AppSession;
import plan.PlanInfo;
import app.product.AccountSession;
import app.product.PaySubsHelper;
import ws.cysano.im.R;
import app.util.AppContextHolder;

import ui.pager.CallbackRegistry;

import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

public class DialogFreePackageUpdateView extends Dialog implements RefreshCallback {
    public final String logTag = "DialogFreePackageUpdateView";
    public Context context;
    public RelativeLayout weekPlanLayout;
    public RelativeLayout monthPlanLayout;
    public View closeButton;
    public View purchaseButton;
    public View otherOptionButton;
    public TextView phoneNumberText;
    public ImageView weekIcon;
    public ImageView monthIcon;
    public TextView weekTitleText;
    public TextView monthTitleText;
    public TextView weekDescText;
    public TextView monthDescText;
    public PhoneBean phoneBean;
    //0:default; 1:purchase; 2:other option
    public int pendingAction = 0;

    /**
     * Which plan is highlighted: 0 before any selection, 1 for the week plan, 2 for the month
     * plan; the purchase button reads it to pick the plan's ids and price.
     */
    public int selectedPlan = 0;
    /**
     * Non-null only between prepareBilling and releaseBilling; the other-option button passes its
     * non-null state as the is_renew extra.
     */
    public SubBillingManager billingHelper;

    public TextView messageText;
    public TextView weekHintText;
    public TextView monthHintText;
    public TextView weekPackageNameText;
    public TextView monthPackageNameText;
    public PlanInfo weekPackage;
    public PlanInfo monthPackage;
    /**
     * Rebuilt from phoneBean on every prepareBilling call; both purchase paths need it non-null
     * before they start an activity.
     */
    public CodeBean codeBean;


    public DialogFreePackageUpdateView(Context context) {
        super(context, R.style.Theme_Dialog_NoTitle);
        this.context = context;
    }

    /**
     * Billing callback. It does nothing while the dialog is hidden or before bindViews has run,
     * which is detected by monthTitleText still being null.
     */
    @Override
    public void onRefresh() {
        Log.i(logTag, "billResult  billResult");
        if (!isShowing()) {
            return;
        }
        if (null == monthTitleText) {
            return;
        }
        // UI updates are posted to the main thread because the callback may arrive on another
        // thread.
        AppContextHolder.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.i(logTag, "billResult  billResult");
                StoreProduct details = ProductCache.getInstance().findProduct(weekPackage.getPlanId(), true);
                StoreProduct details1 = ProductCache.getInstance().findProduct(monthPackage.getPlanId(), true);
                if (details != null) {
                    weekPackage.setFormattedPrice(details.getFormattedPrice());
                    // Store prices come in micro-units, so 7990000 micros becomes 7.99; this value
                    // is what the purchase button later sends as the price extra.
                    weekPackage.setPrice((details.getPriceMicros()) / 1000000.);
                    weekTitleText.setText(context.getString(R.string.weekPriceFormat, details.getFormattedPrice()));
                }
                if (details1 != null) {
                    monthPackage.setFormattedPrice(details1.getFormattedPrice());
                    monthPackage.setPrice((details1.getPriceMicros()) / 1000000.);
                    monthTitleText.setText(context.getString(R.string.monthPriceFormat, details1.getFormattedPrice()));
                }
                // Re-selecting the current plan rewrites the hint text with the newly fetched
                // formatted price.
                try {
                    selectPlan(selectedPlan);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The bind calls must run before prepareBilling, because they write the plan ids into
     * weekPackage and monthPackage that prepareBilling registers.
     */
    public void showStatus(int status) {
        PlanInfo week = weekPackage;
        bindWeekPlan(weekPackageNameText, weekDescText, weekTitleText, week);
        PlanInfo plan = monthPackage;
        bindMonthPlan(monthPackageNameText, monthDescText, monthTitleText, plan);

        prepareBilling();

        // Only statuses 2 (used up) and 3 (expired) set a message and log a label (1 or 2); any
        // other status leaves messageText as the layout set it.
        if (status == 2) {
            Analytics.logEventWithLabel("purchase_number", "free_package_window", String.valueOf(1));
            messageText.setText("Experience package has run out.Upgrade to keep using this number!");
        } else if (status == 3) {
            Analytics.logEventWithLabel("purchase_number", "free_package_window", String.valueOf(2));
            messageText.setText("Experience package has expired.Upgrade to keep using this number!");
        }
    }

    public void bindClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        weekPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectPlan(1);
            }
        });

        monthPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectPlan(2);
            }
        });
        // Starts checkout for the highlighted plan. If selectedPlan is neither 1 nor 2, the ids
        // stay empty and the price stays 0.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pendingAction = 1;
                String planId = "", subsPlanId = "";
                double price = 0;
                // Nothing is launched unless the code bean yields a non-empty formatted national
                // number, though pendingAction is already set to 1.
                if (codeBean != null && !TextUtils.isEmpty(codeBean.formatNationalNumber())) {
                    if (selectedPlan == 1) {
                        planId = weekPackage.getPlanId();
                        subsPlanId = weekPackage.getSubsPlanId();
                        price = weekPackage.getPrice();
                    } else if (selectedPlan == 2) {
                        planId = monthPackage.getPlanId();
                        subsPlanId = monthPackage.getSubsPlanId();
                        price = monthPackage.getPrice();
                    }
                    Intent intent = new Intent(context, AndroidPayMainActivity.class);
                    intent.putExtra("planId", planId);
                    // The price goes as text, so a store price of 7.99 is sent as "7.99" and an
                    // unrefreshed plan is sent as "9.9".
                    intent.putExtra("price", price + "");
                    intent.putExtra("packageName", "");
                    intent.putExtra("orderAction", "");
                    intent.putExtra("tag", 3);
                    intent.putExtra("is_renew", false);
                    intent.putExtra("code_bean", codeBean);
                    intent.putExtra("receiver_user_id", "");
                    intent.putExtra("isSubs", true);
                    intent.putExtra("subsPId", subsPlanId);
                    // Billing is released before checkout opens, so the dialog's connection is
                    // closed while the pay screen runs.
                    releaseBilling();
                    ((Activity) context).startActivity(intent);
                }
            }
        });
        // Opens the full package picker for this number. The analytics event is logged even when
        // codeBean is null and nothing opens.
        otherOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pendingAction = 2;
                if (null != codeBean) {
                    boolean isRenew = (null != billingHelper);
                    Intent goSelectIntent = new Intent();
                    goSelectIntent.setClass(context, PrivateSelectPackageActivity.class);
                    goSelectIntent.putExtra("subsRenewAddMore", false);
                    goSelectIntent.putExtra("phone_number_format", codeBean.formatNationalNumber());
                    goSelectIntent.putExtra("phone_number", codeBean.phoneNumber);
                    goSelectIntent.putExtra("code_bean", codeBean);
                    goSelectIntent.putExtra("is_renew", isRenew);
                    goSelectIntent.putExtra("extra_private_number_renew_ex_planid", phoneBean.planCode);
                    goSelectIntent.putExtra("select_package_need_recommend", true);
                    context.startActivity(goSelectIntent);
                }
                Analytics.logEvent("purchase_number", "free_package_other_option");
            }
        });

        // Both links open the same web view; the type extra "0" or "1" selects the page.
        findViewById(R.id.termsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("type", "0");
                intent.setClass(context, WebViewActivity.class);
                context.startActivity(intent);
            }
        });

        findViewById(R.id.privacyLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("type", "1");
                intent.setClass(context, WebViewActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Each call makes a new billing manager, so a previous one should have been released first.
     * Both plan ids are registered in lower case before connecting, and this dialog receives the
     * onRefresh callback.
     */
    public void prepareBilling() {
        billingHelper = new SubBillingManager();
        billingHelper.addSubId(this.weekPackage.getPlanId().toLowerCase());
        billingHelper.addSubId(this.monthPackage.getPlanId().toLowerCase());
        billingHelper.connect((Activity) context, this);
        // If phoneBean is null, the bean stays freshly constructed and none of the phone fields
        // are copied.
        codeBean = new CodeBean();
        if (null != this.phoneBean) {
            codeBean.phoneType = this.phoneBean.payType;
            codeBean.phoneNumber = this.phoneBean.phoneNumber;
            codeBean.countryCode = this.phoneBean.countryCode;
            codeBean.areaCode = this.phoneBean.areaCode;
            codeBean.codeSent = this.phoneBean.voicemailEnabled;
            // category is derived from codeSent: 1 when it is true, 0 otherwise.
            codeBean.category = codeBean.codeSent ? 1 : 0;
            codeBean.providerId = this.phoneBean.providerId;
            codeBean.packageServiceId = this.phoneBean.packageServiceId;
        }
    }

    /**
     * Every dismissal path, including the close button and the change listener, closes the billing
     * connection first.
     */
    @Override
    public void dismiss() {
        releaseBilling();
        super.dismiss();
    }

    public void bindViews() {
        weekPlanLayout = (RelativeLayout) findViewById(R.id.weekPlanLayout);
        monthPlanLayout = (RelativeLayout) findViewById(R.id.monthPlanLayout);
        closeButton = findViewById(R.id.closeButton);
        purchaseButton = findViewById(R.id.purchaseButton);
        otherOptionButton = findViewById(R.id.otherOptionButton);
        phoneNumberText = (TextView) findViewById(R.id.phoneNumberText);
        weekIcon = (ImageView) findViewById(R.id.weekIcon);
        monthIcon = (ImageView) findViewById(R.id.monthIcon);
        weekTitleText = (TextView) findViewById(R.id.weekTitleText);
        monthTitleText = (TextView) findViewById(R.id.monthTitleText);
        monthDescText = (TextView) findViewById(R.id.monthDescText);
        messageText = (TextView) findViewById(R.id.messageText);
        weekDescText = (TextView) findViewById(R.id.weekDescText);
        weekHintText = (TextView) findViewById(R.id.weekHintText);
        monthHintText = (TextView) findViewById(R.id.monthHintText);
        weekPackageNameText = (TextView) findViewById(R.id.weekPackageNameText);
        monthPackageNameText = (TextView) findViewById(R.id.monthPackageNameText);
    }

    /**
     * Safe to call repeatedly: the null check and reset make a second call a no-op, which matters
     * because both checkout and dismiss call it.
     */
    public void releaseBilling() {
        if (null != billingHelper) {
            billingHelper.disconnect();
            billingHelper = null;
        }
    }

    /**
     * Only 1 and 2 change anything; each branch styles one plan as selected and the other as
     * unselected, then fills the hints with the chosen plan's price.
     */
    @SuppressLint("ResourceAsColor")
    public void selectPlan(int planIndex) {
        this.selectedPlan = planIndex;
        if (planIndex == 1) {
            weekPlanLayout.setBackgroundResource(R.drawable.selected_plan_bg);
            weekTitleText.setTextColor(Color.parseColor("#FF7219"));
            weekIcon.setImageResource(R.drawable.selected_plan_icon);
            weekDescText.setTextColor(Color.parseColor("#999999"));
            monthPlanLayout.setBackgroundResource(R.drawable.unselected_plan_bg);
            monthTitleText.setTextColor(Color.parseColor("#333333"));
            monthIcon.setImageResource(R.drawable.unselected_plan_icon);
            monthDescText.setTextColor(Color.parseColor("#666666"));
            setPlanHints(weekPackage.getFormattedPrice(), "week");
        } else if (planIndex == 2) {
            weekPlanLayout.setBackgroundResource(R.drawable.unselected_plan_bg);
            weekTitleText.setTextColor(Color.parseColor("#333333"));
            weekIcon.setImageResource(R.drawable.unselected_plan_icon);
            weekDescText.setTextColor(Color.parseColor("#666666"));
            monthPlanLayout.setBackgroundResource(R.drawable.selected_plan_bg);
            monthTitleText.setTextColor(Color.parseColor("#FF7219"));
            monthIcon.setImageResource(R.drawable.selected_plan_icon);
            monthDescText.setTextColor(Color.parseColor("#999999"));
            setPlanHints(monthPackage.getFormattedPrice(), "month");
        }
    }

    /**
     * Writes ids and a placeholder price into the given plan. When planInfo is null the writes go
     * to a local object, and the caller's field is not updated.
     */
    public void bindMonthPlan(TextView planName, TextView descText, TextView packageText, PlanInfo planInfo) {
        PlanInfo plan = null == planInfo ? new PlanInfo() : planInfo;

        // Flag set on the shared account session each time the month plan is bound.
        AccountSession.getInstance().newFenmeNixShown = true;
        // The id comes from FenmeNixText, with a fixed id used when it returns empty.
        plan.setPlanId(FenmeNixText
            .getPlanId("CM_AND_IAP_NEW_FENMENIX_02"));
        plan.setSubsPlanId(FenmeNixText
            .getPlanKey("CM_AND_IAP_NEW_FENMENIX_02"));
        if (TextUtils.isEmpty(plan.getPlanId())) {
            plan.setPlanId("ar_group_cm_and_iap_new_fenmenix_02_01");
            plan.setSubsPlanId("ar_group_cm_and_iap_new_fenmenix_02_01");
        }
        // Placeholder price shown until onRefresh replaces it with the store price.
        plan.setFormattedPrice("$12.99");

        PaySubsHelper.PlanDisplay display = new PaySubsHelper.PlanDisplay();
        // An empty price string is passed here, unlike the week plan, which passes its placeholder
        // price.
        PaySubsHelper.fillPlanDisplay(plan.getPlanId(), context,
            display, "");
        // When the helper returns no text, fixed fallback labels are used for the name and the
        // description.
        if (!TextUtils.isEmpty(display.priceText)) {
            planName.setText(display.priceText);
        } else {
            planName.setText("Large Text Package");
        }
        if (!TextUtils.isEmpty(display.description)) {
            descText.setText(display.description);
        } else {
            descText.setText("200texts&200mins");
        }

        // The title shows the placeholder until onRefresh rewrites it with the store's formatted
        // price.
        packageText.setText(context.getString(R.string.monthPriceFormat, plan.getFormattedPrice()));
    }

    /**
     * Same flow as bindMonthPlan, but the plan id is fixed rather than looked up, and there is no
     * session flag.
     */
    public void bindWeekPlan(TextView planName, TextView descText, TextView packageText, PlanInfo planInfo) {
        PlanInfo plan = null == planInfo ? new PlanInfo() : planInfo;

        plan.setPlanId("ar_group_cm_and_iap_fenmenix_12_01");
        plan.setSubsPlanId("ar_group_cm_and_iap_fenmenix_12_01");
        // Placeholder price shown until onRefresh replaces it with the store price.
        plan.setFormattedPrice("$7.99");

        PaySubsHelper.PlanDisplay display = new PaySubsHelper.PlanDisplay();
        // The placeholder price is passed to the display helper, so any text the helper builds
        // from it shows the placeholder.
        PaySubsHelper.fillPlanDisplay(plan.getPlanId(), context,
            display, plan.getFormattedPrice());
        if (!TextUtils.isEmpty(display.priceText)) {
            planName.setText(display.priceText);
        } else {
            planName.setText("Week Package");
        }
        if (!TextUtils.isEmpty(display.description)) {
            descText.setText(display.description);
        } else {
            descText.setText("50texts&50mins");
        }

        packageText.setText(context.getString(R.string.weekPriceFormat, plan.getFormattedPrice()));
    }

    /**
     * Both hint lines are rewritten on every selection; choosing the month plan calls this with
     * the month price and "month".
     */
    public void setPlanHints(String pkgPrice, String planType) {
        weekHintText.setText(context.getString(R.string.weekHintFormat, planType));
        monthHintText.setText(context.getString(R.string.monthHintFormat, planType, pkgPrice));
    }

    /**
     * The phone is stored even when it is null or has no number; in those cases the number text is
     * left as it was.
     */
    public void setPhone(PhoneBean phone) {
        this.phoneBean = phone;
        if (phone != null && !TextUtils.isEmpty(phone.phoneNumber)) {
            // International numbers use the international form; others use the formatted national
            // number.
            String number = phone.isInternational() ? phone.getInternationalNumber() : phone.formatNationalNumber();
            phoneNumberText.setText(number);
        }
    }

    /**
     * super.show() must run first: on the first show it triggers onCreate, which binds the views
     * and creates weekPackage and monthPackage. Everything after it depends on those objects.
     */
    public void showForPhone(PhoneBean phoneBean, int status) {
        super.show();
        // Clears any action left over from an earlier showing, so the change listener does not log
        // a stale purchase.
        pendingAction = 0;
        setPhone(phoneBean);
        showStatus(status);
        // The week plan is always preselected when the dialog opens.
        selectPlan(1);

        Analytics.logEvent("purchase_number", "cancel_window_show");
    }

    /**
     * Runs once per dialog instance, when it is first shown; it sets the layout, registers
     * listeners and creates the plan objects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.dialog_free_package_update);
        getWindow().setWindowAnimations(R.style.PopupDialogAnimation);
        getWindow().setGravity(Gravity.BOTTOM);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is stretched to the full display width and anchored to the bottom, and
        // touches outside it do not cancel it.
        params.width = display.getWidth();
        getWindow().setAttributes(params);

        bindViews();
        bindClickListeners();


        // The listener is registered on a shared registry and stays there; it reacts only through
        // pendingAction and isShowing.
        CallbackRegistry.getInstance().addListener(new ChangeListener() {
            @Override
            public void onChange(int errorCode) {
                // The other-option success is logged whether or not the dialog is still showing,
                // because that path leaves the dialog open behind the picker.
                if (pendingAction == 2) {
                    Analytics.logEventWithLabel("purchase_number", "free_package_other_option_su", AppSession.getInstance().lastName);
                }
                // A purchase success is logged only while the dialog shows; the dialog is then
                // dismissed, which also releases billing.
                if (isShowing()) {
                    if (pendingAction == 1) {
                        Analytics.logEventWithLabel("purchase_number", "free_package_su", AppSession.getInstance().lastName);
                    }
                    dismiss();
                }
                // Reset in every case, so a later change is not logged again for the same action.
                pendingAction = 0;
            }
        });
        // Both plans start with price 9.9 until onRefresh sets the store price.
        weekPackage = new PlanInfo();
        weekPackage.setPrice(9.9);
        monthPackage = new PlanInfo();
        monthPackage.setPrice(9.9);
    }
}
