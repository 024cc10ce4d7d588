package adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.PhoneEntry;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * Rows of name, number and a check mark, for lists of address-book contacts (Contact) or of the
 * account's private numbers (PrivatePhoneItemOfMine). The screens keep their selection here:
 * selectedIds maps a position to the contact id (hidden-contacts editor), selectedNamesByPosition
 * a list position (headers counted) to the name (contact picker). Selected rows show the check
 * mark. The row views carry the ids v_layout_search_contact_selectedIcon (tag: Boolean selected),
 * _name and _number (tag: Long contact id).
 */
public class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    public final Context context;
    public List items = new ArrayList();
    public HashMap<Integer, Long> selectedIds = new HashMap<Integer, Long>();
    public HashMap<Integer, String> selectedNamesByPosition = new HashMap<Integer, String>();
    public QuickAlphabeticBar alphabeticBar;

    public ContactListAdapter(Context context) {
        this.context = context;
    }

    public ContactListAdapter(Context context, List items) {
        this(context);
        setContacts(items);
    }

    public ContactListAdapter(Context context, List items, QuickAlphabeticBar alphabeticBar) {
        this(context);
        updateData(items, alphabeticBar);
    }

    /** Shows these items; the selection is kept. */
    public void setContacts(List items) {
        this.items = items == null ? new ArrayList() : items;
        notifyDataSetChanged();
    }

    /** Shows these items and indexes them by first letter on the bar; the selection is cleared. */
    public void updateData(List items, QuickAlphabeticBar alphabeticBar) {
        this.items = items == null ? new ArrayList() : items;
        this.alphabeticBar = alphabeticBar;
        selectedNamesByPosition.clear();
        selectedIds.clear();
        if (alphabeticBar != null) {
            HashMap<String, Integer> index = new HashMap<String, Integer>();
            for (int i = this.items.size() - 1; i >= 0; i--) {
                String name = nameOf(this.items.get(i));
                String letter = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
                if (!Character.isLetter(letter.charAt(0))) {
                    letter = "#";
                }
                index.put(letter, i);
            }
            alphabeticBar.setAlphaIndexer(index);
        }
        notifyDataSetChanged();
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
        Object item = items.get(position);
        return item instanceof Contact ? ((Contact) item).contactId : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = holder.build(context);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Object item = items.get(position);
        holder.contactId = getItemId(position);
        holder.nameText.setText(nameOf(item));
        holder.numberText.setText(numberOf(item));
        holder.numberText.setTag(Long.valueOf(holder.contactId));
        // the picker keys its picks by the list's position, which counts the list's headers
        int listPosition = position + (parent instanceof ListView ? ((ListView) parent).getHeaderViewsCount() : 0);
        boolean selected = selectedIds.containsKey(position) || selectedNamesByPosition.containsKey(listPosition);
        holder.selectedIcon.setTag(Boolean.valueOf(selected));
        holder.selectedIcon.setBackgroundResource(selected
                ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        return convertView;
    }

    private String nameOf(Object item) {
        String name = null;
        if (item instanceof Contact) {
            name = ((Contact) item).getDisplayName(context);
        } else if (item instanceof PrivatePhoneItemOfMine) {
            name = ((PrivatePhoneItemOfMine) item).displayName;
            if (name == null || name.isEmpty()) {
                name = ((PrivatePhoneItemOfMine) item).phoneNumber;
            }
        }
        return name == null ? "" : name;
    }

    private String numberOf(Object item) {
        if (item instanceof Contact) {
            List numbers = ((Contact) item).numbers;
            if ((numbers == null || numbers.isEmpty()) && item instanceof ContactDetails) {
                numbers = ((ContactDetails) item).emails; // the picker's rows keep their one number there
            }
            if (numbers != null && !numbers.isEmpty() && numbers.get(0) instanceof PhoneEntry) {
                return ((PhoneEntry) numbers.get(0)).number;
            }
            String email = ((Contact) item).emailAddress;
            return email == null ? "" : email;
        }
        if (item instanceof PrivatePhoneItemOfMine) {
            String number = ((PrivatePhoneItemOfMine) item).phoneNumber;
            return number == null ? "" : number;
        }
        return "";
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public static class ViewHolder {
        public View rowView;
        public long contactId;
        public ImageView selectedIcon;
        public TextView nameText;
        public TextView numberText;

        View build(Context context) {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    context.getResources().getDisplayMetrics());
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            nameText = new TextView(context);
            nameText.setId(R.id.v_layout_search_contact_name);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            nameText.setTextColor(Color.BLACK);
            numberText = new TextView(context);
            numberText.setId(R.id.v_layout_search_contact_number);
            numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            numberText.setTextColor(Color.GRAY);
            texts.addView(nameText);
            texts.addView(numberText);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            selectedIcon = new ImageView(context);
            selectedIcon.setId(R.id.v_layout_search_contact_selectedIcon);
            row.addView(selectedIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            rowView = row;
            row.setTag(this);
            return row;
        }
    }
}
