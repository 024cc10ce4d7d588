package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.resources.ResourceIds;
import app.util.FriendPhotoLoader;

import ws.cysano.im.R;
import ws.cysano.im.model.friends.Friend;

/**
 * Rows of matched contacts: photo, name and an info button. The info button carries its Friend as
 * tag and goes to the listener given by the screen; the photos load in the background while the
 * screen is shown.
 */
public class SearchContactsResultAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<Friend> items;
    public View.OnClickListener infoListener;
    public FriendPhotoLoader photoLoader;

    public SearchContactsResultAdapter(Context context, ArrayList<Friend> items, View.OnClickListener infoListener) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<Friend>();
        this.infoListener = infoListener;
        this.photoLoader = new FriendPhotoLoader(context, ResourceIds.defaultAvatar);
    }

    public void changeDataAndNotify(ArrayList<Friend> items) {
        this.items = items != null ? items : new ArrayList<Friend>();
        notifyDataSetChanged();
    }

    public void resumePhotoLoader() {
        photoLoader.resume();
    }

    public void pausePhotoLoader() {
        photoLoader.pause();
    }

    public void stopPhotoLoader() {
        photoLoader.release();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_contacts_result_item, parent, false);
        }
        Friend friend = items.get(position);
        ((TextView) convertView.findViewById(R.id.contact_item_name_text)).setText(friend.getName());
        photoLoader.display((ImageView) convertView.findViewById(R.id.contact_item_photo_image), friend.phoId);
        View info = convertView.findViewById(R.id.contact_item_info_button);
        info.setTag(friend);
        info.setOnClickListener(infoListener);
        return convertView;
    }
}
