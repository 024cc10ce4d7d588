/*
 * Shows PasswordItem entries as an icon with a title beneath or beside it. getView inflates a row
 * only when there is no recycled view, and the ItemViewHolder constructor stores itself as the
 * row's tag so a reused row can be refilled through fillViews.
 */
package app.passwordlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import resources.LayoutIds;
import resources.ViewIds;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class IconItemAdapter extends BaseAdapter {
    public ArrayList items = new ArrayList();
    public LayoutInflater inflater;
    public Context context;

    public IconItemAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, so it must not be null: getCount calls size on it.
     */
    public void setItems(ArrayList items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PasswordItem getItem(int position) {
        // There is no range check, so a position outside the list throws IndexOutOfBoundsException
        // from ArrayList.
        return (PasswordItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.passwordIconItem, null);
            vh = new ItemViewHolder(convertView);
        } else {
            vh = (ItemViewHolder) convertView.getTag();
        }
        vh.fillViews(getItem(position), position);
        return convertView;
    }

    public class ItemViewHolder {
        public ImageView iconView;
        public TextView nameView;

        public ItemViewHolder(View v) {
            iconView = (ImageView) v.findViewById(ViewIds.passwordIcon);
            nameView = (TextView) v.findViewById(ViewIds.passwordTitle);
            // This tag is what getView reads back when convertView is recycled.
            v.setTag(this);
        }

        public final void fillViews(PasswordItem item, int position) {
            // The icon is set as the view's background rather than its image source.
            iconView.setBackgroundResource(item
                    .getIconId(context));
            nameView.setText(item.title);

        }

    }
}
