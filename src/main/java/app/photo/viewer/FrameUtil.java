package app.photo.viewer;

import android.view.View;

/**
 * Static helpers only; abstract so it is never instantiated directly.
 */
public abstract class FrameUtil {
    /** Schedules runnable to run after roughly one frame (16 ms)*/
    public static void postNextFrame(View view, Runnable runnable) {
        view.postDelayed(runnable, 16);
    }
}
