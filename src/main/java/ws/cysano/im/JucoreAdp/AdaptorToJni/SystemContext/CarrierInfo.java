package ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext;

/**
 * The mobile carrier last read by SystemContext.getCarrierInfo: its country and network codes and
 * its name.
 */
public class CarrierInfo {
	private static CarrierInfo instance;

	public int mcc;
	public int mnc;
	public String carrierName = "";

	public static synchronized CarrierInfo getInstance() {
		if (instance == null) {
			instance = new CarrierInfo();
		}
		return instance;
	}
}
