/*
 * Feeds a list view with a mixed list of ChooseBean entries, each wrapping either a Circle or a
 * Friend as flagged by isCircle. getView inflates or recycles a row and caches its child views in
 * a ViewHolder. fillData then binds the entry, looking at the entries before and after it to
 * decide where section headers and dividers go. The header logic expects all circle entries to
 * come before all friend entries.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.R;
import ws.cysano.im.model.contacts.ChooseBean;
import app.circle.Circle;
import ws.cysano.im.model.friends.Friend;
import app.util.FriendPhotoLoader;

public class ChooseBeanAdapter extends BaseAdapter {
    /**
     * Public and replaceable through setDataList; getCount and getItem treat null as an empty
     * list, but fillData indexes it directly.
     */
    public List<ChooseBean> dataList;
    private Context context;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Built with the friend drawable resource and used only for friend rows, while circle rows set
     * a fixed drawable.
     */
    private FriendPhotoLoader friendPhotoLoader;

    public ChooseBeanAdapter(List<ChooseBean> datas, Context ctx) {
        dataList = datas;
        context = ctx;
        friendPhotoLoader = new FriendPhotoLoader(context, R.drawable.friend);
    }

    public ChooseBeanAdapter(List<ChooseBean> datas, Context ctx,
                             CompoundButton.OnCheckedChangeListener listener) {
        this.dataList = datas;
        context = ctx;
        checkedChangeListener = listener;
        friendPhotoLoader = new FriendPhotoLoader(context, R.drawable.friend);
    }

    /**
     * Only swaps the reference and notifies nobody, so the caller has to call notifyDataSetChanged
     * for the rows to redraw.
     */
    public void setDataList(List<ChooseBean> datas) {
        this.dataList = datas;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList != null ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the entry when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        // A new row is inflated with no parent and its children are looked up once; a recycled row
        // reuses the holder kept in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.messages_choose_item, null);
            viewHolder.topView = (RelativeLayout) convertView
                    .findViewById(R.id.messages_choose_item_top_relative);
            viewHolder.topTextView = (TextView) convertView
                    .findViewById(R.id.messages_choose_item_top_textView);
            viewHolder.headImageView = (ImageView) convertView
                    .findViewById(R.id.messages_choose_item_imageView);

            viewHolder.lineImageView = (ImageView) convertView
                    .findViewById(R.id.messages_choose_line_imageview);
            viewHolder.nameTextView = (TextView) convertView
                    .findViewById(R.id.messages_choose_item_name_textview);
            viewHolder.countTextView = (TextView) convertView
                    .findViewById(R.id.messages_choose_item_id_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        fillData(position, viewHolder);

        return convertView;
    }

    private void fillData(int i, ViewHolder viewHolder) {
        // Neighbours tell a row where a section starts or ends; preCb is null only for the first
        // row and nextCb only for the last.
        ChooseBean preCb = i - 1 >= 0 ? dataList.get(i - 1) : null;
        ChooseBean nextCb = i + 1 < getCount() ? dataList.get(i + 1) : null;
        ChooseBean currentCb = dataList.get(i);
        // Each branch sets every visibility it uses because a recycled row may still show another
        // kind of entry. Example for [circle, circle, friend, friend]: row 0 shows the circle
        // header, row 1 hides its divider since a friend follows, row 2 shows the friends header
        // with no divider, row 3 shows a divider and no header.
        if (currentCb.isCircle) {
            // The cast relies on bean holding a Circle whenever isCircle is true, and a Friend
            // otherwise.
            Circle circle = (Circle) currentCb.bean;
            if (i == 0) {
                viewHolder.topView.setVisibility(View.VISIBLE);
                viewHolder.topTextView.setText(R.string.friends_circletitle);
            } else {
                viewHolder.topView.setVisibility(View.GONE);
            }
            // The last circle before the friends section hides its divider
            if (nextCb != null && nextCb.isCircle == false) {
                viewHolder.lineImageView.setVisibility(View.GONE);
            } else {
                viewHolder.lineImageView.setVisibility(View.VISIBLE);
            }
            viewHolder.headImageView
                    .setImageResource(R.drawable.friend_circle);
            // Only circle rows show the count view; its text is not set here.
            viewHolder.countTextView.setVisibility(View.VISIBLE);
            viewHolder.nameTextView.setText(circle.name);
        } else {
            Friend friend = (Friend) currentCb.bean;
            // preCb is read only when i is above 0, so the null neighbour of the first row is
            // never dereferenced.
            if (i == 0 || preCb.isCircle) {
                viewHolder.topView.setVisibility(View.VISIBLE);
                viewHolder.topTextView.setText(R.string.friends_text);
                viewHolder.lineImageView.setVisibility(View.GONE);
            } else {
                viewHolder.topView.setVisibility(View.GONE);
                viewHolder.lineImageView.setVisibility(View.VISIBLE);
            }

            // The loader is asked for the friend's photo by phoId, while circle rows above set
            // their image directly.
            friendPhotoLoader.display(viewHolder.headImageView, friend.phoId);
            viewHolder.countTextView.setVisibility(View.GONE);
            viewHolder.nameTextView.setText(friend.getName());
        }
    }

    class ViewHolder {
        RelativeLayout topView;
        TextView topTextView;
        ImageView headImageView;
        ImageView lineImageView;
        TextView nameTextView;
        TextView countTextView;
    }
}
