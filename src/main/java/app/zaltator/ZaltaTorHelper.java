package app.zaltator;

import android.app.Activity;
import android.content.Intent;

import app.db2.KexinUserDao;

import app.core2.AppSession;

import java.util.Random;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.ui.graphical_psw.DrawZaltaTorActivity;

/*!
 * Small helper class used to do simple assist operations with dots.
 */
abstract public class ZaltaTorHelper
{
	// Flags telling which modes require the dot lock; stored as a bit mask.
	public static class ZaltaTorFlags
	{
		/**
		 * Flag n maps to bit n-1 of the stored mask and to mode value 1 << (n-1) in isModeEnabled.
		 */
		public boolean firstFlag;
		public boolean secondFlag;
		public boolean thirdFlag;
		public boolean fourthFlag;
		public boolean fifthFlag;
		public boolean sixthFlag;
		public boolean seventhFlag;

		public void clearFlags() {
			firstFlag  = secondFlag  = false;
			thirdFlag  = fourthFlag  = false;
			fifthFlag  = sixthFlag   = false;
			seventhFlag = false;
		}
	};

	/*!
	 * Opens the dot lock screen for the given mode if the current
	 * user has a dot lock set and the mode is enabled for it.
	 */
	public static void verifyZaltaTor(final Activity act, int requestCode, int callType)
	{
		if (null == act)
		{
			return;
		}

		String[] info = KexinUserDao.getKexinUserDataFields(
			AppSession.getInstance().getCurrentUserId(), act);
		CMTracer.error("checkZaltaTor", "UserTableOperation.getZaltaTorInfo");
		// Without field 4 nothing is shown, not even for mode 15.
		if( StringHelper.isEmpty(info[4]) ) {
			return;
		}

		CMTracer.error("checkZaltaTor", "info[4]" + ((null == info[4]) ? " null " : info[4].length()));

		// Mode 15 always shows the dot lock
		if (callType == 15){
			Intent intent = new Intent(act, DrawZaltaTorActivity.class);
			act.startActivityForResult(intent, requestCode);
			return;
		}
		
		// Mode 15 has already been handled, so it opens even when field 1 is empty.
		if( StringHelper.isEmpty(info[1]) ) {
			return;
		}
		
		// Parse the enabled-mode bit mask
		int dotPasswordConfig = 0;
		try {
			// A non-numeric field 1 leaves the mask at 0, so every mode except 15 stays closed.
			dotPasswordConfig = Integer.valueOf(info[1]).intValue();
		}
		catch(Throwable e) {
			CMTracer.error("checkZaltaTor", "error zaltator parse");
		}
		
		ZaltaTorHelper.ZaltaTorFlags flags = new ZaltaTorHelper.ZaltaTorFlags();
		ZaltaTorHelper.decodeFlags(dotPasswordConfig, flags);
		
		if (ZaltaTorHelper.isModeEnabled(flags, callType)) {
			Intent intent = new Intent(act, DrawZaltaTorActivity.class);
			act.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * For example, first and third flags set give 1 + 4 = 5. A null argument encodes as 0.
	 */
	public static int encodeFlags(ZaltaTorHelper.ZaltaTorFlags flags)
	{
		if(null == flags) {
			return 0;
		}

		int encoded = 0;
		encoded |= flags.firstFlag  ? (1 << 0) : 0;
		encoded |= flags.secondFlag ? (1 << 1) : 0;
		encoded |= flags.thirdFlag  ? (1 << 2) : 0;
		encoded |= flags.fourthFlag ? (1 << 3) : 0;
		encoded |= flags.fifthFlag ? (1 << 4) : 0;
		encoded |= flags.sixthFlag ? (1 << 5) : 0;
		encoded |= flags.seventhFlag ? (1 << 6) : 0;
		return encoded;
	}

	/**
	 * flags must be non-null. Bits above 6 are ignored, so 133 (128 + 4 + 1) sets only first and
	 * third.
	 */
	public static void decodeFlags(int value, ZaltaTorHelper.ZaltaTorFlags flags)
	{
		flags.firstFlag  = ((value & (1 << 0)) == (1 << 0));
		flags.secondFlag = ((value & (1 << 1)) == (1 << 1));
		flags.thirdFlag  = ((value & (1 << 2)) == (1 << 2));
		flags.fourthFlag = ((value & (1 << 3)) == (1 << 3));
		flags.fifthFlag = ((value & (1 << 4)) == (1 << 4));
		flags.sixthFlag = ((value & (1 << 5)) == (1 << 5));
		flags.seventhFlag = ((value & (1 << 6)) == (1 << 6));
	}
	
	/*!
	 * Builds a string of six distinct random digits.
	 */
	public static String generateRandomCode()
	{
		// The result may start with 0, so keep it as a string.
		StringBuilder builder = new StringBuilder();

		// Each possible value
		int[] list = new int[10];
		list[0] = 0; list[1] = 1;
		list[2] = 2; list[3] = 3;
		list[4] = 4; list[5] = 5;
		list[6] = 6; list[7] = 7;
		list[8] = 8; list[9] = 9;

		// Create the instance used to shuffle our randoms
		Random rand = new Random();
		// Partial Fisher–Yates: each picked digit is swapped into the tail, outside the next
		// pick's range, so no digit repeats. For example, picking index 3 first appends 3 and
		// moves it to slot 9.
		for( int i = 0; i < 6; ++i )
		{
			// Pick a random element
			int index = rand.nextInt( 10 - i );
			builder.append( list[index] );

			// Now swap this element
			int swap = list[index];
			list[index] = list[9-i];
			list[9-i] = swap;
		}

		// Done
		return builder.toString();
	}
	
	public static boolean isModeEnabled(ZaltaTorHelper.ZaltaTorFlags flags,
			int mode) {
		if (null == flags)
			return false;

		// Modes are single bit values. 15 is not a single bit and is always enabled; any other
		// value is disabled.
		switch (mode) {
			case 1:
				return flags.firstFlag;
			case 2:
				return flags.secondFlag;
			case 4:
				return flags.thirdFlag;
			case 8:
				return flags.fourthFlag;
			case 16:
				return flags.fifthFlag;
			case 32:
				return flags.sixthFlag;
			case 64:
				return flags.seventhFlag;
			case 15:
				return true;
			default:
				return false;
		}
	}
}
