package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DownloadProfileResponse implements Serializable {
	public long UserId;
	public UserProfileInfo retProfile;
}
