/*
 * Feeds address suggestions to a filterable list widget. Each filter query runs a geocoder lookup,
 * and its result list replaces results. The adapter then shows each Address by its feature name.
 */
package app.geocode;

import android.content.Context;
import android.location.Address;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class AddressAdapter extends ArrayAdapter implements Filterable {
    /**
     * Null until the first filter result is published; getCount and getItem read it directly.
     */
    public ArrayList results;
    public Context context;
    public int resourceId;
    public GeocodeSearcher searcher = null;

    public AddressAdapter(Context context, int resId) {
        super(context, resId);
        this.context = context;
        this.resourceId = resId;
        searcher = new GeocodeSearcher();
    }

    @Override
    public String getItem(int position) {
        Address ad = (Address) results.get(position);
        // Returns the feature name rather than the Address; getResults exposes the full Address
        // objects.
        return ad.getFeatureName();
    }

    public ArrayList getResults() {
        return results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence query) {
                FilterResults filterResults = new FilterResults();
                // A null query leaves values null and count 0, so publishResults keeps the
                // previous results and invalidates the view.
                if (query != null) {
                    // performFiltering runs on the Filter's worker thread, so the blocking
                    // geocoder call stays off the UI thread.
                    ArrayList found = searcher.searchLocations(context, query.toString());
                    filterResults.values = found;
                    filterResults.count = found.size();
                }

                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    AddressAdapter.this.results = (ArrayList) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
