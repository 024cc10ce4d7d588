package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class SubscribleProduct implements Serializable {
	public Vector<String> canUseIds;
	public String productId;
}
