/*
 * Relative layout that consumes every touch and forwards it to the button set with setBtn, using
 * the right-menu pressed and normal backgrounds, but only while that button is clickable.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.resources.ResourceIds;

public class ClickRightMenuRelativelayout extends RelativeLayout {

    public Button btn;

    public ClickRightMenuRelativelayout(Context context) {
        super(context);
    }

    public ClickRightMenuRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickRightMenuRelativelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Does nothing to a missing or non-clickable button. Otherwise any action other than UP or
        // CANCEL shows it pressed, UP restores it and clicks, and CANCEL only restores it.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            // Because each branch checks isClickable, a button made non-clickable mid-gesture
            // keeps whatever background it last had.
            if (null != btn && btn.isClickable()) {
                btn.setBackgroundResource(ResourceIds.rightMenuButtonNormal);
                btn.performClick();
            }
        } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
            if (null != btn && btn.isClickable()) {
                btn.setBackgroundResource(ResourceIds.rightMenuButtonNormal);
            }
        } else {
            if (null != btn && btn.isClickable()) {
                btn.setBackgroundResource(ResourceIds.rightMenuButtonPressed);
            }
        }
        // Touches are consumed even when the button is missing or not clickable, so the parent
        // view never handles them.
        return true;
    }

    public Button getBtn() {
        return btn;
    }

    public void setBtn(Button btn) {
        this.btn = btn;
    }

}
