/*
 * Shows the same two-mode code list for a picker, with a text filter over the search-mode rows.
 * setCheckedItems fills searchItems from a code-to-checked map and records that list as
 * filteredItems, the base that CodeFilter searches. Each published result replaces searchItems, so
 * getItem and getCount then follow the filtered rows. publishResults also shows or hides the empty
 * layout, hint text and clear icon passed to the constructor, and toggleSelection keeps a single
 * code checked while letting a second tap clear it.
 */
package app.phone.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.dialog2.ItemAdapter;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import util.Tracer;
import ws.cysano.im.telvivex.bean.CodeBean;

public class SearchableCodeAdapter extends ItemAdapter implements Filterable {
    public CodeFilter filter;
    public List<CodeBean> allItems;
    public List<CodeBean> searchItems;
    /**
     * Base list for filtering, which filter results never change. It stays null until
     * setCheckedItems runs, which must precede any filtering.
     */
    public List<CodeBean> filteredItems;
    public boolean searchMode;
    public CodeBean selectedCode;
    public LinkedHashMap<CodeBean, Boolean> checkedItems;
    /**
     * The hint, the clear icon and the empty layout below belong to the screen, and only
     * publishResults changes their visibility.
     */
    public TextView tipView;
    public ImageView clearIcon;
    public RelativeLayout emptyLayout;

    public SearchableCodeAdapter(Context context, TextView tipView, ImageView clearIcon, RelativeLayout emptyLayout) {
        super(context, LayoutIds.searchCodeItem);
        this.tipView = tipView;
        this.clearIcon = clearIcon;
        this.emptyLayout = emptyLayout;
        this.allItems = new ArrayList<>();
        this.searchItems = new ArrayList<>();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new SearchCodeViewHolder(view);
    }

    @Override
    public int getCount() {
        List<CodeBean> items = searchMode ? searchItems : allItems;
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // Created on the first request and reused afterwards.
        if (this.filter == null) {
            this.filter = new CodeFilter();
        }
        return filter;
    }

    @Override
    public CodeBean getItem(int position) {
        return searchMode ? searchItems.get(position) : allItems.get(position);
    }

    public CodeBean getSelectedCode() {
        return selectedCode;
    }

    public void setSearchMode(boolean isSearch) {
        searchMode = isSearch;
    }

    public boolean isSearchModeActive() {
        return searchMode;
    }

    /**
     * At this point searchItems and filteredItems are the same list object. publishResults later
     * points searchItems at a new list, leaving filteredItems as the full base.
     */
    public void setCheckedItems(LinkedHashMap<CodeBean, Boolean> items) {
        checkedItems = items;
        searchMode = true;
        searchItems.clear();
        searchItems.addAll(items.keySet());
        filteredItems = searchItems;
        notifyDataSetChanged();
    }

    /**
     * Positions refer to the currently filtered rows. The old selection is always unchecked first:
     * tapping it again clears selectedCode, while tapping another code checks that one instead.
     * For example, select B, then tap B again, and B ends up false with nothing selected.
     */
    public void toggleSelection(int position) {
        if (selectedCode != null) {
            checkedItems.put(selectedCode, false);
        }
        if (selectedCode != null && selectedCode.equals(getItem(position))) {
            selectedCode = null;
        } else {
            selectedCode = getItem(position);
            checkedItems.put(selectedCode, true);
        }
        notifyDataSetChanged();
    }

    public class CodeFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<CodeBean> tmpList = new ArrayList<>();
            if (TextUtils.isEmpty(constraint)) {
                tmpList = filteredItems;
            } else {
                for (CodeBean code : filteredItems) {
                    if (code != null && code.phoneNumber.contains(constraint)) {
                        tmpList.add(code);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = tmpList;
            filterResults.count = tmpList.size();
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            searchItems = (List<CodeBean>) results.values;
            if (results.count > 0) {
                SearchableCodeAdapter.this.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                tipView.setVisibility(View.VISIBLE);
                clearIcon.setVisibility(View.VISIBLE);
            } else {
                SearchableCodeAdapter.this.notifyDataSetInvalidated();
                if (filteredItems == null || !filteredItems.isEmpty() || !TextUtils.isEmpty(constraint)) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                tipView.setVisibility(View.GONE);
                clearIcon.setVisibility(View.GONE);
            }
        }
    }

    public class SearchCodeViewHolder extends ViewHolder {
        public TextView nameView;
        public TextView codeView;
        public RelativeLayout container;
        public ToggleButton checkBox;
        public ImageView arrowIcon;

        public SearchCodeViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(ViewIds.codeTitle);
            codeView = (TextView) view.findViewById(ViewIds.codeNumber);
            container = (RelativeLayout) view.findViewById(ViewIds.codeContainer);
            checkBox = (ToggleButton) view.findViewById(ViewIds.codeToggle);
            arrowIcon = (ImageView) view.findViewById(ViewIds.codeArrow);
        }

        @Override
        public void bindView(int position, View convertView, ViewGroup parent) {
            try {
                CodeBean bean = getItem(position);
                if (searchMode) {
                    if (bean.codeSent) {
                        arrowIcon.setVisibility(View.GONE);
                        checkBox.setVisibility(bean.isInternational() ? View.INVISIBLE : View.VISIBLE);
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
                } else {
                    if (bean.codeSent) {
                        container.setVisibility(View.VISIBLE);
                        arrowIcon.setVisibility(View.VISIBLE);
                        checkBox.setVisibility(View.GONE);
                        nameView.setVisibility(View.GONE);
                        codeView.setText(bean.maskedNumber());
                    } else {
                        nameView.setText(nameView.getContext().getString(StringIds.codeFormat, bean.codeNote, bean.areaCode, bean.pinCode));
                        nameView.setVisibility(View.VISIBLE);
                        container.setVisibility(View.GONE);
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
