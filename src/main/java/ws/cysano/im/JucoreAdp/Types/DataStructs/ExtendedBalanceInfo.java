package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class ExtendedBalanceInfo implements Serializable {
	public Vector<Callplan> thePlansList;
}
