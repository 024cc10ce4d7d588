package app.util;

import android.os.Build;

/**
 * HTC phones record video as 3GP only.
 */
public abstract class HtcDeviceCheck {

    public static boolean isHtcDevice() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(java.util.Locale.US).contains("htc");
    }
}
