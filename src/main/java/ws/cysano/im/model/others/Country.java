package ws.cysano.im.model.others;

public class Country {
    public static V_Country callingCode;
    public static V_Country chineseName;
    public static V_Country countryCode;
    public static V_Country countryIso;
    public static V_Country englishName;
    public static V_Country id;
    public static V_Country name;
    public static V_Country phoneCode;
    public static V_Country simCountry;
    public static V_Country simCountryIso;
    public static class V_Country {}
}
