package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class JuNetworkStatistics implements Serializable {
	public int cloud_avergagePacketLossRate;
	public int p2p_avergagePacketLossRate;
}
