package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class CommonCmdResponse implements Serializable {
	public boolean autoTrialRandomNumEnabled;
	public boolean autoTrialSelectedNumEnabled;
	public String configExtend;
	public int errCode;
	public String errReason;
	public boolean featuredNumTrialEnabled;
	public int telviVexLimitDays;
}
