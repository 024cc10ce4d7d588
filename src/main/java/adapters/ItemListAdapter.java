/*
 * Shows rows built from maps: each element of items is a HashMap whose "Itemlogo" Drawable and
 * "Itemname" String fill a logo and a name. The constructor copies the given list's elements into
 * its own items list, so adding or removing elements in the caller's list later does not change
 * the adapter.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import resources.LayoutIds;
import resources.ViewIds;

public class ItemListAdapter extends BaseAdapter {
    public ArrayList items = new ArrayList();
    public Context context;

    public ItemListAdapter(Context context, ArrayList list) {
        this.context = context;
        // A null list leaves items empty, so getCount returns 0.
        if (list != null) {
            items.clear();
            items.addAll(list);
        }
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(LayoutIds.itemListItem, null);

            holder.itemLogo = (ImageView) convertView.findViewById(ViewIds.itemLogo);
            holder.itemName = (TextView) convertView.findViewById(ViewIds.itemName);
            holder.itemDetail = (TextView) convertView.findViewById(ViewIds.itemDetail);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // The three views are made visible on every bind; itemDetail is made visible here but
        // given no text.
        holder.itemLogo.setVisibility(View.VISIBLE);
        holder.itemName.setVisibility(View.VISIBLE);
        holder.itemDetail.setVisibility(View.VISIBLE);
        convertView.setEnabled(true);
        // Each element must be a HashMap holding a Drawable under "Itemlogo", or the casts throw
        // ClassCastException.
        Drawable d =(Drawable)((HashMap)items.get(position)).get("Itemlogo");

        // Only a non-null drawable is set on the logo.
        if (d != null) {
            holder.itemLogo.setImageDrawable(d);
        }

        holder.itemName.setText((String) ((HashMap)items.get(position)).get("Itemname"));

        return convertView;
    }

    public class ItemHolder {
        public ImageView itemLogo;
        public TextView itemName;
        public TextView itemDetail;
    }



}
