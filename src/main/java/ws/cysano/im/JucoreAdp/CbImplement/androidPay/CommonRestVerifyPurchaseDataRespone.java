package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

import java.io.Serializable;

public class CommonRestVerifyPurchaseDataRespone implements Serializable {
	public String TrackCode;
	public String developerPayload;
	public int errCode;
	public String errReason;
}
