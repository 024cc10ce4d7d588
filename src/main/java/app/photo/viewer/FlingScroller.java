/*
 * Puts a fling animation behind an abstract API, and create always returns the implementation
 * backed by the platform Scroller. A caller starts a fling, then on each frame calls
 * computeScrollOffset and reads getCurrX and getCurrY until it returns false, or stops it early
 * with forceFinished.
 */
package app.photo.viewer;

import android.content.Context;
import android.widget.Scroller;

public abstract class FlingScroller {
    public static FlingScroller create(Context context) {
        return new AndroidFlingScroller(context);
    }

    public static class AndroidFlingScroller extends FlingScroller {
        private Scroller scroller;

        public AndroidFlingScroller(Context context) {
            scroller = new Scroller(context);
        }

        @Override
        public void fling(int x, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
            scroller.fling(x, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        @Override
        public boolean computeScrollOffset() {
            // Advances the position to the current time and returns false once the fling has
            // ended, so it serves as the per-frame loop condition.
            return scroller.computeScrollOffset();
        }

        @Override
        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }

        @Override
        public int getCurrX() {
            return scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return scroller.getCurrY();
        }
    }

    public abstract void fling(int x, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract boolean computeScrollOffset();

    public abstract void forceFinished(boolean finished);

    public abstract int getCurrX();

    public abstract int getCurrY();
}
