/*
 * Opens an HTTP GET-style stream with 10-second connect and read timeouts. It keeps the connection
 * in a static field that each call overwrites.
 */
package app.fileimport;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpUtils {

    public static HttpURLConnection connection;

    public static InputStream openStream(String url) throws IOException {
        connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        // Only status 200 returns the body stream; any other status returns null, so callers must
        // check for null.
        if (connection.getResponseCode() == 200) {
            Log.d("HttpUtils", "connected!");
            return connection.getInputStream();
        }

        return null;
    }
}
