package v5;

/**
 * A video of a vault album, as AlbumDataDao lists it for the cloud backup.
 */
public class CloudVideo {
    public int orderId;
    public int authorityId;
    public String albumName;
    public int albumType;
    public int defaultFlag;
    public String videoUrl;
    public String thumbnailUrl;
    public String videoTime;
    public String videoFormat;
    public String path;
    public int date;
}
