/*
 * Lazily created singleton that uploads a local file to S3 storage through the native storage
 * instance and returns that call's string result. Each method fills a fresh parameter object. The
 * three methods differ in content type, storage domain, public flag, URL lifetime and lifecycle
 * code. Methods are synchronized on the one instance, so uploads run one at a time.
 */
package storage.s3;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

public class S3Uploader {
    public static S3Uploader instance;

    /**
     * Synchronized on the class so that two first calls cannot create two instances.
     */
    public static synchronized S3Uploader getInstance() {
        if (instance == null) {
            instance = new S3Uploader();
        }
        return instance;
    }

    public synchronized String uploadHtml(String local_url, String file_name) {
        S3UploadParams s3_up_param = new S3UploadParams();
        s3_up_param.fullPath = local_url;
        s3_up_param.fileName = file_name;
        s3_up_param.enum_storage_object_domain = 1;
        s3_up_param.enum_storage_acl = 1;
        s3_up_param.fileType = "text/html";
        s3_up_param.bCDN = true;
        // Expiry in Unix seconds: the current time plus 604,800 seconds (7 days). For example, a
        // current time of 1,000,000 becomes "1604800".
        s3_up_param.urlLife = String.valueOf(System.currentTimeMillis() / 1000 + 24 * 60 * 60 * 7);//7days
        s3_up_param.enum_storage_object_lifeCycle = 1;
        s3_up_param.accessFlag = 0;
        // The HTML upload is the only one marked public; the PNG and binary uploads keep bPublic
        // false.
        s3_up_param.bPublic = true;
        s3_up_param.bHttps = false;

        return Jucore.getInstance().getS3StorageInstance().S3Upload(s3_up_param);
    }

    public synchronized String uploadPng(String local_path, String file_name) {
        S3UploadParams s3_up_param = new S3UploadParams();
        s3_up_param.fullPath = local_path;
        s3_up_param.fileName = file_name;
        s3_up_param.enum_storage_object_domain = 4;
        s3_up_param.enum_storage_acl = 1;
        s3_up_param.fileType = "image/png";
        s3_up_param.bCDN = true;
        s3_up_param.urlLife = String.valueOf(System.currentTimeMillis() / 1000 + 24 * 60 * 60 * 7);
        s3_up_param.enum_storage_object_lifeCycle = 1;
        s3_up_param.accessFlag = 0;
        s3_up_param.bPublic = false;
        s3_up_param.bHttps = false;

        return Jucore.getInstance().getS3StorageInstance().S3Upload(s3_up_param);
    }

    public synchronized String uploadBinary(String local_path, String file_name) {
        S3UploadParams s3_up_param = new S3UploadParams();
        s3_up_param.fullPath = local_path;
        s3_up_param.fileName = file_name;
        s3_up_param.enum_storage_object_domain = 4;
        s3_up_param.enum_storage_acl = 1;
        s3_up_param.fileType = "application/octet-stream";
        s3_up_param.bCDN = true;
        // 24 * 60 * 60 * 365 * 10 is 315,360,000 seconds, which fits in an int, so the constant
        // does not overflow before it is added to the long seconds value.
        s3_up_param.urlLife = String.valueOf(System.currentTimeMillis() / 1000 + 24 * 60 * 60 * 365 * 10);
        s3_up_param.enum_storage_object_lifeCycle = 5;
        s3_up_param.accessFlag = 0;
        s3_up_param.bPublic = false;
        s3_up_param.bHttps = false;

        return Jucore.getInstance().getS3StorageInstance().S3Upload(s3_up_param);
    }
}
