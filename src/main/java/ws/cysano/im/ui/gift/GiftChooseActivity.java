/*
 * Lets the user pick a gift for the user whose id arrives in the launching intent: a feature pack
 * or one of four calling plans, each row showing a price or a pending-payment label. onCreate
 * binds the views, registers a broadcast receiver, seeds the price and pending maps, reads the
 * friend's receipts, and sends two server product-list requests. The receiver then fills
 * productPrices, sets the availability flags and redraws the labels. In parallel, initGiftBilling
 * watches Play Store product details; once the feature pack's details are found, serverPricesReady
 * switches every row to the store price. The receiver, the click handlers and the refresh code all
 * share pendingPayments and productPrices, keyed by the same five product ids, so those maps must
 * be seeded before anything reads them.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.analytics.Analytics;
import app.billing.BillingViewModel;
import app.chat.group.ChatGroupHelper;
import app.core2.AppSession;
import app.billing2.Coupon;
import app.billing2.CouponFetcher;
import app.dialog2.MessageDialog;
import app.iap.PremiumSkus;
import app.iap.ProductEntry;
import app.db2.CallPlanDao;
import app.db2.PurchaseTable;
import app.billing3.PurchaseHelper;
import ws.cysano.im.R;
import app.store.StoreProduct;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

/**
 * Clicks on the back button, the feature-pack row and the four plan rows all arrive through
 * onClick, because bindViews registers the activity itself as their listener.
 */
public class GiftChooseActivity extends BasePrivateActivity implements View.OnClickListener {
	private static final String TAG = "GiftChooseActivity";

	/**
	 * Replaced in initFields by the intent's receiver_user_id extra. It must hold a decimal number
	 * by the time the feature-pack row is clicked, since that click parses it with Long.parseLong.
	 */
	public String friendUserId = "";
	public String currencyCode; // 货币符号

	/**
	 * Holds the version of the last receipt of type 7 or 96125487 that loadFriendReceipts met, and
	 * stays 0 when there is none.
	 */
	public int pendingBuyWay = 0;
	public int initialBuyWay = 0;

	public TextView premiumPriceView;
	public TextView premiumDaysView;

	public TextView fenmeNix01View;
	public TextView fenmeNix06View;
	public TextView fenmeNix06UpgradeView;
	public TextView unlimitedPlanView;

	public RelativeLayout premiumLayout; //Premium入口
	 
	public TextView fenmeNix01UpgradeDescView;

	public TextView fenmeNix06DaysView;
	public TextView fenmeNix06UpgradeDaysView;
	public TextView unlimitedDaysView;
	
	/**
	 * Maps each product id to a pay-way code, stored as a boxed Integer. 0 means nothing is
	 * pending; a positive code shows the pending label and blocks a new purchase. Readers cast and
	 * unbox the value, so every id they ask for must already be present.
	 */
	public Map pendingPayments = new HashMap();
	/**
	 * Per-id price text. It starts empty, then gets the resource figure from bindPriceLabels, then
	 * the server's formatted price from the product-list broadcast when that price is positive.
	 */
	public Map productPrices = new HashMap();  //套餐价格字符
	/**
	 * Set to true by any calling-plan id in a product-list reply and never set back to false in
	 * this class.
	 */
	public boolean fenmeNixAvailable = false; //callingPlan是否可用
	/**
	 * Set to true only when the feature-pack id appears in a product-list reply. Both flags must
	 * be true before the receiver redraws the labels.
	 */
	public boolean premiumAvailable = false; //premiun是否可用
	public TextView fenmeNix06DescView;
	public TextView fenmeNix06UpgradeDescView;
	public TextView unlimitedDescView;
	/**
	 * Filled only by an ACTION_CREDIT_CARD_DISCOUNT_MAX broadcast whose errCode is 0.
	 */
	public Coupon creditCardDiscount;
	public MyClientInstCallback clientCallback;

	/**
	 * Acts on four of the six registered actions. RETURN_FOR_PAYPAL and WAIT_ALIPAY match none of
	 * the branches, so broadcasts with those actions change nothing.
	 */
	public BroadcastReceiver orderResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM")) {
				// Any friend-premium reply first closes the progress dialog that the feature-pack
				// click opened.
				hideProgressOnFriendQuery(GiftChooseActivity.this);
				intent.getLongExtra("cmdCookie", 0L);
				long cmdFlag = intent.getIntExtra("command_tag", 0);
				boolean queryResult = intent.getBooleanExtra("result", false);
				// Tag 1 is the tag the feature-pack click passes to QueryFriendProductPurchased.
				// Only a true result for a non-empty friend id leads to showRetryAlert.
				if (cmdFlag == 1) {
					if (!StringHelper.isEmpty(getFriendUserId(GiftChooseActivity.this)) && queryResult == true) {
						PhoneUtils.showRetryAlert(GiftChooseActivity.this);
					}
				}
			} else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_ORDER_RESULT")) {
				long command = intent.getIntExtra("command_tag", 0);
				// Only tag 15 is handled; order results with any other tag are ignored, and the
				// dialog stays open.
				if (command == 15) {
					hideProgressOnOrderResult(GiftChooseActivity.this);
					boolean queryAliGiftResult = intent.getBooleanExtra("query_ali_gift_result", false);
					if (!queryAliGiftResult) {
						// update friend receipt
						refreshFriendReceipts(GiftChooseActivity.this);
						refreshPriceViewsFrom(GiftChooseActivity.this, getPendingPayments(GiftChooseActivity.this));
					} else {
						// A missing code defaults to -1, which matches neither branch. Code 0
						// opens the group chat carried in the intent and closes this screen; code
						// 34 shows the error dialog.
						int orderNumberErrCode = intent.getIntExtra("orderNumberErrCode", -1);
						if (orderNumberErrCode == 0) {
							ChatGroup chatGroup = (ChatGroup) intent.getSerializableExtra("get_chatgroup");
							if (chatGroup != null && !StringHelper.isEmpty(chatGroup.groupId)) {
								// Go to group chat
								ChatGroupHelper.openChatActivity(chatGroup, GiftChooseActivity.this);
								GiftChooseActivity.this.finish();
							}
						} else if (orderNumberErrCode == 34) {
							PhoneUtils.showErrorDialog(GiftChooseActivity.this);
						}

					}
				}
			} else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(intent.getAction())) {
				int commandType = intent.getIntExtra("command_tag", 0);
				// Tags 17 and 18 match those passed by loadFenmeNixProducts and
				// loadPremiumProducts.
				if (commandType == 17 || commandType == 18) {
					// A missing errCode counts as -1, so it takes the error path with the toast.
					int errCode = intent.getIntExtra("errCode", -1);
					if (errCode == 0) {
						Logger.d(TAG, "get virtual product list errorCode:" + errCode);
						ArrayList<VirtualProductBean> products = intent.getParcelableArrayListExtra("product_list");
						if (products != null && products.size() > 0) {
							// A product price of 0 or less still sets the availability flag but
							// keeps the label text that bindPriceLabels put in productPrices.
							for (VirtualProduct vp : products) {
								// Ids are compared in their upper-case form here, while the store
								// lookups use lower-cased ids.
								if (vp.productId.equals("CM_AND_IAP_FENMENIX_11")) {
									setFenmeNixAvailable(GiftChooseActivity.this, true);
									if (vp.price > 0.0F) {
										// The currency is taken from FENMENIX_11 or the feature
										// pack, whichever of them comes last in the list.
										setCurrencyCode(GiftChooseActivity.this, vp.currency);//设置货币
										getProductPrices(GiftChooseActivity.this).put("CM_AND_IAP_FENMENIX_11", PhoneUtils.formatDecimal(vp.price));
									}
								} else if (vp.productId.equals("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")) {
									setFenmeNixAvailable(GiftChooseActivity.this, true);
									if (vp.price > 0.0F) {
										getProductPrices(GiftChooseActivity.this).put("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE", PhoneUtils.formatDecimal(vp.price));
									}
								} else if (vp.productId.equals("CM_AND_IAP_FENMENIX_06")) {
									setFenmeNixAvailable(GiftChooseActivity.this, true);
									if (vp.price > 0.0F) {
										getProductPrices(GiftChooseActivity.this).put("CM_AND_IAP_FENMENIX_06", PhoneUtils.formatDecimal(vp.price));
									}
								} else if (vp.productId.equals("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")) {
									setFenmeNixAvailable(GiftChooseActivity.this, true);
									if (vp.price > 0.0F) {
										getProductPrices(GiftChooseActivity.this).put("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE", PhoneUtils.formatDecimal(vp.price));
									}
								} else if(vp.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){  //Feature Pack
									setPremiumAvailable(GiftChooseActivity.this, true);
									if (vp.price > 0.0F) {
										setCurrencyCode(GiftChooseActivity.this, vp.currency);//设置货币
										getProductPrices(GiftChooseActivity.this).put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", PhoneUtils.formatDecimal(vp.price));
									}
								}
							}
						}
					} else {
						hideProgressOnProductError(GiftChooseActivity.this);
						// Error
						ToastUtil.showToastRes(context, R.string.keXinV2_rePaymentCMD_verifyFialed);
					}
					// Labels are redrawn only once both lists have reported a matching product.
					// For example, if the tag 17 reply carries only FENMENIX_06, the premium flag
					// is still false and only the dialog closes. When the tag 18 reply then brings
					// the feature pack, both flags are true and the rows redraw with the new
					// prices.
					if(getPremiumAvailable(GiftChooseActivity.this) && getFenmeNixAvailable(GiftChooseActivity.this)){
						refreshPriceViewsFrom(GiftChooseActivity.this, getPendingPayments(GiftChooseActivity.this)); // update ui
						hideProgressAfterServerPrices(GiftChooseActivity.this);
					}else{
						// After a failed reply the dialog was already closed in the error branch,
						// so only a successful but incomplete reply closes it here.
						if (errCode == 0 ) {
							hideProgressOnProductList(GiftChooseActivity.this);
						}
					}
				}
			}else if("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())){
				int errCode = intent.getIntExtra("errCode", -1);
				if ( errCode == 0 ) {
					setCreditCardDiscount(GiftChooseActivity.this, (Coupon)intent.getSerializableExtra("CreditCardDiscount"));
				}
			}
		}
	};

	/**
	 * Sends the request tagged 18, which the receiver's product-list branch answers. The request
	 * is built from fixed values only, independent of the friend being gifted.
	 */
	private void loadPremiumProducts() {
		// The receiver's product-list branch closes the progress dialog opened here.
		showDialog();
		
		// The request is sent only when isIdle is set. showErrorDialog runs either way and shows
		// the error only when it isn't.
		AppSession appSession = AppSession.getInstance();
		if (appSession.isIdle)
		{
			Jucore.getInstance().getBriveToInst()
					.GetVirtualProductList(0L, 18, 2, 100, "US", "com.example.app", "");

		}
		
		showErrorDialog();
	}

	/**
	 * Must run before initFields, because bindPriceLabels and refreshPriceViews write into the
	 * views found here.
	 */
	private void bindViews() {
		premiumPriceView = (TextView) findViewById(R.id.premium_price);
		// This text is temporary: refreshPriceViews in initFields always replaces it with either
		// the pending label or a price.
		premiumPriceView.setText(getResources().getString(R.string.keXinV3_purchaseTelephone_youSavePrefix, getString(R.string.paymentProductPrice_featurePack)));
		fenmeNix01View = (TextView) findViewById(R.id.canling_plan_small_price);
		fenmeNix06View = (TextView) findViewById(R.id.canling_plan_medium_price);
		fenmeNix06UpgradeView = (TextView) findViewById(R.id.canling_plan_large_price);
		unlimitedPlanView = (TextView) findViewById(R.id.canling_plan_huge_price);
		premiumLayout = (RelativeLayout)findViewById(R.id.premiumLayout);  //增加premium进入
		premiumLayout.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		// The four plan rows hand their view tag to handlePlanClick through toString, so each row
		// needs a non-null tag.
		findViewById(R.id.canlingPlanSmallLayout).setOnClickListener(this);
		findViewById(R.id.canlingPlanMediumLayout).setOnClickListener(this);
		findViewById(R.id.canlingPlanLargeLayout).setOnClickListener(this);
		findViewById(R.id.canlingPlanHugeLayout).setOnClickListener(this);
		premiumDaysView = (TextView) findViewById(R.id.premium_price_time);
		fenmeNix06DaysView = (TextView) findViewById(R.id.medium_price_time);
		fenmeNix06UpgradeDaysView = (TextView) findViewById(R.id.large_price_time);
		unlimitedDaysView = (TextView) findViewById(R.id.huge_price_time);
		fenmeNix01UpgradeDescView = (TextView) findViewById(R.id.canling_plan_01_upgrade_desc);
		fenmeNix06DescView = (TextView) findViewById(R.id.canling_plan_06_desc);
		fenmeNix06UpgradeDescView = (TextView) findViewById(R.id.canling_plan_06_upgrade_desc);
		unlimitedDescView = (TextView) findViewById(R.id.canling_plan_unlimited_desc);
	}

	public BillingViewModel giftViewModel;
	public BillingClientLifecycle billingLifecycle;
	/**
	 * Lower-cased ids passed to the billing observer. Index 0 must stay the feature pack, because
	 * handleBillingResult looks it up by position.
	 */
	public ArrayList productIdList = new ArrayList();
	/**
	 * Set only in handleBillingResult once the feature pack's store details are found. From then
	 * on, refreshPriceViews shows store prices instead of resource prices.
	 */
	public boolean serverPricesReady = false; //Play Store价格是否已获取
	/**
	 * Because the check uses the old value before incrementing, initGiftBilling runs while that
	 * value is 1, 2 or 3. That gives three runs in total: the one from onCreate plus at most two
	 * retries. The fourth call sees 4 and returns.
	 */
	public int loadAttempts = 1;

	private void initGiftBilling() {
		if (loadAttempts++ > 3) return;

		giftViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
		billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();

		// Each retry appends the five ids again, so the list grows by five per attempt, while
		// index 0 stays the feature pack.
		productIdList.add("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT".toLowerCase());
		productIdList.add("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".toLowerCase());
		productIdList.add("CM_AND_IAP_FENMENIX_06".toLowerCase());
		productIdList.add("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".toLowerCase());
		productIdList.add("CM_AND_IAP_FENMENIX_11".toLowerCase());

		// discountObserver is the observer handed over here, and each Boolean it receives goes to
		// handleBillingResult.
		PurchaseHelper.observePurchaseList(this, productIdList, discountObserver, giftViewModel, billingLifecycle);
	}

	private void initFields() {
		// initPriceDefaults and initPendingPayments put all five keys in place before
		// bindPriceLabels, loadFriendReceipts and refreshPriceViews read or overwrite them.
		initPriceDefaults(); // 初始化默认价格
		bindPriceLabels(); // 绑定价格标签
		initPendingPayments(); // 初始化待支付价格
		Intent i = getIntent();
		// Must be set before loadFriendReceipts below, which looks up receipts for this id.
		friendUserId = i.getStringExtra("receiver_user_id");
		Logger.d(TAG, "friendUserId:" + friendUserId);
		clientCallback = new MyClientInstCallback(this);

		loadFriendReceipts(); // 加载挂起订单
		// serverPricesReady is still false at this point, so each row shows either its resource
		// price or the pending label.
		refreshPriceViews(pendingPayments); // 刷新价格
		// load all products from server
		loadFenmeNixProducts(); // 加载CallingPlan产品
		loadPremiumProducts(); // 加载Premium产品
	}
	
	/**
	 * Registers orderResultReceiver for six actions; onDestroy unregisters it.
	 */
	private void registerConnectivityReceiver() {
		IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
		intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
		intentFilter.addAction("ws.cysano.im.model.constant.WAIT_ALIPAY");
		intentFilter.addAction("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
		intentFilter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
		intentFilter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
		safeRegisterReceiver(orderResultReceiver, intentFilter);
	}

	/**
	 * The arguments do not change what is shown. The method returns at once while the session is
	 * idle; otherwise it shows the same not-allowed dialog the feature-pack click uses.
	 */
	public final void showNoticeDialog(String productId, String[] params, String msgDesc) {
		if (AppSession.getInstance().isIdle) {
			return;
		}

		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.paymentRetry_notAllowTitle);
		dialog.showMessage(R.string.paymentRetry_notAllowMessage);
		dialog.setExtraButton(R.string.paymentRetry_notAllowOk, null);
		dialog.show();
	}

	/**
	 * Marks a product as pending in two ways: its receipt's price text equals one of the current
	 * user's latest call-plan purchase ids, or the receipt has type 7 or 96125487. Either way the
	 * receipt's version is stored under its title, so a row changes only when the title equals one
	 * of the five ids. Ids without a receipt keep whatever value they already had.
	 */
	public final void loadFriendReceipts() {
		List<ProductEntry> receiptList = PurchaseTable.listReceiptsByUser(this, friendUserId);
		// These Longs become strings so they can be compared with receipt.price, which is matched
		// as text.
		List<Long> usedPacketArray = CallPlanDao.findLatestPurchase(String.valueOf(AppSession.getInstance().getCurrentUserId()));
		List<String> usedPacketStrings = new ArrayList<String>();
		for (Long used: usedPacketArray) {
			usedPacketStrings.add("" + used);
		}
		if (receiptList != null && receiptList.size() > 0) {
			Logger.d(TAG, "query gift friend receipt list size:" + receiptList.size());
			for (ProductEntry receipt : receiptList) {
				if (usedPacketStrings.contains(receipt.price)) {
					pendingPayments.put(receipt.title, receipt.version);
				}
				if (receipt.type == 7 || receipt.type == 96125487) {
						pendingPayments.put(receipt.title, receipt.version);
						pendingBuyWay = receipt.version;
						Logger.d(
								TAG,
								" gift friend receipt has pending, productId:" + receipt.title + ", payId:" + receipt.price
										+ ", paymethod:" + receipt.version);
				}
			}
		}
	}

	/**
	 * Sends the request tagged 17, which the receiver's product-list branch answers. This call and
	 * loadPremiumProducts each open the progress dialog.
	 */
	public final void loadFenmeNixProducts() {
		showDialog();
		
		// The request is sent only when isIdle is set. Unlike loadPremiumProducts, no error is
		// shown here when it isn't.
		AppSession appSession = AppSession.getInstance();
		if (appSession.isIdle)
		{
			Jucore.getInstance().getBriveToInst().GetVirtualProductList(0L, 17, 2, 2, "US", "com.example.app", "");
		}
	}

	/**
	 * Unboxes the stored code, so productId must be one of the five seeded ids. For example, after
	 * a receipt with version 2, the value 2 is passed to showErrorByCode and the method returns
	 * true so callers stop; 0 returns false.
	 */
	public final boolean checkPendingPurchase(String productId) {
		if ((Integer) pendingPayments.get(productId) > 0) {
			Logger.d(TAG, "pending notice: productId:" + productId + ", buyWay(1:ali;2:pp;3:be):" + pendingPayments.get(productId));
			int pendingAlert = (Integer) pendingPayments.get(productId);
			PhoneUtils.showErrorByCode(this, pendingAlert);
			return true;
		}
		Logger.d(TAG, "pending notice: productId:" + productId + ", buy not pending");
		return false;
	}

	/**
	 * Each plan resource is a comma-separated list read by position. Index 0 becomes the price
	 * text, 1 and 2 fill the extra-credits description, and 3 is parsed as a day count. Each
	 * string therefore needs at least four parts with an integer at index 3. For example,
	 * "9.99,100,20,30" gives price 9.99, description values 100 and 20, and 30 days.
	 */
	public final void bindPriceLabels() { //产品描述
		// The feature pack's price entry is the whole resource string, not split like the plan
		// resources.
		productPrices.put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", getString(R.string.paymentProductPrice_featurePack));
		
		String[] descParams;
		
		descParams = getString(R.string.paymentProductPrice_fenmeNixOneWeek_discount).split(",");
		// The feature pack's days label takes its number from the one-week discount plan's list.
		String premiumTime = descParams[3];
		
		productPrices.put("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE", descParams[0]);
		fenmeNix01UpgradeDescView.setText(getString(R.string.keXinV3_purchaseTelephone_extraCredits, descParams[1], descParams[2]));
		premiumDaysView.setText(getString(R.string.keXin_fenmeNixRecharge_itemLife_days, Integer.parseInt(premiumTime)));
		
		descParams = getString(R.string.paymentProductPrice_fenmeNixMedium).split(",");
		String fenmeNixTime = descParams[3];

		productPrices.put("CM_AND_IAP_FENMENIX_06", descParams[0]);
		fenmeNix06DescView.setText(getString(R.string.keXinV3_purchaseTelephone_extraCredits, descParams[1], descParams[2]));
		fenmeNix06DaysView.setText(getString(R.string.keXin_fenmeNixRecharge_itemLife_days, Integer.parseInt(fenmeNixTime)));

		// Kept in its own array because the FENMENIX_11 description below reuses its index 1 after
		// descParams has been overwritten.
		String[] upgradeParams = getString(R.string.paymentProductPrice_fenmeNixMediumYearly_discount).split(",");
		String fenmeNixUpgradeTime = upgradeParams[3];

		productPrices.put("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE", upgradeParams[0]);
		fenmeNix06UpgradeDescView.setText(getString(R.string.keXinV3_purchaseTelephone_extraCredits, upgradeParams[1], upgradeParams[2]));
		fenmeNix06UpgradeDaysView.setText(getString(R.string.keXin_fenmeNixRecharge_itemLife_days, Integer.parseInt(fenmeNixUpgradeTime)));

		descParams = getString(R.string.paymentProductPrice_fenmeNixAnually).split(",");
		String fenmeNixUnlimitedTime = descParams[3];

		productPrices.put("CM_AND_IAP_FENMENIX_11", descParams[0]);
		// the description takes its value from the yearly upgrade plan's list
		unlimitedDescView.setText(getString(R.string.fenmeNixRecharge_payment_short, upgradeParams[1]));
		unlimitedDaysView.setText(getString(R.string.keXin_fenmeNixRecharge_itemLife_days, Integer.parseInt(fenmeNixUnlimitedTime)));
	}

	/**
	 * Seeding every id with 0 means the Integer casts in checkPendingPurchase and
	 * refreshPriceViews never meet a missing key for these ids.
	 */
	public final void initPendingPayments() {
		pendingPayments.put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", 0);
		pendingPayments.put("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE", 0);
		pendingPayments.put("CM_AND_IAP_FENMENIX_06", 0);
		pendingPayments.put("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE", 0);
		pendingPayments.put("CM_AND_IAP_FENMENIX_11", 0);
	}
	
	/**
	 * Puts all five keys in place; bindPriceLabels replaces every one of them straight after.
	 */
	public final void initPriceDefaults() {
		productPrices.put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", ""); // Feature pack
		productPrices.put("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE", "");
		productPrices.put("CM_AND_IAP_FENMENIX_06", "");
		productPrices.put("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE", "");
		productPrices.put("CM_AND_IAP_FENMENIX_11", "");
	}

	/**
	 * A pending product stops here and the progress dialog is closed. Otherwise the row's tag is
	 * split on commas and passed, together with the text of the confirm message, to
	 * showNoticeDialog.
	 */
	public final void handlePlanClick(int commandTag, String paramStr, String productId) {
		if (checkPendingPurchase(productId)) {
			dismissDialog();
			return;
		}
		String[] params = paramStr.split(",");
		showNoticeDialog(productId, params, getString(commandTag));
	}

	/**
	 * For each row, a positive code shows the pending label in cyan. Otherwise the row shows the
	 * store price when serverPricesReady is set, or the resource price wrapped in
	 * dialing_budget_cost. For example, FENMENIX_06 at 2 with the others at 0 gives one pending
	 * row and four priced rows. Only the pending branch sets a color.
	 */
	public final void refreshPriceViews(Map priceMap) {
		// premium fatures   1:ali;2:pp;3:be
		if ((Integer)priceMap.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") > 0) {
			premiumPriceView.setText(R.string.keXin_rentPhone_buyButton_pending_payment);
			premiumPriceView.setTextColor(getResources().getColor(R.color.color_kexin_cyan));
		} else {
			// If the store has no details for this id, setServerPriceText leaves the previous text
			// in the view.
			if (serverPricesReady) { //Play Store获取价格成功
				setServerPriceText(premiumPriceView, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
			} else {  //老的后台价格
				premiumPriceView.setText(getResources().getString(R.string.dialing_budget_cost, productPrices.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")));
			}
		}
		// calling plan small 
		if ((Integer)priceMap.get("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE") > 0) {
			fenmeNix01View.setText(R.string.keXin_rentPhone_buyButton_pending_payment);
			fenmeNix01View.setTextColor(getResources().getColor(R.color.color_kexin_cyan));
		} else {
			if (serverPricesReady) { //Play Store获取价格成功
				setServerPriceText(fenmeNix01View, "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE");
			} else {  //老的后台价格
				fenmeNix01View.setText(getResources().getString(R.string.dialing_budget_cost, productPrices.get("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE")));
			}
		}
		// calling plan medium
		if ((Integer)priceMap.get("CM_AND_IAP_FENMENIX_06") > 0) {
			fenmeNix06View.setText(R.string.keXin_rentPhone_buyButton_pending_payment);
			fenmeNix06View.setTextColor(getResources().getColor(R.color.color_kexin_cyan));
		} else {
			if (serverPricesReady) { //Play Store获取价格成功
				setServerPriceText(fenmeNix06View, "CM_AND_IAP_FENMENIX_06");
			} else {  //老的后台价格
				fenmeNix06View.setText(getResources().getString(R.string.dialing_budget_cost, productPrices.get("CM_AND_IAP_FENMENIX_06")));  
			}
		}
		// calling plan large
		if ((Integer)priceMap.get("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE") > 0) {
			fenmeNix06UpgradeView.setText(R.string.keXin_rentPhone_buyButton_pending_payment);
			fenmeNix06UpgradeView.setTextColor(getResources().getColor(R.color.color_kexin_cyan));
		} else {
			if (serverPricesReady) { //Play Store获取价格成功
				setServerPriceText(fenmeNix06UpgradeView, "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE");
			} else {  //老的后台价格
				fenmeNix06UpgradeView.setText(getResources().getString(R.string.dialing_budget_cost, productPrices.get("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE")));
			}
		}
		// calling plan large upgrade
		if ((Integer)priceMap.get("CM_AND_IAP_FENMENIX_11") > 0) {
			unlimitedPlanView.setText(R.string.keXin_rentPhone_buyButton_pending_payment);
			unlimitedPlanView.setTextColor(getResources().getColor(R.color.color_kexin_cyan));
		} else {
			if (serverPricesReady) { //Play Store获取价格成功
				setServerPriceText(unlimitedPlanView, "CM_AND_IAP_FENMENIX_11");
			} else {  //老的后台价格
				unlimitedPlanView.setText(getResources().getString(R.string.dialing_budget_cost, productPrices.get("CM_AND_IAP_FENMENIX_11")));
			}
			
		}
	}
	
	/** 
	 * 设置Play Store价格
	 */
	public final void applyServerPrices() {
		// premium features
		setServerPriceText(premiumPriceView, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
		// calling plan small 
		setServerPriceText(fenmeNix01View, "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE");
		// calling plan medium
		setServerPriceText(fenmeNix06View, "CM_AND_IAP_FENMENIX_06");
		// calling plan large
		setServerPriceText(fenmeNix06UpgradeView, "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE");
		// calling plan large upgrade
		setServerPriceText(unlimitedPlanView, "CM_AND_IAP_FENMENIX_11");
	}

	/**
	 * Looks up the details by the lower-cased id, matching the ids registered in initGiftBilling.
	 * With no view model or no details, the view is left unchanged.
	 */
	public final void setServerPriceText(TextView priceView, String productId) {
		BillingViewModel giftViewModel = this.giftViewModel;
		if(giftViewModel != null) {
			product.ProductDetails pd = giftViewModel.findProductDetails(productId.toLowerCase());
			if (pd != null) {
				priceView.setText(pd.getFormattedPrice());
			}
		}
	}

	/**
	 * Created as a field initializer, so it exists before onCreate calls initGiftBilling, which
	 * passes it on.
	 */
	public Observer<Boolean> discountObserver = new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean result) {
					handleBillingResult(result);
			}
	};

	/**
	 * Treats the feature pack's details as the sign that store prices have loaded. If they are
	 * found, it sets the flag, redraws all five rows from the store and stops observing. A false
	 * result or missing details calls initGiftBilling again, which gives up after the third run.
	 */
	private void handleBillingResult(Boolean data) {
		if (data) {
			product.ProductDetails premiumFeaturePackDetails = giftViewModel.findProductDetails(((String) productIdList.get(0)).toLowerCase()); //premiumFeaturePack
			if (premiumFeaturePackDetails != null) {
				serverPricesReady = true;
				applyServerPricesNow(this);
				// After this, further query results no longer reach this activity, so the store
				// prices are applied once.
				billingLifecycle.productQueryResults.removeObservers(this); //注销对结果的监控observer
			} else {
				retryGiftInit(this);
			}
		} else {
			retryGiftInit(this);
		}
	}

	//check下单结果
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// RESULT_OK with request code 102 is handled like the receiver's tag-15 result: code 0
		// opens the returned group chat and finishes this screen, 34 shows the error dialog, and
		// any other code is ignored.
		if (resultCode == RESULT_OK && requestCode == 102 && data != null) {
			int orderNumberErrCode = data.getIntExtra("orderNumberErrCode", -1);
			if (orderNumberErrCode == 0) {
				ChatGroup chatGroup = (ChatGroup) data.getSerializableExtra("get_chatgroup");
				if (chatGroup != null && !StringHelper.isEmpty(chatGroup.groupId)) {
					// Go to group chat
					ChatGroupHelper.openChatActivity(chatGroup, this);
					GiftChooseActivity.this.finish();
				}
			} else if (orderNumberErrCode == 34) {
				PhoneUtils.showErrorDialog(this);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped before any branch runs.
		if (ClickGuard.isFastClick()) {
			return;
		}
		int i = v.getId();
		if (i == R.id.back) {
			Analytics.logEvent("message", "chat_gift_back_click");
			finish();
		} else if(i == R.id.premiumLayout) {
			//premium点击入口
			showDialog();
			if (checkPendingPurchase("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
				dismissDialog();
				return;
			}
			
			if (AppSession.getInstance().isIdle) 
			{
				Logger.d(TAG, "FiendPremium local no data : so need query server");
				// Tag 1 here is what the receiver's friend-premium branch checks for.
				Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(0L, 1, 6754958L, Long.parseLong(friendUserId), PremiumSkus.premiumFeatures);
			} 
			else {
				dismissDialog();
				MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(R.string.paymentRetry_notAllowTitle);
				dialog.showMessage(R.string.paymentRetry_notAllowMessage);
				dialog.setExtraButton(R.string.paymentRetry_notAllowOk, null);
				dialog.show();
			}
		}else if (i == R.id.canlingPlanSmallLayout) {
			// Each plan row pairs its confirm-message resource with its product id, while the
			// row's tag supplies the comma-separated parameters.
			handlePlanClick(R.string.paymentConfirm_twoWeeksMessage, v.getTag().toString(), "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE");
			Analytics.logEvent("message", "chat_gift_small_plan_click");
		} else if (i == R.id.canlingPlanMediumLayout) {
			handlePlanClick(R.string.paymentConfirm_oneMonthMessage, v.getTag().toString(), "CM_AND_IAP_FENMENIX_06");
			Analytics.logEvent("message", "chat_gift_medium_plan_click");
		} else if (i == R.id.canlingPlanLargeLayout) {
			handlePlanClick(R.string.paymentConfirm_moreMonthMessage, v.getTag().toString(), "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE");
			Analytics.logEvent("message", "chat_gift_large_plan_click");
		} else if (i == R.id.canlingPlanHugeLayout) {
			handlePlanClick(R.string.paymentConfirm_oneYearMessage, v.getTag().toString(), "CM_AND_IAP_FENMENIX_11");
			Analytics.logEvent("message", "chat_gift_unlimited_plan_click");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keXin_gift_list);
		// title
		setTitleText(getString(R.string.chat_setting_gifts));

		// Views are bound first because initFields writes into them. The receiver is registered
		// before initFields sends the product-list requests, so their replies can be received.
		bindViews();  //绑定Gifts产品布局
		registerConnectivityReceiver(); //注册广播
		initFields();
		initGiftBilling();  //获取Play Store价格
		CouponFetcher couponFetcher = new CouponFetcher(); //获取优惠信息
		couponFetcher.fetchCoupon();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

    
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears two session flags as the screen is torn down, before the receiver is
		// unregistered.
		AppSession.getInstance().isActive = false;
		AppSession.getInstance().isConnected = false;

		safeUnregisterReceiver(orderResultReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Each static helper from here on forwards to a single member of the given activity. The
	 * receiver calls them with GiftChooseActivity.this and handleBillingResult calls them with
	 * this.
	 */
	public static void refreshPriceViewsFrom(GiftChooseActivity activity, Map priceMap) {
		activity.refreshPriceViews(priceMap);
	}

	public static void refreshFriendReceipts(GiftChooseActivity activity) {
		activity.loadFriendReceipts();
	}

	/**
	 * The five hideProgress helpers all just call dismissDialog; they differ only in which
	 * receiver path calls them.
	 */
	public static void hideProgressOnFriendQuery(GiftChooseActivity activity) {
		activity.dismissDialog();
	}

	/** 
	* retry gift products init   
	*重新加载Play Store产品
	*/
	public static void retryGiftInit(GiftChooseActivity activity) {
		// Every retry goes through the loadAttempts limit at the top of initGiftBilling.
		activity.initGiftBilling();

	}

	/** 
	* apply Play Store prices   
	*设置Play Store价格
	*/
	public static void applyServerPricesNow (GiftChooseActivity activity) {
		activity.applyServerPrices();
	}
	
	public static void hideProgressOnOrderResult(GiftChooseActivity activity) {
		activity.dismissDialog();
	}
	
	public static void hideProgressOnProductError(GiftChooseActivity activity) {
		activity.dismissDialog();
	}
	
	public static void hideProgressAfterServerPrices(GiftChooseActivity activity) {
		activity.dismissDialog();
	}
	
	public static void hideProgressOnProductList(GiftChooseActivity activity) {
		activity.dismissDialog();
	}

	public static boolean getFenmeNixAvailable(GiftChooseActivity activity) {
		return activity.fenmeNixAvailable;
	}

	public static void setFenmeNixAvailable(GiftChooseActivity activity, boolean value) { //call plan是否可用
		activity.fenmeNixAvailable = value;
	}

	// Feature Pack
	public static boolean getPremiumAvailable(GiftChooseActivity activity) {
		return activity.premiumAvailable;
	}

	public static void setPremiumAvailable(GiftChooseActivity activity, boolean value) { //premium是否可用
		activity.premiumAvailable = value;
	}

	public static void setCurrencyCode(GiftChooseActivity activity, String value) { //设置货币
		activity.currencyCode = value;
	}

	public static String getFriendUserId(GiftChooseActivity activity) {
		return activity.friendUserId;
	}

	/**
	 * Returns the activity's own map, so the receiver's put calls change its prices directly.
	 */
	public static Map getProductPrices(GiftChooseActivity activity) {
		return activity.productPrices;
	}

	/**
	 * Returns the live pending map that the receiver passes to refreshPriceViews.
	 */
	public static Map getPendingPayments(GiftChooseActivity activity) {
		return activity.pendingPayments;
	}

	public static void setCreditCardDiscount(GiftChooseActivity activity, Coupon value) {
		activity.creditCardDiscount = value;
	}
}
