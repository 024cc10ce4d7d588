/*
 * Reads the SIM country code and checks the trial tag for one region.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.locale.RandomFreeTrialNumberManager;

public abstract class SimUtil {
	public static String getSimCountryIso(Context context) {
		if (context == null) {
			return "";
		}
		TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
		// 1 is TelephonyManager.SIM_STATE_ABSENT, so a missing SIM gives null, while a null
		// context gives an empty string.
		if (manager.getSimState() != 1) {
			return manager.getSimCountryIso();
		}
		return null;
	}

	public static boolean isCalifornia() {
		boolean get = false;
		String state = RandomFreeTrialNumberManager.getInstance().getTrialTag();
		if (!StringHelper.isEmpty(state)) {
			return "california".equals(state.toLowerCase());
		}
		return get;
	}
}
