package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DtMessage implements Serializable {
	public int enumMsgType;
	public long msgContentLen;
	public long msgId;
	public int msgMetaLen;
	public int msgSubType;
	public byte[] pUTF8_Content;
	public byte[] pUTF8_Meta;
}
