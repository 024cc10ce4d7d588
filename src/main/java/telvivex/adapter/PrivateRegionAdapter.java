/*
 * List adapter for region choices, backed by a full region list and a search list; searchMode
 * chooses which one getItem and getCount read. setRegions shows the full list along with the
 * recommendCount and allCount used to place section headers. setSearchResults turns on isSearch,
 * so each row shows a single search line. An optional empty view appears only for an empty search
 * in search mode.
 */
package telvivex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.dialog2.ItemAdapter;

import util.Tracer;

import ws.cysano.im.telvivex.bean.CodeBean;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

public class PrivateRegionAdapter extends ItemAdapter {
    public Context context;
    public List<RegionItem> regionList;
    public List<RegionItem> searchList;
    public TextView emptyView;

    public boolean searchMode;
    /**
     * Set by setSearchResults and cleared by setRegions; when true, every row uses the compact
     * search text whatever searchMode is.
     */
    public boolean isSearch;
    /**
     * bindView treats row 0 as the recommend header, rows 1 to recommendCount as recommended
     * entries, then allCount more rows.
     */
    public int recommendCount;
    public int allCount;

    public PrivateRegionAdapter(Context context) {
        super(context, Layouts.item_private_region);
        this.context = context;
        this.regionList = new ArrayList<RegionItem>();
        this.searchList = new ArrayList<RegionItem>();
    }

    @Override
    public ViewHolder createViewHolder(View root) {
        return new RegionViewHolder(root);
    }

    @Override
    public RegionItem getItem(int position) {
        List<RegionItem> regions = searchMode ? searchList : regionList;
        return regions.get(position);
    }

    public boolean isSearching() {
        return searchMode;
    }

    @Override
    public int getCount() {
        List<RegionItem> regions = searchMode ? searchList : regionList;
        return regions.size();
    }

    /**
     * Shows the full list: the recommended entries first, then the remaining ones.
     */
    public void setRegions(List<RegionItem> regionList, int recommandCount, int allCount) {
        // The old list is emptied unless it is the given one, and the given list is kept by reference, not copied.
        if (this.regionList != regionList) {
            this.regionList.clear();
        }
        // Emptied in place, so a list passed earlier to setSearchResults is emptied too.
        searchList.clear();
        this.regionList = regionList;
        this.recommendCount = recommandCount;
        this.allCount = allCount;
        this.searchMode = false;
        isSearch = false;
        updateEmptyView();
        this.notifyDataSetChanged();
    }

    public void clearData() {
        // Empties both lists in place but keeps the mode flags and counts, and does not update the
        // empty view.
        this.regionList.clear();
        this.searchList.clear();
        notifyDataSetChanged();
    }

    public void setSearchResults(List<RegionItem> searchList, boolean searchMode) {
        // The full list is replaced by an empty one and the search list is emptied first, and the
        // given list then backs only the chosen mode. After a search, setRegions must be called to
        // show the full list again.
        regionList = new ArrayList<RegionItem>();
        // The old full list was replaced above without being cleared, whereas the old search list
        // is emptied here in place.
        this.searchList.clear();
        this.searchMode = searchMode;
        // With searchMode false the results become the full list, yet isSearch still makes the
        // rows render in the formatted country style, not as codes.
        if (searchMode) {
            this.searchList = searchList;
        } else {
            this.regionList = searchList;
        }
        this.isSearch = true;
        updateEmptyView();
        this.notifyDataSetChanged();
    }

    /**
     * For search list result empty list,need show empty view
     */
    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
    }

    /**
     * Set visibility for emptyView
     */
    public final void updateEmptyView() {
        if (emptyView != null) {
            if (searchMode) {
                // Example: a search with no matches in search mode shows the view, while an empty
                // full list keeps it hidden.
                if (searchList == null || searchList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    public static class RegionItem {
        public static int TYPE_RECOMMEND = 1;
        public static int TYPE_REGION = 2;
        public static int TYPE_TITLE = 3;
        public CodeBean code;
        public int type;
    }

    public class RegionViewHolder extends ViewHolder {
        public TextView recommendTitle;
        public TextView sectionTitle;
        public RelativeLayout recommendLayout;
        public RelativeLayout codeLayout;
        public TextView codeText;
        public TextView nameText;
        public TextView searchText;

        public RegionViewHolder(View itemView) {
            super(itemView);
            this.recommendTitle = (TextView) itemView.findViewById(Ids.recommend_title);
            this.sectionTitle = (TextView) itemView.findViewById(Ids.section_title);
            this.recommendLayout = (RelativeLayout) itemView.findViewById(Ids.recommend_layout);
            this.codeLayout = (RelativeLayout) itemView.findViewById(Ids.code_layout);
            this.codeText = (TextView) itemView.findViewById(Ids.code_text);
            this.nameText = (TextView) itemView.findViewById(Ids.name_text);
            this.searchText = (TextView) itemView.findViewById(Ids.search_text);
        }

        @Override
        public void bindView(int position, View convertView, ViewGroup parent) {
            try {
                RegionItem regionItem = PrivateRegionAdapter.this.getItem(position);
                CodeBean code = regionItem.code;
                this.recommendTitle.setVisibility(View.GONE);
                this.sectionTitle.setVisibility(View.GONE);
                this.recommendLayout.setVisibility(View.GONE);
                this.codeLayout.setVisibility(View.GONE);
                // Every part is hidden first, so each branch below turns on only what its row
                // needs.
                this.searchText.setVisibility(View.GONE);

                // Search rows: search mode shows the national number, otherwise a string formatted
                // from codeNote, areaCode and pinCode.
                if (isSearch) {
                    this.searchText.setVisibility(View.VISIBLE);
                    if (searchMode) {
                        this.searchText.setText(code.formatNationalNumber());
                    } else {
                        this.searchText.setText(this.searchText.getContext().getString(Strings.Country_qr_code_bar_format, code.codeNote, code.areaCode, code.pinCode));
                    }
                    return;
                }

                // Row 0 holds the recommend header with no code bound; a row 0 of another type
                // falls through and, with a non-negative recommendCount, ends with nothing
                // visible.
                if (position == 0 && RegionItem.TYPE_RECOMMEND == regionItem.type) {
                    this.recommendTitle.setVisibility(View.VISIBLE);
                    this.sectionTitle.setVisibility(View.VISIBLE);
                    this.sectionTitle.setText("");
                    this.recommendLayout.setVisibility(View.VISIBLE);
                    return;
                } else if (1 == position) {
                    this.sectionTitle.setVisibility(View.VISIBLE);
                    if (recommendCount > 0)
                        this.sectionTitle.setText("Recommand");
                    else
                        this.sectionTitle.setText("All");
                    bindCode(code);
                    return;
                }

                // If has recommend Country
                if (recommendCount > 1 && position > 1 && position <= recommendCount) {
                    bindCode(code);
                }

                // Recommended rows fail this test, so they are never bound twice.
                if (position > recommendCount && position <= allCount + recommendCount) {
                    if (position == recommendCount + 1) {
                        this.sectionTitle.setVisibility(View.VISIBLE);
                        this.sectionTitle.setText("All");
                    }
                    bindCode(code);
                    return;
                }
            } catch (Exception e) {
                Tracer.info("PrivateSelectRegionAdapter", e.toString());
            }
        }

        public final void bindCode(CodeBean code) {
            // Shows the area code in the code field and the pin code in the name field.
            this.codeLayout.setVisibility(View.VISIBLE);
            this.codeText.setText(String.valueOf(code.areaCode));
            this.nameText.setText(code.pinCode);
        }
    }
}
