package app.core.common.util;

import app.util.ClickGuard;

/**
 * ClickGuard under the name the premium screens use.
 */
public abstract class ClickUtil extends ClickGuard {

    public static boolean isFastClickById(long interval, int viewId) {
        return isFastClick(interval, viewId);
    }
}
