/*
 * Connects the S3 storage interface to the native adapter API, which it reaches through the Jucore
 * singleton. Most methods pass their arguments straight through and return the native result. The
 * two cloud upload methods also turn the JSON string they get back into an S3CloudUploadResult.
 * Before parsing, an eTag value that begins with an extra double quote is rewritten as a normal
 * JSON string. Parsing never throws: a null response or a JSON error gives back the result object
 * with only the fields read before the failure.
 */
package ws.cysano.im.JucoreAdp.S3Storage;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

public class S3StorageInstance implements IS3StorageInstance{

	/**
	 * Rewrites "eTag":""X"" as "eTag":"X" and returns any other input unchanged. Trace
	 * {"eTag":""abc"","x":1}: brokenPos is the start of the key, start points at a, and end is the
	 * first quote after abc, which begins the closing pair. The result is {"eTag":"abc","x":1}.
	 */
	private static String normalizeNativeUploadResponse(String responseJson) {
		if(responseJson == null) {
			return null;
		}

		final String brokenTag = "\"eTag\":\"\"";
		final String tagKey = "\"eTag\":\"";
		int brokenPos = responseJson.indexOf(brokenTag);
		if(brokenPos < 0) {
			return responseJson;
		}

		int start = brokenPos + brokenTag.length();
		int end = responseJson.indexOf("\"\"", start);
		// The first quote after the value must begin the closing pair. For "eTag":"","v":"" the
		// pair found is v's empty value, while the first quote is the one before v, so the text is
		// left as it is.
		if(end < 0 || responseJson.indexOf('"', start) != end) {
			return responseJson;
		}

		return responseJson.substring(0, brokenPos)
				+ tagKey + responseJson.substring(start, end) + "\""
				+ responseJson.substring(end + 2);
	}

	public static S3CloudUploadResult parseUploadResult(String json){

		// This object is returned even on null input or a parse error. Fields that were not
		// reached keep whatever values S3CloudUploadResult starts with.
		S3CloudUploadResult result = new S3CloudUploadResult();
		if(json == null) {
			return result;
		}
		try {
			JSONObject jsonObject = new JSONObject(normalizeNativeUploadResponse(json));
			// Fields are read in this order, and org.json's getBoolean and getString throw when a
			// key is missing. So if uploadId is absent, completed is already set but version, eTag
			// and contentType are not.
			result.completed   = jsonObject.getBoolean("completed");
			result.uploadId    = jsonObject.getString("uploadId");
			result.version     = jsonObject.getString("version");
			result.eTag        = jsonObject.getString("eTag");
			result.contentType = jsonObject.getString("contentType");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}


	@Override
	public void CloudCancelDownload() {
		Jucore.getInstance().getJucoreAdpApi().CloudCancelDownload();
	}

	@Override
	public void CloudCancelUpload()
	{
		Jucore.getInstance().getJucoreAdpApi().CloudCancelUpload();
	}

	@Override
	public String CreateStorageSpaceRootUrl(String storageSpaceString){
		return Jucore.getInstance().getJucoreAdpApi().CreateStorageSpaceRootUrl(storageSpaceString);
	}

	@Override
	public boolean DownloadFileFromCloud(
			String remoteFile,
			String prefixInS3,
			String localFile,
			String accessKey,
			String secretKey,
			String endPoint,
			String sessionToken){

		return Jucore.getInstance().getJucoreAdpApi().DownloadFileFromCloud(remoteFile,prefixInS3,localFile,accessKey,secretKey,endPoint,sessionToken);
	}


	@Override
	public void S3CancelUpload()
	{
		Jucore.getInstance().getJucoreAdpApi().S3CancelUpload();
	}

	@Override
	public boolean S3Download(String fileName, String storageType, String fullPath, int fileType, boolean bExtend, boolean bEncrypt){
		return Jucore.getInstance().getJucoreAdpApi().S3Download( fileName,  storageType,  fullPath,  fileType,  bExtend,  bEncrypt);
	}

	@Override
	public String S3Upload(S3UploadParams params){
		// The fields of params are flattened into the positional order the native S3Upload call
		// expects. A null params throws here.
		return Jucore.getInstance().getJucoreAdpApi().S3Upload(params.fullPath,params.fileName,params.enum_storage_object_domain,params.enum_storage_acl,params.fileType,params.bCDN,params.urlLife,
				params.enum_storage_object_lifeCycle,params.accessFlag,params.bPublic,params.bHttps);
	}

	@Override
	public S3CloudUploadResult UploadLargeFileToCloud(
			String localPath,
			String remotePath,
			String bucketName,
			int    blockSize,
			String accessKey,
			String secretKey,
			String endPoint,
			String sessionToken,
			String accessFlag,
			String fileType,
			Vector<String> metaTags){
		// The native layer returns the upload outcome as a JSON string, and a null string yields
		// an empty result.
		String result = Jucore.getInstance().getJucoreAdpApi().UploadLargeFileToCloud(localPath, remotePath, bucketName,blockSize,accessKey,secretKey,endPoint,sessionToken,accessFlag,fileType,metaTags);
		return parseUploadResult(result);
	}


	@Override
	public S3CloudUploadResult UploadSmallFileToCloud(String localPath, String remotePath, String fileType, String bucketName, String accessKey, String secretKey, String endPoint, String sessionToken) {
		String result = Jucore.getInstance().getJucoreAdpApi().UploadSmallFileToCloud(localPath, remotePath, fileType, bucketName, accessKey, secretKey, endPoint, sessionToken);
		return parseUploadResult(result);
	}
}
