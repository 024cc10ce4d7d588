package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class ResignCallRecordURLResponse implements Serializable {
	public CallRecordInfo recordInfo;
}
