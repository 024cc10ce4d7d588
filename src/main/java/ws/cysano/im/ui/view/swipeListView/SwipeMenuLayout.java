package ws.cysano.im.ui.view.swipeListView;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * One row of a SwipeMenuListView: the adapter's own row view with its menu laid out to its right.
 * A left swipe of more than half the menu width opens the menu, anything less closes it again.
 */
public class SwipeMenuLayout extends FrameLayout {
    public View mContentView;
    public SwipeMenuView mMenuView;
    public Scroller openScroller;
    public Scroller closeScroller;
    /** How far the row is moved left, 0 (closed) to the menu width (open). */
    public int offset;
    public int downX;
    public boolean open;
    public int position;

    public SwipeMenuLayout(View contentView, SwipeMenuView menuView,
                           Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        mContentView = contentView;
        mMenuView = menuView;
        openScroller = new Scroller(getContext(), openInterpolator);
        closeScroller = new Scroller(getContext(), closeInterpolator);
        setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return mContentView;
    }

    public void setPosition(int position) {
        this.position = position;
        mMenuView.setPosition(position);
    }

    public int getPosition() {
        return position;
    }

    public boolean isOpen() {
        return open;
    }

    public int menuWidth() {
        return mMenuView.getMeasuredWidth();
    }

    /** Follows a touch that the list hands on; returns false when the gesture ends. */
    public boolean onSwipe(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                int dis = downX - (int) event.getX();
                if (open) {
                    dis += menuWidth();
                }
                moveTo(dis);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (offset > menuWidth() / 2) {
                    smoothOpenMenu();
                } else {
                    smoothCloseMenu();
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void moveTo(int dis) {
        offset = Math.max(0, Math.min(menuWidth(), dis));
        requestLayout();
    }

    public void smoothOpenMenu() {
        open = true;
        closeScroller.forceFinished(true);
        openScroller.startScroll(offset, 0, menuWidth() - offset, 0, 350);
        postInvalidate();
    }

    public void smoothCloseMenu() {
        open = false;
        openScroller.forceFinished(true);
        closeScroller.startScroll(offset, 0, -offset, 0, 350);
        postInvalidate();
    }

    /** Opens at once, as when a row's own delete button asks for the menu. */
    public void openMenu() {
        open = true;
        moveTo(menuWidth());
    }

    /** Closes at once; recycled rows come back closed. */
    public void reset() {
        open = false;
        openScroller.forceFinished(true);
        closeScroller.forceFinished(true);
        moveTo(0);
    }

    @Override
    public void computeScroll() {
        Scroller s = open ? openScroller : closeScroller;
        if (s.computeScrollOffset()) {
            moveTo(s.getCurrX());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(mContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getMeasuredWidth();
        int h = mContentView.getMeasuredHeight();
        mContentView.layout(-offset, 0, w - offset, h);
        mMenuView.layout(w - offset, 0, w - offset + mMenuView.getMeasuredWidth(), h);
    }
}
