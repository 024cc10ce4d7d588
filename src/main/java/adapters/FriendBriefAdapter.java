package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.util.FriendPhotoLoader;

import ws.cysano.im.model.friends.Friend;

/**
 * Lists friends in brief rows with name, kID and avatar, and recycles rows through a ViewHolder
 * kept in each view's tag.
 */
public class FriendBriefAdapter extends BaseAdapter {

    /**
     * Raw list of Friend objects. It may be null, in which case the adapter reports no rows.
     */
    public ArrayList friends;
    public Context context;
    public FriendPhotoLoader avatarLoader;

    public FriendBriefAdapter(ArrayList friends, Context context) {
        this.friends = friends;
        this.context = context;
        // One loader serves every row. Its resource argument is the brief default avatar.
        avatarLoader = new FriendPhotoLoader(context, ResourceIds.briefDefaultAvatar);
    }

    @Override
    public int getCount() {
        if (friends == null) {
            return 0;
        }
        return friends.size();
    }

    /**
     * Items are not exposed through the adapter: every position returns null here and id 0 below.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Friend friend = (Friend) friends.get(position);
        // A new row is inflated and its subviews looked up once, and the holder is stored in the
        // tag. A recycled row reuses the holder from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.friendBriefItem, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(ResourceIds2.briefAvatar);
            holder.nameView = (TextView) convertView.findViewById(ResourceIds2.briefName);
            holder.idView = (TextView) convertView.findViewById(ResourceIds2.briefId);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (friend != null) {
            holder.nameView.setText(friend.getName());
            // Concatenating with "" shows kID as its decimal text, so kID 42 displays as "42".
            holder.idView.setText("" + friend.kID);
            // The avatar is loaded by phoId into the recycled ImageView through the shared loader.
            avatarLoader.display(holder.avatar, friend.phoId);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView nameView;
        public TextView idView;
        public ImageView avatar;

    }

}
