/*
 * Runs on its own thread to fetch a channel-specific update page, pull a base URL out of it and
 * hand the per-channel APK link to ApkUpdater for download. The page address comes from
 * ChannelConfigReader, keyed by the channel name, and only a 200 response is parsed. Any error is
 * printed, and the connection manager is shut down in every case.
 */
package app.update2;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import app.util.CMTracer;
import app.util.ChannelConfigReader;
import app.util.FileUtils2;

public class ApkDownloadThread extends Thread {

    public Context context;

    public ApkDownloadThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        ChannelConfigReader config = new ChannelConfigReader();
        String url = config.getUpdate(context, FileUtils2.getChannelName(context));
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpclient = new DefaultHttpClient();

        try {

            HttpResponse response = httpclient.execute(httpGet);
            CMTracer.debug("download", "download apk.....");
            if (response.getStatusLine().getStatusCode() == 200) {
                CMTracer.debug("download", "download apk.....1");
                //获取信息于字符串中
                String String = EntityUtils.toString(response.getEntity(), "utf-8");
                // Takes the text from the first double quote after the urlHeadString marker up to
                // the next semicolon. Example: urlHeadString = "abc/"; gives abc/, because the end
                // index minus one drops the closing quote.
                int indexOfHeadStr = String.indexOf("urlHeadString");

                // If the marker, the quote or the semicolon is missing, nothing is downloaded.
                if (indexOfHeadStr != -1) {
                    int indexOfHead = String.indexOf("\"", indexOfHeadStr);
                    if (indexOfHead != -1) {
                        int indexOfEnd = String.indexOf(";", indexOfHead);
                        if (indexOfEnd != -1) {
                            String downloadUrl = String.substring(indexOfHead + 1, indexOfEnd - 1);

                            // The download link is the extracted base, then the channel name, then
                            // .apk.
                            ApkUpdater.downloadApk(context, downloadUrl + FileUtils2.getChannelName(context) + ".apk");
                            CMTracer.debug("download", "download apk.....2");
                        }
                    }
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

}
