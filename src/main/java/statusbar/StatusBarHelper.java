package statusbar;

import android.view.Window;

public class StatusBarHelper {
    public static void setStatusBarLight(Window arg0, boolean arg1) { }
}
