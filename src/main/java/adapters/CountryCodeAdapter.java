/*
 * Lists countries with their dial codes and tracks one selected country. selectItem moves the
 * selection mark from the previously selected row view to the tapped one and copies that country's
 * fields into selectedCountry. getView compares each row's countryId with the stored one, marking
 * rows and updating selectedView as rows get recycled. The selection starts at countryId -1, so no
 * row is marked until selectItem runs.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.data.Country;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.ViewIds;

public class CountryCodeAdapter extends BaseAdapter {
    public List countries;
    public LayoutInflater inflater;
    public Context context;
    public String locale;

    public View selectedView;
    public Country selectedCountry = null;

    public CountryCodeAdapter(List countries, String locale, Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.countries = countries;
        this.locale = locale;
        selectedView = null;//selected item view
        // selectedCountry is the adapter's own object; selectItem copies fields into it, so it
        // does not share identity with any list entry.
        selectedCountry = new Country();
        selectedCountry.countryId = -1;//init selected country id.
    }

    @Override
    public int getCount() {
        if (countries == null) {
            return 0;
        }
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The old view's mark is cleared even if it now shows another country after recycling, and
     * only a non-null new view gets the mark. The copied fields come from position, which must be
     * a valid index.
     */
    public void selectItem(int position, View view) {
        if (selectedView != null) {
            ((CountryHolder) selectedView.getTag()).selectedMark.setBackgroundResource(ResourceIds.countryUnselected);
        }
        if (view != null) {
            ((CountryHolder) view.getTag()).selectedMark.setBackgroundResource(ResourceIds.countrySelected);
        }
        selectedView = view;
        Country c = (Country) countries.get(position);
        selectedCountry.countryId = c.countryId;
        selectedCountry.chineseName = c.chineseName;
        selectedCountry.domainName = c.domainName;
        selectedCountry.englishName = c.englishName;
        selectedCountry.phoneCode = c.phoneCode;
        selectedCountry.sortKey = c.sortKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.countryCodeItem, null);
            holder = new CountryHolder();
            holder.selectedMark = (ImageView) convertView.findViewById(ViewIds.countrySelectedMark);
            holder.englishName = (TextView) convertView.findViewById(ViewIds.countryName);
            holder.dialCode = (TextView) convertView.findViewById(ViewIds.countryDialCode);
            convertView.setTag(holder);
        } else {
            holder = (CountryHolder) convertView.getTag();
        }

        Country country = (Country) countries.get(position);
        // For example, a phoneCode of 44 is shown as "+44".
        String code = "+" + country.phoneCode;
        holder.dialCode.setText(code);
        // highlight the row of the currently selected country
        if (selectedCountry.countryId == country.countryId) {
            holder.selectedMark.setBackgroundResource(ResourceIds.countrySelected);
            // A recycled row now showing the selected country becomes selectedView, so the next
            // selectItem clears its mark.
            selectedView = convertView;
        }else{
            holder.selectedMark.setBackgroundResource(ResourceIds.countryUnselected);
        }

        // Only the exact locale "CN" shows chineseName; null or any other value shows englishName.
        if (locale != null && "CN".equals(locale)) {
            holder.englishName.setText(country.chineseName);
        } else {
            holder.englishName.setText(country.englishName);
        }
        return convertView;
    }

    public class CountryHolder {
        public TextView dialCode;
        public TextView englishName;
        public ImageView selectedMark;
    }


}
