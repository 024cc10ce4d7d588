/*
 * Background thread that reports install attribution to the server. run starts an asynchronous
 * install referrer fetch, and the fetch's completion callback sends the stored Google Play
 * referrer to the search ad report endpoint. After registration only, run also sends the stored ad
 * type and info to a second endpoint, unless the setting that guards that report is already true.
 * beforeRegister decides which once-only setting guards the referrer report, the user id that is
 * sent and the report type. Each request is a string of &key=value pairs passed to CommonRestCall.
 */
package app.analytics;

import app.db2.SettingDao;
import app.db2.AppPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.util.CMTracer;
import app.util.StringHelper;

import app.core2.AppSession;
import app.push.AppVersionUtil;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

public class ReferrerReportThread extends Thread {
    /**
     * Set once by the constructor and read both on this thread and in the referrer callback.
     */
    public boolean beforeRegister;

    public ReferrerReportThread(boolean registerBefore) {
        this.beforeRegister = registerBefore;
    }

    public final void fetchInstallReferrer() {
        final AppSession session = AppSession.getInstance();
        // fetchReferrer returns before the referrer is read, so the report runs from the callback
        // and may run after run() has returned. The callback also runs when the fetch fails, and
        // then any referrer stored earlier is reported.
        InstallReferrerHelper.fetchReferrer(session.getContext(), new InstallReferrerHelper.ReferrerCallback() {
            @Override
            public void onComplete() {
                reportInstallReferrer(session);
            }
        });
    }

    public final void reportAppsFlyer() {
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        String reqString = buildAppsFlyerReport(clientInstance);
        if (!StringHelper.isEmpty(reqString))
            Jucore.getInstance().getClientInstance().
                    CommonRestCall(0, 41, reqString, "/websvr/appsFlyerReport", 0);
        else
            CMTracer.info("ReportAppsFlyer", "report string null");
    }

    public final void reportAdSearch(String installRefer) {
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        String request = buildAdReport(clientInstance, installRefer);
        // A null request means URL encoding failed, and the report is dropped.
        if (request == null) {
            return;
        }
        Jucore.getInstance().getClientInstance().CommonRestCall(0, 36, request, "/gwebsvr/searchAdReport", 0);
    }

    public final void reportInstallReferrer(AppSession session) {
        if (AppPreferences.getBoolean2("installReferFromGooglePlay", session.getContext())) {
            String installRefer = AppPreferences.getString2("installRefer", session.getContext());
            if (!StringHelper.isEmpty(installRefer)) {

                if (beforeRegister) {
                    // The setting is saved as true before the request is sent, so the
                    // pre-registration report is attempted only once, even if the call fails.
                    if (!SettingDao.isSettingTrue("reportInstallReferBeforeRegister", session.getContext())) {
                        CMTracer.info("ReportInstallRefer", "reportInstallReferBeforeRegister");
                        SettingDao.saveBooleanSetting("reportInstallReferBeforeRegister", true, AppSession.getInstance().getContext());
                        reportAdSearch(installRefer);
                    }
                } else {
                    if (!SettingDao.isSettingTrue("reportInstallRefer", session.getContext())) {
                        CMTracer.info("ReportInstallRefer", "reportInstallRefer");
                        reportAdSearch(installRefer);
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        // Thread.run does nothing here, because this thread has no Runnable target.
        super.run();
        fetchInstallReferrer();
        // Before registration only the referrer is handled. The ad type and info report runs after
        // registration and is skipped once its setting is true.
        if (!beforeRegister) {
            if (!SettingDao.isSettingTrue("isReportAppsFlyer", AppSession.getInstance().getContext())) {
                CMTracer.info("ReportAppsFlyer", "report");
                reportAppsFlyer();
            }
        }
    }

    /**
     * Returns "" when either stored value is empty. Otherwise it logs the pair and builds a query
     * string. Type and info are URL encoded.
     */
    public final String buildAppsFlyerReport(IClientInstance clientInstance) {
        KexinApp application = KexinApp.getInstance();
        String type = AppPreferences.getString2("appsflyer_adrType", application);
        String info = AppPreferences.getString2("appsflyer_adrInfo", application);
        if (StringHelper.isEmpty(type) || StringHelper.isEmpty(info)) {
            return "";
        }
        Map<String, String> map = new HashMap<>();
        map.put("adrType", type);
        map.put("adrInfo", info);
        // The pair is logged as an analytics event each time a report string is built, even before
        // anything is sent.
        Analytics.logEventWithParams("appsflyer", "reportAppsFlyerInfos", "", 0L, map);
        // urlEncode returns null only when UTF-8 is unsupported, and StringBuffer then appends the
        // text null for that field.
        return new StringBuffer().append("&userId=").append(AppSession.getInstance().getMyProfile().userId).
                append("&adrType=").append(urlEncode(type)).
                append("&adrInfo=").append(urlEncode(info)).
                append("&deviceId=").append(clientInstance.GetDeviceID(null, 0)).
                append("&appVersion=").append(AppVersionUtil.getAppVersion(application)).
                append("&osType=").append("2").toString();
    }

    public final String buildAdReport(IClientInstance clientInstance, String installRefer) {
        StringBuffer request = new StringBuffer();
        // Before registration no profile is read, and the user id is sent as 0.
        String userId = beforeRegister ? "0" : AppSession.getInstance().getMyProfile().userId + "";
        int activateType = 1;
        request.append("&userId=").append(userId);
        request.append("&activateType=").append(activateType);
        request.append("&deviceId=").append(clientInstance.GetDeviceID(null, 0));
        request.append("&osType=").append("And");
        // 4 is sent before registration and 5 after it.
        request.append("&reportType=").append(beforeRegister ? 4 : 5);
        // If encoding the referrer fails, the whole request is discarded by returning null.
        String encodedContent = urlEncode(installRefer);
        if (encodedContent == null) {
            return null;
        }
        request.append("&reportContent=").append(encodedContent);
        request.append("&appId=").append("com.kexing.im");
        request.append("&sourceType=").append("Google AdWords");
        return request.toString();
    }

    public final String urlEncode(String value) {
        try {
            // Reserved characters become %XX escapes and spaces become +. For example, "a=b&c"
            // becomes "a%3Db%26c", so the referrer's own separators cannot split the outer query.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CMTracer.info("ReportInstallRefer", "UTF-8 unavailable for install referrer encoding: " + e);
            return null;
        }
    }

}
