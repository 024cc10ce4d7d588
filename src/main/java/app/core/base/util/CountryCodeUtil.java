package app.core.base.util;

public class CountryCodeUtil {
    public static String getIsoCode(int arg) { return null; }
}
