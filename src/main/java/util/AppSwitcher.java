package util;

import android.content.Context;

public class AppSwitcher {
    public static boolean hasActivated(Context arg) { return false; }
}
