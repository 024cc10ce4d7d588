/*
 * Supplies device and environment facts to the native layer through ISystemContext. These include
 * temp file names, language and country codes, carrier MCC/MNC, dates, IP, MAC and BSSID values, a
 * persistent device identifier, and network and VPN state. Most methods reach Android services
 * through the context held by the AppSession singleton. getCarrierInfo fills the shared
 * CarrierInfo singleton and getCarrierInfoMCC/MNC only read it, so they reflect the most recent
 * getCarrierInfo call. getMacAddress writes its identifier to settings, and later calls return the
 * stored value.
 */
package ws.cysano.im.JucoreAdp.SystemContext;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import app.db2.SettingDao;

import app.core2.AppSession;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.storage.CloudFileReader;

import app.util.CMTracer;
import app.util.UuidHolder;
import app.util.StringHelper;
import app.util.NetworkMonitor;
import app.util.VpnUtils;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.CarrierInfo;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.ui.KexinApp;

import app.config.AppPaths;

/**
 * 
 * Android java platform implement class for the interface of system context.
 * 
 */
public class SystemContext implements ISystemContext {

    private static final String tag = "SystemContext";
	
	/**
	 * Static, so all instances share one monitor; getNetworkType reads the network type from it.
	 */
	private static NetworkMonitor networkMonitor = new NetworkMonitor();

    @Override
    public String CreateTempFile() {
        // The name comes from the current millisecond plus a random UUID, so two calls in the same
        // millisecond give different names. No file is created here.
        String fn = AppPaths.tempDir + String.valueOf(System.currentTimeMillis()) + "_"
                + UUID.randomUUID().toString() + ".t";
        return fn;
    }

    @Override
    public boolean DeleteTempFile(String fileName) {
        // Returns false both when the file is absent and when the delete fails, so callers cannot
        // tell the two cases apart.
        File file = new File(fileName);
        if (file.exists()) {
            return file.delete();
        }

        return false;
    }

    @Override
    public String GetISOLanguageCode() {
        // Locale.getLanguage gives the language part of the locale, e.g. "de" for de_DE. An empty
        // value falls back to "en".
        Locale l = Locale.getDefault();
        String country = l.getLanguage();

        if (StringHelper.isEmpty(country)) {
            country = "en";
        }

        return country;
    }

    @Override
    public String GetSessionID() {

        String uuid = UuidHolder.getInstance().getUuid();
        CMTracer.info(tag, "uuid = " + uuid);
        return uuid;
    }

    @Override
    public boolean createFolder(String path) {
        File dirFile = new File(path);
        // mkdir returns false for a folder that already exists, so the isDirectory check counts an
        // existing folder as success. Missing parent folders are not created, and their absence
        // makes this return false.
        return dirFile.mkdir() || dirFile.isDirectory();
    }

    @Override
    public String getAppShortName() {
        CMTracer.error(tag, "getAppShortName !");
        return "CysaNo";
    }

    @Override
    public String getCarrierInfo() {
        TelephonyManager tm = (TelephonyManager) AppSession.getInstance()
                .getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Also stores MCC and MNC in the CarrierInfo singleton as a side effect; only the carrier
        // name is returned. Both codes reset to 0 when the operator string is empty.
        String networkOperator = tm.getNetworkOperator();

        int mcc = 0;
        int mnc = 0;
        CarrierInfo carrierObject = CarrierInfo.getInstance();
        if (!StringHelper.isEmpty(networkOperator)) {
            CMTracer.debug(tag, "networkOperator: " + networkOperator);

            String temp = "";

            // Only the part before the first comma is parsed, e.g. "310260,311480" is reduced to
            // "310260".
            int indexOfComma = networkOperator.indexOf(",");
            if (indexOfComma != -1) {
                temp = networkOperator.substring(0, indexOfComma);
                networkOperator = temp;
            }

            try {
                // The first three characters are read as MCC and the rest from character 3 as MNC,
                // e.g. "310260" gives mcc 310, mnc 260. A short or non-numeric string leaves the
                // value at 0.
                String mccStr = networkOperator.substring(0, 3);
                if (StringHelper.isNumeric(mccStr))
                    mcc = Integer.parseInt(mccStr);
            } catch (Exception e) {

            }

            try {
                // A string shorter than three characters makes substring throw; the exception is
                // swallowed and mnc stays 0.
                String mncStr = networkOperator.substring(3);
                if (StringHelper.isNumeric(mncStr))
                    mnc = Integer.parseInt(mncStr);
            } catch (Exception e) {

            }
            carrierObject.mcc = mcc;
            carrierObject.mnc = mnc;
            CMTracer.debug(tag, String.format("mcc(%d), mnc(%d)", mcc, mnc));
        } else {
            carrierObject.mcc = 0;
            carrierObject.mnc = 0;
            CMTracer.error(tag, "Can't get network operator");
        }

        String carrierNameStr = tm.getNetworkOperatorName();
        if (!StringHelper.isEmpty(carrierNameStr)) {
            carrierObject.carrierName = carrierNameStr;
            CMTracer.debug(tag, String.format("carrier name %s", carrierNameStr));
        } else {
            // An empty or missing name is stored and returned as "", never null.
            carrierObject.carrierName = "";
        }

        return carrierObject.carrierName;
    }

    @Override
    public int getCarrierInfoMCC() {
        CMTracer.debug(tag, "mcc = " + CarrierInfo.getInstance().mcc);
        return CarrierInfo.getInstance().mcc;
    }

    @Override
    public int getCarrierInfoMNC() {
        CMTracer.debug(tag, "mnc = " + CarrierInfo.getInstance().mnc);
        return CarrierInfo.getInstance().mnc;
    }

    @Override
    public String getDocumentHomeFolder() {
        // Android's getDir with mode 0 (private) creates the "config" folder in app storage when
        // it does not yet exist, so the returned path is usable at once.
        String config = AppSession.getInstance().getContext()
            .getDir("config", 0).        
                getAbsolutePath();
        
        CMTracer.debug(tag, String.format("getDocumentHomeFolder %s", config));
        return config;
    }

    @Override
    public String getGMTDateTime() {
        // Formats the current time in GMT as yyyy-MM-dd HH:mm:ss, using a new formatter on each
        // call.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        Date date = new Date();
        return df.format(date);
    }

    @Override
    public String getISOCode() {
        String isoCode = "";
        TelephonyManager mTelephonyManager = (TelephonyManager) AppSession
                .getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        String networkCountry = null;

        // Prefers the network country, which is usually two letters such as "us". When that is
        // empty it falls back to the locale's three-letter ISO3 country, so callers may get either
        // length.
        if (mTelephonyManager != null) {
            networkCountry = mTelephonyManager.getNetworkCountryIso();
        }

        if (StringHelper.isEmpty(networkCountry)) {
            String iso3 = AppSession.getInstance().getContext()
                    .getResources().getConfiguration().locale.getISO3Country();

            isoCode = iso3;
        } else {
            isoCode = networkCountry;
        }

        CMTracer.debug(tag, String.format("get iso code %s", isoCode));

        // Locale.ROOT keeps upper-casing independent of the device language, e.g. avoiding the
        // Turkish dotted İ.
        return isoCode.toUpperCase(Locale.ROOT);
    }

    @Override
    public String getLocalDate() {
        Date date = new Date();
        DateFormat df = android.text.format.DateFormat.getDateFormat(AppSession
                .getInstance().getContext());
        return df.format(date);
    }

    @Override
    public String getLocalDateTime() {
        Date date = new Date();
        DateFormat df = android.text.format.DateFormat.getDateFormat(AppSession
                .getInstance().getContext());
        String result1 = df.format(date);

        df = android.text.format.DateFormat.getTimeFormat(AppSession
                .getInstance().getContext());

        String result2 = df.format(date);
        // The date and time strings are joined with no separator between them.
        return result1 + result2;
    }

    @Override
    public String getLocalIpAddress() {
        try {
            // Java documents that getNetworkInterfaces may return null when no interfaces exist,
            // so the loop condition treats null as an empty enumeration.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en == null ? false : en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address found, or null when there is none
                    // or lookup throws.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    	String ipString = inetAddress.getHostAddress();
                    	CMTracer.debug(tag, String.format("ip address %s", ipString));
                    	
                    	return ipString;
                    }
                }
            }
        } catch (Exception ex) {
            CMTracer.error(tag, "getLocalIpAddress failed." + ex.getMessage());
        }
        return null;
    }

    /**
     * With a null interfaceName it takes the first interface in the enumeration. The search stops
     * at the first matching interface: if that one has no hardware address, "" is returned and no
     * later interface is tried.
     */
    public String getMACAddress(String interfaceName) {

        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) {
                        continue;
                    }
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++) {
                    // Each byte is written as two upper-case hex digits with a colon after it,
                    // e.g. {0x0A, 0x1B} gives "0A:1B:"; the trailing colon is removed below.
                    buf.append(String.format("%02X:", mac[idx]));
                }

                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }

                return buf.toString();
            }
        } catch (Exception ex) {
            CMTracer.debug(tag, String.format("exception %s", ex.toString()));
            ex.printStackTrace();
        }

        return "";
    }

    @Override
    public String getMacAddress() {
        // Despite the name, the value is built from ANDROID_ID, or from a random UUID when that is
        // empty. A candidate is computed on every call, but a previously saved value takes
        // priority, so the identifier stays stable once it has been stored.
        String macAddress = "";
        String androidId = Settings.Secure.getString(AppSession.getInstance()
                .getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!StringHelper.isEmpty(androidId)) {
            macAddress += androidId;
            CMTracer.debug(tag, "android id: " + androidId);
        } else {
        	macAddress += UUID.randomUUID().toString();
            CMTracer.error(tag, "can't get android id");
        }
        
        // The package check comes first, so that package gets "Cmn_" even in debug mode; otherwise
        // debug builds get "CysaNo_".
        if("ws.cysano.excmn".equals(AppSession.appPackageName)){
        	macAddress = "Cmn_" + macAddress;
        }
        else if(AppSession.isDebugMode){
            macAddress = "CysaNo_" + macAddress;
        }
        
        //优先使用已保存的值
        String savedMacAddress = SettingDao.getStringSetting("macaddress", AppSession.getInstance().getContext());
        if(!StringHelper.isEmpty(savedMacAddress)) {
        	CMTracer.debug(tag, String.format("mac address is %s", savedMacAddress));
        	return savedMacAddress;
        }
        
        // This step runs only when nothing is saved yet and the session is refreshing. If the file
        // under the app root reads exactly "true", 16 random characters are appended, making the
        // stored identifier unique to this device state.
        if(AppSession.getInstance().isRefreshing) {
	        CloudFileReader reader = new CloudFileReader();
	        String pathString = KexinApp.ROOT_DIR + File.separator + "commonSecure.txt";
	        String isReject = reader.readFile(pathString);
	        if("true".equals(isReject)) {
	        	CMTracer.error(tag, "has super password");
	        	macAddress += StringHelper.randomString(16);
	        }
        }
        
        CMTracer.debug(tag, String.format("mac address is %s", macAddress));
        //保存到本地
        SettingDao.saveSetting("macaddress", macAddress, AppSession.getInstance().getContext());
        return macAddress;
    }

    @Override
    public int getNetworkType() {
        int networkType = networkMonitor.getNetworkType();
        CMTracer.debug(tag, String.format("getNetworkType %d", networkType));
        return networkType;
    }

    @Override
    public long getTimeIntervalFromReference() {
        // Returns milliseconds since the Unix epoch.
        return System.currentTimeMillis();
    }

    @Override
    public String getTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        // Returns a zone ID such as "Europe/Berlin" rather than an offset.
        return timeZone.getID();
    }

    @Override
    public String getWifiBssid() {
        WifiManager manager = (WifiManager) AppSession.getInstance()
                .getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        String bssid = null;
        try {
            // This call is inside the try, so a null WifiManager or a failure reading connection
            // info leaves bssid null.
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                bssid = info.getBSSID();
            }
        } catch (Exception ex) {
            CMTracer.error(tag, "getWifiBssid failed." + ex.getMessage());
        }

        if (bssid != null) {
            // Colons are stripped, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            bssid = bssid.replace(":", "");
        }
        return bssid;
    }

    @Override
    public boolean isFileExist(String filePath) {
        CMTracer.debug(tag, String.format("isFileExist filePath (%s)", filePath));
        // A null or empty path returns false before any File is built. An existing directory also
        // counts as existing.
        if(StringHelper.isEmpty(filePath)) {
        	return false;
        }
        File file = new File(filePath);
        if(file.exists()){
            CMTracer.debug(tag, "isFileExist:true, fileLen:" + file.length());
        	return true;
        } else {
        	return false;
        }
    }

    @Override
    public boolean isVpnFlag() {
        return VpnUtils.isVpnConnected(KexinApp.getInstance());
    }

    @Override
    public int getNetworkFlag() {
        return 0;
    }
}
