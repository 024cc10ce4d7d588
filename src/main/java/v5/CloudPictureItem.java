package v5;

/**
 * A picture of a vault album, as AlbumDataDao lists it for the cloud backup.
 */
public class CloudPictureItem {
    public int orderId;
    public int authorityId;
    public String albumName;
    public int albumType;
    public int defaultFlag;
    public String imageUrl;
    public String path;
    public int date;
}
