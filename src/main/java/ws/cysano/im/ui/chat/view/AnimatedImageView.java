package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose frame animation (as image or background) runs while it is on screen.
 */
public class AnimatedImageView extends ImageView {

    public AnimatedImageView(Context context) {
        super(context);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimationDrawable animation() {
        Drawable d = getDrawable() != null ? getDrawable() : getBackground();
        return d instanceof AnimationDrawable ? (AnimationDrawable) d : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AnimationDrawable a = animation();
        if (a != null) {
            a.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        AnimationDrawable a = animation();
        if (a != null) {
            a.stop();
        }
        super.onDetachedFromWindow();
    }
}
