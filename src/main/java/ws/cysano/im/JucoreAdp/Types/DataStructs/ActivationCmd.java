package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class ActivationCmd implements Serializable {
	public int confirmCode;
	public int enum_pushProvider;
	public String pushMsgToken;
}
