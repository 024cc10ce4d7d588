/*
 * Binds a list of GroupChatInfo rows, each showing a photo and a display name, and pauses photo
 * loading while the list flings. getView calls inflateRow to reuse a row or inflate a new one,
 * with its views cached in an ImageRowHolder stored as the row's tag. bindRow then fills that
 * holder from the item at the position. Pause and resume only take effect once this adapter is
 * registered as the list's scroll listener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.circle.groupmsg.GroupChatInfo;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.ViewIds;
import app.util.FriendPhotoLoader;

public class ImageRowAdapter extends BaseAdapter implements OnScrollListener {
    public Context context;
    public FriendPhotoLoader imageLoader;
    /**
     * Holds GroupChatInfo objects and stays null until the first setItems, which is why getCount,
     * getItem and getItemId all check for null first.
     */
    public ArrayList items;
    public LayoutInflater inflater;

    public class ImageRowHolder {
        public TextView titleView;
        public ImageView iconView;
        public TextView detailView;
    }

    public ImageRowAdapter(Context ctx) {
        this.context = ctx;
        imageLoader = new FriendPhotoLoader(ctx, ResourceIds.defaultPhoto);
        inflater = LayoutInflater.from(ctx);
    }

    public void pauseImages() {
        imageLoader.pause();
    }

    public void resumeImages() {
        imageLoader.resume();
    }

    /**
     * Copies the given elements into the adapter's own list instead of keeping the caller's
     * reference, so later edits to the argument do not reach the rows; a null argument throws from
     * addAll.
     */
    public void setItems(ArrayList items) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The position must be inside the list, because getItem returns null for any other position
     * and the item is used straight away.
     */
    public final void bindRow(int position, View row, ImageRowHolder rowHolder) {
        GroupChatInfo item = (GroupChatInfo) getItem(position);
        int imageId = item.contentsId;

        // Without an image id the default picture is shown
        if (imageId == 0) {
            rowHolder.iconView.setImageResource(ResourceIds.defaultPhoto);
        } else {
            imageLoader.display(rowHolder.iconView, imageId);
        }
        rowHolder.titleView.setText(item.getDisplayName(item.groupId, this.context));
        // The detail line is hidden on every row, so only the photo and the name show.
        rowHolder.detailView.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView v, int par2, int par3, int par4) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // SCROLL_STATE_TOUCH_SCROLL matches neither branch, so a finger drag leaves loading as it
        // was; only a fling pauses it and only idle resumes it.
        if (state == OnScrollListener.SCROLL_STATE_IDLE) {
            resumeImages();
        } else if (state == OnScrollListener.SCROLL_STATE_FLING) {
            pauseImages();
        }
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) {
            return null;
        }

        if (position > -1 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        if (items == null) {
            return -1;
        }

        if (position > -1 && position < items.size()) {
            // The id is the position itself, so ids follow the order of the current list rather
            // than the items.
            return position;
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = inflateRow(convertView);
        bindRow(position, row, (ImageRowHolder) row.getTag());
        return row;
    }

    /**
     * A new row gets a fresh holder set as its tag; a recycled row is returned unchanged, since
     * its tag already holds the holder from when it was first inflated.
     */
    public final View inflateRow(View row) {
        if (row == null) {
            ImageRowHolder rowHolder = new ImageRowHolder();

            row = inflater.inflate(LayoutIds.imageRowItem, null);
            rowHolder.titleView = (TextView) row.findViewById(ViewIds.rowTitle);
            rowHolder.iconView = (ImageView) row.findViewById(ViewIds.rowIcon);
            rowHolder.detailView = (TextView) row.findViewById(ViewIds.rowDetail);
            row.setTag(rowHolder);
        } else {
            ImageRowHolder rowHolder = (ImageRowHolder) row.getTag();
        }

        return row;
    }
}
