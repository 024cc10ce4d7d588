/*
 * Wraps a ListAdapter so each of its rows appears inside a SwipeMenuLayout beside a swipe menu.
 * Every data, view-type and observer call goes straight to the wrapped adapter, while getView
 * builds or recycles the layout. The menu for a new row comes from the subclass's createMenu, and
 * this adapter listens for clicks on every menu view it builds. parent must be a
 * SwipeMenuListView, since getView casts it and takes the interpolators from it.
 */
package ws.cysano.im.ui.view.swipeListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Abstract: subclasses supply createMenu and what the OnSwipeItemClickListener interface asks for.
 */
public abstract class SwipeMenuAdapter implements
        WrapperListAdapter, SwipeMenuView.OnSwipeItemClickListener {

    public ListAdapter mAdapter;
    public Context mContext;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        mAdapter = adapter;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout = null;
        if (convertView == null) {
            View contentView = mAdapter.getView(position, convertView, parent);
            SwipeMenu menu = new SwipeMenu(mContext);
            // The view type is set before createMenu, so a subclass can build a different menu per
            // type.
            menu.setViewType(mAdapter.getItemViewType(position));
            createMenu(menu);
            SwipeMenuView menuView = new SwipeMenuView(menu,
                    (SwipeMenuListView) parent);
            menuView.setOnSwipeItemClickListener(this);
            SwipeMenuListView listView = (SwipeMenuListView) parent;
            layout = new SwipeMenuLayout(contentView, menuView,
                    listView.getCloseInterpolator(),
                    listView.getOpenInterpolator());
            layout.setPosition(position);
        } else {
            layout = (SwipeMenuLayout) convertView;
            // The recycled layout is reset and moved to the new position before its content is
            // rebound.
            layout.reset();
            layout.setPosition(position);
            // The returned view is ignored, so the wrapped adapter has to rebind the content view
            // it is handed rather than return a new one.
            mAdapter.getView(position, layout.getContentView(),
                    parent);
        }
        return layout;
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the wrapped adapter, so its change notifications reach the list
        // directly.
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    public abstract void createMenu(SwipeMenu menu);
}
