package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

import java.io.Serializable;

public class CommonRestReportRespone implements Serializable {
	public String data;
	public int errCode;
	public String errReason;
	public String sign;
	public boolean success;
}
