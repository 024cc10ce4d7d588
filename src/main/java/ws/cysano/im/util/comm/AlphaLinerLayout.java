package ws.cysano.im.util.comm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that dims while it is pressed, so a row of it reads as a button.
 */
public class AlphaLinerLayout extends LinearLayout {

    public AlphaLinerLayout(Context context) {
        super(context);
    }

    public AlphaLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.5f : 1.0f);
    }
}
