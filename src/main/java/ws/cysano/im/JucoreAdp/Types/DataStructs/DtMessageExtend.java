package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DtMessageExtend implements Serializable {
	public int mySupportMaxMsgFormatLevel;
	public String pushDisplayName;
	public String pushTemplate;
	public String pushonlyMeta;
	public String pushonlyText;
	public int targetMsgFormatLevelRequire;
}
