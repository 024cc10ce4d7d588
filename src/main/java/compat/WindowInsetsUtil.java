package compat;

import android.view.WindowInsets;
import ws.cysano.im.ui.view.CommonTitleBar;

public class WindowInsetsUtil {
    public static void toCompat(WindowInsets arg0, CommonTitleBar arg1) { }
}
