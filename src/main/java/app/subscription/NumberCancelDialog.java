/*
 * Shows a full-width dialog at the bottom of the screen for one phone number. It offers two
 * subscription plans as two tabs, and the user can pay for the selected plan or open the package
 * selection screen instead. showForPhone drives the flow: it binds the phone into a CodeBean,
 * loads the plan combination and fills each tab's PlanInfo and texts. It then opens a
 * SubBillingManager for the plans' lowercased ids, whose onRefresh callback swaps in store prices
 * and redraws the selected tab. onCreate must run before any of this, because it binds the views,
 * wires the clicks and creates both PlanInfo objects.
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

import java.util.ArrayList;
import java.util.List;

import app.util.CMTracer;
import app.util.AppContextHolder;

import app.billing5.RefreshCallback;
import app.billing5.SubBillingManager;
import app.billing5.ProductCache;
import app.locale.PackageConfig;
import app.dialog.DialogSubOverUpdateView;
import app.analytics.Analytics;
import app.product.PaySubsHelper;
import app.product.FenmeNixGroupUtil;
import app.product.AccountSession;
import app.core2.AppSession;
import app.callbacks.ChangeListener;
import ui.pager.CallbackRegistry;
import app.fenmenix.text.ConfigUsPackageGroup;
import app.resources.ResourceIds;
import resources.ViewIds;
import resources.StringIds;
import resources.LayoutIds;
import app.resources.StyleIds;

import app.store.StoreProduct;
import plan.PlanInfo;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

public class NumberCancelDialog extends Dialog implements RefreshCallback {

	/**
	 * Must be an Activity, because showPlanList and goToPayment cast it before connecting billing
	 * or starting the payment screen.
	 */
	public Context context;

	/**
	 * Plan combination from PackageConfig; its groupId sets comboIndex, and its package ids decide
	 * which plan each tab shows in refreshPlans.
	 */
	public ConfigUsPackageGroup currentCombo;

	/**
	 * Every view field stays null until bindViews runs from onCreate, so onRefresh and selectTab
	 * test a view before drawing.
	 */
	public RelativeLayout tabOneLayout;

	public RelativeLayout tabTwoLayout;

	public View closeButton;

	public View payButton;

	public View renewButton;

	public TextView phoneNumberText;

	public TextView tabOneIndicator;

	public TextView tabOneTitle;

	public TextView tabTwoTitle;

	public ImageView tabOneIcon;

	public ImageView tabTwoIcon;

	public TextView tabTwoDesc;

	public TextView tabOneDesc;

	public TextView firstPriceText;

	public TextView secondPriceText;

	public TextView tabOneLimit;

	public TextView tabTwoLimit;

	/**
	 * The account's current product, read in showForPhone; its productId is preferred over
	 * phoneBean.planCode as the plan being renewed.
	 */
	public Callplan callPlan = null;
	/**
	 * Back tab 1 and tab 2; they are created in onCreate, so bindPlanInfo, selectTab and the click
	 * handlers can use them only after the dialog has been created.
	 */
	public PlanInfo primaryPlan, secondaryPlan;

	/**
	 * Non-null only while a billing connection is open; onRefresh, the renew button and
	 * goToPayment read its presence as a boolean flag.
	 */
	public SubBillingManager packageLoader;

	// 用户点击了按钮
	public int clickedAction = 0;
	// 当前的套餐组合序号
	public int comboIndex = 0;

	/**
	 * Phone last given to bindPhone, possibly null; supplies the old package code and the renew
	 * plan id fallback.
	 */
	public PhoneBean phoneBean;

	// 选中的tab
	public int selectedTab = 0;

	/**
	 * Rebuilt on every bindPhone call, so it is non-null after showForPhone even for a null phone;
	 * paying still needs its formatted national number to be non-empty.
	 */
	public CodeBean codeBean;

	/**
	 * Only stores the context; the layout, window setup and plan objects are made in onCreate.
	 */
	public NumberCancelDialog(Context context) {
		super(context, StyleIds.numberCancelDialogTheme);
		this.context = context;
	}

	/**
	 * Billing callback. It does nothing when the dialog is hidden or the views are not yet bound,
	 * and posts the view work to the main thread. Store prices come in micros, so 4990000 becomes
	 * 4.99, and each tab's title is redrawn with the formatted price.
	 */
	@Override
	public void onRefresh() {
		if (!isShowing() || tabTwoTitle == null) {
			return;
		}
		AppContextHolder.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				StoreProduct pdDetails = ProductCache.getInstance().findProduct(primaryPlan.getPlanId(), packageLoader != null);
				StoreProduct ppDetails = ProductCache.getInstance().findProduct(secondaryPlan.getPlanId(), packageLoader != null);
				if (tabOneTitle != null && pdDetails != null) {
					primaryPlan.setPriceText(pdDetails.getFormattedPrice());
					primaryPlan.setPrice(pdDetails.getPriceMicros() / 1000000d);
					tabOneTitle.setText(context.getString(DialogSubOverUpdateView.getDurationTitleRes(primaryPlan.getDays()), pdDetails.getFormattedPrice()));
				}
				if (tabTwoTitle != null && ppDetails != null) {
					secondaryPlan.setPriceText(ppDetails.getFormattedPrice());
					secondaryPlan.setPrice(ppDetails.getPriceMicros() / 1000000d);
					tabTwoTitle.setText(context.getString(DialogSubOverUpdateView.getDurationTitleRes(secondaryPlan.getDays()), ppDetails.getFormattedPrice()));
				}
				// Redrawing the selected tab also rewrites the price lines below the tabs; an
				// exception here is printed instead of escaping the posted task.
				try {
					selectTab(selectedTab);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * A groupId of 0 is treated as combination 2. Any exception while loading or binding is
	 * printed, which leaves the tabs with whatever they showed before.
	 */
	public void loadCurrentCombo() {
		try {
			currentCombo = PackageConfig.getInstance().loadPlanConfig();
			comboIndex = currentCombo.groupId;
			if (comboIndex == 0) {
				comboIndex = 2;
			}
			CMTracer.info("DialogSubCancleUpdateView", " 当前的套菜组合是第" + comboIndex + "个");
			// Runs only after comboIndex is settled, because refreshPlans branches on it.
			refreshPlans();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs bindViews to have run first, since it dereferences the bound buttons and layouts
	 * directly.
	 */
	public void bindClickListeners() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		tabOneLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(1);
			}
		});

		tabTwoLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(2);
			}
		});
		// Records action 1 before the checks, so the change listener can tell a pay click apart.
		// With no usable national number the click does nothing further.
		payButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickedAction = 1;

				if (codeBean == null || TextUtils.isEmpty(codeBean.formatNationalNumber())) {
					return;
				}

				// If selectedTab is neither 1 nor 2, empty ids and a price of 0 go to goToPayment.
				String planId = "";
				String subsPId = "";
				double price = 0;
				if (selectedTab == 1) {
					planId = primaryPlan.getPlanId();
					subsPId = primaryPlan.getSubsProductId();
					price = primaryPlan.getPrice();
				} else if (selectedTab == 2) {
					planId = secondaryPlan.getPlanId();
					subsPId = secondaryPlan.getSubsProductId();
					price = secondaryPlan.getPrice();
				}
				goToPayment(planId, subsPId, price);
			}
		});
		// Records action 2 and opens package selection marked as an add-more renewal with
		// recommendations. The renew flag is true only while billing is connected; the event is
		// logged even when codeBean is null.
		renewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickedAction = 2;

				if (codeBean != null) {
					boolean isRenew = packageLoader != null;

					Intent intent = new Intent();
					intent.setClass(context, PrivateSelectPackageActivity.class);
					intent.putExtra("subsRenewAddMore", true);
					intent.putExtra("phone_number_format", codeBean.formatNationalNumber());
					intent.putExtra("phone_number", codeBean.phoneNumber);
					intent.putExtra("code_bean", codeBean);
					intent.putExtra("is_renew", isRenew);
					if (callPlan != null) {
						intent.putExtra("extra_private_number_renew_ex_planid", callPlan.productId);
					} else if (phoneBean != null) {
						intent.putExtra("extra_private_number_renew_ex_planid", phoneBean.planCode);
					}
					intent.putExtra("select_package_need_recommend", true);
					context.startActivity(intent);
				}
				Analytics.logEvent("purchase_number", "cancel_other_option");
			}
		});

		// The two links open WebViewActivity with type "0" and type "1" respectively.
		findViewById(ViewIds.webPageTypeZeroLink).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("type", "0");
				intent.setClass(context, WebViewActivity.class);
				context.startActivity(intent);
			}
		});

		findViewById(ViewIds.webPageTypeOneLink).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("type", "1");
				intent.setClass(context, WebViewActivity.class);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Disconnects any earlier loader first, so at most one connection is open at a time; the new
	 * one reports back through onRefresh on this dialog.
	 */
	public void showPlanList(List subsId) {
		if (packageLoader != null) {
			packageLoader.disconnect();
		}
		packageLoader = new SubBillingManager();
		packageLoader.setSubIds(subsId);
		packageLoader.connect((Activity) context, this);
	}

	/**
	 * Closes the billing connection before the window, so the loader field is null once the dialog
	 * is gone.
	 */
	@Override
	public void dismiss() {
		releasePlanLoader();
		super.dismiss();
	}

	public void ensurePrice(PlanInfo planInfo) {
		if (planInfo == null) {
			PlanInfo info = new PlanInfo();
			info.setPrice(9.9);
		}
	}

	/**
	 * Must run after setContentView in onCreate; otherwise every lookup finds nothing.
	 */
	public void bindViews() {
		tabOneLayout = (RelativeLayout) findViewById(ViewIds.tabOneLayout);
		tabTwoLayout = (RelativeLayout) findViewById(ViewIds.tabTwoLayout);

		closeButton = findViewById(ViewIds.closeButton);
		payButton = findViewById(ViewIds.payButton);
		renewButton = findViewById(ViewIds.renewButton);

		phoneNumberText = (TextView) findViewById(ViewIds.phoneNumberText);

		tabOneIndicator = (TextView) findViewById(ViewIds.tabOneIndicator);
		tabOneIcon = (ImageView) findViewById(ViewIds.tabOneIcon);
		tabTwoIcon = (ImageView) findViewById(ViewIds.tabTwoIcon);
		tabOneTitle = (TextView) findViewById(ViewIds.tabOneTitle);
		tabTwoTitle = (TextView) findViewById(ViewIds.tabTwoTitle);

		tabTwoDesc = (TextView) findViewById(ViewIds.tabTwoDesc);
		tabOneDesc = (TextView) findViewById(ViewIds.tabOneDesc);

		firstPriceText = (TextView) findViewById(ViewIds.firstPriceText);
		secondPriceText = (TextView) findViewById(ViewIds.secondPriceText);

		tabOneLimit = (TextView) findViewById(ViewIds.tabOneLimit);
		tabTwoLimit = (TextView) findViewById(ViewIds.tabTwoLimit);
	}

	/**
	 * Nulling the field makes repeat calls harmless, and it also turns the subscription flag read
	 * elsewhere to false.
	 */
	public void releasePlanLoader() {
		if (packageLoader != null) {
			packageLoader.disconnect();
			packageLoader = null;
		}
	}

	/**
	 * Does nothing until the views are bound. Tab 1 or 2 gets the selected background, icon and
	 * text colors, the other tab gets the normal ones, and the price lines show the chosen plan.
	 * The tab-one indicator is shown only while tab 1 is selected. Any other value is stored but
	 * changes nothing on screen.
	 */
	public void selectTab(int tabId) {
		if (tabOneIndicator == null) {
			return;
		}

		selectedTab = tabId;

		if (tabId == 1) {

			// tab1
			tabOneLayout.setBackgroundResource(ResourceIds.tabSelectedBackground);
			tabOneIndicator.setVisibility(View.VISIBLE);
			tabOneTitle.setTextColor(Color.parseColor("#FF7219"));
			tabOneIcon.setImageResource(ResourceIds.tabSelectedIcon);
			tabOneDesc.setTextColor(Color.parseColor("#999999"));

			// tab2
			tabTwoLayout.setBackgroundResource(ResourceIds.tabNormalBackground);
			tabTwoTitle.setTextColor(Color.parseColor("#333333"));
			tabTwoIcon.setImageResource(ResourceIds.tabNormalIcon);
			tabTwoDesc.setTextColor(Color.parseColor("#666666"));

			setPriceText(primaryPlan.getPriceText(), DialogSubOverUpdateView.getDurationName(primaryPlan.getDays()));
		} else if (tabId == 2) {
			tabOneLayout.setBackgroundResource(ResourceIds.tabNormalBackground);
			tabOneIndicator.setVisibility(View.INVISIBLE);
			tabOneTitle.setTextColor(Color.parseColor("#333333"));
			tabOneIcon.setImageResource(ResourceIds.tabNormalIcon);
			tabOneDesc.setTextColor(Color.parseColor("#666666"));


			tabTwoLayout.setBackgroundResource(ResourceIds.tabSelectedBackground);
			tabTwoTitle.setTextColor(Color.parseColor("#FF7219"));
			tabTwoIcon.setImageResource(ResourceIds.tabSelectedIcon);
			tabTwoDesc.setTextColor(Color.parseColor("#999999"));

			setPriceText(secondaryPlan.getPriceText(), DialogSubOverUpdateView.getDurationName(secondaryPlan.getDays()));
		}
	}

	/**
	 * Fills one tab from the plan filled in by ChatSettingsHelper: the description goes into the
	 * limit text, a texts and minutes line goes into descText, and the title is set by day count.
	 * Limits index 2 is read as texts and index 1 as minutes; for example, a 30-day plan with
	 * limits 2500 and 300 shows "2500texts&300mins".
	 */
	public String bindPlanInfo(String skuId, TextView limitsText, TextView descText, TextView titleText, PlanInfo plan) {
		ensurePrice(plan);

		plan = ChatSettingsHelper.populateSettings(context, plan, skuId, true);
		String[] limits = plan.getLimits();
		limitsText.setText(plan.getDescription());
		String parseLimit = "";

		// Yearly plans choose between large-volume, product-20 and unlimited-text wording; each
		// falls back to fixed numbers when no limits are present.
		if (365 == plan.getDays()) {
			if (PaySubsHelper.isLargeVolumeId(skuId)) {
				if (limits != null && limits.length > 0) {
					descText.setText(limits[2] + "texts" + "&" + limits[1] + "mins");
				} else {
					descText.setText("Large Volume " + "texts" + "&" + "3000" + "mins");
				}
			} else if (PaySubsHelper.isProduct20(skuId)) {
				if (limits != null && limits.length > 0) {
					descText.setText(limits[2] + "texts" + "&" + limits[1] + "mins");
				} else {
					descText.setText("5000 " + "texts" + "&" + "1500" + "mins");
				}
			} else if (limits != null && limits.length > 0) {
				descText.setText("Unlimited " + "texts" + "&" + limits[1] + "mins");
			} else {
				descText.setText("Unlimited " + "texts" + "&" + "3000" + "mins");
			}
		} else {
			if (limits != null && limits.length > 0) {
				descText.setText(limits[2] + "texts" + "&" + limits[1] + "mins");
			} else {
				descText.setText("2500" + "texts" + "&" + "300" + "mins");
			}
		}


		// Only 7, 30, 90, 180 and 365 days get a title; any other count leaves titleText
		// unchanged.
		if (7 == plan.getDays()) {
			titleText.setText(context.getString(StringIds.weeklyPlanTitle, plan.getPriceText()));
		} else if (30 == plan.getDays()) {
			titleText.setText(context.getString(StringIds.monthlyPlanTitle, plan.getPriceText()));
		} else if (90 == plan.getDays()) {
			titleText.setText(context.getString(StringIds.quarterlyPlanTitle, plan.getPriceText()));
		} else if (180 == plan.getDays()) {
			titleText.setText(context.getString(StringIds.halfYearPlanTitle, plan.getPriceText()));
		} else if (365 == plan.getDays()) {
			titleText.setText(context.getString(StringIds.yearlyPlanTitle, plan.getPriceText()));
		}
		return parseLimit;
	}

	/**
	 * A tab whose plan id is empty is hidden and left out of the billing query. For example, two
	 * ids give a two-element list, and billing is started even when the list is empty.
	 */
	public void refreshPhoneList() {

		List<String> subsId = new ArrayList<>();
		if (TextUtils.isEmpty(primaryPlan.getPlanId())) {
			tabOneLayout.setVisibility(View.GONE);
		} else {
			subsId.add(primaryPlan.getPlanId().toLowerCase());
			tabOneLayout.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(secondaryPlan.getPlanId())) {
			tabTwoLayout.setVisibility(View.GONE);
		} else {
			subsId.add(secondaryPlan.getPlanId().toLowerCase());
			tabTwoLayout.setVisibility(View.VISIBLE);
		}

		showPlanList(subsId);
	}


	/**
	 * A single-group combination puts the primary group id in tab 1 and package1 in tab 2.
	 * Otherwise comboIndex 1 to 4 picks the group ids; any other index binds neither tab, but the
	 * phone list is still refreshed.
	 */
	public void refreshPlans() {
		if (FenmeNixGroupUtil.isSingleGroup(currentCombo)) {
			bindPlanInfo(FenmeNixGroupUtil.getPrimaryGroupId(currentCombo), tabOneLimit, tabOneDesc, tabOneTitle, primaryPlan);
			bindPlanInfo(currentCombo.package1, tabTwoLimit, tabTwoDesc, tabTwoTitle, secondaryPlan);
		} else {

			if (comboIndex == 1) {
				bindPlanInfo(FenmeNixGroupUtil.getGroupIdWithFallback(currentCombo), tabOneLimit, tabOneDesc, tabOneTitle, primaryPlan);
				bindPlanInfo(FenmeNixGroupUtil.getPrimaryGroupId(currentCombo), tabTwoLimit, tabTwoDesc, tabTwoTitle, secondaryPlan);
			}
			if (comboIndex == 2) {
				bindPlanInfo(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentCombo), tabOneLimit, tabOneDesc, tabOneTitle, primaryPlan);
				bindPlanInfo(FenmeNixGroupUtil.getPrimaryGroupId(currentCombo), tabTwoLimit, tabTwoDesc, tabTwoTitle, secondaryPlan);
			}
			if (comboIndex == 3) {
				bindPlanInfo(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentCombo), tabOneLimit, tabOneDesc, tabOneTitle, primaryPlan);
				bindPlanInfo(FenmeNixGroupUtil.getPrimaryGroupId(currentCombo), tabTwoLimit, tabTwoDesc, tabTwoTitle, secondaryPlan);
			}
			if (comboIndex == 4) {
				bindPlanInfo(FenmeNixGroupUtil.getGroupIdWithDeepFallback(currentCombo), tabOneLimit, tabOneDesc, tabOneTitle, primaryPlan);
				bindPlanInfo(FenmeNixGroupUtil.getShiftedGroupId(currentCombo), tabTwoLimit, tabTwoDesc, tabTwoTitle, secondaryPlan);
			}
		}

		refreshPhoneList();
	}

	/**
	 * The first line names the duration; the second is the cancellation notice with the duration
	 * and the price.
	 */
	public void setPriceText(String priceString, String durationName) {

		firstPriceText.setText(context.getString(StringIds.planLimitsTitle, durationName));
		secondPriceText.setText(context.getString(StringIds.planCancelNotice, durationName, priceString));
	}

	/**
	 * Shows the international form for international numbers and the national form otherwise, or
	 * blank when there is no number. codeBean's category is 1 when voicemail is enabled and 0
	 * otherwise.
	 */
	public void bindPhone(PhoneBean phone) {
		phoneBean = phone;
		if (phone == null || TextUtils.isEmpty(phone.phoneNumber)) {
			phoneNumberText.setText("");
		} else {
			phoneNumberText.setText(phone.isInternational() ? phone.getInternationalNumber() : phone.formatNationalNumber());
		}
		codeBean = new CodeBean();
		if (phone != null) {
			codeBean.phoneType = phone.payType;
			codeBean.phoneNumber = phone.phoneNumber;
			codeBean.countryCode = phone.countryCode;
			codeBean.areaCode = phone.areaCode;
			codeBean.codeSent = phone.voicemailEnabled;
			codeBean.category = codeBean.codeSent ? 1 : 0;
			codeBean.providerId = phone.providerId;
			codeBean.packageServiceId = phone.packageServiceId;
		}

	}

	/**
	 * show runs first so that onCreate has bound the views and created both plans before the phone
	 * and plans are bound. Selecting tab 1 comes last so its price lines use the bound plan.
	 */
	public void showForPhone(PhoneBean phone) {
		super.show();
		clickedAction = 0;
		callPlan = AccountSession.getInstance().currentProduct;
		bindPhone(phone);
		loadCurrentCombo();
		selectTab(1);

		Analytics.logEvent("purchase_number", "cancel_window_show");
	}


	/**
	 * The price is sent as text, so 4.99 becomes "4.99". The phone's plan code goes as the
	 * lowercased old package, and the chosen planId goes as the new package.
	 */
	public void goToPayment(String planId, String subsPId, double price) {
		CMTracer.info("DialogSubOverUpdateView", " toSubPayUpdate ");

		boolean isSubs = packageLoader != null;

		Intent intent = new Intent(context, AndroidPayMainActivity.class);
		intent.putExtra("planId", planId);
		intent.putExtra("price", "" + price);
		intent.putExtra("tag", 37);
		intent.putExtra("is_renew", false);
		intent.putExtra("code_bean", codeBean);
		intent.putExtra("receiver_user_id", "");
		intent.putExtra("isSubs", isSubs);
		intent.putExtra("subsPId", subsPId);

		if (phoneBean != null) {
			intent.putExtra("oldPackage", phoneBean.planCode.toLowerCase());
		}

		// 设置为另一个code
		intent.putExtra("newPackage", planId);

		// isSubs is read above before this clears the loader; reversing the two steps would always
		// send false.
		releasePlanLoader();
		((Activity) context).startActivity(intent);
	}

	/**
	 * Builds a full-width window anchored to the bottom that neither the back key nor an outside
	 * touch can close, so the close button, or a change event received while showing, dismisses
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(LayoutIds.dialogNumberCancel);
		this.getWindow().setWindowAnimations(StyleIds.numberCancelDialogAnimation);
		this.getWindow().setGravity(Gravity.BOTTOM);

		Display dm = this.getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = dm.getWidth();

		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		this.getWindow().setAttributes(params);

		bindViews();
		bindClickListeners();
		// On each change event, action 2 logs success even if the dialog is hidden, while action 1
		// logs only while it is showing. A showing dialog is then dismissed, and the action is
		// reset in every case.
		CallbackRegistry.getInstance().addListener(new ChangeListener() {
			@Override
			public void onChange(int result) {
				switch (clickedAction) {
				case 2:
					Analytics.logEventWithData("purchase_number", "cancel_window_su", AppSession.getInstance().lastName);
					break;
				}

				if (isShowing()) {
					switch (clickedAction) {
					case 1:
						Analytics.logEventWithData("purchase_number", "cancel_other_option_su", AppSession.getInstance().lastName);
						break;
					}
					dismiss();
				}
				clickedAction = 0;

			}
		});

		// 显示默认值
		primaryPlan = new PlanInfo();
		// Placeholder prices stay until onRefresh supplies store prices.
		primaryPlan.setPrice(9.9);

		secondaryPlan = new PlanInfo();
		secondaryPlan.setPrice(9.9);

	}
}
