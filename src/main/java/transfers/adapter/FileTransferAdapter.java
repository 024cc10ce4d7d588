/*
 * Binds a list of TransferTask objects to list rows that show the file name, a shortened time, and
 * either a status text or a progress bar chosen by the task's status and direction. Row views are
 * recycled through a ViewHolder kept in the view's tag, and each bind first resets visibility and
 * icon defaults so a recycled row loses its previous state. getItem and getItemId return null and
 * -1 for any index outside the list. The progressBar field keeps the bar of the last row bound in
 * the in-progress branch.
 */
package transfers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.pair.TransferTask;

import java.util.ArrayList;

import ws.cysano.im.R;

public class FileTransferAdapter extends BaseAdapter {

    /**
     * Every element is cast to TransferTask in getItemId and getView; setItems swaps in a new list
     * and refreshes the rows.
     */
    public ArrayList items;
    public Context context;
    public ProgressBar progressBar = null;

    public FileTransferAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Object getItem(int i) {
        // Negative, too-large and empty-list indexes all give null, so getView leaves such a row
        // unbound.
        if (items == null || items.isEmpty() || i >= items.size() || i < 0) {
            return null;
        }
        return items.get(i);
    }

    public long getItemId(int i) {
        if (items == null || items.isEmpty() || i >= items.size() || i < 0) {
            return -1;
        }
        return ((TransferTask) items.get(i)).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        TransferTask task = null;
        // Inflates and caches the child views only for a new row; a recycled row takes its holder
        // back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.filelist_spin_item_1, null);
            viewHolder = new ViewHolder();
            viewHolder.progressBar = (ProgressBar) convertView
                    .findViewById(R.id.progressBar);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.statusText);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.albumNameText);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iconimage);
            viewHolder.actionIcon = (ImageView) convertView.findViewById(R.id.statusIcon);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Object object = getItem(position);
        if (object != null) {
            task = (TransferTask) object;
            // Rounds the transferred share to a whole percent, e.g. 2 of 3 bytes gives 66.67 + 0.5
            // = 67.17, truncated to 67.
            int progressValue = (int) (task.transferredSize * 100.0 / task.totalSize + 0.5);
            viewHolder.progressBar.setMax(100);
            viewHolder.progressBar.setProgress(progressValue);
            viewHolder.nameText.setText(task.fileName);
            String timeString = task.time;
            // Drops the last three characters, e.g. "12:30:45" becomes "12:30".
            timeString = timeString.substring(0, timeString.length() - 3);
            viewHolder.timeText.setText(timeString);

            // Defaults for the branches below, reapplied on every bind because a recycled row
            // still carries the previous task's visibilities.
            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.iconView.setBackgroundResource(R.drawable.bg_ic_download);
            viewHolder.timeText.setVisibility(View.VISIBLE);
            viewHolder.iconView.setVisibility(View.VISIBLE);

            // Status 0 shows one of two texts chosen by direction, the ic_transfer_fail icon, and
            // hides the time.
            if (task.status == 0) {
                if (task.direction == 0)
                    viewHolder.statusText.setText(R.string.suspan_upload);
                else
                    viewHolder.statusText.setText(R.string.suspan_download);
                viewHolder.iconView.setBackgroundResource(R.drawable.ic_transfer_fail);
                viewHolder.timeText.setVisibility(View.GONE);
                viewHolder.iconView.setVisibility(View.VISIBLE);
            } else if (task.status == 1) {
                if (task.direction == 0)
                    viewHolder.statusText.setText(R.string.failed_upload);
                else
                    viewHolder.statusText.setText(R.string.failed_download);
                viewHolder.timeText.setVisibility(View.VISIBLE);
                viewHolder.iconView.setVisibility(View.GONE);
            } else if (task.status == 2) {
                if (task.direction == 0)
                    viewHolder.statusText.setText(R.string.complished_upload);
                else
                    viewHolder.statusText.setText(R.string.complished_download);
            } else {
                // Any status other than 0, 1 or 2 shows the progress bar instead of the status
                // text and stores that bar in the adapter's progressBar field.
                viewHolder.statusText.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                progressBar = viewHolder.progressBar;
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups; actionIcon is
     * looked up but not used in getView.
     */
    public class ViewHolder {
        public ProgressBar progressBar;
        public TextView statusText;
        public TextView nameText;
        public TextView timeText;
        public ImageView iconView;
        public ImageView actionIcon;
    }
}
