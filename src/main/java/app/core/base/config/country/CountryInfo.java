package app.core.base.config.country;

public class CountryInfo {
    public String chineseName;
    public String englishName;
    public String isoCode;
}
