/*
 * Background thread that asks the billing service about a number change for the signed-in user. It
 * does this only when the user has not opted out and the stored alert date differs from today.
 * sendNumberChangeRequest builds the query and hands it to the Jucore client.
 */
package app.numberalert;

import android.content.Context;

import app.core2.AppSession;
import app.db2.SettingDao;
import app.util.DateUtil;
import app.util.PackageUtil;

import ws.cysano.im.JucoreAdp.Jucore;

public class NumberChangeAlertTask extends Thread {

    /**
     * The query starts with '&', e.g. "&userId=1001&appId=CMN". appId is CMN for the Ex CMN
     * package and CYSANO otherwise.
     */
    public final void sendNumberChangeRequest(AppSession appSession) {
        StringBuffer sb = new StringBuffer();
        sb.append("&userId=");
        sb.append(appSession.getMyProfile().userId);
        sb.append("&appId=");
        if (PackageUtil.isExCmnApp(appSession.getContext())) {
            sb.append("CMN");
        } else {
            sb.append("CYSANO");
        }
        Jucore.getInstance().getClientInstance().CommonRestCall(0L, 42, sb.toString(), "/billing/numberChangeTwilioGB", 0L);
    }

    @Override
    public void run() {
        super.run();
        AppSession appSession = AppSession.getInstance();
        if(appSession==null){
            return;
        }
        Context context = appSession.getContext();
        if(SettingDao.isSettingTrue("twilioNumberChangeNoNeedAlert",context)){
            return;
        }
        String dateString = SettingDao.getStringSetting("twilioNumberChangeAlertTime",context);
        String todayString = DateUtil.today();
        // Exact string comparison with DateUtil.today(). A missing stored date never matches, so
        // in that case the request is sent.
        if(!todayString.equals(dateString)){
            sendNumberChangeRequest(appSession);
        }
    }
}
