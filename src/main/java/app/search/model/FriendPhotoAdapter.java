/*
 * Shows each Friend of a FriendList as a row with a photo and a name. getView inflates a row or
 * reuses one, then FriendPhotoLoader displays the photo by phoId. setFriends swaps the list and
 * notifies the view to redraw.
 */
package app.search.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.circle.FriendList;

import app.util.FriendPhotoLoader;

import ws.cysano.im.model.friends.Friend;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.ViewIds;

public class FriendPhotoAdapter extends BaseAdapter {
    public FriendList friends;
    public FriendPhotoLoader photoLoader;

    public Context context;
    /**
     * The field is overwritten on every getView call and holds only the last row's holder.
     */
    public PhotoHolder holder;

    public FriendPhotoAdapter(Context context, FriendList friends) {
        this.context = context;
        this.friends = friends;
        photoLoader = new FriendPhotoLoader(context, ResourceIds.default_photo);
    }

    public void setFriends(FriendList friends) {
        this.friends = friends;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // friends must be non-null here.
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null and getItemId returns 0 for every position, so callers read friends
        // directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.friend_photo_item, null);
            holder = new PhotoHolder();
            holder.photo = (ImageView) convertView.findViewById(ViewIds.friend_item_photo);
            holder.nameView = (TextView) convertView.findViewById(ViewIds.friend_item_name);
            holder.badge = (ImageView) convertView.findViewById(ViewIds.friend_item_badge);
            convertView.setTag(holder);
        } else {
            holder = (PhotoHolder) convertView.getTag();
        }

        // Items in the FriendList are expected to be Friend objects.
        Friend friend = (Friend) friends.get(position);

        photoLoader.display(holder.photo, friend.phoId);
        holder.nameView.setText(friend.getName());

        return convertView;
    }

    public class PhotoHolder {
        public ImageView badge;
        public ImageView photo;
        public TextView nameView;
    }
}
