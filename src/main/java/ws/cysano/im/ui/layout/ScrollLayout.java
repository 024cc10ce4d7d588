package ws.cysano.im.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, one screen wide each. A drag or fling moves to the neighbouring page
 * and snaps to it; each page reached is reported to the OnScrollToScreenListener.
 */
public class ScrollLayout extends ViewGroup {
    public static final int SNAP_VELOCITY = 600;

    public Scroller scroller;
    public VelocityTracker velocityTracker;
    public int currentScreen;
    public float lastX;
    public float downX;
    public OnScrollToScreenListener scrollToScreenListener;

    public ScrollLayout(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setOnScrollToScreen(OnScrollToScreenListener listener) {
        this.scrollToScreenListener = listener;
    }

    /** Shows this page at once, without scrolling. */
    public void setDefaultScreen(int screen) {
        currentScreen = Math.max(0, Math.min(screen, Math.max(0, getChildCount() - 1)));
        scrollTo(currentScreen * getWidth(), 0);
        if (scrollToScreenListener != null) {
            scrollToScreenListener.doAction(currentScreen);
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public void snapToScreen(int screen) {
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int delta = screen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        currentScreen = screen;
        invalidate();
        if (scrollToScreenListener != null) {
            scrollToScreenListener.doAction(currentScreen);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int w = child.getMeasuredWidth();
                child.layout(left, 0, left + w, child.getMeasuredHeight());
                left += w;
            }
        }
        if (changed) {
            scrollTo(currentScreen * (r - l), 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                downX = lastX;
                return !scroller.isFinished();
            case MotionEvent.ACTION_MOVE:
                return Math.abs(ev.getX() - downX) > 16;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (lastX - event.getX());
                lastX = event.getX();
                scrollBy(dx, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                if (vx > SNAP_VELOCITY && currentScreen > 0) {
                    snapToScreen(currentScreen - 1);
                } else if (vx < -SNAP_VELOCITY) {
                    onFlingPastEnd();
                } else {
                    int w = Math.max(1, getWidth());
                    snapToScreen((getScrollX() + w / 2) / w);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    /** A fling to the left: the next page, where there is one. */
    public void onFlingPastEnd() {
        snapToScreen(currentScreen + 1);
    }

    public interface OnScrollToScreenListener {
        void doAction(int whichScreen);
    }
}
