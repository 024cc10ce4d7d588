package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class SIPProviderInfo implements Serializable {
	public short codec;
	public PSTNPhoneNumber phoneInfo;
	public long sipId;
	public String sipServerAddress;
}
