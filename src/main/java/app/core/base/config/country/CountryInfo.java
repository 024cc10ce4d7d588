package app.core.base.config.country;

import java.io.Serializable;

/**
 * A country of the billing address: its names and ISO code.
 */
public class CountryInfo implements Serializable {

    public String chineseName;
    public String englishName;
    public String isoCode;
}
