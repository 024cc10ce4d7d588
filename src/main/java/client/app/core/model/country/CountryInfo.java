package client.app.core.model.country;

public class CountryInfo {
    public static V_CountryInfo chineseName;
    public static V_CountryInfo countryCode;
    public static V_CountryInfo englishName;
    public static class V_CountryInfo {}
}
