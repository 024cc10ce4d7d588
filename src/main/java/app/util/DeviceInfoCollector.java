/*
 * Builds one JSON string describing the device, OS, network, SIM country, root and emulator state,
 * VPN use and app identity. toJson takes the system and client contexts from the Jucore singleton
 * and the app instance from KexinApp. It then fills each field from helper classes and from this
 * class's getNetworkType and getIsoCountryCode. Keys that depend on a context are left out when
 * that context is null.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import app.data.Country;
import app.push.AppVersionUtil;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

/**
 * 设备信息类
 */
public class DeviceInfoCollector {

    public DeviceInfoCollector() {
    }

    public String toJson() {
        // Either context may be null; the carrier block and the timezone key are written only when
        // the system context is present, and jucoreVersion only when the client instance is.
        Jucore jucore = Jucore.getInstance();
        ISystemContext systemContext = jucore.getSystemContext();
        IClientInstance clientInstance = jucore.getClientInstance();
        KexinApp appContext = KexinApp.getInstance();

        JSONObject jsonObject = new JSONObject();

        // Any exception, such as a JSONException or one thrown by a helper, jumps to the empty
        // catch, so the returned JSON holds only the keys put before the failure.
        try {
            jsonObject.put("osVersion", Build.VERSION.RELEASE);//操作系统版本
            if (systemContext != null) { //运营商信息
                JSONObject mobileNetworkCarrier = new JSONObject();
                mobileNetworkCarrier.put("carrierName", systemContext.getCarrierInfo());
                mobileNetworkCarrier.put("mcc", systemContext.getCarrierInfoMCC());
                mobileNetworkCarrier.put("mnc", systemContext.getCarrierInfoMNC());
                jsonObject.put("mobileNetworkCarrier", mobileNetworkCarrier);
            }
            jsonObject.put("language", Locale.getDefault().getLanguage());//操作系统设置的语言
            jsonObject.put("clientTime", String.valueOf(DateUtil.nowMillis()));//设备时间
            // deviceId, wifiSSid and advertisingId are always sent as empty strings.
            jsonObject.put("deviceId", "");//设备ID
            if (clientInstance != null) {//jucore Version
                jsonObject.put("jucoreVersion", String.valueOf(clientInstance.GetClientCoreVersion()));
            }
            jsonObject.put("dataNetwork", getNetworkType(appContext));//设备当前网络
            jsonObject.put("appVersion", AppVersionUtil.getAppVersion(appContext));//客户端应用程序版本
            jsonObject.put("rooted", RootDetector.getInstance().isRooted() ? 1 : 0);//是否越狱或ROOT
            jsonObject.put("wifiSSid", "");//无线网络SSID
            jsonObject.put("platform", "Android");//运行平台，Android; iOS
            jsonObject.put("isoCountryCode", getIsoCountryCode(appContext));//SIM卡国家ISO代码，取不到时用系统区域的国家
            jsonObject.put("isSimulator", RootDetector.isRunningOnEmulator() ? 1 : 0);//是否运行在模拟器上
            if (systemContext != null) {
                jsonObject.put("timezone", systemContext.getTimeZone());//时区
            }
            jsonObject.put("appId", "com.example.im");//客户端应用程序ID
            jsonObject.put("deviceModel", Build.MODEL);//设备型号

            //sim card country code
            Country country = CountryUtil.getNetworkCountry(appContext);
            //simCC
            String simCC = "";
            if (country != null) {
                simCC = country.domainName;
            }
            // Both branches write the key, so simCC is always present, holding an empty string
            // when country is null or StringHelper.isEmpty reports no value.
            if (!StringHelper.isEmpty(simCC)) {
                jsonObject.put("simCC", simCC);
            } else {
                jsonObject.put("simCC", "");
            }

            //sim phone country number
            jsonObject.put("isoCountryNum", country != null ? country.phoneCode : "");

            jsonObject.put("advertisingId", "");
            jsonObject.put("connectedVPN", VpnUtils.hasVpnInterface() ? 1 : 0);//是否正在连接vpn
            jsonObject.put("profileName", Build.DISPLAY);
            // A short zone name that ignores daylight time, in US locale, rather than a numeric
            // offset.
            jsonObject.put("tzOffset", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US));

            jsonObject.put("appName", "sampleapp"); // app名称
            jsonObject.put("bid", "com.sampleapp.sampleappAdhoc");
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

    /**
     * 获取ISO所在国家，取不到SIM卡国家时使用系统区域设置的国家
     *
     * @param context context
     * @return ISO所在国家
     */
    public String getIsoCountryCode(KexinApp context) {
        // SIM country first; when that is empty, falls back to the country of the app's current
        // resources locale, which may itself be empty.
        String countryIso = SimUtil.getSimCountryIso(context);
        if (StringHelper.isEmpty(countryIso)) {
            return context.getResources().getConfiguration().locale.getCountry();
        }
        return countryIso;
    }

    /**
     * 我们目前使用的网络
     *
     * @param appContext appContext
     * @return 网络类型名称，如WIFI、MOBILE；无网络时返回空字符串
     */
    public String getNetworkType(KexinApp appContext) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which maps to an empty string; otherwise the type name,
        // such as "WIFI" or "MOBILE".
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getTypeName();
        }
        return "";
    }
}
