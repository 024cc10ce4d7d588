package ws.cysano.im.util;

public class PhoneUtil {
    public static V_PhoneUtil getCountryByDomainName(Object... a) { return null; }
    public static V_PhoneUtil getCurrentCountry(Object... a) { return null; }
    public static class V_PhoneUtil {}
}
