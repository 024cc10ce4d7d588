package ws.cysano.im.model.record;

import java.io.Serializable;

/**
 * A voice record: its files, key and manifest entries.
 */
public class RecordData implements Serializable {
    public String aes;
    public String aesKey;
    public int authorId;
    public int compatibleMode;
    public String createTime;
    public String datPath;
    public String description;
    public String duration;
    public String fileName;
    public String filePath;
    public String fileShowName;
    public long fileTimeDuration;
    public String keyData;
    public String localDatPath;
    public long msgId;
    public String password;
    public String showName;
    public int userId;
    public long voiceId;
    public String wavPath;
}
