package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class RegisterResponse implements Serializable {
	public int errCode;
	public String errReason;
	public int returnedActiveCode;
}
