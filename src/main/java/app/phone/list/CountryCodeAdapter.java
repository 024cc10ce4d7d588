/*
 * Builds a filtered list of country entries for a list dialog. loadCountries reads country names
 * from a string array resource and keeps only the indices whose
 * PrivateMultiCountryListActivity.ENABLED flag is set, producing a label list and a matching
 * flag-drawable list. The constructor loads both lists at once. CountryViewHolder.bindView pairs
 * labels.get(position) with flags.get(position), so the two lists must keep the same order and
 * length.
 */
package app.phone.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog2.ItemAdapter;
import app.resources.ArrayIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import java.util.ArrayList;

import ws.cysano.im.ui.telvivex.PrivateMultiCountryListActivity;

public class CountryCodeAdapter extends ItemAdapter {
    public ArrayList labels;
    public ArrayList flags;
    public Context context2;
    public String[] countryNames = null;

    public CountryCodeAdapter(Context context) {
        super(context, ResourceIdsGroupG.resourceIdJ7);
        this.context2 = context;
        loadCountries();
    }

    public void loadCountries() {
        // A reload reuses the label list by clearing it, while flags is replaced with a new list
        // further down.
        if(this.labels == null) {
            this.labels = new ArrayList();
        }
        else {
            this.labels.clear();
        }

        final String[] countryNames = context2.getResources().getStringArray(ArrayIds.resourceIdZ);

        // ENABLED and CODES are indexed by the same position as the name array, so each needs at
        // least as many entries. For an enabled name at index i whose code is 44, the label
        // becomes the name followed by "(+44)".
        for(int countryIndex = 0; countryIndex < countryNames.length; countryIndex++) {
            if(PrivateMultiCountryListActivity.ENABLED[countryIndex] == false) {
                continue;
            }

            this.labels.add(countryNames[countryIndex] +"(+"+PrivateMultiCountryListActivity.CODES[countryIndex]+")");
        }

        this.flags = new ArrayList();
        int countryIndex = 0;

        // Walks ICONS with its own counter and applies the same ENABLED filter, so flag k lines up
        // with label k.
        for (int countryIcon : PrivateMultiCountryListActivity.ICONS) {
            if(PrivateMultiCountryListActivity.ENABLED[countryIndex++]) {
                this.flags.add(context2.getResources().getDrawable(countryIcon));
            }
        }
    }

    @Override
    public String getItem(int position) {
        return (String)labels.get(position);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new CountryViewHolder(view);
    }

    public class CountryViewHolder extends ViewHolder {
        public ImageView flagView;
        public TextView nameView;

        public CountryViewHolder(View view) {
            super(view);
            nameView = (TextView)view.findViewById(ResourceIds2.resourceIdLowerQM);
            flagView = (ImageView)view.findViewById(ResourceIds2.resourceIdLowerHD);
        }

        @Override
        public void bindView(int position, View view, ViewGroup parent) {
            nameView.setText(CountryCodeAdapter.this.getItem(position));
            flagView.setImageDrawable((Drawable)flags.get(position));
        }
    }
}
