/*
 * Lists codes in two modes for a code picker. In normal mode the rows come from allItems, set by
 * setAllItems. setCheckedItems switches to search mode, where the rows are the keys of a
 * code-to-checked map in insertion order and each row shows a toggle. selectItem keeps a single
 * code checked in that shared map and remembers it as selectedCode, and the holder's bindView
 * picks each row's layout from the mode and from whether the code was sent.
 */
package app.phone.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.dialog2.ItemAdapter;
import app.resources.ColorRes;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import util.Tracer;
import ws.cysano.im.telvivex.bean.CodeBean;

public class CodeListAdapter extends ItemAdapter {
    public List<CodeBean> allItems;
    public List<CodeBean> searchItems;
    public boolean searchMode;
    public CodeBean selectedCode;
    /**
     * This map is shared with the caller, so checks made here are visible there. selectItem and
     * search-mode binding both read it, so setCheckedItems must be called before them.
     */
    public LinkedHashMap<CodeBean, Boolean> checkedItems;
    public Context context5;

    public CodeListAdapter(Context context) {
        super(context, LayoutIds.codeListItem);
        context5 = context;
        allItems = new ArrayList<>();
        searchItems = new ArrayList<>();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new CodeViewHolder(view);
    }

    @Override
    public CodeBean getItem(int position) {
        // getItem and getCount both read the list of the current mode, so a position always refers
        // to the rows on screen.
        List<CodeBean> items = searchMode ? searchItems : allItems;
        return items.get(position);
    }

    public CodeBean getSelectedCode() {
        return selectedCode;
    }

    public boolean isSearchModeActive() {
        return searchMode;
    }

    /**
     * Empties both lists; the search flag and the selection are reset only when a checked map has
     * already been set.
     */
    public void resetItems() {
        allItems.clear();
        searchItems.clear();
        if (checkedItems != null) {
            checkedItems.clear();
            searchMode = false;
            if (selectedCode != null) {
                selectedCode = null;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        List<CodeBean> items = searchMode ? searchItems : allItems;
        return items.size();
    }

    /**
     * The old list is cleared in place before the reference is swapped, so a list handed in
     * earlier is also emptied for any other holder of it. The new list is kept by reference rather
     * than copied, and search mode is switched off.
     */
    public void setAllItems(List<CodeBean> items) {
        if (allItems != items) {
            allItems.clear();
        }
        allItems = items;
        searchMode = false;
        notifyDataSetChanged();
    }

    /**
     * Only flips the flag; the caller must call notifyDataSetChanged for the rows to change.
     */
    public void setSearchMode(boolean isSearch) {
        searchMode = isSearch;
    }

    /**
     * The map's keys are copied into searchItems in insertion order; for example, {A=false,
     * B=true} shows A then B, with B toggled on.
     */
    public void setCheckedItems(LinkedHashMap<CodeBean, Boolean> items) {
        checkedItems = items;
        searchMode = true;
        searchItems.clear();
        searchItems.addAll(items.keySet());
        notifyDataSetChanged();
    }

    /**
     * Unchecks the previous code before checking the one at this position, so repeated calls leave
     * only the latest selection checked. Selecting the same row twice keeps it checked.
     */
    public void selectItem(int position) {
        if (selectedCode != null) {
            checkedItems.put(selectedCode, false);
        }
        selectedCode = getItem(position);
        checkedItems.put(selectedCode, true);
        notifyDataSetChanged();
    }

    public class CodeViewHolder extends ViewHolder {
        public TextView nameView;
        public TextView codeView;
        public RelativeLayout container;
        public ToggleButton checkBox;
        public ImageView arrowIcon;
        public TextView cityView;
        public ImageView flagIcon;

        public CodeViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(ViewIds.codeTitle);
            codeView = (TextView) view.findViewById(ViewIds.codeNumber);
            container = (RelativeLayout) view.findViewById(ViewIds.codeContainer);
            checkBox = (ToggleButton) view.findViewById(ViewIds.codeToggle);
            arrowIcon = (ImageView) view.findViewById(ViewIds.codeArrow);
            cityView = (TextView) view.findViewById(ViewIds.codeCity);
            flagIcon = (ImageView) view.findViewById(ViewIds.codeFlag);
        }

        @Override
        public void bindView(int position, View convertView, ViewGroup parent) {
            try {
                CodeBean bean = getItem(position);
                convertView.setBackgroundResource(ColorRes.itemBackground);
                if (searchMode) {
                    if (bean.codeSent) {
                        arrowIcon.setVisibility(View.VISIBLE);
                        checkBox.setVisibility(bean.isInternational() ? View.INVISIBLE : View.GONE);
                    } else {
                        arrowIcon.setVisibility(View.GONE);
                        checkBox.setVisibility(View.VISIBLE);
                    }
                    nameView.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);
                    if (checkedItems.containsKey(bean) && checkedItems.get(bean)) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    codeView.setText(bean.isInternational() ? bean.getInternationalNumber() : bean.formatNationalNumber());
                    cityView.setVisibility(bean.isInternational() ? View.GONE : View.VISIBLE);
                    cityView.setText(bean.cityName);
                    flagIcon.setVisibility(View.VISIBLE);
                } else {
                    flagIcon.setVisibility(View.GONE);
                    if (bean.codeSent) {
                        container.setVisibility(View.VISIBLE);
                        arrowIcon.setVisibility(View.VISIBLE);
                        checkBox.setVisibility(View.GONE);
                        nameView.setVisibility(View.GONE);
                        cityView.setVisibility(View.GONE);
                        codeView.setText(bean.maskedNumber());
                    } else {
                        nameView.setText(nameView.getContext().getString(StringIds.codeFormat, bean.codeNote, bean.areaCode, bean.pinCode));
                        nameView.setVisibility(View.VISIBLE);
                        container.setVisibility(View.GONE);
                        cityView.setVisibility(View.GONE);
                    }
                }
                if (bean.isInternational()) {
                    checkBox.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Tracer.info("PrivateSelectCodeAdapter", e.toString());
            }
        }
    }
}
