package app.util;

import app.data.Country;
import ws.cysano.im.ui.KexinApp;

public class CountryUtil {
    public static Country getNetworkCountry(KexinApp arg) { return null; }
}
