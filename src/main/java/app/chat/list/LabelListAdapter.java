/*
 * Shows an array of strings as a list with one row per label, reusing row views through a cached
 * holder.
 */
package app.chat.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

public class LabelListAdapter extends BaseAdapter {

    public Context context;

    /**
     * Must be non-null, because getCount reads its length directly.
     */
    public String[] labels;

    public LabelListAdapter(Context context, String[] labels) {
        super();
        this.context = context;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row and caches its views only when no recycled view is given. The label text is
     * then set for every position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceIdsGroupG.label, null);
            viewHolder = new LabelViewHolder();
            viewHolder.container = (RelativeLayout) convertView.findViewById(ResourceIds2.lt_ll);
            viewHolder.label = (TextView) convertView.findViewById(ResourceIds2.lable_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LabelViewHolder) convertView.getTag();
        }
        String labelStr = labels[position];
        viewHolder.label.setText(labelStr);
        return convertView;
    }

    /**
     * An inner non-static class. getView fills only label; container is looked up but never used
     * afterwards.
     */
    public class LabelViewHolder {
        public RelativeLayout container;
        public TextView label;
    }

}
