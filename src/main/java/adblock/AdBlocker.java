/*
 * Keeps a process-wide set of ad host names read from a bundled text asset and tells whether a URL
 * or host is listed. loadHostsAsync runs readHostFile off the main thread, and until that fills
 * adHosts, isAdUrl and isAdHost return false. emptyResponse supplies an empty text/plain body to
 * serve in place of a blocked resource.
 */
package adblock;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import app.net.UrlInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public abstract class AdBlocker {
    /**
     * Raw set shared by all callers. Lines are added untrimmed, and duplicates count once.
     */
    public static final Set adHosts = new HashSet();

    public static void loadHostList(Context context) throws IOException {
        readHostFile(context);
    }

    /**
     * 返回空的响应
     */
    public static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * 异步加载广告域名列表
     */
    public static void loadHostsAsync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    loadHostList(context);
                } catch (IOException e) {
                    Log.i("exception","+++++++++++++ "+e.getMessage());
                }
                return null;
            }
        } .execute();
    }

    /**
     * 传入的URL是否为广告
     */
    public static boolean isAdUrl(String url) {
        UrlInfo uri = UrlInfo.parse(url);
        // An unparsable URL falls through with an empty host, which isAdHost reports as no ad.
        String hostname = "";
        if(uri != null){
            hostname = uri.getHost();
        }
        return isAdHost(hostname);
    }

    /**
     * 是否为广告的域名
     */
    public static boolean isAdHost(String _host) {
        if(TextUtils.isEmpty(_host)) {
            return false;
        }
        int index = _host.indexOf(".");
        Log.i("ad_host","index="+index+" host="+_host+" __  "+adHosts.size());
        if(index >= 0) {
            if(!adHosts.contains(_host)) {
                // Drops the leftmost label and retries. For a.ads.example.com it checks
                // ads.example.com, then example.com, then stops at com, which has no dot.
                return ++index < _host.length() && isAdHost(_host.substring(index));
            }
            return true;
        }
        return false;
    }

    public static boolean isLoaded() {
        return adHosts.size() >= 2946;
    }

    public synchronized static void readHostFile(Context context) throws IOException {
        // At 2946 or more entries the asset is not reread. Being synchronized keeps concurrent
        // loads from filling the set together.
        if(adHosts.size() >= 2946) {
            return;
        }
        AssetManager am = context.getResources().getAssets();
        InputStreamReader is = null;
        BufferedReader reader = null;
        try {
            is = new InputStreamReader(am.open("pg.yolo.org.txt"));
            reader = new BufferedReader(is);
            String line;
            while ((line = reader.readLine()) != null) {
                adHosts.add(line);
            }
        } catch (Exception e) {
            // Open and read failures are swallowed here, so only close can throw IOException to
            // callers.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }
}
