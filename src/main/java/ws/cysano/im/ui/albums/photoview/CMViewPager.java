package ws.cysano.im.ui.albums.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the photo screens. A zoomed photo keeps its own drags; a touch the pager can't
 * handle (a pinch that ends mid-gesture) is dropped instead of crashing the screen.
 */
public class CMViewPager extends ViewPager {

    public CMViewPager(Context context) {
        super(context);
    }

    public CMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
