package inviteguide;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.contact.Contact;
import ws.cysano.im.model.friends.Friend;

/**
 * The guide's list of people invited and not answered yet: one row per entry with the name and
 * the number or id it was sent to. Entries are friends (Friend) or address-book contacts
 * (Contact); anything else shows as its text.
 */
public class GuideInviteAdapter extends BaseAdapter {

    public final ArrayList list;
    public final Context context;

    public GuideInviteAdapter(ArrayList list, Context context) {
        this.list = list == null ? new ArrayList() : list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView[] texts;
        if (convertView == null) {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    context.getResources().getDisplayMetrics());
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            TextView name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setTextColor(Color.BLACK);
            TextView detail = new TextView(context);
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            detail.setTextColor(Color.GRAY);
            row.addView(name);
            row.addView(detail);
            texts = new TextView[]{name, detail};
            row.setTag(texts);
            convertView = row;
        } else {
            texts = (TextView[]) convertView.getTag();
        }
        Object item = list.get(position);
        String name;
        String detail;
        if (item instanceof Friend) {
            Friend friend = (Friend) item;
            name = friend.getName();
            detail = friend.number != null && !friend.number.isEmpty() ? friend.number : String.valueOf(friend.kID);
        } else if (item instanceof Contact) {
            Contact contact = (Contact) item;
            name = contact.getDisplayName(context);
            detail = contact.emailAddress;
        } else {
            name = String.valueOf(item);
            detail = null;
        }
        texts[0].setText(name == null ? "" : name);
        texts[1].setText(detail == null ? "" : detail);
        texts[1].setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
