package fetcher;

import android.util.Xml;

import app.rss.RssItem;
import app.rss.RssItemList;
import app.util.CMTracer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * Downloads an RSS feed and reads its items: title, description, the link (kept as logo, which
 * the news list opens, and as url) and the picture of an enclosure or media element. A feed that
 * can't be read gives null.
 */
public class RssFetcher {
    private static final int TIMEOUT_MS = 15000;

    public RssItemList fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            CMTracer.info("RssFetcher", "fetch failed: " + url + " " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public RssItemList parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        RssItemList list = new RssItemList();
        RssItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(name) || "entry".equals(name)) {
                    item = new RssItem();
                } else if (item != null) {
                    if ("title".equals(name)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(name) || "summary".equals(name)) {
                        item.description = parser.nextText();
                    } else if ("link".equals(name)) {
                        String href = parser.getAttributeValue(null, "href");
                        String link = href != null ? href : parser.nextText();
                        item.logo = link;
                        item.url = link;
                    } else if ("enclosure".equals(name) || "content".equals(name) || "thumbnail".equals(name)) {
                        String picture = parser.getAttributeValue(null, "url");
                        if (picture != null && item.image == null) {
                            item.image = picture;
                        }
                    }
                }
            } else if (event == XmlPullParser.END_TAG && item != null && ("item".equals(name) || "entry".equals(name))) {
                list.items.add(item);
                item = null;
            }
        }
        return list;
    }
}
