package app.dialog2;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ws.cysano.im.ui.view.CommonTitleBar;

/**
 * Keeps the screens' content and title bars clear of the status and navigation bars when the
 * app draws edge to edge: each view is padded by the bars' insets on top of its own padding.
 */
public abstract class TitleBarHelper {

    /** The top padding each title bar had before the status bar was added to it. */
    private static final Map<View, Integer> basePadding = new WeakHashMap<View, Integer>();

    /** Pads the view at the top by the status bar and, when asked, at the bottom by the navigation bar. */
    public static void fitSystemBars(View view, final boolean top, final boolean bottom) {
        if (view == null) {
            return;
        }
        final int left = view.getPaddingLeft();
        final int start = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int end = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left, start + (top ? bars.top : 0), right, end + (bottom ? bars.bottom : 0));
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    public static void applyTo(View view, boolean top, boolean bottom) {
        fitSystemBars(view, top, bottom);
    }

    public static void setStatusBarStyle(View view, boolean top, boolean bottom) {
        fitSystemBars(view, top, bottom);
    }

    /** A title bar or header drawn under the status bar. */
    public static void fitStatusBar(View view) {
        fitSystemBars(view, true, false);
    }

    public static void setupTitleBar(View titleBar) {
        fitStatusBar(titleBar);
    }

    /** The title bar handles its insets itself (onApplyWindowInsets hands them to applyInsets). */
    public static void prepare(CommonTitleBar titleBar) {
        basePadding.put(titleBar, titleBar.getPaddingTop());
    }

    /** Pads the title bar by the status bar, above the padding it had when prepared. */
    public static void applyInsets(View titleBar, WindowInsetsCompat insets) {
        Integer saved = basePadding.get(titleBar);
        int base = saved != null ? saved : titleBar.getPaddingTop();
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        titleBar.setPadding(titleBar.getPaddingLeft(), base + bars.top, titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }

    /**
     * The bottom margin that lifts the message composer above the keyboard: how far the bottom of
     * its parent reaches below the keyboard's top. 0 when the keyboard does not cover it.
     */
    public static int composerBottomMargin(int parentBottomInScreen, int screenHeight, int keyboardHeight) {
        if (keyboardHeight <= 0) {
            return 0;
        }
        int keyboardTop = screenHeight - keyboardHeight;
        return Math.max(0, parentBottomInScreen - keyboardTop);
    }
}
