package ws.cysano.im.model.albums;

/**
 * One lock screen picture: a row of the lockscreen table, or a built-in resource.
 */
public class LockScreenData {
    public int albumId;
    public String bucketId;
    public int id;
    public int imageId;
    public String imageName;
    public String imagePath;
    public int imageType;
    public String name;
    public String path;
    public int picType;
    public int resId;
    public int resourceId;
    public String tag;
    public int type;
}
