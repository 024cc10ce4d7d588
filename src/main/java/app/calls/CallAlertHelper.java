/*
 * Decides whether to warn that a number's call plan is low on minutes and, if so, opens
 * CallNoFeeAlertActivity. shouldAlert reads the plan for the current user and number, saves the
 * one-time alert flag through SettingDao and sets the static isYearPlan. showAlertIfNeeded then
 * passes isYearPlan as an extra, so the value holds only right after shouldAlert. resetAlert only
 * forwards to CloudAlertManager's voicemail check.
 */
package app.calls;

import android.content.Context;
import android.content.Intent;

import app.alerts.CloudAlertManager;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.SettingDao;
import app.product.PaySubsHelper;
import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.ui.telvivex.CallNoFeeAlertActivity;

public abstract class CallAlertHelper {

	public static boolean isYearPlan = false;

	public static void resetAlert(Context context){
		CloudAlertManager.getInstance().showVoicemailAlertIfDue(context);
	}

	public static boolean shouldAlert(String userNumber,long loop,Context context) {
		isYearPlan=false;
		if (StringHelper.isEmpty(userNumber)) {
			return false;
		}
		Callplan callplan = CallPlanDao.getCallplan(""+AppSession.getInstance().getCurrentUserId(), userNumber);
		if (callplan == null) {
			return false;
		}
		// A plan for which isPurchaseSyncNeeded returns true is handled as a year plan.
		boolean fullPlan = PaySubsHelper.isPurchaseSyncNeeded(callplan.maxTotalTexts,callplan.productId);
		if(fullPlan){
			isYearPlan=true;
		}
		int remainMins = callplan.maxTotalMinutes - callplan.usedMinutesIn - callplan.usedMinutesOut;
		/**
		 * "call_no_fee_alert_once" is a Boolean flag marking whether the
		 * alert activity was already shown. The number is used as its suffix.
		 */
		boolean isAlertOnce = SettingDao.isSettingTrue("call_no_fee_alert_once" + userNumber, context);
		CMTracer.info("CallAlertUtil", "loop = "+loop+" remainMins = " + remainMins + " isAlert = " + isAlertOnce);
		boolean needAlert = false;
		// First alert: ordinary plans alert under 10 minutes and year plans only under 2. The
		// saved flag makes this path run once per number.
		if(remainMins<10){
			if (!isAlertOnce) {
				if(!isYearPlan){
					SettingDao.saveBooleanSetting("call_no_fee_alert_once" + userNumber, true, context);
					return true;
				}else{
					if(remainMins<2){
						SettingDao.saveBooleanSetting("call_no_fee_alert_once" + userNumber, true, context);
						return true;
					}
				}
			} else {
				// After the first alert, an ordinary plan alerts again when loop is nonzero and
				// adding loop/60 + 1 back lifts the total above 10. With 4 remaining and loop 400,
				// the total is 4 + 7 = 11, so this returns true.
				if(0!=loop&&!isYearPlan){
					int usedmins = (int) ((loop/60) + 1);
					remainMins+=usedmins;
					if(remainMins>10){
						return true;
					}
				}
			}
		}
		return needAlert;
	}

	
	public static void showAlertIfNeeded(String userNumber,long loop,Context context){
		if(shouldAlert(userNumber,loop,context)){
			Intent intent = new Intent(context, CallNoFeeAlertActivity.class);
			intent.putExtra("isYearPlan", isYearPlan);
			context.startActivity(intent);
		}
	}

}
