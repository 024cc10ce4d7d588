package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class NotifyPaypalPurchaseReslutResponse implements Serializable {
	public long callPlanId;
	public int errCode;
	public String errReason;
	public long giftReceivedId;
	public int orderNumberActionType;
	public String orderNumberCouponId;
	public int orderNumberErrCode;
	public String paymentId;
	public String productId;
	public long transactionId;
}
