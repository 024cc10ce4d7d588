/*
 * Asks the billing coupon endpoint for coupons through a client instance's REST call.
 * fetchCouponOnce runs only while the shared static couponRequested flag is set, and makes the
 * call on a new thread unless a stored setting is already true. fetchCoupon calls at once, on the
 * caller's thread, with a different second argument.
 */
package app.billing2;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.core2.AppSession;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;

public class CouponFetcher {
	public static boolean couponRequested = false;
	
	public void fetchCouponOnce(final IClientInstance clientInstance) {
		if (couponRequested) {
			// The flag is cleared before the setting is read, so a true setting still uses up the
			// pending request.
			couponRequested = false;
			// check setting service first, if has it, then not query API server
			boolean flag = SettingDao.isSettingTrue(AppPreferences.creditCardDiscount8AlertKey, AppSession.getInstance().getContext());
			if (!flag) {
		        new Thread(new Runnable() {
					@Override
					public void run() {
						clientInstance.CommonRestCall(0L, 33, "&version=2", "/billing/coupon/get", 0L);
					}
		    	}).start();
			}
		}
	}
	
	public void fetchCoupon() {
		Jucore.getInstance().getClientInstance().CommonRestCall(0L, 32, "&version=2", "/billing/coupon/get", 0L);
	}
}
