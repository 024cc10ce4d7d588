package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

import java.io.Serializable;

public class CommonRestDeliverRespone implements Serializable {
	public String attach;
	public int callPlanId;
	public int couponId;
	public String developerPayload;
	public int errCode;
	public String errReason;
	public boolean isSubs;
	public int orderStatus;
}
