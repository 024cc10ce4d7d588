package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class GetNewProductReceiptResponse implements Serializable {
	public String appId;
	public String countryCode;
	public String dataString;
	public int errCode;
	public String errReason;
	public String productId;
	public long quantity;
	public String randomKey;
	public String serverSign;
	public long userId;
}
