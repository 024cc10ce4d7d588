package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DownloadHeadImageResponse implements Serializable {
	public long UserId;
	public String base64_ImgStr;
	public int errCode;
}
