package app.core.base.util;

import app.util.TelviVexUtil;

/**
 * The ISO code of a country by its calling code, as TelviVexUtil maps them.
 */
public abstract class CountryCodeUtil {

    public static String getIsoCode(int countryCode) {
        return TelviVexUtil.getCountryIsoCode(countryCode);
    }
}
