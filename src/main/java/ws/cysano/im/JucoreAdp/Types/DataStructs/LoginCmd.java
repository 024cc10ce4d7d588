package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class LoginCmd implements Serializable {
	public int enum_PRESENCE;
	public String presenceMessage;
}
