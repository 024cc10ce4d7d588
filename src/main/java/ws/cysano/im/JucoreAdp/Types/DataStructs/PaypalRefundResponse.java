package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class PaypalRefundResponse implements Serializable {
	public int errCode;
	public String errReason;
	public String paymentType;
	public String transactionId;
}
