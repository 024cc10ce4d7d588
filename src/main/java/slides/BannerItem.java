package slides;

/**
 * One page of a banner: a picture with a title and a line under it.
 */
public class BannerItem {

    public int imageResId;
    public String title;
    public String subtitle;

    public BannerItem(int imageResId, String title, String subtitle) {
        this.imageResId = imageResId;
        this.title = title;
        this.subtitle = subtitle;
    }
}
