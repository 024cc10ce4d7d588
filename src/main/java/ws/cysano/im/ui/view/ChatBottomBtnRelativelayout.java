package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * A button area of the chat's bottom bar: the whole layout acts as its button, which shows pressed
 * while touched and is clicked when the touch ends inside.
 */
public class ChatBottomBtnRelativelayout extends RelativeLayout {
    public Button btn;

    public ChatBottomBtnRelativelayout(Context context) {
        super(context);
    }

    public ChatBottomBtnRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatBottomBtnRelativelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBtn(Button btn) {
        this.btn = btn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (btn == null || !btn.isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                btn.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                btn.setPressed(false);
                if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight()) {
                    btn.performClick();
                }
                break;
            default:
                btn.setPressed(false);
                break;
        }
        return true;
    }
}
