package statusbar;

import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Dark or light icons in the status bar.
 */
public abstract class StatusBarHelper {

    /** light: dark icons for a light status bar; else light icons. */
    public static void setStatusBarLight(Window window, boolean light) {
        if (window == null) {
            return;
        }
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }
}
