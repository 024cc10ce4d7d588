package app.util;

import java.io.InputStream;
import java.util.List;

public class CountryParser {
    public static List<Country> parseXml(InputStream arg) { return null; }
}
