package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class GetVirtualProductResponse implements Serializable {
	public String braintreeInfo;
	public Vector<VirtualProduct> multiCountryPlanList;
	public Vector<VirtualProduct> selfProductList;
}
