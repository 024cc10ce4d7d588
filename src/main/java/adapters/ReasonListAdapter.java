/*
 * Lists PhoneEntry items with a label line worked out from labelType and the number below it.
 * getView reuses a holder per row, and getReasonText maps numeric type codes to localized label
 * strings. Codes not in its switch give null, which leaves the title empty.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.contact.PhoneEntry;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class ReasonListAdapter extends BaseAdapter {
    public List items;
    public LayoutInflater inflater;
    public Context context;

    public ReasonListAdapter(List items, Context context) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list reports 0 rows, and getItem returns null in that case.
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items != null)
            return items.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReasonHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.phoneEntryItem, null);
            holder = new ReasonHolder();
            holder.title = (TextView) convertView.findViewById(ViewIds.entryTitle);
            holder.subtitle = (TextView) convertView.findViewById(ViewIds.entrySubtitle);
            convertView.setTag(holder);
        } else {
            holder = (ReasonHolder) convertView.getTag();
        }
        // Each element must be a PhoneEntry; the title comes from its labelType and the subtitle
        // from its number.
        holder.title.setText(getReasonText(((PhoneEntry) items.get(position)).labelType));
        holder.subtitle.setText(((PhoneEntry) items.get(position)).number);
        return convertView;
    }

    /**
     * Handles codes 1 to 10, 14 and 19, each mapped to one label string; for example, 3 gives
     * mobileLabel and 14 gives mainLabel. Any other code returns null.
     */
    public final String getReasonText(int type) {
        Resources res = context.getResources();
        String str = null;
        switch (type) {
            case 1:
                str = res.getString(StringIds.homeFaxLabel);
                break;
            case 2:
                str = res.getString(StringIds.workFaxLabel);
                break;
            case 3:
                str = res.getString(StringIds.mobileLabel);
                break;
            case 4:
                str = res.getString(StringIds.workLabel);
                break;
            case 5:
                str = res.getString(StringIds.faxLabel);
                break;
            case 6:
                str = res.getString(StringIds.mmsLabel);
                break;
            case 7:
                str = res.getString(StringIds.homeLabel);
                break;
            case 8:
                str = res.getString(StringIds.carLabel);
                break;
            case 9:
                str = res.getString(StringIds.pagerLabel);
                break;
            case 10:
                str = res.getString(StringIds.otherLabel);
                break;
            case 14:
                str = res.getString(StringIds.mainLabel);
                break;
            case 19:
                str = res.getString(StringIds.emailLabel);
                break;

            default:
                break;
        }
        return str;
    }

    public class ReasonHolder {
        public TextView title;
        public TextView subtitle;
    }

}
