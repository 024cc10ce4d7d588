package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class S3CloudUploadResult implements Serializable {
	public boolean completed;
	public String contentType;
	public String eTag;
	public String uploadId;
	public String version;
}
