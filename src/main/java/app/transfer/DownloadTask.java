/*
 * Serializable record for one download: message and sender ids, group type, file type, paths,
 * local-encryption sequence and the offsets that split the encrypted temp file.
 */
package app.transfer;

import java.io.Serializable;

public class DownloadTask implements Serializable {

    public long objectId;

    public int status;

    public long groupId;

    public long userId;

    public long ownerId;

    public long sourceId;

    public String filePath = null;

    public String tmpFilePath = null;

    public int flag;

    public int fileType; // 0:image 3:video 7:note 8:document

    public long msgId;

    public int groupType;

    public int sequence;

    public int startOffset;

    public int endOffset;

    public String decryptedContent;

    public int storageType;

    public String label;
}
