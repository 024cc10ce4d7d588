/*
 * Makes one HTTP GET to a public IP-check service on a background thread and only logs the
 * response body and status code, or the exception message. The connection manager is shut down in
 * finally, so connections are released on every path.
 */
package app.lorrovel;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import app.util.CMTracer;

public class PublicIpCheckThread extends Thread {

    @Override
    public void run() {
        HttpGet httpGet = new HttpGet("http://checkip.dyndns.org");
        HttpClient client = new DefaultHttpClient();
        try {

            HttpResponse response = client.execute(httpGet);
            CMTracer.info("open http", "result = " + EntityUtils.toString(response.getEntity(), "utf-8") + "，"
                    + " resCode = " + response.getStatusLine().getStatusCode());
        } catch (Throwable t) {
            CMTracer.info("open http", "failed with exception! " + t.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
