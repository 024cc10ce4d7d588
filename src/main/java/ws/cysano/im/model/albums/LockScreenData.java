package ws.cysano.im.model.albums;

/**
 * One lock screen picture: a row of the lockscreen table, or a built-in resource. type is 1 for a
 * built-in picture (path names its drawable), 2 for a copied file, 3 for a whole gallery album
 * (path is its name, bucketId its bucket) and 4 for a photo from a private album.
 */
public class LockScreenData {
    public int albumId;
    public String bucketId;
    public int id;
    public int imageId;
    public String imageName;
    public String path;
    public int resourceId;
    public int type;
}
