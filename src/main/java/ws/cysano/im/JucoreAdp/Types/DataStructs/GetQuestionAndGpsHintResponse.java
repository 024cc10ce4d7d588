package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class GetQuestionAndGpsHintResponse implements Serializable {
	public int errCode;
	public String errReason;
	public String gpsHint;
	public Vector<String> questions;
}
