package ws.cysano.im.JucoreAdp.S3Storage;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

/**
 * Cloud storage commands: uploads and downloads of whole files.
 */
public interface IS3StorageInstance {

	void CloudCancelDownload();

	void CloudCancelUpload();

	String CreateStorageSpaceRootUrl(String storageSpaceString);

	boolean DownloadFileFromCloud(String remoteFile, String prefixInS3, String localFile, String accessKey, String secretKey, String endPoint, String sessionToken);

	void S3CancelUpload();

	boolean S3Download(String fileName, String storageType, String fullPath, int fileType, boolean bExtend, boolean bEncrypt);

	String S3Upload(S3UploadParams params);

	S3CloudUploadResult UploadLargeFileToCloud(String localPath, String remotePath, String bucketName, int blockSize, String accessKey, String secretKey, String endPoint, String sessionToken, String accessFlag, String fileType, Vector<String> metaTags);

	S3CloudUploadResult UploadSmallFileToCloud(String localPath, String remotePath, String fileType, String bucketName, String accessKey, String secretKey, String endPoint, String sessionToken);
}
