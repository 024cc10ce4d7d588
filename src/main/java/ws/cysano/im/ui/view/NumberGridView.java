package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The number keypad of the sign-up, activation and call screens. It is as tall as all its rows, so it lays out inside a scrolling parent without
 * scrolling itself.
 */
public class NumberGridView extends GridView {

    public NumberGridView(Context context) {
        super(context);
    }

    public NumberGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
