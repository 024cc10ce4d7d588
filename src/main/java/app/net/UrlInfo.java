package app.net;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The parts of a URL that the ad filter looks at.
 */
public class UrlInfo {

    private final URI uri;

    private UrlInfo(URI uri) {
        this.uri = uri;
    }

    /** Null when the text is no URL. */
    public static UrlInfo parse(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new UrlInfo(new URI(url.trim()));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** The host name, "" when the URL has none. */
    public String getHost() {
        return uri.getHost() == null ? "" : uri.getHost();
    }
}
