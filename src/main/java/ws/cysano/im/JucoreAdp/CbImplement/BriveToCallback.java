/*
 * Receives server replies about virtual phone numbers, call plans, balances, product lists, SMS
 * gateways, call-recording links and outbound PSTN calls, and turns each reply into local storage
 * writes, in-app broadcasts and calls to manager singletons. Most handlers build an Intent with a
 * fixed action, limit it to this app's package, attach errCode and handler-specific extras, and
 * send it through the context held by AppSession. The state they touch lives outside the class:
 * AppSession fields, CallPlanDao and BriveToTable storage, ProductCache, and the gift-trial and
 * free-package managers. The command_tag set by the request side routes a reply to different
 * broadcasts or managers. Most handlers log through writeLog and return true only when errCode is
 * zero.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import records.MessageRecord;
import records.StatusRecord;
import records.TaggedRecord;

import android.content.Context;
import android.content.Intent;

import app.analytics.Analytics;
import app.billing5.ProductCache;
import app.callforward.CallMessageEncoder;
import app.callforward.PhoneNumberHelper;
import app.locale.CallPlanManager;
import app.locale.PreSelectPhoneNumber;
import app.locale.RandomFreeTrialNumberManager;
import app.backup3.CloudVaultSettings;
import config.CryptoConfig;
import app.core2.AppSession;
import app.billing3.Base64Codec;
import app.billing3.RsaCipher;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.BriveToTable;
import app.dialog.DialogSubOverUpdateView;
import app.dialog.FreePackageManage;
import eventbus.EventBusHelper;
import app.telvivex.gift.GiftTrialHelper;
import app.telvivex.gift.GiftTrialManager;
import listener.CallbackListener;
import app.numberalert.PhoneNumberExpireAlarm;
import phone.number.PhoneNumberFormatUtil;
import app.solrarex.PhoneNumberUtil;
import pstn.call.PstnCallManager;
import pstn.call.PstnMessageHandler;
import app.solmevan.ReceivedPacketRecord;
import app.secretary.SecretaryAlarms;
import briveto.BriveToGateway;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.voicemail2.VoiceMailDownloader;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPGSInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SIPProviderInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SMSGatewayItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToCallback;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.OrderTelviVexResultBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;

/**
 * Holds no state of its own apart from TAG. Each handler reads the context and the current user id
 * from AppSession at call time, so it relies on the session already holding a context.
 */
public class BriveToCallback implements IBriveToCallback {
	
	/**
	 * Log tag used by writeLog and by several handlers.
	 */
	private static final String TAG = "BriveToCallback";
	/**
	 * Trial call-plan reply. Tag 22 picks the gift-trial action. Any other tag picks the plain
	 * trial action and, on success, sets the saved free chance to 0. On success the plans are
	 * saved for the current user and result=true is added. The broadcast goes out before
	 * GiftTrialManager is told, and FreePackageManage is told only for tag 100.
	 */
	@Override
	public boolean OnTrialCallplanResponse(long cmdCookie,
			int command_tag, int errCode, String errReason,
			Vector<Callplan> plans) {
		
		Intent intent = null;
		if (22 == command_tag){
			intent = new Intent("ws.cysano.im.model.constant.GIFT_TRIAL_PRIVATE_NUMBER");
		} else {
			intent = new Intent("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER");
			if (errCode == 0){
				GiftTrialHelper.saveFreeChance(0);
			}
		}
		// setPackage keeps the broadcast inside this app; every broadcast in this class follows
		// the same rule.
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("errCode", errCode);
		
		if (errCode == 0){
			intent.putExtra("result", true);
			CallPlanDao.saveCallPlans(String.valueOf(AppSession.getInstance().getCurrentUserId()), plans, false);
		}
		
		AppSession.getInstance().getContext().sendBroadcast(intent);
		GiftTrialManager.getInstance().onTrialCallPlan(command_tag, errCode, cmdCookie);
		if (100 == command_tag) {
			FreePackageManage.getInstance().onTrialCallPlan(command_tag, errCode);
		}
		writeLog("OnTrialCallplanResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * Number-setting reply. Receivers read the success flag under the key param_staus and the raw
	 * code under errCode. cmdCookie is cast to int, so a cookie outside the int range arrives
	 * truncated.
	 */
	@Override
	public boolean OnTelviVexSettingResponse(long cmdCookie,
			int command_tag, int errCode, String errReason) {
		Intent intent = new Intent("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("cmdCookie", (int)cmdCookie);
		intent.putExtra("command_tag", command_tag);
		intent.putExtra("param_staus", (errCode == 0) ? true : false);
		intent.putExtra("errCode", errCode);
		AppSession.getInstance().getContext().sendBroadcast(intent);
		
		writeLog("OnTelviVexSettingResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * Order outcome after rebinding a number to a call plan, broadcast under the same action as a
	 * plain number order. Here result carries orderNumberErrCode rather than errCode. The pay flag
	 * and reward time only reach the log.
	 */
	@Override
	public boolean OnRebindPhoneNumToCallPlanResponse(long cmdCookie, int command_tag, int errCode,
			String errReason, int rebindToCallPlanId, int orderNumberErrCode, int orderNumberPayFlag,
			double orderNumberRewardTime, String orderNumberCouponId) {
		CMTracer.info("OnRebindPhoneNumToCallPlanResponse", "cmdCookie:" + cmdCookie
				+ " ;commandTag:" + command_tag
				+ " ;rebindToCallPlanId:" + rebindToCallPlanId
				+ " ;orderNumberErrCode:" + orderNumberErrCode
				+ " ;orderNumberPayFlag:" + orderNumberPayFlag
				+ " ;orderNumberRewardTime:" + orderNumberRewardTime
				+ " ;orderNumberCouponId:" + orderNumberCouponId);
		Intent intent = new Intent("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("cmdCookie", (int)cmdCookie);
		intent.putExtra("command_tag", command_tag);
		intent.putExtra("result", orderNumberErrCode);
		intent.putExtra("callPlanId", rebindToCallPlanId);
		intent.putExtra("coupon", orderNumberCouponId);
		intent.putExtra("errCode", errCode);
		AppSession.getInstance().getContext().sendBroadcast(intent);
		
		writeLog("OnRebindPhoneNumToCallPlanResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * The result is turned into a bean before branching, so the broadcast and both managers get
	 * the same bean. Tag 22 picks the gift order action. phone_number is attached only on success,
	 * while GiftTrialManager and FreePackageManage are called for every tag and error code, with
	 * the tag passed along.
	 */
	@Override
	public boolean OnOrderTelviVexResponse(long cmdCookie,
			int command_tag,
			OrderTelviVexResult privatePhoneNum, int errCode,
			String errReason) {
		
		OrderTelviVexResultBean orderTelviVexResultBean = new OrderTelviVexResultBean().fromResult(privatePhoneNum);
		Intent intent = null;
		
		if (command_tag == 22) {
			intent = new Intent("ws.cysano.im.model.constant.GIFT_ORDER_PRIVATE_NUMBER");
		} else {
			intent = new Intent("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
		}
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("cmdCookie", (int)cmdCookie);
		intent.putExtra("command_tag", command_tag);
		intent.putExtra("result", errCode);
		intent.putExtra("errCode", errCode);
		if (errCode == 0){
			intent.putExtra("phone_number", orderTelviVexResultBean);
		}
		AppSession.getInstance().getContext().sendBroadcast(intent);
		
		GiftTrialManager.getInstance().onOrderNumber(command_tag, errCode, orderTelviVexResultBean, cmdCookie);
		
		FreePackageManage.getInstance().setOrderNumberView(command_tag, errCode, orderTelviVexResultBean, cmdCookie);
		
		writeLog("OnOrderTelviVexResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * Balance reply. On success it saves cloud packages, works out purchasable subscription info,
	 * fills ProductCache, replaces the stored plans, refreshes the plan cache and, for tags 101
	 * and 102, asks the dialog to check itself. The broadcast, the GiftTrialManager call and, for
	 * tag 100, the FreePackageManage call follow whatever errCode is.
	 */
	@Override
	public boolean OnGetMyBalanceResponse(long cmdCookie,
			int command_tag,
			int errCode, String errReason,
			MyBalanceInfo balanceInfo) {
		
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
		Context mActivity = AppSession.getInstance().getContext();
		intent.setPackage(mActivity.getPackageName());
		intent.putExtra("cmdCookie", (int)cmdCookie);
		intent.putExtra("command_tag", command_tag);
		intent.putExtra("errCode", errCode);
		
		if (errCode == 0) {
			CloudVaultSettings.saveCloudPackage(mActivity, balanceInfo.validPackageList , balanceInfo.expiredPackageList);
			balanceInfo.setCanBuySubsProductId(mActivity);//保存可购买绑定订阅信息
			balanceInfo.checkIsBuyedPackage();
			intent.putExtra("result", true);
			Vector<Callplan> subPlans = balanceInfo.thePlansList;
			
			// The current list goes to ProductCache as in-app plans and the expired list as
			// subscription plans. Each is skipped when null or empty, so ProductCache keeps
			// whatever it held before.
			if (subPlans != null && subPlans.size() > 0) {
				CMTracer.info("BriveToCallback", "OnGetMyBalanceResponse 2, no plan");
				ProductCache.getInstance().setInAppPlans(balanceInfo.thePlansList);
			}
			
			Vector<Callplan> expPlans = balanceInfo.expiredPlansList;
			if (expPlans != null && expPlans.size() > 0) {
				CMTracer.info("BriveToCallback", "OnGetMyBalanceResponse 1, no plan");
				ProductCache.getInstance().setSubPlans(balanceInfo.expiredPlansList);
			}
			// A null current list is stored as an empty list. Otherwise convertIosSubPlan and
			// mergePlans run before saveCallPlans, so whatever they change in thePlansList is what
			// gets stored. Secretary alarms are rescheduled only in that branch.
			if (balanceInfo.thePlansList == null){
				CMTracer.info("BriveToCallback", "OnGetMyBalanceResponse, no plan");
				CallPlanDao.saveCallPlans(String.valueOf(AppSession.getInstance().getCurrentUserId()), new ArrayList<Callplan>(), true);
			} else {
				CMTracer.info("BriveToCallback", "OnGetMyBalanceResponse, plan num:" + balanceInfo.thePlansList.size());
				//转变为 IOS计划
				balanceInfo.convertIosSubPlan();
				//合并过期计划
				CallPlanManager.getInstance().mergePlans(balanceInfo.expiredPlansList, balanceInfo.thePlansList);
				CallPlanDao.saveCallPlans(String.valueOf(AppSession.getInstance().getCurrentUserId()), balanceInfo.thePlansList, true);
				SecretaryAlarms.scheduleBriveToAlarms(AppSession.getInstance().getContext());
			}
			// Runs after either save path, so the cache is refreshed from the newly written plans.
			CallPlanDao.refreshCache(String.valueOf(AppSession.getInstance().getCurrentUserId()));
			// Tag 101 also posts a CallbackListener event. Both 101 and 102 make
			// DialogSubOverUpdateView check whether to show.
			if (101 == command_tag){
				EventBusHelper.postEvent(new CallbackListener());
				DialogSubOverUpdateView.getInstance().checkAndShowDialog();
			}
			if (102 == command_tag) {
				CMTracer.info("DialogSubOverUpdateView", "COMMAND_TAG_REQUEST_LOCK_PAGE_START_TAG ：");
				DialogSubOverUpdateView.getInstance().checkAndShowDialog();
			}
		}

		// Sent only after all storage writes, so a receiver that reads CallPlanDao sees the new
		// plans.
		mActivity.sendBroadcast(intent);
		
		GiftTrialManager.getInstance().onGetMyBalance(command_tag, errCode, cmdCookie);
		
		if(100 == command_tag) {
			FreePackageManage.getInstance().onGetMyBalance(command_tag, errCode, cmdCookie);
		}
		writeLog("OnGetMyBalanceResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * Number-list reply with two independent parts. A PayPal return path runs when cmdCookie is at
	 * least 10000, and a list sync runs on success. The coupon is copied to the session whenever
	 * the list object is present, even on error.
	 */
	@Override
	public boolean OnGetTelviVexListResponse(long cmdCookie, int command_tag,
			PrivatePhoneList phoneList, int errCode, String errReason) {
		if (phoneList != null) {
			AppSession.getInstance().setCoupon(phoneList.coupon);
		}
		if (cmdCookie >= 10000) {
			Intent paypalIntent = new Intent("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
			paypalIntent.setPackage(AppSession.getInstance().getContext().getPackageName());
			// command_tag的最后一位是真正的tag，前面的部分接在cmdCookie后面组成号码
			String end = String.valueOf(command_tag).substring(0, String.valueOf(command_tag).length() - 1);
			// Worked example: cmdCookie 12345 and command_tag 6789 give end "678", phoneNumber
			// "12345678" and command_tag 9. A one-digit tag such as 7 gives end "" and leaves the
			// cookie digits alone as the number. Every later tag check and extra in this method
			// sees the rewritten tag.
			String phoneNumber = String.valueOf(cmdCookie) + end;
			command_tag = Integer.parseInt(String.valueOf(command_tag).substring(end.length()));
			CMTracer.info("BriveToCallback", "22end=" + end + ",phoneNumber=" + phoneNumber + ", commandTag=" + command_tag);
			PhoneBean phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNumber);
			CMTracer.info("BriveToCallback", "33end=" + (phoneBean == null));
			// When a pending order for that number exists, its status is chosen. A renewal gets -1
			// and is not saved. A coupon gets 2 and the coupon is copied. Anything else gets 3.
			// result=true and the save happen only for statuses other than -1, and the order row
			// is removed in all three cases. With no bean, orderStatus 3 is reported and all of
			// the user's pending orders are removed.
			if (phoneBean != null) {
				boolean isRenew = CallPlanDao.isRenew(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNumber);
				CMTracer.info("BriveToCallback", "OnGetTelviVexListResponse, isRenew:" + isRenew);
				if (isRenew) {
					phoneBean.orderStatus = -1;
				} else if (phoneList != null && !StringHelper.isEmpty(phoneList.coupon)) {
					phoneBean.orderStatus = 2;
					phoneBean.coupon = phoneList.coupon;
				} else {
					phoneBean.orderStatus = 3;
				}
				if (phoneBean.orderStatus != -1) {
					paypalIntent.putExtra("result", true);
					CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean);
				}
				paypalIntent.putExtra("phone_number", phoneBean.phoneNumber);
				CallPlanDao.removePhoneOrder(phoneBean.recordId, phoneBean.recordType);
			} else {
				paypalIntent.putExtra("orderStatus", 3);
				CallPlanDao.removePhoneOrders(String.valueOf(AppSession.getInstance().getCurrentUserId()));
			}
			// These extras carry the int-truncated cookie and the rewritten tag.
			paypalIntent.putExtra("cmdCookie", (int)cmdCookie);
			paypalIntent.putExtra("command_tag", command_tag);
			AppSession.getInstance().getContext().sendBroadcast(paypalIntent);
		}
		
		// The sync needs success and a logged-in user (id not 0). A present number list is saved,
		// recorded in BriveToTable and given expiry alarms. A missing list stores an empty list
		// and reschedules secretary alarms instead. Either way the cache is refreshed afterwards.
		if (errCode == 0 && AppSession.getInstance().getCurrentUserId() != 0) {
			if (phoneList != null && phoneList.a_phone_list != null) {
				CMTracer.info("OnGetPrivateNumberListResponse2", "phoneList.coupon:" + phoneList.coupon);
				CMTracer.info("OnGetTelviVexListResponse", "a_phone_list.size:" + phoneList.a_phone_list.size());
				CallPlanDao.savePhoneList(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneList.a_phone_list, false, true);
				BriveToTable.saveNewNumbers(phoneList.a_phone_list);
				new PhoneNumberExpireAlarm().scheduleAlarmsForPhoneNumbers(phoneList.a_phone_list);
			} else {
				if (phoneList != null) {
					CMTracer.info("OnGetPrivateNumberListResponse1", "phoneList.coupon:" + phoneList.coupon);
				}
				CMTracer.info("OnGetTelviVexListResponse", "a_phone_list.size: 0");
				CallPlanDao.savePhoneList(String.valueOf(AppSession.getInstance().getCurrentUserId()), new ArrayList<>(), false, true);
				SecretaryAlarms.scheduleBriveToAlarms(AppSession.getInstance().getContext());
			}
			CallPlanDao.refreshCache(String.valueOf(AppSession.getInstance().getCurrentUserId()));
		}
		
		// Always sent, after any PayPal broadcast and sync. When the PayPal path ran, command_tag
		// here holds the rewritten value.
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS");
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("cmdCookie", (int)cmdCookie);
		intent.putExtra("command_tag", command_tag);
		intent.putExtra("result", (errCode == 0) ? true : false);
		intent.putExtra("errCode", errCode);
		AppSession.getInstance().getContext().sendBroadcast(intent);
		
		// GiftTrialManager is told only for tag 22, FreePackageManage for every tag, and tag 101
		// also posts a CallbackListener event.
		if (22 == command_tag) {
			GiftTrialManager.getInstance().onGetTelviVexList(command_tag, errCode, cmdCookie);
		}
		FreePackageManage.getInstance().onGetTelviVexList(command_tag, errCode, cmdCookie);
		if (101 == command_tag) {
			EventBusHelper.postEvent(new CallbackListener());
		}
		writeLog("OnGetTelviVexListResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * Product-list reply. The logging guards against null lists, but the try block reads response
	 * directly. Any exception inside it, whether from Base64 or RSA decoding or from a missing
	 * field, is logged, and the intent is still sent with only errCode and command_tag.
	 */
	@Override
	public boolean OnGetVirtualProductListResponse(long cmdCookie, int command_tag, int errCode,
			String errReason, GetVirtualProductResponse response) {
		if (response != null && response.selfProductList != null) {
			CMTracer.info("OnGetVirtualProductListResponse", "old product num:"
					+ (response.selfProductList.isEmpty() ? 0 : response.selfProductList.size()));
		}
		if (response != null && response.multiCountryPlanList != null) {
			CMTracer.info("OnGetVirtualProductListResponse", "old product num:" + response.multiCountryPlanList.size());
		} else {
			CMTracer.info("OnGetVirtualProductListResponse", "old product num: 0");
		}
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("errCode", errCode);
		intent.putExtra("command_tag", command_tag);
		new ArrayList<>();
		try {
			// braintreeInfo is Base64-decoded, RSA-decrypted with the public key from
			// CryptoConfig, and turned into text with the platform default charset. This runs
			// before the products are copied, so a decoding failure also leaves product_list out.
			byte[] decrypted = RsaCipher.decryptWithPublicKey(Base64Codec.decode(response.braintreeInfo), CryptoConfig.braintreeKey);
			String braintreeInfo = new String(decrypted);
			CMTracer.info("OnGetVirtualProductListResponse", "commandTag:" + command_tag
					+ ", errCode:" + errCode
					+ ", dtProductList.selfProductList" + response.selfProductList.size()
					+ ", Info is null:" + StringHelper.isEmpty(braintreeInfo));
			// Each product is copied field by field into a VirtualProductBean, so the extra holds
			// bean instances; fields not listed here keep their bean defaults. product_list and
			// braintreeInfo are attached only when the list has at least one entry.
			Vector<VirtualProduct> selfProductList = response.selfProductList;
			if (selfProductList != null && selfProductList.size() > 0) {
				ArrayList<VirtualProduct> productList = new ArrayList<VirtualProduct>();
				for (VirtualProduct product : response.selfProductList) {
					VirtualProduct bean = new VirtualProductBean();
					bean.productId = product.productId;
					bean.name = product.name;
					bean.enum_virtual_product_type = product.enum_virtual_product_type;
					bean.isoCountryCode = product.isoCountryCode;
					bean.amount = product.amount;
					bean.subject = product.subject;
					bean.description = product.description;
					bean.currency = product.currency;
					bean.price = product.price;
					bean.minutes = product.minutes;
					bean.texts = product.texts;
					bean.expiration = product.expiration;
					bean.callScope = product.callScope;
					bean.textScope = product.textScope;
					bean.countryCodeScope = product.countryCodeScope;
					bean.textsArrays = product.textsArrays;
					bean.minutesArrays = product.minutesArrays;
					productList.add(bean);
				}
				intent.putExtra("product_list", productList);
				intent.putExtra("braintreeInfo", braintreeInfo);
			}
		} catch (Exception e) {
			CMTracer.info("OnGetVirtualProductListResponse", "Exception error---->" + e.toString());
			e.printStackTrace();
		}
		AppSession.getInstance().getContext().sendBroadcast(intent);
		writeLog("OnGetVirtualProductListResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * Available-number reply. freechance is saved first, whatever errCode is. Tags 22, 23 and 1
	 * use the gift action. Each number is copied into a CodeBean with copyFieldsRecursive, so
	 * consumers get new objects.
	 */
	@Override
	public boolean OnRequestTelviVexResponse(long cmdCookie, int command_tag,
			Vector<PrivatePhoneInfoCanApply> phones, int errCode, String errReason, 
			int freechance) {
		GiftTrialHelper.saveFreeChance(freechance);
		CMTracer.info("BriveToCallback", " OnRequestTelviVexResponse == " + errCode 
				+ " freechance = " + freechance
				+ " "+ command_tag);

		Intent intent = null;
		if (22 == command_tag
				|| 23 == command_tag
				|| 1 == command_tag) {
			intent = new Intent("ws.cysano.im.model.constant.GIFT_GET_ORDER_PRIVATE_NUMBER");
		} else {

			intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");

		}
		
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("errCode", errCode);
		intent.putExtra("command_tag", command_tag);
		ArrayList<PrivatePhoneInfoCanApply> privatePhoneLists = null;
		if (phones != null) {
			privatePhoneLists = new ArrayList<PrivatePhoneInfoCanApply>();		
			try {
				// count starts at 1 and rises with each accepted number, so category-0 numbers are
				// taken while count runs from 1 to 40, which is 40 numbers at most. The next
				// category-0 number ends the loop. This limit applies only to tag 1; other tags
				// keep every number.
				int count = 1;
				for (PrivatePhoneInfoCanApply item : phones) {
					PrivatePhoneInfoCanApply m = new CodeBean();
					PhoneUtils.copyFieldsRecursive(item, m, item.getClass());
					if(1 == command_tag){//只取category为0的号码
						if(m.category == 0){
							if(count <= 40){//最多取40个号码
								count++;
								privatePhoneLists.add(m);
							}else{
								break;
							}
						}else{
							continue;
						}
					}else{
						privatePhoneLists.add(m);
					}
				}
				// Only success stores the list in the session. Tag 1 fills filteredList and allows
				// pre-selection, and other tags fill sortedList. On failure the list is still
				// built and passed to the managers, but the intent gets no result or freechance.
				// An exception during copying is logged and the partial list goes on.
				if (errCode == 0) {
					intent.putExtra("result", true);
					if (1 == command_tag){
						AppSession.getInstance().filteredList = privatePhoneLists;
						PreSelectPhoneNumber.allowRequest();//可以做号码预选了
					} else {
						AppSession.getInstance().sortedList = privatePhoneLists;
					}
					
					CMTracer.info("BriveToCallback", "OnRequestTelviVexResponse size = " + privatePhoneLists.size()+" commandTag = "+command_tag);
					intent.putExtra("freechance", freechance);
				}

			} catch (Exception e) {
				CMTracer.info("BriveToCallback", "exc="+e.getLocalizedMessage());
				e.printStackTrace();
			}
		} else {
			CMTracer.info("BriveToCallback", "phones null");
		}
		
		// GiftTrialManager gets the list for every tag; it is null when phones was null.
		// RandomFreeTrialNumberManager is told only for tag 23. Tag 100 goes to FreePackageManage
		// instead of a broadcast, and every other tag is broadcast.
		GiftTrialManager.getInstance().onPrivatePhoneNumberList(command_tag, errCode, privatePhoneLists, cmdCookie);
		
		if (23 == command_tag) {
			RandomFreeTrialNumberManager.getInstance().onTelviVexListCallback(command_tag, errCode, privatePhoneLists, cmdCookie);
		}
		if(100 ==command_tag){
			FreePackageManage.getInstance().setCodesNumberLists(command_tag, errCode, privatePhoneLists, cmdCookie);
		}else{
			AppSession.getInstance().getContext().sendBroadcast(intent);
		}
		
		writeLog("OnRequestTelviVexResponse", errCode, errReason);
		CMTracer.info("BriveToCallback", " OnRequestTelviVexResponse tag= "+command_tag);
		return errCode == 0;
	}
	
	/**
	 * Special-number reply. It uses the same CodeBean copy without filtering. The list, result and
	 * freechance are attached only on success. freechance is not saved here, unlike in
	 * OnRequestTelviVexResponse.
	 */
	@Override
	public boolean OnRequestSpecialNumberListResponse(long cmdCookie,
			int command_tag,
			Vector<PrivatePhoneInfoCanApply> phones, int errCode, String errReason, int freechance) {
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER");
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("errCode", errCode);
		
		ArrayList<PrivatePhoneInfoCanApply> privatePhoneLists = null;
		if (phones != null) {
			privatePhoneLists = new ArrayList<PrivatePhoneInfoCanApply>();
			
			try {
				for (PrivatePhoneInfoCanApply item : phones) {
					PrivatePhoneInfoCanApply m = new CodeBean();
					PhoneUtils.copyFieldsRecursive(item, m, item.getClass());
					privatePhoneLists.add(m);
				}

				if (errCode == 0) {
					intent.putExtra("result", true);
					intent.putExtra("phone_number", privatePhoneLists);
					intent.putExtra("freechance", freechance);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		AppSession.getInstance().getContext().sendBroadcast(intent);
		
		writeLog("OnRequestSpecialNumberListResponse", errCode, errReason);
		return errCode == 0;
	}
	
	
	
	/**
	 * NXX reply. The command_tag extra carries countryCode, and the cookie is cast to int. Each
	 * number is built by joining decimal text: countryCode 1, areaCode 415 and entry 555 give
	 * "1415555". Because the parts are ints, leading zeros never appear.
	 */
	@Override
	public boolean OnRequestNXXListResponse(long cmdCookie, int countryCode, int[] phones,
			int errCode, String errReason, int areaCode) {
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP");
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("errCode", errCode);
		intent.putExtra("cmdCookie", (int)cmdCookie);
		intent.putExtra("command_tag", countryCode);
		
		ArrayList<PrivatePhoneInfoCanApply> privatePhoneLists = null;
		if (phones != null) {
			privatePhoneLists = new ArrayList<PrivatePhoneInfoCanApply>();
			
			try {
				for (int i : phones) {
					PrivatePhoneInfoCanApply m = new CodeBean();
					m.countryCode = countryCode;
					m.areaCode = areaCode;
					m.phoneNumber = "" + countryCode + areaCode + i;
					privatePhoneLists.add(m);
				}

				if (errCode == 0) {
					intent.putExtra("result", true);
					intent.putExtra("phone_number", privatePhoneLists);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		AppSession.getInstance().getContext().sendBroadcast(intent);
		writeLog("OnRequestNXXListResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * Number-status reply: a boolean result plus the raw errCode and tag, with no cookie.
	 */
	@Override
	public boolean OnCheckNumberStatusResponse(long cmdCookie, int command_tag, int errCode,
			String errReason) {
		Intent intent = new Intent("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("result", (errCode == 0) ? true : false);
		intent.putExtra("errCode", errCode);
		intent.putExtra("command_tag", command_tag);
		AppSession.getInstance().getContext().sendBroadcast(intent);
		
		writeLog("OnCheckNumberStatusResponse", errCode, errReason);
		return errCode == 0;
	}
	
	/**
	 * Lock reply. The boolean goes under lock_phone_number, while result carries errCode as an
	 * int, so receivers read result with a different type than in most other broadcasts here.
	 */
	@Override
	public boolean OnLockSelectedNumberResponse(long cmdCookie,
			int command_tag, int errCode, String errReason) {
		Intent intent = new Intent("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
		intent.setPackage(AppSession.getInstance().getContext().getPackageName());
		intent.putExtra("lock_phone_number", (errCode == 0) ? true : false);
		intent.putExtra("result", errCode);
		intent.putExtra("errCode", errCode);
		AppSession.getInstance().getContext().sendBroadcast(intent);
	
		writeLog("OnLockSelectedNumberResponse", errCode, errReason);
		return errCode == 0;
	}
	
	
	/**
	 * Stores a UDP ping round trip as a sample for the network-quality monitor, indexed by id,
	 * with t1 as the start tick and t2 as the arrival tick. Ids of 200 and above are dropped. It
	 * always returns false.
	 */
	@Override
	public boolean OnUdpPingConfirm(int id, int t1, int t2) {
		if (id < 200){
			ReceivedPacketRecord r = new ReceivedPacketRecord();
			r.requestTag = id;
			r.startTick = t1;
			r.responseArrivalTick = t2;
			CMNetworkQulityMonitor.samples[id] = r;
		}
		return false;
	}
	
	/**
	 * Assigns the received array reference to KexinApp.acceptInfo as-is; it always returns false.
	 */
	@Override
	public boolean SetVirtuanNumberSMSKey(byte[] encryptKey) {
		KexinApp.acceptInfo = encryptKey;
		return false;
	}
	
	/**
	 * Call-recording link reply. command_id is mapped back to a message id through
	 * VoiceMailDownloader, and 0 means there is no mapping, so it returns at once. The download
	 * starts only on success with both the message and its group found. The recording duration is
	 * then written as text into the message's data3 column. It always returns false and skips
	 * writeLog.
	 */
	@Override
	public boolean OnResignCallRecordURLResponse(long cmdCookie, int command_id, int error_code,
			String error_reason, ResignCallRecordURLResponse resignCallRecordURLResponse) {
		CMTracer.info(TAG, "OnResignCallRecordURLResponse id:" + command_id 
				+ " e:" + error_code);
		
		// 通过command_id查找对应的消息id
		long msgId = VoiceMailDownloader.lookupValue(command_id);
		if (0 ==msgId) {
			CMTracer.info(TAG, "OnResignCallRecordURLResponse . map cache not find id");
			return false;
		}
		
		ChatGroupMessage msg = ChatGroupMessageTable.getMessageById(null, msgId);
		ChatGroup chatGroup = null;
		
		if (msg != null){
			chatGroup = ChatGroupTableOperation.getChatGroupById(null, msg.chatGroupId);
		} 
		
		if (error_code == 0 && msg != null && chatGroup != null){
			String url = resignCallRecordURLResponse.recordInfo.url;
			CMTracer.info(TAG, "OnResignCallRecordURL url:" + url);
		
			Context ctx = AppSession.getInstance().getContext();
			
			VoiceMailDownloader downloader = new VoiceMailDownloader(url, msg.id, chatGroup.authorityId, msg.jucoreMsgId);
			downloader.startDownload();
			ChatGroupMessageTable.updateStringColumnById(ctx, msg.id,
					resignCallRecordURLResponse.recordInfo.duration + "", "data3");
		}
		return false;
	}
	
	@Override
	public boolean OnGetSMSGatewayResponse(long cmdCookie, int command_tag, int errCode,
			String errReason,
			GetSMSGatewayResponse response) {
		// A null response returns false before any logging. Only the first gateway entry is used.
		if (response == null) return false;
		if (errCode == 0){
			if(response.gatewayList != null){
				SMSGatewayItem  item =  response.gatewayList.get(0);
				if (item == null) return false;
				CMTracer.info(TAG, "OnGetSMSGatewayResponse = " + item.phoneNumber
						+ " PPids = " + item.gatewayPrimaryPids
						+ " backupPids"+ item.gatewayBackupPids
						+ " myphoneNum = " + item.myPhoneNumber);
				BriveToGateway gateway = new BriveToGateway();
				// Both times are parsed from the digits of the text, so "12:34" gives 1234; empty
				// text gives 0. The '|' characters are stripped from phoneNumber, so "+1|555"
				// becomes "+1555".
				gateway.lastQueryTime= StringHelper.isEmpty(item.gatewayPrimary) ? 0 : Long.parseLong(PhoneNumberUtil.keepDigitsOnly(item.gatewayPrimary));
				gateway.lastQueryNumber= item.gatewayPrimaryPids;
				gateway.lastSentTime= StringHelper.isEmpty(item.gatewayBackup) ? 0 : Long.parseLong(PhoneNumberUtil.keepDigitsOnly(item.gatewayBackup));
				gateway.lastSentNumber= item.gatewayBackupPids;
				
				String phoneNumber =StringHelper.isEmpty(item.phoneNumber) == false ? item.phoneNumber.replace("|","") : "";
				// Each branch tries an update and inserts only when the update reports false,
				// which gives one row per gateway key. The *WithData variants are used only when
				// myPhoneNumber still has digits left after filtering.
				if(StringHelper.isEmpty(item.myPhoneNumber) == false){
					String myTransFornated = PhoneNumberUtil.keepDigitsOnly(item.myPhoneNumber);
					if(StringHelper.isEmpty(myTransFornated) == false){
						if(BriveToTable.updateGatewayWithData(gateway,phoneNumber,myTransFornated) == false){
							BriveToTable.insertGatewayWithData(gateway,true,phoneNumber,myTransFornated);
						}
					}else{
						if(BriveToTable.updateGateway(gateway,phoneNumber) == false){
							BriveToTable.insertGateway(gateway,true,phoneNumber);
						}
					}
				}else{
					if(BriveToTable.updateGateway(gateway,phoneNumber)  == false){
						BriveToTable.insertGateway(gateway,true,phoneNumber);
					}
				}
			}
		}
		return errCode == 0;
	}
	
	/**
	 * Success is logged at info level. Failure is logged at error level with the method name, code
	 * and reason. Handlers call it last, after their broadcasts.
	 */
	private void writeLog(String methodName,int errCode,String error) {
		if(errCode == 0){
			CMTracer.info(TAG, methodName + " success");
		} else {
                        CMTracer.error(TAG,methodName + " faiulure." + " errCode:" + errCode  + " = " + "errReason: "  + error);
		}
	}
	
	/**
	 * PSTN call application reply. Codes 431, 4 and 505 end the attempt at once with an analytics
	 * event and a PstnMessageHandler notice. Next, the first gateway entry must have a positive
	 * transactionId and a non-empty agentId. On success a call message is built, encoded with a
	 * fresh message id and sent to that agent. Analytics labels 100 and 101 mark a missing gateway
	 * list and a bad transaction or agent.
	 */
	@Override
	public boolean OnApplyPSTNCallRequestResponse(long commandId,int commandTag,int errCode,String errReason,ApplyPSTNCallRequestResponse response) {
		CMTracer.info("OnApplyPSTNCallRequestResponse", "errCode:" + errCode);
		if(errCode == 431){//额度不足，不能拨打
			CMTracer.info("OnApplyPSTNCallRequestResponse", "need recharge");
			Analytics.trackEventWithLabel("call", "pstn_call_apply_fail", String.valueOf(errCode));
			PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
			pstnMessageHandler.notifyCallStopped();
			return false;
		}else if(errCode == 4){//号码停机
			CMTracer.info("OnApplyPSTNCallRequestResponse", "phone number blocked");
			Analytics.trackEventWithLabel("call", "pstn_call_apply_fail", String.valueOf(errCode));
			PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
			pstnMessageHandler.notifyCallConnecting();
			return false;
		}else if(505 == errCode){
			CMTracer.info("OnApplyPSTNCallRequestResponse", "phone number blocked.need verify user info");
			Analytics.trackEventWithLabel("call", "pstn_call_apply_fail", String.valueOf(errCode));
			PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
			pstnMessageHandler.notifyCallError();
			return false;
		}
		
		Vector<PSTNPGSInfo> pgsList = response.pgsList;
		if(pgsList != null){
			PSTNPGSInfo pgsInfo = pgsList.get(0);
			
			if (response.transactionId <= 0 || pgsInfo.agentId.length() <= 0) {
				Analytics.trackEventWithLabel("call", "pstn_call_apply_fail", String.valueOf(101));
				PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
				pstnMessageHandler.notifyCallDisconnected();
				return false;
			}
			
			// The transactionId is written to the shared session record even when errCode is
			// nonzero. The same record gives label as the caller number and code for the region
			// check below.
			StatusRecord startCallRequest = AppSession.getInstance().cipherHelper;
			startCallRequest.startA = response.transactionId;
			
			if(errCode == 0){
				// success to apply PSTN Call
				Analytics.trackEvent("call", "pstn_call_apply_success");
				MessageRecord startCall = new MessageRecord();
				
				startCall.version = 5;
				startCall.callKind = 13;
				startCall.callerId = "com.kexing.im";
				startCall.clientType = 2;
				startCall.callType = 1;
				startCall.callPrefix = 0;
				// Special regions use separator formatting and keep the raw number when that gives
				// empty text. Other regions use PhoneNumberHelper. A null result leaves the
				// callerNumber fields unset and is only logged.
				String callerNumber = startCallRequest.label;
				
				// 判断是否是特殊格式规则
				if (PhoneNumberFormatUtil.isSpecialRegion(startCallRequest.code)) {
					// 根据不同的分隔符形成手机号
					String s = PhoneNumberFormatUtil.formatNumberWithSeparator(callerNumber);
					if (!StringHelper.isEmpty(s)) {
						callerNumber = s;
					}
				} else {
					PhoneNumberHelper pnh = new PhoneNumberHelper();
					callerNumber = pnh.formatNumber(callerNumber);
				}
				
				if (callerNumber != null) {
					startCall.callerNumber = callerNumber;
					startCall.callerNumberLength = callerNumber.length();
				} else {
					CMTracer.error(TAG, "callernumber is null");
				}
				
				startCall.callPhone = AppSession.getInstance().getMyProfile().mobile;
				
				// isLocalPstnCall is 1 only when the device locale's country is "CN", ignoring
				// case.
				Locale locale = AppSession.getInstance().getContext().getResources().getConfiguration().locale;
				String country = locale.getCountry();
				if ("CN".equalsIgnoreCase(country)) {
					startCall.isLocalPstnCall = 1;
				} else {
					startCall.isLocalPstnCall = 0;
				}
				
				// The first provider supplies the attribute and the country code: destCode 44 and
				// remainNum 3 give "44|3" with length 4.
				SIPProviderInfo sipProviderInfo = pgsInfo.sipProviderList.get(0);
				String sipProviderAttribute = sipProviderInfo.phoneInfo.destCode + "|" + sipProviderInfo.phoneInfo.remainNum;
				startCall.sipProviderAttribute = sipProviderAttribute;
				startCall.sipProviderAttributeLength = sipProviderAttribute.length();
				startCall.transactionId = response.transactionId;
				startCall.securityToken = response.securityToken;
				startCall.securityTokenLength = response.securityToken.length();
				// The balance is scaled by 10000 into an integer, so 1.25 becomes 12500 and digits
				// past the fourth decimal are cut off. The two notify times are cast to short.
				startCall.balance = (long)(response.balance * 10000.0F);
				startCall.timeToNotifyCharge = (short)response.pgsCfgTimeToNotifyCharge;
				startCall.timeToNotifyBalanceExhausted = (short)response.pgsCfgTimeToNotifyBalanceExhausted;
				
				startCall.callOption = 1;
				startCall.countryCode = Integer.valueOf(sipProviderInfo.phoneInfo.countryCode);
				startCall.mediaOption = 1;
				startCall.reservedOption = 0;
				// The provider count is cast to byte. Each provider becomes a TaggedRecord holding
				// its id, server address, full number, their lengths and its codec, in list order.
				startCall.sipProviderCount = (byte)pgsInfo.sipProviderList.size();
				for (int i = 0, size = pgsInfo.sipProviderList.size(); i < size; i++) {
					TaggedRecord t = new TaggedRecord();
					sipProviderInfo = pgsInfo.sipProviderList.get(i);
					t.stamp = sipProviderInfo.sipId;
					t.number = sipProviderInfo.sipServerAddress.length();
					t.name = sipProviderInfo.sipServerAddress;
					t.count = sipProviderInfo.phoneInfo.fullNumber.length();
					t.label = sipProviderInfo.phoneInfo.fullNumber;
					t.code = (short)sipProviderInfo.codec;
					startCall.sipProviders.add(t);
				}
				
				// The id is allocated before encoding, so the same iSeq goes into the JSON and
				// into sendCallRequest.
				long iSeq = Jucore.getInstance().getMessageInstance().AllocMessageID();
				String jsonMessage = new CallMessageEncoder().encode(startCall, iSeq);

				// An agentId that does not parse as a long ends the call as disconnected. An
				// agentId of 0 sends nothing, yet the method still returns true when errCode is 0.
				long agentId;
				try{
					agentId = Long.parseLong(pgsInfo.agentId);
				} catch(Exception e){
					PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
					pstnMessageHandler.notifyCallDisconnected();
					return false;
				}
				if (agentId != 0) {
					PstnCallManager pstnCallManager = new PstnCallManager();
					pstnCallManager.sendCallRequest(jsonMessage, iSeq, agentId, response.transactionId, 8);
				}
			}
			
			return (errCode == 0) ? true : false;
		}
		else{
			CMTracer.info("OnApplyPSTNCallRequestResponse", "pgsList is null");
			Analytics.trackEventWithLabel("call", "pstn_call_apply_fail", String.valueOf(100));
			PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
			pstnMessageHandler.notifyCallDisconnected();
			return false;
		}
	}

	/**
	 * Voicemail order reply: only errCode decides the result, the other arguments are not read,
	 * and nothing is logged.
	 */
	@Override
	public boolean OnOrderVoicemailResponse(long commandId,int commandTag,int errCode,String errReason,String ownPhoneNumber,double balance){
	        return (errCode == 0) ? true : false;
	    }
}
