package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.contact.PhoneEntry;
import resources.LayoutIds;
import app.resources.ResourceIds3;
import resources.ViewIds;

import java.util.List;

/**
 * Binds PhoneEntry items to rows showing the phone type label and the number.
 */
public class LabelListAdapter extends BaseAdapter {
    public LayoutInflater inflater = null;
    public List items;
    public Context context;

    public LabelListAdapter(List items, Context context) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        LabelHolder holder = null;
        // Rows are inflated once and reused; the holder in the tag saves repeated findViewById
        // lookups.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.label_item, null);

            holder = new LabelHolder();
            holder.label = (TextView) convertView.findViewById(ViewIds.label_name);
            holder.value = (TextView) convertView.findViewById(ViewIds.label_value);

            convertView.setTag(holder);
        } else {
            holder = (LabelHolder) convertView.getTag();
        }

        // Every element must be a PhoneEntry or this cast throws.
        holder.label.setText(getLabel(((PhoneEntry)items.get(position)).labelType));
        holder.value.setText(((PhoneEntry)items.get(position)).number);

        return convertView;
    }

    /**
     * Maps a labelType code to its localized name. Codes not listed return null, so the row gets
     * no label text. Case order has no effect, so 19 may come before 14.
     */
    public final String getLabel(int labelType) {

        switch (labelType) {
            case 1:
                return context.getResources().getString(ResourceIds3.phone_type_home);
            case 2:
                return context.getResources().getString(ResourceIds3.phone_type_mobile);
            case 3:
                return context.getResources().getString(ResourceIds3.phone_type_work);
            case 4:
                return context.getResources().getString(ResourceIds3.phone_type_fax_work);
            case 5:
                return context.getResources().getString(ResourceIds3.phone_type_fax_home);
            case 6:
                return context.getResources().getString(ResourceIds3.phone_type_pager);
            case 7:
                return context.getResources().getString(ResourceIds3.phone_type_other);
            case 8:
                return context.getResources().getString(ResourceIds3.phone_type_callback);
            case 9:
                return context.getResources().getString(ResourceIds3.phone_type_car);
            case 10:
                return context.getResources().getString(ResourceIds3.phone_type_company_main);
            case 19:
                return context.getResources().getString(ResourceIds3.phone_type_assistant);
            case 14:
                return context.getResources().getString(ResourceIds3.phone_type_radio);
            default:
                return null;
        }
    }

    public class LabelHolder {
        public TextView label;
        public TextView value;
    }
}
