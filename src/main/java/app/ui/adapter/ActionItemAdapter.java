/*
 * Lists RSS sources as rows showing each name, with a delete button and icon that appear only
 * while showCheckboxes is true. Tapping the delete button removes that source through
 * RssSourceTable and, only if the delete succeeds, posts an empty message to the handler so its
 * owner can react; the adapter itself never changes items.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db2.RssSourceTable;

import java.util.List;

import resources.LayoutIds;
import app.resources.ResourceIds2;

import app.rss.RssSource;

public class ActionItemAdapter extends BaseAdapter {

    /**
     * Raw list that getItem and getView cast to RssSource; any other element type throws
     * ClassCastException there.
     */
    public List items = null;
    public LayoutInflater inflater = null;
    public Context context;
    public Handler handler;

    /**
     * Read on each getView, so the owner must refresh the list after changing it for visible rows
     * to update.
     */
    public boolean showCheckboxes = false;

    public ActionItemAdapter(Context context, List items, Handler handler) {
        this.items = items;
        this.context = context;
        this.handler = handler;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RssSource getItem(int position) {
        return (RssSource) items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final RssSource source = (RssSource) items.get(position);

        // Recycled rows reuse the holder from the view tag, which is why visibility and the click
        // listener are reset on every call below.
        if (convertView == null) {
        	convertView = inflater.inflate(LayoutIds.actionItem, parent, false);
            holder = new ViewHolder();
            holder.actionButton = (ImageView) convertView.findViewById(ResourceIds2.actionItemButton);
            holder.iconView = (ImageView) convertView.findViewById(ResourceIds2.actionItemIcon);
            holder.label = (TextView) convertView.findViewById(ResourceIds2.actionItemLabel);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (showCheckboxes) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.actionButton.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
        }

        holder.label.setText(source.name);
        // The label's tag carries the source URL so code holding the row view can find which
        // source it shows.
        holder.label.setTag(source.url);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies only url and name into a fresh RssSource for the delete call; other
                // fields of the row's source are not passed.
                RssSource data = new RssSource();
                data.url = source.url;
                data.name = source.name;
                boolean deleted = RssSourceTable.deleteRssSource(data, context);
                if (deleted) {
                    // A failed delete sends nothing to the handler.
                    handler.sendEmptyMessage(65280);
                }
            }
        });

        return convertView;
    }

    public static final class ViewHolder {
        public ImageView actionButton;
        public ImageView iconView;
        public TextView label;
    }
}
