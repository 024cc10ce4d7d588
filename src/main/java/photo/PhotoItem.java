package photo;

public class PhotoItem {
    public void setImageId(int arg) { }
    public void setImagePath(String arg) { }
}
