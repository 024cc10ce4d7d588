/*
 * Broadcast receiver that carries a phone-number purchase through the steps after a buy: locking
 * the number, starting payment, reading the order result, binding the number and applying its
 * display name and primary flag, then sending the host screen on to the main screen. The host
 * calls one of the setup methods to fill codeBean, numberFormat, displayName, primaryFlag,
 * callPlanTag and directMode before any broadcast arrives, since every handler reads them. Each
 * action in onReceive is handled only when the static m_PurchaseStep equals callPlanTag, and all
 * but the lock result also require the intent's command_tag to pass matchesCommandTag. Results are
 * written through CallPlanDao, and follow-up requests go out through the Jucore bridge.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.billing3.SkuMapper;
import app.callbacks.UpdateCallback;
import app.fenmenix.text.FenmeNixText;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.analytics.RemoteConfigManager;
import app.product.AccountSession;
import app.product.PaySubsHelper;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.PackageUtil;
import app.util.StringHelper;
import app.session.AdFlowHelper;
import app.guide2.GuideKeys;
import app.resources.ResourceIds3;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.subs.SubsNumberDetailsActivity;

public class InitPhoneNumberDataAfterBuyReceiver extends BroadcastReceiver {
	
	public CodeBean codeBean;
	public boolean primaryFlag;
	public String numberFormat;
	public String displayName;
	/**
	 * Purchase step this receiver serves; it is compared with the static m_PurchaseStep and with
	 * each intent's command_tag, and is forwarded as the tag extra to the payment screen.
	 */
	public int callPlanTag;

	public String coupon;
	public String productId;
	public String paymentId;
	public int callPlanId;
	public long orderNo;
	/**
	 * Order state from GET_ORDER_RESULT, -1 when the extra is missing; a coupon forces 2, 5 makes
	 * handleOrderStatus skip saving the number, 1 triggers a phone-number refresh broadcast, and 0
	 * lets a primary number become the session's primary phone.
	 */
	public int orderStatus;

	public FenmeNixText.PlanInfo subsPlan;
	/**
	 * Chooses the save path for a parameter result or a status-5 order: true uses
	 * handleOrderStatus, which also records order data and a trial plan; false uses
	 * savePhoneNumberOnSuccess.
	 */
	public boolean directMode = true;
	public boolean showBuyAgainDialog = false;

	public BasePrivateActivity activity;
	
	/**
	 * Only passed on to the subscription payment screen as isMainProductForGA.
	 */
	public boolean mainProductForGA = false;

	public InitPhoneNumberDataAfterBuyReceiver(BasePrivateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, android.content.Intent intent) {
		// Nothing is handled while the host's dialog is disabled, so broadcasts arriving then are
		// dropped, not queued.
		if (!activity.isDialogEnabled()) {
			return;
		}
		String action = intent.getAction();
		// A missing command_tag reads as 0, which matchesCommandTag rejects since it accepts only
		// 29 to 35.
		int commandTag = intent.getIntExtra("command_tag", 0);

		if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
			if (m_PurchaseStep == callPlanTag && matchesCommandTag(commandTag)) {
				if (matchesCommandTag(commandTag)) {
					applyTelviVexSetting();
				}
			}
		} else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
			if (m_PurchaseStep == callPlanTag && matchesCommandTag(commandTag)) {
				if (matchesCommandTag(commandTag)) {
					boolean status = intent.getBooleanExtra("param_staus", false);
					if (directMode) {
						handleOrderStatus(status);
					} else {
						savePhoneNumberOnSuccess(status);
					}
				}
				// The progress dialog is closed after either save path, but only for a broadcast
				// that passed the tag checks; a mismatched one leaves the dialog as it is.
				activity.dismissDialog();
				return;
			}
		} else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {
			if (m_PurchaseStep == callPlanTag && matchesCommandTag(commandTag)) {
				if (matchesCommandTag(commandTag)) {
					coupon = intent.getStringExtra("coupon");
					productId = intent.getStringExtra("productId");
					paymentId = intent.getStringExtra("paymentId");
					callPlanId = intent.getIntExtra("callPlanId", 0);
					orderNo = intent.getLongExtra("orderNO", -1);
					orderStatus = intent.getIntExtra("orderStatus", -1);
					
					// A coupon order skips the status and result handling: the number is saved,
					// orderStatus is set to 2, and the host hands over to the interim screen and
					// finishes.
					if (!StringHelper.isEmpty(coupon) ) {
						orderStatus = 2;
						savePhoneNumberFromIntent();
						startInterimActivity(String.valueOf(coupon));
						return;
					}
					// Status 5 runs the save path with status false, which keeps the current
					// verified flag; it does not return, so the result flag below is still
					// processed.
					if (orderStatus == 5) {
						if (directMode) {
							handleOrderStatus(false);
						} else {
							savePhoneNumberOnSuccess(false);
						}
					}
					boolean result = intent.getBooleanExtra("result", false);
					// On success the number is stored again through savePhoneNumberFromIntent,
					// replacing the number the host was opened with; on failure only the dialog is
					// closed.
					if (result) {
						savePhoneNumberFromIntent();
						if (orderStatus == 1) {
							Intent intentRefresh = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
							// setPackage limits the refresh broadcast to this app's own receivers.
							intentRefresh.setPackage(activity.getPackageName());
							activity.sendBroadcast(intentRefresh);
						}
					} else {
						activity.dismissDialog();
					}
				}
			}
		} else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
			if (m_PurchaseStep == callPlanTag && matchesCommandTag(commandTag)) {
				if (matchesCommandTag(commandTag)) {
					int errCode = intent.getIntExtra("errCode", -1);
					// errCode -2 means no server response; 0 means the request reached the server
					// and its result code decides; anything else, including the -1 default, shows
					// the generic error.
					switch (errCode) {
					case -2:
						Toast.makeText(context, ResourceIds3.errorNoResponse, Toast.LENGTH_LONG).show();
						activity.dismissDialog();
						return;
					case 0:
						int result = intent.getIntExtra("result", -1);
						if (result == 0) {
							String coupon = intent.getStringExtra("coupon");
							// An empty coupon means the rebind was confirmed; a coupon here is
							// treated as an error.
							if (StringHelper.isEmpty(coupon)) {
								int callPlanId = intent.getIntExtra("callPlanId", 0);
								CMTracer.info("InitPhoneNumberDataAfterBuyReceiver", "has confirm rebind phonenumber:"
										+ codeBean.phoneNumber + ", callplanid:" + callPlanId);
								Callplan callplan = CallPlanDao.getCallPlanById(callPlanId);
								// For a call plan received as a gift (giftFlag 1, a product id and
								// a positive sender), the sender's received-notice message is
								// updated with the plan tier from the product id before the plan
								// is deleted.
								if (callplan != null && callplan.giftFlag == 1 && !StringHelper.isEmpty(callplan.productId) && callplan.giftSender > 0) {
									CMTracer.info("InitPhoneNumberDataAfterBuyReceiver", "giftCallPlan , update msg with no msgId , productId:" + callplan.productId + ", giftSender:" + callplan.giftSender);
									ChatGroupMessageTable.updateColumnForReceivedNotice(null, 1, "messageHigh", callplan.giftSender, new SkuMapper().getPlanTier(callplan.productId));
								}
								// The old call plan is removed locally, then reselection screens
								// are told to close, the new number is saved, and fresh number
								// list, balance and setting requests are sent, in that order.
								CallPlanDao.deleteCallPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()), callPlanId);
								AppSession.getInstance().setServerUrl(null);
								Intent intentClose = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
								intentClose.setPackage(activity.getPackageName());
								activity.sendBroadcast(intentClose);
								savePhoneNumberFromIntent();
								queryTelviVexList();
								queryBalance();
								applyTelviVexSetting();
							} else {
								Toast.makeText(context, ResourceIds3.errorGeneric, Toast.LENGTH_LONG).show();
								activity.dismissDialog();
							}
						} else {
							Toast.makeText(context, ResourceIds3.errorGeneric, Toast.LENGTH_LONG).show();
							activity.dismissDialog();
							return;
						}
						break;
					default:
						Toast.makeText(context, ResourceIds3.errorGeneric, Toast.LENGTH_LONG).show();
						activity.dismissDialog();
						break;
					}
				}
			}
		} else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
			// Lock results check only the purchase step, not command_tag, and step 34 never
			// handles them.
			if (m_PurchaseStep == callPlanTag && m_PurchaseStep != 34) {
				boolean isFreeTrial = intent.getBooleanExtra("phoneNumberIsFreeTrial", false);
				boolean success = intent.getBooleanExtra("lock_phone_number", false);
				if (success) {
					// The chosen display name and primary flag are copied into codeBean before it
					// is passed to any payment screen.
					codeBean.codeToken = displayName;
					codeBean.codeVerified = primaryFlag;
					if (isFreeTrial) {
						// Step 35 with country code 1 always goes to subscription payment, whether
						// or not the number is a free trial; other free trials use the fixed trial
						// plan.
						if (m_PurchaseStep == 35 && codeBean.countryCode == 1) {
							startPayWithSubsPlan(isFreeTrial);
						} else {
							startTrialPay();
						}
					} else {
						if (m_PurchaseStep == 35 && codeBean.countryCode == 1) {
							startPayWithSubsPlan(isFreeTrial);
						} else {
							// A paid lock outside that case opens the package screens only for
							// country code 1; for other countries the dialog just closes.
							if (codeBean.countryCode == 1) {
								startPackageDetails();
							}
							activity.dismissDialog();
						}
					}
				} else {
					int errCode = intent.getIntExtra("errCode", -1);
					// Both -2 and -1 (the default when errCode is absent) show the no-response
					// message, 660 says the number is taken, and 0 shows no toast; every failure
					// still ends with the dialog whose button finishes the host.
					switch (errCode) {
					case -2:
					case -1:
						Toast.makeText(context, ResourceIds3.errorNoResponse, Toast.LENGTH_LONG).show();
						break;
					case 660:
						Toast.makeText(context, ResourceIds3.errorNumberInUse, Toast.LENGTH_LONG).show();
						break;
					case 0:
						break;
					default:
						Toast.makeText(context, ResourceIds3.errorGeneric, Toast.LENGTH_LONG).show();
						break;
					}
					showFinishDialog();
					activity.dismissDialog();
				}
			}
		}
	}

	/**
	 * Builds the stored record from codeBean plus the order fields read in GET_ORDER_RESULT, so it
	 * relies on those fields being filled first; the verified flag changes only when status is
	 * true. renewStatus and provision are fixed at 5 and 15, and provision is also the value
	 * passed to setPrimaryPhone.
	 */
	public final void handleOrderStatus(boolean status) {
		if (status) {
			codeBean.codeVerified = primaryFlag;
		}
		PhoneBean phoneBean = new PhoneBean();
		phoneBean.countryCode = codeBean.countryCode;
		phoneBean.areaCode = codeBean.areaCode;
		phoneBean.phoneNumber = codeBean.phoneNumber;
		phoneBean.payType  = 1;
		phoneBean.primaryFlag = codeBean.codeVerified;
		phoneBean.displayName = codeBean.codeToken;
		phoneBean.state = orderStatus;
		phoneBean.lastUpdateTime = orderNo;
		phoneBean.planCode = productId;
		phoneBean.bundleCode = paymentId;
		phoneBean.renewStatus = 5;
		phoneBean.provision = 15;
		phoneBean.voicemailEnabled = codeBean.codeSent;
		phoneBean.lastCallTime = System.currentTimeMillis();
		phoneBean.priority = callPlanId;
		phoneBean.routingMode = 0;
		phoneBean.providerId = codeBean.providerId;
		
		// Canadian numbers get a fixed package service id; all others get an empty one here,
		// unlike the other two save methods, which keep codeBean's value.
		if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
			phoneBean.packageServiceId = "CM00001";
		} else {
			phoneBean.packageServiceId = "";
		}
		
		// A failed order (status 5) is not saved as a number, yet the trial plan below is still
		// recorded.
		if (orderStatus != 5) {
			CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean);
		}
		CMTracer.info(
				"InitPhoneNumberDataAfterBuyReceiver",
				String.valueOf(AppSession.getInstance().getCurrentUserId()) + "=="
						+ "status:" + orderStatus + ", phone:" + phoneBean.phoneNumber);
		saveTrialCallPlan();
		CMTracer.info("InitPhoneNumberDataAfterBuyReceiver", "phoneNumber:" + phoneBean.phoneNumber + ", primaryFlag:" + phoneBean.primaryFlag);
		// Only an order in state 0 can make the number the session's primary phone.
		if (phoneBean.primaryFlag && orderStatus == 0) {
			AppSession.getInstance().setPrimaryPhone(phoneBean.phoneNumber, phoneBean.provision);
		}
		showPostBuyDialog(activity);
		activity.dismissDialog();
	}

	/**
	 * Skipped entirely while the session's isIdle flag is set; otherwise it closes the progress
	 * dialog before showing an error dialog whose button has no listener.
	 */
	public void showErrorDialog() {
		if (AppSession.getInstance().isIdle) {
			return;
		}
		activity.dismissDialog();
		MessageDialog errorDialog = new MessageDialog(activity);
		errorDialog.setTitle(ResourceIds3.errorDialogTitle);
		errorDialog.showMessage(ResourceIds3.errorDialogMessage);
		errorDialog.setExtraButton(ResourceIds3.errorDialogButton, null);
		errorDialog.show();
	}

	/**
	 * Passes the coupon, call plan id and number to the interim screen and finishes the host.
	 */
	public final void startInterimActivity(String coupon) {
		Intent intent = new Intent(activity, PrivateInterimActivity.class);
		intent.putExtra("coupon", coupon);
		intent.putExtra("callPlanId", callPlanId);
		intent.putExtra("phone_number", codeBean.phoneNumber);
		activity.startActivity(intent);
		activity.dismissDialog();
		activity.finish();
	}

	public final void startPackageDetails() {
		if (codeBean == null) {
			return;
		}
		
		// When codeSent is set the user picks among packages; otherwise a single upgrade plan is
		// shown with details read from a comma-separated string resource.
		if (codeBean.codeSent) {
			Intent intent = new Intent(activity, PrivateSelectPackageActivity.class);
			intent.putExtra("phone_number_format", codeBean.formatNationalNumber());
			intent.putExtra("phone_number", codeBean.phoneNumber);
			intent.putExtra("code_bean", codeBean);
			activity.startActivity(intent);
			return;
		}
		
		String[] priceList = null;
		Intent intent = new Intent(activity, PrivatePackageDetailsActivity.class);
		intent.putExtra("phone_number_format", codeBean.formatNationalNumber());
		intent.putExtra("phone_number", codeBean.phoneNumber);
		intent.putExtra("code_bean", codeBean);
		// The resource must hold at least four fields, used in order as price, call time, SMS
		// count and validity; fewer throws ArrayIndexOutOfBoundsException.
		if (AccountSession.isUpgradePlanEnabled) {
			priceList = activity.getString(ResourceIds3.newPlanDetailsUpgrade00).split(",");
			intent.putExtra("planId", "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00");
		} else {
			priceList = activity.getString(ResourceIds3.newPlanDetailsUpgrade).split(",");
			intent.putExtra("planId", "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE");
		}
		intent.putExtra("price", priceList[0]);
		intent.putExtra("title", ResourceIds3.trialTitle);
		intent.putExtra("tel_time", priceList[1]);
		intent.putExtra("sms_count", priceList[2]);
		intent.putExtra("valid", priceList[3]);
		intent.putExtra("packageDetailBack", true);
		activity.startActivity(intent);
	}

	/**
	 * Needs both codeBean and a plan from setSubsPlan; without either it does nothing and shows no
	 * dialog. Otherwise the progress dialog is shown before the payment screen starts for result
	 * with request code 4.
	 */
	public final void startPayWithSubsPlan(boolean value) {
		if (codeBean == null || subsPlan == null) {
			return;
		}

		activity.showDialog();
		Intent intent = new Intent(activity, AndroidPayMainActivity.class);
		intent.putExtra("planId", subsPlan.productId);
		intent.putExtra("price", subsPlan.price);
		intent.putExtra("tag", callPlanTag);
		intent.putExtra("is_renew", false);
		intent.putExtra("code_bean", codeBean);
		intent.putExtra("receiver_user_id", "");
		intent.putExtra("isSubs", true);
		intent.putExtra("subsPId", subsPlan.planKey);
		intent.putExtra("isMainProductForGA", mainProductForGA);
		activity.startActivityForResult(intent, 4);
	}

	public final void startTrialPay() {
		if (codeBean == null) {
			return;
		}

		activity.showDialog();
		Intent intent = new Intent(activity, AndroidPayMainActivity.class);
		// Plan id and subscription id both depend on whether this is the CysaNo app; the price is
		// the first comma-separated field of the trial price resource.
		intent.putExtra("planId", (PackageUtil.isCysaNoApp(activity) ? "ar_group_cm_and_iap_fenmenix_trial_3day_large_06" : "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00"));
		intent.putExtra("price", activity.getResources().getString(ResourceIds3.trialPriceList).split(",")[0]);
		intent.putExtra("tag", callPlanTag);
		intent.putExtra("is_renew", false);
		intent.putExtra("code_bean", codeBean);
		intent.putExtra("receiver_user_id", "");
		intent.putExtra("isSubs", true);
		intent.putExtra("subsPId", PackageUtil.isCysaNoApp(activity) ? "ar_group_cm_and_iap_fenmenix_trial_3day_large_06" : AccountSession.getInstance().defaultPlanId);
		intent.putExtra("showSubsBuyAgainDialog", showBuyAgainDialog);
		activity.startActivityForResult(intent, 4);
	}

	/**
	 * Fires a balance request through the Jucore bridge; any exception is logged and swallowed, so
	 * callers continue regardless.
	 */
	public final void queryBalance() {
		try {
			Jucore.getInstance().getBriveToInst().GetMyBalance(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error("InitPhoneNumberDataAfterBuyReceiver", e.getMessage());
		}
	}

	/**
	 * Same pattern as queryBalance, for the private number list.
	 */
	public final void queryTelviVexList() {
		try {
			Jucore.getInstance().getBriveToInst().GetTelviVexList(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error("InitPhoneNumberDataAfterBuyReceiver", e.getMessage());
		}
	}

	/**
	 * True only when the tag is within 29 to 35 and equals callPlanTag: with callPlanTag 35, a tag
	 * of 35 passes, 33 fails on equality, and 36 would fail the range check even if callPlanTag
	 * were 36.
	 */
	public final boolean matchesCommandTag(int commandTag) {
		boolean isRightTag = false;
		if (29 == commandTag ||
				30 == commandTag ||
				31 == commandTag ||
				32 == commandTag ||
				33 == commandTag ||
				34 == commandTag ||
				35 == commandTag) {
			isRightTag = true;
		}
		return isRightTag && commandTag == callPlanTag;
	}

	/**
	 * Records a local trial call plan for the purchased number unless one with the derived trial
	 * id already exists for this user and number.
	 */
	public final void saveTrialCallPlan() {
		String trailPlanId = PaySubsHelper.getTrialPlanId(productId);
		String planInfo = PaySubsHelper.getPlanLabel(productId, activity);

		if (CallPlanDao.isTrialPlanExists(String.valueOf(AppSession.getInstance().getCurrentUserId()),
				codeBean.phoneNumber, trailPlanId)) {
			return;
		}

		Callplan trialPlan = new Callplan();
		trialPlan.phoneNum = codeBean.phoneNumber;

		// The plan label is comma-separated; fields 1, 2 and 3 are minutes, texts and days, and
		// field 0 is not used. A non-numeric field throws NumberFormatException.
		String[] callPlanInfo = planInfo.split(",");
		String packageTrialName = "";
		if (PaySubsHelper.isTrial3DayPlan(productId)) {
			packageTrialName = new FenmeNixText().getTrialPackageName(productId);
			trialPlan.planName = "Trial " + packageTrialName;
		} else {
			trialPlan.planName = "Trial " + activity.getString(ResourceIds3.trialTitle);
		}
		trialPlan.productId = trailPlanId;
		trialPlan.maxTotalMinutes = Integer.parseInt(callPlanInfo[1]);
		trialPlan.maxTotalTexts = Integer.parseInt(callPlanInfo[2]);
		trialPlan.expiration = Integer.parseInt(callPlanInfo[3]);
		// End time is in seconds: now/1000 plus days times 86400, so a 3-day plan ends 259200
		// seconds after now.
		trialPlan.endTime = System.currentTimeMillis() / 1000
				+ Integer.parseInt(callPlanInfo[3]) * 24 * 60 * 60;

		CallPlanDao.saveCallplan(String.valueOf(AppSession.getInstance().getCurrentUserId()),
				trialPlan);
	}

	/**
	 * Stores the purchased number as an active record (state 0) in place of the number the host
	 * activity was started with: the old number is renamed to the new one, its call plans are
	 * removed, then the new record is saved. Priority and the old number both come from the host's
	 * launch intent, not from this receiver's fields.
	 */
	public final void savePhoneNumberFromIntent() {
		PhoneBean phoneBean = new PhoneBean();
		phoneBean.countryCode = codeBean.countryCode;
		phoneBean.areaCode = codeBean.areaCode;
		phoneBean.phoneNumber = codeBean.phoneNumber;
		phoneBean.payType = 1;
		phoneBean.primaryFlag = codeBean.codeVerified;
		phoneBean.displayName = displayName;
		phoneBean.voicemailEnabled = codeBean.codeSent;
		phoneBean.lastCallTime = System.currentTimeMillis();
		phoneBean.routingMode = 0;
		phoneBean.state = 0;
		phoneBean.providerId = codeBean.providerId;
		if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
			phoneBean.packageServiceId = "CM00001";
		} else {
			phoneBean.packageServiceId = codeBean.packageServiceId != null ? codeBean.packageServiceId : "";
		}
		phoneBean.priority = activity.getIntent().getIntExtra("callPlanId", 0);
		CMTracer.info("TAG", "phone3--" + phoneBean.phoneNumber);
		CallPlanDao.replacePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()),
				activity.getIntent().getStringExtra("phone_number"), phoneBean.phoneNumber);
		CallPlanDao.removeCallPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()),
				activity.getIntent().getStringExtra("phone_number"));
		CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean);
	}

	/**
	 * Static, so one value is shared by every receiver instance; every branch of onReceive
	 * requires it to equal the instance's callPlanTag.
	 */
	public static int m_PurchaseStep = 0;
	
	/**
	 * The parameter shadows the activity field, and the callbacks below use the parameter. Steps
	 * 34 and 35 show a message dialog that leads into password setup or the main screen; other
	 * steps show the pay-complete dialog unless the activity is finishing.
	 */
	public void showPostBuyDialog(Activity activity) {
		if (activity == null) {
			return;
		}
		
		if (m_PurchaseStep == 34
				|| 35 
				== m_PurchaseStep) {
			Activity ctx = (Activity) activity;
			SubsNumberDetailsActivity.PurchaseCallback callback = new SubsNumberDetailsActivity.PurchaseCallback() {
				@Override
				public void onBuy() {
					// Password setup comes first only when no passcode is set and remote config
					// does not skip it; otherwise the default password flow is marked and the main
					// screen opens as a new customer.
					if (! AppSession.getInstance().isPasscodeEnabled()
							&& !RemoteConfigManager.getInstance().isSkipSetupPassword()) {
						Intent next = new Intent(activity, SetupPasswordActivity.class);
						next.putExtra("activity", "AdFlowUserActivity");
						next.putExtra("hiddenBackBtn", true);
						activity.startActivity(next);
						activity.finish();
						return;
					}
					AdFlowHelper.setDefaultPwdModifyFlow();
					Intent next = new Intent(activity, MainActivity.class);
					next.putExtra("newCustomer", true);
					activity.startActivity(next);
					activity.finish();
				}

				@Override
				public void onSkip() {

				}
			};
			DialogUtils.showMessageDialog(ctx, numberFormat, callback);
		} else {
			if (!activity.isFinishing()) {
				// onStart opens chat friend selection, onComplete the plain main screen, and
				// onFailure the keypad with the new number.
				DialogUtils.showPayCompleteDialog(activity, numberFormat, new UpdateCallback() {
					@Override
					public void onStart() {
						goToMainWithSuccess();
					}

					@Override
					public void onComplete() {
						goToMain();
					}

					@Override
					public void onFailure() {
						goToMainWithPhoneNumber();
					}
				});
			}
		}
	}

	public final void goToMainWithSuccess() {
		Intent nextIntent = new Intent(activity, MainActivity.class);
		nextIntent.putExtra(GuideKeys.buyNumberJumpKey, GuideKeys.buyNumberJumpToChatChooseFriendKey);
		// CLEAR_TOP clears activities above an existing main screen in the task; each of the three
		// goToMain methods also finishes the host.
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(nextIntent);
		activity.finish();
	}

	public final void goToMainWithPhoneNumber() {
		Intent nextIntent = new Intent(activity, MainActivity.class);
		nextIntent.putExtra(GuideKeys.buyNumberJumpKey, GuideKeys.buyNumberJumpToKeypadKey);
		nextIntent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumberKey, codeBean.phoneNumber);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(nextIntent);
		activity.finish();
	}

	public final void goToMain() {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Shown after a failed lock; its button finishes the host activity.
	 */
	public final void showFinishDialog() {
		MessageDialog errorDialog = new MessageDialog(activity);
		errorDialog.setTitle(ResourceIds3.lockErrorTitle);
		errorDialog.showMessage(ResourceIds3.lockErrorMessage);
		errorDialog.setExtraButton(ResourceIds3.lockErrorButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		errorDialog.show();
	}

	/**
	 * Saves the number as active (state 0) without replacing any earlier number and without a
	 * trial plan, then shows the post-buy dialog; closing the progress dialog is left to the
	 * caller.
	 */
	public final void savePhoneNumberOnSuccess(boolean status) {
		codeBean.codeToken = displayName;
		if (status) {
			codeBean.codeVerified = primaryFlag;
		}
		PhoneBean phoneBean = new PhoneBean();
		phoneBean.countryCode = codeBean.countryCode;
		phoneBean.areaCode = codeBean.areaCode;
		phoneBean.phoneNumber = codeBean.phoneNumber;
		phoneBean.payType = 1;
		phoneBean.primaryFlag = codeBean.codeVerified;
		phoneBean.displayName = codeBean.codeToken;
		phoneBean.voicemailEnabled = codeBean.codeSent;
		phoneBean.lastCallTime = System.currentTimeMillis();
		phoneBean.routingMode = 0;
		phoneBean.state = 0;
		phoneBean.priority = activity.getIntent().getIntExtra("callPlanId", 0);
		phoneBean.providerId = codeBean.providerId;
		if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
			phoneBean.packageServiceId = "CM00001";
		} else {
			phoneBean.packageServiceId = codeBean.packageServiceId != null ? codeBean.packageServiceId : "";
		}
		CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance(activity).getCurrentUserId()), phoneBean);
		CMTracer.info("InitPhoneNumberDataAfterBuyReceiver", "success，" +
				"managerPhoneNumber, displayName:" + displayName + ", phoneNumber:" + phoneBean.phoneNumber);
		showPostBuyDialog(activity);
	}

	/**
	 * Sends the number, display name and primary flag (as 1 or 0) tagged with callPlanTag.
	 * showErrorDialog runs after every send, even one that throws no exception, and shows its
	 * dialog only when the session is not idle.
	 */
	public final void applyTelviVexSetting() {
		TelviVexSettingParam settingParam = new TelviVexSettingParam();
		settingParam.phoneNumber = codeBean.phoneNumber;
		settingParam.displayName = displayName;
		settingParam.primaryFlag = primaryFlag ? 1 : 0;
		try {
			Jucore.getInstance().getBriveToInst().TelviVexSetting(0, callPlanTag, settingParam);
		} catch (Exception e) {
			e.printStackTrace();
			activity.dismissDialog();
		}
		showErrorDialog();
	}

	/**
	 * Fills the purchase state with defaults: the stored default display name, and primary only if
	 * the user has no primary number yet.
	 */
	public void setupFromCodeBean(CodeBean codeBean, String numberFormat, int commandTag, boolean directMode) {
		this.codeBean = codeBean;
		this.numberFormat = numberFormat;
		this.displayName = CallPlanDao.getDefaultDisplayName();
		this.primaryFlag = !CallPlanDao.hasPrimaryNumber();
		this.callPlanTag = commandTag;
		this.directMode = directMode;
	}

	/**
	 * Same fields as setupFromCodeBean but with an explicit display name and primary choice.
	 */
	public void setupWithDisplayInfo(CodeBean codeBean, String numberFormat, String displayName,
			boolean isSetPrimary, int commandTag, boolean directMode) {
		this.codeBean = codeBean;
		this.numberFormat = numberFormat;
		this.displayName = displayName;
		this.primaryFlag = isSetPrimary;
		this.callPlanTag = commandTag;
		this.directMode = directMode;
	}


	public void setShowBuyAgainDialog(boolean showBuyAgainDialog) {
		this.showBuyAgainDialog = showBuyAgainDialog;
	}
	
	public void setSubsPlan(FenmeNixText.PlanInfo subsPlan) {
		this.subsPlan = subsPlan;
	}
	
	public void setMainProductForGA(boolean isMainForGA) {
		this.mainProductForGA = isMainForGA;
	}

}
