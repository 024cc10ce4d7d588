package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class PrivatePhoneList implements Serializable {
	public Vector<PrivatePhoneItemOfMine> a_phone_list;
	public String coupon;
}
