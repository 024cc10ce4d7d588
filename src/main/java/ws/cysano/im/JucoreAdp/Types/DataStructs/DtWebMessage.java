package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DtWebMessage implements Serializable {
	public String msgContent;
	public long msgId;
	public String msgMeta;
	public long msgTimeStamp;
	public String msgTitle;
	public long msgType;
}
