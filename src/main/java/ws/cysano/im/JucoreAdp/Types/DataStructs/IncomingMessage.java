package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class IncomingMessage implements Serializable {
	public DtUser fromUser;
	public DtMessage msg;
	public long msgFlag;
	public long msgTimestamp;
	public long touId;
}
