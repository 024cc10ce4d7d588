package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class GetSMSGatewayResponse implements Serializable {
	public Vector<SMSGatewayItem> gatewayList;
}
