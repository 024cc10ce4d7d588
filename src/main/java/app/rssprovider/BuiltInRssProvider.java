package app.rssprovider;

import android.content.Context;

import app.rss.RssSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The news feeds the reader starts with, by the SIM's country code ("86" or else "1"). They are
 * marked system-provided.
 */
public abstract class BuiltInRssProvider {
    private static final String[][] FEEDS_1 = {
            { "CNN", "http://rss.cnn.com/rss/cnn_topstories.rss" },
            { "BBC News", "http://feeds.bbci.co.uk/news/rss.xml" },
    };
    private static final String[][] FEEDS_86 = {
            { "BBC 中文", "http://feeds.bbci.co.uk/zhongwen/simp/rss.xml" },
    };

    public static List<RssSource> loadBuiltInRssSources(Context context, String countryCode) {
        List<RssSource> sources = new ArrayList<RssSource>();
        for (String[] feed : "86".equals(countryCode) ? FEEDS_86 : FEEDS_1) {
            RssSource source = new RssSource();
            source.name = feed[0];
            source.url = feed[1];
            source.systemProvided = "1";
            source.countryCode = "86".equals(countryCode) ? "86" : "1";
            sources.add(source);
        }
        return sources;
    }

    public static List<RssSource> getSources(Context context, String countryCode) {
        return loadBuiltInRssSources(context, countryCode);
    }
}
