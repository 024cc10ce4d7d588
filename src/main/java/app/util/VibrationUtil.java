/*
 * Vibration helpers that reach the Vibrator through the AppSession context. vibrateAlert and the
 * chat path both end in vibrateIfAllowed, which checks the vibrate setting and then replaces any
 * running vibration with one second of vibration. vibratePattern plays a long fixed pattern, and
 * cancelVibration stops any vibration.
 */
package app.util;

import android.content.Context;
import android.os.Vibrator;

import app.alerts.NotificationUtil;
import app.core2.AppSession;

public abstract class VibrationUtil
{
    public static void vibratePattern()
    {
        AppSession appSession = AppSession.getInstance();
        if (appSession != null)
        {
            Context context = appSession.getContext();
            if (context != null)
            {
                Vibrator vibrator = (Vibrator)context.getSystemService("vibrator");
                // The pattern alternates wait and vibrate durations, starting with a wait. 56
                // entries of 1000 ms give 28 cycles of one second off and one second on, about 56
                // seconds in total, and repeat index -1 plays it once.
                long[] pattern = new long[56];
                for (int i = 0; i < 56; i++) {
                    pattern[i] = 1000L;
                }
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    public static void cancelVibration()
    {
        AppSession appSession = AppSession.getInstance();
        if (appSession != null)
        {
            Context context = appSession.getContext();
            if (context != null)
            {
                Vibrator vibrator = (Vibrator)context.getSystemService("vibrator");
                if (vibrator != null) {
                    vibrator.cancel();
                }
            }
        }
    }

    public static void vibrateAlert()
    {
        AppSession appSession = AppSession.getInstance();
        if (appSession != null)
        {
            Context context = appSession.getContext();
            if (context != null) {
                vibrateIfAllowed(context);
            }
        }
    }

    public static void vibrateIfAllowed(Context context)
    {
        // Nothing happens when NotificationUtil reports that vibration is disabled.
        if (new NotificationUtil().isVibrateEnabled())
        {
            Vibrator vibrator = (Vibrator)context.getSystemService("vibrator");
            // Cancelling first stops a running pattern, such as the one from vibratePattern,
            // before the single one-second pulse starts.
            vibrator.cancel();
            vibrator.vibrate(1000L);
        }
    }
}
