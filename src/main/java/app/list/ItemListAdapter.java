/*
 * Binds a list of StoredMessage objects to rows with a title and an icon, reusing rows through a
 * ViewHolder kept in each row's tag. The items list is raw, so getView casts each element to
 * StoredMessage and any other element type fails there.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppSession;

import app.circle.StoredMessage;

import java.util.ArrayList;

import resources.ViewIds;
import resources.LayoutIds;

public class ItemListAdapter extends BaseAdapter {

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    public LayoutInflater inflater;
    public ArrayList items;
    public AppSession settings;

    public ItemListAdapter(ArrayList items, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.settings = AppSession.getInstance();

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // New rows are inflated and their views cached; recycled rows reuse the holder from their
        // tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(LayoutIds.itemListRow, null);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(ViewIds.itemTitle);
            holder.icon = (ImageView) convertView.findViewById(ViewIds.itemIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set visibility because a recycled row keeps its previous state; only the
        // last row hides its icon.
        if (position == (this.items.size()-1)) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
        }


        StoredMessage cfgObj = (StoredMessage) this.items.get(position);
        long timestamp = cfgObj.timestamp;
        // A zero timestamp shows metaString; otherwise the label is built from the timestamp, so
        // 1700 gives "ID: 1700".
        if(0L == timestamp) {
            holder.title.setText(cfgObj.metaString);
        } else {
            holder.title.setText("ID: " + timestamp);
        }

        return convertView;
    }

}
