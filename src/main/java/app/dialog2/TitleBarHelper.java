package app.dialog2;

import android.view.View;
import ws.cysano.im.ui.view.CommonTitleBar;

public class TitleBarHelper {
    public static void applyTo(View arg0, boolean arg1, boolean arg2) { }
    public static int composerBottomMargin(int arg0, int arg1, int arg2) { return 0; }
    public static void fitStatusBar(Object arg) { }
    public static void fitSystemBars(View arg0, boolean arg1, boolean arg2) { }
    public static void prepare(CommonTitleBar arg) { }
    public static void setStatusBarStyle(View arg0, boolean arg1, boolean arg2) { }
    public static void setupTitleBar(View arg) { }
}
