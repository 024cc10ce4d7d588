package ws.cysano.im.ui.view.swipeListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;

/**
 * A ListView whose rows slide left to show a menu (built by the SwipeMenuCreator). A click on a
 * menu button goes to the OnMenuItemClickListener with the row position. Rows marked by
 * disableSwipe, section headers for instance, don't slide.
 */
public class SwipeMenuListView extends ListView {
    public static final int TOUCH_STATE_NONE = 0;
    public static final int TOUCH_STATE_X = 1;
    public static final int TOUCH_STATE_Y = 2;

    public SwipeMenuCreator mMenuCreator;
    public OnMenuItemClickListener mOnMenuItemClickListener;
    public Interpolator mOpenInterpolator = new DecelerateInterpolator();
    public Interpolator mCloseInterpolator = new DecelerateInterpolator();
    public HashSet<Integer> disabledPositions = new HashSet<Integer>();
    public SwipeMenuLayout touchView;
    public int touchPosition = -1;
    public int touchState = TOUCH_STATE_NONE;
    public float downX;
    public float downY;
    public int slop;

    public SwipeMenuListView(Context context) {
        super(context);
        slop = dp(3);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = dp(3);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        slop = dp(3);
    }

    public int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new SwipeMenuAdapter(getContext(), adapter) {
            @Override
            public void createMenu(SwipeMenu menu) {
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
            }

            @Override
            public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
                if (mOnMenuItemClickListener != null) {
                    mOnMenuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
                }
                if (touchView != null) {
                    touchView.smoothCloseMenu();
                }
            }
        });
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.mOnMenuItemClickListener = onMenuItemClickListener;
    }

    public Interpolator getOpenInterpolator() {
        return mOpenInterpolator;
    }

    public Interpolator getCloseInterpolator() {
        return mCloseInterpolator;
    }

    /** Keeps the row at this list position (headers counted) from sliding. */
    public void disableSwipe(int position) {
        disabledPositions.add(position);
    }

    public void clearMarkedPositions() {
        disabledPositions.clear();
    }

    public SwipeMenuLayout rowAt(int position) {
        View view = getChildAt(position - getFirstVisiblePosition());
        return view instanceof SwipeMenuLayout ? (SwipeMenuLayout) view : null;
    }

    public void closeOpenRow(SwipeMenuLayout except) {
        if (touchView != null && touchView != except && touchView.isOpen()) {
            touchView.smoothCloseMenu();
        }
    }

    /** Opens the menu of a visible row at once. */
    public void openMenu(int position) {
        SwipeMenuLayout row = rowAt(position);
        if (row != null && !disabledPositions.contains(position)) {
            closeOpenRow(row);
            touchPosition = position;
            touchView = row;
            row.openMenu();
        }
    }

    /** Slides the menu of a visible row open. */
    public void smoothOpenMenu(int position) {
        SwipeMenuLayout row = rowAt(position);
        if (row != null && !disabledPositions.contains(position)) {
            closeOpenRow(row);
            touchPosition = position;
            touchView = row;
            row.smoothOpenMenu();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int oldPos = touchPosition;
                downX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_STATE_NONE;
                touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (touchPosition == oldPos && touchView != null && touchView.isOpen()) {
                    touchState = TOUCH_STATE_X;
                    touchView.onSwipe(ev);
                    return true;
                }
                SwipeMenuLayout row = touchPosition == INVALID_POSITION ? null : rowAt(touchPosition);
                if (touchView != null && touchView.isOpen()) {
                    touchView.smoothCloseMenu();
                    touchView = null;
                    return true;
                }
                touchView = disabledPositions.contains(touchPosition) ? null : row;
                if (touchView != null) {
                    touchView.onSwipe(ev);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dy = Math.abs(ev.getY() - downY);
                float dx = Math.abs(ev.getX() - downX);
                if (touchState == TOUCH_STATE_X) {
                    if (touchView != null) {
                        touchView.onSwipe(ev);
                    }
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                } else if (touchState == TOUCH_STATE_NONE) {
                    if (dy > slop) {
                        touchState = TOUCH_STATE_Y;
                    } else if (dx > slop) {
                        touchState = TOUCH_STATE_X;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_STATE_X) {
                    if (touchView != null) {
                        touchView.onSwipe(ev);
                    }
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }
}
