/*
 * Relative layout that takes every touch itself and shows it on the button set with setBtn through
 * the general button pressed and normal backgrounds.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.resources.ResourceIds;

public class ClickRelativelayout extends RelativeLayout {

    public Button btn;

    public ClickRelativelayout(Context context) {
        super(context);
    }

    public ClickRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickRelativelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The whole layout acts as the button: any action other than UP or CANCEL shows it pressed,
        // UP restores it and clicks, and CANCEL restores it without clicking.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            // With no button set, the event is consumed and ignored.
            if(null != btn){
                btn.setBackgroundResource(ResourceIds.buttonNormal);
                // The normal background is set before performClick runs the button's click
                // handling.
                btn.performClick();
            }
        } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
            if(null != btn){
                btn.setBackgroundResource(ResourceIds.buttonNormal);
            }
        } else {
            if(null != btn){
                btn.setBackgroundResource(ResourceIds.buttonPressed);
            }
        }
        // Returning true even for DOWN keeps the rest of the gesture coming to this layout.
        return true;
    }

    public Button getBtn() {
        return btn;
    }

    public void setBtn(Button btn) {
        this.btn = btn;
    }

}
