/*
 * Holds a typed, named list of coupons and picks the one with the highest version.
 */
package app.billing2;

import java.util.ArrayList;
import java.util.Iterator;

public class CouponGroup {
	public int type;
	public String name;
	public ArrayList coupons;

	// get the coupon with the highest version
	public Coupon getLatestCoupon() {
		Coupon ret = new Coupon();
		int maxVersion = 0;
		
		if (coupons != null && !coupons.isEmpty()) {
			for (Iterator iterator = coupons.iterator(); iterator.hasNext();) {
				Coupon tmpCoupon = (Coupon) iterator.next();
				int curVersion = tmpCoupon.version;
				// While maxVersion is still 0, every coupon replaces ret. For versions [0, 2, 1]:
				// c0 is taken, then c1 with max 2, and 1 > 2 fails, so c1 is returned. Elements
				// must be Coupon, or the cast throws ClassCastException.
				if (maxVersion == 0 || curVersion > maxVersion) {
					ret = tmpCoupon;
					maxVersion = curVersion;
				}
			}
		}
		return ret;
	}
}
