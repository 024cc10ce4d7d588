package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * The chat's message input. A tap on its left compound drawable goes to the DrawableClickListener
 * instead of moving the cursor.
 */
public class ChatEditText extends EditText {
    public DrawableClickListener drawableClickListener;

    public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable left = getCompoundDrawables()[0];
        if (drawableClickListener != null && left != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() <= getPaddingLeft() + left.getBounds().width()) {
            drawableClickListener.onDrawableClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }

    public interface DrawableClickListener {
        void onDrawableClick(ChatEditText view);
    }
}
