package ws.cysano.im.ui.chat.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView that asks its listener for more rows when it is pulled down past its top (onRefresh),
 * or, if enabled, when it is scrolled to its end (onLoadMore). The header shows the pull state and
 * the time of the last refresh; stopRefresh folds it away again.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    /** How far the header must be pulled, in pixels, to start a refresh. */
    public static final int PULL_DISTANCE = 120;

    public IXListViewListener listener;
    public TextView headerView;
    public boolean pullRefreshEnabled = true;
    public boolean pullLoadEnabled = false;
    public boolean refreshing;
    public boolean loadingMore;
    public float lastY = -1;
    public int headerHeight;
    public String refreshTime = "";

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView, null, false);
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public boolean getPullRefreshEnable() {
        return pullRefreshEnabled;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
    }

    public void updateRefreshTime() {
        refreshTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    public void setHeaderHeight(int height) {
        headerHeight = Math.max(0, height);
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerView.getLayoutParams();
        lp.height = headerHeight;
        headerView.setLayoutParams(lp);
        headerView.setText(headerHeight >= PULL_DISTANCE ? "\u2191 " + refreshTime : "\u2193 " + refreshTime);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight > 0 || dy > 0)) {
                    setHeaderHeight(headerHeight + (int) (dy / 2));
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (headerHeight > 0 && !refreshing) {
                    if (pullRefreshEnabled && headerHeight >= PULL_DISTANCE && listener != null) {
                        refreshing = true;
                        listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (pullLoadEnabled && !loadingMore && listener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadingMore = true;
            listener.onLoadMore();
        }
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
