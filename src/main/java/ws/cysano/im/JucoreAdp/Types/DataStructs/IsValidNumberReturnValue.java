package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class IsValidNumberReturnValue implements Serializable {
	public int areaCode;
	public int errCode;
}
