package ws.cysano.im.ui.view.swipeListView;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of menu buttons behind a swiped row. A click reports the row position and the button index.
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {
    public SwipeMenuListView mListView;
    public SwipeMenu mMenu;
    public OnSwipeItemClickListener onItemClickListener;
    public int position;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        mListView = listView;
        mMenu = menu;
        int id = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            TextView button = new TextView(getContext());
            button.setId(id++);
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.background);
            if (item.title != null) {
                button.setText(item.title);
            }
            if (item.titleSize > 0) {
                button.setTextSize(item.titleSize);
            }
            button.setTextColor(item.titleColor);
            if (item.bold) {
                button.setTypeface(Typeface.DEFAULT_BOLD);
            }
            button.setOnClickListener(this);
            addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null && mListView.touchView != null && mListView.touchView.isOpen()) {
            onItemClickListener.onItemClick(this, mMenu, v.getId());
        }
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }
}
