package app.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog2.ItemAdapter;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.util.FriendPhotoLoader;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.DetailImageView;

/**
 * Shows friends; a click delivers the Friend as the tag of the container view.
 */
public class FriendListAdapter extends ItemAdapter {
    public Context context11;
    public ArrayList items; // Friend[]
    public FriendPhotoLoader photoLoader;
    public View.OnClickListener clickListener;

    public FriendListAdapter(Context context, View.OnClickListener listener) {
        super(context, LayoutIds.friendListItem);
        this.context11 = context;
        this.items = new ArrayList();
        this.photoLoader = new FriendPhotoLoader(context, ResourceIds.placeholderIcon);
        this.clickListener = listener;
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new FriendViewHolder(view);
    }

    @Override
    public Friend getItem(int position) {
        return (Friend) this.items.get(position);
    }

    /**
     * A null or empty list just clears the items; the list is copied rather than kept.
     */
    public void setItems(ArrayList data) {
        if (this.items.size() > 0) {
            this.items.clear();
        }

        if (data != null && data.size() > 0) {
            this.items.addAll(data);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    public class FriendViewHolder extends ViewHolder {
        public TextView nameView;
        public DetailImageView photoView;
        public ImageView avatarView;
        public RelativeLayout container;

        public FriendViewHolder(View view) {
            super(view);
            this.avatarView = (ImageView) view.findViewById(ResourceIds2.friendAvatarId);
            this.nameView = (TextView) view.findViewById(ResourceIds2.friendNameId);
            this.photoView = (DetailImageView) view.findViewById(ResourceIds2.friendPhotoId);
            this.container = (RelativeLayout) view.findViewById(ResourceIds2.friendContainerId);
        }

        @Override
        public void bindView(int position, View convertView, ViewGroup parent) {
            Friend item = FriendListAdapter.this.getItem(position);
            // The last row hides avatarView, and every other row shows it again because rows are
            // reused.
            if (position == FriendListAdapter.this.items.size() - 1) {
                this.avatarView.setVisibility(View.GONE);
            } else {
                this.avatarView.setVisibility(View.VISIBLE);
            }

            this.nameView.setText(item.getName());
            FriendListAdapter.this.photoLoader.display(this.photoView, item.phoId);

            // With no listener the container keeps any tag and handler from its earlier binding.
            if (FriendListAdapter.this.clickListener != null) {
                this.container.setTag(item);
                this.container.setOnClickListener(FriendListAdapter.this.clickListener);
            }
        }
    }
}
