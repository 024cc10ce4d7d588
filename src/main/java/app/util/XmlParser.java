/*
 * Parses a country list from an XML stream with a namespace-aware SAX parser and a
 * CountryXmlHandler, returning the handler's list. A null stream is logged and gives null, and any
 * parse error is printed and also gives null. A non-null stream is closed in every case.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * xml解析类
 */
public abstract class XmlParser {
    /**
     * sax解析器
     *
     * @param inStream 数据流
     * @return Country 列表
     */
    public static List parseXml(InputStream inStream) {
        CountryXmlHandler xmlHandler;
        List list = null;
        if (inStream == null) {
            CMTracer.logToCrashlytics("readXML inStream null");
            return list;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            xmlHandler = new CountryXmlHandler();
            parser.parse(inStream, xmlHandler);
            // The list is read only after parse returns, once the handler has seen the whole
            // document.
            list = xmlHandler.getCountries();
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
