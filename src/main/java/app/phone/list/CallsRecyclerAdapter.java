/*
 * Feeds a RecyclerView with call rows. onCreateViewHolder wraps a fresh DialogCallsItemView in an
 * ItemViewHolder, and onBindViewHolder hands that view the PhoneBean at the row's position
 * together with the inherited onItemClickListener.
 */
package app.phone.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import adapters.BaseRecyclerAdapter;
import adapters.ItemViewHolder;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.adapter.DialogCallsItemView;

public class CallsRecyclerAdapter extends BaseRecyclerAdapter {
    public CallsRecyclerAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders of any other kind, and holders whose item view is not a DialogCallsItemView, are
        // skipped without binding, so such rows keep their previous content.
        if(viewHolder == null) {
            return;
        }

        if(viewHolder instanceof ItemViewHolder == false) {
            return;
        }

        View itemView = ((ItemViewHolder)viewHolder).itemView;

        if(itemView instanceof DialogCallsItemView == false) {
            return;
        }

        DialogCallsItemView callsItemView = (DialogCallsItemView)itemView;
        // Every element of getItems() must be a PhoneBean; any other element fails this cast.
        callsItemView.bind((PhoneBean)getItems().get(position), onItemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ItemViewHolder holder = new ItemViewHolder(new DialogCallsItemView(context));

        return holder;
    }
}
