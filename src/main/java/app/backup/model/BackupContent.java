package app.backup.model;

import java.io.Serializable;

/**
 * One item of a cloud backup: a file of a backup group (photos, videos, documents, recordings,
 * the message database, ...) with where it lives locally and in the cloud, its checksums and
 * keys, and its upload and download state. BackupContentStore keeps these rows.
 */
public class BackupContent implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int recordId;
    public int group;
    public int groupType;
    public int type;
    public int owner;
    public int ownerId;
    public String userId;

    // what the item is
    public String name;
    public String fileName;
    public String label;
    public String desc;
    public String remark;
    public String extra;
    public String folder;
    public String meta;
    public String metaJson;
    public String metadata;
    public long size;
    public long time;
    public long modifiedTime;

    // where it is
    public String path;
    public String filePath;
    public String localPath;
    public String relativePath;
    public String displayPath;
    public String sourcePath;
    public String tempPath;
    public String workPath;
    public String cloudPath;

    // checksums and keys
    public String hash;
    public String fileHash;
    public String md5;
    public String etag;
    public String key;
    public String iv;

    // state
    public int flag;
    public int fileFlag;
    public int photo;
    public int recording;
    public int sync;
    public int synced;
    public int syncState;
    public int state;
    public int status;
    public int downloaded;
    public String uploadId;
    public String version;
    public int offset;
    public int partNo;
}
