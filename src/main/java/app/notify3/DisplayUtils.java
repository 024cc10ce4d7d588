/*
 * Static display helpers that keep no state. Screen width and height are read from the window
 * manager's default display, and dp values are converted to pixels with the application instance's
 * display density. The last helper moves an EditText cursor to the end of its text.
 */
package app.notify3;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;

import ws.cysano.im.ui.KexinApp;

public abstract class DisplayUtils {

    /**
     * 获得屏幕的宽度
     */
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // If the window service is unavailable, the metrics keep their zero defaults, so the
        // method returns 0.
        if (null != manager) manager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 获得屏幕的高度
     */
    public static int getScreenHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (null != manager) manager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int dpToPx(float dipValue) {
        final float scale = KexinApp.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 +
        // 0.5, which truncates to 28 px.
        return (int) (dipValue * scale + 0.5f);
    }

    public static void moveCursorToEnd(EditText edittext) {
        if (edittext == null) return;
        String strTmp = edittext.getText().toString();
        // Setting the selection index to the text length puts the cursor after the last character;
        // an empty field gives index 0.
        edittext.setSelection(strTmp.length());
    }
}
