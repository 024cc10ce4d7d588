package ws.cysano.im.ui.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import ws.cysano.im.R;
import app.db2.ChatGroupMessageTable;
import app.core2.AppSession;
import app.circle.Circle;
import app.circle.CircleList;

public class GroupAdapter extends BaseAdapter {
    Context context;
    private View.OnClickListener onclick;
    private CircleList mCircleList;
    ViewHolder viewHolder;
    private HashMap<Long, Integer> map;

    public GroupAdapter(Context context, CircleList circleList, View.OnClickListener onclick) {
        this.context = context;
        this.mCircleList = circleList;
        this.onclick = onclick;
        map = ChatGroupMessageTable.getUnreadCountsByGroupNumber(context);

    }

    public void setDataAndNotify(CircleList circleList) {
        mCircleList = circleList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCircleList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setMap(HashMap<Long, Integer> map) {
        this.map = map;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.group_listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.head_ImageView = (ImageView) convertView.findViewById(R.id.group_listview_item_imageView);
            viewHolder.name_TextView = (TextView) convertView.findViewById(R.id.group_listview_item_textview);
            viewHolder.msg_frameLayout = (FrameLayout) convertView.findViewById(R.id.group_listview_item_framelayout);
            viewHolder.mes_ImageView = (ImageView) convertView.findViewById(R.id.group_listview_item_message_imageView);
            viewHolder.num_TextView = (TextView) convertView.findViewById(R.id.group_listview_item_messagecount_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mPosition = position;
        Circle circle = mCircleList.get(position);
        viewHolder.msg_frameLayout.setTag(circle.circleId);
        viewHolder.msg_frameLayout.setOnClickListener(onclick);
        viewHolder.name_TextView.setText(circle.name);

        if (map.containsKey(circle.circleId)) {
            int count = map.get(circle.circleId);
            if (count != 0) {
                viewHolder.num_TextView.setVisibility(View.VISIBLE);
                viewHolder.num_TextView.setText(count + "");
            }
        }

        if (circle.circleType == 1 && circle.creatorId != 0 && circle.creatorId != AppSession.getInstance().getMyProfile().userId) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.color_e6f6ff));
        }

        return convertView;
    }

    public static class ViewHolder {
        public int mPosition;
        ImageView head_ImageView;
        TextView name_TextView;
        /**
         * 消息提示符
         * Message hint
         */
        FrameLayout msg_frameLayout;
        ImageView mes_ImageView;
        TextView num_TextView;
    }
}
