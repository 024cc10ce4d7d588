package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class QueryAlixpayReceiptResponse implements Serializable {
	public long callPlanId;
	public int errCode;
	public String errReason;
	public long giftReceivedId;
	public long orderNO;
	public int orderNumberActionType;
	public String orderNumberCouponId;
	public int orderNumberErrCode;
	public int orderStatus;
	public String productId;
}
