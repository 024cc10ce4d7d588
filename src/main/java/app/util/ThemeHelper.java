package app.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * How a screen sits under the system bars: full screen behind a clear status bar, or inside the
 * bars; and the bars' heights.
 */
public abstract class ThemeHelper {

    /** The screen draws behind a clear status bar; its header makes room (getStatusBarHeight). */
    public static void applyTheme(Activity activity) {
        applyTheme(activity, true);
    }

    public static void applyTheme(Activity activity, boolean edgeToEdge) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge);
        if (edgeToEdge) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        return dimen(activity, "status_bar_height");
    }

    /** The height of the navigation bar at the bottom. */
    public static int getSystemBarHeight(Activity activity) {
        return dimen(activity, "navigation_bar_height");
    }

    private static int dimen(Activity activity, String name) {
        Resources res = activity.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
