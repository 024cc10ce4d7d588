package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class ActivationResponse implements Serializable {
	public Vector<DeviceElement> aDevicesAlreadyActived;
	public int errCode;
	public String errReason;
	public long publicUserID;
	public int remainNum;
	public long userID;
}
