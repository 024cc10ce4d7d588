package ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext;

/**
 * What the core asks of the platform: files, locale, carrier, network and time.
 */
public interface ISystemContext {

	String CreateTempFile();

	boolean DeleteTempFile(String fileName);

	String GetISOLanguageCode();

	String GetSessionID();

	boolean createFolder(String path);

	String getAppShortName();

	String getCarrierInfo();

	int getCarrierInfoMCC();

	int getCarrierInfoMNC();

	String getDocumentHomeFolder();

	String getGMTDateTime();

	String getISOCode();

	String getLocalDate();

	String getLocalDateTime();

	String getLocalIpAddress();

	String getMacAddress();

	int getNetworkType();

	long getTimeIntervalFromReference();

	String getTimeZone();

	String getWifiBssid();

	boolean isFileExist(String filePath);

	boolean isVpnFlag();

	int getNetworkFlag();
}
