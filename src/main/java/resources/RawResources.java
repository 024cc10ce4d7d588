package resources;

import ws.cysano.im.R;

/**
 * Holds raw resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class RawResources {
    public static int countries = R.raw.countries;
    public static int countryList = R.raw.country_list;
}
