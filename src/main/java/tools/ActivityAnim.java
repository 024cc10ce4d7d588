package tools;

import android.app.Activity;

import app.core2.ActivityStack;

/**
 * Gives the screen on top the animations of its next switch.
 */
public abstract class ActivityAnim {

    public static void setTransition(int enterAnim, int exitAnim) {
        ActivityStack stack = ActivityStack.getInstance();
        if (stack.isEmpty()) {
            return;
        }
        Object top = stack.lastElement();
        if (top instanceof Activity) {
            ((Activity) top).overridePendingTransition(enterAnim, exitAnim);
        }
    }
}
