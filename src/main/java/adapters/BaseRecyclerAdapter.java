/*
 * Holds a shared item list, context and click listener for RecyclerView adapters, leaving view
 * creation and binding to subclasses; replaceItems swaps the whole list and tells the view that
 * every item may have changed.
 */
package adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter {
    public Context context;
    public List items;
    public BaseRecyclerAdapter.OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position, Object object);
    }

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        items = new ArrayList();
    }

    public List getItems() {
        return items;
    }

    public void setOnItemClickListener(BaseRecyclerAdapter.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void replaceItems(List newItems) {
        if (newItems == null)
            return;

        // Copying first keeps the incoming contents when newItems is this same items list, because
        // clearing items would otherwise empty it before addAll runs.
        List copy = new ArrayList(newItems);
        items.clear();
        items.addAll(copy);
        notifyDataSetChanged();
    }

}
