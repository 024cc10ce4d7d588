package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

import java.io.Serializable;

public class CommonRestCreateOrderRespone implements Serializable {
	public String TrackCode;
	public String bid;
	public String developerPayload;
	public String domainId;
	public int errCode;
	public String errReason;
	public String productId;
}
