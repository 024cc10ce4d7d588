package ws.cysano.im.ui.passwordmanager;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import ws.cysano.im.R;

/**
 * The password's photo strip: a Gallery whose rows (R.layout.picture_item) carry a delete badge
 * (R.id.imageView1). A tap on a shown badge is reported as a delete, any other tap as a click. The
 * strip starts at the left edge of the screen instead of centring its first photo.
 */
public class photogallery extends Gallery {

    public interface IOnItemClickListener {
        void onItemClick(int position);

        void onItemDelete(int position);
    }

    public int screenWidth;
    public float touchX;
    public float touchY;
    public boolean leftAligned = false;

    public photogallery(Context context) {
        super(context);
    }

    public photogallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public photogallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
        leftAligned = false;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = ev.getRawX();
            touchY = ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnItemClickListener(final IOnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null) {
                    return;
                }
                View badge = view.findViewById(R.id.imageView1);
                Rect rect = new Rect();
                if (badge != null && badge.getVisibility() == View.VISIBLE
                        && badge.getGlobalVisibleRect(rect) && rect.contains((int) touchX, (int) touchY)) {
                    listener.onItemDelete(position);
                } else {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Gallery centres the selected photo; the strip is shifted left by half the screen less
        // half a photo, so the first photo sits at the left edge.
        if (!leftAligned && screenWidth > 0 && getChildCount() > 0
                && getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            leftAligned = true;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.leftMargin = -(screenWidth / 2 - getChildAt(0).getWidth() / 2);
            setLayoutParams(lp);
        }
    }
}
