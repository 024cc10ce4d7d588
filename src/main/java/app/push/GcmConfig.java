/*
 * Chooses the FCM sender id once, when the class is first loaded, from the app package name; other
 * packages keep the default. AppSession.appPackageName must be set before first use, because later
 * changes are not seen.
 */
package app.push;

import app.core2.AppSession;
import app.util.CMTracer;

public abstract class GcmConfig {
    public static String senderId = "GCM_SENDER_ID_DEFAULT";
    public static String gcmToken = "";

    static {
        if ("ws.cysano.excmn".equals(AppSession.appPackageName)) {
            senderId = "GCM_SENDER_ID_EXCMN";
            CMTracer.info("GCMCommonUtilities", "GCMIntentService SENDER_ID:" + senderId);
        } else if ("ws.cysano.sentry".equals(AppSession.appPackageName)) {
            senderId = "GCM_SENDER_ID_SENTRY";
            CMTracer.info("GCMCommonUtilities", "GCMIntentService sentry SENDER_ID:" + senderId);
        }
    }
}
