package app.transfer;

import java.io.Serializable;

/**
 * One file of a chat message queued for upload by UploadManager, kept serialized in the
 * transfer task table until it is sent. UploadTaskCreator sets taskType from the kind of
 * message (8 for documents); status 0 is waiting.
 */
public class UploadTask implements Serializable {
    private static final long serialVersionUID = 1L;

    public long taskId;
    public int taskType;
    public int status;
    public String statusText;
    public boolean finished;

    // the message the file belongs to
    public long messageId;
    public long msgId;
    public long jucoreMsgId;
    public int messageType;
    public String content;
    public String extraInfo;
    public String extraTag;
    public String extra;
    public String subPath;
    public long createTime;
    public int lockLevel;
    public int lockTime;
    public int uploadFlag;

    // the chat it goes to
    public int chatType;
    public long chatId;
    public long groupId;
    public long groupOwnerId;
    public int groupType;
    public long ownerId;
    public long userId;
    public int authorityId;
    public long sequence;
    public long sourceId;

    // the file
    public String path;
    public String filePath;
    public String tmpFilePath;
    public String fileName;
    public int fileSize;
    public long fileTimeDuration;
    public long objectId = -1L;
    public int contentType;
    public int contentLength;
    public int duration;
    public int result;
}
