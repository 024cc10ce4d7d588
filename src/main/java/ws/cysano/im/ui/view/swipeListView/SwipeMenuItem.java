package ws.cysano.im.ui.view.swipeListView;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: a title on a background, width in pixels.
 */
public class SwipeMenuItem {
    public Context mContext;
    public String title;
    public Drawable background;
    public int titleSize;
    public int titleColor;
    public boolean bold;
    public int width;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
