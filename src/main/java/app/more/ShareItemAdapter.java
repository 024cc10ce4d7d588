/*
 * Lists ShareItem rows, each with an icon, title, subtitle and a button that queues the item's
 * download through DownloadUtil.enqueueDownload. Row views are recycled with a ViewHolder. The
 * button reads its item from its own tag, which getView refreshes on every bind.
 */
package app.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.R;

public class ShareItemAdapter extends BaseAdapter {

    public List<ShareItem> items = new ArrayList<>();
    public LayoutInflater inflater;
    public Context context;

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not show up; null gives an empty adapter.
     */
    public ShareItemAdapter(Context mContext, List<ShareItem> infos) {
        context = mContext;
        inflater = LayoutInflater.from(mContext);
        items.clear();
        if (infos != null) {
            items.addAll(infos);
        }
    }

    /**
     * Every row reports disabled, so list-level taps are not handled and only the button acts.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An out-of-range position gets an empty placeholder View instead of a row.
        ShareItem item = (ShareItem) getItem(position);
        if (item == null) {
            return new View(context);
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.more_share_list_item_common, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.more_share_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.more_share_item_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.more_share_item_subtitle);
            holder.actionButton = (Button) convertView.findViewById(R.id.more_share_item_btn_install);
            // The listener is attached once per inflated view and finds the item through the
            // button's tag, so a recycled view downloads whatever item is bound to it now.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareItem item = (ShareItem) v.getTag();
                    DownloadUtil.enqueueDownload(ShareItemAdapter.this.context, item.url, item.fileName);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
        // Must run on every bind; without it, a recycled button would keep the tag of the item it
        // showed before.
        holder.actionButton.setTag(item);
        return convertView;
    }


    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public Button actionButton;
    }
}
