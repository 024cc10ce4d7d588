/*
 * Linear layout that consumes every touch and, when the finger lifts, clicks the image view linked
 * with setImageView.
 */
package ws.cysano.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class ChatLockLinearLayout extends LinearLayout {

    public ImageView imageView;

    public ChatLockLinearLayout(Context context) {
        super(context);
    }

    public ChatLockLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatLockLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_UP == event.getAction()) {
            // A missing or non-clickable image view gets no click.
            if (null != imageView && imageView.isClickable()) {

                imageView.performClick();
            }
        }
        // Returning true for every event, including DOWN, is what keeps the later MOVE and UP
        // events coming to this view.
        return true;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

}
