package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import ws.cysano.im.ui.layout.ScrollLayout;

/**
 * Guide pages swiped sideways. A fling to the left on the last page leaves the guide through the
 * SlideExitListener.
 */
public class HorizontalPager extends ScrollLayout {
    public SlideExitListener exitListener;

    public HorizontalPager(Context context) {
        super(context);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExitListener(SlideExitListener exitListener) {
        this.exitListener = exitListener;
    }

    @Override
    public void onFlingPastEnd() {
        if (currentScreen >= getChildCount() - 1 && exitListener != null) {
            exitListener.exit();
        } else {
            super.onFlingPastEnd();
        }
    }

    public interface SlideExitListener {
        void exit();
    }
}
