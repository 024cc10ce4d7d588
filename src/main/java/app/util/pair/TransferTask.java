package app.util.pair;

/**
 * One upload or download of a vault file: what moves, where to, and how far it got.
 */
public class TransferTask {
    public String actualData;
    public int authorityId;
    public String data1;
    public String dateTime;
    public int direction;
    public String dropboxType;
    public String fileId;
    public String fileName;
    public String filePath;
    public long fileSize;
    public long handleSize;
    public int id;
    public String inputPath;
    public String key;
    public int kind;
    public String name;
    public int operation;
    public String outputPath;
    public String parentRev;
    public String path;
    public long progress;
    public String remotePath;
    public String revision;
    public int state;
    public int status;
    public int statusUpload;
    public String time;
    public String title;
    public long totalSize;
    public double transferredSize;
    public int userId;
}
