package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class BrainTreePurchaseParam implements Serializable {
	public String action;
	public float amount;
	public byte[] buyInfo;
	public long couponCode;
	public long couponId;
	public String currency;
	public String cvv;
	public String deviceData;
	public String isoCountryCode;
	public String month;
	public String number;
	public String platform;
	public String productId;
	public int quantity;
	public String year;
}
