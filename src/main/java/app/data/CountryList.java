/*
 * Loads the country list from a raw XML resource when it is constructed. It stores the parsed
 * Country objects both as the elements of this list and in countriesById, a map keyed by country
 * id. Lookups by name scan the list; lookups by id use the map.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import resources.RawIds;
import app.util.XmlParser;

public class CountryList extends ArrayList {
    public HashMap countriesById;
    public Context context;

    public CountryList(Context context) {
        this.context = context;
        countriesById = new HashMap();
        loadCountries();
    }

    /**
     * Returns null when no country has this id.
     */
    public Country getCountryById(int id) {
        return (Country) countriesById.get(Integer.valueOf(id));
    }

    /**
     * Matches the Chinese or English name exactly, case included, and returns the first match in
     * list order. It returns 0 when nothing matches, so callers cannot tell a miss from a country
     * whose id is 0. name must not be null.
     */
    public int getCountryId(String name) {
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            Country country = (Country) iterator.next();
            if (name.equals(country.chineseName) || name.equals(country.englishName))
                return country.countryId;
        }
        return 0;
    }

    public void loadCountries() {
        List countries = XmlParser.parseXml(context.getResources().openRawResource(RawIds.countries));
        // A null or empty parse result leaves the list and the map empty.
        if (countries != null && countries.size() > 0) {
            addAll(countries);
            Country country;
            // The update clause runs after the body, so each element is cast in the body and then
            // put into the map. If two countries share an id, the later one replaces the earlier
            // one in the map, but both stay in the list.
            for (Iterator iterator = countries.iterator(); iterator.hasNext(); countriesById.put(Integer.valueOf(country.countryId), country))
                country = (Country) iterator.next();
        }
    }
}
