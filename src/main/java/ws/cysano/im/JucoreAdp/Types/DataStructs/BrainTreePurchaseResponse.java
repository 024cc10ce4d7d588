package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class BrainTreePurchaseResponse implements Serializable {
	public int couponId;
	public int errCode;
	public String errReason;
	public long giftReceivedId;
	public int orderNumberActionType;
	public int orderNumberErrCode;
	public String productId;
	public String productName;
	public int productType;
	public int quantity;
}
