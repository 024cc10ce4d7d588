package app.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.data.Country;

/**
 * Reads the list of countries (countries.xml) with CountryXmlHandler.
 */
public abstract class CountryParser {

    /** The countries of the XML; an empty list when it can't be read. */
    public static List<Country> parseXml(InputStream in) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            CountryXmlHandler handler = new CountryXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(in));
            List countries = handler.getCountries();
            return countries == null ? new ArrayList<Country>() : countries;
        } catch (Exception e) {
            CMTracer.error("CountryParser", "countries can't be read: " + e);
            return new ArrayList<Country>();
        }
    }
}
