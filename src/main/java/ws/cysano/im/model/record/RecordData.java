package ws.cysano.im.model.record;

import java.io.Serializable;

/**
 * A voice record: its files, key and manifest entries.
 */
public class RecordData implements Serializable {
    public int IM;
    public String aes;
    public String aesKey;
    public int authorId;
    public int compatibleMode;
    public String createTime;
    public String datPath;
    public String decryptedPath;
    public String description;
    public String duration;
    public String durationText;
    public String fileName;
    public String filePath;
    public String fileShowName;
    public long fileTimeDuration;
    public String key;
    public String keyData;
    public String localDatPath;
    public long msgId;
    public String name;
    public String password;
    public String recordPath;
    public int recordType;
    public String showName;
    public String tempFilePath;
    public String tempPath;
    public long timeDuration;
    public String title;
    public int type;
    public int userId;
    public long voiceId;
    public String wavPath;
}
