/*
 * Feeds a list view with friend rows showing a name, a photo and a badge. setFriends replaces the
 * friend list and the set of badge ids, converting the Long ids to strings, then notifies the
 * view. getView recycles rows through a holder stored in the view tag and binds each one. As the
 * scroll listener, the adapter pauses photo loading while the list flings and resumes it when
 * idle.
 */
package app.friendlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.circle.FriendList;

import app.iap.ProductEntry;

import app.db2.PurchaseTable;

import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import app.util.FriendPhotoLoader;
import app.util.StringHelper;

import ws.cysano.im.model.friends.Friend;

public class FriendListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    public FriendList items;
    public LayoutInflater inflater;
    public Context context;
    public FriendPhotoLoader imageLoader;
    /**
     * Holds the string forms of the ids passed to setFriends, which bindRow compares against a
     * stored purchase's price field. It stays null until setFriends runs, so rows must not be
     * bound before that.
     */
    public List friendIds;

    public FriendListAdapter(Context ctx) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        imageLoader = new FriendPhotoLoader(ctx, ResourceIds.defaultFriendPhoto);
    }

    public final View obtainRowView(View convertView) {
        if (convertView == null) {
            FriendViewHolder holder = new FriendViewHolder();
            // The row is inflated with a null parent, so layout params declared on the row's root
            // element are not applied.
            final View rowView = inflater.inflate(ResourceIdsGroupG.friendListItem, null);
            holder.nameView = rowView.findViewById(ResourceIds2.friendName);
            holder.iconView = rowView.findViewById(ResourceIds2.friendPhoto);
            holder.badgeView = rowView.findViewById(ResourceIds2.friendBadge);
            // The holder is kept in the tag so recycled rows skip the findViewById lookups.
            rowView.setTag(holder);
            return rowView;
        } else {
            FriendViewHolder holder = (FriendViewHolder) convertView.getTag();
            return convertView;
        }
    }

    public final void bindRow(int position, View convertView, FriendViewHolder holder) {
        Friend row = (Friend) getItem(position);
        final long photoId = row.phoId;
        // A photo id of 0 shows the default picture directly; any other id is handed to
        // FriendPhotoLoader.
        if (photoId == 0) {
            holder.iconView.setImageResource(ResourceIds.defaultFriendPhoto);
        } else {
            imageLoader.display(holder.iconView, photoId);
        }
        holder.nameView.setText(row.getName());
        // set badge
        ProductEntry entry = PurchaseTable.queryReceiptByUserAndProduct(context, "" + row.userId, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
        if (entry != null && !StringHelper.isEmpty(entry.price)) {
            if (friendIds.contains(entry.price) || entry.type == 96125487 || entry.type == 7) {
                holder.badgeView.setVisibility(View.VISIBLE);
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }
    }

    public void pauseImages() {
        this.imageLoader.pause();
    }

    public void resumeImages() {
        this.imageLoader.resume();
    }

    public void setFriends(FriendList friendList, List vipIds) {
        if (this.friendIds == null) {
            this.friendIds = new ArrayList<String>();
        }
        if (this.items == null) {
            this.items = new FriendList();
        }
        this.items.clear();
        this.friendIds.clear();

        List<String> ids = new ArrayList<>();
        // vipIds must hold Long values. Each becomes its decimal string, so 42L becomes "42", to
        // match the string compared in bindRow.
        for (Long id : (List<Long>) vipIds) {
            ids.add("" + id);
        }
        this.friendIds.addAll(ids);

        this.items.addAll(friendList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null rather than throwing, and getItemId likewise returns -1
        // for them.
        return items == null ? null
                : (position > -1 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return items == null ? -1 : (position > -1 && position < items.size()) ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = obtainRowView(convertView);
        bindRow(position, rowView, (FriendViewHolder) rowView.getTag());
        return rowView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling leaves the loader in whatever state it had; only a fling pauses it and
        // only idle resumes it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            resumeImages();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            pauseImages();
        }
    }

    public class FriendViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public TextView badgeView;
    }
}
