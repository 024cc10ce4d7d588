package util;

import android.os.Build;

/**
 * The device's system: its Android API level.
 */
public abstract class TerminalInfo {

    public static final int version = Build.VERSION.SDK_INT;
}
