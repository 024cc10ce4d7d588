/*
 * Thread that, once started, fires four CommonRestCall requests in sequence: countries, recycle
 * buffer time, app name and test-account status, then personal info.
 */
package app.locale;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;

public class ServerInfoFetcher extends Thread {

    public ServerInfoFetcher() {
    }

    @Override
    public void run() {
        super.run();
        CommonRestCall.getNumberCountries();
        CommonRestCall.getNumberRecycleBufferTime();
        CommonRestCall.updateAppNameAndIsTestAccount();
        CommonRestCall.queryUserPersonalInfo();
    }
}
