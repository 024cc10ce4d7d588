/*
 * Shows RSS sources for editing, where a NullRssSource entry renders as a section header and any
 * other entry as a row with a title, a remove label and a checkbox. Each inflated row gets its own
 * SourceCheckListener and the activity's remove listener. getView stores the current source and
 * position on those views under resource-id tag keys so the listeners see the row's data at click
 * time. Checkbox clicks write the change through RssSourceTable, update the source's used flag in
 * place and refresh the list.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.RssSourceTable;

import java.util.List;

import ws.cysano.im.ui.cmn.RssEditSourceActivity;

import resources.LayoutIds;
import app.resources.ResourceIds2;

import app.rss.NullRssSource;
import app.rss.RssSource;

public class RssSourceListAdapter extends BaseAdapter {

    public Context context;
    public List items = null;
    /**
     * Count supplied by the caller and used only to hide the divider at position itemCount - 1, in
     * addition to the last item.
     */
    public int itemCount = 0;
    public LayoutInflater inflater = null;

    /**
     * Attached to every row's remove label, which also carries that row's position under the
     * sourceActionLabel tag key.
     */
    public RssEditSourceActivity.RemoveSourceClickListener listener;

    public RssSourceListAdapter(Context context, List items, RssEditSourceActivity.RemoveSourceClickListener removeListener, int itemCount) {
        this.context = context;
        this.items = items;
        this.itemCount = itemCount;
        listener = removeListener;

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        RssSource data = (RssSource) items.get(position);

        if (convertView == null) {
        	convertView = inflater.inflate(LayoutIds.sourceItem, parent, false);
            holder = new ViewHolder();
            // Listeners are attached only when a row is inflated; recycled rows keep them and only
            // the keyed tags change per position.
            SourceCheckListener srcListener = new SourceCheckListener();
            holder.tagRow = (RelativeLayout) convertView.findViewById(ResourceIds2.sourceTagRow);
            holder.sectionRow = (RelativeLayout) convertView.findViewById(ResourceIds2.sourceSectionRow);
            holder.actionLabel = (TextView) convertView.findViewById(ResourceIds2.sourceActionLabel);
            holder.titleLabel = (TextView) convertView.findViewById(ResourceIds2.sourceTitleLabel);
            holder.sourceRow = (RelativeLayout) convertView.findViewById(ResourceIds2.sourceRow);
            holder.checkBox = (CheckBox) convertView.findViewById(ResourceIds2.sourceCheckBox);
            holder.divider = (ImageView) convertView.findViewById(ResourceIds2.sourceDivider);
            holder.checkBox.setOnClickListener(srcListener);
            // The plain tag holds the listener itself while row data goes in keyed tags, so the
            // two never overwrite each other.
            holder.checkBox.setTag(srcListener);
            holder.actionLabel.setOnClickListener(listener);
            holder.actionLabel.setTag(listener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Header entries show only the section row and leave the title, checkbox and tags as they
        // were.
        if (data instanceof NullRssSource) {
            holder.tagRow.setVisibility(View.GONE);
            holder.sectionRow.setVisibility(View.VISIBLE);

        } else {
            holder.tagRow.setVisibility(View.VISIBLE);
            holder.sectionRow.setVisibility(View.GONE);

            holder.titleLabel.setText(data.name);
            holder.sourceRow.setTag(data.url);

            // systemProvided "0" shows the remove label and "1" hides it; any other value leaves
            // the recycled row's visibility, and used drives the checkbox the same way.
            if ("0".equals(data.systemProvided)) {
                holder.actionLabel.setVisibility(View.VISIBLE);
            } else if ("1".equals(data.systemProvided)) {
                holder.actionLabel.setVisibility(View.GONE);
            }

            if ("0".equals(data.used)) {
                holder.checkBox.setChecked(false);
            } else if ("1".equals(data.used)) {
                holder.checkBox.setChecked(true);
            }

            // The divider is hidden at itemCount - 1 and at the last item, e.g. itemCount 3 with 6
            // items hides it at positions 2 and 5.
            if (position == itemCount - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                if (position == items.size() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }

            // Keyed tags hand the current source and position to the listeners, replacing those of
            // whatever row this view showed before.
            holder.checkBox.setTag(ResourceIds2.sourceCheckBox, data);
            holder.actionLabel.setTag(ResourceIds2.sourceActionLabel, Integer.valueOf(position));
        }
        return convertView;
    }

    public static final class ViewHolder {

        public RelativeLayout tagRow;
        public RelativeLayout sectionRow;
        public TextView actionLabel;
        public TextView titleLabel;

        public RelativeLayout sourceRow;
        public CheckBox checkBox;
        public ImageView divider;

    }

    public class SourceCheckListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Acts only on clicks from the checkbox id; any other view is ignored.
            int id = v.getId();
            int checkBoxId = ResourceIds2.sourceCheckBox;
            if (id == checkBoxId) {
                RssSource data = (RssSource) v.getTag(checkBoxId);
                // For a user source (systemProvided "0") the click enables or disables it, and for
                // a system source ("1") it saves when turned on and deletes when turned off; used
                // then flips between "0" and "1". Values outside "0" and "1" match no case, but
                // the list still refreshes.
                if ("0".equals(data.used) && "0".equals(data.systemProvided)) {
                    RssSourceTable.enableRssSource(data, context);
                    data.used = "1";
                } else if ("1".equals(data.used) && "0".equals(data.systemProvided)) {
                    RssSourceTable.disableRssSource(data, context);
                    data.used = "0";
                } else if ("0".equals(data.used) && "1".equals(data.systemProvided)) {
                    RssSourceTable.saveRssSource(data, context);
                    data.used = "1";
                } else if ("1".equals(data.used) && "1".equals(data.systemProvided)) {
                    RssSourceTable.deleteRssSource(data, context);
                    data.used = "0";
                }
                // Rebinding after the change sets the checkbox from the updated used flag.
                notifyDataSetChanged();
            }
        }
    }
}
